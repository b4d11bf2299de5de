/*
 * Listener with one method that takes a boolean show flag.
 */
package app.db.option;

public interface VisibilityListener {
    void onToggle(boolean show);
}
