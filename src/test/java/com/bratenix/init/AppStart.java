package com.bratenix.init;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.asset.CommonHelper;
import app.asset.PAliasList;
import app.asset.TerminalConfig;
import app.asset.TrpHydsStore;
import app.asset.TrsnStore;
import app.exec.impl.ThreadPoolTaskExecutor;
import app.inspection.DatabaseHelper;
import app.ui.list.NavigationHistory;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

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
        ReflectionHelpers.setStaticField(PDroidApp.class, "userId", null);
        ReflectionHelpers.setStaticField(ThreadPoolTaskExecutor.class, "instance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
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

    /** The presenters' work runs in line too: their RxJava background work (until RxJavaPlugins.reset()) and the task pool. */
    public static void presentersInLine() {
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        ReflectionHelpers.setField(ThreadPoolTaskExecutor.getInstance(), "executor", new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
    }

    /** Starts the launcher and returns the first screen it opens, created and shown. */
    public static Activity start() {
        // the app's AsyncTasks run in line, their results posted to the main looper as on a device
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        freshProcess();
        // as the process starts Android creates the manifest's content providers (Picasso's takes its context so)
        for (android.content.pm.ProviderInfo provider : shadowOf(PDroidApp.getAppContext().getPackageManager())
                .getInternalMutablePackageInfo(PDroidApp.getAppContext().getPackageName()).providers) {
            PDroidApp.getAppContext().getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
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
    /** A configured device with the given PALIAS flags (screen, field, PALLOWED triples), logged in: the main menu. */
    public static Activity mainMenu(String... palias) {
        configure("", "", "pat", "secret");
        for (int i = 0; i < palias.length; i += 3) {
            sql("INSERT INTO PALIAS (PSCREEN, PFIELD, PALIAS, PALLOWED) VALUES (?, ?, '', ?)", palias[i], palias[i + 1], palias[i + 2]);
        }
        Activity login = start();
        ((android.widget.EditText) login.findViewById(com.bratenix.R.id.editLoginUser)).setText("pat");
        ((android.widget.EditText) login.findViewById(com.bratenix.R.id.editLoginPassword)).setText("secret");
        login.findViewById(com.bratenix.R.id.btnLogin).performClick();
        return follow(login);
    }

    /** Clicks the main menu's entry with this label and returns the screen it opens. */
    public static Activity menu(Activity landing, String label) {
        ((com.bratenix.ui.HeaderLayout) landing.findViewById(com.bratenix.R.id.rmain_menuheader)).getMenu().performClick();
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(popup.getContentView(), label);
        return follow(landing);
    }

    /** Clicks the clickable view holding a text view with this text. */
    public static boolean click(View view, String text) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child.isClickable() && visibleTexts(child).startsWith(text + "\n")) {
                    return child.performClick();
                }
                if (click(child, text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Writes rows through the app's own schema. */
    public static void sql(String statement, Object... args) {
        DatabaseHelper.getInstance().getWritableDatabase().execSQL(statement, args);
    }

    /** Counts the rows of a query on the app's database. */
    public static int count(String query, String... args) {
        android.database.Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(query, args);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** The device has no network (CommonHelper.isOnline() is false). */
    public static void offline() {
        shadowOf((android.net.ConnectivityManager) PDroidApp.getAppContext()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Presses a button of an AlertDialog, of the framework's or of AppCompat's. */
    public static void press(android.app.Dialog dialog, int which) {
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        ShadowLooper.idleMainLooper();
    }
    /** The texts of a list's rows as its adapter draws them (a list is not laid out under Robolectric). */
    public static String listed(android.widget.ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(visibleTexts(list.getAdapter().getView(i, null, list)).replace('\n', ' ')).append('|');
        }
        return out.toString();
    }
    /** Presses the button with this text on the dialog shown last. */
    public static void press(String text) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        for (int which : new int[] { android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE, android.content.DialogInterface.BUTTON_NEUTRAL }) {
            if (dialog.getButton(which) != null && text.contentEquals(dialog.getButton(which).getText())) {
                dialog.getButton(which).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }
    /** The rows of a query as "col col;" strings. */
    public static String query(String sql) {
        android.database.Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql, null);
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                out.append(i == 0 ? "" : " ").append(c.getString(i));
            }
            out.append(';');
        }
        c.close();
        return out.toString();
    }

    /** The texts of the dialog shown last. */
    public static String dialog() {
        return visibleTexts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The admin password of the company: its name and today's yy, MM and dd, each doubled. */
    public static String adminPassword(String company) {
        String date = "";
        for (String part : new java.text.SimpleDateFormat("yy-MM-dd").format(new java.util.Date()).split("-")) {
            date += String.format("%02d", Integer.parseInt(part) * 2);
        }
        return company + date;
    }

    /** Types text into a screen's field. */
    public static void type(Activity screen, int id, String text) {
        ((android.widget.EditText) screen.findViewById(id)).setText(text);
    }
}
