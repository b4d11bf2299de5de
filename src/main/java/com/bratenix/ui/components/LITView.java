/*
 * Draws a line of text over an image, centred horizontally near the bottom of the view. Text size
 * and vertical offset come from XML attributes or the three-argument constructor, and both are
 * converted from scaled units to pixels before use. initPaint builds the Paint from the current
 * size, color and typeface, updateTextPosition places the text each time the view size changes,
 * and onDraw paints it after the image. onMeasure enlarges the view by the text size so the label
 * has room, and setTextVisibility hides the text by making the paint transparent.
 */
package com.bratenix.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import com.bratenix.R;


public class LITView extends AppCompatImageView {

    private static final String TAG = "LITVIew";

    // text size, color values
    private static final float DEFAULT_TEXT_SIZE = 10;
    private static final float DEFAULT_OFFSET_Y = 5;
    private static final float DEFAULT_LARGE_SIZE = 30;
    private static final int DEFAULT_TEXT_COLOR = Color.parseColor("#595959");

    /**
     * Built only by initPaint, which copies textSize, textColor and typeface at that moment, so
     * the setters below change drawing only after initPaint runs again.
     */
    private Paint paint;
    private String text;
    private int textColor, spacing;
    public Typeface typeface;
    private float textX, textY, textSize, offSetY, padding;

    public LITView(Context context) {
        super(context);
    }

    public LITView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaint();
    }

    /**
     * Starts the image at the top-left so the space added below it in onMeasure stays free for the
     * text; offSetY is passed in unscaled.
     */
    public LITView(Context context, String text, float offSetY) {
        super(context);

        setScaleType(ScaleType.FIT_START);
        init(context, text, offSetY);
    }

    private void init(Context context, String text, float offSetY) {
        this.text = text;
        textSize = toScaledPixels(DEFAULT_TEXT_SIZE);
        textColor = DEFAULT_TEXT_COLOR;
        this.offSetY = toScaledPixels(offSetY);
        typeface = ResourcesCompat.getFont(context, R.font.opensans);
        initPaint();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Size and offset are read as plain floats and scaled afterwards, so the XML values are in
        // scaled units, not pixels.
        TypedArray typedArray = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.LITVIew, 0, 0);
        try {
            text = typedArray.getString(R.styleable.LITVIew_litText);
            textSize = typedArray.getFloat(R.styleable.LITVIew_litTextSize, DEFAULT_TEXT_SIZE);
            textColor = typedArray.getInt(R.styleable.LITVIew_litTextColor, DEFAULT_TEXT_COLOR);
            offSetY = typedArray.getFloat(R.styleable.LITVIew_litOffsetY, DEFAULT_OFFSET_Y);

            textSize = toScaledPixels(textSize);
            offSetY = toScaledPixels(offSetY);

        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Multiplies by the font-scaled density, e.g. 10 at a scaledDensity of 3 gives 30 px, so the
     * text follows the user's font-size setting.
     */
    private float toScaledPixels(float dp) {
        return dp * getResources().getDisplayMetrics().scaledDensity;
    }

    private void updateTextPosition() {
        // Paint is null when the one-argument constructor was used, and text may be null; in both
        // cases the old position is kept.
        if (paint == null || text == null) {
            return;
        }
        float textWidth = paint.measureText(text);
        // getWidth() / 2 is integer division, e.g. a width of 201 and a text width of 50 give 100
        // - 25 = 75.
        textX = (getWidth() / 2) - (textWidth / 2);
        // The baseline sits a tenth of the offset above the bottom edge, e.g. an offset of 10 px
        // puts it 1 px up.
        textY = getHeight() - (offSetY * 0.10f);
    }

    public void initPaint(){
        paint = new Paint();
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(toScaledPixels(1));
        paint.setColor(textColor);
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
    }

    public float getOffSetY() {
        return offSetY;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public float getyPos() {
        return textY;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // only draw if available
        if (!(text == null || paint.getAlpha() == 0)) {
            // A paint made transparent by setTextVisibility(GONE) has alpha 0, so the text is
            // skipped here.
            canvas.drawText(text, textX, textY, paint);
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a drawable the default ImageView measuring applies and no room is added for
        // text.
        if (getDrawable() == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);

            if (paint != null) {
                // The spec sizes are used as-is and then enlarged, e.g. 100 x 100 with a 20 px
                // text size and a 10 px offset measures 120 x 130.
                h += Math.round(paint.getTextSize() + Math.round(offSetY));
                w += Math.round(paint.getTextSize());
            }
            setMeasuredDimension(w, h);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The text must be re-centred against the new width and height, because its position is
        // stored rather than computed at draw time.
        updateTextPosition();
    }

    public void setOffSetY(float yOffSet) {
        this.offSetY = toScaledPixels(yOffSet);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(float textSizes) {
        this.textSize = toScaledPixels(textSizes);
    }

    /**
     * VISIBLE rebuilds the paint, which restores textColor after GONE; any other value, INVISIBLE
     * included, changes nothing.
     */
    public void setTextVisibility(int visibility){
        switch (visibility){
            case View.VISIBLE:
                initPaint();
                break;

            case View.GONE:
                paint.setColor(Color.TRANSPARENT);
                setScaleType(ScaleType.FIT_START);
                invalidate();
        }
    }

    public void setyPos(float yPos) {
        this.textY = yPos;
    }

}
