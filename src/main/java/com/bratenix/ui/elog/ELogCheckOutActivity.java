/*
 * Shows the open check-in records in a multi-select list and lets the user check out the selected
 * rows or all of them. Each chosen record is stamped with the current date and time and passed to
 * updateCheckOut before submission. When online, submission goes through one of two presenters,
 * chosen by the NoASP session setting. Both presenters report back through callbacks on this
 * activity, which drive a progress overlay and reload the list. Shared state (checkOutIds,
 * adapter, noAsp) is filled by initViews and loadCheckOutList and read by the click handlers.
 */
package com.bratenix.ui.elog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import app.auth.OperationResult;
import app.asset.CheckInRecord;
import app.asset.CommonHelper;
import app.asset.Translator;
import app.exec.impl.ThreadPoolTaskExecutor;
import handler.MainThreadExecutor;
import app.db.option.ModelCallback;
import app.db.option.RefreshListener;
import app.sync2.ReportData;
import app.sync2.SyncController;
import app.ui.SyncActions;
import app.ui.list.CheckoutAdapter;
import app.ui.repair.RepairPresenter;
import app.sync3.SyncPresenter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ELogCheckOutActivity extends AppCompatActivity implements RefreshListener, RepairPresenter.RepairView, SyncController.SyncListener {
    private RepairPresenter checkOutPresenter;
    private SyncController aspPresenter;
    /**
     * Value returned by lockOrientation in onCreate; it is handed to SyncController and passed
     * back to lockOrientation with false when the user confirms check-out all.
     */
    private int sessionId;
    /**
     * Set in initViews from the session setting; submitCheckOut reads it to choose between
     * checkOutPresenter and aspPresenter.
     */
    private boolean noAsp = false;

    private TextView titleText = null;
    private EditText searchText = null;
    private TextView columnNameText = null;
    private TextView columnPeopleText = null;
    private TextView columnLocationText = null;
    private TextView columnCheckInText = null;
    private ImageView searchButton = null;

    private ListView logList = null;
    private CheckoutAdapter adapter;
    private ProgressBar listLoading, dataTransferProgress;
    private LinearLayout dataTransferOverlay;
    private Button checkOutButton = null;
    private Button checkOutAllButton = null;

    /**
     * Ids from the most recent loadCheckOutList. Searching does not change them, so check-out all
     * still acts on the last loaded list, not on the search results.
     */
    private String[] checkOutIds;
    private TextView dataTransferText;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elog_check_out_activity);
        // Keeps the keyboard hidden on entry even though the screen has a search field.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // API 27 and above use the activity methods; older versions set window flags instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }

        PDroidApp.registerActivity(this);
        sessionId = CommonHelper.lockOrientation(this, true, 0);

        // Declared as RepairPresenter but built as a SyncPresenter with a background executor and
        // a main-thread executor. It is used only when noAsp is true, and its results arrive in
        // showDetail.
        checkOutPresenter = new SyncPresenter(ThreadPoolTaskExecutor.getInstance(), MainThreadExecutor.getInstance(), this);

        // Progress and results from this controller come back through the SyncListener methods
        // onStarted, onProgress and onFinished.
        aspPresenter = new SyncController(this, SyncController.Stage.Elog, sessionId, this);

        // bindViews must run first because initViews and loadCheckOutList use the fields it fills.
        bindViews();
        initViews();
    }

    /**
     * The null checks let this run more than once while looking up each view only the first time.
     */
    private void bindViews(){
        if (null == titleText) {
            titleText = (TextView) this.findViewById(R.id.textTitle);
        }

        if (null == searchText) {
            searchText = (EditText) this.findViewById(R.id.searchText);
            searchText.setHint(CommonHelper.getSettingOrDefault("00194", "Search"));;
        }

        if (null == searchButton) {
            searchButton = (ImageView) this.findViewById(R.id.imageBtnSearch);
        }

        if (null == columnNameText) {
            columnNameText = (TextView) this.findViewById(R.id.columnName);
        }

        if (null == columnPeopleText) {
            columnPeopleText = (TextView) this.findViewById(R.id.columnPeople);
        }

        if (null == columnLocationText) {
            columnLocationText = (TextView) this.findViewById(R.id.columnLocation);
        }

        if (null == columnCheckInText) {
            columnCheckInText = (TextView) this.findViewById(R.id.columnCheckIn);
        }

        if(logList == null) {
            logList = (ListView) this.findViewById(R.id.logList);
            logList.setDivider(this.getResources().getDrawable(R.drawable.transperent_color));

        }

        if (null == listLoading) {
            listLoading = (ProgressBar) this.findViewById(R.id.loadList);
        }

        if (null == checkOutButton) {
            checkOutButton = (Button) this.findViewById(R.id.btnCheckOut);
        }

        if (null == checkOutAllButton) {
            checkOutAllButton = (Button) this.findViewById(R.id.btnCheckOutAll);
        }

        if (dataTransferOverlay == null) {
            dataTransferOverlay = (LinearLayout) this.findViewById(R.id.LL_DataTransferOverlay);
        }

        if (dataTransferProgress == null) {
            dataTransferProgress = (ProgressBar) this.findViewById(R.id.pbDataTransfer);
        }

        if (dataTransferText == null) {
            dataTransferText = (TextView) this.findViewById(R.id.tvDataTransfer);
        }
    }

    /**
     * Rebuilds the list from findOpenRecordIds. It first calls onFinish to show the spinner, then
     * onLoadStarted to show the list again once the adapter is set. clearChoices drops checked
     * positions so they cannot point at rows of the new data.
     */
    private void loadCheckOutList() {
        this.onFinish();
        checkOutIds = new CheckInRecord().findOpenRecordIds();
        logList.clearChoices();

        // With null ids the list gets no adapter and shows nothing, but the adapter field keeps
        // its previous value.
        if (checkOutIds != null) {
            CheckInRecord[] sites = new CheckInRecord[checkOutIds.length] ;
            for (int i = 0; i < checkOutIds.length; i++) {
                sites[i] = new CheckInRecord(checkOutIds[i]);
            }
            this.onLoadStarted();

            adapter = new CheckoutAdapter(this,
                    R.layout.nd_elog_checkout_item, sites);
            logList.setAdapter(adapter);
        } else {
            this.onLoadStarted();
            logList.setAdapter(null);
        }
    }

    /**
     * While shown, the overlay is clickable so it takes the touches meant for the list and buttons
     * beneath it. Hiding it also resets the text colour.
     */
    private void setDataTransferOverlay(boolean aBoolean) {
        if (aBoolean) {
            dataTransferOverlay.setVisibility(View.VISIBLE);
            dataTransferOverlay.setClickable(true);
        } else {
            dataTransferText.setTextColor(ContextCompat.getColor(this,  R.color.theme_white));
            dataTransferOverlay.setVisibility(View.GONE);
            dataTransferOverlay.setClickable(false);
        }
    }

    /**
     * Each label uses the translation for its code, or the English text when the translation is
     * empty. For example, if translate("00621") returns "", the title becomes "CHECK-OUT".
     */
    public void initViews() {
        Translator t = new Translator();

        titleText.setText( t.translate("00621").equalsIgnoreCase("") ? "CHECK-OUT" : t.translate("00621"));
        checkOutButton.setText( t.translate("00622").equalsIgnoreCase("") ? "Check-Out" : t.translate("00622"));
        checkOutAllButton.setText( t.translate("00623").equalsIgnoreCase("") ? "Check-Out ALL" : t.translate("00623"));

        // noAsp becomes true only when the NoASP setting for screen "All" matches "y"; any other
        // value selects the SyncController path.
        if (PDroidApp.getSessionManager().findByScreenAndField("All", "NoASP").matchesLabel("y")) {
            noAsp = true;
        } else {
            noAsp = false;
        }

        logList.setOnItemClickListener(new ItemClickListener());
        // Multiple choice mode is what lets clickCheckOut read the selected rows from
        // getCheckedItemPositions.
        logList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        logList.setCacheColorHint(Color.TRANSPARENT);
        loadCheckOutList();
    }

    /**
     * Ends the loading state: hides the spinner and shows the list. onFinish does the reverse.
     */
    @Override
    public void onLoadStarted() {
        listLoading.setVisibility(View.GONE);
        logList.setVisibility(View.VISIBLE);
    }

    /**
     * Result of checkOutPresenter.finishRepair. It reloads the list and shows the message, then
     * hides the overlay 2000 ms later on the main looper so the message stays readable.
     */
    @Override
    public void showDetail(SyncActions.SyncAction syncAction, OperationResult operationResult) {
        loadCheckOutList();
        dataTransferText.setText(operationResult.getMessage());
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                setDataTransferOverlay(false);
            }
        }, 2000);
    }

    @Override
    public void showHeader(SyncActions.SyncAction syncAction) {
        this.setDataTransferOverlay(true);
        dataTransferText.setText("");
    }

    /**
     * Values above 100 clear the text. For example, 40 shows "40 of 100 %" and 150 shows "".
     */
    @Override
    public void showStep(SyncActions.SyncAction syncAction, int i, String message) {
        if (i > 100) {
            dataTransferText.setText("");
        } else {
            dataTransferText.setText(i + " of 100 %");
        }
    }

    /**
     * Uses the same rule as showStep: value 75 shows "75 of 100 %", and anything over 100 clears
     * the text.
     */
    @Override
    public void onProgress(SyncController.RequestType requestType, int value, String text) {
        if (value > 100) {
            dataTransferText.setText("");
        } else {
            dataTransferText.setText(value + " of 100 %");
        }
    }

    /**
     * Opens the overlay with empty text before the first progress value arrives.
     */
    @Override
    public void onStarted(SyncController.RequestType requestType) {
        this.setDataTransferOverlay(true);
        dataTransferText.setText("");
    }

    /**
     * Mirrors showDetail for the SyncController path: reload, show the result message, then hide
     * the overlay after 2000 ms.
     */
    @Override
    public void onFinished(SyncController.RequestType requestType, OperationResult operationResult, boolean wasCanceled) {
        loadCheckOutList();
        dataTransferText.setText(operationResult.getMessage());
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                setDataTransferOverlay(false);
            }
        }, 2000);
    }

    /**
     * The sparse array can hold positions whose value is false, so only true entries are stamped.
     * Each is stamped with an eight-digit year-month-day date and a 24-hour HH:mm:ss time before
     * updateCheckOut.
     */
    public void clickCheckOut(View view) {
        SparseBooleanArray checked = logList.getCheckedItemPositions();
        for( int i = 0; i < checked.size(); i++) {
            if(checked.valueAt(i)) {
                CheckInRecord record = (CheckInRecord) logList.getAdapter().getItem (checked.keyAt(i));
                SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMdd");
                SimpleDateFormat sdft = new SimpleDateFormat("HH:mm:ss");
                record.setCheckOutDate(sdfd.format(new Date()));
                record.setCheckOutTime(sdft.format(new Date()));
                record.updateCheckOut();
            }
        }
        if (checked.size() > 0) {
            submitCheckOut();
        }
    }

    /**
     * When online, the path is chosen by noAsp, and the outcome comes back through showDetail or
     * onFinished. When offline, the updateCheckOut calls have already run; the list is only
     * reloaded and a warning shown.
     */
    private void submitCheckOut() {
        boolean connectivity = CommonHelper.isOnline();
        if (connectivity) {
            if (noAsp) {
                checkOutPresenter.finishRepair();
            } else {
                aspPresenter.startCheckOut();
            }
        } else {
            this.loadCheckOutList();
            String noInternetMessage = CommonHelper.getSettingOrDefault("00618", "No connectivity. Please connect to the Internet at your convenience.");
            AlertDialog.Builder offlineWarning = new AlertDialog.Builder(this);
            offlineWarning.setMessage(noInternetMessage);
            // A null listener leaves the default behaviour, so OK just dismisses the dialog.
            offlineWarning.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), null);
            AlertDialog dialog = offlineWarning.create();
            dialog.show();
        }
    }

    /**
     * The body is empty because in multiple choice mode the ListView itself toggles a row's
     * checked state on click.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long row) {

        }
    }

    /**
     * Asks for confirmation in a dialog that cannot be cancelled by touching outside it. On OK,
     * every id in checkOutIds is rebuilt into a fresh CheckInRecord rather than read from the
     * adapter. Each record is stamped like in clickCheckOut and then submitted.
     */
    public void clickCheckOutAll(View view) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setCancelable(false);
        dlg.setMessage(CommonHelper.getSettingOrDefault("00624", "Confirm Check-out All?"));
        dlg.setNegativeButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlg.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Releases the orientation lock taken in onCreate, using the same sessionId.
                CommonHelper.lockOrientation(ELogCheckOutActivity.this, false, sessionId);
                // With null ids nothing is stamped and submitCheckOut is not called.
                if (checkOutIds != null) {
                    for( int i = 0; i < checkOutIds.length; i++) {
                        CheckInRecord record = new CheckInRecord(checkOutIds[i]);
                        SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMdd");
                        SimpleDateFormat sdft = new SimpleDateFormat("HH:mm:ss");
                        record.setCheckOutDate(sdfd.format(new Date()));
                        record.setCheckOutTime(sdft.format(new Date()));
                        record.updateCheckOut();
                    }
                    submitCheckOut();
                }
            }
        });
        AlertDialog dialog = dlg.create();
        dialog.show();
    }

    /**
     * Hides the keyboard and enters the loading state, then asks searchRecords for records
     * matching the typed text. The callback fills the list with the matching records.
     */
    public void clickSearchCheckOut(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
        this.onFinish();

        CheckInRecord.searchRecords(searchText.getText().toString(), new ModelCallback() {
            @Override
            public void onModel(ReportData model) {
                CheckInRecord[] foundRecords = model.getSections();


                // A null result becomes an empty array, so the list shows no rows instead of
                // failing.
                if(foundRecords == null){
                    foundRecords = new CheckInRecord[0];
                }

                // The existing adapter is reused through setItems; a new one is created and
                // attached only when none exists yet.
                if(adapter == null){
                    adapter = new CheckoutAdapter(ELogCheckOutActivity.this,
                            R.layout.nd_elog_checkout_item, foundRecords);

                    logList.setAdapter(adapter);
                }else{
                    adapter.setItems(foundRecords);
                }

                // Leaves the loading state started by onFinish above.
                ELogCheckOutActivity.this.onLoadStarted();
            }

        });
    }

    /**
     * Starts the loading state. INVISIBLE keeps the list's space in the layout while the spinner
     * shows.
     */
    @Override
    public void onFinish() {
        logList.setVisibility(View.INVISIBLE);
        listLoading.setVisibility(View.VISIBLE);
    }

    /**
     * These RepairView callbacks are no-ops; progress is shown through the overlay instead.
     */
    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showConfirm(boolean b, String s, String s1) {

    }

    @Override
    public void showError(String s) {

    }

    @Override
    public void hideDialog() {

    }

    /**
     * Closes the screen without clearing the orientation lock here.
     */
    public void closeCheckOut(View view) {
        this.finish();
    }
}
