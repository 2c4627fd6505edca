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

/**
 * Mic echo test driven by keys. Volume up moves idle to running, then (once the mic button is
 * seen) to done, then finishes. The result is 3 when AutoTestActivity.headsetPlugged is set,
 * otherwise 4; BACK from idle returns RESULT_OK.
 */
public class PhoneMicTest extends Activity {
        AudioManager audioManager =null;
	AudioRecord audioRecord;
	AudioTrack audioTrack;
	static AlertDialog alertDialog;
    /**
     * The plug prompt is shown only once. The next idle volume up without headsetPlugged finishes
     * with result 4.
     */
    boolean showPlugPrompt =true;
	/**
	 * The first setStreamVolume call uses this 15. maxVolume is only replaced by the stream's
	 * reported maximum after that call.
	 */
	int currentVolume =13;
	int maxVolume =15;
	
	boolean testDone = false;
	boolean micPressed = false;
	boolean testRunning = false;
	public volatile boolean testCompleted = false;
	
	
	long startTime = 0;
	long lastKeyTime = 0;
	PhoneMicTest context = this;
	/** The echo thread last started; a new one starts only once it has ended. */
	Thread echoThread;

	/**
	 * Registered in onResume and unregistered in onPause, so the two calls must stay paired.
	 */
	PhoneMicHeadsetReceiver headsetReceiver = new PhoneMicHeadsetReceiver(this);
	
	

