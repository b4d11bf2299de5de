/*
 * Reads and writes rows of the TRATTACH table, which links a record id and a type code to a stored
 * file name. Each static helper opens a DatabaseHelper from the application context, runs one or
 * two queries, and closes the database and helper before returning, so no connection outlives a
 * call. The lookups in hasAttachment, isAttached and getFileName try a primary id first and fall
 * back to a second id when the first finds nothing. The writers and the unsent-image queries first
 * call hasColumn to see whether an ImageSent column exists, so they work with or without it.
 * upsertAttachment chains isAttached and saveAttachment to choose between insert and update.
 */
package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.bratenix.init.PDroidApp;

import app.inspection.DatabaseHelper;

public class AttachmentDao{

    /**
     * Table that every insert, update and delete here targets; the raw queries spell the name
     * themselves, and SQLite treats the differing case as the same table.
     */
    private static final String TABLE_NAME = "TRATTACH";

    // Returns true when no attachment of the given type is linked to the record
    public static boolean hasAttachment(String idDetails, String pdaid, String type) {

        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        String query="";
        Cursor cursor=null;
        boolean result=false;

        // First looks for an attachment of this type whose RecID equals the record's IDDETAILS,
        // joined through TRRM2 so only ids present there count.
        query = "SELECT TRAttach.Type FROM TRRM2 INNER JOIN TRAttach ON TRRM2.IDDETAILS = TRAttach.RecID WHERE (TRAttach.Type=?) AND (TRRM2.IDDETAILS=?) ORDER BY TRAttach.Type";
        cursor = db.rawQuery(query, new String[]{type,idDetails});

        // moveToFirst is false on an empty result, so result starts true exactly when the
        // IDDETAILS lookup found nothing.
        result = (!cursor.moveToFirst());

        if (result==true) {

            // The PDAID lookup runs only when the first query found nothing and a non-empty pdaid
            // is given; a null or empty pdaid leaves result true.
            if ((pdaid!=null) && (!pdaid.isEmpty())) {
                query = "SELECT TRAttach.Type FROM TRRM2 INNER JOIN TRAttach ON TRRM2.PDAID = TRAttach.RecID WHERE (TRAttach.Type=?) AND (TRRM2.PDAID=?) ORDER BY TRAttach.Type";
                cursor = db.rawQuery(query, new String[]{type, pdaid});

                // A match on PDAID flips the answer to false, so false means an attachment exists
                // under either id.
                if (cursor.moveToFirst()) { result = false; }
            }

        }

        if (!cursor.isClosed()) { cursor.close(); }
        if (db.isOpen()) { db.close(); }
        helper.close();

        return result;
    }


    /**
     * Removes every TRATTACH row matching both the record id and the type, so several rows sharing
     * that pair all go. Errors are printed and swallowed, and the caller gets no signal of
     * failure.
     */
    public static void deleteAttachment(String recid, String type) {
        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getWritableDatabase();

        try
        {
            db.beginTransaction();
            db.delete(TABLE_NAME, "RECID = ? AND TYPE = ?",new String[]{recid,type});
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (db.isOpen()) { db.close(); }
            helper.close();
        }
    } // end deleteAttachment()




    /**
     * Lists attachments of types D, K, 2, 3, 4 or 5 whose RECID matches neither an IDDetails nor a
     * PDAID in TRRM2, each as a row of RECID, TYPE and FILENAME. Returns null rather than an empty
     * array when nothing matches or the query throws an SQLiteException.
     */
    public static String[][] getOrphanAttachments() {
        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor=null;
        String[][] result=null;

        try
        {

            String query = "SELECT * from TRATTACH WHERE RECID NOT IN (SELECT IDDetails FROM TRRM2) AND RECID NOT IN (SELECT PDAID FROM TRRM2) AND TRATTACH.TYPE IN ('D','K','2','3','4','5')";
            cursor = db.rawQuery(query, null);

            // Insert results in two-dimensional result array
            if (cursor.moveToFirst()){
                // Sized from the cursor count, so each cursor row fills one array row; for
                // example, three orphan rows give a 3 by 3 array.
                result = new String[cursor.getCount()][3];
                for (int i = 0; i < cursor.getCount(); i++) {
                    result[i][0] = cursor.getString(cursor.getColumnIndex("RECID"));
                    result[i][1] = cursor.getString(cursor.getColumnIndex("TYPE"));
                    result[i][2] = cursor.getString(cursor.getColumnIndex("FILENAME"));

                    // The cursor already sits on the first row when the loop starts, so it
                    // advances only after a row is filled; the break stops the loop once no
                    // further row exists.
                    if (!cursor.moveToNext()) break;
                }
            }

        }
        catch (SQLiteException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (cursor!=null) { cursor.close(); }
            if (db.isOpen()) { db.close(); }
            helper.close();
        }

        return result;

    }




