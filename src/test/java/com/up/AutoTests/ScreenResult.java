/*
 * Checks that a test screen finished and handed back the result AutoTests reads: the code, its own
 * fully qualified class name as the case, and the step. The tests of every screen share this
 * check.
 */
package com.up.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

/** The check every test screen's tests share: how a screen reports back to AutoTests. */
final class ScreenResult {

    /** The screen has finished with this code and step, as AutoTests reads them back. */
    static Intent assertResult(Activity activity, int code, int step) {
        String name = activity.getClass().getName();
        assertTrue(name + " finished", activity.isFinishing());
        assertEquals(name, code, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(name, data.getStringExtra("AutoTestCase"));
        assertEquals(name, step, data.getIntExtra("AutoTestStep", 0));
        return data;
    }
}
