/*
 * Holds one TRFLOOR row (id, floor name, location id and NEW flag) and reads and writes it in the
 * app's SQLite database. Each method opens its own DatabaseHelper and database, runs one query or
 * one transactional write, and closes cursor, database and helper in a finally block, so no
 * connection is shared between calls. insert draws random nine-digit ids until floorExists finds
 * no match, stores the row with NEW set to "Y", then saves the WFLOOR setting. The static update
 * methods change the ID, NEW or LOCID column by key without a loaded instance. The list methods
 * return {name, id} pairs of a location's floors.
 */
package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.inspection.DatabaseHelper;
import com.bratenix.init.PDroidApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class FloorRecord {
    private String id;
    private String locId;
    /**
     * Mirrors the NEW column; insert writes "Y" to the table but leaves this field as it was.
     */
    private String newFlag;

    private String floor;

    /**
     * Starts with every field as an empty string, so hasId is false until load or setId fills the
     * id.
     */
    public FloorRecord () {
        reset();
    }

    /**
     * Clears the fields first, so if load finds no row with this id the record stays empty and
     * hasId returns false.
     */
    public FloorRecord(final String id) {
        this.reset();
        this.load(id);
    }

    /**
     * Tells whether a TRFLOOR row has this id, compared case-insensitively: both the column and
     * the trimmed argument are lowercased, so " ABC " matches a stored "abc". generateId uses it
     * to reject ids already taken.
     */
    private boolean floorExists(final String id) {
        final DatabaseHelper myDbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        final SQLiteDatabase db = myDbHelper.getReadableDatabase();
        boolean result = false;
        Cursor c =null;
        try {
            String sql = "SELECT TRFLOOR.ID FROM TRFLOOR WHERE LOWER(TRFLOOR.ID) = ?";
            c = db.rawQuery(sql, new String[]{id.trim().toLowerCase()});
            result = c.moveToFirst();
        }
        finally {
            if (c != null) {
                c.close();
            }
            if( db.isOpen()){
                db.close();
            }
            myDbHelper.close();
        }
        return result;
    }

    /**
     * generate a unique identifier
     */
    private String generateId() {
        final SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
        final Date date = new Date();
        String id;
        // Keeps drawing until floorExists reports no collision, and each attempt opens and closes
        // the database once.
        do {
            id = this.randomNumber(9,"");
        }while(this.floorExists(id));

        return id;
    }

    /**
     * Generate a random number with the given count of digits, followed by the given suffix
     */
    private String randomNumber(int length, String defaultValue) {
        final Random rand = new Random();
        final char[] digits = new char[length];
        // The first digit is 1 to 9, never 0, so parsing to a long keeps all the digits; for
        // length 9 the value lies between 100000000 and 999999999. length must be at least 1,
        // since digits[0] is always written.
        digits[0] = (char) (rand.nextInt(9) + '1');
        for (int i = 1; i < length; i++) {
            digits[i] = (char) (rand.nextInt(10) + '0');
        }
        return  Long.toString(Long.parseLong(new String(digits))) + defaultValue;
    }

    /**
     * Uses empty strings rather than null, so hasId and the getters give "" for an unloaded
     * record.
     */
    private void reset() {
        this.id = "";
        this.floor = "";
        this.locId = "";
        this.newFlag = "";
    }

    /**
     * Renames a floor by setting ID to newId on the row whose ID exactly equals oldId; this match
     * is case-sensitive, unlike load. Returns true whenever the update completes, including when
     * no row matched and the count is 0, and false only if an exception was thrown.
     */
    public static boolean updateId(final String oldId, final String newId) {
        final DatabaseHelper dataHelper= new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase db = dataHelper.getWritableDatabase();
		boolean result = false;
        try {
						
			ContentValues values = new ContentValues();
			values.put("ID", newId);
			ContentValues sanitized = CommonHelper.sanitizeValues(values);
			
			db.beginTransaction();
			int x = db.update("TRFLOOR", sanitized, "ID=?", new String[]{oldId});
			db.setTransactionSuccessful();
			db.endTransaction();
			if( x >= 0){
				result = true;
			}

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
			// Ends a transaction left open by an exception; without the successful mark SQLite
			// rolls the update back, so the row keeps its old id.
			if (db.inTransaction()) db.endTransaction();
			if( db.isOpen()){
				db.close();
			}
			dataHelper.close();
        }

        return result;
    }

    /**
     * Sets the NEW column on the row with exactly this id; the result follows the same rule as
     * updateId, true for any completed update even when no row matched.
     */
    public static boolean updateNewFlag(final String id, final String newFlag) {
        final DatabaseHelper dataHelper= new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase db = dataHelper.getWritableDatabase();
		boolean result = false;
        try {
						
			ContentValues values = new ContentValues();
			values.put("NEW", newFlag);
			ContentValues sanitized = CommonHelper.sanitizeValues(values);
			
			db.beginTransaction();
			int x = db.update("TRFLOOR", sanitized, "ID=?", new String[]{id});
			db.setTransactionSuccessful();
			db.endTransaction();
			if( x >= 0){
				result = true;
			}

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
			if( db.isOpen()){
				db.close();
			}
			dataHelper.close();
        }

        return result;
    }

    /**
     * Moves every floor whose LOCID equals oldId to newId, so all floors of one location follow a
     * location id change in a single statement. The match is exact, not lowercased.
     */
    public static boolean updateLocId(final String oldId, final String newId) {
        final DatabaseHelper dataHelper= new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase db = dataHelper.getWritableDatabase();
		boolean result = false;
        try {
						
			ContentValues values = new ContentValues();
			values.put("LOCID", newId);
			ContentValues sanitized = CommonHelper.sanitizeValues(values);
			
			db.beginTransaction();
			int x = db.update("TRFLOOR", sanitized, "LOCID=?", new String[]{oldId});
			db.setTransactionSuccessful();
			db.endTransaction();
			if( x >= 0){
				result = true;
			}

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
			if (db.inTransaction()) db.endTransaction();
			if( db.isOpen()){
				db.close();
			}
			dataHelper.close();
        }

        return result;
    }


    /**
     * Looks up the LocationRecord for this floor's locId and returns it only when its
     * hasLocationId reports an id; otherwise it returns null, for example when locId is empty.
     */
    public LocationRecord buildResult() {

        LocationRecord locationRecord = new LocationRecord();
        locationRecord.loadById(this.locId);
        if( locationRecord.hasLocationId() ) {
            return locationRecord;
        } else {
            return null;
        }
    }

    /**
     * Returns the location id of this floor's location, or "-1" when buildResult finds none.
     */
    public String getResultValue(){
        LocationRecord locationRecord = buildResult();
        if( locationRecord == null || !locationRecord.hasLocationId() ) {
            return "-1";
        } else {
            return locationRecord.getLocationId();
        }
    }

    public String getFloor() {
        return floor;
    }

    public String getId() {
        return id;
    }

    public String getLocId() {
        return locId;
    }

    public String getNewFlag() {
        return newFlag;
    }

    /**
     * The id is drawn before the write connection opens, because floorExists opens and closes its
     * own. this.id is replaced before the write, so after a failed insert it still holds the
     * unused id.
     */
    public boolean insert() {
        String id = generateId();
        boolean result = false;
        final DatabaseHelper myDbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        final SQLiteDatabase db = myDbHelper.getWritableDatabase();
        try {
            // Map the values
            ContentValues values = new ContentValues();
            this.id = id;
            values.put("ID", id);
            values.put("FLOOR", this.floor);
            values.put("LOCID", this.locId);
            ContentValues sanitized = CommonHelper.sanitizeValues(values);
            // NEW is put after sanitizeValues, so this flag bypasses it and is stored as "Y".
            sanitized.put("NEW","Y");

            db.beginTransaction();
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, so x >= 0 means the
            // row was written.
            int x = (int)db.insert("TRFLOOR", null, sanitized);
            db.setTransactionSuccessful();
            db.endTransaction();
            if (x >= 0)
                result = true;

        } catch (Exception ex) {
            ex.getMessage();
            ex.printStackTrace();
        } finally {
            if( db.isOpen() ){
                db.close();
            }
            myDbHelper.close();
        }

        // The WFLOOR setting is saved only after a successful insert; because this runs outside
        // the try, a failure leaves the setting untouched.
        if(result){
            PDroidApp.saveSetting("WFLOOR");
        }
        return result;
    }

    /**
     * True when id holds anything besides whitespace; "  " counts as no id.
     */
    public boolean hasId() {
        return (id.trim().compareToIgnoreCase("") != 0);
    }

    /**
     * Fills the fields from the row whose id matches case-insensitively, and IFNULL turns a null
     * FLOOR, LOCID or NEW into "". Returns false and leaves the fields unchanged when no row
     * matches. No exception is caught here, so a query error reaches the caller after the finally
     * block has closed everything.
     */
    public boolean load(String id) {
        boolean result = true;

        final DatabaseHelper myDbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        final SQLiteDatabase db = myDbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            String query = "SELECT TRFLOOR.ID AS ID, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(TRFLOOR.LOCID, '') AS LOCID, IFNULL(TRFLOOR.NEW, '') AS NEW " +
                    "FROM TRFLOOR " +
                    "WHERE LOWER(TRFLOOR.ID)=?";
            c = db.rawQuery(query, new String[]{id.trim().toLowerCase()});
            if (c.moveToFirst()) {
                this.id = c.getString(c.getColumnIndex("ID"));
                this.floor = c.getString(c.getColumnIndex("FLOOR"));
                this.locId =  c.getString(c.getColumnIndex("LOCID"));
                this.newFlag =  c.getString(c.getColumnIndex("NEW"));

            } else {
                result = false;
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
            if( db.isOpen()){
                db.close();
            }
            myDbHelper.close();
        }
        return result;
    }



    /**
     * Lists the floors of a location as {name, id} pairs.
     * @param inspectable only floors that have offices
     * @return the pairs, or null if there are none
     */
    public String[][] listFloorsByLocation(boolean inspectable,  String locationId) {

        String[][] returnArray = null;
        final DatabaseHelper myDbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        final SQLiteDatabase db = myDbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            String query = null;
                    // With inspectable, the join to TROFFICE keeps only floors referenced by at
                    // least one office, and DISTINCT collapses the repeated rows that a floor with
                    // several offices would produce; otherwise every floor of the location is
                    // listed. Both queries match the location id case-insensitively and sort by
                    // floor name.
                    if(inspectable) {
                        query="SELECT DISTINCT TRFLOOR.ID AS _id, IFNULL(TRFLOOR.FLOOR, '') AS NAME " +
                                "FROM TRLOCATI " +
                                "INNER JOIN TRFLOOR ON TRFLOOR.LOCID = TRLOCATI.ID " +
                                "INNER JOIN TROFFICE ON TROFFICE.FLOOR = TRFLOOR.ID " +
                                "WHERE LOWER(TRFLOOR.LOCID) = ? " +
                                "ORDER BY TRFLOOR.FLOOR";

                    }else {
                        query="SELECT TRFLOOR.ID AS _id, IFNULL(TRFLOOR.FLOOR, '') AS NAME " +
                                "FROM TRFLOOR " +
                                "WHERE LOWER(TRFLOOR.LOCID) = ? " +
                                "ORDER BY TRFLOOR.FLOOR";
                    }

            c  = db.rawQuery(query, new String[]{locationId.trim().toLowerCase()});
            if (c.moveToFirst()) {
                // The array is sized from the row count: 3 matching floors give a 3x2 array, with
                // the name in column 0 and the id in column 1. The loop stops early if the cursor
                // runs out, and an exception leaves the null return.
                returnArray = new String[c.getCount()][2];
                for (int i=0; i<c.getCount(); i++) {
                    returnArray[i][0] = c.getString(c.getColumnIndex("NAME"));
                    returnArray[i][1] = c.getString(c.getColumnIndex("_id"));
                    if (c.moveToNext()==false) break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
            if( db.isOpen()){
                db.close();
            }
            myDbHelper.close();
        }
        return returnArray;
    }

    /** Lists the floors of a location that hold assets, optionally only aged ones, as {name, id} pairs. **/

    public String[][] listFloorsForAsset(String locationId, Boolean aged, String qExp) {
        String[][] returnArray = null;
        final DatabaseHelper myDbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        final SQLiteDatabase db = myDbHelper.getReadableDatabase();
        Cursor c = null;

        // Set when each asset's own DEPRLIFE is the age threshold; the query then has no ? for
        // qExp, which decides the bind arguments below.
        Boolean explife = false;

        String joinCond = "";
        String whereCond = "";

        // qExp is read only when aged is true; otherwise no MASSETST join and no age filter are
        // added.
        if(aged){
            // "-1" means: use each asset's own depreciation life
            if(qExp.equals("-1")){
                explife = true;
                // An asset counts as aged when its buy date is on or before today minus DEPRLIFE
                // days, with a DEPRLIFE of 0 or less treated as 1. A missing BUYDATEF becomes
                // 1900-01-01 and so always passes, and rows whose MSTATUS ends in "**" are
                // dropped.
                whereCond = "AND DATE(JULIANDAY(DATE(IFNULL(MASSET.BUYDATEF, '1900-01-01')))) <= DATE(JULIANDAY(DATE('NOW')) - (CASE WHEN MASSET.DEPRLIFE <= 0 THEN '1' ELSE MASSET.DEPRLIFE END)) AND substr(MASSETST.MSTATUS, -2) != '**'";
            } else {
                // Here qExp is bound as a day count: with "365", only assets bought at least 365
                // days before today qualify.
                whereCond = "AND DATE(JULIANDAY(DATE(IFNULL(MASSET.BUYDATEF, '1900-01-01')))) <= DATE(JULIANDAY(DATE('NOW')) - ?) AND substr(MASSETST.MSTATUS, -2) != '**'";
            }
            // Because the WHERE clause tests MSTATUS, an asset with no matching MASSETST row
            // yields NULL there and is filtered out as well, despite the LEFT JOIN.
            joinCond = "LEFT JOIN MASSETST ON MASSET.AUDIT = MASSETST.MID ";
        }

        try {
            // Floors qualify through office labels: floor, then the offices on it, then assets
            // whose OFFICE equals the office LABEL. DISTINCT leaves one row per floor however many
            // assets match.
            String query = "SELECT DISTINCT TRFLOOR.ID AS _id, IFNULL(TRFLOOR.FLOOR, '') AS NAME " +
                    "FROM TRLOCATI " +
                    "INNER JOIN TRFLOOR ON TRFLOOR.LOCID = TRLOCATI.ID " +
                    "INNER JOIN TROFFICE ON TROFFICE.FLOOR = TRFLOOR.ID " +
                    "INNER JOIN MASSET ON TROFFICE.LABEL = MASSET.OFFICE " + joinCond +
                    " WHERE LOWER(TRFLOOR.LOCID) = ? " + whereCond + " ORDER BY TRFLOOR.FLOOR";

            // The bind array must match the ? count: two for a numeric qExp, one otherwise.
            if(aged && !explife){
                c  = db.rawQuery(query, new String[]{locationId.trim().toLowerCase(), qExp});
            } else {
                c  = db.rawQuery(query, new String[]{locationId.trim().toLowerCase()});
            }

            // Filled as in listFloorsByLocation; the result is null when no floor qualifies or the
            // query throws.
            if (c.moveToFirst()) {
                returnArray = new String[c.getCount()][2];
                for (int i=0; i<c.getCount(); i++) {
                    returnArray[i][0] = c.getString(c.getColumnIndex("NAME"));
                    returnArray[i][1] = c.getString(c.getColumnIndex("_id"));
                    if (c.moveToNext()==false) break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
            if( db.isOpen()){
                db.close();
            }
            myDbHelper.close();
        }
        return returnArray;
    }

    /**
     * @param floor the floor to set
     */
    public void setFloor(String floor) {
        this.floor = floor;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @param locId the locId to set
     */
    public void setLocId(String locId) {
        this.locId = locId;
    }

    /**
     * @param newFlag the newFlag to set
     */
    public void setNewFlag(String newFlag) {
        this.newFlag = newFlag;
    }
}
