// Stand-in for the AMap location SDK (com.amap.api.location): the listener a location fix is handed to.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
