/*
 * Shows one asset's details read-only, loaded from the "id" extra, and offers actions through
 * icons, a header pop-up menu and a report button. onCreate binds the views and labels through
 * bindViews, which also checks storage permission and builds the menu. It then reads the report
 * setting and fills the fields through loadAssetDetails. Menu picks and icon clicks go to the
 * click* methods, which put values in the shared menuExtras map and hand it to ActivitySwitcher to
 * open another screen. Inspecting runs through checkInspectionExists, openInspectionPrompt,
 * askOpenOrAddInspection or confirmInspectionAdd, then launchInspection, and these steps share
 * forceNewInspection. For a report, ReportUploader fetches a PDF, showFile saves and opens it, and
 * onActivityResult deletes it.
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
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.bratenix.ui.location.EditLocationActivity;
import com.bratenix.ui.repair.AddInspectionActivity;
import com.bratenix.ui.repair.ViewRepairActivity;
import com.bratenix.ui.repair.ViewRepairDetailListActivity;

import app.asset.AssetRecord;
import app.asset.AssetStatus;
import app.asset.AttachmentStore;
import app.asset.CommonHelper;
import app.asset.Placement;
import app.asset.RepairRecord;
import app.asset.ToolRepository;
import app.asset.Translator;
import app.asset.WorkerRepository;
import app.db.option.ActionCallback;
import app.sync2.MenuBuildTask;
import pdf.report.PdfReportBuilder;
import app.ui.MessageDialog;
import app.asset.column.DismissCallback;
import app.asset.column.InspectionController;
import app.model.repair.EditLocation;
import app.ui.list.NavigationHistory;
import app.ui.repair.UploadPresenter;
import app.sync3.ReportUploader;
import app.navigation.ActivitySwitcher;
import app.navigation.PermissionHelper;
import app.navigation.WeakObjectCache;

import widget.popup.action.ActionDialog;
import widget.popup.action.ActionMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

/**
 * Implements UploadPresenter.UploadView so that the ReportUploader created in onCreate can report
 * back through showFile with the PDF bytes, or through showError with a message.
 */
public class ReadOnlyAssetActivity extends AppCompatActivity implements UploadPresenter.UploadView {
    private static final int PERMISSION_REQUEST_STORAGE = 1;

    /**
     * Built from the app's own package name plus ".provider". FileProvider.getUriForFile in
     * createPdfIntent only resolves against a provider declared with this exact authority.
     */
    private static final String FILE_PROVIDER_AUTHORITY = PDroidApp.getAppContext().getPackageName() + ".provider";
    /**
     * Passed to startActivityForResult in showFile. onActivityResult checks it to know that the
     * PDF viewer has returned and the saved report can be deleted.
     */
    public static int PDF_VIEW_REQUEST_CODE = 300;

    public String assetLabel;
    private ActionDialog speedDialMenu;

    /**
     * Overlay shown while the header menu is open and hidden when the menu is dismissed or an item
     * is picked; see setMenuVisible.
     */
    private LinearLayout menuDisplayLayout;
    /**
     * Item ids shared by both menu builders and their click listeners. The divider and logout ids
     * sit apart from the action ids so they never collide with them.
     */
    private static final int MENU_CHANGE_TOOL = 1;
    private static final int MENU_EDIT_ASSET = 2;
    private static final int MENU_INSPECT = 3;
    private static final int MENU_INSPECTIONS = 4;
    private static final int MENU_ASSET_LINK = 5;
    private static final int MENU_REFERENCE = 6;

    private static final int MENU_DIVIDER = 50;
    private static final int MENU_LOGOUT = 99;
    private UploadPresenter reportPresenter;


    private LinearLayout assetInfoLayout = null;
    private ImageView failIcon = null;
    private ImageView alarmIcon = null;
    private ImageView scanIcon = null;
    private ImageView editIcon = null;
    private ImageView inspectIcon = null;
    private ImageView assetLinkIcon = null;
    private ImageView assetLinkTodoIcon = null;
    private ImageView extraIcon = null;
    private ImageView assetStatusIcon = null;

    private ImageView viewPdfIcon = null;

    private TextView statusText = null;
    private TextView dateAcquiredText = null;
    private TextView nextInspText = null;
    private TextView commentsText = null;
    private TextView descriptionText = null;
    private TextView toolNumberText = null;
    private TextView makeText = null;
    private TextView modelText = null;
    private TextView serialText = null;
    private TextView subCategoryText = null;
    private TextView assetNameText = null;
    private TextView latitudeText = null;
    private TextView longitudeText = null;
    private TextView effRentalDateText = null;
    private EditText statusEdit = null;
    private EditText dateAcquiredEdit = null;
    private EditText nextInspEdit = null;
    private EditText commentsEdit = null;
    private EditText descriptionEdit = null;
    private EditText toolNumberEdit = null;
    private EditText makeEdit = null;
    private EditText modelEdit = null;
    private EditText serialEdit = null;
    private EditText subCategoryEdit = null;
    private EditText assetNameEdit = null;
    private EditText longitudeEdit = null;
    private EditText latitudeEdit = null;
    private EditText effRentalDateEdit = null;
    private GridLayout menuGrid;

    /**
     * Set from the "id" intent extra in onCreate. onResume sends the user to the landing screen
     * when this is null.
     */
    private String assetId = "";
    /**
     * Reloaded from assetId by buildActionMenu and loadAssetDetails. The click handlers, the
     * report button and clickBack read it afterwards.
     */
    private AssetRecord asset;

    /**
     * One map reused for every navigation. Each caller clears it before adding its own keys, so
     * values from an earlier launch never leak into the next one.
     */
    private HashMap<String, Object> menuExtras;
    /**
     * Progress dialog returned by ActivitySwitcher when another screen is launched; onPause
     * dismisses it.
     */
    private ProgressDialog progressDialog;

    private EditLocation editLocation;
    private boolean forceNewInspection = false;  // skips the open-inspection check after the action dialog was dismissed

    /**
     * Token returned by CommonHelper.lockOrientation when a dialog locks the screen orientation.
     * It is passed back to the same helper to unlock.
     */
    private int loadingDialogId;

    /**
     * Report address taken from the "ShowLogReport" setting's category in loadReportSetting. The
     * report button passes it to uploadFile.
     */
    private String reportUrl = "";
    /**
     * Absolute path of the last report saved by savePdfFile. It stays "" until a report is saved,
     * and the delete steps check for that.
     */
    private String pdfPath = "";
    private LinearLayout transferOverlay;
    private ProgressBar transferProgress;
    private TextView transferText;
    private ImageView reportButton = null;

    /**
     * Not read anywhere in this class.
     */
    private CommonHelper.Screen dataListener;

    /**
     * Gate for the report button. It becomes true in checkStoragePermission when permission is
     * already held or the SDK is older than M, or in onRequestPermissionsResult on a grant.
     */
    private boolean storagePermissionGranted = false;

