/*
 * Shows a hotel search form (country, destination city, check-in and check-out dates, rooms,
 * adults and children's ages) inside a chat screen or as a floating dialog, and can share that
 * form live with the chat partner through a pubsub node. Every form value lives in one
 * HotelBookingSelectorData object: controls are filled from it, and each picker dialog writes back
 * into it. In publisher mode each edit is pushed out through setCurrentStateAsync. In subscriber
 * mode, incoming state arrives through sharingSetCurrentState and sharingSetUIState. Network work
 * such as the city-list fetch, node creation and subscription runs on background threads under one
 * fair ReentrantLock, hands results to the UI thread with runOnUiThread and waits on lock
 * conditions until the UI thread signals. Search hands the selector data to the
 * OnServiceSelectorDataListener.
 */
package quarivik.jeeoplus.services.hotelbooking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.SharingState;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.chattools.OnServiceSelectorDataListener;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.pubsub.JeeOPlusPubSub;
import quarivik.jeeoplus.services.ServiceActionListener;
import quarivik.jeeoplus.services.ServicePageData;
import quarivik.jeeoplus.services.ServiceSharingData;
import quarivik.jeeoplus.services.hotelbooking.iq.IQHotelCityList;
import quarivik.jeeoplus.services.hotelbooking.iq.IQHotelCityListProvider;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.walkthrough.WalkThroughHelper;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ProviderManager;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Listens to clicks and touches on its own form controls and implements the sharing callbacks that
 * ServiceHotelBookingPubSub and the city-list provider call back into. It registers itself with
 * them through setSharingData(this) and setHotelCityListCallback(this).
 */
public class ServiceHotelBookingSelectorFragment extends DialogFragment implements View.OnClickListener, View.OnTouchListener, HotelBookingSharingData, ServiceSharingData, ServiceHotelCityList {
    /**
     * Bundle keys under which newInstance stores the category and selector ids, so these ids
     * travel with the fragment's arguments.
     */
    private static final String CATEGORY_ID_NAME = "categoryid";
    private static final String SELECTOR_ID_NAME = "selectorid";
    /**
     * Upper bounds used by showRoomsGuestsDialog to work out how many more rooms or guests the
     * plus buttons may add. Adults and children share the single guest budget.
     */
    private static final int MAX_ROOMS = 30;
    private static final int MAX_GUESTS = 20;

    private ImageView mSharingImageCtl;
    private ImageView mServiceIconCtl;
    private TextView mErrorCtl;
    private RelativeLayout mOptionsLayoutCtl;
    private TextView mCountryLabelCtl;
    private TextView mCountryCtl;
    private TextView mPlaceCtl;
    private TextView mCheckinCtl;
    private TextView mCheckoutCtl;
    private TextView mRoomsCtl;
    private TextView mAdultsCtl;
    private TextView mChildrenCtl;

    /**
     * True only for instances made by newFloatingInstance. Such an instance gets its UI from
     * onCreateDialog, hides the sharing icon, skips the listener lookup in onAttach and yields an
     * empty list from getState.
     */
    private boolean mIsFloating;
    private boolean mIsChatScenario;
    private boolean mIsDarkTheme;

    /**
     * When true, sendStartSharingMessage, sendStopSharingMessage, setCurrentState and
     * setCurrentStateAsync do nothing. It is only set by newInstance.
     */
    private boolean mIsConnectAppUser;
    private String mSharingDisplayName;
    private String mSharingUserName;
    private ServiceHotelBookingPubSub mServiceHotelBookingPubSub;
    /**
     * Set by shareActions before its worker thread starts and cleared when
     * sharingHandleModeChanges returns or by resetSharingMode. While true, repeated share taps,
     * setData and the sharing branch of onViewCreated are skipped.
     */
    private boolean mIsSharingScenarioInProgress;
    /**
     * One-shot flag set by setSharingMode and resetSharingMode. The first successful publish, or
     * the first valid incoming state, shows the sharing snackbar and clears the flag so the
     * message appears once per sharing session.
     */
    private boolean mShowSharingMessage;
    /**
     * Number of subscribers currently joined, maintained by processSharingMessageData and never
     * decremented below zero. It is zeroed when a new node is created or sharing is reset, and it
     * decides the publisher icon state and isInSharingMode.
     */
    private int mSubscriberAvailable;

    /**
     * Fair lock that serialises background sharing work. mDataAvailableCondition is awaited by the
     * incoming-state handlers until the UI thread applies the data and calls setDataAvailable.
     * mSharingCondition is awaited by setCurrentStateAsync until setSharingDataDone is called.
     */
    private ReentrantLock mLock = new ReentrantLock(true);
    private Condition mDataAvailableCondition = mLock.newCondition();
    private Condition mSharingCondition = mLock.newCondition();

    /**
     * Pending restore set by restoreState(ArrayList) and consumed by the next onViewCreated.
     * Restoring is deferred because the controls it fills do not exist until then.
     */
    private boolean mIsRestoreUIStateRequired;
    private ArrayList<String> mEncodedRestoreState;

    /**
     * Request, set by configureServiceSharing, to start sharing as soon as the form is ready. It
     * is cleared after onViewCreated's default path runs or after setData's UI runnable runs, so
     * the request fires at most once.
     */
    private boolean mConfigureServiceSharing;

    private OnServiceSelectorDataListener mOnServiceSelectorDataListener;
    /**
     * City list for the current region. Null or an empty item list counts as not loaded, per
     * isHotelListAvailable. It is filled by the setHotelPlaceList callback during
     * updateHotelPlaceList, by a restore, or by newFloatingInstance.
     */
    private JeeOPlusHotelBooking.CityList mHotelPlaceList;
    private HotelBookingSelectorData mHotelBookingSelectorData;
    private SharingState mSharingState;

    private PlaceInfoArrayAdapter mPlaceInfoArrayAdapter;

    private ChildrenArrayAdapter mChildrenArrayAdapter;
    /**
     * Remaining room and guest budget while the rooms-and-guests dialog is open. It is recomputed
     * each time that dialog opens.
     */
    private int mAvailableRooms;
    private int mAvailableGuests;

    /**
     * Builds the embedded form. The region comes from the stored service-region preference. Being
     * hosted by ChatActivity enables the sharing icon, and a connect-app partner disables status
     * messages and state publishing. The fields set here are plain instance fields, so an instance
     * the system recreates through the no-argument constructor lacks them; onCreateView handles
     * that case.
     */
    public static ServiceHotelBookingSelectorFragment newInstance(SharingState sharingState,
                                                                  int categoryId, int selectorId) {
        int region = JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION);
        ServiceHotelBookingSelectorFragment fragment = new ServiceHotelBookingSelectorFragment();
        fragment.mHotelBookingSelectorData = new HotelBookingSelectorData(categoryId, selectorId, region);
        fragment.mSharingState = sharingState;
        fragment.mIsChatScenario = sharingState instanceof ChatActivity;
        fragment.mIsDarkTheme = JeeOPlusPreferences.isDarkTheme();

        fragment.mSharingUserName = sharingState.getToUserName();
        fragment.mSharingDisplayName = sharingState.getToDisplayName();
        fragment.mIsConnectAppUser = JeeOPlusHelper.isConnectAppUser(fragment.mSharingUserName);

