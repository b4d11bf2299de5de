package app.sync2;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import app.asset.CheckInRecord;
import app.asset.CommonHelper;
import app.asset.CompanyRecord;
import app.asset.UserSettings;
import app.asset.WorkerRepository;
import app.auth.LogoDownloader;
import app.auth.OperationResult;
import app.inspection.DatabaseHelper;
import app.net.RestClient;
import app.ui.list.FieldGroup;
import java.util.concurrent.ExecutionException;

public class SyncController {
    private static final int TIMEOUT_MS = 600000;
    private static String SERVICE_URL = "http://127.0.0.1/itrackw/AcmevueWebService/AcmevueService.asmx";
    private static final int SHORT_TIMEOUT_MS = 20000;
    private static final String UPLOAD_FILE_METHOD = "UploadFile";
    private static final String UPLOAD_FILE2_METHOD = "UploadFile2";
    private static final String TEST_CONNECTION_METHOD = "TestConnection";
    private static final String TEST_CONNECTION2_METHOD = "TestConnection2";
    private static final String SAVE_FILE_TO_DATABASE_METHOD = "SaveFileToDatabase";
    private static final String SAVE_FILE_TO_DATABASE2_METHOD = "SaveFileToDatabase2";
    private static final String DELETE_FILE_METHOD = "DeleteFile";
    private static final String DELETE_FILE2_METHOD = "DeleteFile2";
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private String LOG_TAG = "SyncData";
    private Activity activity = null;
    private UserSettings settings = null;
    private Stage currentMode = null;
    private String statusMessage = "";
    private int mode;
    private boolean done = false;
    private boolean busy = false;
    private boolean forceFetch = false;
    /**
     * Holds running status
     */
    private boolean running;

    private OperationResult sendRecord(String baseUrl, String action, String userId, String userPass, String recordType, String progressText, String urlStep, CheckInRecord record) {
        OperationResult operationResult = new OperationResult();
        String category = CommonHelper.substituteChars(record.getRecordId()) + '~' +
                CommonHelper.substituteChars(record.getPatronName()) + '~' +
                CommonHelper.substituteChars(record.getPartyOf()) + '~' +
                CommonHelper.substituteChars(record.getLocName()) + '~' +
                CommonHelper.substituteChars(record.getCellNum()) + '~' +
                CommonHelper.substituteChars(record.getPatron2()) + '~' +
                CommonHelper.substituteChars(record.getPatron3()) + '~' +
                CommonHelper.substituteChars(record.getPatron4()) + '~' +
                CommonHelper.substituteChars(record.getPatron5()) + '~' +
                CommonHelper.substituteChars(record.getCheckInDate()) + '~' +
                CommonHelper.substituteChars(record.getCheckInTime()) + '~' +
                CommonHelper.substituteChars(record.getSmsOk()) + '~' +
                CommonHelper.substituteChars(record.getCheckOutDate()) + '~' +
                CommonHelper.substituteChars(record.getCheckOutTime()) + '~';

        operationResult = httpGet(baseUrl + action + ".asp?sU=" + recordType + '~' +
                CommonHelper.substituteChars(userId) + '~' +
                CommonHelper.substituteChars(userPass) + "~&s1=" +
                category, TIMEOUT_MS, progressText, urlStep);
        if (operationResult.isSuccess()) {
            String[] values = operationResult.getMessage().split("~");
            if (values[1] != null) {
                if (values[1].equals("Text-Not-Sent")) {
                    record.updateSmsOk("0");
                } else {
                    record.updateSmsOk("1");
                }
            }
            operationResult = new OperationResult(true, "");
        }
        return operationResult;
    }

