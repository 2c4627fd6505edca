/*
 * Pressure-sensor check. The first up press looks for a pressure sensor. If one is found, it
 * registers BarometerSensorListener at the fastest rate and shows a countdown from six. If there
 * is no sensor manager or no pressure sensor, it shows failure prompts and marks the test ended.
 * The next up press reports step 2, passing with code 3 only when both testEnded and countReached
 * are set; finish and onDestroy remove the listener.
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

public class BarometerSensorTest extends Activity {
	/**
	 * Starts at 4; onKeyDown sets 3 on a pass and -1 on an abort.
	 */
	private int resultCode = 4;
	TextView countView;
	TextView dataView;
	/**
	 * True until the first up press, which sets the test up; later up presses report instead.
	 */
	private boolean firstRun = true;
	boolean testEnded = false;
	boolean countReached = false;
	float lastValue = 0.0f;
	/**
	 * Changes counted so far; the countdown shows 6 minus this, so it reads 6 at the start.
	 */
	int count = 0;
	private SensorManager sensorManager = null;
	private Sensor sensor = null;

    private SensorEventListener sensorListener = new BarometerSensorListener(this);

    /** Called by the listener once the sixth change is counted. */
    static void finishTest(BarometerSensorTest test) {
        test.testEnded = true;
    }

    /**
     * countReached together with testEnded is what makes the next up press pass.
     */
    static void markCountReached(BarometerSensorTest test) {
        test.countReached = true;
    }
    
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
    
    /**
     * The listener is removed only when a sensor was found and registered; any exception is logged
     * so super.finish still runs.
     */
    @Override
    public final void finish()
    	{
    		try {
	    		if (sensorManager != null && sensorListener != null
	    			&& sensor != null) {
	    			sensorManager.unregisterListener(sensorListener, sensor);
	    		}
    		} catch (Exception e) {
    			Log.d("jdoe","Unregister is fialed");
    		}
    		super.finish();
    	}

    /** A screen destroyed without finish, as on a configuration change, releases the listener too. */
    @Override
    protected final void onDestroy() {
        super.onDestroy();
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barometersensortest);
        countView = (TextView)this.findViewById(R.id.count);
        countView.setVisibility(View.GONE);
        dataView = (TextView)this.findViewById(R.id.proximitysensordata);
        dataView.setVisibility(View.GONE);
        ((TextView)this.findViewById(R.id.proximityrule)).setVisibility(View.GONE);
        ((TextView)this.findViewById(R.id.proximitysensorfinished)).setVisibility(View.GONE);
        ((TextView)this.findViewById(R.id.proximitysesorfailed)).setVisibility(View.GONE);
		TextView headerText = (TextView)this.findViewById(R.id.header);
		headerText.setText(this.getResources().getText(R.string.imei).toString() + ":" + DeviceInfo.getImei(this));
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_DPAD_UP:
    		if (firstRun) {
		        // Hidden first, so the failure paths below show the back prompt again.
		        ((TextView)this.findViewById(R.id.BackTest)).setVisibility(View.GONE);
		        // Looked up only on the first press, so sensorManager and sensor stay null before
		        // it and finish skips unregistering.
		        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		        if (sensorManager == null) {
		    	    testEnded = true;
		            ((TextView)this.findViewById(R.id.proximitysesorfailed)).setVisibility(View.VISIBLE);
		            ((TextView)this.findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
		            ((TextView)this.findViewById(R.id.BackTest)).setVisibility(View.VISIBLE);
		        } else {
					List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_PRESSURE);
					// No pressure sensor ends the test with countReached still false, so Back can
					// still abort with -1.
					if (sensorManager.getSensorList(Sensor.TYPE_PRESSURE).isEmpty()) {
		    	        testEnded = true;
			            ((TextView)this.findViewById(R.id.proximitysesorfailed)).setVisibility(View.VISIBLE);
			            ((TextView)this.findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
			            ((TextView)this.findViewById(R.id.BackTest)).setVisibility(View.VISIBLE);
					} else {
						if (sensorList.size() > 0) {
							// The first pressure sensor in the list is the one tested.
							sensor = sensorList.get(0);
				            ((TextView)this.findViewById(R.id.proximityrule)).setVisibility(View.VISIBLE);
				            dataView.setVisibility(View.VISIBLE);
				            countView.setVisibility(View.VISIBLE);
				            // Example: with count 0 the text ends in 6.
				            countView.setText(getResources().getText(R.string.remaincount).toString() + (6 - count));

				            sensorManager.registerListener(sensorListener, sensor,
					            SensorManager.SENSOR_DELAY_FASTEST);
						}
					}
		    	}
		        // Cleared in every branch, so the next up press goes to reporting.
		        firstRun = false;
    		} else {
    		    // Pressing up before the count is reached reports step 2 with code 4.
    		    if (testEnded && countReached) {
   				    resultCode = 3;
    		    }
				reportStep(2);
    		}
            return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        	//do nothing
    		return true;
        case KeyEvent.KEYCODE_BACK:
            // Back aborts before setup or after a failed setup; while counting or after success it
            // is swallowed.
            if (firstRun || (!countReached && testEnded)) {
                resultCode = -1;
                reportStep(1);
            }
            return true;
        }

	    // Every other key is consumed too, so none reaches default handling.
	    return true;
    }
}
