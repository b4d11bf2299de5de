/*
 * Sends one SOAP call built from a SoapRequest's inspection type, CQM number and answers map, and
 * hands the parsed reply to a SoapCallback. The steps must run in order: onPreExecute notifies
 * onValidationStarted and builds the envelope into the request field; doInBackground then sends
 * that envelope and flattens the reply into key/value rows. onPostExecute reports success from the
 * failed flag, which only doInBackground sets.
 */
package app.soap;

import android.os.AsyncTask;

import java.util.Map;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Manages network connections to send inspection answers
 */
public class SoapTask extends AsyncTask<Void, Void, String[][]> {
    private app.soap.SoapRequest params;                     // Holds request data and related info
    private SoapRequest.SoapCallback callback;               // Callback to feed data to
    /**
     * Null until onPreExecute fills it; if still null, doInBackground returns an empty 1x1 array
     * and, since failed stays false, the callback sees success.
     */
    private SoapSerializationEnvelope request;                                  // Holds the actual SOAP request data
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
    private String[][] parseResponse(SoapObject response) {
        // Each child of the reply must be a SoapObject whose first two properties are key and
        // value; for example, three children give a 3x2 array. A child of another type throws
        // ClassCastException, which doInBackground catches.
        String[][] listItems = new String[response.getPropertyCount()][2];

        for (int i = 0; i < response.getPropertyCount(); i++) {
            SoapObject r = (SoapObject) response.getProperty(i);
            String key = r.getPropertyAsString(0);
            String value = r.getPropertyAsString(1);
            listItems[i][0] = key;
            listItems[i][1] = value;
        }

        return listItems;
    }

    /**
     * Builds the SOAP envelope holding the inspection type, CQM number and answers
     */
    private SoapSerializationEnvelope buildRequest() {
        SoapObject req = new SoapObject(params.getNamespace(), params.getMethodName());
        req.addProperty("inspectionType", params.getInspectionType());
        req.addProperty("cqmNo", params.getCqmNo());

        // Each answers entry becomes one QuestionsAnswer child holding QuestionId and Answer, in
        // the map's iteration order. A null answers map throws here, on the UI thread, where
        // nothing catches it.
        SoapObject answers = new SoapObject("", "questionsAnswers");

        for (Map.Entry<String, String> aa : params.getAnswers().entrySet()) {
            SoapObject answer = new SoapObject("", "QuestionsAnswer");
            answer.addProperty("QuestionId", aa.getKey());
            answer.addProperty("Answer", aa.getValue());
            answers.addSoapObject(answer);
        }

        req.addSoapObject(answers);

        // 110 is ksoap2's SOAP 1.1 version constant; the dotNet, adornment and implicit-type
        // settings make ksoap2 write .NET-style XML without extra id and type attributes.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.dotNet = true;
        envelope.setAddAdornments(false);
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(req);

        return envelope;
    }

    @Override
    public String[][] doInBackground(Void... params) {
        // response is replaced only after parseResponse returns, so in the catch it is still this
        // 1x1 array, and slot [0][0] carries the exception message, which may be null.
        String[][] response = new String[1][1];

        if (this.request == null)
            return response;

        HttpTransportSE transport = new HttpTransportSE(this.params.getUrl());

        try {
            // Keeps the raw request and response dumps on the transport.
            transport.debug = true;
            transport.call(this.params.getSoapAction(), this.request);
            SoapObject res = (SoapObject) this.request.getResponse();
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
        // Success is simply the opposite of failed.
        callback.onComplete(!failed, response);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The callback hears about the start before the envelope is built, and both happen before
        // doInBackground runs.
        callback.onValidationStarted();
        request = buildRequest();
    }
}
