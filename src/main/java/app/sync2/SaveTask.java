/*
 * Saves a RepairDetail on a background thread while a non-cancelable progress dialog is shown and
 * screen orientation is locked. onPreExecute locks orientation and keeps the returned state in
 * previousState, doInBackground calls updateDetailNoDescr, and onPostExecute closes the dialog and
 * restores orientation with that state. When the save fails, orientation is locked again and an
 * alert is shown whose OK button restores it using the newly saved state. Both save modes run the
 * same update, and the String parameters are ignored.
 */
package app.sync2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.bratenix.R;

import app.asset.CommonHelper;
import app.asset.RepairDetail;
import app.auth.OperationResult;

public class SaveTask extends AsyncTask<String, Void, OperationResult> {

    public enum SaveMode {
        EDITLINEITEM,
        PICTURE
    }

    private ProgressDialog progressDialog;
    private Activity activity;
    private SaveMode saveMode;
    private RepairDetail itemSaver;

    /**
     * Holds the value returned by the last lockOrientation lock call, so that the next unlock call
     * can pass it back.
     */
    public int previousState = 0;

    public SaveTask(Activity activity, RepairDetail lineItemSaver) {
        this.activity = activity;
        this.saveMode = SaveMode.EDITLINEITEM;
        this.itemSaver = lineItemSaver;
    }

    /**
     * For both modes this builds a new, empty RepairDetail, unlike the other constructor, which
     * saves a caller-supplied one.
     */
    public SaveTask(Activity activity, SaveMode saveMode) {

        this.activity = activity;
        this.saveMode = saveMode;

        switch (saveMode) {

            case EDITLINEITEM:
                this.itemSaver = new RepairDetail();
                break;
            case PICTURE:
                this.itemSaver = new RepairDetail();
                break;
        }

    }

    @Override
    public void onPreExecute() {

        this.previousState = CommonHelper.lockOrientation(activity, true, 0);

        progressDialog  = new ProgressDialog(activity);
        progressDialog.setMessage(CommonHelper.getSettingOrDefault("00213","Saving data, please wait..."));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    @Override
    public OperationResult doInBackground(String... params) {

        // When the update succeeds, this default result is returned unchanged.
        OperationResult result = new OperationResult();

        switch (saveMode) {

            case EDITLINEITEM:

                // The PICTURE case below makes the identical call with the same failure message.
                if(!  itemSaver.updateDetailNoDescr()) {

                    result = new OperationResult(false, CommonHelper.getSettingOrDefault("00214", "Unable to save, please try again."));

                }

                break;
            case PICTURE:

                if(!  itemSaver.updateDetailNoDescr()) {

                    result = new OperationResult(false, CommonHelper.getSettingOrDefault("00214", "Unable to save, please try again."));

                }

                break;
        }

        return result;

    }

    /**
     * Static accessor that lets the anonymous click listener reach the activity through
     * SaveTask.this.
     */
    public static Activity getActivity(SaveTask inst) {
        return inst.activity;
    }

    @Override
    public void onPostExecute(OperationResult result) {

        progressDialog.dismiss();

        // Passes back the state saved in onPreExecute; this must come before any failure handling,
        // since a failure replaces previousState.
        CommonHelper.lockOrientation(activity, false, previousState);

        if(!  result.isSuccess()) {

            // Locks orientation again while the alert is open and overwrites previousState, which
            // the OK handler then uses to unlock.
            previousState = CommonHelper.lockOrientation(activity, true, 0);

            // display message to user
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
            builder.setCancelable(false);
            builder.setMessage(result.getMessage());
            builder.setPositiveButton(
                    CommonHelper.getSettingOrDefault("00112", "OK"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // close dialog box
                            dialog.dismiss();
                            // Releases the orientation lock taken in the failure branch once the
                            // user confirms.
                            CommonHelper.lockOrientation(getActivity(SaveTask.this), false, previousState);

                        }
                    }
            );
            // Create and display dialog
            builder.show();

        }

    }

}
