/*
 * Interface with three no-argument methods: onRefresh, onStop and onReset.
 */
package app.db.option;

public interface ViewActions {
    void onRefresh();
    void onStop();
    void onReset();
}
