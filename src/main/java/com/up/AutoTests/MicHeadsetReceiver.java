/*
 * Handles headset plug broadcasts for MicTest2, showing or dismissing the shared static
 * MicTest2.dialog.
 */
package com.up.AutoTests;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

		/**
		 * Mirrors headset state in AutoTestActivity.headsetPlugged and, while recording, asks
		 * for the headset to be unplugged.
		 */
		public final class MicHeadsetReceiver extends BroadcastReceiver {
			final MicTest2 micTest;
			public MicHeadsetReceiver(MicTest2 micTest)
			{
				this.micTest=micTest;
			}
			public final void onReceive(Context context, Intent i) {
				String action = i.getAction();
				// Intents lacking a "state" extra are ignored. State 1 means plugged, 0 means
				// unplugged, and anything else does nothing.
				if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)&&i.hasExtra("state")) {
						if ((i.getIntExtra("state",0) == 1)) {
							// A prompt is created only while micTest.isRecording is true and none
							// is already showing. Dismissal on unplug happens whether or not
							// recording is under way.
							if (null == MicTest2.dialog&&micTest.isRecording) {
								AlertDialog.Builder dialog_builder = new AlertDialog.Builder(
										context);
								dialog_builder.setTitle(R.string.unplughp_1);
								MicTest2.dialog = dialog_builder.create();
								MicTest2.dialog.show();
							}
							AutoTestActivity.headsetPlugged = true;
						} else if ((i.getIntExtra("state",0) == 0)) {
							if (null != MicTest2.dialog) {
								MicTest2.dialog.dismiss();
								// Nulling the field lets a later plug create a new prompt.
								MicTest2.dialog = null;
							}
							AutoTestActivity.headsetPlugged = false;
						}
					}
				}
			}
