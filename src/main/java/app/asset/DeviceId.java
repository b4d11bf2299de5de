package app.asset;

import android.provider.Settings;

import com.bratenix.init.PDroidApp;

/**
 * The device's Android id; "" when it can not be read.
 */
public class DeviceId {

    public String getDeviceId() {
        String id = Settings.Secure.getString(PDroidApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
