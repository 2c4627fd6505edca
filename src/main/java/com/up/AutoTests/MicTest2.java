/*
 * Runs a key-driven microphone check as an activity. onKeyDown moves between the idle, recording
 * and stopped states, records from the mic into a temporary file through MediaRecorder, and
 * finally returns resultCode with the class name and a step number through setResult. Time stamps
 * and a shared debounceCount swallow presses that come too soon after a state change.
 * stopRecording is the single teardown path: the stop press, onStop and finishTest all call it,
 * and it deletes the temporary file each time. A full wake lock is held from onStart to onStop,
 * and the headset receiver is registered from onResume to onPause.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import app.device.DeviceInfo;

import java.io.File;
import java.io.IOException;

/**
 * Key-driven mic test. An up press in the idle state starts a recording and sets isRecording; the
 * next up press stops it and sets recordingStopped; a third up press ends the test. Back ends it with -1,
 * and only from the idle state.
 */
public class MicTest2 extends Activity {
    AudioManager audioManager = null;
    /**
     * Music stream volume that is set when recording starts and appended to the OutputVolume text.
     */
    int volume = 10;
    boolean recordingStopped = false;
    boolean isRecording = false;
    /**
     * Chooses the result at the last up press: 3 when true, 4 when false.
     */
    boolean hpSelected = false;
    /**
     * Set in onCreate; down and back presses within 500 ms of it can be swallowed as bounce.
     */
    long startTime = 0;
    /**
     * Time of the last up-press state change; it opens a 2000 ms bounce window after recording
     * starts and a 1000 ms window after it stops.
     */
    long stateTime = 0;
    MicTest2 activity = this;
    /**
     * Registered in onResume and unregistered in onPause, so it only hears headset plug broadcasts
     * while the activity is in front.
     */
    MicHeadsetReceiver headsetReceiver = new MicHeadsetReceiver(this);
    private PowerManager.WakeLock wakeLock = null;
    int secondsLeft = 5;
    Handler handler = new Handler();
    /**
     * finishTest dismisses and clears this field, so a later instance of the activity does not
     * find an old dialog here.
     */
    static AlertDialog dialog;
    private Handler delayHandler = new Handler();
    /**
     * Posted at once on handler when recording starts; the two tasks share one class and differ
     * only in the mode number passed in.
     */
    private Runnable startTask = new MicTimerRunnable(this, 0);
    /**
     * Posted on delayHandler to run 6000 ms after recording starts.
     */
    private Runnable timeoutTask = new MicTimerRunnable(this, 1);
    MediaRecorder recorder = null;
    MediaPlayer player = null;
    File recordFile = null;
    /**
     * Sent through setResult by finishTest. It stays 4 unless the last up press sets 3 or 4 from
     * hpSelected, or back sets -1.
     */
    int resultCode = 4;
    /**
     * Number of presses that may still be swallowed as bounce; each swallowed press uses one. Once
     * it reaches zero, presses inside the time windows are honoured: starting from 10, the
     * eleventh quick press goes through.
     */
    private int debounceCount = 10;
    /**
     * Set by finishTest; afterwards it blocks back and down handling and keeps a later up press
     * from changing resultCode.
     */
    private boolean finishing = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mictest2);
        // Every status line stays hidden until a key press moves the test into the state that
        // shows it.
        TextView textview = (TextView)findViewById(R.id.AudioOut);
        textview.setVisibility(TextView.GONE);
        textview = (TextView)findViewById(R.id.TestFinished);
        textview.setVisibility(TextView.GONE);
        textview = (TextView)findViewById(R.id.Volume);
        textview.setVisibility(TextView.GONE);
        textview = (TextView)findViewById(R.id.Timing);
        textview.setVisibility(TextView.GONE);
        textview = (TextView)findViewById(R.id.Play);
        textview.setVisibility(TextView.GONE);
        textview = (TextView)findViewById(R.id.header);
        // The header shows the IMEI label, a colon, and the identifier returned by DeviceInfo.
        String deviceHeader = getResources().getText(R.string.imei).toString();
        deviceHeader += ":" + DeviceInfo.getImei(this);
        textview.setText(deviceHeader);
        startTime = System.currentTimeMillis();
        debounceCount = 10;
    }

    /**
     * Returns true for the up, down and back keys even when a press changes nothing, and false for
     * all other keys.
     */
    @Override
    public final boolean onKeyDown (int keyCode, KeyEvent event)
    {
        TextView textview;
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_VOLUME_UP:
            Log.v("mmi_test", "bTestFinished:"+isRecording + "\tbPassed:"+recordingStopped+"\tstate1:"+stateTime);
            // Second up press: stop the recording and show the finished text.
            if (isRecording)
            {
                // Example: with debounceCount at 10, a press 1500 ms after recording started is
                // swallowed and the count drops to 9; a press at 2100 ms stops the recording.
                if (((System.currentTimeMillis()-stateTime) < 2000)
                        && (debounceCount > 0))
                {
                    Log.i("onKeyDown", "state1!");
                    debounceCount--;
                    return true;
                }
                //button pass
                isRecording = false;
                textview = (TextView)findViewById(R.id.TestFinished);
                textview.setVisibility(TextView.VISIBLE);
                textview = (TextView)findViewById(R.id.AudioOut);
                textview.setVisibility(TextView.GONE);
                textview = (TextView)findViewById(R.id.Volume);
                textview.setVisibility(TextView.GONE);
                textview = (TextView)findViewById(R.id.Timing);
                textview.setVisibility(TextView.GONE);
                textview = (TextView)findViewById(R.id.Play);
                textview.setVisibility(TextView.GONE);
                // Stopping also deletes the recording file, so the sample is not kept after this
                // press.
                stopRecording();
                // Restarts the clock so the 1000 ms window below counts from the stop.
                stateTime = System.currentTimeMillis();
                recordingStopped = true;
            }
            else if (recordingStopped) {
                if (((System.currentTimeMillis() - stateTime) < 1000)
                        && (debounceCount > 0))
                 {
                     Log.i("onKeyDown", "state1!");
                     debounceCount--;
                     return true;
                 }
                // If finishTest has already run, the earlier resultCode is kept.
                if (!finishing) {
                    resultCode = hpSelected ? 3 : 4;
                }
                finishTest(2);
            }
            else if (!isRecording && !recordingStopped)
            {
                // Sets the music stream to the chosen volume with flags of 0, so no volume UI is
                // shown.
                audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume (AudioManager.STREAM_MUSIC, volume, 0);

                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                textview = (TextView)findViewById(R.id.AudioOut);
                textview.setVisibility(TextView.VISIBLE);
                textview = (TextView)findViewById(R.id.Volume);
                textview.setVisibility(TextView.VISIBLE);
                textview = (TextView)findViewById(R.id.Timing);
                textview.setVisibility(TextView.VISIBLE);
                textview = (TextView)findViewById(R.id.BackTest);
                textview.setVisibility(TextView.GONE);
                textview = (TextView)findViewById(R.id.UnPlugHP);
                textview.setVisibility(TextView.GONE);

                textview = (TextView)findViewById(R.id.Volume);
                String volumeText = getResources().getText(R.string.OutputVolume).toString();
                volumeText += volume;
                textview.setText(volumeText);
                // A fresh time stamp and a full debounce budget start the 2000 ms window for the
                // stop press now.
                stateTime = System.currentTimeMillis();
                debounceCount = 10;
                handler.post(startTask);
                delayHandler.postDelayed(timeoutTask, 6000);
                // Set before the recorder setup, so the next up press moves on to the stop state
                // even when the setup below gives up.
                isRecording = true;

                // A failed recording setup leaves the test running without a recording
                recording:
                {
                    // A file is made only when none exists; stopRecording clears the field, so
                    // each new recording gets a new file.
                    if (recordFile == null) {
                        File tempfolder = Environment.getExternalStorageDirectory();
                        // If the external storage directory is not writable, /sdcard is used
                        // instead.
                        if (!tempfolder.canWrite()) {
                            tempfolder = new File("/sdcard");
                        }
                        try {
                            // createTempFile puts a unique middle part between the prefix and the
                            // suffix; an IOException here skips the recording.
                            recordFile = File.createTempFile("MMIRecording", ".mp3", tempfolder);
                        } catch (IOException e) {
                            break recording;
                        }
                    }
                    // MediaRecorder needs this order: source, output format, encoder, output file,
                    // prepare, then start; each call is valid only after the one before it.
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                    try {
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    } catch (RuntimeException exception) {
                        // reset and release free the native recorder. Nulling recorder and
                        // recordFile lets stopRecording and a later start see that no recording
                        // exists.
                        recorder.reset();
                        recorder.release();
                        if (recordFile != null) {
                            recordFile.delete();
                        }
                        recordFile = null;
                        recorder = null;
                        break recording;
                    }
                    // recordFile is non-null here, because a failed createTempFile would already
                    // have left the block.
                    recorder.setOutputFile(recordFile.getAbsolutePath());

                    try {
                        recorder.prepare();
                    } catch (IOException exception) {
                        recorder.reset();
                        recorder.release();
                        if (recordFile != null) {
                            recordFile.delete();
                        }
                        recordFile = null;
                        recorder = null;
                        break recording;
                    }
                    try {
                        // A start failure is undone the same way as the encoder and prepare
                        // failures above.
                        recorder.start();
                    } catch (RuntimeException exception) {
                        recorder.reset();
                        recorder.release();
                        if (recordFile != null) {
                            recordFile.delete();
                        }
                        recordFile = null;
                        recorder = null;
                    }
                }
                // The dialog is shown only when AutoTestActivity.headsetPlugged is set. It is kept in
                // a static field.
                if(AutoTestActivity.headsetPlugged)
                {
                    // The dialog is built on the activity itself, because a dialog needs an
                    // activity context to show.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.unplughp_1);
                    dialog = builder.create();
                    dialog.show();
                }
            }
            break;
        // Down never changes the state. In idle, within 500 ms of onCreate, it only uses up one
        // unit of the debounce budget; otherwise the press is consumed with no effect.
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (!isRecording && !recordingStopped && !finishing) {
                if (((System.currentTimeMillis() - startTime) < 500)
                        && (debounceCount > 0)) {
                    Log.i("onKeyDown", "Debouce!");
                    debounceCount--;
                }
            }
            break;
        case KeyEvent.KEYCODE_BACK:
            // Back works only in idle and before finishTest; once recording starts, back is
            // consumed and ignored.
            if (!isRecording && !recordingStopped && !finishing) {
                // Example: a back press 300 ms after onCreate is swallowed, while one at 600 ms
                // ends the test with -1 and step 1.
                if (((System.currentTimeMillis() - startTime) < 500)
                        && (debounceCount > 0)) {
                    Log.i("onKeyDown", "Debouce!");
                    debounceCount--;
                    break;
                }
                resultCode = -1;
                finishTest(1);
            }
            break;
        // Other keys go on to default handling.
        default:
            return false;
        }
            return true;
    }

    @Override
    public final void onRestart()
    {
        // onStop has already run stopRecording, so only the state flags, the time stamp and the
        // status views go back to idle.
        super.onRestart();
        recordingStopped = false;
        isRecording = false;
        stateTime = 0;
        TextView textview = (TextView)findViewById(R.id.AudioOut);
        textview.setVisibility(TextView.GONE);
        textview = (TextView)findViewById(R.id.TestFinished);
        textview.setVisibility(TextView.GONE);
        textview = (TextView)findViewById(R.id.Volume);
        textview.setVisibility(TextView.GONE);
    }

    @Override
    protected final void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws.
        unregisterReceiver(headsetReceiver);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    public final void onStart() {
        super.onStart();
        // A full wake lock keeps the screen on for the test; it is acquired only when not already
        // held.
        PowerManager powerManager = (PowerManager)(getApplicationContext().getSystemService(
                Context.POWER_SERVICE));
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                "ProductionTest");
        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }
    @Override
    public final void onStop() {
        super.onStop();
        // Leaving the screen stops and discards any recording.
        stopRecording();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * state goes out as AutoTestStep: 1 from back, 2 from the last up press. resultCode must be
     * set before this call, because it is read here.
     */
    public final void finishTest(int state) {
        stopRecording();
        // Set before the result is sent, so any later key press sees the test as ending.
        finishing = true;
        // The headset prompt goes with the screen.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("AutoTestCase", getClass().getName());
        bundle.putInt("AutoTestStep", state);
        intent.putExtras(bundle);
        setResult(resultCode, intent);
        finish();
    }

    /**
     * Tears down the recorder, the player and the file. Each part is checked for null and then
     * cleared, so a repeated call does nothing more.
     */
    public final void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // Nothing was captured yet: the screen was left right after the first up press.
            }
            // reset and release run even when stop threw, so the native recorder is freed either
            // way.
            recorder.reset();
            recorder.release();
            recorder = null;
        }

        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        // Deleting here keeps recordings from piling up in storage.
        if (recordFile != null) recordFile.delete();
        recordFile = null;
    }
}
