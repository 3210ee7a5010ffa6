/*
 * Reads the device position once at construction. getLocation checks location permission and which
 * providers are on. It registers this object for network updates and, only if that gave no fix,
 * for GPS updates, and stores the last known fix. The listener callbacks are empty, so
 * lastLocation, latitude and longitude change only when getLocation runs again. Registrations stay
 * active until stopUsingGPS removes them. Though it extends Service, it is built with a plain
 * constructor around a caller's Context.
 */
package calsavia.com.chungyo_android.GlobalUtils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class GPSTracker extends Service implements LocationListener {
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    /**
     * Limits passed to requestLocationUpdates: at most one update per 60000 ms, and only after 10
     * m of movement.
     */
    private static final long MIN_TIME_BW_UPDATES = 60000;
    public boolean gpsEnabled = false;
    protected LocationManager locationManager;
    public boolean locationEnabled = false;
    public Location lastLocation;
    public double latitude;
    public double longitude;
    private final Context mContext;
    public boolean networkEnabled = false;

    /**
     * Left empty: incoming updates are dropped, so position fields come only from
     * getLastKnownLocation inside getLocation.
     */
    public void onLocationChanged(Location location) {
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle bundle) {
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public GPSTracker(Context context) {
        // mContext must be assigned before getLocation, which uses it for the system service and
        // both permission checks.
        this.mContext = context;
        getLocation();
    }

    public Location getLocation() {
        try {
            this.locationManager = (LocationManager) this.mContext.getSystemService("location");
            this.gpsEnabled = this.locationManager.isProviderEnabled("gps");
            this.networkEnabled = this.locationManager.isProviderEnabled("network");
            // Either fine or coarse permission is enough; checkSelfPermission returns 0 when
            // granted. With neither, the method returns null and leaves locationEnabled and
            // lastLocation as they were.
            if (ContextCompat.checkSelfPermission(this.mContext, "android.permission.ACCESS_FINE_LOCATION") == 0 || ContextCompat.checkSelfPermission(this.mContext, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                if (this.gpsEnabled || this.networkEnabled) {
                    // This class only ever sets locationEnabled to true, so canGetLocation keeps
                    // reporting true even if a later call finds both providers off.
                    this.locationEnabled = true;
                    if (this.networkEnabled) {
                        this.locationManager.requestLocationUpdates("network", MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        Log.d("Network", "Network");
                        if (this.locationManager != null) {
                            // getLastKnownLocation returns null when the provider has no cached
                            // fix. Latitude and longitude then keep their previous values, 0.0 on
                            // first use.
                            this.lastLocation = this.locationManager.getLastKnownLocation("network");
                            if (this.lastLocation != null) {
                                this.latitude = this.lastLocation.getLatitude();
                                this.longitude = this.lastLocation.getLongitude();
                            }
                        }
                    }
                    // Fall back to GPS only when the network gave no location
                    if (this.gpsEnabled && this.lastLocation == null) {
                        this.locationManager.requestLocationUpdates("gps", MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        Log.d("GPS Enabled", "GPS Enabled");
                        if (this.locationManager != null) {
                            this.lastLocation = this.locationManager.getLastKnownLocation("gps");
                            if (this.lastLocation != null) {
                                this.latitude = this.lastLocation.getLatitude();
                                this.longitude = this.lastLocation.getLongitude();
                            }
                        }
                    }
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            // Any exception, such as a SecurityException from the provider calls, is printed and
            // whatever lastLocation holds is returned, possibly null.
            e.printStackTrace();
        }
        return this.lastLocation;
    }

    public void stopUsingGPS() {
        // Permission and a LocationManager are both required. Otherwise the call does nothing and
        // any earlier registrations stay in place.
        if ((ContextCompat.checkSelfPermission(this.mContext, "android.permission.ACCESS_FINE_LOCATION") == 0 || ContextCompat.checkSelfPermission(this.mContext, "android.permission.ACCESS_COARSE_LOCATION") == 0) && this.locationManager != null) {
            this.locationManager.removeUpdates(this);
        }
    }

    public boolean canGetLocation() {
        // True once any call to getLocation has found permission and at least one enabled
        // provider.
        return this.locationEnabled;
    }

    public double getLatitude() {
        // Re-reads from the stored fix. With no fix, it returns the last stored value, which is
        // 0.0 if none was ever found.
        if (this.lastLocation != null) {
            this.latitude = this.lastLocation.getLatitude();
        }
        return this.latitude;
    }

    public double getLongitude() {
        if (this.lastLocation != null) {
            this.longitude = this.lastLocation.getLongitude();
        }
        return this.longitude;
    }
}
