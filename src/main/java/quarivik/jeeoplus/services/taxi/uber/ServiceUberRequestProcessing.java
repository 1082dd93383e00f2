package quarivik.jeeoplus.services.taxi.uber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.core.utils.ParcelableNameValuePair;
import quarivik.jeeoplus.services.JeeOPlusServicesStore;

/**
 * The Uber requests of an Uber screen (ServiceUberActivity, or ServiceUberFragment in a chat):
 * OAuth token, refresh and revoke, ride request, status and cancel. Each method sends its request
 * through JeeOPlusHttpRequestService and waits, on the caller's worker thread, up to WAIT_TIMEOUT
 * seconds for the response that the registered receiver hands over. setDataAvailable ends a wait
 * early, as the pages do when they pause. Methods returning boolean return true on error.
 */
public class ServiceUberRequestProcessing {

    // Request codes of these requests; the booking pages use 8 to 11.
    private static final int REQUEST_AUTHORIZATION_TOKEN = 30;
    private static final int REQUEST_REFRESH_TOKEN = 31;
    private static final int REQUEST_REVOKE = 32;
    private static final int REQUEST_CREATE_BOOKING = 33;
    private static final int REQUEST_BOOKING_STATUS = 34;
    private static final int REQUEST_CANCEL_BOOKING = 35;

    /**
     * Booking status results: 1 error, 2 no open booking, 3 done (bookings open, or booked).
     */
    private static final byte STATUS_ERROR = 1;
    private static final byte STATUS_NO_BOOKING = 2;
    private static final byte STATUS_OK = 3;

    private final JeeOPlusActivity mActivity;
    private final ServiceUberData mServiceUberData;
    private final ReentrantLock mLock = new ReentrantLock();
    private final Condition mDataAvailableCondition = mLock.newCondition();
    private final HttpRequestReceiver mHttpRequestReceiver = new HttpRequestReceiver();

    // The response of the request being waited for, guarded by mLock
    private int mWaitingRequestCode = -1;
    private boolean mIsResponseReceived;
    private boolean mIsError;
    private int mResponseCode;
    private String mResponse;
    private boolean mIsWaitEnded;

    private boolean mIsSurgeConfirmationReceived;
    private String mSurgeConfirmationCode;

