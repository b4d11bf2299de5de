/*
 * Keeps one company's ID and name in memory and mirrors them to the TRCOMPAN table, which the code
 * treats as holding a single company. The constructors clear both fields and then fill them from
 * the table: the first row returned, or the row whose ID matches case-insensitively. saveCompany
 * inserts a row with a newly generated ID when the table is empty, and otherwise rewrites the name
 * on every row. Every database method builds its own DatabaseHelper and closes the cursor, the
 * database and the helper in its finally block, so no connection outlives a call.
 */
package app.asset;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.inspection.DatabaseHelper;

import com.bratenix.init.PDroidApp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CompanyStore {

    /**
     * Both start as empty strings and are loaded through IFNULL, so they are never null unless a
     * setter is passed null.
     */
    private String companyId, companyName;

    // -- Constructors ----------------------------------------------------------------------------------

    public CompanyStore() {
        clearFields();
        // If TRCOMPAN has no rows, the fields keep the empty strings set just above.
        loadCompany();
    }

    public CompanyStore(String cmpId) {
        clearFields();
        loadCompanyById(cmpId);
    }

    // -- Methods ----------------------------------------------------------------------------------

    private long countCompanies() {

        Cursor cur = null;

        long count = 0;

        DatabaseHelper dbhelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase sqldb = dbhelper.getWritableDatabase();

        try {
            // Every row is fetched only so that the cursor's getCount gives the number of
            // companies.
            String sql = "SELECT * FROM TRCOMPAN";

            cur = sqldb.rawQuery(sql,null);
            count = cur.getCount();

        } finally {
            if (cur != null) {
                cur.close();
            }
            if (sqldb.isOpen()) {
                sqldb.close();
            }
            dbhelper.close();
        }

        return count;
    }

    private boolean companyIdExists(String id) {
        boolean exists = false;
        Cursor c = null;

        DatabaseHelper dbhelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase sqldb = dbhelper.getReadableDatabase();

        try {
            String sql = "SELECT " +
                    "TRCOMPAN.ID " +
                    "FROM TRCOMPAN " +
                    "WHERE LOWER(TRCOMPAN.ID) = ?";

            // Both sides are lowercased and the argument is trimmed, so " AB12" matches a stored
            // "ab12"; a null id throws before the query runs.
            c = sqldb.rawQuery(sql, new String[] { id.trim().toLowerCase() });

            exists = c.moveToFirst();

        } finally {
            if (c != null)
                c.close();

            if (sqldb.isOpen())
                sqldb.close();

            dbhelper.close();
        }

        return exists;
    }

    private String generateCompanyId() {
        String id;

        @SuppressLint("SimpleDateFormat")
        DateFormat dateFormat = new SimpleDateFormat("HHmmss");
        Date date = new Date();
        // At 14:05:09 the suffix is "140509", and it stays the same for every retry in the loop
        // below.
        String suffix = dateFormat.format(date); // "HHmmss"

        // Each attempt opens and closes its own database connection through companyIdExists, and
        // the loop ends at the first ID that no row uses, compared case-insensitively.
        do {
            id = CommonHelper.generateRandomNumberString(4, suffix);
        } while (companyIdExists(id));

        return id;
    }

    private void clearFields(){
        companyId= "";
        companyName = "";
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public boolean insertCompany() {
        boolean success = false;

        DatabaseHelper dbhelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase sqldb = dbhelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();

            // The row gets a freshly generated ID, not the companyId field, and the field is not
            // updated, so loadCompany must be called to read the stored ID back.
            values.put("ID", generateCompanyId());
            values.put("NAME", CommonHelper.sanitizeString(companyName));

            sqldb.beginTransaction();
            int lines = (int) sqldb.insert("TRCOMPAN", null, values);
            sqldb.setTransactionSuccessful();
            sqldb.endTransaction();

            // SQLiteDatabase.insert returns the new row ID, or -1 on error, so any non-negative
            // value counts as success.
            success = (lines >= 0);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqldb.isOpen())
                sqldb.close();

            dbhelper.close();
        }

        return success;
    }

    public boolean hasCompanyId() {
        // Compared with the empty string, this is true exactly when the ID has at least one
        // non-whitespace character.
        return (companyId.trim().compareToIgnoreCase("") != 0);
    }

    public boolean loadCompany() {

        Cursor cur = null;

        boolean success = false;

        DatabaseHelper dbhelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase sqldb = dbhelper.getReadableDatabase();

        try {
            // IFNULL turns NULL columns into empty strings, so getString below never yields null.
            String sql = "SELECT " +
                    "IFNULL(TRCOMPAN.ID, '') AS ID, " +
                    "IFNULL(TRCOMPAN.NAME, '') AS NAME " +
                    "FROM TRCOMPAN";

            cur = sqldb.rawQuery(sql,null);

            // Only the first row is read, and with no ORDER BY, SQLite decides which row comes
            // first. If the table is empty, the fields are left unchanged and false is returned.
            if (cur.moveToFirst()) {
                success = true;

                companyId = cur.getString(cur.getColumnIndex("ID"));
                companyName = cur.getString(cur.getColumnIndex("NAME"));
            }

        } finally {
            if (cur != null) {
                cur.close();
            }
            if (sqldb.isOpen()) {
                sqldb.close();
            }
            dbhelper.close();
        }

        return success;
    }

    public boolean loadCompanyById(String cmpId) {

        Cursor cur = null;

        boolean success = false;

        DatabaseHelper dbhelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase sqldb = dbhelper.getReadableDatabase();

        try {
            String sql = "SELECT " +
                    "IFNULL(TRCOMPAN.ID, '') AS ID, " +
                    "IFNULL(TRCOMPAN.NAME, '') AS NAME " +
                    "FROM TRCOMPAN " +
                    "WHERE LOWER(TRCOMPAN.ID)=?";

            // A null cmpId throws here, and no match leaves the fields unchanged and returns
            // false.
            cur = sqldb.rawQuery(sql,
                    new String[] {cmpId.trim().toLowerCase()});

            if (cur.moveToFirst()) {
                success = true;

                companyId = cur.getString(cur.getColumnIndex("ID"));
                companyName = cur.getString(cur.getColumnIndex("NAME"));
            }

        } finally {
            if (cur != null) {
                cur.close();
            }
            if (sqldb.isOpen()) {
                sqldb.close();
            }
            dbhelper.close();
        }

        return success;
    }

    public boolean saveCompany() {
        boolean success = false;

        // An empty table gets an insert with a new ID; if any row exists, only the name is written
        // and the companyId field is ignored.
        long count = countCompanies();
        if (count <= 0)
            success = insertCompany();
        else
            success = updateCompanyName();

        return success;
    }

    public void setCompanyId(String id) {
        companyId = id;
    }

    public void setCompanyName(String name) {
        companyName = name;
    }

    public boolean updateCompanyName() {
        boolean success = false;

        DatabaseHelper dbhelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase sqldb = dbhelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();

            values.put("NAME", CommonHelper.sanitizeString(companyName));

            sqldb.beginTransaction();
            // A null WHERE clause updates the NAME of every row in TRCOMPAN.
            int rows = (int) sqldb.update("TRCOMPAN", values, null, null);
            sqldb.setTransactionSuccessful();
            sqldb.endTransaction();

            // update returns the number of rows changed, so an empty table, which gives 0, still
            // counts as success.
            success = (rows >= 0);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqldb.isOpen())
                sqldb.close();

            dbhelper.close();
        }

        return success;
    }
}
