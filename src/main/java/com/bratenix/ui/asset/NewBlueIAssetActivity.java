/*
 * Shows one asset's details as an ordered list of label and value rows, with buttons and a popup
 * menu for changing its tool number, editing it, inspecting it, following asset links, viewing its
 * attached photos and PDF, and downloading a log report. onCreate reads the asset id, binds views
 * and permission-dependent buttons, and reads the configured field-code order from the session
 * settings. It then fills the list from an AssetRecord, colouring rows by inspection status and
 * dates. Inspection requests go through InspectionController and fall back to dialogs or other
 * screens, with the inspectionPending flag and the InspectAsk setting deciding which. Report
 * downloads go through a ReportUploader whose showFile and showError callbacks save the PDF, hand
 * it to a viewer and delete it afterwards.
 */
package com.bratenix.ui.asset;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.HeaderLayout;
import com.bratenix.ui.LandingNewActivity;
import com.bratenix.ui.SlideImagesActivity;
import com.bratenix.ui.location.EditLocationActivity;
import com.bratenix.ui.repair.AddInspectionActivity;
import com.bratenix.ui.repair.ViewRepairActivity;
import com.bratenix.ui.repair.ViewRepairDetailListActivity;

import app.asset.AssetRecord;
import app.asset.AssetStatus;
import app.asset.AttachmentStore;
import app.asset.CommonHelper;
import app.asset.JobRecord;
import app.asset.PAliasList;
import app.asset.Placement;
import app.asset.RepairRecord;
import app.asset.ToolRepository;
import app.asset.UserRecord;
import app.asset.WorkerRepository;
import app.db.option.ActionCallback;
import app.sync2.MenuBuildTask;
import pdf.report.PdfReportBuilder;
import app.ui.MessageDialog;
import app.asset.column.DismissCallback;
import app.asset.column.InspectionController;
import app.ui.list.AssetFieldAdapter;
import app.ui.list.NavigationHistory;
import app.model.repair.EditLocation;
import app.ui.repair.UploadPresenter;
import app.sync3.ReportUploader;
import app.navigation.ActivitySwitcher;
import app.navigation.PermissionHelper;
import app.navigation.WeakObjectCache;

import widget.popup.action.ActionDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Implements UploadPresenter.UploadView so the ReportUploader created in onCreate can hand a
 * downloaded file or an error back to this screen. Most handlers that switch screens through
 * ActivitySwitcher first unregister the activity from PDroidApp, since onCreate registered it as
 * running, then keep the returned progress dialog so onPause can dismiss it.
 */
public class NewBlueIAssetActivity extends AppCompatActivity implements UploadPresenter.UploadView {

    /**
     * Request code for the storage permission; onRequestPermissionsResult acts only on results
     * carrying this value.
     */
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 1;
    /**
     * Internal field keys. loadFieldMapping maps each configured one-character code to one of
     * these, and populateAssetDetails compares against them to choose which row to build, so each
     * value only has to differ from the others.
     */
    private static final String KEY_TAG = "TAG";
    private static final String KEY_ASSET = "ASSET";
    private static final String KEY_DESCR = "DESCR";
    private static final String KEY_COMMENTS = "COMMENTS";
    private static final String KEY_WORKER = "WORKER";
    private static final String KEY_MAKE = "MAKE";
    private static final String KEY_MODEL = "MODEL";
    private static final String KEY_SERIAL = "SERIAL";
    private static final String KEY_CATEGORY = "CATEGORY";
    private static final String KEY_SUBCAT = "SUBCAT";
    private static final String KEY_MANUFAC = "MANUFAC";
    private static final String KEY_FIRSTUSED = "FIRSTUSED";
    private static final String KEY_LAT = "LAT";
    private static final String KEY_LONG = "LONG";
    private static final String KEY_CUSTOMER = "CUSTOMER";
    private static final String KEY_LOCATION = "LOCATION";
    /**
     * Asset id from the "id" extra. Because of the empty default, a launch without that extra
     * still binds views and loads a record for an empty id, while onResume redirects to the
     * landing screen only when the value is null.
     */
    private String assetId = "";
    /**
     * Tool number copied from the loaded asset in populateAssetDetails; promptInspection uses it
     * to look the asset up again.
     */
    private String toolNumber;
    /**
     * Wraps the asset's audit value. computeInspectionStatus reads its status text, and
     * populateAssetDetails uses its pending state to hide the next-inspection row.
     */
    private AssetStatus inspectionStatus;
    /**
     * Set once an inspection has been launched through InspectionController, or once the
     * controller's action dialog was cancelled; while true, openAssetInspection and
     * inspectWithDismiss bypass the controller. showOpenInspectionDialog clears it again.
     */
    private boolean inspectionPending = false;
    // Repair ID
    public static String repairId;
    /**
     * Location context received as the serializable "editLocObj" extra and forwarded unchanged to
     * the controllers, the inspection and repair screens, and the edit-location screen in
     * clickBack.
     */
    private EditLocation editLocation;
    /**
     * One extras map reused for every ActivitySwitcher launch. Each caller clears it first so that
     * keys from an earlier launch, such as "toolnum", are not carried into the next screen.
     */
    private HashMap<String, Object> intentExtras;

