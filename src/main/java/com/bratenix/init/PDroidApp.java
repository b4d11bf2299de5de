/*
 * Application object that owns process-wide state as statics: the app context, store singletons, a
 * key-value cache and the list of live activities that exitApp finishes before killing the
 * process. attachBaseContext sets up multidex and crash reporting, then onCreate fixes the data
 * directory and configures beacon scanning with a foreground notification. After
 * startBeaconMonitoring, entering a beacon region posts an alert and wakes the screen unless a
 * ProximityActivity is set. Several checks parse the settings version string as a double and
 * compare it with a threshold, unparsable text counting as -1.
 */
package com.bratenix.init;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.multidex.MultiDex;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bratenix.R;
import com.bratenix.acra.EmailSenderFactoryACRA;
import com.bratenix.ui.proximity.ProximityActivity;

import app.navigation.BitmapCache;
import app.auth.LogoDownloader;
import app.asset.CommonHelper;
import app.ui.list.NavigationHistory;
import app.asset.PAliasList;
import app.asset.TerminalConfig;
import app.asset.TrsnStore;
import app.asset.UserRecord;
import app.net.RestClient;
import app.asset.TrpHydsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * ACRA builds its report sender from this factory once ACRA.init runs in attachBaseContext.
 */
@ReportsCrashes(reportSenderFactoryClasses = {EmailSenderFactoryACRA.class})
public class PDroidApp extends Application implements BootstrapNotifier {

    public static final String CHANNEL_ID = "ForegroundServiceChannel";

	private BackgroundPowerSaver regionMonitor;
	private RegionBootstrap beaconMonitor;
	
	// Both treat "" and "-1" as no value; the getters below return "-1" for either.
	private static String userId, deviceKey;
	// Computed when the class loads; onCreate may replace dataDirectory with an app-specific or
	// internal path.
	public static String dataDirectory = Environment.getExternalStorageDirectory().getPath()+"/.pdroid";
	public static String pdroidDirectory = Environment.getExternalStorageDirectory().getPath()+"/pdroid";
	public static String testDataDirectory = Environment.getExternalStorageDirectory().getPath()+"/data_test/";
	public static String supportEmail = "contact@mail.example";
		
	private static WifiManager wifiManager;
	private static Context appContext;		
	private static PAliasList sessionManager;		
	private static TrpHydsStore trpHydsStore;	
	private static TerminalConfig terminalConfig;
	private static TrsnStore settingsManager;
	private static NavigationHistory navigationHistory;

	// Created in onCreate, so the cache methods throw NullPointerException if used before that.
	private static HashMap<String,Object> valueCache;
	// Activities register here so exitApp can finish them all; registerActivity and
	// unregisterActivity lock on the class while changing it.
	private static List<Activity> activityStack = new ArrayList<Activity>();

	// While set, entering a beacon region does not post the alert or wake the screen.
	private ProximityActivity proximityActivity = null;
	
	// Shows the string resource as a long toast, then calls exitApp, which finishes every
	// registered activity and kills this process.
	public static void showMessage(int id) {
        Toast.makeText(PDroidApp.getAppContext(), id, Toast.LENGTH_LONG).show();		 
        exitApp();       	   	
        updateUserData("");		 
	}

	  public static String getDateFormatPattern() {
		    return CommonHelper.getDateFormatPattern();
		  }

	// First call creates the instance through getSessionManager; later calls reload the existing
	// one. syncProfile and syncSettings follow the same pattern.
	public static void syncSession(){
		if (sessionManager == null)
			getSessionManager();
		else
			sessionManager.reload();
	}
	
	public static void syncProfile(){
		if (terminalConfig == null)
			getTerminalConfig();
		else
			terminalConfig.resetInstance();
	}
	
	public static void syncSettings(){
		if (settingsManager == null)
			getSettings();
		else
			settingsManager.reset();
	}

    // The contains check keeps each activity in the list at most once, so repeated registration is
    // harmless.
    public static synchronized void registerActivity(Activity a) {

    	Log.e("ActivityA:",a.getLocalClassName());
    	
    	if (!activityStack.contains(a)) {       
    		activityStack.add(a);        
        }
    }

    public static void removeCachedValue(String key){
    	if (valueCache.containsKey(key))
    		valueCache.remove(key);
    }

    // Posts nothing below API 21. Notification id 1 means a new alert replaces the previous one,
    // and FLAG_UPDATE_CURRENT reuses the pending intent with request code 1001.
    private void showProximityNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	
        	NotificationCompat.Builder builder = new
                    NotificationCompat.Builder(this);
        	builder.setContentTitle("Acme - Proximity Alert");
            builder.setContentText("A device is detected near by");        
    		
