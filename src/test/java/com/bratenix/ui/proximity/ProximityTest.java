package com.bratenix.ui.proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bratenix.R;
import com.bratenix.init.AppStart;
import com.bratenix.init.PDroidActivity;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.proximity.beacon.BeaconMonitoringService;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import io.reactivex.plugins.RxJavaPlugins;
import server.CompanyServer;

/** The proximity screen and its configuration (and its sync), alarms, monitoring service, receivers, boot start. */
@RunWith(RobolectricTestRunner.class)
public class ProximityTest {

    private static final Region REGION = new Region("AcmeBeacon", null, null, null);
    private static final String ANN = "e51822a9-0000-1111-2222-00aabbccdd01";
    private static final String BOB = "e51822a9-0000-1111-3333-00aabbccdd02";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void rxBackToItsThreads() {
        RxJavaPlugins.reset();
    }

    /** A proximity device (PHYDS "K" = no login, range 3 feet) of a "PHY" company: distances in feet. */
    private static ProximityActivity start(String phyds) {
        AppStart.configure(phyds, "", "pat", "secret");
        PDroidApp.getSettings().setBeacon("e51822a9-0000-3333-4444-00ffeeddcc99");
        PDroidApp.getSettings().setCompanyN("PHYACME");
        PDroidApp.getSettings().saveOrInsert();
        return (ProximityActivity) AppStart.start();
    }

