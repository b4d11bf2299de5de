package com.bratenix.ui.asset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratenix.R;
import com.bratenix.init.AppStart;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.location.ViewLocationsActivity;
import com.bratenix.ui.worker.WorkerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.webservice.SoapJobsTest;
import server.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class AssetJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Main menu of a device allowed to add assets, change tool numbers, link assets and pick workers; two assets. */
    static Activity menu(String label, String... palias) {
        String[] flags = { "All", "AddAsset", "y", "All", "ChangeBarcode", "y", "pDroid", "AssetLinks", "y", "Asset", "Worker", "y" };
        String[] all = java.util.Arrays.copyOf(flags, flags.length + palias.length);
        System.arraycopy(palias, 0, all, flags.length, palias.length);
        Activity landing = AppStart.mainMenu(all);
        AppStart.sql("INSERT INTO TRLOCATI (ID, NAME) VALUES ('L1', 'Depot')");
        AppStart.sql("INSERT INTO TRFLOOR (ID, FLOOR, LOCID) VALUES ('F1', 'Ground', 'L1')");
        AppStart.sql("INSERT INTO TROFFICE (LABEL, NAME, FLOOR) VALUES ('O1', 'Store', 'F1')");
        AppStart.sql("INSERT INTO TRWORKER (WID, WNUMBER, WFIRST, WLAST, CALCNAME) VALUES ('W1', '11', 'Ann', 'Lee', 'Lee, Ann')");
        asset("A1", "T100", "Drill", "2024-01-01", "36500", "");
        asset("A2", "T200", "Saw", "2000-01-01", "10", "");
        return AppStart.menu(landing, label);
    }

    static void asset(String id, String toolNum, String descr, String bought, String life, String status) {
        AppStart.sql("INSERT INTO MASSETST (MID, MSTATUS) VALUES (?, ?)", id, status);
        AppStart.sql("INSERT INTO MASSET (ASSET, TOOLNUM, DESCR, MAKE, MODEL, BUYDATEF, BUYDATE, DEPRLIFE, AUDIT, OFFICE) VALUES (?, ?, ?, 'Bosch', 'GSB', ?, ?, ?, ?, 'O1')",
                id, toolNum, descr, bought, bought.substring(5, 7) + "/" + bought.substring(8) + "/" + bought.substring(0, 4), life, id);
    }

    static String count(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static ViewAssetsActivity search(ViewAssetsActivity list, String by1, String by2, String text1, String text2) {
        list.onSearchSubmitted(by1, by2, text1, text2);
        ShadowLooper.idleMainLooper();
        return list;
    }

    static int rows(ViewAssetsActivity list) {
        return ((ListView) list.findViewById(R.id.assetList)).getAdapter().getCount();
    }

    static Activity select(ViewAssetsActivity list, String toolNum) {
        search(list, "Toolnumber", "", toolNum, "");
        ((ListView) list.findViewById(R.id.assetList)).performItemClick(null, 0, 0);
        return list;
    }

    @Test
    public void outstandingAssetsAreFoundByTheirCategory() {
        Activity landing = AppStart.mainMenu("Asset", "PendingA", "y", "Asset", "GridCols", "y");
        AppStart.sql("UPDATE PALIAS SET PALIAS = '100000000000100' WHERE PFIELD = 'GridCols'");   // tool number and category columns
        PDroidApp.syncSession();
        asset("A1", "T100", "Drill", "2024-01-01", "36500", "");
        asset("A2", "T200", "Saw", "2000-01-01", "10", "");
        AppStart.sql("INSERT INTO TRTOOL (ID, SUBTOOL, CATTOOL) VALUES ('K1', 'Drills', 'Power'), ('K2', 'Saws', 'Hand')");
        AppStart.sql("UPDATE MASSET SET TOOL = CASE ASSET WHEN 'A1' THEN 'K1' ELSE 'K2' END");
        ViewAssetsActivity list = (ViewAssetsActivity) AppStart.menu(landing, "Asset List");
        list.findViewById(R.id.ivOutstandingAsset).performClick();
        assertEquals(1, rows(search(list, "Category", "", "Power", "")));
    }

    @Test
    public void theAssetListSearchesByTwoCriteriaFiltersByColourAndTakesAScan() {
        ViewAssetsActivity list = (ViewAssetsActivity) menu("Asset List");
        assertEquals(2, rows(search(list, "Make", "Descr", "Bosch", "")));
        assertEquals("1", count(list, R.id.editAVRedCount));
        assertEquals("1", count(list, R.id.editAVGreenCount));
        assertEquals(1, rows(search(list, "Make", "Descr", "Bosch", "Drill")));

        search(list, "Make", "", "Bosch", "").findViewById(R.id.BtnRedColour).performClick();
        assertEquals(1, rows(list));
        assertTrue(AppStart.listed(list.findViewById(R.id.assetList)).contains("T200"));

        search(list, "Toolnumber", "", "", "");
        list.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "T100"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, rows(list));
    }

    @Test
    public void theColourOfAnAssetComesFromItsDepreciationLifeAndStatus() {
        ViewAssetsActivity list = (ViewAssetsActivity) menu("Asset List");
        asset("A3", "T300", "Ladder", "1900-01-01", "0", "");
        asset("A4", "T400", "Crane", "2024-01-01", "36500", "Repair*");
        asset("A5", "T500", "Van", "2024-01-01", "36500", "Retired**");
        search(list, "Toolnumber", "", "T", "");
        assertEquals(5, rows(list));
        assertEquals("1 1 1 1", count(list, R.id.editAVGreenCount) + " " + count(list, R.id.editAVRedCount) + " "
                + count(list, R.id.editAVYellowCount) + " " + count(list, R.id.editAVOrangeCount));
    }

    @Test
    public void replicateCopiesTheSelectedAsset() {
        ViewAssetsActivity list = (ViewAssetsActivity) menu("Asset List");
        list.clickReplicateAsset(null);
        assertTrue(AppStart.dialog().contains("Please select an asset."));

        select(list, "T100");
        list.clickReplicateAsset(null);
        android.app.Dialog count = ShadowDialog.getLatestDialog();
        ((EditText) count.findViewById(R.id.replicateEditText)).setText("2");
        count.findViewById(R.id.replicateOK).performClick();
        AppStart.press("OK");
        assertEquals("T100-a01 2;T100-a02 2;", AppStart.query("SELECT TOOLNUM, CHANGED FROM MASSET WHERE TOOLNUM LIKE 'T100-%' ORDER BY TOOLNUM"));
    }

    @Test
    public void aReplicateCountTypedOverTheSelectedCountIsTaken() {
        ViewAssetsActivity list = (ViewAssetsActivity) menu("Asset List");
        select(list, "T100").findViewById(R.id.imgBtnReplicate).performClick();
        EditText times = ShadowDialog.getLatestDialog().findViewById(R.id.replicateEditText);
        times.setText("5");
        times.selectAll();
        times.onCreateInputConnection(new EditorInfo()).commitText("7", 1); // the keyboard types 7 over the selected 5
        assertEquals("7", times.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.replicateOK).performClick();
        assertTrue(AppStart.dialog(), AppStart.dialog().contains("'T100' 7x?"));
    }

    @Test
    public void theAssetCardShowsTheAssetAndASlideShowOfItsPictures() throws Exception {
        ViewAssetsActivity list = (ViewAssetsActivity) menu("Asset List", "All", "NewBluei", "Y");
        AppStart.sql("INSERT INTO TRATTACH2 (RECID, TYPE, FILENAME) VALUES ('A1', 'A', '/pics/front.jpg'), ('A1', '6', '/pics/back.jpg')");
        SoapJobsTest.picture("pics/front.jpg");
        select(list, "T100");
        list.clickInfo(null);
        Activity card = AppStart.follow(list);
        assertEquals(NewBlueIAssetActivity.class, card.getClass());
        String shown = AppStart.listed(card.findViewById(R.id.assetFieldList));
        assertTrue(shown, shown.contains("T100") && shown.contains("Drill"));

        card.findViewById(R.id.img_Photo).performClick();
        Activity slides = AppStart.follow(card);
        String[] images = slides.getIntent().getStringArrayExtra("images");
        assertTrue(java.util.Arrays.toString(images), images.length == 2 && images[0].endsWith("front.jpg") && images[1].endsWith("back.jpg"));
        // Picasso loads the first page's picture on its own threads and hands it on in batches (every 200 ms of the clock)
        ImageView page = ((androidx.viewpager.widget.ViewPager) slides.findViewById(R.id.viewPagerMain)).getChildAt(0).findViewById(R.id.imageViewMain);
        for (int wait = 0; wait < 100 && !(page.getDrawable() instanceof BitmapDrawable); wait++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertEquals(64, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void theReadOnlyViewShowsTheAsset() {
        ViewAssetsActivity list = (ViewAssetsActivity) menu("Asset List");
        select(list, "T200");
        list.clickInfo(null);
        Activity view = AppStart.follow(list);
        assertEquals(ReadOnlyAssetActivity.class, view.getClass());
        String shown = AppStart.visibleTexts(view.getWindow().getDecorView());
        assertTrue(shown, shown.contains("T200") && shown.contains("Saw"));
    }

    @Test
    public void addAnAssetRefusesABlankDescriptionAndATakenNumberThenEditIt() {
        EditAssetActivity add = (EditAssetActivity) menu("Add Asset");
        AppStart.type(add, R.id.editTextEATool, "T300");
        add.clickSave(null);
        assertTrue(AppStart.dialog().contains("Cannot not be blank.(Description)"));
        AppStart.type(add, R.id.editTextEATool, "T100");
        AppStart.type(add, R.id.editTextEADescr, "Grinder");
        add.clickSave(null);
        assertTrue(AppStart.dialog().contains("Already exists.(ToolNumber)"));
        AppStart.type(add, R.id.editTextEATool, "T300");
        add.clickSave(null);
        assertEquals("Grinder 2;", AppStart.query("SELECT DESCR, CHANGED FROM MASSET WHERE TOOLNUM = 'T300'"));
        assertEquals("Y;", AppStart.query("SELECT WASSET FROM TRSN2"));

        AppStart.sql("INSERT INTO TRTOOL (ID, SUBTOOL) VALUES ('TC-12', 'Band saws')");
        AppStart.sql("UPDATE MASSET SET TOOL = 'TC-12' WHERE ASSET = 'A2'");
        ViewAssetsActivity list = (ViewAssetsActivity) AppStart.menu(AppStart.follow(add), "Asset List");
        select(list, "T200");
        list.clickEdit(null);
        EditAssetActivity edit = (EditAssetActivity) AppStart.follow(list);
        assertEquals("Saw", ((EditText) edit.findViewById(R.id.editTextEADescr)).getText().toString());
        assertEquals("Depot Ground Store Band saws", picked(edit, R.id.spinnerEALocation) + " " + picked(edit, R.id.spinnerEAFloor) + " "
                + picked(edit, R.id.spinnerEAOffice) + " " + picked(edit, R.id.spinnerEASubcat));
        AppStart.type(edit, R.id.editTextEADescr, "Table saw");
        edit.clickSave(null);
        assertEquals("Table saw 1;", AppStart.query("SELECT DESCR, CHANGED FROM MASSET WHERE TOOLNUM = 'T200'"));
    }

    @Test
    public void theProductLookupUsesTheFoundProductForTheAsset() throws Exception {
        CompanyServer server = new CompanyServer(tmp.newFolder()).start(0);
        server.execSql("INSERT INTO TRTOOL (ID, TOOL, SUBTOOL, CATTOOL) VALUES ('P9', 'Rotary hammer', 'HR2470', 'Power tools')");
        server.execSql("INSERT INTO TRVENDOR (ID, VENDOR) VALUES ('V7', 'Makita')");
        EditAssetActivity add = (EditAssetActivity) menu("Add Asset");
        AppStart.sql("UPDATE TRSN2 SET WDIR = ?", server.getBaseUrl());
        AppStart.type(add, R.id.editTextEAMake, "Makita");
        AppStart.type(add, R.id.editTextEAModel, "HR2470");
        AppStart.click(add.getWindow().getDecorView(), "Product");
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
        MfgAssetsActivity mfg = org.robolectric.Robolectric.buildActivity(MfgAssetsActivity.class, asked.intent).setup().get();
        ShadowLooper.idleMainLooper();
        mfg.findViewById(R.id.btnUseThis).performClick();
        ShadowLooper.idleMainLooper();
        server.stop();
        assertEquals("P9 HR2470;", AppStart.query("SELECT ID, SUBTOOL FROM TRTOOL"));
        assertEquals("V7;", AppStart.query("SELECT ID FROM TRVENDOR"));

        shadowOf(add).receiveResult(asked.intent, shadowOf(mfg).getResultCode(), shadowOf(mfg).getResultIntent());
        assertEquals("HR2470 HR2470", ((EditText) add.findViewById(R.id.editTextEAModel)).getText() + " "
                + ((Spinner) add.findViewById(R.id.spinnerEASubcat)).getSelectedItem());
    }

    @Test
    public void addAnAssetAtALocationWithItsFloorOfficeAndPickers() {
        ViewLocationsActivity locations = (ViewLocationsActivity) menu("Location", "All", "ByLocation", "y");
        AppStart.sql("INSERT INTO TRTOOL (ID, SUBTOOL) VALUES ('T1', 'Drills')");
        AppStart.sql("INSERT INTO TRJOB (JOB, JOBNAME) VALUES ('J1', 'Plant')");
        AppStart.sql("INSERT INTO MASSETST (MID, MSTATUS, MTLANG) VALUES ('S1', 'In service', '1')");
        AppStart.sql("INSERT INTO TRLOCATI (ID, NAME) VALUES ('L2', 'Yard')");
        AppStart.sql("INSERT INTO TRFLOOR (ID, FLOOR, LOCID) VALUES ('F2', 'Ground', 'L2')");
        AppStart.sql("INSERT INTO TROFFICE (LABEL, NAME, FLOOR) VALUES ('O2', 'Shed', 'F2')");
        AppStart.sql("INSERT INTO MASSET (ASSET, TOOLNUM, DESCR, OFFICE) VALUES ('A9', 'T900', 'Mower', 'O2')");
        ListView found = locations.findViewById(R.id.viewLocationsList);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        Activity depot = AppStart.follow(locations);
        AppStart.click(depot.getWindow().getDecorView(), "Assets");
        ViewAssetsActivity list = (ViewAssetsActivity) AppStart.follow(depot);
        String listed = AppStart.listed(list.findViewById(R.id.assetList));
        assertTrue(listed, rows(list) == 2 && listed.contains("T100") && listed.contains("T200"));   // the Depot's assets only
        list.findViewById(R.id.imageAVAdd).performClick();
        EditAssetActivity add = (EditAssetActivity) AppStart.follow(list);
        assertEquals("Depot Ground Store", picked(add, R.id.spinnerEALocation) + " " + picked(add, R.id.spinnerEAFloor) + " " + picked(add, R.id.spinnerEAOffice));

        for (int id : new int[] { R.id.spinnerEASubcat, R.id.spinnerEAStatus, R.id.spinnerEAJob, R.id.spinnerEAWorker, R.id.spinnerEAEmployee }) {
            ((Spinner) add.findViewById(id)).setSelection(1);
        }
        AppStart.type(add, R.id.editTextEATool, "T300");
        AppStart.type(add, R.id.editTextEADescr, "Grinder");
        AppStart.click(add.getWindow().getDecorView(), "Save");
        ShadowLooper.idleMainLooper();
        assertEquals("O1 T1 S1 J1 W1 1;", AppStart.query("SELECT OFFICE, TOOL, AUDIT, JOB, WORKERID, NAME FROM MASSET WHERE TOOLNUM = 'T300'"));
    }

    static String picked(Activity screen, int id) {
        return String.valueOf(((Spinner) screen.findViewById(id)).getSelectedItem());
    }

    @Test
    public void changeTheToolNumberRefusesABlankOrTakenNumber() {
        ViewAssetsActivity list = (ViewAssetsActivity) menu("Asset List");
        select(list, "T100");
        list.clickChange(null);
        ChangeAssetActivity change = (ChangeAssetActivity) AppStart.follow(list);
        change.clickSave(null);
        assertTrue(AppStart.dialog().contains("Cannot not be blank."));
        AppStart.type(change, R.id.editTextCANew, "T200");
        change.clickSave(null);
        assertTrue(AppStart.dialog().contains("Already exists."));
        AppStart.type(change, R.id.editTextCANew, "T150");
        change.clickSave(null);
        assertEquals("T150;", AppStart.query("SELECT TOOLNUM FROM MASSET WHERE ASSET = 'A1'"));
        assertEquals(ViewAssetsActivity.class, AppStart.follow(change).getClass());
    }

    @Test
    public void moveAnAssetToAPickedWorker() {
        MoveAssetActivity move = (MoveAssetActivity) menu("Move");
        AppStart.type(move, R.id.editTextMAToolNumber, "T999");
        move.clickSave(move.findViewById(R.id.editTextMAToolNumber));
        assertTrue(AppStart.dialog().contains("Please enter a valid toolnumber."));

        move.clickSearch(null);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(move).getNextStartedActivityForResult();
        WorkerActivity workers = org.robolectric.Robolectric.buildActivity(WorkerActivity.class, pick.intent).setup().get();
        workers.clickSearch(null);
        ShadowLooper.idleMainLooper();
        ListView found = workers.findViewById(R.id.workerList);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        assertEquals("W1", shadowOf(workers).getResultIntent().getStringExtra("Worker_id"));
        move.onActivityResult(pick.requestCode, Activity.RESULT_OK, shadowOf(workers).getResultIntent());

        AppStart.type(move, R.id.editTextMAToolNumber, "T100");
        move.clickSave(move.findViewById(R.id.editTextMAToolNumber));
        ShadowLooper.idleMainLooper();
        assertEquals("W1;", AppStart.query("SELECT WORKERID FROM MASSET WHERE ASSET = 'A1'"));
        assertEquals("", ((EditText) move.findViewById(R.id.editTextMAToolNumber)).getText().toString());
    }

    @Test
    public void saveAndInspectSavesTheMoveThenOffersAnInspection() {
        MoveAssetActivity move = (MoveAssetActivity) menu("Move", "Move", "SavenInspect", "y");
        assertArrayEquals(new String[] { "11" }, app.asset.WorkerRepository.getCachedIds());
        AppStart.type(move, R.id.editTextMAToolNumber, "T100");
        ((Spinner) move.findViewById(R.id.spinnerMAWorker)).setSelection(1);
        move.findViewById(R.id.imgBtnMAInspect).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("W1;", AppStart.query("SELECT WORKERID FROM MASSET WHERE ASSET = 'A1'"));
        assertTrue(AppStart.dialog().contains("There are no inspections for this barcode"));
    }

    @Test
    public void linkAComponentRefusingTheAssetItselfAndAParentThenRemoveIt() {
        ViewAssetsActivity list = (ViewAssetsActivity) menu("Asset List", "All", "NewBluei", "Y");
        asset("A3", "T300", "Blade", "2024-01-01", "36500", "");
        asset("A4", "T400", "Motor", "2024-01-01", "36500", "");
        AppStart.sql("UPDATE MASSET SET ASSETLINK = 'A3' WHERE ASSET = 'A4'");
        select(list, "T100");
        list.clickInfo(null);
        NewBlueIAssetActivity card = (NewBlueIAssetActivity) AppStart.follow(list);
        card.clickAssetLink(null);
        AssetLinkActivity links = (AssetLinkActivity) AppStart.follow(card);
        links.clickAdd(null);
        FindAssetActivity find = (FindAssetActivity) AppStart.follow(links);
        AppStart.type(find, R.id.editFASearchText, "T");
        find.clickSearch(null);
        ShadowLooper.idleMainLooper();
        ListView found = find.findViewById(R.id.findAssetList);
        assertEquals(4, found.getAdapter().getCount());
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        assertTrue(AppStart.dialog().contains("cannot be linked to itself"));
        found.performItemClick(found.getAdapter().getView(2, null, found), 2, 0);
        assertTrue(AppStart.dialog().contains("is a parent to another link"));
        found.performItemClick(found.getAdapter().getView(1, null, found), 1, 0);
        assertEquals("A1;", AppStart.query("SELECT ASSETLINK FROM MASSET WHERE ASSET = 'A2'"));

        links = (AssetLinkActivity) AppStart.follow(find);
        ListView linked = links.findViewById(R.id.assetLinkList);
        assertEquals(1, linked.getAdapter().getCount());
        linked.performItemClick(linked.getAdapter().getView(0, null, linked), 0, 0);
        links.clickRemove(null);
        AppStart.press("OK");
        assertEquals(";", AppStart.query("SELECT IFNULL(ASSETLINK, '') FROM MASSET WHERE ASSET = 'A2'"));
    }
}
