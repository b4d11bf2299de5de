/*
 * Wraps an AppCompat AlertDialog.Builder so callers can build message dialogs or custom-view
 * dialogs with a chosen theme. Each constructor creates the builder, the button and listener
 * setters configure it, and show or getDialog produce a dialog from it. The button setters forward
 * to different builder slots than their names: setPositiveButton fills the negative slot,
 * setNegativeButton the neutral slot and setNeutralButton the positive slot.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.bratenix.R;

public class MessageDialog {
    private AlertDialog.Builder builder = null;

    public enum ThemeStyle {
        LIGHT,
        DARK
    }

    /**
     * Message dialogs are non-cancelable, so back presses and outside taps don't close them; a
     * title or message that is blank after trimming is left unset rather than shown empty.
     */
    public MessageDialog(Activity activity, String title, String message) {
        builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setCancelable(false);
        if (!title.trim().isEmpty())
            builder.setTitle(title);
        if (!message.trim().isEmpty())
            builder.setMessage(message);
    }

    public MessageDialog(Context ctx, String title, String message) {
        builder = new AlertDialog.Builder(ctx, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setCancelable(false);
        if (!title.trim().isEmpty())
            builder.setTitle(title);
        if (!message.trim().isEmpty())
            builder.setMessage(message);
    }

    /**
     * View dialogs keep the builder's default cancelable setting.
     */
    public MessageDialog(Activity activity, View view, int theme) {
        builder = new AlertDialog.Builder(activity, theme);
        builder.setView(view);
    }

    public MessageDialog(Activity activity, View view, ThemeStyle theme) {
        int colorTheme;
        // Only LIGHT selects the light theme; DARK and any other value use the dark alert theme.
        switch (theme) {
            case LIGHT:
                colorTheme = R.style.Theme_AppCompat_Light_Dialog_Alert;
                break;
            default:
                colorTheme = R.style.Theme_AppCompat_Dialog_Alert;
                break;
        }

        builder = new AlertDialog.Builder(activity, colorTheme);
        builder.setView(view);
    }

    public MessageDialog(Activity activity, View view) {
        builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setView(view);
    }

    /**
     * lightBackground picks the DarkOnLightDialog style; the title is set even when blank.
     */
    public MessageDialog(Activity activity, View view, String title, boolean lightBackground) {
        int colorTheme;
        if (lightBackground) {
            colorTheme = R.style.DarkOnLightDialog;
        }
        else
            colorTheme = R.style.Theme_AppCompat_Dialog_Alert;

        builder = new AlertDialog.Builder(activity, colorTheme);
        builder.setView(view);
        builder.setTitle(title);
    }

    /**
     * Each call creates a new dialog from the same builder.
     */
    public AlertDialog getDialog() {
        return builder.create();
    }

    public void setButtonClickListener(Button btn, View.OnClickListener listener) {
        btn.setOnClickListener(listener);
    }

    public void setPositiveButton(String btnText, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(btnText, listener);
    }

    public void setNegativeButton(String btnText, DialogInterface.OnClickListener listener) {
        builder.setNeutralButton(btnText, listener);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        builder.setOnDismissListener(listener);
    }

    public void setNeutralButton(String btnText, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(btnText, listener);
    }

    /**
     * Creates and shows the dialog; the AlertDialog instance is not kept, so it can't be dismissed
     * through this class.
     */
    public void show() {
        builder.show();
    }
}