    /**
     * UploadView callback carrying the downloaded report bytes and a file name without extension.
     * It hides the transfer overlay, writes the bytes to reports/<name>.pdf, and starts a PDF
     * viewer for a result so that onActivityResult can delete the file once the viewer returns.
     * When no viewer is installed, the file is deleted at once and a toast says so.
     */
    @Override
    public void showFile(byte[] bytes, String s) {
        setTransferOverlayVisible(false);
        File file = saveReportFile(bytes, s);
        final Intent pdfViewIntent = createPdfViewIntent(file);
        try{
            startActivityForResult(pdfViewIntent, REQUEST_CODE_VIEW_PDF);
        } catch (ActivityNotFoundException e) {
            // pdfPath was just set by saveReportFile, so this removes the report that could not be
            // shown.
            if(!pdfPath.equalsIgnoreCase("")){
                file = new File(pdfPath);
                if(file.exists()){
                    file.delete();
                }
            }
            Toast.makeText(NewBlueIAssetActivity.this, "No Application available to view PDF",
                    Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * UploadView callback for a failed download. It removes the overlay so the screen is usable
     * again and shows the message prefixed with "Error: ".
     */
    @Override
    public void showError(String s) {
        setTransferOverlayVisible(false);
        Toast.makeText(NewBlueIAssetActivity.this, "Error: "+ s,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the PDF viewer request is handled. Returning from it deletes the report written by
     * showFile, so downloaded reports do not pile up in the reports folder; other request codes
     * get only the base-class handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_VIEW_PDF){
            if(!pdfPath.equalsIgnoreCase("")){
                final File file =  new File(pdfPath);
                if(file.exists()){
                    file.delete();
                }
            }
        }
    }

    /**
     * Action ids handed to MenuBuildTask and dispatched in the listener set up in buildAssetMenu;
     * MENU_CLOSE_ID opens the header's logout prompt.
     */
    private static final int MENU_CHANGE_TOOLNUMBER = 1;
    private static final int MENU_EDIT_ASSET = 2;
    private static final int MENU_INSPECT = 3;
    private static final int MENU_INSPECTIONS_TODO = 4;
    private static final int MENU_ASSET_LINK = 5;
    private static final int MENU_VIEW_PDF = 6;
    private static final int MENU_ITEM_LIMIT = 50;
    private static final int MENU_CLOSE_ID = 99;
    /**
     * Backdrop layout shown while the popup menu is open; setMenuVisible switches its visibility
     * and clickability together.
     */
    private LinearLayout menuDisplayLayout;
    /**
     * Popup menu built by buildAssetMenu. bindViews opens it from the header's menu button, and
     * onConfigurationChanged dismisses it.
     */
    private ActionDialog assetMenu;
    private ListView fieldList = null;
    private ImageView failIcon = null;
    private ImageView scanButton = null;
    private ImageView editButton = null;
    private ImageView assetLinkButton = null;
    private ImageView assetLinkTodoButton = null;
    private ImageView viewPdfButton = null;
    private ImageView inspectButton = null;
    private ImageView reportButton = null;
    /**
     * Report address taken from the category of the Asset/ShowLogReport placement and passed to
     * uploadFile. It stays empty when that setting is absent or not "y", and in that case the
     * report button stays hidden.
     */
    private String reportLogUrl = "";
    /**
     * Absolute path of the last report written by saveReportFile, used to delete it after viewing
     * or when no viewer exists; it is empty until a report is saved.
     */
    private String pdfPath = "";
    /**
     * True once storage access is granted or no runtime request is needed; the report button
     * refuses to download while it is false.
     */
    private boolean storagePermitted = false;
    private String lastInspectionDate;
    private String nextInspectionDate;
    /**
     * String of one-character field codes that loadFieldMapping reads in order; the default covers
     * codes 1 to 9 and A to N.
     */
    private String fieldCodes;
    /**
     * Maps each code to an internal field key. Codes are case-sensitive, so "g" and "G" select
     * different fields.
     */
    private HashMap<String, String> codeToFieldName;
    /**
     * Internal field keys in display order. A code with no mapping becomes an empty string here,
     * which matches no branch in populateAssetDetails and so produces no row.
     */
    private ArrayList<String> fieldOrder;
    /**
     * Token returned by CommonHelper.lockOrientation and handed back to it in the unlocking calls.
     */
    private int loadingToken;
    /**
     * Set by computeInspectionStatus: statusFlagged when the status text ends in "*", statusClear
     * otherwise, and statusColor from the last inspection date. populateAssetDetails colours the
     * status row orange when flagged, and gives the Date Acquired row statusColor only when clear.
     */
    private boolean statusFlagged = false;
    private boolean statusClear = false;
    private String statusColor = "";
    private static final String KEY_STATUS = "STATUS";
    private static final String KEY_LASTINSPEC = "LASTINSPEC";
    private static final String KEY_NEXTINSPEC = "NEXTINSPEC";
    /**
     * Must equal the authority of the FileProvider declared for the app, or getUriForFile in
     * createPdfViewIntent throws. It is built from the package name when the class is first
     * loaded, so PDroidApp's context must already be available at that point.
     */
    private static final String FILE_PROVIDER_AUTHORITY = PDroidApp.getAppContext().getPackageName() + ".provider";
    /**
     * Request code for the PDF viewer; showFile starts the viewer with it, and onActivityResult
     * deletes the report when the viewer returns.
     */
    public static int REQUEST_CODE_VIEW_PDF = 300;
    /**
     * Record loaded in populateAssetDetails. The click handlers read it, so they rely on onCreate
     * having loaded it first.
     */
    private AssetRecord asset;
    /**
     * Progress dialog returned by ActivitySwitcher.showProgress after a screen launch; onPause
     * dismisses it.
     */
    private ProgressDialog progressDialog;
    private ImageView photoButton = null;
    /**
     * Report download presenter, a ReportUploader that onCreate creates with this activity as its
     * view.
     */
    private UploadPresenter reportHelper;
    /**
     * Overlay, bar and text shown during a report download. setTransferOverlayVisible switches the
     * overlay, and the report click handler sets the waiting text.
     */
    private ProgressBar dataTransferProgress;
    private TextView dataTransferText;
    private LinearLayout dataTransferOverlay;

    private static final String KEY_FLOOR = "FLOOR";
    private static final String KEY_OFFICE = "OFFICE";
    private static final String KEY_RESPONSIBLE = "RESPONSIBLE";
    private static final String KEY_ASSETNAME = "ASSETNAME";

    /**
     * Keys for the extended asset fields, mapped from codes beyond N in loadFieldMapping. These
     * rows appear only when the configured code string includes them, because the default string
     * stops at N.
     */
    private static final String KEY_STATE = "STATE";
    private static final String KEY_FED = "FED";
    private static final String KEY_ACCOUNT = "ACCOUNT";
    private static final String KEY_REFERENCENUMBER = "REFERENCENUMBER";
    private static final String KEY_PURCHASEPRICE = "PURCHASEPRICE";
    private static final String KEY_OFFRENTALNUMBER = "OFFRENTALNUMBER";
    private static final String KEY_OFFRENTALDATE = "OFFRENTALDATE";
    private static final String KEY_WARRANTYDESCR = "WARRANTYDESCR";
    private static final String KEY_WARRANTYEXPIRYDATE = "WARRANTYEXPIRYDATE";
    private static final String KEY_DEPRECIATIONMETHOD = "DEPRECIATIONMETHOD";
    private static final String KEY_SALVAGEVALUE = "SALVAGEVALUE";
    private static final String KEY_CURRENTVALUE = "CURRENTVALUE";
    private static final String KEY_REPAIRDESCRIPTION = "REPAIRDESCRIPTION";
    private static final String KEY_REPAIRDATE = "REPAIRDATE";

    private static final String KEY_ISSUEDATE = "ISSUEDATE";
    private static final String KEY_DATEDUEBACK = "DATEDUEBACK";
    private static final String KEY_DATERETURNED = "DATERETURNED";
    private static final String KEY_PONUM = "PONUM";
    private static final String KEY_WEEKLYCOST = "WEEKLYCOST";
    private static final String KEY_RENTALRATE = "RENTALRATE";
    private static final String KEY_PURCHASEREQ = "PURCHASEREQ";
    private static final String KEY_LENGTH = "LENGTH";
    private static final String KEY_WIDTH = "WIDTH";
    private static final String KEY_HEIGHT = "HIGHT";
    private static final String KEY_WEIGHT = "WEIGHT";

    /**
     * Start a new inspection for the asset, either through the inspection controller or the add inspection screen
     * @param assetID     - ID of the inspected asset
     * @param toolnumber - tool number of asset
     */
    private void openAssetInspection(String assetID, String toolnumber) {
        // A new controller is built for each call. If it cannot inspect, or an inspection is
        // already pending, the add inspection screen opens instead, receiving the asset id as
        // "labelCode", the location and the tool number. Otherwise the pending flag is set and the
        // controller launches an ADD inspection tied to this screen.
        InspectionController controller = new InspectionController(this, assetID);
        if (!controller.canInspect() || this.inspectionPending)
            // show the add inspection screen
        {
            PDroidApp.unregisterActivity(this);
            intentExtras.clear();
            intentExtras.put("labelCode", assetID);
            intentExtras.put( "editLocObj",this.editLocation);
            intentExtras.put("toolnum", toolnumber);
            ActivitySwitcher.launchWithExtras(AddInspectionActivity.class,intentExtras);
            this.progressDialog = ActivitySwitcher.showProgress();
            return;
        }
        // Setting the flag before launching means a second request while this inspection runs goes
        // to the add inspection screen rather than launching the controller again.
        this.inspectionPending = true;
        controller.setEditLocation(this.editLocation);
        controller.launchInspection(InspectionController.DialogAction.INSPECT,InspectionController.InspectionMode.ADD, assetID, toolnumber, NavigationHistory.Screen.BLUEI_ASSET);
    }

    private void promptInspection(final MessageDialog dialog) {
        // The asset record is looked up again by the current tool number. The controller's cancel
        // callback shows the passed add-or-view dialog and marks an inspection as pending, so a
        // later inspect request bypasses the controller.
        String record = AssetRecord.findAssetByToolNumber(this.toolNumber);
        InspectionController controller = new InspectionController(this, record, new ActionCallback() {
            @Override
            public void onCancel() {
                if (!isFinishing())
                    dialog.show();
                inspectionPending = true;
            }
        });
        // If the controller cannot inspect, the add-or-view dialog is shown directly. Both shows
        // are skipped once the activity is finishing, because its window is going away.
        if (controller.canInspect()) {
            controller.showActionDialog(InspectionController.DialogAction.INSPECT);
        }
        else {
            if (!isFinishing())
                dialog.show();
        }
    }

    private Intent createPdfViewIntent(File file) {
        // Wraps the file in a content URI from the app's FileProvider and grants the receiving
        // viewer read access through FLAG_GRANT_READ_URI_PERMISSION, since another app cannot open
        // the private file path directly.
        Uri uri = FileProvider.getUriForFile(
                PDroidApp.getAppContext(),
                FILE_PROVIDER_AUTHORITY,
                file);

        final Intent pdfViewIntent = new Intent(Intent.ACTION_VIEW);
        pdfViewIntent.setDataAndType(uri, "application/pdf");
        pdfViewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return pdfViewIntent;
    }

    /**
     * check whether the field with the specific name was found in the configured field order
     * @param fieldName - name to check
     * @return true if the name could be found
     */
    private boolean hasField(String fieldName) {
        return (this.fieldOrder.contains(fieldName));
    }

    /**
     * Build the menu for asset. The menu will depend on the permissions and the asset links
     */
    private void buildAssetMenu() {
        // Each item is added only when AssetRecord.canPerform allows its action, so the menu
        // matches the button visibility set in bindViews.
        MenuBuildTask mbt = new MenuBuildTask(this);
        mbt.allocateItems(6);
        if (AssetRecord.canPerform(AssetRecord.AssetAction.CHANGE_TOOLNUMBER))
            // allowed to edit asset change?
            mbt.addItem(MENU_CHANGE_TOOLNUMBER, R.drawable.ic_ic_barcode_reload, "Change ToolNumber", "00268");
        if (AssetRecord.canPerform(AssetRecord.AssetAction.ADD_ASSET))
            // allowed to add asset?
            mbt.addItem(MENU_EDIT_ASSET, R.drawable.ic_ic_edit, "Edit Asset", "00275");
        if (AssetRecord.canPerform(AssetRecord.AssetAction.ADD_INSPECT))
            // allowed to add inspection?
            mbt.addItem(MENU_INSPECT, R.drawable.ic_ic_check, "Inspect", "00064");
        // assets holds a comma-separated list of quoted asset ids for the open-repair query. It
        // starts as only this asset, for example 'A100'.
        String assets = "'" + this.assetId + "'";
        if (AssetRecord.canPerform(AssetRecord.AssetAction.ASSET_LINK)) {
            int to_do_drawable_id = R.drawable.ic_ic_todo;
            int assetLinkImageID = R.drawable.ic_ic_link;
            // For a parent asset the blue link icon is used, and the ids from buildAssetList are
            // joined with this asset. If that call returned 'A101', 'A102', the list becomes
            // 'A101', 'A102', 'A100'; with a blank result it stays 'A100'.
            if (AssetRecord.isUnlinkedAssetLink(this.assetId)) {
                // Asset is the parent asset
                assetLinkImageID = R.drawable.ic_ic_link_blue;
                String tempList = AssetRecord.buildAssetList(this.assetId);
                assets = (tempList.trim().equalsIgnoreCase("")) ? "'" + this.assetId + "'" : tempList + ", '" + this.assetId + "'";
            } else if (AssetRecord.hasAssetLookup(this.assetId)) {
                // Asset is not a parent but a child
                assetLinkImageID = R.drawable.ic_ic_link_green;
                // For a child asset the green icon is used, and the list is built from the linked
                // parent returned by getAssetLink instead, again with this asset appended.
                assets = AssetRecord.getAssetLink(this.assetId);
                String tempList = AssetRecord.buildAssetList(assets);
                assets = (tempList.trim().equalsIgnoreCase("")) ? "'" + this.assetId + "'" : tempList + ", '" + this.assetId + "'";
            }
            // The Inspections item gets the green to-do icon when RepairRecord.existsOpenForAssets
            // reports open repairs for the assembled list.
            if(RepairRecord.existsOpenForAssets(assets)){
                // open inspections exist for the linked assets
                to_do_drawable_id = R.drawable.ic_ic_todo_green;
            }
            // Both link items are added only under the ASSET_LINK permission, matching the two
            // link buttons in bindViews.
            mbt.addItem(MENU_INSPECTIONS_TODO, to_do_drawable_id, "Inspections", "00054");
            mbt.addItem(MENU_ASSET_LINK, assetLinkImageID, "Asset Link", "00263");
        }
        mbt.addItemId(MENU_ITEM_LIMIT);
        mbt.addSeparatorId(MENU_CLOSE_ID);
        // execute starts the build and get waits for its result, so the menu exists before the
        // listener below is attached. An interruption or failure is only printed, and assetMenu
        // keeps whatever value it had before.
        mbt.execute();
        try {
            this.assetMenu = mbt.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // Every selection first hides the backdrop layout, then runs the same handler as the
        // matching on-screen button, passing a null view.
        this.assetMenu.setActionListener(new ActionDialog.ActionListener() {
            @Override
            public void onItemClick(ActionDialog actionDialog, int index, int actionItem) {
                setMenuVisible(false);
                switch (actionItem) {
                    case MENU_CHANGE_TOOLNUMBER:
                        clickChange(null);
                        break;
                    case MENU_EDIT_ASSET:
                        clickEdit(null);
                        break;
                    case MENU_INSPECT:
                        clickInspect(null);
                        break;
                    case MENU_INSPECTIONS_TODO:
                        clickAssetLinkTODO(null);
                        break;
                    case MENU_ASSET_LINK:
                        clickAssetLink(null);
                        break;
                    case MENU_VIEW_PDF:
                        viewPDFReference(null);
                        break;
                    case MENU_CLOSE_ID:
                        HeaderLayout layout = (HeaderLayout) findViewById(R.id.rmain_menuheader);
                        layout.showLogoutPrompt(NewBlueIAssetActivity.this);
                        break;
                }
            }

        });
    }

    /**
     * bind views for this activity
     */
    private void bindViews() {
        // Each view is looked up only while its field is still null, so repeated calls reuse the
        // same references.
        if (this.scanButton == null)
            this.scanButton = (ImageView) findViewById(R.id.imgBtnVAROScan);
        if (this.editButton == null)
            this.editButton = (ImageView) findViewById(R.id.imgBtnVAROEditAsset);
        if(this.inspectButton == null){
            this.inspectButton = (ImageView)findViewById(R.id.imgBtnVAROInspect);
        }
        if (this.assetLinkButton == null)
            this.assetLinkButton = (ImageView) findViewById(R.id.imgBtnVAROAssetLink);
        if (this.assetLinkTodoButton == null)
            this.assetLinkTodoButton = (ImageView) findViewById(R.id.imgBtnVAROAssetLinkTODO);
        if (this.failIcon == null) {
            this.failIcon = (ImageView) findViewById(R.id.imgBtnVAROFail);

        }
        if(this.viewPdfButton == null){
            this.viewPdfButton = (ImageView) findViewById(R.id.iV_viewPDF);
        }
        if(this.photoButton == null){
            this.photoButton = (ImageView) findViewById(R.id.img_Photo);
        }
        if(this.reportButton == null){
            this.reportButton = (ImageView) findViewById(R.id.img_Report);
        }
        if(this.dataTransferOverlay == null){
            this.dataTransferOverlay = (LinearLayout) findViewById(R.id.LL_DataTransferOverlay);
        }
        if(this.dataTransferProgress == null){
            this.dataTransferProgress = (ProgressBar) findViewById(R.id.pbDataTransfer);
        }
        if(this.dataTransferText == null){
            this.dataTransferText = (TextView) findViewById(R.id.tvDataTransfer);
        }
        // The storage check runs here so that storagePermitted is settled, or a request is under
        // way, before the report button can be pressed.
        checkStoragePermission();
        if (this.fieldList == null)
            this.fieldList = (ListView) findViewById(R.id.assetFieldList);
        if (this.menuDisplayLayout == null)
            this.menuDisplayLayout = (LinearLayout) findViewById(R.id.Menu_Display);

        // Based on asset permissions, hide/show specific buttons
        this.scanButton.setVisibility((AssetRecord.canPerform(AssetRecord.AssetAction.CHANGE_TOOLNUMBER)) ? View.VISIBLE : View.GONE);
        this.editButton.setVisibility((AssetRecord.canPerform(AssetRecord.AssetAction.ADD_ASSET)) ? View.VISIBLE : View.GONE);
        this.assetLinkButton.setVisibility((AssetRecord.canPerform(AssetRecord.AssetAction.ASSET_LINK)) ? View.VISIBLE : View.GONE);
        this.assetLinkTodoButton.setVisibility((AssetRecord.canPerform(AssetRecord.AssetAction.ASSET_LINK)) ? View.VISIBLE : View.GONE);
        this.inspectButton.setVisibility((AssetRecord.canPerform(AssetRecord.AssetAction.ADD_INSPECT)) ? View.VISIBLE : View.GONE);

        // The menu is built before the listeners below, because they use assetMenu.
        buildAssetMenu();
        // Open the asset menu at the header's menu button
        HeaderLayout header = (HeaderLayout) findViewById(R.id.rmain_menuheader);
        // Opening the menu also shows the backdrop layout, and the dismiss listener hides it
        // again, so the backdrop stays in step with the menu.
        View menuButton = header.getMenu();

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMenuVisible(true);
                assetMenu.show(view);
            }

        });

        this.assetMenu.setDismissListener(new ActionDialog.DismissListener() {
            @Override
            public void onDismiss() {
                setMenuVisible(false);
            }

        });
    }

    /**
     * load field mapping. This matches the configured field codes with the field names
     */
    private void loadFieldMapping() {
        // Runs after bindViews because it sets the report button's visibility. The button stays
        // hidden unless the session has an Asset/ShowLogReport placement matching "y"; that
        // placement's category becomes the report address.
        this.reportButton.setVisibility(View.GONE);
        this.fieldCodes = "123456789ABCDEFGHIJKLMN";
        PAliasList session = PDroidApp.getSessionManager();
        // Without a session manager, the default code string is kept and the report button stays
        // hidden.
        if (session != null) {
            Placement show_report = session.findByScreenAndField("Asset", "ShowLogReport");
            if(show_report != null){
                if(show_report.matchesLabel("y")){
                    this.reportLogUrl = show_report.getCategory();
                    this.reportButton.setVisibility(View.VISIBLE);
                }
            }
            // An All/NewBluei placement matching "y" with a non-blank category replaces the
            // default code string; a blank or null category keeps the default.
            Placement field_order = session.findByScreenAndField("All", "NewBluei");
            if (field_order != null && field_order.matchesLabel("y")) {
                String codes = field_order.getCategory() == null ? null : field_order.getCategory().trim();
                if (codes != null && !codes.equals("")) {
                    this.fieldCodes = codes;
                }
            }
        }
        // Field code to field item name.
        this.codeToFieldName = new HashMap<String, String>();
        // Codes 1 to N cover the default layout; the codes added below it select the extended
        // asset fields.
        this.codeToFieldName.put("1", KEY_STATUS);
        this.codeToFieldName.put("2", KEY_LASTINSPEC);
        this.codeToFieldName.put("3", KEY_NEXTINSPEC);
        this.codeToFieldName.put("4", KEY_TAG);
        this.codeToFieldName.put("5", KEY_ASSET);
        this.codeToFieldName.put("6", KEY_DESCR);
        this.codeToFieldName.put("7", KEY_COMMENTS);
        this.codeToFieldName.put("8", KEY_WORKER);
        this.codeToFieldName.put("9", KEY_MAKE);
        this.codeToFieldName.put("A", KEY_MODEL);
        this.codeToFieldName.put("B", KEY_SERIAL);
        this.codeToFieldName.put("C", KEY_CATEGORY);
        this.codeToFieldName.put("D", KEY_SUBCAT);
        this.codeToFieldName.put("E", KEY_MANUFAC);
        this.codeToFieldName.put("F", KEY_FIRSTUSED);
        this.codeToFieldName.put("G", KEY_LAT);
        this.codeToFieldName.put("H", KEY_LONG);
        this.codeToFieldName.put("I", KEY_CUSTOMER);
        this.codeToFieldName.put("J", KEY_LOCATION);
        this.codeToFieldName.put("K", KEY_FLOOR);
        this.codeToFieldName.put("L", KEY_OFFICE);
        this.codeToFieldName.put("M", KEY_RESPONSIBLE);
        this.codeToFieldName.put("N", KEY_ASSETNAME);

        this.codeToFieldName.put("g",KEY_STATE);
        this.codeToFieldName.put("h",KEY_FED);
        this.codeToFieldName.put("j",KEY_ACCOUNT);
        this.codeToFieldName.put("P",KEY_REFERENCENUMBER);
        this.codeToFieldName.put("Q",KEY_PURCHASEPRICE);
        this.codeToFieldName.put("O",KEY_OFFRENTALNUMBER);
        this.codeToFieldName.put("d",KEY_OFFRENTALDATE);
        this.codeToFieldName.put("V",KEY_WARRANTYDESCR);
        this.codeToFieldName.put("W",KEY_WARRANTYEXPIRYDATE);
        this.codeToFieldName.put("R",KEY_DEPRECIATIONMETHOD);
        this.codeToFieldName.put("T",KEY_SALVAGEVALUE);
        this.codeToFieldName.put("U",KEY_CURRENTVALUE);
        this.codeToFieldName.put("X",KEY_REPAIRDESCRIPTION);
        this.codeToFieldName.put("Y",KEY_REPAIRDATE);

        this.codeToFieldName.put("Z",KEY_ISSUEDATE);
        this.codeToFieldName.put("a",KEY_DATEDUEBACK);
        this.codeToFieldName.put("b",KEY_DATERETURNED);
        this.codeToFieldName.put("c",KEY_PONUM);
        this.codeToFieldName.put("e",KEY_WEEKLYCOST);
        this.codeToFieldName.put("f",KEY_RENTALRATE);
        this.codeToFieldName.put("i",KEY_PURCHASEREQ);
        this.codeToFieldName.put("k",KEY_LENGTH);
        this.codeToFieldName.put("l",KEY_WIDTH);
        this.codeToFieldName.put("m",KEY_HEIGHT);
        this.codeToFieldName.put("n",KEY_WEIGHT);
        // Build the field order from the configured codes
        this.fieldOrder = new ArrayList<String>();
        // Each character of the code string is looked up on its own, so "14A" yields STATUS, TAG
        // and MODEL in that order. A repeated code adds the same row twice, and an unknown code
        // adds an empty key.
        for (int i = 0; i < this.fieldCodes.length(); i++) {
            final String field = Character.toString(this.fieldCodes.charAt(i));
            String fieldItem = lookupFieldName(field);
            this.fieldOrder.add(fieldItem);
        }
    }

    /**
     * Save pdf file when downloaded
     * @param data bytes to convert to pdf file
     * @param fileName Name of file to save as in the device folder
     * @return the created pdf file
     */
    private File saveReportFile(byte[] data, String fileName){
        // The extension is appended here, so callers pass a bare name; "R42" becomes
        // reports/R42.pdf under PDroidApp.dataDirectory.
        fileName += ".pdf";
        File folder = new File(PDroidApp.dataDirectory, "reports");
        // mkdirs creates the reports folder, and any missing parent folders, the first time it is
        // needed.
        if(!folder.exists()){
            folder.mkdirs();
        }
        File file = new File(folder, fileName);
        // The path is recorded before writing, so the later cleanup in showFile and
        // onActivityResult finds the file by this path.
        pdfPath = file.getAbsolutePath();
        FileOutputStream fo;

        // A write error is printed, and the File is still returned to the caller.
        try {
            fo = new FileOutputStream(file);
            fo.write(data);
            fo.flush();
            fo.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Check if an in-progress inspection exists for the asset and process it
     * @param msg - message to show when asking to create a new inspection
     */
    private void handleMissingInspection(String msg) {
        // check if the asset exists
        if (this.asset.hasAsset()) {
            // Nothing happens when the asset record was not found. With an open repair, the
            // add-or-view dialog opens with the open-repair count. Without one, a controller
            // inspection is tried; when that path is unavailable or its dismiss callback fires,
            // confirmAndInspect asks with msg before opening the add inspection screen.
            RepairRecord wo = this.asset.getLatestRepair();
            if (wo != null)
                // we have an open inspection to view or add
                showOpenInspectionDialog(this.asset, wo, this.asset.countOpenRepairs());
            else
                // open the add inspection screen
                inspectWithDismiss(this.asset.getAssetId(), this.asset.getToolNum(), new DismissCallback() {
                    @Override
                    public void onDismiss() {
                        confirmAndInspect(NewBlueIAssetActivity.this.asset.getAssetId(), NewBlueIAssetActivity.this.asset.getToolNum(), msg);
                    }

                });
        }
    }

    /**
     * populate values into fields
     */
    private void populateAssetDetails() {
        // The record is loaded fresh for assetId. When no such asset exists, everything below is
        // skipped and the list is left unchanged. Otherwise it sets the attachment buttons,
        // computes status flags and colours, then walks fieldOrder building one map per row with
        // "title", "field" and "color" keys for AssetFieldAdapter, and finally writes the
        // open-inspection count into the title.
        this.asset = new AssetRecord(this.assetId);
        if (this.asset.hasAsset()) {
            // set the order of the fields
            this.toolNumber = this.asset.getToolNum();
            final ToolRepository toolRecord = new ToolRepository(this.asset.getTool());
            // Attachment type "B" controls the PDF button, the same type viewPDFReference opens.
            // Type "A" controls the photo button; openSlideImages also gathers types 6 to 9, but
            // only type A makes the button visible.
            AttachmentStore store = new AttachmentStore(this.asset.getAssetId(), "B");
            if(store.hasId()){
                this.viewPdfButton.setVisibility(View.VISIBLE);
            }
            else {
                this.viewPdfButton.setVisibility(View.GONE);
            }
            AttachmentStore storePhoto = new AttachmentStore(this.asset.getAssetId(), "A");
            if(storePhoto.hasId()){
                this.photoButton.setVisibility(View.VISIBLE);
            }
            else{
                this.photoButton.setVisibility(View.GONE);
            }
            // determine the inspection status and set the column values
            AssetStatus status = new AssetStatus(this.asset.getAudit());
            // The status is stored before computeInspectionStatus runs, because that method reads
            // this field as well as the asset.
            this.inspectionStatus = status;
            computeInspectionStatus();
            // The placeholder date 01/01/1900 is shown as blank for both dates.
            this.lastInspectionDate = (this.asset.getBuyDateAlt().compareToIgnoreCase("01/01/1900") == 0) ? "" : this.asset.getBuyDateAlt();
            this.nextInspectionDate = (this.asset.getEndOfLifeDate().compareToIgnoreCase("01/01/1900") == 0) ? "" : this.asset.getEndOfLifeDate();
            // The next-date row is hidden when both dates are equal, ignoring case and surrounding
            // spaces (for example when both are blank), and also while the status is pending.
            boolean showNextInspectionDate = !(this.lastInspectionDate.trim().compareToIgnoreCase(this.nextInspectionDate.trim()) == 0);
            if (this.inspectionStatus.isPending())
                // no next inspection date while pending
                showNextInspectionDate = false;
            // Rows are added in fieldOrder, so the configured code string alone decides which rows
            // appear and in what order.
            ArrayList<HashMap<String, String>> displayRows = new ArrayList<HashMap<String, String>>();
            // build rows in the correct display order

            for (String field : this.fieldOrder) {
                if (field.equals(KEY_STATUS)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00070", "Status") + ":");
                    row.put("field", this.inspectionStatus.getStatus());
                    // A status ending in "*" gets the ORANGE colour value; other status rows get
                    // an empty colour.
                    if (statusFlagged)
                        row.put("color", "ORANGE");
                    else
                        row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_LASTINSPEC)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    String value = CommonHelper.getSettingOrDefault("00072", "Date Acquired") + ":";
                    row.put("title", value);
                    row.put("field", this.lastInspectionDate);
                    // The Date Acquired row carries the RED, GREEN or YELLOW value from
                    // computeInspectionStatus only when the status has no trailing "*".
                    if (statusClear) {
                        row.put("color", this.statusColor); // Flag status color for Date Aquired
                    } else
                       row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_NEXTINSPEC)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    // When the next date is hidden, no row is added at all, so the list is shorter
                    // rather than showing an empty value.
                    if (showNextInspectionDate) {
                        row.put("title", CommonHelper.getSettingOrDefault("00090", "NextInsp") + ":");
                        row.put("field", this.nextInspectionDate);
                        row.put("color", "");
                        displayRows.add(row);
                    }
                } else if (field.equals(KEY_TAG)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00093", "Toolnumber") + ":");
                    row.put("field", this.toolNumber);
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_ASSET)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00055", "Asset") + ":");
                    row.put("field", this.asset.getAssetId());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_DESCR)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00182", "Descr") + ":");
                    row.put("field", this.asset.getDescr());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_COMMENTS)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00139", "Comments") + ":");
                    row.put("field", this.asset.getComments());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_WORKER)) {
                    // With the worker list enabled, the name comes from the worker record and
                    // stays blank if the id is unknown. With it disabled, the row is relabelled
                    // Comments and shows the asset comments instead.
                    String title = CommonHelper.getSettingOrDefault("00085", "Worker") + ":";
                    String workerName = "";
                    // check if worker master list is enabled
                    if (WorkerRepository.isWorkerEnabled()) {
                        // try to fetch the worker name by id
                        WorkerRepository worker = new WorkerRepository(this.asset.getWorkerId());
                        if (worker.hasId())
                            // found worker
                            workerName = worker.getCalcName();
                    } else {
                        // show the asset comments instead
                        title = CommonHelper.getSettingOrDefault("00139", "Comments") + ":";
                        workerName = this.asset.getComments();
                    }
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", title);
                    row.put("field", workerName);
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_MAKE)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00179", "Make") + ":");
                    row.put("field", this.asset.getMakeAlt());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_MODEL)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00180", "Model") + ":");
                    row.put("field", this.asset.getModelAlt());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_SERIAL)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00181", "Serial") + ":");
                    row.put("field", this.asset.getSerial());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_CATEGORY)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00154", "Category") + ":");
                    row.put("field", toolRecord.getCategory());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_SUBCAT)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00384", "Subcategory") + ":");
                    row.put("field", toolRecord.getSubTool());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_MANUFAC)) {
                    // The date text is split as month/day/year and kept only if it is not before
                    // the limit; text without exactly three parts is blanked. Both Calendar.set
                    // calls pass the month number into Calendar's zero-based month field, so both
                    // dates land one month later. As a result 12/31/1999 still falls before the
                    // limit and is hidden, while 06/15/2005 is shown.
                    Calendar effDate = Calendar.getInstance();
                    Calendar dateLimit = Calendar.getInstance();
                    dateLimit.set(2000, 1, 1);
                    String[] dateTime = this.asset.getEffRentDate().split("/");
                    if (dateTime.length == 3) {
                        effDate.set(Integer.parseInt(dateTime[2]), Integer.parseInt(dateTime[0]), Integer.parseInt(dateTime[1]));
                        if (!effDate.before(dateLimit))
                            dateTime[0] = this.asset.getEffRentDate();
                        else
                            dateTime[0] = "";
                    } else
                        dateTime[0] = "";
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00187", "Manufacturing Date") + ":");
                    row.put("field", dateTime[0]);
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_FIRSTUSED)) {
                    // Same test as the manufacturing date, applied to the start date for the First
                    // Used row.
                    Calendar effDate = Calendar.getInstance();
                    Calendar dateLimit = Calendar.getInstance();
                    dateLimit.set(2000, 1, 1);
                    String[] dateTime = this.asset.getDateStart().split("/");
                    if (dateTime.length == 3) {
                        effDate.set(Integer.parseInt(dateTime[2]), Integer.parseInt(dateTime[0]), Integer.parseInt(dateTime[1]));
                        if (!effDate.before(dateLimit))
                            dateTime[0] = this.asset.getDateStart();
                        else
                            dateTime[0] = "";
                    } else
                        dateTime[0] = "";
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00176", "First Used") + ":");
                    row.put("field", dateTime[0]);
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_LAT)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00185", "Latitude") + ":");
                    row.put("field", this.asset.getLatitude());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_LONG)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00186", "Longitude") + ":");
                    row.put("field", this.asset.getLongitude());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_CUSTOMER)) {
                    // The CUSTOMER key yields a row titled Job, showing the job name looked up
                    // from the asset's job reference.
                    String jobName = "";
                    JobRecord job = new JobRecord(this.asset.getJob());
                    jobName = job.getJobName();
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00059", "Job") + ":");
                    row.put("field", jobName);
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_LOCATION)) {
                    // Location, floor and office fall back to blank when the asset has no linked
                    // record for them.
                    String locationName = (this.asset.getUserAccount() != null) ? this.asset.getUserAccount().getName() : "";
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00057", "Location") + ":");
                    row.put("field", locationName);
                    row.put("color", "");
                    displayRows.add(row);
                } else if(field.equals(KEY_FLOOR)){
                    String floor = (this.asset.getFloorRecord() != null) ? this.asset.getFloorRecord().getFloor() : "";
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00129", "Floor") + ":");
                    row.put("field", floor);
                    row.put("color", "");
                    displayRows.add(row);
                } else if(field.equals(KEY_OFFICE)){
                    String office = (this.asset.getSession() != null) ? this.asset.getSession().getName() : "";
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00140", "Office") + ":");
                    row.put("field", office);
                    row.put("color", "");
                    displayRows.add(row);
                } else if(field.equals(KEY_RESPONSIBLE)){
                    // The responsible employee's name comes from a user lookup on the asset's
                    // alternate name value.
                    String user = new UserRecord(asset.getNameAlt()).getUserName();
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00183", "Employee") + ":");
                    row.put("field", user);
                    row.put("color", "");
                    displayRows.add(row);
                }
                else if(field.equals(KEY_ASSETNAME)){
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00055", "AssetName") + ":");
                    row.put("field", this.asset.getAssetName());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_STATE)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00545", "State") + ":");
                    row.put("field", this.asset.getState());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_FED)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00546", "Fed") + ":");
                    row.put("field", this.asset.getFed());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_ACCOUNT)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00547", "Account") + ":");
                    row.put("field", this.asset.getAccount());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_REFERENCENUMBER)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00548", "Reference Number") + ":");
                    row.put("field", this.asset.getReferenceNumber());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_PURCHASEPRICE)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00549", "Purchase Price") + ":");
                    row.put("field", this.asset.getPurchasePrice());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_OFFRENTALNUMBER)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00550", "Off Rental Number") + ":");
                    row.put("field", this.asset.getOffRentalNumberAlt());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_OFFRENTALDATE)) {
                    // This date row and the later ones are formatted by
                    // CommonHelper.formatCompactDate using the configured date order.
                    String date = CommonHelper.formatCompactDate(this.asset.getOffRentalAlt(), CommonHelper.getDateOrder());
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00551", "Off Rental Date") + ":");
                    row.put("field", date);
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_WARRANTYDESCR)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00552", "Warranty Description") + ":");
                    row.put("field", this.asset.getWarrantyDescr());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_WARRANTYEXPIRYDATE)) {
                    String date = CommonHelper.formatCompactDate(this.asset.getWarrantyExpiryDate(), CommonHelper.getDateOrder());
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00553", "Warranty Expiry") + ":");
                    row.put("field", date);
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_DEPRECIATIONMETHOD)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00554", "Depreciation Method") + ":");
                    row.put("field", this.asset.getDepreciationAlt());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_SALVAGEVALUE)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00555", "Salvage Value") + ":");
                    row.put("field", this.asset.getSalvageValue());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_CURRENTVALUE)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00556", "Current Value") + ":");
                    row.put("field", this.asset.getFloor());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_REPAIRDESCRIPTION)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00557", "Repair Description") + ":");
                    row.put("field", this.asset.getRepairDescrValue());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_REPAIRDATE)) {
                    String date = CommonHelper.formatCompactDate(this.asset.getRepairDate(), CommonHelper.getDateOrder());
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00558", "Repair Date") + ":");
                    row.put("field", date);
                    row.put("color", "");
                    displayRows.add(row);
                }else if (field.equals(KEY_ISSUEDATE)) {
                    String date = CommonHelper.formatCompactDate(this.asset.getIssueDateAlt(), CommonHelper.getDateOrder());
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00559", "Issue Date") + ":");
                    row.put("field", date);
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_DATEDUEBACK)) {
                    String date = CommonHelper.formatCompactDate(this.asset.getDateDueBackAlt(), CommonHelper.getDateOrder());
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00560", "Date Due Back") + ":");
                    row.put("field", date);
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_DATERETURNED)) {
                    String date = CommonHelper.formatCompactDate(this.asset.getDateReturned(), CommonHelper.getDateOrder());
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00561", "Date Returned") + ":");
                    row.put("field", date);
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_PONUM)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00562", "PO Number") + ":");
                    row.put("field", this.asset.getPoNum());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_WEEKLYCOST)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00563", "Weekly Cost") + ":");
                    row.put("field", this.asset.getWeeklyCost());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_RENTALRATE)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00564", "Rental Rate") + ":");
                    row.put("field", this.asset.getRentalRateAlt());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_PURCHASEREQ)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00565", "Purchase Requisition") + ":");
                    row.put("field", this.asset.getPurchaseReq());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_LENGTH)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00566", "Length") + ":");
                    row.put("field", this.asset.getLengthAlt());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_WIDTH)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00567", "Width") + ":");
                    row.put("field", this.asset.getWidth());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_HEIGHT)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00568", "Height") + ":");
                    row.put("field", this.asset.getHeightAlt());
                    row.put("color", "");
                    displayRows.add(row);
                } else if (field.equals(KEY_WEIGHT)) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", CommonHelper.getSettingOrDefault("00569", "Weight") + ":");
                    row.put("field", this.asset.getWeight());
                    row.put("color", "");
                    displayRows.add(row);
                }

            }

            // The adapter receives the finished rows along with the item layout used for each
            // entry.
            AssetFieldAdapter fieldEntry = new AssetFieldAdapter(R.layout.nd_newbluei_asset_item, displayRows);
            this.fieldList.setAdapter(fieldEntry);
            TextView title = (TextView) findViewById(R.id.txtAppName);
            if (title != null) {
                final String assetInfo = CommonHelper.getSettingOrDefault("00281", "Asset Info").toUpperCase();
                final String openCaption = CommonHelper.getSettingOrDefault("00192", "Open");
                final String todo = CommonHelper.getSettingOrDefault("00054", "Inspections");
                // The title shows the maintenance repair count, for example "ASSET INFO (2 Open
                // Inspections)", or "(No Open Inspections)" when the count is zero or below, built
                // from the configured captions.
                int recordCount = AssetRecord.countMaintenanceRepairs(this.assetId);
                if (recordCount > 0)
                    title.setText(assetInfo + " (" + recordCount + " " + openCaption + " " + todo + ")");
                else
                    title.setText(assetInfo + " (No " + openCaption + " " + todo + ")");
            }
        }
    }

    /**
     * Given a repair id, open its detailed view
     * @param repairId       - id of the repair
     */
    private void openRepairDetail(String repairId) {
        // Opens the repair detail list for one repair id and passes the location object along;
        // showOpenInspectionDialog uses it when exactly one open repair exists.
        PDroidApp.unregisterActivity(this);
        intentExtras.clear();
        intentExtras.put("id", repairId);
        intentExtras.put("editLocObj", this.editLocation);
        ActivitySwitcher.launchWithExtras(ViewRepairDetailListActivity.class,intentExtras);
        this.progressDialog = ActivitySwitcher.showProgress();
    }

    /**
     * open photos that exist for the asset
     */
    private void openSlideImages(){
        // Paths are collected for attachment types A, 6, 7, 8 and 9, in that order, and only where
        // a record exists; with A and 7 present, the slide screen gets two paths.
        String labelCode = this.asset.getAssetId();
        ArrayList<String> imagesArr = new ArrayList<String>();
        if (AttachmentStore.hasRecord(labelCode, "A")) {
            imagesArr.add(AttachmentStore.getFullPath(labelCode, "A"));
        }
        if (AttachmentStore.hasRecord(labelCode,"6")) {
            imagesArr.add(AttachmentStore.getFullPath(labelCode, "6"));
        }
        if (AttachmentStore.hasRecord(labelCode,"7")) {
            imagesArr.add(AttachmentStore.getFullPath(labelCode, "7"));
        }
        if (AttachmentStore.hasRecord(labelCode,"8")) {
            imagesArr.add(AttachmentStore.getFullPath(labelCode, "8"));
        }
        if (AttachmentStore.hasRecord(labelCode,"9")) {
            imagesArr.add(AttachmentStore.getFullPath(labelCode, "9"));
        }
        String[] images = imagesArr.toArray(new String[imagesArr.size()]);
        // Started with plain startActivity and without unregistering, so this screen stays
        // registered beneath the slide show.
        Intent slideIntent = new Intent(this, SlideImagesActivity.class);
        slideIntent.putExtra("images", images);
        startActivity(slideIntent);
    }

    /**
     * Perform inspection and perform action when dismiss occur
     * @param assetID - id of asset that was inspected
     * @param assetToolNumber - tool number of the asset that was used to search
     */
    private void inspectWithDismiss(final String assetID, final String assetToolNumber, final DismissCallback action){
        // Uses the same gate as openAssetInspection. When the controller cannot be used or an
        // inspection is pending, it runs the callback at once instead of opening a screen.
        // Otherwise the callback is registered as the controller's dismiss callback and the
        // pending flag is set before launching.
        InspectionController controller = new InspectionController(this, assetID);
        if (!controller.canInspect() || this.inspectionPending){
            action.onDismiss();
            return;
        }
        else {
            this.inspectionPending = true;
            controller.setDismissCallback(action);
            controller.setEditLocation(this.editLocation);
            controller.launchInspection(InspectionController.DialogAction.INSPECT, InspectionController.InspectionMode.ADD, assetID, assetToolNumber, NavigationHistory.Screen.BLUEI_ASSET);
        }
    }

    /**
     * Open detailed view for repair for a given tool number
     * @param toolNumber - tool number to search for
     */
    private void openExistingRepairs(String toolNumber) {
        // Opens the repair list filtered by tool number through the "existingToolNumber" extra;
        // showOpenInspectionDialog uses it when the open-repair count is not one.
        PDroidApp.unregisterActivity(this);
        intentExtras.clear();
        intentExtras.put("existingToolNumber", toolNumber);
        intentExtras.put("editLocObj", this.editLocation);
        ActivitySwitcher.launchWithExtras(ViewRepairActivity.class,intentExtras);
        this.progressDialog = ActivitySwitcher.showProgress();
    }

    /**
     * Show alert dialog that asks user whether to add a new inspection or view the existing. This is used
     * if an in-progress inspection exists for the asset
     * @param asset       - asset which was searched
     * @param repair      - existing repair record for the asset
     * @param openRepairs - count of repair records in progress for the asset
     */
    private void showOpenInspectionDialog(final AssetRecord asset, final RepairRecord repair, final int openRepairs) {
        // Clearing the pending flag here lets "Add New" reach the controller again through
        // openAssetInspection.
        this.inspectionPending = false;
        String message = CommonHelper.getSettingOrDefault("00377", "An open inspection exists for this Asset. \n\nAdd a NEW inspection or VIEW the existing inspection?");
        // The orientation is locked while this dialog is prepared, and the token is stored in
        // loadingToken.
        loadingToken = CommonHelper.lockOrientation(this, true, 0);
        MessageDialog answer = new MessageDialog(this, "", message);
        // Add New goes through openAssetInspection, which now uses the controller unless it
        // reports it cannot inspect.
        answer.setNeutralButton( CommonHelper.getSettingOrDefault("00378", "Add New"), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                openAssetInspection(asset.getAssetId(), asset.getToolNum());
                dialog.dismiss();
            }

        });
        // The positive button opens the existing work instead of adding: the latest repair's
        // detail when the count is one, and the tool number's repair list otherwise.
        answer.setPositiveButton(CommonHelper.getSettingOrDefault("00379", "Open existing inspection"), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // open the repair screen
                if (openRepairs == 1)
                    // open inspection detail
                    openRepairDetail(repair.getId());
                else
                    // show list of in-progress inspections
                    openExistingRepairs(asset.getToolNum());
            }

        });
        //Override on when to show the inspect or view option choices based on InspectAsk field.
        PAliasList settings = PDroidApp.getSessionManager();
        // With no session, no All/InspectAsk placement, an empty floor code, or the label "y", the
        // user is asked through promptInspection, which tries the controller's own action dialog
        // first. Any other setting skips the question and opens the existing inspection directly.
        Placement showInspectGroup = (settings != null) ? settings.findByScreenAndField("All","InspectAsk") : null;
        if(showInspectGroup == null || showInspectGroup.getFloorCode().equals("") || showInspectGroup.getLabel().compareToIgnoreCase("y") == 0){
            promptInspection(answer);
        }
        else {
            // Show view inspection
            if (openRepairs == 1)
                // open inspection detail
                openRepairDetail(repair.getId());
            else
                // show list of in-progress inspections
                openExistingRepairs(asset.getToolNum());
        }
    }

    /**
     * Show alert dialog that asks whether user wants to add new inspection for asset. This is used if an in-progress
     * inspection does not exist for the asset
     * @param assetID      - barcode of the asset
     * @param assetToolNum - tool number
     * @param message      - message to display
     */
    private void confirmAndInspect(final String assetID, final String assetToolNum, String message) {
        // Here the prompt appears only when the All/InspectAsk placement has a non-empty floor
        // code and the label "y"; otherwise the add inspection path runs straight away. Each path
        // unlocks orientation with the token locked on entry; the dialog paths do so from their
        // button handlers.
        this.loadingToken = CommonHelper.lockOrientation(this, true, 0);
        PAliasList settings = PDroidApp.getSessionManager();
        Placement showInspectGroup = settings.findByScreenAndField("All","InspectAsk");
        if(!showInspectGroup.getFloorCode().equals("") && showInspectGroup.getLabel().compareToIgnoreCase("y") == 0) {
            MessageDialog answer = new MessageDialog(this, "", message);
            answer.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // OK opens the inspection and Cancel only closes the dialog; both release the
                    // orientation lock.
                    openAssetInspection(assetID, assetToolNum);
                    dialog.dismiss();
                    CommonHelper.lockOrientation(NewBlueIAssetActivity.this, false, NewBlueIAssetActivity.this.loadingToken);
                }

            });
            answer.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CommonHelper.lockOrientation(NewBlueIAssetActivity.this, false, NewBlueIAssetActivity.this.loadingToken);
                }

            });
            // show the prompt
            if (!isFinishing())
                answer.show();
        }
        else{
            openAssetInspection(assetID, assetToolNum);
            CommonHelper.lockOrientation(NewBlueIAssetActivity.this, false, NewBlueIAssetActivity.this.loadingToken);
        }
    }

    /**
     * Show alert with the user-defined text and action to dismiss
     *
     * @param message -  message to display
     */
    private void showAlert(String message, final boolean repeatable) {
        // Shows a message that cannot be cancelled, with a single OK button that unlocks the
        // orientation locked here, so the lock lasts until the user confirms.
        this.loadingToken = CommonHelper.lockOrientation(this, true, 0);
        AlertDialog.Builder dialogBox = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        dialogBox.setCancelable(false);
        dialogBox.setMessage(message);
        dialogBox.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CommonHelper.lockOrientation(NewBlueIAssetActivity.this, false, NewBlueIAssetActivity.this.loadingToken);
            }

        });
        if (!this.isFinishing())
            dialogBox.show();
    }

    private void setTransferOverlayVisible(boolean isVisible){
        // While shown, the overlay is clickable, so it takes the taps meant for the views beneath
        // it during a download. Hiding it also resets the text colour to theme_white.
        if(isVisible){
            this.dataTransferOverlay.setVisibility(View.VISIBLE);
            this.dataTransferOverlay.setClickable(true);
        }
        else{
            this.dataTransferText.setTextColor(ContextCompat.getColor(NewBlueIAssetActivity.this,
                    R.color.theme_white));
            this.dataTransferOverlay.setVisibility(View.GONE);
            this.dataTransferOverlay.setClickable(false);
        }
    }
    /**
     * set visibility of the menu display layout
     *
     * @param isVisible - true if visible, otherwise false
     */
    private void setMenuVisible(boolean isVisible) {
        if (isVisible) {
            this.menuDisplayLayout.setVisibility(View.VISIBLE);
            this.menuDisplayLayout.setClickable(true);
        } else {
            this.menuDisplayLayout.setVisibility(View.GONE);
            this.menuDisplayLayout.setClickable(false);
        }
    }

    /**
     * Release views from the memory by nulling their resources
     * @param V - view to release
     */
    private void releaseViews(View V) {
        // Walks the view tree depth first. It detaches each background drawable's callback so the
        // drawable no longer refers to its view, and removes the children of each group after they
        // have been processed. Any exception from removeAllViews is ignored, so the release
        // carries on.
        if (V.getBackground() != null) {
            V.getBackground().setCallback(null);
        }
        if (V instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) V).getChildCount(); i++) {
                releaseViews(((ViewGroup) V).getChildAt(i));
            }
            try {
                ((ViewGroup) V).removeAllViews();
            } catch (Exception e) {

            }

        }
    }

    /**
     * lookup the name of the column that was associated with the code
     * @param code - one character code to lookup
     * @return column name
     */
    private String lookupFieldName(String code) {
        // Returns an empty string for unmapped codes, and populateAssetDetails builds no row for
        // that key.
        String fieldName = "";
        if (this.codeToFieldName.containsKey(code))
            fieldName = this.codeToFieldName.get(code);
        return fieldName;
    }

    private void computeInspectionStatus()
    {
        // Both flags are reset first so a repeated call starts clean; exactly one of them ends up
        // true.
        statusClear = false;
        statusFlagged = false;
        String status = inspectionStatus.getStatus().trim();
        if(status.length() > 0){
            // Status text such as "Due*" sets the flag and hides the fail icon, while "Failed**"
            // sets it and shows the fail icon. Text without a trailing star leaves the icon as it
            // was.
            if(status.endsWith("*")){
               statusFlagged = true;
                if(status.trim().endsWith("**")){
                    failIcon.setVisibility(View.VISIBLE);
                }
                else {
                    failIcon.setVisibility(View.GONE);
                }
            }
        }
        if(!statusFlagged){
            statusClear = true;
        }
        // Dates are parsed with the app's configured pattern in the English locale. A blank last
        // date is replaced by the 01/01/1900 placeholder, so it falls into the yellow case.
        DateFormat df = new SimpleDateFormat(PDroidApp.getDateFormatPattern(), Locale.ENGLISH);
        Date now = new Date();

        String lastInspectionDate = asset.getBuyDateAlt();
        if(lastInspectionDate == null || lastInspectionDate.isEmpty() || lastInspectionDate.equalsIgnoreCase("")){
            lastInspectionDate = "01/01/1900";
        }
        Date lastDate = null;
        Date defaultDate = null;
        Date testDate = null;
        try {
            lastDate = df.parse(lastInspectionDate);

            defaultDate = df.parse("01/01/1900");
            testDate = df.parse("01/01/2001");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // YELLOW covers a missing, unparseable, placeholder or pre-2001 last date.
        if (lastDate == null || lastDate.equals(defaultDate) || lastDate.before(testDate))
        {
           // This is a non-compliant date.
            statusColor = "YELLOW";
        }
        else
        {
            // Otherwise the value from getDeprLifeAlt is parsed as a number of days, and
            // non-numeric, zero or negative values become 1. The date CommonHelper.addDays returns
            // for that count is compared with now: for a last date of 03/01/2024 and a count of
            // 365, the colour is GREEN until that due date and RED once it has passed.
            String depreciationMth = asset.getDeprLifeAlt();
            int incr = 0;
            try {
                incr = Integer.parseInt(depreciationMth);
            } catch (NumberFormatException e) {
            }

            if (incr <= 0) incr = 1;

            Date newDate = CommonHelper.addDays(lastDate, incr);
            if (newDate.before(now)) {
                statusColor = "RED";
            } else {
                statusColor = "GREEN";
            }
        }
    }

    /**
     * setup the toolbar
     */
    public void setupToolbar() {
        // The action bar title is cleared because the caption is shown in txtAppName, which
        // populateAssetDetails later extends with the open-inspection count.
        Toolbar toolbar = (Toolbar)findViewById(R.id.atoolbar);
        this.setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle("");
        }
        // set title text
        TextView text = (TextView) findViewById(R.id.txtAppName);
        if (text != null)
            text.setText(CommonHelper.getSettingOrDefault("00281", "Asset Info").toUpperCase());
    }

    /**
     * this event handler invokes the asset link screen for which this asset becomes the parent
     *
     * @param view - source view of the event
     */
    public void clickAssetLink(View view) {
        // Opens the asset link screen with this asset's id, following the same unregister, clear,
        // launch and progress sequence as the other screen switches.
        PDroidApp.unregisterActivity(this);
        intentExtras.clear();
        intentExtras.put("id", this.assetId);
        ActivitySwitcher.launchWithExtras(AssetLinkActivity.class,intentExtras);
        this.progressDialog = ActivitySwitcher.showProgress();
    }

    /**
     * this event handler invokes the todo list of all open WO for which this asset is an parent or child asset
     *
     * @param view - source view of the event
     */
    public void clickAssetLinkTODO(View view) {
        PDroidApp.unregisterActivity(this);
        // The repair list is filtered by a parent link. A parent asset passes its own id, a child
        // passes the parent from getAssetLink, and an asset in neither role passes its own id. The
        // isAssetLink extra is set to true alongside it.
        String assetToPass = this.assetId;
        // identify whether the asset is parent or child asset
        if (AssetRecord.isUnlinkedAssetLink(this.assetId))
            // asset is the parent
            assetToPass = this.assetId;
        else if (AssetRecord.hasAssetLookup(this.assetId))
            // asset is a child asset
            assetToPass = AssetRecord.getAssetLink(this.assetId);
        // switch screen - pass in parent asset link
        intentExtras.clear();
        intentExtras.put("parentLink", assetToPass);
        intentExtras.put("isAssetLink", true);
        ActivitySwitcher.launchWithExtras(ViewRepairActivity.class,intentExtras);
    }

    /**
     * event handler to back away from the current activity without changes
     *
     * @param view - source view of event
     */
    public void clickBack(View view) {
        // The activity is finished before the next screen starts, and the target is chosen from
        // the most recent entry in the navigation history.
        PDroidApp.unregisterActivity(this);
        finish(); // close the current activity
        NavigationHistory.Screen lastScreen = PDroidApp.getNavigationHistory().peek();
        Intent intent = null;
        // No history, LANDING, or any screen not handled here leads to the landing screen.
        // VIEW_ASSETS passes this asset's id as previouslySelectedAsset, EDIT_LOCATION passes the
        // location object, and VIEW_REPAIRDETAIL passes the static repairId taken from the
        // "repairID" extra.
        if (lastScreen == null)
            // invoke the landing activity
            intent = new Intent(PDroidApp.getAppContext(), LandingNewActivity.class);
        else {
            // check the last activity in the stack. If there is no parent activity, invoke the landing screen
            if (lastScreen == NavigationHistory.Screen.LANDING)
                // switch back to landing screen
                intent = new Intent(PDroidApp.getAppContext(), LandingNewActivity.class);
            else if (lastScreen == NavigationHistory.Screen.VIEW_ASSETS) {
                intent = new Intent(PDroidApp.getAppContext(), ViewAssetsActivity.class);
                intent.putExtra("previouslySelectedAsset", this.asset.getAssetId());
            }else if (lastScreen == NavigationHistory.Screen.EDIT_LOCATION) {
                intent = new Intent(this, EditLocationActivity.class);
                intent.putExtra("editLocObj", this.editLocation);
            } else if (lastScreen == NavigationHistory.Screen.VIEW_REPAIRDETAIL) {
                intent = new Intent(this, ViewRepairDetailListActivity.class);
                intent.putExtra("id", repairId);
            }
            else
                // switch back to landing screen
                intent = new Intent(PDroidApp.getAppContext(), LandingNewActivity.class);
        }
        startActivity(intent);
    }

    /**
     * show the change screen
     *
     * @param view - source view of the event
     */
    public void clickChange(View view) {
        // Opens ChangeAssetActivity with this asset's id.
        PDroidApp.unregisterActivity(this);
        intentExtras.clear();
        intentExtras.put("id", this.assetId);
        ActivitySwitcher.launchWithExtras(ChangeAssetActivity.class,intentExtras);
        this.progressDialog = ActivitySwitcher.showProgress();
    }

    /**
     * show the edit screen
     *
     * @param view - source view of the event
     */
    public void clickEdit(View view) {
        // switch screen - pass in current asset id
        PDroidApp.unregisterActivity(this);
        intentExtras.clear();
        intentExtras.put("id", this.assetId);
        intentExtras.put("new", Boolean.FALSE);
        ActivitySwitcher.launchWithExtras(EditAssetActivity.class,intentExtras);
        this.progressDialog = ActivitySwitcher.showProgress();
    }

    /**
     * click on landing icon
     *
     * @param view - source view of the source
     */
    public void clickHome(View view) {
        // switch screen - ensure that the asset link object is tidied up
        PDroidApp.unregisterActivity(this);
        WeakObjectCache.getInstance().remove("assetLink");
        ActivitySwitcher.launch(LandingNewActivity.class);
        this.progressDialog = ActivitySwitcher.showProgress();
    }

    /**
     * show inspection screen (without new asset)
     *
     * @param view - source view of the event
     */
    public void clickInspect(View view) {
        // First tries a controller inspection. If the controller cannot be used, an inspection is
        // pending, or its dismiss callback fires, handleMissingInspection looks for open repairs,
        // using the no-inspections message for its prompt.
        inspectWithDismiss(this.asset.getAssetId(), this.asset.getToolNum(), new DismissCallback() {
            @Override
            public void onDismiss() {
                handleMissingInspection(CommonHelper.getSettingOrDefault("000235", "There are no inspections for this barcode. Would you like to create one?"));
            }
        });
    }

    public void checkStoragePermission() {
        // A request is made only when the permission is missing and the SDK is Marshmallow or
        // newer. In every other case, including a missing permission on older versions,
        // storagePermitted becomes true; the answer to a request arrives later in
        // onRequestPermissionsResult.
        PermissionHelper pHelper = new PermissionHelper(this);


        //Check if storage permission is granted
        if (!pHelper.checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                REQUEST_CODE_STORAGE_PERMISSION)
                && CommonHelper.getSdkVersion() >= Build.VERSION_CODES.M)
            //If permission not granted, ask permission
            pHelper.requestPermission();
        else {
            //Permission granted
            this.storagePermitted = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The popup menu is closed on each configuration change delivered to this activity.
        this.assetMenu.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nd_newbluei_asset);

        setupToolbar();
        this.intentExtras = new HashMap<String, Object>();
        // Hide the soft keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // register activity as running
        PDroidApp.registerActivity(this);
        this.reportHelper = new ReportUploader(this);
        // read in the parms/extras
        Bundle extras = getIntent().getExtras();
        // Only a present "id" extra replaces the empty default.
        if (extras != null) {
            if (extras.containsKey("id"))
                this.assetId = extras.getString("id");
        }

        // Open Asset
        if (this.assetId != null){
            // bindViews runs first, because loadFieldMapping and populateAssetDetails use the
            // bound buttons, list and fail icon, and the mapping must exist before
            // populateAssetDetails walks fieldOrder. A controller launch with the EDIT action and
            // empty tool arguments runs before the details are filled in.
            bindViews();
            loadFieldMapping();
            new InspectionController(this, this.assetId).launchInspection(InspectionController.DialogAction.EDIT, null ,"","",  NavigationHistory.Screen.BLUEI_ASSET);
            populateAssetDetails();
        }
        // The repair id and location are read after the details are loaded; only the click
        // handlers and clickBack use them later.
        if (extras != null) {
            if (extras.containsKey("repairID"))
                this.repairId = extras.getString("repairID");
        }
        if (extras != null) {
            if (extras.containsKey("editLocObj"))
                this.editLocation = (EditLocation) extras.getSerializable("editLocObj");
        }
        // Without an asset id, no click listeners are attached, and onResume redirects to the
        // landing screen.
        if (this.assetId == null)
            return;
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A download starts only with storage access and a connection: it shows the
                // overlay with the waiting text, and the result arrives later in showFile or
                // showError. Each refusal shows its own toast.
                if(NewBlueIAssetActivity.this.storagePermitted) {
                    if(CommonHelper.isOnline()) {
                        setTransferOverlayVisible(true);
                        dataTransferText.setText(getString(R.string.Waiting));
                        reportHelper.uploadFile(asset.getToolNum(), reportLogUrl);
                    }
                    else{
                        Toast.makeText(PDroidApp.getAppContext(),
                                CommonHelper.getSettingOrDefault("00531", "Access not available. Check your connection."),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    Toast.makeText(PDroidApp.getAppContext(),
                            CommonHelper.getSettingOrDefault("00530", "You must grant access to your device storage in order access report"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the slide show of the asset's photo attachments; the button is visible
                // only when a type A attachment exists.
                openSlideImages();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The whole tree under the root layout is released through releaseViews.
        View mainLayout = findViewById(R.id.VAROLinearLayout);
        releaseViews(mainLayout);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // override back key click
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // consume the back key
            return true;
        }
        // The back key is consumed above, so leaving this screen depends on clickBack or the other
        // navigation handlers; every other key goes to the base class.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the progress dialog shown during a screen switch so it does not outlive this
        // window, then resets ActivitySwitcher; onResume initialises it again for this screen.
        if (this.progressDialog != null)
            this.progressDialog.dismiss();
        ActivitySwitcher.reset();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {

        if (requestCode == REQUEST_CODE_STORAGE_PERMISSION) {
            // An empty result array, which Android delivers when a request is interrupted, counts
            // as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Granted

                this.storagePermitted = true;

            } else {
                // Permission denied

                MessageDialog answer = new MessageDialog(this, CommonHelper.getSettingOrDefault("00533", "Permission Denied"), CommonHelper.getSettingOrDefault("00418", "You must grant access to your device storage in order access this software"));
                // Allow Access finishes this screen and opens the system settings page for this
                // app, where storage access can be granted; Cancel only closes the dialog. Either
                // way storagePermitted is false, so the report button refuses downloads.
                answer.setNeutralButton(CommonHelper.getSettingOrDefault("00532", "Allow Access"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }

                });
                answer.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
                if(!isFinishing())
                    answer.getDialog().show();
                this.storagePermitted = false;
            }
        }
    }

	@Override
    public void onResume() {
        super.onResume();
        // register activity as running
        ActivitySwitcher.init(this, NavigationHistory.Screen.BLUEI_ASSET);
        // if no asset id passed, switch screen
        if (this.assetId == null) {
            // Only a null id triggers this; a missing extra leaves the empty default, and the
            // screen stays open.
            ActivitySwitcher.launch(LandingNewActivity.class);
        }
    }

    /**
     * show the selected asset's pdf reference
     *
     * @param view - source view of the event
     */
    public void viewPDFReference(View view) {
        // determine if the asset exists
        if (this.asset.hasAsset()) {
            // Uses the type B attachment, the same one that makes the PDF button visible, and
            // passes its file name to PdfReportBuilder.openPdf. A missing asset, a missing
            // attachment and a failed open all show the same Unable to load alert.
            AttachmentStore thumbNail = new AttachmentStore(this.asset.getAssetId(), "B");
            if (thumbNail.hasId()) {
                if (!PdfReportBuilder.openPdf(this, thumbNail.getFileName()))
                    showAlert(CommonHelper.getSettingOrDefault("00216", "Unable to load"), false);
            } else
                showAlert(CommonHelper.getSettingOrDefault("00216", "Unable to load"), false);
        } else
            showAlert(CommonHelper.getSettingOrDefault("00216", "Unable to load"), false);

    }
}
