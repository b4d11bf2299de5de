// Stand-in for AltBeacon's MonitorNotifier (android-beacon-library is not served here); written for this project
// from its callers, not the real library. Told when a monitored region is entered or left.
package org.altbeacon.beacon;

public interface MonitorNotifier {

    int INSIDE = 1;
    int OUTSIDE = 0;

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
