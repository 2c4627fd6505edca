/*
 * Runs a light sensor test in two presses of an up key. The first press finds a light sensor and
 * registers a listener built on this activity, or shows the failure text if there is none. The
 * second press finishes with code 3 if testEnded and sensorPassed are both set, otherwise with 4.
 * testEnded, sensorPassed, lastValue, readCount and the two text views are the state handed to
 * that listener, and markTestEnded and markSensorPassed set the two flags. finish and onDestroy
 * each unregister the listener.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import app.device.DeviceInfo;

import java.util.List;

public class LightSensorTest extends Activity {
	
	private int resultCode = 4;
	/**
	 * True until the first up key; it then stays false even if no sensor was found.
	 */
	private boolean firstPress = true;
	private SensorManager sensorManager = null;
	private Sensor lightSensor = null;
	/**
	 * Set here when no sensor exists, or through markTestEnded; with sensorPassed it decides both
	 * the result code and whether BACK may leave.
	 */
	boolean testEnded = false;
	boolean sensorPassed = false;
	float lastValue = 0;
	/**
	 * Starts at 0, so the first remaining-count text reads 8.
	 */
	int readCount = 0;
    TextView countText,dataText;
    
    /**
     * Built when the activity is created, so finish and onDestroy always have a listener to
     * unregister.
     */
    private SensorEventListener sensorListener = new LightSensorListener(LightSensorTest.this);

    static void markTestEnded(LightSensorTest test) {
        test.testEnded = true;
    }

    static void markSensorPassed(LightSensorTest test) {
        test.sensorPassed = true;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.lightsensortest);
        countText = (TextView) this.findViewById(R.id.count);
        countText.setVisibility(View.GONE);
        dataText=(TextView) this.findViewById(R.id.lightsenordata);
        dataText.setVisibility(View.GONE);
        TextView ruleText = (TextView) this.findViewById(R.id.lightrule);
        ruleText.setVisibility(View.GONE);
        TextView testDone =(TextView) this.findViewById(R.id.lightsesorfinished);
        testDone.setVisibility(View.GONE);
        TextView testFailed = (TextView) this.findViewById(R.id.lightsesorfailed);
        testFailed.setVisibility(View.GONE);
		TextView header = (TextView) this.findViewById(R.id.header);
		header.setText(this.getResources().getText(R.string.imei).toString()+":"+DeviceInfo.getImei(this));
    } 

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (firstPress) {
				// Hidden first, so the failure paths below show the back prompt again.
				((TextView) this.findViewById(R.id.BackTest)).setVisibility(View.GONE);
	        	/* initialize Light sensor function */
			    sensorManager =
			    	(SensorManager) getSystemService(Context.SENSOR_SERVICE);
			    // With no SensorManager or no light sensor, the failure text is shown and
			    // testEnded is set, which keeps BACK able to leave with -1.
			    if(sensorManager == null) {
				    testEnded = true;
					TextView testFailed = (TextView) this.findViewById(R.id.lightsesorfailed);
					testFailed.setVisibility(View.VISIBLE);
					TextView continueText = (TextView) this.findViewById(R.id.ContinueTest);
    				continueText.setVisibility(View.VISIBLE);
    				TextView backText = (TextView) this.findViewById(R.id.BackTest);
    				backText.setVisibility(View.VISIBLE);
				} else {
					// The list is fetched twice; the second fetch is used only for the empty
					// check.
					List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_LIGHT);
					if(sensorManager.getSensorList(Sensor.TYPE_LIGHT).isEmpty()) {
					    testEnded = true;
						TextView testFailed = (TextView) this.findViewById(R.id.lightsesorfailed);
						testFailed.setVisibility(View.VISIBLE);
						TextView continueText = (TextView) this.findViewById(R.id.ContinueTest);
	    				continueText.setVisibility(View.VISIBLE);
	    				TextView backText = (TextView) this.findViewById(R.id.BackTest);
	    				backText.setVisibility(View.VISIBLE);
					} else if (sensors.size() > 0) {
						lightSensor = sensors.get(0); 
						TextView ruleText = (TextView) this.findViewById(R.id.lightrule);
				        ruleText.setVisibility(View.VISIBLE);
				        dataText.setVisibility(View.VISIBLE);
				        countText.setVisibility(View.VISIBLE);
				        // The remaining count is 8 minus readCount, so with no readings yet it
				        // shows 8.
				        countText.setText(this.getResources().getText(R.string.remaincount).toString()+(8-readCount));
				        sensorManager.registerListener(sensorListener, lightSensor,
				        	SensorManager.SENSOR_DELAY_NORMAL);
					}
				}
					
				// Cleared on both the failure and success paths, so the next up key always
				// finishes the test.
				firstPress = false;
			} else {
			    	// Without both flags resultCode keeps its default 4, as after a missing
			    	// sensor.
			    	if (this.testEnded && this.sensorPassed)
			    		resultCode = 3;
				finishWithResult(2);
			}
    	} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
    		// Down keys are consumed with no effect.
    		;//do nothing
    	} else if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// BACK leaves with -1 only before the start, or after the test ended without a pass;
    		// during the reading or after a pass it is consumed and ignored.
    		if (firstPress || (!(sensorPassed)&&testEnded)) {
   			    resultCode = -1;
			    this.finishWithResult(1);
    		}
    	}
    	return true;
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
    public final void finish() {
        try {
            // lightSensor is set only when a sensor was found, so the unregister is skipped on the
            // failure path; any exception is logged and finish still goes ahead.
            if (sensorManager != null && sensorListener != null && lightSensor != null) {
               sensorManager.unregisterListener(sensorListener,lightSensor);
            }
        } catch (Exception e) {
        	Log.d("zmao","Unregister is fialed");
        }
    	super.finish();
    }

    /** A screen destroyed without finish, as on a configuration change, releases the listener too. */
    @Override
    protected final void onDestroy() {
        super.onDestroy();
        if (sensorManager != null) {
            // Unregistering by listener alone covers every sensor it was registered for, so
            // lightSensor is not needed here.
            sensorManager.unregisterListener(sensorListener);
        }
    }
}