            // Creates an explicit intent for an Activity in your app
            Intent resultIntent = new Intent(appContext, ProximityActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(this, 1001, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setSmallIcon(R.drawable.bratenix);
            
            // The pattern waits 1000 ms and then vibrates for 1000 ms.
            builder.setVibrate(new long[]{1000, 1000});
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

            builder.setContentIntent(resultPendingIntent);
            
            builder.setAutoCancel(true);

            // Also given as the full-screen intent, so the alert can open ProximityActivity
            // directly.
            builder.setFullScreenIntent(resultPendingIntent, true);

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            
            mNotificationManager.notify(1, builder.build());    		
        }
    }
	
    // Tags crash reports with the key in Crashlytics and, when the settings hold a company name,
    // adds it to both Crashlytics and ACRA.
    public static void setDeviceKey(String key){
        deviceKey = key;
    	FirebaseCrashlytics tracker = FirebaseCrashlytics.getInstance();
    	tracker.setUserId(deviceKey);
    	
        String companyName = getSettings().getCompanyN();
        if (companyName != null)
        	tracker.setCustomKey("CompanyName", companyName);
        if (companyName != null)
        	ACRA.getErrorReporter().putCustomData("CompanyName", companyName);
    }
    
    // Maps "" and "-1" to "-1"; any other id, e.g. "42", is stored as given. A null id throws
    // NullPointerException.
    public static void setUserId(String id){
    	if (!id.equals("") && !id.equals("-1")) {
        	userId = id;
        	
    	}
    	else {
    		userId = "-1";
    	}
    }
    
    // Version gate: "6.39" parses to 6.39, which is at least 6.384, so must-sync is set to "Y";
    // "6.3" or unparsable text (-1.0) changes nothing, and a null version skips the check.
    public static void flagLegacyVersion(){
    	Double currentVersion;
    	
    	if (getSettings().getITrackVer() != null) {
    		try
	    	{	currentVersion = Double.parseDouble(getSettings().getITrackVer());    	
	    	} catch (NumberFormatException nfe)
	    	{	currentVersion = -1.0;    	
	    	}
	    	
	    	if (currentVersion >= 6.384)
	    		getSettings().updateMustSync("Y");
    	}    	
    }

    
    public static synchronized void unregisterActivity(Activity a) {
        if (activityStack.contains(a)) {
        	activityStack.remove(a);
        }        
    }
    
    // Same 6.384 gate as flagLegacyVersion, but stamps the last login instead.
    public static void checkVersionUpdate() {    	
    	Double currentVersion;
    	
    	if (getSettings().getITrackVer() != null) {
    		try
	    	{	currentVersion = Double.parseDouble(getSettings().getITrackVer());    	
	    	} catch (NumberFormatException nfe)
	    	{	currentVersion = -1.0;    	
	    	}
	    	
	    	if (currentVersion >= 6.384)
	    		getSettings().stampLastLogin();
    	}        		
    }
    
    public static void saveSetting(String info) {
    	getSettings().setFlag(info);		
    }	

    // Stores the user in the settings object and through its update call, then stores that user's
    // level from UserRecord; an empty user is passed through unchanged.
    public static void updateUserData(String user){
    	getSettings().setUserOn(user);
    	getSettings().updateUserOn(user);
        getSettings().updateLevelOn(UserRecord.getLevelByLogin(user));	     	
    }
    
    // Checks isInteractive from API 20 and isScreenOn before that. If the screen is off, a bright
    // wake lock with ACQUIRE_CAUSES_WAKEUP turns it on; it is released at once, and the 100000 ms
    // timeout only bounds it if release is not reached.
    private void wakeScreen()
	{
	    PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
	    		
		boolean isScreenOn = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
		{	
			isScreenOn = pm.isInteractive();			
		}
		else
		{		
			isScreenOn = pm.isScreenOn();
		}
		if(!isScreenOn) 
		{
			PowerManager.WakeLock wil = 
					pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
										PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakeup:proximity"); 
			wil.acquire(100000);
			wil.release();
		} 	    	
	}    
    
    public static void resetLogin(String user){
    	UserRecord.resetLoginFlag(user);
    }
    
    // Static bridge so the delayed Runnable in didEnterRegion can reach the private wakeScreen.
    public static void triggerWakeUp(PDroidApp pdroid) {
    	pdroid.wakeScreen();
	}
    
    public static void putCachedValue(String key, Object value){
    	valueCache.put(key, value);
    }
    
    
        
