/*
 * Creates an inspection work order on a background thread by copying a work order template from
 * the local SQLite database. doInBackground first calls insertWorkOrder, which reads the TRWOT
 * template, inserts a TRRepair row under a freshly generated unused id and adds a TRROUTE row for
 * it. Only if that returns a real id does insertInspectionLines copy each TRWOTD template line
 * into TRRM2, with copyExtraData copying linked TRRM3 data for each line. Each helper opens its
 * own DatabaseHelper and closes it before returning. onPreExecute locks orientation and shows a
 * progress dialog, and onPostExecute undoes both and shows an alert on failure.
 */
package app.inspection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import app.auth.OperationResult;
import app.asset.CommonHelper;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Takes no execute() parameters; the template id and asset code come from the constructor, and the
 * OperationResult carries either the new work order id or an error message.
 */
public class CreateInspectionTask extends AsyncTask<String, Void, OperationResult> {
    /**
     * Used only to build the progress dialog in onPreExecute.
     */
    private Context context;
    /**
     * Used for orientation locking and as the owner of the error AlertDialog.
     */
    private Activity activity;
    private String workOrderTemplateId;
    private String assetCode;
    /**
     * Holds the value returned by CommonHelper.lockOrientation when locking, which is passed back
     * when unlocking.
     */
    private int OriginalOrientation;
    private ProgressDialog progressDialog;

    // Default constructor
    @SuppressWarnings("unused")
    public CreateInspectionTask() {
        // Leaves context and activity null, so this instance has no UI to lock or show dialogs on.
        this.workOrderTemplateId = "";
        this.assetCode = "";
        this.context = null;
        this.activity = null;
    }

    // Constructor
    public CreateInspectionTask(Activity currentActivity, Context currentContext, String workOrderTemplateId, String assetCode) {
        this.workOrderTemplateId = workOrderTemplateId;
        this.assetCode = assetCode;
        this.context = currentContext;
        this.activity = currentActivity;
    }

    // Get information about work order template
    private String insertWorkOrder(String woTemplateId, String assetCode) {
        // "-1" is the failure value for every path: template not found, repair insert failed, or
        // route insert failed. doInBackground checks for exactly this string.
        String woId = "-1";
        SQLiteOpenHelper openHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase database = openHelper.getReadableDatabase();

        String[] selectionArgs = {woTemplateId};

        // IDWOT is aliased to _id; of the columns read, TNAME and EMPLOYEE are never used below,
        // because the employee is taken from the current user instead.
        Cursor cursor = database.rawQuery("SELECT " +
                "TRWOT.IDWOT AS _id, " +
                "TRWOT.TNAME AS TNAME, " +
                "TRWOT.RECTYPE as RECTYPE, " +
                "TRWOT.WORKDONE AS WORKDONE, " +
                "TRWOT.VENDOR AS VENDOR, " +
                "TRWOT.EMPLOYEE AS EMPLOYEE, " +
                "TRWOT.DESCR AS DESCR, " +
                "TRWOT.PRIORITY AS PRIORITY " +
                "FROM TRWOT " +
                "WHERE TRWOT.IDWOT =?",
                selectionArgs);

        // Only the first matching template row is used; if none matches, no row is written and
        // "-1" is returned.
        if (cursor.moveToFirst()) {
            // Initialize content values
            ContentValues tempContentValues = new ContentValues();

            // Generated before anything is inserted; it is also stored as WORKORDER, so ID and
            // WORKORDER hold the same value.
            woId = newWorkOrderId();

            // Information not taken from template
            tempContentValues.put("ID", woId);
            tempContentValues.put("ASSET", assetCode);
            // getJob opens its own connection while this one is still open, and gives "" when the
            // asset is not in MASSET.
            tempContentValues.put("JOBNO", getJob(assetCode));
            tempContentValues.put("PWOSTATUS", "0"); // Indicate started
            // Information taken from template
            tempContentValues.put("RTYPE", cursor.getString(cursor.getColumnIndex("RECTYPE")));
            tempContentValues.put("WORKDONE", cursor.getString(cursor.getColumnIndex("WORKDONE")));
            tempContentValues.put("VENDOR", cursor.getString(cursor.getColumnIndex("VENDOR")));
            // Taken from the signed-in user rather than from the template's EMPLOYEE column.
            tempContentValues.put("EMPLOYEE", PDroidApp.getCurrentUserId());
            tempContentValues.put("WORKORDER", woId);
            tempContentValues.put("DESCR", cursor.getString(cursor.getColumnIndex("DESCR")));
            // Information grabbed from the machine clock
            DateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
            // One Date instance feeds both STIME and SDATE so the time and the date describe the
            // same moment.
            Date now = new Date();
            String strTime = sdfTime.format(now);
            tempContentValues.put("STIME", strTime);
            // The date pattern comes from app settings, unlike the fixed HH:mm:ss time pattern and
            // the yyyyMMdd date used for TRROUTE.
            SimpleDateFormat sdfDate = new SimpleDateFormat(PDroidApp.getDateFormatPattern());
            String currentDate = sdfDate.format(now);
            tempContentValues.put("SDATE", currentDate);
            // Default values
            tempContentValues.put("CDATE", "");
            tempContentValues.put("ETIME", "");
            tempContentValues.put("PONUM", "");
            tempContentValues.put("READING", "0");
            tempContentValues.put("PRIORITY", cursor.getString(cursor.getColumnIndex("PRIORITY")));
            // Information that is needed to create the inspection line items
            tempContentValues.put("TEMPLATEID", woTemplateId);

            // NEW is added after this call, so the sync flag is written exactly as "Y" without
            // passing through sanitizeValues.
            tempContentValues = CommonHelper.sanitizeValues(tempContentValues);

            // Necessary information for PDroid Sync
            tempContentValues.put("NEW", "Y");

            // Insert into database
            if ((int) database.insert("TRRepair",null,tempContentValues) < 0) {
                // Error
                woId = "-1";
            } else {
                // Records a write to the repair table under the "WREPAIR" setting key, done only
                // after a successful insert.
                PDroidApp.saveSetting("WREPAIR");

                // Insert route data for new work orders
                if (insertRoute(woId)) {
                    // Error
                    woId = "-1";
                }
            }
        } else {
            // Error, template id not found
            woId = "-1";
        }
        cursor.close();
        database.close();
        openHelper.close();

        return woId;
    }

