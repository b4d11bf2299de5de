/*
 * Dispatches alarm broadcasts by the string extra "ACTION". TURNON and RESTART open
 * ProximityActivity and wake the screen, while TURNOFF and SYNC are re-broadcast as TURN_OFF and
 * SYNC_AUTO for other receivers. DAILYPING stores a record through the app's TrpHydsStore. Intents
 * with no extras, no such key or another value are ignored.
 */
package com.bratenix.ui.proximity.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.bratenix.init.PDroidApp;
import com.bratenix.ui.proximity.ProximityActivity;

import app.asset.TrpHydsStore;
import app.asset.TrsnStore;

/**
 * This class receives broadcast intents
 *
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Launch the proximity view and wake the screen
     *
     * @param context the context to use
     */
    private void launchProximityAndWake(Context context) {
        // Launch ProximityActivity
        Intent i = new Intent(context, ProximityActivity.class);
        // A receiver has no activity task of its own, so the launch needs FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);

        PowerManager powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);

        // Only wake the screen when it is off
        boolean isScreenOn;

        // isInteractive exists from API 20; older versions fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = powerManager.isInteractive();
        } else {
            isScreenOn = powerManager.isScreenOn();
        }

        if (!isScreenOn) {
            @SuppressLint("InvalidWakeLockTag")
            PowerManager.WakeLock wl = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP, "alarm:proximity");
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at the moment of acquisition, so the lock
            // is released straight away. The 100000 ms timeout only bounds how long the lock could
            // be held.
            wl.acquire(100000); //Acquire with a 100 second timeout
            wl.release();
        }
    }

    private void sendDailyPing() {
        TrpHydsStore network = PDroidApp.getTrpHydsStore();
        TrsnStore set = PDroidApp.getSettings();

        // The unit and encoded user are read from settings at call time, so each ping carries the
        // current values.
        network.saveNewRecord(set.getUnit(), set.getEncodedUserOn(), "E", "DailyPing");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle vars = intent.getExtras();
        if (vars != null && vars.containsKey("ACTION")) {
            String action = vars.getString("ACTION");

            if (action.equals("TURNON") || action.equals("RESTART")) {
                launchProximityAndWake(context);
            } else if (action.equals("TURNOFF")) {

                // Broadcast a turn-off request
                intent = new Intent("TURN_OFF");
                context.sendBroadcast(intent);

            } else if (action.equals("DAILYPING")) {
                sendDailyPing();

            } else if (action.equals("SYNC")) {
                intent = new Intent("SYNC_AUTO");
                context.sendBroadcast(intent);
            }
        }
    }

}
