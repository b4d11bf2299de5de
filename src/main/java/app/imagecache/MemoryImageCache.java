package app.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;

import com.bratenix.ui.components.ImageEditView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MemoryImageCache implements ImageCache {

    private final String logTag = "ImageCache";             // Logging
    /**
     * Static, so every instance shares one cache; keys are full file paths and entry sizes are
     * counted in kilobytes.
     */
    private static LruCache<String, Bitmap> cache;          // Stores file paths as keys and their bitmaps as values

    /**
     * Type of operation performed by a LoadSaveTask
     */
    public enum ImageOperation {
        LOAD, SAVE
    }

    /**
     * Constructor that does not create the cache
     * @param appNewInstance
     */
    public MemoryImageCache(boolean appNewInstance) {
    }

    /**
     * Only the first instance built this way creates the shared cache; later instances reuse it.
     */
    public MemoryImageCache() {
        if (cache == null)
            this.init();
    }

    public static LruCache<String, Bitmap> getCache() {
        return cache;
    }

    /**
     * Adds a newly created image to the cache
     * @param fullFilePath
     * @param bitmap
     */
    @Override
    public void put(String fullFilePath, Bitmap bitmap) {
        // An existing entry for the path is kept and the new bitmap is ignored, so replacing an
        // image needs a remove first, as update does.
        if (this.get(fullFilePath) == null) {
            Log.i(logTag, "inserting..(" + fullFilePath + ") size of [" + (bitmap.getByteCount()/1024) + "]kb");
            cache.put(fullFilePath, bitmap);
            // Both values are in kilobytes because sizeOf measures entries in kilobytes.
            Log.i(logTag, "Current space remaining..[" + (cache.maxSize() - cache.size()) + "kb]");
        }
    }

    @Override
    public void loadImage(String fullFilePath, ImageCallback callback) {

    }

    @Override
    public void saveImage(Bitmap imageBitmap, String fullFilePath, ImageCallback callback) {
        // Setting a bitmap on the task makes a successful save report onLoaded(null) rather than
        // the bitmap.
        LoadSaveTask task = new LoadSaveTask(callback, ImageOperation.SAVE);
        task.setBitmapToSave(imageBitmap);
        task.execute(fullFilePath); // Execute save operation on image at the end of the chosen uri
    }

    /**
     * Creates a new image cache with a set maximum capacity
     */
    @Override
    public void init() {
        Log.i(logTag, "creating");
        // Example: a 256 MB heap gives 262144 KB here and a 32768 KB cache below.
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        Log.i("ImageCache CacheSize", cacheSize + " kilobytes");


        cache = new LruCache<String, Bitmap>(cacheSize) {
            // Integer division, so a bitmap under 1024 bytes counts as 0 KB toward the limit.
            @Override
            public int sizeOf(String key, Bitmap value) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return value.getByteCount() / 1024;
            }
        };

    }

    /**
     * Returns a bitmap associated with the passed in file path
     * @param fullFilePath
     * @return
     */
    @Override
    public Bitmap get(String fullFilePath) {
        Log.i(logTag, "retrieving image" + fullFilePath);
       // Requires the cache to exist; the boolean constructor does not create it.
       return cache.get(fullFilePath);
    }

    @Override
    public void displayImage(String filePath, final ImageEditView view) {
        ImageCallback ic = new ImageCallback() {
            @Override
            public void onLoaded(Bitmap b) {
                Log.i("ImageCache Decode", "Decode success.");
                // onPostExecute runs this on the main thread, so the view can be changed directly.
                view.setImage(b, b.getWidth(), b.getHeight());
            }

            @Override
            public void onFailed() {
                Log.i("ImageCache Decode", "Decode failed.");
            }
        };

        // Decodes from disk without checking the cache first; a successful decode also stores the
        // bitmap in the cache.
        LoadSaveTask task = new LoadSaveTask(ic, ImageOperation.LOAD);
        task.execute(filePath); // Execute load operation on the image at the chosen path
    }

    @Override
    public void cancel(String fullFilePath) {

    }

    /**
     * Removes an existing image from the cache, so that a new image
     * with the same encoding can be inserted
     * @param filePath
     */
    @Override
    public void update(String filePath, Bitmap newBitmap, ImageCallback callback) {
        Log.i(logTag, "updating..(" + filePath + ")");
        // Removing first is required because put ignores a path that is already cached.
        this.remove(filePath);
        this.put(filePath, newBitmap);
        this.loadImage(filePath, callback);
    }

    @Override
    public void remove(String fullFilePath) {
        if (this.get(fullFilePath) != null) {
            Log.i(logTag, "removing..(" + fullFilePath + ")");
            cache.remove(fullFilePath);
        }
    }

    /**
     * Called upon completion of an Image Loading
     */
    public interface ImageCallback {
        public void onLoaded(Bitmap bitmap);
        public void onFailed();
    }


    /**
     * Asynchronous Task used to perform image loading and saving operations
     */
    public class LoadSaveTask extends AsyncTask<String, Void, Bitmap> {
        private Bitmap bitmapToSave; // Holds the bitmap to be saved to disk
        /**
         * Set only by setBitmapToSave; it switches the successful result passed to onLoaded to
         * null.
         */
        private boolean bitmapSet = false;
        private ImageCallback callback;
        private ImageOperation mode;

        public LoadSaveTask(ImageCallback c, ImageOperation mode) {
            this.callback = c;
            this.mode = mode;
        }


        /**
         * Returns null when the file cannot be decoded or memory runs out; only successful decodes
         * are cached.
         */
        private Bitmap decodeFile(String fullFilePath) {
            try {
                // Decode file and retrieve its bitmap
                Log.i("LoadFilePath", fullFilePath);
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Keeps the bitmap at the file's own pixel size, with no density scaling.
                o.inScaled = false;
                Bitmap ret = BitmapFactory.decodeFile(fullFilePath, o);
                String key = fullFilePath;
                if (ret != null)
                    MemoryImageCache.this.put(key, ret); // put bitmap into cache for later retrieval
                return ret;
            } catch (OutOfMemoryError e1) {
                Log.e("ImageCache", "Failed to decode file.");
                return null;
            }
        }

        /**
         * Saves the bitmap to the disk at the given path.
         * Returns null if the image could not be saved.
         * @param bitmapToSave
         * @return
         */
        private Bitmap saveBitmap(String fullFilePath, Bitmap bitmapToSave) {
            FileOutputStream out = null;
            if (bitmapToSave != null) { // if bitmap is not null
                try {
                    Log.i("ImageCache Saving as:", fullFilePath);
                    out = new FileOutputStream(new File(fullFilePath));
                    // Always written as JPEG at quality 90, whatever extension the path has.
                    bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    Log.e(logTag, "Image could not be saved.");
                    // A null result makes onPostExecute call onFailed.
                    bitmapToSave = null;
                } finally {
                    try {
                        if (out != null) {
                            // The stream is flushed and closed whether or not writing succeeded.
                            out.flush();
                            out.close();
                        }
                    } catch (IOException e) {
                        Log.e(logTag, "OutputStream could not be closed.");
                    }
                }
            }

            return bitmapToSave;
        }

        @Override
        public Bitmap doInBackground(String... params) {
            Bitmap returnData = null;

            switch (this.mode) {
                case LOAD:
                    // params[0] is the path given to execute.
                    returnData = decodeFile(params[0]);
                    break;
                case SAVE:
                    // A save with no bitmap returns null and so reports failure.
                    if (bitmapToSave != null)
                        returnData = saveBitmap(params[0], bitmapToSave);
                    break;
            }

            return returnData;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            if (bitmap == null)
                callback.onFailed();
            else
            {
                if (bitmapSet)
                    callback.onLoaded(null);
                else
                    callback.onLoaded(bitmap);
            }

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        public void setBitmapToSave(Bitmap bitmapToSave) {
            this.bitmapToSave = bitmapToSave;
            bitmapSet = true;
        }
    }
}
