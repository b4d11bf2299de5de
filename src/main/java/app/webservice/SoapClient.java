package app.webservice;

import android.util.Log;

import java.io.IOException;

import l.f.e.g_2;
import l.f.e.m;
import l.f.e.n;
import l.f.e.o;

import org.xmlpull.v1.XmlPullParserException;

public class SoapClient {

    private static final String NAMESPACE = "http://tempuri.org/";
    private static final String UPLOAD_FILE_ACTION = "UploadFile2";
    private static final String SERVICE_PATH = "/BratenixWebService/BratenixService.asmx";

    private static String stripTrailingSlash(String url) {
        return url.substring(0, url.length() - 1);
    }

    public String sendWithAction(m request, String url, String method_name) {

        o envelope = new o(110);

        String host = url + SERVICE_PATH;

        l.f.f.a_2 ht = new l.f.f.a_2(host, 600000);
        ht.g = true;

        envelope.O = true;
        envelope.d(request);

        String soapAction = NAMESPACE + method_name;

        try {
            // Registers base64 marshalling on the envelope before the call
            g_2 soapT = new g_2();
            soapT.b(envelope);
            ht.c(soapAction, envelope);
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            return e.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return e.toString();
        }

        return envelope.l_3.toString();
    }

    public String sendUploadFile(m request, String url) throws Exception {
        o envelope = new o(110);

        if (url.substring(url.length() - 1).equals("/")) {
            url = stripTrailingSlash(url);
        }
        String host = url + SERVICE_PATH;
        l.f.f.a_2 ht = new l.f.f.a_2(host, 600000);
        ht.g = true;

        envelope.O = true;
        envelope.d(request);

        String soapAction = NAMESPACE + UPLOAD_FILE_ACTION;

        g_2 soapT = new g_2();
        soapT.b(envelope);
        ht.c(soapAction, envelope);

        return envelope.o().toString();
    }

    public String sendAndReadResult(m request, String url, String method_name) {

        String responseString;
        o envelope = new o(110);

        String host = url + SERVICE_PATH;

        l.f.f.a_2 ht = new l.f.f.a_2(host, 600000);
        ht.g = true;

        envelope.O = true;
        envelope.d(request);

        String soapAction = NAMESPACE + method_name;

        try {
            ht.c(soapAction, envelope);
            n response;
            response = (n) envelope.o();
            responseString = response.toString();


        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            responseString = e.toString();
        }

        return responseString;
    }

    public String sendWithTimeout(m request, String url, String method_name, int timeout) {

        o envelope = new o(110);

        if (url.substring(url.length() - 1).equals("/")) {
            url = stripTrailingSlash(url);
        }

        String host = url + SERVICE_PATH;

        l.f.f.a_2 ht = new l.f.f.a_2(host, timeout);
        ht.g = true;

        envelope.O = true;
        envelope.d(request);

        String soapAction = NAMESPACE + method_name;
        Log.i("SOAP_ACTION", soapAction);
        try {
            ht.c(soapAction, envelope);
            Log.i("Testing", "Log: " + ht.h.trim());
            Log.i("Testing", "Response: " + ht.i.trim());
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            return e.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return e.toString();
        }

        return envelope.l_3.toString();
    }

    public String sendWithShortTimeout(m request, String url, String method_name) {

        o envelope = new o(110);

        String host = url + SERVICE_PATH;

        l.f.f.a_2 ht = new l.f.f.a_2(host, 20000);
        ht.g = true;

        envelope.O = true;
        envelope.d(request);

        String soapAction = NAMESPACE + method_name;

        try {
            ht.c(soapAction, envelope);
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            return e.toString();
        }

        return envelope.l_3.toString();
    }
}
