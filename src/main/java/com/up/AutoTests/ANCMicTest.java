/*
 * Runs a key-driven mic test screen that moves between three states: idle, playing and finished.
 * From idle, an up key sets the music volume, shows the output labels and starts a background
 * AncLoopRunnable built around this activity. A later up key marks the run finished, and one more
 * returns to the caller. The volatile testFinished flag is set when the run finishes, on restart
 * and on destroy. Down and back leave only from idle, with step 2 and step 1.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.device.DeviceInfo;

public class ANCMicTest extends Activity {
    AudioManager audioManager;
    /**
     * Music stream level set when playback starts and shown in the Volume label.
     */
    int volume;
    boolean finished;
    boolean playing;
    public volatile boolean testFinished;
    /**
     * Set in onCreate; down and back presses within 500 ms of it are ignored.
     */
    long startTestingTime;
    /**
     * Start of playback; both up-key guards measure from this time.
     */
    long playAudioTime;
    private PowerManager.WakeLock wakeLock = null;


    public ANCMicTest() {
        audioManager = null;
        volume = 12;
        this.finished = false;
        this.playing = false;
        testFinished = false;
        startTestingTime = 0;
        playAudioTime = 0;
    }


    /**
     * Always returns RESULT_OK and puts the step under AutoTestStep. In
     * AutoTests.onActivityResult, any code other than 2 or 3 is labelled Failed, and that includes
     * RESULT_OK (-1).
     */
    public final void finishWithStep(final int step) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("AutoTestCase", getClass().getName());
        bundle.putInt("AutoTestStep", step);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ancmictest);
        TextView textView = (TextView) findViewById(R.id.AudioOut);
        textView.setVisibility(View.GONE);
        textView = (TextView) findViewById(R.id.TestFinished);
        textView.setVisibility(View.GONE);
        textView = (TextView) findViewById(R.id.Volume);
        textView.setVisibility(View.GONE);
        textView = (TextView) findViewById(R.id.header);
        textView.setText(getResources().getText(R.string.imei).toString() + ":" + DeviceInfo.getImei(this));
        this.startTestingTime = System.currentTimeMillis();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        long curr = System.currentTimeMillis();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // While playing, presses within 2000 ms of the start are swallowed. For example,
                // with a start at t=10000, a press at 11500 is ignored and one at 12000 finishes
                // the run.
                if (this.playing) {
                    if (curr - this.playAudioTime < 2000) {
                        return true;
                    }

                    this.playing = false;
                    testFinished = true;
                    ((TextView) findViewById(R.id.TestFinished)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.AudioOut)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.Volume)).setVisibility(View.GONE);
                    this.finished = true;
                } else if (this.finished) {
                    // playAudioTime is not moved when the run finishes, so this 1000 ms guard
                    // still counts from the start of playback and has already passed after the
                    // 2000 ms wait.
                    if (curr - this.playAudioTime < 1000) {
                        return true;
                    }
                    finishWithStep(2);
                } else if (!this.playing && !this.finished) {
                    // The audio manager is fetched only here, each time playback starts from idle.
                    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    ((TextView) findViewById(R.id.AudioOut)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.Volume)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.SkipTest)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.BackTest)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.UnplugHP)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.Volume)).setText(getResources().getText(R.string.OutputVolume).toString() + volume);

                    // Recorded before playing is set, so the 2000 ms guard counts from this press.
                    this.playAudioTime = System.currentTimeMillis();
                    this.playing = true;
                    // The loop runs on its own thread and gets this activity through its state
                    // object.
                    new Thread(new AncLoopRunnable(new AncLoopState(this))).start();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down moves on only from idle; during or after a run it is swallowed.
                if (!playing && !finished) {
                    if (curr - startTestingTime < 500) {
                        Log.i("onKeyDown", "Debouce!");
                        return true;
                    }
                    finishWithStep(2);
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Back goes to the previous step only from idle, after the same 500 ms guard.
                if (!playing && !finished) {
                    if (curr - startTestingTime < 500) {
                        Log.i("onKeyDown", "Debouce!");
                        return true;
                    }
                    finishWithStep(1);
                }
                return true;
        }
        // Other keys return false so that default handling still runs.
        return false;
    }

    public final void onRestart() {
        super.onRestart();
        // Returning to the activity starts again from idle, and ends the loop of the run before.
        // startTestingTime is not reset, so the 500 ms guard is not reapplied.
        testFinished = true;
        finished = false;
        playing = false;
        playAudioTime = 0;
        ((TextView) findViewById(R.id.AudioOut)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.TestFinished)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.Volume)).setVisibility(View.GONE);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Ends the mic loop, which would otherwise go on after the screen is gone.
        testFinished = true;
    }

    public final void onStart() {
        super.onStart();
        // A new full wake lock is made on every start and released in onStop, which keeps the
        // screen on while the test is visible.
        PowerManager ppm = (PowerManager) this.getApplicationContext().getSystemService(POWER_SERVICE);
        this.wakeLock = ppm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
        if (this.wakeLock != null && !this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }
    }

    public final void onStop() {
        super.onStop();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

}
