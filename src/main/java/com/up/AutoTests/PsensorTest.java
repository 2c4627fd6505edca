/*
 * Runs a proximity sensor test driven by keys. The first up key calls startListening, which either
 * marks the test ended and shows the failure prompts, or registers sensorListener on the first
 * proximity sensor and shows the remaining count. The static helpers set readingCount,
 * nearDetected and testEnded, which decide whether a later up key sends 3 or 4 and whether BACK
 * returns. The listener is unregistered both in finish and in onDestroy.
 */
package com.up.AutoTests;

import android.app.Activity;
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

import java.util.List;

public class PsensorTest extends Activity {
	private int resultCode = 4;
	/**
	 * Set false right after startListening returns, whichever way it went.
	 */
	private boolean notStarted = true;
	boolean testEnded = false;
	boolean nearDetected = false;
	
	float lastValue = 0;
	/**
	 * Feeds the remaining-count text, which shows 3 minus this value.
	 */
	int readingCount = 0;
	TextView countView;
	
	TextView dataView;
	SensorManager sensorManager = null;
	private Sensor proximitySensor = null;
	int counter = 0;

	private SensorEventListener sensorListener = new PsensorListener(this);

	/** Starts the count of the next round from 0. */
	static void resetReadingCount(PsensorTest test) {
		test.readingCount = 0;
	}

	static void showPass(PsensorTest test) {
		test.nearDetected = true;
	}

	static void markTestEnded(PsensorTest test) {
		test.testEnded = true;
	}

	/**
	 * Both failure paths set testEnded and show the continue and back prompts.
	 */
	public final void startListening(){
		// Failure here sets testEnded while nearDetected stays false, which lets BACK return
		// RESULT_OK afterwards.
		if (sensorManager == null) {
			testEnded = true;
			((TextView) findViewById(R.id.proximitysesorfailed)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.BackTest)).setVisibility(View.VISIBLE);
		} else {
			List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);

			if (sensorManager.getSensorList(Sensor.TYPE_PROXIMITY).isEmpty()) {
				testEnded = true;
				((TextView) findViewById(R.id.proximitysesorfailed)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.BackTest)).setVisibility(View.VISIBLE);
			} else if (sensorList.size() > 0) {
				// Kept in a field so that finish can unregister the listener for this sensor.
				proximitySensor = sensorList.get(0);
				((TextView) findViewById(R.id.proximityrule)).setVisibility(View.VISIBLE);
				dataView.setVisibility(View.VISIBLE);
				countView.setVisibility(View.VISIBLE);
				// Starts at 3 minus readingCount; for example, a fresh start shows 3.
				countView.setText(getResources().getText(R.string.remaincount).toString()+(3-readingCount));
				sensorManager.registerListener(
						sensorListener, proximitySensor,
						SensorManager.SENSOR_DELAY_FASTEST);
			}
		}
	}

	
	@Override public final void finish() {
		// Unregistering is wrapped so that a failure is only logged and super.finish still runs.
		// proximitySensor stays null when no sensor was found, which skips the call.
		try {
			if (this.sensorManager != null && this.sensorListener != null
					&& this.proximitySensor != null) {
				this.sensorManager.unregisterListener(this.sensorListener,
						this.proximitySensor);
			}
		} catch (Exception e) {
			Log.d("tester", "Unregister is fialed");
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
		setContentView(R.layout.psensortest);
		((TextView) this.findViewById(R.id.count)).setVisibility(View.GONE);
		countView = ((TextView) this.findViewById(R.id.count));
		((TextView) this.findViewById(R.id.proximitysensordata)).setVisibility(View.GONE);
		dataView = ((TextView) this.findViewById(R.id.proximitysensordata));
		((TextView) this.findViewById(R.id.proximityrule)).setVisibility(View.GONE);
		((TextView) this.findViewById(R.id.proximitysensorfinished)).setVisibility(View.GONE);
		((TextView) this.findViewById(R.id.proximitysesorfailed)).setVisibility(View.GONE);
		((TextView)this.findViewById(R.id.header)).setText(getResources().getText(R.string.imei).toString()+":"+DeviceInfo.getImei(this));
		// Fetched here but used only when the first up key calls startListening.
		this.sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
	};

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Unlike the other two proximity screens, there is no debounce here, so every up key acts
		// at once.
		if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			if (notStarted) {
				// Hidden first, so a failed start shows the back prompt again.
				((TextView) this.findViewById(R.id.BackTest)).setVisibility(View.GONE);
				startListening();
				notStarted = false;
			}
			else {
				// Result 3 needs both testEnded and nearDetected; otherwise the default 4 is sent.
				if(testEnded&&nearDetected){
					resultCode = 3;
				}
				finishWithStep(2);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// BACK is honoured before the start, or when testEnded is set and near was not detected.
			if (notStarted ||(!nearDetected && testEnded)) {
				// BACK sends RESULT_OK with step 1. An up key after the start sends step 2.
				resultCode = Activity.RESULT_OK;
				finishWithStep(1);
			} else {
				// ignore BACK key while testing.
			}
		}
		// Every key is consumed, handled or not, so volume down and any other key do nothing on
		// this screen.
		return true;

	};
	
	/**
	 * The step is written unchanged under this class's name, together with resultCode.
	 */
	public final void finishWithStep(int testStep){
		Intent localIntent = new Intent();
		Bundle localBundle = new Bundle();
		localBundle.putString("AutoTestCase", getClass().getName());
		localBundle.putInt("AutoTestStep", testStep);
		localIntent.putExtras(localBundle);
		setResult(resultCode, localIntent);
		finish();
	}
}
