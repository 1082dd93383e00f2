/*
 * Lets the user choose a place and "going for" options for a restaurant search, and can share that
 * selection live with one chat partner through a publish/subscribe node. newInstance builds an
 * embedded instance that hands the finished selection to an OnServiceSelectorDataListener;
 * newFloatingInstance builds one shown through onCreateDialog. Sharing work runs on background
 * threads that all take the fair mLock. When the pub/sub object delivers state, the calling thread
 * posts the change to the UI thread and waits on mDataAvailableCondition until the posted runnable
 * signals back. getState and restoreState turn the selection and sharing mode into a string list
 * so a session can be rebuilt after recreation.
 */
package quarivik.jeeoplus.services.restaurant;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.SharingState;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.chattools.OnServiceSelectorDataListener;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.pubsub.JeeOPlusPubSub;
import quarivik.jeeoplus.services.ServiceActionListener;
import quarivik.jeeoplus.services.ServiceSharingData;
import quarivik.jeeoplus.services.restaurant.data.EstablishmentItemData;
import quarivik.jeeoplus.services.restaurant.data.LocationItemData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.walkthrough.WalkThroughHelper;

public class ServiceRestaurantSelectorFragment extends DialogFragment implements View.OnClickListener, View.OnTouchListener, RestaurantSharingData, ServiceSharingData {

    /**
     * Bundle keys for the category and selector ids that newInstance stores as arguments.
     */
    private static final String CATEGORY_ID_NAME = "categoryid";
    private static final String SELECTOR_ID_NAME = "selectorid";

    /**
     * The selection being edited. It is replaced when a restore succeeds and is handed to the
     * listener as a whole by startSearch.
     */
    private RestaurantSelectorData mRestaurantSelectorData;
    private OnServiceSelectorDataListener mOnServiceSelectorDataListener;

    private ImageView mSharingImageCtl;
    private TextView mErrorCtl;
    private RelativeLayout mOptionsLayoutCtl;
    private ImageView mServiceIconCtl;
    private TextView mCountryCtl;
    private TextView mCountryLabelCtl;
    private TextView mPlaceCtl;
    private TextView mGoingForCtl;
    private SharingState mSharingState;

    /**
     * Fair lock that serialises sharing changes, state restore and incoming state across
     * background threads. Both conditions come from it, so awaiting either one releases it while
     * the thread waits.
     */
    private ReentrantLock mLock = new ReentrantLock(true);
    /**
     * Signalled by setDataAvailable once a posted UI runnable has applied incoming sharing data.
     * sharingSetCurrentState and sharingSetUIState wait on it.
     */
    private Condition mDataAvailableCondition = mLock.newCondition();
    /**
     * Signalled by setSharingDataDone. The waiting thread started in setCurrentStateAsync waits on
     * it.
     */
    private Condition mSharingCondition = mLock.newCondition();

    /**
     * Set by configureServiceSharing and consumed once by onViewCreated, which clears it after
     * deciding whether to start sharing.
     */
    private boolean mConfigureServiceSharing;
    /**
     * Set true whenever sharing is entered or reset, so the first usable state received afterwards
     * shows the sharing snackbar exactly once.
     */
    private boolean mShowSharingMessage;
    private String mSharingUserName;
    private String mSharingDisplayName;
    /**
     * Set together with mEncodedRestoreState by restoreState(ArrayList) and cleared by
     * setUIStateFromSelectorData after onViewCreated has used it.
     */
    private boolean mIsRestoreUIStateRequired;
    private ArrayList<String> mEncodedRestoreState;
    private boolean mIsDarkTheme;
    private boolean mIsChatScenario;
    private boolean mIsEstablishmentEnabled;
    /**
     * Guards shareActions against a second toggle while the first is still running. The worker
     * thread clears it, and resetSharingMode clears it as well.
     */
    private boolean mIsSharingScenarioInProgress;
    private boolean mIsFloating;
    /**
     * Number of partners subscribed to our published node, counted from sharing status messages. A
     * stop message never takes it below zero.
     */
    private int mSubscriberAvailable;
    /**
     * When true, setCurrentState, setCurrentStateAsync and the start and stop status messages do
     * nothing.
     */
    private boolean mIsConnectAppUser;

    /**
     * Created lazily by initServicePubSub. It is set to null by resetSharingMode, and by
     * startSearch when ownership passes to the selector data.
     */
    private ServiceRestaurantPubSub mServiceRestaurantPubSub;

    /**
     * Builds an embedded selector whose region comes from preferences. Only the category and
     * selector ids go into the arguments bundle. The other fields are assigned directly, so
     * framework recreation of the fragment does not bring them back. mIsChatScenario is true only
     * when the sharing state object is a ChatActivity, and that flag controls whether the share
     * button and attribution link appear.
     */
    public static ServiceRestaurantSelectorFragment newInstance(SharingState sharingState, int categoryId, int selectorId, boolean isEstablishmentEnabled) {
        int region = JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION);

        ServiceRestaurantSelectorFragment fragment = new ServiceRestaurantSelectorFragment();
        fragment.mRestaurantSelectorData = new RestaurantSelectorData(categoryId, selectorId, region);
        fragment.mSharingState = sharingState;
        fragment.mIsChatScenario = (sharingState instanceof ChatActivity);
        fragment.mIsDarkTheme = JeeOPlusPreferences.isDarkTheme();
        fragment.mSharingUserName = sharingState.getToUserName();
        fragment.mSharingDisplayName = sharingState.getToDisplayName();
        fragment.mIsEstablishmentEnabled = isEstablishmentEnabled;
        fragment.mIsConnectAppUser = JeeOPlusHelper.isConnectAppUser(fragment.mSharingUserName);

