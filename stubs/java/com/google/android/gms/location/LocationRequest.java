/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (Play services
 * can't be had here): how often and how accurately FusedLocationProviderApi should report locations.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;

    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long mInterval = 60 * 60 * 1000;
    private long mFastestInterval = mInterval / 6;

    /**
     * Milliseconds between the updates the providers are asked for.
     */
    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    /**
     * The shortest time, in milliseconds, between two updates handed to the listener; updates that
     * come sooner are dropped.
     */
    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    public long getFastestInterval() {
        return mFastestInterval;
    }

    public int getPriority() {
        return mPriority;
    }
}
