/*
 * Keeps one repair row of the local SQLite table TRRepair as plain string fields, and offers
 * static helpers that query, update, copy and filter repair rows. Every helper and instance method
 * opens its own DatabaseHelper, runs its query or update, and closes cursor, database and helper
 * in a finally block, so no connection is shared between calls. Instance state is filled by
 * loadById, usually through the id constructor, and commit and saveDescr then write back against
 * the loaded id and NEW flag. Session settings from PDroidApp.getSessionManager() turn some
 * behaviours on or off, and the work-order and template lookups hand their query to
 * AssetQueryTask, which reports through a ModelCallback.
 */
package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bratenix.init.PDroidApp;
import com.bratenix.ui.repair.ViewRepairActivity;

import app.db.option.ModelCallback;
import app.inspection.DatabaseHelper;
import app.sync2.AssetQueryTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class RepairRecord
{
    /**
     * Each string field maps to one TRRepair column and starts as "" through initFields, so
     * getters return "" rather than null until loadById fills them; auxText and extraInfo are not
     * set in initFields and stay null until their setters run.
     */
    private String assigned;
    private String id;
    private String asset;
    private String rType;
    private String workDone;
    private String vendor;
    private String employee;
    private String workOrder;
    private String descr;
    private String sdate;
    private String cdate;
    private String priority;
    private String reading;
    private String stime;
    private String ctime; //ETIME column
    private String newFlag; //NEW column
    private String slaveWo;
    private String jobNo;
    private String poNum;
    private String sig;
    private String templateId;
    private String pwoStatus;
    private String locId;
    /**
     * Maps the [GROUP] column, which SQL needs in brackets because GROUP is a keyword; queries
     * read it back under the alias GROUP1.
     */
    private String group;
    private String extraInfo; //passed on to the asset's audit on commit
    private String auxText;

    private final static String DETAILS_TABLE = "TRRM2";

    private final static String TAG = "Repair";

    /**
     * Only MULTI_LINE exists, so the default branch of isMultiLineAllowed handles any value added
     * later.
     */
    public enum InputMode {
        MULTI_LINE,
    };


    /**
     * True when id holds any non-whitespace text; after initFields, or after a loadById that found
     * no row, id is "" and this returns false.
     */
    public boolean hasId()
    {
        return (id.trim().compareToIgnoreCase("") != 0);
    }

    /**
     * Chooses which session setting isLinkActionEnabled reads; SEND_ALL_DATA reads no setting and
     * always yields false there.
     */
    public enum InspectionAction
    {
        VIEW_LINK_INSP,
        SHOW_LINK_INSP,
        SEND_ALL_DATA,
    }

    /**
     * Sets the NEW column of the row whose ID equals idToFind exactly, with no case folding,
     * unlike loadById which matches case-insensitively. The value goes through
     * CommonHelper.sanitizeValues before the update. Returns true whenever no exception occurs,
     * because update returns the number of matched rows and zero also passes the res >= 0 check.
     */
    public static boolean updateNewFlag(final String idToFind, final String newValue)
    {
        boolean result = false;

        SQLiteOpenHelper dbData = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbData.getWritableDatabase();

        try
        {
            final ContentValues initialValues = new ContentValues();
            initialValues.put("NEW", newValue);

            final ContentValues values = CommonHelper.sanitizeValues(initialValues);
            db.beginTransaction();
            // The update uses the sanitized copy, not initialValues, so whatever sanitizeValues
            // changes is what reaches the table.
            int res = db.update("TRRepair", values, "ID=?", new String[]{ (idToFind) });
            db.setTransactionSuccessful();
            db.endTransaction();

            //Validate
            if ((res >= (0)))
            {
                result = true;
            }
        }
        catch (final Exception exc)
        {
            exc.printStackTrace();
        }
        finally
        {
            // This method owns both the database and the helper it created, so it closes both
            // before returning whether the update succeeded or threw.
            if (db.isOpen())
            {
                db.close();
            }

            dbData.close();
        }

        return result;
    }


    public String getAuxText()
    {
        return auxText;
    }

    public String getId()
    {
        return id;
    }

    public String getDescr()
    {
        return descr;
    }

    /**
     * Status "2" marks a closed repair: commit writes "2", and queryRepairIds and
     * existsOpenForAssets treat every other value as open.
     */
    public String getPwoStatus()
    {
        return pwoStatus;
    }

    public String getPoNum()
    {
        return poNum;
    }

    public String getPriority()
    {
        return priority;
    }

    public String getRType()
    {
        return rType;
    }

    public String getReading()
    {
        return reading;
    }

    public String getSdate()
    {
        return sdate;
    }

    public String getStime()
    {
        return stime;
    }

    public String getSig()
    {
        return sig;
    }

    public String getSlaveWo()
    {
        return slaveWo;
    }

    public String getTemplateId()
    {
        return templateId;
    }

    public String getVendor()
    {
        return vendor;
    }

    public String getWorkDone()
    {
        return workDone;
    }

    public String getWorkOrder()
    {
        return workOrder;
    }

    public String getLocId()
    {
        return locId;
    }

    /**
     * Values written by this class are "Y" for rows created by replicateForAsset and "M" for rows
     * changed by commit, saveDescr or markAsModified.
     */
    public String getNewFlag()
    {
        return newFlag;
    }


    public static boolean isMultiLineAllowed(final app.asset.RepairRecord.InputMode inputMode)
    {
        boolean result;

        PAliasList appSettings;

        result = false;

        appSettings = PDroidApp.getSessionManager();

        switch (inputMode)
        {
            case MULTI_LINE:
                Placement sLimitDesc = appSettings.findByScreenAndField("Todo", "LimitDesc");

                // Only the blank test trims the label; the "y" test compares it untrimmed, so " y"
                // with spaces does not match.
                if ((sLimitDesc.getLabel().trim().compareToIgnoreCase("") == 0) || (sLimitDesc.getLabel().compareToIgnoreCase("y") == 0))
                {
                    result = true;
                }

                break;
            default:
                result = false;
                break;
        }

        return result;
    }


    // Search TRRepair for Work Order.
    private static boolean workOrderExists(final String workOrder)
    {

        // Reports whether any TRRepair row already holds this work order, comparing trimmed and
        // lowercased values; any exception is printed and the method returns false.
        boolean result;
        SQLiteDatabase db;
        SQLiteOpenHelper dbData;
        Cursor cursor;

        result = false;
        cursor = null;

        dbData = new DatabaseHelper(PDroidApp.getAppContext());
        db = dbData.getReadableDatabase();

        try
        {
            // LOWER on the column together with the lowercased argument makes the match
            // case-insensitive, so "WO1" and "wo1" count as the same work order.
            cursor = db.rawQuery("SELECT TRREPAIR.WORKORDER FROM TRREPAIR WHERE LOWER(TRREPAIR.WORKORDER) = ?", new String[]{ (workOrder.trim().toLowerCase()) });

            // moveToFirst is true exactly when the query returned at least one row, which is all
            // this check needs.
            result = cursor.moveToFirst();
        }
        catch (final Exception exc)
        {
            exc.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            if (db.isOpen())
            {
                db.close();
            }

            dbData.close();
        }

        return result;
    }


    /**
     * Same case-insensitive existence check as workOrderExists, but on the ID column;
     * generateUniqueId calls it for each candidate id, and a failed query counts as "not found".
     */
    private static boolean idExists(final String id)
    {
        boolean result;
        SQLiteDatabase db;
        SQLiteOpenHelper dbData;
        Cursor cursor;

        result = false;
        cursor = null;

        dbData = new DatabaseHelper(PDroidApp.getAppContext());
        db = dbData.getReadableDatabase();

        try
        {
            cursor = db.rawQuery("SELECT TRREPAIR.ID FROM TRREPAIR WHERE LOWER(TRREPAIR.ID) = ?", new String[]{ (id.trim().toLowerCase()) });

            result = cursor.moveToFirst();
        }
        catch (final Exception exc)
        {
            exc.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            if (db.isOpen())
            {
                db.close();
            }

            dbData.close();
        }

        return result;
    }


    /**
     * VIEW_LINK_INSP reads All/OnCloseViewOpen and SHOW_LINK_INSP reads All/OnCloseWarnOpen; only
     * a label equal to "y" ignoring case enables the action. Unlike LimitDesc, a blank label here
     * means disabled.
     */
    public static boolean isLinkActionEnabled(final RepairRecord.InspectionAction inspectionAction)
    {
        boolean result;
        PAliasList appSettings;

        result = false;

        appSettings = PDroidApp.getSessionManager();

        switch (inspectionAction)
        {
            case VIEW_LINK_INSP:
                Placement sOnClose = appSettings.findByScreenAndField("All", "OnCloseViewOpen");

                if (sOnClose.getLabel().compareToIgnoreCase("y") == 0)
                {
                    result = true;
                }
                else
                {
                    result = false;
                }

                break;
            case SHOW_LINK_INSP:
                Placement sOnCloseWarn = appSettings.findByScreenAndField("All", "OnCloseWarnOpen");

                if (sOnCloseWarn.getLabel().compareToIgnoreCase("y") == 0)
                {
                    result = true;
                }
                else
                {
                    result = false;
                }

                break;
            // SEND_ALL_DATA leaves result at its initial false.
            case SEND_ALL_DATA:
                break;
            default:
                result = false;
                break;
        }

        return result;
    }


    /**
     * Loads the repair by id, a database read, then looks up the name of its template through
     * RepairWorkOrders.findWorkOrderNameById using the loaded TEMPLATEID. Returns true only when
     * that name is non-blank, the 3P/SiteInsp setting is "y", and the name equals the configured
     * site-inspection name ignoring case.
     */
    public static boolean isSiteInspection(final String id)
    {
        boolean result;
        RepairRecord repairRecord;
        String tName;
        Placement siteInspSetting;

        result = false;

        repairRecord = new RepairRecord(id);

        tName = RepairWorkOrders.findWorkOrderNameById(repairRecord.getTemplateId());

        siteInspSetting = PDroidApp.getSessionManager().findByScreenAndField("3P", "SiteInsp");

        if (tName.trim().compareToIgnoreCase("") != 0)
        {
            if (siteInspSetting.getLabel().compareToIgnoreCase("y") == 0)
            {
                // The setting's category holds the template name to match; when it is blank the
                // literal "Site Inspection" is used, so a template named "site inspection" matches
                // under default settings.
                String siteInspName = ((siteInspSetting.getCategory().trim().compareToIgnoreCase("") == 0)) ? "Site Inspection" : siteInspSetting.getCategory();

                if (siteInspName.compareToIgnoreCase(tName) == 0)
                {
                    result = true;
                }
            }
        }

        return result;
    }


    /**
     * Open means any status other than "2", including the "" that remains when no row matches id,
     * so an unknown id is reported as open.
     */
    public static boolean isOpenRepair(final String id)
    {
        boolean result;

        result = !(new RepairRecord(id).getPwoStatus().equalsIgnoreCase("2"));

        return result;
    }


    /**
     * Nothing is returned here: the WORKORDER of the matching ID is fetched by AssetQueryTask as a
     * single string (STR_SINGLE) and delivered to modelCallback.
     */
    public static void loadWorkOrder(final String id, final ModelCallback modelCallback)
    {
        AssetQueryTask assetQueryTask;

        assetQueryTask = new AssetQueryTask();

        assetQueryTask.setSelectionArgs(new String[]{ (id) });
        assetQueryTask.setQueryType(AssetQueryTask.QueryType.STR_SINGLE);
        assetQueryTask.setColumn("WORKORDER");
        assetQueryTask.setListener(modelCallback);
        assetQueryTask.execute(new String[]{ ("SELECT WORKORDER FROM TRREPAIR WHERE TRREPAIR.ID = ?") });
    }


   /**
    * Copies every repair of type RP or MP on the source asset to assetTo. Each copy gets a new
    * unique ID and work order, NEW = "Y" and, when the table has the column, the given tool
    * number. Related TRRM rows are copied before the insert and other linked records after a
    * successful one. Rows already closed by commit carry RC or MC and are therefore not copied.
    */
   public static void replicateForAsset(final String sourceAssetToFind, final String assetTo,final String toolNumber)
    {
        //Declaration Section
        SQLiteOpenHelper dbData;
        SQLiteDatabase db;
        Cursor cursor;

        //Init
        dbData = new DatabaseHelper(PDroidApp.getAppContext());
        db = dbData.getReadableDatabase();
        cursor = null;

        //Access DB
        try
        {
            // IFNULL with aliases makes every getString return "" instead of null. ETIME is read
            // under the alias CTIME and [GROUP] under GROUP1, matching the names the insert below
            // reads back. ASSET is compared lowercased against the trimmed, lowercased source.
            cursor = db.rawQuery("SELECT " +
                    "IFNULL(TRREPAIR.ID, '') AS ID, " +
                    "IFNULL(TRREPAIR.ASSET, '') AS ASSET, " +
                    "IFNULL(TRREPAIR.RTYPE, '') AS RTYPE, " +
                    "IFNULL(TRREPAIR.WORKDONE, '') AS WORKDONE, " +
                    "IFNULL(TRREPAIR.VENDOR, '') AS VENDOR, " +
                    "IFNULL(TRREPAIR.EMPLOYEE, '') AS EMPLOYEE, " +
                    "IFNULL(TRREPAIR.WORKORDER, '') AS WORKORDER, " +
                    "IFNULL(TRREPAIR.DESCR, '') AS DESCR, " +
                    "IFNULL(TRREPAIR.SDATE, '') AS SDATE, " +
                    "IFNULL(TRREPAIR.CDATE, '') AS CDATE, " +
                    "IFNULL(TRREPAIR.PRIORITY, '') AS PRIORITY, " +
                    "IFNULL(TRREPAIR.READING, '') AS READING, " +
                    "IFNULL(TRREPAIR.STIME, '') AS STIME, " +
                    "IFNULL(TRREPAIR.ETIME, '') AS CTIME, " +
                    "IFNULL(TRREPAIR.NEW, '') AS NEW, " +
                    "IFNULL(TRREPAIR.SLAVEWO, '') AS SLAVEWO, " +
                    "IFNULL(TRREPAIR.JOBNO, '') AS JOBNO, " +
                    "IFNULL(TRREPAIR.PONUM, '') AS PONUM, " +
                    "IFNULL(TRREPAIR.SIG, '') AS SIG, " +
                    "IFNULL(TRREPAIR.TEMPLATEID, '') AS TEMPLATEID, " +
                    "IFNULL(TRREPAIR.PWOSTATUS, '') AS PWOSTATUS, " +
                    "IFNULL(TRREPAIR.ASSIGNED, '') AS ASSIGNED, " +
                    "IFNULL(TRREPAIR.LOCID, '') AS LOCID, " +
                    "IFNULL(TRREPAIR.[GROUP], '') AS GROUP1 " +
                    "FROM TRREPAIR " +
                    "WHERE " +
                    "(RTYPE = 'RP' OR " +
                    "RTYPE = 'MP') AND " +
                    "LOWER(ASSET)=?", new String[]{ (sourceAssetToFind.trim().toLowerCase()) });

            //Traverse
            if (cursor.moveToFirst())
            {
                //Don't change index variable
                for (int i = 0; (i < cursor.getCount()); i++)
                {
                    //Declaration Section
                    String srcId;
                    String workOrder;
                    String repairId;

                    //Init
                    srcId = cursor.getString(cursor.getColumnIndex("ID"));
                    // Both generators loop until they find a 9-digit value not yet present in
                    // TRRepair. Each probe opens and closes its own helper while this method's
                    // database is still open.
                    repairId = generateUniqueId();
                    workOrder = generateWorkOrder();

                    // Logs the source asset with the new id and work order for each copied row, at
                    // error level.
                    Log.e("REPLICATE REPAIR", sourceAssetToFind + " - " + repairId + " - " + workOrder);

                    //REPLICATE RECORD IN TRRM REPAIR
                    TrrmRecord.copyRowToTable("R", "S", srcId, repairId);

                    //Setup VALUES
                    final ContentValues initialValues = new ContentValues();
                    // ID, ASSET and WORKORDER are replaced with the new values, and every other
                    // column is carried over from the source row. ETIME is filled from the CTIME
                    // alias and [GROUP] from GROUP1, so each value lands back in the column it was
                    // read from.
                    initialValues.put("ID", repairId);
                    initialValues.put("ASSET", assetTo);
                    initialValues.put("JOBNO", cursor.getString(cursor.getColumnIndex("JOBNO")));
                    initialValues.put("PWOSTATUS", cursor.getString(cursor.getColumnIndex("PWOSTATUS")));
                    initialValues.put("RTYPE", cursor.getString(cursor.getColumnIndex("RTYPE")));
                    initialValues.put("WORKDONE",cursor.getString(cursor.getColumnIndex("WORKDONE")));
                    initialValues.put("VENDOR", cursor.getString(cursor.getColumnIndex("VENDOR")));
                    initialValues.put("EMPLOYEE", cursor.getString(cursor.getColumnIndex("EMPLOYEE")));
                    initialValues.put("WORKORDER", workOrder);
                    initialValues.put("DESCR", cursor.getString(cursor.getColumnIndex("DESCR")));
                    initialValues.put("LOCID", cursor.getString(cursor.getColumnIndex("LOCID")));
                    initialValues.put("STIME", cursor.getString(cursor.getColumnIndex("STIME")));
                    initialValues.put("SDATE", cursor.getString(cursor.getColumnIndex("SDATE")));
                    initialValues.put("CDATE", cursor.getString(cursor.getColumnIndex("CDATE")));
                    initialValues.put("ETIME", cursor.getString(cursor.getColumnIndex("CTIME")));
                    initialValues.put("PONUM",cursor.getString(cursor.getColumnIndex("PONUM")));
                    initialValues.put("READING", cursor.getString(cursor.getColumnIndex("READING")));
                    initialValues.put("ASSIGNED", cursor.getString(cursor.getColumnIndex("ASSIGNED")));
                    initialValues.put("SIG", cursor.getString(cursor.getColumnIndex("SIG")));
                    initialValues.put("SLAVEWO", cursor.getString(cursor.getColumnIndex("SLAVEWO")));
                    initialValues.put("PRIORITY", cursor.getString(cursor.getColumnIndex("PRIORITY")));
                    initialValues.put("TEMPLATEID", cursor.getString(cursor.getColumnIndex("TEMPLATEID")));
                    initialValues.put("[GROUP]", cursor.getString(cursor.getColumnIndex("GROUP1")));
                    // Copies are marked "Y", which commit and saveDescr then keep instead of
                    // switching to "M".
                    initialValues.put("NEW", "Y");

                    //Validate if we need to add the TOOLNUMBER
                    if ((hasColumn(db, "TRRepair", "TOOLNUMBER")))
                    {
                        // TOOLNUMBER is written only when the table actually has that column, so
                        // the same code runs against schemas with or without it; an unknown column
                        // key would make the insert fail and return -1.
                        initialValues.put("TOOLNUMBER", toolNumber);
                    }

                    //INSERT INTO DB
                    db.beginTransaction();
                    // insert returns the new row id, or -1 on failure. Only a non-negative result
                    // goes on to copy the linked records from the source ID to the new repairId.
                    int res = (int) db.insert("TRRepair", null, initialValues);
                    db.setTransactionSuccessful();
                    db.endTransaction();

                    //Validate Result
                    if ((res >= 0))
                    {
                        //Replicate records
                        ReplicationStore.replicateRecords(cursor.getString(cursor.getColumnIndex("ID")), repairId,assetTo);
                    }

                    //Next
                    if (!cursor.moveToNext())
                    {
                        // The loop is bounded both by getCount and by moveToNext, so it stops
                        // after the last row either way.
                        break;
                    }
                }
            }
        }
        catch (final Exception exc)
        {
            exc.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            if (db.isOpen())
            {
                db.close();
            }

            dbData.close();
        }
    }


    /**
     * Builds one SELECT DISTINCT over repairs joined to their asset, office, floor, location,
     * employee and tool. It filters by closed or open status and by up to two search strings, each
     * matched against the column picked for sorting, and orders by one or two sort columns with
     * COLLATE NOCASE. Because every join is INNER, a repair without matching rows in any of those
     * tables is left out. Returns the IDs in order, or null when nothing matches or the query
     * fails.
     */
    public static String[] queryRepairIds(final ViewRepairActivity.SortColumn sortCol1, final ViewRepairActivity.SortColumn sortCol2, final String searchString1, final String searchString2, final boolean includeOpen) {
        String[] result;

        String table;
        String where;
        String sortColumn;
        String searchPrefix;
        String searchPrefix2;
        String[] repairIds;
        Cursor cursor;
        SQLiteOpenHelper dbData;
        SQLiteDatabase db;
        String toolFilter;


        repairIds = null;
        cursor = null;

        where = " WHERE " + ((includeOpen) ? ("TRRepair.PWOSTATUS <> '2'") : ("TRRepair.PWOSTATUS = '2'"));

        //Scheduled date rearranged for sorting, depending on the date format
        String dateFormat = TrsnStore.getInstance().getExtra1();
        String testDateField = "";

        if(dateFormat.startsWith("D"))
            testDateField = "substr(sdate,7,4) || substr(sdate,4,2) || substr(sdate,1,2)";
        else
            testDateField = "substr(sdate,7,4) || substr(sdate,1,2) || substr(sdate,4,2)";

        //Build Table String
        if (sortCol1 == ViewRepairActivity.SortColumn.SCHEDULEDON || sortCol2 == ViewRepairActivity.SortColumn.SCHEDULEDON) {
            // SDATECALC must be a selected column because ORDER BY refers to it by that alias; the
            // other query shape leaves the date columns out.
            table = "SELECT DISTINCT TRRepair.ID AS ID, TRRepair.SDate AS SDATE, ("+testDateField+") AS SDATECALC FROM MAsset INNER JOIN TRRepair ON MAsset.Asset = TRRepair.Asset " +
                    "INNER JOIN TROffice ON MAsset.Office = TROffice.Label INNER JOIN TRFloor ON TROffice.FLOOR = TRFloor.ID INNER JOIN TRLocati ON TRFloor.LOCID = TRLocati.ID " +
                    "INNER JOIN TRNAMES ON TRRepair.EMPLOYEE = TRNAMES.ID INNER JOIN TRTool ON MAsset.Tool = TRTool.ID";
        } else {
            table = "SELECT DISTINCT TRRepair.ID AS ID FROM MAsset INNER JOIN TRRepair ON MAsset.Asset = TRRepair.Asset " +
                    "INNER JOIN TROffice ON MAsset.Office = TROffice.Label INNER JOIN TRFloor ON TROffice.FLOOR = TRFloor.ID INNER JOIN TRLocati ON TRFloor.LOCID = TRLocati.ID " +
                    "INNER JOIN TRNAMES ON TRRepair.EMPLOYEE = TRNAMES.ID INNER JOIN TRTool ON MAsset.Tool = TRTool.ID";
        }

        //Build Sort String
        searchPrefix = searchString1;
        if (sortCol1 == ViewRepairActivity.SortColumn.WORKORDER) {
            if (!searchString1.trim().equalsIgnoreCase("")) {
                where += " AND TRRepair.WORKORDER LIKE '%' || ? || '%' ";
            }
            // Work orders are cast to numbers so "10" sorts after "9" instead of before it.
            sortColumn = "CAST(TRRepair.WORKORDER AS NUMBER)";
        } else if (sortCol1 == ViewRepairActivity.SortColumn.TOOLNUMBER) {
            // Tool numbers match as a prefix (value%), while most other columns match anywhere in
            // the text (%value%).
            if (!searchString1.trim().equalsIgnoreCase("")) {
                where += " AND MASSET.TOOLNUM LIKE ? || '%' ";
            }
            sortColumn = "MASSET.TOOLNUM";
        } else if (sortCol1 == ViewRepairActivity.SortColumn.SCHEDULEDON) {
            if (!searchString1.trim().equalsIgnoreCase("")) {
                where += " AND TRRepair.SDATE LIKE '%' || ? || '%' ";
            }
            sortColumn = "SDATECALC";
        } else if (sortCol1 == ViewRepairActivity.SortColumn.DESCRIPTION) {
            if (!searchString1.trim().equalsIgnoreCase("")) {
                where += " AND TRRepair.DESCR LIKE '%' || ? || '%' ";
            }
            sortColumn = "TRRepair.DESCR";
        } else if (sortCol1 == ViewRepairActivity.SortColumn.EMPLOYEE) {
            if (!searchString1.trim().equalsIgnoreCase("")) {
                where += " AND TRNAMES.NAMES LIKE '%' || ? || '%' ";
            }
            sortColumn = "TRNAMES.NAMES";
        } else if (sortCol1 == ViewRepairActivity.SortColumn.PRIORITY) {
            if (!searchString1.trim().equalsIgnoreCase("")) {
                where += " AND TRRepair.PRIORITY LIKE '%' || ? || '%' ";
            }
            sortColumn = "CAST(TRRepair.PRIORITY AS NUMBER)";
        } else if (sortCol1 == ViewRepairActivity.SortColumn.LOCATION) {
            if (!searchString1.trim().equalsIgnoreCase("")) {
                where += " AND TRLocati.NAME LIKE '%' || ? || '%' ";
            }
            sortColumn = "TRLocati.NAME";
        } else if (sortCol1 == ViewRepairActivity.SortColumn.LOCATION_FLOOR) {
            if (!searchString1.trim().equalsIgnoreCase("")) {
                where += " AND  TRFloor.FLOOR LIKE '%' || ? || '%' ";
            }
            // Location-based sorts add coarser columns first, so floors are grouped within their
            // location and offices within their floor.
            sortColumn = "TRLocati.NAME, TRFloor.FLOOR";
        } else if (sortCol1 == ViewRepairActivity.SortColumn.LOCATION_FLOOR_OFFICE) {
            if (!searchString1.trim().equalsIgnoreCase("")) {
                where += " AND TROffice.NAME LIKE '%' || ? || '%' ";
            }
            sortColumn = "TRLocati.NAME, TRFloor.FLOOR, TROffice.NAME";
        } else if (sortCol1 == ViewRepairActivity.SortColumn.ASSETLINK) {
            if (!searchString1.trim().equalsIgnoreCase("")) {
                // When the search text resolves to an asset through findAssetByToolNumber and that
                // asset yields a non-empty asset list, the filter also accepts any asset in that
                // list. Otherwise it requires the tool number to match exactly. The list string is
                // put into the SQL directly, and only the tool number is bound.
                if(AssetRecord.findAssetByToolNumber(searchString1).trim().equalsIgnoreCase("")){
                    where += " AND MASSET.TOOLNUM  = ?";
                } else {
                    if(AssetRecord.buildAssetList(AssetRecord.findAssetByToolNumber(searchString1)).trim().equalsIgnoreCase("")){
                        where += " AND MASSET.TOOLNUM  = ?";
                    } else {
                        toolFilter = AssetRecord.buildAssetList(AssetRecord.findAssetByToolNumber(searchString1));
                        where += " AND (MASSET.TOOLNUM  = ? OR (MASSET.ASSET IN ("+toolFilter+"))) ";
                    }
                }
            }
            sortColumn = "MASSET.TOOLNUM";
        } else if (sortCol1 == ViewRepairActivity.SortColumn.WORKER) {
            //if the worker table is used, join TRWORKER
            if(WorkerRepository.isWorkerEnabled()){
                // LEFT OUTER JOIN keeps assets that have no worker row; when workers are disabled,
                // the sort and search use MASSET.COMMENTS instead.
                table = table + " LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID";
                if (!searchString1.trim().equalsIgnoreCase("")) {
                    where += " AND TRWORKER.CALCNAME LIKE '%' || ? || '%' ";
                }
                sortColumn = "TRWORKER.CALCNAME";
            } else {
                if (!searchString1.trim().equalsIgnoreCase("")) {
                    where += " AND MASSET.COMMENTS LIKE '%' || ? || '%' ";
                }
                sortColumn = "MASSET.COMMENTS";
            }
        } else if (sortCol1 == ViewRepairActivity.SortColumn.CATEGORY) {
            if (!searchString1.trim().equalsIgnoreCase("")) {
                where += " AND TRTool.CATTOOL LIKE '%' || ? || '%' ";
            }
            sortColumn = "TRTool.CATTOOL";
        } else if (sortCol1 == ViewRepairActivity.SortColumn.SUBCATEGORY) {
            if (!searchString1.trim().equalsIgnoreCase("")) {
                where += " AND TRTool.SUBTOOL LIKE '%' || ? || '%' ";
            }
            sortColumn = "TRTool.SUBTOOL";
        } else {
            // Also reached when sortCol1 is null: rows sort by the raw SDATE text and no search
            // filter is applied.
            sortColumn = "TRRepair.SDATE";
            searchPrefix = "";
        }

        //Build second sort String
        String sortColumn2 = null;
        String where2 = null;
        searchPrefix2 = searchString2;

        if(sortCol2 != null){

            if(sortCol2 == ViewRepairActivity.SortColumn.WORKORDER) {
                sortColumn2 = "CAST(TRRepair.WORKORDER AS NUMBER)";
                if(searchString2 != null && !searchString2.trim().equalsIgnoreCase("")){
                    where2 = " AND TRRepair.WORKORDER LIKE '%' || ? || '%' ";
                }
            }  else if(sortCol2 == ViewRepairActivity.SortColumn.TOOLNUMBER){
                sortColumn2 = "MASSET.TOOLNUM";
                if(searchString2 != null && !searchString2.trim().equalsIgnoreCase("")){
                    where2 = " AND MASSET.TOOLNUM LIKE ? || '%' ";
                }
            } else if(sortCol2 == ViewRepairActivity.SortColumn.SCHEDULEDON){
                sortColumn2 = "SDATECALC";
                if(searchString2 != null && !searchString2.trim().equalsIgnoreCase("")){
                    where2 = " AND  TRRepair.SDATE LIKE '%' || ? || '%' ";
                }
            } else if(sortCol2 == ViewRepairActivity.SortColumn.DESCRIPTION){
                sortColumn2 = "TRRepair.DESCR";
                if(searchString2 != null && !searchString2.trim().equalsIgnoreCase("")){
                    where2 = " AND  TRRepair.DESCR LIKE '%' || ? || '%' ";
                }
            } else if(sortCol2 == ViewRepairActivity.SortColumn.EMPLOYEE){
                sortColumn2 = "TRNAMES.NAMES";
                if(searchString2 != null && !searchString2.trim().equalsIgnoreCase("")){
                    where2 = " AND  TRNAMES.NAMES LIKE '%' || ? || '%' ";
                }
            } else if(sortCol2 == ViewRepairActivity.SortColumn.PRIORITY){
                sortColumn2 = "CAST(TRRepair.PRIORITY AS NUMBER)";
                if(searchString2 != null && !searchString2.trim().equalsIgnoreCase("")){
                    where2 = " AND  TRRepair.PRIORITY LIKE '%' || ? || '%' ";
                }
            }  else if(sortCol2 == ViewRepairActivity.SortColumn.LOCATION){
                sortColumn2 = "TRLocati.NAME";
                if(searchString2 != null && !searchString2.trim().equalsIgnoreCase("")){
                    where2 = " AND  TRLocati.NAME LIKE '%' || ? || '%' ";
                }
            } else if(sortCol2 == ViewRepairActivity.SortColumn.LOCATION_FLOOR){
                sortColumn2 = "TRLocati.NAME, TRFloor.FLOOR";
                if(searchString2 != null && !searchString2.trim().equalsIgnoreCase("")){
                    where2 = " AND  TRFloor.FLOOR LIKE '%' || ? || '%' ";
                }
            } else if(sortCol2 == ViewRepairActivity.SortColumn.LOCATION_FLOOR_OFFICE){
                sortColumn2 = "TRLocati.NAME, TRFloor.FLOOR, TROffice.NAME";
                if(searchString2 != null && !searchString2.trim().equalsIgnoreCase("")){
                    where2 = " AND TROffice.NAME LIKE '%' || ? || '%' ";
                }
            } else if(sortCol2 == ViewRepairActivity.SortColumn.ASSETLINK){
                sortColumn2 = "MASSET.TOOLNUM";
                if(searchString2 != null && !searchString2.trim().equalsIgnoreCase("")){
                    if(AssetRecord.findAssetByToolNumber(searchString2).trim().equalsIgnoreCase("")){
                        where2 = " AND  MASSET.TOOLNUM  = ? ";
                    } else {
                        if(AssetRecord.buildAssetList(AssetRecord.findAssetByToolNumber(searchString2)).trim().equalsIgnoreCase("")){
                            where2 = " AND  MASSET.TOOLNUM  = ? ";
                        } else {
                            toolFilter = AssetRecord.buildAssetList(AssetRecord.findAssetByToolNumber(searchString2));
                            where2 = " AND  (MASSET.TOOLNUM  = ? OR (MASSET.ASSET IN ("+toolFilter+"))) ";
                        }
                    }
                }
            } else if(sortCol2 == ViewRepairActivity.SortColumn.WORKER){
                if(WorkerRepository.isWorkerEnabled()) {
                    // When both columns are WORKER, the first branch has already added the
                    // TRWORKER join, and adding it again would make the table name appear twice.
                    if (sortCol1 != ViewRepairActivity.SortColumn.WORKER) {
                        table = table + " LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID";
                    }
                    sortColumn2 = "TRWORKER.CALCNAME";
                    if (searchString2 != null && !searchString2.trim().equalsIgnoreCase("")) {
                        where2 = " AND TRWORKER.CALCNAME LIKE '%' || ? || '%' ";
                    }
                } else {
                    sortColumn2 = "MASSET.COMMENTS";
                    if(searchString2 != null && !searchString2.trim().equalsIgnoreCase("")){
                        where2 = " AND MASSET.COMMENTS LIKE '%' || ? || '%' ";
                    }
                }
            }  else if(sortCol2 == ViewRepairActivity.SortColumn.CATEGORY){
                sortColumn2 = "TRTool.CATTOOL";
                if(searchString2 != null && !searchString2.trim().equalsIgnoreCase("")){
                    where2 = " AND TRTool.CATTOOL LIKE '%' || ? || '%' ";
                }
            } else if(sortCol2 == ViewRepairActivity.SortColumn.SUBCATEGORY){
                sortColumn2 = "TRTool.SUBTOOL";
                if(searchString2 != null && !searchString2.trim().equalsIgnoreCase("")){
                    where2 = " AND TRTool.SUBTOOL LIKE '%' || ? || '%' ";
                }
            } else {
                // Any other non-null sortCol2 sorts by raw SDATE and clears searchPrefix2, so no
                // second argument is bound.
                sortColumn2 = "TRRepair.SDATE";
                searchPrefix2 = "";
            }
        }


        //Access DB
        dbData = new DatabaseHelper(PDroidApp.getAppContext());
        // The database opens before the try block, so if opening fails the exception reaches the
        // caller instead of the null result.
        db = dbData.getReadableDatabase();

        //Apply secondary sort & search
        if(sortCol2 != null) {
            // Choosing the same column twice adds neither a second sort key nor a second filter.
            if(sortCol1 != sortCol2) {
                sortColumn += ", " + sortColumn2;

                if(where2 != null && !where2.trim().equalsIgnoreCase("")){
                    where += where2;
                }
            }
        }

        try
        {
            // Logs the full SQL before it runs; bound arguments are not part of the logged text.
            Log.i("QUERY", table + where + " ORDER BY " + sortColumn + " COLLATE NOCASE" );

            //Validate Search Columns
            if(searchPrefix.trim().equalsIgnoreCase("") || searchPrefix2 == null || searchPrefix2.trim().equalsIgnoreCase("") || sortCol2 == null) {
               if(!searchPrefix.trim().equalsIgnoreCase("")){
                   cursor = db.rawQuery(table + where + " ORDER BY " + sortColumn + " COLLATE NOCASE", new String[]{ (searchPrefix)});
               } else if(searchPrefix2 != null && !searchPrefix2.trim().equalsIgnoreCase("") && sortCol2 != null){
                   cursor = db.rawQuery(table + where + " ORDER BY " + sortColumn + " COLLATE NOCASE", new String[]{ (searchPrefix2)});
               } else {
                   cursor = db.rawQuery(table + where + " ORDER BY " + sortColumn + " COLLATE NOCASE", null);
               }
            } else {
                cursor = db.rawQuery(table + where + " ORDER BY " + sortColumn + " COLLATE NOCASE", new String[]{ (searchPrefix), (searchPrefix2)});
            }

            //Validate
            if ((cursor.moveToFirst()))
            {
                // The array is sized from the cursor count only when at least one row exists, so
                // an empty result leaves repairIds null rather than an empty array.
                repairIds = new String[cursor.getCount()];

                //Don't change index variable
                for (int i = 0; (i < cursor.getCount()); i++)
                {
                    repairIds[i] = cursor.getString(cursor.getColumnIndex("ID"));

                    Log.i("REPAIR ID", cursor.getString(cursor.getColumnIndex("ID")));

                    //Next
                    if (!(cursor.moveToNext()))
                    {
                        break;
                    }
                }
            }
        }
        catch (final Exception exc)
        {
            exc.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            if (db.isOpen())
            {
                db.close();
            }

            dbData.close();
        }

        result = repairIds;

        return result;
    }


    /**
     * Writes tnum into TOOLNUMBER for every repair whose asset's MASSET.TOOLNUM equals tnum,
     * ignoring case and surrounding spaces. Each row is updated in its own transaction on the same
     * connection the cursor reads from. Any exception is printed, and it also ends the loop for
     * the remaining rows.
     */
    public static void updateToolNumber(String tnum)
    {
        //Declaration Section
        SQLiteOpenHelper dbData;
        SQLiteDatabase db;
        String repairId;
        Cursor cursor = null;


        //Access DB
        dbData = new DatabaseHelper(PDroidApp.getAppContext());
        db = dbData.getReadableDatabase();


        try
        {
            cursor = db.rawQuery("SELECT IFNULL(TRRepair.ID, '') AS ID FROM TRRepair INNER JOIN MASSET ON TRRepair.ASSET = MASSET.ASSET WHERE LOWER(MASSET.TOOLNUM) = ?", new String[]{ (tnum.trim().toLowerCase()) });

            //Validate
            if ((cursor.moveToFirst()))
            {
                //Don't change index variable
                for (int i = 0; (i < cursor.getCount()); i++)
                {
                    repairId = cursor.getString(cursor.getColumnIndex("ID"));

                    //Prepare Vars
                    final ContentValues initialValues = new ContentValues();


                    //Build QUERY Object
                    initialValues.put("TOOLNUMBER", tnum);

                    //Begin Transaction
                    db.beginTransaction();
                    db.update("TRRepair", initialValues, "ID=?", new String[]{ (repairId) });
                    db.setTransactionSuccessful();
                    db.endTransaction();

                    if (!(cursor.moveToNext()))
                    {
                        break;
                    }

                }
            }
        }
        catch (final Exception exc)
        {
            exc.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            if (db.isOpen())
            {
                db.close();
            }

            dbData.close();
        }
    }

    /**
     * Check if any open repairs exists for assetOrToolNumber
     * @param toolNumbers - Asset Number OR Tool Number
     * @return true - Repair exists
     */
    public static boolean hasOpenRepairForAssets(String toolNumbers){

        //Declaration Section
        String filter;

        //Init
        filter = "";

        //Validate
        if(!AssetRecord.assetOrLinkExists(toolNumbers)){ //CHECK IF TOOLNUMBER IS PURE ASSET, IN CASE NO TOOLNUMBER EXIST WITH THIS NAME
            // When no asset or link exists under this name, the input is treated as a plain asset
            // number and quoted as a single literal.
            filter = quoteLiteral(toolNumbers);
        } else {
            // The expanded asset list and the quoted input are joined with ", ", so
            // buildAssetListByAny must return text that is already valid inside an SQL IN list.
            String assetFilter = AssetRecord.buildAssetListByAny(toolNumbers);
            //Validate ASSET LINK
            if(assetFilter.trim().equalsIgnoreCase("")){
                filter = quoteLiteral(toolNumbers);
            } else {
                filter = assetFilter + ", " + quoteLiteral(toolNumbers);
            }

            // For a value with an asset lookup, the assets found from its link are added too, so
            // open repairs on linked assets also count.
            if(AssetRecord.hasAssetLookup(toolNumbers)){
                String assetLink = AssetRecord.getAssetLink(toolNumbers);
                String assetList = AssetRecord.buildAssetListByAny(assetLink);
                if(!assetList.trim().equalsIgnoreCase("")){
                    filter += ", " + assetList;
                }
            }
        }

        // Returns true as soon as any of the collected assets has a repair whose status is not
        // "2".
        return existsOpenForAssets(filter);
    }

    /**
     * Check if any open repairs exists for ASSET
     * @param asset - Asset Number
     * @return true - Repair exists
     */
    public static boolean hasOpenRepairForAsset(String asset){

        //Declaration Section
        String filter;

        //Init
        filter = quoteLiteral(asset);

        // A single asset is quoted and checked directly, without any link or tool-number
        // expansion.
        return existsOpenForAssets(filter);

    }

    // Wraps a value as an SQL string literal, doubling embedded quotes.
    private static String quoteLiteral(String value) {
        // Doubles each single quote and wraps the result in quotes; for example AB'C becomes
        // 'AB''C'. String.valueOf turns a null value into the text null, so null becomes 'null'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * assets is inserted as-is into IN (...), so callers must pass ready-made SQL literals such as
     * the output of quoteLiteral. Only repairs whose asset also has a matching TROffice row are
     * found, and a query error is printed and reported as false.
     */
    public static boolean existsOpenForAssets(String assets) {
        boolean isOpenRepair = false;

        //Build Query
        String selectQuery = "SELECT TRRepair.ID AS _id FROM MAsset INNER JOIN TRRepair ON MAsset.Asset = TRRepair.Asset " +
                "INNER JOIN TROffice ON MAsset.Office = TROffice.Label " +
                "WHERE MASSET.ASSET IN ("+assets+") AND TRRepair.PWOSTATUS <> '2'";
        //Local Db Object
        SQLiteDatabase db;
        SQLiteOpenHelper daoHelper;
        Cursor assetCursor = null;

        daoHelper = new DatabaseHelper(PDroidApp.getAppContext());
        db = daoHelper.getReadableDatabase();

        try {
            assetCursor = db.rawQuery(selectQuery, null);
            //Validate Result
            if ((assetCursor.moveToFirst())) {
                isOpenRepair = true;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (assetCursor != null) {
                assetCursor.close();
            }

            //Try to close DB
            if (db.isOpen()) {
                db.close();
            }

            daoHelper.close();
        }

        return isOpenRepair;
    }

    /**
     * Runs a query with LIMIT 0, which returns no rows but still gives the cursor the table's
     * column names; getColumnIndex returns -1 for a missing name. The table name is concatenated
     * into the SQL, so it must be a literal known to the caller.
     */
    private static boolean hasColumn(SQLiteDatabase db, String table, String field) {

        //Declaration Section
        Cursor cursor = null;
        int colIndex;

        try {
            cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);

            colIndex = cursor.getColumnIndex(field);

            if (colIndex != (-1)) {
                // Closing the cursor here and again in finally is harmless, because closing an
                // already closed cursor does nothing.
                cursor.close();

                return true;
            }
        }
        catch (Exception e)
        {
            //a failed query counts as a missing column
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        // Reached when the column is absent or the query threw, for example when the table does
        // not exist.
        return false;
    }

    /**
     * Lists repair IDs with their template names where the template name starts with the given
     * text, because "%" is added after name before binding. The ID and TEMPLATE pairs are
     * delivered to modelCallback.
     */
    public static void loadTemplatesByName(final String name, final ModelCallback modelCallback)
    {
        AssetQueryTask assetQueryTask;

        assetQueryTask = new AssetQueryTask();

        assetQueryTask.setSelectionArgs(new String[]{ (name + "%") });
        assetQueryTask.setQueryType(AssetQueryTask.QueryType.DOUBLE_STR_ARRAY);
        assetQueryTask.setColumnPair("ID", "TEMPLATE");
        assetQueryTask.setListener(modelCallback);
        assetQueryTask.execute(new String[]{ ("SELECT TRRepair.ID AS ID, TRWOT.TNAME AS TEMPLATE FROM TRRepair INNER JOIN TRWOT ON TRRepair.TEMPLATEID = TRWOT.IDWOT WHERE TRWOT.TNAME LIKE ?") });
    }


    /**
     * Fetches the template name of one repair by joining TRRepair.TEMPLATEID to TRWOT.IDWOT,
     * delivering a single TNAME string to modelCallback.
     */
    public static void loadTemplateName(final String id, final ModelCallback modelCallback)
    {
        AssetQueryTask assetQueryTask;

        assetQueryTask = new AssetQueryTask();

        assetQueryTask.setSelectionArgs(new String[]{ (id) });
        assetQueryTask.setQueryType(AssetQueryTask.QueryType.STR_SINGLE);
        assetQueryTask.setColumn("TNAME");
        assetQueryTask.setListener(modelCallback);
        assetQueryTask.execute(new String[]{ ("SELECT TNAME FROM TRWOT INNER JOIN TRRepair ON TRRepair.TEMPLATEID = TRWOT.IDWOT WHERE TRRepair.ID = ?") });
    }


    // generate unique ID check for repair
    private static String generateUniqueId()
    {

        // Keeps drawing 9-digit candidates until idExists reports none, so each attempt costs one
        // database open and close. With 900,000,000 possible values, repeats stay rare until the
        // table is very large.
        String result;
        boolean repairExists;

        do
        {
            //Generate Id
            result = randomDigits(9, "");

            //Test if Exists
            repairExists = idExists(result);
        } while (repairExists);

        return result;
    }

    /**
     * Returns desiredLength random decimal digits with prefix appended after them, not before; for
     * example length 3 with prefix "X" could give "407X". desiredLength must be at least 1,
     * because the first slot is always written. Up to 18 digits always fits in a long, while a
     * 19-digit draw can exceed Long.MAX_VALUE and make parseLong throw.
     */
    private static String randomDigits(int desiredLength, String prefix)
    {
        String result;

        //Declaration Section
        Random random;
        char workChars[];
        long numberInt;

        //Init
        result = prefix;
        random = new Random();
        workChars = new char[desiredLength];

        //Set first sample for digit is 1 - 9
        workChars[0] = ((char) ((random.nextInt(9)) + (49)));

        //Generate Rest of Digits
        for (int i = 1; (i < desiredLength); i++)
        {
            // 48 is the char code of '0', so each later digit is '0' to '9'.
            workChars[i] = (char) ((random.nextInt((10))) + (48));
        }

        //Convert String To Integer
        numberInt = Long.parseLong(new String(workChars));

        //Generate String
        result = Long.toString(numberInt) + result;

        return result;
    }


    private static String generateWorkOrder()
    {

        // Same retry loop as generateUniqueId but checked against WORKORDER. The ID and the work
        // order are drawn independently, so a replicated row usually gets two different numbers.
        String result;
        boolean workOrderExists;

        do
        {
            //Generate Work Order
            result = randomDigits(9, "");

            //Test if Exists
            workOrderExists = workOrderExists(result);
        } while (workOrderExists);

        return result;
    }


    /**
     * Builds an empty record without touching the database; all column fields are "".
     */
    public RepairRecord()
    {
        initFields();
    }

    private void initFields()
    {
        // auxText and extraInfo are not reset here and stay null.
        this.id = "";
        this.asset = "";
        this.rType = "";
        this.workDone = "";
        this.vendor = "";
        this.employee = "";
        this.workOrder = "";
        this.descr = "";
        this.sdate = "";
        this.cdate = "";
        this.priority = "";
        this.reading = "";
        this.stime = "";
        this.ctime = "";
        this.newFlag = "";
        this.slaveWo = "";
        this.jobNo = "";
        this.poNum = "";
        this.sig = "";
        this.templateId = "";
        this.pwoStatus = "";
        this.assigned = "";
        this.locId = "";
        this.group = "";
    }

    /**
     * Loads the row for id; loadById's result is dropped, so a missing row leaves every field ""
     * and callers check with hasId or the getters.
     */
    public RepairRecord(final String id)
    {
        //Init Data
        initFields();

        //Load DB Information
        this.loadById(id);
    }

    /**
     * Sets NEW to "M" on the row with exactly this ID, even when it was "Y", unlike commit and
     * saveDescr, which keep "Y". The value is written without sanitizeValues, and zero matched
     * rows still return true.
     */
    public static boolean markAsModified(final String id)
    {
        boolean result = false;

        SQLiteOpenHelper dbData = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbData.getWritableDatabase();

        try
        {
            final ContentValues initialValues = new ContentValues();
            initialValues.put("NEW", "M"); //Modified

            db.beginTransaction();
            int res = db.update("TRRepair", initialValues, "ID=?", new String[]{ (id) });
            db.setTransactionSuccessful();
            db.endTransaction();

            //Validate
            if ((res >= (0)))
            {
                result = true;
            }
        }
        catch (final Exception exc)
        {
            exc.printStackTrace();
        }
        finally
        {
            if (db.isOpen())
            {
                db.close();
            }

            dbData.close();
        }

        return result;
    }

    /**
     * Reads the first row whose ID matches ignoring case, after trimming the argument, and copies
     * every column into the fields. IFNULL makes each field "" rather than null. When no row
     * matches, the fields keep their earlier values and the method returns false; a query error is
     * printed and also returns false.
     */
    public boolean loadById(final String id)
    {
        boolean result;
        SQLiteDatabase db;
        SQLiteOpenHelper daoHelper;
        Cursor cursor;

        result = false;
        cursor = null;

        daoHelper = new DatabaseHelper(PDroidApp.getAppContext());
        db = daoHelper.getReadableDatabase();

        try
        {
            cursor = db.rawQuery("SELECT " +
                    "IFNULL(TRREPAIR.ID, '') AS ID, " +
                    "IFNULL(TRREPAIR.ASSET, '') AS ASSET, " +
                    "IFNULL(TRREPAIR.RTYPE, '') AS RTYPE, " +
                    "IFNULL(TRREPAIR.WORKDONE, '') AS WORKDONE, " +
                    "IFNULL(TRREPAIR.VENDOR, '') AS VENDOR, " +
                    "IFNULL(TRREPAIR.EMPLOYEE, '') AS EMPLOYEE, " +
                    "IFNULL(TRREPAIR.WORKORDER, '') AS WORKORDER, " +
                    "IFNULL(TRREPAIR.DESCR, '') AS DESCR, " +
                    "IFNULL(TRREPAIR.SDATE, '') AS SDATE, " +
                    "IFNULL(TRREPAIR.CDATE, '') AS CDATE, " +
                    "IFNULL(TRREPAIR.PRIORITY, '') AS PRIORITY, " +
                    "IFNULL(TRREPAIR.READING, '') AS READING, " +
                    "IFNULL(TRREPAIR.STIME, '') AS STIME, " +
                    "IFNULL(TRREPAIR.ETIME, '') AS CTIME, " +
                    "IFNULL(TRREPAIR.NEW, '') AS NEW, " +
                    "IFNULL(TRREPAIR.SLAVEWO, '') AS SLAVEWO, " +
                    "IFNULL(TRREPAIR.JOBNO, '') AS JOBNO, " +
                    "IFNULL(TRREPAIR.PONUM, '') AS PONUM, " +
                    "IFNULL(TRREPAIR.SIG, '') AS SIG, " +
                    "IFNULL(TRREPAIR.TEMPLATEID, '') AS TEMPLATEID, " +
                    "IFNULL(TRREPAIR.PWOSTATUS, '') AS PWOSTATUS, " +
                    "IFNULL(TRREPAIR.ASSIGNED, '') AS ASSIGNED, " +
                    "IFNULL(TRREPAIR.LOCID, '') AS LOCID, " +
                    "IFNULL(TRREPAIR.[GROUP], '') AS GROUP1 " +
                    "FROM TRREPAIR " +
                    "WHERE LOWER(TRREPAIR.ID)=?", new String[]{ (id.trim().toLowerCase()) });

            //Validate Result
            if ((cursor.moveToFirst()))
            {
                result = true;

                // id takes the stored value, so its case can differ from the argument used for the
                // lookup.
                this.id = cursor.getString(cursor.getColumnIndex("ID"));
                this.asset = cursor.getString(cursor.getColumnIndex("ASSET"));
                this.rType = cursor.getString(cursor.getColumnIndex("RTYPE"));
                this.workDone = cursor.getString(cursor.getColumnIndex("WORKDONE"));
                this.vendor = cursor.getString(cursor.getColumnIndex("VENDOR"));
                this.employee = cursor.getString(cursor.getColumnIndex("EMPLOYEE"));
                this.workOrder = cursor.getString(cursor.getColumnIndex("WORKORDER"));
                this.descr = cursor.getString(cursor.getColumnIndex("DESCR"));
                this.sdate = cursor.getString(cursor.getColumnIndex("SDATE"));
                this.cdate = cursor.getString(cursor.getColumnIndex("CDATE"));
                this.priority = cursor.getString(cursor.getColumnIndex("PRIORITY"));
                this.reading = cursor.getString(cursor.getColumnIndex("READING"));
                this.stime = cursor.getString(cursor.getColumnIndex("STIME"));
                this.ctime = cursor.getString(cursor.getColumnIndex("CTIME"));
                this.newFlag = cursor.getString(cursor.getColumnIndex("NEW"));
                this.slaveWo = cursor.getString(cursor.getColumnIndex("SLAVEWO"));
                this.jobNo = cursor.getString(cursor.getColumnIndex("JOBNO"));
                this.poNum = cursor.getString(cursor.getColumnIndex("PONUM"));
                this.sig = cursor.getString(cursor.getColumnIndex("SIG"));
                this.templateId = cursor.getString(cursor.getColumnIndex("TEMPLATEID"));
                this.pwoStatus = cursor.getString(cursor.getColumnIndex("PWOSTATUS"));
                this.assigned = cursor.getString(cursor.getColumnIndex("ASSIGNED"));
                this.locId = cursor.getString(cursor.getColumnIndex("LOCID"));
                this.group = cursor.getString(cursor.getColumnIndex("GROUP1"));
            }
        }
        catch (final Exception exc)
        {
            exc.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            if (db.isOpen())
            {
                db.close();
            }

            daoHelper.close();
        }

        return result;
    }


    public void setAsset(final String asset)
    {
        this.asset = asset;
    }

    public void setAssigned(final String assigned)
    {
        this.assigned = assigned;
    }

    public void setCdate(final String cdate)
    {
        this.cdate = cdate;
    }

    public void setCtime(final String ctime)
    {
        this.ctime = ctime;
    }

    public void setDescr(final String descr)
    {
        this.descr = descr;
    }

    public void setEmployee(final String employee)
    {
        this.employee = employee;
    }

    public void setGroup(final String group)
    {
        this.group = group;
    }

    public void setId(final String id)
    {
        this.id = id;
    }

    public void setJobNo(final String jobNo)
    {
        this.jobNo = jobNo;
    }

    public void setLocId(final String locId)
    {
        this.locId = locId;
    }

    public void setNewFlag(final String newFlag)
    {
        this.newFlag = newFlag;
    }

    public void setPwoStatus(final String pwoStatus)
    {
        this.pwoStatus = pwoStatus;
    }

    public void setPoNum(final String poNum)
    {
        this.poNum = poNum;
    }

    public void setPriority(final String priority)
    {
        this.priority = priority;
    }

    public void setRType(final String rType)
    {
        this.rType = rType;
    }

    public void setReading(final String reading)
    {
        this.reading = reading;
    }

    public void setSdate(final String sdate)
    {
        this.sdate = sdate;
    }

    public void setStime(final String stime)
    {
        this.stime = stime;
    }

    public void setSig(final String sig)
    {
        this.sig = sig;
    }

    public void setSlaveWo(final String slaveWo)
    {
        this.slaveWo = slaveWo;
    }

    public void setTemplateId(final String templateId)
    {
        this.templateId = templateId;
    }

    public void setAuxText(final String auxText)
    {
        this.auxText = auxText;
    }

    public void setVendor(final String vendor)
    {
        this.vendor = vendor;
    }

    public void setWorkDone(final String workDone)
    {
        this.workDone = workDone;
    }

    public void setWorkOrder(final String workOrder)
    {
        this.workOrder = workOrder;
    }

    /**
     * Closes the repair in the database. It sets EMPLOYEE to the current user, PWOSTATUS to "2",
     * and converts RP to RC and MP to MC, leaving any other type unchanged. It stamps CDATE and
     * ETIME with the current time and marks the row "M" unless it is still "Y". After a successful
     * update it may refresh the asset's buy date and passes extraInfo to the asset's audit. The
     * in-memory fields are not changed.
     */
    public boolean commit()
    {
        boolean result = false;

        //Build Today's Date
        DateFormat df = new SimpleDateFormat(PDroidApp.getDateFormatPattern(), Locale.ENGLISH);
        Date today = new Date();

        SQLiteOpenHelper dbData = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbData.getWritableDatabase();


        try
        {
            final ContentValues initialValues = new ContentValues();

            initialValues.put("EMPLOYEE", PDroidApp.getCurrentUserId());

            initialValues.put("PWOSTATUS", "2");

            if ((this.rType.compareToIgnoreCase("RP") == (0)))
            {
                initialValues.put("RTYPE", ("RC"));
            }
            else if ((this.rType.compareToIgnoreCase("MP") == (0)))
            {
                initialValues.put("RTYPE", ("MC"));
            }

            //Update DATES
            initialValues.put("CDATE", df.format(today));
            // HH gives a 24-hour clock, so a mid-afternoon close is stored as, for example,
            // 14:05:09.
            initialValues.put("ETIME", new SimpleDateFormat("HH:mm:ss").format(today));

            //UPDATE NEW
            if (!(this.newFlag.compareToIgnoreCase("y") == 0))
            {
                // Rows that are still "Y" keep that flag, so a repair created on the device is not
                // relabelled as merely modified.
                initialValues.put("NEW", "M"); //Modified
            }

            db.beginTransaction();
            // The update uses this.id exactly, so commit only works on a record filled by loadById
            // or setId.
            int res = db.update("TRRepair", initialValues, "ID=?", new String[]{ (this.id) });
            db.setTransactionSuccessful();
            db.endTransaction();

            //Validate
            if ((res >= (0)))
            {
                result = true;
            }
        }
        catch (final Exception exc)
        {
            exc.printStackTrace();
        }
        finally
        {
            if (db.isOpen())
            {
                db.close();
            }

            dbData.close();
        }

        if(result){

            // Runs only after the update returned without an exception.
            PDroidApp.saveSetting("WREPAIR");

            //AppSettings
            PAliasList appSettings = PDroidApp.getSessionManager();
            Placement s = appSettings.findByScreenAndField("All", "WOUpdDataAcq");
            Placement s2 = appSettings.findByScreenAndField("All", "AssetDate");

            // getAssetRecord returns null when the asset is not found, and both steps below check
            // for that.
            AssetRecord assetRecord = getAssetRecord();

            //Auto Pass Inspection
            if(!this.getDescr().equalsIgnoreCase("Auto Pass Inspection")){
                // The buy date is updated only for repairs not described as "Auto Pass Inspection"
                // (case-insensitive), and only when either the WOUpdDataAcq or the AssetDate
                // setting is "y".
                if(s.getLabel().compareToIgnoreCase("y") == 0 || s2.getLabel().compareToIgnoreCase("y") == 0){
                    df = new SimpleDateFormat(PDroidApp.getDateFormatPattern());
                    if(assetRecord != null ){
                        assetRecord.updateBuyDate(df.format(today));
                    }
                }
            }


            if(assetRecord != null ){
                // extraInfo is set only through setExtraInfo, so the audit runs only when a caller
                // supplied non-empty text before commit.
                if(this.extraInfo != null && !this.extraInfo.isEmpty()){
                    assetRecord.updateAudit(this.extraInfo);
                }
            }
        }

        return result;
        }

    /**
     * Builds an AssetRecord from the asset field and returns null when it reports no asset, for
     * example when asset is "".
     */
    public AssetRecord getAssetRecord()
    {
        AssetRecord result;

        result = new AssetRecord(this.asset);

        if (!(result.hasAsset()))
        {
            result = null;
        }

        return result;
    }

    /**
     * Works in two phases. It first collects the detail IDs from TRRM2 for this repair, ordered by
     * DESCR and then ID, and closes the cursor and database. Only then does it build a
     * RepairDetail for each ID. Returns an empty array when there are no details, and null if the
     * query fails before the array is sized.
     */
    public RepairDetail[] getDetails()
    {
        RepairDetail[] result;
        SQLiteOpenHelper dbData;
        SQLiteDatabase db;
        Cursor cursor;
        String[] detailIds;
        detailIds = null;

        cursor = null;
        result = null;

        dbData = new DatabaseHelper(PDroidApp.getAppContext());
        db = dbData.getReadableDatabase();

        try
        {
            // The repair ID is matched ignoring case and surrounding spaces, like loadById.
            cursor = db.rawQuery("SELECT IDDETAILS AS _id FROM TRRM2 WHERE LOWER(ID) = ?  ORDER BY DESCR, _id", new String[]{ (this.id.trim().toLowerCase()) });

            // Both arrays are sized from the cursor count before reading, so their lengths always
            // match and the loop below fills every slot.
            result = new RepairDetail[cursor.getCount()];
            detailIds = new String[cursor.getCount()];

            //Move To First
            if ((cursor.moveToFirst()))
            {
                //Don't change index variable
                for (int i = 0; (i < cursor.getCount()); i++)
                {

                    //Save Detail Id
                    detailIds[i] = cursor.getString(cursor.getColumnIndex("_id"));

                    //Next
                    if (!(cursor.moveToNext()))
                    {
                        break;
                    }
                }
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            if (db.isOpen())
            {
                db.close();
            }
            dbData.close();
        }

        //Create Details Object
        if ((result != null && detailIds != null))
        {
            // Runs after the database is closed, so each RepairDetail constructor works with no
            // cursor from this method still open.
            for (int i = 0; (i < detailIds.length); i++)
            {
                result[i] = new RepairDetail(detailIds[i]);
            }
        }

        return result;
    }

        /**
         * Stored only for commit, which passes it to the asset's audit when it is non-empty.
         */
        public void setExtraInfo(String extra1)
        {
            this.extraInfo = extra1;
        }

        /**
         * Returns the ASSET column value; this is the only getter for that field.
         */
        public String getAssetId()
        {
            return this.asset;
        }

        public String getAssigned()
        {
            return this.assigned;
        }


        public String getCdate()
        {
            return this.cdate;
        }

        public String getCtime()
        {
            return this.ctime;
        }

        public String getEmployee()
        {
            return this.employee;
        }

        public String getGroup()
        {
            return this.group;
        }

        public String getJobNo()
        {
            return this.jobNo;
        }

    /**
     * Writes txt into DESCR for the row with exactly this.id, and marks it "M" unless NEW is still
     * "Y". The descr field is not updated, so getDescr returns the old text until loadById runs
     * again.
     */
    public boolean saveDescr(String txt)
    {
        //Declaration Section
        boolean result = false;

        SQLiteOpenHelper dbData = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbData.getWritableDatabase();

        try
        {
            final ContentValues initialValues = new ContentValues();

            //Update DESCR
            initialValues.put("DESCR", txt);

            //UPDATE NEW
            if (!(this.newFlag.compareToIgnoreCase("y") == 0))
            {
                initialValues.put("NEW","M"); //Modified
            }

            db.beginTransaction();
            int res = db.update("TRRepair", initialValues, "ID=?", new String[]{ (this.id) });
            db.setTransactionSuccessful();
            db.endTransaction();

            //Validate
            if ((res >= (0)))
            {
                result = true;
            }
        }
        catch (final Exception exc)
        {
            exc.printStackTrace();
        }
        finally
        {
            if (db.isOpen())
            {
                db.close();
            }

            dbData.close();
        }

        if(result){
            // Like commit, this runs only after the update returned without an exception.
            PDroidApp.saveSetting("WREPAIR");
        }

        return result;
    }
}
