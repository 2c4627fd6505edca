package com.up.AutoTests;

import android.os.Handler;
import android.os.Message;

final class FmHandler extends Handler {
    final FmTest fmTest;

    FmHandler(FmTest fmTest) {
        this.fmTest = fmTest;
    }

    /**
     * Only message 0 is handled. The frequency is fixed: 87500 / 1000 = 87.5 MHz. The volume text
     * always ends in "0".
     */
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 0:
                float freq = 87500 / 1000.0f;
                this.fmTest.tuningText.setText(this.fmTest.getResources().getText(R.string.fmtunning).toString() + " " + freq + "MHZ");
                this.fmTest.volumeText.setText(this.fmTest.getResources().getText(R.string.OutputVolume).toString() + "0");
            default:
        }
    }
}
