/*
 * Drives the barometer, light, proximity, gyroscope, magnetic, g-sensor and hall cover screens
 * through their pass, fail, skip and missing-sensor runs. It also holds the static helpers that
 * the compass and proximity tests import. A screen is started with start, fed events with send,
 * keyed with key and moved through time with idle, and its state is read back with shown and
 * assertResult. All screens of a test share one SensorManager shadow, so a sensor added for one
 * screen is seen by the next, and an event reaches every listener still registered for that
 * sensor.
 */
package com.up.AutoTests;

import static com.up.AutoTests.ScreenResult.assertResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The sensor screens that AutoTests and SingleTest start: each driven from its start to its results. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.up.AutoTests")
public class SensorsJobsTest {
    /**
     * These are the three keys the screens answer to: volume up, volume down and back.
     */
    static final int UP = KeyEvent.KEYCODE_VOLUME_UP;
    static final int DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;
    static final int BACK = KeyEvent.KEYCODE_BACK;

    static <T extends Activity> T start(Class<T> cls) {
        Context context = RuntimeEnvironment.getApplication();
        // setup takes the screen through create, start, resume and visible, so its views can be
        // found as soon as it returns.
        return Robolectric.buildActivity(cls, new Intent(context, cls)).setup().get();
    }

    /** Robolectric keeps one sensor list and one listener table for every SensorManager. */
    static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    static Sensor add(int type) {
        // A sensor added after a screen starts still reaches it; the tests below add sensors
        // between start and the first UP.
        Sensor s = ShadowSensor.newInstance(type);
        shadowOf(sensors()).addSensor(s);
        return s;
    }

