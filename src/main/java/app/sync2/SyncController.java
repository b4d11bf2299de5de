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

public class SyncController {
    private static final String SAVE_FILE_TO_DATABASE2_METHOD = "SaveFileToDatabase2";
    private static final String TEST_CONNECTION2_METHOD = "TestConnection2";
    private static final String UPLOAD_FILE2_METHOD = "UploadFile2";
    private static final String DELETE_FILE2_METHOD = "DeleteFile2";

    private static final String NAMESPACE = "http://tempuri.org/";
    private static String SERVICE_URL = "http://127.0.0.1/itrackw/BratenixWebService/BratenixService.asmx";
    public static String getServiceUrl() {
        return SERVICE_URL;
    }
    public static String setServiceUrl(String url) {
        SERVICE_URL = url;
        return SERVICE_URL;
    }

    private static final String TEST_CONNECTION_METHOD = "TestConnection";
    private static final String SAVE_FILE_TO_DATABASE_METHOD = "SaveFileToDatabase";
    private static final String UPLOAD_FILE_METHOD = "UploadFile";
    private static final String DELETE_FILE_METHOD = "DeleteFile";

    public enum RequestType {
        FETCH, SEND_UPDATE, SEND_IMAGES, SEND_ONE_IMAGE, CONFIG, FETCH_REF, FETCH_DBI,
        FETCH_CHANGE_DB, FETCH_WAITING_COUNT, SEND_UPDATE_FAST, FETCH_FAST,
        REQUEST_ACTIVATE, ELOG_CHECKIN, ELOG_CHECKOUT, ELOG_SENDALL;
    }

    public enum Stage {Configuration, Wireless, Initalization, FetchDBI, FetchCount, ViewRepairDetail,
        RequestToActivate, Proximity, Elog};

    public interface SyncListener {
        public void onStarted(RequestType requestType);
        public void onProgress(RequestType requestType, int progress, String message);
        public void onFinished(RequestType requestType, OperationResult operationResult, boolean mode2);
    }

    private static final String TEMPURI_NAMESPACE = "http://tempuri.org/";
    private static final int TIMEOUT_MS = 1800000 / 3;
    private static final int SHORT_TIMEOUT_MS = 20000;
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private String LOG_TAG = "SyncData";

    private boolean forceFetch = false;
    private Activity activity = null;
    private SyncListener listener;
    private TrsnStore settings = null;
    private boolean running;
    private Handler handler;
    private Stage currentMode = null;
    private String message = "";

    private int mode;

    private String tag = null;
    private TextView statusView = null;
    private boolean done = false, busy = false;

    public SyncController(Activity activity, Stage startFunc, int mode, SyncListener listener) {
        this.settings = PDroidApp.getSettings();
        this.activity = activity;
        this.currentMode = startFunc;
        this.mode = mode;
        this.listener = listener;
    }

