/*
 * Displays the status of the taxi booking whose ID is stored in preferences, fetching it in two
 * chained HTTP steps on a worker thread. The worker sends a request and then blocks on a condition
 * of a shared lock. A local broadcast receiver delivers the reply on the main thread and signals
 * the condition once the final result is known. After waking, the worker posts setContent to the
 * UI thread. The status strings held by the parent fragment must be loaded before a status reply
 * can be mapped to a status ID, so callRetrieveBookingService may first wait for them through
 * setDotCabsStringsDataAvailable.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.core.utils.ParcelableNameValuePair;
import quarivik.jeeoplus.services.ServiceNavigationAction;

import org.jivesoftware.smack.packet.IQ;

/**
 * One navigation page of the parent fragment; mIsReady stays false while a fetch is in progress
 * and becomes true only after the results have been drawn.
 */
public class ServiceDotCabsManageBookingPage1 extends Fragment implements ServiceNavigationAction {
    /**
     * These four values are compared with the mStringId of entries in the parent's status list,
     * not with the raw server text.
     */
    private static final String DOTCABS_CLOSED = "dotcabs_closed";
    private static final String DOTCABS_CANCEL = "dotcabs_canceled";
    private static final String DOTCABS_ALLOTED = "dotcabs_alloted";
    private static final String DOTCABS_ONDUTY = "dotcabs_onduty";

    /**
     * Holds the HTTP response code of the last retrieve-booking reply, written under the lock.
     */
    private int mPageId;
    private boolean mIsReady;
    private ServiceDotCabsFragment mParentFragment;
    private int mLastHttpRequestCode;

    private HttpRequestReceiver mHttpRequestReceiver = new HttpRequestReceiver();
    private String mStatusCode;
    private String mErrorDescription;
    /**
     * A fair lock grants access in arrival order; its one condition is shared by the
     * status-strings wait and the HTTP wait, so each signal wakes whichever worker is waiting.
     */
    private ReentrantLock mLock = new ReentrantLock(true);
    private Condition mDataAvailableCondition = mLock.newCondition();
    /**
     * These two flags decide whether the receiver stays registered across a pause, so that a reply
     * still arrives and wakes the blocked worker.
     */
    private boolean mIsPaused;
    private boolean mIsBackgroundFetchRunning;

    /**
     * Filled from a successful retrieve-booking reply; setContent shows driver details only when
     * mDriverName is non-null.
     */
    private String mDriverName;
    private String mDriverPhone;
    private String mVehicleId;

