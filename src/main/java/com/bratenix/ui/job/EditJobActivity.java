/*
 * Runs a form screen that loads, creates, edits and saves one job record, with country and state
 * pickers, an action menu and links to the job's location screens. onCreate reads the intent
 * extras, binds the views, fills the form through reloadJob, builds the action menu, and then sets
 * up the country spinner, whose listener refills the state spinner. Saving goes clickSave, then
 * validateFields, then fillJobFromFields, and then SaveJobTask, which writes the record on a
 * background thread and, on success, reloads the form and runs any location action that was
 * waiting on the save. Anonymous listeners and the inner task reach the activity's private state
 * through the static accessors that take the instance as a parameter.
 */
package com.bratenix.ui.job;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.HeaderLayout;
import com.bratenix.ui.LandingNewActivity;
import com.bratenix.ui.location.EditLocationActivity;
import com.bratenix.ui.location.ViewLocationsActivity;

import app.auth.OperationResult;
import app.asset.CommonHelper;
import app.asset.JobRecord;
import app.asset.LocationRecord;
import app.asset.Placement;
import app.asset.ProvinceLookup;
import app.asset.Translator;
import app.sync2.MenuBuildTask;
import app.navigation.ActivitySwitcher;
import app.navigation.StringUtils;
import app.ui.MessageDialog;
import app.ui.list.NavigationHistory;
import app.ui.list.TallSpinnerAdapter;
import app.model.repair.EditLocation;

import widget.popup.action.ActionDialog;
import widget.popup.action.ActionMenuItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

/**
 * The static helpers below only forward to private fields and methods of the given instance, so
 * the listeners and SaveJobTask read and change the same state as the activity's own methods.
 */
public class EditJobActivity extends AppCompatActivity
{
    /**
     * These action ids go to MenuBuildTask when the menu is built, and the item-click listener
     * switches on them.
     */
    private final static int MENU_SAVE = 1;
    private final static int MENU_LOCATIONS = 2;
    private final static int MENU_ADD_BY_COPY = 3;
    private final static int MENU_ADD_LOCATION = 4;

    /**
     * The separator id is added as a plain item ahead of logout, which is registered through
     * addSeparatorId.
     */
    private final static int MENU_SEPARATOR = 50;
    private final static int MENU_LOGOUT = 99;

    /*
     * Fields
     */
    private TextView numberLabel = null;
    private TextView nameLabel = null;
    private TextView addressLabel = null;
    private TextView cityLabel = null;
    private TextView stateLabel = null;
    private TextView telephoneLabel = null;
    private TextView contactLabel = null;
    private TextView billNotesLabel = null;
    private TextView zipLabel = null;
    /**
     * bindViews looks each view up only while its field is still null, so calling it again reuses
     * the views it already found.
     */
    private EditText numberField = null;
    private EditText nameField = null;
    private EditText addressField = null;
    private EditText cityField = null;
    private EditText telephoneField = null;
    private EditText contactField = null;
    private EditText billNotesField = null;
    private EditText zipField = null;
    private ImageView listLocationsButton = null;
    private ImageView addLocationButton = null;
    private ImageView addLocationSameButton = null;
    private ImageView saveButton = null;
    private Spinner stateSpinner = null;
    private Spinner countrySpinner = null;

    /**
     * This returns countrySpinner; the country listener in onCreate reads that spinner's selected
     * item through this accessor.
     */
    public static Spinner getStateSpinner(final EditJobActivity instance)
    {
        return instance.countrySpinner;
    }

    /**
     * Built in buildActionMenuAsync, shown from the header menu click handler, and dismissed in
     * onConfigurationChanged.
     */
    private ActionDialog actionMenu = null;

    public static ActionDialog getActionMenu(final EditJobActivity instance)
    {
        return instance.actionMenu;
    }

    private androidx.appcompat.app.AlertDialog alertDialog = null;

    /**
     * onCreate sets "-1" for a job that has not been saved yet, or takes the value of the "id" or
     * "jobNum" extra; after a successful save it becomes the number field's text.
     */
    private String jobNum = "";
    /**
     * reloadJob replaces this and fillJobFromFields fills it; setStates may write a default bill
     * state into it.
     */
    private JobRecord job;

    /**
     * Matches the state spinner's adapter position for position, so fillJobFromFields can turn the
     * selected position into a code.
     */
    private String[] stateCodes;
    /**
     * selectState sets this on a match and the country listener clears it; while it is null,
     * fillJobFromFields stores a null bill state.
     */
    private String selectedState = null;
    public static String getSelectedState(final EditJobActivity instance)
    {
        return instance.selectedState;
    }

    public static String setSelectedState(final EditJobActivity instance, final String state)
    {
        return instance.selectedState = state;
    }

    /**
     * Holds the progress dialog from ActivitySwitcher.showProgress when the screen is about to
     * launch another one; onPause dismisses it.
     */
    private ProgressDialog progressDialog;

    private boolean isNew = true;
    /**
     * countryCodes and countryLabels line up index for index with the rows from
     * ProvinceLookup.listCountries.
     */
    private String[] countryCodes;
    private String[] countryLabels;
    /**
     * setupCountrySpinner passes this as the first argument to lookupCountryId.
     */
    private int initialCountryIndex = 0;
    /**
     * The country listener passes this, through getSelectedCountryIndex, as the first argument to
     * lookupCountryId.
     */
    private int countryLookupIndex = 1;

    private int pendingMode = 0;
    /**
     * clickHome sets this, so the leave prompt and the post-save OK handler go to the landing
     * screen and not to the previous one.
     */
    private boolean goHome = false;

    public static boolean isGoingHome(final EditJobActivity instance)
    {
        return instance.goHome;
    }

    public static void goHome(final EditJobActivity instance)
    {
        instance.goToLanding();
    }

    public static void goBack(final EditJobActivity instance)
    {
        instance.goBackToPrevious();
    }

    /**
     * checkUnchanged computes this; confirmSaveBeforeLeaving asks to save only while it is false,
     * and the prompt's No handler sets it to true.
     */
    private boolean isUnchanged = false;
    /**
     * Holds the text of the country index chosen in setupCountrySpinner; checkUnchanged compares
     * it with the spinner's current selection.
     */
    private String selectedCountryValue = "";

