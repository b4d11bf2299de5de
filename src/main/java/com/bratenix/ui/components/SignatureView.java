/*
 * Captures a freehand signature drawn with one finger. Each stroke is built as a smoothed path
 * shown live on top of an offscreen bitmap, and when the finger lifts the path is painted into
 * that bitmap and cleared. onDraw always draws the bitmap first and then any stroke in progress,
 * so the bitmap must already exist, which onSizeChanged ensures. clear fills the bitmap with
 * white.
 */
package com.bratenix.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

public class SignatureView extends View {

    private static final float TOLERANCE = 4f;
    private Paint bitmapPaint, paint;
    private Bitmap bitmap;
    private float lastX, lastY;
    private Canvas canvas;
    private Path path = new Path();

    public SignatureView(Context context) {
        super(context);

        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3);
    }

    /**
     * Moves shorter than 4 px on both axes are dropped; otherwise the curve runs to the midpoint
     * with the last point as control, e.g. last (10,10) and new (13,20) give an end point of
     * (11.5,15).
     */
    private void addSmoothPoint(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= TOLERANCE || dy >= TOLERANCE) {
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
    }

    public void clear() {
        // The bitmap starts fully transparent, so clearing turns it white rather than restoring
        // that state.
        bitmap.eraseColor(Color.WHITE);
        invalidate();       // redraw
        System.gc();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.drawPath(path, paint);

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new, empty bitmap replaces the old one on every size change, so strokes already
        // committed are lost.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);           // setup bitmap for writing onto
        canvas = new Canvas(bitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                addSmoothPoint(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touchUp();
                invalidate();
                break;
        }
        return true;
    }

    private void touchDown(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    private void touchUp() {
        // Ends at the last point accepted by addSmoothPoint, not at the position where the finger
        // lifted.
        path.lineTo(lastX, lastY);
        // commit the path to our offscreen
        canvas.drawPath(path, paint);
        // kill this so we don't double draw
        path.reset();
    }
}