    private OperationResult httpGet(String urlName, int timeOut, String progressText, String useStep) {
        OperationResult operationResult = new OperationResult();
        Log.e("URL STEP [" + useStep + "]", urlName);
        try {
            RestClient restClient = new RestClient(urlName);
            if (restClient.isEnabled()) {
                restClient.request(RestClient.HttpMethod.HTTP_GET, timeOut);
                String resultCall = restClient.getResponseText();
                if (resultCall.charAt(0) >= 32 & resultCall.charAt(0) <= 126 && !resultCall.startsWith("<!")) {
                    resultCall = CommonHelper.reverseSubstituteChars(resultCall);
                    Log.i("CallResult", resultCall);
                    operationResult = new OperationResult(true, resultCall);
                } else {
                    resultCall = CommonHelper.reverseSubstituteChars(resultCall);
                    operationResult = new OperationResult(false, progressText + "(" + resultCall + ")");
                }
                if (!resultCall.toUpperCase().startsWith("OK")) {
                    String temp = "";
                    if ((operationResult.getMessage().trim().compareToIgnoreCase("") != 0)) {
                        temp = "(" + operationResult.getMessage() + ")";
                    }
                    operationResult = new OperationResult(false, useStep + temp + " ERROR: (" + resultCall + " | " + CommonHelper.substituteChars(resultCall) + ")");
                }
            } else {
                if (urlName.contains(".asp")) {
                    int pos = urlName.lastIndexOf(".asp");
                    urlName = urlName.substring(0, pos + 4);
                    operationResult = new OperationResult(false, CommonHelper.getSettingOrDefault("00362", "ERROR: The wireless directory is invalid.") + " (" + urlName + ")");
                } else {
                    operationResult = new OperationResult(false, CommonHelper.getSettingOrDefault("00362", "ERROR: The wireless directory is invalid.") + " (" + urlName + ")");
                }
            }
        } catch (Exception ex) {
            operationResult = new OperationResult(false, "PDroid: " + CommonHelper.getSettingOrDefault("00471", "Please try again.") + "(" + progressText + ")");
            ex.printStackTrace();
        }
        return operationResult;
    }

