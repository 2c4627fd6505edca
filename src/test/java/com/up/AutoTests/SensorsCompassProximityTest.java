/*
 * Drives the compass, compass calibration, compass self test, proximity and proximity pre-check
 * screens from start to result, using the SensorsJobsTest helpers to register sensors, send
 * events, press keys and move the main looper clock. Each test starts several screens in turn
 * against the one shared sensor list, so a later screen sees sensors added for an earlier one.
 * Every screen is checked with assertResult. By the test names, 3 is a pass, 4 a fail and 2 a
 * skip, while -1 comes from back, from a missing sensor and from every CompassCalibration run.
 */
package com.up.AutoTests;

import static com.up.AutoTests.SensorsJobsTest.BACK;
import static com.up.AutoTests.SensorsJobsTest.DOWN;
import static com.up.AutoTests.SensorsJobsTest.UP;
import static com.up.AutoTests.SensorsJobsTest.add;
import static com.up.AutoTests.ScreenResult.assertResult;
import static com.up.AutoTests.SensorsJobsTest.idle;
import static com.up.AutoTests.SensorsJobsTest.key;
import static com.up.AutoTests.SensorsJobsTest.send;
import static com.up.AutoTests.SensorsJobsTest.sensors;
import static com.up.AutoTests.SensorsJobsTest.shown;
import static com.up.AutoTests.SensorsJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The compass and proximity screens, which no menu starts: each is started by its own intent. The
 * self test and the proximity pre-check read sysfs files a host cannot hold, so only their failure
 * paths run here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.up.AutoTests")
public class SensorsCompassProximityTest {

    /** The screen's own listener (listeners of screens that never unregister stay in the table). */
    private static SensorEventListener listenerOf(CompassTest a) {
        // The listener table is shared by every screen a test starts, so the loop picks the
        // CompassListener whose compassTest is this screen rather than the first one.
        for (SensorEventListener l : shadowOf(sensors()).getListeners()) {
            if (l instanceof CompassListener && ((CompassListener) l).compassTest == a) {
                return l;
            }
        }
        throw new AssertionError("no listener registered");
    }

