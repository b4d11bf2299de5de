/*
 * Callback with one method that receives a single int value.
 */
package app.db.option;

public interface IntCallback {

    void onProgress(int value);
}
