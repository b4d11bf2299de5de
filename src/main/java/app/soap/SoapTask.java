package app.soap;

import android.os.AsyncTask;

import java.util.Map;

import l.f.e.m;
import l.f.e.o;
import l.f.f.a_2;

/**
 * Manages network connections to send inspection answers
 */
public class SoapTask extends AsyncTask<Void, Void, String[][]> {
    private app.soap.SoapRequest params;                     // Holds request data and related info
    private SoapRequest.SoapCallback callback;               // Callback to feed data to
    private o request;                                  // Holds the actual SOAP request data
    private final String LOG_TAG = "SOAPTask";
    private boolean failed = false;                     // Indicates whether the request failed


    /**
     * Constructor
     *
     * @param p Request parameters
     * @param c Callback notified when the request starts and completes
     */
    public SoapTask(SoapRequest p, SoapRequest.SoapCallback c) {
        this.params = p;
        this.callback = c;
    }

    /**
     * Converts each child of the response into a key/value pair.
     */
    private String[][] parseResponse(m response) {
        String[][] listItems = new String[response.a()][2];

        for (int i = 0; i < response.a(); i++) {
            m r = (m) response.d(i);
            String key = r.H(0);
            String value = r.H(1);
            listItems[i][0] = key;
            listItems[i][1] = value;
        }

        return listItems;
    }

    /**
     * Builds the SOAP envelope holding the inspection type, CQM number and answers
     */
    private o buildRequest() {
        m req = new m(params.getNamespace(), params.getMethodName());
        req.t("inspectionType", params.getInspectionType());
        req.t("cqmNo", params.getCqmNo());

        m answers = new m("", "questionsAnswers");

        for (Map.Entry<String, String> aa : params.getAnswers().entrySet()) {
            m answer = new m("", "QuestionsAnswer");
            answer.t("QuestionId", aa.getKey());
            answer.t("Answer", aa.getValue());
            answers.y(answer);
        }

        req.y(answers);

        o envelope = new o(110);
        envelope.O = true;
        envelope.w(false);
        envelope.N = true;
        envelope.d(req);

        return envelope;
    }

    @Override
    public String[][] doInBackground(Void... params) {
        String[][] response = new String[1][1];

        if (this.request == null)
            return response;

        a_2 transport = new a_2(this.params.getUrl());

        try {
            transport.g = true;
            transport.c(this.params.getSoapAction(), this.request);
            m res = (m) this.request.o();
            response = parseResponse(res);
        } catch (Exception e) {
            response[0][0] = e.getMessage();
            failed = true;
        }

        return response;
    }

    @Override
    public void onPostExecute(String[][] response) {
        super.onPostExecute(response);
        callback.onComplete(!failed, response);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        callback.onStart();
        request = buildRequest();
    }
}