        Bundle args = new Bundle();
        args.putInt(CATEGORY_ID_NAME, categoryId);
        args.putInt(SELECTOR_ID_NAME, selectorId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds a dialog-style selector around an existing selector data object, with no arguments
     * bundle. mIsConnectAppUser keeps its default of false here, so state publishing and status
     * messages are not suppressed for floating instances.
     */
    public static ServiceRestaurantSelectorFragment newFloatingInstance(SharingState sharingState, RestaurantSelectorData selectorData, boolean isEstablishmentEnabled) {
        ServiceRestaurantSelectorFragment fragment = new ServiceRestaurantSelectorFragment();
        fragment.mRestaurantSelectorData = selectorData;
        fragment.mIsFloating = true;
        fragment.mSharingState = sharingState;
        fragment.mIsChatScenario = (sharingState instanceof ChatActivity);
        fragment.mIsDarkTheme = JeeOPlusPreferences.isDarkTheme();
        fragment.mSharingUserName = sharingState.getToUserName();
        fragment.mSharingDisplayName = sharingState.getToDisplayName();
        fragment.mIsEstablishmentEnabled = isEstablishmentEnabled;

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A floating instance never looks up a listener. Otherwise the activity takes precedence
        // over the parent fragment. If neither implements the interface, the error is only
        // reported, the listener stays null, and startSearch then does nothing.
        if(!mIsFloating) {
            if(activity instanceof OnServiceSelectorDataListener) {
                mOnServiceSelectorDataListener = (OnServiceSelectorDataListener) activity;
            }
            else if((getParentFragment() instanceof OnServiceSelectorDataListener)) {
                mOnServiceSelectorDataListener = (OnServiceSelectorDataListener) getParentFragment();
            }
            else {
                CoreApplication.trackException(new IllegalArgumentException(activity + " must implement interface " + OnServiceSelectorDataListener.class.getSimpleName()));
            }
        }
    }

    @Override
    public void onDetach() {
        // Drop the reference so a detached fragment never calls back into its former host.
        mOnServiceSelectorDataListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // For a floating instance the content is built in onCreateDialog. The view returned by the
        // superclass here is what getView later returns, and setControlsVisibility and
        // updateSharingModeControls change nothing while it is null.
        if(mIsFloating) {
            view = super.onCreateView(inflater, container, savedInstanceState);
        }
        else if (container == null && savedInstanceState != null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            view = null;
        }
        else {
            view = inflater.inflate(R.layout.service_restaurant_options, container, false);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Controls must be bound before any of the branches below read or write them.
        setControls(view);

        // A pending restore takes priority over sharing setup. If a sharing toggle is already
        // running, the UI is left as it is.
        if(mIsRestoreUIStateRequired) {
            restoreState();
            setUIStateFromSelectorData();
        }
        else if(!mIsSharingScenarioInProgress) {
            // Sharing starts on creation only when it was requested and the partner already has a
            // node we can subscribe to. Otherwise the default UI is shown.
            if(mConfigureServiceSharing && isAvailableToSubscribe()) {
                shareActions();
            }
            else {
                setDefaultUIState();

                boolean isWalkThrough = JeeOPlusApplication.getInstance().isStepWalkThroughRequired(WalkThroughHelper.WALKTHROUGH_FOR_CHAT_ACTIVITY);
                // During the chat walkthrough the status text is hidden and the options are shown,
                // with no error message.
                if(isWalkThrough) {
                    setControlsVisibility(false, null);
                }
            }

            mConfigureServiceSharing = false;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds its own copy of the options layout, rebinds every control field to it, and fills
        // it from the existing selector data. The walkthrough, restore and default-city paths of
        // onViewCreated are not used here.
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.service_restaurant_options, null);
        setControls(dialogView);
        setUIStateFromSelectorData();

        Activity activity = getActivity();
        int themeColor = activity.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(activity, R.attr.colorPrimary));
        int horizViewPadding = activity.getResources().getDimensionPixelSize(R.dimen.medium_margin_horizontal);
        int vertPadding = activity.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        int iconPadding = activity.getResources().getDimensionPixelSize(R.dimen.large_padding_size);

        JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(activity);
        alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
        alertDialog.setIcon(R.drawable.restaurant_white_36, 0, iconPadding, ImageView.ScaleType.FIT_CENTER);
        alertDialog.setIconBackgroundColorAndOvalShape(themeColor);
        alertDialog.setTitle(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.options_label), true));
        alertDialog.setChildView(dialogView, 0, vertPadding, 0, 0, JeeOPlusAlertDialog.CUSTOM_VIEW_ALIGN_BELOW_TITLE);
        alertDialog.setHorizViewPadding(horizViewPadding);

        return alertDialog;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While subscribed, touches on the place and search controls play a short pulse on the
        // share button. The event is consumed, so their click handlers never run and a subscriber
        // cannot edit the shared selection.
        if(isInSubscriberMode()) {
            animateSharingControl(1);
        }

