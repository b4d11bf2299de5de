// Stand-in for AltBeacon's BootstrapNotifier (android-beacon-library is not served here); written for this project
// from its callers, not the real library. The application that RegionBootstrap tells of its regions.
package org.altbeacon.beacon.startup;

import android.content.Context;

import org.altbeacon.beacon.MonitorNotifier;

public interface BootstrapNotifier extends MonitorNotifier {

    Context getApplicationContext();
}