    /**
     * Holds the value that lockOrientation returned when it locked, so the later unlock call can
     * pass it back.
     */
    private int dialogId;

    public static int getDialogId(final EditJobActivity instance)
    {
        return instance.dialogId;
    }

    public static int setDialogId(final EditJobActivity instance, final int id)
    {
        return instance.dialogId = id;
    }

    private LinearLayout menuDisplay;

    /**
     * Set by the Yes button of the leave prompt; after a successful save, the OK button then
     * leaves the screen instead of reloading the form.
     */
    private boolean finishAfterSave = false;
    /**
     * True once hasPermission grants access or reloadJob sees the record flagged as new; it makes
     * saving load JobRecord(jobNum) and call save instead of insert.
     */
    private boolean locationsEnabled = false;

    /**
     * Despite its name, this persists the job: checkValidForSave calls insert or save and returns
     * that result; SaveJobTask calls it off the UI thread.
     */
    public static boolean isValidForSave(final EditJobActivity instance)
    {
        return instance.checkValidForSave();
    }

    public static String setJobNum(final EditJobActivity instance, final String jobNum)
    {
        return instance.jobNum = jobNum;
    }

    public static EditText getNumberField(final EditJobActivity instance)
    {
        return instance.numberField;
    }

    /**
     * Each pending flag records a location action that was asked for before a new job had been
     * saved; performPendingAction runs it after the save succeeds.
     */
    private boolean addLocationSamePending = false;
    private boolean listLocationsPending;

    private boolean addLocationPending;

    public static void reloadJobFromActivity(final EditJobActivity instance)
    {
        instance.reloadJob();
    }

    public static void performPendingActionFor(final EditJobActivity instance)
    {
        instance.performPendingAction();
    }

    public static int getSelectedCountryIndex(final EditJobActivity instance)
    {
        return instance.countryLookupIndex;
    }

    public static void setStatesFor(final EditJobActivity instance, final String[][] states)
    {
        instance.setStates(states);
    }

    public static JobRecord getJob(final EditJobActivity instance)
    {
        return instance.job;
    }

    public static void selectStateFor(final EditJobActivity instance, String state)
    {
        instance.selectState(state);
    }

    public static void setMenuShown(final EditJobActivity instance, final boolean visible)
    {
        instance.setMenuVisible(visible);
    }

    /**
     * One map is reused for every launch, and it is cleared before each put so values from an
     * earlier launch are not passed along.
     */
    private HashMap<String, Object> extras;

    /*
     * Methods
     */
    public static boolean setFinishAfterSave(final EditJobActivity instance, final boolean finishAfterSave)
    {
        return instance.finishAfterSave = finishAfterSave;
    }

    public static boolean setUnchanged(final EditJobActivity instance, final boolean unchanged)
    {
        return instance.isUnchanged = unchanged;
    }

    /**
     * Sets isUnchanged by comparing ten form values with ten record values position by position:
     * number, name, address, city, phone, contact, notes, zip, country and state.
     */
    private void checkUnchanged()
    {
        isUnchanged = true;
        // The country entry is the selected item id as text, which is compared with
        // selectedCountryValue; for example, an initial index of 3 stored as "3" matches a
        // selection whose id is 3.
        String cString = "" + countrySpinner.getSelectedItemId();
        String sString = stateSpinner.getSelectedItem() == null ? null : stateSpinner.getSelectedItem().toString();
        String[] value = new String[]{
                numberField.getText().toString(), nameField.getText().toString(),
                addressField.getText().toString(), cityField.getText().toString(),
                telephoneField.getText().toString(), contactField.getText().toString(),
                billNotesField.getText().toString(), zipField.getText().toString(), cString, sString
        };

        String[] currentValues = new String[]{job.getJob(), job.getJobName(),
                job.getJobAddress(), job.getBillCity(), job.getJobPhone(),
                job.getJobContact(), job.getBillNotes(), job.getJobZip(), selectedCountryValue,
                job.getBillState()
        };

        // For a loaded record, the loop stops at the first value that differs; null form values,
        // such as a state spinner with no selection, are skipped.
        if (job.hasOriginalJob())
        {
            // Checks each textbox for any changes
            for (int i = 0; i < 10 && isUnchanged; i++)
            {
                if (value[i] != null)
                {
                    if (!value[i].equals(currentValues[i]))
                    {
                        isUnchanged = false;
                    }
                }
            }
        }
        else if (isNew)
        {
            // Checks if any value was entered
            for (int i = 0; i < 10; i++)
            {
                if (value[i] != null)
                {
                    if (value[i].length() > 0)
                    {
                        isUnchanged = false;
                    }
                }
            }
        }
    }

    /**
     * Looks up the placement for the screen and field and grants the permission only when its
     * label is "Y", ignoring case; a missing placement means false.
     */
    private boolean hasPermission(final String tableType, final String permission)
    {
        Placement value = PDroidApp.getSessionManager().findByScreenAndField(tableType, permission);
        boolean retVal = true;
        if (value != null && value.getLabel().compareToIgnoreCase("Y") == 0)
        {
            // Granting the permission also turns on locationsEnabled, which changes how
            // fillJobFromFields and checkValidForSave treat a new job.
            locationsEnabled = true;
        }
        else
        {
            retVal = false;
        }
        return retVal;
    }

