/*
 * Shows a searchable list of workers and opens the editor for a chosen or new worker. onCreate
 * binds the views; choosing a field in the search-by spinner, or clicking search, hides the list,
 * shows the loading bar and queries WorkerRepository asynchronously, and the callback installs a
 * WorkerAdapter and swaps the list back into view. When the screen was opened with the
 * "fromMoveAsset" extra, picking a worker returns its id to the caller; otherwise navigation goes
 * through ActivitySwitcher, whose progress dialog is dismissed in onPause. The selected spinner
 * label is saved in GlobalSettings and restored the next time the spinner is built.
 */
package com.bratenix.ui.worker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.bratenix.ui.LandingNewActivity;
import com.bratenix.ui.asset.MoveAssetActivity;

import app.asset.CommonHelper;
import app.asset.GlobalSettings;
import app.asset.PartPairAlt;
import app.asset.Translator;
import app.asset.WorkerRepository;

import app.db.option.ModelCallback;
import app.db.option.RefreshListener;

import app.navigation.ActivitySwitcher;

import app.sync2.MenuBuildTask;
import app.sync2.ReportData;

import app.ui.list.NavigationHistory;
import app.ui.list.TallSpinnerAdapter;
import app.ui.list.WorkerAdapter;

import widget.popup.action.ActionDialog;
import widget.popup.action.ActionMenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;


public class WorkerActivity extends AppCompatActivity implements RefreshListener {

    /**
     * Column the repository query searches by; searchWorkers maps the spinner's selected key onto
     * one of these values.
     */
    public static enum SearchField {FIRSTNAME, LASTNAME, NUMBER}

    /**
     * Decides whether a picked worker is returned as an activity result or opened in the editor,
     * and where the back button goes; set from the launch extras or by a successful add-worker
     * result.
     */
    private Boolean fromMoveAsset = Boolean.FALSE;
    private static final int ADD_ITEM_ID = 1;

    private static final int LOGOUT_ID = 99;
    private static final int SPACER_ID = 50;
    /**
     * Request code for the new-worker editor started from the move-asset flow; onActivityResult
     * matches on it.
     */
    public static int REQUEST_ADD_WORKER = 2;
    /**
     * Becomes true only when the session's Worker/LastFirst field label equals "Y", compared
     * without regard to case.
     */
    private boolean lastFirstOrder = false;
    private ActionDialog popupMenu;
    private LinearLayout menuOverlay;
    private String firstNameLabel, lastNameLabel, numberLabel;
    private EditText searchText = null;
    private Spinner searchBySpinner = null;
    private String[] sortLabels, sortKeys;
    private TextView firstNameView = null, lastNameView = null, numberView = null, statusView = null;
    private ListView workerList = null;
    private GlobalSettings searchSession;

    private ProgressBar loadingBar;
    private ProgressDialog progressDialog;
    private HashMap<String, Object> extras;

    /**
     * These static helpers take the activity explicitly, so the anonymous listeners and the row
     * click listener reach its private fields and methods through the instance they pass in.
     */
    public static EditText getSearchText(WorkerActivity a) {
        return a.searchText;
    }

    public static void runSearch(WorkerActivity a, String searchWord) {
        a.searchWorkers(searchWord);
    }

    public static Spinner getSearchBySpinner(WorkerActivity a) {
        return a.searchBySpinner;
    }

    public static void applySearchField(WorkerActivity a, String colName) {
        a.setSearchField(colName);
    }

    public static void setMenuOverlayShown(WorkerActivity a, boolean isShown) {
        a.applyMenuOverlayVisibility(isShown);
    }

    public static ActionDialog getPopupMenu(WorkerActivity a) {
        return a.popupMenu;
    }

    public static ListView getWorkerList(WorkerActivity a) {
        return a.workerList;
    }

    public static void onWorkerSelected(WorkerActivity a, String rowId) {
        a.openWorkerEditor(rowId);
    }

