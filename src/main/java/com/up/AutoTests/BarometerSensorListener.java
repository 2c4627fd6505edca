/*
 * Counts changes in barometer readings for a BarometerSensorTest and shows the latest value and
 * how many changes are still needed. After the sixth change it ends the test and hides the
 * counting views.
 */
package com.up.AutoTests;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.View;
import android.widget.TextView;

final class BarometerSensorListener implements SensorEventListener {
    final BarometerSensorTest test;

    BarometerSensorListener(BarometerSensorTest test) {
        this.test = test;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        float value = event.values[0];
        // Other event types are ignored.
        if (type == Sensor.TYPE_PRESSURE) {
            this.test.dataView.setText((new StringBuilder()).append(this.test.getResources().getText(R.string.proximitydata).toString()).append(value).toString());
            // Only a value that differs from the one before counts, so a steady pressure reading
            // never moves the test forward.
            if (value != this.test.lastValue) {
                this.test.lastValue = value;
                ++this.test.count;
            }

            if (this.test.count < 6) {
                // For example, count 2 shows 4 as the number left.
                this.test.countView.setText((new StringBuilder()).append(this.test.getResources().getText(R.string.remaincount).toString()).append(6 - this.test.count).toString());
            } else if (this.test.count == 6) {
                BarometerSensorTest.finishTest(this.test);
                BarometerSensorTest.markCountReached(this.test);
                this.test.countView.setVisibility(View.GONE);
                this.test.dataView.setVisibility(View.GONE);
                ((TextView) this.test.findViewById(R.id.proximityrule)).setVisibility(View.GONE);
                ((TextView) this.test.findViewById(R.id.proximitysensorfinished)).setVisibility(View.VISIBLE);
            }
        }

    }
}
