/*
 * Runs the shared camera test on camera "0" and, on a volume-key action, returns the test name and
 * step to the caller with the base activity's capture state as the result code.
 */
package com.up.AutoTests;

import android.content.Intent;
import android.os.Bundle;

public class BackCameraTest extends Camera2Activity {
    @Override
    protected final void onVolumeKeyAction(int step) {
    	Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("AutoTestCase", getClass().getName());
        bundle.putInt("AutoTestStep", step);
        intent.putExtras(bundle);
        // captureState from the base activity becomes the result code.
        setResult(captureState, intent);
    	finish();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
    	// Set before super.onCreate so the id is already in place while the base activity sets up.
    	cameraId = "0";
        super.onCreate(savedInstanceState);
    }
}
