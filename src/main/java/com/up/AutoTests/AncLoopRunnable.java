/*
 * Echoes the voice-uplink recorder straight into a music-stream AudioTrack on whatever thread runs
 * it, until another thread sets owner.test.testFinished to true. At start, run sets owner.running
 * to true and testFinished to false. Both audio objects are created, used and released inside this
 * one call.
 */
package com.up.AutoTests;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

final class AncLoopRunnable implements Runnable {
    final AncLoopState owner;

    AncLoopRunnable(AncLoopState state) {
        owner = state;
    }
    public final void run() {
    	short samplingRate=8000;//录音采样率8000，常用44100，22050，16000，11025
    	int micBufSize=3 * AudioRecord.getMinBufferSize(samplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
    	AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_UPLINK, samplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, micBufSize);//录音
    	owner.running = true;
        owner.test.testFinished = false;
    	short[] buffer=new short[micBufSize];
    	int playBufSize=AudioTrack.getMinBufferSize(samplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack audioTrack=new AudioTrack(//播放
        		AudioManager.STREAM_MUSIC,
        		samplingRate,
        		AudioFormat.CHANNEL_CONFIGURATION_MONO,
        		AudioFormat.ENCODING_PCM_16BIT,
        		playBufSize,
        		AudioTrack.MODE_STREAM);
        audioTrack.play();
        // When the recorder initializes, the loop makes two passes. The first pass starts
        // recording, and the second runs the echo until testFinished, then clears running.
        while(owner.running){
            	// A recorder that never initializes (the mic is busy) ends the loop.
            	if( audioRecord.getState() == AudioRecord.STATE_INITIALIZED){
            		if(audioRecord.getRecordingState()==AudioRecord.RECORDSTATE_STOPPED)
            		{
            			audioRecord.startRecording();
            		}else{
            			while(!owner.test.testFinished)//循环
            		      {
            		        // Each inner pass reads 512 samples and writes those same 512 samples
            		        // to the track.
            		        audioRecord.read(buffer,0,512);
            		        audioTrack.write(buffer,0,512);
            		   }
            			owner.running = false;
            		}
            	} else {
            		owner.running = false;
            	}
        }
        // stop is called only if recording actually began. A recorder that never initialized is
        // released without being stopped.
        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
		{
        	audioRecord.stop();
		}
        audioRecord.release();
        audioTrack.stop();
        audioTrack.release();
    }
}
