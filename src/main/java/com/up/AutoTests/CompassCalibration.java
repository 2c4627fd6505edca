/*
 * Runs a compass calibration screen driven by up, down and back, and returns a step to the caller
 * with RESULT_OK. onCreate checks that accelerometer, magnetic field and orientation sensors
 * exist. If they do, it registers CompassSensorListener instances for the orientation sensor
 * (index 0) and the magnetic sensor (index 1); if not, it shows a failure text and marks the test
 * finished. The flags isIdle, canCalibrate, calibrated, testFinished and sensorUnavailable are
 * shared by onCreate, onKeyDown and onRestart and decide what each key does.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.device.DeviceInfo;

public class CompassCalibration extends Activity {
	SensorManager sensorManager;
	CompassView calibrationView;
	private Sensor sensor;
	float[] azimuthValues;
	ImageView imageView = null;
	float magneticX = 0;
	float magneticY = 0;
	float magneticZ = 0;
	TextView compassText = null;
	TextView compassText2 = null;
    boolean calibrated = false;
	boolean isIdle = true;
	boolean canCalibrate = true;
	boolean sensorUnavailable=false;
	boolean testFinished = false;

	private PowerManager.WakeLock wakeLock = null;

	boolean stopped = false;

	private long lastKeyTime = 0;
	long startTime = 0;
	
	String imeiLabel =null;

	public CompassCalibration() {
		new Handler();
	}

	/**
	 * The result code is always RESULT_OK; only the step differs: 2 for a finished or skipped
	 * test, 1 for back.
	 */
	public final void finishWithStep(int step) {
		Intent result = new Intent();
		
		Bundle bundle = new Bundle();
		bundle.putString("AutoTestCase", this.getClass().getName());
		bundle.putInt("AutoTestStep", step);
		result.putExtras(bundle);
		
		setResult(RESULT_OK,result);
		finish();
    }



    /*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compass_calibration);
		((TextView)findViewById(R.id.compasstestfinished)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.backtest)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.header)).setVisibility(View.GONE);
		imeiLabel=getResources().getText(R.string.imei).toString()+":"+DeviceInfo.getImei(this);
		Log.d("CompassTest", ">>>>>>onCreate imei:"+imeiLabel);
		imageView = this.findViewById(R.id.imageview);
		lastKeyTime = System.currentTimeMillis();
		// isIdle starts true, so this set-up runs on each creation and leaves isIdle false;
		// onRestart sets it true again without repeating the set-up.
		if (isIdle) {
			isIdle = false;
			compassText = this.findViewById(R.id.compass);
			compassText2 = this.findViewById(R.id.compass2);
			compassText.setVisibility(View.VISIBLE);
			compassText2.setVisibility(View.VISIBLE);
			this.findViewById(R.id.skiptest).setVisibility(View.GONE);
			this.findViewById(R.id.backtest).setVisibility(View.GONE);
			imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.calibrate));
			startTime = System.currentTimeMillis();

			compassText.setText("");

			sensorManager = (SensorManager) this
					.getSystemService(SENSOR_SERVICE);
			// Without a SensorManager the test is marked finished with no sensors, so the first up
			// press goes straight to the compasstest layout.
			if (sensorManager == null) {
				compassText.setText(
						getResources().getText(R.string.compassCalibrationfailed).toString()+
						getResources().getText(R.string.ContinueTest_is).toString());
				testFinished = true;
				sensorUnavailable=true;
				canCalibrate = false;
				Log.d("CompassTest", ">>>>>>>mSensorManager==null");
			} else {
				Log.d("CompassTest", ">>>>>>>aaaaaaaaaaaaa");

				// All three sensor types must be present; a missing one gives the same failure
				// state and skips listener registration.
				if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER)
						.isEmpty()
						|| sensorManager.getSensorList(
								Sensor.TYPE_MAGNETIC_FIELD).isEmpty()
						|| sensorManager.getSensorList(Sensor.TYPE_ORIENTATION)
								.isEmpty()) {
					
					compassText.setText(
							getResources().getText(R.string.compassCalibrationfailed).toString()+
							getResources().getText(R.string.ContinueTest_is).toString());
					Log.d("CompassTest", ">>>>>>Empty");

					testFinished = true;
					canCalibrate = false;
					sensorUnavailable=true;

					return;
				}

				List<Sensor> oriList = sensorManager
						.getSensorList(Sensor.TYPE_ORIENTATION);
				if (oriList.size() > 0) {
					sensor = oriList.get(0);
					// The calibration view exists only when an orientation sensor is found; up
					// shows it once calibrated is true.
					calibrationView = new CompassView(this, this);
					sensorManager.registerListener(new CompassSensorListener(this, 0),
							sensor, SensorManager.SENSOR_DELAY_UI);
				}
				List<Sensor> mayList = sensorManager
						.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
				if (mayList.size() > 0) { // 假设我们使用的是第一个地磁传感器
					// The sensor field ends up holding the magnetic sensor, since it is
					// overwritten here after the orientation one.
					sensor = mayList.get(0);
					sensorManager.registerListener(new CompassSensorListener(this, 1),
							sensor, SensorManager.SENSOR_DELAY_UI);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_DPAD_UP:
			// Up does nothing while isIdle is true, that is, after onRestart has reset the state.
			if (!isIdle) {
				// On the first press the test is marked finished whatever happens. If calibrated
				// is still false, the key is returned unconsumed, the screen stays, and the next
				// press finishes with step 2. If it is true, the calibration view is shown and the
				// next press finishes.
				if (canCalibrate) {
					canCalibrate = false;
					testFinished = true;
					if (!calibrated) {
						Log.d("CompassTest", ">>>>>>Calibrate = false");
						return false;			
					}
					setContentView(calibrationView);
				} else if (testFinished) {
					// After a sensor failure two presses are needed: the first shows the
					// compasstest layout and clears sensorUnavailable, and the second finishes
					// with step 2.
					if (sensorUnavailable) {
						setContentView(R.layout.compasstest);
						compassText.setVisibility(View.GONE);
						// Shown once: the next up press finishes.
						sensorUnavailable = false;
					} else {
						finishWithStep(2);
					}
				}
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Down and back are ignored and left unconsumed within 500 ms of creation; after that
			// they finish only while isIdle is true.
			if (System.currentTimeMillis()-lastKeyTime<500) {
	        	Log.i("onKeyDown","Debouce!");
	        	return false;
	        }
			if (isIdle) {
				finishWithStep(2);
			}
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (System.currentTimeMillis()-lastKeyTime<500) {
	        	Log.i("onKeyDown","Debouce!");
	        	return false;
	        }
			if (isIdle) {
				finishWithStep(1);
			}
			
			return true;
		default:
			// Anything else, ignore
			if (keyCode == KeyEvent.KEYCODE_BACK) {
                if ( getApplicationInfo().targetSdkVersion >=5) {
                	event.startTracking();
                }else {
                	this.onBackPressed();
                }
				return true;
            } 

			return false;
		}		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	public final void onRestart() {
		super.onRestart();
		// If the test had not reached its finished state, flags and visibilities return to idle.
		// onCreate does not run again, so sensors are neither checked nor registered here.
		if (!testFinished) {
			calibrated = false;
			isIdle = true;
			canCalibrate = true;
			sensorUnavailable=false;
			testFinished = false;
			startTime = 0;
			stopped = false;
			((TextView)findViewById(R.id.compasstestfinished)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.compass)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.compass2)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.continuetest)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.skiptest)).setVisibility(View.VISIBLE);
			this.findViewById(R.id.backtest).setVisibility(View.GONE);
			this.findViewById(R.id.calibrate).setVisibility(View.GONE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public final void onStart() {
		super.onStart();
        //Keep screen bright
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock ( PowerManager.FULL_WAKE_LOCK, "AutoTests" );
        if (wakeLock != null && !wakeLock.isHeld())
        	wakeLock.acquire();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public final void onStop() {
		super.onStop();
		// Releases the lock taken in onStart; stopped marks the stop and is cleared by onRestart
		// when the test is not finished.
		if (wakeLock.isHeld()) 
			wakeLock.release();
		stopped = true;
	}


}
