/*
 * Opens PDroidActivity whenever a broadcast arrives, without checking its action, so the intent
 * filter it is registered with decides when the app starts.
 */
package com.bratenix.ui.proximity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratenix.init.PDroidActivity;

/**
 * Launch PDroidActivity after device has restarted
 */
public class RebootBroadCastReceiver extends BroadcastReceiver {
    public RebootBroadCastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Launch PDroidActivity
        Intent i = new Intent(context, PDroidActivity.class);
        // This flag is required because a receiver's context is not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
