package app.asset;

import android.database.sqlite.SQLiteDatabase;

import com.bratenix.init.PDroidApp;

import java.util.ArrayList;
import java.util.List;

import app.inspection.DatabaseHelper;

/**
 * SQL statements kept while a new data file is fetched, run on the new database afterwards.
 */
public class PendingChanges {
    private static final List<String> statements = new ArrayList<>();

    public static int getCount() {
        return statements.size();
    }

    public static void process() {
        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            for (String sql : statements) {
                db.execSQL(sql);
            }
            statements.clear();
        } finally {
            if (db.isOpen()) db.close();
            helper.close();
        }
    }
}
