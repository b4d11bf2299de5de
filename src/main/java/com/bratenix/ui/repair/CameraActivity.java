/*
 * Captures a still from the camera held by the CameraSurfaceView preview and records it as an
 * attachment. savePic triggers the capture, and its JPEG callback writes the bytes to the "path"
 * extra and upserts a TRATTACH row keyed by record id and type. After a successful save it marks
 * the parent TRRM2 row modified, unless that row is flagged new, then hands off to
 * PictureEditActivity. Each database step opens and closes its own DatabaseHelper, so the lookup
 * in upsertAttachment is closed before the insert or update opens a new connection.
 */
package com.bratenix.ui.repair;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.components.CameraSurfaceView;

import app.inspection.DatabaseHelper;
import app.asset.CommonHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends Activity {

    /**
     * The anonymous picture callback calls this static entry point, which runs upsertAttachment on
     * the given activity and returns its result.
     */
    public static boolean saveAttachment(final CameraActivity activity, String path,
            String recordid, String recordtype) {
        return activity.upsertAttachment(path, recordid, recordtype);
    }

    private boolean insertAttachment(String path, String recordid, String recordtype) {
        boolean result = false;
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        try {
            values.put("TYPE", recordtype);
            values.put("RECID", recordid);
            values.put("FILENAME", path);

            // insert returns the new row ID, or -1 on error, so any non-negative value means the
            // row was added.
            int newRowId = (int) db.insert("TRATTACH", null, values);

            if (newRowId >= 0) {
                result = true;
            }
        } finally {
            if (db.isOpen()) {
                db.close();
            }

            dbHelper.close();
        }

        return result;
    }

    /**
     * Adds an attachment record in the database if one could not be found
     * with the same record and record type. If one could be found, it updates
     * that record.
     *
     * @param filename   the filename/path to save in the table
     * @param recid      the record id
     * @param recordtype the record type
     * @return true if the operation succeeded (even if no records were modified), false if
     * there was an error.
     */
    private boolean upsertAttachment(String filename, String recid, String recordtype) {
        boolean found = false;
        boolean result = false;

        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        try {
            // Only existence matters here: any matching row, or several for the same RECID and
            // TYPE, sends the call to the update path. For example, recid "R7" with type "P" and
            // no row yet is inserted; a second save for the same pair updates FILENAME instead.
            cursor = db.rawQuery("SELECT RECID AS ID FROM TRATTACH"
                            + " WHERE RECID=? AND TYPE=?",
                    new String[]{recid, recordtype});

            if (cursor.moveToFirst()) {
                found = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            dbHelper.close();
        }

        if (!found) {
            //Insert
            result = insertAttachment(filename, recid, recordtype);
        } else {
            //Update
            result = updateAttachment(filename, recid, recordtype);
        }

        // The parent is marked only after a successful write, and the result of marking does not
        // change what this method returns.
        if (result) {
            markRecordModified(recid);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);

        // savePic's callback undoes this registration before each finish call.
        PDroidApp.registerActivity(this);
    }

    /**
     * Release all views.
     */
    private void releaseViews(View view) {
        // Clearing the drawable callback drops the drawable's reference back to the view. Children
        // are visited before removeAllViews runs, so their indices stay valid during the loop.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                releaseViews(child);
            }

            try {
                ((ViewGroup) view).removeAllViews();
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release the stuff
        releaseViews(findViewById(R.id.frameLayout1));
        // This only requests a collection; the runtime may ignore it.
        System.gc();
    }


    /**
     * Marks the parent record as modified
     * @param recordid the parent record id to be marked
     */
    private boolean markRecordModified(String recordid) {
        boolean result = false;

        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        String status = "";

        try {
            // IFNULL turns a NULL flag into an empty string, so status is never null. When no row
            // matches, status also stays empty.
            cursor = db.rawQuery("SELECT IDDetails as _id, IFNULL(NEW, '') AS NEW FROM TRRM2"
                            + " WHERE IDDetails=?",
                    new String[]{recordid});

            if (cursor.moveToFirst()) {
                status = cursor.getString(cursor.getColumnIndex("NEW"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        //Records already marked as new are left unchanged
        ContentValues values = new ContentValues();
        boolean discard;

        // The comparison ignores case, so both "y" and "Y" count as new and keep their flag. Any
        // other value, including an empty one, is overwritten with "M".
        discard = (status.compareToIgnoreCase("y") == 0);

        if (!discard) {
            // Prepare data
            values.put("NEW", "M");

            try {
                db.beginTransaction();
                // The update also runs when the lookup found no row; then no rows change, count is
                // 0 and result is still true, because update never returns a negative count.
                int count = db.update("TRRM2", values, "IDDETAILS=?",
                        new String[]{recordid});
                db.setTransactionSuccessful();
                db.endTransaction();

                if (count >= 0) {
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        if (db.isOpen()) {
            db.close();
        }
        dbHelper.close();

        // Set setting
        if (result) {
            // The "WTRRM2" setting is saved only after a successful update.
            PDroidApp.saveSetting("WTRRM2");
        }

       return result;
    }

    private boolean updateAttachment(String filename, String recid, String recordtype) {

        boolean result = false;
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        try {
            values.put("TYPE", recordtype);
            values.put("RECID", recid);
            values.put("FILENAME", filename);

            // Update row

            try {
                db.beginTransaction();
                // Every row matching RECID and TYPE is rewritten, with TYPE and RECID set to their
                // own values, so in effect only FILENAME changes. Any count of zero or more gives
                // true, so false means only that an exception was caught.
                int count = db.update("TRATTACH", values, "RECID=? AND TYPE=?",
                        new String[]{recid, recordtype});
                db.setTransactionSuccessful();
                db.endTransaction();

                if (count >= 0) {
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } finally {
            if (db.isOpen()) {
                db.close();
            }
            dbHelper.close();
        }

        return result;
    }

    /**
     * This method takes a View so it can serve as a click handler. The preview's camera field must
     * hold a usable camera when it is called.
     */
    public void savePic(View v) {
        CameraSurfaceView cameraPreview = (CameraSurfaceView) findViewById(R.id.sfPreview);
        // Of the three callbacks (shutter, raw and JPEG), only the last one does any work.
        cameraPreview.camera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {

            }
        }, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {

            }
        }, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // Get the paramaters
                Bundle extras = getIntent().getExtras();
                // Missing extras stay empty strings, and they flow unchanged into the file path
                // and the database row.
                String path = "", record = "", recordType = "";
                if (extras != null) {
                    if (extras.containsKey("path")) {
                        path = extras.getString("path");
                    }
                    if (extras.containsKey("recordid")) {
                        record = extras.getString("recordid");
                    }
                    if (extras.containsKey("recordType")) {
                        recordType = extras.getString("recordType");
                    }
                }

                FileOutputStream outStream;

                File f = new File(path);
                if (f.exists()) {
                    // An existing file is deleted first so the new JPEG replaces it. If the delete
                    // fails, the user sees a message and the activity is finished.
                    if (!f.delete()) {
                        //Problem
                        Toast.makeText(CameraActivity.this,
                                CommonHelper.getSettingOrDefault("00522", "Could not overwrite file!"), Toast.LENGTH_LONG).show();

                        //Go back and quit
                        PDroidApp.unregisterActivity(CameraActivity.this);
                        CameraActivity.this.finish();
                    }
                }

                // FileNotFoundException extends IOException, so it is caught first; it covers the
                // case where the file cannot be opened for writing.
                try {
                    // Write the image data to the file
                    outStream = new FileOutputStream(f);
                    outStream.write(data);
                    outStream.close();

                    //Save the image in the table
                    if (!saveAttachment(CameraActivity.this, path, record, recordType)) {
                        // A failed database save only shows this message; the file is already
                        // written, and the flow still goes on to the editor.
                        Toast.makeText(CameraActivity.this,
                                CommonHelper.getSettingOrDefault("00521", "Could not save image!"), Toast.LENGTH_LONG).show();
                    }
                    //Go back and quit
                    PDroidApp.unregisterActivity(CameraActivity.this);
                    CameraActivity.this.finish();

                    //Launch the next activity
                    Intent i = new Intent(PDroidApp.getAppContext(), PictureEditActivity.class);
                    i.putExtra("path", path);
                    i.putExtra("recordid", record);
                    // The editor always receives type "D", whatever recordType came in; the
                    // remaining extras are copied only when present.
                    i.putExtra("recordType", "D");
                    if (extras != null) {
						if (extras.containsKey("repairID")) {
                            i.putExtra("repairID", extras.getString("repairID"));
                        }
						if (extras.containsKey("action")) {
                            i.putExtra("action", extras.getString("action"));
                        }
						if (extras.containsKey("lastDescr")) {
                            i.putExtra("lastDescr",
									extras.getString("lastDescr"));
                        }
                        if (extras.containsKey("actionFiltered")) {
                            i.putExtra("actionFiltered", extras.getBoolean("actionFiltered"));
                        }
                        if (extras.containsKey("limit")) {
                            i.putExtra("limit", extras.getString("limit"));
                        }
                    }
                    startActivity(i);

                } catch (FileNotFoundException e) {
                    Toast.makeText(CameraActivity.this,
                            CommonHelper.getSettingOrDefault("00522", "Could not overwrite file!"), Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    Toast.makeText(CameraActivity.this,
                            CommonHelper.getSettingOrDefault("00520", "Error writing file!"), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

    }
}
