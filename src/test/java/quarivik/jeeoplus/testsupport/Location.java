package quarivik.jeeoplus.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.LocationManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's location: switched on with a fix at a place and the geocoder's address for it, or
 * off. A test that uses it names {@link Geocoder} in its {@code @Config(shadows = ...)}.
 */
public final class Location {

    private static List<Address> sAddresses = Collections.emptyList();

    /** The platform geocoder, answering with the address of the place set by {@link #at}. */
    @Implements(android.location.Geocoder.class)
    public static class Geocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return sAddresses;
        }
    }

    private Location() {
    }

    /**
     * Location on (GPS and network), the phone at the point (its last fix, and an update to the
     * listeners of both providers), geocoded as locality / sublocality / street.
     */
    public static void at(double latitude, double longitude, String locality, String subLocality, String street) {
        LocationManager manager = manager();
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Address address = new Address(Locale.US);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setThoroughfare(street);
        address.setSubLocality(subLocality);
        address.setLocality(locality);
        address.setCountryCode("IN");
        address.setAddressLine(0, street + ", " + subLocality);
        address.setAddressLine(1, locality);
        sAddresses = Collections.singletonList(address);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(manager).simulateLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    /** Location switched off on the phone. */
    public static void off() {
        LocationManager manager = manager();
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(manager).setLocationEnabled(false);
    }

    private static LocationManager manager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }
}
