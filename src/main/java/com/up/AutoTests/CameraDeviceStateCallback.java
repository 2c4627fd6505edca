/*
 * Reacts to camera device events for a Camera2Activity. On open it stores the device, attaches the
 * capture button listener and starts a capture session. On disconnect it closes the camera, and on
 * error it also sets captureState to 4.
 */
package com.up.AutoTests;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.util.Log;

//Camera设备状态
final class CameraDeviceStateCallback extends CameraDevice.StateCallback {
    final Camera2Activity cameraTest;

    CameraDeviceStateCallback(Camera2Activity ctx) {
        super();
        this.cameraTest = ctx;
    }

    //设备断开连接
    @Override
    public final void onDisconnected(CameraDevice cameraDevice) {
        Log.d(this.cameraTest.tag, "openCamera onDisconnected called");
        this.cameraTest.closeCamera();
    }

    //设备有错误
    @Override
    public final void onError(CameraDevice camera, int error) {
        Log.d(this.cameraTest.tag, "openCamera occurs Error!");
        this.cameraTest.closeCamera();
        this.cameraTest.captureState = 4;
        //出错时状态赋值为4
    }

    //设备打开
    @Override
    public final void onOpened(CameraDevice camera) {
        Log.d(this.cameraTest.tag, "deviceStateCallback:camera was opend.");
        this.cameraTest.cameraDevice = camera;
        // The listener is attached only after cameraDevice is stored on the line above, so a click
        // handled by it sees an opened device.
        this.cameraTest.captureButton.setOnClickListener(new ViewDisableClickListener(this));
        try {
            Camera2Activity.createCaptureSession(this.cameraTest);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
