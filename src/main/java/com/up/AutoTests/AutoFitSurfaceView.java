/*
 * A SurfaceView that, once given a target size, measures itself to keep that width-to-height ratio
 * and fixes the surface buffer to that size. When the offered space is taller than wide, the ratio
 * is inverted. Until setAspectRatio is called the ratio is 0, and the view takes exactly the size
 * it is offered.
 */
package com.up.AutoTests;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;

public class AutoFitSurfaceView extends SurfaceView {
    private float aspectRatio;

    public AutoFitSurfaceView(Context context) {
        super(context);
        aspectRatio = 0.0f;
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        aspectRatio = 0.0f;
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        aspectRatio = 0.0f;
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        aspectRatio = 0.0f;
    }

    public final void setAspectRatio(int width, int height) {
        // A negative size is only logged, and the method goes on to use it.
        if (width < 0 || height < 0) {
            Log.e("SSS", "Size cannot be negative");
        }

        // A height of 0 gives an infinite ratio, or NaN when the width is also 0.
        aspectRatio = (float) width / (float) height;
        getHolder().setFixedSize(width, height);
        requestLayout();
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (aspectRatio == 0.0f) {
            setMeasuredDimension(width, height);
        } else {

            int newWidth;
            int newHeight;
            // Example: setAspectRatio(640, 480) gives 1.333; with a 1080x1920 spec the width is
            // less than the height, so actualRatio is 0.75.
            float actualRatio = width > height ? aspectRatio : 1 / aspectRatio;
            // Continuing: 1080 < 1920*0.75 = 1440, so the view measures 1440x1920, filling the
            // height and growing past the offered width instead of leaving bars.
            if (width < height * actualRatio) {
                newHeight = height;
                newWidth = (int) (height * actualRatio);
            } else {
                newWidth = width;
                newHeight = (int) (width / actualRatio);
            }
            Log.d("SSS", "Measured dimensions set: " + newWidth + " x " + newHeight);
            setMeasuredDimension(newWidth, newHeight);
        }
    }

}
