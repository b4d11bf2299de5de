/*
 * Has the system camera app write a photo into the file named by the "path" extra while keeping
 * the previous image recoverable. onCreate backs up an existing file to a "-BU.jpg" sibling,
 * empties the original and starts ACTION_IMAGE_CAPTURE with that file's Uri. onActivityResult then
 * deletes the backup on success or restores it on cancel or failure, and passes the original
 * extras on to PictureEditActivity. The target Uri lives in a static field and is also written to
 * instance state, so the result still maps to the file after the activity is recreated.
 */
package com.bratenix.ui.repair;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a picture through the system camera app, keeping a backup of any
 * existing image file until the capture succeeds.
 */
public class CameraPreviewActivity extends Activity {

    private static final int REQUEST_IMAGE_CAPTURE = 1888;
    /**
     * Because the field is static, it outlives recreation of this activity within the same
     * process; the instance-state methods cover a restarted process.
     */
    private static Uri imageUri;

    /**
     * The copy runs in 1024-byte chunks until read reports the end of the stream. The return value
     * tells whether the copy finished without an IOException.
     */
    private boolean copyFile(File src, File dst) {
        boolean result = false;
        FileInputStream inStream;
        FileOutputStream outStream;

        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = inStream.read(buf)) > 0) {
                outStream.write(buf, 0, len);
            }

            inStream.close();
            outStream.close();

            result = true;
        } catch (IOException e) {
            result = false;
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            // If no Uri survived and the capture succeeded, the media store is queried newest
            // first by _ID. imageUri is then set from the external images collection, so the
            // backup handling below still runs.
            if (imageUri == null) {
                if (resultCode == RESULT_OK) {
                    // Query the media store for the latest images
                    final String[] imageColumns = {MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID,
                            MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.DATA};
                    final String imageOrderBy = MediaStore.Images.Thumbnails._ID + " DESC";
                    final String whereClause = MediaStore.Images.Thumbnails.KIND + "=" + MediaStore.Images.Thumbnails.MINI_KIND;

                    managedQuery(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, imageColumns, whereClause, null, imageOrderBy);

                    // Get the original image path
                    final String[] imageColumns2 = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
                    final String whereClause2 = null;

                    Cursor imageCursor2 = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns2, whereClause2, null, imageOrderBy);

                    try {
                        String fullPath2;
                        imageCursor2.moveToFirst();

                        int dataColumn2 = imageCursor2.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        fullPath2 = imageCursor2.getString(dataColumn2);
                    } finally {
                        imageCursor2.close();
                    }

                    imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(0));
                }
            }

            if (imageUri != null) {
                String path = imageUri.getPath();
                File f;
                if (path != null && !path.equals("")) {
                    // The backup name is derived the same way as in onCreate: for example,
                    // /data/p1.jpg becomes /data/p1-BU.jpg. replace changes every ".jpg" in the
                    // path, not only the last one.
                    path = path.replace(".jpg", "-BU.jpg");
                }
                f = new File(path);

                // On success the new photo stays and the backup is discarded. Otherwise the target
                // file is deleted and the backup, if one exists, is renamed into its place.
                if (resultCode == RESULT_OK) {
                    //Delete the backup
                    if (f.exists()) {
                        f.delete();
                    }
                } else {
                    //Restore the backup
                    path = imageUri.getPath();
                    File f2 = new File(path);
                    if (f2.exists()) {
                        f2.delete();
                    }

                    if (f.exists()) {
                        f.renameTo(new File(path));
                    }
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
            PDroidApp.unregisterActivity(this);

            //Launch the next activity
            Intent i = new Intent(PDroidApp.getAppContext(), PictureEditActivity.class);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("path")) {
                    i.putExtra("path", extras.getString("path"));
                }
                if (extras.containsKey("recordid")) {
                    i.putExtra("recordid", extras.getString("recordid"));
                }
                if (extras.containsKey("recordType")) {
                    i.putExtra("recordType", extras.getString("recordType"));
                }
                if (extras.containsKey("repairID")) {
                    i.putExtra("repairID", extras.getString("repairID"));
                }
                if (extras.containsKey("action")) {
                    i.putExtra("action", extras.getString("action"));
                }
                if (extras.containsKey("lastDescr")) {
                    i.putExtra("lastDescr", extras.getString("lastDescr"));
                }
                if (extras.containsKey("actionFiltered")) {
                    i.putExtra("actionFiltered", extras.getBoolean("actionFiltered"));
                }
                if (extras.containsKey("limit")) {
                    i.putExtra("limit", extras.getString("limit"));
                }
            }

            // finish only schedules teardown, so starting the editor from this activity afterwards
            // still works.
            finish();
            startActivity(i);
        } else {
            Integer.toString(resultCode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_preview);
        // A non-null state means the activity was recreated while the camera app was open, so the
        // capture is not started a second time.
        if (savedInstanceState != null) {
            // The capture was already started; wait for its result
            return;
        }
        String path = "";

        // Get the path details of the image
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("path")) {
            path = extras.getString("path");
        }

        File f1 = new File(path);
        // A missing file is created empty so the camera app has a target to write into.
        if (!f1.exists()) {
            //We need to add the file
            try {
                f1.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            //We need to copy to a backup file. Create if needed
            path = f1.getAbsolutePath();
            path = path.replace(".jpg", "-BU.jpg");
            File f2 = new File(path);

            // An existing backup is not overwritten, so the image it already holds is kept instead
            // of the current file's content.
            if (!f2.exists()) {
                //Create the backup file
                try {
                    f2.createNewFile();
                    //Copy to f2
                    copyFile(f1, f2);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            //Delete and re-create f1
            f1.delete();

            //Recreate
            try {
                // The original is emptied and recreated so that the backup alone holds the old
                // content until onActivityResult decides whether to restore it.
                f1.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The file Uri goes to the camera as EXTRA_OUTPUT, and request code 1888 lets
        // onActivityResult recognise this result.
        imageUri = Uri.fromFile(f1);
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(i, REQUEST_IMAGE_CAPTURE);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate and before the activity result is delivered, so the restored
        // Uri is already in place when onActivityResult reads it.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("cameraImageUri")) {
            imageUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (imageUri != null) {
            outState.putString("cameraImageUri", imageUri.toString());
        }
    }
}
