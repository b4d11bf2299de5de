package app.soap;

import android.content.Context;

import java.util.Map;

/**
 * Stores parameters used when sending a SOAP request. They include important values
 * such as the web service URL, namespace, action, method name and the actual values to be sent.
 *
 */
public class SoapRequest {
    /**
     * The request fields below are set through setters before submit; SoapTask reads them when it
     * builds the envelope, and answers must not be null.
     */
    private String inspectionType;
    private String cqmNo;
    private Map<String, String> answers;

    private final String url;
    private final String soapAction;
    private final String methodName;
    private final String namespace;

    private SoapCallback callback;
    private Context context;



    /**
     * onValidationStarted runs on the main thread before the envelope is built; onComplete gets
     * key/value rows or, on failure, the error message in [0][0].
     */
    public interface SoapCallback {
        public void onValidationStarted();
        public void onComplete(boolean success, String[][] response);
    }


    /**
     * Main Constructor
     *
     * @param context    Context
     * @param url        URL of the SOAP Web Service
     * @param soapAction SOAP action of the call
     * @param methodName Method to be called
     * @param namespace  Namespace of the method to be called
     */
    public SoapRequest(Context context, String url, String soapAction, String methodName, String namespace) {
        this.context = context;
        this.url = url;
        this.soapAction = soapAction;
        this.methodName = methodName;
        this.namespace = namespace;
    }


    /**
     * Each call starts a new task; the callback is read here, so setCallback must come first.
     */
    public void submit() {
        new SoapTask(this, callback).execute();
    }


    public String getCqmNo() {
        return cqmNo;
    }

    public Context getContext() {
        return context;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getNamespace() {
        return namespace;
    }

    public Map<String, String> getAnswers() {
        return answers;
    }

    public String getSoapAction() {
        return soapAction;
    }

    public String getInspectionType() {
        return inspectionType;
    }

    public String getUrl() {
        return url;
    }


    public void setCqmNo(String cqmNo) {
        this.cqmNo = cqmNo;
    }

    public void setInspectionType(String inspectionType) {
        this.inspectionType = inspectionType;
    }

    public void setAnswers(Map<String, String> answers) {
        this.answers = answers;
    }

    public void setCallback(SoapCallback callback) {
        this.callback = callback;
    }
}
