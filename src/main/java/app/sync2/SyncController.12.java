package app.sync2;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import com.bratenix.init.PDroidApp;

import app.asset.AttachmentStore;
import app.asset.AttachmentDao;
import app.asset.CommonHelper;
import app.asset.CompanyStore;
import app.asset.TrsnStore;
import app.asset.CompanyRecord;
import app.asset.CheckInRecord;
import app.auth.LogoDownloader;
import app.auth.OperationResult;
import app.inspection.DatabaseHelper;
import app.ui.list.FieldGroup;
import app.net.RestClient;

    public class SyncController
    {
        private static final String NAMESPACE = "http://tempuri.org/";
        private static final String UPLOAD_FILE_METHOD = "UploadFile";
        private static final String UPLOAD_FILE2_METHOD = "UploadFile2";
        private static final String TEST_CONNECTION_METHOD = "TestConnection";
        private static final String TEST_CONNECTION2_METHOD = "TestConnection2";
        private static final String SAVE_FILE_TO_DATABASE_METHOD = "SaveFileToDatabase";
        private static final String SAVE_FILE_TO_DATABASE2_METHOD = "SaveFileToDatabase2";
        private static final String DELETE_FILE_METHOD = "DeleteFile";
        private static final String DELETE_FILE2_METHOD = "DeleteFile2";
        public static enum RequestType {FETCH, SEND_UPDATE, SEND_IMAGES, SEND_ONE_IMAGE, CONFIG, FETCH_REF, FETCH_DBI,
            FETCH_CHANGE_DB, FETCH_WAITING_COUNT, SEND_UPDATE_FAST, FETCH_FAST, REQUEST_ACTIVATE,
            ELOG_CHECKIN, ELOG_CHECKOUT, ELOG_SENDALL
        };

        public static enum Stage {Configuration, Wireless, Initalization, FetchDBI, FetchCount, ViewRepairDetail, RequestToActivate,
                                  Proximity, Elog};

        public interface SyncListener
        {
            void onStarted(RequestType action);
            void onProgress(RequestType action, int wsdl, String message);
            void onFinished(RequestType action, OperationResult result, boolean cancelled);
        }

        private SyncListener listener;
        private boolean cancelled;
        private boolean sending = false;
        private int progressId;

        private static final int TIMEOUT_MS = 600000; //10 minutes
        private static final int SHORT_TIMEOUT_MS = 20000; //20 seconds
        private static String SERVICE_URL =
                "http://127.0.0.1/itrackw/TrackWebService/TrackService.asmx";

        public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

        private Activity activity = null;
        private TrsnStore settings = null;
        private Stage currentMode = null;

        private String message = "";
        private boolean done = false;
        private boolean busy = false;

        private Handler handler;

    public class FetchTask extends AsyncTask<String, Integer, OperationResult>
    {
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

        private RequestType action;
        private String baseUrl;
        private String directory;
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

        @Override
        public void onPreExecute()
        {
            SyncController.setSending(SyncController.this, false);
            progressId = CommonHelper.lockOrientation(activity, true, 0);

            if (listener != null)
            {
                listener.onStarted(action);
            }

        }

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
                        message = "";
                        nextb = "L";
                        chunk = tmp;
                    }
                    else {
                        String tmp = plain.substring((i*1500) + 1, (((i+1)*1500) + 1));
                        nextb = "M";
                        chunk = tmp;
                    }
                    String url = baseUrl + page + ".asp?sU=39~" + CommonHelper.substituteChars(userOn) + "~" + CommonHelper.substituteChars(unitName) + "~&s1=" + nextb + "~" + deviceId + "~" + deviceName + "~" + chunk + "~";
                    response = httpGet(url, SyncController.TIMEOUT_MS, "", "");
                }
            }
            else {
                String url = baseUrl + page + ".asp?sU=39~" + CommonHelper.substituteChars(userOn) + "~" + CommonHelper.substituteChars(unitName) + "~&s1=O~" + deviceId + "~" + deviceName + "~" + plain + "~";
                response = httpGet(url, SyncController.TIMEOUT_MS, "", "");
            }
            return message;
        }

        private OperationResult activateUser(int port, String name, String company, String ip)
        {
            OperationResult result;

            try
            {
                String url = "http://central.tracking.example/iTrackw/wlogin" + ".asp" + "?sU=" +
                        "88" + "~" + CommonHelper.substituteChars(name) + "~" + CommonHelper.substituteChars(company)
                        + "~"
                        + CommonHelper.substituteChars(ip) + "~";
                RestClient client = new RestClient(url);

                if (client.isEnabled())
                {
                    client.request(RestClient.HttpMethod.HTTP_GET, port);
                    String responseIn = client.getResponseText();
                    String response = CommonHelper.reverseSubstituteChars(responseIn);

                    if (response.toUpperCase().startsWith("OK"))
                    {
                        String[] data = response.split("~");
                        if(data.length >= 7) {
                            Log.e("CALL_RESULT", data + "");
                            TrsnStore settings = PDroidApp.getSettings();
                            settings.setUserOn2(name);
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

        @Override
        public void onProgressUpdate(Integer... value)
        {
            super.onProgressUpdate(value);

            if (listener != null)
            {
                listener.onProgress(action, value[0], "");
            }
        }

        @Override
        public OperationResult doInBackground(String... params)
        {
            OperationResult result = new OperationResult();

            if(isReady()) {

                if (!CommonHelper.isNetworkConnected(activity)) {
                    return new OperationResult(false, CommonHelper.getSettingOrDefault("00351", "No internet connectivity!"));
                }
                switch (action) {
                    case ELOG_CHECKIN:
                        result = SyncController.addEntry(SyncController.this, dataSource);
                        break;
                    case ELOG_SENDALL:
                        result = SyncController.sendByFlag(SyncController.this, fastMode);
                        break;
                    case ELOG_CHECKOUT:
                        result = sendUpdates();
                        break;
                    case FETCH:
                        publishProgress(1);
                        result = fetchNewData();
                        if (result.isSuccess())
                            cleanupCachedFiles();
                        break;
                    case FETCH_FAST:
                        publishProgress(1);
                        result = fetchNewData2();
                        if (result.isSuccess())
                            cleanupCachedFiles();
                        break;
                    case SEND_UPDATE:
                        appendLog("SendUpdates");
                        result = buildChangeResult();
                        if (result.isSuccess())
                            result = closeRepairDataWrapper(null);
                        break;
                    case SEND_UPDATE_FAST:
                        appendLog("SendUpdatesFast");
                        result = fetchDbiResult();
                        break;
                    case SEND_IMAGES:
                        OperationResult imgResult;
                        appendLog("SendImages");
                        result = buildChangeResult();
                        if (result.isSuccess()) {
                            int count = AttachmentDao.countUnsentImages();
                            if (count > 0)
                                imgResult = sendAllImages();
                            else
                                imgResult = new OperationResult(true, CommonHelper.getSettingOrDefault("00349", "No images to send."));

                            if (imgResult.isSuccess()) {
                                imgResult = closeRepairDataWrapper(null);
                                result = imgResult;
                            }else {
                                result = closeRepairDataWrapper(imgResult.getMessage());
                            }

                        }
                        break;
                    case SEND_ONE_IMAGE:
                        OperationResult imgResult2;
                        result = buildChangeResult();
                        if (result.isSuccess()) {
                            int count = AttachmentDao.countUnsentImages();
                            if (count > 0) {
                                imgResult2 = sendFirstImage();
                                result = imgResult2;
                            } else {
                                result = new OperationResult(true, CommonHelper.getSettingOrDefault("00349", "No images to send."));
                            }
                        }
                        break;
                    case FETCH_DBI:
                        result = workerResultWrapper(this.dirName);
                        break;
                    case FETCH_CHANGE_DB:
                        result = fetchChangeDb(this.company, this.companyName, callback);
                        break;
                    case CONFIG:
                        result = callService(this.baseUrl, this.directory, this.configParam);
                        break;
                    case REQUEST_ACTIVATE:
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
    }

}