    // Asks a remote check page named after LogoDownloader's report name; true only when the
    // uppercased response starts with BAD, e.g. "bad" gives true. Any exception, a timeout
    // included, is printed and gives false.
    public static boolean isBlocked() { 
    	boolean result = false;
    	LogoDownloader logo = new LogoDownloader();
    	logo.loadSettings();
    	String comp = logo.getReportName();
    	
    	try 
    	{
	        RestClient.HttpMethod method = RestClient.HttpMethod.HTTP_GET;

	        StringBuilder sb = new StringBuilder();
	        sb.append(app.config.AppConfig.central("http://verify.acme.example/comps/")).append(comp).append(".asp");

	        String message = sb.toString();
	    	RestClient client = new RestClient(message);
	        client.request(method, 3500);

	        String content = client.getResponseText().toUpperCase();

	        result = content.startsWith("BAD");
    	} catch(Exception e)
    	{
    		e.printStackTrace();
    	}

    	return result;
    }
    
    // Returns the must-sync flag only when the parsed version is at least 6.384; a null,
    // unparsable or lower version gives false.
    public static boolean isFeatureEnabled() {
    	Double currentVersion;    	
    	if (getSettings().getITrackVer() != null) {
	    	try
	    	{	currentVersion = Double.parseDouble(getSettings().getITrackVer());    	
	    	} catch (NumberFormatException nfe)
	    	{	currentVersion = -1.0;    	
	    	}
	    	if (currentVersion >= 6.384)
	    		return getSettings().isMustSync();    	
    	}
    	return false;
	}
    
    // Threshold 6.95: "6.95" or "7" gives true, "6.9" gives false, as do null and unparsable text.
    public static boolean isVersionSupported() {
    	Double currentVersion;    	
    	if (getSettings().getITrackVer() != null) {
	    	try
	    	{	currentVersion = Double.parseDouble(getSettings().getITrackVer());    	
	    	} catch (NumberFormatException nfe)
	    	{	currentVersion = -1.0;    	
	    	}
	    	if (currentVersion >= 6.95)
	    		return true;
    	}
    	return false;
	}
    
    // Same 6.384 gate; clears the last login.
    public static void updateFlags() {
    	Double currentVersion; 
    	
    	if (getSettings().getITrackVer() != null) {
    	
	    	try
	    	{	currentVersion = Double.parseDouble(getSettings().getITrackVer());    	
	    	} catch (NumberFormatException nfe)
	    	{	currentVersion = -1.0;    	
	    	}
	    	if (currentVersion >= 6.384)
	    		getSettings().clearLastLogin();
    	}
	}
	
    // Finishes every registered activity, empties the list, then kills this process.
    public static void exitApp() {    	
    	Activity activity;
    	for (Iterator<Activity> iterator = activityStack.iterator(); iterator.hasNext();) {
    		activity = iterator.next();
    		activity.finish();
    	}

    	activityStack.clear();
    	
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }	
    
