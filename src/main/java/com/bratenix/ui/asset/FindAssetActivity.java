/*
 * Lets the user search assets by one chosen field and pick one to link to a parent asset, then
 * returns to the default screen carrying the starting asset's id. onCreate reads the id extra,
 * derives parentId, wires the views and fills the search-by spinner. Picking a spinner entry turns
 * its label into searchType and runs loadAssets, whose callback swaps the progress bar for the
 * result list. Barcode scans, and NFC tag reads when RFID is on, fill the search box and search by
 * the first spinner entry. Tapping a row checks it, writes the link with
 * AssetRecord.updateAssetLink, sometimes after a confirm dialog, and leaves through clickBack.
 */
package com.bratenix.ui.asset;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.HeaderLayout;

import app.asset.AssetRecord;
import app.asset.CommonHelper;
import app.asset.JobRecord;
import app.asset.TrsnStore;
import app.asset.Translator;
import app.asset.WorkerRepository;
import app.db.option.ModelCallback;
import app.db.option.RefreshListener;
import app.navigation.ActivitySwitcher;
import app.navigation.HexCodec;
import app.navigation.StringUtils;
import app.model.BarcodeResult;
import app.core.scan.barcode.BarcodeScanner;
import app.sync2.MenuBuildTask;
import app.sync2.ReportData;
import app.ui.MessageDialog;
import app.asset.column.InfoField;
import app.ui.list.FindAssetAdapter;
import app.ui.list.NavigationHistory;
import app.ui.list.TallSpinnerAdapter;
import widget.popup.action.ActionDialog;
import widget.popup.action.ActionMenuItem;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

/**
 * As RefreshListener, onFinish and onLoadStarted toggle the progress bar and result list; as the
 * header button listener, onHeaderAction stops NFC foreground dispatch.
 */
public class FindAssetActivity extends AppCompatActivity implements RefreshListener, HeaderLayout.OnHeaderButtonListener {
    public static int resultMarker = -1163005939;
    public static int secondaryMarker = -804392947;

    private Spinner searchBySpinner = null;
    private TextView fieldLabelView = null;
    private EditText searchText = null;
    private TextView toolNumberView = null;
    private TextView subCategoryView = null;
    private TextView descriptionView = null;
    private TextView serialView = null;
    private TextView statusView = null;
    private ListView assetList = null;
    private ProgressBar progressBar = null;
    /**
     * Asset id from the launching intent's "id" extra; stays "" when the extra is absent, and is
     * handed back as "id" by clickBack.
     */
    private String assetId = "";
    /**
     * Asset that a tapped row gets linked to; set once in onCreate from assetId and compared
     * against each tapped row's id.
     */
    private String parentId = "";

    /**
     * NFC fields are only filled in onCreate when the terminal has RFID on, so every later use
     * checks nfcAdapter for null first.
     */
    private NfcAdapter nfcAdapter = null;
    private PendingIntent nfcPendingIntent = null;
    private IntentFilter[] nfcIntentFilters = null;
    private String[][] nfcTechLists;
    /**
     * Reused extras map for the launch in clickBack; cleared before each use so only the "id"
     * entry is sent.
     */
    private HashMap<String, Object> queryParams = null;
    /**
     * Progress dialog returned by ActivitySwitcher.showProgress in clickBack, dismissed in
     * onPause.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Current search field, set by parseSearchType from the spinner label; null until the spinner
     * first reports a selection, and read by clickSearch.
     */
    private InfoField searchType = null;
    /**
     * Parallel arrays built in loadSpinnerAdapter: index i of the labels is shown in the spinner
     * and index i of the keys names the same field for searchTypeFromName.
     */
    private String[] spinnerLabels = null;
    private String[] spinnerFieldKeys = null;
    private ActionDialog actionMenu;
    /**
     * Item ids shared by both menu builders and their click listeners; each listener compares the
     * clicked id against these.
     */
    private static final int SCAN_ITEM_ID = 1;
    private static final int BLANK_ITEM_ID = 50;
    private static final int EXIT_ITEM_ID = 99;
    /**
     * Value returned when a dialog locks the orientation; the dialog's button handler passes it
     * back when unlocking.
     */
    private int dialogId = 0;
    private LinearLayout menuLayout = null;
    private HeaderLayout headerLayout = null;
    /**
     * Label fields are filled from settings in initViews; commentsLabel may later be replaced by
     * loadSpinnerAdapter.
     */
    private String toolNumberLabel;
    private String subCategoryLabel;
    private String descriptionLabel;
    private String serialLabel;
    private String makeLabel;
    private String modelLabel;
    private String commentsLabel;
    private String workerLabel;
    private String jobLabel;

