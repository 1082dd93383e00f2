/*
 * Hosts a row of shopping page fragments in one frame layout and keeps the shown page in step with
 * a publish/subscribe session with one other user. Pages are keyed by an integer page id in two
 * maps: mPages holds the fragments and mPageData holds each page's query and selection.
 * mCurrentPageId picks the page that setCurrentFragmentPage hides, adds or shows. Pubsub callbacks
 * (pubsubSetCurrentState, pubsubSetUIState) post UI work and then block on mDataAvailableCondition
 * until setDataAvailable runs. The *Async methods block on mSharingCondition until
 * setSharingDataDone runs. getState writes a string list that restoreState and
 * startPublisherSharingState read back at fixed indexes.
 */
package quarivik.jeeoplus.services.shopping;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.SharingState;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.pubsub.JeeOPlusPubSub;
import quarivik.jeeoplus.services.ServiceActionListener;
import quarivik.jeeoplus.services.ServiceFragment;
import quarivik.jeeoplus.services.ServiceNavigationAction;
import quarivik.jeeoplus.services.ServiceRestoreState;
import quarivik.jeeoplus.services.ServiceSelectorData;
import quarivik.jeeoplus.services.ServiceSharingData;
import quarivik.jeeoplus.services.shopping.data.ServiceShoppingGridData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.utils.JeeOPlusImageLoader;

/**
 * Container fragment that acts as its own click and touch listener for the navigation, buy,
 * refresh and share controls, and as the ServiceFragment the hosting screen drives.
 */
