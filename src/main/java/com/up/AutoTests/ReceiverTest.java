/*
 * Plays a looping WAV asset through the voice-call stream, stepped by the up key. The first up
 * press starts playback and shows the volume label, the second stops it and shows the finished
 * text, and the third finishes with result code 3. Back finishes with RESULT_OK only before
 * playback has begun. onStart acquires a wake lock and registers the headset receiver; onStop
 * releases both and stops playback. onRestart resets the press state so the sequence starts again.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.device.DeviceInfo;

/**
 * Test receiver.
 */
public class ReceiverTest extends Activity {
    AudioManager audioManager = null;

    int maxVolume = 8;
    
    /**
     * Together these split the up key into three states: neither set means idle, playing means the
     * sound loops, and playbackDone means it was stopped and the next press finishes.
     */
    boolean playbackDone = false;
    boolean playing = false;

    long startTime = 0;
    /**
     * Set only when playback starts, so both the 2000 ms and the 1000 ms gaps below are measured
     * from that press.
     */
    long lastPressTime = 0;

    ReceiverTest activity = this;

    EarpieceHeadsetReceiver headsetReceiver = new EarpieceHeadsetReceiver(this);
    private MediaPlayer mediaPlayer = null;
    static AlertDialog dialog;

    int resultCode = 4;

    private PowerManager.WakeLock wakeLock = null;
    
    /**
     * Only a player that is currently playing is stopped, released and cleared; a player that
     * exists but is not playing stays in the field.
     */
    private void stopPlayback() {
    	if (mediaPlayer == null) {
    		return;
    	}
    	
    	if (mediaPlayer != null && mediaPlayer.isPlaying()) {
    		mediaPlayer.stop();
    		mediaPlayer.release();
    		mediaPlayer = null;
    	}
    }
    
    public final void finishWithStep(int step) {
    	// Stop playback if neccessary.
    	stopPlayback();

    	Intent data = new Intent();
		Bundle bundle = new Bundle();

		bundle.putString("AutoTestCase", this.getClass().getName());
		bundle.putInt("AutoTestStep", step);

		data.putExtras(bundle);
		this.setResult(resultCode, data);
		this.finish();
    }

    @Override
    public final void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        this.setContentView(R.layout.receivertest);

        TextView tv = (TextView) findViewById(R.id.AudioOut);
        tv.setVisibility(View.GONE);
		tv = (TextView) findViewById(R.id.TestFinished);
		tv.setVisibility(View.GONE);
		tv = (TextView) findViewById(R.id.Volume);
		tv.setVisibility(View.GONE);

		tv = (TextView) findViewById(R.id.header);
		String imei = DeviceInfo.getImei(this);
		tv.setText(getResources().getText(R.string.imei).toString() + ":" + imei);
            		
        startTime = System.currentTimeMillis();

        audioManager = (AudioManager) this.getSystemService(Activity.AUDIO_SERVICE);

    }

    @Override
	public final boolean onKeyDown(int keyCode, KeyEvent ev) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_DPAD_UP:
			long curTime = System.currentTimeMillis();

			if (playing) {
				if (curTime - lastPressTime < 2000) {
					return true;
				}

				stopPlayback();
				playing = false;

				TextView tv = (TextView) findViewById(R.id.TestFinished);
				tv.setVisibility(View.VISIBLE);

				tv = (TextView) findViewById(R.id.AudioOut);
				tv.setVisibility(View.GONE);
	    		tv = (TextView) findViewById(R.id.Volume);
				tv.setVisibility(View.GONE);
        		

				playbackDone = true;
			} else if (playbackDone) {
				stopPlayback();

				if (curTime - lastPressTime < 1000) {
					return true;
				}
				    	        
				resultCode = 3;
				finishWithStep(2);
			} else {
				// The label shows the stream's maximum volume index. The player's own gain below
				// is set to full on both channels, but the stream volume itself is not changed
				// here.
				maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

		    	Log.i("ReceiverTest", "ReceiverTest setSpeakerphoneOn false");
				TextView tv = (TextView) findViewById(R.id.AudioOut);
				tv.setVisibility(View.VISIBLE);
	    		tv = (TextView) findViewById(R.id.Volume);
	    		tv.setVisibility(View.VISIBLE);
	    		
				tv = (TextView) findViewById(R.id.BackTest);
	    		tv.setVisibility(View.GONE);

				tv = (TextView) findViewById(R.id.UnplugHP);
	    		tv.setVisibility(View.GONE);
	    		
				tv = (TextView) findViewById(R.id.Volume);
				tv.setText(getResources().getText(R.string.OutputVolume).toString() + maxVolume);

				lastPressTime = System.currentTimeMillis();
				playing = true;

				// Stops any player still playing before a new one replaces the field.
				stopPlayback();

				try {
					mediaPlayer = new MediaPlayer();	    		
		    		
			    	AudioAttributes audioAttributes = new AudioAttributes.Builder()
		                .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
		            	.build();			    
					mediaPlayer.setAudioAttributes(audioAttributes);
		    		
					AssetFileDescriptor afd = getAssets().openFd("lr_ch.wav");
					mediaPlayer.setDataSource(afd);
					// The player holds its own copy of the descriptor, so the asset's is closed.
					afd.close();
		    		mediaPlayer.setLooping(true);
		    		mediaPlayer.setVolume(1.0f, 1.0f); 
		    		mediaPlayer.prepare();
		    		mediaPlayer.start();
				} catch (Exception e) {
					e.printStackTrace();
					resultCode = 4;
				}
				
			    // The dialog is only shown when AutoTestActivity.headsetPlugged is true, and it is
			    // kept in a static field.
			    if(AutoTestActivity.headsetPlugged){
			    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			    	builder.setTitle(R.string.unplughp_1);
			    	dialog = builder.create();
			    	dialog.show();
			    }
			}
			
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return true;	
		case KeyEvent.KEYCODE_BACK:
            // Back within 500 ms of onCreate is not consumed. While the sound plays, or after it
            // has stopped, back is consumed and ignored.
            if (System.currentTimeMillis() - startTime < 500) {
                return false;
            }

			if (playing || playbackDone) {
				return true;
			}
                        
            resultCode = Activity.RESULT_OK;
            finishWithStep(1);

			break;
		default:
			return false;
		}

		return true;
	}

    @Override
    public final void onRestart() {
    	super.onRestart();

    	// Returning to the activity starts the test over from the idle state with the output texts
    	// hidden; startTime and resultCode keep their values.
    	playbackDone = false;
    	playing = false;
        
    	lastPressTime = 0;
        
        TextView tv = (TextView) findViewById(R.id.AudioOut);
		tv.setVisibility(View.GONE);
		tv = (TextView) findViewById(R.id.TestFinished);
		tv.setVisibility(View.GONE);
		tv = (TextView) findViewById(R.id.Volume);
		tv.setVisibility(View.GONE);
    }

	@Override
	public final void onStart() {
		super.onStart();

		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE); 

		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
		if(wakeLock != null && !wakeLock.isHeld()){
			wakeLock.acquire();
		}
		
        IntentFilter plugFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Registered here and unregistered in onStop, so each start pairs with one stop;
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        registerReceiver(headsetReceiver, plugFilter);
	}

	@Override
	public final void onStop() {
		super.onStop();

		if(wakeLock.isHeld()){
			wakeLock.release(); 
		}
		
		unregisterReceiver(headsetReceiver);
		
		stopPlayback();
		
		Log.i("ReceiverTest", "setSpeakerphoneOn set to true MODE_NORMAL");
    	
	}
}
