/*
 * A self-rescheduling vibration loop: each run vibrates and posts vibratorTest.repeatTask again on
 * vibratorTest.handler. The cycle keeps going while vibrator is non-null, and stops by not posting
 * again once it is null.
 */
package com.up.AutoTests;

final class VibrationRepeatTask implements Runnable {
    final VibratorTest vibratorTest;

    VibrationRepeatTask(VibratorTest vibratorTest) {
        this.vibratorTest = vibratorTest;
    }

    public final void run() {
        if (vibratorTest.vibrator != null) {
            // Vibrate for two seconds, then repeat after three
            vibratorTest.vibrator.vibrate(2000);
            // The next post comes 3000 ms after the start, which is 1000 ms after the 2000 ms
            // vibration ends.
            vibratorTest.handler.postDelayed(vibratorTest.repeatTask,3000);
        }
    }
}