	int resultCode = 4;
	private PowerManager.WakeLock wakeLock = null;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phonemictest);
		((TextView)this.findViewById(R.id.AudioOut)).setVisibility(View.GONE);
		((TextView)this.findViewById(R.id.TestFinished)).setVisibility(View.GONE);
		((TextView)this.findViewById(R.id.bTestFinishedMic)).setVisibility(View.GONE);
		((TextView)this.findViewById(R.id.Volume)).setVisibility(View.GONE);
		((TextView)this.findViewById(R.id.header)).setText(getResources().getText(R.string.imei).toString()+":"+DeviceInfo.getImei(this));
		// Volume down and BACK presses within 500 ms of this time are ignored while idle.
		startTime = System.currentTimeMillis();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        Log.i("PhoneMicTest", "keyCode:" + keyCode);
        // 音量大
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (this.testRunning) {
                if(micPressed){
                    // After the mic button is seen, volume up ends the test only once 2000 ms have
                    // passed since the test started.
                    if(System.currentTimeMillis()-lastKeyTime<2000){
                        return true;
                    }
                    this.testRunning = false;
                    this.micPressed = false;
                    testCompleted = true;
                    ((TextView) this.findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
                    ((TextView) this.findViewById(R.id.bTestFinishedMic)).setVisibility(View.GONE);
                    ((TextView) this.findViewById(R.id.TestFinished)).setVisibility(View.VISIBLE);
                    ((TextView) this.findViewById(R.id.AudioOut)).setVisibility(View.GONE);
                    ((TextView) this.findViewById(R.id.Volume)).setVisibility(View.GONE);
                    // Start of the 1000 ms window of the done state.
                    this.lastKeyTime = System.currentTimeMillis();
                    this.testDone = true;
                }
                else{
                    // The mic button has not been seen yet, so volume up only brings back the
                    // prompt to press it.
                    if (AutoTestActivity.headsetPlugged) {
                        ((TextView) this.findViewById(R.id.bTestFinishedMic)).setVisibility(View.VISIBLE);
                        ((TextView) this.findViewById(R.id.ContinueTest)).setVisibility(View.GONE);
                    }
                }
            }
            else if (this.testDone) {
                if (System.currentTimeMillis() - lastKeyTime < 1000)
                    return true;
                // Passing result 3 is only possible when headsetPlugged; otherwise the done state
                // still reports 4.
                if (! AutoTestActivity.headsetPlugged)
                    this.resultCode = 4;
                else
                    this.resultCode = 3;
                finishWithStep(2);
            }
            else if (! this.micPressed && ! this.testDone && ! this.testRunning) {
                // Volume is set and the echo thread started before the branch below is chosen.
                // This also happens on the press that only shows the plug prompt or that finishes.
                // The thread started with the plug prompt goes on; only one runs at a time.
                this.currentVolume = this.maxVolume;
                this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.currentVolume, 0);
                this.maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if (this.echoThread == null || !this.echoThread.isAlive()) {
                    PhoneMicEchoState state = new PhoneMicEchoState(this);
                    this.echoThread = new Thread(new PhoneMicEchoRunnable(state));
                    this.echoThread.start();
                }
                // Without headsetPlugged, the first press shows the plug dialog and the second
                // finishes with 4. testRunning is set only in the headsetPlugged branch.
                if(!AutoTestActivity.headsetPlugged&&showPlugPrompt){
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.plughp);
                    PhoneMicTest.alertDialog = builder.create();
                    PhoneMicTest.alertDialog.show();
                    showPlugPrompt = false;
                }else if(!AutoTestActivity.headsetPlugged && !showPlugPrompt){
                    this.resultCode = 4;
                    finishWithStep(2);
                }
                else{
                    ((TextView) this.findViewById(R.id.AudioOut)).setVisibility(View.VISIBLE);
                    ((TextView) this.findViewById(R.id.Volume)).setVisibility(View.VISIBLE);
                    ((TextView) this.findViewById(R.id.BackTest)).setVisibility(View.GONE);
                    ((TextView) this.findViewById(R.id.PlugHP)).setVisibility(View.GONE);
                    ((TextView) this.findViewById(R.id.Volume)).setText(getResources().getText(R.string.OutputVolume).toString() + this.currentVolume);
                    // Start of the 2000 ms window checked above.
                    this.lastKeyTime = System.currentTimeMillis();
                    this.testRunning = true;
                }
            }
		}
		else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			// Volume down is always consumed. While idle it only logs within 500 ms of creation
			// and otherwise does nothing.
			if (!micPressed&&!testDone&&!testRunning) {
				if(System.currentTimeMillis()-startTime<500){
					//release the the button in 0.5s ,it happens to have debounce issue.
					Log.i("PhoneMicTest", "onkeydown Debouce!");
					return true;
				}
			}
		}
		else if ((keyCode == KeyEvent.KEYCODE_HEADSETHOOK) || (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
			// The headset hook and play/pause keys count as the mic button only while running with
			// headsetPlugged set.
			if(testRunning && AutoTestActivity.headsetPlugged){
				((TextView) this.findViewById(R.id.bTestFinishedMic)).setText(R.string.phonemictestfinishedMicPressed);
				((TextView) this.findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
				micPressed = true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// BACK leaves only from the idle state and is consumed in every other state.
			if (!micPressed && !testDone && !testRunning) {
				if (System.currentTimeMillis() - startTime < 500) {
					// release the the button in 0.5s ,it happens to have debounce issue.
					Log.i("PhoneMicTest", "onkeydown Debouce!");
					return true;
				}
				resultCode = RESULT_OK;
				finishWithStep(1);
			}
			return true;
		}
		else {
			// Keys not handled here go to default handling.
			return false;
		}
		return true;
	}

	@Override
	protected final void onPause() {
		super.onPause();
		this.unregisterReceiver(this.headsetReceiver);
	}

	@Override
	public final void onRestart(){
		// testRunning, testCompleted and showPlugPrompt keep their values across a restart; only
		// the flags below and the views are reset.
		super.onRestart();
		testDone = false;
		micPressed = false;
		lastKeyTime = 0;
		((TextView) this.findViewById(R.id.AudioOut)).setVisibility(View.GONE);
		((TextView) this.findViewById(R.id.TestFinished)).setVisibility(View.GONE);
		((TextView) this.findViewById(R.id.Volume)).setVisibility(View.GONE);
		((TextView) this.findViewById(R.id.bTestFinishedMic)).setVisibility(View.GONE);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Ends the echo thread, which would otherwise go on after the screen is gone.
		testCompleted = true;
	}

	@Override
	protected final void onResume(){
		super.onResume();
		IntentFilter filter = new IntentFilter ("android.intent.action.HEADSET_PLUG");
		registerReceiver(this.headsetReceiver,filter);
	}

	@Override
	public final void onStart(){
		super.onStart();
		PowerManager wm = (PowerManager) this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// A new full wake lock is made on every start, held until onStop, so the screen stays on
		// while the test is visible.
		wakeLock = wm.newWakeLock(PowerManager.FULL_WAKE_LOCK,"AutoTests");
		if (wakeLock != null){
			if (!wakeLock.isHeld()){
				wakeLock.acquire();
			}
		}
	}
		
	@Override
	public final void onStop(){
		super.onStop();
		Log.i("PhoneMicTest", "PhoneMicTest>>>>onStop()1");
		if (wakeLock.isHeld())
			wakeLock.release();
	}

	/**
	 * The result carries this class name and the step, with whatever resultCode holds at the time
	 * of the call.
	 */
	public final void finishWithStep(int testStep) {
		// The plug prompt goes with the screen.
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		Intent localIntent = new Intent();
		Bundle localBundle = new Bundle();
		localBundle.putString("AutoTestCase", getClass().getName());
		localBundle.putInt("AutoTestStep", testStep);
		localIntent.putExtras(localBundle);
		setResult(resultCode, localIntent);
		finish();
	}
}
