/*
 * Keeps a started, sticky foreground service running that listens for the screen turning off
 * through a PowerButtonBroadcastReceiver. onCreate registers that receiver and, on Lollipop and
 * later, promotes the service to the foreground with a notification. onStartCommand asks the
 * system to recreate the service after it is killed, and onDestroy unregisters the receiver that
 * onCreate registered. onBind returns null, so the service cannot be bound and runs only while
 * started.
 */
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

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.bratenix.R;
import com.bratenix.ui.proximity.receiver.PowerButtonBroadcastReceiver;

public class BeaconMonitoringService extends Service {
	private final String TAG = BeaconMonitoringService.class.getSimpleName();
    /**
     * The notification channel and the notification built on it both use this ID, which is what
     * ties the notification to the channel on API 26 and later.
     */
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
	private PowerButtonBroadcastReceiver receiver;

	@RequiresApi(api = Build.VERSION_CODES.O)
    private void startForegroundNotification() {
		// Create Notification Channel
		NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Monitoring Service", NotificationManager.IMPORTANCE_NONE);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(channel);

		// Create the notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setOngoing(true)
				.setSmallIcon(R.drawable.bratenix)
				.setContentTitle("Bratenix - Proximity Alert")
				.setContentText("Monitoring Service")
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setCategory(NotificationCompat.CATEGORY_SERVICE);
		// On API 26 and later the notification ID is fixed at 2, unlike the clock-derived ID used
		// on older versions.
		startForeground(2, builder.build());
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Register for power button broadcast receiver
		receiver = new PowerButtonBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
	    // Only screen-off broadcasts reach the receiver, and the registration lasts until
	    // onDestroy unregisters it.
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
			  // The ID is the millisecond clock modulo 10000, so it falls in 0..9999; for example,
			  // 123456789 % 10000 gives 6789.
			  startForeground(id, notification);
		}		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY makes the system restart the service after killing it and call
		// onStartCommand again with a null intent.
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
