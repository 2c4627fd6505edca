/*
 * Activity for a key-driven gyroscope check. The first up or volume-up starts the test by
 * registering a listener on the default gyroscope at UI rate, and a later up reports a pass only
 * when both endAllowed and keyTestPassed are set. Those flags and the per-axis flags are set
 * through the static helpers, and endAllowed is also set by onKeyDown when no sensor manager or
 * gyroscope exists. Down keys and back report other result codes through reportResult, which
 * returns the class name and step to the caller and finishes; finish and onDestroy unregister the
 * listener.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import app.device.DeviceInfo;

public class GyroscopeSensorTest extends Activity {

	/**
	 * Result code sent to the caller: 3 for a pass, 4 for a fail, 2 for down before start, -1 for
	 * back. It stays 4 until a key path changes it.
	 */
	private int resultCode = 4;
	/**
	 * True until the first up key. It decides whether up starts the test or tries to end it, and
	 * which codes down and back send.
	 */
	private boolean waitingForStart = true;
	boolean endAllowed = false;
	boolean keyTestPassed = false;

	private SensorManager sensorManager = null;
	private SensorEventListener sensorListener = new GyroscopeSensorListener(this);
	Sensor gyroSensor = null;
	int eventCount = 0;

	boolean firstAxisSeen = false;
	boolean secondAxisSeen = false;
	boolean thirdAxisSeen = false;
	float[] gyroValues = new float[3];
	TextView gyroXText;
	TextView gyroYText;
	TextView gyroZText;
	long lastTimestamp;

	/** Set on the 51st event; with all three axes seen it lets the test pass. */
	static void allowEnd(GyroscopeSensorTest test) {
		test.endAllowed = true;
	}

	static void firstAxisPassed(GyroscopeSensorTest test) {
		test.firstAxisSeen = true;
	}

	static void secondAxisPassed(GyroscopeSensorTest test) {
		test.secondAxisSeen = true;
	}

	static void thirdAxisPassed(GyroscopeSensorTest test) {
		test.thirdAxisSeen = true;
	}

	/**
	 * Sets keyTestPassed, the second condition up needs after the test starts; while it is unset
	 * and endAllowed is set, back can report -1.
	 */
	static void sensorPassed(GyroscopeSensorTest test) {
		test.keyTestPassed = true;
	}

	/**
	 * Clears eventCount before finishing, so any later read of it sees 0, whatever step was
	 * reported.
	 */
	public final void reportResult(int step) {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putString("AutoTestCase", getClass().getName());
		b.putInt("AutoTestStep", step);
		i.putExtras(b);
		setResult(resultCode, i);
		this.eventCount = 0;
		finish();
	}

	@Override
	public final void finish() {
		try {
			// Unregisters only from gyroSensor, so nothing is done when no gyroscope was found or
			// the test never started; an exception is logged and finishing continues.
			if (sensorManager != null
					&& sensorListener != null
					&& gyroSensor != null) {
				sensorManager.unregisterListener(sensorListener, gyroSensor);
			}
		} catch (Exception e) {
			Log.d("jdoe", "Unregister is fialed");
		}
		super.finish();
	}

	/** A screen destroyed without finish, as on a configuration change, releases the listener too. */
	@Override
	protected final void onDestroy() {
		super.onDestroy();
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorListener);
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gyroscopesensortest);

		gyroXText = (TextView) findViewById(R.id.gyroscopesenordatax);
		gyroXText.setVisibility(View.GONE);
		gyroYText = (TextView) findViewById(R.id.gyroscopesenordatay);
		gyroYText.setVisibility(View.GONE);
		gyroZText = (TextView) findViewById(R.id.gyroscopesenordataz);
		gyroZText.setVisibility(View.GONE);
		((TextView) findViewById(R.id.gyroscopesensorfinished)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.gyroscopesensorfailed)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.header)).setText(getResources().getText(R.string.imei).toString() + ":"
				+ DeviceInfo.getImei(this));
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		/* key test perform */

		if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			if (waitingForStart == true) {
				waitingForStart = false;
				((TextView) findViewById(R.id.SkipTest)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.BackTest)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.ContinueTest)).setVisibility(View.GONE);

				/* init sensor start */
				sensorManager = ((SensorManager) getSystemService(Context.SENSOR_SERVICE));
				// Both "no manager" and "no gyroscope" set endAllowed. That flag decides
				// whether a later up or back key can report.
				if (sensorManager == null) {
					Log.d("GyroscopeSensorTest", "can't get sensorManager!");
					endAllowed = true;
					((TextView) findViewById(R.id.gyroscopesensorfinished)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.BackTest)).setVisibility(View.VISIBLE);
				} else if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null) {
					Log.d("GyroscopeSensorTest", "can't get gyro sensor!");
					endAllowed = true;
					((TextView) findViewById(R.id.gyroscopesensorfailed)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.BackTest)).setVisibility(View.VISIBLE);
				} else {
					gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
					gyroXText.setVisibility(View.VISIBLE);
					gyroYText.setVisibility(View.VISIBLE);
					gyroZText.setVisibility(View.VISIBLE);
					sensorManager.registerListener(sensorListener, gyroSensor, SensorManager.SENSOR_DELAY_UI);
				}
				/* init sensor finished */
			} else {
				// Up presses before both flags hold do nothing.
				if (endAllowed && keyTestPassed) {
					Log.d("GyroscopeSensorTest", "KeyUP-down test pass.");
					resultCode = 3;
					reportResult(2);
				}
			}
		} else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			// Down always reports step 2: code 2 before start, 4 after.
			if (waitingForStart == true) {
				resultCode = 2;
				reportResult(2);
			} else {
				resultCode = 4;
				reportResult(2);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back reports only before start, or after start when endAllowed is set but
			// keyTestPassed is not; otherwise it is swallowed.
			if (waitingForStart == true
					|| (keyTestPassed == false && endAllowed == true)) {
				resultCode = -1;
				reportResult(1);
			}
		}

		// Every key is consumed, so back never gets the default finish behaviour.
		return true;
	}
}
