/*
 * Disables the clicked view, then calls takePicture on the activity reached through the
 * CameraDeviceStateCallback.
 */
package com.up.AutoTests;

import android.view.View;

//定义拍照按钮监听
final class ViewDisableClickListener implements View.OnClickListener {

    final CameraDeviceStateCallback callback;

    ViewDisableClickListener(CameraDeviceStateCallback stateCallback) {
        this.callback = stateCallback;
    }

    @Override
    public final void onClick(View view) {
        // Nothing in this listener enables the view again.
        view.setEnabled(false);
        this.callback.cameraTest.takePicture();
    }
}
