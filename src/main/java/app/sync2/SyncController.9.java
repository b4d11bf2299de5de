package app.sync2;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;
import app.inspection.DatabaseHelper;
import app.auth.LogoDownloader;
import app.auth.OperationResult;
import app.asset.AttachmentDao;
import app.asset.CheckInRecord;
import app.asset.CommonHelper;
import app.asset.CompanyRecord;
import app.asset.Placement;
import app.asset.TrsnStore;
import app.net.RestClient;
import app.ui.list.FieldGroup;
import com.bratenix.init.PDroidApp;
import java.io.File;
import java.util.Arrays;

/**
 * This class handles all the operations required to communicate
 * with iTrack.
 */
public class SyncController {


    private final static int TIMEOUT_MS = 600000;
    private final static int SHORT_TIMEOUT_MS = 20000;


    private final static String NAMESPACE = "http://tempuri.org/";

    private final static String UPLOAD_FILE_METHOD = "UploadFile";
    private final static String UPLOAD_FILE2_METHOD = "UploadFile2";

    private final static String TEST_CONNECTION_METHOD = "TestConnection";

    private final static String TEST_CONNECTION2_METHOD = "TestConnection2";

    private final static String SAVE_FILE_TO_DATABASE_METHOD = "SaveFileToDatabase";
    private final static String SAVE_FILE_TO_DATABASE2_METHOD = "SaveFileToDatabase2";

    private final static String DELETE_FILE2_METHOD = "DeleteFile2";

    // Upper-case hexadecimal digits
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();


    private static String SERVICE_URL = "http://127.0.0.1/itrackw/BratenixWebService/BratenixService.asmx";

    private Activity activity = null;
    private TrsnStore settings = null;

    /**
     * The current stage, e.g. Configuration, Wireless or Initalization.
     */
    private Stage currentMode = null;

    private String message = "";

    private String tag = null;

    private TextView statusView = null;

    private int mode;

    private SyncListener listener;

    private boolean done = false;


    public SyncController(Activity activity, Stage stage, int mode, String tag, TextView statusView, SyncListener listener) {
        this.settings = PDroidApp.getSettings();
        this.activity = activity;
        this.currentMode = stage;
        this.mode = mode;
        this.tag = tag;
        this.statusView = statusView;
        this.listener = listener;
    }


    public enum Stage {
        Configuration,
        Wireless,
        Initalization,
        FetchDBI,
        FetchCount,
        ViewRepairDetail,
        RequestToActivate,
        Proximity,
        Elog,
    }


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


    public interface SyncListener {
        void onStarted(RequestType request);
        void onProgress(RequestType request, int percent, String message);
        void onFinished(RequestType request, OperationResult res, boolean stop);
    }

    public class FetchTask extends AsyncTask<String, Integer, OperationResult> {

        private boolean cancelled = false;

        private String deviceId = "";

        private String companyName2 = "";
        private String password = "";
        private String deviceId2 = "";
        private String deviceId3 = "";

        private String baseUrl = "";
        private String directory = "";

        private boolean fastMode = false;

        private RequestType action;

        private String dirName;

        private String deviceName;
        private String configParam;

        private CompanyRecord company;
        private String companyName;

        private FieldGroup callback;

        private CheckInRecord dataSource;


        public FetchTask() {
            action = null;
            dirName = "";
            deviceName = "";
            configParam = "";
            company = null;
            companyName = "";
            callback = null;
        }

