/*
 * Reads and writes rows of the TROFFICE table through a new DatabaseHelper on each call. Each
 * method opens its own database, uses it and closes it in a finally block, so no connection is
 * kept between calls. An Office instance carries one row's columns as strings: load fills them,
 * and the label constructor calls load; create writes them. update and insert instead take their
 * values from the Office passed in. Instance writes run in a transaction, stamp the NEW column
 * ("Y" on insert, "M" on update) and, on success, call PDroidApp.saveSetting("WOFFICE").
 */
package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.inspection.DatabaseHelper;
import com.bratenix.init.PDroidApp;

import java.util.Calendar;

public class Office
{
    /**
     * load fills this from the LABEL column, so a loaded office has an id equal to its label;
     * hasId tests this field.
     */
    private String id;
    private String name;
    private String number;
    private String description;
    private String floor;
    private String label;
    /**
     * Holds the NEW column, which the write methods set to "Y", "M" or a caller's value.
     */
    private String status;

    /**
     * Every field starts as an empty string, so hasId is false until load or setId fills the id.
     */
    public Office()
    {
        this.initFields();
    }

    /**
     * Moves every office whose FLOOR equals fromFloorKey to toFloorKey. Returns false only when an
     * exception is caught; a key that matches no row still gives true.
     */
    public static boolean renameFloor(String fromFloorKey, String toFloorKey)
    {
        boolean isDone = true;
        DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        try
        {
            ContentValues params = new ContentValues();

            params.put("FLOOR", toFloorKey);

            // Only the new floor value goes through sanitizeValues; the WHERE argument is bound as
            // given.
            params = CommonHelper.sanitizeValues(params);

            // The inner finally ends the transaction even if update throws, so nothing is
            // committed and the outer catch reports false.
            database.beginTransaction();
            try
            {
                database.update("TROFFICE", params, "FLOOR=?",
                        new String[] {fromFloorKey});
                database.setTransactionSuccessful();
            }
            finally
            {
                database.endTransaction();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            isDone = false;
        }
        finally
        {
            // The database is closed before its helper; both steps run whether or not the work
            // succeeded.
            if (database.isOpen())
            {
                database.close();
            }

            databaseHelper.close();
        }

        return isDone;
    }

    /**
     * Writes status into the NEW column of rows whose LABEL equals label with a plain =, not
     * lowered as in load. The result follows the same rule as renameFloor.
     */
    public static boolean setStatusByLabel(String label, String status)
    {
        boolean isDone = true;
        DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        try
        {
            ContentValues params = new ContentValues();

            params.put("NEW", status);

            params = CommonHelper.sanitizeValues(params);

            database.beginTransaction();
            try
            {
                database.update("TROFFICE", params, "LABEL=?",
                        new String[] {label});
                database.setTransactionSuccessful();
            }
            finally
            {
                database.endTransaction();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            isDone = false;
        }
        finally
        {
            if (database.isOpen())
            {
                database.close();
            }

            databaseHelper.close();
        }

        return isDone;
    }

    /**
     * Empty strings keep every field non-null, so hasId can call trim on id.
     */
    private void initFields()
    {
        this.id = "";
        this.name = "";
        this.number = "";
        this.description = "";
        this.floor = "";
        this.label = "";
        this.status = "";
    }

    /**
     * If no row matches, load leaves the fields empty and this object reads as having no id.
     */
    public Office(String label)
    {
        this.initFields();

        this.load(label);
    }

    /**
     * Uses the argument's label as the key, not this object's. It writes only NAME, ONUMBER and
     * DESCR, so floor and label stay as stored.
     */
    public boolean update(Office office)
    {
        boolean isDone = false;
        DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        try
        {
            ContentValues params = new ContentValues();

            params.put("NAME", office.getName());
            params.put("ONUMBER", office.getNumber());
            params.put("DESCR", office.getDescription());

            params = CommonHelper.sanitizeValues(params);

            // NEW is put after sanitizing, so the "M" marker is stored unchanged.
            params.put("NEW", "M");

            database.beginTransaction();

            int result;

            try
            {
                result = database.update("TROFFICE", params, "LABEL=?",
                        new String[] {office.getLabel()});

                database.setTransactionSuccessful();
            }
            finally
            {
                database.endTransaction();
            }

            // update returns a row count, so this holds whenever the call completed, even if no
            // row had that label. isDone stays false only when an exception was caught.
            if (result >= 0)
            {
                isDone = true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (database.isOpen())
            {
                database.close();
            }

            databaseHelper.close();
        }

        // The setting is saved after the database block has closed its connection, and only on
        // success.
        if (isDone)
        {
            PDroidApp.saveSetting("WOFFICE");
        }

        return isDone;
    }

    /**
     * Compares the trimmed, lower-cased label with the lower-cased stored LABEL and returns true
     * when at least one row matches. Exceptions are not caught here and reach the caller, such as
     * the loop in create.
     */
    public boolean existsLabel(String label)
    {
        boolean isExists = false;
        DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        Cursor cursor = null;

        try
        {
            cursor = database.rawQuery("SELECT IFNULL(TROFFICE.LABEL, '') AS LABEL "
                            + "FROM TROFFICE WHERE LOWER(TROFFICE.LABEL)=?",
                    new String[] {label.trim().toLowerCase()});
            isExists = cursor.moveToFirst();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            if (database.isOpen())
            {
                database.close();
            }

            databaseHelper.close();
        }

        return isExists;
    }

    /**
     * Builds a short code from three parts. Example: the day numbered 4 with an odd random digit
     * 7, a device key ending "cd" and a clock ending 1234 give "4" + "cd" + "1234", which is
     * upper-cased to "4CD1234". With an even digit, the first part is instead the first character
     * of getDayName(4).
     */
    public String generateCode()
    {
        String code = "";

        // Base the code on the current day of the week and part of the device key.
        int dayNumber = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        // One random digit, parsed as an int, picks the first part: an even digit gives the day
        // name's first character, an odd one gives Calendar's DAY_OF_WEEK number (1 to 7).
        int randomNumber = Integer.parseInt(CommonHelper.generateRandomCode(CommonHelper.CodeType.Number,
                1));
        boolean isEven = (randomNumber % 2) == 0;
        
        if (isEven)
        {
            code = CommonHelper.getDayName(dayNumber).substring(0, 1);
        }
        else
        {
            code = Integer.toString(dayNumber);
        }
        
        // A key of two characters or fewer is appended whole, so substring never gets a negative
        // start.
        if (PDroidApp.getDeviceKey().length() > 2)
        {
            code = code + PDroidApp.getDeviceKey().substring(
                    PDroidApp.getDeviceKey().length() - 2);
        }
        else
        {
            code = code + PDroidApp.getDeviceKey();
        }

        // Add a part of the current time for uniqueness.
        String time = Long.toString(System.currentTimeMillis());
        
        // Appending only the last four digits of the millisecond clock keeps the code short; two
        // calls within a few seconds can still differ.
        if (time.length() > 4)
        {
            code = code + time.substring(time.length() - 4);
        }
        else
        {
            code = code + time;
        }

        code = code.toUpperCase();

        // Replace the letters 'O', 'U' and 'I' with random letters.
        code = code.replace("O", CommonHelper.generateRandomCode(
                CommonHelper.CodeType.Letter, 1)).toUpperCase();
        // Each replace draws one letter and uses it for every occurrence, so two O's become the
        // same letter. Later passes also act on letters that earlier passes drew.
        code = code.replace("U", CommonHelper.generateRandomCode(
                CommonHelper.CodeType.Letter, 1)).toUpperCase();
        code = code.replace("I", CommonHelper.generateRandomCode(
                CommonHelper.CodeType.Letter, 1)).toUpperCase();

        return code;
    }

    /**
     * Loads a FloorRecord from the stored floor key and returns null when that record has no id.
     */
    public FloorRecord parseFloorInfo()
    {
        FloorRecord floor = new FloorRecord();

        floor.load(this.floor);

        if (!floor.hasId())
        {
            floor = null;
        }

        return floor;
    }

    /**
     * Returns "-1" when the floor cannot be resolved, otherwise the floor record's id.
     */
    public String getFloorKey()
    {
        FloorRecord floor = this.parseFloorInfo();

        return floor == null || !floor.hasId() ? "-1" : floor.getId();
    }

    /**
     * Matches the argument's number, trimmed and lower-cased, against the lower-cased ONUMBER.
     * Returns the first row's label, or "" when nothing matches or an exception occurs. The query
     * has no ORDER BY, so when several rows share a number, SQLite decides which one comes first.
     */
    public String findLabelByNumber(Office office)
    {
        String label = "";
        DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        Cursor cursor = null;

        try
        {
            cursor = database.rawQuery("SELECT IFNULL(TROFFICE.LABEL, '') AS label "
                            + "FROM TROFFICE WHERE LOWER(TROFFICE.ONUMBER)=?",
                    new String[] {office.getNumber().trim().toLowerCase()});

            if (cursor.moveToFirst())
            {
                label = cursor.getString(cursor.getColumnIndex("label"));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            if (database.isOpen())
            {
                database.close();
            }

            databaseHelper.close();
        }

        return label;
    }

    public String getDescription()
    {
        return this.description;
    }

    public String getFloor()
    {
        return this.floor;
    }

    public String getId()
    {
        return this.id;
    }

    public String getLabel()
    {
        return this.label;
    }

    public String getName()
    {
        return this.name;
    }

    public String getStatus()
    {
        return this.status;
    }

    public String getNumber()
    {
        return this.number;
    }

    /**
     * Keeps drawing codes until existsLabel finds no row with that label, ignoring case; each
     * round opens and closes a database. It then stores the code in label and inserts this
     * object's fields. The id field is not set here.
     */
    public boolean create()
    {
        String location = "";

        do
        {
            location = this.generateCode();
        } while (this.existsLabel(location));

        boolean isDone = false;
        DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        try
        {
            ContentValues params = new ContentValues();

            this.label = location;

            params.put("NAME", this.name);
            params.put("ONUMBER", this.number);
            params.put("DESCR", this.description);
            params.put("FLOOR", this.floor);
            params.put("LABEL", this.label);
            params = CommonHelper.sanitizeValues(params);

            // Added after sanitizing, as "M" is in update, this marks the row as new.
            params.put("NEW", "Y");

            database.beginTransaction();

            // insert returns -1 on failure, so after the cast to int, result >= 0 means a row was
            // added.
            int result = (int) database.insert("TROFFICE", null, params);

            database.setTransactionSuccessful();
            database.endTransaction();

            if (result >= 0)
            {
                isDone = true;
            }
        }
        catch (Exception ex)
        {
            ex.getMessage();
            ex.printStackTrace();
        }
        finally
        {
            if (database.isOpen())
            {
                database.close();
            }

            databaseHelper.close();
        }

        if (isDone)
        {
            PDroidApp.saveSetting("WOFFICE");
        }

        return isDone;
    }

    /**
     * Inserts the argument's fields, with its label as given and NEW set to "Y"; this object's
     * fields are not used. No uniqueness check is made here, unlike in create.
     */
    public boolean insert(Office record)
    {
        boolean isDone = false;
        DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        try
        {
            ContentValues params = new ContentValues();

            params.put("NAME", record.getName());
            params.put("ONUMBER", record.getNumber());
            params.put("DESCR", record.getDescription());
            params.put("FLOOR", record.getFloor());
            params.put("LABEL", record.getLabel());
            params = CommonHelper.sanitizeValues(params);

            params.put("NEW", "Y");

            database.beginTransaction();

            int result = (int) database.insert("TROFFICE", null, params);

            database.setTransactionSuccessful();
            database.endTransaction();

            if (result >= 0)
            {
                isDone = true;
            }
        }
        catch (Exception ex)
        {
            ex.getMessage();
            ex.printStackTrace();
        }
        finally
        {
            if (database.isOpen())
            {
                database.close();
            }

            databaseHelper.close();
        }

        if (isDone)
        {
            PDroidApp.saveSetting("WOFFICE");
        }

        return isDone;
    }

    /**
     * True when id has any non-space character, because compareToIgnoreCase against "" is non-zero
     * exactly for a non-empty string.
     */
    public boolean hasId()
    {
        return this.id.trim().compareToIgnoreCase("") != 0;
    }

    /**
     * Matches the trimmed, lower-cased label against the lower-cased LABEL and copies the first
     * row into the fields; IFNULL turns NULL columns into "". When nothing matches, it returns
     * false and leaves the fields unchanged. Exceptions reach the caller.
     */
    public boolean load(String label)
    {
        boolean isLoaded = true;
        DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        Cursor cursor = null;

        try
        {
            cursor = database.rawQuery("SELECT IFNULL(TROFFICE.LABEL, '') AS ID, IFNULL(TROFFICE.NAME, '') AS NAME, IFNULL(TROFFICE.ONUMBER, '') AS ONUMBER, IFNULL(TROFFICE.DESCR, '') AS DESCR, IFNULL(TROFFICE.FLOOR, '') AS FLOOR, IFNULL(TROFFICE.LABEL, '') AS LABEL, IFNULL(TROFFICE.NEW, '') AS NEW FROM TROFFICE WHERE LOWER(TROFFICE.LABEL)=?",
                    new String[] {label.trim().toLowerCase()});

            if (cursor.moveToFirst())
            {
                this.id = cursor.getString(cursor.getColumnIndex("ID"));
                this.name = cursor.getString(cursor.getColumnIndex("NAME"));
                this.number = cursor.getString(cursor.getColumnIndex("ONUMBER"));
                this.description = cursor.getString(cursor.getColumnIndex("DESCR"));
                this.floor = cursor.getString(cursor.getColumnIndex("FLOOR"));
                this.label = cursor.getString(cursor.getColumnIndex("LABEL"));
                this.status = cursor.getString(cursor.getColumnIndex("NEW"));
            }
            else
            {
                isLoaded = false;
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            if (database.isOpen())
            {
                database.close();
            }

            databaseHelper.close();
        }

        return isLoaded;
    }

    /**
     * Returns one [name, label] pair per office on the given floor, ordered by name, or null when
     * there are none. With selectLocation, the floor must also exist in TRFLOOR with a location in
     * TRLOCATI, and DISTINCT removes duplicate rows the joins could produce.
     */
    public String[][] listByFloor(boolean selectLocation, String floorKey)
    {
        String[][] list = null;
        DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        Cursor cursor = null;

        try
        {
            if (selectLocation)
            {
                cursor = database.rawQuery("SELECT DISTINCT TROFFICE.LABEL AS _id, IFNULL(TROFFICE.NAME, '') AS NAME FROM TRLOCATI INNER JOIN TRFLOOR ON TRFLOOR.LOCID = TRLOCATI.ID INNER JOIN TROFFICE ON TROFFICE.FLOOR = TRFLOOR.ID WHERE LOWER(TROFFICE.FLOOR) = ? ORDER BY TROFFICE.NAME",
                        new String[] {floorKey.trim().toLowerCase()});
            }
            else
            {
                cursor = database.rawQuery("SELECT TROFFICE.LABEL AS _id, IFNULL(TROFFICE.NAME, '') AS NAME FROM TROFFICE WHERE LOWER(TROFFICE.FLOOR) = ? ORDER BY TROFFICE.NAME",
                        new String[] {floorKey.trim().toLowerCase()});
            }

            if (cursor.moveToFirst())
            {
                // The array is sized from getCount and filled as moveToNext advances; the break
                // stops after the last row.
                list = new String[cursor.getCount()][2];
                for (int i = 0; i < cursor.getCount(); i++)
                {
                    list[i][0] = cursor.getString(cursor.getColumnIndex("NAME"));
                    list[i][1] = cursor.getString(cursor.getColumnIndex("_id"));

                    if (!cursor.moveToNext())
                    {
                        break;
                    }
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            if (database.isOpen())
            {
                database.close();
            }

            databaseHelper.close();
        }

        return list;
    }
    
    /**
     * Works like listByFloor with locations, but keeps only offices that hold at least one MASSET
     * row, matched by MASSET.OFFICE against the label. When canApplyDepreciation is true, those
     * assets must also be old enough and must not have a status ending in "**".
     * canApplyDepreciation is unboxed and must not be null; strDeprLife must also be non-null when
     * it is true. Returns null when there are no rows or an exception occurs.
     */
    public String[][] listAvailableByFloor(String floorKey, Boolean canApplyDepreciation,
            String strDeprLife)
    {
        DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        String depreciationCondition = "";
        String depreciationJoin = "";
        Boolean allAssetsNotDepreciated = false;
        
        if (canApplyDepreciation == true)
        {
            // "-1" measures each asset against its own DEPRLIFE in days, and a life of zero or
            // less counts as one day. Any other value is bound as a fixed day count. Example: with
            // "365", an asset bought 400 days ago passes and one bought 300 days ago does not. A
            // missing buy date counts as 1900-01-01, so it passes.
            if (strDeprLife.equals("-1"))
            {
                depreciationCondition = "AND " +
                "DATE(JULIANDAY(DATE(IFNULL(MASSET.BUYDATEF, '1900-01-01')))) " +
                "<= DATE(JULIANDAY(DATE('NOW')) - " +
                        "(CASE WHEN MASSET.DEPRLIFE <= 0 THEN '1' ELSE MASSET.DEPRLIFE END)) " +
                "AND substr(MASSETST.MSTATUS, -2) != '**'";
                allAssetsNotDepreciated = true;
            }
            else
            {
                depreciationCondition = "AND " +
                "DATE(JULIANDAY(DATE(IFNULL(MASSET.BUYDATEF, '1900-01-01')))) " +
                "<= DATE(JULIANDAY(DATE('NOW')) - ?) " +
                "AND substr(MASSETST.MSTATUS, -2) != '**'";
            }
            
            // The LEFT JOIN keeps assets that have no MASSETST row, but their MSTATUS is NULL. In
            // SQL, NULL != '**' is not true, so the status test drops those assets anyway.
            depreciationJoin = "LEFT JOIN MASSETST ON " +
                    "MASSET.AUDIT = MASSETST.MID ";
        }

        String[][] list = null;
        Cursor cursor = null;

        try
        {
            String sql = "SELECT DISTINCT TROFFICE.LABEL AS _id, IFNULL(TROFFICE.NAME, '') AS NAME " +
                        "FROM " +
                        "TRLOCATI " +
                        "INNER JOIN TRFLOOR ON TRFLOOR.LOCID = TRLOCATI.ID " +
                        "INNER JOIN TROFFICE ON TROFFICE.FLOOR = TRFLOOR.ID " +
                        "INNER JOIN MASSET ON TROFFICE.LABEL = MASSET.OFFICE " +
                        depreciationJoin +
                        " WHERE LOWER(TROFFICE.FLOOR) = ? " +
                        depreciationCondition +
                        " ORDER BY TROFFICE.NAME";
                        
            // Bind order follows the placeholders: the floor key in WHERE comes first, then the
            // day count, which exists only in the fixed-count branch.
            if (canApplyDepreciation && !allAssetsNotDepreciated)
            {
                cursor = database.rawQuery(sql,
                    new String[] {floorKey.trim().toLowerCase(), strDeprLife});
            }
            else 
            {
                cursor = database.rawQuery(sql,
                        new String[] {floorKey.trim().toLowerCase()});
            }
            
            if (cursor.moveToFirst())
            {
                list = new String[cursor.getCount()][2];
                for (int i = 0; i < cursor.getCount(); i++)
                {
                    list[i][0] = cursor.getString(cursor.getColumnIndex("NAME"));
                    list[i][1] = cursor.getString(cursor.getColumnIndex("_id"));

                    if (!cursor.moveToNext())
                    {
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            if (database.isOpen())
            {
                database.close();
            }

            databaseHelper.close();
        }

        return list;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setFloor(String floor)
    {
        this.floor = floor;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }
}
