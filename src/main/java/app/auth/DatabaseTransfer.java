/*
 * Wraps DatabaseHelper's backup, export and import copies in static methods that close the shared
 * helper afterwards and turn exceptions into failed OperationResults. An instance instead fetches
 * a file over HTTP to directory + fileName and runs it as an SQL script. That path is plain string
 * concatenation, so directory must end with a separator. The expected order is downloadDatabase,
 * then runSqlFileSafely, which executes the script in one transaction and deletes the file on
 * success.
 */
package app.auth;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.inspection.DatabaseHelper;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;

public class DatabaseTransfer {
    private static final String ENCODING = "UTF-8";
    private String fileName;
    private String directory;

    private Context context;

    /**
     * Creates the directory and any missing parents up front so the download can create its file
     * there.
     */
    public DatabaseTransfer(Context context, String fileName, String directory) {
        this.context = context;
        this.fileName = fileName;
        this.directory = directory;
        File newDir = new File(directory);
        if (!newDir.exists()) newDir.mkdirs();

    }

    /**
     * Backs up into the app's internal backup folder; any exception becomes a fixed failure
     * message.
     */
    public static OperationResult backup() {
        OperationResult opResult;
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        try {
            opResult = dbHelper.backupDatabase(true);
        } catch (Exception e) {
            opResult = new OperationResult(false, "Failed to backup database");
        } finally {
            dbHelper.close();
        }
        return opResult;
    }

    public static OperationResult exportTo(String path) {
        OperationResult opResult;
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        try {
            opResult = dbHelper.exportDatabase(path);
        } catch (Exception e) {
            opResult = new OperationResult(false, "Failed to export database");
        } finally {
            dbHelper.close();
        }
        return opResult;
    }

    /**
     * Only IOException is turned into a result here; other exceptions propagate after the helper
     * is closed.
     */
    public static OperationResult exportDated(String path) {
        OperationResult opResult;
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        try {
            opResult = dbHelper.exportWithDate(path);
        } catch (IOException e) {
            opResult = new OperationResult(false, "Failed to export database");
        } finally {
            dbHelper.close();
        }
        return opResult;
    }

    public static OperationResult importFrom(String path) {
        OperationResult opResult;
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        try {
            opResult = dbHelper.importDatabase(path);
        } catch (IOException ex) {
            // Unlike the export wrappers, the failure carries the exception's own message.
            opResult = new OperationResult(false, ex.getMessage());
        } finally {
            dbHelper.close();
        }
        return opResult;
    }

    // Runs the SQL file; each statement ends with a line ending in '|'.
    private boolean runSqlFile() throws IOException {
        // Without a file name or a context nothing is opened and the result is false.
        if (!fileName.equals("") && context != null) {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance();

            SQLiteDatabase db = dbHelper.getReadableDatabase();

            try {
                db.beginTransaction();

                File file = new File(directory + fileName);
                FileInputStream inputStream = new FileInputStream(file);

                BufferedReader rd =
                        new BufferedReader(new InputStreamReader(inputStream, ENCODING));

                String line;
                String sqlSt = "";
                while ((line = rd.readLine()) != null) {
                    // Lines are buffered with newlines until one ends in '|'. Every '|' in the
                    // gathered statement then becomes a space, so 'INSERT INTO t' and 'VALUES
                    // (1)|' run as one statement joined by a newline. Text after the last such
                    // line is never executed.
                    if (!line.endsWith("|")) {

                        sqlSt += line + Character.toString('\n');
                    } else {
                        sqlSt += line;
                        db.execSQL(sqlSt.replace('|', ' '));
                        sqlSt = "";
                    }
                }
                rd.close();
                // The script is deleted only once every statement succeeded; on an exception the
                // transaction rolls back and the file stays.
                file.delete();
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e("ParseSQL", e.getMessage());
                return false;
            } finally {
                // The connection and the shared helper are closed after each run, whether it
                // succeeded or not.
                db.endTransaction();
                db.close();
                dbHelper.close();
                Log.i("ParseSQL", "Stop");
            }
            return true;
        } else {
            return false;
        }
    }

    public OperationResult downloadDatabase(URL url) {
        OperationResult operationResult;
        try {
            boolean downloadLocal = false;
            File dir = new File(directory + fileName);
            // An existing file is reused and overwritten. A new one is created first, so a path
            // that cannot be written fails before any network call.
            if (!dir.exists()) {
                dir.createNewFile();
                downloadLocal = dir.isFile();
            } else {
                downloadLocal = true;
            }

            if (!downloadLocal) {
                operationResult = new OperationResult(false, "ERROR: Temporary file could not " +
                        "be created on the device");
            } else {
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(false).build();

                Request request = new Request.Builder()
                        .url(url.toURI().toString())
                        .build();

                Response response = client.newCall(request).execute();

                // Any non-2xx response becomes an IOException whose message is returned as the
                // failure.
                if (!response.isSuccessful())
                    throw new IOException("Call failed:" + response);

                int statusCode = response.code();

                // isSuccessful accepts every 2xx code, so a code such as 204 reaches this branch
                // and is returned as the failure message.
                if (statusCode == 200) {
                    FileOutputStream outputStream = new FileOutputStream(dir);
                    try {
                        InputStream resIn = response.body().byteStream();
                        byte[] buf = new byte[1024];
                        int count = 0;
                        // The body is streamed to the file in 1024-byte chunks until read returns
                        // -1.
                        while ((count = resIn.read(buf)) != -1) {
                            outputStream.write(buf, 0, count);
                        }
                        outputStream.flush();
                    } finally {
                        outputStream.close();
                    }
                    operationResult = new OperationResult(true, "");
                } else
                    operationResult = new OperationResult(false, Integer.toString(statusCode));
            }
        } catch (IOException ex) {
            operationResult = new OperationResult(false, ex.getMessage());
        } catch (URISyntaxException e) {
            operationResult = new OperationResult(false, e.getMessage());
        }

        return operationResult;
    }

    /**
     * Returns true only when runSqlFile committed the whole script; an empty file name, a missing
     * context or a thrown exception gives false.
     */
    public boolean runSqlFileSafely() {
        boolean updated = false;
        if (!fileName.equals("") && context != null) {
            try {
                updated = runSqlFile();
            } catch (Exception e) {
                Log.e("SQL", e.getMessage());
            }
        }
        return updated;
    }
}
