/*
 * Runs a Bluetooth check screen and reports its outcome to the calling activity. The first up key
 * moves from the intro page to a status page. It then either turns the adapter on or, when the
 * adapter is already on, starts discovery. State, discovery and found-device broadcasts go to a
 * BluetoothReceiver built with this activity. The key handlers and finishWithStep share the flags
 * and resultCode, and the radio is turned off again on leaving.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.DeviceInfo;

public class BluetoothTest extends Activity {


	TextView statusText;
	TextView searchText;
	TextView apNameText;
	TextView macAddressText;
	IntentFilter intentFilter;
	boolean accepting = true;
	boolean canContinue = false;
	private long lastKeyTime = 0;
	long activationStartTime = 0;
	BluetoothAdapter bluetoothAdapter = null;
	boolean discoveryStarted = false;

	private PowerManager.WakeLock wakeLock = null;
	
	int btTestResult=0;

    /**
     * Returns the test class name, the step and the current btTestResult to the caller under
     * resultCode: step 1 is used for back, step 2 for finishing after the status page.
     */
    public final void finishWithStep(int step) {
		Intent result = new Intent();
		
		Bundle bundle = new Bundle();
		bundle.putString("AutoTestCase", this.getClass().getName());
		bundle.putInt("AutoTestStep", step);
		bundle.putInt("Bt_Test", btTestResult);

        result.putExtras(bundle);
        
		setResult(resultCode, result);
		finish();
    }



	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetoothtest);
		
		LinearLayout firstPage=(LinearLayout) findViewById(R.id.layout1);
		firstPage.setVisibility(View.VISIBLE);
		LinearLayout secondPage=(LinearLayout) findViewById(R.id.layout2);
		secondPage.setVisibility(View.GONE);
		TextView headerText=(TextView) findViewById(R.id.header);
		headerText.setText(getResources().getText(R.string.imei).toString()+":"+DeviceInfo.getImei(this));
		// Start of the 500 ms window in which down and back are treated as bounces; it is only set
		// here, so it covers just the time after creation.
		lastKeyTime = System.currentTimeMillis();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_DPAD_UP:
			// Only the first up press starts the test; later presses can only finish it, and only
			// once canContinue is set.
			if (accepting) {
				accepting = false;
				LinearLayout firstPage=(LinearLayout) findViewById(R.id.layout1);
				firstPage.setVisibility(View.GONE);
				LinearLayout secondPage=(LinearLayout) findViewById(R.id.layout2);
				secondPage.setVisibility(View.VISIBLE);
				statusText.setText(getResources().getText(R.string.btactivating).toString());
				// bluetoothAdapter is fetched in onResume and is null when the device has no
				// Bluetooth. The failure text is then shown, resultCode stays 4 and the next up
				// press finishes.
				if (bluetoothAdapter == null) {
					statusText.setText(getResources().getText(R.string.btfailed).toString());					
					resultCode = 4;
					canContinue = true;
					((TextView)findViewById(R.id.TestFinished)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);	
				} else {
					Log.i("BTtest", "BTState = " + bluetoothAdapter.getState());
					// When the radio is off, enable() only requests the change and
					// activationStartTime records when; this path does not start discovery.
					if (!bluetoothAdapter.isEnabled()) {
						bluetoothAdapter.enable();
						activationStartTime = System.currentTimeMillis();						
					} else {
						statusText.setText(getResources().getText(R.string.btactivated).toString());
						searchText.setVisibility(View.VISIBLE);
						apNameText.setVisibility(View.VISIBLE);
						// A scan already flagged by discoveryStarted is not started again.
						if (!discoveryStarted)
							bluetoothAdapter.startDiscovery();
					}
				}
			
			} else if (canContinue) {
				// Turns the radio off before returning step 2 with the current resultCode, for
				// example 4 when no adapter was found.
				if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
					bluetoothAdapter.disable();
				}
				finishWithStep(2);
			}

			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Down only turns the radio off while the intro page is shown; it neither finishes nor
			// changes the page.
			if (accepting) {
				if (System.currentTimeMillis()-lastKeyTime<500) {
		        	Log.i("onKeyDown","Debouce!");
		        	return true;
		        }
				if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
					bluetoothAdapter.disable();
				}	
			}
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (accepting) {
				// A back press within 500 ms of creation is not consumed here.
				if (System.currentTimeMillis()-lastKeyTime<500) {
		        	Log.i("onKeyDown","Debouce!");
		        	return false;
		        }
				if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
					bluetoothAdapter.disable();
				}	
				// Back on the intro page reports -1 with step 1; after the status page is shown,
				// back is consumed and ignored.
				resultCode = -1;
				finishWithStep(1);
			}
			return true;
		default:
			// Anything else, ignore
			return false;
		}		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	int resultCode = 4;

	@Override
	public final void onPause() {
		// Pairs with the registerReceiver in onResume, so each resume registers the receiver once.
		unregisterReceiver(bluetoothReceiver);
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	public final void onRestart() {
		super.onRestart();
		// Once the test can finish, the status page is kept on return. Otherwise flags are cleared
		// and a fresh layout replaces the old views, which onResume then looks up again.
		if (!canContinue) {
			accepting = true;
			activationStartTime = 0;
			discoveryStarted = false;
			setContentView(R.layout.bluetoothtest);
			LinearLayout firstPage=(LinearLayout) findViewById(R.id.layout1);
			firstPage.setVisibility(View.VISIBLE);
			LinearLayout secondPage=(LinearLayout) findViewById(R.id.layout2);
			secondPage.setVisibility(View.GONE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public final void onResume() {
		statusText = (TextView) findViewById(R.id.activate);
		apNameText = (TextView)findViewById(R.id.APname);
		searchText = (TextView)findViewById(R.id.Search);
		macAddressText = (TextView)findViewById(R.id.MacAdd);
		intentFilter = new IntentFilter();
		// Fetched on every resume; it is null where the device has no Bluetooth, which the up
		// handler checks.
		bluetoothAdapter =BluetoothAdapter.getDefaultAdapter();
		intentFilter
				.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		registerReceiver(bluetoothReceiver, intentFilter);
		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public final void onStart() {
		super.onStart();
        //Keep screen bright
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        // A new full wake lock per start keeps the screen on during the test; onStop releases it.
        wakeLock = pm.newWakeLock ( PowerManager.FULL_WAKE_LOCK, "AutoTests" );
        if (wakeLock != null && !wakeLock.isHeld())
        	wakeLock.acquire();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public final void onStop() {
		super.onStop();
		// Leaving the screen turns Bluetooth off whether or not the test finished.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.disable();
		}

		if (wakeLock.isHeld()) 
			wakeLock.release();

	}

	/**
	 * The same instance is registered in onResume and unregistered in onPause.
	 */
	BroadcastReceiver bluetoothReceiver = new BluetoothReceiver(this);
}
