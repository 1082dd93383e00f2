/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.CameraPosition (Play services can't
 * be had here): the point at the centre of the map and the zoom level (0 shows the whole earth
 * 256 dp wide; each level doubles it).
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