    /**
     * Builds a full path for the attachment of the given type, looking it up by recid and then, if
     * needed, by partno, with the type matched case-insensitively. The stored FILENAME is appended
     * to PDroidApp.dataDirectory; when neither lookup yields a non-null name, the result is the
     * empty string.
     */
    public static String getFileName(String recid, String partno, String type) {

        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        String fn = "";
        String alwayssearch = "";
        // The type is trimmed and lowercased to match LOWER(TYPE), so ' D ' finds a row stored as
        // 'd' or 'D'.
        String typeKey = type.trim().toLowerCase();
        String strsql = "SELECT RECID AS ID, FILENAME AS FILENAME FROM TRATTACH WHERE RECID=? AND LOWER(TYPE)=?";

        try {
            // The id is trimmed and lowercased before comparison, while RECID is compared as
            // stored.
            cursor = db.rawQuery(strsql, new String[]{ recid.trim().toLowerCase(), typeKey });

            if (cursor.moveToFirst()){
                // A NULL FILENAME is treated like a missing row, which lets the partno fallback
                // run.
                fn = cursor.isNull(cursor.getColumnIndex("FILENAME")) ? "" : cursor.getString(cursor.getColumnIndex("FILENAME"));
                Log.i("TRATTACH[filename]", fn);
            }

            // Fall back to the part number when no file name was found
            if (fn.isEmpty() && (partno!=null) && (!partno.isEmpty())) {
                // Only the first matching row of either query is read.
                cursor = db.rawQuery(strsql, new String[] { partno.trim().toLowerCase(), typeKey });

                if (cursor.moveToFirst()){
                    fn = cursor.isNull(cursor.getColumnIndex("FILENAME")) ? "" : cursor.getString(cursor.getColumnIndex("FILENAME"));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null) { cursor.close(); }
            if (db.isOpen()) { db.close(); }
            helper.close();
        }

        // The join is plain concatenation with no separator added; for example, a stored name of
        // /pics/a.jpg yields dataDirectory followed by /pics/a.jpg, and a miss returns
        // alwayssearch, which stays empty.
        return (fn.isEmpty() ? alwayssearch : (PDroidApp.dataDirectory + fn));

    } // end getFileName()



    /**
     * True when at least one TRATTACH row counts as unsent. With an ImageSent column, that means
     * rows whose ImageSent is not 'Y' or is NULL; without the column, any row counts. Errors are
     * swallowed and give false.
     */
    public static boolean hasUnsentImages() {
        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        boolean result = false;

        try {
            String strsql = "SELECT * FROM TRATTACH";
            // The NULL test is needed because ImageSent <> 'Y' is not true for NULL in SQL, so
            // rows with NULL would otherwise be left out.
            if (hasColumn("TRATTACH","ImageSent")) { strsql = (strsql + " WHERE (ImageSent <> 'Y' OR ImageSent IS NULL)"); }

            cursor = db.rawQuery(strsql, null);
            result = (cursor.moveToFirst());

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null) { cursor.close(); }
            if (db.isOpen()) { db.close(); }
            helper.close();
        }

        return result;
    } // end hasUnsentImages()


    /**
     * Counts the same rows hasUnsentImages tests for, returning 0 when any step throws.
     */
    public static int countUnsentImages() {
        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        int result = 0;

        try {
            String strsql = "SELECT COUNT(*) AS IMGCOUNT FROM TRATTACH";
            if (hasColumn("TRATTACH","ImageSent")) { strsql = (strsql + " WHERE (ImageSent <> 'Y' OR ImageSent IS NULL)"); }

            cursor = db.rawQuery(strsql, null);
            // COUNT(*) always yields one row; its value is read as text and parsed into an int.
            if (cursor.moveToFirst()) { result = Integer.parseInt(cursor.getString(cursor.getColumnIndex("IMGCOUNT"))); }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null) { cursor.close(); }
            if (db.isOpen()) { db.close(); }
            helper.close();
        }

