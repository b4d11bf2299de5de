/*
 * Links an ImageEditView to an EditCallback. It forwards the view's edit events to the callback,
 * and it forwards tool, save and canSave requests to the view. onRedo releases the view and clears
 * both references, so it has to be the last call: every other method uses the fields without a
 * null check.
 */
package app.ui.list;

import com.bratenix.ui.components.ImageEditView;

public class ImageEditPresenter implements ImageEditController, ImageEditListener.ImageEditCallbacks {

    public EditCallback listener;
    public ImageEditView editView;


    public ImageEditPresenter(ImageEditView imageEditView, EditCallback listener) {
        this.editView = imageEditView;
        this.listener = listener;
        // Registering in the constructor means events can arrive as soon as construction finishes.
        imageEditView.setEditListener(this);
    }

    @Override
    public void onItemToggled(int i, boolean b) {
        listener.onSelect(i, b);
    }

    @Override
    public void onUndo() {
        // An undo event from the view is passed straight back to the view's own undo.
        editView.undo();
    }

    @Override
    public void onItemMoved(int i, int i1) {
        // A move is reported through onChangeSize, with the source and target indices in that
        // order.
        listener.onChangeSize(i, i1);
    }

    @Override
    public void onDone() {
        // Done is reported as selecting index 0 with true.
        listener.onSelect(0, true);
    }

    @Override
    public void onRedo() {
        if(editView != null) {
            editView.release();
        }
        listener = null;
        editView = null;
    }

    @Override
    public void setTool(ImageEditView.EditTool editTool) {
        editView.setTool(editTool);
    }

    @Override
    public boolean canSave() {
        return editView.canSave();
    }

    @Override
    public void clear() {
        // Leaves the view alone and only tells the callback that it is busy.
        listener.onBusyChanged(true);
    }

    @Override
    public void save() {
        editView.save();
    }

    @Override
    public void onItemRemoved(int index) {
        listener.onChangeIndex(index);
    }
}
