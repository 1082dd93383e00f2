/*
 * A fragment page that shows the status of taxi bookings held in a shared ServiceUberData object.
 * When the view is created, both the error panel and the booking panel are hidden and setData
 * runs. setData either shows a stored error or starts a background thread. That thread may refresh
 * the booking status, downloads vehicle and driver pictures for every booking, and then renders
 * the first booking on the UI thread. The data object doubles as a lifetime flag: once resetData
 * clears it, UI work and background work both stop. mIsReady stays false while a fetch is in
 * flight.
 */
package quarivik.jeeoplus.services.taxi.uber;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.services.ServiceNavigationAction;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class ServiceUberManageBookingPage1 extends Fragment implements ServiceNavigationAction, View.OnTouchListener
{

    /**
     * Shared page state, set only through newInstance and cleared by resetData; isUIDestroyed
     * treats null here as the page being gone.
     */
    private ServiceUberData mServiceUberData;
    /**
     * False while a fetch runs; set true once an error or booking has been shown, and updateData
     * refuses to run until then.
     */
    private boolean mIsReady = false;
    private boolean mIsActivityDarkTheme;
    private int mDarkThemeTextColor;
    /**
     * Set in onPause and cleared in onResume, so onResume can tell a real resume from the first
     * one.
     */
    private boolean mIsPaused;
    private ReentrantLock mLock = new ReentrantLock(true);
    private Condition mDataAvailableCondition = mLock.newCondition();
    private int mPageId;
    /**
     * True from the start of a background thread's work until its image downloads end; it is
     * written from that thread and read on the UI thread.
     */
    private boolean mIsBackgroundFetchRunning;
    
    
    public ServiceUberManageBookingPage1 ()
    {
    }

    /**
     * Sets the data and page id directly on the instance rather than through the argument bundle,
     * so they are not restored if the system recreates the fragment.
     */
    public static ServiceUberManageBookingPage1 newInstance(ServiceUberData data, int pageId) 
    {
        Bundle args = new Bundle();

        ServiceUberManageBookingPage1 fragment = new ServiceUberManageBookingPage1();
        fragment.mServiceUberData = data;
        fragment.mPageId = pageId;

        fragment.setArguments(args);

        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // When state is being restored, no view is created, so onViewCreated and setData do not
        // run for this instance.
        if(savedInstanceState != null)
            return null;
        
        /* Inflate the layout for this fragment */
        return inflater.inflate(R.layout.service_taxi_uber_managebookingpage1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        RelativeLayout relativeLayout;
        View viewCtl;

        // Dark styling applies only when hosted by ServiceUberActivity and the dark preference is
        // on; the colour is resolved anyway so later calls can use it without checks.
        mIsActivityDarkTheme = getActivity() instanceof ServiceUberActivity && JeeOPlusPreferences.isDarkTheme();
        mDarkThemeTextColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getActivity(), R.attr.colorDarker));
        relativeLayout = (RelativeLayout) getView().findViewById(R.id.service_taxi_uber_pagelayout_id);
        // Sizes the page to the frame layout params supplied by the shared data object.
        relativeLayout.setLayoutParams(mServiceUberData.getFrameLayoutParams());
        if(mIsActivityDarkTheme)
            relativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // Both panels start hidden; showErrorData or showBookingStatus makes exactly one of them
        // visible later.
        viewCtl = view.findViewById(R.id.service_taxi_uber_booking_error_id);
        viewCtl.setVisibility(View.GONE);
        viewCtl = view.findViewById(R.id.service_taxi_uber_booking_layout_id);
        viewCtl.setVisibility(View.GONE);
        setData();
    }

    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() 
    {
        super.onDetach();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // A fetch still running when the page was paused causes setData to start a new fetch on
        // resume, so the page is not left with half-loaded data.
        if(mIsPaused)
        {
            mIsPaused = false;
            if(mIsBackgroundFetchRunning)
            {
                setData();
            }
        }
    }
    
    @Override
    public void onPause()
    {
        mIsPaused = true;
        super.onPause();
        // Signals the shared data object while a fetch is running, unless the page has already
        // been reset.
        if(mIsBackgroundFetchRunning && !isUIDestroyed())
        {
            mServiceUberData.setDataAvailable();
        }
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) 
    {
        /* Consume touches so the controls are unavailable while in subscriber mode */
        return mServiceUberData.isInSubscriberMode();
    }

    /**
     * Shows the booking at the given position, as chosen by the publishing side; it is ignored
     * unless the page is live and in subscriber mode.
     */
    public void pubsubSetBookingStatusSelection(int index)
    {
        ArrayList<BookingStatusData> bookingStatusDataList;
        BookingStatusData bookingStatusData;
        
        if(isUIDestroyed() || !mServiceUberData.isInSubscriberMode())
            return;
        bookingStatusDataList = mServiceUberData.getBookingStatusData();
        // An index at or past the end of the list is ignored, for example index 2 with two
        // bookings.
        if(index < bookingStatusDataList.size())
        {
            bookingStatusData = mServiceUberData.getBookingStatusData().get(index);
            showBookingStatus(bookingStatusData);
        }
    }
    
    @Override
    public void resetData()
    {
        // Signals the data object before dropping it if a fetch is running; after this, every
        // isUIDestroyed check returns true and pending UI posts exit early.
        if(mIsBackgroundFetchRunning && !isUIDestroyed())
        {
            mServiceUberData.setDataAvailable();
        }
        mServiceUberData = null;
    }
    
    @Override
    public void setData()
    {
        if(isUIDestroyed())
            return;
        // Scrolls back to the top so a newly shown result starts at its first line.
        if(getView() != null)
        {
            ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
            scrollView.setScrollY(0);
        }
        ErrorCodeData errorCodeData = mServiceUberData.getErrorCodeData();
        // An error counts only when it has both a code and a description; otherwise bookings are
        // fetched without a status check or a progress dialog.
        if(errorCodeData.hasErrorCode() && errorCodeData.hasErrorDescription())
        {
            showErrorData();
            mIsReady = true;
        }
        else
        {
            fetchBookingStatusData(R.string.searching, false);
        }
    }
    
    @Override
    public void updateData()
    {
        // A refresh needs a finished first load and at least one booking; with an empty list
        // nothing happens.
        if(isUIDestroyed() || !mIsReady || mServiceUberData.getBookingStatusData().isEmpty())
            return;
        if(getView() != null)
        {
            ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
            scrollView.setScrollY(0);
        }
        // Passing true makes the thread query booking status again and show a progress dialog.
        fetchBookingStatusData(R.string.refreshing, true);
    }
    
    @Override
    public boolean isRefreshAvailable()
    {
        return true;
    }

    @Override
    public boolean validateData()
    {
        return true;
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
    
    /**
     * Fixed capabilities: this page offers refresh only, and the filter and sort hooks do nothing.
     */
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
    public void filterData()
    {
    }

    @Override
    public boolean isSortAvailable()
    {
        return false;
    }

    @Override
    public void sortData()
    {
    }
    
    /**
     * Reads the description from the shared error data, so callers set mErrorDescription first
     * when they need a message of their own.
     */
    private void showErrorData()
    {
        ErrorCodeData errorCodeData = mServiceUberData.getErrorCodeData();
        TextView errorText = (TextView)getView().findViewById(R.id.service_taxi_uber_booking_error_id);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(errorCodeData.mErrorDescription);
        if(mIsActivityDarkTheme)
            errorText.setTextColor(mDarkThemeTextColor);
        getView().findViewById(R.id.service_taxi_uber_booking_layout_id).setVisibility(View.GONE);
    }
    
    /**
     * Runs on the UI thread; the network work goes to a new thread and the result comes back
     * through runOnUiThread.
     */
    private void fetchBookingStatusData(final int title, final boolean isUpdateRequired)
    {
        Thread thread;

        // Marks the page not ready so updateData cannot start an overlapping fetch.
        mIsReady = false;
        ((TextView)getView().findViewById(R.id.service_taxi_uber_booking_error_id)).setVisibility(View.GONE);
        if(isUpdateRequired)
        {
            ProgressDialog progressDialog = mServiceUberData.getProgressDialog();
            progressDialog.setMessage(getString(title));
            progressDialog.show();
        }
        
        thread = new Thread()
        {
            @Override
            public void run() 
            {
                // Exits early if resetData ran before the thread started, leaving the running flag
                // untouched.
                if(isUIDestroyed())
                    return;
                mIsBackgroundFetchRunning = true;
                int status = 3;
                // The booking status is checked again only on a refresh and never in subscriber
                // mode; subscribers only display data they already hold.
                if(isUpdateRequired && !mServiceUberData.isInSubscriberMode())
                {
                    mServiceUberData.checkBookingStatus();
                }
                if(status == 3)
                {
                    // Each booking gets its vehicle and driver bitmaps filled in on this thread; a
                    // null URL leaves that image as it was.
                    for(BookingStatusData bookingStatusData : mServiceUberData.getBookingStatusData())
                    {
                        if(bookingStatusData.mVehiclePictureUrl != null)
                            bookingStatusData.mVehicleImage = JeeOPlusHttpRequestService.getImageFromUrl(bookingStatusData.mVehiclePictureUrl);
                        if(bookingStatusData.mDriverPictureUrl != null)
                            bookingStatusData.mDriverImage = JeeOPlusHttpRequestService.getImageFromUrl(bookingStatusData.mDriverPictureUrl);
                    }
                }
                // Cleared before the UI post, so a pause after this point does not signal the data
                // object or restart the fetch.
                mIsBackgroundFetchRunning = false;
                if(!isUIDestroyed())
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() 
                        {
                            // Checked again on the UI thread because resetData may have run while
                            // the Runnable was queued.
                            if(isUIDestroyed())
                                return;
                            // The dialog is touched only if this fetch showed it, and it is
                            // dismissed only if it is still visible.
                            if(isUpdateRequired)
                            {
                                ProgressDialog progressDialog = mServiceUberData.getProgressDialog();
                                if(progressDialog.isShowing())
                                    progressDialog.dismiss();
                            }
                            showBookingStatus();
                            mIsReady = true;
                        }
                    });
            }
        };
        thread.start();
    }

    /**
     * No-op in the light theme, so the layout's own colours remain.
     */
    private void setTextColor(TextView textCtl)
    {
        if(mIsActivityDarkTheme)
        {
            textCtl.setTextColor(mDarkThemeTextColor);
            textCtl.setHintTextColor(mDarkThemeTextColor);
        }
    }
    
    /**
     * Shows the stored error, a no-bookings message, or the first booking. It then refreshes the
     * cancel control and, in publisher mode, pushes the current state to subscribers.
     */
    private void showBookingStatus()
    {
        ArrayList<BookingStatusData> bookingStatusDataList;
        BookingStatusData bookingStatusData;
        ErrorCodeData errorCodeData = mServiceUberData.getErrorCodeData();
        
        if(errorCodeData.hasErrorCode() && errorCodeData.hasErrorDescription())
        {
            showErrorData();
        }
        else
        {
            bookingStatusDataList = mServiceUberData.getBookingStatusData();
            // An empty list is reported through the error panel by overwriting the shared error
            // description.
            if(bookingStatusDataList.isEmpty())
            {
                errorCodeData.mErrorDescription = getString(R.string.no_bookings_available);
                showErrorData();
            }
            else
            {
                // The first booking is selected by default, and its request id becomes the one a
                // cancel would target.
                bookingStatusData = bookingStatusDataList.get(0);
                showBookingStatus(bookingStatusData);
                mServiceUberData.setBookingStatusSelectedIndex(0);
                mServiceUberData.setCancelRequestId(bookingStatusData.mRequestId);
            }
        }
        // Runs in every branch, so cancel visibility matches whatever the page now shows.
        mServiceUberData.setCancelControlVisibility();
        if(mServiceUberData.isInPublisherMode())
            mServiceUberData.getServicePubSub().setCurrentState();
    }
    
    /**
     * Fills every field from one booking and clears any field whose value is null, so values from
     * a previously shown booking never linger; a null booking blanks all fields.
     */
    private void showBookingStatus(BookingStatusData bookingStatusData)
    {
        View view;
        TextView textCtl;
        ImageView imageView;
        
        view = getView();
        ((TextView)view.findViewById(R.id.service_taxi_uber_booking_error_id)).setVisibility(View.GONE);
        view.findViewById(R.id.service_taxi_uber_booking_layout_id).setVisibility(View.VISIBLE);
        textCtl = (TextView)view.findViewById(R.id.service_taxi_uber_booking_statuslabel_id);
        setTextColor(textCtl);
        textCtl = (TextView)view.findViewById(R.id.service_taxi_uber_booking_status_id);
        setTextColor(textCtl);
        textCtl.setText(bookingStatusData != null ? ServiceUberHelper.getStatusDescription(bookingStatusData.mStatus) : null);
        textCtl = (TextView)view.findViewById(R.id.service_taxi_uber_booking_etalabel_id);
        setTextColor(textCtl);
        textCtl = (TextView)view.findViewById(R.id.service_taxi_uber_booking_eta_id);
        setTextColor(textCtl);
        // An ETA of 5 is shown as "5" followed by a space and the mins string.
        if(bookingStatusData != null && bookingStatusData.mETAInMts != null)
            textCtl.setText(String.valueOf(bookingStatusData.mETAInMts)+" "+getString(R.string.mins));
        else
            textCtl.setText(null);
        imageView = (ImageView)view.findViewById(R.id.service_taxi_uber_booking_vehicle_id);
        if(bookingStatusData != null && bookingStatusData.mVehicleImage != null)
        {
            imageView.setImageBitmap(bookingStatusData.mVehicleImage);
        }
        else
        {
            // Falls back to a bundled taxi icon that matches the theme when no vehicle image was
            // downloaded.
            imageView.setImageResource(mIsActivityDarkTheme ? R.drawable.taxi_white_36 : R.drawable.taxi_36);
        }
        textCtl = (TextView)view.findViewById(R.id.service_taxi_uber_booking_vehickemakemodel_id);
        setTextColor(textCtl);
        // Make and model are shown only together; if either is null the line is cleared.
        if(bookingStatusData != null && bookingStatusData.mVehicleMake != null && bookingStatusData.mVehicleModel != null)
            textCtl.setText(bookingStatusData.mVehicleMake+" "+bookingStatusData.mVehicleModel);
        else
            textCtl.setText(null);
        textCtl = (TextView)view.findViewById(R.id.service_taxi_uber_booking_vehiclenumber_id);
        setTextColor(textCtl);
        if(bookingStatusData != null && bookingStatusData.mVehicleNumberPlate != null)
            textCtl.setText(bookingStatusData.mVehicleNumberPlate);
        else
            textCtl.setText(null);
        imageView = (ImageView)view.findViewById(R.id.service_taxi_uber_booking_driver_id);
        if(bookingStatusData != null && bookingStatusData.mDriverImage != null)
            imageView.setImageBitmap(bookingStatusData.mDriverImage);
        else
            imageView.setImageResource(mIsActivityDarkTheme ? R.drawable.emptyprofileimage_36_white : R.drawable.emptyprofileimage_36_grey);
        textCtl = (TextView)view.findViewById(R.id.service_taxi_uber_booking_drivername_id);
        setTextColor(textCtl);
        if(bookingStatusData != null && bookingStatusData.mDriverName != null)
            textCtl.setText(bookingStatusData.mDriverName);
        else
            textCtl.setText(null);
        textCtl = (TextView)view.findViewById(R.id.service_taxi_uber_booking_driverphone_id);
        setTextColor(textCtl);
        if(bookingStatusData != null && bookingStatusData.mDriverPhoneNumber != null)
            textCtl.setText(bookingStatusData.mDriverPhoneNumber);
        else
            textCtl.setText(null);
        textCtl = (TextView)view.findViewById(R.id.service_taxi_uber_booking_driverrating_id);
        setTextColor(textCtl);
        if(bookingStatusData != null && bookingStatusData.mDriverRating != null)
            textCtl.setText(bookingStatusData.mDriverRating);
        else
            textCtl.setText(null);
    }
    
    /**
     * Page lifetime is judged only by whether the shared data has been cleared, not by the
     * fragment's attach or view state.
     */
    private boolean isUIDestroyed()
    {
        return mServiceUberData == null;
    }
    
}
