/*
 * Sends a ksoap2 request to one fixed service path under a caller-given base URL and returns the
 * reply as text. Every send method builds a fresh SOAP 1.1 envelope in .NET mode, wraps the
 * request in it and posts it through an HttpTransportSE. In each case the SOAPAction is the
 * namespace followed by the action name. The methods differ in timeout, in whether a trailing
 * slash is stripped from the URL, in whether base64 marshalling is registered, in which part of
 * the reply they return and in whether failures are returned as text or thrown.
 */
package app.webservice;

import android.util.Log;

import java.io.IOException;

import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import org.xmlpull.v1.XmlPullParserException;

public class SoapClient {

    private static final String NAMESPACE = "http://tempuri.org/";
    private static final String UPLOAD_FILE_ACTION = "UploadFile2";
    /**
     * Appended to the base URL by every send method; it begins with a slash, which is why two
     * methods strip a trailing slash from the URL first.
     */
    private static final String SERVICE_PATH = "/BratenixWebService/BratenixService.asmx";

    /**
     * Drops the last character without checking it, so callers test for a trailing slash first,
     * e.g. "base/" becomes "base". An empty URL fails earlier, in the callers' substring check.
     */
    private static String stripTrailingSlash(String url) {
        return url.substring(0, url.length() - 1);
    }

    /**
     * Posts with a 600000 ms (ten-minute) timeout and base64 marshalling, so byte-array requests
     * can go out under any action name. Any exception is printed and its toString returned in
     * place of a reply, so callers cannot tell failure from success by type. On success it returns
     * the whole body object's toString, not just the result value.
     */
    public String sendWithAction(SoapObject request, String url, String method_name) {

        // 110 is ksoap2's SOAP 1.1 version constant.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);

        // The URL is used as given here, so a trailing slash stays in front of the service path.
        String host = url + SERVICE_PATH;

        HttpTransportSE ht = new HttpTransportSE(host, 600000);
        // debug keeps the raw request and response text on the transport, which sendWithTimeout
        // logs.
        ht.debug = true;

        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // For example, method_name DeleteFile2 gives the namespace followed by DeleteFile2; it
        // must match the request's own action.
        String soapAction = NAMESPACE + method_name;

        try {
            // Registers base64 marshalling on the envelope before the call
            MarshalBase64 soapT = new MarshalBase64();
            soapT.register(envelope);
            ht.call(soapAction, envelope);
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            return e.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return e.toString();
        }

        return envelope.bodyIn.toString();
    }

    /**
     * Always sends under UploadFile2 whatever the request holds, so only requests from
     * buildUploadFileRequest fit. Failures are thrown rather than returned, and getResponse yields
     * just the result value.
     */
    public String sendUploadFile(SoapObject request, String url) throws Exception {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);

        // An empty URL throws StringIndexOutOfBoundsException here.
        if (url.substring(url.length() - 1).equals("/")) {
            url = stripTrailingSlash(url);
        }
        String host = url + SERVICE_PATH;
        HttpTransportSE ht = new HttpTransportSE(host, 600000);
        ht.debug = true;

        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        String soapAction = NAMESPACE + UPLOAD_FILE_ACTION;

        MarshalBase64 soapT = new MarshalBase64();
        soapT.register(envelope);
        ht.call(soapAction, envelope);

        return envelope.getResponse().toString();
    }

    /**
     * Gets a string by casting the response to SoapPrimitive, so a complex result raises
     * ClassCastException, which is not caught. IOException, including a SoapFault, and parser
     * errors are printed and returned as text. No base64 marshalling is registered.
     */
    public String sendAndReadResult(SoapObject request, String url, String method_name) {

        String responseString;
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);

        String host = url + SERVICE_PATH;

        HttpTransportSE ht = new HttpTransportSE(host, 600000);
        ht.debug = true;

        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        String soapAction = NAMESPACE + method_name;

        try {
            ht.call(soapAction, envelope);
            SoapPrimitive response;
            response = (SoapPrimitive) envelope.getResponse();
            responseString = response.toString();


        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            responseString = e.toString();
        }

        return responseString;
    }

    /**
     * Follows sendWithAction's flow but takes a caller-chosen timeout in milliseconds, strips a
     * trailing slash and logs the action. It does not register base64 marshalling.
     */
    public String sendWithTimeout(SoapObject request, String url, String method_name, int timeout) {

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);

        if (url.substring(url.length() - 1).equals("/")) {
            url = stripTrailingSlash(url);
        }

        String host = url + SERVICE_PATH;

        HttpTransportSE ht = new HttpTransportSE(host, timeout);
        ht.debug = true;

        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        String soapAction = NAMESPACE + method_name;
        Log.i("SOAP_ACTION", soapAction);
        try {
            ht.call(soapAction, envelope);
            // The dumps are kept only because debug is set; any exception here, including from
            // logging, is caught below and returned as text.
            Log.i("Testing", "Log: " + ht.requestDump.trim());
            Log.i("Testing", "Response: " + ht.responseDump.trim());
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            return e.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return e.toString();
        }

        return envelope.bodyIn.toString();
    }

    /**
     * Uses a 20000 ms (20-second) timeout. The URL is not stripped, and only IOException and
     * parser errors are caught, so other exceptions reach the caller.
     */
    public String sendWithShortTimeout(SoapObject request, String url, String method_name) {

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);

        String host = url + SERVICE_PATH;

        HttpTransportSE ht = new HttpTransportSE(host, 20000);
        ht.debug = true;

        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        String soapAction = NAMESPACE + method_name;

        try {
            ht.call(soapAction, envelope);
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            return e.toString();
        }

        return envelope.bodyIn.toString();
    }
}