    private void buildPopupMenu() {

        // Each label falls back to its English text when the translation for the given key comes
        // back empty.
        Translator t = new Translator();

        popupMenu = new ActionDialog(this, 1);

        popupMenu.addItem(new ActionMenuItem(
                ADD_ITEM_ID,
                (t.translate("00284").equalsIgnoreCase(""))
                        ? "Add Worker" : t.translate("00284"),
                getResources().getDrawable(R.drawable.plus_gray)));

        // A blank item with SPACER_ID only adds space between the add and logout entries; the
        // listener's default case ignores clicks on it.
        popupMenu.addItem(new ActionMenuItem(SPACER_ID, " ", null));

        popupMenu.addItem(new ActionMenuItem(
                LOGOUT_ID,
                (t.translate("00270").equalsIgnoreCase(""))
                        ? "Logout" : t.translate("00270"),
                getResources().getDrawable(R.drawable.exit),
                Color.RED));

        popupMenu.setActionListener(new ActionDialog.ActionListener() {
            @Override
            public void onItemClick(ActionDialog d, int clickPosition, int actionId) {

                switch (actionId) {
                    case ADD_ITEM_ID:
                        clickAddNew(null);
                        break;
                    case LOGOUT_ID:
                        ((HeaderLayout) findViewById(R.id.rmain_menuheader)).showLogoutPrompt(WorkerActivity.this);
                        break;
                    default:
                        break;
                }
            }
        });

        popupMenu.setDismissListener(new ActionDialog.DismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    private void loadPopupMenuAsync() {

        // The menu is built by MenuBuildTask from the same item ids as buildPopupMenu; get() is
        // called right after execute(), so this method waits for the built dialog before attaching
        // the listener.
        MenuBuildTask task = new MenuBuildTask(this);
        task.allocateItems(1);
        task.addItem(ADD_ITEM_ID, R.drawable.ic_ic_add_black, "Add Worker", "00284");
        task.addItemId(SPACER_ID);
        task.addSeparatorId(LOGOUT_ID);
        task.execute();

        try {
            popupMenu = task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        popupMenu.setActionListener(new ActionDialog.ActionListener() {
            @Override
            public void onItemClick(ActionDialog d, int clickPosition, int actionId) {

                // The overlay shown when the menu opened is hidden before the chosen action runs.
                setMenuOverlayShown(WorkerActivity.this, false);

                switch (actionId) {
                    case ADD_ITEM_ID:
                        clickAddNew(null);
                        break;
                    case LOGOUT_ID:
                        ((HeaderLayout) findViewById(R.id.rmain_menuheader)).showLogoutPrompt(WorkerActivity.this);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onFinish() {
        workerList.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
    }

    private void searchWorkers(String name) {

        // Hides the list and shows the loading bar; onLoadStarted in the query callback reverses
        // this.
        this.onFinish();

        // The spinner position indexes sortKeys, which setupSearchSpinner filled in the same
        // sorted order as the labels, so position 1 with the default labels ("FIRSTNAME",
        // "LASTNAME", "NUMBER") yields key "LastName" and SearchField.LASTNAME.
        int selected = searchBySpinner.getSelectedItemPosition();
        String sortVal = sortKeys[selected];
        SearchField sortBy;
        if (sortVal.compareToIgnoreCase("firstname") == 0)
            sortBy = SearchField.FIRSTNAME;
        else if (sortVal.compareToIgnoreCase("lastname") == 0)
            sortBy = SearchField.LASTNAME;
        else if (sortVal.compareToIgnoreCase("number") == 0)
            sortBy = SearchField.NUMBER;
        else
            // if bad input value, sort by FirstName
            sortBy = SearchField.FIRSTNAME;

        WorkerRepository.queryIdsAsync(sortBy, name, new ModelCallback() {
            @Override
            public void onModel(ReportData res) {
                String[] wIDs = res.getNames();
                // A null result yields an empty adapter, so the list ends up visible and empty and
                // the loading bar is hidden.
                wIDs = wIDs == null ? new String[0] : wIDs; // use an empty array if null

                Context ctx = PDroidApp.getAppContext();
                WorkerAdapter adapter = new WorkerAdapter(WorkerActivity.this, ctx, R.layout.worker_item, wIDs);
                getWorkerList(WorkerActivity.this).setAdapter(adapter);
                onLoadStarted();
            }
        });
    }

    private void openWorkerEditor(String id) {


        // Unregisters before leaving in either branch, whether finishing with a result or
        // switching screens.
        PDroidApp.unregisterActivity(this);

        if (fromMoveAsset) {
            Intent data = new Intent();
            // The caller reads the chosen id under the "Worker_id" key; RESULT_OK plus finish()
            // return straight to it.
            data.putExtra("Worker_id", id);
            setResult(RESULT_OK, data);
            finish();
        } else {

            // The shared extras map is cleared first so keys from an earlier launch do not reach
            // the editor; "new" false tells it to load an existing worker by id.
            extras.clear();
            extras.put("id", id);
            extras.put("new", false);

            ActivitySwitcher.launchWithExtras(EditWorkerActivity.class, extras);
            // Kept so onPause can dismiss the dialog once this screen leaves the foreground.
            progressDialog = ActivitySwitcher.showProgress();
        }

    }

    /**
     * Bind all view elements and set their labels.
     * Prepare the {@link ArrayAdapter} of the search-by {@link Spinner}.
     */
    private void bindViews() {

        // Labels must be loaded before setupSearchSpinner runs, because the spinner entries and
        // their sort order come from them.
        firstNameLabel = CommonHelper.getSettingOrDefault("00174", "FirstName").toUpperCase();
        lastNameLabel = CommonHelper.getSettingOrDefault("00175", "LastName").toUpperCase();
        numberLabel = CommonHelper.getSettingOrDefault("00173", "Number").toUpperCase();

        // Each view is looked up and labelled only while its field is still null, so a repeated
        // call keeps the existing bindings.
        if (firstNameView == null) {

            firstNameView = (TextView) findViewById(R.id.textWFirstName);
            firstNameView.setText(firstNameLabel);
        }
        if (lastNameView == null) {

            lastNameView = (TextView) findViewById(R.id.textWLastName);
            lastNameView.setText(lastNameLabel);
        }
        if (numberView == null) {

            numberView = (TextView) findViewById(R.id.textWNumber);
            numberView.setText(numberLabel);
        }
        if (searchText == null) {

            searchText = (EditText) findViewById(R.id.editWSearchText);
            searchText.setHint(CommonHelper.getSettingOrDefault("00194", "Search"));
        }
        if (searchBySpinner == null) {

            searchBySpinner = (Spinner) findViewById(R.id.spinnerWSearchBy);
            setupSearchSpinner();
        }
        if (workerList == null) {

            workerList = (ListView) findViewById(R.id.workerList);
            workerList.setDivider(getResources().getDrawable(R.drawable.transperent_color));
        }
        if (loadingBar == null) {

            loadingBar = (ProgressBar) findViewById(R.id.pbWorkerList);
        }
        if (menuOverlay == null) {

            menuOverlay = (LinearLayout) findViewById(R.id.Menu_Display);
        }
        // A selection runs the search with the current text and then stores the selected label as
        // setting 03, which findSavedSearchIndex matches on the next creation; nothing happens
        // when the callback has no selected view.
        searchBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (arg1 != null) {
                    WorkerActivity.runSearch(
                            WorkerActivity.this,
                            WorkerActivity.getSearchText(WorkerActivity.this).getText().toString());

                    WorkerActivity.applySearchField(
                            WorkerActivity.this,
                            WorkerActivity.getSearchBySpinner(WorkerActivity.this).getSelectedItem().toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The popup menu must exist before the dismiss listener below is attached to it.
        loadPopupMenuAsync();

        ((HeaderLayout) findViewById(R.id.rmain_menuheader)).getMenu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenuOverlayShown(WorkerActivity.this, true);
                getPopupMenu(WorkerActivity.this).show(v);
            }
        });

        popupMenu.setDismissListener(new ActionDialog.DismissListener() {
            @Override
            public void onDismiss() {
                setMenuOverlayShown(WorkerActivity.this, false);
            }
        });

        adjustControlsHeight();
    }

    private void loadNameOrderPreference() {

        if (PDroidApp.getSessionManager().findByScreenAndField("Worker", "LastFirst").getLabel().compareToIgnoreCase("Y") == 0)
            lastFirstOrder = true;
    }

    private void setupSearchSpinner() {

        //collect the labels and their keys
        List<PartPairAlt> fields = new ArrayList<PartPairAlt>();
        // Each pair links a shown label to the key string that searchWorkers compares against.
        fields.add(new PartPairAlt(firstNameLabel, "FirstName"));
        fields.add(new PartPairAlt(lastNameLabel, "LastName"));
        fields.add(new PartPairAlt(numberLabel, "Number"));

        //sort field names alphabetically
        Collections.sort(fields, new Comparator<PartPairAlt>() {
            public int compare(PartPairAlt pair1, PartPairAlt pair2) {
                return pair1.getFirst().toLowerCase().compareTo(pair2.getFirst().toLowerCase());
            }
        });

        //init labels and keys
        sortLabels = new String[fields.size()];
        sortKeys = new String[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            PartPairAlt item = fields.get(i);
            sortLabels[i] = item.getFirst();
            sortKeys[i] = item.getSecond();
        }

        // Called only after sortLabels is filled, since the saved label is looked up in that
        // array.
        int selectedIdx = findSavedSearchIndex();

        ArrayAdapter<String> adapter = new TallSpinnerAdapter(PDroidApp.getAppContext(),
                android.R.layout.simple_spinner_item, sortLabels, sortKeys);
        adapter.setDropDownViewResource(R.layout.tall_spinner_layout);
        searchBySpinner.setAdapter(adapter);
        searchBySpinner.setSelection(selectedIdx);
    }

    private int findSavedSearchIndex() {

        // Created once, but loadAll() rereads the stored settings on every call.
        if (searchSession == null)
            searchSession = new GlobalSettings();
        searchSession.loadAll();
        return CommonHelper.findSpinnerIndex(searchSession.getSetting03(), sortLabels);
    }

    private void setSearchField(String fieldName) {

        // searchSession is set by then, because findSavedSearchIndex runs while bindViews builds
        // the spinner, before any selection callback.
        searchSession.setSetting03(fieldName);
    }

    private void applyMenuOverlayVisibility(boolean visible) {

        // A clickable overlay takes touches while the menu is showing; it is made unclickable
        // again when hidden.
        if (visible) {
            menuOverlay.setVisibility(View.VISIBLE);
            menuOverlay.setClickable(true);
        } else {
            menuOverlay.setVisibility(View.GONE);
            menuOverlay.setClickable(false);
        }
    }

    /**
     * Walks the tree depth first, detaching background drawable callbacks before removing
     * children; groups whose removeAllViews throws are left as they are and the exception is
     * dropped.
     */
    private void releaseViewTree(View root) {

        if (root.getBackground() != null)
            root.getBackground().setCallback(null);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                releaseViewTree(((ViewGroup) root).getChildAt(i));
            try {
                ((ViewGroup) root).removeAllViews();
            } catch (Exception e) {
            }
        }
    }

    public void setupToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.atoolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The action bar title is blanked so only the txtAppName text, taken from setting 00085
        // with "Worker" as default, shows as the screen name.
        if (actionBar != null) {
            actionBar.setTitle("");
        }

        TextView txtAppName = (TextView) findViewById(R.id.txtAppName);
        if (txtAppName != null) {
            txtAppName.setText(CommonHelper.getSettingOrDefault("00085", "Worker").toUpperCase());
        }
    }

    /**
     * Only for TABLET.
     * Increase height for some layouts.
     */
    public void adjustControlsHeight() {

        // On tablets the controls row gets a fixed height of 60 dp, converted to pixels for the
        // layout params.
        if (CommonHelper.isTablet(this)) {
            ((LinearLayout) findViewById(R.id.linearLayoutWControls))
                    .getLayoutParams().height = CommonHelper.dpToPx(60);
        }
    }

    @Override
    public void onLoadStarted() {

        loadingBar.setVisibility(View.GONE);
        workerList.setVisibility(View.VISIBLE);
    }

    // OnClick for Buttons

    /**
     * Opens the editor for a new worker.
     */
    public void clickAddNew(View v) {

        PDroidApp.unregisterActivity(this);

        // In the move-asset flow the editor is started for a result with its own intent, so a
        // successful add comes back through onActivityResult.
        if (fromMoveAsset) {
            Intent intent = new Intent(PDroidApp.getAppContext(), EditWorkerActivity.class);
            intent.putExtra("fromMoveAsset", true);
            intent.putExtra("new", true);

            startActivityForResult(intent, REQUEST_ADD_WORKER);
        } else {
            // Only "new" true is passed, without an id, so the editor starts with a blank worker.
            extras.clear();
            extras.put("new", true);

            ActivitySwitcher.launchWithExtras(EditWorkerActivity.class, extras);
            progressDialog = ActivitySwitcher.showProgress();
        }

    }

    /**
     * Returns to the asset move screen or to the landing screen.
     */
    public void clickBack(View v) {

        PDroidApp.unregisterActivity(this);

        // Back returns to MoveAssetActivity when this screen was opened from it, otherwise to the
        // landing screen.
        if (fromMoveAsset) {
            Intent intent = new Intent(PDroidApp.getAppContext(), MoveAssetActivity.class);
            startActivity(intent);
        } else {
            ActivitySwitcher.launch(LandingNewActivity.class);
            progressDialog = ActivitySwitcher.showProgress();
        }
    }

    /**
     * Sets Search query to blank.
     */
    public void clickClearSearch(View v) {

        // Only clears the text; the list is not reloaded until the next search.
        searchText.setText("");
    }

    public void clickHome(View v) {

        PDroidApp.unregisterActivity(this);

        ActivitySwitcher.launch(LandingNewActivity.class);
        progressDialog = ActivitySwitcher.showProgress();
    }

    /**
     * Initiates search against entered keyword and selected field
     * with default of FirstName.
     */
    public void clickSearch(View v) {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden before searching so it does not cover the results.
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        searchWorkers(searchText.getText().toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful add from the editor keeps the screen in move-asset mode.
        if (requestCode == REQUEST_ADD_WORKER && resultCode == RESULT_OK) {
            fromMoveAsset = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The popup is closed on configuration change because it was anchored to the menu view at
        // show time.
        popupMenu.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nd_worker);

        setupToolbar();

        // Created before any handler can run, since the editor launches clear and fill this map.
        extras = new HashMap<String, Object>();

        // keep the soft keyboard hidden
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        PDroidApp.registerActivity(this);

        // Without the extra, fromMoveAsset stays false.
        if (getIntent().getExtras() != null)
            fromMoveAsset = getIntent().getExtras().getBoolean("fromMoveAsset");

        loadNameOrderPreference();
        bindViews();
        // Set after bindViews because workerList is only assigned there.
        workerList.setOnItemClickListener(new WorkerItemClickListener());
    }


    @Override
    public void onDestroy() {

        // Settings are refreshed before teardown so a field saved through setSearchField is kept.
        if (searchSession != null)
            searchSession.refresh();
        super.onDestroy();
        // Runs after super.onDestroy to unhook drawables and empty the layout's view tree.
        releaseViewTree(findViewById(R.id.WLinearLayout));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                // The hardware back key is consumed and does nothing; leaving goes through
                // clickBack or clickHome.
                return true;

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes any dialog shown by an ActivitySwitcher launch before the switcher is reset.
        if (this.progressDialog != null)
            this.progressDialog.dismiss();

        ActivitySwitcher.reset();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers this activity with the switcher as the WORKER screen every time it returns to
        // the foreground.
        ActivitySwitcher.init(this, NavigationHistory.Screen.WORKER);
    }

    /**
     * Opens the worker whose id is shown in the clicked row.
     */
    public class WorkerItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The worker id is read from the row's textWIDI view, not derived from the position or
            // row id arguments.
            TextView idDisp = ((TextView) v.findViewById(R.id.textWIDI));
            String selectedId = (String) idDisp.getText();

            onWorkerSelected(WorkerActivity.this, selectedId);
        }
    }


}
