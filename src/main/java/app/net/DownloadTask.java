package app.net;

import android.content.Context;
import android.os.AsyncTask;

import com.bratenix.R;

import b.c.b.d_2.a_2;

import j.c0;
import j.e0;
import j.z;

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

    private int download(URL url) throws IOException, URISyntaxException {

        z client = new z.b_2()
                .E(false)
                .d();

        c0 request = new c0.a_2()
                .q(url.toURI().toString())
                .b();

        e0 response = client.b(request).n();

        if (!response.s()) {
            throw new IOException("Call failed:" + response);
        }

        int responseCode = response.h();
        if (responseCode == 200) {
            FileOutputStream fos = new FileOutputStream(this.file);
            try {
                fos.write(response.a().b());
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
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            codes.add(0);
        }
        return codes;
    }

    @Override
    public void onPostExecute(List<Integer> result) {
        a_2 builder = new a_2(this.context, R.style.Theme_AppCompat_Dialog_Alert);
        builder.K("From GetFileTask");
        for (Integer i : result) {
            builder.n(i.toString());
            builder.O();
        }
    }
}