    // Insert line items
    private boolean insertInspectionLines(String woId, String woTemplateId, String assetCode) {
        // Returns its negation, so callers get true on success.
        boolean errorOccurred = false;
        String insertedDetailId;

        SQLiteOpenHelper openHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase database = openHelper.getReadableDatabase();

        String[] selectionArgs = {woTemplateId};

        // Selects every template line whose ID equals the template id; IDDETAILS is aliased WODID
        // so the template line's own id can be handed to copyExtraData.
        Cursor cursor = database.rawQuery("SELECT " +
                "TRWOTD.IDDETAILS AS WODID, " +
                "TRWOTD.COST AS COST, " +
                "TRWOTD.QTY AS QTY, " +
                "TRWOTD.PART AS PART, " +
                "TRWOTD.ACTION AS ACTION, " +
                "TRWOTD.DETAILS AS DETAILS, " +
                "TRWOTD.DESCR AS DESCR, " +
                "TRWOTD.ESTQTY AS ESTQTY, " +
                "TRWOTD.RESULT AS RESULT, " +
                "TRWOTD.RESULTLIST AS RESULTLIST, " +
                "TRWOTD.MINVAL AS MINVAL, " +
                "TRWOTD.MAXVAL AS MAXVAL, " +
                "TRWOTD.RESULT2 AS RESULT2, " +
                "TRWOTD.RESULTLIST2 AS RESULTLIST2, " +
                "TRWOTD.RESULT3 AS RESULT3, " +
                "TRWOTD.RESULTLIST3 AS RESULTLIST3, " +
                "TRWOTD.PART2 AS PART2, " +
                "TRWOTD.PART3 AS PART3 " +
                "FROM TRWOTD " +
                "WHERE ID = ?", selectionArgs);

        // An empty template gives no rows, errorOccurred stays false and the method reports
        // success with no lines inserted.
        if (cursor.moveToFirst()) {
            // Walks the cursor one row per pass; moveToNext at the end advances it and the break
            // stops the loop on the last row.
            for (int i = 0; i < cursor.getCount(); i++) {
                // Initialize
                ContentValues tempContentValues = new ContentValues();

                // Get valid id
                insertedDetailId = newDetailId();

                String maxVal = cursor.getString(cursor.getColumnIndex("MAXVAL"));
                String minVal = cursor.getString(cursor.getColumnIndex("MINVAL"));

                // Information not taken from template
                tempContentValues.put("IDDETAILS", insertedDetailId);
                // Links this detail line to the new repair row through its ID column.
                tempContentValues.put("ID", woId); // Link to repair with ID
                // Information taken from template
                tempContentValues.put("COST", cursor.getString(cursor.getColumnIndex("COST")));
                tempContentValues.put("QTY", cursor.getString(cursor.getColumnIndex("QTY")));
                tempContentValues.put("PART", cursor.getString(cursor.getColumnIndex("PART")));
                tempContentValues.put("ACTION", cursor.getString(cursor.getColumnIndex("ACTION")));
                tempContentValues.put("DETAILS", cursor.getString(cursor.getColumnIndex("DETAILS")));
                tempContentValues.put("DESCR", cursor.getString(cursor.getColumnIndex("DESCR")));
                tempContentValues.put("NEW", "Y"); // Force to new here
                // The estimate quantity is reset to "0" rather than copied from the template's
                // ESTQTY.
                tempContentValues.put("ESTQTY", "0");
                tempContentValues.put("RESULT", cursor.getString(cursor.getColumnIndex("RESULT")));
                tempContentValues.put("EMPID", PDroidApp.getCurrentUserId());
                tempContentValues.put("RESULTLIST", cursor.getString(cursor.getColumnIndex("RESULTLIST")));
                tempContentValues.put("RESULT2", cursor.getString(cursor.getColumnIndex("RESULT2")));
                tempContentValues.put("RESULT3", cursor.getString(cursor.getColumnIndex("RESULT3")));
                tempContentValues.put("RESULTLIST2", cursor.getString(cursor.getColumnIndex("RESULTLIST2")));
                tempContentValues.put("RESULTLIST3", cursor.getString(cursor.getColumnIndex("RESULTLIST3")));
                tempContentValues.put("PART2", cursor.getString(cursor.getColumnIndex("PART2")));
                tempContentValues.put("PART3", cursor.getString(cursor.getColumnIndex("PART3")));
                tempContentValues.put("MINVAL", minVal);
                tempContentValues.put("MAXVAL", maxVal);
                // Default values
                tempContentValues.put("QTYISSUED", "0");
                // Each line records the asset code passed to the task.
                tempContentValues.put("RDASSET", assetCode);
                // A MAXVAL starting with a marker prefix replaces the MAXVAL put earlier, because
                // ContentValues.put overwrites the same key. Example: maxVal "-88.5" gives
                // LINECOST "88.000" and MAXVAL "0.000"; "-77" gives "77.000" and "0.000"; "12.0"
                // keeps MAXVAL "12.0" with LINECOST "0".
                if (maxVal.startsWith("-88")){
                    tempContentValues.put("LINECOST", "88.000");
                    tempContentValues.put("MAXVAL", "0.000");
                } else if (maxVal.startsWith("-77")){
                    tempContentValues.put("LINECOST", "77.000");
                    tempContentValues.put("MAXVAL", "0.000");
                } else {
                    tempContentValues.put("LINECOST", "0");
                }

                tempContentValues = CommonHelper.sanitizeValues(tempContentValues);

                // Insert into database
                if ((int) database.insert("TRRM2",null,tempContentValues) < 0) {
                    // Error
                    errorOccurred = true;
                } else {
                    // Records a TRRM2 write under the "WTRRM2" setting key for each line inserted.
                    PDroidApp.saveSetting("WTRRM2");

                    // Copy extra data for line items
                    errorOccurred = copyExtraData(cursor.getString(cursor.getColumnIndex("WODID")), insertedDetailId);
                }
                if(!cursor.moveToNext()) {
                    break;
                }
            }
        }
        cursor.close();
        database.close();
        openHelper.close();

        return !errorOccurred;
    }

