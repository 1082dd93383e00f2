/*
 * Shows one page of a hotel-booking flow, either the hotel list or the room list for the hotel
 * chosen on the previous page, in a RecyclerView whose items are loaded in windows around the
 * bound position. The page state lives in ServicePageData objects owned by the parent container
 * fragment and looked up by page id: items, window bounds, total count, selected id and error
 * text. setData runs a full fetch on a plain thread and then rebuilds the adapter and action
 * controls on the UI thread. Binding a position outside the loaded window starts a
 * ServiceHotelBookingWorkerTask that reloads a window centred on it, and both fetch paths hold
 * mLock. A click selects an item, fetches its details off the UI thread and opens a detail
 * activity whose result drives the next step; publisher mode mirrors selections to the parent, and
 * the setCurrentSelection methods apply selections pushed in from outside.
 */
package quarivik.jeeoplus.services.hotelbooking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.ServiceDataBound;
import quarivik.jeeoplus.services.ServiceNavigationAction;
import quarivik.jeeoplus.services.ServicePageData;
import quarivik.jeeoplus.services.hotelbooking.data.HotelBookingHotelItemData;
import quarivik.jeeoplus.services.hotelbooking.data.HotelBookingRoomItemData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/**
 * Implements ServiceNavigationAction so the container can drive this page, and OnTouchListener so
 * that in subscriber mode taps on item views are swallowed before they reach the click handlers.
 */
public class ServiceHotelBookingFragment extends Fragment implements ServiceNavigationAction, View.OnTouchListener {
    /**
     * Half-width of the window loaded around a bound position: setDataBoundToFetchData spans
     * position-9 to position+9, so one page fetch covers at most 19 items.
     */
    private static final int MAX_PRODUCTS_FETCH_COUNT = 10;

    /**
     * Container that owns the page data, progress dialog, action controls and sharing mode. It is
     * set only in newInstance and is not stored in the arguments bundle.
     */
    private ServiceHotelBookingContainerFragment mParentFragment;
    private boolean mIsChatScenario;
    private boolean mIsDarkTheme;

    /**
     * Atomic because the worker task and the fetch thread write it while bindData,
     * setCurrentSelection and cancelHotelBookingTaskToFinish read it on the UI thread.
     */
    private AtomicBoolean mIsFetchingData = new AtomicBoolean(false);
    /**
     * Stops showDetails from starting a second detail fetch while one is pending or a detail
     * activity is open. onActivityResult clears it, and so does a failed detail fetch.
     */
    private boolean mIsShowDetailsInProgress;
    /**
     * Most recent paging task; a new one is created for every window request, after the running
     * one has been asked to cancel.
     */
    private ServiceHotelBookingWorkerTask mServiceHotelBookingWorkerTask;

    /**
     * Id of the item whose details are open or about to open; -2 means none. The same -2 marker is
     * what getIndex results are compared against in onPostExecute.
     */
    private int mDetailsId = -2;
    /**
     * A fair lock that serializes the page fetches (the worker task and the setData thread) with
     * item clicks. A tap or long press on the UI thread is ignored while a running fetch holds
     * the lock.
     */
    private ReentrantLock mLock = new ReentrantLock(true);
    private Condition mDataAvailableCondition = mLock.newCondition();

    /**
     * One of the JeeOPlusConstants layout styles. It picks the layout manager in setControls and
     * the horizontal or vertical item layout in onCreateViewHolder.
     */
    private int mLayoutStyle;
    /**
     * Span count for the grid styles, screen width in pixels divided by the grid cell size. For
     * example, a 1080 px wide screen with a 270 px cell gives 4 columns.
     */
    private int mGridLayoutColumns;

    /**
     * Filled by setBackgroundColors on each setControls call; ViewHolder.setSelection paints the
     * category layout with one of these two colors.
     */
    private int mSelectedBackgroundColor;
    private int mUnselectedBackgroundColor;

    private RecyclerView mRecyclerView;
    private HotelBookingDataAdapter mDataAdapter;
    private TextView mStatusCtl;

    private int mPageId;
    /**
     * False while a load is outstanding. It turns true when setData or the worker task finishes
     * and is exposed through isReady.
     */
    private boolean mIsReady;

    /**
     * Injects the parent, page id, layout style and chat flag directly into fields; the Bundle set
     * as arguments stays empty. The dark-theme preference is read once here, not on each redraw.
     */
    public static ServiceHotelBookingFragment newInstance(ServiceHotelBookingContainerFragment parentFragment, int pageId, int layoutStyle, boolean isChatScenario) {
        Bundle bundle = new Bundle();
        ServiceHotelBookingFragment fragment = new ServiceHotelBookingFragment();
        fragment.mParentFragment = parentFragment;
        fragment.mPageId = pageId;
        fragment.mLayoutStyle = layoutStyle;
        fragment.mIsChatScenario = isChatScenario;
        fragment.mIsDarkTheme = JeeOPlusPreferences.isDarkTheme();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When restoring from saved state no view is inflated, so onViewCreated and the initial
        // load do not run for that instance.
        return (savedInstanceState != null)? null: inflater.inflate(R.layout.service_hotelbooking_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Must run before any setControls call so that the grid layout managers get a column
        // count.
        setGridLayoutColumns();

        mRecyclerView = (RecyclerView)view.findViewById(R.id.service_hotelbooking_recyclerview_id);
        // Provisional manager so the list can lay out before data exists; setControls replaces it
        // to match mLayoutStyle once the load finishes.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        mStatusCtl = (TextView)view.findViewById(R.id.service_status_id);

        RelativeLayout relativeLayout = (RelativeLayout)view.findViewById(R.id.service_hotelbooking_pagelayout_id);
        // The page root takes its size from the frame layout params the parent computes.
        relativeLayout.setLayoutParams(mParentFragment.getFrameLayoutParams());

        // A refresh request, so setData skips both reuse shortcuts and always reaches the fetch
        // thread, whatever the sharing mode.
        setData(true, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    //Implements View.OnTouchListener
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // In subscriber mode the touch is consumed and the parent animates its sharing control, so
        // item clicks and the room count buttons do not react. In other modes false lets the event
        // reach the click listeners.
        if (mParentFragment.isInSubscriberMode()) {
            mParentFragment.animateSharingControl(1);
        }
        return mParentFragment.isInSubscriberMode();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // Only the dismissal of the hotel or room detail activity is handled; other request codes
        // change nothing here.
        switch (requestCode) {
            case JeeOPlusConstants.RESULT_SERVICE_DETAILACTIVITY_DISMISS:
                mIsShowDetailsInProgress = false;
                // Takes a copy and then clears mDetailsId, so later clicks and results start from
                // -2 while this branch still works with the id that was shown.
                int detailsId = mDetailsId;
                mDetailsId = -2;

                if (mParentFragment != null) {
                    if (mParentFragment.isInSubscriberMode() && returnedIntent != null) {
                        boolean isSubscriberCloseActivityOnResume = returnedIntent.getBooleanExtra(JeeOPlusConstants.INTENT_SERVICE_DETAILACTIVITY_DISMISS, false);
                        // Reopens details only when the activity reports it was closed by an
                        // incoming selection, an id was pending, and this page is the parent's
                        // current page. The page's own count and bounds are passed, so the loaded
                        // window is kept unless the id lies outside it.
                        if (isSubscriberCloseActivityOnResume && detailsId != -2 && mPageId == mParentFragment.getCurrentPageId()) {
                            ServiceDataBound dataBound = mParentFragment.getPageDataItem(mPageId).mDataBound;
                            setCurrentSelectionWithProductDetails(dataBound.mCount, dataBound.mStartId, dataBound.mEndId, detailsId, detailsId, true);
                        }
                    } else {
                        // A publisher tells the parent that the details window for this id is now
                        // closed (flag false), mirroring the true sent from showDetails.
                        if (mParentFragment.isInPublisherMode()) {
                            mParentFragment.setUIProductDetailsIdAsync(mPageId, detailsId, false);
                        }

                        if (returnedIntent != null) {
                            // The action extra means the user pressed the detail screen's action
                            // button. On the hotel page this advances to the next page; on the
                            // room page it reserves.
                            boolean isAction = returnedIntent.getBooleanExtra(JeeOPlusConstants.INTENT_SERVICE_DETAILACTIVITY_ACTION, false);
                            if (isAction) {
                                if (mPageId == ServiceHotelBookingContainerFragment.PAGE_ID_HOTEL_OPTIONS) {
                                    mParentFragment.showNextItem();
                                } else {
                                    mParentFragment.reserveRoom();
                                }
                            }
                        }
                    }
                }

                break;
        }
    }

    //Implements ServiceNavigationAction
    @Override
    public void resetData() {
        // Asks a running paging task to stop before the list and adapter are dropped. After this
        // isUIResetted returns true, so pending callbacks skip their view work.
        cancelHotelBookingTaskToFinish();

        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }

        if (mDataAdapter != null) {
            mDataAdapter.reset();
            mDataAdapter = null;
        }
    }

    @Override
    public void setData() {
        // Non-refresh load used when the page is shown again. It may reuse loaded data without
        // fetching; see the shortcuts in setData.
        setData(false, false);
    }

    @Override
    public boolean validateData() {
        return true;
    }

    @Override
    public boolean isRefreshAvailable() {
        // A refresh is offered only while the page shows an error or holds no data.
        ServicePageData pageData = mParentFragment.getPageDataItem(mPageId);
        return pageData.hasErrorDescription() || pageData.isEmptyData();
    }

    @Override
    public void updateData() {
        setData(true, false);
    }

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
        ServicePageData pageData = mParentFragment.getPageDataItem(mPageId);
        // The room page is the last step and never offers Next; other pages need loaded data
        // without an error.
        return mPageId != ServiceHotelBookingContainerFragment.PAGE_ID_ROOM_OPTIONS && !pageData.isEmptyData() && !pageData.hasErrorDescription();
    }

