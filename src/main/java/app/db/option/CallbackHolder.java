/*
 * Holds one nested callback interface, DoneCallback, whose onDone takes no arguments.
 */
package app.db.option;

public interface CallbackHolder {
    interface DoneCallback {
        void onDone();
    }
}
