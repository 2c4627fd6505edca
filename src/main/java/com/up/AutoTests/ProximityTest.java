/*
 * Runs a combined light and proximity test driven by keys. The first up key shows the count and
 * arms timeoutTask for 30000 ms. It also posts lightTask and proximityTask, then registers one
 * sensorListener on the first light sensor and, if a light sensor exists, on the first proximity
 * sensor. distanceDetected, set by showPassed, lets a later up key finish with 3. testEnded, set
 * by finishTest, lets BACK return after a run without detection. The wake lock spans onStart to
 * onStop.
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

public class ProximityTest extends Activity {
	SensorManager sensorManager = null;
	/**
	 * True until the first up key. Before it, BACK returns with RESULT_OK and volume down reports
	 * 4.
	 */
	boolean startPending = true;
	/**
	 * Set in onStop and cleared in onRestart, so it is true only while the screen is stopped.
	 */
	boolean stopped = false;
	private long lastKeyTime = 0;

	private PowerManager.WakeLock wakeLock = null;

	TextView lightLevelView;
	TextView distanceView;
	TextView dataView;

	Handler timeoutHandler = new Handler();
	Handler lightHandler = new Handler();
	private Handler proximityHandler = new Handler();

	short lightReading = 0;
	short distanceReading = 0;

	boolean testEnded = false;
	boolean distanceDetected = false;
	int testTimeout = 30;

	/**
	 * Starts at 4. It is set to 3 only on a passing up key and to RESULT_OK only on an allowed
	 * BACK.
	 */
	private int resultCode = 4;

	private SensorEventListener sensorListener = new ProximitySensorListener(this);

	/**
	 * The second argument selects each updater's mode. All three tasks are posted on the first up
	 * key, timeoutTask after a delay.
	 */
	private Runnable timeoutTask = new ProximityUpdater(this,0);
	private Runnable lightTask = new ProximityUpdater(this,1);
	Runnable proximityTask = new ProximityUpdater(this,2);
	
	/** The test is over: the timeout and the updates stop. */
	static void finishTest(ProximityTest test) {
		test.testEnded = true;
	}

	static void showPassed(ProximityTest test) {
		test.distanceDetected = true;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		Log.d("ProximityTest", ">>>>>>onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.proximitytest);
		((TextView)this.findViewById(R.id.proximityfailed)).setVisibility(View.GONE);
		((TextView)this.findViewById(R.id.proximitylightlevel)).setVisibility(View.GONE);
		((TextView)this.findViewById(R.id.proximitydistance)).setVisibility(View.GONE);
		((TextView)this.findViewById(R.id.proximitystart)).setVisibility(View.GONE);
		((TextView)this.findViewById(R.id.proximitydata)).setVisibility(View.GONE);
		((TextView)this.findViewById(R.id.proximitycount)).setVisibility(View.GONE);
		((TextView)this.findViewById(R.id.header)).setText(getResources().getText(R.string.imei).toString()+":"+DeviceInfo.getImei(this));
		lightLevelView = (TextView)findViewById(R.id.proximitylightlevel);
		distanceView = (TextView)findViewById(R.id.proximitydistance);
		dataView = (TextView)findViewById(R.id.proximitydata);
		// Makes onKeyDown ignore any key that arrives within 500 ms of creation.
		lastKeyTime = System.currentTimeMillis();
		Log.d("ProximityTest", ">>>>>>onCreate end");
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Any key within 500 ms of the last accepted one is consumed and dropped, unhandled keys
		// included, and does not move lastKeyTime. For example, presses at 0, 300 and 600 ms
		// accept the first and the third.
		if(lastKeyTime!=0)
		if(System.currentTimeMillis()-lastKeyTime<500){
			Log.i("onKeyDown", "Debouce!");
			return true;
		}
		lastKeyTime = System.currentTimeMillis();
		if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			if (startPending) {
				startPending = false;
				((TextView) this.findViewById(R.id.proximitystart)).setVisibility(View.VISIBLE);
				((TextView) this.findViewById(R.id.continuetest)).setVisibility(View.GONE);
				((TextView) this.findViewById(R.id.backtest)).setVisibility(View.GONE);
				((TextView) this.findViewById(R.id.proximitycount)).setVisibility(View.VISIBLE);
				// Only finishWithStep with step 2 removes this task from timeoutHandler.
				timeoutHandler.postDelayed(timeoutTask, 30000);
				lightHandler.post(lightTask);
				// Both update tasks start at once, each on its own handler, alongside the delayed
				// timeout.
				proximityHandler.post(proximityTask);
				((TextView) this.findViewById(R.id.proximitydata)).setVisibility(View.VISIBLE);
				Log.d("ProximityTest", ">>>>>>>Test");
				sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
				if (sensorManager == null) {
					((TextView) this.findViewById(R.id.proximityfailed)).setVisibility(View.VISIBLE);
					Log.d("ProximityTest", ">>>>>>>mSensorManager==null");
				}
				else {
					List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_LIGHT);

					// A missing light sensor shows the failure text and also skips the proximity
					// lookup, so no listener is registered at all.
					if (sensorManager.getSensorList(Sensor.TYPE_LIGHT).isEmpty()) {
						((TextView) this.findViewById(R.id.proximityfailed)).setVisibility(View.VISIBLE);
						Log.d("ProximityTest", ">>>>>>>Sensor.TYPE_LIGHT).isEmpty()");
					}
					else {
						if (sensorList.size() > 0) {
							Sensor lightSensor = sensorList.get(0);
							((TextView) this.findViewById(R.id.proximitylightlevel)).setVisibility(View.VISIBLE);
							// The listener is kept in a field.
							sensorManager.registerListener(sensorListener, lightSensor, SensorManager.SENSOR_DELAY_FASTEST);
						}
						List<Sensor> sensorList1 = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);

						// Without a proximity sensor, the light sensor stays registered and the
						// failure text still shows.
						if (sensorManager.getSensorList(Sensor.TYPE_PROXIMITY).isEmpty()) {
							((TextView) this.findViewById(R.id.proximityfailed)).setVisibility(View.VISIBLE);
							Log.d("ProximityTest", ">>>>>>>Sensor.TYPE_PROXIMITY).isEmpty()");
						}
						else if (sensorList1.size() > 0) {
							Sensor proximitySensor = sensorList1.get(0);
							((TextView) this.findViewById(R.id.proximitydistance)).setVisibility(View.VISIBLE);
							sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
						}
					}
				}
			}else{
				Log.d("tester", "bTestResult = "+ distanceDetected);
				// After the start, an up key finishes only once distanceDetected is set; until
				// then it does nothing.
				if(distanceDetected){
					resultCode = 3;
					finishWithStep(2);
				}
			}
		}
		else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			// redirect to next TestCase.
			if (startPending) {
				// Volume down finishes at any time. Before the start it writes 4, which is the
				// same as the default.
				resultCode = 4;
			}
			finishWithStep(2);
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// BACK is honoured before the start, or when the test ended without distance being detected.
			if (startPending || (!distanceDetected && testEnded)) {
				resultCode = Activity.RESULT_OK;
				// redirect to previous TestCase.
				finishWithStep(1);
			}
			else {
				// ignore BACK key while testing.
			}
		}
		else {
			// Keys not handled here return false and pass on to default handling. Keys dropped by
			// the debounce do not.
			return false;
		}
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

	/**
	 * The listener unregisters itself only on an event after onStop, so it is released here too;
	 * finishTest stops the raw-code poll, which finishWithStep leaves running.
	 */
	@Override
	protected final void onDestroy() {
		super.onDestroy();
		finishTest(this);
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorListener);
		}
	}

	public final void finishWithStep(int testStep) {
		// Only step 2, used for a pass and for volume down, cancels the 30000 ms timeout. Step 1,
		// from BACK, leaves it posted on timeoutHandler.
		if(testStep ==2){
			timeoutHandler.removeCallbacks(timeoutTask);
		}
		
		 Intent localIntent = new Intent();
		 Bundle localBundle = new Bundle();
		 localBundle.putString("AutoTestCase", getClass().getName());
		 // The step is written unchanged under this class's name. For example, a pass sends 3,
		 // this class and step 2.
		 localBundle.putInt("AutoTestStep", testStep);
		 localIntent.putExtras(localBundle);
		 setResult(resultCode, localIntent);
		 finish();
	}
}
