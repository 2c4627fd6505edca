/*
 * Runs the Wi-Fi step as a key-driven activity. The first up press, from volume up or D-pad up,
 * shows the test panel and either switches Wi-Fi on or starts a scan. wifiReceiver, registered
 * from onResume to onPause, is built with this activity, and startActTimeout or
 * postUploadTestResultRunnable records success or failure and sets stepDone. A later up press
 * turns Wi-Fi off and finishes with result 3 and step 2. A back press before the test starts
 * finishes with -1 and step 1. Wi-Fi is turned off again in onStop, and a full wake lock is held
 * from onStart to onStop.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.DeviceInfo;

public class WifiTest extends Activity{
	/**
	 * stepDone gates the finishing up press and stops onRestart from resetting the test.
	 */
	boolean stepDone = false;
    /**
     * While true, the first up press does not start another scan. onRestart clears it.
     */
    boolean scanStarted = false;
    boolean wifiFailed = false;
    /**
     * True until the first up press. Back and volume-down act only while it is set, and onRestart
     * sets it again if the step is unfinished.
     */
    private boolean pendingStart = true;
	TextView apNameText;
	TextView searchText;
	TextView activateText;
	TextView macAddText;
	IntentFilter scanFilter;
	/**
	 * Start of the 1000 ms debounce window used by back and volume-down.
	 */
	private long createTime= 0L;
	long enableTime= 0L;
	private PowerManager.WakeLock wakeLock = null;	
	/**
	 * 1 after success and 0 otherwise; sent as "Wifi_Test".
	 */
	int testResult = 0;
    WifiManager wifiManager = null;
    /**
     * Result code passed to setResult. It stays 4 unless a key handler sets 3 or -1 before
     * finishing.
     */
    int result = 4;
        
	/**
	 * step goes out as "AutoTestStep" and testResult as "Wifi_Test". Set result before calling,
	 * because it is read here.
	 */
	public final void setResultAndFinish(int step){
		Intent resultIntent = new Intent();
		Bundle resultBundle = new Bundle();
		resultBundle.putString("AutoTestCase", this.getClass().getName());
		resultBundle.putInt("AutoTestStep", step);
		resultBundle.putInt("Wifi_Test", testResult);
		resultIntent.putExtras(resultBundle);
		this.setResult(result, resultIntent);
		finish();		
	}
	/**
	 * One receiver instance, created with the activity, is reused for every register and
	 * unregister pair.
	 */
	BroadcastReceiver wifiReceiver = new WifiStateReceiver(this);//a wifi receiver
	Handler handler = new Handler();

	/**
	 * Drops any runnable still queued on handler.
	 */
	final void cancelPeriodicTasks() {
		// A null token removes every queued callback and message, including a failure runnable not
		// yet run.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Failure path: marks the step done as failed, so the next up press can finish it.
	 */
	final void postUploadTestResultRunnable() {
		// The flags change only when the posted runnable runs on the handler's thread, not when
		// this method returns.
		handler.post(new Runnable() {
			@Override
			public void run() {
				testResult = 0;
				wifiFailed = true;
				stepDone = true;
			}
		});
	}

	/**
	 * Success path: access points were found, so the next up press can finish the step.
	 */
	final void startActTimeout() {
		testResult = 1;
		stepDone = true;
	}
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.wifitest);
		((LinearLayout)(findViewById(R.id.layout1))).setVisibility(View.VISIBLE);
		((LinearLayout)(findViewById(R.id.layout2))).setVisibility(View.GONE);
		((TextView)(findViewById(R.id.header))).setText(getResources().getText(R.string.imei).toString() + ":" + DeviceInfo.getImei(this));
		createTime=System.currentTimeMillis();
		wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
	}
	@Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_DPAD_UP:
			if (pendingStart) {
                pendingStart = false;
                ((LinearLayout)(findViewById(R.id.layout1))).setVisibility(View.GONE);
                ((LinearLayout)(findViewById(R.id.layout2))).setVisibility(View.VISIBLE);
			  	String state=SystemProperties.get("wlan.driver.status", "");
				Log.i("WifiTest", "wlan.driver.status: "+state);
				// Cases are tried in order. A missing WifiManager fails at once and marks the step
				// done. If Wi-Fi is off it is switched on and enableTime is stamped. If it is
				// already on and not scanning, a scan starts and the labels update.
				if(null == wifiManager)
				{
					 ((TextView) findViewById(R.id.TestFinished)).setText(getResources().getText(R.string.wififailed).toString());
	                 ((TextView) findViewById(R.id.TestFinished)).setVisibility(View.VISIBLE);
	                 ((TextView) findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
	                 wifiFailed = true;
	                 stepDone = true;
				}
				else if(state.equals(null)){
					wifiManager.setWifiEnabled(true);
					Log.i("INFO", "WifiState = " + wifiManager.getWifiState());
					enableTime=System.currentTimeMillis();
					wifiManager.getWifiState();
				}else if (!wifiManager.isWifiEnabled()) {
					Log.d("activate", "WifiState = " + wifiManager.getWifiState());
					wifiManager.setWifiEnabled(true);
					enableTime=System.currentTimeMillis();
					wifiManager.getWifiState();
				} else if (!scanStarted) {
					wifiManager.startScan();
					activateText.setText(getResources().getText(R.string.activated).toString());
					apNameText.setText("");
					searchText.setText(getResources().getText(R.string.accesspoint).toString() + getResources().getText(R.string.searchdevice).toString());
					Log.i("WifiTest", "WiFi already Enabled");
				}
			} else if (stepDone && (1 == testResult || wifiFailed)) {
				if(null != wifiManager && wifiManager.isWifiEnabled())
				{
					wifiManager.setWifiEnabled(false);
				}
				// Both success and failure return result 3 with step 2; testResult tells them
				// apart.
				result = 3;
				setResultAndFinish(2);
			}
			return true;
        case KeyEvent.KEYCODE_BACK:
           	if (pendingStart) {
				// Debounce. A back press 600 ms after creation returns false without finishing,
				// while one 1200 ms after creation finishes.
				if(System.currentTimeMillis()-createTime<1000){
					Log.i("onKeyDown","Debouce!");
					return false;
				}
               // Once the test has started, back presses are consumed without finishing.
               WifiManager service = (WifiManager) getSystemService(Context.WIFI_SERVICE);
               if(null != service && service.isWifiEnabled())
               {
                   service.setWifiEnabled(false);
               }
           		result = -1;
           			setResultAndFinish(1);           					
           			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (pendingStart) {
				// Unlike back, a volume-down inside the window returns true. Outside the window it
				// only turns Wi-Fi off while pendingStart is set, and it never finishes the
				// activity.
				if(System.currentTimeMillis()-createTime<1000){
					Log.i("onKeyDown","Debouce!");
					return true;
				}
				if (null != wifiManager && wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(false);
				}
			}
			return true;
		default:
			return false;
		}
		
	}
	@Override
	public final void onPause() {
    	super.onPause();
    	// Pairs with the registerReceiver call in onResume, so each resume registers once and each
    	// pause unregisters once.
    	unregisterReceiver(wifiReceiver);
    }	
	@Override
	public final void onRestart() {
		super.onRestart();
		// An unfinished step restarts from the first panel with its flags cleared. A finished step
		// keeps its state, so an up press can still return the result.
		if (!stepDone) {
			pendingStart = true;
			scanStarted = false;
			enableTime = 0;
			((LinearLayout)(findViewById(R.id.layout2))).setVisibility(View.GONE);
			((LinearLayout)(findViewById(R.id.layout1))).setVisibility(View.VISIBLE);
		}
	}
	@Override
	public final void onResume() {
		apNameText = (TextView)findViewById(R.id.APname);
        searchText = (TextView)findViewById(R.id.Search);
        activateText = (TextView)findViewById(R.id.activate);
        macAddText = (TextView)findViewById(R.id.MacAdd);
        // A new filter is built on each resume, listening for the plain "wifi_state" action
        // alongside the two WifiManager actions.
        scanFilter = new IntentFilter();
        scanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        scanFilter.addAction("wifi_state");
        scanFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(wifiReceiver, scanFilter);
        super.onResume();
	}
	@Override
	public final void onStart() {
		super.onStart();
		PowerManager powerManager = (PowerManager) (getApplicationContext().getSystemService(Context.POWER_SERVICE));
		// A new full wake lock, which keeps the screen on, is created on every onStart and
		// acquired only if not already held.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
		if (wakeLock != null && !wakeLock.isHeld()){
		wakeLock.acquire();
		}
	}
	
	@Override
	public final void onStop() {
		super.onStop();
		 if(null != wifiManager && wifiManager.isWifiEnabled())
         {
		 wifiManager.setWifiEnabled(false);
         }
		// Releases the lock taken in the most recent onStart.
		if(wakeLock.isHeld()){
			wakeLock.release();
			}
     }
}