    // Move information for work order line items
    private boolean copyExtraData(String previousDetailId, String newDetailId) {
        // Returns true on error, which is the opposite of insertInspectionLines' return value.
        boolean errorOccurred = true;

        SQLiteOpenHelper openHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase database = openHelper.getReadableDatabase();

        String[] selectionArgs = {previousDetailId};

        // Only rows tagged WHICHTABLE 'B' and linked to the template line id are read.
        Cursor cursor = database.rawQuery("SELECT " +
                "DATA1, " +
                "DATA2, " +
                "DATA3, " +
                "DATA4, " +
                "DATA5, " +
                "DATA6, " +
                "DATA7, " +
                "DATA8, " +
                "DATA9, " +
                "DATA10 " +
                "FROM TRRM3 " +
                "WHERE WHICHTABLE='B' AND IDLINK = ?", selectionArgs);

        // Copies only the first matching row; any further matching rows are not copied.
        if (cursor.moveToFirst()) {
            // Initialize
            ContentValues tempContentValues = new ContentValues();

            // Temporary data
            tempContentValues.put("DATA1",cursor.getString(cursor.getColumnIndex("DATA1")));
            tempContentValues.put("DATA2", cursor.getString(cursor.getColumnIndex("DATA2")));
            tempContentValues.put("DATA3", cursor.getString(cursor.getColumnIndex("DATA3")));
            tempContentValues.put("DATA4", cursor.getString(cursor.getColumnIndex("DATA4")));
            tempContentValues.put("DATA5", cursor.getString(cursor.getColumnIndex("DATA5")));
            tempContentValues.put("DATA6", cursor.getString(cursor.getColumnIndex("DATA6")));
            tempContentValues.put("DATA7", cursor.getString(cursor.getColumnIndex("DATA7")));
            tempContentValues.put("DATA8", cursor.getString(cursor.getColumnIndex("DATA8")));
            tempContentValues.put("DATA9", cursor.getString(cursor.getColumnIndex("DATA9")));
            tempContentValues.put("DATA10", cursor.getString(cursor.getColumnIndex("DATA10")));
            // Default values
            tempContentValues.put("WHICHTABLE", "D");
            // Link newly created row
            tempContentValues.put("IDLINK", newDetailId);

            // Necessary information for PDroid Sync
            tempContentValues.put("NEW", "Y");

            // Insert into database
            if ((int) database.insert("TRRM3",null,tempContentValues) < 0) {
                // Error
                errorOccurred = true;
            } else {
                // No errors
                errorOccurred = false;
            }
        } else {
            // No error, nothing to copy
            errorOccurred = false;
        }
        // Runs both when a row was inserted and when there was nothing to copy.
        if (!errorOccurred) {
            PDroidApp.saveSetting("WTRRM3");
        }
        cursor.close();
        database.close();
        openHelper.close();

        return errorOccurred;
    }

