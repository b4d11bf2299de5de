package app.sync2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import app.asset.CommonHelper;
import app.asset.RepairRecord;
import app.asset.TrpHydsStore;
import app.asset.TrsnStore;
import app.auth.OperationResult;
import app.inspection.DatabaseHelper;

public class SyncController {

    private static final String TEST_CONNECTION2_METHOD = "TestConnection2";
    private static final String TEST_CONNECTION_METHOD = "TestConnection";

    private OperationResult syncRepairOrders(String p1, String p2,
                                             String sKey, String sKeyRef,
                                             String userId, String userName, String password, String prodId) {
        OperationResult currentResults = new OperationResult();

        SQLiteOpenHelper controller = null;
        SQLiteDatabase dbTest = null;
        Cursor repairsCursor = null;
        controller = DatabaseHelper.getInstance();
        dbTest = controller.getReadableDatabase();

        String selectQuery = "";

        if (TrsnStore.getInstance().isVersionAtLeast743())
            selectQuery = "SELECT IFNULL(ID, '') AS ID, IFNULL(ASSET, '') AS ASSET, IFNULL(RTYPE, '') AS RTYPE, IFNULL(WORKDONE, '') AS WORKDONE, IFNULL(VENDOR, '') AS VENDOR, IFNULL(EMPLOYEE, '') AS EMPLOYEE, IFNULL(WORKORDER, '') AS WORKORDER, " +
                    "IFNULL(DESCR, '') AS DESCR, IFNULL(SDATE, '') AS SDATE, IFNULL(CDATE, '') AS CDATE, IFNULL(PRIORITY, '') AS PRIORITY, " +
                    "IFNULL(READING, '') AS READING, IFNULL(STIME, '') AS STIME, IFNULL(ETIME, '') AS ETIME, IFNULL(NEW, '') AS NEW, IFNULL(SLAVEWO, '') AS SLAVEWO, IFNULL(PONUM, '') AS PONUM, IFNULL(JOBNO, '') AS JOBNO, " +
                    "IFNULL(TEMPLATEID, '') AS TEMPLATEID, IFNULL(PWOSTATUS, '') AS PWOSTATUS, IFNULL(ASSIGNED, '') AS ASSIGNED, IFNULL(LOCID, '') AS LOCID, IFNULL([GROUP], '') AS [GROUP], IFNULL(TOOLNUMBER, '') AS TOOLNUMBER FROM TRREPAIR WHERE NEW = 'Y' or NEW = 'M'";
        else
            selectQuery = "SELECT IFNULL(ID, '') AS ID, IFNULL(ASSET, '') AS ASSET, IFNULL(RTYPE, '') AS RTYPE, IFNULL(WORKDONE, '') AS WORKDONE, IFNULL(VENDOR, '') AS VENDOR, IFNULL(EMPLOYEE, '') AS EMPLOYEE, IFNULL(WORKORDER, '') AS WORKORDER, " +
                    "IFNULL(DESCR, '') AS DESCR, IFNULL(SDATE, '') AS SDATE, IFNULL(CDATE, '') AS CDATE, IFNULL(PRIORITY, '') AS PRIORITY, " +
                    "IFNULL(READING, '') AS READING, IFNULL(STIME, '') AS STIME, IFNULL(ETIME, '') AS ETIME, IFNULL(NEW, '') AS NEW, IFNULL(SLAVEWO, '') AS SLAVEWO, IFNULL(PONUM, '') AS PONUM, IFNULL(JOBNO, '') AS JOBNO, " +
                    "IFNULL(TEMPLATEID, '') AS TEMPLATEID, IFNULL(PWOSTATUS, '') AS PWOSTATUS, IFNULL(ASSIGNED, '') AS ASSIGNED, IFNULL(LOCID, '') AS LOCID, IFNULL([GROUP], '') AS [GROUP] FROM TRREPAIR WHERE NEW = 'Y' or NEW = 'M'";

        repairsCursor = dbTest.rawQuery(selectQuery, null);

        boolean showAlert = false;
        try {
            if (repairsCursor.moveToFirst()) {
                for (int i = 0; i < repairsCursor.getCount(); i++) {
                    String vData = "";

                    vData = vData + CommonHelper.urlEncodeSafe(repairsCursor.getString(repairsCursor.getColumnIndex("ID"))) + "~" +
                            CommonHelper.urlEncodeSafe(repairsCursor.getString(repairsCursor.getColumnIndex("ASSET"))) + "~" +
                            CommonHelper.urlEncodeSafe(repairsCursor.getString(repairsCursor.getColumnIndex("RTYPE"))) + "~" +
                            CommonHelper.urlEncodeSafe(repairsCursor.getString(repairsCursor.getColumnIndex("WORKDONE"))) + "~" +
                            CommonHelper.urlEncodeSafe(repairsCursor.getString(repairsCursor.getColumnIndex("VENDOR"))) + "~" +
                            CommonHelper.urlEncodeSafe(repairsCursor.getString(repairsCursor.getColumnIndex("EMPLOYEE"))) + "~" +
                            CommonHelper.urlEncodeSafe(repairsCursor.getString(repairsCursor.getColumnIndex("WORKORDER"))) + "~" +
                            CommonHelper.urlEncodeSafe(repairsCursor.getString(repairsCursor.getColumnIndex("DESCR"))) + "~" +
                            CommonHelper.urlEncodeSafe(repairsCursor.getString(repairsCursor.getColumnIndex("SDATE"))) + "~" +
                            CommonHelper.urlEncodeSafe(repairsCursor.getString(repairsCursor.getColumnIndex("CDATE"))) + "~" +
                            CommonHelper.urlEncodeSafe(repairsCursor.getString(repairsCursor.getColumnIndex("PRIORITY"))) + "~" +
                            CommonHelper.urlEncodeSafe(repairsCursor.getString(repairsCursor.getColumnIndex("READING"))) + "~" +
                            CommonHelper.urlEncodeSafe(repairsCursor.getString(repairsCursor.getColumnIndex("STIME"))) + "~" +
                            CommonHelper.urlEncodeSafe(repairsCursor.getString(repairsCursor.getColumnIndex("ETIME"))) + "~" +
                            CommonHelper.urlEncodeSafe(repairsCursor.getString(repairsCursor.getColumnIndex("NEW"))) + "~" + "" + "~" +
                            CommonHelper.urlEncodeSafe(repairsCursor.getString(repairsCursor.getColumnIndex("JOBNO")))    + "~" +
                            CommonHelper.urlEncodeSafe(repairsCursor.getString(repairsCursor.getColumnIndex("PONUM"))) + "~" +
                            CommonHelper.urlEncodeSafe(repairsCursor.getString(repairsCursor.getColumnIndex("TEMPLATEID"))) + "~" +
                            CommonHelper.urlEncodeSafe(repairsCursor.getString(repairsCursor.getColumnIndex("PWOSTATUS"))) + "~";

                    if (TrsnStore.getInstance().isVersionAtLeast743()) {
                        vData = vData +
                                CommonHelper.urlEncodeSafe(repairsCursor.getString(repairsCursor.getColumnIndex("TOOLNUMBER"))) + "~";
                    }

                    String callURL = p1 + p2 + ".asp?sU=" + userId + "~" + CommonHelper.substituteChars(sKey) + "~" + CommonHelper.substituteChars(sKeyRef) + "~&s1=" + vData;
                    Log.e("CallURL:", callURL);
                    currentResults = httpGet(callURL, 600000, userName, password);

                    if (currentResults.isSuccess()) {
                        String newFlagValue = repairsCursor.getString(repairsCursor.getColumnIndex("NEW"));
                        if (newFlagValue.compareToIgnoreCase("Y") == 0)
                            RepairRecord.updateNewFlag(repairsCursor.getString(repairsCursor.getColumnIndex("ID")), "3");
                        else if (newFlagValue.compareToIgnoreCase("M") == 0)
                            RepairRecord.updateNewFlag(repairsCursor.getString(repairsCursor.getColumnIndex("ID")), "4");
                    } else if (currentResults.getMessage().toLowerCase().startsWith("not ok - asset not found") || currentResults.getMessage().toLowerCase().startsWith("not ok   asset not found")) {
                        currentResults.setMessage("");
                        currentResults.setSuccess(true);
                    } else
                        showAlert = true;

                    if (!repairsCursor.moveToNext())
                        break;
                }
            } else
                currentResults = new OperationResult(true, "");
        } catch (SQLiteException ex) {
            currentResults = new OperationResult(false, ex.getLocalizedMessage());
        } finally {
            if (!repairsCursor.isClosed()) {
                repairsCursor.close();
            }

            if (dbTest.isOpen()) {
                dbTest.close();
            }

            controller.close();
        }

        // Any unexpected server rejection takes precedence over the last result
        if (showAlert)
            return new OperationResult(false, "isAlert");

        return currentResults;
    }

