/*
 * Runnable for SecMicTest2 in two modes. Mode 0 is a countdown that writes the timing text with
 * secondsLeft and reposts itself on uiHandler every second. Any other mode switches the screen
 * from recording to playback: it hides the audio-out and timing texts, shows volume and play, then
 * stops recording and starts playback.
 */
package com.up.AutoTests;

import android.view.View;
import android.widget.TextView;

//延时后进行播放，并显示播放状态
final class SecMicTimerTask implements Runnable {

    public final int mode;
    final SecMicTest2 secMicTest;

    public SecMicTimerTask(SecMicTest2 test, int taskMode) {
        this.mode = taskMode;
        this.secMicTest = test;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                String buf = secMicTest.getString(R.string.timing);
                TextView view = (TextView) secMicTest.findViewById(R.id.Timing);
                view.setText(buf + secMicTest.secondsLeft + "s");
                // Example: secondsLeft 3 shows 3s, 2s, 1s and 0s over four runs, then becomes -1
                // and is not reposted.
                secMicTest.secondsLeft--;
                if (secMicTest.secondsLeft >= 0) {
                    secMicTest.uiHandler.postDelayed(this, 1000);
                }
                break;
            }
            default: {
                TextView record = (TextView) secMicTest.findViewById(R.id.AudioOut);
                record.setVisibility(View.GONE);
                TextView volume = (TextView) secMicTest.findViewById(R.id.Volume);
                volume.setVisibility(View.VISIBLE);
                TextView timing = (TextView) secMicTest.findViewById(R.id.Timing);
                timing.setVisibility(View.GONE);
                TextView play = (TextView) secMicTest.findViewById(R.id.Play);
                play.setVisibility(View.VISIBLE);
                secMicTest.stopRecording();
                secMicTest.startPlayback();
            }
        }
    }
}