    // Insert route data for the new work order
    private boolean insertRoute(String woId) {
        // Returns true on error, which is how insertWorkOrder reads it.
        boolean errorOccurred = true;

        SQLiteOpenHelper openHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase database = openHelper.getReadableDatabase();

        String[] selectionArgs = {woId};

        // Joins the just-inserted TRRepair row to its asset, office, floor and location, so it
        // must run after the repair insert. If any of these inner joins finds no match, no row is
        // returned and no route is written.
        Cursor cursor = database.rawQuery("SELECT " +
                "MASSET.ASSET AS ASSET_LABELCODE, " +
                "MASSET.OFFICE AS OFFICE_LABEL, " +
                "TRREPAIR.DESCR AS DESCR, " +
                "TRREPAIR.PRIORITY AS PRIORITY, " +
                "TRREPAIR.RTYPE AS RTYPE, " +
                        "MASSET.JOB AS JOB, " +
                        "TROFFICE.FLOOR AS FLOOR, " +
                        "TRFLOOR.LOCID AS LOCATION " +
                "FROM MAsset " +
                "INNER JOIN TRREPAIR ON MASSET.ASSET = TRREPAIR.ASSET " +
                "INNER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL " +
                "INNER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID " +
                "INNER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID " +
                "WHERE TRREPAIR.ID = ?", selectionArgs);

        // No joined row is not treated as an error: the work order simply gets no route entry.
        if (cursor.moveToFirst()) {
            // Initialize
            ContentValues tempContentValues = new ContentValues();

            // Work order information
            tempContentValues.put("WOID",woId);
            tempContentValues.put("ASSETLAB", cursor.getString(cursor.getColumnIndex("ASSET_LABELCODE")));
            // New work orders are given the fixed route name "No-Route" and route priority
            // "000000".
            tempContentValues.put("ROUTENAME", "No-Route");
            tempContentValues.put("PRIORITY", cursor.getString(cursor.getColumnIndex("PRIORITY")));
            tempContentValues.put("ROUTEPRI","000000");
            // RECEIVED uses a fixed yyyyMMdd date, for example 20240315-style eight digits,
            // regardless of the app's date pattern.
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
            Date now = new Date();
            String strDate = sdfDate.format(now);
            tempContentValues.put("RECEIVED", strDate);
            // Shorten descriptions longer than 25 characters
            if (cursor.getString(cursor.getColumnIndex("DESCR")).length() > 25) {
                tempContentValues.put("WODESCR",cursor.getString(cursor.getColumnIndex("DESCR")).substring(0, 24));
            } else {
                tempContentValues.put("WODESCR",cursor.getString(cursor.getColumnIndex("DESCR")));
            }
            // RRTYPE is the first character of the asset label, so an asset "P1042" gives "P". An
            // empty label would make charAt(0) throw.
            tempContentValues.put("RRTYPE", String.valueOf(cursor.getString(cursor.getColumnIndex("ASSET_LABELCODE")).charAt(0)));
            tempContentValues.put("OFFICELAB", cursor.getString(cursor.getColumnIndex("OFFICE_LABEL")));
            tempContentValues.put("FLOORID", cursor.getString(cursor.getColumnIndex("FLOOR")));
            tempContentValues.put("LOCID", cursor.getString(cursor.getColumnIndex("LOCATION")));

            // Insert into database
            if ((int) database.insert("TRROUTE",null,tempContentValues) < 0) {
                // Error
                errorOccurred = true;
            } else {
                // No errors
                errorOccurred = false;
            }
        } else {
            // No error, nothing to route
            errorOccurred = false;
        }
        cursor.close();
        database.close();
        openHelper.close();

        return errorOccurred;
    }

