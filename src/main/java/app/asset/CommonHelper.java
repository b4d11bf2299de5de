/*
 * Static helper methods for an Android app. They cover network and location status, date parsing
 * and formatting, random codes, string cleaning and a reversible character substitution, dp/px
 * conversion, orientation locking, version bookkeeping in a private file, and choosing a logo
 * bitmap. The date methods share one rule: getDateFormatPattern picks "dd/MM/yyyy" or "MM/dd/yyyy"
 * from the database through getDateOrder and getUnitExtra1, and it queries the database again on
 * every call. Two settings lookups share the lazily created static `store`. Methods that need
 * system services take an Activity, while the others use PDroidApp.getAppContext().
 */
package app.asset;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import app.inspection.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Random;

/**
 * Holds only static members and is never instantiated here. The nested enums DateOrder, CodeType,
 * NetworkType and Screen are the value types that its methods take and return.
 */
public class CommonHelper {

    private static final String LOG_TAG = "CommonHelper";

    /**
     * Evaluated when the class is loaded, so PDroidApp.getAppContext() must already return a
     * context before any member of this class is first touched. FileProvider.getUriForFile only
     * accepts an authority that matches a provider the app declares, so this
     * package-name-plus-".provider" string has to stay in step with that declaration.
     */
    private static final String PROVIDER_AUTHORITY = PDroidApp.getAppContext().getPackageName() + ".provider";

    /**
     * Public, mutable and shared by getSettingOrDefault and getStoredOrDefault, which both create
     * it on first use. Anything that assigns it directly changes what both lookups return.
     */
    public static Translator store = null;

