// Stand-in for the QuickAction popup library's action item (the library was never published, so it cannot be had);
// written for this project from its callers, not the real thing. One entry of an ActionDialog.
package widget.popup.action;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class ActionMenuItem {

    private final int actionId;
    private final String title;
    private final Drawable icon;
    private final int textColor;

    public ActionMenuItem(int actionId, String title, Drawable icon) {
        this(actionId, title, icon, Color.BLACK);
    }

    public ActionMenuItem(int actionId, String title, Drawable icon, int textColor) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
        this.textColor = textColor;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getTextColor() {
        return textColor;
    }
}
