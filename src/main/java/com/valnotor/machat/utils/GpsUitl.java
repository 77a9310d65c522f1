/*
 * Reports whether location can come from either the GPS or the network provider, so true does not
 * mean GPS itself is on.
 */
package com.valnotor.machat.utils;

import android.content.Context;
import android.location.LocationManager;

public class GpsUitl {

    /** GPS 或网络定位是否打开 */
    public static boolean isOPen(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
