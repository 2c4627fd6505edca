/*
 * A front-camera variant of the Camera2Activity test. It sets the inherited cameraId to "1", and
 * when the volume-key step ends it returns captureState as the result code.
 */
package com.up.AutoTests;

import android.content.Intent;
import android.os.Bundle;

public class FrontCameraTest extends Camera2Activity {
	@Override
	protected final void onVolumeKeyAction(int step) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("AutoTestCase", getClass().getName());
		bundle.putInt("AutoTestStep", step);
		intent.putExtras(bundle);
		setResult(captureState, intent);
		finish();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the value is already in place while the base onCreate
		// runs.
		cameraId = "1";
		super.onCreate(savedInstanceState);
	}
}
