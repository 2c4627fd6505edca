/*
 * Backlight check on the device's display. The first up press swaps the intro layout for the run
 * layout and posts a BacklightRunnable. The static helpers take the activity as an argument, so
 * code outside it can change its flags and the display's temporary brightness. Once runFinished is
 * set, up ends the test with code 3. Back before the run aborts with -1. A full wake lock held
 * from onStart to onStop keeps the screen on throughout.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.DeviceInfo;

public class BacklightTest extends Activity {
    /**
     * The display this activity is shown on; setBrightness applies the temporary level to it.
     */
    private int displayId;
    private DisplayManager displayManager;
	Handler handler = new Handler();
	boolean dimming = true;
	boolean brightening = false;
	boolean dimmingBack = false;
	boolean runFinished = false;
	/**
	 * Creation time; key presses within 500 ms of it are treated as bounce.
	 */
	private long startTime = 0;
	/**
	 * Set when the run starts; while it is set and runFinished is not, up presses are swallowed.
	 */
	boolean brightnessTesting = false;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * 4 by default. It becomes 3 when the up key is pressed after the run, and -1 when Back
	 * aborts.
	 */
	int resultCode = 4;
	/**
	 * Both fields hold the system brightness read at creation, or stay 0 if that setting cannot be
	 * read.
	 */
	int originalBrightness;
	int brightness;

    /**
     * Sends the class name and step back to the caller with the current resultCode, then closes
     * the screen.
     */
    public final void reportStep(int step)
    {
    	Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("AutoTestCase", getClass().getName());
        bundle.putInt("AutoTestStep", step);
        intent.putExtras(bundle);
        setResult(resultCode, intent);
    	finish();
    }
    
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backlighttest);
        ((LinearLayout)BacklightTest.this.findViewById(R.id.layout1)).setVisibility(View.VISIBLE);
        ((LinearLayout)BacklightTest.this.findViewById(R.id.layout2)).setVisibility(View.GONE);
        ((LinearLayout)BacklightTest.this.findViewById(R.id.layout3)).setVisibility(View.GONE);
        startTime = System.currentTimeMillis();
		try {
			originalBrightness = brightness = Settings.System.getInt(getContentResolver(),
			        Settings.System.SCREEN_BRIGHTNESS);
		} catch(Settings.SettingNotFoundException exception) {
			Log.e("Brightness", "Cannot access system brightness");
        }

		displayManager = getSystemService(DisplayManager.class);
		displayId = getDisplayId();
		TextView headerText = (TextView)this.findViewById(R.id.header);
		headerText.setText(this.getResources().getText(R.string.imei).toString() + ":" + DeviceInfo.getImei(this));
	}

	// The dimming phase is over once the run reaches its lowest level
	static void resetDimming(BacklightTest test)
	{
		test.dimming = false;
	}

	// The run is back at the original level, so the up key may now pass the test
	static void markRunFinished(BacklightTest test)
	{
		test.runFinished = true;
	}

	// Maps a 0..255 brightness level onto the display's 0..1 temporary brightness
	static void setBrightness(BacklightTest test, float value)
	{
		// Example: level 255 gives 1.0 and level 100 gives about 0.392.
		value = value / 255.0f; 
        Log.i("Brightness", "value = " + value);
		// Without a display manager the level is only logged.
		if (test.displayManager != null) {
		    test.displayManager.setTemporaryBrightness(test.displayId, value);
		}
	}

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	    case KeyEvent.KEYCODE_DPAD_DOWN:
	        long now = System.currentTimeMillis();
		    // Only logs a bounce; the down key is consumed either way and has no other effect.
		    if (now - startTime < 500) {
			    Log.i("onKeyDown", "Debouce!");
		    }
            return true;
	    case KeyEvent.KEYCODE_VOLUME_UP:
	    case KeyEvent.KEYCODE_DPAD_UP:
	    	// After the run, the up key ends the test with step 2 and code 3.
	    	if (runFinished) {
	    	    resultCode = 3;
	    	    reportStep(2);
	    	} else if (brightnessTesting) {
			    Log.i("Brightness", "Debouce!Testing!!");
                return true;
	    	} else {
	            ((LinearLayout)BacklightTest.this.findViewById(R.id.layout1)).setVisibility(View.GONE);
	            ((LinearLayout)BacklightTest.this.findViewById(R.id.layout2)).setVisibility(View.VISIBLE);
	            ((LinearLayout)BacklightTest.this.findViewById(R.id.layout3)).setVisibility(View.GONE);
	            brightnessTesting = true;
	            // Every run starts from level 100, whatever the system level was.
	            brightness = 100;
	    		// The handler was created together with the activity, so the runnable runs on the
	    		// activity's thread.
	    		handler.post(new BacklightRunnable(this));
	    	}
            return true;
	    case KeyEvent.KEYCODE_BACK:
	        now = System.currentTimeMillis();
		    // An early Back returns false, leaving the key to the framework's default handling.
		    if (now - startTime < 500) {
                Log.i("onKeyDown", "Debouce!");
                return false;
            }
	    	// Back aborts only before the brightness run starts, not during or after it. Otherwise it
	    	// is swallowed.
	    	if ((!brightnessTesting) && (!runFinished)) {
				resultCode = -1;
				reportStep(1);
			}
            return true;
        }

	    // Unhandled keys return false so the framework processes them.
	    return false;
	}

    @Override
    public final void onStart() {
		super.onStart();
        PowerManager pm = (PowerManager)(getApplicationContext().getSystemService(
                Context.POWER_SERVICE));
        // A full wake lock keeps the screen and backlight on; it is acquired only if not already
        // held and is released in onStop.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
        if ((null != wakeLock) && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