    /**
     * If the controller says no inspection dialog is needed, or the user already chose to force a
     * new one, opens AddInspectionActivity directly with the label code and edit location.
     * Otherwise it lets the controller run its own ADD flow from this screen. The activity is
     * unregistered before it navigates away.
     */
    private void launchInspection(String par_Toolnumber, String par_ToolName) {
        InspectionController inspectionController = new InspectionController(this, par_Toolnumber);
        if (!inspectionController.canInspect() || forceNewInspection) {
            PDroidApp.unregisterActivity(this);
            menuExtras.clear();
            menuExtras.put("labelCode", par_Toolnumber);
            menuExtras.put("editLocObj", editLocation);
            ActivitySwitcher.launchWithExtras(AddInspectionActivity.class, menuExtras);
            progressDialog = ActivitySwitcher.showProgress();

        } else {
            inspectionController.setEditLocation(editLocation);
            inspectionController.launchInspection(
                    InspectionController.DialogAction.INSPECT,
                    InspectionController.InspectionMode.ADD,
                    par_Toolnumber,
                    par_ToolName,
                    NavigationHistory.Screen.READONLY_ASSET);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden rows take no layout space.
     */
    private void setViewVisible(View par_View, boolean par_IsVisible) {
        par_View.setVisibility(par_IsVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The controller is built from the asset found by the tool number now shown on screen. If the
     * user cancels the controller's action dialog, the add/open dialog is shown instead and
     * forceNewInspection is set, so a later "Add New" goes straight to AddInspectionActivity in
     * launchInspection. When the controller cannot inspect, the add/open dialog is shown at once.
     */
    private void proceedInspection(final MessageDialog par_InspectDialog) {
        InspectionController inspectionController = new InspectionController(this,
                AssetRecord.findAssetByToolNumber(toolNumberEdit.getText().toString()), new ActionCallback() {
            @Override
            public void onCancel() {
                par_InspectDialog.show();
                forceNewInspection = true;
            }
        });

        //check whether new "Add" is allowed
        if (inspectionController.canInspect()) {

            inspectionController.showActionDialog(InspectionController.DialogAction.INSPECT);

        } else {

            par_InspectDialog.show();

        }
    }

    /**
     * Builds an ActionDialog directly, with labels resolved through Translator and local
     * drawables. This set of items differs from buildActionMenu: Inspect is added without a
     * permission check, and there is no Reference Material entry.
     */
    private void buildSpeedDialMenu() {
        Translator translator = new Translator();

        speedDialMenu = new ActionDialog(this, 1);
        if (AssetRecord.canPerform(AssetRecord.AssetAction.CHANGE_TOOLNUMBER)) {
            // An empty translation falls back to the English text; otherwise the translated label
            // is used. The same pattern is repeated for each item.
            speedDialMenu.addItem(new ActionMenuItem(
                    MENU_CHANGE_TOOL,
                    (translator.translate("00268").equalsIgnoreCase("") ?
                            "Change Toolnumber" : translator.translate("00268")),
                    getResources().getDrawable(R.drawable.changebarcode)));
        }
        if (AssetRecord.canPerform(AssetRecord.AssetAction.ADD_ASSET)) {
            speedDialMenu.addItem(new ActionMenuItem(
                    MENU_EDIT_ASSET,
                    (translator.translate("00275").equalsIgnoreCase("") ?
                            "Edit Asset" : translator.translate("00275")),
                    getResources().getDrawable(R.drawable.edit)));
        }

        speedDialMenu.addItem(new ActionMenuItem(
                MENU_INSPECT,
                (translator.translate("00064").equalsIgnoreCase("") ?
                        "Inspect" : translator.translate("00064")),
            getResources().getDrawable(R.drawable.inspect))
        );
        // Quoted, comma-separated asset ids passed to RepairRecord.existsOpenForAssets. For asset
        // A7 with a built list of "'B1', 'B2'" this becomes "'B1', 'B2', 'A7'". If the built list
        // is blank it stays "'A7'".
        String assetList = "'" + assetId + "'";
        if (AssetRecord.canPerform(AssetRecord.AssetAction.ASSET_LINK)) {
            int assetLinkImage = R.drawable.links;
            int assetLinkTodoImage = R.drawable.todo;
            // The first branch builds the list from this asset's own id and uses the parent link
            // icon. The second builds it from the id that getAssetLink returns and uses the child
            // icon. An asset matching neither keeps the plain icon and a list holding only itself.
            if (AssetRecord.isUnlinkedAssetLink(assetId)) {
                assetLinkImage = R.drawable.linksparent;
                String linkedList = AssetRecord.buildAssetList(assetId);
                String fullList = linkedList + ", '" + assetId + "'";
                assetList = linkedList.trim().equalsIgnoreCase("") ? "'" + assetId + "'" : linkedList + ", '" + assetId + "'";
            }
            else if (AssetRecord.hasAssetLookup(assetId)) {
                assetLinkImage = R.drawable.linkschild;
                assetList = AssetRecord.buildAssetList(AssetRecord.getAssetLink(assetId));
                assetList = assetList.trim().equalsIgnoreCase("") ? "'" + assetId + "'" : assetList + ", '" + assetId + "'";
            }
            // The to-do item gets the "with inspection" icon when any asset in the list has an
            // open repair.
            if (RepairRecord.existsOpenForAssets(assetList)) {

                assetLinkTodoImage = R.drawable.todowithinsp;
            }
            speedDialMenu.addItem(new ActionMenuItem(
                    MENU_INSPECTIONS,
                    (translator.translate("00054").equalsIgnoreCase("") ?
                            "Inspections" : translator.translate("00054")),
                    getResources().getDrawable(assetLinkTodoImage)));

            speedDialMenu.addItem(new ActionMenuItem(
                    MENU_ASSET_LINK,
                    (translator.translate("00263").equalsIgnoreCase("") ?
                            "Asset Link" : translator.translate("00263")),
                    getResources().getDrawable(assetLinkImage)));
        }

        // Blank, icon-less entry that separates Logout from the action items.
        speedDialMenu.addItem(new ActionMenuItem(MENU_DIVIDER, " ", null));

        // The last argument is the ARGB colour 0xffff0000, which is opaque red.
        speedDialMenu.addItem(new ActionMenuItem(
                MENU_LOGOUT,
                (translator.translate("00270").equalsIgnoreCase("") ?
                        "Logout" : translator.translate("00270")),
                getResources().getDrawable(R.drawable.exit),
                0xffff0000));

        // Maps the picked item id to the matching click handler. Menu-driven calls pass null
        // because no View is involved.
        speedDialMenu.setActionListener(new ActionDialog.ActionListener() {
            @Override
            public void onItemClick(ActionDialog actionDialog, int index, int id) {
                switch(id) {
                    case MENU_CHANGE_TOOL:
                        clickChange(null);
                        break;
                    case MENU_EDIT_ASSET:
                        clickEdit(null);
                        break;
                    case MENU_INSPECT:
                        clickInspect(null);
                        break;
                    case MENU_INSPECTIONS:
                        clickAssetLinkTODO(null);
                        break;
                    case MENU_ASSET_LINK:
                        clickAssetLink(null);
                        break;
                    case MENU_LOGOUT:
                        HeaderLayout headerLayout = (HeaderLayout) findViewById(R.id.rmain_menuheader);
                        headerLayout.showLogoutPrompt(ReadOnlyAssetActivity.this);
                        break;
                }
            }
        });
        // Empty dismiss listener; bindViews replaces it on the menu it actually uses.
        speedDialMenu.setDismissListener(new ActionDialog.DismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Wraps the file in a content URI from FileProvider and grants the viewer read access through
     * the intent flag. An external PDF app can then open a file in app storage without getting a
     * raw file path.
     */
    private Intent createPdfIntent(File pdfFile) {
        Uri fileUri = FileProvider.getUriForFile(
                PDroidApp.getAppContext(),
                FILE_PROVIDER_AUTHORITY,
                pdfFile
        );

        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(fileUri, "application/pdf");
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return pdfIntent;
    }

    /**
     * Collects items into MenuBuildTask, up to six reserved slots, each with an icon, a default
     * label and a label key. It then runs the task and waits for the finished ActionDialog.
     * Change, Edit and Inspect depend on the user's asset permissions. The two link items use the
     * same id-list logic as buildSpeedDialMenu. Reference Material appears only when a type "B"
     * attachment exists. Divider and Logout are always added at the end.
     */
    private void buildActionMenu() {
        MenuBuildTask task = new MenuBuildTask(this);
        task.allocateItems(6);
        if (AssetRecord.canPerform(AssetRecord.AssetAction.CHANGE_TOOLNUMBER))
            task.addItem(MENU_CHANGE_TOOL, R.drawable.ic_ic_barcode_reload, "Change ToolNumber", "00268");
        if (AssetRecord.canPerform(AssetRecord.AssetAction.ADD_ASSET))
            task.addItem(MENU_EDIT_ASSET, R.drawable.ic_ic_edit, "Edit Asset", "00275");
        if (AssetRecord.canPerform(AssetRecord.AssetAction.ADD_INSPECT))
            task.addItem(MENU_INSPECT, R.drawable.ic_ic_check, "Inspect", "00064");

        String assetList = "'" + assetId + "'";
        if (AssetRecord.canPerform(AssetRecord.AssetAction.ASSET_LINK)) {
            int assetLinkImage = R.drawable.ic_ic_link;
            int assetLinkTodoImage = R.drawable.ic_ic_todo;
            if (AssetRecord.isUnlinkedAssetLink(assetId)) {
                assetLinkImage = R.drawable.ic_ic_link_blue;
                String linkedList = AssetRecord.buildAssetList(assetId);
                String fullList = linkedList + ", '" + assetId + "'";
                assetList = linkedList.trim().equalsIgnoreCase("") ? "'" + assetId + "'" : linkedList + ", '" + assetId + "'";
            }
            else if (AssetRecord.hasAssetLookup(assetId)) {
                assetLinkImage = R.drawable.ic_ic_link_green;
                assetList = AssetRecord.buildAssetList(AssetRecord.getAssetLink(assetId));
                assetList = assetList.trim().equalsIgnoreCase("") ? "'" + assetId + "'" : assetList + ", '" + assetId + "'";
            }
            if (RepairRecord.existsOpenForAssets(assetList)) {
                assetLinkTodoImage = R.drawable.ic_ic_todo_green;
            }

            task.addItem(MENU_INSPECTIONS, assetLinkTodoImage, "Inspections", "00054");
            task.addItem(MENU_ASSET_LINK, assetLinkImage, "Asset Link", "00263");
        }


        // The record is reloaded here because AttachmentStore needs its asset id. The click
        // handlers also read this field later.
        asset = new AssetRecord(assetId);

        AttachmentStore attachmentStore = new AttachmentStore(asset.getAssetId(), "B");

        if(attachmentStore.hasId())
            task.addItem(MENU_REFERENCE, R.drawable.ic_ic_info_green, "Reference Material", "00233");

        task.addSeparatorId(MENU_DIVIDER);
        task.addItemId(MENU_LOGOUT);

        // task.get() blocks the calling thread until the background build finishes. The listener
        // below is attached only after the menu exists.
        task.execute();
        try {
            speedDialMenu = task.get();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        } catch (ExecutionException e1) {
            e1.printStackTrace();
        }
        speedDialMenu.setActionListener(new ActionDialog.ActionListener() {
            @Override
            public void onItemClick(ActionDialog actionDialog, int index, int id) {
                // Closes the menu overlay before acting, so it does not stay up if the action
                // opens another screen.
                setMenuVisible(false);
                switch(id) {
                    case MENU_CHANGE_TOOL:
                        clickChange(null);
                        break;
                    case MENU_EDIT_ASSET:
                        clickEdit(null);
                        break;
                    case MENU_INSPECT:
                        clickInspect(null);
                        break;
                    case MENU_INSPECTIONS:
                        clickAssetLinkTODO(null);
                        break;
                    case MENU_ASSET_LINK:
                        clickAssetLink(null);
                        break;
                    case MENU_REFERENCE:
                        viewPDFReference(null);
                        break;
                    case MENU_LOGOUT:
                        HeaderLayout headerLayout = (HeaderLayout) findViewById(R.id.rmain_menuheader);
                        headerLayout.showLogoutPrompt(ReadOnlyAssetActivity.this);
                        break;
                }
            }
        });
    }

    /**
     * Each findViewById is guarded by a null check, so repeated calls reuse views already found.
     * Captions come from settings with English defaults plus a trailing colon. buildActionMenu
     * must run before the dismiss listener is set at the end, because that call needs
     * speedDialMenu to exist.
     */
    private void bindViews() {

        if (scanIcon == null) scanIcon = (ImageView) findViewById(R.id.imgBtnVAROScan);
        if (editIcon == null) editIcon = (ImageView) findViewById(R.id.imgBtnVAROEditAsset);
        if (inspectIcon == null) inspectIcon = (ImageView) findViewById(R.id.imgBtnVAROInspect);
        if (assetLinkIcon == null) assetLinkIcon = (ImageView) findViewById(R.id.imgBtnVAROAssetLink);
        if (assetLinkTodoIcon == null) assetLinkTodoIcon = (ImageView) findViewById(R.id.imgBtnVAROAssetLinkTODO);
        if (failIcon == null) failIcon = (ImageView) findViewById(R.id.imgBtnVAROFail);
        if (alarmIcon == null) alarmIcon = (ImageView) findViewById(R.id.imgBtnVAROAlarm);
        if (viewPdfIcon == null) viewPdfIcon = (ImageView) findViewById(R.id.iV_viewPDF);
        if (statusText == null) statusText = (TextView) findViewById(R.id.textViewVAROStatus);
        if (dateAcquiredText == null) dateAcquiredText = (TextView) findViewById(R.id.textViewVARODateAcquired);
        if (nextInspText == null) nextInspText = (TextView) findViewById(R.id.textViewVARONextInsp);
        if (commentsText == null) commentsText = (TextView) findViewById(R.id.textViewVAROComments);
        if (descriptionText == null) descriptionText = (TextView) findViewById(R.id.textViewVARODescription);
        if (toolNumberText == null) toolNumberText = (TextView) findViewById(R.id.textViewVAROToolNumber);
        if (makeText == null) makeText = (TextView) findViewById(R.id.textViewVAROMake);
        if (modelText == null) modelText = (TextView) findViewById(R.id.textViewVAROModel);
        if (serialText == null) serialText = (TextView) findViewById(R.id.textViewVAROSerial);
        if (subCategoryText == null) subCategoryText = (TextView) findViewById(R.id.textViewVAROSubCategory);
        if (assetNameText == null) assetNameText = (TextView) findViewById(R.id.tvVAROAssetName);
        if (latitudeText == null) latitudeText = (TextView) findViewById(R.id.tvVAROLatitude);
        if (longitudeText == null) longitudeText = (TextView) findViewById(R.id.tvVAROLongitude);
        if (effRentalDateText == null) effRentalDateText = (TextView) findViewById(R.id.tvVAROEffRentDate);
        if (assetStatusIcon == null) assetStatusIcon = (ImageView) findViewById(R.id.imageAssetStatus);

        assetNameText.setText(CommonHelper.getSettingOrDefault("00055", "Asset"));
        longitudeText.setText(CommonHelper.getSettingOrDefault("00186", "Longitude") + ":");
        latitudeText.setText(CommonHelper.getSettingOrDefault("00185", "Latitude") + ":");
        effRentalDateText.setText(CommonHelper.getSettingOrDefault("00187", "EffRentalDate") + ":");
        statusText.setText(CommonHelper.getSettingOrDefault("00070", "Status") + ":");
        dateAcquiredText.setText(CommonHelper.getSettingOrDefault("00072", "Date Acquired") + ":");
        nextInspText.setText(CommonHelper.getSettingOrDefault("00090", "NextInsp") + ":");
        // When the worker feature is on, the comments row is captioned as a worker;
        // loadAssetDetails fills it with the worker's name in the same case.
        if(WorkerRepository.isWorkerEnabled())
            commentsText.setText(CommonHelper.getSettingOrDefault("00085", "Worker") + ":");
        else
            commentsText.setText(CommonHelper.getSettingOrDefault("00139", "Comments") + ":");
        descriptionText.setText(CommonHelper.getSettingOrDefault("00182", "Descr") + ":");
        toolNumberText.setText(CommonHelper.getSettingOrDefault("00093", "Toolnumber") + ":");
        makeText.setText(CommonHelper.getSettingOrDefault("00179", "Make") + ":");
        modelText.setText(CommonHelper.getSettingOrDefault("00180", "Model") + ":");
        serialText.setText(CommonHelper.getSettingOrDefault("00181", "Serial") + ":");
        subCategoryText.setText(CommonHelper.getSettingOrDefault("00384", "Subcategory")+":");

        if (statusEdit == null) statusEdit = (EditText) findViewById(R.id.editTextVAROStatus);
        if (dateAcquiredEdit == null) dateAcquiredEdit = (EditText) findViewById(R.id.editTextVARODateAcquired);
        if (nextInspEdit == null) nextInspEdit = (EditText) findViewById(R.id.editTextVARONextInsp);
        if (commentsEdit == null) commentsEdit = (EditText) findViewById(R.id.editTextVAROComments);
        if (descriptionEdit == null) descriptionEdit = (EditText) findViewById(R.id.editTextVARODescription);
        if (toolNumberEdit == null) toolNumberEdit = (EditText) findViewById(R.id.editTextVAROToolNumber);
        if (makeEdit == null) makeEdit = (EditText) findViewById(R.id.editTextVAROMake);
        if (modelEdit == null) modelEdit = (EditText) findViewById(R.id.editTextVAROModel);
        if (serialEdit == null) serialEdit = (EditText) findViewById(R.id.editTextVAROSerial);
        if (subCategoryEdit == null) subCategoryEdit = (EditText) findViewById(R.id.editTextVAROSubCategory);
        if (assetNameEdit == null) assetNameEdit = (EditText) findViewById(R.id.edtVAROAssetName);
        if (latitudeEdit == null) latitudeEdit = (EditText) findViewById(R.id.edtVAROLatitude);
        if (longitudeEdit == null) longitudeEdit = (EditText) findViewById(R.id.edtVAROLongitude);
        if (effRentalDateEdit == null) effRentalDateEdit = (EditText) findViewById(R.id.edtVAROEffRentDate);
        if (menuDisplayLayout == null) menuDisplayLayout = (LinearLayout) findViewById(R.id.Menu_Display);

        // Each action icon is shown only when the user holds the matching asset permission; both
        // link icons share the ASSET_LINK permission.
        scanIcon.setVisibility(AssetRecord.canPerform(AssetRecord.AssetAction.CHANGE_TOOLNUMBER) ? View.VISIBLE : View.GONE);
        editIcon.setVisibility(AssetRecord.canPerform(AssetRecord.AssetAction.ADD_ASSET) ? View.VISIBLE : View.GONE);
        assetLinkIcon.setVisibility(AssetRecord.canPerform(AssetRecord.AssetAction.ASSET_LINK) ? View.VISIBLE : View.GONE);
        assetLinkTodoIcon.setVisibility(AssetRecord.canPerform(AssetRecord.AssetAction.ASSET_LINK) ? View.VISIBLE : View.GONE);
        // If add inspection is disabled then don't show inspect icon
        String assetList = "'" + assetId + "'";
        inspectIcon.setVisibility(AssetRecord.canPerform(AssetRecord.AssetAction.ADD_INSPECT) ? View.VISIBLE : View.GONE);

        if (reportButton == null)
            reportButton = (ImageView) findViewById(R.id.img_Report);

        if (transferOverlay == null)
            transferOverlay =  (LinearLayout) findViewById(R.id.LL_DataTransferOverlay);

        if (transferProgress == null)
            transferProgress = (ProgressBar) findViewById(R.id.pbDataTransfer);

        if (transferText == null)
            transferText = (TextView) findViewById(R.id.tvDataTransfer);
        // May show the storage explanation dialog. storagePermissionGranted stays false until the
        // request succeeds.
        checkStoragePermission();
        // Same id-list rule as in the menu builders, here used to recolour the link icon and pick
        // the to-do icon on the screen itself.
        if (AssetRecord.isUnlinkedAssetLink(assetId)) {
            String linkedList = AssetRecord.buildAssetList(assetId);
            assetLinkIcon.setImageResource(R.drawable.ic_ic_link_blue);
            String fullList = linkedList + ", '" + assetId + "'";
            assetList = linkedList.trim().equalsIgnoreCase("") ? "'" + assetId + "'" : linkedList + ", '" + assetId + "'";
        }
        else if (AssetRecord.hasAssetLookup(assetId)) {
            assetList = AssetRecord.buildAssetList(AssetRecord.getAssetLink(assetId));
            assetLinkIcon.setImageResource(R.drawable.ic_ic_link_green);
            assetList = assetList.trim().equalsIgnoreCase("") ? "'" + assetId + "'" : assetList + ", '" + assetId + "'";
        }
        if (RepairRecord.existsOpenForAssets(assetList)) {
            assetLinkTodoIcon.setImageResource(R.drawable.ic_ic_todo_green);
        } else {
            assetLinkTodoIcon.setImageResource(R.drawable.ic_ic_todo);
        }

        buildActionMenu();


        final HeaderLayout headerLayout = (HeaderLayout) findViewById(R.id.rmain_menuheader);
        // Shows the overlay first, then pops the menu anchored to the tapped header view. The
        // dismiss listener below hides the overlay again.
        headerLayout.getMenu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMenuVisible(true);
                speedDialMenu.show(view);
            }
        });
        speedDialMenu.setDismissListener(new ActionDialog.DismissListener() {
            @Override
            public void onDismiss() {
                setMenuVisible(false);
            }
        });
    }

    /**
     * Must run after bindViews, which finds reportButton. The report is offered only when the
     * setting's label matches "y"; its category then holds the address used for uploads.
     */
    private void loadReportSetting() {
        // This block will run when single asset report is enabled
        Placement setReport = PDroidApp.getSessionManager().findByScreenAndField("Asset", "ShowLogReport");
        if (setReport.matchesLabel("y")) {
            reportUrl = setReport.getCategory();
            reportButton.setVisibility(View.VISIBLE);
        }
        else {
            reportButton.setVisibility(View.GONE);
        }
    }

    /**
     * Adds ".pdf" to the name and creates the "reports" folder under the app data directory if it
     * is missing. It writes the bytes, replacing any earlier file with the same name. pdfPath is
     * recorded before writing so that the later delete steps can find the file. An IOException is
     * only printed, and the File is returned either way.
     */
    private File savePdfFile(byte[] pdfBytes, String fileName) {
        fileName += ".pdf";
        File dir = new File(PDroidApp.dataDirectory, "reports");
        if(!dir.exists()) {
            dir.mkdirs();
        }
        File f = new File(dir, fileName);
        pdfPath = f.getAbsolutePath();
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(f);
            fos.write(pdfBytes);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * Does nothing if the asset no longer exists. When there is a latest repair, the user is asked
     * to open it or add one, and the open-repair count is passed as the mode. With no repair, the
     * controller's check runs first, and when it is dismissed the add confirmation is shown with
     * the given message.
     */
    private void openInspectionPrompt(final String message) {

        if (asset.hasAsset()) {
            RepairRecord formula = asset.getLatestRepair();
            if (formula != null) //there are repairs, so we need to ask to add or open
                askOpenOrAddInspection(asset, formula, asset.countOpenRepairs());
            else //just launch checking for other cases
                checkInspectionExists(asset.getAssetId(), asset.getToolNum(), new DismissCallback() {
                    @Override
                    public void onDismiss() {
                        confirmInspectionAdd(
                                asset.getAssetId(),
                                asset.getToolNum(),
                                message);
                    }
                });
        }
    }

    /**
     * Rebuilds the record from assetId on each call and fills every field. It derives the status
     * icons from the status markers and the inspection due date, then updates the title with the
     * open maintenance count. If the asset does not exist, the main fields are cleared.
     */
    private void loadAssetDetails() {

        asset = new AssetRecord(assetId);

        if(asset.hasAsset()) {

            String sLifeSpan = "";

                            AssetStatus assetstatus = new AssetStatus(asset.getAudit());

                            statusEdit.setText(assetstatus.getStatus());

                            // The stored date "01/01/1900" means "no date", so it is shown as an
                            // empty field.
                            dateAcquiredEdit.setText((asset.getBuyDateAlt().compareToIgnoreCase("01/01/1900") == 0) ? "" : asset.getBuyDateAlt());
                            nextInspEdit.setText((asset.getEndOfLifeDate().compareToIgnoreCase("01/01/1900") == 0) ? "" : asset.getEndOfLifeDate());

                            CommonHelper.parseDate(asset.getEndOfLifeDate());
                            sLifeSpan = asset.getDeprLifeAlt();
                            int iLifeSpan = 0;

                            // avoids a NumberFormatException for a non-numeric life span
                            try {
                                // When the life span is not a number, iLifeSpan stays 0 and
                                // sLifeSpan becomes "0". The due-date check below still runs, with
                                // no days added.
                                iLifeSpan = Integer.parseInt(sLifeSpan);
                            } catch(NumberFormatException e) {
                                sLifeSpan = "0";
                            }

                            // The next-inspection row is hidden when it equals the acquired date,
                            // or when the status is pending.
                            if ((dateAcquiredEdit.getText().toString().trim().compareToIgnoreCase(nextInspEdit.getText().toString().trim()) == 0) || (assetstatus.isPending())){
                                setViewVisible(nextInspText, false);
                                setViewVisible(nextInspEdit, false);
                            } else {
                                setViewVisible(nextInspText, true);
                                setViewVisible(nextInspEdit, true);
                            }

                            // An empty life span means no due date can be worked out, so the alarm
                            // icon is hidden.
                            if (sLifeSpan.trim().equalsIgnoreCase("")) {
                                alarmIcon.setVisibility(View.GONE);
                            } else {

                                try {
                                    SimpleDateFormat oldformatter = new SimpleDateFormat("yyyy-MM-dd");
                                    // The due date is the last inspection date (yyyy-MM-dd) plus
                                    // the life span in days. For example, an inspection 30 days
                                    // ago with a 45-day life span is due in 15 days, so days is 15
                                    // and the icon is green. With a 20-day life span it was due 10
                                    // days ago, so days is -10 and the icon is red, or yellow if
                                    // the inspection date is the default placeholder.
                                    Date nextInspectionDate = oldformatter.parse(asset.getInspectionDate());
                                    boolean isNextInspectionDateNull;
                                    Date defaultDate = oldformatter.parse("1900-01-01");
                                    String nextInspectionIso = CommonHelper.formatDateIso(nextInspectionDate);
                                    isNextInspectionDateNull = nextInspectionIso.equalsIgnoreCase(CommonHelper.formatDateIso(defaultDate));
                                    Date futureGoaldate = oldformatter.parse(CommonHelper.addDaysToDateString(nextInspectionIso, iLifeSpan));

                                    Date currentDate = new Date();

                                    long diff = futureGoaldate.getTime() - currentDate.getTime();
                                    // The long division truncates toward zero before the result
                                    // becomes a float. A due time 12 hours past gives -43,200,000
                                    // / 86,400,000 = 0, so it still counts as not overdue.
                                    float days = (diff / (1000 * 60 * 60 * 24));

                                    boolean isDark = false;
                                    boolean isRequired = false;
                                    // "**" is checked first because it also contains "*". Two
                                    // asterisks show the fail icon; a single one shows the status
                                    // icon. Either marker hides the alarm.
                                    if (assetstatus.getStatus().trim().contains("**")) {
                                        isDark = true;
                                    } else if (assetstatus.getStatus().trim().contains("*")) {
                                        isRequired = true;
                                    }

                                    if (!isDark && isRequired) {
                                        assetStatusIcon.setVisibility(View.VISIBLE);
                                        failIcon.setVisibility(View.GONE);
                                        alarmIcon.setVisibility(View.GONE);
                                    } else if (isDark) {
                                        assetStatusIcon.setVisibility(View.GONE);
                                        failIcon.setVisibility(View.VISIBLE);
                                        alarmIcon.setVisibility(View.GONE);
                                    }

                                    // The green or red/yellow alarm applies only when the status
                                    // carries neither marker.
                                    if ((days >= 0) && (!isDark && !isRequired)) {
                                        alarmIcon.setVisibility(View.VISIBLE);
                                        alarmIcon.setBackgroundResource(R.drawable.ic_circle_green);
                                    }
                                    if ((days < 0) && (!isDark && !isRequired)) {
                                        if (isNextInspectionDateNull) {

                                            alarmIcon.setVisibility(View.VISIBLE);
                                            alarmIcon.setBackgroundResource(R.drawable.ic_circle_yellow1);
                                        } else {
                                            alarmIcon.setVisibility(View.VISIBLE);
                                            alarmIcon.setBackgroundResource(R.drawable.ic_circle_red);

                                        }
                                    }

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }


                            }

            // With the worker feature on, the row shows the name of the asset's worker, or blank
            // if no worker record is found; otherwise it shows the asset's comments.
            if(WorkerRepository.isWorkerEnabled()) {
                WorkerRepository worker = new WorkerRepository(asset.getWorkerId());
                if(worker.hasId())
                    commentsEdit.setText(worker.getCalcName());
                else
                    commentsEdit.setText("");
            }else
                commentsEdit.setText(asset.getComments());
            descriptionEdit.setText(asset.getDescr());
            toolNumberEdit.setText(asset.getToolNum());

            makeEdit.setText(asset.getMakeAlt());
            modelEdit.setText(asset.getModelAlt());
            serialEdit.setText(asset.getSerial());
            ToolRepository so = new ToolRepository(asset.getTool());
            subCategoryEdit.setText(so.getSubTool());
            assetNameEdit.setText(asset.getAssetName());
            latitudeEdit.setText(asset.getLatitude());
            longitudeEdit.setText(asset.getLongitude());
            Calendar sCal = Calendar.getInstance();
            Calendar cal = Calendar.getInstance();
            cal.set(2000, 1, 1);

            // The effective rental date is split as month/day/year. Anything that does not split
            // into three parts shows blank. A date earlier than the cutoff set in cal also shows
            // blank; any other date is shown as stored.
            String[] dateParts = asset.getEffRentDate().split("/");

            if (dateParts.length != 3) {
                effRentalDateEdit.setText("");
            } else {
                sCal.set(Integer.parseInt(dateParts[2]), Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]));

                if (sCal.before(cal)) {
                    effRentalDateEdit.setText("");
                } else {
                    effRentalDateEdit.setText(asset.getEffRentDate());
                }
            }


        } else {
            statusEdit.setText("");
            dateAcquiredEdit.setText("");
            nextInspEdit.setText("");
            commentsEdit.setText("");
            descriptionEdit.setText("");
            toolNumberEdit.setText("");
            makeEdit.setText("");
            modelEdit.setText("");
            serialEdit.setText("");
            subCategoryEdit.setText("");

        }

        // The reference icon is shown only when the asset has a type "B" attachment, the same
        // check buildActionMenu uses for its Reference Material item.
        AttachmentStore attachmentStore = new AttachmentStore(asset.getAssetId(), "B");

        if(attachmentStore.hasId())
            viewPdfIcon.setVisibility(View.VISIBLE);
        else
            viewPdfIcon.setVisibility(View.GONE);

        TextView title = (TextView) this.findViewById(R.id.txtAppName);
        if (title != null) {

            String assetInfoPlaceholder = CommonHelper.getSettingOrDefault("00281", "Asset Info");
            assetInfoPlaceholder = assetInfoPlaceholder.toUpperCase();

            String openText = CommonHelper.getSettingOrDefault("00192", "Open");
            String inspectionText = CommonHelper.getSettingOrDefault("00054", "Inspections");
            // With the default texts, two open items give "ASSET INFO (2 Open Inspections)" and
            // zero gives "ASSET INFO (No Open Inspections)".
            int openAssets = AssetRecord.countMaintenanceRepairs(assetId);

            if (openAssets > 0) {
                title.setText(assetInfoPlaceholder + " (" + openAssets + " " + openText + " " + inspectionText + ")");
            } else {
                title.setText(assetInfoPlaceholder + " (No " + openText + " " + inspectionText + ")");
            }
        }

    }

    /**
     * Opens the repair detail list for one repair id and carries the edit location along.
     */
    private void openRepairDetails(String openID) {
        PDroidApp.unregisterActivity(this);
        menuExtras.clear();
        menuExtras.put("id", openID);
        menuExtras.put("editLocObj", editLocation);
        ActivitySwitcher.launchWithExtras(ViewRepairDetailListActivity.class, menuExtras);
        progressDialog = ActivitySwitcher.showProgress();
    }


    /**
     * If the controller has nothing to show, or a new inspection is being forced, the callback
     * runs at once. Otherwise the controller runs its ADD flow and calls the callback when its
     * dialog is dismissed.
     */
    private void checkInspectionExists(String par_Toolnumber, String par_ToolName, DismissCallback dismissListener) {

        InspectionController inspectionController = new InspectionController(this, par_Toolnumber);
        if (!inspectionController.canInspect() || forceNewInspection) {
            dismissListener.onDismiss();
        } else {
            inspectionController.setDismissCallback(dismissListener);

            inspectionController.setEditLocation(editLocation);
            inspectionController.launchInspection(InspectionController.DialogAction.INSPECT,InspectionController.InspectionMode.ADD, par_Toolnumber, par_ToolName, NavigationHistory.Screen.READONLY_ASSET);

        }
    }


    /**
     * Opens the repair screen by tool number rather than by repair id; used when the open-repair
     * count is not 1.
     */
    private void openRepairByToolNumber(String par_Toolnumber) {
        PDroidApp.unregisterActivity(this);
        menuExtras.clear();
        menuExtras.put("existingToolNumber", par_Toolnumber);
        menuExtras.put("editLocObj", editLocation);
        ActivitySwitcher.launchWithExtras(ViewRepairActivity.class, menuExtras);
        progressDialog = ActivitySwitcher.showProgress();
    }

    /**
     * Resets forceNewInspection and locks the orientation. It builds an Add New / Open existing
     * dialog. Open existing goes to the single repair's details when iMode is 1, and otherwise to
     * the repair list by tool number. If the "InspectAsk" setting is missing, or its label is "y",
     * the dialog goes through proceedInspection; otherwise the existing inspection is opened with
     * no prompt.
     */
    private void askOpenOrAddInspection(final AssetRecord par_Asset, final RepairRecord par_Repair, final int iMode) {
        forceNewInspection = false;
        String scanerAskMsg =  CommonHelper.getSettingOrDefault("00377", "An open inspection exists for this Asset. \n\nAdd a NEW inspection or VIEW the existing inspection?");

        loadingDialogId = CommonHelper.lockOrientation(this,true,0);

        MessageDialog inspectDialog = new MessageDialog(this,"", scanerAskMsg);

        inspectDialog.setNeutralButton(CommonHelper.getSettingOrDefault("00378", "Add New"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                launchInspection(par_Asset.getAssetId(),par_Asset.getToolNum());
                dialog.dismiss();
            }
        });


        String overwriteAllOutstandingLbl =  CommonHelper.getSettingOrDefault("00379", "Open existing inspection");
        inspectDialog.setPositiveButton(overwriteAllOutstandingLbl, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (iMode == 1)
                    openRepairDetails(par_Repair.getId());
                else
                    openRepairByToolNumber(par_Asset.getToolNum());
            }
        });

