package com.bratenix.ui.part;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bratenix.R;
import com.bratenix.init.AppStart;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.repair.EditLineItemActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.model.repair.ComplexRepairDetail;

@RunWith(RobolectricTestRunner.class)
public class PartJobsTest {

    @After
    public void deviceSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** A started app with a line item D1 of site inspection R1 and two parts; the screen opened as its caller opens it. */
    static <T extends Activity> T open(Class<T> screen, ComplexRepairDetail item) {
        AppStart.mainMenu("3P", "SiteInsp", "y");
        AppStart.sql("INSERT INTO TRWOT (IDWOT, TNAME) VALUES ('W1', 'Site Inspection')");
        AppStart.sql("INSERT INTO TRRepair (ID, ASSET, NEW, TEMPLATEID) VALUES ('R1', 'A1', 'Y', 'W1')");
        AppStart.sql("INSERT INTO TRRM2 (IDDETAILS, ID, DESCR, NEW, ACTION, DETAILS, QTY, COST, RESULT, RESULTLIST, MINVAL, MAXVAL, PART) VALUES ('D1', 'R1', 'Check belts', 'Y', 'Drive', '', '0', '0', ' ', '-1', '0', '0', '')");
        AppStart.sql("INSERT INTO TRPARTCA (PARTCAT, CATTYPE) VALUES ('Air', 'P'), ('Drive', 'P')");
        AppStart.sql("INSERT INTO TRPART (ID, PART, PARTCAT, SKU, COST, INTERNPN, SUPPPN, PREFNUM, PDESC) VALUES ('P1', 'Filter', 'Air', 'SKU1', '12.50', 'IN-1', 'SP-1', 'REF-1', 'Air filter')");
        AppStart.sql("INSERT INTO TRPART (ID, PART, PARTCAT, SKU, COST, INTERNPN, SUPPPN, PREFNUM, PDESC) VALUES ('P2', 'Belt', 'Drive', 'SKU2', '30', 'IN-2', 'SP-2', 'REF-2', 'V belt')");
        return Robolectric.buildActivity(screen, new Intent(PDroidApp.getAppContext(), screen).putExtra("complexRDObj", item)).setup().get();
    }

    static ListView search(FindPartActivity find, String text) {
        ((EditText) find.findViewById(R.id.editFPSearchText)).setText(text);
        find.clickSearch(null);
        ShadowLooper.idleMainLooper();
        return find.findViewById(R.id.findPartList);
    }

    static void pick(ListView list, int position, int arrow) {
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(arrow).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void findAPartBySkuPartNameScanAndFilterThenSaveItToTheLineItem() {
        FindPartActivity find = open(FindPartActivity.class, new ComplexRepairDetail("D1", "Check belts", "", "", false, false));
        assertEquals("", AppStart.listed(search(find, "Fil")));
        ((android.widget.Spinner) find.findViewById(R.id.spinnerFPSearchBy)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("Filter Air SKU1 |", AppStart.listed(search(find, "Fil")));

        ((android.widget.Spinner) find.findViewById(R.id.spinnerFPSearchBy)).setSelection(0);
        find.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "SKU2"));
        ShadowLooper.idleMainLooper();
        ListView list = find.findViewById(R.id.findPartList);
        assertEquals("Belt Drive SKU2 |", AppStart.listed(list));

        search(find, "");
        find.clickFilter(null);
        android.app.Dialog filter = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) filter.findViewById(R.id.spinnerFPFilterPartCat)).setSelection(1);
        filter.findViewById(R.id.OK).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Filter Air SKU1 |", AppStart.listed(list));

        pick(list, 0, R.id.imgBtnFPLeftArrow);
        assertEquals("Filter;", AppStart.query("SELECT PART FROM TRRM2 WHERE IDDETAILS = 'D1'"));
    }

    @Test
    public void aBarcodeScannedWhileSearchingByPartNameSearchesBySku() {
        FindPartActivity find = open(FindPartActivity.class, new ComplexRepairDetail("D1", "Check belts", "", "", false, false));
        android.widget.Spinner searchBy = find.findViewById(R.id.spinnerFPSearchBy);
        searchBy.setSelection(1);
        ShadowLooper.idleMainLooper();
        find.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "SKU2"));
        ShadowLooper.idleMainLooper();
        assertEquals("Belt Drive SKU2 |", AppStart.listed(find.findViewById(R.id.findPartList)));
        assertEquals("SKU", searchBy.getSelectedItem().toString());
    }

    @Test
    public void viewAPartShowsItsDetails() {
        FindPartActivity find = open(FindPartActivity.class, new ComplexRepairDetail("D1", "Check belts", "", "", false, false));
        pick(search(find, "SKU2"), 0, R.id.imgBtnFPRightArrow);
        Activity view = AppStart.follow(find);
        assertEquals(ViewPartActivity.class, view.getClass());
        String shown = AppStart.visibleTexts(view.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Belt") && shown.contains("IN-2") && shown.contains("SP-2") && shown.contains("REF-2") && shown.contains("V belt"));
    }

    @Test
    public void requestedPartsAreAddedEditedAndDeletedWithTheirT2pnewMarks() {
        // spinners report a selection after layout and only when it changes, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        EditLineItemActivity item = open(EditLineItemActivity.class, new ComplexRepairDetail("R1", "D1", "Check belts", "", "", false, false));
        assertEquals(View.VISIBLE, item.findViewById(R.id.btnELITRRM2Part).getVisibility());
        item.findViewById(R.id.btnELITRRM2Part).performClick();
        ViewTRRM2PartActivity parts = (ViewTRRM2PartActivity) AppStart.follow(item);
        parts.clickDelete(null);
        assertTrue(AppStart.visibleTexts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Please select an item to remove."));
        AppStart.sql("INSERT INTO TRRM2PART (T2PID, T2PIDDETAILS, T2PPARTID, T2PQTY, T2PTEXT, T2PNEW) VALUES ('S1', 'D1', 'P2', '1', '', '')");

        parts.clickAdd(null);
        FindPartActivity find = (FindPartActivity) AppStart.follow(parts);
        pick(search(find, "SKU1"), 0, R.id.imgBtnFPLeftArrow);
        parts = (ViewTRRM2PartActivity) AppStart.follow(find);
        ListView list = parts.findViewById(R.id.trrm2PartList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Y;", AppStart.query("SELECT T2PNEW FROM TRRM2PART WHERE T2PPARTID = 'P1'"));

        for (String id : new String[] { "S1", AppStart.query("SELECT T2PID FROM TRRM2PART WHERE T2PPARTID = 'P1'").replace(";", "") }) {
            parts.showQtyTextDialog(id);
            android.app.Dialog edit = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ((EditText) edit.findViewById(R.id.editTextRPEditQty)).setText("3");
            ((EditText) edit.findViewById(R.id.editTextRPEditText)).setText("spare");
            edit.findViewById(R.id.SKUChangeOK).performClick();
        }
        assertEquals("P1 3 spare Y;P2 3 spare M;", AppStart.query("SELECT T2PPARTID, T2PQTY, T2PTEXT, T2PNEW FROM TRRM2PART ORDER BY T2PPARTID"));

        parts.setSelectedId("S1");
        parts.clickDelete(null);
        assertEquals("D;", AppStart.query("SELECT T2PNEW FROM TRRM2PART WHERE T2PID = 'S1'"));
        assertEquals(1, list.getAdapter().getCount());
    }
}
