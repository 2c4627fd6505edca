/*
 * Listens for headset plug broadcasts on behalf of AudioSpeakerTest and keeps the shared static
 * AudioSpeakerTest.dialog in step with them.
 */
package com.up.AutoTests;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

	/**
	 * The speaker test wants no headset: plugging one in shows an unplug prompt, and unplugging
	 * dismisses it. headsetPlugged still records whether a headset is present.
	 */
	public final class AudioSpeakerHeadsetReceiver extends BroadcastReceiver {
			final AudioSpeakerTest test;
			public AudioSpeakerHeadsetReceiver(AudioSpeakerTest test)
			{
				this.test=test;
			}
			public final void onReceive(Context context, Intent i) {
				String action = i.getAction();
				// Only headset-plug intents carrying a "state" extra act. State 1 means plugged
				// and 0 means unplugged; other values change nothing.
				if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)&&i.hasExtra("state")) {
						if ((i.getIntExtra("state",0) == 1)) {
							// No prompt is built while test.firstPress is true, and the null check
							// stops a second prompt from stacking on one already showing.
							if (null == AudioSpeakerTest.dialog&&test.firstPress==false) {
								AlertDialog.Builder dialog_builder = new AlertDialog.Builder(
										context);
								dialog_builder.setTitle(R.string.unplughp_1);
								AudioSpeakerTest.dialog = dialog_builder.create();
								AudioSpeakerTest.dialog.show();
							}							
							AutoTestActivity.headsetPlugged = true;
						} else if ((i.getIntExtra("state",0) == 0)) {
							if (null != AudioSpeakerTest.dialog) {
								AudioSpeakerTest.dialog.dismiss();
								// Nulling the static field lets a later plug show a fresh prompt.
								AudioSpeakerTest.dialog = null;
							}						
							AutoTestActivity.headsetPlugged = false;
						}
					}
				}
			}
