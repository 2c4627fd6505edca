/*
 * Steps through two status LEDs by writing their sysfs brightness files as up keys are pressed.
 * step counts the presses. Press 1 lights the first LED, press 2 switches to the second, press 3
 * turns both off and shows the finished text, and press 4 ends the test with code 3. BACK before
 * the first press turns both LEDs off and leaves with -1.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import app.device.DeviceInfo;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LEDTest extends Activity {

    private long lastKeyTime = 0;
    private WakeLock wakeLock = null;
    private int step = 0;
	private int resultCode = 4;
	
    /**
     * Each path is the brightness file of one LED class device; writing to it sets that LED's
     * level.
     */
    private static final String LED_RED = "/sys/class/leds/led1/brightness";
    private static final String LED_BLUE = "/sys/class/leds/led2/brightness";
    /**
     * The on value is the ASCII text "188" and the off value is "0", as sysfs brightness files
     * take text.
     */
    private static final byte ledOnValue[] = {(byte)'1',(byte)'8',(byte)'8'};
    private static final byte ledOffValue[] = {(byte)'0'};
	/**
	 * Opens, writes and closes the file on each call; a missing file is logged and other I/O
	 * errors are printed, and in both cases the caller goes on as if the write worked.
	 */
	private static void writeLedBrightness(String filename, boolean onOff){
		try{
			byte[] value = onOff?ledOnValue:ledOffValue;
			FileOutputStream out;
			out = new FileOutputStream(filename);
			out.write(value);
			out.close();
		} catch (FileNotFoundException e){
			Log.d("LEDTest", e.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}	
	
	/**
	 * The extras carry this class name and the reason step; the result code comes from the
	 * resultCode field.
	 */
	public final void finishWithResult( int reason){
	    Intent resultIntent = new Intent();
	    Bundle b = new Bundle();
	    b.putString("AutoTestCase", this.getClass().getName());
	    b.putInt("AutoTestStep", reason);
	    resultIntent.putExtras(b);
		this.setResult(resultCode, resultIntent);
	    this.finish();
	}

    @Override    
    public final void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.ledtest);
        TextView r = (TextView)this.findViewById(R.id.ledtestred);
        r.setVisibility(View.GONE);
        TextView g = (TextView)this.findViewById(R.id.ledtestgreen);
        g.setVisibility(View.GONE);
        TextView b = (TextView)this.findViewById(R.id.ledtestblue);
        b.setVisibility(View.GONE);
        TextView k = (TextView)this.findViewById(R.id.ledtestkeypad);
        k.setVisibility(View.GONE);
        TextView f = (TextView)this.findViewById(R.id.ledtestfinished);
        f.setVisibility(View.GONE);
		TextView header = (TextView) this.findViewById(R.id.header);
		header.setText(this.getResources().getText(R.string.imei).toString()+":"+DeviceInfo.getImei(this));
    	// lastKeyTime is set only here, so the 500 ms debounce only guards against keys just after
    	// opening.
    	lastKeyTime = System.currentTimeMillis();
    }
    private Handler handler = new Handler();
    @Override    
    public final boolean onKeyDown(int keyCode, KeyEvent event) { 
        // BACK inside the 500 ms window, or once any step has run, returns false and is not
        // consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

			long millisDiff = System.currentTimeMillis() - lastKeyTime;
			if (millisDiff < 500) {
				Log.i("onKeyDown", "Debouce!");
				return false;
			}

        	if (step>0)
        		return false;
    		// Both LEDs are turned off before leaving, so none stays lit.
    		writeLedBrightness(LED_RED, false);
    		writeLedBrightness(LED_BLUE, false);
    		resultCode = -1;
			this.finishWithResult(1);
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			long millisDiff = System.currentTimeMillis() - lastKeyTime;
			if (millisDiff < 500) {
				Log.i("onKeyDown", "Debouce!");
				return true;
			}
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
    		// Up keys have no debounce; after step 3 no case matches, and step keeps rising with
    		// no effect.
    		switch(step) {
        		case 0: TextView r = (TextView)this.findViewById(R.id.ledtestred);
        		r.setVisibility(View.VISIBLE);
        		TextView backText = (TextView) this.findViewById(R.id.BackTest);
        		backText.setVisibility(View.GONE);
        		writeLedBrightness(LED_RED, true);
        		writeLedBrightness(LED_BLUE, false);
        		break;
        		case 1: TextView red = (TextView)this.findViewById(R.id.ledtestred);
        		red.setVisibility(View.GONE);
        		TextView green = (TextView)this.findViewById(R.id.ledtestgreen);
        		green.setVisibility(View.VISIBLE);
        		writeLedBrightness(LED_RED, false);
        		writeLedBrightness(LED_BLUE, true);
        		break;
        		case 2:TextView gr = (TextView)this.findViewById(R.id.ledtestgreen);
        		gr.setVisibility(View.GONE);
        		// The keypad prompt is hidden again here, though the steps above never show it.
        		TextView k = (TextView)this.findViewById(R.id.ledtestkeypad);
        		k.setVisibility(View.GONE);
        		TextView f = (TextView)this.findViewById(R.id.ledtestfinished);
        		f.setVisibility(View.VISIBLE);
          		TextView backTextBlue = (TextView) this.findViewById(R.id.BackTest);
            	backTextBlue.setVisibility(View.GONE);
        		writeLedBrightness(LED_RED, false);
        		writeLedBrightness(LED_BLUE, false);
        		break;
        		case 3: resultCode = 3;
            	this.finishWithResult(2);
        		break;
        	}
    		// Incremented after the switch, so press n runs case n-1; for example the third press
    		// runs case 2.
    		step++;

        }
        return true;
    }     

	@Override
    public final void onStart() {
        super.onStart();
        PowerManager pm = (PowerManager)getApplicationContext().getSystemService(
                Context.POWER_SERVICE);

        // A full wake lock keeps the screen on; it is taken in onStart if not held and released in
        // onStop.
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
