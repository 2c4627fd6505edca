/*
 * Runnable that casts its untyped target according to mode. Mode 0 treats it as a
 * PreviewSurfaceCallback and opens the camera for that callback's activity. Any other mode treats
 * it as a Camera2Activity and sets immersive full-screen flags on fragmentContainer.
 */
package com.up.AutoTests;

import android.view.View;

final class SurfaceRunnable implements Runnable {
    public final int mode;
    /**
     * Its runtime type must match the mode, or run throws ClassCastException.
     */
    final Object target;

    public SurfaceRunnable(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                //surface创建后异步打开相机
                Camera2Activity.openCamera(((PreviewSurfaceCallback) this.target).cameraTest);
                return;
            default:
                ((Camera2Activity) this.target).fragmentContainer.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LOW_PROFILE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