    // Check line item detail id already used
    private boolean existsDetailId(String currentDetailId) {
        // A true result makes newDetailId draw another candidate.
        boolean idExists;

        SQLiteOpenHelper openHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase database = openHelper.getReadableDatabase();

        String[] selectionArgs = {currentDetailId};

        // Any matching row means the id is taken; the row contents are not read.
        Cursor cursor = database.rawQuery("SELECT TRRM2.IDDETAILS " +
                "FROM TRRM2 " +
                "WHERE TRRM2.IDDETAILS = ?", selectionArgs);

        if (cursor.moveToFirst()) {
            // Id exists
            idExists = true;
        } else {
            // Id not found
            idExists = false;
        }

        cursor.close();
        database.close();
        openHelper.close();

        return idExists;
    }

    // Check work order id already used
    private boolean existsRepairId(String currentRepairId) {
        boolean idExists;

        SQLiteOpenHelper openHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase database = openHelper.getReadableDatabase();

        String[] selectionArgs = {currentRepairId};

        // Checks TRRepair only; ids in other tables are not considered.
        Cursor cursor = database.rawQuery("SELECT TRRepair.ID " +
                "FROM TRRepair " +
                "WHERE TRRepair.ID = ?", selectionArgs);

        if (cursor.moveToFirst()) {
            // Id exists
            idExists = true;
        } else {
            // Id not found
            idExists = false;
        }

        cursor.close();
        database.close();
        openHelper.close();

        return idExists;
    }

    // Generate a random numeric Id, the given text is appended to it
    private String generateId(int idSize, String idPrefix) {
        // Initialize variables
        Random rnd = new Random();
        // The result has idSize digits; Long.parseLong limits this to ids that fit in a long.
        char[] idBlocks = new char[idSize];

        // First digit is never zero
        idBlocks[0] = (char) (49 + rnd.nextInt(9));
        for (int i = 1; i < idBlocks.length; i++) {
            idBlocks[i] = (char) (48 + rnd.nextInt(10));
        }

        // Because the first digit is non-zero, the parse and toString round trip keeps all digits:
        // blocks "305120487" give "305120487", and the second argument is appended after it.
        return Long.toString(Long.parseLong(new String(idBlocks))) + idPrefix;
    }

