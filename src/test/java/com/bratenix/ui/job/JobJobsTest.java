package com.bratenix.ui.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.bratenix.R;
import com.bratenix.init.AppStart;
import com.bratenix.ui.location.EditLocationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class JobJobsTest {

    static void provinces() {
        AppStart.sql("INSERT INTO TRPROV (PROVID, PROVINCE, COUNTRYID, COUNTRY) VALUES ('ON', 'Ontario', 'CA', 'Canada'), ('QC', 'Quebec', 'CA', 'Canada'), ('NY', 'New York', 'US', 'USA')");
    }

    @Test
    public void listSearchAddAndEditACustomerWithItsCountryStateAndLocation() {
        Activity landing = AppStart.mainMenu("All", "CanAddCust", "y", "All", "ViewCusts", "y", "All", "EditCusts", "y", "All", "ByLocation", "y");
        provinces();
        AppStart.sql("INSERT INTO TRJOB (JOB, JOBNAME, JOBADDR, JOBPHONE, JOBCONTACT) VALUES ('J1', 'Acme Mill', '1 Mill Rd', '555-1', 'Ann'), ('J2', 'Bolt Works', '2 Pier', '555-2', 'Bob')");
        ViewJobsActivity jobs = (ViewJobsActivity) AppStart.menu(landing, "Cust");
        ListView list = jobs.findViewById(R.id.viewJobsList);
        jobs.clickSearch(null);
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) jobs.findViewById(R.id.editJSearchText)).setText("Pier");
        jobs.clickSearch(null);
        assertTrue(AppStart.listed(list), AppStart.listed(list).contains("Bolt Works") && list.getAdapter().getCount() == 1);

        jobs.clickAddNew(null);
        EditJobActivity edit = (EditJobActivity) AppStart.follow(jobs);
        String number = ((EditText) edit.findViewById(R.id.editTextEJNumber)).getText().toString();
        assertTrue(number, number.startsWith("C"));
        AppStart.type(edit, R.id.editTextEJName, "Crane Hire");
        edit.clickSave(null);
        assertTrue(AppStart.dialog().contains("Cannot not be blank. (Address)"));
        AppStart.type(edit, R.id.editTextEJAddress, "3 Dock St");
        AppStart.type(edit, R.id.editTextEJTelephone, "555-3");
        AppStart.type(edit, R.id.editTextEJContact, "Cy");
        AppStart.type(edit, R.id.editTextEJNumber, "J1");
        edit.clickSave(null);
        assertTrue(AppStart.dialog().contains("Already exists.(Number)"));

        AppStart.type(edit, R.id.editTextEJNumber, number);
        ((Spinner) edit.findViewById(R.id.spinnerEJCountry)).setSelection(0);
        ShadowLooper.idleMainLooper();
        Spinner state = edit.findViewById(R.id.spinnerEJState);
        assertEquals(2, state.getAdapter().getCount());
        state.setSelection(1);
        ShadowLooper.idleMainLooper();
        edit.clickSave(null);
        ShadowLooper.idleMainLooper();
        assertTrue(AppStart.dialog().contains("Successfully saved!"));
        assertEquals("Crane Hire 3 Dock St Quebec Y;", AppStart.query("SELECT JOBNAME, JOBADDR, BILLSTATE, NEW FROM TRJOB WHERE JOB = '" + number + "'"));
        assertEquals("Y;", AppStart.query("SELECT WJOB FROM TRSN2"));
        AppStart.press("OK");

        edit.clickAddLocation(null);
        assertEquals(EditLocationActivity.class, AppStart.follow(edit).getClass());
    }

    @Test
    public void aCustomerIsAddedWhenThereAreNoProvinces() {
        Activity landing = AppStart.mainMenu("All", "CanAddCust", "y", "All", "ViewCusts", "y");
        ViewJobsActivity jobs = (ViewJobsActivity) AppStart.menu(landing, "Cust");
        jobs.findViewById(R.id.imageJAdd).performClick();
        EditJobActivity edit = (EditJobActivity) AppStart.follow(jobs);
        AppStart.type(edit, R.id.editTextEJName, "Crane Hire");
        AppStart.type(edit, R.id.editTextEJAddress, "3 Dock St");
        AppStart.type(edit, R.id.editTextEJTelephone, "555-3");
        AppStart.type(edit, R.id.editTextEJContact, "Cy");
        edit.findViewById(R.id.imgBtnEJSave).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppStart.dialog(), AppStart.dialog().contains("Successfully saved!"));
    }

    /** From the main menu (with these PALIAS settings): Cust, Search, and the customer J1 'Acme Mill' opened. */
    public static EditJobActivity openAcmeMill(String... palias) {
        Activity landing = AppStart.mainMenu(palias);
        provinces();
        AppStart.sql("INSERT INTO TRJOB (JOB, JOBNAME, JOBADDR, JOBPHONE, JOBCONTACT, NEW, BILLSTATE) VALUES ('J1', 'Acme Mill', '1 Mill Rd', '555-1', 'Ann', '', 'Ontario')");
        ViewJobsActivity jobs = (ViewJobsActivity) AppStart.menu(landing, "Cust");
        jobs.clickSearch(null);
        ListView list = jobs.findViewById(R.id.viewJobsList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return (EditJobActivity) AppStart.follow(jobs);
    }

    @Test
    public void editAnExistingCustomerMarksItChanged() {
        EditJobActivity edit = openAcmeMill("All", "CanAddCust", "y", "All", "ViewCusts", "y", "All", "EditCusts", "y");
        assertEquals("Acme Mill", ((EditText) edit.findViewById(R.id.editTextEJName)).getText().toString());
        assertEquals("Ontario", ((Spinner) edit.findViewById(R.id.spinnerEJState)).getSelectedItem().toString());
        AppStart.type(edit, R.id.editTextEJAddress, "9 New Rd");
        edit.clickSave(null);
        ShadowLooper.idleMainLooper();
        assertEquals("9 New Rd M;", AppStart.query("SELECT JOBADDR, NEW FROM TRJOB WHERE JOB = 'J1'"));
    }

    @Test
    public void backWithSaveShowsTheSaveResultBeforeLeaving() {
        EditJobActivity edit = openAcmeMill("All", "ViewCusts", "y", "All", "EditCusts", "y", "All", "BackSaveW", "y");
        AppStart.type(edit, R.id.editTextEJAddress, "9 New Rd");
        // the back arrow, first of the screen's controls
        ((ViewGroup) ((ViewGroup) edit.findViewById(R.id.LayoutEJControls)).getChildAt(0)).getChildAt(0).performClick();
        assertTrue(AppStart.dialog(), AppStart.dialog().contains("Do you want to save now?"));
        AppStart.press("Yes");
        // the save's result is shown on this screen, which has not moved on yet
        assertTrue(AppStart.dialog(), AppStart.dialog().contains("Successfully saved!"));
        assertEquals(null, AppStart.follow(edit));
        assertEquals("9 New Rd M;", AppStart.query("SELECT JOBADDR, NEW FROM TRJOB WHERE JOB = 'J1'"));
        AppStart.press("OK");
        assertEquals(ViewJobsActivity.class, AppStart.follow(edit).getClass());
    }
}
