package com.up.AutoTests;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import app.device.DeviceInfo;

/**
 * Touch panel test. It launches TPTestActivity, shows pass or fail, and returns the result code to
 * the caller.
 */
public class TPTest extends Activity {
	private PowerManager.WakeLock wakeLock;
	private Boolean testStarted;
	private Boolean resultReceived;
	int resultCode;
	private long lastKeyTime;

	public TPTest() {
		testStarted = Boolean.valueOf(false);
		resultReceived = Boolean.valueOf(false);
		lastKeyTime = 0L;
		wakeLock = null;
		// A code of 4 is reported unless the child activity returns a true "result", and
		// SingleTest treats 4 as Failed.
		resultCode = 4;
	}

	public final void finishWithStep(int i) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("AutoTestCase", getClass().getName());
		bundle.putInt("AutoTestStep", i);
		intent.putExtras(bundle);
		Log.d("TPTest", (new StringBuilder()).append("------testResult = ").append(resultCode).toString());
		setResult(resultCode, intent);
		finish();
	}

	protected final void onActivityResult(int i, int j, Intent intent) {
		super.onActivityResult(i, j, intent);
		// Only a true "result" extra passes. A null intent or a missing extra shows failure.
		if (intent != null && intent.getBooleanExtra("result", false)) {
			resultCode = 3;
			TextView textview = (TextView) findViewById(R.id.tptestfinished);
			textview.setVisibility(0);
			textview = (TextView) findViewById(R.id.ContinueTest);
			textview.setVisibility(0);
		} else {
			TextView textview1 = (TextView) findViewById(R.id.tptestfailed);
			textview1.setVisibility(0);
			textview1 = (TextView) findViewById(R.id.ContinueTest);
			textview1.setVisibility(0);
		}
		// Once a result is shown, DPAD up or volume up finishes with step 2.
		resultReceived = Boolean.valueOf(true);
	}

	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.tptest);
		TextView textview = (TextView) findViewById(R.id.tptestfinished);
		textview.setVisibility(8);
		textview = (TextView) findViewById(R.id.tptestfailed);
		textview.setVisibility(8);
		textview = (TextView) findViewById(R.id.header);
		StringBuilder stringbuilder = (new StringBuilder()).append(
				getResources().getText(R.string.imei).toString());
		String s = DeviceInfo.getImei(this);
		textview.setText((new StringBuilder()).append(stringbuilder.append(":")
				.append(s).toString()).toString());
		lastKeyTime = System.currentTimeMillis();
	}

	public final boolean onKeyDown(int i, KeyEvent keyevent) {
		switch (i) {
		 case 19: 
		 case 24: 
			// Before the test starts, the first confirm hides the prompts and launches the drawing
			// screen. Further presses do nothing until a result arrives.
			if (resultReceived.booleanValue())
				finishWithStep(2);
			else if (!testStarted.booleanValue()) {
				testStarted = Boolean.valueOf(true);
				TextView textview = (TextView) findViewById(R.id.ContinueTest);
				textview.setVisibility(8);
				textview = (TextView) findViewById(R.id.BackTest);
				textview.setVisibility(8);
				startActivityForResult(new Intent(this, TPTestActivity.class), 1);
			}
			return true;

		 // Back works only before the test starts. A code of -1 makes SingleTest record nothing.
		 case 4: 
			if (!testStarted.booleanValue()) {
				resultCode = -1;
				finishWithStep(1);
			}
			return true;

		 case 20: 
		 case 25: 
			// lastKeyTime is set only in onCreate, so this only debounces the first 500 ms. Either
			// way the key is consumed with no action.
			if (System.currentTimeMillis() - lastKeyTime < 500L) {
				Log.i("onKeyDown", "Debouce!");
				return true;
			} else {
				testStarted.booleanValue();
				return true;
			}
		 default: 
			return false;
		}
	}

	public final void onStart() {
		super.onStart();
		// A new wake lock (26) is taken on each start to keep the screen on, and it is released in
		// onStop.
		wakeLock = ((PowerManager) getApplicationContext().getSystemService("power"))
				.newWakeLock(26, "AutoTests");
		if (wakeLock != null && !wakeLock.isHeld())
			wakeLock.acquire();
	}

	public final void onStop() {
		super.onStop();
		if (wakeLock.isHeld())
			wakeLock.release();
	}
}
