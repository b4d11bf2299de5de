package com.bratenix.ui.proximity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratenix.ui.proximity.ProximityActivity;

/**
 * Brings the proximity view back to the front when the screen is turned off
 * (registered by BeaconMonitoringService for ACTION_SCREEN_OFF)
 */
public class PowerButtonBroadcastReceiver extends BroadcastReceiver {
    public PowerButtonBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            Intent i = new Intent(context, ProximityActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(i);
        }
    }
}
