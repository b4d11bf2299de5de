package com.bratenix.ui.repair;

import static com.bratenix.ui.repair.Inspections.dialogText;
import static com.bratenix.ui.repair.Inspections.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.bratenix.R;
import com.bratenix.init.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks the inspection jobs rest on: min/max, unanswered items, mandatory pictures and signature, template. */
@RunWith(RobolectricTestRunner.class)
public class InspectionRulesTest {

    @After
    public void deviceSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void aValueOutsideMinMaxIsSavedOnlyWhenConfirmedAsAFail() {
        EditLineItemActivity item = Inspections.openItem(Inspections.newInspection(Inspections.mainMenu()), 1);
        ((EditText) item.findViewById(R.id.editELIDetails)).setText("20");
        item.findViewById(R.id.imgBtnLISave).performClick();
        assertTrue(dialogText(), dialogText().contains("Value not within Min/Max thresholds"));
        Inspections.dialogClick("CANCEL");
        assertEquals(" ", value("SELECT RESULT FROM TRRM2 WHERE DESCR='Pressure (bar)'"));

        item.findViewById(R.id.imgBtnLISave).performClick();
        Inspections.dialogClick("Continue");
        assertEquals("Num Fail|20", value("SELECT RESULT||'|'||DETAILS FROM TRRM2 WHERE DESCR='Pressure (bar)'"));
    }

    @Test
    public void unansweredItemsStopTheClosingWhenAllMustBeAnswered() {
        ViewRepairDetailListActivity items = Inspections.newInspection(Inspections.mainMenu("All/MustLIMsg"));
        items.findViewById(R.id.imgBtnRDClose).performClick();
        assertTrue(dialogText(), dialogText().contains("Please answer ALL line items. (item: 'Label')"));
        Inspections.dialogClick("GOTO ITEM");
        assertEquals(EditLineItemActivity.class, AppStart.follow(items).getClass());
        assertEquals("0", value("SELECT PWOSTATUS FROM TRREPAIR"));
    }

    private static void closeWithAnswer(int position, String result, String message) {
        Activity menu = Inspections.mainMenu();
        Inspections.synced("IVERSION='741'");
        EditLineItemActivity item = Inspections.openItem(Inspections.newInspection(menu), position);
        Inspections.answer(item, result);
        item.findViewById(R.id.imgBtnLISave).performClick();
        item.findViewById(R.id.imgBtnLIBack).performClick();
        AppStart.follow(item).findViewById(R.id.imgBtnRDClose).performClick();
        assertTrue(dialogText(), dialogText().contains(message));
        assertEquals("0", value("SELECT PWOSTATUS FROM TRREPAIR"));
    }

    @Test
    public void aResultNeedingAPictureStopsTheClosing() {
        closeWithAnswer(0, "Fail", "Required images is missing.(item: 'Label')");
    }

    @Test
    public void anUnsignedSignatureItemStopsTheClosing() {
        closeWithAnswer(3, "Signature", "Required signature is missing.(item: 'Sign')");
    }

    @Test
    public void signAndFinishClosesTheInspectionWithTheSignature() {
        ViewRepairDetailListActivity items = Inspections.newInspection(Inspections.mainMenu());
        items.findViewById(R.id.imgBtnRDCloseSign).performClick();
        Inspections.dialogClick("OK");
        Activity sign = AppStart.follow(items);
        assertEquals(SignatureActivity.class, sign.getClass());

        View pad = sign.findViewById(R.id.signatureViewSG);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 30, 0));
        Inspections.click(sign.getWindow().getDecorView(), "Save");
        assertEquals("RC|2", value("SELECT RTYPE||'|'||PWOSTATUS FROM TRREPAIR"));
        assertEquals("/signatures/" + ViewRepairDetailListActivity.repairId + "_K.jpg", value("SELECT FILENAME FROM TRATTACH WHERE TYPE='K'"));
    }

    @Test
    public void addingWithoutChoosingATemplateIsRefused() {
        Activity menu = Inspections.mainMenu();
        Inspections.sql("INSERT INTO TRWOT (IDWOT, TNAME, RECTYPE, DESCR, PRIORITY, TTYPE) VALUES ('W2', 'Yearly check', 'RP', 'Yearly', '1', 'TemplateALL')");
        Inspections.sql("UPDATE TRWOT SET ISCATID='0', SUBCATID='T1'");
        Activity assets = Inspections.menu(menu, menu.findViewById(R.id.imgLandingLogo), "Asset List");
        assets.findViewById(R.id.imageAVInspect).performClick();
        Activity add = AppStart.follow(assets);
        add.findViewById(R.id.buttonAIAdd).performClick();
        assertTrue(dialogText(), dialogText().contains("ERROR: Template not found."));
        assertEquals("0", value("SELECT COUNT(*) FROM TRREPAIR"));
    }
}
