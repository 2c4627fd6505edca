/*
 * Listens to light and proximity events for a ProximityTest and runs two small state machines on
 * them. The proximity steps advance distanceReading on readings of exactly 5.0. The light steps
 * need a bright, then dark, then bright pattern, with 65 as the threshold. The test passes only
 * when the last bright reading arrives after distanceReading has reached 3. Both labels show every
 * event, and the listener unregisters itself once the test is stopped.
 */
package com.up.AutoTests;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

final class ProximitySensorListener implements SensorEventListener {
    final ProximityTest test;

    ProximitySensorListener(ProximityTest test) {
        this.test = test;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        float value = event.values[0];
        if (this.test.stopped)
            this.test.sensorManager.unregisterListener(this);

        if (type == Sensor.TYPE_LIGHT) {
            this.test.lightLevelView.setText((new StringBuilder()).append(this.test.getResources().getText(R.string.proximitylightlevel).toString()).append(" : ").append(value).toString());
            Log.d("kwells", (new StringBuilder()).append("mLightTestStatus =").append((int) this.test.lightReading).append(", light value = ").append(value).toString());
            // For example, readings 80, 40 and 90 move lightReading from 0 to 1 to 2, and the 90
            // passes only if distanceReading is already 3. Otherwise it waits at 2 for a later
            // bright reading.
            if (this.test.lightReading == 0) {
                if (value >= 65.0F)
                    this.test.lightReading = 1;
            } else if (this.test.lightReading == 1) {
                if (value < 65.0F)
                    this.test.lightReading = 2;
            } else if (this.test.lightReading == 2 && value >= 65.0F && this.test.distanceReading == 3) {
                Log.d("kwells", (new StringBuilder()).append("bTestFinish = ").append(this.test.testEnded).toString());
                // The pass views are shown only while testEnded is false.
                if (!this.test.testEnded) {
                    ProximityTest.finishTest(this.test);
                    ProximityTest.showPassed(this.test);
                    ((TextView) this.test.findViewById(R.id.proximitypass)).setVisibility(View.VISIBLE);
                    ((TextView) this.test.findViewById(R.id.proximitylightlevel)).setVisibility(View.GONE);
                    ((TextView) this.test.findViewById(R.id.proximitydistance)).setVisibility(View.GONE);
                    ((TextView) this.test.findViewById(R.id.proximitystart)).setVisibility(View.GONE);
                    ((TextView) this.test.findViewById(R.id.proximitydata)).setVisibility(View.GONE);
                    ((TextView) this.test.findViewById(R.id.proximitycount)).setVisibility(View.GONE);
                }
            }

        } else if (type == Sensor.TYPE_PROXIMITY) {
            if (value == 0.0F) {
                this.test.distanceView.setText((new StringBuilder()).append(this.test.getResources().getText(R.string.proximitydistance).toString()).append(" : ").append(this.test.getResources().getText(R.string.proximityclose).toString()).toString());
            } else {
                this.test.distanceView.setText((new StringBuilder()).append(this.test.getResources().getText(R.string.proximitydistance).toString()).append(" : ").append(this.test.getResources().getText(R.string.proximityfar).toString()).toString());
            }

            Log.d("kwells", (new StringBuilder()).append("mDistanceTestStatus =").append((int) this.test.distanceReading).append(", proximity value = ").append(value).toString());
            // Three readings of 5.0 are needed, and they do not have to come one after another.
            // Other values neither advance nor reset the count, and after 3 it stays there.
            if (this.test.distanceReading == 0) {
                if (value == 5.0F)
                    this.test.distanceReading = 1;
            } else if (this.test.distanceReading == 1) {
                if (value == 5.0F)
                    this.test.distanceReading = 2;
            } else if (this.test.distanceReading == 2 && value == 5.0F) {
                this.test.distanceReading = 3;
            }
        }

    }
}
