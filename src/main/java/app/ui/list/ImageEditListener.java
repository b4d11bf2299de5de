/*
 * Reports ImageEditView mode changes; the nested callbacks report item moves, removals, preview
 * toggles, and completion.
 */
package app.ui.list;

import com.bratenix.ui.components.ImageEditView;

public interface ImageEditListener {
    void onImageEdit(ImageEditView.EditMode mode);
    public interface ImageEditCallbacks {
        void onItemMoved(int fromPosition, int toPosition);

        void onItemRemoved(int position);

        void onItemToggled(int position, boolean preview);

        void onDone();
    }
}
