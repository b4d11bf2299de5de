/*
 * Builds the ksoap2 request objects for the service's file, report, database-upload and tracking
 * operations. Each method creates a SoapObject named after one action in the shared namespace,
 * adds its arguments as named properties and returns it unsent. Extending SoapClient lets the same
 * instance send the result. The caller must pass the matching action name to the send method,
 * because the SOAPAction header there is built from that argument, not from the request. The class
 * holds only constants, so one instance can build any number of requests.
 */
package app.webservice;

import org.ksoap2.serialization.SoapObject;

public class MessageBuilder extends SoapClient {
    
    /**
     * Must stay equal to SoapClient's NAMESPACE, because the send methods put that constant in the
     * SOAPAction header while the request element uses this one.
     */
    private static final String NAMESPACE2 = "http://tempuri.org/";
    /**
     * Each action name below is the element name of the request body and must match the
     * method_name given to the send call for the same request.
     */
    private static final String ITRACK_ACTION = "iTrackW";
    /**
     * sendUploadFile hardcodes this same action, so a request from buildUploadFileRequest can be
     * sent through it without passing a method name.
     */
    private static final String UPLOAD_FILE_ACTION2 = "UploadFile2";
    private static final String SAVE_FILE_ACTION = "SaveFileToDatabase2";
    private static final String DELETE_FILE_ACTION = "DeleteFile2";
    private static final String GENERATE_ASSET_REPORT_ACTION = "GenerateAssetReport";
    private static final String GET_ASSET_REPORT_ACTION = "GetAssetReport";
    private static final String UPLOAD_DATABASE_FILE_ACTION = "UploadDatabaseFile";
    private static final String NOTIFY_DATABASE_FILE_ACTION = "notifyDatabaseFile";
    private static final String GENERATE_MOBILE_REPORT_ACTION = "GenerateMobileReport";
    private static final String GET_MOBILE_REPORT_ACTION = "GetMobileReport";

    /**
     * Property names are case-sensitive wire names, and ksoap2 writes them in the order added; the
     * boolean is boxed and sent as a Boolean value.
     */
    public SoapObject buildDeleteFileRequest(String dirName,
                                    String fileName, boolean everything) {
        SoapObject request = new SoapObject(NAMESPACE2, DELETE_FILE_ACTION);

        request.addProperty("dirName", dirName);
        request.addProperty("fileName", fileName);
        request.addProperty("everything", everything);

        return request;
    }

    /**
     * Differs from the mobile-report request only in its action and its fourth property,
     * toolNumber, which takes the place of whereClause there.
     */
    public SoapObject buildGenerateAssetReportRequest(String cName,
                                             String userName, String sNumber,
                                             String toolNumber, String reportFile) {
        SoapObject request = new SoapObject(NAMESPACE2,
                GENERATE_ASSET_REPORT_ACTION);

        request.addProperty("cName", cName);
        request.addProperty("userName", userName);
        request.addProperty("sNumber", sNumber);
        request.addProperty("toolNumber", toolNumber);
        request.addProperty("reportFile", reportFile);

        return request;
    }

    /**
     * whereClause is passed through unchanged as a string property, so the request carries
     * whatever text the caller builds.
     */
    public SoapObject buildGenerateMobileReportRequest(String cName,
                                              String userName, String sNumber,
                                              String whereClause, String reportFile) {
        SoapObject request = new SoapObject(NAMESPACE2,
                GENERATE_MOBILE_REPORT_ACTION);
        request.addProperty("cName", cName);
        request.addProperty("userName", userName);
        request.addProperty("sNumber", sNumber);
        request.addProperty("whereClause", whereClause);
        request.addProperty("reportFile", reportFile);

        return request;
    }

