/*
 * Adds one line item to an existing inspection off the UI thread. It shows a non-cancelable
 * progress dialog and locks orientation until the task finishes. `doInBackground` uses the detail
 * or no-detail call to `RepairDetail.importItemsFirst`, and treats the inspection id "-1" as a
 * failed inspection creation. On success `onPostExecute` calls the callback; on failure it shows
 * an alert with the error message. The class also has database helpers: one copies a detail row in
 * TRRM3, and one generates a nine-digit id not yet used in TRRM2. Each helper opens and closes its
 * own connection.
 */
package app.inspection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import app.auth.OperationResult;
import app.asset.CommonHelper;
import app.asset.RepairDetail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class InspectionSaveTask extends AsyncTask<String, Void, OperationResult> {
    /**
     * These fields are set only by the full constructor; the no-arg one leaves them at these
     * defaults.
     */
    private String itemType = "", itemValue = "", itemDetail = "";
    private boolean hasDetails = false;
    /**
     * Token returned by `lockOrientation`; it must be passed back to unlock. It is reassigned when
     * the error dialog relocks.
     */
    private int dialogId;
    private String inspectionId = "";
    private ProgressDialog progressDialog;
    private Context context = null;
    private Activity activity = null;
    public InspectionCallback callback = null;

    /**
     * Both insert helpers call the same import and differ only in passing a null detail.
     */
    private boolean insertLineItem(String inspectionId, String type, String value) {
        return RepairDetail.importItemsFirst(inspectionId, type, value, null);
    }

    private boolean insertLineItemWithDetail(String inspectionId, String type, String value, String detail) {
        return RepairDetail.importItemsFirst(inspectionId, type, value, detail);
    }

    // Returns true only when a source row was found but inserting its copy failed
    private boolean copyDetailRow(String sourceId, String destinationId) {
        DatabaseHelper databaseHelper;
        SQLiteDatabase objDb;
        String strQuery;
        Cursor objCursor;

        String DATA1, DATA2, DATA3, DATA4, DATA5, DATA6, DATA7, DATA8, DATA9, DATA10;
        boolean hasError = true;

        databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
        objDb = databaseHelper.getReadableDatabase();

        // Only the first 'B' row linked to `sourceId` is read, since the cursor is only moved to
        // the first row.
        strQuery = "SELECT DATA1, DATA2, DATA3, DATA4, DATA5, DATA6, DATA7, DATA8, DATA9, DATA10 FROM TRRM3 WHERE WHICHTABLE='B' AND IDLINK = ?";
        objCursor = objDb.rawQuery(strQuery, new String[] {sourceId});

        if (objCursor.moveToFirst()) {
           ContentValues newRecord = new ContentValues();

            DATA1 = objCursor.getString(objCursor.getColumnIndex("DATA1"));
            DATA2 = objCursor.getString(objCursor.getColumnIndex("DATA2"));
            DATA3 = objCursor.getString(objCursor.getColumnIndex("DATA3"));
            DATA4 = objCursor.getString(objCursor.getColumnIndex("DATA4"));
            DATA5 = objCursor.getString(objCursor.getColumnIndex("DATA5"));
            DATA6 = objCursor.getString(objCursor.getColumnIndex("DATA6"));
            DATA7 = objCursor.getString(objCursor.getColumnIndex("DATA7"));
            DATA8 = objCursor.getString(objCursor.getColumnIndex("DATA8"));
            DATA9 = objCursor.getString(objCursor.getColumnIndex("DATA9"));
            DATA10 = objCursor.getString(objCursor.getColumnIndex("DATA10"));

            newRecord.put("DATA1", DATA1);
            newRecord.put("DATA2", DATA2);
            newRecord.put("DATA3", DATA3);
            newRecord.put("DATA4", DATA4);
            newRecord.put("DATA5", DATA5);
            newRecord.put("DATA6", DATA6);
            newRecord.put("DATA7", DATA7);
            newRecord.put("DATA8", DATA8);
            newRecord.put("DATA9", DATA9);
            newRecord.put("DATA10", DATA10);
            // The copy is linked to `destinationId` and marked 'D' instead of 'B'.
            newRecord.put("WHICHTABLE", "D");
            newRecord.put("IDLINK", destinationId);

            newRecord = CommonHelper.sanitizeValues(newRecord);
            // NEW is added after `sanitizeValues`, so it does not pass through it.
            newRecord.put("NEW", "Y");

            // SQLiteDatabase.insert returns -1 on failure, so any non-negative row id counts as
            // success.
            if ((int) objDb.insert("TRRM3", null, newRecord) >= 0) {
                hasError = false;
            }
        } else {
            // Having no source row counts as success, since there is nothing to copy.
            hasError = false;
        }

        if (!objCursor.isClosed()) {
            objCursor.close();
        }

        if (objDb.isOpen()) {
            objDb.close();
        }

        databaseHelper.close();

        // `saveSetting("WTRRM3")` runs after a successful copy and also when no source row
        // existed.
        if (!hasError) {
            PDroidApp.saveSetting("WTRRM3");
        }
        return hasError;
    }

    /**
     * True when TRRM2 already has a row with this IDDETAILS value.
     */
    private boolean detailIdExists(String id) {
        DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase objDB = databaseHelper.getReadableDatabase();
        boolean returnValue = false;
        String strQuery;
        Cursor objCursor;

        strQuery = "SELECT TRRM2.IDDETAILS FROM TRRM2 WHERE TRRM2.IDDETAILS = ?";
        objCursor = objDB.rawQuery(strQuery, new String[]{id});

        if (objCursor.moveToFirst()) {
            returnValue = true;
        } else {
            returnValue = false;
        }

        if (!objCursor.isClosed()) {
            objCursor.close();
        }

        if (objDB.isOpen()) {
            objDB.close();
        }

        databaseHelper.close();
        return returnValue;
    }

    /**
     * Builds a `digits`-long decimal string: the first character is '1'-'9' (codes 49-57) and the
     * rest are '0'-'9'. Because there is no leading zero, the parseLong/toString round trip keeps
     * every digit. For example, digits=3 and suffix "A" could give "507A". `digits` must be at
     * least 1, or the first array write fails.
     */
    private String generateNumericId(int digits, String suffix)
    {
        Random random = new Random();
        char[] newId = new char[digits];

        // Ensure first digit is never 0
        newId[0] = (char)(random.nextInt(9) + 49);

        for (int x = 1; x < digits; x++)
        {
            newId[x] = (char)(random.nextInt(10) + 48);
        }
        return Long.toString(Long.parseLong(new String(newId))) + suffix;
    }

    private String generateUniqueId() {
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
        Date now = new Date();
        String newId;

        // Retries until the nine-digit id is absent from TRRM2. Each attempt opens and closes a
        // database connection.
        do {
            newId  = this.generateNumericId(9, "");
        } while (this.detailIdExists(newId));
        return newId;
    }

    @Override
    public OperationResult doInBackground(String... strings) {
        OperationResult result = new OperationResult() ;

        // "-1" marks an inspection that was never created, so no insert is attempted. The message
        // comes from setting 00523, with an inline fallback.
        if (!inspectionId.equals("-1")) {
            boolean insertedLineItem = false;

            if (hasDetails) {
                insertedLineItem = this.insertLineItemWithDetail(inspectionId, itemType, itemValue, itemDetail);
            } else {
                insertedLineItem = this.insertLineItem(inspectionId, itemType, itemValue);
            }

            // On success the result's message carries the inspection id; on failure it carries
            // setting 00524 or its fallback.
            if (insertedLineItem)
            {
                result =  new OperationResult(true, inspectionId);
            } else {
                result =  new OperationResult(false, CommonHelper.getSettingOrDefault("00524", "ERROR: Unable to create inspection line items. Please try again."));
            }

        } else {
            result =  new OperationResult(false, CommonHelper.getSettingOrDefault("00523", "ERROR: Unable to create inspection. Please try again."));
        }

        return result;
    }

    @Override
    public void onPreExecute() {
        // Orientation is locked for as long as the progress dialog is shown.
        dialogId = CommonHelper.lockOrientation(activity, true, 0);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Adding details to inspection, please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onPostExecute(OperationResult result) {
        // The dialog is dismissed and orientation unlocked before branching. The failure branch
        // locks orientation again for the alert, and the OK button unlocks it with the new token.
        progressDialog.dismiss();
        CommonHelper.lockOrientation(activity, false, dialogId);

        if (result.isSuccess()) {
            callback.onInspectionSaved();
        } else {
            this.dialogId = CommonHelper.lockOrientation(this.activity, true, 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);

            builder.setCancelable(false);
            builder.setMessage(result.getMessage())
                    .setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            CommonHelper.lockOrientation(InspectionSaveTask.this.activity, false, InspectionSaveTask.this.dialogId);
                        }
                    });
            builder.show();
        }
    }

    /**
     * Leaves every field at its default. The callbacks rely on the activity, context and callback
     * that only the full constructor sets.
     */
    public InspectionSaveTask() {
        super();
    }

    /**
     * Note the order of the parameters: the inspection id comes between the line item type and
     * value.
     */
    public InspectionSaveTask(Activity activity, Context context, String lineItemType, String newInspectionId, String lineItemValue, boolean lineItemHasDetails, String lineItemDetail, InspectionCallback callback) {
        super();
        itemType = lineItemType;
        itemValue = lineItemValue;
        inspectionId = newInspectionId;
        this.context = context;
        this.activity = activity;
        hasDetails = lineItemHasDetails;
        itemDetail = lineItemDetail;
        this.callback = callback;
    }

    /**
     * Implemented by the caller and invoked only when the line item was inserted.
     */
    public interface InspectionCallback {
        void onInspectionSaved();
    }
}
