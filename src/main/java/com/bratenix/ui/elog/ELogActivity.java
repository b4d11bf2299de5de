/*
 * Runs the electronic check-in form: it collects a main patron, up to four extra patrons, party
 * size, phone and location, stores each entry as a CheckInRecord and then sends it to the server.
 * Two transfer paths exist, and a session setting picks one: the RepairPresenter held in
 * onlineTransfer or the SyncController held in offlineTransfer. Both report back through their
 * listener methods, which drive the same overlay, progress text, form reset and post-logout
 * navigation. The chosen dialing code and country are kept in PrefsStore and restored when labels
 * are filled. A main-thread handler keeps the on-screen clock ticking until the activity is
 * destroyed.
 */
package com.bratenix.ui.elog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.LoginActivity;

import app.auth.OperationResult;
import app.auth.PrefsStore;
import app.asset.CheckInRecord;
import app.asset.CommonHelper;
import app.asset.Translator;
import app.sync2.SyncController;
import app.sync3.SyncPresenter;
import app.ui.SyncActions;
import app.ui.list.TallSpinnerAdapter;
import app.ui.repair.RepairPresenter;
import app.exec.impl.ThreadPoolTaskExecutor;
import handler.MainThreadExecutor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ELogActivity extends AppCompatActivity implements RepairPresenter.RepairView, SyncController.SyncListener {
    private static final String PREFS_NAME = "ElogActivityPrefs";
    /**
     * Preference keys for the chosen country label and its dialing code; both are written on every
     * spinner selection and read back in populateLabels.
     */
    private static final String PREF_PHONE_COUNTRY = "phoneCountry";
    private static final String PREF_PHONE_CODE = "phoneCode";
    private LinearLayout dataTransferOverlay;
    private ProgressBar dataTransferProgress;
    private TextView dataTransferText;
    private Spinner countrySpinner;
    /**
     * Entry that is being saved or sent; null means the next check-in inserts a new record,
     * non-null means it updates this record by its id, and resetForm clears it.
     */
    private CheckInRecord pendingEntry;
    /**
     * Value returned by CommonHelper.lockOrientation in onCreate and passed to the SyncController.
     */
    private int sessionId;
    private RepairPresenter onlineTransfer;
    private SyncController offlineTransfer;
    private PrefsStore prefs;
    private String[] countryNames;
    private String[] countryCodes;
    /**
     * Dialing code currently at the front of the phone field; applyPhonePrefix compares against
     * it, so it must be updated only after that call.
     */
    private String phonePrefix;
    /**
     * Set in populateLabels from the "NoASP" session field; true routes check-ins and logout
     * through onlineTransfer, false through offlineTransfer.
     */
    private boolean noAspFlag = false;
    /**
     * Set only by clickLogout; the finish callbacks check it so that a completed send-all also
     * returns to the login screen.
     */
    private boolean logoutRequested = false;
    private ImageView logoImage = null;
    private TextView addressText = null;
    private TextView titleText = null;
    private TextView addPatronText = null;
    private TextView dateText = null;
    private TextView copyrightText = null;
    private EditText patronNameInput = null;
    private EditText peopleCountInput = null;
    private EditText phoneInput = null;
    private EditText locationInput = null;
    private EditText patron2Input = null;
    private EditText patron3Input = null;
    private EditText patron4Input = null;
    private EditText patron5Input = null;
    private Button checkInButton = null;
    private ImageView addPatronButton = null;
    private ImageButton logoutButton = null;
    private LinearLayout addPatronView = null;
    /**
     * Number of extra patron fields shown, from 0 to 4; clickAddPatron raises it and resetForm
     * sets it back to 0.
     */
    private int extraPatronCount = 0;
    /**
     * Bound to the main looper so the clock runnable can touch views; onDestroy clears its queue,
     * which ends the repeating tick.
     */
    private final Handler clockHandler = new Handler(Looper.getMainLooper());

    /**
     * The store is created lazily here and in readPref, so either may be called first.
     */
    private void savePref(String key, String value) {
        if (this.prefs == null) {
            this.prefs = new PrefsStore(PREFS_NAME);
        }
        this.prefs.setPref(key, value);
    }

    private String readPref(String key) {
        if (this.prefs == null) {
            this.prefs = new PrefsStore(PREFS_NAME);
        }
        return this.prefs.getPref(key);
    }

    // Replaces the previous country prefix in the phone field with the new one
    private void applyPhonePrefix(String val) {
        // When the old prefix is non-empty, differs from the new one and starts the number, it is
        // cut off, and then the new prefix is added unless the number already starts with it; for
        // example old "44", new "61" and field "44123" become "123" and then "61123". An empty new
        // prefix only strips the old one.
        String phnPrefix = val;
        String phnNum = this.phoneInput.getText().toString();
        if (!this.phonePrefix.equals(phnPrefix) && !this.phonePrefix.equals("") && phnNum.startsWith(this.phonePrefix)) {
            if (phnPrefix.equals("")) {
                phnNum = phnNum.substring(this.phonePrefix.length());
            } else {
                phnNum = phnNum.substring(this.phonePrefix.length(), phnNum.length());
            }
        }
        if (!phnPrefix.equals("") && !phnNum.startsWith(phnPrefix)) {
            TextView textView = this.phoneInput;
            textView.setText(phnPrefix + phnNum);
            return;
        }
        this.phoneInput.setText(phnNum);
    }

    /**
     * Each view is looked up only while its field is still null, so repeated calls reuse the same
     * references; the logo bitmap is loaded only on that first lookup.
     */
    private void bindViews() {
        if (this.logoutButton == null) {
            this.logoutButton = (ImageButton) findViewById(R.id.btnLogout);
        }
        if (this.logoImage == null) {
            this.logoImage = (ImageView) findViewById(R.id.imgLogo);
            Bitmap bmp = CommonHelper.loadLogoBitmap(getApplicationContext());
            this.logoImage.setImageBitmap(bmp);
        }
        if (this.addressText == null) {
            this.addressText = (TextView) findViewById(R.id.textAddress);
        }
        if (this.titleText == null) {
            this.titleText = (TextView) findViewById(R.id.textTitle);
        }
        if (this.patronNameInput == null) {
            this.patronNameInput = (EditText) findViewById(R.id.txtPatron);
        }
        if (this.peopleCountInput == null) {
            this.peopleCountInput = (EditText) findViewById(R.id.txtPeople);
        }
        if (this.phoneInput == null) {
            this.phoneInput = (EditText) findViewById(R.id.txtPhone);
        }
        if (this.locationInput == null) {
            this.locationInput = (EditText) findViewById(R.id.txtLocation);
        }
        if (this.addPatronView == null) {
            this.addPatronView = (LinearLayout) findViewById(R.id.viewAddPatron);
        }
        if (this.addPatronButton == null) {
            this.addPatronButton = (ImageView) findViewById(R.id.btnAddPatron);
        }
        if (this.addPatronText == null) {
            this.addPatronText = (TextView) findViewById(R.id.textAddPatron);
        }
        if (this.patron2Input == null) {
            this.patron2Input = (EditText) findViewById(R.id.txtPatron2);
        }
        if (this.patron3Input == null) {
            this.patron3Input = (EditText) findViewById(R.id.txtPatron3);
        }
        if (this.patron4Input == null) {
            this.patron4Input = (EditText) findViewById(R.id.txtPatron4);
        }
        if (this.patron5Input == null) {
            this.patron5Input = (EditText) findViewById(R.id.txtPatron5);
        }
        if (this.checkInButton == null) {
            this.checkInButton = (Button) findViewById(R.id.btnCheckIn);
        }
        if (this.dateText == null) {
            this.dateText = (TextView) findViewById(R.id.textDate);
        }
        if (this.copyrightText == null) {
            this.copyrightText = (TextView) findViewById(R.id.textCopyright);
        }
        if (this.dataTransferOverlay == null) {
            this.dataTransferOverlay = (LinearLayout) findViewById(R.id.LL_DataTransferOverlay);
        }
        if (this.dataTransferProgress == null) {
            this.dataTransferProgress = (ProgressBar) findViewById(R.id.pbDataTransfer);
        }
        if (this.dataTransferText == null) {
            this.dataTransferText = (TextView) findViewById(R.id.tvDataTransfer);
        }
        if (this.countrySpinner == null) {
            this.countrySpinner = (Spinner) findViewById(R.id.spnCountry);
            this.countrySpinner.setPrompt(CommonHelper.getSettingOrDefault("00625", "Select Country Code"));
        }
        // The listener is registered here, before populateLabels sets the adapter, so the restored
        // selection there is handled like a user pick.
        this.countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int arg2, long arg3) {
                // Index 0 is the prompt row; a real country updates the phone field first and only
                // then stores the new code, because applyPhonePrefix still needs the old one.
                // "Other" has an empty code, so picking it strips any old prefix yet saves the
                // country name.
                if (arg2 != 0) {
                    String countryName = countryNames[arg2];
                    String countryCode = countryCodes[arg2];
                    applyPhonePrefix(countryCode);
                    phonePrefix = countryCode;
                    savePref(PREF_PHONE_COUNTRY, countryName);
                    savePref(PREF_PHONE_CODE, countryCode);
                    return;
                }
                // Prompt row selected: the prefix is removed from the phone field and both saved
                // preferences are emptied.
                applyPhonePrefix("");
                phonePrefix = "";
                savePref(PREF_PHONE_COUNTRY, "");
                savePref(PREF_PHONE_CODE, "");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * The activity unregisters and finishes before it starts the login screen, and it passes a
     * "needSync" flag to that screen.
     */
    private void openLoginScreen() {
        PDroidApp.unregisterActivity(this);
        finish();
        Intent intentLogin = new Intent(PDroidApp.getAppContext(), LoginActivity.class);
        intentLogin.putExtra("needSync", true);
        startActivity(intentLogin);
    }

    /**
     * The adapter maps the saved label to a position; with no adapter set, nothing is selected.
     */
    private void selectSpinnerItem(Spinner spn, String label) {
        TallSpinnerAdapter adapter = (TallSpinnerAdapter) spn.getAdapter();
        if (adapter != null) {
            spn.setSelection(adapter.indexOfLabel(label), true);
        }
    }

    /**
     * Clears every input and hides the extra patron fields again, then puts the current dialing
     * code back into the emptied phone field so the next entry starts with it.
     */
    private void resetForm() {
        this.pendingEntry = null;
        this.extraPatronCount = 0;
        this.patronNameInput.setText("");
        this.peopleCountInput.setText("");
        this.phoneInput.setText("");
        this.locationInput.setText("");
        this.addPatronView.setVisibility(View.VISIBLE);
        this.patron2Input.setText("");
        this.patron2Input.setVisibility(View.GONE);
        this.patron3Input.setText("");
        this.patron3Input.setVisibility(View.GONE);
        this.patron4Input.setText("");
        this.patron4Input.setVisibility(View.GONE);
        this.patron5Input.setText("");
        this.patron5Input.setVisibility(View.GONE);
        applyPhonePrefix(this.phonePrefix);
    }

    /**
     * Showing makes the overlay clickable so it takes touches meant for the form underneath;
     * hiding also sets the message text color back to white.
     */
    private void setOverlayState(boolean visible) {
        if (visible) {
            this.dataTransferOverlay.setVisibility(View.VISIBLE);
            this.dataTransferOverlay.setClickable(true);
            return;
        }
        this.dataTransferText.setTextColor(ContextCompat.getColor(this, R.color.theme_white));
        this.dataTransferOverlay.setVisibility(View.GONE);
        this.dataTransferOverlay.setClickable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elog_activity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // API level 27 and above offers methods to show over the lock screen and turn the screen
        // on; older versions get window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(129);
        }
        PDroidApp.registerActivity(this);
        // The returned id ties the SyncController created below to this screen.
        this.sessionId = CommonHelper.lockOrientation(this, true, 0);
        // The presenter gets a thread-pool executor for background work and a main-thread executor
        // for callbacks into this view.
        this.onlineTransfer = new SyncPresenter(ThreadPoolTaskExecutor.getInstance(), MainThreadExecutor.getInstance(), this);
        this.offlineTransfer = new SyncController(this, SyncController.Stage.Elog, this.sessionId, this);
        bindViews();
        populateLabels();
    }

    @Override
    protected void onDestroy() {
        // Stops the repeating clock runnable and any other pending work on this handler before the
        // views go away.
        this.clockHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    /**
     * Starting a presenter action shows the blocking overlay with empty text, as onStarted does
     * for the SyncController path.
     */
    @Override
    public void showHeader(SyncActions.SyncAction action) {
        setOverlayState(true);
        this.dataTransferText.setText("");
    }

    @Override
    public void showStep(SyncActions.SyncAction action, int step, String message) {
        // Values above 100 clear the text; otherwise it reads, for example, "40 of 100 %".
        if (step > 100) {
            this.dataTransferText.setText("");
            return;
        }
        this.dataTransferText.setText(String.valueOf(step) + " of 100 %");
    }

    @Override
    public void showDetail(SyncActions.SyncAction action, OperationResult result) {
        // On success, unsent data still on the pending entry clears the presenter busy state, the
        // form resets, and a finished send-all after a logout request opens the login screen.
        if (result.isSuccess()) {
            CheckInRecord checkInRecord = this.pendingEntry;
            if (checkInRecord != null && checkInRecord.hasUnsentData()) {
                this.onlineTransfer.setBusy(false);
            }
            resetForm();
            if (action == SyncActions.SyncAction.ELOG_SENDALL && this.logoutRequested) {
                openLoginScreen();
            }
        }
        this.dataTransferText.setText(result.getMessage());
        // The result message stays visible for two seconds, then the overlay is hidden, whether
        // the action succeeded or failed.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setOverlayState(false);
            }
        }, 2000L);
    }

    /**
     * Must run after bindViews, since it writes to the bound views; each label uses its
     * translation when that is not empty and otherwise the English text shown.
     */
    public void populateLabels() {
        Translator translator = new Translator();
        this.titleText.setText(translator.translate("00603").equalsIgnoreCase("") ? "CHECK-IN" : translator.translate("00603"));
        this.patronNameInput.setHint(translator.translate("00604").equalsIgnoreCase("") ? "Patron Name" : translator.translate("00604"));
        this.peopleCountInput.setHint(translator.translate("00605").equalsIgnoreCase("") ? "#People" : translator.translate("00605"));
        this.phoneInput.setHint(translator.translate("00614").equalsIgnoreCase("") ? "Phone Number" : translator.translate("00614"));
        this.locationInput.setHint(translator.translate("00606").equalsIgnoreCase("") ? "Seating/Location" : translator.translate("00606"));
        this.patron2Input.setHint(translator.translate("00607").equalsIgnoreCase("") ? "Patron 2" : translator.translate("00607"));
        this.patron3Input.setHint(translator.translate("00608").equalsIgnoreCase("") ? "Patron 3" : translator.translate("00608"));
        this.patron4Input.setHint(translator.translate("00609").equalsIgnoreCase("") ? "Patron 4" : translator.translate("00609"));
        this.patron5Input.setHint(translator.translate("00610").equalsIgnoreCase("") ? "Patron 5" : translator.translate("00610"));
        this.checkInButton.setText(translator.translate("00611").equalsIgnoreCase("") ? "Check-In" : translator.translate("00611"));
        this.addPatronText.setText(translator.translate("00613").equalsIgnoreCase("") ? "Add Another Patron" : translator.translate("00613"));
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy", Locale.US);
        Date today = new Date();
        this.copyrightText.setText(String.format("%1$s - %2$s%3$s", "Copyright \u00a91999", sdf2.format(today), " Example Software Ltd"));
        // Refreshes the clock every second
        Handler handler = this.clockHandler;
        // The first tick comes after 10 ms and each run reposts itself for one second later, so
        // the clock shows from the start.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat sdf3 = new SimpleDateFormat("MMM dd, yyyy HH:mm z", Locale.US);
                dateText.setText(sdf3.format(new Date()));
                handler.postDelayed(this, 1000L);
            }
        }, 10L);
        // The flag is read once here, so a change to the session setting takes effect only when
        // labels are filled again.
        if (PDroidApp.getSessionManager().findByScreenAndField("All", "NoASP").matchesLabel("y")) {
            this.noAspFlag = true;
        } else {
            this.noAspFlag = false;
        }
        // Names and codes are matched by index; the prompt row at 0 and "Other" at the end both
        // carry an empty code.
        this.countryNames = new String[]{CommonHelper.getSettingOrDefault("00625", "Select Country Code"), "U.S. / Canada", "Australia", "UK", "France", "Italy", "Ireland", "Germany", "Spain", "Other"};
        this.countryCodes = new String[]{"", "1", "61", "44", "33", "39", "353", "49", "34", ""};
        TallSpinnerAdapter spinnerAdapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout, this.countryNames, this.countryCodes);
        this.countrySpinner.setAdapter(spinnerAdapter);
        // The saved country is selected first, and then the saved code is set both as the current
        // prefix and as the whole phone field text.
        selectSpinnerItem(this.countrySpinner, readPref(PREF_PHONE_COUNTRY));
        this.phonePrefix = readPref(PREF_PHONE_CODE);
        this.phoneInput.setText(readPref(PREF_PHONE_CODE));
    }

    /**
     * Each tap reveals the next hidden patron field in order; the fourth tap also hides the add
     * row, and later taps do nothing because of the count check.
     */
    public void clickAddPatron(View view) {
        int i = this.extraPatronCount;
        if (i >= 4) {
            return;
        }
        if (i == 0) {
            this.patron2Input.setVisibility(View.VISIBLE);
        } else if (i == 1) {
            this.patron3Input.setVisibility(View.VISIBLE);
        } else if (i == 2) {
            this.patron4Input.setVisibility(View.VISIBLE);
        } else if (i == 3) {
            this.addPatronView.setVisibility(View.GONE);
            this.patron5Input.setVisibility(View.VISIBLE);
        }
        this.extraPatronCount++;
    }

    /**
     * Validates the form, saves the entry locally, then either reports that the device is offline
     * or hands the entry to the chosen transfer path; the keyboard is hidden first so the dialog
     * is not covered.
     */
    public void clickCheckIn(View view) {
        boolean hasError;
        String patName;
        boolean hasError2;
        boolean noConnection;
        boolean savedOk;
        String msgBody = "";
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.patronNameInput.getWindowToken(), 0);
        String patName2 = this.patronNameInput.getText().toString();
        String peoCnt = this.peopleCountInput.getText().toString();
        String phonNum = this.phoneInput.getText().toString();
        String locNam = this.locationInput.getText().toString();
        String patName2o = this.patron2Input.getText().toString();
        String patName3o = this.patron3Input.getText().toString();
        String patName4o = this.patron4Input.getText().toString();
        String patName5o = this.patron5Input.getText().toString();
        // Patron name is checked before phone number, so only the first missing field is reported;
        // party size, location and extra patrons may be empty.
        if (patName2.length() == 0) {
            patName = CommonHelper.getSettingOrDefault("00615", "Please enter Patron Name");
            hasError = true;
        } else if (phonNum.length() == 0) {
            String msgBody2 = CommonHelper.getSettingOrDefault("00616", "Please enter phone number");
            hasError = true;
            patName = msgBody2;
        } else {
            // Date and time use the device's default locale, for example "20240131" and
            // "14:05:09".
            SimpleDateFormat inSdf = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat inSdf2 = new SimpleDateFormat("HH:mm:ss");
            String inDate = inSdf.format(new Date());
            String inTime = inSdf2.format(new Date());
            // A fresh record is inserted; an entry left over from an earlier attempt that was not
            // reset is updated by its id instead of being inserted again.
            if (this.pendingEntry == null) {
                this.pendingEntry = new CheckInRecord();
                hasError2 = true;
            } else {
                hasError2 = false;
            }
            this.pendingEntry.setPatronName(patName2);
            this.pendingEntry.setPartyOf(peoCnt);
            this.pendingEntry.setCellNum(phonNum);
            this.pendingEntry.setLocName(locNam);
            this.pendingEntry.setPatron2(patName2o);
            this.pendingEntry.setPatron3(patName3o);
            this.pendingEntry.setPatron4(patName4o);
            this.pendingEntry.setPatron5(patName5o);
            this.pendingEntry.setCheckInDate(inDate);
            this.pendingEntry.setCheckInTime(inTime);
            if (hasError2) {
                if (this.pendingEntry.insertRecord()) {
                    savedOk = true;
                } else {
                    savedOk = false;
                }
            } else {
                String inId = this.pendingEntry.getRecordId();
                if (this.pendingEntry.updateRecord(inId)) {
                    savedOk = true;
                } else {
                    savedOk = false;
                }
            }
            // When the save succeeds and the device is offline, the form is reset and the user is
            // told that the entry was added and must be sent later; the entry stays stored
            // locally.
            if (savedOk) {
                if (!CommonHelper.isOnline()) {
                    resetForm();
                    msgBody = CommonHelper.getSettingOrDefault("00617", "Entry added") + "! " + CommonHelper.getSettingOrDefault("00618", "No connectivity. Please connect to the Internet at your convenience.");
                    noConnection = true;
                } else {
                    // When online, no dialog appears here; the transfer callbacks report progress
                    // and the result on the overlay instead.
                    if (this.noAspFlag) {
                        this.onlineTransfer.handleResult(this.pendingEntry);
                    } else {
                        this.offlineTransfer.startCheckIn(this.pendingEntry);
                    }
                    noConnection = false;
                }
            } else {
                noConnection = false;
            }
            // From here a dialog is shown only for the offline case, so an online hand-off and a
            // failed save both end without a message.
            hasError = noConnection;
            patName = msgBody;
        }
        if (hasError) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage(patName);
            adb.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), null);
            AlertDialog ALERT = adb.create();
            ALERT.show();
        }
    }

    public void clickCheckOut(View view) {
        startActivity(new Intent(PDroidApp.getAppContext(), ELogCheckOutActivity.class));
    }

    public void clickInfo(View view) {
        startActivity(new Intent(PDroidApp.getAppContext(), ELogInfoActivity.class));
    }

    /**
     * Only when online: every open record gets the current date and time as its check-out, is
     * updated, and then a send-all is started with the logout flag set so that finishing it opens
     * the login screen.
     */
    public void clickLogout(View view) {
        if (CommonHelper.isOnline()) {
            CheckInRecord inRecords = new CheckInRecord();
            // A null id list skips the check-out loop, but the send-all below still runs.
            String[] listOfIDs = inRecords.findOpenRecordIds();
            if (listOfIDs != null) {
                for (int i = 0; i < listOfIDs.length; i++) {
                    CheckInRecord outRecord = new CheckInRecord(listOfIDs[i]);
                    SimpleDateFormat checkOutSdf = new SimpleDateFormat("yyyyMMdd");
                    SimpleDateFormat checkOutSdf2 = new SimpleDateFormat("HH:mm:ss");
                    outRecord.setCheckOutDate(checkOutSdf.format(new Date()));
                    outRecord.setCheckOutTime(checkOutSdf2.format(new Date()));
                    outRecord.updateCheckOut();
                }
            }
            this.logoutRequested = true;
            if (this.noAspFlag) {
                // On the presenter path logout only marks it busy; here no separate send-all is
                // started.
                this.onlineTransfer.setBusy(true);
            } else {
                this.offlineTransfer.startSendAll(true);
            }
        } else {
            // Offline, nothing is checked out and the user stays on this screen after the alert.
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            String msgBody = CommonHelper.getSettingOrDefault("00618", "No connectivity. Please connect to the Internet at your convenience.");
            adb.setMessage(msgBody);
            adb.setPositiveButton("Ok", null);
            AlertDialog ALERT = adb.create();
            ALERT.show();
        }
    }

    @Override
    public void showConfirm(boolean isCancelable, String title, String message) {
    }

    @Override
    public void hideDialog() {
    }

    @Override
    public void showError(String message) {
    }

    @Override
    public void onStarted(SyncController.RequestType requestType) {
        // Shows the same blocking overlay as showHeader, with empty text until progress comes in.
        setOverlayState(true);
        this.dataTransferText.setText("");
    }

    @Override
    public void onProgress(SyncController.RequestType requestType, int percent, String message) {
        // Same formatting as showStep: above 100 clears the text, and otherwise a value such as 75
        // reads "75 of 100 %".
        if (percent > 100) {
            this.dataTransferText.setText("");
            return;
        }
        this.dataTransferText.setText(String.valueOf(percent) + " of 100 %");
    }

    @Override
    public void onFinished(SyncController.RequestType requestType, OperationResult result, boolean listChanged) {
        // On success, a pending entry with unsent data triggers another send-all without the
        // logout flag, and then the form is reset.
        if (result.isSuccess()) {
            CheckInRecord checkInRecord = this.pendingEntry;
            if (checkInRecord != null && checkInRecord.hasUnsentData()) {
                this.offlineTransfer.startSendAll(false);
            }
            resetForm();
            // Only the send-all started by clickLogout, seen after logoutRequested was set, leads
            // back to the login screen.
            if (requestType == SyncController.RequestType.ELOG_SENDALL && this.logoutRequested) {
                openLoginScreen();
            }
        }
        this.dataTransferText.setText(result.getMessage());
        // As in showDetail, the message is held for two seconds before the overlay closes.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setOverlayState(false);
            }
        }, 2000L);
    }
}
