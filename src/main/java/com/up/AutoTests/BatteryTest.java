/*
 * Battery and Type-C check across two layouts; the first up press leaves the intro for the test
 * layout. Between onResume and onPause, a BatteryStatusReceiver listens for battery-changed,
 * power-connected and power-disconnected broadcasts. A BatteryRefreshHandler on the main looper
 * handles refresh message 1001, which scheduleRefresh queues. readUsbInfo reads the plug
 * orientation from sysfs, remembers whether each side has been seen and writes a prompt or success
 * text. After the intro, up reports step 2 once pluggedIn is set; Back aborts only on the intro.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.DeviceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BatteryTest extends Activity {

    /**
     * Runs on the main looper; its only message here is 1001.
     */
    private BatteryRefreshHandler handler;
	/**
	 * True until the first up press; Back aborts only while it is true.
	 */
	boolean showingIntro = true;
	boolean waitingForPlug = true;
	private IntentFilter filter;
	private long startTime = 0;
        /**
         * Until this is set, an up press on the test layout only logs and reports nothing.
         */
        boolean pluggedIn = false;
	boolean batteryFailed = false;
	private PowerManager.WakeLock wakeLock = null;
	int resultCode = 4;
    TextView statusView;
    TextView healthView;
    TextView voltageView;
    TextView temperatureView;
	/**
	 * Set by readUsbInfo when status "0" is read; together with typeCReversed it selects the
	 * success text. Both are cleared in onStop, so leaving the screen restarts the orientation
	 * check.
	 */
	boolean typeCPlugged = false;
    /**
     * Set when status "1" is read.
     */
    boolean typeCReversed = false;

	private BroadcastReceiver usbReceiver = new BatteryStatusReceiver(this);
	/**
	 * Trimmed contents of the polarity file, or "null" if the file could not be read.
	 */
	private String polarityStatus="0";
	int connectCount = 0;
	/**
	 * Text built by readUsbInfo and emptied after it is shown.
	 */
	String batteryInfo;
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
        setContentView(R.layout.batterytest);
        ((LinearLayout)BatteryTest.this.findViewById(R.id.layout1)).setVisibility(View.VISIBLE);
        ((LinearLayout)BatteryTest.this.findViewById(R.id.layout2)).setVisibility(View.GONE);
        // Registered with the receiver in onResume; the three actions cover battery state changes
        // and cable plug and unplug.
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        startTime = System.currentTimeMillis();
		TextView headerText = (TextView)this.findViewById(R.id.header);
		headerText.setText(this.getResources().getText(R.string.imei).toString() + ":" + DeviceInfo.getImei(this));
		// The main looper makes its messages run on the UI thread, where the views are changed.
		handler = new BatteryRefreshHandler(this, Looper.getMainLooper());
	}

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
	{
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_DPAD_UP:
            if (showingIntro) {
            	showingIntro = false;
                ((LinearLayout)BatteryTest.this.findViewById(R.id.layout1)).setVisibility(View.GONE);
                ((LinearLayout)BatteryTest.this.findViewById(R.id.layout2)).setVisibility(View.VISIBLE);
            } else if (waitingForPlug) {
	            // Not plugged: the press stays on this screen with result code 4.
	            if (!pluggedIn) {
                    Log.i("BatteryTest", "onKeyDown Did not plugged the cable");
            	    resultCode = 4;
            	} else {
            	    // Both branches report step 2 with whatever resultCode holds; batteryFailed
            	    // only adds a log line.
            	    if (batteryFailed) {
                        Log.i("BatteryTest", "onKeyDown Battery Failed.");
            		    reportStep(2);
            	    } else {
            	    	reportStep(2);
            	    }	
            	}
            }
            return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_DPAD_DOWN: 
            long now = System.currentTimeMillis();
            // Only logs; the down key is consumed and does nothing else.
            if (now - startTime < 500) {
                Log.i("BatteryTest", "onKeyDown Debouce11!");
            }
            return true;
        case KeyEvent.KEYCODE_BACK: 
            now = System.currentTimeMillis();
            // Back within 500 ms of creation returns false, leaving it to the framework's default
            // handling.
            if (now - startTime < 500) {
                Log.i("BatteryTest", "onKeyDown Debouce22!");
                return false;
            }
            // After the intro, Back is swallowed, so the test ends only through the up key.
            if (showingIntro) {
				resultCode = -1;
				reportStep(1);
			}
            return true;
        }

	    return false;
	}

    @Override
    public final void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume and drops any queued refresh so none runs while
        // paused.
        unregisterReceiver(usbReceiver);
        handler.removeMessages(1001);
    }

    @Override
    public final void onResume() {
    	super.onResume();
        // The views are looked up before the receiver is registered, so they are set by the time a
        // broadcast arrives.
        statusView = (TextView)findViewById(R.id.status);
        healthView = (TextView)findViewById(R.id.health);
        voltageView = (TextView)findViewById(R.id.voltage);
        temperatureView = (TextView)findViewById(R.id.temperature);
        registerReceiver(usbReceiver, filter);
    }

    @Override
    public final void onStart() {
    	super.onStart();
        PowerManager pm = (PowerManager)(getApplicationContext().getSystemService(
                Context.POWER_SERVICE));
        // A full wake lock keeps the screen on; it is acquired only if not held and is released in
        // onStop.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
        if ((null != wakeLock) && (!wakeLock.isHeld())) {
            wakeLock.acquire();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        typeCPlugged = false;
        typeCReversed = false;
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Any pending refresh is dropped first, so at most one is queued. When schedule is true, one refresh
     * is sent 200 ms later.
     */
    static void scheduleRefresh(BatteryTest test, boolean schedule) {
        test.handler.removeMessages(1001);
        if (schedule) {
            test.handler.sendMessageDelayed(test.handler.obtainMessage(1001), 200);
        }
    }

    // Reads the Type-C plug orientation from sysfs and shows the result
    static void readUsbInfo(BatteryTest test){

        FileInputStream typecstatus =null ;
        Log.i("BatteryTest","readUsbInfoByFiles begin...");
        String mInfo = null;
        try {
            String filePath = "/sys/devices/platform/extcon_usb/up_tcpc_polarity";
            File tempFile = new File(filePath);
            typecstatus = new FileInputStream(tempFile);
            // A single read of at most 40 bytes; the unused tail stays zero, and trim below strips
            // those bytes along with the newline, since trim removes every char up to space.
            byte[] buf = new byte[40];
            typecstatus.read(buf);
            mInfo = new String(buf);
        } catch (IOException e) {
            Log.e("BatteryTest", e.toString());
        } finally {
            try {
                if (typecstatus != null)
                    typecstatus.close();
            } catch (IOException e) {
                ;
            }
        }
        if ( null == mInfo) {
            mInfo = "null";
        }
        Log.i("BatteryTest","readUsbInfoByFiles mInfo = " + mInfo.trim());
        test.polarityStatus =mInfo.trim();
        Log.i("BatteryTest","readUsbInfoByFiles mTypeStatus = " + test.polarityStatus);
        Log.i("BatteryTest","readUsbInfoByFiles mBatteryString 0 = " + test.batteryInfo);
        // Example: a "0" after a "1" was already seen gives the success text; a "0" first gives
        // the prompt to unplug and turn the cable over.
        if (test.polarityStatus.equals("0")) {
              test.typeCPlugged=true;
           test.batteryInfo = ""+ test.getResources().getText(R.string.typec_plugin_status_name)+
                             test.getResources().getText(R.string.typec_plugin_status_front);
            Log.i("BatteryTest","readUsbInfoByFiles mTypeStatus mBatteryString 111= " + test.getResources().getText(R.string.typec_plugin_status_name));
                            if ( test.typeCPlugged && test.typeCReversed ) {
                             test.batteryInfo = test.batteryInfo +"\n" +test.getResources().getText(R.string.test_success)+","
                                    +test.getResources().getText(R.string.battery_please_continue);
                               } else {
                               test.batteryInfo = test.batteryInfo + "\n"+test.getResources().getText(R.string.battery_please_plugg_out_andchange);
                                }
            Log.i("BatteryTest","readUsbInfoByFiles mTypeStatus mBatteryString 1= " + test.batteryInfo);
        } else if (test.polarityStatus.equals("1")) {
                 test.typeCReversed=true;
            test.batteryInfo = ""+ test.getResources().getText(R.string.typec_plugin_status_name)+
            test.getResources().getText(R.string.typec_plugin_status_back);
                            if ( test.typeCPlugged && test.typeCReversed ) {
                            test.batteryInfo = test.batteryInfo +"\n" +test.getResources().getText(R.string.test_success)+","
                                   +test.getResources().getText(R.string.battery_please_continue);
                                } else {
                                test.batteryInfo = test.batteryInfo + "\n"+test.getResources().getText(R.string.battery_please_plugg_out_andchange);
                                }
            Log.i("BatteryTest","readUsbInfoByFiles mTypeStatus mBatteryString 2= " + test.batteryInfo);
        }
        // For a status other than "0" or "1", batteryInfo keeps its previous value when shown.
        Log.i("BatteryTest","readUsbInfoByFiles mInfo = " + test.batteryInfo);
        ((TextView)test.findViewById(R.id.notcharging)).setText(test.batteryInfo);
            // Emptied so the next call builds the text from scratch.
            test.batteryInfo = "";
    }
}
