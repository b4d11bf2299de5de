package com.bratenix.ui.repair;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratenix.R;
import com.bratenix.init.AppStart;
import com.bratenix.init.PDroidApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.inspection.DatabaseHelper;

/** A started app with the data an inspection needs (asset, template, results, part), made through the app's schema. */
final class Inspections {

    private Inspections() {
    }

    static void sql(String statement, Object... args) {
        DatabaseHelper.getInstance().getWritableDatabase().execSQL(statement, args);
    }

    /** Configured device, the data, logged in: returns the main menu. Flags: "Screen/Field" (set to y) or "Screen/Field/value". */
    static Activity mainMenu(String... flags) {
        // spinners report a selection after layout and only when it changes, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        AppStart.configure("", "", "pat", "secret");
        sql("INSERT INTO PALIAS (PSCREEN, PFIELD, PALIAS, PALLOWED) VALUES ('Asset', 'HideInspect', '', 'n')");
        for (String flag : flags) {
            sql("INSERT INTO PALIAS (PSCREEN, PFIELD, PALIAS, PALLOWED) VALUES (?, ?, '', ?)", (Object[]) (flag.split("/").length == 2 ? flag + "/y" : flag).split("/"));
        }
        sql("INSERT INTO TRLOCATI (ID, NAME) VALUES ('L1', 'Main Site')");
        sql("INSERT INTO TRFLOOR (ID, FLOOR, LOCID) VALUES ('F1', 'Ground', 'L1')");
        sql("INSERT INTO TROFFICE (LABEL, NAME, FLOOR) VALUES ('O1', 'Office 1', 'F1')");
        sql("INSERT INTO TRTOOL (ID, TOOL, SUBTOOL, CATTOOL, CATID) VALUES ('T1', 'Extinguisher', 'CO2', 'Safety', '1')");
        sql("INSERT INTO TRJOB (JOB, JOBNAME) VALUES ('J1', 'Plant')");
        sql("INSERT INTO MASSETST (MID, MSTATUS) VALUES ('1', 'In service')");
        sql("INSERT INTO MASSET (ASSET, OFFICE, JOB, TOOL, DESCR, TOOLNUM, AUDIT) VALUES ('A100', 'O1', 'J1', 'T1', 'Fire extinguisher', 'TN100', '1')");
        // results: id, text, colour, failed, quick pass, needs a picture (the server sends every column)
        for (String[] r : new String[][] { { "1", "Pass", "G", "0", "1", "0" }, { "2", "Fail", "R", "1", "0", "1" },
                { "3", "N/A", "", "0", "0", "0" }, { "4", "Num", "G", "0", "0", "0" }, { "5", "Num Fail", "R", "1", "0", "0" },
                { "6", "Signature", "", "0", "0", "1" } }) {
            sql("INSERT INTO TRRESULT (ID, RESULTLIST, RColor, FAILEDIND, QUICKPASS, Needspic, PassWPart, NoDetails, MANDATORY, "
                    + "ASSETFIELD, MajorFail) VALUES (?, ?, ?, ?, ?, ?, '0', '0', '0', ' ', '0')", (Object[]) r);
        }
        sql("INSERT INTO TRPARTCA (PARTCAT, CATTYPE) VALUES ('Spares', 'P')");
        sql("INSERT INTO TRPART (ID, PART, PARTCAT, COST, PDESC) VALUES ('P1', 'Seal', 'Spares', '2.50', 'Valve seal'), "
                + "('P2', 'O-ring', 'Spares', '0.80', 'O-ring')");
        sql("INSERT INTO TRWOT (IDWOT, TNAME, RECTYPE, DESCR, PRIORITY, TTYPE, ISCATID, SUBCATID) VALUES "
                + "('W1', 'Monthly check', 'RP', 'Monthly check', '1', 'TemplateALL', '0', 'T1')");
        // template lines; the server sends a blank result as one space
        sql("INSERT INTO TRWOTD (ID, IDDETAILS, ACTION, DESCR, DETAILS, QTY, COST, RESULT, RESULTLIST, MINVAL, MAXVAL) VALUES "
                + "('W1', 'D1', 'Cylinder', 'Pressure (bar)', '', '0', '0', ' ', '4,5', '10', '15'), "
                + "('W1', 'D2', 'Cylinder', 'Seal intact', '', '0', '0', ' ', '1,2,3', '0', '0'), "
                + "('W1', 'D3', 'Label', 'Label legible', '', '0', '0', ' ', '1,2,3', '0', '0'), "
                + "('W1', 'D4', 'Sign', 'Sign off', '', '0', '0', ' ', '6', '0', '0')");
        sql("UPDATE TRWOTD SET RESULTLIST2='2,1' WHERE IDDETAILS='D3'");
        sql("UPDATE TRWOTD SET PART='Seal' WHERE IDDETAILS='D2'");
        sql("INSERT INTO TRRM3 (IDLINK, WHICHTABLE, DATA1) VALUES ('D1', 'B', 'Gauge at the valve')");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Activity login = AppStart.start();
        // the folders the first sync makes (SyncController.ensureDirectories)
        for (String folder : new String[] { "pics", "signatures", "reports", "downloads" }) {
            new File(PDroidApp.dataDirectory, folder).mkdirs();
        }
        ((EditText) login.findViewById(R.id.editLoginUser)).setText("pat");
        ((EditText) login.findViewById(R.id.editLoginPassword)).setText("secret");
        login.findViewById(R.id.btnLogin).performClick();
        return AppStart.follow(login);
    }

