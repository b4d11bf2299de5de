package app.webservice;

import l.f.e.m;

public class MessageBuilder extends SoapClient {
    
    private static final String NAMESPACE2 = "http://tempuri.org/";
    private static final String ITRACK_ACTION = "iTrackW";
    private static final String UPLOAD_FILE_ACTION2 = "UploadFile2";
    private static final String SAVE_FILE_ACTION = "SaveFileToDatabase2";
    private static final String DELETE_FILE_ACTION = "DeleteFile2";
    private static final String GENERATE_ASSET_REPORT_ACTION = "GenerateAssetReport";
    private static final String GET_ASSET_REPORT_ACTION = "GetAssetReport";
    private static final String UPLOAD_DATABASE_FILE_ACTION = "UploadDatabaseFile";
    private static final String NOTIFY_DATABASE_FILE_ACTION = "notifyDatabaseFile";
    private static final String GENERATE_MOBILE_REPORT_ACTION = "GenerateMobileReport";
    private static final String GET_MOBILE_REPORT_ACTION = "GetMobileReport";

    public m buildDeleteFileRequest(String dirName,
                                    String fileName, boolean everything) {
        m request = new m(NAMESPACE2, DELETE_FILE_ACTION);

        request.t("dirName", dirName);
        request.t("fileName", fileName);
        request.t("everything", everything);

        return request;
    }

    public m buildGenerateAssetReportRequest(String cName,
                                             String userName, String sNumber,
                                             String toolNumber, String reportFile) {
        m request = new m(NAMESPACE2,
                GENERATE_ASSET_REPORT_ACTION);

        request.t("cName", cName);
        request.t("userName", userName);
        request.t("sNumber", sNumber);
        request.t("toolNumber", toolNumber);
        request.t("reportFile", reportFile);

        return request;
    }

    public m buildGenerateMobileReportRequest(String cName,
                                              String userName, String sNumber,
                                              String whereClause, String reportFile) {
        m request = new m(NAMESPACE2,
                GENERATE_MOBILE_REPORT_ACTION);
        request.t("cName", cName);
        request.t("userName", userName);
        request.t("sNumber", sNumber);
        request.t("whereClause", whereClause);
        request.t("reportFile", reportFile);

        return request;
    }

    public m buildGetAssetReportRequest(String cName,
                                        String userName, String sNumber, int reportId) {
        m request = new m(NAMESPACE2,
                GET_ASSET_REPORT_ACTION);
        request.t("cName", cName);
        request.t("userName", userName);
        request.t("sNumber", sNumber);
        request.t("reportID", reportId);

        return request;
    }

    public m buildGetMobileReportRequest(String cName,
                                         String userName, String sNumber, int reportId) {
        m request = new m(NAMESPACE2,
                GET_MOBILE_REPORT_ACTION);
        request.t("cName", cName);
        request.t("userName", userName);
        request.t("sNumber", sNumber);
        request.t("reportID", reportId);

        return request;
    }

    public m buildNotifyDatabaseFileRequest(
            String companyName, String serialNumber, String user,
            String fileName) {
        m request = new m(NAMESPACE2,
                NOTIFY_DATABASE_FILE_ACTION);
        request.t("companyName", companyName);
        request.t("serialNumber", serialNumber);
        request.t("user", user);
        request.t("fileName", fileName);

        return request;
    }

    public m buildSaveFileToDatabaseRequest(String serialNumber,
                                            String cName, String loginId, String fileName,
                                            String recordType, String pdaRecordId) {

        m request = new m(NAMESPACE2, SAVE_FILE_ACTION);

        request.t("sNumber", serialNumber);
        request.t("cName", cName);
        request.t("loginID", loginId);
        request.t("fileName", fileName);
        request.t("recordType", recordType);
        request.t("PDArecordID", pdaRecordId);

        return request;
    }

    public m buildUploadFileRequest(byte[] file, String dirName,
                                    String fileName) {

        m request = new m(NAMESPACE2, UPLOAD_FILE_ACTION2);

        request.t("f", file);
        request.t("dirName", dirName);
        request.t("fileName", fileName);

        return request;
    }


    public m buildITrackWRequest(String companyName, String sU,
                                 String s1) {
        m request = new m(NAMESPACE2, ITRACK_ACTION);
        request.t("companyName", companyName);
        request.t("sU", sU);
        request.t("s1", s1);
        return request;
    }


    public m buildUploadDatabaseFileRequest(String companyName,
                                            String serialNumber, String user, byte[] file, boolean start,
                                            boolean backUp, String appendFileName) {
        m request = new m(NAMESPACE2,
                UPLOAD_DATABASE_FILE_ACTION);
        request.t("companyName", companyName);
        request.t("serialNumber", serialNumber);
        request.t("user", user);
        request.t("file", file);
        request.t("start", start);
        request.t("backUp", backUp);
        request.t("appendFileName", appendFileName);

        return request;
    }


}
