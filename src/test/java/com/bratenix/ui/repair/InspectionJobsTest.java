package com.bratenix.ui.repair;

import static com.bratenix.ui.repair.Inspections.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.bratenix.R;
import com.bratenix.init.AppStart;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.AddTRRM3Activity;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;

/** The inspection jobs, run from the main menu of a started app as a user would. */
@RunWith(RobolectricTestRunner.class)
public class InspectionJobsTest {

    @After
    public void deviceSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static String texts(Activity screen) {
        return AppStart.visibleTexts(screen.getWindow().getDecorView());
    }

    @Test
    public void theInspectionListShowsOpenInspectionsAndFiltersClosedOnes() {
        ViewRepairDetailListActivity items = Inspections.newInspection(Inspections.mainMenu());
        items.findViewById(R.id.imgBtnHome).performClick();
        Activity home = AppStart.follow(items);
        ViewRepairActivity list = (ViewRepairActivity) Inspections.menu(home, home.findViewById(R.id.imgLandingLogo), "Inspections");
        ShadowLooper.idleMainLooper();
        assertTrue(texts(list), texts(list).contains("TN100"));

        list.findViewById(R.id.radioREPAIRCLOSE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(texts(list), !texts(list).contains("TN100"));

        // the search dialog's answer: open inspections by tool number
        list.findViewById(R.id.radioREPAIROPEN).performClick();
        ShadowLooper.idleMainLooper();
        list.onSearchSubmitted("Toolnumber", "", "TN9", "");
        ShadowLooper.idleMainLooper();
        assertTrue(texts(list), !texts(list).contains("TN100"));

        list.findViewById(R.id.imgBtnVRScanToolNumber).performClick();
        Intent scanned = new Intent().putExtra("SCAN_RESULT", "TN100").putExtra("SCAN_RESULT_FORMAT", "CODE_128");
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, scanned);
        assertEquals("TN100", ((android.widget.TextView) list.findViewById(R.id.editVRSearchText)).getText().toString());
    }

