package com.bratenix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.URL;

/**
 * An image loaded from a URL: a spinner shows while the picture downloads, then the picture.
 */
public class LoaderImageView extends LinearLayout {
    private static final LruCache<String, Drawable> scaledCache = new LruCache<>(20);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView image;
    private ProgressBar spinner;
    private Drawable drawable;
    private String url = "";

    public LoaderImageView(Context context) {
        super(context);
        init(context);
    }

    public LoaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setGravity(Gravity.CENTER);
        image = new ImageView(context);
        image.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        image.setAdjustViewBounds(true);
        spinner = new ProgressBar(context);
        spinner.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        spinner.setIndeterminate(true);
    }

    // Loads the picture at the URL; "" shows no picture
    public void setImageDrawable(final String imageUrl) {
        clearImage();
        removeAllViews();
        url = imageUrl == null ? "" : imageUrl.trim();
        if (url.equals("")) return;
        addView(spinner);
        final String requested = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Drawable loaded = null;
                try {
                    InputStream in = new URL(requested).openStream();
                    try {
                        loaded = Drawable.createFromStream(in, "src");
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Drawable result = loaded;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!requested.equals(url)) return;
                        removeAllViews();
                        if (result != null) {
                            drawable = result;
                            image.setImageDrawable(result);
                            addView(image);
                        }
                    }
                });
            }
        }).start();
    }

    public String getURL() {
        return url;
    }

    public boolean hasLoadedImage() {
        return drawable != null;
    }

    public void clearImage() {
        drawable = null;
        image.setImageDrawable(null);
    }

    public Drawable getDrawableFromImage() {
        return drawable;
    }

    // The picture scaled to width x height, kept under cacheKey
    public Drawable getScaledDrawable(Drawable source, int width, int height, String cacheKey) {
        Drawable scaled = scaledCache.get(cacheKey);
        if (scaled == null && source instanceof BitmapDrawable) {
            Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) source).getBitmap(), width, height, true);
            scaled = new BitmapDrawable(getResources(), bitmap);
            scaledCache.put(cacheKey, scaled);
        }
        return scaled != null ? scaled : source;
    }
}
