/*
 * Handles the outcome of configuring a capture session for Camera2Activity. On failure it logs and
 * sets captureState to 4. On success it stores the session, sets continuous-picture autofocus and
 * auto-flash exposure, and starts a repeating request with captureCallback on cameraHandler.
 */
package com.up.AutoTests;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;

final class SessionStateCallback extends CameraCaptureSession.StateCallback {

    //CameraSession状态

    final Camera2Activity cameraTest;

    SessionStateCallback(Camera2Activity ctx) {
        super();
        this.cameraTest = ctx;
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        Log.e(this.cameraTest.tag, "mSessionPreviewStateCallback onConfigureFailed");
        this.cameraTest.captureState = 4;
        //配置失败时状态赋值为4
    }

    //会话配置完成后开始重复预览请求
    @Override
    public final void onConfigured(CameraCaptureSession session) {
        Log.d(this.cameraTest.tag, "mSessionPreviewStateCallback onConfigured");
        this.cameraTest.captureSession = session;
        try {
            // Both controls are set on the shared requestBuilder before build(), so the repeating
            // request carries them, and so does any later build from the same builder.
            this.cameraTest.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            this.cameraTest.requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            session.setRepeatingRequest(this.cameraTest.requestBuilder.build(),
                    this.cameraTest.captureCallback, this.cameraTest.cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            Log.e(this.cameraTest.tag, "set preview builder failed." + e.getMessage());
        }
    }
}
