/*
 * Reads asset status rows from the MASSETST table through a DatabaseHelper built on the
 * application context. Rows come back either as a single record loaded into an instance or as
 * arrays and maps built by separate queries. Each query method opens a readable database, walks a
 * cursor, and closes the cursor, the database and the helper in a finally block, so no connection
 * is kept between calls. An instance holds id, status and language strings, which both
 * constructors set to empty strings first.
 */
package app.asset;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.inspection.DatabaseHelper;

import com.bratenix.init.PDroidApp;

import java.util.HashMap;

public class AssetStatus {
    private String id;
    private String status;
    private String lang;

    /**
     * Returns the MID of each row whose MSTATUS ends in two asterisks, in cursor order. If no row
     * matches, the result is the one-element array {"-1"}, not an empty array. Query errors
     * propagate to the caller here, unlike in the other query methods.
     */
    static public String[] getPendingIds() {
        String[] ids={"-1"};
        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbReader= helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor=dbReader.rawQuery("SELECT IFNULL(MASSETST.MID, '') AS ID, " +
                            "IFNULL(MASSETST.MSTATUS, '') AS STATUS, " +
                            "IFNULL(MASSETST.MTLANG, '') AS LANG " +
                            "FROM MASSETST " +
                            "WHERE MASSETST.MSTATUS LIKE '%**'", null);
            if (cursor.moveToFirst()) {
                ids= new String[cursor.getCount()];
                // The loop runs getCount times after moveToFirst, reading the current row before
                // advancing, so each matching row fills exactly one slot.
                for (int index=0; index < cursor.getCount(); index++) {
                    ids[index]= cursor.getString(cursor.getColumnIndex("ID"));
                    cursor.moveToNext();
                }
            }
        }
        finally {
            if(cursor!=null)
                cursor.close();
            if(dbReader.isOpen())
                dbReader.close();
            helper.close();
        }
        return ids;
    }

    /**
     * Maps status text to MID, keeping only statuses listed in TRResult under ASSETFIELD
     * 'AssetStatus'. Column 1 (RESULTLIST) is the key and column 0 (MID) the value, so when two
     * assets share a status, the row read later overwrites the earlier one. On a query error the
     * stack trace is printed and the partly filled map is returned.
     */
    static public HashMap<String, String> getStatusMap() {
        HashMap<String, String> statusMap = new HashMap<String, String>();
        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbReader= helper.getReadableDatabase();
        Cursor cursor = null;
        String sql = "SELECT MID, RESULTLIST FROM MAssetSt"
                   + " INNER JOIN TRResult"
                   + " ON TRResult.RESULTLIST = MAssetSt.MSTATUS"
                   + " WHERE TRResult.ASSETFIELD = 'AssetStatus';";
        try
        {
            cursor = dbReader.rawQuery(sql, null);
            while (cursor.moveToNext())
                statusMap.put(cursor.getString(1), cursor.getString(0));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally {
            if(cursor!=null)
                cursor.close();
            if(dbReader.isOpen())
                dbReader.close();
            helper.close();
        }
        return statusMap;
    }
    /**
     * Matches MID case-insensitively against the trimmed id, so " A1 " finds "a1". Only the first
     * matching row is copied into the fields. When nothing matches, the fields keep their previous
     * values. A null id fails inside the try block and is only printed.
     */
    private boolean loadById(String id){
        // true once a matching row was found, even if reading its columns fails
        boolean found = false;
        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbReader= helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor=dbReader.rawQuery("SELECT IFNULL(MASSETST.MID, '') AS ID, " +
                            "IFNULL(MASSETST.MSTATUS, '') AS STATUS, " +
                            "IFNULL(MASSETST.MTLANG, '') AS LANG " +
                            "FROM MASSETST " +
                            "WHERE LOWER(MASSETST.MID)=?",
                    new String[]{id.trim().toLowerCase()});
            if (cursor.moveToFirst()) {
                found = true;
                this.id=cursor.getString(cursor.getColumnIndex("ID"));
                status=cursor.getString(cursor.getColumnIndex("STATUS"));
                lang=cursor.getString(cursor.getColumnIndex("LANG"));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if(cursor!=null)
                cursor.close();
            if(dbReader.isOpen())
                dbReader.close();
            helper.close();
        }
        return found;
    }

    private void initFields(){
        id="";
        status="";
        lang="";
    }

    /**
     * Checks only for a single trailing asterisk, so "Closed*" is pending and "Closed" is not.
     * Lowercasing does not change the asterisk.
     */
    public boolean isPending(){
        return status.toLowerCase().endsWith("*");
    }

    public String getId() { return id; }

    public String getLang() {
        return lang;
    }

    public String getStatus() {
        return status;
    }
    /**
     * False for an empty or whitespace-only id, such as "  ", which trims to "".
     */
    public boolean hasId(){return id.trim().compareToIgnoreCase("")!=0;}

    /**
     * Pairs [status, MID] for rows whose MTLANG equals the Translator's language digit, lowercased
     * and ordered by status. Returns null rather than an empty array when no row matches or the
     * query fails before the array is allocated.
     */
    public String[][] getStatusIdsByLang(){
        String[][] result=null;
        String lang=new Translator().getLanguageDigit().trim().toLowerCase();
        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbReader= helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor=dbReader.rawQuery("SELECT MASSETST.MID AS _id, IFNULL(MASSETST.MSTATUS, '') AS STATUS "+
                    "FROM MASSETST "+
                    "WHERE LOWER(MTLANG) = ? "+
                    "ORDER BY MASSETST.MSTATUS", new String[]{lang});

            if (cursor.moveToFirst()) {
                result= new String[cursor.getCount()][2];
                for (int index=0; index < cursor.getCount(); index++) {
                    result[index][0]=cursor.getString(cursor.getColumnIndex("STATUS"));
                    result[index][1]=cursor.getString(cursor.getColumnIndex("_id"));
                    // Stops early if the cursor has no next row, leaving any remaining slots as
                    // null.
                    if(!cursor.moveToNext())
                        break;
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if(cursor!=null)
                cursor.close();
            if(dbReader.isOpen())
                dbReader.close();
            helper.close();
        }
        return result;
    }

    public void setId(String id){
        this.id = id;
    }
    public void setLang(String lang) {
        this.lang = lang;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    public AssetStatus(){
        initFields();
    }
    /**
     * Fields are cleared before the lookup, so when no row is found the instance has empty strings
     * and hasId() returns false.
     */
    public AssetStatus(String id){
        super();
        initFields();
        loadById(id);
    }
}
