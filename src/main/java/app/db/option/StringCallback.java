/*
 * Callback with one method that receives a String message.
 */
package app.db.option;

public interface StringCallback {
    void onMessage(String message);
}
