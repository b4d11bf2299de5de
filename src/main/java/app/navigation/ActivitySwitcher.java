/*
 * Holds process-wide static navigation state and turns screen requests into activity switches. An
 * activity registers itself and its screen with init, which also clears the launching flag. A
 * launch call then builds pendingIntent for the target class, updates the shared
 * NavigationHistory, and startPendingActivity starts the target and finishes the registered
 * activity. launchDefault and launchDefaultWithExtras go backwards instead: they pop the top
 * history entry and map it to an activity class. The launching flag blocks every further launch
 * until init or reset runs again, and the registered activity also hosts the shared progress
 * dialog.
 */
package app.navigation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.bratenix.init.PDroidApp;
import com.bratenix.ui.LandingNewActivity;
import com.bratenix.ui.asset.AssetLinkActivity;
import com.bratenix.ui.asset.EditAssetActivity;
import com.bratenix.ui.asset.MoveAssetActivity;
import com.bratenix.ui.asset.NewBlueIAssetActivity;
import com.bratenix.ui.asset.ReadOnlyAssetActivity;
import com.bratenix.ui.asset.ViewAssetsActivity;
import com.bratenix.ui.job.EditJobActivity;
import com.bratenix.ui.job.ViewJobsActivity;
import com.bratenix.ui.location.ViewLocationsActivity;
import com.bratenix.ui.part.FindPartActivity;
import com.bratenix.ui.part.ViewTRRM2PartActivity;
import com.bratenix.ui.repair.EditLineItemActivity;
import com.bratenix.ui.repair.EditRecommendationItemActivity;
import com.bratenix.ui.repair.ViewRepairActivity;
import com.bratenix.ui.worker.WorkerActivity;

import app.asset.CommonHelper;
import app.model.repair.ComplexRepairDetail;
import app.model.repair.EditLocation;
import app.ui.list.NavigationHistory;

import java.util.HashMap;
import java.util.Map;

public class ActivitySwitcher {

    /**
     * Activity that launches start from and then finish; set by init or attachActivity and cleared
     * by reset.
     */
    private static Activity currentActivity;
    /**
     * Screen of the registered activity; forward launches push it onto the history so a later
     * launchDefault can return to it.
     */
    private static NavigationHistory.Screen currentScreen;
    private static Intent pendingIntent;
    /**
     * Re-entry guard set by every launch path before the intent is built. Only init or reset
     * clears it, so repeated launch requests during one transition start a single activity.
     */
    private static boolean launching;
    private static final String TAG = "ASwitcher";
    /**
     * Last dialog from showProgress; reset drops this reference without dismissing the dialog.
     */
    public static ProgressDialog progressDialog;

    /**
     * Matching is by substring: the registered activity's fully qualified class name must contain
     * the simple name of classRef. A longer class name that contains it also matches and clears
     * all state.
     */
    public static void clearIfCurrent(Class classRef) {

        if (currentActivity == null) {
            return;
        }

        ComponentName componentName = currentActivity.getComponentName();

        String currentClassName = componentName.getClassName();
        String classRefName = classRef.getSimpleName();

        if (currentClassName.contains(classRefName)) {
            reset();
        }

    }

    /**
     * Clears every static field. Launches work again afterwards, but there is no activity to start
     * from until init or attachActivity runs.
     */
    public static void reset() {
        currentActivity = null;
        currentScreen = null;
        pendingIntent = null;
        launching = false;
        progressDialog = null;
        Log.i(TAG, "cleaned");
    }

    /**
     * Puts the registered screen back on top of the history; does nothing before init.
     */
    public static void restoreScreen() {

        if (currentScreen == null) {
            return;
        }

        PDroidApp.getNavigationHistory().push(currentScreen);

    }

    public static void setScreen(NavigationHistory.Screen screen) {
        PDroidApp.getNavigationHistory().push(screen);
    }

    /**
     * A null progressDialog, as after reset or before showProgress, raises a NullPointerException
     * that is caught and logged.
     */
    public static void dismissProgress() {
        try {
            progressDialog.dismiss();
        } catch (NullPointerException e) {
            Log.e(TAG, "Unable to display progress dialog");
        }
    }

