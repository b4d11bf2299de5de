// Replacement of the company's server for runs and tests, NOT the real server: the ASP text protocol.
// Written for this project from the requests the app builds (SyncController, ImageUploader, DataSync,
// MfgAssetsActivity) and the replies it parses. A request is sU=<code>~<user>~<serial>~[more]&s1=<field>~<field>~...;
// user and serial (and the fields of codes 63, 72 and of step 95) go through the app's substitution cipher
// (CommonHelper.substituteChars), the other fields are URL-encoded. A reply is "OK~..." (or an error text),
// sent through the same cipher, which the app reverses (CommonHelper.reverseSubstituteChars).
package server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AspProtocol {

    private static final String PLAIN = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ -";
    private static final String CODED = "9876043215EzFyGxHwIvKuJtDsCrBqApZoYnLmNlMkOjQiPhXgWfVeUdTcSbRa- ";

    private static final List<String> JOB = Arrays.asList("JOB", "NAMES", "JOBNAME", "JOBADDR", "JOBPHONE", "JOBCONTACT", "BILLNOTES",
            "JOBZIP", "NEW", "BILLTEL", "BILLADDR", "BILLCITY", "BILLSTATE", "BILLZIP", "BILLCOUNTR");
    private static final List<String> WORKER = Arrays.asList("WID", "WNUMBER", "WFIRST", "WLAST", "WTEL", "WDEPT", "WLOC", "WDESC", "WMANAGER");
    private static final List<String> ASSET = Arrays.asList("ASSET", "OFFICE", "NAME", "JOB", "TOOL", "DESCR", "TOOLNUM", "PERBATCH",
            "CHANGED", "AUDIT", "ASSETLINK", "NEWLABEL", "MAKE", "MODEL", "SERIAL", "BUYDATE", "COMMENTS", "ASSETNAME", "DEPRLIFE",
            "ALAT", "ALONG", "DATESTART", "WORKERID", "EFFRENTDATE", "STATE", "FED", "ACCOUNT", "REFERENCENUMBER", "PURCHASEPRICE",
            "OFFRENTALNUMBER", "OFFRENTALDATE", "WARRANTYDESCR", "WARRANTYEXPIRYDATE", "DEPRECIATIONMETHOD", "SALVAGEVALUE",
            "CURRENTVALUE", "REPAIRDESCRIPTION", "REPAIRDATE", "ISSUEDATE", "DATEDUEBACK", "DATERETURNED", "PONUM", "WEEKLYCOST",
            "RENTALRATE", "PURCHASEREQ", "LENGTH", "WIDTH", "HIGHT", "WEIGHT");
    private static final List<String> REPAIR = Arrays.asList("ID", "ASSET", "RTYPE", "WORKDONE", "VENDOR", "EMPLOYEE", "WORKORDER",
            "DESCR", "SDATE", "CDATE", "PRIORITY", "READING", "STIME", "ETIME", "NEW", "SLAVEWO", "JOBNO", "PONUM", "TEMPLATEID",
            "PWOSTATUS", "TOOLNUMBER");
    private static final List<String> LINE = Arrays.asList("IDDETAILS", "ID", "COST", "QTY", "PART", "ACTION", "DETAILS", "DESCR", "NEW",
            "ESTQTY", "RESULT", "EMPID", "RESULTDATE", "RESULTTIME", "RESULTLIST", "QTYISSUED", "DATEISSUED", "TIMEISSUED", "MINVAL",
            "MAXVAL", "RDASSET", "LINECOST", "RESULT2", "RESULTLIST2", "RESULT3", "RESULTLIST3", "PART2", "PART3", "CLASSIFY",
            "CAREMPID", "CARDate");
    private static final List<String> DATA = Arrays.asList("DATA1", "DATA2", "DATA3", "DATA4", "DATA5", "DATA6", "DATA7", "DATA8",
            "DATA9", "DATA10", "NEW");
    private static final List<String> LINE_PART = Arrays.asList("T2PID", "T2PIDDETAILS", "T2PPARTID", "T2PQTY", "T2PTEXT", "T2PNEW");
    private static final List<String> ELOG = Arrays.asList("TRLID", "PatronName", "Partyof", "LocName", "CellNum", "Patron2", "Parton3",
            "Parton4", "Patron5", "CheckInDate", "CheckInTime", "SMSOK", "CheckOutDate", "CheckOutTime");
    private static final List<String> PROXIMITY = Arrays.asList("TRPDate", "TRPTime", "TRPMYDR", "TRPOTDR", "TRPMYUID", "TRPOUID",
            "TRPDIST", "TRPOCOMP", "TRPLAT", "TRPLONG", "TRPSTATUS", "TROTHBEACON", "ExposeNum");

    private final CompanyServer server;

    AspProtocol(CompanyServer server) {
        this.server = server;
    }

    /** CommonHelper.substituteChars: what the app sends through the cipher, and what the server replies. */
    static String encode(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            int i = PLAIN.indexOf(c);
            out.append(i < 0 ? c : CODED.charAt(i));
        }
        return out.toString();
    }

    /** CommonHelper.reverseSubstituteChars. */
    static String decode(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            int i = CODED.indexOf(c);
            out.append(c < 32 ? ' ' : i < 0 ? c : PLAIN.charAt(i));
        }
        return out.toString();
    }

    /** The plain reply to one request for the company (the ASP page's name) (the caller sends it through the cipher). */
    synchronized String answer(String company, String sU, String s1) {
        String[] head = sU.split("~", -1);
        String[] f = s1.split("~", -1);
        String serial = head.length > 2 ? decode(head[2]).trim() : "";
        try {
            switch (head[0].trim()) {
                case "1":       // login before a send (step 1), fetch (10), images (12) or tracking (0)
                    return login(head.length > 1 ? decode(head[1]).trim() : "", serial, head.length > 3 ? head[3] : "");
                case "20":      // start-up report before a fetch: the app's version
                    return "OK~" + (head.length > 5 ? head[5] : "") + "~";
                case "25":      // waiting records
                    return "OK~" + server.value("SELECT COUNT(*) FROM TRRepair WHERE IFNULL(CDATE, '') = ''") + "~";
                case "50":
                    return fetchStep(f, serial);
                case "4":
                    upsert("TRJOB", "JOB", fields(JOB, f, 0, false));
                    return "OK~" + f[0] + "~";
                case "5":
                    return location(f);
                case "6":
                    return floor(f);
                case "7":
                    return office(f);
                case "29":
                    return worker(f);
                case "8":
                    return asset(f);
                case "11":
                    return repair(f);
                case "12":
                    return line(f);
                case "13":
                    return closeRepair(f);
                case "14":
                    return repairData(f);
                case "15":
                    return lineData(f);
                case "51":
                    return assetData(f);
                case "31":
                    return linePart(f);
                case "72":
                    return checkIn(f);
                case "63":
                    return proximity(f);
                case "37":
                    return product(f);
                case "39":
                    return imageChunk(f, serial, company);
                default:
                    return "NOT OK - Unknown request " + head[0];
            }
        } catch (SQLException | IOException | RuntimeException e) {
            return "NOT OK - " + e.getMessage();
        }
    }

    // 1: OK only for a device (TRSN2.UNIT) that the server holds, and a user (TRNames.LOGIN1) it holds when one is named
    // (a proximity device has no user)
    private String login(String user, String serial, String step) throws SQLException {
        if (server.value("SELECT COUNT(*) FROM TRSN2 WHERE UNIT = ?", serial).equals("0")) return "NOT OK - Unknown device";
        if (!user.isEmpty() && server.value("SELECT COUNT(*) FROM TRNames WHERE LOGIN1 = ? COLLATE NOCASE", user).equals("0")) return "NOT OK - Unknown user";
        return "OK~" + step + "~";
    }

    // 50: the data file for the device is made in steps; 1501 makes it, 1502 removes it; 95 = the open work orders of a location
    private String fetchStep(String[] f, String serial) throws SQLException {
        String step = f[0].trim();
        File file = new File(server.getDataDir(), serial + "/iBratenix.pdb");
        if (step.equals("1501")) {
            if (serial.isEmpty()) return "NOT OK - Unknown device";
            return "OK~" + server.copyDatabase(file).length() + "~";
        } else if (step.equals("1502")) {
            file.delete();
            return "OK~";
        } else if (step.equals("95")) {
            return "OK~" + server.value("SELECT COUNT(*) FROM TRRepair WHERE IFNULL(CDATE, '') = '' AND LOCID = ?", f.length > 1 ? decode(f[1]) : "") + "~";
        } else if (step.matches("\\d{3,4}")) {
            return "OK~" + step + "~";
        }
        return "NOT OK - Unknown step " + step;
    }

    private String location(String[] f) throws SQLException {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("ID", f[0]);
        row.put("NAME", f[1]);
        row.put("ADDRESS", f[2]);
        row.put("CITY", f[3]);
        row.put("NEW", "");
        row.put("POSTAL", f[5]);
        row.put("LCONTACT1", f[7]);
        row.put("LTEL", f[8]);
        row.put("LSTATE", f[9]);
        if (f[4].equalsIgnoreCase("Y") || !exists("TRLOCATI", "ID", f[0])) row.put("ID", nextId("TRLOCATI", "ID"));
        upsert("TRLOCATI", "ID", row);
        return "OK~" + row.get("ID") + "~" + f[0] + "~";
    }

    private String floor(String[] f) throws SQLException {
        if (!exists("TRLOCATI", "ID", f[2])) return "NOT OK - Location not found";
        Map<String, String> row = new LinkedHashMap<>();
        row.put("ID", f[0]);
        row.put("FLOOR", f[1]);
        row.put("LOCID", f[2]);
        row.put("NEW", "");
        if (f[3].equalsIgnoreCase("Y") || !exists("TRFLOOR", "ID", f[0])) row.put("ID", nextId("TRFLOOR", "ID"));
        upsert("TRFLOOR", "ID", row);
        return "OK~" + row.get("ID") + "~" + f[0] + "~";
    }

    private String office(String[] f) throws SQLException {
        if (!exists("TRFLOOR", "ID", f[3])) return "NOT OK - Floor not found";
        Map<String, String> row = new LinkedHashMap<>();
        row.put("LABEL", f[4]);
        row.put("NAME", f[0]);
        row.put("ONUMBER", f[1]);
        row.put("DESCR", f[2]);
        row.put("FLOOR", f[3]);
        row.put("NEW", "");
        upsert("TROFFICE", "LABEL", row);
        return "OK~" + f[4] + "~";
    }

    private String worker(String[] f) throws SQLException {
        Map<String, String> row = fields(WORKER, f, 0, false);
        if (!exists("TRWORKER", "WID", f[0])) row.put("CALCNAME", (row.get("WFIRST") + " " + row.get("WLAST")).trim());
        row.put("NEW", "");
        upsert("TRWORKER", "WID", row);
        return "OK~" + f[0] + "~";
    }

    private String asset(String[] f) throws SQLException {
        Map<String, String> row = fields(ASSET, f, 0, false);
        row.put("CHANGED", "");
        for (String date : new String[]{"BUYDATE", "DATESTART", "EFFRENTDATE"}) {
            if ("01/01/1900".equals(row.get(date))) row.put(date, "");
        }
        upsert("MASSET", "ASSET", row);
        return "OK~" + f[0] + "~";
    }

    private String repair(String[] f) throws SQLException {
        if (!f[1].isEmpty() && !exists("MASSET", "ASSET", f[1])) return "NOT OK - Asset not found";
        Map<String, String> row = fields(REPAIR, f, 0, false);
        row.remove("SLAVEWO");
        row.put("NEW", "");
        upsert("TRRepair", "ID", row);
        return "OK~" + f[0] + "~";
    }

    private String line(String[] f) throws SQLException {
        String repairId = server.value("SELECT ID FROM TRRepair WHERE WORKORDER = ?", f[1]);
        if (repairId == null) return "NOT OK - Work order not found";
        Map<String, String> row = fields(LINE, f, 0, false);
        row.put("ID", repairId);
        row.put("NEW", "");
        upsert("TRRM2", "IDDETAILS", row);
        return "OK~" + f[0] + "~";
    }

    private String closeRepair(String[] f) throws SQLException {
        if (server.value("SELECT ID FROM TRRepair WHERE WORKORDER = ?", f[0]) == null) return "NOT OK - Work order not found";
        server.execSql("UPDATE TRRepair SET CDATE = ? WHERE WORKORDER = ? AND IFNULL(CDATE, '') = ''",
                new SimpleDateFormat("MM/dd/yyyy").format(new Date()), f[0]);
        return "OK~" + f[0] + "~";
    }

    // 14: R~WORKORDER~DATA1..10~NEW~
    private String repairData(String[] f) throws SQLException {
        String repairId = server.value("SELECT ID FROM TRRepair WHERE WORKORDER = ?", f[1]);
        if (repairId == null) return "NOT OK - Work order not found";
        return data(repairId, "R", f, 2);
    }

    // 15: WHICHTABLE~PART~ACTION~DESCR~DATA1..10~NEW~IDLINK~
    private String lineData(String[] f) throws SQLException {
        String lineId = f.length > 15 ? f[15] : "";
        if (!exists("TRRM2", "IDDETAILS", lineId)) return "NOT OK - Line item not found";
        return data(lineId, f[0], f, 4);
    }

    // 51: S~ASSET~DATA1..10~NEW~
    private String assetData(String[] f) throws SQLException {
        if (!exists("MASSET", "ASSET", f[1])) return "NOT OK - Asset not found";
        return data(f[1], "S", f, 2);
    }

    private String data(String idLink, String whichTable, String[] f, int from) throws SQLException {
        Map<String, String> row = fields(DATA, f, from, false);
        row.put("NEW", "");
        int changed = update("TRRM3", row, "IDLINK = ? AND WHICHTABLE = ?", idLink, whichTable);
        if (changed == 0) {
            row.put("IDLINK", idLink);
            row.put("WHICHTABLE", whichTable);
            insert("TRRM3", row);
        }
        return "OK~" + idLink + "~";
    }

    private String linePart(String[] f) throws SQLException {
        if (f[5].equalsIgnoreCase("D")) {
            server.execSql("DELETE FROM TRRM2PART WHERE T2PID = ?", f[0]);
        } else {
            Map<String, String> row = fields(LINE_PART, f, 0, false);
            row.put("T2PNEW", "");
            upsert("TRRM2PART", "T2PID", row);
        }
        return "OK~" + f[0] + "~";
    }

    // 72: one e-log visit; this server sends no text messages
    private String checkIn(String[] f) throws SQLException {
        Map<String, String> row = fields(ELOG, f, 0, true);
        row.put("SMSOK", "0");
        upsert("TReLog", "TRLID", row);
        return "OK~Text-Not-Sent~";
    }

    // 63: one proximity contact of the device
    private String proximity(String[] f) throws SQLException {
        Map<String, String> row = fields(PROXIMITY, f, 0, true);
        row.put("TRPID", nextId("TRPHYDS", "TRPID"));
        row.put("TRPDataSent", "Y");
        insert("TRPHYDS", row);
        return "OK~" + row.get("TRPID") + "~";
    }

    /**
     * 37: <page>~<vendor>~<model>~ looked up in TRTOOL (SUBTOOL or ID = model) and TRVENDOR (VENDOR or ID = vendor).
     * Reply code(0 = found)~barcode~vendorName~vendorId~productId~productCode~category~brand~model~serial~price~currency~
     * unit~stock~description~imageUrl; the app stores stock as the vendor's id and imageUrl as its name (ProductLoadTask).
     */
    private String product(String[] f) throws SQLException {
        String vendor = f.length > 1 ? f[1].trim() : "";
        String model = f.length > 2 ? f[2].trim() : "";
        List<Map<String, String>> tools = server.query("SELECT IFNULL(ID, '') AS ID, IFNULL(TOOL, '') AS TOOL, IFNULL(SUBTOOL, '') AS SUBTOOL, "
                + "IFNULL(CATTOOL, '') AS CATTOOL FROM TRTOOL WHERE ? <> '' AND (LOWER(SUBTOOL) = LOWER(?) OR LOWER(ID) = LOWER(?))", model, model, model);
        if (tools.isEmpty()) return "1~Product not found~";
        Map<String, String> tool = tools.get(0);
        List<Map<String, String>> vendors = server.query("SELECT IFNULL(ID, '') AS ID, IFNULL(VENDOR, '') AS VENDOR FROM TRVENDOR "
                + "WHERE LOWER(VENDOR) = LOWER(?) OR LOWER(ID) = LOWER(?)", vendor, vendor);
        String vendorId = vendors.isEmpty() ? "" : vendors.get(0).get("ID");
        String vendorName = vendors.isEmpty() ? vendor : vendors.get(0).get("VENDOR");
        return String.join("~", "0", tool.get("SUBTOOL"), vendorName, vendorId, tool.get("ID"), tool.get("SUBTOOL"), tool.get("CATTOOL"),
                vendorName, tool.get("SUBTOOL"), "", "", "", "", vendorId, tool.get("TOOL"), vendorName) + "~";
    }

    /**
     * 39: <F first, M middle, L last, O only>~recID~type~<hex>~: the pieces (of any length: the app's first one has 1501
     * digits) are put together, and the whole is decoded into a file, then stored as SaveFileToDatabase does.
     */
    private String imageChunk(String[] f, String serial, String company) throws IOException, SQLException {
        String kind = f[0].trim().toUpperCase();
        String recId = f[1];
        String type = f[2];
        if (!f[3].matches("[0-9a-fA-F]*")) return "NOT OK - Bad image data";
        File dir = new File(server.getDataDir(), "uploads/" + new File(serial).getName());
        dir.mkdirs();
        File part = new File(dir, recId + "_" + type + ".hex");
        boolean append = kind.equals("M") || kind.equals("L");
        if (append && !part.isFile()) return "NOT OK - No first piece";
        try (FileOutputStream out = new FileOutputStream(part, append)) {
            out.write(f[3].getBytes(StandardCharsets.US_ASCII));
        }
        if (kind.equals("F") || kind.equals("M")) return "OK~" + part.length() + "~";
        byte[] bytes = hex(new String(Files.readAllBytes(part.toPath()), StandardCharsets.US_ASCII));
        part.delete();
        if (bytes == null) return "NOT OK - Bad image data";
        String name = recId + "_" + type + ".jpg";
        Files.write(new File(dir, name).toPath(), bytes);
        String saved = SoapService.saveFile(server, serial, company, name, type, recId);
        return saved.equals("ok") ? "OK~" + name + "~" : "Not-Uploaded-No-RecID";
    }

    private static byte[] hex(String text) {
        if (text.length() % 2 != 0) return null;
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The fields from the given index on, under the given column names (as many as were sent). */
    private static Map<String, String> fields(List<String> columns, String[] f, int from, boolean ciphered) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < columns.size() && from + i < f.length; i++) {
            if (from + i == f.length - 1 && f[from + i].isEmpty()) break;   // after the closing '~'
            row.put(columns.get(i), ciphered ? decode(f[from + i]) : f[from + i]);
        }
        return row;
    }

    private boolean exists(String table, String key, String value) throws SQLException {
        return !"0".equals(server.value("SELECT COUNT(*) FROM " + table + " WHERE " + key + " = ?", value));
    }

    private String nextId(String table, String key) throws SQLException {
        return server.value("SELECT IFNULL(MAX(CAST(" + key + " AS INTEGER)), 0) + 1 FROM " + table);
    }

    /** Updates the row with that key, or inserts it. */
    private void upsert(String table, String key, Map<String, String> row) throws SQLException {
        if (update(table, row, key + " = ?", row.get(key)) == 0) insert(table, row);
    }

    private int update(String table, Map<String, String> row, String where, Object... keys) throws SQLException {
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        Object[] args = new Object[row.size() + keys.length];
        int i = 0;
        for (Map.Entry<String, String> e : row.entrySet()) {
            sql.append(i == 0 ? "" : ", ").append('[').append(e.getKey()).append("] = ?");
            args[i++] = e.getValue();
        }
        System.arraycopy(keys, 0, args, i, keys.length);
        return server.execSql(sql.append(" WHERE ").append(where).toString(), args);
    }

    private void insert(String table, Map<String, String> row) throws SQLException {
        StringBuilder names = new StringBuilder(), marks = new StringBuilder();
        for (String column : row.keySet()) {
            names.append(names.length() == 0 ? "" : ", ").append('[').append(column).append(']');
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        server.execSql("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")", row.values().toArray());
    }
}
