/*
 * Runs a key-driven headphone playback test. The first key sets the music volume to 8. The first
 * up press loops the lr_ch clip: with no headset it shows a plug-in dialog and pauses the clip,
 * otherwise it swaps layout1 for layout2. A second up press ends with step 2 and result code 3 or
 * 4, depending on AutoTestActivity.headsetPlugged at that moment; back ends with step 1 and code
 * -1. The headset receiver listens between onResume and onPause, and onRestart resets firstRun and
 * firstPress so the test starts over.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.DeviceInfo;

public class AudioHPTest extends Activity {
    /**
     * Static, so it is shared by all instances; each first press without a headset replaces it.
     */
    static AlertDialog dialog;
    AudioHPTest activity;

    /**
     * True until the first key of a run, which fetches the audio manager and sets the volume.
     */
    boolean firstRun;
    /**
     * True until the first up press starts playback; it decides whether an up key starts the clip
     * or ends the test.
     */
    boolean firstPress;
    MediaPlayer player;
    AudioManager audioManager;
    TextView volumeView;
    /**
     * Starts at 8 and is applied at the first key; after that it holds the stream level that is
     * read on every key.
     */
    int volume;

    AudioHPHeadsetReceiver headsetReceiver;
    /**
     * Passed to setResult: 3 or 4 from the up-key finish, -1 from back, and 4 by default.
     */
    int resultCode;
    private PowerManager.WakeLock wakeLock = null;


    public AudioHPTest() {
        firstRun = true;
        firstPress = true;
        player = null;
        audioManager = null;
        volumeView = null;
        volume = 8;
        activity = this;
        headsetReceiver = new AudioHPHeadsetReceiver(this);
        resultCode = 4;
    }

    public final void finishWithStep(final int step) {
        // Any player left over, even a paused one, is stopped and freed before the result is sent.
        if (this.player != null) {
            Log.i("AudioHPTest", "TestCompleted");
            this.player.stop();
            this.player.release();
            this.player = null;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("AutoTestCase", getClass().getName());
        bundle.putInt("AutoTestStep", step);
        intent.putExtras(bundle);
        setResult(this.resultCode, intent);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audiohptest);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout1);
        linearLayout.setVisibility(View.VISIBLE);
        linearLayout = (LinearLayout) findViewById(R.id.layout2);
        linearLayout.setVisibility(View.GONE);
        linearLayout = (LinearLayout) findViewById(R.id.layout3);
        linearLayout.setVisibility(View.GONE);
        this.volumeView = (TextView) findViewById(R.id.Volume);

        TextView textView = (TextView) findViewById(R.id.header);
        textView.setText(getResources().getText(R.string.imei).toString() + ":" + DeviceInfo.getImei(this));
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.firstRun) {
            Log.i("AudioHPTest", ">>>>beginning!");

            ((TextView) findViewById(R.id.SampleRate)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.Resolution)).setVisibility(View.VISIBLE);
            this.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.volume, 0);

            // The label shows the requested level, and the actual stream level is read back only
            // afterwards, so the two can differ.
            this.volumeView.setText(getResources().getText(R.string.OutputVolume).toString() + volume);
            this.volume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            this.firstRun = false;
        }
        // audioManager is always set by this point, because firstRun is true on the first key of
        // every run.
        this.volume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (this.firstPress) {
                    Log.i("AudioHPTest", ">>>>bfirstpress!");
                    // create returns a prepared player, and looping keeps the clip going until a
                    // later key stops it.
                    this.player = MediaPlayer.create(getBaseContext(), R.raw.lr_ch);
                    this.player.setLooping(true);
                    this.player.start();
                    this.firstPress = false;

                    // Playback starts before the headset check and is paused when no headset is
                    // plugged; the next up press still ends the test, with code 4 if the headset
                    // is still missing.
                    if (!AutoTestActivity.headsetPlugged) {
                        Log.e("AudioHPTest", "KEYCODE_DPAD_UP");
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                        builder.setTitle(R.string.plughp);
                        this.dialog = builder.create();
                        this.dialog.show();
                        this.player.pause();
                    } else {
                        ((LinearLayout) findViewById(R.id.layout1)).setVisibility(View.GONE);
                        ((LinearLayout) findViewById(R.id.layout2)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.layout3)).setVisibility(View.GONE);
                    }
                } else {
                    // A paused player fails isPlaying and is not freed here; finishWithStep stops
                    // and releases it.
                    if (this.player != null && this.player.isPlaying()) {
                        this.player.stop();
                        this.player.release();
                        this.player = null;
                    }
                    // The result depends only on the headset state at the second press: 3 if
                    // plugged, 4 if not.
                    if (AutoTestActivity.headsetPlugged) {
                        this.resultCode = 3;
                    } else {
                        this.resultCode = 4;
                    }
                    finishWithStep(2);
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (this.firstPress && this.player != null && this.player.isPlaying()) {
                    this.player.stop();
                    this.player.release();
                    this.player = null;
                }
                return true;
            case KeyEvent.KEYCODE_BACK:

                // Once playback has started with a headset plugged, back does nothing and the up
                // key must end the test.
                if ((!this.firstPress) && (AutoTestActivity.headsetPlugged)) {
                    return true;
                }
                if (this.player != null && this.player.isPlaying()) {
                    this.player.stop();
                    this.player.release();
                    this.player = null;
                }
                // -1 is the value of RESULT_OK.
                this.resultCode = -1;
                finishWithStep(1);
                return true;
        }
        return false;
    }
    @Override
    protected final void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is registered only while the
        // activity is in the foreground.
        unregisterReceiver(this.headsetReceiver);
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        // Together with onStop freeing the player, this lets a returning user begin again from the
        // first screen.
        this.firstPress = true;
        this.firstRun = true;
        LinearLayout layout1 = (LinearLayout) findViewById(R.id.layout1);
        layout1.setVisibility(View.VISIBLE);
        LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout2);
        layout2.setVisibility(View.GONE);
        LinearLayout layout3 = (LinearLayout) findViewById(R.id.layout3);
        layout3.setVisibility(View.GONE);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        final IntentFilter intentFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
        registerReceiver(this.headsetReceiver, intentFilter);
    }

    public final void onStart() {
        super.onStart();
        PowerManager ppm = (PowerManager) this.getApplicationContext().getSystemService(this.POWER_SERVICE);
        this.wakeLock = ppm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
        if (this.wakeLock != null && !this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }
    }
    public final void onStop() {
        super.onStop();
        // wakeLock is set in onStart, which runs before every onStop.
        if (wakeLock.isHeld())
            wakeLock.release();
        // Stops the looping sound once the activity is hidden, and releases a paused player too.
        if (this.player != null) {
            this.player.stop();
            this.player.release();
            this.player = null;
        }
    }
}
