/*
 * Activity that waits for hall cover broadcasts and lets the operator end the test with buttons or
 * keys. A HallCoverReceiver registered in onCreate and unregistered in onDestroy reports cover
 * states through the static helpers, which set the seen flags and the pass code. Fail always
 * reports 4; Pass, up and back report whatever resultCode holds, which is 4 unless setTestFinished
 * has set 3.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class HallCoverTest extends Activity implements View.OnClickListener {
	TextView coverOpenText;
	TextView coverCloseText;
	TextView infoText;
	Button failButton;
	Button passButton;
	/**
	 * Starts at 4. Only setTestFinished and the fail button change it, so back reports 3 after
	 * setTestFinished has run.
	 */
	int resultCode = 4;
	public static final int RESULT_NONE = 0;
	private HallCoverReceiver coverReceiver;
	boolean coverOpenedSeen;
	boolean coverClosedSeen;

	/* True once both cover states have been observed. */
	static boolean bothCoverStatesSeen(HallCoverTest test) {
		return test.coverClosedSeen && test.coverOpenedSeen;
	}

	static void markCoverClosed(HallCoverTest test) {
		test.coverClosedSeen = true;
	}

	static void markCoverOpened(HallCoverTest test) {
		test.coverOpenedSeen = true;
	}

	/* Both states seen: Pass and up report a pass. */
	static void setTestFinished(HallCoverTest test) {
		test.resultCode = 3;
	}

	public final void reportResult(int step) {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putString("AutoTestCase", getClass().getName());
		b.putInt("AutoTestStep", step);
		i.putExtras(b);
		Log.d("HallCoverTest", "------testResult = " + resultCode);
		setResult(resultCode, i);
		finish();
	}

	@Override
	public final void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.id_test_fail:
			resultCode = 4;
			reportResult(2);
			break;

		case R.id.id_test_pass:
			reportResult(2);
			break;
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hall_cover_test);

		coverOpenText = (TextView) findViewById(R.id.id_cover_open);
		coverCloseText = (TextView) findViewById(R.id.id_cover_close);
		infoText = (TextView) findViewById(R.id.id_test_info);
		failButton = (Button) findViewById(R.id.id_test_fail);
		passButton = (Button) findViewById(R.id.id_test_pass);
		infoText.setText(R.string.hall_cover_info);

		failButton.setOnClickListener(this);
		failButton.setBackgroundColor(Color.RED);

		passButton.setBackgroundColor(Color.WHITE);
		passButton.setOnClickListener(this);
		passButton.setEnabled(false);

		final IntentFilter filter = new IntentFilter();
		filter.addAction("android.os.action.HALL_COVER_CHANGED");
		// The receiver is created once and registered for the single cover-change action.
		if (coverReceiver == null) {
			coverReceiver = new HallCoverReceiver(this);
		}
		registerReceiver(coverReceiver, filter);
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		if (coverReceiver != null) {
			unregisterReceiver(coverReceiver);
		}
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Up is ignored until both states are seen, and it then reports the current resultCode
			// rather than a fixed pass.
			if (coverClosedSeen && coverOpenedSeen) {
				reportResult(2);
				return true;
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			// Back reports step 1 with the current code at any time.
			reportResult(1);
			return true;
		}
		// Keys not handled here, including up before both states are seen, fall through to the
		// default handling.
		return super.onKeyDown(keyCode, event);
	}
}