        Bundle args = new Bundle();
        args.putInt(CATEGORY_ID_NAME, categoryId);
        args.putInt(SELECTOR_ID_NAME, selectorId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a dialog-style form that reuses an already loaded city list and selector data, so no
     * fetch or defaults are needed. mIsConnectAppUser stays false and no arguments bundle is set.
     */
    public static ServiceHotelBookingSelectorFragment newFloatingInstance(SharingState sharingState, JeeOPlusHotelBooking.CityList hotelPlaceList, HotelBookingSelectorData selectorData) {
        ServiceHotelBookingSelectorFragment fragment = new ServiceHotelBookingSelectorFragment();
        fragment.mHotelBookingSelectorData = selectorData;
        fragment.mIsFloating = true;
        fragment.mSharingState = sharingState;
        fragment.mIsChatScenario = sharingState instanceof ChatActivity;
        fragment.mHotelPlaceList = hotelPlaceList;
        fragment.mIsDarkTheme = JeeOPlusPreferences.isDarkTheme();

        fragment.mSharingUserName = sharingState.getToUserName();
        fragment.mSharingDisplayName = sharingState.getToDisplayName();
        return fragment;
    }

    /**
     * Three cases apply. A floating instance defers to the superclass, with its content built in
     * onCreateDialog. An instance restored with no container removes itself and returns no view,
     * since fields such as the selector data and sharing state would be unset after recreation.
     * Otherwise the form layout is inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (mIsFloating)
            view = super.onCreateView(inflater, container, savedInstanceState);
        else if (container == null && savedInstanceState != null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            view = null;
        } else
            view = inflater.inflate(R.layout.service_hotelbooking_options, container, false);
        return view;
    }

    /**
     * Controls are bound first because every later branch writes into them. A pending restore wins
     * over everything else. Otherwise, when no sharing is in progress, the form either starts
     * sharing, if that was requested and the partner's node can be subscribed to, or loads
     * defaults. During the chat walkthrough it shows the form instead of a wait message.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setControls(view);
        if (mIsRestoreUIStateRequired) {
            restoreState();
            setUIStateFromSelectorData();
        } else if (!mIsSharingScenarioInProgress) {
            if (mConfigureServiceSharing && isAvailableToSubscribe())
                shareActions();
            else {
                setDefaultUIState();
                boolean isWalkThrough = JeeOPlusApplication.getInstance().isStepWalkThroughRequired(WalkThroughHelper.WALKTHROUGH_FOR_CHAT_ACTIVITY);
                if (isWalkThrough)
                    setControlsVisibility(false, null);
            }
            mConfigureServiceSharing = false;
        }
    }

    /**
     * Used by floating instances. It wraps the same form layout in a JeeOPlusAlertDialog and fills
     * it from the selector data handed to newFloatingInstance rather than from defaults.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.service_hotelbooking_options, null);
        setControls(dialogView);
        setUIStateFromSelectorData();

        Activity activity = getActivity();
        int themeColor = getActivity().getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(activity, R.attr.colorPrimary));
        int horizViewPadding = getActivity().getResources().getDimensionPixelSize(R.dimen.medium_margin_horizontal);
        int vertPadding = getActivity().getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        int iconPadding = getActivity().getResources().getDimensionPixelSize(R.dimen.large_padding_size);

        JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(activity);
        alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
        alertDialog.setIcon(R.drawable.hotelbooking_white_36, 0, iconPadding, ImageView.ScaleType.FIT_CENTER);
        alertDialog.setIconBackgroundColorAndOvalShape(themeColor);
        alertDialog.setTitle(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.options_label), true));
        alertDialog.setChildView(dialogView, 0, vertPadding, 0, 0, JeeOPlusAlertDialog.CUSTOM_VIEW_ALIGN_BELOW_TITLE);
        alertDialog.setHorizViewPadding(horizViewPadding);
        return alertDialog;
    }

    /**
     * The selector listener is taken from the activity first and then from the parent fragment. If
     * neither implements it, the problem is only reported and the field stays null, so startSearch
     * then does nothing. Floating instances skip this step and rely on
     * setOnServiceSelectorDataListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!mIsFloating) {
            if (activity instanceof OnServiceSelectorDataListener)
                mOnServiceSelectorDataListener = (OnServiceSelectorDataListener) activity;
            else if (getParentFragment() instanceof OnServiceSelectorDataListener)
                mOnServiceSelectorDataListener = (OnServiceSelectorDataListener) getParentFragment();
            else
                CoreApplication.trackException(new IllegalArgumentException(activity +
                        " must implement interface " + OnServiceSelectorDataListener.class.getSimpleName()));
        }
    }

    /**
     * Drops the listener and calls HotelBookingHelper.resetHotelCityListCallback, the same helper
     * updateHotelPlaceList calls after its wait, before the superclass detaches.
     */
    @Override
    public void onDetach() {
        mOnServiceSelectorDataListener = null;
        HotelBookingHelper.resetHotelCityListCallback();
        super.onDetach();
    }

    /**
     * In subscriber mode the partner drives the form. Returning true consumes the touch, so the
     * attached controls never get their click, and the sharing icon zooms once as a hint. The
     * share icon has no touch listener, so it still works and lets a subscriber leave sharing.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (isInSubscriberMode())
            animateSharingControl(1);
        return isInSubscriberMode();
    }


    @Override
    public void onClick(View view) {

        // The label and value views for rooms, adults and children all open the same combined
        // dialog.
        switch (view.getId()) {
            case R.id.service_share_id:
                shareActions();
                break;

            case R.id.service_hotelbooking_destination_id:
                setCity();
                break;

            case R.id.service_hotelbooking_checkin_id:
                setCheckinDate();
                break;

            case R.id.service_hotelbooking_checkout_id:
                setCheckoutDate();
                break;

            case R.id.service_hotelbooking_rooms_label:
            case R.id.service_hotelbooking_rooms:
            case R.id.service_hotelbooking_adults_label:
            case R.id.service_hotelbooking_adults:
            case R.id.service_hotelbooking_children_label:
            case R.id.service_hotelbooking_children:
                showRoomsGuestsDialog();
                break;

            case R.id.service_hotelbooking_search_id:
                startSearch();
                break;
        }
    }

    /**
     * Needed for floating instances, which skip the lookup in onAttach.
     */
    public void setOnServiceSelectorDataListener(OnServiceSelectorDataListener dataListener) {
        mOnServiceSelectorDataListener = dataListener;
    }

    /**
     * Snapshot used to rebuild the fragment later. An empty list, returned when the service is
     * unavailable or the instance is floating, is ignored by restoreState(ArrayList). The pubsub
     * object is created if absent so its sharing mode can be read. restoreState() reads entries
     * back by the JeeOPlusConstants.RESTORE_* indices, so the order here and those constants must
     * agree.
     */
    public ArrayList<String> getState() {
        ArrayList<String> state = new ArrayList<>();

        try {
            mLock.lock();
            if (ServiceHotelBooking.isAvailable() && !mIsFloating) {
                initServicePubSub();
                String nodeName = mServiceHotelBookingPubSub.getNodeName();
                if (nodeName == null)
                    nodeName = "";

                // Order: region, sharing mode, node name, selector data, subscribers, reserved, encoded city list
                state.add(Integer.toString(mHotelBookingSelectorData.getRegion()));
                state.add(Byte.toString(mServiceHotelBookingPubSub.getSharingMode()));
                state.add(nodeName);
                state.add(JeeOPlusHelper.serialize(mHotelBookingSelectorData));
                state.add(Integer.toString(mSubscriberAvailable));
                state.add("");
                // The city list is stored as encoded protobuf so a restore need not fetch it
                // again. An empty string marks that no list was loaded.
                state.add(isHotelListAvailable() ? CoreHelper.encodeProtoData(mHotelPlaceList) : "");
            }
        } finally {
            mLock.unlock();
        }
        return state;
    }

    /**
     * Only records the snapshot and raises the restore flag. The actual work happens in
     * restoreState() during the next onViewCreated.
     */
    public void restoreState(final ArrayList<String> encodedState) {
        try {
            mLock.lock();

            if (encodedState == null || encodedState.isEmpty())
                return;

            mEncodedRestoreState = encodedState;
            mIsRestoreUIStateRequired = true;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Not locked. The flag is read later on the UI thread by onViewCreated or by the runnable
     * posted from setData.
     */
    public void configureServiceSharing() {
        mConfigureServiceSharing = true;
    }

    /**
     * Loads the region's city list when it is missing. It does nothing while a sharing request is
     * pending or sharing is running, because those paths supply the data. The walkthrough gets
     * defaults without a fetch. The lock is held only while the thread starts, not during the
     * blocking fetch.
     */
    public void setData() {
        try {
            mLock.lock();
            if (!mConfigureServiceSharing && !mIsSharingScenarioInProgress) {
                boolean isWalkThrough = JeeOPlusApplication.getInstance().isStepWalkThroughRequired(WalkThroughHelper.WALKTHROUGH_FOR_CHAT_ACTIVITY);

                if (isWalkThrough) {
                    setDefaultUIState();
                    setControlsVisibility(false, null);
                } else if (!isHotelListAvailable()) {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            updateHotelPlaceList();

                            // The fragment can lose its activity or view during the fetch, so both
                            // are checked again. If the fetch failed, updateHotelPlaceList has
                            // already shown the error text and the wait message is replaced.
                            if (isHotelListAvailable() && getActivity() != null && getView() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mSharingState instanceof ServiceActionListener)
                                            ((ServiceActionListener) mSharingState).setActionDescription(getString(R.string.title_hotel_select_filter_option));
                                        setControlsVisibility(false, null);

                                        // Runs on the UI thread after the list exists, so
                                        // setDefaultCity can match the device location against it.
                                        if (mConfigureServiceSharing && isAvailableToSubscribe())
                                            shareActions();
                                        else
                                            setDefaultUIState();

                                        mConfigureServiceSharing = false;
                                    }
                                });
                            }
                        }
                    };
                    thread.start();
                }
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Runs on a new thread because stopping and unsubscribing are pubsub calls. With
     * resetServerConnections false, no stop message is sent and a publisher keeps its node and
     * stored node name, while a subscriber still unsubscribes. Local sharing state is cleared in
     * both cases.
     */
    public void resetData(final boolean updateUI, final boolean resetServerConnections) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    mLock.lock();
                    if (resetServerConnections)
                        sendStopSharingMessage();
                    resetSharingMode(resetServerConnections);

