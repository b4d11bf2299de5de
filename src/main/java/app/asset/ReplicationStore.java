package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import app.inspection.DatabaseHelper;

import com.bratenix.init.PDroidApp;

import java.util.Random;

public class ReplicationStore {
    /**
     * defaultCode starts as "-1"; every other field starts as the empty string.
     */
    private String defaultCode = "-1",
            text = "",
            note = "",
            remark = "",
            memo = "",
            extra = "",
            tag = "",
            reference = "",
            status = "",
            comment = "",
            category = "",
            group = "",
            owner = "",
            origin = "",
            unit = "",
            section = "",
            label = "",
            title = "",
            summary = "",
            detail = "",
            prefix = "",
            suffix = "",
            source = "",
            target = "",
            stamp = "",
            token = "",
            alias = "",
            hint = "",
            mark = "",
            flag = "";

    // -- Constructors ----------------------------------------------------------------------------------

    public ReplicationStore() {
        resetFields();
    }

    // -- Methods ----------------------------------------------------------------------------------

    private static boolean detailExists(String detailId) {
        boolean exists = false;
        Cursor c = null;

        DatabaseHelper dbhelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase sqldb = dbhelper.getReadableDatabase();

        try {
            String sql = "SELECT " +
                    "TRRM2.IDDetails " +
                    "FROM TRRM2 " +
                    "WHERE TRRM2.IDDetails = ?";

            // For the digit strings produced by generateDetailId, trim and toLowerCase change
            // nothing, so the lookup is an exact match on IDDetails.
            c = sqldb.rawQuery(sql, new String[] { detailId.trim().toLowerCase() });

            exists = c.moveToFirst();

        } catch (Exception e) {
            // Any database error makes this method return false, so generateDetailId accepts the
            // candidate ID without a confirmed check.
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();

            if (sqldb.isOpen())
                sqldb.close();

            dbhelper.close();
        }

        return exists;
    }

    private static String generateDetailId() {
        String id;
        do {
            // The loop draws 9-digit candidates with no suffix until one is not already used as an
            // IDDetails value in TRRM2.
            id = randomDigits(9, "");
        } while (detailExists(id));
        return id;
    }

    private static String randomDigits(int numDigits, String suffix) {
        // numDigits must be at least 1, or the first-digit assignment below goes out of bounds.
        Random rand = new Random();
        char[] digits = new char[numDigits];

        // First digit: 1-9
        digits[0] = (char) (rand.nextInt(9) + '1');

        // Remaining digits: 0-9
        for (int i = 1; i < numDigits; i++) {
            // Each later position gets one of the characters '0' to '9' by adding 0 to 9 to the
            // code of '0'.
            digits[i] = (char) (rand.nextInt(10) + '0');
        }

        // Because the first digit is never zero, parsing and reprinting the number keeps every
        // digit, so "407001233" stays "407001233". More than 18 digits could exceed the range of
        // long and throw.
        String number = Long.toString(Long.parseLong(new String(digits)));

        // The suffix is appended after the digits; with 9 digits and "" as the suffix, the result
        // is always 9 characters long.
        return String.valueOf(number) + suffix;
    }

    /**
     * Returns whether the named table has a column with exactly this name, compared
     * case-sensitively.
     */
    public static boolean hasColumn(String tableName, String columnName) {
        boolean found = false;
        Cursor c = null;

        DatabaseHelper dbhelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase sqldb = dbhelper.getWritableDatabase();

        try {
            String sql = "PRAGMA table_info(" + tableName + ")";
            c = sqldb.rawQuery(sql, null);
            if (c.moveToFirst()) {
                do {
                    if (c.getString(1).equals(columnName))
                        found = true;
                } while (c.moveToNext());
            }
        } catch (SQLiteException e) {
            found = false;
        } finally {
            if (c != null)
                c.close();

            if (sqldb.isOpen())
                sqldb.close();

            dbhelper.close();
        }

        return found;
    }

