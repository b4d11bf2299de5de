// Stand-in for AltBeacon's BleNotAvailableException (android-beacon-library is not served here); written for this
// project from its callers, not the real library. The stand-in never throws it.
package org.altbeacon.beacon;

public class BleNotAvailableException extends RuntimeException {

    public BleNotAvailableException(String message) {
        super(message);
    }
}
