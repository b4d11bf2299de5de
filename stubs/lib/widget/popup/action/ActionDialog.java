// Stand-in for the QuickAction popup library (the library was never published, so it cannot be had); written for
// this project from its callers, not the real thing. A PopupWindow under the anchor listing the items (icon, title,
// text colour); a click on an item calls the ActionListener with the item's position and action id, then closes
// the popup, which calls the DismissListener.
package widget.popup.action;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ActionDialog {

    public interface ActionListener {
        void onItemClick(ActionDialog dialog, int position, int actionId);
    }

    public interface DismissListener {
        void onDismiss();
    }

    private final Context context;
    private final int orientation;
    private final List<ActionMenuItem> items = new ArrayList<ActionMenuItem>();
    private ActionListener actionListener;
    private DismissListener dismissListener;
    private PopupWindow window;

    /** @param orientation LinearLayout.VERTICAL (1, what the callers pass) or HORIZONTAL (0) */
    public ActionDialog(Context context, int orientation) {
        this.context = context;
        this.orientation = orientation;
    }

    public void addItem(ActionMenuItem item) {
        items.add(item);
    }

    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    /** Shows the items in a popup below the anchor. */
    public void show(View anchor) {
        dismiss();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(orientation);
        for (int i = 0; i < items.size(); i++) {
            list.addView(itemView(items.get(i), i));
        }
        ScrollView scroller = new ScrollView(context);
        scroller.addView(list);

        window = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setOutsideTouchable(true);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                window = null;
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
        window.showAsDropDown(anchor);
    }

    /** Closes the popup if it is showing. */
    public void dismiss() {
        if (window != null) {
            window.dismiss();
        }
    }

    private View itemView(final ActionMenuItem item, final int position) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        if (item.getIcon() != null) {
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(item.getIcon());
            icon.setPadding(0, 0, padding, 0);
            row.addView(icon);
        }
        TextView title = new TextView(context);
        title.setText(item.getTitle());
        title.setTextColor(item.getTextColor());
        row.addView(title);
        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionListener != null) {
                    actionListener.onItemClick(ActionDialog.this, position, item.getActionId());
                }
                dismiss();
            }
        });
        return row;
    }
}
