/*
 * Shows a searchable list of asset records and opens the asset, repair and inspection screens for
 * the chosen row. reloadAssets turns the search-by caption and the search text into field types
 * and criteria and starts an asynchronous query. AssetLoadCallback.onModel then fills the list,
 * the four colour counts and the colour subsets, restores the selection and reapplies any saved
 * colour filter. The search caption, the outstanding toggle, the last search text and the colour
 * filter choices are kept in GlobalSettings (assetSession) between visits. Barcode scans and NFC
 * tag ids feed the same search path as typed text.
 */
package com.bratenix.ui.asset;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.HeaderLayout;
import com.bratenix.ui.LandingNewActivity;
import com.bratenix.ui.fragments.MultipleSearchFragment;
import com.bratenix.ui.repair.AddInspectionActivity;
import com.bratenix.ui.repair.ViewRepairActivity;
import com.bratenix.ui.repair.ViewRepairDetailListActivity;

import app.asset.AssetRecord;
import app.asset.BlankRecord;
import app.asset.CommonHelper;
import app.asset.GlobalSettings;
import app.asset.JobRecord;
import app.asset.PAliasList;
import app.asset.Placement;
import app.asset.RepairRecord;
import app.asset.Translator;
import app.asset.TrsnStore;
import app.asset.WorkerRepository;
import app.db.option.ActionCallback;
import app.db.option.ModelCallback;
import app.db.option.RefreshListener;
import app.model.BarcodeResult;
import app.core.scan.barcode.BarcodeScanner;
import app.sync2.MenuBuildTask;
import app.sync2.ReportData;
import app.ui.MessageDialog;
import app.model.repair.NumberRangeInputFilter;
import app.asset.column.DismissCallback;
import app.asset.column.InfoField;
import app.asset.column.InspectionController;
import app.asset.column.WorkStatus;
import app.ui.list.AssetListAdapter;
import app.ui.list.NavigationHistory;
import app.navigation.ActivitySwitcher;
import app.navigation.HexCodec;
import app.navigation.StringUtils;
import app.navigation.WeakObjectCache;
import widget.popup.action.ActionDialog;
import widget.popup.action.ActionMenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class ViewAssetsActivity extends AppCompatActivity implements RefreshListener, HeaderLayout.OnHeaderButtonListener, MultipleSearchFragment.SearchListener {

    public static int seedA = -1163005939;

    public static int seedB = -804392947;

    private android.widget.ImageView homeIcon;

    private View rootView;

    private android.widget.LinearLayout assetCountsLayout;

    /**
     * Overlay shown and made clickable by setMenuVisible while the header popup menu is open, and
     * hidden again when the menu is dismissed or an item is picked.
     */
    private android.widget.LinearLayout menuDisplayLayout;
    private TextView titleView;
    private TextView subtitleView;
    private HeaderLayout headerLayout;
    /**
     * Sorted display labels of the searchable fields, built by loadSearchFields; index i here
     * always pairs with index i in searchFieldCodes.
     */
    private String[] searchFieldLabels;
    /**
     * Field codes such as "ToolNumber" or "Location" that reloadAssets compares case-insensitively
     * to pick the InfoField to search on.
     */
    private String[] searchFieldCodes;
    private String[] spareFields;
    /**
     * Indices into searchFieldLabels for the current primary and secondary search fields;
     * loadSearchFields treats a secondary index of 0 as no secondary field.
     */
    private int primaryColumnIndex = 0;
    private int secondaryColumnIndex = 0;

    /**
     * Location id passed in the launching intent; when set, it is forwarded to EditAssetActivity
     * on add and makes onCreate search by the location field.
     */
    private String locationFilter = "";

    /**
     * Full result of the last load, replaced on every onModel call and never null afterwards (an
     * empty array stands for no rows).
     */
    private AssetRecord[] allAssets;
    /**
     * Subset currently shown while a colour filter is active; reset to null when the filter is
     * switched off.
     */
    private AssetRecord[] visibleAssets;

    /**
     * Raw primary and secondary search texts as entered in the search fragment, handed back to it
     * when the dialog is reopened.
     */
    private String searchTextPrimary = "";
    private String searchTextSecondary = "";
    private boolean countsVisible = false;

    /**
     * Candidate column labels for grid mode; position c here is selected by character c of the
     * GridCols category string in loadColumnPreferences.
     */
    private String[] columnLabels;

    /**
     * Display labels resolved from settings in initViews; labelsToSearchTypes and reloadAssets
     * compare against these exact strings, so they must be loaded before either runs.
     */
    private String toolNumberLabel;
    private String subcategoryLabel;
    private String descriptionLabel;
    private String locationLabel;
    private String officeLabel;
    private String floorLabel;
    private String serialLabel;
    private String makeLabel;
    private String modelLabel;
    private String commentsLabel;
    private String workerLabel;
    private String jobLabel;
    private String statusLabel;
    private String currentValueLabel;
    private String categoryLabel;
    private String latitudeLabel;
    private String longitudeLabel;

    /**
     * Shared by the search-by and search-text click listeners so that a second tap on either
     * within 1000 ms of the last accepted tap is ignored.
     */
    private long lastClickTime = 0;

    /**
     * Asset id to reselect after the next load; taken from the launching intent or saved state,
     * and cleared by a row click or when the id is not in the new results.
     */
    private String previouslySelectedAsset;

    /**
     * The NFC fields are only set when the terminal has RFID turned on; otherwise nfcAdapter stays
     * null and the dispatch calls in onPause and onResume are skipped.
     */
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;
    private String[][] techLists;
    /**
     * Item ids for the popup menu; buildActionMenu registers them and its listener switches on the
     * same values.
     */
    private static final int MENU_INFO = 1;
    private static final int MENU_CHANGE = 2;
    private static final int MENU_INSPECT = 3;
    private static final int MENU_EDIT = 4;
    private static final int MENU_ADD = 5;
    private static final int MENU_SCAN = 6;
    private static final int MENU_OUTSTANDING = 7;

    /**
     * MENU_SEPARATOR has no case in the menu listener, so picking it does nothing.
     */
    private static final int MENU_SEPARATOR = 50;
    private static final int MENU_LOGOUT = 99;
    /**
     * Set by reloadAssets from the selected search field and passed to AssetListAdapter;
     * secondarySearchType is only updated when a secondary field is present.
     */
    public InfoField searchType;
    public InfoField secondarySearchType;
    private ImageView outstandingIcon;
    private ImageView scanToolNumberIcon;
    private ImageView replicateIcon;
    /**
     * True from showSearchDialog until onSearchSubmitted; while true and the fragment is visible,
     * an NFC tag id goes into the fragment instead of the main search box.
     */
    private boolean searchDialogOpen = false;
    private MultipleSearchFragment searchFragment;
    private String searchTextSent;
    private ImageView scanIcon = null;
    private ImageView addIcon = null;
    private ImageView inspectIcon = null;
    private TextView searchByView = null;
    private TextView searchTextView = null;
    /**
     * Views of the four colour count tiles; the count text views are written from each load result
     * and the click handlers read them to ignore a colour with a count of "0".
     */
    private ImageView orangeCountIcon, redCountIcon, yellowCountIcon, greenCountIcon;
    private TextView orangeCountView, redCountView, yellowCountView, greenCountView;
    private Button orangeButton, yellowButton, redButton, greenButton;
    private LinearLayout orangeBorder, redBorder, yellowBorder, greenBorder;
    private TextView column1View = null;
    private TextView column2View = null;
    private TextView column3View = null;
    private TextView column4View = null;
    private TextView column5View = null;
    private TextView column6View = null;
    private TextView column7View = null;
    private TextView column8View = null;
    /**
     * The eight header views in on-screen order; refreshColumnViews and highlightColumns address
     * them by the same index as gridColumns.
     */
    private TextView[] columnViews;
    /**
     * Upper bound on header columns: 4 on phones, raised to 8 in initViews on large screens or
     * when the isPhone resource is false.
     */
    private int columnCount = 4;
    /**
     * True when the GridCols placement is "y" and selects at least one column; then the adapter
     * receives one InfoField per header column.
     */
    private Boolean gridMode = false;
    private TextView listHeaderView = null;
    private ListView listView = null;
    private ProgressBar progressBar;
    private Boolean filterActive = false; // set if we are filtering on colour
    private Boolean orangeSelected = false;
    private Boolean yellowSelected = false;
    private Boolean redSelected = false;
    private Boolean greenSelected = false;
    /**
     * Row subsets for each colour from the last load; a list that comes back null leaves the
     * previous array in place.
     */
    private AssetRecord[] orangeAssets, yellowAssets, redAssets, greenAssets;
    /**
     * Set in loadColumnPreferences only when the PendingA placement is "y"; from there it is at
     * least 1, since 0 and unparsable values become 1.
     */
    private int pendingCount = -1; // PendingA option passed to the outstanding search
    /**
     * Popup behind the header menu button, produced by buildActionMenu and required to exist
     * before initViews attaches its dismiss listener.
     */
    private ActionDialog popupMenu;
    /**
     * Id of the selected row, with "-1" meaning none; every action that needs a row checks for
     * "-1" first and shows the "please select" message.
     */
    private String selectedAssetId = "-1";
    /**
     * Set when the inspection action dialog is cancelled in confirmInspectWithDialog, so that the
     * next guardInspect goes straight to its callback; showOpenInspectionDialog resets it.
     */
    private boolean skipNextPrompt = false;
    /**
     * Header labels currently shown, at most columnCount entries; either the configured grid
     * columns or the 3 or 5 default columns.
     */
    private List<String> gridColumns;
    /**
     * Progress dialog shown while another screen launches; onPause dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Token returned when the screen orientation is locked for a dialog; the same token is passed
     * back when the dialog's button unlocks it.
     */
    private int loadingToken;
    /**
     * True between onFinish and onLoadStarted, i.e. while a query is running; onStart checks it so
     * it does not start a second load.
     */
    private boolean loading = false;
    /**
     * Holds the settings this screen keeps between visits: setting01 the search-by caption,
     * setting05 the outstanding toggle, setting07 the last search text, and setting12 to setting15
     * the orange, yellow, red and green filters.
     */
    private GlobalSettings assetSession;
    /**
     * One map reused for every screen launch; each launcher clears it first so that keys from an
     * earlier launch are not passed on.
     */
    private HashMap<String, Object> extras;

    /**
     * Rebinds the list to the given rows, used when a colour filter is switched on or off without
     * reloading; in grid mode the adapter gets one InfoField per header column, otherwise null.
     */
    private void bindAssets(AssetRecord[] assets) {
        AssetListAdapter adapter;
        if (gridMode) {
            InfoField[] types = labelsToSearchTypes(gridColumns);
            adapter = new AssetListAdapter(this, R.layout.nd_view_asset_item, assets, searchType, types);
        } else {
            adapter = new AssetListAdapter(this, R.layout.nd_view_asset_item, assets, searchType, null);
        }
        listView.setAdapter(adapter);
    }

    /// Initializes the views:
    private void initViews() {

        // Read previously selected asset, if any:
        if (selectedAssetId.trim().compareTo("-1") == 0 || selectedAssetId.trim().compareTo("") == 0) {
            // Only a missing selection ("-1" or blank) is replaced by the stored selected asset;
            // note that the first-time search field setup further down resets it to "-1".
            selectedAssetId = AssetRecord.getSelectedAsset();
        }

        toolNumberLabel = CommonHelper.getSettingOrDefault("00093", "Toolnumber");
        subcategoryLabel = CommonHelper.getSettingOrDefault("00384", "Subcategory");
        descriptionLabel = CommonHelper.getSettingOrDefault("00182", "Descr");
        locationLabel = CommonHelper.getSettingOrDefault("00057", "Location");
        officeLabel = CommonHelper.getSettingOrDefault("00140", "Office");
        floorLabel = CommonHelper.getSettingOrDefault("00129", "Floor");
        serialLabel = CommonHelper.getSettingOrDefault("00181", "Serial");
        makeLabel = CommonHelper.getSettingOrDefault("00179", "Make");
        modelLabel = CommonHelper.getSettingOrDefault("00180", "Model");
        commentsLabel = CommonHelper.getSettingOrDefault("00139", "Comments");
        workerLabel = CommonHelper.getSettingOrDefault("00085", "Worker");
        jobLabel = CommonHelper.getSettingOrDefault("00059", "Job");
        statusLabel = CommonHelper.getSettingOrDefault("00070", "Status");
        currentValueLabel = CommonHelper.getSettingOrDefault("00556", "CurrentValue");
        categoryLabel = CommonHelper.getSettingOrDefault("00154", "Category");
        latitudeLabel = CommonHelper.getSettingOrDefault("00185", "Latitude");
        longitudeLabel = CommonHelper.getSettingOrDefault("00186", "Longitude");

        // Search common controls:
        if (searchTextView == null) {
            searchTextView = (TextView) this.findViewById(R.id.editAVSearchText);
            searchTextView.setHint(CommonHelper.getSettingOrDefault("00194", "Search"));
        }

        if (assetCountsLayout == null) {
            assetCountsLayout = (LinearLayout) this.findViewById(R.id.AssetCounts);
        }
        // screenLayout packs several flags, so masking with SCREENLAYOUT_SIZE_MASK leaves only the
        // size class, which is compared against LARGE.
        final int configuration = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Larger screens and tablets show more columns
        if ((configuration >= Configuration.SCREENLAYOUT_SIZE_LARGE)
                || !getResources().getBoolean(R.bool.isPhone)) {
            columnCount = 8;
        }

        if (column1View == null) {
            column1View = (TextView) this.findViewById(R.id.textAVColumn1);
        }

        if (column2View == null) {
            column2View = (TextView) this.findViewById(R.id.textAVColumn2);
        }

        if (column3View == null) {
            column3View = (TextView) this.findViewById(R.id.textAVColumn3);
        }

        if (column4View == null) {
            column4View = (TextView) this.findViewById(R.id.textAVColumn4);
        }

        if (column5View == null) {
            column5View = (TextView) this.findViewById(R.id.textAVColumn5);
        }

        if (column6View == null) {
            column6View = (TextView) this.findViewById(R.id.textAVColumn6);
        }

        if (column7View == null) {
            column7View = (TextView) this.findViewById(R.id.textAVColumn7);
        }

        if (column8View == null) {
            column8View = (TextView) this.findViewById(R.id.textAVColumn8);
        }

        // Built after every column view is looked up; loadColumnPreferences, called next, relies
        // on this array through refreshColumnViews.
        columnViews = new TextView[]{column1View, column2View, column3View, column4View, column5View,
                column6View, column7View, column8View};

        if (outstandingIcon == null) {
            outstandingIcon = (ImageView) this.findViewById(R.id.ivOutstandingAsset);
        }

        if (scanToolNumberIcon == null) {
            scanToolNumberIcon = (ImageView) this.findViewById(R.id.imgBtnCAScanToolNumber);
        }

        if (replicateIcon == null) {
            replicateIcon = (ImageView) this.findViewById(R.id.imgBtnReplicate);
        }

        // Must follow the icon lookups above, because it sets the visibility of the outstanding,
        // scan and replicate icons, and must precede loadSearchFields, which depends on gridMode.
        loadColumnPreferences();

        // The search field list is built only on the first call, while searchByView is still
        // unset; the ordering matters because restoreSearchSelection reads the outstanding icon's
        // visibility.
        if (searchByView == null) {
            searchByView = (TextView) this.findViewById(R.id.spinnerAVSearchBy);
            searchByView.setEnabled(false);
            searchByView.setClickable(true);
            loadSearchFields();
            selectedAssetId = "-1";
        }

        searchByView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Debounce shared with the search text listener: a tap within 1000 ms of the last
                // accepted one is dropped, so a double tap cannot open two search dialogs.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                showSearchDialog();
            }
        });

        searchTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                showSearchDialog();
            }
        });

        if (redCountIcon == null) {
            redCountIcon = (ImageView) this.findViewById(R.id.imageAVRedCount);
        }

        if (orangeCountIcon == null) {
            orangeCountIcon = (ImageView) this.findViewById(R.id.imageAVOrangeCount);
        }
        if (yellowCountIcon == null) {
            yellowCountIcon = (ImageView) this.findViewById(R.id.imageAVYellowCount);
        }
        if (greenCountIcon == null) {
            greenCountIcon = (ImageView) this.findViewById(R.id.imageAVGreenCount);
        }

        if (orangeCountView == null) {
            orangeCountView = (TextView) this.findViewById(R.id.editAVOrangeCount);
        }

        if (redCountView == null) {
            redCountView = (TextView) this.findViewById(R.id.editAVRedCount);
        }
        if (yellowCountView == null) {
            yellowCountView = (TextView) this.findViewById(R.id.editAVYellowCount);
        }

        if (greenCountView == null) {
            greenCountView = (TextView) this.findViewById(R.id.editAVGreenCount);
        }

        if (orangeButton == null) {
            orangeButton = (Button) this.findViewById(R.id.BtnOrangeColour);
        }

        if (orangeBorder == null) {
            orangeBorder = (LinearLayout) this.findViewById(R.id.ViewOrangeColour);
        }

        if (yellowButton == null) {
            yellowButton = (Button) this.findViewById(R.id.BtnYellowColour);
        }

        if (yellowBorder == null) {
            yellowBorder = (LinearLayout) this.findViewById(R.id.ViewYellowColour);
        }

        if (redButton == null) {
            redButton = (Button) this.findViewById(R.id.BtnRedColour);
        }

        if (redBorder == null) {
            redBorder = (LinearLayout) this.findViewById(R.id.ViewRedColour);
        }

        if (greenButton == null) {
            greenButton = (Button) this.findViewById(R.id.BtnGreenColour);
        }

        if (greenBorder == null) {
            greenBorder = (LinearLayout) this.findViewById(R.id.ViewGreenColour);
        }

        if (scanIcon == null) {
            scanIcon = (ImageView) this.findViewById(R.id.imageAVScan);
        }

        if (addIcon == null) {
            addIcon = (ImageView) this.findViewById(R.id.imageAVAdd);
        }

        if (inspectIcon == null) {
            inspectIcon = (ImageView) this.findViewById(R.id.imageAVInspect);
        }

        if (listView == null) {
            listView = (ListView) this.findViewById(R.id.assetList);
            listView.setDivider(getResources().getDrawable(R.drawable.transperent_color));
        }

        if (progressBar == null) {
            progressBar = (ProgressBar) this.findViewById(R.id.pbAssetList);
        }

        if (homeIcon == null) {
            this.homeIcon = (ImageView) this.findViewById(R.id.imageAVHome);
        }

        if (menuDisplayLayout == null) {
            this.menuDisplayLayout = (LinearLayout) this.findViewById(R.id.Menu_Display);
        }

        // apply permissions:
        scanIcon.setVisibility(AssetRecord.canPerform(AssetRecord.AssetAction.CHANGE_TOOLNUMBER) ? View.VISIBLE : View.GONE);
        addIcon.setVisibility(AssetRecord.canPerform(AssetRecord.AssetAction.ADD_ASSET) ? View.VISIBLE : View.GONE);
        inspectIcon.setVisibility(AssetRecord.canPerform(AssetRecord.AssetAction.ADD_INSPECT) ? View.VISIBLE : View.GONE);

        // Creates popupMenu; it has to run before the listeners below, which call popupMenu.show
        // and setDismissListener.
        buildActionMenu();
        if (headerLayout == null) {
            headerLayout = (HeaderLayout) this.findViewById(R.id.rmain_menuheader);
            // The header click listener and button listener are attached once, when headerLayout
            // is first found; the dismiss listener below is reattached on each call.
            headerLayout.getMenu().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    popupMenu.show(v);
                    setMenuVisible(true);

                }

            });
            headerLayout.setOnHeaderButtonListener(this);
        }
        popupMenu.setDismissListener(new ActionDialog.DismissListener() {

            @Override
            public void onDismiss() {
                setMenuVisible(false);
            }

        });

        adjustLayoutSizes();
    }

    /**
     * Reads the Asset screen placements to decide which icons show, whether counts show, the
     * outstanding age option and the header columns, then redraws the headers. Example for grid
     * columns: with columnCount 4 and a GridCols category of "1010001", characters 0, 2 and 6 are
     * '1', so the headers become the tool number, location and current value labels.
     */
    private void loadColumnPreferences() {
        // Outstanding filter icon
        Placement outstandingPlacement = PDroidApp.getSessionManager().findByScreenAndField("Asset", "PendingA");
        if (outstandingPlacement.matchesLabel("y")) {
            outstandingIcon.setVisibility(View.VISIBLE);
            try {
                // The PendingA category is parsed as the outstanding option: "30" gives 30, "0" is
                // bumped to 1, and a non-numeric or null category lands in the catch and also
                // gives 1.
                this.pendingCount = Integer.parseInt(outstandingPlacement.getCategory());
                if (pendingCount == 0) {
                    pendingCount += 1;
                }
            } catch (NumberFormatException e1) {
                e1.printStackTrace();
                this.pendingCount = 1;
            }
        } else {
            outstandingIcon.setVisibility(View.GONE);
        }

        // hide the barcode scanning icon
        Placement scanToolnumberPlacement = PDroidApp.getSessionManager().findByScreenAndField("Asset", "ScanAsset");
        // The scan icon is hidden only on an explicit "n"; any other label leaves its layout
        // visibility untouched.
        if (scanToolnumberPlacement.matchesLabel("n")) {
            scanToolNumberIcon.setVisibility(View.GONE);
        }

        // show the replicate icon when replication is allowed
        if (PDroidApp.getSessionManager().findByScreenAndField("Asset",
                "Replicate").matchesLabel("y") ||
                PDroidApp.getSessionManager().findByScreenAndField("Asset",
                        "ReplicateW").matchesLabel("y")) {
            replicateIcon.setVisibility(View.VISIBLE);
        }


        //
        // Handle enabled counts:
        //
        Placement displayCountsPlacement = PDroidApp.getSessionManager().findByScreenAndField("Asset", "DisplayCount");
        // DisplayCount "y" shows the colour count row; anything else hides it.
        if (displayCountsPlacement.matchesLabel("y"))
            setCountsVisible(true);
        else
            setCountsVisible(false);

        //
        // Handle column toggles:
        //
        columnLabels = new String[]{toolNumberLabel,
                jobLabel,
                locationLabel,
                floorLabel,
                officeLabel,
                descriptionLabel,
                currentValueLabel,
                commentsLabel,
                makeLabel,
                modelLabel,
                serialLabel,
                statusLabel,
                categoryLabel,
                subcategoryLabel,
                workerLabel};
        gridColumns = new ArrayList<String>();
        // gridMode is reset here so a change of placement is picked up each time; it stays true
        // only if GridCols is "y" and at least one column is selected.
        gridMode = false;

        Placement gridColumnsPlacement = PDroidApp.getSessionManager().findByScreenAndField("Asset",
                "GridCols");
        if (gridColumnsPlacement.matchesLabel("y")) {
            gridMode = true;
        }
        if (gridMode) {
            String columns = gridColumnsPlacement.getCategory();
            if (columns == null || columns.isEmpty()) {
                gridMode = false;
            } else {
                int gridCount = 0;
                // Character c selects columnLabels[c], and selection stops adding once columnCount
                // columns are taken, e.g. "1111111" on a phone keeps only the first four: tool
                // number, job, location and floor.
                for (int c = 0; c < columns.length(); c++) {
                    if (columns.charAt(c) == '1') {
                        if (gridCount < columnCount) {
                            gridColumns.add(columnLabels[c]);
                            gridCount++;
                        }
                    }
                }

                if (gridColumns.size() == 0) {
                    gridMode = false;
                }
            }
        }

        //add default columns based on screen size
        if (!gridMode) {
            if (columnCount == 4) {
                gridColumns.add(toolNumberLabel);
                gridColumns.add(subcategoryLabel);
                gridColumns.add(descriptionLabel);
            } else {
                gridColumns.add(toolNumberLabel);
                gridColumns.add(subcategoryLabel);
                gridColumns.add(serialLabel);
                gridColumns.add(modelLabel);
                gridColumns.add(descriptionLabel);
            }
        }

        refreshColumnViews();
    }

    /**
     * Maps header labels back to fields by exact string equality with the resolved labels, testing
     * in the order below; a label that matches none stays null. With default labels,
     * ["Toolnumber", "Descr"] becomes [TOOLNUMBER, DESCRIPTION].
     */
    private InfoField[] labelsToSearchTypes(List<String> columns) {
        InfoField[] output = new InfoField[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            String col = columns.get(i);
            if (col.equals(toolNumberLabel)) {
                output[i] = InfoField.TOOLNUMBER;
            } else if (col.equals(jobLabel)) {
                output[i] = InfoField.JOB;
            } else if (col.equals(locationLabel)) {
                output[i] = InfoField.LOCATION;
            } else if (col.equals(floorLabel)) {
                output[i] = InfoField.FLOOR;
            } else if (col.equals(officeLabel)) {
                output[i] = InfoField.OFFICE;
            } else if (col.equals(descriptionLabel)) {
                output[i] = InfoField.DESCRIPTION;
            } else if (col.equals(currentValueLabel)) {
                output[i] = InfoField.CURRENTVALUE;
            } else if (col.equals(commentsLabel)) {
                output[i] = InfoField.COMMENTS;
            } else if (col.equals(makeLabel)) {
                output[i] = InfoField.MAKE;
            } else if (col.equals(modelLabel)) {
                output[i] = InfoField.MODEL;
            } else if (col.equals(serialLabel)) {
                output[i] = InfoField.SERIAL;
            } else if (col.equals(statusLabel)) {
                output[i] = InfoField.STATUS;
            } else if (col.equals(categoryLabel)) {
                output[i] = InfoField.CATEGORY;
            } else if (col.equals(subcategoryLabel)) {
                output[i] = InfoField.SUBCATEGORY;
            } else if (col.equals(workerLabel)) {
                output[i] = InfoField.WORKER;
            }
        }
        return output;
    }

    /**
     * With an open repair, asks whether to add a new inspection or open the existing one; without
     * one, runs the inspection window check and then offers to create an inspection.
     */
    private void openInspection(final AssetRecord asset) {
        RepairRecord latestRepair = asset.getLatestRepair();
        if (latestRepair != null) {
            showOpenInspectionDialog(asset, latestRepair, asset.countOpenRepairs());
        } else {
            final Translator translator = new Translator();
            // no open repair - check inspect window
            guardInspect(asset.getAssetId(), asset.getToolNum(), new DismissCallback() {
                @Override
                public void onDismiss() {
                    confirmAddInspection(asset.getAssetId(), asset.getToolNum(),
                            translator.translate("00235").equalsIgnoreCase("") ?
                                    "There are no inspections for this barcode. Would you like to create one?" :
                                    translator.translate("00235"));
                }
            });
        }
    }

    /**
     * Shows one header view per entry in gridColumns, in order, and hides the rest; with the 3
     * phone defaults, columns 1 to 3 show and 4 to 8 are gone.
     */
    private void refreshColumnViews() {
        for (int i = 0; i < columnViews.length; i++) {
            TextView column = columnViews[i];
            if (i < gridColumns.size()) {
                column.setVisibility(View.VISIBLE);
                column.setText(gridColumns.get(i));
            } else {
                column.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Launch pattern shared by all navigation methods: unregister this activity, refill the shared
     * extras map, show progress, then start the target screen.
     */
    private void openRepairDetail(String id) {
        PDroidApp.unregisterActivity(this);
        extras.clear();
        extras.put("id", id);
        progressDialog = ActivitySwitcher.showProgress();
        ActivitySwitcher.launchWithExtras(ViewRepairDetailListActivity.class, extras);
    }

    /**
     * Builds the list of searchable fields, sorts it by label ignoring case, splits it into the
     * parallel label and code arrays, and restores the saved search-by choice into searchByView.
     */
    private void loadSearchFields() {
        TrsnStore repo = PDroidApp.getSettings();
        ArrayList<BlankRecord> items = new ArrayList<BlankRecord>();

        // Job becomes searchable only when more than one job exists; CurrentValue and Category
        // only in grid mode; Worker only when workers are enabled.
        boolean multipleJobs = JobRecord.countJobs() > 1;

        items.add(new BlankRecord(toolNumberLabel, "ToolNumber"));
        items.add(new BlankRecord(subcategoryLabel, "SubCategory"));
        items.add(new BlankRecord(descriptionLabel, "Description"));
        items.add(new BlankRecord(officeLabel, "Office"));
        items.add(new BlankRecord(locationLabel, "Location"));
        items.add(new BlankRecord(floorLabel, "Floor"));
        items.add(new BlankRecord(serialLabel, "Serial"));
        items.add(new BlankRecord(makeLabel, "Make"));
        items.add(new BlankRecord(modelLabel, "Model"));
        items.add(new BlankRecord(commentsLabel, "Comments"));
        items.add(new BlankRecord(statusLabel, "Status"));

        if (gridMode) {
            items.add(new BlankRecord(currentValueLabel, "CurrentValue"));
            items.add(new BlankRecord(categoryLabel, "Category"));
        }
        if (multipleJobs) items.add(new BlankRecord(jobLabel, "Job"));
        if (WorkerRepository.isWorkerEnabled()) items.add(new BlankRecord(workerLabel, "Worker"));
        else if (!repo.hasDefaultUnitOrNoExtra()) commentsLabel = workerLabel;

        PAliasList loginSession = PDroidApp.getSessionManager();

        if (loginSession != null) {
            Placement factor = loginSession.findByScreenAndField("All", "NewBluei");
            if (factor != null) {
                if (factor.matchesLabel("y")) {
                    // Latitude and Longitude are offered when All/NewBluei is "y" and its trimmed
                    // category contains "G" or "H" respectively; a null or blank category adds
                    // neither.
                    String category = factor.getCategory() == null ? null : factor.getCategory().trim();
                    if (category != null && !category.equals("")) {
                        if (category.contains("G")) {
                            items.add(new BlankRecord(latitudeLabel, "Latitude"));
                        }
                        if (category.contains("H")) {
                            items.add(new BlankRecord(longitudeLabel, "Longitude"));
                        }
                    }
                }
            }
        }

        // Sorting happens before the arrays are filled, so saved captions are looked up by label
        // text, never by a fixed position.
        Collections.sort(items, new Comparator<BlankRecord>() {
            @Override
            public int compare(BlankRecord left, BlankRecord right) {
                return left.getFirst().toLowerCase().compareTo(right.getFirst().toLowerCase());
            }});

        searchFieldLabels = new String[items.size()];
        searchFieldCodes = new String[items.size()];
        for(int i = 0; i < items.size(); i++){
            BlankRecord record = items.get(i);
            searchFieldLabels[i] = record.getFirst();
            searchFieldCodes[i] = record.getSecond();
        }

        // restoreSearchSelection returns one index, or two when a "primary~secondary" caption was
        // saved.
        int[] indices = restoreSearchSelection();
        if (indices.length > 1) {
            primaryColumnIndex = indices[0];
            secondaryColumnIndex = indices[1];
        } else {
            primaryColumnIndex = indices[0];
        }
        // A secondary index of 0 is read as no secondary, so the caption shows "Primary~Secondary"
        // only for a non-zero index.
        if (secondaryColumnIndex != 0) {
            String display = searchFieldLabels[primaryColumnIndex] + "~" + searchFieldLabels[secondaryColumnIndex];
            searchByView.setText(display);
        } else
            searchByView.setText(searchFieldLabels[primaryColumnIndex]);
    }

    // sync and load the previously selected state.
    // returns search field index
    private int[] restoreSearchSelection() {
        // The outstanding state is restored only when the icon is visible (PendingA "y") and
        // setting05 is "Yes"; highlightColumns then writes titleView, which setupToolbar must
        // already have found.
        if (outstandingIcon.getVisibility() == View.VISIBLE) {
            String val = assetSession.getSetting05();
            if (val != null) {
                if (val.equalsIgnoreCase("Yes")) {
                    outstandingIcon.setSelected(true);
                    // highlight the column headers if we are outstanding
                    if (outstandingIcon.isSelected()) {
                        highlightColumns(true, true,
                                ContextCompat.getColor(this, R.color.outstanding_darker));
                    }
                }
            }
        }
        int[] found;
        String searchId = assetSession.getSetting01();
        if (searchId != null) {
            if (searchId.contains("~")) {
                String[] titles = searchId.split("~");
                String primaryTitle = titles[0];
                String secondaryTitle = titles[1];
                int primaryIdx = CommonHelper.findSpinnerIndex(primaryTitle,
                        searchFieldLabels);
                int secondaryIdx = CommonHelper.findSpinnerIndex(secondaryTitle,
                        searchFieldLabels);
                found = new int[]{primaryIdx, secondaryIdx};
            } else {
                int idx = CommonHelper.findSpinnerIndex(searchId, searchFieldLabels);
                found = new int[]{idx};
            }
        } else {
            int idx = CommonHelper.findSpinnerIndex(toolNumberLabel, searchFieldLabels);
            found = new int[]{idx};
            saveSearchSelection(searchFieldLabels[idx]);
        }

        return found;
    }

    /**
     * Replaces any existing fragment tagged "search" and records the transaction on the back
     * stack, then opens MultipleSearchFragment with the current fields, indices and texts; the
     * result comes back through onSearchSubmitted.
     */
    private void showSearchDialog() {
        searchDialogOpen = true;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("search");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        searchFragment = MultipleSearchFragment.newInstance(
                searchFieldLabels,
                searchFieldCodes,
                primaryColumnIndex,
                secondaryColumnIndex,
                searchTextPrimary,
                searchTextSecondary);
        searchFragment.show(ft, "search");
    }

    /**
     * Finds the list position of an asset id, compared ignoring case, in whichever array is bound
     * (visibleAssets while filtered, otherwise allAssets). Returns 0 when the array is null, has
     * fewer than two rows, or lacks the id; e.g. ids [A, B, C] with "b" gives 1 and with "Z" gives
     * 0.
     */
    private int indexOfAsset(String assetId) {
        int index = 0;
        if (this.filterActive) {
            if (this.visibleAssets == null || visibleAssets.length <= 1)
                return index;
            int length = visibleAssets.length;
            while (index != length) {
                if (assetId.equalsIgnoreCase(visibleAssets[index].getAssetId()))
                    break;
                else
                    index++;
            }
            if (index == length)
                return 0;
        } else {
            if (allAssets == null || allAssets.length <= 1)
                return index;
            int length = allAssets.length;
            while (index != length) {
                if (assetId.equalsIgnoreCase(allAssets[index].getAssetId()))
                    break;
                else
                    index++;
            }
            if (index == length)
                return 0;
        }
        return index;
    }

    /**
     * Creates replicaCount copies of the parent, copies its repairs to each copy when ReplicateW
     * is "y", then switches the search to the tool number field with the parent's tool number and
     * reloads.
     */
    private void afterReplicate(final AssetRecord parent, final int replicaCount) {
        ArrayList<HashMap<String, String>> replicated = parent.replicate(replicaCount);
        if (replicated.size() > 0) {
            // repairs are only copied when ReplicateW is enabled
            if (PDroidApp.getSessionManager().findByScreenAndField("Asset", "ReplicateW").matchesLabel("y")) {
                // Each replica map supplies the new asset's "assetID" and "toolnum", which
                // RepairRecord.replicateForAsset uses together with the parent id.
                for (HashMap<String, String> replica : replicated) {
                    RepairRecord.replicateForAsset(parent.getAssetId(), replica.get("assetID"), replica.get("toolnum"));
                }
            }
        }
        int index = CommonHelper.findSpinnerIndex(toolNumberLabel, searchFieldLabels);
        String criteria = this.searchFieldLabels[index];
        saveSearchSelection(criteria);
        searchByView.setText(criteria);
        // the search text is limited to 16 characters
        String text = parent.getToolNum();
        // Only the first 16 characters are used as search text, so a 20-character tool number is
        // searched by its first 16.
        if (text.length() > 16) {
            text = text.substring(0, 16);
        }
        searchTextPrimary = text;
        searchTextView.setText(text);
        reloadAssets();
    }

    /**
     * The caption is stored as shown, e.g. "Location" or "Location~Floor", which is the format
     * restoreSearchSelection splits on "~".
     */
    private void saveSearchSelection(String caption) {
        assetSession.setSetting01(caption);
    }

    private void readIntentExtras() {
        // An empty "previouslySelectedAsset" extra is treated the same as a missing one.
        String previous = getIntent().getStringExtra("previouslySelectedAsset");
        previouslySelectedAsset = previous;
        if (previous != null && previous.equals("")) {
            previouslySelectedAsset = null;
        }
    }

    /**
     * Records the flag and shows or hides the row of colour counts.
     */
    public void setCountsVisible(boolean visible) {
        this.countsVisible = visible;
        if (visible)
            assetCountsLayout.setVisibility(View.VISIBLE);
        else
            assetCountsLayout.setVisibility(View.GONE);
    }

    /**
     * Runs callback either after the inspection controller's dialog is dismissed, when inspection
     * is possible and no prompt skip is pending, or at once otherwise.
     */
    private void guardInspect(final String labelCode, final String toolNum, final DismissCallback callback) {
        InspectionController controller = new InspectionController(this, labelCode);
        if (controller.canInspect() && !skipNextPrompt) {
            controller.setDismissCallback(callback);
            controller.launchInspection(InspectionController.DialogAction.INSPECT,
                    InspectionController.InspectionMode.ADD,
                    labelCode,
                    toolNum,
                    NavigationHistory.Screen.VIEW_ASSETS);
        } else {
            callback.onDismiss();
        }
    }

    private void openRepairByToolNumber(String toolnum) {
        PDroidApp.unregisterActivity(this);
        extras.clear();
        extras.put("existingToolNumber", toolnum);
        progressDialog = ActivitySwitcher.showProgress();
        ActivitySwitcher.launchWithExtras(ViewRepairActivity.class, extras);
    }

    /**
     * Locks the orientation, builds an Add New / Open existing dialog and, depending on
     * All/InspectAsk, either shows it through confirmInspectWithDialog or goes straight to the
     * existing inspections.
     */
    private void showOpenInspectionDialog(final AssetRecord parent, final RepairRecord latest, final int repairCount) {
        skipNextPrompt = false;
        loadingToken = CommonHelper.lockOrientation(this, true, 0);

        String message = CommonHelper.getSettingOrDefault("00377", "An open inspection exists for this Asset. \n\nAdd a NEW inspection or VIEW the existing inspection?");
        final MessageDialog alert;
        alert = new MessageDialog(this, "", message);
        alert.setNeutralButton(CommonHelper.getSettingOrDefault("00378", "Add New"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                openAddInspectionFor(parent.getAssetId(), parent.getToolNum());
                dialog.dismiss();
            }
        });
        alert.setPositiveButton(CommonHelper.getSettingOrDefault("00379", "Open existing inspection"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // A single open repair opens its detail list by repair id; several open repairs
                // open the repair list filtered by the asset's tool number.
                if (repairCount == 1) {
                    openRepairDetail(latest.getId());
                } else {
                    openRepairByToolNumber(parent.getToolNum());
                }
            }
        });
        Placement inspectAskPlacement = PDroidApp.getSessionManager()
                .findByScreenAndField("All", "InspectAsk");
        // The dialog path is taken when the InspectAsk floor code is empty or its label is "y";
        // otherwise the open inspection is shown without asking.
        if (inspectAskPlacement.getFloorCode().equals("")
                || inspectAskPlacement.getLabel().compareToIgnoreCase("y") == 0) {
            confirmInspectWithDialog(alert, parent.getAssetId());
        } else {
            if (repairCount == 1) {
                openRepairDetail(latest.getId());
            } else {
                openRepairByToolNumber(parent.getToolNum());
            }
        }

    }

    /**
     * Asks before creating an inspection only when InspectAsk has a non-empty floor code and label
     * "y"; otherwise AddInspectionActivity opens at once. Each path releases the orientation lock
     * it takes here with the stored token.
     */
    private void confirmAddInspection(final String assetId, final String toolnum, String message) {
        loadingToken = CommonHelper.lockOrientation(this, true, 0);
        Placement inspectionAskPlacement = PDroidApp.getSessionManager().findByScreenAndField("All",
                "InspectAsk");
        if (!inspectionAskPlacement.getFloorCode().equals("")
                && inspectionAskPlacement.getLabel().compareToIgnoreCase("y") == 0) {

            final MessageDialog alert;
            alert = new MessageDialog(this, "", message);
            alert.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    openAddInspectionFor(assetId, toolnum);
                    dialog.dismiss();
                    CommonHelper.lockOrientation(ViewAssetsActivity.this, false, loadingToken);
                }
            });
            alert.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    CommonHelper.lockOrientation(ViewAssetsActivity.this, false, loadingToken);
                }
            });
            alert.show();

        } else {
            openAddInspectionFor(assetId, toolnum);
            CommonHelper.lockOrientation(this, false, loadingToken);
        }

    }

    /**
     * Shows a one-button message and keeps the orientation locked until OK is pressed.
     */
    private void showMessage(String text, boolean error) {
        loadingToken = CommonHelper.lockOrientation(this, true, 0);
        MessageDialog alert = new MessageDialog(this, "", text);
        alert.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                CommonHelper.lockOrientation(ViewAssetsActivity.this, false, loadingToken);
            }
        });
        alert.show();
    }

    /**
     * Always paints the background of the first gridColumns.size() header views; with highlight
     * true it also sets the title to the outstanding or normal list text, in upper case.
     */
    private void highlightColumns(boolean highlight, boolean outstanding, int color) {
        if (highlight) {
            if (outstanding) {
                this.titleView.setText(CommonHelper.getSettingOrDefault("00414", "Not inspected recently").toUpperCase());
            } else {
                this.titleView.setText(CommonHelper.getSettingOrDefault("00262", "Asset List").toUpperCase());
            }
        }
        for (int i = 0; i < gridColumns.size(); i++) {
            columnViews[i].setBackgroundColor(color);
        }
    }

    /**
     * Keeps the overlay visible and clickable only while the popup menu is open.
     */
    private void setMenuVisible(boolean visible) {
        if (visible) {
            menuDisplayLayout.setVisibility(View.VISIBLE);
            menuDisplayLayout.setClickable(true);
        } else {
            menuDisplayLayout.setVisibility(View.GONE);
            menuDisplayLayout.setClickable(false);
        }
    }

    @Override
    public void onSearchSubmitted(String primary, String secondary, String primaryText, String secondaryText) {
        searchDialogOpen = false;
        // selecting from the search fragment
        String spinnerText;
        if (secondary == null || secondary.equalsIgnoreCase("")) {
            spinnerText = primary;
        } else {
            spinnerText = primary + "~" + secondary;
        }
        String searchText;
        if (secondaryText == null || secondaryText.equalsIgnoreCase("")) {
            searchText = primaryText;
        } else {
            searchText = primaryText + "~" + secondaryText;
        }
        searchByView.setText(spinnerText);
        searchTextView.setText(searchText);
        this.searchTextPrimary = primaryText;
        this.searchTextSecondary = secondaryText;
        saveSearchSelection(spinnerText);
        // changed option means we also reset the assetid
        selectedAssetId = "-1";
        this.primaryColumnIndex = CommonHelper.findSpinnerIndex(primary, searchFieldLabels);
        if (secondary != null && !secondary.equalsIgnoreCase("")) {
            this.secondaryColumnIndex = CommonHelper.findSpinnerIndex(secondary, searchFieldLabels);
        } else {
            // no secondary field selected
            secondaryColumnIndex = 0;
        }
        reloadAssets();
    }

    /**
     * Uses the layout toolbar as the action bar and clears its title so the custom title view is
     * the one shown; must run before anything calls highlightColumns.
     */
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.atoolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }

        titleView = (TextView) findViewById(R.id.txtAppName);
        if (titleView != null) {
            titleView.setText(CommonHelper.getSettingOrDefault("00262", "Asset List").toUpperCase());
        }
    }

    @Override
    public void onFinish() {
        loading = true;
        listView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        searchByView.setEnabled(false);
        outstandingIcon.setEnabled(false);
        homeIcon.setEnabled(false);
    }

    @Override
    public void onLoadStarted() {
        loading = false;
        // reselect the previously selected asset
        if (this.previouslySelectedAsset != null) {
            // Scrolls to and checks the row of the previous asset; indexOfAsset gives 0 when it is
            // not found.
            listView.setSelection(indexOfAsset(previouslySelectedAsset));
            listView.setItemChecked(indexOfAsset(previouslySelectedAsset), true);
            selectedAssetId = previouslySelectedAsset;
        }

        searchByView.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        outstandingIcon.setEnabled(true);
        homeIcon.setEnabled(true);
    }

    @Override
    public void onHeaderAction() {
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onNewIntent(Intent intent) {
        if (PDroidApp.getTerminalConfig().isRfidOn()) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            byte[] bytes = tag.getId();
            // NfcV tag ids are reversed in place before encoding, so they show in the opposite
            // byte order from other tag types.
            if (NfcV.get(tag) != null) {
                StringUtils.reverse(bytes);
            }
            // The id is encoded with HexCodec and upper-cased, then used as search text, going
            // into the open search dialog or straight into the search box with a reload.
            String hex = new String(HexCodec.encode(bytes)).toUpperCase();
            if (searchDialogOpen && searchFragment.isVisible()) {
                searchFragment.setSearchText(hex);
            } else {
                searchTextView.setText(hex);
                reloadAssets();
            }
        }
    }

    /**
     * Walks the view tree depth first, detaching each background drawable's callback and removing
     * each group's children after its children have been processed.
     */
    public void recycleViewTree(View viewTree) {

        if (viewTree.getBackground() != null) {
            viewTree.getBackground().setCallback(null);
        }

        if (viewTree instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) viewTree).getChildCount(); i++)
                recycleViewTree(((ViewGroup) viewTree).getChildAt(i));

            try {
                ((ViewGroup) viewTree).removeAllViews();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens EditAssetActivity in new mode, passing the location filter when one was given at
     * launch.
     */
    public void clickAddNew(View view) {
        PDroidApp.unregisterActivity(this);
        extras.clear();
        extras.put("new", true);
        if (!locationFilter.equalsIgnoreCase(""))
            extras.put("locationID", locationFilter);
        progressDialog = ActivitySwitcher.showProgress();
        ActivitySwitcher.launchWithExtras(EditAssetActivity.class, extras);
    }

    /**
     * Opens ChangeAssetActivity for the selected asset, with messages for no selection, a record
     * that no longer exists, or a tool number equal to "0000000" after trimming.
     */
    public void clickChange(View view) {
        if (selectedAssetId.compareToIgnoreCase("-1") != 0) {
            AssetRecord asset = new AssetRecord(selectedAssetId);
            if (asset.hasAsset()) {
                if (asset.getToolNum().trim().compareToIgnoreCase("0000000") == 0) {
                    showMessage(CommonHelper.getSettingOrDefault("00475", "Error: Unauthorized to change this toolnumber."), false);
                } else {
                    PDroidApp.unregisterActivity(this);
                    extras.clear();
                    extras.put("id", selectedAssetId);
                    progressDialog = ActivitySwitcher.showProgress();
                    ActivitySwitcher.launchWithExtras(ChangeAssetActivity.class, extras);
                }
            } else {
                showMessage(CommonHelper.getSettingOrDefault("00477", "Error: Invalid selection."), false);
            }
        } else {
            showMessage(CommonHelper.getSettingOrDefault("00476", "Error: Please select an asset."), false);
        }
    }

    public void clickClearSearch(View view) {
        searchTextView.setText("");
    }

    /**
     * Opens EditAssetActivity for the selected asset with "new" set to false, after the same
     * selection checks as clickChange.
     */
    public void clickEdit(View view) {
        if (selectedAssetId.compareToIgnoreCase("-1") != 0) {
            AssetRecord asset = new AssetRecord(selectedAssetId);
            if (asset.hasAsset()) {
                PDroidApp.unregisterActivity(this);
                extras.clear();
                extras.put("id", selectedAssetId);
                extras.put("new", false);
                progressDialog = ActivitySwitcher.showProgress();
                ActivitySwitcher.launchWithExtras(EditAssetActivity.class, extras);
            } else {
                showMessage(CommonHelper.getSettingOrDefault("00477", "Error: Invalid selection."), false);
            }
        } else {
            showMessage(CommonHelper.getSettingOrDefault("00476", "Error: Please select an asset."), false);
        }
    }

    /**
     * Toggles the green filter, doing nothing while the green count shows "0". Switching on shows
     * only greenAssets, resets the other three colours and their saved settings and tints the
     * headers; switching off restores header colour and title and rebinds allAssets.
     */
    public void clickGreenColour(View view) {
        Log.i("COUNT CLICK", "GREEN COLOUR");
        if (!greenCountView.getText().equals("0")) {
            //if green selected previously then reload original assets
            if (greenSelected == true) {
                this.greenSelected = false;
                assetSession.setSetting15("No");

                this.greenBorder.setBackgroundResource(R.drawable.lightgrey_border_roundedcorner);
                updateColourHighlight();
                this.filterActive = false;
                this.visibleAssets = null;
                bindAssets(allAssets);
            } else {
                //select green and deselect orange, yellow and red
                this.greenSelected = true;
                assetSession.setSetting15("Yes");
                // mark others as false
                this.greenBorder.setBackgroundResource(R.drawable.green_border_rounded);
                this.orangeSelected = false;
                this.yellowSelected = false;
                this.redSelected = false;
                this.yellowBorder.setBackgroundResource(R.drawable.lightgrey_border_roundedcorner);
                this.redBorder.setBackgroundResource(R.drawable.lightgrey_border_roundedcorner);
                this.orangeBorder.setBackgroundResource(R.drawable.lightgrey_border_roundedcorner);
                assetSession.setSetting12("No");
                assetSession.setSetting13("No");
                assetSession.setSetting14("No");
                highlightColumns(false, false, ContextCompat.getColor(this, R.color.lgreen));
                this.filterActive = true;
                this.visibleAssets = greenAssets;
                bindAssets(visibleAssets);
            }
        }
    }

    /**
     * Returns to the landing screen after dropping the "assetLink" entry from WeakObjectCache.
     */
    public void clickHome(View view) {
        PDroidApp.unregisterActivity(this);
        WeakObjectCache.getInstance().remove("assetLink");
        progressDialog = ActivitySwitcher.showProgress();
        ActivitySwitcher.launch(LandingNewActivity.class);
    }

    /**
     * Opens the selected asset's details: NewBlueIAssetActivity when All/NewBluei matches "Y",
     * otherwise ReadOnlyAssetActivity.
     */
    public void clickInfo(View view) {
        if (selectedAssetId.compareToIgnoreCase("-1") != 0) {
            AssetRecord asset = new AssetRecord(selectedAssetId);
            if (asset.hasAsset()) {
                PDroidApp.unregisterActivity(this);
                extras.clear();
                extras.put("id", selectedAssetId);
                progressDialog = ActivitySwitcher.showProgress();
                if (PDroidApp.getSessionManager().findByScreenAndField("All", "NewBluei").matchesLabel("Y")) {
                    ActivitySwitcher.launchWithExtras(NewBlueIAssetActivity.class, extras);
                } else {
                    ActivitySwitcher.launchWithExtras(ReadOnlyAssetActivity.class, extras);
                }
            } else {
                showMessage(CommonHelper.getSettingOrDefault("00477", "Error: Invalid selection."), false);
            }
        } else {
            showMessage(CommonHelper.getSettingOrDefault("00476", "Error: Please select an asset."), false);
        }
    }

    /**
     * Runs the inspection window check for the selected asset, then openInspection decides between
     * the open-inspection dialog and creating a new one.
     */
    public void clickInspect(View view) {
        if (selectedAssetId.compareToIgnoreCase("-1") != 0) {
            final AssetRecord asset = new AssetRecord(selectedAssetId);
            if (asset.hasAsset()) {
                guardInspect(asset.getAssetId(), asset.getToolNum(), new DismissCallback() {
                    @Override
                    public void onDismiss() {
                        openInspection(asset);
                    }
                });
            } else {
                showMessage(CommonHelper.getSettingOrDefault("00477", "Error: Invalid selection."), false);
            }
        } else {
            showMessage(CommonHelper.getSettingOrDefault("00476", "Error: Please select an asset."), false);
        }
    }

    /**
     * Toggles the orange filter the same way as clickGreenColour, using orangeAssets and
     * setting12, and resetting yellow, red and green.
     */
    public void clickOrangeColour(View view) {
        Log.i("COUNT CLICK", "ORANGE COLOUR");
        if (!orangeCountView.getText().equals("0")) {
            //if orange selected previously then reload original assets
            if (orangeSelected == true) {
                this.orangeSelected = false;
                assetSession.setSetting12("No");
                this.orangeBorder.setBackgroundResource(R.drawable.lightgrey_border_roundedcorner);
                updateColourHighlight();
                this.filterActive = false;
                this.visibleAssets = null;
                bindAssets(allAssets);
            } else {
                //select orange and deselect yellow, red and green
                this.orangeSelected = true;
                assetSession.setSetting12("Yes");
                this.orangeBorder.setBackgroundResource(R.drawable.orange_border_rounded);
                this.yellowSelected = false;
                this.redSelected = false;
                this.greenSelected = false;
                this.yellowBorder.setBackgroundResource(R.drawable.lightgrey_border_roundedcorner);
                this.redBorder.setBackgroundResource(R.drawable.lightgrey_border_roundedcorner);
                this.greenBorder.setBackgroundResource(R.drawable.lightgrey_border_roundedcorner);
                assetSession.setSetting13("No");
                assetSession.setSetting14("No");
                assetSession.setSetting15("No");
                highlightColumns(false, false, ContextCompat.getColor(this, R.color.orange));
                this.filterActive = true;
                this.visibleAssets = orangeAssets;
                bindAssets(visibleAssets);
            }
        }
    }

    /**
     * Toggles the red filter the same way as clickGreenColour, using redAssets and setting14, and
     * resetting orange, yellow and green.
     */
    public void clickRedColour(View view) {
        Log.i("COUNT CLICK", "RED COLOUR");
        if (!redCountView.getText().equals("0")) {
            if (redSelected == true) {
                this.redSelected = false;
                assetSession.setSetting14("No");
                this.redBorder.setBackgroundResource(R.drawable.lightgrey_border_roundedcorner);
                updateColourHighlight();
                this.filterActive = false;
                this.visibleAssets = null;
                bindAssets(allAssets);
            } else {
                this.redSelected = true;
                assetSession.setSetting14("Yes");
                this.redBorder.setBackgroundResource(R.drawable.red_border_rounded);
                this.yellowSelected = false;
                this.orangeSelected = false;
                this.greenSelected = false;
                this.yellowBorder.setBackgroundResource(R.drawable.lightgrey_border_roundedcorner);
                this.orangeBorder.setBackgroundResource(R.drawable.lightgrey_border_roundedcorner);
                this.greenBorder.setBackgroundResource(R.drawable.lightgrey_border_roundedcorner);
                assetSession.setSetting12("No");
                assetSession.setSetting13("No");
                assetSession.setSetting15("No");
                highlightColumns(false, false, ContextCompat.getColor(this, R.color.a_red));
                this.filterActive = true;
                this.visibleAssets = redAssets;
                bindAssets(visibleAssets);
            }
        }
    }

    /**
     * Asks how many copies of the selected asset to make in a dialog whose input
     * NumberRangeInputFilter limits to 1 to 10; a non-blank value goes on to promptReplicate, a
     * blank one just closes the dialog.
     */
    public void clickReplicateAsset(View view) {
        // Check that selected asset is valid item:

        if (selectedAssetId.compareToIgnoreCase("-1") != 0) {
            LayoutInflater view2 = this.getLayoutInflater();
            final View viewLayout = view2.inflate(R.layout.nd_replicate_dialog, null);

            final EditText replicateEdit = (EditText) viewLayout.findViewById(R.id.replicateEditText);
            replicateEdit.setHint("1-10x");
            replicateEdit.setFilters(new InputFilter[]{new NumberRangeInputFilter("1", "10")});
            final Button okBtn = (Button) viewLayout.findViewById(R.id.replicateOK);
            final Button cancelBtn = (Button) viewLayout.findViewById(R.id.replicateCancel);
            okBtn.setText(CommonHelper.getSettingOrDefault("00112", "OK"));
            cancelBtn.setText(CommonHelper.getSettingOrDefault("00016", "CANCEL"));

            MessageDialog dialogMsg = new MessageDialog(this, viewLayout, R.style.PickerDialog);

            final AlertDialog dialog = dialogMsg.getDialog();
            dialog.show();
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (replicateEdit.getText().toString().trim().length() > 0) {
                        final String replicateNum = replicateEdit.getText().toString();
                        promptReplicate(replicateNum);
                        dialog.dismiss();
                        CommonHelper.lockOrientation(ViewAssetsActivity.this, false, loadingToken);
                    } else {
                        dialog.dismiss();
                        CommonHelper.lockOrientation(ViewAssetsActivity.this, false, loadingToken);
                    }
                }
            });

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dialog.dismiss();
                }
            });
        } else {
            showMessage(CommonHelper.getSettingOrDefault("00476", "Error: Please select an asset."), false);
        }
    }

    /**
     * Confirms replication before doing it; e.g. for tool number T-1 and count "3", the text is
     * the first message, " 'T-1' 3x?" and then the second message. OK parses the count and calls
     * afterReplicate.
     */
    private void promptReplicate(final String replicaCount) {
        loadingToken = CommonHelper.lockOrientation(this, true, 0);
        final AssetRecord asset = new AssetRecord(selectedAssetId);
        if (asset.hasAsset()) {
            String message = CommonHelper.getSettingOrDefault("00329", "Are you sure you want to replicate the asset");
            String message2 = CommonHelper.getSettingOrDefault("00330", "This cannot be undone and my take several minutes.");
            String toolnum = asset.getToolNum();
            String displayed = message + " '" + toolnum + "' " + replicaCount + "x?" + message2;

            final MessageDialog alert = new MessageDialog(this, "", displayed);
            alert.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    afterReplicate(asset, Integer.parseInt(replicaCount));
                    dialog.dismiss();
                    CommonHelper.lockOrientation(ViewAssetsActivity.this, false, loadingToken);
                }
            });
            alert.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    CommonHelper.lockOrientation(ViewAssetsActivity.this, false, loadingToken);
                }
            });
            alert.show();
        } else {
            showMessage(CommonHelper.getSettingOrDefault("00477", "Error: Invalid selection."), false);
        }
    }

    /**
     * Starts the barcode scanner; its result arrives in onActivityResult under
     * BarcodeScanner.REQUEST_CODE.
     */
    public void clickScanToolNumber(View view) {
        BarcodeScanner.startScan(ViewAssetsActivity.this);
    }

    /**
     * Toggles outstanding mode, saves it as "Yes" or "No" in setting05, recolours the headers and
     * title, then reloads, so the query switches between searchAssets and buildSearchQuery.
     */
    public void clickViewOutstanding(View view) {
        this.outstandingIcon.setSelected(!this.outstandingIcon.isSelected());
        if (outstandingIcon.isSelected()) {
            assetSession.setSetting05("Yes");
            highlightColumns(true, true, ContextCompat.getColor(this, R.color.outstanding_darker));
        } else {
            assetSession.setSetting05("No");
            highlightColumns(true, false, ContextCompat.getColor(this, R.color.header_bg));
        }
        reloadAssets();
    }

    /**
     * Toggles the yellow filter the same way as clickGreenColour, using yellowAssets and
     * setting13, and resetting orange, red and green.
     */
    public void clickYellowColour(View view) {
        Log.i("COUNT CLICK", "YELLOW COLOUR");
        if (!yellowCountView.getText().equals("0")) {
            if (yellowSelected == true) {
                this.yellowSelected = false;
                assetSession.setSetting13("No");
                this.yellowBorder.setBackgroundResource(R.drawable.lightgrey_border_roundedcorner);
                updateColourHighlight();
                this.filterActive = false;
                this.visibleAssets = null;
                bindAssets(allAssets);
            } else {
                this.yellowSelected = true;
                assetSession.setSetting13("Yes");
                this.yellowBorder.setBackgroundResource(R.drawable.yellow_border_rounded);
                this.orangeSelected = false;
                this.redSelected = false;
                this.greenSelected = false;
                this.orangeBorder.setBackgroundResource(R.drawable.lightgrey_border_roundedcorner);
                this.redBorder.setBackgroundResource(R.drawable.lightgrey_border_roundedcorner);
                this.greenBorder.setBackgroundResource(R.drawable.lightgrey_border_roundedcorner);
                assetSession.setSetting12("No");
                assetSession.setSetting14("No");
                assetSession.setSetting15("No");
                highlightColumns(false, false, ContextCompat.getColor(this, R.color.yellow));
                this.filterActive = true;
                this.visibleAssets = yellowAssets;
                bindAssets(visibleAssets);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        int seed = ViewAssetsActivity.seedA;
        switch (requestCode) {
            case BarcodeScanner.REQUEST_CODE: {
                // A missing result or a result without text is ignored; otherwise the scanned text
                // becomes the search text and a load runs.
                BarcodeResult result = BarcodeScanner.parseResult(requestCode, resultCode, intent);

                if (result == null) {
                    return;
                }
                if (result.getFirst() == null) {
                    return;
                }

                String barcodeText = result.getFirst();

                searchTextView.setText(barcodeText);
                reloadAssets();
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Closes the popup menu on any configuration change delivered to this activity.
        popupMenu.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nd_view_assets2);
        setupToolbar();

        extras = new HashMap<String, Object>();
        readIntentExtras();

        PDroidApp.registerActivity(this);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (PDroidApp.getTerminalConfig().isRfidOn()) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // FLAG_ACTIVITY_SINGLE_TOP makes tag intents reach this instance through onNewIntent
            // instead of starting a new activity.
            pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            // Intent filters for NDEF and tag dispatch
            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                tech.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }
            intentFilters = new IntentFilter[]{
                    tech, new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
            };

            techLists = new String[][]{new String[]{
                    NfcV.class.getName(),
                    NfcF.class.getName(),
                    NfcA.class.getName(),
                    NfcB.class.getName()
            }};
        }

        // This local Bundle hides the extras field inside this method; the field map is still used
        // by the launch methods.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("locationID")) {
                locationFilter = extras.getString("locationID");
            }
            if (extras.containsKey("searchTextSent")) {
                searchTextSent = extras.getString("searchTextSent");
            }
        }

        if (assetSession == null) {
            assetSession = new GlobalSettings();
            assetSession.loadAll();
        }

        initViews();
        // Rows can be checked one at a time; a click only records the selected asset id through
        // ItemClickListener.
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setCacheColorHint(0);

        // restore the saved state
        if (savedInstanceState != null) {
            previouslySelectedAsset = savedInstanceState.getString("selectedAsset");
            searchTextView.setText(savedInstanceState.getString("searchText"));
            boolean isOutstandingSelected = savedInstanceState.getBoolean("isOutstandingSelected");
            // Restoring outstanding mode goes through clickViewOutstanding, which toggles the
            // icon, saves the setting and starts a reload.
            if (isOutstandingSelected) {
                clickViewOutstanding(null);
            }
        }

        // Text sent by the caller is searched by tool number, or by location when a location
        // filter was also passed.
        int column2Search = CommonHelper.findSpinnerIndex(toolNumberLabel, searchFieldLabels);

        if (locationFilter != null && !locationFilter.equalsIgnoreCase("")) {
            column2Search = CommonHelper.findSpinnerIndex(locationLabel, searchFieldLabels);
        }

        if (searchTextSent != null && !searchTextSent.equalsIgnoreCase("")) {
            String criteria = searchFieldLabels[column2Search];
            searchByView.setText(criteria);
            searchTextView.setText(searchTextSent);
            reloadAssets();
        } else if (searchTextView.getText().toString().equals("")) {
            // if no search text is provided yet, use the last search text
            String lastTextSearched = assetSession.getSetting07();
            if (lastTextSearched != null && !lastTextSearched.equals("")) {
                searchTextView.setText(lastTextSearched);
                reloadAssets();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Saves the outstanding toggle only when the icon is visible, and the search text only
        // when non-empty, so clearing the box keeps the earlier saved text; refresh is then called
        // on assetSession.
        if (assetSession != null) {
            if (this.outstandingIcon.getVisibility() == View.VISIBLE) {
                if (outstandingIcon.isSelected()) {
                    assetSession.setSetting05("Yes");
                } else {
                    assetSession.setSetting05("No");
                }
            }

            if (!searchTextView.getText().toString().equals("")) {
                assetSession.setSetting07(searchTextView.getText().toString());
            }

            assetSession.refresh();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and does nothing; leaving goes through the home icon or the menu.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Closes any launch progress dialog, resets ActivitySwitcher and stops NFC foreground
        // dispatch while the activity is not in front.
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        ActivitySwitcher.reset();
        if (PDroidApp.getTerminalConfig().isRfidOn() && nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts NFC foreground dispatch with the filters built in onCreate and registers this
        // screen with ActivitySwitcher.
        if (PDroidApp.getTerminalConfig().isRfidOn() && nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent,
                    intentFilters, techLists);
        }
        ActivitySwitcher.init(this, NavigationHistory.Screen.VIEW_ASSETS);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the selection, outstanding toggle and search text so that onCreate can restore
        // them.
        outState.putString("selectedAsset", selectedAssetId);
        outState.putBoolean("isOutstandingSelected", outstandingIcon.isSelected());
        outState.putString("searchText", searchTextView.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each return to the screen reloads the results unless a load is still in progress.
        if (!loading) {
            reloadAssets();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // just setting the width and height of certain things
    public void adjustLayoutSizes() {
        // On tablets the control bar height and two panel widths are fixed in dp, converted to
        // pixels with CommonHelper.dpToPx.
        if (CommonHelper.isTablet(this)) {
            LinearLayout ll_controls = (LinearLayout) findViewById(R.id.ll_controls);
            ll_controls.getLayoutParams().height = CommonHelper.dpToPx(60);
            LinearLayout linearLayoutWAdd = (LinearLayout) findViewById(R.id.linearLayoutWAdd);
            linearLayoutWAdd.getLayoutParams().width = CommonHelper.dpToPx(300);
            LinearLayout linearLayoutELBack = (LinearLayout) findViewById(R.id.linearLayoutELBack);
            linearLayoutELBack.getLayoutParams().width = CommonHelper.dpToPx(60);
        }
    }

    /**
     * Maps a clicked position into the array that is currently bound, visibleAssets while filtered
     * and allAssets otherwise, and clears previouslySelectedAsset so the next load does not jump
     * back to it.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            if (filterActive) {
                if (position < visibleAssets.length) {
                    selectedAssetId = visibleAssets[position].getAssetId();
                }
            } else {
                if (position < allAssets.length) {
                    selectedAssetId = allAssets[position].getAssetId();
                }
            }

            previouslySelectedAsset = null;
        }

    }

    /**
     * Receives each load result and rebuilds the list, counts, colour subsets, selection and saved
     * colour filter, in that order.
     */
    public class AssetLoadCallback implements ModelCallback {
        @Override
        public void onModel(ReportData summary) {
            allAssets = summary.getCells();

            if (allAssets != null) {
                // A single matching row becomes the selection automatically; a null result is
                // replaced by an empty array so later code can read its length.
                if (allAssets.length == 1)
                    selectedAssetId = allAssets[0].getAssetId();
            } else
                allAssets = new AssetRecord[0];

            Log.e("COUNT ASSETS", allAssets.length + "");
            // The four count views take their numbers from the summary: orange from getPage, red
            // from getColumnCount, yellow from getOffset, green from getRowCount.
            orangeCountView.setText(Integer.toString(summary.getPage()));
            redCountView.setText(Integer.toString(summary.getColumnCount()));
            yellowCountView.setText(Integer.toString(summary.getOffset()));
            greenCountView.setText(Integer.toString(summary.getRowCount()));

            // The colour subsets come from getPending, getArchived, getSelected and getHistory for
            // orange, yellow, red and green.
            ArrayList<AssetRecord> oranges = summary.getPending();
            ArrayList<AssetRecord> yellows = summary.getArchived();
            ArrayList<AssetRecord> reds = summary.getSelected();
            ArrayList<AssetRecord> greens = summary.getHistory();

            if (oranges != null)
                orangeAssets = oranges.toArray(new AssetRecord[oranges.size()]);
            if (yellows != null)
                yellowAssets = yellows.toArray(new AssetRecord[yellows.size()]);
            if (reds != null) redAssets = reds.toArray(new AssetRecord[reds.size()]);
            if (greens != null)
                greenAssets = greens.toArray(new AssetRecord[greens.size()]);

            // clear colour selections
            clearColourFilters();
            // no colour lists: clear the saved colour filters
            if (oranges == null && yellows == null && reds == null && greens == null) {
                assetSession.setSetting12("No");
                assetSession.setSetting13("No");
                assetSession.setSetting14("No");
                assetSession.setSetting15("No");
            }

            AssetListAdapter adapter;
            if (gridMode) {
                InfoField[] fields = labelsToSearchTypes(gridColumns);
                adapter = new AssetListAdapter(ViewAssetsActivity.this, R.layout.nd_view_asset_item,
                        allAssets, searchType, fields);
            } else {
                adapter = new AssetListAdapter(ViewAssetsActivity.this, R.layout.nd_view_asset_item,
                        allAssets, searchType, null);
            }

            listView.setAdapter(adapter);

            // Re-enables the controls and restores the previous selection before the check below
            // can clear it.
            onLoadStarted();

            // A selection that is not in the new results is cleared along with the checked row.
            if (adapter.containsAsset(selectedAssetId) == false) {
                selectedAssetId = "-1";
                previouslySelectedAsset = null;
                listView.clearChoices();
            }

            // Must come last, after the adapter is set and the filters are cleared, since each
            // click handler used here rebinds the list to a subset.
            applyColourFilters();
        }
    }

    ;

    /**
     * Restores the header colour and title for the current outstanding state.
     */
    private void updateColourHighlight() {
        // highlights the outstanding column
        if (this.outstandingIcon.isSelected()) {
            highlightColumns(true, true, ContextCompat.getColor(this, R.color.outstanding_darker));
        } else {
            highlightColumns(true, false, ContextCompat.getColor(this, R.color.header_bg));
        }
    }

    /**
     * Marks all colours unselected, turns filtering off and gives every tile the grey border; the
     * saved settings are not changed here.
     */
    private void clearColourFilters() {
        orangeSelected = false;
        yellowSelected = false;
        redSelected = false;
        greenSelected = false;
        this.filterActive = false;
        orangeBorder.setBackgroundResource(R.drawable.lightgrey_border_roundedcorner);
        yellowBorder.setBackgroundResource(R.drawable.lightgrey_border_roundedcorner);
        redBorder.setBackgroundResource(R.drawable.lightgrey_border_roundedcorner);
        greenBorder.setBackgroundResource(R.drawable.lightgrey_border_roundedcorner);
        // restore the header colours
        updateColourHighlight();
    }

    /**
     * Reapplies the saved colour filter through the click handlers, checking orange, yellow, red
     * and green in that order. Each handler that switches on sets the other settings to "No", so
     * at most one filter ends up applied; if the orange count is "0", orange is skipped and yellow
     * is tried next.
     */
    private void applyColourFilters() {
        // Reapply the saved colour filters
        String val = assetSession.getSetting12();
        if (val != null) {
            if (val.equalsIgnoreCase("Yes")) {
                clickOrangeColour(null);
            }
        }

        val = assetSession.getSetting13();
        if (val != null) {
            if (val.equalsIgnoreCase("Yes")) {
                clickYellowColour(null);
            }
        }

        val = assetSession.getSetting14();
        if (val != null) {
            if (val.equalsIgnoreCase("Yes")) {
                clickRedColour(null);
            }
        }

        val = assetSession.getSetting15();
        if (val != null) {
            if (val.equalsIgnoreCase("Yes")) {
                clickGreenColour(null);
            }
        }
    }

    /**
     * Opens AddInspectionActivity for the asset id and tool number.
     */
    private void openAddInspectionFor(String assetId, String toolnum) {
        PDroidApp.unregisterActivity(this);
        extras.clear();
        extras.put("labelCode", assetId);
        extras.put("toolnum", toolnum);
        progressDialog = ActivitySwitcher.showProgress();
        ActivitySwitcher.launchWithExtras(AddInspectionActivity.class, extras);
    }

    /**
     * If an inspection is possible, the controller's action dialog is shown first; cancelling it
     * shows the given dialog and sets skipNextPrompt. Otherwise the given dialog is shown
     * directly.
     */
    private void confirmInspectWithDialog(final MessageDialog dialog, final String assetId) {
        InspectionController controller = new InspectionController(this, assetId, new ActionCallback() {
            @Override
            public void onCancel() {
                dialog.show();
                skipNextPrompt = true;
            }
        });

        if (controller.canInspect()) {
            controller.showActionDialog(InspectionController.DialogAction.INSPECT);
        } else {
            dialog.show();
        }
    }

    /**
     * Turns the search-by caption and the search text into field types and criteria and starts the
     * query; results come back in AssetLoadCallback.onModel.
     */
    public void reloadAssets() {
        onFinish(); // this is actually the onStart for a load operation

        String typeText = searchByView.getText().toString();

        // define a strings for holding the primary and secondary criteria
        String primaryCriteria;
        String secondaryCriteria = "";
        // A caption such as "Location~Floor" is split into two labels, and each label is turned
        // into its field code by position in searchFieldLabels.
        if (typeText.contains("~")) {
            // split it up
            String[] criteriaTokens = typeText.split("~");
            primaryCriteria = criteriaTokens[0];
            String secondaryOption = criteriaTokens[1];
            int secondaryOptionIndex = CommonHelper.findSpinnerIndex(secondaryOption, searchFieldLabels);
            secondaryCriteria = searchFieldCodes[secondaryOptionIndex];
        } else {
            primaryCriteria = typeText;
        }
        int index = CommonHelper.findSpinnerIndex(primaryCriteria, searchFieldLabels);
        primaryCriteria = searchFieldCodes[index];
        // The large-screen check decides whether the last header shows the description or the
        // searched field.
        final int configuration = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean largeScreen = configuration >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        // For the tool number, subcategory, description, current value and category fields the
        // last header shows the description label; other fields show their own label, and serial
        // does so only on smaller screens.
        String lastColumnTitle = this.descriptionLabel; // defaults to 'description' a typical Case
        if (primaryCriteria.compareToIgnoreCase("toolnumber") == 0) {
            this.searchType = InfoField.TOOLNUMBER;
            if (largeScreen)
                lastColumnTitle = descriptionLabel;
        } else if (primaryCriteria.compareToIgnoreCase("subcategory") == 0) {
            this.searchType = InfoField.SUBCATEGORY;
            if (largeScreen)
                lastColumnTitle = descriptionLabel;
        } else if (primaryCriteria.compareToIgnoreCase("description") == 0) {
            this.searchType = InfoField.DESCRIPTION;
            if (largeScreen)
                lastColumnTitle = descriptionLabel;
        } else if (primaryCriteria.compareToIgnoreCase("serial") == 0) {
            this.searchType = InfoField.SERIAL;
            if (largeScreen)
                lastColumnTitle = descriptionLabel;
            else
                lastColumnTitle = serialLabel;
        } else if (primaryCriteria.compareToIgnoreCase("location") == 0) {
            this.searchType = InfoField.LOCATION;
            lastColumnTitle = locationLabel;
        } else if (primaryCriteria.compareToIgnoreCase("office") == 0) {
            this.searchType = InfoField.OFFICE;
            lastColumnTitle = officeLabel;
        } else if (primaryCriteria.compareToIgnoreCase("floor") == 0) {
            this.searchType = InfoField.FLOOR;
            lastColumnTitle = floorLabel;
        } else if (primaryCriteria.compareToIgnoreCase("make") == 0) {
            this.searchType = InfoField.MAKE;
            lastColumnTitle = makeLabel;
        } else if (primaryCriteria.compareToIgnoreCase("model") == 0) {
            this.searchType = InfoField.MODEL;
            lastColumnTitle = modelLabel;
        } else if (primaryCriteria.compareToIgnoreCase("comments") == 0) {
            this.searchType = InfoField.COMMENTS;
            lastColumnTitle = commentsLabel;
        } else if (primaryCriteria.compareToIgnoreCase("job") == 0) {
            this.searchType = InfoField.JOB;
            lastColumnTitle = jobLabel;
        } else if (primaryCriteria.compareToIgnoreCase("worker") == 0) {
            this.searchType = InfoField.WORKER;
            lastColumnTitle = workerLabel;
        } else if (primaryCriteria.compareToIgnoreCase("status") == 0) {
            this.searchType = InfoField.STATUS;
            lastColumnTitle = statusLabel;
        } else if (primaryCriteria.compareToIgnoreCase("latitude") == 0) {
            this.searchType = InfoField.LATITUDE;
            lastColumnTitle = latitudeLabel;
        } else if (primaryCriteria.compareToIgnoreCase("longitude") == 0) {
            this.searchType = InfoField.LONGITUDE;
            lastColumnTitle = longitudeLabel;
        } else if (primaryCriteria.compareToIgnoreCase("currentvalue") == 0) {
            this.searchType = InfoField.CURRENTVALUE;
            if (largeScreen)
                lastColumnTitle = descriptionLabel;
        } else if (primaryCriteria.compareToIgnoreCase("category") == 0) {
            this.searchType = InfoField.CATEGORY;
            if (largeScreen)
                lastColumnTitle = descriptionLabel;
        } else {
            this.searchType = InfoField.TOOLNUMBER;
            lastColumnTitle = toolNumberLabel;
        }

        // Outside grid mode the last default header is retitled, e.g. a phone search by Location
        // shows headers Toolnumber, Subcategory, Location.
        if (!this.gridMode) {
            int index2 = gridColumns.size() - 1;
            this.columnViews[index2].setText(lastColumnTitle);
        }

        // Parse 'secondary' if we have one:
        if (!secondaryCriteria.equalsIgnoreCase("")) {
            if (secondaryCriteria.compareToIgnoreCase("toolnumber") == 0) {
                this.secondarySearchType = InfoField.TOOLNUMBER;
            } else if (secondaryCriteria.compareToIgnoreCase("subcategory") == 0) {
                this.secondarySearchType = InfoField.SUBCATEGORY;
            } else if (secondaryCriteria.compareToIgnoreCase("description") == 0) {
                this.secondarySearchType = InfoField.DESCRIPTION;
            } else if (secondaryCriteria.compareToIgnoreCase("serial") == 0) {
                this.secondarySearchType = InfoField.SERIAL;
            } else if (secondaryCriteria.compareToIgnoreCase("location") == 0) {
                this.secondarySearchType = InfoField.LOCATION;
            } else if (secondaryCriteria.compareToIgnoreCase("office") == 0) {
                this.secondarySearchType = InfoField.OFFICE;
            } else if (secondaryCriteria.compareToIgnoreCase("floor") == 0) {
                this.secondarySearchType = InfoField.FLOOR;
            } else if (secondaryCriteria.compareToIgnoreCase("make") == 0) {
                this.secondarySearchType = InfoField.MAKE;
            } else if (secondaryCriteria.compareToIgnoreCase("model") == 0) {
                this.secondarySearchType = InfoField.MODEL;
            } else if (secondaryCriteria.compareToIgnoreCase("comments") == 0) {
                this.secondarySearchType = InfoField.COMMENTS;
            } else if (secondaryCriteria.compareToIgnoreCase("job") == 0) {
                this.secondarySearchType = InfoField.JOB;
            } else if (secondaryCriteria.compareToIgnoreCase("worker") == 0) {
                this.secondarySearchType = InfoField.WORKER;
            } else if (secondaryCriteria.compareToIgnoreCase("status") == 0) {
                this.secondarySearchType = InfoField.STATUS;
            } else if (secondaryCriteria.compareToIgnoreCase("latitude") == 0) {
                this.secondarySearchType = InfoField.LATITUDE;
            } else if (secondaryCriteria.compareToIgnoreCase("longitude") == 0) {
                this.secondarySearchType = InfoField.LONGITUDE;
            } else if (secondaryCriteria.compareToIgnoreCase("currentvalue") == 0) {
                this.secondarySearchType = InfoField.CURRENTVALUE;
            } else if (secondaryCriteria.compareToIgnoreCase("category") == 0) {
                this.secondarySearchType = InfoField.CATEGORY;
            } else {
                this.secondarySearchType = InfoField.TOOLNUMBER;
            }
        }

        // Search text "AB12~North" gives criteria "AB12" and secondaryData "North"; "AB12~" splits
        // into a single token, so secondaryData stays empty.
        String criteria = this.searchTextView.getText().toString().trim();
        String secondaryData = "";
        if (criteria.contains("~")) {
            // split it up:
            String[] criteriaTokens = criteria.split("~");
            if (criteriaTokens.length > 1) {
                criteria = criteriaTokens[0];
                secondaryData = criteriaTokens[1];
            } else {
                criteria = criteriaTokens[0];
                secondaryData = "";
            }
        }

        // Outstanding mode runs searchAssets with WorkStatus.OUTSTANDING and pendingCount as text;
        // otherwise buildSearchQuery runs. Both report to a new AssetLoadCallback.
        if (this.outstandingIcon.isSelected()) {
            AssetRecord.searchAssets(searchType, secondarySearchType, criteria, secondaryData, WorkStatus.OUTSTANDING, String.valueOf(pendingCount), new AssetLoadCallback());
        } else {
            AssetRecord.buildSearchQuery(searchType, secondarySearchType, criteria, secondaryData, new AssetLoadCallback());
        }
    }

    private void buildPopupMenu() {
        Translator trans = new Translator();
        this.popupMenu = new ActionDialog(this, 1);

        popupMenu.addItem(new ActionMenuItem(MENU_INFO,
                trans.translate("00281").equalsIgnoreCase("") ? "Asset Info" : trans.translate("00281"),
                getResources().getDrawable(R.drawable.info_blue)));

        if (AssetRecord.canPerform(AssetRecord.AssetAction.CHANGE_TOOLNUMBER)) {
            popupMenu.addItem(new ActionMenuItem(MENU_CHANGE,
                    trans.translate("00268").equalsIgnoreCase("") ? "Change Toolnumber" : trans.translate("00268"),
                    getResources().getDrawable(R.drawable.changebarcode)));
        }

        popupMenu.addItem(new ActionMenuItem(MENU_INSPECT,
                trans.translate("00064").equalsIgnoreCase("") ? "Inspect" : trans.translate("00064"),
                getResources().getDrawable(R.drawable.inspect)));

        popupMenu.addItem(new ActionMenuItem(MENU_EDIT,
                trans.translate("00275").equalsIgnoreCase("") ? "Edit Asset" : trans.translate("00275"),
                getResources().getDrawable(R.drawable.edit)));

        if (AssetRecord.canPerform(AssetRecord.AssetAction.ADD_ASSET)) {
            popupMenu.addItem(new ActionMenuItem(MENU_ADD,
                    trans.translate("00269").equalsIgnoreCase("") ? "Add Asset" : trans.translate("00269"),
                    getResources().getDrawable(R.drawable.plus_gray)));
        }

        popupMenu.addItem(new ActionMenuItem(MENU_SEPARATOR, " ", null));
        popupMenu.addItem(new ActionMenuItem(MENU_LOGOUT,
                trans.translate("00270").equalsIgnoreCase("") ? "Logout" : trans.translate("00270"), getResources().getDrawable(R.drawable.exit), Color.RED));

        this.popupMenu.setActionListener(new ActionDialog.ActionListener() {

            @Override
            public void onItemClick(ActionDialog dialog, int which, int data) {
                switch (data) {
                    case MENU_INFO:
                        clickInfo(null);
                        break;
                    case MENU_CHANGE:
                        clickChange(null);
                        break;
                    case MENU_INSPECT:
                        clickInspect(null);
                        break;
                    case MENU_EDIT:
                        clickEdit(null);
                        break;
                    case MENU_ADD:
                        clickAddNew(null);
                        break;
                    case MENU_LOGOUT:
                        ((HeaderLayout) findViewById(R.id.rmain_menuheader)).showLogoutPrompt(ViewAssetsActivity.this);
                        break;
                }
            }

        });

        this.popupMenu.setDismissListener(new ActionDialog.DismissListener() {

            @Override
            public void onDismiss() {
            }

        });
    }

    /**
     * Builds the header popup through MenuBuildTask, with items depending on permissions and the
     * ScanAsset and PendingA placements, then a separator and logout.
     */
    private void buildActionMenu() {
        MenuBuildTask builder = new MenuBuildTask(this);
        builder.allocateItems(7);
        builder.addItem(MENU_INFO, R.drawable.ic_ic_info_blue, "Asset Info", "00281");
        if (AssetRecord.canPerform(AssetRecord.AssetAction.CHANGE_TOOLNUMBER)) {
            builder.addItem(MENU_CHANGE, R.drawable.ic_ic_barcode_reload, "Change Toolnumber", "00268");
        }
        builder.addItem(MENU_INSPECT, R.drawable.ic_ic_check, "Inspect", "00064");
        builder.addItem(MENU_EDIT, R.drawable.ic_ic_edit, "Edit Asset", "00275");
        if (AssetRecord.canPerform(AssetRecord.AssetAction.ADD_ASSET)) {
            builder.addItem(MENU_ADD, R.drawable.ic_ic_add_black, "Add Asset", "00269");
        }
        if (PDroidApp.getSessionManager().findByScreenAndField("Asset", "ScanAsset").matchesLabel("y")) {
            builder.addItem(MENU_SCAN, R.drawable.ic_ic_barcode, "Scan", "00061");
        }
        if (PDroidApp.getSessionManager().findByScreenAndField("Asset", "PendingA").matchesLabel("y")) {
            builder.addItem(MENU_OUTSTANDING, R.drawable.ic_ic_reminder_black, "Outstanding", "00415");
        }
        builder.addItemId(MENU_SEPARATOR);
        builder.addSeparatorId(MENU_LOGOUT);

        // Execute action menu render:
        builder.execute();
        try {
            popupMenu = builder.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // Main OnSelect handler
        this.popupMenu.setActionListener(new ActionDialog.ActionListener() {

            @Override
            public void onItemClick(ActionDialog dialog, int which, int data) {
                // The overlay is hidden before dispatching, since several actions leave this
                // screen.
                setMenuVisible(false);
                switch (data) {
                    case MENU_INFO:
                        clickInfo(null);
                        break;
                    case MENU_CHANGE:
                        clickChange(null);
                        break;
                    case MENU_INSPECT:
                        clickInspect(null);
                        break;
                    case MENU_EDIT:
                        clickEdit(null);
                        break;
                    case MENU_ADD:
                        clickAddNew(null);
                        break;
                    case MENU_SCAN:
                        clickScanToolNumber(null);
                        break;
                    case MENU_OUTSTANDING:
                        clickViewOutstanding(null);
                        break;
                    case MENU_LOGOUT:
                        headerLayout.onLogoutClicked(ViewAssetsActivity.this);
                        break;
                }
            }

        });


    }

    private void updateCountViews() {
        this.orangeCountView.setText(Integer.toString(AssetRecord.countAssets(AssetRecord.AssetStatusFilter.ORANGE)));
        this.redCountView.setText(Integer.toString(AssetRecord.countAssets(AssetRecord.AssetStatusFilter.RED)));
        this.yellowCountView.setText(Integer.toString(AssetRecord.countAssets(AssetRecord.AssetStatusFilter.YELLOW)));
        this.greenCountView.setText(Integer.toString(AssetRecord.countAssets(AssetRecord.AssetStatusFilter.GREEN)));
    }

}
