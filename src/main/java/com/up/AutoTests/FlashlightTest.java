/*
 * A key-driven flashlight check that reports its outcome through setResult. onCreate picks the
 * first back-facing camera that has a flash. Each up press then moves torchStep through four
 * steps: torch on, torch off, a finished screen, and a final report with result code 3. Back
 * pressed before the first up press reports RESULT_OK with step 1 instead. A full wake lock is
 * held between onStart and onStop, and onDestroy switches the torch off.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.device.DeviceInfo;

public class FlashlightTest extends Activity {
    /**
     * Passed to setResult by reportResult. It stays 4 unless the up-key sequence completes (3) or
     * back is pressed at step 0 (RESULT_OK).
     */
    private int resultCode = 4;
    private CameraManager cameraManager;
    /**
     * Stays null if no camera matches or the lookup throws. In that case setTorch returns at once,
     * but the on-screen steps still advance.
     */
    private String cameraId;
    /**
     * The value means: 0 before the first up press, 1 after the torch is turned on, 2 after it is
     * turned off, and 3 once the finished text is showing. An up press at 3 reports and finishes.
     */
    private int torchStep = 0;
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flashlighttest);
        TextView finishedText = (TextView) findViewById(R.id.finished);
        finishedText.setVisibility(View.GONE);
        TextView openflashlightText = (TextView) findViewById(R.id.openflashlight);
        openflashlightText.setVisibility(View.GONE);
        TextView closeflashlightText = (TextView) findViewById(R.id.closeflashlight);
        closeflashlightText.setVisibility(View.GONE);
        TextView textView = (TextView) findViewById(R.id.header);
        textView.setText(this.getResources().getText(R.string.imei).toString() + ":" + DeviceInfo.getImei(this));

        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // Use the first back-facing camera that has a flash unit
            String[] cameraIds = cameraManager.getCameraIdList();
            for (String id : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Either characteristic can come back null, so each one is null-checked before it
                // is unboxed.
                if (flashAvailable != null && flashAvailable && lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
        } catch (Throwable e) {
            // Catching Throwable keeps the activity usable with cameraId still null if the camera
            // service fails.
            Log.e("FlashlightTest", "Couldn't initialize.", e);
        }
    }
    @Override
    protected final void onDestroy() {
        // Turns the torch off before teardown so it does not stay lit when the test is left
        // mid-way. When the torch is already off, this simply sets it off again.
        setTorch(false);
        super.onDestroy();
    }
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Up and DPAD up both drive the sequence, one step per press.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (torchStep == 0) {
                setTorch(true);
                TextView openflashlightText = (TextView) findViewById(R.id.openflashlight);
                openflashlightText.setVisibility(View.VISIBLE);
                TextView backTest = (TextView) findViewById(R.id.BackTest);
                backTest.setVisibility(View.GONE);
                torchStep  = torchStep + 1;
            } else if (torchStep == 1) {
                setTorch(false);
                TextView openflashlightText = (TextView) findViewById(R.id.openflashlight);
                openflashlightText.setVisibility(View.GONE);
                TextView closeflashlightText = (TextView) findViewById(R.id.closeflashlight);
                closeflashlightText.setVisibility(View.VISIBLE);
                torchStep  = torchStep + 1;
            } else if (torchStep == 2) {
                TextView finishedText = (TextView) findViewById(R.id.finished);
                finishedText.setVisibility(View.VISIBLE);
                TextView closeflashlightText = (TextView) findViewById(R.id.closeflashlight);
                closeflashlightText.setVisibility(View.GONE);
                torchStep  = torchStep + 1;
            } else if (torchStep == 3) {
                resultCode = 3;
                // A completed run is reported as step 2, and reportResult also closes the
                // activity.
                reportResult(2);
                return true;
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Down keys are consumed and do nothing.
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back exits only before the torch has been switched on. Once the sequence has
            // started, back is swallowed.
            if (torchStep == 0) {
                resultCode = Activity.RESULT_OK;
                reportResult(1);
                return true;
            }
            return true;
        }
        // All other keys are consumed as well, so the system's default key handling never runs
        // here.
        return true;
    }
    @Override
    public final void onStart() {
        super.onStart();
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Acquired without a timeout, so it stays held until onStop releases it.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }
    @Override
    public final void onStop() {
        super.onStop();
        // Releasing only when the lock is held avoids the runtime exception a reference-counted
        // wake lock throws when it is released too often.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
    /**
     * Replaced with a new lock on every onStart.
     */
    private PowerManager.WakeLock wakeLock = null;

    public final void setTorch(boolean enabled) {
        // Locks on the activity so torch changes from different callers do not interleave.
        synchronized (this) {
            if (cameraId == null) {
                return;
            }
            try {
                // A CameraAccessException, for example when the camera is busy, is only logged.
                // The test screens advance whether or not the torch actually changed.
                cameraManager.setTorchMode(cameraId, enabled);
            } catch (CameraAccessException e) {
                Log.e("FlashlightTest", "Couldn't set torch mode", e);
            }
        }
    }

    /**
     * Puts the test class name and the step into the result intent under AutoTestCase and
     * AutoTestStep, returns resultCode, and finishes. Callers must set resultCode before calling.
     */
    public final void reportResult(int step) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("AutoTestCase", getClass().getName());
        bundle.putInt("AutoTestStep", step);
        intent.putExtras(bundle);
        setResult(resultCode, intent);
        finish();
    }
}
