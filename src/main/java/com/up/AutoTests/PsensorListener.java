/*
 * Runs PsensorTest's proximity check by writing directly into that test's fields. Each event
 * updates dataView and counts a reading when the value changes. After three readings the listener
 * unregisters, the reading count is reset and counter advances. Rounds restart through
 * sensorTest.startListening until counter reaches 3; then the pass view is shown and the test is
 * marked ended. All state lives in PsensorTest, so the listener keeps only that reference.
 */
package com.up.AutoTests;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

//感应器事件监听
final class PsensorListener implements SensorEventListener {

    final PsensorTest sensorTest;

    PsensorListener(PsensorTest test) {
        this.sensorTest = test;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Each change of the proximity value counts as one reading. Three readings finish a round, and
     * three rounds pass the test.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only proximity events are handled. Any other sensor type leaves all state untouched.
        int type = event.sensor.getType();
        float[] data = event.values;
        if (type == Sensor.TYPE_PROXIMITY) {
            Log.d("PsensorTest", "PSensor mProximityEventListener onSensorChanged");
            // The raw value is shown for every proximity event, including ones that are not
            // counted.
            sensorTest.dataView.setText(sensorTest.getResources().getText(R.string.proximitydata).toString() + data[0]);
            // A value equal to the previous one is not counted, so repeated events at the same
            // distance do not move the test on.
            if (data[0] != sensorTest.lastValue) {
                // After a reset lastValue is 0, so a round that sees 5, 5, 0, 5 counts 1, 1, 2, 3
                // readings, and the last event ends the round.
                sensorTest.lastValue = data[0];
                sensorTest.readingCount++;
                Log.d("PsensorTest", "PSensor changed Count= " + sensorTest.readingCount);
            }
            // Both branches run for the same event that brought the count up, so the third reading
            // finishes the round at once.
            if (sensorTest.readingCount < 3) {
                // The remaining count shown is rounds left (3 - counter), not readings left.
                sensorTest.countView.setText(sensorTest.getResources().getText(R.string.remaincount).toString() + (3 - sensorTest.counter));
            } else if (sensorTest.readingCount == 3) {
                // lastValue goes back to 0, so the next round compares its first value against 0.
                sensorTest.lastValue = 0;
                // Unregistered before the round is counted, so no further event reaches this
                // branch for the finished round.
                sensorTest.sensorManager.unregisterListener(this);
                PsensorTest.resetReadingCount(sensorTest);
                sensorTest.counter++;
                // Rounds one and two listen again; the third round goes to the pass screen
                // instead.
                if (sensorTest.counter < 3) {
                    Log.d("PsensorTest", "PSensor once test " + sensorTest.counter + " success,test again");
                    sensorTest.startListening();
                }
                if (sensorTest.counter >= 3) {
                    Log.d("PsensorTest", "PSensor once test " + sensorTest.counter + " success,final pass");
                    PsensorTest.showPass(sensorTest);
                    PsensorTest.markTestEnded(sensorTest);
                    // After a pass, the count, data and rule views are hidden and only the
                    // finished message stays visible.
                    sensorTest.countView.setVisibility(View.GONE);
                    sensorTest.dataView.setVisibility(View.GONE);
                    TextView rule = (TextView) sensorTest.findViewById(R.id.proximityrule);
                    rule.setVisibility(View.GONE);
                    TextView finished = (TextView) sensorTest.findViewById(R.id.proximitysensorfinished);
                    finished.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
