/*
 * Reads and writes inspection result data in the local SQLite database: per-detail result choices
 * in TRRM2, the result catalogue in TRResult and the modified flag on TRRepair. The public entry
 * points fill a detail's RESULT from a quick-pass choice, from the best pass-like choice, or with
 * N/A choices across a record's details. Each of these paths ends in updateResultIfMatch or
 * saveResult. Those two stamp the current user, date and time, then call markRecordModified and
 * markRepairModified. Each database method creates its own DatabaseHelper rather than sharing one.
 */
package app.auth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import com.bratenix.init.PDroidApp;

import app.asset.CommonHelper;
import app.asset.LabeledRank;
import app.asset.TrsnStore;
import app.inspection.DatabaseHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class ResultRepository {

    private Context context;
    /**
     * Repair record id, set only by the two-argument constructor; isFrenchTemplate and
     * markRepairModified read it.
     */
    private String recordId;

    public ResultRepository(Context context) {
        this.context = context;
    }

    public ResultRepository(Context context, String recordId) {
        this.context = context;
        this.recordId = recordId;
    }

    /**
     * Looks up the repair record's template name through TRREPAIR.TEMPLATEID and reports whether
     * it ends in fr, ignoring case. With no matching row the name stays empty and the result is
     * false.
     */
    private boolean isFrenchTemplate() {
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String tname = "";
        dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        db = dbHelper.getReadableDatabase();
        try {
            String sqlString = "SELECT TRWOT.TNAME as TemplateName FROM TRREPAIR JOIN TRWOT ON TRREPAIR.TEMPLATEID=TRWOT.IDWOT WHERE TRREPAIR.ID=?";
            cursor = db.rawQuery(sqlString, new String[]{recordId});
            if (cursor.moveToFirst()) {
                tname = cursor.getString(cursor.getColumnIndex("TemplateName"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            dbHelper.close();
        }
        return tname.toLowerCase().endsWith("fr");
    }

    /**
     * Runs a one-row SELECT * only to read the result's column names, so it also works on an empty
     * table; getColumnIndex returns -1 when the column is absent.
     */
    private boolean hasColumn(@NonNull String tableName, @NonNull String columnName) {
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        db = dbHelper.getReadableDatabase();
        int idx = -1;
        try {
            String sqlString = "SELECT * FROM " + tableName + " LIMIT 1";
            cursor = db.rawQuery(sqlString, null);
            idx = cursor.getColumnIndex(columnName);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            dbHelper.close();
        }
        return idx >= 0;
    }

    /**
     * Returns the RESULTLIST of the first TRResult row whose ID is in choiceList and whose
     * QuickPass is '1'. Returns an empty string when no row matches or the table has no QuickPass
     * column.
     */
    private String loadQuickPassResults(String[] choiceList) {
        if (hasColumn("TRResult", "QuickPass")) {
            DatabaseHelper dbHelper;
            SQLiteDatabase db;
            Cursor cursor = null;
            String resultList = "";
            dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
            db = dbHelper.getReadableDatabase();
            StringBuilder in = new StringBuilder();
            // Builds one bound placeholder per choice; for {"3","7"} this gives ?,?.
            // submitQuickPass calls this only with a non-empty list, so the IN clause is never
            // empty.
            for (int i = 0; i < choiceList.length; i++) {
                if (i != 0) {
                    in.append(",");
                }
                in.append("?");
            }
            try {
                String sqlString = "SELECT ID,IFNULL(TRResult.RESULTLIST,'') AS resultList,IFNULL(TRResult.QuickPass,'') AS quickPass FROM TRResult WHERE TRResult.ID IN (" + in + ") AND TRResult.QuickPass='1'";
                cursor = db.rawQuery(sqlString, choiceList);
                if (cursor.moveToFirst()) {
                    resultList = cursor.getString(cursor.getColumnIndex("resultList"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db.isOpen()) {
                    db.close();
                }
                dbHelper.close();
            }
            return resultList;
        }
        return "";
    }

    /**
     * Wraps each element in single quotes and joins them with commas: {"a","b"} becomes 'a','b',
     * and an empty array gives "".
     */
    public static String joinQuoted(String[] array) {
        String s = "";
        for (int i = 0; i < array.length; i++) {
            if (i != 0) {
                s = s + ",";
            }
            s = s + "'" + array[i] + "'";
        }
        return s;
    }

    /**
     * Returns the detail's comma-separated RESULTLIST as an array of choice ids.
     */
    private String[] loadResultList(String detailsId) {
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String resultList = "";
        String[] choices = {};
        dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        db = dbHelper.getReadableDatabase();

        try {
            String selectQuery = "SELECT IDDetails as _id, RESULTLIST FROM TRRM2 WHERE IDDetails=?";
            cursor = db.rawQuery(selectQuery, new String[]{detailsId});
            if (cursor.moveToFirst()) {
                resultList = cursor.getString(cursor.getColumnIndex("RESULTLIST"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            dbHelper.close();
        }
        // This check matters because splitting "" would yield one empty element instead of none.
        if (!resultList.equals("")) {
            choices = resultList.split(",");
        }
        return choices;
    }

    /**
     * Sets NEW to M on the TRRM2 detail unless it is already Y in any case, then saves the WTRRM2
     * setting.
     */
    private void markRecordModified(String detailsId) {
        boolean modified = false;
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        db = dbHelper.getReadableDatabase();

        String status = "";
        try {
            String selectQuery = "SELECT IDDetails as _id, IFNULL(NEW, '') AS NEW FROM TRRM2 WHERE IDDetails=?";
            cursor = db.rawQuery(selectQuery, new String[]{detailsId});
            if (cursor.moveToFirst()) {
                status = cursor.getString(cursor.getColumnIndex("NEW"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
        }
        // The read connection was closed above; a fresh writable connection from the same helper
        // does the update.
        SQLiteDatabase wdb = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            int res = -1;
            // A Y status is left as it is. A missing row leaves status empty, so the update still
            // runs, matches nothing and returns 0, which still counts as modified.
            if (status.compareToIgnoreCase("y") != 0) {
                values.put("NEW", "M");
                wdb.beginTransaction();
                res = wdb.update("TRRM2", values, "IDDETAILS=?", new String[]{detailsId});
                wdb.setTransactionSuccessful();
                wdb.endTransaction();
                if (res >= 0) {
                    modified = true;
                }
            }

        } finally {
            if (wdb.isOpen()) {
                wdb.close();
            }
        }
        dbHelper.close();
        if (modified) {
            PDroidApp.saveSetting("WTRRM2");
        }
    }

    /**
     * Does the same NEW-to-M marking as markRecordModified, but on TRRepair by ID; it saves no
     * setting and does not check the update count.
     */
    private void markRepairModified( String id) {
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        db = dbHelper.getReadableDatabase();

        String status = "";
        try {
            String selectQuery = "SELECT ID as _id, IFNULL(NEW, '') AS NEW FROM TRRepair WHERE ID=?";
            cursor = db.rawQuery(selectQuery, new String[]{id});
            if (cursor.moveToFirst()) {
                status = cursor.getString(cursor.getColumnIndex("NEW"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
        }
        SQLiteDatabase wdb = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            if (status.compareToIgnoreCase("y") != 0) {
                values.put("NEW", "M");
                wdb.beginTransaction();
                int res = wdb.update("TRRepair", values, "ID=?", new String[]{id});
                wdb.setTransactionSuccessful();
                wdb.endTransaction();
            }

        } finally {
            if (wdb.isOpen()) {
                wdb.close();
            }
        }
        dbHelper.close();
    }

    /**
     * Ordering comes from LabeledRank's own compareTo.
     */
    private void sortResults(LabeledRank[] results) {
        Arrays.sort(results);
    }

    /**
     * Writes choiceLabel, with the current user, date and time, into the detail only when choiceId
     * appears in the detail's comma-separated RESULTLIST. For RESULTLIST 4,9 and choiceId 9, the
     * second entry matches and one update runs. Returns false for the id -1, for an empty
     * RESULTLIST, and when the id is not listed.
     */
    private boolean updateResultIfMatch(String choiceId, String choiceLabel, String detailsId) {
        boolean updated = false;
        if (choiceId.equals("-1")) {
            return false;
        }
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String resultList = "";
        dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        db = dbHelper.getWritableDatabase();
        try {
            String selectQuery = "SELECT IDDetails as _id, RESULTLIST FROM TRRM2 WHERE IDDetails=?";
            cursor = db.rawQuery(selectQuery, new String[]{detailsId});

            if (cursor.moveToFirst()) {
                resultList = cursor.getString(cursor.getColumnIndex("RESULTLIST"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
        }
        if (!resultList.equals("")) {
            db = dbHelper.getWritableDatabase();
            // The date uses the app's configured pattern; the time always uses HH:mm:ss.
            DateFormat dateFmt = new SimpleDateFormat(PDroidApp.getDateFormatPattern());
            String[] choiceIds = resultList.split(",");
            int i = 0;
            try {
                for (i = 0; i < choiceIds.length; i++) {
                    if (choiceIds[i].equals(choiceId)) {
                        Date todaysDate = new Date();
                        ContentValues values = new ContentValues();
                        values.put("EMPID", PDroidApp.getCurrentUserId());
                        values.put("RESULT", choiceLabel);
                        values.put("RESULTDATE", dateFmt.format(todaysDate));
                        values.put("RESULTTIME", new SimpleDateFormat("HH:mm:ss").format(todaysDate));
                        ContentValues filteredValues = CommonHelper.sanitizeValues(values);
                        db.beginTransaction();
                        int res = -1;
                        res = db.update("TRRM2", filteredValues, "IDDETAILS=?", new String[]{detailsId});
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        if (res >= 0) {
                            updated = true;
                        }
                        // Only the first matching entry triggers an update.
                        break;
                    }
                }
            } finally {
                if (db.isOpen()) {
                    db.close();
                }
            }
        }
        dbHelper.close();
        // The detail and its repair record are flagged modified only after a successful write.
        if (updated) {
            markRecordModified(detailsId);
            markRepairModified(recordId);
        }
        return updated;
    }

    /**
     * Unlike updateResultIfMatch, this writes the label without checking the detail's RESULTLIST,
     * and counts success only when at least one row changed.
     */
    private boolean saveResult(String label, String detailsId) {
        boolean updated = false;
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        int res = -1;
        dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        db = dbHelper.getWritableDatabase();
        DateFormat dateFmt = new SimpleDateFormat(PDroidApp.getDateFormatPattern());
        Date todaysDate = new Date();
        try {
            ContentValues values = new ContentValues();
            values.put("EMPID", PDroidApp.getCurrentUserId());
            values.put("RESULT", label);
            values.put("RESULTDATE", dateFmt.format(todaysDate));
            values.put("RESULTTIME", new SimpleDateFormat("HH:mm:ss").format(todaysDate));
            ContentValues filteredValues = CommonHelper.sanitizeValues(values);
            db.beginTransaction();
            res = db.update("TRRM2", filteredValues, "IDDETAILS=?", new String[]{detailsId});
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            if (db.isOpen()) {
                db.close();
            }
            dbHelper.close();
        }
        if (res > 0) {
            markRecordModified(detailsId);
            markRepairModified(recordId);
            updated = true;
        }
        return updated;
    }

    /**
     * For each TRRM2 detail of RUID, optionally limited to one ACTION topic, tries every TRResult
     * choice whose RESULTLIST starts with N/A. updateResultIfMatch writes only the choices listed
     * for that detail. Returns true whenever any N/A choice exists, whether or not a detail
     * changed.
     */
    public boolean updateNaResults(String RUID, String topic, Boolean isReplaceAll) {
        boolean atLeastOneUpdated = false;
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        boolean hasData = false;
        dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        db = dbHelper.getReadableDatabase();
        String[] listchoiceId = {};
        String[] listnaResults = {};

        try {
            String sqlString = "Select ID, RESULTLIST From TRResult Where ResultList LIKE 'N/A%'";
            cursor = db.rawQuery(sqlString, null);
            if (cursor.moveToFirst()) {
                // Each array gets one slot more than the row count, so the last slot stays null;
                // the detail loop below stops at length - 1 and reads only filled slots.
                listchoiceId = new String[cursor.getCount() + 1];
                listnaResults = new String[cursor.getCount() + 1];
                for (int idx = 0; idx < cursor.getCount(); idx++) {
                    listchoiceId[idx] = cursor.getString(cursor.getColumnIndex("ID"));
                    listnaResults[idx] = cursor.getString(cursor.getColumnIndex("RESULTLIST"));
                    if (cursor.moveToNext() == false) {
                        break;
                    }
                }
                hasData = true;
                atLeastOneUpdated = true;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (hasData) {
            try {
                // A topic of Select Topic (in any case) or an empty topic means no ACTION filter.
                if (topic.equalsIgnoreCase("Select Topic") || topic.isEmpty()) {
                    String sqlString = "SELECT IDDETAILS, IFNULL(RESULT, '') AS RESULT FROM TRRM2 WHERE ID = ?";
                    cursor = db.rawQuery(sqlString, new String[]{RUID});
                } else {
                    String sqlString = "SELECT IDDETAILS, IFNULL(RESULT, '') AS RESULT FROM TRRM2 WHERE ID = ? AND ACTION = ?";
                    cursor = db.rawQuery(sqlString, new String[]{RUID, topic});
                }

                if (cursor.moveToFirst()) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        for (int idx = 0; idx < listchoiceId.length - 1; idx++) {
                            String result = cursor.getString(cursor.getColumnIndex("RESULT"));
                            Boolean trueORfalse = false;
                            // With isReplaceAll every detail is rewritten; otherwise only details
                            // whose RESULT is blank after trimming are rewritten.
                            if (isReplaceAll) {
                                trueORfalse = true;
                            } else {
                                trueORfalse = result.trim().isEmpty();
                            }

                            if (trueORfalse) {
                                updateResultIfMatch(listchoiceId[idx], listnaResults[idx], cursor.getString(cursor.getColumnIndex("IDDETAILS")));
                            }
                        }
                        if (cursor.moveToNext() == false) {
                            break;
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // This is the read connection opened at the start and kept open across both queries.
        if (db.isOpen()) {
            db.close();
        }
        dbHelper.close();
        return atLeastOneUpdated;
    }

    /**
     * Collects pass-like choices from TRResult and ranks them 0 to 4: Pass, OK, Yes, Satisfactory,
     * Acceptable. It sorts them and tries each in turn on the detail until updateResultIfMatch
     * succeeds. Returns false if none of them is listed for the detail.
     */
    public boolean autoFillPassResults(String detailsId) {
        boolean updated = false;
        String resPass;
        String resOK;
        String resYes;
        String resSat;
        String resAcc;
        // For a template whose name ends in fr the texts come from getStoredOrDefault, for any
        // other template from getSettingOrDefault; the second argument is the English default.
        if (isFrenchTemplate()) {
            resPass = CommonHelper.getStoredOrDefault("00111", "Pass");
            resOK = CommonHelper.getStoredOrDefault("00112", "OK");
            resYes = CommonHelper.getStoredOrDefault("00110", "Yes");
            resSat = CommonHelper.getStoredOrDefault("00219", "Satisfactory");
            resAcc = CommonHelper.getStoredOrDefault("00416", "Acceptable");
        } else {
            resPass = CommonHelper.getSettingOrDefault("00111", "Pass");
            resOK = CommonHelper.getSettingOrDefault("00112", "OK");
            resYes = CommonHelper.getSettingOrDefault("00110", "Yes");
            resSat = CommonHelper.getSettingOrDefault("00219", "Satisfactory");
            resAcc = CommonHelper.getSettingOrDefault("00416", "Acceptable");
        }
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        db = dbHelper.getReadableDatabase();
        int foundChoices = 0;
        LabeledRank[] results;
        try {
            // Each clause matches, case-insensitively, either the English word or its configured
            // text.
            String sqlString = "Select ID, RESULTLIST From TRResult Where Lower(ResultList) IN (Lower('Pass'), Lower(?)) " +
                    "OR Lower(ResultList)  IN (Lower('OK'), Lower(?))  " +
                    "OR Lower(ResultList) IN (Lower('YES'), Lower(?)) " +
                    "OR Lower(ResultList) IN (Lower('Satisfactory'), Lower(?)) " +
                    "OR Lower(ResultList) IN (Lower('Acceptable'), Lower(?))";
            cursor = db.rawQuery(sqlString, new String[]{resPass,resOK,resYes,resSat,resAcc});
            // The array is sized to the row count; foundChoices counts the filled entries.
            results = new LabeledRank[cursor.getCount()];
            while (cursor.moveToNext()) {
                String resultList = cursor.getString(cursor.getColumnIndex("RESULTLIST"));
                String resultId = cursor.getString(cursor.getColumnIndex("ID"));
                LabeledRank choice = new LabeledRank(resultList, resultId);
                // Rank comes from the English word only, so a row matched solely by its configured
                // text gets rank 4.
                if (resultList.compareToIgnoreCase("pass") == 0) {
                    choice.setRank(0);
                } else if (resultList.compareToIgnoreCase("ok") == 0) {
                    choice.setRank(1);
                } else if (resultList.compareToIgnoreCase("yes") == 0) {
                    choice.setRank(2);
                } else if (resultList.compareToIgnoreCase("satisfactory") == 0) {
                    choice.setRank(3);
                } else {
                    choice.setRank(4);
                }
                results[foundChoices] = choice;
                foundChoices++;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            dbHelper.close();
        }
        sortResults(results);
        int count = 0;
        // Stops at the first choice that updates the detail.
        while (!updated && count < foundChoices) {
            updated = updateResultIfMatch(results[count].getNote(), results[count].getLabel(), detailsId);
            count++;
        }
        return updated;
    }

    /**
     * Writes the detail's quick-pass result when the stored versions allow it. It loads the
     * detail's choice ids, finds a quick-pass TRResult row among them and saves that row's
     * RESULTLIST as the result. Returns false when the track version is missing, when either
     * version is unparsable (both fall back to -1) or too low, or when no listed choice is marked
     * quick pass.
     */
    public boolean submitQuickPass(String detailsId) {
        boolean res = false;
        TrsnStore.getInstance().reset();
        TrsnStore iSettings = TrsnStore.getInstance();

        if (iSettings.getITrackVer() != null) {
            Double iTrackVersion = -1d;
            try {
                iTrackVersion = Double.parseDouble(iSettings.getITrackVer());
            } catch (NumberFormatException e) {
                iTrackVersion = -1d;
            }
            String iVersionText = iSettings.getIVersion();
            int iVersion = -1;
            if (iVersionText != null) {
                try {
                    iVersion = Integer.parseInt(iVersionText);
                } catch (Exception e) {
                }
            }
            // Quick pass is only supported from iTrack 6.39 and version 691 on
            if (iTrackVersion >= 6.39 && iVersion >= 691) {
                String[] choiceList = loadResultList(detailsId);
                if (choiceList.length > 0) {
                    String quickPassResults = loadQuickPassResults(choiceList);
                    if (!quickPassResults.equalsIgnoreCase("")) {
                        res = saveResult(quickPassResults, detailsId);
                    }
                }
            }
        }
        return res;
    }

}
