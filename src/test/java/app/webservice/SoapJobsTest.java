package app.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.bratenix.R;
import com.bratenix.init.AppStart;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.WirelessActivity;
import com.bratenix.ui.asset.MfgAssetsActivity;
import com.bratenix.ui.asset.NewBlueIAssetActivity;
import com.bratenix.ui.repair.ViewRepairDetailListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.auth.LogoDownloader;
import app.sync2.ReportLoader;
import app.sync3.SyncPresenter;
import app.ui.repair.RepairPresenter;
import app.upload.ImageUploader;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import server.CompanyServer;

/** The jobs that use the company's SOAP services, run through the app's classes against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoapJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    CompanyServer server;
    final List<String> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new CompanyServer(tmp.newFolder()).start(0);
        System.setProperty("pdroid.central", server.getCentralUrl());
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void stopServer() {
        System.clearProperty("pdroid.central");
        server.stop();
        RxJavaPlugins.reset();
    }

    /** A configured device (user pat, serial DR1001, company ACME) pointed at the server, with these PALIAS (screen, field, alias, allowed). */
    void device(String... palias) throws Exception {
        server.execSql("INSERT INTO TRSN2 (UNIT, COMPANYN) VALUES ('DR1001', 'ACME')");
        server.execSql("INSERT INTO TRNames (ID, LOGIN1) VALUES ('1', 'pat')");
        AppStart.configure("", "pat", "pat", "secret");
        AppStart.sql("UPDATE TRSN2 SET WDIR = ?, IVERSION = '741', WEBSERVICE = ?", server.getBaseUrl(), server.getBaseUrl() + "CqmWebServices/Grading.asmx");
        for (int i = 0; i < palias.length; i += 4) {
            AppStart.sql("INSERT INTO PALIAS (PSCREEN, PFIELD, PALIAS, PALLOWED) VALUES (?, ?, ?, ?)", palias[i], palias[i + 1], palias[i + 2], palias[i + 3]);
        }
        AppStart.freshProcess();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    <T> T recorder(Class<T> view) {
        return view.cast(Proxy.newProxyInstance(view.getClassLoader(), new Class<?>[] {view}, (p, m, a) -> {
            calls.add(m.getName() + (a == null ? "" : " " + java.util.Arrays.toString(a)));
            if (a != null && a.length > 0 && a[a.length - 1] instanceof app.auth.OperationResult) calls.add(((app.auth.OperationResult) a[a.length - 1]).isSuccess() + " " + ((app.auth.OperationResult) a[a.length - 1]).getMessage());
            return m.getReturnType() == boolean.class ? false : null;
        }));
    }

    public static File picture(String name) throws Exception {
        return picture(name, 64);
    }

    /** A JPEG of size x size pixels of noise. */
    static File picture(String name, int size) throws Exception {
        File file = new File(PDroidApp.dataDirectory, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            for (int i = 0; i < size * size; i++) bitmap.setPixel(i % size, i / size, i * 7919);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The sync screen's Send Images, tapped and run to its end. */
    private static void sendImages() {
        WirelessActivity sync = Robolectric.buildActivity(WirelessActivity.class).setup().get();
        sync.findViewById(R.id.btnWirelessSendImages).performClick();
        ShadowLooper.idleMainLooper();
    }

    String server(String sql, Object... args) throws Exception {
        return String.valueOf(server.query(sql, args));
    }

    @Test
    public void sendImagesFromSyncScreen() throws Exception {
        device();
        server.execSql("INSERT INTO TRRepair (ID, WORKORDER, ASSET) VALUES ('R1', 'R1', 'A1')");
        AppStart.sql("INSERT INTO TRATTACH (RECID, TYPE, FILENAME) VALUES ('R1', 'P', 'pics/r1.jpg'), ('9', 'P', 'pics/gone.jpg')");
        File photo = picture("pics/r1.jpg");
        WirelessActivity sync = Robolectric.buildActivity(WirelessActivity.class).setup().get();
        sync.clickSendImages(null);
        ShadowLooper.idleMainLooper();
        assertEquals("[{ImageSent=Y}]", String.valueOf(query("SELECT ImageSent FROM TRATTACH")));
        assertTrue(photo.exists());
        assertEquals("[{TYPE=P, FILENAME=downloads/r1.jpg}]", server("SELECT TYPE, FILENAME FROM TRATTACH2 WHERE RECID = 'R1'"));
        assertTrue(new File(server.getDataDir(), "ACME/pics/r1.jpg").isFile());
        assertFalse(new File(server.getDataDir(), "uploads/DR1001/r1.jpg").exists());   // DeleteFile2 after the save
    }

    @Test
    public void sendImagesInHexPieces() throws Exception {
        device();
        server.execSql("INSERT INTO TRRM2 (IDDETAILS, ID) VALUES ('D7', 'R1')");
        AppStart.sql("INSERT INTO TRATTACH (RECID, TYPE, FILENAME) VALUES ('D7', '2', 'pics/d7.jpg')");
        File photo = picture("pics/d7.jpg");
        new ImageUploader(t -> t.execute(), Runnable::run, recorder(ImageUploader.UploadListener.class), 0).execute();
        assertEquals("true Image successfully sent.", calls.get(calls.size() - 1));
        assertEquals("[]", String.valueOf(query("SELECT * FROM TRATTACH")));
        assertFalse(photo.exists());
        assertEquals("[{FILENAME=downloads/D7_2.jpg}]", server("SELECT FILENAME FROM TRATTACH2 WHERE RECID = 'D7'"));
        File stored = new File(server.getDataDir(), "ACME/pics/D7_2.jpg");
        assertTrue(stored.length() > 750);   // sent in more than one piece of 1 500 hex digits, put together again
        assertEquals(64, android.graphics.BitmapFactory.decodeStream(new java.io.ByteArrayInputStream(Files.readAllBytes(stored.toPath()))).getWidth());
    }

    @Test
    public void anImageThatCannotBeSentDoesNotHoldBackTheNextOne() throws Exception {
        device("All", "NoASP", "", "y");
        AppStart.presentersInLine();
        server.execSql("INSERT INTO TRRM2 (IDDETAILS, ID) VALUES ('D7', 'R1')");
        AppStart.sql("INSERT INTO TRATTACH (RECID, TYPE, FILENAME) VALUES ('D6', '2', 'pics/d6.jpg'), ('D7', '2', 'pics/d7.jpg')");
        Files.write(new File(picture("pics/d7.jpg").getParentFile(), "d6.jpg").toPath(), new byte[0]);   // an empty file
        sendImages();
        assertTrue(AppStart.dialog(), AppStart.dialog().startsWith("Some images could NOT"));
        assertEquals("[{FILENAME=downloads/D7_2.jpg}]", server("SELECT FILENAME FROM TRATTACH2 WHERE RECID = 'D7'"));
        assertEquals("[{RECID=D6}]", String.valueOf(query("SELECT RECID FROM TRATTACH")));
    }

    @Test
    public void anImageWhosePieceTheServerRefusedStaysUnsent() throws Exception {
        device("Wireless", "PSSPics", "", "Y");
        server.execSql("INSERT INTO TRRM2 (IDDETAILS, ID) VALUES ('D7', 'R1')");
        AppStart.sql("INSERT INTO TRATTACH (RECID, TYPE, FILENAME) VALUES ('D7', '2', 'pics/d7.jpg')");
        picture("pics/d7.jpg", 160);   // sent in more than two pieces
        server.refuseS1 = "M~";   // the middle pieces of the image do not reach the server
        sendImages();
        assertTrue(AppStart.dialog(), AppStart.dialog().contains("Some images could NOT be successfully sent"));
        assertEquals("[{ImageSent=null}]", String.valueOf(query("SELECT ImageSent FROM TRATTACH WHERE RECID = 'D7'")));
    }

    @Test
    public void withoutAspPagesAnImageAlreadySentIsNotSentAgain() throws Exception {
        device("All", "NoASP", "", "y");
        AppStart.presentersInLine();
        server.execSql("INSERT INTO TRRM2 (IDDETAILS, ID) VALUES ('D6', 'R1'), ('D7', 'R1')");
        AppStart.sql("INSERT INTO TRATTACH (RECID, TYPE, FILENAME, ImageSent) VALUES ('D6', '2', 'pics/d6.jpg', 'Y'), ('D7', '2', 'pics/d7.jpg', NULL)");
        File kept = picture("pics/d6.jpg");   // sent before, and kept
        picture("pics/d7.jpg");
        sendImages();
        assertEquals("[{RECID=D6}]", String.valueOf(query("SELECT RECID FROM TRATTACH")));
        assertEquals("[{FILENAME=downloads/D7_2.jpg}]", server("SELECT FILENAME FROM TRATTACH2"));
        assertTrue(kept.isFile());
    }

    @Test
    public void withoutAspPagesAnImageWhosePieceTheServerRefusedStaysUnsent() throws Exception {
        device("All", "NoASP", "", "y");
        AppStart.presentersInLine();
        server.execSql("INSERT INTO TRRM2 (IDDETAILS, ID) VALUES ('D7', 'R1')");
        AppStart.sql("INSERT INTO TRATTACH (RECID, TYPE, FILENAME) VALUES ('D7', '2', 'pics/d7.jpg')");
        File image = picture("pics/d7.jpg", 160);   // sent in more than two pieces
        server.refuseS1 = "M~";
        sendImages();
        assertTrue(AppStart.dialog(), AppStart.dialog().startsWith("Some images could NOT"));
        assertEquals("[{RECID=D7}]", String.valueOf(query("SELECT RECID FROM TRATTACH")));
        assertTrue(image.isFile());
    }

    @Test
    public void assetReportFromAssetCard() throws Exception {
        device("Asset", "ShowLogReport", "AssetHistory", "y");
        AppStart.sql("INSERT INTO MASSET (ASSET, TOOLNUM, DESCR) VALUES ('A1', 'T100', 'Drill')");
        server.execSql("INSERT INTO MASSET (ASSET, TOOLNUM, DESCR) VALUES ('A1', 'T100', 'Drill')");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity card = Robolectric.buildActivity(NewBlueIAssetActivity.class, new android.content.Intent().putExtra("id", "A1")).setup().get();
        card.findViewById(R.id.img_Report).performClick();
        ShadowLooper.idleMainLooper();
        File pdf = new File(PDroidApp.dataDirectory, "reports/T100.pdf");
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        assertTrue(shadowOf(card).getNextStartedActivity().getData().getPath().endsWith("/T100.pdf"));
    }

    @Test
    public void mobileReport() throws Exception {
        device();
        server.execSql("INSERT INTO TRRepair (ID, WORKORDER, ASSET, RTYPE, DESCR) VALUES ('R1', 'WO1', 'A1', 'RP', 'Monthly check')");
        LogoDownloader settings = new LogoDownloader();
        settings.loadSettings();
        byte[] pdf = new ReportLoader(settings, "TRRepair.WORKORDER = 'WO1'", "Open work").loadReport().blockingFirst();
        assertTrue(new String(pdf, "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void statusMessage() throws Exception {
        device("All", "NoASP", "", "y");
        SyncPresenter presenter = new SyncPresenter(t -> t.execute(), Runnable::run, recorder(RepairPresenter.RepairView.class));
        presenter.sendRepairData("ACME", "00:10");
        ShadowLooper.idleMainLooper();
        assertEquals("[showConfirm [true, ACME, 00:10]]", calls.toString());
        app.asset.CheckInRecord visitor = new app.asset.CheckInRecord();
        visitor.setPatronName("Ann Lee");
        visitor.setCellNum("5551234");
        visitor.setCheckInDate("20250102");
        visitor.insertRecord();
        presenter.handleResult(visitor);   // an e-log check-in, iTrackW codes 1 and 72
        ShadowLooper.idleMainLooper();
        assertEquals("[{PatronName=Ann Lee, CellNum=5551234}]", server("SELECT PatronName, CellNum FROM TReLog"));
        assertEquals("[{SMSOK=0}]", String.valueOf(query("SELECT SMSOK FROM TReLog")));
    }

    @Test
    public void productLookupBothWays() throws Exception {
        server.execSql("INSERT INTO TRTOOL (ID, TOOL, SUBTOOL, CATTOOL) VALUES ('T9', 'Hammer drill', 'GBH-2', 'Power tools')");
        server.execSql("INSERT INTO TRVENDOR (ID, VENDOR) VALUES ('V1', 'Bosch')");
        for (String noAsp : new String[] {"n", "y"}) {
            device("All", "NoASP", "", noAsp, "Wireless", "PSSPics", "", "n");
            Activity mfg = Robolectric.buildActivity(MfgAssetsActivity.class, new android.content.Intent().putExtra("vendor", "Bosch").putExtra("model", "GBH-2")).setup().get();
            ShadowLooper.idleMainLooper();
            String screen = AppStart.visibleTexts(mfg.getWindow().getDecorView());
            assertTrue(noAsp + screen, screen.contains("Hammer drill"));
        }
    }

    @Test
    public void calculateGrade() throws Exception {
        device("LI", "Calculate", "*", "y");
        String results = "INSERT INTO TRRESULT (ID, RESULTLIST, FAILEDIND) VALUES ('1', 'Pass', '0'), ('2', 'Fail', '1')";
        AppStart.sql(results);
        server.execSql(results);   // the grading service judges the answers by its own results
        AppStart.sql("INSERT INTO MASSET (ASSET, TOOLNUM, DESCR, ASSETNAME) VALUES ('A1', 'T100', 'Drill', 'CQM-7')");
        AppStart.sql("INSERT INTO TRWOT (IDWOT, TNAME) VALUES ('W1', 'Annual')");
        AppStart.sql("INSERT INTO TRRepair (ID, ASSET, WORKORDER, RTYPE, TEMPLATEID, EMPLOYEE) VALUES ('R1', 'A1', 'R1', 'RP', 'W1', '1')");
        AppStart.sql("INSERT INTO TRRM2 (IDDETAILS, ID, DESCR, RESULT, CLASSIFY) VALUES ('D1', 'R1', 'Seal', 'Fail', 'Q1'), ('D2', 'R1', 'Label', 'Pass', 'Q2'), ('D3', 'R1', 'Hose', 'Fail', 'Q3')");
        ViewRepairDetailListActivity list = Robolectric.buildActivity(ViewRepairDetailListActivity.class, new android.content.Intent().putExtra("id", "R1")).setup().get();
        ShadowLooper.idleMainLooper();
        list.findViewById(R.id.ivCalculate).performClick();
        ShadowLooper.idleMainLooper();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Grade Annual CQM-7\n: C\n\nQ1\n: Failed: Fail\n\nQ3\n: Failed: Fail", message.getText().toString());
    }

    static List<?> query(String sql) {
        android.database.Cursor c = app.inspection.DatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql, null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder("{");
            for (int i = 0; i < c.getColumnCount(); i++) row.append(i == 0 ? "" : ", ").append(c.getColumnName(i)).append('=').append(c.getString(i));
            rows.add(row.append('}').toString());
        }
        c.close();
        return rows;
    }
}
