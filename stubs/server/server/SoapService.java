// Replacement of the company's server for runs and tests, NOT the real server: the SOAP 1.1 services.
// Written for this project from the requests the app builds (MessageBuilder/SoapClient, SyncController, DataSync,
// AssetReportFetcher, ReportLoader, DatabaseBackup, MfgAssetsActivity, SoapTask) and the replies it parses, in the
// .NET style of the app's kSOAP2 stand-in: <Method xmlns="ns"><param>..</param></Method> in, and
// <MethodResponse xmlns="ns"><MethodResult>..</MethodResult></MethodResponse> out; a failure is a SOAP fault.
// BratenixWebService/BratenixService.asmx: iTrackW, UploadFile(2), SaveFileToDatabase(2), DeleteFile(2),
// TestConnection(2), GenerateAssetReport, GetAssetReport, GenerateMobileReport, GetMobileReport, UploadDatabaseFile,
// notifyDatabaseFile; InventoryWebService/InventoryService.asmx: iTrackW; any other path: ValidateInspection.
package server;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class SoapService {

    static final String TEMPURI = "http://tempuri.org/";
    static final String GRADING = "http://tempuri.org/CqmWebServices/proActionGradingServices";

    /** A request the service refuses: sent back as a SOAP fault. */
    static class Fault extends RuntimeException {
        Fault(String message) {
            super(message);
        }
    }

    private final CompanyServer server;
    private final AspProtocol asp;

    SoapService(CompanyServer server, AspProtocol asp) {
        this.server = server;
        this.asp = asp;
    }

    /** The reply document to one request posted at the given (lower-case) path. */
    byte[] call(String path, String body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element request = firstChild(firstChild(envelope, "Body"), null);
        if (request == null) throw new Fault("No request in the SOAP body");
        String method = request.getLocalName();
        String ns = request.getNamespaceURI() == null ? "" : request.getNamespaceURI();
        Map<String, String> p = new LinkedHashMap<>();
        for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) p.put(n.getLocalName(), n.getTextContent());
        }
        if (path.endsWith("/bratenixwebservice/bratenixservice.asmx") && ns.equals(TEMPURI)) {
            return response(method, ns, bratenix(method, p));
        } else if (path.endsWith("/inventorywebservice/inventoryservice.asmx") && ns.equals(TEMPURI) && method.equals("iTrackW")) {
            return response(method, ns, iTrackW(p));
        } else if (ns.equals(GRADING) && method.equals("ValidateInspection")) {
            return response(method, ns, grade(p.get("inspectionType"), p.get("cqmNo"), request));
        }
        throw new Fault("Unknown method " + method + " at " + path);
    }

    private String bratenix(String method, Map<String, String> p) throws Exception {
        boolean ciphered = method.endsWith("2");
        switch (method) {
            case "iTrackW":
                return iTrackW(p);
            case "UploadFile":
            case "UploadFile2": {
                byte[] data = Base64.getMimeDecoder().decode(p.getOrDefault("f", ""));
                if (data.length == 0) return "ERROR: empty file";
                File file = upload(arg(p, "dirName", ciphered), p.get("fileName"));
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), data);
                return "OK";
            }
            case "SaveFileToDatabase":
            case "SaveFileToDatabase2":
                return saveFile(server, arg(p, "sNumber", ciphered), arg(p, "cName", ciphered), p.get("fileName"), p.get("recordType"), p.get("PDArecordID"));
            case "DeleteFile":
            case "DeleteFile2": {
                File file = upload(arg(p, "dirName", ciphered), p.get("fileName"));
                if ("true".equalsIgnoreCase(p.get("everything"))) {
                    File[] files = file.getParentFile().listFiles();
                    if (files != null) for (File f : files) f.delete();
                    return file.getParentFile().delete() ? "OK" : "Folder not found";
                }
                return file.delete() ? "OK" : "File not found";
            }
            case "TestConnection":
            case "TestConnection2":     // OK only for a company that the server holds (TRSN2.COMPANYN)
                return server.value("SELECT COUNT(*) FROM TRSN2 WHERE COMPANYN = ?", p.getOrDefault("cName", "")).equals("0")
                        ? "NOT OK - " + p.get("cName") + " unknown" : "OK - " + p.get("cName") + " connected (" + p.get("anything") + ")";
            case "GenerateAssetReport":
                return assetReport(AspProtocol.decode(p.getOrDefault("cName", "")), p.getOrDefault("toolNumber", ""), p.get("reportFile"));
            case "GenerateMobileReport":
                return mobileReport(AspProtocol.decode(p.getOrDefault("cName", "")), p.getOrDefault("whereClause", ""), p.get("reportFile"));
            case "GetAssetReport":
            case "GetMobileReport": {
                File report = new File(server.getDataDir(), "reports/" + Integer.parseInt(p.getOrDefault("reportID", "0").trim()) + ".pdf");
                if (!report.isFile()) throw new Fault("Report " + p.get("reportID") + " not found");
                return Base64.getEncoder().encodeToString(Files.readAllBytes(report.toPath()));
            }
            case "UploadDatabaseFile":
                return storeBackup(p);
            case "notifyDatabaseFile": {
                File backup = new File(server.getDataDir(), "backups/" + AspProtocol.decode(p.getOrDefault("companyName", "")) + "/" + p.get("fileName"));
                if (!backup.isFile()) return "ERROR: backup " + p.get("fileName") + " not found";
                return "sent: " + backup.getName() + " (" + backup.length() + " bytes) received from "
                        + AspProtocol.decode(p.getOrDefault("serialNumber", "")) + " " + AspProtocol.decode(p.getOrDefault("user", ""));
            }
            default:
                throw new Fault("Unknown method " + method);
        }
    }

    /** The ASP protocol in one call: the reply through the cipher, as the ASP pages send it. */
    private String iTrackW(Map<String, String> p) {
        server.getMessages().add(p.getOrDefault("sU", ""));
        return AspProtocol.encode(asp.answer(AspProtocol.decode(p.getOrDefault("companyName", "")), p.getOrDefault("sU", ""), p.getOrDefault("s1", "")));
    }

    private static String arg(Map<String, String> p, String name, boolean ciphered) {
        String value = p.getOrDefault(name, "");
        return ciphered ? AspProtocol.decode(value) : value;
    }

    private File upload(String dir, String fileName) {
        return new File(server.getDataDir(), "uploads/" + new File(dir).getName() + "/" + new File(fileName == null ? "" : fileName).getName());
    }

    /**
     * Links an uploaded file (uploads/<dir>/<file>) to the record it belongs to (a work order, line item or asset):
     * copied to <company>/pics/<file>, listed in TRATTACH2 so that the devices fetch it as a reference file.
     */
    static String saveFile(CompanyServer server, String dir, String company, String fileName, String recordType, String recordId) throws SQLException, IOException {
        File file = new File(server.getDataDir(), "uploads/" + new File(dir).getName() + "/" + new File(fileName).getName());
        if (!file.isFile()) return "ERROR: " + fileName + " was not uploaded";
        String found = server.value("SELECT (SELECT COUNT(*) FROM TRRepair WHERE ID = ?1 OR WORKORDER = ?1) + (SELECT COUNT(*) FROM TRRM2 WHERE IDDETAILS = ?1)"
                + " + (SELECT COUNT(*) FROM MASSET WHERE ASSET = ?1)", recordId);
        if ("0".equals(found)) return "record not found";
        File stored = new File(server.getDataDir(), new File(company).getName() + "/pics/" + file.getName());
        stored.getParentFile().mkdirs();
        Files.copy(file.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server.execSql("DELETE FROM TRATTACH2 WHERE RECID = ? AND SERVLOC = ?", recordId, "pics/" + file.getName());
        server.execSql("INSERT INTO TRATTACH2 (RECID, TYPE, FILENAME, SERVLOC, DATEADDED) VALUES (?, ?, ?, ?, ?)", recordId, recordType,
                "downloads/" + file.getName(), "pics/" + file.getName(), new SimpleDateFormat("MM/dd/yyyy").format(new Date()));
        return "ok";
    }

    /** A backup of a device's database: start = a new file, otherwise appended to appendFileName. Reply size~OK~fileName. */
    private String storeBackup(Map<String, String> p) throws IOException {
        String company = AspProtocol.decode(p.getOrDefault("companyName", ""));
        String serial = AspProtocol.decode(p.getOrDefault("serialNumber", ""));
        byte[] data = Base64.getMimeDecoder().decode(p.getOrDefault("file", ""));
        if (data.length == 0) return "0~ERROR: empty file~";
        String name = p.getOrDefault("appendFileName", "");
        if ("true".equalsIgnoreCase(p.get("start")) || name.isEmpty()) {
            name = new File(serial).getName() + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date())
                    + ("true".equalsIgnoreCase(p.get("backUp")) ? "-archive" : "") + ".db";
        }
        File backup = new File(server.getDataDir(), "backups/" + new File(company).getName() + "/" + new File(name).getName());
        backup.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(backup, !"true".equalsIgnoreCase(p.get("start")))) {
            out.write(data);
        }
        return backup.length() + "~OK~" + backup.getName();
    }

    /** The asset with that tool number, its work orders and their line items. Reply reportId~OK~ or 0~error~. */
    private String assetReport(String company, String toolNumber, String reportFile) throws Exception {
        List<Map<String, String>> assets = server.query("SELECT * FROM MASSET WHERE TOOLNUM = ? OR ASSET = ?", toolNumber, toolNumber);
        if (assets.isEmpty()) return "0~Asset " + toolNumber + " not found~";
        Map<String, String> asset = assets.get(0);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Document doc = startPdf(pdf, company, (reportFile == null || reportFile.isEmpty() ? "Asset report" : reportFile) + ": " + toolNumber);
        PdfPTable fields = new PdfPTable(2);
        for (Map.Entry<String, String> e : asset.entrySet()) {
            if (e.getValue() != null && !e.getValue().trim().isEmpty()) {
                fields.addCell(e.getKey());
                fields.addCell(e.getValue());
            }
        }
        doc.add(fields);
        for (Map<String, String> repair : server.query("SELECT * FROM TRRepair WHERE ASSET = ? ORDER BY SDATE", asset.get("ASSET"))) {
            doc.add(new Paragraph("Work order " + repair.get("WORKORDER") + " (" + repair.get("RTYPE") + ") " + nz(repair.get("SDATE"))
                    + (nz(repair.get("CDATE")).isEmpty() ? ", open" : ", closed " + repair.get("CDATE")) + ": " + nz(repair.get("DESCR")),
                    FontFactory.getFont(FontFactory.HELVETICA_BOLD, 11)));
            doc.add(table(server.query("SELECT PART, ACTION, DESCR, RESULT, QTY, COST FROM TRRM2 WHERE ID = ? ORDER BY IDDETAILS", repair.get("ID"))));
        }
        doc.close();
        return saveReport(pdf.toByteArray()) + "~OK~";
    }

    /** The work orders (with their asset) that match the where clause. Reply reportId~OK~rows or 0~error~. */
    private String mobileReport(String company, String whereClause, String reportFile) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly(true);
        SQLiteDataSource readOnly = new SQLiteDataSource(config);
        readOnly.setUrl("jdbc:sqlite:" + new File(server.getDataDir(), "server.db").getAbsolutePath());
        try (Connection c = readOnly.getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT TRRepair.WORKORDER, TRRepair.RTYPE, MASSET.TOOLNUM, MASSET.DESCR, TRRepair.SDATE, TRRepair.CDATE, "
                     + "TRRepair.DESCR AS WORK FROM TRRepair LEFT JOIN MASSET ON TRRepair.ASSET = MASSET.ASSET"
                     + (whereClause.trim().isEmpty() ? "" : " WHERE " + whereClause) + " ORDER BY TRRepair.SDATE")) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i), rs.getString(i));
                rows.add(row);
            }
        } catch (SQLException e) {
            return "0~ERROR: " + e.getMessage().replace("~", " ") + "~";
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Document doc = startPdf(pdf, company, reportFile == null || reportFile.isEmpty() ? "Mobile report" : reportFile);
        doc.add(new Paragraph(rows.size() + " work orders" + (whereClause.trim().isEmpty() ? "" : " where " + whereClause)));
        if (!rows.isEmpty()) doc.add(table(rows));
        doc.close();
        return saveReport(pdf.toByteArray()) + "~OK~" + rows.size() + "~";
    }

    private static Document startPdf(ByteArrayOutputStream out, String company, String title) throws DocumentException {
        Document doc = new Document();
        PdfWriter.getInstance(doc, out);
        doc.open();
        doc.add(new Paragraph(company, FontFactory.getFont(FontFactory.HELVETICA, 10, Font.ITALIC)));
        doc.add(new Paragraph(title, FontFactory.getFont(FontFactory.HELVETICA_BOLD, 16)));
        doc.add(new Paragraph(new SimpleDateFormat("MM/dd/yyyy HH:mm").format(new Date()) + "\n\n"));
        return doc;
    }

    private static PdfPTable table(List<Map<String, String>> rows) {
        if (rows.isEmpty()) {
            PdfPTable none = new PdfPTable(1);
            none.addCell("No line items");
            return none;
        }
        PdfPTable table = new PdfPTable(rows.get(0).size());
        for (String column : rows.get(0).keySet()) table.addCell(column);
        for (Map<String, String> row : rows) for (String v : row.values()) table.addCell(nz(v));
        return table;
    }

    private synchronized int saveReport(byte[] pdf) throws IOException {
        File dir = new File(server.getDataDir(), "reports");
        dir.mkdirs();
        int id = 1;
        while (new File(dir, id + ".pdf").exists()) id++;
        Files.write(new File(dir, id + ".pdf").toPath(), pdf);
        return id;
    }

    /**
     * ValidateInspection: each answer (QuestionId = the line's classification, Answer = its result) is graded by the
     * server's TRRESULT (FAILEDIND 1 = failed); the grade counts the failed answers: none A, one B, two or three C, more D.
     * Reply: a list of items of two children (key, value), the grade first.
     */
    private String[][] grade(String inspectionType, String cqmNo, Element request) throws SQLException {
        List<String[]> items = new ArrayList<>();
        int failed = 0;
        for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !"questionsAnswers".equals(n.getLocalName())) continue;
            for (Node qa = n.getFirstChild(); qa != null; qa = qa.getNextSibling()) {
                if (!(qa instanceof Element)) continue;
                Element q = firstChild((Element) qa, "QuestionId"), a = firstChild((Element) qa, "Answer");
                String answer = a == null ? "" : a.getTextContent();
                String ind = server.value("SELECT IFNULL(FAILEDIND, '') FROM TRRESULT WHERE RESULTLIST = ?", answer);
                String status = ind == null ? "Not graded" : ind.trim().equals("1") ? "Failed" : "Passed";
                if (status.equals("Failed")) failed++;
                items.add(new String[]{q == null ? "" : q.getTextContent(), status + ": " + answer});
            }
        }
        items.add(0, new String[]{"Grade " + nz(inspectionType) + " " + nz(cqmNo), failed == 0 ? "A" : failed == 1 ? "B" : failed <= 3 ? "C" : "D"});
        return items.toArray(new String[0][]);
    }

    private static Element firstChild(Element parent, String localName) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) return (Element) n;
        }
        return null;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static byte[] response(String method, String ns, Object result) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>");
        xml.append('<').append(method).append("Response xmlns=\"").append(ns).append("\"><").append(method).append("Result>");
        if (result instanceof String[][]) {
            for (String[] item : (String[][]) result) {
                xml.append("<KeyValue><Key>").append(escape(item[0])).append("</Key><Value>").append(escape(item[1])).append("</Value></KeyValue>");
            }
        } else {
            xml.append(escape(result.toString()));
        }
        xml.append("</").append(method).append("Result></").append(method).append("Response></soap:Body></soap:Envelope>");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    static byte[] fault(String message) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(message) + "</faultstring></soap:Fault>"
                + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return nz(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
