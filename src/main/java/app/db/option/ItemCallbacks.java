/*
 * Wraps a nested ItemCallback whose one method receives another ItemCallback.
 */
package app.db.option;

public interface ItemCallbacks {

    public interface ItemCallback {
        void onItemSelected(ItemCallback item);
    }
}
