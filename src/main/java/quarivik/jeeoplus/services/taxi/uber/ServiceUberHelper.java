package quarivik.jeeoplus.services.taxi.uber;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.utils.ParcelableNameValuePair;
import quarivik.jeeoplus.services.JeeOPlusServicesStore;

/**
 * Uber sign-in data and bookings as the services store keeps them, and the parts of Uber's
 * responses the screens show. The sign-in is stored as one JSON object; each open booking as the
 * last status response for its request id.
 */
public abstract class ServiceUberHelper {

    /**
     * Seconds a request waits for its response.
     */
    public static final int WAIT_TIMEOUT = 60;

    static final String URL_API = "https://api.uber.com/v1/";
    static final String URL_LOGIN = "https://login.uber.com/oauth/v2/";

    /**
     * The client's Uber application keys, as manifest meta-data like the app's other API keys.
     */
    static final String META_CLIENT_ID = "UBER_CLIENT_ID";
    static final String META_CLIENT_SECRET = "UBER_CLIENT_SECRET";
    static final String META_REDIRECT_URI = "UBER_REDIRECT_URI";

    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_IN = "expires_in";
    private static final String KEY_LAST_AUTHENTICATED = "last_authenticated";

    /**
     * Reads the stored sign-in; without one the fields are cleared.
     */
    public static void loadAuthorizationDataFromDatabase(AuthorizationData authorizationData) {
        clearAuthorizationData(authorizationData);

        String data = JeeOPlusServicesStore.getInstance().loadUberAuthorizationData();
        if (data == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            authorizationData.mAccessToken = getString(jsonObject, KEY_ACCESS_TOKEN);
            authorizationData.mRefreshToken = getString(jsonObject, KEY_REFRESH_TOKEN);
            authorizationData.mTokenExpirationDurationInSec = jsonObject.optLong(KEY_EXPIRES_IN);
            authorizationData.mLastAuthenticatedTimeInSec = jsonObject.optLong(KEY_LAST_AUTHENTICATED);
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Takes the tokens from an OAuth token response, with now as their time of issue, and stores
     * them. Returns false when the response holds no access token.
     */
    static boolean storeAuthorizationData(String response, AuthorizationData authorizationData) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String accessToken = getString(jsonObject, KEY_ACCESS_TOKEN);
            if (accessToken == null || accessToken.isEmpty()) {
                return false;
            }

            authorizationData.mAccessToken = accessToken;
            String refreshToken = getString(jsonObject, KEY_REFRESH_TOKEN);
            if (refreshToken != null) {
                authorizationData.mRefreshToken = refreshToken;
            }
            authorizationData.mTokenExpirationDurationInSec = jsonObject.optLong(KEY_EXPIRES_IN);
            authorizationData.mLastAuthenticatedTimeInSec = System.currentTimeMillis() / 1000;

            JSONObject data = new JSONObject();
            data.put(KEY_ACCESS_TOKEN, authorizationData.mAccessToken);
            data.put(KEY_REFRESH_TOKEN, authorizationData.mRefreshToken);
            data.put(KEY_EXPIRES_IN, authorizationData.mTokenExpirationDurationInSec);
            data.put(KEY_LAST_AUTHENTICATED, authorizationData.mLastAuthenticatedTimeInSec);
            JeeOPlusServicesStore.getInstance().saveUberAuthorizationData(data.toString());
            return true;
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
        return false;
    }

    /**
     * True once the access token's lifetime has passed since it was issued.
     */
    public static boolean isAuthorizationTokenRefreshRequired(AuthorizationData authorizationData) {
        long nowInSec = System.currentTimeMillis() / 1000;
        return nowInSec >= authorizationData.mLastAuthenticatedTimeInSec + authorizationData.mTokenExpirationDurationInSec;
    }

    /**
     * Forgets the sign-in, here and in the store.
     */
    public static void resetAuthorization(AuthorizationData authorizationData) {
        clearAuthorizationData(authorizationData);
        JeeOPlusServicesStore.getInstance().deleteUberAuthorizationData();
    }

    public static ParcelableNameValuePair getAuthorizationBearerHeader(AuthorizationData authorizationData) {
        return new ParcelableNameValuePair("Authorization", "Bearer " + authorizationData.mAccessToken);
    }

    /**
     * The value of key in an error response, at its top level or in its first "errors" entry;
     * null when the response has none or is not JSON.
     */
    public static String getErrorString(String response, String key) {
        if (response == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            String value = getString(jsonObject, key);
            if (value == null) {
                JSONArray errors = jsonObject.optJSONArray("errors");
                if (errors != null && errors.length() > 0 && errors.optJSONObject(0) != null) {
                    value = getString(errors.optJSONObject(0), key);
                }
            }
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The text shown for a booking status of Uber's API; an unknown status is shown as it is.
     */
    public static String getStatusDescription(String status) {
        if (status == null) {
            return null;
        }

        int resId;
        switch (status) {
            case "processing":
                resId = R.string.uber_status_processing;
                break;
            case "no_drivers_available":
                resId = R.string.uber_status_no_drivers_available;
                break;
            case "accepted":
                resId = R.string.uber_status_accepted;
                break;
            case "arriving":
                resId = R.string.uber_status_arriving;
                break;
            case "in_progress":
                resId = R.string.uber_status_in_progress;
                break;
            case "driver_canceled":
                resId = R.string.uber_status_driver_canceled;
                break;
            case "rider_canceled":
                resId = R.string.uber_status_rider_canceled;
                break;
            case "completed":
                resId = R.string.uber_status_completed;
                break;
            default:
                return status;
        }
        return JeeOPlusApplication.getInstance().getString(resId);
    }

    /**
     * Replaces the list with the stored open bookings.
     */
    public static void loadBookingStatusDataFromDatabase(ArrayList<BookingStatusData> bookingStatusDataList) {
        bookingStatusDataList.clear();

        ArrayList<ParcelableNameValuePair> bookings = JeeOPlusServicesStore.getInstance().loadUberBookingStatusData();
        for (ParcelableNameValuePair booking : bookings) {
            BookingStatusData bookingStatusData = new BookingStatusData();
            if (setBookingStatusData(booking.getValue(), bookingStatusData)) {
                bookingStatusDataList.add(bookingStatusData);
            }
        }
    }

    /**
     * Applies a booking status response to the booking with its request id, adding the booking
     * when the list does not hold it. An open booking is stored; one that has ended (completed,
     * cancelled or without drivers) is removed from the store but stays in the list, so the
     * screen still shows its last status.
     */
    public static void processBookingStatus(String response, ArrayList<BookingStatusData> bookingStatusDataList) {
        BookingStatusData newData = new BookingStatusData();
        if (!setBookingStatusData(response, newData)) {
            return;
        }

        BookingStatusData bookingStatusData = null;
        for (BookingStatusData data : bookingStatusDataList) {
            if (newData.mRequestId.equals(data.mRequestId)) {
                bookingStatusData = data;
                break;
            }
        }
        if (bookingStatusData == null) {
            bookingStatusDataList.add(0, newData);
        } else {
            setBookingStatusData(response, bookingStatusData);
        }

        if (isBookingEnded(newData.mStatus)) {
            JeeOPlusServicesStore.getInstance().deleteUberBookingStatusData(newData.mRequestId);
        } else {
            JeeOPlusServicesStore.getInstance().saveUberBookingStatusData(newData.mRequestId, response);
        }
    }

    static boolean isBookingEnded(String status) {
        return "completed".equals(status) || "rider_canceled".equals(status)
                || "driver_canceled".equals(status) || "no_drivers_available".equals(status);
    }

    static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = (ai.metaData != null) ? ai.metaData.get(name) : null;
            return (value != null) ? value.toString() : null;
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
        return null;
    }

    /**
     * Fills the booking from a status response (request_id, status, eta, surge_multiplier,
     * vehicle, driver, location, pickup). Images are left for the screens to fetch. Returns false
     * for a response without request id.
     */
    private static boolean setBookingStatusData(String response, BookingStatusData bookingStatusData) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String requestId = getString(jsonObject, "request_id");
            if (requestId == null) {
                return false;
            }

            bookingStatusData.mRequestId = requestId;
            bookingStatusData.mStatus = getString(jsonObject, "status");
            bookingStatusData.mETAInMts = getString(jsonObject, "eta");
            bookingStatusData.mSurgeFactor = getString(jsonObject, "surge_multiplier");

            JSONObject vehicle = jsonObject.optJSONObject("vehicle");
            if (vehicle != null) {
                bookingStatusData.mVehicleMake = getString(vehicle, "make");
                bookingStatusData.mVehicleModel = getString(vehicle, "model");
                bookingStatusData.mVehicleNumberPlate = getString(vehicle, "license_plate");
                bookingStatusData.mVehiclePictureUrl = getString(vehicle, "picture_url");
            }

            JSONObject driver = jsonObject.optJSONObject("driver");
            if (driver != null) {
                bookingStatusData.mDriverName = getString(driver, "name");
                bookingStatusData.mDriverRating = getString(driver, "rating");
                bookingStatusData.mDriverPhoneNumber = getString(driver, "phone_number");
                bookingStatusData.mDriverPictureUrl = getString(driver, "picture_url");
            }

            JSONObject location = jsonObject.optJSONObject("location");
            if (location != null) {
                bookingStatusData.mVehicleLatitude = getString(location, "latitude");
                bookingStatusData.mVehicleLongitude = getString(location, "longitude");
                bookingStatusData.mVehicleBearing = getString(location, "bearing");
            }

            JSONObject pickup = jsonObject.optJSONObject("pickup");
            if (pickup != null) {
                bookingStatusData.mPickupLatitude = getString(pickup, "latitude");
                bookingStatusData.mPickupLongitude = getString(pickup, "longitude");
            }
            return true;
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
        return false;
    }

    private static void clearAuthorizationData(AuthorizationData authorizationData) {
        authorizationData.mAccessToken = null;
        authorizationData.mRefreshToken = null;
        authorizationData.mLastAuthenticatedTimeInSec = 0;
        authorizationData.mTokenExpirationDurationInSec = 0;
    }

    /**
     * The value as text, or null when the key is missing or JSON null.
     */
    private static String getString(JSONObject jsonObject, String key) {
        return (jsonObject.has(key) && !jsonObject.isNull(key)) ? jsonObject.optString(key) : null;
    }
}
