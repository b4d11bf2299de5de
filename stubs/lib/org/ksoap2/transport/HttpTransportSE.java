// Stand-in for kSOAP2's HttpTransportSE (ksoap2-android is not served here); written for this project from its
// callers, not the real library. POSTs the envelope to the service URL with the SOAPAction header and reads the
// reply into the envelope; throws an IOException on an HTTP error status or a SOAP fault.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {

    private final String url;
    private final int timeout;

    /** When set, requestDump and responseDump keep the documents of the last call. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    /** @param timeout connect and read timeout in milliseconds */
    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] request = envelope.createRequestXml().getBytes("UTF-8");
        requestDump = debug ? new String(request, "UTF-8") : null;
        responseDump = null;

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();

            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String reply = in == null ? "" : read(in);
            if (debug) {
                responseDump = reply;
            }
            if (status < 200 || status >= 300) {
                try {
                    envelope.parseResponse(reply);   // throws the fault when the error reply carries one
                } catch (XmlPullParserException notSoap) {
                    // no SOAP reply: report the status
                }
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            envelope.parseResponse(reply);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
