/*
 * Test screen that hands the drawing step to TPTestActivity and reports a code to SingleTest. The
 * first Up launches TPTestActivity with request code 1. Its returned intent decides whether the
 * passed or failed text shows, and the next Up finishes with step 2. Back before launching sets
 * -1, which SingleTest does not record. A full wake lock is held from onStart to onStop.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.device.DeviceInfo;

public class TPTest extends Activity {
	private PowerManager.WakeLock wakeLock;
	private boolean testStarted;
	private boolean resultReceived;
	int resultCode;
	private long lastKeyTime;

	public TPTest() {
		testStarted = false;
		resultReceived = false;
		lastKeyTime = 0L;
		wakeLock = null;
		// SingleTest records the starting code 4 as Failed and stores it as 2. Only a pass result
		// changes it.
		resultCode = 4;
	}

	public final void finishWithStep(int step) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("AutoTestCase", getClass().getName());
		bundle.putInt("AutoTestStep", step);
		intent.putExtras(bundle);
		Log.d("TPTest", "------testResult = " + resultCode);
		setResult(resultCode, intent);
		finish();
	}

	protected final void onActivityResult(int requestCode, int returnedCode, Intent intent) {
		super.onActivityResult(requestCode, returnedCode, intent);
		// A null intent, or a missing or false "result" extra, shows the failed text and leaves
		// resultCode as it was.
		if (intent != null && intent.getBooleanExtra("result", false)) {
			resultCode = 3;
			TextView textview = (TextView) findViewById(R.id.tptestfinished);
			textview.setVisibility(View.VISIBLE);
			textview = (TextView) findViewById(R.id.ContinueTest);
			textview.setVisibility(View.VISIBLE);
		} else {
			TextView textview = (TextView) findViewById(R.id.tptestfailed);
			textview.setVisibility(View.VISIBLE);
			textview = (TextView) findViewById(R.id.ContinueTest);
			textview.setVisibility(View.VISIBLE);
		}
		// Set after either outcome, so the next Up finishes the screen.
		resultReceived = true;
	}

	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.tptest);
		TextView textview = (TextView) findViewById(R.id.tptestfinished);
		textview.setVisibility(View.GONE);
		textview = (TextView) findViewById(R.id.tptestfailed);
		textview.setVisibility(View.GONE);
		textview = (TextView) findViewById(R.id.header);
		textview.setText(getResources().getText(R.string.imei).toString() + ":"
				+ DeviceInfo.getImei(this));
		lastKeyTime = System.currentTimeMillis();
	}

	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		 case KeyEvent.KEYCODE_DPAD_UP:
		 case KeyEvent.KEYCODE_VOLUME_UP:
			// resultReceived is checked first. While the child test runs without a result yet,
			// testStarted makes Up do nothing.
			if (resultReceived)
				finishWithStep(2);
			else if (!testStarted) {
				testStarted = true;
				TextView textview = (TextView) findViewById(R.id.ContinueTest);
				textview.setVisibility(View.GONE);
				textview = (TextView) findViewById(R.id.BackTest);
				textview.setVisibility(View.GONE);
				startActivityForResult(new Intent(this, TPTestActivity.class), 1);
			}
			return true;

		 case KeyEvent.KEYCODE_BACK:
			// After the test has started, Back is consumed without effect.
			if (!testStarted) {
				resultCode = -1;
				finishWithStep(1);
			}
			return true;

		 case KeyEvent.KEYCODE_DPAD_DOWN:
		 case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Both branches consume the key. The log only marks keys pressed within 500 ms of
			// lastKeyTime, which onCreate sets.
			if (System.currentTimeMillis() - lastKeyTime < 500L) {
				Log.i("onKeyDown", "Debouce!");
				return true;
			} else {
				return true;
			}
		 default: 
			// Other keys are reported as not handled, and super is not called.
			return false;
		}
	}

	public final void onStart() {
		super.onStart();
		// A new full wake lock is taken on each start to keep the screen on, and it is released in
		// onStop.
		wakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
		if (wakeLock != null && !wakeLock.isHeld())
			wakeLock.acquire();
	}

	public final void onStop() {
		super.onStop();
		// Releases the lock that onStart took.
		if (wakeLock.isHeld())
			wakeLock.release();
	}
}
