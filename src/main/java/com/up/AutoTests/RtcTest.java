/*
 * Checks the real-time clock by showing the current date and a digital clock, then running two
 * RtcTimerTask runnables. The first up press hides the prompts, shows the date, posts clockTask to
 * run after 3000 ms and posts refreshTask at once. An up press after testDone becomes true
 * finishes with step 2 and resultCode. Back finishes with RESULT_OK only while no wait has begun.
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

import app.device.DeviceInfo;

import java.util.Calendar;

/**
 * Test RTC function
 */
public class RtcTest extends Activity {
	private Handler handler = new Handler();
    Handler uiHandler = new Handler();
	/**
	 * Read by the up key; once it is true, the next up press finishes the test.
	 */
	Boolean testDone = false;
	
	private Boolean waiting = false;
	
	private long startTime = 0;
		
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Within this class, resultCode is replaced only by RESULT_OK on back, so an up-key finish
	 * reports this value, 3.
	 */
	int successResult = 3;
	int resultCode = successResult;

	public final void finishWithStep(int step) {
    	Intent data = new Intent();
		Bundle bundle = new Bundle();

		bundle.putString("AutoTestCase", this.getClass().getName());
		bundle.putInt("AutoTestStep", step);

		data.putExtras(bundle);
		Log.d("RtcTest","------testResult = "+resultCode);
		this.setResult(resultCode, data);
		this.finish();
    }
	
	/**
	 * The two tasks differ only in their second constructor argument, 0 or 1; clockTask is posted
	 * to handler and refreshTask to uiHandler.
	 */
	private Runnable clockTask = new RtcTimerTask(this, 0);
		
	private Runnable refreshTask = new RtcTimerTask(this, 1);

	@Override
	public final void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		this.setContentView(R.layout.rtctest);
		TextView tv = (TextView) findViewById(R.id.rtctestfinished);
		tv.setVisibility(View.GONE);
		tv = (TextView) findViewById(R.id.rtctestwait);
		tv.setVisibility(View.GONE);
		
		tv = (TextView) findViewById(R.id.header);
		String imei = DeviceInfo.getImei(this);
		tv.setText(getResources().getText(R.string.imei).toString() + ":" + imei);
		startTime = System.currentTimeMillis();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent ev) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_DPAD_UP:						
			if(testDone == true){
				finishWithStep(2);
			}else if(waiting == false){
				waiting = true;
				TextView tv = (TextView) findViewById(R.id.ContinueTest);
				tv.setVisibility(View.GONE);
				tv = (TextView) findViewById(R.id.rtctestwait);
				tv.setVisibility(View.VISIBLE);
				tv = (TextView) findViewById(R.id.BackTest);
				tv.setVisibility(View.GONE);
				
				 final Calendar c = Calendar.getInstance();
				 int year = c.get(Calendar.YEAR);
				 int month = c.get(Calendar.MONTH);
				 int day = c.get(Calendar.DAY_OF_MONTH);	
				 tv = (TextView) findViewById(R.id.dateDisplay);
				 // Calendar.MONTH counts from 0, so one is added: March comes back as 2 and is
				 // shown as 3, with no zero padding.
				 tv.setText(new StringBuilder().append(year).append("-").append((month + 1)).append("-").append(day));
				 tv.setVisibility(View.VISIBLE);
				 tv = (TextView) findViewById(R.id.SystemDigitalClock);
				 tv.setVisibility(View.VISIBLE);	
				 
				handler.postDelayed(clockTask, 3000);
				uiHandler.post(refreshTask);
			}			
	
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Down presses are always consumed and do nothing else; within 500 ms of onCreate they
			// only log.
			long curTimestamp = System.currentTimeMillis();
	        if (curTimestamp - startTime < 500) {
	        	Log.i("onKeyDown", "Debouce!");
	            return true;
	        }
			
			break;
		case KeyEvent.KEYCODE_BACK:
			if(waiting == true){
				return true;	
			}else{
			    resultCode = Activity.RESULT_OK;
			    finishWithStep(1);				
			}
			
			break;
		default:
			return false;
		}

		return true;
	}

	@Override
	public final void onStart() {
		super.onStart();

		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE); 

		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
		if(wakeLock != null && !wakeLock.isHeld()){
			wakeLock.acquire();
		}
	}

	@Override
	public final void onStop() {
		super.onStop();

		if(wakeLock.isHeld()){
			wakeLock.release(); 
		}
	}
}
