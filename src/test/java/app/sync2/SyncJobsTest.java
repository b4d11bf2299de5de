package app.sync2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bratenix.R;
import com.bratenix.init.AppStart;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.WirelessActivity;
import com.bratenix.ui.appstore.FirstUseActivity;
import com.bratenix.ui.elog.ELogActivity;
import com.bratenix.ui.repair.ViewRepairDetailListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import app.asset.CommonHelper;
import app.auth.OperationResult;
import app.inspection.DatabaseHelper;
import app.webservice.SoapJobsTest;
import io.reactivex.plugins.RxJavaPlugins;
import server.CompanyServer;

/** The sync jobs of the sync screen and of the inspection, run as a user would against the company server's replacement. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CompanyServer server;

    @Before
    public void startServer() throws Exception {
        server = new CompanyServer(tmp.getRoot()).start(0);
    }

    @After
    public void stopServer() {
        System.clearProperty("pdroid.central");
        server.stop();
        RxJavaPlugins.reset();
    }

    /** Points the configured device at the server, whose fetched database holds the same settings row and user. */
    private void pointAtServer() throws Exception {
        PDroidApp.getSettings().setWDir(server.getBaseUrl());
        PDroidApp.getSettings().saveOrInsert();
        server.execSql("INSERT INTO TRSN2 (UNIT, WIRELESS, WDIR, COMPANYN, EXTRA1) VALUES ('DR1001', '2', ?, 'ACME', '001')", server.getBaseUrl());
        server.execSql("INSERT INTO TRNames (ID, NAMES, LOGIN1, PWD1, LEVEL1) VALUES ('1', 'Pat Field', 'pat', 'secret', 'U')");
    }

    private static final String[] NO_ASP = {"All", "NoASP", "y"};

    private WirelessActivity syncScreen(String... sql) throws Exception {
        return syncScreen(new String[0], sql);
    }

    /** Logged in with these PALIAS flags, the main menu's SYNC entry: the sync screen. */
    private WirelessActivity syncScreen(String[] palias, String... sql) throws Exception {
        Activity landing = AppStart.mainMenu(palias);
        AppStart.presentersInLine();
        pointAtServer();
        for (String statement : sql) {
            AppStart.sql(statement);
        }
        return (WirelessActivity) AppStart.menu(landing, "SYNC");
    }

    /** Answers OK to each question the job asks; returns the message it ends with. */
    private static String confirm() {
        DatabaseHelper.getInstance().close();   // as the app's own reads do: the fetched file is opened afresh
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        while (dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == android.view.View.VISIBLE) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String value(String query) {
        android.database.Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(query, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void fetchReplacesTheDataKeepingPicturesAndColumnsAndAddsClassify() throws Exception {
        WirelessActivity sync = syncScreen("INSERT INTO TRATTACH (RECID, TYPE, FILENAME) VALUES ('R1', 'D', 'R1_D.jpg')",
                "INSERT INTO TRGLOBAL (F01) VALUES ('cols')", "INSERT INTO MASSET (ASSET) VALUES ('OLD')");
        server.execSql("INSERT INTO MASSET (ASSET, TOOLNUM, DESCR) VALUES ('S1', 'TS1', 'From server')");
        server.execSql("ALTER TABLE TRRM2 DROP COLUMN CLASSIFY");
        server.execSql("INSERT INTO TRRM2 (IDDETAILS, ID) VALUES ('D1', 'R1')");
        sync.findViewById(R.id.btnWirelessFetch).performClick();
        assertEquals("Fetch new data completed successfully", confirm());
        assertEquals("S1", value("SELECT group_concat(ASSET) FROM MASSET"));
        SQLiteDatabase backup = SQLiteDatabase.openDatabase(new File(sync.getFilesDir(), "data_backups").listFiles()[0].getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals("OLD", DatabaseUtils.stringForQuery(backup, "SELECT group_concat(ASSET) FROM MASSET", null));   // taken before the fetch
        backup.close();
        assertEquals("R1_D.jpg", value("SELECT FILENAME FROM TRATTACH"));
        assertEquals("cols", value("SELECT F01 FROM TRGLOBAL"));
        assertEquals(1, AppStart.count("SELECT CLASSIFY FROM TRRM2"));
    }

    @Test
    public void theServerRefusesTheLoginOfAUserItDoesNotHold() throws Exception {
        WirelessActivity sync = syncScreen("INSERT INTO MASSET (ASSET) VALUES ('OLD')");
        server.execSql("DELETE FROM TRNames");
        sync.findViewById(R.id.btnWirelessFetch).performClick();
        assertTrue(confirm().contains("NOT OK - Unknown user"));
        assertEquals("OLD", value("SELECT ASSET FROM MASSET"));
    }

    @Test
    public void sendUpdatesAppliesEachDirtyRowAndTakesTheServerIds() throws Exception {
        WirelessActivity sync = syncScreen("INSERT INTO TRJOB (JOB, JOBNAME, NEW) VALUES ('J9', 'Plant', 'Y')",
                "INSERT INTO TRLOCATI (ID, NAME, NEW) VALUES ('-1', 'New site', 'Y')",
                "INSERT INTO TRFLOOR (ID, FLOOR, LOCID, NEW) VALUES ('-2', 'Ground', '-1', 'Y')",
                "INSERT INTO TROFFICE (LABEL, NAME, FLOOR, NEW) VALUES ('O9', 'Room 9', '-2', 'Y')",
                "INSERT INTO TRWORKER (WID, WFIRST, WLAST, NEW) VALUES ('W9', 'Ann', 'Lee', 'M')",
                "INSERT INTO MASSET (ASSET, OFFICE, DESCR, CHANGED) VALUES ('A9', 'O9', 'Pump', '1')",
                "INSERT INTO TRREPAIR (ID, WORKORDER, ASSET, DESCR, NEW) VALUES ('R9', 'WO9', 'A9', 'Check', 'Y')",
                "INSERT INTO TRRM2 (IDDETAILS, ID, DESCR, RESULT, NEW) VALUES ('D9', 'R9', 'Seal', 'Pass', 'Y')",
                "INSERT INTO TRRM3 (IDLINK, WHICHTABLE, DATA1, NEW) VALUES ('R9', 'R', 'note', 'Y')");
        sync.clickSendUpdates(null);
        assertEquals("Sent updates successfully!", confirm());
        assertEquals("Plant|New site|Ground|1|Room 9|1|Ann|Pump|O9|Check|Seal|Pass|note", server.query("SELECT j.JOBNAME || '|' || l.NAME || '|' || f.FLOOR || '|' || f.LOCID"
                + " || '|' || o.NAME || '|' || o.FLOOR || '|' || w.WFIRST || '|' || a.DESCR || '|' || a.OFFICE || '|' || r.DESCR || '|' || d.DESCR || '|' || d.RESULT || '|' || m.DATA1 AS v"
                + " FROM TRJOB j, TRLOCATI l, TRFLOOR f, TROFFICE o, TRWORKER w, MASSET a, TRRepair r, TRRM2 d, TRRM3 m").get(0).get("v"));
        assertEquals("1|1|1|3|3|3|4|3|3|3", value("SELECT l.ID || '|' || f.ID || '|' || o.FLOOR || '|' || l.NEW || '|' || f.NEW || '|' || o.NEW || '|' || w.NEW"
                + " || '|' || a.CHANGED || '|' || r.NEW || '|' || d.NEW FROM TRLOCATI l, TRFLOOR f, TROFFICE o, TRWORKER w, MASSET a, TRREPAIR r, TRRM2 d"));
    }

    @Test
    public void aRowTheServerRefusesAsksToResendAndStaysDirty() throws Exception {
        WirelessActivity sync = syncScreen("INSERT INTO TRREPAIR (ID, WORKORDER, NEW) VALUES ('R8', 'WO8', '')",
                "INSERT INTO TRRM2 (IDDETAILS, ID, DESCR, NEW) VALUES ('D8', 'R8', 'Seal', 'Y')");
        sync.clickSendUpdates(null);
        assertEquals("Sending Data did not complete. Please RESEND.", confirm());
        assertEquals("Y", value("SELECT NEW FROM TRRM2"));
    }

    @Test
    public void fetchReferenceFilesDownloadsThemIntoTheDataFolder() throws Exception {
        WirelessActivity sync = syncScreen("INSERT INTO TRATTACH2 (RECID, TYPE, FILENAME, SERVLOC, DATEADDED) VALUES ('A1', 'B', 'manual.pdf', 'docs/manual.pdf', '01/01/2030')");
        new File(tmp.getRoot(), "ACME/docs").mkdirs();
        Files.write(new File(tmp.getRoot(), "ACME/docs/manual.pdf").toPath(), "%PDF-1.4".getBytes());
        sync.clickFetchReferences(null);
        assertEquals("Fetch new data completed successfully", confirm());
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(PDroidApp.dataDirectory, "manual.pdf").toPath())));
    }

    @Test
    public void withoutAspPagesTheServerIsToldBeforeReferenceFilesAreFetched() throws Exception {
        WirelessActivity sync = syncScreen(NO_ASP, "INSERT INTO TRATTACH2 (RECID, TYPE, FILENAME, SERVLOC, DATEADDED) VALUES ('A1', 'B', 'manual.pdf', 'docs/manual.pdf', '01/01/2030')");
        new File(tmp.getRoot(), "ACME/docs").mkdirs();
        Files.write(new File(tmp.getRoot(), "ACME/docs/manual.pdf").toPath(), "%PDF-1.4".getBytes());
        assertFalse(new File(PDroidApp.dataDirectory).exists());   // a new device: no data folder yet
        sync.findViewById(R.id.btnWirelessFetchRef).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(PDroidApp.dataDirectory, "manual.pdf").toPath())));
        assertTrue(server.getMessages().toString(), server.getMessages().get(0).matches("1~" + CommonHelper.substituteChars("pat") + "~"
                + CommonHelper.substituteChars("DR1001") + "~0~\\d\\d:\\d\\d:\\d\\d~\\d{6}~~~~~~"));
    }

    @Test
    public void withoutAspPagesAReferenceFileNewerThanItsRecordIsKept() throws Exception {
        WirelessActivity sync = syncScreen(NO_ASP, "INSERT INTO TRATTACH2 (RECID, TYPE, FILENAME, SERVLOC, DATEADDED) VALUES ('A1', 'B', 'manual.pdf', 'docs/manual.pdf', '01/01/2020')");
        new File(PDroidApp.dataDirectory).mkdirs();
        Files.write(new File(PDroidApp.dataDirectory, "manual.pdf").toPath(), "%PDF-1.4 kept".getBytes());
        sync.findViewById(R.id.btnWirelessFetchRef).performClick();
        assertEquals("File is up to date: " + new File(PDroidApp.dataDirectory, "manual.pdf").getPath(), confirm());
        assertEquals("%PDF-1.4 kept", new String(Files.readAllBytes(new File(PDroidApp.dataDirectory, "manual.pdf").toPath())));
    }

    @Test
    public void withoutAspPagesAReferenceFileTheServerLacksIsReportedThoughALaterOneIsUpToDate() throws Exception {
        WirelessActivity sync = syncScreen(NO_ASP, "INSERT INTO TRATTACH2 (RECID, TYPE, FILENAME, SERVLOC, DATEADDED) VALUES "
                + "('A0', 'B', 'lost.pdf', 'docs/lost.pdf', '01/01/2020'), ('A1', 'B', 'manual.pdf', 'docs/manual.pdf', '01/01/2020')");
        new File(PDroidApp.dataDirectory).mkdirs();
        Files.write(new File(PDroidApp.dataDirectory, "manual.pdf").toPath(), "%PDF-1.4 kept".getBytes());
        sync.findViewById(R.id.btnWirelessFetchRef).performClick();
        String message = confirm();
        assertTrue(message, message.startsWith("Call failed") && message.contains("code=404"));
    }

    @Test
    public void withoutAspPagesSendImagesShowsTheUploadersResult() throws Exception {
        WirelessActivity sync = syncScreen(NO_ASP, "INSERT INTO TRATTACH (RECID, TYPE, FILENAME) VALUES ('D7', '2', 'pics/d7.jpg')");
        server.execSql("INSERT INTO TRRM2 (IDDETAILS, ID) VALUES ('D7', 'R1')");
        SoapJobsTest.picture("pics/d7.jpg");
        sync.findViewById(R.id.btnWirelessSendImages).performClick();
        assertEquals("Image successfully sent.", confirm());
        assertEquals("downloads/D7_2.jpg", server.query("SELECT FILENAME FROM TRATTACH2").get(0).get("FILENAME"));
    }

    @Test
    public void withoutAspPagesFetchAsksBeforeItDiscardsAChangedRecord() throws Exception {
        WirelessActivity sync = syncScreen(NO_ASP, "INSERT INTO MASSET (ASSET, CHANGED) VALUES ('A1', '1')", "UPDATE TRSN2 SET WASSET = 'Y'");
        server.execSql("INSERT INTO MASSET (ASSET) VALUES ('S1')");
        sync.findViewById(R.id.btnWirelessFetch).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppStart.dialog().startsWith("This will replace all Bratenix data"));
        AppStart.press("OK");
        assertTrue(AppStart.dialog().startsWith("New data and/or images still exist"));
        AppStart.press("CANCEL");
        assertEquals("A1|1", value("SELECT ASSET || '|' || CHANGED FROM MASSET"));
        sync.findViewById(R.id.btnWirelessFetch).performClick();
        assertEquals("Fetch new data completed successfully", confirm());
        assertEquals("S1", value("SELECT group_concat(ASSET) FROM MASSET"));
    }

    @Test
    public void theDatabaseBackupIsUploadedToTheServer() throws Exception {
        WirelessActivity sync = syncScreen();
        sync.findViewById(R.id.btnWirelessBackup).performClick();
        assertTrue(confirm().startsWith("sent: DR1001-"));
        assertEquals(sync.getDatabasePath("pdroid.db").length(), new File(tmp.getRoot(), "backups/ACME").listFiles()[0].length());
    }

    @Test
    public void changeCompanyFetchesTheOtherCompanysData() throws Exception {
        WirelessActivity sync = syncScreen("INSERT INTO TRSN3 (WDIR, COMPANYN, EXTRA1) VALUES ('" + server.getBaseUrl() + "', 'ACME', '001')",
                "INSERT INTO TRSN3 (WDIR, COMPANYN, EXTRA1) VALUES ('" + server.getBaseUrl() + "', 'BETA', '001')",
                "INSERT INTO TRGLOBAL (F01) VALUES ('acme cols')");
        server.execSql("UPDATE TRSN2 SET COMPANYN = 'BETA'");
        server.execSql("INSERT INTO MASSET (ASSET) VALUES ('B1')");
        sync.clickChangeCompany(null);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        list.getListView().performItemClick(null, 1, 1);
        assertEquals("Fetch new data completed successfully", confirm());
        assertEquals("BETA|B1|0", value("SELECT t.COMPANYN || '|' || a.ASSET || '|' || (SELECT COUNT(*) FROM TRGLOBAL) FROM TRSN2 t, MASSET a"));
    }

    @Test
    public void aWorkOrderWhoseAssetTheServerLacksIsSkipped() throws Exception {
        WirelessActivity sync = syncScreen("INSERT INTO TRREPAIR (ID, WORKORDER, ASSET, NEW) VALUES ('R7', 'WO7', 'GONE', 'Y')");
        sync.clickSendUpdates(null);
        assertEquals("Sent updates successfully!", confirm());
        assertEquals(0, server.query("SELECT * FROM TRRepair").size());
    }

    @Test
    public void completingAnInspectionSendsAndClosesItWhenAutoSendIsOn() throws Exception {
        ViewRepairDetailListActivity inspection = inspection("Wireless", "AutoSendWOs", "y");
        inspection.clickClose(null);
        ShadowLooper.idleMainLooper();
        assertEquals("Inspection has been successfully completed!", confirm());
        assertEquals("5", value("SELECT NEW FROM TRREPAIR"));
        assertEquals("2|RC|1|Pass", server.query("SELECT r.PWOSTATUS || '|' || r.RTYPE || '|' || (r.CDATE <> '') || '|' || d.RESULT AS v FROM TRRepair r, TRRM2 d").get(0).get("v"));
    }

    @Test
    public void anInspectionWhoseImageTheServerRefusedIsNotReportedAsCompleted() throws Exception {
        ViewRepairDetailListActivity inspection = inspection("Wireless", "AutoSendWOs", "y", "Wireless", "PSSPics", "Y");
        AppStart.sql("INSERT INTO TRATTACH (RECID, TYPE, FILENAME) VALUES ('D5', '2', 'pics/d5.jpg')");
        SoapJobsTest.picture("pics/d5.jpg");
        server.refuseS1 = "F~";   // the image's first piece does not reach the server
        inspection.findViewById(R.id.imgBtnRDClose).performClick();
        ShadowLooper.idleMainLooper();
        AppStart.press("OK");   // complete the inspection
        AppStart.press("OK");   // send the data
        String message = AppStart.dialog();
        assertTrue(message, message.startsWith("Some images could NOT be successfully sent"));
        assertEquals("D5", value("SELECT RECID FROM TRATTACH"));
    }

    /** Logged in with these PALIAS flags, pointed at the server: the open work order WO5 of asset A5, one line item passed. */
    private ViewRepairDetailListActivity inspection(String... palias) throws Exception {
        AppStart.mainMenu(palias);
        pointAtServer();
        AppStart.sql("INSERT INTO MASSET (ASSET, DESCR, CHANGED) VALUES ('A5', 'Pump', '1')");
        AppStart.sql("INSERT INTO TRREPAIR (ID, WORKORDER, ASSET, RTYPE, PWOSTATUS, NEW) VALUES ('R5', 'WO5', 'A5', 'RP', '0', 'Y')");
        AppStart.sql("INSERT INTO TRRM2 (IDDETAILS, ID, DESCR, RESULT, NEW) VALUES ('D5', 'R5', 'Seal', 'Pass', 'Y')");
        Intent open = new Intent(PDroidApp.getAppContext(), ViewRepairDetailListActivity.class).putExtra("id", "R5");
        return org.robolectric.Robolectric.buildActivity(ViewRepairDetailListActivity.class, open).setup().get();
    }

    /** What a SyncController reports to its screen. */
    private static final class Finished implements SyncController.SyncListener {
        OperationResult result;

        public void onStarted(SyncController.RequestType type) {
        }

        public void onProgress(SyncController.RequestType type, int progress, String message) {
        }

        public void onFinished(SyncController.RequestType type, OperationResult result, boolean mode2) {
            this.result = result;
        }
    }

    @Test
    public void waitingCountAndDbiFetchReadTheServersOpenWorkOrders() throws Exception {
        Activity landing = AppStart.mainMenu();
        pointAtServer();
        server.execSql("INSERT INTO TRRepair (ID, WORKORDER, LOCID, CDATE) VALUES ('1', 'WO1', 'L1', ''), ('2', 'WO2', 'L2', ''), ('3', 'WO3', 'L1', '01/01/2024')");
        Finished finished = new Finished();
        new SyncController(landing, SyncController.Stage.FetchCount, 0, finished).fetchWaitingCount();
        ShadowLooper.idleMainLooper();
        assertEquals("2", finished.result.getMessage());
        assertEquals("OK~1~", new SyncController(landing, SyncController.Stage.FetchDBI, 0, finished).fetchDbiSync("L1").getMessage().trim());
    }

    @Test
    public void eLogCheckInAndCheckOutAreUploaded() throws Exception {
        AppStart.configure("R", "pat", "pat", "secret");
        pointAtServer();
        ELogActivity elog = (ELogActivity) AppStart.start();
        ((EditText) elog.findViewById(R.id.txtPatron)).setText("Jo Guest");
        ((EditText) elog.findViewById(R.id.txtPhone)).setText("5550100");
        elog.clickCheckIn(null);
        ShadowLooper.idleMainLooper();
        assertEquals("Jo Guest||0", server.query("SELECT PatronName || '|' || IFNULL(CheckOutDate, '') || '|' || SMSOK AS v FROM TReLog").get(0).get("v"));
        elog.clickLogout(null);
        ShadowLooper.idleMainLooper();
        assertTrue(server.query("SELECT CheckOutDate FROM TReLog").get(0).get("CheckOutDate").matches("\\d{8}"));
    }

    @Test
    public void proximityRecordsAreUploadedOnTheSyncAlarm() throws Exception {
        AppStart.configure("K3", "pat", "pat", "secret");
        pointAtServer();
        AppStart.sql("INSERT INTO TRPHYDS (TRPID, TRPDate, TRPMYDR, TRPOTDR, TRPDIST) VALUES ('1', '20240101', 'DR1001', 'DR2002', '1.5')");
        Activity proximity = AppStart.start();
        proximity.sendBroadcast(new Intent("SYNC_AUTO"));
        ShadowLooper.idleMainLooper();
        assertEquals("DR2002|1.5", server.query("SELECT TRPOTDR || '|' || TRPDIST AS v FROM TRPHYDS").get(0).get("v"));
    }

    @Test
    public void activationRefusedShowsTheErrorAndWritesNothing() {
        System.setProperty("pdroid.central", server.getCentralUrl());
        FirstUseActivity firstUse = (FirstUseActivity) AppStart.start();
        ((EditText) firstUse.findViewById(R.id.editFirstUseName)).setText("Pat");
        ((EditText) firstUse.findViewById(R.id.editFirstUseCompany)).setText("ACME");
        firstUse.clickActivate(null);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("ERROR: Unable to activate user.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(PDroidApp.getSettings().isSetupBlank());
    }
}
