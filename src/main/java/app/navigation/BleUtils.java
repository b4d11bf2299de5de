/*
 * Static helpers for the beacon features. They check whether the device, the OS and the Bluetooth
 * state allow advertising or scanning, and show an alert dialog for most refusals. They also
 * supply beacon layout strings, advertise error text, a random interval, a running-service test
 * and rounding. The two check methods return false whenever they show a dialog, so callers go on
 * only when they get true. The helpers hold no state, and each call builds its own dialogs.
 */
package app.navigation;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import java.util.List;
import java.util.Random;

public class BleUtils {
	public static boolean checkAdvertisingSupport(Activity activity)
	{
		// 端末の送信（アドバタイズ）サポート状況
		int supportStatus = org.altbeacon.beacon.BeaconTransmitter.checkTransmissionSupported(activity);
		int minLev = Build.VERSION_CODES.LOLLIPOP;
		int apiLevel = android.os.Build.VERSION.SDK_INT;
		// The API level is tested first, so older systems get this dialog whatever support status
		// the library reported.
		if (apiLevel < minLev) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Android version not supported");
			builder.setMessage("You will not be able to use the Physical Distance Alerts");
			builder.setPositiveButton("Ok", null);
			builder.show();
			return false;
		}

		// Status codes are compared as plain integers; the text of each dialog is the only meaning
		// given to them here.
		if (supportStatus == 1)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Bluetooth LE transmitting not supported by this device's operating system");
			builder.setMessage("You will not be able to use the Physical Distance Alerts");
			builder.setPositiveButton("Ok", null);
			builder.show();
			return false;
		}
		if (supportStatus == 2)
		{
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Bluetooth LE not supported by this device");
            builder.setMessage("You will not be able to use the Physical Distance Alerts");
            builder.setPositiveButton("Ok", null);
            builder.show();
            return false;
		}
		BluetoothManager manager = (BluetoothManager)activity.getApplicationContext ()
				.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = manager.getAdapter();
		// A disabled adapter returns false with no dialog. It is checked before statuses 4 and 5,
		// so those dialogs appear only when Bluetooth is on.
		if(! mBluetoothAdapter.isEnabled ())
		{
			return false;
		}
		if (supportStatus == 4)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Bluetooth LE advertising unavailable");
			builder.setMessage("Sorry, the this device model does not support Bluetooth LE " +
				"advertising.");
			builder.setPositiveButton("Ok", null);
			builder.show();
			return false;
        }
		if (supportStatus == 5)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Bluetooth LE advertising unavailable");
			builder.setMessage("Sorry, the operating system on this device does not support Bluetooth LE " +
				"advertising.");
			builder.setPositiveButton("Ok", null);
			builder.show();
			return false;
		}
		return true;
	}
    public static boolean checkBluetoothEnabled(final Activity activity)
    {
		try
		{
			// This branch runs only when the beacon library reports Bluetooth unavailable. If the
			// adapter is enabled anyway, the method returns false without a dialog.
			if (!org.altbeacon.beacon.BeaconManager.getInstanceForApplication(activity).checkAvailability())
			{
				/* Enable the Bluetooth */
				final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter.isEnabled())
				{
					return false;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Bluetooth not enabled");
				builder.setMessage("Press OK to enable bluetooth");
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs after the method has already returned false, so the caller has to
						// check again later to see the adapter turned on.
						adapter.enable();
					}
				});
				builder.setNegativeButton("Cancel", null);
				builder.show();
				return false;
			}
		}
		catch (org.altbeacon.beacon.BleNotAvailableException e)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Bluetooth LE not available");
			builder.setMessage("Sorry, this device does not support Bluetooth LE. No devices will be detected.");
			builder.setPositiveButton("Ok", null);
			builder.show();
			return false;
		}
        // Reached only when Bluetooth is available; on this model the note is shown and false is
        // returned.
        if (Build.MODEL.equals("Nexus 4"))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Please Note");
            builder.setMessage("There is a known issue with the Nexus 4 where WiFi and Bluetooth can disrupt each other.  We recommend disabling WiFi when using the Locate application.");
            builder.setPositiveButton("Ok", null);
            builder.show();
            return false;
        }
        return true;
    }
    /**
     * Layout strings use the beacon library's parser syntax. They give byte ranges for the matcher
     * (m), identifiers (i), transmit power (p), data fields (d) and service UUID (s).
     */
    public static final String IBEACON_LAYOUT="m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"; //iBeacon
    public static final String ALTBEACON_LAYOUT="m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"; //AltBeacon
    public static final String EDDYSTONE_UID_LAYOUT="s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19";//eddystone-uid
    public static final String EDDYSTONE_TLM_LAYOUT="x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15";
    public static final String EDDYSTONE_URL_LAYOUT="s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-20v";
    /**
     * Codes other than the five listed constants map to "Unknown".
     */
    public static String advertiseErrorMessage (int errorCode) {
        String message = "Unknown";
        switch(errorCode) {
            case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                message = "Too many advertisers";
                break;
            case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                message = "Advertising already started";
                break;
            case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                message = "Advertisment data too large";
                break;
            case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                message = "Device does not support advertising";
                break;
            case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                message = "Internal Error";
                break;
            default:
                break;
        }
        return message;
    }
	public static String randomInterval() {
		//random interval between 20 and 80
		Random interval_rand = new Random();
		// nextInt(61) yields 0 to 60, so the result is 20 to 80 inclusive, returned as decimal
		// text.
		return String.valueOf(interval_rand.nextInt(61) + 20);
	}
    /*実行中チェックメソッド
    ★パラメータの「serviceClass」は調べたいサービスのクラス(getName()はクラスの完全修飾名となるため注意)*/
    public static boolean isServiceRunning(Context context, Class<?> serviceClass){
        boolean isRunning = false;
        //★ローカル変数「am」はActiivtyManagerのインスタンス
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        //★実行中のサービス情報を取得
        List<RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
        //★上記で取得したサービス情報をもとにループ処理を実行
        for(int i = 0; i<serviceList.size(); i++){
            RunningServiceInfo serviceInfo = serviceList.get(i);
            ComponentName serviceName = serviceInfo.service;
            String.format("Service:%s", serviceName.getClassName());
            // Matches on the fully qualified name, so a class with the same simple name in another
            // package does not count.
            String className = serviceClass.getName();

            //★サービスのクラス名と取得したクラス名が一致しているか判定
            if(className.equals(serviceName.getClassName())){
                //★メソッドの戻り値をtrueに
                isRunning = true;
                // Stops at the first match.
                break;
            }
        }
        //★一致するサービスがなければfalseを返して終了
        return isRunning;
    }
    /**
     * Rounds half away from zero: 2.5 gives 3, -2.5 gives -3 and -2.4 gives -2.
     */
    public static int round(double d_val) {
        int iTemp = (int) Math.abs(d_val);
        // Uses the fraction of the magnitude, so the 0.5 test treats both signs alike.
        double _Temp = Math.abs(d_val) - iTemp;
        if (_Temp < 0.5) {
            iTemp = (d_val < 0) ? -iTemp : iTemp;
        } else {
            iTemp = (d_val < 0) ? -(iTemp + 1) : iTemp + 1;
        }
        return iTemp;
    }
}