    /**
     * The parent reference and page ID are kept in fields rather than in the arguments bundle,
     * which stays empty.
     */
    public static ServiceDotCabsManageBookingPage1 newInstance(ServiceDotCabsFragment parentFragment, int pageId) {
        Bundle bundle = new Bundle();
        ServiceDotCabsManageBookingPage1 fragment = new ServiceDotCabsManageBookingPage1();
        fragment.mIsReady = false;
        fragment.mParentFragment = parentFragment;
        fragment.mPageId = pageId;
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment is restored from saved state no view is created, so onViewCreated and
        // setData do not run.
        if (savedInstanceState != null)
            return null;
        return inflater.inflate(R.layout.service_taxi_dotcabs_managebookingpage1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.service_taxi_dotcabs_pagelayout_id);
        // The page layout takes its size from the parent so all pages share the same frame.
        relativeLayout.setLayoutParams(mParentFragment.getFrameLayoutParams());
        setData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered unless the page was paused with a fetch still running, since
        // it stayed registered then; unregistering first avoids registering it twice.
        if (!mIsPaused || !mIsBackgroundFetchRunning) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHttpRequestReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mHttpRequestReceiver, new IntentFilter("quarivik.jeeoplus"));
        }
        mIsPaused = false;
    }

    @Override
    public void onPause() {
        mIsPaused = true;
        super.onPause();
        // While a fetch is running the receiver stays registered, because the worker is blocked
        // until a broadcast signals it.
        if (!mIsBackgroundFetchRunning)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHttpRequestReceiver);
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
        // After this call, any method that uses mParentFragment needs a new parent to be set.
        mParentFragment = null;
    }

    @Override
    public void setData()  {
        // Old results are cleared so a previous error or status is not shown for the new load.
        mStatusCode = null;
        mErrorDescription = null;

        //Hide content before setting data
        TextView statusCtl = (TextView) getView().findViewById(R.id.service_taxi_dotcabs_manage_nobookings_id);
        statusCtl.setVisibility(View.GONE);
        View scrollCtl = getView().findViewById(R.id.scrollView);
        scrollCtl.setVisibility(View.GONE);
        String bookid =JeeOPlusPreferences.getString(JeeOPlusPreferences.BOOKING_ID);
        // A missing or empty booking ID skips the network entirely and shows the no-bookings
        // message.
        if(bookid !=null && !bookid.isEmpty())
        {

            callRetrieveBookingService();
        }


        else {


            // mIsReady is lowered around setContent so the parent does not treat the page as ready
            // while it is being drawn.
            mIsReady = false;
            setContent();
            mIsReady=true;
        }

    }

    @Override
    public boolean validateData() {
        return true;
    }

    /**
     * Refresh leads to updateData, which repeats only the booking request.
     */
    @Override
    public boolean isRefreshAvailable() {
        return true;
    }

    @Override
    public boolean isNextAvailable() {
        return false;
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

    @Override
    public void updateData()  {
        // Unlike callRetrieveBookingService, this path does not load the status strings and uses
        // whatever list the parent already holds.
        mIsReady = false;
        mStatusCode = null;
        mErrorDescription = null;

        final ProgressDialog progressDialog = mParentFragment.getProgressDialog();
        progressDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.refreshing), true));
        progressDialog.show();
        final Activity activity = getActivity();
        // Set before the thread starts so onPause keeps the receiver registered during the wait.
        mIsBackgroundFetchRunning = true;
        Thread thread = new Thread() {
            public void run() {
                // Blocks this worker until the receiver signals the condition; UI work must be
                // posted back to the main thread.
                requestBookingThreadHandler();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        // setContent returns without drawing if the view has already gone.
                        setContent();
                        mIsBackgroundFetchRunning = false;
                        mIsReady = true;
                    }
                });
            }
        };
        thread.start();

    }

    @Override
    public boolean isReady() {
        return mIsReady;
    }

    @Override
    public int getPageId() {
        return mPageId;
    }

    public void setDotCabsStringsDataAvailable() {
        try {
            // Wakes one thread waiting in fetchStringsDetails; if no thread is waiting the signal
            // is lost.
            mLock.lock();
            mDataAvailableCondition.signal();
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            mLock.unlock();
        }
    }

    private void callRetrieveBookingService() {
        mIsReady = false;
        final ProgressDialog progressDialog = mParentFragment.getProgressDialog();
        progressDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.searching), true));
        progressDialog.show();
        final Activity activity = getActivity();
        mIsBackgroundFetchRunning = true;
        Thread thread = new Thread() {
            public void run() {
                // Status strings are fetched only once; later loads reuse the parent's list.
                if (mParentFragment.getStatusList() == null)
                    fetchStringsDetails();
                // Without a non-empty status list a reply cannot be mapped to a status code, so
                // the booking request is not sent.
                if (mParentFragment.getStatusList()!= null && !mParentFragment.getStatusList().isEmpty()) {
                    requestBookingThreadHandler();
                }

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        // An empty or missing status list is reported as a service failure instead
                        // of a booking state.
                        if (mParentFragment.getStatusList() == null || mParentFragment.getStatusList().isEmpty()) {
                            mErrorDescription = activity.getString(R.string.error_service_failed);
                        }
                        setContent();
                        mIsBackgroundFetchRunning = false;
                        mIsReady = true;
                    }
                });
            }
        };
        thread.start();
    }

    private void fetchStringsDetails() {
        try {
            mLock.lock();
            JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
            IQDotCabsPrices iq=new IQDotCabsPrices();
            iq.setLocation("-1","-1");
            iq.setPacketID("JeeOPlusServicesDotcabsPackageInfo");
            iq.setType(IQ.Type.GET);
            // await releases the lock while waiting, letting setDotCabsStringsDataAvailable take
            // it and signal.
            conn.sendPacket(iq);
            // Wait until setDotCabsStringsDataAvailable() signals the status strings
            mDataAvailableCondition.await();
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            mLock.unlock();
        }
    }

    private void requestBookingThreadHandler() {
        try {
            mLock.lock();
            // The booking number is sent URL-encoded under the key sbkno.
            ArrayList<ParcelableNameValuePair> headers = new ArrayList<ParcelableNameValuePair>();
            headers.add(new ParcelableNameValuePair("content-type", JeeOPlusHttpRequestService.CONTENT_TYPE_URLENCODED));
            ArrayList<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>();
            String BookingId=JeeOPlusPreferences.getString(JeeOPlusPreferences.BOOKING_ID);
            params.add(new ParcelableNameValuePair("sbkno", BookingId ));

            String DOTCABS_URI;
            if(JeeOPlusPreferences.getString(JeeOPlusPreferences.IS_DOTCABS).equals("true"))
            {
                // The address is the server host followed by a slash and the status path.
                DOTCABS_URI="http://" + quarivik.jeeoplus.core.JeeOPlusConstants.SERVER_HOST + "/".concat(ServiceDotCabsFragment.REQUEST_STATUS_BOOKING_URL);
            }

            else
            {
                DOTCABS_URI="http://" + quarivik.jeeoplus.core.JeeOPlusConstants.SERVER_HOST + "/".concat(ServiceDotCabsFragment.REQUEST_STATUS_BOOKING_URL);
            }

            // The reply comes back as a broadcast tagged REQUEST_STATUS_BOOKING and is handled by
            // processHttpResponse(String) on the main thread while this thread waits.
            JeeOPlusHttpRequestService.getData(getActivity(), ServiceDotCabsFragment.REQUEST_STATUS_BOOKING, DOTCABS_URI, params, headers);
            // Wait until the HTTP response has been processed
            mDataAvailableCondition.await();
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            mLock.unlock();
        }
    }

    private void processHttpResponse(String response) {

        try {
            mLock.lock();
            String[] lines;
            String status = null;
            // Only the text before the first carriage return is treated as the status; an empty or
            // null reply leaves status null.
            if (response != null && !response.isEmpty()) {
                lines = response.split("\r");
                if (lines.length > 0)
                    status = lines[0];
            }

            if (status != null) {
                ArrayList<IQDotCabsPackageInfoProvider.StringsInfo> statusList = mParentFragment.getStatusList();
                // Each list entry whose text equals the status sets mStatusCode, so with
                // duplicates the last match wins; no match leaves it null.
                for (IQDotCabsPackageInfoProvider.StringsInfo StringsObj : statusList) {
                    if (StringsObj.mStringValue.equals(status)) {
                        mStatusCode = StringsObj.mStringId;
                    }
                }

            }
            try {
                // An unrecognised status becomes the error text, so the server's message is shown
                // under the failure heading.
                if (mStatusCode == null) {
                    mErrorDescription = status;

                    mDataAvailableCondition.signal();
                }
                else if (mStatusCode.equals(DOTCABS_CLOSED) || mStatusCode.equals(DOTCABS_CANCEL)) {
                    JeeOPlusPreferences.setString(JeeOPlusPreferences.BOOKING_ID,"");
                    JeeOPlusPreferences.setString(JeeOPlusPreferences.BOOKING_DATE,"");
                    mDataAvailableCondition.signal();
                }
                else if (mStatusCode.equals(DOTCABS_ALLOTED) || mStatusCode.equals(DOTCABS_ONDUTY)) {
                    ArrayList<ParcelableNameValuePair> headers = new ArrayList<ParcelableNameValuePair>();
                    headers.add(new ParcelableNameValuePair("content-type", JeeOPlusHttpRequestService.CONTENT_TYPE_URLENCODED));
                    ArrayList<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>();
                    String BookingId=JeeOPlusPreferences.getString(JeeOPlusPreferences.BOOKING_ID);
                    params.add(new ParcelableNameValuePair("bkno", BookingId));
                    String DOTCABS_URI;
                    if(JeeOPlusPreferences.getString(JeeOPlusPreferences.IS_DOTCABS).equals("true"))
                    {
                         DOTCABS_URI = "http://" + quarivik.jeeoplus.core.JeeOPlusConstants.SERVER_HOST + "/".concat(ServiceDotCabsFragment.DOTCABS_RETRIEVE_BOOKING_URL);
                    }
                    else
                    {
                         DOTCABS_URI = "http://" + quarivik.jeeoplus.core.JeeOPlusConstants.SERVER_HOST + "/".concat(ServiceDotCabsFragment.DOTCABS_RETRIEVE_BOOKING_URL);
                    }


                    // The condition is not signalled here; the worker keeps waiting until the
                    // retrieve-booking reply is processed and signals it.
                    JeeOPlusHttpRequestService.getData(getActivity(), ServiceDotCabsFragment.REQUEST_RETRIEVE_BOOKING, DOTCABS_URI, params, headers);



                }
                else {
                    // Any other known status ends the wait with the status code set and no driver
                    // details.
                    mDataAvailableCondition.signal();
                }
            } catch (Exception e) {
                CoreApplication.trackException(e);
                mDataAvailableCondition.signal();
            }

        } finally {
            mLock.unlock();
        }
    }

    public void processHttpResponse(int code, boolean isError, int responseCode, String response) {

        // Only retrieve-booking replies are handled here; the inner switch therefore always takes
        // the REQUEST_RETRIEVE_BOOKING case.
        if (code == ServiceDotCabsFragment.REQUEST_RETRIEVE_BOOKING) {
            try {
                mLock.lock();
                mLastHttpRequestCode = responseCode;
                if (isError) {
                    switch (code) {


                        case ServiceDotCabsFragment.REQUEST_RETRIEVE_BOOKING:

                            // On an error reply the body is still parsed; if it lacks enough
                            // fields setBookingData records the failure text.
                            setBookingData(response);

                            break;
                        default:
                            break;
                    }
                } else {
                    // A non-200 reply sets nothing and only ends the wait.
                    if (mLastHttpRequestCode == HttpURLConnection.HTTP_OK) {
                        switch (code) {

                            case ServiceDotCabsFragment.REQUEST_RETRIEVE_BOOKING:
                                // A reply with semicolons is treated as booking fields; otherwise
                                // the whole text is shown as the error.
                                if (response.contains(";")) {
                                    setBookingData(response);
                                } else {
                                    mErrorDescription = response;
                                }
                                break;
                            default:
                                break;
                        }
                    }   }
            }  finally {
                // The signal sits in finally so the worker wakes even if parsing throws.
                mDataAvailableCondition.signal();
                mLock.unlock();
            }
        }
    }

    private void setBookingData(String response) {
        try {
            String[] lines = null;
            lines = response.split("\r");
            // Fields come from the first line split on semicolons, with the second field skipped:
            // for "N;x;P;V" the name is N, phone P and vehicle V.
            String[] fields = lines[0].split(";");

            mDriverName = fields[0];
            mDriverPhone = fields[2];
            mVehicleId = fields[3];
        } catch (Exception e) {

            // Fewer than four fields throws an index error, which clears all three values and sets
            // the failure message.
            mDriverName = null;
            mDriverPhone = null;
            mVehicleId = null;
            mErrorDescription = getString(R.string.dotcabs_failservices);
        }
    }

    private void showStatusImage(View view) {
        ImageView imageCtl = (ImageView) view.findViewById(R.id.status_image_id);
        imageCtl.setVisibility(View.VISIBLE);
        imageCtl.setImageResource(R.drawable.info_outline_white_36);
        // The icon gets the theme's start color and an oval background.
        CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), imageCtl, R.attr.colorThemeStart);
    }

    private void hideStatusImage(View view) {
        ImageView imageCtl = (ImageView) view.findViewById(R.id.status_image_id);
        // INVISIBLE keeps the image's space in the layout, unlike GONE.
        imageCtl.setVisibility(View.INVISIBLE);
    }

    private void setContent() {
        View view = getView();
        if (view != null) {
            TextView statusCtl = (TextView) view.findViewById(R.id.service_taxi_dotcabs_manage_nobookings_id);
            View scrollCtl = view.findViewById(R.id.scrollView);
            // An error takes priority over booking data; the failure heading is shown with the
            // description on the next line.
            if (mErrorDescription != null && !mErrorDescription.isEmpty()) {
                statusCtl.setText(getString(R.string.dotcabs_failservices) + "\n" + mErrorDescription);
                statusCtl.setVisibility(View.VISIBLE);
                scrollCtl.setVisibility(View.INVISIBLE);
                showStatusImage(view);
            } else {

                // The ID is read again because a closed or cancelled status has already cleared
                // it.
                String bookid =JeeOPlusPreferences.getString(JeeOPlusPreferences.BOOKING_ID);
                if(bookid !=null && !bookid.isEmpty()) {

                    statusCtl.setVisibility(View.INVISIBLE);
                    scrollCtl.setVisibility(View.VISIBLE);
                    hideStatusImage(view);

                    TextView Statusview = (TextView) view.findViewById(R.id.service_taxi_dotcabs_manage_status_id);
                    Statusview.setText(JeeOPlusPreferences.getString(JeeOPlusPreferences.BOOKING_ID));


                    TextView BookingDate=(TextView)view.findViewById(R.id.service_taxi_dotcabs_booking_date);
                    BookingDate.setText(JeeOPlusPreferences.getString(JeeOPlusPreferences.BOOKING_DATE));

                    TextView Status = (TextView) view.findViewById(R.id.service_taxi_dotcabs_manage_status_code);


                   // The status line is only set for allotted and on-duty codes; otherwise it
                   // keeps its previous text.
                   if(DOTCABS_ALLOTED.equals(mStatusCode))
                    {
                        Status.setText(getString(R.string.dotcabs_alloted));
                    }
                    else if(DOTCABS_ONDUTY.equals(mStatusCode))
                    {
                        Status.setText(getString(R.string.dotcabs_onduty));
                    }


                    if(mDriverName!=null)
                    {

                        TextView DriverName =(TextView)view.findViewById(R.id.service_taxi_dotcabs_driver_name);
                        DriverName.setText(mDriverName);

                        TextView DriverPhone =(TextView)view.findViewById(R.id.service_taxi_dotcabs_driver_phone);
                        DriverPhone.setText(mDriverPhone);

                        TextView vehicleId = (TextView) view.findViewById(R.id.service_taxi_dotcabs_vehicle_id);
                        vehicleId.setText(mVehicleId);


                    }





                }
                else
                {
                    // Reached when no booking ID is stored, including after a closed or cancelled
                    // status.
                    statusCtl.setText(R.string.no_bookings_available);
                    statusCtl.setVisibility(View.VISIBLE);
                    scrollCtl.setVisibility(View.INVISIBLE);
                    showStatusImage(view);
                }
            }
        }
    }

    private class HttpRequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response;
            int code, responseCode;
            boolean isError;
            // Missing extras default to -1 for the codes and false for the error flag.
            code = intent.getIntExtra(JeeOPlusHttpRequestService.REQUEST_CODE, -1);
            responseCode = intent.getIntExtra(JeeOPlusHttpRequestService.RESPONSE_CODE, -1);

            response = intent.getStringExtra(JeeOPlusHttpRequestService.RESULT_RECEIVER_KEY_NAME);
            isError = intent.getBooleanExtra(JeeOPlusHttpRequestService.ERROR_KEY_NAME, false);
            // The request code sends the reply to the status handler or the retrieve-booking
            // handler; other codes are ignored.
            if (code == ServiceDotCabsFragment.REQUEST_STATUS_BOOKING) {

                processHttpResponse(response);
            }
            else if (code == ServiceDotCabsFragment.REQUEST_RETRIEVE_BOOKING) {
                processHttpResponse(code, isError, responseCode, response);
            }


        }
    }



}
