/*
 * Guides a calibration through key-driven stages. The first Up shows three rule texts. The second
 * Up writes "1" to a calibrate file under /sys and posts calibrateRunnable to run five seconds
 * later. Once calibrationDone is true, an Up finishes with step 2. Back or Down finish only at the
 * start stage. A key within 500 ms of the last accepted key is ignored, and a full wake lock is
 * held from onStart to onStop.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import app.device.DeviceInfo;

public class TSCalibration extends Activity {
	private Handler handler = new Handler();
	/**
	 * atStart and then rulesShown are cleared in turn, so each Up moves forward one stage.
	 */
	boolean atStart;
	boolean rulesShown;
	boolean calibrationDone;
	boolean calibrationFailed;
	private Runnable calibrateRunnable;
	private long lastKeyTime;
	private PowerManager.WakeLock wakeLock;

	public TSCalibration() {
		atStart = true;
		rulesShown = false;
		calibrationDone = false;
		calibrationFailed = false;
		lastKeyTime = 0L;
		wakeLock = null;
		// The finish task is built once, given this activity, and reused for every post.
		calibrateRunnable = new TSCalibrationFinishTask(this);
	}

	public final void finishWithStep(int step) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("AutoTestCase", getClass().getName());
		bundle.putInt("AutoTestStep", step);
		intent.putExtras(bundle);
		// The result is always RESULT_OK (-1), which SingleTest does not record.
		setResult(RESULT_OK, intent);
		finish();
	}

	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.ilitek_tscaltest);
		TextView textview = (TextView) findViewById(R.id.tscaltestwait);
		textview.setVisibility(View.GONE);
		textview = (TextView) findViewById(R.id.tscaltestrule1);
		textview.setVisibility(View.GONE);
		textview = (TextView) findViewById(R.id.tscaltestrule2);
		textview.setVisibility(View.GONE);
		textview = (TextView) findViewById(R.id.tscaltestrule3);
		textview.setVisibility(View.GONE);
		textview = (TextView) findViewById(R.id.tscaltestwaitfinish);
		textview.setVisibility(View.GONE);
		textview = (TextView) findViewById(R.id.BackTest);
		textview.setVisibility(View.GONE);
		textview = (TextView) findViewById(R.id.header);
		textview.setText(getResources().getText(R.string.imei).toString() + ":"
				+ DeviceInfo.getImei(this));
		lastKeyTime = System.currentTimeMillis();
	}

	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// lastKeyTime starts at onCreate and changes only for accepted keys. With the last
		// accepted key at 0 ms, a key at 300 ms is ignored and a key at 600 ms is accepted.
		if (lastKeyTime != 0L && System.currentTimeMillis() - lastKeyTime < 500L) {
			Log.i("onKeyDown", "Debouce!");
			return true;
		}
		lastKeyTime = System.currentTimeMillis();
		switch (keyCode) {
		 case KeyEvent.KEYCODE_DPAD_UP:
		 case KeyEvent.KEYCODE_VOLUME_UP:
			if (atStart) {
				atStart = false;
				TextView textview = (TextView) findViewById(R.id.tscaltestrule1);
				textview.setVisibility(View.VISIBLE);
				textview = (TextView) findViewById(R.id.tscaltestrule2);
				textview.setVisibility(View.VISIBLE);
				textview = (TextView) findViewById(R.id.tscaltestrule3);
				textview.setVisibility(View.VISIBLE);
				textview = (TextView) findViewById(R.id.SkipTest);
				textview.setVisibility(View.GONE);
				textview = (TextView) findViewById(R.id.BackTest);
				textview.setVisibility(View.GONE);
				rulesShown = true;
			} else if (rulesShown) {
				rulesShown = false;
				TextView textview = (TextView) findViewById(R.id.tscaltestwait);
				textview.setVisibility(View.VISIBLE);
				textview = (TextView) findViewById(R.id.ContinueTest);
				textview.setVisibility(View.GONE);
				try {
					// Opens the file in overwrite mode and writes "1" and a newline. An
					// IOException only sets calibrationFailed.
					BufferedWriter bufferedwriter = new BufferedWriter(
							new FileWriter("/sys/bus/i2c/devices/0-0046/calibrate", false));
					bufferedwriter.write("1");
					bufferedwriter.newLine();
					bufferedwriter.close();
				} catch (IOException ioexception) {
					Log.i("TSCalibration", "Fail to calibrate: " + ioexception);
					calibrationFailed = true;
				}
				// Posted whether or not the write succeeded.
				handler.postDelayed(calibrateRunnable, 5000L);
			} else if (calibrationDone)
				finishWithStep(2);
			return true;

		 case KeyEvent.KEYCODE_BACK:
			// Back finishes only at the start stage and is swallowed afterwards.
			if (atStart)
				finishWithStep(1);
			return true;

		 case KeyEvent.KEYCODE_DPAD_DOWN:
		 case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Down at the start finishes with step 2, the same step and result as the normal end.
			if (atStart)
				finishWithStep(2);
			return true;

		 default: 
			// Other keys are reported as not handled, and super is not called.
			return false;

		}
	}

	public final void onRestart() {
		super.onRestart();
	}

	public final void onStart() {
		super.onStart();
		// A new full wake lock is taken on each start and released in onStop.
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
