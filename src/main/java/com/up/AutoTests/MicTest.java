/*
 * Runs a microphone echo check driven by the up-key. The first press turns on the speakerphone,
 * sets the music volume to outputVolume and starts a background thread running a MicRecordTask
 * over a MicEchoState built on this activity. A second press, at least two seconds later, sets
 * finished to end that run and shows the finished text, and a third press reports a pass with code
 * 3. Down reports 2 and back -1, each only before the first up-key. The headset receiver is
 * registered between onResume and onPause, and a full wake lock is held between onStart and
 * onStop.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.device.DeviceInfo;

public class MicTest extends Activity {
	/**
	 * With recording, this gives three states, idle, recording and done, tested by onKeyDown in
	 * that order.
	 */
	boolean routingDone = false;
	boolean recording = false;
	
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * volatile, so a write from the UI thread is seen by other threads without locking.
	 */
	public volatile boolean finished = false;
	/**
	 * Set only in onCreate: down and back within 500 ms of creation are treated as bounce.
	 */
	long lastKeyTime = 0;
	/**
	 * Stamped when recording starts; guards the stop and finish presses.
	 */
	long routeStartTime = 0;
	AudioTrack audioTrack;
	AudioRecord audioRecord;
	AudioManager audioManager = null;
	MicTest activity = this;
	HeadsetReceiver headsetReceiver = new HeadsetReceiver(this);	
	static AlertDialog unplugDialog;
	int resultCode = 4;
	/**
	 * Stream volume index applied to music playback and shown in the Volume text.
	 */
	int outputVolume = 15;
	
	public final void finishWithStep(int step) {
		Intent intent = new Intent();
		
		Bundle bundle = new Bundle();
		bundle.putString("AutoTestCase", this.getClass().getName());
		bundle.putInt("AutoTestStep", step);
		
		intent.putExtras(bundle);
		
		setResult(resultCode, intent);

		finish();
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mictest);
		((TextView)findViewById(R.id.AudioOut)).setVisibility(View.GONE);
		TextView textView = (TextView) findViewById(R.id.TestFinished);
		textView.setVisibility(View.GONE);
		textView = (TextView) findViewById(R.id.Volume);
		textView.setVisibility(View.GONE);
		((TextView) findViewById(R.id.header)).setText(getResources().getText(
				R.string.imei).toString()
				+ ":" + DeviceInfo.getImei(this));
		
		lastKeyTime = System.currentTimeMillis();
	}	
	
	@Override 
	public final void onDestroy() {
		super.onDestroy();	
		// Ends the echo thread, which would otherwise go on after the screen is gone.
		finished = true;
		if (null!=audioManager)
			audioManager.setSpeakerphoneOn(false);
	}
	
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			
			if (recording) {
				// Stopping is refused for 2000 ms after start, so the echo runs at least that
				// long.
				if (System.currentTimeMillis() - routeStartTime < 2000) {
					Log.i("Mictest onKeyDown", ">>>>Mictest routing!"); 
					return true;
				}
				recording = false;
				finished = true;

				TextView textView = (TextView) findViewById(R.id.TestFinished);
				textView.setVisibility(View.VISIBLE);

				textView = (TextView) findViewById(R.id.AudioOut);
				textView.setVisibility(View.GONE);

				textView = (TextView) findViewById(R.id.Volume);
				textView.setVisibility(View.GONE);
				
				routingDone = true;
			}else if (routingDone) {				
				if (System.currentTimeMillis() - routeStartTime < 1000) {
					Log.i("Mictest onKeyDown", ">>>>Off Mic routing!"); 
					return true;
				}
				resultCode = 3;
				finishWithStep(2);
			}else if (!recording && !routingDone) {
				recording = true;
				routeStartTime = System.currentTimeMillis();
				audioManager = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);

				/* set volume of output */
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					outputVolume, 0);

				TextView textView;
				// Sends playback to the loudspeaker; onDestroy turns this off again.
				audioManager.setSpeakerphoneOn(true);
				textView = (TextView) findViewById(R.id.AudioOut);
				textView.setVisibility(View.VISIBLE);

				textView = (TextView) findViewById(R.id.Volume);
				textView.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.SkipTest))
					.setVisibility(View.GONE);
				((TextView) findViewById(R.id.UnplugHP))
					.setVisibility(View.GONE);
				((TextView) findViewById(R.id.BackTest))
					.setVisibility(View.GONE);
				textView.setText(getResources().getText(R.string.OutputVolume)
					.toString()
					+ outputVolume);
				// The thread is handed this activity through MicEchoState; finished is the flag
				// that ends its run.
				new Thread(new MicRecordTask(new MicEchoState(this))).start();
				// The unplug prompt is only shown when AutoTestActivity.headsetPlugged is set.
				if (AutoTestActivity.headsetPlugged) {
					AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
					builder1.setTitle(R.string.unplughp_1);
					unplugDialog = builder1.create();
					unplugDialog.show();
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (System.currentTimeMillis() - lastKeyTime < 500) {
				Log.i("onKeyDown", "Debouce!"); 
				return true;
			}
			if (!recording && !routingDone) {
				resultCode = 2;
				finishWithStep(2);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (System.currentTimeMillis() - lastKeyTime < 500) {
				Log.i("onKeyDown", "Debouce!"); 
				// A bounced back press returns false, leaving the key unconsumed.
				return false;
			}
			// Once recording has started, down and back are consumed with no effect.
			if (!recording && !routingDone) {
				resultCode = -1;
				finishWithStep(1);
			}
			return true;
		}

		return false;
	}
	@Override
	protected final void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		unregisterReceiver(headsetReceiver);

	}

	@Override
	public final void onRestart() {
		super.onRestart();
		// Returning from the stopped state restarts the test from its first step, and ends the echo
		// thread of the run before.
		finished = true;
		routingDone = false;
		recording = false;
		routeStartTime = 0;
		TextView textView = (TextView) findViewById(R.id.AudioOut);
		textView.setVisibility(View.GONE);

		textView = (TextView) findViewById(R.id.TestFinished);
		textView.setVisibility(View.GONE);

		textView = (TextView) findViewById(R.id.Volume);

		textView.setVisibility(View.GONE);
	}

	@Override
	protected final void onResume() {
		super.onResume();

		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_HEADSET_PLUG);
		registerReceiver(headsetReceiver, intentFilter);
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		
		PowerManager powerManager = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);		
		// A new full wake lock on each start keeps the screen on during the test; onStop releases
		// it.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");		
		if (wakeLock != null) {
			if ( ! wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}
	}
	
	@Override
	public final void onStop() {
		super.onStop(); 	
		if ( wakeLock.isHeld()) {
			wakeLock.release();
		}
	}	
}
