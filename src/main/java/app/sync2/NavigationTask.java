/*
 * Turns a navigation request into an Intent for the next activity, then starts that activity and
 * closes the current one. A request is an Action plus the screen it comes from, and either a
 * string key or an object payload. The constructors only fill fields. onPreExecute locks
 * orientation and shows a progress dialog. doInBackground picks the target class and extras and
 * updates the app-wide navigation history stack. onPostExecute starts the stored intent and
 * finishes the calling activity. Forward actions push the calling screen, BACK pops one to rebuild
 * the previous screen, and HOME and LOGOUT clear the stack.
 */
package app.sync2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.AddTRRM3Activity;
import com.bratenix.ui.LandingNewActivity;
import com.bratenix.ui.LoginActivity;
import com.bratenix.ui.WirelessActivity;
import com.bratenix.ui.asset.AssetLinkActivity;
import com.bratenix.ui.asset.ChangeAssetActivity;
import com.bratenix.ui.asset.EditAssetActivity;
import com.bratenix.ui.asset.FindAssetActivity;
import com.bratenix.ui.asset.MoveAssetActivity;
import com.bratenix.ui.asset.ReadOnlyAssetActivity;
import com.bratenix.ui.asset.ViewAssetsActivity;
import com.bratenix.ui.job.EditJobActivity;
import com.bratenix.ui.job.ViewJobsActivity;
import com.bratenix.ui.location.EditLocationActivity;
import com.bratenix.ui.location.ViewLocationsActivity;
import com.bratenix.ui.part.FindPartActivity;
import com.bratenix.ui.part.ViewPartActivity;
import com.bratenix.ui.part.ViewTRRM2PartActivity;
import com.bratenix.ui.repair.AddInspectionActivity;
import com.bratenix.ui.repair.EditRecommendationItemActivity;
import com.bratenix.ui.repair.PictureEditActivity;
import com.bratenix.ui.repair.PictureViewActivity;
import com.bratenix.ui.repair.SignatureActivity;
import com.bratenix.ui.repair.SimpleCamera;
import com.bratenix.ui.repair.ViewRepairActivity;
import com.bratenix.ui.repair.ViewRepairDetailListActivity;
import com.bratenix.ui.worker.EditWorkerActivity;
import com.bratenix.ui.worker.WorkerActivity;

import app.asset.CommonHelper;
import app.asset.RepairRecord;
import app.auth.OperationResult;
import app.model.repair.ComplexRepairDetail;
import app.model.repair.EditLocation;
import app.ui.list.NavigationHistory.Screen;

public class NavigationTask extends AsyncTask<String, Void, OperationResult> {
    private ProgressDialog progressDialog;
    private Activity activity;
    private Action action;
    /**
     * Screen the caller is on. Forward actions push it onto the navigation history so a later BACK
     * can rebuild it, and createBackIntent pushes it again when an EDIT_JOB return has no job
     * number.
     */
    private Screen screen;
    /**
     * String key passed to the target screen; depending on the action it is an asset, job, worker,
     * label code or tool number key. The first three constructors set it to empty or to a given
     * value, while the object-payload constructor leaves it null.
     */
    private String targetId = null;
    /**
     * Object payload for actions that pass a whole object. It is cast to ComplexRepairDetail or
     * EditLocation according to the action, so the caller must supply the matching type or the
     * cast throws ClassCastException.
     */
    private Object complexData;
    /**
     * Token returned by CommonHelper.lockOrientation when locking. The same value is handed back
     * when unlocking, so each lock overwrites it before the matching unlock reads it.
     */
    public int dialogToken = 0;
    /**
     * Built in doInBackground on the worker thread and read in onPostExecute on the UI thread;
     * AsyncTask runs these two in that order.
     */
    private Intent intent;
    private boolean reloadFlag = false;

    /**
     * Navigation request kinds; the switch in doInBackground maps each value it handles to one
     * target activity.
     */
    public enum Action {
        BACK,
        HOME,
        REPAIR_LIST,
        REPAIRDETAIL_LIST,
        EDIT_LINE_ITEM,
        EDIT_RECOMMENDATION,
        VIEW_ASSETS,
        ADD_ASSET,
        MOVE_ASSET,
        EDIT_ASSET,
        READONLY_ASSET,
        CHANGE_ASSET,
        ASSET_LINK,
        FIND_ASSET,
        INSPECT,
        ADD_INSPECTION,
        WIRELESS,
        WORKER,
        ADD_WORKER,
        EDIT_WORKER,
        JOBS,
        EDIT_JOB,
        ADD_JOB,
        LOCATIONS,
        EDIT_LOCATION,
        ADD_LOCATION,
        FIND_PART,
        VIEW_PART,
        ADD_TRRM3,
        CAMERA,
        VIEW_PHOTO,
        EDIT_PHOTO,
        SIGNATURE,
        VIEW_TRRM2_PART,
        LOGOUT
    }

