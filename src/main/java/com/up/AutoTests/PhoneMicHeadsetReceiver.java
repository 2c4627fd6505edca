/*
 * Handles headset plug broadcasts for PhoneMicTest, whose echo needs a headset. On unplug it may
 * show a plug-in prompt, switches the screen text to the plug-in hint and pauses the echo track.
 * On plug it dismisses the prompt, picks which text to show from testRunning, micPressed and
 * testDone, and resumes the track. Both paths record the state in AutoTestActivity.headsetPlugged
 * and show a toast.
 */
package com.up.AutoTests;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

	public final class PhoneMicHeadsetReceiver extends BroadcastReceiver {
			final PhoneMicTest phoneMicTest;
			public PhoneMicHeadsetReceiver(PhoneMicTest test)
			{
				this.phoneMicTest=test;
			}
			public final void onReceive(Context context, Intent i) {
				String action = i.getAction();
				if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)&&i.hasExtra("state")) {
						if ((i.getIntExtra("state",0) == 0)) {
							// The prompt appears only once micPressed is true, and the null check
							// keeps a single static prompt.
							if ((null == PhoneMicTest.alertDialog)&&phoneMicTest.micPressed) {
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
								alertDialog.setTitle(R.string.plughp);
								PhoneMicTest.alertDialog = alertDialog.create();
								PhoneMicTest.alertDialog.show(); 
							}
							// This outer check skips all screen changes once the echo thread has
							// cleared audioTrack. The second check, made under the test's lock,
							// means a track the echo thread has just released is never paused.
							if (null != phoneMicTest.audioTrack) {
								// Only in the stage that is running, not yet pressed and not yet
								// done does the text switch to the plug-in hint.
								if((phoneMicTest.testRunning&&(!phoneMicTest.micPressed)&&(!phoneMicTest.testDone)))
								{
									((TextView) phoneMicTest.findViewById(R.id.AudioOut)).setVisibility(View.GONE);
									((TextView) phoneMicTest.findViewById(R.id.Volume)).setVisibility(View.GONE);
									((TextView) phoneMicTest.findViewById(R.id.BackTest)).setVisibility(View.GONE);
									((TextView) phoneMicTest.findViewById(R.id.PlugHP)).setVisibility(View.VISIBLE);
									((TextView) phoneMicTest.findViewById(R.id.ContinueTest)).setVisibility(View.GONE);
								}
								synchronized (phoneMicTest) {
									if (null != phoneMicTest.audioTrack) {
										phoneMicTest.audioTrack.pause();
									}
								}
							}
							AutoTestActivity.headsetPlugged = false;
							Toast.makeText(phoneMicTest.context, "The headset is unplugged",Toast.LENGTH_SHORT).show();
						} else if ((i.getIntExtra("state",0) == 1)) {
							if (null != PhoneMicTest.alertDialog) {
								PhoneMicTest.alertDialog.dismiss();
								PhoneMicTest.alertDialog = null;
							}
							if (null != phoneMicTest.audioTrack) {
								// Three stages are handled. Running before the press restores the
								// echo text. Pressed but not done shows the finished-mic message
								// and the continue hint. Pressed and done shows the final result
								// and the continue hint. Any other combination leaves the text
								// alone.
								if((phoneMicTest.testRunning&&(!phoneMicTest.micPressed)&&(!phoneMicTest.testDone)))
								{
									((TextView) phoneMicTest.findViewById(R.id.AudioOut)).setVisibility(View.VISIBLE);
									((TextView) phoneMicTest.findViewById(R.id.Volume)).setVisibility(View.VISIBLE);
									((TextView) phoneMicTest.findViewById(R.id.BackTest)).setVisibility(View.GONE);
									((TextView) phoneMicTest.findViewById(R.id.PlugHP)).setVisibility(View.GONE);
									
								}else if((phoneMicTest.testRunning&&(phoneMicTest.micPressed)&&(!phoneMicTest.testDone)))
								{
									((TextView) phoneMicTest.findViewById(R.id.bTestFinishedMic)).setVisibility(View.VISIBLE);
									((TextView) phoneMicTest.findViewById(R.id.bTestFinishedMic)).setText(phoneMicTest.getResources().getText(R.string.phonemictestfinishedMicPressed));
									((TextView) phoneMicTest.findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
								}else if((phoneMicTest.testRunning&&(phoneMicTest.micPressed)&&(phoneMicTest.testDone)))
								{
									((TextView) phoneMicTest.findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
									((TextView) phoneMicTest.findViewById(R.id.bTestFinishedMic)).setVisibility(View.GONE);
									((TextView) phoneMicTest.findViewById(R.id.TestFinished)).setVisibility(View.VISIBLE);
									((TextView) phoneMicTest.findViewById(R.id.AudioOut)).setVisibility(View.GONE);
									((TextView) phoneMicTest.findViewById(R.id.Volume)).setVisibility(View.GONE);
									
								}
								// This lock pairs with the one in PhoneMicEchoRunnable, so play is
								// never called between that thread's release and its nulling of
								// the field.
								synchronized (phoneMicTest) {
									if (null != phoneMicTest.audioTrack) {
										phoneMicTest.audioTrack.play();
									}
								}
							}
							AutoTestActivity.headsetPlugged = true;
							Toast.makeText(phoneMicTest.context, "The headset is plugged",Toast.LENGTH_SHORT).show();
						}
						// Runs for every event carrying a "state" extra, whatever its value. Each
						// such event resets STREAM_MUSIC to maxVolume and shows the system volume
						// UI.
						phoneMicTest.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,phoneMicTest.maxVolume, AudioManager.FLAG_SHOW_UI);
					}
				}
			}
