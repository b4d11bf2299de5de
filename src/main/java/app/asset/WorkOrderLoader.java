/*
 * Reads one TRWOT row by IDWOT from a database supplied by the caller. Its columns are mapped onto
 * an OfficeView through OfficeView.Builder. The cursor is closed before both returns, and the
 * database itself is left open for the caller to manage.
 */
package app.asset;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class WorkOrderLoader {
    private Cursor cursor;
    private SQLiteDatabase database;

    public WorkOrderLoader(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Returns true only for exactly "1". Null, empty, "0", " 1" and "true" all give false.
     */
    private boolean parseFlag(String flag) {
        return flag != null && !flag.isEmpty() && flag.equals("1");
    }

    public OfficeView loadWorkOrder(String matricola) {
        cursor = database.rawQuery("SELECT * FROM TRWOT WHERE IDWOT = ?", new String[]{matricola});
        // When no row matches, the method closes the cursor and returns null rather than an empty
        // view. If several rows share the key, only the first is used.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        OfficeView.Builder builder = new OfficeView.Builder(matricola).withName(cursor.getString(cursor.getColumnIndex("TNAME")));
        builder = builder.withNumber(cursor.getString(cursor.getColumnIndex("RECTYPE")));
        builder = builder.withDescription(cursor.getString(cursor.getColumnIndex("WORKDONE")));
        builder = builder.withFloor(cursor.getString(cursor.getColumnIndex("VENDOR")));
        builder = builder.withLabel(cursor.getString(cursor.getColumnIndex("EMPLOYEE")));
        builder = builder.withStatus(cursor.getString(cursor.getColumnIndex("DESCR")));
        builder = builder.withOwner(cursor.getString(cursor.getColumnIndex("PRIORITY")));
        builder = builder.withNote(cursor.getString(cursor.getColumnIndex("SUBCATID")));
        // The ISCATID column goes through parseFlag, so any value other than "1" builds an
        // inactive view.
        OfficeView office = builder.withActive(parseFlag(cursor.getString(cursor.getColumnIndex("ISCATID")))).build();
        cursor.close();
        return office;
    }
}
