// Stand-in for AltBeacon's Beacon (android-beacon-library is not served here); written for this project from its
// callers, not the real library. No radio: beacons are made with Beacon.Builder (by a test) and handed to
// BeaconManager.rangeBeacons. The distance is worked out from txPower (the signal at 1 m) and rssi.
package org.altbeacon.beacon;

import java.util.Arrays;

public class Beacon {

    protected Identifier id1;
    protected Identifier id2;
    protected Identifier id3;
    protected int rssi;
    protected int txPower;
    protected int manufacturer;
    protected String bluetoothAddress;
    protected int beaconTypeCode;
    protected int serviceUuid = -1;
    protected String parserIdentifier;

    protected Beacon() {
    }

    public Identifier getId1() {
        return id1;
    }

    public Identifier getId2() {
        return id2;
    }

    public Identifier getId3() {
        return id3;
    }

    /** Metres, from the log-distance path-loss model (exponent 2): 10^((txPower - rssi) / 20). */
    public double getDistance() {
        return Math.pow(10.0, (txPower - rssi) / 20.0);
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public int getBeaconTypeCode() {
        return beaconTypeCode;
    }

    public int getServiceUuid() {
        return serviceUuid;
    }

    public String getParserIdentifier() {
        return parserIdentifier;
    }

    /** The same beacon: same identifiers and the same device address. */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Beacon)) {
            return false;
        }
        Beacon that = (Beacon) other;
        return Arrays.equals(new Object[]{id1, id2, id3, bluetoothAddress},
                new Object[]{that.id1, that.id2, that.id3, that.bluetoothAddress});
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{id1, id2, id3, bluetoothAddress});
    }

    @Override
    public String toString() {
        return "id1: " + id1 + " id2: " + id2 + " id3: " + id3;
    }

    public static class Builder {

        private final Beacon beacon = new Beacon();

        public Builder setId1(String id) {
            beacon.id1 = Identifier.parse(id);
            return this;
        }

        public Builder setId2(String id) {
            beacon.id2 = Identifier.parse(id);
            return this;
        }

        public Builder setId3(String id) {
            beacon.id3 = Identifier.parse(id);
            return this;
        }

        public Builder setRssi(int rssi) {
            beacon.rssi = rssi;
            return this;
        }

        public Builder setManufacturer(int manufacturer) {
            beacon.manufacturer = manufacturer;
            return this;
        }

        public Builder setTxPower(int txPower) {
            beacon.txPower = txPower;
            return this;
        }

        public Builder setBluetoothAddress(String address) {
            beacon.bluetoothAddress = address;
            return this;
        }

        public Builder setBeaconTypeCode(int code) {
            beacon.beaconTypeCode = code;
            return this;
        }

        public Builder setServiceUuid(int serviceUuid) {
            beacon.serviceUuid = serviceUuid;
            return this;
        }

        public Builder setParserIdentifier(String identifier) {
            beacon.parserIdentifier = identifier;
            return this;
        }

        public Beacon build() {
            Beacon copy = new Beacon();
            copy.id1 = beacon.id1;
            copy.id2 = beacon.id2;
            copy.id3 = beacon.id3;
            copy.rssi = beacon.rssi;
            copy.txPower = beacon.txPower;
            copy.manufacturer = beacon.manufacturer;
            copy.bluetoothAddress = beacon.bluetoothAddress;
            copy.beaconTypeCode = beacon.beaconTypeCode;
            copy.serviceUuid = beacon.serviceUuid;
            copy.parserIdentifier = beacon.parserIdentifier;
            return copy;
        }
    }
}
