/*
 * Uploads locally stored image attachments to a server, one image per pass, and reports progress
 * and a final result to an UploadListener. execute checks the data directories and connectivity,
 * then calls sendAllImages once for each unsent row counted at the start. Each pass reads the
 * pending TRATTACH rows, authenticates, and hands one row to sendImage. sendImage re-encodes the
 * file as JPEG, hex-encodes it and passes it to uploadChunks, which sends it in pieces through
 * sendRequest. A row is removed from TRATTACH once the server accepts it, and failedCount, shared
 * across passes, makes later passes skip rows that stayed behind after failing.
 */
package app.upload;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.TextView;

import com.bratenix.init.PDroidApp;

import app.exec.RunnableExecutor;
import app.exec.TaskExecutor;
import app.inspection.DatabaseHelper;
import app.auth.LogoDownloader;
import app.auth.OperationResult;
import app.asset.AttachmentDao;
import app.asset.CommonHelper;
import app.asset.TrsnStore;
import app.net.ApiClient;
import task.AbstractSyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * execute is the entry point, and it creates the ApiClient that every sendRequest call reads.
 */
public class ImageUploader extends AbstractSyncTask {

    private ApiClient connection;
    /**
     * Holds the reverse-substituted body of the most recent server reply; sendRequest overwrites
     * it on every call and uploadChunks returns it.
     */
    private String response = "";
    private TrsnStore settings = null;
    private static final int TIMEOUT_MS = 10 * 60 * 1000; // 10 minutes
    private String title = null;
    private TextView statusView = null;
    private UploadListener listener = null;
    private int slot;
    /**
     * Number of rows that failed to send in the current run and are still in TRATTACH; execute
     * resets it and sendAllImages uses it as the cursor position so those rows are skipped.
     */
    private int failedCount = 0;

