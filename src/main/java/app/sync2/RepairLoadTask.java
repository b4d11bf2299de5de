/*
 * Shows a cancellable loading dialog, then always reports a failure: doInBackground returns an
 * inactive ResultEntry with a translated message. onPostExecute replaces the progress dialog with
 * a non-cancelable error dialog that keeps the orientation locked until OK is pressed. Cancelling
 * the progress dialog cancels the task as well.
 */
package app.sync2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.bratenix.R;

import app.auth.ResultEntry;
import app.asset.CommonHelper;

public class RepairLoadTask extends AsyncTask<String, Void, ResultEntry> {

    private Activity activity;

    /**
     * Holds the token from locking orientation so the OK button can pass it back on unlock.
     */
    private int loadingToken;

    private ProgressDialog progressDialog;

    private Target target;

    public RepairLoadTask(Activity activity, Target target) {
        this.activity = activity;
        this.target = target;
    }

    // ── Lifecycle overrides ─────────────────────────────────────

    @Override
    public void onPreExecute() {
        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setMessage(
            CommonHelper.getSettingOrDefault("00514", "Loading, please wait..."));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(true);
        // Dismisses the dialog and cancels the task. A cancelled AsyncTask calls onCancelled
        // instead of onPostExecute, so no error dialog follows.
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
                RepairLoadTask.this.cancel(true);
            }
        });
        this.progressDialog.show();
    }

    @Override
    public ResultEntry doInBackground(String... params) {
        // The page cannot be loaded here; always report a failure.
        return new ResultEntry(false, CommonHelper.getSettingOrDefault("00450", "Cannot load page at this time. Please try again."), LoginFlowTask.UserType.USER);
    }

    @Override
    public void onPostExecute(ResultEntry loginResponse1) {
        // doInBackground always returns an inactive result, so this branch runs whenever the task
        // was not cancelled.
        if (!loginResponse1.isActive()) {
            this.progressDialog.dismiss();
            this.loadingToken = CommonHelper.lockOrientation(this.activity, true, 0);
            androidx.appcompat.app.AlertDialog.Builder dialogBuilder1 = new androidx.appcompat.app.AlertDialog.Builder(this.activity, R.style.Theme_AppCompat_Dialog_Alert);
            dialogBuilder1.setCancelable(false);
            dialogBuilder1.setTitle("ERROR");
            dialogBuilder1.setMessage(loginResponse1.getText());
            dialogBuilder1.setPositiveButton(
                CommonHelper.getSettingOrDefault("00112", "OK"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only unlocks orientation; the dialog closes because an AlertDialog
                        // button dismisses it on click.
                        CommonHelper.lockOrientation(RepairLoadTask.this.activity, false, RepairLoadTask.this.loadingToken);
                    }
                }
            );
            dialogBuilder1.show();
        }
    }

    // ── Inner types ─────────────────────────────────────────────

    public enum Target {
        LANDING,
        VIEW_REPAIRS,
        VIEW_REPAIRDETAILS,
        EDIT_REPAIRDETAIL,
        SIGN_REPAIR,
        VIEW_ASSETS,
        EDIT_ASSET,
        READ_ONLY_ASSET,
        CHANGE_ASSET,
        WIRELESS
    }
}
