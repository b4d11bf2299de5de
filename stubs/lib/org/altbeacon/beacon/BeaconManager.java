// Stand-in for AltBeacon's BeaconManager (android-beacon-library is not served here); written for this project
// from its callers, not the real library. There is no Bluetooth radio: its calls succeed and keep their settings,
// and regions are entered or left, and beacons ranged, only when enterRegion / exitRegion / rangeBeacons are called
// (by a test, standing in for the radio).
package org.altbeacon.beacon;

import android.app.Notification;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BeaconManager {

    private static BeaconManager instance;

    private final Context context;
    private final List<BeaconParser> beaconParsers = new ArrayList<BeaconParser>();
    private final List<MonitorNotifier> monitorNotifiers = new ArrayList<MonitorNotifier>();
    private final List<RangeNotifier> rangeNotifiers = new ArrayList<RangeNotifier>();
    private final List<Region> monitoredRegions = new ArrayList<Region>();
    private final List<Region> rangedRegions = new ArrayList<Region>();

    private Notification foregroundServiceNotification;
    private int foregroundServiceNotificationId;
    private boolean scheduledScanJobsEnabled = true;
    private boolean backgroundMode;
    private long foregroundScanPeriod;
    private long foregroundBetweenScanPeriod;
    private long backgroundScanPeriod;
    private long backgroundBetweenScanPeriod;

    private BeaconManager(Context context) {
        this.context = context;
    }

    /** One manager per application (a new application, as in a new test, gets a new one). */
    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != application) {
            instance = new BeaconManager(application);
        }
        return instance;
    }

    /** Bluetooth LE is taken as available and switched on. */
    public boolean checkAvailability() throws BleNotAvailableException {
        return true;
    }

    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    public void enableForegroundServiceScanning(Notification notification, int notificationId) {
        this.foregroundServiceNotification = notification;
        this.foregroundServiceNotificationId = notificationId;
    }

    public void setEnableScheduledScanJobs(boolean enabled) {
        this.scheduledScanJobsEnabled = enabled;
    }

    public void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public void setForegroundScanPeriod(long millis) {
        this.foregroundScanPeriod = millis;
    }

    public void setForegroundBetweenScanPeriod(long millis) {
        this.foregroundBetweenScanPeriod = millis;
    }

    public void setBackgroundScanPeriod(long millis) {
        this.backgroundScanPeriod = millis;
    }

    public void setBackgroundBetweenScanPeriod(long millis) {
        this.backgroundBetweenScanPeriod = millis;
    }

    public void addMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifiers.add(notifier);
    }

    public void removeMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifiers.remove(notifier);
    }

    public void startMonitoringBeaconsInRegion(Region region) {
        monitoredRegions.add(region);
    }

    public void stopMonitoringBeaconsInRegion(Region region) {
        monitoredRegions.remove(region);
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        rangeNotifiers.add(notifier);
    }

    public void removeRangeNotifier(RangeNotifier notifier) {
        rangeNotifiers.remove(notifier);
    }

    public void startRangingBeaconsInRegion(Region region) {
        rangedRegions.add(region);
    }

    public void stopRangingBeaconsInRegion(Region region) {
        rangedRegions.remove(region);
    }

    /** Stands in for the radio: the device is now inside the region (told only if the region is monitored). */
    public void enterRegion(Region region) {
        if (!monitoredRegions.contains(region)) {
            return;
        }
        for (MonitorNotifier notifier : new ArrayList<MonitorNotifier>(monitorNotifiers)) {
            notifier.didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
            notifier.didEnterRegion(region);
        }
    }

    /** Stands in for the radio: the device has left the region (told only if the region is monitored). */
    public void exitRegion(Region region) {
        if (!monitoredRegions.contains(region)) {
            return;
        }
        for (MonitorNotifier notifier : new ArrayList<MonitorNotifier>(monitorNotifiers)) {
            notifier.didDetermineStateForRegion(MonitorNotifier.OUTSIDE, region);
            notifier.didExitRegion(region);
        }
    }

    /** Stands in for the radio: these beacons were seen in the region (told only if the region is ranged). */
    public void rangeBeacons(Region region, Collection<Beacon> beacons) {
        if (!rangedRegions.contains(region)) {
            return;
        }
        for (RangeNotifier notifier : new ArrayList<RangeNotifier>(rangeNotifiers)) {
            notifier.didRangeBeaconsInRegion(new ArrayList<Beacon>(beacons), region);
        }
    }
}
