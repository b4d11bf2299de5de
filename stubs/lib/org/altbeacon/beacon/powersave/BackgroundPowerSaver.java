// Stand-in for AltBeacon's BackgroundPowerSaver (android-beacon-library is not served here); written for this
// project from its callers, not the real library. There is no scanning to slow down: it does nothing.
package org.altbeacon.beacon.powersave;

import android.content.Context;

public class BackgroundPowerSaver {

    public BackgroundPowerSaver(Context context) {
    }
}