    private OperationResult syncTrpHydsRecords(String p1, String p2,
                                               String sKey, String sKeyRef,
                                               String userId, String userName, String password, String prodId
    ) {

        OperationResult result = new OperationResult();

        SQLiteOpenHelper controller = null;
        SQLiteDatabase dbTest = null;
        Cursor cursTest = null;

        controller = DatabaseHelper.getInstance();
        dbTest = controller.getReadableDatabase();

        String mString = "SELECT IFNULL(TRPHYDS.TRPID, '') AS TRPID, IFNULL(TRPHYDS.TRPDate, '') AS DATE, IFNULL(TRPHYDS.TRPTime, '') AS TIME, IFNULL(TRPHYDS.TRPMYDR, '') AS MYDR, IFNULL(TRPHYDS.TRPOTDR, '') AS OTHERDR, IFNULL(TRPHYDS.TRPMYUID, '') AS MYUSERID, IFNULL(TRPHYDS.TRPOUID, '') AS OTHERUSERID, IFNULL(TRPHYDS.TRPDIST, '') AS DISTANCE, IFNULL(TRPHYDS.TRPOCOMP, '') AS COMPANYNAME, IFNULL(TRPHYDS.TRPLAT, '') AS LAT, IFNULL(TRPHYDS.TRPLONG, '') AS LONG, IFNULL(TRPHYDS.TRPSTATUS, '') AS STATUS, IFNULL(TRPHYDS.TROTHBEACON, '') AS OTHERBEACON, IFNULL(TRPHYDS.ExposeNum, '') AS EXPOSENUMBER  FROM TRPHYDS";

        cursTest = dbTest.rawQuery(mString, null);
        try {
            if (cursTest.moveToFirst()) {

                for (int i = 0; i < cursTest.getCount(); i++) {

                    String vData = CommonHelper.substituteChars(cursTest.getString(cursTest.getColumnIndex("DATE"))) + "~" +
                            CommonHelper.substituteChars(cursTest.getString(cursTest.getColumnIndex("TIME"))) + "~" +
                            CommonHelper.substituteChars(cursTest.getString(cursTest.getColumnIndex("MYDR"))) + "~" +
                            CommonHelper.substituteChars(cursTest.getString(cursTest.getColumnIndex("OTHERDR"))) + "~" +
                            CommonHelper.substituteChars(cursTest.getString(cursTest.getColumnIndex("MYUSERID")))    + "~" +
                            CommonHelper.substituteChars(cursTest.getString(cursTest.getColumnIndex("OTHERUSERID"))) + "~" +
                            CommonHelper.substituteChars(cursTest.getString(cursTest.getColumnIndex("DISTANCE"))) + "~" +
                            CommonHelper.substituteChars(cursTest.getString(cursTest.getColumnIndex("COMPANYNAME"))) + "~" +
                            CommonHelper.substituteChars(cursTest.getString(cursTest.getColumnIndex("LAT"))) + "~" +
                            CommonHelper.substituteChars(cursTest.getString(cursTest.getColumnIndex("LONG"))) + "~" +
                            CommonHelper.substituteChars(cursTest.getString(cursTest.getColumnIndex("STATUS"))) + "~" +
                            CommonHelper.substituteChars(cursTest.getString(cursTest.getColumnIndex("OTHERBEACON"))) + "~" +
                            CommonHelper.substituteChars(cursTest.getString(cursTest.getColumnIndex("EXPOSENUMBER"))) + "~";

                    String callURL = p1 + p2 + ".asp?sU=" + userId + "~" + CommonHelper.substituteChars(sKey) + "~" + CommonHelper.substituteChars(sKeyRef) + "~&s1=" + vData;

                    result = httpGet(callURL, 600000, userName, password);

                    if (!result.isSuccess()) {
                        break;
                    } else {
                        TrpHydsStore.deleteById(cursTest.getString(cursTest.getColumnIndex("TRPID")));
                    }

                    if (!cursTest.moveToNext()) {
                        break;
                    }
                }
            } else {
                result = new OperationResult(true, "");
            }
        } catch (SQLiteException ex) {
            result = new OperationResult(false, ex.getLocalizedMessage());
        } finally {
            if (!cursTest.isClosed()) {
                cursTest.close();
            }

            if (dbTest.isOpen()) {
                dbTest.close();
            }

            controller.close();
        }

        return result;

    }

}
