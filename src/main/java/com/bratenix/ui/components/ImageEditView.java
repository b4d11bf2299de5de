package com.bratenix.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.ui.list.ImageEditListener;

/**
 * Marks up a picture: the image is set by setImage(bitmap, width, height) (MemoryImageCache.displayImage), the user
 * draws with the chosen EditTool, undo() takes back the last mark and save() burns the marks into the image.
 * Reports to its ImageEditCallbacks: onItemMoved(width, height) when an image is set, onItemRemoved(marks)
 * when the number of marks changes, onItemToggled(tool, true) when a tool is chosen, onDone() after save().
 */
public class ImageEditView extends View {

    public enum EditTool {
        PEN,
        LINE,
        RECTANGLE,
        CIRCLE
    }

    public enum EditMode {
        VIEW,
        EDIT
    }

    private static class Mark {
        EditTool tool;
        Path path = new Path();
        float x0, y0, x1, y1;
    }

    private Bitmap image;
    private final List<Mark> marks = new ArrayList<>();
    private Mark current;
    private EditTool tool = EditTool.PEN;
    private ImageEditListener.ImageEditCallbacks editListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();

    public ImageEditView(Context context) {
        super(context);
        init();
    }

    public ImageEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setEditListener(ImageEditListener.ImageEditCallbacks listener) {
        this.editListener = listener;
    }

    public void setTool(EditTool tool) {
        this.tool = tool;
        if (editListener != null) editListener.onItemToggled(tool.ordinal(), true);
    }

    // Sets the picture to edit
    public void setImage(Bitmap bitmap, int width, int height) {
        image = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        marks.clear();
        requestLayout();
        invalidate();
        if (editListener != null) editListener.onItemMoved(width, height);
    }

    public void undo() {
        if (!marks.isEmpty()) {
            marks.remove(marks.size() - 1);
            invalidate();
            if (editListener != null) editListener.onItemRemoved(marks.size());
        }
    }

    public boolean canSave() {
        return image != null && !marks.isEmpty();
    }

    public void save() {
        if (image == null) return;
        Canvas canvas = new Canvas(image);
        float scale = image.getWidth() / frame.width();
        canvas.scale(scale, scale);
        canvas.translate(-frame.left, -frame.top);
        for (Mark mark : marks) drawMark(canvas, mark);
        marks.clear();
        invalidate();
        if (editListener != null) editListener.onDone();
    }

    public void release() {
        editListener = null;
        marks.clear();
        if (image != null) {
            image.recycle();
            image = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null) return;
        float scale = Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
        float w = image.getWidth() * scale, h = image.getHeight() * scale;
        frame.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        canvas.drawBitmap(image, null, frame, null);
        for (Mark mark : marks) drawMark(canvas, mark);
        if (current != null) drawMark(canvas, current);
    }

    private void drawMark(Canvas canvas, Mark mark) {
        switch (mark.tool) {
            case PEN:
                canvas.drawPath(mark.path, paint);
                break;
            case LINE:
                canvas.drawLine(mark.x0, mark.y0, mark.x1, mark.y1, paint);
                break;
            case RECTANGLE:
                canvas.drawRect(Math.min(mark.x0, mark.x1), Math.min(mark.y0, mark.y1), Math.max(mark.x0, mark.x1), Math.max(mark.y0, mark.y1), paint);
                break;
            case CIRCLE:
                canvas.drawOval(new RectF(Math.min(mark.x0, mark.x1), Math.min(mark.y0, mark.y1), Math.max(mark.x0, mark.x1), Math.max(mark.y0, mark.y1)), paint);
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (image == null) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                current = new Mark();
                current.tool = tool;
                current.x0 = current.x1 = x;
                current.y0 = current.y1 = y;
                current.path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current == null) return false;
                current.x1 = x;
                current.y1 = y;
                current.path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (current == null) return false;
                marks.add(current);
                current = null;
                if (editListener != null) editListener.onItemRemoved(marks.size());
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
