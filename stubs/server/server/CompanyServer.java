// Replacement of the company's server for runs and tests (the real one cannot be had), NOT the real server.
// Written for this project from the requests the app builds and the replies it parses. It listens on 127.0.0.1,
// keeps its data in an SQLite database created from the app's own src/main/assets/dbBratenix.sql, and answers:
// the ASP text protocol (<base><page>.asp?sU=..&s1=.., see AspProtocol), the SOAP services (see SoapService),
// the downloads <base><folder>/iBratenix.pdb (a copy of its database), <base><folder>/pD.pdb (the same data as an
// SQL script) and any other file of its data folder (reference files <base><company>/<SERVLOC>, the company logo).
// Under /central/ it stands in for the maker's licence servers, and always refuses.
package server;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.sqlite.SQLiteDataSource;

public class CompanyServer {

    /** The app's schema script, relative to the project folder (the working folder of Maven runs). */
    static final String SCHEMA = "src/main/assets/dbBratenix.sql";
    /** Path prefix of the stand-in for the maker's central (licence) servers. */
    static final String CENTRAL = "/central";

    private final File dataDir;
    private final File dbFile;
    private final SQLiteDataSource dataSource = new SQLiteDataSource();
    private final AspProtocol asp;
    private final SoapService soap;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private ServerSocket socket;
    private ExecutorService workers;
    /** For a test: the ASP requests whose s1 starts with this are answered "NOT OK - Refused", as a server that fails to take them (null: none). */
    public volatile String refuseS1;

    /** Opens (or, the first time, creates from the app's schema) the database in the given data folder. */
    public CompanyServer(File dataDir) throws IOException, SQLException {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        dbFile = new File(dataDir, "server.db");
        boolean create = !dbFile.exists();
        dataSource.setUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
        if (create) {
            try (Connection c = connect(); Statement st = c.createStatement()) {
                c.setAutoCommit(false);
                for (String sql : readStatements(new String(Files.readAllBytes(new File(SCHEMA).getAbsoluteFile().toPath()), StandardCharsets.UTF_8))) {
                    if (!sql.trim().isEmpty()) st.execute(sql);
                }
                st.execute("PRAGMA user_version = 1");   // the app's DatabaseHelper.DB_VERSION: a fetched copy is not created again
                c.commit();
            }
        }
        asp = new AspProtocol(this);
        soap = new SoapService(this, asp);
    }

