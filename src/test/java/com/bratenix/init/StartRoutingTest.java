package com.bratenix.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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
    public void theKillSwitchRefusesAGoodPasswordAndClearsTheUser() throws Exception {
        CompanyServer server = new CompanyServer(tmp.getRoot()).start(0);
        System.setProperty("pdroid.central", server.getCentralUrl());
        try {
            AppStart.configure("", "pat", "pat", "secret");
            Activity login = AppStart.start();
            logIn(login, "pat", "secret");
            assertEquals(login.getString(R.string.CompanyBlocked), ShadowToast.getTextOfLatestToast());
            assertTrue(login.isFinishing());
            assertNull(AppStart.follow(login));
            assertEquals(";", AppStart.query("SELECT USERON FROM TRSN2"));
        } finally {
            System.clearProperty("pdroid.central");
            server.stop();
        }
    }

    @Test
    public void theConnectionTestAsksTheServerForTheCompany() throws Exception {
        CompanyServer server = new CompanyServer(tmp.getRoot()).start(0);
        server.execSql("INSERT INTO TRSN2 (UNIT, COMPANYN) VALUES ('DR1001', 'ACME')");
        AppStart.configure("", "", "pat", "secret");
        Activity login = AppStart.start();
        login.findViewById(R.id.imgLoginConfig).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextPassword)).setText(AppStart.adminPassword("ACME"));
        AppStart.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Activity config = AppStart.follow(login);
        TextView result = (TextView) config.findViewById(R.id.textConfigResult);
        AppStart.type(config, R.id.editConfigWDir, "");
        config.findViewById(R.id.btnConfigTest).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("ERROR: The wireless directory is invalid.", result.getText().toString());
        AppStart.type(config, R.id.editConfigWDir, server.getBaseUrl());
        config.findViewById(R.id.btnConfigTest).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(result.getText().toString(), result.getText().toString().startsWith("OK: TestConnection2Response{TestConnection2Result=OK - ACME connected"));
        AppStart.type(config, R.id.editConfigCompanyN, "BETA");
        config.findViewById(R.id.btnConfigTest).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(result.getText().toString(), result.getText().toString().startsWith("ERROR: TestConnection2Response{TestConnection2Result=NOT OK - BETA unknown"));
        server.stop();
    }

    @Test
    public void anELogDeviceWithAUserOnOpensTheELog() {
        AppStart.configure("R", "pat", "pat", "secret");
        assertEquals(ELogActivity.class, AppStart.start().getClass());
    }
}
