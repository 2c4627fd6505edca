package com.up.AutoTests;

import android.content.Intent;
import android.os.Bundle;

public class BackCameraTest extends Camera2Activity {
    @Override
    protected final void onVolumeKeyAction(int volumeMask) {
    	Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("AutoTestCase", getClass().getName());
        bundle.putInt("AutoTestStep", volumeMask);
        intent.putExtras(bundle);
        // captureState from the base activity becomes the result code, and the volume mask is sent
        // as the step.
        setResult(captureState, intent);
    	finish();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
    	// Set before super.onCreate so the value is in place while the base onCreate runs.
    	cameraId = "0";
        super.onCreate(savedInstanceState);
    }
}
