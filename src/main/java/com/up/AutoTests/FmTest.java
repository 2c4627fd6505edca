/*
 * A key-driven FM check that requires a wired headset before its tuning step. onCreate clears the
 * shared AutoTestActivity.headsetPlugged flag and broadcasts a pause command to the music service.
 * A receiver registered in onResume and removed in onPause then tracks headset plug broadcasts.
 * The first up press either shows a plug-in prompt or, with a headset present, shows the tuning
 * and volume text. The next up press shows the finished text, and the one after that reports step
 * 2. Back reports RESULT_OK with step 1 only while the first stage is still pending.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.device.DeviceInfo;

/**
 * FM test driven by keys. The first up press requires AutoTestActivity.headsetPlugged, which
 * FmHeadsetReceiver sets from headset plug broadcasts.
 */
public class FmTest extends Activity {
    /**
     * Stays true until an up press arrives with a headset plugged in. onRestart sets it back to
     * true unless testFailed is set.
     */
    boolean firstTest = true;
    /**
     * Set on the second up press, when the finished text appears. After that, the next up press
     * reports, and onRestart leaves the screen unchanged.
     */
    boolean testFailed = false;
    /**
     * Static and shared with FmHeadsetReceiver, which dismisses it and sets it to null on
     * plug-in. Non-null means a plug prompt is showing.
     */
    static AlertDialog dialog;
    /**
     * Set to this in onCreate and used as the context for the plug-in prompt.
     */
    FmTest activity = null;
    TextView volumeText;
    TextView tuningText;
    TextView headsetStateText;
    /**
     * Returned through setResult. It stays 4 on every path except back during the first stage,
     * which sets RESULT_OK.
     */
    int resultCode = 4;
    Handler handler = new FmHandler(this);
    private AudioManager audioManager = null;
    /**
     * Recorded in onCreate. Down presses within 500 ms of this time are logged as a debounce.
     */
    private long startTime = 0;
    private PowerManager.WakeLock wakeLock = null;

    private TextView finishedText;
    /**
     * Registered only between onResume and onPause, so plug events are seen only while the
     * activity is in the foreground.
     */
    private BroadcastReceiver headsetReceiver = new FmHeadsetReceiver(this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fmtest);
        this.activity = this;
        this.startTime = System.currentTimeMillis();
        volumeText = (TextView) findViewById(R.id.Volume);
        tuningText = (TextView) findViewById(R.id.tuning);
        headsetStateText = (TextView) findViewById(R.id.tx_headset_state);
        finishedText = (TextView) findViewById(R.id.fmtestfinished);
        finishedText.setVisibility(View.GONE);
        TextView textView = (TextView) findViewById(R.id.header);
        textView.setText(this.getResources().getText(R.string.imei).toString() + ":" + DeviceInfo.getImei(this));
        // Cleared on each creation, so the first up press shows the prompt until the receiver
        // reports a plugged headset.
        AutoTestActivity.headsetPlugged = false;

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Asks the music service to pause, with an extra marking the request as coming from FM.
        // Because it is a broadcast, nothing confirms that any player acted on it.
        sendBroadcast(new Intent("com.android.music.musicservicecommand.pause").putExtra("fromFMService", true));
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (this.firstTest) {
                // Without a headset the prompt is shown and firstTest stays true. Every further up
                // press builds and shows a new prompt until a headset is plugged in.
                if (!AutoTestActivity.headsetPlugged) {
                    android.app.AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.plughp);
                    // Stored in the static field so the receiver can dismiss this prompt when a
                    // headset is plugged in.
                    dialog = builder.create();
                    dialog.show();
                    return true;
                } else {
                    // Passing this branch hides the skip and back hints, because back no longer
                    // exits once firstTest is false.
                    this.headsetStateText.setText(R.string.fm_headset_plug);
                    this.firstTest = false;
                    TextView skipTest = (TextView) findViewById(R.id.SkipTest);
                    skipTest.setVisibility(View.GONE);
                    TextView back = (TextView) findViewById(R.id.BackTest);
                    back.setVisibility(View.GONE);
                    tuningText.setVisibility(View.VISIBLE);
                    tuningText.setText(this.getResources().getText(R.string.tuning).toString());
                    volumeText.setVisibility(View.VISIBLE);
                    Log.d("FmManager", String.valueOf("[" + Thread.currentThread().getStackTrace()[3].getMethodName() + "] searchUP: 87500"));
                    Log.i("FmManager", "searchUP!");
                }
            } else {
                if (!this.testFailed) {
                    if (this.firstTest) {
                        this.finishedText.setText(R.string.fmtestfailed);
                    }
                    this.headsetStateText.setVisibility(View.GONE);
                    tuningText.setVisibility(View.GONE);
                    volumeText.setVisibility(View.GONE);
                    this.testFailed = true;
                    this.finishedText.setVisibility(View.VISIBLE);
                } else {
                    if (this.testFailed) {
                        reportResult(2);
                        return true;
                    }
                    return true;
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Down keys are consumed either way. The 500 ms check only decides whether a debounce
            // line is logged.
            if (System.currentTimeMillis() - this.startTime < 500) {
                Log.i("FmTest", "Debouce!");
                return true;
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("Audio", "KeyEvent.KEYCODE_BACK firstTest=" + this.firstTest);
            // Once the headset stage has passed, back is consumed without effect.
            if (this.firstTest) {
                resultCode = Activity.RESULT_OK;
                reportResult(1);
            }
            return true;
        } else {
            // Unhandled keys return false, so the system applies its default handling.
            return false;
        }
    }

    @Override
    protected final void onPause() {
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws.
        unregisterReceiver(this.headsetReceiver);
        super.onPause();
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        // Coming back before the finished text appears resets the screen to the headset stage, so
        // that step has to be passed again. headsetPlugged is not cleared here and keeps its last
        // value.
        if (!this.testFailed) {
            this.firstTest = true;
            this.headsetStateText.setVisibility(View.VISIBLE);
            tuningText.setVisibility(View.GONE);
            volumeText.setVisibility(View.GONE);
            this.finishedText.setVisibility(View.GONE);
            TextView skipTest = (TextView) findViewById(R.id.SkipTest);
            skipTest.setVisibility(View.VISIBLE);
            TextView back = (TextView) findViewById(R.id.BackTest);
            back.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        registerReceiver(this.headsetReceiver, filter);
    }

    @Override
    public final void onStart() {
        super.onStart();
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Acquired without a timeout and released in onStop.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Packs the class name and step under AutoTestCase and AutoTestStep, returns resultCode, and
     * finishes. resultCode must already hold the intended value.
     */
    public final void reportResult(int step) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("AutoTestCase", getClass().getName());
        bundle.putInt("AutoTestStep", step);
        intent.putExtras(bundle);
        setResult(resultCode, intent);
        finish();
    }
}
