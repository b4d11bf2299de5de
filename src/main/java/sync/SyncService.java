/*
 * Declares a Step-based sync service that can be enabled or disabled, bound to a LogoDownloader,
 * asked to search, and given a location with an image to send, together with listener interfaces
 * for reporting sync actions.
 */
package sync;

import app.auth.LogoDownloader;
import app.auth.OperationResult;
import app.ui.SyncActions;
import task.Step;

public  interface SyncService extends Step {

    void setEnabled(boolean b);

    void bind(LogoDownloader listener);

    void request(String search);

    void send(String location, String image);


    /**
     * The five nested listener interfaces here declare the same three methods: a start, a result
     * and an error callback, each keyed by a SyncAction type.
     */
    public interface ChangeListener {
        void onStart(SyncActions.SyncAction type);
        void onResult(SyncActions.SyncAction type, OperationResult result);
        void onError(SyncActions.SyncAction type, int length, String error);
    }

    interface ResultListener {
        void onStart(SyncActions.SyncAction type);
        void onResult(SyncActions.SyncAction type, OperationResult result);
        void onError(SyncActions.SyncAction type, int length, String error);

    }

    interface ProgressListener {
        void onStart(SyncActions.SyncAction type);
        void onResult(SyncActions.SyncAction type, OperationResult result);
        void onError(SyncActions.SyncAction type, int length, String error);

    }

    interface ErrorListener {
        void onStart(SyncActions.SyncAction type);
        void onResult(SyncActions.SyncAction type, OperationResult result);
        void onError(SyncActions.SyncAction type, int length, String error);
    }

    interface StatusListener {
        void onStart(SyncActions.SyncAction type);
        void onResult(SyncActions.SyncAction type, OperationResult result);
        void onError(SyncActions.SyncAction type, int length, String error);
    }
}
