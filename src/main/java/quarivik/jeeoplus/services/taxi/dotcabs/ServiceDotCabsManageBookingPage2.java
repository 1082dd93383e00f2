/*
 * Cancels the booking saved in preferences as soon as the page's view is created, then shows the
 * outcome. setData shows the parent's progress dialog and starts a background thread that takes a
 * fair lock, sends the cancel request through JeeOPlusHttpRequestService and waits on a condition.
 * The local broadcast receiver passes the reply to processHttpResponse, which takes the same lock,
 * sets the status text, clears the saved booking on success and signals the waiting thread. That
 * thread then posts to the UI thread to dismiss the dialog, show the status and mark the page
 * ready, while mIsPaused and mIsBackgroundFetchRunning keep the receiver registered through a
 * pause so the reply is not lost.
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

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.core.utils.ParcelableNameValuePair;
import quarivik.jeeoplus.services.ServiceNavigationAction;

public class ServiceDotCabsManageBookingPage2 extends Fragment implements ServiceNavigationAction
{
    /**
     * Supplies the progress dialog and frame layout params, so it must be non-null when the view
     * is created; resetData clears it.
     */
    private ServiceDotCabsFragment mParentFragment;
    private int mPageId;
    /**
     * Registered on resume; kept registered across a pause while the cancel request is pending.
     */
    private HttpRequestReceiver mHttpRequestReceiver = new HttpRequestReceiver();
    /**
     * Written by processHttpResponse under mLock and read on the UI thread only after the
     * background thread has been signalled.
     */
    private String mStatusDescription;
    /**
     * False from the start of setData until the UI runnable has shown the result.
     */
    private boolean mIsReady = false;
    /**
     * Shared by the background thread and processHttpResponse; the condition below is tied to it,
     * so await and signal must run while holding it.
     */
    private ReentrantLock mLock = new ReentrantLock(true);
    // Condition variable for data availability
    private Condition mDataAvailableCondition = mLock.newCondition();
    /**
     * Stores the HTTP response code of the latest cancel reply; it is only compared against
     * HTTP_OK.
     */
    private int mLastHttpRequestCode;
    private boolean mIsPaused;
    private boolean mIsBackgroundFetchRunning;

    /**
     * Parent and page id go straight into fields and the arguments bundle stays empty.
     */
    public static ServiceDotCabsManageBookingPage2 newInstance(ServiceDotCabsFragment parentFragment, int pageId)
    {
        Bundle args = new Bundle();

        ServiceDotCabsManageBookingPage2 fragment = new ServiceDotCabsManageBookingPage2();

        fragment.mParentFragment = parentFragment;
        fragment.mPageId = pageId;
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void resetData()
    {
        mParentFragment = null;
    }

    @Override
    public boolean validateData()
    {
        return true;
    }

    @Override
    public boolean isRefreshAvailable()
    {
        return false;
    }

    @Override
    public void updateData()
    {

    }

    @Override
    public boolean isReady()
    {
        return mIsReady;
    }

    @Override
    public int getPageId()
    {
        return mPageId;
    }

    @Override
    public boolean isNextAvailable()
    {
        return false;
    }

    @Override
    public boolean isFilterAvailable()
    {
        return false;
    }

    @Override
    public boolean isSortAvailable()
    {
        return false;
    }

    @Override
    public void filterData()
    {

    }

    @Override
    public void sortData()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With no view returned on a restore, onViewCreated does not run, so the cancel request is
        // not sent again.
        if (savedInstanceState != null)
        {
            return null;
        }

        return inflater.inflate(R.layout.service_taxi_dotcabs_managebookingpage2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        RelativeLayout pageContainer = (RelativeLayout) getView().findViewById(R.id.service_taxi_dotcabs_pagelayout_id);

        pageContainer.setLayoutParams(mParentFragment.getFrameLayoutParams());

        // The cancel starts here, with no extra user action.
        setData();
    }

    @Override
    public void setData()
    {
        mIsReady = false;

        final ProgressDialog progressDialog = mParentFragment.getProgressDialog();
        final Activity activity = getActivity();
        // Set before the receiver could be unregistered in onPause, so a pause during the request
        // keeps the receiver alive.
        mIsBackgroundFetchRunning = true;

        progressDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.cancelling), true));
        progressDialog.show();

        Thread backgroundThread = new Thread()
        {
            public void run()
            {
                // Blocks this worker thread, not the UI, until processHttpResponse signals or an
                // exception ends the wait.
                cancelBookingThreadHandler();

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }

                        // The view may have been destroyed while waiting, so the status is shown
                        // only if it still exists; the flags below are reset either way.
                        View pageLayout = getView();

                        if (pageLayout != null)
                        {
                            TextView bookingStatus = (TextView) pageLayout.findViewById(R.id.service_taxi_dotcabs_booking_status_id);

                            bookingStatus.setText(mStatusDescription);

                            ImageView statusImageCtl = (ImageView) pageLayout.findViewById(R.id.status_image_id);

                            statusImageCtl.setVisibility(View.VISIBLE);
                            statusImageCtl.setImageResource(R.drawable.info_outline_white_36);

                            CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), statusImageCtl, R.attr.colorThemeStart);
                        }

                        mIsBackgroundFetchRunning = false;

                        mIsReady = true;
                    }
                });
            }
        };

        backgroundThread.start();
    }

    /**
     * Takes mLock before sending, so a reply that arrives quickly blocks in processHttpResponse
     * until await releases the lock, and its signal cannot come before the wait. The form carries
     * the stored booking id and the fixed reason "NA".
     */
    private void cancelBookingThreadHandler()
    {
        try
        {
            mLock.lock();

            // Set HTTP Request Headers
            ArrayList<ParcelableNameValuePair> requestHeaders = new ArrayList<>();

            requestHeaders.add(new ParcelableNameValuePair("content-type", JeeOPlusHttpRequestService.CONTENT_TYPE_URLENCODED));

            ArrayList<ParcelableNameValuePair> requestParams = new ArrayList<>();

            String BookingId = JeeOPlusPreferences.getString(JeeOPlusPreferences.BOOKING_ID);

            requestParams.add(new ParcelableNameValuePair("bookno", BookingId));
            requestParams.add(new ParcelableNameValuePair("Creason", "NA"));

            String DOTCABS_URI = null;
            if(JeeOPlusPreferences.getString(JeeOPlusPreferences.IS_DOTCABS).equals("true"))
                DOTCABS_URI = "http://" + quarivik.jeeoplus.core.JeeOPlusConstants.SERVER_HOST + "/".concat(ServiceDotCabsFragment.DOTCABS_CANCEL_URL);
            else
                DOTCABS_URI = "http://" + quarivik.jeeoplus.core.JeeOPlusConstants.SERVER_HOST + "/".concat(ServiceDotCabsFragment.DOTCABS_CANCEL_URL);

            // Send Request (request code 2 = cancel booking)
            JeeOPlusHttpRequestService.getData(getActivity(), ServiceDotCabsFragment.REQUEST_CANCEL_BOOKING, DOTCABS_URI, requestParams, requestHeaders);

            // Wait until the response has been processed
            mDataAvailableCondition.await();
        }
        catch (Exception ex)
        {
            // Any failure, including an interrupted wait or a failed preference lookup, is only
            // reported; the lock is still released and setData's UI update still runs with
            // whatever status was set.
            CoreApplication.trackException(ex);
        }
        finally
        {
            mLock.unlock();
        }
    }

    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Skips re-registering only when paused with a fetch still running, because onPause then
        // kept the receiver registered. Unregistering first prevents a second registration of the
        // same receiver.
        if (!mIsPaused || !mIsBackgroundFetchRunning)
        {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHttpRequestReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mHttpRequestReceiver, new IntentFilter("quarivik.jeeoplus"));
        }

        mIsPaused = false;
    }

    @Override
    public void onPause()
    {
        mIsPaused = true;

        super.onPause();

        // While a fetch runs the receiver stays registered, so the reply can still signal the
        // waiting thread.
        if (!mIsBackgroundFetchRunning)
        {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHttpRequestReceiver);
        }
    }

    /**
     * Listens for the "quarivik.jeeoplus" action and unpacks the request code, response code, body
     * and error flag, using -1 or false when an extra is missing.
     */
    private class HttpRequestReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            int requestCode = intent.getIntExtra(JeeOPlusHttpRequestService.REQUEST_CODE, -1);
            int responseCode = intent.getIntExtra(JeeOPlusHttpRequestService.RESPONSE_CODE, -1);
            String responseData = intent.getStringExtra(JeeOPlusHttpRequestService.RESULT_RECEIVER_KEY_NAME);
            boolean error = intent.getBooleanExtra(JeeOPlusHttpRequestService.ERROR_KEY_NAME, false);

            processHttpResponse(requestCode, error, responseCode, responseData);
        }
    }

    /**
     * Ignores replies for other request codes. An error reply shows its text up to the first
     * carriage return, e.g. "Booking not found\rX" shows "Booking not found". A successful 200
     * reply whose first field equals "100" clears the stored booking id and date; any other first
     * field, or an empty body, shows the failure string. A non-error reply whose code is not 200
     * leaves the status unchanged.
     */
    public void processHttpResponse(int requestCode, boolean error, int responseCode, String responseData)
    {
        if (requestCode != ServiceDotCabsFragment.REQUEST_CANCEL_BOOKING)
        {
            return;
        }

        try
        {
            mLock.lock();

            mLastHttpRequestCode = responseCode;

            if (error)
            {
                switch (requestCode)
                {
                    case ServiceDotCabsFragment.REQUEST_CANCEL_BOOKING:
                        if ((responseData == null) || responseData.isEmpty())
                        {
                            mStatusDescription = getString(R.string.failed_tocancel_booking);
                        }
                        else
                        {
                            String[] values = responseData.split("\r");

                            if(values.length > 0)
                            {
                                mStatusDescription = values[0];
                            }
                            else
                            {
                                mStatusDescription = getString(R.string.failed_tocancel_booking);
                            }
                        }

                        default:
                    break;
                }
            }
            else
            {
                if (mLastHttpRequestCode == HttpURLConnection.HTTP_OK)
                {
                    switch (requestCode)
                    {
                        case ServiceDotCabsFragment.REQUEST_CANCEL_BOOKING:
                            if ((responseData == null) || responseData.isEmpty())
                            {
                                mStatusDescription = getString(R.string.failed_tocancel_booking);
                            }
                            else
                            {
                                String[] values = responseData.split("\\r");

                                if(values.length > 0)
                                {
                                    if(values[0].equals("100"))
                                    {
                                        JeeOPlusPreferences.setString(JeeOPlusPreferences.BOOKING_ID, "");
                                        JeeOPlusPreferences.setString(JeeOPlusPreferences.BOOKING_DATE, "");

                                        mStatusDescription = getString(R.string.no_bookings_available);
                                    }
                                    else
                                    {
                                        mStatusDescription = getString(R.string.failed_tocancel_booking);
                                    }
                                }
                                else
                                {
                                    mStatusDescription = getString(R.string.failed_tocancel_booking);
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }
            }

            // Reached for every cancel reply, so the background thread is always released once a
            // matching broadcast is processed.
            mDataAvailableCondition.signal();
        }
        finally
        {
            mLock.unlock();
        }
    }
}
