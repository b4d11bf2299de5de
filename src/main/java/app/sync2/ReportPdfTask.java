/*
 * Builds a PDF report in the background and asks the report builder to open it. On the UI thread
 * it then tells the user whether creation failed or no PDF viewer was found. onPreExecute locks
 * orientation and shows a progress dialog. doInBackground loads logo bytes, picks the report type
 * from the mode, generates the file under outputName and opens it. onPostExecute closes the
 * dialog, unlocks, and shows an error or a viewer-install prompt.
 */
package app.sync2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import app.asset.CommonHelper;
import app.asset.Placement;
import app.auth.LogoDownloader;
import app.auth.OperationResult;
import app.db.option.SimpleCallback;
import pdf.report.PdfReportBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ReportPdfTask extends AsyncTask<String, Void, OperationResult> implements SimpleCallback {
    private Activity activity;
    public int dialogToken = 0;
    /**
     * Starts true and is only cleared by onEvent; onPostExecute offers a viewer download when it
     * is false after a successful build.
     */
    private boolean readerFound = true;
    /**
     * Id of the record the report covers, handed unchanged to the PdfReportBuilder constructor.
     */
    private String reportId = null;
    private String outputName;
    //The progress dialog that is displayed during the operations
    private ProgressDialog progressDialog;
    /**
     * Selects which builder type and which generate method doInBackground uses.
     */
    private ReportMode mode;

    public enum ReportMode {
        REPAIRDETAIL_LIST,
        SITE_INSPECTION
    }

    public ReportPdfTask(Activity a, ReportMode mode, String outputName, String reportId) {
        this.activity = a;
        this.mode = mode;
        this.outputName = outputName;
        this.reportId = reportId;
    }

    public static Activity getActivity(ReportPdfTask task) {
        return task.activity;
    }

    /**
     * Fallback logo: the bundled drawable, cast to BitmapDrawable and re-encoded as PNG bytes; PNG
     * is lossless, so the quality argument of 100 has no effect.
     */
    private byte[] defaultLogoBytes() {
        Bitmap imgBitmap = ((BitmapDrawable) androidx.core.content.ContextCompat.getDrawable(PDroidApp.getAppContext(), R.drawable.pervidireportlogo)).getBitmap();
        java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
        imgBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Resolves the logo from a session placement: its trimmed category names a file in a fixed
     * logo directory. A missing placement, a blank category, an absent file or an exception while
     * loading each fall back to the bundled drawable.
     */
    private Drawable loadLogoDrawable() {
        Drawable d;
        Placement placement = PDroidApp.getSessionManager().findByScreenAndField("All", "MobilePDF");

        if (placement != null) {
            if (placement.getCategory().trim().equalsIgnoreCase("")) {
                d = androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.pervidireportlogo);
            } else {
                File path = new File("/mnt/sdcard/pdroid/reports/logo/" + placement.getCategory().trim());
                if (path.exists()) {
                    try {
                        d = Drawable.createFromPath("/mnt/sdcard/pdroid/reports/logo/" + placement.getCategory().trim());
                    } catch (Exception e) {
                        d = androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.pervidireportlogo);
                    }
                } else {
                    d = androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.pervidireportlogo);
                }
            }
        } else {
            d = androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.pervidireportlogo);
        }

        return d;
    }

    /**
     * Looks for "<report name>-logo.png" in the fixed logo directory, taking the name from
     * LogoDownloader's loaded settings. It returns the bundled drawable when the file is absent or
     * loading throws.
     */
    private Drawable loadSavedLogo() {
        LogoDownloader ld = new LogoDownloader();
        ld.loadSettings();
        Drawable d;
        String filePath = "/mnt/sdcard/pdroid/reports/logo/" + ld.getReportName() + "-logo.png";

        if (new File(filePath).exists()) {
            try {
                d = Drawable.createFromPath(filePath);
            } catch (Exception e) {
                d = androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.pervidireportlogo);
            }
        } else {
            d = androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.pervidireportlogo);
        }

        return d;
    }

    /**
     * Reads the same "<report name>-logo.png" file, but from under the app data directory, as raw
     * bytes. A missing file, a FileNotFoundException or an IOException each swap in the default
     * PNG bytes.
     */
    private byte[] readLogoBytes() {
        //Load logo from local directory
        LogoDownloader ld = new LogoDownloader();
        ld.loadSettings();
        File dir = new File(PDroidApp.dataDirectory, "/reports/logo");
        String fileName = ld.getReportName() + "-logo.png";
        File file = new File(dir, fileName);

        byte[] bytes;

        if (file.exists()) {
            // The file length is cast to int to size the buffer; for example, a 20480-byte logo
            // gives a 20480-byte array.
            int size = (int) file.length();
            bytes = new byte[size];
            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                buf.read(bytes, 0, bytes.length);
                buf.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                bytes = defaultLogoBytes();
            } catch (IOException e) {
                e.printStackTrace();
                bytes = defaultLogoBytes();
            }
        } else {
            bytes = defaultLogoBytes();
        }

        return bytes;
    }

    /**
     * openReport receives this task as its SimpleCallback; when the callback fires, the flag is
     * cleared so onPostExecute can offer to install a viewer.
     */
    @Override
    public void onEvent() {
        readerFound = false;
    }

    /**
     * The logo is read before the switch so both modes share it. Success is returned only when
     * generation succeeds, after openReport has been asked to show the file; a failed generation
     * yields the configurable "PDF cannot be created" message.
     */
    @Override
    public OperationResult doInBackground(String... params) {
        OperationResult opResult = new OperationResult();

        byte[] logoBytes = readLogoBytes();

        switch (mode) {
            case REPAIRDETAIL_LIST:
                PdfReportBuilder pdfReportRD = new PdfReportBuilder(PdfReportBuilder.ReportType.REPAIR_DETAIL, logoBytes, reportId);
                if (pdfReportRD.generateRepairDetail(outputName)) {
                    pdfReportRD.openReport(activity, this);
                    opResult = new OperationResult(true, "");
                } else {
                    opResult = new OperationResult(false, CommonHelper.getSettingOrDefault("00457", "Error: PDF cannot be created."));
                }
                break;

            case SITE_INSPECTION:
                // The site inspection builder also receives the activity, unlike the repair detail
                // builder.
                PdfReportBuilder repSI = new PdfReportBuilder(PdfReportBuilder.ReportType.SITE_INSPECTION, logoBytes, activity, reportId);
                if (repSI.generateSiteInspection(outputName)) {
                    repSI.openReport(activity, this);
                    opResult = new OperationResult(true, "");
                } else {
                    opResult = new OperationResult(false, CommonHelper.getSettingOrDefault("00457", "Error: PDF cannot be created."));
                }
                break;
        }

        return opResult;
    }

    /**
     * Dismisses the progress dialog only while it is still showing and the activity is not
     * finishing, then drops the reference. Unlike navigation, the current activity stays open.
     */
    @Override
    public void onPostExecute(OperationResult result) {
        if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        CommonHelper.lockOrientation(activity, false, dialogToken);

        // On failure, orientation is locked again under a new token that the OK handler releases;
        // the viewer prompt is only considered when the build succeeded.
        if (!result.isSuccess()) {
            // Show message
            dialogToken = CommonHelper.lockOrientation(activity, true, 0);
            final androidx.appcompat.app.AlertDialog.Builder dialogBox = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
            dialogBox.setCancelable(false);
            dialogBox.setMessage(result.getMessage());
            dialogBox.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                    CommonHelper.lockOrientation(getActivity(ReportPdfTask.this), false, dialogToken);
                }
            });
            dialogBox.show();
        } else {
            if (!readerFound) {
                final androidx.appcompat.app.AlertDialog.Builder alertbox = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
                alertbox.setTitle(CommonHelper.getSettingOrDefault("00456", "Missing PDF reader"));
                alertbox.setMessage(CommonHelper.getSettingOrDefault("00455", "Download one from Play store?"));
                alertbox.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store listing named by the market: URI through an ACTION_VIEW
                        // intent.
                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader"));
                        getActivity(ReportPdfTask.this).startActivity(browser);
                    }
                });
                // A null listener just closes the prompt.
                alertbox.setNegativeButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), null);
                alertbox.show();
            }
        }
    }

    /**
     * Locks orientation and keeps the token for onPostExecute, then shows a non-cancelable
     * indeterminate progress dialog before the background work starts.
     */
    @Override
    public void onPreExecute() {
        //Lock the screen orientation
        dialogToken = CommonHelper.lockOrientation(activity, true, 0);

        //Create the process dialog
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(CommonHelper.getSettingOrDefault("00514", "Loading, please wait..."));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        progressDialog.show();
    }
}
