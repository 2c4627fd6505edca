/*
 * Echoes the phone microphone to a music-stream AudioTrack on its own thread, storing both audio
 * objects on the shared PhoneMicTest where PhoneMicHeadsetReceiver can reach the track. At start
 * it sets state.ready and clears testCompleted, then echoes until another thread sets
 * testCompleted to true. After that it stops and releases both objects and nulls their fields. The
 * track starts paused when no headset is plugged.
 */
package com.up.AutoTests;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

final class PhoneMicEchoRunnable implements Runnable {
	
	final PhoneMicEchoState state;
	
	PhoneMicEchoRunnable(PhoneMicEchoState state) {
		this.state = state;
	}

	public void run() {
		PhoneMicTest phoneMicTest = state.test;
		Log.i("PhoneMicTest",  "PhoneMicTest>>>>echo()--Thread");
		// Thirty-two 512-sample slots form a ring. Each write plays the slot filled 32 reads
		// earlier, about 16384 samples or roughly two seconds at 8000 Hz. The first 32 writes play
		// the zeroed arrays as silence.
		short[][] buffer = new short[32][512];
		int micBufSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 3;
		phoneMicTest.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, micBufSize);
		state.ready = true;
		phoneMicTest.testCompleted=false;
		Log.i("PhoneMicTest",  "PhoneMicTest>>>>AudioDevice()");
		int playBufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		phoneMicTest.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, playBufSize, AudioTrack.MODE_STREAM);	
		// Without a headset the track stays paused until the headset receiver calls play on a plug
		// event.
		if (!AutoTestActivity.headsetPlugged) {	
			Log.i("PhoneMicTest",  "PhoneMicTest>>>>AudioDevice() pause");
			phoneMicTest.audioTrack.pause();
		} else {
			Log.i("PhoneMicTest",  "PhoneMicTest>>>>AudioDevice() play");
			phoneMicTest.audioTrack.play();
		}
		int i = 0;
		while(state.ready)
		{
			Log.i("PhoneMicTest",  "PhoneMicTest>>>>echo()--Thread0");
			// The first pass starts recording and the next one runs the echo loop; a recorder that
			// never initializes (the mic is busy) ends it.
			if(state.test.audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
			{
				if(state.test.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED)
				{
					state.test.audioRecord.startRecording();
				}
				else
				{
					while(!state.test.testCompleted)
					{
						// Writing slot i before reading into it is what creates the delay.
						// Swapping the two calls would play each slot immediately after recording
						// it.
						phoneMicTest.audioTrack.write(buffer[i], 0, buffer[i].length);
						state.test.audioRecord.read(buffer[i++], 0,  buffer[0].length);
						// Wraps i back to 0 after slot 31.
						if(i >= buffer.length)
						{
							i = 0;
						}
					}
					state.ready = false;
				}
			} else {
				state.ready = false;
			}
		}
		if (state.test.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
			Log.i("PhoneMicTest",  "PhoneMicTest>>>>recorder.stop()");
			state.test.audioRecord.stop();
		}
		Log.i("PhoneMicTest",  "PhoneMicTest>>>>recorder.release()");
		state.test.audioRecord.release();
		// The fields are cleared after release. The headset receiver null-checks audioTrack under
		// the same lock before using it, so it never meets a released track.
		state.test.audioRecord = null;
		synchronized (state.test) {
			state.test.audioTrack.stop();
			state.test.audioTrack.release();
			state.test.audioTrack = null;
		}
	}

}