    /** Listens on 127.0.0.1 at the given port (0: any free port). */
    public CompanyServer start(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        workers = Executors.newCachedThreadPool();
        final ServerSocket listening = socket;
        workers.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket client = listening.accept();
                    workers.execute(() -> serve(client));
                } catch (IOException closed) {
                    // stopped
                }
            }
        });
        return this;
    }

    public void stop() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // already closed
        }
        if (workers != null) workers.shutdownNow();
        socket = null;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The value for TRSN2.WDIR. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The value for the app's system property pdroid.central. */
    public String getCentralUrl() {
        return "http://127.0.0.1:" + getPort() + CENTRAL;
    }

    public File getDataDir() {
        return dataDir;
    }

    /** The messages (sU) of the iTrackW calls received, oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    /** Runs one SQL statement on the server's data (for tests and runs to put data in); returns the rows changed. */
    public int execSql(String sql, Object... args) throws SQLException {
        try (Connection c = connect(); PreparedStatement ps = prepare(c, sql, args)) {
            return ps.executeUpdate();
        }
    }

    /** The rows of a query on the server's data, each a column-name to text map. */
    public List<Map<String, String>> query(String sql, Object... args) throws SQLException {
        try (Connection c = connect(); PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
            List<Map<String, String>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i), rs.getString(i));
                rows.add(row);
            }
            return rows;
        }
    }

    /** The first column of the first row, or null. */
    String value(String sql, Object... args) throws SQLException {
        List<Map<String, String>> rows = query(sql, args);
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }

    Connection connect() throws SQLException {
        return dataSource.getConnection();
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps;
    }

    /** As the app's DatabaseHelper: trimmed lines without "--" lines, block comments and brace blocks, split on ';'. */
    static String[] readStatements(String script) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader br = new BufferedReader(new StringReader(script));
        String line;
        String lookFor = null;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (lookFor == null) {
                if (line.startsWith("/*")) {
                    if (!line.endsWith("*/")) lookFor = "*/";
                } else if (line.startsWith("{")) {
                    if (!line.endsWith("}")) lookFor = "}";
                } else if (!line.startsWith("--") && !line.isEmpty()) {
                    builder.append(line);
                }
            } else if (line.endsWith(lookFor)) {
                lookFor = null;
            }
        }
        return builder.toString().split(";");
    }

    /** A copy of the database file, as the device installs it. */
    File copyDatabase(File target) throws SQLException {
        target.getParentFile().mkdirs();
        target.delete();
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement("VACUUM INTO ?")) {
            ps.setString(1, target.getAbsolutePath());
            ps.execute();
        }
        return target;
    }

    /** The tables' rows as an SQL script for the device's DatabaseTransfer: each statement ends a line with '|'. */
    String sqlScript() throws SQLException {
        StringBuilder script = new StringBuilder();
        for (Map<String, String> table : query("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite%' AND name NOT IN ('TRSN2', 'TRATTACH', 'TRGLOBAL') ORDER BY rowid")) {
            String name = table.get("name");
            script.append("DELETE FROM ").append(name).append("|\n");
            for (Map<String, String> row : query("SELECT * FROM [" + name + "]")) {
                StringBuilder values = new StringBuilder();
                for (String v : row.values()) {
                    values.append(values.length() == 0 ? "" : ", ").append(v == null ? "NULL" : "'" + v.replace("'", "''").replace("|", "") + "'");
                }
                script.append("INSERT INTO ").append(name).append(" VALUES (").append(values).append(")|\n");
            }
        }
        return script.toString();
    }

    /** One HTTP/1.1 exchange a connection (the app's clients send Content-Length bodies); the path is taken as sent, "//" too. */
    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            for (int n = 0; n < body.length; ) {
                int r = in.read(body, n, body.length - n);
                if (r < 0) break;
                n += r;
            }
            String target = requestLine.length > 1 ? requestLine[1] : "/";
            int q = target.indexOf('?');
            Object[] reply = handle(requestLine[0], q < 0 ? target : target.substring(0, q), q < 0 ? null : target.substring(q + 1), headers, body);
            byte[] content = (byte[]) reply[2];
            OutputStream out = c.getOutputStream();
            out.write(("HTTP/1.1 " + reply[0] + (reply[0].equals(200) ? " OK" : " Error") + "\r\nContent-Type: " + reply[1]
                    + "\r\nContent-Length: " + content.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(content);
            out.flush();
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') line.append((char) b);
        }
        return line.toString();
    }

    /** status, content type and body of the reply to one request. */
    private Object[] handle(String method, String rawPath, String rawQuery, Map<String, String> headers, byte[] body) {
        try {
            String path = rawPath.replaceAll("/+", "/");
            String lower = path.toLowerCase(Locale.ROOT);
            if (lower.startsWith(CENTRAL + "/")) {
                return central(lower.substring(CENTRAL.length()));
            } else if ("POST".equals(method) && headers.containsKey("soapaction")) {
                try {
                    return reply(200, "text/xml; charset=utf-8", soap.call(lower, new String(body, StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    return reply(500, "text/xml; charset=utf-8", SoapService.fault(e.getMessage() == null ? e.toString() : e.getMessage()));
                }
            } else if (lower.endsWith(".asp")) {
                Map<String, String> args = queryArgs(rawQuery);
                String page = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1, path.length() - 4), "UTF-8");
                String s1 = args.getOrDefault("s1", "");
                String reply = refuseS1 != null && s1.startsWith(refuseS1) ? "NOT OK - Refused" : asp.answer(page, args.getOrDefault("su", ""), s1);
                return reply(200, "text/plain; charset=utf-8", AspProtocol.encode(reply).getBytes(StandardCharsets.UTF_8));
            } else if (lower.endsWith("/ibratenix.pdb")) {
                File snapshot = new File(dataDir, URLDecoder.decode(path.substring(1), "UTF-8"));
                if (!snapshot.isFile()) snapshot = copyDatabase(new File(dataDir, "tmp/" + System.nanoTime() + ".pdb"));
                return reply(200, "application/octet-stream", Files.readAllBytes(snapshot.toPath()));
            } else if (lower.endsWith("/pd.pdb")) {
                return reply(200, "application/octet-stream", sqlScript().getBytes(StandardCharsets.UTF_8));
            }
            File file = new File(dataDir, URLDecoder.decode(path.substring(1), "UTF-8"));
            if (file.isFile() && file.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator) && !file.equals(dbFile)) {
                return reply(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            }
            return reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return reply(500, "text/plain", ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The maker's activation, activation request, kill switch and logo: every check is refused. */
    private static Object[] central(String path) {
        if (path.endsWith("/wlogin.asp")) {
            return reply(200, "text/plain", AspProtocol.encode("NOT OK - Activation refused").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/comps/")) {
            return reply(200, "text/plain", "BAD".getBytes(StandardCharsets.UTF_8));
        }
        return reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static Object[] reply(int status, String type, byte[] body) {
        return new Object[]{status, type, body};
    }

    /** Query arguments by lower-case name, decoded as ASP does ('+' is a space). */
    static Map<String, String> queryArgs(String rawQuery) throws IOException {
        Map<String, String> args = new LinkedHashMap<>();
        if (rawQuery == null) return args;
        for (String part : rawQuery.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) args.put(part.substring(0, eq).toLowerCase(Locale.ROOT), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return args;
    }

    /** java server.CompanyServer <port> <data folder>, from the project folder with the test classpath. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: CompanyServer <port> <data folder>");
            System.exit(2);
        }
        CompanyServer server = new CompanyServer(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("Company server replacement at " + server.getBaseUrl() + " (data " + server.getDataDir().getAbsolutePath()
                + "), central stand-in at " + server.getCentralUrl());
    }
}
