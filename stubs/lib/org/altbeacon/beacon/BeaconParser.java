// Stand-in for AltBeacon's BeaconParser (android-beacon-library is not served here); written for this project
// from its callers, not the real library. Only keeps the layout it is given: there is no radio to parse.
package org.altbeacon.beacon;

public class BeaconParser {

    private String beaconLayout;

    public BeaconParser setBeaconLayout(String beaconLayout) {
        this.beaconLayout = beaconLayout;
        return this;
    }

    public String getBeaconLayout() {
        return beaconLayout;
    }
}
