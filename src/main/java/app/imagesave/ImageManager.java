package app.imagesave;

import android.graphics.Bitmap;

/**
 * Saves and deletes images on the device
 */
public class ImageManager {
    private static final String LOG_TAG = "ImageManager";

    public interface SaveCallback {
        public void onSaved(String saveReport);
        public void onFailed();
    }


    /**
     * Runs in the background; the callback gets the result message on success and onFailed
     * otherwise.
     */
    public static void deleteImage(String filePath, SaveCallback callback) {
        ImageSaveTask task = new ImageSaveTask(filePath, ImageSaveTask.MODE_DELETE);
        task.setCallback(callback);
        task.execute();
    }

    /**
     * The bitmap is recycled after the attempt, so callers must not draw it afterwards.
     */
    public static void saveImage(Bitmap imageBitmap, String fullFilePath, int imageQuality, SaveCallback callback) {
        ImageSaveTask task = new ImageSaveTask(fullFilePath, ImageSaveTask.MODE_SAVE);
        task.setCallback(callback);
        task.setQuality(imageQuality);
        task.execute(imageBitmap); // Execute save operation on image at the end of the chosen uri

    }
}
