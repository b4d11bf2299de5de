// Stand-in for kSOAP2's SoapSerializationEnvelope (ksoap2-android is not served here); written for this project
// from its callers, not the real library. Writes a SOAP 1.1 envelope around the outgoing SoapObject and reads the
// reply's body back into SoapObject / SoapPrimitive; a SOAP fault in the reply is thrown as an IOException.
package org.ksoap2.serialization;

import android.util.Base64;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapSerializationEnvelope {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** .NET style: the request element declares its namespace as the default one, no xsi:type on properties. */
    public boolean dotNet;
    /** No xsi:type on properties. */
    public boolean implicitTypes;
    /** The reply's body element (a SoapObject) after a call. */
    public Object bodyIn;

    private Object bodyOut;
    private boolean addAdornments = true;
    boolean base64Registered;

    /** Only SOAP 1.1 (110) is written, whatever the version. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** Without dotNet: whether the request element carries id="o0" c:root="1". */
    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    /** The first property of the reply's body element (the method's result), or null when it has none. */
    public Object getResponse() {
        SoapObject body = (SoapObject) bodyIn;
        return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    /** The request document. */
    public String createRequestXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:c=\"").append(ENC).append("\" xmlns:v=\"").append(ENV).append("\">");
        xml.append("<v:Header /><v:Body>");
        if (bodyOut != null) {
            SoapObject request = (SoapObject) bodyOut;
            String ns = request.getNamespace() == null ? "" : request.getNamespace();
            String tag = dotNet || ns.length() == 0 ? request.getName() : "n0:" + request.getName();
            xml.append('<').append(tag);
            if (ns.length() > 0) {
                xml.append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(ns)).append('"');
            }
            if (!dotNet && addAdornments) {
                xml.append(" id=\"o0\" c:root=\"1\"");
            }
            xml.append('>');
            writeProperties(xml, request, ns);
            xml.append("</").append(tag).append('>');
        }
        xml.append("</v:Body></v:Envelope>");
        return xml.toString();
    }

    private void writeProperties(StringBuilder xml, SoapObject object, String ns) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            String name = object.getPropertyName(i);
            Object value = object.getProperty(i);
            xml.append('<').append(name);
            if (value == null) {
                xml.append(" i:nil=\"true\" />");
                continue;
            }
            if (value instanceof SoapObject) {
                SoapObject child = (SoapObject) value;
                String childNs = child.getNamespace() == null ? "" : child.getNamespace();
                if (dotNet && childNs.length() > 0 && !childNs.equals(ns)) {
                    xml.append(" xmlns=\"").append(escape(childNs)).append('"');
                }
                xml.append('>');
                writeProperties(xml, child, childNs.length() > 0 ? childNs : ns);
            } else {
                String type = xsdType(value);
                if (!dotNet && !implicitTypes && type != null) {
                    xml.append(" i:type=\"d:").append(type).append('"');
                }
                xml.append('>');
                if (value instanceof byte[]) {
                    xml.append(Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
                } else {
                    xml.append(escape(value.toString()));
                }
            }
            xml.append("</").append(name).append('>');
        }
    }

    private static String xsdType(Object value) {
        if (value instanceof String) return "string";
        if (value instanceof Integer) return "int";
        if (value instanceof Long) return "long";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Double) return "double";
        if (value instanceof Float) return "float";
        if (value instanceof byte[]) return "base64Binary";
        return null;
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** Reads a reply document into bodyIn; throws an IOException carrying faultcode and faultstring on a fault. */
    public void parseResponse(String xml) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xml));
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && "Body".equals(parser.getName()) && ENV.equals(parser.getNamespace())) {
                break;
            }
        }
        if (event == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("No SOAP 1.1 Body in the reply");
        }
        if (parser.nextTag() == XmlPullParser.END_TAG) {
            bodyIn = null;
            return;
        }
        if ("Fault".equals(parser.getName()) && ENV.equals(parser.getNamespace())) {
            SoapObject fault = (SoapObject) readElement(parser, true);
            String code = "", message = "";
            for (int i = 0; i < fault.getPropertyCount(); i++) {
                if ("faultcode".equals(fault.getPropertyName(i))) code = fault.getPropertyAsString(i);
                if ("faultstring".equals(fault.getPropertyName(i))) message = fault.getPropertyAsString(i);
            }
            throw new IOException("SOAP fault " + code + ": " + message);
        }
        bodyIn = readElement(parser, true);
    }

    /** At a start tag: an element with child elements becomes a SoapObject, one with only text a SoapPrimitive. */
    private Object readElement(XmlPullParser parser, boolean asObject) throws IOException, XmlPullParserException {
        String ns = parser.getNamespace();
        String name = parser.getName();
        String type = parser.getAttributeValue(XSI, "type");
        String nil = parser.getAttributeValue(XSI, "nil");
        SoapObject object = asObject ? new SoapObject(ns, name) : null;
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(ns, name);
                }
                String childName = parser.getName();
                object.addProperty(childName, readElement(parser, false));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of the reply");
            }
        }
        if (object != null) {
            return object;
        }
        if ("true".equals(nil)) {
            return null;
        }
        if (base64Registered && type != null && type.endsWith("base64Binary")) {
            return Base64.decode(text.toString(), Base64.DEFAULT);
        }
        return new SoapPrimitive(ns, name, text.toString());
    }
}