        return isInSubscriberMode();
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. The three attribution ids all open the same external app link.
        switch (view.getId()) {
            case R.id.service_restaurant_search_id:
                startSearch();
                break;

            case R.id.service_share_id:
                shareActions();
                break;

            case R.id.service_restaurant_destination_id:
                updateLocation();
                break;

            case R.id.service_restaurant_goingfor_id:
                setGoingFor();
                break;

            case R.id.powered_by_zomato_id:
            case R.id.powered_by_zomato_image_id:
            case R.id.powered_by_zomato_layout_id:
                RestaurantHelper.showZomatoApp(getActivity(),  null, null);
                break;
        }
    }

    public void setOnServiceSelectorDataListener(OnServiceSelectorDataListener dataListener) {
        mOnServiceSelectorDataListener = dataListener;
    }

    /**
     * Returns an empty list when the service is unavailable or the instance is floating. Otherwise
     * it adds six entries in the order region, sharing mode byte, node name (empty string when
     * null), serialized selector, subscriber count, and an empty trailing entry. restoreState
     * reads them by the RESTORE_* indices, so the order must match those constants. For example, a
     * publisher in region 5 with two subscribers yields "5", its publisher mode byte, its node
     * name, the serialized selector, "2", "".
     */
    public ArrayList<String> getState() {
        ArrayList<String> state;

        try {
            mLock.lock();
            state = new ArrayList<String>();

            if (ServiceRestaurant.isAvailable() && !mIsFloating) {
                // Creating the pub/sub object here means the mode byte is read even when no
                // sharing session exists. It then comes from a fresh object.
                initServicePubSub();

                String nodeName = mServiceRestaurantPubSub.getNodeName();
                if(nodeName == null) {
                    nodeName = "";
                }

                state.add(Integer.toString(mRestaurantSelectorData.getRegion()));
                state.add(Byte.toString(mServiceRestaurantPubSub.getSharingMode()));
                state.add(nodeName);
                state.add(JeeOPlusHelper.serialize(mRestaurantSelectorData));
                state.add(Integer.toString(mSubscriberAvailable));
                state.add("");
            }
        }
        finally {
            mLock.unlock();
        }

        return state;
    }

    /**
     * Only records the state. The actual restore runs in the next onViewCreated. A null or empty
     * list is ignored, so any earlier pending state stays in place.
     */
    public void restoreState(ArrayList<String> encodedState) {
        try {
            mLock.lock();
            if(encodedState != null && !encodedState.isEmpty()) {
                mEncodedRestoreState = encodedState;
                mIsRestoreUIStateRequired = true;
            }
        }
        finally {
            mLock.unlock();
        }
    }

    /**
     * Not locked. The flag is read by the next onViewCreated or setData.
     */
    public void configureServiceSharing() {
        mConfigureServiceSharing = true;
    }

    /**
     * Refreshes the UI under the lock. It returns early while sharing configuration is pending or
     * a toggle is in progress, so a running session is not overwritten with defaults.
     */
    public void setData() {
        try {
            mLock.lock();
            if(mConfigureServiceSharing || mIsSharingScenarioInProgress) {
                return;
            }

            boolean isWalkThrough = JeeOPlusApplication.getInstance().isStepWalkThroughRequired(WalkThroughHelper.WALKTHROUGH_FOR_CHAT_ACTIVITY);
            if(isWalkThrough) {
                setDefaultUIState();
                setControlsVisibility(false, null);
                return;
            }

            if(mSharingState != null && mSharingState instanceof ServiceActionListener) {
            }

            // Hide any earlier error and show the option controls before the default values are
            // filled in.
            setControlsVisibility(false, null);

            if(mConfigureServiceSharing && isAvailableToSubscribe()) {
                shareActions();
            }
            else {
                setDefaultUIState();
            }

            mConfigureServiceSharing = false;
        }
        finally {
            mLock.unlock();
        }
    }

    /**
     * Runs on a new thread because the stop message and the node teardown may block. The stop
     * message is sent first, since it picks its kind from the current mode and resetSharingMode
     * clears that mode. With resetServerConnections false, a published node and its stored name
     * are kept, while a subscription is still cancelled. The UI refresh is posted and may run
     * after the lock has been released.
     */
    public void resetData(final boolean updateUI, final boolean resetServerConnections) {

        Thread thread = new Thread() {

            @Override
            public void run() {

                try {
                    mLock.lock();

                    if(resetServerConnections) {
                        sendStopSharingMessage();
                    }

                    resetSharingMode(resetServerConnections);

                    if(updateUI && getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                updateSharingModeControls();
                            }
                        });
                    }
                }
                finally {
                    mLock.unlock();
                }
            }
        };

        thread.start();
    }

    /**
     * Called from onViewCreated without taking the lock. Without a server connection it only shows
     * the error and leaves the encoded state pending.
     */
    private void restoreState() {
        if(mEncodedRestoreState != null) {

            if(!JeeOPlusConnection.isServerConnected()) {
                showNetworkTimeoutMsg(JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION);
            }
            else {
                final ArrayList<String> encodedState = mEncodedRestoreState;
                // Cleared before use so that a second onViewCreated cannot start another restore
                // with the same state.
                mEncodedRestoreState = null;

                RestaurantSelectorData data = (RestaurantSelectorData) JeeOPlusHelper.deserialize(encodedState.get(JeeOPlusConstants.RESTORE_CURRENT_STATE));
                // If deserialization returns null, nothing more happens and the current selection
                // stays.
                if(data != null) {
                    mRestaurantSelectorData = data;
                    setControlsVisibility(false, null);

                    Thread thread = new Thread() {

                        @Override
                        public void run() {

                            try {
                                // Runs off the UI thread because rejoining the node talks to the
                                // server. Any exception is reported and not rethrown.
                                initServicePubSub();

                                boolean isInPubSub = false;
                                byte pubsubMode = Byte.parseByte(encodedState.get(JeeOPlusConstants.RESTORE_PUBSUB_MODE));
                                String nodeName = encodedState.get(JeeOPlusConstants.RESTORE_PUBSUB_NODENAME);

                                // 2: subscriber, 1: publisher
                                if(pubsubMode == JeeOPlusPubSub.SHARINGMODE_SUBSCRIBER) {
                                    // A subscriber subscribes again with the full JID and then
                                    // processes the items already on the node, so the current
                                    // shared state is applied at once.
                                    JeeOPlusConnection jeeOPlusConnection = JeeOPlusConnection.getInstance();
                                    if(mServiceRestaurantPubSub.subscribe(nodeName, jeeOPlusConnection.getFullJID())) {
                                        mServiceRestaurantPubSub.setSubscriberMode();
                                        isInPubSub = true;
                                        mServiceRestaurantPubSub.processNodeItems(nodeName);
                                    }
                                }
                                else if(pubsubMode == JeeOPlusPubSub.SHARINGMODE_PUBLISHER) {
                                    // A publisher only reclaims the node it owned before. No new
                                    // node is created here.
                                    if(mServiceRestaurantPubSub.restoreNode(nodeName)) {
                                        mServiceRestaurantPubSub.setPublisherMode();
                                        isInPubSub = true;
                                    }
                                }

                                if(isInPubSub && getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            updateSharingModeControls();
                                            // The saved subscriber count is applied only after a
                                            // successful rejoin, and the share icon reflects it
                                            // only in publisher mode.
                                            mSubscriberAvailable = Integer.parseInt(encodedState.get(JeeOPlusConstants.RESTORE_SUBSCRIBER_AVAILABILITY));

                                            if(isInPublisherMode()) {
                                                JeeOPlusHelper.setSharingImageCtl(mSubscriberAvailable > 0, mSharingImageCtl);
                                            }
                                        }
                                    });
                                }
                                else {
                                    // When rejoining fails, the stored node name is cleared so
                                    // that setSharingMode does not try to restore that node later.
                                    JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, null);
                                }
                            }
                            catch (Exception ex) {
                                CoreApplication.trackException(ex);
                            }
                        }
                    };

                    thread.start();
                }
            }
        }
    }

    /**
     * Also ends the pending-restore state. The place shows the location title, or a prompt when no
     * location is set.
     */
    private void setUIStateFromSelectorData() {
        mIsRestoreUIStateRequired = false;
        mCountryCtl.setText(mRestaurantSelectorData.getCountryName());

        LocationItemData locationItemData = mRestaurantSelectorData.getLocation();
        if(locationItemData != null) {
            mPlaceCtl.setText(locationItemData.getTitle());
        }
        else {
            mPlaceCtl.setText(getString(R.string.select_place));
        }

        setGoingForCtlState();
    }

    private void setControls(View view) {
        mSharingImageCtl = (ImageView) view.findViewById(R.id.service_share_id);
        // The share button appears only for an embedded instance inside a chat while the
        // restaurant service is available. setControlsVisibility applies the same rule again.
        mSharingImageCtl.setVisibility((!mIsFloating && mIsChatScenario && ServiceRestaurant.isAvailable()) ? View.VISIBLE : View.GONE);
        CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), mSharingImageCtl, R.attr.colorPrimary);
        mSharingImageCtl.setOnClickListener(this);
        mErrorCtl = (TextView) view.findViewById(R.id.status_id);
        mOptionsLayoutCtl = (RelativeLayout) view.findViewById(R.id.service_restaurant_optionschildlayout_id);
        mServiceIconCtl = (ImageView) view.findViewById(R.id.service_icon_id);
        mCountryLabelCtl = (TextView) view.findViewById(R.id.service_restaurant_title_country_label);
        mCountryCtl = (TextView) view.findViewById(R.id.service_restaurant_title_country);
        mPlaceCtl = (TextView) view.findViewById(R.id.service_restaurant_destination_id);
        mPlaceCtl.setOnClickListener(this);
        mPlaceCtl.setOnTouchListener(this);
        mGoingForCtl = (TextView) view.findViewById(R.id.service_restaurant_goingfor_id);
        mGoingForCtl.setOnClickListener(this);
        mGoingForCtl.setEnabled(mIsEstablishmentEnabled);
        int colorFilter = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getContext(), JeeOPlusPreferences.getMainScreenTheme(), R.attr.colorPrimary));
        mServiceIconCtl.setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);

        View actionCtl = view.findViewById(R.id.powered_by_zomato_layout_id);

        // The attribution link is clickable and underlined only in the embedded chat case.
        // Everywhere else it is hidden.
        if(!mIsFloating && mIsChatScenario) {
            actionCtl.setOnClickListener(this);
            TextView textCtl = (TextView) view.findViewById(R.id.powered_by_zomato_id);
            textCtl.setPaintFlags(textCtl.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            textCtl.setOnClickListener(this);
            view.findViewById(R.id.powered_by_zomato_image_id).setOnClickListener(this);
        }
        else {
            actionCtl.setVisibility(View.GONE);
        }

        ImageView searchCtl = (ImageView) view.findViewById(R.id.service_restaurant_search_id);
        searchCtl.setOnClickListener(this);
        searchCtl.setOnTouchListener(this);
        CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), searchCtl, R.attr.colorPrimary);

        // Sets the initial visibility. With isError false the description is ignored, so only the
        // unavailable case shows a message, and that case also hides the options.
        if(mIsFloating) {
            setControlsVisibility(false, null);
        }
        else if(ServiceRestaurant.isAvailable()) {
            setControlsVisibility(false, getString(R.string.status_please_wait));
        }
        else {
            setControlsVisibility(true, getString(R.string.service_unavailable));
        }
    }

    /**
     * Does nothing without a fragment view. In error mode the message is shown and every option
     * control is hidden. errorDescription is used only in that mode.
     */
    private void setControlsVisibility(boolean isError, String errorDescription) {
        if(getView() != null) {
            if(isError) {
                mErrorCtl.setText(errorDescription);
                mErrorCtl.setVisibility(View.VISIBLE);
                mOptionsLayoutCtl.setVisibility(View.GONE);
                mServiceIconCtl.setVisibility(View.GONE);
                mCountryLabelCtl.setVisibility(View.GONE);
                mCountryCtl.setVisibility(View.GONE);
                mPlaceCtl.setVisibility(View.GONE);
                mSharingImageCtl.setVisibility(View.GONE);
            }
            else {
                mErrorCtl.setVisibility(View.GONE);
                mServiceIconCtl.setVisibility(View.VISIBLE);
                mCountryLabelCtl.setVisibility(View.VISIBLE);
                mCountryCtl.setVisibility(View.VISIBLE);
                mPlaceCtl.setVisibility(View.VISIBLE);
                mSharingImageCtl.setVisibility((!mIsFloating && mIsChatScenario && ServiceRestaurant.isAvailable()) ? View.VISIBLE : View.GONE);
                mOptionsLayoutCtl.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The country is always filled in. The city lookup and the "going for" text need a server
     * connection, and without one the no-network error replaces the options.
     */
    private void setDefaultUIState() {
        mCountryCtl.setText(mRestaurantSelectorData.getCountryName());

        if(JeeOPlusConnection.isServerConnected()) {
            setDefaultCity();
            setGoingForCtlState();
        }
        else {
            showNetworkTimeoutMsg(JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION);
        }
    }

    private void setDefaultCity() {

        // Regions that RestaurantHelper does not support skip the location lookup and leave the
        // place text unchanged.
        if(RestaurantHelper.isSupportedRegion(mRestaurantSelectorData.getRegion())) {

            // Callback given to RestaurantHelper. It shows the location title once a location has
            // been set, or the select-place prompt when none was found.
            final Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    if(mRestaurantSelectorData.getLocation() != null) {
                        mPlaceCtl.setText(mRestaurantSelectorData.getLocation().getTitle());
                    }
                    else {
                        mPlaceCtl.setText(getString(R.string.select_place));
                    }
                }
            };

            RestaurantHelper.setCurrentLocation(getActivity(), mRestaurantSelectorData, runnable, null);
        }
    }

    private void updateLocation() {
        // Called back after the user updates the location. A publisher pushes the new selection to
        // its subscribers.
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {

                if(mRestaurantSelectorData.getLocation() == null) {
                    mPlaceCtl.setText(getString(R.string.select_place));
                }
                else {
                    mPlaceCtl.setText(mRestaurantSelectorData.getLocation().getTitle());
                }

                if(isInPublisherMode()) {
                    setCurrentStateAsync();
                }
            }
        };

        RestaurantHelper.updateCurrentLocation(getActivity(), mRestaurantSelectorData, runnable);
    }

    /**
     * A place is required first, because the establishment lookup below uses its coordinates and
     * city id. Without one, a snackbar explains what is missing.
     */
    private void setGoingFor() {

        if(mRestaurantSelectorData.getLocation() == null) {
            JeeOPlusHelper.showSnackbar(getActivity(), R.id.service_restaurant_optionslayout_id, R.string.error_service_missing_place);
        }
        else {
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.service_restaurant_options_goingfor, null);
            Activity activity = getActivity();
            int themeColor = activity.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(activity, R.attr.colorPrimary));
            int horizViewPadding = activity.getResources().getDimensionPixelSize(R.dimen.medium_margin_horizontal);
            int vertPadding = activity.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
            int iconPadding = activity.getResources().getDimensionPixelSize(R.dimen.large_padding_size);

            final JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(activity);
            alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
            alertDialog.setIcon(R.drawable.restaurant_white_36, 0, iconPadding, ImageView.ScaleType.FIT_CENTER);
            alertDialog.setIconBackgroundColorAndOvalShape(themeColor);
            alertDialog.setTitle(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.label_going_for), true));
            alertDialog.setChildView(dialogView, 0, vertPadding, 0, 0, JeeOPlusAlertDialog.CUSTOM_VIEW_ALIGN_BELOW_TITLE);
            alertDialog.setHorizViewPadding(horizViewPadding);

            final RecyclerView listCtl = (RecyclerView) dialogView.findViewById(R.id.listview_id);
            // The online-order checkbox keeps its state in the view tag, "1" for on and null for
            // off, and both the label and the image toggle it.
            final ImageView onlineOrderImageCtl = (ImageView) dialogView.findViewById(R.id.item_selected_id);
            TextView onlineOrderCtl = (TextView) dialogView.findViewById(R.id.service_restaurant_onlineorder_id);
            onlineOrderCtl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleOnlineOrderState(onlineOrderImageCtl);
                }
            });

            onlineOrderImageCtl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleOnlineOrderState(onlineOrderImageCtl);
                }
            });

            setOrderOnlineState(onlineOrderImageCtl, mRestaurantSelectorData.getIsGoingForOnlineOrder());

            ImageView actionCtl = (ImageView) dialogView.findViewById(R.id.service_restaurant_search_id);
            CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), actionCtl, R.attr.colorPrimary);
            // Confirm button. It copies the adapter's selection and the checkbox tag into the
            // selector data, refreshes the label and closes the dialog. A publisher then pushes
            // the change. Closing without confirming leaves the selector data unchanged.
            actionCtl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GoingForDataAdapter adapter = (GoingForDataAdapter) listCtl.getAdapter();
                    boolean isOnlineOrder = (onlineOrderImageCtl.getTag() != null);
                    mRestaurantSelectorData.setGoingForId(adapter.getSelectedGoingForId());
                    mRestaurantSelectorData.setGoingForName(adapter.getSelectedGoingForName());
                    mRestaurantSelectorData.setIsGoingForOnlineOrder(isOnlineOrder);

                    setGoingForCtlState();

                    alertDialog.dismiss();

                    if(isInPublisherMode()) {
                        setCurrentStateAsync();
                    }
                }
            });

            JeeOPlusHelper.setCheckedImageDrawable(getActivity(), onlineOrderImageCtl, mRestaurantSelectorData.getIsGoingForOnlineOrder());

            alertDialog.show();

            // The establishment list is static and shared by every instance. It is fetched only
            // while it is empty, and a status text covers the list until the fetch finishes.
            if(RestaurantSelectorData.getEstablishmentList().isEmpty()) {
                final TextView statusCtl = (TextView) dialogView.findViewById(R.id.service_status_id);
                statusCtl.setVisibility(View.VISIBLE);
                listCtl.setVisibility(View.INVISIBLE);

                Thread thread = new Thread() {

                    @Override
                    public void run() {
                        // The location is read on this thread, so it is the location set at the
                        // time the dialog was opened.
                        LocationItemData locationItemData = mRestaurantSelectorData.getLocation();
                        ArrayList<EstablishmentItemData> establishmentItemDataList = new ArrayList<EstablishmentItemData>();
                        ServiceRestaurant.getInstance().getEstablishmentListData(mRestaurantSelectorData.getRegion(), locationItemData.getLatitude(), locationItemData.getLongitude(),
                                                                                    locationItemData.getCityId(), establishmentItemDataList);

                        RestaurantSelectorData.setEstablishmentList(establishmentItemDataList);

                        // The results are stored even if the fragment has detached, but the list
                        // is filled only while an activity is still attached.
                        if(getActivity() != null) {

                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    statusCtl.setVisibility(View.GONE);
                                    listCtl.setVisibility(View.VISIBLE);
                                    setEstablishmentListCtl(listCtl);
                                }
                            });
                        }
                    }
                };

                thread.start();
            }
            else {
                setEstablishmentListCtl(listCtl);
            }
        }
    }

    /**
     * Installs a new adapter each time and scrolls to the first establishment whose id matches the
     * current "going for" id. With no match, for example id 0, the list stays at the top.
     */
    private void setEstablishmentListCtl(RecyclerView listCtl) {
        ArrayList<EstablishmentItemData> establishmentItemDataList = RestaurantSelectorData.getEstablishmentList();
        listCtl.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        listCtl.setAdapter(new GoingForDataAdapter(establishmentItemDataList));
        listCtl.getAdapter().notifyDataSetChanged();

        for(int i = 0; i < establishmentItemDataList.size(); i++) {
            if(establishmentItemDataList.get(i).getId() == mRestaurantSelectorData.getGoingForId()) {
                listCtl.scrollToPosition(i);
                break;
            }
        }
    }

    /**
     * A null tag means off, so the tag is switched to the opposite state.
     */
    private void toggleOnlineOrderState(ImageView orderOnlineImageCtl) {
        setOrderOnlineState(orderOnlineImageCtl, (orderOnlineImageCtl.getTag() == null));
    }

    private void setOrderOnlineState(ImageView orderOnlineImageCtl, boolean isOrderOnline) {
        orderOnlineImageCtl.setTag(isOrderOnline ? "1" : null);
        JeeOPlusHelper.setCheckedImageDrawable(getActivity(), orderOnlineImageCtl, isOrderOnline);
    }

    /**
     * Combines the establishment name with the online-order label. For example, a name of "Dinner"
     * with online order on gives "Dinner, " followed by the online-order text. No name with online
     * order off falls back to the select-options prompt.
     */
    private void setGoingForCtlState() {
        String name = mRestaurantSelectorData.getGoingForName();
        if(mRestaurantSelectorData.getIsGoingForOnlineOrder()) {
            if(name != null) {
                name += ", " + getString(R.string.online_order);
            }
            else {
                name = getString(R.string.online_order);
            }
        }

        if(name != null) {
            mGoingForCtl.setText(name);
        }
        else {
            mGoingForCtl.setText(getString(R.string.label_select_options));
        }
    }

    /**
     * A place is required. Under the lock, an active pub/sub object is detached from this fragment
     * and moved into the selector data with the subscriber count, and the field is cleared, so
     * from then on the sharing session belongs to the receiver. When no listener is set, nothing
     * is handed over.
     */
    private void startSearch() {

        if(mRestaurantSelectorData.getLocation() == null) {
            JeeOPlusHelper.showSnackbar(getActivity(), R.id.service_restaurant_optionslayout_id, R.string.error_service_missing_place);
        }
        else {
            try {
                mLock.lock();
                if(mOnServiceSelectorDataListener != null) {
                    if(mServiceRestaurantPubSub != null) {
                        mServiceRestaurantPubSub.setSharingData(null);
                        mRestaurantSelectorData.setServiceRestaurantPubSub(mServiceRestaurantPubSub);
                        mRestaurantSelectorData.setSubscriberAvailability(mSubscriberAvailable);
                        mServiceRestaurantPubSub = null;
                    }

                    mOnServiceSelectorDataListener.onServiceDataSelected(mRestaurantSelectorData);
                }
            }
            finally {
                mLock.unlock();
            }
        }
    }

    /**
     * Wakes one thread waiting on mDataAvailableCondition. It must take the lock to signal, which
     * the waiting thread has released while it waits.
     */
    public void setDataAvailable() {
        try {
            mLock.lock();
            mDataAvailableCondition.signal();
        }
        finally {
            mLock.unlock();
        }
    }

    @Override
    public boolean isInSubscriberMode() {
        return (mServiceRestaurantPubSub != null && mServiceRestaurantPubSub.isInSubscriberMode());
    }

    @Override
    public boolean isInPublisherMode() {
        return (mServiceRestaurantPubSub != null && mServiceRestaurantPubSub.isInPublisherMode());
    }

    @Override
    public String getSharingDisplayName() {
        return mSharingDisplayName;
    }

    @Override
    public void shareActions() {
        if(!mIsSharingScenarioInProgress) {

            if (!JeeOPlusConnection.isServerConnected()) {
                showNetworkTimeoutMsg(JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION);
            } else {
                mIsSharingScenarioInProgress = true;

                if(getView() != null) {
                    animateSharingControl(Animation.INFINITE);
                }

                Thread thread = new Thread() {

                    @Override
                    public void run() {
                        sharingHandleModeChanges();
                        // Cleared without the lock, after sharingHandleModeChanges has released
                        // it.
                        mIsSharingScenarioInProgress = false;
                    }
                };

                thread.start();
            }
        }
    }

    @Override
    public void processSharingMessageData(JeeOPlusMessageStore.JeeOPlusInfoSharingMessageData sharingMessageData) {
        // 2: subscribed, 3: unsubscribed
        if(sharingMessageData.mStatusId == JeeOPlusConstants.SHARING_SUBSCRIBER_START) {
            mSubscriberAvailable++;
        }
        else {
            if(sharingMessageData.mStatusId == JeeOPlusConstants.SHARING_SUBSCRIBER_STOP) {
                if(mSubscriberAvailable > 0) {
                    mSubscriberAvailable--;
                }
            }
        }

        if(isInPublisherMode()) {
            JeeOPlusHelper.setSharingImageCtl(mSubscriberAvailable > 0, mSharingImageCtl);
        }
    }

    @Override
    public boolean isInSharingMode() {
        return (isInPublisherMode() && mSubscriberAvailable > 0) || isInSubscriberMode();
    }

    @Override
    public void animateSharingControl(int repeatCount) {
        Animation animZoomOut = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_zoom_out);
        animZoomOut.setRepeatCount(repeatCount);
        mSharingImageCtl.startAnimation(animZoomOut);
    }

    @Override
    public boolean isAvailableToSubscribe() {
        initServicePubSub();
        String subscriberNodeName = ServiceRestaurantPubSub.getNodeName(mSharingUserName, JeeOPlusConnection.getInstance().getBareJID());

        return !mServiceRestaurantPubSub.isNodeNotAvailable(subscriberNodeName);
    }

    @Override
    public void setSharingDataDone() {
        try {
            mLock.lock();
            mSharingCondition.signal();
        }
        finally {
            mLock.unlock();
        }
    }

    @Override
    public void sharingHandleModeChanges() {

        try {
            mLock.lock();

            if (mServiceRestaurantPubSub != null && !mServiceRestaurantPubSub.isNotInSharingMode()) {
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
        }
        finally {
            mLock.unlock();
        }
    }

    @Override
    public void sharingSetCurrentState(final JeeOPlusServiceRestaurant.StateData stateData) {

        if(getActivity() != null) {

            try {
                mLock.lock();

                // -2 is this selector's own page id, as returned by sharingGetCurrentPageId. State
                // with any other page id, or no state at all, is treated as belonging to another
                // page.
                final boolean invalid = (stateData == null || stateData.getCurrentPageId() != -2);

                // The region is copied only from valid state that names a different region.
                boolean isRegionUpdated = (invalid || stateData.getRegion() == mRestaurantSelectorData.getRegion()) ? false : true;
                if(isRegionUpdated) {
                    mRestaurantSelectorData.setRegion(stateData.getRegion());
                }

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // State for another page only updates the location and stores the
                            // state data. No controls are refreshed.
                            if (invalid) {

                                if(stateData.hasLocation()) {
                                    LocationItemData locationItemData = RestaurantHelper.parseLocationData(stateData.getLocation());
                                    mRestaurantSelectorData.setLocation(locationItemData);
                                }
                                else {
                                    mRestaurantSelectorData.setLocation(null);
                                }

                                mRestaurantSelectorData.setSharingStateData(stateData);
                            }
                            else if(stateData.hasErrorDescription()) {
                                setControlsVisibility(true, stateData.getErrorDescription());
                            }
                            else {
                                // Valid state is applied to the selection. The one-time sharing
                                // message is shown, the error is hidden, and the controls are
                                // refilled.
                                RestaurantHelper.setSelectorState(mRestaurantSelectorData, stateData, false);

                                if(mShowSharingMessage) {
                                    mShowSharingMessage = false;
                                    showSharingMessage(false);
                                }

                                setControlsVisibility(false, null);
                                setUIStateFromSelectorData();
                            }
                        }
                        catch (Exception ex) {
                            CoreApplication.trackException(ex);
                        } finally {
                            // Signals in finally, so the waiting caller is released even when
                            // applying the state throws.
                            setDataAvailable();
                        }
                    }
                });

                mDataAvailableCondition.awaitUninterruptibly();
            } finally {
                mLock.unlock();
            }
        }
    }

    @Override
    public void sharingSetUIState(final JeeOPlusServiceRestaurant.UIStateData uiStateData) {

        if(getActivity() != null) {

            try {
                mLock.lock();

                final boolean invalid = uiStateData.getPageId() == -2;

                boolean isRegionUpdated = (invalid || uiStateData.getRegion() == mRestaurantSelectorData.getRegion()) ? false : true;
                if(isRegionUpdated) {
                    mRestaurantSelectorData.setRegion(uiStateData.getRegion());
                }

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!invalid) {
                            // Signals before starting the search so the waiting caller can
                            // continue. startSearch then takes the lock and hands the session to
                            // the listener.
                            mRestaurantSelectorData.setSharingUIStateData(uiStateData);
                            setDataAvailable();
                            startSearch();
                        }
                        else {
                            setDataAvailable();
                        }
                    }
                });

                mDataAvailableCondition.awaitUninterruptibly();
            } finally {
                mLock.unlock();
            }
        }
    }

    @Override
    public int sharingGetCurrentPageId() {
        return -2;
    }

    @Override
    public Map<Integer, ServiceRestaurantContainerFragment.RestaurantPageData> sharingGetPageData() {
        return null;
    }

    @Override
    public ServiceRestaurantContainerFragment.RestaurantPageData sharingGetPageData(int pageId) {
        return null;
    }

    @Override
    public RestaurantSelectorData sharingGetSelectorData() {
        return mRestaurantSelectorData;
    }

    @Override
    public String sharingGetErrorDescription() {
        return ServiceRestaurant.isAvailable() ? null : getString(R.string.service_unavailable);
    }

    /**
     * Posts to the UI thread so background threads can call it. Nothing happens once the fragment
     * has detached.
     */
    private void showNetworkTimeoutMsg(final byte msg) {
        if(getActivity() != null) {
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
     * Publishes the current selection through the pub/sub object, which must already exist.
     * Connect app users publish nothing.
     */
    private void setCurrentState() {
        if(!mIsConnectAppUser) {
            mServiceRestaurantPubSub.setCurrentState();
        }
    }

    /**
     * Runs on a new thread, which waits while holding the lock until setSharingDataDone
     * signals mSharingCondition. awaitUninterruptibly releases mLock during the wait, so the
     * publishing thread can take it.
     */
    private void setCurrentStateAsync() {
        if(!mIsConnectAppUser) {
            Thread waitThread = new Thread() {

                @Override
                public void run() {
                    try {
                        mLock.lock();

                        // This publishing thread is started while the outer thread still holds the
                        // lock. The outer thread then waits until setSharingDataDone signals, and
                        // with no signal it keeps waiting.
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
            };

            waitThread.start();
        }
    }

    /**
     * Either restores or creates our published node, or subscribes to the partner's node. The
     * publisher name uses our bare JID first and the partner second, and the subscriber name swaps
     * them, so each side joins the node the other side published.
     */
    private void setSharingMode() {
        mShowSharingMessage = true;
        initServicePubSub();
        JeeOPlusConnection jeeOPlusConnection = JeeOPlusConnection.getInstance();
        String publisherNodeName = ServiceRestaurantPubSub.getNodeName(jeeOPlusConnection.getBareJID(), mSharingUserName);
        String nodeOldName = JeeOPlusPreferences.getString(JeeOPlusPreferences.PUBSUB_NODE_NAME);

        // Reclaims our earlier node only if its name was stored and the node still exists, for
        // example after a reset that kept the server node.
        if (nodeOldName != null && nodeOldName.equalsIgnoreCase(publisherNodeName) && !mServiceRestaurantPubSub.isNodeNotAvailable(publisherNodeName)) {

            mServiceRestaurantPubSub.restoreNode(publisherNodeName);
            mServiceRestaurantPubSub.setPublisherMode();

            if (mShowSharingMessage) {
                mShowSharingMessage = false;
                showSharingMessage(false);
            }

            setCurrentState();
        } else {
            String subscriberNodeName = ServiceRestaurantPubSub.getNodeName(mSharingUserName, jeeOPlusConnection.getBareJID());

            // If the partner has no node for us, we become the publisher with a fresh count of 0.
            // If node creation fails, nothing changes and no mode is set.
            if (mServiceRestaurantPubSub.isNodeNotAvailable(subscriberNodeName)) {
                if (mServiceRestaurantPubSub.createNode(publisherNodeName)) {
                    mSubscriberAvailable = 0;
                    JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, publisherNodeName);
                    mServiceRestaurantPubSub.setPublisherMode();

                    if (mShowSharingMessage) {
                        mShowSharingMessage = false;
                        showSharingMessage(false);
                    }

                    setCurrentState();
                }
            } else {
                // We become the subscriber. mShowSharingMessage stays true, so the message appears
                // when the first valid state arrives in sharingSetCurrentState.
                if(mServiceRestaurantPubSub.subscribe(subscriberNodeName, jeeOPlusConnection.getFullJID())) {
                    JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, subscriberNodeName);
                    mServiceRestaurantPubSub.setSubscriberMode();
                    mServiceRestaurantPubSub.processNodeItems(subscriberNodeName);
                }
            }
        }
    }

    /**
     * Full reset that also deletes a published node.
     */
    private void resetSharingMode() {
        resetSharingMode(true);
    }

    /**
     * Does nothing unless a session is active. With resetServerConnections false, a publisher
     * keeps its server node and stored name, which setSharingMode can later restore. A subscriber
     * always unsubscribes. Afterwards the object, the in-progress flag and the count are cleared,
     * and the sharing message is re-armed.
     */
    private void resetSharingMode(boolean resetServerConnections) {

        if(mServiceRestaurantPubSub != null && !mServiceRestaurantPubSub.isNotInSharingMode()) {
            initServicePubSub();

            if(isInPublisherMode()) {
                if(resetServerConnections) {
                    mServiceRestaurantPubSub.deleteNode();
                    JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, null);
                }
            }
            else if(isInSubscriberMode()) {
                mServiceRestaurantPubSub.unsubscribe();
                JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, null);
            }

            mServiceRestaurantPubSub = null;

            mShowSharingMessage = true;
            mIsSharingScenarioInProgress = false;
            mSubscriberAvailable = 0;
        }
    }

    /**
     * Creates the pub/sub object on demand and registers this fragment as its data source. The
     * same object is reused until a reset or a handoff clears the field.
     */
    private void initServicePubSub() {
        if(mServiceRestaurantPubSub == null) {
            mServiceRestaurantPubSub = new ServiceRestaurantPubSub();
            mServiceRestaurantPubSub.setSharingData(this);
        }
    }

    /**
     * Posts to the UI thread unless the caller says it is already there, and skips posting once
     * the fragment has detached.
     */
    private void showSharingMessage(boolean isUIThread) {
        if(isUIThread) {
            showSharingMessage();
        }
        else if(getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showSharingMessage();
                }
            });
        }
    }

    /**
     * The message text comes from the current mode, and its "#" is replaced by a name. A
     * subscriber in a group uses the display name stored for the group nickname when one is found.
     * Otherwise the partner's display name is used.
     */
    private void showSharingMessage() {

        if (getActivity() != null) {
            String message = getString(isInPublisherMode() ? R.string.share_publishing : R.string.share_subscribing);
            JeeOPlusUserData.UserData userData = null;

            String groupNickName = mSharingState.getSharingGroupNickName();
            if(groupNickName != null && !groupNickName.isEmpty() && isInSubscriberMode()) {
                userData = JeeOPlusUserData.getInstance().getUserData(JeeOPlusConnection.getBareJID(groupNickName, quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN), false);
            }

            message = message.replace("#", (userData != null) ? userData.mDisplayName : mSharingDisplayName);

            JeeOPlusHelper.showSnackbar(getActivity(), R.id.service_restaurant_optionslayout_id, message);
        }
    }

    /**
     * Ends the pulse from shareActions and shows the publisher background, the subscriber
     * background, or the plain themed oval. Without a view it does nothing.
     */
    private void updateSharingModeControls() {

        if(getView() != null) {
            mSharingImageCtl.clearAnimation();

            if(isInPublisherMode()) {
                mSharingImageCtl.setBackgroundResource(R.drawable.sharing_publisher_background);
            }
            else if(isInSubscriberMode()) {
                mSharingImageCtl.setBackgroundResource(R.drawable.sharing_subscriber_background);
            }
            else {
                CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), mSharingImageCtl, R.attr.colorPrimary);
            }
        }
    }

    /**
     * The message kind follows the current mode, so it must be sent after the mode has been set.
     * When neither mode is active, nothing is sent.
     */
    private void sendStartSharingMessage() {
        if(!mIsConnectAppUser) {
            if (isInPublisherMode()) {
                JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, JeeOPlusConstants.SERVICE_ID_RESTAURANT, JeeOPlusConstants.SHARING_PUBLISHER_START);
            }
            else if (isInSubscriberMode()) {
                JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, JeeOPlusConstants.SERVICE_ID_RESTAURANT, JeeOPlusConstants.SHARING_SUBSCRIBER_START);
            }
        }
    }

    /**
     * Must be sent before the mode is reset, since a cleared mode sends nothing.
     */
    private void sendStopSharingMessage() {
        if(!mIsConnectAppUser) {
            if (isInPublisherMode()) {
                JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, JeeOPlusConstants.SERVICE_ID_RESTAURANT, JeeOPlusConstants.SHARING_PUBLISHER_STOP);
            }
            else if (isInSubscriberMode()) {
                JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, JeeOPlusConstants.SERVICE_ID_RESTAURANT, JeeOPlusConstants.SHARING_SUBSCRIBER_STOP);
            }
        }
    }

    /**
     * Keeps a working copy of the "going for" selection, taken from the selector data at
     * construction. The copy is written back only when the dialog's confirm button is pressed.
     */
    private class GoingForDataAdapter extends RecyclerView.Adapter<GoingForViewHolder> implements View.OnClickListener {

        private ArrayList<EstablishmentItemData> mDataList;
        private int mSelectedGoingForId;
        private String mSelectedGoingForName;
        private GoingForViewHolder mSelectionViewHolder;

        public GoingForDataAdapter(ArrayList<EstablishmentItemData> dataList) {
            mDataList = dataList;
            mSelectedGoingForId = mRestaurantSelectorData.getGoingForId();
            mSelectedGoingForName = mRestaurantSelectorData.getGoingForName();
        }

        @Override
        public GoingForViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemLayoutView = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.service_restaurant_options_goingforinfo, parent, false);
            return new GoingForViewHolder(itemLayoutView);
        }

        @Override
        public void onBindViewHolder(GoingForViewHolder viewHolder, int position) {
            EstablishmentItemData itemData = mDataList.get(position);
            setProperties(viewHolder.mParentLayoutCtl, viewHolder);
            setProperties(viewHolder.mTitle, viewHolder);
            setProperties(viewHolder.mSelectedImage, viewHolder);
            viewHolder.mTitle.setText(itemData.getName());

            boolean isSelected = (mSelectedGoingForId == itemData.getId()) ? true : false;
            if(isSelected) {
                mSelectionViewHolder = viewHolder;
                viewHolder.setSelection(true);
            }
            else {
                viewHolder.setSelection(false);
            }
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        /**
         * The NO_POSITION check skips holders that no longer belong to an item. Tapping the
         * selected item again clears the selection to id 0 and a null name. For example, with 7
         * selected, tapping 7 gives 0, and tapping 3 gives 3.
         */
        @Override
        public void onClick(View view) {
            GoingForViewHolder viewHolder = (GoingForViewHolder) view.getTag();
            int position = viewHolder.getAdapterPosition();
            if(position == RecyclerView.NO_POSITION) {
                return;
            }

            if(mSelectionViewHolder != null) {
                mSelectionViewHolder.setSelection(false);
            }

            EstablishmentItemData itemData = mDataList.get(position);
            if(mSelectedGoingForId != itemData.getId()) {
                viewHolder.setSelection(true);
                mSelectionViewHolder = viewHolder;
                mSelectedGoingForId = itemData.getId();
                mSelectedGoingForName = itemData.getName();
            }
            else {
                mSelectionViewHolder = null;
                mSelectedGoingForId = 0;
                mSelectedGoingForName = null;
            }
        }

        public int getSelectedGoingForId() {
            return mSelectedGoingForId;
        }

        public String getSelectedGoingForName() {
            return mSelectedGoingForName;
        }

        private void setProperties(View viewCtl, GoingForViewHolder viewHolder) {
            viewCtl.setOnClickListener(this);
            viewCtl.setTag(viewHolder);
        }
    }

    /**
     * Holds the row's layout, title and check image. setSelection only swaps the checked drawable
     * and keeps no state of its own.
     */
    private class GoingForViewHolder extends RecyclerView.ViewHolder {

        private View mParentLayoutCtl;
        private TextView mTitle;
        private ImageView mSelectedImage;

        public GoingForViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mParentLayoutCtl = itemLayoutView.findViewById(R.id.service_restaurant_goingfor_layout_id);
            mTitle = (TextView) itemLayoutView.findViewById(R.id.service_restaurant_title_id);
            mSelectedImage = (ImageView) itemLayoutView.findViewById(R.id.service_restaurant_selected_id);
        }

        public void setSelection(boolean isSelected) {
            JeeOPlusHelper.setCheckedImageDrawable(getActivity(), mSelectedImage, isSelected);
        }
    }
}
