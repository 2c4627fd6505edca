/*
 * Re-enables the capture button of a Camera2Activity when the handler gets a message whose what is
 * 1. Other messages are ignored.
 */
package com.up.AutoTests;

import android.os.Handler;
import android.os.Message;

final class EnableButtonHandler extends Handler {
    final Camera2Activity owner;

    EnableButtonHandler(Camera2Activity owner) {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
            case 1:
                // The view is changed on the thread of this handler's looper, which is the thread
                // that created the handler.
                this.owner.captureButton.setEnabled(true);
            default:
        }
    }
}
