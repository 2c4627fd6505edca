/*
 * Paints the whole compass screen from CompassTest's fields on every draw. headerText supplies two
 * header lines and sensorValues supplies the needle angle, so the view shows whatever those fields
 * hold at draw time. The needle paths are built once in the constructor and only transformed in
 * onDraw, while the paints are set up again on each draw.
 */
package com.up.AutoTests;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Draws header text and a red and black needle rotated by the azimuth in
 * compassTest.sensorValues[0].
 */
final class CompassTestView extends View {
    final CompassTest compassTest;
    private Paint northPaint = new Paint();
    private Paint southPaint = new Paint();
    private Paint textPaint = new Paint();
    private Path northArrow = new Path(), southArrow = new Path();


    public CompassTestView( CompassTest test, Context context) {
        super(context);
        compassTest = test;

        // Both arrows are built around the origin, with tips at y -70 and y 70 on a 20 pixel base
        // at y 0. onDraw therefore only needs translate and rotate.
        northArrow.moveTo(0, -70);
        northArrow.lineTo(-10, 0);
        northArrow.lineTo(10, 0);
        northArrow.close();
                
        
        southArrow.moveTo(0, 70);
        southArrow.lineTo(-10, 0);
        southArrow.lineTo(10, 0);
        southArrow.close();
    }

    /**
     * These overrides only call through to View and add no registration of their own.
     */
    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
		Paint paint2 = northPaint;
		Paint paint3 = southPaint;
		Paint paint = textPaint;
        // Opaque blue background in ARGB. The needle paints below use opaque red and opaque black.
        canvas.drawColor(0xFF0000FF);

        paint2.setAntiAlias(true);
        paint2.setColor(0xFFFF0000);
        paint2.setStyle(Paint.Style.FILL);

        paint3.setAntiAlias(true);
        paint3.setColor(0xFF000000);
        paint3.setStyle(Paint.Style.FILL);
        
        // cx and cy are integer halves, so on an odd width the pivot sits half a pixel left of the
        // true centre.
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int cx = width / 2;
        int cy = height / 2;
        // The label is split in two lines: characters 0 to 19, and everything from index 21. For a
        // 30 character label, t2 has 20 characters and t1 has 9.
        String t1=compassTest.headerText.substring(21);
        String t2=compassTest.headerText.substring(0, 20);
		// Text size 20 with baselines 30 pixels apart keeps the three header lines separate. The
		// footer lines sit at fixed y values 400 and 420, whatever the screen height.
		paint.setTextSize(20);
		paint.setColor(0xffffffff);
        canvas.drawText(
        		getResources().getText(R.string.app_name).toString(),
        		0,
        		30,
        		paint
        );
        canvas.drawText(
        		t2,
        		0,
        		60,
        		paint
        );
        canvas.drawText(
        		t1,
        		0,
        		90,
        		paint
        );

        canvas.drawText(
        		getResources().getText(R.string.compasstestfinished).toString(),
        		0,
        		400,
        		paint
        );
        canvas.drawText(
        		getResources().getText(R.string.ContinueTest).toString(),
        		0,
        		420,
        		paint
        );

        
        // save and restore bracket the translate and rotate, so the transform does not carry over
        // into later drawing on the same canvas.
        canvas.save();
        
        // Moves the origin to the canvas centre so the arrows pivot there.
        canvas.translate(cx, cy);
        // Before the first sensor reading, sensorValues is null and the needle is drawn unrotated,
        // with north pointing up.
        if (compassTest.sensorValues != null) {
        	// The negative azimuth keeps the north arrow pointing north while the device turns. An
        	// azimuth of 90 turns the canvas 90 degrees counterclockwise.
        	canvas.rotate(-compassTest.sensorValues[0]);
        }
        
        canvas.drawPath(northArrow,northPaint);
        canvas.drawPath(southArrow,southPaint);
        canvas.restore();
    }

}
