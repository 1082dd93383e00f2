/*
 * Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (Play services can't be had
 * here): the map's controls. The compass shows only on a rotated or tilted map, which this
 * stand-in never has.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mCompassEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return mCompassEnabled;
    }
}