    // Generate valid Id for detail lines
    private String newDetailId() {
        @SuppressWarnings("SpellCheckingInspection") SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss");
        Date now = new Date();
        String newId;

        // Keeps drawing until TRRM2 has no row with that id; each try opens and closes the
        // database.
        do {
            newId = generateId(9,"");
        } while (existsDetailId(newId));

        return newId;
    }

    // Generate valid work order id
    private String newWorkOrderId() {
        @SuppressWarnings("SpellCheckingInspection") SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss");
        Date now = new Date();
        String newId;

        // Same retry loop as newDetailId, checked against TRRepair instead.
        do {
            newId = generateId(9,"");
        } while (existsRepairId(newId));

        return newId;
    }

    // Gets the work order's job number
    private String getJob(String assetCode) {
        String jobNumber = "";

        SQLiteOpenHelper openHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase database = openHelper.getReadableDatabase();

        String[] selectionArgs = {assetCode};

        Cursor cursor = database.rawQuery("SELECT MASSET.JOB " +
                "FROM MASSET " +
                "WHERE MASSET.ASSET = ?", selectionArgs);

        // Only the first matching asset is used; a missing asset leaves the job number as "".
        if (cursor.moveToFirst()) {
            jobNumber = cursor.getString(cursor.getColumnIndex("JOB"));
        }
        cursor.close();
        database.close();
        openHelper.close();

        return jobNumber;
    }

    /**
     * Runs off the main thread; the string arguments are ignored.
     */
    @Override
    public OperationResult doInBackground(String... strings) {
        OperationResult result = new OperationResult();

        // Create the work order from the template
        String newWorkOrderId = insertWorkOrder(workOrderTemplateId, assetCode);

        // Lines are only inserted when the work order insert returned a real id; the repair row is
        // kept even if the line items fail afterwards.
        if (!newWorkOrderId.equals("-1")) {
            if (!insertInspectionLines(newWorkOrderId, workOrderTemplateId, assetCode)) {
                // Error texts come from app settings under the given keys, falling back to the
                // English defaults shown.
                result = new OperationResult(
                        false,
                        CommonHelper.getSettingOrDefault("00524", "ERROR: Unable to create inspection line items. Please try again."));
            } else {
                // On success the message field carries the new work order id.
                result = new OperationResult(true, newWorkOrderId);
            }
        } else {
            result = new OperationResult(
                    false,
                    CommonHelper.getSettingOrDefault("00523", "ERROR: Unable to create inspection. Please try again."));
        }

        return result;
    }

    /**
     * Runs on the main thread after doInBackground and relies on onPreExecute having created
     * progressDialog.
     */
    @Override
    public void onPostExecute(OperationResult currentResult) {
        // The progress dialog and the rotation lock from onPreExecute are released before any
        // error is shown.
        progressDialog.dismiss();

        // Resume rotation to original screen orientation
        CommonHelper.lockOrientation(activity, false, OriginalOrientation);

        // Display message if error has occurred
        if (!currentResult.isSuccess()) {
            // Lock activity orientation during alert
            OriginalOrientation = CommonHelper.lockOrientation(activity, true, 0);

            // Prepare an AlertDialog to display the error
            AlertDialog.Builder InspectionAlertDialogBuilder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);

            // Set the alert message
            InspectionAlertDialogBuilder.setCancelable(false);
            // The message is the settings-based error text set in doInBackground.
            InspectionAlertDialogBuilder.setMessage(currentResult.getMessage());

            // Add the buttons
            InspectionAlertDialogBuilder.setPositiveButton(
                    CommonHelper.getSettingOrDefault("00112","OK"),
                    new DialogInterface.OnClickListener() {
                        // Since the dialog cannot be cancelled, this button is the only path that
                        // unlocks orientation after an error.
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked ok button
                            dialog.dismiss();

                            // Resume rotation to original screen orientation
                            CommonHelper.lockOrientation(activity, false, OriginalOrientation);
                        }
                    });

            // Prepare for first display
            InspectionAlertDialogBuilder.show();
        }
    }

    /**
     * Runs on the main thread before doInBackground; it saves the orientation value that
     * onPostExecute restores.
     */
    @Override
    public void onPreExecute() {
        // Disable orientation and display the progress dialog
        OriginalOrientation = CommonHelper.lockOrientation(activity, true, 0);

        // Uses the context field; a non-cancellable dialog keeps the user from leaving while rows
        // are being written.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Creating inspection, please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
