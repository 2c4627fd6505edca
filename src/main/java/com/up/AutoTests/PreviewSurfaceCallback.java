/*
 * Once the preview surface exists, picks a preview resolution from the camera's SurfaceHolder
 * output sizes, capped at the screen size or 1920x1080. It then sets the surface view's aspect
 * ratio to that size and posts the camera opening to the view's queue. Sizes are sorted by pixel
 * count, and the last one that fits inside the cap is chosen.
 */
package com.up.AutoTests;

import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.SurfaceHolder;

//Surfaceview回调
final class PreviewSurfaceCallback implements SurfaceHolder.Callback {
    final Camera2Activity cameraTest;

    PreviewSurfaceCallback(Camera2Activity activity) {
        this.cameraTest = activity;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    //surface创建后回调
    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        Display display = cameraTest.surfaceView.getDisplay();
        Point point = new Point();
        display.getRealSize(point);
        //预览尺寸最大为1920X1080，屏幕更小时取屏幕尺寸
        PreviewSize maxSize;
        // The screen's longer side is compared with 1920 and its shorter with 1080, in either
        // orientation. If either reaches the cap, the full 1920x1080 cap is used; otherwise a
        // 720x1280 screen gets 1280x720, because PreviewSize puts the longer side first.
        if (Math.max(point.x, point.y) >= 1920 || Math.min(point.x, point.y) >= 1080) {
            maxSize = new PreviewSize(1920, 1080);
        } else {
            maxSize = new PreviewSize(point.x, point.y);
        }
        Log.i(cameraTest.tag, "maxSize size" + maxSize);
        // The sizes come from the cameraCharacteristics that the activity must already hold when
        // the surface is created.
        Size[] sizes = cameraTest.cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceHolder.class);

        //用冒泡法对所有分辨率排序
        for (int i = 0; i < sizes.length; i++) {
            for (int j = 0; j < sizes.length - 1 - i; j++) {
                // Sorts ascending by area, and sizes of equal area keep their order because only a
                // strictly larger area swaps.
                if (sizes[j].getHeight() * sizes[j].getWidth() > sizes[j + 1].getWidth() * sizes[j + 1].getHeight()) {
                    Size temp = sizes[j];
                    sizes[j] = sizes[j + 1];
                    sizes[j + 1] = temp;
                }
            }
        }

        for (Size s : sizes) {
            Log.i(cameraTest.tag, "sorted size" + s);
        }
        //从样本中选择小于maxsize的最大分辨率。
        Size selectedSize = sizes[0];
        for (Size s : sizes) {
            if (s.getWidth() <= maxSize.width && s.getHeight() <= maxSize.height) {
                selectedSize = s;
            }
        }
        Log.i(cameraTest.tag, "selectSize size" + selectedSize);

        Log.i(cameraTest.tag, "previewSize.w=" + selectedSize.getWidth() + ",previewSize.h=" + selectedSize.getHeight());
        cameraTest.surfaceView.setAspectRatio(selectedSize.getWidth(), selectedSize.getHeight());
        //异步打开相机
        cameraTest.surfaceView.post(new SurfaceRunnable(this, 0));
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {

    }
}
