/*
 * Runs the last step of a taxi booking wizard: as soon as its view is created, it sends the
 * booking collected by the parent fragment to the booking server and shows the outcome. A
 * background thread fills in the pickup time, name and phone, starts the HTTP request through the
 * app's request service, then blocks on a lock condition. The reply arrives as a local broadcast.
 * Its handler writes a status text and the stored booking id and date, then signals the condition.
 * The thread then moves to the UI thread to hide the progress dialog, show the status, and show
 * the receipt icon when a booking id is stored. Destroying the fragment also signals the
 * condition, which releases the waiting thread.
 */
package quarivik.jeeoplus.services.taxi.dotcabs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.core.utils.ParcelableNameValuePair;
import quarivik.jeeoplus.services.ServiceNavigationAction;

public class ServiceDotCabsCreateBookingPage5 extends Fragment implements ServiceNavigationAction {
    /**
     * Parse pattern for the date and time strings kept in the booking data: year/month/day with
     * unpadded numbers, then a 12-hour time and a marker. With Locale.US the marker must be the US
     * English AM or PM text for parsing to succeed.
     */
    private static final String mSimpleDateFormatString = "yyyy/M/d h:m a";
    private static final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(mSimpleDateFormatString, Locale.US);

    /**
     * Longest pickup address sent to the server; longer addresses are cut to their first 500
     * characters before the request.
     */
    private static final int DOTCABS_ADDRESS_MAX_LENGTH = 500;
    /**
     * Owner of the wizard's shared booking data, progress dialog and layout params; set only
     * through newInstance and cleared by resetData.
     */
    private ServiceDotCabsFragment mParentFragment;
    /**
     * These fields hold pieces of the current date and time, filled only when the booking data has
     * no date or time yet; see getCustomDate.
     */
    private String mAMPM;
    private String mHours;
    private String mMins;
    private int mPageId;
    private String mDay;
    private String mMonth;
    private String mYear;
    /**
     * True from the start of setData until the UI update after the reply; onPause and onResume use
     * it to keep the receiver registered while a booking is in flight.
     */
    private boolean mIsProcessingBooking;
    private HttpRequestReceiver mHttpRequestReceiver = new HttpRequestReceiver();
    /**
     * Text shown in the status view; written under mLock by processHttpResponse and read on the UI
     * thread after the worker thread wakes.
     */
    private String mStatusDescription;
    private int mLastHttpRequestCode;
    /**
     * Reported by isReady; false while a booking request and its UI update are still running.
     */
    private boolean mIsReady = false;
    private boolean mIsPaused;
    /**
     * Fair lock pairing the worker thread with the broadcast handler. The worker holds it from
     * before the request until await releases it, so the handler cannot signal before the worker
     * is waiting.
     */
    private ReentrantLock mLock = new ReentrantLock(true);
    /**
     * Signalled once a reply has been handled, or in onDestroy, to wake the thread waiting in
     * createBookingThreadHandler.
     */
    private Condition mDataAvailableCondition = mLock.newCondition();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ServiceDotCabsCreateBookingPage5.
     */
    public static ServiceDotCabsCreateBookingPage5 newInstance(ServiceDotCabsFragment parentFragment, int pageId) {
        Bundle bundle = new Bundle();
        ServiceDotCabsCreateBookingPage5 fragment = new ServiceDotCabsCreateBookingPage5();
        // The parent is kept in a field, not in the arguments bundle, so a fragment recreated by
        // the system has no parent set.
        fragment.mParentFragment = parentFragment;
        fragment.mPageId = pageId;
        fragment.setArguments(bundle);
        return fragment;
    }

    public ServiceDotCabsCreateBookingPage5() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When restoring from saved state no view is made, so onViewCreated does not run and no
        // booking request is sent again.
        return savedInstanceState != null ? null : inflater.inflate(R.layout.service_taxi_dotcabs_createbookingpage5, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.service_taxi_dotcabs_pagelayout_id);
        // Page size comes from the parent, so the parent must be set before the view is created.
        relativeLayout.setLayoutParams(mParentFragment.getFrameLayoutParams());

        // Showing the page starts the booking at once.
        setData();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void resetData() {
        // Drops the parent reference; setData, getCustomDate and the reply handler all read the
        // parent, so they need a fresh instance afterwards.
        mParentFragment = null;
    }


