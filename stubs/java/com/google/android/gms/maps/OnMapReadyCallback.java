/*
 * Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback (Play services can't be
 * had here): gets the map of MapFragment or SupportMapFragment.getMapAsync.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
