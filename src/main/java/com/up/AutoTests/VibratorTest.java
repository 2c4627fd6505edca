/*
 * Runs a manual vibrator test driven by keys. The first volume-up or dpad-up press starts a 500 ms
 * vibration and schedules repeatTask. The second press cancels both the vibration and repeatTask
 * and shows the finished text. A third press returns result 3. Back returns RESULT_OK, but only
 * before the test starts and not within 500 ms of creation. A full wake lock is held from onStart
 * to onStop, and onPause cancels the vibration.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.device.DeviceInfo;

public class VibratorTest extends Activity {
	Handler handler = new Handler();

	/**
	 * Becomes false at the first up-press; after that, back is ignored and later up-presses
	 * advance the test.
	 */
	private boolean canStart = true;
	private boolean vibrationStopped = false;
	/**
	 * Set only in onCreate, so the 500 ms debounce is measured from activity start, not from the
	 * last key press.
	 */
	private long timeStart = 0;

	private PowerManager.WakeLock mWakeLock = null;

	Vibrator vibrator = null;
	/**
	 * Code passed to setResult. Each path that finishes sets it first: RESULT_OK for back, 3 after
	 * the vibration has been stopped.
	 */
	int result = 4;

	Runnable repeatTask = new VibrationRepeatTask(this);

	/**
	 * The extras carry the class name and the exit step: 1 for back, 2 for the up-press after
	 * stopping.
	 */
	public final void finishTest(int step) {
		Intent returnIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("AutoTestCase", getClass().getName());
		bundle.putInt("AutoTestStep", step);
		returnIntent.putExtras(bundle);
		setResult(result, returnIntent);
		finish();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.vibratortest);
		((TextView) findViewById(R.id.Vibrating)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.TestFinished)).setVisibility(View.GONE);

		((TextView) findViewById(R.id.header)).setText(getResources().getText(R.string.imei).toString() + ":" + DeviceInfo.getImei(this));
		
		timeStart = System.currentTimeMillis();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		long delay = System.currentTimeMillis() - timeStart;
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if(!canStart){
					return false;
				}
				if(delay<500){
					Log.i("onKeyDown", "Debouce!");
					return false;
				}				
				result = Activity.RESULT_OK;
				finishTest(1);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Down keys are always consumed and never change any state.
				if(!canStart || vibrationStopped){
					return true;
				}
				if(delay<500){
					Log.i("onKeyDown", "Debouce!");
				}
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_DPAD_UP:
				if(canStart){
					canStart = false;
					((TextView)findViewById(R.id.Vibrating)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.BackTest)).setVisibility(View.GONE);
					vibrator= (Vibrator) getSystemService(VIBRATOR_SERVICE);
					if(vibrator != null){
						vibrator.vibrate(500);
						// The repeat task starts as the vibration ends. Both are cancelled together
						// here and in onPause.
						handler.postDelayed(repeatTask, 500);
					}
				}else{
					// Only reached once the vibration has already been stopped, so the third
					// up-press ends the test.
					if(vibrationStopped){
						result = 3;
						finishTest(2);
					}else {
						vibrationStopped = true;
						if(vibrator != null){
							vibrator.cancel();
							handler.removeCallbacks(repeatTask);
						}
						((TextView)findViewById(R.id.Vibrating)).setVisibility(View.GONE);
						((TextView)findViewById(R.id.TestFinished)).setVisibility(View.VISIBLE);
					}
				}
				return true;
			default:
				return false;
		}	


	}
	@Override
	public final void onPause() {
		super.onPause();
		if(vibrator != null){
			vibrator.cancel();
			handler.removeCallbacks(repeatTask);
		}
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		PowerManager mPM =(PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
		if (mWakeLock != null) {
			if( !mWakeLock.isHeld() ) { 		          
				mWakeLock.acquire();
			}
		}
	}	
	
	@Override
	public final void onStop() {
		super.onStop();
		// mWakeLock is created in onStart, which always runs before onStop, so it is not null
		// here.
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		
	}
}
