package com.bratenix.ui.proximity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class receives broadcast intents when the state of location services
 * changes
 */
public class LocationStateBroadcastReceiver extends BroadcastReceiver {
    /**
     * Runs on the main thread, so any work added here must stay short.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
