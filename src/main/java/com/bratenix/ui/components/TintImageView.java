/*
 * Darkens a clickable image with a translucent black color filter while it is pressed and removes
 * the filter on release or cancel.
 */
package com.bratenix.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class TintImageView extends AppCompatImageView {
    /**
     * Keeps the filter from being set again on repeated events and lets only a tinted view be
     * cleared.
     */
    private boolean tinted ;

    public TintImageView(Context context) {
        super(context);
        resetTint();
    }

    public TintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetTint();
    }

    public TintImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        resetTint();
    }

    private void resetTint(){
        tinted = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(isClickable()){
            if (event.getAction() == MotionEvent.ACTION_DOWN && ! tinted){
                setColorFilter(0x99000000);
                tinted = true;
            }else if(( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && tinted){
                setColorFilter(0);
                tinted = false;
            }
        }
        // The event is always passed on, so normal click handling still runs.
        return super.onTouchEvent(event);
    }
}
