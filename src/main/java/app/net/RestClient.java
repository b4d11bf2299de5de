/*
 * Runs one blocking HTTP GET or empty-body POST against a fixed URL and either keeps the body as
 * text or writes it to a file beside the app database, then swaps that file in as the database.
 * request builds the OkHttp request and hands it to execute, which applies the timeout, treats
 * non-success statuses as errors, and picks the text or file path by whether a file name was
 * given. The file path reports progress to an optional listener and passes the moved-aside old
 * database to the callback. Failures are logged rather than thrown.
 */
package app.net;

import android.content.Context;
import android.util.Log;

import com.bratenix.init.PDroidApp;

import app.db.option.IntCallback;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import okio.Okio;
import okio.BufferedSink;
import okio.BufferedSource;

public class RestClient {

    private final String tag = "RestClient";

    public enum HttpMethod {
        HTTP_POST,
        HTTP_GET
    }

    public boolean isEnabled() {
        return true;
    }

    public interface Callback {
        void onTextReceived(String s);
        void onFileReceived(File f);
    }

    private String url;
    private String fileName;
    private String responseText;
    private String message;
    private int statusCode;
    private IntCallback progressListener;
    private Callback callback;

    /**
     * File mode: a non-null fileName makes execute save the body to disk instead of reading it as
     * text.
     */
    public RestClient(String url, String fileName, Callback callback) {
        this.url = url;
        this.fileName = fileName;
        this.callback = callback;
    }

    /**
     * Text mode: fileName and callback stay null, so the body is kept for getResponseText.
     */
    public RestClient(String url) {
        this.url = url;
    }

    public void onResponse(String message, String response){

    }

    public void onFailure(String message, String response){

    }

    /**
     * Appends a newline after every line read, so a non-empty body always ends with one; an
     * IOException mid-read returns what was gathered so far, and the stream is closed either way.
     */
    private static String readStream(InputStream input) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        StringBuilder sb = new StringBuilder();
        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Log.e("Resp:", sb.toString());
        return sb.toString();
    }

    /**
     * Writes the body to fileName in the database directory, then renames pdroid.db to
     * pdroid_old.db and the new file to pdroid.db. The callback gets the old file only when both
     * renames succeed. Progress goes 78 before writing, 80 after, and 83 after the first rename.
     */
    private void saveToFile(BufferedSource source) {
        File f;
        File old;
        boolean reportingOnProgress = progressListener != null;

        Context context = PDroidApp.getAppContext();
        File err = context.getDatabasePath("pdroid.db");
        old = new File(err.getParent() + File.separator + "pdroid_old.db");

        try {
            File oldFile = new File(err.getPath());
            f = new File(err.getParent() + File.separator + fileName);

            if (reportingOnProgress) {
                progressListener.onProgress(78);
            }
            BufferedSink outFile = Okio.buffer(Okio.sink(f));
            outFile.writeAll(source);
            outFile.flush();
            outFile.close();
            if (reportingOnProgress) {
                progressListener.onProgress(80);
            }

            // move files
            if (oldFile.renameTo(old)) {
                if (reportingOnProgress){
                    progressListener.onProgress(83);
                }
                if (f.renameTo(oldFile)) {
                    callback.onFileReceived(old);
                }
            }

        } catch (NullPointerException e) {
            Log.e(tag, "File name invalid");
        } catch (FileNotFoundException e) {
            Log.e(tag, "File not found");
        } catch (IOException e) {
            Log.e(tag, "Could not convert to string.");
        }
    }

    /**
     * Executes the request, using responseSize as connect and read timeout in milliseconds.
     * If a filename is specified, call saveToFile.
     */
    private void execute(Request request, int responseSize) {
        try {
            // A fresh client is built per call, and with retries off a dropped connection fails
            // once and lands in the catch.
            OkHttpClient client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .connectTimeout(responseSize, TimeUnit.MILLISECONDS)
                    .readTimeout(responseSize, TimeUnit.MILLISECONDS)
                    .build();

            Response response = client.newCall(request).execute();

            // Turning a non-2xx status into an IOException sends it down the same handling as a
            // network error.
            if (!response.isSuccessful()) {
                throw new IOException("Call Failed:" + response);
            }
            if (response.body() != null) {
                if (progressListener != null) {
                    progressListener.onProgress(77);
                }

                // write file from response input stream
                if (fileName != null) {
                    saveToFile(response.body().source());

                } else { // save response as text
                    responseText = readStream(response.body().byteStream());
                }

            }
        } catch (IOException e) {
            // In file mode an empty string through the callback signals failure; in text mode
            // callers see the empty responseText.
            responseText = "";
            e.printStackTrace();
            if (fileName != null && callback != null) {
                callback.onTextReceived("");
            }
        }
    }

    /**
     * Blocks the calling thread until the response is handled; the POST carries a zero-length body
     * with no media type.
     */
    public void request(HttpMethod method, int responseSize) throws Exception {
        Request request;
        switch (method) {
            case HTTP_POST:
                request = new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(null, new byte[0]))
                        .build();

                execute(request, responseSize);
                break;

            case HTTP_GET:
                request = new Request.Builder()
                        .url(url)
                        .build();

                execute(request, responseSize);
                break;
        }

    }

    public String getMessage() {
        return message;
    }

    public String getResponseText() {
        return responseText;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Set before request to get progress values; file mode reports 77 through 83, while text mode
     * reports only 77.
     */
    public void setProgressListener(IntCallback listener) {
        this.progressListener = listener;
    }
}
