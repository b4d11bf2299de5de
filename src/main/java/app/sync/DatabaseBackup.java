/*
 * Backs up the app's database file to a remote SOAP service as a sync step, then, if that works,
 * uploads the first entry of the backup archive folder. Each upload reads the whole file into
 * memory, sends it, and parses the reply for an outcome and a file id; an ok outcome leads to a
 * follow-up notify request carrying that id. Credentials and the device id are stored by
 * setCredentials and read by execute. Every listener callback is handed to the injected executor
 * rather than called directly.
 */
package app.sync;

import com.bratenix.init.PDroidApp;

import app.asset.CommonHelper;
import app.auth.OperationResult;
import app.exec.RunnableExecutor;
import app.exec.TaskExecutor;
import app.webservice.MessageBuilder;
import org.ksoap2.serialization.SoapObject;
import sync.BackupTarget;
import task.AbstractSyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DatabaseBackup extends AbstractSyncTask implements BackupTarget {

    /**
     * Resolved with getDatabasePath, so this is a file name inside the app's database directory,
     * not a full path.
     */
    private static String databaseName = "pdroid.db";
    /**
     * Folder under the app's files directory whose first listed entry, if any, is uploaded as the
     * archive.
     */
    private static final String backupDirName = "data_backups";
    /**
     * These four fields stay null until setCredentials runs, and execute passes them into every
     * request.
     */
    private String serverUrl;
    private String userName;
    private String password;
    private String deviceId;
    /**
     * execute posts onStart to this listener first, then one onSuccess or onFailure depending on
     * the upload results.
     */
    private BackupListener listener;

    public DatabaseBackup(TaskExecutor manager, RunnableExecutor executor, BackupListener listener) {
        super(manager, executor);
        this.listener = listener;
    }

    /**
     * Static accessor the anonymous Runnables in execute use to reach the listener.
     */
    public static BackupListener getListener(DatabaseBackup backup) {
        return backup.listener;
    }

    /**
     * Reads the whole file into a byte array in 4096-byte chunks through a ByteArrayOutputStream.
     * On IOException the trace is printed and null is returned, because fileBytes is assigned only
     * after the loop completes. Both streams are closed in finally whether or not reading failed.
     */
    private byte[] readFileBytes(File file) {
        byte[] fileBytes = null;
        BufferedInputStream buffInputStream = null;
        byte[] readPacketBuffer = new byte[4096];
        ByteArrayOutputStream fileByteOutputStream = null;
        int bytesRead = 0;
        try {
            buffInputStream = new BufferedInputStream(new FileInputStream(file));
            fileByteOutputStream = new ByteArrayOutputStream();
            while ( (bytesRead = buffInputStream.read(readPacketBuffer, 0, 4096)) > 0 ) fileByteOutputStream.write(readPacketBuffer, 0, bytesRead);
            fileBytes = fileByteOutputStream.toByteArray();
        }
        catch (IOException e) { e.printStackTrace(); }
        finally {
            if (buffInputStream != null) try { buffInputStream.close(); } catch (IOException e) { e.printStackTrace(); }
            if (fileByteOutputStream != null) try { fileByteOutputStream.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        return fileBytes;
    }

    /**
     * Sends the notify request for an uploaded file id, reusing the caller's MessageBuilder, and
     * turns the reply into an OperationResult.
     */
    private OperationResult notifyDatabaseFile(String baseUrl, String username, String password, String fileId, MessageBuilder messageBuilder) {
        SoapObject payload = messageBuilder.buildNotifyDatabaseFileRequest(CommonHelper.substituteChars(baseUrl),CommonHelper.substituteChars(username), CommonHelper.substituteChars(password), fileId);
        // 10 * 60 * 1000 evaluates to 600000, passed as the timeout for this call.
        String response = messageBuilder.sendWithTimeout(payload, deviceId, "notifyDatabaseFile", 10 * 60 * 1000);
        OperationResult operationResult;
        // A null reply, or one without the result marker, becomes a failure that carries the raw
        // reply as its message.
        if (response != null && response.contains("notifyDatabaseFileResult")) {
            // Keeps the text between the first '=' and the last '}', trimmed, with every ';'
            // removed; for example 'notifyDatabaseFileResult=Sent OK; }' becomes 'Sent OK'.
            response = response.substring(response.indexOf("=") + 1, response.lastIndexOf("}")).trim().replace(";", "").trim();
            // Success only if the cleaned text begins with 'sent' in any letter case; the cleaned
            // text is the message either way.
            if (response.toLowerCase().startsWith("sent"))
                operationResult = new OperationResult(true, response);
            else
                operationResult = new OperationResult(false, response);
        } else
            operationResult = new OperationResult(false, response);

        return operationResult;
    }

    /**
     * Uploads one file and, if the service answers ok, chains to notifyDatabaseFile with the
     * returned id, so a success here means both requests succeeded. isArchive is passed through to
     * the request builder.
     */
    private OperationResult uploadDatabase(String baseUrl, String username, String password, String deviceId, boolean isArchive, File imageFile) {

        // Starts empty so that an unreadable file, for which readFileBytes returns null, skips the
        // send and reaches the failure branch with an empty message.
        String response = "";
        byte[] byteSeq = readFileBytes(imageFile);

        MessageBuilder messageBuilder = new MessageBuilder();
        if (byteSeq != null) {
            SoapObject payload = messageBuilder.buildUploadDatabaseFileRequest(CommonHelper.substituteChars(baseUrl), CommonHelper.substituteChars(username), CommonHelper.substituteChars(password), byteSeq, true, isArchive, "");
            response = messageBuilder.sendWithAction(payload, deviceId, "UploadDatabaseFile");
        }

        OperationResult operationResult;
        if (response != null && response.contains("UploadDatabaseFileResult")) {
            // Same cleanup as in notifyDatabaseFile, then a split on '~' with fields 1 and 2 taken
            // as outcome and file id; for example 'UploadDatabaseFileResult=x~OK~42; }' gives
            // outcome 'OK' and id '42'.
            response = response.substring(response.indexOf("=") + 1, response.lastIndexOf("}")).trim().replace(";", "").trim();
            String[] s = response.split("~");
            String outcome = s[1];
            String fileId = s[2];
            // The outcome check ignores case; only a leading 'ok' leads to the notify call, whose
            // result replaces this one.
            if (outcome.toLowerCase().startsWith("ok"))
                operationResult = notifyDatabaseFile(baseUrl,username,password,fileId,messageBuilder);
            else
                operationResult = new OperationResult(false, outcome);
        } else
            operationResult = new OperationResult(false, response);

        return operationResult;
    }

    @Override
    public void setCredentials(String url, String username, String password, String deviceId) {
        this.serverUrl = url;
        this.userName = username;
        this.password = password;
        this.deviceId = deviceId;
    }

    @Override
    public void execute() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                getListener(DatabaseBackup.this).onStart();
            }
        });

        // Absolute location of the app's database file as resolved by the application context.
        File databaseFile = PDroidApp.getAppContext().getDatabasePath(databaseName).getAbsoluteFile();
        OperationResult result =  uploadDatabase(serverUrl, userName, password, deviceId, false, databaseFile);
        if (result.isSuccess()) {
            // listFiles returns null when the folder is missing or cannot be read, hence the null
            // check before indexing.
            File archiveDirectory = new File(PDroidApp.getAppContext().getFilesDir(), backupDirName);
            File[] archiveFiles = archiveDirectory.listFiles();
            if (archiveDirectory.exists() && archiveFiles != null && archiveFiles.length > 0) {
                // Takes whichever entry listFiles returns first; File.listFiles makes no promise
                // about order.
                File databaseArchive = archiveFiles[0];
                OperationResult operationResult = uploadDatabase(serverUrl, userName, password, deviceId, true, databaseArchive);
                // When an archive is sent, the reported message comes from the archive upload, not
                // the database upload.
                if (operationResult.isSuccess()) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            getListener(DatabaseBackup.this).onSuccess(operationResult.getMessage());
                        }
                    });
                }else{
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            getListener(DatabaseBackup.this).onFailure(operationResult.getMessage());
                        }
                    });
                }

            }else {
                // No archive to send, so the database upload's own message is reported as the
                // success.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        getListener(DatabaseBackup.this).onSuccess(result.getMessage());
                    }
                });
            }
        }else{
            // A failed database upload skips the archive step entirely.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    getListener(DatabaseBackup.this).onFailure(result.getMessage());
                }
            });
        }

    }
}
