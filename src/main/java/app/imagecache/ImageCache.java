/*
 * Declares a bitmap cache keyed by file path, with load, save and view-display operations. The
 * asynchronous ones report back through MemoryImageCache.ImageCallback, so implementers depend on
 * that nested type.
 */
package app.imagecache;

import android.graphics.Bitmap;

import com.bratenix.ui.components.ImageEditView;

public interface ImageCache {

    void init();
    void put(String filePath, Bitmap bitmap);
    void update(String filePath, Bitmap bitmap, MemoryImageCache.ImageCallback callback);
    Bitmap get(String filePath);
    void remove(String filePath);
    void loadImage(String filePath, MemoryImageCache.ImageCallback callback);
    void saveImage(Bitmap imageBitmap, String fullFilePath, MemoryImageCache.ImageCallback callback);
    void displayImage(String filePath, ImageEditView view);
    void cancel(String filePath);

}