                    if (updateUI && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateSharingModeControls();
                            }
                        });
                    }

                } finally {
                    mLock.unlock();
                }
            }
        };
        thread.start();
    }

    /**
     * Requires a server connection. Without one it shows the error and returns with the saved list
     * still held.
     */
    private void restoreState() {
        if (mEncodedRestoreState != null) {
            if (!JeeOPlusConnection.isServerConnected()) {
                showNetworkTimeoutMsg(JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION);
                return;
            }

            // The list is taken and the field cleared so the same snapshot is not replayed.
            final ArrayList<String> encodedState = mEncodedRestoreState;
            mEncodedRestoreState = null;

            // If the selector data cannot be deserialised, nothing else from the snapshot is
            // applied and the form shows the existing selector data.
            HotelBookingSelectorData data = (HotelBookingSelectorData) JeeOPlusHelper.deserialize(encodedState.get(JeeOPlusConstants.RESTORE_CURRENT_STATE));
            if (data != null) {
                mHotelBookingSelectorData = data;
                String hotelplaceList = encodedState.get(JeeOPlusConstants.RESTORE_PRIVATE_DATA1);
                if (hotelplaceList != null && !hotelplaceList.isEmpty()) {
                    try {
                        // A decode failure is only reported. The form then has no city list until
                        // one is fetched.
                        mHotelPlaceList = JeeOPlusHotelBooking.CityList.parseFrom(CoreHelper.fromBase64String(hotelplaceList, false));
                        mHotelBookingSelectorData.setHotelPlaceList(mHotelPlaceList);
                    } catch (Exception e) {
                        CoreApplication.trackException(e);
                    }
                }
                // The form is shown at once, while reconnecting to the node continues on a
                // background thread.
                setControlsVisibility(false, null);

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            initServicePubSub();
                            boolean isInPubSub = false;

                            // These entries were written by getState from getSharingMode and
                            // getNodeName. A malformed entry throws and is only reported.
                            byte pubsubMode = Byte.parseByte(encodedState.get(JeeOPlusConstants.RESTORE_PUBSUB_MODE));
                            final String nodeName = encodedState.get(JeeOPlusConstants.RESTORE_PUBSUB_NODENAME);

                            // 2 = subscriber, 1 = publisher
                            if (pubsubMode == JeeOPlusPubSub.SHARINGMODE_SUBSCRIBER) {
                                JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
                                // A subscriber subscribes again with its full JID and then
                                // processes the node's existing items. A publisher reattaches to
                                // its existing node with restoreNode.
                                if (mServiceHotelBookingPubSub.subscribe(nodeName, conn.getFullJID())) {
                                    mServiceHotelBookingPubSub.setSubscriberMode();
                                    isInPubSub = true;
                                    mServiceHotelBookingPubSub.processNodeItems(nodeName);
                                }
                            } else if (pubsubMode == JeeOPlusPubSub.SHARINGMODE_PUBLISHER) {
                                if (mServiceHotelBookingPubSub.restoreNode(nodeName)) {
                                    mServiceHotelBookingPubSub.setPublisherMode();
                                    isInPubSub = true;
                                }
                            }

                            // On success, the icon and subscriber count are refreshed on the UI
                            // thread. Otherwise the stored node-name preference is cleared, so
                            // setSharingMode will not try to reattach to that node later.
                            if (isInPubSub && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateSharingModeControls();
                                        mSubscriberAvailable = Integer.parseInt(encodedState.get(JeeOPlusConstants.RESTORE_SUBSCRIBER_AVAILABILITY));
                                        if (isInPublisherMode())
                                            JeeOPlusHelper.setSharingImageCtl(mSubscriberAvailable > 0, mSharingImageCtl);
                                    }
                                });
                            } else
                                JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, null);
                        } catch (Exception e) {
                            CoreApplication.trackException(e);
                        }
                    }
                };
                thread.start();
            }
        }
    }

    /**
     * Clears the restore flag and copies the selector data into the labels. Months are 1-based in
     * the selector data but 0-based in Calendar, so month 3 becomes Calendar index 2. The place
     * label is only overwritten when a name is present, and the children count is the size of the
     * age list.
     */
    private void setUIStateFromSelectorData() {
        mIsRestoreUIStateRequired = false;

        mCountryCtl.setText(mHotelBookingSelectorData.getCountryName());

        String placeName = mHotelBookingSelectorData.getPlaceName();
        if (placeName != null && !placeName.isEmpty())
            mPlaceCtl.setText(placeName);

        Calendar calendar = Calendar.getInstance();
        calendar.set(mHotelBookingSelectorData.getCheckinYear(), mHotelBookingSelectorData.getCheckinMonth() - 1, mHotelBookingSelectorData.getCheckinDay());
        mCheckinCtl.setText(getFormattedDate(calendar));

        calendar.set(mHotelBookingSelectorData.getCheckoutYear(), mHotelBookingSelectorData.getCheckoutMonth() - 1, mHotelBookingSelectorData.getCheckoutDay());
        mCheckoutCtl.setText(getFormattedDate(calendar));

        mRoomsCtl.setText(Integer.toString(mHotelBookingSelectorData.getRooms()));
        mAdultsCtl.setText(Integer.toString(mHotelBookingSelectorData.getAdults()));
        mChildrenCtl.setText(Integer.toString(mHotelBookingSelectorData.getChildren().size()));
    }

    /**
     * Binds controls and listeners for either the fragment view or the dialog view. Value views
     * get a touch listener so subscriber mode can block them, while labels only get clicks. The
     * final call shows the form for floating instances, a wait message until the city list loads,
     * or a service-unavailable message.
     */
    private void setControls(View view) {
        mSharingImageCtl = (ImageView) view.findViewById(R.id.service_share_id);
        // The sharing icon appears only for an embedded form hosted by ChatActivity while the
        // service is available. setControlsVisibility repeats the same rule.
        mSharingImageCtl.setVisibility(!mIsFloating && mIsChatScenario && ServiceHotelBooking.isAvailable() ? View.VISIBLE : View.GONE);
        CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), mSharingImageCtl, R.attr.colorPrimary);
        mSharingImageCtl.setOnClickListener(this);

        mErrorCtl = (TextView) view.findViewById(R.id.status_id);
        mOptionsLayoutCtl = (RelativeLayout) view.findViewById(R.id.service_hotelbooking_optionschildlayout_id);
        mServiceIconCtl = (ImageView) view.findViewById(R.id.service_icon_id);
        mCountryLabelCtl = (TextView) view.findViewById(R.id.service_hotelbooking_title_country_label);
        mCountryCtl = (TextView) view.findViewById(R.id.service_hotelbooking_title_country);
        mPlaceCtl = (TextView) view.findViewById(R.id.service_hotelbooking_destination_id);
        mPlaceCtl.setOnClickListener(this);
        mPlaceCtl.setOnTouchListener(this);

        // The service icon is tinted with the primary colour of the main screen theme.
        int colorFilter = this.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getContext(), JeeOPlusPreferences.getMainScreenTheme(), R.attr.colorPrimary));
        mServiceIconCtl.setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);

        mCheckinCtl = (TextView) view.findViewById(R.id.service_hotelbooking_checkin_id);
        mCheckinCtl.setOnClickListener(this);
        mCheckinCtl.setOnTouchListener(this);
        mCheckoutCtl = (TextView) view.findViewById(R.id.service_hotelbooking_checkout_id);
        mCheckoutCtl.setOnClickListener(this);
        mCheckoutCtl.setOnTouchListener(this);

        TextView labelCtl = (TextView) view.findViewById(R.id.service_hotelbooking_rooms_label);
        labelCtl.setOnClickListener(this);
        mRoomsCtl = (TextView) view.findViewById(R.id.service_hotelbooking_rooms);
        mRoomsCtl.setOnClickListener(this);
        mRoomsCtl.setOnTouchListener(this);
        labelCtl = (TextView) view.findViewById(R.id.service_hotelbooking_adults_label);
        labelCtl.setOnClickListener(this);
        mAdultsCtl = (TextView) view.findViewById(R.id.service_hotelbooking_adults);
        mAdultsCtl.setOnClickListener(this);
        mAdultsCtl.setOnTouchListener(this);
        labelCtl = (TextView) view.findViewById(R.id.service_hotelbooking_children_label);
        labelCtl.setOnClickListener(this);
        mChildrenCtl = (TextView) view.findViewById(R.id.service_hotelbooking_children);
        mChildrenCtl.setOnClickListener(this);
        mChildrenCtl.setOnTouchListener(this);

        ImageView searchCtl = (ImageView) view.findViewById(R.id.service_hotelbooking_search_id);
        searchCtl.setOnClickListener(this);
        searchCtl.setOnTouchListener(this);
        CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), searchCtl, R.attr.colorPrimary);

        if (mIsFloating)
            setControlsVisibility(false, null);
        else if (ServiceHotelBooking.isAvailable())
            setControlsVisibility(!isHotelListAvailable(), getString(R.string.status_please_wait));
        else
            setControlsVisibility(true, getString(R.string.service_unavailable));
    }

    /**
     * Does nothing until the fragment has a view, so calls made from onCreateDialog or before
     * inflation are skipped. Error mode hides everything except the status text.
     */
    private void setControlsVisibility(boolean isError, String errorDescription) {
        if (getView() != null) {

            if (isError) {
                mErrorCtl.setText(errorDescription);
                mErrorCtl.setVisibility(View.VISIBLE);
                mOptionsLayoutCtl.setVisibility(View.GONE);
                mServiceIconCtl.setVisibility(View.GONE);
                mCountryLabelCtl.setVisibility(View.GONE);
                mCountryCtl.setVisibility(View.GONE);
                mPlaceCtl.setVisibility(View.GONE);
                mSharingImageCtl.setVisibility(View.GONE);

            } else {
                mErrorCtl.setVisibility(View.GONE);
                mServiceIconCtl.setVisibility(View.VISIBLE);
                mCountryLabelCtl.setVisibility(View.VISIBLE);
                mCountryCtl.setVisibility(View.VISIBLE);
                mPlaceCtl.setVisibility(View.VISIBLE);
                mSharingImageCtl.setVisibility(!mIsFloating && mIsChatScenario && ServiceHotelBooking.isAvailable() ? View.VISIBLE : View.GONE);

                mOptionsLayoutCtl.setVisibility(View.VISIBLE);

                View viewCtl = getView().findViewById(R.id.service_hotelbooking_optionslayout_id);
                // The background of the options layout is set as follows. A floating form uses the
                // grid-item colour in a light theme and color_black2 in a dark theme. A non-chat
                // embedded form uses color_black2 when dark and the grid-item colour when light. A
                // chat-hosted embedded form keeps its layout background.
                if ((!mIsChatScenario && mIsDarkTheme) || mIsFloating)
                    viewCtl.setBackgroundColor(getResources().getColor(mIsFloating && !mIsDarkTheme ? R.color.service_grid_item_background_color : R.color.color_black2));
                else if (!mIsChatScenario)
                    viewCtl.setBackgroundColor(getResources().getColor(R.color.service_grid_item_background_color));
            }
        }
    }

    /**
     * Gives every form label and the status text the theme's colorDarker.
     */
    private void setLabelsColor(View view) {
        int textColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getActivity(), R.attr.colorDarker));
        TextView textCtl = (TextView) view.findViewById(R.id.service_hotelbooking_title_country_label);
        textCtl.setTextColor(textColor);
        textCtl = (TextView) view.findViewById(R.id.service_hotelbooking_destination_label_id);
        textCtl.setTextColor(textColor);
        textCtl = (TextView) view.findViewById(R.id.service_hotelbooking_checkindatefrom_label_id);
        textCtl.setTextColor(textColor);
        textCtl = (TextView) view.findViewById(R.id.service_hotelbooking_checkindateto_label_id);
        textCtl.setTextColor(textColor);
        textCtl = (TextView) view.findViewById(R.id.service_hotelbooking_rooms_label);
        textCtl.setTextColor(textColor);
        textCtl = (TextView) view.findViewById(R.id.service_hotelbooking_adults_label);
        textCtl.setTextColor(textColor);
        textCtl = (TextView) view.findViewById(R.id.service_hotelbooking_children_label);
        textCtl.setTextColor(textColor);
        textCtl = (TextView) view.findViewById(R.id.status_id);
        textCtl.setTextColor(textColor);
    }

    /**
     * Resets every field to its default: the region's country, a city matched from the last known
     * location, check-in today, check-out tomorrow, 1 room, 2 adults and no children.
     */
    private void setDefaultUIState() {
        mCountryCtl.setText(mHotelBookingSelectorData.getCountryName());
        setDefaultCity();
        setDefaultCheckinDate();
        setDefaultCheckoutDate();
        setDefaultRoom();
        setDefaultGuests();
    }

    /**
     * Used throughout as the test for whether the city list has loaded.
     */
    private boolean isHotelListAvailable() {
        return mHotelPlaceList != null && !mHotelPlaceList.getItemDataList().isEmpty();
    }

    /**
     * Does nothing without a city list. The region gate returns early when service region 1 meets
     * a user region other than 91, or service region 2 meets a user region other than 1. Any other
     * service region passes, and a failed lookup or parse is only reported and falls through. The
     * location lookup then tries three lowercased strings in turn: locality and admin area, the
     * third address line, and the full address.
     */
    private void setDefaultCity() {
        if (isHotelListAvailable()) {
            try {
                // Only preselect a city when the user's own region matches the service region
                int userRegion = Integer.parseInt(CurrentUserData.getInstance().getUserData().getFormData(UserDataForm.eElementType.REGION).mValue);
                if (mHotelBookingSelectorData.getRegion() == 1) {
                    if (userRegion != 91)
                        return;
                } else if (mHotelBookingSelectorData.getRegion() == 2) {
                    if (userRegion != 1)
                        return;
                }
            } catch (Exception e) {
                CoreApplication.trackException(e);
            }

            JeeOPlusLocationManager locationManager = JeeOPlusLocationManager.getInstance();
            JeeOPlusAddressData addressData = locationManager != null ? locationManager.getLastAddressData() : null;

            String placeName = null;

            Address lastAddress = null;
            String lastFullAddress = null;

            if (addressData != null && addressData.mRawAddress != null && addressData.mAddress != null && !addressData.mAddress.isEmpty()) {
                lastAddress = addressData.mRawAddress;
                lastFullAddress = addressData.mAddress.toLowerCase();
            }

            if (lastAddress != null && lastFullAddress != null) {
                // If no candidate matches, the place id becomes 0 and the name null, and the label
                // keeps its current text.
                int cityId = 0;
                String address = lastAddress.getLocality() + ";" + lastAddress.getAdminArea();

                JeeOPlusHotelBooking.CityList.ItemData itemData = getPlaceFromAddress(address.toLowerCase());
                if (itemData != null) {
                    placeName = getPlaceName(itemData);
                    cityId = itemData.getCityId();
                } else {
                    boolean found = false;

                    if (lastAddress.getMaxAddressLineIndex() > 2) {
                        String cityStateLine = lastAddress.getAddressLine(2).toLowerCase();

                        itemData = getPlaceFromAddress(cityStateLine);
                        if (itemData != null) {
                            placeName = getPlaceName(itemData);
                            cityId = itemData.getCityId();
                            found = true;
                        }
                    }

                    if (!found) {
                        itemData = getPlaceFromAddress(lastFullAddress);
                        if (itemData != null) {
                            placeName = getPlaceName(itemData);
                            cityId = itemData.getCityId();
                        }
                    }
                }

                mHotelBookingSelectorData.setPlaceId(cityId);
                mHotelBookingSelectorData.setPlaceName(placeName);

                if (placeName != null)
                    mPlaceCtl.setText(placeName);
            }
        }
    }

    /**
     * Returns the first city, in list order, whose lowercased normalised name occurs anywhere in
     * the given string. For example, "springfield;state" matches a city normalised as
     * "Springfield". A short name contained in a longer one can therefore win if it comes first.
     * Callers pass lowercased text.
     */
    private JeeOPlusHotelBooking.CityList.ItemData getPlaceFromAddress(String address) {
        if (isHotelListAvailable()) {
            for (JeeOPlusHotelBooking.CityList.ItemData itemData : mHotelPlaceList.getItemDataList()) {
                if (address.contains(itemData.getNormalizedName().toLowerCase()))
                    return itemData;
            }
        }
        return null;
    }

    /**
     * City names arrive as bytes and are decoded as UTF-8. If decoding fails, the error is
     * reported and the localised "unknown" string is used.
     */
    private String getPlaceName(JeeOPlusHotelBooking.CityList.ItemData itemData) {
        String placeName;

        try {
            placeName = new String(itemData.getName().toByteArray(), "UTF-8");
        } catch (Exception e) {
            CoreApplication.trackException(e);
            placeName = getString(R.string.unknown);
        }
        return placeName;
    }

    private String getDefaultDate(boolean nextDay) {
        Calendar calendar = Calendar.getInstance();
        if (nextDay)
            calendar.add(Calendar.DATE, 1);
        return getFormattedDate(calendar);
    }

    /**
     * Long month name in the app locale, two spaces, then the unpadded day. For example, an
     * English locale gives "March  5".
     */
    private String getFormattedDate(Calendar calendar) {
        String month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, JeeOPlusLocaleHelper.getLocale());
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return month + "  " + day;
    }

    /**
     * Stores the 1-based month, so Calendar's index 0 is kept as 1.
     */
    private void setDefaultCheckinDate() {
        Calendar calendar = Calendar.getInstance();
        mHotelBookingSelectorData.setCheckinDay(calendar.get(Calendar.DAY_OF_MONTH));
        mHotelBookingSelectorData.setCheckinMonth(calendar.get(Calendar.MONTH) + 1);
        mHotelBookingSelectorData.setCheckinYear(calendar.get(Calendar.YEAR));
        mCheckinCtl.setText(getDefaultDate(false));
    }

    private void setDefaultCheckoutDate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls past month and year ends, so the last day of a month gives day 1 of
        // the next month.
        calendar.add(Calendar.DATE, 1);
        mHotelBookingSelectorData.setCheckoutDay(calendar.get(Calendar.DAY_OF_MONTH));
        mHotelBookingSelectorData.setCheckoutMonth(calendar.get(Calendar.MONTH) + 1);
        mHotelBookingSelectorData.setCheckoutYear(calendar.get(Calendar.YEAR));
        mCheckoutCtl.setText(getDefaultDate(true));
    }

    private void setDefaultRoom() {
        mRoomsCtl.setText("1");
        mHotelBookingSelectorData.setRooms(1);
    }

    private void setDefaultGuests() {
        mAdultsCtl.setText("2");
        mHotelBookingSelectorData.setAdults(2);
        mChildrenCtl.setText("0");
        // Clears the selector data's age list in place rather than replacing it.
        mHotelBookingSelectorData.getChildren().clear();
    }

    /**
     * Opens a searchable city picker. The adapter holds positions in mHotelPlaceList, not the
     * items themselves. Picking a row stores the city id and name, publishes in publisher mode,
     * hides the keyboard and dismisses the dialog.
     */
    private void setCity() {
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.service_hotelbooking_options_place, null);
        Activity activity = getActivity();
        int themeColor = activity.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(activity, R.attr.colorPrimary));
        int horizViewPadding = activity.getResources().getDimensionPixelSize(R.dimen.medium_margin_horizontal);
        int vertPadding = activity.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        int iconPadding = activity.getResources().getDimensionPixelSize(R.dimen.large_padding_size);

        final JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(activity);
        alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
        alertDialog.setIcon(R.drawable.hotelbooking_white_36, 0, iconPadding, ImageView.ScaleType.FIT_CENTER);
        alertDialog.setIconBackgroundColorAndOvalShape(themeColor);
        alertDialog.setTitle(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.service_selectplace_title), true));
        alertDialog.setChildView(dialogView, 0, vertPadding, 0, 0, JeeOPlusAlertDialog.CUSTOM_VIEW_ALIGN_BELOW_TITLE);
        alertDialog.setHorizViewPadding(horizViewPadding);

        ListView listView = (ListView) dialogView.findViewById(R.id.listview_id);
        mPlaceInfoArrayAdapter = new PlaceInfoArrayAdapter();
        listView.setAdapter(mPlaceInfoArrayAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (isHotelListAvailable()) {
                    int placeIndex = mPlaceInfoArrayAdapter.getItem(position);
                    JeeOPlusHotelBooking.CityList.ItemData itemData = mHotelPlaceList.getItemData(placeIndex);
                    String placeName = getPlaceName(itemData);

                    mHotelBookingSelectorData.setPlaceName(placeName);
                    mHotelBookingSelectorData.setPlaceId(itemData.getCityId());
                    mPlaceCtl.setText(placeName);

                    if (isInPublisherMode())
                        setCurrentStateAsync();
                }

                EditText editCtl = (EditText) dialogView.findViewById(R.id.service_hotelbooking_destination_id);
                InputMethodManager imm = (InputMethodManager) dialogView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editCtl.getWindowToken(), 0);

                alertDialog.dismiss();
            }
        });

        // The text watcher is attached before the field is prefilled, so setText below already
        // fills the list. With no current place found, the field and the list start empty until
        // the user types.
        EditText editCtl = (EditText) dialogView.findViewById(R.id.service_hotelbooking_destination_id);
        editCtl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCityHotelList(s.toString());
            }
        });

        if (isHotelListAvailable()) {
            int placeId = mHotelBookingSelectorData.getPlaceId();

            for (JeeOPlusHotelBooking.CityList.ItemData itemData : mHotelPlaceList.getItemDataList()) {
                if (itemData.getCityId() == placeId) {
                    editCtl.setText(itemData.getNormalizedName());
                    editCtl.setSelection(itemData.getNormalizedName().length());
                    break;
                }
            }
        }
        alertDialog.show();
    }

    /**
     * With an empty filter, only the currently selected city is listed, so at most one row
     * appears. Otherwise every city whose normalised name starts with the filter, ignoring case,
     * is listed. For example, "par" matches "Paris" but not "Comparia", and a name shorter than
     * the filter never matches. placeIndex counts every city so the stored positions line up with
     * getItemData.
     */
    private void updateCityHotelList(String cityName) {
        mPlaceInfoArrayAdapter.clear();

        if (isHotelListAvailable()) {
            int placeIndex = 0;
            if (cityName.isEmpty()) {
                for (JeeOPlusHotelBooking.CityList.ItemData itemData : mHotelPlaceList.getItemDataList()) {
                    if (itemData.getCityId() == mHotelBookingSelectorData.getPlaceId()) {
                        mPlaceInfoArrayAdapter.add(placeIndex);
                        break;
                    }
                    ++placeIndex;
                }
            } else {
                for (JeeOPlusHotelBooking.CityList.ItemData itemData : mHotelPlaceList.getItemDataList()) {
                    if (itemData.getNormalizedName().regionMatches(true, 0, cityName, 0, cityName.length()))
                        mPlaceInfoArrayAdapter.add(placeIndex);
                    ++placeIndex;
                }
            }
        }
        mPlaceInfoArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Passes -1 for both bounds, so the calendar is unbounded. Past days are rejected inside the
     * date listener instead.
     */
    private void setCheckinDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(mHotelBookingSelectorData.getCheckinYear(), mHotelBookingSelectorData.getCheckinMonth() - 1, mHotelBookingSelectorData.getCheckinDay());
        long date = calendar.getTimeInMillis();

        showDateDialog(-1, -1, date, true);
    }

    /**
     * Check-out may fall on any day from check-in through 29 days later. For example, check-in on
     * day 10 of a 31-day month allows dates up to day 8 of the next month. The same Calendar is
     * reset with set() before the current check-out value is read. Each bound keeps the current
     * time of day.
     */
    private void setCheckoutDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(mHotelBookingSelectorData.getCheckinYear(), mHotelBookingSelectorData.getCheckinMonth() - 1, mHotelBookingSelectorData.getCheckinDay());
        long minDate = calendar.getTimeInMillis();

        calendar.add(Calendar.DAY_OF_MONTH, 29);
        long maxDate = calendar.getTimeInMillis();

        calendar.set(mHotelBookingSelectorData.getCheckoutYear(), mHotelBookingSelectorData.getCheckoutMonth() - 1, mHotelBookingSelectorData.getCheckoutDay());
        long date = calendar.getTimeInMillis();

        showDateDialog(minDate, maxDate, date, false);
    }

    /**
     * The calendar instance below captures the moment the dialog opened, so for check-in, today
     * stays selectable while earlier days jump back to the starting date. The callback after such
     * a jump is skipped once through mIsReset. Choosing a new check-in also moves check-out to the
     * following day, and choosing the date already stored leaves the dialog open.
     */
    private void showDateDialog(final long minDate, final long maxDate, final long date, final boolean isCheckin) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.calendarview, null);
        int titleResId = isCheckin ? R.string.service_hotelbooking_selectcheckindate_title : R.string.service_hotelbooking_selectcheckoutdate_title;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(JeeOPlusLocaleHelper.getLocaleString(getString(titleResId), true)).setView(view);
        final AlertDialog alertDialog = builder.create();
        final Calendar calendar = Calendar.getInstance();

        CalendarView calendarView = (CalendarView) view.findViewById(R.id.calendarview_id);
        calendarView.setDate(date);
        if (minDate != -1)
            calendarView.setMinDate(minDate);
        if (maxDate != -1)
            calendarView.setMaxDate(maxDate);
        calendarView.setShowWeekNumber(false);

        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            private boolean mIsReset;

            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                boolean dismiss = false;
                if (isCheckin) {
                    Calendar newCalendar = Calendar.getInstance();
                    newCalendar.set(year, month, dayOfMonth);

                    if (newCalendar.before(calendar)) {
                        mIsReset = true;
                        view.setDate(date);
                    } else if (mIsReset)
                        mIsReset = false;
                    else if (year != mHotelBookingSelectorData.getCheckinYear() ||
                            month != mHotelBookingSelectorData.getCheckinMonth() - 1 ||
                            dayOfMonth != mHotelBookingSelectorData.getCheckinDay()) {

                        dismiss = true;
                        mHotelBookingSelectorData.setCheckinDay(dayOfMonth);
                        // CalendarView reports 0-based months, so one is added before storing.
                        mHotelBookingSelectorData.setCheckinMonth(month + 1);
                        mHotelBookingSelectorData.setCheckinYear(year);

                        Calendar checkinCalendar = Calendar.getInstance();
                        checkinCalendar.set(year, month, dayOfMonth);
                        mCheckinCtl.setText(getFormattedDate(checkinCalendar));

                        checkinCalendar.add(Calendar.DATE, 1);
                        int checkoutYear = checkinCalendar.get(Calendar.YEAR);
                        int checkoutMonth = checkinCalendar.get(Calendar.MONTH);
                        int checkoutDay = checkinCalendar.get(Calendar.DAY_OF_MONTH);

                        mHotelBookingSelectorData.setCheckoutDay(checkoutDay);
                        mHotelBookingSelectorData.setCheckoutMonth(checkoutMonth + 1);
                        mHotelBookingSelectorData.setCheckoutYear(checkoutYear);
                        mCheckoutCtl.setText(getFormattedDate(checkinCalendar));
                    }
                } else if (year != mHotelBookingSelectorData.getCheckoutYear() ||
                        month != mHotelBookingSelectorData.getCheckoutMonth() - 1 ||
                        dayOfMonth != mHotelBookingSelectorData.getCheckoutDay()) {
                    dismiss = true;
                    mHotelBookingSelectorData.setCheckoutDay(dayOfMonth);
                    mHotelBookingSelectorData.setCheckoutMonth(month + 1);
                    mHotelBookingSelectorData.setCheckoutYear(year);

                    Calendar checkoutCalendar = Calendar.getInstance();
                    checkoutCalendar.set(year, month, dayOfMonth);
                    mCheckoutCtl.setText(getFormattedDate(checkoutCalendar));
                }

                // This runs after every callback in publisher mode, including callbacks that
                // changed nothing.
                if (isInPublisherMode())
                    setCurrentStateAsync();

                if (dismiss)
                    alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Edits happen on copies: the counters in the dialog's TextViews and a copied age list. Only
     * OK, through getRoomGuestsData, writes them back, and Cancel discards them. The budgets start
     * from the current values. For example, 3 rooms leave 27 to add, and 2 adults with 1 child
     * leave 17 guests.
     */
    private void showRoomsGuestsDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogView = inflater.inflate(R.layout.service_hotelbooking_options_roomsguests, null);

        Activity activity = getActivity();
        int themeColor = activity.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(activity, R.attr.colorPrimary));
        int horizViewPadding = activity.getResources().getDimensionPixelSize(R.dimen.medium_margin_horizontal);
        int vertPadding = activity.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        int iconPadding = activity.getResources().getDimensionPixelSize(R.dimen.large_padding_size);

        JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(activity);
        alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
        alertDialog.setIcon(R.drawable.hotelbooking_white_36, 0, iconPadding, ImageView.ScaleType.FIT_CENTER);
        alertDialog.setIconBackgroundColorAndOvalShape(themeColor);
        alertDialog.setTitle(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.service_hotelbooking_selectroomguests_title), true));
        alertDialog.setChildView(dialogView, 0, vertPadding, 0, 0, JeeOPlusAlertDialog.CUSTOM_VIEW_ALIGN_BELOW_TITLE);
        alertDialog.setHorizViewPadding(horizViewPadding);
        alertDialog.setPositiveButton(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.ok), true), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                getRoomGuestsData(dialogView);
                dialogInterface.dismiss();
            }
        });
        alertDialog.setNegativeButton(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.cancel), true), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.dismiss();
            }
        });

        mAvailableRooms = MAX_ROOMS - mHotelBookingSelectorData.getRooms();
        mAvailableGuests = MAX_GUESTS - mHotelBookingSelectorData.getAdults() - mHotelBookingSelectorData.getChildren().size();

        TextView roomtextCtl = (TextView) dialogView.findViewById(R.id.service_hotelbooking_rooms_id);
        roomtextCtl.setText(Integer.toString(mHotelBookingSelectorData.getRooms()));
        createPlusMinusRoomControlListener(dialogView, R.id.service_hotelbooking_minusrooms_id, roomtextCtl, true);
        createPlusMinusRoomControlListener(dialogView, R.id.service_hotelbooking_plusrooms_id, roomtextCtl, false);

        // Adapter items are row positions 0 to n-1, and the matching entries sit in ageList at the
        // same index.
        ArrayList<Integer> ageList = new ArrayList<>();
        mChildrenArrayAdapter = new ChildrenArrayAdapter(ageList);
        int index = 0;
        for (Integer age : mHotelBookingSelectorData.getChildren()) {
            ageList.add(age);
            mChildrenArrayAdapter.add(index);
            ++index;
        }

        ListView listCtl = (ListView) dialogView.findViewById(R.id.listView_id);
        listCtl.setAdapter(mChildrenArrayAdapter);
        mChildrenArrayAdapter.notifyDataSetChanged();

        RelativeLayout childrenAgeLayout = (RelativeLayout) dialogView.findViewById(R.id.service_hotelbooking_options_childrenlayout_id);
        childrenAgeLayout.setVisibility(mChildrenArrayAdapter.isEmpty() ? View.GONE : View.VISIBLE);

        TextView adulttextCtl = (TextView) dialogView.findViewById(R.id.service_hotelbooking_adults_id);
        adulttextCtl.setText(Integer.toString(mHotelBookingSelectorData.getAdults()));
        createPlusMinusGuestsControlListener(dialogView, R.id.service_hotelbooking_minusadults_id, adulttextCtl, childrenAgeLayout, true);
        createPlusMinusGuestsControlListener(dialogView, R.id.service_hotelbooking_plusadults_id, adulttextCtl, childrenAgeLayout, false);

        TextView childrentextCtl = (TextView) dialogView.findViewById(R.id.service_hotelbooking_children_id);
        childrentextCtl.setText(Integer.toString(mHotelBookingSelectorData.getChildren().size()));
        createPlusMinusGuestsControlListener(dialogView, R.id.service_hotelbooking_minuschildren_id, childrentextCtl, childrenAgeLayout, true);
        createPlusMinusGuestsControlListener(dialogView, R.id.service_hotelbooking_pluschildren_id, childrentextCtl, childrenAgeLayout, false);

        alertDialog.show();
    }

    /**
     * Minus stops at 1 room. Plus stops when the shared room budget reaches zero, which is 30
     * rooms in total. The current count is parsed from the dialog's own text.
     */
    private void createPlusMinusRoomControlListener(View view, int resId, final TextView textCtl, final boolean isMinimum) {
        ImageView imageCtl = (ImageView) view.findViewById(resId);

        imageCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = Integer.parseInt(textCtl.getText().toString());
                if (isMinimum) {
                    if (value > 1) {
                        ++mAvailableRooms;
                        --value;
                        textCtl.setText(Integer.toString(value));
                    }
                } else {
                    if (mAvailableRooms > 0) {
                        --mAvailableRooms;
                        ++value;
                        textCtl.setText(Integer.toString(value));
                    }
                }
            }
        });
    }

    /**
     * Adults cannot drop below 1 and children cannot drop below 0. Both draw on one guest budget,
     * so adults plus children stay at or below 20. Each child added appends an entry of 0 to the
     * age list, and each child removed drops the last entry.
     */
    private void createPlusMinusGuestsControlListener(View view, int resId, final TextView textCtl,
                                                      final RelativeLayout childrenAgeLayout, final boolean isMinimum) {
        ImageView imageCtl = (ImageView) view.findViewById(resId);
        imageCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same listener serves both counters, so the kind is told apart by the id of
                // the TextView it updates.
                boolean isAdult = textCtl.getId() == R.id.service_hotelbooking_adults_id;
                int minValue = isAdult ? 1 : 0;

                int value = Integer.parseInt(textCtl.getText().toString());
                if (isMinimum) {
                    if (value > minValue) {
                        ++mAvailableGuests;
                        --value;
                        textCtl.setText(Integer.toString(value));

                        if (!isAdult && !mChildrenArrayAdapter.isEmpty()) {
                            mChildrenArrayAdapter.removeLastItem();
                            mChildrenArrayAdapter.notifyDataSetChanged();

                            childrenAgeLayout.setVisibility(mChildrenArrayAdapter.isEmpty() ? View.GONE : View.VISIBLE);
                        }
                    }
                } else {
                    if (mAvailableGuests > 0) {
                        --mAvailableGuests;
                        ++value;
                        textCtl.setText(Integer.toString(value));

                        if (!isAdult) {
                            mChildrenArrayAdapter.addItem();
                            mChildrenArrayAdapter.notifyDataSetChanged();

                            childrenAgeLayout.setVisibility(mChildrenArrayAdapter.isEmpty() ? View.GONE : View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Copies the dialog counters into the selector data and form labels. The children's entries
     * replace the old list wholesale, and the count comes from the adapter. The adapter is then
     * discarded and detached from the list, and publisher mode pushes the new state.
     */
    private void getRoomGuestsData(View view) {
        TextView textCtl = (TextView) view.findViewById(R.id.service_hotelbooking_rooms_id);
        int value = Integer.parseInt(textCtl.getText().toString());
        mHotelBookingSelectorData.setRooms(value);
        mRoomsCtl.setText(textCtl.getText().toString());

        textCtl = (TextView) view.findViewById(R.id.service_hotelbooking_adults_id);
        value = Integer.parseInt(textCtl.getText().toString());
        mHotelBookingSelectorData.setAdults(value);
        mAdultsCtl.setText(textCtl.getText().toString());

        mChildrenCtl.setText(Integer.toString(mChildrenArrayAdapter.getCount()));
        mHotelBookingSelectorData.clearChildren();
        for (int age : mChildrenArrayAdapter.getAgeList())
            mHotelBookingSelectorData.addChild(age);

        mChildrenArrayAdapter.clear();
        mChildrenArrayAdapter = null;
        ListView listCtl = (ListView) view.findViewById(R.id.listView_id);
        listCtl.setAdapter(null);


        if (isInPublisherMode())
            setCurrentStateAsync();
    }

    private void startSearch() {
        // A place id of -2 is treated as no destination chosen, and only the missing-place
        // snackbar is shown.
        if (mHotelBookingSelectorData.getPlaceId() == -2)
            JeeOPlusHelper.showSnackbar(getActivity(), R.id.service_hotelbooking_optionslayout_id, R.string.error_service_missing_place);
        else {
            try {
                mLock.lock();
                if (mOnServiceSelectorDataListener != null) {
                    // Hands the live sharing session over with the data. The pubsub object stops
                    // calling back into this fragment, and it travels in the selector data
                    // together with the subscriber count. After the field is nulled, this fragment
                    // no longer reports any sharing mode.
                    if (mServiceHotelBookingPubSub != null) {
                        mServiceHotelBookingPubSub.setSharingData(null);
                        mHotelBookingSelectorData.setServiceHotelBookingPubSub(mServiceHotelBookingPubSub);
                        mHotelBookingSelectorData.setSubscriberAvailability(mSubscriberAvailable);
                        mServiceHotelBookingPubSub = null;
                    }
                    mOnServiceSelectorDataListener.onServiceDataSelected(mHotelBookingSelectorData);
                }
            } finally {
                mLock.unlock();
            }
        }
    }

    /**
     * Signals one thread waiting in sharingSetCurrentState or sharingSetUIState. It is called on
     * the UI thread by the runnables those methods post.
     */
    public void setDataAvailable() {
        try {
            mLock.lock();
            mDataAvailableCondition.signal();
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public boolean isInSubscriberMode() {
        return mServiceHotelBookingPubSub != null && mServiceHotelBookingPubSub.isInSubscriberMode();
    }

    @Override
    public boolean isInPublisherMode() {
        return mServiceHotelBookingPubSub != null && mServiceHotelBookingPubSub.isInPublisherMode();
    }

    @Override
    public String getSharingDisplayName() {
        return mSharingDisplayName;
    }

    /**
     * Toggles sharing on a worker thread because the pubsub calls go over the network. Taps are
     * ignored while a toggle is running. The infinite zoom on the icon lasts until
     * updateSharingModeControls clears it.
     */
    @Override
    public void shareActions() {
        if (!mIsSharingScenarioInProgress)
            if (!JeeOPlusConnection.isServerConnected())
                showNetworkTimeoutMsg(JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION);
            else {
                mIsSharingScenarioInProgress = true;
                if (getView() != null)
                    animateSharingControl(Animation.INFINITE);

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        sharingHandleModeChanges();
                        mIsSharingScenarioInProgress = false;
                    }
                };
                thread.start();
            }
    }

    /**
     * The node name built here puts the partner first and this user's bare JID second, the reverse
     * of this user's own publisher node. The method reports whether that partner-published node
     * exists. It also creates the pubsub object if needed.
     */
    @Override
    public boolean isAvailableToSubscribe() {
        initServicePubSub();

        final String subscriberNodeName = ServiceHotelBookingPubSub.getNodeName(mSharingUserName, JeeOPlusConnection.getInstance().getBareJID());
        return !mServiceHotelBookingPubSub.isNodeNotAvailable(subscriberNodeName);
    }

    @Override
    public void setSharingDataDone() {
        try {
            mLock.lock();
            mSharingCondition.signal();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * When leaving, the stop message is sent before the reset, because the message depends on the
     * mode that the reset clears. When entering, the mode is set first so the start message can
     * report whether this user ended up publishing or subscribing.
     */
    @Override
    public void sharingHandleModeChanges() {
        try {
            mLock.lock();
            if (mServiceHotelBookingPubSub != null && !mServiceHotelBookingPubSub.isNotInSharingMode()) {
                sendStopSharingMessage();
                resetSharingMode();
            } else {
                setSharingMode();
                sendStartSharingMessage();
            }
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSharingModeControls();
                    }
                });
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Applies state received from the node. If the region differs or no list is loaded, the list
     * is fetched again on this thread before anything is applied. The UI thread then applies the
     * data and signals, while this thread waits. Dates are parsed as yyyy-MM-dd; a parse failure
     * is reported and leaves the earlier dates and sort order in place, and a place id not in the
     * list gets the "unknown" name.
     */
    @Override
    public void sharingSetCurrentState(final JeeOPlusServiceHotelBooking.StateData stateData) {
        if (getActivity() != null) {
            try {
                mLock.lock();
                // State for a page other than the selector page (-2) is only stored
                boolean isInvalid = stateData == null || stateData.getCurrentPageId() != -2;
                boolean updateFlag = !isInvalid && (stateData.getRegion() != mHotelBookingSelectorData.getRegion() || !isHotelListAvailable());

                if (updateFlag) {
                    mHotelBookingSelectorData.setRegion(stateData.getRegion());
                    updateHotelPlaceList();
                }

                final boolean invalid = isInvalid;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (invalid) {
                            // State for another page still records its place id and raw state
                            // data, so a later stage can use it.
                            if (stateData != null) {
                                int placeId = stateData.getPlaceId();
                                mHotelBookingSelectorData.setPlaceId(placeId);
                                mHotelBookingSelectorData.setSharingStateData(stateData);
                            }
                            setDataAvailable();
                        } else if (stateData.hasErrorDescription()) {
                            setControlsVisibility(true, stateData.getErrorDescription());
                            setDataAvailable();
                        } else {
                            int placeId = stateData.getPlaceId();
                            mHotelBookingSelectorData.setPlaceId(placeId);

                            boolean found = false;
                            if (isHotelListAvailable()) {
                                for (JeeOPlusHotelBooking.CityList.ItemData itemData : mHotelPlaceList.getItemDataList()) {
                                    if (itemData.getCityId() == placeId) {
                                        String placeName = getPlaceName(itemData);
                                        mHotelBookingSelectorData.setPlaceName(placeName);
                                        found = true;
                                        break;
                                    }
                                }
                            }

                            if (!found)
                                mHotelBookingSelectorData.setPlaceName(getString(R.string.unknown));

                            JeeOPlusServiceHotelBooking.StateData.SelectorData selectorData = stateData.getSelectorData();
                            mHotelBookingSelectorData.setRooms(selectorData.getRooms());
                            mHotelBookingSelectorData.setAdults(selectorData.getAdults());
                            mHotelBookingSelectorData.clearChildren();
                            for (int age : selectorData.getChildrenList())
                                mHotelBookingSelectorData.addChild(age);

                            try {
                                DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
                                DateTime dateTime = DateTime.parse(selectorData.getCheckinDate(), dateTimeFormatter);
                                mHotelBookingSelectorData.setCheckinYear(dateTime.getYear());
                                mHotelBookingSelectorData.setCheckinMonth(dateTime.getMonthOfYear());
                                mHotelBookingSelectorData.setCheckinDay(dateTime.getDayOfMonth());
                                dateTime = DateTime.parse(selectorData.getCheckoutDate(), dateTimeFormatter);
                                mHotelBookingSelectorData.setCheckoutYear(dateTime.getYear());
                                mHotelBookingSelectorData.setCheckoutMonth(dateTime.getMonthOfYear());
                                mHotelBookingSelectorData.setCheckoutDay(dateTime.getDayOfMonth());

                                mHotelBookingSelectorData.setSortOrder(stateData.getSortOrder());
                            } catch (Exception e) {
                                CoreApplication.trackException(e);
                            }

                            if (mShowSharingMessage) {
                                mShowSharingMessage = false;
                                showSharingMessage(false);
                            }

                            setControlsVisibility(false, null);
                            setUIStateFromSelectorData();
                            setDataAvailable();
                        }
                    }
                });

                // awaitUninterruptibly releases the lock while waiting, which lets
                // setDataAvailable on the UI thread acquire it and signal. The calling thread must
                // therefore not be the UI thread.
                mDataAvailableCondition.awaitUninterruptibly();
            } finally {
                mLock.unlock();
            }
        }
    }

    /**
     * Unlike sharingSetCurrentState, page -2 here is the case that is skipped. State for any other
     * page is stored and triggers startSearch, which moves on to the next stage. A region change
     * refetches the city list first.
     */
    @Override
    public void sharingSetUIState(final JeeOPlusServiceHotelBooking.UIStateData uiStateData) {
        if (getActivity() != null) {
            try {
                mLock.lock();
                boolean isInvalid = uiStateData.getPageId() == -2;
                boolean updateFlag = !isInvalid && uiStateData.getRegion() != mHotelBookingSelectorData.getRegion();

                if (updateFlag) {
                    mHotelBookingSelectorData.setRegion(uiStateData.getRegion());
                    updateHotelPlaceList();
                }

                final boolean invalid = isInvalid;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!invalid) {
                            mHotelBookingSelectorData.setSharingUIStateData(uiStateData);
                            // The waiting thread is signalled before startSearch runs, so it is
                            // released whatever the search does.
                            setDataAvailable();
                            startSearch();
                        } else
                            setDataAvailable();
                    }
                });
                mDataAvailableCondition.awaitUninterruptibly();
            } finally {
                mLock.unlock();
            }
        }
    }

    /**
     * Returns the same page id that sharingSetCurrentState accepts as this selector's own state.
     */
    @Override
    public int sharingGetCurrentPageId() {
        return -2;
    }

    /**
     * The selector holds no page data, so both overloads return null.
     */
    @Override
    public Map<Integer, ServicePageData> sharingGetPageData() {
        return null;
    }

    @Override
    public ServicePageData sharingGetPageData(int pageId) {
        return null;
    }

    @Override
    public HotelBookingSelectorData sharingGetSelectorData() {
        return mHotelBookingSelectorData;
    }

    @Override
    public String sharingGetErrorDescription() {
        // Null while the service is available; otherwise the localised service-unavailable text.
        return ServiceHotelBooking.isAvailable() ? null : getString(R.string.service_unavailable);
    }

    /**
     * Callback from the city-list provider. The list is also put into the selector data so it
     * travels with search and saved state.
     */
    @Override
    public void setHotelPlaceList(JeeOPlusHotelBooking.CityList placeList) {
        mHotelPlaceList = placeList;
        mHotelBookingSelectorData.setHotelPlaceList(mHotelPlaceList);
    }

    @Override
    public void processSharingMessageData(JeeOPlusMessageStore.JeeOPlusInfoSharingMessageData sharingMessageData) {
        // 2 = subscriber joined, 3 = subscriber left
        if (sharingMessageData.mStatusId == JeeOPlusConstants.SHARING_SUBSCRIBER_START)
            ++mSubscriberAvailable;
        else if (sharingMessageData.mStatusId == JeeOPlusConstants.SHARING_SUBSCRIBER_STOP)
            if (mSubscriberAvailable > 0)
                --mSubscriberAvailable;

        // Only a publisher's icon reflects whether anyone is watching.
        if (isInPublisherMode())
            JeeOPlusHelper.setSharingImageCtl(mSubscriberAvailable > 0, mSharingImageCtl);
    }

    /**
     * A publisher counts as sharing only once at least one subscriber has joined, while a
     * subscriber always counts.
     */
    @Override
    public boolean isInSharingMode() {
        return (isInPublisherMode() && mSubscriberAvailable > 0) || isInSubscriberMode();
    }

    /**
     * A repeat count of 1 plays the zoom twice. Animation.INFINITE loops until
     * updateSharingModeControls clears it.
     */
    @Override
    public void animateSharingControl(int repeatCount) {
        Animation animZoomOut = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_zoom_out);
        animZoomOut.setRepeatCount(repeatCount);
        mSharingImageCtl.startAnimation(animZoomOut);
    }

    /**
     * Blocking fetch. It sends a GET query for the current region, registers this fragment as the
     * provider's callback and waits for data. A wait that returns false shows the timeout error,
     * and any exception shows the no-connection error. The callback is reset in finally either
     * way, and callers here run it off the UI thread.
     */
    private void updateHotelPlaceList() {
        ProviderManager manager = ProviderManager.getInstance();
        final IQHotelCityListProvider dataProvider = (IQHotelCityListProvider) manager.getIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_HOTELCITYLIST);

        try {
            IQHotelCityList iq = new IQHotelCityList();
            iq.setRegion(mHotelBookingSelectorData.getRegion());
            iq.setType(IQ.Type.GET);

            JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
            conn.sendPacket(iq);

            dataProvider.setHotelCityListCallback(this);
            if (!dataProvider.waitForData())
                showNetworkTimeoutMsg(JeeOPlusConstants.ERROR_NETWORK_TIMEOUT);
        } catch (Exception e) {
            showNetworkTimeoutMsg(JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION);
        } finally {
            HotelBookingHelper.resetHotelCityListCallback(dataProvider);
        }
    }

    /**
     * Posts to the UI thread, so background threads can call it. It does nothing once the fragment
     * has no activity.
     */
    private void showNetworkTimeoutMsg(final byte msg) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String resultError = JeeOPlusHelper.getErrorString(getActivity(), msg);
                    setControlsVisibility(true, resultError);
                }
            });
        }
    }

    /**
     * The pubsub object must exist. This holds in the publisher-mode paths that reach this method.
     */
    private void setCurrentState() {
        if (!mIsConnectAppUser)
            mServiceHotelBookingPubSub.setCurrentState();
    }

    /**
     * Starts the publish on a new thread, then waits on mSharingCondition until setSharingDataDone
     * is called. Callers, including the dialog listeners here, stay blocked until then. Awaiting
     * releases the lock, so the publish can use it meanwhile.
     */
    private void setCurrentStateAsync() {
        if (!mIsConnectAppUser) {
            try {
                mLock.lock();
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        setCurrentState();
                    }
                };
                thread.start();
                mSharingCondition.awaitUninterruptibly();
            } finally {
                mLock.unlock();
            }
        }
    }

    /**
     * Decision order: first, reattach to this user's own node if its stored name matches and the
     * node still exists. Failing that, create a fresh own node if the partner has none. Otherwise,
     * subscribe to the partner's node. Both publisher paths show the snackbar and publish the
     * current state at once. The subscriber's snackbar waits until sharingSetCurrentState receives
     * data, and a failed create or subscribe leaves sharing off.
     */
    private void setSharingMode() {
        mShowSharingMessage = true;
        initServicePubSub();

        JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
        String publisherNodeName = ServiceHotelBookingPubSub.getNodeName(conn.getBareJID(), mSharingUserName);
        String nodeOldName = JeeOPlusPreferences.getString(JeeOPlusPreferences.PUBSUB_NODE_NAME);

        if (nodeOldName != null && nodeOldName.equalsIgnoreCase(publisherNodeName) && !mServiceHotelBookingPubSub.isNodeNotAvailable(publisherNodeName)) {
            mServiceHotelBookingPubSub.restoreNode(publisherNodeName);
            mServiceHotelBookingPubSub.setPublisherMode();

            if (mShowSharingMessage) {
                mShowSharingMessage = false;
                showSharingMessage(false);
            }

            setCurrentState();
        } else {
            String subscriberNodeName = ServiceHotelBookingPubSub.getNodeName(mSharingUserName, conn.getBareJID());
            if (mServiceHotelBookingPubSub.isNodeNotAvailable(subscriberNodeName)) {
                if (mServiceHotelBookingPubSub.createNode(publisherNodeName)) {
                    mSubscriberAvailable = 0;
                    JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, publisherNodeName);
                    mServiceHotelBookingPubSub.setPublisherMode();

                    if (mShowSharingMessage) {
                        mShowSharingMessage = false;
                        showSharingMessage(false);
                    }

                    setCurrentState();
                }
            } else if (mServiceHotelBookingPubSub.subscribe(subscriberNodeName, conn.getFullJID())) {
                JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, subscriberNodeName);
                mServiceHotelBookingPubSub.setSubscriberMode();
                mServiceHotelBookingPubSub.processNodeItems(subscriberNodeName);
            }
        }
    }

    /**
     * Full reset: a publisher's node is deleted.
     */
    private void resetSharingMode() {
        resetSharingMode(true);
    }

    /**
     * Acts only while a sharing mode is active. A subscriber always unsubscribes, while a
     * publisher deletes its node and stored name only when resetServerConnections is true. Nulling
     * the pubsub field makes initServicePubSub start a fresh session next time.
     */
    private void resetSharingMode(boolean resetServerConnections) {
        if (mServiceHotelBookingPubSub != null && !mServiceHotelBookingPubSub.isNotInSharingMode()) {
            initServicePubSub();

            if (isInPublisherMode()) {
                if (resetServerConnections) {
                    mServiceHotelBookingPubSub.deleteNode();
                    JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, null);
                }
            } else if (isInSubscriberMode()) {
                mServiceHotelBookingPubSub.unsubscribe();
                JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, null);
            }
            mServiceHotelBookingPubSub = null;
            mShowSharingMessage = true;
            mIsSharingScenarioInProgress = false;
            mSubscriberAvailable = 0;
        }
    }

    /**
     * Created lazily and registered with this fragment as its sharing data. resetSharingMode and
     * startSearch null the field, so the next call makes a new object.
     */
    private void initServicePubSub() {
        if (mServiceHotelBookingPubSub == null) {
            mServiceHotelBookingPubSub = new ServiceHotelBookingPubSub();
            mServiceHotelBookingPubSub.setSharingData(this);
        }
    }

    private void showSharingMessage(boolean isUIThread) {
        if (isUIThread)
            showSharingMessage();
        else if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSharingMessage();
                }
            });
        }
    }

    /**
     * The "#" in the publishing or subscribing text is replaced by a name. A subscriber in a group
     * chat sees the display name of the group member found by the nickname's bare JID. Everyone
     * else sees the chat partner's display name.
     */
    private void showSharingMessage() {
        if (getActivity() != null) {
            String message = getString(isInPublisherMode() ? R.string.share_publishing : R.string.share_subscribing);
            JeeOPlusUserData.UserData userData = null;
            String groupNickName = mSharingState.getSharingGroupNickName();
            if (groupNickName != null && !groupNickName.isEmpty() && isInSubscriberMode())
                userData = JeeOPlusUserData.getInstance().getUserData(JeeOPlusConnection.getBareJID(groupNickName, quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN), false);

            message = message.replace("#", userData != null ? userData.mDisplayName : mSharingDisplayName);
            JeeOPlusHelper.showSnackbar(getActivity(), R.id.service_hotelbooking_optionslayout_id, message);
        }
    }

    /**
     * Stops any pulse, then shows the publisher background, the subscriber background or the plain
     * themed oval.
     */
    private void updateSharingModeControls() {
        if (getView() != null) {
            mSharingImageCtl.clearAnimation();
            if (isInPublisherMode())
                mSharingImageCtl.setBackgroundResource(R.drawable.sharing_publisher_background);
            else if (isInSubscriberMode())
                mSharingImageCtl.setBackgroundResource(R.drawable.sharing_subscriber_background);
            else
                CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), mSharingImageCtl, R.attr.colorPrimary);
        }
    }

    /**
     * Tells the partner which role this user took. Nothing is sent to connect-app partners or when
     * no mode is active.
     */
    private void sendStartSharingMessage() {
        if (!mIsConnectAppUser) {
            if (isInPublisherMode())
                JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, JeeOPlusConstants.SERVICE_ID_HOTELBOOKING, JeeOPlusConstants.SHARING_PUBLISHER_START);
            else if (isInSubscriberMode())
                JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, JeeOPlusConstants.SERVICE_ID_HOTELBOOKING, JeeOPlusConstants.SHARING_SUBSCRIBER_START);
        }
    }

    private void sendStopSharingMessage() {
        if (!mIsConnectAppUser) {
            if (isInPublisherMode())
                JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, JeeOPlusConstants.SERVICE_ID_HOTELBOOKING, JeeOPlusConstants.SHARING_PUBLISHER_STOP);
            else if (isInSubscriberMode())
                JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, JeeOPlusConstants.SERVICE_ID_HOTELBOOKING, JeeOPlusConstants.SHARING_SUBSCRIBER_STOP);
        }

    }

    /**
     * Items are positions in mHotelPlaceList. Each row shows the city name, "in" plus the country
     * label, and the property count with a singular or plural word.
     */
    private class PlaceInfoArrayAdapter extends ArrayAdapter<Integer> {
        public PlaceInfoArrayAdapter() {
            super(JeeOPlusApplication.getInstance(), 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = convertView != null ? convertView :
                    inflater.inflate(R.layout.service_hotelbooking_options_placeinfo, parent, false);

            int placeIndex = getItem(position);
            JeeOPlusHotelBooking.CityList.ItemData itemData = mHotelPlaceList.getItemData(placeIndex);

            TextView textCtl = (TextView) view.findViewById(R.id.service_hotelbooking_cityname_id);
            String placeName;
            try {
                placeName = new String(itemData.getName().toByteArray(), "UTF-8");
            } catch (Exception e) {
                CoreApplication.trackException(e);
                placeName = getString(R.string.unknown);
            }
            textCtl.setText(placeName);

            textCtl = (TextView) view.findViewById(R.id.service_hotelbooking_citydescription_id);
            textCtl.setText(getString(R.string.place_in) + " " + mCountryCtl.getText().toString());

            textCtl = (TextView) view.findViewById(R.id.service_hotelbooking_propertycount_id);
            textCtl.setText(Integer.toString(itemData.getCount()));

            textCtl = (TextView) view.findViewById(R.id.service_hotelbooking_propertyname_id);
            textCtl.setText(getString(itemData.getCount() == 1 ? R.string.property : R.string.properties));
            return view;
        }
    }

    /**
     * Items are row positions 0 to n-1. mAgeList holds, at the same index, each child's selected
     * position in the hotelbooking_childrenage spinner array. That position is the value
     * getRoomGuestsData later stores as the child's age.
     */
    private class ChildrenArrayAdapter extends ArrayAdapter<Integer> implements AdapterView.OnItemSelectedListener {
        private ArrayList<Integer> mAgeList;
        private ArrayAdapter<CharSequence> mAdapter;

        public ChildrenArrayAdapter(ArrayList<Integer> ageList) {
            super(JeeOPlusApplication.getInstance(), 0);
            mAgeList = ageList;

            mAdapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.hotelbooking_childrenage, R.layout.simple_spinner);
            mAdapter.setDropDownViewResource(R.layout.simple_spinner_childitems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = (convertView != null) ? convertView :
                    inflater.inflate(R.layout.service_hotelbooking_options_childrenage, parent, false);

            TextView textCtl = (TextView) view.findViewById(R.id.service_hotelbooking_child_id);
            textCtl.setText(getString(R.string.child) + " " + Integer.toString(position + 1));

            Spinner spinnerCtl = (Spinner) view.findViewById(R.id.service_hotelbooking_childage_id);
            // The tag carries the row position, so the one shared listener knows which entry to
            // update.
            spinnerCtl.setTag(position);
            spinnerCtl.setOnItemSelectedListener(this);
            spinnerCtl.setAdapter(mAdapter);
            spinnerCtl.setSelection(mAgeList.get(position));
            return view;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (parent != null && parent.getTag() != null) {
                int itemPosition = (Integer) parent.getTag();
                mAgeList.set(itemPosition, position);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        public void addItem() {
            // The new item equals the current size, which keeps positions 0 to n-1. For example,
            // with two children, item 2 is added and its entry starts at 0.
            super.add(mAgeList.size());
            mAgeList.add(0);
        }

        public void removeLastItem() {
            // ArrayAdapter.remove takes an object, so the boxed value n-1 is removed. Because
            // items equal their positions, that is the last row. The list removal then drops the
            // last entry by index.
            super.remove(mAgeList.size() - 1);
            mAgeList.remove(mAgeList.size() - 1);
        }

        /**
         * Returns the list itself, not a copy.
         */
        public ArrayList<Integer> getAgeList() {
            return mAgeList;
        }
    }
}
