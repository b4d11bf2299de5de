package com.bratenix.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.bratenix.R;
import com.bratenix.ui.LandingNewActivity;
import com.bratenix.ui.LoginActivity;
import com.bratenix.ui.appstore.FirstUseActivity;
import com.bratenix.ui.elog.ELogActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    private static void logIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.editLoginUser)).setText(user);
        ((EditText) login.findViewById(R.id.editLoginPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aNewInstallOpensFirstUse() {
        assertEquals(FirstUseActivity.class, AppStart.start().getClass());
    }

    @Test
    public void aConfiguredDeviceAsksForALoginAndRefusesABadPassword() {
        AppStart.configure("", "", "pat", "secret");
        Activity login = AppStart.start();
        assertEquals(LoginActivity.class, login.getClass());

        logIn(login, "pat", "wrong");
        assertEquals("Invalid login.", ((TextView) login.findViewById(R.id.textLoginMessage)).getText().toString());

        logIn(login, "pat", "secret");
        assertTrue(login.isFinishing());
        assertEquals("DR1001", FirebaseCrashlytics.getInstance().getUserId());
        assertEquals(LandingNewActivity.class, AppStart.follow(login).getClass());
    }

    @Test
    public void theConnectionTestWithNoServerAddressSaysSoOnce() {
        AppStart.configure("", "", "pat", "secret");
        Activity login = AppStart.start();
        login.findViewById(R.id.imgLoginConfig).performClick();
        String date = "";
        for (String part : new java.text.SimpleDateFormat("yy-MM-dd").format(new java.util.Date()).split("-")) {
            date += String.format("%02d", Integer.parseInt(part) * 2);
        }
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextPassword)).setText("ACME" + date);
        AppStart.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Activity config = AppStart.follow(login);
        AppStart.type(config, R.id.editConfigWDir, "");
        config.findViewById(R.id.btnConfigTest).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("ERROR: The wireless directory is invalid.", ((TextView) config.findViewById(R.id.textConfigResult)).getText().toString());
    }

    @Test
    public void anELogDeviceWithAUserOnOpensTheELog() {
        AppStart.configure("R", "pat", "pat", "secret");
        assertEquals(ELogActivity.class, AppStart.start().getClass());
    }
}
