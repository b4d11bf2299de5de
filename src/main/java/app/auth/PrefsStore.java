package app.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.bratenix.init.PDroidApp;

/**
 * A named SharedPreferences file of String values (ELogActivity: "ElogActivityPrefs" with phoneCountry, phoneCode).
 */
public class PrefsStore {
    private SharedPreferences prefs;

    public PrefsStore(String prefsName) {
        this.prefs = PDroidApp.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public void setPref(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    // "" when the key was never set
    public String getPref(String key) {
        return prefs.getString(key, "");
    }
}
