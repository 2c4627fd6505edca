/*
 * A Handler bound to a given Looper that keeps its SmartPaActivity only through a WeakReference.
 * getActivity returns null once the activity has been collected.
 */
package com.up.AutoTests;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public class WeakActivityHandler extends Handler {
    protected WeakReference<SmartPaActivity> activityRef;

    WeakActivityHandler(SmartPaActivity activity, Looper looper) {
        super(looper);
        this.activityRef = new WeakReference<>(activity);
    }

    protected final SmartPaActivity getActivity() {
        return this.activityRef.get();
    }
}
