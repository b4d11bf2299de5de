/*
 * Reads all TRWOTD rows whose ID equals the given key and turns each one into a WorkOrderDetail
 * through its Builder. It opens and closes its own database connection for the call. The CLASSIFY
 * column is read only when TrsnStore reports version 634 or newer. Any failure ends the read early
 * and returns the rows gathered so far.
 */
package app.asset;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.inspection.DatabaseHelper;
import com.bratenix.init.PDroidApp;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderDetailLoader {
    private Cursor cursor;
    private SQLiteDatabase database;

    /**
     * Stores the given database. loadDetails is static and opens its own helper, so it does not
     * read this field.
     */
    public WorkOrderDetailLoader(SQLiteDatabase database) {
        this.database = database;
    }

    public static List<WorkOrderDetail> loadDetails(String matricola) {
        List<WorkOrderDetail> l = new ArrayList<>();

        // The version check runs once, before the query, and its result applies to every row.
        boolean is634_or_newer = TrsnStore.getInstance().isVersionAtLeast634();

        SQLiteOpenHelper mDbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            String sql = "SELECT * FROM TRWOTD WHERE ID = ?";
            // The key is bound as a parameter, so it is passed as a value and not spliced into the
            // SQL text. When no row matches, the loop never runs and the method returns an empty
            // list.
            c = db.rawQuery(sql, new String[]{matricola});
            while (c.moveToNext()) {

                WorkOrderDetail.Builder builder;


                // Every row gets matricola as its work-order id. Because of the WHERE clause, this
                // equals the row's own ID column.
                builder = new WorkOrderDetail.Builder(matricola)
                        .setDetailsId(c.getString(c.getColumnIndex("IDDETAILS")))
                        .setCost(c.getString(c.getColumnIndex("COST")))
                        .setQty(c.getString(c.getColumnIndex("QTY")))
                        .setAction(c.getString(c.getColumnIndex("ACTION")))
                        .setDetails(c.getString(c.getColumnIndex("DETAILS")))
                        .setDescr(c.getString(c.getColumnIndex("DESCR")))
                        .setEstQty(c.getString(c.getColumnIndex("ESTQTY")))
                        .setMinVal(c.getString(c.getColumnIndex("MINVAL")))
                        .setMaxVal( c.getString(c.getColumnIndex("MAXVAL")))
                        .setPart( c.getString(c.getColumnIndex("PART")))
                        .setPart2( c.getString(c.getColumnIndex("PART2")))
                        .setPart3( c.getString(c.getColumnIndex("PART3")))
                        .setResult( c.getString(c.getColumnIndex("RESULT")))
                        .setResult2( c.getString(c.getColumnIndex("RESULT2")))
                        .setResult3( c.getString(c.getColumnIndex("RESULT3")))
                        .setResultList( c.getString(c.getColumnIndex("RESULTLIST")))
                        .setResultList2( c.getString(c.getColumnIndex("RESULTLIST2")))
                        .setResultList3( c.getString(c.getColumnIndex("RESULTLIST3")));


                WorkOrderDetail wd = builder.build();

                // CLASSIFY is looked up only when the version check passes, and classify stays
                // null otherwise. If a column were absent, getColumnIndex would return -1 and
                // getString would throw, and the catch below would cut the list short.
                if (is634_or_newer) {
                    wd.setClassify(c.getString(c.getColumnIndex("CLASSIFY")));
                }

                l.add(wd);
            }
        } catch (Exception e) {
            // Errors are only printed. The method still returns the list, never null.
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            // The helper's database and the helper itself are closed on every path, so nothing
            // stays open after the call.
            if (db.isOpen()) {
                db.close();
            }
            mDbHelper.close();
        }

        return l;
    }
}
