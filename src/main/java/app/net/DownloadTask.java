/*
 * Downloads each given URL on an AsyncTask background thread, writes the bytes of every 200
 * response to the same file, and then shows the status codes in dialogs on the UI thread.
 * doInBackground collects one code per URL in order, with 0 for a URL whose download threw, and
 * onPostExecute receives that list.
 */
package app.net;

import android.content.Context;
import android.os.AsyncTask;

import com.bratenix.R;

import androidx.appcompat.app.AlertDialog;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadTask extends AsyncTask<URL, Integer, List<Integer>> {

    public Context context;
    public File file;

    public DownloadTask(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    /**
     * Any non-2xx status throws IOException, so only 2xx codes are returned. Of these, only 200
     * writes the file, replacing its contents with the whole body read into memory, so with
     * several URLs the last 200 response wins.
     */
    private int download(URL url) throws IOException, URISyntaxException {

        // Each call builds a fresh client with retries on connection failure turned off.
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .build();

        Request request = new Request.Builder()
                .url(url.toURI().toString())
                .build();

        Response response = client.newCall(request).execute();

        if (!response.isSuccessful()) {
            throw new IOException("Call failed:" + response);
        }

        int responseCode = response.code();
        if (responseCode == 200) {
            FileOutputStream fos = new FileOutputStream(this.file);
            try {
                fos.write(response.body().bytes());
            } finally {
                fos.close();
            }
        }

        return responseCode;
    }

    @Override
    public List<Integer> doInBackground(URL... params) {
        List<Integer> codes = new ArrayList<>();
        for (URL u : params) {
            try {
                codes.add(download(u));
                continue;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            // Reached only after a caught exception, because a successful download continues the
            // loop. The 0 keeps the list aligned with the URLs, so two URLs where the first fails
            // give [0, 200].
            codes.add(0);
        }
        return codes;
    }

    @Override
    public void onPostExecute(List<Integer> result) {
        // One builder is reused, and its message is replaced by each code before each show.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("From GetFileTask");
        for (Integer i : result) {
            builder.setMessage(i.toString());
            builder.show();
        }
    }
}