        Placement placement = PDroidApp.getSessionManager().findByScreenAndField("All", "InspectAsk");
        if (placement.getCode().equals("")) {
            proceedInspection(inspectDialog);

        } else if (placement.getLabel().compareToIgnoreCase("y") == 0) {
            proceedInspection(inspectDialog);
        } else {
            if (iMode == 1)
                openRepairDetails(par_Repair.getId());
            else
                openRepairByToolNumber(par_Asset.getToolNum());

        }
    }

    /**
     * Unlike askOpenOrAddInspection, a missing "InspectAsk" setting means no prompt here. The
     * OK/CANCEL dialog appears only when the setting exists with label "y". Every path releases
     * the orientation lock taken at the start.
     */
    private void confirmInspectionAdd(final String par_Toolnumber, final String par_ToolName, String par_ScanText) {

        loadingDialogId = CommonHelper.lockOrientation(this,true,0);
        Placement placement = PDroidApp.getSessionManager().findByScreenAndField("All", "InspectAsk");
            if (!placement.getCode().equals("") && (placement.getLabel().compareToIgnoreCase("y") == 0)) {
                MessageDialog  inspectDialog = new MessageDialog(this,"", par_ScanText);
                inspectDialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        launchInspection(par_Toolnumber, par_ToolName);
                        dialog.dismiss();
                        CommonHelper.lockOrientation(ReadOnlyAssetActivity.this, false, loadingDialogId);
                    }
                });
                inspectDialog.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        CommonHelper.lockOrientation(ReadOnlyAssetActivity.this, false, loadingDialogId);
                    }
                });
                inspectDialog.show();

            } else {
                launchInspection(par_Toolnumber,par_ToolName);
                CommonHelper.lockOrientation(this, false, loadingDialogId);
            }
    }

    /**
     * The dialog cannot be cancelled, so the orientation stays locked until OK releases it.
     */
    private void showErrorDialog(String par_Message,boolean par_Closing) {
        Translator translator = new Translator();
        loadingDialogId = CommonHelper.lockOrientation(this,true,0);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setCancelable(false);
        builder.setMessage(par_Message);
        builder.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                CommonHelper.lockOrientation(ReadOnlyAssetActivity.this, false, loadingDialogId);
            }
        });
        builder.show();
    }

    /**
     * Called only for configuration changes the activity handles itself. Any open menu is closed.
     */
    @Override
    public void onConfigurationChanged(Configuration paramConfig){
        super.onConfigurationChanged(paramConfig);
        speedDialMenu.dismiss();
    }

    /**
     * The order matters: the views are bound first, then the report setting is read, since it
     * needs reportButton. The asset fields are filled last. An entry call launches the inspection
     * controller in EDIT mode with empty tool number and name.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.nd_readonly_asset_u);
        setupToolbar();


        menuExtras = new HashMap<String, Object>();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        PDroidApp.registerActivity(this);

        reportPresenter = new ReportUploader(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if((extras != null) && extras.containsKey("id"))
            assetId = extras.getString("id");

        // A null id skips all loading; onResume then redirects to the landing screen.
        if(assetId != null) {
            bindViews();
            loadReportSetting();
            InspectionController inspectionController = new InspectionController(this, assetId);
            inspectionController.launchInspection(InspectionController.DialogAction.EDIT, null, "", "", NavigationHistory.Screen.READONLY_ASSET);
            loadAssetDetails();
        }

        // Read after the details load. It is only forwarded when navigating on to other screens or
        // back to the location editor.
        if ((extras != null) && (extras.containsKey("editLocObj"))) {
            editLocation = (EditLocation) extras.getSerializable("editLocObj");
        }

        // Needs storage permission and a network connection. The transfer overlay stays up until
        // the presenter calls showFile or showError, and both of those hide it.
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (storagePermissionGranted) {
                    if (CommonHelper.isOnline()) {
                        setTransferOverlayVisible(true);
                        transferText.setText(getString(R.string.Waiting));

                        reportPresenter.uploadFile(asset.getToolNum(), reportUrl);
                    } else {
                        Toast.makeText(PDroidApp.getAppContext(),
                                CommonHelper.getSettingOrDefault("00531","Access not available. Check your connection."),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(PDroidApp.getAppContext(),
                            CommonHelper.getSettingOrDefault("00530","You must grant access to your device storage in order access report"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
   }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees drawable callbacks and child views, starting from the layout root.
        View root_view = findViewById(R.id.VAROLinearLayout);
        releaseViews(root_view);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the progress dialog left by a navigation and resets the switcher. onResume
        // sets the switcher up again for this screen.
        if (progressDialog != null) progressDialog.dismiss();
        ActivitySwitcher.reset();
    }
    @Override
    public void onResume() {
        super.onResume();
        ActivitySwitcher.init(this, NavigationHistory.Screen.READONLY_ASSET);

        if (assetId == null)
            ActivitySwitcher.launch(LandingNewActivity.class);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is swallowed, so leaving this screen goes through clickBack or the
        // menu.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    // Detaches background callbacks and child views so the layout can be freed.
    private void releaseViews(View v) {
        // Detaches drawable callbacks depth-first. Every child is handled before its parent's
        // removeAllViews runs, and any exception from that removal is ignored.
        if (v.getBackground() != null)
            v.getBackground().setCallback(null);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                releaseViews(((ViewGroup) v).getChildAt(i));
            try {
                ((ViewGroup) v).removeAllViews();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void showFile(byte[] bytes, String filename) {
        setTransferOverlayVisible(false);
        File pdfTempFile = savePdfFile(bytes, filename);
        Intent pdfIntent = createPdfIntent(pdfTempFile);
        try {
            startActivityForResult(pdfIntent, PDF_VIEW_REQUEST_CODE);
        }
        catch (ActivityNotFoundException e)
        {
            if (!pdfPath.equalsIgnoreCase("")) {
                File file = new File(pdfPath);
                if (file.exists())
                    file.delete();
            }

            Toast.makeText(this, "No Application available to view PDF", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showError(String message) {
        setTransferOverlayVisible(false);
        Toast.makeText(ReadOnlyAssetActivity.this, "Error: " + message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PDF_VIEW_REQUEST_CODE) {
            if (!pdfPath.equalsIgnoreCase("")) {
                File file = new File(pdfPath);
                if (file.exists())
                    file.delete();
            }
        }
    }

    /**
     * Clears the action bar title and sets the header text to the upper-cased screen caption;
     * loadAssetDetails later extends it with the open count.
     */
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.atoolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle("");
        }

        TextView title = (TextView) this.findViewById(R.id.txtAppName);
        if (title != null) {
            String str = CommonHelper.getSettingOrDefault("00281", "Asset Info");
            str = str.toUpperCase();
            title.setText(str);
        }
    }

    /**
     * Clickable is set together with visibility, so the visible overlay consumes taps on the views
     * behind it.
     */
    private void setMenuVisible(boolean flag) {
        if (flag) {
            menuDisplayLayout.setVisibility(View.VISIBLE);
            menuDisplayLayout.setClickable(true);
        }
        else {
            menuDisplayLayout.setVisibility(View.GONE);
            menuDisplayLayout.setClickable(false);
        }
    }

    /**
     * On hide, the progress text colour is reset to the theme white.
     */
    private void setTransferOverlayVisible(boolean flag) {
        if (flag) {
            transferOverlay.setVisibility(View.VISIBLE);
            transferOverlay.setClickable(true);
        }
        else {
            transferText.setTextColor(ContextCompat.getColor(this, R.color.theme_white));
            transferOverlay.setVisibility(View.GONE);
            transferOverlay.setClickable(false);
        }
    }

    /**
     * Each click handler takes a View, which fits the android:onClick signature; menu picks pass
     * null. Each navigation unregisters the activity and clears menuExtras before launching.
     */
    public void clickChange(View par_View) {
        PDroidApp.unregisterActivity(this);
        menuExtras.clear();
        menuExtras.put("id", assetId);
        ActivitySwitcher.launchWithExtras(ChangeAssetActivity.class, menuExtras);
        progressDialog = ActivitySwitcher.showProgress();
    }
    public void clickEdit(View par_View) {
        PDroidApp.unregisterActivity(this);
        menuExtras.clear();
        menuExtras.put("id", assetId);
        // "new" set to false opens the edit screen for this existing asset.
        menuExtras.put("new", false);
        ActivitySwitcher.launchWithExtras(EditAssetActivity.class, menuExtras);
        progressDialog = ActivitySwitcher.showProgress();
    }

    /**
     * Runs the controller's check first. Only when that is dismissed, or has nothing to show, does
     * the prompt flow start, with the default "no inspections" message.
     */
    public void clickInspect(View par_View) {

        checkInspectionExists(asset.getAssetId(),asset.getToolNum(), new DismissCallback() {
            @Override
            public void onDismiss() {
                openInspectionPrompt(CommonHelper.getSettingOrDefault("000235", "There are no inspections for this barcode. Would you like to create one?"));
            }
        });

    }

    public void clickAssetLink(View par_View) {
        PDroidApp.unregisterActivity(this);
        menuExtras.clear();
        menuExtras.put("id", assetId);
        ActivitySwitcher.launchWithExtras(AssetLinkActivity.class, menuExtras);
        progressDialog = ActivitySwitcher.showProgress();
    }

    /**
     * Sends either this asset's own id or the linked id returned by getAssetLink as "parentLink",
     * flagged as an asset-link view. No progress dialog is kept for this launch.
     */
    public void clickAssetLinkTODO(View par_View) {
        PDroidApp.unregisterActivity(this);
        String assetList = assetId;
        if (AssetRecord.isUnlinkedAssetLink(assetId)) {
            assetList = assetId;

        }
        else if (AssetRecord.hasAssetLookup(assetId)) {
            assetList = AssetRecord.getAssetLink(assetId);
        }
        menuExtras.clear();
        menuExtras.put("parentLink", assetList);
        menuExtras.put("isAssetLink", true);
        ActivitySwitcher.launchWithExtras(ViewRepairActivity.class, menuExtras);
    }

    public void clickHome(View par_View) {
        PDroidApp.unregisterActivity(this);
        // Drops the cached "assetLink" entry before returning home.
        WeakObjectCache.getInstance().remove("assetLink");

        ActivitySwitcher.launch(LandingNewActivity.class);
        progressDialog = ActivitySwitcher.showProgress();
    }

    /**
     * Finishes first, then pops the navigation history to choose the target. Returning to the
     * asset list passes this asset's id so it can be reselected. Returning to the location editor
     * passes the edit location. A null or unknown screen goes to the landing screen.
     */
    public void clickBack(View par_View) {
        Intent intent = null;
        NavigationHistory.Screen lastScreen = null;
        PDroidApp.unregisterActivity(this);

        this.finish();
        lastScreen = PDroidApp.getNavigationHistory().pop();

        if (lastScreen == null) {
            intent = new Intent(PDroidApp.getAppContext(), LandingNewActivity.class);
        } else if (lastScreen == NavigationHistory.Screen.LANDING) {
            intent = new Intent(PDroidApp.getAppContext(), LandingNewActivity.class);
        } else if (lastScreen == NavigationHistory.Screen.VIEW_ASSETS) {
            intent = new Intent(PDroidApp.getAppContext(), ViewAssetsActivity.class);
            intent.putExtra("previouslySelectedAsset", asset.getAssetId());
        } else if (lastScreen == NavigationHistory.Screen.EDIT_LOCATION) {
            intent = new Intent(this, EditLocationActivity.class);
            intent.putExtra("editLocObj", editLocation);
        } else {
            intent = new Intent(PDroidApp.getAppContext(), LandingNewActivity.class);
        }
        startActivity(intent);
    }


    /**
     * When permission is missing on SDK M or later, an explanation dialog is shown first and its
     * OK button starts the request; the flag waits for onRequestPermissionsResult. In any other
     * case the flag is set to true at once.
     */
    public void checkStoragePermission() {

        final PermissionHelper permissionHelper = new PermissionHelper(this);
        if (!permissionHelper.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_STORAGE)
                && CommonHelper.getSdkVersion() >= Build.VERSION_CODES.M) {
            // Explain the storage use before asking for the permission.
            MessageDialog messageDialog = new MessageDialog(this,"", "Vantora only uses local STORAGE to store Vantora data in the Vantora database while it is offline. Vantora does not access the device\u2019s photos or any other file on the device.");
            messageDialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    permissionHelper.requestPermission();
                }
            });
            messageDialog.getDialog().show();

        } else {
            storagePermissionGranted = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        // Only the storage request code is handled. A denial shows a dialog: "Allow Access"
        // finishes this screen and opens the app's system settings page, and Cancel just closes
        // it.
        if (requestCode == PERMISSION_REQUEST_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                storagePermissionGranted = true;

            } else {
                MessageDialog messageDialog = new MessageDialog(this,CommonHelper.getSettingOrDefault("00533", "Permission Denied"), CommonHelper.getSettingOrDefault("00418","You must grant access to your device storage in order access this software"));
                messageDialog.setNeutralButton(CommonHelper.getSettingOrDefault("00532","Allow Access"), new DialogInterface.OnClickListener() {
                    @Override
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
                messageDialog.setPositiveButton("Cancel",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                messageDialog.getDialog().show();
                storagePermissionGranted = false;
            }
        }
    }


    /**
     * Needs an existing asset with a type "B" attachment. PdfReportBuilder opens the file by its
     * stored name. A missing asset, a missing attachment or a failed open all show the same
     * "Unable to load" dialog.
     */
    public void viewPDFReference(View view) {

        Translator translator = new Translator();

        if (asset.hasAsset()) {
            AttachmentStore attachmentStore = new AttachmentStore(asset.getAssetId(), "B");
            if (attachmentStore.hasId()) {

                boolean loaded = PdfReportBuilder.openPdf(this, attachmentStore.getFileName());

                if (!loaded) {
                    showErrorDialog( CommonHelper.getSettingOrDefault("00216", "Unable to load"), false);

                }
            } else {
                showErrorDialog( CommonHelper.getSettingOrDefault("00216", "Unable to load"), false);
            }
        } else
            showErrorDialog( CommonHelper.getSettingOrDefault("00216", "Unable to load"), false);
    }
}
