/*
 * Shows the line items of one repair inspection, read from the local SQLite tables TRRepair and
 * TRRM2, and lets the user answer, quick-pass, mark N/A, replicate and view instructions for them,
 * then finish the inspection. onCreate reads the static repairId and filters from the intent,
 * builds the views, loads the header and asset info, and picks an action-topic spinner, a
 * page-range spinner or neither from session placements. refreshList turns the current spinner
 * choice into a query and feeds the resulting ids to the row adapter. Finishing goes through image
 * checks, answer checks and a confirm dialog, then commit, optional sync of updates and images, a
 * completion message and navigateAfterClose. The list position is cached under POSITION_KEY so it
 * can be restored after the user comes back from a line-item editor.
 */
package com.bratenix.ui.repair;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.AssetInfoLayout;
import com.bratenix.ui.HeaderLayout;
import com.bratenix.ui.LandingNewActivity;
import com.bratenix.ui.asset.EditAssetActivity;
import com.bratenix.ui.asset.MoveAssetActivity;
import com.bratenix.ui.asset.NewBlueIAssetActivity;
import com.bratenix.ui.asset.ReadOnlyAssetActivity;
import com.bratenix.ui.asset.ViewAssetsActivity;
import com.bratenix.ui.location.EditLocationActivity;

import app.db.option.ModelCallback;
import app.db.option.RowListener;
import app.db.option.TwoStepCallback;
import app.inspection.DatabaseHelper;
import app.auth.OperationResult;
import app.auth.ResultRepository;
import app.asset.AssetRecord;
import app.asset.AttachmentStore;
import app.asset.CommonHelper;
import app.asset.PAliasList;
import app.asset.AttachmentDao;
import app.asset.Placement;
import app.asset.RepairDetail;
import app.asset.RepairRecord;
import app.asset.RepairWorkOrders;
import app.asset.Translator;
import app.asset.TrsnStore;
import app.exec.impl.ThreadPoolTaskExecutor;
import handler.MainThreadExecutor;
import app.navigation.ActivitySwitcher;
import app.soap.SoapRequest;
import pdf.report.PdfReportBuilder;
import app.sync2.AssetQueryTask;
import app.sync2.MenuBuildTask;
import app.sync2.ReportData;
import app.sync2.ReportPdfTask;
import app.sync2.SyncController;
import app.ui.MessageDialog;
import app.ui.SyncActions;
import app.ui.list.NavigationHistory;
import app.ui.list.RepairDetailAdapter;
import app.ui.list.TallSpinnerAdapter;
import app.model.repair.ComplexRepairDetail;
import app.model.repair.EditLocation;
import app.ui.repair.SummaryPresenter;
import app.sync3.PhotoSendPresenter;
import app.upload.ImageUploader;
import widget.popup.action.ActionDialog;
import widget.popup.action.ActionMenuItem;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Serves as the callback target for the sync controller, image uploader, row adapter, SOAP request
 * and summary presenter. Many of the overridden methods below are therefore called by those
 * objects rather than by this class. Several fields are static, so a new instance sees the repair
 * id and filters left by the previous one until onCreate overwrites them from the intent extras.
 */
public class ViewRepairDetailListActivity extends AppCompatActivity implements SyncController.SyncListener, ImageUploader.UploadListener, RowListener, SoapRequest.SoapCallback, SummaryPresenter.SummaryView {
    public AlertDialog.Builder alertBuilder;
    private HashMap<String, Object> params;
    private ProgressDialog progressDialog;
    public RepairDetailAdapter itemAdapter;
    /**
     * Set from the "id" extra in onCreate and bound as the query argument in nearly every database
     * call below. Because it is static, it must be set before initViews, which already uses it for
     * isSiteInspection and setupCountMenu.
     */
    public static String repairId;
    private boolean isCreated = false;
    /**
     * Page size appended to the LIMIT clause in refreshList. loadCountSpinner rewrites it to
     * ceil(rows / 4), the last-range query sets it to that query's row count, and the
     * count-spinner listener resets it to pageCount before each refresh.
     */
    private String limitValue = "100";
    /**
     * Stays true until the first refreshList that finds rows restores the cached scroll position.
     * Later refreshes leave the scroll position where it is.
     */
    public boolean scrollToSelection = true;
    /**
     * Topic preselected in the action spinner when it is not blank; it is also passed to the
     * signature screen inside ComplexRepairDetail.
     */
    public static String action = "";
    /**
     * Description of the first row of the range last used. loadCountSpinner compares it with each
     * range key to preselect the matching range.
     */
    public static String lastDescr = "";
    public static String pendingRepairId;
    private boolean hasPendingSync = false;
    private boolean hasAssetInfo = false;
    /**
     * Cache key for the tapped row position. It is written before the line-item editor opens, read
     * by restoredPosition, and removed when leaving through home, back or the asset list.
     */
    private static final String POSITION_KEY = "LIPos";
    private boolean isPhysicalDisplay = false;
    private boolean isFirstLoad = true;
    private TextView statusText, assetTypeLabel, assetLabel, inspectionLabel;
    private ProgressBar dataTransferProgress;
    private LinearLayout dataTransferLayout;
    /**
     * Line ids in the order refreshList loaded them. The context menu indexes this array by list
     * position, so it must match the adapter's current contents.
     */
    private String[] itemIds;
    private boolean hasPartsReport = false;
    private boolean isInspectionClosed = false;
    /**
     * WOSTATUS of the repair. onResume re-enables row clicks and the context menu only when it is
     * known and not "2".
     */
    private String woStatus;
    /**
     * Number of unsent images captured when an image send starts, used as the denominator in the
     * "n / total" progress text.
     */
    private int pendingImageCount = 0;
    private LinearLayout dataTransferOverlay;
    private TextView dataTransferText;
    /**
     * Token returned by CommonHelper.lockOrientation and handed back to unlock it. Every dialog
     * stores its token here, so opening a second dialog before the first is closed replaces the
     * first token.
     */
    private int progressId;
    private String toolNumber, description;
    private String assetLink;
    public LinearLayout footer;
    private LinearLayout menuDisplay;
    private ActionDialog actionMenu;
    private ImageView calculateButton;
    /**
     * Index in the count spinner whose key matched lastDescr, set by loadCountSpinner and exposed
     * through getSelectedPosition.
     */
    public static int selectedPosition = 0;
    private String statusMessage;
    private String validationId, validationType;
    private EditLocation editLocation;
    /**
     * Makes openLineItemEditor start at most one editor activity per instance, even if several
     * taps arrive before finish takes effect.
     */
    private boolean started = false;
    private ImageView assetInfoButton, backButton, homeButton;
    private Spinner actionSpinner = null;
    private CheckBox naCheckBox = null;
    private TextView descLabel = null;
    private TextView resultLabel = null;
    private TextView detailsLabel = null;
    private ImageView reportButton = null;
    /**
     * Record of the repair being finished. It is assigned in confirmFinish and in
     * onActivityResult, and showCompletionMessage reads its asset id, so it must be set before
     * that method runs.
     */
    private RepairRecord inspection;
    private ListView repairList = null;
    private SyncController sender;
    public SummaryPresenter syncTask;
    private ProgressBar listProgress;
    private AssetInfoLayout assetInfoLayout;
    private boolean sortEnabled = false;
    private Boolean naAllowed = false;
    /**
     * First description of the chosen page range, used as the lower bound in the "DESCR >= ?"
     * queries of refreshList and passed on to the editors.
     */
    private String lastDescrFilter = "";
    /**
     * Parallel label and key arrays for the action spinner. Slot 0 holds the placeholder label
     * with key "-1", and each later slot holds one distinct ACTION value in both arrays.
     */
    private String[] actionKeys, actionValues;
    private Spinner countSpinner = null;
    private String pageCount = "";
    /**
     * Placeholder label for "no topic". refreshList compares the action spinner's selection with
     * it to decide whether to filter by ACTION. A non-empty setting "00420" replaces it in
     * initViews.
     */
    private String defaultAction = "Select Topic";

    /**
     * REQUEST_SIGN is an activity request code, while the MENU_ values are action-menu ids. They
     * share the value 1 without clashing because they are compared in different places.
     */
    private static final int
            REQUEST_SIGN = 1,
            MENU_CLOSE = 1,
            MENU_CLOSE_SIGN = 2,
            MENU_REPORT = 3,
            MENU_REPLICATE = 4,
            MENU_ASSET_INFO = 5,
            MENU_SPACER = 50,
            MENU_LOGOUT = 99;

    /**
     * Has the same value as REQUEST_SIGN; onActivityResult compares against REQUEST_SIGN.
     */
    public static final int REQUEST_SIGN_RESULT = 1;

