/*
 * Feeds compass sensor callbacks into CompassTest. Accuracy changes switch between the calibration
 * prompt and the high-accuracy message. They fail the test once a low report comes a minute or
 * more after calibrateStartTime. Sensor events store the three readings, redraw the needle view
 * and print the values. Both callbacks share the test's flags, and sensorMissing or stopped makes
 * the next sensor event unregister this listener.
 */
package com.up.AutoTests;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

final class CompassListener implements SensorEventListener {
    /**
     * The test activity whose fields both callbacks read and write directly.
     */
    final CompassTest compassTest;

    CompassListener(CompassTest compassTest) {
        this.compassTest = compassTest;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d("Compass Test", ">>>>>>onAccuracyChanged");
        // Any status below high accuracy shows the calibration prompt and may end the test.
        if (accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            this.compassTest.calibrated = false;
            Log.d("Compass Test", ">>>>>>accuracy!=3");
            this.compassTest.compassText.setText(this.compassTest.getResources().getText(R.string.compassneedcalibrate).toString());
            this.compassTest.compassImage.setVisibility(View.VISIBLE);
            this.compassTest.compassImage.setImageDrawable(this.compassTest.getResources().getDrawable(R.drawable.calibrate));
            // Fail once the sensor has stayed uncalibrated for a minute
            if (System.currentTimeMillis() - this.compassTest.calibrateStartTime >= 60000) {
                this.compassTest.compassText.setVisibility(View.GONE);
                TextView textView = (TextView) this.compassTest.findViewById(R.id.compasstestfinished);
                // Null once the needle view has replaced the layout.
                if (textView != null) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(this.compassTest.getResources().getText(R.string.compasstestfailed).toString() + this.compassTest.getResources().getText(R.string.ContinueTest).toString());
                }
                this.compassTest.sensorMissing = true;
                // Setting sensorMissing makes the next onSensorChanged unregister this listener.
                this.compassTest.calibrationPending = false;
                this.compassTest.testFinished = true;
                Log.d("Compass Test", "failed");
                return;
            }
            return;
        }
        // High accuracy restarts the minute by moving calibrateStartTime to now. Example: high at
        // 0 s then low at 30 s only shows the prompt; a low report 61 s after the last high one
        // fails.
        this.compassTest.sensorMissing = false;
        this.compassTest.calibrateStartTime = System.currentTimeMillis();
        Log.d("Compass Test", ">>>>>>accuracy==3");
        this.compassTest.calibrated = true;
        this.compassTest.compassText.setText(this.compassTest.getResources().getText(R.string.compasshighaccuracy).toString());
        this.compassTest.compassImage.setVisibility(View.GONE);
    }

    @Override
    public final void onSensorChanged(SensorEvent sensorEvent) {
        Log.d("Compass Test", ">>>>>>onSensorChanged");
        // Keeps the event's array and reads its first three values.
        this.compassTest.sensorValues = sensorEvent.values;
        this.compassTest.azimuth = sensorEvent.values[0];
        this.compassTest.pitch = sensorEvent.values[1];
        this.compassTest.roll = sensorEvent.values[2];
        // Null until the needle view exists, so before then only the text is updated.
        if (this.compassTest.compassView != null) {
            this.compassTest.compassView.invalidate();
        }
        // stopped is cleared so a stop request acts only once. The readings from this event
        // are still shown.
        if (this.compassTest.sensorMissing || this.compassTest.stopped) {
            this.compassTest.stopped = false;
            this.compassTest.sensorManager.unregisterListener(this);
            Log.d("Compass Test", ">>>>onStop()");
        }
        Log.d("Compass Test", ">>>>>>onSensorChanged");
        // Shows the three readings under x, y and z labels, including on the event that
        // unregisters the listener.
        this.compassTest.secondCompassText.setText("\nx-axis: " + this.compassTest.azimuth + "\ny-axis: " + this.compassTest.pitch + "\nz-axis: " + this.compassTest.roll + "\n");
    }
}
