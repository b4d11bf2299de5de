/*
 * Opens the card's detail once the inspection is dismissed, reading the holder's position only at
 * that moment.
 */
package app.ui.list;

import app.asset.column.DismissCallback;

public class DismissHandler implements DismissCallback {
    public final ClickListener clickListener;

    public DismissHandler(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onDismiss() {
        clickListener.adapter.openDetail(clickListener.holder.getPosition());
    }
}
