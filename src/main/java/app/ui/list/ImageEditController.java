/*
 * Image editor commands: pick an EditTool, undo, redo, clear, check canSave, save.
 */
package app.ui.list;

import com.bratenix.ui.components.ImageEditView;

public interface ImageEditController {

    void setTool(ImageEditView.EditTool tool);

    boolean canSave();

    void onUndo();

    void onRedo();

    void clear();

    void save();
}