    @Test
    public void replicatingTheAssetCopiesItsOpenInspection() {
        ViewRepairDetailListActivity items = Inspections.newInspection(Inspections.mainMenu("Asset/ReplicateW"));
        items.findViewById(R.id.imgBtnHome).performClick();
        Activity home = AppStart.follow(items);
        Activity assets = Inspections.menu(home, home.findViewById(R.id.imgLandingLogo), "Asset List");
        assets.findViewById(R.id.imgBtnReplicate).performClick();
        View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.replicateEditText)).setText("1");
        dialog.findViewById(R.id.replicateOK).performClick();
        Inspections.dialogClick("OK");
        assertEquals("2|8", value("SELECT COUNT(DISTINCT TRREPAIR.ASSET)||'|'||COUNT(*) FROM TRREPAIR JOIN TRRM2 ON TRRM2.ID=TRREPAIR.ID"));
    }

    @Test
    public void addingAnInspectionCopiesTheTemplate() {
        ViewRepairDetailListActivity items = Inspections.newInspection(Inspections.mainMenu());
        String id = ViewRepairDetailListActivity.repairId;
        assertEquals("RP|0|Y|1|A100", value("SELECT RTYPE||'|'||PWOSTATUS||'|'||NEW||'|'||EMPLOYEE||'|'||ASSET FROM TRREPAIR WHERE ID=?", id));
        assertEquals("4", value("SELECT COUNT(*) FROM TRRM2 WHERE ID=?", id));
        assertEquals("Gauge at the valve", value("SELECT DATA1 FROM TRRM3 JOIN TRRM2 ON IDLINK=IDDETAILS WHERE WHICHTABLE='D' AND ID=?", id));
        assertEquals("A100|L1", value("SELECT ASSETLAB||'|'||LOCID FROM TRROUTE WHERE WOID=?", id));
        assertEquals("Y", value("SELECT WREPAIR FROM TRSN2"));
        assertEquals(4, ((ListView) items.findViewById(R.id.repairDetailList)).getCount());
    }

    @Test
    public void answeringALineItemSavesItAndMovesToTheNext() {
        EditLineItemActivity item = Inspections.openItem(Inspections.newInspection(Inspections.mainMenu()), 0);
        assertEquals(View.GONE, item.findViewById(R.id.btnELITRRM2Part).getVisibility()); // requested parts: site inspections only
        Inspections.answer(item, "Pass");
        item.saveChangesNext(null);
        ShadowLooper.idleMainLooper();
        assertEquals("Pass", value("SELECT RESULT FROM TRRM2 WHERE DESCR='Label legible'"));
        assertTrue(texts(item), texts(item).contains("Pressure (bar)"));

        ((EditText) item.findViewById(R.id.editELIDetails)).setText("12");
        ((EditText) item.findViewById(R.id.editELIQty)).setText("2");
        item.findViewById(R.id.imgBtnLISave).performClick();
        assertEquals("Num|12|2|1", value("SELECT RESULT||'|'||DETAILS||'|'||QTY||'|'||EMPID FROM TRRM2 WHERE DESCR='Pressure (bar)'"));

        item.saveChangesNext(null);
        ShadowLooper.idleMainLooper();
        Inspections.answer(item, "Fail");
        android.widget.Spinner parts = item.findViewById(R.id.spinnerELIPart);
        parts.setSelection(parts.getItemAtPosition(0).toString().equals("O-ring") ? 0 : 1);
        ShadowLooper.idleMainLooper();
        item.findViewById(R.id.imgBtnLISave).performClick();
        assertEquals("Fail|O-ring", value("SELECT RESULT||'|'||PART FROM TRRM2 WHERE DESCR='Seal intact'"));
    }

    @Test
    public void saveAndPreviousFromTheMenuShowsThePreviousLineItem() {
        EditLineItemActivity item = Inspections.openItem(Inspections.newInspection(Inspections.mainMenu()), 1);
        assertTrue(texts(item), texts(item).contains("Pressure (bar)"));
        assertEquals(null, Inspections.menu(item, ((com.bratenix.ui.HeaderLayout) item.findViewById(R.id.rmain_menuheader)).getMenu(), "Save & Previous"));
        assertTrue(texts(item), texts(item).contains("Label legible") && !texts(item).contains("Pressure (bar)"));
    }

    @Test
    public void aTopicIsMarkedNaAndALineReplicated() {
        ViewRepairDetailListActivity items = Inspections.newInspection(Inspections.mainMenu("pDroid/ActionList", "3P/OffReplicate/n"));
        // 'Seal intact' is saved with a note but no result (stored blank), then the user goes back to the list
        EditLineItemActivity item = Inspections.openItem(items, 2);
        ((EditText) item.findViewById(R.id.editELIDetails)).setText("Check again");
        item.findViewById(R.id.imgBtnLISave).performClick();
        assertEquals("", value("SELECT RESULT FROM TRRM2 WHERE DESCR='Seal intact'"));
        item.findViewById(R.id.imgBtnLIBack).performClick();
        items = (ViewRepairDetailListActivity) AppStart.follow(item);
        android.widget.Spinner topics = items.findViewById(R.id.spinnerActions);
        topics.setSelection(1);
        ShadowLooper.idleMainLooper();
        items.findViewById(R.id.checkBoxActionNA).performClick();
        Inspections.dialogClick("OK");
        // the topic's items that offer N/A get it; the other topics stay unanswered
        assertEquals("Cylinder", topics.getItemAtPosition(1).toString());
        assertEquals("N/A| ", value("SELECT GROUP_CONCAT(RESULT, '|') FROM TRRM2 WHERE DESCR IN ('Seal intact', 'Label legible') ORDER BY DESCR DESC"));

        ListView list = items.findViewById(R.id.repairDetailList);
        RoboMenuItem[] replicate = new RoboMenuItem[1];
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] { ContextMenu.class },
                (proxy, method, args) -> {
                    replicate[0] = new RoboMenuItem((Integer) args[1]);
                    replicate[0].setOrder((Integer) args[2]);
                    return replicate[0];
                });
        items.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0));
        items.onContextItemSelected(replicate[0]);
        Inspections.dialogClick("OK");
        assertEquals("5", value("SELECT COUNT(*) FROM TRRM2"));
    }

    @Test
    public void longPressOpensTheLineMenuAfterTheListIsResumed() {
        ViewRepairDetailListActivity items = Inspections.newInspection(Inspections.mainMenu("3P/OffReplicate/n"));
        // the list goes to the background and comes back (another app, the screen turned off)
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(items);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(items);
        ((ListView) items.findViewById(R.id.repairDetailList)).getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Inspections.dialogText(), Inspections.dialogText().contains("Replicate"));
    }

    @Test
    public void closingTheInspectionCompletesIt() {
        ViewRepairDetailListActivity items = Inspections.newInspection(Inspections.mainMenu());
        String id = ViewRepairDetailListActivity.repairId;
        items.findViewById(R.id.imgBtnRDClose).performClick();
        Inspections.dialogClick("OK");
        assertEquals("RC|2", value("SELECT RTYPE||'|'||PWOSTATUS FROM TRREPAIR WHERE ID=?", id));
        assertTrue(Inspections.dialogText(), Inspections.dialogText().contains("Inspection has been successfully completed!"));
    }

    @Test
    public void aCameraPictureIsSavedAndAttached() throws Exception {
        EditLineItemActivity item = Inspections.openItem(Inspections.newInspection(Inspections.mainMenu()), 0);
        Inspections.answer(item, "Fail");
        item.findViewById(R.id.buttonELICAM).performClick();
        Activity edit = Inspections.takePicture(AppStart.follow(item));
        assertEquals(PictureEditActivity.class, edit.getClass());
        Inspections.click(edit.getWindow().getDecorView(), "Save");
        assertEquals(EditLineItemActivity.class, AppStart.follow(edit).getClass());
        String file = value("SELECT FILENAME FROM TRATTACH WHERE TYPE='D' AND RECID=(SELECT IDDETAILS FROM TRRM2 WHERE DESCR='Label legible')");
        assertTrue(new File(PDroidApp.dataDirectory + file).length() > 0);
    }

    @Test
    public void theReportPdfHoldsTheItems() throws Exception {
        ViewRepairDetailListActivity items = Inspections.newInspection(Inspections.mainMenu());
        items.findViewById(R.id.imgBtnRDReport).performClick();
        File[] reports = new File(PDroidApp.dataDirectory, "reports").listFiles((dir, name) -> name.endsWith(".pdf"));
        PdfReader pdf = new PdfReader(reports[0].getPath());
        String text = new PdfTextExtractor(pdf).getTextFromPage(1);
        assertTrue(text, text.contains("Pressure (bar)") && text.contains("Seal intact") && text.contains("Fire extinguisher"));
        assertTrue(text, text.contains("TN100"));   // the asset's tag
    }

    @Test
    public void theSiteInspectionReportPricesTheRequestedParts() throws Exception {
        Activity menu = Inspections.mainMenu("3P/SiteInsp");
        Inspections.sql("UPDATE TRWOT SET TNAME = 'Site Inspection'");
        ViewRepairDetailListActivity items = Inspections.newInspection(menu);
        Inspections.sql("INSERT INTO TRRM2PART (T2PID, T2PIDDETAILS, T2PPARTID, T2PQTY, T2PTEXT, T2PNEW) "
                + "SELECT 'S1', IDDETAILS, 'P1', '2', 'spare', 'Y' FROM TRRM2 WHERE DESCR = 'Seal intact'");
        // a part the server sent without a price
        Inspections.sql("UPDATE TRPART SET COST = '' WHERE ID = 'P2'");
        Inspections.sql("INSERT INTO TRRM2PART (T2PID, T2PIDDETAILS, T2PPARTID, T2PQTY, T2PTEXT, T2PNEW) "
                + "SELECT 'S2', IDDETAILS, 'P2', '1', 'unpriced', 'Y' FROM TRRM2 WHERE DESCR = 'Label legible'");
        items.findViewById(R.id.imgBtnRDReport).performClick();
        ShadowLooper.idleMainLooper();
        File[] reports = new File(PDroidApp.dataDirectory, "reports").listFiles((dir, name) -> name.endsWith(".pdf"));
        String text = new PdfTextExtractor(new PdfReader(reports[0].getPath())).getTextFromPage(1);
        assertTrue(text, text.contains("Seal intact") && text.contains("spare") && text.contains("2 $2.50") && text.contains("Product Recommendation Report"));
        assertTrue(text, text.contains("Label legible") && text.contains("unpriced"));
    }

    @Test
    public void aSignatureIsDrawnSavedAndViewed() {
        EditLineItemActivity item = Inspections.openItem(Inspections.newInspection(Inspections.mainMenu()), 3);
        item.findViewById(R.id.buttonELICAM).performClick();
        Activity sign = AppStart.follow(item);
        assertEquals(SignatureActivity.class, sign.getClass());
        View pad = sign.findViewById(R.id.signatureViewSG);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 40, 30, 0));
        Inspections.click(sign.getWindow().getDecorView(), "Save");
        String file = value("SELECT FILENAME FROM TRATTACH WHERE RECID=(SELECT IDDETAILS FROM TRRM2 WHERE DESCR='Sign off')");
        assertTrue(file, new File(PDroidApp.dataDirectory + file).length() > 0);

        assertEquals(PictureViewActivity.class, viewPicture(AppStart.follow(sign)).getClass());
    }

    private static Activity viewPicture(Activity item) {
        item.findViewById(R.id.buttonELICAM).performClick();
        return AppStart.follow(item);
    }

    @Test
    public void aViewedPictureIsRetakenOrDeleted() throws Exception {
        String query = "SELECT GROUP_CONCAT(TYPE||':'||FILENAME) FROM TRATTACH WHERE RECID=(SELECT IDDETAILS FROM TRRM2 WHERE DESCR='Sign off')";
        Activity sign = viewPicture(Inspections.openItem(Inspections.newInspection(Inspections.mainMenu()), 3));
        View pad = sign.findViewById(R.id.signatureViewSG);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Inspections.click(sign.getWindow().getDecorView(), "Save");
        Activity view = viewPicture(AppStart.follow(sign));

        ((PictureViewActivity) view).createNew(null);
        Activity edit = Inspections.takePicture(AppStart.follow(view));
        Inspections.click(edit.getWindow().getDecorView(), "Save");
        assertEquals("D:/signatures/" + value("SELECT IDDETAILS FROM TRRM2 WHERE DESCR='Sign off'") + "_D.jpg", value(query));

        view = viewPicture(AppStart.follow(edit));
        ((PictureViewActivity) view).deleteBack(null);
        Inspections.dialogClick("DELETE");
        assertEquals(null, value(query));
    }

    @Test
    public void additionalDetailsAreSavedInTrrm3() {
        EditLineItemActivity item = Inspections.openItem(Inspections.newInspection(Inspections.mainMenu()), 0);
        Inspections.answer(item, "Pass");
        item.findViewById(R.id.buttonTRRM3Add).performClick();
        AddTRRM3Activity details = (AddTRRM3Activity) AppStart.follow(item);
        ((EditText) details.findViewById(R.id.editTextTRRM3)).setText("Replaced the seal");
        details.findViewById(R.id.imgBtnLISave).performClick();
        assertEquals("Replaced the seal", value("SELECT DATA1 FROM TRRM3 WHERE WHICHTABLE='T' AND IDLINK=(SELECT IDDETAILS FROM TRRM2 WHERE DESCR='Label legible')"));
        // saving again on the same screen updates the record
        ((EditText) details.findViewById(R.id.editTextTRRM3)).setText("Replaced the seal and the label");
        details.findViewById(R.id.imgBtnLISave).performClick();
        assertEquals("1|Replaced the seal and the label", value("SELECT COUNT(*)||'|'||GROUP_CONCAT(DATA1) FROM TRRM3 WHERE WHICHTABLE='T' AND IDLINK=(SELECT IDDETAILS FROM TRRM2 WHERE DESCR='Label legible')"));
    }

    @Test
    public void theDeficienciesListOffersTheFailedLines() {
        EditLineItemActivity item = Inspections.openItem(Inspections.newInspection(Inspections.mainMenu()), 0);
        Inspections.answer(item, "Fail");
        ((EditText) item.findViewById(R.id.editELIDetails)).setText("Torn");
        item.findViewById(R.id.imgBtnLISave).performClick();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        item.findViewById(R.id.buttonFailedLineItem).performClick();
        Activity failed = AppStart.follow(item);
        assertEquals(FailedLineActivity.class, failed.getClass());
        ShadowLooper.idleMainLooper();
        assertTrue(texts(failed), texts(failed).contains("Label legible"));
    }

    @Test
    public void recommendationsAreSavedWithTheLineItem() {
        EditLineItemActivity item = Inspections.openItem(Inspections.newInspection(Inspections.mainMenu("All/Result2")), 0);
        Inspections.answer(item, "Pass");
        item.findViewById(R.id.imgBtnELIRecommendation).performClick();
        EditRecommendationItemActivity recommendation = (EditRecommendationItemActivity) AppStart.follow(item);
        android.widget.Spinner results2 = recommendation.findViewById(R.id.spinnerERLResult2);
        assertEquals(3, results2.getCount());
        results2.setSelection(1);
        recommendation.clickSave(null);
        assertEquals("Fail|Pass", value("SELECT RESULT2||'|'||RESULT FROM TRRM2 WHERE DESCR='Label legible'"));
    }

    @Test
    public void anAutoPassIsAddedAndClosed() {
        Activity menu = Inspections.mainMenu("RepairT/AutoT");
        Activity assets = Inspections.menu(menu, menu.findViewById(R.id.imgLandingLogo), "Asset List");
        assets.findViewById(R.id.imageAVInspect).performClick();
        AddInspectionActivity add = (AddInspectionActivity) AppStart.follow(assets);
        add.findViewById(R.id.buttonAIPass).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("RC|2|4|TN100", value("SELECT RTYPE||'|'||PWOSTATUS||'|'||(SELECT COUNT(*) FROM TRRM2 WHERE TRRM2.ID=TRREPAIR.ID)||'|'||TOOLNUMBER FROM TRREPAIR"));
        assertEquals(com.bratenix.ui.asset.ViewAssetsActivity.class, AppStart.follow(add).getClass());
    }

    @Test
    public void anAutoPassOfATemplateWithoutLineItemsShowsTheError() {
        Activity menu = Inspections.mainMenu("RepairT/AutoT");
        Inspections.sql("DELETE FROM TRWOTD");   // a template without line items
        Activity assets = Inspections.menu(menu, menu.findViewById(R.id.imgLandingLogo), "Asset List");
        assets.findViewById(R.id.imageAVInspect).performClick();
        AddInspectionActivity add = (AddInspectionActivity) AppStart.follow(assets);
        add.findViewById(R.id.buttonAIPass).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertTrue(Inspections.dialogText(), Inspections.dialogText().contains("ERROR: Unable to create inspection line items"));
    }
}
