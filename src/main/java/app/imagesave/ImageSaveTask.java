/*
 * Runs one save or delete of an image file in the background, chosen by the integer mode given at
 * construction, and reports the outcome to an ImageManager.SaveCallback. doInBackground sends the
 * work to saveBitmap or deleteFile, and each turns its outcome into an OperationResult.
 * onPostExecute calls onSaved with that result's message on success and onFailed otherwise.
 * setCallback must run before the task completes, because onPostExecute calls the callback without
 * a null check; setQuality is read only when saving.
 */
package app.imagesave;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import app.auth.OperationResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaveTask extends AsyncTask<Bitmap, Void, OperationResult> {

    // Logger
    public static final String LOG_TAG = "ImageSaver";

    private ImageManager.SaveCallback callback;
    private String path;
    /**
     * Expected to be MODE_SAVE or MODE_DELETE; any other value keeps the default "Invalid
     * operation." result, so the callback gets onFailed.
     */
    private int mode;
    /**
     * JPEG quality for Bitmap.compress. saveBitmap clamps it, so 150 becomes 100 and -5 becomes
     * 60; if setQuality is never called it stays 0 and is used as is.
     */
    private int quality;

    public static final int MODE_SAVE   = 1;
    public static final int MODE_DELETE = 2;


    /**
     * Main Constructor
     * @param path
     * @param mode Defines the type of operation to perform on the image
     */
    public ImageSaveTask(String path, int mode) {
        this.path = path;
        this.mode = mode;
    }

    private void saveMirrored(String pathRoot, String fullFilePath, Bitmap bitmapToSave) {
        String currentDir = pathRoot.equals("/downloads/") ? "/pics/" : "/downloads/";
        String[] picPath = fullFilePath.split(currentDir);
        String folderPath = picPath[0] + pathRoot + picPath[1]; // contains valid folder path
        File tempDir = new File(folderPath);
        FileOutputStream outStream = null;

        try {
            outStream = new FileOutputStream(tempDir);
            bitmapToSave.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
        } catch (FileNotFoundException ex) {
            Log.e(LOG_TAG, ex.getMessage());
        }
    }

    /**
     * Attempts to delete an image file from the device
     * @param filePath
     * @return
     */
    private OperationResult deleteFile(String filePath) {
        OperationResult result;
        File fileDir = new File(filePath);

        try {
            // Checking existence first separates a missing file from a failed delete; both are
            // failures, but with different messages.
            if (fileDir.exists()) {
                if (fileDir.delete()) {
                    result = new OperationResult(true, "Image was deleted.");
                } else {
                    result = new OperationResult(false, "Image could not be deleted.");
                }
            } else {
                result = new OperationResult(false, "Image does not exist.");
            }
        } catch (SecurityException e) {
            result = new OperationResult(false, "SEC: " + e.getMessage());
        }

        return result;
    }

    /**
     * Saves the passed in Bitmap into the directory represented by the file path
     * @param bitmapToSave
     * @return
     */
    private OperationResult saveBitmap(String fullFilePath, Bitmap bitmapToSave) {
        FileOutputStream out = null;
        OperationResult result;

        try {
            // A null bitmap fails before any stream is opened, so no empty file is created at the
            // path.
            if (bitmapToSave == null) {
                result = new OperationResult(false, "Image does not exist.");
            } else {
                File fileDir = new File(fullFilePath);
                Log.i("ImageSaver Saving as:", fullFilePath);
                // Opening the stream creates or truncates the file; a FileNotFoundException here
                // is an IOException and is caught below.
                out = new FileOutputStream(fileDir);

                // The clamp overwrites the quality field itself, so later reads see the adjusted
                // value.
                if (quality > 100) {
                    quality = 100;
                } else if (quality < 0) {
                    quality = 60;
                }

                bitmapToSave.compress(Bitmap.CompressFormat.JPEG, quality, out);
                result = new OperationResult(true, "Image saved successfully.");
            }
        } catch (IOException e) {
            result = new OperationResult(false, "Image could not be saved: " + e.getMessage());
        } finally {
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }

                // The bitmap is recycled after every save attempt, successful or not, so the
                // caller must not draw it afterwards; if flush or close throws, this step is
                // skipped because it shares their try block.
                if (bitmapToSave != null && !bitmapToSave.isRecycled())
                    bitmapToSave.recycle(); // Free up memory
            } catch (IOException e) {
                Log.e(LOG_TAG, "OutputStream could not be closed.");
            }
        }

        return result;
    }


    @Override
    public OperationResult doInBackground(Bitmap... params) {
        OperationResult result;


        // Default result for an unknown mode, so result is never null when it reaches
        // onPostExecute.
        result = new OperationResult(false, "Invalid operation.");

        if (mode == MODE_SAVE) {
            // params[0] is the bitmap passed to execute; delete mode is executed with no arguments
            // and never reads params.
            result = saveBitmap(path, params[0]);
        } else if (mode == MODE_DELETE) {
            result = deleteFile(path);
        }

        return result;
    }

    @Override
    public void onPostExecute(OperationResult result) {
        super.onPostExecute(result);

        if (result.isSuccess()) {
            callback.onSaved(result.getMessage());
        } else {
            callback.onFailed();
        }

    }


    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setCallback(ImageManager.SaveCallback callback) {
        this.callback = callback;
    }
}
