/*
 * Stores rows in the TRPHYDS SQLite table in two ways: static helpers that act on rows by TRPID,
 * and an instance whose string fields mirror one row's columns. Each database method opens its own
 * DatabaseHelper from the application context and closes both the database and the helper in a
 * finally block. The constructor blanks the fields and then fills them from the first stored row,
 * if there is one. Callers set fields and call saveRecord, which assigns a fresh random TRPID and
 * the current date and time before inserting. Failures are printed and returned as false, zero or
 * null rather than thrown.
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
import java.util.Locale;
import java.util.Random;

public class TrpHydsStore {

    /**
     * Shared instance that getInstance creates lazily; resetInstance replaces it, so any reference
     * a caller kept from earlier keeps the old field values.
     */
    public static TrpHydsStore instance = null;
    private final String tag = "TRPHYDSs";

    /**
     * Stamps TRPDataSent with the current local time down to milliseconds on rows whose TRPID
     * matches exactly, case included. The result is true whenever the update runs without an
     * exception, because update returns 0 when no row matches and 0 passes the >= 0 test.
     */
    public static boolean markSent(String trpId) {
        boolean ok = false;
        DatabaseHelper Dbase = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = Dbase.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("TRPDataSent", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new java.util.Date()));
            // The values pass through CommonHelper.sanitizeValues before any write, as on every
            // insert path in this class.
            values = CommonHelper.sanitizeValues(values);

            db.beginTransaction();
            int rows = db.update("TRPHYDS", values, "TRPID=?", new String[]{trpId});
            db.setTransactionSuccessful();
            db.endTransaction();
            ok = rows >= 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db.isOpen()) db.close();
            Dbase.close();
        }
        return ok;
    }

    /**
     * Looks the table name up in sqlite_master, so it gives false before the table has been
     * created instead of failing on a query against TRPHYDS.
     */
    public static boolean tableExists() {
        DatabaseHelper Dbase = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = Dbase.getReadableDatabase();
        Cursor cursor = null;
        boolean exists = false;

        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='TRPHYDS'", null);
            exists = (cursor.moveToFirst() ? cursor.getCount() : 0) >= 1;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db.isOpen()) db.close();
            Dbase.close();
        }
        return exists;
    }

    /**
     * Matches case-insensitively: both the stored TRPID and the trimmed argument are lowercased.
     * For example, " AB12 " finds a row stored as "ab12". trpId must not be null, because trim is
     * called on it before the try block.
     */
    private static boolean recordExists(String trpId) {
        DatabaseHelper Dbase = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = Dbase.getReadableDatabase();
        Cursor cursor = null;
        boolean exists = false;

        try {
            // Only whether a first row exists matters here; the selected column is never read.
            cursor = db.rawQuery("SELECT TRPHYDS.TRPID FROM TRPHYDS WHERE LOWER(TRPHYDS.TRPID) = ?",
                    new String[]{trpId.trim().toLowerCase()});
            exists = cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db.isOpen()) db.close();
            Dbase.close();
        }
        return exists;
    }

    /**
     * Returns true whenever delete runs without an exception, whether or not any row matched
     * trpId.
     */
    public static boolean deleteById(String trpId) {
        boolean ok = false;
        DatabaseHelper Dbase = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = Dbase.getWritableDatabase();

        try {
            db.beginTransaction();
            db.delete("TRPHYDS", "TRPID=?", new String[]{trpId});
            db.setTransactionSuccessful();
            db.endTransaction();
            ok = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db.isOpen()) db.close();
            Dbase.close();
        }
        return ok;
    }

    /**
     * Counts by loading every row of the table through SELECT * and reading the cursor's row
     * count. It returns 0 if the query fails, for example when the table is missing.
     */
    public static int countRows() {
        int count = 0;
        DatabaseHelper Dbase = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = Dbase.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM TRPHYDS", null);
            count = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db.isOpen()) db.close();
            Dbase.close();
        }
        return count;
    }

    /**
     * Builds an 18-digit string: 14 digits of local date and time from yyyyMMddHHmmss, followed by
     * 4 random digits from randomDigits. Two calls within the same second differ only in the
     * random part.
     */
    private static String timestampId() {
        String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new java.util.Date());
        String suffix = randomDigits(4, "");
        return date + suffix;
    }

    /**
     * Draws 10-digit random numbers until recordExists finds no row with that ID. Each attempt
     * opens and closes the database, and the loop has no attempt limit.
     */
    private static String generateUniqueId() {
        String id;
        do {
            id = randomDigits(10, "");
        } while (recordExists(id));
        return id;
    }

    /**
     * Returns exactly length digits followed by suffix. The first digit is drawn from 1 to 9, so
     * parsing to a long and back never drops a leading zero. For example, length 4 can give "4071"
     * but never "0471". length must be at least 1, and at most 18 so the value still fits in a
     * long.
     */
    private static String randomDigits(int length, String suffix) {
        Random r = new Random();
        char[] digits = new char[length];
        // nextInt(9) yields 0 to 8, and adding '1' maps that to the characters '1' to '9'.
        digits[0] = (char)(r.nextInt(9) + '1'); // 1-9
        for (int i = 1; i < length; i++) {
            digits[i] = (char)(r.nextInt(10) + '0');
        }
        String num = new String(digits);
        return Long.toString(Long.parseLong(num)) + suffix;
    }

    /**
     * One field for each TRPHYDS column used here. resetFields sets them all to "" rather than
     * null, so the getters and hasTrpId see empty strings on a fresh instance.
     */
    private String trpId, date, time, myDr, otherDr, myUid, otherUid, distance, otherComp, latitude, longitude, status, dataSent, otherBeacon, exposeNum;

    /**
     * The first call also runs the constructor, which reads the database.
     */
    public static TrpHydsStore getInstance() {
        if (instance == null) {
            instance = new TrpHydsStore();
        }
        return instance;
    }

    /**
     * The order matters: resetFields runs first, so any field left unset after loadFirstRecord, or
     * every field when the table is empty, holds "" instead of null.
     */
    public TrpHydsStore() {
        resetFields();
        loadFirstRecord();
    }

    /**
     * Turns SQL NULL into "" so that fields loaded from the database stay non-null. The column
     * name must exist in the cursor.
     */
    private String getStringOrEmpty(Cursor cursor, String colName) {
        return cursor.isNull(cursor.getColumnIndex(colName)) ? "" : cursor.getString(cursor.getColumnIndex(colName));
    }

    /**
     * Overwrites trpId, date and time on this instance with a new unique ID and the current local
     * date (yyyyMMdd) and time (HH:mm:ss). It then inserts them along with the other fields.
     * otherComp and dataSent are not written. insert returns -1 on failure, which makes the result
     * false.
     */
    public boolean saveRecord() {
        boolean ok = false;
        DatabaseHelper Dbase = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = Dbase.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();

            trpId = generateUniqueId();
            date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new java.util.Date());
            time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new java.util.Date());

            values.put("TRPID", trpId);
            values.put("TRPDate", date);
            values.put("TRPTime", time);
            values.put("TRPMYDR", myDr);
            values.put("TRPOTDR", otherDr);
            values.put("TRPMYUID", myUid);
            values.put("TRPOUID", otherUid);
            values.put("TRPDIST", distance);
            values.put("TRPLAT", latitude);
            values.put("TRPLONG", longitude);
            values.put("TRPSTATUS", status);
            values.put("TROTHBEACON", otherBeacon);
            values.put("ExposeNum", exposeNum);

            values = CommonHelper.sanitizeValues(values);

            db.beginTransaction();
            int saveResult = (int) db.insert("TRPHYDS", null, values);
            db.setTransactionSuccessful();
            db.endTransaction();

            ok = saveResult >= 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db.isOpen()) db.close();
            Dbase.close();
        }
        return ok;
    }

    /**
     * Becomes true once a record has been loaded or saved, because resetFields leaves trpId as ""
     * and the trim makes whitespace-only IDs count as empty as well.
     */
    public boolean hasTrpId() {
        return trpId.trim().compareToIgnoreCase("") != 0;
    }

    /**
     * Walks every row, building one line of column names and then one line of values per row, each
     * cell followed by " ][ ".
     */
    public void logAllRows() {
        DatabaseHelper Dbase = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = Dbase.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT * FROM TRPHYDS", null);

            String log = "";
            if (cursor.moveToFirst()) {
                String[] columns = cursor.getColumnNames();
                for (int i = 0, l = columns.length; i < l; i++) {
                    log += String.format("%s ][ ", columns[i]);
                }
                log += "\n";
                do {
                    for (int i = 0, l = columns.length; i < l; i++) {
                        log += String.format("%s ][ ", cursor.getString(cursor.getColumnIndex(columns[i])));
                    }
                    log += "\n";
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db.isOpen()) db.close();
            Dbase.close();
        }
    }

    /**
     * Takes whichever row SQLite returns first for an unordered SELECT *. It copies every known
     * column into the fields, with NULL becoming "". It returns true only if a row was found, and
     * leaves the fields untouched when the table is empty.
     */
    public boolean loadFirstRecord() {
        boolean ok = false;
        DatabaseHelper Dbase = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = Dbase.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT * FROM TRPHYDS", null);

            if (cursor.moveToFirst()) {
                ok = true;
                trpId = getStringOrEmpty(cursor, "TRPID");
                date = getStringOrEmpty(cursor, "TRPDate");
                time = getStringOrEmpty(cursor, "TRPTime");
                myDr = getStringOrEmpty(cursor, "TRPMYDR");
                otherDr = getStringOrEmpty(cursor, "TRPOTDR");
                myUid = getStringOrEmpty(cursor, "TRPMYUID");
                otherUid = getStringOrEmpty(cursor, "TRPOUID");
                distance = getStringOrEmpty(cursor, "TRPDIST");
                otherComp = getStringOrEmpty(cursor, "TRPOCOMP");
                latitude = getStringOrEmpty(cursor, "TRPLAT");
                longitude = getStringOrEmpty(cursor, "TRPLONG");
                status = getStringOrEmpty(cursor, "TRPSTATUS");
                dataSent = getStringOrEmpty(cursor, "TRPDataSent");
                otherBeacon = getStringOrEmpty(cursor, "TROTHBEACON");
                exposeNum = getStringOrEmpty(cursor, "ExposeNum");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db.isOpen()) db.close();
            Dbase.close();
        }
        return ok;
    }

    public TrpHydsStore resetInstance() {
        instance = new TrpHydsStore();
        return null;
    }

    /**
     * Finds the newest row for the given ExposeNum. yyyyMMdd dates and HH:mm:ss times sort
     * chronologically as text, so descending order with LIMIT 1 picks the latest. The result has
     * one row of [status, distance], or is null when nothing matches or the query fails. A NULL
     * distance comes back as "" through IFNULL.
     */
    public String[][] getLatestStatusByExpose(String exposeNum) {
        String[][] result = null;
        DatabaseHelper Dbase = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = Dbase.getReadableDatabase();
        Cursor cursor = null;

        try {
            String sql = "SELECT TRPHYDS.TRPSTATUS AS _status, IFNULL(TRPHYDS.TRPDIST, '') AS _distance "
                    + "FROM TRPHYDS "
                    + "WHERE TRPHYDS.ExposeNum = ? "
                    + "ORDER BY TRPHYDS.TRPDate DESC, TRPHYDS.TRPTime DESC "
                    + "LIMIT 1";
            cursor = db.rawQuery(sql, new String[]{ exposeNum });

            if (cursor.moveToFirst()) {
                // LIMIT 1 caps getCount at one, so this array has at most a single row; the loop
                // still stops as soon as moveToNext runs out.
                result = new String[cursor.getCount()][2];
                for (int i = 0; i < cursor.getCount(); i++) {
                    result[i][0] = cursor.getString(cursor.getColumnIndex("_status"));
                    result[i][1] = cursor.getString(cursor.getColumnIndex("_distance"));
                    if (!cursor.moveToNext()) break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db.isOpen()) db.close();
            Dbase.close();
        }
        return result;
    }

    /**
     * Gives this instance a new 18-digit exposure number from timestampId; it reaches the database
     * only on a later save.
     */
    public void initExposeNum() {
        exposeNum = timestampId();
    }

    public void setTrpId(String trpId) {
        this.trpId = trpId;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setMyDr(String myDr) {
        this.myDr = myDr;
    }

    public void setOtherDr(String otherDr) {
        this.otherDr = otherDr;
    }

    public void setMyUid(String myUid) {
        this.myUid = myUid;
    }

    public void setOtherUid(String otherUid) {
        this.otherUid = otherUid;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setOtherComp(String otherComp) {
        this.otherComp = otherComp;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setOtherBeacon(String otherBeacon) {
        this.otherBeacon = otherBeacon;
    }

    public void setDataSent(String dataSent) {
        this.dataSent = dataSent;
    }

    public void setExposeNum(String exposeNum) {
        this.exposeNum = exposeNum;
    }

    /**
     * Blanks every field to "" without touching the database.
     */
    public void resetFields() {
        trpId = "";
        date = "";
        time = "";
        myDr = "";
        otherDr = "";
        myUid = "";
        otherUid = "";
        distance = "";
        otherComp = "";
        latitude = "";
        longitude = "";
        status = "";
        dataSent = "";
        otherBeacon = "";
        exposeNum = "";
    }

    /**
     * Returns one row per TRPOTDR value, taken from its latest record. The inner query finds each
     * group's greatest "yyyyMMdd HH:mm:ss" stamp, which is also the latest in time because the
     * text sorts in order. The join brings back the full rows for that stamp. Groups whose latest
     * row has status 'L' are dropped rather than falling back to an older row. Rows with a NULL
     * status are dropped too, because != against NULL is never true in SQL.
     */
    public String[][] logStatuses() {
        String[][] result = null;
        DatabaseHelper Dbase = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = Dbase.getReadableDatabase();
        Cursor cursor = null;

        try {
            String sql = "SELECT P.* FROM ("
                    + "SELECT TRPOTDR, MAX(TRPDate || ' ' || TRPTime) AS TRPStamp FROM TRPHYDS GROUP BY TRPOTDR"
                    + ") AS L "
                    + "INNER JOIN TRPHYDS P ON L.TRPOTDR = P.TRPOTDR AND L.TRPStamp = (P.TRPDate || ' ' || P.TRPTime) "
                    + "WHERE P.TRPSTATUS != 'L' "
                    + "ORDER BY P.TRPDate DESC, P.TRPTime DESC";

            cursor = db.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                // Each row holds [TRPOTDR, ExposeNum, TRPDIST, TRPOUID], newest first. The result
                // is null when no row qualifies.
                result = new String[cursor.getCount()][4];
                for (int i = 0; i < cursor.getCount(); i++) {
                    result[i][0] = cursor.getString(cursor.getColumnIndex("TRPOTDR"));
                    result[i][1] = cursor.getString(cursor.getColumnIndex("ExposeNum"));
                    result[i][2] = cursor.getString(cursor.getColumnIndex("TRPDIST"));
                    result[i][3] = cursor.getString(cursor.getColumnIndex("TRPOUID"));
                    if (!cursor.moveToNext()) break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db.isOpen()) db.close();
            Dbase.close();
        }
        return result;
    }

    public String getExposeNum() {
        return exposeNum;
    }
    public String getOtherBeacon() {
        return otherBeacon;
    }
    public String getDataSent() {
        return dataSent;
    }
    public String getDate() {
        return date;
    }

    public String getDistance() {
        return distance;
    }

    public String getTrpId() {
        return trpId;
    }

    public String getLatitude() {
        return latitude;
    }
    public String getLongitude() {
        return longitude;
    }

    public String getMyDr() {
        return myDr;
    }

    public String getMyUid() {
        return myUid;
    }

    public String getOtherComp() {
        return otherComp;
    }

    public String getOtherDr() {
        return otherDr;
    }

    public String getOtherUid() {
        return otherUid;
    }

    public String getStatus() {
        return status;
    }

    public String getTime() {
        return time;
    }

    /**
     * Inserts a row built from the arguments and fixed values. Like saveRecord, it first
     * overwrites this instance's trpId, date and time with a new unique ID and the current
     * timestamp. Other fields on the instance are not used, and only trpId, date and time change.
     */
    public boolean saveNewRecord(String myDr, String exposeDate, String distance, String exposeNum) {
        boolean ok = false;
        DatabaseHelper Dbase = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = Dbase.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            trpId = generateUniqueId();
            date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new java.util.Date());
            time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new java.util.Date());

            values.put("TRPID", trpId);
            values.put("TRPDate", date);
            values.put("TRPTime", time);
            values.put("TRPMYDR", myDr);
            values.put("TRPOTDR", "");
            values.put("TRPMYUID", exposeDate);
            values.put("TRPOUID", "");
            values.put("TRPDIST", "9");
            values.put("TRPLAT", "");
            values.put("TRPLONG", "");
            values.put("TRPSTATUS", distance);
            values.put("TROTHBEACON", "");
            values.put("ExposeNum", exposeNum);
            values = CommonHelper.sanitizeValues(values);

            String log = myDr + " - " + distance + " - " + exposeNum;

            db.beginTransaction();
            int saveResult = (int) db.insert("TRPHYDS", null, values);
            db.setTransactionSuccessful();
            db.endTransaction();

            ok = saveResult >= 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db.isOpen()) db.close();
            Dbase.close();
        }

        return ok;
    }
}
