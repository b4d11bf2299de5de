/*
 * Moves data between the device's SQLite tables and a server, sending rows as "~"-separated fields
 * in HTTP GET query strings and image files through SOAP calls. Public starters such as
 * startRequest lock the screen orientation, show a confirmation dialog where needed, and launch a
 * FetchTask whose doInBackground picks a private send or fetch routine by RequestType. Send
 * routines select rows flagged Y or M and send them one per request. On acceptance they move the
 * flag to 3 or 4, and row rejections become an "isAlert" result. Progress and completion reach the
 * SyncListener, and the instance shares mode, tag, done, running and message with its tasks.
 */
package app.sync2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.bratenix.init.PDroidApp;

import app.auth.DatabaseTransfer;
import app.auth.LogoDownloader;
import app.auth.OperationResult;
import app.core.data.store.TransferProvider;
import app.asset.CheckInRecord;
import app.asset.CommonHelper;
import app.asset.Placement;
import app.asset.TrsnStore;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.bratenix.R;

import app.asset.AssetRecord;
import app.asset.AttachmentDao;
import app.asset.AttachmentStore;
import app.asset.CompanyRecord;
import app.asset.CompanyStore;
import app.asset.FloorRecord;
import app.asset.GlobalSettings;
import app.asset.JobRecord;
import app.asset.LocationRecord;
import app.asset.Office;
import app.asset.PAliasList;
import app.asset.RepairDetail;
import app.asset.RepairRecord;
import app.asset.RequestPart;
import app.asset.TrpHydsStore;
import app.asset.TrrmRecord;
import app.asset.WorkerRepository;
import app.auth.DatabaseMerger;
import app.db.option.IntCallback;
import app.inspection.DatabaseHelper;
import app.net.RestClient;
import app.ui.list.FieldGroup;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

public class SyncController {
    /**
     * Second-variant SOAP method names, chosen when the secure flag is true; in that mode the
     * folder, login and company values also go through CommonHelper.substituteChars before being
     * sent.
     */
    private static final String SAVE_FILE_TO_DATABASE2_METHOD = "SaveFileToDatabase2";
    private static final String TEST_CONNECTION2_METHOD = "TestConnection2";
    private static final String UPLOAD_FILE2_METHOD = "UploadFile2";
    private static final String DELETE_FILE2_METHOD = "DeleteFile2";

    private static final String NAMESPACE = "http://tempuri.org/";
    /**
     * Static, so one value serves every controller. sendAllImages, sendFirstImage and
     * uploadAttachments overwrite it with the configured base URL plus the service path before any
     * image call, and sendSingleImage reads it. It therefore has to be set by one of those before
     * sendSingleImage runs.
     */
    private static String SERVICE_URL = "http://127.0.0.1/itrackw/BratenixWebService/BratenixService.asmx";
    public static String getServiceUrl() {
        return SERVICE_URL;
    }
    /**
     * Returns the value just stored so a caller can assign and use it in one expression.
     */
    public static String setServiceUrl(String url) {
        SERVICE_URL = url;
        return SERVICE_URL;
    }

    /**
     * First-variant SOAP names, used when the secure flag is false, as on the retry after a secure
     * upload answered something other than "ok".
     */
    private static final String TEST_CONNECTION_METHOD = "TestConnection";
    private static final String SAVE_FILE_TO_DATABASE_METHOD = "SaveFileToDatabase";
    private static final String UPLOAD_FILE_METHOD = "UploadFile";
    private static final String DELETE_FILE_METHOD = "DeleteFile";

    /**
     * Passed to onStarted and onFinished and switched on in FetchTask.doInBackground.
     * reportProgress always reports SEND_UPDATE whatever task is running, while onProgressUpdate
     * reports the task's own value.
     */
    public enum RequestType {
        FETCH, SEND_UPDATE, SEND_IMAGES, SEND_ONE_IMAGE, CONFIG, FETCH_REF, FETCH_DBI,
        FETCH_CHANGE_DB, FETCH_WAITING_COUNT, SEND_UPDATE_FAST, FETCH_FAST,
        REQUEST_ACTIVATE, ELOG_CHECKIN, ELOG_CHECKOUT, ELOG_SENDALL;
    }

    /**
     * Kept in currentMode. Proximity makes startRequest skip the confirmation dialogs and run the
     * fast fetch or fast send. Initalization makes REQUEST_ACTIVATE call activateUser instead of
     * sendActivationRequest.
     */
    public enum Stage {Configuration, Wireless, Initalization, FetchDBI, FetchCount, ViewRepairDetail,
        RequestToActivate, Proximity, Elog};

    /**
     * onStarted is called from onPreExecute, and onProgress from reportProgress through a
     * main-thread Handler or from onProgressUpdate. onFinished is called from onPostExecute, and
     * mode2 receives the task's cancelled flag, which for sends comes from forceFetch.
     */
    public interface SyncListener {
        public void onStarted(RequestType requestType);
        public void onProgress(RequestType requestType, int progress, String message);
        public void onFinished(RequestType requestType, OperationResult operationResult, boolean mode2);
    }

    private static final String TEMPURI_NAMESPACE = "http://tempuri.org/";
    /**
     * 600000 ms (1800000 / 3), ten minutes. It is the request timeout for RestClient and
     * HttpTransportSE. activateUser also receives it through its port parameter and uses it as the
     * timeout.
     */
    private static final int TIMEOUT_MS = 1800000 / 3;
    /**
     * Used only by requestRepairDetail, so the waiting-count lookup gives up after 20 seconds
     * instead of ten minutes.
     */
    private static final int SHORT_TIMEOUT_MS = 20000;
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Not final: appendLog concatenates onto it, so every SEND_UPDATE run lengthens it, e.g.
     * "SyncData" becomes "SyncDataSendUpdates" and then "SyncDataSendUpdatesSendUpdates".
     * closeRepairData logs under whatever value it has reached.
     */
    private String LOG_TAG = "SyncData";

    /**
     * Handed to FetchTask as its cancelled flag by sendUpdateAsync and sendUpdateFastAsync, and
     * from there to SyncListener.onFinished as mode2.
     */
    private boolean forceFetch = false;
    private Activity activity = null;
    private SyncListener listener;
    /**
     * Settings store taken from PDroidApp; confirmErase and startSync read it again before use, so
     * they work on the current instance.
     */
    private TrsnStore settings = null;
    /**
     * When true at onPostExecute, the listener gets a null RequestType. onPreExecute clears it, so
     * markRunning or setSending only matter if called after the task has started.
     */
    private boolean running;
    /**
     * Created lazily on the main looper by reportProgress, so listener.onProgress runs on the UI
     * thread even though the send routines run inside doInBackground.
     */
    private Handler handler;
    private Stage currentMode = null;
    /**
     * Status text written by FetchTask.notifyStatus from the background thread and read through
     * getMessage; confirmErase empties it before starting a fresh fetch.
     */
    private String message = "";

    /**
     * Holds the value CommonHelper.lockOrientation returned when locking; dialog buttons and
     * getProgressId hand it back when unlocking. Each new lock overwrites it: startRequest,
     * changeDatabase, the confirm dialogs and onPreExecute.
     */
    private int mode;

    /**
     * Optional reference for a custom server URL. When non-empty, sendAllUpdates and fetchNewData
     * pass it to buildCustomUrl. After the run, commitCustomUrl receives the outcome and the
     * reference is cleared: to "" after sending, to null after fetching.
     */
    private String tag = null;
    private TextView statusView = null;
    /**
     * done is set by the erase confirmation and makes requestLogin append "DEL~" to the login URL.
     * busy selects the login variant that puts the logo path in the port slot in fetchNewData and
     * fetchNewDataFast.
     */
    private boolean done = false, busy = false;
    /**
     * Same 600000 ms value as TIMEOUT_MS; the check-in log senders and findAlertRecords pass this
     * constant instead.
     */
    private static final int CONNECTION_TIMEOUT = 600000;
    /**
     * toHex indexes this table with a nibble from 0 to 15, so 10 maps to 'A' and 15 to 'F'.
     */
    public static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * This shorter constructor leaves tag and statusView null, so sends and fetches use the stored
     * server settings without a custom URL.
     */
    public SyncController(Activity activity, Stage startFunc, int mode, SyncListener listener) {
        this.settings = PDroidApp.getSettings();
        this.activity = activity;
        this.currentMode = startFunc;
        this.mode = mode;
        this.listener = listener;
    }

    /**
     * Also takes the custom URL reference that sendAllUpdates and fetchNewData pass to
     * buildCustomUrl, and a TextView that is only stored.
     */
    public SyncController(Activity activity, Stage stage, int mode, String tag, TextView statusView, SyncListener listener) {
        this.settings = PDroidApp.getSettings();
        this.activity = activity;
        this.currentMode = stage;
        this.mode = mode;
        this.tag = tag;
        this.statusView = statusView;
        this.listener = listener;
    }

    /**
     * Creates the data directory and its four subfolders; folders that already exist count as
     * success. mkdir does not create missing parents, which is why the data directory comes first.
     * isReady calls this, and doInBackground refuses every request when it returns false.
     */
    private boolean ensureDirectories() {
        boolean flag = true;
        String[] folders = new String[]{"pics", "signatures", "reports", "downloads"};

        //Ensure the data directory exists...
        File dataFolder = new File(PDroidApp.dataDirectory);
        // If the data directory is missing and cannot be made, flag is false before the loop and
        // no subfolder is tried.
        if (!dataFolder.exists())
            if (!dataFolder.mkdir())
                flag = false;

        //Ensure each subfolder exists...
        String dataSubfolder;
        // flag is part of the loop condition, so the first mkdir failure ends the loop; e.g. if
        // "signatures" fails, "reports" and "downloads" are never attempted.
        for (int i=0; flag && i<folders.length; i++) {
            dataSubfolder = PDroidApp.dataDirectory + File.separator + folders[i];
            dataFolder = new File(dataSubfolder);
            if (!dataFolder.exists()) {
                if (!dataFolder.mkdir())
                    flag = false;
            }
        }
        return flag;
    }

    /**
     * Returns the DatabaseTransfer that TransferProvider supplies; the static getDatabaseHelper
     * below exposes it.
     */
    private DatabaseTransfer getHelper() {
        DatabaseTransfer helper = TransferProvider.get();
        return helper;
    }

    /**
     * Static wrappers like this take the controller explicitly and reach a private member.
     * FetchTask and the anonymous dialog listeners call through them.
     */
    public static DatabaseTransfer getDatabaseHelper(SyncController param) {
        return (param.getHelper());
    }

    public static SyncListener getListener(SyncController param) {
        return (param.listener);
    }

    /**
     * Used by the ELOG_CHECKIN task with the record the task was built with.
     */
    public static OperationResult addEntry(SyncController param, CheckInRecord eLog) {
        return (param.doAddEntry(eLog));
    }

    /**
     * Sends one check-in record and then every log row whose SMSOK is still empty. The outcome
     * becomes a user message: "Entry added" on success, or "Send updates failed: " plus the
     * failing step's message. Arguments map by position: base URL, report name, header text and
     * footer text, then the fixed code "72" placed after sU=, then two labels that httpGet uses in
     * its error texts.
     */
    private OperationResult doAddEntry(CheckInRecord eLog) {
        boolean success = false;
        OperationResult ret = null;
        String errMsg;

        // A fresh LogoDownloader with loadSettings supplies base URL, report name, header and
        // footer text, as in every routine here that talks to the server.
        LogoDownloader logo = new LogoDownloader();
        logo.loadSettings();

        // The single record goes first through sendRecord; the batch below only runs when this
        // request was accepted.
        ret = sendRecord(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "72", "Server error 72", "Step 72 failed...", eLog);
        success = ret.isSuccess();

        if (success) {
            reportProgress(90, "");
            // With deleteCheckOut false, sendLogRecords selects rows with empty or null SMSOK and
            // sets SMSOK from each reply instead of deleting rows.
            ret = sendLogRecords(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "72", "Server error 72", "Step 72 failed...", false);
            success = ret.isSuccess();
        }

        if (success) {
            reportProgress(100, "");
            // User texts come from CommonHelper.getSettingOrDefault by key, with the given English
            // text as fallback.
            errMsg = CommonHelper.getSettingOrDefault("00617", "Entry added");
            ret = new OperationResult(true, errMsg);
        } else {
            // ret still holds the step that failed, so its message is appended after the colon.
            errMsg = CommonHelper.getSettingOrDefault("00472", "Send updates failed") + ": " + ret.getMessage();
            ret = new OperationResult(false, errMsg);
        }

        return ret;
    }

    /**
     * ELOG_SENDALL entry. flag is the task's fastMode and decides whether sendLogRecords deletes
     * checked-out rows (true) or only records SMSOK (false).
     */
    public static OperationResult runTask(SyncController param, boolean flag) {
        return (param.addEntry(flag));
    }

    public static OperationResult sendUpdates(SyncController param) {
        return (param.sendUpdatesSimple());
    }

    /**
     * Sends every log row with a non-empty CheckOutDate and deletes each one the server accepts.
     * sendCheckedOutRecords stops at the first rejection, so that row and later ones stay for the
     * next attempt. Success carries an empty message, and a failure is prefixed with the looked-up
     * "Send updates failed" text.
     */
    private OperationResult sendUpdatesSimple() {
        boolean success = false;
        OperationResult result = null;

        LogoDownloader logo = new LogoDownloader();
        logo.loadSettings();

        // Positional arguments: base URL, report name, header and footer text, the fixed code "72"
        // after sU=, and two error labels for httpGet.
        result = sendCheckedOutRecords(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "72", "Server error 72", "Step 72 failed...");

        success = result.isSuccess();

        if (success) {
            reportProgress(100, "");
            result = new OperationResult(true, "");
        } else {
            String errMsg = CommonHelper.getSettingOrDefault("00472", "Send updates failed") + ": " + result.getMessage();
            result = new OperationResult(false, errMsg);
        }

        return result;
    }

    /**
     * Uploads local changes in a fixed order: login, jobs, locations, floors, offices, workers,
     * assets, repair orders, repair detail lines, TRRM3 detail data, TRRM3 asset data, TRRM3
     * repair data, and, if enabled, part requests. Each step runs only if the previous one
     * succeeded or answered "isAlert", so row rejections let the chain continue while a hard
     * failure stops it. Any "isAlert" turns the final result into a failure asking to resend. A
     * work-marker column is cleared only after its step finished without an alert.
     */
    private OperationResult sendAllUpdates() {
        boolean success = false;
        // set when the server answers "isAlert": the steps go on, but the send counts as incomplete
        boolean alert = false;
        OperationResult ret = null;
        OperationResult result = null;

        LogoDownloader logo = new LogoDownloader();
        logo.loadSettings();
        // tag is the optional custom server reference; when present, buildCustomUrl makes every
        // step below use it instead of the stored URL.
        String sourceCode = tag;
        if ((sourceCode != null) && (!sourceCode.equals("")))
            logo.buildCustomUrl(tag);

        //Step 1: Log in...
        ret = postStep(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), logo.getReportTitle(), CommonHelper.substituteChars(logo.getContactInfo()), "", "Step 1 of 1...", "1");
        // The login is sent by postStep with the report title as the date-format setting and the
        // contact info in the contact slot. Only a plain success starts the chain; "isAlert" is
        // not accepted at this point.
        success = ret.isSuccess();

