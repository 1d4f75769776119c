/*
 * Keeps a lazily created list of beacons and notifies Observable observers, passing the beacon
 * itself, whenever a non-null beacon is added, removed or changed. Beacons are matched by major
 * and minor, ignoring case. A null beacon is ignored and sends no notification. addBeacon appends
 * without looking for an existing match.
 */
package com.cyrara.resource.utils;

import com.cyrara.sdk.BubbleBeacon;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class BeaconsListObservable extends Observable  {

	private List<BubbleBeacon> beacons = null;

	public void addBeacon(BubbleBeacon beacon) {
		if (beacon != null) {
			if (beacons == null) {
				beacons = new ArrayList<>();
			}
			beacons.add(beacon);
			setChanged();
			notifyObservers(beacon);
		}
	}

	public void removeBeacon(BubbleBeacon beacon) {
		if (beacon != null) {
			if (beacons == null) {
				beacons = new ArrayList<>();
			}
			int i = 0;
			// When nothing matches, i ends at size, so the removal below is skipped, but observers
			// are still notified.
			for (; i < beacons.size(); i++) {
				BubbleBeacon bTmp = beacons.get(i);
				if (bTmp.major.equalsIgnoreCase(beacon.major)
						&& bTmp.minor.equalsIgnoreCase(beacon.minor)) {
					break;
				}
			}
			if (i < beacons.size()) {
				beacons.remove(i);
			}
			setChanged();
			notifyObservers(beacon);
		}
	}

	public void changeBeaconRegion(BubbleBeacon beacon) {
		if (beacon != null) {
			if (beacons == null) {
				beacons = new ArrayList<>();
			}
			int i = 0;
			for (; i < beacons.size(); i++) {
				BubbleBeacon bTmp = beacons.get(i);
				if (bTmp.major.equalsIgnoreCase(beacon.major)
						&& bTmp.minor.equalsIgnoreCase(beacon.minor)) {
					break;
				}
			}
			if (i < beacons.size()) {
				beacons.remove(i);
			}
			// Replaces the first match or appends; for example, a beacon with major 1 and minor 2
			// takes the place of a stored 1/2 entry.
			beacons.add(beacon);
			setChanged();
			notifyObservers(beacon);
		}
	}
}
