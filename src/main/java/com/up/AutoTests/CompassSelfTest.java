/*
 * Runs a compass self-test screen. The first up press reads a hardware check value from sysfs and
 * shows a pass or fail page, and further keys return a result code and step to the caller.
 * accepting and selfTestPassed, both set by that first press, decide what later keys do, and
 * resultCode is what finishWithStep reports.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import app.device.DeviceInfo;

public class CompassSelfTest extends Activity {
	private boolean accepting = true;
	private boolean selfTestPassed = false;
	private long lastKeyTime = 0;

	private PowerManager.WakeLock wakeLock = null;

	public final void finishWithStep(int step) {
		Intent result = new Intent();

		Bundle bundle = new Bundle();
		bundle.putString("AutoTestCase", this.getClass().getName());
		bundle.putInt("AutoTestStep", step);

		result.putExtras(bundle);

		setResult(resultCode, result);
		finish();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compassselftest);
		
		LinearLayout firstPage=(LinearLayout) findViewById(R.id.layout1);
		firstPage.setVisibility(View.VISIBLE);
		LinearLayout secondPage=(LinearLayout) findViewById(R.id.layout2);
		secondPage.setVisibility(View.GONE);
		TextView hearderText=(TextView) findViewById(R.id.header);
		hearderText.setText(getResources().getText(R.string.imei).toString()+":"+DeviceInfo.getImei(this));
		lastKeyTime = System.currentTimeMillis();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key within 500 ms of creation is consumed and ignored, because lastKeyTime is only
		// set in onCreate.
		if (System.currentTimeMillis()-lastKeyTime<500) {
        	return true;
        }
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_DPAD_UP:
			if (accepting) {
				accepting = false;
				selfTestPassed = false;
				File file = new File("/sys/class/input/input5/hw_check");
				// The test passes if any line of the file is exactly PASS; a read error, such as a
				// missing file, leaves it failed.
				try (BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream(file) ), 32 )) {
					String line = "";
					while (( line = reader.readLine()) != null) {
						System.out.println(line);
						if (line.equals("PASS")) {
							selfTestPassed=true;
						}
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}		
				if (selfTestPassed) {
					((TextView)findViewById(R.id.compassselftest_finished)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.continueTest)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.continueFailTest)).setVisibility(View.GONE);
				} else { 
					((TextView)findViewById(R.id.compassselftest_failed)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.continueTest)).setVisibility(View.GONE);
					((TextView)findViewById(R.id.continueFailTest)).setVisibility(View.VISIBLE);			
				} 
				LinearLayout firstPage=(LinearLayout) findViewById(R.id.layout1);
				firstPage.setVisibility(View.GONE);
				LinearLayout secondPage=(LinearLayout) findViewById(R.id.layout2);
				secondPage.setVisibility(View.VISIBLE);
				
			} else if (selfTestPassed) {
				// Reached only after a pass; a failed check leaves up inert, so down is then the
				// only way out.
				resultCode = 3;
				finishWithStep(2);

			}

			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Down before the check reports 2. After the result page it keeps the current code, 4
			// by default, so a pass followed by down reports 4 with step 2.
			if (accepting) {
				accepting = false;
				resultCode = 2;
			}
			finishWithStep(2);
			return true;
		case KeyEvent.KEYCODE_BACK:
			// Back only works before the check and reports -1 with step 1.
			if (accepting) {
				accepting = false;
				resultCode = -1;
				finishWithStep(1);
			}
			return true;
		default:
			// Anything else, ignore
			return true;
		}		
	}

	/**
	 * Default result code, reported when down is pressed after the result page is shown.
	 */
	int resultCode = 4;

	@Override
	public final void onRestart() {
		super.onRestart();
	}

	@Override
	public final void onStart() {
		super.onStart();
        //Keep screen bright
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        // A new full wake lock per start keeps the screen on; onStop releases it.
        wakeLock = pm.newWakeLock ( PowerManager.FULL_WAKE_LOCK, "AutoTests" );
        if (wakeLock != null && !wakeLock.isHeld())
        	wakeLock.acquire();

	}

	@Override
	public final void onStop() {
		super.onStop();
		if (wakeLock.isHeld()) 
			wakeLock.release();

	}


}