        /*
|--------------------------------------------------------------------------
| Helper Methods for SOAP Communication
|--------------------------------------------------------------------------
*/
        private OperationResult callService(String serviceURL, String methodName, String sParam) {
            return executeRequest(TIMEOUT_MS, serviceURL, methodName, sParam);
        }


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
                    for (int i = 0; i < tsaFilenames.length; i++) {
                        String tmpRecID = tsaFilenames[i][0];
                        String tmpRecType = tsaFilenames[i][1];
                        String tmpFilename = tsaFilenames[i][2];
                        File FotoDatei = new File(PDroidApp.dataDirectory, tmpFilename);
                        if (FotoDatei.exists()) {
                            FotoDatei.delete();
                            markRecordSent(tmpRecID, tmpRecType);
                        }
                    }
                }
            }
        }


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

                strURL = "http://central.example/iTrackw/wlogin.asp?"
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
            String soapPrepend = "http://tempuri.org/";
            Log.i("SaveFile2DBSoap", sFileName);

            l.f.e.m request = new l.f.e.m(NAMESPACE, secure ?
                    SAVE_FILE_TO_DATABASE2_METHOD : SAVE_FILE_TO_DATABASE_METHOD);

            // Add Parameters
            if (secure) {
                request.t("sNumber", CommonHelper.substituteChars(sNumber));
            } else {
                request.t("sNumber", sNumber);
            }
            if (secure) {
                request.t("cName", CommonHelper.substituteChars(sCompanyName));
            } else {
                request.t("cName", sCompanyName);
            }
            if (secure) {
                request.t("loginID", CommonHelper.substituteChars(sLoginID));
            } else {
                request.t("loginID", sLoginID);
            }
            request.t("fileName", sFileName);
            request.t("recordType", sRecType);
            request.t("PDArecordID", sRecID);

            l.f.e.o envelope = new l.f.e.o(110);
            envelope.O = true;
            envelope.d(request);
            l.f.f.a_2 aht = new l.f.f.a_2(sURL, TIMEOUT_MS);
            try {
                new l.f.e.g_2().b(envelope);
                aht.c(soapPrepend +
                        (secure ? SAVE_FILE_TO_DATABASE2_METHOD : SAVE_FILE_TO_DATABASE_METHOD), envelope);
                return envelope.o().toString();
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

            LogoDownloader logoDownloader = new LogoDownloader();
            logoDownloader.loadSettings();
            OperationResult finalMessage = new OperationResult();

            String sNumber = logoDownloader.getReportName();
            String sCompanyName = logoDownloader.getHeaderText();
            String sLoginID = logoDownloader.getFooterText();

            String link = logoDownloader.getBaseUrl() + "/BratenixWebService/BratenixService.asmx";

            SERVICE_URL = link;

            SQLiteOpenHelper dbh = DatabaseHelper.getInstance();
            SQLiteDatabase db = dbh.getReadableDatabase();
            Cursor cursorQuery = null;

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
                cursorQuery = db
                        .rawQuery(
                                "SELECT IFNULL(TYPE, '') AS TYPE, IFNULL(RECID, '') AS RECID, IFNULL(FILENAME, '') AS FILENAME  FROM TRATTACH",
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
            String resultFinal = "";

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

            Placement sessionPSSPics = PDroidApp.getSessionManager()
                    .findPlacement("Wireless", "PSSPics");

            if (FileName.exists()) {
                try {
                    if (!sessionPSSPics.getLabel().trim()
                            .equalsIgnoreCase("Y")) {
                        Log.i("SendingImage", FileName.getAbsolutePath());
                        Log.i("Image size:", FileName.length() + "");

                        Boolean secure = true;

                        String uploadResponse = uploadFileToServer(SERVICE_URL,
                                FileName, sLogin, secure);

                        Log.i("UploadResponse", "[" + uploadResponse + "]");

                        if (!uploadResponse.toLowerCase().startsWith("ok")) {
                            secure = false;
                            Log.i("fileUploadSOAPCall", "[" + uploadResponse
                                    + "]");
                            uploadResponse = uploadFileToServer(SERVICE_URL,
                                    FileName, sLogin, secure);
                        }

                        if (uploadResponse.toLowerCase().startsWith("ok")) {

                            String resSaveFile = saveFileToDatabase(SERVICE_URL,
                                    sLogin, sNumber, sCompany, FileName.getName(),
                                    sImageType, sPDArecordID, secure);

                            Log.i("SaveFile2DBResponse", "[" + resSaveFile + "]");

                            if (resSaveFile.toLowerCase().startsWith("ok")
                                    || resSaveFile.toLowerCase().startsWith(
                                            "record not found")) {

                                String res = sendFileMetadata(SERVICE_URL, sLogin,
                                        FileName.getName(), false, secure);

                                if (res.toLowerCase().startsWith("ok")) {
                                    if (settings.isVersionAtLeast741()) {
                                        if (Arrays.asList("A", "6", "7", "8", "9")
                                                .contains(sImageType)) {
                                            markRecordSent(sPDArecordID, sImageType);
                                        }
                                    } else {
                                        markRecordSent(sPDArecordID, sImageType);
                                    }

                                    if (!Arrays.asList("A", "6", "7", "8", "9")
                                            .contains(sImageType)) {
                                        if (!settings.isVersionAtLeast741())
                                        {
                                            FileName.delete();
                                        } else {
                                            setRecordFlag(sPDArecordID, sImageType,
                                                    "Y");
                                        }
                                    }
                                } else {
                                    resultFinal = "*3 " + progressMessage + " - " + res + " (ID: " + sPDArecordID + ")";
                                }
                            } else {
                                resultFinal = "*4 " + progressMessage + " - " + resSaveFile + " (ID: " + sPDArecordID + ")";
                            }
                        } else {
                            resultFinal = "*5 " + progressMessage + " - " + uploadResponse + " (ID: " + sPDArecordID + ")";
                        }
                    } else {
                        String base64Data = toHex(readFileBytes(FileName, 100));

                        String resSoapCall = sendRecordDetails(base64Data,
                                sLogin, sNumber, sCompany, FileName.getName(),
                                sImageType, sPDArecordID);

                        if (resSoapCall.toLowerCase().startsWith("ok")
                                || resSoapCall.startsWith("Not-Uploaded-No-RecID")
                                || resSoapCall.startsWith("Not Uploaded-No RecID")) {
                            if (settings.isVersionAtLeast741()) {
                                if (Arrays.asList("A", "6", "7", "8", "9")
                                        .contains(sImageType)) {
                                    markRecordSent(sPDArecordID, sImageType);
                                }
                            } else {
                                markRecordSent(sPDArecordID, sImageType);
                            }
                            if (!Arrays
                                    .asList("A", "6", "7", "8", "9")
                                    .contains(sImageType)) {
                                if (!settings
                                        .isVersionAtLeast741()) {
                                    FileName.delete();
                                } else {
                                    setRecordFlag(sPDArecordID, sImageType, "Y");
                                }
                            }
                        } else {
                            resultFinal = "*2 " + progressMessage + " - " + resSoapCall + " (ID: " + sPDArecordID + ")";
                        }
                    }
                } catch (Exception e) {
                    resultFinal = "*10 " + progressMessage + " - " + "ERROR:"
                            + e + " (ID: " + sPDArecordID + ").";
                }
            } else {
                // if the actual file does NOT exist, mark sent even though there's an attachment
                markRecordSent(sPDArecordID, sImageType);

                if (!Arrays.asList("A", "6", "7", "8", "9").contains(sImageType))
                {
                    FileName.delete();
                }
                resultFinal = "*20 " + progressMessage + " - Image File Not Found (ID: " + sPDArecordID + ")";
            }
            return resultFinal;
        }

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
            byte[] imageData = readFileBytes(imageFile, 100);
            l.f.e.m request = new l.f.e.m(NAMESPACE, UPLOAD_FILE2_METHOD);

            l.f.e.o envelope = new l.f.e.o(110);
            envelope.O = true;

            request.t("f", imageData);
            request.t("dirName", CommonHelper.substituteChars(sNumber));
            request.t("fileName", imageFile.getName());
            envelope.d(request);

            l.f.f.a_2 aht = new l.f.f.a_2(sURL);
            String Result;
            try {
                new l.f.e.g_2().b(envelope);
                aht.c(NAMESPACE + UPLOAD_FILE2_METHOD, envelope);

                Result = envelope.o().toString();
            } catch (Exception e) {
                return false;
            }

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

    }

}
