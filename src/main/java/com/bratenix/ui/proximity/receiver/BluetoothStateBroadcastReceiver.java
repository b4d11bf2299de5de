/*
 * Holds the device's default Bluetooth adapter, fetched when the receiver instance is created, and
 * receives broadcasts without changing any state. The adapter field is null on devices without
 * Bluetooth.
 */
package com.bratenix.ui.proximity.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Bluetooth state change broadcast receiver
 */
public class BluetoothStateBroadcastReceiver extends BroadcastReceiver {
    // Get the default adapter
    public BluetoothAdapter bluetoothAdapter = BluetoothAdapter
            .getDefaultAdapter();

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction();
    }
}
