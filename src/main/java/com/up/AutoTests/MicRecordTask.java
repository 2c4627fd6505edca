package com.up.AutoTests;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

final class MicRecordTask implements Runnable {
	final MicEchoState state;

	MicRecordTask(MicEchoState state) {
		this.state = state;
	}

	@Override
	public final void run() {
		short[][] bufferArray =  new short[32][512];
		Log.i("mictest", "Morgan Test run new echo device");		
		
		// The record buffer is three times the minimum for 8000 Hz, 16-bit.
		int length = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 3;
		this.state.micTest.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, length);
		this.state.running = true;
		
		state.micTest.finished = false;
		int i = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		state.micTest.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, i, AudioTrack.MODE_STREAM);
		state.micTest.audioTrack.play(); 
		
		// Plays back each recorded block while the next one is read into the ring of buffers
		int arrayIndex = 0;
		while (state.running) {
			// A recorder that never initializes (the mic is busy) ends the loop.
			if (state.micTest.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				if(state.micTest.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED){
					state.micTest.audioRecord.startRecording(); 
				}else{
					// A slot is played before it is refilled, so playback lags recording by 32 ×
					// 512 = 16,384 samples, about 2.05 s at 8000 Hz. The first 32 writes play
					// zeros. Runs until finished is set from outside.
					while(!state.micTest.finished){				
						state.micTest.audioTrack.write(bufferArray[arrayIndex], 0, 512);
						this.state.micTest.audioRecord.read(bufferArray[arrayIndex++], 0, 512); 
						if (arrayIndex >= bufferArray.length) {
							arrayIndex = 0;
						}
					}
					state.running = false;
				}
			} else {
				state.running = false;
			}
		}
		// stop() is called only while recording. Both objects are then released and nulled.
		if(state.micTest.audioRecord.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING){
			state.micTest.audioRecord.stop();
		}
		state.micTest.audioRecord.release();
		state.micTest.audioRecord = null;
		state.micTest.audioTrack.stop();
		state.micTest.audioTrack.release();
		state.micTest.audioTrack = null;
		if(state.micTest.audioManager != null){
			state.micTest.audioManager.setSpeakerphoneOn(false);
		}
	} 
}
