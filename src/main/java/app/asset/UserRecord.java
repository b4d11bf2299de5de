/*
 * Maps one row of the TRNAMES table to string fields and offers static lookups against the same
 * table by login. Every database method builds its own DatabaseHelper on the application context
 * and runs raw queries. It then closes the cursor, database and helper in finally blocks, so no
 * connection is held between calls. Instance methods fill or expose the fields, and static methods
 * return single values without touching any instance. A static array is shared by all instances
 * and is replaced through loadEmployeeNumbers' callback, so reads before that callback fires see
 * the previous value, null at first.
 */
package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bratenix.init.PDroidApp;

import app.auth.LogoDownloader;
import app.db.option.ModelCallback;
import app.inspection.DatabaseHelper;
import app.sync2.AssetQueryTask;
import app.sync2.ReportData;

public class UserRecord {
    /**
     * Shared by every instance, written through setCachedNames and the employee-number callback,
     * and null until one of them assigns it.
     */
    private static String[] sharedNames;
    private String userId;
    private String userName;
    private String login;
    private String password;
    private String level;
    private String title;
    private String phone;
    private String cell;
    private String newFlag;
    private String employeeNumber;

    /**
     * Fields start as empty strings rather than null, so hasUserId and the getters work before any
     * load.
     */
    public UserRecord() {
        this.initFields();
    }

    /**
     * The boolean from loadUserById is discarded here, so callers check hasUserId to learn whether
     * a row matched.
     */
    public UserRecord(String id) {
        this.initFields();
        this.loadUserById(id);
    }

    private void initFields() {
        this.userId = "";
        this.userName = "";
        this.login = "";
        this.password = "";
        this.level = "";
        this.title = "";
        this.phone = "";
        this.cell = "";
        this.newFlag = "";
        this.employeeNumber = "";
    }

    /**
     * Matches without regard to case: the argument is trimmed and lowercased and compared with
     * LOWER(ID), so " ABC " finds a row whose ID is "Abc". On a match every field is overwritten
     * and true is returned. With no match the fields stay as they were and false is returned. A
     * null id throws on trim, and the finally blocks still close the database and helper.
     */
    public boolean loadUserById(String id) {
        SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbRead = helper.getReadableDatabase();

        boolean found;
        try {
            // IFNULL on each column makes the getString calls below yield empty strings instead of
            // null for NULL columns.
            Cursor cursor = dbRead.rawQuery("SELECT IFNULL(TRNAMES.ID, '') AS ID, IFNULL(TRNAMES.NAMES, '') AS NAME, IFNULL(TRNAMES.LOGIN1, '') AS LOGIN1, IFNULL(TRNAMES.PWD1, '') AS PWD1, IFNULL(TRNAMES.LEVEL1, '') AS LEVEL1, IFNULL(TRNAMES.TITLE, '') AS TITLE, IFNULL(TRNAMES.TEL, '') AS TEL, IFNULL(TRNAMES.CELL, '') AS CELL, IFNULL(TRNAMES.NEW, '') AS NEW, IFNULL(TRNAMES.EMPNUM, '') AS EMPNUM FROM TRNAMES WHERE LOWER(TRNAMES.ID)=?", new String[]{id.trim().toLowerCase()});

            try {
                // Only the first row is read if several IDs differ just in letter case.
                if (cursor.moveToFirst()) {
                    this.userId = cursor.getString(cursor.getColumnIndex("ID"));
                    this.userName = cursor.getString(cursor.getColumnIndex("NAME"));
                    this.login = cursor.getString(cursor.getColumnIndex("LOGIN1"));
                    this.password = cursor.getString(cursor.getColumnIndex("PWD1"));
                    this.level = cursor.getString(cursor.getColumnIndex("LEVEL1"));
                    this.title = cursor.getString(cursor.getColumnIndex("TITLE"));
                    this.phone = cursor.getString(cursor.getColumnIndex("TEL"));
                    this.cell = cursor.getString(cursor.getColumnIndex("CELL"));
                    this.newFlag = cursor.getString(cursor.getColumnIndex("NEW"));
                    this.employeeNumber = cursor.getString(cursor.getColumnIndex("EMPNUM"));
                    // Returning here still runs both finally blocks, closing the cursor first and
                    // then the database and helper.
                    return true;
                }

                found = false;
            } finally {
                cursor.close();
            }
        } finally {
            if (dbRead.isOpen()) {
                dbRead.close();
            }

            helper.close();
        }

        return found;
    }