    /**
     * Only the path of the Uri is handed to ExifInterface, so the Uri has to point at a readable
     * file path.
     */
    public static int getExifRotation(final Uri imageFile) {
        try {
            ExifInterface exif = new ExifInterface(imageFile.getPath());

            // A file with no orientation tag reads as ORIENTATION_NORMAL and so yields 0. Mirrored
            // and transposed orientation values also fall to the default branch and give 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        }
        catch (IOException e) {
            // A read failure is logged and treated as "no rotation" rather than being thrown to
            // the caller.
            Log.e(LOG_TAG, "Failed to get exif data for: " + imageFile.getPath());
            return 0;
        }
    }

    /**
     * Returns 0 for any text that Integer.parseInt rejects. For example, "42" gives 42 but "42a",
     * "" and "3.5" all give 0. A null argument also gives 0, because parseInt throws
     * NumberFormatException for null.
     */
    public static int parseIntOrZero(String string)
    {
        try {
            Integer no = Integer.parseInt(string);
            return no;
        } catch(NumberFormatException nfe) {
            return 0;
        }
    }

    public static String getDeviceIdOrNa()
    {
        DeviceId gDeviceId = new DeviceId();
        String deviceId = gDeviceId.getDeviceId();

        // An id that is empty or only whitespace is reported as "N/A". Any other id is returned
        // untrimmed.
        if(deviceId.trim().equalsIgnoreCase(""))
            return "N/A";
        else
            return deviceId;
    }
    /**
     * Turns the result of getNetworkType into a label. WiFi wins when both networks are up,
     * because getNetworkType checks WiFi first.
     */
    public static String getNetworkTypeName(Activity activity)
    {
        NetworkType networkType = CommonHelper.NetworkType.UNKNOWN;
        networkType = getNetworkType(activity);

        if(networkType == CommonHelper.NetworkType.WIFI)
            return "WIFI";
        else if(networkType == CommonHelper.NetworkType.MOBILE)
            return "MOBILE";
        else
            return "UNKNOWN";
    }

    public static int getSdkVersion()
    {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * An empty result from the translator means "not set" and gives defaultValue. A
     * whitespace-only result is not empty, so it is returned as the setting. When the key is
     * found, translate is called twice: once for the test and once for the value.
     */
    public static String getSettingOrDefault(String key, String defaultValue)
    {
        if(store == null)
            store = new Translator();

        String setting;

        if(!store.translate(key).equalsIgnoreCase(""))
            setting = store.translate(key);
        else
            setting = defaultValue;

        return setting;
    }

    /**
     * Same rule as getSettingOrDefault, but it reads through translateToFrench and calls it only
     * once.
     */
    public static String getStoredOrDefault(String key, String defaultValue)
    {
        if(store == null)
            store = new Translator();

        String setting;
        String stored = store.translateToFrench(key);

        if(!stored.equalsIgnoreCase(""))
            setting = stored;
        else
            setting = defaultValue;

        return setting;
    }

    /**
     * Returns -1 when the package manager cannot find this app's own package. saveVersion writes
     * this number into the version file.
     */
    public static int getVersionCode(Activity activity)
    {
        int v = -1;
        try {
            v = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return v;
    }
    /**
     * Looks at the active network only. A network that is still connecting already counts as
     * connected.
     */
    public static boolean isNetworkConnected(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager)activity.getApplicationContext().getSystemService(activity.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return (ni != null && ni.isConnectedOrConnecting());
    }
    /**
     * Unlike getNetworkType, a WiFi link that is only connecting gives false here; it must be
     * fully connected.
     */
    public static boolean isWifiConnected(Activity activity)
    {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            return true;
        }

        return false;
    }
    /**
     * Same test as isNetworkConnected, but it uses the application context, so it can be called
     * where no Activity is at hand.
     */
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) PDroidApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * On every API level, "enabled" here means that both satellite and network location are on. A
     * device set to GPS-only, or to network-only, gives false.
     */
    public static boolean isLocationEnabled(Activity activity) {
        int locationMode = 0;

        // API level P and later: both providers must report enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (gps_enabled && network_enabled) {
                return true;
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            try {
                // If the setting cannot be read, locationMode keeps its initial 0, which is
                // LOCATION_MODE_OFF, so the method returns false.
                locationMode = Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;

        } else {

            // Below KITKAT: the allowed-providers setting is a comma-separated list, and both
            // provider names must appear in it.
            String locationProviders =
                    Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (locationProviders.contains(LocationManager.GPS_PROVIDER) && locationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Builds the "?" list for an SQL IN clause. For example, len 3 gives "?,?,?". The capacity
     * len*2-1 equals that exact length: 3 marks plus 2 commas is 5. A len below 1 throws instead
     * of returning an empty list.
     */
    public static String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No SQLITE placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }
    public static double getScreenDensity()
    {
        DisplayMetrics metrics = PDroidApp.getAppContext().getResources().getDisplayMetrics();
        // This is the density scale factor, for example 2.0 on a screen with twice the baseline
        // density, not a dpi value.
        return metrics.density;
    }

    /**
     * Checks WiFi before mobile and keeps the first match, so when both are up the result is WIFI.
     * A state of CONNECTING counts as up. A null NetworkInfo for a transport is skipped, and if
     * neither is up the result stays UNKNOWN.
     */
    public static NetworkType getNetworkType(Activity activity)
    {
        NetworkType netType = NetworkType.UNKNOWN;
        ConnectivityManager cm = (ConnectivityManager)activity.getApplicationContext().getSystemService(activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
            if(networkInfo.getState() == NetworkInfo.State.CONNECTED || networkInfo.getState() == NetworkInfo.State.CONNECTING)
                netType = NetworkType.WIFI;
        }
        if(netType == NetworkType.UNKNOWN && mobNetInfo != null){
            if(mobNetInfo.getState() == NetworkInfo.State.CONNECTED || mobNetInfo.getState() == NetworkInfo.State.CONNECTING)
                netType = NetworkType.MOBILE;
        }
        return netType;
    }
    /**
     * Parses a slash-separated date in the pattern from getDateFormatPattern, which costs one
     * database query per call.
     */
    public static Date parseDate(String date)
    {
        String dateFormatPattern = CommonHelper.getDateFormatPattern();
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern);

        Date parsed = null;

        try {
            // A year part shorter than four characters gets "20" put in front of it, so a
            // two-digit year YY is parsed as 20YY.
            String[] dateParts = date.split("/");
            if(dateParts.length >= 3)
            {
                if (dateParts[2].length() < 4)
                    parsed = sdf.parse(dateParts[0] + "/" + dateParts[1] + "/" + "20" + dateParts[2]);
                else
                    parsed = sdf.parse(dateParts[0] + "/" + dateParts[1] + "/" + dateParts[2]);
            } else
                parsed = sdf.parse("01/01/1900");

        } catch (ParseException e) {

        }

        // A ParseException is swallowed, so callers get null for text that the pattern rejects.
        return parsed;
    }

    /**
     * Formats the date as eight digits, year then month then day. This is the form that
     * formatCompactDate and splitCompactDate read back.
     */
    public static String formatDateCompact(Date date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        String result = sdf.format(date);

        return result;
    }

    /**
     * Formats the date with dashes, year first. This is the form that addDaysToDateString parses.
     */
    public static String formatDateIso(Date date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String result = sdf.format(date);

        return result;
    }

    /**
     * Returns the parts as month, day, year whatever the input order. MonthDay input already has
     * that order, and DayMonth input has its first two parts swapped. The parts are returned as
     * written, with no padding or number parsing.
     */
    public static String[] splitDate(String date, DateOrder dateOrder)
    {
        String[] dateParts = date.split("/");
        if(dateParts.length >= 3) {
            String[] split;
            if (dateOrder == DateOrder.MonthDay)
                split = new String[]{dateParts[0], dateParts[1], dateParts[2]};
            else
                split = new String[]{dateParts[1], dateParts[0], dateParts[2]};

            return split;
        } else
            return new String[]{"1", "1", "1900"};
    }

    public static String formatDate(Date date, String pattern)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

        return sdf.format(date);
    }
    /**
     * Converts a display-format date, read with the pattern from the database setting, to the
     * eight-digit compact form. Text that does not parse gives null after the stack trace is
     * printed.
     */
    public static String convertDateToCompact(String date)
    {
        String dateFormatPattern = CommonHelper.getDateFormatPattern();

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern);
        SimpleDateFormat formatDateCompact = new SimpleDateFormat("yyyyMMdd");

        String formattedDate = null;

        try {
            formattedDate = formatDateCompact.format(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formattedDate;
    }

    /**
     * Reads the compact form by position: characters 0-4 are the year, 4-6 the month and 6-8 the
     * day. The output has slashes, with month first for MonthDay and day first otherwise.
     * Characters after position 8 are ignored, and input shorter than 8 characters gives an empty
     * string.
     */
    public static String formatCompactDate(String date, DateOrder dateOrder)
    {
        if(date.length() >= 8){
            if(dateOrder == DateOrder.MonthDay)
                return date.substring(4, 6) + "/" +date.substring(6, 8) + "/" + date.substring(0, 4);
            else
                return date.substring(6, 8) + "/" + date.substring(4, 6) + "/" + date.substring(0, 4);
        }
        else
            return "";
    }

    /**
     * Cuts compact text into month (positions 4-6), day (6-8) and year (0-4), in that order. Input
     * shorter than 8 characters gives the fallback month 1, day 1, year 1900.
     */
    public static String[] splitCompactDate(String date, DateOrder dateOrder)
    {
        if(date.length() >= 8){
            String[] split;

            if(dateOrder == DateOrder.MonthDay)
                split = new String[]{date.substring(4, 6), date.substring(6, 8), date.substring(0, 4)};
            else
                split = new String[]{date.substring(4, 6), date.substring(6, 8), date.substring(0, 4)};

            return split;
        }
        else
            return new String[]{"1", "1", "1900"};

    }

    /**
     * Divides by scaledDensity, which also includes the user's font-size setting, so the same
     * pixel value gives a smaller sp number when large fonts are on.
     */
    public static float pxToSp(float px) {
        DisplayMetrics metrics = PDroidApp.getAppContext().getResources().getDisplayMetrics();
        return px / metrics.scaledDensity;
    }
    /**
     * Each character is drawn on its own from a SecureRandom, so the code has exactly codeLength
     * characters, and a codeLength of 0 or less gives "".
     */
    public static String generateRandomCode(CodeType encodeType, int codeLength)
    {
        Date date= new Date();

        SimpleDateFormat sdf = new SimpleDateFormat("ssmmHHmmss");

        SecureRandom rnd = new SecureRandom();

        String AB = "";

        // Number uses the 10 digits, and Combo uses the digits plus 23 letters, 33 symbols in all.
        // Letter, or any other value, uses the letters alone. The letter set leaves out I, O and
        // U.
        if(encodeType == CodeType.Number)
            AB = "1234567890";
        else if(encodeType == CodeType.Combo)
            AB = "1234567890ABCDEFGHJKLMNPQRSTVWXYZ";
        else
            AB = "ABCDEFGHJKLMNPQRSTVWXYZ";

        String sb = "";
        for( int i = 0; i < codeLength; i++ )
            sb += AB.charAt( rnd.nextInt(AB.length()) );
        return sb;
    }
    /**
     * Builds a digit string of length unbiasedDigitNum and adds the second argument after the
     * digits. For example, 4 and "X" can give "3071X". unbiasedDigitNum must be at least 1,
     * because slot 0 is always written.
     */
    public static String generateRandomNumberString(int unbiasedDigitNum, String prefix)
    {
        Random rnd = new Random( );
        // The first digit is drawn from 1-9, so the number never starts with 0. Long.parseLong
        // therefore keeps every digit, and the length stays unbiasedDigitNum.
        char fBias = (char) ('1' + rnd.nextInt( 9 ));
        char[] nonFirst = new char[ unbiasedDigitNum ];
        nonFirst[ 0 ] = fBias;
        for ( int i = 1; i < unbiasedDigitNum; i++ ) {
            nonFirst[ i ] = (char) ('0' + rnd.nextInt( 10 ));
        }
        // The digits pass through a long, so they must fit in one. Nineteen or more digits can
        // exceed Long.MAX_VALUE, and then parseLong throws NumberFormatException.
        return Long.toString(Long.parseLong(new String(nonFirst))) + prefix;
    }

    /**
     * Calendar carries day overflow into the month and year. For example, 3 days after the 30th of
     * a 31-day month lands on the 2nd of the next month. A negative count moves backwards.
     */
    public static Date addDays(Date date, int days)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, days);
        return c.getTime();
    }
    /**
     * Reads back the text that saveVersion wrote. Each byte becomes one char, which is enough for
     * the ASCII digits and minus sign of a version code. When the file is missing or cannot be
     * read, the result is "-1".
     */
    public static String readSavedVersion(Activity activity) {
        String topLine = "-1";
        try {
            FileInputStream fIn = activity.openFileInput("pdroid_version");
            // The buffer is sized from the channel size, so the whole file is read at once. The
            // file only ever holds one short number.
            int fileSize = (int) fIn.getChannel().size();
            byte[] buffer = new byte[fileSize];
            fIn.read(buffer);
            String str = "";
            for (int i = 0; i < fileSize; i++) {
                str += (char) buffer[i];
            }

            fIn.close();
            topLine = String.format("%s", str);
        } catch(FileNotFoundException e) {
            Log.e("version:", "FileNotFound");
        }
        catch(IOException e) {
            Log.e("version:", "IOException");
        }
        Log.e("versionRead:", topLine);
        return topLine;
    }

