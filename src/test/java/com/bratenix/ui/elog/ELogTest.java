package com.bratenix.ui.elog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratenix.R;
import com.bratenix.init.AppStart;
import com.bratenix.init.PDroidApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import io.reactivex.plugins.RxJavaPlugins;
import server.CompanyServer;

/** Patron check-in, check-out, e-log info, on an e-log device (PHYDS "R") of a server without ASP pages, with no network. */
@RunWith(RobolectricTestRunner.class)
public class ELogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ELogActivity elog;

    @Before
    public void openTheELog() {
        AppStart.configure("R", "pat", "pat", "secret");
        AppStart.sql("INSERT INTO PALIAS (PSCREEN, PFIELD, PALIAS, PALLOWED) VALUES ('All', 'NoASP', '', 'y')");
        elog = (ELogActivity) AppStart.start();
        AppStart.offline();
    }

    @After
    public void rxBackToItsThreads() {
        RxJavaPlugins.reset();
    }

    private String checkIn(String patron, String phoneDigits) {
        ((EditText) elog.findViewById(R.id.txtPatron)).setText(patron);
        ((EditText) elog.findViewById(R.id.txtPeople)).setText("2");
        EditText phone = (EditText) elog.findViewById(R.id.txtPhone);
        phone.setText(phone.getText() + phoneDigits);
        elog.findViewById(R.id.btnCheckIn).performClick();
        ShadowLooper.idleMainLooper();
        return message(ShadowDialog.getLatestDialog());
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static int open() {
        return AppStart.count("SELECT * FROM TReLog WHERE IFNULL(CheckOutDate,'') = ''");
    }

    @Test
    public void checkInKeepsPatronsOfflineWithTheChosenPhonePrefix() {
        Spinner country = (Spinner) elog.findViewById(R.id.spnCountry);
        country.setSelection(2); // Australia, +61
        ShadowLooper.idleMainLooper();
        assertEquals("61", ((EditText) elog.findViewById(R.id.txtPhone)).getText().toString());

        assertTrue(checkIn("Ann Lee", "411222333").startsWith("Entry added! No connectivity."));
        assertTrue(checkIn("Bob Ray", "411444555").startsWith("Entry added! No connectivity."));
        assertEquals(1, AppStart.count("SELECT * FROM TReLog WHERE PatronName = 'Ann Lee' AND CellNum = '61411222333'"
                + " AND Partyof = '2' AND CheckInDate <> ''"));
        assertEquals(2, open());

        // the prefix is kept for the next check-in, also on a new screen
        assertEquals("61", elog.getSharedPreferences("ElogActivityPrefs", 0).getString("phoneCode", ""));
        ELogActivity again = org.robolectric.Robolectric.buildActivity(ELogActivity.class).setup().get();
        assertEquals("61", ((EditText) again.findViewById(R.id.txtPhone)).getText().toString());
    }

    @Test
    public void choosingACountryWithoutACodeTakesOnlyTheLeadingPrefixOff() {
        Spinner country = (Spinner) elog.findViewById(R.id.spnCountry);
        country.setSelection(3); // UK, +44
        ShadowLooper.idleMainLooper();
        EditText phone = (EditText) elog.findViewById(R.id.txtPhone);
        phone.setText(phone.getText() + "1234445566");
        country.setSelection(9); // Other: no code
        ShadowLooper.idleMainLooper();
        assertEquals("1234445566", phone.getText().toString());
    }

    @Test
    public void checkInRefusesAnEmptyPatronNameOrPhone() {
        assertEquals("Please enter Patron Name", checkIn("", "555"));
        ((EditText) elog.findViewById(R.id.txtPhone)).setText("");
        assertEquals("Please enter phone number", checkIn("Ann Lee", ""));
        assertEquals(0, AppStart.count("SELECT * FROM TReLog"));
    }

    @Test
    public void checkOutOneThenAll() {
        checkIn("Ann Lee", "1");
        checkIn("Bob Ray", "2");
        checkIn("Cy Moe", "3");
        elog.clickCheckOut(null);
        ELogCheckOutActivity out = (ELogCheckOutActivity) AppStart.follow(elog);
        ListView list = (ListView) out.findViewById(R.id.logList);
        assertEquals(3, list.getAdapter().getCount());

        list.setItemChecked(0, true);
        out.findViewById(R.id.btnCheckOut).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, open());
        assertEquals(2, list.getAdapter().getCount());

        out.findViewById(R.id.btnCheckOutAll).performClick();
        AppStart.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, open());
        assertEquals(3, AppStart.count("SELECT * FROM TReLog WHERE CheckOutTime <> ''"));
    }

    @Test
    public void checkOutAfterASearchChecksOutTheTickedPatron() {
        checkIn("Mirela Toth", "1");
        checkIn("Dev Okafor", "2");
        elog.clickCheckOut(null);
        ELogCheckOutActivity out = (ELogCheckOutActivity) AppStart.follow(elog);
        ((EditText) out.findViewById(R.id.searchText)).setText("okaf");
        out.findViewById(R.id.imageBtnSearch).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) out.findViewById(R.id.logList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        out.findViewById(R.id.btnCheckOut).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Mirela Toth;", AppStart.query("SELECT PatronName FROM TReLog WHERE IFNULL(CheckOutDate,'') = ''"));
    }

    @Test
    public void aCheckOutOnceOnlineGoesToTheServerAndLeavesTheDevice() throws Exception {
        checkIn("Ann Lee", "1");
        CompanyServer server = new CompanyServer(tmp.getRoot()).start(0);
        PDroidApp.getSettings().setWDir(server.getBaseUrl());
        PDroidApp.getSettings().saveOrInsert();
        shadowOf((ConnectivityManager) elog.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppStart.presentersInLine();
        elog.clickCheckOut(null);
        ELogCheckOutActivity out = (ELogCheckOutActivity) AppStart.follow(elog);

        ((ListView) out.findViewById(R.id.logList)).setItemChecked(0, true);
        out.findViewById(R.id.btnCheckOut).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(server.query("SELECT PatronName || '|' || CheckOutDate AS v FROM TReLog").get(0).get("v").matches("Ann Lee\\|\\d{8}"));
        assertEquals(0, AppStart.count("SELECT * FROM TReLog"));
        server.stop();
    }

    @Test
    public void infoShowsCompanyDeviceAndVersion() {
        elog.clickInfo(null);
        Activity info = AppStart.follow(elog);
        String texts = AppStart.visibleTexts(info.getWindow().getDecorView());
        assertTrue(texts, texts.contains("ACME\nDevice: DR1001\nVersion 6.42.31\n"));
        info.findViewById(R.id.btnClose).performClick();
        assertTrue(info.isFinishing());
    }
}
