/*
 * Reads and writes rows of the TRTOOL table, where each tool row carries an ID, a category
 * (CATTOOL), a sub-tool name and a combined TOOL label. Static helpers look up single IDs and
 * check two yes/no session settings, while an instance mirrors one TRTOOL row in its four string
 * fields and also serves category and sub-tool lists as two-column String arrays of name and ID.
 * Every database method opens its own DatabaseHelper and closes the cursor, the database and the
 * helper before returning, so an instance holds no connection between calls. List queries return
 * null rather than an empty array when no row matches, and lookups return "-1" when nothing is
 * found or an insert fails.
 */
package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.inspection.DatabaseHelper;

import com.bratenix.init.PDroidApp;

public class ToolRepository { //klasa narzêdzi/kategorii

    /**
     * Hold the values of the loaded TRTOOL row; resetFields sets all four to empty strings, and an
     * empty id is what hasId treats as nothing loaded.
     */
    private String id,category,tool,subTool;

    public ToolRepository()
    {
        resetFields();
    }

    /**
     * Each case needs both of its settings to have the label "y" in any letter case; both cases
     * share the Repair0Insp/ColLocList setting, and any other mode gives false.
     */
    public static boolean isSectionComplete(AssetRecord.DropdownMode checkKind)
    {
        PAliasList appSettings = PDroidApp.getSessionManager();
        switch (checkKind)
        {
            case ASSET_SUB_CAT:
            {
                Placement byLocSubCat = appSettings.findByScreenAndField("ByLoc", "SubCatL");
                Placement byInspColLocList = appSettings.findByScreenAndField("Repair0Insp", "ColLocList"); // show list
                return byLocSubCat.getLabel().compareToIgnoreCase("y")==0 &&
                        byInspColLocList.getLabel().compareToIgnoreCase("y")==0;
            }
            case LOCATION_FLOOR_OFFICE:
            {
                Placement byInspDropLocOff = appSettings.findByScreenAndField("Repair0Insp", "DropLocOff"); // location
                Placement byInspColLocList = appSettings.findByScreenAndField("Repair0Insp", "ColLocList"); // show list
                return byInspDropLocOff.getLabel().compareToIgnoreCase("y")==0 &&
                        byInspColLocList.getLabel().compareToIgnoreCase("y")==0;
            }
            default: return false;
        }
    }

