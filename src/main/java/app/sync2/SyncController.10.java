package app.sync2;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;
import com.bratenix.init.PDroidApp;

import app.asset.CommonHelper;
import app.asset.CompanyRecord;
import app.asset.PendingChanges;
import app.asset.TrsnStore;
import app.auth.DatabaseMerger;
import app.auth.DatabaseTransfer;
import app.auth.LogoDownloader;
import app.auth.OperationResult;
import app.db.option.IntCallback;
import app.inspection.DatabaseHelper;
import app.net.RestClient;
import app.ui.list.FieldGroup;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SyncController {

    private Activity activity = null;

    private static String SERVICE_URL = "http://127.0.0.1/itrackw/BratenixWebService/BratenixService.asmx";

    private TrsnStore settings = null;

    private String message = "";

    private static final String UPLOAD_FILE_METHOD = "UploadFile";

    private static final String UPLOAD_FILE2_METHOD = "UploadFile2";

    private static final String TEST_CONNECTION_METHOD = "TestConnection";

    private static final String TEST_CONNECTION2_METHOD = "TestConnection2";

    private static final String SAVE_FILE_TO_DATABASE_METHOD = "SaveFileToDatabase";

    private static final String SAVE_FILE_TO_DATABASE2_METHOD = "SaveFileToDatabase2";

    private static final String DELETE_FILE_METHOD = "DeleteFile";

    private static final String DELETE_FILE2_METHOD = "DeleteFile2";

    private static final int TIMEOUT_MS = 600000;

    private static final int SHORT_TIMEOUT_MS = 20000;

    public static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    private boolean done = false;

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

    public enum SettingSection {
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
        void onStarted(RequestType type);

        void onCompleted(RequestType type, OperationResult result, boolean flag);

        void onProgress(RequestType type, int progress, String text);
    }

    public class FetchTask extends AsyncTask<String, Integer, OperationResult> {

        private FieldGroup callback;

        private String directory;

        private boolean cancelled = false;

        private String baseUrl;

        private String companyName;

        private String deviceId = "";

        private String companyName2 = "";

        private String password = "";

        private String deviceId2 = "";

        private String deviceId3 = "";

        private String deviceName = "";

        private String configParam = "";

        private RequestType action;

        private CompanyRecord company;

        private String testConnection(String serialNumber, String companyName, String loginId, String serviceUrl) throws Exception {
            SoapObject request = new SoapObject("http://tempuri.org/", TEST_CONNECTION2_METHOD);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
            envelope.dotNet = true;
            request.addProperty("sNumber", serialNumber);
            request.addProperty("cName", companyName);
            request.addProperty("loginID", loginId);
            request.addProperty("anything", "dana test from mobile");
            envelope.setOutputSoapObject(request);
            HttpTransportSE transport = new HttpTransportSE(serviceUrl);
            new l.f.e.g_2().b(envelope);
            transport.call("http://tempuri.org/" + TEST_CONNECTION2_METHOD, envelope);
            return envelope.getResponse().toString();
        }

        private OperationResult downloadDataFile(LogoDownloader server, OperationResult result) {
            DatabaseTransfer transfer = new DatabaseTransfer(PDroidApp.getAppContext(), "pD.pdb", "/mnt/sdcard/data_test/");
            try {
                String url = server.getBaseUrl() + server.getCompanyName() + "/pD.pdb";
                OperationResult download = transfer.download(new URL(url));
                if (download.isSuccess()) {
                    if (!transfer.install()) {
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
            reportStep(stepText);
            String current = stUrl + stPage + ".asp?" + tqHeader + key + "~" + tm + "~" + dt + "~~" + host + "~" + port + "~";
            return sendRequest(SyncController.getDone(SyncController.this) ? current + "DEL~" : current, 600000,
                    CommonHelper.getSettingOrDefault("00446", "Server error") + " " + key,
                    CommonHelper.getSettingOrDefault("00447", "Login failed"));
        }

        // Returns false when the column was missing and had to be added
        private boolean ensureColumn(@b.b.h0 String table, @b.b.h0 String column, @b.b.h0 String type, @b.b.h0 String size) {
            DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
            SQLiteDatabase db = helper.getWritableDatabase();
            Cursor cursor = null;
            boolean exists;
            try {
                cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 1", null);
                if (cursor.getCount() > 0) {
                    try {
                        cursor.getColumnIndex(column);
                        exists = true;
                    } catch (IllegalStateException e) {
                        exists = false;
                        Log.i("Sync" + table, column + " does not exist. Adding now.");
                        helper.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type + "(" + size + ")");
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
            String companyFolder = server.getCompanyName();
            SyncController.setServiceUrl(server.getBaseUrl() + "/BratenixWebService/BratenixService.asmx");
            SQLiteOpenHelper helper = DatabaseHelper.getInstance();
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = null;
            boolean sent = false;
            try {
                cursor = db.rawQuery("SELECT IFNULL(TYPE, '') AS TYPE, IFNULL(RECID, '') AS RECID, IFNULL(FILENAME, '') AS FILENAME  FROM TRATTACH",
                        null);
                if (cursor.moveToFirst()) {
                    sent = sendAttachment(companyFolder, cursor.getString(cursor.getColumnIndex("FILENAME")),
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
            if (SyncController.getOverride(SyncController.this) != null) {
                server.applyOverride(SyncController.getOverride(SyncController.this));
            }
            OperationResult[] loginResults;
            if (SyncController.getDone(SyncController.this)) {
                loginResults = new OperationResult[1];
                loginResults[0] = requestLogin(server.getBaseUrl(), server.getPageName(), server.getSerialNumber(), server.getCompanyName(),
                        server.getDateFormat(), CommonHelper.substituteChars(server.getHost()), "", "Step 1 of 15...", "10");
            } else if (SyncController.isPortEnabled(SyncController.this)) {
                loginResults = new OperationResult[1];
                loginResults[0] = requestLogin(server.getBaseUrl(), server.getPageName(), server.getSerialNumber(), server.getCompanyName(),
                        server.getDateFormat(), CommonHelper.substituteChars(server.getHost()),
                        CommonHelper.substituteChars(server.getPort()), "Step 1 of 15...", "10");
            } else {
                loginResults = new OperationResult[1];
                loginResults[0] = requestLogin(server.getBaseUrl(), server.getPageName(), server.getSerialNumber(), server.getCompanyName(),
                        server.getDateFormat(), CommonHelper.substituteChars(server.getHost()), "", "Step 1 of 15...", "10");
            }
            // Holder so the download callbacks can replace the result
            final OperationResult[] result = loginResults;
            boolean stepsDone = false;
            if (result[0].isSuccess()) {
                publishProgress(15);
                waitForServer(600000);
                result[0] = sendStep(server.getBaseUrl(), server.getPageName(), server.getSerialNumber(), server.getCompanyName(), "100",
                        "Server error 50-100", "Step 3-50-100 failed...", "Step 3 of 15...");
                if (result[0].isSuccess()) {
                    publishProgress(20);
                    result[0] = sendStep(server.getBaseUrl(), server.getPageName(), server.getSerialNumber(), server.getCompanyName(), "200",
                            "Server error 50-200", "Step 4-50-200 failed...", "Step 4 of 15...");
                    if (result[0].isSuccess()) {
                        publishProgress(25);
                        result[0] = sendStep(server.getBaseUrl(), server.getPageName(), server.getSerialNumber(), server.getCompanyName(), "300",
                                "Server error 50-300", "Step 5-50-300 failed...", "Step 5 of 15...");
                        if (result[0].isSuccess()) {
                            publishProgress(30);
                            result[0] = sendStep(server.getBaseUrl(), server.getPageName(), server.getSerialNumber(), server.getCompanyName(), "400",
                                    "Server error 50-400", "Step 6-50-400 failed...", "Step 6 of 15...");
                            if (result[0].isSuccess()) {
                                publishProgress(35);
                                result[0] = sendStep(server.getBaseUrl(), server.getPageName(), server.getSerialNumber(), server.getCompanyName(), "500",
                                        "Server error 50-500", "Step 7-50-500 failed...", "Step 7 of 15...");
                                if (result[0].isSuccess()) {
                                    publishProgress(40);
                                    result[0] = sendStep(server.getBaseUrl(), server.getPageName(), server.getSerialNumber(), server.getCompanyName(), "600",
                                            "Server error 50-600", "Step 8-50-600 failed...", "Step 8 of 15...");
                                    if (result[0].isSuccess()) {
                                        publishProgress(45);
                                        result[0] = sendStep(server.getBaseUrl(), server.getPageName(), server.getSerialNumber(), server.getCompanyName(), "700",
                                                "Server error 50-700", "Step 9-50-700 failed...", "Step 9 of 15...");
                                        if (result[0].isSuccess()) {
                                            publishProgress(50);
                                            result[0] = sendStep(server.getBaseUrl(), server.getPageName(), server.getSerialNumber(), server.getCompanyName(), "800",
                                                    "Server error 50-800", "Step 10-50-800 failed...", "Step 10 of 15...");
                                            if (result[0].isSuccess()) {
                                                publishProgress(55);
                                                result[0] = sendStep(server.getBaseUrl(), server.getPageName(), server.getSerialNumber(), server.getCompanyName(), "900",
                                                        "Server error 50-900", "Step 11-50-900 failed...", "Step 11 of 15...");
                                                if (result[0].isSuccess()) {
                                                    publishProgress(60);
                                                    result[0] = sendStep(server.getBaseUrl(), server.getPageName(), server.getSerialNumber(), server.getCompanyName(), "1000",
                                                            "Server error 50-1000", "Step 12-50-1000 failed...", "Step 12 of 15...");
                                                    if (result[0].isSuccess()) {
                                                        publishProgress(65);
                                                        result[0] = sendStep(server.getBaseUrl(), server.getPageName(), server.getSerialNumber(), server.getCompanyName(), "1100",
                                                                "Server error 50-1100", "Step 13-50-1100 failed...", "Step 13 of 15...");
                                                        Log.e("Step11:", result[0].isSuccess() + ":" + result[0].getMessage());
                                                        if (result[0].isSuccess()) {
                                                            publishProgress(70);
                                                            result[0] = sendStep(server.getBaseUrl(), server.getPageName(), server.getSerialNumber(), server.getCompanyName(), "1200",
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
                if (SyncController.checkDataFile(SyncController.this, server.getBaseUrl(), server.getPageName(), server.getSerialNumber(),
                        server.getCompanyName(), "1501").getMessage().trim().startsWith("OK")) {
                    RestClient client = new RestClient(server.getBaseUrl() + server.getCompanyName() + "/iBratenix.pdb", "pdroid_new.db",
                            new RestClient.DownloadListener() {
                        @Override
                        public void onDownloaded(File file) {
                            publishProgress(85);
                            DatabaseMerger merger = new DatabaseMerger();
                            merger.prepare(file);
                            merger.merge(file);
                        }

                        @Override
                        public void onResponse(String response) {
                            String empty = "";
                            if (!response.equalsIgnoreCase("")) {
                                setStatusText(CommonHelper.cleanResponse(response));
                                String text;
                                if (response.charAt(0) >= ' ' && response.charAt(0) <= '~' && !response.startsWith("<!")) {
                                    text = CommonHelper.cleanResponse(response);
                                    result[0] = new OperationResult(true, "");
                                } else {
                                    text = CommonHelper.cleanResponse(response);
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
                        public void onValue(int progress) {
                            publishProgress(progress);
                        }
                    });
                    try {
                        client.execute(RestClient.Method.HTTP_GET, 600000);
                    } catch (Exception e) {
                        result[0] = new OperationResult(false, CommonHelper.getSettingOrDefault("00468", "ERROR: Could not copy database files."));
                    }
                } else {
                    DatabaseTransfer transfer = new DatabaseTransfer(PDroidApp.getAppContext(), "pD.pdb", "/mnt/sdcard/data_test/");
                    try {
                        String url = server.getBaseUrl() + server.getCompanyName() + "/pD.pdb";
                        OperationResult download = transfer.download(new URL(url));
                        if (download.isSuccess()) {
                            if (!transfer.install()) {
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
                    OperationResult removeResult = SyncController.removeDataFile(SyncController.this, server.getBaseUrl(), server.getPageName(),
                            server.getSerialNumber(), server.getCompanyName(), "1502");
                    if (removeResult.isSuccess()) {
                        publishProgress(90);
                        OperationResult cleanupResult = sendStep(server.getBaseUrl(), server.getPageName(), server.getSerialNumber(),
                                server.getCompanyName(), "1402", "Server error 50-100", "Step 15-50-1402 failed...", "Step 15 of 15...");
                        if (cleanupResult.isSuccess()) {
                            if (PendingChanges.getCount() > 0) {
                                PendingChanges.process();
                                publishProgress(95);
                            }
                            if (!ensureColumn("TRRM2", "CLASSIFY", "TEXT", "30") || !ensureColumn("TRWOTD", "CLASSIFY", "TEXT", "30")) {
                                DatabaseHelper helper = DatabaseHelper.getInstance();
                                try {
                                    helper.onUpgrade(helper.getReadableDatabase(), 1, 2);
                                    helper.refresh();
                                } finally {
                                    if (helper.getReadableDatabase().isOpen()) {
                                        helper.getReadableDatabase().close();
                                    }
                                    helper.close();
                                }
                                Log.e("CHECK DB", "CLOSE DB");
                            }
                            publishProgress(96);
                            LogoDownloader.refresh();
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
            if (server.isOverridden()) {
                server.commitOverride(result[0].isSuccess());
                SyncController.setOverride(SyncController.this, null);
            }
            return result[0];
        }
    }
}
