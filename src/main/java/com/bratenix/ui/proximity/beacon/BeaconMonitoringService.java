package com.bratenix.ui.proximity.beacon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import b.b.m0;
import b.j.c.n;

import com.bratenix.R;
import com.bratenix.ui.proximity.receiver.PowerButtonBroadcastReceiver;

public class BeaconMonitoringService extends Service {
	private final String TAG = BeaconMonitoringService.class.getSimpleName();
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
	private PowerButtonBroadcastReceiver receiver;

	@m0(api = Build.VERSION_CODES.O)
    private void startForegroundNotification() {
		// Create Notification Channel
		NotificationChannel name = new NotificationChannel(CHANNEL_ID, "Monitoring Service", NotificationManager.IMPORTANCE_NONE);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(name);

		// Create the notification
		n.g_2 builder = new n.g_2(this, CHANNEL_ID)
				.X(true)
				.f0(R.drawable.bratenix)
				.G("Bratenix - Proximity Alert")
				.F("Monitoring Service")
				.Z(1)
				.x("service");
		startForeground(2, builder.g());
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Register for power button broadcast receiver
		receiver = new PowerButtonBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
	    filter.addAction(Intent.ACTION_SCREEN_OFF);
        
        if(receiver != null){
        	registerReceiver(receiver, filter);
        }
		
		// Create notification
		int id = (int) (System.currentTimeMillis()%10000);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundNotification();
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			  Notification notification = new Notification.Builder(this).build();
			  startForeground(id, notification);
		}		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
        unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
