/*
 * Draws a compass screen: a blue background, three lines of fixed text, and a needle made of a red
 * north triangle and a black south triangle centered on the canvas. When calibration.azimuthValues
 * is present, the needle is turned by its first value negated; otherwise it points straight up.
 * The owning CompassCalibration supplies the angle and imeiLabel, and nothing in this class asks
 * for a redraw.
 */
package com.up.AutoTests;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class CompassView extends View  {
    final CompassCalibration calibration;
    private Paint northPaint = new Paint();
    private Paint southPaint = new Paint();
    private Paint textPaint  = new Paint();
    private Path northPath = new Path();
    private Path southPath = new Path();

    public CompassView(CompassCalibration compasscalibration, Context context) {
        super(context);
        calibration = compasscalibration;
        // The paths are built around the origin, each tip 70 px from the center, so onDraw only
        // has to translate to the canvas center and rotate.
        northPath.moveTo(0, -70);
        northPath.lineTo(-10, 0);
        northPath.lineTo(10, 0);
        northPath.close();
        southPath.moveTo(0, 70);
        southPath.lineTo(-10, 0);
        southPath.lineTo(10, 0);
        southPath.close();
    }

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
        Paint p1 = northPaint;
        Paint p2 = southPaint;
        Paint p3 = textPaint;
        canvas.drawColor(Color.BLUE);
        p1.setAntiAlias(true);
        p1.setColor(Color.RED);
        p1.setStyle(android.graphics.Paint.Style.FILL);
        p2.setAntiAlias(true);
        p2.setColor(Color.BLACK);
        p2.setStyle(android.graphics.Paint.Style.FILL);
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int cx = w / 2;
        int cy = h / 2;
        // Needs imeiLabel to hold at least 21 characters; a shorter one makes substring throw
        // StringIndexOutOfBoundsException during drawing.
        final String name = calibration.imeiLabel.substring(20+1);
        final String imei = calibration.imeiLabel.substring(0, 20);
        p3.setTextSize(20);
        p3.setColor(Color.WHITE);
        canvas.drawText(getResources().getText(R.string.compass_calibration_app_name).toString(), 0, 30, p3);
        // Text positions are fixed pixel offsets and do not scale with the canvas size.
        canvas.drawText(getResources().getText(R.string.compasstestfinished_is).toString(), 0, 400, p3);
        canvas.drawText(getResources().getText(R.string.ContinueTest_exit).toString(), 0, 420, p3);
        // save and restore keep the translate and rotate from affecting anything drawn later.
        canvas.save();
        canvas.translate(cx, cy);
        if (calibration.azimuthValues != null) {
            // Canvas.rotate turns clockwise in degrees, so the azimuth is negated; a value of 90
            // turns the needle 90 degrees counterclockwise.
            canvas.rotate(-calibration.azimuthValues[0]);
        }
        canvas.drawPath(northPath, northPaint);
        canvas.drawPath(southPath, southPaint);
        canvas.restore();
    }
}
