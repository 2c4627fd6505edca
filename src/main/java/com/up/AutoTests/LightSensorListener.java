/*
 * Counts changes in the light sensor's reading for LightSensorTest. Each light event refreshes the
 * data text, and the eighth changed value calls markTestEnded and markSensorPassed and replaces
 * the prompts with the finished text.
 */
package com.up.AutoTests;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.View;
import android.widget.TextView;

final class LightSensorListener implements SensorEventListener {
	final LightSensorTest activity;
	LightSensorListener(LightSensorTest lightsensortest){
		activity = lightsensortest;
	}
	
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public final void onSensorChanged(SensorEvent sensorEvent) {
		int type = sensorEvent.sensor.getType();
		float value = sensorEvent.values[0];
		if (type == Sensor.TYPE_LIGHT) {
			activity.dataText.setText(activity.getResources().getText(R.string.lightdata).toString() + value);
			// Only a value that differs from the last one counts, so a steady reading never
			// advances readCount.
			if (value != activity.lastValue) {
				activity.lastValue = value;
				activity.readCount++;
			}
			// Shows the remaining changes as 8 minus readCount; for example, readCount 5 displays
			// 3.
			if (activity.readCount < 8) {
				activity.countText.setText(activity.getResources().getText(R.string.remaincount).toString() + (8 - activity.readCount));
			}
			// reading finished.
			else if (activity.readCount == 8) {
				// This branch runs again on every later event that leaves readCount at 8. A
				// further change takes it to 9, and after that neither branch runs.
				LightSensorTest.markTestEnded(activity);
				LightSensorTest.markSensorPassed(activity);
				activity.countText.setVisibility(View.GONE);
				((TextView) activity.findViewById(R.id.lightrule)).setVisibility(View.GONE);
				((TextView) activity.findViewById(R.id.lightsenordata)).setVisibility(View.GONE);
				((TextView) activity.findViewById(R.id.lightsesorfinished)).setVisibility(View.VISIBLE);
			}
		}
	}
}