    /**
     * Starts pendingIntent from the registered activity and finishes that activity, so the target
     * replaces it instead of stacking on it. With no registered activity the NullPointerException
     * is only logged and launching stays true, so later launches are ignored until init or reset.
     */
    private static void startPendingActivity() {
        try {
            currentActivity.startActivity(pendingIntent);
            currentActivity.finish();
            Log.e(TAG, "finalize");

        } catch (NullPointerException e) {
            Log.e(TAG, "Unable to start activity.");
        }
    }

    /**
     * Only ASSET_LIST counts; launchWithExtras does not record list screens in the history.
     */
    private static boolean isListScreen(NavigationHistory.Screen screen) {

        switch (screen) {
            case ASSET_LIST:
                return true;
            default:
                return false;

        }

    }

    /**
     * Compares the simple class name case-insensitively, so a class of either name in any package
     * matches. These targets clear the history instead of pushing onto it.
     */
    private static boolean isLoginOrLanding(Class classContext) {

        String className = classContext.getSimpleName();

        return className.compareToIgnoreCase("LoginActivity") == 0 || className.compareToIgnoreCase("LandingNewActivity") == 0;

    }

    /**
     * Consumes the top history entry with pop and maps it to its activity class. An empty result
     * (null) or an unmapped screen falls back to LandingNewActivity. For example, a top entry of
     * FIND_PART yields FindPartActivity and leaves the entry below it on top.
     */
    private static Class resolveScreenClass() {

        NavigationHistory manager = PDroidApp.getNavigationHistory();
        NavigationHistory.Screen previousScreen = manager.pop();

        Class screenClass;

        // This null check is required because switching on a null enum throws.
        if (previousScreen != null) {

            switch (previousScreen) {

                case EDIT_ASSET:
                    screenClass = EditAssetActivity.class;
                    break;
                case READONLY_ASSET:
                    screenClass = ReadOnlyAssetActivity.class;
                    break;
                case BLUEI_ASSET:
                    screenClass = NewBlueIAssetActivity.class;
                    break;
                case VIEW_REPAIR:
                    screenClass = ViewRepairActivity.class;
                    break;
                case VIEW_ASSETS:
                    screenClass = ViewAssetsActivity.class;
                    break;
                case WORKER:
                    screenClass = WorkerActivity.class;
                    break;
                case JOB:
                    screenClass = ViewJobsActivity.class;
                    break;
                case LOCATIONS:
                    screenClass = ViewLocationsActivity.class;
                    break;
                case EDIT_RECOMMENDATION:
                    screenClass = EditRecommendationItemActivity.class;
                    break;
                case VIEW_TRRM2_PART:
                    screenClass = ViewTRRM2PartActivity.class;
                    break;
                case FIND_PART:
                    screenClass = FindPartActivity.class;
                    break;
                case ASSET_LINK:
                    screenClass = AssetLinkActivity.class;
                    break;
                case EDIT_JOB:
                    screenClass = EditJobActivity.class;
                    break;
                case EDIT_REPAIRDETAIL:
                    screenClass = EditLineItemActivity.class;
                    break;
                case MOVE_ASSET:
                    screenClass = MoveAssetActivity.class;
                    break;
                default:
                    screenClass = LandingNewActivity.class;

            }
        } else {
            screenClass = LandingNewActivity.class;
        }

        return screenClass;

    }

    /**
     * Registers the activity now on screen together with its screen and clears launching, which is
     * what lets the next launch call through.
     */
    public static void init(Activity activity, NavigationHistory.Screen screen) {

        currentActivity = activity;
        currentScreen = screen;
        launching = false;

        Log.i(TAG, "init");

    }

    /**
     * Sets the activity only when none is held, so it never replaces one set by init.
     */
    public static void attachActivity(Activity activity) {

        if (currentActivity == null) {
            currentActivity = activity;
        }

    }

    /**
     * Removes the top history entry only when it is the registered screen; otherwise the history
     * is unchanged. The log call runs toString on both the peeked entry and currentScreen, so both
     * must be non-null.
     */
    public static void reloadScreen() {

        Log.i("ReloadClass", PDroidApp.getNavigationHistory().peek().toString() + ":" + currentScreen.toString());

        if (PDroidApp.getNavigationHistory().peek() == currentScreen) {
            PDroidApp.getNavigationHistory().removeTop();
        }

    }

    public static boolean isCurrentScreen(NavigationHistory.Screen screen) {
        return screen == PDroidApp.getNavigationHistory().peek();
    }