        if (success) {
            //Update progress...
            reportProgress(5, "");
            // WPART and WVENDOR are cleared right after login, before any rows are sent. The
            // markers below instead depend on their step's outcome.
            PDroidApp.getSettings().updateColumn("WPART", "");
            reportProgress(10, "");
            reportProgress(15, "");
            PDroidApp.getSettings().updateColumn("WVENDOR", "");

            ret = sendJobs(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "4", "Server error 4", "Step 3 failed...", "Step 3 of 15...");
            // "isAlert" means some rows were rejected while others may have been accepted, so the
            // chain goes on and later tables still upload.
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress(20, "");
            // The job step's result decides WJOB: an alert keeps the marker, a clean run clears
            // it.
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;
            else
                PDroidApp.getSettings().updateColumn("WJOB", "");

            // Locations go before floors because sendLocations calls FloorRecord.updateLocId with
            // the id from the server, and sendFloors skips any floor whose location has no id.
            ret = sendLocations(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "5", "Server error 5", "Step 4 failed...", "Step 4 of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress(30, "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;
            else
                PDroidApp.getSettings().updateColumn("WLOCATION", "");

            // Floors go before offices for the same reason: sendFloors calls Office.renameFloor
            // when a floor id changes, and sendOffices skips offices whose floor has no id.
            ret = sendFloors(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "6", "Server error 6", "Step 5 failed...", "Step 5 of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress(35, "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;
            else
                PDroidApp.getSettings().updateColumn("WFLOOR", "");

            // Offices use the fixed code "7" after sU=; their result decides WOFFICE in the next
            // block.
            ret = sendOffices(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "7", "Server error 7", "Step 6 failed...", "Step 6 of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress(40, "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;
            else
                PDroidApp.getSettings().updateColumn("WOFFICE", "");

            // sendWorkerRecords stops at the first rejected row and returns the server error
            // rather than "isAlert", so a worker failure ends the whole chain here. Workers have
            // no marker to clear.
            ret = sendWorkerRecords(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "29", "Server error 8", "Step 7 failed...", "Step 7 of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress(45, "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;

            // uploadAssets keeps going after a rejected asset and then reports "isAlert". A SQLite
            // error inside it is not caught there and propagates out of this method.
            ret = uploadAssets(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "8", "Server error 9", "Step 8 failed...", "Step 8 of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress(50, "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;
            else
                PDroidApp.getSettings().updateColumn("WASSET", "");
        }

        if (success) {
            //Update progress...
            reportProgress(55, "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;
        }

        if (success) {
            //Update progress...
            reportProgress(60, "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;

            // Inside syncRepairOrders, replies saying the asset was not found are turned into
            // success, so they neither stop the chain nor raise the alert.
            ret = syncRepairOrders(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "11", "Server error 11", "Step 11 failed...", "Step 11 of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress(65, "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;

            // Repair detail lines from TRRM2; this result decides the WTRRM2 marker in the next
            // block.
            ret = sendRepairRecords(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "12", "Server error 12", "Step 12 failed...", "Step 12 of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress(70, "");
            if (ret.getMessage().equalsIgnoreCase("isAlert")) {
                // On alert the WTRRM2 marker is saved through PDroidApp.saveSetting instead of
                // being cleared, so the pending detail lines stay marked for the next send.
                PDroidApp.saveSetting("WTRRM2");
                alert = true;
            }
            else
                PDroidApp.getSettings().updateColumn("WTRRM2", "");

            // TRRM3 rows tied to detail lines (WHICHTABLE D or T), each sent with its line's part,
            // action and description.
            ret = sendDataChanges(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "15", "Server error 13", "Step 13a failed...", "Step 13a of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress(75, "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;

            // TRRM3 rows tied to assets (WHICHTABLE S), each sent with the asset code.
            ret = findAlertRecords(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "51", "Server error 51", "Step 13b failed...", "Step 13b of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress(75, "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;

            // TRRM3 rows tied to repairs (WHICHTABLE R). Only this step's result decides WTRRM3,
            // but alerts from the two previous steps are already held in the alert flag.
            ret = sendRepairChanges(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "14", "Server error 14", "Step 13c failed...", "Step 13c of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress(80, "");
            if (ret.getMessage().equalsIgnoreCase("isAlert")) {
                PDroidApp.saveSetting("WTRRM3");
                alert = true;
            }
            else
                PDroidApp.getSettings().updateColumn("WTRRM3", "");

            // site inspections are only sent when that form setting is "y"
            Placement placement = PDroidApp.getSessionManager().findByScreenAndField("3P", "SiteInsp");
            // If the 3P/SiteInsp setting is missing or not "y", no request is made. ret is then
            // still the repair-changes result, so success is recomputed from the same value and
            // nothing changes.
            if (placement != null && placement.getLabel().trim().equalsIgnoreCase("y")) {
                ret = sendPartChanges(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "31", "Server error 16", "Step 16 failed...", "Step 16 of 15...");
            }
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress(85, "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;
        }

        //Compose message for display after processing
        if (alert) {
            // alert is checked before success, so a run in which every step ended with "isAlert"
            // still reports failure with the resend message.
            result = new OperationResult(false, CommonHelper.getSettingOrDefault("00631", "Sending Data did not complete. Please RESEND."));
        } else if (success) {
            reportProgress(90, "");
            result = new OperationResult(true, CommonHelper.getSettingOrDefault("00473", "Sent updates successfully!"));
        } else {
            // Reached when a step failed outright. ret is that step's result, e.g. a rejected
            // login gives "Send updates failed: " followed by the "Login failed(...) ERROR: (...)"
            // text from httpGet.
            String errMsg = CommonHelper.getSettingOrDefault("00472", "Send updates failed") + ": " + ret.getMessage();
            result = new OperationResult(false, errMsg);
        }

        //Clear active reference, if any...
        if (logo.isCustomUrlSet()) {
            // The custom URL is committed with the final outcome and the reference cleared, so the
            // next run without a new tag uses the stored settings.
            logo.commitCustomUrl(result.isSuccess());
            tag = "";
        }

        return result;
    }

    /**
     * SEND_UPDATE_FAST body: uploads all TRPHYDS rows one per request, deleting each accepted row,
     * and stops at the first rejection. The message is the looked-up success text, or "Send
     * updates failed: " plus that rejection.
     */
    private OperationResult sendPendingUpdates() {
        boolean success = false;
        OperationResult ret = null;
        OperationResult result = null;

        LogoDownloader logo = new LogoDownloader();
        logo.loadSettings();
        reportProgress(5, "");

        // Fixed code "63" goes after sU=; the two step texts only appear in httpGet's error
        // messages.
        ret = syncTrpHydsRecords(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "63", "Server error 63", "Step 63 failed...", "Step 1 of 1...");
        success = ret.isSuccess();

        if (success) {
            reportProgress(80, "");
        }

        if (success) {
            reportProgress(90, "");
            result = new OperationResult(true, CommonHelper.getSettingOrDefault("00473", "Sent updates successfully!"));
        } else {
            String errMsg = CommonHelper.getSettingOrDefault("00472", "Send updates failed") + ": " + ret.getMessage();
            result = new OperationResult(false, errMsg);
        }

        return result;
    }

    public static void startUpdate(SyncController param) {
        param.sendUpdateAsync();
    }

    /**
     * forceFetch becomes the task's cancelled flag and reaches the listener as mode2; fastMode is
     * false.
     */
    private void sendUpdateAsync() {
        FetchTask task = new FetchTask(RequestType.SEND_UPDATE, this.forceFetch, false);
        task.execute(new String[] {""});
    }

    private void sendUpdateFastAsync() {
        FetchTask task = new FetchTask(RequestType.SEND_UPDATE_FAST, this.forceFetch, false);
        task.execute(new String[] {""});
    }

    /**
     * Despite the wrapper name, this only opens the erase confirmation through confirmErase.
     * confirmDiscardUnsent calls it from its CONTINUE button.
     */
    public static void sendImages(SyncController param) {
        param.confirmErase();
    }

    /**
     * Runs startSync, which either warns about unsent data or starts a FETCH task at once.
     */
    public static void clearState(SyncController param) {
        param.startSync();
    }

    /**
     * runQuery and runCommand build the same request form, sU=50~a~b~&S1=code~, because
     * sendFetchRequest and postSimple differ only in parameter names.
     */
    public static OperationResult runQuery(SyncController param, String first, String second, String third, String fourth, String fifth) {
        return (param.sendFetchRequest(first, second, third, fourth, fifth));
    }

    public static OperationResult runCommand(SyncController param, String first, String second, String third, String fourth, String fifth) {
        return (param.postSimple(first, second, third, fourth, fifth));
    }

    /**
     * Posts to the main thread through the lazily created Handler, so listener.onProgress runs on
     * the UI thread even when called from doInBackground. Does nothing when no listener is set.
     * The type is always SEND_UPDATE, so progress from check-in sends carries the same label.
     * message is extra text such as "(3/120)".
     */
    private void reportProgress(final int progress, final String message) {
        if (listener != null) {
            if (handler == null)
                handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(RequestType.SEND_UPDATE, progress, message);
                }
            });
        }
    }

    /**
     * Builds sU=25~user~password~&s1=Repair~, with the two values passed through substituteChars,
     * and sends it with the ten-minute timeout. fetchDbiSala needs this request to succeed before
     * sending its own.
     */
    private OperationResult fetchDbiData(String baseUrl, String pageName, String userName, String password) {
        new OperationResult();
        String credentials = CommonHelper.substituteChars(userName) + "~" + CommonHelper.substituteChars(password) + "~";
        String query = "sU=25~" + credentials;
        String repairQuery = query + "&s1=Repair~";
        return httpGet(baseUrl + pageName + ".asp?" + repairQuery, TIMEOUT_MS, "Server error", "Connection to fetch DBI Sala Data failed...");
    }

    /**
     * Login request used by sendAllUpdates. The server-error text plus step number becomes
     * httpGet's progress text, and the looked-up "Login failed" text becomes its step label.
     */
    private OperationResult postStep(String baseUrl, String pageName, String userName, String password, String dateFormat,
            String contactInfo, String extra, String stepText, String stepNo) {
        new OperationResult();
        Date date = new Date();
        String credentials = CommonHelper.substituteChars(userName) + "~" + CommonHelper.substituteChars(password) + "~";
        String query = "sU=1~" + credentials;
        // month-first date when the format setting starts with "M"
        String dateText = (dateFormat.toUpperCase().trim().startsWith("M") ? new SimpleDateFormat("MMddyy")
                : new SimpleDateFormat("ddMMyy")).format(date);
        // Layout example: step "1" with empty extra gives
        // sU=1~<user>~<password>~1~<HH:mm:ss>~<date>~~<contact>~~. A format setting not starting
        // with "M" yields the ddMMyy date.
        return httpGet(baseUrl + pageName + ".asp?" + query + stepNo + "~" + new SimpleDateFormat("HH:mm:ss").format(date) + "~" + dateText + "~~"
                + (contactInfo.equalsIgnoreCase("") ? "" : contactInfo) + "~" + (extra.equalsIgnoreCase("") ? "" : extra) + "~", TIMEOUT_MS,
                CommonHelper.getSettingOrDefault("00446", "Server error") + " " + stepNo, CommonHelper.getSettingOrDefault("00447", "Login failed"));
    }

    /**
     * Static accessors for the status text that FetchTask.notifyStatus writes; setMessage returns
     * the stored value.
     */
    public static String getMessage(SyncController param) {  return param.message; }
    public static String setMessage(SyncController param, String value) {
        param.message = value;
        return param.message;
    }

    /**
     * Gives the anonymous dialog listeners the settings store; confirmErase's OK button clears all
     * work flags through it.
     */
    public static TrsnStore getAppState(SyncController param) {
        return param.settings;
    }

    /**
     * Custom URL reference accessors; fetchNewData clears it to null through setWorkOrder after
     * committing a custom URL.
     */
    public static String getWorkOrder(SyncController param) {
        return param.tag;
    }
    public static String setWorkOrder(SyncController param, String value) {
        param.tag = value;
        return param.tag;
    }

    public static boolean isBusy(SyncController param) {
        return param.busy;
    }

    /**
     * done accessors; confirmErase sets it true, startSync and startFastFetch reset it to false
     * before fetching.
     */
    public static boolean getDone(SyncController param) {
        return param.done;
    }

    public static boolean setDone(SyncController param, boolean value) {
        param.done = value;
        return param.done;
    }

    /**
     * running flag. onPreExecute sets it false through setSending, and onPostExecute reads it to
     * decide whether to pass the task type.
     */
    public static boolean getSending(SyncController param) {
        return param.running;
    }
    public static boolean setSending(SyncController param, boolean value) {
        param.running = value;
        return param.running;
    }

	/**
	 * Second pass over repair orders already sent. Rows whose NEW is 3 or 4, as syncRepairOrders
	 * sets them, and whose repair type is RC or MC send only their work order number; each
	 * accepted row moves to NEW 5. The loop stops at the first rejection and returns it. No
	 * matching rows gives success with an empty message. closeRepairData calls this only while the
	 * WREPAIR marker is set.
	 */
	private OperationResult uploadRepairs (String baseUrl, String scriptName, String account, String password, String userKey, String authUser, String authPassword, String reserved) {
	
	OperationResult result = new OperationResult();
	
	SQLiteOpenHelper helper = DatabaseHelper.getInstance();
	SQLiteDatabase db = helper.getReadableDatabase();
	
	Cursor cursor = db.rawQuery("SELECT IFNULL(ID, '') AS ID, IFNULL(WORKORDER, '') AS WORKORDER " +
			"FROM TRREPAIR WHERE (NEW='3' or NEW='4') and (RTYPE='RC' or RTYPE='MC') ", null);
	
	try {
		
		if ( cursor.moveToFirst() ) {
			
			for ( int i = 0; i < cursor.getCount(); i++) {
				
				// Only the work order is sent, through urlEncodeSafe and followed by "~"; userKey
				// ("13" from closeRepairData) goes after sU=.
				String fields = CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WORKORDER")));
				String url =  (baseUrl + scriptName) + ".asp?sU=" + userKey +"~" + CommonHelper.substituteChars(account) + "~" + CommonHelper.substituteChars(password) + "~" + "&s1=" + (fields + "~");
				result = httpGet(url, TIMEOUT_MS, authUser, authPassword);
				if (result.isSuccess() == true) {
					
					RepairRecord.updateNewFlag(cursor.getString(cursor.getColumnIndex("ID")),"5");
				} else {
					
					// Stopping here leaves this row and later ones at 3 or 4, so the next close
					// picks them up again.
					break;
				}
				if (cursor.moveToNext() == false) {
					break;
				}
			}
			
		} else {
			
			result = new OperationResult(true, "");
		} 
		
	} catch (SQLiteException e) {
		result = new OperationResult(false, e.getLocalizedMessage());
		
	} finally {
		
		// The shared helper from getInstance is closed at the end of each routine; the next
		// routine reopens the database through getReadableDatabase.
		if (!cursor.isClosed()) {
			cursor.close();
		}
		if (db.isOpen()) {
			db.close();
		}
		helper.close();
	}
	return result;
	}
	
	/**
	 * Shown before a fetch when unsent data exists. CONTINUE opens the erase confirmation, which
	 * asks again before clearing flags and fetching. CANCEL only unlocks the orientation. The
	 * dialog is not cancelable, so one of the two buttons has to be pressed to close it.
	 */
	private void confirmDiscardUnsent () {
	
	// The lock value returned here is stored in mode so both buttons can unlock with it.
	this.mode = CommonHelper.lockOrientation(this.activity, true, 0);
	
	String message = CommonHelper.getSettingOrDefault("00341", "New data and/or images still exist on this device. \n\nClick CONTINUE " +
			"to DELETE this data, or click CANCEL to go back and transmit the data.");
	androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.activity, R.style.AlertDialog_Red_Theme);
	
	builder.setCancelable(false);
	builder.setMessage(message);
	builder.setPositiveButton(CommonHelper.getSettingOrDefault("00053","CONTINUE"), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Opens the erase confirmation through the static wrapper; that dialog decides whether
			// the work flags are cleared and a fetch starts.
			SyncController.sendImages(SyncController.this);
			dialog.dismiss();
			CommonHelper.lockOrientation(SyncController.getActivity(SyncController.this), false, SyncController.getProgressId(SyncController.this));
		}
	});
	builder.setNegativeButton(CommonHelper.getSettingOrDefault("00016","CANCEL"), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			CommonHelper.lockOrientation(SyncController.getActivity(SyncController.this), false, SyncController.getProgressId(SyncController.this));
		}
	});
	
	if (!this.activity.isFinishing()) {
		builder.show();
	}
	}
	
	/**
	 * Uploads every asset row with CHANGED 1 or 2, one request per row, and marks accepted rows 3
	 * (from 1) or 4 (from 2). A rejected row does not stop the loop; afterwards the whole call
	 * returns "isAlert" even if later rows succeeded. When PDroidApp.isVersionSupported() is true,
	 * 25 more columns are selected and appended. There is no catch block: a SQLite error leaves
	 * this method after finally closes cursor and database.
	 */
	private OperationResult uploadAssets (String baseUrl, String scriptName, String account, String password, String userKey, String authUser, String authPassword, String reserved) {
	
	OperationResult result = new OperationResult();
	
	SQLiteOpenHelper helper = DatabaseHelper.getInstance();
	SQLiteDatabase db = helper.getReadableDatabase();
	
	Cursor cursor = null;
	boolean hasFailure = false;
	try {
		if (PDroidApp.isVersionSupported()) {
			// Every column is wrapped in IFNULL(...,''), so getString returns a string for each
			// column and the trim and length checks below see "" instead of null.
			cursor = db.rawQuery("SELECT IFNULL("+"MASSET.ASSET"+", '') AS ASSET," +
					" IFNULL("+"MASSET.OFFICE"+", '') AS OFFICE," +
					" IFNULL("+"MASSET.NAME"+", '') AS NAME," +
					" IFNULL("+"MASSET.JOB"+", '') AS JOB," +
					" IFNULL("+"MASSET.TOOL"+", '') AS TOOL," +
					" IFNULL("+"MASSET.DESCR"+", '') AS DESCR," +
					" IFNULL("+"MASSET.TOOLNUM"+", '') AS TOOLNUM," +
					" IFNULL("+"MASSET.PERBATCH"+", '') AS PERBATCH," +
					" IFNULL("+"MASSET.CHANGED"+", '') AS CHANGED," +
					" IFNULL("+"MASSET.AUDIT"+", '') AS AUDIT," +
					" IFNULL("+"MASSET.ASSETLINK"+", '') AS ASSETLINK," +
					" IFNULL("+"MASSET.NEWLABEL"+", '') AS NEWLABEL," +
					" IFNULL("+"MASSET.MAKE"+", '') AS MAKE," +
					" IFNULL("+"MASSET.MODEL"+", '') AS MODEL," +
					" IFNULL("+"MASSET.SERIAL"+", '') AS SERIAL," +
					" IFNULL("+"MASSET.BUYDATE"+", '') AS BUYDATE," +
					" IFNULL("+"MASSET.COMMENTS"+", '') AS COMMENTS," +
					" IFNULL("+"MASSET.ASSETNAME"+", '') AS ASSETNAME," +
					" IFNULL("+"MASSET.DEPRLIFE"+", '') AS DEPRLIFE," +
					" IFNULL("+"MASSET.ALAT"+", '') AS ALAT," +
					" IFNULL("+"MASSET.ALONG"+", '') AS ALONG," +
					" IFNULL("+"MASSET.DATESTART"+", '') AS DATESTART," +
					" IFNULL("+"MASSET.WORKERID"+", '') AS WORKERID," +
					" IFNULL("+"MASSET.EFFRENTDATE"+", '') AS EFFRENTDATE,"+
					" IFNULL("+"MASSET.STATE"+", '') AS STATE," +
					" IFNULL("+"MASSET.FED"+", '') AS FED," +
					" IFNULL("+"MASSET.ACCOUNT"+", '') AS ACCOUNT," +
					" IFNULL("+"MASSET.REFERENCENUMBER"+", '') AS REFERENCENUMBER," +
					" IFNULL("+"MASSET.PURCHASEPRICE"+", '') AS PURCHASEPRICE," +
					" IFNULL("+"MASSET.OFFRENTALNUMBER"+", '') AS OFFRENTALNUMBER," +
					" IFNULL("+"MASSET.OFFRENTALDATE"+", '') AS OFFRENTALDATE," +
					" IFNULL("+"MASSET.WARRANTYDESCR"+", '') AS WARRANTYDESCR," +
					" IFNULL("+"MASSET.WARRANTYEXPIRYDATE"+", '') AS WARRANTYEXPIRYDATE," +
					" IFNULL("+"MASSET.DEPRECIATIONMETHOD"+", '') AS DEPRECIATIONMETHOD," +
					" IFNULL("+"MASSET.SALVAGEVALUE"+", '') AS SALVAGEVALUE," +
					" IFNULL("+"MASSET.CURRENTVALUE"+", '') AS CURRENTVALUE," +
					" IFNULL("+"MASSET.REPAIRDESCRIPTION"+", '') AS REPAIRDESCRIPTION," +
					" IFNULL("+"MASSET.REPAIRDATE"+", '') AS REPAIRDATE," +
					" IFNULL("+"MASSET.ISSUEDATE"+", '') AS ISSUEDATE," +
					" IFNULL("+"MASSET.DATEDUEBACK"+", '') AS DATEDUEBACK," +
					" IFNULL("+"MASSET.DATERETURNED"+", '') AS DATERETURNED," +
					" IFNULL("+"MASSET.PONUM"+", '') AS PONUM," +
					" IFNULL("+"MASSET.WEEKLYCOST"+", '') AS WEEKLYCOST," +
					" IFNULL("+"MASSET.RENTALRATE"+", '') AS RENTALRATE," +
					" IFNULL("+"MASSET.PURCHASEREQ"+", '') AS PURCHASEREQ," +
					" IFNULL("+"MASSET.LENGTH"+", '') AS LENGTH," +
					" IFNULL("+"MASSET.WIDTH"+", '') AS WIDTH," +
					" IFNULL("+"MASSET.HIGHT"+", '') AS HIGHT," +
					" IFNULL("+"MASSET.WEIGHT"+", '') AS WEIGHT" +
					" FROM MASSET WHERE CHANGED = '1' or CHANGED = '2'", null);
		}
		else {
			cursor = db.rawQuery("SELECT IFNULL("+"MASSET.ASSET"+", '') AS ASSET," +
					" IFNULL("+"MASSET.OFFICE"+", '') AS OFFICE," +
					" IFNULL("+"MASSET.NAME"+", '') AS NAME," +
					" IFNULL("+"MASSET.JOB"+", '') AS JOB," +
					" IFNULL("+"MASSET.TOOL"+", '') AS TOOL," +
					" IFNULL("+"MASSET.DESCR"+", '') AS DESCR," +
					" IFNULL("+"MASSET.TOOLNUM"+", '') AS TOOLNUM," +
					" IFNULL("+"MASSET.PERBATCH"+", '') AS PERBATCH," +
					" IFNULL("+"MASSET.CHANGED"+", '') AS CHANGED," +
					" IFNULL("+"MASSET.AUDIT"+", '') AS AUDIT," +
					" IFNULL("+"MASSET.ASSETLINK"+", '') AS ASSETLINK," +
					" IFNULL("+"MASSET.NEWLABEL"+", '') AS NEWLABEL," +
					" IFNULL("+"MASSET.MAKE"+", '') AS MAKE," +
					" IFNULL("+"MASSET.MODEL"+", '') AS MODEL," +
					" IFNULL("+"MASSET.SERIAL"+", '') AS SERIAL," +
					" IFNULL("+"MASSET.BUYDATE"+", '') AS BUYDATE," +
					" IFNULL("+"MASSET.COMMENTS"+", '') AS COMMENTS," +
					" IFNULL("+"MASSET.ASSETNAME"+", '') AS ASSETNAME," +
					" IFNULL("+"MASSET.DEPRLIFE"+", '') AS DEPRLIFE," +
					" IFNULL("+"MASSET.ALAT"+", '') AS ALAT," +
					" IFNULL("+"MASSET.ALONG"+", '') AS ALONG," +
					" IFNULL("+"MASSET.DATESTART"+", '') AS DATESTART," +
					" IFNULL("+"MASSET.WORKERID"+", '') AS WORKERID," +
					" IFNULL("+"MASSET.EFFRENTDATE"+", '') AS EFFRENTDATE" +
					" FROM MASSET WHERE CHANGED = '1' or CHANGED = '2'",null);
		}
		if (cursor.moveToFirst()) {
			
			for (int i = 0; i < cursor.getCount(); i++) {
				
				// BUYDATE, DATESTART and EFFRENTDATE are sent as stored only when non-blank and at
				// least ten characters long. A six-character value, for instance, is replaced by
				// the fixed default string set here.
				String buyDate = "01/01/1900";
				
				String startDate = "01/01/1900";
				
				String effRentDate = "01/01/1900";
				
				if (cursor.getString(cursor.getColumnIndex("BUYDATE")).trim().equalsIgnoreCase("") == false && (cursor.getString(cursor.getColumnIndex("BUYDATE")).length() >= 10)) {
					buyDate = cursor.getString(cursor.getColumnIndex("BUYDATE"));
				}
				if (cursor.getString(cursor.getColumnIndex("DATESTART")).trim().equalsIgnoreCase("") == false && (cursor.getString(cursor.getColumnIndex("DATESTART")).length() >= 10)) {
					startDate = cursor.getString(cursor.getColumnIndex("DATESTART"));
				}
				if (cursor.getString(cursor.getColumnIndex("EFFRENTDATE")).trim().equalsIgnoreCase("") == false && (cursor.getString(cursor.getColumnIndex("EFFRENTDATE")).length() >= 10)) {
					effRentDate = cursor.getString(cursor.getColumnIndex("EFFRENTDATE"));
				}
				// Fields are joined with "~" in the order the server reads them, each through
				// urlEncodeSafe; the three dates use the checked values above.
				String fields = CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("ASSET"))) + "~" +
						CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("OFFICE"))) + "~" + CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("NAME"))) + "~" + CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("JOB"))) + "~" + CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("TOOL"))) + "~" +
								CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("DESCR"))) + "~" + CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("TOOLNUM"))) + "~" + CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("PERBATCH"))) + "~" + CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("CHANGED"))) + "~" +
								CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("AUDIT"))) + "~" + CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("ASSETLINK"))) + "~" + CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("NEWLABEL"))) + "~" + CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("MAKE"))) + "~" +
								CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("MODEL"))) + "~" + CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("SERIAL"))) + "~" + CommonHelper.urlEncodeSafe(buyDate) + "~" + CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("COMMENTS")))
								+ "~" + CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("ASSETNAME"))) + "~" +
								CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("DEPRLIFE"))) + "~" + CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("ALAT"))) + "~" + CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("ALONG"))) + "~" + CommonHelper.urlEncodeSafe(startDate) + "~" + CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WORKERID")))
								+ "~" + CommonHelper.urlEncodeSafe(effRentDate) + "~";
				// Same version check as the query, so the extra columns read here exist in the
				// cursor. PURCHASEPRICE, SALVAGEVALUE, CURRENTVALUE and WEEKLYCOST are trimmed
				// before encoding.
				if (PDroidApp.isVersionSupported()) {
					fields = fields +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("STATE")))+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("FED")))+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("ACCOUNT")))+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("REFERENCENUMBER")))+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("PURCHASEPRICE")).trim())+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("OFFRENTALNUMBER")))+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("OFFRENTALDATE"))) + "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WARRANTYDESCR")))+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WARRANTYEXPIRYDATE")))+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("DEPRECIATIONMETHOD")))+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("SALVAGEVALUE")).trim())+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("CURRENTVALUE")).trim())+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("REPAIRDESCRIPTION")))+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("REPAIRDATE"))) + "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("ISSUEDATE")))+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("DATEDUEBACK"))) + "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("DATERETURNED")))+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("PONUM")))+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WEEKLYCOST")).trim())+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("RENTALRATE")))+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("PURCHASEREQ")))+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("LENGTH")))+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WIDTH")))+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("HIGHT")))+ "~" +
							CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WEIGHT")))+ "~";
				}
				// userKey is the caller's fixed code ("8"). account and password go through
				// substituteChars, while the field block was already passed through urlEncodeSafe.
				String url =  (baseUrl + scriptName) + ".asp?sU=" + userKey +"~" + CommonHelper.substituteChars(account) + "~" + CommonHelper.substituteChars(password) + "~" + "&s1=" + fields;

				// The query string carries the credentials, so only the page is logged
				Log.i("CALL STEP 8",(baseUrl + scriptName) + ".asp");
				result = httpGet(url, TIMEOUT_MS, authUser, authPassword);
				if (result.isSuccess() == true) {
					
					// Moving 1 to 3 and 2 to 4 keeps the row out of the CHANGED 1/2 query on the
					// next send; rejected rows keep 1 or 2.
					if (cursor.getString(cursor.getColumnIndex("CHANGED")).compareToIgnoreCase("1") == 0) {
						
						AssetRecord.setChangedFlag(cursor.getString(cursor.getColumnIndex("ASSET")), "3");
					} else if (cursor.getString(cursor.getColumnIndex("CHANGED")).compareToIgnoreCase("2") == 0) {
						
						AssetRecord.setChangedFlag(cursor.getString(cursor.getColumnIndex("ASSET")), "4");
					}
				} else {
					
					hasFailure = true;
				}
				
				if (cursor.moveToNext() == false) {
					break;
				}
			} 
			
		} else {
			result = new OperationResult(true, "");
		}

	} finally {
		
		if (cursor != null) {
			cursor.close();
		}
		if (db.isOpen()) {
			db.close();
		}
		helper.close();
	}
	// The alert replaces whatever result the last row produced.
	if (hasFailure == true) {
		return new OperationResult(false, "isAlert");
	}
	return result;
	}

	////
	// Sending/Receiving for geodatabase update
	////
	private OperationResult sendFloors(String serviceURL, String functionName, String deviceID, String deviceName, String userName, String password, String session_id, String custom_filter){
			
		// Sends new (Y) or modified (M) floors whose location resolves through LocationRecord with
		// an id. Floors whose LOCID does not resolve are skipped without a request and keep their
		// flag for a later run. Accepted floors move to 3 or 4 and may take a new id from the
		// reply. Rejections are counted and become "isAlert" once every row has been tried.
		String sF = "";
		OperationResult opRes = new OperationResult();
		boolean errorsFound = false;
		
		SQLiteOpenHelper db_helper = DatabaseHelper.getInstance();
	    SQLiteDatabase db = db_helper.getReadableDatabase();
	    Cursor c0;
	    int i;
	    
	    String dl = "~";
	    
	    //Send a list of floors
	    sF = "SELECT " +
			"TRFLOOR.ID AS ID, " +
			"IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, " +
			"IFNULL(TRFLOOR.LOCID, '') AS LOCID, " +
			"IFNULL(TRFLOOR.NEW, '') AS NEW " +
			"FROM TRFLOOR " + 
			"WHERE NEW = 'Y' or NEW = 'M'";
		
		c0 = db.rawQuery(sF, null);
	    
	    try{
	    	
	    	if(c0.moveToFirst()) {
		    	for(i=0; i<c0.getCount(); i++){
		    		
		    		//Check the location.  If not found, then ignore the data
		    		LocationRecord loc = new LocationRecord(c0.getString(c0.getColumnIndex("LOCID")));
		    		// LocationRecord is looked up by the floor's local LOCID; its id goes in the
		    		// third field and the local LOCID goes last.
		    		String serverID = loc.getLocationId();
		    		
		    		if (loc.hasLocationId()) {
	    				
		    			// Fields: local ID, floor name, resolved location id, NEW flag, local
		    			// LOCID. In the request below, userName carries the step code "6", and
		    			// password and session_id are only httpGet's error labels.
		    			sF = 	
			    			CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("ID"))) + dl +
				    		CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("FLOOR"))) + dl +
				    		CommonHelper.urlEncodeSafe(serverID) + dl +
				    		CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("NEW"))) + dl +
				    		CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("LOCID"))) + dl;
					    
					    //Call the web service
					    opRes = httpGet(serviceURL + functionName + ".asp?sU=" + userName + "~"+ CommonHelper.substituteChars(deviceID) +"~" + CommonHelper.substituteChars(deviceName) + "~&s1=" + sF, TIMEOUT_MS, password, session_id);
					    
					    if (!opRes.isSuccess())
					    	errorsFound = true;
					    else{
					    	//The server returns the ID to be used !!!
					    	if (c0.getString(c0.getColumnIndex("NEW")).compareToIgnoreCase("Y") == 0) {
					    		FloorRecord.updateNewFlag (c0.getString(c0.getColumnIndex("ID")), "3");
					    	}
					    	else if (c0.getString(c0.getColumnIndex("NEW")).compareToIgnoreCase("M") == 0) {
					    		FloorRecord.updateNewFlag (c0.getString(c0.getColumnIndex("ID")), "4");
					    	}

				    		//Get the server ID
				    		String[] aRes = opRes.getMessage().split("~");
				    		// The reply is split on "~" and its second part is taken as the new
				    		// id. Java's split drops trailing empty strings, so "OK~57~done" gives
				    		// three parts and id "57", while "OK~57~" gives only two and no id
				    		// change is made.
				    		String s = "-1";
				    		
				    		if (aRes.length >= 3){
				    			if (aRes[1] != null){
				    				s = aRes[1];
				    			}
				    			// Office.renameFloor runs only when FloorRecord.updateId reports a
				    			// change, so offices follow the new floor id before sendOffices
				    			// resolves them.
				    			if (FloorRecord.updateId(c0.getString(c0.getColumnIndex("ID")), s)) {
		    						Office.renameFloor (c0.getString(c0.getColumnIndex("ID")), s);
				    			}
				    		}
					    }	    		
					}
		    		
		    		if (!c0.moveToNext()){ break; }
		    	}
	    	}else{
	    		opRes = new OperationResult(true, "");
	    	}

	    }finally{
	    	if (!c0.isClosed()){ c0.close(); }
		    if(db.isOpen()) { db.close();}
		    db_helper.close();
	    }
	    
	    // Set if there was any error sending the floors
	    if (errorsFound){
		    opRes = new OperationResult(false, "isAlert");
	    }
	    
	    return opRes;
	}

	/**
	 * Sends sU=50~<deviceID>~<deviceName>~&S1=<userName>~, with the first two passed through
	 * substituteChars, using the long timeout. The last argument carries a command code such as
	 * "1502" and also serves as httpGet's progress text.
	 */
	private OperationResult postSimple(String serviceURL, String functionName, String deviceID, String deviceName, String userName) {
		OperationResult res = httpGet(serviceURL + functionName + ".asp?sU=50~" + CommonHelper.substituteChars(deviceID) + "~" + CommonHelper.substituteChars(deviceName) + "~&S1=" + userName + "~", TIMEOUT_MS, userName, "");
		return res;
	}

	/**
	 * Sends new or modified TRJOB rows one per request, with fifteen fields joined by "~".
	 * Accepted rows move from Y to 3 or from M to 4. Rejected rows keep their flag, and the result
	 * becomes "isAlert" after every row has been tried. An empty table gives success with an empty
	 * message.
	 */
	private OperationResult sendJobs(String serviceURL, String functionName, String deviceID, String deviceName, String userName, String password, String session_id, String custom_filter){
	    
		String sJ = "";
		OperationResult opRes = new OperationResult();
		boolean errorsFound = false;
	    
		SQLiteOpenHelper db_helper = DatabaseHelper.getInstance();
	    SQLiteDatabase db = db_helper.getReadableDatabase();
	    Cursor c0;
	    int i;
	    
	    //Send a list of jobs
	    String dl = "~";
	    
	    sJ = "SELECT " +
	    		"IFNULL(TRJOB.JOB, '') AS JOB, " +
	    		"IFNULL(TRJOB.NAMES, '') AS NAMES, " +
	    		"IFNULL(TRJOB.JOBNAME, '') AS JOBNAME, " +
	    		"IFNULL(TRJOB.JOBADDR, '') AS JOBADDR, " +
	    		"IFNULL(TRJOB.JOBPHONE, '') AS JOBPHONE, " +
	    		"IFNULL(TRJOB.JOBCONTACT, '') AS JOBCONTACT, " +
	    		"IFNULL(TRJOB.BILLNOTES, '') AS BILLNOTES, " +
	    		"IFNULL(TRJOB.JOBZIP, '') AS JOBZIP, " +
	    		"IFNULL(TRJOB.NEW, '') AS NEW, " +
	    		"IFNULL(TRJOB.BILLTEL, '') AS BILLTEL, " +
	    		"IFNULL(TRJOB.BILLADDR, '') AS BILLADDR, " +
	    		"IFNULL(TRJOB.BILLCITY, '') AS BILLCITY, " +
	    		"IFNULL(TRJOB.BILLSTATE, '') AS BILLSTATE, " +
	    		"IFNULL(TRJOB.BILLZIP, '') AS BILLZIP, " +
	    		"IFNULL(TRJOB.BILLCOUNTR, '') AS BILLCOUNTR " +
	    		"FROM TRJOB " +
			    "WHERE NEW = 'Y' or NEW = 'M'";
	    
	    c0 = db.rawQuery(sJ, null);
	    
	    try{
		    
		    //Process all the jobs that have to be updated on the server
		    if (c0.moveToFirst()) {
			    for(i=0; i<c0.getCount(); i++){
			    	
			    	// userName later carries the step code "4"; each field goes through
			    	// urlEncodeSafe, including the NEW flag itself.
			    	sJ = CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("JOB"))) + dl +
			    			CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("NAMES"))) + dl +
			    			CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("JOBNAME"))) + dl +
			    			CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("JOBADDR"))) + dl +
			    			CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("JOBPHONE"))) + dl +
			    			CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("JOBCONTACT"))) + dl +
			    			CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("BILLNOTES"))) + dl +
			    			CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("JOBZIP"))) + dl +
			    			CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("NEW"))) + dl +
			    			CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("BILLTEL"))) + dl +
			    			CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("BILLADDR"))) + dl +
			    			CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("BILLCITY"))) + dl +
			    			CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("BILLSTATE"))) + dl +
			    			CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("BILLZIP"))) + dl +
			    			CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("BILLCOUNTR"))) + dl;
				    
				    //Call the web service
				    opRes = httpGet(serviceURL + functionName + ".asp?sU=" + userName + "~"+ CommonHelper.substituteChars(deviceID) +"~" + CommonHelper.substituteChars(deviceName) + "~&s1=" + sJ, TIMEOUT_MS, password, session_id);
				    // A rejected job keeps Y or M, so the next send tries it again.
				    if (!opRes.isSuccess()){
				    	errorsFound = true;
				    }else{
				    	//The server returns the ID to be used !!!
				    	if (c0.getString(c0.getColumnIndex("NEW")).compareToIgnoreCase("Y") == 0) {
				    		// Jobs are keyed by the JOB column, and no id is read back from the
				    		// reply, unlike floors and locations.
				    		JobRecord.updateNewFlag (c0.getString(c0.getColumnIndex("JOB")), "3");
				    	}
				    	else if (c0.getString(c0.getColumnIndex("NEW")).compareToIgnoreCase("M") == 0) {
				    		JobRecord.updateNewFlag (c0.getString(c0.getColumnIndex("JOB")), "4");
				    	}
				    }
				    
			    	if (!c0.moveToNext()){ break; }
			    }
			}else{
				opRes = new OperationResult(true, "");
			}	    
	    }finally{
	    	if (!c0.isClosed()){ c0.close(); }
		    if(db.isOpen()) { db.close();}
		    db_helper.close();
	    }
	    
	    // Set if there was any error sending the jobs
	    if (errorsFound){
		    opRes = new OperationResult(false, "isAlert");
	    }
	    
	    return opRes;
	    
	}


	/**
	 * Confirms a full erase before fetching. OK clears every work flag in the settings store and
	 * empties the status message. It then sets done so the login URL ends in "DEL~", unlocks the
	 * orientation and starts a FETCH task. CANCEL only unlocks.
	 */
	private void confirmErase() {
		settings = PDroidApp.getSettings();

		mode = CommonHelper.lockOrientation(activity, true, 0);

	    AlertDialog.Builder diag = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
	    diag.setCancelable(false);
	    diag.setMessage(CommonHelper.getSettingOrDefault("00340", "Are you sure? This will erase all Bratenix data from this device."));

	    diag.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"),
	        new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {

				    // Clears every work marker through the settings store; sendAllUpdates is where
				    // these markers are otherwise set or cleared step by step.
				    SyncController.getAppState(SyncController.this).updateAllWorkFlags("");

	            	dialog.dismiss();

	            	SyncController.setMessage(SyncController.this, "");
					SyncController.setDone(SyncController.this, true);
					CommonHelper.lockOrientation(SyncController.getActivity(SyncController.this), false, SyncController.getProgressId(SyncController.this));

              		// The fetch starts with done set, so requestLogin inside fetchNewData appends
              		// "DEL~".
              		new FetchTask(RequestType.FETCH).execute("");
	            }
	          });

        diag.setNegativeButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"),
	               new DialogInterface.OnClickListener() {
	                   @Override
	                   public void onClick(DialogInterface dialog, int whichButton) {
	                       dialog.dismiss();
		            		CommonHelper.lockOrientation(SyncController.getActivity(SyncController.this), false, SyncController.getProgressId(SyncController.this));
	                   }
	               });

	    if (!activity.isFinishing()) {
            diag.show();
        }
	}
	
	
	/**
	 * Sends new or modified locations together with the company id from CompanyStore. On
	 * acceptance the row is flagged 3 or 4. When the reply carries an id, LocationRecord.updateId
	 * replaces the local one and floors are updated to point at it. Rejected rows make the result
	 * "isAlert" after the loop.
	 */
	private OperationResult sendLocations(String serviceURL, String functionName, String deviceID, String deviceName, String userName, String password, String session_id, String custom_filter){
			
		CompanyStore companyInfo;
		String sL = "";
		String sCompanyId = "";
		OperationResult opRes = new OperationResult();
		boolean errorsFound = false;
		
		//Get the ID of the company
		companyInfo = new CompanyStore();
		// Without a stored company id the company field is sent empty.
		if (companyInfo.hasCompanyId())
			sCompanyId = companyInfo.getCompanyId();
		
		
		SQLiteOpenHelper db_helper = DatabaseHelper.getInstance();
	    SQLiteDatabase db = db_helper.getReadableDatabase();
	    Cursor c0;
	    int i;
	    
	    String dl = "~";
	    
	    //Send a list of locations
	    sL = "SELECT " + 
			"TRLOCATI.ID AS ID, " +
			"IFNULL(TRLOCATI.NAME, '') AS NAME, " +
			"IFNULL(TRLOCATI.ADDRESS, '') AS ADDRESS, " +
			"IFNULL(TRLOCATI.CITY, '') AS CITY, " +
			"IFNULL(TRLOCATI.NEW, '') AS NEW, " +
			"IFNULL(TRLOCATI.POSTAL, '') AS POSTAL, " +
			"IFNULL(TRLOCATI.LASTDATE, '') AS LASTDATE, " +
			"IFNULL(TRLOCATI.NUMWOS, '') AS NUMWOS, " +
			"IFNULL(TRLOCATI.TOPPRI, '') AS TOPPRI, " +
			"IFNULL(TRLOCATI.NUMWLESS, '') AS NUMWIRELESS, " +
			"IFNULL(TRLOCATI.LCONTACT1, '') AS LCONTACT1, " +
			"IFNULL(TRLOCATI.LTEL, '') AS LTEL, " +
			"IFNULL(TRLOCATI.LSTATE, '') AS LSTATE " +
			"FROM TRLOCATI " + 
			"WHERE NEW = 'Y' or NEW = 'M'";
			
		c0 = db.rawQuery(sL, null);
	    
	    try{
			
			//Process all the locations that have to be updated on the server
			if (c0.moveToFirst()) {
			    // Each request carries ID, NAME, ADDRESS, CITY, NEW, POSTAL, the company id,
			    // LCONTACT1, LTEL and LSTATE. LASTDATE, NUMWOS, TOPPRI and NUMWIRELESS are
			    // selected but not sent; userName is the step code "5".
			    for(i=0; i<c0.getCount(); i++){
			    	
			    	//Create a string with the location data
			    	sL = CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("ID"))) + dl +
			    		 CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("NAME"))) + dl + 
			    		 CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("ADDRESS"))) + dl +
			    		 CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("CITY"))) + dl +
			    		 CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("NEW"))) + dl +
			    		 CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("POSTAL"))) + dl +
			    		 CommonHelper.urlEncodeSafe(sCompanyId) + dl +
			    		 CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("LCONTACT1"))) + dl +
			    		 CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("LTEL"))) + dl +
			    		 CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("LSTATE"))) + dl;
			    	
			    	//Call the web service
					opRes = httpGet(serviceURL + functionName + ".asp?sU=" + userName + "~"+ CommonHelper.substituteChars(deviceID) +"~" + CommonHelper.substituteChars(deviceName) + "~&s1=" + sL, TIMEOUT_MS, password, session_id);

					// A rejected location keeps its flag and its local id, so floors linked to it
					// are skipped by sendFloors in the same run.
					if (!opRes.isSuccess()){
					 	errorsFound = true;
					}else{
					 	//The server returns the ID to be used!!!
					 	if (c0.getString(c0.getColumnIndex("NEW")).compareToIgnoreCase("Y") == 0) {
					 		LocationRecord.updateNewFlag (c0.getString(c0.getColumnIndex("ID")), "3");
					 	}
					 	else if (c0.getString(c0.getColumnIndex("NEW")).compareToIgnoreCase("M") == 0) {
					 		LocationRecord.updateNewFlag (c0.getString(c0.getColumnIndex("ID")), "4");
					 	}

					 	//The server ID is in the second part of the string 
					 	String[] aRes = opRes.getMessage().split("~");
					 	
					 	// Same reading as for floors: a reply with at least three "~" parts gives
					 	// its second part as the id, e.g. "OK~12~x" gives "12".
					 	String s = "-1";
					 	if (aRes.length >= 3){
					 		if (aRes[1] != null){
					 			s = aRes[1];
					 		}
					 		
	                        // FloorRecord.updateLocId runs only when updateId reports a change, so
	                        // floors sent in the next step resolve the new id.
	                        if (LocationRecord.updateId (c0.getString(c0.getColumnIndex("ID")), s)) {
	                        	FloorRecord.updateLocId (c0.getString(c0.getColumnIndex("ID")), s);
	                        }
					 	}				 	
					}	
					
			    	if (!c0.moveToNext()){ break; }
			    }
			}else{
				opRes = new OperationResult(true, "");
			}
	
		}finally{
			if (!c0.isClosed()){ c0.close(); }
			if(db.isOpen()) { db.close();}
			db_helper.close();
		}
		
	    // Set if there was any error sending the locations
	    if (errorsFound){
		    opRes = new OperationResult(false, "isAlert");
	    }
	    
		return opRes;
	}
	
	/**
	 * Sends new or modified offices, identified by LABEL, which is also selected as ID. An office
	 * is sent only when its FLOOR resolves to a FloorRecord with an id; others are skipped and
	 * keep their flag. Accepted rows move to 3 or 4 by label, and any rejection makes the result
	 * "isAlert".
	 */
	private OperationResult sendOffices(String serviceURL, String functionName, String deviceID, String deviceName, String userName, String password, String session_id, String custom_filter){
		
		String sO = "";
		OperationResult opRes = new OperationResult();
		boolean errorsFound = false;
		
		SQLiteOpenHelper db_helper = DatabaseHelper.getInstance();
	    SQLiteDatabase db = db_helper.getReadableDatabase();
	    Cursor c0;
	    int i;
	    
	    String dl = "~";
	    
	    //Send a list of offices
	    sO = "SELECT " +
    		 "IFNULL(TROFFICE.LABEL, '') AS ID, " +
    		 "IFNULL(TROFFICE.NAME, '') AS NAME, " +
    		 "IFNULL(TROFFICE.ONUMBER, '') AS ONUMBER, " +
    		 "IFNULL(TROFFICE.DESCR, '') AS DESCR, " +
    		 "IFNULL(TROFFICE.FLOOR, '') AS FLOOR, " +
    		 "IFNULL(TROFFICE.LABEL, '') AS LABEL, " +
    		 "IFNULL(TROFFICE.NEW, '') AS NEW " +
    		 "FROM TROFFICE " + 
    		 "WHERE NEW = 'Y' or NEW = 'M'";
		
		c0 = db.rawQuery(sO, null);
	    
	    try{
			
			//Process all the offices that have to be updated on the server
			if (c0.moveToFirst()) {
			    for(i=0; i<c0.getCount();i++){
			    	
			    	//Check the floor.  If not found, then ignore the data
			    	FloorRecord floor = new FloorRecord(c0.getString(c0.getColumnIndex("FLOOR")));
		    		// FloorRecord is looked up by the office's local FLOOR value, which sendFloors
		    		// may already have renamed.
		    		String serverID = floor.getId();
	    		
		    		if (floor.hasId()) {
		    			// Order: name, number, description, resolved floor id, label, NEW flag,
		    			// then the local FLOOR value.
		    			sO = 	
		    				CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("NAME"))) + dl +
		    				CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("ONUMBER"))) + dl +
		    				CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("DESCR"))) + dl +
		    				CommonHelper.urlEncodeSafe(serverID) + dl +
				    		CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("LABEL"))) + dl +
		    				CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("NEW"))) + dl +
				    		CommonHelper.urlEncodeSafe(c0.getString(c0.getColumnIndex("FLOOR"))) + dl;
					    
					    //Call the web service
					    opRes = httpGet(serviceURL + functionName + ".asp?sU=" + userName + "~"+ CommonHelper.substituteChars(deviceID) +"~" + CommonHelper.substituteChars(deviceName) + "~&s1=" + sO, TIMEOUT_MS, password, session_id);
					    if (!opRes.isSuccess()){
					    	errorsFound = true;
					    }else{
					    	if (c0.getString(c0.getColumnIndex("NEW")).compareToIgnoreCase("Y") == 0) {
					    		// The status is set by label, since TROFFICE rows are read here
					    		// without a separate numeric key.
					    		Office.setStatusByLabel (c0.getString(c0.getColumnIndex("ID")), "3");
					    	}
					    	else if (c0.getString(c0.getColumnIndex("NEW")).compareToIgnoreCase("M") == 0) {
					    		Office.setStatusByLabel (c0.getString(c0.getColumnIndex("ID")), "4");
					    	}
					    }	    		
		    		}
		    		
		    		if (!c0.moveToNext()){ break; }
			    }
			}else{
				opRes = new OperationResult(true, "");
			}
	
	    }finally{
	    	if (!c0.isClosed()){ c0.close(); }
		    if(db.isOpen()) { db.close();}
		    db_helper.close();
	    }
	    
	    // Set if there was any error sending the offices
	    if (errorsFound){
		    opRes = new OperationResult(false, "isAlert");
	    }
	    
		return opRes;
	}

    /**
     * Sends new or modified repair orders. When isVersionAtLeast743 is true, TOOLNUMBER is
     * selected and appended as the last field. Accepted rows move to 3 or 4. A rejection whose
     * text contains "not ok - asset not found", or the variant with spaces, counts as success and
     * leaves the flag, so the row is tried again next time. Other rejections set showAlert and the
     * loop continues.
     */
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

        // Both queries pick rows with NEW Y or M; TOOLNUMBER is read below only under the same
        // version check, so the cursor always has it when read.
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

                    // Field order: ID, ASSET, RTYPE, WORKDONE, VENDOR, EMPLOYEE, WORKORDER, DESCR,
                    // the two dates, PRIORITY, READING, the two times, NEW, an always-empty field,
                    // JOBNO, PONUM, TEMPLATEID and PWOSTATUS. SLAVEWO, ASSIGNED, LOCID and GROUP
                    // are selected but not sent.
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

                    // userId here is the step code "11"; sKey and sKeyRef are the header and
                    // footer texts, passed through substituteChars.
                    String callURL = p1 + p2 + ".asp?sU=" + userId + "~" + CommonHelper.substituteChars(sKey) + "~" + CommonHelper.substituteChars(sKeyRef) + "~&s1=" + vData;
                    // Only the script URL is logged, leaving the query string out of the log.
                    Log.e("CallURL:", p1 + p2 + ".asp");
                    currentResults = httpGet(callURL, TIMEOUT_MS, userName, password);

                    // httpGet reports success only for replies starting with "OK", so any other
                    // server wording reaches the branches below.
                    if (currentResults.isSuccess()) {
                        String newFlagValue = repairsCursor.getString(repairsCursor.getColumnIndex("NEW"));
                        if (newFlagValue.compareToIgnoreCase("Y") == 0)
                            RepairRecord.updateNewFlag(repairsCursor.getString(repairsCursor.getColumnIndex("ID")), "3");
                        else if (newFlagValue.compareToIgnoreCase("M") == 0)
                            RepairRecord.updateNewFlag(repairsCursor.getString(repairsCursor.getColumnIndex("ID")), "4");
                    } else if (currentResults.getMessage().toLowerCase().contains("not ok - asset not found") || currentResults.getMessage().toLowerCase().contains("not ok   asset not found")) {
                        // httpGet puts the server text into its error message, so the lowercase
                        // contains test sees the server wording. A reply "NOT OK - Asset not
                        // found" thus matches, and the result becomes a success with an empty
                        // message.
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
            // A SQLite error ends the loop; it is returned unless an earlier row already set
            // showAlert.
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

    /**
     * Uploads every TRPHYDS row, with no flag filter, using thirteen fields passed through
     * substituteChars rather than urlEncodeSafe. Each accepted row is deleted by TRPID, which is
     * not itself sent. The loop stops at the first rejection and returns it, leaving that row and
     * later ones for the next send. An empty table gives success.
     */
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

        // TRPID is selected only so the row can be deleted once accepted.
        String mString = "SELECT IFNULL(TRPHYDS.TRPID, '') AS TRPID, IFNULL(TRPHYDS.TRPDate, '') AS DATE, IFNULL(TRPHYDS.TRPTime, '') AS TIME, IFNULL(TRPHYDS.TRPMYDR, '') AS MYDR, IFNULL(TRPHYDS.TRPOTDR, '') AS OTHERDR, IFNULL(TRPHYDS.TRPMYUID, '') AS MYUSERID, IFNULL(TRPHYDS.TRPOUID, '') AS OTHERUSERID, IFNULL(TRPHYDS.TRPDIST, '') AS DISTANCE, IFNULL(TRPHYDS.TRPOCOMP, '') AS COMPANYNAME, IFNULL(TRPHYDS.TRPLAT, '') AS LAT, IFNULL(TRPHYDS.TRPLONG, '') AS LONG, IFNULL(TRPHYDS.TRPSTATUS, '') AS STATUS, IFNULL(TRPHYDS.TROTHBEACON, '') AS OTHERBEACON, IFNULL(TRPHYDS.ExposeNum, '') AS EXPOSENUMBER  FROM TRPHYDS";

        cursTest = dbTest.rawQuery(mString, null);
        try {
            if (cursTest.moveToFirst()) {

                for (int i = 0; i < cursTest.getCount(); i++) {

                    // Field order: date, time, the two DR values, the two user ids, distance,
                    // company name, latitude, longitude, status, other beacon and expose number.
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

                    // userId is the step code "63"; sKey and sKeyRef are the header and footer
                    // texts.
                    String callURL = p1 + p2 + ".asp?sU=" + userId + "~" + CommonHelper.substituteChars(sKey) + "~" + CommonHelper.substituteChars(sKeyRef) + "~&s1=" + vData;

                    result = httpGet(callURL, TIMEOUT_MS, userName, password);

                    if (!result.isSuccess()) {
                        break;
                    } else {
                        // Deleting right after acceptance means a later rejection does not resend
                        // rows already accepted.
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

    // Uploads every new or modified repair-detail row one request at a time and flags each row the server accepted.
    private OperationResult sendRepairRecords(String baseUrl, String endpoint, String deviceId, String deviceKey, String userId, String userName, String password, String extraArg) {
        try {
            OperationResult result = new OperationResult();
            // The CAR fields are sent only when both columns exist. hasColumn opens and closes its
            // own helper, so this check runs before the shared database is opened below.
            boolean carColumns = hasColumn("TRRM2", "CARDate") && hasColumn("TRRM2", "CAREMPID");
            String basicQuery;
            String fullQuery;
            if (carColumns) {
                fullQuery = "SELECT IFNULL(TRRM2.IDDETAILS, '') AS IDDETAILS, IFNULL(TRRM2.ID, '') AS TRREPAIRID, IFNULL(TRRepair.WORKORDER, '') AS WORKORDER, IFNULL(TRRM2.COST, '') AS COST, IFNULL(TRRM2.QTY, '') AS QTY, IFNULL(TRRM2.PART, '') AS PART, IFNULL(TRRM2.ACTION, '') AS ACTION, IFNULL(TRRM2.DETAILS, '') AS DETAILS, IFNULL(TRRM2.DESCR, '') AS DESCR, IFNULL(TRRM2.NEW, '') AS NEW, IFNULL(TRRM2.ESTQTY, '') AS ESTQTY, IFNULL(TRRM2.RESULT, '') AS RESULT, IFNULL(TRRM2.EMPID, '') AS EMPID, IFNULL(TRRM2.RESULTDATE, '') AS RESULTDATE, IFNULL(TRRM2.RESULTTIME, '') AS RESULTTIME, IFNULL(TRRM2.RESULTLIST, '') AS RESULTLIST, IFNULL(TRRM2.QTYISSUED, '') AS QTYISSUED, IFNULL(TRRM2.DATEISSUED, '') AS DATEISSUED, IFNULL(TRRM2.TIMEISSUED, '') AS TIMEISSUED, IFNULL(TRRM2.MINVAL, '') AS MINVAL, IFNULL(TRRM2.MAXVAL, '') AS MAXVAL, IFNULL(TRRM2.RDASSET, '') AS RDASSET, IFNULL(TRRM2.LINECOST, '') AS LINECOST, IFNULL(TRRM2.RESULT2, '') AS RESULT2, IFNULL(TRRM2.RESULTLIST2, '') AS RESULTLIST2, IFNULL(TRRM2.RESULT3, '') AS RESULT3, IFNULL(TRRM2.RESULTLIST3, '') AS RESULTLIST3, IFNULL(TRRM2.PART2, '') AS PART2, IFNULL(TRRM2.PART3, '') AS PART3, IFNULL(TRRM2.CLASSIFY, '') AS CLASSIFY, IFNULL(TRRM2.CAREMPID, '') AS CAREMPID, IFNULL(TRRM2.CARDate, '') AS CARDATE FROM TRRM2 INNER JOIN TRRepair ON TRRM2.ID = TRRepair.ID WHERE TRRM2.NEW = 'Y' or TRRM2.NEW = 'M'";
                basicQuery = "SELECT IFNULL(TRRM2.IDDETAILS, '') AS IDDETAILS, IFNULL(TRRM2.ID, '') AS TRREPAIRID, IFNULL(TRRepair.WORKORDER, '') AS WORKORDER, IFNULL(TRRM2.COST, '') AS COST, IFNULL(TRRM2.QTY, '') AS QTY, IFNULL(TRRM2.PART, '') AS PART, IFNULL(TRRM2.ACTION, '') AS ACTION, IFNULL(TRRM2.DETAILS, '') AS DETAILS, IFNULL(TRRM2.DESCR, '') AS DESCR, IFNULL(TRRM2.NEW, '') AS NEW, IFNULL(TRRM2.ESTQTY, '') AS ESTQTY, IFNULL(TRRM2.RESULT, '') AS RESULT, IFNULL(TRRM2.EMPID, '') AS EMPID, IFNULL(TRRM2.RESULTDATE, '') AS RESULTDATE, IFNULL(TRRM2.RESULTTIME, '') AS RESULTTIME, IFNULL(TRRM2.RESULTLIST, '') AS RESULTLIST, IFNULL(TRRM2.QTYISSUED, '') AS QTYISSUED, IFNULL(TRRM2.DATEISSUED, '') AS DATEISSUED, IFNULL(TRRM2.TIMEISSUED, '') AS TIMEISSUED, IFNULL(TRRM2.MINVAL, '') AS MINVAL, IFNULL(TRRM2.MAXVAL, '') AS MAXVAL, IFNULL(TRRM2.RDASSET, '') AS RDASSET, IFNULL(TRRM2.LINECOST, '') AS LINECOST, IFNULL(TRRM2.RESULT2, '') AS RESULT2, IFNULL(TRRM2.RESULTLIST2, '') AS RESULTLIST2, IFNULL(TRRM2.RESULT3, '') AS RESULT3, IFNULL(TRRM2.RESULTLIST3, '') AS RESULTLIST3, IFNULL(TRRM2.PART2, '') AS PART2, IFNULL(TRRM2.PART3, '') AS PART3, IFNULL(TRRM2.CAREMPID, '') AS CAREMPID, IFNULL(TRRM2.CARDate, '') AS CARDATE FROM TRRM2 INNER JOIN TRRepair ON TRRM2.ID = TRRepair.ID WHERE TRRM2.NEW = 'Y' or TRRM2.NEW = 'M'";
            } else {
                fullQuery = "SELECT IFNULL(TRRM2.IDDETAILS, '') AS IDDETAILS, IFNULL(TRRM2.ID, '') AS TRREPAIRID, IFNULL(TRRepair.WORKORDER, '') AS WORKORDER, IFNULL(TRRM2.COST, '') AS COST, IFNULL(TRRM2.QTY, '') AS QTY, IFNULL(TRRM2.PART, '') AS PART, IFNULL(TRRM2.ACTION, '') AS ACTION, IFNULL(TRRM2.DETAILS, '') AS DETAILS, IFNULL(TRRM2.DESCR, '') AS DESCR, IFNULL(TRRM2.NEW, '') AS NEW, IFNULL(TRRM2.ESTQTY, '') AS ESTQTY, IFNULL(TRRM2.RESULT, '') AS RESULT, IFNULL(TRRM2.EMPID, '') AS EMPID, IFNULL(TRRM2.RESULTDATE, '') AS RESULTDATE, IFNULL(TRRM2.RESULTTIME, '') AS RESULTTIME, IFNULL(TRRM2.RESULTLIST, '') AS RESULTLIST, IFNULL(TRRM2.QTYISSUED, '') AS QTYISSUED, IFNULL(TRRM2.DATEISSUED, '') AS DATEISSUED, IFNULL(TRRM2.TIMEISSUED, '') AS TIMEISSUED, IFNULL(TRRM2.MINVAL, '') AS MINVAL, IFNULL(TRRM2.MAXVAL, '') AS MAXVAL, IFNULL(TRRM2.RDASSET, '') AS RDASSET, IFNULL(TRRM2.LINECOST, '') AS LINECOST, IFNULL(TRRM2.RESULT2, '') AS RESULT2, IFNULL(TRRM2.RESULTLIST2, '') AS RESULTLIST2, IFNULL(TRRM2.RESULT3, '') AS RESULT3, IFNULL(TRRM2.RESULTLIST3, '') AS RESULTLIST3, IFNULL(TRRM2.PART2, '') AS PART2, IFNULL(TRRM2.PART3, '') AS PART3, IFNULL(TRRM2.CLASSIFY, '') AS CLASSIFY FROM TRRM2 INNER JOIN TRRepair ON TRRM2.ID = TRRepair.ID WHERE TRRM2.NEW = 'Y' or TRRM2.NEW = 'M'";
                basicQuery = "SELECT IFNULL(TRRM2.IDDETAILS, '') AS IDDETAILS, IFNULL(TRRM2.ID, '') AS TRREPAIRID, IFNULL(TRRepair.WORKORDER, '') AS WORKORDER, IFNULL(TRRM2.COST, '') AS COST, IFNULL(TRRM2.QTY, '') AS QTY, IFNULL(TRRM2.PART, '') AS PART, IFNULL(TRRM2.ACTION, '') AS ACTION, IFNULL(TRRM2.DETAILS, '') AS DETAILS, IFNULL(TRRM2.DESCR, '') AS DESCR, IFNULL(TRRM2.NEW, '') AS NEW, IFNULL(TRRM2.ESTQTY, '') AS ESTQTY, IFNULL(TRRM2.RESULT, '') AS RESULT, IFNULL(TRRM2.EMPID, '') AS EMPID, IFNULL(TRRM2.RESULTDATE, '') AS RESULTDATE, IFNULL(TRRM2.RESULTTIME, '') AS RESULTTIME, IFNULL(TRRM2.RESULTLIST, '') AS RESULTLIST, IFNULL(TRRM2.QTYISSUED, '') AS QTYISSUED, IFNULL(TRRM2.DATEISSUED, '') AS DATEISSUED, IFNULL(TRRM2.TIMEISSUED, '') AS TIMEISSUED, IFNULL(TRRM2.MINVAL, '') AS MINVAL, IFNULL(TRRM2.MAXVAL, '') AS MAXVAL, IFNULL(TRRM2.RDASSET, '') AS RDASSET, IFNULL(TRRM2.LINECOST, '') AS LINECOST, IFNULL(TRRM2.RESULT2, '') AS RESULT2, IFNULL(TRRM2.RESULTLIST2, '') AS RESULTLIST2, IFNULL(TRRM2.RESULT3, '') AS RESULT3, IFNULL(TRRM2.RESULTLIST3, '') AS RESULTLIST3, IFNULL(TRRM2.PART2, '') AS PART2, IFNULL(TRRM2.PART3, '') AS PART3 FROM TRRM2 INNER JOIN TRRepair ON TRRM2.ID = TRRepair.ID WHERE TRRM2.NEW = 'Y' or TRRM2.NEW = 'M'";
            }

            // When isVersionAtLeast634 is true, the query with CLASSIFY is used, otherwise the one
            // without. CLASSIFY is read below only when classifyEnabled is true, so it is always
            // present when read.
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
                        // Progress stays at 65 with a row counter, e.g. "(0/12)" for the first of
                        // twelve lines. The counter is incremented after moveToNext, so it counts
                        // lines already passed.
                        this.reportProgress(65, "(" + counter + "/" + repairCursor.getCount() + ")");
                        String rdAssetVal = repairCursor.getString(repairCursor.getColumnIndex("RDASSET"));
                        String qty = repairCursor.getString(repairCursor.getColumnIndex("QTY"));
                        String linecost_s = repairCursor.getString(repairCursor.getColumnIndex("LINECOST"));
                        // Any RDASSET value not exactly seven characters long, and null, becomes
                        // seven zeros; e.g. "12345" is replaced while "AB12345" is sent as is.
                        if (rdAssetVal != null && rdAssetVal.length() != 7) {
                            rdAssetVal = "0000000";
                        } else if (rdAssetVal == null) {
                            rdAssetVal = "0000000";
                        }

                        // Twenty-eight fields in server order, ending with PART3; QTY, RDASSET and
                        // LINECOST use the locals read above. TRREPAIRID is selected but not sent.
                        String sMessage = CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("IDDETAILS"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("WORKORDER"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("COST"))) + "~" + CommonHelper.urlEncodeSafe(qty) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("PART"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("ACTION"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("DETAILS"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("DESCR"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("NEW"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("ESTQTY"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("RESULT"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("EMPID"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("RESULTDATE"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("RESULTTIME"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("RESULTLIST"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("QTYISSUED"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("DATEISSUED"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("TIMEISSUED"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("MINVAL"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("MAXVAL"))) + "~" + CommonHelper.urlEncodeSafe(rdAssetVal) + "~" + CommonHelper.urlEncodeSafe(linecost_s) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("RESULT2"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("RESULTLIST2"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("RESULT3"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("RESULTLIST3"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("PART2"))) + "~" + CommonHelper.urlEncodeSafe(repairCursor.getString(repairCursor.getColumnIndex("PART3"))) + "~";
                        PAliasList sessionManager = PDroidApp.getSessionManager();
                        String message;
                        // CLASSIFY, passed through stripBrackets, is appended only when the
                        // 3P/Classify setting matches "y" and the version supports it; otherwise
                        // an empty field keeps the field count the same.
                        if (sessionManager.findByScreenAndField("3P", "Classify").matchesLabel("y") && classifyEnabled) {
                            message = sMessage + CommonHelper.stripBrackets(repairCursor.getString(repairCursor.getColumnIndex("CLASSIFY"))) + "~";
                        } else {
                            message = sMessage + "~";
                        }

                        Placement assignCarPlacement = sessionManager.findByScreenAndField("All", "AssignCAR");
                        // The CAR block depends on the All/AssignCAR setting. "y" with both
                        // columns present sends CAREMPID and CARDATE. Otherwise, a 3P/CarDate1
                        // setting of "y" with the columns present sends an empty employee field
                        // plus the date; anything else sends two empty fields. When AssignCAR is
                        // absent, nothing is appended.
                        if (assignCarPlacement != null) {
                            if (assignCarPlacement.getLabel().trim().equalsIgnoreCase("y") && carColumns) {
                                String cardEmp = repairCursor.getString(repairCursor.getColumnIndex("CAREMPID"));
                                String carDate = repairCursor.getString(repairCursor.getColumnIndex("CARDATE"));
                                message = message + CommonHelper.stripBrackets(cardEmp.trim()) + "~" + CommonHelper.stripBrackets(carDate.trim()) + "~";
                            } else {
                                Placement carDatePlc = sessionManager.findByScreenAndField("3P", "CarDate1");
                                if (carDatePlc == null || !carDatePlc.getLabel().trim().equalsIgnoreCase("y") || !carColumns) {
                                    message = message + "~~";
                                } else {
                                    String carDate = repairCursor.getString(repairCursor.getColumnIndex("CARDATE"));
                                    message = message + "~" + CommonHelper.stripBrackets(carDate.trim()) + "~";
                                }
                            }
                        }

                        // userId is the step code "12"; deviceId and deviceKey are the header and
                        // footer texts passed through substituteChars.
                        result = this.httpGet(baseUrl + endpoint + ".asp?sU=" + userId + "~" + CommonHelper.substituteChars(deviceId) + "~" + CommonHelper.substituteChars(deviceKey) + "~&s1=" + message, TIMEOUT_MS, userName, password);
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

            // One rejected line makes the whole step "isAlert", even when the last line was
            // accepted.
            return isAlert ? new OperationResult(false, "isAlert") : result;
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

	/**
	 * Sends part requests from TRRM2PART whose T2PNEW is Y, M or D in any letter case. On
	 * acceptance, RequestPart.updateStatus sets "1" for Y, "2" for M and "7" for D. Rejections do
	 * not stop the loop, and any rejection makes the final result "isAlert". sendAllUpdates calls
	 * this only when the 3P/SiteInsp setting is "y".
	 */
	private OperationResult sendPartChanges(String baseUrl, String reportName, String headerText, String footerText,
											   String userId, String description, String tag, String extraData) {
		SQLiteDatabase db;
		SQLiteOpenHelper dbHelper;
		Cursor cursor;

		OperationResult result = new OperationResult();
		dbHelper = DatabaseHelper.getInstance();
		db = dbHelper.getReadableDatabase();


		cursor = db.rawQuery("SELECT IFNULL(TRRM2PART.T2PID, '') AS ID, "
				+ "IFNULL(TRRM2PART.T2PIDDETAILS, '') AS IDDETAILS, "
				+ "IFNULL(TRRM2PART.T2PPARTID, '') AS PARTID, "
				+ "IFNULL(TRRM2PART.T2PQTY, '') AS QTY, "
				+ "IFNULL(TRRM2PART.T2PTEXT, '') AS TEXT,  "
				+ "IFNULL(TRRM2PART.T2PNEW, '') AS NEW "
				+ "FROM TRRM2PART "
				+ "WHERE UPPER(TRRM2PART.T2PNEW) = 'Y' or UPPER(TRRM2PART.T2PNEW) = 'M' or UPPER(TRRM2PART.T2PNEW) = 'D'", null);

		boolean alert=false;

		try {


			if (cursor.moveToFirst()){
				for (int i = 0; i < cursor.getCount(); i++) {
					String cageIdSubst = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("ID")));

					String Sub1 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("IDDETAILS")));
					String Sub2 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("PARTID")));
					String Sub3 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("QTY")));
					String Sub4 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("TEXT")));
					String Sub5 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("NEW")));



					// Six fields after s1: part record id, detail id, part id, quantity, text and
					// the NEW flag, each through urlEncodeSafe and followed by "~".
					String url = baseUrl
							+ reportName
							+ ".asp?sU="
							+ userId
							+ "~"
							+ CommonHelper.substituteChars(headerText)
							+ "~"
							+ CommonHelper.substituteChars(footerText)
							+ "~&s1="
							+ cageIdSubst + "~" + Sub1 + "~" + Sub2 + "~" + Sub3 + "~" + Sub4
							+ "~" + Sub5 + "~";


						// description and tag are the method's parameters, httpGet's progress text
						// and step label; the parameter tag shadows the controller's tag field
						// here.
						result = httpGet(url, TIMEOUT_MS,
								description, tag);


						if (result.isSuccess()) {

							// The status codes here differ from the 3 and 4 used by the other
							// steps: 1, 2 and 7 for Y, M and D.
							if (cursor.getString(cursor.getColumnIndex("NEW")).compareToIgnoreCase("Y")==0)
								RequestPart.updateStatus(cursor.getString(cursor
										.getColumnIndex("ID")), "1");
							else if (cursor.getString(cursor.getColumnIndex("NEW")).compareToIgnoreCase("M")==0)
								RequestPart.updateStatus(cursor.getString(cursor
										.getColumnIndex("ID")), "2");
							else if (cursor.getString(cursor.getColumnIndex("NEW")).compareToIgnoreCase("D")==0)
								RequestPart.updateStatus(cursor.getString(cursor
										.getColumnIndex("ID")), "7");
						} else {
							//SE FALLISCE UN RECORD INVIO ALERT ALL UTENTE

							alert=true;
						}

					if (!cursor.moveToNext())
						break;

				}
			}else {
				result = new OperationResult(true,"");
			}
		} catch (SQLiteException e) {
			result = new OperationResult(false, e.getLocalizedMessage());
		} finally {
			if (!cursor.isClosed())
				cursor.close();

			if (db.isOpen())
				db.close();

			dbHelper.close();
		}
		if (alert) {
			return new OperationResult(false,
					"isAlert");
		} else {
			return result;
		}
	}

	/**
	 * Sends TRRM3 rows that belong to detail lines (WHICHTABLE D or T), joined to TRRM2 for part,
	 * action and description. Accepted rows move from Y to 3 or M to 4 through
	 * TrrmRecord.updateNewFlag, keyed by IDLINK. Rejections are collected into "isAlert". More
	 * than 100 rows turns on per-row progress at 70.
	 */
	private OperationResult sendDataChanges(String baseUrl, String reportName, String headerText, String footerText,
											   String userId, String description, String tag, String extraData) {
		SQLiteDatabase db;
		SQLiteOpenHelper dbHelper;
		Cursor cursor;



		OperationResult result = new OperationResult();
		dbHelper = DatabaseHelper.getInstance();
		db = dbHelper.getReadableDatabase();


		cursor = db.rawQuery("SELECT IFNULL(TRRM3.DATA1, '') AS DATA1, "
				+ "IFNULL(TRRM3.DATA2, '') AS DATA2, IFNULL(TRRM3.DATA3, '') AS DATA3, IFNULL(TRRM3.DATA4, '') AS DATA4, IFNULL(TRRM3.DATA5, '') AS DATA5, " +
				"IFNULL(TRRM3.DATA6, '') AS DATA6, IFNULL(TRRM3.DATA7, '') AS DATA7, IFNULL(TRRM3.DATA8, '') AS DATA8, IFNULL(TRRM3.DATA9, '') AS DATA9, " +
				"IFNULL(TRRM3.DATA10, '') AS DATA10, "
				+ "IFNULL(TRRM3.IDLINK, '-1') AS IDLINK, "
				+ "IFNULL(TRRM3.WHICHTABLE, '') AS WHICHTABLE, "
				+ "IFNULL(TRRM3.NEW, '') AS NEW, "
				+ "IFNULL(TRRM2.PART, '') AS PART, "
				+ "IFNULL(TRRM2.ACTION, '') AS ACTION, "
				+ "IFNULL(TRRM2.DESCR, '') AS DESCR FROM TRRM3 "
				+ "INNER JOIN TRRM2 ON TRRM3.IDLINK = TRRM2.IDDETAILS "
				+ "WHERE (TRRM3.WHICHTABLE = 'D' OR TRRM3.WHICHTABLE = 'T') AND (TRRM3.NEW = 'Y' or TRRM3.NEW = 'M')", null);

		String Cmd2;
		String Sub1;
		String Sub2;
		String Sub3;
		String Sub4;
		String Sub5;
		String Sub6;
		String Sub7;
		String Sub8;
		String Sub9;
		String Sub10;
		String Sub11;
		String Sub12;
		String Cmd8;
		String Cmd9;
		String Cmd10;


		boolean alert=false;

		try {
			if (cursor.moveToFirst()){
				Boolean sendProgress=false;
				// Progress text only appears for large batches: 250 rows report "(0/250)" through
				// "(249/250)", while exactly 100 rows report none.
				if (cursor.getCount() > 100)
					sendProgress=true;
				for (int i = 0; i < cursor.getCount(); i++) {
					if (sendProgress)
						reportProgress(70,
								"(" + i + "/" + cursor.getCount() + ")");

					Cmd8 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("WHICHTABLE")));

					Cmd9 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("PART")));

					Cmd10 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("ACTION")));

					Cmd2 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DESCR")));


					// Prefix: WHICHTABLE, PART, ACTION, DESCR. DATA1 to DATA10, NEW and IDLINK
					// follow in the URL.
					String cageIdSubst = Cmd8 + "~" + Cmd9 + "~"
							+ Cmd10 + "~"
							+ Cmd2 + "~";

					Sub1 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA1")));
					Sub2 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA2")));
					Sub3 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA3")));
					Sub4 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA4")));
					Sub5 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA5")));
					Sub6 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA6")));
					Sub7 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA7")));
					Sub8 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA8")));
					Sub9 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA9")));
					Sub10 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA10")));

					Sub11 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("NEW")));
					Sub12 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("IDLINK")));

					String url = baseUrl + reportName + ".asp?sU=" + userId
							+ "~" + CommonHelper.substituteChars(headerText)
							+ "~" + CommonHelper.substituteChars(footerText) + "~"
							+ "&s1=" +  cageIdSubst + Sub1 + "~" + Sub2 + "~"
							+ Sub3 + "~" + Sub4 + "~" + Sub5 + "~"
							+ Sub6 + "~" + Sub7 + "~" + Sub8 + "~"
							+ Sub9 + "~" + Sub10 + "~" +Sub11+ "~"+ Sub12 + "~";




						// As in sendPartChanges, description and tag are parameters used as error
						// labels and shadow the controller field.
						result = httpGet(url, TIMEOUT_MS,
								description, tag);



					if (result.isSuccess()) {

						// The flag update is keyed by IDLINK, the detail id the TRRM3 row is
						// joined on.
						if (cursor.getString(cursor.getColumnIndex("NEW")).compareToIgnoreCase("Y")==0)
							TrrmRecord.updateNewFlag( cursor.getString(cursor
									.getColumnIndex("IDLINK")), "3");
						else if (cursor.getString(cursor.getColumnIndex("NEW")).compareToIgnoreCase("M")==0)
							TrrmRecord.updateNewFlag( cursor.getString(cursor
									.getColumnIndex("IDLINK")), "4");

					} else  {
						//SE FALLISCE UN RECORD INVIO ALERT ALL UTENTE
						alert=true;
					}

					if (!cursor.moveToNext())
						break;

				}

			}else {
				result = new OperationResult(true,"");
			}
		} catch (SQLiteException e) {
			result = new OperationResult(false, e.getLocalizedMessage());
		} finally {
			if (!cursor.isClosed())
				cursor.close();

			if (db.isOpen())
				db.close();

			dbHelper.close();
		}
		if (alert) {
			return new OperationResult(false,
					"isAlert");
		} else {
			return result;
		}
	}

	/**
	 * Two-stage fetch for FETCH_DBI. The sU=25 Repair request from fetchDbiData must succeed
	 * first. Then sU=50 with code 95 and cageId, passed through substituteChars, is sent through
	 * httpGetRaw. On an OK reply the message is the server text after reverseSubstituteChars,
	 * which fetchDbiSync hands back to its caller.
	 */
	private OperationResult fetchDbiSala(String cageId) {
		final LogoDownloader userSettings = new LogoDownloader();

		userSettings.loadSettings();


		OperationResult result = fetchDbiData(userSettings.getBaseUrl(),
				userSettings.getReportName(), userSettings.getHeaderText(),
				userSettings.getFooterText());

		// If the first request fails, the second is not sent and the first failure is returned as
		// is.
		if (!result.isSuccess())
			return result;



		// Layout: sU=50~header~footer~&s1=95~cageId~; the empty string concatenated between the
		// header and footer parts adds nothing.
		String url = userSettings.getBaseUrl()
				+ userSettings.getReportName()
				+ ".asp?sU="+ 50
				+ "~" + CommonHelper.substituteChars(userSettings.getHeaderText())
				+ "~" + ""
				+ CommonHelper.substituteChars(userSettings.getFooterText()) + 		  "~" +
				"&s1=" + 95 + "~" + CommonHelper.substituteChars(cageId) + "~";



		// httpGetRaw rather than httpGet, so an OK reply's text is kept as the message instead of
		// being only logged.
		result = httpGetRaw(url, TIMEOUT_MS,
				"Server Fetch DBI Sala data error", "Fetch DBI Sala - ");


		return result;
	}

	/**
	 * Sends TRRM3 rows that belong to repairs (WHICHTABLE R), joined to TRREPAIR for the work
	 * order. Handling matches sendDataChanges. Accepted rows move to 3 or 4 by IDLINK, and
	 * rejections give "isAlert". More than 100 rows report progress at 75.
	 */
	private OperationResult sendRepairChanges(String baseUrl, String reportName, String headerText, String footerText,
											   String userId, String description, String tag, String extraData) {
		SQLiteDatabase db;
		SQLiteOpenHelper dbHelper;
		Cursor cursor;



		OperationResult result = new OperationResult();
		dbHelper = DatabaseHelper.getInstance();
		db = dbHelper.getReadableDatabase();


		cursor = db.rawQuery("SELECT IFNULL(TRRM3.DATA1, '') AS DATA1, "
				+ "IFNULL(TRRM3.DATA2, '') AS DATA2, IFNULL(TRRM3.DATA3, '') AS DATA3, IFNULL(TRRM3.DATA4, '') AS DATA4, IFNULL(TRRM3.DATA5, '') AS DATA5, " +
				"IFNULL(TRRM3.DATA6, '') AS DATA6, IFNULL(TRRM3.DATA7, '') AS DATA7, IFNULL(TRRM3.DATA8, '') AS DATA8, IFNULL(TRRM3.DATA9, '') AS DATA9, " +
				"IFNULL(TRRM3.DATA10, '') AS DATA10, "
				+ "IFNULL(TRRM3.IDLINK, '-1') AS IDLINK, "
				+ "IFNULL(TRRM3.WHICHTABLE, '') AS WHICHTABLE, "
				+ "IFNULL(TRRM3.NEW, '') AS NEW, "
				+ "IFNULL(TRREPAIR.WORKORDER, '') AS WORKORDER "
				+ "FROM TRRM3 "
				+ "INNER JOIN TRREPAIR ON TRRM3.IDLINK = TRREPAIR.ID "
				+ "WHERE (TRRM3.WHICHTABLE = 'R') AND (TRRM3.NEW = 'Y' or TRRM3.NEW = 'M')", null);


		String Cmd8;
		String Sub1;
		String Sub2;
		String Sub3;
		String Sub4;
		String Sub5;
		String Sub6;
		String Sub7;
		String Sub8;
		String Sub9;
		String Sub10;
		String Sub11;



		boolean alert=false;

		try {
			if (cursor.moveToFirst()){
				Boolean sendProgress=false;
				if (cursor.getCount() > 100)
					sendProgress=true;
				for (int i = 0; i < cursor.getCount(); i++) {
					if (sendProgress)
						reportProgress(75,
								"(" + i + "/" + cursor.getCount() + ")");

					Cmd8 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("WHICHTABLE")));



					String Cmd5 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("WORKORDER")));


					// Prefix is WHICHTABLE and WORKORDER; unlike sendDataChanges, IDLINK itself is
					// not sent.
					String cageIdSubst = Cmd8 + "~" +  Cmd5;

					Sub1 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA1")));
					Sub2 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA2")));
					Sub3 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA3")));
					Sub4 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA4")));
					Sub5 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA5")));
					Sub6 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA6")));
					Sub7 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA7")));
					Sub8 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA8")));
					Sub9 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA9")));
					Sub10 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA10")));

					Sub11 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("NEW")));

					String url = baseUrl + reportName + ".asp?sU=" + userId
							+ "~" + CommonHelper.substituteChars(headerText)
							+ "~" + CommonHelper.substituteChars(footerText) + "~"
							+ "&s1=" +  cageIdSubst + "~" + Sub1 + "~" + Sub2 + "~"
							+ Sub3 + "~" + Sub4 + "~" + Sub5 + "~"
							+ Sub6 + "~" + Sub7 + "~" + Sub8 + "~"
							+ Sub9 + "~" + Sub10 + "~" +Sub11+ "~";



						// description and tag are the parameters used as error labels; tag shadows
						// the controller field.
						result = httpGet(url, TIMEOUT_MS,
								description, tag);



					if (result.isSuccess()) {

						if (cursor.getString(cursor.getColumnIndex("NEW")).compareToIgnoreCase("Y")==0)
							TrrmRecord.updateNewFlag( cursor.getString(cursor
									.getColumnIndex("IDLINK")), "3");
						else if (cursor.getString(cursor.getColumnIndex("NEW")).compareToIgnoreCase("M")==0)
							TrrmRecord.updateNewFlag( cursor.getString(cursor
									.getColumnIndex("IDLINK")), "4");

					} else  {
						//SE FALLISCE UN RECORD INVIO ALERT ALL UTENTE
						alert=true;
					}

					if (!cursor.moveToNext())
						break;

				}

			}else {
				result = new OperationResult(true,"");
			}
		} catch (SQLiteException e) {
			result = new OperationResult(false, e.getLocalizedMessage());
		} finally {
			if (!cursor.isClosed())
				cursor.close();

			if (db.isOpen())
				db.close();

			dbHelper.close();
		}
		if (alert) {
			return new OperationResult(false,
					"isAlert");
		} else {
			return result;
		}
	}

	/**
	 * Runs after the fetch confirmation. With pending work reported by hasPendingWork(true), the
	 * discard warning is shown, and it leads to the erase confirmation. Otherwise done is reset,
	 * so the login carries no "DEL~", and a FETCH task starts.
	 */
	private void startSync() {
		settings = PDroidApp.getSettings();

		if (settings.hasPendingWork(true))
			confirmDiscardUnsent();
		else {
			done = false;

			new FetchTask(RequestType.FETCH).execute("");
		}
	}

    /**
     * Fast fetch without any dialog; done is reset so the login URL carries no "DEL~".
     */
    private void startFastFetch() {
        done = false;
        new FetchTask(RequestType.FETCH_FAST).execute(new String[]{""});
    }

    /**
     * Sends every log row with a non-empty CheckOutDate and deletes each accepted one. In SQL,
     * NULL != '' is not true, so rows with a null CheckOutDate are not selected. The first
     * rejection stops the loop and is returned. If all rows go through, or there are none, the
     * result is success with an empty message.
     */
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
                    // Fourteen fields in this order, each through substituteChars. sendRecord and
                    // sendLogRecords build the same layout, so a change to it has to be made in
                    // all three.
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

                    // sWarehouse carries the fixed code "72"; user and password are httpGet's
                    // error labels, not login data.
                    String strUrl = (connection + webserviceName + ".asp?sU=" + sWarehouse + "~" + CommonHelper.substituteChars(deviceID) + "~" + CommonHelper.substituteChars(deviceName) + "~&s1=" + sSendData);

                    result = httpGet(strUrl, CONNECTION_TIMEOUT, user, password);

                    // Stopping at the first rejection leaves that row and every later row in the
                    // table for the next send.
                    if (!result.isSuccess()) {
                        bSuccess = false;
                        break;
                    } else {
                        final CheckInRecord checkInRecord = new CheckInRecord(dbCursor.getString(dbCursor.getColumnIndex("TRLID")));
                        // The record is deleted only after the server accepted it.
                        checkInRecord.deleteRecord();
                    }

                    if (!dbCursor.moveToNext()) {
                        break;
                    }
                }
            }

            // bSuccess stays true when no row was rejected, replacing the last reply with an empty
            // success message.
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

    /**
     * Sends TRRM3 rows tied to assets (WHICHTABLE S), joined to MASSET, with the asset code right
     * after WHICHTABLE. Accepted rows move to 3 or 4 by IDLINK. Rejections do not stop the loop
     * and make the result "isAlert". More than 100 rows report progress at 75 with a counter.
     */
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

                    // Fields: WHICHTABLE, asset code, DATA1 to DATA10 and NEW, each through
                    // urlEncodeSafe; IDLINK is used only for the flag update.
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
                    // sWarehouse carries the step code "51" from sendAllUpdates.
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

    /**
     * Sends check-in log rows. With deleteCheckOut true it selects checked-out rows and deletes
     * each accepted one. With false it selects rows whose SMSOK is empty or null and records the
     * text-message outcome from each reply. The first rejection stops the loop and is returned;
     * otherwise the result is success with an empty message.
     */
    private OperationResult sendLogRecords(String connection, String webserviceName, String deviceID, String deviceName, String sWarehouse, String user, String password, boolean deleteCheckOut) {
        OperationResult result = new OperationResult();

        SQLiteOpenHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        // The two queries differ only in their WHERE clause; the selected columns and their order
        // match sendCheckedOutRecords.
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
                        // Only the send-all path with isForce set deletes; the normal path keeps
                        // the row and stores the SMSOK answer.
                        if (deleteCheckOut) {
                            checkInRecord.deleteRecord();
                        } else {
                            // E.g. "OK~Text-Not-Sent" stores "0" and "OK~Sent" stores "1". A bare
                            // "OK" has one field, so SMSOK stays empty and the row is selected
                            // again next time.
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

    /**
     * Sends one check-in record built from the CheckInRecord getters, in the same fourteen-field
     * order as the log senders. On acceptance, SMSOK is set from the second reply field and the
     * result becomes a success with an empty message. A rejection is returned unchanged.
     */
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
            // Same rule as sendLogRecords: "Text-Not-Sent" in the second field gives "0", any
            // other value gives "1", and a one-field reply leaves SMSOK as it was.
            String[] values = operationResult.getMessage().split("~");
            if (values.length > 1 && values[1] != null) {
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

    /**
     * Core GET for most send steps. A disabled RestClient gives the invalid-directory error.
     * Otherwise the reply goes through reverseSubstituteChars and counts as success only if three
     * things hold: its first character is printable ASCII (32 to 126), it does not start with
     * "<!", and it starts with "OK" in any case. The success message is that reply, which callers
     * split on "~".
     */
    protected OperationResult httpGet(String urlName, int timeOut, String progressText, String useStep) {
        OperationResult operationResult = new OperationResult();
        // Only the part before "?" is logged, keeping the query string out of the log.
        Log.e("URL STEP [" + useStep + "]", urlName.split("\\?", 2)[0]);
        try {
            RestClient restClient = new RestClient(urlName);
            if (restClient.isEnabled()) {
                restClient.request(RestClient.HttpMethod.HTTP_GET, timeOut);
                String resultCall = restClient.getResponseText();
                // A reply starting with "<!" or with a control character becomes a failure
                // carrying progressText and the reply. An empty reply makes charAt throw and ends
                // in the catch below.
                if (resultCall.charAt(0) >= 32 & resultCall.charAt(0) <= 126 && !resultCall.startsWith("<!")) {
                    resultCall = CommonHelper.reverseSubstituteChars(resultCall);
                    Log.i("CallResult", resultCall);
                    operationResult = new OperationResult(true, resultCall);
                } else {
                    resultCall = CommonHelper.reverseSubstituteChars(resultCall);
                    operationResult = new OperationResult(false, progressText + "(" + resultCall + ")");
                }
                // Example: a reply "NOT OK" with useStep "Step 4 failed..." gives "Step 4
                // failed...(NOT OK) ERROR: (NOT OK | ...)". The earlier message is added in
                // parentheses whenever it is non-empty.
                if (!resultCall.toUpperCase().startsWith("OK")) {
                    String temp = "";
                    if ((operationResult.getMessage().trim().compareToIgnoreCase("") != 0)) {
                        temp = "(" + operationResult.getMessage() + ")";
                    }
                    operationResult = new OperationResult(false, useStep + temp + " ERROR: (" + resultCall + " | " + CommonHelper.substituteChars(resultCall) + ")");
                }
            } else {
                if (urlName.contains(".asp")) {
                    // lastIndexOf keeps everything up to the final ".asp", dropping the query from
                    // the shown text.
                    int pos = urlName.lastIndexOf(".asp");
                    urlName = urlName.substring(0, pos + 4);
                    operationResult = new OperationResult(false, CommonHelper.getSettingOrDefault("00362", "ERROR: The wireless directory is invalid.") + " (" + urlName + ")");
                } else {
                    operationResult = new OperationResult(false, CommonHelper.getSettingOrDefault("00362", "ERROR: The wireless directory is invalid.") + " (" + urlName + ")");
                }
            }
        } catch (Exception ex) {
            // Any exception, including a network error or an empty reply, becomes a generic retry
            // message with progressText in parentheses; the stack trace is printed.
            operationResult = new OperationResult(false, "PDroid: " + CommonHelper.getSettingOrDefault("00471", "Please try again.") + "(" + progressText + ")");
            ex.printStackTrace();
        }
        return operationResult;
    }

    /**
     * Sends new or modified TRWORKER rows with nine fields; NEW and CALCNAME are selected but not
     * sent. Unlike most steps, the first rejection stops the loop and is returned as the server
     * error, so sendAllUpdates stops at this step. Accepted rows move to 3 or 4, and an empty
     * table gives success.
     */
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
                    // Fields: WID, WNUMBER, first and last name, phone, department, location,
                    // description and manager, each through urlEncodeSafe.
                    category = CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WID"))) + '~' +
                            CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WNUMBER"))) + '~' +
                            CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WFIRST"))) + '~' +
                            CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WLAST"))) + '~' +
                            CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WTEL"))) + '~' +
                            CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WDEPT"))) + '~' +
                            CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WLOC"))) + '~' +
                            CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WDESC"))) + '~' +
                            CommonHelper.urlEncodeSafe(cursor.getString(cursor.getColumnIndex("WMANAGER"))) + '~';
                    // recordType is the fixed code "29" from sendAllUpdates; userId and userPass
                    // are the header and footer texts passed through substituteChars.
                    operationResult = httpGet(baseUrl + action + ".asp?sU=" + recordType + '~' +
                            CommonHelper.substituteChars(userId) + '~' +
                            CommonHelper.substituteChars(userPass) + "~&s1=" +
                            category, TIMEOUT_MS, progressText, urlStep);
                    if (operationResult.isSuccess()) {
                        // Mark the worker as sent: new records become 3, modified records become 4
                        if (cursor.getString(cursor.getColumnIndex("NEW")).compareToIgnoreCase("Y") == 0) {
                            WorkerRepository.updateWorkerNew(cursor.getString(cursor.getColumnIndex("WID")), "3");
                        } else {
                            if (cursor.getString(cursor.getColumnIndex("NEW")).compareToIgnoreCase("M") == 0) {
                                WorkerRepository.updateWorkerNew(cursor.getString(cursor.getColumnIndex("WID")), "4");
                            }
                        }
                    } else {
                        // Breaking here returns the rejection itself, not "isAlert", so later
                        // workers and later steps are not sent in this run.
                        break;
                    }
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            } else {
                operationResult = new OperationResult(true, "");
            }
            // Returning inside try still runs finally, so cursor, database and helper are closed
            // before the caller sees the result.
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

    /**
     * Variant of httpGet whose successful result carries the reply text, used by fetchDbiSala to
     * return server data. It logs nothing and cuts an error URL at the first ".asp" rather than
     * the last. On exceptions it returns the raw exception message.
     */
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
                    // This interim success has an empty message, so a printable reply that is not
                    // OK ends with nothing in parentheses after useStep.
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
                    // Only a reply with the "OK" prefix reaches here; its text after
                    // reverseSubstituteChars becomes the message.
                    operationResult = new OperationResult(true, resultCall);
                }
            } else {
                if (urlName.contains(".asp")) {
                    // indexOf keeps the URL up to the first ".asp", dropping the query.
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

    /**
     * Builds sU=50~recordName~userId~&S1=userPass~, with the first two through substituteChars.
     * The code in userPass, such as "1501", is also httpGet's progress text. fetchNewData checks
     * whether the reply message starts with "OK".
     */
    private OperationResult sendFetchRequest(String baseUrl, String action, String recordName, String userId, String userPass) {
        int instNo = 50;
        OperationResult operationResult = httpGet(baseUrl + action + ".asp?" + "sU=" + instNo + '~' +
                CommonHelper.substituteChars(recordName) + '~' +
                CommonHelper.substituteChars(userId) + "~&S1=" +
                userPass + "~", TIMEOUT_MS, userPass, "");
        return operationResult;
    }


    /**
     * Lets anonymous listeners and FetchTask reach the activity for orientation unlocking.
     */
    public static Activity getActivity(SyncController controller) {
        return controller.activity;
    }

    /**
     * @return the progressId
     */
    public static int getProgressId(SyncController controller) {
        // Returns mode, the value lockOrientation returned when the orientation was last locked.
        return controller.mode;
    }

    /**
     * Creates the data folders as a side effect; every FetchTask checks this before doing anything
     * else.
     */
    public static boolean isReady(SyncController controller) {
        return controller.ensureDirectories();
    }

    /**
     * @param mode the progress id to set
     */
    public static int setProgressId(SyncController controller, final int mode) {
        // Replaces the lock value the dialog buttons use when unlocking; returns the stored value.
        return controller.mode = mode;
    }

    /**
     * Appends to LOG_TAG and returns the new value; the change stays for the life of this
     * controller.
     */
    public static String appendLog(SyncController controller, Object argLog) {
        return controller.LOG_TAG = controller.LOG_TAG + argLog;
    }

    /**
     * Despite its name, runs sendPendingUpdates, the TRPHYDS upload, for SEND_UPDATE_FAST.
     */
    public static OperationResult fetchDbiResult(SyncController controller) {
        return controller.sendPendingUpdates();
    }

    /**
     * Runs the full sendAllUpdates chain; SEND_UPDATE, SEND_IMAGES and SEND_ONE_IMAGE all begin
     * with it.
     */
    public static OperationResult buildChangeResult(SyncController controller) {
        return (controller.sendAllUpdates());
    }

    /**
     * Runs closeRepairData with an optional earlier error text to fold into its message.
     */
    public static OperationResult closeRepairDataWrapper(SyncController controller, String message) {
        return controller.closeRepairData(message);
    }

    /**
     * Runs fetchDbiSala with the given id for FETCH_DBI.
     */
    public static OperationResult workerResultWrapper(SyncController controller, String recordType) {
        return controller.fetchDbiSala(recordType);
    }


    /**
     * Final step after a successful send. When the WREPAIR marker is set, uploadRepairs runs, and
     * if it succeeds the marker is cleared; without the marker the result is success.
     * erroSendingUpdate, when not null, is added to the message: after a blank line on success, in
     * front of the failure text otherwise. Image errors plus a clean upload thus give a success
     * whose message is the success text, a blank line and the errors.
     */
    private OperationResult closeRepairData(String erroSendingUpdate) {
        Log.i(LOG_TAG, "Closing repair data.");
        OperationResult operationResult = null;
        LogoDownloader logoDownloader = new LogoDownloader();
        logoDownloader.loadSettings();
        // Progress 90 is reported before the optional repair upload; 95 follows a successful
        // upload.
        reportProgress(90, "");
        String localSucess = CommonHelper.getSettingOrDefault("00473", "Sent updates successfully!");
        String localFailed = CommonHelper.getSettingOrDefault("00472", "Send updates failed");

        // Upload pending repair data, then clear the repair marker
        TrsnStore settings = TrsnStore.getInstance();
        if (settings.hasWRepair()) {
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
                // WREPAIR is cleared only when every matching repair row was accepted, since
                // uploadRepairs stops at the first rejection.
                settings.updateColumn("WREPAIR", "");
                operationResult.setSuccess(true);
                if (erroSendingUpdate == null) {
                    operationResult.setMessage(localSucess);
                } else {
                    // The earlier error is kept but does not change the success flag.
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

    /**
     * ELOG_SENDALL body. isForce true sends and deletes checked-out rows; false sends rows with
     * empty SMSOK and records SMSOK. Success shows the "Entry added" text after progress 100.
     */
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

    /**
     * Public entry for FETCH, FETCH_FAST, SEND_UPDATE and SEND_UPDATE_FAST. It locks the
     * orientation first and keeps the returned value in mode. In the Proximity stage, FETCH and
     * SEND_UPDATE unlock and run their fast forms at once. Otherwise a non-cancelable dialog asks
     * first, and OK unlocks and starts startSync or the SEND_UPDATE task.
     */
    public void startRequest(RequestType type) {
        mode = CommonHelper.lockOrientation(activity, true, 0);
        switch (type) {
            case FETCH_FAST:
                startFastFetch();
                break;
            case FETCH: {
                if (currentMode == Stage.Proximity) {
                    // Unlocks right away because no dialog follows; the fast fetch task's
                    // onPreExecute locks again.
                    CommonHelper.lockOrientation(activity, false, mode);
                    startFastFetch();
                    break;
                }
                String message = CommonHelper.getSettingOrDefault("00153",
                        "This will replace all Bratenix data on your device with NEW data from the server.\nContinue?");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
                builder.setCancelable(false);
                builder.setMessage(message);
                builder.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CommonHelper.lockOrientation(getActivity(SyncController.this), false, getProgressId(SyncController.this));
                        // clearState runs startSync, which can still stop at the unsent-data
                        // warning.
                        clearState(SyncController.this);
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
                    // Same Proximity shortcut as for FETCH, using the fast send, which uploads
                    // only TRPHYDS rows.
                    CommonHelper.lockOrientation(activity, false, mode);
                    sendUpdateFastAsync();
                    break;
                }
                String message = CommonHelper.getSettingOrDefault("00337",
                        "This will send all Bratenix data on your device to the server.\nContinue?");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
                builder.setCancelable(false);
                builder.setMessage(message);
                builder.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CommonHelper.lockOrientation(getActivity(SyncController.this), false, getProgressId(SyncController.this));
                        // startUpdate launches the SEND_UPDATE task with forceFetch as its
                        // cancelled flag.
                        startUpdate(SyncController.this);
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
                sendUpdateFastAsync();
                break;
            default:
                break;
        }
    }

    /**
     * Has an effect only after the task's onPreExecute, which sets running back to false.
     */
    public void markRunning() {
        running = true;
    }

    /**
     * Runs a FETCH_DBI task and blocks the calling thread on get() until doInBackground returns.
     * Interruption or an exception inside the task becomes a fixed error result. dbi is stored as
     * the task's dirName and passed to fetchDbiSala.
     */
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

    /**
     * Starts ELOG_CHECKIN with the record, which doAddEntry sends before the batch of rows with
     * empty SMSOK.
     */
    public void startCheckIn(CheckInRecord record) {
        new FetchTask(RequestType.ELOG_CHECKIN, record).execute("");
    }

    /**
     * ELOG_CHECKOUT sends and deletes all checked-out log rows.
     */
    public void startCheckOut() {
        new FetchTask(RequestType.ELOG_CHECKOUT).execute("");
    }

    /**
     * ELOG_SENDALL: false is the cancelled flag reported as mode2, and isForce becomes fastMode.
     */
    public void startSendAll(boolean isForce) {
        new FetchTask(RequestType.ELOG_SENDALL, false, isForce).execute("");
    }

    /**
     * Confirms, then starts FETCH_CHANGE_DB. changeCompany sets selected as the current user,
     * switches to the company and runs the full fetch; fields supplies the name it compares
     * against.
     */
    public void changeDatabase(CompanyRecord company, String selected, FieldGroup fields) {
        mode = CommonHelper.lockOrientation(activity, true, 0);
        String message = CommonHelper.getSettingOrDefault("00153",
                "This will replace all Bratenix data on your device with NEW data from the server.\nContinue?");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CommonHelper.lockOrientation(getActivity(SyncController.this), false, getProgressId(SyncController.this));
                // The new task carries the company, the selected name and the field group through
                // to changeCompany.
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

    /**
     * CONFIG task: the three strings land in baseUrl, directory and configParam. doInBackground
     * passes them to callService, where server is the URL requested and userId and password become
     * executeRequest's error prefix and warning label.
     */
    public void startConfig(String server, String userId, String password) {
        new FetchTask(RequestType.CONFIG, server, userId, password).execute("");
    }

    /**
     * Waiting-count request through requestRepairDetail with the 20-second timeout.
     */
    public void fetchWaitingCount() {
        new FetchTask(RequestType.FETCH_WAITING_COUNT).execute();
    }

    public void startProximityFetch() {
        startFastFetch();
    }

    /**
     * FETCH_REF: AttachmentStore.downloadAll runs and the fixed success message follows without
     * inspecting its outcome.
     */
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
            // finally still runs after this return, closing cursor, database and helper.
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

    /**
     * Arguments travel by position through the eight-string FetchTask constructor into
     * sendActivationRequest. server fills the S/N line, userId the sender name, password the
     * company and option the phone. appData fills the device name, entry the sender email, and
     * version the suffix of the device type. This path applies when the stage is not
     * Initalization.
     */
    public void requestActivation(String server, String userId, String password, String option, String appData, String entry, String version) {
        new FetchTask(RequestType.REQUEST_ACTIVATE, server, userId, password, option, appData, entry, version).execute("");
    }

    // Activates the device at the central server (Stage.Initalization): user name, unit, beacon id
    public void activateDevice(String name, String unit, String beacon) {
        // The four-argument constructor stores name, unit and beacon as baseUrl, directory and
        // configParam; activateUser receives them as name, company and ip only when currentMode is
        // Stage.Initalization.
        new FetchTask(RequestType.REQUEST_ACTIVATE, name, unit, beacon).execute("");
    }

    public void clearRunning() {
        running = false;
    }

    /**
     * Instance method, unlike the static sendImages wrapper: starts SEND_IMAGES, which sends all
     * data first and then every unsent image.
     */
    public void sendImages() {
        new FetchTask(RequestType.SEND_IMAGES).execute();
    }

    /**
     * SEND_ONE_IMAGE sends all data, then at most one image.
     */
    public void sendOneImage() {
        new FetchTask(RequestType.SEND_ONE_IMAGE).execute();
    }

    /**
     * Background worker for one request. onPreExecute locks the orientation and calls onStarted on
     * the UI thread. doInBackground runs the routine chosen by action, and onPostExecute passes
     * the result to onFinished. Each constructor fills only the fields its action reads; the rest
     * keep their defaults.
     */
    public class FetchTask extends AsyncTask<String, Integer, OperationResult>
    {
        /**
         * Plain form for actions that need no extra data, such as FETCH, FETCH_FAST, ELOG_CHECKOUT
         * and FETCH_REF.
         */
        public FetchTask(RequestType action)
        {
            this.action = action;
            this.baseUrl = "";
            this.directory = "";
            this.dirName = "";
            this.company = null;
            this.companyName = "";
            this.callback = null;
        }

        /**
         * ELOG_CHECKIN form: dataSource is the record doAddEntry sends.
         */
        public FetchTask(RequestType action, CheckInRecord dataSource) {
            this.action = action;
            this.baseUrl = "";
            this.directory = "";
            this.dirName = "";
            this.company = null;
            this.companyName = "";
            this.callback = null;
            this.dataSource = dataSource;
        }

        /**
         * Three-string form used by CONFIG and by activateDevice's REQUEST_ACTIVATE.
         */
        public FetchTask(RequestType action, String baseUrl, String directory, String configParam)
        {
            this.action = action;
            this.baseUrl = baseUrl;
            this.directory = directory;
            this.dirName = "";
            this.company = null;
            this.companyName = "";
            this.callback = null;
            this.configParam = configParam;
        }

        /**
         * Eight-string form for the activation request; the values are stored under field names
         * that do not match their content, so their order must follow requestActivation.
         */
        public FetchTask(RequestType action, String directory, String deviceId, String companyName,
                         String userOn, String unitName, String beaconNames, String cpuId) {
            this.action = action;
            this.baseUrl = "";
            this.directory = directory;
            this.dirName = "";
            this.company = null;
            this.companyName = "";
            this.callback = null;
            this.deviceId = deviceId;
            this.companyName2 = companyName;
            this.password = userOn;
            this.deviceId2 = unitName;
            this.deviceName = beaconNames;
            this.deviceId3 = cpuId;
        }

        /**
         * FETCH_CHANGE_DB form: companyName receives the selected user name, and callback supplies
         * the name compared in changeCompany.
         */
        public FetchTask(RequestType action, CompanyRecord company, String companyName, FieldGroup callback)
        {
            this.action = action;
            this.baseUrl = "";
            this.directory = "";
            this.dirName = "";
            this.company = company;
            this.companyName = companyName;
            this.callback = callback;
        }

        /**
         * FETCH_DBI form: dirName is the id handed to fetchDbiSala.
         */
        public FetchTask(RequestType action, String dirName)
        {
            this.action = action;
            this.baseUrl = "";
            this.directory = "";
            this.dirName = dirName;
            this.company = null;
            this.companyName = "";
            this.callback = null;
        }

        /**
         * Send form: cancelled is reported to the listener as mode2, and isSendAll becomes
         * fastMode, which ELOG_SENDALL passes on as the delete switch.
         */
        public FetchTask(RequestType action, boolean cancelled, boolean isSendAll) {
            this.action = action;
            this.baseUrl = "";
            this.directory = "";
            this.dirName = "";
            this.company = null;
            this.companyName = "";
            this.callback = null;
            this.cancelled = cancelled;
            this.fastMode = isSendAll;

        }

        public FetchTask() {
            action = null;
            dirName = "";
            deviceName = "";
            configParam = "";
            company = null;
            companyName = "";
            callback = null;
        }

        private RequestType action;
        private String baseUrl = "";
        private String directory = "";
        private String dirName;
        private String companyName;
        private CompanyRecord company;
        private FieldGroup callback;
        private boolean cancelled = false;
        private String deviceId = "";
        private String companyName2 = "";
        private String password = "";
        private String deviceId2 = "";
        private String configParam = "";
        private boolean fastMode = false;

        private String deviceId3 = "";
        private String deviceName = "";
        private CheckInRecord dataSource;

        /**
         * Runs on the UI thread before doInBackground: clears running, locks the orientation and
         * stores the lock value in the controller's mode, then tells the listener which action
         * started.
         */
        @Override
        public void onPreExecute()
        {
            SyncController.setSending(SyncController.this, false);
            // mode belongs to the controller, so any earlier lock value is replaced here.
            mode = CommonHelper.lockOrientation(activity, true, 0);

            if (listener != null)
            {
                listener.onStarted(action);
            }

        }

        /**
         * Sends a hex string in several requests marked F (first), M (middle) or L (last). Data of
         * 1500 characters or less goes in one request marked O. A failed request ends the loop,
         * and the message of the last response is returned for the caller's "ok" check.
         * sendSingleImage passes the record id as deviceId and the image type as deviceName.
         */
        public String uploadChunks(String plain, String unitName, String page, String userOn,
                                   String reason, String deviceName, String deviceId) {
            OperationResult response = new OperationResult();
            LogoDownloader dd = new LogoDownloader();
            dd.loadSettings();
            String baseUrl = dd.getBaseUrl();
            if(plain.length() > 1500) {
                double length = plain.length();
                double size = length/1500;
                int chunks = 0;
                String chunk = "";
                String nextb = "";
                // The request count is the length divided by 1500, rounded up: 4000 characters
                // give 3 requests, exactly 3000 give 2.
                if(size % 1 == 0) {
                    chunks = (int)size;
                }
                else {
                    chunks = (plain.length() / 1500) + 1;
                }

                for(int i = 0; i < chunks; i++) {
                    if(i == 0) {
                        String tmp = plain.substring(0, 1501);
                        nextb = "F";
                        chunk = tmp;
                    }
                    else if(i == (chunks-1)) {
                        String tmp = plain.substring((i*1500) + 1);
                        // The last request also empties the controller's status message.
                        message = "";
                        nextb = "L";
                        chunk = tmp;
                    }
                    else {
                        String tmp = plain.substring((i*1500) + 1, (((i+1)*1500) + 1));
                        nextb = "M";
                        chunk = tmp;
                    }
                    // Layout: sU=39~userOn~unitName~&s1=<marker>~deviceId~deviceName~chunk~. The
                    // hex chunk holds only 0-9 and A-F, which are valid in a URL query as they
                    // are.
                    String url = baseUrl + page + ".asp?sU=39~" + CommonHelper.substituteChars(userOn) + "~" + CommonHelper.substituteChars(unitName) + "~&s1=" + nextb + "~" + deviceId + "~" + deviceName + "~" + chunk + "~";
                    response = httpGet(url, SyncController.TIMEOUT_MS, "", "");
                    if (!response.isSuccess()) break;
                }
            }
            else {
                String url = baseUrl + page + ".asp?sU=39~" + CommonHelper.substituteChars(userOn) + "~" + CommonHelper.substituteChars(unitName) + "~&s1=O~" + deviceId + "~" + deviceName + "~" + plain + "~";
                response = httpGet(url, SyncController.TIMEOUT_MS, "", "");
            }
            return response.getMessage();
        }

        /**
         * Activates this device through the address AppConfig.central returns, sending
         * sU=88~name~company~ip~ with port as the request timeout. An OK reply with at least seven
         * "~" fields is stored: user and unit from the arguments, fields 1 to 3 through
         * setWireless, setWDir and setCompanyN, and fields 5 and 6 through setExtra1 and setPhyds.
         * ip becomes the beacon, and field 4 becomes the CompanyStore name. Each failing stage
         * returns its own looked-up error.
         */
        private OperationResult activateUser(int port, String name, String company, String ip)
        {
            OperationResult result;

            try
            {
                String url = app.config.AppConfig.central("http://central.tracking.example/iTrackw/wlogin") + ".asp" + "?sU=" +
                        "88" + "~" + CommonHelper.substituteChars(name) + "~" + CommonHelper.substituteChars(company)
                        + "~"
                        + CommonHelper.substituteChars(ip) + "~";
                RestClient client = new RestClient(url);

                if (client.isEnabled())
                {
                    // port carries the timeout; doInBackground passes TIMEOUT_MS.
                    client.request(RestClient.HttpMethod.HTTP_GET, port);
                    String responseIn = client.getResponseText();
                    String response = CommonHelper.reverseSubstituteChars(responseIn);

                    if (response.toUpperCase().startsWith("OK"))
                    {
                        String[] data = response.split("~");
                        // Fewer than seven fields, e.g. "OK~a~b", count as invalid data and
                        // nothing is saved.
                        if(data.length >= 7) {
                            Log.e("CALL_RESULT", data + "");
                            TrsnStore settings = PDroidApp.getSettings();
                            settings.setUserOn(name);
                            settings.setUnit(company);
                            settings.setWireless(data[1]);
                            settings.setWDir(data[2]);
                            settings.setCompanyN(data[3]);
                            settings.setExtra1(data[5]);
                            settings.setPhyds(data[6]);
                            settings.setBeacon(ip);
                            if (settings.saveOrInsert()) {
                                CompanyStore company2 = new CompanyStore();
                                company2.setCompanyName(data[4]);
                                if (company2.saveCompany()) {
                                    settings.reset();
                                    result = new OperationResult(true, "");
                                } else {
                                    result = new OperationResult(false, CommonHelper.getSettingOrDefault("00365", "ERROR: Unable to fully activate user at this time."));
                                }
                            } else {
                                result = new OperationResult(false, CommonHelper.getSettingOrDefault("00364", "ERROR: Unable to activate user at this time."));
                            }
                        } else {
                            result = new OperationResult(false, CommonHelper.getSettingOrDefault("00366", "ERROR: Unable to initialize user, invalid data."));
                        }
                    }
                    else {
                        result = new OperationResult(false, CommonHelper.getSettingOrDefault("00459", "ERROR: Unable to activate user."));
                    }
                }
                else
                {
                    result = new OperationResult(false, CommonHelper.getSettingOrDefault("00367", "ERROR: Unable to initialize user."));
                }
            }
            catch (Exception ex)
            {
                result = new OperationResult(false, "ERROR: (" + ex.getMessage() + ")");
                ex.printStackTrace();
            }

            return result;
        }

        /**
         * Fetches the waiting count, with configParam used as the full URL. An empty or blank
         * reply gives the fetch error, and a reply not starting with OK gives an error quoting it.
         * Exceptions return their own message.
         */
        private OperationResult fetchWaitingRecords(String configParam, int timeoutMs) {
            OperationResult responseResult;
            OperationResult result = new OperationResult();

            try
            {
                RestClient client = new RestClient(configParam);
                String string;

                if (client.isEnabled())
                {
                    client.request(RestClient.HttpMethod.HTTP_GET, timeoutMs);
                    String responseText = client.getResponseText();

                    if (responseText == null || responseText.trim().length() <= 0)
                    {
                        return new OperationResult(false, CommonHelper.getSettingOrDefault("00458", "ERROR: Unable to fetch waiting records."));
                    }

                    responseText = CommonHelper.reverseSubstituteChars(responseText);

                    if (!responseText.toUpperCase().startsWith("OK")) {
                        string = result.getMessage().trim().compareToIgnoreCase("") != 0 ? ("(" + result.getMessage() + ")") : "";
                        responseResult = new OperationResult(false, "ERROR: " + string + " (" + responseText + " | " + CommonHelper.substituteChars(responseText) + ")");
                    } else if(responseText.length() > 4) {
                        // Three characters are cut from the front and two from the end: "OK~17~~"
                        // becomes "17". A reply of four characters or fewer, such as "OK~~", gives
                        // the not-found error.
                        String finalKey = responseText.substring(3, responseText.length()-2);
                        responseResult = new OperationResult(true, finalKey);
                    } else {
                        responseResult = new OperationResult(false, CommonHelper.getSettingOrDefault("00363", "ERROR: Cannot find waiting records."));
                    }

                } else {
                    if (configParam.contains(".asp")) {
                        responseResult = new OperationResult(false, CommonHelper.getSettingOrDefault("00362", "ERROR: The wireless directory is invalid.") + " (" + configParam.substring(0, configParam.indexOf(".asp") + 4) + ")");
                    }
                    else {
                        responseResult = new OperationResult(false, CommonHelper.getSettingOrDefault("00362", "ERROR: The wireless directory is invalid.") + " (" + configParam + ")");
                    }
                }
            }
            catch (Exception ex)
            {
                responseResult = new OperationResult(false, ex.getMessage());
                ex.printStackTrace();
            }

            return responseResult;
        }

        /**
         * Runs on the UI thread. When running was set after the task started, onFinished receives
         * a null type instead of the action; cancelled is passed as mode2 either way.
         */
        @Override
        public void onPostExecute(OperationResult result)
        {
            if(SyncController.getSending(SyncController.this)) {
                listener.onFinished(null, result, cancelled);
            }
            else {
                listener.onFinished(this.action, result, cancelled);
            }
            action.ordinal();
        }

        /**
         * Sets ImageSent on the TRATTACH rows matching record id and type, in a transaction on a
         * helper of its own. Exceptions are printed and not passed on. For types other than A and
         * 6 to 9, sendSingleImage marks images "Y" this way when isVersionAtLeast741 is true,
         * instead of deleting the local file.
         */
        public void updateImageSent(String workOrder,String itemf, String imgResult){
            SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try
            {
                ContentValues Values = new ContentValues();

                Values.put("ImageSent", imgResult);

                db.beginTransaction();

                db.update("TRATTACH", Values, "RECID=? AND TYPE=?" ,
                        new String[] {workOrder, itemf});

                db.setTransactionSuccessful();
                db.endTransaction();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                if (db.isOpen())
                {
                    db.close();
                }
                dbHelper.close();
            }


        }

        /**
         * Reports the first published value as progress for this task's action. Fetches publish
         * percentages, while sendAllImages publishes the running image number.
         */
        @Override
        public void onProgressUpdate(Integer... value)
        {
            super.onProgressUpdate(value);

            if (listener != null)
            {
                listener.onProgress(action, value[0], "");
            }
        }

        /**
         * Refuses to run when the data folders cannot be made or there is no network, returning
         * the looked-up message. SEND_UPDATE runs the full send and, only on success,
         * closeRepairData. SEND_IMAGES and SEND_ONE_IMAGE try images only after the full send
         * succeeded. FETCH and FETCH_FAST clean cached files only after a successful fetch.
         */
        @Override
        public OperationResult doInBackground(String... params)
        {
            OperationResult result = new OperationResult();

            if(isReady(SyncController.this)) {

                // Checked after the folders, so a device with missing folders reports the storage
                // message even when offline.
                if (!CommonHelper.isNetworkConnected(activity)) {
                    return new OperationResult(false, CommonHelper.getSettingOrDefault("00351", "No internet connectivity!"));
                }
                switch (action) {
                    case ELOG_CHECKIN:
                        result = SyncController.addEntry(SyncController.this, dataSource);
                        break;
                    case ELOG_SENDALL:
                        result = SyncController.runTask(SyncController.this, fastMode);
                        break;
                    case ELOG_CHECKOUT:
                        result = sendUpdates(SyncController.this);
                        break;
                    case FETCH:
                        publishProgress(1);
                        // Progress 1 shows that work has begun; fetchNewData then publishes its
                        // own percentages.
                        result = fetchNewData();
                        if (result.isSuccess())
                            cleanupCachedFiles();
                        break;
                    case FETCH_FAST:
                        publishProgress(1);
                        result = fetchNewDataFast();
                        if (result.isSuccess())
                            cleanupCachedFiles();
                        break;
                    case SEND_UPDATE:
                        // appendLog permanently extends LOG_TAG for this controller.
                        appendLog(SyncController.this, "SendUpdates");
                        result = buildChangeResult(SyncController.this);
                        if (result.isSuccess())
                            result = closeRepairDataWrapper(SyncController.this, null);
                        break;
                    case SEND_UPDATE_FAST:
                        appendLog(SyncController.this, "SendUpdatesFast");
                        result = fetchDbiResult(SyncController.this);
                        break;
                    case SEND_IMAGES:
                        OperationResult imgResult;
                        appendLog(SyncController.this, "SendImages");
                        result = buildChangeResult(SyncController.this);
                        if (result.isSuccess()) {
                            // The unsent-image count decides whether sendAllImages runs. With
                            // none, the positive "No images to send." result still goes on to
                            // closeRepairData.
                            int count = AttachmentDao.countUnsentImages();
                            if (count > 0)
                                imgResult = sendAllImages();
                            else
                                imgResult = new OperationResult(true, CommonHelper.getSettingOrDefault("00349", "No images to send."));

                            if (imgResult.isSuccess()) {
                                imgResult = closeRepairDataWrapper(SyncController.this, null);
                                result = imgResult;
                            }else {
                                // Image errors are passed to closeRepairData as extra text, so the
                                // final result takes closeRepairData's success flag and the errors
                                // appear in its message.
                                result = closeRepairDataWrapper(SyncController.this, imgResult.getMessage());
                            }

                        }
                        break;
                    case SEND_ONE_IMAGE:
                        OperationResult imgResult2;
                        result = buildChangeResult(SyncController.this);
                        if (result.isSuccess()) {
                            int count = AttachmentDao.countUnsentImages();
                            if (count > 0) {
                                // sendFirstImage's result is returned as is; no repair close
                                // follows in this action.
                                imgResult2 = sendFirstImage();
                                result = imgResult2;
                            } else {
                                result = new OperationResult(true, CommonHelper.getSettingOrDefault("00349", "No images to send."));
                            }
                        }
                        break;
                    case FETCH_DBI:
                        result = workerResultWrapper(SyncController.this, this.dirName);
                        break;
                    case FETCH_CHANGE_DB:
                        result = changeCompany(this.company, this.companyName, callback);
                        break;
                    case CONFIG:
                        result = callService(this.baseUrl, this.directory, this.configParam);
                        break;
                    case REQUEST_ACTIVATE:
                        // Initalization uses activateUser with the three-string fields; any other
                        // stage sends the activation request message through
                        // sendActivationRequest.
                        if (currentMode == Stage.Initalization)
                            result = activateUser(TIMEOUT_MS, this.baseUrl, this.directory, this.configParam);
                        else
                        result = sendActivationRequest(TIMEOUT_MS, this.directory, this.deviceId, this.companyName2, this.password, this.deviceId2, this.deviceName, this.deviceId3);
                        break;
                    case FETCH_WAITING_COUNT:
                        result = requestRepairDetail();
                        break;
                    case FETCH_REF:
                        AttachmentStore.downloadAll();
                        result = new OperationResult(true, CommonHelper.getSettingOrDefault("00536", "Fetch new data completed successfully"));
                }
            }
            else
            {
                result = new OperationResult(false, CommonHelper.getSettingOrDefault("00469", "External sub-directories are missing. Enable storage permissions and ensure you have enough storage space on your device."));
            }

            return result;
        }

        private void trace(String text)
        {
        }

        /*
|--------------------------------------------------------------------------
| Helper Methods for SOAP Communication
|--------------------------------------------------------------------------
*/
        private OperationResult callService(String serviceURL, String methodName, String sParam) {
            // CONFIG: serviceURL is requested as given; methodName and sParam become
            // executeRequest's error prefix and warning label.
            return executeRequest(serviceURL, TIMEOUT_MS, methodName, sParam);
        }


        /**
         * Runs after a successful fetch. It resets the settings store, gets it again and parses
         * the stored version; a null or unparsable value leaves -1. At 6.384 or above,
         * updateLastSync is called. When isVersionAtLeast741 is true, each orphan attachment from
         * AttachmentDao is handled: its file is deleted and its TRATTACH row dropped, but only
         * when the file exists.
         */
        private void cleanupCachedFiles() {
            TrsnStore appState = TrsnStore.getInstance();
            appState.reset();
            double version = -1;

            appState = TrsnStore.getInstance();

            if (appState.getITrackVer() != null) {
                try {
                    version = Double.parseDouble(appState.getITrackVer());
                } catch (NumberFormatException e) {
                    // do nothing as version is already -1
                }

                if (version >= 6.384) {
                    appState.updateLastSync();
                }
            }

            if (appState.isVersionAtLeast741()) {
                String[][] tsaFilenames = AttachmentDao
                        .getOrphanAttachments();

                if (tsaFilenames != null && tsaFilenames.length > 0) {
                    // Each orphan entry is [record id, type, file name relative to the data
                    // directory]; entries whose file is already gone keep their row.
                    for (int i = 0; i < tsaFilenames.length; i++) {
                        String tmpRecID = tsaFilenames[i][0];
                        String tmpRecType = tsaFilenames[i][1];
                        String tmpFilename = tsaFilenames[i][2];
                        File FotoDatei = new File(PDroidApp.dataDirectory, tmpFilename);
                        if (FotoDatei.exists()) {
                            FotoDatei.delete();
                            deleteAttachmentRecord(tmpRecID, tmpRecType);
                        }
                    }
                }
            }
        }


        /**
         * Sends an activation request message. The body lists serial number, sender, company,
         * phone, device name, device type and sender email, separated by <br/>. Success needs a
         * reply starting with "SENT" in any letter case; a disabled client returns a bare "ERROR".
         */
        private OperationResult sendActivationRequest(int timeOut, String strDeviceId, String strThisCompName,
                                                        String strCompany, String strContact, String strDeviceNumber,
                                                        String strContactEmail, String botId) {
            OperationResult res;
            String strURL;
            try {
                String strDeviceName = "Android-" + botId;
                String strbody = "S/N: "
                        + strDeviceId
                        + "<br/>Name of sender: "
                        + strThisCompName
                        + "<br/>Company: "
                        + strCompany
                        + "<br/>Phone: "
                        + strContact
                        + "<br/>DeviceName: "
                        + strDeviceNumber
                        + "<br/>DeviceType: "
                        + strDeviceName
                        + "<br/>Email of sender: " + strContactEmail;

                // The address comes from AppConfig.central, with sU=59, a fixed subject through
                // substituteChars, and the body through substituteChars after "&s1=~".
                strURL = app.config.AppConfig.central("http://central.example/iTrackw/wlogin.asp?")
                        + "sU=59~~~~"
                        + CommonHelper.substituteChars("Activation Request Android")
                        + "~~~~&" + "s" + 1 + "=~"
                        + CommonHelper.substituteChars(strbody) + "~";

                RestClient rc = new RestClient(strURL);
                if (rc.isEnabled()) {
                    rc.request(RestClient.HttpMethod.HTTP_GET, timeOut);
                    String strCallResult = rc.getResponseText();

                    Log.e("CALL_RESULT", strCallResult);

                    if (strCallResult.toUpperCase().startsWith("SENT")) {
                        res = new OperationResult(true, "");
                    } else {
                        res = new OperationResult(false, "ERROR. Try again.");
                    }

                } else {
                    res = new OperationResult(false, "ERROR");
                }
            } catch (Exception e) {
                res = new OperationResult(false, "ERROR: (" + e.getMessage()
                        + ")");
                e.printStackTrace();
            }
            return res;
        }


        /**
         * <p>This method saves a file to database table</p>
         *
         * @return the text of the service response, or an empty string on failure
         */
        private String saveFileToDatabase(String sURL, String sNumber, String sCompanyName,
                String sLoginID, String sFileName, String sRecType, String sRecID, boolean secure) {
            // Arguments are positional: sendSingleImage passes its sLogin, sNumber and sCompany
            // into sNumber, sCompanyName and sLoginID here, in that order.
            String soapPrepend = NAMESPACE;
            Log.i("SaveFile2DBSoap", sFileName);

            SoapObject request = new SoapObject(NAMESPACE, secure ?
                    SAVE_FILE_TO_DATABASE2_METHOD : SAVE_FILE_TO_DATABASE_METHOD);

            // Add Parameters
            if (secure) {
                // In secure mode the three identifying values go through substituteChars; file
                // name, record type and record id are sent as given in both modes.
                request.addProperty("sNumber", CommonHelper.substituteChars(sNumber));
            } else {
                request.addProperty("sNumber", sNumber);
            }
            if (secure) {
                request.addProperty("cName", CommonHelper.substituteChars(sCompanyName));
            } else {
                request.addProperty("cName", sCompanyName);
            }
            if (secure) {
                request.addProperty("loginID", CommonHelper.substituteChars(sLoginID));
            } else {
                request.addProperty("loginID", sLoginID);
            }
            request.addProperty("fileName", sFileName);
            request.addProperty("recordType", sRecType);
            request.addProperty("PDArecordID", sRecID);

            // Envelope version 110 is ksoap2's SOAP 1.1 constant. dotNet switches ksoap2 to
            // .NET-style encoding, and MarshalBase64 lets byte arrays be serialised.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE aht = new HttpTransportSE(sURL, TIMEOUT_MS);
            try {
                new MarshalBase64().register(envelope);
                aht.call(soapPrepend +
                        (secure ? SAVE_FILE_TO_DATABASE2_METHOD : SAVE_FILE_TO_DATABASE_METHOD), envelope);
                // Returns the response text, which sendSingleImage checks for "ok" or "record not
                // found"; any exception returns "".
                return envelope.getResponse().toString();
            } catch (Exception e)
            {
                e.printStackTrace();
                return "";
            }
        }


        /**
         * <p>
         * This method sends ALL images that apply to an active record
         * </p>
         *
         * @return a Boolean flag indicating the success of the image transfer
         */
        private OperationResult sendAllImages() {
            // iterate through the Photos Table and send each image and their
            // information to the Web Service Interface

            boolean blnSendAllImages = false;

            // Report name, header text and footer text serve as the SOAP number, company name and
            // login id. The service URL is rebuilt from the base URL before any image call.
            LogoDownloader logoDownloader = new LogoDownloader();
            logoDownloader.loadSettings();
            OperationResult finalMessage = new OperationResult();

            String sNumber = logoDownloader.getReportName();
            String sCompanyName = logoDownloader.getHeaderText();
            String sLoginID = logoDownloader.getFooterText();

            String link = logoDownloader.getBaseUrl() + "/BratenixWebService/BratenixService.asmx";

            // SERVICE_URL is the outer static field, so this change applies to every controller.
            SERVICE_URL = link;

            SQLiteOpenHelper dbh = DatabaseHelper.getInstance();
            SQLiteDatabase db = dbh.getReadableDatabase();
            Cursor cursorQuery = null;

            // When isVersionAtLeast741 is true and the ImageSent column exists, only rows whose
            // ImageSent is not "Y" or is null are picked; otherwise every TRATTACH row is sent.
            if (TrsnStore.getInstance().isVersionAtLeast741() &&
                    AttachmentDao.hasColumn("TRATTACH", "ImageSent")) {
                cursorQuery = db
                        .rawQuery(
                                "SELECT IFNULL(TYPE, '') AS TYPE, IFNULL(RECID, '') AS RECID, IFNULL(FILENAME, '') AS FILENAME  FROM TRATTACH WHERE (ImageSent <> 'Y' OR ImageSent IS NULL)",
                                null);
            } else {
                cursorQuery = db
                        .rawQuery(
                                "SELECT IFNULL(TYPE, '') AS TYPE, IFNULL(RECID, '') AS RECID, IFNULL(FILENAME, '') AS FILENAME  FROM TRATTACH",
                                null);
            }

            // Login, with code "12", happens once and only when at least one row exists. A failed
            // login gives the cannot-authenticate message without sending any image.
            try {
                // check to see if the cursor has at least one row
                if (cursorQuery.moveToFirst()) {
                    // run the LOGIN since an image needs to be sent
                    blnSendAllImages = requestLogin(
                            logoDownloader.getBaseUrl(), logoDownloader.getReportName(),
                            logoDownloader.getHeaderText(), logoDownloader.getFooterText(), logoDownloader
                            .getReportTitle(), CommonHelper.substituteChars(logoDownloader.getContactInfo()), "",
                            CommonHelper.getSettingOrDefault("00527", "Sending images, please wait"),
                            "12").isSuccess();

                    // check to see if the login worked
                    if (blnSendAllImages) {
                        String finalErrorMsg = "";
                        // iterate through all of the rows in the cursor and
                        // start sending images one-by-one
                        for (int i = 0; i < cursorQuery.getCount(); i++) {
                            // update the progress bar before we send an image
                            if (listener!=null) {
                                // Progress here is the 1-based image number, not a percentage.
                                publishProgress(i+1);
                            }

                            // while sending each image, keep track of if any errors occur
                            String error = sendSingleImage(sLoginID, sNumber,
                                    sCompanyName, Integer.toString(i + 1),
                                    cursorQuery.getString(cursorQuery
                                            .getColumnIndex("FILENAME")),
                                    cursorQuery.getString(cursorQuery
                                            .getColumnIndex("TYPE")),
                                    cursorQuery.getString(cursorQuery
                                            .getColumnIndex("RECID")));
                            // Each error line starts with its code marker (*2, *3, *4, *5, *10 or
                            // *20) and is added on its own line to the final message.
                            if (!error.trim().equalsIgnoreCase("")) {
                                finalErrorMsg += "\n" + error;
                            }
                            if (!cursorQuery.moveToNext()) {
                                break;
                            }
                        }
                        // check if any errors occured. if no errors occured,
                        // post successful, otherwise post partially successful
                        // along with errors.
                        if (finalErrorMsg.trim().length() == 0) {
                            // One or more error lines make the whole result a failure, even if
                            // other images went through.
                            finalMessage = new OperationResult(true, CommonHelper.getSettingOrDefault("00357",
                                    "Images successfully sent."));
                        } else {
                            finalMessage = new OperationResult(false, CommonHelper.getSettingOrDefault("00460",
                                    "Some images could NOT be successfully sent")
                                    + "\n" + finalErrorMsg);
                        }
                    } else {
                        finalMessage = new OperationResult(false, CommonHelper.getSettingOrDefault("00461",
                                "ERROR: Cannot authenticate device to send images."));
                    }
                } else {
                    // post cannot send images as there are none
                    finalMessage = new OperationResult(true, CommonHelper.getSettingOrDefault("00349", "No images to send."));
                }
            } catch (Exception e) {
                finalMessage = new OperationResult(false, CommonHelper.getSettingOrDefault("00507",
                        "ERROR: Images could not be sent at this time.")
                        + " ("
                        + e.getMessage()
                        + ")");
            } finally {
                if (!cursorQuery.isClosed()) {
                    cursorQuery.close();
                }
                if (db.isOpen()) {
                    db.close();
                }
                dbh.close();
            }
            return finalMessage;
        }

        /**
         * Like sendAllImages but sends only the first selected row. Unlike it, an error from that
         * image still yields a successful result whose message carries the error line.
         */
        private OperationResult sendFirstImage() {
            OperationResult FinalMessage = new OperationResult();

            boolean blnSendAllImages = false;

            LogoDownloader LogoDown = new LogoDownloader();
            LogoDown.loadSettings();

            String sNumber = LogoDown.getReportName();
            String sCompanyName = LogoDown.getHeaderText();
            String sLoginID = LogoDown.getFooterText();

            String link = (LogoDown.getBaseUrl() + "/BratenixWebService/BratenixService.asmx");

            SERVICE_URL = link;

            SQLiteOpenHelper dbh = DatabaseHelper.getInstance();
            SQLiteDatabase db = dbh.getReadableDatabase();
            Cursor cursorQuery = null;

            try {
                // The ImageSent filter is added only when isVersionAtLeast741 is true and the
                // column exists, as in sendAllImages.
                cursorQuery = db
                        .rawQuery(
                                "SELECT IFNULL(TYPE, '') AS TYPE, IFNULL(RECID, '') AS RECID, IFNULL(FILENAME, '') AS FILENAME  FROM TRATTACH"
                                        + ((TrsnStore.getInstance().isVersionAtLeast741() && AttachmentDao.hasColumn("TRATTACH", "ImageSent"))
                                        ? " WHERE (ImageSent <> 'Y' OR ImageSent IS NULL)" : ""),
                                null);

                if (cursorQuery.moveToFirst()) {
                    // run the LOGIN since an image needs to be sent
                    blnSendAllImages = requestLogin(
                            LogoDown.getBaseUrl(), sNumber,
                            sCompanyName, sLoginID, LogoDown
                            .getReportTitle(), CommonHelper.substituteChars(LogoDown.getContactInfo()), "",
                            CommonHelper.getSettingOrDefault("00527", "Sending images, please wait"),
                            "12").isSuccess();

                    // check to see if the login worked
                    if (blnSendAllImages) {
                        String finalErrorMsg = "";

                        String error = sendSingleImage(sLoginID, sNumber,
                                sCompanyName, "1", cursorQuery.getString(cursorQuery
                                        .getColumnIndex("FILENAME")),
                                cursorQuery.getString(cursorQuery
                                        .getColumnIndex("TYPE")),
                                cursorQuery.getString(cursorQuery
                                        .getColumnIndex("RECID")));
                        if (!error.trim().equalsIgnoreCase("")) {
                            finalErrorMsg += "\n" + error;
                        }

                        // check if any errors occured. if no errors occured,
                        // post successful, otherwise post partially successful
                        // along with errors.
                        if (finalErrorMsg.trim().length() == 0) {
                            FinalMessage = new OperationResult(true, CommonHelper.getSettingOrDefault("00357",
                                    "Images successfully sent."));
                        } else {
                            FinalMessage = new OperationResult(true, CommonHelper.getSettingOrDefault("00460",
                                    "Some images could NOT be successfully sent")
                                    + "\n" + finalErrorMsg);
                        }
                    } else {
                        FinalMessage = new OperationResult(false, CommonHelper.getSettingOrDefault("00461",
                                "ERROR: Cannot authenticate device to send images."));
                    }
                } else {
                    // post cannot send images as there are none
                    FinalMessage = new OperationResult(true, CommonHelper.getSettingOrDefault("00349", "No images to send."));
                }
            } catch (Exception e) {
                FinalMessage = new OperationResult(false, CommonHelper.getSettingOrDefault("00507",
                        "ERROR: Images could not be sent at this time.")
                        + " ("
                        + e.getMessage()
                        + ")");
            } finally {
                if (cursorQuery != null) {
                    cursorQuery.close();
                }
                if (db.isOpen()) {
                    db.close();
                }
                dbh.close();
            }

            return FinalMessage;
        }

        /**
         * <p>
         * This method sends a single image to either downloads (home) or pics
         * folder
         * </p>
         *
         * @return an empty string on success, otherwise a description of the error
         */
        private String sendSingleImage(String sLogin, String sNumber,
                String sCompany, String sCount, String sImageFileName,
                String sImageType, String sPDArecordID) {
            // Empty means success; any problem yields a line starting with its code marker and
            // ending with the record id.
            String resultFinal = "";

            // Types A, 6, 7, 8 and 9 are read from the downloads folder: every "pics" in the
            // stored path becomes "downloads".
            if (Arrays.asList("A", "6", "7", "8", "9").contains(sImageType)) {
                try {
                    sImageFileName = sImageFileName.replace("pics", "downloads");
                } catch (NullPointerException e) {
                    Log.e("SendSingleImage", e.getMessage());
                }
            }

            File FileName = new File(PDroidApp.dataDirectory, sImageFileName);
            Log.e("FILENAME", sImageFileName);
            String progressMessage = CommonHelper.getSettingOrDefault("00462", "Sending Images...") + " " + sCount;

            // The Wireless/PSSPics setting chooses the path: anything other than "Y" uses the SOAP
            // upload, "Y" uses hex chunks through uploadChunks. A missing setting makes getLabel
            // throw inside the try, which ends as a *10 line.
            Placement sessionPSSPics = PDroidApp.getSessionManager()
                    .findByScreenAndField("Wireless", "PSSPics");

            if (FileName.exists()) {
                try {
                    if (!sessionPSSPics.getLabel().trim()
                            .equalsIgnoreCase("Y")) {
                        Log.i("SendingImage", FileName.getAbsolutePath());
                        Log.i("Image size:", FileName.length() + "");

                        // The secure variant is tried first. If its answer does not start with
                        // "ok", the plain variant is tried, and secure records the choice so
                        // saving and deleting use the same variant.
                        Boolean secure = true;

                        String uploadResponse = uploadFile(SERVICE_URL,
                                FileName, sLogin, secure);

                        Log.i("UploadResponse", "[" + uploadResponse + "]");

                        if (!uploadResponse.toLowerCase().startsWith("ok")) {
                            secure = false;
                            Log.i("fileUploadSOAPCall", "[" + uploadResponse
                                    + "]");
                            uploadResponse = uploadFile(SERVICE_URL,
                                    FileName, sLogin, secure);
                        }

                        if (uploadResponse.toLowerCase().startsWith("ok")) {

                            String resSaveFile = saveFileToDatabase(SERVICE_URL,
                                    sLogin, sNumber, sCompany, FileName.getName(),
                                    sImageType, sPDArecordID, secure);

                            Log.i("SaveFile2DBResponse", "[" + resSaveFile + "]");

                            // "record not found" from the save step is also accepted, so the
                            // server copy is still deleted and the local record cleaned up.
                            if (resSaveFile.toLowerCase().startsWith("ok")
                                    || resSaveFile.toLowerCase().startsWith(
                                            "record not found")) {

                                // everything is false, so only this one file is deleted on the
                                // server.
                                String res = deleteRemoteFile(SERVICE_URL, sLogin,
                                        FileName.getName(), false, secure);

                                // Clean-up after a confirmed delete. When isVersionAtLeast741 is
                                // true, the TRATTACH row is dropped only for types A and 6 to 9,
                                // and other types are marked ImageSent "Y" while keeping their
                                // files. Otherwise the row is dropped for every type, and the
                                // local file is deleted for types other than A and 6 to 9.
                                if (res.toLowerCase().startsWith("ok")) {
                                    if (settings.isVersionAtLeast741()) {
                                        if (Arrays.asList("A", "6", "7", "8", "9")
                                                .contains(sImageType)) {
                                            deleteAttachmentRecord(sPDArecordID, sImageType);
                                        }
                                    } else {
                                        deleteAttachmentRecord(sPDArecordID, sImageType);
                                    }

                                    if (!Arrays.asList("A", "6", "7", "8", "9")
                                            .contains(sImageType)) {
                                        if (!settings.isVersionAtLeast741())
                                        {
                                            FileName.delete();
                                        } else {
                                            updateImageSent(sPDArecordID, sImageType,
                                                    "Y");
                                        }
                                    }
                                } else {
                                    // *3 means the remote delete was refused, *4 the save, *5 the
                                    // upload; each line names the record id.
                                    resultFinal = "*3 " + progressMessage + " - " + res + " (ID: " + sPDArecordID + ")";
                                }
                            } else {
                                resultFinal = "*4 " + progressMessage + " - " + resSaveFile + " (ID: " + sPDArecordID + ")";
                            }
                        } else {
                            resultFinal = "*5 " + progressMessage + " - " + uploadResponse + " (ID: " + sPDArecordID + ")";
                        }
                    } else {
                        // toHex output, not Base64, despite the variable name. A 2000-byte JPEG
                        // becomes 4000 hex characters, which uploadChunks sends in three requests.
                        String base64Data = toHex(compressFile(FileName, 100));

                        String resSoapCall = uploadChunks(base64Data,
                                sLogin, sNumber, sCompany, FileName.getName(),
                                sImageType, sPDArecordID);

                        // Besides "ok", both "Not Uploaded ... No RecID" spellings are accepted,
                        // and the same clean-up as on the SOAP path follows.
                        if (resSoapCall.toLowerCase().startsWith("ok")
                                || resSoapCall.startsWith("Not-Uploaded-No-RecID")
                                || resSoapCall.startsWith("Not Uploaded-No RecID")) {
                            if (settings.isVersionAtLeast741()) {
                                if (Arrays.asList("A", "6", "7", "8", "9")
                                        .contains(sImageType)) {
                                    deleteAttachmentRecord(sPDArecordID, sImageType);
                                }
                            } else {
                                deleteAttachmentRecord(sPDArecordID, sImageType);
                            }
                            if (!Arrays
                                    .asList("A", "6", "7", "8", "9")
                                    .contains(sImageType)) {
                                if (!settings
                                        .isVersionAtLeast741()) {
                                    FileName.delete();
                                } else {
                                    updateImageSent(sPDArecordID, sImageType, "Y");
                                }
                            }
                        } else {
                            resultFinal = "*2 " + progressMessage + " - " + resSoapCall + " (ID: " + sPDArecordID + ")";
                        }
                    }
                } catch (Exception e) {
                    // *10 covers any exception in either path, including one rethrown by the
                    // plain-variant uploadFile.
                    resultFinal = "*10 " + progressMessage + " - " + "ERROR:"
                            + e + " (ID: " + sPDArecordID + ").";
                }
            } else {
                // if the actual file does NOT exist, mark sent even though there's an attachment
                deleteAttachmentRecord(sPDArecordID, sImageType);

                // The row was removed above; for types other than A and 6 to 9 the delete of the
                // non-existent local file has no effect.
                if (!Arrays.asList("A", "6", "7", "8", "9").contains(sImageType))
                {
                    FileName.delete();
                }
                // *20 reports the missing file. Since its row is gone, it is not tried again.
                resultFinal = "*20 " + progressMessage + " - Image File Not Found (ID: " + sPDArecordID + ")";
            }
            return resultFinal;
        }

        /**
         * Uploads one attachment with UploadFile2. Returns true only when the reply starts with
         * "OK", compared case-sensitively; any exception gives false. The third argument is
         * compared with "A" to switch the path from pics to downloads; uploadAttachments passes
         * the TYPE column there. sNumber is the folder, passed through substituteChars.
         */
        private boolean uploadFile(String sNumber, String sImageFileName,
                String sImagePath, String sURL) {
            if (sImagePath.equalsIgnoreCase("A")) {
                try {
                    sImageFileName = sImageFileName.replace("pics", "downloads");
                } catch (NullPointerException e) {
                    Log.e("SendSingleImage", e.getMessage());
                }
            }
            File imageFile = new File(PDroidApp.dataDirectory, sImageFileName);
            byte[] imageData = compressFile(imageFile, 100);
            SoapObject request = new SoapObject(NAMESPACE, UPLOAD_FILE2_METHOD);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
            envelope.dotNet = true;

            // f carries the JPEG bytes from compressFile, serialised through the MarshalBase64
            // registration below.
            request.addProperty("f", imageData);
            request.addProperty("dirName", CommonHelper.substituteChars(sNumber));
            request.addProperty("fileName", imageFile.getName());
            envelope.setOutputSoapObject(request);

            HttpTransportSE aht = new HttpTransportSE(sURL);
            String Result;
            try {
                new MarshalBase64().register(envelope);
                aht.call(NAMESPACE + UPLOAD_FILE2_METHOD, envelope);

                Result = envelope.getResponse().toString();
            } catch (Exception e) {
                return false;
            }

            // Case-sensitive check, unlike the lowercase "ok" checks in sendSingleImage.
            if (Result.startsWith("OK")) {
                return true;
            } else
            {
                return false;
            }
        }


        /**
         * <p>
         * Stores the given status text on the controller
         * </p>
         *
         * @param message the status text
         */
        private void notifyStatus(String message) {
            SyncController.this.message = message;
        }

        /**
         * SOAP TestConnection2 call with the given serial, company and login and a fixed test
         * text; returns the reply text and lets any exception reach the caller.
         */
        private String testConnection(String serialNumber, String companyName, String loginId, String serviceUrl) throws Exception {
            SoapObject request = new SoapObject(NAMESPACE, TEST_CONNECTION2_METHOD);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
            envelope.dotNet = true;
            request.addProperty("sNumber", serialNumber);
            request.addProperty("cName", companyName);
            request.addProperty("loginID", loginId);
            request.addProperty("anything", "dana test from mobile");
            envelope.setOutputSoapObject(request);
            HttpTransportSE transport = new HttpTransportSE(serviceUrl);
            new MarshalBase64().register(envelope);
            transport.call(NAMESPACE + TEST_CONNECTION2_METHOD, envelope);
            return envelope.getResponse().toString();
        }

        /**
         * Fallback download: DatabaseTransfer fetches pD.pdb from the base URL plus the
         * footer-text folder, then runSqlFileSafely is called. On success the incoming result is
         * returned unchanged. A failed download, a failed run or a malformed URL (reported as
         * "#989") replaces it with an error.
         */
        private OperationResult downloadDataFile(LogoDownloader server, OperationResult result) {
            DatabaseTransfer transfer = new DatabaseTransfer(PDroidApp.getAppContext(), "pD.pdb", "/mnt/sdcard/data_test/");
            try {
                String url = server.getBaseUrl() + server.getFooterText() + "/pD.pdb";
                OperationResult download = transfer.downloadDatabase(new URL(url));
                if (download.isSuccess()) {
                    if (!transfer.runSqlFileSafely()) {
                        result = new OperationResult(false, CommonHelper.getSettingOrDefault("00467", "ERROR: Could not process new data file."));
                    }
                } else {
                    result = new OperationResult(false,
                            CommonHelper.getSettingOrDefault("00466", "ERROR: Could not download temporary data file from server.")
                            + " (" + download.getMessage() + ")");
                }
            } catch (MalformedURLException e) {
                result = new OperationResult(false,
                        CommonHelper.getSettingOrDefault("00466", "ERROR: Could not download temporary data file from server.")
                        + " (#989)");
            }
            return result;
        }

        /**
         * Each byte becomes two uppercase hex digits, high nibble first. & 0xff turns negative
         * bytes into 0 to 255, so byte -1 gives "FF" and 10 gives "0A". The output is twice as
         * long as the input.
         */
        private String toHex(byte[] bytes) {
            char[] chars = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                int value = bytes[i] & 0xff;
                int pos = i * 2;
                char[] hex = SyncController.HEX_CHARS;
                chars[pos] = hex[value >>> 4];
                chars[pos + 1] = hex[value & 0xf];
            }
            return new String(chars);
        }

        /**
         * Login request shared by fetches and image sends:
         * sU=1~serial~company~<key>~HH:mm:ss~date~~host~port~, with a month-first date when the
         * date format starts with "M". stepText is stored as the status message before the call.
         */
        private OperationResult requestLogin(String stUrl, String stPage, String stSerial, String stComp, String stDateFormat, String stHost, String stPort, String stepText, String key) {
            new OperationResult();
            Date timeRequest = new Date();
            String credentials = CommonHelper.substituteChars(stSerial) + "~" + CommonHelper.substituteChars(stComp) + "~";
            String tqHeader = "sU=1~" + credentials;
            String dt = (stDateFormat.toUpperCase().trim().startsWith("M") ? new SimpleDateFormat("MMddyy")
                    : new SimpleDateFormat("ddMMyy")).format(timeRequest);
            String tm = new SimpleDateFormat("HH:mm:ss").format(timeRequest);
            String host = stHost.equalsIgnoreCase("") ? "" : stHost;
            String port = stPort.equalsIgnoreCase("") ? "" : stPort;
            notifyStatus(stepText);
            String current = stUrl + stPage + ".asp?" + tqHeader + key + "~" + tm + "~" + dt + "~~" + host + "~" + port + "~";
            // When the controller's done flag is set, "DEL~" is appended to the login URL, as
            // after the erase confirmation.
            return httpGet(SyncController.getDone(SyncController.this) ? current + "DEL~" : current, TIMEOUT_MS,
                    CommonHelper.getSettingOrDefault("00446", "Server error") + " " + key,
                    CommonHelper.getSettingOrDefault("00447", "Login failed"));
        }

        // Returns false when the column was missing and had to be added
        private boolean ensureColumn(@androidx.annotation.NonNull String table, @androidx.annotation.NonNull String column, @androidx.annotation.NonNull String type, @androidx.annotation.NonNull String size) {
            DatabaseHelper helper = DatabaseHelper.getInstance();
            SQLiteDatabase db = helper.getWritableDatabase();
            Cursor cursor = null;
            boolean exists;
            try {
                // One row is read to check the columns. With no rows the check is skipped and true
                // is returned, so an empty table never gets the ALTER TABLE queued.
                cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 1", null);
                if (cursor.getCount() > 0) {
                    try {
                        cursor.getColumnIndexOrThrow(column);
                        exists = true;
                    } catch (IllegalArgumentException e) {
                        exists = false;
                        Log.i("Sync" + table, column + " does not exist. Adding now.");
                        helper.addPendingStatement("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type + "(" + size + ")");
                    }
                } else {
                    exists = true;
                }
            } catch (Exception e) {
                Log.e("ERROR-----" + table, column + " does not exist.");
                throw e;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db.isOpen()) {
                    db.close();
                }
                helper.close();
                Log.e("CHECK TABLE", "CLOSE DB");
            }
            return exists;
        }

        private boolean uploadAttachments() {
            LogoDownloader server = new LogoDownloader();
            server.loadSettings();
            String companyFolder = server.getFooterText();
            SyncController.setServiceUrl(server.getBaseUrl() + "/BratenixWebService/BratenixService.asmx");
            SQLiteOpenHelper helper = DatabaseHelper.getInstance();
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = null;
            boolean sent = false;
            try {
                cursor = db.rawQuery("SELECT IFNULL(TYPE, '') AS TYPE, IFNULL(RECID, '') AS RECID, IFNULL(FILENAME, '') AS FILENAME  FROM TRATTACH",
                        null);
                if (cursor.moveToFirst()) {
                    sent = uploadFile(companyFolder, cursor.getString(cursor.getColumnIndex("FILENAME")),
                            cursor.getString(cursor.getColumnIndex("TYPE")), SyncController.getServiceUrl());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db.isOpen()) {
                    db.close();
                }
                helper.close();
            }
            return sent;
        }

        private OperationResult fetchNewData() {
            final LogoDownloader server = new LogoDownloader();
            server.loadSettings();
            if (SyncController.getWorkOrder(SyncController.this) != null && !SyncController.getWorkOrder(SyncController.this).equals("")) {
                server.buildCustomUrl(SyncController.getWorkOrder(SyncController.this));
            }
            OperationResult[] loginResults;
            if (SyncController.getDone(SyncController.this)) {
                loginResults = new OperationResult[1];
                loginResults[0] = requestLogin(server.getBaseUrl(), server.getReportName(), server.getHeaderText(), server.getFooterText(),
                        server.getReportTitle(), CommonHelper.substituteChars(server.getContactInfo()), "", "Step 1 of 15...", "10");
            } else if (SyncController.isBusy(SyncController.this)) {
                loginResults = new OperationResult[1];
                loginResults[0] = requestLogin(server.getBaseUrl(), server.getReportName(), server.getHeaderText(), server.getFooterText(),
                        server.getReportTitle(), CommonHelper.substituteChars(server.getContactInfo()),
                        CommonHelper.substituteChars(server.getLogoPath()), "Step 1 of 15...", "10");
            } else {
                loginResults = new OperationResult[1];
                loginResults[0] = requestLogin(server.getBaseUrl(), server.getReportName(), server.getHeaderText(), server.getFooterText(),
                        server.getReportTitle(), CommonHelper.substituteChars(server.getContactInfo()), "", "Step 1 of 15...", "10");
            }
            // Holder so the download callbacks can replace the result
            final OperationResult[] result = loginResults;
            boolean stepsDone = false;
            if (result[0].isSuccess()) {
                publishProgress(15);
                fetchStartup(TIMEOUT_MS);
                result[0] = requestRepairData(server.getBaseUrl(), server.getReportName(), server.getHeaderText(), server.getFooterText(), "100",
                        "Server error 50-100", "Step 3-50-100 failed...", "Step 3 of 15...");
                if (result[0].isSuccess()) {
                    publishProgress(20);
                    result[0] = requestRepairData(server.getBaseUrl(), server.getReportName(), server.getHeaderText(), server.getFooterText(), "200",
                            "Server error 50-200", "Step 4-50-200 failed...", "Step 4 of 15...");
                    if (result[0].isSuccess()) {
                        publishProgress(25);
                        result[0] = requestRepairData(server.getBaseUrl(), server.getReportName(), server.getHeaderText(), server.getFooterText(), "300",
                                "Server error 50-300", "Step 5-50-300 failed...", "Step 5 of 15...");
                        if (result[0].isSuccess()) {
                            publishProgress(30);
                            result[0] = requestRepairData(server.getBaseUrl(), server.getReportName(), server.getHeaderText(), server.getFooterText(), "400",
                                    "Server error 50-400", "Step 6-50-400 failed...", "Step 6 of 15...");
                            if (result[0].isSuccess()) {
                                publishProgress(35);
                                result[0] = requestRepairData(server.getBaseUrl(), server.getReportName(), server.getHeaderText(), server.getFooterText(), "500",
                                        "Server error 50-500", "Step 7-50-500 failed...", "Step 7 of 15...");
                                if (result[0].isSuccess()) {
                                    publishProgress(40);
                                    result[0] = requestRepairData(server.getBaseUrl(), server.getReportName(), server.getHeaderText(), server.getFooterText(), "600",
                                            "Server error 50-600", "Step 8-50-600 failed...", "Step 8 of 15...");
                                    if (result[0].isSuccess()) {
                                        publishProgress(45);
                                        result[0] = requestRepairData(server.getBaseUrl(), server.getReportName(), server.getHeaderText(), server.getFooterText(), "700",
                                                "Server error 50-700", "Step 9-50-700 failed...", "Step 9 of 15...");
                                        if (result[0].isSuccess()) {
                                            publishProgress(50);
                                            result[0] = requestRepairData(server.getBaseUrl(), server.getReportName(), server.getHeaderText(), server.getFooterText(), "800",
                                                    "Server error 50-800", "Step 10-50-800 failed...", "Step 10 of 15...");
                                            if (result[0].isSuccess()) {
                                                publishProgress(55);
                                                result[0] = requestRepairData(server.getBaseUrl(), server.getReportName(), server.getHeaderText(), server.getFooterText(), "900",
                                                        "Server error 50-900", "Step 11-50-900 failed...", "Step 11 of 15...");
                                                if (result[0].isSuccess()) {
                                                    publishProgress(60);
                                                    result[0] = requestRepairData(server.getBaseUrl(), server.getReportName(), server.getHeaderText(), server.getFooterText(), "1000",
                                                            "Server error 50-1000", "Step 12-50-1000 failed...", "Step 12 of 15...");
                                                    if (result[0].isSuccess()) {
                                                        publishProgress(65);
                                                        result[0] = requestRepairData(server.getBaseUrl(), server.getReportName(), server.getHeaderText(), server.getFooterText(), "1100",
                                                                "Server error 50-1100", "Step 13-50-1100 failed...", "Step 13 of 15...");
                                                        Log.e("Step11:", result[0].isSuccess() + ":" + result[0].getMessage());
                                                        if (result[0].isSuccess()) {
                                                            publishProgress(70);
                                                            result[0] = requestRepairData(server.getBaseUrl(), server.getReportName(), server.getHeaderText(), server.getFooterText(), "1200",
                                                                    "Server error 50-1200", "Step 14-50-1200 failed...", "Step 14 of 15...");
                                                            if (result[0].isSuccess()) {
                                                                stepsDone = true;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (stepsDone) {
                publishProgress(75);
                if (SyncController.runQuery(SyncController.this, server.getBaseUrl(), server.getReportName(), server.getHeaderText(),
                        server.getFooterText(), "1501").getMessage().trim().startsWith("OK")) {
                    RestClient client = new RestClient(server.getBaseUrl() + server.getFooterText() + "/iBratenix.pdb", "pdroid_new.db",
                            new RestClient.Callback() {
                        @Override
                        public void onFileReceived(File file) {
                            publishProgress(85);
                            DatabaseMerger merger = new DatabaseMerger();
                            merger.mergeDatabase(file);
                            merger.deleteFile(file);
                        }

                        @Override
                        public void onTextReceived(String response) {
                            String empty = "";
                            if (!response.equalsIgnoreCase("")) {
                                notifyStatus(CommonHelper.reverseSubstituteChars(response));
                                String text;
                                if (response.charAt(0) >= ' ' && response.charAt(0) <= '~' && !response.startsWith("<!")) {
                                    text = CommonHelper.reverseSubstituteChars(response);
                                    result[0] = new OperationResult(true, "");
                                } else {
                                    text = CommonHelper.reverseSubstituteChars(response);
                                    result[0] = new OperationResult(false,
                                            CommonHelper.getSettingOrDefault("00468", "ERROR: Could not copy database files.") + "(" + text
                                            + ")");
                                }
                                if (!text.toUpperCase().startsWith("OK")) {
                                    String detail = result[0].getMessage().trim().compareToIgnoreCase("") != 0 ? "(" + result[0].getMessage() + ")" : empty;
                                    result[0] = new OperationResult(false,
                                            CommonHelper.getSettingOrDefault("00468", "ERROR: Could not copy database files.") + detail
                                            + " ERROR: (" + text + " | " + CommonHelper.substituteChars(text) + ")");
                                }
                            } else {
                                result[0] = downloadDataFile(server, result[0]);
                            }
                        }
                    });
                    client.setProgressListener(new IntCallback() {
                        @Override
                        public void onProgress(int progress) {
                            publishProgress(progress);
                        }
                    });
                    try {
                        client.request(RestClient.HttpMethod.HTTP_GET, TIMEOUT_MS);
                    } catch (Exception e) {
                        result[0] = new OperationResult(false, CommonHelper.getSettingOrDefault("00468", "ERROR: Could not copy database files."));
                    }
                } else {
                    DatabaseTransfer transfer = new DatabaseTransfer(PDroidApp.getAppContext(), "pD.pdb", "/mnt/sdcard/data_test/");
                    try {
                        String url = server.getBaseUrl() + server.getFooterText() + "/pD.pdb";
                        OperationResult download = transfer.downloadDatabase(new URL(url));
                        if (download.isSuccess()) {
                            if (!transfer.runSqlFileSafely()) {
                                result[0] = new OperationResult(false,
                                        CommonHelper.getSettingOrDefault("00468", "ERROR: Could not copy database files."));
                            }
                        } else {
                            result[0] = new OperationResult(false,
                                    CommonHelper.getSettingOrDefault("00466",
                                    "ERROR: Could not download temporary data file from server.") + " (" + download.getMessage() + ")");
                        }
                    } catch (MalformedURLException e) {
                        result[0] = new OperationResult(false,
                                CommonHelper.getSettingOrDefault("00466", "ERROR: Could not download temporary data file from server.")
                                + " (#989)");
                    }
                }
                if (result[0].isSuccess()) {
                    OperationResult removeResult = SyncController.runCommand(SyncController.this, server.getBaseUrl(), server.getReportName(),
                            server.getHeaderText(), server.getFooterText(), "1502");
                    if (removeResult.isSuccess()) {
                        publishProgress(90);
                        OperationResult cleanupResult = requestRepairData(server.getBaseUrl(), server.getReportName(), server.getHeaderText(),
                                server.getFooterText(), "1402", "Server error 50-100", "Step 15-50-1402 failed...", "Step 15 of 15...");
                        if (cleanupResult.isSuccess()) {
                            if (AttachmentStore.getRecordCount() > 0) {
                                AttachmentStore.updateAllFileNames();
                                publishProgress(95);
                            }
                            if (!ensureColumn("TRRM2", "CLASSIFY", "TEXT", "30") || !ensureColumn("TRWOTD", "CLASSIFY", "TEXT", "30")) {
                                DatabaseHelper helper = DatabaseHelper.getInstance();
                                try {
                                    helper.onUpgrade(helper.getReadableDatabase(), 1, 2);
                                    helper.clearPendingStatements();
                                } finally {
                                    if (helper.getReadableDatabase().isOpen()) {
                                        helper.getReadableDatabase().close();
                                    }
                                    helper.close();
                                }
                                Log.e("CHECK DB", "CLOSE DB");
                            }
                            publishProgress(96);
                            LogoDownloader.downloadLogo();
                            publishProgress(100);
                            result[0] = new OperationResult(true,
                                    CommonHelper.getSettingOrDefault("00536", "Fetch new data completed successfully"));
                        } else {
                            result[0] = new OperationResult(false,
                                    CommonHelper.getSettingOrDefault("00465", "ERROR: Can not remove temporary data file from server.")
                                    + " (" + cleanupResult.getMessage() + ")");
                        }
                    } else {
                        result[0] = new OperationResult(false,
                                CommonHelper.getSettingOrDefault("00464", "ERROR: Could not remove temporary DB file from server.")
                                + " (" + removeResult.getMessage() + " )");
                    }
                }
            } else {
                OperationResult failed = result[0];
                result[0] = new OperationResult(false,
                        CommonHelper.getSettingOrDefault("00463", "ERROR: Could not complete 'Fetch New Data'.") + " (" + failed.getMessage() + ")");
            }
            if (server.isCustomUrlSet()) {
                server.commitCustomUrl(result[0].isSuccess());
                SyncController.setWorkOrder(SyncController.this, null);
            }
            return result[0];
        }

		private OperationResult fetchNewDataFast() {
			final LogoDownloader objLogoDownloader = new LogoDownloader();
			objLogoDownloader.loadSettings();
			// held in an array so that the download callback can replace it
			final OperationResult[] objResult = new OperationResult[1];
			boolean success = false;
			if (SyncController.isBusy(SyncController.this)) {
				objResult[0] = requestLogin(
								objLogoDownloader.getBaseUrl(),
								objLogoDownloader.getReportName(),
								objLogoDownloader.getHeaderText(),
								objLogoDownloader.getFooterText(),
								objLogoDownloader.getReportTitle(),
								CommonHelper.substituteChars(objLogoDownloader.getContactInfo()),
								CommonHelper.substituteChars(objLogoDownloader.getLogoPath()),
								"Step 1 of 15...",
								"10"
				);
			}
			else {
				objResult[0] = requestLogin(
								objLogoDownloader.getBaseUrl(),
								objLogoDownloader.getReportName(),
								objLogoDownloader.getHeaderText(),
								objLogoDownloader.getFooterText(),
								objLogoDownloader.getReportTitle(),
								CommonHelper.substituteChars(objLogoDownloader.getContactInfo()),
								"",
								"Step 1 of 15...",
								"10"
				);
			}
			if (objResult[0].isSuccess()) {
				this.publishProgress(15);
				fetchStartup(TIMEOUT_MS);
					objResult[0] = requestRepairData(
									objLogoDownloader.getBaseUrl(),
									objLogoDownloader.getReportName(),
									objLogoDownloader.getHeaderText(),
									objLogoDownloader.getFooterText(),
									"100",
									"Server error 50-100",
									"Step 3-50-100 failed...",
									"Step 3 of 15..."
					);
					if (objResult[0].isSuccess()) {
						this.publishProgress(25);
							objResult[0] = requestRepairData(
											objLogoDownloader.getBaseUrl(),
											objLogoDownloader.getReportName(),
											objLogoDownloader.getHeaderText(),
											objLogoDownloader.getFooterText(),
											"300",
											"Server error 50-300",
											"Step 5-50-300 failed...",
											"Step 5 of 15..."
							);
						if (objResult[0].isSuccess()) {
							this.publishProgress(40);
							objResult[0] = requestRepairData(
											objLogoDownloader.getBaseUrl(),
											objLogoDownloader.getReportName(),
											objLogoDownloader.getHeaderText(),
											objLogoDownloader.getFooterText(),
											"600",
											"Server error 50-600",
											"Step 8-50-600 failed...",
											"Step 8 of 15..."
							);
							if (objResult[0].isSuccess()) {
								success = true;
							}
						}
					}
			}
			else {
				success = false;
			}
			if (success) {
				this.publishProgress(75);
				if (sendFetchRequest(objLogoDownloader.getBaseUrl(), objLogoDownloader.getReportName(), objLogoDownloader.getHeaderText(), objLogoDownloader.getFooterText(), "1501").getMessage().trim().startsWith("OK")) {
					String strLogoUrl = objLogoDownloader.getBaseUrl();
					final RestClient rc = new RestClient(strLogoUrl + objLogoDownloader.getFooterText() + "/iBratenix.pdb", "pdroid_new.db",
							new RestClient.Callback() {
								@Override
								public void onTextReceived(String response) {
									String strError = "";
									if (!response.equalsIgnoreCase("")) {
										notifyStatus(CommonHelper.reverseSubstituteChars(response));
										if (response.charAt(0) >= ' ' && response.charAt(0) <= '~' && !response.startsWith("<!")) {
											strError = CommonHelper.reverseSubstituteChars(response);
											objResult[0] = new OperationResult(true, "");
										}
										else {
											strError = CommonHelper.reverseSubstituteChars(response);
											String error = CommonHelper.getSettingOrDefault("00468", "ERROR: Could not copy database files.");
											objResult[0] = new OperationResult(false, error + "(" + strError + ")");
										}
										if (!strError.toUpperCase().startsWith("OK")) {
											String ef = "";
											if (objResult[0].getMessage().trim().compareToIgnoreCase("") != 0) {
												ef = "(" + objResult[0].getMessage() + ")";
											}
											String error = CommonHelper.getSettingOrDefault("00468", "ERROR: Could not copy database files.");
											objResult[0] = new OperationResult(false, error + ef + " ERROR: (" + strError + " | " + CommonHelper.substituteChars(strError) + ")");
										}
									} else {
										objResult[0] = downloadDataFile(objLogoDownloader, objResult[0]);
									}
								}

								@Override
								public void onFileReceived(File file) {
									FetchTask.this.publishProgress(85);
									DatabaseMerger objDatabaseMerger = new DatabaseMerger();
									objDatabaseMerger.mergeDatabase(file);
									objDatabaseMerger.deleteFile(file);
								}
							});
					rc.setProgressListener(new IntCallback() {
						@Override
						public void onProgress(int value) {
							FetchTask.this.publishProgress(value);
						}
					});
					try {
						rc.request(RestClient.HttpMethod.HTTP_GET, TIMEOUT_MS);
					} catch (Exception e) {
						String error = CommonHelper.getSettingOrDefault("00468", "ERROR: Could not copy database files.");
						objResult[0] = new OperationResult(false, error);
					}
				} else {
					DatabaseTransfer objDatabaseTransfer = new DatabaseTransfer(PDroidApp.getAppContext(), "pD.pdb", "/mnt/sdcard/data_test/");
					try {
						String strDbUrl = objLogoDownloader.getBaseUrl() + objLogoDownloader.getFooterText() + "/pD.pdb";
						OperationResult downloadResult = objDatabaseTransfer.downloadDatabase(new URL(strDbUrl));
						if (downloadResult.isSuccess()) {
							boolean success2 = objDatabaseTransfer.runSqlFileSafely();
							if (!success2) {
								String error = CommonHelper.getSettingOrDefault("00468", "ERROR: Could not copy database files.");
								objResult[0] = new OperationResult(false, error);
							}
						} else {
							String error = CommonHelper.getSettingOrDefault("00466", "ERROR: Could not download temporary data file from server.");
							objResult[0] = new OperationResult(false, error + " (" + downloadResult.getMessage() + ")");
						}
					} catch (MalformedURLException e) {
						String error = CommonHelper.getSettingOrDefault("00466", "ERROR: Could not download temporary data file from server.");
						objResult[0] = new OperationResult(false, error + " (" + "#989" + ")");
					}
				}

				if (objResult[0].isSuccess()) {
					OperationResult removeResult = postSimple(objLogoDownloader.getBaseUrl(), objLogoDownloader.getReportName(), objLogoDownloader.getHeaderText(), objLogoDownloader.getFooterText(), "1502");
					if (removeResult.isSuccess()) {
						this.publishProgress(90);
						OperationResult cleanupResult = requestRepairData(
										objLogoDownloader.getBaseUrl(),
										objLogoDownloader.getReportName(),
										objLogoDownloader.getHeaderText(),
										objLogoDownloader.getFooterText(),
										"1402",
										"Server error 50-100",
										"Step 15-50-1402 failed...",
										"Step 15 of 15..."
										);

						if (cleanupResult.isSuccess()) {
							if (AttachmentStore.getRecordCount() > 0) {
								AttachmentStore.updateAllFileNames();
								this.publishProgress(95);
							}
							if (!this.ensureColumn("TRRM2", "CLASSIFY", "TEXT", "30") || !this.ensureColumn("TRWOTD", "CLASSIFY", "TEXT", "30"))
							{
								DatabaseHelper dbh = DatabaseHelper.getInstance();
								try {
									SQLiteDatabase sdb = dbh.getReadableDatabase();
									dbh.onUpgrade(sdb, 1, 2);
									dbh.clearPendingStatements();
								}
								finally{
									if (dbh.getReadableDatabase().isOpen()) {
										dbh.getReadableDatabase().close();
									}
									dbh.close();
								}
								Log.e("CHECK DB", "CLOSE DB");
							}
							this.publishProgress(96);
							LogoDownloader.downloadLogo();
							this.publishProgress(100);
							String setting = CommonHelper.getSettingOrDefault("00536", "Fetch new data completed successfully");
							objResult[0] = new OperationResult(true, setting);
						}
						else {
							String setting = CommonHelper.getSettingOrDefault("00465", "ERROR: Can not remove temporary data file from server.");
							objResult[0] = new OperationResult(false, setting + " (" + cleanupResult.getMessage() + ")");
						}
					} else {
						String setting = CommonHelper.getSettingOrDefault("00464", "ERROR: Could not remove temporary DB file from server.");
						objResult[0] = new OperationResult(false, setting + " (" + removeResult.getMessage() + " )");
					}
				}
			} else {
				OperationResult lastResult = objResult[0];
				String error = CommonHelper.getSettingOrDefault("00463", "ERROR: Could not complete 'Fetch New Data'.");
				objResult[0] = new OperationResult(false, error + " (" + lastResult.getMessage() + ")");
			}
			return objResult[0];
		}

		private byte[] compressFile(File file, int quality) {
			byte[] byteCompressFile = null;
			ByteArrayOutputStream baos = null;
			Bitmap photo = null;
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
				photo = BitmapFactory.decodeStream(is);
				baos = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, quality, baos);
				photo.recycle();
				byteCompressFile = baos.toByteArray();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return byteCompressFile;
		}

		private String deleteRemoteFile(String url, String folName, String fileName, boolean isEverything, boolean isUseServer2){
			String methodName = isUseServer2 ? DELETE_FILE2_METHOD : DELETE_FILE_METHOD;
			String result = "";
			String namespace = NAMESPACE;
			SoapObject request = new SoapObject(namespace, methodName);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
			envelope.dotNet = true;

			if (isUseServer2) {
				request.addProperty("dirName", CommonHelper.substituteChars(folName));
			} else {
				request.addProperty("dirName", folName);
			}

			request.addProperty("fileName", fileName);
			request.addProperty("everything", isEverything);
			envelope.setOutputSoapObject(request);
			HttpTransportSE aht = new HttpTransportSE(url, TIMEOUT_MS);

			try {
				new MarshalBase64().register(envelope);
				aht.call(namespace + methodName, envelope);
				result = envelope.getResponse().toString();
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			return result;
		}


		private void deleteAttachmentRecord(String recId, String type) {
			SQLiteOpenHelper dbHelper = DatabaseHelper.getInstance();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				Log.e("DELETE TRATTACH", recId + " - " + type);
				db.beginTransaction();
				// remove record by composite key (RECID, TYPE)
				db.delete("TRATTACH", "RECID=? AND TYPE=?", new String[]{recId, type});
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				if (db.isOpen()) {
					db.close();
				}
				dbHelper.close();
			}
		}

		private OperationResult changeCompany(CompanyRecord company, String strSwitchUser, FieldGroup callback) {
			OperationResult objResult;
			TrsnStore settings = PDroidApp.getSettings();
			settings.setUserOn(strSwitchUser);
			settings.reset();
			if (company.switchCompany(company.getCompanyName())) {
				if (!company.getCompanyName().trim().equalsIgnoreCase(callback.getPartB().trim())) {
					GlobalSettings.clearTable();
				}
				objResult = fetchNewData();
			} else {
				objResult = new OperationResult(false, "ERROR: Change Company Fetch failed - could not change company.");
			}
			return objResult;
		}

		private OperationResult requestRepairData(String url, String folName, String userName, String passwordHeader, String s1, String prefixErrorString,
																			 String warningFormat, String progressMessage) {
			notifyStatus(progressMessage);
			url = url + folName + ".asp?sU=50~" + CommonHelper.substituteChars(userName) + "~" + CommonHelper.substituteChars(passwordHeader) + "~&S1=" + s1 + "~";
			return executeRequest(url, TIMEOUT_MS, prefixErrorString, warningFormat);
		}

		private OperationResult fetchStartup(int timeout){
			LogoDownloader objLogoDownloader = new LogoDownloader();
			objLogoDownloader.loadSettings();
			String extra1 = TrsnStore.getInstance().getExtra1();
			String user = "";
			if (extra1 != null && extra1.length() > 3) {
				// third character of extra1, when it is long enough
				user = String.valueOf(extra1.charAt(2));
			}
			// fill in the url
			String url =
							objLogoDownloader.getBaseUrl() + objLogoDownloader.getReportName() + ".asp?sU=" +
											"20~" +
											CommonHelper.substituteChars(objLogoDownloader.getHeaderText()) + "~" +
											CommonHelper.substituteChars(objLogoDownloader.getFooterText()) + "~" +
											CommonHelper.substituteChars(user) + "~" +
											CommonHelper.getAppVersionName() + "~";
			return checkOkResponse(url, timeout);
		}

		private OperationResult requestRepairDetail(){
			LogoDownloader objLogoDownloader = new LogoDownloader();
			objLogoDownloader.loadSettings();
			String url;
			url = objLogoDownloader.getBaseUrl() + objLogoDownloader.getReportName() + ".asp?sU=" +
											"25~" +
											CommonHelper.substituteChars(objLogoDownloader.getHeaderText()) + "~" +
											CommonHelper.substituteChars(objLogoDownloader.getFooterText()) + "~" +
											"&s1=Repair~";
			return fetchWaitingRecords(url, SHORT_TIMEOUT_MS);
		}

		private String uploadFile(String url, File file, String folName, boolean isUseServer2) throws Exception {
			double fileSize = file.length() / 1000000L;
			String result = "";
			if (fileSize < 1024.0) {
				String methodName = isUseServer2 ? UPLOAD_FILE2_METHOD : UPLOAD_FILE_METHOD;
				String namespace = NAMESPACE;
				byte[] data = compressFile(file, 100);
				SoapObject request = new SoapObject(namespace, methodName);
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
				envelope.dotNet = true;
				request.addProperty("f", data);

				if (isUseServer2) {
					request.addProperty("dirName", CommonHelper.substituteChars(folName));
				} else {
					request.addProperty("dirName", folName);
				}

				request.addProperty("fileName", file.getName());
				envelope.setOutputSoapObject(request);
				HttpTransportSE aht = new HttpTransportSE(url, TIMEOUT_MS);

				try {
					new MarshalBase64().register(envelope);
					aht.call(namespace + methodName, envelope);
					return envelope.getResponse().toString();
				} catch (Exception e) {
					// the second server only reports failure by an empty answer
					if (isUseServer2) {
						return result;
					}
					throw e;
				}
			}
			return result;
		}

		private OperationResult executeRequest(String url, int timeout, String prefixErrorString, String warningFormat) {
			new OperationResult();
			OperationResult result;
			try {
				Log.e("FETCH", url.split("\\?", 2)[0]);
				RestClient client = new RestClient(url);
				if (client.isEnabled()) {
					client.request(RestClient.HttpMethod.HTTP_GET, timeout);
					String response = client.getResponseText();
					notifyStatus(CommonHelper.reverseSubstituteChars(response));
					char firstChar = response.charAt(0);
					String ef = "";
					String strError;
					if (firstChar >= ' ' && response.charAt(0) <= '~' && !response.startsWith("<!")) {
						strError = CommonHelper.reverseSubstituteChars(response);
						result = new OperationResult(true, "");
					} else {
						strError = CommonHelper.reverseSubstituteChars(response);
						result = new OperationResult(false, prefixErrorString + "(" + strError + ")");
					}
					if (!strError.toUpperCase().startsWith("OK")) {
						if (result.getMessage().trim().compareToIgnoreCase("") != 0) {
							ef = "(" + result.getMessage() + ")";
						}
						result = new OperationResult(false, warningFormat + ef + " ERROR: (" + strError + " | " + CommonHelper.substituteChars(strError) + ")");
					}
				} else if (url.contains(".asp")) {
					String error = CommonHelper.getSettingOrDefault("00362", "ERROR: The wireless directory is invalid.");
					result = new OperationResult(false, error + " (" + url.substring(0, url.indexOf(".asp") + 4) + ")");
				} else {
					String error = CommonHelper.getSettingOrDefault("00362", "ERROR: The wireless directory is invalid.");
					result = new OperationResult(false, error + " (" + url + ")");
				}
			} catch (Exception e) {
				result = new OperationResult(false, e.getMessage());
				e.printStackTrace();
			}
			return result;
		}

		private OperationResult checkOkResponse(String url, int timeout) {
			OperationResult emptyResult = new OperationResult();
			OperationResult result;
			try {
				RestClient client = new RestClient(url);
				if (client.isEnabled()) {
					client.request(RestClient.HttpMethod.HTTP_GET, timeout);
					String strResponse = CommonHelper.reverseSubstituteChars(client.getResponseText());
					boolean startsWith = strResponse.toUpperCase().startsWith("OK");
					String ef = "";
					if (!startsWith) {
						if (emptyResult.getMessage().trim().compareToIgnoreCase("") != 0) {
							ef = "(" + emptyResult.getMessage() + ")";
						}
						result = new OperationResult(false, "ERROR: " + ef + " (" + strResponse + " | " + CommonHelper.substituteChars(strResponse) + ")");
					} else {
						result = new OperationResult(true, "");
					}
				} else if (url.contains(".asp")) {
					String error = CommonHelper.getSettingOrDefault("00362", "ERROR: The wireless directory is invalid.");
					result = new OperationResult(false, error + " (" + url.substring(0, url.indexOf(".asp") + 4) + ")");
				} else {
					String error = CommonHelper.getSettingOrDefault("00362", "ERROR: The wireless directory is invalid.");
					result = new OperationResult(false, error + " (" + url + ")");
				}
			} catch (Exception e) {
				result = new OperationResult(false, e.getMessage());
				e.printStackTrace();
			}
			return result;
		}
    }

}
