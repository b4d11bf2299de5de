/*
 * Shows a searchable list of locations, optionally scoped to a job number passed in the launching
 * intent under "jobNum". onCreate reads that job number, binds the views, builds the search
 * options sorted by label and fills the spinner. Picking a spinner entry maps its label to a
 * SearchField, saves the label in the settings and runs an asynchronous location search whose
 * callback fills or updates the list adapter. Opening a row, adding, going back and going home
 * each unregister the activity, launch another screen and show a progress dialog that onPause
 * dismisses. A blank job number hides the add actions and changes the flags passed to
 * EditLocation.
 */
package com.bratenix.ui.location;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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

import app.asset.CommonHelper;
import app.asset.GlobalSettings;
import app.asset.LocationRecord;
import app.asset.StringPair;
import app.asset.StringPair2;
import app.asset.Translator;
import app.db.option.ModelCallback;
import app.db.option.RefreshListener;
import app.model.repair.EditLocation;
import app.navigation.ActivitySwitcher;
import app.search.SearchField;
import app.sync2.MenuBuildTask;
import app.sync2.ReportData;
import app.ui.list.LocationAdapter;
import app.ui.list.NavigationHistory;
import app.ui.list.TallSpinnerAdapter;

import widget.popup.action.ActionDialog;
import widget.popup.action.ActionMenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class ViewLocationsActivity extends AppCompatActivity implements RefreshListener {

    /**
     * Action ids shared by both side-menu builders; MENU_SPACER marks the blank separator, which
     * the listeners send to their default branch.
     */
    private final static int MENU_ADD_LOCATION = 1;
    private final static int MENU_SPACER = 50;
    private final static int MENU_LOGOUT = 99;

    private ActionDialog sideMenu;
    /**
     * Empty means the screen is not scoped to a job. Every check trims it and compares it to "",
     * so whitespace alone counts as empty. clickSearch clears it when the chosen search option is
     * not the job option.
     */
    private String jobNumber = "";

    /**
     * labels and values are parallel arrays with the same index, sorted by label in
     * initSearchOptions; the spinner shows labels and getSelectedSearchValue reads values.
     */
    private String[] labels;
    private String[] values;
    private Spinner searchBySpinner = null;
    private EditText searchText = null;
    private ImageView addImage = null;
    private TextView locationNameView = null;
    private TextView addressView = null;
    private TextView contactView = null;
    private TextView infoView = null;
    private ListView locationList = null;
    /**
     * Reused for every launch and cleared first, so keys from an earlier launch never carry over.
     */
    private HashMap<String, Object> extras;
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;
    private LinearLayout menuDisplay;
    private String[] displayNames;
    private String locationNameLabel;
    private String addressLabel;
    private String contactLabel;
    private String phoneLabel;
    private String customerLabel;
    private String toolNumberLabel;
    private String assetNameLabel;

    /**
     * Set only when initSearchOptions adds the job option; populateSearchSpinner needs it before
     * it preselects that option.
     */
    private boolean hasJobNumber = false;
    /**
     * Stays null until the spinner reports a selection; clickSearch passes whatever value it holds
     * at that moment.
     */
    private SearchField searchType;
    /**
     * Loaded once; setting06 holds the label of the last chosen search option.
     */
    private GlobalSettings listHelper;
    private LocationAdapter locationAdapter;
    private ArrayList<String> sortKeys;
    private ArrayList<String> searchHistory;

    /**
     * Changes the third column header to match the field being searched; LOCATION_NAME, ADDRESS
     * and any other value fall to the plain contact label.
     */
    private void updateContactLabel(SearchField searchBy){
        switch (searchBy){
            case CONTACT:
                contactView.setText(contactLabel);
                break;
            case PHONE:
                contactView.setText(phoneLabel);
                break;
            case CUSTOMER:
                contactView.setText(customerLabel);
                break;
            case TOOLNUMBER:
                contactView.setText(toolNumberLabel);
                break;
            case ASSET_NAME:
                contactView.setText(assetNameLabel);
                break;
            default:
                contactView.setText(contactLabel);
        }
    }

    /**
     * Builds the side menu directly, using each translated label unless the translation is empty,
     * in which case the English fallback is used; the add item appears only when a job number is
     * set.
     */
    private void buildSideMenu(){
        Translator lex = new Translator();
        sideMenu = new ActionDialog(this, 1);
        if (jobNumber.trim().compareToIgnoreCase("") != 0)
            sideMenu.addItem(new ActionMenuItem(MENU_ADD_LOCATION, lex.translate("00272").equalsIgnoreCase("") ? "Add Location" : lex.translate("00272"), getResources().getDrawable(R.drawable.plus_blue)));

        // Blank separator entry with no icon; selecting it does nothing.
        sideMenu.addItem(new ActionMenuItem(MENU_SPACER, " ", null));
        sideMenu.addItem(new ActionMenuItem(MENU_LOGOUT, lex.translate("00270").equalsIgnoreCase("") ? "Logout" : lex.translate("00270"), getResources().getDrawable(R.drawable.exit), 0xFFFF0000));
        sideMenu.setActionListener(new ActionDialog.ActionListener() {
            @Override
            public void onItemClick(ActionDialog dialog, int position, int actionId) {
                switch (actionId){
                    case MENU_ADD_LOCATION:
                        clickAddNew(null);
                        break;
                    case MENU_LOGOUT:
                        HeaderLayout menu = findViewById(R.id.rmain_menuheader);
                        menu.showLogoutPrompt(ViewLocationsActivity.this);
                        break;
                    default:
                        break;
                }
            }
        });
        sideMenu.setDismissListener(new ActionDialog.DismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * Builds the side menu on a MenuBuildTask and blocks on get() until that task returns the
     * dialog. If get() is interrupted or fails, sideMenu keeps its earlier value. The add item is
     * requested only when a job number is set.
     */
    private void loadSideMenu(){
        MenuBuildTask task = new MenuBuildTask(this);
        task.allocateItems(1);
        if (jobNumber.trim().compareToIgnoreCase("") != 0)
           task.addItem(MENU_ADD_LOCATION, R.drawable.ic_ic_add_black, "Add Location", "00272");

        task.addSeparatorId(MENU_SPACER);
        task.addItemId(MENU_LOGOUT);
        task.execute();
        try {
            sideMenu = task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        sideMenu.setActionListener(new ActionDialog.ActionListener() {
            @Override
            public void onItemClick(ActionDialog dialog, int position, int actionId) {
                // Hides the overlay that the header click showed, before the chosen action runs.
                setMenuVisibility(false);
                switch (actionId){
                    case MENU_ADD_LOCATION:
                        clickAddNew(null);
                        break;
                    case MENU_LOGOUT:
                        HeaderLayout menu = findViewById(R.id.rmain_menuheader);
                        menu.showLogoutPrompt(ViewLocationsActivity.this);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Opens an existing location for editing; the fourth EditLocation flag is true only when a job
     * number is set, and the third is always false here.
     */
    private void openEditLocation(String locationKey){
        PDroidApp.unregisterActivity(this);
        extras.clear();
        if(jobNumber.trim().compareToIgnoreCase("") == 0){
            EditLocation editLocation = new EditLocation(locationKey, jobNumber, false, false);
            extras.put("editLocObj", editLocation);
        }else{
            EditLocation editLocation = new EditLocation(locationKey, jobNumber, false, true);
            extras.put("editLocObj", editLocation);
        }
        ActivitySwitcher.launchWithExtras(EditLocationActivity.class, extras);
        progressDialog = ActivitySwitcher.showProgress();
    }

    /**
     * initSearchOptions must run first, because the header labels set just below come from it.
     * Each view is looked up only while its field is null, so repeated calls reuse the same views.
     * menuDisplay must be bound before the menu listeners can call setMenuVisibility, and
     * loadSideMenu must run before the dismiss listener is attached to sideMenu.
     */
    private void bindViews(){
        initSearchOptions();
        if (locationNameView == null){
            locationNameView = findViewById(R.id.textLOCATIONNAME);
            locationNameView.setText(locationNameLabel);
        }
        if (addressView == null){
            addressView = findViewById(R.id.textLOCATIONADDRESS);
            addressView.setText(addressLabel);
        }
        if (contactView == null){
            contactView = findViewById(R.id.textLOCATIONCONTACT);
            contactView.setText(contactLabel);
        }
        if (searchText == null){
            searchText = findViewById(R.id.editLSearchText);
            searchText.setHint(CommonHelper.getSettingOrDefault("00194", "Search"));
        }
        if (searchBySpinner == null){
            searchBySpinner = findViewById(R.id.spinnerLSearchBy);
        }

        if (locationList == null) {
            locationList = findViewById(R.id.viewLocationsList);
            locationList.setDivider(getResources().getDrawable(R.drawable.transperent_color));
        }

        if (progressBar == null)
           progressBar = findViewById(R.id.pbViewLocations);
        if (menuDisplay == null)
            menuDisplay = findViewById(R.id.Menu_Display);
        // Each selection resolves the label to a searchType, stores the label as the remembered
        // option and reruns the search with the text currently typed.
        searchBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (arg0 != null) {
                    String searchBy = arg0.getSelectedItem().toString();
                    setSearchTypeFromLabel(searchBy);

                    applyFilterText(searchBy);
                    loadLocations(searchType, searchText.getText().toString());

                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        if (addImage == null)
            addImage = findViewById(R.id.imageLAdd);
        // Without a job number the add icon is always hidden; with one it is hidden only when the
        // session field "EditLoc" on screen "ByLoc" matches "n".
        if (jobNumber.trim().compareToIgnoreCase("") == 0){
            addImage.setVisibility(View.GONE);
        }else {
            if (PDroidApp.getSessionManager().findByScreenAndField("ByLoc", "EditLoc").matchesLabel("n"))
                addImage.setVisibility(View.GONE);
            else
                addImage.setVisibility(View.VISIBLE);
        }
        loadSideMenu();
        HeaderLayout menu = findViewById(R.id.rmain_menuheader);

        menu.getMenu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenuVisibility(true);
                sideMenu.show(v);
            }
        });
        // Attached here so the overlay is hidden whenever the side menu closes, including when it
        // closes without a selection.
        sideMenu.setDismissListener(new ActionDialog.DismissListener() {
            @Override
            public void onDismiss() {
                setMenuVisibility(false);
            }
        });
        updateControlsHeight();

    }

    /**
     * Returns the code for the selected option, such as "JOBNUMBER". When nothing is selected the
     * position is -1, the array access throws, and the method returns "".
     */
    private String getSelectedSearchValue(){
        String val = "";
        try{
            int idx = searchBySpinner.getSelectedItemPosition();
            val = values[idx];
        }catch (Exception ex){
        }
        return val;
    }

    /**
     * Always offers four options: location name, address, contact and phone. Tool number and asset
     * are added only when the "ByLocation" flag on screen "ALL" is "y" and their own sort flag is
     * also "y".
     */
    private void initSearchOptions(){
        locationNameLabel = CommonHelper.getSettingOrDefault("00126", "Location Name");
        addressLabel = CommonHelper.getSettingOrDefault("00127", "Address");
        contactLabel = CommonHelper.getSettingOrDefault("00229", "Contact");
        phoneLabel = CommonHelper.getSettingOrDefault("00189", "Phone");

        ArrayList<StringPair2> options = new ArrayList<StringPair2>();
        options.add(new StringPair2(locationNameLabel, "LOCATIONNAME"));
        options.add(new StringPair2(addressLabel, "ADDRESS"));
        options.add(new StringPair2(contactLabel, "CONTACT"));
        options.add(new StringPair2(phoneLabel, "PHONE"));

        boolean bl = PDroidApp.getSessionManager().findByScreenAndField("ALL", "ByLocation").matchesLabel("y");
        if (bl && PDroidApp.getSessionManager().findByField("SortToolNum").matchesLabel("y")){
            toolNumberLabel = CommonHelper.getSettingOrDefault("00093", "ToolNumber");
            options.add(new StringPair2(toolNumberLabel,"TOOLNUM"));
        }
        if (bl && PDroidApp.getSessionManager().findByField("SortAssetName").matchesLabel("y")){
            assetNameLabel = CommonHelper.getSettingOrDefault("00055", "Asset");
            options.add(new StringPair2(assetNameLabel, "ASSETNAME"));
        }

        // Because && binds tighter than ||, either Repair0Insp flag adds the job option even when
        // the "ByLocation" flag is off.
        if (bl && PDroidApp.getSessionManager().findByField("SortJobNumber").matchesLabel("y") ||
                PDroidApp.getSessionManager().findByScreenAndField("Repair0Insp", "cmdLookJob").matchesLabel("y")  ||
                    PDroidApp.getSessionManager().findByScreenAndField("Repair0Insp", "CmdNewCustS").matchesLabel("y")){
            customerLabel = CommonHelper.getSettingOrDefault("00059", "Job");
            options.add(new StringPair2(customerLabel, "JOBNUMBER"));
            hasJobNumber = true;
        }

        // Sorts by lower-cased label, so the spinner order follows the translated text; with the
        // default labels the order is Address, Contact, Job, Location Name, Phone.
        Collections.sort(options, new Comparator<StringPair2>() {
            public int compare(StringPair2 s1, StringPair2 s2) {
                return s1.getFirst().toLowerCase().compareTo(s2.getFirst().toLowerCase());
            }
        });
        labels = new String[options.size()];
        values = new String[options.size()];
        for(int i = 0; i < options.size(); i++){
            StringPair sk = options.get(i);
            labels[i] = sk.getFirst();
            values[i] = sk.getSecond();
        }
        // Loaded only the first time, so a later call keeps the setting06 value written in memory.
        if (listHelper == null){
            listHelper = new GlobalSettings();
            listHelper.loadAll();
        }
    }

    /**
     * Starts from the index of the remembered label. If a job number is set and the job option
     * exists, that option is selected instead and the search box is filled with the job number, so
     * the first search filters by the job.
     */
    private void populateSearchSpinner(){
        ArrayAdapter<String> mSchedule = new TallSpinnerAdapter(PDroidApp.getAppContext(), android.R.layout.simple_spinner_item, labels, values);
        mSchedule.setDropDownViewResource(R.layout.tall_spinner_layout);
        searchBySpinner.setAdapter(mSchedule);
        int option = CommonHelper.findSpinnerIndex(listHelper.getSetting06(), labels);
        if (hasJobNumber && jobNumber.trim().compareToIgnoreCase("") != 0){
            searchText.setText(jobNumber);
            option = CommonHelper.findSpinnerIndex(customerLabel, labels);
            searchBySpinner.setSelection(option);
        }else
            searchBySpinner.setSelection(option);
    }

    /**
     * onFinish is what hides the list and shows the progress bar here, and onLoadStarted in the
     * callback reverses that. A null result is replaced by an empty array, so the list is cleared
     * rather than left stale. The first result creates the adapter, and later results swap its
     * data together with the field searched.
     */
    private void loadLocations(SearchField searchBy, String searchKey){
        updateContactLabel(searchBy);

        onFinish();
        LocationRecord.searchLocations(searchBy, searchKey,  new ModelCallback() {
            @Override
            public void onModel(ReportData report) {
                LocationRecord[] locs = report.getColumns();
                if(locs == null)
                    locs = new LocationRecord[0];
                if (locationAdapter == null) {
                    locationAdapter = new LocationAdapter(R.layout.view_location_item, locs, searchBy);
                    locationList.setAdapter(locationAdapter);
                }else
                    locationAdapter.setLocations(locs, searchBy);
                onLoadStarted();
            }
        });

    }

    /**
     * Stores the label rather than the code; populateSearchSpinner later finds it again by
     * matching it against labels.
     */
    private void applyFilterText(String searchTypeName){
        listHelper.setSetting06(searchTypeName);
    }
    /**
     * The label comparisons run in order and the first match wins; equalsIgnoreCase returns false
     * against a label that was never set. As a fallback, one trailing "." is stripped and the rest
     * is taken as an enum constant name, so "PHONE." becomes SearchField.PHONE. valueOf throws
     * IllegalArgumentException when no constant has that name.
     */
    private void setSearchTypeFromLabel(String label){
        if (label.equalsIgnoreCase(locationNameLabel))
            searchType = SearchField.LOCATION_NAME;
        else if (label.equalsIgnoreCase(phoneLabel))
            searchType = SearchField.PHONE;
        else if (label.equalsIgnoreCase(customerLabel))
            searchType = SearchField.CUSTOMER;
        else if (label.equalsIgnoreCase(addressLabel))
            searchType = SearchField.ADDRESS;
        else if (label.equalsIgnoreCase(contactLabel))
            searchType = SearchField.CONTACT;
        else if (label.equalsIgnoreCase(toolNumberLabel))
            searchType = SearchField.TOOLNUMBER;
        else if (label.equalsIgnoreCase(assetNameLabel))
            searchType = SearchField.ASSET_NAME;
        else {
            if (label.endsWith("."))
                label = label.substring(0, label.length() - 1);
            searchType = SearchField.valueOf(label);
        }

    }

    /**
     * Shows the overlay while the side menu is open; making it clickable lets it take the taps
     * meant for the views under it.
     */
    private void setMenuVisibility(boolean isVisible){
        if (isVisible){
            menuDisplay.setVisibility(View.VISIBLE);
            menuDisplay.setClickable(true);
        }else{
            menuDisplay.setVisibility(View.GONE);
            menuDisplay.setClickable(false);
        }
    }

    /**
     * Walks the tree depth first. It detaches each background drawable's callback and empties
     * every group after its children are done; any exception from removeAllViews is ignored.
     */
    private void releaseViewTree(View view) {
        if(view.getBackground()!=null) {
            view.getBackground().setCallback(null);
        }
        if(view instanceof ViewGroup) {
            for(int i=0;i<((ViewGroup)view).getChildCount();i++) {
                View childView = ((ViewGroup)view).getChildAt(i);
                releaseViewTree(childView);
            }
            try{
                ((ViewGroup)view).removeAllViews();
            }catch (Exception ex){}
        }
    }

    /**
     * Clears the action bar title and shows the upper-cased screen name in the custom text view
     * instead, if the layout has one.
     */
    public void initToolbar(){
        Toolbar toolbar = findViewById(R.id.atoolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle("");
        TextView TextAppName = findViewById(R.id.txtAppName);
        if (TextAppName != null) {
            TextAppName.setText(CommonHelper.getSettingOrDefault("00057", "Location").toUpperCase());
        }
    }

    /**
     * Called from the search callback once the adapter holds the new data.
     */
    @Override
    public void onLoadStarted() {
        progressBar.setVisibility(View.GONE);
        locationList.setVisibility(View.VISIBLE);
    }

    /**
     * On tablets only, sets the controls row height to 60dp, converted to pixels.
     */
    public void updateControlsHeight(){
        if (CommonHelper.isTablet(this)){

            LinearLayout controls = findViewById(R.id.linearLayoutLControls);
            ViewGroup.LayoutParams params = controls.getLayoutParams();
            int h = CommonHelper.dpToPx(60);
            params.height = h;
        }
    }

    /**
     * Always opens a new, empty location with both flags true, whether or not a job number is set;
     * the side menu also calls it with a null view.
     */
    public void clickAddNew(View v) {
        PDroidApp.unregisterActivity(this);
        EditLocation editLocation = new EditLocation("", jobNumber, true, true);
        extras.clear();
        extras.put("editLocObj", editLocation);
        ActivitySwitcher.launchWithExtras(EditLocationActivity.class, extras);
        progressDialog = ActivitySwitcher.showProgress();
    }

    /**
     * Passes the job number back under "jobNum" only when one is set.
     */
    public void clickBack(View v) {
        PDroidApp.unregisterActivity(this);
        extras.clear();
        if (jobNumber.trim().compareToIgnoreCase("") != 0)
            extras.put("jobNum", jobNumber);
        ActivitySwitcher.launchDefaultWithExtras(extras);
        progressDialog = ActivitySwitcher.showProgress();
    }

    public void clickClearSearch(View v) {
        searchText.setText("");
    }

    /**
     * Launches the landing screen without extras.
     */
    public void clickHome(View v) {
        EditLocation editLocation;
        PDroidApp.unregisterActivity(this);
        extras.clear();
        if(jobNumber.trim().compareToIgnoreCase("") == 0){
            editLocation = new EditLocation("", jobNumber, false, false);
        }else{
            editLocation = new EditLocation("", jobNumber, false, true);
        }
        ActivitySwitcher.launch(LandingNewActivity.class);
        progressDialog = ActivitySwitcher.showProgress();
    }

    /**
     * Hides the keyboard and searches with the current type. Afterwards the job scope is dropped
     * unless the job option is selected, so later add, edit and back actions no longer carry the
     * old job number.
     */
    public void clickSearch(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

        loadLocations(searchType, searchText.getText().toString());
        if (!"JOBNUMBER".equals(getSelectedSearchValue()))
            jobNumber = "";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Closes the side menu when the configuration changes.
        sideMenu.dismiss();
    }

    /**
     * The extras map must exist before any click handler runs, and jobNumber must be read before
     * bindViews, which uses it for the add icon and the menu. The row listener is attached only
     * after bindViews has found the list, and the spinner is filled last, once it is bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nd_view_locations);
        initToolbar();
        extras = new HashMap<String, Object>();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        PDroidApp.registerActivity(this);
        Bundle b = getIntent().getExtras();
        // A missing bundle and a missing key both leave the job number empty.
        if (b != null) {
            if (b.containsKey("jobNum"))
                jobNumber = b.getString("jobNum");
            else
                jobNumber = "";
        } else
            jobNumber = "";

        bindViews();
        locationList.setOnItemClickListener(new LocationClickListener());
        populateSearchSpinner();
    }//end of onCreate

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the views under the root layout after the base class has torn down.
        releaseViewTree(findViewById(R.id.LLinearLayout));
    }//end of onDestroy

    /**
     * Consumes the hardware back key so the activity does not finish; going back happens only
     * through clickBack.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dismisses any progress dialog left by a launch method and resets the switcher; onResume sets
     * it up again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null)
            progressDialog.dismiss();
        ActivitySwitcher.reset();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen as LOCATIONS with the switcher each time it comes to the front.
        ActivitySwitcher.init(this, NavigationHistory.Screen.LOCATIONS);
    }

    /**
     * Reads the location key from the row's textLIDI text view and opens that location for
     * editing.
     */
    public class LocationClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TextView idView = view.findViewById(R.id.textLIDI);
            String id2 = (String) idView.getText();
            openEditLocation(id2);
        }
    }//end LocationClickListener

    /**
     * Hides the list and shows the progress bar; loadLocations calls it before each search.
     */
    @Override
    public void onFinish(){
        locationList.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }
}//end of ViewLocationsActivity
