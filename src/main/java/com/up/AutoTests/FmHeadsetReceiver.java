/*
 * Keeps FmTest's shared dialog and status text in step with the headset. Here the prompt appears
 * on unplug and is closed by a plug-in. The prompt is built on owner.activity rather than on the
 * broadcast's context.
 */
package com.up.AutoTests;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Mirrors the headset state into AutoTestActivity.headsetPlugged and manages FmTest's shared plug prompt.
 */
final class FmHeadsetReceiver extends BroadcastReceiver {
    final FmTest owner;
    FmHeadsetReceiver(FmTest master) {
        this.owner = master;
    }
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Ignores other actions and broadcasts that carry no state extra.
        if (!intent.getAction().equalsIgnoreCase(AudioManager.ACTION_HEADSET_PLUG) || !intent.hasExtra("state")) {
            return;
        }
        if (intent.getIntExtra("state", 0) == 0) {
            // On unplug, a prompt is shown only mid-test, when the test has not failed, and when
            // no prompt is already open.
            if (FmTest.dialog == null && !owner.testFailed && !owner.firstTest) {
                // Built on the test's activity whatever context delivered the broadcast.
                AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
                builder.setTitle(R.string.plughp);
                FmTest.dialog = builder.create();
                FmTest.dialog.show();
                // The status text changes only together with a new prompt. A repeated unplug while
                // the prompt is open leaves the text as it is.
                owner.headsetStateText.setText(R.string.fm_headset_unplug);
            }
            AutoTestActivity.headsetPlugged = false;
        } else if (intent.getIntExtra("state", 0) == 1) {
            // On plug-in, any open prompt is closed and cleared so a later unplug can open a new
            // one.
            if (FmTest.dialog != null) {
                FmTest.dialog.dismiss();
                FmTest.dialog = null;

                // The plugged message returns only when a prompt had been open and the test is
                // mid-run and not failed. Otherwise the text keeps its current value.
                if (!owner.testFailed) {
                    if (!owner.firstTest) {
                        owner.headsetStateText.setText(R.string.fm_headset_plug);
                    }
                }
            }
            // Set on every plug-in, with or without a dialog.
            AutoTestActivity.headsetPlugged = true;
        }
    }
}