    /**
     * Returns the ID of the first row whose SUBTOOL matches the argument after trimming and
     * ignoring case, or "-1" when no row matches; the argument must not be null, since it is
     * trimmed before the query runs.
     */
    public static String findIdBySubTool(String subTool) {

        String dbID = "-1";
        Cursor cW = null;

        DatabaseHelper mDbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        try {
            // Select the id of the sub-tool
            String sqlString = "SELECT TRTOOL.ID AS ID, IFNULL(TRTOOL.TOOL, '') AS TOOL, IFNULL(TRTOOL.SUBTOOL, '') AS SUBTOOL, IFNULL(TRTOOL.CATTOOL, '') AS CATTOOL " +
                    "FROM TRTOOL WHERE LOWER(TRTOOL.SUBTOOL)=?";

            // Lower-casing both sides makes " Drill " match a stored "DRILL".
            cW = db.rawQuery(sqlString, new String[]{subTool.trim().toLowerCase()});

            // Check if record found
            if (cW.moveToFirst()) {
                dbID = cW.getString(cW.getColumnIndex("ID"));
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
        // Close db
        finally {
            if (cW != null) {
                cW.close();
            }

            // The database and helper are closed in finally, so they are released even when the
            // query throws.
            if (db.isOpen()) {
                db.close();
            }

            mDbHelper.close();
        }

        return dbID;
    }

    /**
     * Picks a default tool ID in two steps on one open database: first a row whose SUBTOOL starts
     * with "site", then, if none exists, the row with the lowest SUBTOOL in sort order; an empty
     * table leaves "-1".
     */
    public static String findDefaultId() {
        String defaultId = "-1";
        Cursor defaultIds = null;
        DatabaseHelper mDbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        try {
            //szukaj po "site"
            defaultIds = db.rawQuery("SELECT TRTOOL.ID AS ID FROM TRTOOL WHERE TRTOOL.SUBTOOL LIKE ? || '%'", new String[]{"site"});
            if (defaultIds.moveToFirst()) {
                defaultId = defaultIds.getString(defaultIds.getColumnIndex("ID"));
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } //brak id site spowoduje przejœcie do sprawdzenia dzia³ania tabeli TRTOOL
        finally {
            if (defaultIds != null) {
                defaultIds.close();
            }
        }

        // The fallback only runs when the first query found nothing, so a matching "site" row
        // always takes precedence.
        if (defaultId.compareToIgnoreCase("-1") == 0) {
            try {
                //sprawdŸ tabelê TRTOOL
                defaultIds = db.rawQuery("SELECT TRTOOL.ID AS ID FROM TRTOOL ORDER BY TRTOOL.SUBTOOL LIMIT 1", null);
                if (defaultIds.moveToFirst()) {
                    defaultId = defaultIds.getString(defaultIds.getColumnIndex("ID"));
                }
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            } finally {
                if (defaultIds != null) {
                    defaultIds.close();
                }
            }
        }

        // The database is closed only after both queries, because the fallback reuses the same
        // connection.
        if (db.isOpen()) {
            db.close();
        }
        mDbHelper.close();

        return defaultId;
    }

    private void resetFields()
    {
        id = "";
        tool = "";
        category = "";
        subTool = "";
    }
    public String getCategory() {
        return category;
    }

    public String getTool() {
        return tool;
    }

    public String getId() {
        return id;
    }

    public String getSubTool() {
        return subTool;
    }

    /**
     * Inserts one TRTOOL row with the caller's ID and returns that ID, or "-1" when the insert did
     * not add a row.
     */
    public String insertTool(String pId, String pSubTool, String pCattool, String cat) {

        // Join category name and sub-tool name
        String _tool = pCattool + ", " + pSubTool;

        int lastId = -1; // long

        DatabaseHelper mDbHelper = new DatabaseHelper(PDroidApp.getAppContext());

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try {
            // Set initial values
            ContentValues cv = new ContentValues();
            cv.put("ID", pId);
            // TOOL stores the category and sub-tool joined with a comma, e.g. "Hand" and "Hammer"
            // give "Hand, Hammer"; getSubToolList sorts by this combined value.
            cv.put("TOOL", _tool);
            cv.put("SUBTOOL", pSubTool);
            cv.put("CATTOOL", pCattool);
            cv.put("CATID", cat);

            ContentValues cvs = CommonHelper.sanitizeValues(cv);

            // Insert new row
            db.beginTransaction();
            // SQLiteDatabase.insert returns the new row ID, or -1 when the insert fails, which is
            // the value tested below.
            lastId = (int) db.insert("TRTOOL", null, cvs);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
            if (db.isOpen()) {
                db.close();
            }
            mDbHelper.close();

        }
        // Success is judged by lastId, but the method returns pId, so the caller gets back the ID
        // it supplied, not the row ID from the insert.
        if(lastId != -1) {
            String result = "" + lastId;
        } else {
            return "-1";
        }
        return pId;
    }

    public boolean isDbiCategory() {

        // True only for a loaded tool whose category, trimmed and ignoring case, starts with
        // "dbi", e.g. "DBI-Ladders".
        return hasId()?category.trim().toLowerCase().startsWith("dbi"):false;
    }

    public boolean hasId() {
        // A blank id such as "   " also counts as not set, because it is trimmed before the
        // comparison.
        return id.trim().compareToIgnoreCase("") != 0;
    }

    /**
     * Returns one entry of [category, ID] for each distinct CATTOOL, or null when the table is
     * empty.
     */
    public String[][] getCategories() {

        Cursor cW = null;
        this.id.equals("");

        DatabaseHelper mDbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String categories[][] = null;

        try {
            // The ID is not grouped or aggregated, so SQLite takes it from one of the rows in each
            // category group.
            String sqlString = "SELECT CATTOOL as cat, ID as _id FROM TRTOOL GROUP BY cat";
            cW = db.rawQuery(sqlString, null);
            if (cW.moveToFirst()) {
                categories = new String[cW.getCount()][];
                for (int i = 0; i < cW.getCount(); i++) {
                    categories[i] = new String[2];
                    categories[i][0] = cW.getString(cW.getColumnIndex("cat"));
                    categories[i][1] = cW.getString(cW.getColumnIndex("_id"));
                    Log.e("catidload",categories[i][1]);
                    // The loop stops once the cursor runs out of rows, so it never reads past the
                    // last row.
                    if(!cW.moveToNext()) {
                        break;
                    }
                }
            }
        }
        catch(IllegalStateException ise)
        {
            ise.printStackTrace();
        }
        finally {

            if (cW != null) {
                cW.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            mDbHelper.close();
        }
        return categories;
    }

    /**
     * Fills the fields from the row whose ID matches toolId after trimming and ignoring case; on
     * no match the fields keep their earlier values and false is returned.
     */
    public boolean loadTool(String toolId) {

        DatabaseHelper mDbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Create empty cursor
        Cursor cW = null;

        // Only a failing query or an empty result counts as not loaded
        boolean loaded = false;
        try {
            // Select the tool by id
            cW = db.rawQuery("SELECT TRTOOL.ID AS ID, IFNULL(TRTOOL.TOOL, '') AS TOOL, IFNULL(TRTOOL.SUBTOOL, '') AS SUBTOOL, IFNULL(TRTOOL.CATTOOL, '') AS CATTOOL FROM TRTOOL WHERE LOWER(TRTOOL.ID)=?", new String[]{toolId.trim().toLowerCase()});
            // Check if record found

            if (cW.moveToFirst()) {
                loaded = true;
                // TOOL, CATTOOL and SUBTOOL come through IFNULL, so they are empty strings rather
                // than null when the column has no value.
                this.id = cW.getString(cW.getColumnIndex("ID"));
                this.tool = cW.getString(cW.getColumnIndex("TOOL"));
                this.category = cW.getString(cW.getColumnIndex("CATTOOL"));
                this.subTool = cW.getString(cW.getColumnIndex("SUBTOOL"));

            }

        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } finally {
            if (cW != null) {
                cW.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            mDbHelper.close();
        }
        return loaded;
    }

    /**
     * Lists every tool as [sub-tool name, ID]; ordering by the combined TOOL label groups the
     * entries by category, and the list is null when the table is empty.
     */
    public String[][] getSubToolList() {

        DatabaseHelper mDbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Set initial values for cursor and items array
        Cursor cW = null;
        String[][] items = null;

        try {
            String sqlString = "SELECT TRTOOL.ID AS _id, IFNULL(TRTOOL.SUBTOOL, '') AS TOOL FROM TRTOOL ORDER BY TRTOOL.TOOL COLLATE NOCASE";

            cW = db.rawQuery(sqlString, null);
            // Check if any row found
            if (cW.moveToFirst()) {

                items = new String[cW.getCount()][];
                // Fill in the result array
                for (int i = 0; i < cW.getCount(); i++) {
                    items[i] = new String[2];
                    items[i][0] = cW.getString(cW.getColumnIndex("TOOL"));
                    items[i][1] = cW.getString(cW.getColumnIndex("_id"));
                    if(!cW.moveToNext()) {
                        break;
                    }

                }
            }

        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } finally {

            if (cW != null) {
                cW.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            mDbHelper.close();
        }
        // Return result array

        return items;
    }

    /**
     * Lists each distinct sub-tool used by at least one MASSET row, because of the inner join, as
     * [sub-tool name, ID]; the filter below applies only when useProfilactic is true.
     */
    public String[][] getFilteredSubToolList(Boolean useProfilactic, String butCategory) {

        DatabaseHelper mDbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String jS = "",fS = "";
        Boolean butHasNoCategory = false;
        Cursor cW = null;
        String items[][] = null;

        if(useProfilactic)
        {
            // In this mode butCategory is not a category: "-1" selects the age limit from each
            // asset's DEPRLIFE, and any other value is bound as a number of days.
            butHasNoCategory = butCategory.equals("-1");
            if(butHasNoCategory)
            {
                // Keeps assets bought at least DEPRLIFE days ago, with DEPRLIFE of zero or less
                // raised to one day; a missing BUYDATEF counts as 1900-01-01, so such assets
                // always pass the date test.
                fS = "WHERE DATE(JULIANDAY(DATE(IFNULL(MASSET.BUYDATEF, '1900-01-01')))) <= DATE(JULIANDAY(DATE('NOW'))" +
                        " - (CASE WHEN MASSET.DEPRLIFE <= 0 THEN '1' ELSE MASSET.DEPRLIFE END)) " +
                        "AND substr(MASSETST.MSTATUS, -2) != '**'";
            }
            else
            {
                // The parameter is subtracted from today's Julian day, so butCategory "30" keeps
                // assets bought on or before the date 30 days ago.
                fS = "WHERE DATE(JULIANDAY(DATE(IFNULL(MASSET.BUYDATEF, '1900-01-01')))) <= DATE(JULIANDAY(DATE('NOW'))" +
                        " - ?) " +
                        "AND substr(MASSETST.MSTATUS, -2) != '**'";
            }

            // The status join is added only together with the filter, since the filter reads
            // MASSETST.MSTATUS.
            jS = "LEFT JOIN MASSETST ON MASSET.AUDIT = MASSETST.MID ";
        }
        try {
            String sql = "SELECT DISTINCT TRTOOL.ID AS _id, IFNULL(TRTOOL.SUBTOOL, '') AS SUBTOOL FROM MASSET INNER JOIN TRTOOL ON MASSET.TOOL = TRTOOL.ID "
                    +jS+fS+ " ORDER BY SUBTOOL COLLATE NOCASE";

            // Only the fixed-days variant has a placeholder, so only then is butCategory passed as
            // an argument.
            if(useProfilactic && !butHasNoCategory)
            {
                cW = db.rawQuery(sql, new String[]{butCategory});
            }
            else
            {
                cW = db.rawQuery(sql, null);
            }


            if (cW.moveToFirst()) {

                items = new String[cW.getCount()][];

                for (int i = 0; i < cW.getCount(); i++) {
                    items[i] = new String[2];
                    items[i][0] = cW.getString(cW.getColumnIndex("SUBTOOL"));
                    items[i][1] = cW.getString(cW.getColumnIndex("_id"));
                    if(!cW.moveToNext()) {
                        break;
                    }
                }
            }
        }
        catch(IllegalStateException ise)
        {
            ise.printStackTrace();
        } finally
        {
            if(cW!=null) {
                cW.close();
            }
            if(db.isOpen()) {
                db.close();
            }
            mDbHelper.close();
        }
        return items;

    }


    /**
     * Lists sub-tools of the current category as [sub-tool name, ID], or of all categories when
     * the category is shorter than two characters.
     */
    public String[][] getSubCatList()
    {
        String[] sqlArgs = new String[]{category};

        DatabaseHelper mDbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cW = null;
        String items[][] = null;

        try {
            String sql;
            // Without a category filter the result gets one extra, empty row
            int offset = 0;

            if (category.length() > 1)
            {
                sql = "SELECT ID as _id, SUBTOOL as subcat FROM TRTOOL WHERE CATTOOL=? ORDER BY subcat";
                cW = db.rawQuery(sql, sqlArgs);
            }
            else
            {
                offset = 1;
                sql = "SELECT ID as _id, SUBTOOL as subcat FROM TRTOOL ORDER BY subcat";
                cW = db.rawQuery(sql, null);
            }

            if (cW.moveToFirst())
            {
                // With no filter and 3 rows the array gets 4 entries; the loop breaks after the
                // third cursor row, so the fourth entry keeps the two nulls it was created with.
                items = new String[cW.getCount() + offset][2];
                for (int i = 0; i < cW.getCount() + offset; i++)
                {
                    items[i] = new String[2];
                    items[i][0] = cW.getString(cW.getColumnIndex("subcat"));
                    items[i][1] = cW.getString(cW.getColumnIndex("_id"));

                    if(!cW.moveToNext()) {
                        break;
                    }
                }
            }
        }
        catch(IllegalStateException ise)
        {
            ise.printStackTrace();
        }
        finally {

            if(cW!=null)
            {
                cW.close();
            }
            if(db.isOpen())
            {
                db.close();
            }
            mDbHelper.close();
        }

        return items;
    }

    /**
     * Finds the current category's index in the list of distinct CATTOOL values; getCategories
     * groups by the same column, so the index refers to the same kind of list.
     */
    public int getCategoryPosition() {

        Cursor cW = null;
        int position = 0;

        DatabaseHelper mDbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        try {
            String sqlString = "SELECT CATTOOL as cat FROM TRTOOL GROUP BY CATTOOL";
            cW = db.rawQuery(sqlString, null);
            if (cW.moveToFirst()) {
                // The last matching row wins; without a match the default 0 stays
                for (int i = 0; i < cW.getCount(); i++) {
                    // The comparison is exact and case-sensitive, and grouping leaves each value
                    // once, so "Hand" does not match "hand" and at most one row matches.
                    if (cW.getString(cW.getColumnIndex("cat")).equals(this.category)) {
                        position = i;
                        Log.e("ID-pos:", i + "");
                    }
                    if (!cW.moveToNext()) {
                        break;
                    }
                }
            }
        } 
        catch(IllegalStateException ise)
        {
            ise.printStackTrace();
        }
        finally {

            if (cW != null) {
                cW.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            mDbHelper.close();
        }
        return position;

    }

    public void setCategory(String cattool) {
        this.category = cattool;
    }

    public void setTool(String tool) {
        this.tool = tool;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSubTool(String subTool) {
        this.subTool = subTool;
    }

    /**
     * Loads the tool at once; when pId matches no row the fields stay empty and hasId returns
     * false, and a null pId throws when it is trimmed.
     */
    public ToolRepository(String pId)
    {
        resetFields();
        // Load tool
        loadTool(pId);
    }

    public String echo(String msg) {return msg;}
}
