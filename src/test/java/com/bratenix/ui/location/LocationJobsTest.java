package com.bratenix.ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.bratenix.R;
import com.bratenix.init.AppStart;
import com.bratenix.ui.job.JobJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

    @Test
    public void listLocationsThenAddOneWithAFloorAndAnOfficeAndEditAnother() {
        Activity landing = AppStart.mainMenu("All", "ByLocation", "y", "All", "CanAddLoc", "y");
        AppStart.sql("INSERT INTO TRLOCATI (ID, NAME, ADDRESS, CITY) VALUES ('L1', 'Depot', '1 Yard Rd', 'Leeds'), ('L2', 'Harbour', '2 Quay', 'Hull')");
        ViewLocationsActivity locations = (ViewLocationsActivity) AppStart.menu(landing, "Location");
        ListView list = locations.findViewById(R.id.viewLocationsList);
        locations.clickSearch(null);
        ShadowLooper.idleMainLooper();
        assertEquals("Depot 1 Yard Rd |Harbour 2 Quay |", AppStart.listed(list));

        locations.clickAddNew(null);
        EditLocationActivity edit = (EditLocationActivity) AppStart.follow(locations);
        edit.clickSave(null);
        assertTrue(AppStart.dialog().contains("Cannot not be blank.(Location Name)"));
        AppStart.type(edit, R.id.editTextELName, "Depot");
        edit.clickSave(null);
        assertTrue(AppStart.dialog().contains("Already exists.(Location Name)"));
        AppStart.type(edit, R.id.editTextELName, "Warehouse");
        AppStart.type(edit, R.id.editTextELCity, "York");
        edit.clickAddOffice(null);
        assertTrue(AppStart.dialog().contains("Cannot not be blank.(Office)"));
        AppStart.type(edit, R.id.editTextELFloor, "First");
        edit.clickAddFloor(null);
        ShadowLooper.idleMainLooper();
        AppStart.type(edit, R.id.editTextELOffice, "Room 12");
        edit.clickAddOffice(null);
        ShadowLooper.idleMainLooper();
        assertEquals("Warehouse York Y First Y Room 12 Y;", AppStart.query("SELECT L.NAME, L.CITY, L.NEW, F.FLOOR, F.NEW, O.NAME, O.NEW FROM TRLOCATI L JOIN TRFLOOR F ON F.LOCID = L.ID JOIN TROFFICE O ON O.FLOOR = F.ID"));
        assertEquals("Y Y Y;", AppStart.query("SELECT WLOCATION, WFLOOR, WOFFICE FROM TRSN2"));
        edit.clickSave(null);
        locations = (ViewLocationsActivity) AppStart.follow(edit);
        locations.clickSearch(null);
        ShadowLooper.idleMainLooper();
        list = locations.findViewById(R.id.viewLocationsList);
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        edit = (EditLocationActivity) AppStart.follow(locations);
        assertEquals("Depot", ((EditText) edit.findViewById(R.id.editTextELName)).getText().toString());
        AppStart.type(edit, R.id.editTextELCity, "Bradford");
        edit.clickSave(null);
        assertEquals("Bradford M;", AppStart.query("SELECT CITY, NEW FROM TRLOCATI WHERE ID = 'L1'"));
    }

    @Test
    public void aJobsLocationsSearchedByJobKeepTheJobForANewLocation() {
        Activity job = JobJobsTest.openAcmeMill("All", "ByLocation", "y", "All", "SortJobNumber", "y", "All", "ViewCusts", "y", "All", "EditCusts", "y");
        job.findViewById(R.id.imgBtnEJListLocations).performClick();
        ViewLocationsActivity locations = (ViewLocationsActivity) AppStart.follow(job);
        assertEquals("Job", ((Spinner) locations.findViewById(R.id.spinnerLSearchBy)).getSelectedItem().toString());
        assertEquals("J1", ((EditText) locations.findViewById(R.id.editLSearchText)).getText().toString());

        ArrayList<View> search = new ArrayList<>();
        locations.getWindow().getDecorView().findViewsWithText(search, "Search", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        search.get(0).performClick();
        ShadowLooper.idleMainLooper();
        locations.findViewById(R.id.imageLAdd).performClick();
        EditLocationActivity edit = (EditLocationActivity) AppStart.follow(locations);
        AppStart.type(edit, R.id.editTextELName, "Warehouse");
        AppStart.click(edit.getWindow().getDecorView(), "Save");
        locations = (ViewLocationsActivity) AppStart.follow(edit);
        assertEquals("J1", ((EditText) locations.findViewById(R.id.editLSearchText)).getText().toString());
        assertEquals(View.VISIBLE, locations.findViewById(R.id.imageLAdd).getVisibility());
    }
}
