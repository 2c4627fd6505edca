/*
 * Runs a record-and-play-back audio check driven by the up, down and back keys. The first up press
 * shows the output views and sets the music volume. It also starts a MediaRecorder that writes to
 * a temp file, and posts startPlayback, which loops that same file through a MediaPlayer. A
 * delayed task stops the recorder after six seconds. The second up press releases the recorder,
 * the player and the file and shows the finished text; the third returns a result through
 * finishWithStep. isRecording and recordingStopped hold the state, while stateTime and
 * mDebounceLeft swallow early repeat presses.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.View;
import android.widget.TextView;

import app.device.DeviceInfo;

import java.io.File;
import java.io.IOException;

public class SecMicTest2 extends Activity
{
  
	
  /**
   * Picks the playback route in startPlayback and the volume label in onKeyDown: true uses the
   * music stream at volume, false uses the voice-call stream at mReceiverVolume. Nothing in this
   * class assigns it.
   */
  private boolean speakerOutput = true;
  /**
   * Voice-call volume for the receiver route; onStart replaces it with that stream's maximum when
   * speakerOutput is false.
   */
  private int mReceiverVolume = 4;

  
  
  
  /**
   * Looked up in onStart, which runs before onResume, onPause and any key press, so those uses see
   * a non-null manager.
   */
  AudioManager audioManager = null;
  int volume = 14;
  /**
   * Together with isRecording this gives three states: idle (both false), recording (isRecording
   * true) and stopped (recordingStopped true, set by the second up press).
   */
  boolean recordingStopped = false;
  boolean isRecording = false;
  /**
   * Set by startPlayback before its null check of mSampleFile; it makes the final up press choose
   * result code 3 over 4.
   */
  boolean playbackStarted = false;
  long startTime = 0;
  /**
   * Time of the first up press; both up-key debounce windows are measured from it.
   */
  long stateTime = 0;
  SecMicTest2 activity = this;
  /**
   * Registered for headset plug broadcasts in onStart and unregistered in onStop.
   */
  SecMicHeadsetReceiver headsetReceiver = new SecMicHeadsetReceiver(this);
  private PowerManager.WakeLock wakeLock = null;
  int secondsLeft = 5;
  Handler uiHandler = new Handler();
  /**
   * Static, so finishWithStep can dismiss the headset prompt; the prompt is shown on the first up
   * press while AutoTestActivity.headsetPlugged is set.
   */
  static AlertDialog dialog;
  /**
   * Carries the delayed recorder stop, while uiHandler carries the immediate playback start.
   */
  private Handler delayHandler = new Handler();

  
  
  
  
  MediaRecorder recorder = null;
  MediaPlayer player = null;
  File mSampleFile = null;

  /**
   * Passed to setResult: 4 by default, 3 or 4 from the final up press, and -1 from back.
   */
  int resultCode = 4;
  /**
   * Early presses that may still be swallowed. After 10 swallowed presses the windows no longer
   * hold a press back. Reset to 10 in onCreate and at the first up press.
   */
  private int mDebounceLeft = 10;

  /**
   * Set by finishWithStep; it stops the final press from rewriting resultCode and makes back a
   * no-op.
   */
  private boolean mFinishing = false;

  // finish this testcase, release all resources
  public void finishWithStep(int step) {
    
	  // Recorder, player and temp file are freed before the result is set, so nothing keeps
	  // recording after finish.
	  releaseResources();
	  mFinishing = true;
	  // The headset prompt goes with the screen.
	  if (dialog != null) {
	    dialog.dismiss();
	    dialog = null;
	  }

	  Intent intent = new Intent();
          Bundle bundle = new Bundle();
          // Tags the result with this class name and the step: 1 from back, 2 from the final up
          // press.
          bundle.putString("AutoTestCase", getClass().getName());
          bundle.putInt("AutoTestStep", step);
          intent.putExtras(bundle);
          setResult(resultCode, intent);
          finish();
	}

  public void releaseResources() {
    // The recorder is stopped first so the file is closed before it is deleted below. Each part is
    // null-checked, so a repeat call, such as onStop after the second up press, does no further
    // work.
    stopRecording();

    // remove tempfile.
    if (player != null) {
      player.stop();
      player.release();
      player = null;
    }
    if (mSampleFile != null) {
      mSampleFile.delete();
    }
    mSampleFile = null;
  }

  public void startPlayback() {
    Log.e("SecMicTest2", "startPlayback");

    // Releases a player left from an earlier call, so at most one player exists.
    if (player != null) {
      player.stop();
      player.release();
      player = null;
    }
    playbackStarted = true;
    player = new MediaPlayer();
    // mSampleFile is null when temp-file creation or recorder setup failed; the new player is then
    // left unprepared and nothing plays.
    if (mSampleFile == null) {
      Log.e("SecMicTest2", "startPlayback mSampleFile is null");
      return;
    }
   if(speakerOutput == false){
            Log.e("SecMicTest2", "startPlayback111 mReceiverVolume = " + mReceiverVolume);
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL); 
	    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	    // The receiver route sets both the voice-call and music volumes; the speaker route sets
	    // only music.
	    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mReceiverVolume, AudioManager.FLAG_PLAY_SOUND);
	    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
	  }else{
	    Log.e("SecMicTest2", "startPlayback222 volume = " + volume);
	    player.setAudioStreamType(AudioManager.STREAM_MUSIC); 
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
	  }
    try {
      player.setDataSource(mSampleFile.getAbsolutePath());
      Log.e("SecMicTest2", "startPlayback   path = " + mSampleFile.getAbsolutePath());
      Log.e("SecMicTest2", "startPlayback   name = " + mSampleFile.getAbsoluteFile().getName());
      // prepare is synchronous, so start can follow directly; looping repeats the clip until
      // releaseResources stops the player.
      player.prepare();
      player.setLooping(true);
      player.start();
      Log.e("SecMicTest2", "startPlayback");
    } catch (IllegalArgumentException e) {
      // On a bad path or an I/O failure the player is dropped, but playbackStarted stays true.
      player.release();
      player = null;
    } catch (IOException e) {
      player.release();
      player = null;
    }
  }
  
  /**
   * Shared by stopRecordingTask, releaseResources and the recording setup. After the first call
   * recorder is null, so later calls return at once.
   */
  public void stopRecording() {
    if (recorder == null)
      return;

    try {
      recorder.stop();
    } catch (RuntimeException e) {
      // Nothing was captured yet: the screen was left right after the first up press.
    }
    // reset and release free the recorder whether or not stop succeeded.
    recorder.reset();
    recorder.release();
    recorder = null;
  }
  

  /**
   * Posted on the first up press, so it runs after onKeyDown returns; by then the recorder setup
   * has either set mSampleFile or cleared it.
   */
  private Runnable startPlaybackTask = new Runnable() {
    public void run() {
      startPlayback();
    }
  };
  
  /**
   * Posted with a 6000 ms delay, so recording lasts at most six seconds unless the second up press
   * releases it sooner.
   */
  private Runnable stopRecordingTask = new Runnable() {
    public void run() {
      stopRecording();
    }
  };


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.secmictest2);
    ((TextView) findViewById(R.id.AudioOut)).setVisibility(View.GONE);
    ((TextView) findViewById(R.id.TestFinished)).setVisibility(View.GONE);
    ((TextView) findViewById(R.id.Volume)).setVisibility(View.GONE);
    ((TextView) findViewById(R.id.Timing)).setVisibility(View.GONE);
    ((TextView) findViewById(R.id.Play)).setVisibility(View.GONE);
    ((TextView) findViewById(R.id.header)).setText(this.getResources().getText(R.string.imei).toString() + ":" + DeviceInfo.getImei(this));

    // Anchors the 500 ms debounce window for back and down.
    startTime = System.currentTimeMillis();
    
    this.mDebounceLeft = 10;
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
    {
        Log.v("mmi_test", "bTestFinished:" + this.isRecording + "\tbPassed:" + this.recordingStopped + "\tstate1:" + this.stateTime);
      if (this.isRecording)
      {

        // A press is swallowed while less than 2000 ms have passed since the first press and
        // mDebounceLeft is above zero. For example, a press 800 ms in lowers mDebounceLeft from 10
        // to 9 and changes nothing else.
        if(System.currentTimeMillis()-this.stateTime < 2000&&mDebounceLeft>0)
        {
          Log.i("onKeyDown", "state1!");
          mDebounceLeft--;
          return true;
        }
        this.isRecording = false;
        ((TextView)findViewById(R.id.TestFinished)).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.AudioOut)).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.Volume)).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.Timing)).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.Play)).setVisibility(View.GONE);
        // Stops recording and playback and deletes the file before the stopped state is entered.
        releaseResources();
        recordingStopped = true;
        
      }
      else if(this.recordingStopped)
      {
              // stateTime is set only by the first press, so this 1000 ms window counts from that
              // press, not from the stop.
              if(System.currentTimeMillis()-this.stateTime < 1000 && mDebounceLeft>0){
                  Log.i("onKeyDown", "state1!");
                  mDebounceLeft--;
                  return true;
              }

            // Once finishing has begun, resultCode keeps its value.
            if( !mFinishing)
            {
                    if (playbackStarted == true)
                    {
                        resultCode = 3;
                    }
                    else
                    {
                        resultCode = 4;
                    }
            }

            finishWithStep(2);

      }
      else if (!this.isRecording && !this.recordingStopped)
      {
	   // Flags 0 changes the volume without the sound that startPlayback's FLAG_PLAY_SOUND gives.
	   audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,0);
	   setVolumeControlStream(AudioManager.STREAM_MUSIC);
          
	   ((TextView)findViewById(R.id.AudioOut)).setVisibility(View.VISIBLE);
          
	   ((TextView)findViewById(R.id.Volume)).setVisibility(View.VISIBLE);
	    ((TextView)findViewById(R.id.Timing)).setVisibility(View.VISIBLE);
	    ((TextView)findViewById(R.id.BackTest)).setVisibility(View.GONE);
	    ((TextView)findViewById(R.id.UnPlugHP)).setVisibility(View.GONE);
	    
		 if (speakerOutput) {
			 ((TextView)findViewById(R.id.Volume)).setText(getString(R.string.speaker_device) + getResources().getText(R.string.OutputVolume).toString() + volume);
			 
		 }else {
			 ((TextView)findViewById(R.id.Volume)).setText(getString(R.string.receiver_device) + getResources().getText(R.string.OutputVolume).toString() + mReceiverVolume);
		 }
    stateTime = System.currentTimeMillis();
    this.mDebounceLeft = 10;
          // Playback is posted here but runs after the recording setup below, in the same press.
          uiHandler.post(startPlaybackTask);
          delayHandler.postDelayed(stopRecordingTask, 6000);

    // Set before setup, so a failed setup still leaves the screen in the recording state.
    isRecording = true;



      Log.e("SecMicTest2", "startRecording");
      // Releases any recorder from an earlier round before a new one is built.
      stopRecording();
      // any failure while setting up the recorder skips the rest of the recording setup
      recording: {
      // An existing file is reused. Otherwise a temp file is created in external storage, or in
      // /sdcard when that is not writable.
      if (mSampleFile == null) {
        File sampleDir = Environment.getExternalStorageDirectory();
        if (!(sampleDir.canWrite()))
          sampleDir = new File("/sdcard");
        try {
          mSampleFile = File.createTempFile("MMIRecording", ".mp3", sampleDir);
        } catch (IOException e) {
          break recording;
        }
      }
      recorder = new MediaRecorder();
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        try
        {
          recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }
        catch (RuntimeException exception)
        {
          // On an encoder failure the recorder and the file are dropped and the block is left, so
          // startPlayback later finds mSampleFile null.
          recorder.reset();
          recorder.release();
          if (mSampleFile != null) {
            mSampleFile.delete();
          }
          mSampleFile = null;
          recorder = null;
          break recording;
        }


      recorder.setOutputFile(mSampleFile.getAbsolutePath());

      try {
        recorder.prepare();
      } catch (IOException e) {
        recorder.reset();
        recorder.release();
        if (mSampleFile != null) {
          mSampleFile.delete();
        }
        mSampleFile = null;
        recorder = null;
        break recording;
      }

      try {
        recorder.start();
      } catch (RuntimeException exception) {
        recorder.reset();
              recorder.release();
              if (mSampleFile != null) {
                mSampleFile.delete();
              }
              mSampleFile = null;
        recorder = null;
      }
      }



    // Reached whether or not recorder setup succeeded.
    if(AutoTestActivity.headsetPlugged)
    {	
    	AlertDialog.Builder localBuilder = new AlertDialog.Builder(activity);
    	localBuilder.setTitle(R.string.unplughp_1);
    	dialog = localBuilder.create();
    	dialog.show();	
    }
          }
    }
    else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
    {  
   	 // Down only uses up a debounce press in the first 500 ms while idle; down never changes state
   	 // and is always consumed.
   	 if(!this.isRecording && !this.recordingStopped && !mFinishing){
   	     if(System.currentTimeMillis()-this.startTime < 500&&mDebounceLeft>0)
	    {
	     Log.i("onKeyDown", "Debouce!");
	     mDebounceLeft--;
    	    } 
   	}  
    }
	
    else if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Once recording has begun or finishing is under way, back is consumed and does nothing.
      if( (this.isRecording == true) || (this.recordingStopped == true) || (mFinishing == true))
      {
      }
      else
      {
        if(System.currentTimeMillis()-this.startTime < 500&&mDebounceLeft>0)
        {
        	Log.i("onKeyDown", "Debouce!");
        	mDebounceLeft--;
        	return true;
        }
        // Back from the idle screen reports -1 with step 1.
        this.resultCode = -1;
        finishWithStep(1);
      }
    return true;
        }
    else
    {
        // Other keys are left unhandled.
        return false;
    }
    return true;
  }
  @Override
  public void onRestart()
  {
     super.onRestart();
     // Returns to the idle state; playbackStarted, resultCode, mFinishing and mDebounceLeft keep
     // their values.
     this.recordingStopped = false;
     this.isRecording = false;
     this.stateTime = 0;
     ((TextView)findViewById(R.id.AudioOut)).setVisibility(View.GONE);
     ((TextView)findViewById(R.id.TestFinished)).setVisibility(View.GONE);
     ((TextView)findViewById(R.id.Volume)).setVisibility(View.GONE);
    
  }

  protected void onPause() 
  {    
	super.onPause();
	// onPause and onResume each pass a key=value parameter string to AudioManager.setParameters;
	// what the values mean depends on the platform.
	audioManager.setParameters("MIC_CHOOSE=1;");
  }
	
  protected void onResume() 
  {
	  super.onResume();
	  audioManager.setParameters("MIC_CHOOSE=secondary_mic;");

  }
  
  public void onStart()
  {
    super.onStart();
    PowerManager powerManager = (PowerManager)this.getApplicationContext().getSystemService(POWER_SERVICE);
    // A new full wake lock is made on each start and acquired only if not already held; onStop
    // releases it.
    this.wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "ProductionTest");
    if ((this.wakeLock != null) && (!this.wakeLock.isHeld())) 
      this.wakeLock.acquire();
    this.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

    if (!speakerOutput) {
      // The receiver route plays at the voice-call stream's maximum volume.
      mReceiverVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
    }
  IntentFilter intentFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
  registerReceiver(headsetReceiver, intentFilter);
  }
  
  public void onStop()
  {
    super.onStop();
    // Undoes the registration made in onStart and frees the audio resources, so nothing records
    // while the screen is stopped.
    unregisterReceiver(headsetReceiver);
   releaseResources();
      
    if (this.wakeLock.isHeld())
      this.wakeLock.release();
  }
  
}
