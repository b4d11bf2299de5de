package app.auth;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bratenix.init.PDroidApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.inspection.DatabaseHelper;
import app.net.ApiClient;
import okhttp3.Response;

/**
 * Connection settings of the customer's server, read from the TRSN2 settings row:
 * base URL (WDIR), page / company (COMPANYN), user (USERON), serial (UNIT, the
 * credential that goes with the user), date format (EXTRA1, "M..." = month first),
 * device name (PALMNAME) and beacon id (BEACON).
 * Used for the ASP calls (baseUrl + page + ".asp?sU=..~user~serial~") and the SOAP service.
 */
public class LogoDownloader {
    private String baseUrl = "";
    private String reportName = "";
    private String headerText = "";
    private String footerText = "";
    private String reportTitle = "";
    private String contactInfo = "";
    private String logoPath = "";
    private boolean loaded = false;

    // reference (work order) the updates are sent for, and the page it replaces
    private String customTag = null;
    private String savedReportName = null;

    public boolean loadSettings() {
        loaded = false;
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT IFNULL(WDIR, '') AS WDIR, IFNULL(COMPANYN, '') AS COMPANYN, "
                    + "IFNULL(USERON, '') AS USERON, IFNULL(UNIT, '') AS UNIT, IFNULL(EXTRA1, '') AS EXTRA1, "
                    + "IFNULL(PALMNAME, '') AS PALMNAME, IFNULL(BEACON, '') AS BEACON FROM TRSN2", null);
            if (c.moveToFirst()) {
                baseUrl = c.getString(c.getColumnIndex("WDIR")).trim();
                reportName = c.getString(c.getColumnIndex("COMPANYN")).trim();
                headerText = c.getString(c.getColumnIndex("USERON")).trim();
                footerText = c.getString(c.getColumnIndex("UNIT")).trim();
                reportTitle = c.getString(c.getColumnIndex("EXTRA1")).trim();
                contactInfo = c.getString(c.getColumnIndex("PALMNAME")).trim();
                logoPath = c.getString(c.getColumnIndex("BEACON")).trim();
                loaded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
            if (db.isOpen()) db.close();
            dbHelper.close();
        }
        return loaded;
    }

    // true when the settings row gave a server, a company page and a serial
    public boolean isReady() {
        return loaded && !baseUrl.equals("") && !reportName.equals("") && !footerText.equals("");
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getReportName() {
        return reportName;
    }

    public String getHeaderText() {
        return headerText;
    }

    public String getFooterText() {
        return footerText;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public String getContactInfo() {
        return contactInfo;
    }

    public String getLogoPath() {
        return logoPath;
    }

    // Sends to the page of the given reference instead of the company page, until committed
    public void buildCustomUrl(String tag) {
        if (customTag == null) savedReportName = reportName;
        customTag = tag;
        reportName = tag;
    }

    public boolean isCustomUrlSet() {
        return customTag != null;
    }

    public void commitCustomUrl(boolean success) {
        if (customTag == null) return;
        Log.i("LogoDownloader", "Reference " + customTag + (success ? " sent" : " not sent"));
        reportName = savedReportName;
        customTag = null;
        savedReportName = null;
    }

    // Downloads <base><company>/<company>-logo.png into <dataDirectory>/reports/logo, read by the PDF reports
    public static boolean downloadLogo() {
        LogoDownloader settings = new LogoDownloader();
        if (!settings.loadSettings() || settings.getReportName().equals("")) return false;
        String fileName = settings.getReportName() + "-logo.png";
        boolean saved = false;
        try {
            Response response = new ApiClient().get(settings.getBaseUrl() + settings.getReportName() + "/" + fileName);
            if (response.isSuccessful() && response.body() != null) {
                File dir = new File(PDroidApp.dataDirectory, "/reports/logo");
                dir.mkdirs();
                InputStream in = response.body().byteStream();
                FileOutputStream out = new FileOutputStream(new File(dir, fileName));
                try {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                    out.flush();
                    saved = true;
                } finally {
                    out.close();
                    in.close();
                }
            }
            response.close();
        } catch (Exception e) {
            Log.e("LogoDownloader", "Logo not downloaded: " + e.getMessage());
        }
        return saved;
    }
}
