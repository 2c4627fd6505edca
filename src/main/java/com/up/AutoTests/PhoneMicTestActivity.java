package com.up.AutoTests;

import android.app.Activity;

/**
 * Holds the PhoneMicTest it was built with; ready starts out false.
 */
public final class PhoneMicTestActivity extends Activity {
    public boolean ready;
    final PhoneMicTest test;

    public PhoneMicTestActivity(PhoneMicTest test) {
        this.test = test;
    }
}
