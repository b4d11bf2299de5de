// Stand-in for AltBeacon's BeaconTransmitter (android-beacon-library is not served here); written for this
// project from its callers, not the real library.
package org.altbeacon.beacon;

import android.bluetooth.le.AdvertiseCallback;
import android.content.Context;

public class BeaconTransmitter {

    private final BeaconParser parser;
    private Beacon beacon;

    public BeaconTransmitter(Context context, BeaconParser parser) {
        this.parser = parser;
    }

    /** No radio: keeps the beacon; the callback is never told of a failure. */
    public void startAdvertising(Beacon beacon, AdvertiseCallback callback) {
        this.beacon = beacon;
    }

    public void stopAdvertising() {
        this.beacon = null;
    }

    /** 0: transmitting is supported (BleUtils treats 1, 2, 4 and 5 as the kinds of "not supported"). */
    public static int checkTransmissionSupported(Context context) {
        return 0;
    }
}
