/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationListener (Play
 * services can't be had here): receives the locations requested through FusedLocationProviderApi.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
