/*
 * Obtains one location fix from the network and GPS providers, or reports a timeout if none
 * arrives in time. The constructor registers a single LocationUpdateListener with both providers
 * and schedules a TimerTask. Whichever comes first, a fix or the timer, calls the callback and
 * then stopTracking, which unregisters the listener, clears the callback field and cancels the
 * timer. The running flag is the shared state that decides between these two paths. A static check
 * reports whether the session's field setup asks for latitude and longitude capture.
 */
package app.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import app.asset.PAliasList;

import com.bratenix.init.PDroidApp;

import java.util.Timer;
import java.util.TimerTask;

public class GpsTracker {

    private LocationManager locationManager;
    private LocationUpdateListener locationListener;
    /**
     * True from the end of the constructor until stopUpdates; the timer task reads it to tell
     * whether a fix has already ended tracking.
     */
    private boolean running = false;
    private LocationCallback callback;
    /**
     * Set to null by cancelTimer, so any later use must check for null first.
     */
    public Timer timer = new Timer();
    /**
     * Both stay 0 until a fix arrives and keep the last fix after that.
     */
    private double latitude = 0,longitude = 0;
    private boolean ready = false;

    @SuppressLint("MissingPermission")
    public GpsTracker(final Activity context, final LocationCallback callback, long timerms) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationUpdateListener();
        this.callback = callback;
        // A minimum time and distance of 0 request updates as soon as the provider has them; both
        // providers feed the same listener, so the first fix from either one wins.
        locationManager.requestLocationUpdates("network", 0, 0, locationListener);
        locationManager.requestLocationUpdates("gps", 0, 0, locationListener);
        locationManager.addGpsStatusListener(new GpsStatusListener());
        running = true;
        // Gives up after timerms if no location has arrived yet
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (running) {
                    if (callback != null) {
                        callback.onTimeout();
                    }
                    stopTracking();
                } else {
                    cancelTimer();
                }
            }
        }, timerms);
    }

    /**
     * Returns true only when the Lat field on the All screen matches label y with a category
     * starting with lat, and the Long field also matches label y with a category starting with
     * long. Categories are compared in lower case, and every other combination returns false.
     */
    public static boolean isLatLongConfigured(){
        PAliasList session=PDroidApp.getSessionManager();
        if(session.findByScreenAndField("All","Lat").matchesLabel("y")) {
            if (session.findByScreenAndField("All", "Lat").getCategory().toLowerCase().startsWith("lat")) {
                if (session.findByScreenAndField("All", "Long").matchesLabel("y")) {
                    if (session.findByScreenAndField("All", "Long").getCategory().toLowerCase().startsWith("long")){
                        return true;
                    }
                    else {
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }
    public class LocationUpdateListener implements LocationListener {
        private LocationUpdateListener() {
        }

        @Override
        public void onLocationChanged(Location location) {
            // A null location is ignored, and tracking continues until a real fix or the timeout.
            if (location != null) {
                try {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                } catch (NullPointerException e) {
                    latitude = 0.0;
                    longitude = 0.0;
                }
                if (callback != null) {
                    callback.onLocation(latitude, longitude);
                }
                // Tracking ends after the first fix, so the caller gets at most one location.
                stopTracking();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            String showStatus = null;
            showStatus = "-->" + status;
        }

    }
    private void stopUpdates() {
        running = false;
        locationManager.removeUpdates(locationListener);
        // Clearing the field stops any later listener event from reaching the caller.
        callback = null;
    }

    private void stopTracking() {
        stopUpdates();
        cancelTimer();
    }

    /**
     * The null check makes a second call do nothing, whether it comes from the timer task or from
     * a fix.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Boolean getReady() {
        return ready;
    }

    public boolean isRunning() {
        return running;
    }

    public interface LocationCallback {
        void onLocation(double latitude, double longitude);
        void onTimeout();
    }
    /**
     * Logs first fix, satellite status and stop events; other GPS status events are ignored.
     */
    public class GpsStatusListener implements GpsStatus.Listener { public void onGpsStatusChanged(int event) {switch (event) {
        case GpsStatus.GPS_EVENT_FIRST_FIX: Log.e("GPS STATUS: ", "FIRTS FIX"); break;
        case GpsStatus.GPS_EVENT_SATELLITE_STATUS: Log.e("GPS STATUS: ", "SATELLITE STATUS"); break;
        case GpsStatus.GPS_EVENT_STOPPED: Log.e("GPS STATUS: ", "STOP"); break;
          }
        }
    }
}
