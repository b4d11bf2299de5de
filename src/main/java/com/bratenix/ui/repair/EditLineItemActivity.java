/*
 * Drives the screen on which one inspection line item, the RepairDetail held in the static
 * lineItem, is edited, saved and stepped through. onCreate reads the item and its paging state
 * from the intent, binds views and applies placement settings. It then loads results, part lists,
 * priText options and the work order header from the local SQLite tables in a fixed order, because
 * later steps read arrays and views that earlier steps fill. Picking a result, through the spinner
 * or the quick result radio buttons, runs through selectResult, which switches the part, quantity,
 * details, picture, date/time and GPS controls. Saving goes through validateAndSave, which copies
 * the widgets into lineItem and waits for SaveLineItemTask; navigation, picture, replicate and
 * add-detail actions call it first and continue only when it succeeds.
 */
package com.bratenix.ui.repair;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.AddTRRM3Activity;
import com.bratenix.ui.HeaderLayout;
import com.bratenix.ui.LandingNewActivity;
import com.bratenix.ui.fragments.AssignCarFragment;
import com.bratenix.ui.fragments.SelectPictureLineItem;
import com.bratenix.ui.part.FindPartActivity;

import app.inspection.DatabaseHelper;
import app.inspection.InspectionSaveTask;
import app.auth.GpsTracker;
import app.auth.OperationResult;
import app.auth.ResultRepository;
import app.asset.AttachmentDao;
import app.asset.AttachmentStore;
import app.asset.CarRepository;
import app.asset.CommonHelper;
import app.asset.PAliasList;
import app.asset.PartCategory;
import app.asset.PartRecord;
import app.asset.Placement;
import app.asset.ItemKinds;
import app.asset.RepairDetail;
import app.asset.RepairRecord;
import app.asset.Translator;
import app.asset.TrsnStore;
import app.db.option.ModelCallback;
import pdf.report.PdfReportBuilder;
import app.sync2.AssetQueryTask;
import app.sync2.MenuBuildTask;
import app.sync2.NavigationTask;
import app.sync2.ReportData;
import app.sync2.StringMap;
import app.model.BarcodeResult;
import app.core.scan.barcode.BarcodeScanner;
import app.ui.MessageDialog;
import app.model.repair.ComplexRepairDetail;
import app.model.repair.EditLocation;
import app.ui.list.NavigationHistory;
import app.ui.list.TallSpinnerAdapter;
import app.navigation.ActivitySwitcher;
import app.navigation.DrawableUtils;
import app.navigation.InputLengthLimiter;
import app.navigation.PermissionHelper;
import widget.popup.action.ActionDialog;
import widget.popup.action.ActionMenuItem;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

/**
 * This activity allows the current line item to be edited manually.
 */
