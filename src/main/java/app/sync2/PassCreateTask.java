/*
 * Creates a repair work order for an asset from a stored template in the local SQLite database,
 * copies the template's line items and their extra data rows onto it, optionally closes it, and
 * reports the outcome to the user. doInBackground calls createWorkOrder, which copies the TRWOT
 * template header into a new TRRepair row, then createLineItems, which copies each template detail
 * into a new line through RepairDetail and calls createDataRow to duplicate its TRRM3 data. The
 * remarks field carries the template id and workOrderSource carries the asset code; setRemarks
 * also turns on closing the order afterwards. onPostExecute shows a toast on success or an alert
 * dialog with the error message.
 */
package app.sync2;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import app.asset.CommonHelper;
import app.asset.RepairDetail;
import app.asset.RepairRecord;
import app.asset.TrrmRecord;
import app.asset.TrsnStore;
import app.asset.WorkOrderDetail;
import app.asset.WorkOrderDetailLoader;
import app.auth.OperationResult;
import app.inspection.DatabaseHelper;

import java.util.List;
import java.util.Random;

public class PassCreateTask extends AsyncTask<String, Void, OperationResult> {
    private ProgressDialog progress;
    private Context context;
    private String remarks;
    private String workOrderSource;
    /**
     * Set to true only by setRemarks; when true, doInBackground commits the new repair through
     * RepairRecord after creating it.
     */
    private boolean closeAfter = false;
    private String toolNumber;

    public PassCreateTask() {
        remarks = "";
        workOrderSource = "";
    }

    /**
     * Supplies the template id read by createWorkOrder and createLineItems and also arranges for
     * the order to be closed after creation.
     */
    public void setRemarks(String remarks) {
        this.remarks = remarks;
        closeAfter = true;
    }

    /**
     * Supplies the context used by lookupJob, lineItemExists and workOrderExists; remarks stay
     * null until setRemarks is called.
     */
    public PassCreateTask(String workOrderSource, Context context) {
        this.workOrderSource = workOrderSource;
        this.context = context;
    }

    /**
     * Returns the new work order id, or "-1" when no template row matches remarks or the insert
     * fails. The id is drawn before the query, so it is unused in TRRepair at that moment.
     */
    private String createWorkOrder(String remarks, String assetId){
        String workOrderId = newWorkOrderId();
        boolean success = false;

        ContentValues values = new ContentValues();

        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbw = helper.getWritableDatabase();

        String query = "SELECT TRWOT.IDWOT AS _id, TRWOT.TNAME AS TNAME, " +
                "TRWOT.RECTYPE as RECTYPE, " +
                "TRWOT.WORKDONE AS WORKDONE, " +
                "TRWOT.VENDOR AS VENDOR, " +
                "TRWOT.EMPLOYEE AS EMPLOYEE, " +
                "TRWOT.DESCR AS DESCR, TRWOT.PRIORITY AS PRIORITY " +
                "FROM TRWOT WHERE TRWOT.IDWOT =?" ;

        // remarks is bound as the template id; only the first matching row is used.
        Cursor c = dbw.rawQuery(query, new String[]{remarks});
        String id = "-1";

        if (c.moveToFirst()) {
            values.put("ID", workOrderId);
            values.put("ASSET", assetId);
            // JOBNO comes from the asset's MASSET row, or an empty string when the asset has none.
            values.put("JOBNO", this.lookupJob(assetId));
            values.put("PWOSTATUS", "0");
            values.put("RTYPE", c.getString(c.getColumnIndex("RECTYPE")));
            values.put("WORKDONE", c.getString(c.getColumnIndex("WORKDONE")));
            values.put("VENDOR", c.getString(c.getColumnIndex("VENDOR")));
            values.put("EMPLOYEE", PDroidApp.getCurrentUserId());
            values.put("WORKORDER", workOrderId);
            values.put("DESCR", c.getString(c.getColumnIndex("DESCR")));
            values.put("STIME", CommonHelper.formatCurrentDate("HH:mm:ss"));
            values.put("SDATE", CommonHelper.formatCurrentDate(PDroidApp.getDateFormatPattern()));
            values.put("CDATE", "");
            values.put("ETIME", "");
            values.put("PONUM", "");
            values.put("READING", "0");
            values.put("PRIORITY", c.getString(c.getColumnIndex("PRIORITY")));
            values.put("TEMPLATEID", remarks);

            // TOOLNUMBER is written only when TRRepair has that column, so databases without it
            // still accept the insert.
            if(columnExists(dbw, "TRRepair", "TOOLNUMBER"))
                values.put("TOOLNUMBER", this.toolNumber);

            values = CommonHelper.sanitizeValues(values);
            // NEW is added after sanitizeValues, so that call never sees it.
            values.put("NEW", "Y");
            id = c.getString(c.getColumnIndex("_id"));
            dbw.beginTransaction();
            // insert returns -1 on failure, which sets workOrderId back to "-1"; the transaction
            // is marked successful either way.
            int result = (int) dbw.insert("TRRepair", null, values);
            dbw.setTransactionSuccessful();
            dbw.endTransaction();

            if (result < 0) {
                workOrderId = "-1";
            } else {
                success = true;
            }

        } else {
            workOrderId = "-1";
        }
        if (!c.isClosed())  {
            c.close();
        }
        if(dbw.isOpen()){
            dbw.close();
        }
        helper.close();

        // The setting save and the TrrmRecord copy run only after a successful insert; id is the
        // template's _id and workOrderId the new order's id.
        if ( success ) {
            PDroidApp.saveSetting( "WREPAIR" );
            TrrmRecord.copyRowToTable("A", "R", id, workOrderId);
        }
        return workOrderId;
    }