    @Override
    public boolean isFilterAvailable() {
        ServicePageData pageData = mParentFragment.getPageDataItem(mPageId);
        return mPageId == ServiceHotelBookingContainerFragment.PAGE_ID_HOTEL_OPTIONS && !pageData.isEmptyData() && !pageData.hasErrorDescription();
    }

    @Override
    public boolean isSortAvailable() {
        ServicePageData pageData = mParentFragment.getPageDataItem(mPageId);
        return mPageId == ServiceHotelBookingContainerFragment.PAGE_ID_HOTEL_OPTIONS && !pageData.isEmptyData() && !pageData.hasErrorDescription();
    }

    @Override
    public void filterData() {
        // Filtering and sorting both do a refresh that takes the getFilteredHotelListData branch
        // in fetchHotelBookingDataThreadHandler. The progress text comes from pageData.mAction,
        // not from which method was called.
        setData(true, true);
    }

    @Override
    public void sortData() {
        setData(true, true);
    }


    public int getDetailsWindowId() {
        return mDetailsId;
    }

    /**
     * Applies a selection with an open details window; onActivityResult calls it in subscriber
     * mode. It first closes this page's detail activity, or marks it to close on resume if it is
     * paused. If a load is running or the item lies outside the loaded window, it reloads with the
     * given bounds and the worker task opens the details afterwards. Otherwise it scrolls and
     * opens the details directly. When isVisible is false, mDetailsId becomes -2 and nothing
     * opens.
     */
    public void setCurrentSelectionWithProductDetails(int count, int startId, int endId, int selectedId, int detailsId, boolean isVisible) {
        if (mPageId == ServiceHotelBookingContainerFragment.PAGE_ID_HOTEL_OPTIONS) {
            if (HotelBookingDetailActivity.getInstance() != null) {
                if (HotelBookingDetailActivity.getInstance().isPaused()) {
                    HotelBookingDetailActivity.getInstance().setSubscriberCloseActivityOnResume();
                } else {
                    HotelBookingDetailActivity.getInstance().close();
                }
            }
        } else {
            if (RoomDetailActivity.getInstance() != null) {
                if (RoomDetailActivity.getInstance().isPaused()) {
                    RoomDetailActivity.getInstance().setSubscriberCloseActivityOnResume();
                } else {
                    RoomDetailActivity.getInstance().close();
                }
            }
        }

        ServicePageData pageData = mParentFragment.getPageDataItem(mPageId);

        if (mRecyclerView != null && mDataAdapter != null) {
            pageData.mSelectedId = selectedId;
            // getIndex turns the item id into an absolute list position, which is compared with
            // the window bounds below.
            int detailsIndex = pageData.getIndex(detailsId);

            mDetailsId = (!isVisible)? -2: detailsId;

            // UI work is skipped while this page's detail activity is paused. It closes on resume,
            // and its dismiss result brings control back here through onActivityResult with the
            // remembered mDetailsId.
            if ((mPageId != ServiceHotelBookingContainerFragment.PAGE_ID_HOTEL_OPTIONS || HotelBookingDetailActivity.getInstance() == null || !HotelBookingDetailActivity.getInstance().isPaused())
                    && (mPageId != ServiceHotelBookingContainerFragment.PAGE_ID_ROOM_OPTIONS || RoomDetailActivity.getInstance() == null || !RoomDetailActivity.getInstance().isPaused())) {
                if (mIsFetchingData.get() || detailsIndex < pageData.mDataBound.mStartId || detailsIndex > pageData.mDataBound.mEndId) {
                    cancelHotelBookingTaskToFinish();

                    pageData.setDataBoundToFetchData(startId, endId, count);
                    // The worker gets mDetailsId, so once the window is loaded it scrolls to that
                    // item and calls showDetails for it; with -2 it only scrolls.
                    mServiceHotelBookingWorkerTask = new ServiceHotelBookingWorkerTask(mDetailsId, true, null);
                    mServiceHotelBookingWorkerTask.execute();
                } else {
                    mDataAdapter.notifyDataSetChanged();
                    mRecyclerView.scrollToPosition(detailsIndex);

                    if (isVisible) {
                        BaseChatToolsData itemData = mDataAdapter.getItemDataAtPosition(detailsIndex);
                        showDetails(itemData);
                    }
                }
            }
        }

        // The parent is notified whether or not anything was applied, including when the list or
        // adapter is gone.
        mParentFragment.setDataAvailable();
    }

    /**
     * Applies a selected id and optional per-room counts. It is ignored unless the list and
     * adapter exist and count equals the loaded total, so a selection for a result set of a
     * different size is dropped. It reloads when a load is running or the selected index is
     * outside the window, and the worker task applies the room counts after loading.
     */
    public void setCurrentSelection(int count, int startId, int endId, int selectedId, List<Integer> selectedRoomsList) {
        ServicePageData pageData = mParentFragment.getPageDataItem(mPageId);
        if (mRecyclerView != null && mDataAdapter != null && count == pageData.mDataBound.mCount) {
            pageData.mSelectedId = selectedId;
            int selectedIndex = pageData.getSelectedIndex();

            if (mIsFetchingData.get() || selectedIndex < pageData.mDataBound.mStartId || selectedIndex > pageData.mDataBound.mEndId) {
                cancelHotelBookingTaskToFinish();

                pageData.setDataBoundToFetchData(startId, endId, count);

                // -2 means no details: after loading, the task applies the room counts and scrolls
                // to the selected index.
                mServiceHotelBookingWorkerTask = new ServiceHotelBookingWorkerTask(-2, true, selectedRoomsList);
                mServiceHotelBookingWorkerTask.execute();
            } else {
                setSelectedRoomsCount(selectedRoomsList);
                mDataAdapter.notifyDataSetChanged();
                mRecyclerView.scrollToPosition(selectedIndex);
            }
        }

        mParentFragment.setDataAvailable();
    }

    /**
     * Copies per-room counts into the room items by position, only on the room page and only when
     * the list has exactly mCount entries. It reads mItemsData at positions 0 to mCount-1.
     */
    private void setSelectedRoomsCount(List<Integer> selectedRoomsList) {
        if (selectedRoomsList != null) {
            ServicePageData pageData = mParentFragment.getPageDataItem(mPageId);
            if (mPageId == ServiceHotelBookingContainerFragment.PAGE_ID_ROOM_OPTIONS && pageData.mDataBound.mCount == selectedRoomsList.size()) {
                for (int i = 0; i < pageData.mDataBound.mCount; i++) {
                    HotelBookingRoomItemData roomItemData = (HotelBookingRoomItemData)pageData.mItemsData.get(i);
                    roomItemData.setSelectedRoomsCount(selectedRoomsList.get(i));
                }
            }
        }
    }

