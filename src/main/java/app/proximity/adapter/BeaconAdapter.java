/*
 * Shows nearby devices in a list and logs proximity events for them. updateBeacons keeps only
 * beacons with one identifier prefix, converts their distances to feet and compares them with
 * rangeThreshold. Beacons within range are shown and passed to recordSighting; beacons more than
 * one foot past the range go to recordLeave. records caches entries per sighted device, seeded by
 * loadRecords from stored statuses, and decides whether a sighting writes a new (N), moved (M) or
 * leave (L) record through TrpHydsStore. Shown beacons linger ten seconds after dropping out of a
 * scan, and older EIDs are suppressed through EidFilter before the sorted result replaces the
 * adapter contents.
 */
package app.proximity.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bratenix.R;
import com.bratenix.ui.proximity.beacon.SortableBeacon;

import app.asset.CommonHelper;
import app.asset.TrpHydsStore;
import app.asset.TrsnStore;
import app.navigation.BleUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.altbeacon.beacon.Beacon;

public class BeaconAdapter extends ArrayAdapter<Beacon> {
    private static final String TAG = "BeaconAdapter";
    private static final DecimalFormat distanceFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance
            (Locale.ENGLISH));
    /**
     * Keeps first-sighting times per Bluetooth address across updates, so it must live as long as
     * the adapter.
     */
    private EidFilter eidFilter = new EidFilter();
    private Activity activity;
    private ArrayList<Beacon> beacons;
    private int sortOrder = 0;
    private String deviceLabel;
    /**
     * Beacons currently listed, each with the time it was last in range; getVisibleCount reports
     * its size.
     */
    private HashMap<Beacon, Date> lastSeen = new HashMap<>();
    /**
     * When set, distances are shown in feet and the label is left-aligned.
     */
    private boolean useFeet = false;

    /**
     * In-memory cache of records used to tell a first sighting from a move. Its entries carry the
     * expose number reused by later M and L records.
     */
    private ArrayList<TrpHydsStore> records;
    /**
     * A single digit, as a string, giving the in-range limit in feet; defaults to 5.
     */
    private String rangeThreshold;
    private String deviceId;
    private TrsnStore settings;
    /**
     * Derived from deviceId by refreshSettings and written as myUid on every record.
     */
    private String shortBeaconId;


    /**
     * Settings are read first because deviceId must be known before refreshSettings derives
     * shortBeaconId from it. useFeet is set from the company name prefix and stays false when the
     * name is null or empty.
     */
    public BeaconAdapter(Activity activity, int textViewResourceId,
                         ArrayList<Beacon> beacons) {
        super(activity, textViewResourceId, beacons);
        this.beacons = beacons;
        this.activity = activity;
        settings = TrsnStore.getInstance();
        deviceId = settings.getBeacon();
        if (deviceId.isEmpty()) {
            deviceId = "";
        }
        String companyName = settings.getCompanyN();
        if(companyName != null && !companyName.isEmpty()){
            if (companyName.startsWith("PHY")){
                useFeet= true;
            }else{
                useFeet= false;
            }
        }

        deviceLabel = CommonHelper.getSettingOrDefault("00576", "Device") + ": ";
        records = new ArrayList<>();
        loadRecords();
        refreshSettings();

    }

    /**
     * Rounds meters to at most two decimals, converts them to feet and rounds again. The English
     * symbols keep '.' as the separator, so parseDouble accepts the text. Example: 1.5 m gives 1.5
     * / 0.3048 = 4.921..., returned as 4.92. An infinite distance becomes 0.
     */
    private double toFeet(Double meters){
        return  Double.isInfinite(meters) ? 0 :
                Double.parseDouble(distanceFormat.format(Double.parseDouble(distanceFormat.format(meters)) / 0.3048));
    }

    /**
     * Takes the fifth dash-separated group, uppercases it, keeps characters 2 to 11 and prefixes
     * DR. Example: a last group of 00112233445a gives DR112233445A. Fewer than five groups, or a
     * fifth group shorter than 12 characters, throws.
     */
    private String buildDeviceRef(String uid){
        return "DR" + uid.split("-")[4].toUpperCase().substring(2,12);

    }

    /**
     * Joins the third and fourth dash-separated groups, so aaaa-bbbb-1234-5678-cccc gives
     * 12345678. An empty id, or one with three or fewer groups, gives an empty string.
     */
    private String getIdSuffix(String id){
        return !id.isEmpty() ? id.split("-").length > 3? id.split("-")[2] + id.split("-")[3] : "" : "";
    }

    /**
     * A new record gets a fresh expose number and status N, and is added to the cache. Otherwise
     * it reuses exposeNumber with status M and is not cached, because the caller has already
     * updated the cached entry. Either way the record is saved, and hostUid is only set when
     * non-empty.
     */
    private void addNewRecord(String observer, String hostDr, String hostUid, int distance, String fullBeaconId, String exposeNumber, boolean isNew){
        TrpHydsStore record = new TrpHydsStore();
        if (isNew){
            record.initExposeNum();
            record.setStatus("N");

        }else{
            record.setStatus("M");
            record.setExposeNum(exposeNumber);
        }
        record.setMyDr(buildDeviceRef(observer));
        record.setOtherDr(hostDr);
        record.setDistance(String.valueOf(distance));
        record.setOtherBeacon(fullBeaconId);
        record.setMyUid(this.shortBeaconId);
        if (!hostUid.isEmpty()) {
            record.setOtherUid(hostUid);
        }
        record.saveRecord();
        if (isNew){
            records.add(record);
        }

    }

    /**
     * Each stored row is read as other device reference, expose number, distance and other uid, so
     * rows need at least four columns. These are the fields that recordSighting, recordLeave and
     * removeRecord compare.
     */
    private void loadRecords(){

        String[][] storedRecords  = TrpHydsStore.getInstance().logStatuses();
        if (storedRecords != null) {
            for (int i = 0; i < storedRecords.length; i++) {
                TrpHydsStore temp = new TrpHydsStore();
                temp.setOtherDr(storedRecords[i][0]);
                temp.setExposeNum(storedRecords[i][1]);
                temp.setDistance(storedRecords[i][2]);
                temp.setOtherUid(storedRecords[i][3]);
                String msg2 = "EXPOSE: " + storedRecords[i][1];
                records.add(temp);
            }
        }
    }

    /**
     * Replaces the cache with a copy that lacks every entry whose expose number equals the item's.
     * Each cached entry must have a non-null expose number.
     */
    private void removeRecord(TrpHydsStore item){
        ArrayList<TrpHydsStore> temp = new ArrayList<>();
        for (TrpHydsStore record : records){
            if (!record.getExposeNum().equals(item.getExposeNum())){
                temp.add(record);
            }
        }
        records = temp;
    }

    /**
     * Matches a cached entry on both device reference and uid suffix, and only the first match
     * counts. Cached distances must parse as integers. A cached 3 and a new 5 differ by 2, so the
     * cache is updated and an M record written; an unchanged distance writes nothing. With no
     * match, a new N record is created and cached.
     */
    private void recordSighting(Beacon beacon, int distance, String observerId){
        String beaconId = beacon.getId1().toString();
        String hostDeviceRef = buildDeviceRef(beaconId);
        String hostDeviceUid = getIdSuffix(beaconId);
        String fullBeaconId = beaconId +"-"+ beacon.getId2().toString()+"-"+ beacon.getId3().toString();
        boolean notFound = true;
        for (TrpHydsStore item:records) {
            if (item.getOtherDr().equals(hostDeviceRef) && item.getOtherUid().equals(hostDeviceUid)){
                int oldDistance = Integer.parseInt(item.getDistance());
                int differenceValue = 0;
                if (distance < oldDistance){
                    differenceValue = oldDistance - distance;
                }else if(distance > oldDistance){
                    differenceValue = distance - oldDistance;
                }
                if (differenceValue >= 1){
                    String msg = distance +" - "+ item.getExposeNum();
                    item.setDistance(String.valueOf(distance));
                    addNewRecord(observerId, hostDeviceRef, hostDeviceUid, distance, fullBeaconId, item.getExposeNum(), false);
                }
                notFound = false;
                break;
            }
        }
        if (notFound){
            addNewRecord(observerId, hostDeviceRef, hostDeviceUid, distance, fullBeaconId, "", true);
        }

    }

    /**
     * Matches on device reference only. It writes an L record that reuses the cached expose
     * number, then drops that entry from the cache; a device with no cached entry writes nothing.
     * The loop breaks right after removeRecord swaps in a new list, so the old list is not
     * iterated further.
     */
    private void recordLeave(Beacon beacon, int distance, String observerId){
        String beaconId = beacon.getId1().toString();
        String hostDeviceRef = buildDeviceRef(beaconId);
        String hostDeviceUid = getIdSuffix(beaconId);
        String fullBeaconId = beaconId +"-"+ beacon.getId2().toString()+"-"+ beacon.getId3().toString();
        for (TrpHydsStore item:records) {
            if (item.getOtherDr().equals(hostDeviceRef)){
                TrpHydsStore temp = new TrpHydsStore();
                temp.setStatus("L");
                temp.setExposeNum(item.getExposeNum());
                temp.setMyDr(buildDeviceRef(observerId));
                temp.setOtherDr(hostDeviceRef);
                temp.setDistance(String.valueOf(distance));
                temp.setOtherBeacon(fullBeaconId);
                temp.setMyUid(this.shortBeaconId);
                if (!hostDeviceUid.isEmpty()) {
                    temp.setOtherUid(hostDeviceUid);
                }
                temp.saveRecord();
                removeRecord(temp);
                break;
            }
        }
    }

    public int getVisibleCount() {
        return lastSeen.size();
    }


    /**
     * Reloads settings and takes the second character of the phyds string as the range threshold;
     * for example, x3 gives 3. An empty string or a non-digit leaves 5. A non-empty string must
     * have at least two characters, or substring throws.
     */
    public void refreshSettings(){

        settings.load();
        String HDSMessageFields = settings.getPhyds();
        rangeThreshold = "5";
        if (!HDSMessageFields.isEmpty()){
            rangeThreshold = HDSMessageFields.substring(1,2);
            if (!rangeThreshold.matches("[0-9]+")){
                rangeThreshold = "5";
            }
        }
        this.shortBeaconId = getIdSuffix(deviceId);
    }


    /**
     * Reuses item when given and otherwise inflates the row layout. The label is always the device
     * prefix plus the DR reference. With useFeet, the distance is appended as whole feet truncated
     * toward zero, so 2.0 m (6.56 ft) shows 6 feet.
     */
    public View fillView(Activity act, View item, Beacon beacon) {
        if (item == null) {
            final LayoutInflater inflater = (LayoutInflater) act.getSystemService (Context.LAYOUT_INFLATER_SERVICE);

            item = inflater.inflate (R.layout.device_proximity_item, null);

        }

        if (beacon != null) {
            String strDist = "";
            TextView tvDevice = (TextView) item.findViewById(R.id.textDevice);
            final String beaconId = beacon.getParserIdentifier() == null ? beacon.getId1().toString() : beacon.getId1() + "";

            final String deviceRef = buildDeviceRef(beaconId);


            // The distance goes through its string form and an English NumberFormat; if parsing
            // fails it stays 0.
            String distance = String.valueOf(beacon.getDistance());
            NumberFormat f = NumberFormat.getInstance(Locale.ENGLISH);
            double longDist = 0;
            try {
                longDist = f.parse(distance).doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            int feet = (int) (Double.parseDouble(distanceFormat.format(longDist)) / 0.3048);
            strDist = deviceLabel + deviceRef;
            if (useFeet){
                strDist = strDist + " - Distance: " + feet + " feet";
            }

            tvDevice.setText(strDist);
            if (useFeet) {
                tvDevice.setGravity(Gravity.LEFT);
            }else{
                tvDevice.setGravity(Gravity.CENTER);
            }

        }

        return item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Beacon beacon = beacons.get(position);
        return fillView(activity, convertView, beacon);
    }

    /**
     * Rebuilds the visible list from one scan. The local lastSeen shadows the field until the end,
     * so the previous field value stays readable for the carry-over step.
     */
    public void updateBeacons(Collection<Beacon> beacons) {

        // copy over the last seen info from the previous list
        // filtering out beacons whose eddystone ids are out of date
        HashMap<Beacon,Date> lastSeen = new HashMap<>();
        Date now = new Date();

        for (Beacon beacon : beacons) {
            // Only beacons whose first identifier starts with this prefix are considered; others
            // are neither shown nor recorded.
            if (beacon.getId1().toString().startsWith("e51822a9")){
                String distance = String.valueOf(beacon.getDistance());
                NumberFormat f = NumberFormat.getInstance(Locale.ENGLISH);
                double doubleDist = 0;
                try {
                    doubleDist = f.parse(distance).doubleValue();
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }

                double longDist = toFeet(doubleDist);
                Log.i("distance beacon", longDist+"");

                int range = Integer.parseInt(rangeThreshold);
                // Distance bands for a threshold of 5: 4.92 ft is shown and recorded as a
                // sighting, 5.8 ft is neither shown nor treated as a leave, and 6.2 ft records a
                // leave. Sighting and leave records are written only when deviceId is non-empty.
                if (longDist <= range){
                    lastSeen.put(beacon, now);
                    if (!deviceId.isEmpty()) {
                        recordSighting(beacon, BleUtils.round(longDist), deviceId);
                    }
                }else if(longDist > range + 1 && !deviceId.isEmpty()) {
                    recordLeave(beacon, BleUtils.round(longDist), deviceId);
                }
            }

        }

        for (Beacon beacon : this.lastSeen.keySet()) {
            if (lastSeen.get(beacon) == null) {
                // If the old list had a beacon that was not in the new list,
                // copy it over if it was in the last ten seconds

                Date lastSeenDate = this.lastSeen.get(beacon);
                if (now.getTime() - lastSeenDate.getTime() < 10000l) {
                    lastSeen.put(beacon, lastSeenDate);
                }
            }
        }

        // remove all EIDs that are not the latest available EID for a beacon
        Collection<Beacon> suppressBeacons = eidFilter.getSuppressedEids(lastSeen.keySet());
        // Suppressed beacons are dropped from the visible set, leaving the EID chosen for each
        // Bluetooth address.
        if (!suppressBeacons.isEmpty()) {
            HashMap<Beacon,Date> unsuppressedLastSeen = new HashMap<Beacon,Date>();
            for (Beacon beacon : lastSeen.keySet()) {
                if (suppressBeacons.contains(beacon)) {
                    String msg = "filtering out old eid beacon: " + beacon;

                } else {
                    unsuppressedLastSeen.put(beacon, lastSeen.get(beacon));
                }
            }
            lastSeen = unsuppressedLastSeen;
        }
        this.lastSeen = lastSeen;

        // Replaces the adapter contents with the visible set sorted by sortOrder, which is 0 as
        // declared, and notifies the list to redraw.
        clear();
        addAll(SortableBeacon.sortBeacons(this.lastSeen.keySet(), this.sortOrder));
        notifyDataSetChanged();
    }

}
