/*
 * A job list screen that searches jobs by a field chosen in a spinner and opens the editor for a
 * tapped row. onCreate binds the toolbar and views, builds the popup menu, installs the row click
 * handler, and fills the spinner; filling the spinner relies on the labels and the spinner that
 * bindViews sets up. Searches go through JobRecord.searchJobIds and the results are shown by a
 * JobAdapter, while leaving the screen (add, edit, back, home) goes through ActivitySwitcher with
 * a progress dialog that onPause dismisses. The row click handler is removed in onPause and
 * installed again in onResume.
 */
package com.bratenix.ui.job;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.HeaderLayout;
import com.bratenix.ui.LandingNewActivity;

import app.asset.CommonHelper;
import app.asset.DefaultJobRecord;
import app.asset.JobRecord;
import app.asset.Translator;
import app.navigation.ActivitySwitcher;
import app.sync2.MenuBuildTask;
import app.ui.list.JobAdapter;
import app.ui.list.NavigationHistory;
import app.ui.list.TallSpinnerAdapter;

import widget.popup.action.ActionMenuItem;
import widget.popup.action.ActionDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class ViewJobsActivity extends AppCompatActivity {
    // Menu constants
    private final static int menuAddId = 1;
    /**
     * The popup menu listeners switch on these ids, so each id must match the one given when the
     * menu item was added.
     */
    private final static int menuSeparatorId = 50;
    private final static int menuLogoutId = 99;

    private Spinner searchBySpinner = null;
    private EditText searchEditText = null;
    private TextView jobNumberView = null;
    private TextView jobNameView = null;
    private TextView addressView = null;
    private TextView contactView = null;
    private ImageView addImageView = null;

    /**
     * Job ids from the last search, handed to the list adapter.
     */
    private String[] searchResults;

    private ListView jobsList = null;

    private ActionDialog popupMenu = null;

    private LinearLayout menuDisplay;

    private String jobNumberLabel;
    private String jobNameLabel;
    private String addressLabel;
    private String phoneLabel;
    private String contactLabel;

    /**
     * Parallel arrays filled in populateSearchSpinner: index i holds the label shown at spinner
     * position i and the search key for that position.
     */
    private String[] searchByLabels;
    private String[] searchByKeys;

    /**
     * Reused for every launch and cleared each time, so no extras carry over from one launch to
     * the next.
     */
    private HashMap<String, Object> extraParams;

    // - for ProgressDialog
    private ProgressDialog progressDialog;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Closes the popup menu whenever a configuration change reaches this activity.
        popupMenu.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nd_view_jobs);

        setupToolbar();

        extraParams = new HashMap<String, Object>();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        PDroidApp.registerActivity(this);

        // bindViews must run before populateSearchSpinner, which reads the labels and uses the
        // spinner that bindViews assigns.
        bindViews();
        jobsList.setOnItemClickListener(new ItemClickListener());
        populateSearchSpinner();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        View dlgContent = findViewById(R.id.JLinearLayout);
        // Walks the content tree from this layout, detaching background drawable callbacks and
        // removing child views.
        releaseViewTree(dlgContent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and does nothing; leaving the screen goes through clickBack or
        // clickHome instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        // - for ProgressDialog
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        ActivitySwitcher.reset();

        // With no click handler, row taps cannot launch the editor while the activity is paused;
        // onResume installs a new one.
        jobsList.setOnItemClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers this activity as the current screen with ActivitySwitcher, which onPause
        // reset.
        ActivitySwitcher.init(this, NavigationHistory.Screen.JOB);

        if (jobsList != null) {
            jobsList.setOnItemClickListener(new ItemClickListener());
        }
    }

    /**
     * Maps the spinner position to its key; any exception, such as an index of -1 when nothing is
     * selected, gives an empty key, which parseSearchField treats as a job number search.
     */
    private String getSelectedSearchKey() {
        String selectedKey = "";
        try {
            selectedKey = searchByKeys[searchBySpinner.getSelectedItemPosition()];
        } catch (Exception ex) {
            selectedKey = "";
        }
        return selectedKey;
    }

    /**
     * Matching ignores case, so the uppercase keys set in populateSearchSpinner match here; an
     * unknown or empty key falls back to JOBNUMBER.
     */
    private JobAdapter.JobDisplayField parseSearchField(String key) {
        JobAdapter.JobDisplayField searchField = JobAdapter.JobDisplayField.JOBNUMBER;
        if (key.compareToIgnoreCase("jobnumber") == 0) {
            searchField = JobAdapter.JobDisplayField.JOBNUMBER;
        } else if (key.compareToIgnoreCase("jobname") == 0) {
            searchField = JobAdapter.JobDisplayField.JOBNAME;
        } else if (key.compareToIgnoreCase("address") == 0) {
            searchField = JobAdapter.JobDisplayField.ADDRESS;
        } else if (key.compareToIgnoreCase("phone") == 0) {
            searchField = JobAdapter.JobDisplayField.PHONE;
        } else if (key.compareToIgnoreCase("contact") == 0) {
            searchField = JobAdapter.JobDisplayField.CONTACT;
        }
        return searchField;
    }

    private void bindViews() {
        // Each label is a setting value with an English default, uppercased; the same strings are
        // used for the column headers and the spinner entries.
        jobNameLabel        = CommonHelper.getSettingOrDefault("00126", "JobName").toUpperCase();
        jobNumberLabel      = CommonHelper.getSettingOrDefault("00173", "JobNumber").toUpperCase();
        addressLabel        = CommonHelper.getSettingOrDefault("00127", "Address").toUpperCase();
        phoneLabel          = CommonHelper.getSettingOrDefault("00189", "Phone").toUpperCase();
        contactLabel        = CommonHelper.getSettingOrDefault("00229", "Contact").toUpperCase();

        // Each view is looked up only while its field is still null, so calling this again does
        // not repeat those lookups.
        if (jobNumberView == null) {
            jobNumberView = (TextView)findViewById(R.id.textJOBNUMBER);
            jobNumberView.setText(jobNumberLabel);
        }

        if (jobNameView == null) {
            jobNameView = (TextView)findViewById(R.id.textJOBNAME);
            jobNameView.setText(jobNameLabel);
        }

        if (addressView == null) {
            addressView = (TextView)findViewById(R.id.textJOBADDRESS);
            addressView.setText(addressLabel);
        }

        if (searchEditText == null) {
            searchEditText = (EditText)findViewById(R.id.editJSearchText);
            searchEditText.setHint(CommonHelper.getSettingOrDefault("00194", "Search"));
        }

        if (searchBySpinner == null) {
            searchBySpinner = (Spinner) findViewById(R.id.spinnerJSearchBy);
        }

        if (menuDisplay == null) {
            menuDisplay = (LinearLayout)findViewById(R.id.Menu_Display);
        }

        // When the spinner reports a selection with a real view, it searches with the current
        // text, so changing the field reruns the search at once.
        searchBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (view != null) {
                    searchJobs(parseSearchField(getSelectedSearchKey()), searchEditText.getText().toString());
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        if (addImageView == null) {
            addImageView = (ImageView)findViewById(R.id.imageJAdd);
        }
        // The add icon is shown only when the current user may add jobs.
        addImageView.setVisibility((JobRecord.canPerform(JobRecord.JobAction.ADD_JOB)) ? View.VISIBLE : View.GONE);

        // This must come before the listener calls below, because it assigns popupMenu.
        loadMenuAsync();

        HeaderLayout header = (HeaderLayout)findViewById(R.id.rmain_menuheader);
        View menuLayout = header.getMenu();
        // Tapping the header menu shows the menuDisplay overlay before opening the popup, and the
        // dismiss listener hides the overlay again.
        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                setMenuDisplayVisible(true);
                popupMenu.show(view);
            }
        });

        popupMenu.setDismissListener(new ActionDialog.DismissListener() {
            @Override
            public void onDismiss() {
                setMenuDisplayVisible(false);
            }
        });

        if (jobsList == null) {
            jobsList = (ListView)findViewById(R.id.viewJobsList);
        }

        // Runs last so the tablet height is applied after the views are bound.
        adjustControlsHeight();
    }

    /**
     * Entries are sorted by lowercase label and the keys are copied in the same order, so
     * positions still match. With the default labels the order is ADDRESS, CONTACT, JOBNAME,
     * JOBNUMBER, PHONE, so position 0, selected below, searches by address.
     */
    private void populateSearchSpinner() {
        List<DefaultJobRecord> searchParams = new ArrayList<DefaultJobRecord>();

        searchParams.add(new DefaultJobRecord(jobNumberLabel, "JOBNUMBER"));
        searchParams.add(new DefaultJobRecord(jobNameLabel, "JOBNAME"));
        searchParams.add(new DefaultJobRecord(addressLabel, "ADDRESS"));
        searchParams.add(new DefaultJobRecord(phoneLabel, "PHONE"));
        searchParams.add(new DefaultJobRecord(contactLabel, "CONTACT"));
        Collections.sort(searchParams, new Comparator<DefaultJobRecord>(){
            public int compare(DefaultJobRecord o1, DefaultJobRecord o2) {
                return o1.getFirst().toLowerCase().compareTo(o2.getFirst().toLowerCase());
            }});

        searchByLabels = new String[searchParams.size()];
        searchByKeys = new String[searchParams.size()];

        for (int i = 0; i < searchParams.size(); i++) {
            DefaultJobRecord nextJobRecord = searchParams.get(i);
            searchByLabels[i] = nextJobRecord.getFirst();
            searchByKeys[i] = nextJobRecord.getSecond();
        }

        TallSpinnerAdapter dataAdapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), android.R.layout.simple_spinner_item, searchByLabels, searchByKeys);
        dataAdapter.setDropDownViewResource(R.layout.tall_spinner_layout);
        searchBySpinner.setAdapter(dataAdapter);

        searchBySpinner.setSelection(0);
    }

    /**
     * Turns the display field into the JobRecord search field; any value without a match gives
     * ALL.
     */
    private JobRecord.JobSearchField toSearchType(JobAdapter.JobDisplayField searchField, String searchString) {
        JobRecord.JobSearchField searchType = JobRecord.JobSearchField.ALL;

        if (searchField == JobAdapter.JobDisplayField.JOBNUMBER) {
            searchType = JobRecord.JobSearchField.JOBNUMBER;
        } else if (searchField == JobAdapter.JobDisplayField.JOBNAME) {
            searchType = JobRecord.JobSearchField.JOBNAME;
        } else if (searchField == JobAdapter.JobDisplayField.ADDRESS) {
            searchType = JobRecord.JobSearchField.ADDRESS;
        } else if (searchField == JobAdapter.JobDisplayField.PHONE) {
            searchType = JobRecord.JobSearchField.PHONE;
        } else if (searchField == JobAdapter.JobDisplayField.CONTACT) {
            searchType = JobRecord.JobSearchField.CONTACT;
        }

        return searchType;
    }

    /**
     * Builds the popup menu synchronously, using translated titles and falling back to English
     * text when a translation is empty. The add item is included only when adding jobs is allowed.
     */
    private void createMenu() {
        Drawable image;
        Resources res = getResources();
        Translator translator = new Translator();

        popupMenu = new ActionDialog(this, 1);

        if (JobRecord.canPerform(JobRecord.JobAction.ADD_JOB)) {
            image = res.getDrawable(R.drawable.plus_blue);
            popupMenu.addItem(new ActionMenuItem(menuAddId, (translator.translate("00290").equalsIgnoreCase("")) ? "Add Job" : translator.translate("00290"), image));
        }

        popupMenu.addItem(new ActionMenuItem(menuSeparatorId, " ", null));
        image = res.getDrawable(R.drawable.exit);
        popupMenu.addItem(new ActionMenuItem(menuLogoutId, (translator.translate("00270").equalsIgnoreCase("")) ? "Logout" : translator.translate("00270"), image, Color.RED));

        popupMenu.setActionListener(new ActionDialog.ActionListener() {
            @Override
            public void onItemClick(ActionDialog dialog, int position, int actionId) {
                switch (actionId) {
                    case menuAddId:
                        clickAddNew(null);
                        break;
                    case menuLogoutId:
                        HeaderLayout header = (HeaderLayout)findViewById(R.id.rmain_menuheader);
                        header.showLogoutPrompt(ViewJobsActivity.this);
                        break;
                    default:
                        break;
                }
            }
        });

        // Installs a dismiss listener that does nothing.
        popupMenu.setDismissListener(new ActionDialog.DismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Builds the popup menu through MenuBuildTask. execute starts the task, and get then blocks
     * the calling thread until the dialog is ready, so popupMenu is assigned before this method
     * returns.
     */
    private void loadMenuAsync() {
        MenuBuildTask menuBuilder = new MenuBuildTask(this);

        // The allocated count matches the items added in each branch: one when the add item is
        // included, none otherwise.
        if (JobRecord.canPerform(JobRecord.JobAction.ADD_JOB)) {
            menuBuilder.allocateItems(1);
            menuBuilder.addItem(menuAddId, R.drawable.ic_ic_add_black, "Add Job", "00290");
        } else {
            menuBuilder.allocateItems(0);
        }

        menuBuilder.addItemId(menuSeparatorId);
        menuBuilder.addSeparatorId(menuLogoutId);

        menuBuilder.execute();

        try {
            popupMenu = menuBuilder.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        popupMenu.setActionListener(new ActionDialog.ActionListener() {
            @Override
            public void onItemClick(ActionDialog dialog, int position, int actionId) {
                // The overlay is hidden first, so it is gone whether the action opens a new
                // screen, shows a prompt, or does nothing.
                setMenuDisplayVisible(false);
                switch (actionId) {
                    case menuAddId:
                        clickAddNew(null);
                        break;
                    case menuLogoutId:
                        HeaderLayout header = (HeaderLayout)findViewById(R.id.rmain_menuheader);
                        header.showLogoutPrompt(ViewJobsActivity.this);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * While the popup is open, the overlay is visible and clickable; when hidden, it is gone and
     * stops taking clicks.
     */
    private void setMenuDisplayVisible(boolean show) {
        if (show) {
            menuDisplay.setVisibility(View.VISIBLE);
            menuDisplay.setClickable(true);
        } else {
            menuDisplay.setVisibility(View.GONE);
            menuDisplay.setClickable(false);
        }
    }

    /**
     * Children are released before their parent clears them. Exceptions from removeAllViews are
     * swallowed because some ViewGroups, such as the AdapterView subclass ListView, throw
     * UnsupportedOperationException for it.
     */
    private void releaseViewTree(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                releaseViewTree(((ViewGroup)view).getChildAt(i));
            }
            try {
                ((ViewGroup)view).removeAllViews();
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * The action bar title is cleared, and the app name goes into the toolbar's own TextView from
     * a setting with a default.
     */
    public void setupToolbar() {
        Toolbar mToolbar = (Toolbar)findViewById(R.id.atoolbar);
        setSupportActionBar(mToolbar);
        final androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("");
        }

        final TextView tv = (TextView)findViewById(R.id.txtAppName);
        if (tv != null) {
            tv.setText(CommonHelper.getSettingOrDefault("00388", "Cust").toUpperCase());
        }
    }

    /**
     * On tablets only, the controls row is set to 60 dp, converted to pixels.
     */
    public void adjustControlsHeight() {
        if (CommonHelper.isTablet(this)) {
            LinearLayout lnControls = (LinearLayout)findViewById(R.id.linearLayoutJControls);
            lnControls.getLayoutParams().height = CommonHelper.dpToPx(60);
        }
    }

    /**
     * Also used as the popup menu's add action with a null view. The activity is unregistered
     * before the editor starts, and the progress dialog is kept so onPause can dismiss it.
     */
    public void clickAddNew(View view) {
        PDroidApp.unregisterActivity(this);

        extraParams.clear();
        extraParams.put("new", true);
        ActivitySwitcher.launchWithExtras(EditJobActivity.class, extraParams);
        progressDialog = ActivitySwitcher.showProgress();
    }

    public void clickBack(View view) {
        PDroidApp.unregisterActivity(this);

        ActivitySwitcher.launch(LandingNewActivity.class);
        progressDialog = ActivitySwitcher.showProgress();
    }

    /**
     * Clearing the text does not run a new search; the list keeps its results until the next
     * search.
     */
    public void clickClearSearch(View view) {
        searchEditText.setText("");
    }

    public void clickHome(View view) {
        PDroidApp.unregisterActivity(this);

        ActivitySwitcher.launch(LandingNewActivity.class);
        progressDialog = ActivitySwitcher.showProgress();
    }

    /**
     * The keyboard is hidden before searching, so the results list is not covered.
     */
    public void clickSearch(View view) {
        InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null) {
            mgr.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
        searchJobs(parseSearchField(getSelectedSearchKey()), searchEditText.getText().toString());
    }

    private void searchJobs(JobAdapter.JobDisplayField searchField, String searchString) {
        // A null result becomes an empty array, so the adapter always gets an array.
        String[] jobItems = JobRecord.searchJobIds(toSearchType(searchField, searchString), searchString);

        if (jobItems != null) {
            searchResults = new String[jobItems.length];
            searchResults = Arrays.copyOf(jobItems, jobItems.length);
        } else {
            searchResults = new String[0];
        }

        JobAdapter listAdapter = new JobAdapter(ViewJobsActivity.this, PDroidApp.getAppContext(), R.layout.view_job_item, searchResults, searchField);

        jobsList.setAdapter(listAdapter);

        Drawable transparentDrawable = getResources().getDrawable(R.drawable.transperent_color);
        jobsList.setDivider(transparentDrawable);

        // The third column header follows the search field: PHONE and CONTACT show their own
        // label, and every other field shows the address label.
        switch (searchField) {
            case ADDRESS:
                addressView.setText(addressLabel);
                break;
            case PHONE:
                addressView.setText(phoneLabel);
                break;
            case CONTACT:
                addressView.setText(contactLabel);
                break;
            default:
                addressView.setText(addressLabel);
                break;
        }
    }

    /**
     * Each row layout must contain a TextView with id textJIDI; its text is the job id handed to
     * openEditJob.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TextView idView = (TextView)view.findViewById(R.id.textJIDI);

            String id_i = (String)idView.getText();

            openEditJob(id_i);
        }
    }

    /**
     * Same launch sequence as clickAddNew, but it passes new=false and the id of the job to edit.
     */
    private void openEditJob(String id) {
        PDroidApp.unregisterActivity(this);

        extraParams.clear();
        extraParams.put("new", false);
        extraParams.put("id", id);
        ActivitySwitcher.launchWithExtras(EditJobActivity.class, extraParams);
        progressDialog = ActivitySwitcher.showProgress();
    }
}