    /**
     * A null or empty text shows the list; any other text replaces the list with the status view.
     */
    private void showErrorDescription(String errorDescription) {
        mStatusCtl.setText(errorDescription);
        if (errorDescription != null && !errorDescription.isEmpty()) {
            mStatusCtl.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mStatusCtl.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the UI thread after a full load. It installs a fresh adapter, then shows the error,
     * the empty message or the list with the layout manager for mLayoutStyle.
     */
    private void setControls() {
        setBackgroundColors();

        ServicePageData pageData = mParentFragment.getPageDataItem(mPageId);

        mDataAdapter = new HotelBookingDataAdapter();
        mRecyclerView.setAdapter(mDataAdapter);

        if (pageData.hasErrorDescription()) {
            showErrorDescription(pageData.mErrorDescription);
            disableServiceActionControl();
        } else if (pageData.isEmptyData()) {
            // An empty result is stored as an error text, so isRefreshAvailable offers a refresh
            // and later non-refresh setData calls refetch instead of reusing the data.
            pageData.mErrorDescription = getString(R.string.error_data_unavailable);
            showErrorDescription(pageData.mErrorDescription);
            disableServiceActionControl();
        } else {
            // A successful load drops any stale error so isNextAvailable and the filter and sort
            // checks can pass.
            pageData.mErrorDescription = null;

            RecyclerView.LayoutManager layoutManager = null;

            if (mLayoutStyle == JeeOPlusConstants.LAYOUT_HORIZONTAL) {
                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            } else if (mLayoutStyle == JeeOPlusConstants.LAYOUT_VERTICAL) {
                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            } else if (mLayoutStyle == JeeOPlusConstants.LAYOUT_GRIDVIEW_HORIZONTAL) {
                layoutManager = new GridLayoutManager(getActivity(), mGridLayoutColumns, LinearLayoutManager.HORIZONTAL, false);
            } else if (mLayoutStyle == JeeOPlusConstants.LAYOUT_GRIDVIEW_VERTICAL) {
                layoutManager = new GridLayoutManager(getActivity(), mGridLayoutColumns, LinearLayoutManager.VERTICAL, false);
            }

            // An unknown style keeps the horizontal manager installed in onViewCreated.
            if (layoutManager != null) {
                mRecyclerView.setLayoutManager(layoutManager);
                mRecyclerView.setVerticalScrollBarEnabled(true);
            }

            mStatusCtl.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            mDataAdapter.notifyDataSetChanged();
            // Keeps the selected item in view after the adapter is rebuilt.
            mRecyclerView.scrollToPosition(pageData.getSelectedIndex());
        }
    }

    private void setServiceActionControl() {
        ServicePageData pageData = mParentFragment.getPageDataItem(mPageId);
        // Picks the title per page; select_item is used only for a page id that is neither the
        // hotel nor the room page.
        int resTitle = (mPageId == ServiceHotelBookingContainerFragment.PAGE_ID_HOTEL_OPTIONS)? R.string.select_hotel: ((mPageId == ServiceHotelBookingContainerFragment.PAGE_ID_ROOM_OPTIONS)? R.string.select_room: R.string.select_item);
        // The first flag is true for any page id above 0. The second is true only off the room
        // page when data exists, and the third only on the room page when data exists.
        mParentFragment.setServiceActionControl(mPageId > 0, mPageId != ServiceHotelBookingContainerFragment.PAGE_ID_ROOM_OPTIONS && !pageData.isEmptyData(), mPageId == ServiceHotelBookingContainerFragment.PAGE_ID_ROOM_OPTIONS && !pageData.isEmptyData(), getString(resTitle));
    }

    private void disableServiceActionControl() {
        // Same first flag with both other flags off and no title; used whenever the page shows an
        // error or empty message.
        mParentFragment.setServiceActionControl(mPageId > 0, false, false, "");
    }

    /**
     * Only on the room page: builds the reservation URL from the hotel chosen on the previous
     * page, the selected rooms and the selector dates, and hands it to the parent. The URL is null
     * when no room is chosen or the meta-data value cannot be read.
     */
    private void setReservationUrl() {
        if (mPageId == ServiceHotelBookingContainerFragment.PAGE_ID_ROOM_OPTIONS) {
            ServiceHotelBookingContainerFragment.HotelPageData hotelPageData = (ServiceHotelBookingContainerFragment.HotelPageData)mParentFragment.getPageDataItem(mPageId - 1);
            ServiceHotelBookingContainerFragment.RoomPageData roomPageData = (ServiceHotelBookingContainerFragment.RoomPageData)mParentFragment.getPageDataItem(mPageId);

            String selectedRooms = "";
            // With one requested room, the current room is booked once; for example, block id 77
            // adds "&nr_rooms_77=1". With several requested rooms, every room with a positive
            // count adds its own parameter, so counts 2 and 1 on two rooms give two parameters.
            if (mParentFragment.getHotelBookingSelectorData().getRooms() == 1) {
                HotelBookingRoomItemData roomData = roomPageData.getCurrentData();
                selectedRooms += "&nr_rooms_" + roomData.getRoomBlockId() + "=1";
            } else {
                for (BaseChatToolsData baseData: roomPageData.mItemsData) {
                    HotelBookingRoomItemData roomData = (HotelBookingRoomItemData)baseData;
                    if (roomData.getSelectedRoomsCount() > 0) {
                        selectedRooms += "&nr_rooms_" + roomData.getRoomBlockId() + "=" + Integer.toString(roomData.getSelectedRoomsCount());
                    }
                }
            }

            if (selectedRooms.isEmpty()) {
                mParentFragment.setReserveUrl(null);
            } else {
                String affiliateId;
                try {
                    // Reads an integer entry from the application meta-data. Any failure, such as
                    // a missing bundle, a missing key or another type, is tracked and clears the
                    // URL.
                    ApplicationInfo ai = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
                    affiliateId = Integer.toString(((Integer)ai.metaData.get("booking_com_affiliateid")).intValue());
                } catch (Exception e) {
                    CoreApplication.trackException(e);
                    mParentFragment.setReserveUrl(null);
                    return;
                }

                // The query carries the hotel id, the check-in date and the night count from the
                // selector data, followed by the room parameters built above.
                String url = "https://secure.booking.com/book.html?aid=" + affiliateId;
                url += "&hostname=www.booking.com";
                url += "&hotel_id=" + Integer.toString(hotelPageData.getCurrentData().getHotelId());
                url += "&stage=2";

                url += "&checkin=" + mParentFragment.getHotelBookingSelectorData().getCheckinDate();
                url += "&interval=" + Integer.toString(mParentFragment.getHotelBookingSelectorData().getDaysDiff());

                url += selectedRooms;

                mParentFragment.setReserveUrl(url);
            }
        }
    }

    /**
     * Fetches detail data for one item off the UI thread behind the progress dialog, then opens
     * the hotel or room detail activity on the UI thread. In publisher mode the parent is told
     * right away, before the fetch completes, that a details window for mDetailsId is opening.
     */
    private void showDetails(final BaseChatToolsData itemData) {
        if (!mIsShowDetailsInProgress) {
            mIsShowDetailsInProgress = true;

            final ProgressDialog progressDialog = mParentFragment.getProgressDialog();
            progressDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.searching), true));
            progressDialog.show();

            Thread thread = new Thread() {
                @Override
                public void run() {
                    if (mPageId == ServiceHotelBookingContainerFragment.PAGE_ID_HOTEL_OPTIONS) {
                        final HotelBookingHotelItemData hotelItemData = (HotelBookingHotelItemData)itemData;
                        final JeeOPlusHotelBooking.HotelDetail hotelDetails = ServiceHotelBooking.getInstance().getHotelDetailData(mParentFragment.getHotelBookingSelectorData(), hotelItemData.getHotelId());
                        progressDialog.dismiss();

                        // When the fragment has no activity after the fetch, the result is dropped
                        // without any UI change.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (hotelDetails != null) {
                                        showErrorDescription(null);
                                        showHotelDetails(hotelItemData, hotelDetails);
                                    } else {
                                        // Cleared only on failure; after a success it stays set
                                        // until onActivityResult handles the dismissal.
                                        mIsShowDetailsInProgress = false;

                                        ServicePageData pageData = mParentFragment.getPageDataItem(mPageId);
                                        pageData.mErrorDescription = getString(R.string.error_data_unavailable);
                                        showErrorDescription(pageData.mErrorDescription);
                                        disableServiceActionControl();
                                    }
                                }
                            });
                        }
                    } else {
                        // The room fetch uses the current hotel of the previous page and the
                        // current room of this page; itemData only feeds the detail activity.
                        final ServiceHotelBookingContainerFragment.HotelPageData hotelPageData = (ServiceHotelBookingContainerFragment.HotelPageData)mParentFragment.getPageDataItem(mPageId - 1);
                        final ServiceHotelBookingContainerFragment.RoomPageData roomPageData = (ServiceHotelBookingContainerFragment.RoomPageData)mParentFragment.getPageDataItem(mPageId);
                        final JeeOPlusHotelBooking.RoomDetail roomDetails = ServiceHotelBooking.getInstance().getRoomDetailData(mParentFragment.getHotelBookingSelectorData(), hotelPageData.getCurrentData().getHotelId(), roomPageData.getCurrentData().getRoomBlockId());
                        progressDialog.dismiss();

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (roomDetails != null) {
                                        showErrorDescription(null);
                                        HotelBookingRoomItemData roomItemData = (HotelBookingRoomItemData)itemData;
                                        showRoomDetails(hotelPageData.getCurrentData(), roomItemData, roomDetails);
                                    } else {
                                        mIsShowDetailsInProgress = false;

                                        roomPageData.mErrorDescription = getString(R.string.error_data_unavailable);
                                        showErrorDescription(roomPageData.mErrorDescription);
                                        disableServiceActionControl();
                                    }
                                }
                            });
                        }
                    }
                }
            };
            thread.start();

            if (mParentFragment.isInPublisherMode()) {
                mParentFragment.setUIProductDetailsIdAsync(mPageId, mDetailsId, true);
            }
        }
    }

    /**
     * The detail data is handed over through static setters on the activity, not intent extras.
     * The request code routes the dismissal to onActivityResult.
     */
    private void showHotelDetails(HotelBookingHotelItemData hotelItemData, JeeOPlusHotelBooking.HotelDetail hotelDetails) {
        CoreHelper.logMetrics(44, 0);
        HotelBookingDetailActivity.setHotelBookingSelectorData(mParentFragment.getHotelBookingSelectorData());
        HotelBookingDetailActivity.setHotelItemData(hotelItemData);
        HotelBookingDetailActivity.setHotelDetails(hotelDetails);

        Intent intent = new Intent(getActivity(), HotelBookingDetailActivity.class);
        intent.putExtra(JeeOPlusConstants.PARAM_ISSUBSCRIBER, mParentFragment.isInSubscriberMode());
        intent.putExtra(JeeOPlusConstants.PARAM_FROM, mParentFragment.getSharingDisplayName());
        startActivityForResult(intent, JeeOPlusConstants.RESULT_SERVICE_DETAILACTIVITY_DISMISS);
    }

    /**
     * Same hand-over as for hotels, with the chosen hotel added so the room screen can show both.
     */
    private void showRoomDetails(HotelBookingHotelItemData hotelItemData, HotelBookingRoomItemData roomItemData, JeeOPlusHotelBooking.RoomDetail roomDetails) {
        CoreHelper.logMetrics(45, 0);
        RoomDetailActivity.setHotelBookingSelectorData(mParentFragment.getHotelBookingSelectorData());
        RoomDetailActivity.setHotelItemData(hotelItemData);
        RoomDetailActivity.setRoomItemData(roomItemData);
        RoomDetailActivity.setRoomDetails(roomDetails);

        Intent intent = new Intent(getActivity(), RoomDetailActivity.class);
        intent.putExtra(JeeOPlusConstants.PARAM_ISSUBSCRIBER, mParentFragment.isInSubscriberMode());
        intent.putExtra(JeeOPlusConstants.PARAM_FROM, mParentFragment.getSharingDisplayName());
        startActivityForResult(intent, JeeOPlusConstants.RESULT_SERVICE_DETAILACTIVITY_DISMISS);
    }

    /**
     * Centres the load window on position, clamps it to the range 0 to mCount-1, and clears the
     * loaded items so the worker fetches this window. For example, position 25 of 30 gives 16 to
     * 29, and position 3 gives 0 to 12.
     */
    private void setDataBoundToFetchData(int position) {
        ServicePageData pageData = mParentFragment.getPageDataItem(mPageId);

        int startId = (position - MAX_PRODUCTS_FETCH_COUNT + 1);
        if (startId < 0) {
            startId = 0;
        }

        int endId = (position + MAX_PRODUCTS_FETCH_COUNT - 1);
        if (endId >= pageData.mDataBound.mCount) {
            endId = pageData.mDataBound.mCount - 1;
        }

        pageData.mDataBound.mStartId = startId;
        pageData.mDataBound.mEndId = endId;

        pageData.mItemsData.clear();
    }

    /**
     * Cancels only while a load is flagged. cancel(true) also requests interruption of the task's
     * background thread.
     */
    private void cancelHotelBookingTaskToFinish() {
        if (mIsFetchingData.get() && mServiceHotelBookingWorkerTask != null) {
            mServiceHotelBookingWorkerTask.cancelPotentialWork();
        }
    }

    /**
     * resetData nulls mRecyclerView, so a null list means this page's UI was torn down.
     */
    private boolean isUIResetted() {
        return (mRecyclerView == null);
    }

    /**
     * Common entry for loads. Without a refresh, a subscriber that already has an error only
     * redisplays it, and other modes reuse loaded data unless the room page's hotel changed or
     * there is an error or no data. Otherwise it shows a please-wait status and the progress
     * dialog, runs fetchHotelBookingDataThreadHandler on a new thread, and rebuilds the controls
     * on the UI thread if the view still exists. A subscriber without an error always refetches.
     */
    private void setData(boolean isRefreshRequired, final boolean isFilteredHotelDataRequired) {
        mIsReady = false;
        ServicePageData pageData = mParentFragment.getPageDataItem(mPageId);
        if (mParentFragment.isInSubscriberMode()) {
            if (!isRefreshRequired && pageData.hasErrorDescription()) {
                setControls();
                setServiceActionControl();

                mParentFragment.setDataAvailable();
                mIsReady = true;
                return;
            }
        } else if (!isRefreshRequired) {
            boolean hasDataChanged = false;
            if (mPageId == ServiceHotelBookingContainerFragment.PAGE_ID_ROOM_OPTIONS) {
                ServiceHotelBookingContainerFragment.HotelPageData hotelPageData = (ServiceHotelBookingContainerFragment.HotelPageData)mParentFragment.getPageDataItem(mPageId - 1);
                int newHotelId = hotelPageData.getCurrentData().getHotelId();
                // Passes the hotel now selected on the previous page; the room fetch records the
                // hotel it loaded for in mHotelId.
                hasDataChanged = ((ServiceHotelBookingContainerFragment.RoomPageData)pageData).hasDataChanged(newHotelId);
            }

            if (!hasDataChanged && !pageData.hasErrorDescription() && !pageData.isEmptyData()) {
                setServiceActionControl();

                // A publisher pushes its current state unless the parent is restoring.
                if (!mParentFragment.isInRestoreMode() && mParentFragment.isInPublisherMode()) {
                    mParentFragment.setCurrentStateAsync();
                }

                mParentFragment.setDataAvailable();
                mIsReady = true;
                return;
            }
        }

        // Outside subscriber and restore modes the page data is reset before fetching; those two
        // modes keep their current bounds so the same window is loaded again.
        resetPageDataToFetch();

        mStatusCtl.setVisibility(View.VISIBLE);
        mStatusCtl.setText(R.string.status_please_wait);
        mRecyclerView.setVisibility(View.GONE);

        int resId;

        // The progress text follows pageData.mAction; any action other than sorting or filtering
        // shows the searching text.
        switch (pageData.mAction) {
            case SORTING:
                resId = R.string.sorting;
                break;

            case FILTERING:
                resId = R.string.filtering;
                break;

            default:
                resId = R.string.searching;
                break;
        }

        final ProgressDialog progressDialog = mParentFragment.getProgressDialog();
        progressDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(getString(resId), true));
        progressDialog.show();

        Thread thread = new Thread() {
            @Override
            public void run() {
                fetchHotelBookingDataThreadHandler(isFilteredHotelDataRequired);

                // The UI step needs both an activity and a view; without them only readiness and
                // the dialog are settled.
                if (getActivity() != null && getView() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // resetData may have run during the load. In that case the controls
                            // are not rebuilt, but readiness is still reported.
                            if (!isUIResetted()) {
                                setControls();
                                setServiceActionControl();

                                if (!mParentFragment.isInRestoreMode() && mParentFragment.isInPublisherMode()) {
                                    mParentFragment.setCurrentStateAsync();
                                }
                            }

                            mParentFragment.setDataAvailable();
                            mIsReady = true;

                            progressDialog.dismiss();
                        }
                    });
                } else {
                    mParentFragment.setDataAvailable();
                    mIsReady = true;
                    progressDialog.dismiss();
                }
            }
        };
        thread.start();
    }

    /**
     * Skipped in subscriber and restore modes, which keep their existing page data and bounds.
     */
    private void resetPageDataToFetch() {
        if (!mParentFragment.isInSubscriberMode() && !mParentFragment.isInRestoreMode()) {
            mParentFragment.getPageDataItem(mPageId).resetPageDataToFetch();
        }
    }

    /**
     * Loads one window of items in the background under mLock, with the bounds already set by the
     * caller. Afterwards it refreshes the list and either opens details for an item or scrolls to
     * the selection. A new instance is created per request because an AsyncTask runs only once.
     */
    private class ServiceHotelBookingWorkerTask extends AsyncTask<Void, Void, Boolean> {
        private int mProductDetailsId;
        private boolean mScrollToSelectedIndex;
        private List<Integer> mSelectedRoomsList;

        /**
         * Used by onBindViewHolder paging: no details to open, no scroll and no room counts.
         */
        public ServiceHotelBookingWorkerTask() {
            mProductDetailsId = -2;
            mScrollToSelectedIndex = false;
        }

        public ServiceHotelBookingWorkerTask(int productDetailsId, boolean scroll, List<Integer> selectedRoomList) {
            mProductDetailsId = productDetailsId;
            mScrollToSelectedIndex = scroll;
            mSelectedRoomsList = selectedRoomList;
        }

        @Override
        protected void onPreExecute() {
            // Set on the UI thread before the background step, so bindData shows placeholders and
            // setCurrentSelection reloads instead of trusting the old window.
            mIsFetchingData.set(true);
            mIsReady = false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Waits for the fair lock while the full-load thread or a click holds it; a cancel
                // that arrives meanwhile is seen right after the lock is taken.
                mLock.lock();
                return isCancelled()? false: fetchPageData();
            } finally {
                mLock.unlock();
            }
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // Flags are cleared before any UI work, so the binds and showDetails below see a
            // finished load.
            mIsReady = true;
            mIsFetchingData.set(false);

            if (mParentFragment != null && getActivity() != null) {
                // A cancelled task or a torn-down page only notifies the parent.
                if (isCancelled()) {
                    mParentFragment.setDataAvailable();
                } else if (isUIResetted()) {
                    mParentFragment.setDataAvailable();
                } else {
                    ServicePageData pageData = mParentFragment.getPageDataItem(mPageId);
                    // status is true when the window returned items, as fetchPageData decides from
                    // isEmptyData.
                    if (status) {
                        pageData.mErrorDescription = null;

                        mStatusCtl.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);

                        // Room counts pushed through setCurrentSelection are applied only now that
                        // the room items exist.
                        setSelectedRoomsCount(mSelectedRoomsList);

                        mDataAdapter.notifyDataSetChanged();

                        if (mProductDetailsId != -2) {
                            int index = pageData.getIndex(mProductDetailsId);
                            // -2 means the id is not in the loaded data, and then nothing is
                            // opened or scrolled.
                            if (index != -2) {
                                mRecyclerView.scrollToPosition(index);

                                BaseChatToolsData itemData = mDataAdapter.getItemDataAtPosition(index);
                                showDetails(itemData);
                            }
                        } else if (mScrollToSelectedIndex) {
                            mRecyclerView.scrollToPosition(pageData.getSelectedIndex());
                        }
                    } else if (pageData.isEmptyData()){
                        // An empty window is stored as an error so the page offers a refresh.
                        pageData.mErrorDescription = getString(R.string.error_data_unavailable);
                        showErrorDescription(pageData.mErrorDescription);
                    } else {
                        pageData.mErrorDescription = null;
                        showErrorDescription(pageData.mErrorDescription);
                    }

                    mParentFragment.setDataAvailable();
                }
            }
        }

        public void cancelPotentialWork() {
            cancel(true);
        }
    }

    /**
     * Full load for the page, run under mLock on the thread started by setData. On the hotel page
     * in local modes it first rebuilds the hotel id lists and bounds, filtered or full; a full
     * search also clears the filter data. It then loads items for the bounds and selects the first
     * hotel on success. On the room page it loads the rooms of the hotel selected on the previous
     * page and selects the first room.
     */
    private void fetchHotelBookingDataThreadHandler(boolean isFilteredHotelDataRequired) {
        try {
            mLock.lock();

            // Raised here as well, so bindData shows placeholders while the items are being
            // replaced.
            mIsFetchingData.set(true);

            ServicePageData pageData = mParentFragment.getPageDataItem(mPageId);
            pageData.mItemsData.clear();
            pageData.mErrorDescription = null;

            // Subscriber and restore modes keep the bounds they were given instead of letting the
            // list calls recompute them.
            if (!mParentFragment.isInSubscriberMode() && !mParentFragment.isInRestoreMode()) {
                pageData.mDataBound.clear();
            }

            if (mPageId == ServiceHotelBookingContainerFragment.PAGE_ID_HOTEL_OPTIONS) {
                ServiceHotelBookingContainerFragment.HotelPageData hotelPageData = (ServiceHotelBookingContainerFragment.HotelPageData)pageData;

                if (!mParentFragment.isInSubscriberMode() && !mParentFragment.isInRestoreMode()) {
                    if (isFilteredHotelDataRequired) {
                        hotelPageData.mFilteredHotelIdList.clear();
                        byte statusCode = ServiceHotelBooking.getInstance().
                                getFilteredHotelListData(mParentFragment.getHotelBookingSelectorData(), hotelPageData.mHotelIdList, hotelPageData.mFilteredHotelIdList, hotelPageData.mDataBound);
                        setErrorState(hotelPageData, statusCode);
                    } else {
                        mParentFragment.getHotelBookingSelectorData().clearOriginalFilterData();
                        mParentFragment.getHotelBookingSelectorData().clearFilterData();

                        hotelPageData.mHotelIdList.clear();
                        hotelPageData.mFilteredHotelIdList.clear();
                        byte statusCode = ServiceHotelBooking.getInstance().
                                getHotelListData(mParentFragment.getHotelBookingSelectorData(), hotelPageData.mHotelIdList, hotelPageData.mFilteredHotelIdList, hotelPageData.mDataBound);
                        setErrorState(hotelPageData, statusCode);
                    }
                }

                if (!hotelPageData.mDataBound.isEmpty()) {
                    byte statusCode = ServiceHotelBooking.getInstance().getHotelData(JeeOPlusApplication.getInstance(), mParentFragment.getHotelBookingSelectorData(),
                            hotelPageData.mHotelIdList, hotelPageData.mFilteredHotelIdList, hotelPageData.mItemsData, hotelPageData.mDataBound);

                    if (statusCode == JeeOPlusConstants.SUCCESSFULLY_RETRIEVE_DATA) {
                        // On success the selection moves to the first loaded hotel, in every mode.
                        pageData.mSelectedId = ((HotelBookingHotelItemData) pageData.mItemsData.get(0)).getHotelId();
                    }

                    setErrorState(hotelPageData, statusCode);
                }
            } else {
                ServiceHotelBookingContainerFragment.HotelPageData hotelPageData = (ServiceHotelBookingContainerFragment.HotelPageData)mParentFragment.getPageDataItem(mPageId - 1);
                ServiceHotelBookingContainerFragment.RoomPageData roomPageData = (ServiceHotelBookingContainerFragment.RoomPageData)pageData;
                // Nothing loads when the previous page has no current hotel; the page then ends
                // empty and shows the unavailable message.
                if (hotelPageData.getCurrentData() != null) {
                    // Recorded so that a later non-refresh setData can tell, through
                    // hasDataChanged, whether a different hotel is now selected.
                    roomPageData.mHotelId = hotelPageData.getCurrentData().getHotelId();
                    byte statusCode = ServiceHotelBooking.getInstance().
                            getRoomListData(mParentFragment.getHotelBookingSelectorData(), hotelPageData.getCurrentData().getHotelId(), roomPageData.mItemsData, roomPageData.mDataBound);
                    setErrorState(roomPageData, statusCode);

                    if (statusCode == JeeOPlusConstants.SUCCESSFULLY_RETRIEVE_DATA) {
                        pageData.mSelectedId = ((HotelBookingRoomItemData) pageData.mItemsData.get(0)).getRoomId();
                    }
                }
            }
            mIsFetchingData.set(false);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Uses the real display metrics, including system decorations, on API 17 and above, and the
     * plain metrics below that.
     */
    private void setGridLayoutColumns() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);
        }

        int size = getResources().getDimensionPixelSize(R.dimen.shopping_gridlayout_size);
        // Integer division rounds down: 1080 / 250 gives 4 columns, and a screen narrower than one
        // cell gives 0.
        mGridLayoutColumns = metrics.widthPixels/size;
    }

    private void setBackgroundColors() {
        int resId;

        // The selected color is a fixed dark color only outside chat with the dark theme, and the
        // theme's colorSelectionBackground otherwise. The unselected color is the light background
        // in chat or with a light theme, and a dark color otherwise.
        if (!mIsChatScenario && mIsDarkTheme) {
            mSelectedBackgroundColor = getResources().getColor(R.color.panel_medium_background_selection_color_black);
        } else {
            mSelectedBackgroundColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getActivity(), R.attr.colorSelectionBackground));
        }

        if (mIsChatScenario) {
            resId = android.R.color.background_light;
        } else {
            if (mIsDarkTheme) {
                resId = R.color.color_black2;
            } else {
                resId = android.R.color.background_light;
            }
        }

        mUnselectedBackgroundColor = getResources().getColor(resId);
    }

    /**
     * Only a failure code with a known message overwrites the error, and only while an activity is
     * attached. Success never clears the error here; callers clear it beforehand.
     */
    private void setErrorState(ServicePageData pageData, byte statusCode) {
        if (statusCode != JeeOPlusConstants.SUCCESSFULLY_RETRIEVE_DATA && getActivity() != null) {
            String resultError = JeeOPlusHelper.getErrorString(getActivity(), statusCode);
            if (resultError != null) {
                pageData.mErrorDescription = resultError;
            }
        }
    }

    /**
     * Window reload used by the worker task; the caller has already set the new bounds and cleared
     * mItemsData. Success is decided by isEmptyData after the call, not by the status code, which
     * only feeds the error text.
     */
    private boolean fetchPageData() {
        boolean status;

        ServicePageData pageData = mParentFragment.getPageDataItem(mPageId);
        if (pageData != null) {
            if (mPageId == ServiceHotelBookingContainerFragment.PAGE_ID_HOTEL_OPTIONS) {
                ServiceHotelBookingContainerFragment.HotelPageData hotelPageData = (ServiceHotelBookingContainerFragment.HotelPageData) pageData;
                byte statusCode = ServiceHotelBooking.getInstance().getHotelData(JeeOPlusApplication.getInstance(), mParentFragment.getHotelBookingSelectorData(),
                        hotelPageData.mHotelIdList, hotelPageData.mFilteredHotelIdList, hotelPageData.mItemsData, hotelPageData.mDataBound);
                setErrorState(pageData, statusCode);
            } else {
                ServiceHotelBookingContainerFragment.HotelPageData hotelPageData = (ServiceHotelBookingContainerFragment.HotelPageData) mParentFragment.getPageDataItem(mPageId - 1);
                ServiceHotelBookingContainerFragment.RoomPageData roomPageData = (ServiceHotelBookingContainerFragment.RoomPageData) pageData;
                byte statusCode = ServiceHotelBooking.getInstance().
                        getRoomListData(mParentFragment.getHotelBookingSelectorData(), hotelPageData.getCurrentData().getHotelId(), roomPageData.mItemsData, roomPageData.mDataBound);
                setErrorState(pageData, statusCode);
            }

            status = !pageData.isEmptyData();
        } else {
            status = false;
        }

        return status;
    }

    /**
     * Binds loaded items and, for positions outside the window, shows placeholders while a worker
     * loads a new window around them. Each bound subview carries its holder as a tag and routes
     * click, long-click and touch events back here.
     */
    private class HotelBookingDataAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener, View.OnLongClickListener {
        private ViewHolder mSelectionViewHolder;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder viewHolder;

            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            boolean isHorizontal = (mLayoutStyle == JeeOPlusConstants.LAYOUT_HORIZONTAL);
            boolean isHotelOptions = (mPageId == ServiceHotelBookingContainerFragment.PAGE_ID_HOTEL_OPTIONS);

            if (isHotelOptions) {
                View itemLayoutView = null;
                if (isHorizontal) {
                    itemLayoutView = inflater.inflate(R.layout.service_hotelbooking_recycler_hotel_item, parent, false);
                } else {
                    itemLayoutView = inflater.inflate(R.layout.service_hotelbooking_recycler_hotel_item_vertical, parent, false);
                }

                viewHolder = new HotelViewHolder(itemLayoutView);
            } else {
                View itemLayoutView = null;

                if (isHorizontal) {
                    itemLayoutView = inflater.inflate(R.layout.service_hotelbooking_recycler_room_item, parent, false);
                } else {
                    itemLayoutView = inflater.inflate(R.layout.service_hotelbooking_recycler_room_item_vertical, parent, false);
                }

                viewHolder = new RoomViewHolder(itemLayoutView);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            ServiceDataBound dataBound = mParentFragment.getPageDataItem(mPageId).mDataBound;

            // An out-of-window position shows a placeholder, cancels the running load, recentres
            // the window on it and starts a new task. For example, binding position 40 while 0 to
            // 18 is loaded requests 31 to 49, clamped to the count.
            if (dataBound.isEmpty() || position < dataBound.mStartId || position > dataBound.mEndId) {
                resetData(viewHolder);

                cancelHotelBookingTaskToFinish();

                setDataBoundToFetchData(position);

                mServiceHotelBookingWorkerTask = new ServiceHotelBookingWorkerTask();
                mServiceHotelBookingWorkerTask.execute();
            } else {
                bindData(viewHolder, position);
            }
        }

        @Override
        public int getItemCount() {
            ServiceDataBound dataBound = mParentFragment.getPageDataItem(mPageId).mDataBound;
            // The total result count, not the number of loaded items, so the list can be scrolled
            // past the loaded window.
            return dataBound.mCount;
        }

        /**
         * handleClick updates the selection and mDetailsId first. The details then open for the
         * same position. The click is ignored while a fetch in progress holds the lock.
         */
        @Override
        public void onClick(View v) {
            if (v.getTag() != null && mLock.tryLock()) {
                try {
                    handleClick(v);

                    final ViewHolder viewHolder = (ViewHolder) v.getTag();
                    // The position comes from the holder's item layout, after handleClick has
                    // already marked it selected.
                    final int detailsIndex = mRecyclerView.getChildPosition(viewHolder.mItemLayout);

                    BaseChatToolsData itemData = getItemDataAtPosition(detailsIndex);
                    showDetails(itemData);
                } finally {
                    mLock.unlock();
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            boolean status;

            // A missing tag marks a placeholder row, and a held lock means a load is running. In
            // both cases false leaves the long press unconsumed.
            if (v.getTag() == null || !mLock.tryLock()) {
                status = false;
            } else {
                try {
                    handleClick(v);

                    final ViewHolder viewHolder = (ViewHolder) v.getTag();
                    final int detailsIndex = mRecyclerView.getChildPosition(viewHolder.mItemLayout);

                    BaseChatToolsData itemData = getItemDataAtPosition(detailsIndex);
                    showDetails(itemData);
                } finally {
                    mLock.unlock();
                }

                status = true;
            }

            return status;
        }

        /**
         * Outside subscriber mode the selected id becomes -2. In every mode the highlighted holder
         * is unpainted and forgotten.
         */
        public void reset() {
            if (!mParentFragment.isInSubscriberMode()) {
                ServicePageData pageData = mParentFragment.getPageDataItem(mPageId);
                if (pageData != null) {
                    pageData.mSelectedId = -2;
                }
            }

            if (mSelectionViewHolder != null) {
                mSelectionViewHolder.setSelection(false);
                mSelectionViewHolder = null;
            }
        }

        /**
         * Shows a placeholder while loading, when the position lies outside the window, or when it
         * is not yet in mItemsData. pos maps an absolute position to a list index: position 12
         * with window start 5 is item 7.
         */
        public void bindData(final ViewHolder viewHolder, int position) {
            if (mIsFetchingData.get()) {
                resetData(viewHolder);
            } else {
                ServiceDataBound dataBound = mParentFragment.getPageDataItem(mPageId).mDataBound;

                if (dataBound.isEmpty() || position < dataBound.mStartId || position > dataBound.mEndId) {
                    resetData(viewHolder);
                } else {
                    ArrayList<BaseChatToolsData> itemsData = mParentFragment.getPageDataItem(mPageId).mItemsData;
                    int pos = position - dataBound.mStartId;
                    if (pos < 0 || itemsData.isEmpty() || pos >= itemsData.size()) {
                        resetData(viewHolder);
                    } else {
                        // The selected row refreshes the reservation URL each time it binds, so
                        // the URL follows the currently loaded data.
                        if (position == mParentFragment.getPageDataItem(mPageId).getSelectedIndex()) {
                            mSelectionViewHolder = viewHolder;
                            viewHolder.setSelection(true);
                            setReservationUrl();
                        } else {
                            viewHolder.setSelection(false);
                        }

                        viewHolder.mPosition = position;

                        BaseChatToolsData itemData = itemsData.get(pos);
                        if (mPageId == ServiceHotelBookingContainerFragment.PAGE_ID_HOTEL_OPTIONS) {
                            bindHotelData((HotelViewHolder)viewHolder, (HotelBookingHotelItemData)itemData);
                        } else {
                            bindRoomData((RoomViewHolder)viewHolder, (HotelBookingRoomItemData)itemData);
                        }
                    }
                }
            }
        }

        /**
         * Subtracts the window start to index mItemsData. A position outside the loaded window
         * makes ArrayList.get throw.
         */
        public BaseChatToolsData getItemDataAtPosition(int position) {
            ServiceDataBound dataBound = mParentFragment.getPageDataItem(mPageId).mDataBound;
            int pos = position - dataBound.mStartId;
            ArrayList<BaseChatToolsData> itemsData = mParentFragment.getPageDataItem(mPageId).mItemsData;
            return itemsData.get(pos);
        }

        /**
         * Moves the highlight to the clicked holder and records the hotel or room id as both the
         * selection and mDetailsId. It then refreshes the URL and scrolls to the row; in publisher
         * mode it also reports the selection to the parent.
         */
        private void handleClick(View view) {
            ViewHolder viewHolder = (ViewHolder)view.getTag();
            if (mSelectionViewHolder != null) {
                mSelectionViewHolder.setSelection(false);
            }

            viewHolder.setSelection(true);
            mSelectionViewHolder = viewHolder;

            int position = mRecyclerView.getChildPosition(viewHolder.mItemLayout);
            ServicePageData pageData = mParentFragment.getPageDataItem(mPageId);

            BaseChatToolsData data = getItemDataAtPosition(position);
            pageData.mSelectedId = (mPageId == ServiceHotelBookingContainerFragment.PAGE_ID_HOTEL_OPTIONS)? ((HotelBookingHotelItemData)data).getHotelId(): ((HotelBookingRoomItemData)data).getRoomId();
            mDetailsId = pageData.mSelectedId;

            setReservationUrl();

            mRecyclerView.scrollToPosition(position);

            if (mParentFragment.isInPublisherMode()) {
                mParentFragment.setUISelectedIndexAsync(mPageId);
            }
        }

        /**
         * Binds image, label, stars, availability, nights and price. A stored icon bitmap takes
         * priority over the image URL.
         */
        private void bindHotelData(HotelViewHolder viewHolder, HotelBookingHotelItemData itemData) {
            setProperties(viewHolder.mCategoryLayout, viewHolder);

            if (itemData.hasIcon()) {
                viewHolder.mItemImageCtl.setImageBitmap(itemData.getIcon());
            } else if (itemData.hasImageUrl300()) {
                viewHolder.mItemImageCtl.setImageUrl(itemData.getImageUrl300(), mParentFragment.getServiceImageLoader());
            }
            setProperties(viewHolder.mItemImageCtl, viewHolder);

            setText(viewHolder.mItemLabelCtl, viewHolder, itemData.getLabel());

            setProperties(viewHolder.mCategoryStarLayout, viewHolder);

            double exactClass;
            try {
                exactClass = Double.parseDouble(itemData.getExactClass());
            } catch (Exception e) {
                CoreApplication.trackException(e);
                exactClass = 0.0;
            }

            // The class text is parsed as a number, and unparsable text counts as 0, which hides
            // the stars. For example, 3.5 gives three full stars and a half star in the fourth
            // slot. Values of 5 or more show five full stars.
            if (exactClass == 0.0) {
                CoreHelper.resetSize(viewHolder.mCategoryStarLayout);
            } else {
                CoreHelper.setSize(viewHolder.mCategoryStarLayout, ViewGroup.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelOffset(R.dimen.hotelbooking_star_size));

                int numStars = (int)exactClass;
                boolean hasFraction = (((exactClass%numStars) > 0.0));
                Bitmap starFullBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star_full_18);

                // All slots are cleared first because holders are recycled and may still show
                // stars from another hotel.
                for (int i = 0; i < HotelViewHolder.MAX_STARS; i++) {
                    viewHolder.mCategoryStar[i].setImageBitmap(null);
                }

                for (int i = 0; i < numStars && i < HotelViewHolder.MAX_STARS; i++) {
                    viewHolder.mCategoryStar[i].setImageBitmap(starFullBitmap);
                    setProperties(viewHolder.mCategoryStar[i], viewHolder);
                }

                if (hasFraction && numStars < HotelViewHolder.MAX_STARS) {
                    Bitmap starHalfBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star_half_18);
                    viewHolder.mCategoryStar[numStars].setImageBitmap(starHalfBitmap);
                    setProperties(viewHolder.mCategoryStar[numStars], viewHolder);
                }
            }

            setAvailableRoomsLabel(viewHolder, itemData);
            setNightsLabel(viewHolder);
            setPriceLabel(viewHolder, itemData.getMinTotalPrice());
        }

        private void bindRoomData(final RoomViewHolder viewHolder, final HotelBookingRoomItemData itemData) {
            // A single-room booking uses one row height and a multiple-room booking another,
            // matching whether the count controls are shown.
            int itemHeight = getResources().getDimensionPixelSize((mParentFragment.getHotelBookingSelectorData().getRooms() == 1)? R.dimen.hotelbooking_vertical_layout_size: R.dimen.hotelbooking_multiplerooms_vertical_layout_size);
            CoreHelper.setSize(viewHolder.mItemLayout, ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);

            setProperties(viewHolder.mCategoryLayout, viewHolder);

            setText(viewHolder.mItemLabelCtl, viewHolder, itemData.getLabel());
            setText(viewHolder.mLabelMaxGuestsCtl, viewHolder, getString(R.string.max_guests));
            setText(viewHolder.mMaxGuestsCtl, viewHolder, Integer.toString(itemData.getMaxPersons()));

            // Joins the labels of the flags that are true, separated by commas; null flags count
            // as false. Breakfast and smoking, for example, give the two labels with ", " between
            // them. The view is collapsed when no flag is true.
            String options = "";
            if (itemData.isBreakfastIncluded() != null && itemData.isBreakfastIncluded()) {
                options += getString(R.string.label_breakfast_included);
            }

            if (itemData.isDepositRequired() != null && itemData.isDepositRequired()) {
                if (!options.isEmpty()) {
                    options += ", ";
                }

                options += getString(R.string.label_deposit_required);
            }

            if (itemData.isDepositRefundable() != null && itemData.isDepositRefundable()) {
                if (!options.isEmpty()) {
                    options += ", ";
                }

                options += getString(R.string.label_deposit_refundable);
            }

            if (itemData.isSmokingAllowed() != null && itemData.isSmokingAllowed()) {
                if (!options.isEmpty()) {
                    options += ", ";
                }

                options += getString(R.string.label_smoking_allowed);
            }

            if (options.isEmpty()) {
                CoreHelper.resetSize(viewHolder.mCategoryOptionsCtl);
            } else {
                setText(viewHolder.mCategoryOptionsCtl, viewHolder, options);
            }

            if (itemData.getRoomFacilityTypeNameList().isEmpty()) {
                CoreHelper.resetSize(viewHolder.mRoomFacilitiesCtl);
            } else {
                String roomFacilities = "";

                for (String facility: itemData.getRoomFacilityTypeNameList()) {
                    if (!roomFacilities.isEmpty()) {
                        roomFacilities += ", ";
                    }

                    roomFacilities += facility;
                }

                setText(viewHolder.mRoomFacilitiesCtl, viewHolder, roomFacilities);
            }

            setNightsLabel(viewHolder);

            ServiceHotelBookingContainerFragment.HotelPageData hotelPageData = (ServiceHotelBookingContainerFragment.HotelPageData)(mParentFragment.getPageDataItem(mPageId - 1));
            // The availability label comes from the hotel chosen on the previous page, not from
            // the room item.
            setAvailableRoomsLabel(viewHolder, hotelPageData.getCurrentData());

            // The first price entry is shown as the row price. setRoomsPriceLabel reads entry n-1
            // for n selected rooms.
            setPriceLabel(viewHolder, itemData.getPriceList().get(0));

            if (mParentFragment.getHotelBookingSelectorData().getRooms() == 1) {
                viewHolder.mCategoryMinusRoomsCtl.setVisibility(View.GONE);
                viewHolder.mCategoryPlusRoomsCtl.setVisibility(View.GONE);
                viewHolder.mCategoryRoomsPriceCtl.setVisibility(View.GONE);
            } else {
                viewHolder.mCategoryMinusRoomsCtl.setVisibility(View.VISIBLE);
                viewHolder.mCategoryPlusRoomsCtl.setVisibility(View.VISIBLE);
                viewHolder.mCategoryRoomsPriceCtl.setVisibility(View.VISIBLE);


                // Touch listeners let subscriber mode swallow these taps just like the other item
                // views.
                viewHolder.mCategoryMinusRoomsCtl.setOnTouchListener(ServiceHotelBookingFragment.this);
                viewHolder.mCategoryPlusRoomsCtl.setOnTouchListener(ServiceHotelBookingFragment.this);
                viewHolder.mCategoryRoomsPriceCtl.setOnTouchListener(ServiceHotelBookingFragment.this);

                viewHolder.mCategoryMinusRoomsCtl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Minus stops at 0 and plus stops at the price list size, because a count
                        // n reads price n-1. After a change the label and reservation URL update,
                        // and a publisher reports the change.
                        int roomsSelected = itemData.getSelectedRoomsCount();
                        if (roomsSelected > 0) {
                            itemData.setSelectedRoomsCount(--roomsSelected);
                            setRoomsPriceLabel(viewHolder, itemData);
                            setReservationUrl();

                            if (mParentFragment.isInPublisherMode()) {
                                mParentFragment.setUISelectedIndexAsync(mPageId);
                            }
                        }
                    }
                });

                viewHolder.mCategoryPlusRoomsCtl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int roomsSelected = itemData.getSelectedRoomsCount();
                        if (roomsSelected < itemData.getPriceList().size()) {
                            itemData.setSelectedRoomsCount(++roomsSelected);
                            setRoomsPriceLabel(viewHolder, itemData);
                            setReservationUrl();

                            if (mParentFragment.isInPublisherMode()) {
                                mParentFragment.setUISelectedIndexAsync(mPageId);
                            }
                        }
                    }
                });

                setRoomsPriceLabel(viewHolder, itemData);
            }
        }

        /**
         * A count of 0 shows the add-rooms text; a count of n shows "n (price)" using price n-1.
         * For example, 2 rooms with prices [100, 190] show "2 (" + label of 190 + ")".
         */
        private void setRoomsPriceLabel(RoomViewHolder viewHolder, HotelBookingRoomItemData itemData) {
            int roomsSelected = itemData.getSelectedRoomsCount();
            if (roomsSelected == 0) {
                viewHolder.mCategoryRoomsPriceCtl.setText(getString(R.string.label_add_rooms));
            } else {
                double price = itemData.getPriceList().get(roomsSelected - 1);
                String priceStr = Integer.toString(roomsSelected) + " (" + HotelBookingHelper.getPriceLabel(price, mParentFragment.getHotelBookingSelectorData()) + ")";
                viewHolder.mCategoryRoomsPriceCtl.setText(priceStr);
            }
        }

        /**
         * Placeholder state: unselected, "please wait" label, no image, and handlers and tags
         * removed. A tap on an unloaded row does nothing, because onClick requires a tag.
         */
        private void resetData(ViewHolder viewHolder) {
            viewHolder.setSelection(false);

            resetProperties(viewHolder.mCategoryLayout);

            viewHolder.mItemLabelCtl.setText(R.string.status_please_wait);
            resetProperties(viewHolder.mItemLabelCtl);

            viewHolder.mItemImageCtl.setImageBitmap(null);
            resetProperties(viewHolder.mItemImageCtl);

            resetControl(viewHolder.mAvailableRooms);
            resetControl(viewHolder.mNightsLabel);
            resetControl(viewHolder.mPriceLabelCtl);

            if (mPageId == ServiceHotelBookingContainerFragment.PAGE_ID_HOTEL_OPTIONS) {
                resetData((HotelViewHolder)viewHolder);
            } else {
                resetData((RoomViewHolder)viewHolder);
            }
        }

        private void resetData(HotelViewHolder viewHolder) {
            resetControl(viewHolder.mCategoryStarLayout);
        }

        private void resetData(RoomViewHolder viewHolder) {
            resetControl(viewHolder.mLabelMaxGuestsCtl);
            resetControl(viewHolder.mMaxGuestsCtl);
            resetControl(viewHolder.mRoomFacilitiesCtl);
        }

        private void setNightsLabel(ViewHolder viewHolder) {
            HotelBookingHelper.setNightsLabel(getActivity(), viewHolder.mNightsLabel, mParentFragment.getHotelBookingSelectorData());
            setProperties(viewHolder.mNightsLabel, viewHolder);
        }

        private void setAvailableRoomsLabel(ViewHolder viewHolder, HotelBookingHotelItemData itemData) {
            HotelBookingHelper.setAvailableRoomsLabel(getActivity(), viewHolder.mAvailableRooms, 0, itemData);
            setProperties(viewHolder.mAvailableRooms, viewHolder);
        }

        private void setPriceLabel(ViewHolder viewHolder, double priceValue) {
            String price = HotelBookingHelper.getPriceLabel(priceValue, mParentFragment.getHotelBookingSelectorData());
            setText(viewHolder.mPriceLabelCtl, viewHolder, price);
        }

        /**
         * Restores wrap-content size, which undoes the resetSize applied while the row was a
         * placeholder.
         */
        private void setText(TextView viewCtl, ViewHolder viewHolder, String text) {
            viewCtl.setText(text);
            setProperties(viewCtl, viewHolder);
            CoreHelper.setSize(viewCtl, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        /**
         * The tag links each subview to its holder; onClick, onLongClick and handleClick read it
         * back.
         */
        private void setProperties(View viewCtl, ViewHolder viewHolder) {
            viewCtl.setOnClickListener(this);
            viewCtl.setOnTouchListener(ServiceHotelBookingFragment.this);
            viewCtl.setTag(viewHolder);
            viewCtl.setOnLongClickListener(this);
        }

        /**
         * Collapses the view with resetSize and strips its handlers; the set methods used during
         * binding restore both.
         */
        private void resetControl(View viewCtl) {
            CoreHelper.resetSize(viewCtl);
            resetProperties(viewCtl);
        }

        private void resetProperties(View viewCtl) {
            viewCtl.setOnClickListener(null);
            viewCtl.setTag(null);
            viewCtl.setOnLongClickListener(null);
            viewCtl.setOnTouchListener(null);
        }
    }

    /**
     * Views shared by hotel and room rows. mCategoryLayout carries the selection background, and
     * mItemLayout is the view passed to getChildPosition in the click handlers.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mItemLayout;
        public RelativeLayout mCategoryLayout;
        public NetworkImageView mItemImageCtl;
        public TextView mItemLabelCtl;
        public TextView mAvailableRooms;
        public TextView mNightsLabel;
        public TextView mPriceLabelCtl;
        /**
         * Last absolute position bound into this holder; -2 until the first bind.
         */
        public int mPosition;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mItemLayout = itemLayoutView.findViewById(R.id.service_hotelbooking_itemdata_layout_id);
            mCategoryLayout = (RelativeLayout)itemLayoutView.findViewById(R.id.service_hotelbooking_category_layout_id);
            mItemImageCtl = (NetworkImageView)itemLayoutView.findViewById(R.id.categoryimage_id);
            mItemLabelCtl = (TextView)itemLayoutView.findViewById(R.id.categorylabel_id);
            mAvailableRooms = (TextView)itemLayoutView.findViewById(R.id.categoryavailablerooms_id);
            mNightsLabel = (TextView)itemLayoutView.findViewById(R.id.category_nightslabel_id);
            mPriceLabelCtl = (TextView)itemLayoutView.findViewById(R.id.category_pricelabel_id);
            mPosition = -2;
        }

        public void setSelection(boolean isSelected) {
            int backgroundColor = (isSelected)? mSelectedBackgroundColor: mUnselectedBackgroundColor;
            mCategoryLayout.setBackgroundColor(backgroundColor);
        }
    }

    public class HotelViewHolder extends ViewHolder {
        /**
         * Number of star slots; bindHotelData caps full stars at this count and adds a half star
         * only below it.
         */
        public static final byte MAX_STARS = 5;

        public LinearLayout mCategoryStarLayout;
        public ImageView[] mCategoryStar;

        /**
         * Maps the five star image views into an array so the binding loops can index them.
         */
        public HotelViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            mCategoryStarLayout = (LinearLayout)itemLayoutView.findViewById(R.id.categorystar_id);
            mCategoryStar = new ImageView[MAX_STARS];
            mCategoryStar[0] = (ImageView)itemLayoutView.findViewById(R.id.categorystar1_id);
            mCategoryStar[1] = (ImageView)itemLayoutView.findViewById(R.id.categorystar2_id);
            mCategoryStar[2] = (ImageView)itemLayoutView.findViewById(R.id.categorystar3_id);
            mCategoryStar[3] = (ImageView)itemLayoutView.findViewById(R.id.categorystar4_id);
            mCategoryStar[4] = (ImageView)itemLayoutView.findViewById(R.id.categorystar5_id);
        }
    }

    /**
     * Room rows add guest count, option and facility texts, and the minus, price and plus controls
     * used for multi-room bookings.
     */
    public class RoomViewHolder extends ViewHolder {
        public TextView mLabelMaxGuestsCtl;
        public TextView mMaxGuestsCtl;
        public TextView mCategoryOptionsCtl;
        public TextView mRoomFacilitiesCtl;
        public ImageView mCategoryMinusRoomsCtl;
        public TextView mCategoryRoomsPriceCtl;
        public ImageView mCategoryPlusRoomsCtl;

        public RoomViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mLabelMaxGuestsCtl = (TextView)itemLayoutView.findViewById(R.id.label_maxguests_id);
            mMaxGuestsCtl = (TextView)itemLayoutView.findViewById(R.id.maxguests_id);
            mCategoryOptionsCtl = (TextView)itemLayoutView.findViewById(R.id.category_options_id);
            mRoomFacilitiesCtl = (TextView)itemLayoutView.findViewById(R.id.room_facilities_id);
            mCategoryMinusRoomsCtl = (ImageView)itemLayoutView.findViewById(R.id.category_minusrooms_id);
            mCategoryRoomsPriceCtl = (TextView)itemLayoutView.findViewById(R.id.category_roomsprice_id);
            mCategoryPlusRoomsCtl = (ImageView)itemLayoutView.findViewById(R.id.category_plusrooms_id);
        }
    }
}
