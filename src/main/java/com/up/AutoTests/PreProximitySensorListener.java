/*
 * Updates the distance label of a PreProximityTest from proximity events. A reading of exactly 0
 * shows the "close" text, and any other value shows "far".
 */
package com.up.AutoTests;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

final class PreProximitySensorListener implements SensorEventListener {
    final PreProximityTest test;

    PreProximitySensorListener(PreProximityTest test) {
        this.test = test;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (this.test.stopped) {
            // The listener is unregistered once the test is stopped, but the event that arrives
            // here still updates the label below.
            this.test.sensorManager.unregisterListener(this);
            Log.d("Proximity Test", "onStop()");
        }

        if (event.values[0] == 0.0F) {
            this.test.distanceView.setText(this.test.getResources().getText(R.string.proximitydistance).toString() + " : " + this.test.getResources().getText(R.string.proximityclose).toString());
        } else {
            this.test.distanceView.setText(this.test.getResources().getText(R.string.proximitydistance).toString() + " : " + this.test.getResources().getText(R.string.proximityfar).toString());
        }

    }
}
