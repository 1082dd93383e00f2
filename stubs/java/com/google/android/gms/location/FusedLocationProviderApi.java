/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi (Play
 * services can't be had here). It hands on what Android's LocationManager has: the newest last
 * known location of the enabled providers, and the updates of the provider that best fits the
 * request's priority. LocationManager's SecurityException (no location permission) reaches the
 * caller, as with Play services.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

    private final Map<LocationListener, ProviderListener> mListeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * The newest last known location of the enabled providers, or null when none has one.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = getLocationManager(client);
        Location last = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    /**
     * The listener gets the updates on the calling thread's looper; a listener already registered
     * is moved to the new request.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager locationManager = getLocationManager(client);
        Criteria criteria = new Criteria();
        switch (request.getPriority()) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                break;
            case LocationRequest.PRIORITY_LOW_POWER:
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                break;
            default:
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
                break;
        }
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null) {
            return;
        }
        removeLocationUpdates(client, listener);
        ProviderListener providerListener = new ProviderListener(listener, request.getFastestInterval());
        locationManager.requestLocationUpdates(provider, request.getInterval(), 0, providerListener);
        synchronized (mListeners) {
            mListeners.put(listener, providerListener);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        ProviderListener providerListener;
        synchronized (mListeners) {
            providerListener = mListeners.remove(listener);
        }
        if (providerListener != null) {
            getLocationManager(client).removeUpdates(providerListener);
        }
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Hands a provider's updates on to a listener, at most one per fastest interval.
     */
    private static class ProviderListener implements android.location.LocationListener {
        private final LocationListener mListener;
        private final long mFastestInterval;
        private long mLastUpdate = -1;

        ProviderListener(LocationListener listener, long fastestInterval) {
            mListener = listener;
            mFastestInterval = fastestInterval;
        }

        @Override
        public void onLocationChanged(Location location) {
            long now = SystemClock.elapsedRealtime();
            if (mLastUpdate >= 0 && now - mLastUpdate < mFastestInterval) {
                return;
            }
            mLastUpdate = now;
            mListener.onLocationChanged(location);
        }
    }
}
