/*
 * Runs a hardware key check. The first VOLUME_UP swaps the intro layout for a grid of key labels.
 * After that, VolUp, VolDown, POWER and two device key codes each set one slot of keystates. When
 * all five slots are set on a key release, the finished layout is shown and the success button is
 * enabled. lastKeyTime drives a 500 ms debounce shared by both key handlers. The result code is 4
 * unless BACK on the intro sets it to -1 or completion sets it to 3. A full wake lock is held from
 * onStart to onStop.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.device.DeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyTest extends Activity {
	/**
	 * True while the intro layout is shown; the first VOLUME_UP clears it and it is never set
	 * back.
	 */
	boolean firstPress = true;
	/**
	 * Stays true from the grid's creation until the VOLUME_UP that opened it is released; while
	 * true, onKeyUp swallows every key.
	 */
	boolean awaitingFirstRelease = true;
	boolean volUpReleased = false;
	boolean volDownReleased = false;
	/**
	 * Set once all five keystates are 1; after that a VOLUME_UP press finishes the screen with
	 * step 2.
	 */
	boolean allKeysPressed = false;
	private long lastKeyTime = 0;
	private Button successButton;
	private WakeLock wakeLock = null;
	/**
	 * Returned by finishWithResult: 4 by default, -1 for the BACK exit from the intro, 3 once all
	 * keys are seen.
	 */
	int resultCode = 4;

	private static final String[] keyNames = {"POWER", "PROGRAM", "FINGERPRINT"};
	/**
	 * The order of these names sets each label's grid cell in onKeyDown.
	 */
	private List keyList = Arrays.asList(keyNames);
	private List pressedKeys = new ArrayList();
	/**
	 * Maps grid names to their labels; highlightKey gets null here for HOME, APPSWITCH and
	 * unmapped keys, so nothing is drawn for them.
	 */
	private Map keyViews = new HashMap(3);
	/**
	 * Slots are 0 VolUp, 1 VolDown, 2 POWER, 3 code 318, 4 code 319; the test is complete when
	 * they sum to 5.
	 */
	private int keystates[] = {0, 0, 0, 0, 0};

	@Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.keytest);
        // Only the intro layout shows at start; layout2 holds the key grid and layout3 the
        // finished view.
        LinearLayout layout1 = (LinearLayout)this.findViewById(R.id.layout1);
        LinearLayout layout2 = (LinearLayout)this.findViewById(R.id.layout2);
        LinearLayout layout3 = (LinearLayout)this.findViewById(R.id.layout3);
        layout1.setVisibility(View.VISIBLE);
        layout2.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);
        TextView header = (TextView) this.findViewById(R.id.header);
        header.setText(this.getResources().getText(R.string.imei).toString()+":"+DeviceInfo.getImei(this));

    	// Starts the debounce clock, so a BACK within 500 ms of opening does not close the screen.
    	lastKeyTime = System.currentTimeMillis();

    	View failButton = this.findViewById(R.id.testFail);
    	failButton.setOnClickListener(new KeyTestButtonListener(this, 0));
        successButton = (Button)this.findViewById(R.id.testSuccess);
    	successButton.setOnClickListener(new KeyTestButtonListener(this, 1));
    	// Stays disabled until onKeyUp sees all five keys.
    	successButton.setEnabled(false);
    }

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("KeyTest", "keyCode:" + keyCode);
		LinearLayout layout1 = (LinearLayout)this.findViewById(R.id.layout1);
	    LinearLayout layout2 = (LinearLayout)this.findViewById(R.id.layout2);
	    
		// Intro phase: only VOLUME_UP advances; VOLUME_DOWN is swallowed and BACK leaves with -1.
		if (firstPress) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				Log.d("KeyTest", "firstPressDown Back");
				layout1.setVisibility(View.GONE);
			    layout2.setVisibility(View.VISIBLE);
				TextView keyfinished = (TextView) this.findViewById(R.id.keytestfinished);
				keyfinished.setVisibility(View.GONE);
				TextView continueTest = (TextView) this.findViewById(R.id.ContinueTest);
				continueTest.setVisibility(View.GONE);

				TextView keyTestTitle = (TextView) this.findViewById(R.id.VolUp);
				keyTestTitle.setText("VolumeUp");
				keyTestTitle = (TextView) this.findViewById(R.id.VolDown);
				keyTestTitle.setText("VolumeDown");

				GridLayout gridKeys = (GridLayout)findViewById(R.id.id_keys_container);

				// Three names give row i / 3 = 0 and columns 0, 1, 2 with equal weight, for
				// example FINGERPRINT at i = 2 lands in row 0, column 2.
				for (int i = 0; i<keyList.size();i++) {
					TextView tv = new TextView(this);
					tv.setGravity(Gravity.CENTER);//设置居中排版
					tv.setPadding(1, 1, 1, 1);//设置padding
					tv.setText((String)keyList.get(i));//设置显示的内容

					// 设置layout_columnWeight,使得每列均能分配到其空间
					GridLayout.Spec rowSpec = GridLayout.spec(i / 3);
					GridLayout.Spec columnSpec = GridLayout.spec(i % 3, 1f);
					GridLayout.LayoutParams param = new GridLayout.LayoutParams(rowSpec, columnSpec);

					// 设置边距
					param.topMargin = 1;
					param.leftMargin = 2;
					keyViews.put((String)keyList.get(i),tv);
					gridKeys.addView(tv, param);
				}
				// The timestamp is renewed so the same press cannot be debounced against the
				// intro's start time.
				firstPress = false;
				lastKeyTime = System.currentTimeMillis();
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				long millisDiff = System.currentTimeMillis() - lastKeyTime;
				// Both branches return true, so VOLUME_DOWN on the intro is always consumed with
				// no effect.
				if (millisDiff < 500) {
					Log.d("KeyTest", "Debouce!");
					return true;
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				long millisDiff = System.currentTimeMillis() - lastKeyTime;
				// A BACK within 500 ms returns false, so the event is not consumed here.
				if (millisDiff < 500) {
					Log.d("KeyTest", "Debouce!");
					return false;
				}
				// Step 1 with code -1 marks leaving from the intro.
				resultCode = -1;
				this.finishWithResult(1);
				return true;
			}
		}
		else if (!firstPress) {
			// VolDown counts on any press in this phase, with no debounce.
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				TextView keyTestTitle = (TextView) this.findViewById(R.id.VolDown);
				keyTestTitle.setBackgroundResource(R.color.backgroundblue);
				keystates[1] = 1;
				Log.d("KeyTest", "not_first_touchDown VolDown");
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				if (allKeysPressed) {
					this.finishWithResult(2);
				} else {
					// lastKeyTime was stamped at the grid's opening and again at the first VolUp
					// release, so VolUp presses within 500 ms of those are ignored.
					long millisDiff = System.currentTimeMillis() - lastKeyTime;
					if (millisDiff < 500) {
						Log.d("KeyTest", "Debouce!");
						return true;
					}
			       // awaitingFirstRelease turns false on the release of the VOLUME_UP that opened the
			       // grid. So VolUp counts only on a later press at least 500 ms after that
			       // release.
			       if (!awaitingFirstRelease) {
						if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
							TextView keyTestTitle = (TextView) this.findViewById(R.id.VolUp);
							keyTestTitle.setBackgroundResource(R.color.backgroundblue);
							keystates[0] = 1;
							Log.d("KeyTest", "not_first_touchDown VolUp");
						}
			       }
				}
			}
			// Runs for every key in this phase, which is how POWER and the two device keys get
			// their keystates slots even before the first VolUp release.
			this.highlightKey(event);
		}
		return true;
    }
    
	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
	    LinearLayout layout1 = (LinearLayout)this.findViewById(R.id.layout1);
	    LinearLayout layout3 = (LinearLayout)this.findViewById(R.id.layout3);
	   
		// While awaitingFirstRelease is still true, every key up is consumed. Only a VOLUME_UP release
		// moves on to the counting phase.
		if (!firstPress && awaitingFirstRelease) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				Log.i("first_touchUp", "bBack");
				awaitingFirstRelease = false;
				lastKeyTime = System.currentTimeMillis();
		    }
			return true;
		}
		else if (!awaitingFirstRelease) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP){
				// A VolUp release within 500 ms of the last stamp is ignored for marking, though
				// the completion check below still runs.
				long millisDiff = System.currentTimeMillis() - lastKeyTime;
				if (millisDiff < 500) {
					Log.i("onKeyDown", "Debouce!");
					return true;
				}	
					
				TextView keyTestTitle = (TextView) this.findViewById(R.id.VolUp);
				// Translucent red marks a volume key as released; onKeyDown painted it blue when
				// pressed.
				keyTestTitle.setBackgroundColor(0x66CC0000);
				volUpReleased = true;
				Log.i("not_first_touchUp", "bVol_Up"+volUpReleased);
					
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
				TextView keyTestTitle = (TextView) this.findViewById(R.id.VolDown);
		        keyTestTitle.setBackgroundColor(0x66CC0000);
				volDownReleased = true;
				Log.i("not_first_touchUp", "bVol_Down"+volDownReleased);	
			}
			this.highlightKey(event);
			// Completion is checked only on key up, so the release of the last missing key
			// triggers it; for example VolUp, VolDown, POWER, 318 and 319 give 1+1+1+1+1 = 5.
			if((keystates[0]+keystates[1]+keystates[2]+keystates[3]+keystates[4]) == 5) {
		        allKeysPressed = true;
		        resultCode = 3;
		        layout1.setVisibility(View.GONE);
			    layout3.setVisibility(View.VISIBLE);
			    TextView keyfinished = (TextView) this.findViewById(R.id.keytestfinished);
			    keyfinished.setVisibility(View.VISIBLE);
			    TextView continueTest = (TextView) this.findViewById(R.id.ContinueTest);
			    continueTest.setVisibility(View.VISIBLE);
	
			    TextView keyTestName = (TextView)this.findViewById(R.id.keytest_title);
			    keyTestName.setVisibility(View.GONE);
			    TextView keyPress = (TextView) this.findViewById(R.id.keypress);
			    keyPress.setVisibility(View.GONE); 
			    TextView keyNotPress = (TextView) this.findViewById(R.id.keynotpress);
			    keyNotPress.setVisibility(View.GONE);
	
			    successButton.setEnabled(true);
			}
		}
		return true;
    }

	/**
	 * Maps a key code to its grid name and keystates slot, then paints the label blue on press and
	 * light red otherwise.
	 */
	private void highlightKey(KeyEvent event) {
		String key=null;
		int color = R.color.background_light_red;
		int keycode = event.getKeyCode();
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			color = R.color.backgroundblue;
		switch (keycode) {
		case KeyEvent.KEYCODE_HOME:
			key="HOME";break;
		case KeyEvent.KEYCODE_POWER:
			keystates[2] = 1;
			key="POWER";break;
		case KeyEvent.KEYCODE_APP_SWITCH:
			key="APPSWITCH";break;
		case 318: // device specific program key
			keystates[3] = 1;
			key="PROGRAM";break;
		case 319: // device specific fingerprint key
			keystates[4] = 1;
			key="FINGERPRINT";break;
		default:key = null;break;
		}
		// HashMap.get(null) returns null, so keys with no grid label are skipped.
		TextView keyTestTitle = (TextView)this.keyViews.get(key);
		if (null != keyTestTitle){
			keyTestTitle.setBackgroundResource(color);
			if (!pressedKeys.contains(key))
				pressedKeys.add(key);
		}
	}

    /**
     * The extras carry this class name and the reason step (1 for leaving, 2 for completion); the
     * result code comes from the resultCode field, not from reason.
     */
    public final void finishWithResult( int reason) {
    	Intent resultIntent = new Intent();
        Bundle b = new Bundle();
        b.putString("AutoTestCase", this.getClass().getName());
        b.putInt("AutoTestStep", reason);
        resultIntent.putExtras(b);
        Log.d("KeyTest", "------testResult = " + resultCode);
    	this.setResult(resultCode, resultIntent);
        this.finish();
    }


	@Override
    public final void onStart() {
        super.onStart();
        PowerManager pm = (PowerManager)getApplicationContext().getSystemService(
                Context.POWER_SERVICE);

        // A full wake lock keeps the screen on; it is taken on each onStart if not already held
        // and let go in onStop.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
        if (wakeLock != null && !wakeLock.isHeld())
            wakeLock.acquire();
    } 
    @Override
    public final void onStop() {
        super.onStop();
        if(wakeLock.isHeld()) 
        	wakeLock.release();
    }
}
