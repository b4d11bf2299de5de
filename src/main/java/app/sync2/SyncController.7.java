package app.sync2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import app.inspection.DatabaseHelper;
import app.auth.OperationResult;
import app.asset.CheckInRecord;
import app.asset.CommonHelper;
import app.asset.TrrmRecord;

public class SyncController {
    private static final int CONNECTION_TIMEOUT = 600000;

    private static String serviceUrl = "http://127.0.0.1/itrackw/ExampleWebService/ExampleService.asmx";
    private boolean done = false;
    private int progress;

    public enum RequestType {
        FETCH,
        SEND_UPDATE,
        SEND_IMAGES,
        SEND_ONE_IMAGE,
        CONFIG,
        FETCH_REF,
        FETCH_DBI,
        FETCH_CHANGE_DB,
        FETCH_WAITING_COUNT,
        SEND_UPDATE_FAST,
        FETCH_FAST,
        REQUEST_ACTIVATE,
        ELOG_CHECKIN,
        ELOG_CHECKOUT,
        ELOG_SENDALL
    }

    public enum SyncOrigin {
        Configuration,
        Wireless,
        Initalization,
        FetchDBI,
        FetchCount,
        ViewRepairDetail,
        RequestToActivate,
        Proximity,
        Elog
    }

    public interface SyncListener {
        void onRequestStarted(RequestType requestType);

        void onRequestFinished(RequestType requestType, OperationResult result, boolean flag);

        void onRequestProgress(RequestType requestType, int progress, String text);
    }

    private void startFastFetch() {
        done = false;
        new FetchTask(RequestType.FETCH_FAST).execute(new String[]{""});
    }

