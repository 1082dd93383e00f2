/*
 * Hosts a taxi booking service inside a chat screen. It switches between a create-booking flow of
 * up to three child pages and a manage-booking flow of one page, and can mirror its state to the
 * chat partner through a publish/subscribe node. Requests run on background threads through
 * ServiceUberRequestProcessing, which reports back through the setters this class implements;
 * results are then posted to the UI thread with runOnUiThread, and that step is skipped once the
 * host reports its UI destroyed. The pair mCurrentOptionId and mCurrentPageId selects the visible
 * page, and setCurrentFragmentPage creates, caches, shows and hides the child fragments under a
 * fair lock that handleSharingModeChanges also takes. In subscriber mode local navigation clicks
 * are ignored and the pubsubSet methods apply the partner's state; events that arrive while paused
 * are flagged so onResume can replay the node items.
 */
package quarivik.jeeoplus.services.taxi.uber;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.SharingState;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.ParcelableNameValuePair;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.pubsub.JeeOPlusPubSub;
import quarivik.jeeoplus.services.ServiceActionListener;
import quarivik.jeeoplus.services.ServiceFragment;
import quarivik.jeeoplus.services.ServiceNavigationAction;
import quarivik.jeeoplus.services.ServiceRestoreState;
import quarivik.jeeoplus.services.ServiceSelectorData;
import quarivik.jeeoplus.services.ServiceSharingData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/**
 * Main fragment for service based on taxi aggregator : Uber.
 * Providing the user interface for 2 options as given below.
 * <pre>
 * 1) Create booking :
 * Creates Create Booking fragment on service startup.
 *
 * 2) Manage booking :
 * Displays booking status after user creates booking.
 * </pre>
 * @see ServiceUberData
 * @see ServiceSharingData
 *
 */