    /**
     * Records LANDING as the source screen and an empty targetId, so forward actions push LANDING
     * onto the history.
     */
    public NavigationTask(Activity a, Action action) {
        this.activity = a;
        this.action = action;
        screen = Screen.LANDING;
        targetId = "";
    }

    /**
     * Takes an explicit source screen but leaves targetId empty, so actions that forward a key
     * send an empty string.
     */
    public NavigationTask(Activity a, Action action, Screen s) {
        this.activity = a;
        this.action = action;
        this.screen = s;
        targetId = "";
    }

    /**
     * Carries a string key. Depending on the action it becomes an "id", "jobNum", "labelCode",
     * "toolNum" or "existingToolNumber" extra, and for BACK it is the value createBackIntent casts
     * and reads.
     */
    public NavigationTask(Activity a, Action action, Screen s, String targetId) {
        this.activity = a;
        this.action = action;
        this.screen = s;
        this.targetId = targetId;
    }

    /**
     * Carries an object payload instead of a key; targetId keeps its null initial value, so
     * REPAIR_LIST skips its extra and BACK passes null to createBackIntent.
     */
    public NavigationTask(Activity a, Action action, Screen s, Object complexObj) {
        this.activity = a;
        this.action = action;
        this.screen = s;
        this.complexData = complexObj;
    }