    /**
     * Returns true when the data row of the most recently inserted line was copied without error,
     * and false if no line was inserted at all, including when the template has no details. A line
     * whose insert fails is skipped without changing the result.
     */
    private boolean createLineItems(String workOrderId, String remarks, String assetId){
        boolean error = true;
        boolean creationSuccessful = false;
        // Read once before the loop; decides whether CLASSIFY is written for every line.
        boolean classifyFieldSynchronized = TrsnStore.getInstance().isVersionAtLeast634();

        List<WorkOrderDetail> lineItems = WorkOrderDetailLoader.loadDetails(remarks);

        for(WorkOrderDetail lineItem : lineItems){
            ContentValues values = new ContentValues();
            // Each line gets a fresh 9-digit id not yet present in TRRM2.
            String id = this.newLineItemId();
            values.put("IDDETAILS", id);
            values.put("ID", workOrderId);
            values.put("COST", lineItem.getCost());
            values.put("QTY", lineItem.getQty());
            values.put("PART", lineItem.getPart());
            values.put("ACTION", lineItem.getAction());
            values.put("DETAILS", lineItem.getDetails());
            values.put("DESCR", lineItem.getDescr());
            values.put("NEW", "Y");
            values.put("ESTQTY", "0");

            values.put("MINVAL", lineItem.getMinVal());
            values.put("MAXVAL", lineItem.getMaxVal());
            values.put("QTYISSUED", "0");
            values.put("RDASSET", assetId);
            //Store the logged-in employee id rather than the header's employee
            values.put("EMPID", PDroidApp.getCurrentUserId());
            values.put("RESULT", lineItem.getResult());
            values.put("RESULT2", lineItem.getResult2());
            values.put("RESULT3", lineItem.getResult3());
            values.put("RESULTLIST", lineItem.getResultList());
            values.put("RESULTLIST2", lineItem.getResultList2());
            values.put("RESULTLIST3", lineItem.getResultList3());

            //If the repair item has a -88 or -77 max value, then we put it in linecost and set max value to 0
            if(lineItem.getMaxVal().startsWith("-88")){
                values.put("LINECOST", "88.000");
                values.put("MAXVAL", "0.000");
            }else if(lineItem.getMaxVal().startsWith("-77")){
                values.put("LINECOST", "77.000");
                values.put("MAXVAL", "0.000");
            }else{
                values.put("LINECOST", "0");
            }
            if(classifyFieldSynchronized)
                values.put("CLASSIFY", lineItem.getClassify());
            //Save the new line
            int result = RepairDetail.insertRow(CommonHelper.sanitizeValues(values));
            // Only a positive result from insertRow counts as created; the new line id then links
            // the copied TRRM3 row.
            if(result > 0){
                creationSuccessful = true;
                error = this.createDataRow(lineItem.getDetailsId(), id);
            }
        }

        if(creationSuccessful){
            PDroidApp.saveSetting( "WTRRM2" );
        }
        return !error;
    }

