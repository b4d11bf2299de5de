/*
 * Single-method callback that InspectionController calls instead of launching an inspection
 * screen.
 */
package app.asset.column;

public interface DismissCallback {
    public void onDismiss();
}