    private void buildActionMenu()
    {
        Translator translator = new Translator();
        actionMenu = new ActionDialog(this, 1);
        actionMenu.addItem(new ActionMenuItem(MENU_SAVE, translator.translate("00267").equalsIgnoreCase("") ? "Save"
                : translator.translate("00267"), getResources().getDrawable(
                R.drawable.save)));

        if (!isNew) {
            if(LocationRecord.canPerform(LocationRecord.LocationAction.VIEW_LOCATIONS)) {
                actionMenu.addItem(new ActionMenuItem(MENU_LOCATIONS, translator.translate("00271")
                        .equalsIgnoreCase("") ? "Locations" : translator
                        .translate("00271"), getResources().getDrawable(
                        R.drawable.site)));

                actionMenu.addItem(new ActionMenuItem(MENU_ADD_BY_COPY,
                        translator.translate("00273").equalsIgnoreCase("") ? "Add by Copying"
                                : translator.translate("00273"), getResources()
                        .getDrawable(R.drawable.replicate)));

                actionMenu.addItem(new ActionMenuItem(MENU_ADD_LOCATION,
                        translator.translate("00272").equalsIgnoreCase("") ? "Add Location"
                                : translator.translate("00272"), getResources()
                        .getDrawable(R.drawable.plus_blue)));
            }
        }

        actionMenu.addItem(new ActionMenuItem(MENU_SEPARATOR, " ", null));

        actionMenu.addItem(new ActionMenuItem(MENU_LOGOUT, translator
                .translate("00270").equalsIgnoreCase("") ? "Logout"
                : translator.translate("00270"), getResources().getDrawable(
                R.drawable.exit), Color.RED));

        actionMenu.setActionListener(new ActionDialog.ActionListener()
        {
            @Override
            public void onItemClick(ActionDialog dialog, int position, final int actionId)
            {
                switch (actionId)
                {
                    case MENU_ADD_BY_COPY:
                        clickAddLocationSame(null);
                        break;
                    case MENU_ADD_LOCATION:
                        clickAddLocation(null);
                        break;
                    case MENU_LOCATIONS:
                        clickListLocations(null);
                        break;
                    case MENU_SAVE:
                        clickSave(null);
                        break;
                    case MENU_LOGOUT:
                        HeaderLayout header = (HeaderLayout) findViewById(R.id.rmain_menuheader);
                        header.showLogoutPrompt(EditJobActivity.this);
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
     * Builds the action menu on a MenuBuildTask and waits for it with get(), so actionMenu is set
     * before the listener below is attached and before onCreate adds its dismiss listener.
     */
    private void buildActionMenuAsync()
    {
        MenuBuildTask task = new MenuBuildTask(this);
        task.allocateItems(4);
        // The Save item appears only while the save button is visible; disableFields hides that
        // button, so this must run after reloadJob has applied the permission check.
        if(saveButton.getVisibility() == View.VISIBLE)
            task.addItem(MENU_SAVE, R.drawable.ic_ic_save, "Save", "00267");

        // The three location items need locationsEnabled and the BY_LOCATION permission.
        if (locationsEnabled) {
            if(LocationRecord.canPerform(LocationRecord.LocationAction.BY_LOCATION)) {
                task.addItem(MENU_LOCATIONS, R.drawable.ic_ic_domain, "Locations", "00271");
                task.addItem(MENU_ADD_BY_COPY, R.drawable.ic_ic_copy, "Add by Copying", "00273");
                task.addItem(MENU_ADD_LOCATION, R.drawable.ic_ic_add_blue, "Add Location", "00272");
            }
        }

        task.addItemId(MENU_SEPARATOR);
        task.addSeparatorId(MENU_LOGOUT);
        task.execute();
        try
        {
            actionMenu = task.get();
        }
        catch (InterruptedException e1)
        {
            e1.printStackTrace();
        }
        catch (ExecutionException e1)
        {
            e1.printStackTrace();
        }

        actionMenu.setActionListener(new ActionDialog.ActionListener()
        {
            @Override
            public void onItemClick(ActionDialog dialog, int position, final int actionId)
            {
                // Hides the overlay before acting on the item, because some actions leave the
                // screen or open dialogs.
                EditJobActivity.setMenuShown(EditJobActivity.this, false);
                switch(actionId)
                {
                    case MENU_ADD_BY_COPY:
                        clickAddLocationSame(null);
                        break;
                    case MENU_ADD_LOCATION:
                        clickAddLocation(null);
                        break;
                    case MENU_LOCATIONS:
                        clickListLocations(null);
                        break;
                    case MENU_SAVE:
                        clickSave(null);
                        break;
                    case MENU_LOGOUT:
                        HeaderLayout header = (HeaderLayout) findViewById(R.id.rmain_menuheader);
                        header.showLogoutPrompt(EditJobActivity.this);
                        break;

                }
            }
        });
    }

    /**
     * Makes the form read-only and hides the save button; the hidden button also drops Save from
     * the action menu and skips the save prompt in clickBack and clickHome.
     */
    private void disableFields()
    {
        numberField.setEnabled(false);
        nameField.setEnabled(false);
        addressField.setEnabled(false);
        cityField.setEnabled(false);
        telephoneField.setEnabled(false);
        contactField.setEnabled(false);
        billNotesField.setEnabled(false);
        zipField.setEnabled(false);
        countrySpinner.setEnabled(false);
        stateSpinner.setEnabled(false);

        numberField.setEnabled(false);
        nameField.setEnabled(false);
        saveButton.setVisibility(View.GONE);
    }

    /**
     * Must run before reloadJob and setupCountrySpinner, both of which write to the fields and
     * spinners found here.
     */
    private void bindViews()
    {

        if (numberLabel == null)
        {
            numberLabel = (TextView) this
                    .findViewById(R.id.textViewEJNumber);
        }

        if (nameLabel == null)
        {
            nameLabel = (TextView) this
                    .findViewById(R.id.textViewEJName);
        }

        if (addressLabel == null)
        {
            addressLabel = (TextView) this
                    .findViewById(R.id.textViewEJAddress);
        }

        if (cityLabel == null)
        {
            cityLabel = (TextView) this
                    .findViewById(R.id.textViewEJCity);
        }

        if (stateLabel == null)
        {
            stateLabel = (TextView) this
                    .findViewById(R.id.textViewEJState);
        }

        if (telephoneLabel == null)
        {
            telephoneLabel = (TextView) this
                    .findViewById(R.id.textViewEJTelephone);
        }

        if (contactLabel == null)
        {
            contactLabel = (TextView) this
                    .findViewById(R.id.textViewEJContact);
        }

        if (billNotesLabel == null)
        {
            billNotesLabel = (TextView) this
                    .findViewById(R.id.textViewEJBillNotes);
        }

        if (zipLabel == null)
        {
            zipLabel = (TextView) this
                    .findViewById(R.id.textViewEJZip);
        }

        if (menuDisplay == null)
        {
            menuDisplay = (LinearLayout) this
                    .findViewById(R.id.Menu_Display);
        }

        // Each label uses the stored setting text or the given default, followed by a colon.
        numberLabel.setText(CommonHelper.getSettingOrDefault("00173", "Number") + ":");
        nameLabel.setText(CommonHelper.getSettingOrDefault("00126", "Name") + ":");
        addressLabel.setText(CommonHelper.getSettingOrDefault("00127", "Address") + ":");
        cityLabel.setText(CommonHelper.getSettingOrDefault("00241", "City") + ":");
        stateLabel.setText(CommonHelper.getSettingOrDefault("00232", "State") + ":");
        telephoneLabel.setText(CommonHelper.getSettingOrDefault("00189", "Telephone") + ":");
        contactLabel.setText(CommonHelper.getSettingOrDefault("00229", "Contact") + ":");
        billNotesLabel.setText(CommonHelper.getSettingOrDefault("00182", "Notesn") + ":");
        zipLabel.setText(CommonHelper.getSettingOrDefault("00231", "Zip") + ":");

        if (numberField == null)
        {
            numberField = (EditText) this
                    .findViewById(R.id.editTextEJNumber);
        }

        if (nameField == null)
        {
            nameField = (EditText) this
                    .findViewById(R.id.editTextEJName);
        }

        if (addressField == null)
        {
            addressField = (EditText) this
                    .findViewById(R.id.editTextEJAddress);
        }

        if (cityField == null)
        {
            cityField = (EditText) this
                    .findViewById(R.id.editTextEJCity);
        }

        if (telephoneField == null)
        {
            telephoneField = (EditText) this
                    .findViewById(R.id.editTextEJTelephone);
        }

        if (contactField == null)
        {
            contactField = (EditText) this
                    .findViewById(R.id.editTextEJContact);
        }

        if (billNotesField == null)
        {
            billNotesField = (EditText) this
                    .findViewById(R.id.editTextEJBillNotes);
        }

        if (zipField == null)
        {
            zipField = (EditText) this
                    .findViewById(R.id.editTextEJZip);
        }

        if( countrySpinner == null)
        {
            countrySpinner = (Spinner) this.findViewById(R.id.spinnerEJCountry);
        }

        if (stateSpinner == null)
        {
            stateSpinner = (Spinner) this.findViewById(R.id.spinnerEJState);
        }

        if (listLocationsButton == null)
        {
            listLocationsButton = (ImageView) this
                    .findViewById(R.id.imgBtnEJListLocations);
        }

        if (addLocationButton == null)
        {
            addLocationButton = (ImageView) this
                    .findViewById(R.id.imgBtnEJAddLocation);
        }

        if (addLocationSameButton == null)
        {
            addLocationSameButton = (ImageView) this
                    .findViewById(R.id.imgBtnEJAddLocationSame);
        }

        if (saveButton == null)
            saveButton = (ImageView) this
                    .findViewById(R.id.imgBtnEJSave);

        HeaderLayout header = (HeaderLayout) findViewById(R.id.rmain_menuheader);
        // The click handler fetches actionMenu at click time, so it shows the menu that
        // buildActionMenuAsync assigns later in onCreate.
        header.getMenu().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                EditJobActivity.setMenuShown(EditJobActivity.this, true);
                EditJobActivity.getActionMenu(EditJobActivity.this).show(v);
            }
        });

        adjustControlsHeight();
    }

    /**
     * Builds a candidate as "C" plus the last two characters of the encoded user, then MMdd, then
     * milliseconds as SSS; for example, user "0457" on 9 March at 42 ms gives "C570309042".
     */
    private String generateJobNumber()
    {
        DateFormat format = new SimpleDateFormat("MMdd");
        DateFormat format1 = new SimpleDateFormat("SSS");
        String empId = PDroidApp.getSettings().getEncodedUserOn();

        boolean exists = true;
        String jobNumber = "";
        do
        {
            // Take the time on each pass so a taken number yields a new one
            Date now = new Date();
            String month = format.format(now);
            String second = format1.format(now);
            if (empId.length() > 2)
            {
                empId = empId.substring(empId.length() - 2);
            }
            jobNumber = "C" + empId + month + second;
            if (jobNumber.length() > 10)
            {
                jobNumber = jobNumber.substring(0, 9);
            }
            exists = JobRecord.jobExists(jobNumber);
        } while (exists);

        return jobNumber;
    }

    /**
     * Unregisters this screen before launching the default one, and keeps the progress dialog so
     * onPause can dismiss it.
     */
    private void goBackToPrevious()
    {
        PDroidApp.unregisterActivity(this);
        ActivitySwitcher.launchDefault();
        progressDialog = ActivitySwitcher.showProgress();
    }

    /**
     * Same sequence as goBackToPrevious, but the target is the landing screen.
     */
    private void goToLanding()
    {
        PDroidApp.unregisterActivity(this);
        ActivitySwitcher.launch(LandingNewActivity.class);
        progressDialog = ActivitySwitcher.showProgress();
    }

    /**
     * hasPermission runs before the isNew test, so it is evaluated, and can enable locations, even
     * for new jobs; the fields are disabled only for existing jobs that lack the permission.
     */
    private void disableIfNoPermission()
    {
        if (!hasPermission("All", "EditCusts")
                && !isNew)
        {
            disableFields();
        }
    }

    /**
     * For a saved job whose bill state resolves to a province, selects that province's country and
     * loads its states; otherwise selects the last country in the list.
     */
    private void setupCountrySpinner()
    {
        ProvinceLookup lookup = new ProvinceLookup();
        String[][] list;
        int countryIndex = -1;
        if (!jobNum.equals("-1"))
        {
            String provinceId = lookup.lookupProvinceId(job.getBillState());
            if (provinceId != null && provinceId.length() > 0)
            {
                list = lookup.listCountries();
                // The same country id is used both to find the spinner position and to point the
                // lookup at that country before its provinces are loaded.
                countryIndex = lookup.findPosition(lookup.lookupCountryId(initialCountryIndex, provinceId), 0);
                lookup.setCountryId(lookup.lookupCountryId(initialCountryIndex, provinceId));
                setStates(lookup.listProvincesOfCountry());
            }
            else
            {
                list = lookup.listCountries();
                // With no known province, the default is the last row; for example, three
                // countries give index 2, and the country listener treats that last item as having
                // no states.
                countryIndex = list != null ? list.length - 1 : -1;
            }
        }
        else
        {
            list = lookup.listCountries();
            countryIndex = list != null ? list.length - 1 : -1;
        }

        if (list != null)
        {
            countryCodes = new String[list.length];
            countryLabels = new String[list.length];
            for (int i = 0; i < list.length; i++)
            {
                countryCodes[i] = list[i][0];
                countryLabels[i] = list[i][1];
            }
            TallSpinnerAdapter adapter = new TallSpinnerAdapter(
                    PDroidApp.getAppContext(), R.layout.tall_spinner_layout,
                    countryCodes, countryLabels);
            // Recorded so checkUnchanged can tell whether the user changed the country.
            selectedCountryValue = "" + countryIndex;
            countrySpinner.setAdapter(adapter);
            // The listener registered in onCreate just before this call reacts to this selection
            // and reloads the state list.
            countrySpinner.setSelection(countryIndex, true);
        }
    }

    /**
     * Called from onCreate and again after each successful save, once jobNum holds the saved
     * number.
     */
    private void reloadJob()
    {
        job = new JobRecord(jobNum);
        if (job.hasOriginalJob())
        {
            numberField.setText(job.getJob());
            nameField.setText(job.getJobName());
            addressField.setText(job.getJobAddress());
            cityField.setText(job.getBillCity());
            telephoneField.setText(job.getJobPhone());
            contactField.setText(job.getJobContact());
            billNotesField.setText(job.getBillNotes());
            zipField.setText(job.getJobZip());
            // Number and name stay editable only if isNew was true before the record's own flag is
            // read below.
            numberField.setEnabled(isNew);
            nameField.setEnabled(isNew);
            selectState(job.getBillState());
            // The record's "Y" flag keeps it treated as new and also enables location actions.
            if (job.getNew().compareToIgnoreCase("Y") == 0)
            {
                isNew = true;
                locationsEnabled = true;
            }
            else
            {
                isNew = false;
            }
            // Runs after isNew is updated, so only records not flagged new can be made read-only.
            disableIfNoPermission();
        }
        else
        {
            //Assign a new job number
            numberField.setText(generateJobNumber());
            nameField.setText("");
            addressField.setText("");
            cityField.setText("");
            telephoneField.setText("");
            contactField.setText("");
            billNotesField.setText("");
            zipField.setText("");
        }

        // Each location button is shown or hidden by its own LocationRecord permission.
        listLocationsButton.setVisibility(LocationRecord.canPerform(LocationRecord.LocationAction.BY_FINDLOCATION) ? View.VISIBLE : View.GONE);
        addLocationButton.setVisibility(LocationRecord.canPerform(LocationRecord.LocationAction.BY_NEWLOCATION) ? View.VISIBLE : View.GONE);
        addLocationSameButton.setVisibility(!LocationRecord.canPerform(LocationRecord.LocationAction.BY_NEWLOCATION) ? View.GONE : View.VISIBLE);
    }

    /**
     * Copies the form into job and returns false on any exception, which keeps clickSave from
     * starting the save task.
     */
    private boolean fillJobFromFields()
    {
        try
        {
            // The choice between loading jobNum and starting a blank record matches the
            // insert-or-save rule in checkValidForSave.
            if (!isNew || locationsEnabled)
            {
                job = new JobRecord(jobNum);
            }
            else
            {
                job = new JobRecord();
            }
            job.setJob(numberField.getText().toString());
            job.setJobName(nameField.getText().toString());
            job.setJobAddress(addressField.getText().toString());
            job.setBillCity(cityField.getText().toString());
            job.setJobPhone(telephoneField.getText().toString());
            job.setJobContact(contactField.getText().toString());
            job.setBillNotes(billNotesField.getText().toString());
            job.setJobZip(zipField.getText().toString());
            // The state code is taken from stateCodes only when a position is selected and
            // selectedState is set; otherwise the bill state is cleared.
            if((stateSpinner.getSelectedItemPosition() != android.widget.AdapterView.INVALID_POSITION) && selectedState != null)
            {
                job.setBillState(stateCodes[stateSpinner.getSelectedItemPosition()]);
            }
            else
            {
                job.setBillState(null);
            }

            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Only the first column of each row is used, as both the codes and the labels of the state
     * spinner.
     */
    private void setStates(String[][] list)
    {
        String province = job.getBillState();
        if (list != null)
        {
            stateCodes = new String[list.length];
            stateCodes = new String[list.length];
            for (int i = 0; i < list.length; i++)
            {
                stateCodes[i] = list[i][0];
            }
            TallSpinnerAdapter adapter = new TallSpinnerAdapter(
                    PDroidApp.getAppContext(), R.layout.tall_spinner_layout,
                    stateCodes, stateCodes);
            stateSpinner.setClickable(true);
            stateSpinner.setAdapter(adapter);

            // A job with no bill state takes the first listed state, and that value is written
            // into the record.
            if (job.getBillState() == null)
            {
                job.setBillState(stateSpinner.getItemAtPosition(0).toString());
                province = job.getBillState();
            }
            selectState(province);
        }
        else
        {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    this, R.array.empty_array,
                    android.R.layout.simple_spinner_item);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            stateSpinner.setClickable(false);
            stateSpinner.setAdapter(adapter);
            stateSpinner.setSelection(0);
        }
    }

    /**
     * Expects checkUnchanged to have just run, as clickBack and clickHome ensure.
     */
    private void confirmSaveBeforeLeaving()
    {
        if (!isUnchanged)
        {
            String header = "";
            String message = "";


            message = CommonHelper.getSettingOrDefault("00499", "Your data has not been saved. Do you want to save now?");

            MessageDialog dialog = new MessageDialog(this, header, message);
            dialog.setPositiveButton(CommonHelper.getSettingOrDefault("00110","Yes"),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Leaving is left to the save task's OK handler, which checks
                            // finishAfterSave; a failed save keeps the user on the form.
                            setFinishAfterSave(EditJobActivity.this, true);
                            clickSave(null);
                        }
                    });
            dialog.setNegativeButton(CommonHelper.getSettingOrDefault("00222", "No"),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            // Discarding marks the form unchanged and leaves straight away, to
                            // home or back depending on goHome.
                            setUnchanged(EditJobActivity.this, true);
                            if(EditJobActivity.isGoingHome(EditJobActivity.this))
                                EditJobActivity.goHome(EditJobActivity.this);
                            else
                                EditJobActivity.goBack(EditJobActivity.this);
                        }
                    });

            alertDialog = dialog.getDialog();
            alertDialog.show();
        }
        else
        {
            if (goHome)
            {
                goToLanding();
            }
            else
            {
                goBackToPrevious();
            }
        }
    }

    /**
     * Runs on the SaveJobTask background thread; a new job without locations is inserted, and
     * anything else goes through save.
     */
    private boolean checkValidForSave()
    {
        if(isNew && !locationsEnabled)
        {
            return job.insert();
        }
        else
        {
            return job.save();
        }
    }

    /**
     * Matches case-insensitively and selects the first match, storing the spinner's item text in
     * selectedState; with no match, the selection and selectedState stay as they were.
     */
    private void selectState(String state)
    {
        if (state == null)
        {
            setStates(null);
        }
        else if (stateCodes != null)
        {
            for (int i = 0; i < stateCodes.length; i++)
            {
                if (stateCodes[i].equalsIgnoreCase(state))
                {
                    stateSpinner.setSelection(i, true);
                    selectedState = stateSpinner.getSelectedItem().toString();
                    break;
                }
            }
        }
    }

    /**
     * Locks orientation while the dialog is up and stores the lock id, so the OK handler can
     * unlock it and, if asked, go back through clickBack.
     */
    private void showMessage(String message, final boolean backOnClose)
    {
        dialogId = CommonHelper.lockOrientation(EditJobActivity.this, true, 0);

        String header = "";
        MessageDialog dialog = new MessageDialog(this, header, message);
        dialog.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
                arg0.dismiss();
                CommonHelper.lockOrientation(EditJobActivity.this, false, getDialogId(EditJobActivity.this));
                if (backOnClose)
                {
                    clickBack(null);
                }
            }
        });
        dialog.show();
    }

    /**
     * The overlay is shown while the action menu is open and hidden when an item is picked or the
     * menu is dismissed.
     */
    private void setMenuVisible(final boolean visible)
    {
        if(visible)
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
     * Walks the tree depth first, clearing each background's callback so the drawables stop
     * referring to their views; each group's children are released before the group is emptied.
     */
    private void releaseViews(View view)
    {
        if(view.getBackground() != null)
            view.getBackground().setCallback(null);

        if (view instanceof ViewGroup)
        {
            for( int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                releaseViews(((ViewGroup)view).getChildAt(i));

            // Any exception from removeAllViews is ignored so teardown in onDestroy continues.
            try
            {
                ((ViewGroup) view).removeAllViews();
            }
            catch (Exception e){}
        }
    }

    /**
     * Checks number, name, address, telephone and contact in that order and reports only the first
     * blank one, focusing it; city, zip and notes may be empty.
     */
    private boolean validateFields()
    {
        Translator translator = new Translator();
        boolean result;
        String errorMessage = translator.translate("00215").equalsIgnoreCase("") ? "Error: Cannot not be blank."
                : translator.translate("00215");
        if (numberField.getText().toString().trim()
                .equalsIgnoreCase(""))
        {
            result = false;
            numberField.requestFocus();
            // For example, a blank name produces the error text followed by " (Name)", or by the
            // translated label when translate returns something.
            errorMessage += "("
                    + (translator.translate("00173")
                    .equalsIgnoreCase("") ? "Number" : translator
                    .translate("00173")) + ")";
        }
        else if (nameField.getText().toString().trim()
                .equalsIgnoreCase(""))
        {
            result = false;
            nameField.requestFocus();
            errorMessage += " ("
                    + (translator.translate("00126")
                    .equalsIgnoreCase("") ? "Name" : translator
                    .translate("00126")) + ")";
        }
        else if (addressField.getText().toString().trim()
                .equalsIgnoreCase(""))
        {
            result = false;
            addressField.requestFocus();
            errorMessage += " ("
                    + (translator.translate("00127")
                    .equalsIgnoreCase("") ? "Address" : translator
                    .translate("00127")) + ")";
        }
        else if (telephoneField.getText().toString().trim()
                .equalsIgnoreCase(""))
        {
            result = false;
            telephoneField.requestFocus();
            errorMessage += " ("
                    + (translator.translate("00189")
                    .equalsIgnoreCase("") ? "Telephone" : translator
                    .translate("00189")) + ")";
        }
        else if (contactField.getText().toString().trim()
                .equalsIgnoreCase(""))
        {
            result = false;
            contactField.requestFocus();
            errorMessage += " ("
                    + (translator.translate("00229")
                    .equalsIgnoreCase("") ? "Contact" : translator
                    .translate("00229")) + ")";
        }
        else if (isNew && JobRecord.jobExists(numberField.getText().toString().trim()) && !locationsEnabled)
        {
            result = false;
            numberField.requestFocus();
            errorMessage = (translator
                    .translate("00118")
                    .equalsIgnoreCase("") ? "Error: Already exists."
                    : translator.translate("00118"))
                    + "("
                    + (translator.translate("00173").equalsIgnoreCase("") ? "Number"
                    : translator.translate("00173")) + ")";
        }
        else
        {
            result = true;
        }
        if (!result)
        {
            showMessage(errorMessage, false);
        }
        return result;
    }

    /**
     * Runs after a successful save that did not finish the screen; by then jobNum holds the saved
     * number, so the chosen click handler continues instead of saving again.
     */
    private void performPendingAction()
    {
        if(addLocationSamePending)
            clickAddLocationSame(null);
        else if(listLocationsPending )
            clickListLocations(null);
        else if(addLocationPending)
            clickAddLocation(null);
    }

    /**
     * Click Events
     */
    public void clickAddLocation(View view)
    {
        // Save then goto add location
        if (isNew && jobNum == "-1")
        {
            addLocationPending = true;
            clickSave(null);
            return;
        }

            // Unregisters before launching, like the other navigation paths, and passes the
            // location request under "editLocObj".
            PDroidApp.unregisterActivity(this);
            EditLocation locObj;
            if (jobNum.trim().compareToIgnoreCase("") == 0)
            {
                locObj = new EditLocation("", jobNum, true, true);
            }
            else
            {
                locObj = new EditLocation("", jobNum, true, true);
            }
            extras.clear();
            extras.put("editLocObj", locObj);
            ActivitySwitcher.launchWithExtras(EditLocationActivity.class, extras);
            progressDialog = ActivitySwitcher.showProgress();

    }

    public void clickAddLocationSame(View view)
    {
        // Save then goto add location
        if (isNew && jobNum == "-1")
        {
            addLocationSamePending = true;
            clickSave(null);
            return;
        }

        // This action validates the form before leaving, unlike clickAddLocation and
        // clickListLocations.
        if (!validateFields())
        {
            return;
        }

        PDroidApp.unregisterActivity(this);
        EditLocation locObj;
        // For a job that already has a number, the five-argument EditLocation is created with one
        // more true flag.
        if (jobNum.trim().compareToIgnoreCase("") != 0)
        {
            locObj = new EditLocation("", jobNum, true, true, true);
        }
        else
        {
            locObj = new EditLocation("", jobNum, true, true);
        }
        extras.clear();
        extras.put("editLocObj", locObj);
        ActivitySwitcher.launchWithExtras(EditLocationActivity.class, extras);
        progressDialog = ActivitySwitcher.showProgress();
    }

    public void clickBack(View view)
    {
        // Asks about saving only while the save button is visible and the "BackSaveW" placement is
        // "y"; otherwise it goes back at once.
        boolean saveBeforeBack = false;
        Placement value = null;
        if(saveButton.getVisibility() == View.VISIBLE)
            value = PDroidApp.getSessionManager().findByScreenAndField("All", "BackSaveW");
        if (value != null && value.getLabel().compareToIgnoreCase("y") == 0)
        {
            saveBeforeBack = true;
        }

        if (saveBeforeBack)
        {
            checkUnchanged();
            confirmSaveBeforeLeaving();
        }
        else
        {
            goBackToPrevious();
        }
    }

    public void clickHome(View view)
    {
        // Set before the prompt so every later leave path, including the post-save OK handler,
        // goes to the landing screen.
        goHome = true;
        boolean saveBeforeBack = false;
        Placement value = null;
        if(saveButton.getVisibility() == View.VISIBLE)
            value = PDroidApp.getSessionManager().findByScreenAndField("All", "BackSaveW");
        if (value != null && value.getLabel().compareToIgnoreCase("y") == 0)
        {
            saveBeforeBack = true;
        }
        if (saveBeforeBack)
        {
            checkUnchanged();
            confirmSaveBeforeLeaving();
        }
        else
        {
            goToLanding();
        }
    }

    /**
     * Passes the job number under "jobNum" to the locations list.
     */
    public void clickListLocations(View view)
    {
        // Save then goto list locations
        if (isNew && jobNum == "-1")
        {
            listLocationsPending = true;
            clickSave(null);
            return;
        }

            PDroidApp.unregisterActivity(this);
            extras.clear();
            extras.put("jobNum", jobNum);
            ActivitySwitcher.launchWithExtras(ViewLocationsActivity.class, extras);
            progressDialog = ActivitySwitcher.showProgress();

    }

    public void clickSave(View view)
    {
        // When reached from the leave prompt's Yes button, this closes that prompt before any
        // validation message appears.
        if (alertDialog != null && alertDialog.isShowing())
        {
            alertDialog.dismiss();
        }

            // The form is copied into job only after validation passes, and the task starts only
            // if the copy succeeded.
            if (validateFields() && fillJobFromFields())
            {
                SaveJobTask task = new SaveJobTask();
                task.execute();
            }
    }

    /**
     * Shows the app name from settings, in upper case, in its own text view and leaves the action
     * bar title empty.
     */
    public void setupToolbar()
    {
        this.setSupportActionBar((Toolbar)findViewById(R.id.atoolbar));
        androidx.appcompat.app.ActionBar supportActionBar = this.getSupportActionBar();
        if(supportActionBar != null)
            supportActionBar.setTitle("");
        TextView appNameText = (TextView)findViewById(R.id.txtAppName);

        if(appNameText != null)
            appNameText.setText(CommonHelper.getSettingOrDefault("00388", "Cust").toUpperCase());
    }

    /**
     * Holds the save flow; onPreExecute and onPostExecute run on the UI thread around
     * doInBackground.
     */
    public class SaveJobTask extends AsyncTask<String, Void, OperationResult>
    {
        /**
         * This dialog is separate from the activity's progressDialog field, so onPause does not
         * dismiss it.
         */
        private ProgressDialog progressDialog;

        @Override
        public OperationResult doInBackground(String... params)
        {
            Translator translator = new Translator();
            OperationResult result = new OperationResult(true, "");

            // The save happens inside this call; a false result becomes a failure message shown by
            // onPostExecute.
            if (!isValidForSave(EditJobActivity.this))
            {
                return new OperationResult(false, translator.translate("00214")
                        .equalsIgnoreCase("") ? "Cannot save, please try again."
                        : translator.translate("00214"));
            }

            return result;
        }

        @Override
        public void onPostExecute(OperationResult result)
        {
            progressDialog.dismiss();
            // Releases the lock taken in onPreExecute, then locks again while the result dialog is
            // shown.
            CommonHelper.lockOrientation(EditJobActivity.this, false, getDialogId(EditJobActivity.this));
            if (!result.isSuccess())
            {
                setDialogId(EditJobActivity.this, CommonHelper.lockOrientation(EditJobActivity.this, true, 0));
                MessageDialog dialog = new MessageDialog(EditJobActivity.this, "", result.getMessage());
                dialog.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        arg0.dismiss();
                        CommonHelper.lockOrientation(EditJobActivity.this, false, getDialogId(EditJobActivity.this));
                    }
                });
                dialog.show();
            }
            else
            {
                setDialogId(EditJobActivity.this, CommonHelper.lockOrientation(EditJobActivity.this, true, 0));
                MessageDialog dialog = new MessageDialog(EditJobActivity.this, "", CommonHelper.getSettingOrDefault("00497", "Successfully saved!"));
                dialog.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        arg0.dismiss();
                        if (finishAfterSave)
                        {
                            if (isGoingHome(EditJobActivity.this))
                                goHome(EditJobActivity.this);
                            else
                                goBack(EditJobActivity.this);
                            return;
                        }
                        // Adopts the saved number as jobNum and reloads, so the form now shows the
                        // stored record, and then runs any waiting location action.
                        setJobNum(EditJobActivity.this, getNumberField(EditJobActivity.this).getText().toString());
                        reloadJobFromActivity(EditJobActivity.this);
                        performPendingActionFor(EditJobActivity.this);
                    }
                });
                dialog.show();
            }
        }

        @Override
        public void onPreExecute()
        {
            Translator translator = new Translator();
            // Orientation stays locked for the whole save, and the progress dialog cannot be
            // cancelled.
            setDialogId(EditJobActivity.this, CommonHelper.lockOrientation(EditJobActivity.this, true, 0));
            progressDialog = new ProgressDialog(EditJobActivity.this);
            progressDialog.setMessage((translator
                    .translate("00213").equalsIgnoreCase("") ? "Saving, please wait..."
                    : translator.translate("00213")));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /*
     * Logic begins here
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Closes the action menu whenever a configuration change is delivered to this activity
        // instead of recreating it.
        actionMenu.dismiss();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nd_edit_job);
        this.setupToolbar();
        // Created before any click can reach the location launches, which clear and reuse it.
        extras = new HashMap<>();
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        PDroidApp.registerActivity(this);

        // Handles extra parameters
        Bundle bundle = this.getIntent().getExtras();
        // A "new" extra that is true marks an unsaved job with "-1"; otherwise jobNum comes from
        // "id", falling back to "jobNum", and it stays empty if neither is present.
        isNew = false;
        //Handles new jobs
        if (bundle != null && bundle.containsKey("new") && bundle.getBoolean("new"))
        {
            jobNum = "-1";
            isNew = true;
        }

        //Handles existing jobs (job num specified)
        if (!isNew && (bundle != null && bundle.containsKey("id") && (jobNum = bundle.getString("id")) != null
                || bundle != null   && bundle.containsKey("jobNum") && (jobNum = bundle.getString("jobNum")) != null))
        {
            //NO-OP
        }

        // Order matters: the views must exist before reloadJob fills them, and reloadJob must run
        // before the menu build checks the save button and locationsEnabled.
        bindViews();
        reloadJob();
        buildActionMenuAsync();
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            // One lookup per listener, kept across selections, is pointed at the chosen country
            // each time before its provinces are listed.
            public ProvinceLookup provinceLookup = new ProvinceLookup();

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id)
            {
                String country = null;
                // selectedState is cleared first; selecting the last item, which has no states,
                // leaves it null.
                EditJobActivity.setSelectedState(EditJobActivity.this, null);
                if (id != arg0.getItemIdAtPosition(arg0.getCount() - 1))
                {
                    // Reads the country spinner's selected code through getStateSpinner and stores
                    // it in selectedState, where it stays until selectStateFor below finds a
                    // matching state.
                    String state = EditJobActivity.getStateSpinner(EditJobActivity.this).getSelectedItem().toString().trim();
                    EditJobActivity.setSelectedState(EditJobActivity.this, state);
                    country = EditJobActivity.getSelectedState(EditJobActivity.this).trim();
                }

                if (country != null && !StringUtils.isEmpty(country))
                {
                    provinceLookup.setCountryId(
                            provinceLookup.lookupCountryId(
                                    EditJobActivity.getSelectedCountryIndex(EditJobActivity.this),
                                    EditJobActivity.getSelectedState(EditJobActivity.this)));
                    EditJobActivity.setStatesFor(EditJobActivity.this, provinceLookup.listProvincesOfCountry());
                    // After the new state list loads, the record's bill state is selected again if
                    // that country lists it.
                    EditJobActivity.selectStateFor(EditJobActivity.this, EditJobActivity.getJob(EditJobActivity.this).getBillState());
                }
                else
                {
                    // A null country id makes listProvincesOfCountry supply the list for the case
                    // with no country.
                    provinceLookup.setCountryId(null);
                    EditJobActivity.setStatesFor(EditJobActivity.this, provinceLookup.listProvincesOfCountry());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        // Runs after the listener is attached so the initial selection also loads the matching
        // states.
        setupCountrySpinner();

        // Attached here because actionMenu is only assigned once buildActionMenuAsync has
        // returned.
        actionMenu.setDismissListener(new ActionDialog.DismissListener() {

            @Override
            public void onDismiss() {
                EditJobActivity.setMenuShown(EditJobActivity.this, false);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases drawable callbacks and child views under the root layout after the activity is
        // torn down.
        releaseViews(this.findViewById(R.id.EJLinearLayout));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Prevents the back key from exiting the activity
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (progressDialog != null)
        {
            // Dismisses the navigation progress dialog so it does not outlive the screen.
            progressDialog.dismiss();
        }
        ActivitySwitcher.reset();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registers this screen with the switcher on every resume, before asking it to reload.
        ActivitySwitcher.init(this, NavigationHistory.Screen.EDIT_JOB);
        ActivitySwitcher.reloadScreen();
    }

    /**
     * Called from bindViews during onCreate, before the first layout pass, so changing the
     * existing params object in place takes effect when layout runs.
     */
    public void adjustControlsHeight()
    {
        if (CommonHelper.isTablet(EditJobActivity.this))
        {
            RelativeLayout menu = (RelativeLayout) findViewById(R.id.LayoutEJControls);
            ViewGroup.LayoutParams params = menu.getLayoutParams();
            params.height = CommonHelper.dpToPx(60);
        }
    }
}
