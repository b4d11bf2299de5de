/*
 * Runs RestClient requests on an AsyncTask background thread, using one HTTP method for all
 * clients with GET as the default. It then shows each client's response text in its own dialog on
 * the UI thread.
 */
package app.net;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class HttpQueryTask extends AsyncTask<RestClient, Boolean, List<RestClient>> {

    public Context context;
    public RestClient.HttpMethod method;

    public HttpQueryTask(Context context) {
        this.context = context;
        this.method = RestClient.HttpMethod.HTTP_GET;
    }

    public HttpQueryTask(Context context, RestClient.HttpMethod method) {
        this.context = context;
        this.method = method;
    }

    @Override
    public List<RestClient> doInBackground(RestClient... params) {
        List<RestClient> clients = new ArrayList<>();
        for (RestClient client : params) {
            try {
                // A responseSize of 0 becomes RestClient's connect and read timeout, and OkHttp
                // treats 0 as no timeout. A client whose request throws is left out of the result,
                // so the list may be shorter than the input.
                client.request(this.method, 0);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            clients.add(client);
        }
        return clients;
    }

    @Override
    public void onPostExecute(List<RestClient> result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle("From HttpQueryTask:onPostExecute");
        for (RestClient client : result) {
            // getResponseText is null when the request wrote a file or got no body, and empty
            // after a failed call.
            builder.setMessage(client.getResponseText());
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
