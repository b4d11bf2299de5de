package com.bratenix.ui.proximity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.le.AdvertiseCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.LoginActivity;
import com.bratenix.ui.proximity.beacon.BeaconMonitoringService;
import com.bratenix.ui.proximity.receiver.AlarmBroadcastReceiver;

import app.asset.CommonHelper;
import app.asset.TrsnStore;
import app.auth.OperationResult;
import app.navigation.BleUtils;
import app.navigation.PermissionHelper;
import app.proximity.adapter.BeaconAdapter;
import app.sync2.SyncController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class ProximityActivity extends AppCompatActivity implements RangeNotifier, SyncController.SyncListener {
    private static final int PERMISSION_REQUEST = 0x4;
    private static final int CONFIG_REQUEST = 22;
    private static final String[] HOUR_CODES = {"0","1","2","3","4","5","6","7","8","9","a","b","c","d","e","f","g","h","i","j","k","l","m","n"};

    private TrsnStore settings;
    private int sessionId;
    private SyncController syncController;
    private BeaconManager beaconManager;
    private BeaconTransmitter beaconTransmitter;
    private BeaconAdapter beaconAdapter;
    private Region region;
    private BroadcastReceiver alarmReceiver;

    private ListView deviceList = null;
    private TextView countText = null;
    private LinearLayout dataTransferOverlay;
    private ProgressBar dataTransferProgress;
    private TextView dataTransferText;

    private void bindViews() {
        if (this.deviceList == null) {
            this.deviceList = (ListView) findViewById(R.id.listDevices);
        }
        if (this.countText == null) {
            this.countText = (TextView) findViewById(R.id.textCount);
        }
        if (this.dataTransferOverlay == null) {
            this.dataTransferOverlay = (LinearLayout) findViewById(R.id.LL_DataTransferOverlay);
        }
        if (this.dataTransferProgress == null) {
            this.dataTransferProgress = (ProgressBar) findViewById(R.id.pbDataTransfer);
        }
        if (this.dataTransferText == null) {
            this.dataTransferText = (TextView) findViewById(R.id.tvDataTransfer);
        }
    }

    private void setOverlayState(boolean visible) {
        if (visible) {
            this.dataTransferOverlay.setVisibility(View.VISIBLE);
            this.dataTransferOverlay.setClickable(true);
            return;
        }
        this.dataTransferText.setTextColor(ContextCompat.getColor(this, R.color.theme_white));
        this.dataTransferOverlay.setVisibility(View.GONE);
        this.dataTransferOverlay.setClickable(false);
    }

    private void showMessage(String message) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(message);
        adb.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), null);
        adb.create().show();
    }

    private void openLoginScreen() {
        PDroidApp.unregisterActivity(this);
        finish();
        startActivity(new Intent(PDroidApp.getAppContext(), LoginActivity.class));
    }

    // Transmits this device's beacon id (TRSN2.BEACON) so that the other devices see it
    private void startAdvertising() {
        String beaconId = settings.getBeacon();
        if (beaconId == null || beaconId.isEmpty()) {
            return;
        }
        Beacon beacon = new Beacon.Builder()
                .setId1(beaconId)
                .setId2("1")
                .setId3("1")
                .setManufacturer(0x004c)
                .setTxPower(-59)
                .build();
        beaconTransmitter = new BeaconTransmitter(getApplicationContext(), new BeaconParser().setBeaconLayout(BleUtils.IBEACON_LAYOUT));
        beaconTransmitter.startAdvertising(beacon, new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                showMessage(BleUtils.advertiseErrorMessage(errorCode));
            }
        });
    }

    private void startMonitoring() {
        if (!BleUtils.isServiceRunning(this, BeaconMonitoringService.class)) {
            ContextCompat.startForegroundService(this, new Intent(this, BeaconMonitoringService.class));
        }
        ((PDroidApp) getApplication()).startBeaconMonitoring();

        BleUtils.checkBluetoothEnabled(this);
        beaconManager.addRangeNotifier(this);
        beaconManager.startRangingBeaconsInRegion(region);

        if (BleUtils.checkAdvertisingSupport(this)) {
            startAdvertising();
        }
    }

    private void stopMonitoring() {
        beaconManager.stopRangingBeaconsInRegion(region);
        beaconManager.removeRangeNotifier(this);
        if (beaconTransmitter != null) {
            beaconTransmitter.stopAdvertising();
            beaconTransmitter = null;
        }
        ((PDroidApp) getApplication()).stopBeaconMonitoring();
        stopService(new Intent(this, BeaconMonitoringService.class));
    }

    private PendingIntent alarmIntent(String action, int requestCode) {
        Intent intent = new Intent(this, AlarmBroadcastReceiver.class);
        intent.putExtra("ACTION", action);
        return PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private boolean isAlarmSet(int requestCode) {
        Intent intent = new Intent(this, AlarmBroadcastReceiver.class);
        return PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    private void scheduleDaily(AlarmManager alarmManager, String timeCode, String action, int requestCode) {
        int hour = 0;
        for (int i = 0; i < HOUR_CODES.length; i++) {
            if (HOUR_CODES[i].equals(timeCode)) {
                hour = i;
            }
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent(action, requestCode));
    }

    // PHYDS[5] / PHYDS[6] are the Time ON / Time OFF hour codes (0-9, a-n); "0" and "0" = timer off
    private void scheduleAlarms() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        String phyds = settings.getPhyds();
        String timeOn = "0";
        String timeOff = "0";
        if (phyds != null && phyds.length() == 7) {
            timeOn = phyds.substring(5, 6);
            timeOff = phyds.substring(6, 7);
        }
        if (timeOn.equals("0") && timeOff.equals("0")) {
            alarmManager.cancel(alarmIntent("TURNON", 1));
            alarmManager.cancel(alarmIntent("TURNOFF", 2));
        } else {
            scheduleDaily(alarmManager, timeOn, "TURNON", 1);
            scheduleDaily(alarmManager, timeOff, "TURNOFF", 2);
        }
        // The daily ping and the hourly sync keep their running schedule once set
        if (!isAlarmSet(3)) {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                    AlarmManager.INTERVAL_DAY, alarmIntent("DAILYPING", 3));
        }
        if (!isAlarmSet(4)) {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
                    AlarmManager.INTERVAL_HOUR, alarmIntent("SYNC", 4));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proximity_activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }
        PDroidApp.registerActivity(this);

        if (getIntent().getBooleanExtra("needLogin", false)) {
            openLoginScreen();
            return;
        }

        this.settings = PDroidApp.getSettings();
        this.sessionId = CommonHelper.lockOrientation(this, true, 0);
        this.syncController = new SyncController(this, SyncController.Stage.Proximity, this.sessionId, this);
        bindViews();

        this.beaconAdapter = new BeaconAdapter(this, R.layout.device_proximity_item, new ArrayList<Beacon>());
        this.deviceList.setAdapter(this.beaconAdapter);
        this.countText.setText("0");

        PermissionHelper permissionHelper = new PermissionHelper(this);
        if (!permissionHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_REQUEST)) {
            permissionHelper.requestPermission();
        }

        this.alarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("TURN_OFF".equals(intent.getAction())) {
                    stopMonitoring();
                    PDroidApp.unregisterActivity(ProximityActivity.this);
                    finish();
                } else if ("SYNC_AUTO".equals(intent.getAction())) {
                    syncController.startRequest(SyncController.RequestType.SEND_UPDATE);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("TURN_OFF");
        filter.addAction("SYNC_AUTO");
        registerReceiver(this.alarmReceiver, filter);

        this.beaconManager = BeaconManager.getInstanceForApplication(this);
        this.region = new Region("AcmeBeacon", null, null, null);
        startMonitoring();
        scheduleAlarms();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((PDroidApp) getApplication()).setProximityActivity(this);
    }

    @Override
    public void onPause() {
        ((PDroidApp) getApplication()).clearProximityActivity();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (this.alarmReceiver != null) {
            unregisterReceiver(this.alarmReceiver);
            beaconManager.stopRangingBeaconsInRegion(region);
            beaconManager.removeRangeNotifier(this);
        }
        super.onDestroy();
    }

    @Override
    public void didRangeBeaconsInRegion(final Collection<Beacon> beacons, Region region) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                beaconAdapter.updateBeacons(beacons);
                countText.setText(String.valueOf(beaconAdapter.getVisibleCount()));
            }
        });
    }

    public void clickConfig(View view) {
        startActivityForResult(new Intent(this, ConfigProximityActivity.class), CONFIG_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CONFIG_REQUEST && resultCode == 22 && data != null) {
            if (data.getBooleanExtra("ISLOGOUT", false)) {
                stopMonitoring();
                openLoginScreen();
            } else if (data.getBooleanExtra("SAVED", false)) {
                PDroidApp.syncSettings();
                this.settings = PDroidApp.getSettings();
                this.beaconAdapter.refreshSettings();
                scheduleAlarms();
            }
        }
    }

    @Override
    public void onStarted(SyncController.RequestType requestType) {
        setOverlayState(true);
        this.dataTransferText.setText("");
    }

    @Override
    public void onProgress(SyncController.RequestType requestType, int percent, String message) {
        if (percent > 100) {
            this.dataTransferText.setText("");
            return;
        }
        this.dataTransferText.setText(String.valueOf(percent) + " of 100 %");
    }

    @Override
    public void onFinished(SyncController.RequestType requestType, OperationResult result, boolean listChanged) {
        if (result.isSuccess()) {
            if (requestType == SyncController.RequestType.SEND_UPDATE_FAST) {
                this.syncController.startProximityFetch();
            } else if (requestType == SyncController.RequestType.FETCH_FAST) {
                this.settings = PDroidApp.getSettings();
                this.beaconAdapter.refreshSettings();
                scheduleAlarms();
            }
        }
        this.dataTransferText.setText(result.getMessage());
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setOverlayState(false);
            }
        }, 2000L);
    }
}