    @Test
    public void compassPassesOnlyWhenCalibrated() {
        // The sensors are added before any screen starts and stay for all four screens below.
        add(Sensor.TYPE_ACCELEROMETER);
        add(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor o = add(Sensor.TYPE_ORIENTATION);

        CompassTest pass = start(CompassTest.class);
        // The first UP begins the reading. The listener then gets accuracy 3, the high level, and
        // a 90 degree reading, which lands in sensorValues[0].
        key(pass, UP);
        listenerOf(pass).onAccuracyChanged(o, 3);
        send(o, 90f, 0f, 0f);
        assertEquals(90f, pass.sensorValues[0], 0f);
        // Now that it is calibrated, the second UP puts the needle view on screen. Drawing it into
        // an offscreen 480 by 800 bitmap runs its drawing code without a display.
        key(pass, UP);
        assertTrue("needle shown", pass.compassView.isAttachedToWindow());
        pass.compassView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        key(pass, UP);
        // The third UP passes the screen with code 3 at step 2.
        assertResult(pass, 3, 2);

        CompassTest lingered = start(CompassTest.class);
        key(lingered, UP);
        listenerOf(lingered).onAccuracyChanged(o, 3);
        key(lingered, UP);
        // Sixty-one seconds after it calibrated and showed the needle, accuracy falls to 1, and
        // the next UP fails the screen with 4. Having been calibrated once is not enough to pass.
        idle(61_000);
        listenerOf(lingered).onAccuracyChanged(o, 1); // the needle has replaced the layout
        key(lingered, UP);
        assertResult(lingered, 4, 2);

        // With no accuracy report the screen never calibrates, and the second UP fails it.
        CompassTest uncalibrated = start(CompassTest.class);
        key(uncalibrated, UP);
        key(uncalibrated, UP);
        assertResult(uncalibrated, 4, 2);

        CompassTest timedOut = start(CompassTest.class);
        key(timedOut, UP);
        // A minute with no calibration, followed by a low accuracy report, shows the finished
        // text, and UP then fails the screen.
        idle(61_000);
        listenerOf(timedOut).onAccuracyChanged(o, 1);
        assertTrue(shown(timedOut, R.id.compasstestfinished));
        key(timedOut, UP);
        assertResult(timedOut, 4, 2);
    }

    @Test
    public void compassCalibrationShowsTheNeedleOnceCalibrated() {
        // CompassCalibration always reports -1 (its code has no pass); a minute uncalibrated shows the failure.
        CompassCalibration missing = start(CompassCalibration.class);
        // No sensor has been added yet, so this run has nothing to read, and two UPs still end it
        // with -1 at step 2.
        key(missing, UP);
        key(missing, UP);
        assertResult(missing, -1, 2);

        add(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = add(Sensor.TYPE_MAGNETIC_FIELD);
        add(Sensor.TYPE_ORIENTATION);

        CompassCalibration stale = start(CompassCalibration.class);
        // Sixty-one seconds on, a magnetic event at accuracy 1 with timestamp 1 ns shows the
        // failure text.
        idle(61_000);
        send(mag, 1L, 1, 50f, 50f, 50f);
        TextView finished = stale.findViewById(R.id.compasstestfinished);
        assertTrue(shown(stale, R.id.compasstestfinished));
        assertTrue(finished.getText().toString().startsWith(stale.getString(R.string.compassCalibrationfailed)));
        key(stale, UP);
        key(stale, UP);
        assertResult(stale, -1, 2);

        CompassCalibration a = start(CompassCalibration.class);
        // A reading of 20 on each axis at the default accuracy 3 sets calibrated before any key is
        // pressed, and one UP then shows the calibration needle.
        send(mag, 20f, 20f, 20f);
        assertTrue(a.calibrated);
        key(a, UP);
        assertTrue("needle shown", a.calibrationView.isAttachedToWindow());
        a.calibrationView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        key(a, UP);
        assertResult(a, -1, 2);
    }

    @Test
    public void compassSelfTestFailsWithoutTheHardwareCheck() {
        CompassSelfTest a = start(CompassSelfTest.class);
        // Half a second of clock passes before UP. With no sysfs file on the host, the check shows
        // the failure view and not the finished one.
        idle(500);
        key(a, UP);
        assertTrue(shown(a, R.id.compassselftest_failed));
        assertFalse(shown(a, R.id.compassselftest_finished));
        key(a, UP);
        // After the failed check only DOWN leaves the screen, and it records a fail.
        assertFalse("up ignored after a failed check", a.isFinishing());
        key(a, DOWN);
        assertResult(a, 4, 2);

        CompassSelfTest skipped = start(CompassSelfTest.class);
        idle(500);
        // DOWN before any UP skips the screen with code 2.
        key(skipped, DOWN);
        assertResult(skipped, 2, 2);
    }

    @Test
    public void proximityPassesOnLightAndDistanceReadings() {
        Sensor light = add(Sensor.TYPE_LIGHT);
        Sensor prox = add(Sensor.TYPE_PROXIMITY);

        ProximityTest pass = start(ProximityTest.class);
        // After UP, 1.5 s of clock brings the countdown to T-29s left.
        idle(500);
        key(pass, UP);
        idle(1500);
        assertEquals("T-29s left", ((TextView) pass.findViewById(R.id.proximitycount)).getText().toString());
        // Light goes from 70 down to 10, three proximity readings of 5 follow, and light returns
        // to 70. This sequence shows the pass view.
        send(light, 70f);
        send(light, 10f);
        for (int i = 0; i < 3; i++) {
            send(prox, 5f);
        }
        send(light, 70f);
        assertTrue(shown(pass, R.id.proximitypass));
        idle(500);
        key(pass, UP);
        assertResult(pass, 3, 2);

        ProximityTest timedOut = start(ProximityTest.class);
        idle(500);
        key(timedOut, UP);
        // Thirty seconds with no readings runs the countdown out and shows the failure, and DOWN
        // then records a fail.
        idle(30_000);
        assertTrue(shown(timedOut, R.id.proximityfailed));
        key(timedOut, DOWN);
        assertResult(timedOut, 4, 2);
    }

    @Test
    public void proximityPreCheckFailsWithoutARawCode() {
        add(Sensor.TYPE_PROXIMITY);
        PreProximityTest a = start(PreProximityTest.class);
        idle(500);
        key(a, UP);
        idle(1500);
        // Without a raw code the check fails after the same 1.5 s, and back then ends the screen
        // with -1 at step 1.
        assertTrue(shown(a, R.id.proximityfailed));
        idle(500);
        key(a, BACK);
        assertResult(a, -1, 1);

        PreProximityTest skipped = start(PreProximityTest.class);
        idle(500);
        key(skipped, DOWN);
        // For this skip only the code and step are checked, not the case name or whether the
        // screen is finishing.
        assertEquals(2, shadowOf(skipped).getResultCode());
        assertEquals(2, shadowOf(skipped).getResultIntent().getIntExtra("AutoTestStep", 0));
    }
}
