/*
 * Handles headset plug broadcasts for the headphone test, which needs a headset. On unplug it
 * shows a plug-in prompt held in the static AudioHPTest.dialog, pauses test.player and switches
 * back to layout1. On plug it dismisses the prompt, restarts the player and shows layout2. While
 * test.firstPress is true, no prompt is built and the player and layouts are left alone. Both
 * paths update AutoTestActivity.headsetPlugged and show a toast.
 */
package com.up.AutoTests;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

	public final class AudioHPHeadsetReceiver extends BroadcastReceiver {
			final AudioHPTest test; 
			public AudioHPHeadsetReceiver(AudioHPTest test)
			{
				this.test=test;
			}
			public final void onReceive(Context context, Intent i) {
				String action = i.getAction();
				// Intents without a "state" extra are ignored. State 0 means unplugged and 1 means
				// plugged; any other value changes nothing.
				if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)&&i.hasExtra("state")) {
						if ((i.getIntExtra("state",0) == 0)) {
							// The null check keeps a single prompt, so a repeated unplug while one
							// is showing builds no second dialog.
							if (null == AudioHPTest.dialog&&test.firstPress==false) {
								AlertDialog.Builder dialog_builder = new AlertDialog.Builder(
										context);
								dialog_builder.setTitle(R.string.plughp);
								AudioHPTest.dialog = dialog_builder.create();
								AudioHPTest.dialog.show();
							}
							if (test.player != null && test.firstPress==false) {
								test.player.pause();
								((LinearLayout) test.findViewById(R.id.layout1)).setVisibility(View.VISIBLE);
								((LinearLayout) test.findViewById(R.id.layout2)).setVisibility(View.GONE);
								((LinearLayout) test.findViewById(R.id.layout3)).setVisibility(View.GONE);
							}
							// headsetPlugged tracks whether a headset is present, for other tests to
							// read.
							AutoTestActivity.headsetPlugged = false;
							Toast.makeText(test.activity, "The headset is unplugged !",Toast.LENGTH_SHORT).show();
						} else if ((i.getIntExtra("state",0) == 1)) {
							if (null != AudioHPTest.dialog) {
								AudioHPTest.dialog.dismiss();
								// Nulling the static field lets the next unplug build a fresh
								// prompt.
								AudioHPTest.dialog = null;
							}
							if (test.player != null&&test.firstPress==false) {
								test.player.start();
								((LinearLayout) test.findViewById(R.id.layout1)).setVisibility(View.GONE);
								((LinearLayout) test.findViewById(R.id.layout2)).setVisibility(View.VISIBLE);
								((LinearLayout) test.findViewById(R.id.layout3)).setVisibility(View.GONE);
							}
							AutoTestActivity.headsetPlugged = true;
							Toast.makeText(test.activity, "The headset is plugged !",Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
