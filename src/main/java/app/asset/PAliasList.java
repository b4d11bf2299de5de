/*
 * Loads every row of the PAlias table into an in-memory list of Placement objects and shares it
 * through one lazily created static instance. getInstance builds the list on its first call, and
 * reload replaces the shared reference with a fresh read. The two finders search the loaded rows
 * without regard to case and return an empty Placement instead of null when nothing matches.
 */
package app.asset;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.inspection.DatabaseHelper;
import com.bratenix.init.PDroidApp;

import java.util.ArrayList;

public class PAliasList extends ArrayList<Placement> {
    /**
     * Holds the shared list that getInstance returns. It stays null until a load succeeds, and it
     * is set back to null when a load throws SQLiteException.
     */
    public static PAliasList instance;

    public PAliasList() {
        super();

        // The database is opened before the try block, so a failure here goes up to getInstance or
        // reload instead of being caught below.
        SQLiteOpenHelper mDbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            String sql =  "SELECT " +
                    "PAlias.PSCREEN AS pScreen, " +
                    "PAlias.PFIELD AS pField, " +
                    "PAlias.PALIAS AS pAlias, " +
                    "PAlias.PALLOWED AS pAllowed " +
                    "FROM PAlias";
            c = db.rawQuery(sql, null);
            if (c.moveToFirst()) {
                do {
                    // Each row's four columns are passed in the order screen, field, alias,
                    // allowed.
                    this.add(new Placement(
                            c.getString(c.getColumnIndex("pScreen")),
                            c.getString(c.getColumnIndex("pField")),
                            c.getString(c.getColumnIndex("pAlias")),
                            c.getString(c.getColumnIndex("pAllowed"))
                    ));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // A query or column error is only printed. The list keeps the rows added before the
            // failure, which may be none.
            e.printStackTrace();
        } finally {
            // The cursor, the database and the helper are all closed here, so a finished list
            // holds no open database resources.
            if (c != null) { c.close(); }
            if (db.isOpen()) { db.close(); }
            mDbHelper.close();
        }
    }

    public static PAliasList getInstance() {
        if(instance == null) {
            try {
                instance = new PAliasList();
            } catch (SQLiteException e) {
                instance = null;
            }
        }
        return instance;
    }

    public Placement findByField(String fieldCode) {
        for (Placement placement:this) {
            // The stored code is trimmed but fieldCode is not. A row coded " ab " is found by
            // "ab", but a padded fieldCode matches nothing. The first match wins.
            if (placement.getCode().trim().equalsIgnoreCase(fieldCode)) return placement;
        }
        return new Placement();
    }

    public Placement findByScreenAndField(String screenCode, String fieldCode) {
        Placement result = null;
        // The loop never breaks, so when several rows share a screen and field the last one is
        // returned. Neither side is trimmed here.
        for (Placement placement:this) {
            if (placement.getFloorCode().equalsIgnoreCase(screenCode) &&
                    placement.getCode().equalsIgnoreCase(fieldCode)) result = placement;
        }
        if (result == null) return new Placement();
        return result;
    }

    public void reload() {
        try {
            // Only the shared instance is replaced. This object, and any list a caller already
            // holds, keep their old rows.
            instance = new PAliasList();
        } catch (SQLiteException e) {
            instance = null;
        }
    }
}
