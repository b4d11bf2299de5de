package com.bratenix.ui.appstore;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.LoginActivity;

import app.asset.CommonHelper;
import app.asset.TrsnStore;
import app.auth.OperationResult;
import app.navigation.ActivitySwitcher;
import app.sync2.SyncController;
import app.ui.list.NavigationHistory;

/**
 * First start (blank TRSN2 settings): activates the device at the central server, which answers
 * with the server, directory, company and settings of the account; then on to the login.
 * Without an account the user can send an activation request instead.
 */
public class FirstUseActivity extends AppCompatActivity implements SyncController.SyncListener {

    private SyncController activation;
    private SyncController activationRequest;

    private ImageView logoImage = null;
    private TextView titleText = null;
    private EditText nameInput = null;
    private EditText companyInput = null;
    private EditText phoneInput = null;
    private EditText emailInput = null;
    private Button activateButton = null;
    private Button requestButton = null;
    private ProgressBar progressBar = null;

    // the running request is the activation (else the activation request)
    private boolean activating = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_use_activity);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        PDroidApp.registerActivity(this);

        activation = new SyncController(this, SyncController.Stage.Initalization, 0, this);
        activationRequest = new SyncController(this, SyncController.Stage.RequestToActivate, 0, this);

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

        ActivitySwitcher.reset();
    }

    @Override
    public void onResume() {
        super.onResume();

        // part of the login path (there is no screen of its own for it)
        ActivitySwitcher.init(this, NavigationHistory.Screen.LOGIN);
    }

    private void bindViews() {
        if (logoImage == null) {
            logoImage = (ImageView) findViewById(R.id.imgFirstUseLogo);
            logoImage.setImageBitmap(CommonHelper.loadLogoBitmap(getApplicationContext()));
        }

        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.textFirstUseTitle);
            titleText.setText("Activate this device");
        }

        if (nameInput == null) {
            nameInput = (EditText) findViewById(R.id.editFirstUseName);
            nameInput.setHint("Name");
        }

        if (companyInput == null) {
            companyInput = (EditText) findViewById(R.id.editFirstUseCompany);
            companyInput.setHint("Company");
        }

        if (phoneInput == null) {
            phoneInput = (EditText) findViewById(R.id.editFirstUsePhone);
            phoneInput.setHint(CommonHelper.getSettingOrDefault("00614", "Phone Number"));
        }

        if (emailInput == null) {
            emailInput = (EditText) findViewById(R.id.editFirstUseEmail);
            emailInput.setHint("Email");
        }

        if (activateButton == null) {
            activateButton = (Button) findViewById(R.id.btnFirstUseActivate);
            activateButton.setText("Activate");
        }

        if (requestButton == null) {
            requestButton = (Button) findViewById(R.id.btnFirstUseRequest);
            requestButton.setText("Request Activation");
        }

        if (progressBar == null) {
            progressBar = (ProgressBar) findViewById(R.id.pbFirstUse);
        }
    }

    // This device's reference (TRSN2.BEACON), generated on the first activation
    private String getDeviceRef() {
        TrsnStore settings = PDroidApp.getSettings();
        String deviceRef = settings.getBeacon();
        if (deviceRef == null || deviceRef.trim().isEmpty()) {
            deviceRef = settings.generateId();
        }
        return deviceRef;
    }

    private boolean isBlank(EditText input) {
        return input.getText().toString().trim().isEmpty();
    }

    private void showMessage(String message) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), null);
        builder.show();
    }

    public void clickActivate(View view) {
        if (isBlank(nameInput) || isBlank(companyInput)) {
            showMessage(CommonHelper.getSettingOrDefault("00215", "Error: Cannot not be blank."));
            return;
        }
        activating = true;
        activation.activateDevice(nameInput.getText().toString().trim(), companyInput.getText().toString().trim(), getDeviceRef());
    }

    public void clickRequestActivation(View view) {
        if (isBlank(nameInput) || isBlank(companyInput) || isBlank(phoneInput) || isBlank(emailInput)) {
            showMessage(CommonHelper.getSettingOrDefault("00215", "Error: Cannot not be blank."));
            return;
        }
        activating = false;
        // S/N, name of sender, company, phone, device name, e-mail, device id
        activationRequest.requestActivation(getDeviceRef(), nameInput.getText().toString().trim(),
                companyInput.getText().toString().trim(), phoneInput.getText().toString().trim(), Build.MODEL,
                emailInput.getText().toString().trim(), CommonHelper.getDeviceIdOrNa());
    }

    @Override
    public void onStarted(SyncController.RequestType requestType) {
        activateButton.setEnabled(false);
        requestButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgress(SyncController.RequestType requestType, int progress, String message) {
    }

    @Override
    public void onFinished(SyncController.RequestType requestType, OperationResult result, boolean mode2) {
        SyncController controller = activating ? activation : activationRequest;
        CommonHelper.lockOrientation(this, false, SyncController.getProgressId(controller));
        activateButton.setEnabled(true);
        requestButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);

        if (!result.isSuccess()) {
            // a refused activation (or request) shows the server's error
            showMessage(result.getMessage());
            return;
        }

        if (activating) {
            // the settings row now holds the account: on to the login
            PDroidApp.syncSettings();
            PDroidApp.unregisterActivity(this);
            Intent intent = new Intent(PDroidApp.getAppContext(), LoginActivity.class);
            finish();
            startActivity(intent);
        } else {
            showMessage("Activation request sent.");
        }
    }
}
