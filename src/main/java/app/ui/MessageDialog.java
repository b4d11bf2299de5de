package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import b.c.b.d_2;

import com.bratenix.R;

public class MessageDialog {
    private d_2.a_2 builder = null;

    public enum ThemeStyle {
        LIGHT,
        DARK
    }

    public MessageDialog(Activity activity, String title, String message) {
        builder = new d_2.a_2(activity, R.style.Theme_AppCompat_Dialog_Alert);
        builder.d(false);
        if (!title.trim().isEmpty())
            builder.K(title);
        if (!message.trim().isEmpty())
            builder.n(message);
    }

    public MessageDialog(Context ctx, String title, String message) {
        builder = new d_2.a_2(ctx, R.style.Theme_AppCompat_Dialog_Alert);
        builder.d(false);
        if (!title.trim().isEmpty())
            builder.K(title);
        if (!message.trim().isEmpty())
            builder.n(message);
    }

    public MessageDialog(Activity activity, View view, int theme) {
        builder = new d_2.a_2(activity, theme);
        builder.M(view);
    }

    public MessageDialog(Activity activity, View view, ThemeStyle theme) {
        int colorTheme;
        switch (theme) {
            case LIGHT:
                colorTheme = R.style.Theme_AppCompat_Light_Dialog_Alert;
                break;
            default:
                colorTheme = R.style.Theme_AppCompat_Dialog_Alert;
                break;
        }

        builder = new d_2.a_2(activity, colorTheme);
        builder.M(view);
    }

    public MessageDialog(Activity activity, View view) {
        builder = new d_2.a_2(activity, R.style.Theme_AppCompat_Dialog_Alert);
        builder.M(view);
    }

    public MessageDialog(Activity activity, View view, String title, boolean lightBackground) {
        int colorTheme;
        if (lightBackground) {
            colorTheme = R.style.DarkOnLightDialog;
        }
        else
            colorTheme = R.style.Theme_AppCompat_Dialog_Alert;

        builder = new d_2.a_2(activity, colorTheme);
        builder.M(view);
        builder.K(title);
    }

    public d_2 getDialog() {
        return builder.a();
    }

    public void setButtonClickListener(Button btn, View.OnClickListener listener) {
        btn.setOnClickListener(listener);
    }

    public void setPositiveButton(String btnText, DialogInterface.OnClickListener listener) {
        builder.s(btnText, listener);
    }

    public void setNegativeButton(String btnText, DialogInterface.OnClickListener listener) {
        builder.v(btnText, listener);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        builder.y(listener);
    }

    public void setNeutralButton(String btnText, DialogInterface.OnClickListener listener) {
        builder.C(btnText, listener);
    }

    public void show() {
        builder.O();
    }
}
