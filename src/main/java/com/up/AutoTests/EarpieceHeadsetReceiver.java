/*
 * Handles headset plug broadcasts for ReceiverTest. A plug-in during playback raises the shared
 * ReceiverTest.dialog asking for the headset to be removed, and an unplug closes it. Both cases
 * update AutoTestActivity.headsetPlugged. Because the dialog is static, a dialog shown through one
 * receiver instance can be dismissed through any other.
 */
package com.up.AutoTests;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class EarpieceHeadsetReceiver extends BroadcastReceiver {
    /**
     * Only its playing flag is read, and that flag decides whether a plug-in raises a prompt.
     */
    final ReceiverTest receiverTest;

    public EarpieceHeadsetReceiver(ReceiverTest receiverTest) {
        this.receiverTest = receiverTest;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A HEADSET_PLUG broadcast without a "state" extra is ignored. State 1 means plugged in, 0
        // means unplugged.
        if (intent.getAction().equalsIgnoreCase("android.intent.action.HEADSET_PLUG") && intent.hasExtra("state")) {
            // Any state other than 1 or 0 is ignored entirely, and headsetPlugged is left
            // unchanged.
            if (intent.getIntExtra("state", 0) == 1) {
                // The dialog is static and shared, so the null check stops a repeated plug event
                // from stacking a second dialog.
                if (ReceiverTest.dialog == null && receiverTest.playing) {
                    //耳机插入时弹窗要求拔除
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.unplughp_1);
                    ReceiverTest.dialog = builder.create();
                    ReceiverTest.dialog.show();
                }
                // headsetPlugged follows the headset: true while plugged in, false after unplugging.
                AutoTestActivity.headsetPlugged = true;

            } else if (intent.getIntExtra("state", 0) == 0) {
                if (ReceiverTest.dialog != null) {
                    //耳机拔出，弹窗消失
                    ReceiverTest.dialog.dismiss();
                    // Cleared so that the next plug-in can show a new dialog.
                    ReceiverTest.dialog = null;
                }
                // Updated whether or not a dialog was open.
                AutoTestActivity.headsetPlugged = false;
            }
        }
    }
}
