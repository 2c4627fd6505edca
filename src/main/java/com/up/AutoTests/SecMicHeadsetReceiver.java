/*
 * Mirrors the headset state into AutoTestActivity.headsetPlugged for SecMicTest2. While the test
 * is recording, a plug-in raises the shared static SecMicTest2.dialog asking for the headset to be
 * removed. Only broadcasts that carry the plug action and a state extra are considered.
 */
package com.up.AutoTests;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class SecMicHeadsetReceiver extends BroadcastReceiver {
    final SecMicTest2 secMicTest;

    public SecMicHeadsetReceiver(SecMicTest2 test) {
        super();
        this.secMicTest = test;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase("android.intent.action.HEADSET_PLUG") && intent.hasExtra("state")) {
            // States other than 1 and 0 change nothing, headsetPlugged included.
            if (intent.getIntExtra("state", 0) == 1) {
                // The unplug dialog appears only while recording and only if no shared
                // dialog is already showing.
                if (SecMicTest2.dialog == null && secMicTest.isRecording) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.unplughp_1);
                    SecMicTest2.dialog = builder.create();
                    SecMicTest2.dialog.show();
                }
                // Set on plug-in even when no dialog appears because recording has not started.
                AutoTestActivity.headsetPlugged = true;

            } else if (intent.getIntExtra("state", 0) == 0) {
                // Unplugging clears the shared dialog so that a later plug-in can show it again.
                if (SecMicTest2.dialog != null) {
                    SecMicTest2.dialog.dismiss();
                    SecMicTest2.dialog = null;
                }
                AutoTestActivity.headsetPlugged = false;
            }
        }
    }
}