    /** Opens the popup menu of a screen and clicks the entry with this title: returns the screen it opens. */
    static Activity menu(Activity screen, View anchor, String title) {
        anchor.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(popup.getContentView(), title);
        return AppStart.follow(screen);
    }

    /** Clicks the first view showing this text (or its clickable parent). */
    static boolean click(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            target.performClick();
            ShadowLooper.idleMainLooper();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** From the main menu: Asset List, Inspect the asset, Add the template: returns the new inspection's line items. */
    static ViewRepairDetailListActivity newInspection(Activity mainMenu) {
        Activity assets = menu(mainMenu, mainMenu.findViewById(R.id.imgLandingLogo), "Asset List");
        assets.findViewById(R.id.imageAVInspect).performClick();
        AddInspectionActivity add = (AddInspectionActivity) AppStart.follow(assets);
        add.findViewById(R.id.buttonAIAdd).performClick();
        return (ViewRepairDetailListActivity) AppStart.follow(add);
    }

    /** Settings a sync brings (TRSN2 columns), then the app rereads them. */
    static void synced(String assignments) {
        sql("UPDATE TRSN2 SET " + assignments);
        PDroidApp.syncSettings();
    }

    /** Opens the line item at this position of the list. */
    static EditLineItemActivity openItem(ViewRepairDetailListActivity list, int position) {
        ListView items = list.findViewById(R.id.repairDetailList);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, 0);
        return (EditLineItemActivity) AppStart.follow(list);
    }

    /** Picks a result in the line item's result list. */
    static void answer(EditLineItemActivity item, String result) {
        Spinner results = item.findViewById(R.id.spinnerELIResult);
        for (int i = 0; i < results.getCount(); i++) {
            if (results.getItemAtPosition(i).toString().equals(result)) {
                results.setSelection(i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the dialog on screen, or "" without one. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : AppStart.visibleTexts(dialog.getWindow().getDecorView());
    }

    /** Clicks a button of the dialog on screen. */
    static void dialogClick(String button) {
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
    }

    static String value(String query, String... args) {
        Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(query, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The device's media store, as far as the camera intent uses it: a scanned file keeps its own address. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The camera app: takes a picture into the file the capture intent names and returns RESULT_OK. */
    static Activity takePicture(Activity camera) throws IOException {
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        return AppStart.follow(camera);
    }
}
