/*
 * Maps rows of the TRRM2PART table to RequestPart objects and back. Each method that touches the
 * database opens its own DatabaseHelper connection and closes it in a finally block, so no
 * connection is shared between calls. Instance methods load, insert and update one row through the
 * fields. Static methods soft-delete a row by setting T2PNEW to 'D', set T2PNEW directly, or list
 * the ids of the rows for one details id that are not marked 'D' or '7'. New rows get a random
 * nine-digit id that is checked against the table first, and failures are printed and reported as
 * false or null rather than thrown.
 */
package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.inspection.DatabaseHelper;

import com.bratenix.init.PDroidApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class RequestPart {
    /**
     * Holds the row key T2PID; update uses it as the WHERE value, so it must be set, by load or
     * the setter, before update is called.
     */
    private String partRowId;
    private String detailsId;
    private String partId;
    private String sku;
    private String qty;
    private String text;
    /**
     * Mirrors T2PNEW: insert writes "Y", markDeleted writes "D", and findIdsByDetails hides rows
     * with "D" or "7".
     */
    private String newStatus;

    /**
     * Constructor method for Request Parts
     */
    public RequestPart(){
        // Starting every field as an empty string keeps the getters from returning null and lets
        // update call trim without a null check.
        resetFields();
    }

    /**
     * Constructor method for Request Parts - loads part with ID
     */
    public RequestPart(String id){
        resetFields();
        // If no row matches, load leaves the fields empty from resetFields, so callers can test
        // hasId to see whether the load succeeded.
        load(id);
    }

    /**
     * Returns true only when a cursor row comes back; an exception is printed and leaves the
     * result false.
     */
    private boolean exists(String id){
        boolean rowExists = false;
        Cursor cursor = null;

        /**
         * Open connection to db
         */
        SQLiteOpenHelper dbHelper =  new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try{
            // The id is trimmed and lowercased before the lookup, while load matches on the
            // trimmed id only.
            cursor = db.rawQuery("SELECT TRRM2PART.T2PID FROM TRRM2PART WHERE TRRM2PART.T2PID = ?", new String[]{ id.trim().toLowerCase() });

            if(cursor.moveToFirst()){
                rowExists = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if(cursor != null){ cursor.close(); }
            if(db.isOpen()) { db.close(); }
            dbHelper.close();
        }

        return rowExists;
    }

    /**
     * Called only by insert, and each loop pass runs exists, so every candidate costs one database
     * open and close.
     */
    private String generateId(){
        String newId = "";
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
        Date now = new Date();

        // Draw random 9-digit ids until one is not yet in the table
        boolean notUsed = false;
        while (!notUsed){
            newId = randomDigits(9, "");
            if (!exists(newId)){
                notUsed = true;
            }
        }

        return newId;
    }

    /**
     * Builds digit characters by adding 48, the code of '0', to each random value. The first digit
     * comes from nextInt(9)+1, so it is 1 to 9 and never a leading zero; the others come from
     * nextInt(10), so they are 0 to 9. no_of_digits must be at least 1, or writing tChar[0]
     * throws.
     */
    private String randomDigits(int no_of_digits, String pref) {
        String output="";
        Random r = new Random();
        char tChar[] = new char[no_of_digits];
        tChar[0] =(char) ( (r.nextInt(9)+1) + 48);
        for( int i=1;i<no_of_digits;i++){
            tChar[i] = (char)(r.nextInt(10)+48);
        }

        String generatedNumber = new String(tChar);
        // With no leading zero, the round trip through Long returns the same text: "407125903"
        // parses to 407125903 and prints back unchanged. Nine digits stay far below
        // Long.MAX_VALUE.
        Long longValue = Long.parseLong(generatedNumber);

        generatedNumber = Long.toString(longValue);
        // pref is appended after the digits, not before them; generateId passes "", so the id is
        // the bare number.
        output = generatedNumber + pref;

        return output;
    }

    /**
     * Soft-deletes a row by setting T2PNEW to 'D' rather than removing it, so the row stays in the
     * table and findIdsByDetails skips it.
     */
    public static boolean markDeleted(String id){
        boolean deleted = false;

        /**
         * Open db
         */
        SQLiteOpenHelper dbHelper =  new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbw = dbHelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("T2PNEW", "D");

            dbw.beginTransaction();
            int rowsAffected = dbw.update("TRRM2PART", values, "T2PID=?", new String[]{id});
            dbw.setTransactionSuccessful();
            dbw.endTransaction();

            // update returns zero or more, so this is true whenever the call does not throw, even
            // when no row has the given id.
            if(rowsAffected >= 0){
                deleted = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if(dbw.isOpen()) {
                dbw.close();
            }
            dbHelper.close();
        }

        // The WTRRM2 setting is saved only after a successful write; updateStatus does not save
        // it.
        if(deleted){PDroidApp.saveSetting("WTRRM2");}

        return deleted;
    }

    /**
     * Returns null, not an empty array, when no row matches or the query throws.
     */
    public static String[] findIdsByDetails(String detailsId){
        String[] listValues = null;

        SQLiteOpenHelper dbHelper =  new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        /**
         * Query returns the ids of the parts that are not deleted, ordered by SKU.
         */
        try{

            // The LEFT OUTER JOIN to TRPART is used only to sort by SKU. A part with no TRPART row
            // has a NULL SKU, and SQLite sorts NULLs first in ascending order.
            cursor = db.rawQuery("SELECT IFNULL(TRRM2PART.T2PID, '') AS ID FROM TRRM2PART LEFT OUTER JOIN TRPART ON TRRM2PART.T2PPARTID = TRPART.ID WHERE (TRRM2PART.T2PNEW IS NULL OR (TRRM2PART.T2PNEW <> 'D' AND TRRM2PART.T2PNEW <> '7')) AND TRRM2PART.T2PIDDETAILS=? ORDER BY TRPART.SKU COLLATE NOCASE", new String[]{detailsId});

            if(cursor.moveToFirst()){
                // The array is sized from the row count, and the loop stops early if moveToNext
                // fails, which would leave later slots null.
                listValues = new String[cursor.getCount()];

                for(int i=0;i<cursor.getCount();i++){
                    listValues[i] = cursor.getString(cursor.getColumnIndex("ID"));
                    if(!cursor.moveToNext()){
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if(cursor != null){
                cursor.close();
            }
            if(db.isOpen()) { db.close(); }
            dbHelper.close();
        }

        return listValues;
    }

    private void resetFields(){
        this.partRowId = "";
        this.detailsId = "";
        this.partId = "";
        this.sku = "";
        this.qty = "";
        this.text = "";
        this.newStatus = "";
    }

    /**
     * Writes any status into T2PNEW for one row. Unlike markDeleted, it passes the values through
     * CommonHelper.sanitizeValues and does not save the WTRRM2 setting.
     */
    public static boolean updateStatus(String id, String status){
        boolean updated = false;

        /**
         * Open db
         */
        SQLiteOpenHelper dbHelper =  new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbw = dbHelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("T2PNEW", status);

            values = CommonHelper.sanitizeValues(values);

            dbw.beginTransaction();
            int rowsAffected = dbw.update("TRRM2PART", values, "T2PID=?", new String[]{id});
            dbw.setTransactionSuccessful();
            dbw.endTransaction();

            // As in markDeleted, a count of zero still reports success.
            if(rowsAffected >= 0){
                updated = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if(dbw.isOpen()) {
                dbw.close();
            }
            dbHelper.close();
        }

        return updated;
    }

    /**
     * Returns RequestPart partRowId value
     */
    public String getPartRowId() {
        return partRowId;
    }

    /**
     * Returns RequestPart newStatus value
     */
    public String getNewStatus() {
        return newStatus;
    }

    /**
     * Returns RequestPart partId value
     */
    public String getPartId() {
        return partId;
    }

    /**
     * Returns RequestPart SKU value
     */
    public String getSku() {
        return sku;
    }

    /**
     * Returns RequestPart qty value
     */
    public String getQty() {
        return qty;
    }

    /**
     * Returns RequestPart detailsId value
     */
    public String getDetailsId() {
        return detailsId;
    }

    /**
     * Returns RequestPart text value
     */
    public String getText() {
        return text;
    }

    /**
     * Writes the fields as a new row under a freshly generated id. That id is stored only in the
     * row; partRowId on this object is left as it was.
     */
    public boolean insert(){
        boolean insert = false;

        /**
         * Open db
         */
        SQLiteOpenHelper dbHelper =  new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbw = dbHelper.getWritableDatabase();

        try{
            int rowsAffected = 0;

            ContentValues values = new ContentValues();
            values.put("T2PID", generateId());
            // detailsId is stored as given, while partId, qty and text go through
            // CommonHelper.sanitizeString.
            values.put("T2PIDDETAILS", detailsId);
            values.put("T2PPARTID", CommonHelper.sanitizeString(partId));
            values.put("T2PQTY", CommonHelper.sanitizeString(qty));
            values.put("T2PTEXT", CommonHelper.sanitizeString(text));
            values.put("T2PNEW", "Y");

            dbw.beginTransaction();
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, so the check below
            // treats any non-negative id as an insert; the cast only narrows that id to int.
            rowsAffected = (int)dbw.insert("TRRM2PART", null, values);
            dbw.setTransactionSuccessful();
            dbw.endTransaction();

            if(rowsAffected >= 0){
                insert = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if(dbw.isOpen()) {
                dbw.close();
            }
            dbHelper.close();
        }

        if(insert){PDroidApp.saveSetting("WTRRM2");}

        return insert;
    }

    /**
     * Compares partRowId to empty string and returns boolean based on comparison.
     * Method intended for quickly determining whether a RequestPart has a partRowId.
     */
    public boolean hasId(){ return (partRowId.trim().compareToIgnoreCase("") != 0); }

    /**
     * Fills every field from one row, keyed by the trimmed id, and returns whether a row was
     * found.
     */
    public boolean load(String id){
        boolean loaded = false;
        Cursor cursor = null;

        /**
         * Open connection to db
         */
        SQLiteOpenHelper dbHelper =  new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try{
            StringBuilder query = new StringBuilder();
            query.append("SELECT IFNULL(TRRM2PART.T2PID, '') AS ID, ");
            query.append("IFNULL(TRRM2PART.T2PIDDETAILS, '') AS IDDETAILS, ");
            query.append("IFNULL(TRRM2PART.T2PPARTID, '') AS PARTID, ");
            query.append("IFNULL(TRRM2PART.T2PQTY, '') AS QTY, ");
            query.append("IFNULL(TRRM2PART.T2PTEXT, '') AS TEXT, ");
            query.append(" IFNULL(TRRM2PART.T2PNEW, '') AS NEW, ");
            // SKU comes from the joined TRPART row, and IFNULL turns a missing part or NULL column
            // into '', so loaded fields are never null.
            query.append("IFNULL(TRPART.SKU, '') AS SKU ");
            query.append("FROM TRRM2PART LEFT OUTER JOIN TRPART ON TRRM2PART.T2PPARTID = TRPART.ID ");
            query.append("WHERE TRRM2PART.T2PID=?");

            cursor = db.rawQuery(query.toString(), new String[]{ id.trim() });

            if(cursor.moveToFirst()){
                loaded = true;
                this.partRowId = cursor.getString(cursor.getColumnIndex("ID"));
                this.detailsId = cursor.getString(cursor.getColumnIndex("IDDETAILS"));
                this.partId = cursor.getString(cursor.getColumnIndex("PARTID"));
                this.sku = cursor.getString(cursor.getColumnIndex("SKU"));
                this.qty = cursor.getString(cursor.getColumnIndex("QTY"));
                this.text = cursor.getString(cursor.getColumnIndex("TEXT"));
                this.newStatus = cursor.getString(cursor.getColumnIndex("NEW"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if(cursor != null){ cursor.close(); }
            if(db.isOpen()) { db.close(); }
            dbHelper.close();
        }

        return loaded;
    }

    public void setPartRowId(String partRowId) {
        this.partRowId = partRowId;
    }

    public void setNewStatus(String newStatus) {
        this.newStatus = newStatus;
    }

    public void setPartId(String partId) {
        this.partId = partId;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public void setDetailsId(String detailsId) {
        this.detailsId = detailsId;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Writes only qty, text and newStatus; the part id, details id and SKU are never changed by
     * this method.
     */
    public boolean update(){
        boolean update = false;

        /**
         * Open db
         */
        SQLiteOpenHelper dbHelper =  new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbw = dbHelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            // If a setter stored null in qty, text or newStatus, trim throws here; the catch below
            // prints it and update returns false.
            values.put("T2PQTY", this.qty.trim());
            values.put("T2PTEXT", this.text.trim());
            values.put("T2PNEW", this.newStatus.trim());

            values = CommonHelper.sanitizeValues(values);

            dbw.beginTransaction();
            int rowsAffected = dbw.update("TRRM2PART", values, "T2PID=?", new String[]{this.partRowId});
            dbw.setTransactionSuccessful();
            dbw.endTransaction();

            if(rowsAffected >= 0){
                update = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if(dbw.isOpen()) {
                dbw.close();
            }
            dbHelper.close();
        }

        // Like insert and markDeleted, this saves the WTRRM2 setting only after a write that did
        // not throw.
        if(update){PDroidApp.saveSetting("WTRRM2");}

        return update;
    }

}
