// Stand-in for the AMap location SDK (com.amap.api.location): locates through the platform's
// LocationManager (last known fix, then updates) and names the place through the platform Geocoder.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public class AMapLocationClient {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(toAMapLocation(location));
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

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        started = true;
        final Location last = lastKnown();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (last != null) {
                    deliver(toAMapLocation(last));
                } else {
                    AMapLocation failed = new AMapLocation(LocationManager.GPS_PROVIDER);
                    failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
                    failed.setErrorInfo("no location fix");
                    deliver(failed);
                    requestUpdates();
                }
                if (last != null && !option.isOnceLocation()) {
                    requestUpdates();
                }
            }
        });
    }

    public void stopLocation() {
        started = false;
        LocationManager lm = locationManager();
        if (lm != null) {
            lm.removeUpdates(updates);
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliver(AMapLocation location) {
        if (!started || listener == null) {
            return;
        }
        if (option.isOnceLocation() && location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
            stopLocation();
            started = false;
            AMapLocationListener l = listener;
            l.onLocationChanged(location);
            return;
        }
        listener.onLocationChanged(location);
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private Location lastKnown() {
        LocationManager lm = locationManager();
        if (lm == null) {
            return null;
        }
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER}) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // provider absent or not allowed
            }
        }
        return best;
    }

    private void requestUpdates() {
        LocationManager lm = locationManager();
        if (lm == null || !started) {
            return;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // The interval is fixed at one second and the client option is not consulted,
                // whereas AMap's own client spaces repeated fixes by the interval set on its
                // AMapLocationClientOption.
                lm.requestLocationUpdates(provider, 1000L, 0f, updates, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // provider absent or not allowed
            }
        }
    }

    private AMapLocation toAMapLocation(Location location) {
        AMapLocation loc = new AMapLocation(location);
        try {
            List<Address> found = new Geocoder(context, Locale.CHINA)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (found != null && !found.isEmpty()) {
                Address a = found.get(0);
                loc.setCountry(nn(a.getCountryName()));
                loc.setProvince(nn(a.getAdminArea()));
                loc.setCity(nn(a.getLocality()));
                loc.setDistrict(nn(a.getSubLocality()));
                loc.setStreet(nn(a.getThoroughfare()));
                loc.setStreetNum(nn(a.getSubThoroughfare()));
                loc.setAddress(a.getMaxAddressLineIndex() >= 0 ? nn(a.getAddressLine(0))
                        : loc.getProvince() + loc.getCity() + loc.getDistrict() + loc.getStreet() + loc.getStreetNum());
            }
        } catch (Exception e) {
            // no geocoder: the fix keeps its coordinates only
        }
        return loc;
    }

    private static String nn(String s) {
        return s == null ? "" : s;
    }
}
