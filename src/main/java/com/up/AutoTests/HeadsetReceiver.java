/*
 * Shows a dialog titled with the unplughp_1 string when a HEADSET_PLUG broadcast reports state 1
 * while the mic test is recording, and dismisses it when state 0 arrives. The dialog is kept in
 * MicTest's static unplugDialog field, so only one is open at a time.
 */
package com.up.AutoTests;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class HeadsetReceiver extends BroadcastReceiver {
	final MicTest micTest;

	public HeadsetReceiver(final MicTest micTest) {
		this.micTest = micTest;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		if (intent.getAction().equalsIgnoreCase("android.intent.action.HEADSET_PLUG")) {
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 1) {
					if ((MicTest.unplugDialog == null) && (micTest.recording)) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.unplughp_1);
						MicTest.unplugDialog = builder.create();
						MicTest.unplugDialog.show();
					}
				} else if (intent.getIntExtra("state", 0) == 0 && MicTest.unplugDialog != null) {
					MicTest.unplugDialog.dismiss();
					MicTest.unplugDialog = null;
				}
			}
		}
	}
}