    /** The radio (the AltBeacon stand-in) sees these beacons; rssi -53 is 0.5 m, -57 0.8 m, -79 10 m (txPower -59). */
    private static void range(Object... idAndRssi) {
        Beacon[] beacons = new Beacon[idAndRssi.length / 2];
        for (int i = 0; i < beacons.length; i++) {
            beacons[i] = new Beacon.Builder().setId1((String) idAndRssi[2 * i]).setId2("1").setId3("1")
                    .setTxPower(-59).setRssi((Integer) idAndRssi[2 * i + 1]).build();
        }
        BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).rangeBeacons(REGION, Arrays.asList(beacons));
        ShadowLooper.idleMainLooper();
    }

    private static int rows(String status) {
        return AppStart.count("SELECT * FROM TRPHYDS WHERE TRPSTATUS = ?", status);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void twoNearbyDevicesAreListedWithDistancesAndLogged() {
        ProximityActivity screen = start("K3F60");
        range(ANN, -53, BOB, -57, "e51822a9-0000-1111-4444-00aabbccdd03", -79);

        assertEquals("2", ((TextView) screen.findViewById(R.id.textCount)).getText().toString());
        ListView list = (ListView) screen.findViewById(R.id.listDevices);
        String shown = AppStart.visibleTexts(list.getAdapter().getView(0, null, list))
                + AppStart.visibleTexts(list.getAdapter().getView(1, null, list));
        assertTrue(shown, shown.contains("Device: DRAABBCCDD01 - Distance: 1 feet"));
        assertTrue(shown, shown.contains("Device: DRAABBCCDD02 - Distance: 2 feet"));
        assertEquals(1, AppStart.count("SELECT * FROM TRPHYDS WHERE TRPSTATUS = 'N' AND TRPMYDR = 'DRFFEEDDCC99'"
                + " AND TRPOTDR = 'DRAABBCCDD01' AND TRPOUID = '11112222' AND TRPDIST = '2'"));
        assertEquals(2, rows("N"));
    }

    @Test
    public void aDeviceWithoutItsOwnBeaconIdStillListsTheDevicesNearby() {
        AppStart.configure("K3F60", "", "pat", "secret"); // TRSN2.BEACON left empty
        PDroidApp.getSettings().setCompanyN("PHYACME");
        PDroidApp.getSettings().saveOrInsert();
        ProximityActivity screen = (ProximityActivity) AppStart.start();
        range(ANN, -53);

        assertEquals("1", ((TextView) screen.findViewById(R.id.textCount)).getText().toString());
        ListView list = (ListView) screen.findViewById(R.id.listDevices);
        assertEquals("Device: DRAABBCCDD01 - Distance: 1 feet\n", AppStart.visibleTexts(list.getAdapter().getView(0, null, list)));
    }

    @Test
    public void aContactThatMovesIsLoggedAgainAndOnceWhenItLeaves() {
        start("K3F60");
        range(ANN, -53);
        range(ANN, -53);
        assertEquals(1, AppStart.count("SELECT * FROM TRPHYDS"));
        range(ANN, -57); // 2 -> 3 feet
        assertEquals(1, rows("M"));
        range(ANN, -79); // 33 feet: beyond the range
        assertEquals(1, rows("L"));
        assertEquals(1, AppStart.count("SELECT DISTINCT ExposeNum FROM TRPHYDS"));
    }

    @Test
    public void theAlertIsShownOnlyWhenTheProximityScreenIsNotInFront() {
        start("K3F60");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        BeaconManager radio = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        ActivityController<ProximityActivity> screen = Robolectric.buildActivity(ProximityActivity.class).setup();
        radio.enterRegion(REGION);
        assertEquals(0, shadowOf(notifications).size());

        screen.pause();
        radio.enterRegion(REGION);
        assertEquals("Acme - Proximity Alert", shadowOf(notifications).getNotification(1).extras.getString("android.title"));
    }

    @Test
    public void configurationAsksForTheAdminPasswordSavesThePhydsCodesAndTellsTheProximityScreen() {
        ProximityActivity proximity = start("K3F60");
        proximity.clickConfig(null);
        ConfigProximityActivity config = (ConfigProximityActivity) AppStart.follow(proximity);

        enterPassword("PHYACME123456");
        assertEquals("Wrong password!", message(ShadowDialog.getLatestDialog()));
        AppStart.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE); // RETRY
        enterPassword(AppStart.adminPassword("PHYACME"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        config.findViewById(R.id.buttonLogout).performClick();
        assertEquals("This mode has no logout function", message(ShadowDialog.getLatestDialog()));
        ((EditText) config.findViewById(R.id.editTextPHYDS)).setText("K4");
        config.findViewById(R.id.buttonSave).performClick();
        assertEquals("Fields cannot be blank.", message(ShadowDialog.getLatestDialog()));
        assertFalse(config.isFinishing());

        ((EditText) config.findViewById(R.id.editTextPHYDS)).setText("K4F");
        ((EditText) config.findViewById(R.id.editTextRSSI)).setText("45");
        config.findViewById(R.id.buttonSave).performClick();
        assertTrue(config.isFinishing());
        assertEquals(22, shadowOf(config).getResultCode());
        assertEquals(1, AppStart.count("SELECT * FROM TRSN2 WHERE PHYDS = 'K4F4500'"));

        shadowOf(proximity).receiveResult(shadowOf(proximity).getNextStartedActivityForResult().intent,
                22, shadowOf(config).getResultIntent());
        range(ANN, -60); // 1.1 m = 3.7 feet: now in range
        assertEquals("1", ((TextView) proximity.findViewById(R.id.textCount)).getText().toString());
    }

    @Test
    public void syncOnTheConfigurationSendsTheUnsentContactsToTheServer() throws Exception {
        CompanyServer server = new CompanyServer(tmp.getRoot()).start(0);
        server.execSql("INSERT INTO TRSN2 (UNIT, WIRELESS, WDIR, COMPANYN, EXTRA1) VALUES ('DR1001', '2', ?, 'PHYACME', '001')", server.getBaseUrl());
        server.execSql("INSERT INTO TRPHYDS (TRPID, TRPMYDR, TRPOTDR, TRPDIST, TRPDataSent) VALUES ('7', 'DR3003', 'DR1001', '2.0', 'Y')");
        ProximityActivity proximity = start("K3F60");   // a K device has no user
        PDroidApp.getSettings().setWDir(server.getBaseUrl());
        PDroidApp.getSettings().saveOrInsert();
        AppStart.sql("INSERT INTO TRPHYDS (TRPID, TRPDate, TRPMYDR, TRPOTDR, TRPDIST) VALUES ('1', '20240101', 'DR1001', 'DR2002', '1.5')");
        AppStart.presentersInLine();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        proximity.findViewById(R.id.btnConfig).performClick();
        ConfigProximityActivity config = (ConfigProximityActivity) AppStart.follow(proximity);
        enterPassword(AppStart.adminPassword("PHYACME"));

        config.findViewById(R.id.buttonSync).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("DR2002|1.5", server.query("SELECT TRPOTDR || '|' || TRPDIST AS v FROM TRPHYDS WHERE TRPMYDR = 'DR1001'").get(0).get("v"));
        // the fetch that follows the send brings back the server's contacts, the device's own among them, marked sent
        assertEquals("DR1001>DR2002 Y;DR3003>DR1001 Y;", AppStart.query("SELECT TRPMYDR || '>' || TRPOTDR || ' ' || TRPDataSent FROM TRPHYDS ORDER BY TRPMYDR"));
        server.stop();
    }

    private static void enterPassword(String password) {
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editTextPassword)).setText(password);
        AppStart.press(prompt, DialogInterface.BUTTON_NEGATIVE); // OK
    }

    @Test
    public void alarmsTurnTheScreenOnAndOffPingDailyAndAskForASync() {
        ProximityActivity screen = start("K3F6078"); // timer: on at 7, off at 8
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(4, alarms.getScheduledAlarms().size());
        while (shadowOf(app).getNextStartedActivity() != null) { }

        for (ShadowAlarmManager.ScheduledAlarm alarm : new java.util.ArrayList<>(alarms.getScheduledAlarms())) {
            String action = shadowOf(alarm.operation).getSavedIntent().getStringExtra("ACTION");
            alarms.fireAlarm(alarm);
            ShadowLooper.idleMainLooper();
            if (action.equals("TURNON")) {
                assertEquals(ProximityActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            }
        }
        assertTrue(screen.isFinishing()); // TURNOFF
        assertEquals(1, AppStart.count("SELECT * FROM TRPHYDS WHERE TRPSTATUS = 'E' AND ExposeNum = 'DailyPing' AND TRPMYDR = 'DR1001'"));
        String sent = "";
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            sent += broadcast.getAction() + ";";
        }
        assertTrue(sent, sent.contains("TURN_OFF;") && sent.contains("SYNC_AUTO;"));
    }

    @Test
    public void withTheTimerOffOnlyThePingAndSyncAlarmsAreSet() {
        start("K3F6000");
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void theMonitoringServiceRunsInTheForegroundAndBringsTheScreenBackWhenTheScreenGoesOff() {
        start("K3F60");
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BeaconMonitoringService.class.getName(), started.getComponent().getClassName());

        BeaconMonitoringService service = Robolectric.buildService(BeaconMonitoringService.class, started).create().startCommand(0, 1).get();
        assertEquals("Bratenix - Proximity Alert",
                shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        while (shadowOf(app).getNextStartedActivity() != null) { }
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(ProximityActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        service.onDestroy();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootStartsTheAppAndTheStateReceiversAreRegistered() {
        start("K3F60");
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) { }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent boot = shadowOf(app).getNextStartedActivity();
        assertNotNull(boot);
        assertEquals(PDroidActivity.class.getName(), boot.getComponent().getClassName());
        assertEquals(ProximityActivity.class, AppStart.follow(Robolectric.buildActivity(PDroidActivity.class, boot).setup().get()).getClass());

        for (String action : new String[] {"android.bluetooth.adapter.action.STATE_CHANGED", "android.location.PROVIDERS_CHANGED"}) {
            assertEquals(action, 1, app.getPackageManager().queryBroadcastReceivers(new Intent(action).setPackage(app.getPackageName()), 0).size());
        }
    }
}