    /**
     * Every TRRM2 row whose ID equals recordId is copied under the ID refId. Failures are only
     * printed, so rows committed before an error remain in the table.
     */
    public static void replicateRecords(String recordId, String refId, String rdasset) {
        Cursor c = null;

        DatabaseHelper dbhelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase sqlRead = dbhelper.getReadableDatabase();
        SQLiteDatabase sqldb = dbhelper.getWritableDatabase();

        // The schema is checked once, before the copy loop, using a separate connection that
        // hasColumn opens and closes itself.
        boolean hasPDAID = hasColumn("TRRM2", "PDAID");

        try {
            String sql = "SELECT * FROM TRRM2 WHERE TRRM2.ID = ?";

            c = sqlRead.rawQuery(sql, new String[] { recordId });

            if (c.moveToFirst()) {
                int rows;
                ContentValues values;

                String idDetails;

                // The counter limits the loop to the number of source rows, and moveToNext at the
                // bottom of the loop advances the cursor.
                for (int i = 0; i < c.getCount(); i++) {
                    values = new ContentValues();
                    // Each copy gets its own unused detail ID, and each lookup opens another
                    // connection through detailExists.
                    idDetails = generateDetailId();

                    values.put("IDDETAILS", idDetails);
                    values.put("ID", refId);
                    values.put("COST", c.getString(c.getColumnIndex("COST")));
                    values.put("QTY", c.getString(c.getColumnIndex("QTY")));
                    values.put("ACTION", c.getString(c.getColumnIndex("ACTION")));
                    values.put("DATEISSUED", c.getString(c.getColumnIndex("DATEISSUED")));
                    values.put("DETAILS", c.getString(c.getColumnIndex("DETAILS")));
                    values.put("DESCR", c.getString(c.getColumnIndex("DESCR")));
                    values.put("ESTQTY", c.getString(c.getColumnIndex("ESTQTY")));
                    values.put("RESULT", c.getString(c.getColumnIndex("RESULT")));
                    values.put("EMPID", c.getString(c.getColumnIndex("EMPID")));
                    values.put("RESULT", c.getString(c.getColumnIndex("RESULT")));
                    values.put("RESULT2", c.getString(c.getColumnIndex("RESULT2")));
                    values.put("RESULT3", c.getString(c.getColumnIndex("RESULT3")));
                    values.put("RESULTDATE", c.getString(c.getColumnIndex("RESULTDATE")));
                    values.put("RESULTLIST", c.getString(c.getColumnIndex("RESULTLIST")));
                    values.put("RESULTLIST2", c.getString(c.getColumnIndex("RESULTLIST2")));
                    values.put("RESULTLIST3", c.getString(c.getColumnIndex("RESULTLIST3")));
                    values.put("TIMEISSUED", c.getString(c.getColumnIndex("TIMEISSUED")));
                    values.put("RESULTTIME", c.getString(c.getColumnIndex("RESULTTIME")));
                    values.put("PART", c.getString(c.getColumnIndex("PART")));
                    values.put("PART2", c.getString(c.getColumnIndex("PART2")));
                    values.put("PART3", c.getString(c.getColumnIndex("PART3")));
                    values.put("MINVAL", c.getString(c.getColumnIndex("MINVAL")));
                    values.put("MAXVAL", c.getString(c.getColumnIndex("MAXVAL")));
                    values.put("QTYISSUED", c.getString(c.getColumnIndex("QTYISSUED")));
                    values.put("RDASSET", rdasset);
                    values.put("LINECOST", c.getString(c.getColumnIndex("LINECOST")));
                    values.put("CLASSIFY", c.getString(c.getColumnIndex("CLASSIFY")));
                    // Every copy is marked "Y" in NEW, and RDASSET comes from the argument instead
                    // of the source row.
                    values.put("NEW", "Y");
                    if (hasPDAID) {
                        // Even when the table has PDAID, the value is copied only if the cursor
                        // exposes that column.
                        if (c.getColumnIndex("PDAID") != -1)
                            values.put("PDAID", c.getString(c.getColumnIndex("PDAID")));
                    }

                    Log.e("REPLICATE TRRM2", recordId + " - " + refId);
                    // Each insert commits in its own transaction, so an exception on a later row
                    // does not undo the copies already written.
                    sqldb.beginTransaction();
                    rows = (int) sqldb.insert("TRRM2", null, values);
                    sqldb.setTransactionSuccessful();
                    sqldb.endTransaction();

                    // The linked copy runs only after a successful insert, because insert returns
                    // -1 on failure, and it receives the source row's IDDETAILS together with the
                    // new one.
                    if (rows >= 0)
                        TrrmRecord.copyRowByIdLink(c.getString(c.getColumnIndex("IDDETAILS")), idDetails);

                    if (!c.moveToNext())
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();

            if (sqldb.isOpen())
                sqldb.close();

            if (sqlRead.isOpen())
                sqlRead.close();

            dbhelper.close();
        }
    }

    /**
     * Restores the defaults given in the field declarations: "-1" for defaultCode and an empty
     * string for every other field.
     */
    private void resetFields(){
        defaultCode = "-1";
        text = "";
        note = "";
        remark = "";
        memo = "";
        extra = "";
        tag = "";
        reference = "";
        status = "";
        comment = "";
        category = "";
        group = "";
        owner = "";
        origin = "";
        unit = "";
        section = "";
        label = "";
        title = "";
        summary = "";
        detail = "";
        prefix = "";
        suffix = "";
        source = "";
        target = "";
        stamp = "";
        token = "";
        alias = "";
        hint = "";
        flag = "";
        mark = "";
    }

}
