/*
 * Orders beacons by wrapping each one with a type. sortBeacons wraps every beacon, sorts the
 * wrappers through compareTo and unwraps them into a new list, leaving the input collection
 * untouched. Type 1 beacons order by estimated distance, nearest first.
 */
package com.bratenix.ui.proximity.beacon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.altbeacon.beacon.Beacon;

public class SortableBeacon extends Beacon implements Comparable<SortableBeacon> {
	public static final String TAG = SortableBeacon.class.getSimpleName();
	
	private int beaconType;
	private Beacon beacon;
	
	public SortableBeacon(Beacon beacon, int type) {
		this.beaconType = type;
		this.beacon = beacon;
	}

	private String describe() {
		if (beaconType == 1) {
			return beacon.getDistance() + "";
		}
		else {
			String error = "**** UNKNOWN BEACON TYPE: "+beacon.getParserIdentifier()+" for beacon "+beacon;
			return beacon.toString();
		}
	}

	public static Collection<Beacon> sortBeacons(Collection<Beacon> beacons,
			int beaconType) {
		ArrayList<SortableBeacon> sortedList = new ArrayList<SortableBeacon>();
		for (Beacon beacon : beacons) {
			sortedList.add(new SortableBeacon(beacon, beaconType));
		}
		Collections.sort(sortedList);
		
		// Put the sorted version back in a list of beacons and return it
		ArrayList<Beacon> newList = new ArrayList<Beacon>();
		for (SortableBeacon sortableBeacon : sortedList) {
			newList.add(sortableBeacon.getBeacon());
		}
		return newList;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(SortableBeacon anotherBeacon) {
		if (this.beaconType == 1 && anotherBeacon.beaconType == 1) {
			return Double.compare(this.beacon.getDistance(), anotherBeacon.beacon.getDistance());
		}
		// This branch runs only when either side is not type 1. Because sortBeacons gives every
		// wrapper the same type, such a sort compares the beacons' toString() text lexically.
		return (this.describe().compareTo(anotherBeacon.describe()));
	}

	public Beacon getBeacon() {
		return beacon;
	}
}
