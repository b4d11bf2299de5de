package com.bratenix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratenix.R;
import com.bratenix.init.AppStart;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.job.EditJobActivity;
import com.bratenix.ui.job.ViewJobsActivity;
import com.bratenix.ui.location.ViewLocationsActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** Log out, exit, sign off and clear from the header, and back-stack navigation across screens. */
@RunWith(RobolectricTestRunner.class)
public class HeaderLayoutTest {

    private static Dialog pressLogout(Activity screen) {
        screen.findViewById(R.id.header_logout_button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void exitLogsTheUserOutAndEndsTheApp() {
        Activity landing = AppStart.mainMenu();
        assertEquals(1, AppStart.count("SELECT * FROM TRSN2 WHERE LEVELON = 'U'"));
        Dialog exit = pressLogout(landing);
        assertEquals("Are you sure you wish to EXIT?", message(exit));
        AppStart.press(exit, DialogInterface.BUTTON_NEGATIVE); // CANCEL
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        AppStart.press(pressLogout(landing), DialogInterface.BUTTON_POSITIVE);
        assertTrue(landing.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(1, AppStart.count("SELECT * FROM TRSN2 WHERE LEVELON = ''"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMenuShowsLogoutWithItsIconAndAsksToExit() {
        Activity landing = AppStart.mainMenu();
        ((HeaderLayout) landing.findViewById(R.id.rmain_menuheader)).getMenu().performClick();
        ArrayList<View> found = new ArrayList<>();
        Shadows.shadowOf(landing.getApplication()).getLatestPopupWindow().getContentView().findViewsWithText(found, "Logout", View.FIND_VIEWS_WITH_TEXT);
        ViewGroup row = (ViewGroup) found.get(0).getParent();
        // the menu decodes the logout icon as a bitmap
        assertTrue(((BitmapDrawable) ((ImageView) row.getChildAt(0)).getDrawable()).getBitmap() != null);
        row.performClick();
        assertEquals("Are you sure you wish to EXIT?", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void signOffAndClearFlagsASyncAndClearsTheLastLogin() {
        Activity landing = AppStart.mainMenu("All", "Logout", "y");
        AppStart.sql("UPDATE TRSN2 SET LASTLOGIN = 'pat'");
        PDroidApp.getSettings().setITrackVer("6.50"); // the server's version, as a sync leaves it
        Dialog signOff = pressLogout(landing);
        assertEquals("Do you want to SIGN OFF and clear all data from this device?", message(signOff));
        AppStart.press(signOff, DialogInterface.BUTTON_POSITIVE); // Sign Off/Clear
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(1, AppStart.count("SELECT * FROM TRSN2 WHERE MUSTSYNC = 'Y' AND LASTLOGIN = '' AND LEVELON = ''"));
    }

    @Test
    public void backGoesThroughTheScreensVisitedAndHomeClearsTheHistory() {
        Activity landing = AppStart.mainMenu("All", "ViewCusts", "y", "All", "ByLocation", "y");
        AppStart.sql("INSERT INTO TRJOB (JOB, JOBNAME) VALUES ('J1', 'Harbour')");
        AppStart.sql("INSERT INTO TRPROV (PROVID, PROVINCE, COUNTRYID, COUNTRY) VALUES ('1', 'Ontario', '1', 'Canada')");
        ViewJobsActivity jobs = (ViewJobsActivity) AppStart.menu(landing, "Cust");
        ListView list = (ListView) jobs.findViewById(R.id.viewJobsList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        EditJobActivity job = (EditJobActivity) AppStart.follow(jobs);
        job.clickListLocations(null);
        ViewLocationsActivity locations = (ViewLocationsActivity) AppStart.follow(job);

        locations.clickBack(null);
        EditJobActivity jobAgain = (EditJobActivity) AppStart.follow(locations);
        jobAgain.clickBack(null);
        ViewJobsActivity jobsAgain = (ViewJobsActivity) AppStart.follow(jobAgain);
        jobsAgain.clickBack(null);
        assertEquals(LandingNewActivity.class, AppStart.follow(jobsAgain).getClass());
        assertEquals(null, PDroidApp.getNavigationHistory().peek());
    }
}
