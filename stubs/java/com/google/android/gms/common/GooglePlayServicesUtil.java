/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (Play
 * services can't be had here). The services the app uses are the stand-ins of this source tree,
 * built into the app, so they are always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * ConnectionResult.SUCCESS: the stand-in services come with the app.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