    private OperationResult sendCheckedOutRecords(final String connection, final String webserviceName, final String deviceID, final String deviceName, final String sWarehouse, final String user, final String password) {
        OperationResult result = new OperationResult();

        SQLiteOpenHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        final String sql = "SELECT IFNULL(TReLog.TRLID, '') AS TRLID, IFNULL(TReLog.PatronName, '') AS PATRON, IFNULL(TReLog.Partyof, '') AS PEOPLE, IFNULL(TReLog.LocName, '') AS LOCATION, IFNULL(TReLog.Patron2, '') AS PATRON2, IFNULL(TReLog.Parton3, '') AS PATRON3, IFNULL(TReLog.Parton4, '') AS PATRON4, IFNULL(TReLog.Patron5, '') AS PATRON5, IFNULL(TReLog.CellNum, '') AS PHONE, IFNULL(TReLog.CheckInDate, '') AS CHECKINDATE, IFNULL(TReLog.CheckInTime, '') AS CHECKINTIME, IFNULL(TReLog.CheckOutDate, '') AS CHECKOUTDATE, IFNULL(TReLog.CheckOutTime, '') AS CHECKOUTTIME, IFNULL(TReLog.SMSOK, '') AS SMSOK FROM TReLog WHERE TReLog.CheckOutDate != ''";

        Cursor dbCursor = database.rawQuery(sql, null);

        try {
            Boolean bSuccess = true;

            if (dbCursor.moveToFirst()) {
                for (int i = 0; i < dbCursor.getCount(); i++) {
                    final String sSendData = CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("TRLID"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("PATRON"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("PEOPLE"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("LOCATION"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("PHONE"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("PATRON2"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("PATRON3"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("PATRON4"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("PATRON5"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("CHECKINDATE"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("CHECKINTIME"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("SMSOK"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("CHECKOUTDATE"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("CHECKOUTTIME"))) + "~";

                    String strUrl = (connection + webserviceName + ".asp?sU=" + sWarehouse + "~" + CommonHelper.substituteChars(deviceID) + "~" + CommonHelper.substituteChars(deviceName) + "~&s1=" + sSendData);

                    result = httpGet(strUrl, CONNECTION_TIMEOUT, user, password);

                    if (!result.isSuccess()) {
                        bSuccess = false;
                        break;
                    } else {
                        final CheckInRecord checkInRecord = new CheckInRecord(dbCursor.getString(dbCursor.getColumnIndex("TRLID")));
                        checkInRecord.deleteRecord();
                    }

                    if (!dbCursor.moveToNext()) {
                        break;
                    }
                }
            }

            if (bSuccess) {
                result = new OperationResult(true, "");
            }
        } catch (SQLiteException e) {
            result = new OperationResult(false, e.getLocalizedMessage());
        } finally {
            if (!dbCursor.isClosed()) {
                dbCursor.close();
            }
            if (database.isOpen()) {
                database.close();
            }
            dbHelper.close();
        }

        return result;
    }

    private OperationResult findAlertRecords(final String connection, final String webserviceName, final String deviceID, final String deviceName, final String sWarehouse, final String user, final String password, final String sActivated) {
        OperationResult result = new OperationResult();
        String sSendData = "";
        Boolean isAlertDevice = false;

        SQLiteOpenHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        String sql = "SELECT IFNULL(TRRM3.DATA1, '') AS DATA1, IFNULL(TRRM3.DATA2, '') AS DATA2, IFNULL(TRRM3.DATA3, '') AS DATA3, IFNULL(TRRM3.DATA4, '') AS DATA4, IFNULL(TRRM3.DATA5, '') AS DATA5, IFNULL(TRRM3.DATA6, '') AS DATA6, IFNULL(TRRM3.DATA7, '') AS DATA7, IFNULL(TRRM3.DATA8, '') AS DATA8, IFNULL(TRRM3.DATA9, '') AS DATA9, IFNULL(TRRM3.DATA10, '') AS DATA10, IFNULL(TRRM3.IDLINK, '-1') AS IDLINK, IFNULL(TRRM3.WHICHTABLE, '') AS WHICHTABLE, IFNULL(TRRM3.NEW, '') AS NEW, IFNULL(MASSET.ASSET, '') AS LABELCODE FROM TRRM3 INNER JOIN MASSET ON TRRM3.IDLINK = MASSET.ASSET WHERE (TRRM3.WHICHTABLE = 'S') AND (TRRM3.NEW = 'Y' or TRRM3.NEW = 'M')";

        Cursor dbCursor = database.rawQuery(sql, null);
        try {
            if (dbCursor.moveToFirst()) {
                Boolean bProgressive = false;
                if (dbCursor.getCount() > 100) {
                    bProgressive = true;
                }

                for (int i = 0; i < dbCursor.getCount(); i++) {
                    if (bProgressive) {
                        reportProgress(75, "(" + i + "/" + dbCursor.getCount() + ")");
                    }

                    sSendData = CommonHelper.urlEncodeSafe(dbCursor.getString(dbCursor.getColumnIndex("WHICHTABLE"))) + "~"
                            + CommonHelper.urlEncodeSafe(dbCursor.getString(dbCursor.getColumnIndex("LABELCODE"))) + "~"
                            + CommonHelper.urlEncodeSafe(dbCursor.getString(dbCursor.getColumnIndex("DATA1"))) + "~"
                            + CommonHelper.urlEncodeSafe(dbCursor.getString(dbCursor.getColumnIndex("DATA2"))) + "~"
                            + CommonHelper.urlEncodeSafe(dbCursor.getString(dbCursor.getColumnIndex("DATA3"))) + "~"
                            + CommonHelper.urlEncodeSafe(dbCursor.getString(dbCursor.getColumnIndex("DATA4"))) + "~"
                            + CommonHelper.urlEncodeSafe(dbCursor.getString(dbCursor.getColumnIndex("DATA5"))) + "~"
                            + CommonHelper.urlEncodeSafe(dbCursor.getString(dbCursor.getColumnIndex("DATA6"))) + "~"
                            + CommonHelper.urlEncodeSafe(dbCursor.getString(dbCursor.getColumnIndex("DATA7"))) + "~"
                            + CommonHelper.urlEncodeSafe(dbCursor.getString(dbCursor.getColumnIndex("DATA8"))) + "~"
                            + CommonHelper.urlEncodeSafe(dbCursor.getString(dbCursor.getColumnIndex("DATA9"))) + "~"
                            + CommonHelper.urlEncodeSafe(dbCursor.getString(dbCursor.getColumnIndex("DATA10"))) + "~"
                            + CommonHelper.urlEncodeSafe(dbCursor.getString(dbCursor.getColumnIndex("NEW"))) + "~";

                    String strUrl = (connection + webserviceName + ".asp?sU=" + sWarehouse + "~" + CommonHelper.substituteChars(deviceID) + "~" + CommonHelper.substituteChars(deviceName) + "~&s1=" + sSendData);
                    result = httpGet(strUrl, CONNECTION_TIMEOUT, user, password);
                    if (result.isSuccess()) {
                        if (dbCursor.getString(dbCursor.getColumnIndex("NEW")).compareToIgnoreCase("Y") == 0) {
                            TrrmRecord.updateNewFlag(dbCursor.getString(dbCursor.getColumnIndex("IDLINK")), "3");
                        } else if (dbCursor.getString(dbCursor.getColumnIndex("NEW")).compareToIgnoreCase("M") == 0) {
                            TrrmRecord.updateNewFlag(dbCursor.getString(dbCursor.getColumnIndex("IDLINK")), "4");
                        }
                    } else {
                        isAlertDevice = true;
                    }

                    if (!dbCursor.moveToNext()) {
                        break;
                    }
                }
            } else {
                result = new OperationResult(true, "");
            }
        } catch (SQLiteException e) {
            result = new OperationResult(false, e.getLocalizedMessage());
        } finally {
            if (!dbCursor.isClosed()) {
                dbCursor.close();
            }
            if (database.isOpen()) {
                database.close();
            }
            dbHelper.close();
        }

        // Any failed upload marks the whole run as an alert
        if (isAlertDevice) {
            result = new OperationResult(false, "isAlert");
        }

        return result;
    }

    private OperationResult sendLogRecords(String connection, String webserviceName, String deviceID, String deviceName, String sWarehouse, String user, String password, boolean deleteCheckOut) {
        OperationResult result = new OperationResult();

        SQLiteOpenHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        String sql = deleteCheckOut
                ? "SELECT IFNULL(TReLog.TRLID, '') AS TRLID, IFNULL(TReLog.PatronName, '') AS PATRON, IFNULL(TReLog.Partyof, '') AS PEOPLE, IFNULL(TReLog.LocName, '') AS LOCATION, IFNULL(TReLog.Patron2, '') AS PATRON2, IFNULL(TReLog.Parton3, '') AS PATRON3, IFNULL(TReLog.Parton4, '') AS PATRON4, IFNULL(TReLog.Patron5, '') AS PATRON5, IFNULL(TReLog.CellNum, '') AS PHONE, IFNULL(TReLog.CheckInDate, '') AS CHECKINDATE, IFNULL(TReLog.CheckInTime, '') AS CHECKINTIME, IFNULL(TReLog.CheckOutDate, '') AS CHECKOUTDATE, IFNULL(TReLog.CheckOutTime, '') AS CHECKOUTTIME, IFNULL(TReLog.SMSOK, '') AS SMSOK FROM TReLog WHERE TReLog.CheckOutDate != ''"
                : "SELECT IFNULL(TReLog.TRLID, '') AS TRLID, IFNULL(TReLog.PatronName, '') AS PATRON, IFNULL(TReLog.Partyof, '') AS PEOPLE, IFNULL(TReLog.LocName, '') AS LOCATION, IFNULL(TReLog.Patron2, '') AS PATRON2, IFNULL(TReLog.Parton3, '') AS PATRON3, IFNULL(TReLog.Parton4, '') AS PATRON4, IFNULL(TReLog.Patron5, '') AS PATRON5, IFNULL(TReLog.CellNum, '') AS PHONE, IFNULL(TReLog.CheckInDate, '') AS CHECKINDATE, IFNULL(TReLog.CheckInTime, '') AS CHECKINTIME, IFNULL(TReLog.CheckOutDate, '') AS CHECKOUTDATE, IFNULL(TReLog.CheckOutTime, '') AS CHECKOUTTIME, IFNULL(TReLog.SMSOK, '') AS SMSOK FROM TReLog WHERE (TReLog.SMSOK = ''OR TReLog.SMSOK IS NULL)";

        Cursor dbCursor = database.rawQuery(sql, null);
        try {
            Boolean bSuccess = true;

            if (dbCursor.moveToFirst()) {
                for (int i = 0; i < dbCursor.getCount(); i++) {
                    String sSendData = CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("TRLID"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("PATRON"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("PEOPLE"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("LOCATION"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("PHONE"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("PATRON2"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("PATRON3"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("PATRON4"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("PATRON5"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("CHECKINDATE"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("CHECKINTIME"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("SMSOK"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("CHECKOUTDATE"))) + "~"
                            + CommonHelper.substituteChars(dbCursor.getString(dbCursor.getColumnIndex("CHECKOUTTIME"))) + "~";

                    final String strUrl = (connection + webserviceName + ".asp?sU=" + sWarehouse + "~" + CommonHelper.substituteChars(deviceID) + "~" + CommonHelper.substituteChars(deviceName) + "~&s1=" + sSendData);

                    result = httpGet(strUrl, CONNECTION_TIMEOUT, user, password);

                    if (!result.isSuccess()) {
                        bSuccess = false;
                        break;
                    } else {
                        final CheckInRecord checkInRecord = new CheckInRecord(dbCursor.getString(dbCursor.getColumnIndex("TRLID")));
                        if (deleteCheckOut) {
                            checkInRecord.deleteRecord();
                        } else {
                            String[] sArray = result.getMessage().split("~");

                            // The second field of the reply tells whether the text message went out
                            if (sArray.length > 1 && sArray[1] != null) {
                                if (sArray[1].equals("Text-Not-Sent")) {
                                    checkInRecord.updateSmsOk("0");
                                } else {
                                    checkInRecord.updateSmsOk("1");
                                }
                            }
                        }
                    }

                    if (!dbCursor.moveToNext()) {
                        break;
                    }
                }
            }
            if (bSuccess) {
                result = new OperationResult(true, "");
            }
        } catch (SQLiteException e) {
            result = new OperationResult(false, e.getLocalizedMessage());
        } finally {
            if (!dbCursor.isClosed()) {
                dbCursor.close();
            }
            if (database.isOpen()) {
                database.close();
            }
            dbHelper.close();
        }

        return result;
    }

}