    private OperationResult sendWorkerRecords(String baseUrl, String action, String userId, String userPass, String recordType, String progressText, String urlStep, String message) {
        OperationResult operationResult = new OperationResult();
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sqlCommand = "SELECT IFNULL(WID, '') AS WID, IFNULL(WNUMBER, '') AS WNUMBER, IFNULL(WFIRST, '') AS WFIRST, IFNULL(WLAST, '') AS WLAST, IFNULL(WTEL, '') AS WTEL, " +
                "IFNULL(WDEPT, '') AS WDEPT, IFNULL(WLOC, '') AS WLOC, IFNULL(WDESC, '') AS WDESC, IFNULL(WMANAGER, '') AS WMANAGER, IFNULL(NEW, '') AS NEW, IFNULL(CALCNAME, '') AS CALCNAME FROM " +
                "TRWORKER WHERE NEW = 'Y' or NEW = 'M'";
        Cursor cursor = db.rawQuery(sqlCommand, null);
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    String category = "";
                    category = CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WID"))) + '~' +
                            CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WNUMBER"))) + '~' +
                            CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WFIRST"))) + '~' +
                            CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WLAST"))) + '~' +
                            CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WTEL"))) + '~' +
                            CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WDEPT"))) + '~' +
                            CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WLOC"))) + '~' +
                            CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WDESC"))) + '~' +
                            CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WMANAGER"))) + '~';
                    operationResult = httpGet(baseUrl + action + ".asp?sU=" + recordType + '~' +
                            CommonHelper.substituteChars(userId) + '~' +
                            CommonHelper.substituteChars(userPass) + "~&s1=" +
                            category, TIMEOUT_MS, progressText, urlStep);
                    if (operationResult.isSuccess()) {
                        // Mark the worker as sent: new records become 3, modified records become 4
                        if (cursor.getString(cursor.getColumnIndex("NEW")).compareToIgnoreCase("Y") == 0) {
                            WorkerRepository.setNewStatus(cursor.getString(cursor.getColumnIndex("WID")), "3");
                        } else {
                            if (cursor.getString(cursor.getColumnIndex("NEW")).compareToIgnoreCase("M") == 0) {
                                WorkerRepository.setNewStatus(cursor.getString(cursor.getColumnIndex("WID")), "4");
                            }
                        }
                    } else {
                        break;
                    }
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            } else {
                operationResult = new OperationResult(true, "");
            }
            return operationResult;
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            dbHelper.close();
        }
    }

    private OperationResult httpGetRaw(String urlName, int timeOut, String progressText, String useStep) {
        OperationResult operationResult = new OperationResult();
        try {
            RestClient restClient = new RestClient(urlName);
            if (restClient.isEnabled()) {
                restClient.request(RestClient.HttpMethod.HTTP_GET, timeOut);
                String resultCall = restClient.getResponseText();
                String processed = "";
                if (resultCall.charAt(0) >= 32 & resultCall.charAt(0) <= 126 && !resultCall.startsWith("<!")) {
                    resultCall = CommonHelper.reverseSubstituteChars(resultCall);
                    operationResult = new OperationResult(true, processed);
                } else {
                    resultCall = CommonHelper.reverseSubstituteChars(resultCall);
                    operationResult = new OperationResult(false, progressText + "(" + resultCall + ")");
                }
                if (!resultCall.toUpperCase().startsWith("OK")) {
                    String temp = "";
                    if ((operationResult.getMessage().trim().compareToIgnoreCase("") != 0)) {
                        temp = "(" + operationResult.getMessage() + ")";
                    }
                    processed = resultCall;
                    operationResult = new OperationResult(false, useStep + temp + " ERROR: (" + processed + " | " + CommonHelper.substituteChars(processed) + ")");
                } else {
                    operationResult = new OperationResult(true, resultCall);
                }
            } else {
                if (urlName.contains(".asp")) {
                    int pos = urlName.indexOf(".asp");
                    urlName = urlName.substring(0, pos + 4);
                    operationResult = new OperationResult(false, CommonHelper.getSettingOrDefault("00362", "ERROR: The wireless directory is invalid.") + " (" + urlName + ")");
                } else {
                    operationResult = new OperationResult(false, CommonHelper.getSettingOrDefault("00362", "ERROR: The wireless directory is invalid.") + " (" + urlName + ")");
                }
            }
        } catch (Exception e) {
            operationResult = new OperationResult(false, e.getMessage());
            e.printStackTrace();
        }

        return operationResult;
    }

    private OperationResult sendFetchRequest(String baseUrl, String action, String recordName, String userId, String userPass) {
        int instNo = 50;
        OperationResult operationResult = httpGet(baseUrl + action + ".asp?" + "sU=" + instNo + '~' +
                CommonHelper.substituteChars(recordName) + '~' +
                CommonHelper.substituteChars(userId) + "~&S1=" +
                userPass + "~", TIMEOUT_MS, userPass, "");
        return operationResult;
    }

    public static enum Stage {
        Configuration,
        Wireless,
        Initalization,
        FetchDBI,
        FetchCount,
        ViewRepairDetail,
        RequestToActivate,
        Proximity,
        Elog
    };

    public interface SyncListener {
        void onStarted(RequestType type);

        void onProgress(RequestType type, int step, String message);

        void onFinished(RequestType type, OperationResult result, boolean success);
    }

    public static enum RequestType {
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
    };

    public static Activity getActivity(SyncController controller) {
        return controller.activity;
    }

    /**
     * @return the progressId
     */
    public static int getProgressId(SyncController controller) {
        return controller.mode;
    }

    public static boolean isReady(SyncController controller) {
        return controller.ensureDirectories();
    }

    /**
     * @param mode the progress id to set
     */
    public static int setProgressId(SyncController controller, final int mode) {
        return controller.mode = mode;
    }

    public static String appendLog(SyncController controller, Object argLog) {
        return controller.LOG_TAG = controller.LOG_TAG + argLog;
    }

    public static OperationResult fetchDbiResult(SyncController controller) {
        return controller.sendCheckStatus();
    }

    public static OperationResult buildChangeResult(SyncController controller) {
        return (controller.sendAllUpdates());
    }

    public static OperationResult closeRepairDataWrapper(SyncController controller, String message) {
        return controller.closeRepairData(message);
    }

    public static OperationResult workerResultWrapper(SyncController controller, String recordType) {
        return controller.fetchDbiSala(recordType);
    }


    private OperationResult closeRepairData(String erroSendingUpdate) {
        Log.i(LOG_TAG, "Closing repair data.");
        OperationResult operationResult = null;
        LogoDownloader logoDownloader = new LogoDownloader();
        logoDownloader.loadSettings();
        reportProgress(90, "");
        String localSucess = CommonHelper.getSettingOrDefault("00473", "Sent updates successfully!");
        String localFailed = CommonHelper.getSettingOrDefault("00472", "Send updates failed");

        // Upload pending repair data, then clear the repair marker
        UserSettings settings = UserSettings.getInstance();
        if (settings.hasRepair()) {
            operationResult = uploadRepairs(logoDownloader.getBaseUrl(),
                    logoDownloader.getReportName(),
                    logoDownloader.getHeaderText(),
                    logoDownloader.getFooterText(),
                    "13",
                    "Server error 13",
                    "Step 15 failed...",
                    "Step 15 of 15...");

            if (operationResult.isSuccess()) {
                reportProgress(95, "");
                settings.updateColumn("WREPAIR", "");
                operationResult.setSuccess(true);
                if (erroSendingUpdate == null) {
                    operationResult.setMessage(localSucess);
                } else {
                    operationResult.setMessage(localSucess + "\n\n" + erroSendingUpdate);
                }
            } else {
                operationResult.setSuccess(false);
                if (erroSendingUpdate == null) {
                    operationResult.setMessage(localFailed + ": " + operationResult.getMessage());
                } else {
                    operationResult.setMessage(erroSendingUpdate + "\n" + localFailed + ": " + operationResult.getMessage());
                }
            }
        } else {
            operationResult = new OperationResult();
            operationResult.setSuccess(true);
            if (erroSendingUpdate == null) {
                operationResult.setMessage(localSucess);
            } else {
                operationResult.setMessage(localSucess + "\n\n" + erroSendingUpdate);
            }
        }

        return operationResult;
    }

    private OperationResult addEntry(boolean isForce) {
        OperationResult operationResult;
        LogoDownloader logoDownloader = new LogoDownloader();
        logoDownloader.loadSettings();
        operationResult = sendLogRecords(logoDownloader.getBaseUrl(), logoDownloader.getReportName(),
                logoDownloader.getHeaderText(),
                logoDownloader.getFooterText(),
                "72", "Server error 72",
                "Step 72 failed...", isForce);
        if (operationResult.isSuccess()) {
            reportProgress(100, "");
            operationResult = new OperationResult(true, CommonHelper.getSettingOrDefault("00617", "Entry added"));
        } else {
            operationResult = new OperationResult(false,
                    CommonHelper.getSettingOrDefault("00472", "Send updates failed") + ": " + operationResult.getMessage());
        }

        return operationResult;
    }

    public void setForceFetch(boolean forceFetch) {
        this.forceFetch = forceFetch;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void startRequest(RequestType type) {
        mode = CommonHelper.lockOrientation(activity, true, 0);
        switch (type) {
            case FETCH_FAST:
                startFastFetch();
                break;
            case FETCH: {
                if (currentMode == Stage.Proximity) {
                    CommonHelper.lockOrientation(activity, false, mode);
                    runProximityFetch();
                    break;
                }
                String message = CommonHelper.getSettingOrDefault("00153",
                        "This will replace all Acmevue data on your device with NEW data from the server.\nContinue?");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
                builder.setCancelable(false);
                builder.setMessage(message);
                builder.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CommonHelper.lockOrientation(getActivity(SyncController.this), false, getProgressId(SyncController.this));
                        beginFetch(SyncController.this);
                    }
                });
                builder.setNegativeButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CommonHelper.lockOrientation(getActivity(SyncController.this), false, getProgressId(SyncController.this));
                    }
                });
                if (!activity.isFinishing()) {
                    builder.show();
                }
                break;
            }
            case SEND_UPDATE: {
                if (currentMode == Stage.Proximity) {
                    CommonHelper.lockOrientation(activity, false, mode);
                    runProximitySend();
                    break;
                }
                String message = CommonHelper.getSettingOrDefault("00337",
                        "This will send all Acmevue data on your device to the server.\nContinue?");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
                builder.setCancelable(false);
                builder.setMessage(message);
                builder.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CommonHelper.lockOrientation(getActivity(SyncController.this), false, getProgressId(SyncController.this));
                        beginSendUpdate(SyncController.this);
                    }
                });
                builder.setNegativeButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CommonHelper.lockOrientation(getActivity(SyncController.this), false, getProgressId(SyncController.this));
                    }
                });
                if (!activity.isFinishing()) {
                    builder.show();
                }
                break;
            }
            case SEND_UPDATE_FAST:
                startFastSend();
                break;
            default:
                break;
        }
    }

    public void markRunning() {
        running = true;
    }

    public OperationResult fetchDbiSync(String dbi) {
        AsyncTask<String, Integer, OperationResult> task = new FetchTask(RequestType.FETCH_DBI, dbi);
        OperationResult operationResult = new OperationResult();
        try {
            operationResult = task.execute(new String[0]).get();
        } catch (InterruptedException | ExecutionException e) {
            operationResult = new OperationResult(false, "ERROR: Fetch DBI failed.");
        }
        return operationResult;
    }

    public void startCheckIn(CheckInRecord record) {
        new FetchTask(RequestType.ELOG_CHECKIN, record).execute("");
    }

    public void startCheckOut() {
        new FetchTask(RequestType.ELOG_CHECKOUT).execute("");
    }

    public void startSendAll(boolean isForce) {
        new FetchTask(RequestType.ELOG_SENDALL, false, isForce).execute("");
    }

    public void changeDatabase(CompanyRecord company, String selected, FieldGroup fields) {
        mode = CommonHelper.lockOrientation(activity, true, 0);
        String message = CommonHelper.getSettingOrDefault("00153",
                "This will replace all Acmevue data on your device with NEW data from the server.\nContinue?");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CommonHelper.lockOrientation(getActivity(SyncController.this), false, getProgressId(SyncController.this));
                new FetchTask(RequestType.FETCH_CHANGE_DB, company, selected, fields).execute("");
            }
        });
        builder.setNegativeButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CommonHelper.lockOrientation(getActivity(SyncController.this), false, getProgressId(SyncController.this));
            }
        });
        if (!activity.isFinishing()) {
            builder.show();
        }
    }

    public void startConfig(String server, String userId, String password) {
        new FetchTask(RequestType.CONFIG, server, userId, password).execute("");
    }

    public void fetchWaitingCount() {
        new FetchTask(RequestType.FETCH_WAITING_COUNT).execute();
    }

    public void startProximityFetch() {
        runProximityFetch();
    }

    public void fetchReferences() {
        new FetchTask(RequestType.FETCH_REF).execute();
    }

    public boolean hasColumn(String table, String column) {
        SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = null;
        boolean found;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            found = false;
            if (cursor.moveToFirst()) {
                do {
                    // Column 1 of table_info holds the column name
                    if (cursor.getString(1).equals(column)) {
                        found = true;
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            helper.close();
        }
        return found;
    }

    public boolean isForceFetch() {
        return forceFetch;
    }

    public void requestActivation(String server, String userId, String password, String option, String appData, String entry, String version) {
        new FetchTask(RequestType.REQUEST_ACTIVATE, server, userId, password, option, appData, entry, version).execute("");
    }

    public void clearRunning() {
        running = false;
    }

    public void sendImages() {
        new FetchTask(RequestType.SEND_IMAGES).execute();
    }

    public void sendOneImage() {
        new FetchTask(RequestType.SEND_ONE_IMAGE).execute();
    }
}
