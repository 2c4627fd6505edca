package com.up.AutoTests;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

		/**
		 * mode 0 shows a per-second countdown; any other mode ends recording and plays the
		 * recorded file back.
		 */
		final class MicTimerRunnable implements Runnable{
			
			public final int mode;
			final MicTest2 micTest;
			public MicTimerRunnable(final MicTest2 micTest,int mode)
			{
				this.mode=mode;
				this.micTest=micTest;
			}
			public final void run() {
				switch(mode){
				case 0:
					String timing=micTest.getString(R.string.timing);
					((TextView) micTest.findViewById(R.id.Timing)).setText(timing
							+ micTest.secondsLeft + "s");
					// Reposts itself while secondsLeft stays at or above 0. Starting at 5, it shows
					// 5 down to 0 (six ticks) and then stops.
					micTest.secondsLeft--;
					if(micTest.secondsLeft>=0)
					{
						micTest.handler.postDelayed(this, 1000);//定时器设置，时间1s
					}
				break;
				default:
					//回放开始
					((TextView) micTest.findViewById(R.id.AudioOut))
					.setVisibility(View.GONE);
			((TextView) micTest.findViewById(R.id.Volume))
					.setVisibility(View.VISIBLE);
			((TextView) micTest.findViewById(R.id.Timing))
					.setVisibility(View.GONE);
			((TextView) micTest.findViewById(R.id.Play))
					.setVisibility(View.VISIBLE);
			MediaRecorder recorder = micTest.recorder;
			// The recorder is stopped and released before playback, and the field is cleared so it
			// cannot be released twice.
			if (null != recorder) {
				recorder.stop();
				micTest.recorder.reset();
				micTest.recorder.release();
				micTest.recorder = null;
			}
			micTest.hpSelected = true;
			micTest.player = new MediaPlayer();
			File recordFile = micTest.recordFile;
			// On a bad path or a failed prepare the player is released and dropped to null, so users
			// of player must null-check it.
			if (null != recordFile ) {
				try {
					micTest.player.setDataSource(recordFile.getAbsolutePath());
					micTest.player.prepare();
					micTest.player.start();
				} catch (IllegalArgumentException e) {
					micTest.player.release();
					micTest.player = null;
				} catch (IOException e) {
					micTest.player.release();
					micTest.player = null;
				}
			}
		break;
			}
		}
			}
