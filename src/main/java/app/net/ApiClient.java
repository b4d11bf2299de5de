/*
 * Fetches HTTP responses through one lazily built OkHttpClient shared by all instances, with
 * ten-minute connect and read timeouts and HTTP/1.1 only. get and post hand the open Response back
 * to the caller. loadBody reads a successful body as text into the instance's body field, which
 * getBody returns.
 */
package app.net;

import android.util.Log;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.internal.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public class ApiClient {

    private String body;
    private static OkHttpClient client;
    /**
     * 600000 ms is 600 s, so connect and read each time out after ten minutes.
     */
    private static final int TIMEOUT_MS = 600000;

    /**
     * Joins the stream's lines and adds a newline after each, so "a\r\nb" becomes "a\nb\n", and an
     * empty stream yields an empty string. The stream is closed whether or not reading fails, and
     * the text read so far is logged and returned.
     */
    private static String readStream(InputStream input) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        StringBuilder sb = new StringBuilder();
        String line;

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
     * Builds the client on first call and reuses it afterwards, so every request shares its
     * connection pool and timeouts.
     */
    public static OkHttpClient getClient() {
        if(client == null) {
            client = createClient();
        }
        return client;
    }

    private static OkHttpClient createClient() {

        // Limiting protocols to HTTP/1.1 keeps OkHttp from negotiating HTTP/2.
        return new OkHttpClient().newBuilder()
                .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .protocols(Util.immutableList(new Protocol[]{Protocol.HTTP_1_1}))
                .build();
    }

    public Response get(String url) throws Exception {
        Request request = new Request.Builder().url(url).build();
        // The caller owns the returned Response and must close it to release the connection;
        // non-2xx responses are returned, not thrown.
        return getClient().newCall(request).execute();
    }

    public Response post(String url) throws Exception {
        // Util.EMPTY_REQUEST supplies a zero-length body, so this sends a POST with no content.
        Request request = new Request.Builder().url(url).post(Util.EMPTY_REQUEST).build();
        return getClient().newCall(request).execute();
    }

    /**
     * On a non-2xx status or any exception, body becomes an empty string. If a successful response
     * has no body, body keeps its previous value, which is null before any load.
     */
    public void loadBody(String fullUrl) {
        Request request = new Request.Builder().url(fullUrl).build();
        try {
            Response response = getClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new IOException("Call Failed:" + response);
            }
            if (response.body() != null) {
                this.body = readStream(response.body().byteStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.body = "";
        }
    }

    /**
     * Returns null until loadBody has run.
     */
    public String getBody() {
        return this.body;
    }

}