    /**
     * Copies the first TRRM3 row tagged WHICHTABLE 'B' for the template detail into a new row
     * tagged 'D' that points at the new line. Returns true on failure; a missing source row counts
     * as success with nothing copied.
     */
    private boolean createDataRow(String originalId, String newId){
        boolean error = true;
        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbw = helper.getWritableDatabase();

        String query = "SELECT DATA1, DATA2, DATA3, DATA4, DATA5, DATA6, DATA7, DATA8, DATA9, DATA10 FROM TRRM3 WHERE WHICHTABLE='B' AND IDLINK = ?";
        Cursor c = dbw.rawQuery(query, new String[]{originalId});

        if(c.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("DATA1", c.getString(c.getColumnIndex("DATA1")));
            values.put("DATA2", c.getString(c.getColumnIndex("DATA2")));
            values.put("DATA3", c.getString(c.getColumnIndex("DATA3")));
            values.put("DATA4", c.getString(c.getColumnIndex("DATA4")));
            values.put("DATA5", c.getString(c.getColumnIndex("DATA5")));
            values.put("DATA6", c.getString(c.getColumnIndex("DATA6")));
            values.put("DATA7", c.getString(c.getColumnIndex("DATA7")));
            values.put("DATA8", c.getString(c.getColumnIndex("DATA8")));
            values.put("DATA9", c.getString(c.getColumnIndex("DATA9")));
            values.put("DATA10", c.getString(c.getColumnIndex("DATA10")));

            values.put("WHICHTABLE", "D");
            values.put("IDLINK", newId);
            values.put("NEW", "Y");

            int result = (int) dbw.insert("TRRM3", null, values);
            if(result >= 0)
                error = false;
        } else {
            // No error, nothing to copy
            error = false;
        }

        if (!c.isClosed()) {
            c.close();
        }

        if(dbw.isOpen()){
            dbw.close();
        }

        helper.close();

        //if the row creation was successful
        if(!error){
            // This also runs when no source row existed and nothing was inserted.
            PDroidApp.saveSetting("WTRRM3");
        }

        return error;
    }

    /**
     * Used by newLineItemId to reject ids already taken in TRRM2; true when at least one row
     * matches.
     */
    private boolean lineItemExists(String itemId){
        DatabaseHelper helper = new DatabaseHelper(this.context);
        SQLiteDatabase dbr = helper.getReadableDatabase();
        String query = "SELECT TRRM2.IDDETAILS FROM TRRM2 WHERE TRRM2.IDDETAILS = ?";
        Cursor c = dbr.rawQuery(query, new String[]{itemId});
        boolean exists = c.moveToFirst();

        if( !c.isClosed() ) {
            c.close();
        }

        if( dbr.isOpen() ) {
            dbr.close();
        }

        helper.close();
        return exists;
    }

    /**
     * Same check against TRRepair, used by newWorkOrderId.
     */
    private boolean workOrderExists(String itemId){
        DatabaseHelper helper = new DatabaseHelper(this.context);
        SQLiteDatabase dbr = helper.getReadableDatabase();
        String query = "SELECT TRRepair.ID FROM TRRepair WHERE TRRepair.ID = ?";
        Cursor c = dbr.rawQuery(query, new String[]{itemId});
        boolean exists = c.moveToFirst();

        if( !c.isClosed() ) {
            c.close();
        }

        if( dbr.isOpen() ) {
            dbr.close();
        }

        helper.close();
        return exists;
    }

    /**
     * Reads the column names from an empty result (LIMIT 0), so no rows are fetched; any query
     * error, such as a missing table, gives false.
     */
    private boolean columnExists(SQLiteDatabase db, String table, String column) {
        boolean exists = false;
        int index = -1;
        Cursor curCheck = null;
        try {
            curCheck = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
            index = curCheck.getColumnIndex(column);
            if (index != -1)
                exists = true;
        }
        catch (Exception e){
            exists = false;
        }
        finally {
            if (null != curCheck)
                curCheck.close();
        }
        return exists;
    }

