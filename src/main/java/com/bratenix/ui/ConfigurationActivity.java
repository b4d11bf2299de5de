package com.bratenix.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import org.ksoap2.serialization.SoapObject;

import app.asset.CommonHelper;
import app.asset.TrsnStore;
import app.navigation.ActivitySwitcher;
import app.ui.list.NavigationHistory;
import app.webservice.MessageBuilder;

/**
 * Admin screen (opened by LoginFlowTask for the admin login): the server settings of the
 * TRSN2 row (WIRELESS, WDIR, COMPANYN, EXTRA1) and the connection test (SOAP TestConnection2).
 */
public class ConfigurationActivity extends AppCompatActivity {

    private static final String TEST_CONNECTION2_METHOD = "TestConnection2";

    private EditText wirelessInput = null;
    private EditText wdirInput = null;
    private EditText companyInput = null;
    private EditText extra1Input = null;
    private TextView resultText = null;
    private ProgressBar progressBar = null;
    private Button saveButton = null;
    private Button testButton = null;
    private Button closeButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuration_activity);

        setupToolbar();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        PDroidApp.registerActivity(this);

        bindViews();
        loadSettings();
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

        ActivitySwitcher.init(this, NavigationHistory.Screen.CONFIGURATION);
    }

    private void bindViews() {
        if (wirelessInput == null) {
            wirelessInput = (EditText) findViewById(R.id.editConfigWireless);
            wirelessInput.setHint("WIRELESS");
        }

        if (wdirInput == null) {
            wdirInput = (EditText) findViewById(R.id.editConfigWDir);
            wdirInput.setHint("WDIR");
        }

        if (companyInput == null) {
            companyInput = (EditText) findViewById(R.id.editConfigCompanyN);
            companyInput.setHint("COMPANYN");
        }

        if (extra1Input == null) {
            extra1Input = (EditText) findViewById(R.id.editConfigExtra1);
            extra1Input.setHint("EXTRA1");
        }

        if (resultText == null) {
            resultText = (TextView) findViewById(R.id.textConfigResult);
        }

        if (progressBar == null) {
            progressBar = (ProgressBar) findViewById(R.id.pbConfig);
        }

        if (saveButton == null) {
            saveButton = (Button) findViewById(R.id.btnConfigSave);
            saveButton.setText(CommonHelper.getSettingOrDefault("00267", "Save"));
        }

        if (testButton == null) {
            testButton = (Button) findViewById(R.id.btnConfigTest);
            testButton.setText("Test Connection");
        }

        if (closeButton == null) {
            closeButton = (Button) findViewById(R.id.btnConfigClose);
            closeButton.setText(CommonHelper.getSettingOrDefault("00016", "CANCEL"));
        }
    }

    private void loadSettings() {
        TrsnStore settings = PDroidApp.getSettings();
        wirelessInput.setText(settings.getWireless());
        wdirInput.setText(settings.getWDir());
        companyInput.setText(settings.getCompanyN());
        extra1Input.setText(settings.getExtra1());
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
            tv.setText("CONFIGURATION");
        }
    }

    public void clickSave(View view) {
        TrsnStore settings = PDroidApp.getSettings();
        settings.setWireless(wirelessInput.getText().toString().trim());
        settings.setWDir(wdirInput.getText().toString().trim());
        settings.setCompanyN(companyInput.getText().toString().trim());
        settings.setExtra1(extra1Input.getText().toString().trim());

        if (settings.saveOrInsert()) {
            PDroidApp.syncSettings();
            resultText.setText(CommonHelper.getSettingOrDefault("00267", "Save") + ": OK");
        } else {
            resultText.setText(CommonHelper.getSettingOrDefault("00214", "Cannot save, please try again."));
        }
    }

    public void clickTestConnection(View view) {
        new TestConnectionTask(wdirInput.getText().toString().trim(), companyInput.getText().toString().trim()).execute();
    }

    public void clickClose(View view) {
        PDroidApp.unregisterActivity(this);
        Intent intent = new Intent(PDroidApp.getAppContext(), LoginActivity.class);
        finish();
        startActivity(intent);
    }

    // SOAP TestConnection2(sNumber, cName, loginID, anything) at <WDIR>/BratenixWebService/BratenixService.asmx
    private class TestConnectionTask extends AsyncTask<Void, Void, String> {
        private final String serverUrl;
        private final String companyName;

        TestConnectionTask(String serverUrl, String companyName) {
            this.serverUrl = serverUrl;
            this.companyName = companyName;
        }

        @Override
        public void onPreExecute() {
            testButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            resultText.setText("");
        }

        @Override
        public String doInBackground(Void... params) {
            if (serverUrl.isEmpty()) {
                return CommonHelper.getSettingOrDefault("00362", "ERROR: The wireless directory is invalid.");
            }
            TrsnStore settings = PDroidApp.getSettings();
            SoapObject request = new SoapObject("http://tempuri.org/", TEST_CONNECTION2_METHOD);
            request.addProperty("sNumber", settings.getUnit());
            request.addProperty("cName", companyName);
            request.addProperty("loginID", settings.getUserOn());
            request.addProperty("anything", "dana test from mobile");
            return new MessageBuilder().sendWithTimeout(request, serverUrl, TEST_CONNECTION2_METHOD, 20000);
        }

        @Override
        public void onPostExecute(String response) {
            testButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            if (response != null && response.contains(TEST_CONNECTION2_METHOD + "Result=OK")) {
                resultText.setText("OK: " + response);
            } else {
                resultText.setText(serverUrl.isEmpty() ? response : "ERROR: " + response);
            }
        }
    }
}
