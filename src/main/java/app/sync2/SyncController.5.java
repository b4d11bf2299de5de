package app.sync2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import app.asset.CommonHelper;
import app.asset.Placement;
import app.asset.RepairDetail;
import app.asset.SessionManager;
import app.asset.TrsnStore;
import app.auth.OperationResult;
import app.inspection.DatabaseHelper;
import com.bratenix.init.PDroidApp;

public class SyncController {
    private static final String SAVE_FILE_TO_DATABASE_METHOD = "SaveFileToDatabase";
    private TrsnStore settings = null;

    // Uploads every new or modified repair-detail row one request at a time and flags each row the server accepted.
    private OperationResult sendRepairRecords(String baseUrl, String endpoint, String deviceId, String deviceKey, String userId, String userName, String password, String extraArg) {
        try {
            OperationResult result = new OperationResult();
            boolean carColumns = tableHasColumn("TRRM2", "CARDate") && tableHasColumn("TRRM2", "CAREMPID");
            String basicQuery;
            String fullQuery;
            if (carColumns) {
                fullQuery = "SELECT IFNULL(TRRM2.IDDETAILS, '') AS IDDETAILS, IFNULL(TRRM2.ID, '') AS TRREPAIRID, IFNULL(TRRepair.WORKORDER, '') AS WORKORDER, IFNULL(TRRM2.COST, '') AS COST, IFNULL(TRRM2.QTY, '') AS QTY, IFNULL(TRRM2.PART, '') AS PART, IFNULL(TRRM2.ACTION, '') AS ACTION, IFNULL(TRRM2.DETAILS, '') AS DETAILS, IFNULL(TRRM2.DESCR, '') AS DESCR, IFNULL(TRRM2.NEW, '') AS NEW, IFNULL(TRRM2.ESTQTY, '') AS ESTQTY, IFNULL(TRRM2.RESULT, '') AS RESULT, IFNULL(TRRM2.EMPID, '') AS EMPID, IFNULL(TRRM2.RESULTDATE, '') AS RESULTDATE, IFNULL(TRRM2.RESULTTIME, '') AS RESULTTIME, IFNULL(TRRM2.RESULTLIST, '') AS RESULTLIST, IFNULL(TRRM2.QTYISSUED, '') AS QTYISSUED, IFNULL(TRRM2.DATEISSUED, '') AS DATEISSUED, IFNULL(TRRM2.TIMEISSUED, '') AS TIMEISSUED, IFNULL(TRRM2.MINVAL, '') AS MINVAL, IFNULL(TRRM2.MAXVAL, '') AS MAXVAL, IFNULL(TRRM2.RDASSET, '') AS RDASSET, IFNULL(TRRM2.LINECOST, '') AS LINECOST, IFNULL(TRRM2.RESULT2, '') AS RESULT2, IFNULL(TRRM2.RESULTLIST2, '') AS RESULTLIST2, IFNULL(TRRM2.RESULT3, '') AS RESULT3, IFNULL(TRRM2.RESULTLIST3, '') AS RESULTLIST3, IFNULL(TRRM2.PART2, '') AS PART2, IFNULL(TRRM2.PART3, '') AS PART3, IFNULL(TRRM2.CLASSIFY, '') AS CLASSIFY, IFNULL(TRRM2.CAREMPID, '') AS CAREMPID, IFNULL(TRRM2.CARDate, '') AS CARDATE FROM TRRM2 INNER JOIN TRRepair ON TRRM2.ID = TRRepair.ID WHERE TRRM2.NEW = 'Y' or TRRM2.NEW = 'M'";
                basicQuery = "SELECT IFNULL(TRRM2.IDDETAILS, '') AS IDDETAILS, IFNULL(TRRM2.ID, '') AS TRREPAIRID, IFNULL(TRRepair.WORKORDER, '') AS WORKORDER, IFNULL(TRRM2.COST, '') AS COST, IFNULL(TRRM2.QTY, '') AS QTY, IFNULL(TRRM2.PART, '') AS PART, IFNULL(TRRM2.ACTION, '') AS ACTION, IFNULL(TRRM2.DETAILS, '') AS DETAILS, IFNULL(TRRM2.DESCR, '') AS DESCR, IFNULL(TRRM2.NEW, '') AS NEW, IFNULL(TRRM2.ESTQTY, '') AS ESTQTY, IFNULL(TRRM2.RESULT, '') AS RESULT, IFNULL(TRRM2.EMPID, '') AS EMPID, IFNULL(TRRM2.RESULTDATE, '') AS RESULTDATE, IFNULL(TRRM2.RESULTTIME, '') AS RESULTTIME, IFNULL(TRRM2.RESULTLIST, '') AS RESULTLIST, IFNULL(TRRM2.QTYISSUED, '') AS QTYISSUED, IFNULL(TRRM2.DATEISSUED, '') AS DATEISSUED, IFNULL(TRRM2.TIMEISSUED, '') AS TIMEISSUED, IFNULL(TRRM2.MINVAL, '') AS MINVAL, IFNULL(TRRM2.MAXVAL, '') AS MAXVAL, IFNULL(TRRM2.RDASSET, '') AS RDASSET, IFNULL(TRRM2.LINECOST, '') AS LINECOST, IFNULL(TRRM2.RESULT2, '') AS RESULT2, IFNULL(TRRM2.RESULTLIST2, '') AS RESULTLIST2, IFNULL(TRRM2.RESULT3, '') AS RESULT3, IFNULL(TRRM2.RESULTLIST3, '') AS RESULTLIST3, IFNULL(TRRM2.PART2, '') AS PART2, IFNULL(TRRM2.PART3, '') AS PART3, IFNULL(TRRM2.CAREMPID, '') AS CAREMPID, IFNULL(TRRM2.CARDate, '') AS CARDATE FROM TRRM2 INNER JOIN TRRepair ON TRRM2.ID = TRRepair.ID WHERE TRRM2.NEW = 'Y' or TRRM2.NEW = 'M'";
            } else {
                fullQuery = "SELECT IFNULL(TRRM2.IDDETAILS, '') AS IDDETAILS, IFNULL(TRRM2.ID, '') AS TRREPAIRID, IFNULL(TRRepair.WORKORDER, '') AS WORKORDER, IFNULL(TRRM2.COST, '') AS COST, IFNULL(TRRM2.QTY, '') AS QTY, IFNULL(TRRM2.PART, '') AS PART, IFNULL(TRRM2.ACTION, '') AS ACTION, IFNULL(TRRM2.DETAILS, '') AS DETAILS, IFNULL(TRRM2.DESCR, '') AS DESCR, IFNULL(TRRM2.NEW, '') AS NEW, IFNULL(TRRM2.ESTQTY, '') AS ESTQTY, IFNULL(TRRM2.RESULT, '') AS RESULT, IFNULL(TRRM2.EMPID, '') AS EMPID, IFNULL(TRRM2.RESULTDATE, '') AS RESULTDATE, IFNULL(TRRM2.RESULTTIME, '') AS RESULTTIME, IFNULL(TRRM2.RESULTLIST, '') AS RESULTLIST, IFNULL(TRRM2.QTYISSUED, '') AS QTYISSUED, IFNULL(TRRM2.DATEISSUED, '') AS DATEISSUED, IFNULL(TRRM2.TIMEISSUED, '') AS TIMEISSUED, IFNULL(TRRM2.MINVAL, '') AS MINVAL, IFNULL(TRRM2.MAXVAL, '') AS MAXVAL, IFNULL(TRRM2.RDASSET, '') AS RDASSET, IFNULL(TRRM2.LINECOST, '') AS LINECOST, IFNULL(TRRM2.RESULT2, '') AS RESULT2, IFNULL(TRRM2.RESULTLIST2, '') AS RESULTLIST2, IFNULL(TRRM2.RESULT3, '') AS RESULT3, IFNULL(TRRM2.RESULTLIST3, '') AS RESULTLIST3, IFNULL(TRRM2.PART2, '') AS PART2, IFNULL(TRRM2.PART3, '') AS PART3, IFNULL(TRRM2.CLASSIFY, '') AS CLASSIFY FROM TRRM2 INNER JOIN TRRepair ON TRRM2.ID = TRRepair.ID WHERE TRRM2.NEW = 'Y' or TRRM2.NEW = 'M'";
                basicQuery = "SELECT IFNULL(TRRM2.IDDETAILS, '') AS IDDETAILS, IFNULL(TRRM2.ID, '') AS TRREPAIRID, IFNULL(TRRepair.WORKORDER, '') AS WORKORDER, IFNULL(TRRM2.COST, '') AS COST, IFNULL(TRRM2.QTY, '') AS QTY, IFNULL(TRRM2.PART, '') AS PART, IFNULL(TRRM2.ACTION, '') AS ACTION, IFNULL(TRRM2.DETAILS, '') AS DETAILS, IFNULL(TRRM2.DESCR, '') AS DESCR, IFNULL(TRRM2.NEW, '') AS NEW, IFNULL(TRRM2.ESTQTY, '') AS ESTQTY, IFNULL(TRRM2.RESULT, '') AS RESULT, IFNULL(TRRM2.EMPID, '') AS EMPID, IFNULL(TRRM2.RESULTDATE, '') AS RESULTDATE, IFNULL(TRRM2.RESULTTIME, '') AS RESULTTIME, IFNULL(TRRM2.RESULTLIST, '') AS RESULTLIST, IFNULL(TRRM2.QTYISSUED, '') AS QTYISSUED, IFNULL(TRRM2.DATEISSUED, '') AS DATEISSUED, IFNULL(TRRM2.TIMEISSUED, '') AS TIMEISSUED, IFNULL(TRRM2.MINVAL, '') AS MINVAL, IFNULL(TRRM2.MAXVAL, '') AS MAXVAL, IFNULL(TRRM2.RDASSET, '') AS RDASSET, IFNULL(TRRM2.LINECOST, '') AS LINECOST, IFNULL(TRRM2.RESULT2, '') AS RESULT2, IFNULL(TRRM2.RESULTLIST2, '') AS RESULTLIST2, IFNULL(TRRM2.RESULT3, '') AS RESULT3, IFNULL(TRRM2.RESULTLIST3, '') AS RESULTLIST3, IFNULL(TRRM2.PART2, '') AS PART2, IFNULL(TRRM2.PART3, '') AS PART3 FROM TRRM2 INNER JOIN TRRepair ON TRRM2.ID = TRRepair.ID WHERE TRRM2.NEW = 'Y' or TRRM2.NEW = 'M'";
            }

            boolean classifyEnabled = TrsnStore.getInstance().isVersionAtLeast634();
            String repairSql = !classifyEnabled ? basicQuery : fullQuery;
            SQLiteOpenHelper db = DatabaseHelper.getInstance();
            SQLiteDatabase tirDb = db.getReadableDatabase();
            Cursor repairCursor = tirDb.rawQuery(repairSql, null);
            boolean isAlert = false;
            try {
                if (repairCursor.moveToFirst()) {
                    String rsLength = " = " + repairCursor.getCount();
                    int counter = 0;

                    while (counter < repairCursor.getCount()) {
                        this.reportProgress(65, "(" + counter + "/" + repairCursor.getCount() + ")");
                        String rdAssetVal = repairCursor.getString(repairCursor.getColumnIndex("RDASSET"));
                        String qty = repairCursor.getString(repairCursor.getColumnIndex("QTY"));
                        String linecost_s = repairCursor.getString(repairCursor.getColumnIndex("LINECOST"));
                        if (rdAssetVal != null && rdAssetVal.length() != 7) {
                            rdAssetVal = "0000000";
                        } else if (rdAssetVal == null) {
                            rdAssetVal = "0000000";
                        }

                        String sMessage = CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("IDDETAILS"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("WORKORDER"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("COST"))) + "~" + CommonHelper.urlEncodeSafe(qty) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("PART"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("ACTION"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("DETAILS"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("DESCR"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("NEW"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("ESTQTY"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("RESULT"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("EMPID"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("RESULTDATE"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("RESULTTIME"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("RESULTLIST"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("QTYISSUED"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("DATEISSUED"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("TIMEISSUED"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("MINVAL"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("MAXVAL"))) + "~" + CommonHelper.urlEncodeSafe(rdAssetVal) + "~" + CommonHelper.urlEncodeSafe(linecost_s) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("RESULT2"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("RESULTLIST2"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("RESULT3"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("RESULTLIST3"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("PART2"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("PART3"))) + "~";
                        SessionManager sessionManager = PDroidApp.getSessionManager();
                        String message;
                        if (sessionManager.findPlacement("3P", "Classify").matchesLabel("y") && classifyEnabled) {
                            message = sMessage + CommonHelper.stripBrackets(repairCursor.getString(repairCursor.getColumnIndex("CLASSIFY"))) + "~";
                        } else {
                            message = sMessage + "~";
                        }

                        Placement assignCarPlacement = sessionManager.findPlacement("All", "AssignCAR");
                        if (assignCarPlacement != null) {
                            if (assignCarPlacement.getLabel().trim().equalsIgnoreCase("y") && carColumns) {
                                String cardEmp = repairCursor.getString(repairCursor.getColumnIndex("CAREMPID"));
                                String carDate = repairCursor.getString(repairCursor.getColumnIndex("CARDATE"));
                                message = message + CommonHelper.stripBrackets(cardEmp.trim()) + "~" + CommonHelper.stripBrackets(carDate.trim()) + "~";
                            } else {
                                Placement carDatePlc = sessionManager.findPlacement("3P", "CarDate1");
                                if (carDatePlc == null || !carDatePlc.getLabel().trim().equalsIgnoreCase("y") || !carColumns) {
                                    message = message + "~~";
                                } else {
                                    String carDate = repairCursor.getString(repairCursor.getColumnIndex("CARDATE"));
                                    message = message + "~" + CommonHelper.stripBrackets(carDate.trim()) + "~";
                                }
                            }
                        }

                        result = this.httpGet(baseUrl + endpoint + ".asp?sU=" + userId + "~" + CommonHelper.substituteChars(deviceId) + "~" + CommonHelper.substituteChars(deviceKey) + "~&s1=" + message, 600000, userName, password);
                        if (result.isSuccess()) {
                            if (repairCursor.getString(repairCursor.getColumnIndex("NEW")).compareToIgnoreCase("Y") == 0) {
                                RepairDetail.updateNewFlag(repairCursor.getString(repairCursor.getColumnIndex("IDDETAILS")), "3");
                            } else if (repairCursor.getString(repairCursor.getColumnIndex("NEW")).compareToIgnoreCase("M") == 0) {
                                RepairDetail.updateNewFlag(repairCursor.getString(repairCursor.getColumnIndex("IDDETAILS")), "4");
                            }
                        } else {
                            isAlert = true;
                        }

                        if (!repairCursor.moveToNext()) {
                            break;
                        }

                        ++counter;
                    }
                } else {
                    result = new OperationResult(true, "");
                }
            } catch (SQLiteException sqle) {
                result = new OperationResult(false, sqle.getLocalizedMessage());
            } finally {
                if (!repairCursor.isClosed()) {
                    repairCursor.close();
                }

                if (tirDb.isOpen()) {
                    tirDb.close();
                }

                db.close();
            }

            return isAlert ? new OperationResult(false, "isAlert") : result;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }
}
