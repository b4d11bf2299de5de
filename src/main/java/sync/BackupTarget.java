/*
 * A Step that takes server credentials, with a listener for backup start, success and failure.
 */
package sync;

import task.Step;

public interface BackupTarget extends Step{
    void setCredentials(String url, String username, String password, String deviceId);

    interface BackupListener {
        void onStart();
        void onSuccess(String response);
        void onFailure(String error);
    }
}
