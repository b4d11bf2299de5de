package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import app.inspection.DatabaseHelper;
import app.auth.GpsTracker;
import app.navigation.StringUtils;

import com.bratenix.init.PDroidApp;

import java.util.Locale;

public class AssetRecord {
    public enum SearchField {
        LABEL,
        TOOLNUM,
        DESCRIPTION,
        ASSETNAME,
        OTHER
    }

    public enum DropdownMode {
        LOCATION_FLOOR_OFFICE,
        ASSET_SUB_CAT,
        BOTH_DROPDOWN
    }

    private String asset;
    private String name;
    private String salvageValue;

    private String job;
    private String perBatch;
    private String assetCode;
    private String currentValue;
    private String audit;
    private String workerId;
    private String office;
    private String comments;

    private String repairDescription;
    private String depreciationMethod;

    public String[][] queryAssets(String param1, String param2, String param3, SearchField sortBy, DropdownMode allowNoColumn, Boolean label, Boolean desc, String physFrom) {
        var context = PDroidApp.getAppContext();
        var dbhelper = new DatabaseHelper(context);
        var db = dbhelper.getReadableDatabase();

        var colmap = new String[]{"TOOLNUM", "CATEGORY", "SUBCATEGORY", "ADESCR", "MAKE", "MODEL", "SERIAL", "ALAT", "ALONG"};

        var where = "";
        var opts_in_name = false;
        var use_location_as_name = false;
        // true when the age filter uses each asset's own DEPRLIFE and binds no argument
        var allow_nulls = false;
        var preview_column = "";
        var collocIntList = new int[0];

        if (sortBy == SearchField.OTHER) {
            var collocList = PDroidApp.getSessionManager().getEntry("Repair0Insp", "ColLocList").getValue();
            if (StringUtils.isInteger(collocList)) {
                use_location_as_name = true;
                var collocListInt = collocList.toCharArray();
                var collocListIntLen = collocList.length();
                collocIntList = new int[collocListIntLen];
                for (var i = 0; i < collocList.length(); i++)
                    collocIntList[(i) + (0)] = collocListInt[i] - 48;

                opts_in_name = (GpsTracker.isLatLongConfigured());
                preview_column = "";
                for (var i = 0; i < collocListIntLen; i++) {
                    preview_column = preview_column + colmap[collocIntList[i] - 1] + " ASC, ";
                }

                if (preview_column.endsWith(", ")) {
                    preview_column = preview_column.substring(0, preview_column.length() - 2);
                }
            } else {
                preview_column = "TOOLNUM";
            }
        } else {
            switch (sortBy) {
                case LABEL:
                    preview_column = "_id";
                    break;
                case DESCRIPTION:
                    preview_column = "ADESCR";
                    break;
                case ASSETNAME:
                    preview_column = "NAME";
                    break;
                case TOOLNUM:
                default:
                    preview_column = "TOOLNUM";
                    break;
            }
        }

        var bothDropDown = false;
        var physPeriod = "";
        var physJoin = "";
        if (desc) {
            if (physFrom.equals("-1")) {
                allow_nulls = true;
                physPeriod = " WHERE DATE(JULIANDAY(DATE(IFNULL(MASSET.BUYDATEF, '1900-01-01')))) <= DATE(JULIANDAY(DATE('NOW')) - (CASE WHEN MASSET.DEPRLIFE <= 0 THEN '1' ELSE MASSET.DEPRLIFE END)) AND substr(MASSETST.MSTATUS, -2) != '**'";
            } else {
                physPeriod = " WHERE DATE(JULIANDAY(DATE(IFNULL(MASSET.BUYDATEF, '1900-01-01')))) <= DATE(JULIANDAY(DATE('NOW')) - ?) AND substr(MASSETST.MSTATUS, -2) != '**'";
            }
            physJoin = " LEFT JOIN MASSETST ON MASSET.AUDIT = MASSETST.MID";
        }
        where = String.format(Locale.US, "SELECT DISTINCT MASSET.ASSET AS _id, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(MASSET.DESCR, '') AS ADESCR, IFNULL(MASSET.NAME, '') AS NAME, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.CATTOOL, '') AS CATEGORY, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCATEGORY FROM MASSET INNER JOIN TRTOOL ON MASSET.TOOL = TRTOOL.ID %s ORDER BY %s", physJoin + physPeriod, preview_column);
        if (label) {
            where = String.format(Locale.US, "SELECT DISTINCT MASSET.ASSET AS _id, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(MASSET.DESCR, '') AS ADESCR, IFNULL(MASSET.NAME, '') AS NAME, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.CATTOOL, '') AS CATEGORY, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCATEGORY FROM MASSET INNER JOIN TRTOOL ON MASSET.TOOL = TRTOOL.ID INNER JOIN TRRepair ON MASSET.ASSET = TRRepair.ASSET AND (TRRepair.RType = 'RP' OR TRRepair.RType = 'MP') %s ORDER BY %s", physJoin + physPeriod, preview_column);
        }

        if (desc) {
            if (physFrom.equals("-1")) {
                allow_nulls = true;
                physPeriod = " AND DATE(JULIANDAY(DATE(IFNULL(MASSET.BUYDATEF, '1900-01-01')))) <= DATE(JULIANDAY(DATE('NOW')) - (CASE WHEN MASSET.DEPRLIFE <= 0 THEN '1' ELSE MASSET.DEPRLIFE END)) AND substr(MASSETST.MSTATUS, -2) != '**'";
            } else {
                physPeriod = " AND DATE(JULIANDAY(DATE(IFNULL(MASSET.BUYDATEF, '1900-01-01')))) <= DATE(JULIANDAY(DATE('NOW')) - ?) AND substr(MASSETST.MSTATUS, -2) != '**'";
            }
        }
        String queryString;
        if (allowNoColumn == DropdownMode.BOTH_DROPDOWN && param2.trim().compareToIgnoreCase("-1") != 0 && param3.trim().compareToIgnoreCase("-1") != 0) {
            bothDropDown = true;
            queryString = "SELECT DISTINCT MASSET.ASSET AS _id, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(MASSET.DESCR, '') AS ADESCR, IFNULL(MASSET.NAME, '') AS NAME, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.CATTOOL, '') AS CATEGORY, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCATEGORY";
            if (label)
                queryString += " FROM MASSET INNER JOIN TRTOOL ON MASSET.TOOL = TRTOOL.ID INNER JOIN TRRepair ON MASSET.ASSET = TRRepair.ASSET ";
            else
                queryString += " FROM MASSET INNER JOIN TRTOOL ON MASSET.TOOL = TRTOOL.ID ";

            queryString = queryString + " INNER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL";

            if (label) {
                queryString = queryString + " AND (TRRepair.RType = 'RP' OR TRRepair.RType = 'MP') ";
            }
            queryString += physJoin;
            queryString += " WHERE TRTOOL.ID = ? AND TROFFICE.LABEL = ? ";
            queryString += physPeriod;
            queryString += " ORDER BY " + preview_column;
            where = queryString;
        }

        var _param1 = param1;
        if (!bothDropDown && param1.trim().compareToIgnoreCase("-1") != 0) {
            if (allowNoColumn != DropdownMode.ASSET_SUB_CAT && (param2.trim().compareToIgnoreCase("-1") == 0)) {
                if (allowNoColumn == DropdownMode.LOCATION_FLOOR_OFFICE || param3.trim().compareToIgnoreCase("-1") != 0) {
                    queryString = "SELECT DISTINCT MASSET.ASSET AS _id, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(MASSET.DESCR, '') AS ADESCR, IFNULL(MASSET.NAME, '') AS NAME, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.CATTOOL, '') AS CATEGORY, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCATEGORY FROM MASSET ";

                    if (label) {
                        queryString += "INNER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL INNER JOIN TRTOOL ON MASSET.TOOL = TRTOOL.ID INNER JOIN TRRepair ON MASSET.ASSET = TRRepair.Asset AND (TRRepair.RType = 'RP' OR TRRepair.RType = 'MP') ";
                    } else {
                        queryString += "INNER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL INNER JOIN TRTOOL ON MASSET.TOOL = TRTOOL.ID ";
                    }

                    queryString = queryString + physJoin;
                    queryString = queryString + " WHERE TROFFICE.LABEL = ? " + physPeriod + " ORDER BY " + preview_column;
                    where = queryString;
                    _param1 = param3;
                } else {
                    _param1 = "-1";
                }
            } else {
                queryString = "SELECT DISTINCT MASSET.ASSET AS _id, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(MASSET.DESCR, '') AS ADESCR, IFNULL(MASSET.NAME, '') AS NAME, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.CATTOOL, '') AS CATEGORY, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCATEGORY FROM MASSET INNER JOIN TRTOOL ON MASSET.TOOL = TRTOOL.ID ";
                if (label) {
                    queryString += "INNER JOIN TRRepair ON MASSET.ASSET = TRRepair.ASSET AND (TRRepair.RType = 'RP' OR TRRepair.RType = 'MP') ";
                }
                queryString = queryString + physJoin;
                queryString = queryString + " WHERE TRTOOL.ID = ? " + physPeriod + " ORDER BY " + preview_column;
                where = queryString;
                _param1 = param2;
            }
        }


        Cursor c = null;
        String[][] assets = null;
        try {
            if (bothDropDown) {
                c = (desc && !allow_nulls) ? db.rawQuery(where, new String[]{param2, param3, physFrom}) : db.rawQuery(where, new String[]{param2, param3});
            } else if (_param1.trim().compareToIgnoreCase("-1") != 0) {
                c = (desc && !allow_nulls) ? db.rawQuery(where, new String[]{_param1, physFrom}) : db.rawQuery(where, new String[]{_param1});
            } else {
                c = (desc && !allow_nulls) ? db.rawQuery(where, new String[]{physFrom}) : db.rawQuery(where, null);
            }


            if (c.moveToFirst()) {
                assets = new String[c.getCount()][2];
                for (var i = 0; i < c.getCount(); i++) {
                    if (use_location_as_name && collocIntList.length > 0) {
                        var tmpStr = "";
                        var portion = "";
                        for (int p = 0; p < collocIntList.length; p++) {
                            var column = colmap[collocIntList[p] - 1];
                            var nameParts = c.getString(c.getColumnIndex(column));
                            if (opts_in_name && (column.equalsIgnoreCase("ALAT") || column.equalsIgnoreCase("ALONG"))) {
                                portion = portion + nameParts + ", ";
                            } else {
                                tmpStr = tmpStr + nameParts + " - ";
                            }
                        }

                        if (opts_in_name) {
                            if (portion.endsWith(", ")) {
                                portion = portion.substring(0, portion.length() - 2);
                            }
                            if (!portion.equals("")) {
                                portion = "(" + portion + ")";
                                tmpStr = tmpStr + portion;
                            }
                        }

                        if (tmpStr.endsWith("- ")) {
                            tmpStr = tmpStr.substring(0, tmpStr.length() - 2);
                        }

                        var toolNum = c.getString(c.getColumnIndex("TOOLNUM"));
                        assets[i][0] = tmpStr;
                        assets[i][1] = toolNum;
                    } else {
                        if (preview_column.equalsIgnoreCase("ADESCR")) {
                            var col = c.getString(c.getColumnIndex(preview_column));
                            var col1 = c.getString(c.getColumnIndex("TOOLNUM"));
                            assets[i][0] = col1 + " - " + col;
                            assets[i][1] = col1;
                        } else {
                            assets[i][0] = c.getString(c.getColumnIndex(preview_column));
                            assets[i][1] = c.getString(c.getColumnIndex("TOOLNUM"));
                        }
                    }

                    var moved = c.moveToNext();
                    if (!moved) break;
                }
            }
        } catch (SQLiteException se) {
            se.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            dbhelper.close();
        }
        return assets;
    }