        return result;

    } // end countUnsentImages()



    public static boolean hasColumn(String table, String column) {

        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor=null;
        boolean result=false;

        String sql = "PRAGMA table_info(" + table + ")";

        try
        {
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();

            do {

                // The scan continues after a match, but result only ever turns true.
                if (cursor.getString(1).equals(column)) {
                    result = true;
                }

            } while(cursor.moveToNext());

        }
        catch (SQLiteException ex)
        {
            result = false;
        }
        finally
        {
            if (cursor != null) { cursor.close(); }
            if (db.isOpen()) { db.close(); }
            helper.close();
        }

        return result;
    }


        /**
         * True when a row of the type, matched case-insensitively, exists for recid or, failing
         * that, for recid2. Only the type is lowercased; the ids are trimmed and compared as
         * given. A null recid2 skips the second query, and any exception is printed and gives
         * false.
         */
        public static boolean isAttached(String recid, String recid2, String type) {

        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor=null;
        boolean result=false;

        try
        {
            String query = "SELECT RECID AS ID FROM TRATTACH WHERE RECID=? AND LOWER(TYPE)=?";
            cursor = db.rawQuery(query, new String[] { recid.trim(), type.trim().toLowerCase() });

            result = cursor.moveToFirst();

            if (!result) {
                if (recid2!=null) {
                    query = "SELECT RECID AS ID FROM TRATTACH WHERE RECID=? AND LOWER(TYPE)=?";
                    cursor = db.rawQuery(query, new String[] { recid2.trim(), type.trim().toLowerCase() });
                    result = cursor.moveToFirst();
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor!=null) { cursor.close(); }
            if (db.isOpen()) { db.close(); }
            helper.close();
        }

        return result;

    } // end isAttached()


    /**
     * Inserts one row for a picture and stores the file name under a /pics/ prefix, so a filename
     * of a.jpg becomes /pics/a.jpg. Where the ImageSent column exists, it is set to an empty
     * string, which the unsent-image queries count as unsent.
     */
    public static void addPicture(String recid, String type, String filename) {

        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values;

        try {

            values = new ContentValues();
            values.put("FILENAME", "/pics/" + filename);
            values.put("RECID", recid);
            values.put("TYPE", type);
            if (hasColumn("TRATTACH","ImageSent")) { values.put("ImageSent",""); }

            db.beginTransaction();
            db.insert(TABLE_NAME, null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db.isOpen()) { db.close(); }
            helper.close();
        }

    } // end addPicture()


    /**
     * Works like addPicture, but the caller supplies the prefix: FILENAME becomes path followed
     * directly by filename, with no separator added.
     */
    public static void addAttachment(String recid, String type, String filename, String path) {

        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values;

        try {

            values = new ContentValues();
            values.put("FILENAME", path + filename);
            values.put("RECID", recid);
            values.put("TYPE", type);
            if (hasColumn("TRATTACH","ImageSent")) { values.put("ImageSent",""); }

            db.beginTransaction();
            db.insert(TABLE_NAME, null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db.isOpen()) { db.close(); }
            helper.close();
        }

    } // end addAttachment()




    /**
     * Inserts a row when insert is true; otherwise it updates FILENAME on rows matching recid and
     * type. It reports true when insert returns a row id of 0 or more (insert gives -1 on failure)
     * or when update returns any row count, 0 included; an exception leaves false.
     */
    private boolean saveAttachment(String filename, String recid, String type, boolean insert)
    {
        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values;
        boolean result = false;
        int saveResult=0;

        try {
            values = new ContentValues();
            values.put("TYPE", type);
            values.put("RECID", recid);
            values.put("FILENAME", filename);

            if (insert) {
                // Insert new
                db.beginTransaction();
                saveResult = (int) (db.insert(TABLE_NAME, null, values));
                db.setTransactionSuccessful();
                db.endTransaction();

                if (saveResult>=0) { result = true; }
                else               { result = false; }
            } else {
                // edit existing
                db.beginTransaction();
                saveResult = db.update(TABLE_NAME, values, "RECID=? AND TYPE=?", new String[] { recid, type });
                db.setTransactionSuccessful();
                db.endTransaction();

                if (saveResult>=0) { result = true; }
                else               { result = false; }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db.isOpen()) { db.close(); }
            helper.close();
        }

        return result;
    }


    /**
     * Updates the ImageSent column on rows whose RECID and TYPE match exactly, when that column
     * exists; errors are printed and swallowed.
     */
    public static void markImageSent(String recid, String type) {

        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values;

        try {
            values = new ContentValues();
            if (hasColumn("TRATTACH","ImageSent")) { values.put("ImageSent",""); }
            db.beginTransaction();
            db.update(TABLE_NAME, values, "RECID=? AND TYPE=?", new String[] { recid, type });
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db.isOpen()) { db.close(); }
            helper.close();
        }

    } // end markImageSent()

    /**
     * Deletes rows matching recid and type as deleteAttachment does, but reports the outcome:
     * false when the delete or transaction throws, and true otherwise, even when no row matched.
     */
    public boolean removeAttachment(String recid, String type)
    {
        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean result=true;

        try
        {
            db.beginTransaction();
            db.delete(TABLE_NAME, "RECID=? AND TYPE=?", new String[]{recid, type});
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result=false;
        }
        finally
        {
            if (db.isOpen()) { db.close(); }
            helper.close();
        }
        return result;
    }

    /**
     * Updates when isAttached finds a row for recid and type and inserts otherwise, saving through
     * saveAttachment. The empty string passed as recid2 is not null, so isAttached also queries
     * RECID = '' when the first lookup misses.
     */
    public boolean upsertAttachment(String filename, String recid, String type)
    {
        boolean result=false;
        boolean exists = isAttached(recid,"", type);
        result = saveAttachment(filename, recid, type, !exists);
        return result;
    }

}
