/*
 * Runs a Smart PA test screen. A looping player built from R.raw.silence plays while the activity
 * is started, and each start of playback sends message 1 to a SmartPaHandler running on its own
 * HandlerThread. A second SmartPaHandler runs on the main looper. Once markResultReady sets ready,
 * Back or Up finishes the screen with the resultCode field as its result.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import app.settings.FlagDao;

public class SmartPaActivity extends Activity {
	SmartPaHandler mainHandler;
	private MediaPlayer player;
	boolean ready;
	int resultCode;
	TextView resultText;
	private SmartPaHandler workHandler;
	FlagDao flagDao = FlagDao.getInstance();
	public static final int defaultResult = 0;

	/** A result is in: the keys may now finish the test. */
	final void markResultReady() {
		ready = true;
	}

	/**
	 * Puts the class name under "AutoTestCase", which SingleTest reads to identify the test. The
	 * step is 1 for Back and 2 for Up.
	 */
	public final void finishWithStep(int step) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("AutoTestCase", getClass().getName());
		bundle.putInt("AutoTestStep", step);
		intent.putExtras(bundle);
		setResult(resultCode, intent);
		finish();
	}

	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smart_pa_layout);
		resultText = (TextView) findViewById(R.id.smart_pa_result);
		mainHandler = new SmartPaHandler(this, Looper.getMainLooper(), 1);
		HandlerThread workThread = new HandlerThread("smartpa-thread");
		workThread.start();
		// The third argument is 1 for the main-looper handler and 0 for this worker one.
		workHandler = new SmartPaHandler(this, workThread.getLooper(), 0);
		player = MediaPlayer.create(this, R.raw.silence);
		player.setLooping(true);
	}

	protected final void onDestroy() {
		super.onDestroy();
		// The worker thread ends with the screen.
		workHandler.getLooper().quit();
		// Nulling the player makes any later onStart skip playback.
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Until ready is set, every key goes to the default handling, so Back behaves as usual.
		if (ready) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finishWithStep(1);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				finishWithStep(2);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	protected final void onStart() {
		super.onStart();
		// onStop pauses the player, so isPlaying is false again and each restart resumes playback
		// and sends message 1 again.
		if (player != null && !player.isPlaying()) {
			player.start();
			workHandler.sendEmptyMessage(1);
		}
	}

	protected final void onStop() {
		super.onStop();
		if (player != null) {
			player.pause();
		}
	}
}