    private class HttpRequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int code = intent.getIntExtra(JeeOPlusHttpRequestService.REQUEST_CODE, -1);
            try {
                mLock.lock();
                if (code != mWaitingRequestCode) {
                    return;
                }
                mIsError = intent.getBooleanExtra(JeeOPlusHttpRequestService.ERROR_KEY_NAME, false);
                mResponseCode = intent.getIntExtra(JeeOPlusHttpRequestService.RESPONSE_CODE, -1);
                mResponse = intent.getStringExtra(JeeOPlusHttpRequestService.RESULT_RECEIVER_KEY_NAME);
                mIsResponseReceived = true;
                mDataAvailableCondition.signalAll();
            } finally {
                mLock.unlock();
            }
        }
    }

    public ServiceUberRequestProcessing(JeeOPlusActivity activity, ServiceUberData serviceUberData) {
        mActivity = activity;
        mServiceUberData = serviceUberData;
    }

    public void registerReceiver() {
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mHttpRequestReceiver, new IntentFilter("quarivik.jeeoplus"));
    }

    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mHttpRequestReceiver);
    }

    /**
     * Ends the current wait without a response.
     */
    public void setDataAvailable() {
        try {
            mLock.lock();
            mIsWaitEnded = true;
            mDataAvailableCondition.signalAll();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * The surge confirmation id from the confirmation page, or null when it was declined.
     */
    public void setSurgeConfirmationCode(String code) {
        try {
            mLock.lock();
            mSurgeConfirmationCode = code;
            mIsSurgeConfirmationReceived = true;
            mDataAvailableCondition.signalAll();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Trades the code from the sign-in page for tokens and stores them.
     */
    public boolean getAuthorizationToken(String code) {
        ArrayList<ParcelableNameValuePair> params = getClientParams();
        params.add(new ParcelableNameValuePair("grant_type", "authorization_code"));
        params.add(new ParcelableNameValuePair("redirect_uri", ServiceUberHelper.getMetaData(mActivity, ServiceUberHelper.META_REDIRECT_URI)));
        params.add(new ParcelableNameValuePair("code", code));

        if (!sendRequest(REQUEST_AUTHORIZATION_TOKEN, JeeOPlusHttpRequestService.METHOD_VALUE_POST,
                ServiceUberHelper.URL_LOGIN + "token", params, getFormHeaders()) || mIsError) {
            return true;
        }
        return !ServiceUberHelper.storeAuthorizationData(mResponse, mServiceUberData.getAuthorizationData());
    }

    /**
     * Trades the refresh token for new tokens and stores them.
     */
    public boolean refreshAuthorizationToken() {
        AuthorizationData authorizationData = mServiceUberData.getAuthorizationData();
        if (authorizationData.mRefreshToken == null) {
            return true;
        }

        ArrayList<ParcelableNameValuePair> params = getClientParams();
        params.add(new ParcelableNameValuePair("grant_type", "refresh_token"));
        params.add(new ParcelableNameValuePair("refresh_token", authorizationData.mRefreshToken));

        if (!sendRequest(REQUEST_REFRESH_TOKEN, JeeOPlusHttpRequestService.METHOD_VALUE_POST,
                ServiceUberHelper.URL_LOGIN + "token", params, getFormHeaders()) || mIsError) {
            return true;
        }
        return !ServiceUberHelper.storeAuthorizationData(mResponse, authorizationData);
    }

    /**
     * Tells Uber to end the sign-in. The caller then forgets it locally.
     */
    public void revokeAuthorization() {
        AuthorizationData authorizationData = mServiceUberData.getAuthorizationData();
        if (authorizationData.mAccessToken == null) {
            return;
        }

        ArrayList<ParcelableNameValuePair> params = getClientParams();
        params.add(new ParcelableNameValuePair("token", authorizationData.mAccessToken));
        sendRequest(REQUEST_REVOKE, JeeOPlusHttpRequestService.METHOD_VALUE_POST, "https://login.uber.com/oauth/revoke",
                params, getFormHeaders());
    }

    /**
     * Requests the ride of the create-booking data. When Uber asks to confirm a surge price, its
     * confirmation page is opened (request 12) and the request is sent again with the id it gives;
     * a declined surge ends the booking. The result goes to setBookingStatusResult: 3 booked, with
     * the booking first in the list, 2 surge declined, 1 error (in the error code data).
     */
    public void createBooking() {
        mServiceUberData.setInProcessingBooking(true);
        CreateBookingData createBookingData = mServiceUberData.getCreateBookingData();
        ErrorCodeData errorCodeData = mServiceUberData.getErrorCodeData();

        ArrayList<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>();
        params.add(new ParcelableNameValuePair("product_id", createBookingData.mProductId));
        params.add(new ParcelableNameValuePair("start_latitude", Double.toString(createBookingData.mAddress.mLatitude)));
        params.add(new ParcelableNameValuePair("start_longitude", Double.toString(createBookingData.mAddress.mLongitude)));

        ArrayList<ParcelableNameValuePair> headers = new ArrayList<ParcelableNameValuePair>();
        headers.add(mServiceUberData.getAuthorizationBearerHeader());
        headers.add(new ParcelableNameValuePair("content-type", JeeOPlusHttpRequestService.CONTENT_TYPE_JSON));

        byte result = STATUS_ERROR;
        boolean isReceived = sendRequest(REQUEST_CREATE_BOOKING, JeeOPlusHttpRequestService.METHOD_VALUE_POST,
                ServiceUberHelper.URL_API + "requests", params, headers);

        if (isReceived && mIsError && mResponseCode == HttpURLConnection.HTTP_CONFLICT && setSurgeConfirmation(mResponse, createBookingData)) {
            String surgeConfirmationId = waitForSurgeConfirmation(createBookingData.mSurgeConfirmationUrl);
            if (surgeConfirmationId == null) {
                isReceived = false;
                result = STATUS_NO_BOOKING;
            } else {
                createBookingData.mSurgeConfirmationId = surgeConfirmationId;
                params.add(new ParcelableNameValuePair("surge_confirmation_id", surgeConfirmationId));
                isReceived = sendRequest(REQUEST_CREATE_BOOKING, JeeOPlusHttpRequestService.METHOD_VALUE_POST,
                        ServiceUberHelper.URL_API + "requests", params, headers);
            }
        }

        if (isReceived) {
            if (!mIsError && addBooking(mResponse, createBookingData)) {
                result = STATUS_OK;
            } else {
                errorCodeData.mErrorCode = Integer.toString(mResponseCode);
                errorCodeData.mErrorDescription = ServiceUberHelper.getErrorString(mResponse, "message");
                if (errorCodeData.mErrorDescription == null) {
                    errorCodeData.mErrorDescription = mActivity.getString(R.string.error_service_failed);
                }
            }
        }

        if (result != STATUS_OK) {
            mServiceUberData.setInProcessingBooking(false);
        }
        mServiceUberData.setBookingStatusResult(result);
    }

    /**
     * Asks for the status of every open booking. Bookings that have ended, or that Uber no longer
     * knows, leave the list. Returns 3 when bookings are open, 2 when none is, 1 on error.
     */
    public byte checkBookingStatus() {
        ArrayList<BookingStatusData> bookingStatusDataList = mServiceUberData.getBookingStatusData();
        ArrayList<ParcelableNameValuePair> headers = new ArrayList<ParcelableNameValuePair>();
        headers.add(mServiceUberData.getAuthorizationBearerHeader());
        headers.add(new ParcelableNameValuePair("content-type", JeeOPlusHttpRequestService.CONTENT_TYPE_URLENCODED));

        for (BookingStatusData bookingStatusData : new ArrayList<BookingStatusData>(bookingStatusDataList)) {
            if (!sendRequest(REQUEST_BOOKING_STATUS, JeeOPlusHttpRequestService.METHOD_VALUE_GET,
                    ServiceUberHelper.URL_API + "requests/" + bookingStatusData.mRequestId, null, headers)) {
                return STATUS_ERROR;
            }

            if (mIsError) {
                if (mResponseCode != HttpURLConnection.HTTP_NOT_FOUND) {
                    return STATUS_ERROR;
                }
                bookingStatusDataList.remove(bookingStatusData);
                JeeOPlusServicesStore.getInstance().deleteUberBookingStatusData(bookingStatusData.mRequestId);
            } else {
                mServiceUberData.processBookingStatus(mResponse);
                if (ServiceUberHelper.isBookingEnded(bookingStatusData.mStatus)) {
                    bookingStatusDataList.remove(bookingStatusData);
                }
            }
        }

        return bookingStatusDataList.isEmpty() ? STATUS_NO_BOOKING : STATUS_OK;
    }

    /**
     * Cancels the ride; a cancelled booking leaves the list and the store.
     */
    public boolean cancelBooking(String requestId) {
        ArrayList<ParcelableNameValuePair> headers = new ArrayList<ParcelableNameValuePair>();
        headers.add(mServiceUberData.getAuthorizationBearerHeader());
        headers.add(new ParcelableNameValuePair("content-type", JeeOPlusHttpRequestService.CONTENT_TYPE_URLENCODED));

        if (!sendRequest(REQUEST_CANCEL_BOOKING, JeeOPlusHttpRequestService.METHOD_VALUE_DELETE,
                ServiceUberHelper.URL_API + "requests/" + requestId, null, headers) || mIsError) {
            return true;
        }

        ArrayList<BookingStatusData> bookingStatusDataList = mServiceUberData.getBookingStatusData();
        for (BookingStatusData bookingStatusData : new ArrayList<BookingStatusData>(bookingStatusDataList)) {
            if (requestId.equals(bookingStatusData.mRequestId)) {
                bookingStatusDataList.remove(bookingStatusData);
            }
        }
        JeeOPlusServicesStore.getInstance().deleteUberBookingStatusData(requestId);
        return false;
    }

    /**
     * Sends the request and waits for its response. Returns false when none came: the wait timed
     * out or was ended by setDataAvailable. The response is then in mIsError, mResponseCode and
     * mResponse.
     */
    private boolean sendRequest(int requestCode, String method, String url,
                                ArrayList<ParcelableNameValuePair> params, ArrayList<ParcelableNameValuePair> headers) {
        try {
            mLock.lock();
            mWaitingRequestCode = requestCode;
            mIsResponseReceived = false;
            mIsWaitEnded = false;
            mIsError = true;
            mResponseCode = -1;
            mResponse = null;

            if (JeeOPlusHttpRequestService.METHOD_VALUE_POST.equals(method)) {
                JeeOPlusHttpRequestService.postData(mActivity, requestCode, url, params, headers);
            } else if (JeeOPlusHttpRequestService.METHOD_VALUE_DELETE.equals(method)) {
                JeeOPlusHttpRequestService.deleteData(mActivity, requestCode, url, params, headers);
            } else {
                JeeOPlusHttpRequestService.getData(mActivity, requestCode, url, params, headers);
            }

            long nanos = TimeUnit.SECONDS.toNanos(ServiceUberHelper.WAIT_TIMEOUT);
            while (!mIsResponseReceived && !mIsWaitEnded && nanos > 0) {
                nanos = mDataAvailableCondition.awaitNanos(nanos);
            }
            return mIsResponseReceived;
        } catch (InterruptedException e) {
            return false;
        } finally {
            mWaitingRequestCode = -1;
            mLock.unlock();
        }
    }

    /**
     * Opens Uber's surge confirmation page and waits until its result is passed to
     * setSurgeConfirmationCode, or setDataAvailable ends the wait.
     */
    private String waitForSurgeConfirmation(final String surgeConfirmationUrl) {
        try {
            mLock.lock();
            mIsSurgeConfirmationReceived = false;
            mIsWaitEnded = false;
            mSurgeConfirmationCode = null;
            mServiceUberData.setInProcessingBookingInSurgeConfirmation(true);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(mActivity, ServiceUberLoginActivity.class);
                    intent.putExtra(JeeOPlusConstants.INTENT_UBER_SURGE_CONFIRMATION_URL, surgeConfirmationUrl);
                    mActivity.startActivityForResult(intent, JeeOPlusConstants.RESULT_UBER_SURGE_CONFIRMATION);
                }
            });

            while (!mIsSurgeConfirmationReceived && !mIsWaitEnded) {
                mDataAvailableCondition.await();
            }
            return mSurgeConfirmationCode;
        } catch (InterruptedException e) {
            return null;
        } finally {
            mServiceUberData.setInProcessingBookingInSurgeConfirmation(false);
            mLock.unlock();
        }
    }

    /**
     * Takes the confirmation page and id from a surge error response ("meta":
     * {"surge_confirmation": {"href", "surge_confirmation_id"}}). False when it has none.
     */
    private boolean setSurgeConfirmation(String response, CreateBookingData createBookingData) {
        try {
            JSONObject meta = new JSONObject(response).optJSONObject("meta");
            JSONObject surgeConfirmation = (meta != null) ? meta.optJSONObject("surge_confirmation") : null;
            if (surgeConfirmation == null || surgeConfirmation.isNull("href")) {
                return false;
            }
            createBookingData.mSurgeConfirmationUrl = surgeConfirmation.getString("href");
            createBookingData.mSurgeConfirmationId = surgeConfirmation.isNull("surge_confirmation_id") ? null
                    : surgeConfirmation.getString("surge_confirmation_id");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Puts the new ride first in the bookings, with the pick-up it was requested at. False for a
     * response without request id.
     */
    private boolean addBooking(String response, CreateBookingData createBookingData) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.isNull("request_id")) {
                return false;
            }
            if (!jsonObject.has("pickup")) {
                JSONObject pickup = new JSONObject();
                pickup.put("latitude", Double.toString(createBookingData.mAddress.mLatitude));
                pickup.put("longitude", Double.toString(createBookingData.mAddress.mLongitude));
                jsonObject.put("pickup", pickup);
            }

            createBookingData.mRequestId = jsonObject.getString("request_id");
            createBookingData.mETAInMts = jsonObject.isNull("eta") ? null : jsonObject.optString("eta");
            ServiceUberHelper.processBookingStatus(jsonObject.toString(), mServiceUberData.getBookingStatusData());
            return true;
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
        return false;
    }

    private ArrayList<ParcelableNameValuePair> getClientParams() {
        ArrayList<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>();
        params.add(new ParcelableNameValuePair("client_id", ServiceUberHelper.getMetaData(mActivity, ServiceUberHelper.META_CLIENT_ID)));
        params.add(new ParcelableNameValuePair("client_secret", ServiceUberHelper.getMetaData(mActivity, ServiceUberHelper.META_CLIENT_SECRET)));
        return params;
    }

    private ArrayList<ParcelableNameValuePair> getFormHeaders() {
        ArrayList<ParcelableNameValuePair> headers = new ArrayList<ParcelableNameValuePair>();
        headers.add(new ParcelableNameValuePair("content-type", JeeOPlusHttpRequestService.CONTENT_TYPE_URLENCODED));
        return headers;
    }
}