    public void setFilter(String repairPartSearch) {
        repairDescription = repairPartSearch;
    }

    public boolean saveAsset() {
        var settings = PDroidApp.getSettings();

        var success = false;
        var websiteMode = ConfigFlags.isWebsiteMode();
        var context = PDroidApp.getAppContext();
        var dbhelper = new DatabaseHelper(context);
        var db = dbhelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("OFFICE", office);
            values.put("NAME", name);
            values.put("JOB", job);
            values.put("AUDIT", audit);

            if (websiteMode) {
                values.put("WORKERID", workerId);
            } else if (!settings.isCommentsReadOnly()) {
                values.put("COMMENTS", CommonHelper.sanitizeString(comments.trim()));
            }

            values = CommonHelper.sanitizeValues(values);

            if (assetCode.compareToIgnoreCase("2") != 0) {
                values.put("CHANGED", "1"); //add changed flag
            }

            db.beginTransaction();
            var affectedRows = db.update("MASSET", values, "ASSET=?", new String[]{asset});
            db.setTransactionSuccessful();
            db.endTransaction();

            if (affectedRows >= 0) {
                success = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db.isOpen()) {
                db.close();
            }
            dbhelper.close();
        }

        if (success) {
            PDroidApp.saveSetting("WASSET");
        }
        return success;
    }

    public void setLocation(String location) {
        salvageValue = location;
    }

    public String getFloor() {
        return currentValue;
    }

    public String getComments() {
        return comments;
    }
}
