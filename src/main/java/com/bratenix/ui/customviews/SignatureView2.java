/*
 * Captures a signature into a white RGB_565 bitmap created at the first layout and sized to the
 * view. Color and stroke width come from XML attributes, with black and a width of 3 used when
 * they are absent or 0. A touch starts a path, each move of at least 4 px extends it with a
 * smoothed curve and paints the whole path into the bitmap, and lifting the finger adds a final
 * line, paints it and resets the path. onDraw only copies the bitmap to the screen, and getImage
 * returns the view's drawing cache as the signature image.
 */
package com.bratenix.ui.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bratenix.R;


public class SignatureView2 extends View {

    private static final String TAG = "SigView";
    private static final float DEFAULT_STROKE_WIDTH = 3;
    private static final float MIN_MOVE_DISTANCE = 4;
    private static final int DEFAULT_COLOR = R.color.black;

    private boolean cacheEnabled = true;
    private float strokeWidth;
    private Bitmap bitmap;
    private int color;
    private Canvas canvas;
    private PointF lastPoint;
    private Paint paint;
    private Path path;

    public SignatureView2(Context context) {
        super(context);
        initPaint(context);
    }

    public SignatureView2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context
                .getTheme()
                .obtainStyledAttributes(attrs, R.styleable.SignatureView2, 0, 0);
        try {
            color = typedArray.getColor(R.styleable.SignatureView2_signatureColor,
                    ContextCompat.getColor(context, R.color.black));
            strokeWidth = typedArray.getFloat(R.styleable.SignatureView2_signatureStrokeWidth,
                    DEFAULT_STROKE_WIDTH);
        } finally {
            typedArray.recycle();
        }
        initPaint(context);
    }

    private void initBitmap(int left, int top, int right, int bottom) {
        // Sized from the layout bounds, which are the view's width and height; RGB_565 has no
        // alpha, so the white fill is opaque.
        bitmap = Bitmap.createBitmap(
                right - left,
                bottom - top,
                Bitmap.Config.RGB_565);
        canvas = new Canvas(bitmap);
        canvas.drawColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    private void initPaint(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setDither(true);
        // The one-argument constructor leaves color and strokeWidth at 0, so black and
        // DEFAULT_STROKE_WIDTH apply; a color attribute of 0 also becomes black.
        paint.setColor(color == 0 ? ContextCompat.getColor(context, R.color.black): color);
        paint.setStrokeWidth(strokeWidth == 0 ? DEFAULT_STROKE_WIDTH: strokeWidth);
        path = new Path();
        // getImage reads the drawing cache, so it is switched on here.
        setDrawingCacheEnabled(cacheEnabled);
    }

    private void startStroke(float x, float y) {
        lastPoint = new PointF(x, y);
        path.moveTo(x, y);
        invalidate();
    }

    private void endStroke(float x, float y) {
        path.lineTo(x, y);
        canvas.drawPath(path, paint);
        path.reset();
        invalidate();
    }

    private void continueStroke(float x, float y) {
        // Needs startStroke to have run first, since lastPoint is only created there.
        if (Math.abs(x - lastPoint.x) >= MIN_MOVE_DISTANCE
                || Math.abs(y - lastPoint.y) >= MIN_MOVE_DISTANCE) {
            path.quadTo(lastPoint.x, lastPoint.y,
                    (x + lastPoint.x) / 2, (y + lastPoint.y) / 2);
            lastPoint.x = x;
            lastPoint.y = y;
            // The whole path so far is painted on each move, so earlier segments of the stroke are
            // drawn over again each time.
            canvas.drawPath(path, paint);
            invalidate();
        }
    }

    public void clear() {
        if (bitmap != null) {
            bitmap.eraseColor(Color.WHITE);
            invalidate();
        }
    }

    /**
     * Afterwards the bitmap cannot be drawn or cleared, and onLayout does not replace it because
     * the field is not null.
     */
    public void recycle() {
        destroyDrawingCache();
        bitmap.recycle();
    }

    public Bitmap getImage() {
        Bitmap drawingCache;
        try {
            // The inner catch logs ordinary exceptions; the outer one returns null for other
            // throwables such as errors.
            try {
                drawingCache = getDrawingCache();
            } catch (Exception e) {
                Log.e("TRY RECYCLE BITMAP", e.getMessage());
                return null;
            }
        } catch (Throwable e) {
            return null;
        }
        if (drawingCache != null && !drawingCache.isRecycled()) {
            return drawingCache;
        }
        return null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Log.i(TAG, "onDraw");
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the first layout creates the bitmap, so later size changes keep the original size
        // and its strokes.
        if (bitmap == null)
            initBitmap(left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                continueStroke(x, y);
                break;
            case MotionEvent.ACTION_UP:
                endStroke(x, y);
                break;
        }
        return true;
    }
}
