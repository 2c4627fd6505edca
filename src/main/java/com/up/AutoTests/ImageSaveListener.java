/*
 * When the ImageReader has an image ready, passes the reader to Camera2Activity.saveImage and then
 * shows a long toast with the picture_saved string.
 */
package com.up.AutoTests;

import android.media.ImageReader;
import android.widget.Toast;

//图片保存后，弹窗提示
final class ImageSaveListener implements ImageReader.OnImageAvailableListener {

    final Camera2Activity cameraTest;

    ImageSaveListener(Camera2Activity activity) {
        this.cameraTest = activity;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        Camera2Activity.saveImage(cameraTest, reader);
        Toast.makeText(this.cameraTest, this.cameraTest.getResources().getString(R.string.picture_saved), Toast.LENGTH_LONG).show();
    }
}
