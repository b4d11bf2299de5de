package com.bratenix.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import app.asset.CommonHelper;
import app.asset.CompanyRecord;
import app.asset.TrsnStore;
import app.auth.OperationResult;
import app.exec.impl.ThreadPoolTaskExecutor;
import app.navigation.ActivitySwitcher;
import app.sync2.SyncController;
import app.sync3.ComplexRepairPresenterImpl;
import app.ui.SyncActions;
import app.ui.list.FieldGroup;
import app.ui.list.NavigationHistory;
import app.ui.repair.ComplexRepairPresenter;
import handler.MainThreadExecutor;

/**
 * Sync screen: fetch new data, send updates, send images, fetch reference files and change
 * company, all run by SyncController (with All/NoASP = y the fetch, reference files and images run by the
 * presenter, after it has checked the server); a local backup of the database before a fetch, and an upload of the
 * database backup to the server. Opened with "isExpired" (subscription expired: a fetch is
 * required before going on) or "isExpiredUser" (device disabled, TRSN2.DIS = 1: the menu stays closed).
 */
public class WirelessActivity extends AppCompatActivity implements SyncController.SyncListener, ComplexRepairPresenter.ComplexRepairView {

    private SyncController syncController;
    private ComplexRepairPresenter presenter;
    private boolean noAsp = false;

    private boolean isExpired = false;
    private boolean isExpiredUser = false;

    // the data was fetched successfully on this screen
    private boolean fetched = false;

    // company settings before a change of company, restored when the change fails
    private FieldGroup previousCompany = null;

    private TextView infoText = null;
    private Button fetchButton = null;
    private Button sendUpdatesButton = null;
    private Button sendImagesButton = null;
    private Button fetchRefButton = null;
    private Button changeCompanyButton = null;
    private Button backupButton = null;
    private LinearLayout dataTransferOverlay = null;
    private TextView dataTransferText = null;