    /**
     * Pops the most recent screen from the navigation history and rebuilds an intent for it. o is
     * the caller's targetId, read as a record string, an asset id or a job number depending on the
     * popped screen; part, recommendation and TRRM2 screens take complexData instead. An empty
     * history or an unlisted screen leads to the landing activity.
     */
    private Intent createBackIntent(Object o) {
        Intent backIntent;
        // The pop happens before the target is chosen, so this entry is consumed even when the
        // popped screen falls through to the landing branch.
        Screen s = PDroidApp.getNavigationHistory().pop();
        if (s == null) {
            backIntent = new Intent(PDroidApp.getAppContext(), LandingNewActivity.class);
        } else if (s == Screen.EDIT_ASSET) {
            backIntent = new Intent(PDroidApp.getAppContext(), EditAssetActivity.class);
            // The string is parsed through RepairRecord and only its asset id is forwarded,
            // whereas the ASSET_LINK branch forwards o unchanged.
            backIntent.putExtra("id", new RepairRecord((String) o).getAssetId());
            backIntent.putExtra("new", false);
        } else if (s == Screen.READONLY_ASSET) {
            backIntent = new Intent(PDroidApp.getAppContext(), ReadOnlyAssetActivity.class);
            backIntent.putExtra("id", new RepairRecord((String) o).getAssetId());
        } else if (s == Screen.VIEW_REPAIR) {
            backIntent = new Intent(PDroidApp.getAppContext(), ViewRepairActivity.class);
        } else if (s == Screen.VIEW_ASSETS) {
            backIntent = new Intent(PDroidApp.getAppContext(), ViewAssetsActivity.class);
        } else if (s == Screen.WORKER) {
            backIntent = new Intent(PDroidApp.getAppContext(), WorkerActivity.class);
        } else if (s == Screen.JOB) {
            backIntent = new Intent(PDroidApp.getAppContext(), ViewJobsActivity.class);
        } else if (s == Screen.LOCATIONS) {
            backIntent = new Intent(PDroidApp.getAppContext(), ViewLocationsActivity.class);
            // A null or blank job number opens the unfiltered location list; for example "  "
            // trims to empty and adds no extra, while "J100" is sent as jobNum.
            if (o != null) {
                String jobNum = (String) o;
                if (jobNum.trim().compareToIgnoreCase("") != 0) {
                    backIntent.putExtra("jobNum", jobNum);
                }
            }
        } else if (s == Screen.ASSET_LINK) {
            backIntent = new Intent(PDroidApp.getAppContext(), AssetLinkActivity.class);
            backIntent.putExtra("id", (String) o);
        } else if (s == Screen.EDIT_JOB) {
            String jobNumber = (String) o;
            // With no job number there is nothing to edit, so the job list opens instead and the
            // caller's screen is pushed back, keeping one history entry for the next BACK.
            if (jobNumber.trim().compareToIgnoreCase("") == 0) {
                backIntent = new Intent(PDroidApp.getAppContext(), ViewJobsActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
            } else {
                backIntent = new Intent(PDroidApp.getAppContext(), EditJobActivity.class);
                backIntent.putExtra("id", jobNumber);
                backIntent.putExtra("new", false);
            }
        } else if (s == Screen.FIND_PART) {
            backIntent = new Intent(PDroidApp.getAppContext(), FindPartActivity.class);
            backIntent.putExtra("complexRDObj", (ComplexRepairDetail) complexData);
        } else if (s == Screen.EDIT_RECOMMENDATION) {
            backIntent = new Intent(PDroidApp.getAppContext(), EditRecommendationItemActivity.class);
            backIntent.putExtra("complexRDObj", (ComplexRepairDetail) complexData);
        } else if (s == Screen.VIEW_TRRM2_PART) {
            backIntent = new Intent(PDroidApp.getAppContext(), ViewTRRM2PartActivity.class);
            backIntent.putExtra("complexRDObj", (ComplexRepairDetail) complexData);
        } else {
            backIntent = new Intent(PDroidApp.getAppContext(), LandingNewActivity.class);
        }

        return backIntent;
    }

    /**
     * Runs on the worker thread but starts no activity; it only builds the intent and updates the
     * shared history. Every path returns the same success result.
     */
    @Override
    public OperationResult doInBackground(String... params) {
        OperationResult opr = new OperationResult(true, "");

        switch (action) {
            case LOGOUT:
                intent = new Intent(PDroidApp.getAppContext(), LoginActivity.class);
                // Clearing the history makes the next screen a fresh root: a BACK from it pops
                // null and lands on the landing activity.
                PDroidApp.getNavigationHistory().clear();
                break;
            case HOME:
                intent = new Intent(PDroidApp.getAppContext(), LandingNewActivity.class);
                PDroidApp.getNavigationHistory().clear();
                break;
            case REPAIR_LIST:
                intent = new Intent(PDroidApp.getAppContext(), ViewRepairActivity.class);
                // Every forward case pushes the caller's screen so that BACK from the opened
                // activity pops it and returns here.
                PDroidApp.getNavigationHistory().push(screen);

                // targetId is null only when the object-payload constructor was used, and then the
                // tool number extra is omitted.
                if (targetId != null) {
                    intent.putExtra("existingToolNumber", targetId);
                }
                break;
            case REPAIRDETAIL_LIST:
                intent = new Intent(PDroidApp.getAppContext(), ViewRepairDetailListActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("id", targetId);
                break;
            case FIND_PART:
                intent = new Intent(PDroidApp.getAppContext(), FindPartActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("complexRDObj", (ComplexRepairDetail) complexData);
                break;
            case VIEW_PART:
                intent = new Intent(PDroidApp.getAppContext(), ViewPartActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("complexRDObj", (ComplexRepairDetail) complexData);
                break;
            case ADD_TRRM3:
                intent = new Intent(PDroidApp.getAppContext(), AddTRRM3Activity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("complexRDObj", (ComplexRepairDetail) complexData);
                break;
            case VIEW_ASSETS:
                intent = new Intent(PDroidApp.getAppContext(), ViewAssetsActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                break;
            case ADD_ASSET:
                intent = new Intent(PDroidApp.getAppContext(), EditAssetActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("new", true);

                // A blank key opens an empty new-asset form. Otherwise the key goes out as
                // "toolNum" when called from LANDING and as "id" from any other screen; for
                // example LANDING with "T-7" sends toolNum=T-7.
                if (!targetId.trim().equalsIgnoreCase("")) {
                    if (screen == Screen.LANDING) {
                        intent.putExtra("toolNum", targetId);
                    } else {
                        intent.putExtra("id", targetId);
                    }
                }
                break;
            case MOVE_ASSET:
                intent = new Intent(PDroidApp.getAppContext(), MoveAssetActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                break;
            case EDIT_ASSET:
                intent = new Intent(PDroidApp.getAppContext(), EditAssetActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("id", targetId);
                intent.putExtra("new", false);
                break;
            case READONLY_ASSET:
                intent = new Intent(PDroidApp.getAppContext(), ReadOnlyAssetActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("id", targetId);
                break;
            case CHANGE_ASSET:
                intent = new Intent(PDroidApp.getAppContext(), ChangeAssetActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("id", targetId);
                break;
            case ASSET_LINK:
                intent = new Intent(PDroidApp.getAppContext(), AssetLinkActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("id", targetId);
                break;
            case FIND_ASSET:
                intent = new Intent(PDroidApp.getAppContext(), FindAssetActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("id", targetId);
                break;
            case INSPECT:
                // INSPECT opens the same repair detail list as REPAIRDETAIL_LIST with the same
                // extra; only the Action value differs.
                intent = new Intent(PDroidApp.getAppContext(), ViewRepairDetailListActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("id", targetId);
                break;
            case ADD_INSPECTION:
                intent = new Intent(PDroidApp.getAppContext(), AddInspectionActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("labelCode", targetId);
                break;
            case WIRELESS:
                intent = new Intent(PDroidApp.getAppContext(), WirelessActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                break;
            case WORKER:
                intent = new Intent(PDroidApp.getAppContext(), WorkerActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                break;
            case ADD_WORKER:
                intent = new Intent(PDroidApp.getAppContext(), EditWorkerActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("new", true);
                break;
            case EDIT_WORKER:
                intent = new Intent(PDroidApp.getAppContext(), EditWorkerActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("id", targetId);
                intent.putExtra("new", false);
                break;
            case JOBS:
                intent = new Intent(PDroidApp.getAppContext(), ViewJobsActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                break;
            case ADD_JOB:
                intent = new Intent(PDroidApp.getAppContext(), EditJobActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("new", true);
                break;
            case EDIT_JOB:
                intent = new Intent(PDroidApp.getAppContext(), EditJobActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("id", targetId);
                intent.putExtra("new", false);
                break;
            case LOCATIONS:
                intent = new Intent(PDroidApp.getAppContext(), ViewLocationsActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                // Same blank rule as in createBackIntent: a job number is sent only when targetId
                // is not blank after trimming.
                if (targetId.trim().compareToIgnoreCase("") != 0) {
                    intent.putExtra("jobNum", targetId);
                }
                break;
            // ADD_LOCATION and EDIT_LOCATION build identical intents with the same activity and
            // the same "editLocObj" extra.
            case ADD_LOCATION:
                intent = new Intent(PDroidApp.getAppContext(), EditLocationActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("editLocObj", (EditLocation) complexData);
                break;
            case EDIT_LOCATION:
                intent = new Intent(PDroidApp.getAppContext(), EditLocationActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("editLocObj", (EditLocation) complexData);
                break;
            case CAMERA:
                intent = new Intent(PDroidApp.getAppContext(), SimpleCamera.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("complexRDObj", (ComplexRepairDetail) complexData);
                break;
            case EDIT_PHOTO:
                intent = new Intent(PDroidApp.getAppContext(), PictureEditActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("complexRDObj", (ComplexRepairDetail) complexData);
                break;
            case VIEW_PHOTO:
                intent = new Intent(PDroidApp.getAppContext(), PictureViewActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("complexRDObj", (ComplexRepairDetail) complexData);
                break;
            case SIGNATURE:
                intent = new Intent(PDroidApp.getAppContext(), SignatureActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("complexRDObj", (ComplexRepairDetail) complexData);
                break;
            case VIEW_TRRM2_PART:
                intent = new Intent(PDroidApp.getAppContext(), ViewTRRM2PartActivity.class);
                PDroidApp.getNavigationHistory().push(screen);
                intent.putExtra("complexRDObj", (ComplexRepairDetail) complexData);
                break;
            case BACK:
                // BACK pushes nothing; it consumes one history entry and hands targetId to
                // createBackIntent as the value used to rebuild that screen.
                intent = createBackIntent(targetId);
                break;
        }

        return opr;
    }

    public void setReloadFlag(boolean flag) {
        reloadFlag = flag;
    }

    /**
     * Runs on the UI thread after doInBackground. It closes the progress dialog, releases the
     * orientation lock taken in onPreExecute, then replaces the current activity with the built
     * intent.
     */
    @Override
    public void onPostExecute(OperationResult result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        //Unlock the screen orientation
        CommonHelper.lockOrientation(activity, false, dialogToken);

        // A failure re-locks orientation while the message dialog is up and stores the new token,
        // which the OK handler uses to unlock. Navigation still happens afterwards because
        // startActivity sits outside this branch.
        if (!result.isSuccess()) {
            // Show message
            dialogToken = CommonHelper.lockOrientation(activity, true, 0);
            final androidx.appcompat.app.AlertDialog.Builder dialogBox = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
            dialogBox.setCancelable(false);
            dialogBox.setMessage(result.getMessage());
            dialogBox.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                    // The anonymous listener reaches the activity through the static getActivity
                    // helper and reads dialogToken only when clicked, so it sees the token stored
                    // just above.
                    CommonHelper.lockOrientation(getActivity(NavigationTask.this), false, dialogToken);
                }
            });
            dialogBox.show();
        }

        // finish removes the calling activity from the back stack, so returning to it goes through
        // the navigation history and the BACK action.
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Runs on the UI thread before doInBackground. It locks orientation, keeping the token for the
     * unlock in onPostExecute, and shows a non-cancelable indeterminate progress dialog whose
     * message falls back to the default text.
     */
    @Override
    public void onPreExecute() {
        //Lock the screen orientation
        dialogToken = CommonHelper.lockOrientation(activity, true, 0);

        //Create the process dialog
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(CommonHelper.getSettingOrDefault("00514", "Loading, please wait..."));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        progressDialog.show();
    }

    /**
     * Lets the anonymous dialog listener reach the private activity field of a given task.
     */
    public static Activity getActivity(NavigationTask task) {
        return task.activity;
    }
}