    /** Sends one event to the listeners registered for this sensor, as the framework does. */
    static void send(Sensor s, long timeNs, int accuracy, float... values) {
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s)
                .setValues(values).setAccuracy(accuracy).setTimestamp(timeNs).build(), s);
    }

    static void send(Sensor s, float... values) {
        // The defaults are timestamp 1 ns and accuracy 3, the high accuracy level.
        send(s, 1, 3, values);
    }

    static void key(Activity a, int code) {
        // Calls the screen's handler directly, with no window dispatch and no matching key up, so
        // only its onKeyDown logic runs.
        a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due, so
        // delayed posts and timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void barometerPassesOnSixChangesOnly() {
        BarometerSensorTest pass = start(BarometerSensorTest.class);
        // Each reading is 0.1 hPa above the last, 1000.1 through 1000.6, which makes six changes.
        Sensor p = add(Sensor.TYPE_PRESSURE);
        key(pass, UP);
        for (int i = 1; i <= 6; i++) {
            send(p, 1000f + i / 10f);
        }
        assertTrue(shown(pass, R.id.proximitysensorfinished));
        key(pass, UP);
        assertResult(pass, 3, 2);

        BarometerSensorTest fail = start(BarometerSensorTest.class);
        key(fail, UP);
        // A repeated 1000.1 and then 1000.2 give too few changes. BACK is ignored while reading,
        // and UP then records the fail.
        send(p, 1000.1f);
        send(p, 1000.1f);
        send(p, 1000.2f);
        key(fail, BACK);
        assertFalse("back ignored while reading", fail.isFinishing());
        key(fail, UP);
        assertResult(fail, 4, 2);
    }

    @Test
    public void lightPassesOnEightChangesOnly() {
        LightSensorTest pass = start(LightSensorTest.class);
        Sensor l = add(Sensor.TYPE_LIGHT);
        key(pass, UP);
        // Readings from 10 to 80 in steps of 10 give eight changes.
        for (int i = 1; i <= 8; i++) {
            send(l, i * 10f);
        }
        assertTrue(shown(pass, R.id.lightsesorfinished));
        key(pass, UP);
        assertResult(pass, 3, 2);

        LightSensorTest fail = start(LightSensorTest.class);
        key(fail, UP);
        // A single reading is not enough, so UP fails the screen.
        send(l, 10f);
        key(fail, UP);
        assertResult(fail, 4, 2);
    }

    @Test
    public void psensorPassesAfterThreeRoundsOfThreeChanges() {
        PsensorTest pass = start(PsensorTest.class);
        Sensor p = add(Sensor.TYPE_PROXIMITY);
        key(pass, UP);
        // Each round of far, near and far readings counts once, and the finished view stays hidden
        // until the third round.
        for (int round = 0; round < 3; round++) {
            assertFalse(shown(pass, R.id.proximitysensorfinished));
            send(p, 5f);
            send(p, 0f);
            send(p, 5f);
        }
        assertTrue(shown(pass, R.id.proximitysensorfinished));
        key(pass, UP);
        assertResult(pass, 3, 2);

        PsensorTest fail = start(PsensorTest.class);
        key(fail, UP);
        send(p, 5f);
        key(fail, UP);
        assertResult(fail, 4, 2);
    }

    private static void rotate(Sensor g, long uptimeNs, float rate) {
        // Sends fifty-one readings 100 ms apart after uptimeNs, the same rate in rad/s on all
        // three axes, which spans 5 s from first to last.
        for (int i = 1; i <= 51; i++) {
            send(g, uptimeNs + i * 100_000_000L, 3, rate, rate, rate);
        }
    }

    @Test
    public void gyroscopePassesWhenEachAxisTurnsFastEnough() {
        GyroscopeSensorTest pass = start(GyroscopeSensorTest.class);
        Sensor g = add(Sensor.TYPE_GYROSCOPE);
        key(pass, UP);
        rotate(g, 0, 1f); // 1 rad/s for 0.1 s is 5.7 degrees
        assertTrue(shown(pass, R.id.ContinueTest));
        key(pass, UP);
        assertResult(pass, 3, 2);

        GyroscopeSensorTest slow = start(GyroscopeSensorTest.class);
        key(slow, UP);
        // At 0.1 rad/s, or 0.57 degrees a step, no axis passes. UP is ignored and only DOWN
        // leaves, with a fail.
        rotate(g, 0, 0.1f);
        key(slow, UP);
        assertFalse("up ignored without a pass", slow.isFinishing());
        key(slow, DOWN);
        assertResult(slow, 4, 2);

        GyroscopeSensorTest skipped = start(GyroscopeSensorTest.class);
        // DOWN straight after start skips the screen with code 2.
        key(skipped, DOWN);
        assertResult(skipped, 2, 2);

        // Ten days after boot, 0.8 rad/s for 0.1 s is still 4.6 degrees.
        ActivityController<GyroscopeSensorTest> late = Robolectric.buildActivity(GyroscopeSensorTest.class).setup();
        key(late.get(), UP);
        // 864,000,000,000,000 ns is 864,000 s, or ten days, and at 0.8 rad/s the pass view stays
        // hidden.
        rotate(g, 864_000_000_000_000L, 0.8f);
        assertFalse(shown(late.get(), R.id.ContinueTest));
        // The controller was kept so that this screen can be paused, stopped and destroyed here.
        late.pause().stop().destroy();
        // The table is empty only if every gyroscope screen of this test has let its listener go,
        // this last one at destroy.
        assertTrue("listener left at destroy", shadowOf(sensors()).getListeners().isEmpty());
    }

    @Test
    public void magneticPassesAfterCalibrationAndFourDirections() {
        MagneticSensorTest pass = start(MagneticSensorTest.class);
        Sensor mag = add(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor acc = add(Sensor.TYPE_ACCELEROMETER);
        key(pass, UP);
        // Only this screen has registered so far, so index 0 is its listener. It gets accuracy 3
        // and then 51 steady readings.
        shadowOf(sensors()).getListeners().get(0).onAccuracyChanged(mag, 3);
        for (int i = 0; i < 51; i++) {
            send(mag, 20f, 20f, -40f);
        }
        // North-east, south-east, south-west, north-west with the device lying flat.
        float[][] quadrants = {{-20, 20, -40}, {-20, -20, -40}, {20, -20, -40}, {20, 20, -40}};
        for (float[] m : quadrants) {
            assertFalse(shown(pass, R.id.ContinueTest));
            send(mag, m);
            // Gravity of 9.81 on z keeps the device flat while each quadrant's field is read, and
            // the pass view shows only after the fourth quadrant.
            send(acc, 0f, 0f, 9.81f);
        }
        assertTrue(shown(pass, R.id.ContinueTest));
        key(pass, UP);
        assertResult(pass, 3, 2);

        MagneticSensorTest fail = start(MagneticSensorTest.class);
        key(fail, UP);
        // With no sensor events the screen never passes, so the second UP is ignored and DOWN
        // fails it.
        key(fail, UP);
        assertFalse("up ignored without a pass", fail.isFinishing());
        key(fail, DOWN);
        assertResult(fail, 4, 2);
    }

    @Test
    public void gsensorPassesThroughUprightSideAndFlat() {
        GsensorTest pass = start(GsensorTest.class);
        Sensor acc = add(Sensor.TYPE_ACCELEROMETER);
        // Half a second of clock passes before UP.
        idle(500);
        key(pass, UP);
        float[][] positions = {{0, 9.8f, 0}, {9.8f, 0, 0}, {0, 0, 9.8f}};
        int[] commands = {R.string.gsensorvertical, R.string.gsensorrotate, R.string.gsensorliedown};
        // Each position is sent eight times, half a second apart: upright on y, then on its side
        // on x, then flat on z. By the second reading the command for that stage is showing.
        for (int p = 0; p < 3; p++) {
            for (int i = 0; i < 8; i++) {
                send(acc, positions[p]);
                idle(500);
                if (i == 1) { // each stage holds for five polls
                    assertEquals(pass.getString(commands[p]), pass.commandText.getText().toString());
                }
            }
        }
        // One more second completes the last stage and sets finished, and a flat reading followed
        // by UP passes the screen.
        idle(1000);
        assertTrue(pass.finished);
        send(acc, 0f, 0f, 9.8f);
        key(pass, UP);
        assertResult(pass, 3, 2);

        GsensorTest early = start(GsensorTest.class);
        idle(500);
        key(early, UP);
        // Only the upright stage is held before UP, so the run fails with 4.
        send(acc, 0f, 9.8f, 0f);
        idle(2000);
        key(early, UP);
        assertResult(early, 4, 2);
    }

    private static void cover(boolean closed) {
        // Broadcasts the cover state as a boolean extra. idle(0) then runs the receiver, whose
        // delivery waits on the main looper.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.os.action.HALL_COVER_CHANGED").putExtra("cover", closed));
        idle(0);
    }

    @Test
    public void hallCoverPassesOnceClosedAndOpened() {
        HallCoverTest pass = start(HallCoverTest.class);
        Button passButton = pass.findViewById(R.id.id_test_pass);
        cover(true);
        // The pass button stays disabled while the cover is closed and becomes enabled once it
        // opens.
        assertFalse(passButton.isEnabled());
        cover(false);
        assertTrue(passButton.isEnabled());
        passButton.performClick();
        assertResult(pass, 3, 2);

        HallCoverTest fail = start(HallCoverTest.class);
        cover(true);
        cover(false);
        // The fail button still ends the screen with 4 after a full close and open.
        fail.findViewById(R.id.id_test_fail).performClick();
        assertResult(fail, 4, 2);
    }

    @Test
    public void missingSensorsFailAndLetBackLeave() {
        // No sensor is added in this test, so each of these screens finds none, and UP followed by
        // BACK leaves with -1 at step 1.
        Activity[] screens = {start(BarometerSensorTest.class), start(LightSensorTest.class),
                start(PsensorTest.class), start(GyroscopeSensorTest.class), start(MagneticSensorTest.class)};
        for (Activity a : screens) {
            key(a, UP);
            key(a, BACK);
            assertResult(a, -1, 1);
        }
        // With no readings, the g-sensor screen's second UP records a fail at step 2 instead of
        // -1.
        GsensorTest g = start(GsensorTest.class);
        idle(500);
        key(g, UP);
        idle(500);
        key(g, UP);
        assertResult(g, 4, 2);
    }
}