    @Override
    public void setData() {
        // Marks the page not ready until the UI update at the end of the worker's run.
        mIsReady = false;
        final ProgressDialog progressDialog = mParentFragment.getProgressDialog();
        progressDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.booking), true));
        progressDialog.show();

        // The activity is captured here on the UI thread, since getActivity can return null later
        // if the fragment is detached while the worker runs.
        final Activity activity = getActivity();
        mIsProcessingBooking = true;
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Blocks until the reply is handled or onDestroy signals the condition.
                createBookingThreadHandler();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // The view may be gone by the time the reply arrives; in that case the
                        // status and receipt updates are skipped.
                        View view = getView();
                        if (view != null) {
                            TextView statusCtl = (TextView) view.findViewById(R.id.service_taxi_dotcabs_booking_status_id);
                            statusCtl.setText(mStatusDescription);

                            ImageView receiptCtl = (ImageView) view.findViewById(R.id.receipt_id);
                            String bookingId = JeeOPlusPreferences.getString(JeeOPlusPreferences.BOOKING_ID);

                            // The booking id is read back from preferences, where
                            // processHttpResponse stores it on success and sets it to an empty
                            // string on each failure branch; the receipt icon shows whenever an id
                            // is stored.
                            if(bookingId != null && !bookingId.isEmpty()) {
                                receiptCtl.setVisibility(View.VISIBLE);
                                receiptCtl.setImageResource(R.drawable.receipt_white_36);
                                CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), receiptCtl, R.attr.colorThemeStart);
                            }
                            else {
                                receiptCtl.setVisibility(View.INVISIBLE);
                            }
                        }

                        // Cleared on the UI thread after the status is shown, so from here on
                        // onPause unregisters the receiver.
                        mIsProcessingBooking = false;
                        mIsReady = true;
                    }
                });
            }
        };
        thread.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers unless the fragment was paused during a booking, in which case onPause left
        // the receiver in place; unregistering first keeps it from being added twice.
        if(!mIsPaused || !mIsProcessingBooking) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHttpRequestReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mHttpRequestReceiver, new IntentFilter("quarivik.jeeoplus"));
        }
        mIsPaused = false;
    }

    @Override
    public void onPause() {
        // Set before the receiver check so onResume knows whether this pause kept the receiver
        // registered.
        mIsPaused = true;
        super.onPause();

        // While a booking is in flight the receiver stays registered, so the reply can still wake
        // the waiting thread.
        if(!mIsProcessingBooking) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHttpRequestReceiver);
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHttpRequestReceiver);
        // Signalling under the lock releases a worker thread still waiting for a reply, so it does
        // not stay blocked after the page is gone.
        mLock.lock();
        try {
            mDataAvailableCondition.signal();
        }
        finally {
            mLock.unlock();
        }
        super.onDestroy();
    }

    /**
     * This page has nothing to validate, so it always reports its data as valid.
     */
    @Override
    public boolean validateData() {
        return true;
    }

    @Override
    public boolean isRefreshAvailable() {
        return false;
    }

    @Override
    public void updateData() {

    }

    /**
     * Lets the host know whether the booking request and its UI update have finished.
     */
    @Override
    public boolean isReady() {
        return mIsReady;
    }

    @Override
    public int getPageId() {
        return mPageId;
    }

    @Override
    public boolean isNextAvailable() {
        return true;
    }

    @Override
    public boolean isFilterAvailable() {
        return false;
    }

    @Override
    public boolean isSortAvailable() {
        return false;
    }

    @Override
    public void filterData() {

    }

    @Override
    public void sortData() {

    }

    /**
     * Runs on the worker thread: fills the pickup time, name and phone into the shared booking
     * data, sends the booking request, then waits on the condition until the reply is handled.
     */
    private void createBookingThreadHandler() {

        try {
            // Taken before the request is sent and released only by await, so a reply cannot be
            // handled before this thread waits.
            mLock.lock();
            String displayName = "";
            String phoneno = "";
            // If the user's name or phone cannot be read, the booking goes out with empty strings
            // for them.
            try {
                displayName = CurrentUserData.getInstance().getUserData().getDisplayName();
                phoneno = CurrentUserData.getInstance().getUserData().getFormData(UserDataForm.eElementType.PHONE_NUMBER).mValue;
            }
            catch(Exception e) {
                CoreApplication.trackException(e);
            }

            final ServiceDotCabsFragment.CreateBookingData bookingData = mParentFragment.getCreateBookingData();

            // getCustomDate also writes today's date or the current time into the booking data
            // when they are unset.
            Date customDate = getCustomDate();
            // The server takes the pickup time as day, short US month, year and 24-hour time; for
            // example, a stored time of 3:7 PM is sent as 15:07.
            SimpleDateFormat dateformat = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.US);
            bookingData.mPickupDateTime = dateformat.format(customDate);
            bookingData.mName = displayName;
            bookingData.mMobileNo = phoneno;

            // Example: a 620-character address is sent as its first 500 characters, and the
            // shortened text also replaces the one in the booking data.
            if (bookingData.mAddress.mAddress.length() > DOTCABS_ADDRESS_MAX_LENGTH) {
                bookingData.mAddress.mAddress = bookingData.mAddress.mAddress.substring(0, DOTCABS_ADDRESS_MAX_LENGTH);
            }

            try {

                ArrayList<ParcelableNameValuePair> headers = new ArrayList<>();
                headers.add(new ParcelableNameValuePair("content-type", JeeOPlusHttpRequestService.CONTENT_TYPE_URLENCODED));

                ArrayList<ParcelableNameValuePair> params = new ArrayList<>();
                params.add(new ParcelableNameValuePair("Name", bookingData.mName));
                params.add(new ParcelableNameValuePair("MobileNo", bookingData.mMobileNo));
                params.add(new ParcelableNameValuePair("PickupDatetime", bookingData.mPickupDateTime));
                // Flat, street and landmark are not collected, so fixed NA values are sent in
                // their place.
                params.add(new ParcelableNameValuePair("FlatNo", "NA"));
                params.add(new ParcelableNameValuePair("Street", "NA"));
                params.add(new ParcelableNameValuePair("LandMark", "NA"));
                // The same zone id is sent both as ZoneId and as DzoneId.
                params.add(new ParcelableNameValuePair("ZoneId",bookingData.mZoneId));
                params.add(new ParcelableNameValuePair("PickUpLat", Double.toString(bookingData.mAddress.mLatitude)));
                params.add(new ParcelableNameValuePair("PickupLOng", Double.toString(bookingData.mAddress.mLongitude)));
                params.add(new ParcelableNameValuePair("Tariff", bookingData.mTarrifId));
                params.add(new ParcelableNameValuePair("DzoneId",bookingData.mZoneId ));
                params.add(new ParcelableNameValuePair("pSuburb",bookingData.mAddress.mAddress ));
                params.add(new ParcelableNameValuePair("Vehicle",bookingData.mVehicleId));

                String DOTCABS_URI;

                // The request goes over HTTPS to the booking path on the app's server host.
                if(bookingData.mVehicleId.equals("VHT-38") && bookingData.mTarrifId.equals("TAR-32") || bookingData.mVehicleId.equals("VHT-38") && bookingData.mTarrifId.equals("TAR-33") || bookingData.mVehicleId.equals("VHT-38") && bookingData.mTarrifId.equals("TAR-34")) {
                     DOTCABS_URI = "https://" + quarivik.jeeoplus.core.JeeOPlusConstants.SERVER_HOST + "/".concat(ServiceDotCabsFragment.DOTCABS_BOOKING_URL);
                } else {
                     DOTCABS_URI = "https://" + quarivik.jeeoplus.core.JeeOPlusConstants.SERVER_HOST + "/".concat(ServiceDotCabsFragment.DOTCABS_BOOKING_URL);
                }
                // Cleared so the status shown afterwards comes only from this request's reply; it
                // stays null if the wait ends through onDestroy instead.
                mStatusDescription = null;
                // The reply is expected as a local broadcast carrying this request code, which
                // HttpRequestReceiver passes to processHttpResponse.
                JeeOPlusHttpRequestService.getData(getActivity(), ServiceDotCabsFragment.REQUEST_CODE_BOOKING, DOTCABS_URI, params, headers);
                // await gives up mLock so processHttpResponse can take it, and reacquires it
                // before returning.
                mDataAvailableCondition.await();

            } catch (Exception e) {
                CoreApplication.trackException(e);
            }

        }
        finally {
            mLock.unlock();
        }
    }


    /**
     * Unpacks a broadcast from the HTTP request service; missing int extras default to -1 and a
     * missing error flag to false.
     */
    private class HttpRequestReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int code = intent.getIntExtra(JeeOPlusHttpRequestService.REQUEST_CODE, -1);
            int responseCode = intent.getIntExtra(JeeOPlusHttpRequestService.RESPONSE_CODE, -1);
            String response = intent.getStringExtra(JeeOPlusHttpRequestService.RESULT_RECEIVER_KEY_NAME);
            boolean isError = intent.getBooleanExtra(JeeOPlusHttpRequestService.ERROR_KEY_NAME, false);
            processHttpResponse(code, isError, responseCode, response);
        }
    }

    /**
     * Turns the booking reply into a status text and a stored booking id and date, then wakes the
     * waiting worker thread; replies with other request codes are ignored and nothing is
     * signalled.
     */
    private void processHttpResponse(int code, boolean isError, int responseCode, String response) {

        if (code == ServiceDotCabsFragment.REQUEST_CODE_BOOKING) {
            try {
                // Waits while the worker still holds the lock before its await.
                mLock.lock();
                final ServiceDotCabsFragment.CreateBookingData bookingData = mParentFragment.getCreateBookingData();

                // The HTTP status is recorded even when the service reports an error.
                mLastHttpRequestCode = responseCode;
                if (isError) {
                    switch (code) {
                        case ServiceDotCabsFragment.REQUEST_CODE_BOOKING:
                            // The failure message names the requested pickup time; the stored
                            // booking id and date are cleared so the receipt icon stays hidden.
                            mStatusDescription = (getString(R.string.dotcabsbookfail) + " ").concat(getFormattedDate(bookingData.mDate, bookingData.mTime));
                            JeeOPlusPreferences.setString(JeeOPlusPreferences.BOOKING_ID, "");
                            JeeOPlusPreferences.setString(JeeOPlusPreferences.BOOKING_DATE, "");
                            break;
                    }

                } else {
                    if (mLastHttpRequestCode == HttpURLConnection.HTTP_OK) {
                        // IS_DOTCABS becomes false for vehicle VHT-38 with tariff TAR-32, TAR-33
                        // or TAR-34, and true for every other pair.
                        if(bookingData.mVehicleId.equals("VHT-38") && bookingData.mTarrifId.equals("TAR-32") || bookingData.mVehicleId.equals("VHT-38") && bookingData.mTarrifId.equals("TAR-33") || bookingData.mVehicleId.equals("VHT-38") && bookingData.mTarrifId.equals("TAR-34")) {
                            JeeOPlusPreferences.setString(JeeOPlusPreferences.IS_DOTCABS,"false");
                        }
                        else {
                            JeeOPlusPreferences.setString(JeeOPlusPreferences.IS_DOTCABS,"true");
                        }

                            // The outer request code check already makes this the only case that
                            // can match.
                            switch (code) {
                                case ServiceDotCabsFragment.REQUEST_CODE_BOOKING:
                                    String bookingId = null;
                                    if (!response.isEmpty()) {
                                        // Only the text before the first carriage return is taken
                                        // as the booking id; for a reply of 12345 followed by \r
                                        // and more text, the id is 12345.
                                        String[] lines = response.split("\\r");
                                        if (lines.length > 0) {
                                            bookingId = lines[0];
                                        }
                                    }
                                    // An id is accepted only when it is all digits. Anything else,
                                    // including a null id from an empty reply, is shown after the
                                    // error text and clears the stored id and date.
                                    if (bookingId != null && TextUtils.isDigitsOnly(bookingId)) {
                                        // On success the status shows the pickup time and the
                                        // confirmation number, and the id and formatted pickup
                                        // time are stored in preferences.
                                        mStatusDescription = (getString(R.string.dotcabsbooksuccess)+ " ").concat(getFormattedDate(bookingData.mDate, bookingData.mTime)).concat("\n").concat(getString(R.string.confirmno) + " ").concat(bookingId);
                                        JeeOPlusPreferences.setString(JeeOPlusPreferences.BOOKING_ID, bookingId);
                                        JeeOPlusPreferences.setString(JeeOPlusPreferences.BOOKING_DATE, getFormattedDate(bookingData.mDate, bookingData.mTime));
                                    } else {
                                        mStatusDescription = getString(R.string.dotcabsbookfailerror) + "\n" + bookingId;
                                        JeeOPlusPreferences.setString(JeeOPlusPreferences.BOOKING_ID, "");
                                        JeeOPlusPreferences.setString(JeeOPlusPreferences.BOOKING_DATE, "");
                                    }
                                    break;
                            
                        }
                    } else {
                        // Any HTTP status other than 200 counts as a failed booking.
                        mStatusDescription = (getString(R.string.dotcabsbookfail) + " ").concat(getFormattedDate(bookingData.mDate, bookingData.mTime));
                        JeeOPlusPreferences.setString(JeeOPlusPreferences.BOOKING_ID, "");
                        JeeOPlusPreferences.setString(JeeOPlusPreferences.BOOKING_DATE, "");
                    }
                }
                // Signalled after every branch above for this request code, so the worker wakes
                // once the booking reply is handled.
                mDataAvailableCondition.signal();
            }
            finally {
                mLock.unlock();
            }
        }
    }

    /**
     * Turns the stored date and time strings into a readable form in the device's default locale,
     * with the month written in full and the hour padded to two digits; if parsing fails, the
     * exception is tracked and customDate stays null.
     */
    private String getFormattedDate(String date, String time) {
        Date customDate = null;
        try {
            customDate = mSimpleDateFormat.parse(date.concat(" ").concat(time));
        }
        catch(Exception e) {
            CoreApplication.trackException(e);
        }
        SimpleDateFormat dateformat = new SimpleDateFormat("d MMMM yyyy hh:mm a");
        return dateformat.format(customDate);
    }

    /**
     * Sets mAMPM from a 0 to 23 hour and corrects mHours: hour 0 becomes 12 AM, hour 12 stays 12
     * PM, and afternoon hours are recomputed, so 15 gives 3. For hours 1 to 11, mHours keeps the
     * value the caller set.
     */
    private void setAMOrPM(int hourOfDay) {
        if (hourOfDay < 12) {
            mAMPM = getString(R.string.am);
            if (hourOfDay == 0) {
                mHours = "12";
            }
        } else {
            mAMPM = getString(R.string.pm);
            mHours = String.valueOf(hourOfDay - 12);
            if (hourOfDay == 12) {
                mHours = "12";
            }
        }
    }

    /**
     * Returns the pickup time from the booking data, first filling a missing date with today and a
     * missing time with now, in the shapes the parse pattern expects; returns null if the combined
     * text does not parse.
     */
    private Date getCustomDate() {
        ServiceDotCabsFragment.CreateBookingData bookingData = mParentFragment.getCreateBookingData();
        Calendar c = Calendar.getInstance();
        if (bookingData.mDate == null) {
            mMonth = String.valueOf(c.get(Calendar.MONTH) + 1);
            mYear = String.valueOf(c.get(Calendar.YEAR));
            mDay = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
            bookingData.mDate = mYear
                    .concat("/")
                    .concat(mMonth).concat("/")
                    .concat(mDay);
        }
        if (bookingData.mTime == null) {
            // Calendar.HOUR runs from 0 to 11, so setAMOrPM turns hours 0 and 12 into 12; minutes
            // stay unpadded, so 7 gives 7, which the h:m pattern accepts.
            mHours = String.valueOf(c.get(Calendar.HOUR));
            mMins = String.valueOf(c.get(Calendar.MINUTE));
            setAMOrPM(c.get(Calendar.HOUR_OF_DAY));
            // At 15:07 this builds 3:7 followed by the app's PM text.
            bookingData.mTime = mHours
                    .concat(":")
                    .concat(mMins).concat(" ")
                    .concat(mAMPM);
        }

        Date customDate = null;
        try {
            customDate = mSimpleDateFormat.parse(bookingData.mDate.concat(" ").concat(bookingData.mTime));
        }
        catch(ParseException e) {
            CoreApplication.trackException(e);
        }
        return customDate;
    }
}
