/*
 * Chooses one Eddystone-EID beacon per Bluetooth address when a device rotates its EID.
 * lastSeenByKey maps each address to the EID values seen from it and the time each was first seen.
 * selectOldestEid stamps unseen values with the current time and picks the one whose stamp is
 * latest. filterEids and getSuppressedEids split the EID beacons: the first keeps the chosen one
 * plus all non-EID beacons, and the second returns the EID beacons not chosen.
 */
package app.proximity.adapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.altbeacon.beacon.Beacon;

public class EidFilter {
    private static final String TAG = "b";

    /**
     * A stored EID value older than this is dropped the next time a new value is recorded for the
     * same address.
     */
    private static final long ENTRY_TIMEOUT_MS = 10000l;

    private HashMap<String,HashMap<String,Date>> lastSeenByKey = new HashMap<>();

    /**
     * Creates and stores an empty bucket on first lookup, so even reads add an entry for the
     * address.
     */
    private HashMap<String, Date> getBucket(Beacon beacon) {

        HashMap<String, Date> bucket = this.lastSeenByKey.get(beacon.getBluetoothAddress());

        if (bucket != null) {
            return bucket;
        }

        bucket = new HashMap<>();
        this.lastSeenByKey.put(beacon.getBluetoothAddress(), bucket);

        return bucket;

    }

    private Date getLastSeen(Beacon beacon) {

        return getBucket(beacon).get(beacon.getId1().toString());

    }

    /**
     * Rebuilds the address's bucket, keeping only entries first seen less than ten seconds ago;
     * the keys are the stored EID values.
     */
    private void pruneExpired(Beacon updateBeacon) {

        long now = new Date().getTime();

        HashMap<String, Date> bucket = getBucket(updateBeacon);
        HashMap<String, Date> prunedBucket = new HashMap<>();

        for (String hardwareAddress : bucket.keySet()) {

            Date lastSeen = bucket.get(hardwareAddress);

            if (now - lastSeen.getTime() < ENTRY_TIMEOUT_MS) {
                prunedBucket.put(hardwareAddress, lastSeen);
            }

        }

        this.lastSeenByKey.put(updateBeacon.getBluetoothAddress(), prunedBucket);

    }

    /**
     * Called only for values with no stored date, so each date is a first-sighting time. The
     * pruning that follows keeps the entry just added.
     */
    private void markSeen(Beacon beacon, Date lastSeen) {

        getBucket(beacon).put(beacon.getId1().toString(), lastSeen);
        pruneExpired(beacon);

    }

    /**
     * Selection stamps unseen EID values as a side effect, so this call changes stored state.
     */
    public Collection<Beacon> filterEids(Collection<Beacon> originalBeacons) {

        Collection<Beacon> unsuppressedBeacons = new ArrayList<>();

        for (Beacon beacon : originalBeacons) {

            if (!isEddystoneEid(beacon)) {
                unsuppressedBeacons.add(beacon);
                continue;
            }

            Beacon selectedBeacon = selectOldestEid(beacon.getBluetoothAddress(), originalBeacons);

            if (beacon == selectedBeacon) {
                unsuppressedBeacons.add(beacon);
            }

        }

        return unsuppressedBeacons;

    }

    public Collection<Beacon> getSuppressedEids(Collection<Beacon> originalBeacons) {

        Collection<Beacon> suppressedBeacons = new ArrayList<>();

        for (Beacon beacon : originalBeacons) {

            if (!isEddystoneEid(beacon)) {
                continue;
            }

            Beacon selectedBeacon = selectOldestEid(beacon.getBluetoothAddress(), originalBeacons);

            if (beacon != selectedBeacon) {
                suppressedBeacons.add(beacon);
            }

        }

        return suppressedBeacons;

    }

    /**
     * Both the Eddystone frame type code and the Eddystone service UUID must match.
     */
    public boolean isEddystoneEid(Beacon beacon) {
        return beacon.getBeaconTypeCode() == 0x30 &&
                beacon.getServiceUuid() == 0xfeaa;
    }

    // Picks the EID value whose first sighting is the most recent
    public Beacon selectOldestEid(String key, Collection<Beacon> beacons) {

        Date oldestDateSeen = null;
        Beacon oldestBeacon = null;

        for (Beacon beacon : beacons) {

            if (!isEddystoneEid(beacon)) {
                continue;
            }

            if (!key.equals(beacon.getBluetoothAddress())) {
                continue;
            }

            String msg = "candidate beacon: " + beacon;

            // EID-typed beacons must also carry the Eddystone-EID parser identifier, which must be
            // non-null here.
            if (!beacon.getParserIdentifier().equals("Eddystone-EID")) {
                continue;
            }

            Date dateSeen = getLastSeen(beacon);

            if (dateSeen == null) {
                dateSeen = new Date();
                markSeen(beacon, dateSeen);
            }

            if (oldestBeacon == null) {

                oldestBeacon = beacon;
                oldestDateSeen = dateSeen;

                msg = "This is a FIRST eid value: " + beacon;

                continue;

            }

            // The current pick stays unless its stamp is strictly earlier, so on equal times the
            // beacon met first wins.
            if (!oldestDateSeen.before(dateSeen)) {

                msg = "This is an OLD eid value: " + beacon;

                continue;

            }

            msg = "This is a NEW eid value: " + beacon;

            oldestBeacon = beacon;
            oldestDateSeen = dateSeen;

        }

        // Null when no beacon from the key address qualifies.
        return oldestBeacon;

    }

}