    private boolean ensureDirectories() {
        boolean flag = true;
        String[] folders = new String[]{"pics", "signatures", "reports", "downloads"};

        //Ensure the data directory exists...
        File dataFolder = new File(PDroidApp.dataDirectory);
        if (!dataFolder.exists())
            if (!dataFolder.mkdir())
                flag = false;

        //Ensure each subfolder exists...
        String dataSubfolder;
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

    private DatabaseTransfer getHelper() {
        DatabaseTransfer helper = TransferProvider.get();
        return helper;
    }

    public static DatabaseTransfer getDatabaseHelper(SyncController param) {
        return (param.getHelper());
    }

    public static SyncListener getListener(SyncController param) {
        return (param.listener);
    }

    public static OperationResult addEntry(SyncController param, CheckInRecord eLog) {
        return (param.doAddEntry(eLog));
    }

    private OperationResult doAddEntry(CheckInRecord eLog) {
        boolean success = false;
        OperationResult ret = null;
        String errMsg;

        LogoDownloader logo = new LogoDownloader();
        logo.loadSettings();

        ret = sendRecord(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "72", "Server error 72", "Step 72 failed...", eLog);
        success = ret.isSuccess();

        if (success) {
            reportProgress((int)(90), "");
            ret = sendLogRecords(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "72", "Server error 72", "Step 72 failed...", false);
            success = ret.isSuccess();
        }

        if (success) {
            reportProgress((int)(100), "");
            errMsg = CommonHelper.getSettingOrDefault("00617", "Entry added");
            ret = new OperationResult(true, errMsg);
        } else {
            errMsg = CommonHelper.getSettingOrDefault("00472", "Send updates failed") + ": " + ret.getMessage();
            ret = new OperationResult(false, errMsg);
        }

        return ret;
    }

    public static OperationResult runTask(SyncController param, boolean flag) {
        return (param.doRunTask(flag));
    }

    public static OperationResult sendUpdates(SyncController param) {
        return (param.sendUpdatesSimple());
    }

    private OperationResult sendUpdatesSimple() {
        boolean success = false;
        OperationResult result = null;

        LogoDownloader logo = new LogoDownloader();
        logo.loadSettings();

        result = sendCheckedOutRecords(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "72", "Server error 72", "Step 72 failed...");

        success = result.isSuccess();

        if (success) {
            reportProgress((int)(100), "");
            result = new OperationResult(true, "");
        } else {
            String errMsg = CommonHelper.getSettingOrDefault("00472", "Send updates failed") + ": " + result.getMessage();
            result = new OperationResult(false, errMsg);
        }

        return result;
    }

    private OperationResult sendAllUpdates() {
        boolean success = false;
        // set when the server answers "isAlert": the steps go on, but the send counts as incomplete
        boolean alert = false;
        OperationResult ret = null;
        OperationResult result = null;

        LogoDownloader logo = new LogoDownloader();
        logo.loadSettings();
        String sourceCode = tag;
        if ((sourceCode != null) && (!sourceCode.equals("")))
            logo.buildCustomUrl(tag);

        //Step 1: Log in...
        ret = postStep(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), logo.getReportTitle(), CommonHelper.substituteChars(logo.getContactInfo()), "", "Step 1 of 1...", "1");
        success = ret.isSuccess();

        if (success) {
            //Update progress...
            reportProgress((int)(5), "");
            PDroidApp.getSettings().updateColumn("WPART", "");
            reportProgress((int)(10), "");
            reportProgress((int)(15), "");
            PDroidApp.getSettings().updateColumn("WVENDOR", "");

            ret = sendJobs(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "4", "Server error 4", "Step 3 failed...", "Step 3 of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress((int)(20), "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;
            else
                PDroidApp.getSettings().updateColumn("WJOB", "");

            ret = sendLocations(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "5", "Server error 5", "Step 4 failed...", "Step 4 of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress((int)(30), "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;
            else
                PDroidApp.getSettings().updateColumn("WLOCATION", "");

            ret = sendFloors(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "6", "Server error 6", "Step 5 failed...", "Step 5 of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress((int)(35), "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;
            else
                PDroidApp.getSettings().updateColumn("WFLOOR", "");

            ret = sendOffices(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "7", "Server error 7", "Step 6 failed...", "Step 6 of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress((int)(40), "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;
            else
                PDroidApp.getSettings().updateColumn("WOFFICE", "");

            ret = sendWorkerRecords(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "29", "Server error 8", "Step 7 failed...", "Step 7 of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress((int)(45), "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;

            ret = uploadAssets(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "8", "Server error 9", "Step 8 failed...", "Step 8 of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress((int)(50), "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;
            else
                PDroidApp.getSettings().updateColumn("WASSET", "");
        }

        if (success) {
            //Update progress...
            reportProgress((int)(55), "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;
        }

        if (success) {
            //Update progress...
            reportProgress((int)(60), "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;

            ret = syncRepairOrders(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "11", "Server error 11", "Step 11 failed...", "Step 11 of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress((int)(65), "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;

            ret = sendRepairRecords(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "12", "Server error 12", "Step 12 failed...", "Step 12 of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress((int)(70), "");
            if (ret.getMessage().equalsIgnoreCase("isAlert")) {
                PDroidApp.saveSetting("WTRRM2");
                alert = true;
            }
            else
                PDroidApp.getSettings().updateColumn("WTRRM2", "");

            ret = sendDataChanges(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "15", "Server error 13", "Step 13a failed...", "Step 13a of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress((int)(75), "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;

            ret = findAlertRecords(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "51", "Server error 51", "Step 13b failed...", "Step 13b of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress((int)(75), "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;

            ret = sendRepairChanges(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "14", "Server error 14", "Step 13c failed...", "Step 13c of 15...");
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress((int)(80), "");
            if (ret.getMessage().equalsIgnoreCase("isAlert")) {
                PDroidApp.saveSetting("WTRRM3");
                alert = true;
            }
            else
                PDroidApp.getSettings().updateColumn("WTRRM3", "");

            // site inspections are only sent when that form setting is "y"
            Placement placement = PDroidApp.getSessionManager().findByFormAndFrame("3P", "SiteInsp");
            if (placement != null && placement.getLabel().trim().equalsIgnoreCase("y")) {
                ret = sendPartChanges(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "31", "Server error 16", "Step 16 failed...", "Step 16 of 15...");
            }
            success = ret.isSuccess() || ret.getMessage().equalsIgnoreCase("isAlert");  //continue also if alerted
        }

        if (success) {
            //Update progress...
            reportProgress((int)(85), "");
            if (ret.getMessage().equalsIgnoreCase("isAlert"))
                alert = true;
        }

        //Compose message for display after processing
        if (alert) {
            result = new OperationResult(false, CommonHelper.getSettingOrDefault("00631", "Sending Data did not complete. Please RESEND."));
        } else if (success) {
            reportProgress((int)(90), "");
            result = new OperationResult(true, CommonHelper.getSettingOrDefault("00473", "Sent updates successfully!"));
        } else {
            String errMsg = CommonHelper.getSettingOrDefault("00472", "Send updates failed") + ": " + ret.getMessage();
            result = new OperationResult(false, errMsg);
        }

        //Clear active reference, if any...
        if (logo.isCustomUrlSet()) {
            logo.commitCustomUrl(result.isSuccess());
            tag = "";
        }

        return result;
    }

    private OperationResult sendPendingUpdates() {
        boolean success = false;
        OperationResult ret = null;
        OperationResult result = null;

        LogoDownloader logo = new LogoDownloader();
        logo.loadSettings();
        reportProgress((int)(5), "");

        ret = sendPendingRecords(logo.getBaseUrl(), logo.getReportName(), logo.getHeaderText(), logo.getFooterText(), "63", "Server error 63", "Step 63 failed...", "Step 1 of 1...");
        success = ret.isSuccess();

        if (success) {
            reportProgress((int)(80), "");
        }

        if (success) {
            reportProgress((int)(90), "");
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

    private void sendUpdateAsync() {
        FetchTask task = new FetchTask(RequestType.SEND_UPDATE, this.forceFetch, false);
        task.execute(new String[] {""});
    }

    private void sendUpdateFastAsync() {
        FetchTask task = new FetchTask(RequestType.SEND_UPDATE_FAST, this.forceFetch, false);
        task.execute(new String[] {""});
    }

    public static void sendImages(SyncController param) {
        param.confirmErase();
    }

    public static void clearState(SyncController param) {
        param.startSync();
    }

    public static OperationResult runQuery(SyncController param, String first, String second, String third, String fourth, String fifth) {
        return (param.doRunQuery(first, second, third, fourth, fifth));
    }

    public static OperationResult runCommand(SyncController param, String first, String second, String third, String fourth, String fifth) {
        return (param.doRunCommand(first, second, third, fourth, fifth));
    }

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

    private OperationResult fetchDbiData(String baseUrl, String pageName, String userName, String password) {
        new OperationResult();
        String credentials = CommonHelper.substituteChars(userName) + "~" + CommonHelper.substituteChars(password) + "~";
        String query = "sU=25~" + credentials;
        String repairQuery = query + "&s1=Repair~";
        return sendRequest(baseUrl + pageName + ".asp?" + repairQuery, TIMEOUT_MS, "Server error", "Connection to fetch DBI Sala Data failed...");
    }

    private OperationResult postStep(String baseUrl, String pageName, String userName, String password, String dateFormat,
            String contactInfo, String extra, String stepText, String stepNo) {
        new OperationResult();
        Date date = new Date();
        String credentials = CommonHelper.substituteChars(userName) + "~" + CommonHelper.substituteChars(password) + "~";
        String query = "sU=1~" + credentials;
        // month-first date when the format setting starts with "M"
        String dateText = (dateFormat.toUpperCase().trim().startsWith("M") ? new SimpleDateFormat("MMddyy")
                : new SimpleDateFormat("ddMMyy")).format(date);
        return sendRequest(baseUrl + pageName + ".asp?" + query + stepNo + "~" + new SimpleDateFormat("HH:mm:ss").format(date) + "~" + dateText + "~~"
                + (contactInfo.equalsIgnoreCase("") ? "" : contactInfo) + "~" + (extra.equalsIgnoreCase("") ? "" : extra) + "~", TIMEOUT_MS,
                CommonHelper.getSettingOrDefault("00446", "Server error") + " " + stepNo, CommonHelper.getSettingOrDefault("00447", "Login failed"));
    }

    public static String getMessage(SyncController param) {  return param.message; }
    public static String setMessage(SyncController param, String value) {
        param.message = value;
        return param.message;
    }

    public static TrsnStore getAppState(SyncController param) {
        return param.settings;
    }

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

    public static boolean getDone(SyncController param) {
        return param.done;
    }

    public static boolean setDone(SyncController param, boolean value) {
        param.done = value;
        return param.done;
    }

    public static boolean getSending(SyncController param) {
        return param.running;
    }
    public static boolean setSending(SyncController param, boolean value) {
        param.running = value;
        return param.running;
    }

}
