/*
 * Keeps decoded bitmaps in one process-wide LRU cache whose size is counted in kilobytes, and
 * decodes drawable resources at a reduced sample size before storing them. The cache field is
 * static, so every instance reads and writes the same entries. initCache must run before put, get,
 * clear or loadResource, because all of them go through that field.
 */
package app.navigation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.bratenix.init.PDroidApp;

public class BitmapCache
{
    private Context context;
    /**
     * Shared by all instances, and null until initCache assigns it.
     */
    private static LruCache<String, Bitmap> cache;
    public BitmapCache(Context c)
    {
        this.context = c;
    }
    public BitmapCache()
    {
    }
    public static void initCache()
    {
        // Heap ceiling in kilobytes, of which the cache gets an eighth; for example, a 262144 KB
        // limit gives a 32768 KB cache.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            public int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }
        
    public void put(String key, Bitmap b)
    {
        // The first bitmap stored under a key wins, so later puts with that key are ignored, as
        // are null bitmaps.
        if (this.get(key) == null)
        {
            if (b != null)
                cache.put(key, b);
        }
    }
    public Bitmap get(String key)
    {
        return cache.get(key);
    }
    public void clear()
    {
        cache.evictAll();
    }
    public Drawable toDrawable(Bitmap src)
    {
        Drawable ret = new BitmapDrawable(PDroidApp.getAppContext().getResources(), src);
        return ret;
    }
    public Bitmap loadResource(Resources res, int resId, final int reqWidth, final int reqHeight)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int inSampleSize = 1;
        // Doubles the sample size while the halved dimensions still meet the request. For example,
        // a 2000x1000 image with 300x200 requested stops at 4 and decodes to about 500x250.
        // Non-positive requests keep the full size.
        if (reqWidth > 0 && reqHeight > 0)
        {
            final int halfHeight = options.outHeight / 2;
            final int halfWidth = options.outWidth / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
                inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        
        // The cache key is the resource id as decimal text.
        String key = keyOf(resId);
        options.inJustDecodeBounds = false;
        Bitmap ret = BitmapFactory.decodeResource(res, resId, options);
        this.put(key, ret);
        return ret;
    }
    public String keyOf(int resId)
    {
        String ret = Integer.toString(resId);
        return ret;
    }
}