public class ServiceUberFragment extends Fragment implements ServiceFragment, View.OnClickListener
        , ServiceUberData, ServiceSharingData {

    /**
     * Fragment manager for the child pages.
     */
    private FragmentManager mFragmentManager;
    /**
     * Reference to the previous fragment.
     */
    private Fragment mPreviousFragment;
    /**
     * Calls from the fragment to the activity view.
     */
    private SharingState mSharingState;
    /**
     * Calls from the sharing scenarios to the activity view.
     */
    private JeeOPlusActivity mParentActivity;

    /**
     * Reference to the label.
     */
    private TextView mServiceLabel;
    /**
     * This parameter returns true if the application in paused mode.
     */
    private boolean mIsPaused;

    /**
     * Pages of Create Booking option.
     */
    private Map<Integer, Fragment> mCreateBookingPages;
    /**
     * Pages of Manage Booking option.
     */
    private Map<Integer, Fragment> mManageBookingPages;
    /**
     * List of current bookings.
     */
    private ArrayList<BookingStatusData> mBookingStatusData;
    /**
     * List of car details.
     */
    private ArrayList<ProductDetails> mProductDetails;
    /**
     * Error code information.
     */
    private ErrorCodeData mErrorCodeData;
    /**
     * It represents selected booking from Booking status list.
     */
    private int mBookingStatusSelectedIndex;
    /**
     * Booking status.
     */
    private byte mBookingStatusResult;
    /**
     * Current option id. (Create booking or Manage booking)
     */
    private int mCurrentOptionId;
    /**
     * Current page id.
     */
    private int mCurrentPageId;
    /**
     * This parameter returns true if sharing scenario is running in progress.
     */
    private boolean mIsSharingScenarioInProgress;

    /**
     * Processes requests to the Uber api.
     */
    private ServiceUberRequestProcessing mServiceUberRequestProcessing;
    /**
     * User name of the sharing partner.
     */
    private String mSharingUserName;
    /**
     * Display name of the sharing partner.
     */
    private String mSharingDisplayName;
    /**
     * Current booking information.
     */
    private CreateBookingData mCreateBookingData;

    /**
     * This parameter returns true if service fragment in the restore mode.
     */
    private boolean mIsInRestoreMode;

    /**
     * Reference to the service pubsub.
     */
    private ServiceUberPubSub mServiceUberPubSub;

    /**
     * Lock for service data.
     */
    private ReentrantLock mLock;
    /**
     * Condition for service data.
     */
    private Condition mDataAvailableCondition;

    /**
     * Progress dialog for service scenarios.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Frame layout params.
     */
    private ViewGroup.LayoutParams mFrameLayoutParams;

    /**
     * If the sharing events are missed when chat activity is paused.
     * Update the latest event based on this request.
     */
    private boolean mSharingEventsMissedOnPause;

    /**
     * Booking id pass to cancel option.
     */
    private String mCancelRequestId;

    /**
     * Data id for the Uber fragment.
     */
    private int mDataId;

    /**
     * Account details for OAuth2.0.
     */
    private static AuthorizationData mAuthorizationData;

    /**
     * This parameter returns true if there is a booking request is running in progress.
     */
    private boolean mIsProcessingBooking;
    /**
     * This parameter returns true if the booking status showing in the surge confirmation dialog.
     */
    private boolean mIsProcessingBookingInSurgeConfirmation;
    /**
     * This parameter returns true if there is a cancel booking request is running in progress.
     */
    private boolean mIsProcessingCancel;

    static {
        // Created once for the class and shared by every instance. beginUberAuthorization and
        // restoreState refill this same object from the database, and the bearer header and reset
        // helpers work on it too.
        mAuthorizationData = new AuthorizationData();
    }

    /**
     * Creates a new fragment for the Uber taxi service.
     * @param sharingState   Calls from the fragment to the activity view.
     * @return Sharing fragment for uber service.
     */
    public static ServiceUberFragment newInstance(SharingState sharingState) {
        // The argument bundle stays empty; the host, the partner names and the request processor
        // are set directly on the new instance. The host passed in must be a JeeOPlusActivity and
        // a ChatActivity as well as a SharingState, or the casts below throw ClassCastException.
        Bundle args =  new Bundle();
        ServiceUberFragment fragment = new ServiceUberFragment();

        fragment.mParentActivity = (JeeOPlusActivity)sharingState;
        fragment.mSharingState = sharingState;
        fragment.mSharingUserName = sharingState.getToUserName();
        fragment.mSharingDisplayName = sharingState.getToDisplayName();
        fragment.mServiceUberRequestProcessing = new ServiceUberRequestProcessing((ChatActivity)sharingState, fragment);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Initializes the default state.
     */
    public ServiceUberFragment() {
        // Index, option and result fields use -1 for nothing selected, and mCurrentPageId starts
        // at 0. The lock is created fair, so threads waiting in setCurrentFragmentPage and
        // handleSharingModeChanges get it in roughly arrival order.
        mProgressDialog = null;
        mIsInRestoreMode = false;
        mIsProcessingBooking = mIsProcessingBookingInSurgeConfirmation = mIsProcessingCancel = false;
        mSharingEventsMissedOnPause = false;
        mFrameLayoutParams = null;
        mIsPaused = false;
        mFragmentManager = null;
        mCreateBookingPages = new HashMap<>();
        mManageBookingPages = new HashMap<>();
        mBookingStatusData = new ArrayList<>();
        mProductDetails = new ArrayList<>();
        mErrorCodeData = new ErrorCodeData();
        mCurrentOptionId = mBookingStatusSelectedIndex = -1;
        mBookingStatusResult = -1;
        mCurrentPageId = 0;
        mIsSharingScenarioInProgress = false;
        mServiceUberPubSub = null;
        mPreviousFragment = null;
        mLock = new ReentrantLock(true);
        mDataAvailableCondition = mLock.newCondition();
    }

    /**
     * When the framework recreates the fragment with saved state it returns no view, so only a
     * fresh instance inflates the taxi layout. The class name is recorded first through
     * CoreApplication.trackBreadcrumb.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        return (savedInstanceState != null) ? null : inflater.inflate(R.layout.service_taxi_uber, container, false);
    }

    /**
     * Click listeners and icon tints are attached as soon as the view exists, before setData or
     * restoreState choose a page.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setControls();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The receiver handling has two cases. If the fragment was paused while a booking or cancel
     * request was running, onPause left the receiver registered, so nothing is re-registered here.
     * A booking in that state that is not waiting on surge confirmation then moves on to the
     * status page. Otherwise the receiver is unregistered and registered again, so it is
     * registered afresh after every resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mParentActivity != null) {
            if (mIsPaused && (mIsProcessingBooking || mIsProcessingCancel)) {
                if (mIsProcessingBooking && !mIsProcessingBookingInSurgeConfirmation) {
                    // Query booking again.
                    queryBookingStatus();
                }
            } else {
                mServiceUberRequestProcessing.unregisterReceiver();
                mServiceUberRequestProcessing.registerReceiver();
            }
        }

        // Sharing events that the pubsubSet methods dropped while paused are replayed here, but
        // only for a subscriber and never during restoreState. If the publisher's node has gone,
        // the subscription is torn down and the share icon restored instead.
        if (mSharingEventsMissedOnPause && !isInRestoreMode() && isInSubscriberMode()) {
            if (mServiceUberPubSub.isNodeNotAvailable(mServiceUberPubSub.getNodeName())) {
                resetSharingMode();
                updateSharingModeControls();
            } else {
                // Page id 1 of option 0 is the car list page. Its open details window is closed
                // first so the replayed items start from a known state; an index of -2 is skipped,
                // as no window needs resetting.
                if (mCurrentOptionId == 0 && mCurrentPageId == 1) {
                    ServiceUberCreateBookingPage2 bookingPage2 =
                            (ServiceUberCreateBookingPage2)mCreateBookingPages.get(mCurrentPageId);
                    int index = bookingPage2.getCarDetailsWindowIndex();
                    if (index != -2) {
                        // Reset the car details window state before processing missed node items.
                        bookingPage2.pubsubSetCarDetailsVisibility(index, index, false);
                    }
                }
                // Node items are processed on a new thread so the UI thread does not wait for
                // processNodeItems.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        mServiceUberPubSub.processNodeItems(mServiceUberPubSub.getNodeName());
                    }
                };
                thread.start();
            }
        }
        // Cleared in every case, so events missed before this resume are replayed at most once.
        mSharingEventsMissedOnPause = false;

        mIsPaused = false;
    }

    @Override
    public void onPause() {
        // Set before the superclass call so the completion step of createBooking sees the paused
        // state at once.
        mIsPaused = true;
        super.onPause();

        if (mParentActivity != null) {
            // The receiver stays registered while a booking or cancel request is outstanding, so
            // its result is still received and onResume can act on it.
            if (!mIsProcessingBooking && !mIsProcessingCancel) {
                mServiceUberRequestProcessing.unregisterReceiver();
            }
        }
    }

    /**
     * Remove all the Fragments from FragmentManager.
     * @param fm  FragmentManager
     * @param fmTransactions FragmentTransaction
     * @param resetServerConnections  If true reset existing server connections.
     */
    @Override
    public void removeChildFragments(FragmentManager fm, FragmentTransaction fmTransactions, boolean resetServerConnections) {
        // Clearing the previous fragment stops setCurrentFragmentPage from later hiding a fragment
        // that is removed here. Each page has its data reset before removal, and the transaction
        // is not committed in this method.
        mPreviousFragment = null;
        for (Fragment frag : mCreateBookingPages.values())
        {
            if (frag instanceof ServiceNavigationAction) {
                ((ServiceNavigationAction)frag).resetData();
            }
            fmTransactions.remove(frag);
        }
        mCreateBookingPages.clear();

        for (Fragment frag : mManageBookingPages.values())
        {
            if (frag instanceof ServiceNavigationAction) {
                ((ServiceNavigationAction)frag).resetData();
            }
            fmTransactions.remove(frag);
        }
        mManageBookingPages.clear();

        // The stop message goes out first because sendStopSharingMessage picks its code from the
        // current publisher or subscriber mode. resetSharingMode drops the pubsub object, after
        // which both mode checks return false and nothing would be sent.
        sendStopSharingMessage();
        resetSharingMode();
    }

    @Override
    public void onClick(View v) {
        // The share button works in every mode. All other buttons are ignored while subscribed,
        // because a subscriber's pages follow the publisher through the pubsubSet methods rather
        // than local navigation.
        int id = v.getId();
        if (id == R.id.service_share_id) {
            shareActions();
        } else if (!isInSubscriberMode()) {
            switch (id) {
                case R.id.service_book_id:{
                    createBooking();
                }
                break;

                case R.id.service_cancel_id: {
                    cancelBooking();
                }
                break;

                case R.id.previous_item_id:
                case R.id.previous_item_layout_id: {
                    showPreviousItem();

                }
                break;

                case R.id.next_item_id:
                case R.id.next_item_layout_id: {
                    showNextItem();
                }
                break;

                case R.id.service_refresh_id: {
                    refreshData();
                }
                break;
            }
        }
    }

    @Override
    public int getDataId() {
        return mDataId;
    }

    @Override
    public void setData(FragmentManager fm, int dataId) {
        // The layout params of the page container are captured once, the first time setData or
        // restoreState runs, and handed to child pages through getFrameLayoutParams.
        if (mFrameLayoutParams == null) {
            View view = getView().findViewById(R.id.service_taxi_framelayout_id);
            mFrameLayoutParams = view.getLayoutParams();
        }
        mDataId = dataId;
        mFragmentManager = fm;
        // The booking status check runs off the UI thread. A status of 3 with at least one stored
        // booking opens option 1; any other status, or 3 with an empty list, opens option 0. For
        // example, status 3 with one booking gives startOption(1), which then picks the manage
        // page or the in-process create page by the booking's driver name.
        Thread thread = new Thread() {
            @Override
            public void run() {
                final byte status = checkBookingStatus();
                if (!mSharingState.isUIDestroyed()) {
                    mParentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The container is shown and the status view removed only when the
                            // check has finished, so the status view stays visible while
                            // checkBookingStatus runs.
                            View viewCtl = getView().findViewById(R.id.service_taxi_framelayout_id);
                            viewCtl.setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.service_status_id).setVisibility(View.GONE);

                            int optionId = 0;
                            if (status != 3) {
                                optionId = 0;
                            } else {
                                if (!mBookingStatusData.isEmpty()) {
                                    optionId = 1;
                                }
                            }
                            startOption(optionId);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    @Override
    public void setData(FragmentManager fm, final ServiceSelectorData serviceSelectorData) {
    }

    /**
     * Always false here; the current sharing role is reported through isInPublisherMode and
     * isInSubscriberMode instead.
     */
    @Override
    public boolean isInSharingMode() {
        return false;
    }

    @Override
    public void animateSharingControl(int sharingMode) {
    }

    @Override
    public ArrayList<String> getChildFragmentTags() {
        // Collects the tags of every cached page of both flows and skips null entries. The tags
        // are the option-and-page strings built in setCurrentFragmentPage, such as "01".
        ArrayList<String> listFragmentTags = new ArrayList<>();
        for (Fragment frag : mCreateBookingPages.values())
        {
            if (frag != null) {
                listFragmentTags.add(frag.getTag());
            }
        }

        for (Fragment frag : mManageBookingPages.values())
        {
            if (frag != null) {
                listFragmentTags.add(frag.getTag());
            }
        }

        return listFragmentTags;
    }

    @Override
    public ArrayList<String> getState() {
        // The list has a fixed layout that restoreState reads back: index 0 is an empty entry, 1
        // the sharing mode byte as text, 2 the node name with null stored as an empty string, 3
        // the current state, and an optional index 4 with the open car details window. The pubsub
        // object is created if needed so the state can be read even when not sharing.
        ArrayList<String> data = new ArrayList<>();
        initServicePubSub();
        String name = mServiceUberPubSub.getNodeName();
        if (name == null) {
            name = "";
        }
        data.add("");
        // Written with Byte.toString and read back with Byte.parseByte, so a subscriber mode of 2
        // round-trips as the string "2".
        data.add(Byte.toString(mServiceUberPubSub.getSharingMode()));
        data.add(name);
        data.add(mServiceUberPubSub.getCurrentState());
        // Get the car details visibility, if available.
        if (mCurrentOptionId == 0 && mCurrentPageId == 1) {
            ServiceUberCreateBookingPage2 bookingPage2 =
                    (ServiceUberCreateBookingPage2)mCreateBookingPages.get(mCurrentPageId);
            // Saved only when page 1 of option 0 is cached, a window is open (index other than -2)
            // and the pubsub returns non-empty data, so the list holds four or five entries.
            int index = bookingPage2.getCarDetailsWindowIndex();
            if (index != -2) {
                String carDetailData = mServiceUberPubSub.getCarDetailsVisibilityData(index, true);
                if (carDetailData != null && !carDetailData.isEmpty()) {
                    data.add(carDetailData);
                }
            }
        }
        return data;
    }

    @Override
    public void restoreState(FragmentManager fm, int dataId, final ArrayList<String> pubsubData,
                             final ServiceRestoreState serviceRestoreState) {
        // Same container capture as setData, done before the restore thread starts so that pages
        // created during the restore can use it.
        if (mFrameLayoutParams == null) {
            View view = getView().findViewById(R.id.service_taxi_framelayout_id);
            mFrameLayoutParams = view.getLayoutParams();
        }
        mDataId = dataId;
        mFragmentManager = fm;

        Thread thread = new Thread() {
            @Override
            public void run() {
                // onServiceRestoreBegin and onServiceRestoreEnd bracket the whole restore on the
                // worker thread. The end callback runs even when restoring throws, because the
                // catch below records the exception and execution continues.
                if (serviceRestoreState != null) {
                    serviceRestoreState.onServiceRestoreBegin();
                }
                // Authorization and bookings are reloaded from the database before
                // checkBookingStatus, so the status check sees the stored account and booking
                // list.
                ArrayList<BookingStatusData> bookingStatusData = mBookingStatusData;
                ServiceUberHelper.loadAuthorizationDataFromDatabase(mAuthorizationData);
                ServiceUberHelper.loadBookingStatusDataFromDatabase(bookingStatusData);
                checkBookingStatus();

                // Restore mode stays on while the node is reopened. During this window onResume
                // does not replay missed events, and the saved state below is applied only if the
                // flag is still set.
                mIsInRestoreMode = true;

                try {
                    initServicePubSub();
                    boolean startupSuccess = false;
                    // Check subscriber (2) or publisher (1) mode and subscribe / restore node.
                    byte sharingMode = Byte.parseByte(pubsubData.get(1));
                    String nodeName = pubsubData.get(2);
                    if (sharingMode == JeeOPlusPubSub.SHARINGMODE_SUBSCRIBER) {
                        // Resubscribe to the existing node and process its items.
                        JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
                        // A successful resubscribe turns restore mode off before processing items.
                        // The live node items then take precedence, and the saved state at indices
                        // 3 and 4 is not applied.
                        if (mServiceUberPubSub.subscribe(nodeName, conn.getFullJID())) {
                            mServiceUberPubSub.setSubscriberMode();
                            startupSuccess = true;
                            mIsInRestoreMode = false;
                            mServiceUberPubSub.processNodeItems(nodeName);
                        }
                    } else if (sharingMode == JeeOPlusPubSub.SHARINGMODE_PUBLISHER) {
                        // Reopening this user's own node keeps restore mode on, so the saved state
                        // is replayed below.
                        if (mServiceUberPubSub.restoreNode(nodeName)) {
                            mServiceUberPubSub.setPublisherMode();
                            startupSuccess = true;
                        }
                    }
                    // On failure, including a saved mode that is neither subscriber nor publisher,
                    // the stored node name is cleared. A later setSharingMode then finds no name
                    // to restore.
                    if (startupSuccess && !mSharingState.isUIDestroyed()) {
                        mParentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateSharingModeControls();
                            }
                        });
                    } else {
                        JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, null);
                    }

                    // Restore the saved state unless resubscribed.
                    if (mIsInRestoreMode) {
                        // Index 3 goes through CoreHelper.fromBase64String before
                        // handleCurrentState, so the current-state string from getState is read
                        // back in that encoding.
                        byte[] dataBuffer = CoreHelper.fromBase64String(pubsubData.get(3), false);
                        mServiceUberPubSub.handleCurrentState(dataBuffer);
                        // Index 4 holds the UI state and is read only when the list has more than
                        // four entries.
                        if (pubsubData.size() > 4) {
                            dataBuffer = CoreHelper.fromBase64String(pubsubData.get(4), false);
                            mServiceUberPubSub.handleUIState(dataBuffer);
                        }
                    }

                } catch (Exception ex) {
                    // Any failure, such as a malformed mode string or a list too short for the
                    // indices read above, is recorded and ends the restore attempt early. The
                    // steps after the catch still run.
                    CoreApplication.trackException(ex);
                }

                // Restore mode is turned off after restoring, so onResume replays missed sharing
                // events again.
                mIsInRestoreMode = false;

                if (serviceRestoreState != null) {
                    serviceRestoreState.onServiceRestoreEnd();
                }
            }
        };
        thread.start();
    }

    @Override
    public void setDataAvailable() {
        mServiceUberRequestProcessing.setDataAvailable();
    }

    @Override
    public ProgressDialog getProgressDialog() {
        // Created lazily and reused by every request in this fragment. It is not cancelable, so
        // the user cannot dismiss it while a background request runs; each completion path
        // dismisses it itself.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mParentActivity);
            mProgressDialog.setCancelable(false);
        }

        return mProgressDialog;
    }

    @Override
    public CreateBookingData getCreateBookingData() {
        return mCreateBookingData;
    }

    @Override
    public ArrayList<BookingStatusData> getBookingStatusData() {
        return mBookingStatusData;
    }

    @Override
    public void setBookingStatusSelectedIndex(int index) {
        mBookingStatusSelectedIndex = index;
    }

    @Override
    public int getBookingStatusSelectedIndex() {
        return mBookingStatusSelectedIndex;
    }

    @Override
    public ArrayList<ProductDetails> getProductDetails() {
        return mProductDetails;
    }

    @Override
    public void setProductDetailsSelectedIndex(int index) {
        mBookingStatusSelectedIndex = index;
    }

    @Override
    public int getProductDetailsSelectedIndex() {
        return mBookingStatusSelectedIndex;
    }

    @Override
    public void setCancelRequestId(String requestId) {
        mCancelRequestId = requestId;
    }

    @Override
    public int getOption() {
        return mCurrentOptionId;
    }

    @Override
    public int getCurrentPageId() {
        return mCurrentPageId;
    }

    @Override
    public ErrorCodeData getErrorCodeData() {
        return mErrorCodeData;
    }

    /**
     * Every start clears the error data and the selected index. Option 0 begins a fresh booking at
     * the last known address, or at an empty address when none is known.
     */
    @Override
    public void startOption(int optionId) {
        mErrorCodeData.reset();
        mCurrentOptionId = optionId;

        mBookingStatusSelectedIndex = -1;
        if (mCurrentOptionId == 0) {
            mCreateBookingData = new CreateBookingData();
            mCreateBookingData.mAddress = JeeOPlusLocationManager.getInstance().getLastAddressData();
            if (mCreateBookingData.mAddress == null) {
                mCreateBookingData.mAddress = new JeeOPlusAddressData();
            }
            startCreateBooking();
        } else {
            // Option 1 needs a non-empty booking list, since it reads the first entry. With a
            // driver name the manage page opens. Without one the flow switches back to option 0
            // and shows page 2 for that request at its pickup point; for example, pickup strings
            // "12.5" and "77.6" become an address at 12.5, 77.6. Non-numeric strings throw
            // NumberFormatException here.
            BookingStatusData bookingStatusData = mBookingStatusData.get(0);
            if (bookingStatusData.mDriverName != null) {
                startManageBooking();
            } else {
                mCurrentOptionId = 0;
                double latitude = Double.parseDouble(bookingStatusData.mPickupLatitude);
                double longitude = Double.parseDouble(bookingStatusData.mPickupLongitude);
                mCreateBookingData = new CreateBookingData();
                mCreateBookingData.mRequestId = bookingStatusData.mRequestId;
                mCreateBookingData.mAddress = new JeeOPlusAddressData(latitude, longitude);
                showCreateBookingInProcess();
            }
        }
    }

    @Override
    public ViewGroup.LayoutParams getFrameLayoutParams() {
        return mFrameLayoutParams;
    }

    @Override
    public void setCancelControlVisibility() {
        // Cancel is visible only when the first booking's status is exactly "accepted" and the
        // screen is the manage page (option 1, page 0) or the create flow's last page (option 0,
        // page 2). For example, "accepted" on option 0, page 1 still hides it. INVISIBLE keeps the
        // button's space in the layout.
        boolean isVisible = mBookingStatusData.isEmpty() ? false : true;
        if (isVisible) {
            BookingStatusData statusData = mBookingStatusData.get(0);
            isVisible = (statusData.mStatus != null && statusData.mStatus.equals("accepted")) ? true : false;
        }

        if (isVisible && mCurrentOptionId == 1 && mCurrentPageId == 0) {
            isVisible = true;
        } else if (isVisible && mCurrentOptionId == 0 && mCurrentPageId == 2) {
            isVisible = true;
        } else {
            isVisible = false;
        }

        View viewCtl = getView().findViewById(R.id.service_cancel_id);
        viewCtl.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean isPaused() {
        return mIsPaused;
    }

    @Override
    public AuthorizationData getAuthorizationData() {
        return mAuthorizationData;
    }

    /**
     * The receiver is registered before any request so that replies are received;
     * showServiceUberFragment unregisters it again. A stored non-empty access token is reused, or
     * refreshed first when the helper reports a refresh is required. Without a token the login
     * activity is started.
     */
    @Override
    public void beginUberAuthorization() {
        // Registering local request processing to receive events.
        mServiceUberRequestProcessing.registerReceiver();

        // Before connection open the view.
        ServiceUberHelper.loadAuthorizationDataFromDatabase(mAuthorizationData);
        ServiceUberHelper.loadBookingStatusDataFromDatabase(mBookingStatusData);

        if (mAuthorizationData.mAccessToken != null && !mAuthorizationData.mAccessToken.isEmpty()) {
            if (ServiceUberHelper.isAuthorizationTokenRefreshRequired(mAuthorizationData)) {
                refreshAuthorizationTokenAndShow();
            } else {
                showServiceUberFragment(false);
            }
        } else {
            showLoginView();
        }
    }

    @Override
    public void revokeAuthorization() {
        mServiceUberRequestProcessing.revokeAuthorization();
        resetAuthorization();
    }

    @Override
    public void resetAuthorization() {
        ServiceUberHelper.resetAuthorization(mAuthorizationData);
    }

    @Override
    public ParcelableNameValuePair getAuthorizationBearerHeader() {
        return ServiceUberHelper.getAuthorizationBearerHeader(mAuthorizationData);
    }

    @Override
    public void getAuthorizationToken(final String code) {
        // The code exchange runs on a new thread. A failed exchange also revokes authorization
        // before the result is shown, and the error flag is passed on to showServiceUberFragment.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                boolean isHandlerError = false;
                if (code != null && !code.isEmpty()) {
                    isHandlerError = mServiceUberRequestProcessing.getAuthorizationToken(code);
                }
                final boolean isError = isHandlerError;
                if (isError) {
                    revokeAuthorization();
                }
                if (!mSharingState.isUIDestroyed()) {
                    mParentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showServiceUberFragment(isError);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    @Override
    public void setSurgeConfirmationCode(String code) {
        mServiceUberRequestProcessing.setSurgeConfirmationCode(code);
    }

    @Override
    public byte checkBookingStatus() {
        return mServiceUberRequestProcessing.checkBookingStatus();
    }

    @Override
    public void setBookingStatusResult(byte result) {
        mBookingStatusResult = result;
    }

    @Override
    public void processBookingStatus(String data) {
        // Parses the raw response into mBookingStatusData, the same list that setData, startOption
        // and the cancel control read.
        ServiceUberHelper.processBookingStatus(data, mBookingStatusData);
    }

    /**
     * Returns reference to the service pubsub.
     * @return ServiceUberPubSub
     */
    @Override
    public ServiceUberPubSub getServicePubSub() {
        return mServiceUberPubSub;
    }

    // Sharing functionality.

    @Override
    public boolean isInSubscriberMode() {
        // Without a pubsub object the fragment is not sharing, so both mode checks return false.
        // resetSharingMode relies on this by setting the object to null.
        return mServiceUberPubSub == null ? false : mServiceUberPubSub.isInSubscriberMode();
    }

    @Override
    public boolean isInPublisherMode() {
        return mServiceUberPubSub == null ? false : mServiceUberPubSub.isInPublisherMode();
    }

    @Override
    public String getSharingDisplayName() {
        return mSharingDisplayName;
    }

    @Override
    public void shareActions() {
        // The in-progress flag blocks a second toggle until the worker thread has finished
        // handleSharingModeChanges. The current page must report ready, but its data is not
        // validated here.
        if (!mIsSharingScenarioInProgress) {
            if (isPageReadyAndDataValid(false)) {
                mIsSharingScenarioInProgress = true;
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        handleSharingModeChanges();
                        mIsSharingScenarioInProgress = false;
                    }
                };
                thread.start();
            }
        }
    }

    @Override
    public boolean isAvailableToSubscribe() {
        return false;
    }

    @Override
    public void setInProcessingBooking(boolean isInProcessingBooking) {
        // Set by the request processor. onPause and onResume read these flags to keep the receiver
        // registered and to continue the booking flow after a pause.
        mIsProcessingBooking = isInProcessingBooking;
    }

    @Override
    public void setInProcessingBookingInSurgeConfirmation(boolean isInProcessingBooking) {
        mIsProcessingBookingInSurgeConfirmation = isInProcessingBooking;
    }

    @Override
    public void setInProcessingCancelRequest(boolean isInProcessingCancelRequest) {
        mIsProcessingCancel = isInProcessingCancelRequest;
    }

    @Override
    public void setLocation(final JeeOPlusAddressData addressData, boolean isRefreshRequired) {
        // Only page 0 of the create flow stores a new address. On other pages and in the manage
        // flow the call has no effect.
        if (mCurrentOptionId == 0) {
            if (mCurrentPageId == 0) {
                mCreateBookingData.mAddress = addressData;
            }
        }
    }

    @Override
    public JeeOPlusAddressData getLocation() {
        // The create flow returns its booking address. Otherwise the selected booking's pickup
        // coordinates are parsed when the index is within the list, and a parse failure is
        // recorded and falls through. A still-null result becomes the last known address or a new
        // empty address data object, so the method never returns null.
        JeeOPlusAddressData addressData = null;
        if (mCurrentOptionId == 0) {
            addressData = mCreateBookingData.mAddress;
        }   else if (mBookingStatusSelectedIndex >= 0 && mBookingStatusSelectedIndex < mBookingStatusData.size())
        {
            try {
                BookingStatusData bookingStatusData = mBookingStatusData.get(mBookingStatusSelectedIndex);
                Double latitude = Double.parseDouble(bookingStatusData.mPickupLatitude);
                Double longitude = Double.parseDouble(bookingStatusData.mPickupLongitude);
                addressData = new JeeOPlusAddressData(latitude, longitude);
            } catch (Exception ex) {
                CoreApplication.trackException(ex);
            }
        }
        if (addressData == null) {
            JeeOPlusLocationManager locationManager = JeeOPlusLocationManager.getInstance();
            addressData = locationManager.getLastAddressData();
            if (addressData == null) {
                addressData = new JeeOPlusAddressData();
            }
        }
        return addressData;
    }

    @Override
    public void setZoomLevel(int zoomLevel) {
        if (mCurrentOptionId == 0) {
            if (mCurrentPageId == 0) {
                mCreateBookingData.mZoomLevel = zoomLevel;
            }
        }
    }

    @Override
    public int getZoomLevel() {
        // -2 is returned outside the create flow; inside it, the stored booking zoom level is
        // returned as is.
        int zoomLevel = -2;
        if (mCurrentOptionId == 0) {
            zoomLevel = mCreateBookingData.mZoomLevel;
        }
        return zoomLevel;
    }

    @Override
    public void processSharingMessageData(JeeOPlusMessageStore.JeeOPlusInfoSharingMessageData messageData) {
    }

    /**
     * Returns true if the current page is ready and, if requested, its data is valid.
     * @param validateData If true validates the UI data.
     * @return whether the current page is ready or not
     */
    private boolean isPageReadyAndDataValid(boolean validateData) {
        // A page that exists but is not ready always fails. When validation is requested and the
        // page id is 0 or more, a missing page also fails, since there is nothing to validate.
        // Without validation a missing page passes.
        Fragment frag;
        ServiceNavigationAction serviceNavigationAction = null;

        if (mCurrentOptionId == 0) {
            frag = mCreateBookingPages.get(mCurrentPageId);
            serviceNavigationAction = (ServiceNavigationAction)frag;
        } else {
            frag = mManageBookingPages.get(mCurrentPageId);
            serviceNavigationAction = (ServiceNavigationAction)frag;
        }
        if (serviceNavigationAction != null && !serviceNavigationAction.isReady()) {
            return false;
        } else if (validateData && mCurrentPageId >= 0 && (serviceNavigationAction == null
                || !serviceNavigationAction.validateData())) {
            return false;
        }
        return true;
    }

    /**
     * Shows the previous item.
     */
    private void showPreviousItem() {
        // Stepping back uses transition 1, a slide in from the left. Previous stays visible while
        // the new page id is above 0, and Next is always shown.
        if (isPageReadyAndDataValid(false)) {
            mCurrentPageId--;
            setCurrentFragmentPage(1);
            setActionControlVisibility(mCurrentPageId > 0 ? true : false, true);
            setActionText();
        }
    }

    /**
     * Shows the next item.
     */
    private void showNextItem() {
        // Moving forward requires the current page to validate its data. The new page's
        // isNextAvailable then sets the Next button; for example, going from page 0 to page 1 of
        // the create flow shows Previous, and Next follows page 1's answer.
        if (isPageReadyAndDataValid(true)) {
            mCurrentPageId++;
            setCurrentFragmentPage(2);
            Fragment frag;
            ServiceNavigationAction serviceNavigationAction = null;

            if (mCurrentOptionId == 0) {
                frag = mCreateBookingPages.get(mCurrentPageId);
                serviceNavigationAction = (ServiceNavigationAction)frag;
            } else {
                frag = mManageBookingPages.get(mCurrentPageId);
                serviceNavigationAction = (ServiceNavigationAction)frag;
            }

            setActionControlVisibility(mCurrentPageId > 0 ? true : false, serviceNavigationAction.isNextAvailable());
            setActionText();
        }
    }

    /**
     * Returns true if the service in restore mode.
     * @return true / false
     */
    private boolean isInRestoreMode() {
        return mIsInRestoreMode;
    }

    /**
     * Refresh the datas.
     */
    private void refreshData() {
        // Asks the visible page to reload its data. Nothing happens when no page is cached for the
        // current ids.
        Fragment frag;

        if (mCurrentOptionId == 0) {
            frag = mCreateBookingPages.get(mCurrentPageId);
        } else {
            frag = mManageBookingPages.get(mCurrentPageId);
        }
        if (frag != null) {
            ((ServiceNavigationAction)frag).updateData();
        }
    }

    /**
     * Set the TabPage fragment based on the model type.
     * @param fragmentTransition  0: no animation, 1: slide in from left, 2: slide in from right.
     */
    private void setCurrentFragmentPage(int fragmentTransition) {
        try {
            // Held for the whole swap so two swaps cannot interleave their transactions. The
            // finally block also releases it on the early return below.
            mLock.lock();

            Fragment frag;
            if (mCurrentOptionId == 0) {
                frag = mCreateBookingPages.get(mCurrentPageId);
            } else {
                frag = mManageBookingPages.get(mCurrentPageId);
            }
            boolean isNewFragment = frag == null ? true : false;
            if (isNewFragment) {
                // When no page exists for the current ids, for example page 1 of the manage flow,
                // the method returns without touching the transaction or the previous fragment.
                frag = createFragmentPage();
                if (frag == null){
                    return;
                }
            }
            // Tags join the option and page ids, so option 0, page 2 becomes "02". These are the
            // tags that getChildFragmentTags reports.
            String tagName = Integer.toString(mCurrentOptionId) + Integer.toString(mCurrentPageId);

            FragmentTransaction fmTransactions = mFragmentManager.beginTransaction();

            if (fragmentTransition == 1) {
                fmTransactions.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
            } else if (fragmentTransition == 2) {
                fmTransactions.setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            }

            // The previously shown page is hidden rather than removed, so it stays cached with its
            // state and can be shown again.
            if (mPreviousFragment != null) {
                fmTransactions.hide(mPreviousFragment);
            }
            mPreviousFragment = frag;

            // Any fragment still held by the manager under the same tag is removed before the new
            // one is added, so only one fragment holds that tag.
            if (isNewFragment) {
                Fragment oldFragment = mFragmentManager.findFragmentByTag(tagName);
                if (oldFragment != null) {
                    fmTransactions.remove(oldFragment);
                }
            }

            if (isNewFragment) {
                fmTransactions.add(R.id.service_taxi_framelayout_id, frag, tagName);
            } else {
                fmTransactions.show(frag);
            }
            fmTransactions.commit();
            // Executing pending transactions at once lets the caller set button visibility and
            // call page methods on the attached fragment right after this returns.
            mFragmentManager.executePendingTransactions();

            // Reused pages are refreshed through setData each time they are shown again.
            if (!isNewFragment) {
                ((ServiceNavigationAction) frag).setData();
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Creates the new tab page fragment based on the select option.
     * @return Reference to the tab page fragment.
     */
    private Fragment createFragmentPage() {
        // The create flow has pages 0 to 2 and the manage flow only page 0. Any other id yields
        // null and nothing is cached; each new page is stored under its page id so later visits
        // reuse it.
        Fragment frag = null;
        if (mCurrentOptionId == 0) {
            switch (mCurrentPageId) {

                case 0:
                    frag = ServiceUberCreateBookingPage1.newInstance(this, mCurrentPageId);
                    break;

                case 1:
                    frag = ServiceUberCreateBookingPage2.newInstance(this, mCurrentPageId);
                    break;

                case 2:
                    frag = ServiceUberCreateBookingPage3.newInstance(this, mCurrentPageId);
                    break;
            }
            if (frag != null) {
                mCreateBookingPages.put(mCurrentPageId, frag);
            }
        } else {
            switch (mCurrentPageId) {

                case 0:
                    frag = ServiceUberManageBookingPage1.newInstance(this, mCurrentPageId);
                    break;

            }
            if (frag != null) {
                mManageBookingPages.put(mCurrentPageId, frag);
            }
        }
        return frag;
    }

    /**
     * Start the Create Booking option.
     */
    private void startCreateBooking() {
        // Starts at page 0 sliding in from the right, with Previous hidden and Next shown.
        mCurrentPageId = 0;
        setCurrentFragmentPage(2);
        setActionControlVisibility(false, true);
        setActionText();
    }

    /**
     * Shows the Create booking in process.
     */
    private void showCreateBookingInProcess() {
        // Jumps straight to page 2 with no animation and both arrows hidden. startOption uses this
        // when a stored booking has no driver name.
        mCurrentPageId = 2;
        setCurrentFragmentPage(0);
        setActionControlVisibility(false, false);
    }

    /**
     * Start the Manage Booking option.
     */
    private void startManageBooking() {
        // The manage flow has a single page, so both arrows are hidden.
        mCurrentPageId = 0;
        setCurrentFragmentPage(2);
        setActionControlVisibility(false, false);
        setActionText();
    }

    /**
     * Set controls on this fragment.
     */
    private void setControls() {
        mServiceLabel = (TextView) getView().findViewById(R.id.service_label_id);
        // Tint the icon backgrounds with the theme's primary color.
        ImageView imgView = (ImageView) getView().findViewById(R.id.service_share_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), imgView, R.attr.colorPrimary);
        // Every other control gets this fragment as its click listener too, so all clicks go
        // through onClick.
        imgView.setOnClickListener(this);
        setActionListener(R.id.previous_item_layout_id);
        setActionListener(R.id.previous_item_id);
        setActionListener(R.id.next_item_layout_id);
        setActionListener(R.id.next_item_id);
        setActionListener(R.id.service_book_id);
        setActionListener(R.id.service_cancel_id);
        imgView = (ImageView)getView().findViewById(R.id.service_refresh_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), imgView, R.attr.colorPrimary);
        imgView.setOnClickListener(this);
    }

    /**
     * Sets the view click event listener.
     * @param id          View id.
     */
    private void setActionListener(int id) {
        View viewCtl = getView().findViewById(id);
        viewCtl.setOnClickListener(this);
    }

    /**
     * Sets the service label.
     * @param label Label name.
     */
    private void setServiceLabel(String label) {
        // The label is also passed to the host when it implements ServiceActionListener, keeping
        // the host's action description in step with the page.
        mServiceLabel.setText(label);
        if (mSharingState instanceof ServiceActionListener) {
            ((ServiceActionListener)mSharingState).setActionDescription(label);
        }
    }

    /**
     * Sets the navigation visibility as per the current page.
     * @param isVisiblePrevious If true sets visibility on previous button.
     * @param isNextAvailable If true sets visibility on next button.
     */
    private void setActionControlVisibility(boolean isVisiblePrevious, boolean isNextAvailable) {
        // Book is shown only on page 1 of the create flow, the car list page. Cancel is decided by
        // setCancelControlVisibility, and Refresh follows the current page's isRefreshAvailable
        // and stays hidden when no page is cached.
        boolean isVisibleBooking = false;

        View viewCtl = getView().findViewById(R.id.previous_item_layout_id);
        viewCtl.setVisibility(isVisiblePrevious ? View.VISIBLE : View.INVISIBLE);
        viewCtl = getView().findViewById(R.id.next_item_layout_id);
        viewCtl.setVisibility(isNextAvailable ? View.VISIBLE : View.INVISIBLE);

        if (mCurrentOptionId == 0 && mCurrentPageId == 1) {
            isVisibleBooking = true;
        } else {
            isVisibleBooking = false;
        }

        viewCtl = getView().findViewById(R.id.service_book_id);
        viewCtl.setVisibility(isVisibleBooking ? View.VISIBLE : View.INVISIBLE);

        setCancelControlVisibility();
        boolean isRefreshAvailable = false;
        Fragment frag;
        if (mCurrentOptionId == 0) {
            frag = mCreateBookingPages.get(mCurrentPageId);
        } else {
            frag = mManageBookingPages.get(mCurrentPageId);
        }
        if (frag != null) {
            isRefreshAvailable = ((ServiceNavigationAction)frag).isRefreshAvailable();
        }
        ImageView imgView = (ImageView)getView().findViewById(R.id.service_refresh_id);
        imgView.setVisibility(isRefreshAvailable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sets the Action name based on option selection and page id.
     */
    private void setActionText() {
        // Option -1 shows the select-option title. Page 2 of the create flow reuses the
        // manage-booking title, and any page without a title clears the label instead of resolving
        // a resource.
        int resourceId;
        if (mCurrentOptionId == -1) {
            resourceId = R.string.select_option;
        }else if (mCurrentOptionId == 0) {
            switch (mCurrentPageId) {
                case 0:
                    resourceId = R.string.service_taxi_createbooking_page1;
                    break;
                case 1:
                    resourceId = R.string.service_taxi_createbooking_page2;
                    break;
                case 2:
                    resourceId = R.string.service_taxi_managebooking_page1;
                    break;
                default:
                    setServiceLabel("");
                    return;
            }
        } else {
            switch (mCurrentPageId) {
                case 0:
                    resourceId = R.string.service_taxi_managebooking_page1;
                    break;
                default:
                    setServiceLabel("");
                    return;
            }
        }
        setServiceLabel(getString(resourceId));
    }

    /**
     * Show the login view.
     */
    private void showLoginView() {
        // The activity, not this fragment, starts the login screen, so its result returns to the
        // host activity under RESULT_UBER_LOGIN.
        Intent loginIntent = new Intent(mParentActivity, ServiceUberLoginActivity.class);
        mParentActivity.startActivityForResult(loginIntent,  JeeOPlusConstants.RESULT_UBER_LOGIN);
    }

    /**
     * Show Bookings view.
     * @param isError       If true, passess error status to the view.
     */
    private void showServiceUberFragment(boolean isError) {
        // The receiver registered in beginUberAuthorization is released before the host takes over
        // showing the service.
        mServiceUberRequestProcessing.unregisterReceiver();
        if (mSharingState instanceof ChatActivity) {
            ((ChatActivity) mSharingState).showServiceUberFragment(this, isError);
        }
    }

    /**
     * Uber access token expired or revoked, refresh for new access token and show service view.
     */
    private void refreshAuthorizationTokenAndShow() {
        // The blocking dialog stays up while the token refresh runs on a worker thread. A failed
        // refresh also revokes authorization, and the login view is then shown instead of the
        // service.
        getProgressDialog().setMessage(getString(R.string.uber_login));
        getProgressDialog().show();
        Thread thread = new Thread() {
            @Override
            public void run() {
                boolean isHandlerError = mServiceUberRequestProcessing.refreshAuthorizationToken();
                // Refresh has been revoked or error, reset account.
                if (isHandlerError) {
                    revokeAuthorization();
                }
                final boolean isError = isHandlerError;
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getProgressDialog().isShowing()) {
                            getProgressDialog().dismiss();
                        }
                        if (isError) {
                            showLoginView();
                        } else {
                            showServiceUberFragment(false);
                        }
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Create schedule booking / Request ride.
     */
    private void createBooking() {
        // Pending error data blocks booking before any request is sent.
        if (mErrorCodeData.isNotEmpty()) {
            return;
        }

        getProgressDialog().setMessage(getString(R.string.booking));
        getProgressDialog().show();
        Thread thread = new Thread() {
            @Override
            public void run() {
                // After the request, a booking result of 3 moves to the status page unless the
                // fragment is paused. In that case onResume performs the step while the processing
                // flag is still set.
                mServiceUberRequestProcessing.createBooking();
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getProgressDialog().isShowing()) {
                            getProgressDialog().dismiss();
                        }

                        if (mBookingStatusResult == 3 && !mIsPaused) {
                            queryBookingStatus();
                        }
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Cancel booking request
     */
    private void cancelBooking() {
        // Without a request id set through setCancelRequestId, an alert asks for a correct booking
        // and no request is sent.
        if (mCancelRequestId == null) {
            AlertDialog alertDialog = new AlertDialog.Builder(mParentActivity)
                    .setMessage(R.string.select_correct_booking)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
                    )
                    .create();
            alertDialog.show();
        } else {
            getProgressDialog().setMessage(getString(R.string.cancelling));
            getProgressDialog().show();

            Thread thread = new Thread() {
                @Override
                public void run() {
                    // On success the id is cleared in cancelBookingThreadHandler, the error data
                    // is set to the no-bookings message, the page redraws from it, and the cancel
                    // button is checked again. Either way the processing flag is cleared, and a
                    // publisher republishes its current state.
                    final boolean isError = cancelBookingThreadHandler();
                    mParentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getProgressDialog().isShowing()) {
                                getProgressDialog().dismiss();
                            }
                            if (isError) {
                                Toast.makeText(mParentActivity, R.string.failed_tocancel_booking, Toast.LENGTH_SHORT).show();
                            } else {
                                mErrorCodeData.mErrorCode = "";
                                mErrorCodeData.mErrorDescription = getString(R.string.no_bookings_available);
                                Fragment frag;
                                if (mCurrentOptionId == 0) {
                                    frag = mCreateBookingPages.get(mCurrentPageId);
                                } else {
                                    frag = mManageBookingPages.get(mCurrentPageId);
                                }
                                ((ServiceNavigationAction)frag).setData();

                                // Update cancel control.
                                setCancelControlVisibility();
                            }
                            setInProcessingCancelRequest(false);
                            if (isInPublisherMode()) {
                                mServiceUberPubSub.setCurrentState();
                            }
                        }
                    });
                }
            };
            thread.start();
        }
    }

    /**
     * Cancel booking request, thread handler.
     * @return  If true cancel booking request failed.
     */
    private boolean cancelBookingThreadHandler() {
        // The stored id is kept on failure, so pressing Cancel again retries the same booking.
        boolean isError = mServiceUberRequestProcessing.cancelBooking(mCancelRequestId);
        if (!isError) {
            mCancelRequestId = null;
        }
        return isError;
    }

    /**
     * Query on current booking status.
     */
    private void queryBookingStatus() {
        // Clears the processing flag and the result so a later onResume does not repeat this step.
        // It then moves one page forward with a slide from the right and hides Next.
        setInProcessingBooking(false);
        mBookingStatusResult = -1;

        mCurrentPageId++;
        setCurrentFragmentPage(2);
        setActionControlVisibility(mBookingStatusResult == 2 ? true : false, false);
        setActionText();
    }

    // Sharing functionality.

    /**
     * Handle share actions.
     * If 1: Publisher info exists then user can stop the sharing otherwise start the sharing.
     * If 2: Subscriber then user can stop subscription.
     */
    public void handleSharingModeChanges() {
        // Runs on the worker started by shareActions, under the same lock as page swaps. The mode
        // before toggling is captured so the UI step can tell that a subscription has just ended.
        // When starting, the message is sent after setSharingMode picks the role; when stopping,
        // it is sent before resetSharingMode clears the role.
        try {
            mLock.lock();

            if (mSharingState.isUIDestroyed()) {
                return;
            }

            final byte sharingModeBefore = mServiceUberPubSub != null ? mServiceUberPubSub.getSharingMode() : JeeOPlusPubSub.SHARINGMODE_NONE;
            if (mServiceUberPubSub == null || mServiceUberPubSub.isNotInSharingMode()) {
                setSharingMode();
                sendStartSharingMessage();
            } else {
                sendStopSharingMessage();
                resetSharingMode();
            }

            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSharingModeControls();

                    // If reset subscriber mode and following screens need reset of subscriptions.
                    if (JeeOPlusPubSub.isSubscriberMode(sharingModeBefore)) {
                        // On page 2 of the create flow the page resets its subscriber state and
                        // the host is told the subscription was cancelled. On the manage page only
                        // the host is told.
                        if (mCurrentOptionId == 0 && mCurrentPageId == 2) {
                            Fragment frag = mCreateBookingPages.get(mCurrentPageId);
                            if (frag instanceof ServiceUberCreateBookingPage3) {
                                ((ServiceUberCreateBookingPage3)frag).pubsubResetSubscriberMode();
                                mSharingState.onSubscriptionCancelled();
                            }
                        } else if (mCurrentOptionId == 1 && mCurrentPageId == 0) {
                            mSharingState.onSubscriptionCancelled();
                        }
                    }
                }
            });
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Set current state.
     * @param bookingData BookingData
     */
    public void pubsubSetCurrentState(final JeeOPlusServiceUber.BookingData bookingData) {
        // Callbacks that arrive while the host is paused or not attached are dropped and flagged,
        // so onResume replays the node items later. Each pubsubSet method below follows the same
        // rule.
        if (mParentActivity == null || mSharingState == null || mSharingState.isPaused()) {
            mSharingEventsMissedOnPause = true;
            return;
        }
        if (!mSharingState.isUIDestroyed()) {
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The slide direction follows the page change: page 1 to 2 gives transition 2
                    // (from the right), page 2 to 1 gives 1, and the same page gives 0. It is
                    // worked out before mCurrentPageId is overwritten.
                    int transistion = 0;
                    if (mCurrentPageId < bookingData.getCurrentPageId()) {
                        transistion = 2;
                    } else if (mCurrentPageId > bookingData.getCurrentPageId()) {
                        transistion = 1;
                    }
                    mCurrentOptionId = bookingData.getOptionId();
                    mCurrentPageId = bookingData.getCurrentPageId();
                    mErrorCodeData.mErrorCode = bookingData.hasErrorCode() ? bookingData.getErrorCode() : null;
                    mErrorCodeData.mErrorDescription = bookingData.hasErrorDescription() ? bookingData.getErrorDescription() : null;
                    mBookingStatusSelectedIndex = bookingData.getBookingStatusSelectedIndex();
                    // The whole booking state, including the booking and product lists, is
                    // replaced by the partner's copy before the page swap, so the shown page reads
                    // the new data.
                    mCreateBookingData = ServiceUberPubSub.translateCreateBookingData(bookingData.getCreateBookingData());
                    mBookingStatusData = ServiceUberPubSub.translateBookingStatusData(bookingData.getBookingStatusDataList());
                    mProductDetails = ServiceUberPubSub.translateProductDetailsData(bookingData.getProductDetailsList());
                    setCurrentFragmentPage(transistion);

                    Fragment fragment;
                    if (mCurrentOptionId == 0) {
                        fragment = mCreateBookingPages.get(mCurrentPageId);
                    } else {
                        fragment = mManageBookingPages.get(mCurrentPageId);
                    }
                    // Only page 1 of the create flow shows Previous; Next follows the page's own
                    // isNextAvailable.
                    boolean isVisiblePrevious = false;
                    if (mCurrentOptionId == 0 && mCurrentPageId == 1) {
                        isVisiblePrevious = true;
                    }
                    setActionControlVisibility(isVisiblePrevious, ((ServiceNavigationAction)fragment).isNextAvailable());
                    setActionText();
                }
            });
        }
    }

    /**
     * Sets the Map location as per the received location data.
     * @param latitude    Latitude of the location to be shown on map.
     * @param longitude   Longitude of the location to be shown on map.
     * @param addressLine  Full address of this location.
     * @param zoomLevel    Zoom level of the map to be displayed.
     */
    public void pubsubSetMapLocation(final double latitude, final double longitude, final String addressLine,
                                     final int zoomLevel) {
        if (mParentActivity == null || mSharingState == null || mSharingState.isPaused()) {
            mSharingEventsMissedOnPause = true;
            return;
        }
        if (!mSharingState.isUIDestroyed()) {
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Applied only when the cached create page for the current id is the map page
                    // and booking data exists. The stored address is rebuilt from the received
                    // values as a one-line Address in Locale.ENGLISH, and then the page moves its
                    // map.
                    Fragment fragment = mCreateBookingPages.get(mCurrentPageId);
                    if (fragment != null && fragment instanceof ServiceUberCreateBookingPage1) {
                        if (mCreateBookingData != null) {
                            Address address = new Address(Locale.ENGLISH);
                            address.setLatitude(latitude);
                            address.setLongitude(longitude);
                            address.setAddressLine(0, addressLine);
                            mCreateBookingData.mAddress = new JeeOPlusAddressData(latitude, longitude, address);
                            ((ServiceUberCreateBookingPage1) fragment).pubsubSetMapLocation(latitude, longitude, addressLine, zoomLevel);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sets the current car selection.
     *
     */
    public void pubsubSetCarSelection(final int index) {
        if (mParentActivity == null || mSharingState == null || mSharingState.isPaused()) {
            mSharingEventsMissedOnPause = true;
            return;
        }
        if (!mSharingState.isUIDestroyed()) {
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Ignored unless the cached create page for the current page id is the car
                    // list page.
                    Fragment fragment = mCreateBookingPages.get(mCurrentPageId);
                    if (fragment != null && fragment instanceof ServiceUberCreateBookingPage2) {
                        ((ServiceUberCreateBookingPage2) fragment).pubsubSetCarSelection(index);
                    }
                }
            });
        }
    }

    /**
     * Sets the current booking status selection.
     *
     */
    public void pubsubSetBookingStatusSelection(final int index) {
        if (mParentActivity == null || mSharingState == null || mSharingState.isPaused()) {
            mSharingEventsMissedOnPause = true;
            return;
        }
        if (!mSharingState.isUIDestroyed()) {
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The index is stored locally only when the manage page is present, so
                    // getLocation then uses the booking the partner selected.
                    Fragment fragment = mManageBookingPages.get(mCurrentPageId);
                    if (fragment != null && fragment instanceof ServiceUberManageBookingPage1) {
                        mBookingStatusSelectedIndex = index;
                        ((ServiceUberManageBookingPage1) fragment).pubsubSetBookingStatusSelection(index);
                    }
                }
            });
        }
    }

    /**
     * Shows the car details in the map location window.
     * @param index  Car index which have to show details window on map.
     * @param detailsIndex  Car index with in the car details list visible on screen.
     * @param isVisible True if details about the car is visible.
     */
    public void pubsubSetCarDetailsVisibility(final int index, final int detailsIndex, final boolean isVisible) {
        if (mParentActivity == null || mSharingState == null || mSharingState.isPaused()) {
            mSharingEventsMissedOnPause = true;
            return;
        }
        if (!mSharingState.isUIDestroyed()) {
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Forwarded only to the car list page, with index and detailsIndex passed
                    // unchanged.
                    Fragment fragment = mCreateBookingPages.get(mCurrentPageId);
                    if (fragment != null && fragment instanceof ServiceUberCreateBookingPage2) {
                        ((ServiceUberCreateBookingPage2)fragment).pubsubSetCarDetailsVisibility(index, detailsIndex, isVisible);
                    }
                }
            });
        }
    }

    /**
     * Calls this function to initialize either subscriber or publisher.
     * Publisher mode: If the partner's node is not available, restores or creates own node.
     * Subscription mode : If the partner's node is available, subscribes to it.
     */
    private void setSharingMode() {
        initServicePubSub();
        JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
        // Node names depend on the order of the two users: the publisher node puts this user's
        // bare JID first, and the subscriber node puts the partner first. This side therefore
        // publishes to one node and subscribes to the other. A saved name that matches the
        // publisher node and still exists is restored as publisher. Otherwise a missing partner
        // node makes this side create and publish, and an existing one makes it subscribe and read
        // the current items.
        String publisherNodeName = ServiceUberPubSub.getNodeName(conn.getBareJID(), mSharingUserName);
        String nodeOldName = JeeOPlusPreferences.getString(JeeOPlusPreferences.PUBSUB_NODE_NAME);
        if (nodeOldName != null && nodeOldName.equalsIgnoreCase(publisherNodeName)
                && !mServiceUberPubSub.isNodeNotAvailable(publisherNodeName)) {
            // Restore node.
            mServiceUberPubSub.restoreNode(publisherNodeName);
            // Act as publisher of the restored node.
            mServiceUberPubSub.setPublisherMode();
            showSharingMessage();
            // Store right state.
            mServiceUberPubSub.setCurrentState();
        } else {
            String subscriberNodeName = ServiceUberPubSub.getNodeName(mSharingUserName, conn.getBareJID());
            if (mServiceUberPubSub.isNodeNotAvailable(subscriberNodeName)) {
                // Create node for publishing.
                if (mServiceUberPubSub.createNode(publisherNodeName)) {
                    // Hold publisher node name (with assumption only one pubsub active)- to restore on restart.
                    JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, publisherNodeName);
                    mServiceUberPubSub.setPublisherMode();
                    showSharingMessage();
                    // Store right state.
                    mServiceUberPubSub.setCurrentState();
                }
            } else {
                // Node has been created already, subscribe.
                if (mServiceUberPubSub.subscribe(subscriberNodeName, conn.getFullJID())) {
                    // Hold subscriber node name (with assumption only one pubsub active)- to restore on restart.
                    JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, subscriberNodeName);
                    mServiceUberPubSub.setSubscriberMode();
                    showSharingMessage();
                    mServiceUberPubSub.processNodeItems(subscriberNodeName);
                }
            }
        }
    }

    /**
     * Stop sharing initiated jointly by both subscriber and publisher.
     */
    private void resetSharingMode() {
        // Does nothing when no sharing is active. Afterwards the pubsub object is null and the
        // saved node name cleared, so both mode checks return false and a later setSharingMode
        // starts without a restore.
        if (mServiceUberPubSub != null && !mServiceUberPubSub.isNotInSharingMode()) {
            initServicePubSub();
            // Delete the node as publisher, or unsubscribe as subscriber.
            if (isInPublisherMode()) {
                mServiceUberPubSub.deleteNode();
            } else if (isInSubscriberMode()) {
                mServiceUberPubSub.unsubscribe();
            }
            JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, null);
            mServiceUberPubSub = null;
        }
    }

    /**
     * Creates the service pubsub if not yet available.
     */
    private void initServicePubSub() {
        // An existing pubsub object is kept together with its mode, so repeated calls change
        // nothing.
        if (mServiceUberPubSub == null) {
            mServiceUberPubSub = new ServiceUberPubSub(this);
        }
    }

    /**
     * Show sharing message on UI screen.
     */
    private void showSharingMessage() {
        if (mParentActivity != null && mSharingState != null && !mSharingState.isUIDestroyed()) {
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The toast names the role and then the partner's display name in quotes.
                    String message = getString(isInPublisherMode() ? R.string.share_publishing
                            : R.string.share_subscribing) + " \"" + mSharingDisplayName + "\"";
                    Toast.makeText(mParentActivity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Invoked to update share control as per share state available.
     */
    private void updateSharingModeControls() {
        ImageView viewCtl = (ImageView) getView().findViewById(R.id.service_share_id);
        // Publisher and subscriber each get their own background. Without sharing, the icon
        // returns to the tinted oval set in setControls.
        if (isInPublisherMode()) {
            viewCtl.setBackgroundResource(R.drawable.sharing_publisher_background);
        } else if (isInSubscriberMode()) {
            viewCtl.setBackgroundResource(R.drawable.sharing_subscriber_background);
        } else {
            CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), viewCtl, R.attr.colorPrimary);
        }
    }

    /**
     * Send start service message indicator.
     */
    private void sendStartSharingMessage() {
        // The status code depends on the role and on start or stop. Nothing is sent when neither
        // mode is active, which is why callers send only after the role is set.
        if (isInPublisherMode()) {
            // Sends sharing status message (start / stop).
            // participant - taxi aggregator service Uber.
            JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, (short) 2, (byte) 0);
        } else if (isInSubscriberMode()) {
            // initiator - taxi aggregator service Uber.
            JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, (short) 2, (byte) 2);
        }
    }

    /**
     * Send stop service message indicator.
     */
    private void sendStopSharingMessage() {
        // Stop uses its own pair of codes for publisher and subscriber and, like the start
        // message, sends nothing outside a sharing mode.
        if (isInPublisherMode()) {
            JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, (short) 2, (byte) 1);
        } else if (isInSubscriberMode()) {
            JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, (short) 2, (byte) 3);
        }
    }
}