    /**
     * Builds an action menu holding a blank spacer and an exit entry whose click opens the
     * header's logout prompt.
     */
    private void createMainMenu() {
        Translator translator = new Translator();

        actionMenu = new ActionDialog(this, 1);

        actionMenu.addItem(new ActionMenuItem(BLANK_ITEM_ID, " ", null));
        // Uses the translation of "00270" when it is non-empty, otherwise the literal "Logout".
        actionMenu.addItem(new ActionMenuItem(EXIT_ITEM_ID, ((translator.translate("00270").equalsIgnoreCase("")) ? "Logout" : translator.translate("00270"))
                , getResources().getDrawable(R.drawable.exit), Color.RED));


        actionMenu.setActionListener(new ActionDialog.ActionListener() {
            @Override
            public void onItemClick(ActionDialog dialog, int position, int buttonId) {

                if (buttonId == EXIT_ITEM_ID) {
                    ((HeaderLayout) findViewById(R.id.rmain_menuheader)).showLogoutPrompt(FindAssetActivity.this);
                    return;
                }

            }
        });

        actionMenu.setDismissListener(new ActionDialog.DismissListener() {
            @Override
            public void onDismiss() {

                return;
            }
        });

    }

    /**
     * Builds actionMenu through MenuBuildTask with a scan entry, a separator and the exit entry,
     * then attaches the click handling.
     */
    private void createScanMenu() {

        MenuBuildTask menuTask = new MenuBuildTask(this);
        menuTask.allocateItems(SCAN_ITEM_ID);
        menuTask.addItem(SCAN_ITEM_ID, R.drawable.ic_ic_barcode,"Scan","00061");
        menuTask.addSeparatorId(BLANK_ITEM_ID);
        menuTask.addItemId(EXIT_ITEM_ID);

        // get() blocks until the task's result is ready; if it throws, only the stack trace is
        // printed and actionMenu keeps its previous value.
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
            public void onItemClick(ActionDialog dialog, int position, int itemId) {

                // Every click first hides the dimming menu layout, whichever entry was chosen.
                setMenuVisible(false);

                if (itemId == SCAN_ITEM_ID) {
                    // Starts the same barcode scan as the on-screen scan button; the result comes
                    // back in onActivityResult.
                    clickScanToolNumber(null);
                }
                if (itemId == EXIT_ITEM_ID) {
                    headerLayout.showExitDialog(FindAssetActivity.this);
                    return;
                }

            }
        });

    }

    /**
     * Maps a field name to an InfoField, ignoring case, with a narrower set on large screens. On a
     * large or extra-large screen only make, model, comments, worker and job are recognised and
     * anything else gives MAKE; on smaller screens description and serial are also accepted and
     * anything unknown gives DESCRIPTION. For example "Serial" gives MAKE on a tablet but SERIAL
     * on a phone.
     */
    private InfoField resolveSearchType(String description) {

        // The masked value is the screen size class; both LARGE and XLARGE pass the ">= LARGE"
        // test used throughout.
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            if (description.compareToIgnoreCase("make") == 0)
                return InfoField.MAKE;
            else if (description.compareToIgnoreCase("model") == 0)
                return InfoField.MODEL;
            else if (description.compareToIgnoreCase("comments") == 0)
                return InfoField.COMMENTS;
            else if (description.compareToIgnoreCase("worker") == 0)
                return InfoField.WORKER;
            else if (description.compareToIgnoreCase("job") == 0)
                return InfoField.JOB;
            else
                return InfoField.MAKE;
        }

        if (description.compareToIgnoreCase("description") == 0)
            return InfoField.DESCRIPTION;
        else if (description.compareToIgnoreCase("serial") == 0)
            return InfoField.SERIAL;
        else if (description.compareToIgnoreCase("make") == 0)
            return InfoField.MAKE;
        else if (description.compareToIgnoreCase("model") == 0)
            return InfoField.MODEL;
        else if (description.compareToIgnoreCase("comments") == 0)
            return InfoField.COMMENTS;
        else if (description.compareToIgnoreCase("worker") == 0)
            return InfoField.WORKER;
        else if (description.compareToIgnoreCase("job") == 0)
            return InfoField.JOB;
        else
            return InfoField.DESCRIPTION;
    }

    /**
     * Loads the translated column labels, then looks up each view only once (each lookup is
     * guarded by a null check), so calling it again only rebuilds the scan menu and reattaches
     * listeners.
     */
    private void initViews() {

        // default to built in labels
        toolNumberLabel = CommonHelper.getSettingOrDefault("00093", "Toolnumber");
        subCategoryLabel = CommonHelper.getSettingOrDefault("00154", "Subcategory");
        descriptionLabel = CommonHelper.getSettingOrDefault("00182", "Descr");
        serialLabel = CommonHelper.getSettingOrDefault("00181", "Serial");
        makeLabel = CommonHelper.getSettingOrDefault("00179", "Make");
        modelLabel = CommonHelper.getSettingOrDefault("00180", "Model");
        commentsLabel = CommonHelper.getSettingOrDefault("00139", "Comments");
        workerLabel = CommonHelper.getSettingOrDefault("00085", "Worker");
        jobLabel = CommonHelper.getSettingOrDefault("00059", "Job");

        if (searchText == null) {
            searchText = (EditText) findViewById(R.id.editFASearchText);
            searchText.setHint(CommonHelper.getSettingOrDefault("00194", "Search"));
        }

        if (searchBySpinner == null) {
            searchBySpinner = (Spinner) findViewById(R.id.spinnerFASearchBy);
        }

        if (menuLayout == null) {
            menuLayout = (LinearLayout) findViewById(R.id.Menu_Display);
        }

        // A spinner selection, including the one made by setSelection in loadSpinnerAdapter or
        // after a scan, reruns the search with the new field and the current search text.
        searchBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                TextView typeView;

                if (parent.getSelectedItem() != null) {
                    // Maps the shown label back to an InfoField into searchType before searching.
                    parseSearchType(parent.getSelectedItem().toString());

                    // trigger search for the selected search type
                    loadAssets(searchType, searchText.getText().toString());

                }

                if (view != null) {
                    typeView = (TextView) view.findViewById(R.id.textviewTallSpinnerID);
                    String label = typeView.getText().toString();

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        if (fieldLabelView == null) {
            fieldLabelView = (TextView) findViewById(R.id.textFAFIELD1);
        }
        // Header texts for the tool number and subcategory columns are set once, when the view is
        // first found.
        if (toolNumberView == null) {
            toolNumberView = (TextView) findViewById(R.id.textFAToolNumber);
            toolNumberView.setText(toolNumberLabel);
        }
        if (subCategoryView == null) {
            subCategoryView = (TextView) findViewById(R.id.textFASubCat);
            subCategoryView.setText(subCategoryLabel);
        }

        if (assetList == null) {
            assetList = (ListView) findViewById(R.id.findAssetList);
            // Row separators use a transparent drawable, so rows show without visible dividers.
            assetList.setDivider(getResources().getDrawable(R.drawable.transperent_color));
        }
        if (progressBar == null) {
            progressBar = (ProgressBar) findViewById(R.id.pbFindAssets);
        }

        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        // Description and serial columns are only shown on large or extra-large screens; on
        // smaller screens they keep their layout visibility.
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {

            if (descriptionView == null) {
                descriptionView = (TextView) findViewById(R.id.textFADESCR);
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(descriptionLabel);
            }
            if (serialView == null) {
                serialView = (TextView) findViewById(R.id.textFASERIAL);
                serialView.setVisibility(View.VISIBLE);
                serialView.setText(serialLabel);
            }
        }

        // Must run before the dismiss listener below is set, since it replaces actionMenu with a
        // new dialog.
        createScanMenu();

        // Header wiring happens only on the first call; the click handler reads the actionMenu
        // field at click time, so it always shows the most recently built menu.
        if (headerLayout == null) {

            headerLayout = (HeaderLayout) findViewById(R.id.rmain_menuheader);
            headerLayout.getMenu().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The menu layout is made visible first and is hidden again by the menu's
                    // click or dismiss handling.
                    setMenuVisible(true);
                    actionMenu.show(v);

                }
            });

            // Listen for header button clicks.
            headerLayout.setOnHeaderButtonListener(this);

        }

        // Reattached on every call because createScanMenu has just built a new actionMenu without
        // a dismiss listener.
        actionMenu.setDismissListener(new ActionDialog.DismissListener() {
            @Override
            public void onDismiss() {

                setMenuVisible(false);
                return;
            }
        });

    }

    /**
     * Used by parseSearchType when the label is empty: MAKE on large or extra-large screens,
     * DESCRIPTION otherwise.
     */
    private InfoField defaultSearchType() {
        // use screen size to determine the default search type

        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE)
            return InfoField.MAKE;
        else
            return InfoField.DESCRIPTION;

    }

    /**
     * Picks the header text for the variable column shown in results. For the four fields
     * toolnumber, subcategory, description and serial, the field's own label is overwritten: large
     * screens always get makeLabel, and smaller screens get descriptionLabel, except SERIAL which
     * gets serialLabel. For example SUBCATEGORY on a phone shows descriptionLabel. Make, model,
     * comments, worker and job show their own label.
     */
    private String getFieldLabel(InfoField searchFor) {

        String label = "";
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (searchFor)
        {
            case TOOLNUMBER:
                label = toolNumberLabel;
                if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE)
                    label = makeLabel;
                else
                    label = descriptionLabel;
                break;
            case SUBCATEGORY:
                label = subCategoryLabel;
                if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE)
                    label = makeLabel;
                else
                    label = descriptionLabel;
                break;
            case DESCRIPTION:
                label = descriptionLabel;
                if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE)
                    label = makeLabel;
                else
                    label = descriptionLabel;
                break;
            case SERIAL:
                label = serialLabel;
                if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE)
                    label = makeLabel;
                else
                    label = serialLabel;
                break;
            case MAKE:
                label = makeLabel;
                break;
            case MODEL:
                label = modelLabel;
                break;
            case COMMENTS:
                label = commentsLabel;
                break;
            case WORKER:
                label = workerLabel;
                break;
            case JOB:
                label = jobLabel;
                break;
            default:
                label = toolNumberLabel;
                break;
        }

        return label;
    }

    /**
     * Reads the field key at the spinner's selected index; any failure, such as no adapter yet or
     * no selection (index -1), falls back to "", which searchTypeFromName turns into null.
     */
    private InfoField getSelectedSearchType() {
        String fieldKey = "";

        try {
            fieldKey = spinnerFieldKeys[searchBySpinner.getSelectedItemPosition()];
        }
        catch (Exception e) {
            fieldKey = "";
        }

        return searchTypeFromName(fieldKey);
    }

    /**
     * Same lookup as getSelectedSearchType but returns the raw key, "" when the lookup fails.
     */
    private String getSelectedFieldName() {
        String fieldKey = "";

        try {
            fieldKey = spinnerFieldKeys[searchBySpinner.getSelectedItemPosition()];
        }
        catch (Exception e) {
            fieldKey = "";
        }

        return fieldKey;
    }

    /**
     * Maps the spinner's selected field to its database column; JOB uses JOBNAME, all others use
     * their short column name, and TOOLNUM is the default.
     */
    private String getSearchColumnName() {

        String columnName = "TOOLNUM";

        InfoField selectedInfoField = getSelectedSearchType();

        switch (selectedInfoField) {
            case TOOLNUMBER:
                columnName = "TOOLNUM";
                break;
            case SUBCATEGORY:
                columnName = "SUBCAT";
                break;
            case DESCRIPTION:
                columnName = "DESCR";
                break;
            case SERIAL:
                columnName = "SERIAL";
                break;
            case MAKE:
                columnName = "MAKE";
                break;
            case MODEL:
                columnName = "MODEL";
                break;
            case COMMENTS:
                columnName = "COMMENTS";
                break;
            case WORKER:
                columnName = "WORKER";
                break;
            case JOB:
                columnName = "JOBNAME";
                break;
            default:
                columnName = "TOOLNUM";
                break;
        }

        return columnName;
    }

    /**
     * Builds a prefix-match filter on the selected field's column, or returns "" when no column
     * applies.
     */
    private String buildWhereClause(String searchString) {

        String whereClause = "";

        InfoField selectedInfoField = getSelectedSearchType();

        switch (selectedInfoField) {
            case TOOLNUMBER:
                whereClause = "TOOLNUM";
                break;
            case SUBCATEGORY:
                whereClause = "SUBCAT";
                break;
            case DESCRIPTION:
                whereClause = "DESCR";
                break;
            case SERIAL:
                whereClause = "SERIAL";
                break;
            case MAKE:
                whereClause = "MAKE";
                break;
            case MODEL:
                whereClause = "MODEL";
                break;
            case COMMENTS:
                whereClause = "COMMENTS";
                break;
            case WORKER:
                whereClause = "WORKER";
                break;
            case JOB:
                whereClause = "JOBNAME";
                break;
            default:
                whereClause = "";
                break;
        }

        // Only a non-blank column name produces a clause; the "" default is returned unchanged.
        if (whereClause.trim().compareToIgnoreCase("") != 0) {
            // escape quotes so the search text stays inside the literal
            String escaped = searchString == null ? null : searchString.replace("'", "''");
            whereClause = " WHERE " + whereClause + " LIKE '" + escaped + "%' ";
        }

        return whereClause;
    }

    /**
     * Rebuilds the search-by spinner's entries from the current worker and job settings and
     * selects the first entry. Called from onCreate, onPause and onResume, so each call resets the
     * selection to the tool number entry.
     */
    private void loadSpinnerAdapter() {
        TallSpinnerAdapter searchTypeAdapter = null;
        int jobCount = 0;
        TrsnStore sys = PDroidApp.getSettings();

        // Job search is only offered when more than one job exists: a count of 0 or 1 sets the
        // flag to 0, anything higher sets it to 1.
        jobCount = JobRecord.countJobs();
        if (jobCount > 1) {
            jobCount = 1;
        } else
            jobCount = 0;

        // Four layouts result: with workers enabled, 9 entries with Job or 8 without; otherwise 8
        // with Job or 7 without. Labels and keys always stay in the same order so index i matches.
        if (WorkerRepository.isWorkerEnabled()) {
            if (jobCount == 1) {
                spinnerLabels = new String[]{toolNumberLabel, subCategoryLabel, descriptionLabel, serialLabel, makeLabel,
                        modelLabel, commentsLabel, workerLabel, jobLabel};
                spinnerFieldKeys = new String[]{"Toolnumber", "SubCategory", "Description", "Serial", "Make",
                        "Model", "Comments", "Worker", "Job"};
            } else {
                spinnerLabels = new String[]{toolNumberLabel, subCategoryLabel, descriptionLabel, serialLabel, makeLabel,
                        modelLabel, commentsLabel, workerLabel};
                spinnerFieldKeys = new String[]{"Toolnumber", "SubCategory", "Description", "Serial", "Make",
                        "Model", "Comments", "Worker"};
            }
        } else {
            // When hasDefaultUnitOrNoExtra is false, the comments entry is shown under the worker
            // label; it still parses as COMMENTS because parseSearchType tests commentsLabel
            // before workerLabel. The field is changed in place, so the replacement persists for
            // later calls.
            if (!sys.hasDefaultUnitOrNoExtra()) {
                commentsLabel = workerLabel;
            }
            if (jobCount == 1) {
            spinnerLabels = new String[]{toolNumberLabel, subCategoryLabel, descriptionLabel, serialLabel, makeLabel,
                    modelLabel, commentsLabel, jobLabel };
            spinnerFieldKeys = new String[]{"Toolnumber", "SubCategory", "Description", "Serial", "Make",
                    "Model", "Comments", "Job"};
        } else {
            spinnerLabels = new String[]{toolNumberLabel, subCategoryLabel, descriptionLabel, serialLabel, makeLabel,
                                            modelLabel, commentsLabel};
            spinnerFieldKeys = new String[]{"Toolnumber", "SubCategory", "Description", "Serial", "Make",
                                            "Model", "Comments"};
            }
        }

        // The adapter gets both arrays, so the shown labels and their keys travel together.
        searchTypeAdapter = new TallSpinnerAdapter(
                PDroidApp.getAppContext(), android.R.layout.simple_spinner_item,
                spinnerLabels, spinnerFieldKeys);
        searchTypeAdapter.setDropDownViewResource(R.layout.tall_spinner_layout);

        searchBySpinner.setAdapter(searchTypeAdapter);
        // Selecting index 0 makes the tool number field the active search after each rebuild.
        searchBySpinner.setSelection(0);
    }

    /**
     * Sets the result column header for the chosen field, shows the progress bar, and asks
     * AssetRecord for matching assets; the callback fills the list and shows it again.
     */
    private void loadAssets(InfoField searchTypeParam, String filter) {

        // The callback needs a final copy of the search type to build its adapter.
        final InfoField searchTypeFinal = searchTypeParam;
        fieldLabelView.setText(getFieldLabel(searchTypeParam));

        // Despite its name, onFinish here hides the list and shows the progress bar before the
        // query starts.
        onFinish();
        AssetRecord.queryAssets(searchTypeParam, filter, new ModelCallback() {
            @Override
            public void onModel(ReportData data) {
                AssetRecord[] result = data.getCells();
                // A null result is replaced by an empty array so the adapter always gets an array
                // and the list just shows empty.
                if (null == result)
                    result = new AssetRecord[0];
                final FindAssetAdapter adapter = new FindAssetAdapter(
                        FindAssetActivity.this, R.layout.nd_view_asset_item, result, searchTypeFinal);
                assetList.setAdapter(adapter);
                // onLoadStarted hides the progress bar and shows the filled list.
                onLoadStarted();
            }
        });

    }

    /**
     * Maps spinner field keys, ignoring case, to InfoField values; any other text, including "",
     * gives null.
     */
    private InfoField searchTypeFromName(String filterName) {

        if (filterName.compareToIgnoreCase("toolnumber") == 0)
            return InfoField.TOOLNUMBER;
        else if (filterName.compareToIgnoreCase("subcategory") == 0)
            return InfoField.SUBCATEGORY;
        else if (filterName.compareToIgnoreCase("description") == 0)
            return InfoField.DESCRIPTION;
        else if (filterName.compareToIgnoreCase("serial") == 0)
            return InfoField.SERIAL;
        else if (filterName.compareToIgnoreCase("make") == 0)
            return InfoField.MAKE;
        else if (filterName.compareToIgnoreCase("model") == 0)
            return InfoField.MODEL;
        else if (filterName.compareToIgnoreCase("comments") == 0)
            return InfoField.COMMENTS;
        else if (filterName.compareToIgnoreCase("worker") == 0)
            return InfoField.WORKER;
        else if (filterName.compareToIgnoreCase("job") == 0)
            return InfoField.JOB;
        else
            return null;
    }

    /**
     * Turns a spinner label into searchType. Labels are tried in a fixed order (tool number,
     * subcategory, job, description, serial, comments, make, model, worker), so when two labels
     * are equal the earlier one wins. A label matching none is treated as a constant name.
     */
    private void parseSearchType(String typeName) {

        if (typeName.equalsIgnoreCase(toolNumberLabel)) {
            searchType = InfoField.TOOLNUMBER;

        } else if (typeName.equalsIgnoreCase(subCategoryLabel)) {
            searchType = InfoField.SUBCATEGORY;
        } else if (typeName.equalsIgnoreCase(jobLabel)) {
            searchType = InfoField.JOB;

        } else if (typeName.equalsIgnoreCase(descriptionLabel)) {
            searchType = InfoField.DESCRIPTION;
        } else if (typeName.equalsIgnoreCase(serialLabel)) {
            searchType = InfoField.SERIAL;
        } else if (typeName.equalsIgnoreCase(commentsLabel)) {
            searchType = InfoField.COMMENTS;
        } else if (typeName.equalsIgnoreCase(makeLabel)) {
            searchType = InfoField.MAKE;
        } else if (typeName.equalsIgnoreCase(modelLabel)) {
            searchType = InfoField.MODEL;
        } else if (typeName.equalsIgnoreCase(workerLabel)) {
            searchType = InfoField.WORKER;

        } else {
            // fall back to the constant name of the search field
            if (typeName.endsWith("."))
                typeName = typeName.substring(0, typeName.length() - 1);

            try {
                // An empty name uses the screen-based default; anything else is upper-cased and
                // looked up with InfoField.valueOf.
                searchType = (typeName.equals("") ? defaultSearchType() : InfoField.valueOf(typeName.toUpperCase()));
            } catch (IllegalArgumentException ex) {
                Log.e("AssetSearch", ex.getMessage());
                // Names that are not InfoField constants are logged and fall back to tool number
                // search.
                searchType = InfoField.TOOLNUMBER;
            }
        }
    }


    /**
     * Shows a one-button message; the orientation lock taken here is released with the stored
     * dialogId when OK is pressed.
     */
    private void showMessageDialog(String message, boolean normal) {

        dialogId = CommonHelper.lockOrientation(this, true, 0);
        MessageDialog messageDialog = new MessageDialog(this, "", message);
        messageDialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                        int which) {
                                dialog.dismiss();
                                CommonHelper.lockOrientation(FindAssetActivity.this, false, dialogId);
                            }
                        });
        messageDialog.show();
    }

    /**
     * Asks before replacing an existing link. The neutral button, labelled by setting 00112,
     * writes targetAssetId's link to parentId and leaves through clickBack; the positive button,
     * labelled by setting 00016, only closes the dialog. Both buttons release the orientation lock
     * first.
     */
    private void showLinkConfirmDialog(String message, final String targetAssetId) {

        dialogId = CommonHelper.lockOrientation(this, true, 0);
        MessageDialog messageDialog = new MessageDialog(this, "", message);
        messageDialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        CommonHelper.lockOrientation(FindAssetActivity.this, false, dialogId);

                        // Same link update as the direct path in the row click listener, used when
                        // the row already had a link.
                        AssetRecord.updateAssetLink(targetAssetId, parentId);
                        clickBack(null);
                    }
                });
        messageDialog.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        CommonHelper.lockOrientation(FindAssetActivity.this, false, dialogId);
                    }
                });
        messageDialog.show();
    }

    /**
     * Toggles the menu overlay: visible and clickable while the action menu is open, gone and not
     * clickable otherwise.
     */
    private void setMenuVisible(boolean visible) {

        if (visible) {
            menuLayout.setVisibility(View.VISIBLE);
            menuLayout.setClickable(true);
        } else {
            menuLayout.setVisibility(View.GONE);
            menuLayout.setClickable(false);
        }
    }

    /**
     * Any header button action stops NFC foreground dispatch so tag reads no longer reach
     * onNewIntent.
     */
    @Override
    public void onHeaderAction() {

        //disable the NFC dispatch
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    /**
     * Called when results are ready: hides the progress bar and shows the list.
     */
    @Override
    public void onLoadStarted() {
        progressBar.setVisibility(View.GONE);
        assetList.setVisibility(View.VISIBLE);
    }

    /**
     * Called before a query: hides the list and shows the progress bar.
     */
    @Override
    public void onFinish() {
        assetList.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the toolbar title and shows the translated screen name, upper-cased, in the app name
     * view when that view exists.
     */
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.atoolbar);
        setSupportActionBar(toolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle("");
        }

        TextView appName = (TextView) findViewById(R.id.txtAppName);
        if (null != appName) {
            String title = CommonHelper.getSettingOrDefault("00262", "Asset List");
            appName.setText(title.toUpperCase());
        }
    }

    /**
     * The only way out of this screen, since the hardware back key is consumed. Unregisters the
     * activity, launches the default screen with "id" set to the starting assetId, and keeps the
     * progress dialog so onPause can dismiss it.
     */
    public void clickBack(View sender) {

        PDroidApp.unregisterActivity(this);

        queryParams.clear();
        queryParams.put("id", assetId);

        ActivitySwitcher.launchDefaultWithExtras(queryParams);
        progressDialog = ActivitySwitcher.showProgress();

    }

    /**
     * Clears only the text field; the list keeps its current results.
     */
    public void clickClearSearch(View sender) {
        searchText.setText("");
    }

    /**
     * Starts a barcode scan; the scanned value arrives in onActivityResult under
     * BarcodeScanner.REQUEST_CODE.
     */
    public void clickScanToolNumber(View sender) {

        BarcodeScanner.startScan(this);
    }

    /**
     * Hides the soft keyboard, then searches with the current searchType and the typed text.
     */
    public void clickSearch(View sender) {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

        loadAssets(searchType, searchText.getText().toString());
    }

    /**
     * Walks the view tree depth first, detaching each background drawable's callback and emptying
     * each ViewGroup after its children are done.
     */
    public void recycleViews(View view) {
        //Recycle and remove the background from memory
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        // recursive call to all child views.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                recycleViews(((ViewGroup) view).getChildAt(i));
            }
            // AdapterView subclasses such as ListView throw on removeAllViews, so that case is
            // caught and skipped.
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (Exception e) {
                // Happens on AdapterViews which can't removeAllViews().
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int marker = resultMarker;

        switch (requestCode) {
            // request code of the barcode scanner
            case BarcodeScanner.REQUEST_CODE:
                // Only a non-null result whose second value is non-null is used; otherwise the
                // screen is left unchanged.
                BarcodeResult result = BarcodeScanner.parseResult(requestCode, resultCode, data);
                if (null != result) {
                    if (null == result.getSecond()) {
                        return;
                    }
                    // Set searchtext to the scanned value and search
                    String toolNumber = result.getFirst();
                    searchText.setText(toolNumber);
                    // At index 0 (tool number) the search runs at once; otherwise setSelection(0)
                    // switches to tool number and the spinner listener runs the search.
                    if (searchBySpinner.getSelectedItemPosition() == 0) {
                        clickSearch(null);
                    } else {
                        searchBySpinner.setSelection(0);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Closes the action menu whenever a configuration change is delivered to the activity.
        actionMenu.dismiss();

    }

    /**
     * Setup order matters: views must exist before the list listener is set and before
     * loadSpinnerAdapter uses searchBySpinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nd_find_assets);
        setupToolbar();

        queryParams = new HashMap<String, Object>();

        // Paired with unregisterActivity in clickBack.
        PDroidApp.registerActivity(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("id")) {

            assetId = extras.getString("id");

        }

        // parentId is "" on a new instance, so this always runs here. If the starting asset passes
        // isUnlinkedAssetLink or hasNoAssetLink it becomes the parent itself; otherwise its own
        // link target becomes the parent.
        if (parentId.compareTo("") == 0)
        {
            if (AssetRecord.isUnlinkedAssetLink(assetId) || AssetRecord.hasNoAssetLink(assetId))
                parentId = assetId;
            else
                parentId = AssetRecord.getAssetLink(assetId);
        }

        // NFC dispatch is only prepared when the terminal has RFID on; the filters and tech lists
        // are handed to enableForegroundDispatch in onResume.
        if (PDroidApp.getTerminalConfig().isRfidOn()) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // FLAG_ACTIVITY_SINGLE_TOP sends tag intents to this running instance through
            // onNewIntent.
            nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                    getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                ndef.addDataType("*/*");    /* Handles all MIME based dispatches. */
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }
            nfcIntentFilters = new IntentFilter[]{
                    ndef, new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
            };

            nfcTechLists = new String[][]{new String[]{
                    NfcV.class.getName(), NfcF.class.getName(), NfcA.class.getName(), NfcB.class.getName()
            }};
        }

        initViews();

        assetList.setOnItemClickListener(
                new AssetItemClickListener()
        );

        // A cache color hint of 0 is transparent.
        assetList.setCacheColorHint(0);
        loadSpinnerAdapter();
    }

    /**
     * Releases view references by recycling the whole screen's view tree after the activity is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // clear memory usage
        recycleViews(findViewById(R.id.linearFindAsset));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed and ignored; clickBack is the way to leave.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else
            return super.onKeyDown(keyCode, event);

    }

    /**
     * Turns a scanned NFC tag id into search text; only acts when RFID is on.
     */
    @Override
    @SuppressLint("DefaultLocale")
    public void onNewIntent(Intent intent) {

        String toolNumber = "";

        if (PDroidApp.getTerminalConfig().isRfidOn()) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            byte[] tagId = tag.getId();

            // For NfcV tags the id bytes are passed to StringUtils.reverse before encoding; other
            // tag types are encoded as read.
            if (NfcV.get(tag) != null) {
                StringUtils.reverse(tagId);

            }

            // The id bytes are hex encoded and upper-cased, then searched as a tool number just as
            // a barcode scan is.
            toolNumber = new String(HexCodec.encode(tagId));
            // Set searchtext to the tag id and search
            searchText.setText(toolNumber.toUpperCase());
            if (searchBySpinner.getSelectedItemPosition() == 0) {
                clickSearch(null);
            } else {
                searchBySpinner.setSelection(0);
            }
        }
    }

    /**
     * Dismisses any progress dialog, resets ActivitySwitcher, rebuilds the spinner and stops NFC
     * dispatch; Android requires foreground dispatch to be disabled before the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (progressDialog != null) progressDialog.dismiss();
        ActivitySwitcher.reset();

        loadSpinnerAdapter();

        if (PDroidApp.getTerminalConfig().isRfidOn()) {
            if (nfcAdapter != null)
                nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Rebuilds the spinner, enables NFC foreground dispatch while in the foreground, and registers
     * this screen with ActivitySwitcher as the asset list.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadSpinnerAdapter();

        if (PDroidApp.getTerminalConfig().isRfidOn()) {
            if (nfcAdapter != null)
                nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, nfcIntentFilters, nfcTechLists);
        }


        ActivitySwitcher.init(this, NavigationHistory.Screen.ASSET_LIST);
    }

    /**
     * Handles a tap on a result row by reading the asset id from its hidden id view and checking
     * it before linking.
     */
    public class AssetItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {

            TextView idView = (TextView) view
                    .findViewById(R.id.textFAIDI);

            // Rows for which AssetRecord.isUnlinkedAssetLink is true are refused with message
            // 00483.
            if (AssetRecord.isUnlinkedAssetLink(idView.getText().toString())) {
                showMessageDialog(CommonHelper.getSettingOrDefault("00483", "Selected asset is a parent to another link and can not be used."), false);
                return;
            }

            // A row whose id equals parentId is refused with message 00482, since an asset cannot
            // be linked to itself.
            if (idView.getText().toString().compareTo(parentId) == 0) {
                showMessageDialog(CommonHelper.getSettingOrDefault("00482", "Selected asset cannot be linked to itself."), false);
                return;
            }

            // A non-blank existing link needs confirmation before it is overwritten; the trimmed
            // id is passed to the dialog.
            if (AssetRecord.getAssetLink(idView.getText().toString()).trim().compareTo("") != 0) {

                showLinkConfirmDialog(CommonHelper.getSettingOrDefault("00481", "Selected asset is a linked to another asset, overwrite link?"),
                        idView.getText().toString().trim());
            } else {
                // With no existing link, the row is linked to parentId at once and the screen
                // returns through clickBack.
                AssetRecord.updateAssetLink(idView.getText().toString(), parentId);
                clickBack(null);
            }

            return;
        }

    }
}
