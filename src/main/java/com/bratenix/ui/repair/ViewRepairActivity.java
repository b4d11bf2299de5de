/*
 * Shows repair records in a paged RecyclerView that the user can filter as open or closed, sort by
 * one or two columns, and search by typed, barcode-scanned or NFC-read text. onCreate builds the
 * views and the sort list and reads launch extras, and onResume then calls loadRecords.
 * loadRecords turns the sort text into SortColumn values and runs LoadRecordsTask, which calls
 * queryResults off the UI thread and then fills or creates RepairCardAdapter. The readyToLoad flag
 * blocks new loads until onToggle, the VisibilityListener callback, sets up or refreshes the list
 * and shows it. Scrolling near the end calls fillPage to append the next slice of allResults. Both
 * the sort text and the search text use "~" to join a primary and a secondary part.
 */
package com.bratenix.ui.repair;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.res.ResourcesCompat;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.HeaderLayout;
import com.bratenix.ui.LandingNewActivity;
import com.bratenix.ui.fragments.MultipleSearchFragment;
import com.bratenix.ui.location.EditLocationActivity;

import app.db.option.ModelCallback;
import app.db.option.ProgressDialogCallback;
import app.db.option.VisibilityListener;
import app.asset.AssetRecord;
import app.asset.CommonHelper;
import app.asset.GlobalSettings;
import app.asset.PAliasList;
import app.asset.PartPairSimple;
import app.asset.Placement;
import app.asset.RepairRecord;
import app.asset.StringPair;
import app.asset.WorkerRepository;
import app.navigation.ActivitySwitcher;
import app.navigation.HexCodec;
import app.navigation.StringUtils;
import app.navigation.WeakObjectCache;
import app.model.BarcodeResult;
import app.core.scan.barcode.BarcodeScanner;
import app.sync2.AssetQueryTask;
import app.sync2.MenuBuildTask;
import app.sync2.ReportData;
import app.asset.column.InfoField;
import app.ui.list.NavigationHistory;
import app.ui.list.RepairCardAdapter;
import app.ui.list.SpacingDecoration;
import app.model.repair.EditLocation;

import widget.popup.action.ActionDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

/**
 * The listener interfaces let the search fragment, the header, the progress helper and the repair
 * adapter call back into this activity; this activity is passed to the adapter as its listener.
 */
public class ViewRepairActivity extends AppCompatActivity implements VisibilityListener, ProgressDialogCallback, HeaderLayout.OnHeaderButtonListener, MultipleSearchFragment.SearchListener
{
    /**
     * These are the columns a query can sort or group by; parseSortColumn converts sort keys into
     * these values.
     */
    public enum SortColumn { PRIORITY, DESCRIPTION, WORKORDER, TOOLNUMBER, LOCATION, LOCATION_FLOOR, LOCATION_FLOOR_OFFICE, SCHEDULEDON, WORKER, ASSETLINK, EMPLOYEE, CATEGORY, SUBCATEGORY }

    public static int STATE_KEY_A = -1163005939;
    public static int STATE_KEY_B = -804392947;
    /**
     * These are item ids for the header action dialog, and onItemClick switches on them:
     * MENU_ACTION_ID logs out through the header and SCAN_ACTION_ID starts the barcode scanner.
     */
    private static final int SCAN_ACTION_ID = 1;
    private static final int OPTIONS_ACTION_ID = 50;
    private static final int MENU_ACTION_ID = 99;

    /**
     * Set by onDialogShown or clickHome and dismissed in onPause, so a progress dialog does not
     * outlive the screen.
     */
    private ProgressDialog progressDialog;
    private ActionDialog actionDialog;

    /**
     * Display labels filled in initViews; setupSortSpinner pairs each one with a sort key, so they
     * must be set before it runs.
     */
    private String toolNumberLabel;
    private String workOrderLabel;
    private String employeeLabel;
    private String scheduledOnLabel;
    private String locationLabel;
    private String floorLabel;
    private String officeLabel;
    private String workerLabel;
    private String priorityLabel;
    private String descriptionLabel;
    private String assetLinkLabel;
    private String commentsLabel;
    private String categoryLabel;
    private String subcategoryLabel;
    /**
     * Shared by the sort and search click listeners, so a tap on either one debounces the other
     * too.
     */
    private long lastClickTime = 0;

    /**
     * Created on the first LoadRecordsTask.onPostExecute; onStop drops it when no load is
     * outstanding so that the next load builds a new one.
     */
    public RepairCardAdapter repairAdapter;
    /**
     * Holds the saved sort selection in setting02; loadSortSelection creates it, and
     * saveSortSelection relies on that having happened.
     */
    private GlobalSettings sortPreferences;
    private RadioButton openRadio;
    private RadioButton closedRadio;
    private TextView searchTextView;
    private TextView subtitleView;
    private HeaderLayout headerLayout;
    private ImageView scanButton;
    /**
     * An AsyncTask runs only once, so onPostExecute clears this field and loadRecords creates a
     * new task when it is null.
     */
    public LoadRecordsTask loadTask;
    private RecyclerView repairRecycler;
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;
    private IntentFilter[] nfcIntentFilters;
    private String[][] nfcTechLists;
    /**
     * Indexes into sortLabels and sortKeys; setupSortSpinner reads a secondary index of 0 as
     * meaning there is no secondary sort.
     */
    private int primarySortIndex = 0;
    private int secondarySortIndex = 0;
    private String primarySearchText = "";
    private String secondarySearchText = "";
    private boolean isAssetLink = false;