    /**
     * Looks up each view only while its field is still null, so calling this again reuses the
     * existing references. It then applies captions and placement-driven visibility, and builds
     * the action menu through setupCountMenu. The menu must exist before the dismiss listener is
     * attached at the end, and repairId must already be set for the site-inspection checks.
     */
    private void initViews() {
        // Footer
        if (footer == null) {
            footer = (LinearLayout) findViewById(R.id.footer);
        }

        // CheckBox
        if (naCheckBox == null)
            naCheckBox = (CheckBox) findViewById(R.id.checkBoxActionNA);

        // Spinners
        if (actionSpinner == null)
            actionSpinner = (Spinner) findViewById(R.id.spinnerActions);

        if (countSpinner == null)
            countSpinner = (Spinner) findViewById(R.id.spinnerItemCount);

        // Labels
        if (descLabel == null)
            descLabel = (TextView) findViewById(R.id.textRDDESC);

        if (resultLabel == null)
            resultLabel = (TextView) findViewById(R.id.textRDRESULT);

        if (detailsLabel == null)
            detailsLabel = (TextView) findViewById(R.id.textRDDETAILS);

        // Buttons
        if (reportButton == null) {
            reportButton = (ImageView) findViewById(R.id.imgBtnRDReport);
            // The report button starts hidden and is shown further down only when the MobilePDF
            // placement label is "y".
            reportButton.setVisibility(View.GONE);
        }

        // ListViews
        if (repairList == null) {
            repairList = (ListView) findViewById(R.id.repairDetailList);
            // Row taps and long-press menus are wired here. loadWorkOrderInfo and onPause remove
            // them again, and onResume puts them back for repairs that are not closed.
            repairList.setDivider(getResources().getDrawable(R.drawable.transperent_color));
            repairList.setOnItemClickListener(new ItemClickListener());
            registerForContextMenu(repairList);
        }

        // ProgessBar
        if (listProgress == null)
            listProgress = (ProgressBar) findViewById(R.id.repairDetailProgress);

        if (calculateButton == null) {
            calculateButton = (ImageView) findViewById(R.id.ivCalculate);
        }

        if (dataTransferOverlay == null) {
            dataTransferOverlay = (LinearLayout) findViewById(R.id.LL_DataTransferOverlay);
        }
        if (dataTransferText == null) {
            dataTransferText = (TextView) findViewById(R.id.tvDataTransfer);
        }

        if (backButton == null) {
            backButton = findViewById(R.id.imgBtnRDBack);
        }
        if (homeButton == null) {
            homeButton = findViewById(R.id.imgBtnHome);
        }
        if (menuDisplay == null) {
            menuDisplay = (LinearLayout) findViewById(R.id.Menu_Display);
        }

        // Set captions
        descLabel.setText(CommonHelper.getSettingOrDefault("00182", "Descr"));
        // Each caption comes from a numbered setting, with the English text used when the setting
        // is empty.
        resultLabel.setText(CommonHelper.getSettingOrDefault("00114", "Result"));
        detailsLabel.setText(CommonHelper.getSettingOrDefault("00119", "Details"));
        naCheckBox.setText(CommonHelper.getSettingOrDefault("00409", "Mark N/A"));

        String a = CommonHelper.getSettingOrDefault("00420", "");
        // An empty setting keeps the built-in "Select Topic" placeholder.
        if (!a.equalsIgnoreCase("")) defaultAction = a;

        // Check if MobilePDF
        PAliasList aliasList = PDroidApp.getSessionManager();
        // A null placement leaves the report button hidden.
        Placement palias = aliasList.findByScreenAndField("All", "MobilePDF");
        if (palias != null && palias.getLabel().trim().equalsIgnoreCase("y")) {
            reportButton.setVisibility(View.VISIBLE);
        }

        // The replicate button appears only for site inspections, matching the MENU_REPLICATE
        // entry added in setupCountMenu.
        if (RepairRecord.isSiteInspection(repairId)) {
            findViewById(R.id.imgBtnRDSIReplicate).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.imgBtnRDSIReplicate).setVisibility(View.GONE);


        if (dataTransferLayout == null) {
            // Same view ids as dataTransferOverlay and dataTransferText. statusText therefore
            // writes into the same TextView that setProgressVisible fills.
            dataTransferLayout = (LinearLayout) findViewById(R.id.LL_DataTransferOverlay);
        }
        if (dataTransferProgress == null) {
            dataTransferProgress = (ProgressBar) findViewById(R.id.pbDataTransfer);
        }

        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.tvDataTransfer);
        }

        if (assetTypeLabel == null) {
            assetTypeLabel = (TextView) findViewById(R.id.textVRAsset);
        }

        if (inspectionLabel == null) {
            inspectionLabel = (TextView) findViewById(R.id.textVRWOInsp);
        }
        if (assetInfoLayout == null) {
            assetInfoLayout = (AssetInfoLayout) findViewById(R.id.rd_assetInfo);
        }
        if (assetInfoButton == null) {
            assetInfoButton = (ImageView) findViewById(R.id.imgBtnAssetInfo);
        }


        Placement assetLabelSet = aliasList.findByScreenAndField("All", "AddAsset");
        // A blank category falls back to "Asset"; otherwise the category text becomes the label.
        assetTypeLabel.setText(assetLabelSet.getCategory().trim().equalsIgnoreCase("") ? "Asset" : assetLabelSet.getCategory());

        assetLabelSet = aliasList.findByScreenAndField("All", "CanEditWO");
        // Uses the CanEditWO placement category as the inspection label, with "Inspection" when
        // the category is blank.
        inspectionLabel.setText(assetLabelSet.getCategory().trim().equalsIgnoreCase("") ? "Inspection" : assetLabelSet.getCategory());

        // Edit RepairDesc
        (findViewById(R.id.imgBtnEditDesc)).setVisibility(View.GONE);
        // The edit-description button was just hidden and is shown again only when EditRepairDesc
        // is "y".
        Placement cp = aliasList.findByScreenAndField("All", "EditRepairDesc");
        if (cp != null && cp.getLabel().trim().equalsIgnoreCase("y")) {
            (findViewById(R.id.imgBtnEditDesc)).setVisibility(View.VISIBLE);
        }

        cp = aliasList.findByScreenAndField("3P", "SortAction");
        // sortEnabled is passed to the RepairDetailAdapter constructor, so it only takes effect
        // when refreshList creates the adapter for the first time.
        if (cp != null && cp.getLabel().trim().equalsIgnoreCase("y")) {
            sortEnabled = true;
        }

        // Builds actionMenu and blocks until it is ready; the listener calls below depend on it.
        setupCountMenu();

        HeaderLayout headerLayout = (HeaderLayout) findViewById(R.id.rmain_menuheader);
        headerLayout.getMenu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu overlay is shown before the popup and hidden again by the dismiss
                // listener registered next.
                setMenuDisplayVisible(true);
                actionMenu.show(v);
            }
        });

        actionMenu.setDismissListener(new ActionDialog.DismissListener() {
            @Override
            public void onDismiss() {
                setMenuDisplayVisible(false);
            }
        });

    }

    /**
     * Returns the first word of the description and the IDDETAILS of the first unanswered line,
     * meaning a null or blank Result, sorted by DESCR. For example "3.2 Check brakes" gives
     * {"3.2", id}. It returns an empty array when there is no such line or the query throws.
     * Callers read both slots, and they only call it after hasUnansweredItems has found a row.
     */
    private String[] queryFirstUnanswered() {
        String[] result = {};
        DatabaseHelper helper = new DatabaseHelper(
                PDroidApp.getAppContext());
        SQLiteDatabase db = helper
                .getReadableDatabase();
        Cursor cur = null;
        try {
            cur = db.rawQuery("SELECT TRRepair.ID, TRRM2" +
                    ".Result, TRRM2.IDDETAILS, TRRM2.DESCR FROM " +
                    "TRRepair INNER JOIN TRRM2 ON TRRepair.ID = TRRM2.ID " +
                    "WHERE TRRepair.ID=? AND (TRRM2.Result IS NULL OR TRIM(TRRM2.Result)='') ORDER " +
                    "BY TRRM2.DESCR", new String[]{repairId});

            if (cur.moveToFirst()) {
                String descr = cur.getString(cur.getColumnIndex(
                        "DESCR"));
                // Only the text before the first space is kept; a description without spaces is
                // returned whole.
                if (descr.contains(" ")) {
                    descr = descr.substring(0, descr.indexOf(" "));
                }
                result = new String[]{descr, cur.getString(cur.getColumnIndex("IDDETAILS"))};
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cursor, database and helper are closed in finally so they are released on both the
            // success and exception paths. The other query methods follow the same pattern.
            if (cur != null) {
                cur.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }

            helper.close();
        }

        return result;
    }

    private String getValidationId() {
        return validationId;
    }

    /**
     * Clamps the cached row position to the list. A negative value gives 0, a value above
     * lastIndex gives lastIndex - 1, and anything else is returned unchanged. For example, cached
     * 12 with lastIndex 10 gives 9, and cached 4 gives 4.
     */
    private int restoredPosition(int lastIndex) {
        int index = PDroidApp.getCachedInt(POSITION_KEY);
        Log.i("PositionFromLI", String.valueOf(index));
        if (index < 0) return 0;
        if (index > lastIndex) return lastIndex - 1;
        return index;
    }

    private String getValidationType() {
        return validationType;
    }

    public static int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Fills the action spinner with the distinct ACTION values of this repair, led by the
     * placeholder. For example, actions "Electrical" and "Hydraulic" give labels [Select Topic,
     * Electrical, Hydraulic] and keys [-1, Electrical, Hydraulic]. When the query returns no rows
     * the spinner is left untouched, and onCreate then hides the N/A checkbox if the spinner is
     * GONE.
     */
    private void loadActionSpinner() {
        DatabaseHelper helper = new DatabaseHelper(
                PDroidApp.getAppContext());
        SQLiteDatabase db = helper
                .getReadableDatabase();
        Cursor cur = null;
        boolean hasActions = false;

        try {
            cur = db.rawQuery("SELECT DISTINCT TRRM2.Action AS ACTION " +
                    "FROM " +
                    "TRRepair " +
                    "INNER JOIN TRRM2 ON TRRepair.ID = TRRM2.ID " +
                    "WHERE TRRepair.ID=?", new String[]{repairId});

            if (cur.moveToFirst()) {
                hasActions = true;
                // Arrays are one longer than the row count so that slot 0 can hold the
                // placeholder.
                actionValues = new String[cur.getCount() + 1];
                actionValues[0] = defaultAction;

                actionKeys = new String[cur.getCount() + 1];
                actionKeys[0] = "-1";

                // The loop walks the cursor manually with moveToNext, starting from the row
                // moveToFirst selected.
                for (int i = 0; i < cur.getCount(); i++) {
                    actionValues[i + 1] = cur.getString(cur
                            .getColumnIndex("ACTION"));
                    actionKeys[i + 1] = cur.getString(cur
                            .getColumnIndex("ACTION"));
                    cur.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }

            helper.close();
        }

        if (hasActions) {
            TallSpinnerAdapter adapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout,
                    actionValues, actionKeys);

            // Preselects the placeholder unless the static action holds a non-blank topic carried
            // over from an earlier screen.
            int position = adapter.getPosition(defaultAction);
            if (action != null && action.trim().compareToIgnoreCase("") != 0) {
                position = adapter.getPosition(action);
            }
            // onCreate attaches the selection listener after this method returns and does not call
            // refreshList itself in this mode. The list is loaded when that listener reports a
            // selection.
            actionSpinner.setAdapter(adapter);
            actionSpinner.setSelection(position);
            actionSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-reads the three column captions, so the description caption uses setting "00101" rather
     * than the "00182" set in initViews. It then shows or hides the two close buttons and the N/A
     * checkbox from placements. The ActionList placement decides N/A: label "y" with category
     * "NoNA" hides the box, category "2" shows it with naAllowed true, any other category shows it
     * with naAllowed false, and any label other than "y" hides it.
     */
    private void updateActionVisibility() {
        // Setup labels
        TextView textV = (TextView) findViewById(R.id.textRDDESC);
        TextView textR = (TextView) findViewById(R.id.textRDRESULT);
        TextView textD = (TextView) findViewById(R.id.textRDDETAILS);
        textV.setText(CommonHelper.getSettingOrDefault("00101", "Descr"));
        textR.setText(CommonHelper.getSettingOrDefault("00114", "Result"));
        textD.setText(CommonHelper.getSettingOrDefault("00119", "Details"));

        PAliasList aliasList = PDroidApp.getSessionManager();
        if (aliasList != null) {
            Placement palias = aliasList.findByScreenAndField("All", "CanCLOSE");
            if (palias != null) {
                ImageView btnClose = (ImageView) findViewById(R.id.imgBtnRDClose);
                // A missing placement leaves the button at its layout visibility; "y" shows it and
                // any other label hides it.
                if (palias.getLabel().compareToIgnoreCase("y") == 0) {
                    btnClose.setVisibility(View.VISIBLE);
                } else {
                    btnClose.setVisibility(View.GONE);
                }
            }

            palias = aliasList.findByScreenAndField("All", "CanCLOSES");
            if (palias != null) {
                ImageView btnCloses = (ImageView) findViewById(R.id.imgBtnRDCloseSign);
                if (palias.getLabel().compareToIgnoreCase("y") == 0) {
                    btnCloses.setVisibility(View.VISIBLE);
                } else {
                    btnCloses.setVisibility(View.GONE);
                }
            }

            palias = aliasList.findByScreenAndField("PDroid", "ActionList");
            if (palias.getLabel().compareToIgnoreCase("y") == 0) {
                if (palias.getCategory().trim().equalsIgnoreCase("NoNA")) {
                    naCheckBox.setVisibility(View.GONE);
                } else if (palias.getCategory().trim().equalsIgnoreCase("2")) {
                    naCheckBox.setVisibility(View.VISIBLE);
                    naAllowed = true;
                } else {
                    naCheckBox.setVisibility(View.VISIBLE);
                    naAllowed = false;
                }
            } else {
                naCheckBox.setVisibility(View.GONE);
                naAllowed = false;
            }
        }
    }

    /**
     * Fills the header from one joined row of TRRepair, MASSET and TRNames, with the asset status
     * from a left join. The asset line reads "LabelCode - ToolNumber - STATUS", for example ":
     * A100 - T7 - ACTIVE". The work-order line reads ": WO123 (task)". toolNumber and description
     * are kept for the PDF file name built in clickReport.
     */
    private void loadAssetInfo() {
        DatabaseHelper helper = new DatabaseHelper(
                PDroidApp.getAppContext());
        SQLiteDatabase db = helper
                .getReadableDatabase();
        Cursor cursor = null;
        assetLabel = (TextView) findViewById(R.id.textVRAssetLabelCode);

        TextView textD = (TextView) findViewById(R.id.textVRWODesc);
        TextView textWO = (TextView) findViewById(R.id.textVRWONumTask);
        TextView textI = (TextView) findViewById(R.id.textVRWOInspector);

        try {
            cursor = db.rawQuery("SELECT  " +
                    "    MASSET.ASSET AS LabelCode," +
                    "    MASSET.TOOLNUM AS ToolNumber, " +
                    "    TRRepair.DESCR AS Descr, " +
                    "    TRRepair.WORKORDER AS WorkOrder, " +
                    "    TRRepair.WORKDONE AS Task, " +
                    "    TRRepair.Employee AS EmployeeID, " +
                    "    TRNames.Names AS Employee, " +
                    "    MASSETST.MSTATUS AS Status " +
                    "FROM TRRepair, MASSET, TRNames " +
                    "   LEFT JOIN MASSETST ON " +
                    "    MAsset.AUDIT = MASSETST.MID " +
                    "   WHERE TRRepair.ASSET = MASSET.ASSET " +
                    "    AND TRRepair.EMPLOYEE = TRNames.ID " +
                    "    AND TRRepair.ID=?", new String[]{repairId});

            if (cursor.moveToFirst()) {

                String assetLabelName = cursor.getString(cursor.getColumnIndex("LabelCode")).trim() + " - " +
                        cursor.getString(cursor.getColumnIndex("ToolNumber")).trim() + " - " +
                        cursor.getString(cursor.getColumnIndex("Status")).toUpperCase();

                assetLabel.setText(String.format(": %1$s", assetLabelName));
                textD.setText(cursor.getString(cursor.getColumnIndex("Descr")).trim());
                toolNumber = cursor.getString(cursor.getColumnIndex("ToolNumber")).trim();
                description = cursor.getString(cursor.getColumnIndex("Descr")).trim();
                TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
                // Forces the description to a single line ending in an ellipsis, so a long
                // description does not push the other header rows down.
                textD.setSingleLine();
                textD.setEllipsize(end);

                String inspectionNumber = cursor.getString(cursor.getColumnIndex("WorkOrder")).trim() + " (" + cursor.getString(cursor.getColumnIndex("Task")) + ")";
                textWO.setText(String.format(": %1$s", inspectionNumber));
                textI.setText(cursor.getString(cursor.getColumnIndex("Employee")).trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
            helper.close();
        }
    }

    /**
     * Builds the page-range spinner when the repair has more than 8 line items. The page size is
     * ceil(rows / 4), and each range's key is the DESCR of its first row. Row counts from 10 to
     * 100, and row counts divisible by 3, get an "All" entry in front. Traced for 20 rows: page
     * size 5 gives [All, 1 - 5, 6 - 10, 11 - 15, 16+], keyed by the descriptions of rows 0, 5, 10
     * and 15. With 8 or fewer rows the spinner is hidden.
     */
    public void loadCountSpinner() {
        int max = 0, counter = 1;
        String[] strListArray = null;
        String[] detailsArray = null;

        DatabaseHelper helper = new DatabaseHelper(
                PDroidApp.getAppContext());
        SQLiteDatabase db = helper
                .getReadableDatabase();
        Cursor localizer = null;
        double counterIndex;
        int currentIndex = 0;
        int rowCount = 0;
        int positionIndex = -1;
        boolean hasActions = false;

        Log.e("loadPageCOuntID", repairId);
        try {
            localizer = db.rawQuery("SELECT TRRM2.DESCR FROM TRRM2 WHERE TRRM2.ID=? ORDER BY DESCR", new String[]{repairId});

            if (localizer.moveToFirst()) {
                rowCount = localizer.getCount();
                // Eight or fewer items get no spinner; hasActions stays false and the spinner is
                // set to GONE below.
                if (rowCount > 8) {
                    hasActions = true;
                    double itemCount = (double) rowCount / 4;
                    double listCount = Math.ceil(itemCount);
                    // The rounded page size goes into both pageCount and limitValue. For example,
                    // 9 rows gives ceil(2.25) = 3.
                    pageCount = limitValue = new DecimalFormat("#").format(listCount);

                    strListArray = new String[4];
                    detailsArray = new String[4];

                    // Traced for 9 rows: divisible by 3, so "All" is added and max stays 3. The
                    // loop then yields [All, 1 - 3, 4 - 6, 7 - 9] without an open-ended entry,
                    // because the "+" label is only written at index 4 when "All" is present.
                    boolean isEvenNumber = ((double) rowCount % 3) == 0;
                    if (isEvenNumber) {
                        // A count divisible by three gets the All option.
                        strListArray[0] = "All";
                        detailsArray[0] = "-1";
                        currentIndex = 1;
                    }

                    max = 3;

                    // Counts from 10 to 100 enlarge the arrays to five, always lead with "All",
                    // and fill indexes 1 to 4. This replaces any arrays created just above.
                    if ((double) rowCount > 9 && (double) rowCount <= 100) {
                        strListArray = new String[5];
                        detailsArray = new String[5];
                        strListArray[0] = "All";
                        detailsArray[0] = "-1";
                        max = 4;
                        currentIndex = 1;
                    }

                    // Load lookup list.
                    for (int i = currentIndex; i <= max; i++) {
                        // counterIndex is the end of the range. Except on the first pass, counter
                        // is first moved to the start of the next range, which is the previous end
                        // plus one. For 20 rows the second pass gives counter 6 and end 10, and
                        // the cursor moves to row 5, the first row of that range.
                        counterIndex = (listCount + (counter - 1));
                        if (counter != 1) {
                            counter++;
                            counterIndex++;

                            localizer.moveToPosition(Integer.parseInt(new DecimalFormat("#").format(counter - 1)));

                        } else {
                            localizer.moveToPosition(Integer.parseInt(new DecimalFormat("#").format(counter - 1)));
                        }

                        // The final slot is written as "start+" with no end, so the last range
                        // takes every remaining row. refreshList matches this by running its
                        // last-position query without a LIMIT.
                        if ((currentIndex == 1 && i == 4) || (currentIndex == 0 && i == 3)) { // The last range is open-ended.
                            strListArray[i] = new DecimalFormat("#").format(counter) + "+";
                        } else {
                            strListArray[i] = new DecimalFormat("#").format(counter) + " - " + new DecimalFormat("#").format(counterIndex);
                        }

                        detailsArray[i] = localizer.getString(localizer.getColumnIndex(
                                "DESCR"));

                        // When the range key equals the carried-over lastDescr, that range is
                        // remembered so it can be preselected instead of "All".
                        if (lastDescr != null && lastDescr.trim().equalsIgnoreCase(detailsArray[i])) {
                            selectedPosition = i;
                            positionIndex = i;
                        }

                        counter = (int) counterIndex;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (localizer != null) {
                localizer.close();
            }

            if (db != null && db.isOpen()) {
                db.close();
            }
            helper.close();
        }

        if (hasActions) {
            TallSpinnerAdapter adapter = new TallSpinnerAdapter(PDroidApp.getAppContext(),
                    R.layout.tall_spinner_layout, strListArray, detailsArray);

            // Preference order is the range matched by lastDescr, then "All", then index 0 when
            // there is no "All" entry and getPosition gives a negative index.
            int allOption = adapter.getPosition("All");
            if (positionIndex >= 0) {
                allOption = positionIndex;
            }
            if (allOption < 0)
                allOption = 0;

            countSpinner.setAdapter(adapter);
            countSpinner.setSelection(allOption);
            countSpinner.setVisibility(View.VISIBLE);
        } else {
            countSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Shows RTYPE, NEW and WOSTATUS for the repair and returns its ASSET id, or "" when the row is
     * missing. A non-empty asset id also sets validationId to the asset's name for the SOAP
     * grading request. A status of "2" marks the inspection closed: the close, sign and replicate
     * buttons are hidden and row taps and long presses are disabled.
     */
    public String loadWorkOrderInfo() {
        DatabaseHelper helper = new DatabaseHelper(
                PDroidApp.getAppContext());
        SQLiteDatabase db = helper
                .getReadableDatabase();
        Cursor cursorWO = null;

        TextView textRTYPE = (TextView) findViewById(R.id.textWOInfoDetailsRTYPE);
        TextView textNew = (TextView) findViewById(R.id.textWOInfoDetailsNEW);
        TextView textStatus = (TextView) findViewById(R.id.textWOInfoDetailsSTATUS);

        String a = "";

        try {
            cursorWO = db
                    .rawQuery("SELECT TRRepair.ID AS _id," +
                            " TRRepair.DESCR AS Descr," +
                            " TRRepair.WORKORDER as WorkOrder," +
                            " TRNAMES.NAMES AS EmpName," +
                            " TRRepair.NEW AS NEW," +
                            " TRRepair.RTYPE AS RTYPE," +
                            " TRRepair.PWOSTATUS AS WOSTATUS," +
                            " TRRepair.ASSET AS ASSET" +
                            " FROM " +
                            "TRRepair" +
                            " INNER JOIN TRNAMES ON TRNAMES.ID = TRRepair.EMPLOYEE" +
                            " WHERE TRRepair.ID = ?", new String[]{repairId});
            a = "";
            if (cursorWO.moveToFirst()) {
                a = cursorWO.getString(cursorWO.getColumnIndex("ASSET"));
                textRTYPE.setText(cursorWO.getString(cursorWO.getColumnIndex("RTYPE")));
                textNew.setText(cursorWO.getString(cursorWO.getColumnIndex("NEW")));
                textStatus.setText(cursorWO.getString(cursorWO.getColumnIndex("WOSTATUS")));
                woStatus = cursorWO.getString(cursorWO.getColumnIndex("WOSTATUS"));

                if (textStatus.getText().toString().compareToIgnoreCase("2") == 0) {
                    isInspectionClosed = true;
                    ImageView _btnClose = (ImageView) findViewById(R.id.imgBtnRDClose);
                    ImageView _btnCloses = (ImageView) findViewById(R.id.imgBtnRDCloseSign);
                    ImageView _btnSIReplicate = (ImageView) findViewById(R.id.imgBtnRDSIReplicate);
                    _btnSIReplicate.setVisibility(View.GONE);
                    _btnClose.setVisibility(View.GONE);
                    _btnCloses.setVisibility(View.GONE);

                    // Detaching the click listener and context menu leaves a closed inspection
                    // read-only. onResume leaves them detached because woStatus equals "2".
                    repairList.setOnItemClickListener(null);
                    unregisterForContextMenu(repairList);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursorWO != null) {
                cursorWO.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
            helper.close();
        }

        if (!a.equalsIgnoreCase("")) {
            AssetRecord assetRecord = new AssetRecord(a);
            setValidationId(assetRecord.getAssetName());
        }

        return a;
    }

    /**
     * Asks before marking every item under the given topic as N/A. OK runs updateNaResults with
     * the naAllowed mode and refreshes the list only if that reports success. Both buttons unlock
     * orientation with the token saved in progressId.
     */
    public void confirmMarkNa(final String strAction) {
        progressId = CommonHelper.lockOrientation(this, true, 0);
        MessageDialog dialog = new MessageDialog(ViewRepairDetailListActivity.this, "",
                CommonHelper.getSettingOrDefault("00410", "Are you sure you wish to mark items under this topic as 'N/A'?"));
        dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                if (new ResultRepository(PDroidApp.getAppContext(), repairId).updateNaResults(repairId, strAction, naAllowed)) {
                    refreshList();
                }
                dlg.dismiss();
                CommonHelper.lockOrientation(ViewRepairDetailListActivity.this, false, progressId);
            }
        });
        dialog.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                CommonHelper.lockOrientation(ViewRepairDetailListActivity.this, false, progressId);
            }
        });
        dialog.show();
    }

    /**
     * Blocks finishing when all items must be answered. GOTO ITEM opens the editor on the first
     * unanswered line found by queryFirstUnanswered, and OK just closes the dialog. The dialog is
     * skipped if the activity is already finishing.
     */
    private void showAnswerAllDialog() {
        progressId = CommonHelper.lockOrientation(this, true, 0);
        final String[] unanswered = queryFirstUnanswered();
        MessageDialog dialog = new MessageDialog(ViewRepairDetailListActivity.this, "",
                CommonHelper.getSettingOrDefault("00408", "Please answer ALL line items. ") + "(item: '" + unanswered[0] + "')");
        dialog.setNegativeButton(CommonHelper.getSettingOrDefault("00439", "GOTO ITEM"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                CommonHelper.lockOrientation(ViewRepairDetailListActivity.this, false, progressId);
                openLineItemEditor(unanswered[1], repairId);
                dlg.dismiss();
            }
        });
        dialog.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                CommonHelper.lockOrientation(ViewRepairDetailListActivity.this, false, progressId);
                dlg.dismiss();
            }
        });
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Reports the first line still lacking a required image, or a required signature when
     * isSignature is true, adding "(item: 'x')" to the message.
     */
    private void showMissingImageDialog(String item, boolean isSignature) {
        progressId = CommonHelper.lockOrientation(this, true, 0);
        String imageMessage = CommonHelper.getSettingOrDefault("00407", "Required images is missing.");
        String message = isSignature ? CommonHelper.getSettingOrDefault("00630", "Required signature is missing.") : imageMessage;
        MessageDialog dialog = new MessageDialog(ViewRepairDetailListActivity.this, "", message + "(item: '" + item + "')");
        dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                CommonHelper.lockOrientation(ViewRepairDetailListActivity.this, false, progressId);
                dlg.dismiss();
            }
        });
        if (!isFinishing()) {
            dialog.show();
        }
    }

    private String getPageCount() {
        return pageCount;
    }

    /**
     * Maps column 0 to column 1 of each classification row for the SOAP answers, keeping row
     * order. A repeated key keeps the last row's value, and null rows give an empty map.
     */
    private LinkedHashMap<String, String> loadRecordsAnswers() {
        LinkedHashMap<String, String> answers = new LinkedHashMap<>();
        String[][] rows = RepairDetail.loadClassifications(repairId, null);
        if (rows != null) {
            for (String[] row : rows) {
                answers.put(row[0], row[1]);
            }
        }
        return answers;
    }

    /**
     * Sends the finished inspection. When NoASP is "y" and PSSPics is "n", the summary presenter
     * does the work and reports through showHeader, showImage and showDetail. Otherwise a
     * SyncController reports through onStarted, onProgress and onFinished; PSSPics "Y" forces a
     * fetch and sends an update request, while other values use SyncController.startUpdate.
     */
    private void syncUpdates() {
        if (usePresenterSync()) {
            syncTask.loadSummary();
        } else {
            sender = new SyncController(this, SyncController.Stage.ViewRepairDetail, progressId, this);
            if (PDroidApp.getSessionManager().findByScreenAndField("Wireless", "PSSPics").getLabel().trim().equalsIgnoreCase("Y")) {
                sender.setForceFetch(true);
                sender.startRequest(SyncController.RequestType.SEND_UPDATE);
            } else {
                SyncController.startUpdate(sender);
            }
        }
    }

    /**
     * Formats each grading result as a name line plus an optional status line, with a blank line
     * between entries. For example, {{"A","Pass"},{"B"}} gives the name and status of A, an empty
     * line, then only the name of B.
     */
    private void showValidationResults(String[][] results) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < results.length; i++) {
            builder.append(String.format(getResources().getString(R.string.dfo_response_name), results[i][0]));
            builder.append("\n");
            if (results[i].length > 1) {
                builder.append(String.format(getResources().getString(R.string.dfo_response_status), results[i][1]));
            }
            if (i != results.length - 1) {
                builder.append("\n\n");
            }
        }
        Dialog dialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(CommonHelper.getSettingOrDefault("00443", "Validation Results"))
                .setMessage(builder.toString())
                .setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.dismiss();
                    }
                }).create();
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Builds a one-button dialog without showing it; a null title becomes an empty string.
     */
    private AlertDialog buildMessageDialog(String title, String message) {
        return new AlertDialog.Builder(this, R.style.AlertDialog_Dark_Theme)
                .setTitle(title == null ? "" : title)
                .setMessage(message)
                .setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.dismiss();
                    }
                }).create();
    }

    /**
     * Shows an OK-only message while orientation is locked. With navigateAfter true, OK also
     * leaves the screen through navigateAfterClose, which is how the completion and failure
     * messages exit.
     */
    private void showMessageDialog(String message, final boolean navigateAfter) {
        progressId = CommonHelper.lockOrientation(this, true, 0);
        MessageDialog dialog = new MessageDialog(ViewRepairDetailListActivity.this, "", message);
        dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                CommonHelper.lockOrientation(ViewRepairDetailListActivity.this, false, progressId);
                if (navigateAfter) {
                    navigateAfterClose();
                }
            }
        });
        dialog.show();
    }

    /**
     * Offers to list the other open inspections. OK finishes this screen and opens
     * ViewRepairActivity with a parentLink. In asset-link mode, a linked asset with a lookup uses
     * AssetRecord.getAssetLink; every other case uses the repair's own asset id. Cancel leaves the
     * screen through navigateAfterClose when navigateOnCancel is set.
     */
    private void showLinkedInspectionsDialog(String message, final boolean navigateOnCancel, final boolean isAssetLink) {
        progressId = CommonHelper.lockOrientation(this, true, 0);
        MessageDialog dialog = new MessageDialog(ViewRepairDetailListActivity.this, "", message);
        dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                CommonHelper.lockOrientation(ViewRepairDetailListActivity.this, false, progressId);
                RepairRecord record = new RepairRecord(repairId);
                String parentLink;
                if (isAssetLink) {
                    if (AssetRecord.isLinked(record.getAssetId())) {
                        parentLink = record.getAssetId();
                        if (AssetRecord.hasAssetLookup(record.getAssetId())) {
                            parentLink = AssetRecord.getAssetLink(record.getAssetId());
                        }
                    } else {
                        parentLink = record.getAssetId();
                    }
                } else {
                    parentLink = record.getAssetId();
                }
                PDroidApp.unregisterActivity(ViewRepairDetailListActivity.this);
                finish();
                Intent intent = new Intent(PDroidApp.getAppContext(), ViewRepairActivity.class);
                intent.putExtra("parentLink", parentLink);
                intent.putExtra("isAssetLink", true);
                startActivity(intent);
            }
        });
        dialog.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                CommonHelper.lockOrientation(ViewRepairDetailListActivity.this, false, progressId);
                if (navigateOnCancel) {
                    navigateAfterClose();
                }
            }
        });
        dialog.show();
    }

    /**
     * Warns that at least one item is unanswered and names the first one. Continue goes on to the
     * signed or plain finish confirmation, GOTO ITEM opens that line in the editor, and Cancel
     * stays on the list.
     */
    private void confirmUnansweredFinish(final String id, final boolean withSignature) {
        progressId = CommonHelper.lockOrientation(this, true, 0);
        final String[] unanswered = queryFirstUnanswered();
        MessageDialog dialog = new MessageDialog(ViewRepairDetailListActivity.this, "",
                CommonHelper.getSettingOrDefault("00159", "At least one item is not answered.  Continue with FINISH?") + "( '" + unanswered[0] + "')");
        dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00053", "Continue"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                if (withSignature) {
                    confirmSignFinish();
                } else {
                    confirmFinish(id);
                }
                dlg.dismiss();
                CommonHelper.lockOrientation(ViewRepairDetailListActivity.this, false, progressId);
            }
        });
        dialog.setNegativeButton(CommonHelper.getSettingOrDefault("00439", "GOTO ITEM"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                CommonHelper.lockOrientation(ViewRepairDetailListActivity.this, false, progressId);
                openLineItemEditor(unanswered[1], repairId);
                dlg.dismiss();
            }
        });
        dialog.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                CommonHelper.lockOrientation(ViewRepairDetailListActivity.this, false, progressId);
                dlg.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows or hides the full-screen transfer overlay. Setting it clickable while visible makes it
     * take the touches, so the list underneath cannot be used during a transfer. The message is
     * only replaced when showing.
     */
    private void setProgressVisible(boolean visible, String message) {
        if (visible) {
            dataTransferOverlay.setVisibility(View.VISIBLE);
            dataTransferOverlay.setClickable(true);
            dataTransferText.setTextColor(ContextCompat.getColor(this, R.color.theme_white));
            dataTransferText.setText(message);
        } else {
            dataTransferOverlay.setVisibility(View.GONE);
            dataTransferOverlay.setClickable(false);
        }
    }

    /**
     * Walks the view tree depth first from onDestroy. It clears each background drawable's
     * callback, then empties every ViewGroup after its children have been processed; a removal
     * that throws is ignored.
     */
    private void releaseViewTree(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                releaseViewTree(group.getChildAt(i));
            }
            try {
                group.removeAllViews();
            } catch (Exception e) {
                // Views that cannot be removed are left in place.
            }
        }
    }

    private void setValidationId(String validationId) {
        this.validationId = validationId;
    }

    private void navigateAfterClose() {
        Placement afterClose = PDroidApp.getSessionManager().findByScreenAndField("All", "AfterClose");
        if (isPhysicalDisplay) {
            finish();
        } else if (afterClose.getLabel().trim().equalsIgnoreCase("Y")) {
            if (afterClose.getCategory().trim().equalsIgnoreCase("Home")) {
                clickHome(null);
            } else if (afterClose.getCategory().trim().equalsIgnoreCase("Todo")) {
                clickBack(null);
            } else if (afterClose.getCategory().trim().equalsIgnoreCase("AssetList")) {
                PDroidApp.removeCachedValue(POSITION_KEY);
                PDroidApp.unregisterActivity(this);
                ActivitySwitcher.launch(ViewAssetsActivity.class);
                progressDialog = ActivitySwitcher.showProgress();
            } else {
                clickBack(null);
            }
        } else {
            clickBack(null);
        }
    }

    private void setValidationType(String validationType) {
        this.validationType = validationType;
    }

    /**
     * Decides which confirmation precedes finishing. With no unanswered items it goes straight to
     * the signed or plain confirmation. With unanswered items, MustLIMsg "y" blocks with the
     * answer-all dialog. Otherwise SkipLIMsg "y" shows the unanswered warning first, and a missing
     * SkipLIMsg or any other value goes straight to confirmation.
     */
    private void checkItemsBeforeClose(boolean withSignature) {
        if (hasUnansweredItems(repairId)) {
            PAliasList aliasList = PDroidApp.getSessionManager();
            Placement mustAnswer = aliasList.findByScreenAndField("All", "MustLIMsg");
            boolean proceed = false;
            if (mustAnswer != null && mustAnswer.getLabel().equalsIgnoreCase("y")) {
                showAnswerAllDialog();
            } else {
                proceed = true;
            }
            if (proceed) {
                Placement skipMessage = aliasList.findByScreenAndField("All", "SkipLIMsg");
                if (skipMessage != null) {
                    if (skipMessage.getLabel().equalsIgnoreCase("y")) {
                        confirmUnansweredFinish(repairId, withSignature);
                    } else if (withSignature) {
                        confirmSignFinish();
                    } else {
                        confirmFinish(repairId);
                    }
                } else if (withSignature) {
                    confirmSignFinish();
                } else {
                    confirmFinish(repairId);
                }
            }
        } else if (withSignature) {
            confirmSignFinish();
        } else {
            confirmFinish(repairId);
        }
    }

    /**
     * Shows the completion text in statusMessage, then leaves the screen. If linked-inspection
     * display is enabled and the asset, or its linked assets in asset-link mode, still has open
     * inspections, the text gains two extra lines. When viewing linked inspections is also
     * enabled, the user is then asked whether to open them. It reads inspection.getAssetId, so
     * inspection must have been set by confirmFinish or onActivityResult.
     */
    private void showCompletionMessage() {
        if (RepairRecord.isLinkActionEnabled(RepairRecord.InspectionAction.SHOW_LINK_INSP)) {
            boolean hasOpenInspections;
            boolean isAssetLink;
            if (AssetRecord.canPerform(AssetRecord.AssetAction.ASSET_LINK)) {
                hasOpenInspections = RepairRecord.hasOpenRepairForAssets(inspection.getAssetId());
                isAssetLink = true;
            } else {
                hasOpenInspections = RepairRecord.hasOpenRepairForAsset(inspection.getAssetId());
                isAssetLink = false;
            }
            if (hasOpenInspections) {
                if (RepairRecord.isLinkActionEnabled(RepairRecord.InspectionAction.VIEW_LINK_INSP)) {
                    statusMessage = statusMessage + "\n" + CommonHelper.getSettingOrDefault("00502", "NOTE: There are other open inspections for this asset link.");
                    statusMessage = statusMessage + "\n" + CommonHelper.getSettingOrDefault("00501", "Do you wish to view these inspections?");
                    showLinkedInspectionsDialog(statusMessage, true, isAssetLink);
                } else {
                    showMessageDialog(statusMessage, true);
                }
            } else {
                showMessageDialog(statusMessage, true);
            }
        } else {
            showMessageDialog(statusMessage, true);
        }
    }

    /**
     * Controls whether a replicated non-site line copies its description as editable (placement
     * 3P/EditDesc).
     */
    private boolean isEditDescEnabled() {
        return PDroidApp.getSessionManager().findByScreenAndField("3P", "EditDesc").getLabel().compareToIgnoreCase("y") == 0;
    }

    /**
     * True when any line of the current repair has a null or blank Result. The query binds the
     * repairId field.
     */
    private boolean hasUnansweredItems(String id) {
        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        boolean hasUnanswered = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT TRRepair.ID, TRRM2.Result FROM TRRepair INNER JOIN TRRM2 ON TRRepair.ID = TRRM2.ID WHERE TRRepair.ID=? AND (TRRM2.Result IS NULL OR TRIM(TRRM2.Result)='')",
                    new String[]{repairId});
            // moveToFirst is true exactly when at least one row matched, so no row count is
            // needed.
            hasUnanswered = cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            helper.close();
        }
        return hasUnanswered;
    }

    /**
     * Runs on every resume and shows the calculate button when LI/Calculate is "y" and the
     * inspection is not closed. Category "*" loads this repair's template and takes the inspection
     * type from its footer. Any other category is a template name whose table rows map a repair id
     * in column 0 to a type in column 1; the first row matching this repairId wins.
     */
    private void checkPendingInspect() {
        Placement calculate = PAliasList.getInstance().findByScreenAndField("LI", "Calculate");
        if (calculate.matchesLabel("y") && !isInspectionClosed) {
            String category = calculate.getCategory();
            if (category.trim().equals("*")) {
                RepairRecord.loadTemplateName(repairId, new ModelCallback() {
                    @Override
                    public void onModel(ReportData data) {
                        if (data.isEnabled()) {
                            calculateButton.setVisibility(View.VISIBLE);
                            setValidationType(data.getFooter());
                        }
                    }
                });
            } else {
                RepairRecord.loadTemplatesByName(category, new ModelCallback() {
                    @Override
                    public void onModel(ReportData data) {
                        if (data.isEnabled()) {
                            for (String[] row : data.getTable()) {
                                // Ids are compared after trimming both sides, so padding in the
                                // table does not stop the match.
                                if (row[0].trim().equals(repairId.trim())) {
                                    calculateButton.setVisibility(View.VISIBLE);
                                    setValidationType(row[1]);
                                    return;
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Used when TrsnStore reports a version below isVersionAtLeast741. It finds the first starred
     * line, meaning a DESCR containing "*", that has no attachment other than type "D" joined on
     * IDDETAILS, and returns the first word of its description or "". SQLite sorts NULL first in
     * ascending order, so the first row has a null Type whenever any starred line has no
     * attachment. When isVersionAtLeast740 holds and nothing was found, the same check is repeated
     * joining on PDAID.
     */
    private String findMissingImageItem(String id) {
        String item = "";
        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        Boolean found = Boolean.FALSE;
        Boolean usesPdaId = TrsnStore.getInstance().isVersionAtLeast740() ? Boolean.TRUE : found;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT TRAttach.Type, TRRM2.Descr, TRRM2.ID FROM TRRM2 LEFT JOIN TRAttach ON TRRM2.IDDETAILS = TRAttach.RecID WHERE ((TRAttach.Type Is Null Or TRAttach.Type='D') AND (TRRM2.Descr Like '%*%') AND (TRRM2.ID=?)) ORDER BY TRAttach.Type",
                    new String[]{id});
            // A first row with Type "D" means every matched starred line has a "D" attachment, so
            // nothing is reported missing.
            if (cursor.moveToFirst() && cursor.isNull(cursor.getColumnIndex("TYPE"))) {
                found = Boolean.TRUE;
                item = cursor.getString(cursor.getColumnIndex("DESCR"));
                if (item.contains(" ")) {
                    item = item.substring(0, item.indexOf(" "));
                }
            }
            if (!found && usesPdaId) {
                cursor = db.rawQuery("SELECT TRAttach.Type, TRRM2.Descr, TRRM2.ID FROM TRRM2 LEFT JOIN TRAttach ON TRRM2.PDAID = TRAttach.RecID WHERE ((TRAttach.Type Is Null Or TRAttach.Type='D') AND (TRRM2.Descr Like '%*%') AND (TRRM2.ID=?)) ORDER BY TRAttach.Type",
                        new String[]{id});
                if (cursor.moveToFirst() && cursor.isNull(cursor.getColumnIndex("TYPE"))) {
                    item = cursor.getString(cursor.getColumnIndex("DESCR"));
                    if (item.contains(" ")) {
                        item = item.substring(0, item.indexOf(" "));
                    }
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            helper.close();
        }
        return item;
    }

    /**
     * Returns TRUE and shows a dialog when a required image or signature is missing; clickClose
     * and clickCloseSign only continue on FALSE. On isVersionAtLeast741 it checks each row from
     * loadRequiredImageItems with hasImage, using PDAID as a second key when isVersionAtLeast740
     * holds. The first missing row decides the dialog: a result starting with "signature" gives
     * the signature wording. Older versions use findMissingImageItem.
     */
    private Boolean checkOpenInspection(String id) {
        Boolean missing = Boolean.FALSE;
        String item;
        if (TrsnStore.getInstance().isVersionAtLeast741()) {
            boolean usesPdaId = TrsnStore.getInstance().isVersionAtLeast740();
            String[][] rows = loadRequiredImageItems(id);
            if (rows != null) {
                for (int i = 0; i < rows.length; i++) {
                    if (!hasImage(rows[i][0], usesPdaId ? rows[i][3] : "")) {
                        item = rows[i][1];
                        if (item.contains(" ")) {
                            item = item.substring(0, item.indexOf(" "));
                        }
                        // Column 2 is the "true"/"false" signature flag set by
                        // loadRequiredImageItems.
                        if (rows[i][2].equalsIgnoreCase("true")) {
                            showMissingImageDialog(item, true);
                            return !item.equalsIgnoreCase("") ? Boolean.TRUE : missing;
                        }
                        showMissingImageDialog(item, false);
                        return !item.equalsIgnoreCase("") ? Boolean.TRUE : missing;
                    }
                }
            }
            item = "";
        } else {
            item = findMissingImageItem(id);
            if (!item.equalsIgnoreCase("")) {
                showMissingImageDialog(item, false);
            }
        }
        return !item.equalsIgnoreCase("") ? Boolean.TRUE : missing;
    }

    /**
     * TRUE when an attachment row of type null or "D" has RecID equal to the line's IDDETAILS. If
     * none is found and a PDAID is supplied, it retries with that id. An empty pdaId skips the
     * retry, which is how older versions call it.
     */
    private Boolean hasImage(String id, String pdaId) {
        Boolean found = Boolean.FALSE;
        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT TRRM2.Descr FROM TRRM2 LEFT JOIN TRAttach ON TRRM2.IDDETAILS = TRAttach.RecID WHERE (TRAttach.Type Is Null Or TRAttach.Type='D') AND TRAttach.RecID=?",
                new String[]{id});
        if (cursor.moveToFirst()) {
            found = Boolean.TRUE;
        }
        if (!found && pdaId != null && !pdaId.isEmpty()) {
            cursor = db.rawQuery("SELECT TRRM2.Descr FROM TRRM2 LEFT JOIN TRAttach ON TRRM2.PDAID = TRAttach.RecID WHERE (TRAttach.Type Is Null Or TRAttach.Type='D') AND TRAttach.RecID=?",
                    new String[]{pdaId});
            if (cursor.moveToFirst()) {
                found = Boolean.TRUE;
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        if (db.isOpen()) {
            db.close();
        }
        helper.close();
        return found;
    }

    /**
     * Guards onCreate: with no TRRM2 rows for this repair, the screen only shows a message and
     * leaves.
     */
    private boolean hasLineItems() {
        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        boolean hasItems = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT TRRepair.ID FROM TRRepair INNER JOIN TRRM2 ON TRRepair.ID = TRRM2.ID WHERE TRRepair.ID=?",
                    new String[]{repairId});
            hasItems = cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            helper.close();
        }
        return hasItems;
    }

    /**
     * Counts parts whose category type is "P" on an AssetQueryTask. The result reaches the
     * callback asynchronously, and clickReport uses its isEnabled flag to pick the site-inspection
     * report mode.
     */
    private void countParts(ModelCallback callback) {
        AssetQueryTask task = new AssetQueryTask();
        task.setQueryType(AssetQueryTask.QueryType.COUNT);
        task.setListener(callback);
        task.setSelectionArgs(new String[]{"P"});
        task.execute(new String[]{"SELECT COUNT(*) AS COUNT FROM TRPart INNER JOIN TRPartCa ON TRPart.PARTCAT = TRPartCa.PARTCAT WHERE TRPartCa.CATTYPE = ?"});
    }

    /**
     * Lists lines that need a picture, either because their result row has NeedsPic=1 or because
     * their description contains "*". Each entry is {IDDETAILS, DESCR, signature flag, PDAID}, and
     * the PDAID column exists only when isVersionAtLeast740 holds. It returns null when nothing
     * matches or the query throws.
     */
    private String[][] loadRequiredImageItems(String id) {
        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        Boolean usesPdaId = Boolean.FALSE;
        if (TrsnStore.getInstance().isVersionAtLeast740()) {
            usesPdaId = Boolean.TRUE;
        }
        Cursor cursor = null;
        String[][] rows = null;
        try {
            if (usesPdaId) {
                cursor = db.rawQuery("SELECT TRRM2.IDDETAILS, TRRM2.Descr, TRRM2.Result, TRRM2.PDAID FROM TRRM2 Left Join TRResult ON TRResult.ResultList = TRRM2.Result WHERE (TRResult.NeedsPic=1 OR (TRRM2.Descr Like '%*%')) AND TRRM2.ID=?",
                        new String[]{id});
            } else {
                cursor = db.rawQuery("SELECT TRRM2.IDDETAILS, TRRM2.Descr, TRRM2.Result FROM TRRM2 Left Join TRResult ON TRResult.ResultList = TRRM2.Result WHERE (TRResult.NeedsPic=1 OR (TRRM2.Descr Like '%*%')) AND TRRM2.ID=?",
                        new String[]{id});
            }
            if (cursor.moveToFirst()) {
                if (usesPdaId) {
                    rows = new String[cursor.getCount()][4];
                } else {
                    rows = new String[cursor.getCount()][3];
                }
                for (int i = 0; i < cursor.getCount(); i++) {
                    rows[i][0] = cursor.getString(cursor.getColumnIndex("IDDETAILS"));
                    rows[i][1] = cursor.getString(cursor.getColumnIndex("DESCR"));
                    // The flag is "true" only for a non-null result beginning with "signature" in
                    // any letter case, for example "Signature OK". A null result gives "false".
                    if (!cursor.isNull(cursor.getColumnIndex("RESULT"))
                            && cursor.getString(cursor.getColumnIndex("RESULT")).toLowerCase().startsWith("signature")) {
                        rows[i][2] = "true";
                    } else {
                        rows[i][2] = "false";
                    }
                    if (usesPdaId) {
                        rows[i][3] = cursor.getString(cursor.getColumnIndex("PDAID"));
                    }
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            helper.close();
        }
        return rows;
    }

    /**
     * Chooses the presenter-based sync in syncUpdates: true only when NoASP is "y" and PSSPics is
     * "n".
     */
    private boolean usePresenterSync() {
        PAliasList aliasList = PDroidApp.getSessionManager();
        return aliasList.findByScreenAndField("All", "NoASP").matchesLabel("y")
                && aliasList.findByScreenAndField("Wireless", "PSSPics").matchesLabel("n");
    }

    /**
     * ActionList "y" selects the topic spinner whether or not LimitList is also "y". LimitList "y"
     * alone selects the page-range spinner. A missing placement or neither label gives None, in
     * which case onCreate loads the full list directly.
     */
    private SpinnerMode getSpinnerMode() {
        SpinnerMode mode = SpinnerMode.None;
        PAliasList aliasList = PDroidApp.getSessionManager();
        if (aliasList != null) {
            Placement actionList = aliasList.findByScreenAndField("pDroid", "ActionList");
            Placement limitList = aliasList.findByScreenAndField("pDroid", "LimitList");
            if (actionList != null && limitList != null) {
                if (actionList.getLabel().equalsIgnoreCase("y") && limitList.getLabel().equalsIgnoreCase("y")) {
                    mode = SpinnerMode.ActionSpinner;
                } else if (actionList.getLabel().equalsIgnoreCase("y")) {
                    mode = SpinnerMode.ActionSpinner;
                } else if (limitList.getLabel().equalsIgnoreCase("y")) {
                    mode = SpinnerMode.CountSpinner;
                }
            }
        }
        return mode;
    }

    /**
     * Applied only on a physical display. Each "y" placement hides the header, home, back or
     * asset-info controls. The asset type and asset code labels are hidden unconditionally, so
     * loadAssetInfo must already have set assetLabel.
     */
    private void applyHideButtons() {
        PAliasList aliasList = PDroidApp.getSessionManager();
        if (aliasList != null) {
            Placement hideShut = aliasList.findByScreenAndField("All", "HideShutButton");
            if (hideShut != null && hideShut.getLabel().compareToIgnoreCase("y") == 0) {
                ((HeaderLayout) findViewById(R.id.rmain_menuheader)).setVisibility(View.GONE);
            }
            Placement hideHome = aliasList.findByScreenAndField("All", "HideHomeButton");
            if (hideHome != null && hideHome.getLabel().compareToIgnoreCase("y") == 0) {
                homeButton.setVisibility(View.GONE);
            }
            Placement hideBack = aliasList.findByScreenAndField("All", "HideBackArrow");
            if (hideBack != null && hideBack.getLabel().compareToIgnoreCase("y") == 0) {
                backButton.setVisibility(View.GONE);
            }
            Placement hideBluei = aliasList.findByScreenAndField("All", "HideBluei");
            if (hideBluei != null && hideBluei.getLabel().compareToIgnoreCase("y") == 0) {
                assetInfoButton.setVisibility(View.GONE);
                assetInfoLayout.setVisibility(View.GONE);
            }
        }
        assetTypeLabel.setVisibility(View.GONE);
        assetLabel.setVisibility(View.GONE);
    }

    /**
     * Wireless/WifiOnly "Y" means auto-send after finishing requires a Wi-Fi connection.
     */
    private boolean isWifiOnly() {
        if (PDroidApp.getSessionManager().findByScreenAndField("Wireless", "WifiOnly").getLabel().trim().equalsIgnoreCase("Y")) {
            return true;
        }
        return false;
    }

    /**
     * Confirms and commits a finish without a signature. OK unlocks orientation, stores the
     * adapter's selected value as extra info, and commits. On success with AutoSendWOs "y" while
     * online, it syncs, and the sync callbacks later show the completion message. A Wi-Fi-only
     * setup without Wi-Fi only gets a warning. Without auto-send the completion message is shown
     * at once. A failed commit shows an error and then leaves the screen.
     */
    private void confirmFinish(final String id) {
        progressId = CommonHelper.lockOrientation(this, true, 0);
        MessageDialog dialog = new MessageDialog(ViewRepairDetailListActivity.this, "",
                CommonHelper.getSettingOrDefault("00157", "Are you sure you wish to complete this inspection?"));
        dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                boolean canSync = false;
                CommonHelper.lockOrientation(ViewRepairDetailListActivity.this, false, progressId);
                inspection = new RepairRecord(id);
                if (itemAdapter != null && itemAdapter.getSelectedValue() != null) {
                    inspection.setExtraInfo(itemAdapter.getSelectedValue());
                }
                if (inspection.commit()) {
                    statusMessage = CommonHelper.getSettingOrDefault("00506", "Inspection has been successfully completed!");
                    if (PDroidApp.getSessionManager().findByScreenAndField("Wireless", "AutoSendWOs").getLabel().compareToIgnoreCase("y") == 0
                            && CommonHelper.isOnline()) {
                        if (isWifiOnly() && !CommonHelper.isWifiConnected(ViewRepairDetailListActivity.this)) {
                            buildMessageDialog(null, CommonHelper.getSettingOrDefault("00440", "Please connect to Wifi to connect to the Server.")).show();
                        } else {
                            canSync = true;
                        }
                        if (canSync) {
                            syncUpdates();
                        }
                    } else {
                        showCompletionMessage();
                    }
                } else {
                    showMessageDialog(CommonHelper.getSettingOrDefault("00503", "Inspection could not be completed. Please reload and try again."), true);
                }
                dlg.dismiss();
            }
        });
        dialog.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                CommonHelper.lockOrientation(ViewRepairDetailListActivity.this, false, progressId);
            }
        });
        dialog.show();
    }

    /**
     * Copies one line item after confirmation. insertDetail returns "-1" on failure, and only
     * non-site repairs pass the EditDesc flag. On success the list is reloaded, scrolled to the
     * original position, and a centred toast is shown. A detail id that cannot be loaded gives the
     * same error message as a failed insert.
     */
    private void showReplicateDialog(String message, final String itemId, final int position) {
        progressId = CommonHelper.lockOrientation(this, true, 0);
        MessageDialog dialog = new MessageDialog(ViewRepairDetailListActivity.this, "", message);
        dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                CommonHelper.lockOrientation(ViewRepairDetailListActivity.this, false, progressId);
                RepairDetail detail = new RepairDetail();
                detail.loadDetail(itemId);
                if (detail.hasDetailId()) {
                    if (detail.insertDetail(!RepairRecord.isSiteInspection(detail.getRepairId()) ? isEditDescEnabled() : false)
                            .equalsIgnoreCase("-1")) {
                        showMessageDialog(CommonHelper.getSettingOrDefault("00517", "ERROR: Unable to replicate line item."), false);
                    } else {
                        refreshList();
                        repairList.smoothScrollToPosition(position);
                        repairList.setSelection(position);
                        // Inflates a custom toast layout so the success text can be centred
                        // vertically for a long duration.
                        View view = getLayoutInflater().inflate(R.layout.replicate_toast_layout, null);
                        ((TextView) view.findViewById(R.id.text)).setText(CommonHelper.getSettingOrDefault("00516", "Successfully replicated!"));
                        Toast toast = new Toast(ViewRepairDetailListActivity.this);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setView(view);
                        toast.show();
                    }
                } else {
                    showMessageDialog(CommonHelper.getSettingOrDefault("00517", "ERROR: Unable to replicate line item."), false);
                }
            }
        });
        dialog.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                CommonHelper.lockOrientation(ViewRepairDetailListActivity.this, false, progressId);
            }
        });
        dialog.show();
    }

    /**
     * Builds the header menu on the calling thread, in the same order and under the same placement
     * rules as setupCountMenu. An empty translation falls back to the English label. Asset Info is
     * added when the info button is visible in new-asset mode or when the inline info panel is
     * visible. Selections are dispatched by action id to the matching click handler.
     */
    private void buildActionMenu() {
        Translator translator = new Translator();
        PAliasList aliasList = PDroidApp.getSessionManager();
        Placement canClose = aliasList.findByScreenAndField("All", "CanCLOSE");
        actionMenu = new ActionDialog(this, 1);
        if (RepairRecord.isOpenRepair(repairId)) {
            if (canClose != null && canClose.getLabel().compareToIgnoreCase("y") == 0) {
                actionMenu.addItem(new ActionMenuItem(MENU_CLOSE,
                        translator.translate("00278").equalsIgnoreCase("") ? "Finish" : translator.translate("00278"),
                        getResources().getDrawable(R.drawable.checkerflag)));
            }
            Placement canCloseSign = aliasList.findByScreenAndField("All", "CanCLOSES");
            if (canCloseSign != null && canCloseSign.getLabel().compareToIgnoreCase("y") == 0) {
                actionMenu.addItem(new ActionMenuItem(MENU_CLOSE_SIGN,
                        translator.translate("00288").equalsIgnoreCase("") ? "Sign & Finish" : translator.translate("00288"),
                        getResources().getDrawable(R.drawable.signature)));
            }
        }
        Placement mobilePdf = aliasList.findByScreenAndField("All", "MobilePDF");
        if (mobilePdf != null && mobilePdf.getLabel().trim().equalsIgnoreCase("y")) {
            actionMenu.addItem(new ActionMenuItem(MENU_REPORT,
                    translator.translate("00279").equalsIgnoreCase("") ? "Report" : translator.translate("00279"),
                    getResources().getDrawable(R.drawable.report)));
        }
        if (RepairRecord.isSiteInspection(repairId)) {
            actionMenu.addItem(new ActionMenuItem(MENU_REPLICATE,
                    translator.translate("00124").equalsIgnoreCase("") ? "Replicate" : translator.translate("00124"),
                    getResources().getDrawable(R.drawable.replicate)));
        }
        String assetInfoTitle = "Asset Info";
        if (hasAssetInfo && findViewById(R.id.imgBtnAssetInfo).getVisibility() == View.VISIBLE) {
            actionMenu.addItem(new ActionMenuItem(MENU_ASSET_INFO,
                    !translator.translate("00281").equalsIgnoreCase("") ? translator.translate("00281") : assetInfoTitle,
                    getResources().getDrawable(R.drawable.info_blue)));
        } else if (findViewById(R.id.rd_assetInfo).getVisibility() == View.VISIBLE) {
            actionMenu.addItem(new ActionMenuItem(MENU_ASSET_INFO,
                    !translator.translate("00281").equalsIgnoreCase("") ? translator.translate("00281") : assetInfoTitle,
                    getResources().getDrawable(R.drawable.info_blue)));
        }
        // A blank entry is placed as a spacer above Logout, which is drawn in red.
        actionMenu.addItem(new ActionMenuItem(MENU_SPACER, " ", null));
        actionMenu.addItem(new ActionMenuItem(MENU_LOGOUT,
                translator.translate("00270").equalsIgnoreCase("") ? "Logout" : translator.translate("00270"),
                getResources().getDrawable(R.drawable.exit), Color.RED));
        actionMenu.setActionListener(new ActionDialog.ActionListener() {
            @Override
            public void onItemClick(ActionDialog source, int pos, int actionId) {
                if (actionId == MENU_CLOSE) {
                    clickClose(null);
                } else if (actionId == MENU_CLOSE_SIGN) {
                    clickCloseSign(null);
                } else if (actionId == MENU_REPORT) {
                    clickReport(null);
                } else if (actionId == MENU_REPLICATE) {
                    clickReplicate(null);
                } else if (actionId == MENU_ASSET_INFO) {
                    if (hasAssetInfo) {
                        clickAssetInfo(null);
                    } else {
                        ((AssetInfoLayout) findViewById(R.id.rd_assetInfo)).refresh();
                    }
                } else if (actionId == MENU_LOGOUT) {
                    ((HeaderLayout) findViewById(R.id.rmain_menuheader)).showLogoutPrompt(ViewRepairDetailListActivity.this);
                }
            }
        });
        actionMenu.setDismissListener(new ActionDialog.DismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Builds the shared non-cancelable alert with a CANCEL button. Callers set its message and OK
     * button each time, and each show on the builder creates a new dialog with those values.
     */
    private void createAlertBuilder() {
        alertBuilder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        alertBuilder.setCancelable(false);
        alertBuilder.setNegativeButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds the header menu through MenuBuildTask with at most five items. Finish and Sign &
     * Finish appear only for open repairs with the matching permission, Report when MobilePDF is
     * "y", Replicate for site inspections, and Asset Info under the same visibility rule as
     * buildActionMenu, followed by the spacer and Logout. get() waits on the calling thread for
     * the task's result, which becomes actionMenu.
     */
    private void setupCountMenu() {
        PAliasList aliasList = PDroidApp.getSessionManager();
        Placement canClose = aliasList.findByScreenAndField("All", "CanCLOSE");
        MenuBuildTask menuTask = new MenuBuildTask(this);
        menuTask.allocateItems(5);
        if (RepairRecord.isOpenRepair(repairId)) {
            if (canClose != null && canClose.getLabel().compareToIgnoreCase("y") == 0) {
                menuTask.addItem(MENU_CLOSE, R.drawable.ic_ic_flag, "Finish", "00278");
            }
            Placement canCloseSign = aliasList.findByScreenAndField("All", "CanCLOSES");
            if (canCloseSign != null && canCloseSign.getLabel().compareToIgnoreCase("y") == 0) {
                menuTask.addItem(MENU_CLOSE_SIGN, R.drawable.ic_ic_signature, "Sign & Finish", "00288");
            }
        }
        Placement mobilePdf = aliasList.findByScreenAndField("All", "MobilePDF");
        if (mobilePdf != null && mobilePdf.getLabel().trim().equalsIgnoreCase("y")) {
            menuTask.addItem(MENU_REPORT, R.drawable.ic_ic_report, "Report", "00279");
        }
        if (RepairRecord.isSiteInspection(repairId)) {
            menuTask.addItem(MENU_REPLICATE, R.drawable.ic_ic_copy, "Replicate", "00124");
        }
        if (hasAssetInfo && findViewById(R.id.imgBtnAssetInfo).getVisibility() == View.VISIBLE) {
            menuTask.addItem(MENU_ASSET_INFO, R.drawable.ic_ic_info_blue, "Asset Info", "00281");
        } else if (findViewById(R.id.rd_assetInfo).getVisibility() == View.VISIBLE) {
            menuTask.addItem(MENU_ASSET_INFO, R.drawable.ic_ic_info_blue, "Asset Info", "00281");
        }
        menuTask.addItemId(MENU_SPACER);
        menuTask.addItemId(MENU_LOGOUT);
        menuTask.execute();
        try {
            actionMenu = menuTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        actionMenu.setActionListener(new ActionDialog.ActionListener() {
            @Override
            public void onItemClick(ActionDialog source, int pos, int actionId) {
                // The overlay behind the menu is hidden before the chosen action runs.
                setMenuDisplayVisible(false);
                if (actionId == MENU_CLOSE) {
                    clickClose(null);
                } else if (actionId == MENU_CLOSE_SIGN) {
                    clickCloseSign(null);
                } else if (actionId == MENU_REPORT) {
                    clickReport(null);
                } else if (actionId == MENU_REPLICATE) {
                    clickReplicate(null);
                } else if (actionId == MENU_ASSET_INFO) {
                    if (hasAssetInfo) {
                        clickAssetInfo(null);
                    } else {
                        ((AssetInfoLayout) findViewById(R.id.rd_assetInfo)).refresh();
                    }
                } else if (actionId == MENU_LOGOUT) {
                    ((HeaderLayout) findViewById(R.id.rmain_menuheader)).showLogoutPrompt(ViewRepairDetailListActivity.this);
                }
            }
        });
    }

    /**
     * Replaces this screen with the editor for one line item. Site inspections open
     * EditRecommendationItemActivity with a ComplexRepairDetail, and others open
     * EditLineItemActivity with separate extras. In both branches the final actionFiltered is true
     * only when the action spinner is visible and the count spinner is GONE. A visible count
     * spinner passes lastDescrFilter and limitValue so the editor can page through the same range.
     */
    private void openLineItemEditor(String lineItemId, String repairID) {
        // The activity is unregistered and finished before the editor starts, so returning creates
        // a new instance that restores the scroll position from the cache.
        PDroidApp.unregisterActivity(this);
        finish();
        Intent intent;
        if (RepairRecord.isSiteInspection(repairID)) {
            intent = new Intent(PDroidApp.getAppContext(), EditRecommendationItemActivity.class);
            String selectedAction;
            boolean actionFiltered;
            if (actionSpinner.getVisibility() == View.GONE) {
                selectedAction = "";
                if (countSpinner.getVisibility() == View.VISIBLE) {
                    actionFiltered = false;
                } else {
                    actionFiltered = true;
                }
            } else {
                selectedAction = actionSpinner.getSelectedItem().toString();
                actionFiltered = true;
            }
            String descrFilter;
            String limit;
            // This second block overrides actionFiltered from the first. Traced: action visible
            // with count gone gives true, count visible gives false, and both gone gives false.
            if (countSpinner.getVisibility() == View.GONE) {
                descrFilter = "";
                limit = "";
                if (actionSpinner.getVisibility() == View.GONE) {
                    actionFiltered = false;
                }
            } else {
                descrFilter = lastDescrFilter;
                limit = limitValue;
                actionFiltered = false;
            }
            intent.putExtra("complexRDObj", new ComplexRepairDetail(repairID, lineItemId, descrFilter, limit, selectedAction, actionFiltered, false));
            if (editLocation != null) {
                intent.putExtra("editLocObj", editLocation);
            }
        } else {
            intent = new Intent(PDroidApp.getAppContext(), EditLineItemActivity.class);
            intent.putExtra("id", lineItemId);
            intent.putExtra("repairID", repairID);
            if (actionSpinner.getVisibility() == View.GONE) {
                intent.putExtra("action", "");
                if (countSpinner.getVisibility() == View.VISIBLE) {
                    intent.putExtra("actionFiltered", false);
                } else {
                    intent.putExtra("actionFiltered", true);
                }
            } else {
                intent.putExtra("action", actionSpinner.getSelectedItem().toString());
                intent.putExtra("actionFiltered", true);
            }
            // As in the site branch, this block sets actionFiltered last, so its value is the one
            // the editor receives.
            if (countSpinner.getVisibility() == View.GONE) {
                intent.putExtra("lastDescr", "");
                intent.putExtra("limit", "");
                if (actionSpinner.getVisibility() == View.VISIBLE) {
                    intent.putExtra("actionFiltered", true);
                } else {
                    intent.putExtra("actionFiltered", false);
                }
            } else {
                intent.putExtra("lastDescr", lastDescrFilter);
                intent.putExtra("limit", limitValue);
                intent.putExtra("actionFiltered", false);
            }
            if (isPhysicalDisplay) {
                intent.putExtra("PHYDS", true);
            }
        }
        if (!started) {
            started = true;
            startActivity(intent);
        }
    }

    /**
     * Installs the toolbar with an empty title and puts the upper-cased "INSPECTION" setting into
     * the custom app-name view.
     */
    public void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.atoolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }
        TextView appName = (TextView) findViewById(R.id.txtAppName);
        if (appName != null) {
            appName.setText(CommonHelper.getSettingOrDefault("00054", "INSPECTION").toUpperCase());
        }
    }

    @Override
    public void onProgress(int current, int total) {
        // Upload progress from ImageUploader written as current and total through the
        // send_image_progress format.
        statusText.setText(String.format(getString(R.string.send_image_progress), current, total));
    }

    /**
     * Grading result from the SOAP request: the dialog is shown first, then the overlay shown by
     * onValidationStarted is hidden.
     */
    @Override
    public void onComplete(final boolean isEnabled,
                           String results[][]) {
        showValidationResults(results);
        setProgressVisible(false, null);
    }

    /**
     * Continues a finished update by uploading images. With zero unsent images it hides the
     * overlay and reports that there is nothing to send. Otherwise ImageUploader runs on the
     * thread pool and reports back through onProgress and onComplete on the main-thread executor.
     */
    public void sendImages() {
        int pending = AttachmentDao.countUnsentImages();
        if (pending == 0) {
            setProgressVisible(false, "");
            if (alertBuilder == null) {
                createAlertBuilder();
            }
            alertBuilder.setMessage(CommonHelper.getSettingOrDefault("00349", "No images to send."));
            alertBuilder.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
            alertBuilder.show();
        } else {
            statusText.setText(getString(R.string.send_images));
            new ImageUploader(ThreadPoolTaskExecutor.getInstance(), MainThreadExecutor.getInstance(), this, progressId).execute();
        }
    }

    /**
     * After confirmation, opens SignatureActivity for a result with repair type "K", the carried
     * lastDescr and action, and the adapter's selected value when present. The signed finish is
     * completed in onActivityResult.
     */
    public void confirmSignFinish() {
        progressId = CommonHelper.lockOrientation(this, true, 0);
        MessageDialog dialog = new MessageDialog(ViewRepairDetailListActivity.this, "", CommonHelper.getSettingOrDefault("00157", "Are you sure you wish to complete this " +
                "inspection?"));
        dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dlg, final int which) {
                dlg.dismiss();

                PDroidApp.unregisterActivity(ViewRepairDetailListActivity.this);

                Intent intent = new Intent(PDroidApp.getAppContext(), SignatureActivity.class);
                ComplexRepairDetail detailObj = new ComplexRepairDetail(repairId, "", lastDescr, "", action, false, false);
                detailObj.setRepairType("K");
                intent.putExtra("complexRDObj", detailObj);
                // itemAdapter is only created by refreshList, which onCreate reaches only when
                // line items exist.
                if (itemAdapter.getSelectedValue() != null) {
                    intent.putExtra("mID", itemAdapter.getSelectedValue());
                }
                startActivityForResult(intent, REQUEST_SIGN);
            }
        });
        dialog.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dlg, final int which) {
                        dlg.dismiss();
                        CommonHelper.lockOrientation(ViewRepairDetailListActivity.this, false, progressId);
                    }
                }
        );
        dialog.show();
    }

    /**
     * Called when row loading begins; it swaps the progress bar for the list and footer. onFinish
     * does the opposite.
     */
    @Override
    public void onLoadStarted() {
        listProgress.setVisibility(View.GONE);
        repairList.setVisibility(View.VISIBLE);
        footer.setVisibility(View.VISIBLE);
    }

    /**
     * Presenter result: a successful image send leads to the completion message and exit, a
     * failure shows the error in the shared alert. Other actions only hide the overlay.
     */
    @Override
    public void showDetail(SyncActions.SyncAction action, OperationResult result) {
        setProgressVisible(false, "");
        if (action != null) {
            switch (action) {
                case SEND_IMAGES: {
                    if (result.isSuccess()) {
                        showCompletionMessage();
                    } else {
                        if (alertBuilder == null) {
                            createAlertBuilder();
                        }
                        alertBuilder.setMessage(result.getMessage());
                        alertBuilder.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        alertBuilder.show();
                    }
                    break;
                }
            }
        }

    }

    /**
     * Presenter start: the overlay is shown, and for an image send the unsent count is captured
     * for the later "n / total" text.
     */
    @Override
    public void showHeader(SyncActions.SyncAction action) {
        setProgressVisible(true, "");
        if (action != null) {
            switch (action) {
                case SEND_IMAGES:
                    pendingImageCount = AttachmentDao.countUnsentImages();
                    if (pendingImageCount > 0) {
                        statusText.setText(getString(R.string.send_images));
                    } else {
                        statusText.setText(CommonHelper.getSettingOrDefault("00528", "Sending updates, please wait"));
                    }
                    break;
                case SEND_UPDATES:
                    statusText.setText(CommonHelper.getSettingOrDefault("00528", "Sending updates, please wait"));
            }
        }
    }

    /**
     * Opens the new-style asset screen for the asset id returned by loadWorkOrderInfo, along with
     * this repair id.
     */
    public void clickAssetInfo(View view) {
        PDroidApp.unregisterActivity(this);
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", assetLink);
        params.put("repairID", repairId);
        ActivitySwitcher.launchWithExtras(NewBlueIAssetActivity.class, params);
    }

    /**
     * Returns to the screen popped from the navigation history, passing the ids that screen needs.
     * Asset screens get this repair's asset id, and the move screen gets its tool number. An empty
     * history or unknown screen leads to the landing screen. The cached row position is cleared so
     * a later visit starts at the top.
     */
    public void clickBack(final View anchor) {
        PDroidApp.removeCachedValue(POSITION_KEY);
        PDroidApp.unregisterActivity(this);

        RepairRecord record = new RepairRecord(repairId);
        NavigationHistory.Screen previous = PDroidApp.getNavigationHistory().pop();
        Intent intent;
        if (previous == null) {
            intent = new Intent(PDroidApp.getAppContext(), LandingNewActivity.class);
        } else if (previous == NavigationHistory.Screen.EDIT_ASSET) {
            intent = new Intent(PDroidApp.getAppContext(), EditAssetActivity.class);
            intent.putExtra("id", record.getAssetId());
            intent.putExtra("new", false);
        } else if (previous == NavigationHistory.Screen.READONLY_ASSET) {
            intent = new Intent(PDroidApp.getAppContext(), ReadOnlyAssetActivity.class);
            intent.putExtra("id", record.getAssetId());
            if (editLocation != null) {
                intent.putExtra("editLocObj", editLocation);
            }
        } else if (previous == NavigationHistory.Screen.BLUEI_ASSET) {
            intent = new Intent(PDroidApp.getAppContext(), NewBlueIAssetActivity.class);
            intent.putExtra("id", record.getAssetId());
            if (editLocation != null) {
                intent.putExtra("editLocObj", editLocation);
            }
        } else if (previous == NavigationHistory.Screen.VIEW_REPAIR) {
            intent = new Intent(PDroidApp.getAppContext(), ViewRepairActivity.class);
        } else if (previous == NavigationHistory.Screen.VIEW_ASSETS) {
            intent = new Intent(PDroidApp.getAppContext(), ViewAssetsActivity.class);
            intent.putExtra("previouslySelectedAsset", record.getAssetId());
        } else if (previous == NavigationHistory.Screen.EDIT_LOCATION) {
            intent = new Intent(PDroidApp.getAppContext(), EditLocationActivity.class);
            if (editLocation != null) {
                intent.putExtra("editLocObj", editLocation);
            }
        } else if (previous == NavigationHistory.Screen.MOVE_ASSET) {
            intent = new Intent(PDroidApp.getAppContext(), MoveAssetActivity.class);
            AssetRecord assetRecord = new AssetRecord(record.getAssetId());
            intent.putExtra("previouslySelectedAsset", assetRecord.getToolNum());
        } else {
            intent = new Intent(PDroidApp.getAppContext(), LandingNewActivity.class);
        }

        startActivity(intent);
        finish();
    }

    /**
     * Requests a grade for the answered inspection over SOAP. It needs a connection and a
     * non-blank web-service address. The type comes from checkPendingInspect, the id from
     * loadWorkOrderInfo, and the answers from loadRecordsAnswers. The response arrives through
     * onValidationStarted and onComplete.
     */
    public void clickCalculateGrade(final View anchor) {
        if (CommonHelper.isOnline()) {
            String WebService = TrsnStore.getInstance().getWebService();
            SoapRequest soapRequest = new SoapRequest(this, WebService,
                    "http://tempuri.org/CqmWebServices/proActionGradingServices/ValidateInspection",
                    "ValidateInspection",
                    "http://tempuri.org/CqmWebServices/proActionGradingServices"
            );
            soapRequest.setInspectionType(getValidationType());
            soapRequest.setCqmNo(getValidationId());
            soapRequest.setAnswers(loadRecordsAnswers());
            soapRequest.setCallback(this);
            if (WebService == null || WebService.trim().length() == 0) {
                AlertDialog invalidParams = buildMessageDialog(null, CommonHelper.getSettingOrDefault("00505", "Invalid parameters."));
                invalidParams.show();
            } else {
                soapRequest.submit();
            }
        } else {
            buildMessageDialog(null, CommonHelper.getSettingOrDefault("00351", "No internet connectivity!")).show();
        }
    }

    /**
     * The image and signature check runs first; the answer check and confirmation follow only when
     * nothing required is missing.
     */
    public void clickClose(final View anchor) {
        if (!checkOpenInspection(repairId)) {
            checkItemsBeforeClose(false);
        }
    }

    public void clickCloseSign(final View anchor) {
        if (!checkOpenInspection(repairId)) {
            checkItemsBeforeClose(true);
        }
    }

    /**
     * Edits the repair description in a small dialog. OK saves only text longer than one character
     * after trimming, for example "AB" but not "A". Shorter text just closes the dialog. The
     * header label is updated before saving, and the dialog stays open if saveDescr fails.
     */
    public void clickEditRepairDesc(final View anchor) {
        final TextView descLabel = (TextView) findViewById(R.id.textVRWODesc);
        View linearLayout = getLayoutInflater().inflate(R.layout.nd_edit_repairdesc_dialog, null);
        final EditText descrText = (EditText) linearLayout.findViewById(R.id.descEditText);
        descrText.setText(descLabel.getText().toString());

        Button okBtn = (Button) linearLayout.findViewById(R.id.descEditOK);
        Button cancelBtn = (Button) linearLayout.findViewById(R.id.descEditCancel);

        okBtn.setText(CommonHelper.getSettingOrDefault("00112", "OK"));
        cancelBtn.setText(CommonHelper.getSettingOrDefault("00016", "CANCEL"));

        final MessageDialog frmDesc = new MessageDialog(ViewRepairDetailListActivity.this, linearLayout, R.style.PickerDialog);
        final AlertDialog dialog = frmDesc.getDialog();
        dialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (descrText.getText().toString().trim().length() > 1) {
                    String s = descrText.getText().toString();
                    descLabel.setText(s);
                    inspection = new RepairRecord(repairId);
                    if (inspection.saveDescr(s)) dialog.dismiss();
                } else dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Clears the cached position, launches the landing screen and keeps the progress dialog so
     * onPause can dismiss it.
     */
    public void clickHome(final View anchor) {
        PDroidApp.removeCachedValue(POSITION_KEY);
        PDroidApp.unregisterActivity(this);
        ActivitySwitcher.launch(LandingNewActivity.class);
        progressDialog = ActivitySwitcher.showProgress();
    }

    public void clickRepairInfo(final View anchor) {
        showMessageDialog("Info!", false);
    }

    /**
     * For site inspections with hazard support, opens the editor on the line returned by
     * lookupPrimary for the hazard work order and this asset. A result of "-1" shows a creation
     * error, and a blank hazard label shows the template error. When hazard support is off,
     * nothing happens.
     */
    public void clickReplicate(final View anchor) {
        Translator translator = new Translator();

        if (RepairWorkOrders.isSiteInspHazardEnabled()) {
            String _hazardLabel = RepairWorkOrders.getHazardLabel();
            if (_hazardLabel.trim().compareToIgnoreCase("") != 0) {
                RepairRecord repair = new RepairRecord(repairId);
                String flag = RepairWorkOrders.lookupPrimary(repair.getId(), RepairWorkOrders.findWorkOrderIdByName(_hazardLabel),
                        repair.getAssetRecord().getAssetId());
                // No Error
                if (flag.trim().compareToIgnoreCase("-1") != 0) {
                    openLineItemEditor(flag, repairId);
                } else {
                    // ERROR
                    String message = translator.translate("00252").equalsIgnoreCase("") ? "ERROR: Cannot create inspection. Please " +
                            "try again." : translator.translate("00252");
                    showMessageDialog(message, false);
                }
            } else {
                String message = translator.translate("00042").equalsIgnoreCase("") ? "ERROR: Template not found." : translator.translate("00042");
                showMessageDialog(message, false);
            }
        }
    }

    public void clickReport(final View anchor) {
        // Builds "tool_description_timestamp.pdf" with a 14-digit local timestamp. The tool number
        // is cut to 20 characters and the description to 100 after sanitizing. For example, tool
        // "T7" and description "Pump check" give "T7_Pump check_<timestamp>.pdf". The sanitized
        // and cut values are written back into the fields.
        String ts = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        toolNumber = CommonHelper.sanitizeFileName(toolNumber);
        description = CommonHelper.sanitizeFileName(description);
        toolNumber = toolNumber.length() > 20 ? toolNumber.substring(0, 20) : toolNumber;
        description = description.length() > 100 ? description.substring(0, 100) : description;
        final String filename = toolNumber + "_" + description + "_" + ts + ".pdf";

        // Site inspections first count parts asynchronously, and the callback chooses the
        // site-inspection report when the result is enabled, otherwise the plain line-item report.
        if (RepairRecord.isSiteInspection(repairId)) {
            countParts(new ModelCallback() {
                @Override
                public void onModel(final ReportData data) {
                    hasPartsReport = data.isEnabled();
                    (data.isEnabled() ?
                            new ReportPdfTask(ViewRepairDetailListActivity.this, ReportPdfTask.ReportMode.SITE_INSPECTION, repairId, filename) :
                            new ReportPdfTask(ViewRepairDetailListActivity.this, ReportPdfTask.ReportMode.REPAIRDETAIL_LIST, repairId, filename)
                    ).execute();
                }
            });
        } else {
            new ReportPdfTask(ViewRepairDetailListActivity.this, ReportPdfTask.ReportMode.REPAIRDETAIL_LIST, repairId, filename)
                    .execute();
        }
    }

    /**
     * Presenter progress: images show "sent / total", and updates show a percentage. A value above
     * 100 turns the text green as the success message.
     */
    @Override
    public void showImage(SyncActions.SyncAction action, int percent) {
        if (action != null) {
            switch (action) {
                case SEND_IMAGES: {
                    statusText.setText(CommonHelper.getSettingOrDefault("00462", "Sending Images...") + " " + percent + " / " + pendingImageCount);
                    break;
                }
                case SEND_UPDATES: {
                    if (percent > 100) {
                        statusText.setText(CommonHelper.getSettingOrDefault("00473", "Sent updates successfully!"));
                        statusText.setTextColor(ContextCompat.getColor(this, R.color.leangreen));
                    } else {
                        statusText.setText(CommonHelper.getSettingOrDefault("00528", "Sending updates, please wait") + "... (" + percent + "%)");
                    }
                }
            }
        }
    }

    /**
     * SyncController start: the overlay is shown. An image send captures the unsent count and
     * shows the image text, or the update text when none are pending.
     */
    @Override
    public void onStarted(SyncController.RequestType type) {
        setProgressVisible(true, "");
        if (type != null) {
            switch (type) {
                case SEND_UPDATE:
                    statusText.setText(CommonHelper.getSettingOrDefault("00528", "Sending updates, please wait"));
                    break;
                case SEND_IMAGES:
                    pendingImageCount = AttachmentDao.countUnsentImages();
                    if (pendingImageCount > 0) {
                        statusText.setText(getString(R.string.send_images));
                    } else {
                        statusText.setText(CommonHelper.getSettingOrDefault("00528", "Sending updates, please wait"));
                    }
                    break;
            }
        }
    }

    /**
     * The overlay stays up with the calculating message until the grading result arrives in
     * onComplete.
     */
    @Override
    public void onValidationStarted() {
        setProgressVisible(true, CommonHelper.getSettingOrDefault("00504", "Please wait, calculating"));
    }

    /**
     * With hasProgress and success, the overlay stays up and sendImages continues the chain.
     * Success without progress ends with the completion message, and failure shows the error,
     * adding a retry hint for a single-image send. The overlay is hidden in every case except the
     * successful progress chain.
     */
    @Override
    public void onFinished(SyncController.RequestType type, OperationResult database, boolean hasProgress) {
        if (hasProgress) {
            if (!database.isSuccess()) {
                setProgressVisible(false, "");
            }
        } else {
            setProgressVisible(false, "");
        }

        if (type != null) {
            switch (type) {
                case SEND_UPDATE:
                case SEND_IMAGES:
                case SEND_ONE_IMAGE:
                    if (hasProgress && database.isSuccess()) {
                        sendImages();
                    } else if (database.isSuccess()) {
                        showCompletionMessage();
                    } else if (!database.isSuccess()) {
                        if (alertBuilder == null) {
                            createAlertBuilder();
                        }
                        if (type == SyncController.RequestType.SEND_ONE_IMAGE) {
                            alertBuilder.setMessage(database.getMessage() + CommonHelper.getSettingOrDefault("00353", "To send " +
                                    "next " +
                                    "image, please click send images again."));
                        } else
                            alertBuilder.setMessage(database.getMessage());
                        alertBuilder.setPositiveButton(CommonHelper
                                .getSettingOrDefault("00112", "OK"), new DialogInterface
                                .OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        alertBuilder.show();
                    }
                    break;
            }
        }
    }

    /**
     * Only a successful signature completes the finish here, with the same auto-send rule as
     * confirmFinish but without the Wi-Fi-only check. Any other result code leaves the screen
     * unchanged.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_SIGN) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    inspection = new RepairRecord(repairId);
                    statusMessage = CommonHelper.getSettingOrDefault("00506", "Inspection has been successfully completed!");

                    boolean autoSend = PDroidApp.getSessionManager().findByScreenAndField("Wireless", "AutoSendWOs")
                            .getLabel().compareToIgnoreCase("y") == 0;
                    if (autoSend && CommonHelper.isOnline()) {
                        syncUpdates();
                    } else {
                        showCompletionMessage();
                    }

                    break;
            }
        }
    }

    /**
     * Shows or hides the dim layer behind the header menu, making it clickable only while visible.
     */
    private void setMenuDisplayVisible(boolean visibility) {
        if (visibility) {
            menuDisplay.setVisibility(View.VISIBLE);
            menuDisplay.setClickable(true);
        } else {
            menuDisplay.setVisibility(View.GONE);
            menuDisplay.setClickable(false);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The header menu is dismissed on every configuration change.
        actionMenu.dismiss();
    }

    /**
     * The item id carries the list position and the order carries the kind: 0 replicates that
     * line, 1 opens its "G" image instruction, and 2 opens its "H" PDF instruction. itemIds maps
     * the position to the line id. A missing attachment, or no app able to view the image, shows
     * "Unable to load.".
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int ind = item.getItemId();
        if (item.getOrder() == 0) {
            showReplicateDialog(CommonHelper.getSettingOrDefault("00218",
                    "Are you sure you wish to replicate this line item?"), itemIds[ind], ind);
        } else if (item.getOrder() == 1) {
            AttachmentStore ts = new AttachmentStore(RepairDetail.findAttachmentId(itemIds[ind], "G"), "G");
            if (ts.hasId()) {
                Intent helpIntent = new Intent();
                helpIntent.setAction(Intent.ACTION_VIEW);
                // The image is passed to the viewer as a file URI with an image MIME type.
                helpIntent.setDataAndType(Uri.parse("file://" + ts.getFileName()), "image/*");
                try {
                    startActivity(helpIntent);
                } catch (ActivityNotFoundException e) {
                    showMessageDialog(CommonHelper.getSettingOrDefault("00216", "Unable to load."), false);
                }
            } else {
                showMessageDialog(CommonHelper.getSettingOrDefault("00216", "Unable to load."), false);
            }
        } else if (item.getOrder() == 2) {
            AttachmentStore ts = new AttachmentStore(RepairDetail.findAttachmentId(itemIds[ind], "H"), "H");

            if (ts.hasId()) {
                if (!PdfReportBuilder.openPdf(this, ts.getFileName())) {
                    showMessageDialog(CommonHelper.getSettingOrDefault("00216", "Unable to load."), false);
                }
            } else {
                showMessageDialog(CommonHelper.getSettingOrDefault("00216", "Unable to load."), false);
            }
        }

        return true;
    }

    /**
     * Reads the repair id, filters, location object and physical-display flag from the intent,
     * then builds the views. Work order, asset info and spinners are loaded only when the repair
     * has line items. Without line items a message leads straight out, and the rest of the setup
     * is skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nd_view_repairdetail_list);
        setupToolbar();
        params = new HashMap<>();

        PDroidApp.registerActivity(this);
        syncTask = new PhotoSendPresenter(ThreadPoolTaskExecutor.getInstance(), MainThreadExecutor.getInstance(), this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            repairId = extras.getString("id");

            if (extras.containsKey("action")) {
                action = extras.getString("action");
            }

            if (extras.containsKey("lastDescr")) {
                lastDescr = extras.getString("lastDescr");
            }

            if (extras.containsKey("editLocObj")) {
                editLocation = (EditLocation) extras.get("editLocObj");
            }

            if (extras.containsKey("PHYDS")) {
                isPhysicalDisplay = true;
            } else {
                isPhysicalDisplay = false;
            }
        }

        if (isPhysicalDisplay) {
            // A physical display is locked to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initViews();
        // Runs after initViews so that naCheckBox already exists when its visibility is set.
        updateActionVisibility();

        if (!hasLineItems()) {
            Translator translator = new Translator();
            showMessageDialog(CommonHelper
                    .getSettingOrDefault("00199", "There are no line items for this inspection."), true);
        } else {
            // The checkbox is unchecked immediately and only opens the N/A confirmation for the
            // selected topic, so it never stays ticked.
            naCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    if (cb.isChecked()) {
                        cb.setChecked(false);
                        confirmMarkNa(actionSpinner
                                .getSelectedItem().toString());
                    }
                }
            });

            // The returned asset id is kept as assetLink for the asset-info screen and the inline
            // info panel.
            assetLink = loadWorkOrderInfo();
            loadAssetInfo();

            PAliasList paliasList = PDroidApp.getSessionManager();
            Placement placement = paliasList.findByScreenAndField("All", "NewBluei");
            // NewBluei "Y" offers asset info through a button that opens a separate screen;
            // otherwise the inline panel is filled with assetLink.
            if (placement.matchesLabel("Y")) {
                hasAssetInfo = true;
                assetInfoButton.setVisibility(View.VISIBLE);
                assetInfoLayout.setVisibility(View.GONE);
            } else {
                assetInfoLayout.setVisibility(View.VISIBLE);
                assetInfoLayout.setAssetInfo(assetLink);
                assetInfoButton.setVisibility(View.GONE);
            }

            if (getSpinnerMode() == SpinnerMode.ActionSpinner) {
                loadActionSpinner();

                // When loadActionSpinner found no topics and the spinner is GONE, N/A marking is
                // hidden because it needs a selected topic.
                if (actionSpinner.getVisibility() == View.GONE) naCheckBox.setVisibility(View.GONE);

                actionSpinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(
                                    AdapterView<?> parent, View view,
                                    int position, long id) {
                                TextView statusLabel = (TextView) findViewById(R.id.textWOInfoDetailsSTATUS);
                                refreshList();
                            }

                            @Override
                            public void onNothingSelected(
                                    AdapterView<?> parent) {
                            }
                        });
            } else if (getSpinnerMode() == SpinnerMode.CountSpinner) {
                loadCountSpinner();

                countSpinner
                        .setOnItemSelectedListener(
                                new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(
                                            AdapterView<?> parent,
                                            View view, int position,
                                            long id) {
                                        // The view can be null, in which case lastDescrFilter
                                        // keeps its previous range.
                                        if (view != null) {
                                            TextView lastDescrText = (TextView) view.findViewById(R.id.textviewTallSpinnerID);
                                            lastDescrFilter = lastDescrText.getText().toString();
                                        }

                                        // Resets the page size, because the last-range query in
                                        // refreshList overwrites limitValue with its own row
                                        // count.
                                        limitValue = getPageCount();
                                        refreshList();
                                    }

                                    @Override
                                    public void onNothingSelected(
                                            AdapterView<?> parent) {
                                    }
                                });
            } else {
                // With no spinner mode the full list is loaded directly.
                refreshList();
            }
        }

        if (isPhysicalDisplay) {
            applyHideButtons();
        }
    }

    /**
     * Builds the long-press menu for a list row, using the row position as the item id and the
     * kind as the order. Replicate is offered when 3P/OffReplicate is "n". With pDroid/TempPic
     * "y", image and PDF instruction entries are added when the line has "G" or "H" attachments.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.repairDetailList) {
            Translator translator = new Translator();
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            PAliasList aliasList = PDroidApp.getSessionManager();

            Placement placement = aliasList.findByScreenAndField("3P", "OffReplicate");
            if (placement.matchesLabel("n")) {
                menu.add(0, info.position, 0, translator.translate("00124").equalsIgnoreCase("") ? "Replicate" : translator.translate("00124"));
            }

            if (aliasList.findByScreenAndField("pDroid", "TempPic").getLabel().compareToIgnoreCase("y") == 0) {
                if (RepairDetail.hasAttachment(itemIds[info.position], "G")) {
                    menu.add(0, info.position, 1, translator.translate("00217").equalsIgnoreCase("") ? "View Instruction" : translator
                            .translate
                                    ("00217"));
                }

                if (RepairDetail.hasAttachment(itemIds[info.position], "H")) {
                    menu.add(0, info.position, 2, translator.translate
                            ("00217").equalsIgnoreCase("") ? "View Instruction (PDF)" : translator
                            .translate
                                    ("00217") + " (PDF)");
                }
            }
        }
    }

    /**
     * Releases the adapter and presenter before clearing the view tree, then lets the activity
     * finish tearing down.
     */
    @Override
    public void onDestroy() {
        if (itemAdapter != null) {
            itemAdapter.release();
        }
        if (syncTask != null) {
            syncTask.destroy();
        }
        releaseViewTree(findViewById((R.id.linearLayoutRepairDetailView)));
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Swallows the hardware back key, so the screen can only be left through its own
            // buttons and flows.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Row taps and long presses are detached while paused and reattached in onResume for
        // repairs that are not closed.
        if (repairList != null) {
            repairList.setOnItemClickListener(null);
            unregisterForContextMenu(repairList);
        }
        // Dismisses any progress dialog left by ActivitySwitcher and resets the switcher.
        if (progressDialog != null) progressDialog.dismiss();
        ActivitySwitcher.reset();
    }

    @Override
    public void onResume() {
        super.onResume();

        ActivitySwitcher.init(this, NavigationHistory.Screen.VIEW_REPAIRDETAIL);

        // woStatus is still null when the repair had no line items, so the listeners stay off in
        // that case.
        if (repairList != null && woStatus != null &&
                woStatus.compareToIgnoreCase("2") != 0) {
            repairList.setOnItemClickListener(new ItemClickListener());
            registerForContextMenu(repairList);
        }
        checkPendingInspect();
    }

    /**
     * Row quick action. For a repair not in status "2" with a blank result, it first tries
     * submitQuickPass, then autoFillPassResults, and reloads just that row when either succeeds.
     * If both fail, or the row already has a result, it caches the position and opens the editor.
     * While the row reloads, the two-step callback replaces its result text with a progress bar.
     */
    @Override
    public void highlightRow(final View v, final int position) {
        LinearLayout layout = (LinearLayout) v.getParent();
        // Climbs from the tapped view to the row layout so the id, result and progress views of
        // the same row can be found.
        layout = (LinearLayout) layout.getChildAt(0).getParent();
        TextView textRDIDView = (TextView) layout
                .findViewById(R.id.textRDID);
        final TextView textRDResultView = (TextView) layout.findViewById(R.id.textRDRESULT);
        final ProgressBar resultProgress = (ProgressBar) layout.findViewById(R.id.pbRDResult);

        TextView statusLabel = (TextView) findViewById(R.id.textWOInfoDetailsSTATUS);
        itemAdapter.setLoadCallback(new TwoStepCallback() {
            @Override
            public void onFirst() {
                textRDResultView.setVisibility(View.GONE);
                resultProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSecond() {
                textRDResultView.setVisibility(View.VISIBLE);
                resultProgress.setVisibility(View.GONE);
            }
        });

        if (!(statusLabel.getText().toString().compareToIgnoreCase("2") == 0)) {
            if (textRDResultView.getText().toString().trim().equals("")) {
                ResultRepository resultRepository =
                        new ResultRepository(this, repairId);
                boolean c = resultRepository.submitQuickPass(textRDIDView.getText().toString());
                if (c) {
                    itemAdapter.loadSingle(textRDIDView.getText().toString(), position);
                } else {
                    c = resultRepository.autoFillPassResults(textRDIDView.getText().toString());
                    if (c) {
                        itemAdapter.loadSingle(textRDIDView.getText().toString(), position);
                    } else {
                        PDroidApp.putCachedValue(POSITION_KEY, position);
                        openLineItemEditor(textRDIDView.getText().toString(),
                                repairId);
                    }
                }
            } else {
                PDroidApp.putCachedValue(POSITION_KEY, position);
                openLineItemEditor(textRDIDView.getText().toString(),
                        repairId);
            }
        }
    }

    @Override
    public void onFinish() {
        // Called when the adapter's load ends; it hides the list and footer behind the progress
        // bar, the reverse of onLoadStarted.
        repairList.setVisibility(View.GONE);
        footer.setVisibility(View.GONE);
        listProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Upload result from ImageUploader: success shows the completion message and leaves, failure
     * shows the message in the shared alert.
     */
    @Override
    public void onComplete(OperationResult result) {
        setProgressVisible(false, "");
        if (result.isSuccess()) {
            showCompletionMessage();
        } else {
            if (alertBuilder == null) {
                createAlertBuilder();
            }
            alertBuilder.setMessage(result.getMessage());
            alertBuilder.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alertBuilder.show();
        }
    }

    /**
     * SyncController progress: updates show a percentage and the current file name, with values
     * above 100 shown in green as success. Images show "sent / total".
     */
    @Override
    public void onProgress(final SyncController.RequestType type, final int progress, final String filename) {
        if (type != null) {
            switch (type) {
                case SEND_UPDATE: {
                    if (progress > 100) {
                        statusText.setText(CommonHelper.getSettingOrDefault("00473", "Sent updates successfully!"));
                        statusText.setTextColor(ContextCompat.getColor(this, R.color.leangreen));
                    } else {
                        statusText.setText(CommonHelper.getSettingOrDefault("00528", "Sending updates, please wait") + "... (" + progress + "%) " +
                                filename);
                    }
                    break;
                }
                case SEND_IMAGES: {
                    statusText.setText(CommonHelper.getSettingOrDefault("00462", "Sending Images...") + " " + progress + " / " + pendingImageCount);
                    break;
                }
            }
        }
    }

    /**
     * Loads the ids for the current filter and hands them to the adapter. A visible topic spinner
     * filters by ACTION unless the placeholder is chosen. A visible range spinner shows all rows
     * for "All", everything from lastDescrFilter on for the last range, or up to limitValue rows
     * from lastDescrFilter for any other range. For 20 rows with page size 5, the range "6 - 10"
     * returns at most 5 rows.
     */
    public void refreshList() {
        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        boolean hasItems = false;
        Cursor cursor = null;
        try {
            if (actionSpinner.getVisibility() == View.VISIBLE) {
                if (!actionSpinner.getSelectedItem().toString().equalsIgnoreCase(defaultAction)) {
                    cursor = db.rawQuery("SELECT IDDETAILS AS _id, DESCR, IFNULL(RESULT, '') AS RESULT, DETAILS FROM TRRM2 WHERE ID = ? AND (ACTION = ?) ORDER BY DESCR, _id",
                            new String[]{repairId, actionSpinner.getSelectedItem().toString()});
                } else {
                    cursor = db.rawQuery("SELECT IDDETAILS AS _id, DESCR, IFNULL(RESULT, '') AS RESULT, DETAILS FROM TRRM2 WHERE ID = ?  ORDER BY DESCR, _id",
                            new String[]{repairId});
                }
            } else if (countSpinner.getVisibility() == View.VISIBLE) {
                // Any label starting with "all", in any letter case, shows every row without a
                // limit.
                if (countSpinner.getSelectedItem().toString().toLowerCase().startsWith("all")) {
                    cursor = db.rawQuery("SELECT IDDETAILS AS _id, DESCR, IFNULL(RESULT, '') AS RESULT, DETAILS FROM TRRM2 WHERE ID = ?  ORDER BY DESCR, _id",
                            new String[]{repairId});
                } else if (countSpinner.getSelectedItemPosition() == countSpinner.getCount() - 1) {
                    // The open-ended last range has no LIMIT and no _id tiebreak, and it records
                    // its own row count in limitValue.
                    cursor = db.rawQuery("SELECT IDDETAILS AS _id, DESCR, IFNULL(RESULT, '') AS RESULT, DETAILS FROM TRRM2 WHERE ID = ? AND DESCR >= ?  ORDER BY DESCR",
                            new String[]{repairId, lastDescrFilter});
                    limitValue = "" + cursor.getCount();
                } else if (countSpinner.getSelectedItemPosition() == 0) {
                    cursor = db.rawQuery("SELECT IDDETAILS AS _id, DESCR, IFNULL(RESULT, '') AS RESULT, DETAILS FROM TRRM2 WHERE ID = ? AND DESCR >= ?  ORDER BY DESCR, _id LIMIT "
                            + limitValue, new String[]{repairId, lastDescrFilter});
                } else {
                    cursor = db.rawQuery("SELECT IDDETAILS AS _id, DESCR, IFNULL(RESULT, '') AS RESULT, DETAILS FROM TRRM2 WHERE ID = ? AND DESCR >= ?  ORDER BY DESCR, _id LIMIT "
                            + limitValue, new String[]{repairId, lastDescrFilter});
                }
            } else {
                cursor = db.rawQuery("SELECT IDDETAILS AS _id, DESCR, IFNULL(RESULT, '') AS RESULT, DETAILS FROM TRRM2 WHERE ID = ?  ORDER BY DESCR, _id",
                        new String[]{repairId});
            }
            // When the query returns no rows, itemIds and the adapter keep their previous
            // contents.
            if (cursor.moveToFirst()) {
                hasItems = true;
                itemIds = new String[cursor.getCount()];
                for (int i = 0; i < cursor.getCount(); i++) {
                    itemIds[i] = cursor.getString(cursor.getColumnIndex("_id"));
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            helper.close();
        }

        if (hasItems) {
            try {
                // The adapter is created once with sortEnabled and this activity as its row
                // callback; later calls only reload the ids.
                if (itemAdapter == null) {
                    itemAdapter = new RepairDetailAdapter(this, PDroidApp.getAppContext(), R.layout.view_repairdetail_item, itemIds, sortEnabled);
                    itemAdapter.setCallback(this);
                }
                itemAdapter.reload(itemIds);
                repairList.setAdapter(itemAdapter);
                // Only the first successful load jumps to the cached position clamped by
                // restoredPosition; later reloads keep the user's scroll.
                if (scrollToSelection) {
                    repairList.setSelection(restoredPosition(itemAdapter.getCount()));
                    scrollToSelection = false;
                }
            } catch (NullPointerException e) {
                Log.e("RepairAdapter", "null");
            }
        }
    }

    /**
     * Presenter hooks left empty; progress is shown through showHeader and the transfer overlay
     * instead.
     */
    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void showError(final String message) {
    }

    /**
     * Simpler pass action for a row: a blank result is auto-filled as pass and the adapter is
     * notified, otherwise the editor opens. Nothing happens for a repair in status "2". Unlike
     * highlightRow, it does not cache the position.
     */
    public void updateResultPass(View v) {
        LinearLayout layout = (LinearLayout) v.getParent();
        layout = (LinearLayout) layout.getChildAt(0).getParent();

        TextView textRDIDView = (TextView) layout.findViewById(R.id.textRDID);
        TextView textRDResultView = (TextView) layout.findViewById(R.id.textRDRESULT);

        TextView statusLabel = (TextView) findViewById(R.id.textWOInfoDetailsSTATUS);
        if (!(statusLabel.getText().toString().compareToIgnoreCase("2") == 0)) {
            if (textRDResultView.getText().toString().trim().equals("")) {
                ResultRepository resultRepository =
                        new ResultRepository(this);
                if (resultRepository.autoFillPassResults(textRDIDView.getText().toString())) {
                    final RepairDetailAdapter adapter = (RepairDetailAdapter) repairList.getAdapter();
                    adapter.notifyDataSetChanged();
                } else {
                    openLineItemEditor(textRDIDView.getText().toString(),
                            repairId);
                }
            } else {
                openLineItemEditor(textRDIDView.getText().toString(),
                        repairId);
            }
        }
    }

    /**
     * Row-load hook kept empty.
     */
    @Override
    public void checkIsRowLoaded(View v) {

    }

    /**
     * Plain row tap: the position is cached for restoredPosition and the line is opened in the
     * editor. It is attached in initViews and onResume, and removed for closed repairs and in
     * onPause.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TextView textRDIDView = (TextView) view
                    .findViewById(R.id.textRDID);
            String lineItemID = (String) textRDIDView.getText();
            PDroidApp.putCachedValue(POSITION_KEY, position);
            openLineItemEditor(lineItemID,
                    repairId);
        }
    }

    /**
     * Result of getSpinnerMode, which chooses between the topic spinner, the page-range spinner
     * and a full unfiltered list.
     */
    public enum SpinnerMode {
        ActionSpinner, CountSpinner, None
    }
}
