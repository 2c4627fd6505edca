/*
 * Touch events feed points into traceTo and markCell, which set cells in the covered grid and
 * count each cell once in coveredCount. After each handled event, onTouchEvent asks for a redraw
 * and calls finishTest once the count reaches every cell. onDraw reads the same grid and the
 * shared trace path, so a drawn frame shows the cells counted so far. markCell divides by the
 * view's width and height, so marking only works once the view has been laid out.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * Full-screen touch test. The screen is split into a grid of cells; the finger's trace is drawn
 * and every cell it crosses is marked. Once all cells are marked, the hosting activity gets
 * result=true with code 1 and finishes.
 */
public class CustomView extends View {
    /**
     * COLUMNS and ROWS size both the covered array and the completion target, 6 × 10 = 60 cells.
     */
    private static final int COLUMNS = 6;
    private static final int ROWS = 10;

    /**
     * Indexed [row][column]. A cell, once set, is never cleared, so coveredCount only grows.
     */
    private final boolean[][] covered = new boolean[ROWS][COLUMNS];
    private int coveredCount = 0;
    private final Path trace = new Path();
    private final Paint tracePaint = new Paint();
    private final Paint cellPaint = new Paint();
    /**
     * lastX and lastY hold the previous trace point, which is where the next segment in traceTo
     * starts.
     */
    private float lastX;
    private float lastY;
    /**
     * Keeps finishTest from running more than once, even if events keep arriving after completion.
     */
    private boolean finished = false;

    public CustomView(Context context) {
        super(context);
        tracePaint.setAntiAlias(true);
        tracePaint.setColor(Color.BLUE);
        tracePaint.setStyle(Paint.Style.STROKE);
        tracePaint.setStrokeWidth(4);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture starts its own subpath, so no line joins the end of one stroke
                // to the start of the next.
                trace.moveTo(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                markCell(lastX, lastY);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Points batched into one MOVE event are replayed in order before the current one,
                // so the trace and the marking follow the finger instead of jumping between
                // batches.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    traceTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                traceTo(event.getX(), event.getY());
                break;
            default:
                // Other actions, such as CANCEL or extra pointers, are consumed without marking or
                // redrawing.
                return true;
        }
        invalidate();
        // Checked after every handled event, DOWN included, because a single touch can mark the
        // last cell.
        if (coveredCount == ROWS * COLUMNS) {
            finishTest();
        }
        return true;
    }

    // Marks every cell on the straight segment from the last point, so a fast swipe leaves no gaps
    private void traceTo(float x, float y) {
        trace.lineTo(x, y);
        // The sample step is half the smaller cell side, and at least 1 pixel. On a 1080 × 1920
        // view the cells are 180 × 192, so the step is 90 and no sample can skip over a cell.
        float step = Math.max(1f, Math.min(getWidth() / (float) COLUMNS, getHeight() / (float) ROWS) / 2);
        // A 450 pixel move gives ceil(450 / 90) = 5 samples. A zero-length move gives 0, and the
        // loop does not run.
        int steps = (int) Math.ceil(Math.hypot(x - lastX, y - lastY) / step);
        for (int i = 1; i <= steps; i++) {
            // i starts at 1 because the segment's start was already marked by the previous call.
            // The last sample lands exactly on the end point.
            markCell(lastX + (x - lastX) * i / steps, lastY + (y - lastY) * i / steps);
        }
        // Needed when steps is 0, where the loop marks nothing.
        markCell(x, y);
        lastX = x;
        lastY = y;
    }

    private void markCell(float x, float y) {
        // Before layout the width or height is 0. Returning here avoids dividing by zero and
        // leaves the grid untouched.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // Maps x to a column by proportion and clamps it into 0..COLUMNS - 1. With width 1080, x =
        // 500 gives 500 × 6 / 1080 = 2.77, so column 2. x = 1080 would give 6, which is clamped to
        // 5.
        int column = Math.min(COLUMNS - 1, Math.max(0, (int) (x * COLUMNS / getWidth())));
        int row = Math.min(ROWS - 1, Math.max(0, (int) (y * ROWS / getHeight())));
        // Only the first visit to a cell counts, so crossing it again leaves coveredCount
        // unchanged.
        if (!covered[row][column]) {
            covered[row][column] = true;
            coveredCount++;
        }
    }

    private void finishTest() {
        if (finished) {
            return;
        }
        finished = true;
        // The cast requires the view to be created with an Activity as its context. Code 1 and the
        // result extra go back through setResult before finish.
        Activity activity = (Activity) getContext();
        Intent intent = new Intent();
        intent.putExtra("result", true);
        activity.setResult(1, intent);
        activity.finish();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        float cellWidth = getWidth() / (float) COLUMNS;
        float cellHeight = getHeight() / (float) ROWS;
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                // Covered cells are filled green and the rest outlined in grey. The trace is drawn
                // afterwards, so it stays on top.
                cellPaint.setStyle(covered[row][column] ? Paint.Style.FILL : Paint.Style.STROKE);
                cellPaint.setColor(covered[row][column] ? Color.GREEN : Color.GRAY);
                canvas.drawRect(column * cellWidth, row * cellHeight, (column + 1) * cellWidth,
                        (row + 1) * cellHeight, cellPaint);
            }
        }
        canvas.drawPath(trace, tracePaint);
    }
}
