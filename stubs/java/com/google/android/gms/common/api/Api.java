/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api (Play services can't be
 * had here): names an API that a GoogleApiClient is built for, e.g. LocationServices.API.
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