    /**
     * Navigates forward to classContext. Login and landing targets wipe the history. Any other
     * target records currentScreen first, here without the null or list-screen checks that
     * launchWithExtras applies.
     */
    public static void launch(Class classContext) {

        if (launching) {
            return;
        }

        launching = true;
        pendingIntent = new Intent(PDroidApp.getAppContext(), classContext);

        if (isLoginOrLanding(classContext)) {

            PDroidApp.getNavigationHistory().clear();

        } else {

            PDroidApp.getNavigationHistory().push(currentScreen);

        }

        startPendingActivity();

    }

    /**
     * Each extra is written with a type chosen by its key. new and isAssetLink are unboxed as
     * booleans. complexRDObj and editLocObj are cast to their model types so the matching putExtra
     * overload is used. Every other key must hold a String.
     */
    public static void launchWithExtras(Class classContext, HashMap<String, Object> extras) {

        if (launching) {
            return;
        }

        launching = true;

        pendingIntent = new Intent(PDroidApp.getAppContext(), classContext);

        for (Map.Entry<String, Object> extra : extras.entrySet()) {

            if (extra.getKey().equals("new") || extra.getKey().equals("isAssetLink")) {
                pendingIntent.putExtra(extra.getKey(), (boolean) extra.getValue());
            } else if (extra.getKey().equals("complexRDObj")) {
                pendingIntent.putExtra(extra.getKey(), (ComplexRepairDetail) extra.getValue());
            } else if (extra.getKey().equals("editLocObj")) {
                pendingIntent.putExtra(extra.getKey(), (EditLocation) extra.getValue());
            } else {
                pendingIntent.putExtra(extra.getKey(), (String) extra.getValue());
            }


        }

        if (isLoginOrLanding(classContext)) {

            PDroidApp.getNavigationHistory().clear();

        } else {

            // A null currentScreen and list screens are not pushed, so a later launchDefault from
            // the target returns to the entry below them.
            if (currentScreen != null && !isListScreen(currentScreen)) {
                PDroidApp.getNavigationHistory().push(currentScreen);
            }

        }

        startPendingActivity();

    }

    /**
     * Navigates back: the target comes from popping the history and currentScreen is not pushed,
     * so each call consumes one entry.
     */
    public static void launchDefault() {

        if (launching) {
            return;
        }

        launching = true;

        Class screenClass = resolveScreenClass();

        pendingIntent = new Intent(PDroidApp.getAppContext(), screenClass);
        startPendingActivity();

    }

    /**
     * An empty map delegates to launchDefault, which sets launching itself. Otherwise the popped
     * screen is opened with extras typed by key: new and actionFiltered as booleans, complexRDObj
     * as ComplexRepairDetail, and any other key as a String.
     */
    public static void launchDefaultWithExtras(HashMap<String, Object> extras) {

        if (launching) {
            return;
        }

        if (extras.size() == 0) {
            launchDefault();
        } else {

            launching = true;

            Class screenClass = resolveScreenClass();

            pendingIntent = new Intent(PDroidApp.getAppContext(), screenClass);

            for (Map.Entry<String, Object> extra : extras.entrySet()) {

                if (extra.getKey().equals("complexRDObj")) {
                    pendingIntent.putExtra(extra.getKey(), (ComplexRepairDetail) extra.getValue());
                } else if (extra.getKey().equals("new")) {
                    pendingIntent.putExtra(extra.getKey(), (boolean) extra.getValue());
                } else if (extra.getKey().equals("actionFiltered")) {
                    pendingIntent.putExtra(extra.getKey(), (boolean) extra.getValue());
                }else {
                    pendingIntent.putExtra(extra.getKey(), (String) extra.getValue());
                }
            }

            startPendingActivity();
        }

    }

    /**
     * Removes the top history entry without launching anything.
     */
    public static void refreshApp() {
        PDroidApp.getNavigationHistory().removeTop();
    }

    /**
     * Shows a non-cancelable, indeterminate spinner with an empty title on the registered
     * activity. Its message is read from settings under a fixed key, falling back to the English
     * default. On a NullPointerException the previously stored dialog, which may be null, is
     * returned.
     */
    public static ProgressDialog showProgress() {

        try {
            String waitMessage = CommonHelper.getSettingOrDefault("00514", "Loading, please wait...");

            progressDialog = ProgressDialog.show(currentActivity, "", waitMessage, true, false, null);
        } catch (NullPointerException e) {
            Log.e(TAG, "Unable to display progress dialog");
        }

        return progressDialog;

    }

}
