/*
 * Capture callback whose three overrides each switch on mode, do nothing in either branch, and
 * then pass the event to the base CameraCaptureSession.CaptureCallback, so every mode behaves the
 * same.
 */
package com.up.AutoTests;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

//拍照回调，仅调用父类实现
final class CaptureCallbackWrapper extends CameraCaptureSession.CaptureCallback {
    /**
     * Case 0 and the default branch are both empty in every override, so no value of mode changes
     * what happens.
     */
    public final int mode;

    public CaptureCallbackWrapper(int callbackMode) {
        super();
        this.mode = callbackMode;
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        switch (this.mode) {
            case 0: {
                break;
            }
            default: {
            }
        }

        // The event is handed to the base callback only after the switch, and the same order holds
        // in the other two overrides.
        super.onCaptureCompleted(session, request, result);
    }

    @Override
    public final void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        switch (this.mode) {
            case 0: {
                break;
            }
            default: {
            }
        }

        super.onCaptureProgressed(session, request, partialResult);
    }

    @Override
    public final void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
        switch (this.mode) {
            case 0: {
                break;
            }
            default: {
            }
        }

        super.onCaptureStarted(session, request, timestamp, frameNumber);
    }
}
