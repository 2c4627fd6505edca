/*
 * Runs a token-read check driven by hardware keys. onCreate shows the IMEI and stores the string
 * from RsaCipherUtils.getPemKey(true) in the static token. The first up press reads
 * data/misc/up/tokenstore, decrypts it with that token and shows success or failure. A later up or
 * down press ends the activity, and finishWithStep returns the class name and step number as
 * extras, with resultCode as the result code.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.device.DeviceInfo;
import app.device.RsaCipherUtils;

/**
 * Test token read
 */
public class ReadTokenTest extends Activity {
	
	/**
	 * True until the first up press. After that, the up key ends the test, the down key becomes
	 * active and back is no longer consumed.
	 */
	private boolean firstPressBack = true;
	/**
	 * Records whether decryption returned a value; the second up press turns true into result code
	 * 3 and false into 4.
	 */
	private boolean tokenread = false;

    private PowerManager.WakeLock wakeLock = null;
    int resultCode = 4;

    private static String token;
    
    public final void finishWithStep(int step) {
    	Intent data = new Intent();
		Bundle bundle = new Bundle();

		bundle.putString("AutoTestCase", this.getClass().getName());
		bundle.putInt("AutoTestStep", step);

		data.putExtras(bundle);
		this.setResult(resultCode, data);
		this.finish();
    }
    
    @Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.readtokentest);

		TextView tv = (TextView) findViewById(R.id.tokentest_fail);
		tv.setVisibility(View.GONE);
		tv = (TextView) findViewById(R.id.tokentest_success);
		tv.setVisibility(View.GONE);
		tv = (TextView) findViewById(R.id.TestFinished);
		tv.setVisibility(View.GONE);
		tv = (TextView) findViewById(R.id.BackTest);
		tv.setVisibility(View.GONE);

		tv = (TextView) findViewById(R.id.header);
		String imei = DeviceInfo.getImei(this);
		tv.setText(getResources().getText(R.string.imei).toString() + ":" + imei);
		
		token = RsaCipherUtils.getPemKey(true);
		RsaCipherUtils.getPemKey(false);
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent ev) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_DPAD_UP:			
			if(firstPressBack){
				firstPressBack = false;
				String terminalinfo = RsaCipherUtils.readPemFile("data/misc/up/tokenstore", true);
			    String decrypted = RsaCipherUtils.decrypt(terminalinfo, token);
			    TextView tv;
			    if(decrypted == null){
			    	
			    	tokenread = false;
			    	
					tv = (TextView) findViewById(R.id.tokentest_fail);
					tv.setVisibility(View.VISIBLE);
			    }
			    else{
			    	tokenread = true;
			    	
			    	tv = (TextView) findViewById(R.id.decryptedStr);
					// Shows the characters at indexes 1 to 6 followed by dots, so "ABCDEFGHIJ" is
					// shown as "BCDEFG.....".
					tv.setText(getResources().getText(R.string.decryptedStr).toString()+":"+decrypted.substring(1,7)+".....");
			    	tv = (TextView) findViewById(R.id.tokentest_fail);
					tv.setVisibility(View.GONE);
					tv = (TextView) findViewById(R.id.tokentest_success);
					tv.setVisibility(View.VISIBLE);
			    }
				tv = (TextView) findViewById(R.id.BackTest);
				tv.setVisibility(View.GONE);
			} else {
						
				if(!tokenread){
					tokenread = true;
					resultCode = 4;
					finishWithStep(2);

					TextView tv = (TextView) findViewById(R.id.TestFinished);
					tv.setVisibility(View.VISIBLE);
				}else{					
					resultCode = 3;
					finishWithStep(2);
				}
			}
			
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if(!firstPressBack){
				resultCode = 4;
				finishWithStep(2);
			}
			break;
		// Back finishes only before the first up press, with RESULT_OK and step 1. Afterwards it
		// returns false, so this method does not consume it.
		case KeyEvent.KEYCODE_BACK:
			if(!firstPressBack){
				return false;
			}
			resultCode = Activity.RESULT_OK;
			finishWithStep(1);
			break;
		
		default:
			return false;
		}

		return true;
	}

   
    @Override
	public final void onStart() {
		super.onStart();

		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE); 

		// FULL_WAKE_LOCK keeps the screen on while the activity is started; onStop releases it.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
		if(wakeLock != null && !wakeLock.isHeld()){
			wakeLock.acquire();
		}
	}

	@Override
	public final void onStop() {
		super.onStop();
		
		if(wakeLock.isHeld()){
			wakeLock.release(); 
		}
	}
}
