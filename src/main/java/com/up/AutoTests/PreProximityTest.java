/*
 * Runs a proximity sensor pre-check driven by keys. The first up key posts refreshTask and
 * registers proximityListener on the first proximity sensor. After that, the flags set by the
 * static helpers (checkOver, checkPassing, resultReady) decide whether a later up key passes with
 * result 3 or BACK returns. finishWithStep turns each exit into a result intent that names a test
 * case and a step, and volume down names ProximityTest. The wake lock is held from onStart to
 * onStop, and onDestroy releases the listener.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.device.DeviceInfo;

import java.util.List;

public class PreProximityTest extends Activity {
	SensorManager sensorManager = null;
	/**
	 * True until the first up key. It selects the start branch and decides what volume down and
	 * BACK report.
	 */
	boolean notStarted = true;
	/**
	 * Set in onStop and cleared in onRestart, so it is true only while the screen is stopped.
	 */
	boolean stopped = false;
	private long lastKeyTime = 0;
	long testStartTime = 0;
	long lastEventTime = 0;
	private PowerManager.WakeLock wakeLock = null;

	TextView distanceView;
	TextView dataView;
	private Handler timerHandler;
	/**
	 * checkOver starts false and checkPassing starts true. Together they decide the exit: up
	 * passes only when both are true, and after the start BACK is allowed only when checkOver is
	 * true and checkPassing is false.
	 */
	boolean checkOver = false;
	boolean checkPassing = true;
	boolean resultReady = false;
	Handler handler = new Handler();
	Handler sensorHandler = new Handler();
	/**
	 * Starts at 4 and is overwritten only just before a finish, with 2, 3 or RESULT_OK.
	 */
	private int resultCode = 4;

	
	/**
	 * The second argument selects each updater's mode. Only refreshTask is posted in this class,
	 * on the first up key.
	 */
	Runnable timeoutTask = new PreProximityUpdater(this,0);
	Runnable refreshTask = new PreProximityUpdater(this,1);
	private SensorEventListener proximityListener = new PreProximitySensorListener(this);

	/** The pre-check is over: polling stops. */
	static void stopSensor(PreProximityTest test) {
		test.checkOver = true;
	}

	/** A valid raw code was read: the 2 s timeout is armed once. */
	static void startSensor(PreProximityTest test) {
		test.resultReady = true;
	}

	/** The pre-check failed. */
	static void finishTest(PreProximityTest test) {
		test.checkPassing = false;
	}

	{
		// Runs as part of construction, so timerHandler exists before any key can post to it.
		timerHandler = new Handler();
	};
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		Log.d("PreProximityTest", ">>>>>>onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preproximitytest);
		((TextView)this.findViewById(R.id.proximityfailed)).setVisibility(View.GONE);
		((TextView)this.findViewById(R.id.proximitydistance)).setVisibility(View.GONE);
		((TextView)this.findViewById(R.id.proximitystart)).setVisibility(View.GONE);
		((TextView)this.findViewById(R.id.proximitycount)).setVisibility(View.GONE);
		((TextView)this.findViewById(R.id.proximitydata)).setVisibility(View.GONE);
		((TextView)this.findViewById(R.id.header)).setText(getResources().getText(R.string.imei).toString()+":"+DeviceInfo.getImei(this));
		distanceView = (TextView)findViewById(R.id.proximitydistance);
		dataView = (TextView)findViewById(R.id.proximitydata);
		// Setting the key time here makes onKeyDown ignore any key that arrives within 500 ms of
		// creation.
		lastKeyTime = System.currentTimeMillis();
		Log.d("PreProximityTest", ">>>>>>onCreate end");
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Every key within 500 ms of the last accepted one is swallowed, BACK included, and a
		// rejected key does not move lastKeyTime. For example, presses at 0, 300 and 600 ms accept
		// the first and the third.
		if(lastKeyTime!=0)
		if(System.currentTimeMillis()-lastKeyTime<500){
			Log.i("onKeyDown", "Debouce!");
			return true;
		}
		lastKeyTime = System.currentTimeMillis();
		if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			if (notStarted) {
				notStarted = false;
				((TextView) this.findViewById(R.id.proximitystart)).setText(R.string.psensorstart);
				((TextView) this.findViewById(R.id.proximitystart)).setVisibility(View.VISIBLE);
				// The skip prompt may be absent from the layout, hence the null check.
				if ((TextView) this.findViewById(R.id.skiptest) != null)
					((TextView) this.findViewById(R.id.skiptest)).setVisibility(View.GONE);
				((TextView) this.findViewById(R.id.continuetest)).setVisibility(View.GONE);
				((TextView) this.findViewById(R.id.backtest)).setVisibility(View.GONE);
				((TextView) this.findViewById(R.id.proximitycount)).setVisibility(View.GONE);

				// Posted only once, because this branch runs only while notStarted is true.
				timerHandler.post(refreshTask);
				((TextView) this.findViewById(R.id.proximitydata)).setVisibility(View.VISIBLE);
				Log.d("PreProximityTest", ">>>>>>>Test");
				sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
				
				if (sensorManager == null) {
					((TextView) this.findViewById(R.id.proximityfailed)).setVisibility(View.VISIBLE);
					Log.d("PreProximityTest", ">>>>>>>mSensorManager==null");
				}
				else {
					List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);

					// With no proximity sensor, the failure text shows and no listener is
					// registered. notStarted is already false, so BACK and up stay gated by
					// checkOver and checkPassing.
					if (sensorManager.getSensorList(Sensor.TYPE_PROXIMITY).isEmpty()) {
						((TextView) this.findViewById(R.id.proximityfailed)).setVisibility(View.VISIBLE);
						Log.d("PreProximityTest", ">>>>>>>Sensor.TYPE_PROXIMITY).isEmpty()");
					}
					else if (sensorList.size() > 0) {
						((TextView) this.findViewById(R.id.proximitydistance)).setVisibility(View.VISIBLE);
						Sensor proximitySensor = sensorList.get(0);
						// The listener is kept in a field for onDestroy.
						sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
					}
				}
				// Recorded even when no sensor was found.
				testStartTime = System.currentTimeMillis();
			}
			else if (checkPassing && checkOver) {
				resultCode = 3;
				// redirect to next TestCase.
				finishWithStep(1);
			}
		}
		else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			// redirect to next TestCase.
			if (notStarted) {
				// Only before the start does volume down report 2. After the start the result
				// stays at the default 4, because 3 is set only just before its own finish.
				resultCode = 2;
			}
			finishWithStep(2);
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// BACK is honoured before the start, or once the check is over and has failed.
			if (notStarted || (!checkPassing && checkOver)) {
				resultCode = RESULT_OK;
				// return to previous TestCase.
				finishWithStep(0);
			}
		}
		// Every key that gets past the debounce is consumed, including keys this method does not
		// handle.
		return true;
	}


	@Override
	public final void onRestart() {
		super.onRestart();
		stopped = false;
	}

	@Override
	public final void onStart() {
		super.onStart();
		PowerManager wm = (PowerManager) this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		wakeLock = wm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
		if (wakeLock != null) {
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}
	}

	@Override
	public final void onStop() {
		super.onStop();
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		stopped = true;
	}

	/** The listener unregisters itself only on an event after onStop, so it is released here too. */
	@Override
	protected final void onDestroy() {
		super.onDestroy();
		if (sensorManager != null) {
			sensorManager.unregisterListener(proximityListener);
		}
	}

	/**
	 * Maps the exit to the bundle. 0 gives this class with step 1, 1 gives this class with step 2,
	 * 2 gives ProximityTest with step 2, and any other value gives step 2 with no case name. For
	 * example, BACK before the start sends RESULT_OK, this class and step 1.
	 */
	public final void finishWithStep(int testStep) {
		Intent localIntent = new Intent();
		Bundle localBundle = new Bundle();
		switch (testStep) {
			case 0:
				localBundle.putString("AutoTestCase", getClass().getName());
				localBundle.putInt("AutoTestStep", 1);
				break;
			case 1:
				localBundle.putString("AutoTestCase", getClass().getName());
				localBundle.putInt("AutoTestStep",2);
				break;
			case 2:
				localBundle.putString("AutoTestCase", ProximityTest.class.getName());
				localBundle.putInt("AutoTestStep", 2);
				break;
			default:
				localBundle.putInt("AutoTestStep", 2);
				break;
		}
		 
		localIntent.putExtras(localBundle);
		setResult(resultCode, localIntent);
		finish();
	}

}