    // Configures beacon scanning for the whole app: registers a parser with the given layout,
    // builds the ongoing notification that opens ProximityActivity, and from API 21 hands it to
    // the beacon library for foreground-service scanning with notification id 456.
    private void startForegroundService()
    {
		BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

		Notification.Builder builder = new Notification.Builder(this);		
        builder.setSmallIcon(R.drawable.bratenix);
        builder.setContentTitle("Acme - Proximity Alert");
        builder.setContentText("Proximity Service");

        Intent resultIntent = new Intent(this, ProximityActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        builder.setContentIntent(resultPendingIntent);
        
        // From API 26 a notification must belong to a channel, so the channel is created and
        // attached before build() is called below.
        if ((Build.VERSION.SDK_INT) >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Proximity Alert Service", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        	
            builder.setChannelId(notificationChannel.getId());
        }

        
        if ((Build.VERSION.SDK_INT) >= Build.VERSION_CODES.LOLLIPOP)
        	beaconManager.enableForegroundServiceScanning(builder.build(), 456);            		
        
        
        // Scheduled scan jobs are turned off, and both modes scan for 1100 ms with no pause
        // between scans, so scanning runs continuously.
        beaconManager.setEnableScheduledScanJobs(false);
        beaconManager.setBackgroundMode(true);

        beaconManager.setForegroundScanPeriod(1100l);
        beaconManager.setForegroundBetweenScanPeriod(0l);
        beaconManager.setBackgroundBetweenScanPeriod(0l);
        beaconManager.setBackgroundScanPeriod(1100l);        
                        
        // BackgroundPowerSaver lets the beacon library switch between foreground and background
        // modes as the app's activities come and go.
        regionMonitor = new BackgroundPowerSaver(this);
        
    }    
	
    // Null until onCreate runs.
    public static Context getAppContext() {
        return PDroidApp.appContext;
    }
    
    // Each getter of this kind refreshes its static field from the class's getInstance and returns
    // it, so the field holds the latest instance returned.
    public static NavigationHistory getNavigationHistory(){
    	navigationHistory = NavigationHistory.getInstance();
    	
    	return navigationHistory;
    }
    
    // Rereads the key from the store on each call and overwrites the field; a disk I/O error,
    // null, "" or "-1" all give "-1".
    public static String getDeviceKey() {
    	try {
    		deviceKey = TrsnStore.getInstance().findUnit();    		
    	} catch (SQLiteDiskIOException se){
    		deviceKey = null;
    	}
    	
    	if (deviceKey == null) {
    		return "-1";
    	}
    	if (deviceKey.equals("") || deviceKey.equals("-1"))
    		return "-1";
    	else
    		return deviceKey;    	
    }
    
    public static Object getCachedValue(String key){
    	return valueCache.get(key);
    }
    
    // Returns 0 when the key is absent; a stored value that is not an Integer throws
    // ClassCastException.
    public static int getCachedInt(String key){
    	if (valueCache.containsKey(key))    		
    		return ((Integer)valueCache.get(key)).intValue();
    	else
    		return 0;
    }
    
	// When userId is null it loads the encoded user from settings, caches it and returns it as
	// loaded; only later calls map "" and "-1" to "-1".
	public static String getCurrentUserId() {
		if (userId != null){
			if (userId.equals("") || userId.equals("-1"))
				return "-1";
			else
				return userId;
		} else 
			return userId = loadUserId();
	}
    
	
	public static PAliasList getSessionManager(){
		
		sessionManager = PAliasList.getInstance();
		
		return sessionManager;
	}
	
	public static TrpHydsStore getTrpHydsStore(){
		trpHydsStore = TrpHydsStore.getInstance();
		
		return trpHydsStore;
	}
	
	public static TerminalConfig getTerminalConfig(){
		terminalConfig = TerminalConfig.getInstance();
		
		return terminalConfig;
	}
	
	public static TrsnStore getSettings(){
		settingsManager = TrsnStore.getInstance();
		
		return settingsManager;
	}
	
	private static String loadUserId(){
		return getSettings().getEncodedUserOn();	
	}	

	public static void showToast(String message) {
    	Toast.makeText(PDroidApp.getAppContext(), message, Toast.LENGTH_LONG).show();
    }

	public void clearProximityActivity() {
		proximityActivity = null;
	}

	public void setProximityActivity(ProximityActivity activity) {
		proximityActivity = activity;
	}

	// Disables the bootstrap and clears the field, so a second call does nothing.
	public void stopBeaconMonitoring() {
		RegionBootstrap bootstrap = this.beaconMonitor;
		if (bootstrap != null) {
			bootstrap.disable();
			this.beaconMonitor = null;
		}
	}

	// A region with all identifiers null matches every beacon the parsers can read;
	// RegionBootstrap starts monitoring and reports through this class's callbacks.
	public void startBeaconMonitoring() {
		ArrayList<Region> regions = new ArrayList<Region>();
		regions.add(new Region("AcmeBeacon", null, null, null));
		beaconMonitor = new RegionBootstrap(this, regions);
	}
	
	@Override
	public void didEnterRegion(Region region) {
		String message = "";
		message += ("didEnterRegion(): " + region.getUniqueId());
			
			// The alert is posted at once and the screen wake follows 1000 ms later on the main
			// thread.
			if (proximityActivity == null) { 
				showProximityNotification();
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						PDroidApp.triggerWakeUp(PDroidApp.this);						
					}
				}, 1000);
			}
	}

	// MultiDex must be installed before classes from secondary dex files load, and ACRA is started
	// here so crashes during onCreate are reported.
	@Override
	public void attachBaseContext(Context base)
	{
	    super.attachBaseContext(base);
	    MultiDex.install(this);
	    ACRA.init(this);
	}
	
	@Override
	public void didDetermineStateForRegion(int status, Region region) {
		String message = "";
		message += ("didDetermineStateForRegion(): " + String.valueOf(status) + " " + region.getUniqueId());
	}

	@Override
	public void didExitRegion(Region region) {
		String message = "";
		message += ("didExitRegion(): " + region.getUniqueId());
	}

    
    @Override
    public void onCreate() {
    	
    	super.onCreate();

		// Set first, since getAppContext below reads it.
		PDroidApp.appContext = getApplicationContext();		
		
		FirebaseCrashlytics tracker = FirebaseCrashlytics.getInstance();
		tracker.setCrashlyticsCollectionEnabled(true);

		BitmapCache.initCache();
	    valueCache = new HashMap<String, Object>();
	    
   		// From API 29 data moves to the app's external files directory; if external storage is not
   		// mounted, the internal files path set next overrides either choice.
   		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
   			dataDirectory = getAppContext().getExternalFilesDir(null) + "/.pdroid";
   		}
   		
   		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			/*when external storages wasn't found, create a save folder on the device memory.. use this for internal storage*/
			dataDirectory = getAppContext().getFilesDir().getPath() + "/pdroid";	

		}   		
		
		
		// Runs last, after the context and paths are set.
		startForegroundService();			
		
    }
    


}