    // - for ProgressDialog
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wireless_activity);

        setupToolbar();

        PDroidApp.registerActivity(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isExpired = extras.getBoolean("isExpired", false);
            isExpiredUser = extras.getBoolean("isExpiredUser", false);
        }

        syncController = new SyncController(this, SyncController.Stage.Wireless, 0, this);
        presenter = new ComplexRepairPresenterImpl(ThreadPoolTaskExecutor.getInstance(), MainThreadExecutor.getInstance(), this);
        noAsp = PDroidApp.getSessionManager().findByScreenAndField("All", "NoASP").matchesLabel("y");

        bindViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
    }

    @Override
    public void onResume() {
        super.onResume();

        ActivitySwitcher.init(this, NavigationHistory.Screen.WIRELESS);
    }

    private void bindViews() {
        if (infoText == null) {
            infoText = (TextView) findViewById(R.id.textWirelessInfo);
        }
        showRestriction();

        if (fetchButton == null) {
            fetchButton = (Button) findViewById(R.id.btnWirelessFetch);
            fetchButton.setText(CommonHelper.getSettingOrDefault("00397", "Fetch"));
        }

        if (sendUpdatesButton == null) {
            sendUpdatesButton = (Button) findViewById(R.id.btnWirelessSendUpdates);
            sendUpdatesButton.setText(CommonHelper.getSettingOrDefault("00013", "Send data"));
        }

        if (sendImagesButton == null) {
            sendImagesButton = (Button) findViewById(R.id.btnWirelessSendImages);
            sendImagesButton.setText("Send Images");
        }

        if (fetchRefButton == null) {
            fetchRefButton = (Button) findViewById(R.id.btnWirelessFetchRef);
            fetchRefButton.setText("Fetch Reference Files");
        }

        if (changeCompanyButton == null) {
            changeCompanyButton = (Button) findViewById(R.id.btnWirelessChangeCompany);
            changeCompanyButton.setText("Change Company");
        }
        // only when other companies are set up (TRSN3)
        changeCompanyButton.setVisibility((CompanyRecord.hasCompanyTable() && CompanyRecord.getCompanyCount() > 1) ? View.VISIBLE : View.GONE);

        if (backupButton == null) {
            backupButton = (Button) findViewById(R.id.btnWirelessBackup);
            backupButton.setText(CommonHelper.getSettingOrDefault("00632", "Send Database Backup"));
        }

        if (dataTransferOverlay == null) {
            dataTransferOverlay = (LinearLayout) findViewById(R.id.LL_DataTransferOverlay);
        }

        if (dataTransferText == null) {
            dataTransferText = (TextView) findViewById(R.id.tvDataTransfer);
        }
    }

    // Why the menu is closed: expired subscription (until a fetch) or disabled device
    private void showRestriction() {
        if (isExpiredUser && PDroidApp.getSettings().getDis().equals("1")) {
            infoText.setText(CommonHelper.getSettingOrDefault("00596", "Error 756 has occurred. Please contact system administrator."));
        } else if (isExpired && !fetched) {
            infoText.setText("Your subscription has expired. Please sync to continue.");
        } else {
            infoText.setText("");
        }
    }

    private void setOverlayState(boolean visible) {
        if (visible) {
            dataTransferOverlay.setVisibility(View.VISIBLE);
            dataTransferOverlay.setClickable(true);
        } else {
            dataTransferOverlay.setVisibility(View.GONE);
            dataTransferOverlay.setClickable(false);
        }
    }

    public void setupToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.atoolbar);
        setSupportActionBar(mToolbar);
        final androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("");
        }

        final TextView tv = (TextView) findViewById(R.id.txtAppName);
        if (tv != null) {
            tv.setText(CommonHelper.getSettingOrDefault("00056", "SYNC").toUpperCase());
        }
    }

    public void clickFetch(View view) {
        // a local backup of the database first; the fetch follows in onCheckDone
        presenter.checkStatus();
    }

    public void clickSendUpdates(View view) {
        syncController.startRequest(SyncController.RequestType.SEND_UPDATE);
    }

    public void clickSendImages(View view) {
        if (noAsp) {
            presenter.confirmSubmit(SyncActions.SyncAction.SEND_IMAGES);
        } else {
            syncController.sendImages();
        }
    }

    public void clickFetchReferences(View view) {
        if (noAsp) {
            presenter.confirmSubmit(SyncActions.SyncAction.FETCH_REF);
        } else {
            syncController.fetchReferences();
        }
    }

    public void clickBackup(View view) {
        TrsnStore settings = PDroidApp.getSettings();
        presenter.sendRepair(settings.getCompanyN(), settings.getUnit(), settings.getUserOn(), settings.getWDir());
    }

    public void clickChangeCompany(View view) {
        final String[] companies = CompanyRecord.getCompanyNames();
        if (companies == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(companies, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                TrsnStore settings = PDroidApp.getSettings();
                previousCompany = new FieldGroup(settings.getWDir(), settings.getCompanyN(), settings.getExtra1(), settings.getUserOn());
                syncController.changeDatabase(new CompanyRecord(companies[which]), settings.getUserOn(), previousCompany);
            }
        });
        builder.setNegativeButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), null);
        builder.show();
    }

    public void clickHome(View view) {
        showRestriction();

        // the menu stays closed while the device is disabled or the expired subscription has not been renewed by a fetch
        if ((isExpiredUser && PDroidApp.getSettings().getDis().equals("1")) || (isExpired && !fetched)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(infoText.getText());
            builder.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), null);
            builder.show();
            return;
        }

        PDroidApp.unregisterActivity(this);

        ActivitySwitcher.launch(LandingNewActivity.class);
        progressDialog = ActivitySwitcher.showProgress();
    }

    @Override
    public void onStarted(SyncController.RequestType requestType) {
        setOverlayState(true);
        dataTransferText.setText("");
    }

    @Override
    public void onProgress(SyncController.RequestType requestType, int progress, String message) {
        if (progress > 100) {
            dataTransferText.setText(message);
            return;
        }
        dataTransferText.setText(String.valueOf(progress) + " of 100 %");
    }

    @Override
    public void onFinished(SyncController.RequestType requestType, OperationResult result, boolean mode2) {
        CommonHelper.lockOrientation(this, false, SyncController.getProgressId(syncController));
        setOverlayState(false);

        if (requestType == SyncController.RequestType.FETCH_CHANGE_DB && !result.isSuccess() && previousCompany != null) {
            previousCompany.save();
        }

        if (result.isSuccess() && (requestType == SyncController.RequestType.FETCH
                || requestType == SyncController.RequestType.FETCH_FAST
                || requestType == SyncController.RequestType.FETCH_CHANGE_DB)) {
            // a new database: the version is current again, reload the cached settings
            fetched = true;
            CommonHelper.saveVersion(this);
            PDroidApp.syncSettings();
            PDroidApp.syncSession();
            PDroidApp.syncProfile();
        }
        previousCompany = null;

        showRestriction();

        if (!isFinishing()) {
            showAlert(result.getMessage());
        }
    }

    @Override
    public void onCheckDone() {
        if (!noAsp) {
            syncController.startRequest(SyncController.RequestType.FETCH);
            return;
        }
        // as SyncController's fetch: the data is replaced, and what was not sent yet discarded, only when confirmed
        final DialogInterface.OnClickListener fetch = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.confirmSubmit(SyncActions.SyncAction.FETCH);
            }
        };
        ask(R.style.Theme_AppCompat_Dialog_Alert, CommonHelper.getSettingOrDefault("00153",
                "This will replace all Bratenix data on your device with NEW data from the server.\nContinue?"),
                CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!PDroidApp.getSettings().hasPendingWork(true)) {
                    fetch.onClick(dialog, which);
                    return;
                }
                ask(R.style.AlertDialog_Red_Theme, CommonHelper.getSettingOrDefault("00341", "New data and/or images still exist on this device. \n\nClick CONTINUE " +
                        "to DELETE this data, or click CANCEL to go back and transmit the data."), CommonHelper.getSettingOrDefault("00053", "CONTINUE"), fetch);
            }
        });
    }

    // a question; CANCEL leaves everything as it is
    private void ask(int theme, String message, String confirm, DialogInterface.OnClickListener onConfirm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(confirm, onConfirm);
        builder.setNegativeButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), null);
        if (!isFinishing()) {
            builder.show();
        }
    }

    @Override
    public void onSubmitResult(boolean confirmed, SyncActions.SyncAction action) {
        if (!confirmed) {
            showAlert(CommonHelper.getSettingOrDefault("00446", "Server error"));
        } else if (action == SyncActions.SyncAction.FETCH) {
            presenter.loadRepair(false);
        } else if (action == SyncActions.SyncAction.FETCH_REF) {
            presenter.loadRepairRef();
        } else {
            presenter.sendImages();
        }
    }

    // the presenter's fetch, reference files and images: shown as SyncController's requests of the same name
    @Override
    public void showHeader(SyncActions.SyncAction action) {
        onStarted(SyncController.RequestType.valueOf(action.name()));
    }

    @Override
    public void showImage(SyncActions.SyncAction action, int count) {
        onProgress(SyncController.RequestType.valueOf(action.name()), count, "");
    }

    @Override
    public void showDetail(SyncActions.SyncAction action, OperationResult result) {
        onFinished(SyncController.RequestType.valueOf(action.name()), result, false);
    }

    // the upload of the database backup has started
    @Override
    public void dismissDialog() {
        showProgress();
    }

    @Override
    public void showMessage(String m) {
        showAlert(m);
    }

    @Override
    public void showError(String m) {
        showAlert(m);
    }

    @Override
    public void showAlert(String m) {
        hideProgress();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setCancelable(false);
        builder.setMessage(m);
        builder.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), null);
        builder.show();
    }

    @Override
    public void showProgress() {
        setOverlayState(true);
        dataTransferText.setText("");
    }

    @Override
    public void hideProgress() {
        setOverlayState(false);
    }
}