    public ProgressBar loadingBar;
    private LinearLayout menuDisplay;
    private TextView sortSpinner;
    /**
     * These two arrays run in parallel: the same index gives the label shown to the user and the
     * key that parseSortColumn reads.
     */
    private String[] sortLabels;
    private String[] sortKeys;
    public boolean adapterInitialized = false;
    private String parentLinkId = "-1";
    private String existingToolNumber;
    private EditLocation editLocation;
    private mLayoutManager layoutManager;
    private boolean fromLocation = false;
    private boolean readyToLoad = true;
    /**
     * allResults holds every id the query returned, and pageItems holds the slice last given to
     * the adapter.
     */
    private String[] allResults;
    private String[] pageItems;
    private int lastPageRemainder = 0;
    /**
     * currentPage counts the pages already shown and is reset to 1 by loadRecords; pageCount is
     * the result count divided by pageSize, rounded up.
     */
    private int currentPage = 1;
    private int pageCount = 1;
    private int pageSize = 10;
    // These variables are for infinite scroll
    private boolean loadingInProgress = true;
    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisiblePosition;
    /**
     * More rows are fetched once the last item is within this many positions of the first visible
     * one.
     */
    private int visibleThreshold = 3;
    /**
     * Item count seen at the last completed page load; loadRecords resets it to 0 so a new list
     * starts from a fresh baseline.
     */
    private int previousItemCount = 0;
    /**
     * Item count recorded by the scroll listener before a page is appended; onToggle uses it as
     * the insert position.
     */
    private int previousTotalItemCount;
    /**
     * Null until setupRecycler runs, so LoadRecordsTask and onToggle check it before using it.
     */
    private RecyclerView activeRecycler;
    private HashMap<String,Object> navigationParams;
    /**
     * Non-null when the screen was opened for an asset link; it survives pauses through
     * WeakObjectCache, and clickHome clears it.
     */
    private String assetLink;
    /**
     * Decides whether onToggle shows the list and hides the loading bar; fillPage clears it, and
     * empty query results or onToggle's insert branch set it.
     */
    private boolean showResultsView = true;
    /**
     * Set in onStop so that the next onToggle swaps the current adapter back into the list.
     */
    private boolean wasStopped = false;
    /**
     * Ensures the spacing decoration is added only once, even if setupRecycler runs again.
     */
    private boolean listInitialized = false;

    /**
     * menuDisplay is shown while the header action dialog is open; item clicks and the dismiss
     * listener hide it again.
     */
    private void setMenuDisplayVisible(boolean truth)
    {
        if(truth)
        {
            menuDisplay.setVisibility(View.VISIBLE);
            menuDisplay.setClickable(true);
        }
        else
        {
            menuDisplay.setVisibility(View.GONE);
            menuDisplay.setClickable(false);
        }
    }

    /**
     * Uses the index that findSpinnerIndex returns directly, so the label is expected to be
     * present in sortLabels.
     */
    private void selectSortLabel(String label)
    {
        int selectID = CommonHelper.findSpinnerIndex(label, sortLabels);
        sortSpinner.setText(sortLabels[selectID]);
    }

