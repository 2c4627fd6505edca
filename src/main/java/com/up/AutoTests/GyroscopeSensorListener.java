/*
 * Listens to sensor events and, for events from the gyroscope test's own sensor, shows the three
 * rotation rates and turns each into the angle in degrees turned since the previous event. An axis
 * is marked as passed when that angle goes above 5 degrees. All state lives on the
 * GyroscopeSensorTest passed in: eventCount, lastTimestamp, gyroValues, the three axis flags and
 * endAllowed. This listener reads those fields and sets them through the test's static helpers.
 * The test passes only when all three axes are seen and ending has been allowed after 50 events.
 */
package com.up.AutoTests;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

final class GyroscopeSensorListener implements SensorEventListener
{
    final GyroscopeSensorTest gyroscopeTest;
 
    GyroscopeSensorListener(GyroscopeSensorTest gyroscopeTest)
    {
        this.gyroscopeTest = gyroscopeTest;
    }
 
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
 
    @Override
    public final void onSensorChanged(SensorEvent event)
    {
        if (event.sensor == gyroscopeTest.gyroSensor)
        {
        	// The count is checked before this event is added, so this block runs once, on the
        	// event that finds the count at exactly 50; from then on endAllowed lets the pass
        	// check below succeed.
        	if (gyroscopeTest.eventCount == 50) {
        		GyroscopeSensorTest.allowEnd(gyroscopeTest);
        		((TextView)gyroscopeTest.findViewById(R.id.gyroscopesensorfinished)).setVisibility(View.VISIBLE);
        		((TextView)gyroscopeTest.findViewById(R.id.gyroscopesensorfinished)).setText(R.string.gyro_prompt_info);
        	}
            gyroscopeTest.gyroXText.setText(gyroscopeTest.getResources().getText(R.string.gyroscopesensordatax).toString()
            		+ event.values[0]);
            gyroscopeTest.gyroYText.setText(gyroscopeTest.getResources().getText(R.string.gyroscopesensordatay).toString()
            		+ event.values[1]);
            gyroscopeTest.gyroZText.setText(gyroscopeTest.getResources().getText(R.string.gyroscopesensordataz).toString()
            		+ event.values[2]);
            gyroscopeTest.eventCount = gyroscopeTest.eventCount + 1;
            // A lastTimestamp of 0 means no earlier event, so the first event only records its
            // timestamp and gyroValues keep their earlier contents.
            if (gyroscopeTest.lastTimestamp != 0) {
            // ANGLE TURNED SINCE THE PREVIOUS EVENT, CONVERTED TO DEGREES
                final float dT = (event.timestamp - gyroscopeTest.lastTimestamp) * 1e-09F;
                // Timestamps are in nanoseconds, so dT is in seconds; for example 2 rad/s over
                // 0.05 s gives 0.1 rad, about 5.73 degrees, which clears the 5 degree limit below.
                gyroscopeTest.gyroValues[0] = (float) Math.toDegrees(event.values[0]*dT);
                gyroscopeTest.gyroValues[1] = (float) Math.toDegrees(event.values[1]*dT);
                gyroscopeTest.gyroValues[2] = (float) Math.toDegrees(event.values[2]*dT);
            }
            gyroscopeTest.lastTimestamp = event.timestamp;
            // Each check uses only the angle since the last event, not a running total, and only
            // positive turns over 5 degrees count; turning the other way never marks an axis.
            if (gyroscopeTest.gyroValues[0] > 5) {
                GyroscopeSensorTest.firstAxisPassed(gyroscopeTest);
            }
            if(gyroscopeTest.gyroValues[1] > 5) {
                GyroscopeSensorTest.secondAxisPassed(gyroscopeTest);
            }
            if(gyroscopeTest.gyroValues[2] > 5) {
                GyroscopeSensorTest.thirdAxisPassed(gyroscopeTest);
            }
            // Axes seen before the 50-event point still wait for endAllowed; once all four flags
            // hold, this block runs again on every later gyroscope event.
            if(gyroscopeTest.firstAxisSeen&&gyroscopeTest.secondAxisSeen&&gyroscopeTest.thirdAxisSeen&&gyroscopeTest.endAllowed) {
            	Log.d("GyroscopeSensorTest","Test PASS!");
			    GyroscopeSensorTest.sensorPassed(gyroscopeTest);
			    ((TextView)gyroscopeTest.findViewById(R.id.gyroscopesensorfinished)).setText(R.string.gyroscopesensorfinished);
			    ((TextView)gyroscopeTest.findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
            }
        }
    }

}
