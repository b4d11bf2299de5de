package app.net;

import android.util.Log;

import j.a0;
import j.c0;
import j.e0;
import j.z;
import j.k0.c_2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public class ApiClient {

    private String body;
    private static z client;
    private static final int TIMEOUT_MS = 600000;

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

    public static z getClient() {
        if(client == null) {
            client = createClient();
        }
        return client;
    }

    private static z createClient() {

        return new z().z()
                .i(TIMEOUT_MS, TimeUnit.SECONDS)
                .C(TIMEOUT_MS, TimeUnit.SECONDS)
                .y(c_2.v(new a0[]{a0.HTTP_1_1}))
                .d();
    }

    public e0 get(String url) throws Exception {
        c0 request = new c0.a_2().q(url).b();
        return getClient().b(request).n();
    }

    public e0 post(String url) throws Exception {
        c0 request = new c0.a_2().q(url).b();
        return getClient().b(request).n();
    }

    public void loadBody(String fullUrl) {
        c0 request = new c0.a_2().q(fullUrl).b();
        try {
            e0 response = getClient().b(request).n();
            if (!response.s()) {
                throw new IOException("Call Failed:" + response);
            }
            if (response.a() != null) {
                this.body = readStream(response.a().a());
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.body = "";
        }
    }

    public String getBody() {
        return this.body;
    }

}