    /**
     * Works on year-month-day text with dashes. If the text does not parse, the calendar keeps the
     * current time, so the result is today moved by days.
     */
    public static String addDaysToDateString(String date, int days)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date dt;

        Calendar c = Calendar.getInstance();

        try {
            dt = sdf.parse(date);
            c.setTime(dt);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        c.add(Calendar.DATE, days);

        return sdf.format(c.getTime());
    }

    /**
     * Negates days and adds the result, so a negative argument moves the date forward.
     */
    public static Date subtractDays(Date date, int days)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, -1 * days);
        return c.getTime();
    }
    /**
     * True for the "large" and "xlarge" size classes. The mask pulls out just the size bits of
     * screenLayout.
     */
    public static boolean isTablet(Activity activity)
    {
        Resources resources = activity.getResources();
        return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Replaces the text between the first firstToken and the next lastToken after it, keeping both
     * tokens. For example, ("a[x]b", "y", "[", "]") keeps "a[" and "]b" and gives "a[y]b".
     */
    public static String replaceBetween(String textWithToken, String value, String firstToken, String lastToken)
    {
        String pretext = textWithToken.substring(0,textWithToken.indexOf(firstToken) + firstToken.length());
        // lastToken is searched only after the end of firstToken. If it is not found, indexOf
        // returns -1 and substring throws StringIndexOutOfBoundsException.
        String posttext = textWithToken.substring(textWithToken.indexOf(lastToken, textWithToken.indexOf(firstToken) + firstToken.length()));

        return pretext + value + posttext;
    }

    public static Boolean hasInvalidChars(String text)
    {
        Boolean hasInvalid = false;

        // The characters rejected are tilde, single quote, backtick and double quote. The method
        // returns true as soon as one is present.
        if(text.contains("~") || text.contains("'") || text.contains("`") || text.contains("\""))
        {
            return true;
        }

        return hasInvalid;
    }
    /**
     * Adds equal left and right padding to a LinearLayout, but only on large and xlarge screens.
     * The view found by layoutId must be a LinearLayout, or the cast throws.
     */
    public static void setPaddingForTablet(Activity activity, int layoutId)
    {
        Resources resources = activity.getResources();
        if ((resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > 2) {
            int width = activity.getWindowManager().getDefaultDisplay().getWidth();

            float paddingHorizontal = 100;

            double multiplier = 0.15;

            // A size class of 4 (xlarge) doubles the share of half the width that is used, from
            // 0.15 to 0.30.
            if ((resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 4)
                multiplier = 0.30;


            // The width is halved in integer math before scaling. For example, a 1200-pixel-wide
            // large screen gives 600 × 0.15 = 90. That 90 is then treated as dp, so at density 2
            // it becomes 180 px on each side. If the width is 0, the padding stays at 100 dp.
            if (width > 0)
                paddingHorizontal = (int) Math.round((double) (width / 2) * multiplier);

            float paddingLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingHorizontal, resources.getDisplayMetrics());
            float paddingTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, resources.getDisplayMetrics());
            float paddingRight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingHorizontal, resources.getDisplayMetrics());
            float paddingBottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, resources.getDisplayMetrics());
            LinearLayout layout = (LinearLayout) activity.findViewById(layoutId);
            layout.setPadding(Math.round(paddingLeft), Math.round(paddingTop), Math.round(paddingRight), Math.round(paddingBottom));
        }
    }
    /**
     * Whitespace-only text counts as blank. A null argument is not handled and throws on trim.
     */
    public static boolean isBlank(String str)
    {
        return str.trim().equalsIgnoreCase("");
    }

    // When locking, returns the previously requested orientation so it can be restored later.
    public static int lockOrientation(Activity activity, boolean lock, int loc) {
        // The previous requested orientation is read before anything is changed. That value is
        // what the caller must later pass as loc with lock false.
        if (lock) {
            int orientation = activity.getRequestedOrientation();
            int rotation = activity.getResources().getConfiguration().orientation;
            switch (rotation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    // API level FROYO and below only get the plain landscape constant. On later
                    // levels, the display rotation picks between normal and reverse landscape, so
                    // the screen stays fixed the way it is held.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    } else {
                        int rotationInfo = activity.getWindowManager().getDefaultDisplay().getRotation();
                        // Rotations 0 and 90 count as normal landscape, and any other rotation as
                        // reverse landscape.
                        if (rotationInfo == Surface.ROTATION_0
                                || rotationInfo == Surface.ROTATION_90) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        }
                        break;
                    }
                case Configuration.ORIENTATION_PORTRAIT:
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    } else {
                        int rotationInfo = activity.getWindowManager().getDefaultDisplay().getRotation();
                        // Rotations 90 and 180 count as upside-down portrait. In any other
                        // rotation the plain portrait orientation is kept.
                        if (rotationInfo == Surface.ROTATION_90
                                || rotationInfo == Surface.ROTATION_180) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        } else {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        break;
                    }
            }
            return orientation;
        } else {
            // Unlocking just re-applies the saved orientation and returns it unchanged.
            activity.setRequestedOrientation(loc);
            return loc;
        }
    }
    /**
     * Returns a new ContentValues in which every value has been passed through sanitizeString, and
     * it empties the input. Callers must use the returned object, because the argument is cleared
     * on return.
     */
    public static ContentValues sanitizeValues(ContentValues values)
    {
        ContentValues valuesNew = new ContentValues();
        String keyValue = "";

        for (Map.Entry<String, Object> entry : values.valueSet()) {
            if(entry.getValue() == null)
                keyValue = "";
            else
                keyValue = (String)entry.getValue();

            valuesNew.put(entry.getKey(), sanitizeString(keyValue));
        }
        values.clear();

        return valuesNew;
    }
    /**
     * Writes the current version code as decimal text into the private file that readSavedVersion
     * reads. MODE_PRIVATE replaces any earlier content. If the package lookup fails, "-1" is
     * written. Any write error is logged and not rethrown.
     */
    public static void saveVersion(Activity activity) {
        String str = Integer.toString(getVersionCode(activity));
        Log.e("versionUpdated:", "" + str);
        try {
            activity.getApplicationContext();
            FileOutputStream fOut = activity.openFileOutput("pdroid_version", Context.MODE_PRIVATE);
            fOut.write(str.getBytes());
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            Log.e("versionCreate:", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A null value gives 0. Otherwise the result is the first entry that equals value ignoring
     * case, or that starts with value (case-sensitive). For example, "Ap" in
     * ["Select","Apple","Banana"] stops at 1. An empty value matches entry 0, because every string
     * starts with "". An empty array leaves -1.
     */
    public static int findSpinnerIndex(String value, String[] arrayToSearch)
    {
        int index = 0;

        if(value != null) {
            index = -1;
            // The condition index == -1 stops the loop at the first match. The fallback below sets
            // index only on the last entry, so the loop also ends there.
            for (int i = 0; index == -1 && i < arrayToSearch.length; i++)
                if (value.compareToIgnoreCase(arrayToSearch[i]) == 0 || arrayToSearch[i].startsWith(value))
                    index = i;
                else // no match up to the last entry: fall back to a "Select a" entry or the first one
                {
                    if (i== arrayToSearch.length-1 && value.compareToIgnoreCase(arrayToSearch[i]) != 0) {
                        // When nothing matches, the last entry is chosen if it starts with "Select
                        // a", and entry 0 otherwise.
                        if (arrayToSearch[arrayToSearch.length - 1].startsWith("Select a"))
                            index = arrayToSearch.length - 1;
                        else
                            index = 0;
                    }
                }

        }
        return index;
    }
    /**
     * Square brackets become round ones, and tilde, backtick and tab are removed. Everything else
     * is left alone.
     */
    public static String sanitizeString(String string)
    {
        return string.replace("[", "(").replace("]", ")").replace("~", "").replace("`", "").replace("	","");
    }
    /**
     * Spaces become underscores, and line breaks, slashes and the listed symbols are removed. For
     * example, "my file#1.png" becomes "my_file1.png". Dots are kept, so the extension survives.
     */
    public static String sanitizeFileName(String string)
    {
        return string.replace(" ", "_").replace("\r", "").replace("\n", "").replace("/", "").replace("#", "").replace("&", "").replace("$", "").replace("!", "").replace("*","").replace("<", "").replace(">","").replace("'","").replace("[", "").replace("]", "").replace("~", "").replace("`", "").replace("	","");
    }
    /**
     * Swaps each digit and ASCII letter for another one, using a fixed one-to-one table, and swaps
     * space with hyphen. Any other character is copied unchanged. For example, "a1 " becomes
     * "E8-". reverseSubstituteChars applies the inverse table, so running the two in turn gives
     * back the original text.
     */
    public static String substituteChars(String text)
    {
        char[] organicAlphabet = text.toCharArray();
        String substituted  ="";
        for(char letter : organicAlphabet) {
            char nextLetter = letter;
            if(nextLetter == '0')
                nextLetter = '9';
            else if (nextLetter == '1')
                nextLetter = '8';
            else if (nextLetter == '2')
                nextLetter = '7';
            else if (nextLetter == '3')
                nextLetter = '6';
            else if (nextLetter == '4')
                nextLetter = '0';
            else if (nextLetter == '5')
                nextLetter = '4';
            else if (nextLetter == '6')
                nextLetter = '3';
            else if (nextLetter == '7')
                nextLetter = '2';
            else if (nextLetter == '8')
                nextLetter = '1';
            else if (nextLetter == '9')
                nextLetter = '5';
            else if (nextLetter == 'a')
                nextLetter = 'E';
            else if (nextLetter == 'b')
                nextLetter = 'z';
            else if (nextLetter == 'c')
                nextLetter = 'F';
            else if (nextLetter == 'd')
                nextLetter = 'y';
            else if (nextLetter == 'e')
                nextLetter = 'G';
            else if (nextLetter == 'f')
                nextLetter = 'x';
            else if (nextLetter == 'g')
                nextLetter = 'H';
            else if (nextLetter == 'h')
                nextLetter = 'w';
            else if (nextLetter == 'i')
                nextLetter = 'I';
            else if (nextLetter == 'j')
                nextLetter = 'v';
            else if (nextLetter == 'k')
                nextLetter = 'K';
            else if (nextLetter == 'l')
                nextLetter = 'u';
            else if (nextLetter == 'm')
                nextLetter = 'J';
            else if (nextLetter == 'n')
                nextLetter = 't';
            else if (nextLetter == 'o')
                nextLetter = 'D';
            else if (nextLetter == 'p')
                nextLetter = 's';
            else if (nextLetter == 'q')
                nextLetter = 'C';
            else if (nextLetter == 'r')
                nextLetter = 'r';
            else if (nextLetter == 's')
                nextLetter = 'B';
            else if (nextLetter == 't')
                nextLetter = 'q';
            else if (nextLetter == 'u')
                nextLetter = 'A';
            else if (nextLetter == 'v')
                nextLetter = 'p';
            else if (nextLetter == 'w')
                nextLetter = 'Z';
            else if (nextLetter == 'x')
                nextLetter = 'o';
            else if (nextLetter == 'y')
                nextLetter = 'Y';
            else if (nextLetter == 'z')
                nextLetter = 'n';
            else if (nextLetter == 'A')
                nextLetter = 'L';
            else if (nextLetter == 'B')
                nextLetter = 'm';
            else if (nextLetter == 'C')
                nextLetter = 'N';
            else if (nextLetter == 'D')
                nextLetter = 'l';
            else if (nextLetter == 'E')
                nextLetter = 'M';
            else if (nextLetter == 'F')
                nextLetter = 'k';
            else if (nextLetter == 'G')
                nextLetter = 'O';
            else if (nextLetter == 'H')
                nextLetter = 'j';
            else if (nextLetter == 'I')
                nextLetter = 'Q';
            else if (nextLetter == 'J')
                nextLetter = 'i';
            else if (nextLetter == 'K')
                nextLetter = 'P';
            else if (nextLetter == 'L')
                nextLetter = 'h';
            else if (nextLetter == 'M')
                nextLetter = 'X';
            else if (nextLetter == 'N')
                nextLetter = 'g';
            else if (nextLetter == 'O')
                nextLetter = 'W';
            else if (nextLetter == 'P')
                nextLetter = 'f';
            else if (nextLetter == 'Q')
                nextLetter = 'V';
            else if (nextLetter == 'R')
                nextLetter = 'e';
            else if (nextLetter == 'S')
                nextLetter = 'U';
            else if (nextLetter == 'T')
                nextLetter = 'd';
            else if (nextLetter == 'U')
                nextLetter = 'T';
            else if (nextLetter == 'V')
                nextLetter = 'c';
            else if (nextLetter == 'W')
                nextLetter = 'S';
            else if (nextLetter == 'X')
                nextLetter = 'b';
            else if (nextLetter == 'Y')
                nextLetter = 'R';
            else if (nextLetter == 'Z')
                nextLetter = 'a';
            else if (nextLetter == ' ')
                nextLetter = '-';
            else if (nextLetter == '-')
                nextLetter = ' ';

            // Each mapped char is appended in input order, so the output has the same length as
            // the input.
            substituted += nextLetter;
        }

        return substituted;
    }
    /**
     * Like sanitizeString, but it keeps backticks and tabs.
     */
    public static String stripBrackets(String text)
    {
        return text.replace("[","(").replace("]",")").replace("~", "");
    }
    /**
     * Brackets are swapped, tilde and backtick are dropped, and angle brackets become "lt;" and
     * "gt;" before the text is URL-encoded. For example, "<a b>" turns into "lt;a bgt;" and then
     * into "lt%3Ba+bgt%3B". Spaces come out as "+".
     */
    public static String urlEncodeSafe(String text)
    {
        String encodedValue = text.replace("[","(").replace("]",")").replace("~", "").replace("`", "").replace("<","lt;").replace(">","gt;");
        try {
            encodedValue = URLEncoder.encode(encodedValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.getMessage();
        }

        return encodedValue;
    }
    /**
     * Adding 0.5 before truncating rounds positive results to the nearest pixel. For example, 3 dp
     * at density 1.5 is 4.5 + 0.5, which gives 5.
     */
    public static int dpToPx(int dp)
    {
        Resources r = PDroidApp.getAppContext().getResources();
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }

    /**
     * Only the part after the last "/" is kept as the file name. For example, "a/b/c.jpg" becomes
     * "c.jpg" under dataDirectory/path. The File is only built here, and nothing is created on
     * disk.
     */
    public static File getPublicFile(String fileName, String path)
    {
        if(fileName == null || fileName.isEmpty())
            throw new IllegalArgumentException("File name cannot be empty.");
        if(fileName.contains("/")){
            String[] parts = fileName.split("/");
            fileName = parts[parts.length-1];
        }
        File rootPath = new File(PDroidApp.dataDirectory, path);
        File file = new File(rootPath, fileName);
        return file;
    }

    /**
     * Wraps the file in a content Uri from FileProvider, with a one-time read grant, so a viewer
     * app can open it without file-path access. getUriForFile throws IllegalArgumentException for
     * a file outside the paths the provider configuration covers.
     */
    public static Intent getFileViewIntent(File file)
    {
        Uri contentUri = FileProvider.getUriForFile(PDroidApp.getAppContext(), PROVIDER_AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static String reverseSubstituteChars(String text)
    {
        char[] organicAlphabet = text.toCharArray();
        String substituted  ="";
        for(char letter : organicAlphabet) {
            char nextLetter = letter;
            // Control characters below code 32, such as newline and tab, are turned into spaces
            // before the table lookup. They are never mapped back.
            if(nextLetter < 32)
                nextLetter = ' ';
            else if (nextLetter == '9')
                nextLetter = '0';
            else if (nextLetter == '8')
                nextLetter = '1';
            else if (nextLetter == '7')
                nextLetter = '2';
            else if (nextLetter == '6')
                nextLetter = '3';
            else if (nextLetter == '0')
                nextLetter = '4';
            else if (nextLetter == '4')
                nextLetter = '5';
            else if (nextLetter == '3')
                nextLetter = '6';
            else if (nextLetter == '2')
                nextLetter = '7';
            else if (nextLetter == '1')
                nextLetter = '8';
            else if (nextLetter == '5')
                nextLetter = '9';
            else if (nextLetter == 'E')
                nextLetter = 'a';
            else if (nextLetter == 'z')
                nextLetter = 'b';
            else if (nextLetter == 'F')
                nextLetter = 'c';
            else if (nextLetter == 'y')
                nextLetter = 'd';
            else if (nextLetter == 'G')
                nextLetter = 'e';
            else if (nextLetter == 'x')
                nextLetter = 'f';
            else if (nextLetter == 'H')
                nextLetter = 'g';
            else if (nextLetter == 'w')
                nextLetter = 'h';
            else if (nextLetter == 'I')
                nextLetter = 'i';
            else if (nextLetter == 'v')
                nextLetter = 'j';
            else if (nextLetter == 'K')
                nextLetter = 'k';
            else if (nextLetter == 'u')
                nextLetter = 'l';
            else if (nextLetter == 'J')
                nextLetter = 'm';
            else if (nextLetter == 't')
                nextLetter = 'n';
            else if (nextLetter == 'D')
                nextLetter = 'o';
            else if (nextLetter == 's')
                nextLetter = 'p';
            else if (nextLetter == 'C')
                nextLetter = 'q';
            else if (nextLetter == 'r')
                nextLetter = 'r';
            else if (nextLetter == 'B')
                nextLetter = 's';
            else if (nextLetter == 'q')
                nextLetter = 't';
            else if (nextLetter == 'A')
                nextLetter = 'u';
            else if (nextLetter == 'p')
                nextLetter = 'v';
            else if (nextLetter == 'Z')
                nextLetter = 'w';
            else if (nextLetter == 'o')
                nextLetter = 'x';
            else if (nextLetter == 'Y')
                nextLetter = 'y';
            else if (nextLetter == 'n')
                nextLetter = 'z';
            else if (nextLetter == 'L')
                nextLetter = 'A';
            else if (nextLetter == 'm')
                nextLetter = 'B';
            else if (nextLetter == 'N')
                nextLetter = 'C';
            else if (nextLetter == 'l')
                nextLetter = 'D';
            else if (nextLetter == 'M')
                nextLetter = 'E';
            else if (nextLetter == 'k')
                nextLetter = 'F';
            else if (nextLetter == 'O')
                nextLetter = 'G';
            else if (nextLetter == 'j')
                nextLetter = 'H';
            else if (nextLetter == 'Q')
                nextLetter = 'I';
            else if (nextLetter == 'i')
                nextLetter = 'J';
            else if (nextLetter == 'P')
                nextLetter = 'K';
            else if (nextLetter == 'h')
                nextLetter = 'L';
            else if (nextLetter == 'X')
                nextLetter = 'M';
            else if (nextLetter == 'g')
                nextLetter = 'N';
            else if (nextLetter == 'W')
                nextLetter = 'O';
            else if (nextLetter == 'f')
                nextLetter = 'P';
            else if (nextLetter == 'V')
                nextLetter = 'Q';
            else if (nextLetter == 'e')
                nextLetter = 'R';
            else if (nextLetter == 'U')
                nextLetter = 'S';
            else if (nextLetter == 'd')
                nextLetter = 'T';
            else if (nextLetter == 'T')
                nextLetter = 'U';
            else if (nextLetter == 'c')
                nextLetter = 'V';
            else if (nextLetter == 'S')
                nextLetter = 'W';
            else if (nextLetter == 'b')
                nextLetter = 'X';
            else if (nextLetter == 'R')
                nextLetter = 'Y';
            else if (nextLetter == 'a')
                nextLetter = 'Z';
            else if (nextLetter == ' ')
                nextLetter = '-';
            else if (nextLetter == '-')
                nextLetter = ' ';

            // Output keeps the input's order and length, just as in substituteChars.
            substituted += nextLetter;
        }

        return substituted;
    }

    /**
     * Tries to decode the resource at full size. After each OutOfMemoryError it raises
     * inSampleSize by one and tries again, up to 32. It returns null only if every attempt fails.
     */
    private static Bitmap decodeBitmapScaled(Resources resources, int id)
    {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;

        final int MAX_SAMPLE_SIZE = 32;

        while(options.inSampleSize <= MAX_SAMPLE_SIZE)
        {
            try
            {
                bitmap = BitmapFactory.decodeResource(resources, id, options);
                break;
            }
            catch(OutOfMemoryError e)
            {
                e.printStackTrace();
                bitmap = null;
                options.inSampleSize++;
            }
        }

        return bitmap;
    }

    /**
     * Same formula and result as dpToPx.
     */
    public static int dpToPixels(int dp)
    {
        Resources r = PDroidApp.getAppContext().getResources();
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }
    /**
     * Picks the logo from the first TRSN2 row. The bundled default is decoded first, so it is the
     * result whenever Extra1 is not exactly six characters long.
     */
    public static Bitmap loadLogoBitmap(Context context)
    {
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.pervidiloginlogo);

        String unitType = "";
        String logoCode = "";
        String logoFileName = null;

        //get logo name, and unit type (setting in database)...
        try
        {
            DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor cursor = null;

            try
            {
                String selectQuery = "SELECT TRSN2.EXTRA1 AS Extra1, TRSN2.COMPANYN AS CompanyN FROM TRSN2";

                cursor = db.rawQuery(selectQuery, null);

                // Only the first row is read, even when the table holds several.
                if (cursor.moveToFirst()) {
                    logoCode = cursor.getString(cursor.getColumnIndex("Extra1"));
                    logoFileName = cursor.getString(cursor.getColumnIndex("CompanyN"));
                }
            }
            catch(Exception fe)
            {
                // A failed query is logged and the default logo kept. The finally block below
                // still closes the cursor, the database and the helper.
                Log.e("ERROR DYNAMIC LOGO", fe.getLocalizedMessage());
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
                if (db.isOpen())
                    db.close();
                dbHelper.close();
            }
        }
        catch(SQLiteDatabaseLockedException se)
        {
            // Catches only the locked-database case from opening the database. Other exceptions
            // thrown while opening go up to the caller.
            Log.e("ERROR OPEN DATABASE", se.getLocalizedMessage());
        }

        if(logoCode != null && logoCode.length() == 6)
        {
            // The sixth character of the six-character Extra1 picks the logo, ignoring case. S, B
            // and P each select a bundled drawable, C fetches a remote PNG, and any other letter
            // selects the default drawable.
            unitType = String.valueOf(logoCode.charAt(5));

            if(unitType.equalsIgnoreCase("S"))
                bmp = decodeBitmapScaled(context.getResources(), R.drawable.logosafetyalliance);
            else if(unitType.equalsIgnoreCase("B"))
                bmp = decodeBitmapScaled(context.getResources(), R.drawable.logobuckingham);
            else if(unitType.equalsIgnoreCase("P"))
                bmp = decodeBitmapScaled(context.getResources(), R.drawable.pervidiloginlogo);
            else if(unitType.equalsIgnoreCase("C"))
            {
                Boolean logoLoadSuccess = false;

                if(logoFileName != null)
                {
                    // Set before the download so that only an IOException, which clears it, leads
                    // to the default logo below.
                    logoLoadSuccess = true;
                    // The remote PNG is named after the CompanyN column, and AppConfig.central
                    // builds the address from it.
                    String remoteImageUrl = app.config.AppConfig.central("http://central.inspecto.example/AU/" + logoFileName + ".png");
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.ThreadPolicy callerPolicy = StrictMode.getThreadPolicy();
                    // The download runs on the calling thread, so StrictMode is opened to all
                    // operations first. The caller's policy was saved one line earlier.
                    StrictMode.setThreadPolicy(policy);

                    try {
                        URL url = new URL(remoteImageUrl);
                        URLConnection connection = url.openConnection();
                        InputStream in = connection.getInputStream();
                        bmp = BitmapFactory.decodeStream(in);
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                        logoLoadSuccess = false;
                    }
                    finally {
                        // only this download is let through: the caller's policy holds again
                        StrictMode.setThreadPolicy(callerPolicy);
                    }
                }

                /*Load default logo if all else fails.*/
                if(!logoLoadSuccess)
                    bmp = decodeBitmapScaled(context.getResources(), R.drawable.pervidiloginlogo);
            }
            else
                bmp = decodeBitmapScaled(context.getResources(), R.drawable.pervidiloginlogo);
        }
        return bmp;

    }

    /**
     * Formats the current time on the device clock in the given pattern.
     */
    public static String formatCurrentDate(String pattern)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        String currentDate = sdf.format(new Date());

        return currentDate;
    }
    /**
     * The numbering follows Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday. Any number
     * outside 2-7, including 1, gives "Sunday".
     */
    public static String getDayName(int dayNumber)
    {
        String nameOfTheDay = "Sunday";
        switch(dayNumber) {
            case 2:
                nameOfTheDay = "Monday";
                break;
            case 3:
                nameOfTheDay = "Tuesday";
                break;
            case 4:
                nameOfTheDay = "Wednesday";
                break;
            case 5:
                nameOfTheDay = "Thursday";
                break;
            case 6:
                nameOfTheDay = "Friday";
                break;
            case 7:
                nameOfTheDay = "Saturday";
                break;
            default:
                break;
        }

        return nameOfTheDay;
    }
    /**
     * Returns "0.00" if the package cannot be found. The result is logged at info level on every
     * call.
     */
    public static String getAppVersionName(){
        String version = "0.00";

        try {
            PackageInfo pInfo = PDroidApp.getAppContext().getPackageManager().getPackageInfo(PDroidApp.getAppContext().getPackageName(),0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        Log.i("VersionCode", version);
        return version;
    }
    public static String getAppName()
    {
        return "Inspecto";
    }
    /**
     * The order comes from the database on every call, so callers that format many dates pay for
     * one query each.
     */
    public static String getDateFormatPattern(){
        String dateFormatPattern = "dd/MM/yyyy";

        if(getDateOrder() == DateOrder.MonthDay)
            dateFormatPattern = "MM/dd/yyyy";

        return dateFormatPattern;
    }

    /*
    Reads the unit's EXTRA1 setting and uses its
    first character to decide whether to use
    dd/MM/yyyy or MM/dd/yyyy as the date display.
    */

    public static DateOrder getDateOrder(){

        DateOrder dateOrder = DateOrder.DayMonth;

        String unitType = getUnitExtra1();

        // Only "m" or "M" gives MonthDay. getUnitExtra1 returns "M" when the setting is empty or
        // no row matches, so a device with no setting also uses month-first dates. Any other first
        // character gives DayMonth.
        if(unitType.equalsIgnoreCase("m"))
            dateOrder = DateOrder.MonthDay;

        return dateOrder;
    }

    private static String getUnitExtra1()
    {
        String extra1 = "";
        // The device key is trimmed and lowercased, and the query lowercases UNIT, so the match
        // ignores case and surrounding spaces.
        String deviceKey = PDroidApp.getDeviceKey().trim().toLowerCase();

        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = null;

        try
        {
            String selectQuery = "SELECT TRSN2.EXTRA1 AS Extra1 FROM TRSN2 " +
                    "WHERE LOWER(UNIT) = ?";
            // The key is passed as a bound argument, not joined into the SQL text.
            cursor = db.rawQuery(selectQuery, new String[]{deviceKey});
            if (cursor.moveToFirst())
                extra1  = cursor.getString(cursor.getColumnIndex("Extra1"));
        }
        finally
        {
            // The finally block releases the cursor, the database and the helper even when the
            // query throws. The exception itself still reaches the caller, since nothing here
            // catches it.
            if(cursor != null)
                cursor.close();

            if (db.isOpen())
                db.close();

            if(dbHelper != null)
                dbHelper.close();
        }

        // Only the first character is kept. An empty value becomes "M", which getDateOrder reads
        // as month-first.
        if(extra1.length() >= 1)
            extra1 = String.valueOf(extra1.charAt(0));
        else
            extra1 = "M";

        return extra1;
    }

    /**
     * The screen is passed between activities as its ordinal, so reordering or inserting constants
     * changes which screen an intent that already holds an ordinal refers to.
     */
    public enum Screen {
        AssetView,
        AssetEdit,
        AssetInfo,
        Landing,
        Repair,
        RepairDetail,
        Signature,
        Photo;

        /**
         * The enum's fully qualified class name serves as the extra key, which keeps it apart from
         * other extras.
         */
        private static final String EXTRA_KEY = Screen.class.getName();

        public static Screen getScreenFromIntent(Intent intent) {
            // An intent without the extra throws IllegalStateException instead of falling back to
            // a default screen. A stored ordinal outside the current constants makes the array
            // lookup throw ArrayIndexOutOfBoundsException.
            if (!intent.hasExtra(EXTRA_KEY)) {
                throw new IllegalStateException();
            }
            return values()[intent.getIntExtra(EXTRA_KEY, -1)];
        }

        public void putScreenInIntent(Intent intent) {
            // Stores the ordinal, which getScreenFromIntent turns back into the constant with
            // values().
            intent.putExtra(EXTRA_KEY, ordinal());
        }
    }

    /**
     * MonthDay means month first in slash dates, and DayMonth means day first. getDateOrder picks
     * one of them from the database setting.
     */
    public enum DateOrder  {MonthDay, DayMonth}
    /**
     * Selects the symbol set that generateRandomCode draws from.
     */
    public enum CodeType  {Letter, Number, Combo}
    public enum NetworkType { WIFI, MOBILE, UNKNOWN }

}
