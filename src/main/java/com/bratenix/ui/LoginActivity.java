package com.bratenix.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import app.asset.CommonHelper;
import app.asset.UserRecord;
import app.auth.Authenticator;
import app.auth.ResultEntry;
import app.db.option.StateHandler;
import app.db.option.ViewActions;
import app.navigation.ActivitySwitcher;
import app.sync2.LoginFlowTask;
import app.ui.list.NavigationHistory;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Login screen: user name and password are checked by LoginFlowTask against TRNAMES
 * (UserRecord.verifyPassword); the task then routes to configuration, proximity, e-log,
 * sync or the main menu. The configuration (admin) entry asks for the admin password.
 */
public class LoginActivity extends AppCompatActivity implements Authenticator, StateHandler {

    private ImageView logoImage = null;
    private TextView titleText = null;
    private TextView messageText = null;
    private EditText userInput = null;
    private EditText passwordInput = null;
    private Button loginButton = null;
    private ProgressBar loginProgress = null;

    private String userName = "";
    private String password = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        PDroidApp.registerActivity(this);

        // back from the e-log logout (its records were sent): the user is signed off, so that the
        // next start asks for a login again instead of reopening the e-log (PDroidActivity checks USERON)
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("needSync", false)) {
            PDroidApp.updateUserData("");
        }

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

        ActivitySwitcher.init(this, NavigationHistory.Screen.LOGIN);
    }

    private void bindViews() {
        if (logoImage == null) {
            logoImage = (ImageView) findViewById(R.id.imgLoginLogo);
            logoImage.setImageBitmap(CommonHelper.loadLogoBitmap(getApplicationContext()));
        }

        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.textLoginTitle);
            titleText.setText(PDroidApp.getSettings().getCompanyN());
        }

        if (messageText == null) {
            messageText = (TextView) findViewById(R.id.textLoginMessage);
        }

        if (userInput == null) {
            userInput = (EditText) findViewById(R.id.editLoginUser);
            userInput.setHint("USER NAME");
            userInput.setText(PDroidApp.getSettings().getUserOn());
        }

        if (passwordInput == null) {
            passwordInput = (EditText) findViewById(R.id.editLoginPassword);
            passwordInput.setHint(CommonHelper.getSettingOrDefault("00077", "PASSWORD"));
        }

        if (loginButton == null) {
            loginButton = (Button) findViewById(R.id.btnLogin);
            loginButton.setText("LOGIN");
        }

        if (loginProgress == null) {
            loginProgress = (ProgressBar) findViewById(R.id.pbLogin);
        }
    }

    private void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null) {
            mgr.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        }
    }

    private void startLogin(LoginFlowTask.UserType userType, String user, String pass) {
        userName = user.trim();
        password = pass;
        messageText.setText("");
        new LoginFlowTask(this, userType, this, this, sessionActions).execute();
    }

    public void clickLogin(View view) {
        hideKeyboard();
        startLogin(LoginFlowTask.UserType.USER, userInput.getText().toString(), passwordInput.getText().toString());
    }

    // Admin entry to the server configuration: asks for the admin password, LoginFlowTask opens ConfigurationActivity
    public void clickConfiguration(View view) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View promptView = inflater.inflate(R.layout.prompt_password, null);

        final EditText editText = (EditText) promptView.findViewById(R.id.editTextPassword);
        final TextView textView = (TextView) promptView.findViewById(R.id.txtPassword);
        textView.setText(CommonHelper.getSettingOrDefault("00077", "PASSWORD") + " :");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(promptView);
        builder.setCancelable(false);
        builder.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startLogin(LoginFlowTask.UserType.ADMIN, "", editText.getText().toString());
            }
        });
        builder.setNegativeButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    // Admin password: company code followed by yy, MM and dd each doubled to two digits (as ConfigProximityActivity)
    private String getAdminPassword() {
        String date = new SimpleDateFormat("yy-MM-dd").format(Calendar.getInstance().getTime());
        String code = "";
        for (String part : date.split("-")) {
            int doubled = Integer.parseInt(part) * 2;
            code += (doubled < 10) ? "0" + doubled : String.valueOf(doubled);
        }
        return PDroidApp.getSettings().getCompanyN() + code;
    }

    // Runs in LoginFlowTask.doInBackground
    @Override
    public ResultEntry authenticate(LoginFlowTask.UserType userType) {
        if (userType == LoginFlowTask.UserType.ADMIN) {
            if (password.equals(getAdminPassword())) {
                if (isBlocked()) {
                    return new ResultEntry(false, getString(R.string.CompanyBlocked), LoginFlowTask.UserType.ADMIN);
                }
                return new ResultEntry(true, "", LoginFlowTask.UserType.ADMIN);
            }
            return new ResultEntry(false, CommonHelper.getSettingOrDefault("00533", "Wrong password!"), LoginFlowTask.UserType.ADMIN);
        }

        if (userName.isEmpty() || !UserRecord.verifyPassword(userName, password)) {
            return new ResultEntry(false, CommonHelper.getSettingOrDefault("00018", "Invalid login."), userType);
        }
        if (isBlocked()) {
            return new ResultEntry(false, getString(R.string.CompanyBlocked), userType);
        }

        // logged-in user and level (TRSN2.USERON / LEVELON), read by the routing that follows
        PDroidApp.updateUserData(userName);
        PDroidApp.syncSettings();
        // crash reports name this device and its company
        PDroidApp.setDeviceKey(PDroidApp.getDeviceKey());

        return new ResultEntry(true, "", userType);
    }

    // The maker's kill switch (PDroidApp.isBlocked: comps/<company>.asp answers BAD): the app says so, exits and clears the user
    private boolean isBlocked() {
        if (!PDroidApp.isBlocked()) {
            return false;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PDroidApp.showMessage(R.string.CompanyBlocked);
            }
        });
        return true;
    }

    // StateHandler: before the login runs
    @Override
    public void hide() {
        loginButton.setEnabled(false);
        loginProgress.setVisibility(View.VISIBLE);
    }

    // StateHandler: after the login ran
    @Override
    public void show() {
        loginButton.setEnabled(true);
        loginProgress.setVisibility(View.GONE);
    }

    // What LoginFlowTask asks of the screen (a separate object: its onStop is not the activity's lifecycle onStop)
    private final ViewActions sessionActions = new ViewActions() {
        // the device must sync first (TRSN2.MUSTSYNC)
        @Override
        public void onRefresh() {
            PDroidApp.unregisterActivity(LoginActivity.this);
            Intent intent = new Intent(PDroidApp.getAppContext(), WirelessActivity.class);
            finish();
            startActivity(intent);
        }

        // the login was refused with an error that LoginFlowTask shows
        @Override
        public void onStop() {
            passwordInput.setText("");
        }

        // invalid user name or password
        @Override
        public void onReset() {
            passwordInput.setText("");
            messageText.setText(CommonHelper.getSettingOrDefault("00018", "Invalid login."));
            passwordInput.requestFocus();
        }
    };
}
