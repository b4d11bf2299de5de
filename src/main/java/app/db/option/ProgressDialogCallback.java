/*
 * Callback whose single method onDialogShown receives a ProgressDialog.
 */
package app.db.option;

import android.app.ProgressDialog;

public interface ProgressDialogCallback {
    void onDialogShown(ProgressDialog dialog);
}