public class EditLineItemActivity extends AppCompatActivity implements
        SelectPictureLineItem.PictureSelectedListener, AssignCarFragment.AssignCarListener {

    /**
     * Key under which the line item's list position is cached app-wide; navigateLineItem reads it
     * and stores the position plus or minus one, but only after a successful move.
     */
    private static final String LI_POS_KEY = "LIPos";
    public static int requestOffset = -1163005939;
    public static int requestSeed = -804392947;
    /**
     * Static, so the item outlives a single instance of this activity and is reachable from the
     * static loadDescriptionPage; setLineItem always replaces it with a fresh RepairDetail, which
     * has no detail id when loading fails.
     */
    public static RepairDetail lineItem;
    /**
     * Action used to find the previous or next item when actionFiltered is true; it is also handed
     * back to the list screen and on to every screen launched from here.
     */
    public static String action;
    /**
     * Description at which the current list page starts; navigation uses it when not filtering by
     * action, and loadDescriptionPage may rewrite it.
     */
    public static String lastDescription;
    public static boolean actionFiltered;
    /**
     * Page size of the list as text; loadDescriptionPage does nothing while it is blank and
     * otherwise replaces it with the page size it computes.
     */
    public static String limit;
    private static int spareCounter;
    /**
     * Menu item ids given to ActionMenuItem and MenuBuildTask and switched on in the action
     * listeners; MENU_SPACER only fills a blank row and MENU_LOGOUT opens the logout prompt
     * instead of a save action.
     */
    private static final int MENU_SAVE = 1;
    private static final int MENU_SAVE_NEXT = 2;
    private static final int MENU_SAVE_PREV = 3;
    private static final int MENU_REPLICATE = 4;
    private static final int MENU_INFO = 5;
    private static final int MENU_INSTRUCTION = 6;
    private static final int MENU_ADD_DETAILS = 7;
    private static final int MENU_ASSET_INFO = 8;
    private static final int MENU_SPACER = 50;
    private static final int MENU_LOGOUT = 99;
    /**
     * Request code for FailedLineActivity; onActivityResult appends that screen's "Details" extra
     * only when this code comes back with RESULT_OK.
     */
    private static final int REQUEST_FAILED_LINE = 66;
    /**
     * Permission request codes passed to PermissionHelper and matched in
     * onRequestPermissionsResult; requestPermission does nothing, not even call its callback, for
     * any other code.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_LOCATION = 2;
    /**
     * Intent extra key for the serialized ComplexRepairDetail; onCreate prefers it over the plain
     * extras, and every screen launched from here receives ids and paging state through it.
     */
    private static final String EXTRA_COMPLEX_RD_OBJ = "complexRDObj";

    private EditText detailsEdit;
    /**
     * pickedYear, pickedMonth, pickedDay, pickedHour and pickedMinute are seeded with the current
     * moment by handleDateTimeField, changed by the picker listeners and read by setDateTime.
     */
    private int pickedHour;
    /**
     * Five picture file names in slot order D, 2, 3, 4, 5 for the picture selection dialog; an
     * entry is empty where isRequiredDetail reported true for that slot.
     */
    private ArrayList<String> pictureItems;
    private EditText qtyEdit;
    private int pickedMinute;
    /**
     * Set from the PicDateS placement; the picture screens only get a "picDate" extra with an
     * empty value as a marker.
     */
    private boolean picDateEnabled;
    private EditText priceEdit;
    /**
     * The picker dialog currently open, if any; selectResult opens no second picker while it is
     * showing, and setDateTime clears it.
     */
    public AlertDialog dateDialog;
    private TextView newText;
    private TextView actionText;
    private TextView idText;
    /**
     * Parallel to resultIds and to the result spinner's adapter; loadResults puts a blank " "
     * placeholder (id "-1") at index 0, so real results start at index 1.
     */
    private String[] resultNames;
    private TextView assetLabelText;
    private String[] resultIds;
    private TextView woDescText;
    /**
     * Parallel to partIds and backing the part spinner; loadAllParts and loadPartsForCategory
     * refill both only when their query returns rows.
     */
    private String[] partNames;
    private TextView woNumTaskText;
    private String[] partIds;
    private TextView inspectorText;
    /**
     * Category names and ids backing partCatSpinner, filled from PartCategory.queryCategories rows
     * of [name, id].
     */
    private String[] partCatNames;
    private TextView resultLabel;
    private String[] partCatIds;
    private TextView detailsLabel;
    /**
     * IDs of TRResult rows with PassWPart = 1, filled by an asynchronous query; null until the
     * first query returns.
     */
    private String[] passPartIds;
    private TextView qtyLabel;
    /**
     * Colour strings per spinner position, blank at the placeholder index 0; toggleQuickResult
     * tints a selected quick button with them.
     */
    private String[] resultColors;
    private TextView priceLabel;
    /**
     * priText choices; entry 0 is a blank so the spinner can rest on no choice.
     */
    private String[] priTextNames;
    private TextView assetLabel;
    private TextView inspectionLabel;
    /**
     * Extras map handed to ActivitySwitcher.launchWithExtras; clickFindPart clears it before each
     * use.
     */
    private HashMap<String, Object> activityParams;
    private Spinner resultSpinner;
    /**
     * Progress dialog returned by ActivitySwitcher.showProgress after launching the find part
     * screen; onPause dismisses it.
     */
    private ProgressDialog pendingDialog;
    private Spinner partCatSpinner;
    private Spinner partSpinner;
    /**
     * Holds, under passwordPartKey, a checkPasswordPart request made before passPartIds were
     * loaded; the query callback in checkPasswordParts replays it and removes it.
     */
    private StringMap passwordStore;
    private Spinner priTextSpinner;
    private EditLocation locationData;
    private LinearLayout qtyLayout;
    private TextView topicHeader;
    private LinearLayout buttonsLayout;
    /**
     * One-element array with the id of the last highlighted quick result button; null until the
     * first button is highlighted.
     */
    private int[] selectedRadioIds;
    private ImageView infoButton;
    /**
     * Four or seven buttons depending on the Tablet placement, so applySettings must run before
     * loadResults and hideQuickResults read it.
     */
    private RadioButton[] quickResultButtons;
    private ImageView morePartButton;
    private RadioGroup quickResultGroup;
    private LinearLayout carLayout;
    private RadioButton quickResult1;
    private Button assignCarButton;
    private RadioButton quickResult2;
    private RadioButton quickResult3;
    private RadioButton quickResult4;
    private RadioButton quickResult5;
    /**
     * Car names and ids for AssignCarFragment; clickAssignCar puts a " " / "-1" placeholder at
     * index 0.
     */
    private String[] carNames;
    private RadioButton quickResult6;
    private RadioButton quickResult7;
    /**
     * Chosen car employee id, taken from lineItem when AssignCAR is on and from onCarAssigned
     * later; validateAndSave writes it back to the item.
     */
    private String carId;
    private TextView resultMoreText;
    private TextView classifyLabel;
    private EditText classifyEdit;
    private ImageView cameraButton;
    private ImageView failImage;
    private ImageView partSkuImage;
    private ActionDialog actionMenu;
    private ImageView scanDataButton;
    private ImageView failedLineButton;
    private ProgressDialog gpsDialog;
    /**
     * Mode that updateQuantityPriceVisibility shows; setFailedState and navigation force it to
     * NONE.
     */
    private QuantityPriceMode quantityPriceMode;
    private ImageView instructionButton;
    /**
     * Mode derived from the Qty and Price placements; selectResult restores quantityPriceMode to
     * it on every selection.
     */
    private QuantityPriceMode defaultMode;
    private ImageView replicateButton;
    private DateTimeType dateTimeType;
    private Button unusedButtonA;
    private Button unusedButtonB;
    private ImageView homeButton;
    private ImageView saveButton;
    private ImageView backButton;
    private TallSpinnerAdapter resultAdapter;
    private Calendar dateCalendar;
    public LinearLayout resultSpinnerLayout;
    /**
     * Token returned by CommonHelper.lockOrientation when a dialog locks orientation and handed
     * back to unlock it; there is one field for all dialogs, so each new dialog overwrites the
     * token of the previous one.
     */
    private int dialogId;
    private int pickedDay;
    private EditText assetEdit;
    private int pickedYear;
    private EditText descEdit;
    private int pickedMonth;
    private SelectPictureLineItem pictureFragment;
    /**
     * True when the launching intent carried a PHYDS extra; hides header buttons and is forwarded
     * to the list and add-details screens.
     */
    private boolean phydsMode = false;
    /**
     * Stops clickTRRM3Add from launching twice; onResume clears it.
     */
    private boolean navigating = false;
    /**
     * Both car flags come from applySettings: AssignCAR enables choosing a car and date, CarDate1
     * only the date, and only when AssignCAR is off.
     */
    private Boolean assignCarEnabled = false;
    private Boolean carDateEnabled = false;
    /**
     * Elapsed realtime of the last accepted assign-car tap; taps within 1000 ms of it are ignored.
     */
    private long lastAssignClick = 0L;
    private String[] carIds = null;
    private String carDate = "";
    private Boolean classifyEnabled = false;
    /**
     * Same 1000 ms debounce for the failed line button.
     */
    private long lastFailClick = 0L;
    /**
     * Set whenever selectResult hands a result to handleDateTimeField.
     */
    private boolean dialogShown = false;
    /**
     * From the EditDesc placement; decides whether a save writes the description (updateDetail
     * rather than updateDetailNoDescr) and is passed to insertDetail when replicating.
     */
    private boolean editDescEnabled = false;
    /**
     * Ids of the side buttons that were visible when buildVisibleButtonList first ran; null until
     * then.
     */
    private ArrayList<Integer> visibleButtonIds = null;
    /**
     * Set when the exact result "GPS" is chosen; if that happens while initializing, onStart makes
     * the location request instead.
     */
    private boolean gpsRequested = false;
    /**
     * loadResults uses the quick buttons only when resultNames has at most this many entries plus
     * one for the placeholder, e.g. 4 buttons allow 5 entries.
     */
    private int maxResultButtons = 4;
    /**
     * -1 when no quick result is chosen; toggleQuickResult sets it from a button tag, which is
     * that result's resultNames position.
     */
    private int selectedResultIndex = 0;
    private boolean resultRadiosEnabled = false;
    private boolean hideSave = false;
    private boolean scanDescHidden = false;
    /**
     * True from the start of onCreate until onStart, so GPS requests triggered while the screen is
     * built wait for onStart.
     */
    private boolean initializing = false;
    /**
     * Visible exactly when hasMinMaxResults holds; the save paths test this visibility to decide
     * whether the min/max rules apply.
     */
    public TextView minMaxDisplay = null;
    /**
     * Set by requestPermission or onRequestPermissionsResult when a permission is granted; the
     * camera callback in changePic requires it.
     */
    private boolean permissionGranted = false;
    private final String passwordPartKey = "passwpart";
    /**
     * Once set by applySettings it stays true; populateFields then shows the CLASSIFY text in the
     * action label.
     */
    private boolean priTextClassify = false;
    public ImageView assetInfoButton = null;
    public LinearLayout priTextLayout = null;
    /**
     * True after the user picks a result; setFailedState opens the priText list only then, and
     * code that selects results itself clears it first.
     */
    private boolean resultChanged = false;
    private boolean picGpsEnabled = false;
    /**
     * "lat lon" text filled by fetchLocationForPicture; while empty and PicGPSS is on, changePic
     * fetches a position before opening the camera.
     */
    private String gpsCoordinates = "";
    /**
     * Set by updatePictureState when the result's Needspic is "1"; the save-next and save-previous
     * paths then show the missing image dialog.
     */
    private boolean needsPicture = false;
    /**
     * Once true, updatePictureState leaves the camera button colour alone.
     */
    private boolean pictureTaken = false;
    /**
     * True when any result name begins with "signature"; switches the camera icon and the wording
     * of the missing image dialog.
     */
    private boolean signatureRequired = false;

    // Checks if a view is currently displayed.
    private boolean isVisible(View view) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false, so buildActionMenu leaves
        // hidden buttons out.
        return view.getVisibility() == View.VISIBLE;
    }

    // Loads the asset and work order header details of the current line item.
    private void loadWorkOrderDetails() {
        // An empty RepairDetail leaves the header labels as they were.
        if (lineItem.hasDetailId()) {
            SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor curs = null;
            try {
                // The INNER JOINs mean a repair whose asset or employee row is missing returns no
                // row, and the labels stay unchanged.
                StringBuilder queryBuilder = new StringBuilder();
                queryBuilder.append("SELECT ");
                queryBuilder.append(" MASSET.ASSET AS LabelCode, ");
                queryBuilder.append("MASSET.TOOLNUM AS ToolNumber, ");
                queryBuilder.append("TRRepair.DESCR AS Descr, ");
                queryBuilder.append("TRRepair.WORKORDER AS WorkOrder, ");
                queryBuilder.append("TRRepair.WORKDONE AS Task, ");
                queryBuilder.append("TRRepair.Employee AS EmployeeID, ");
                queryBuilder.append("TRNames.Names AS Employee ");
                queryBuilder.append("FROM TRRepair ");
                queryBuilder.append("INNER JOIN MASSET ON TRRepair.ASSET=MASSET.ASSET ");
                queryBuilder.append("INNER JOIN TRNames ON TRRepair.EMPLOYEE=TRNames.ID ");
                queryBuilder.append("WHERE TRRepair.ID=?");
                String sql = queryBuilder.toString();
                curs = db.rawQuery(sql, new String[]{lineItem.getRepairId()});

                if (curs.moveToFirst()) {
                    // Both parts are trimmed and joined, e.g. "A12 " and "T7" show as ": A12 -
                    // T7".
                    String labelCode = curs.getString(curs.getColumnIndex("LabelCode")).trim();
                    String toolNumber = curs.getString(curs.getColumnIndex("ToolNumber")).trim();
                    String assetLabelCode = labelCode + " - " + toolNumber;
                    assetLabelText.setText(String.format(": %1$s", assetLabelCode));

                    String task = curs.getString(curs.getColumnIndex("Descr")).trim();
                    woDescText.setText(task);
                    woDescText.setSingleLine();
                    woDescText.setEllipsize(TextUtils.TruncateAt.END);

                    // The work order is trimmed but the task is not, e.g. "WO9" and "3" show as ":
                    // WO9 (3)".
                    String workOrderID = curs.getString(curs.getColumnIndex("WorkOrder")).trim();
                    String workDone = curs.getString(curs.getColumnIndex("Task"));
                    workOrderID = workOrderID + " (" + workDone + ")";
                    woNumTaskText.setText(String.format(": %1$s", workOrderID));

                    String inspector = curs.getString(curs.getColumnIndex("Employee")).trim();
                    inspectorText.setText(inspector);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (curs != null) {
                    curs.close();
                }

                if (db.isOpen()) {
                    db.close();
                }

                dbHelper.close();
            }
        }
    }

    /**
     * A placement counts as on when its label equals "y" ignoring case, e.g. Qty "Y" with Price
     * "n" gives QTY; defaultMode keeps the outcome so selectResult can restore it after something
     * forced NONE.
     */
    private void setQuantityPriceMode(Placement qty, Placement price) {
        if (qty.getLabel().compareToIgnoreCase("y") == 0 && price.getLabel().compareToIgnoreCase("y") == 0) {
            quantityPriceMode = QuantityPriceMode.QP;
        } else if (qty.getLabel().compareToIgnoreCase("y") == 0 && price.getLabel().compareToIgnoreCase("y") != 0) {
            quantityPriceMode = QuantityPriceMode.QTY;
        } else if (price.getLabel().compareToIgnoreCase("y") == 0 && qty.getLabel().compareToIgnoreCase("y") != 0) {
            quantityPriceMode = QuantityPriceMode.PRICE;
        } else {
            quantityPriceMode = QuantityPriceMode.NONE;
        }

        defaultMode = quantityPriceMode;
    }

    /**
     * This loads all parts of the detail's category type, or the inspection parts.
     */
    private void loadAllParts() {
        // The part comes from the stored TRRM2 row through getDetailPart, not from the spinner,
        // and a blank name is looked up as given.
        PartRecord part = new PartRecord(PartRecord.findPartId(getDetailPart()));
        SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor curs;
        // Stockable part: list the distinct parts of every category that shares the part's
        // category type, sorted by part name.
        if (part.isStockable()) {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT ");
            queryBuilder.append("DISTINCT TRPART.ID AS _ID, ");
            queryBuilder.append("TRPART.PART AS PART ");
            queryBuilder.append("FROM TRPARTCA ");
            queryBuilder.append("INNER JOIN TRPART ON TRPARTCA.PARTCAT = TRPART.PartCat ");
            queryBuilder.append("WHERE UPPER(TRPARTCA.CATTYPE) = UPPER(?) ");
            queryBuilder.append("ORDER BY TRPART.PART");
            String sql = queryBuilder.toString();
            curs = db.rawQuery(sql, new String[]{part.getCatType().toUpperCase()});
        } else {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT ");
            queryBuilder.append("TRPART.ID AS _ID, ");
            queryBuilder.append("TRPART.PART AS PART ");
            queryBuilder.append("FROM TRPART ");
            queryBuilder.append("WHERE UPPER(PART) LIKE ?");
            String sql = queryBuilder.toString();
            curs = db.rawQuery(sql, new String[]{"INSPECT%"});
        }

        // With no rows, partNames, partIds and the spinner keep their earlier contents and only
        // the database resources are released.
        if (curs.moveToFirst()) {
            partNames = new String[curs.getCount()];
            partIds = new String[curs.getCount()];
            // The loop is bounded by getCount and also stops as soon as moveToNext fails.
            for (int i = 0; i < curs.getCount(); i++) {
                partNames[i] = curs.getString(curs.getColumnIndex("PART"));
                partIds[i] = curs.getString(curs.getColumnIndex("_ID"));
                if (!curs.moveToNext()) {
                    break;
                }
            }

            if (!curs.isClosed()) {
                curs.close();
            }

            // The adapter shows names and keeps ids in parallel; the first part is selected.
            TallSpinnerAdapter partsAdapter = new TallSpinnerAdapter(PDroidApp.getAppContext(),
                    R.layout.tall_spinner_layout, partNames, partIds);
            partSpinner.setAdapter(partsAdapter);
            partSpinner.setSelection(0);
        } else {
            if (!curs.isClosed()) {
                curs.close();
            }

            if (db.isOpen()) {
                db.close();
            }

            dbHelper.close();
            return;
        }

        if (db.isOpen()) {
            db.close();
        }

        dbHelper.close();
    }

    /**
     * This method initializes the various data fields on the screen by loading from the assigned
     * lineItem.
     */
    private void populateFields() {
        // Nothing is filled for an empty RepairDetail.
        if (lineItem.hasDetailId()) {
            idText.setText(lineItem.getRepairId());
            newText.setText(lineItem.getNewFlag());
            // With PriTextClassify on, the action label shows the row's CLASSIFY text from
            // getClassify instead of the action.
            if (priTextClassify) {
                actionText.setText(getClassify());
            } else {
                actionText.setText(lineItem.getAction());
            }

            // selectResultByName below clears resultChanged again whenever it selects a result.
            if (getSelectedResultIndex() == -1) {
                resultChanged = true;
            }
            assetEdit.setText(lineItem.getRdAsset());
            descEdit.setText(lineItem.getDescription());
            detailsEdit.setText(lineItem.getDetails());
            qtyEdit.setText(lineItem.getQty());
            priceEdit.setText(lineItem.getCost());

            // Reselecting the saved result runs its part, details, failed, password and picture
            // checks, and may open a date/time picker or write a stamp.
            selectResultByName(lineItem.getResult());
            // In quick-button mode selectResultByName stored the button index (match position
            // minus one); toggling that button replaces it with the button's tag, the resultNames
            // position, so the message shows the right name. E.g. [" ", "Pass", "Fail"] with saved
            // "Fail": index 1, button 1, tag 2, message "Fail".
            if (resultSpinnerLayout.getVisibility() == View.GONE && getSelectedResultIndex() >= 0) {
                Button selectedBtn = quickResultButtons[getSelectedResultIndex()];
                toggleQuickResult(selectedBtn);
                highlightQuickResult(selectedBtn.getId());
                if (resultNames != null && getSelectedResultIndex() >= 0) {
                    setResultMessage(ResultDisplayMode.TEXT, resultNames[getSelectedResultIndex()], null);
                }
            }

            // A CLASSIFY value of a single space is shown as an empty field.
            if (classifyEnabled) {
                String classifyTxt = lineItem.getClassify();
                if (classifyTxt.equalsIgnoreCase(" ")) {
                    classifyTxt = "";
                }
                classifyEdit.setText(classifyTxt);
            }

            pictureTaken = false;

            // The pda id is only passed on when TrsnStore.isVersionAtLeast740 holds; otherwise an
            // empty string is used.
            String pid = "";
            if (TrsnStore.getInstance().isVersionAtLeast740()) {
                pid = lineItem.getPdaId();
            }

            // Colours the camera button by whether the required picture is still missing.
            if (isRequiredDetail(lineItem.getDetailId(), pid, "D")) {
                // Red when the description contains "*" or needsPicture is set, which
                // updatePictureState may have just done through selectResultByName above; grey
                // otherwise.
                if (lineItem.getDescription().contains("*")) {
                    cameraButton.setBackgroundResource(R.drawable.lightred_borderbody_roundedcorner);
                } else if (needsPicture) {
                    cameraButton.setBackgroundResource(R.drawable.lightred_borderbody_roundedcorner);
                } else {
                    cameraButton.setBackgroundResource(R.drawable.lightgrey_borderbody_roundedcorner);
                }
            } else {
                // When isRequiredDetail is false for type D the picture counts as taken: green
                // button, and needsPicture cleared so the save paths skip the missing image
                // dialog.
                pictureTaken = true;
                needsPicture = false;
                cameraButton.setBackgroundResource(R.drawable.lightgreen_borderbody_roundedcorner);
            }

            // Any result name starting with "signature", in any case, switches the button to the
            // signature icon; the placeholder never matches.
            signatureRequired = false;
            for (String key : resultNames) {
                if (key.toLowerCase().startsWith("signature")) {
                    signatureRequired = true;
                    break;
                }
            }
            if (signatureRequired) {
                cameraButton.setImageResource(R.drawable.ic_ic_signature);
            } else {
                cameraButton.setImageResource(R.drawable.ic_ic_photo);
            }

            // The info button shows only when the item has extra text; buildActionMenu later reads
            // this visibility.
            if (lineItem.getTextExtra().compareToIgnoreCase("") == 0) {
                infoButton.setVisibility(View.GONE);
                return;
            }
            infoButton.setVisibility(View.VISIBLE);
        }
    }

    // Shows the instruction button when instruction attachments exist for the line item.
    private void updateInstructionVisibility() {
        // Hidden first, so a previous item's instruction button never stays visible.
        instructionButton.setVisibility(View.GONE);
        if (lineItem != null && lineItem.hasDetailId()) {
            PAliasList sControls = PDroidApp.getSessionManager();
            // Shown only when placements exist, TempPic is "y" and the detail has a G or H
            // attachment; registering it lets a long press open the menu built in
            // onCreateContextMenu.
            if (sControls != null && sControls.findByScreenAndField("pDroid", "TempPic").getLabel().compareToIgnoreCase("y") == 0
                    && (RepairDetail.hasAttachment(lineItem.getDetailId(), "G")
                    || RepairDetail.hasAttachment(lineItem.getDetailId(), "H"))) {
                instructionButton.setVisibility(View.VISIBLE);
                registerForContextMenu(instructionButton);
            }
        }
    }

    /**
     * This populates all of the parts for the given category. If the category has no parts, the
     * full list of parts will be queried.
     *
     * @param part       Part category to populate the list with.
     * @param detailPart Part to select in the list.
     */
    private void loadPartsForCategory(String part, String detailPart) {
        // Parts are matched on PARTCAT ignoring case; the LEFT OUTER JOIN keeps parts whose
        // category has no TRPARTCA row.
        SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        StringBuilder statement = new StringBuilder();
        statement.append("SELECT ");
        statement.append("TRPART.ID AS _id, ");
        statement.append("TRPART.PART AS Part, ");
        statement.append("TRPARTCA.CATTYPE AS CatType ");
        statement.append("FROM TRPART ");
        statement.append("LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT ");
        statement.append(" WHERE UPPER(TRPART.PARTCAT) = UPPER(?)");

        Cursor curs = db.rawQuery(statement.toString(), new String[]{part});
        int scalar = 0;

        if (curs.moveToFirst()) {
            partNames = new String[curs.getCount()];
            partIds = new String[curs.getCount()];
            for (int i = 0; i < curs.getCount(); i++) {
                partNames[i] = curs.getString(curs.getColumnIndex("Part"));
                partIds[i] = curs.getString(curs.getColumnIndex("_id"));
                if (!curs.moveToNext()) {
                    break;
                }
            }

            if (!curs.isClosed()) {
                curs.close();
            }

            TallSpinnerAdapter partsAdapter = new TallSpinnerAdapter(PDroidApp.getAppContext(),
                    R.layout.tall_spinner_layout, partNames, partIds);
            // The stored part is looked up by name only when non-blank; otherwise the first
            // position is kept.
            if (!detailPart.trim().equals("")) {
                scalar = partsAdapter.getPosition(detailPart);
            }

            partSpinner.setAdapter(partsAdapter);
            partSpinner.setSelection(scalar, true);
            // Part visibility follows the selected part: a single part or position 0 or less uses
            // the first part's id, e.g. three parts with the stored part at position 2 use
            // partIds[2].
            if (partIds.length == 1 || scalar <= 0) {
                updatePartVisibility(partIds[0]);
            } else {
                if (Integer.toString(scalar) != null && scalar < partIds.length) {
                    updatePartVisibility(partIds[scalar]);
                }
            }

            if (db.isOpen()) {
                db.close();
            }

            dbHelper.close();
        } else {
            // Empty category: hide the part controls and fall back to loadAllParts, which still
            // refills the hidden spinner.
            partSpinner.setVisibility(View.GONE);
            morePartButton.setVisibility(View.GONE);
            if (!curs.isClosed()) {
                curs.close();
            }

            if (db.isOpen()) {
                db.close();
            }

            dbHelper.close();
            loadAllParts();
        }
    }

    private void checkPasswordParts() {
        // Runs asynchronously; until the callback arrives passPartIds keeps its earlier value
        // (null on first load), so checkPasswordPart parks its request in passwordStore.
        // loadResults starts it on every reload.
        AssetQueryTask task = new AssetQueryTask();
        task.setQueryType(AssetQueryTask.QueryType.STR_ARRAY);
        task.setColumn("ID");
        task.setListener(new ModelCallback() {
            @Override
            public void onModel(ReportData model) {
                setPassPartIds(model.getNames());
                // Replays the one parked request and removes it, so a later reload does not repeat
                // it.
                if (passwordStore.get(passwordPartKey) != null) {
                    checkPasswordPart(passwordStore.get(passwordPartKey));
                    passwordStore.remove(passwordPartKey);
                }
            }
        });
        task.setSelectionArgs(null);
        task.execute("SELECT ID FROM TRResult WHERE PassWPart = 1");
    }

    private void loadPartCategories(String detailPart) {
        // Looks up the stored part and its category, then asks PartCategory for every category of
        // the same type; each row is [name, id].
        PartRecord part = new PartRecord(PartRecord.findPartId(detailPart));
        PartCategory cats = new PartCategory(part.getPartCat());
        String[][] catRows = cats.queryCategories(cats.getCatType());

        if (catRows != null) {
            partCatNames = new String[catRows.length];
            partCatIds = new String[catRows.length];
            for (int row = 0; row < catRows.length; row++) {
                partCatNames[row] = catRows[row][0];
                partCatIds[row] = catRows[row][1];
            }

            TallSpinnerAdapter partCatAdapter = new TallSpinnerAdapter(PDroidApp.getAppContext(),
                    R.layout.tall_spinner_layout, partCatNames, partCatIds);
            int scalar = 0;

            // Preselects the part's own category unless it is blank.
            if (!cats.getPartCat().trim().equals("")) {
                scalar = partCatAdapter.getPosition(cats.getPartCat());
            }

            partCatSpinner.setAdapter(partCatAdapter);
            partCatSpinner.setSelection(scalar, true);
            // Shows category, part and more button, applies the current quantity/price mode, then
            // loads that category's parts with the stored part preselected.
            partCatSpinner.setVisibility(View.VISIBLE);
            partSpinner.setVisibility(View.VISIBLE);
            morePartButton.setVisibility(View.VISIBLE);
            updateQuantityPriceVisibility();
            loadPartsForCategory(cats.getPartCat(), detailPart);
        } else {
            // No categories: same fallback as a non-stockable part, with quantity and price
            // hidden.
            partCatSpinner.setVisibility(View.GONE);
            partSpinner.setVisibility(View.GONE);
            morePartButton.setVisibility(View.GONE);
            quantityPriceMode = QuantityPriceMode.NONE;
            updateQuantityPriceVisibility();
            loadAllParts();
        }
    }

    /**
     * This attempts navigation to another line item.
     *
     * @param up True to move to the previous line item, false for the next one.
     */
    private void navigateLineItem(boolean up) {
        // Position is the cached list index; e.g. 5 becomes 4 when moving up and 6 when moving
        // down, stored only if the move succeeds.
        int pos = PDroidApp.getCachedInt(LI_POS_KEY);
        boolean moved;
        int newPos;
        if (up) {
            // With actionFiltered the neighbour is searched by action; otherwise by
            // lastDescription within the limit page. These calls load into the static lineItem
            // itself.
            moved = actionFiltered ? lineItem.loadPreviousDetail(action, true, "")
                    : lineItem.loadPreviousDetail(lastDescription, false, limit);
            newPos = pos - 1;
        } else {
            moved = actionFiltered ? lineItem.loadNextDetail(action, true, "")
                    : lineItem.loadNextDetail(lastDescription, false, limit);
            newPos = pos + 1;
        }

        // Refresh order matters: applySettings sets quickResultButtons before loadResults uses
        // them, setLineItem reloads a fresh record, loadResults fills resultNames before
        // updateDetailEditable and populateFields read it, resetFlags clears the previous item's
        // picture and GPS state, and buildActionMenu runs once button visibilities are settled.
        if (moved && lineItem.hasDetailId()) {
            PDroidApp.putCachedValue(LI_POS_KEY, newPos);
            // Quantity and price are hidden first because updateQuantityPriceVisibility only hides
            // anything in NONE mode.
            quantityPriceMode = QuantityPriceMode.NONE;
            updateQuantityPriceVisibility();
            applySettings();
            setLineItem(lineItem.getDetailId());
            hideKeyboard();
            loadResults();
            highlightQuickResult(-1);
            updateDetailEditable();
            setPartVisibility(true);
            resetFlags();
            populateFields();
            loadPriTexts();
            loadWorkOrderDetails();
            updateInstructionVisibility();
            buildActionMenu();
            setDetailsShown(true);
        } else {
            // When no neighbour is loaded the screen leaves through clickBack, which may ask to
            // save when BackSaveW is on.
            clickBack(null);
        }
    }

    /**
     * This reloads the list of priTexts for the current action.
     */
    private void loadPriTexts() {
        // Loads rows whose ACTION is null, empty, a single space or equal to the trimmed action
        // label, ordered by PRI; the label holds the classify text when priTextClassify is on.
        AssetQueryTask task = new AssetQueryTask();
        task.setSelectionArgs(new String[]{actionText.getText().toString().trim()});
        task.setQueryType(AssetQueryTask.QueryType.STR_ARRAY);
        task.setColumn("PRITEXT");
        task.setListener(new ModelCallback() {
            @Override
            public void onModel(ReportData model) {
                // Names are shifted right behind a blank entry that stays selected, e.g. ["Low",
                // "High"] becomes [" ", "Low", "High"]; an enabled model with no rows gives just
                // [" "] and the spinner stays enabled.
                if (model.isEnabled()) {
                    priTextNames = new String[model.getNames().length + 1];
                    priTextNames[0] = " ";
                    for (int i = 1; i < priTextNames.length; i++) {
                        priTextNames[i] = model.getNames()[i - 1];
                    }
                } else {
                    priTextNames = null;
                }

                if (priTextNames != null && priTextNames.length > 0) {
                    TallSpinnerAdapter priTextAdapter = new TallSpinnerAdapter(PDroidApp.getAppContext(),
                            R.layout.tall_spinner_layout, priTextNames, priTextNames);
                    int scalar = priTextAdapter.getPosition(" ");

                    priTextSpinner.setAdapter(priTextAdapter);
                    priTextSpinner.setSelection(scalar);
                    priTextSpinner.setClickable(true);
                    priTextSpinner.setEnabled(true);
                } else {
                    // Disabled model: an empty, non-clickable spinner that is hidden only in PHYDS
                    // mode and otherwise left visible but disabled.
                    priTextNames = new String[0];
                    TallSpinnerAdapter priTextAdapter = new TallSpinnerAdapter(PDroidApp.getAppContext(),
                            R.layout.tall_spinner_layout, priTextNames, priTextNames);
                    priTextSpinner.setAdapter(priTextAdapter);
                    priTextSpinner.setClickable(false);
                    priTextSpinner.setEnabled(false);
                    if (phydsMode) {
                        priTextSpinner.setVisibility(View.GONE);
                    } else {
                        priTextSpinner.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        task.execute("SELECT PRI as _id, PRITEXT FROM PRITEXT WHERE ACTION IS NULL OR ACTION =? OR ACTION ='' OR ACTION =' ' ORDER BY PRI");
    }

    /**
     * This places a max limit of 253 characters on the details for line items.
     */
    private void limitDetailsInput() {
        // The scan and priText appends also cut text to 252 characters when it would exceed 253.
        new InputLengthLimiter().setMaxLength(detailsEdit, 253);
    }

    /**
     * This updates the part visibility on the screen based on the specified part code.
     *
     * @param partCode Code to determine visibility from.
     */
    private void updatePartVisibility(String partCode) {
        // A blank id hides quantity, SKU image and category spinner; the part spinner itself is
        // left as it is.
        if (partCode.trim().equalsIgnoreCase("")) {
            qtyLayout.setVisibility(View.GONE);
            partSkuImage.setVisibility(View.GONE);
            partCatSpinner.setVisibility(View.GONE);
        } else {
            PartRecord details = new PartRecord(partCode);

            // Stockable parts show category, part and more button; the SKU icon only when the part
            // has a SKU.
            if (details.isStockable()) {
                setPartVisibility(false);
                partSkuImage.setVisibility(!details.getSku().isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                setPartVisibility(true);
            }
        }
    }

    /**
     * This presents a confirmation dialog for adding an Inspection. If OK is pressed, the inspection
     * will be added.
     *
     * @param workOrderTypeId ID of the work order type to add.
     * @param descr           Result containing a trailing "!".
     */
    private void confirmInspectionAdd(String workOrderTypeId, String descr) {
        // Only for a loaded item; the confirmation then comes from showAddInspectionDialog.
        if (lineItem.hasDetailId()) {
            SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT TRRM2.IDDETAILS AS IDDETAILS, ");
            sqlBuilder.append("IFNULL(TRRM2.RESULT, '') AS RESULT, ");
            sqlBuilder.append("TRRM2.DESCR AS DESCR ");
            sqlBuilder.append("FROM TRRM2 ");
            sqlBuilder.append("WHERE TRRM2.IDDETAILS = ?");
            String sql = sqlBuilder.toString();
            Cursor curs = db.rawQuery(sql, new String[]{lineItem.getDetailId()});

            String descrTxt;
            boolean shouldAdd = true;
            // Prompts only when the TRRM2 row exists and its stored RESULT (null read as '')
            // differs from this result ignoring case; re-picking the already saved "!" result or a
            // missing row adds nothing.
            if (curs.moveToFirst() && descr.compareToIgnoreCase(curs.getString(curs.getColumnIndex("RESULT"))) != 0) {
                descrTxt = curs.getString(curs.getColumnIndex("DESCR"));
            } else {
                descrTxt = "";
                shouldAdd = false;
            }

            if (!curs.isClosed()) {
                curs.close();
            }

            if (db.isOpen()) {
                db.close();
            }

            dbHelper.close();

            if (shouldAdd) {
                // Quotes the text before the last "!", e.g. "Brake Test!" gives "('Brake Test')";
                // a non-empty translation of key 00200 replaces the default sentence. selectResult
                // only calls this for results ending in "!", so lastIndexOf finds one.
                String defaultMessage = "Are you sure you wish to add this inspection? ('"
                        + descr.substring(0, descr.lastIndexOf("!")) + "')";
                Translator trans = new Translator();
                showAddInspectionDialog(!trans.translate("00200").equalsIgnoreCase("")
                        ? trans.translate("00200") + " ('" + descr.substring(0, descr.lastIndexOf("!")) + "')"
                        : defaultMessage, workOrderTypeId, descrTxt);
            }
        }
    }

    /**
     * This loads a new line item from the specified ID.
     *
     * @param id String ID that corresponds to the line item to load.
     */
    private void setLineItem(String id) {
        // lineItem is always replaced, so a failed load leaves an empty detail rather than the
        // previous one.
        lineItem = new RepairDetail();
        if (id != null && !id.equalsIgnoreCase("")) {
            boolean ret = lineItem.loadDetail(id);
            // The intent extras are rewritten with the loaded id, action and lastDescr
            // (selectedAction removed), so readBundle would see the current item if these extras
            // are read again.
            getIntent().removeExtra("id");
            getIntent().removeExtra("selectedAction");
            getIntent().putExtra("id", id);
            getIntent().putExtra("action", action);
            getIntent().putExtra("lastDescr", lastDescription);
            if (!ret) {
                lineItem = new RepairDetail();
            }
        } else {
            lineItem = new RepairDetail();
        }
    }

    /**
     * This leaves this screen and returns to the ViewRepairDetailListActivity.
     */
    private void goBackToList() {
        // refreshApp runs only when the switcher's current screen is this one.
        if (ActivitySwitcher.isCurrentScreen(NavigationHistory.Screen.EDIT_REPAIRDETAIL)) {
            ActivitySwitcher.refreshApp();
        }

        // Unregisters and finishes before starting the list, which receives the repair id, action,
        // lastDescr and the PHYDS flag.
        PDroidApp.unregisterActivity(this);
        finish();
        Intent intent = new Intent(PDroidApp.getAppContext(), ViewRepairDetailListActivity.class);
        intent.putExtra("id", lineItem.getRepairId());
        intent.putExtra("action", action);
        intent.putExtra("lastDescr", lastDescription);
        if (phydsMode) {
            intent.putExtra("PHYDS", true);
        }
        startActivity(intent);
    }

    /**
     * This loads all result values into the spinner and the quick result buttons.
     */
    private void loadResults() {
        SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT IDDetails as _id, RESULTLIST FROM TRRM2 WHERE IDDetails=?",
                new String[]{lineItem.getDetailId()});

        boolean allResults = false;
        String scope = "";
        // RESULTLIST "-1" means every TRResult row; any other value is placed as-is inside IN ( ),
        // so it must be a comma-separated id list, e.g. "3,7" gives WHERE ID IN (3,7).
        if (cursor.moveToFirst()) {
            if (cursor.getString(cursor.getColumnIndex("RESULTLIST")).compareToIgnoreCase("-1") == 0) {
                allResults = true;
            } else {
                scope = cursor.getString(cursor.getColumnIndex("RESULTLIST"));
                scope.split(",");
            }
        }

        Cursor resultCursor;
        if (allResults) {
            resultCursor = db.rawQuery("SELECT ID as _id, RESULTLIST, RColor FROM TRResult ORDER BY RESULTLIST",
                    null);
        } else {
            resultCursor = db.rawQuery("SELECT ID as _id, RESULTLIST, RColor FROM TRResult WHERE ID IN ("
                    + scope + ") ORDER BY RESULTLIST", null);
        }

        // One extra slot: index 0 holds the " " placeholder, id "-1" and a blank colour, so three
        // rows give arrays of length 4 with results at 1 to 3.
        resultNames = new String[resultCursor.getCount() + 1];
        resultIds = new String[resultCursor.getCount() + 1];
        final String[] colors = new String[resultCursor.getCount() + 1];
        resultNames[0] = " ";
        resultIds[0] = "-1";
        colors[0] = " ";
        if (resultCursor.moveToFirst()) {
            int row = 0;
            do {
                // row is incremented before writing, so results land at 1 to count; the guard
                // keeps the loop from writing past the arrays.
                if (row >= resultCursor.getCount()) {
                    break;
                }
                row++;
                resultNames[row] = resultCursor.getString(resultCursor.getColumnIndex("RESULTLIST"));
                resultIds[row] = resultCursor.getString(resultCursor.getColumnIndex("_id"));
                colors[row] = resultCursor.getString(resultCursor.getColumnIndex("RColor")).trim();
            } while (resultCursor.moveToNext());
        }

        if (!resultCursor.isClosed()) {
            resultCursor.close();
        }

        int spinnerIndex = 0;
        // Exactly one real result that does not end in "!" is marked for auto-select; a "!" result
        // is left alone because selecting it asks to add an inspection.
        if (resultNames.length == 2 && resultNames[1] != null && !resultNames[1].endsWith("!")) {
            spinnerIndex = 1;
        }

        if (db.isOpen()) {
            db.close();
        }

        dbHelper.close();
        // Starts the asynchronous pass-with-part id query; its callback replays any check parked
        // while it was loading.
        checkPasswordParts();
        resultAdapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout, resultNames, resultIds);
        setResultColors(colors);
        resultAdapter.setColorHexes(colors);
        // The spinner starts on the placeholder with resultChanged cleared, so this is not treated
        // as a user pick.
        int scalar = resultAdapter.getPosition(" ");
        resultSpinner.setAdapter(resultAdapter);
        resultChanged = false;
        resultSpinner.setSelection(scalar);

        // Resets quick buttons and index, then selectResult(0): the blank result shows the details
        // field, and setFailedState("0") hides part, quantity and price controls and reloads all
        // parts.
        hideQuickResults();
        setSelectedResultIndex(-1);
        selectResult(0);
        setResultMessage(ResultDisplayMode.RESET, null, null);
        // Quick buttons are used only when ResultRadios is on and results fit, e.g. 4 buttons hold
        // up to 5 entries including the placeholder, 7 tablet buttons up to 8.
        if (resultRadiosEnabled && resultNames != null && resultNames.length <= maxResultButtons + 1) {
            int index = 0;
            for (final String resultName : resultNames) {
                // Blank names are skipped; the k-th shown button gets tag k + 1, its resultNames
                // position, e.g. [" ", "Pass", "Fail"] gives "Pass" tag 1 and "Fail" tag 2.
                if (!resultName.trim().isEmpty()) {
                    quickResultButtons[index].setText(resultName);
                    quickResultButtons[index].setVisibility(View.VISIBLE);
                    quickResultButtons[index].setTag(index + 1);
                    quickResultButtons[index].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            toggleQuickResult(view);
                            highlightQuickResult(view.getId());
                            // After toggling, the selected index holds the tag, so it indexes
                            // colors the same way as resultNames.
                            if (view.isSelected()) {
                                setResultMessage(ResultDisplayMode.TEXT, resultName,
                                        colors[getSelectedResultIndex()]);
                            }
                        }
                    });
                    index += 1;
                }
            }

            // Radio mode hides the spinner and its label; resultSpinnerLayout being GONE is how
            // other methods tell which mode is active.
            quickResultGroup.setVisibility(View.VISIBLE);
            resultSpinnerLayout.setVisibility(View.GONE);
            resultLabel.setVisibility(View.GONE);
            resultMoreText.setVisibility(View.VISIBLE);
        } else {
            quickResultGroup.setVisibility(View.GONE);
            resultSpinnerLayout.setVisibility(View.VISIBLE);
            resultLabel.setVisibility(View.VISIBLE);
            resultMoreText.setVisibility(View.GONE);
        }

        // If there is only one selectable result, select it.
        if (spinnerIndex == 1 && resultSpinnerLayout.getVisibility() == View.VISIBLE) {
            // Only in spinner mode, and with resultChanged cleared so the auto-select is not
            // treated as a user pick.
            resultChanged = false;
            resultSpinner.setSelection(spinnerIndex);
        }

        // Shows e.g. "( Min: 1 - Max: 5 )" using the translated labels when set.
        minMaxDisplay.setVisibility(hasMinMaxResults(resultNames) ? View.VISIBLE : View.GONE);
        if (minMaxDisplay.getVisibility() == View.VISIBLE) {
            minMaxDisplay.setText(String.format("( %1$s: %2$s - %3$s: %4$s )",
                    CommonHelper.getSettingOrDefault("00424", "Min"), lineItem.getMinVal(),
                    CommonHelper.getSettingOrDefault("00425", "Max"), lineItem.getMaxVal()));
        }
    }

    /**
     * Compares only result, part, quantity and details with the loaded item, ignoring case; any
     * difference makes it true.
     */
    private boolean hasChanges() {
        RepairDetail detail = new RepairDetail();
        new Translator();
        boolean ret = false;

        if (lineItem.hasDetailId()) {
            // Part from the spinner position, "" when nothing is selected.
            String newPartSelected = partSpinner.getSelectedItemPosition() >= 0
                    ? partNames[partSpinner.getSelectedItemPosition()] : "";
            String newResult = "";

            // In radio mode an index of 0 or less counts as no result, so the placeholder never
            // counts as a choice.
            if (resultSpinnerLayout.getVisibility() == View.GONE) {
                if (getSelectedResultIndex() > 0) {
                    newResult = resultNames[getSelectedResultIndex()];
                }
            } else if (resultSpinner.getSelectedItemPosition() >= 0) {
                newResult = resultNames[resultSpinner.getSelectedItemPosition()];
            }

            // With min/max shown the result becomes what a save would pick: a value within [min,
            // max] inclusive picks the first name containing "num" but not "fail", otherwise the
            // first containing both; e.g. min 1, max 5 and details "7" picks a name like "Num
            // Fail". Non-numeric details keep the chosen result.
            if (minMaxDisplay.getVisibility() == View.VISIBLE) {
                try {
                    double lineVal = Double.parseDouble(detailsEdit.getText().toString());
                    if (lineItem.hasDetailId()) {
                        if (!(lineVal < Double.parseDouble(lineItem.getMinVal()))
                                && !(lineVal > Double.parseDouble(lineItem.getMaxVal()))) {
                            for (String result : resultNames) {
                                if (result.toLowerCase().contains("num") && !result.toLowerCase().contains("fail")) {
                                    newResult = result;
                                    break;
                                }
                            }
                        } else {
                            for (String result : resultNames) {
                                if (result.toLowerCase().contains("num") && result.toLowerCase().contains("fail")) {
                                    newResult = result;
                                    break;
                                }
                            }
                        }
                    }
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }

            detail.setResult(newResult.trim());
            detail.setPart(newPartSelected.trim());
            detail.setQty(qtyEdit.getText().toString());
            detail.setDetails(detailsEdit.getText().toString());

            if (!detail.getResult().equalsIgnoreCase(lineItem.getResult())) {
                ret = true;
            }

            if (!detail.getPart().equalsIgnoreCase(lineItem.getPart())) {
                ret = true;
            }

            if (!detail.getQty().equalsIgnoreCase(lineItem.getQty())) {
                ret = true;
            }

            if (!detail.getDetails().equalsIgnoreCase(lineItem.getDetails())) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Locks orientation while open; Continue saves and then goes back, previous or next, each only
     * if the save succeeded; SAVE_COMPLETE has no branch, so only the dialog closes. Cancel only
     * unlocks.
     */
    private void showLimitsExceededDialog(final SaveAction saveAction) {
        dialogId = CommonHelper.lockOrientation(this, true, 0);
        MessageDialog md = new MessageDialog(this, "", "Result exceeds Min/Max limits. Are you sure you want to continue?");
        md.setNeutralButton(CommonHelper.getSettingOrDefault("00053", "Continue"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonHelper.lockOrientation(EditLineItemActivity.this, false, dialogId);
                        dialog.dismiss();
                        if (saveAction == SaveAction.SAVE_BACK) {
                            if (validateAndSave()) {
                                clickBack(null);
                            }
                        } else if (saveAction == SaveAction.SAVE_PREV) {
                            if (validateAndSave()) {
                                navigateLineItem(true);
                            }
                        } else if (saveAction == SaveAction.SAVE_NEXT && validateAndSave()) {
                            navigateLineItem(false);
                        }
                    }
                });
        md.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonHelper.lockOrientation(EditLineItemActivity.this, false, dialogId);
                        dialog.dismiss();
                    }
                });
        md.show();
    }

    /**
     * Returns 0 when the description is blank or its first two characters parse as an integer, -1
     * otherwise; e.g. "12 Brakes" gives 0 and "AB Brakes" gives -1.
     */
    private int parseDescNumber() {
        String descText = descEdit.getText().toString().trim();
        int ret = 0;
        if (!descText.equals("")) {
            try {
                Integer.parseInt(descText.substring(0, 2));
            } catch (NumberFormatException ex) {
                ret = -1;
            }
        }

        return ret;
    }

    /**
     * This method displays an Out of Range dialog.
     */
    private void showOutOfRangeDialog(final SaveAction saveAction) {
        dialogId = CommonHelper.lockOrientation(this, true, 0);
        // Continue with SAVE_COMPLETE just saves; previous and next first apply the image rule
        // (description containing "*" and isRequiredDetail true for type D) and show the missing
        // image dialog, otherwise save and move only if saving succeeded.
        MessageDialog md = new MessageDialog(this, "", CommonHelper.getSettingOrDefault("00426", "Value not within Min/Max thresholds"));
        md.setNeutralButton(CommonHelper.getSettingOrDefault("00053", "Continue"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String pid = "";
                        if (TrsnStore.getInstance().isVersionAtLeast740()) {
                            pid = lineItem.getPdaId();
                        }

                        if (saveAction == SaveAction.SAVE_COMPLETE) {
                            validateAndSave();
                        } else if (saveAction == SaveAction.SAVE_PREV) {
                            if (descEdit.getText().toString().contains("*")) {
                                if (isRequiredDetail(lineItem.getDetailId(), pid, "D")) {
                                    showMissingImageDialog(SaveAction.SAVE_PREV);
                                } else if (validateAndSave()) {
                                    navigateLineItem(true);
                                }
                            } else if (validateAndSave()) {
                                navigateLineItem(true);
                            }
                        } else if (saveAction == SaveAction.SAVE_NEXT) {
                            if (descEdit.getText().toString().contains("*")) {
                                if (isRequiredDetail(lineItem.getDetailId(), pid, "D")) {
                                    showMissingImageDialog(SaveAction.SAVE_NEXT);
                                } else if (validateAndSave()) {
                                    navigateLineItem(false);
                                }
                            } else if (validateAndSave()) {
                                navigateLineItem(false);
                            }
                        }
                    }
                });
        md.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonHelper.lockOrientation(EditLineItemActivity.this, false, dialogId);
                        dialog.dismiss();
                    }
                });
        md.show();
    }

    // Shows or hides the part controls depending on whether the result is a failed one.
    private void setFailedState(String failedIndicator) {
        // "1" shows the fail icon and part controls, the car row when AssignCAR or CarDate1 is on,
        // and loads the parts of the category named by the action label with the stored part
        // preselected; the priText list opens only after a user pick.
        if (failedIndicator.equalsIgnoreCase("1")) {
            failImage.setVisibility(View.VISIBLE);
            partSpinner.setVisibility(View.VISIBLE);
            morePartButton.setVisibility(View.VISIBLE);
            if (resultChanged) {
                openPriTextIfNeeded();
            }
            if (assignCarEnabled || carDateEnabled) {
                carLayout.setVisibility(View.VISIBLE);
            }
            loadPartsForCategory(actionText.getText().toString(), getDetailPart());
        } else {
            // Any other value resets to the no-failure layout: quantity and price hidden, part
            // widgets and car row gone, all parts reloaded.
            quantityPriceMode = QuantityPriceMode.NONE;
            updateQuantityPriceVisibility();
            partSkuImage.setVisibility(View.GONE);
            failImage.setVisibility(View.GONE);
            partCatSpinner.setVisibility(View.GONE);
            partSpinner.setVisibility(View.GONE);
            morePartButton.setVisibility(View.GONE);
            carLayout.setVisibility(View.GONE);
            loadAllParts();
        }
    }

    // Displays the picture selection dialog screen.
    private void showPictureDialog() {
        // Each of the slots D, 2, 3, 4 and 5 gets an empty string when isRequiredDetail is true
        // for it, otherwise the stored file name from AttachmentDao.
        pictureItems = new ArrayList<>();
        String id = lineItem.getDetailId();
        String pid = "";
        if (TrsnStore.getInstance().isVersionAtLeast740()) {
            pid = lineItem.getPdaId();
        }
        String picture1 = isRequiredDetail(id, pid, "D") ? "" : getPictureName(id, pid, "D");
        String picture2 = isRequiredDetail(id, pid, "2") ? "" : getPictureName(id, pid, "2");
        String picture3 = isRequiredDetail(id, pid, "3") ? "" : getPictureName(id, pid, "3");
        String picture4 = isRequiredDetail(id, pid, "4") ? "" : getPictureName(id, pid, "4");
        String picture5 = !isRequiredDetail(id, pid, "5") ? getPictureName(id, pid, "5") : "";
        pictureItems.add(picture1);
        pictureItems.add(picture2);
        pictureItems.add(picture3);
        pictureItems.add(picture4);
        pictureItems.add(picture5);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Remove any prior picture screen that might be currently opened.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }

        // The back stack entry lets the back key close the dialog; the user's choice returns
        // through onPictureSelected.
        transaction.addToBackStack(null);
        SelectPictureLineItem.newInstance(pictureItems, false).show(transaction, "dialog");
    }

    // Looks up the failed indicator of the result and updates the screen accordingly.
    private void applyFailedIndicator(String result) {
        // A blank result gives the no-failure layout; a null FAILEDIND counts as "0", and a result
        // with no TRResult row yields "-1", which leaves the screen untouched.
        String failedIndicator = "0";
        if (result.trim().equalsIgnoreCase("")) {
            setFailedState("0");
        } else {
            SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor curs = db.rawQuery("SELECT FAILEDIND FROM TRResult WHERE TRResult.RESULTLIST=?",
                    new String[]{result});
            if (curs.moveToFirst()) {
                if (!curs.isNull(curs.getColumnIndex("FAILEDIND"))) {
                    failedIndicator = curs.getString(curs.getColumnIndex("FAILEDIND"));
                }
            } else {
                failedIndicator = "-1";
            }

            if (!curs.isClosed()) {
                curs.close();
            }

            if (db.isOpen()) {
                db.close();
            }

            helper.close();
            if (!failedIndicator.equalsIgnoreCase("-1")) {
                setFailedState(failedIndicator);
            }
        }
    }

    // Shows the dialog for a missing mandatory image or signature.
    private void showMissingImageDialog(final SaveAction saveAction) {
        dialogId = CommonHelper.lockOrientation(this, true, 0);
        String pictureRequired = CommonHelper.getSettingOrDefault("00441", "You are missing a mandatory image for this question." +
                " Please click " +
                "CANCEL to add an image to this question or click CONTINUE to proceed without adding an image.");
        String signatureMessage = CommonHelper.getSettingOrDefault("00629", "You are missing a mandatory signature." +
                " Click CANCEL to add a signature or CONTINUE to proceed without adding a signature.");

        // Wording follows signatureRequired; Continue saves and then goes back, previous or next,
        // each only if the save succeeded, while SAVE_COMPLETE only closes the dialog.
        String resultMessage = signatureRequired ? signatureMessage : pictureRequired;

        MessageDialog aDialog = new MessageDialog(this, "", resultMessage);
        aDialog.setNeutralButton(CommonHelper.getSettingOrDefault("00053", "Continue"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                CommonHelper.lockOrientation(EditLineItemActivity.this, false, dialogId);
                dialogInterface.dismiss();
                if (saveAction == SaveAction.SAVE_BACK) {
                    if (validateAndSave()) {
                        clickBack(null);
                    }
                } else if (saveAction == SaveAction.SAVE_PREV) {
                    if (validateAndSave()) {
                        navigateLineItem(true);
                    }
                } else if (saveAction == SaveAction.SAVE_NEXT && validateAndSave()) {
                    navigateLineItem(false);
                }
            }
        });
        aDialog.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                CommonHelper.lockOrientation(EditLineItemActivity.this, false, dialogId);
                dialogInterface.dismiss();
            }
        });

        aDialog.show();
    }

    /**
     * This checks if the current detail is invalid for saving or not.
     *
     * @param pdaID ID of the assigned RepairRecord.
     * @return Value indicating whether the detail is invalid or not.
     */
    private boolean isDetailInvalid(String pdaID) {
        // Applies only to a loaded item whose line cost is neither "88" nor "88.000" and whose max
        // is none of "0", "0.00", "0.0000" as strings; min and max parse failures are ignored, and
        // it returns true only when details are not a number, e.g. max "10" and details "abc".
        if (lineItem.hasDetailId() && !lineItem.getLineCost().equalsIgnoreCase("88")
                && !lineItem.getLineCost().equalsIgnoreCase("88.000")
                && !lineItem.getMaxVal().equalsIgnoreCase("0") && !lineItem.getMaxVal().equalsIgnoreCase("0.00")
                && !lineItem.getMaxVal().equalsIgnoreCase("0.0000")) {
            try {
                Double.parseDouble(lineItem.getMinVal());
            } catch (NumberFormatException e) {
            }

            try {
                Double.parseDouble(lineItem.getMaxVal());
            } catch (NumberFormatException e) {
            }

            try {
                Double.parseDouble(detailsEdit.getText().toString());
            } catch (NumberFormatException ex) {
                return true;
            }
        }

        return false;
    }

    /**
     * This carries out result selection based on the specified position in the spinner.
     *
     * @param position Position in the spinner.
     */
    private void selectResult(int position) {
        // Positions outside the spinner are ignored.
        if (position > -1 && position < resultSpinner.getCount()) {
            resultSpinner.setSelection(position);
            String result = resultSpinner.getItemAtPosition(position).toString();
            // The id comes from idAtSafe and is only used for the password-part check.
            String resultId = resultAdapter.idAtSafe(position);
            // Every selection restores the default quantity/price mode and clears the GPS request,
            // so the previous result's state does not carry over.
            quantityPriceMode = defaultMode;
            gpsRequested = false;
            if (result != null) {
                // Results starting with "num", in any case, get a numeric input type and the
                // keyboard; all others the text input type.
                if (result.toLowerCase().startsWith("num")) {
                    detailsEdit.setInputType(143362);
                    showKeyboard();
                } else {
                    detailsEdit.setInputType(131073);
                }

                // For "!" results the name without its last "!" is looked up as a TRWOT TNAME,
                // e.g. "Brake Test!" looks up "Brake Test"; a match asks to add that inspection
                // instead of the usual checks, no match is handled like any other result.
                if (result.endsWith("!")) {
                    String workOrderTypeId = lookupWorkOrderId(result.substring(0, result.lastIndexOf("!")));
                    if (workOrderTypeId.compareToIgnoreCase("-1") != 0) {
                        confirmInspectionAdd(workOrderTypeId, result);
                    } else if (!validatePartCategory(getDetailPart(), result)) {
                        checkNoDetails(result);
                        applyFailedIndicator(result);
                        checkPasswordPart(resultId);
                        updatePictureState(result);
                    }
                } else if (!validatePartCategory(getDetailPart(), result)) {
                    checkNoDetails(result);
                    applyFailedIndicator(result);
                    checkPasswordPart(resultId);
                    updatePictureState(result);
                }

                // For non-blank results, date, time and dtime prefixes and "gps" in any case
                // disable the details entry; only the trimmed exact "GPS" sets gpsRequested.
                if (result.trim().toLowerCase().compareToIgnoreCase("") != 0) {
                    if (!result.toLowerCase().startsWith("date") && !result.toLowerCase().startsWith("time")
                            && !result.toLowerCase().startsWith("dtime") && !result.toLowerCase().equals("gps")) {
                        setInputEnabled(true);
                    } else {
                        setInputEnabled(false);
                        if (result.trim().equals("GPS")) {
                            gpsRequested = true;
                        }
                    }

                    // A GPS request during onCreate waits for onStart; otherwise date/time
                    // handling runs unless a picker is showing, and for other results
                    // handleDateTimeField only reseeds the picked values.
                    if (gpsRequested && !initializing) {
                        requestLocation(LocationType.GPS);
                    } else {
                        Dialog dialog = dateDialog;
                        if (dialog == null || dialog != null && !dialog.isShowing()) {
                            dialogShown = true;
                            handleDateTimeField(result);
                        }
                    }
                }
            }
        }
    }

    // Shows or hides the details entry depending on the NoDetails setting of the result.
    private void checkNoDetails(String result) {
        // Looks up NoDetails asynchronously; "1" hides the details row and any other value shows
        // it, while a disabled model leaves it as is. A blank result shows details at once without
        // a query.
        AssetQueryTask task = new AssetQueryTask();
        task.setQueryType(AssetQueryTask.QueryType.STR_SINGLE);
        task.setColumn("NoDetails");
        task.setListener(new ModelCallback() {
            @Override
            public void onModel(ReportData model) {
                if (model.isEnabled()) {
                    boolean show = !model.getFooter().equals("1");
                    setDetailsShown(show);
                }
            }
        });
        task.setSelectionArgs(new String[]{result});
        if (!result.trim().isEmpty()) {
            task.execute("SELECT NoDetails FROM TRRESULT WHERE TRRESULT.RESULTLIST = ?");
        } else {
            setDetailsShown(true);
        }
    }

    private void resetFlags() {
        // Call before populateFields when switching items, so the previous item's picture and GPS
        // state does not leak over.
        gpsRequested = false;
        pictureTaken = false;
        needsPicture = false;
    }

    // Loads the part categories when the detail part is stockable and a result is given.
    private boolean validatePartCategory(String detailPart, String result) {
        boolean stockable;
        // E.g. result "Fail" with a stockable stored part "P-100" loads its categories and returns
        // true; a blank result or blank (or INSPECT) part returns false without touching the
        // screen.
        if (result.trim().compareToIgnoreCase("") != 0 && !detailPart.trim().equalsIgnoreCase("")) {
            stockable = new PartRecord(PartRecord.findPartId(detailPart)).isStockable();
            if (stockable) {
                loadPartCategories(detailPart);
            }
        } else {
            stockable = false;
        }
        return stockable;
    }

    // Deselects the previously selected quick result button.
    private void highlightQuickResult(int buttonID) {
        // The first call with a real id only records it, since it equals itself; later calls clear
        // the recorded button and record the new one. E.g. tapping A then B: A is recorded, then
        // cleared when B is recorded.
        if (selectedRadioIds == null) {
            if (buttonID < 0) {
                return;
            }
            selectedRadioIds = new int[]{buttonID};
        }

        int oldRadioID = selectedRadioIds[0];
        if (buttonID == oldRadioID) {
            return;
        }

        // Clears the previous button's selected state, colour filter and text colour; -1 clears
        // without recording, so the old id stays stored.
        RadioButton radioButton = (RadioButton) findViewById(oldRadioID);
        radioButton.setSelected(false);
        radioButton.getBackground().clearColorFilter();
        radioButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        if (buttonID != -1) {
            selectedRadioIds[0] = buttonID;
        }
    }

    // Opens the priText spinner for DFO users.
    private void openPriTextIfNeeded() {
        // The store is reset before its user and company are read; only a signed-in user whose
        // company name matches a fixed code, ignoring case, gets the list opened.
        TrsnStore.getInstance().reset();
        TrsnStore store = TrsnStore.getInstance();
        if (store.getUserOn() != null && store.getCompanyN().equalsIgnoreCase("DFO")) {
            // Posted 100 ms later on the current thread's looper, so it runs after the current
            // selection handling; it clicks only if the spinner is still visible.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (priTextSpinner.getVisibility() == View.VISIBLE) {
                        priTextSpinner.performClick();
                    }
                }
            }, 100L);
        }
    }

    /**
     * This sets the part visibility based on whether the current selection has auto parts.
     *
     * @param autoPart Determines whether or not autoparts are being used.
     */
    private void setPartVisibility(boolean autoPart) {
        // With autoPart, the part spinner and more button are hidden only when the spinner result
        // is blank and no quick result is chosen; otherwise just the part spinner is shown. The
        // spinner must already have an adapter, so loadResults has to run first.
        if (autoPart) {
            if (resultSpinner.getSelectedItem().toString().trim().equals("") && getSelectedResultIndex() < 0) {
                partSpinner.setVisibility(View.GONE);
                morePartButton.setVisibility(View.GONE);
            } else {
                partSpinner.setVisibility(View.VISIBLE);
            }

            partCatSpinner.setVisibility(View.GONE);
            partSkuImage.setVisibility(View.GONE);
        } else {
            // Stockable parts show part, category and more button together.
            partSpinner.setVisibility(View.VISIBLE);
            partCatSpinner.setVisibility(View.VISIBLE);
            morePartButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This checks whether the result is one that passes with a part. If the password parts are not
     * loaded yet, the check is stored until they are.
     *
     * @param resultId ID of the result to check.
     */
    private void checkPasswordPart(String resultId) {
        // A match gives the part layout of a failed result but hides the fail icon again; no match
        // does nothing.
        String[] passPartIds = getPassPartIds();
        if (passPartIds != null) {
            for (int i = 0; i < passPartIds.length; i++) {
                if (passPartIds[i].equals(resultId)) {
                    setFailedState("1");
                    failImage.setVisibility(View.GONE);
                    return;
                }
            }
            return;
        }
        // Before the ids arrive the id is parked under passwordPartKey for the query callback to
        // replay.
        passwordStore.put(passwordPartKey, resultId);
    }

    private void readBundle(Bundle bundle) {
        // Missing strings come back null and a missing actionFiltered as false; a null id gives an
        // empty detail.
        action = bundle.getString("action");
        lastDescription = bundle.getString("lastDescr");
        actionFiltered = bundle.getBoolean("actionFiltered");
        limit = bundle.getString("limit");
        setLineItem(bundle.getString("id"));
    }

    private boolean isRequiredDetail(String id, String pid, String type) {
        new AttachmentDao();
        // Delegates to AttachmentDao.hasAttachment for the detail id, pda id and attachment type;
        // the types used here are D and 2 to 5.
        return AttachmentDao.hasAttachment(id, pid, type);
    }

    /**
     * This validates and saves the current line item.
     *
     * @return Value indicating whether or not the save was a success.
     */
    private boolean validateAndSave() {
        Translator trans = new Translator();
        boolean ret = false;

        // Without a loaded item nothing is saved and false is returned.
        if (lineItem.hasDetailId()) {
            // Part comes from the spinner position, "" when nothing is selected.
            String part = partSpinner.getSelectedItemPosition() >= 0 ? partNames[partSpinner.getSelectedItemPosition()] : "";
            String selected;

            // The result comes from the spinner when its layout is visible, otherwise from the
            // quick result index; none gives "".
            if (resultSpinnerLayout.getVisibility() == View.VISIBLE) {
                if (resultSpinner.getSelectedItemPosition() >= 0) {
                    selected = resultNames[resultSpinner.getSelectedItemPosition()];
                } else {
                    selected = "";
                }
            } else if (getSelectedResultIndex() >= 0) {
                selected = resultNames[getSelectedResultIndex()];
            } else {
                selected = "";
            }

            // With min/max shown and numeric details, the num or num-fail result is picked as in
            // hasChanges and the spinner and quick buttons are synced to it; non-numeric details
            // skip this and are reported by the checks below.
            if (minMaxDisplay.getVisibility() == View.VISIBLE) {
                try {
                    double lineVal = Double.parseDouble(detailsEdit.getText().toString());
                    String matched = null;
                    if (!(lineVal < Double.parseDouble(lineItem.getMinVal()))
                            && !(lineVal > Double.parseDouble(lineItem.getMaxVal()))) {
                        for (String result : resultNames) {
                            if (result.toLowerCase().contains("num") && !result.toLowerCase().contains("fail")) {
                                matched = result;
                                break;
                            }
                        }
                    } else {
                        for (String result : resultNames) {
                            if (result.toLowerCase().contains("num") && result.toLowerCase().contains("fail")) {
                                matched = result;
                                break;
                            }
                        }
                    }

                    if (matched != null) {
                        selected = matched;
                        selectResultByName(matched);
                        if (resultSpinnerLayout.getVisibility() == View.GONE && getSelectedResultIndex() >= 0) {
                            Button selectedButton = quickResultButtons[getSelectedResultIndex()];
                            toggleQuickResult(selectedButton);
                            highlightQuickResult(selectedButton.getId());
                            if (resultNames != null && getSelectedResultIndex() >= 0) {
                                setResultMessage(ResultDisplayMode.TEXT, resultNames[getSelectedResultIndex()], null);
                            }
                        }
                    }
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }

            // Numeric results need non-blank details that parse as a double (e.g. "12,5" fails),
            // and blank details are rejected only for mandatory results; other results are
            // rejected only when blank and mandatory. Messages come from keys 00204 and 00032 with
            // English fallbacks.
            boolean validateFields = true;
            if (selected.toLowerCase().startsWith("num")) {
                if (detailsEdit.getText().toString().trim().compareToIgnoreCase("") != 0) {
                    try {
                        Double.parseDouble(detailsEdit.getText().toString());
                    } catch (NumberFormatException ex) {
                        String message = trans.translate("00204");
                        showMessage(message.equalsIgnoreCase("") ? "ERROR: Value must be numeric." : message);
                        validateFields = false;
                    }
                } else if (isMandatory(selected.trim())) {
                    String numMessage = trans.translate("00204");
                    showMessage(numMessage.equalsIgnoreCase("") ? "ERROR: Please enter a numeric value." : numMessage);
                    validateFields = false;
                }
            } else if (detailsEdit.getText().toString().trim().compareToIgnoreCase("") == 0
                    && isMandatory(selected.trim())) {
                String detailMessage = trans.translate("00032");
                showMessage(detailMessage.equalsIgnoreCase("") ? "Detail value must be entered." : detailMessage);
                validateFields = false;
            }

            // Widgets are copied to lineItem only after validation, stamped with the current user
            // and one Date for the result date (app date pattern) and time (HH:mm:ss).
            if (validateFields) {
                DateFormat df = new SimpleDateFormat(CommonHelper.getDateFormatPattern());
                Date curDate = new Date();

                lineItem.setEmpId(PDroidApp.getCurrentUserId());
                lineItem.setResult(selected.trim());
                lineItem.setPart(part.trim());
                lineItem.setQty(qtyEdit.getText().toString());
                if (classifyEnabled) {
                    lineItem.setClassify(classifyEdit.getText().toString());
                }
                // AssignCAR writes both car employee and date; CarDate1 alone writes only the
                // date.
                if (assignCarEnabled) {
                    lineItem.setCarEmpId(carId);
                    lineItem.setCarDate(carDate);
                } else if (carDateEnabled) {
                    lineItem.setCarDate(carDate);
                }
                lineItem.setCost(priceEdit.getText().toString());
                lineItem.setDescription(descEdit.getText().toString());
                lineItem.setDetails(detailsEdit.getText().toString());
                lineItem.setResultDate(df.format(curDate));
                DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                lineItem.setResultTime(timeFormat.format(curDate));

                // Items not flagged "y" become "M" and their repair record is marked modified; "y"
                // items keep their flag.
                if (lineItem.getNewFlag().trim().compareToIgnoreCase("y") != 0) {
                    lineItem.setNewFlag("M");
                    RepairRecord.markAsModified(lineItem.getRepairId());
                }

                // execute followed by get() waits for doInBackground, so the return value reflects
                // the write; onPostExecute runs afterwards on the main thread and shows any
                // failure message. An interrupted or failed wait leaves taskRet as a freshly built
                // OperationResult.
                SaveLineItemTask saveTask = new SaveLineItemTask(lineItem);
                OperationResult taskRet = new OperationResult();
                try {
                    taskRet = saveTask.execute(new String[0]).get();
                } catch (InterruptedException | ExecutionException ex) {
                }

                ret = taskRet.isSuccess();
            }
        }

        return ret;
    }

    // Updates the camera button depending on whether the result needs a picture.
    private void updatePictureState(String result) {
        // Needspic is read only when TrsnStore.isVersionAbove706 holds; a null column counts as
        // "0", a missing row or older version stays "-1" and leaves the button as it is.
        String settingVal = "-1";
        if (TrsnStore.getInstance().isVersionAbove706()) {
            SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor curs = db.rawQuery("SELECT * FROM TRResult WHERE TRResult.RESULTLIST=?",
                    new String[]{result});

            if (curs.moveToFirst()) {
                if (curs.isNull(curs.getColumnIndex("Needspic"))) {
                    settingVal = "0";
                } else {
                    settingVal = curs.getString(curs.getColumnIndex("Needspic"));
                }
            }

            if (!curs.isClosed()) {
                curs.close();
            }

            if (db.isOpen()) {
                db.close();
            }

            helper.close();
        }

        // needsPicture is cleared first, so only "1" sets it; once a picture is taken or a
        // signature is required the colour is kept.
        needsPicture = false;

        if (!pictureTaken && !signatureRequired) {
            if (settingVal.equalsIgnoreCase("0")) {
                needsPicture = false;
                cameraButton.setBackgroundResource(R.drawable.lightgrey_borderbody_roundedcorner);
            } else if (settingVal.equalsIgnoreCase("1")) {
                needsPicture = true;
                cameraButton.setBackgroundResource(R.drawable.lightred_borderbody_roundedcorner);
            }
        }
    }

    // Hides header items based on placements.
    private void hideHeaderButtons() {
        // Each placement set to "y" hides the header menu, home button or back arrow; onCreate
        // calls this only in PHYDS mode.
        PAliasList tControls = PDroidApp.getSessionManager();

        if (tControls != null) {
            Placement shutItem = tControls.findByScreenAndField("All", "HideShutButton");
            if (shutItem != null && shutItem.getLabel().compareToIgnoreCase("y") == 0) {
                ((HeaderLayout) findViewById(R.id.rmain_menuheader)).setVisibility(View.GONE);
            }

            Placement homeItem = tControls.findByScreenAndField("All", "HideHomeButton");
            if (homeItem != null && homeItem.getLabel().compareToIgnoreCase("y") == 0) {
                homeButton.setVisibility(View.GONE);
            }

            Placement arrowItem = tControls.findByScreenAndField("All", "HideBackArrow");
            if (arrowItem != null && arrowItem.getLabel().compareToIgnoreCase("y") == 0) {
                backButton.setVisibility(View.GONE);
            }
        }
    }

    // Writes the picked or current date and time into the details field.
    @SuppressLint("SimpleDateFormat")
    private void setDateTime(DateTimeType type) {
        // Clearing dateDialog lets the next selection open a picker again.
        dateDialog = null;
        SimpleDateFormat sdf = new SimpleDateFormat(CommonHelper.getDateFormatPattern());

        // DATE and DATESTAMP set the day and print the app date pattern; DATETIME and DTIMESTAMP
        // also set hour and minute and add " HH:mm:ss"; TIME and TIMESTAMP only change hour and
        // minute. Unset fields keep the calendar's creation values, so picking 14:05 prints 14:05
        // with the creation second.
        switch (type) {
            case DATE:
            case DATESTAMP:
                dateCalendar.set(pickedYear, pickedMonth, pickedDay);
                break;
            case DATETIME:
            case DTIMESTAMP:
                sdf = new SimpleDateFormat(CommonHelper.getDateFormatPattern() + " HH:mm:ss");
                dateCalendar.set(pickedYear, pickedMonth, pickedDay, pickedHour, pickedMinute);
                break;
            case TIME:
            case TIMESTAMP:
                sdf = new SimpleDateFormat("HH:mm:ss");
                dateCalendar.set(Calendar.HOUR_OF_DAY, pickedHour);
                dateCalendar.set(Calendar.MINUTE, pickedMinute);
                break;
            default:
                break;
        }

        // The details text is replaced, then details and priText are disabled so the value stays
        // as written.
        detailsEdit.setText(sdf.format(dateCalendar.getTime()));
        detailsEdit.setEnabled(false);
        priTextSpinner.setEnabled(false);
    }

    // Checks the camera or location permission and explains it to the user if it is missing.
    private void requestPermission(int requestCode, final PermissionHelper.PermissionCallback callback) {
        final PermissionHelper helper = new PermissionHelper(this);
        String permission = null;
        String description;
        boolean unknownRequest;

        // Only the camera and location codes are handled; each gets a settings-translated
        // explanation.
        if (requestCode == REQUEST_CAMERA) {
            description = CommonHelper.getSettingOrDefault("00401", "Bratenix requires access to" +
                    " your device camera in order to attach pictures to inspections.");
            permission = "android.permission.CAMERA";
            unknownRequest = false;
        } else if (requestCode == REQUEST_LOCATION) {
            description = CommonHelper.getSettingOrDefault("00405", "Bratenix requires access to" +
                    " your device location order to update GPS coordinates.");
            permission = "android.permission.ACCESS_FINE_LOCATION";
            unknownRequest = false;
        } else {
            description = null;
            unknownRequest = true;
        }

        if (!unknownRequest) {
            // When the check reports a missing permission on API 23 or later, the callback gets
            // false at once and the explanation's OK asks the system, whose answer arrives in
            // onRequestPermissionsResult. Otherwise, including API below 23, permissionGranted is
            // set and the callback gets true.
            if (!helper.checkPermission(permission, requestCode) && CommonHelper.getSdkVersion() >= 23) {
                callback.onResult(false);
                MessageDialog dialog = new MessageDialog(this, "", description);
                dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                helper.requestPermission();
                            }
                        });
                dialog.getDialog().show();
            } else {
                permissionGranted = true;
                callback.onResult(true);
            }
        }
    }

    private void requestLocation(LocationType type) {
        // Only GPS is handled; once permission is granted the position is written into the
        // details.
        switch (type) {
            case GPS:
                requestPermission(REQUEST_LOCATION, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onResult(boolean accepted) {
                        if (accepted) {
                            fetchLocationForDetails();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    // Checks if the given result is mandatory.
    private boolean isMandatory(String result) {
        // True only when a TRResult row with exactly this RESULTLIST exists and its MANDATORY
        // equals "1" ignoring case; unknown names count as optional.
        SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean ret = true;

        Cursor cursor = db.rawQuery("SELECT TRResult.RESULTLIST, TRResult.MANDATORY FROM TRResult " +
                "WHERE TRResult.RESULTLIST=?", new String[]{result});
        if (!cursor.moveToFirst()
                || cursor.getString(cursor.getColumnIndex("MANDATORY")).compareToIgnoreCase("1") != 0) {
            ret = false;
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        if (db.isOpen()) {
            db.close();
        }

        dbHelper.close();

        return ret;
    }

    /**
     * This selects the part in the spinner identified by the specified part name.
     *
     * @param partName Name to select from the spinner.
     */
    private void selectPartByName(String partName) {
        // Stored names are trimmed but the argument is not; the first case-insensitive match wins
        // and no match leaves the selection unchanged.
        for (int row = 0; row < partNames.length; row++) {
            if (partNames[row].trim().equalsIgnoreCase(partName)) {
                partSpinner.setSelection(row, true);
                break;
            }
        }
    }

    private void clearFields() {
        // The classify field is only cleared when it is enabled.
        assetEdit.setText("");
        descEdit.setText("");
        detailsEdit.setText("");
        if (classifyEnabled) {
            classifyEdit.setText("");
        }
    }

    private void setPassPartIds(String[] data) {
        passPartIds = data;
    }

    // Asks the user to confirm replication of the line item and replicates it.
    private void showReplicateDialog(String message, final String currentId) {
        // OK reloads the source item by currentId and copies it with
        // insertDetail(editDescEnabled), which returns the new id or "-1"; an unloadable source or
        // "-1" shows the 00517 error.
        dialogId = CommonHelper.lockOrientation(this, true, 0);
        MessageDialog md = new MessageDialog(this, "", message);
        md.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CommonHelper.lockOrientation(EditLineItemActivity.this, false, dialogId);
                        RepairDetail detail = new RepairDetail();
                        detail.loadDetail(currentId);
                        if (detail.hasDetailId()) {
                            String newDetailID = detail.insertDetail(editDescEnabled);

                            if (newDetailID.equalsIgnoreCase("-1")) {
                                showMessage(CommonHelper.getSettingOrDefault("00517", "ERROR: Unable to replicate line item."));
                            } else {
                                detail.loadDetail(newDetailID);

                                // The screen switches to the copy only if it loads; the centred
                                // toast is shown either way.
                                if (detail.hasDetailId()) {
                                    setLineItem(detail.getDetailId());
                                    loadResults();
                                    updateDetailEditable();
                                    populateFields();
                                    loadPriTexts();
                                    loadWorkOrderDetails();
                                    updateInstructionVisibility();
                                }

                                View toastLayout = getLayoutInflater().inflate(R.layout.replicate_toast_layout, null);
                                ((TextView) toastLayout.findViewById(R.id.text))
                                        .setText(CommonHelper.getSettingOrDefault("00516", "Successfully replicated!"));

                                Toast toast = new Toast(EditLineItemActivity.this);
                                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.setView(toastLayout);
                                toast.show();
                            }
                        } else {
                            showMessage(CommonHelper.getSettingOrDefault("00517", "ERROR: Unable to replicate line item."));
                        }
                    }
                });
        md.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CommonHelper.lockOrientation(EditLineItemActivity.this, false, dialogId);
                    }
                });
        md.show();
    }

    /**
     * This toggles the selection of a quick result button and selects its result.
     *
     * @param selectedRadioButton Quick result button that was pressed.
     */
    private void toggleQuickResult(View selectedRadioButton) {
        // Tapping an already selected button deselects it.
        RadioButton radioButton = (RadioButton) selectedRadioButton;

        radioButton.setSelected(!radioButton.isSelected());

        if (radioButton.isSelected()) {
            // The tag is the resultNames position, which is also the spinner position, so
            // selectResult sees the same result; an untagged button keeps the previous index.
            if (radioButton.getTag() != null) {
                setSelectedResultIndex((Integer) radioButton.getTag());
            }
            int position = getSelectedResultIndex();

            selectResult(position);
            resultChanged = true;

            // The colour string is parsed by DrawableUtils.parseIntTriple into red, green and blue
            // for the background with primary text colour; a missing or unparseable colour keeps
            // the inverse background and accent text and the error is logged.
            String resultColorValue = getResultColor(position);

            int bgColor = ContextCompat.getColor(this, R.color.button_inverse);
            int textColor = ContextCompat.getColor(this, R.color.colorAccent);

            if (resultColorValue != null && !resultColorValue.isEmpty()) {
                try {
                    int[] rgb = DrawableUtils.parseIntTriple(resultColorValue);
                    bgColor = Color.rgb(rgb[0], rgb[1], rgb[2]);
                    textColor = ContextCompat.getColor(this, R.color.colorPrimary);
                } catch (NumberFormatException ex) {
                    Log.e("ERROR", ex.getMessage());
                }
            }

            if (CommonHelper.getSdkVersion() < 21) {
                radioButton.getBackground().setColorFilter(bgColor, PorterDuff.Mode.SRC);
            } else {
                radioButton.getBackground().setColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP);
            }
            radioButton.setTextColor(textColor);
        } else {
            // Deselecting sets the index to -1 and selectResult(0) returns the screen to the blank
            // result, then clears the tint and hides the message.
            setSelectedResultIndex(-1);
            selectResult(0);
            radioButton.getBackground().clearColorFilter();
            radioButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            setResultMessage(ResultDisplayMode.RESET, null, null);
        }
    }

    private void createActionMenu() {
        // Builds a fixed menu whose labels use translations with English fallbacks;
        // buildActionMenu builds one that follows the visible buttons instead.
        Translator trans = new Translator();

        actionMenu = new ActionDialog(this, 1);
        actionMenu.addItem(new ActionMenuItem(MENU_SAVE, trans.translate("00267")
                .equalsIgnoreCase("") ? "Save" : trans.translate("00267"),
                getResources().getDrawable(R.drawable.save)));
        actionMenu.addItem(new ActionMenuItem(MENU_SAVE_PREV,
                trans.translate("00276").equalsIgnoreCase("") ? "Save & Previous" : trans.translate("00276"),
                getResources().getDrawable(R.drawable.saveback)));
        actionMenu.addItem(new ActionMenuItem(MENU_SAVE_NEXT,
                trans.translate("00277").equalsIgnoreCase("") ? "Save & Next" : trans.translate("00277"),
                getResources().getDrawable(R.drawable.saveforward)));
        actionMenu.addItem(new ActionMenuItem(MENU_REPLICATE,
                trans.translate("00124").equalsIgnoreCase("") ? "Replicate" : trans.translate("00124"),
                getResources().getDrawable(R.drawable.replicate)));
        actionMenu.addItem(new ActionMenuItem(MENU_SPACER, " ", null));
        actionMenu.addItem(new ActionMenuItem(MENU_LOGOUT, trans.translate("00270")
                .equalsIgnoreCase("") ? "Logout" : trans.translate("00270"),
                getResources().getDrawable(R.drawable.exit), Color.RED));

        // Routes save, save-next, save-previous and replicate to the same handlers as the buttons;
        // logout opens the header's logout prompt.
        actionMenu.setActionListener(new ActionDialog.ActionListener() {
            @Override
            public void onItemClick(ActionDialog dialog, int position, int menuID) {
                switch (menuID) {
                    case MENU_SAVE:
                        clickSave(null);
                        break;
                    case MENU_SAVE_NEXT:
                        saveChangesNext(null);
                        break;
                    case MENU_SAVE_PREV:
                        saveChangesPrev(null);
                        break;
                    case MENU_REPLICATE:
                        clickReplicate(null);
                        break;
                    case MENU_LOGOUT:
                        ((HeaderLayout) findViewById(R.id.rmain_menuheader))
                                .showLogoutPrompt(EditLineItemActivity.this);
                        break;
                    default:
                        break;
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
     * This method selects the appropriate result by its String value.
     *
     * @param result Result value to select.
     */
    private void selectResultByName(String result) {
        boolean hasResults = false;
        // Details and priText are re-enabled first, lifting any lock left by a previous date, time
        // or GPS result.
        detailsEdit.setEnabled(true);
        priTextSpinner.setEnabled(true);

        if (result.trim().compareToIgnoreCase("") != 0) {
            // Finds the first trimmed, case-insensitive match; resultChanged is cleared before
            // performItemClick so this is not a user pick, and radio mode stores i - 1, the index
            // of the button showing that name.
            for (int i = 0; i < resultNames.length; i++) {
                if (resultNames[i].trim().equalsIgnoreCase(result)) {
                    hasResults = true;

                    resultSpinner.setSelection(i);
                    View vw = resultSpinner.getChildAt(i);
                    long id = resultSpinner.getAdapter().getItemId(i);
                    resultChanged = false;
                    resultSpinner.performItemClick(vw, i, id);
                    if (resultSpinnerLayout.getVisibility() == View.GONE) {
                        setSelectedResultIndex(i - 1);
                    }

                    // GPS skips the checks, and a stockable stored part lets validatePartCategory
                    // take over instead.
                    if (!result.trim().equals("GPS") && !validatePartCategory(getDetailPart(), result)) {
                        checkNoDetails(result);
                        applyFailedIndicator(result);
                        checkPasswordPart(resultIds[i]);
                        updatePictureState(result);
                    }

                    break;
                }
            }
        } else if (resultNames.length == 2 && resultNames[1] != null && !resultNames[1].endsWith("!")) {
            hasResults = true;
            resultSpinner.setSelection(1);
            View vw = resultSpinner.getChildAt(1);
            long id = resultSpinner.getAdapter().getItemId(1);
            resultChanged = false;
            resultSpinner.performItemClick(vw, 1, id);
            result = resultNames[resultSpinner.getSelectedItemPosition()];
            if (resultSpinnerLayout.getVisibility() == View.GONE) {
                result = resultNames[1];
                setSelectedResultIndex(0);
            }

            if (!validatePartCategory(getDetailPart(), result)) {
                applyFailedIndicator(result);
                updatePictureState(result);
            }
        }

        // No match only reloads all parts; no date/time handling follows.
        if (!hasResults) {
            loadAllParts();
        } else {
            // Disable the details field if date/time/gps results have been selected.
            if (!result.toLowerCase().startsWith("date") && !result.toLowerCase().startsWith("time")
                    && !result.toLowerCase().startsWith("dtime") && !result.trim().equals("GPS")) {
                detailsEdit.setEnabled(true);
                priTextSpinner.setEnabled(true);
            } else {
                setInputEnabled(false);

                if (result.trim().equals("GPS")) {
                    gpsRequested = true;
                }
            }

            // handleDateTimeField runs for every matched non-GPS result, so a saved date or time
            // result may open its picker, or a stamp result write the current moment, while the
            // item loads.
            if (!gpsRequested) {
                handleDateTimeField(result);
            }
        }

        // Only "num" results switch to the numeric input type here; others keep their current
        // type.
        if (result.trim().compareToIgnoreCase("") != 0 && result.trim().toLowerCase().startsWith("num")) {
            detailsEdit.setInputType(143362);
        }
    }

    // Builds the action menu from the currently visible buttons.
    private void buildActionMenu() {
        // Eight slots; info, instruction, asset-info, save and replicate items follow those
        // buttons' current visibility, so call this after they are settled, while add details,
        // save-previous and save-next are always added.
        MenuBuildTask task = new MenuBuildTask(this);
        task.allocateItems(8);

        if (isVisible(infoButton)) {
            task.addItem(MENU_INFO, R.drawable.ic_ic_info_white, "Additional Info", "00227");
        }

        if (isVisible(instructionButton)) {
            task.addItem(MENU_INSTRUCTION, R.drawable.ic_ic_info_green, "Instruction", "");
        }

        task.addItem(MENU_ADD_DETAILS, R.drawable.ic_ic_add_blue, "Additional Details", "00198");

        if (isVisible(assetInfoButton)) {
            task.addItem(MENU_ASSET_INFO, R.drawable.ic_ic_add_yelllow, "Asset Info", "00281");
        }

        if (isVisible(saveButton)) {
            task.addItem(MENU_SAVE, R.drawable.ic_ic_save, "Save", "00267");
        }

        task.addItem(MENU_SAVE_PREV, R.drawable.ic_ic_save_back, "Save & Previous", "00276");
        task.addItem(MENU_SAVE_NEXT, R.drawable.ic_ic_save_next, "Save & Next", "00277");

        if (isVisible(replicateButton)) {
            task.addItem(MENU_REPLICATE, R.drawable.ic_ic_copy, "Replicate", "00124");
        }

        task.addItemId(MENU_SPACER);
        task.addSeparatorId(MENU_LOGOUT);

        // Executes the task and waits for it with get(); the returned ActionDialog replaces
        // actionMenu.
        task.execute(new Void[0]);

        try {
            actionMenu = task.get();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }

        actionMenu.setActionListener(new ActionDialog.ActionListener() {
            @Override
            public void onItemClick(ActionDialog dialog, int position, int menuID) {
                // MENU_LOGOUT opens the logout prompt; every other id goes to the same handler as
                // its button.
                if (menuID != MENU_LOGOUT) {
                    switch (menuID) {
                        case MENU_SAVE:
                            clickSave(null);
                            break;
                        case MENU_SAVE_NEXT:
                            saveChangesNext(null);
                            break;
                        case MENU_SAVE_PREV:
                            saveChangesPrev(null);
                            break;
                        case MENU_REPLICATE:
                            clickReplicate(null);
                            break;
                        case MENU_INFO:
                            clickTRRM3Info(null);
                            break;
                        case MENU_INSTRUCTION:
                            clickViewPDFInstruction(null);
                            break;
                        case MENU_ADD_DETAILS:
                            clickTRRM3Add(null);
                            break;
                        case MENU_ASSET_INFO:
                            clickTRRM3SAdd(null);
                            break;
                        default:
                            break;
                    }
                } else {
                    ((HeaderLayout) findViewById(R.id.rmain_menuheader))
                            .showLogoutPrompt(EditLineItemActivity.this);
                }
            }
        });
    }

    // Asks the user to confirm adding an inspection, then saves and adds it.
    private void showAddInspectionDialog(String message, final String workOrderTypeId, final String descr) {
        // OK saves the current item first without checking the outcome, then InspectionSaveTask
        // adds the inspection with the TRWOT id, repair id, asset text and description; its
        // callback recomputes the page with loadDescriptionPage before moving to the next item.
        // Cancel only closes.
        if (lineItem.hasDetailId()) {
            dialogId = CommonHelper.lockOrientation(this, true, 0);
            MessageDialog md = new MessageDialog(this, "", message);
            md.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            CommonHelper.lockOrientation(EditLineItemActivity.this, false, dialogId);
                            validateAndSave();
                            new InspectionSaveTask(EditLineItemActivity.this, EditLineItemActivity.this,
                                    workOrderTypeId, lineItem.getRepairId(), assetEdit.getText().toString(), true,
                                    descr, new InspectionSaveTask.InspectionCallback() {
                                @Override
                                public void onInspectionSaved() {
                                    loadDescriptionPage();
                                    navigateLineItem(false);
                                }
                            }).execute(new String[0]);
                        }
                    });
            md.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            CommonHelper.lockOrientation(EditLineItemActivity.this, false, dialogId);
                        }
                    });
            md.show();
        }
    }

    // Checks whether the Min/Max range should be shown for the results.
    private boolean hasMinMaxResults(String[] results) {
        Double minValue;
        Double maxValue;
        // Both limits must parse, otherwise no min/max display.
        try {
            minValue = Double.parseDouble(lineItem.getMinVal());
            maxValue = Double.parseDouble(lineItem.getMaxVal());
        } catch (NumberFormatException ex) {
            return false;
        }

        // A line cost or max starting with "-77" or "-88" turns the display off, as do both limits
        // "0.00" and min >= max; otherwise any result starting with "num" turns it on, e.g. min
        // "1", max "5" with results " ", "Num" gives true, min "5", max "5" gives false.
        if (!lineItem.getLineCost().startsWith("-77") && !lineItem.getLineCost().startsWith("-88")
                && !lineItem.getMaxVal().startsWith("-77") && !lineItem.getMaxVal().startsWith("-88")) {
            if (lineItem.getMaxVal().equalsIgnoreCase("0.00") && lineItem.getMinVal().equalsIgnoreCase("0.00")) {
                return false;
            }
            if (minValue >= maxValue) {
                return false;
            }
            for (String result : results) {
                if (result.toLowerCase().startsWith("num")) {
                    return true;
                }
            }
        }
        return false;
    }

    // Displays the date and time picker dialog.
    private void showDateTimePicker(final DateTimeType dtype) {
        // DATE shows only the date, TIME only the time and DATETIME both; stamp types never come
        // here.
        View view = getLayoutInflater().inflate(R.layout.date_time_dialog, null);
        TimePicker timePicker = (TimePicker) view.findViewById(R.id.tp_dialog);
        DatePicker datePicker = (DatePicker) view.findViewById(R.id.dp_dialog);

        MessageDialog dialog = new MessageDialog(this, view, R.style.PickerDialog);
        if (dtype.equals(DateTimeType.DATETIME) || dtype.equals(DateTimeType.DATE)) {
            if (dtype.equals(DateTimeType.DATE)) {
                timePicker.setVisibility(View.GONE);
            }
            // The date picker starts at the picked values and writes changes back into them; Set
            // writes the value through setDateTime, Cancel closes without changing the details
            // text.
            datePicker.init(pickedYear, pickedMonth, pickedDay, new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    pickedDay = dayOfMonth;
                    pickedMonth = monthOfYear;
                    pickedYear = year;
                }
            });
        } else if (dtype.equals(DateTimeType.TIME)) {
            datePicker.setVisibility(View.GONE);
        }

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                pickedHour = hourOfDay;
                pickedMinute = minute;
            }
        });

        dialog.setNeutralButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setDateTime(dtype);
            }
        });

        dialog.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Kept in dateDialog so selectResult will not stack a second picker; details and priText
        // are disabled while it is up.
        dateDialog = dialog.getDialog();
        dateDialog.show();
        detailsEdit.setEnabled(false);
        priTextSpinner.setEnabled(false);
    }

    // Opens a picker or stamps the current date/time for date and time results.
    private void handleDateTimeField(String result) {
        // Seeded with now, so stamps record the current moment and pickers start at today.
        dateCalendar = Calendar.getInstance();
        pickedYear = dateCalendar.get(Calendar.YEAR);
        pickedMonth = dateCalendar.get(Calendar.MONTH);
        pickedDay = dateCalendar.get(Calendar.DAY_OF_MONTH);
        pickedHour = dateCalendar.get(Calendar.HOUR_OF_DAY);
        pickedMinute = dateCalendar.get(Calendar.MINUTE);
        // Spaces are removed before matching: "Date Time" opens the DATETIME picker, "DateStamp"
        // is stamped, other date names open DATE, "TimeStamp" is stamped, other time names open
        // TIME, and "dtimestamp" is stamped. Any other name, e.g. "DTime" or "GPS", only reseeds
        // the picked values.
        String type = result.replace(" ", "");
        if (type.toLowerCase().startsWith("date")) {
            if (type.equalsIgnoreCase("DateTime")) {
                dateTimeType = DateTimeType.DATETIME;
                showDateTimePicker(dateTimeType);
            } else if (type.equalsIgnoreCase("DateStamp")) {
                dateTimeType = DateTimeType.DATESTAMP;
                setDateTime(dateTimeType);
            } else {
                dateTimeType = DateTimeType.DATE;
                showDateTimePicker(dateTimeType);
            }
        } else if (type.toLowerCase().startsWith("time")) {
            if (type.toLowerCase().equalsIgnoreCase("TimeStamp")) {
                dateTimeType = DateTimeType.TIMESTAMP;
                setDateTime(dateTimeType);
            } else {
                dateTimeType = DateTimeType.TIME;
                showDateTimePicker(dateTimeType);
            }
        } else if (type.equalsIgnoreCase("dtimestamp")) {
            dateTimeType = DateTimeType.DTIMESTAMP;
            setDateTime(dateTimeType);
        }
    }

    // Focuses the details field and shows the soft keyboard.
    private void showKeyboard() {
        // Puts the caret at the end before showing the keyboard.
        detailsEdit.requestFocus();
        detailsEdit.setSelection(detailsEdit.getText().length());
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(detailsEdit, 0);
        }
    }

    // Locks the details field when one of the results ends with "-".
    private void updateDetailEditable() {
        // Any result ending in "-" locks the details field against focus and hides the priText
        // spinner for the whole item; otherwise both are restored.
        boolean locked = false;
        for (int i = 0; i < resultNames.length; i++) {
            if (resultNames[i].endsWith("-")) {
                locked = true;
                break;
            }
        }

        if (locked) {
            detailsEdit.setFocusable(false);
            detailsEdit.setFocusableInTouchMode(false);
            priTextSpinner.setVisibility(View.GONE);
        } else {
            detailsEdit.setFocusable(true);
            detailsEdit.setFocusableInTouchMode(true);
            priTextSpinner.setVisibility(View.VISIBLE);
        }
    }

    // Tells the user that a permission was denied and offers the app settings.
    private void showPermissionDenied(String message) {
        // "Allow Access" opens the system details page for this app's package, where the
        // permission can be granted by hand.
        MessageDialog dialog = new MessageDialog(this, CommonHelper.getSettingOrDefault("00533", "Permission Denied"), message);
        dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00532", "Allow Access"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        });
        dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.getDialog().show();
    }

    private void bindViews() {
        // Each view is looked up only while its field is null, so repeated calls keep the existing
        // references.
        if (assetEdit == null) {
            assetEdit = (EditText) findViewById(R.id.editELIAsset);
        }
        if (descEdit == null) {
            descEdit = (EditText) findViewById(R.id.editELIDesc);
        }
        if (buttonsLayout == null) {
            buttonsLayout = (LinearLayout) findViewById(R.id.LL_buttonsDetails);
        }
        if (detailsEdit == null) {
            detailsEdit = (EditText) findViewById(R.id.editELIDetails);
        }
        if (qtyEdit == null) {
            qtyEdit = (EditText) findViewById(R.id.editELIQty);
        }
        if (priceEdit == null) {
            priceEdit = (EditText) findViewById(R.id.editELIPrice);
        }
        if (priceLabel == null) {
            priceLabel = (TextView) findViewById(R.id.textELIPrice);
        }
        if (idText == null) {
            idText = (TextView) findViewById(R.id.textELIID);
        }
        if (newText == null) {
            newText = (TextView) findViewById(R.id.textELINew);
        }
        if (actionText == null) {
            actionText = (TextView) findViewById(R.id.textELIAction);
        }
        if (assetLabelText == null) {
            assetLabelText = (TextView) findViewById(R.id.textELIAIAssetLabelCode);
        }
        if (woDescText == null) {
            woDescText = (TextView) findViewById(R.id.textELIWODesc);
        }
        if (woNumTaskText == null) {
            woNumTaskText = (TextView) findViewById(R.id.textELIWONumTask);
        }
        if (inspectorText == null) {
            inspectorText = (TextView) findViewById(R.id.textELIWOInspector);
        }
        if (resultSpinner == null) {
            resultSpinner = (Spinner) findViewById(R.id.spinnerELIResult);
        }
        if (partCatSpinner == null) {
            partCatSpinner = (Spinner) findViewById(R.id.spinnerELIPartCat);
        }
        if (partSpinner == null) {
            partSpinner = (Spinner) findViewById(R.id.spinnerELIPart);
        }
        if (priTextSpinner == null) {
            priTextSpinner = (Spinner) findViewById(R.id.spinnerELIPriText);
        }
        if (morePartButton == null) {
            morePartButton = (ImageView) findViewById(R.id.buttonMorePart);
        }
        if (qtyLayout == null) {
            qtyLayout = (LinearLayout) findViewById(R.id.linearLayoutELIQty);
        }
        if (infoButton == null) {
            infoButton = (ImageView) findViewById(R.id.buttonTRRM3Info);
        }
        if (cameraButton == null) {
            cameraButton = (ImageView) findViewById(R.id.buttonELICAM);
        }
        if (failedLineButton == null) {
            failedLineButton = (ImageView) findViewById(R.id.buttonFailedLineItem);
        }
        if (instructionButton == null) {
            instructionButton = (ImageView) findViewById(R.id.buttonELIInstruction);
        }
        if (topicHeader == null) {
            topicHeader = (TextView) findViewById(R.id.tvTopicHeader);
        }
        if (carLayout == null) {
            carLayout = (LinearLayout) findViewById(R.id.linearLayoutELICar);
        }
        if (assignCarButton == null) {
            assignCarButton = (Button) findViewById(R.id.AssignCarBtn);
        }
        if (quickResultGroup == null) {
            quickResultGroup = (RadioGroup) findViewById(R.id.rgQuickResults);
        }
        if (quickResult1 == null) {
            quickResult1 = (RadioButton) findViewById(R.id.rdoQuickResult1);
        }
        if (quickResult2 == null) {
            quickResult2 = (RadioButton) findViewById(R.id.rdoQuickResult2);
        }
        if (quickResult3 == null) {
            quickResult3 = (RadioButton) findViewById(R.id.rdoQuickResult3);
        }
        if (quickResult4 == null) {
            quickResult4 = (RadioButton) findViewById(R.id.rdoQuickResult4);
        }
        if (quickResult5 == null) {
            quickResult5 = (RadioButton) findViewById(R.id.rdoQuickResults5);
        }
        if (quickResult6 == null) {
            quickResult6 = (RadioButton) findViewById(R.id.rdoQuickResults6);
        }
        if (quickResult7 == null) {
            quickResult7 = (RadioButton) findViewById(R.id.rdoQuickResults7);
        }
        if (assetInfoButton == null) {
            assetInfoButton = (ImageView) findViewById(R.id.buttonTRRM3AddY);
        }
        if (minMaxDisplay == null) {
            minMaxDisplay = (TextView) findViewById(R.id.MinMaxDisplay);
        }
        if (saveButton == null) {
            saveButton = (ImageView) findViewById(R.id.imgBtnLISave);
        }
        if (resultSpinnerLayout == null) {
            resultSpinnerLayout = (LinearLayout) findViewById(R.id.SpinnerResultLayout);
        }
        if (priTextLayout == null) {
            priTextLayout = (LinearLayout) findViewById(R.id.LL_tvDetails_PriText);
        }
        if (backButton == null) {
            backButton = (ImageView) findViewById(R.id.imgBtnLIBack);
        }
        if (homeButton == null) {
            homeButton = (ImageView) findViewById(R.id.imgBtnLIHome);
        }
        // Runs as soon as instructionButton is bound and reads the current lineItem.
        updateInstructionVisibility();
        if (resultMoreText == null) {
            resultMoreText = (TextView) findViewById(R.id.tvResultMore);
        }
        if (failImage == null) {
            failImage = (ImageView) findViewById(R.id.imageViewFail);
        }
        if (partSkuImage == null) {
            partSkuImage = (ImageView) findViewById(R.id.imageViewPartSKU);
        }
        if (scanDataButton == null) {
            scanDataButton = (ImageView) findViewById(R.id.imgBtnELIScanData);
        }
        if (replicateButton == null) {
            replicateButton = (ImageView) findViewById(R.id.imgBtnLIReplicate);
        }
        if (resultLabel == null) {
            resultLabel = (TextView) findViewById(R.id.textELIResult);
        }
        if (detailsLabel == null) {
            detailsLabel = (TextView) findViewById(R.id.textELIDetails);
        }
        if (qtyLabel == null) {
            qtyLabel = (TextView) findViewById(R.id.textELIQty);
        }
        if (priceLabel == null) {
            priceLabel = (TextView) findViewById(R.id.textELIPrice);
        }
        if (assetLabel == null) {
            assetLabel = (TextView) findViewById(R.id.textELIAIAsset);
        }
        if (inspectionLabel == null) {
            inspectionLabel = (TextView) findViewById(R.id.textELIWOInsp);
        }
        if (classifyLabel == null) {
            classifyLabel = (TextView) findViewById(R.id.textViewClassify);
        }
        if (classifyEdit == null) {
            classifyEdit = (EditText) findViewById(R.id.editTextClassify);
        }
        // Labels and prompts use translated settings with English fallbacks, each followed by a
        // colon.
        resultLabel.setText(CommonHelper.getSettingOrDefault("00114", "Result") + ":");
        detailsLabel.setText(CommonHelper.getSettingOrDefault("00119", "Details") + ":");
        qtyLabel.setText(CommonHelper.getSettingOrDefault("00205", "Qty") + ":");
        resultSpinner.setPrompt(CommonHelper.getSettingOrDefault("00201", "Select a Result") + ":");
        partSpinner.setPrompt(CommonHelper.getSettingOrDefault("00202", "Select a Part") + ":");
        priTextSpinner.setPrompt(CommonHelper.getSettingOrDefault("00203", "Select PriText") + ":");
        classifyLabel.setText(CommonHelper.getSettingOrDefault("00538", "Classify") + ":");
        ((Button) findViewById(R.id.btnELITRRM2Part)).setText(CommonHelper.getSettingOrDefault("00210", "Part"));
        // applySettings runs last because it uses the views bound above and reads lineItem, so
        // lineItem must be set before bindViews.
        applySettings();
        adjustFooterHeight();
    }

    /**
     * This presents a small message with the specified text.
     *
     * @param item Text to display.
     */
    private void showMessage(String item) {
        // Orientation stays locked until OK is pressed.
        dialogId = CommonHelper.lockOrientation(this, true, 0);
        MessageDialog md = new MessageDialog(this, "", item);
        md.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CommonHelper.lockOrientation(EditLineItemActivity.this, false, dialogId);
            }
        });
        md.show();
    }

    /**
     * This sets the settings for the current screen based on loaded placements.
     */
    private void applySettings() {
        PAliasList settings = PDroidApp.getSessionManager();
        // The quantity/price default comes from the "All" Qty and Price placements.
        setQuantityPriceMode(settings.findByScreenAndField("All", "Qty"), settings.findByScreenAndField("All", "Price"));
        // OffReplicate only ever hides the replicate button; nothing here shows it again.
        if (settings.findByScreenAndField("3P", "OffReplicate").getLabel().compareToIgnoreCase("y") == 0) {
            replicateButton.setVisibility(View.GONE);
        }

        PAliasList controls = PDroidApp.getSessionManager();
        Placement assetItem = controls.findByScreenAndField("All", "AddAsset");
        assetLabel.setText(assetItem.getLabel().trim().equalsIgnoreCase("") ? "Asset" : assetItem.getLabel());
        Placement editWoItem = controls.findByScreenAndField("All", "CanEditWO");
        inspectionLabel.setText(editWoItem.getLabel().trim().equalsIgnoreCase("") ? "Inspection" : editWoItem.getLabel());
        Placement result2Item = controls.findByScreenAndField("All", "Result2");
        Placement result3Item = controls.findByScreenAndField("All", "Result3");
        Placement part2Item = controls.findByScreenAndField("All", "Part2");
        Placement part3Item = controls.findByScreenAndField("All", "Part3");
        ItemKinds recommendations = new ItemKinds();
        String[][] result2Rows = recommendations.listResult2Kinds(lineItem.getDetailId());
        String[][] result3Rows = recommendations.listResult3Kinds(lineItem.getDetailId());
        // The recommendation button shows when Result2 or Result3 is on and the item has matching
        // kinds, or when Part2 or Part3 is on.
        if (result2Item.getLabel().trim().compareToIgnoreCase("y") == 0 && result2Rows != null
                || result3Item.getLabel().trim().compareToIgnoreCase("y") == 0 && result3Rows != null
                || part2Item.getLabel().trim().compareToIgnoreCase("y") == 0
                || part3Item.getLabel().trim().compareToIgnoreCase("y") == 0) {
            findViewById(R.id.imgBtnELIRecommendation).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.imgBtnELIRecommendation).setVisibility(View.GONE);
        }
        // The requested parts button shows only for site inspections.
        findViewById(R.id.btnELITRRM2Part).setVisibility(RepairRecord.isSiteInspection(lineItem.getRepairId()) ? View.VISIBLE : View.GONE);

        Placement assetTrrm3Item = controls.findByScreenAndField("3P", "AssetTRRM3");
        if (assetTrrm3Item != null) {
            assetInfoButton.setVisibility(assetTrrm3Item.getLabel().trim().equalsIgnoreCase("y") ? View.VISIBLE : View.GONE);
        } else {
            assetInfoButton.setVisibility(View.GONE);
        }

        Placement assignCarItem = controls.findByScreenAndField("All", "AssignCAR");
        // AssignCAR "y" enables car assignment and loads the item's car date and employee, other
        // labels disable it, and a missing placement keeps the previous value.
        if (assignCarItem != null) {
            if (assignCarItem.getLabel().trim().equalsIgnoreCase("y")) {
                assignCarEnabled = Boolean.TRUE;
                carDate = lineItem.getCarDate();
                carId = lineItem.getCarEmpId();
            } else {
                assignCarEnabled = Boolean.FALSE;
            }
        }

        // CarDate1 is only considered while assignment is off, and once on it stays on.
        if (!assignCarEnabled) {
            Placement carDateItem = controls.findByScreenAndField("3P", "CarDate1");
            if (carDateItem != null && carDateItem.getLabel().trim().equalsIgnoreCase("y")) {
                carDateEnabled = Boolean.TRUE;
                carDate = lineItem.getCarDate();
            }
        }

        Placement pictureItem = controls.findByScreenAndField("3P", "cmdPicture");
        if (pictureItem != null) {
            if (pictureItem.getLabel().trim().equalsIgnoreCase("y")) {
                findViewById(R.id.buttonELICAM).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.buttonELICAM).setVisibility(View.GONE);
            }
        }

        // EditDesc "y" makes the description editable and saved; otherwise removing the key
        // listener makes it read-only and saves skip it.
        if (controls.findByScreenAndField("3P", "EditDesc").getLabel().trim().equalsIgnoreCase("y")) {
            descEdit.setFocusable(true);
            editDescEnabled = true;
        } else {
            descEdit.setKeyListener(null);
            editDescEnabled = false;
        }

        // The topic header shows the action only with ActionList "y" and an action not starting
        // with "Inspect", case-sensitive.
        if (controls.findByScreenAndField("PDroid", "ActionList").matchesLabel("y")) {
            if (!lineItem.getAction().startsWith("Inspect")) {
                topicHeader.setText(lineItem.getAction());
                topicHeader.setVisibility(View.VISIBLE);
            } else {
                topicHeader.setVisibility(View.GONE);
            }
        } else {
            topicHeader.setVisibility(View.GONE);
        }

        resultRadiosEnabled = controls.findByScreenAndField("3P", "ResultRadios").matchesLabel("y");
        hideSave = controls.findByScreenAndField("3P", "HideSave").matchesLabel("y");
        // ScanDesc "n" hides the scan button for good through scanDescHidden, which
        // setDetailsShown respects.
        if (controls.findByScreenAndField("3P", "ScanDesc").matchesLabel("n")) {
            scanDescHidden = true;
            scanDataButton.setVisibility(View.GONE);
        } else {
            scanDataButton.setVisibility(View.VISIBLE);
        }

        // The Tablet placement gives 7 quick result buttons, otherwise 4; loadResults relies on
        // this.
        if (controls.findByScreenAndField("3P", "Tablet").matchesLabel("y")) {
            maxResultButtons = 7;
            quickResultButtons = new RadioButton[]{quickResult1, quickResult2, quickResult3, quickResult4,
                    quickResult5, quickResult6, quickResult7};
        } else {
            quickResultButtons = new RadioButton[]{quickResult1, quickResult2, quickResult3, quickResult4};
        }

        if (TrsnStore.getInstance().isVersionAtLeast634() && controls.findByScreenAndField("3P", "PriTextClassify").matchesLabel("y")) {
            priTextClassify = true;
        }

        if (controls.findByScreenAndField("3P", "ListFail").matchesLabel("y")) {
            failedLineButton.setVisibility(View.VISIBLE);
        } else {
            failedLineButton.setVisibility(View.GONE);
        }

        // With both side buttons hidden the details field and label take the whole row (weight
        // 1.0), otherwise 0.8; width 0 with height -1 (MATCH_PARENT) lets the weight decide the
        // width.
        if (findViewById(R.id.imgBtnELIRecommendation).getVisibility() == View.GONE
                && scanDataButton.getVisibility() == View.GONE) {
            buttonsLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(0, -1);
            detailsParams.weight = 1.0F;
            detailsEdit.setLayoutParams(detailsParams);
            detailsLabel.setLayoutParams(detailsParams);
        } else {
            buttonsLayout.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(0, -1);
            detailsParams.weight = 0.8F;
            detailsEdit.setLayoutParams(detailsParams);
            detailsLabel.setLayoutParams(detailsParams);
        }

        if (controls.findByScreenAndField("3P", "Classify").matchesLabel("y")) {
            classifyEnabled = Boolean.TRUE;
            classifyLabel.setVisibility(View.VISIBLE);
            classifyEdit.setVisibility(View.VISIBLE);
        } else {
            classifyEnabled = Boolean.FALSE;
            classifyLabel.setVisibility(View.GONE);
            classifyEdit.setVisibility(View.GONE);
        }

        // PicDateS and PicGPSS are only ever switched on here.
        if (controls.findByScreenAndField("All", "PicDateS").matchesLabel("y")) {
            picDateEnabled = true;
        }

        if (controls.findByScreenAndField("All", "PicGPSS").matchesLabel("y")) {
            picGpsEnabled = true;
        }
    }

    // Asks whether the existing image should be overwritten by the instruction image.
    private void confirmOverwrite(String message, final AttachmentStore attachment) {
        // OK copies the attachment into the item's picture with saveToPictures; success marks the
        // picture taken and turns the button green, failure shows the 00216 message. Both buttons
        // close the dialog and unlock orientation.
        dialogId = CommonHelper.lockOrientation(this, true, 0);
        MessageDialog aDialog = new MessageDialog(this, "", message);
        aDialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!attachment.saveToPictures(lineItem.getDetailId())) {
                    showMessage(CommonHelper.getSettingOrDefault("00216", "Unable to load."));
                } else {
                    pictureTaken = true;
                    needsPicture = false;
                    cameraButton.setBackgroundResource(R.drawable.lightgreen_borderbody_roundedcorner);
                }
                dialogInterface.dismiss();
                CommonHelper.lockOrientation(EditLineItemActivity.this, false, dialogId);
            }
        });
        aDialog.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                CommonHelper.lockOrientation(EditLineItemActivity.this, false, dialogId);
            }
        });
        aDialog.show();
    }

    /**
     * This returns the part of the current detail and substitutes an empty string if the part
     * starts with INSPECT.
     *
     * @return Part name or empty string.
     */
    private String getDetailPart() {
        // Reads the stored TRRM2.PART, not the spinner; names starting with "inspect" in any case
        // count as no part, e.g. "INSPECTION" gives "" and "P-100" stays "P-100". No item or no
        // row also gives "".
        String part = "";

        if (lineItem.hasDetailId()) {
            SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = "SELECT TRRM2.PART AS PART FROM TRRM2 " +
                    "WHERE TRRM2.IDDetails=?";
            Cursor curs = db.rawQuery(sql, new String[]{lineItem.getDetailId()});
            if (curs.moveToFirst()) {
                String value = curs.getString(curs.getColumnIndex("PART"));
                if (!value.toLowerCase().startsWith("inspect")) {
                    part = value;
                }
            }

            if (!curs.isClosed()) {
                curs.close();
            }

            if (db.isOpen()) {
                db.close();
            }

            dbHelper.close();
        }

        return part;
    }

    /**
     * This asks the user if they want to save their current changes.
     *
     * @param message Message to ask the user.
     */
    private void confirmSaveChanges(String message) {
        // OK leaves only after a successful save, so a failed save keeps the user here; Cancel
        // leaves without saving.
        dialogId = CommonHelper.lockOrientation(this, true, 0);
        MessageDialog aDialog = new MessageDialog(this, "", message);
        aDialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CommonHelper.lockOrientation(EditLineItemActivity.this, false, dialogId);
                if (validateAndSave()) {
                    goBackToList();
                }
            }
        });
        aDialog.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CommonHelper.lockOrientation(EditLineItemActivity.this, false, dialogId);
                goBackToList();
            }
        });
        aDialog.show();
    }

    /**
     * This loads the value of the IDWOT field from the TRWOT table that corresponds to the matching
     * TNAME field.
     *
     * @param tName Value to find.
     * @return Located IDWOT value, or "-1".
     */
    private String lookupWorkOrderId(String tName) {
        SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Exact TNAME match, first row's IDWOT; "-1" means none, which selectResult tests for.
        String sql = "SELECT TRWOT.IDWOT AS IDWOT FROM TRWOT WHERE TRWOT.TNAME = ?";
        Cursor curs = db.rawQuery(sql, new String[]{tName});

        String value = curs.moveToFirst() ? curs.getString(curs.getColumnIndex("IDWOT")) : "-1";

        if (!curs.isClosed()) {
            curs.close();
        }

        if (db.isOpen()) {
            db.close();
        }

        dbHelper.close();

        return value;
    }

    /**
     * This toggles the status of the details EditText field.
     *
     * @param show Boolean indicating if the field should be displayed or not.
     */
    private void setDetailsShown(boolean show) {
        // INVISIBLE rather than GONE keeps the row's space, so the layout does not shift.
        priTextLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        detailsEdit.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (!scanDescHidden) {
            scanDataButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private String getActionText() {
        return actionText.getText().toString().trim();
    }

    // Enables or disables the details entry for date, time or GPS results.
    private void setInputEnabled(boolean enabled) {
        detailsEdit.setEnabled(enabled);
        priTextSpinner.setEnabled(enabled);
    }

    // Updates the visibility of quantity and price based on the current screen settings.
    private void updateQuantityPriceVisibility() {
        // Only NONE hides anything; QTY and PRICE show their own pair and leave the other as it
        // was, so callers set NONE first when they need a clean state, as navigateLineItem does.
        switch (quantityPriceMode) {
            case QP:
                qtyLabel.setVisibility(View.VISIBLE);
                qtyEdit.setVisibility(View.VISIBLE);
                priceLabel.setVisibility(View.VISIBLE);
                priceEdit.setVisibility(View.VISIBLE);
                break;
            case QTY:
                qtyLabel.setVisibility(View.VISIBLE);
                qtyEdit.setVisibility(View.VISIBLE);
                break;
            case PRICE:
                priceLabel.setVisibility(View.VISIBLE);
                priceEdit.setVisibility(View.VISIBLE);
                break;
            case NONE:
                qtyLabel.setVisibility(View.GONE);
                qtyEdit.setVisibility(View.GONE);
                priceLabel.setVisibility(View.GONE);
                priceEdit.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    // Reads the GPS position and writes it into the details field.
    private void fetchLocationForDetails() {
        // Needs location services on and a connection; the progress dialog is made once and
        // reused.
        if (CommonHelper.isLocationEnabled(this)) {
            if (gpsDialog == null) {
                gpsDialog = new ProgressDialog(this);
                gpsDialog.setMessage(getString(R.string.searching_for_gps));
                gpsDialog.setCancelable(false);
                gpsDialog.setCanceledOnTouchOutside(false);
            }
            gpsDialog.show();

            if (CommonHelper.isOnline()) {
                // Waits up to 60000 ms; a timeout closes the spinner and shows the error on the UI
                // thread, a position replaces the details text with the gps_coordinates resource
                // formatted with latitude and longitude.
                new GpsTracker(this, new GpsTracker.LocationCallback() {
                    @Override
                    public void onTimeout() {
                        gpsDialog.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage("Error: Location services is not enabled.");
                            }
                        });
                    }

                    @Override
                    public void onLocation(double latitude, double longitude) {
                        gpsDialog.dismiss();
                        detailsEdit.setText(getString(R.string.gps_coordinates, String.valueOf(latitude), String.valueOf(longitude)));
                    }
                }, 60000L);
            } else {
                gpsDialog.dismiss();
                showMessage(CommonHelper.getSettingOrDefault("00531", "Access not available. Check your connection."));
            }
        } else {
            showMessage("Error: Location services is not enabled.");
        }
    }

    private void recycleViews(View view) {
        // Walks the tree, detaching background drawable callbacks and emptying view groups.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                recycleViews(((ViewGroup) view).getChildAt(i));
            }

            // AdapterView subclasses such as Spinner throw UnsupportedOperationException from
            // removeAllViews; the empty catch lets the walk continue.
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (Exception ex) {
            }
        }
    }

    // Reads the GPS position for the picture, then continues with taking the picture.
    private void fetchLocationForPicture() {
        // On success the coordinates are stored as e.g. "51.5 -0.12" and changePic runs again;
        // with gpsCoordinates now filled it goes on to the camera.
        if (CommonHelper.isLocationEnabled(this)) {
            if (gpsDialog == null) {
                gpsDialog = new ProgressDialog(this);
                gpsDialog.setMessage(getString(R.string.searching_for_gps));
                gpsDialog.setCancelable(false);
                gpsDialog.setCanceledOnTouchOutside(false);
            }
            gpsDialog.show();

            if (CommonHelper.isOnline()) {
                new GpsTracker(this, new GpsTracker.LocationCallback() {
                    @Override
                    public void onTimeout() {
                        gpsDialog.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage("Error: Location services is not enabled.");
                            }
                        });
                    }

                    @Override
                    public void onLocation(double latitude, double longitude) {
                        gpsDialog.dismiss();
                        gpsCoordinates = String.valueOf(latitude) + " " + String.valueOf(longitude);
                        changePic(null);
                        Log.e("GPS", String.valueOf(latitude) + " " + String.valueOf(longitude));
                    }
                }, 60000L);
            } else {
                gpsDialog.dismiss();
                showMessage(CommonHelper.getSettingOrDefault("00531", "Access not available. Check your connection."));
            }
        } else {
            showMessage("Error: Location services is not enabled.");
        }
    }

    // Works out the description page that holds the current line item.
    public static void loadDescriptionPage() {
        // Static, working on the static lineItem, limit and lastDescription; nothing changes while
        // limit is blank.
        String pageLimit = limit;
        if (pageLimit != null && !pageLimit.trim().isEmpty()) {
            SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT TRRM2.DESCR FROM TRRM2 WHERE TRRM2.ID=? ORDER BY DESCR",
                    new String[]{lineItem.getRepairId()});
            // Counts the repair's rows sorted by DESCR; with 8 or fewer nothing is recomputed.
            double rowCount = cursor.getCount();

            if (cursor.moveToFirst() && rowCount > 8.0) {
                // Page size is a quarter of the rows rounded up and also becomes limit, e.g. 20
                // rows give 5 and 120 give 30.
                double pageSize = Math.ceil(rowCount / 4.0);
                limit = new DecimalFormat("#").format(pageSize);
                int lastIndex = 4;
                String[] pageDesc = new String[4];
                int index;
                // Up to 100 rows use indices 1 to 4 with pageDesc[0] fixed at "-1"; more rows use
                // indices 0 to 3.
                if (rowCount <= 100.0) {
                    pageDesc = new String[5];
                    pageDesc[0] = "-1";
                    index = 1;
                } else {
                    lastIndex = 3;
                    index = 0;
                }

                // Each page starts pageSize rows after the previous one, from row 0: 20 rows give
                // page starts at rows 0, 5, 10 and 15, whose descriptions go into pageDesc.
                double startItem = 1.0;
                boolean found = false;
                for (; index <= lastIndex; index++) {
                    double endItem = startItem + (pageSize - 1.0);
                    if (startItem != 1.0) {
                        endItem += 1.0;
                        cursor.moveToPosition(Integer.parseInt(new DecimalFormat("#").format(startItem + 1.0 - 1.0)));
                    } else {
                        cursor.moveToPosition(Integer.parseInt(new DecimalFormat("#").format(startItem - 1.0)));
                    }

                    startItem = endItem;
                    pageDesc[index] = cursor.getString(cursor.getColumnIndex("DESCR"));

                    // At the first page whose start sorts at or after lastDescription ignoring
                    // case, up to limit rows from that description are fetched; if the current
                    // item is among them lastDescription becomes that page's start, otherwise the
                    // previous page is tried. Once found, later pages are not queried.
                    if (pageDesc[index].compareToIgnoreCase(lastDescription) >= 0 && !found) {
                        String sql = "SELECT IDDETAILS AS _id, DESCR, IFNULL(RESULT, '') AS RESULT, DETAILS FROM TRRM2 WHERE ID = ? AND LOWER(DESCR) >= ?  ORDER BY DESCR LIMIT "
                                + limit;
                        Cursor pageCursor = db.rawQuery(sql, new String[]{lineItem.getRepairId(), pageDesc[index]});
                        while (pageCursor.moveToNext()) {
                            if (pageCursor.getString(pageCursor.getColumnIndex("_id")).equals(lineItem.getDetailId())) {
                                lastDescription = pageDesc[index];
                                found = true;
                            }
                        }

                        if (!found && index > 0) {
                            pageCursor = db.rawQuery(sql, new String[]{lineItem.getRepairId(), pageDesc[index - 1]});
                            while (pageCursor.moveToNext()) {
                                if (pageCursor.getString(pageCursor.getColumnIndex("_id")).equals(lineItem.getDetailId())) {
                                    lastDescription = pageDesc[index - 1];
                                    found = true;
                                }
                            }
                        }

                        if (!pageCursor.isClosed()) {
                            pageCursor.close();
                        }
                    }
                }
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }

            if (db.isOpen()) {
                db.close();
            }

            dbHelper.close();
        }
    }

    private String[] getPassPartIds() {
        return passPartIds;
    }

    private void setResultColors(String[] resultColors) {
        this.resultColors = resultColors;
    }

    private String getPictureName(String id, String pid, String type) {
        new AttachmentDao();
        // Returns AttachmentDao's stored file name for the detail id, pda id and slot type.
        return AttachmentDao.getFileName(id, pid, type);
    }

    // Sets the text shown below the quick result buttons.
    private void setResultMessage(ResultDisplayMode mode, String message, String colorName) {
        // TEXT shows the message under the quick buttons; RESET clears and hides it.
        switch (mode) {
            case TEXT:
                resultMoreText.setText(message);
                resultMoreText.setVisibility(View.VISIBLE);
                break;
            default:
                resultMoreText.setText("");
                resultMoreText.setVisibility(View.GONE);
                break;
        }
    }

    private String getResultColor(int position) {
        // Null when no colours are loaded or the position lies past the end.
        if (resultColors != null && position < resultColors.length) {
            return resultColors[position];
        }

        return null;
    }

    private void setSelectedResultIndex(int index) {
        this.selectedResultIndex = index;
    }

    private int getSelectedResultIndex() {
        return selectedResultIndex;
    }

    private boolean hasFivePicsEnabled() {
        // When on, the camera opens the five-slot picture dialog instead of a single picture.
        Placement fivePicsItem = PDroidApp.getSessionManager().findByScreenAndField("3P", "5Pics");
        return fivePicsItem != null && fivePicsItem.getLabel().compareToIgnoreCase("y") == 0;
    }

    private void updateSaveVisibility() {
        // HideSave hides the save button; buildActionMenu then leaves the save item out.
        saveButton.setVisibility(hideSave ? View.GONE : View.VISIBLE);
    }

    /**
     * This hides the soft keyboard.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Only when the details field is visible, since its window token is used.
        if (imm != null && detailsEdit.getVisibility() == View.VISIBLE) {
            imm.hideSoftInputFromWindow(detailsEdit.getWindowToken(), 0);
        }
    }

    // Hides all the quick results RadioButtons.
    private void hideQuickResults() {
        // Hides only the buttons in the current array, four or seven depending on Tablet.
        for (RadioButton radioButton : quickResultButtons) {
            radioButton.setVisibility(View.GONE);
        }
    }

    public void buildVisibleButtonList() {
        // Built once; later visibility changes are not reflected.
        if (visibleButtonIds == null) {
            visibleButtonIds = new ArrayList<>();
            visibleButtonIds.add(R.id.buttonTRRM3Info);
            visibleButtonIds.add(R.id.buttonELIInstruction);
            visibleButtonIds.add(R.id.buttonTRRM3Add);
            visibleButtonIds.add(R.id.buttonTRRM3AddY);

            // After a removal count steps back, so the element that shifted into that slot is
            // checked, e.g. with B hidden in [A, B, C, D] index 1 is checked again and finds C.
            for (int count = 0; count < visibleButtonIds.size(); count++) {
                if (findViewById(visibleButtonIds.get(count)).getVisibility() != View.VISIBLE) {
                    Log.e("Remove:", "" + count);
                    visibleButtonIds.remove(count);
                    count--;
                } else {
                    Log.e("Remove(not):", "" + count);
                }
            }
        }
    }

    public void setupToolbar() {
        // Small content insets and an empty action bar title; the header text shows the translated
        // 00054 setting in upper case.
        Toolbar toolbar = (Toolbar) findViewById(R.id.atoolbar);
        toolbar.setContentInsetsAbsolute(4, 3);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("");
        }

        TextView tvTopicHeader = (TextView) findViewById(R.id.txtAppName);

        if (tvTopicHeader != null) {
            tvTopicHeader.setText(CommonHelper.getSettingOrDefault("00054", "INSPECTION").toUpperCase());
        }
    }

    public void adjustFooterHeight() {
        // Tablets get a 60 dp footer.
        if (CommonHelper.isTablet(this)) {
            ((RelativeLayout) findViewById(R.id.LL_FooterContainer)).getLayoutParams().height = CommonHelper.dpToPx(60);
        }
    }

    @Override
    public void onPictureSelected(String gallery, String pictureType) {
        // An empty gallery means a new picture: the file becomes "<detailId>_<type>.jpg" (e.g.
        // "42_3.jpg") and the camera opens; otherwise the named file opens in PictureEditActivity.
        Log.e("Picture:", gallery + "-" + pictureType);
        String id = lineItem.getDetailId();
        Intent intent;

        if (gallery.equals("")) {
            gallery = id + "_" + pictureType + ".jpg";
            intent = new Intent(PDroidApp.getAppContext(), SimpleCamera.class);
        } else {
            intent = new Intent(PDroidApp.getAppContext(), PictureEditActivity.class);
            ActivitySwitcher.restoreScreen();
        }

        // This screen finishes first; the next screen gets ids and paging state in the
        // ComplexRepairDetail, with the slot type in repairType and the file name in
        // lastRepairDate.
        PDroidApp.unregisterActivity(this);
        finish();

        String pid = TrsnStore.getInstance().isVersionAtLeast740() ? lineItem.getPdaId() : "";

        ComplexRepairDetail complexDetailObj = new ComplexRepairDetail(lineItem.getRepairId(), lineItem.getDetailId(), pid,
                lastDescription, limit, action, actionFiltered, false);
        complexDetailObj.setRepairType(pictureType);
        complexDetailObj.setLastRepairDate(gallery);
        intent.putExtra(EXTRA_COMPLEX_RD_OBJ, complexDetailObj);
        // picDate is only a marker with an empty value; picGPS carries the stored coordinates.
        if (picDateEnabled) {
            intent.putExtra("picDate", "");
        }
        if (picGpsEnabled) {
            intent.putExtra("picGPS", gpsCoordinates);
        }

        startActivity(intent);
    }

    // This method is used when the "Take Picture" button is pressed.
    public void changePic(View view) {
        // Signature mode applies when any result name starts with "signature".
        Boolean signatureVal = Boolean.FALSE;
        for (String key : resultNames) {
            if (key.toLowerCase().startsWith("signature")) {
                signatureVal = Boolean.TRUE;
                break;
            }
        }

        Log.e("GPS CHECK", picGpsEnabled + gpsCoordinates);
        // With PicGPSS on, no coordinates yet and no signature, location comes first;
        // fetchLocationForPicture calls back here once coordinates are stored.
        if (picGpsEnabled && gpsCoordinates.equalsIgnoreCase("") && !signatureVal) {
            requestPermission(REQUEST_LOCATION, new PermissionHelper.PermissionCallback() {
                @Override
                public void onResult(boolean accepted) {
                    if (accepted) {
                        fetchLocationForPicture();
                    }
                }
            });
        } else {
            // Continues only when the camera permission is granted, the item is loaded,
            // permissionGranted is set and the save succeeds, so the screen never leaves with
            // unsaved edits.
            requestPermission(REQUEST_CAMERA, new PermissionHelper.PermissionCallback() {
                @Override
                public void onResult(boolean accepted) {
                    if (accepted && lineItem.hasDetailId() && permissionGranted && validateAndSave()) {
                        String resultValue;
                        // The result is read from the spinner position, which selectResult also
                        // moves in radio mode.
                        if (resultSpinner.getSelectedItemPosition() >= 0) {
                            resultValue = resultNames[resultSpinner.getSelectedItemPosition()];
                        } else {
                            resultValue = "";
                        }

                        // 5Pics on and no signature result opens the five-slot dialog;
                        // onPictureSelected continues from there.
                        if (hasFivePicsEnabled() && !resultValue.toLowerCase().startsWith("signature")) {
                            showPictureDialog();
                        } else {
                            String pid;
                            if (TrsnStore.getInstance().isVersionAtLeast740()) {
                                pid = lineItem.getPdaId();
                            } else {
                                pid = "";
                            }

                            // When isRequiredDetail is false for type D the stored file opens: in
                            // PictureViewActivity for signature results, in PictureEditActivity
                            // otherwise.
                            if (!isRequiredDetail(lineItem.getDetailId(), pid, "D")) {
                                new AttachmentDao();
                                String fileName = AttachmentDao.getFileName(lineItem.getDetailId(), pid, "D");
                                PDroidApp.unregisterActivity(EditLineItemActivity.this);
                                finish();
                                Intent intent;
                                if (resultValue.toLowerCase().startsWith("signature")) {
                                    intent = new Intent(PDroidApp.getAppContext(), PictureViewActivity.class);
                                } else {
                                    intent = new Intent(PDroidApp.getAppContext(), PictureEditActivity.class);
                                    if (picDateEnabled) {
                                        intent.putExtra("picDate", "");
                                    }
                                    if (picGpsEnabled) {
                                        intent.putExtra("picGPS", gpsCoordinates);
                                    }
                                }
                                ActivitySwitcher.restoreScreen();

                                ComplexRepairDetail complexDetailObj = new ComplexRepairDetail(lineItem.getRepairId(),
                                        lineItem.getDetailId(), pid, lastDescription, limit, action, actionFiltered, false);
                                complexDetailObj.setRepairType("D");
                                complexDetailObj.setLastRepairDate(fileName);
                                intent.putExtra(EXTRA_COMPLEX_RD_OBJ, complexDetailObj);
                                startActivity(intent);
                            } else if (resultValue.toLowerCase().startsWith("signature")) {
                                PDroidApp.unregisterActivity(EditLineItemActivity.this);
                                finish();
                                Intent intent = new Intent(PDroidApp.getAppContext(), SignatureActivity.class);

                                ComplexRepairDetail complexDetailObj = new ComplexRepairDetail(lineItem.getRepairId(),
                                        lineItem.getDetailId(), pid, lastDescription, limit, action, actionFiltered, false);
                                complexDetailObj.setRepairType("D");
                                intent.putExtra(EXTRA_COMPLEX_RD_OBJ, complexDetailObj);
                                startActivity(intent);
                            } else {
                                String fileName = lineItem.getDetailId() + ".jpg";

                                PDroidApp.unregisterActivity(EditLineItemActivity.this);
                                finish();
                                Intent intent = new Intent(PDroidApp.getAppContext(), SimpleCamera.class);

                                ComplexRepairDetail complexDetailObj = new ComplexRepairDetail(lineItem.getRepairId(),
                                        lineItem.getDetailId(), pid, lastDescription, limit, action, actionFiltered, false);
                                complexDetailObj.setRepairType("D");
                                complexDetailObj.setLastRepairDate(fileName);
                                intent.putExtra(EXTRA_COMPLEX_RD_OBJ, complexDetailObj);
                                if (picDateEnabled) {
                                    intent.putExtra("picDate", "");
                                }
                                if (picGpsEnabled) {
                                    intent.putExtra("picGPS", gpsCoordinates);
                                }

                                startActivity(intent);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * This method displays the assign car dialog.
     *
     * @param view View that launched this action.
     */
    public void clickAssignCar(View view) {
        // Taps within 1000 ms of the last accepted one are ignored.
        if (SystemClock.elapsedRealtime() - lastAssignClick < 1000L) {
            return;
        }
        lastAssignClick = SystemClock.elapsedRealtime();

        String[][] cars = new CarRepository().getCarList();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any open "dialog" fragment is removed before the new one is shown.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);

        // The car list gets a " " / "-1" placeholder at index 0, e.g. 2 cars give arrays of length
        // 3; the current date and car id preselect the dialog.
        if (cars != null) {
            carNames = new String[cars.length + 1];
            carIds = new String[cars.length + 1];
            carNames[0] = " ";
            carIds[0] = "-1";
            for (int i = 0; i < cars.length; i++) {
                carNames[i + 1] = cars[i][0];
                carIds[i + 1] = cars[i][1];
            }

            AssignCarFragment.newInstance(carNames, carIds, carDate, carId, carDateEnabled).show(ft, "dialog");
        } else if (carDateEnabled) {
            AssignCarFragment.newInstance(carNames, carIds, carDate, "", carDateEnabled).show(ft, "dialog");
        }
    }

    public void clickBack(View view) {
        // Does nothing for an empty item; with BackSaveW "y" and unsaved changes it asks first,
        // otherwise it goes straight to the list.
        if (lineItem.hasDetailId()) {
            Translator trans = new Translator();
            Placement bskItem = PDroidApp.getSessionManager().findByScreenAndField("All", "BackSaveW");
            if (bskItem != null) {
                if (bskItem.getLabel().compareToIgnoreCase("y") == 0) {
                    if (hasChanges()) {
                        confirmSaveChanges(trans.translate("00031").equalsIgnoreCase("") ? "Save changes?" : trans.translate("00031"));
                    } else {
                        goBackToList();
                    }
                } else {
                    goBackToList();
                }
            } else {
                goBackToList();
            }
        }
    }

    /**
     * This opens the Find Part screen so the user can pick a valid part.
     *
     * @param view View that launched this action.
     */
    public void clickFindPart(View view) {
        // Only after a successful save; this screen is unregistered but not finished here, and the
        // switcher's progress dialog is closed in onPause.
        if (validateAndSave()) {
            ComplexRepairDetail complexDetailObj = new ComplexRepairDetail(lineItem.getDetailId(), lastDescription, limit, action, actionFiltered, false);
            PDroidApp.unregisterActivity(this);
            activityParams.clear();
            activityParams.put(EXTRA_COMPLEX_RD_OBJ, complexDetailObj);
            ActivitySwitcher.launchWithExtras(FindPartActivity.class, activityParams);
            pendingDialog = ActivitySwitcher.showProgress();
        }
    }

    /**
     * This leaves the current activity and returns to the landing activity.
     *
     * @param view View that launched this action.
     */
    public void clickHome(View view) {
        // Leaves without saving.
        PDroidApp.unregisterActivity(this);
        finish();
        startActivity(new Intent(PDroidApp.getAppContext(), LandingNewActivity.class));
    }

    /**
     * This saves the current item and opens the recommendation screen for it.
     *
     * @param view View that launched this action.
     */
    public void clickRecommendation(View view) {
        // Saves first; the recommendation screen gets the repair and detail ids and the paging
        // state.
        if (validateAndSave() && lineItem.hasDetailId()) {
            PDroidApp.unregisterActivity(this);
            finish();
            Intent intent = new Intent(PDroidApp.getAppContext(), EditRecommendationItemActivity.class);
            intent.putExtra(EXTRA_COMPLEX_RD_OBJ, new ComplexRepairDetail(lineItem.getRepairId(),
                    lineItem.getDetailId(), lastDescription, limit, action, actionFiltered, false));
            startActivity(intent);
        }
    }

    /**
     * This saves the current line item and asks the user to confirm its replication.
     *
     * @param view View that launched this action.
     */
    public void clickReplicate(View view) {
        // Saves first, so the copy includes the current edits.
        if (validateAndSave()) {
            showReplicateDialog(CommonHelper.getSettingOrDefault("00218", "Are you sure you wish to replicate this line item?"),
                    lineItem.getDetailId());
        }
    }

    /**
     * This saves the current line item and opens its requested parts (TRRM2PART) of the site inspection.
     *
     * @param view View that launched this action.
     */
    public void clickTRRM2Part(View view) {
        // Saves first, then opens the item's requested parts through NavigationTask.
        if (validateAndSave() && lineItem.hasDetailId()) {
            PDroidApp.unregisterActivity(this);
            new NavigationTask(this, NavigationTask.Action.VIEW_TRRM2_PART, NavigationHistory.Screen.EDIT_REPAIRDETAIL, new ComplexRepairDetail(lineItem.getRepairId(),
                    lineItem.getDetailId(), lastDescription, limit, action, actionFiltered, false)).execute();
        }
    }

    /**
     * This validates and saves the current line item.
     *
     * @param view View that launched this action.
     */
    public void clickSave(View view) {
        new Translator();
        boolean validate = true;

        // With min/max shown, a numeric value outside the range opens the out-of-range dialog
        // instead, whose Continue saves; non-numeric details fall through to validateAndSave,
        // which reports them. The screen stays open either way.
        if (minMaxDisplay.getVisibility() == View.VISIBLE) {
            try {
                double lineVal = Double.parseDouble(detailsEdit.getText().toString());
                if (lineItem.hasDetailId()) {
                    if (lineVal < Double.parseDouble(lineItem.getMinVal()) || lineVal > Double.parseDouble(lineItem.getMaxVal())) {
                        showOutOfRangeDialog(SaveAction.SAVE_COMPLETE);
                        validate = false;
                    }
                } else {
                    validate = false;
                }
            } catch (NumberFormatException ex) {
            }
        }

        if (validate) {
            validateAndSave();
        }
    }

    /**
     * Starts the barcode scanner.
     *
     * @param view View that launched this action.
     */
    public void clickScanData(View view) {
        // The scan result comes back through onActivityResult under the scanner's request code.
        BarcodeScanner.startScan(this);
    }

    /**
     * This validates the current line item, then goes to the Add TRRM3 screen to add additional
     * details.
     *
     * @param view View that launched this action.
     */
    public void clickTRRM3Add(View view) {
        // navigating blocks a second launch until onResume; the add screen gets type "T", the
        // action label and the PHYDS flag.
        if (validateAndSave() && lineItem.hasDetailId() && !navigating) {
            navigating = true;
            PDroidApp.unregisterActivity(this);
            finish();
            Log.e("action-li:", action);
            Intent intent = new Intent(PDroidApp.getAppContext(), AddTRRM3Activity.class);
            ComplexRepairDetail complexDetailObj = new ComplexRepairDetail(lineItem.getRepairId(), lineItem.getDetailId(), lastDescription, limit, action, actionFiltered, false);
            complexDetailObj.setRepairType("T");
            intent.putExtra(EXTRA_COMPLEX_RD_OBJ, complexDetailObj);
            intent.putExtra("txtAction", getActionText());
            if (phydsMode) {
                intent.putExtra("PHYDS", true);
            }
            startActivity(intent);
        }
    }

    /**
     * This presents a message with the info text of the line item. If there is none, "N/A" will be
     * displayed.
     *
     * @param view View that launched this action.
     */
    public void clickTRRM3Info(View view) {
        // Shows the item's extra text, or "N/A" when it is empty or no item is loaded.
        String infoTxt = "N/A";
        if (lineItem.hasDetailId()) {
            String text = lineItem.getTextExtra();
            if (text.compareToIgnoreCase("") != 0) {
                infoTxt = text;
            }
        }

        showMessage(infoTxt);
    }

    /**
     * This validates the current line item, then goes to the Add TRRM3 screen to add asset
     * information.
     *
     * @param view View that launched this action.
     */
    public void clickTRRM3SAdd(View view) {
        // Same as clickTRRM3Add but with type "S" and the owning repair's asset id.
        if (validateAndSave() && lineItem.hasDetailId()) {
            PDroidApp.unregisterActivity(this);
            finish();
            Log.e("action-liS:", action);
            Intent intent = new Intent(PDroidApp.getAppContext(), AddTRRM3Activity.class);
            ComplexRepairDetail complexDetailObj = new ComplexRepairDetail(lineItem.getRepairId(), lineItem.getDetailId(), lastDescription, limit, action, actionFiltered, false);
            complexDetailObj.setRepairType("S");
            complexDetailObj.setRepairOwner(new RepairRecord(lineItem.getRepairId()).getAssetId());
            intent.putExtra(EXTRA_COMPLEX_RD_OBJ, complexDetailObj);
            intent.putExtra("txtAction", getActionText());
            startActivity(intent);
        }
    }

    // Toggles the more and less action buttons.
    public void clickToggleActionButtons(View view) {
        LinearLayout moreButtonLayout = (LinearLayout) findViewById(R.id.LL_MoreLayout);
        // Only acts when the layout holds the toggle plus at least one button.
        if (moreButtonLayout.getChildCount() > 1) {
            for (int count = 0; count < moreButtonLayout.getChildCount(); count++) {
                final View child = moreButtonLayout.getChildAt(count);
                // The first child is the toggle: its text "HIDE" (trimmed, any case) switches it
                // to the more label, anything else to the less label.
                if (count == 0) {
                    Button aBtn = (Button) child;
                    Log.e("aBtnText:", "[" + aBtn.getText().toString() + "]");
                    aBtn.setText(aBtn.getText().toString().trim().equalsIgnoreCase("HIDE")
                            ? R.string.btn_more_action : R.string.btn_less_action);
                } else {
                    float translation = 0.0F;
                    float alpha;
                    // Visible buttons fade out while sliding 250 px left over 500 ms and become
                    // GONE when done; hidden ones are made visible first and slide back to 0 at
                    // full opacity.
                    if (child.getVisibility() == View.VISIBLE) {
                        alpha = 0.0F;
                        translation = -250.0F;
                    } else {
                        child.setVisibility(View.VISIBLE);
                        alpha = 1.0F;
                    }

                    final float finalTranslation = translation;
                    child.animate().translationX(translation).alpha(alpha).setDuration(500L)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    // Hide the item after it slid out to the left.
                                    if (finalTranslation < 0.0F) {
                                        child.setVisibility(View.GONE);
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * This views the Instruction PDF for the current line item.
     *
     * @param view View that launched this action.
     */
    public void clickViewPDFInstruction(View view) {
        // No H attachment does nothing; the error only shows when the attachment exists but
        // openPdf fails.
        AttachmentStore instruction = new AttachmentStore(RepairDetail.findAttachmentId(lineItem.getDetailId(), "H"), "H");

        if (instruction.hasId() && !PdfReportBuilder.openPdf(this, instruction.getFileName())) {
            showMessage(CommonHelper.getSettingOrDefault("00216", "Unable to load"));
        }
    }

    @Override
    public void onCarAssigned(String carId, String carDate) {
        // Kept until the next validateAndSave writes them into the item.
        this.carDate = carDate;
        this.carId = carId;
        Log.i("SELECTED %@", this.carDate + " - " + this.carId);
    }

    /**
     * Presents a message with the current description text.
     *
     * @param v View that launched this action.
     */
    public void moreDescInfo(View v) {
        // Shows the full description text, which the field may cut off.
        showMessage(descEdit.getText().toString());
    }

    /**
     * Presents a message with the currently selected part or part category.
     *
     * @param v View that launched this action.
     */
    public void morePartInfo(View v) {
        // The tapped button's id decides between the part and the category selection.
        if (v.getId() == R.id.buttonMorePart) {
            showMessage(partSpinner.getSelectedItem().toString());
        } else {
            showMessage(partCatSpinner.getSelectedItem().toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 49374 is the request code of the barcode scanner.
        if (requestCode == BarcodeScanner.REQUEST_CODE) {
            // A null result or null first value is ignored.
            BarcodeResult result = BarcodeScanner.parseResult(requestCode, resultCode, intent);

            if (result != null) {
                if (result.getFirst() == null) {
                    return;
                }

                String scanResult = result.getFirst();
                // Scanned text is appended after a space and cut to 252 characters when longer
                // than 253, e.g. 250 characters plus " ABCDE" make 256 and 252 are kept.
                String deviceValue = detailsEdit.getText().toString() + " " + scanResult;
                String trimmedValue = deviceValue.length() > 253 ? deviceValue.substring(0, 252) : deviceValue;
                detailsEdit.setText(trimmedValue);
            }
        }

        // Failed-line details are appended after a space, trimmed, with the caret at the end; an
        // empty extra leaves details unchanged.
        if (requestCode == REQUEST_FAILED_LINE && resultCode == RESULT_OK) {
            String failed = intent.getStringExtra("Details");

            if (failed != null) {
                String detailsText = detailsEdit.getText().toString();

                if (!failed.equalsIgnoreCase("")) {
                    detailsText = detailsText + " " + failed;
                    detailsEdit.setText(detailsText.trim());
                    detailsEdit.setSelection(detailsEdit.getText().length());
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The action menu is closed on every configuration change.
        actionMenu.dismiss();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item order comes from onCreateContextMenu: 0 views the G picture, 1 opens the H PDF, 2
        // uses the G picture as the item's picture. It always returns true.
        Translator translation = new Translator();

        if (lineItem.hasDetailId()) {
            String pid = TrsnStore.getInstance().isVersionAtLeast740() ? lineItem.getPdaId() : "";
            String errorMsg = "Unable to load.";

            if (item.getOrder() != 0 && item.getOrder() != 2) {
                // In this branch only order 1 does anything.
                if (item.getOrder() == 1) {
                    AttachmentStore instruction = new AttachmentStore(RepairDetail.findAttachmentId(lineItem.getDetailId(), "H"), "H");

                    if (instruction.hasId()) {
                        if (!PdfReportBuilder.openPdf(this, instruction.getFileName())) {
                            showMessage(!translation.translate("00216").equalsIgnoreCase("") ? translation.translate("00216") : errorMsg);
                        }
                    } else {
                        showMessage(!translation.translate("00216").equalsIgnoreCase("") ? translation.translate("00216") : errorMsg);
                    }
                }
            } else {
                // The G file is opened from the public downloads folder through a file view
                // intent.
                AttachmentStore pic = new AttachmentStore(RepairDetail.findAttachmentId(lineItem.getDetailId(), "G"), "G");

                if (pic.hasId()) {
                    File picFile = CommonHelper.getPublicFile(pic.getFileName(), "downloads");
                    if (item.getOrder() == 0) {
                        startActivity(CommonHelper.getFileViewIntent(picFile));
                    } else if (item.getOrder() == 2) {
                        // "Use" copies directly when isRequiredDetail is true for type D and
                        // otherwise asks before overwriting.
                        if (isRequiredDetail(lineItem.getDetailId(), pid, "D")) {
                            if (!pic.saveToPictures(lineItem.getDetailId())) {
                                showMessage(!translation.translate("00216").equalsIgnoreCase("") ? translation.translate("00216") : errorMsg);
                            } else {
                                pictureTaken = true;
                                needsPicture = false;
                                cameraButton.setBackgroundResource(R.drawable.lightgreen_borderbody_roundedcorner);
                            }
                        } else {
                            confirmOverwrite(translation.translate("00518").equalsIgnoreCase("")
                                    ? "Overwrite existing image?" : translation.translate("00518"), pic);
                        }
                    }
                } else {
                    showMessage(!translation.translate("00216").equalsIgnoreCase("") ? translation.translate("00216") : errorMsg);
                }
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nd_edit_lineitem);
        activityParams = new HashMap<>();
        setupToolbar();
        // GPS requests raised during setup wait until onStart clears this.
        initializing = true;
        // Created before loadResults, whose password-part query callback and checkPasswordPart use
        // it.
        passwordStore = new StringMap();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        PDroidApp.registerActivity(this);
        Bundle extras = getIntent().getExtras();

        // Load screen contents based on whether or not a ComplexRepairDetail object was passed in.
        if (extras != null) {
            // A ComplexRepairDetail is preferred; a null object or its absence falls back to the
            // plain extras through readBundle.
            if (extras.containsKey(EXTRA_COMPLEX_RD_OBJ)) {
                ComplexRepairDetail complexDetailObj = (ComplexRepairDetail) extras.getSerializable(EXTRA_COMPLEX_RD_OBJ);

                if (complexDetailObj != null) {
                    action = complexDetailObj.getAction();
                    lastDescription = complexDetailObj.getLastDescr();
                    actionFiltered = complexDetailObj.isActionFiltered();
                    limit = complexDetailObj.getLimit();
                    setLineItem(complexDetailObj.getRepairDetailId());
                } else {
                    readBundle(extras);
                }
            } else {
                readBundle(extras);
            }

            // The mere presence of PHYDS switches the mode.
            if (extras.containsKey("PHYDS")) {
                phydsMode = true;
            } else {
                phydsMode = false;
            }
        }
        // locationData comes from the app cache under "editLocObj".
        locationData = (EditLocation) PDroidApp.getCachedValue("editLocObj");

        // Order matters: bindViews (through applySettings) needs lineItem, loadResults needs
        // quickResultButtons, setPartVisibility needs the result adapter, and updateDetailEditable
        // and populateFields read resultNames.
        bindViews();
        loadResults();
        setPartVisibility(true);
        updateDetailEditable();
        populateFields();
        loadPriTexts();
        loadWorkOrderDetails();
        updateSaveVisibility();
        // Appends the chosen trimmed text directly to the details, cuts it to 252 characters when
        // over 253, adds a newline and returns to the blank entry, which the blank check ignores;
        // e.g. "Leak\n" plus "Urgent" gives "Leak\nUrgent\n".
        priTextSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String detailTxt = detailsEdit.getText().toString();
                if (parent.getItemAtPosition(pos).toString().trim().compareToIgnoreCase("") != 0) {
                    String newText;
                    if (detailsEdit.getText().toString().trim().compareToIgnoreCase("") != 0) {
                        newText = detailTxt + parent.getItemAtPosition(pos).toString().trim();
                    } else {
                        newText = parent.getItemAtPosition(pos).toString().trim();
                    }

                    String limitedText = newText.length() > 253 ? newText.substring(0, 252) : newText;
                    // Clearing and then appending leaves the caret at the end.
                    detailsEdit.setText("");
                    detailsEdit.append(limitedText);
                    detailsEdit.append("\n");
                    priTextSpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Spinner picks go through selectResult and then count as user changes.
        resultSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectResult(pos);
                resultChanged = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A chosen category reloads the part list with the stored part preselected.
        partCatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String selCat = parent.getItemAtPosition(pos).toString();
                if (selCat != null) {
                    loadPartsForCategory(selCat, getDetailPart());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A null view is ignored; otherwise visibility follows the chosen part's id.
        partSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (view != null) {
                    updatePartVisibility(((TallSpinnerAdapter) parent.getAdapter()).idAtSafe(pos));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Debounced by 1000 ms; FailedLineActivity gets this repair's id and answers under
        // REQUEST_FAILED_LINE.
        failedLineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastFailClick < 1000L) {
                    return;
                }
                lastFailClick = SystemClock.elapsedRealtime();
                Intent intent = new Intent(PDroidApp.getAppContext(), FailedLineActivity.class);
                intent.putExtra("RepairID", lineItem.getRepairId());
                startActivityForResult(intent, REQUEST_FAILED_LINE);
            }
        });

        // The menu is built last, after all button visibilities are set.
        showKeyboard();
        limitDetailsInput();
        buildActionMenu();

        ((HeaderLayout) findViewById(R.id.rmain_menuheader)).getMenu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu opens anchored to the header's menu view.
                actionMenu.show(v);
            }
        });

        // PHYDS mode hides header buttons per placements.
        if (phydsMode) {
            hideHeaderButtons();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only for the instruction button with TempPic "y": a G attachment adds items with orders
        // 0 and 2, an H attachment one with order 1, labels translated with English fallbacks.
        if (lineItem.hasDetailId() && v.getId() == R.id.buttonELIInstruction) {
            Translator trans = new Translator();
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            PAliasList aControls = PDroidApp.getSessionManager();
            if (aControls != null && aControls.findByScreenAndField("pDroid", "TempPic").getLabel().compareToIgnoreCase("y") == 0) {
                if (RepairDetail.hasAttachment(lineItem.getDetailId(), "G")) {
                    menu.add(0, 1, 0, trans.translate("00217").equalsIgnoreCase("") ? "View Instruction" : trans.translate("00217"));
                    menu.add(0, 3, 2, trans.translate("00519").equalsIgnoreCase("") ? "Use Instruction" : trans.translate("00519"));
                }

                if (RepairDetail.hasAttachment(lineItem.getDetailId(), "H")) {
                    menu.add(0, 2, 1, trans.translate("00217").equalsIgnoreCase("")
                            ? "View Instruction (PDF)" : trans.translate("00217") + " (PDF)");
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases drawable callbacks and children of the whole layout.
        recycleViews(findViewById(R.id.ELLinearLayout));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is consumed; leaving goes through the on-screen back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any pending progress dialog and resets the switcher.
        ProgressDialog dialog = pendingDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        ActivitySwitcher.reset();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Apart from camera, only location is handled: granted continues with the picture position
        // when PicGPSS is on, otherwise requestLocation re-checks and fills the details; denied
        // shows the settings prompt and clears permissionGranted.
        if (requestCode != REQUEST_CAMERA) {
            if (requestCode == REQUEST_LOCATION) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ActivitySwitcher.attachActivity(this);
                    permissionGranted = true;
                    if (picGpsEnabled) {
                        fetchLocationForPicture();
                    } else {
                        requestLocation(LocationType.GPS);
                    }
                } else {
                    showPermissionDenied(CommonHelper.getSettingOrDefault("00406",
                            "You must grant access to your device location in order to update GPS co-ordinates"));
                    permissionGranted = false;
                }
            }
            return;
        }

        // A granted camera permission repeats changePic, which now passes its permission check.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ActivitySwitcher.attachActivity(this);
            permissionGranted = true;
            changePic(null);
        } else {
            showPermissionDenied(CommonHelper.getSettingOrDefault("00402",
                    "You must grant access to your device camera in order to attach pictures to inspections."));
            permissionGranted = false;
        }
    }

    // Fills in the passing results and refreshes the screen.
    public void onResultClick(View view) {
        // autoFillPassResults fills the item's pass results; only when it reports true is the
        // screen reloaded.
        if (lineItem.hasDetailId() && new ResultRepository(PDroidApp.getAppContext()).autoFillPassResults(lineItem.getDetailId())) {
            loadResults();
            populateFields();
            loadPriTexts();
            loadWorkOrderDetails();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the double-launch guard and registers this screen with the switcher.
        navigating = false;
        ActivitySwitcher.init(this, NavigationHistory.Screen.EDIT_REPAIRDETAIL);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Ends the setup phase and makes any GPS request that was deferred.
        initializing = false;
        if (gpsRequested) {
            requestLocation(LocationType.GPS);
        }
    }

    /**
     * This loads text from the Classify field on the TRRM2 record.
     *
     * @return String Text from the record.
     */
    public String getClassify() {
        // A null CLASSIFY reads as '', and a missing row gives "".
        SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT IFNUll(TRRM2.CLASSIFY,'') AS ACTION ");
        sqlBuilder.append("FROM TRRM2 ");
        sqlBuilder.append("WHERE TRRM2.IDDETAILS=?");

        String sql = sqlBuilder.toString();
        Cursor curs = db.rawQuery(sql, new String[]{lineItem.getDetailId()});
        String ret = curs.moveToFirst() ? curs.getString(curs.getColumnIndex("ACTION")) : "";

        if (!curs.isClosed()) {
            curs.close();
        }

        if (db.isOpen()) {
            db.close();
        }

        dbHelper.close();
        return ret;
    }

    /**
     * This saves changes and moves to the next line item.
     *
     * @param view View that launched this action.
     */
    public void saveChangesNext(View view) {
        boolean validate = true;

        // Without a loaded item nothing is saved.
        if (lineItem.hasDetailId()) {
            String pid;
            if (TrsnStore.getInstance().isVersionAtLeast740()) {
                pid = lineItem.getPdaId();
            } else {
                pid = "";
            }

            // With min/max shown an out-of-range value opens the out-of-range dialog, while an
            // in-range or non-numeric value checks the image rule ("*" in the description and
            // isRequiredDetail true for type D); without min/max only the image rule applies.
            if (minMaxDisplay.getVisibility() == View.VISIBLE) {
                try {
                    double lineVal = Double.parseDouble(detailsEdit.getText().toString());
                    if (!(lineVal < Double.parseDouble(lineItem.getMinVal())) && !(lineVal > Double.parseDouble(lineItem.getMaxVal()))) {
                        if (descEdit.getText().toString().contains("*") && isRequiredDetail(lineItem.getDetailId(), pid, "D")) {
                            showMissingImageDialog(SaveAction.SAVE_NEXT);
                            validate = false;
                        }
                    } else {
                        showOutOfRangeDialog(SaveAction.SAVE_NEXT);
                        validate = false;
                    }
                } catch (NumberFormatException ex) {
                    if (descEdit.getText().toString().contains("*") && isRequiredDetail(lineItem.getDetailId(), pid, "D")) {
                        showMissingImageDialog(SaveAction.SAVE_NEXT);
                        validate = false;
                    }
                }
            } else if (descEdit.getText().toString().contains("*") && isRequiredDetail(lineItem.getDetailId(), pid, "D")) {
                showMissingImageDialog(SaveAction.SAVE_NEXT);
                validate = false;
            }
        } else {
            validate = false;
        }

        // Passing these gates still shows the missing image dialog when needsPicture is set;
        // otherwise it saves and moves to the next item only if the save succeeded.
        if (validate) {
            if (needsPicture) {
                showMissingImageDialog(SaveAction.SAVE_NEXT);
            } else if (validateAndSave()) {
                navigateLineItem(false);
            }
        }
    }

    /**
     * This saves changes and goes back.
     *
     * @param view View that launched this action.
     */
    public void saveChangesPrev(View view) {
        // Mirror of saveChangesNext, moving to the previous item with SAVE_PREV.
        new Translator();
        boolean validate = true;

        if (lineItem.hasDetailId()) {
            String pid;
            if (TrsnStore.getInstance().isVersionAtLeast740()) {
                pid = lineItem.getPdaId();
            } else {
                pid = "";
            }

            if (minMaxDisplay.getVisibility() == View.VISIBLE) {
                try {
                    double lineVal = Double.parseDouble(detailsEdit.getText().toString());
                    if (!(lineVal < Double.parseDouble(lineItem.getMinVal())) && !(lineVal > Double.parseDouble(lineItem.getMaxVal()))) {
                        if (descEdit.getText().toString().contains("*") && isRequiredDetail(lineItem.getDetailId(), pid, "D")) {
                            showMissingImageDialog(SaveAction.SAVE_PREV);
                            validate = false;
                        }
                    } else {
                        showOutOfRangeDialog(SaveAction.SAVE_PREV);
                        validate = false;
                    }
                } catch (NumberFormatException ex) {
                    if (descEdit.getText().toString().contains("*") && isRequiredDetail(lineItem.getDetailId(), pid, "D")) {
                        showMissingImageDialog(SaveAction.SAVE_PREV);
                        validate = false;
                    }
                }
            } else if (descEdit.getText().toString().contains("*") && isRequiredDetail(lineItem.getDetailId(), pid, "D")) {
                showMissingImageDialog(SaveAction.SAVE_PREV);
                validate = false;
            }
        } else {
            validate = false;
        }

        if (validate) {
            if (needsPicture) {
                showMissingImageDialog(SaveAction.SAVE_PREV);
            } else if (validateAndSave()) {
                navigateLineItem(true);
            }
        }
    }

    /**
     * TEXT shows a message under the quick buttons, RESET hides it.
     */
    public enum ResultDisplayMode {
        TEXT,
        RESET
    }

    /**
     * Which of the quantity and price inputs are shown.
     */
    public enum QuantityPriceMode {
        QTY,
        PRICE,
        QP,
        NONE
    }

    /**
     * DATE, DATETIME and TIME open a picker; DATESTAMP, TIMESTAMP and DTIMESTAMP write the current
     * moment straight away.
     */
    public enum DateTimeType {
        DATE,
        DATETIME,
        DATESTAMP,
        TIME,
        TIMESTAMP,
        DTIMESTAMP
    }

    public enum LocationType {
        GPS
    }

    /**
     * Tells the confirmation dialogs what follows a confirmed save: back to the list, next,
     * previous, or SAVE_COMPLETE to stay.
     */
    public enum SaveAction {
        SAVE_BACK,
        SAVE_NEXT,
        SAVE_PREV,
        SAVE_COMPLETE
    }

    /**
     * Writes a RepairDetail on a background thread with a progress dialog and orientation lock
     * around it.
     */
    public class SaveLineItemTask extends AsyncTask<String, Void, OperationResult> {
        private ProgressDialog progressDialog;
        /**
         * Its own orientation token, separate from the activity field of the same name.
         */
        public int dialogId = 0;
        private RepairDetail lineItem;

        /**
         * The no-argument form works on an empty detail.
         */
        public SaveLineItemTask() {
            lineItem = new RepairDetail();
        }

        @Override
        public OperationResult doInBackground(String... strings) {
            // Starts as success; editDescEnabled picks updateDetail (with description) or
            // updateDetailNoDescr, and a failed write returns the 00214 message.
            OperationResult ret = new OperationResult(true, "");

            if (editDescEnabled) {
                if (!lineItem.updateDetail()) {
                    ret = new OperationResult(false, CommonHelper.getSettingOrDefault("00214", "Unable to save, please try again."));
                }
            } else if (!lineItem.updateDetailNoDescr()) {
                ret = new OperationResult(false, CommonHelper.getSettingOrDefault("00214", "Unable to save, please try again."));
            }

            return ret;
        }

        @Override
        public void onPostExecute(OperationResult ret) {
            // Closes the progress dialog and unlocks, then on failure shows the message with
            // orientation locked until OK.
            progressDialog.dismiss();
            CommonHelper.lockOrientation(EditLineItemActivity.this, false, dialogId);
            if (!ret.isSuccess()) {
                dialogId = CommonHelper.lockOrientation(EditLineItemActivity.this, true, 0);
                MessageDialog aDialog = new MessageDialog(EditLineItemActivity.this, "", ret.getMessage());
                aDialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                CommonHelper.lockOrientation(EditLineItemActivity.this, false, dialogId);
                            }
                        });
                aDialog.show();
            }
        }

        @Override
        public void onPreExecute() {
            // Orientation is locked before the dialog; the dialog is not shown if the activity is
            // finishing.
            dialogId = CommonHelper.lockOrientation(EditLineItemActivity.this, true, 0);
            progressDialog = new ProgressDialog(EditLineItemActivity.this);
            progressDialog.setMessage(CommonHelper.getSettingOrDefault("00213", "Saving data, please wait..."));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

            if (!isFinishing()) {
                progressDialog.show();
            }
        }

        /**
         * Keeps the given detail object; validateAndSave passes the static lineItem it has just
         * filled.
         */
        public SaveLineItemTask(RepairDetail lineItem) {
            this.lineItem = lineItem;
        }
    }
}
