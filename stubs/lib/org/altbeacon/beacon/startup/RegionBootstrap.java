// Stand-in for AltBeacon's RegionBootstrap (android-beacon-library is not served here); written for this project
// from its callers, not the real library. Monitors the regions for the application until disabled; a region is
// entered only when BeaconManager.enterRegion is called (there is no radio).
package org.altbeacon.beacon.startup;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;

public class RegionBootstrap {

    private final BootstrapNotifier application;
    private final List<Region> regions;
    private final BeaconManager beaconManager;

    public RegionBootstrap(BootstrapNotifier application, List<Region> regions) {
        this.application = application;
        this.regions = new ArrayList<Region>(regions);
        this.beaconManager = BeaconManager.getInstanceForApplication(application.getApplicationContext());
        beaconManager.addMonitorNotifier(application);
        for (Region region : this.regions) {
            beaconManager.startMonitoringBeaconsInRegion(region);
        }
    }

    public void disable() {
        for (Region region : regions) {
            beaconManager.stopMonitoringBeaconsInRegion(region);
        }
        beaconManager.removeMonitorNotifier(application);
    }
}
