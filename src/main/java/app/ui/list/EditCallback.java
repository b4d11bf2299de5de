/*
 * Callbacks through which ImageEditPresenter reports moves, removals, selections and busy state.
 */
package app.ui.list;

public interface EditCallback {
    void onChangeSize(int from, int to);
    void onChangeIndex(int from);
    void onSelect(int i, boolean b);
    void onBusyChanged(boolean busy);
}
