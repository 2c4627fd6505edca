/*
 * Shows no dialog. Any state other than 1, including an unknown value, sets headsetPlugged to
 * false. Calling equalsIgnoreCase on the constant means a null action gives false instead of
 * throwing.
 */
package com.up.AutoTests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * AutoTestActivity's headset receiver: headsetPlugged follows the headset, true while plugged in,
 * false after unplugging.
 */
final class HeadsetStateReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("android.intent.action.HEADSET_PLUG".equalsIgnoreCase(intent.getAction()) && intent.hasExtra("state")) {
            AutoTestActivity.headsetPlugged = intent.getIntExtra("state", 0) == 1;
        }
    }
}
