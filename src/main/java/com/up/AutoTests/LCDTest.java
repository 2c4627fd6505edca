/*
 * Shows a one-second slideshow of full-screen test images, then a finished message, once an up key
 * is pressed. colorStep is shared between the key handler and advanceStep and decides what each
 * key does. BACK leaves with -1 only before the slideshow starts, and an up key after it ends
 * leaves with 3. Accepted key presses less than 500 ms apart are ignored.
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
import android.widget.ImageView;
import android.widget.TextView;
import app.device.DeviceInfo;

public class LCDTest extends Activity {  
        
    /**
     * 0 before start, 1 to 7 while images show, 8 after the finished text.
     */
    int colorStep = 0;
    int resultCode = 4;
    private ImageView lcdImage;
    private TextView finishedText,backText;
    private long lastKeyTime = 0;
    private WakeLock wakeLock = null;
    @Override    
    public final void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.lcdtest);
        lcdImage = (ImageView) this.findViewById(R.id.imageview);
        finishedText = (TextView) this.findViewById(R.id.lcdtestfinished);
        finishedText.setVisibility(View.GONE);
        backText = (TextView) this.findViewById(R.id.BackTest);
        // Starting the clock here makes keys within 500 ms of opening count as bounces.
        lastKeyTime = System.currentTimeMillis();
		TextView header = (TextView) this.findViewById(R.id.header);
		header.setText(this.getResources().getText(R.string.imei).toString()+":"+DeviceInfo.getImei(this));
    }
    
    @Override    
    public final boolean onKeyDown(int keyCode, KeyEvent event) { 
    	long millisDiff = System.currentTimeMillis() - lastKeyTime;
    	// Every press that gets past this check renews the stamp, even one that is then returned
    	// unhandled.
    	if ((0 != lastKeyTime) && (millisDiff < 500)) {
			Log.i("onKeyDown", "Debouce!");
			return true;
    	}
    	lastKeyTime = System.currentTimeMillis();
        if(keyCode == KeyEvent.KEYCODE_BACK) {
        	// BACK after the start is consumed with no effect.
        	if (colorStep ==0){
    			resultCode = -1;
    			finishWithResult(1);
        	}
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
      		// Only after the finished text, when colorStep reached 8, does an up key end the test
      		// as passed.
      		if(colorStep == 8) {
    			resultCode = 3;
                finishWithResult(2);
      		}
      		else if(colorStep==0) {
                // Posting only at step 0 keeps repeat presses from starting a second chain of
                // steps.
                handler.postDelayed(stepRunnable, 0);
      		}  
        } else if((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
      		// consumed without action
        } else {
            // Keys other than BACK, up and down are left unconsumed.
            return false;
        }
        return true;
    } 
    
    Handler handler = new Handler();    
    Runnable stepRunnable = new LcdTestRunnable(this);
    
    /**
     * Draws the view for the current step, then advances and re-posts stepRunnable one second
     * later while colorStep stays below 8; case 7 hides the image and shows the finished text, and
     * the step becomes 8 with no further post.
     */
    public final void advanceStep() {
		switch(colorStep) {
		case 0:
	        lcdImage.setImageDrawable(getResources().getDrawable(R.drawable.red));                
			break;
		case 1:
	        lcdImage.setImageDrawable(getResources().getDrawable(R.drawable.green));                
			break;
		case 2:
	        lcdImage.setImageDrawable(getResources().getDrawable(R.drawable.blue));                
			break;
		case 3:
	        lcdImage.setImageDrawable(getResources().getDrawable(R.drawable.white));                
			break;
		case 4:
	        lcdImage.setImageDrawable(getResources().getDrawable(R.drawable.black));                
			break;
		case 5:
	        lcdImage.setImageDrawable(getResources().getDrawable(R.drawable.vertical));                
			break;
		case 6:
	        lcdImage.setImageDrawable(getResources().getDrawable(R.drawable.horizon));
			break;
		case 7:
			lcdImage.setVisibility(View.GONE);
	        finishedText.setVisibility(View.VISIBLE);
	        backText.setVisibility(View.GONE);
	        break;
       }
      	colorStep++;
      	if (colorStep <8) {
      		handler.postDelayed(stepRunnable, 1000);
      	}
    }

    /**
     * The extras carry this class name and the reason step; the result code is taken from the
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
    public final void onStart() {
        super.onStart();
        PowerManager pm = (PowerManager)getApplicationContext().getSystemService(
                Context.POWER_SERVICE);

        // A full wake lock keeps the screen lit; it is taken in onStart if not held and released
        // in onStop.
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