    /**
     * Generate a random id
     * @param idLength: length of the id
     * @param suffix: additional characters to append to the string
     */
    private String randomId(int idLength, String suffix){
        // The first digit is drawn from 1 to 9 and the rest from 0 to 9, so the number has no
        // leading zero and keeps idLength digits through the Long round trip: idLength 9 gives a
        // value from 100000000 to 999999999. idLength must be 1 to 18 for the parse to succeed for
        // every draw.
        Random random = new Random();
        char[] digits = new char[idLength];
        digits[0] = (char) (random.nextInt(9) + '1');
        for (int i = 1; i < idLength; i++) {
            digits[i] = (char) (random.nextInt(10) + '0');
        }
        return Long.toString(Long.parseLong(new String(digits))) + suffix;
    }

    private String newLineItemId(){
        String id;
        // Redraws until the id is unused in TRRM2; each attempt opens a database read.
        do {
            id = this.randomId(9, "");
        } while (this.lineItemExists(id));
        return id;
    }

    private String newWorkOrderId(){
        String id;
        do {
            id = this.randomId(9, "");
        } while (this.workOrderExists(id));
        return id;
    }

    /**
     * Returns the asset's JOB from MASSET, or an empty string when no row matches.
     */
    private String lookupJob(String assetCode){
        DatabaseHelper helper = new DatabaseHelper(this.context);
        SQLiteDatabase dbr = helper.getReadableDatabase();
        String query = "SELECT MASSET.JOB FROM MASSET WHERE MASSET.ASSET = ?";
        Cursor c = dbr.rawQuery(query,  new String[]{assetCode});
        String job = "";
        if(c.moveToFirst()){
            job = c.getString(c.getColumnIndex("JOB"));
        }

        if( !c.isClosed() ) {
            c.close();
        }

        if( dbr.isOpen() ) {
            dbr.close();
        }

        helper.close();
        return job;
    }

    public void setToolNumber(String toolNumber) {
        this.toolNumber = toolNumber;
    }

    @Override
    public OperationResult doInBackground(String... params) {
        // params are ignored and all inputs come from fields. A work order id of "-1" skips line
        // items and closing and yields the 00523 message.
        OperationResult result = new OperationResult();
        boolean error = true;

        String id = this.createWorkOrder(this.remarks, this.workOrderSource);

        if(!id.equals("-1")){
            error = this.createLineItems(id, this.remarks, this.workOrderSource);
            // createLineItems returns true on success, so error is true here when the lines were
            // created; false selects the 00524 failure message.
            if(!error){
                result = new OperationResult(false, CommonHelper.getSettingOrDefault("00524", "ERROR: Unable to create inspection line items. Please try again."));
            }else{
                result = new OperationResult(true, id);//Set Id as the message
            }
            // Closing is tried whenever a work order was created, even if line items failed, and a
            // failed commit replaces any earlier result.
            if(this.closeAfter){
                RepairRecord record = new RepairRecord(id);
                //Mark repair as completed
                boolean commitStatus = record.commit();
                if(!commitStatus){
                    result = new OperationResult(false, "ERROR: Unable to close inspection.");
                }
            }
        }else{
            result = new OperationResult(false, CommonHelper.getSettingOrDefault("00523", "ERROR: Unable to create inspection. Please try again."));
        }

        return result;
    }

    @Override
    public void onPostExecute(OperationResult result) {

        // Runs on the UI thread with the context given to the two-argument constructor; failures
        // show the message in a dismissible dialog padded with blank lines.
        if( result.isSuccess() )
            Toast.makeText(context, CommonHelper.getSettingOrDefault("00451", "Auto Pass added successfully!"), Toast.LENGTH_SHORT).show();
        else { // Raise message to alert pass auto creation
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert);
            builder.setMessage("\n"+result.getMessage()+"\n\n");

            builder.setNeutralButton(CommonHelper.getSettingOrDefault("", "CLOSE"), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.show();
        }

    }
}
