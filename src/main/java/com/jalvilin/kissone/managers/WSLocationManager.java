/*
 * Runs in two steps. startLocation checks the fine and coarse location permissions; if either is
 * missing, it asks the activity for both and stops, and only when both are held does it call
 * didStartLocation. didStartLocation picks the best enabled provider for fine accuracy at low
 * power and registers a listener for updates. Each fix is stored in lat and lon and forwarded with
 * isReal set to true. stopGetLocation unregisters the listener, after which didStartLocation is
 * needed again.
 */
package com.jalvilin.kissone.managers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for location permission and registers a LocationListener with the best enabled provider; it
 * passes latitude and longitude to listener.
 */
public class WSLocationManager {

    public interface WSLocationManagerListener{
        void onLocationChange(double lat, double lon, boolean isReal);
    }

    private LocationManager locationManager;
    /**
     * Request code passed to requestPermissions, so the activity's permission result callback can
     * recognise this request.
     */
    public static final int PERMISSION_REQ_ID = 50;
    public static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private String provider;
    private Location location;
    private LocationListener locationListener;
    public WSLocationManagerListener listener;
    private String contextService = Context.LOCATION_SERVICE;

    private double lat;
    private double lon;

    public void startLocation(Context context) {
        // The && stops at the first missing permission, so at most one request is made per call,
        // and that request asks for both permissions.
        if (checkSelfPermission(context, REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(context, REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID)) {
            didStartLocation(context);
        }
    }

    private boolean checkSelfPermission(Context context, String permission, int requestCode) {
        // The context must be an Activity; otherwise the cast throws ClassCastException.
        Activity activity = (Activity) context;
        if (ContextCompat.checkSelfPermission(context, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    REQUESTED_PERMISSIONS,
                    requestCode);
            return false;
        }

        return true;
    }

    /**
     * 需要位置权限
     */
    public void didStartLocation(Context context) {

        locationManager = (LocationManager) context.getSystemService(contextService);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // 获取最佳服务对象
        provider = locationManager.getBestProvider(criteria, true);

        // Either permission is enough here, while startLocation demands both.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            if (provider != null) {
                locationListener = new LocationListener() {
                /*
                监视地理位置变化
                 */
                    @Override
                    public void onLocationChanged(Location location) {
                        didGetLocation(location, true);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                };
                // minTime is 60 * 1000 = 60000 ms and minDistance is 100 metres, as
                // LocationManager defines these arguments.
                locationManager.requestLocationUpdates(provider, 60 * 1000, 100, locationListener);
            }
        }
    }

    private void didGetLocation(Location location, boolean isReal) {
        lat = location.getLatitude();
        lon = location.getLongitude();
        Log.d("android_lat", String.valueOf(lat));
        Log.d("android_lon", String.valueOf(lon));

        if (listener != null){
            listener.onLocationChange(lat, lon, isReal);
        }
    }

    /**
     * The context argument is not read; calling this before didStartLocation does nothing.
     */
    public void stopGetLocation(Context context) {
        if (locationManager != null) {
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
            locationListener = null;
            locationManager = null;
        }
    }
}