    /**
     * True when the ID holds anything besides whitespace; comparing with an empty string after
     * trim is only an emptiness test.
     */
    public boolean hasUserId() {
        return this.userId.trim().compareToIgnoreCase("") != 0;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLogin() {
        return this.login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLevel() {
        return this.level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCell() {
        return this.cell;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    public String getNewFlag() {
        return this.newFlag;
    }

    public void setNewFlag(String newFlag) {
        this.newFlag = newFlag;
    }

    public String[][] getNameTable() {
        return this.queryNameTable(false);
    }

    public String getEmployeeNumber() {
        return this.employeeNumber;
    }

    // Each row holds { name, id }; the flag is not used.
    public String[][] queryNameTable(boolean flag) {
        SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbRead = helper.getReadableDatabase();
        String[][] rows = null;
        Cursor cursor = null;

        try {
            // ID is aliased to _id, and rows come back sorted by display name.
            cursor = dbRead.rawQuery("SELECT TRNAMES.ID AS _id, IFNULL(TRNAMES.NAMES, '') AS NAMES FROM TRNAMES ORDER BY TRNAMES.NAMES", null);

            if (cursor.moveToFirst()) {
                // The array is sized from the row count, so an empty table leaves rows null rather
                // than a zero-length array, and callers must handle null.
                rows = new String[cursor.getCount()][2];
                int row = 0;

                do {
                    // Keeps the index inside the fixed-size array even if the cursor yields more
                    // rows than getCount reported.
                    if (row >= cursor.getCount()) {
                        break;
                    }

                    rows[row][0] = cursor.getString(cursor.getColumnIndex("NAMES"));
                    rows[row][1] = cursor.getString(cursor.getColumnIndex("_id"));
                    ++row;
                } while (cursor.moveToNext());

            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (dbRead.isOpen()) {
                dbRead.close();
            }

            helper.close();
        }

        return rows;
    }

    /**
     * Returns the same static array as getSharedNames, reached through an instance.
     */
    public String[] getCachedNames() {
        return sharedNames;
    }

    public static String[] getSharedNames() {
        return sharedNames;
    }

    /**
     * Returns its argument so a caller can cache and use the array in one expression.
     */
    public static String[] setCachedNames(String[] names) {
        sharedNames = names;
        return names;
    }

    /**
     * Takes the first row whose LOGIN1 equals username ignoring case, then compares password with
     * the stored value using case-sensitive equals. Example: a stored ".xyz" has its dot removed,
     * and "xyz" goes through CommonHelper.reverseSubstituteChars before the comparison; a stored
     * "abc" is compared as is. The method returns false when no row matches or the query throws.
     */
    public static boolean verifyPassword(String username, String password) {
        boolean found = false;
        String storedPassword = "";
        SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbRead = helper.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = dbRead.rawQuery("SELECT * FROM TRNames WHERE LOGIN1 COLLATE NOCASE = ?", new String[]{username});
            if (cursor.moveToFirst()) {
                // A NULL PWD1 makes startsWith throw, and the catch below leaves found false, so
                // the check fails.
                storedPassword = cursor.getString(cursor.getColumnIndex("PWD1"));
                // A leading "." marks an encoded password
                if (storedPassword.startsWith(".")) {
                    storedPassword = CommonHelper.reverseSubstituteChars(storedPassword.substring(1, storedPassword.length()));
                }

                found = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (dbRead.isOpen()) {
                dbRead.close();
            }

            helper.close();
        }

        if (found) {
            // The comparison runs after the connection is closed; until here found only means that
            // a row existed.
            found = password.equals(storedPassword);
        }

        return found;
    }

    /**
     * Unlike verifyPassword, this matches the raw PWD1 inside SQL, so a dot-prefixed stored value
     * matches only when password is passed in that same stored form.
     */
    public static boolean hasCredentials(String username, String password) {
        boolean found = false;
        SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbRead = helper.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = dbRead.rawQuery("SELECT * FROM TRNames WHERE LOGIN1 COLLATE NOCASE = ? AND PWD1 = ?", new String[]{username, password});
            found = cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (dbRead.isOpen()) {
                dbRead.close();
            }

            helper.close();
        }

        return found;
    }

    public static boolean hasIdFor(String login) {
        // An empty or whitespace-only ID, including the empty string returned on failure, counts
        // as absent.
        return !getIdByLogin(login).trim().equalsIgnoreCase("");
    }

    public static String getIdByLogin(String login) {
        String id = "";
        SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbRead = helper.getReadableDatabase();
        Cursor cursor = null;

        try {
            // With LIKE, any % or _ in login acts as a wildcard, so the first of several matching
            // rows supplies the ID. The method returns an empty string when nothing matches or the
            // query throws.
            String query = "SELECT ID FROM TRNames WHERE LOGIN1 COLLATE NOCASE like ?";
            cursor = dbRead.rawQuery(query, new String[]{login});
            if (cursor.moveToFirst()) {
                id = cursor.getString(cursor.getColumnIndex("ID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (dbRead.isOpen()) {
                dbRead.close();
            }

            helper.close();
        }

        return id;
    }

    public static String getLevelByLogin(String login) {
        String level = "";
        SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbRead = helper.getReadableDatabase();
        Cursor cursor = null;

        try {
            // There is no COLLATE NOCASE here, but SQLite's LIKE already ignores case for ASCII
            // letters.
            String query = "SELECT ID, IFNULL(LEVEL1, '') AS LEVEL FROM TRNames WHERE LOGIN1 like ?";
            cursor = dbRead.rawQuery(query, new String[]{login});
            // The result is an empty string when no row matches; with no catch block, query errors
            // reach the caller after the finally closes resources.
            if (cursor.moveToFirst()) {
                level = cursor.getString(cursor.getColumnIndex("LEVEL"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (dbRead.isOpen()) {
                dbRead.close();
            }

            helper.close();
        }

        return level;
    }

    // Appends a suffix to the stored login so it no longer matches the original one.
    public static boolean resetLoginFlag(String login) {
        boolean updated = false;
        SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbWrite = helper.getWritableDatabase();

        try {
            String flaggedLogin;
            ContentValues contentValues = new ContentValues();
            // The fixed suffix is appended to the given login, and every row whose LOGIN1 equals
            // login exactly, including case, is renamed to the suffixed value.
            flaggedLogin = login + "TS4B";
            contentValues.put("LOGIN1", flaggedLogin);
            // The single update runs inside an explicit transaction that is marked successful and
            // ended right after it.
            dbWrite.beginTransaction();
            int successFlag = dbWrite.update("TRNames", contentValues, "LOGIN1=?", new String[]{login});
            dbWrite.setTransactionSuccessful();
            dbWrite.endTransaction();
            if (successFlag >= 0) {
                updated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbWrite.isOpen()) {
                dbWrite.close();
            }

            helper.close();
        }

        return updated;
    }

    public static String getCurrentUserName() {
        String result = "";
        // The login searched for is LogoDownloader's header text, read after loadSettings.
        SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbRead = helper.getReadableDatabase();
        LogoDownloader logoDownloader = new LogoDownloader();
        logoDownloader.loadSettings();
        Cursor cursor = null;

        try {
            String query = "SELECT NAMES FROM TRNames WHERE LOGIN1 COLLATE NOCASE like ?";
            cursor = dbRead.rawQuery(query, new String[]{logoDownloader.getHeaderText()});
            // The first row whose LOGIN1 matches by LIKE supplies NAMES; otherwise the result
            // stays an empty string.
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("NAMES"));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (dbRead.isOpen()) {
                dbRead.close();
            }

            helper.close();
        }

        return result;
    }

    /**
     * Hands AssetQueryTask a string-array query over the EMPNUM column, sorted by NAMES just as
     * queryNameTable sorts its rows. The shared cache changes only when the listener's onModel is
     * called with the result.
     */
    public void loadEmployeeNumbers() {
        AssetQueryTask task = new AssetQueryTask();
        task.setQueryType(AssetQueryTask.QueryType.STR_ARRAY);
        task.setColumn("EMPNUM");
        task.setListener(new ModelCallback() {
            @Override
            public void onModel(ReportData data) {
                // Whatever data.getNames() returns replaces the static array seen by every
                // instance.
                UserRecord.setCachedNames(data.getNames());
            }
        });
        // There are no bind arguments because the query has no placeholders.
        task.setSelectionArgs((String[])null);
        task.execute(new String[]{"SELECT EMPNUM FROM TRNAMES ORDER BY TRNAMES.NAMES"});
    }
}
