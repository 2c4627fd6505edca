/*
 * Runs a key-driven loudspeaker playback test. The first key sets the music volume to 15. The
 * first up press shows layout2 and loops the lr_ch clip; when AutoTestActivity.headsetPlugged is
 * true it also shows an unplug dialog, but the clip keeps playing. The second up press ends with
 * step 2 and code 3 if the clip is still playing, or 4 if not. Back ends with step 1 and code -1,
 * but only before playback starts. onRestart resets the run.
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

public class AudioSpeakerTest extends Activity {
    /**
     * Static, so it is shared by all instances and replaced each time the unplug dialog is shown.
     */
    static AlertDialog dialog;
    AudioSpeakerTest activity;
    boolean firstRun;
    boolean firstPress;
    MediaPlayer player;
    AudioManager audioManager;
    TextView volumeView;
    /**
     * Starts at 15 and is applied at the first key; after that it holds the stream level read on
     * every key.
     */
    int volume;
    AudioSpeakerHeadsetReceiver receiver;
    private PowerManager.WakeLock wakeLock;
    /**
     * Passed to setResult: 3 when the clip was playing at the second press, 4 otherwise or by
     * default, and -1 from back.
     */
    int resultCode;

    public AudioSpeakerTest() {
        this.firstRun = true;
        this.firstPress = true;
        this.player = null;
        this.audioManager = null;
        this.volumeView = null;
        this.volume = 15;
        this.activity = this;
        this.receiver = new AudioSpeakerHeadsetReceiver(this);
        this.wakeLock = null;
        this.resultCode = 4;
    }

    /**
     * Does not touch the player; the key handlers stop it first, and onStop stops it if it is
     * still playing.
     */
    public final void finishWithStep(final int step) {
        final Intent intent = new Intent();
        final Bundle bundle = new Bundle();
        bundle.putString("AutoTestCase", this.getClass().getName());
        bundle.putInt("AutoTestStep", step);
        intent.putExtras(bundle);
        this.setResult(this.resultCode, intent);
        this.finish();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audiospeakertest);
        LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.layout1);
        linearLayout.setVisibility(View.VISIBLE);
        linearLayout = (LinearLayout) this.findViewById(R.id.layout2);
        linearLayout.setVisibility(View.GONE);
        linearLayout = (LinearLayout) this.findViewById(R.id.layout3);
        linearLayout.setVisibility(View.GONE);
        this.volumeView = (TextView) this.findViewById(R.id.Volume);

        TextView textView = (TextView) this.findViewById(R.id.header);
        textView.setText(this.getResources().getText(R.string.imei).toString() + ":" + DeviceInfo.getImei(this));
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (this.firstRun) {
            Log.i("AudioHPTest", ">>>>beginning!");

            ((TextView)findViewById(R.id.SampleRate)).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.Resolution)).setVisibility(View.VISIBLE);
            this.audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
            // Flags 0 show no volume UI.
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.volume, 0);
            // The label shows the requested level before the actual stream level is read back.
            this.volumeView.setText(this.getResources().getText(R.string.OutputVolume).toString() + this.volume);
            this.volume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            this.firstRun = false;
        }
        // Safe to call here because firstRun is true on the first key of every run, so
        // audioManager is already set.
        this.volume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (this.firstPress) {
                    Log.i("AudioHPTest", ">>>>bfirstpress!");

                    ((LinearLayout) this.findViewById(R.id.layout1)).setVisibility(View.GONE);
                    ((LinearLayout) this.findViewById(R.id.layout2)).setVisibility(View.VISIBLE);
                    ((LinearLayout) this.findViewById(R.id.layout3)).setVisibility(View.GONE);

                    (this.player = MediaPlayer.create(this.getBaseContext(), R.raw.lr_ch)).setLooping(true);
                    this.player.start();
                    this.firstPress = false;
                    // Playback goes on with a headset plugged; the dialog only asks the user to
                    // unplug it.
                    if (AutoTestActivity.headsetPlugged) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                        builder.setTitle(R.string.unplughp_1);
                        this.dialog = builder.create();
                        this.dialog.show();
                    }
                } else {
                    // A pass means only that the clip was still playing at the second press; if
                    // the player was stopped or paused, the code is 4.
                    if (this.player != null && this.player.isPlaying()) {
                        this.player.stop();
                        this.player.release();
                        this.player = null;
                        this.resultCode = 3;
                    } else {
                        this.resultCode = 4;
                    }
                    this.finishWithStep(2);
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
                // Back ends the test only before the first up press; once the clip plays, back is
                // swallowed and the up key must end it.
                if (this.firstPress) {
                    if (this.player != null && this.player.isPlaying()) {
                        this.player.stop();
                        this.player.release();
                        this.player = null;
                    }
                    this.resultCode = -1;
                    this.finishWithStep(1);
                }
                return true;
            // Other keys return false so that default handling runs.
            default:
                return false;
        }
    }

    @Override
    protected final void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        this.unregisterReceiver(this.receiver);
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        // Returning to the activity shows layout1 again, and the next keys set the volume and
        // start the clip anew.
        this.firstPress = true;
        this.firstRun = true;
        final LinearLayout layout1 = (LinearLayout) this.findViewById(R.id.layout1);
        layout1.setVisibility(View.VISIBLE);
        final LinearLayout layout2 = (LinearLayout) this.findViewById(R.id.layout2);
        layout2.setVisibility(View.GONE);
        final LinearLayout layout3 = (LinearLayout) this.findViewById(R.id.layout3);
        layout3.setVisibility(View.GONE);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        final IntentFilter intentFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
        this.registerReceiver(this.receiver, intentFilter);
    }

    public final void onStart() {
        super.onStart();
        final PowerManager ppm = (PowerManager) this.getApplicationContext().getSystemService(this.POWER_SERVICE);
        // A new full wake lock is made on each start and released in onStop.
        this.wakeLock = ppm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
        if (this.wakeLock != null && !this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }
    }

    public final void onStop() {
        super.onStop();
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        // Stops the clip when the screen is hidden; a player that is not playing is kept.
        if (this.player != null && this.player.isPlaying()) {
            this.player.stop();
            this.player.release();
            this.player = null;
        }
    }
}
