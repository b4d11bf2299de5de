/*
 * Lets the user drag, pinch-scale and twist an image inside a RelativeLayout by serving as that
 * view's touch listener. A first finger starts drag mode, which moves the view by rewriting its
 * layout margins. A second finger placed more than 10 px away switches to zoom mode, where each
 * move scales the view by the ratio of finger distances, rotates it by the change in finger angle
 * and moves it again. Lifting an extra finger ends the gesture until the next first touch. The
 * last scale, raw touch point, rotation delta and layout params are kept in public fields.
 */
package com.bratenix.ui.components;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

public class RotateZoomImageView extends AppCompatImageView implements View.OnTouchListener {

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;

    /**
     * Holds the last scale accepted in zoom mode; it stays 0 until a pinch has been accepted.
     */
    public float scale;
    private int mode = MODE_NONE;
    private float oldDistance = 1f;
    private float oldRotation = 0, newRotation = 0;
    public float offsetX = 0, offsetY = 0;

    public float rawX = 0;
    public float rawY = 0;
    public float rotationDelta = 0;

    public RelativeLayout.LayoutParams layoutParams;
    public int width, height;

    public RotateZoomImageView(Context context) {
        super(context);
    }

    /**
     * Angle in degrees, from -180 to 180, of the line from the second pointer to the first; needs
     * two pointers on screen.
     */
    private float angleBetween(MotionEvent event) {
        double dx = event.getX(0) - event.getX(1);
        return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), dx));
    }

    private float distanceBetween(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        ImageView view = (ImageView) v;

        ((BitmapDrawable) view.getDrawable()).setAntiAlias(true);

        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                width = layoutParams.width;
                height = layoutParams.height;
                // Stores the gap between the finger and the view's top-left margin so a drag keeps
                // the same point of the image under the finger.
                offsetX = motionEvent.getRawX() - layoutParams.leftMargin;
                offsetY = motionEvent.getRawY() - layoutParams.topMargin;
                mode = MODE_DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDistance = distanceBetween(motionEvent);
                // Fingers closer than 10 px leave the mode unchanged, which avoids dividing by a
                // near-zero distance when scaling.
                if (oldDistance > 10f) {
                    mode = MODE_ZOOM;
                }
                oldRotation = angleBetween(motionEvent);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Only extra fingers are handled here; the final ACTION_UP is ignored and the mode
                // stays as it was.
                mode = MODE_NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) {
                    rawX = motionEvent.getRawX();
                    rawY = motionEvent.getRawY();
                    layoutParams.leftMargin = (int) (rawX - offsetX);
                    layoutParams.topMargin = (int) (rawY - offsetY);
                    layoutParams.rightMargin = 0;
                    layoutParams.bottomMargin = 0;
                    // The right and bottom margins are set from the left and top ones, e.g.
                    // leftMargin 40 with width 100 gives rightMargin 540.
                    layoutParams.rightMargin = layoutParams.leftMargin + (5 * layoutParams.width);
                    layoutParams.bottomMargin = layoutParams.topMargin + (10 * layoutParams.height);
                    view.setLayoutParams(layoutParams);

                } else if (mode == MODE_ZOOM) {
                    if (motionEvent.getPointerCount() == 2) {
                        newRotation = angleBetween(motionEvent);
                        rotationDelta = newRotation - oldRotation;

                        rawX = motionEvent.getRawX();
                        rawY = motionEvent.getRawY();

                        float newDistance = distanceBetween(motionEvent);
                        if (newDistance > 10f) {
                            // Scales relative to the view's current scale, e.g. an old distance of
                            // 100, a new one of 150 and scaleX 1 give 1.5; results of 0.6 or less
                            // are ignored.
                            float tempScale = (newDistance / oldDistance) * view.getScaleX();
                            if (tempScale > 0.6) {
                                scale = tempScale;
                                view.setScaleX(tempScale);
                                view.setScaleY(tempScale);
                            }
                        }

                        // Zero duration makes the rotation take effect immediately rather than
                        // animate.
                        view.animate().rotationBy(rotationDelta).setDuration(0).setInterpolator(new LinearInterpolator()).start();
                        rawX = motionEvent.getRawX();
                        rawY = motionEvent.getRawY();
                        // The scale is added as a pixel amount, e.g. rawX 300, offsetX 50 and
                        // scale 1.5 give (int) 251.5 = 251.
                        layoutParams.leftMargin = (int) ((rawX - offsetX) + scale);
                        layoutParams.topMargin = (int) ((rawY - offsetY) + scale);
                        layoutParams.rightMargin = 0;
                        layoutParams.bottomMargin = 0;
                        layoutParams.rightMargin = layoutParams.leftMargin + (5 * layoutParams.width);
                        layoutParams.bottomMargin = layoutParams.topMargin + (10 * layoutParams.height);
                        view.setLayoutParams(layoutParams);

                    }
                }
                break;
        }

        // Returning true consumes every event, which is needed to keep receiving the move events
        // of the gesture.
        return true;
    }
}
