package com.bratenix.ui.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.Spinner;

import com.bratenix.R;
import com.bratenix.init.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WorkerJobsTest {

    static ListView search(WorkerActivity workers, int by, String text) {
        ((Spinner) workers.findViewById(R.id.spinnerWSearchBy)).setSelection(by);
        ShadowLooper.idleMainLooper();
        AppStart.type(workers, R.id.editWSearchText, text);
        workers.clickSearch(null);
        ShadowLooper.idleMainLooper();
        return workers.findViewById(R.id.workerList);
    }

    @Test
    public void searchAddRefusingADuplicateNumberThenEditAWorker() {
        Activity landing = AppStart.mainMenu("Asset", "Worker", "y");
        AppStart.sql("INSERT INTO TRWORKER (WID, WNUMBER, WFIRST, WLAST, CALCNAME, NEW) VALUES ('W1', '11', 'Ann', 'Lee', 'Lee, Ann', ''), ('W2', '22', 'Bo', 'Ray', 'Ray, Bo', '')");
        WorkerActivity workers = (WorkerActivity) AppStart.menu(landing, "Worker");
        assertEquals("Ann Lee 11 |", AppStart.listed(search(workers, 0, "Ann")));
        assertEquals("Bo Ray 22 |", AppStart.listed(search(workers, 1, "Ra")));
        assertEquals("Bo Ray 22 |", AppStart.listed(search(workers, 2, "22")));

        workers.clickAddNew(null);
        EditWorkerActivity edit = (EditWorkerActivity) AppStart.follow(workers);
        AppStart.type(edit, R.id.editTextEWNumber, "11");
        AppStart.type(edit, R.id.editTextEWFirstName, "Cy");
        edit.clickSave(null);
        assertTrue(AppStart.dialog().contains("Cannot not be blank. (LastName)"));
        AppStart.type(edit, R.id.editTextEWLastName, "Doe");
        edit.clickSave(null);
        assertTrue(AppStart.dialog().contains("Already exists.(Number)"));
        AppStart.type(edit, R.id.editTextEWNumber, "33");
        edit.clickSave(null);
        ShadowLooper.idleMainLooper();
        assertEquals("Cy Doe Cy Doe Y;", AppStart.query("SELECT WFIRST, WLAST, CALCNAME, NEW FROM TRWORKER WHERE WNUMBER = '33'"));
        workers = (WorkerActivity) AppStart.follow(edit);
        ListView list = search(workers, 2, "11");
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        edit = (EditWorkerActivity) AppStart.follow(workers);
        AppStart.type(edit, R.id.editTextEWTelephone, "555-9");
        edit.clickSave(null);
        ShadowLooper.idleMainLooper();
        assertEquals("555-9 M;", AppStart.query("SELECT WTEL, NEW FROM TRWORKER WHERE WID = 'W1'"));
        assertEquals("Y;", AppStart.query("SELECT WASSET FROM TRSN2"));
    }
}
