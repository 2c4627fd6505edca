/*
 * Activity that drives the keyboard backlight for a pass or fail check by key. onCreate starts a
 * Timer running BrightnessToggleTask every 1000 ms after a 1000 ms delay, and brightness writes go
 * to the sysfs brightness node. Up or volume-up reports pass (3), volume-down reports fail (4),
 * and back reports -1 with step 1. A full wake lock is held from onResume to onStop, and onDestroy
 * cancels the timer and turns the light off.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;
import app.device.DeviceInfo;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Timer;

public class KeyLightTest extends Activity {
    int brightnessLevel = 0;
    int resultCode = 4;

    Timer timer;
    private PowerManager.WakeLock wakeLock = null;

    /* Writes the given value to the keyboard backlight brightness node. */
    static void writeBrightness(KeyLightTest test, String value) {
        // An IOException, as when the node is missing or not writable, is logged and swallowed, so
        // a failed write never stops the test.
        try {
            FileWriter fw = new FileWriter("/sys/class/leds/keyboard_light/brightness");
            fw.write(value);
            fw.close();
        } catch (IOException ex) {
            Log.e("KeyLightTest", "write device error");
            ex.printStackTrace();
        }
    }

    public final void reportResult(int step) {
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putString("AutoTestCase", getClass().getName());
        b.putInt("AutoTestStep", step);
        i.putExtras(b);
        Log.d("KeyLightTest", "------testResult = " + resultCode);
        setResult(resultCode, i);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_light_test);
        ((TextView) findViewById(R.id.header)).setText(getResources().getText(R.string.imei).toString() + ":"
                + DeviceInfo.getImei(this));
        timer = new Timer();
        // java.util.Timer runs the task on its own background thread, not the UI thread; onDestroy
        // cancels it.
        timer.schedule(new BrightnessToggleTask(this), 1000L, 1000L);
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        try {
            // Write "0" on exit, after the timer is cancelled, so the backlight is not left at the
            // last toggled value.
            FileWriter fw = new FileWriter("/sys/class/leds/keyboard_light/brightness");
            fw.write("0");
            fw.close();
        } catch (IOException ex) {
            Log.e("KeyLightTest", "write device error");
            ex.printStackTrace();
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("KeyLightTest", "onKeyDown event=" + event);
        // Back is checked first and always reports -1 with step 1.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            resultCode = -1;
            reportResult(1);
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_VOLUME_UP:
                resultCode = 3;
                reportResult(2);
                finish();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                resultCode = 4;
                reportResult(2);
                finish();
                return true;
            default:
                break;
        }

        // Keys not handled above return false, which leaves them to default handling.
        return false;
    }

    @Override
    protected final void onResume() {
        super.onResume();
        PowerManager power = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        // The lock is created on the first resume and kept, and it is acquired only if not
        // already held.
        if (this.wakeLock == null) {
            // FULL_WAKE_LOCK keeps the screen and keyboard backlight bright, so the system does
            // not dim the light under test.
            this.wakeLock = power.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
        }
        if (this.wakeLock == null || this.wakeLock.isHeld()) {
            return;
        }
        this.wakeLock.acquire();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Releases only if held, so a second stop without a resume does nothing; the lock object
        // is kept for the next resume.
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }
}
