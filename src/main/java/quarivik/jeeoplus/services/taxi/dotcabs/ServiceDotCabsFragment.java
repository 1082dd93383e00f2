/*
 * Runs a taxi booking flow inside one frame layout by swapping child page fragments: an options
 * page, five create-booking pages and two manage-booking pages. The pair mCurrentOptionId and
 * mCurrentPageId acts as a shared cursor. Navigation clicks move the cursor after checking the
 * current page through ServiceNavigationAction, then setCurrentFragmentPage shows or lazily
 * creates the page, and the control and label helpers refresh the bottom bar. HTTP results arrive
 * as local broadcasts while the fragment is resumed; processHttpResponse stores the lists and
 * notifies the page that is showing. setData must be called after the view exists, since it reads
 * the frame layout and opens the options page.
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.services.ServiceFragment;
import quarivik.jeeoplus.services.ServiceNavigationAction;
import quarivik.jeeoplus.services.ServiceRestoreState;
import quarivik.jeeoplus.services.ServiceSelectorData;

public class ServiceDotCabsFragment extends Fragment implements ServiceFragment, View.OnClickListener {

    /**
     * Option ids choose which page map is used. OPTION_ID_UNKNOWN holds only until setData or
     * startOption sets a real option.
     */
    public static final int OPTION_ID_CREATE_BOOKING = 0;
    public static final int OPTION_ID_MANAGE_BOOKING = 1;
    public static final int OPTION_ID_UNKNOWN = -1;

    /**
     * Page ids are keys into the page maps. Create and manage pages reuse the values 0 and 1, so a
     * page id means nothing without mCurrentOptionId.
     */
    private static final int PAGE_ID_CREATEBOOKING_PAGE1 = 0;
    private static final int PAGE_ID_CREATEBOOKING_PAGE2 = 1;
    private static final int PAGE_ID_CREATEBOOKING_PAGE3 = 2;
    private static final int PAGE_ID_CREATEBOOKING_PAGE4 = 3;
    private static final int PAGE_ID_CREATEBOOKING_PAGE5 = 4;
    private static final int PAGE_ID_MANAGEBOOKING_PAGE1 = 0;
    private static final int PAGE_ID_MANAGEBOOKING_PAGE2 = 1;
    private static final int PAGE_ID_MANAGEBOOKING_MAX = 2;

    /**
     * Matched against the REQUEST_CODE extra of incoming broadcasts; processHttpResponse acts only
     * on REQUEST_GET_VEHICLES.
     */
    public static final int REQUEST_GET_VEHICLES = 0;
    public static final int REQUEST_CODE_BOOKING = 1;
    public static final int REQUEST_CANCEL_BOOKING = 2;
    public static final int REQUEST_RETRIEVE_BOOKING = 3;
    public static final int REQUEST_STATUS_BOOKING = 4;

    /**
     * Both base addresses are built from the same SERVER_HOST constant; the relative paths below
     * follow them.
     */
    public static final String SKYCABS_BASE_IP = "http://" + quarivik.jeeoplus.core.JeeOPlusConstants.SERVER_HOST + "/";
    public final static String DOTCABS_RETRIEVE_BOOKING_URL = "MApp/Ret.aspx";
    public final static String DOTCABS_BASE_IP = "http://" + quarivik.jeeoplus.core.JeeOPlusConstants.SERVER_HOST + "/";
    public final static String DOTCABS_BOOKING_URL = "MAPP/Default.aspx";
    //url to cancel the booking
    public final static String DOTCABS_CANCEL_URL = "MAPP/Cancel.aspx";
    public static final String REQUEST_STATUS_BOOKING_URL = "MApp/SRet.aspx";

    /**
     * PAGE_ID_OPTIONS (-1) sits below every real page id, so "mCurrentPageId > PAGE_ID_OPTIONS"
     * means a real page is showing, and "<= PAGE_ID_OPTIONS" covers both the options page and
     * PAGE_ID_UNKNOWN (-2).
     */
    private static final int PAGE_ID_UNKNOWN = -2;
    private static final int PAGE_ID_OPTIONS = -1;

    /**
     * Passed to setCurrentFragmentPage; TRANSITION_NONE sets no custom animation.
     */
    public static final int TRANSITION_NONE = 0;
    public static final int TRANSITION_LEFT_IN = 1;
    public static final int TRANSITION_RIGHT_IN = 2;

    /**
     * Supplied by setData rather than taken from this fragment; every page transaction goes
     * through it.
     */
    private FragmentManager mFragmentManager = null;
    /**
     * The page now on screen; it is hidden, not removed, on the next switch, so pages keep their
     * state when the user goes back.
     */
    private Fragment mPreviousFragment = null;
    private int mDataId;
    private ServiceDotCabsOptions mServiceDotCabsOptions;
    private ViewGroup.LayoutParams mFrameLayoutParams;
    /**
     * Pages are cached by page id and created on first visit in createFragmentPage.
     */
    private Map<Integer, Fragment> mCreateBookingPages = new HashMap<Integer, Fragment>();
    private TextView mServiceLabel;
    private Map<Integer, Fragment> mManageBookingPages = new HashMap<Integer, Fragment>();
    private int mCurrentOptionId = OPTION_ID_UNKNOWN;
    private int mCurrentPageId = PAGE_ID_UNKNOWN;
    private ProgressDialog mProgressDialog;
    private ChatActivity mChatActivity;
    /**
     * Registered in onResume and unregistered in onPause, so responses are handled only while the
     * fragment is resumed.
     */
    private HttpRequestReceiver mHttpRequestReceiver = new HttpRequestReceiver();
    /**
     * Fair lock held for the whole of setCurrentFragmentPage so page switches run one at a time.
     */
    private ReentrantLock mLock = new ReentrantLock(true);

    /**
     * The three lists and zone id stay null until the first vehicles response arrives.
     */
    private ArrayList<IQDotCabsPackageInfoProvider.VehicleInfo> mVehiclesList;
    private ArrayList<IQDotCabsPackageInfoProvider.PackageInfo> mPackageList;
    private ArrayList<IQDotCabsPackageInfoProvider.StringsInfo> mStatusList;
    private String mZoneId;
    private ArrayList<IQDotCabsPackageInfoProvider.PackageInfo> mVehiclePackageList;
    /**
     * Replaced with a new instance each time setOptionsPage runs, which drops anything entered in
     * an earlier pass through the flow.
     */
    private CreateBookingData mCreateBookingData;

    private class HttpRequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Retrieve requestcode to determine which result was announced
            int requestCode = intent.getIntExtra(JeeOPlusHttpRequestService.REQUEST_CODE, -1);

            // The code defaults to -1 when the extra is missing, which matches no request constant
            // and is ignored.
            processHttpResponse(requestCode, intent);
        }
    }

    /**
     * The argument bundle stays empty; the chat activity is held only in a field, and
     * getProgressDialog builds its dialog on it.
     */
    public static ServiceDotCabsFragment newInstance(ChatActivity chatActivity) {

        Bundle args = new Bundle();
        ServiceDotCabsFragment fragment = new ServiceDotCabsFragment();
        fragment.mChatActivity = chatActivity;
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // A fresh start inflates the layout; with saved state no view is returned, so getView()
        // yields null for setData and the control helpers.
        return null == savedInstanceState ? inflater.inflate(R.layout.service_taxi_dotcabs,
                container, false) : null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Wiring needs the inflated view, so it runs here rather than in onCreateView.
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

        // Unregistering first keeps repeated resumes from registering the same receiver twice;
        // only broadcasts with this action string reach processHttpResponse.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHttpRequestReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mHttpRequestReceiver,
                new IntentFilter("quarivik.jeeoplus"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Responses broadcast while the fragment is paused are not seen by it.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHttpRequestReceiver);
    }

    // View.OnClickListener interface implementation
    @Override
    public void onClick(View view) {

        // Each arrow image and its surrounding layout share one handler, so either tap area
        // navigates.
        switch (view.getId()) {
            case R.id.previous_item_id:
            case R.id.previous_item_layout_id: {
                showPreviousItem();
                break;
            }
            case R.id.next_item_id:
            case R.id.next_item_layout_id: {
                showNextItem();
                break;
            }

            // The book button is made visible only on create page 4 (id 3), which createBooking
            // relies on.
            case R.id.service_book_id: {
                createBooking();
                break;
            }

            // The cancel button is shown only on manage page 1 with a non-empty stored booking id.
            case R.id.service_cancel_id:{
                cancelBooking();
                break;
            }

            default:
                break;
        }
    }

    // ServiceFragment interface implementation
    @Override
    public void removeChildFragments(FragmentManager fm, FragmentTransaction fmTransactions, boolean resetServerConnections) {
        // Cleared so the next page switch does not try to hide a fragment that this transaction
        // removes.
        mPreviousFragment = null;

        // If options fragment exists, request reset data and remove it
        if (null != mServiceDotCabsOptions) {
            if (mServiceDotCabsOptions instanceof ServiceNavigationAction) {
                ((ServiceNavigationAction) mServiceDotCabsOptions).resetData();
            }
            // Removal is only queued on the caller's transaction; the caller commits it.
            fmTransactions.remove(mServiceDotCabsOptions);
            mServiceDotCabsOptions = null;
        }

        for (Fragment fragment : mCreateBookingPages.values()) {
            if (fragment instanceof ServiceNavigationAction) {
                ((ServiceNavigationAction) fragment).resetData();
            }
            fmTransactions.remove(fragment);
        }
        // Clearing the maps makes the next visit build fresh pages through createFragmentPage.
        mCreateBookingPages.clear();
        for (Fragment fragment : mManageBookingPages.values()) {
            if (fragment instanceof ServiceNavigationAction) {
                ((ServiceNavigationAction) fragment).resetData();
            }
            fmTransactions.remove(fragment);
        }
        mManageBookingPages.clear();
    }

    @Override
    public int getDataId() {
        return mDataId;
    }

    @Override
    public void setData(FragmentManager fm, int dataId) {

        // Frame layout params are read once and later handed out by getFrameLayoutParams.
        if (null == mFrameLayoutParams) {
            View frameLayout = getView().findViewById(R.id.service_taxi_framelayout_id);
            mFrameLayoutParams = frameLayout.getLayoutParams();
        }

        // Every call restarts on the create-booking options page, whatever was showing before.
        mDataId = dataId;
        mFragmentManager = fm;
        setOptionsPage(OPTION_ID_CREATE_BOOKING);
    }

    @Override
    public void setData(FragmentManager fm, ServiceSelectorData data) {
    }

    @Override
    public ArrayList<String> getChildFragmentTags() {
        // Gathers the tags of the options page and all cached pages of both flows.
        ArrayList<String> tags = new ArrayList<String>();

        if (null != mServiceDotCabsOptions) {
            tags.add(mServiceDotCabsOptions.getTag());
        }
        for (Fragment fragment : mCreateBookingPages.values()) {
            if (null != fragment) {
                tags.add(fragment.getTag());
            }
        }
        for (Fragment fragment : mManageBookingPages.values()) {
            if (null != fragment) {
                tags.add(fragment.getTag());
            }
        }

        return tags;
    }

    @Override
    public ArrayList<String> getState() {
        // No page state is saved here, and restoreState below ignores its arguments.
        return null;
    }

    @Override
    public void restoreState(FragmentManager fragmentManager, int dataId, ArrayList<String> state, ServiceRestoreState serviceRestoreState) {
    }

    /**
     * These lists come from the last vehicles response and are null before one arrives.
     */
    public ArrayList<IQDotCabsPackageInfoProvider.VehicleInfo> getVehicleList() {
        return mVehiclesList;
    }

    public ArrayList<IQDotCabsPackageInfoProvider.PackageInfo> getPackageList() {
        return mPackageList;
    }

    public ArrayList<IQDotCabsPackageInfoProvider.StringsInfo> getStatusList() {
        return mStatusList;
    }

    public String getZoneId() {
        return mZoneId;
    }

    public ArrayList<IQDotCabsPackageInfoProvider.PackageInfo> getVehiclePackageList(){
        return mVehiclePackageList;
    }

    public void setVehiclePackageList(ArrayList<IQDotCabsPackageInfoProvider.PackageInfo> updatelist){
        // The given list is stored as passed.
        mVehiclePackageList = updatelist;
    }

    // Non-interface methods
    public CreateBookingData getCreateBookingData() {
        return mCreateBookingData;
    }

    public int getOption() {
        return mCurrentOptionId;
    }

    /**
     * Unknown ids only set the field; no page is shown.
     */
    public void startOption(int optionId) {
        mCurrentOptionId = optionId;
        switch (mCurrentOptionId) {
            case OPTION_ID_CREATE_BOOKING: {
                startCreateBooking();
                break;
            }
            case OPTION_ID_MANAGE_BOOKING: {
                startManageBooking();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Finds the current page in the map for the current option. Returns false when that page says
     * it is not ready. Returns true when validation is not asked for or when the cursor is on the
     * options page (id -1 is in neither map, so the page lookup yields null). Otherwise the page's
     * validateData decides. Example: create option, cursor 1, validate true, page ready, so the
     * result is page 2's validateData().
     */
    private boolean isPageReadyAndDataValid(boolean validate) {

        ServiceNavigationAction navigationAction = null;
        if (OPTION_ID_CREATE_BOOKING == mCurrentOptionId) {
            navigationAction = (ServiceNavigationAction) mCreateBookingPages.get(mCurrentPageId);
        } else {
            navigationAction = (ServiceNavigationAction) mManageBookingPages.get(mCurrentPageId);
        }

        if (null != navigationAction) {
            if (!navigationAction.isReady()) {
                return false;
            }
        }

        return (!validate || mCurrentPageId <= PAGE_ID_OPTIONS) ? true : navigationAction.validateData();
    }

    public void showPreviousItem() {

        if (isPageReadyAndDataValid(false)) {
            // The constant equals PAGE_ID_MANAGEBOOKING_PAGE2 (1), so going back from manage page
            // 2 reopens the manage options page instead of manage page 1.
            if ((mCurrentPageId == PAGE_ID_CREATEBOOKING_PAGE2 && mCurrentOptionId == OPTION_ID_MANAGE_BOOKING)) {
                setOptionsPage(OPTION_ID_MANAGE_BOOKING);
            } else {
                // Example: create page 3 (id 2) goes to id 1. From id 0 the cursor becomes -1, the
                // options page, and the previous arrow is hidden because -1 is not greater than
                // PAGE_ID_OPTIONS.
                mCurrentPageId--;
                setCurrentFragmentPage(TRANSITION_LEFT_IN);
                setActionControlVisibility(mCurrentPageId > PAGE_ID_OPTIONS, true);
                setActionText();
            }
        }
    }
    public void showNextItem() {

        // Going forward requires the current page to validate its data, while going back only
        // requires it to be ready.
        if (isPageReadyAndDataValid(true)) {

            // After the last create page (id 4), the flow opens the manage-booking options page.
            if ((mCurrentOptionId == OPTION_ID_CREATE_BOOKING && mCurrentPageId == PAGE_ID_CREATEBOOKING_PAGE5)) {
                setOptionsPage(OPTION_ID_MANAGE_BOOKING);
            } else {

                // From the options page (-1) this moves to the first page (0), which
                // setCurrentFragmentPage creates if needed before it is looked up below.
                mCurrentPageId++;
                setCurrentFragmentPage(TRANSITION_RIGHT_IN);
                Fragment pageFragment = null;
                if (OPTION_ID_CREATE_BOOKING == mCurrentOptionId) {
                    pageFragment = mCreateBookingPages.get(mCurrentPageId);
                }else {
                    pageFragment = mManageBookingPages.get(mCurrentPageId);
                }

                // The previous arrow is hidden only on create page 5 (id 4); manage ids never
                // reach 4. The next arrow follows the new page's isNextAvailable.
                setActionControlVisibility(PAGE_ID_CREATEBOOKING_PAGE5 != mCurrentPageId, ((ServiceNavigationAction) pageFragment).isNextAvailable());
                setActionText();
            }
        }
    }

    public void createBooking() {
        // The cast expects the cursor to be on create page 4, the only page where the book button
        // is shown.
        ServiceDotCabsCreateBookingPage4 createBookingPage4 = (ServiceDotCabsCreateBookingPage4)mCreateBookingPages.get(mCurrentPageId);

        // A "now" booking advances at once; a scheduled one first opens a confirmation dialog tied
        // to page 4, and this method does not advance in that case.
        if (createBookingPage4.isNowTimeSelected()) {
            showNextItem();
        }else {
            ServiceDotCabsCreateBookingPage4.ScheduleConfirmationDialogFragment bookingScheduleConfirmDialog = new ServiceDotCabsCreateBookingPage4.ScheduleConfirmationDialogFragment();
            bookingScheduleConfirmDialog.setParent(createBookingPage4);
            bookingScheduleConfirmDialog.show(getFragmentManager(), getString(R.string.confirm));
        }
    }

    public void cancelBooking(){
        // Advances without a readiness check and with no animation. From manage page 1 (id 0) it
        // moves to manage page 2 (id 1), with previous shown and next hidden.
        mCurrentPageId++;
        setCurrentFragmentPage(TRANSITION_NONE);
        setActionControlVisibility(true, false);
        setActionText();
    }

    public ViewGroup.LayoutParams getFrameLayoutParams() {
        return mFrameLayoutParams;
    }

    // Non-interface private methods
    private void setCurrentFragmentPage(int transition) {

        try {

            // A real page that cannot be created (for example manage id 2) returns early; the
            // finally block still releases the lock, but the cursor keeps the out-of-range id.
            mLock.lock();

            Fragment pageFragment;
            boolean newFragment;
            String pageTag;
            if (mCurrentPageId == PAGE_ID_OPTIONS) {

                newFragment = (null == mServiceDotCabsOptions);
                if (newFragment) {
                    mServiceDotCabsOptions = ServiceDotCabsOptions.newInstance(this, mCurrentPageId);
                }

                pageFragment = mServiceDotCabsOptions;
                // The options page is tagged "-1".
                pageTag = Integer.toString(mCurrentPageId);
            } else {

                if (OPTION_ID_CREATE_BOOKING == mCurrentOptionId) {
                    pageFragment = mCreateBookingPages.get(mCurrentPageId);
                }else {
                    pageFragment = mManageBookingPages.get(mCurrentPageId);
                }

                newFragment = (null == pageFragment);
                if (newFragment) {
                    pageFragment = createFragmentPage();
                    if (null == pageFragment) {
                        return;
                    }
                }
                // The tag joins the option and page ids as text. Create page 3 gives "0" + "2" =
                // "02"; manage page 1 gives "10".
                pageTag = Integer.toString(mCurrentOptionId) + Integer.toString(mCurrentPageId);
            }

            FragmentTransaction fmTransactions = mFragmentManager.beginTransaction();
            if (transition == TRANSITION_LEFT_IN) {
                fmTransactions.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
            } else if (transition == TRANSITION_RIGHT_IN) {
                fmTransactions.setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            }

            if (null != mPreviousFragment) {
                fmTransactions.hide(mPreviousFragment);
            }
            mPreviousFragment = pageFragment;

            if (newFragment) {
                // A new page may share its tag with a leftover fragment still in the manager, for
                // example after the maps were cleared, so that fragment is removed before the new
                // one is added.
                Fragment existingFragment = mFragmentManager.findFragmentByTag(pageTag);
                if (null != existingFragment) {
                    fmTransactions.remove(existingFragment);
                }
            }

            // New pages are added into the frame; cached ones are shown again after being hidden.
            if (newFragment) {
                fmTransactions.add(R.id.service_taxi_framelayout_id, pageFragment, pageTag);
            } else {
                fmTransactions.show(pageFragment);
            }

            fmTransactions.commit();
            // Runs the transaction at once so the page is attached before setData below and before
            // callers query isNextAvailable.
            mFragmentManager.executePendingTransactions();

            // Only pages shown again get setData; a newly added page is not called here.
            if (!newFragment) {
                ((ServiceNavigationAction) pageFragment).setData();
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Builds the page for the cursor and caches it in the map of the current option. Ids outside
     * 0–4 for create or 0–1 for manage yield null, and nothing is cached.
     */
    private Fragment createFragmentPage() {

        Fragment pageFragment = null;

        if (OPTION_ID_CREATE_BOOKING == mCurrentOptionId) {

            switch (mCurrentPageId) {
                case PAGE_ID_CREATEBOOKING_PAGE1: {
                    pageFragment = ServiceDotCabsCreateBookingPage1.newInstance(this, mCurrentPageId);
                    break;
                }
                case PAGE_ID_CREATEBOOKING_PAGE2: {
                    pageFragment = ServiceDotCabsCreateBookingPage2.newInstance(this, mCurrentPageId);
                    break;
                }
                case PAGE_ID_CREATEBOOKING_PAGE3: {
                    pageFragment = ServiceDotCabsCreateBookingPage3.newInstance(this, mCurrentPageId);
                    break;
                }
                case PAGE_ID_CREATEBOOKING_PAGE4: {
                    pageFragment = ServiceDotCabsCreateBookingPage4.newInstance(this, mCurrentPageId);
                    break;
                }
                case PAGE_ID_CREATEBOOKING_PAGE5: {
                    pageFragment = ServiceDotCabsCreateBookingPage5.newInstance(this, mCurrentPageId);
                    break;
                }
                default:
                    break;
            }
            if (null != pageFragment) {
                mCreateBookingPages.put(mCurrentPageId, pageFragment);
            }
        } else {
            switch (mCurrentPageId) {
                case PAGE_ID_MANAGEBOOKING_PAGE1: {
                    pageFragment = ServiceDotCabsManageBookingPage1.newInstance(this, mCurrentPageId);
                    break;
                }
                case PAGE_ID_MANAGEBOOKING_PAGE2: {
                    pageFragment = ServiceDotCabsManageBookingPage2.newInstance(this, mCurrentPageId);
                    break;
                }
                default:
                    break;
            }
            if (null != pageFragment) {
                mManageBookingPages.put(mCurrentPageId, pageFragment);
            }
        }

        return pageFragment;
    }

    private void startCreateBooking() {
        // Create flow starts on page id 0 with both arrows visible.
        mCurrentPageId = PAGE_ID_CREATEBOOKING_PAGE1;
        setCurrentFragmentPage(TRANSITION_RIGHT_IN);
        setActionControlVisibility(true, true);
        setActionText();
    }

    private void startManageBooking() {
        // This constant equals PAGE_ID_MANAGEBOOKING_PAGE1 (0); the manage flow starts there with
        // the next arrow hidden.
        mCurrentPageId = PAGE_ID_CREATEBOOKING_PAGE1;
        setCurrentFragmentPage(TRANSITION_RIGHT_IN);
        setActionControlVisibility(true, false);
        setActionText();
    }

    private void setControls() {

        // Must run after the view exists, because every control is found through getView().
        mServiceLabel = (TextView) getView().findViewById(R.id.service_label_id);

        ImageView imagesCtl = (ImageView) getView().findViewById(R.id.previous_item_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), imagesCtl, R.attr.colorPrimary);

        imagesCtl = (ImageView) getView().findViewById(R.id.next_item_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), imagesCtl, R.attr.colorPrimary);

        int color = getResources().getColor(R.color.service_common_action_background_color);

        TextView textCtl = (TextView) getView().findViewById(R.id.service_book_id);
        CoreHelper.setRoundedCornerControl(textCtl, color, R.dimen.service_common_action_control_radius);

        textCtl = (TextView) getView().findViewById(R.id.service_cancel_id);
        CoreHelper.setRoundedCornerControl(textCtl, color, R.dimen.service_common_action_control_radius);

        setActionListener(R.id.previous_item_layout_id);
        setActionListener(R.id.previous_item_id);
        setActionListener(R.id.next_item_layout_id);
        setActionListener(R.id.next_item_id);
        setActionListener(R.id.service_book_id);
        setActionListener(R.id.service_cancel_id);

        ImageView refreshCtl = (ImageView)getView().findViewById(R.id.service_refresh_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), refreshCtl, R.attr.colorPrimary);

        // Refresh asks the current page to reload its data; on the options page nothing happens,
        // as id -1 is in neither map.
        refreshCtl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Fragment pageFragment = null;
                if (OPTION_ID_CREATE_BOOKING == mCurrentOptionId) {
                    pageFragment = mCreateBookingPages.get(mCurrentPageId);
                } else {
                    pageFragment = mManageBookingPages.get(mCurrentPageId);
                }

                if (null != pageFragment) {
                    ((ServiceNavigationAction) pageFragment).updateData();
                }
            }
        });
    }

    private void setActionListener(int id) {
        View actionCtl = getView().findViewById(id);
        actionCtl.setOnClickListener(this);
    }

    private void setOptionsPage(int optionId) {

        mCurrentOptionId = optionId;
        mCurrentPageId = PAGE_ID_OPTIONS;
        // A new booking record is made before the options page appears, so pages reached from here
        // fill a blank record.
        this.mCreateBookingData = new CreateBookingData();
        setCurrentFragmentPage(TRANSITION_NONE);
        // Safe to read mServiceDotCabsOptions here because setCurrentFragmentPage always creates
        // it when the cursor is PAGE_ID_OPTIONS.
        setActionControlVisibility(false, mServiceDotCabsOptions.isNextAvailable());
        setActionText();
    }

    /**
     * INVISIBLE keeps each control's layout space. Book shows only on create id 3; cancel and
     * refresh show only on manage id 0 when a non-empty booking id is stored.
     */
    private void setActionControlVisibility(boolean previousVisible, boolean nextVisible) {

        View actionCtl = getView().findViewById(R.id.previous_item_layout_id);
        actionCtl.setVisibility(previousVisible ? View.VISIBLE : View.INVISIBLE);

        actionCtl = getView().findViewById(R.id.next_item_layout_id);
        actionCtl.setVisibility(nextVisible ? View.VISIBLE : View.INVISIBLE);

        boolean bookVisible = (mCurrentOptionId == OPTION_ID_CREATE_BOOKING && mCurrentPageId == PAGE_ID_CREATEBOOKING_PAGE4) ? true : false;
        actionCtl = getView().findViewById(R.id.service_book_id);
        actionCtl.setVisibility(bookVisible ? View.VISIBLE : View.INVISIBLE);

        // The null check comes first so isEmpty() is never called on a missing preference.
        if(JeeOPlusPreferences.getString(JeeOPlusPreferences.BOOKING_ID) != null) {
            // Cancel and refresh use the same condition, so they always appear and disappear
            // together.
            boolean cancelVisible = (mCurrentOptionId == OPTION_ID_MANAGE_BOOKING && mCurrentPageId == PAGE_ID_CREATEBOOKING_PAGE1
                    && !JeeOPlusPreferences.getString(JeeOPlusPreferences.BOOKING_ID).isEmpty()) ? true : false;
            actionCtl = getView().findViewById(R.id.service_cancel_id);
            actionCtl.setVisibility(cancelVisible ? View.VISIBLE : View.INVISIBLE);

            boolean refreshVisible = (mCurrentOptionId == OPTION_ID_MANAGE_BOOKING && mCurrentPageId == PAGE_ID_CREATEBOOKING_PAGE1
                    && !JeeOPlusPreferences.getString(JeeOPlusPreferences.BOOKING_ID).isEmpty()) ? true : false;
            actionCtl = getView().findViewById(R.id.service_refresh_id);
            actionCtl.setVisibility(refreshVisible ? View.VISIBLE : View.INVISIBLE);
        }else {
            actionCtl = getView().findViewById(R.id.service_cancel_id);
            actionCtl.setVisibility(View.INVISIBLE);
            actionCtl = getView().findViewById(R.id.service_refresh_id);
            actionCtl.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the header text for the current option and page. Create page 5 (id 4) and
     * PAGE_ID_UNKNOWN fall to the default branch, which clears the label.
     */
    private void setActionText() {

        int resId;
        if (OPTION_ID_CREATE_BOOKING == mCurrentOptionId) {
            switch (mCurrentPageId) {
                case PAGE_ID_OPTIONS:
                    resId = R.string.select_option;
                    break;
                case PAGE_ID_CREATEBOOKING_PAGE1:
                    resId = R.string.service_taxi_createbooking_page1;
                    break;
                case PAGE_ID_CREATEBOOKING_PAGE2:
                    resId = R.string.service_taxi_createbooking_page2;
                    break;
                case PAGE_ID_CREATEBOOKING_PAGE3:
                    resId = R.string.service_taxi_createbooking_page3;
                    break;
                case PAGE_ID_CREATEBOOKING_PAGE4:
                    resId = R.string.service_taxi_createbooking_page4;
                    break;
                default:
                    mServiceLabel.setText("");
                    return;
            }
        } else {
            switch (mCurrentPageId) {
                case PAGE_ID_OPTIONS:
                    resId = R.string.select_option;
                    break;
                case PAGE_ID_MANAGEBOOKING_PAGE1:
                    resId = R.string.service_taxi_managebooking_page1;
                    break;
                case PAGE_ID_MANAGEBOOKING_PAGE2:
                    resId = R.string.service_taxi_managebooking_page2;
                    break;
                default:
                    mServiceLabel.setText("");
                    return;
            }
        }

        mServiceLabel.setText(resId);
    }

    public ProgressDialog getProgressDialog() {

        // Built once on the chat activity and reused; it cannot be dismissed by the user.
        if (null == mProgressDialog) {
            mProgressDialog = new ProgressDialog(mChatActivity);
            mProgressDialog.setCancelable(false);
        }

        return mProgressDialog;
    }

    private void processHttpResponse(int requestCode, Intent intent) {

        // Any request code other than REQUEST_GET_VEHICLES is ignored here.
        if (requestCode == REQUEST_GET_VEHICLES) {
            ArrayList<IQDotCabsPackageInfoProvider.VehicleInfo> vehicleInfos =
                    intent.getParcelableArrayListExtra(IQDotCabsPackageInfoProvider.VEHICLE_INFO);

            ArrayList<IQDotCabsPackageInfoProvider.PackageInfo> packageInfos =
                    intent.getParcelableArrayListExtra(IQDotCabsPackageInfoProvider.PACKAGE_INFO);

            ArrayList<IQDotCabsPackageInfoProvider.StringsInfo> stringsInfos =
                    intent.getParcelableArrayListExtra(IQDotCabsPackageInfoProvider.STRINGS_ID);

            String zoneId = intent.getStringExtra(IQDotCabsPackageInfoProvider.ZONE_ID);

            // In the manage flow only the status strings are kept; vehicles, packages and zone id
            // are dropped. The current page is cast to manage page 1, so the response is expected
            // while that page is showing.
            if (OPTION_ID_MANAGE_BOOKING == mCurrentOptionId){
                mStatusList = stringsInfos;
                ServiceDotCabsManageBookingPage1 manageBookingPage1 = (ServiceDotCabsManageBookingPage1)mManageBookingPages.get(mCurrentPageId);
                manageBookingPage1.setDotCabsStringsDataAvailable();

            }else if (OPTION_ID_CREATE_BOOKING == mCurrentOptionId){
                // In the create flow all four values are stored before the page is told to show
                // them. The cast expects create page 2 to be current.
                mVehiclesList = vehicleInfos;
                mPackageList = packageInfos;
                mStatusList = stringsInfos;
                mZoneId = zoneId;
                ServiceDotCabsCreateBookingPage2 createBookingPage2 = (ServiceDotCabsCreateBookingPage2)mCreateBookingPages.get(mCurrentPageId);
                createBookingPage2.showData();
            }
        }
    }

    /**
     * Mutable record filled in by the create pages through getCreateBookingData. As an inner
     * class, each instance holds a reference to this fragment.
     */
    public class CreateBookingData{
        public String mMobileNo;
        public JeeOPlusAddressData mAddress;
        public String mName;
        public String mDate;
        public String mTime;
        public String mVehicleId;
        public String mTarrifId;
        public String mPickupDateTime;
        public String mZoneId;
    }
}