    public ImageUploader(TaskExecutor executor, RunnableExecutor handler, UploadListener lst, int slot) {
        super(executor, handler);
        settings = PDroidApp.getSettings();
        this.slot = slot;
        this.listener = lst;
    }

    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two uppercase hex digits per byte, high nibble first, so the output is exactly twice
     * the input length. For example, byte -89 masks to 167; 167 >>> 4 is 10, giving 'A', and 167 &
     * 0x0F is 7, giving '7', so the result is "A7".
     */
    private String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF; // Convert byte to int to handle signed bytes
            chars[j * 2] = HEX_CHARS[v >>> 4]; // Get the first character
            chars[j * 2 + 1] = HEX_CHARS[v & 0x0F]; // Get the second character
        }
        return new String(chars);
    }

    /**
     * Its callbacks are posted through the executor. onProgress receives a 1-based pass number and
     * the total counted at the start, and onComplete receives the outcome of the whole run.
     */
    public interface UploadListener {
        void onProgress(int count, int total);
        void onComplete(OperationResult result);
    }

    /**
     * Lets the anonymous Runnables in execute read the listener of the uploader that created them.
     */
    public static UploadListener getListener(ImageUploader imageUploader) {
        return imageUploader.listener;
    }

    /**
     * Builds the login query sU=1~header~footer~type~time~date~, with the header and footer passed
     * through substituteChars, and sends it through sendRequest. The msgDate argument only chooses
     * the date layout: text that starts with M after trimming, in either case, gives
     * month-day-year, and anything else gives day-month-year, with two digits each. The date and
     * the HH:mm:ss time come from the same instant, and success requires the reply to start with
     * OK.
     */
    private OperationResult authenticate(String baseUrl, String queryName, String sU1, String securityCode, String msgDate, String msgPhoto, String type) {
        OperationResult ret = null;

        Date currentTime = new Date();
        String sU = "1";
        String tail = "";

        sU1 = CommonHelper.substituteChars(sU1) + "~" + CommonHelper.substituteChars(securityCode) + "~";

        String sU_input = String.valueOf(sU) + "~" + sU1;

        SimpleDateFormat dtf;

        if (msgDate.toUpperCase().trim().startsWith("M")) {
            dtf = new SimpleDateFormat("MMddyy");
        } else {
            dtf = new SimpleDateFormat("ddMMyy");
        }

        msgDate = dtf.format(currentTime);

        SimpleDateFormat tmf = new SimpleDateFormat("HH:mm:ss");
        String msgTime = tmf.format(currentTime);

        String url = baseUrl + queryName + ".asp?" + "sU=" + sU_input + type + "~" + msgTime + "~" + msgDate + "~" + tail;
        ret = sendRequest(url, TIMEOUT_MS, "Server error " + type, "Login failed...");

        return ret;
    }

    /**
     * Returns true only when the data directory and its four subdirectories pics, signatures,
     * reports and downloads all exist or were created. mkdir creates a single level, so the parent
     * of the data directory must already exist, and the loop stops at the first subdirectory it
     * cannot make.
     */
    private boolean ensureDirectories() {
        boolean result = false;

        File file = new File(PDroidApp.dataDirectory);
        if (!file.exists()) {
            if (file.mkdir()) {
                result = true;
            }
        } else {
            result = true;
        }

        // validate subdirectories
        String[] subDirs = { "pics", "signatures", "reports", "downloads" };

        String baseFolder = file.getPath();

        for (int i = 0; i<4 && result; i++) {
            file = new File(baseFolder, subDirs[i]);
            if (!file.exists()) {
                if (file.mkdir()) {
                    result = true;
                }
                else {
                    result = false;
                }
            }
            else {
                result = true;
            }

            if (!result) {
                break;
            }
        }

        return result;
    }

    /**
     * Decodes the file into a Bitmap and recompresses it as JPEG at quality 100, so the bytes sent
     * are a fresh JPEG whatever format BitmapFactory decoded. The bitmap is recycled once its
     * bytes are copied out.
     */
    private byte[] loadJpegBytes(File f) {
        // prep the bmp to get converted into the byte array

        byte[] jpegBytes = null;

        FileInputStream is = null;
        try {
            is = new FileInputStream(f);
            Bitmap bmp = BitmapFactory.decodeStream(is);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            // recycle
            bmp.recycle();

            jpegBytes = baos.toByteArray();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return jpegBytes;
    }

    /**
     * Deleting the TRATTACH rows with this record ID and type, inside a transaction, is what marks
     * an image as done. Errors are printed and swallowed, and the database and helper are closed
     * in every case.
     */
    private void deleteAttachment(String recordID, String type) {
        DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        try {
            database.beginTransaction();
            database.delete("TRATTACH", "RECID=? AND TYPE=?", new String[]{ recordID, type });
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database.isOpen()) {
                database.close();
            }
            databaseHelper.close();
        }
    }

    /**
     * Fetches the URL through the shared ApiClient and turns the reply into an OperationResult.
     * The reply passes only if its first character is printable ASCII (32 to 126), it does not
     * start with "<!", and after reverse substitution it starts with OK, ignoring case. An empty
     * body makes charAt(0) throw, which is caught and returned as a failure carrying the exception
     * message.
     */
    private OperationResult sendRequest(String url, int timeout, String prefixIffalse, String messageIfNotOK) {
        OperationResult operationResult = new OperationResult();

        try {
            // log only the address, the query carries the credentials
            int queryStart = url.indexOf('?');
            Log.e("FETCH", queryStart < 0 ? url : url.substring(0, queryStart));

            connection.loadBody(url);

            String responseFromServer = connection.getBody();
            setResponse(CommonHelper.reverseSubstituteChars(responseFromServer));// always reverse

            if (responseFromServer.charAt(0) >= 32 && responseFromServer.charAt(0) <= 126 && !responseFromServer.startsWith("<!") ) {
                // good response
                responseFromServer = CommonHelper.reverseSubstituteChars(responseFromServer);
                operationResult = new OperationResult(true, "");
            } else {
                // error connecting to server
                responseFromServer = CommonHelper.reverseSubstituteChars(responseFromServer);
                operationResult = new OperationResult(false, prefixIffalse + "(" + responseFromServer + ")");
            }

            if (!responseFromServer.toUpperCase().startsWith("OK")) {
                // server did not confirm the request
                String prefix = operationResult.getMessage().trim().compareToIgnoreCase("") == 0 ? "" : "(" + operationResult.getMessage() + ")";
                // A reply that passed the first check but lacks OK still fails. Any earlier
                // message is wrapped in parentheses after messageIfNotOK, and the reply is
                // appended both decoded and re-encoded.
                operationResult = new OperationResult(false, messageIfNotOK + prefix + " ERROR: (" + responseFromServer + " | " + CommonHelper.substituteChars(responseFromServer) + ")");
            }

        } catch (Exception e) {
            operationResult = new OperationResult(false, e.getMessage());
            e.printStackTrace();
        }

        return operationResult;
    }

    /**
     * Performs one pass that sends at most one image, the row at position failedCount among the
     * pending rows, or returns "No images to send" when no row sits there. For example, with
     * pending rows A, B and C, if A fails with *2, failedCount becomes 1 and the next pass starts
     * at position 1, which is B. Once B succeeds and is deleted, position 1 becomes C.
     */
    private OperationResult sendAllImages() {
        OperationResult ret;

        Cursor cursor = null;

        LogoDownloader downloader = new LogoDownloader();
        downloader.loadSettings();

        String queryName = downloader.getReportName();
        String sU1 = downloader.getHeaderText();
        String securityCode = downloader.getFooterText();

        DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        String msgPhoto;
        boolean authenticated = false;

        try {
            // first, get all images stored
            String sql = "SELECT IFNULL(TYPE, '') AS TYPE, IFNULL(RECID, '') AS RECID, IFNULL(FILENAME, '') AS FILENAME " +
                    " FROM TRATTACH" + (AttachmentDao.hasColumn("TRATTACH", "ImageSent") ? " WHERE (ImageSent <> 'Y' OR ImageSent IS NULL)" : "");   // as the count of images to send
            // The ImageSent filter is added only when that column exists in TRATTACH; without it,
            // every row counts as pending.
            cursor = db.rawQuery(sql, null);

            // next, start sending them

            {
                if (cursor.moveToPosition(failedCount)) {
                    msgPhoto = CommonHelper.getSettingOrDefault("00527", "Sending images, please wait");
                    // Authentication repeats on every pass, so each image goes out after a fresh
                    // login. The report title is passed as the date-format hint.
                    OperationResult op = authenticate(downloader.getBaseUrl(), downloader.getReportName(), downloader.getHeaderText(), downloader.getFooterText(), downloader.getReportTitle(), msgPhoto, "12");
                    authenticated = op.isSuccess();

                    String error = "";

                    // proceed to sending
                    if (authenticated) {
                        error = sendImage(securityCode, queryName, sU1, "1", cursor.getString(cursor.getColumnIndex("FILENAME")), cursor.getString(cursor.getColumnIndex("TYPE")), cursor.getString(cursor.getColumnIndex("RECID")));
                        if (error.trim().equalsIgnoreCase("")) {
                            error = "";
                        } else {
                            // A *20 result means the file was missing and its row is already
                            // deleted, so the row no longer takes a cursor position and must not
                            // be counted as skipped.
                            if (!error.startsWith("*20 ")) {
                                failedCount++;
                            }
                            error = "\n" + error;
                        }
                    } else {
                        msgPhoto = CommonHelper.getSettingOrDefault("00461",  "ERROR: Cannot authenticate device to send images.");
                        OperationResult dummy = new OperationResult(false, msgPhoto);
                        error = msgPhoto;
                    }

                    if (error.trim().length() == 0)
                    {
                        msgPhoto = CommonHelper.getSettingOrDefault("00357", "Image successfully sent.");
                        ret = new OperationResult(true, msgPhoto);
                    } else
                    {
                        msgPhoto = CommonHelper.getSettingOrDefault("00460", "Some images could NOT be successfully sent") + ":\n" + error;
                        ret = new OperationResult(false, msgPhoto);
                    }
                } else {
                    msgPhoto = CommonHelper.getSettingOrDefault("00349", "No images to send.");
                    ret = new OperationResult(true, msgPhoto);
                }

            }
        } catch (Exception e) {
            msgPhoto = CommonHelper.getSettingOrDefault("00507", "ERROR: Images could not be sent at this time.") + " (" + e.getMessage() + ")";
            ret = new OperationResult(false, msgPhoto);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            databaseHelper.close();
        }

        return ret;
    }

    /**
     * Sends one attachment and returns an empty string on success, or an error tagged by cause: *2
     * when the server rejected it, *10 when an exception was thrown, and *20 when the file does
     * not exist. Type A rows are read from the downloads folder instead of pics, and their files
     * stay on disk after sending, while files of other types are deleted.
     */
    private String sendImage(String password, String service, String username, String sequence, String filename, String filetype, String recID) {
        String error = "";

        // first extract filename (for type A attachments use the downloads directory)
        String filePath = filename;
        if (filetype.equalsIgnoreCase("A")) {
            try {
                filePath = filePath.replace("pics", "downloads");
            } catch (NullPointerException exception) {
                Log.e("SendSingleImage", exception.getMessage());
            }
        }

        File image = new File(PDroidApp.dataDirectory, filePath);
        error = CommonHelper.getSettingOrDefault("00462", "Sending Images...") + " " + sequence;

        if (image.exists()) {
            // proceed with processing
            try {
                // the jpeg goes out hex-encoded, in chunks when large
                String serverResponse = uploadChunks(toHex(loadJpegBytes(image)), password, service, username, image.getName(), filetype, recID);

                // Besides an OK reply in either case, both Not-Uploaded-No-RecID spellings count
                // as final, so the row is dropped instead of retried.
                if (serverResponse.toLowerCase().startsWith("ok") || serverResponse.startsWith("Not-Uploaded-No-RecID") || serverResponse.startsWith("Not Uploaded-No RecID") ) {
                    // now, delete it from TRATTACH
                    deleteAttachment(recID, filetype);

                    if (!filetype.equalsIgnoreCase("A")) {
                        image.delete();
                    }

                    error = "";
                } else {
                    error = "*2 " + error + " - " + serverResponse + " (ID: " + recID + ")";
                }
            } catch (Exception ex) {
                error = "*10 " + error + " - ERROR:" + ex + " (ID: " + recID + ").";
            }

        } else {
            // File isn't found
            deleteAttachment(recID, filetype);

            if (!filetype.equalsIgnoreCase("A")) {
                image.delete();
            }

            // The row is already gone, so sendAllImages does not count this as a failure that
            // holds a cursor position.
            error = "*20 " + error + " - Image File Not Found (ID: " + recID + ")";
        }

        return error;
    }


    private void setResponse(String value) {
        this.response = value;
    }



    /**
     * count is fixed before the loop, and each pass sends at most one image, so the loop makes
     * exactly count passes, each followed by a progress callback. onComplete is posted once,
     * whether the run finished, found no connection, or could not prepare the directories.
     */
    @Override
    public void execute() {
        OperationResult result;

        // make sure the working directories exist
        if (ensureDirectories()) {

            // check if we have internet connectivity
            if (CommonHelper.isOnline()) {
                final int count = AttachmentDao.countUnsentImages();
                result = new OperationResult();
                connection = new ApiClient(); // make sure this is always here
                // Resetting failedCount makes each run start at the first pending row.
                failedCount = 0;

                for (int i = 0; i < count; i++) {
                    int failedBefore = failedCount;
                    OperationResult pass = sendAllImages();
                    //A later image that goes through keeps an earlier failure shown.
                    if (failedCount == 0 || failedCount > failedBefore) {
                        // For example, pass 1 fails and failedCount goes from 0 to 1, so result
                        // holds that failure. Pass 2 succeeds and failedCount stays 1, so result
                        // still holds the failure.
                        result = pass;
                    }
                    // The loop index is copied into a final local so the Runnable can read it.
                    final int current = i;

                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            UploadListener lst = ImageUploader.getListener(ImageUploader.this);
                            lst.onProgress(current + 1, count);
                        }
                    });
                }

                // repackage result
                final OperationResult finalResult = result;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        UploadListener lst = ImageUploader.getListener(ImageUploader.this);
                        lst.onComplete(finalResult);
                    }
                });
            } else {
                // inform user that there's no internet connectivity
                result = new OperationResult(false, CommonHelper.getSettingOrDefault("00351",  "No internet connectivity!"));
                final OperationResult finalResult = result;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        UploadListener lst = ImageUploader.getListener(ImageUploader.this);
                        lst.onComplete(finalResult);
                    }
                });
            }
        } else {
            // sub-directories have not yet been created
            result = new OperationResult(false, CommonHelper.getSettingOrDefault("00469",  "External sub-directories are missing. Enable storage permissions and ensure you have enough storage space on your device."));
            final OperationResult finalResult = result;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    UploadListener lst = ImageUploader.getListener(ImageUploader.this);
                    lst.onComplete(finalResult);
                }
            });
        }
    }

    /**
     * Sends a hex string in one or more requests with the query
     * sU=39~user~password~&s1=type~recID~filetype~piece~. The type is O for a single piece, and F,
     * M and L for the first, middle and last pieces. It returns the decoded body of the last
     * reply, or the failure message of the first piece the server refused, which stops the
     * remaining pieces.
     */
    public String uploadChunks(String jpegBytes, String password, String service, String username, String filename, String filetype, String recID) {
        final int chunkSize = 1500; // in characters


        // the payload is the hex-encoded jpeg;
        // break it down into pieces
        String pieces;
        String type;
        int count;

        String urlBase = null;

        // first, variables setup
        LogoDownloader ld = new LogoDownloader();
        ld.loadSettings();
        urlBase = ld.getBaseUrl();

        // Up to 1500 hex characters, that is 750 JPEG bytes, fit in a single O request.
        if (jpegBytes.length() <= 1500) {
            // pack it into one go
            pieces = jpegBytes;
            type = "O";
            count = 1;
            response = "";
            String URL = "?sU=" + 39 + "~" + CommonHelper.substituteChars(username) + "~" + CommonHelper.substituteChars(password) + "~&s1=" + type + "~" + recID + "~" + filetype + "~" + pieces + '~';
            sendRequest(urlBase + service + ".asp" + URL, TIMEOUT_MS, "", "");
        } else {
            // pack it into chunks
            int z = 0;
            // Rounds up to whole chunks: 4000 characters gives 2.67, so count is 4000 / 1500 + 1 =
            // 3, while 3000 gives exactly 2.0 and count 2. This branch needs more than 1500
            // characters, so count is at least 2.
            double c = jpegBytes.length();
            c = c / chunkSize;
            if (c % 1 == 0) {
                count = (int) c;
            } else {
                count = (jpegBytes.length() / chunkSize) + 1;
            }

            // loops depending on the amount of pieces
            for (int i = 0; i < count; i++) {
                // The first piece holds characters 0 to 1500 inclusive, 1501 characters, and every
                // later piece starts one past a multiple of 1500. With 4000 characters, the pieces
                // are [0,1501), [1501,3001) and [3001,4000).
                if (z < 1) {
                    // 0 = First
                    pieces = jpegBytes.substring(0, 1501);
                    type = "F";
                } else if (z == count-1) {
                    // Last
                    pieces = jpegBytes.substring((z * chunkSize) + 1);
                    type = "L";
                    // Clearing response before the last piece means that, when every piece
                    // succeeds, the returned value is the reply to L.
                    response = "";
                } else {
                    // Medial
                    pieces = jpegBytes.substring((z * chunkSize) + 1, ((z + 1) * chunkSize) + 1);
                    type = "M";
                }
                // continue processing
                String URL = "?sU=" + 39 + "~" + CommonHelper.substituteChars(username) + "~" + CommonHelper.substituteChars(password) + "~&s1=" + type + "~" + recID + "~" + filetype + "~" + pieces + '~';
                OperationResult sent = sendRequest(urlBase + service + ".asp" + URL, TIMEOUT_MS, "", "");
                if (!sent.isSuccess()) {
                    // a piece the server did not take: the image is not sent
                    response = sent.getMessage();
                    break;
                }

                // increment chunk
                z++;
            }
        }

        // return response
        return response;
    }

    /**
     * Works like the shorter constructor but also stores a title and a status view.
     */
    public ImageUploader(TaskExecutor executor, RunnableExecutor handler, UploadListener lst, int slot, String secure, TextView disp) {
        super(executor, handler);
        settings = PDroidApp.getSettings();
        this.slot = slot;
        this.title = secure;
        this.statusView = disp;
        this.listener = lst;
    }



}