    private void setupActionDialog()
    {
        MenuBuildTask builder = new MenuBuildTask(this);
        builder.allocateItems(1);
        PDroidApp.getSessionManager();
        if(PDroidApp.getSessionManager().findByScreenAndField("Todo","ScanAsset").matchesLabel("y"))
            builder.addItem(SCAN_ACTION_ID, R.drawable.ic_ic_barcode, "Scan", "00061");
        builder.addItemId(OPTIONS_ACTION_ID);
        builder.addSeparatorId(MENU_ACTION_ID);
        // get() blocks the calling thread until the builder task finishes, so actionDialog exists
        // before the listeners below are attached to it.
        builder.execute();
        try
        {
            actionDialog = builder.get();
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }
        catch(ExecutionException e)
        {
            e.printStackTrace();
        }
        actionDialog.setActionListener(new ActionDialog.ActionListener()
        {
            @Override
            public void onItemClick(ActionDialog dialog, int position, int itemId)
            {
                // The overlay is hidden first, so it is closed whichever item was picked.
                setMenuDisplayVisible(false);
                switch(itemId)
                {
                    case MENU_ACTION_ID:
                        headerLayout.onLogoutClicked(ViewRepairActivity.this);
                        break;
                    case SCAN_ACTION_ID:
                        clickScanToolNumber(null);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Each view lookup is guarded by a null check, so a repeated call keeps the existing
     * references; the labels are read again on every call.
     */
    private void initViews()
    {
        // initialize field labels
        this.toolNumberLabel = CommonHelper.getSettingOrDefault("00093", "Toolnumber");
        this.workOrderLabel = CommonHelper.getSettingOrDefault("00152", "Inspection");
        this.scheduledOnLabel = CommonHelper.getSettingOrDefault("00103", "Sched.On");
        this.locationLabel = CommonHelper.getSettingOrDefault("00057", "Location");
        this.floorLabel = CommonHelper.getSettingOrDefault("00129", "Floor");
        this.officeLabel = CommonHelper.getSettingOrDefault("00140", "Office");
        this.employeeLabel = CommonHelper.getSettingOrDefault("00183", "Employee");
        workerLabel = CommonHelper.getSettingOrDefault("00085", "Worker");
        commentsLabel = CommonHelper.getSettingOrDefault("00139", "Comments");
        priorityLabel = CommonHelper.getSettingOrDefault("00102", "Pri.");
        descriptionLabel = CommonHelper.getSettingOrDefault("00156", "Description");
        assetLinkLabel = CommonHelper.getSettingOrDefault("00263", "AssetLink");
        categoryLabel = CommonHelper.getSettingOrDefault("00154", "Category");
        subcategoryLabel = CommonHelper.getSettingOrDefault("00384", "Subcategory");
        if(loadingBar == null)
            this.loadingBar = (ProgressBar)findViewById(R.id.pbLoadRecords);
        if(openRadio == null)
            this.openRadio = (RadioButton)findViewById(R.id.radioREPAIROPEN);
        if(closedRadio == null)
            this.closedRadio = (RadioButton)findViewById(R.id.radioREPAIRCLOSE);
        if(searchTextView == null) {
            this.searchTextView = (TextView) findViewById(R.id.editVRSearchText);
            this.searchTextView.setHint(CommonHelper.getSettingOrDefault("00194", "Search"));
        }
        if(repairRecycler == null) {
            this.repairRecycler = (RecyclerView) findViewById(R.id.RV_UserSet);
        }
        if(scanButton == null) {
            this.scanButton = (ImageView) findViewById(R.id.imgBtnVRScanToolNumber);
            // The inline scan button stays hidden; scanning is offered through the header menu's
            // scan item instead.
            scanButton.setVisibility(View.GONE);
        }
        if(menuDisplay == null)
            menuDisplay = (LinearLayout)findViewById(R.id.Menu_Display);
        if(sortSpinner == null) {
            sortSpinner = (TextView) findViewById(R.id.spinnerVRSort);
            sortSpinner.setClickable(true);
            // The sort list is built here the first time the view is found; onCreate calls
            // setupSortSpinner again after initViews returns.
            setupSortSpinner();
        }
        sortSpinner.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap within 1000 ms of the previous one is ignored. For example, a tap at 5000
                // ms followed by one at 5600 ms gives a gap of 600, so the second tap is dropped.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                    return;
                lastClickTime = SystemClock.elapsedRealtime();
                showSearchFragment();
            }
        });
        searchTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                    return;
                lastClickTime = SystemClock.elapsedRealtime();
                showSearchFragment();
            }
        });
        openRadio.setText(CommonHelper.getSettingOrDefault("00192", "Open"));
        closedRadio.setText(CommonHelper.getSettingOrDefault("00193", "Closed"));
        Typeface tf = ResourcesCompat.getFont(this, R.font.opensans);
        openRadio.setTypeface(tf);
        closedRadio.setTypeface(tf);
        // Options in the header menu dialog.
        setupActionDialog();
        // The header is wired only once: its menu button opens the action dialog anchored to the
        // tapped view and then shows the overlay.
        if(headerLayout == null)
        {
            headerLayout = (HeaderLayout)findViewById(R.id.rmain_menuheader);
            headerLayout.getMenu().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    actionDialog.show(view);
                    setMenuDisplayVisible(true);
                }
            });
            headerLayout.setOnHeaderButtonListener(this);
        }
        // Closing the dialog in any way hides the overlay that the menu click showed.
        actionDialog.setDismissListener(new ActionDialog.DismissListener()
        {
            @Override
            public void onDismiss()
            {
                setMenuDisplayVisible(false);
            }
        });
        adjustControlsHeight();
    }

    // Get the tool number...
    private String getParentToolNumber()
    {
        return existingToolNumber;
    }

    /**
     * If the extra holds a non-empty tool number, this selects the tool-number sort, puts the
     * number in the search box and loads. The value is always stored, so an empty string still
     * counts as a parent tool number in clickBack.
     */
    private void restoreExistingToolNumber(Bundle extras)
    {
        String toolNumber = extras.getString("existingToolNumber");
        if(toolNumber != null && toolNumber.length() > 0)
        {
            // Select label ToolNumber
            selectSortLabel(toolNumberLabel);
            searchTextView.setText(toolNumber);
            this.primarySortIndex = CommonHelper.findSpinnerIndex(toolNumberLabel, this.sortLabels);
            this.primarySearchText = toolNumber;
            // loadRecords clears readyToLoad, so the loadRecords call in onResume does nothing
            // while this load is outstanding.
            loadRecords();
        }
        setExistingToolNumber(toolNumber);
    }

    /**
     * Copies the slice starting at pageSize*currentPage into pageItems. For example, with 23
     * results, pageSize 10 and currentPage 2, rows 20 to 22 are copied, the other 7 slots are
     * missed, and pageItems is cut down to 3 on the last pass.
     */
    private void fillPage(int pageSize, int currentPage)
    {
        int counter = 0;
        String[] pageRecords;
        int missedRecords = 0;
        while(counter < this.pageItems.length)
        {
            int resultRow = (pageSize * currentPage) + counter;
            if(resultRow < this.allResults.length)
            {
                this.pageItems[counter] = this.allResults[(pageSize * currentPage) + counter];
            }
            else
            {
                missedRecords++;
                if((counter + 1) == this.pageItems.length)
                {
                    // The trim happens only on the final loop pass, after every miss has been
                    // counted.
                    pageRecords = Arrays.copyOf(this.pageItems, this.pageItems.length - missedRecords);
                    this.pageItems = pageRecords;
                }
            }
            counter++;
        }
        // When an adapter exists, the page is appended without a full refresh and the loading bar
        // is left alone; otherwise a full load starts.
        if(this.repairAdapter != null)
        {
            this.showResultsView = false;
            refreshAdapterData(this.repairAdapter, false);
        }
        else
        {
            loadRecords();
        }
    }

    /**
     * Runs on the task's background thread and reads the current search text and radio state. A
     * search such as "A12~3F" is split into the primary text "A12" and the secondary text "3F".
     */
    private void queryResults(SortColumn primarySort, SortColumn secondarySort)
    {
        String tmpStr = "";
        String searchText = searchTextView.getText().toString().trim();
        if(searchText.contains("~"))
        {
            String[] split = searchText.split("~");
            searchText = split[0];
            tmpStr = split[1];
        }
        String secondarySearchArgs = tmpStr;
        String[] queryResults = RepairRecord.queryRepairIds(primarySort, secondarySort,
                                                            searchText, secondarySearchArgs,
                                                            openRadio.isChecked());
        // pageSize is reset to 10 for every query and shrinks to the result count when there are
        // fewer rows. With 23 results the remainder is 3 and pageCount is 2+1=3; with 7 results
        // pageSize is 7 and pageCount is 1, so the scroll listener never fetches more.
        pageSize = 10;
        if(queryResults != null)
        {
            this.allResults = new String[queryResults.length];
            this.allResults = Arrays.copyOf(queryResults, queryResults.length);
            if(this.allResults.length < 10)
                pageSize = this.allResults.length;
            lastPageRemainder = this.allResults.length % pageSize;
            pageCount = this.allResults.length / pageSize;
            if(lastPageRemainder != 0)
                pageCount++;
            if(this.allResults.length > 10)
                pageItems = new String[10];
            else
                pageItems = new String[this.allResults.length];
            // The first page is the first min(count, 10) ids of allResults.
            pageItems = Arrays.copyOf(this.allResults, this.pageItems.length);
        }
        else
        {
            // A null result leaves both arrays empty and lets onToggle show the empty list.
            this.allResults = new String[0];
            this.pageItems = new String[0];
            this.showResultsView = true;
        }
    }

    /**
     * The order of entries in this list fixes the indices. Floor and office are added unless an
     * "All"/"ByLocation" placement exists with a label other than "n". Either worker or comments
     * is added, never both, and asset link only when that action is permitted. The saved selection
     * is then applied by index.
     */
    private void setupSortSpinner()
    {
        ArrayList<StringPair> sortList = new ArrayList<>();
        PAliasList settingsMgr = PDroidApp.getSessionManager();
        String tmpStr;
        sortList.add(new PartPairSimple(workOrderLabel, "WorkOrder"));
        sortList.add(new PartPairSimple(toolNumberLabel, "ToolNumber"));
        sortList.add(new PartPairSimple(scheduledOnLabel, "ScheduledOn"));
        sortList.add(new PartPairSimple(employeeLabel, "Employee"));
        sortList.add(new PartPairSimple(descriptionLabel, "Description"));
        sortList.add(new PartPairSimple(priorityLabel, "Priority"));
        sortList.add(new PartPairSimple(locationLabel, "Location"));
        Placement matchInPlace = settingsMgr.findByScreenAndField("All", "ByLocation");
        if(matchInPlace != null)
        {
            // Display information based on the settings for Placement
            if(matchInPlace.getLabel().trim().equalsIgnoreCase("n"))
            {
                sortList.add(new PartPairSimple(floorLabel, "Location+Floor"));
                sortList.add(new PartPairSimple(officeLabel, "Location+Floor+Office"));
            }
        }
        else
        {
            sortList.add(new PartPairSimple(floorLabel, "Location+Floor"));
            sortList.add(new PartPairSimple(officeLabel, "Location+Floor+Office"));
        }
        if(WorkerRepository.isWorkerEnabled())
        {
            sortList.add(new PartPairSimple(workerLabel, "Worker"));
        }
        else
        {
            sortList.add(new PartPairSimple(commentsLabel, "Comments"));
        }
        if(AssetRecord.canPerform(AssetRecord.AssetAction.ASSET_LINK))
            sortList.add(new PartPairSimple(assetLinkLabel, "AssetLink"));
        sortList.add(new PartPairSimple(categoryLabel, "AssetCategory"));
        sortList.add(new PartPairSimple(subcategoryLabel, "AssetSubCategory"));
        this.sortLabels = new String[sortList.size()];
        this.sortKeys = new String[sortList.size()];
        for(int i = 0; i < sortList.size(); i++)
        {
            StringPair tmpPair = (PartPairSimple)sortList.get(i);
            this.sortLabels[i] = tmpPair.getFirst();
            this.sortKeys[i] = tmpPair.getSecond();
        }
        // The result has one index, or two when a secondary sort was saved.
        int[] sortLabelID = loadSortSelection();
        if(sortLabelID.length > 1)
        {
            this.primarySortIndex = sortLabelID[0];
            this.secondarySortIndex = sortLabelID[1];
        }
        else
        {
            this.primarySortIndex = sortLabelID[0];
        }
        if(this.secondarySortIndex != 0)
        {
            // Shows the pair as "primary~secondary", the same form that loadRecords and
            // onSearchSubmitted use.
            tmpStr = this.sortLabels[this.primarySortIndex] + "~" + this.sortLabels[this.secondarySortIndex];
            sortSpinner.setText(tmpStr);
        }
        else
            sortSpinner.setText(this.sortLabels[this.primarySortIndex]);
    }

    // This gives us the information on which label was selected prior to
    // re-opening this activity.
    private int[] loadSortSelection()
    {
        // setting02 holds a label, or two labels joined by "~", as saved by onSearchSubmitted. The
        // labels are mapped back to indices against the current sortLabels. If nothing is saved,
        // index 0 is used and its label is saved.
        int[] sortSelectID;
        String tmpStr;
        String sortValue;
        if(sortPreferences == null)
            sortPreferences = new GlobalSettings();
        sortPreferences.loadAll();
        sortValue = sortPreferences.getSetting02();
        // Return values are based on the arrays:
        // this.sortLabels and this.sortKeys
        if(sortValue != null)
        {
            if(sortValue.contains("~"))
            {
                String[] split = sortValue.split("~");
                tmpStr = split[0];
                sortValue = split[1];
                // Return ID values for each of the two labels.
                sortSelectID = new int[] { CommonHelper.findSpinnerIndex(tmpStr, this.sortLabels),
                        CommonHelper.findSpinnerIndex(sortValue, this.sortLabels) };
            }
            else
            {
                // Return a single ID value.
                sortSelectID = new int[] { CommonHelper.findSpinnerIndex(sortValue, this.sortLabels) };
            }
        }
        else
        {
            // Default value
            sortSelectID = new int[] { 0 };
            saveSortSelection(this.sortLabels[sortSelectID[0]]);
        }
        return sortSelectID;
    }

    /**
     * Any earlier "search" fragment is removed in the same transaction. The new one receives the
     * current indices and search texts, and its result comes back through onSearchSubmitted.
     */
    private void showSearchFragment()
    {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Remove existing fragment.
        Fragment prevFrag = getFragmentManager().findFragmentByTag("search");
        if (prevFrag != null)
        {
            ft.remove(prevFrag);
        }
        ft.addToBackStack(null);
        // Pass current values to the fragment.
        MultipleSearchFragment.newInstance(sortLabels, sortKeys,
                                           primarySortIndex, secondarySortIndex,
                                           primarySearchText, secondarySearchText).show(ft, "search");
    }

    /**
     * A full refresh replaces the adapter's ids with pageItems. Otherwise the ids are appended
     * along with pageSize, and an empty page is skipped.
     */
    private void refreshAdapterData(final RepairCardAdapter parentAdapter, boolean doFullRefresh)
    {
        final RepairCardAdapter finalAdapter = parentAdapter;
        if(doFullRefresh)
        {
            finalAdapter.clearItems();
            finalAdapter.setIds(this.pageItems);
        }
        else
        {
            if(this.pageItems.length > 0)
                finalAdapter.appendIds(this.pageItems, this.pageSize);
        }
    }

    /**
     * Looks up the tool number of an asset in the background, lowercasing both sides so the match
     * ignores case, with the value bound as a query argument. The callback then puts that number
     * in the search box when the result is enabled, selects the asset-link sort and loads. This is
     * how asset-link launches load, because onResume skips its own load when assetLink is set.
     */
    private void resolveAssetLink(String assetLink)
    {
        AssetQueryTask assetQueryTask = new AssetQueryTask();
        assetQueryTask.setQueryType(AssetQueryTask.QueryType.STR_SINGLE);
        assetQueryTask.setColumn("TOOLNUMBER");
        assetQueryTask.setListener(new ModelCallback()
        {
            @Override
            public void onModel(ReportData reportData)
            {
                if(reportData.isEnabled())
                {
                    searchTextView.setText(reportData.getFooter());
                }
                Log.e("LoadRepair", "Retrieve > Spinner");
                selectSortLabel(assetLinkLabel);
                loadRecords();
            }
        });
        String query = "SELECT IFNULL(MASSET.TOOLNUM, '') AS TOOLNUMBER FROM MASSET " +
                       "WHERE LOWER(MASSET.ASSET)=?";
        String[] selectionArgs = new String[] { assetLink.trim().toLowerCase() };
        assetQueryTask.setSelectionArgs(selectionArgs);
        assetQueryTask.execute(query);
    }

    private void setExistingToolNumber(String tn)
    {
        this.existingToolNumber = tn;
    }

    private void saveSortSelection(String selection)
    {
        this.sortPreferences.setSetting02(selection);
    }

    /**
     * A vertical or horizontal LinearLayoutManager with predictive item animations turned off;
     * every constructor passes straight to the parent.
     */
    public class mLayoutManager extends LinearLayoutManager
    {
        public mLayoutManager(Context context)
        {
            super(context);
        }

        public mLayoutManager(Context context, int orientation, boolean reverseLayout)
        {
            super(context, orientation, reverseLayout);
        }

        public mLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
        {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public boolean supportsPredictiveItemAnimations()
        {
            return false;
        }
    }

    /**
     * Called from onToggle the first time an adapter exists. It sets the layout manager, spacing
     * of 8, or 4 on tablets, the adapter and the infinite-scroll listener.
     */
    private void setupRecycler(RepairCardAdapter parentAdapter)
    {
        this.layoutManager = new mLayoutManager(PDroidApp.getAppContext(), RecyclerView.VERTICAL, false);
        this.repairRecycler.setLayoutManager(layoutManager);
        this.repairRecycler.setHasFixedSize(true);
        // Change spacing based on display type
        int pixelSpacing = 8;
        if(getResources().getBoolean(R.bool.isTablet))
            pixelSpacing = 4;
        // The second block of code helps to prevent duplicates showing up in the view
        if(!this.listInitialized)
            this.repairRecycler.addItemDecoration(new SpacingDecoration(pixelSpacing));
        this.repairRecycler.setAdapter(parentAdapter);
        this.activeRecycler = this.repairRecycler;
        this.activeRecycler.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            /**
             * Callback method to be invoked when the RecyclerView has been scrolled. This will be
             * called after the scroll has completed.
             * <p>
             * This callback will also be called if visible item range changes after a layout
             * calculation. In that case, dx and dy will be 0.
             *
             * @param recyclerView The RecyclerView which scrolled.
             * @param dx           The amount of horizontal scroll.
             * @param dy           The amount of vertical scroll.
             */
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // Recomputed on every scroll event from the live list and layout manager.
                visibleItemCount = activeRecycler.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                // While a page is pending, the listener waits for the item count to grow past
                // previousItemCount. For example, after the first page of 10 is added, 10 > 0, so
                // loading ends and the baseline becomes 10.
                if(loadingInProgress)
                {
                    previousTotalItemCount = totalItemCount;
                    if(totalItemCount > previousItemCount)
                    {
                        loadingInProgress = false;
                        previousItemCount = totalItemCount;
                    }
                }
                // Look to see if we need to load more data
                if(!loadingInProgress && (totalItemCount - visibleItemCount) <= (firstVisiblePosition + visibleThreshold))
                {
                    // Fetches only while pages remain. fillPage reads currentPage before the
                    // increment, so page 1 fetches rows 10 to 19. The radios stay disabled until
                    // onToggle enables them again.
                    if(currentPage < pageCount && pageCount != 1 && pageItems.length > 0)
                    {
                        setRadioButtonsEnabled(false);
                        fillPage(pageSize, currentPage);
                        currentPage++;
                        loadingInProgress = true;
                    }
                }
            }
        });
        this.listInitialized = true;
    }

    // Maps a sort key to its column.
    public SortColumn parseSortColumn(String columnLabel)
    {
        // Matching ignores case. Both "comments" and "worker" map to WORKER, and any unknown key
        // falls back to SCHEDULEDON.
        SortColumn sortBy = null;
        if(columnLabel.compareToIgnoreCase("workorder") == 0)
            sortBy = SortColumn.WORKORDER;
        else if(columnLabel.compareToIgnoreCase("toolnumber") == 0)
            sortBy = SortColumn.TOOLNUMBER;
        else if(columnLabel.compareToIgnoreCase("scheduledon") == 0)
            sortBy = SortColumn.SCHEDULEDON;
        else if(columnLabel.compareToIgnoreCase("description") == 0)
            sortBy = SortColumn.DESCRIPTION;
        else if(columnLabel.compareToIgnoreCase("priority") == 0)
            sortBy = SortColumn.PRIORITY;
        else if(columnLabel.compareToIgnoreCase("location") == 0)
            sortBy = SortColumn.LOCATION;
        else if(columnLabel.compareToIgnoreCase("location+floor") == 0)
            sortBy = SortColumn.LOCATION_FLOOR;
        else if(columnLabel.compareToIgnoreCase("location+floor+office") == 0)
            sortBy = SortColumn.LOCATION_FLOOR_OFFICE;
        else if(columnLabel.compareToIgnoreCase("assetlink") == 0)
            sortBy = SortColumn.ASSETLINK;
        else if((columnLabel.compareToIgnoreCase("worker") == 0) ||
                (columnLabel.compareToIgnoreCase("comments") == 0))
            sortBy = SortColumn.WORKER;
        else if(columnLabel.compareToIgnoreCase("employee") == 0)
            sortBy = SortColumn.EMPLOYEE;
        else if(columnLabel.compareToIgnoreCase("assetcategory") == 0)
            sortBy = SortColumn.CATEGORY;
        else if(columnLabel.compareToIgnoreCase("assetsubcategory") == 0)
            sortBy = SortColumn.SUBCATEGORY;
        else sortBy = SortColumn.SCHEDULEDON;
        return sortBy;
    }

    /**
     * Disabled while a load or page fetch is running, because their click listener starts a new
     * load; onToggle enables them again.
     */
    public void setRadioButtonsEnabled(boolean truth)
    {
        if(truth)
        {
            openRadio.setEnabled(true);
            closedRadio.setEnabled(true);
        }
        else
        {
            openRadio.setEnabled(false);
            closedRadio.setEnabled(false);
        }
    }

    /**
     * The dialog is kept so that onPause can dismiss it.
     */
    @Override
    public void onDialogShown(ProgressDialog dialog)
    {
        this.progressDialog = dialog;
        if(this.progressDialog != null)
        {
            this.progressDialog.show();
        }
    }

    /**
     * Rebuilds the "primary~secondary" text for both the sort view and the search box. For
     * example, "Location" plus "Floor" gives "Location~Floor". The sort text is saved for the next
     * visit, and loadRecords parses it again. An empty secondary filter resets the secondary index
     * to 0.
     */
    @Override
    public void onSearchSubmitted(String primaryFilter, String secondaryFilter, String primarySearch, String secondarySearch)
    {
        String spinnerText;
        String searchText;
        if(!secondaryFilter.equalsIgnoreCase(""))
            spinnerText = primaryFilter + "~" + secondaryFilter;
        else
            spinnerText = primaryFilter;
        if(!secondarySearch.equalsIgnoreCase(""))
            searchText = primarySearch + "~" + secondarySearch;
        else
            searchText = primarySearch;
        sortSpinner.setText(spinnerText);
        searchTextView.setText(searchText);
        this.primarySearchText = primarySearch;
        this.secondarySearchText = secondarySearch;
        saveSortSelection(spinnerText);
        this.primarySortIndex = CommonHelper.findSpinnerIndex(primaryFilter, this.sortLabels);
        if(!secondaryFilter.equalsIgnoreCase(""))
            this.secondarySortIndex = CommonHelper.findSpinnerIndex(secondaryFilter, this.sortLabels);
        else
            this.secondarySortIndex = 0;
        loadRecords();
    }

    /**
     * Stops NFC foreground dispatch before a header action; onResume turns it back on.
     */
    @Override
    public void onHeaderAction()
    {
        // Disable NFC foreground dispatch.
        if(this.nfcAdapter != null)
            this.nfcAdapter.disableForegroundDispatch(this);
    }

    /**
     * An inner task that reads and writes the activity's fields. Both sort columns must be set
     * before execute().
     */
    public class LoadRecordsTask extends AsyncTask<Void,Void,Void>
    {
        public SortColumn primarySort;
        public SortColumn secondarySort;

        // Set
        public void setPrimarySort(SortColumn sort1) { this.primarySort = sort1; }
        public void setSecondarySort(SortColumn sort2) { this.secondarySort = sort2; }

        @Override
        public void onPreExecute()
        {
            // The list is hidden during a full load, and onToggle shows it again.
            loadingBar.setVisibility(View.VISIBLE);
            if(activeRecycler != null)
                activeRecycler.setVisibility(View.GONE);
        }

        @Override
        public Void doInBackground(Void... params)
        {
            queryResults(this.primarySort, this.secondarySort);
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // The first adapter is created with the first page and the primary sort, and this
            // activity is registered as its listener.
            if(repairAdapter == null)
            {
                repairAdapter = new RepairCardAdapter(ViewRepairActivity.this,
                                                      R.layout.nd_inspection_row,
                                                      pageItems,
                                                      this.primarySort);
                repairAdapter.setListener(ViewRepairActivity.this);
            }
            // Before the list is set up, only the ids are set, and onToggle attaches the adapter
            // later. After that, grouping follows the new primary sort and the data is fully
            // replaced.
            if(activeRecycler == null)
            {
                repairAdapter.setIds(pageItems);
            }
            else
            {
                repairAdapter.setGroupBy(primarySort);
                refreshAdapterData(repairAdapter, true);
            }
            // Clearing the task lets the next loadRecords call create a new one.
            loadTask = null;
        }
    }

    /**
     * There are three exits. An asset link reopens the default screen with that id and any edit
     * location. A parent tool number goes to the location editor when the screen came from there,
     * and otherwise to the parent asset found by tool number. Any other case goes to the landing
     * screen.
     */
    public void clickBack(View view)
    {
        PDroidApp.unregisterActivity(this);
        if(assetLink != null)
        {
            navigationParams.clear();
            navigationParams.put("id", assetLink);
            if(editLocation != null)
                navigationParams.put("editLocObj", editLocation);
            ActivitySwitcher.launchDefaultWithExtras(navigationParams);
        }
        else if(getParentToolNumber() != null)
        {
            if(fromLocation)
            {
                startActivity(new Intent(PDroidApp.getAppContext(), EditLocationActivity.class));
                finish();
            }
            else
            {
                ModelCallback listener = new ModelCallback()
                {
                    @Override
                    public void onModel(ReportData reportData)
                    {
                        if(reportData != null)
                        {
                            if(reportData.getCells() != null)
                            {
                                // Only the first cell's asset id is used; a null report or null
                                // cells falls back to the landing screen.
                                String assetId = reportData.getCells()[0].getAssetId();
                                navigationParams.clear();
                                navigationParams.put("id", assetId);
                                ActivitySwitcher.launchDefaultWithExtras(navigationParams);
                            }
                            else
                                ActivitySwitcher.launch(LandingNewActivity.class);
                        }
                        else
                            ActivitySwitcher.launch(LandingNewActivity.class);
                    }
                };
                // Get the parent asset for this repair
                AssetRecord.queryAssets(InfoField.TOOLNUMBER, getParentToolNumber(), listener);
            }
        }
        else
        {
            ActivitySwitcher.launch(LandingNewActivity.class);
        }
    }

    /**
     * Only clears the text; the list is not reloaded until the next load.
     */
    public void clickClearSearch(View view)
    {
        searchTextView.setText("");
    }

    /**
     * The asset link is cleared both in the field and in the cache, so the next onResume does not
     * restore it.
     */
    public void clickHome(View view)
    {
        assetLink = null;
        WeakObjectCache.getInstance().remove("assetLink");
        PDroidApp.unregisterActivity(this);
        this.progressDialog = ActivitySwitcher.showProgress();
        ActivitySwitcher.launch(LandingNewActivity.class);
    }

    public void clickSearchBtn(View view)
    {
    }

    // UI launch the scanner for the tool number.
    public void clickScanToolNumber(View view)
    {
        BarcodeScanner.startScan(this);
    }

    /**
     * Resets paging and parses the sort text into columns. For example, "Location~Floor" maps
     * through sortKeys to "Location" and "Location+Floor", which become LOCATION and
     * LOCATION_FLOOR. While readyToLoad is false, the request is dropped rather than queued.
     */
    public void loadRecords()
    {
        this.currentPage = 1;
        String tmpStr = this.sortSpinner.getText().toString();
        String columnLabel;
        String sortBy2 = "";
        if(tmpStr.contains("~"))
        {
            String[] split = tmpStr.split("~");
            columnLabel = split[0];
            // Get column name...
            int searchIndex2 = CommonHelper.findSpinnerIndex(split[1], this.sortLabels);
            sortBy2 = this.sortKeys[searchIndex2];
        }
        else
        {
            columnLabel = tmpStr;
        }
        int searchIndex1 = CommonHelper.findSpinnerIndex(columnLabel, this.sortLabels);
        tmpStr = this.sortKeys[searchIndex1];
        SortColumn sortBy1 = parseSortColumn(tmpStr);
        SortColumn sortColumn2;
        if(!sortBy2.equalsIgnoreCase(""))
            sortColumn2 = parseSortColumn(sortBy2);
        else
            sortColumn2 = null;
        if(this.loadTask == null)
            this.loadTask = new LoadRecordsTask();
        if(this.readyToLoad)
        {
            setRadioButtonsEnabled(false);
            this.readyToLoad = false;
            // A new list starts counting from zero, so the scroll listener's first check sees the
            // first page as growth.
            this.previousItemCount = 0;
            this.loadTask.setPrimarySort(sortBy1);
            this.loadTask.setSecondarySort(sortColumn2);
            this.loadTask.execute();
        }
    }

    /**
     * Shared by both radios; a reload is needed because queryResults reads which radio is checked.
     */
    public View.OnClickListener reloadClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            loadRecords();
        }
    };

    /**
     * Clears the action bar title and shows the configured app name in upper case instead.
     */
    public void setupToolbar()
    {
        setSupportActionBar((Toolbar)findViewById(R.id.atoolbar));
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setTitle("");
        TextView appNameView = (TextView)findViewById(R.id.txtAppName);
        if(appNameView != null)
            appNameView.setText(CommonHelper.getSettingOrDefault("00386", "TODO").toUpperCase());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        int requestCheck = STATE_KEY_A;
        BarcodeResult tmpResult;
        String scanValue;
        // Only barcode scanner results are handled. A result whose second value is null is
        // ignored, and otherwise the scanned value becomes the search text without starting a
        // load.
        if(requestCode == BarcodeScanner.REQUEST_CODE)
        {
            // Parse the scanner result...
            tmpResult = BarcodeScanner.parseResult(requestCode, resultCode, data);
            if(tmpResult != null)
            {
                if(tmpResult.getSecond() == null) return;

                scanValue = tmpResult.getFirst();
                // Set the tool number to search for...
                searchTextView.setText(scanValue);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Closes the header action dialog whenever the configuration changes.
        actionDialog.dismiss();
    }

    /**
     * Order matters: initViews must run before setupSortSpinner and the extras, because both use
     * the views and labels. The radio listeners are attached last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nd_view_repairs);
        setupToolbar();
        this.navigationParams = new HashMap<String,Object>();
        // Hide soft keyboard when the view is loaded.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Register activity.
        PDroidApp.registerActivity(this);
        // NFC support...
        if(PDroidApp.getTerminalConfig().isRfidOn())
        {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // A SINGLE_TOP intent back to this activity makes tag reads arrive through onNewIntent
            // instead of starting a new instance.
            nfcPendingIntent = PendingIntent.getActivity(this, 0,
                          new Intent(this, getClass())
                          .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            IntentFilter ndf = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try
            {
                ndf.addDataType("*/*");    /* Handles all MIME based dispatches. You should specify only the ones that you need. */
            }
            catch (IntentFilter.MalformedMimeTypeException e)
            {
                // The MIME type is a fixed wildcard, so this failure is turned into an unchecked
                // exception.
                throw new RuntimeException("fail", e);
            }
            // Dispatch covers NDEF messages, any tag, and tags exposing all four listed
            // technologies.
            this.nfcIntentFilters = new IntentFilter[]
            {
                    ndf,
                    new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
            };
            // Tech list for NfcV, NfcF, NfcA and NfcB tags
            this.nfcTechLists = new String[][]
            {
                    new String[]
                    {
                            NfcV.class.getName(),
                            NfcF.class.getName(),    // Felica
                            NfcA.class.getName(),   // MIFARE, NFC-A
                            NfcB.class.getName(),
                    }
            };
        }
        Bundle extraValues = this.getIntent().getExtras();
        initViews();
        // Setup spinner values for the search
        setupSortSpinner();
        // Setting assetLink here makes onResume skip its own load, leaving the load to
        // resolveAssetLink's callback. Only the presence of the fromLocation key is checked, not
        // its value.
        if(extraValues != null)
        {
            if(extraValues.containsKey("isAssetLink"))
            {
                this.isAssetLink = extraValues.getBoolean("isAssetLink");
                if(extraValues.containsKey("parentLink"))
                {
                    this.parentLinkId = extraValues.getString("parentLink");
                    if(this.parentLinkId != null)
                    {
                        resolveAssetLink(this.parentLinkId);
                        this.assetLink = parentLinkId;
                    }
                }
            }
            if(extraValues.containsKey("existingToolNumber"))
            {
                // fromLocation is recorded before restoreExistingToolNumber runs; clickBack later
                // uses it to choose the location editor.
                if(extraValues.containsKey("fromLocation"))
                    fromLocation = true;
                restoreExistingToolNumber(extraValues);
            }
            if(extraValues.containsKey("editLocObj"))
            {
                // Kept so that clickBack can pass it on when returning along an asset link.
                this.editLocation = ((EditLocation)extraValues.get("editLocObj"));
            }
        }
        openRadio.setOnClickListener(this.reloadClickListener);
        closedRadio.setOnClickListener(this.reloadClickListener);
    }

    @Override
    public void onDestroy()
    {
        // Preferences are refreshed before the view tree is torn down.
        if(sortPreferences != null)
            sortPreferences.refresh();
        super.onDestroy();
        releaseViewTree(findViewById(R.id.linearLayoutRepairView));
    }

    // Detaches background callbacks and removes child views recursively.
    private void releaseViewTree(View view)
    {
        // Clearing each background drawable's callback stops it from referring back to its view.
        if(view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        if(view instanceof ViewGroup)
        {
            for(int childIndex = 0; childIndex < ((ViewGroup)view).getChildCount(); ++childIndex)
                releaseViewTree(((ViewGroup)view).getChildAt(childIndex));
            // Some ViewGroup subclasses, such as AdapterView, throw from removeAllViews; the empty
            // catch lets the walk continue.
            try
            {
                ((ViewGroup)view).removeAllViews();
            }
            catch(Exception e) { }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is consumed, so the user leaves only through clickBack or clickHome.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onNewIntent(Intent intent)
    {
        // Only the id of the tag from the intent is used. For NfcV tags the bytes go through
        // StringUtils.reverse, and the id is then hex-encoded and put, in upper case, into the
        // search box without starting a load.
        if(PDroidApp.getTerminalConfig().isRfidOn())
        {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Get the field tag data
            byte[] tagId = tag.getId();
            // Check the tag type
            NfcV nfcVTag = NfcV.get(tag);
            if(nfcVTag != null)
            {
                StringUtils.reverse(tagId);
            }
            // Hide the soft input.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null)
            {
                imm.hideSoftInputFromWindow(searchTextView.getWindowToken(), 0);
            }
            byte[] encodedRFIDTag = HexCodec.encode(tagId);
            searchTextView.setText(new String(encodedRFIDTag).toUpperCase());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The asset link is stored so that onResume can restore it if the field has been lost.
        if(this.assetLink != null)
            WeakObjectCache.getInstance().put("assetLink", this.assetLink);
        if(this.progressDialog != null)
            this.progressDialog.dismiss();
        // NFC foreground dispatch is allowed only while the activity is resumed, so it is turned
        // off here and turned on again in onResume.
        ActivitySwitcher.reset();
        // Turn off foreground dispatch for NFC scanning.
        if(PDroidApp.getTerminalConfig().isRfidOn() && this.nfcAdapter != null)
            this.nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Restores an asset link from the cache and resolves it; its callback performs the load.
        if(this.assetLink == null)
        {
            this.assetLink = (String)WeakObjectCache.getInstance().get("assetLink");
            if(this.assetLink != null)
                resolveAssetLink(assetLink);
        }

        Log.e("LoadRepair", "OnResume");
        // A direct load runs only when there is no asset link, so the same screen is not loaded
        // twice.
        if(this.assetLink == null)
            this.loadRecords();
        if(PDroidApp.getTerminalConfig().isRfidOn() && this.nfcAdapter != null)
            this.nfcAdapter.enableForegroundDispatch(this, this.nfcPendingIntent, this.nfcIntentFilters, this.nfcTechLists);
        ActivitySwitcher.init(this, NavigationHistory.Screen.VIEW_REPAIR);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The adapter is dropped only when no load is outstanding. The next load then creates a
        // new one, and onToggle swaps it in because wasStopped is set.
        this.wasStopped = true;
        if(this.readyToLoad)
        {
            this.repairAdapter = null;
        }
    }

    public void adjustControlsHeight()
    {
        // On tablets only, the search control row's height is set to 60 dp converted to pixels.
        if(CommonHelper.isTablet(this))
        {
            LinearLayout searchControls = (LinearLayout)findViewById(R.id.linearLayoutVRControls);
            ViewGroup.LayoutParams layoutParams = searchControls.getLayoutParams();
            layoutParams.height = CommonHelper.dpToPx(60);
        }
    }

    /**
     * Runs only once an adapter exists. The first call sets up the list, a call after onStop swaps
     * the adapter in, and later calls either redraw everything or insert the new page. For
     * example, 10 rows already shown plus a page of 10 inserts 10 items at position 10.
     */
    @Override
    public void onToggle(boolean restoreView)
    {
        if(this.repairAdapter != null)
        {
            if(!this.adapterInitialized)
            {
                setupRecycler(this.repairAdapter);
                this.adapterInitialized = true;
            }
            else if(this.wasStopped)
            {
                if(this.activeRecycler != null)
                    this.activeRecycler.swapAdapter(this.repairAdapter, true);
                this.wasStopped = false;
            }
            else
            {
                if(restoreView)
                {
                    this.repairAdapter.notifyDataSetChanged();
                }
                else
                {
                    this.showResultsView = true;
                    this.repairAdapter.notifyItemRangeInserted(this.previousTotalItemCount, this.pageItems.length);
                }
            }
            // Loads are allowed again from here, which ends the gate that loadRecords set.
            this.readyToLoad = true;
            if(this.showResultsView)
            {
                // Just remove the loading bar, the elements should be already present in the RecyclerView
                if(this.activeRecycler != null)
                    this.activeRecycler.setVisibility(View.VISIBLE);
                this.loadingBar.setVisibility(View.GONE);
                // The radios were disabled by loadRecords or by the scroll listener, and are
                // enabled again only when the list is shown.
                setRadioButtonsEnabled(true);
            }
        }
    }
}
