// Stand-in for AltBeacon's RangeNotifier (android-beacon-library is not served here); written for this project,
// not the real library. Told of the beacons seen in a ranged region.
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {

    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
