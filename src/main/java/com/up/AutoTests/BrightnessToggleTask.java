/*
 * Timer task that logs and writes the key-light test's brightness level on each run, then replaces
 * the level with 255 minus itself.
 */
package com.up.AutoTests;

import android.util.Log;

import java.util.TimerTask;

final class BrightnessToggleTask extends TimerTask {
    final KeyLightTest test;

    BrightnessToggleTask(KeyLightTest keyLightTest)
    {
        super();
        test = keyLightTest;
    }

    @Override
    public final void run() {
            Log.i("KeyLightTest", "write val mCurrentBrightness=" + test.brightnessLevel);
            KeyLightTest.writeBrightness(test, "" + test.brightnessLevel);
            // Runs alternate between two values: 0 becomes 255, then 0 again.
            test.brightnessLevel = 255 - test.brightnessLevel;
    }
}
