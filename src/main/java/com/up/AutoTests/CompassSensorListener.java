/*
 * Feeds sensor events into a CompassCalibration screen, where sensorType 0 means orientation data
 * and any other value means magnetic data. Orientation events only store their values and redraw
 * calibrationView. Magnetic events compute the field strength, display the readings, and decide
 * whether the compass is calibrated, writing flags back into the shared calibration object. A
 * calibrated reading resets startTime, while a minute without one marks the test finished and sets
 * sensorUnavailable, so the next magnetic event unregisters this listener.
 */
package com.up.AutoTests;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

final class CompassSensorListener implements SensorEventListener {

    public final int sensorType;
    final CompassCalibration calibration;


    public CompassSensorListener(CompassCalibration calibration, int sensorType) {
        this.sensorType = sensorType;
        this.calibration = calibration;
    }

    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public final void onSensorChanged(SensorEvent event) {
        String text;
        switch(this.sensorType) {
            case 0:
                Log.d("CompassTest", ">>>>>>onSensorChanged for orientation");
                // The event's own array is stored by reference rather than copied.
                this.calibration.azimuthValues = event.values;
                if(this.calibration.calibrationView != null) {
                    this.calibration.calibrationView.invalidate();
                }
                break;
            default:
                // Indices 0 to 2 are read, so an event with fewer than three values would throw.
                this.calibration.magneticX = event.values[0];
                this.calibration.magneticY = event.values[1];
                this.calibration.magneticZ = event.values[2];
                float x = this.calibration.magneticX;
                float y = this.calibration.magneticY;
                float z = this.calibration.magneticZ;
                // Field magnitude: for x 30, y 40 and z 0 this gives 50, which is under the 55
                // limit below.
                float intensity = (float)Math.sqrt(z * z + (x * x + y * y));
                int accuracy = event.accuracy;
                // The listener unregisters on a stop request or after the timeout, but still
                // finishes handling this event; stopped is cleared so the stop is acted on once.
                if(this.calibration.sensorUnavailable || this.calibration.stopped) {
                    this.calibration.stopped = false;
                    this.calibration.sensorManager.unregisterListener(this);
                    Log.d("CompassTest", ">>>>onStop()");
                }

                StringBuilder builder = (new StringBuilder("\nMagetic Accurcy: ")).append(accuracy).append("\nMagnetic Intensity: ").append(intensity).append("\nMagnetic X: ").append(this.calibration.magneticX).append("\nMagnetic Y: ").append(this.calibration.magneticY).append("\nMagnetic Z: ");
                text = builder.append(this.calibration.magneticZ).toString();
                this.calibration.compassText2.setText(text);
                this.calibration.imageView.setImageDrawable(this.calibration.getResources().getDrawable(R.drawable.calibrate));
                // High accuracy with a plausible field strength counts as calibrated
                if(accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH && !(intensity > 55.0F)) {
                    this.calibration.sensorUnavailable = false;
                    // Resetting startTime on every good reading makes the one-minute limit count
                    // from the last calibrated reading.
                    this.calibration.startTime = System.currentTimeMillis();
                    this.calibration.calibrated = true;
                    this.calibration.compassText.setText(this.calibration.getResources().getText(R.string.compasshighaccuracy_is).toString());
                    this.calibration.imageView.setVisibility(View.GONE);
                    return;
                }

                // Any other reading, for example intensity 60 or accuracy below high, is treated
                // as uncalibrated.
                this.calibration.calibrated = false;
                this.calibration.compassText.setText(this.calibration.getResources().getText(R.string.compassisneedcalibrate).toString());
                this.calibration.imageView.setVisibility(View.VISIBLE);
                this.calibration.imageView.setImageDrawable(this.calibration.getResources().getDrawable(R.drawable.calibrate));
                // Give up after one minute without a calibrated reading
                if(System.currentTimeMillis() - this.calibration.startTime >= 1000 * 60) {
                    this.calibration.compassText.setVisibility(View.GONE);
                    TextView finishedText = (TextView)this.calibration.findViewById(R.id.compasstestfinished);
                    // Null once the needle view has replaced the layout.
                    if (finishedText != null) {
                        finishedText.setVisibility(View.VISIBLE);
                        finishedText.setText(this.calibration.getResources().getText(R.string.compassCalibrationfailed).toString() + this.calibration.getResources().getText(R.string.ContinueTest_is).toString());
                    }
                    // These flags end the test, and sensorUnavailable makes the next magnetic
                    // event unregister this listener.
                    this.calibration.sensorUnavailable = true;
                    this.calibration.canCalibrate = false;
                    this.calibration.testFinished = true;
                    return;
                }
                break;
        }

    }
}
