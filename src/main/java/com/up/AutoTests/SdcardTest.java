/*
 * Checks an SD card by finding its storage volume in onCreate, deciding in onStart whether it is
 * mounted, and on the first up press switching to layout page 3 and posting writeTask. writeTask,
 * readTask and verifyTask are SdcardTask runnables that differ only in their second argument and
 * share this activity's streams, file, writeValue and views through its fields. finishWithStep
 * returns the class name and step with resultCode. Back finishes with RESULT_OK only before any up
 * press.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.DeviceInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class SdcardTest extends Activity {
	boolean checkPassed = false;
	boolean testFinished = false;
	String sdcardPath;
	Handler handler = new Handler();
	
    private long startTime = 0;

    boolean cardDetected = false;
    boolean firstPress = true;
    /**
     * Cleared by the first up press, or by a down press once a card is detected. A down press has
     * no other effect, since both of its paths break and return true.
     */
    boolean waitingVolumeUp = true;
    
	/**
	 * Within this class only back changes it, so an up press with no card finishes at once with 4.
	 */
	int resultCode = 4;

	BufferedOutputStream outputStream = null;
	BufferedInputStream inputStream = null;
	File testFile = null;
	FileInputStream fileInput = null;
	int writeValue = 0;
	TextView dataView = null;

	private TextView statusView = null;
	TextView waitView = null;

	private PowerManager.WakeLock wakeLock = null;
	
    private String environmentState; 

	/**
	 * Sets writeValue back to 0.
	 */
	static void resetWriteValue(SdcardTest test) {
		test.writeValue = 0;
	}

	public final void finishWithStep(int step) {
		Intent data = new Intent();
		Bundle bundle = new Bundle();

		bundle.putString("AutoTestCase", this.getClass().getName());
		bundle.putInt("AutoTestStep", step);

		data.putExtras(bundle);
		Log.d("SdcardTest","------testResult = "+resultCode);
		this.setResult(resultCode, data);
		this.finish();
	}

	@Override
	public final void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.sdcardtest);

		showLayout(1);

		dataView = (TextView) findViewById(R.id.WRdata);
		statusView = (TextView) findViewById(R.id.sdcardstatus);
		waitView = (TextView) findViewById(R.id.plzwait);
		TextView tv = (TextView) findViewById(R.id.header);
		String imei = DeviceInfo.getImei(this);
		tv.setText(getResources().getText(R.string.imei).toString() + ":" + imei);
		startTime = System.currentTimeMillis();
    	findViewById(R.id.continuetest).setVisibility(View.VISIBLE);
		
		// The last SD card volume found is used.
		List<VolumeInfo> volumes = StorageManager.from(this).getVolumes();
		VolumeInfo sdVolume = null;
        for (VolumeInfo vol : volumes) {       	
            if (vol.getDisk() != null && vol.getDisk().isSd()) {
                sdVolume = vol;
            }
        }
        if (sdVolume != null) {
        	// If the volume has no path, sdcardPath stays null and onStart treats the card as
        	// absent.
        	sdcardPath = sdVolume.getPath() != null ? sdVolume.getPath().toString() : null;
        	environmentState = VolumeInfo.getEnvironmentForState(sdVolume.getState());
        }
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent ev) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (waitingVolumeUp && cardDetected) {
				waitingVolumeUp = false;
				Log.d("SdcardTest","System.currentTimeMillis() = "+System.currentTimeMillis()+"---systemtime = "+startTime);
		        if (System.currentTimeMillis() - startTime < 500) {
		        	Log.i("onKeyDown", "Debouce!");
					break;
				}				
			}

			break;
			
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_DPAD_UP:
			// Only the first up press can start the test. With no card, or with a test already
			// finished, it reports step 2 with the current resultCode. Later presses finish only
			// while testFinished is true.
			if (firstPress) {
				firstPress = false;				
				waitingVolumeUp = false;
				Log.d("SdcardTest"," bFirstPressVolUp---onKeyDown");
				if (!cardDetected || testFinished) {
					finishWithStep(2);
				} else {
					showLayout(3);
					handler.post(writeTask);
				}
			} else if (testFinished) {
				finishWithStep(2);
			}

			break;
		case KeyEvent.KEYCODE_BACK:
			if (firstPress) {
		        // Back within 500 ms of onCreate is left unconsumed; after the first up press,
		        // back is consumed and ignored.
		        if (System.currentTimeMillis() - startTime < 500) {
		            return false;
		        }
				resultCode = Activity.RESULT_OK;
				finishWithStep(1);
			}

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

		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
		if(wakeLock != null && !wakeLock.isHeld()){
			wakeLock.acquire();
		}

        // With no SD volume, environmentState stays null and this check is false, so the no-card
        // text is shown and cardDetected stays false.
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(environmentState);
        if (isMounted && sdcardPath != null) {
        	statusView.setText(getResources().getText(R.string.detectsdcard).toString());
			cardDetected = true;
		} else {
			statusView.setText(getResources().getText(R.string.nocarddetected).toString());
		}

	}	

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
	}
	@Override
	public final void onStop() {
		super.onStop();

		if(wakeLock.isHeld()){
			wakeLock.release(); 
		}
	}
	
	Runnable writeTask = new SdcardTask(this, 0);

	Runnable readTask = new SdcardTask(this, 1);

	Runnable verifyTask = new SdcardTask(this, 2);

	/**
	 * Shows exactly one of the five layouts, the one whose number equals page: showLayout(3) shows
	 * layout3 and hides layouts 1, 2, 4 and 5. Any value outside 1 to 5 hides all of them.
	 */
	public final void showLayout(int page) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout1);
		layout.setVisibility(page == 1 ? View.VISIBLE : View.GONE);

		layout = (LinearLayout) findViewById(R.id.layout2);
		layout.setVisibility(page == 2 ? View.VISIBLE : View.GONE);

		layout = (LinearLayout) findViewById(R.id.layout3);
		layout.setVisibility(page == 3 ? View.VISIBLE : View.GONE);

		layout = (LinearLayout) findViewById(R.id.layout4);
		layout.setVisibility(page == 4 ? View.VISIBLE : View.GONE);

		layout = (LinearLayout) findViewById(R.id.layout5);
		layout.setVisibility(page == 5 ? View.VISIBLE : View.GONE);
	}
}
