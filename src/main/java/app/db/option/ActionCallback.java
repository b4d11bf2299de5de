/*
 * Callback with a single no-argument method, onCancel, for implementers to define.
 */
package app.db.option;

public interface ActionCallback {
    void onCancel();
}