public class ServiceShoppingContainerFragment extends Fragment implements ServiceFragment, View.OnClickListener,
        View.OnTouchListener, ServiceSharingData {
    /**
     * Transition codes for setCurrentFragmentPage; TRANSITION_NONE sets no custom animation, so
     * the page switch is not animated.
     */
    public static final int TRANSITION_NONE = 0;
    public static final int TRANSITION_LEFT_IN = 1;
    public static final int TRANSITION_RIGHT_IN = 2;
    /**
     * Value of mCurrentPageId before setData runs; isPageReadyAndDataValid skips page validation
     * while the id is at or below it.
     */
    private static final int PAGE_ID_UNKNOWN = -1;
    /**
     * Taken from setData, restoreState or startPublisherSharingState; setCurrentFragmentPage
     * builds its page transactions on it.
     */
    private FragmentManager mFragmentManager;
    /**
     * Last page made visible; it is hidden when the next page is shown, and it is cleared when all
     * pages are removed.
     */
    private Fragment mPreviousFragment = null;
    private int mDataId;
    private int mRegion;
    /**
     * Page fragments keyed by page id; each entry is cast to ServiceNavigationAction when used.
     */
    private Map<Integer, Fragment> mPages = new HashMap<>();
    /**
     * Per-page data keyed by page id. pubsubSetCurrentState can rebuild it without touching
     * mPages, so the two maps can hold different key sets.
     */
    private Map<Integer, PageData> mPageData = new HashMap<>();
    private int mCurrentPageId = PAGE_ID_UNKNOWN;
    /**
     * Captured lazily from the frame layout the first time data is set, and exposed to pages
     * through getFrameLayoutParams.
     */
    private ViewGroup.LayoutParams mFrameLayoutParams;
    private TextView mServiceLabel;
    /**
     * Set by child pages through setProductUrl; buyProduct does nothing while it is null.
     */
    private String mProductUrl;
    private int mLayoutStyle;
    /**
     * True only when the sharing state is a ChatActivity; it gates the chat-only controls and the
     * cast in chatSendMessage.
     */
    private boolean mIsChatScenario;
    private SharingState mSharingState;
    private ImageView mSharingImageCtl;
    /**
     * Created lazily by initServicePubSub and set back to null by resetSharingMode; while it is
     * null, every isIn*Mode check returns false.
     */
    private ServiceShoppingPubSub mServiceShoppingPubSub;
    /**
     * When true, the next state that pubsubSetCurrentState applies shows the sharing snackbar
     * first and then clears the flag.
     */
    private boolean mShowSharingMessage;
    private String mSharingUserName;
    private String mSharingDisplayName;
    private boolean mIsConnectAppUser;
    /**
     * True while the restoreState worker runs. onResume does not resync while it is set.
     */
    private boolean mIsInRestoreMode;
    /**
     * Keeps shareActions from starting a second toggle thread while one is running.
     */
    private boolean mIsSharingScenarioInProgress;
    /**
     * Subscriber counter changed by processSharingMessageData. A value above zero selects the
     * active share icon in publisher mode.
     */
    private int mSubscriberAvailable;
    /**
     * Set when a pubsub callback arrives while the activity is gone or paused, so that onResume
     * can resync afterwards.
     */
    private boolean mSharingEventsMissedOnPause;
    /**
     * A fair lock that serialises page switches, pubsub callbacks and sharing toggles. Two
     * conditions hang on it: one for pubsub UI work and one for async sharing writes.
     */
    private ReentrantLock mLock = new ReentrantLock(true);
    private Condition mDataAvailableCondition = mLock.newCondition();
    private Condition mSharingCondition = mLock.newCondition();
    private ProgressDialog mProgressDialog;

    /**
     * Copies the sharing partner's user and display name, the region and the layout style into
     * fields. The arguments Bundle stays empty, so these values are set only on this path.
     */
    public static ServiceShoppingContainerFragment newInstance(int region, SharingState sharingState, int layoutStyle) {
        Bundle args = new Bundle();

        ServiceShoppingContainerFragment fragment = new ServiceShoppingContainerFragment();
        fragment.mSharingState = sharingState;
        fragment.mLayoutStyle = layoutStyle;
        // ChatActivity implements SharingState here, so this check alone decides whether the
        // fragment runs in the chat scenario.
        fragment.mIsChatScenario = sharingState instanceof ChatActivity;
        fragment.mRegion = region;
        fragment.mSharingUserName = sharingState.getToUserName();
        fragment.mSharingDisplayName = sharingState.getToDisplayName();
        // Connect-app users are excluded from status messages and from state publishing (see
        // sendStartSharingMessage and setCurrentState).
        fragment.mIsConnectAppUser = JeeOPlusHelper.isConnectAppUser(fragment.mSharingUserName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        // When the framework is restoring from saved state, no view is inflated. onViewCreated
        // then does not run, so setControls is skipped.
        return savedInstanceState != null ? null :
                inflater.inflate(R.layout.service_shopping_common, container, false);
    }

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

    @Override
    public void onResume() {
        super.onResume();

        // Replays only in subscriber mode and outside a restore, and only if an event was dropped
        // while paused. If the publisher's node is gone, sharing is torn down. Otherwise the
        // stored selection is applied again and the node items are processed again.
        if (mSharingEventsMissedOnPause && !isInRestoreMode() && isInSubscriberMode()) {
            if (mServiceShoppingPubSub.isNodeNotAvailable(mServiceShoppingPubSub.getNodeName())) {
                resetSharingMode();
                updateSharingModeControls();
            } else {
                ServiceShoppingFragment fragment = (ServiceShoppingFragment) mPages.get(mCurrentPageId);
                // -2 is the sentinel for "no details window index"; getState checks the same
                // value.
                int index = fragment != null ? fragment.getDetailsWindowIndex() : -2;
                if (index != -2) {
                    PageData pageData = mPageData.get(mCurrentPageId);
                    fragment.setCurrentSelectionWithProductDetails(pageData.mDataBound.mDataType,
                            pageData.mDataBound.mCount, pageData.mDataBound.mStartId, pageData.mDataBound.mEndId,
                            pageData.mSelectionIndex, index, false);
                }

                // The node items are processed on a worker thread, as every other pubsub call in
                // this class is.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        mServiceShoppingPubSub.processNodeItems(mServiceShoppingPubSub.getNodeName());
                    }
                };

                thread.start();
            }
        }

        // The flag is cleared on every resume, so the next resume resyncs only if new events are
        // missed.
        mSharingEventsMissedOnPause = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void removeChildFragments(FragmentManager fm, FragmentTransaction fmTransactions,
                                     boolean resetServerConnections) {
        // Pages are removed inside the caller's transaction, and the caller commits it.
        removeChildFragmentsNoCommit(fm, fmTransactions);

        // The stop message must go out before resetSharingMode. That method sets the pubsub to
        // null, and sendStopSharingMessage then sees no mode and sends nothing.
        if (resetServerConnections) {
            sendStopSharingMessage();
        }

        // With false, a publisher keeps its node and the stored node name so it can be restored
        // later. A subscriber is unsubscribed either way.
        resetSharingMode(resetServerConnections);

        if (mSharingState instanceof JeeOPlusImageLoader) {
            ((JeeOPlusImageLoader) mSharingState).clearImageLoader();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // In subscriber mode the event is consumed (returns true), so navigation and buy clicks do
        // not fire; the share control pulses once instead.
        if (isInSubscriberMode()) {
            animateSharingControl(1);
        }

        return isInSubscriberMode();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Share and refresh work in every mode. Previous, next and buy work only when this user is
        // not following a publisher.
        if (id == R.id.service_share_id) {
            shareActions();
        } else if (id == R.id.service_refresh_id) {
            refreshData();
        } else if (!isInSubscriberMode()) {
            switch (id) {
                case R.id.previous_item_id:
                case R.id.previous_item_layout_id:
                    showPreviousItem();
                    break;
                case R.id.next_item_id:
                case R.id.next_item_layout_id:
                    showNextItem();
                    break;
                case R.id.service_buy_id:
                    buyProduct();
                    break;
                default:
                    break;
            }
        } else {
            animateSharingControl(1);
        }
    }

    @Override
    public int getDataId() {
        return mDataId;
    }

    @Override
    public void setData(FragmentManager fm, ServiceSelectorData data) {
    }

    /**
     * Starts a fresh page sequence at page 0. getView() must already exist, so this has to be
     * called after onViewCreated.
     */
    @Override
    public void setData(FragmentManager fm, int dataId) {
        if (mFrameLayoutParams == null) {
            View frameLayout = getView().findViewById(R.id.service_shopping_framelayout_id);
            mFrameLayoutParams = frameLayout.getLayoutParams();
        }

        mDataId = dataId;
        mFragmentManager = fm;
        mPages.clear();
        mPageData.clear();
        mCurrentPageId = 0;

        // The subscribe option starts sharing only if the partner has a node. Otherwise it falls
        // back to the deals option and shows page 0, for example OPTION_ID_SUBSCRIBE with no
        // partner node becomes OPTION_ID_DEALS.
        if (mDataId == ServiceShoppingGridFragment.OPTION_ID_SUBSCRIBE) {
            if (isAvailableToSubscribe()) {
                shareActions();
            } else {
                mDataId = ServiceShoppingGridFragment.OPTION_ID_DEALS;
                setCurrentFragmentPage(ServiceShoppingContainerFragment.TRANSITION_NONE);
            }
        } else {
            setCurrentFragmentPage(ServiceShoppingContainerFragment.TRANSITION_NONE);
        }
    }

    @Override
    public boolean isInSharingMode() {
        // Because && binds tighter than ||, a publisher counts as sharing only with at least one
        // subscriber, while a subscriber always counts.
        return isInPublisherMode() && mSubscriberAvailable > 0 || isInSubscriberMode();
    }

    @Override
    public void animateSharingControl(int repeatCount) {
        // A repeat count of 1 plays the zoom twice. Animation.INFINITE keeps it going until
        // updateSharingModeControls clears it.
        Animation animZoomOut = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_zoom_out);
        animZoomOut.setRepeatCount(repeatCount);
        mSharingImageCtl.startAnimation(animZoomOut);
    }

    @Override
    public boolean isInSubscriberMode() {
        // Returns false while no pubsub object exists.
        return mServiceShoppingPubSub != null && mServiceShoppingPubSub.isInSubscriberMode();
    }

    @Override
    public boolean isInPublisherMode() {
        return mServiceShoppingPubSub != null && mServiceShoppingPubSub.isInPublisherMode();
    }

    @Override
    public String getSharingDisplayName() {
        return mSharingDisplayName;
    }

    @Override
    public void shareActions() {
        // Taps are ignored while a toggle thread is running. With no server connection, an error
        // snackbar shows message code 1 and nothing else happens.
        if (!mIsSharingScenarioInProgress) {
            if (!JeeOPlusConnection.isServerConnected()) {
                showNetworkTimeoutMsg((byte) 1);
            } else {
                mIsSharingScenarioInProgress = true;
                // The pulse runs without end to show that work is in progress;
                // updateSharingModeControls stops it when the toggle finishes.
                animateSharingControl(Animation.INFINITE);

                // The toggle takes mLock and talks to the pubsub server, so it runs on its own
                // thread. The in-progress flag is cleared when it returns.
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
        // Creates the pubsub object as a side effect. The partner's node name puts the partner
        // first and this user's bare JID second, the reverse of the publisher node name built in
        // setSharingMode.
        initServicePubSub();

        String subscriberNodeName = ServiceShoppingPubSub.getNodeName(mSharingUserName,
                JeeOPlusConnection.getInstance().getBareJID());

        return !mServiceShoppingPubSub.isNodeNotAvailable(subscriberNodeName);
    }

    @Override
    public void processSharingMessageData(JeeOPlusMessageStore.JeeOPlusInfoSharingMessageData sharingMessageData) {
        // Status id 2 adds a subscriber and status id 3 removes one. The count never goes below
        // zero, so an extra 3 at zero is ignored.
        if (sharingMessageData.mStatusId == 2) {
            mSubscriberAvailable++;
        } else if (sharingMessageData.mStatusId == 3 &&
                mSubscriberAvailable > 0) {
            mSubscriberAvailable--;
        }

        // Only the publisher's share icon reflects the subscriber count.
        if (isInPublisherMode()) {
            JeeOPlusHelper.setSharingImageCtl(mSubscriberAvailable > 0, mSharingImageCtl);
        }
    }

    @Override
    public ArrayList<String> getChildFragmentTags() {
        // Collects the tags of the live page fragments; entries without a fragment are skipped.
        ArrayList<String> tags = new ArrayList<>();

        for (Fragment fragment : mPages.values()) {
            if (fragment != null) {
                tags.add(fragment.getTag());
            }
        }

        return tags;
    }

    @Override
    public ArrayList<String> getState() {
        // Index layout: 0 region, 1 sharing mode byte, 2 node name, 3 current pubsub state, 4
        // subscriber count, 5 optional details-window data. restoreState and
        // startPublisherSharingState read the same indexes.
        initServicePubSub();

        ArrayList<String> state = new ArrayList<>();
        String nodeName = mServiceShoppingPubSub.getNodeName();

        if (nodeName == null) {
            // A missing node name is stored as an empty string, so index 2 is always filled and
            // the later indexes do not shift.
            nodeName = "";
        }

        state.add(Integer.toString(mRegion));
        state.add(Byte.toString(mServiceShoppingPubSub.getSharingMode()));
        state.add(nodeName);
        state.add(mServiceShoppingPubSub.getCurrentState());
        state.add(Integer.toString(mSubscriberAvailable));

        // Add UI state data.
        ServiceShoppingFragment shoppingFragment = (ServiceShoppingFragment) mPages.get(mCurrentPageId);

        // Index 5 is added only when the current page has a details index other than -2 and the
        // encoded data is non-empty; readers check size() > 5.
        if (shoppingFragment != null) {
            int index = shoppingFragment.getDetailsWindowIndex();

            if (index != -2) {
                String detailsData = mServiceShoppingPubSub.getUIProductDetailsIndexData(mDataId, mCurrentPageId,
                        index, true);

                if (detailsData != null && !detailsData.isEmpty()) {
                    state.add(detailsData);
                }
            }
        }

        return state;
    }

    @Override
    public void restoreState(FragmentManager fm, final int dataId, final ArrayList<String> encodedState,
                             final ServiceRestoreState serviceRestoreState) {
        // Resets the maps like setData but keeps mCurrentPageId. Entry 0 is parsed on the calling
        // thread, outside the worker's try, so a non-numeric region throws to the caller.
        if (mFrameLayoutParams == null) {
            View frameLayout = getView().findViewById(R.id.service_shopping_framelayout_id);
            mFrameLayoutParams = frameLayout.getLayoutParams();
        }

        mDataId = dataId;
        mFragmentManager = fm;
        mPages.clear();
        mPageData.clear();
        mRegion = Integer.parseInt(encodedState.get(0));

        // Network restore runs on a worker, framed by the optional begin and end callbacks.
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (serviceRestoreState != null) {
                    serviceRestoreState.onServiceRestoreBegin();
                }

                // Set before any pubsub work, so onResume does not start its own resync while the
                // node is being restored.
                mIsInRestoreMode = true;

                try {
                    initServicePubSub();
                    boolean isInPubSub = false;
                    byte pubsubMode = Byte.parseByte(encodedState.get(1));
                    String nodeName = encodedState.get(2);

                    // A subscriber resubscribes with its full JID. On success it leaves restore
                    // mode before processing the node, so the saved state at indexes 3 and 5 is
                    // not replayed and the live node items are used instead.
                    if (pubsubMode == JeeOPlusPubSub.SHARINGMODE_SUBSCRIBER) {
                        JeeOPlusConnection conn = JeeOPlusConnection.getInstance();

                        if (mServiceShoppingPubSub.subscribe(nodeName, conn.getFullJID())) {
                            mServiceShoppingPubSub.setSubscriberMode();
                            isInPubSub = true;
                            mIsInRestoreMode = false;
                            mServiceShoppingPubSub.processNodeItems(nodeName);
                        }
                    } else if (pubsubMode == JeeOPlusPubSub.SHARINGMODE_PUBLISHER &&
                            mServiceShoppingPubSub.restoreNode(nodeName)) {
                        mServiceShoppingPubSub.setPublisherMode();
                        isInPubSub = true;
                    }

                    // UI changes are posted to the UI thread. The subscriber count from index 4 is
                    // applied only after a successful reattach.
                    if (isInPubSub && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateSharingModeControls();
                                mSubscriberAvailable = Integer.parseInt(encodedState.get(4));

                                if (isInPublisherMode()) {
                                    JeeOPlusHelper.setSharingImageCtl(mSubscriberAvailable > 0, mSharingImageCtl);
                                }
                            }
                        });
                    } else {
                        // Restore was not completed for the node, so clear the node name.
                        JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, null);
                    }

                    // The saved state is replayed after a publisher restore or after any failed
                    // restore; only a successful resubscribe skips it.
                    if (mIsInRestoreMode) {
                        byte[] dataBuffer = CoreHelper.fromBase64String(encodedState.get(3), false);
                        mServiceShoppingPubSub.handleCurrentState(dataBuffer);

                        // Restore UI state data.
                        if (encodedState.size() > 5) {
                            dataBuffer = CoreHelper.fromBase64String(encodedState.get(5), false);
                            mServiceShoppingPubSub.handleUIState(dataBuffer);
                        }
                    }
                } catch (Exception e) {
                    CoreApplication.trackException(e);
                }

                mIsInRestoreMode = false;

                if (serviceRestoreState != null) {
                    serviceRestoreState.onServiceRestoreEnd();
                }
            }
        };

        thread.start();
    }

    /**
     * Like the publisher branch of restoreState, but the mode at index 1 is ignored, a start
     * message is sent, and the sharing snackbar is shown. There are no restore callbacks or
     * restore flag, and the saved state is replayed whether or not restoreNode succeeded.
     */
    public void startPublisherSharingState(FragmentManager fm, final int dataId, final ArrayList<String> encodedState) {
        if (mFrameLayoutParams == null) {
            View frameLayout = getView().findViewById(R.id.service_shopping_framelayout_id);
            mFrameLayoutParams = frameLayout.getLayoutParams();
        }

        mDataId = dataId;
        mFragmentManager = fm;
        mPages.clear();
        mPageData.clear();
        mRegion = Integer.parseInt(encodedState.get(0));

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    initServicePubSub();
                    boolean isInPubSub = false;
                    String nodeName = encodedState.get(2);

                    if (mServiceShoppingPubSub.restoreNode(nodeName)) {
                        mServiceShoppingPubSub.setPublisherMode();
                        isInPubSub = true;
                        // Sent after setPublisherMode, because sendStartSharingMessage picks its
                        // status byte from the current mode.
                        sendStartSharingMessage();
                    }

                    if (isInPubSub && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateSharingModeControls();
                                showSharingMessage(true);
                                animateSharingControl(1);
                                mSubscriberAvailable = Integer.parseInt(encodedState.get(4));

                                if (isInPublisherMode()) {
                                    JeeOPlusHelper.setSharingImageCtl(mSubscriberAvailable > 0, mSharingImageCtl);
                                }
                            }
                        });
                    } else {
                        // Restore was not completed for the node, so clear the node name.
                        JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, null);
                    }

                    byte[] dataBuffer = CoreHelper.fromBase64String(encodedState.get(3), false);
                    mServiceShoppingPubSub.handleCurrentState(dataBuffer);

                    // Restore UI state data.
                    if (encodedState.size() > 5) {
                        dataBuffer = CoreHelper.fromBase64String(encodedState.get(5), false);
                        mServiceShoppingPubSub.handleUIState(dataBuffer);
                    }
                } catch (Exception e) {
                    CoreApplication.trackException(e);
                }
            }
        };

        thread.start();
    }

    public boolean isInRestoreMode() {
        return mIsInRestoreMode;
    }

    /**
     * Wakes one thread blocked in a *Async method. That method holds mLock from before it starts
     * its worker until awaitUninterruptibly releases it, so a signal sent under mLock cannot
     * arrive before the waiter is waiting.
     */
    public void setSharingDataDone() {
        try {
            mLock.lock();
            mSharingCondition.signal();
        } finally {
            mLock.unlock();
        }
    }

    public int getRegion() {
        return mRegion;
    }

    public ProgressDialog getProgressDialog() {
        // Created once, on the first request, and made non-cancelable.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCancelable(false);
        }

        return mProgressDialog;
    }

    public void setServiceActionControl(boolean showPrevious, boolean showNext, boolean showActionCtl,
                                        String title) {
        setActionControlVisibility(showPrevious, showNext, showActionCtl);
        setServiceLabel(title);
    }

    public void setProductUrl(String url) {
        mProductUrl = url;
    }

    /**
     * Returns null for a page id with no data entry.
     */
    public PageData getPageDataItem(int pageId) {
        return mPageData.get(pageId);
    }

    /**
     * Returns the live map, so pages that change it change the container's own page data.
     */
    public Map<Integer, PageData> getPageData() {
        return mPageData;
    }

    public ViewGroup.LayoutParams getFrameLayoutParams() {
        return mFrameLayoutParams;
    }

    /**
     * Returns null unless the sharing state also implements JeeOPlusImageLoader.
     */
    public ImageLoader getServiceImageLoader() {
        return mSharingState instanceof JeeOPlusImageLoader ?
                ((JeeOPlusImageLoader) mSharingState).getImageLoader() : null;
    }

    private boolean isPageReadyAndDataValid(boolean validate) {
        // A page counts as ready when there is no fragment or when it reports isReady. With
        // validate true and a page id above -1, the page's validateData must also pass.
        ServiceNavigationAction serviceNavigationAction = (ServiceNavigationAction) mPages.get(mCurrentPageId);

        return (serviceNavigationAction == null || serviceNavigationAction.isReady()) &&
                (!validate || mCurrentPageId <= PAGE_ID_UNKNOWN || serviceNavigationAction.validateData());
    }

    public void showPreviousItem() {
        // Going back needs no data validation. Controls and label are hidden until the new page
        // restores them through setServiceActionControl; for example, page 2 becomes page 1 with a
        // slide in from the left.
        if (isPageReadyAndDataValid(false)) {
            setActionControlVisibility(false, false, false);
            setServiceLabel(null);
            mCurrentPageId--;
            setCurrentFragmentPage(ServiceShoppingContainerFragment.TRANSITION_LEFT_IN);
        }
    }

    public void showNextItem() {
        // Going forward requires the current page to validate.
        if (isPageReadyAndDataValid(true)) {
            setActionControlVisibility(false, false, false);
            setServiceLabel(null);

            // An advertisement page reloads itself with setData instead of advancing. Any other
            // page moves on, for example page 0 becomes page 1 with a slide in from the right.
            if (mPageData.get(mCurrentPageId).isAdvertisement()) {
                ((ServiceNavigationAction) mPages.get(mCurrentPageId)).setData();
            } else {
                mCurrentPageId++;
                setCurrentFragmentPage(ServiceShoppingContainerFragment.TRANSITION_RIGHT_IN);
            }
        }
    }

    public void buyProduct() {
        if (mProductUrl != null) {
            // Metric code 70 is logged before the product URL is opened for the current region.
            CoreHelper.logMetrics(70, 0);
            ShoppingHelper.launchUrl(getActivity(), mRegion, mProductUrl, 2);
        }
    }

    public void chatSendMessage(JeeOPlusMessageStore.MessageDataBase messageDataBase) {
        // Only in the chat scenario is the sharing state a ChatActivity that can receive the
        // message.
        if (mIsChatScenario) {
            ((ChatActivity) mSharingState).chatSendMessage(messageDataBase);
        }
    }

    /**
     * Wakes the pubsub callback thread blocked in pubsubSetCurrentState or pubsubSetUIState. A
     * UI-thread caller waits on lock() until that thread has entered its await.
     */
    public void setDataAvailable() {
        try {
            mLock.lock();
            mDataAvailableCondition.signal();
        } finally {
            mLock.unlock();
        }
    }

    public void pubsubSetCurrentState(final JeeOPlusServiceShopping.StateData stateData) {
        // The event is dropped while the screen is gone or paused, and the flag lets onResume
        // resync later.
        if (getActivity() == null || mSharingState == null || mSharingState.isPaused()) {
            mSharingEventsMissedOnPause = true;

            return;
        }

        // mLock is held until the await at the end, so a second pubsub event cannot interleave
        // with this one.
        try {
            mLock.lock();

            // Advertisement images are fetched on this calling thread, before any UI work is
            // posted, and keyed by page id. A failed fetch leaves no entry, and the grid item then
            // gets a null image.
            final Map<Integer, Bitmap> advertisementImages = new HashMap<>();

            for (JeeOPlusServiceShopping.StateData.PageData servicePageData : stateData.getPageDataList()) {
                if (servicePageData.hasAdvertisementData()) {
                    JeeOPlusServiceShopping.ShoppingAdvertisementData advData =
                            servicePageData.getAdvertisementData();

                    if (advData.hasImageUrl()) {
                        Bitmap bitmap = JeeOPlusHttpRequestService.getImageFromUrl(advData.getImageUrl());

                        if (bitmap != null) {
                            advertisementImages.put(servicePageData.getPageId(), bitmap);
                        }
                    }
                }
            }

            mRegion = stateData.getRegion();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the publisher switched option, every page fragment is removed so that
                    // none of the old option's pages is reused.
                    if (mDataId != stateData.getOptionId()) {
                        removeChildFragments();
                        mDataId = stateData.getOptionId();
                    }

                    int transition;

                    // The slide direction follows the page id change. For example, local page 1
                    // and remote page 3 slide in from the right, remote page 0 slides in from the
                    // left, and an equal id gets no animation.
                    if (mCurrentPageId < stateData.getCurrentPageId()) {
                        transition = ServiceShoppingContainerFragment.TRANSITION_RIGHT_IN;
                    } else if (mCurrentPageId > stateData.getCurrentPageId()) {
                        transition = ServiceShoppingContainerFragment.TRANSITION_LEFT_IN;
                    } else {
                        transition = ServiceShoppingContainerFragment.TRANSITION_NONE;
                    }

                    mCurrentPageId = stateData.getCurrentPageId();
                    // Page data is rebuilt from the publisher's list. Fragments in mPages are kept
                    // and reused by setCurrentFragmentPage unless the option changed.
                    mPageData.clear();

                    for (JeeOPlusServiceShopping.StateData.PageData servicePageData : stateData.getPageDataList()) {
                        PageData pageData = new PageData();
                        pageData.mDataId = servicePageData.getDataId();
                        pageData.mDataBound.mDataType = servicePageData.getDataType();
                        pageData.mDataBound.mCount = servicePageData.getCount();
                        pageData.mDataBound.mStartId = servicePageData.getStartId();
                        pageData.mDataBound.mEndId = servicePageData.getEndId();
                        pageData.mSelectionIndex = servicePageData.getSelectedIndex();
                        pageData.mDataQuery = servicePageData.getDataQuery();
                        pageData.mOriginalDataQuery = servicePageData.getOriginalDataQuery();
                        pageData.mCurrentSelectionDataId = servicePageData.getCurrentSelectionDataId();

                        if (servicePageData.hasErrorDescription()) {
                            pageData.mErrorDescription = servicePageData.getErrorDescription();
                        }

                        if (servicePageData.hasAdvertisementData()) {
                            JeeOPlusServiceShopping.ShoppingAdvertisementData advData =
                                    servicePageData.getAdvertisementData();
                            // An advertisement page is carried as a single grid item made from the
                            // ad fields the message includes.
                            ServiceShoppingGridData gridData = new ServiceShoppingGridData(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_SHOPPING, -1);

                            if (advData.hasImageUrl()) {
                                gridData.setImageUrl(advData.getImageUrl());
                            }

                            if (advData.hasUrl()) {
                                gridData.setProductUrl(advData.getUrl());
                            }

                            if (advData.hasProductDescription()) {
                                gridData.setAdvProductDescription(advData.getProductDescription());
                            }

                            if (advData.hasOffer()) {
                                gridData.setOffer(advData.getOffer());
                            }

                            gridData.setImage(advertisementImages.get(servicePageData.getPageId()));
                            pageData.mItemsData.add(gridData);
                        }

                        mPageData.put(servicePageData.getPageId(), pageData);
                    }

                    // The check is size-based. For example, two pages with ids 0 and 1 and a
                    // current id of 2 fail, and sharing is stopped. This branch calls
                    // setDataAvailable itself, because no page is set up here.
                    if (mCurrentPageId >= mPageData.size()) {
                        String errorMsg = getString(R.string.error_publisher_data) +
                                " \"" + mSharingDisplayName + "\"";

                        JeeOPlusHelper.showSnackbar(getActivity(), R.id.service_shopping_parent_layout_id, errorMsg);
                        sendStopSharingMessage();
                        resetSharingMode();
                        updateSharingModeControls();
                        setDataAvailable();
                        // The flag is reset so that the next session shows its first snackbar.
                        mShowSharingMessage = true; // Set it for next scenario.
                    } else {
                        if (mShowSharingMessage) {
                            showSharingMessage();
                            mShowSharingMessage = false;
                        }

                        setActionControlVisibility(false, false, false);
                        setServiceLabel(null);
                        setCurrentFragmentPage(transition);
                    }
                }
            });

            // Await releases mLock, which lets the posted runnable take it inside
            // setCurrentFragmentPage. This thread then stays blocked until setDataAvailable
            // signals. The method must be called off the UI thread.
            mDataAvailableCondition.awaitUninterruptibly();
        } finally {
            mLock.unlock();
        }
    }

    public void pubsubSetUIState(final JeeOPlusServiceShopping.UIStateData uiStateData) {
        if (getActivity() == null || mSharingState == null || mSharingState.isPaused()) {
            mSharingEventsMissedOnPause = true;

            return;
        }

        // An unknown page id still goes on to processing; only a known advertisement page is
        // skipped.
        PageData pageData = mPageData.get(uiStateData.getPageId());

        // UI state events are not processed for advertisement pages.
        if (pageData != null && pageData.isAdvertisement()) {
            return;
        }

        try {
            mLock.lock();

            // The host activity is cast straight to ChatActivity, so this path assumes the chat
            // scenario.
            final ChatActivity chatActivity = (ChatActivity) getActivity();

            if (chatActivity == null) {
                return;
            }

            // While the user is typing, the UI event is dropped and a tone is played instead; the
            // finally block still releases mLock.
            if (chatActivity.isKeyboardVisibleAndHasMessageText()) {
                chatActivity.playConversationTone();

                return;
            }

            // A different option id means the two sides are out of step. Sharing is stopped on the
            // UI thread, and the region is not updated.
            final boolean isInvalid = mDataId != uiStateData.getOptionId();

            if (!isInvalid) {
                mRegion = uiStateData.getRegion();
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isInvalid) {
                        JeeOPlusHelper.showSnackbar(getActivity(), R.id.service_shopping_parent_layout_id,
                                R.string.error_shopping_options_mismatch);
                        sendStopSharingMessage();
                        resetSharingMode();
                        updateSharingModeControls();
                        setDataAvailable();
                    } else {
                        Fragment fragment = mPages.get(uiStateData.getPageId());

                        // A missing or non-shopping page can't take the selection, so the waiting
                        // thread is released at once.
                        if (fragment != null && fragment instanceof ServiceShoppingFragment) {
                            // The details-aware setter is used only when both details fields are
                            // present and the index is not -2. A visibility value of 1 opens the
                            // details window.
                            if (uiStateData.hasProductDetailsSelectedIndex() &&
                                    uiStateData.hasProductDetailsVisibility() &&
                                    uiStateData.getProductDetailsSelectedIndex() != -2) {
                                boolean isDetailsVisible = uiStateData.getProductDetailsVisibility() == 1;
                                ((ServiceShoppingFragment) fragment)
                                        .setCurrentSelectionWithProductDetails(uiStateData.getDataType(),
                                                uiStateData.getCount(), uiStateData.getStartId(),
                                                uiStateData.getEndId(), uiStateData.getSelectedIndex(),
                                                uiStateData.getProductDetailsSelectedIndex(),
                                                isDetailsVisible);
                            } else {
                                ((ServiceShoppingFragment) fragment)
                                        .setCurrentSelection(uiStateData.getDataType(), uiStateData.getCount(),
                                                uiStateData.getStartId(), uiStateData.getEndId(),
                                                uiStateData.getSelectedIndex());
                            }
                        } else {
                            setDataAvailable();
                        }
                    }
                }
            });

            // Blocks with mLock released until setDataAvailable runs, the same way as in
            // pubsubSetCurrentState.
            mDataAvailableCondition.awaitUninterruptibly();
        } finally {
            mLock.unlock();
        }
    }

    public ServiceShoppingPubSub getServicePubSub() {
        return mServiceShoppingPubSub;
    }

    public int getCurrentPageId() {
        return mCurrentPageId;
    }

    public Map<Integer, Fragment> getPages() {
        return mPages;
    }

    /**
     * Toggles sharing under mLock. If there is no pubsub or no active mode, sharing starts and the
     * start message follows so it picks up the new mode. Otherwise the stop message goes out
     * before the reset sets the pubsub to null.
     */
    public void handleSharingModeChanges() {
        try {
            mLock.lock();

            if (mServiceShoppingPubSub == null || mServiceShoppingPubSub.isNotInSharingMode()) {
                setSharingMode();
                sendStartSharingMessage();
            } else {
                // Send stop sharing status and message before resetting sharing/pubsub mode.
                sendStopSharingMessage();
                resetSharingMode();
            }

            // Share icon changes are posted to the UI thread; they also end the endless pulse that
            // shareActions started.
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

    public void setCurrentState() {
        // Connect-app users never publish state. The full state goes out first, then the selected
        // page index for the current option.
        if (mServiceShoppingPubSub != null && !mIsConnectAppUser) {
            mServiceShoppingPubSub.setCurrentState();
            mServiceShoppingPubSub.setUISelectedIndex(mDataId, mCurrentPageId);
        }
    }

    public void setCurrentStateAsync() {
        // The caller blocks until setSharingDataDone signals mSharingCondition. The worker runs
        // setCurrentState.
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

    public void setUISelectedIndexAsync(final int optionId, final int pageId) {
        // Sends the page selection on a worker while the caller waits on mSharingCondition, just
        // as setCurrentStateAsync does.
        if (mServiceShoppingPubSub != null) {
            try {
                mLock.lock();

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        mServiceShoppingPubSub.setUISelectedIndex(optionId, pageId);
                    }
                };

                thread.start();
                mSharingCondition.awaitUninterruptibly();
            } finally {
                mLock.unlock();
            }
        }
    }

    public void setUIProductDetailsIndexAsync(final int optionId, final int pageId, final int detailsIndex,
                                              final boolean isVisible) {
        // Sends the details index and visibility on a worker. The caller waits until
        // setSharingDataDone runs.
        if (mServiceShoppingPubSub != null) {
            try {
                mLock.lock();

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        mServiceShoppingPubSub.setUIProductDetailsIndex(optionId, pageId, detailsIndex, isVisible);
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
     * Node names are ordered: the publisher node is own JID then partner, the subscriber node is
     * partner then own JID. The order of checks is: reattach own stored node if it still exists,
     * else publish a new node if the partner has none, else subscribe to the partner's node.
     */
    private void setSharingMode() {
        mShowSharingMessage = true;
        initServicePubSub();

        JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
        String publisherNodeName = ServiceShoppingPubSub.getNodeName(conn.getBareJID(), mSharingUserName);
        String nodeOldName = JeeOPlusPreferences.getString(JeeOPlusPreferences.PUBSUB_NODE_NAME);

        // The stored node name is compared case-insensitively, and the node must still exist on
        // the server to be reattached.
        if (nodeOldName != null && nodeOldName.equalsIgnoreCase(publisherNodeName) &&
                !mServiceShoppingPubSub.isNodeNotAvailable(publisherNodeName)) {
            mServiceShoppingPubSub.restoreNode(publisherNodeName);
            mServiceShoppingPubSub.setPublisherMode();
            showSharingMessage(false);
            mShowSharingMessage = false;
            setCurrentState();
        } else {
            String subscriberNodeName = ServiceShoppingPubSub.getNodeName(mSharingUserName, conn.getBareJID());

            if (mServiceShoppingPubSub.isNodeNotAvailable(subscriberNodeName)) {
                if (mServiceShoppingPubSub.createNode(publisherNodeName)) {
                    // A newly created node starts with no subscribers. Its name is stored so a
                    // later setSharingMode or restore can find it.
                    mSubscriberAvailable = 0;
                    JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, publisherNodeName);
                    mServiceShoppingPubSub.setPublisherMode();
                    showSharingMessage(false);
                    mShowSharingMessage = false;
                    setCurrentState();
                }
            } else {
                // In this branch mShowSharingMessage stays true, so the snackbar appears when the
                // first publisher state is applied.
                if (mServiceShoppingPubSub.subscribe(subscriberNodeName, conn.getFullJID())) {
                    JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, subscriberNodeName);
                    mServiceShoppingPubSub.setSubscriberMode();
                    mServiceShoppingPubSub.processNodeItems(subscriberNodeName);
                }
            }
        }
    }

    private void resetSharingMode() {
        // Default teardown: a publisher's node is deleted and its stored name is cleared.
        resetSharingMode(true);
    }

    private void resetSharingMode(boolean resetServerConnections) {
        // Does nothing unless a pubsub object exists and is in a sharing mode.
        if (mServiceShoppingPubSub != null && !mServiceShoppingPubSub.isNotInSharingMode()) {
            initServicePubSub();

            if (isInPublisherMode()) {
                if (resetServerConnections) {
                    mServiceShoppingPubSub.deleteNode();
                    JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, null);
                }
            } else if (isInSubscriberMode()) {
                mServiceShoppingPubSub.unsubscribe();
                JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, null);
            }

            // Dropping the pubsub object makes every mode check return false. The message flag,
            // in-progress flag and subscriber count are reset for the next session.
            mServiceShoppingPubSub = null;
            mShowSharingMessage = true;
            mIsSharingScenarioInProgress = false;
            mSubscriberAvailable = 0;
        }
    }

    private void initServicePubSub() {
        // Lazily creates the pubsub helper, which is bound to this container.
        if (mServiceShoppingPubSub == null) {
            mServiceShoppingPubSub = new ServiceShoppingPubSub(this);
        }
    }

    private void showSharingMessage(boolean isUIThread) {
        // Callers off the UI thread pass false, and the snackbar is then posted through the
        // activity.
        if (isUIThread) {
            showSharingMessage();
        } else if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSharingMessage();
                }
            });
        }
    }

    private void showSharingMessage() {
        if (getActivity() != null) {
            String message = getString(isInPublisherMode() ? R.string.share_publishing :
                    R.string.share_subscribing);
            JeeOPlusUserData.UserData userData = null;
            // In subscriber mode with a group nickname, the nickname's user display name replaces
            // "#" in the message. Otherwise the partner's display name is used.
            String groupNickName = mSharingState.getSharingGroupNickName();

            if (groupNickName != null && !groupNickName.isEmpty() && isInSubscriberMode()) {
                userData = JeeOPlusUserData.getInstance().getUserData(
                        JeeOPlusConnection.getBareJID(groupNickName, quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN), false);
            }

            message = message.replace("#", userData != null ? userData.mDisplayName : mSharingDisplayName);

            JeeOPlusHelper.showSnackbar(getActivity(), R.id.service_shopping_parent_layout_id, message);
        }
    }

    private void refreshData() {
        // Asks the current page to reload its data; nothing happens when no page exists yet.
        Fragment fragment = mPages.get(mCurrentPageId);
        if (fragment != null) {
            ((ServiceNavigationAction) fragment).updateData();
        }
    }

    private void setCurrentFragmentPage(int transition) {
        // Runs under mLock so pubsub threads waiting on its conditions stay ordered with page
        // switches.
        try {
            mLock.lock();

            Fragment fragment = mPages.get(mCurrentPageId);
            boolean isNewFragment = fragment == null;

            // A cached fragment whose page id is beyond the page data count is rebuilt. For
            // example, with three data entries, page 3 is recreated while page 1 is reused.
            if (!isNewFragment && mCurrentPageId >= mPageData.size()) {
                isNewFragment = true;
            }

            if (isNewFragment) {
                fragment = createFragmentPage();

                if (fragment == null) {
                    return;
                }
            }

            // The fragment tag is the page's own id as a string, so a leftover fragment for the
            // same page can be found by tag.
            String tag = Integer.toString(((ServiceNavigationAction) fragment).getPageId());
            FragmentTransaction fmTransactions = mFragmentManager.beginTransaction();

            if (transition == TRANSITION_LEFT_IN) {
                fmTransactions.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
            } else if (transition == TRANSITION_RIGHT_IN) {
                fmTransactions.setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            }

            // Only the previous page is hidden, so earlier pages stay added but hidden and can be
            // shown again without rebuilding.
            if (mPreviousFragment != null) {
                fmTransactions.hide(mPreviousFragment);
            }

            mPreviousFragment = fragment;

            // Remove stale fragment from fragment manager
            if (isNewFragment) {
                // A leftover fragment with the same tag is removed before the new one is added, so
                // two fragments never share a page tag.
                Fragment staleFragment = mFragmentManager.findFragmentByTag(tag);

                if (staleFragment != null) {
                    fmTransactions.remove(staleFragment);
                }
            }

            if (isNewFragment) {
                fmTransactions.add(R.id.service_shopping_framelayout_id, fragment, tag);
            } else {
                fmTransactions.show(fragment);
            }

            fmTransactions.commit();
            // The transaction runs at once, so the fragment is attached and shown before setData
            // is called on it.
            mFragmentManager.executePendingTransactions();

            // A reused page is told to reload with setData; a new page gets no such call here.
            if (!isNewFragment) {
                ((ServiceNavigationAction) fragment).setData();
            }
        } finally {
            mLock.unlock();
        }
    }

    private Fragment createFragmentPage() {
        // The new fragment is registered under the current page id. Page data from
        // pubsubSetCurrentState is kept, and an empty PageData is added only when none exists.
        Fragment fragment = ServiceShoppingFragment.newInstance(this, mCurrentPageId, mLayoutStyle,
                mIsChatScenario);
        mPages.put(mCurrentPageId, fragment);

        if (!mPageData.containsKey(mCurrentPageId)) {
            mPageData.put(mCurrentPageId, new PageData());
        }

        return fragment;
    }

    private void setControls() {
        View viewCtl;

        // The chat scenario shows the control row, service icon, label and share control.
        // Elsewhere they stay hidden unless setActionControlVisibility shows the row.
        if (mIsChatScenario) {
            viewCtl = getView().findViewById(R.id.service_display_controls);
            viewCtl.setVisibility(View.VISIBLE);
        }

        viewCtl = getView().findViewById(R.id.service_shopping_parent_layout_id);

        // Outside chat, a dark theme gets a transparent parent background.
        if (!mIsChatScenario && JeeOPlusPreferences.isDarkTheme()) {
            viewCtl.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }

        ImageView imageCtl = (ImageView) getView().findViewById(R.id.previous_item_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), imageCtl, R.attr.colorPrimary);

        ImageView nextImageCtl = (ImageView) getView().findViewById(R.id.next_item_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), nextImageCtl, R.attr.colorPrimary);

        viewCtl = getView().findViewById(R.id.service_icon_id);
        viewCtl.setVisibility(mIsChatScenario ? View.VISIBLE : View.GONE);
        int colorFilter = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getContext(),
                JeeOPlusPreferences.getMainScreenTheme(), R.attr.colorPrimary));
        ((ImageView) viewCtl).setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);

        viewCtl = getView().findViewById(R.id.service_buy_id);
        CoreHelper.setRoundedCornerControl(viewCtl, ShoppingHelper.getActionControlBackgroundColor(),
                R.dimen.service_common_action_control_radius);

        mServiceLabel = (TextView) getView().findViewById(R.id.service_label_id);
        mServiceLabel.setVisibility(mIsChatScenario ? View.VISIBLE : View.GONE);

        ImageView imageServiceRefreshView = (ImageView) getView().findViewById(R.id.service_refresh_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), imageServiceRefreshView,
                R.attr.colorPrimary);
        imageServiceRefreshView.setOnClickListener(this);

        mSharingImageCtl = (ImageView) getView().findViewById(R.id.service_share_id);
        mSharingImageCtl.setVisibility(mIsChatScenario ? View.VISIBLE : View.GONE);
        CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), mSharingImageCtl, R.attr.colorPrimary);
        mSharingImageCtl.setOnClickListener(this);

        setActionListener(R.id.previous_item_layout_id);
        setActionListener(R.id.previous_item_id);
        setActionListener(R.id.next_item_layout_id);
        setActionListener(R.id.next_item_id);
        setActionListener(R.id.service_buy_id);
    }

    /**
     * Each navigation and buy control gets both listeners, so in subscriber mode onTouch can
     * consume the event before the click.
     */
    private void setActionListener(int resId) {
        View viewCtl = getView().findViewById(resId);
        viewCtl.setOnClickListener(this);
        viewCtl.setOnTouchListener(this);
    }

    private void setServiceLabel(String label) {
        // The label is mirrored to the host when it implements ServiceActionListener; null clears
        // both.
        mServiceLabel.setText(label);

        if (mSharingState instanceof ServiceActionListener) {
            ((ServiceActionListener) mSharingState).setActionDescription(label);
        }
    }

    private void setActionControlVisibility(boolean showPrevious, boolean showNext, boolean showActionCtl) {
        View viewCtl = getView().findViewById(R.id.previous_item_layout_id);
        // INVISIBLE keeps the controls' layout space, so hiding them does not shift the rest of
        // the row.
        viewCtl.setVisibility(showPrevious ? View.VISIBLE : View.INVISIBLE);

        viewCtl = getView().findViewById(R.id.next_item_layout_id);
        viewCtl.setVisibility(showNext ? View.VISIBLE : View.INVISIBLE);

        viewCtl = getView().findViewById(R.id.service_buy_id);
        viewCtl.setVisibility(showActionCtl ? View.VISIBLE : View.INVISIBLE);

        boolean isRefreshAvailable = false;
        Fragment fragment = mPages.get(mCurrentPageId);

        if (fragment != null) {
            isRefreshAvailable = ((ServiceNavigationAction) fragment).isRefreshAvailable();
        }

        ImageView refreshView = (ImageView) getView().findViewById(R.id.service_refresh_id);
        RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.service_display_controls);
        ImageView sharingCtl = (ImageView) getView().findViewById(R.id.service_share_id);

        // Outside chat, the control row is shown only for refresh. The share control is hidden and
        // shrunk to 0x0 and the refresh margin is cleared, so refresh takes the share control's
        // place.
        if (isRefreshAvailable) {
            if (!mIsChatScenario) {
                relativeLayout.setVisibility(View.VISIBLE);
                sharingCtl.setVisibility(View.INVISIBLE);
                resetRightMargin(refreshView);
                CoreHelper.setSize(sharingCtl, 0, 0);
            }

            refreshView.setVisibility(View.VISIBLE);
        } else {
            if (!mIsChatScenario) {
                relativeLayout.setVisibility(View.GONE);
            }

            refreshView.setVisibility(View.INVISIBLE);
        }
    }

    private void resetRightMargin(ImageView viewCtrl) {
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) viewCtrl.getLayoutParams();
        marginParams.rightMargin = 0;
        viewCtrl.setLayoutParams(marginParams);
    }

    private void updateSharingModeControls() {
        // Skipped when the view is gone. Clearing the animation ends the endless pulse from
        // shareActions, then the background follows the mode.
        if (getView() != null) {
            mSharingImageCtl.clearAnimation();

            if (isInPublisherMode()) {
                mSharingImageCtl.setBackgroundResource(R.drawable.sharing_publisher_background);
            } else if (isInSubscriberMode()) {
                mSharingImageCtl.setBackgroundResource(R.drawable.sharing_subscriber_background);
            } else {
                CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), mSharingImageCtl, R.attr.colorPrimary);
            }
        }
    }

    private void removeChildFragments() {
        if (getActivity() != null) {
            // Uses the activity's support FragmentManager, not mFragmentManager, and runs the
            // removal at once.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction fmTransactions = fm.beginTransaction();
            removeChildFragmentsNoCommit(fm, fmTransactions);
            fmTransactions.commit();
            fm.executePendingTransactions();
        }
    }

    private void removeChildFragmentsNoCommit(FragmentManager fm, FragmentTransaction fmTransactions) {
        // Each page resets its data before removal. Both maps and the previous-fragment reference
        // are then cleared, so the next page switch builds everything fresh.
        for (Fragment fragment : mPages.values()) {
            if (fragment instanceof ServiceNavigationAction) {
                ((ServiceNavigationAction) fragment).resetData();
            }

            fmTransactions.remove(fragment);
        }

        mPages.clear();
        mPageData.clear();
        mPreviousFragment = null;
    }

    /**
     * Not sent for connect-app users. The status byte depends on the mode, so this must run after
     * the mode is set.
     */
    private void sendStartSharingMessage() {
        if (!mIsConnectAppUser) {
            if (isInPublisherMode()) {
                JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, (short) 3, (byte) 0);
            } else if (isInSubscriberMode()) {
                JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, (short) 3, (byte) 2);
            }
        }
    }

    /**
     * Mirrors sendStartSharingMessage with the stop status bytes. It must run before
     * resetSharingMode clears the mode.
     */
    private void sendStopSharingMessage() {
        if (!mIsConnectAppUser) {
            if (isInPublisherMode()) {
                JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, (short) 3, (byte) 1);
            } else if (isInSubscriberMode()) {
                JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, (short) 3, (byte) 3);
            }
        }
    }

    /**
     * The message code is turned into an error string on the UI thread, and nothing is shown when
     * the fragment has no activity.
     */
    private void showNetworkTimeoutMsg(final byte msg) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String resultError = JeeOPlusHelper.getErrorString(getActivity(), msg);
                    JeeOPlusHelper.showSnackbar(getActivity(), R.id.service_shopping_parent_layout_id, resultError);
                }
            });
        }
    }

    /**
     * Per-page data shared between the container, its pages and the pubsub state. mDataId starts
     * at -2 and mDataBound.mDataType selects how a page is treated.
     */
    public static class PageData {
        public long mDataId = -2L;
        public int mSelectionIndex;
        public ServiceShopping.DataBound mDataBound = new ServiceShopping.DataBound();
        public ArrayList<ServiceShoppingGridData> mItemsData = new ArrayList<>();
        public String mDataQuery;
        public String mOriginalDataQuery;
        public String mErrorDescription;
        public String mCurrentSelectionDataId;

        public boolean hasErrorDescription() {
            return mErrorDescription != null && !mErrorDescription.isEmpty();
        }

        public boolean isAdvertisement() {
            // Data type 4 marks a page that showNextItem reloads instead of advancing, and that
            // pubsubSetUIState ignores.
            return mDataBound.mDataType == 4;
        }

        public boolean isOption() {
            return mDataBound.mDataType == 1;
        }

        public boolean isInvalidData() {
            return mDataBound.mDataType == -2;
        }

        public boolean isEmptyData() {
            // Either a zero count or an empty item list makes the page count as empty.
            return mDataBound.mCount == 0 || mItemsData.isEmpty();
        }
    }
}