    /**
     * The int reportId is boxed to an Integer and sent under the name reportID, whose capital ID
     * differs from the Java parameter's casing.
     */
    public SoapObject buildGetAssetReportRequest(String cName,
                                        String userName, String sNumber, int reportId) {
        SoapObject request = new SoapObject(NAMESPACE2,
                GET_ASSET_REPORT_ACTION);
        request.addProperty("cName", cName);
        request.addProperty("userName", userName);
        request.addProperty("sNumber", sNumber);
        request.addProperty("reportID", reportId);

        return request;
    }

    /**
     * Identical to buildGetAssetReportRequest apart from the action, so the same reportID casing
     * applies.
     */
    public SoapObject buildGetMobileReportRequest(String cName,
                                         String userName, String sNumber, int reportId) {
        SoapObject request = new SoapObject(NAMESPACE2,
                GET_MOBILE_REPORT_ACTION);
        request.addProperty("cName", cName);
        request.addProperty("userName", userName);
        request.addProperty("sNumber", sNumber);
        request.addProperty("reportID", reportId);

        return request;
    }

    /**
     * Property names follow this action's own scheme (companyName, serialNumber, user) rather than
     * the cName and sNumber names used by the report requests.
     */
    public SoapObject buildNotifyDatabaseFileRequest(
            String companyName, String serialNumber, String user,
            String fileName) {
        SoapObject request = new SoapObject(NAMESPACE2,
                NOTIFY_DATABASE_FILE_ACTION);
        request.addProperty("companyName", companyName);
        request.addProperty("serialNumber", serialNumber);
        request.addProperty("user", user);
        request.addProperty("fileName", fileName);

        return request;
    }

    /**
     * Three parameters are renamed on the wire: serialNumber goes out as sNumber, loginId as
     * loginID and pdaRecordId as PDArecordID.
     */
    public SoapObject buildSaveFileToDatabaseRequest(String serialNumber,
                                            String cName, String loginId, String fileName,
                                            String recordType, String pdaRecordId) {

        SoapObject request = new SoapObject(NAMESPACE2, SAVE_FILE_ACTION);

        request.addProperty("sNumber", serialNumber);
        request.addProperty("cName", cName);
        request.addProperty("loginID", loginId);
        request.addProperty("fileName", fileName);
        request.addProperty("recordType", recordType);
        request.addProperty("PDArecordID", pdaRecordId);

        return request;
    }

    /**
     * The byte array is stored as property f. ksoap2 needs MarshalBase64 registered on the
     * envelope to write it as base64. sendUploadFile and sendWithAction register it; the other
     * send methods do not.
     */
    public SoapObject buildUploadFileRequest(byte[] file, String dirName,
                                    String fileName) {

        SoapObject request = new SoapObject(NAMESPACE2, UPLOAD_FILE_ACTION2);

        request.addProperty("f", file);
        request.addProperty("dirName", dirName);
        request.addProperty("fileName", fileName);

        return request;
    }


    public SoapObject buildITrackWRequest(String companyName, String sU,
                                 String s1) {
        SoapObject request = new SoapObject(NAMESPACE2, ITRACK_ACTION);
        request.addProperty("companyName", companyName);
        request.addProperty("sU", sU);
        request.addProperty("s1", s1);
        return request;
    }


    /**
     * Carries the file bytes plus two boxed booleans. Of the send methods, only sendWithAction
     * both accepts an action name and registers base64 marshalling for the byte array.
     */
    public SoapObject buildUploadDatabaseFileRequest(String companyName,
                                            String serialNumber, String user, byte[] file, boolean start,
                                            boolean backUp, String appendFileName) {
        SoapObject request = new SoapObject(NAMESPACE2,
                UPLOAD_DATABASE_FILE_ACTION);
        request.addProperty("companyName", companyName);
        request.addProperty("serialNumber", serialNumber);
        request.addProperty("user", user);
        request.addProperty("file", file);
        request.addProperty("start", start);
        request.addProperty("backUp", backUp);
        request.addProperty("appendFileName", appendFileName);

        return request;
    }


}
