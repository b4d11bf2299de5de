package com.bratenix.init;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.asset.CommonHelper;
import app.asset.PAliasList;
import app.asset.TerminalConfig;
import app.asset.TrpHydsStore;
import app.asset.TrsnStore;
import app.inspection.DatabaseHelper;
import app.ui.list.NavigationHistory;

/** Starts the app as Android does (the manifest's PDroidApp, then the launcher PDroidActivity) and follows its routing. */
public final class AppStart {

    private AppStart() {
    }

    /** Drops the app's process-wide singletons, as a new process starts without them (each test is a new install). */
    public static void freshProcess() {
        TrsnStore.instance = null;
        PAliasList.instance = null;
        TerminalConfig.instance = null;
        TrpHydsStore.instance = null;
        NavigationHistory.instance = null;
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    }

    /** A configured device: the TRSN2 settings row and one user, through the app's own schema and classes. */
    public static void configure(String phyds, String userOn, String login, String password) {
        freshProcess();
        TrsnStore settings = PDroidApp.getSettings();
        settings.setUnit("DR1001");
        settings.setWireless("2");
        settings.setWDir("http://127.0.0.1:8080/itrackw/");
        settings.setCompanyN("ACME");
        settings.setExtra1("001");
        settings.setPhyds(phyds);
        settings.setUserOn(userOn);
        settings.saveOrInsert();
        DatabaseHelper.getInstance().getWritableDatabase().execSQL(
                "INSERT INTO TRNames (ID, NAMES, LOGIN1, PWD1, LEVEL1) VALUES ('1', 'Pat Field', ?, ?, 'U')",
                new Object[] { login, password });
        // the version stamp a first sync leaves behind (LoginFlowTask refuses an out-of-date install)
        CommonHelper.saveVersion(Robolectric.buildActivity(Activity.class).get());
    }

    /** Starts the launcher and returns the first screen it opens, created and shown. */
    public static Activity start() {
        // the app's AsyncTasks run in line, their results posted to the main looper as on a device
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        freshProcess();
        return follow(Robolectric.buildActivity(PDroidActivity.class).setup().get());
    }

    /** Runs what is queued on the main thread and opens the next screen that {@code from} started. */
    public static Activity follow(Activity from) {
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(from.getApplication()).getNextStartedActivity();
        }
        return next == null ? null : Robolectric.buildActivity(componentClass(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> componentClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts the screen shows, in view order. */
    public static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
