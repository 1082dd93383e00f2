/*
 * Shows one page of restaurant search results in a RecyclerView. The per-page data lives in the
 * parent container fragment: the item window, its bounds, the selection and any error text.
 * setData runs a full search on a plain thread behind a progress dialog, then builds the adapter
 * and layout manager on the UI thread. When the adapter binds a position outside the loaded
 * window, a ServiceRestaurantWorkerTask fetches that window. A fair lock serialises the fetches
 * and the row click handlers, and mIsFetchingData makes rows show placeholders while a fetch runs.
 * In publisher mode, selections and detail openings are passed on to the parent; in subscriber
 * mode, touches on rows are consumed.
 */
package quarivik.jeeoplus.services.restaurant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.ColorUtils;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.ServiceDataBound;
import quarivik.jeeoplus.services.ServiceNavigationAction;
import quarivik.jeeoplus.services.restaurant.data.RestaurantItemData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/**
 * Serves as one navigable page for the container through ServiceNavigationAction. Its onTouch is
 * installed on every bound row view, next to the adapter's click listeners.
 */
public class ServiceRestaurantFragment extends Fragment implements ServiceNavigationAction, View.OnTouchListener {
    private RecyclerView mRecyclerView;
    private RestaurantDataAdapter mDataAdapter;
    private ServiceRestaurantContainerFragment mParentFragment;
    private ServiceRestaurantWorkerTask mServiceRestaurantWorkerTask;
    /**
     * Key for every getPageDataItem lookup. It is also compared with PAGE_ID_RESTAURANTS to choose
     * between the filter/sort actions and the next action.
     */
    private int mPageId;
    /**
     * Chooses the layout manager in setControls and the item layout in onCreateViewHolder. A value
     * matching none of the four layout constants keeps the horizontal LinearLayoutManager set in
     * onViewCreated.
     */
    private int mLayoutStyle;
    private TextView mStatusCtl;
    /**
     * False from the start of setData or a worker task until that work has reported back to the
     * parent.
     */
    private boolean mIsReady;
    /**
     * Written from the background fetch thread and read on the UI thread by bindData, the
     * selection methods and cancelRestaurantTaskToFinish, hence atomic.
     */
    private AtomicBoolean mIsFetchingData = new AtomicBoolean(false);
    /**
     * Consulted only outside subscriber and restore mode; those two modes always request filtered
     * data.
     */
    private boolean mIsFilteredDataRequired;
    /**
     * Id of the item whose details activity is open, or -2 when there is none. It is set by
     * handleClick and setCurrentSelectionWithProductDetails, read by showDetails, and read and
     * cleared in onActivityResult.
     */
    private int mDetailsId = -2;
    /**
     * Both colours are computed in setControls before the adapter exists, so
     * ViewHolder.setSelection always finds them set.
     */
    private int mSelectedBackgroundColor;
    private int mUnselectedBackgroundColor;
    private boolean mIsDarkTheme;
    private boolean mIsChatScenario;
    /**
     * Span count for the two grid layout styles, derived from the screen width in
     * setGridLayoutColumns.
     */
    private int mGridLayoutColumns;

    /**
     * Fair lock held for a whole fetch, by the setData thread or a worker task. Click handlers use
     * tryLock, so a tap during a fetch returns at once instead of blocking the UI thread.
     */
    private ReentrantLock mLock = new ReentrantLock(true);
    private Condition mDataAvailableCondition = mLock.newCondition();


    /**
     * The values are written straight into the fields; the arguments bundle stays empty. The dark
     * theme flag is read once here, at creation.
     */
    public static ServiceRestaurantFragment newInstance(ServiceRestaurantContainerFragment parentFragment, int pageId, int layoutStyle, boolean isChatScenario) {
        final Bundle arguments = new Bundle();
        final ServiceRestaurantFragment fragment = new ServiceRestaurantFragment();
        fragment.mParentFragment = parentFragment;
        fragment.mPageId = pageId;
        fragment.mLayoutStyle = layoutStyle;
        fragment.mIsChatScenario = isChatScenario;
        fragment.mIsDarkTheme = JeeOPlusPreferences.isDarkTheme();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With saved state no view is returned, so the framework skips onViewCreated and the
        // initial setData(true) for that instance.
        if (savedInstanceState != null) {
            return null;
        }

        return inflater.inflate(R.layout.service_restaurant_page, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Computed before any setData, because setControls may build a grid with this span count.
        setGridLayoutColumns();
        mRecyclerView = (RecyclerView) view.findViewById(R.id.service_restaurant_recyclerview_id);
        // Gives the list a layout manager before the first fetch completes; setControls may
        // replace it later.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mStatusCtl = (TextView) view.findViewById(R.id.service_status_id);
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.service_photos_pagelayout_id);
        // The page layout takes its frame parameters from the parent, so all pages share one size.
        relativeLayout.setLayoutParams(mParentFragment.getFrameLayoutParams());
        // Passing true forces a fetch even when the parent already holds data for this page.
        setData(true);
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
    public boolean onTouch(View v, MotionEvent e) {
        if (mParentFragment.isInSubscriberMode()) {
            mParentFragment.animateSharingControl(1);
        }

        return mParentFragment.isInSubscriberMode();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Only the request code used by showDetails is handled here.
        switch (requestCode) {
            // returned from the restaurant details activity
            case JeeOPlusConstants.RESULT_SERVICE_DETAILACTIVITY_DISMISS:
                // The id is copied before the field is cleared, so the details that were just
                // closed can still be reported or reopened below.
                int detailsId = mDetailsId;
                mDetailsId = -2;
                // A publisher tells the parent that the details for this id are no longer showing.
                if (mParentFragment != null && mParentFragment.isInPublisherMode()) {
                    mParentFragment.setUIProductDetailsIdAsync(mPageId, detailsId, false);
                }

                if (mParentFragment != null && mParentFragment.isInSubscriberMode() && returnedIntent != null) {
                    boolean isSubscriberCloseActivityOnResume = returnedIntent.getBooleanExtra(JeeOPlusConstants.INTENT_SERVICE_DETAILACTIVITY_DISMISS, false);
                    // A subscriber whose details activity was flagged to close on resume reopens
                    // the same item. The page's current bounds are passed back, so no new window
                    // is requested unless the item lies outside them.
                    if (isSubscriberCloseActivityOnResume && detailsId != -2) {
                        ServiceDataBound dataBound = mParentFragment.getPageDataItem(mPageId).mDataBound;
                        setCurrentSelectionWithProductDetails(dataBound.mCount, dataBound.mStartId, dataBound.mEndId, detailsId, detailsId, true);
                    }
                }
                break;
        }
    }

    @Override
    public void resetData() {
        // Cancelling first means a pending worker's completion finds mRecyclerView null through
        // isUIResetted and only signals the parent.
        cancelRestaurantTaskToFinish();
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }

        if (mDataAdapter != null) {
            // The adapter reset clears the highlighted row and, outside subscriber mode, the
            // stored selection id.
            mDataAdapter.reset();
            mDataAdapter = null;
        }
    }

    @Override
    public void setData() {
        // Without forcing a refresh, setData may reuse the data the parent already holds.
        setData(false);
    }

    @Override
    public boolean validateData() {
        return true;
    }

    @Override
    public boolean isRefreshAvailable() {
        // A refresh is offered only when the last fetch left an error or no items.
        ServiceRestaurantContainerFragment.RestaurantPageData pageData = mParentFragment.getPageDataItem(mPageId);
        return pageData.hasErrorDescription() || pageData.isEmptyData();
    }

    @Override
    public void updateData() {
        setData(true);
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
        ServiceRestaurantContainerFragment.RestaurantPageData pageData = mParentFragment.getPageDataItem(mPageId);
        // Next belongs to pages other than the restaurants page, while filter and sort below
        // belong only to the restaurants page. All three require loaded, error-free data.
        return mPageId != ServiceRestaurantContainerFragment.PAGE_ID_RESTAURANTS && !pageData.isEmptyData() && !pageData.hasErrorDescription();
    }

    @Override
    public boolean isFilterAvailable() {
        ServiceRestaurantContainerFragment.RestaurantPageData pageData = mParentFragment.getPageDataItem(mPageId);
        return mPageId == ServiceRestaurantContainerFragment.PAGE_ID_RESTAURANTS && !pageData.isEmptyData() && !pageData.hasErrorDescription();
    }

    @Override
    public boolean isSortAvailable() {
        ServiceRestaurantContainerFragment.RestaurantPageData pageData = mParentFragment.getPageDataItem(mPageId);
        return mPageId == ServiceRestaurantContainerFragment.PAGE_ID_RESTAURANTS && !pageData.isEmptyData() && !pageData.hasErrorDescription();
    }

    @Override
    public void filterData() {
        // Filter and sort both refetch. The progress text is chosen from pageData.mAction in
        // setData.
        setData(true);
    }

    @Override
    public void sortData() {
        setData(true);
    }

    /**
     * Read by the next fetch, so it must be set before filterData or sortData to change that
     * request.
     */
    public void setFilteredDataRequired(boolean isFilter) {
        mIsFilteredDataRequired = isFilter;
    }

    public int getDetailsWindowId() {
        return mDetailsId;
    }

    /**
     * Applies a selection, and optionally a details window, pushed from elsewhere. While the
     * details activity is paused, only the ids are stored. Otherwise, if the item lies outside the
     * loaded window or a fetch is running, a worker loads the given bounds and opens the details
     * itself; when the item is already loaded, the list scrolls to it at once. The parent is
     * signalled here except when a worker was started.
     */
    public void setCurrentSelectionWithProductDetails(int count, int startId, int endId, int selectedId, int detailsId, boolean isVisible) {
        // A paused details activity is flagged to close when it resumes; a running one is closed
        // now.
        if (RestaurantDetailActivity.getInstance() != null) {
            if (RestaurantDetailActivity.getInstance().isPaused()) {
                RestaurantDetailActivity.getInstance().setSubscriberCloseActivityOnResume();
            } else {
                RestaurantDetailActivity.getInstance().close();
            }
        }

        ServiceRestaurantContainerFragment.RestaurantPageData pageData = mParentFragment.getPageDataItem(mPageId);

        if (mRecyclerView != null && mDataAdapter != null) {
            pageData.mSelectedId = selectedId;
            int detailsIndex = pageData.getIndex(detailsId);
            // With isVisible false the id becomes -2, so the worker started below only scrolls and
            // opens no details.
            mDetailsId = !isVisible ? -2 : detailsId;
            if (RestaurantDetailActivity.getInstance() == null || !RestaurantDetailActivity.getInstance().isPaused()) {
                // Example: with bounds 20..39 and the item at index 45, the window does not cover
                // it, so the bounds passed in are fetched instead.
                if (mIsFetchingData.get() || detailsIndex < pageData.mDataBound.mStartId || detailsIndex > pageData.mDataBound.mEndId) {
                    cancelRestaurantTaskToFinish();

                    pageData.setDataBoundToFetchData(startId, endId, count);
                    mServiceRestaurantWorkerTask = new ServiceRestaurantWorkerTask(mDetailsId, true);

                    mServiceRestaurantWorkerTask.execute();
                    // Returning skips setDataAvailable; the worker's onPostExecute or onCancelled
                    // calls it instead.
                    return;
                }

                mDataAdapter.notifyDataSetChanged();

                mRecyclerView.scrollToPosition(detailsIndex);

                if (isVisible) {
                    RestaurantItemData itemData = mDataAdapter.getItemDataAtPosition(detailsIndex);
                    showDetails(itemData);
                }
            }
        }
        mParentFragment.setDataAvailable();
    }

    /**
     * Same flow as above without a details window. The worker gets -2 and scroll=true, so after
     * loading it scrolls to the selected index.
     */
    public void setCurrentSelection(int count, int startId, int endId, int selectedId) {
        ServiceRestaurantContainerFragment.RestaurantPageData pageData = mParentFragment.getPageDataItem(mPageId);

        if (mRecyclerView != null && mDataAdapter != null) {
            pageData.mSelectedId = selectedId;
            int selectedIndex = pageData.getSelectedIndex();
            if (mIsFetchingData.get() || selectedIndex < pageData.mDataBound.mStartId || selectedIndex > pageData.mDataBound.mEndId) {
                cancelRestaurantTaskToFinish();

                pageData.setDataBoundToFetchData(startId, endId, count);
                mServiceRestaurantWorkerTask = new ServiceRestaurantWorkerTask(-2, true);

                mServiceRestaurantWorkerTask.execute();
                return;
            }

            mDataAdapter.notifyDataSetChanged();

            mRecyclerView.scrollToPosition(selectedIndex);
        }
        mParentFragment.setDataAvailable();
    }

    /**
     * Null or empty text shows the list; any other text replaces the list with the status label.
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
     * Builds a new adapter on each call, so any row highlighted by the previous adapter is
     * dropped. There are three outcomes: the stored error, an "unavailable" message for an empty
     * page, or the list laid out per mLayoutStyle and scrolled to the selection.
     */
    private void setControls() {
        setBackgroundColors();

        ServiceRestaurantContainerFragment.RestaurantPageData pageData = mParentFragment.getPageDataItem(mPageId);

        mDataAdapter = new RestaurantDataAdapter();
        mRecyclerView.setAdapter(mDataAdapter);

        if (pageData.hasErrorDescription()) {
            // Clearing the action data keeps the parent from acting on an item from an earlier
            // result.
            mParentFragment.setActionData(null);
            showErrorDescription(pageData.mErrorDescription);
            disableServiceActionControl();
        } else if (pageData.isEmptyData()) {
            mParentFragment.setActionData(null);
            // The message is stored in the page data, so isRefreshAvailable and isNextAvailable
            // see this page like a failed one.
            pageData.mErrorDescription = getString(R.string.error_data_unavailable);
            showErrorDescription(pageData.mErrorDescription);
            disableServiceActionControl();
        } else {
            // A successful page drops any error text left from an earlier attempt.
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

            if (layoutManager != null) {
                mRecyclerView.setLayoutManager(layoutManager);
                mRecyclerView.setVerticalScrollBarEnabled(true);
            }

            mStatusCtl.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mDataAdapter.notifyDataSetChanged();
            mRecyclerView.scrollToPosition(pageData.getSelectedIndex());
        }
    }

    private void setServiceActionControl() {
        ServiceRestaurantContainerFragment.RestaurantPageData pageData = mParentFragment.getPageDataItem(mPageId);
        // The second and third flags mirror isNextAvailable and isFilterAvailable without the
        // error check. The first depends only on the page id being positive.
        mParentFragment.setServiceActionControl(mPageId > 0,
                (mPageId != ServiceRestaurantContainerFragment.PAGE_ID_RESTAURANTS) && !pageData.isEmptyData(),
                (mPageId == ServiceRestaurantContainerFragment.PAGE_ID_RESTAURANTS) && !pageData.isEmptyData(),
                getString(R.string.select_restaurant));
    }

    private void disableServiceActionControl() {
        // Same call with both actions off and no label, used when the page shows an error or no
        // items.
        mParentFragment.setServiceActionControl(mPageId > 0, false, false, "");
    }

    private void showDetails(RestaurantItemData itemData) {
        // The metric codes are passed through as given.
        CoreHelper.logMetrics(29, 0);
        Intent intent = new Intent(getActivity(), RestaurantDetailActivity.class);
        intent.putExtra(JeeOPlusConstants.PARAM_DETAIL_INFO, itemData);
        intent.putExtra(JeeOPlusConstants.INTENT_REGION, mParentFragment.getRestaurantSelectorData().getRegion());
        intent.putExtra(JeeOPlusConstants.PARAM_RESTAURANT_ESTABLISHMENT, mParentFragment.getRestaurantSelectorData().getGoingForName());
        intent.putExtra(JeeOPlusConstants.PARAM_ISSUBSCRIBER, mParentFragment.isInSubscriberMode());
        intent.putExtra(JeeOPlusConstants.PARAM_FROM, mParentFragment.getSharingDisplayName());
        // This request code is the one onActivityResult matches. The intent carries the item plus
        // region, establishment name, mode and sharing name taken from the parent.
        startActivityForResult(intent, JeeOPlusConstants.RESULT_SERVICE_DETAILACTIVITY_DISMISS);
        if (mParentFragment.isInPublisherMode()) {
            // mDetailsId must already hold the item's id; handleClick and
            // setCurrentSelectionWithProductDetails set it before reaching here.
            mParentFragment.setUIProductDetailsIdAsync(mPageId, mDetailsId, true);
        }
    }

    /**
     * Acts only while a fetch is flagged. cancel(true) may interrupt a worker thread that is
     * running, and a worker still waiting for the lock skips its fetch through the isCancelled
     * check. The plain thread started by setData is not affected.
     */
    private void cancelRestaurantTaskToFinish() {
        if (mIsFetchingData.get() && mServiceRestaurantWorkerTask != null) {
            mServiceRestaurantWorkerTask.cancelPotentialWork();
        }
    }

    private boolean isUIResetted() {
        // resetData nulls mRecyclerView, so asynchronous completions use this to skip UI work on a
        // torn-down page.
        return mRecyclerView == null;
    }

    /**
     * Decides between reusing the parent's data and fetching. A subscriber reuses only a stored
     * error, and otherwise always fetches. Other modes reuse error-free, non-empty data unless a
     * refresh is forced. A fetch shows a wait label and a progress dialog, runs on a background
     * thread, and finishes on the UI thread.
     */
    private void setData(boolean isRefreshRequired) {
        mIsReady = false;
        ServiceRestaurantContainerFragment.RestaurantPageData pageData = mParentFragment.getPageDataItem(mPageId);
        if (mParentFragment.isInSubscriberMode()) {
            if (!isRefreshRequired && pageData.hasErrorDescription()) {
                setControls();
                setServiceActionControl();
                mParentFragment.setDataAvailable();
                mIsReady = true;
                return;
            }
        } else if (!isRefreshRequired && !pageData.hasErrorDescription() && !pageData.isEmptyData()) {
            setServiceActionControl();
            if (!mParentFragment.isInRestoreMode() && mParentFragment.isInPublisherMode()) {
                // Outside restore mode a publisher also sends its current state to the parent.
                mParentFragment.setCurrentStateAsync();
            }
            mParentFragment.setDataAvailable();
            mIsReady = true;
            return;
        }

        // The list stays hidden behind the wait label until setControls runs.
        mStatusCtl.setVisibility(View.VISIBLE);
        mStatusCtl.setText(R.string.status_please_wait);
        mRecyclerView.setVisibility(View.GONE);

        int resId = R.string.searching;
        // Actions other than sorting and filtering keep the "searching" text.
        switch (pageData.mAction) {
            case SORTING:
                resId = R.string.sorting;
                break;
            case FILTERING:
                resId = R.string.filtering;
                break;
        }

        // In subscriber and restore mode the page data is passed to the fetch unchanged.
        resetPageDataToFetch();
        final ProgressDialog progressDialog = mParentFragment.getProgressDialog();
        progressDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(getString((resId)), true));
        progressDialog.show();

        final Thread thread = new Thread() {
            @Override
            public void run() {
                // Blocks on mLock, so it waits for any worker task that is mid-fetch.
                fetchRestaurantDataThreadHandler();
                final Activity activity = getActivity();
                // If the fragment lost its activity or view, no UI is touched; the parent is still
                // signalled and the dialog dismissed.
                if (activity == null || getView() == null) {
                    mParentFragment.setDataAvailable();
                    mIsReady = true;
                    progressDialog.dismiss();
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips rebuilding the controls when resetData ran while the fetch was in
                        // progress.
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
            }
        };

        thread.start();
    }

    private void resetPageDataToFetch() {
        if (!mParentFragment.isInSubscriberMode() && !mParentFragment.isInRestoreMode()) {
            ServiceRestaurantContainerFragment.RestaurantPageData pageData = mParentFragment.getPageDataItem(mPageId);
            pageData.resetPageDataToFetch();
        }
    }

    /**
     * Runs on the setData thread while holding the lock. Only the restaurants page issues a
     * search. On success the first result becomes the selection. A no-data status falls back to
     * the previous results when there are any, and any other failure stores a message through
     * setErrorState.
     */
    private void fetchRestaurantDataThreadHandler() {
        try {
            mLock.lock();
            mIsFetchingData.set(true);

            ServiceRestaurantContainerFragment.RestaurantPageData pageData = mParentFragment.getPageDataItem(mPageId);
            RestaurantSelectorData selectorData = mParentFragment.getRestaurantSelectorData();
            if (mPageId == ServiceRestaurantContainerFragment.PAGE_ID_RESTAURANTS) {
                if (!mParentFragment.isInSubscriberMode() && !mParentFragment.isInRestoreMode() && !mIsFilteredDataRequired) {
                    // The selector's filters are cleared unless a filtered result was asked for or
                    // the mode (subscriber or restore) replays existing filters.
                    selectorData.clearFilterData();
                }

                boolean isFilteredDataRequired = (mParentFragment.isInSubscriberMode() || mParentFragment.isInRestoreMode()) ? true : mIsFilteredDataRequired;
                byte statusCode = ServiceRestaurant.getInstance().getRestaurantSearchListData(selectorData.getRegion(), selectorData,
                        isFilteredDataRequired, pageData.mItemsData, pageData.mDataBound);
                if (statusCode == JeeOPlusConstants.SUCCESSFULLY_RETRIEVE_DATA) {
                    pageData.mSelectedId = pageData.mItemsData.get(0).getId();
                } else {
                    // status 3 falls back to the previously loaded data when there is any
                    if (statusCode == JeeOPlusConstants.ERROR_NO_DATA && !pageData.isEmptyLastData()) {
                        pageData.restoreData();
                    } else {
                        setErrorState(pageData, statusCode);
                    }
                }
            }
            // The flag is cleared before the lock is released, so a click that wins tryLock never
            // sees a fetch flagged.
            mIsFetchingData.set(false);
        } finally {
            mLock.unlock();
        }
    }

    private void setGridLayoutColumns() {
        // Width is taken from the real display metrics when available (API 17 and up), and from
        // getMetrics on older versions.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(realMetrics);
        } else {
            display.getMetrics(realMetrics);
        }
        int size = getResources().getDimensionPixelSize(R.dimen.shopping_gridlayout_size);
        // Integer division drops the remainder: 1080 px wide with a 300 px cell gives 3 columns.
        mGridLayoutColumns = realMetrics.widthPixels / size;
    }

    /**
     * Selected rows use a fixed dark panel colour only for a dark theme outside chat; otherwise
     * they use the theme's selection attribute. Unselected rows are light in chat or a light
     * theme, and color_black2 in a dark theme outside chat.
     */
    private void setBackgroundColors() {
        if (!mIsChatScenario && mIsDarkTheme) {
            mSelectedBackgroundColor = getResources().getColor(R.color.panel_medium_background_selection_color_black);
        } else {
            mSelectedBackgroundColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getActivity(), R.attr.colorSelectionBackground));
        }

        int resId;
        if (mIsChatScenario) {
            resId = android.R.color.background_light;
        } else if (mIsDarkTheme) {
            resId = R.color.color_black2;
        } else {
            resId = android.R.color.background_light;
        }

        mUnselectedBackgroundColor = getResources().getColor(resId);
    }

    /**
     * Only a status other than success, with a message found for it, overwrites the description.
     * Without an activity, or without a message, the previous text stays.
     */
    private void setErrorState(ServiceRestaurantContainerFragment.RestaurantPageData pageData, byte statusCode) {
        if (statusCode != JeeOPlusConstants.SUCCESSFULLY_RETRIEVE_DATA && getActivity() != null) {
            String resultError = JeeOPlusHelper.getErrorString(getActivity(), statusCode);
            if (resultError != null) {
                pageData.mErrorDescription = resultError;
            }
        }
    }

    /**
     * Worker-side fetch of whatever bounds the page data currently holds, for any page id, without
     * changing the selection. Returns false when the parent has no page data or the page ends up
     * empty, even after falling back to the previous results.
     */
    private boolean fetchPageData() {
        boolean hasData = true;
        ServiceRestaurantContainerFragment.RestaurantPageData pageData = mParentFragment.getPageDataItem(mPageId);
        if (pageData != null) {
            boolean isFilteredDataRequired = (mParentFragment.isInSubscriberMode() || mParentFragment.isInRestoreMode()) ? true : mIsFilteredDataRequired;
            RestaurantSelectorData selectorData = mParentFragment.getRestaurantSelectorData();
            byte statusCode = ServiceRestaurant.getInstance().getRestaurantSearchListData(selectorData.getRegion(), selectorData,
                    isFilteredDataRequired, pageData.mItemsData, pageData.mDataBound);
            if (statusCode == JeeOPlusConstants.ERROR_NO_DATA && !pageData.isEmptyLastData()) {
                pageData.restoreData();
            } else {
                setErrorState(pageData, statusCode);
            }

            if (pageData.isEmptyData()) {
                hasData = false;
            }
        } else {
            hasData = false;
        }
        return hasData;
    }

    /**
     * Non-static inner class so it can read the fragment's theme flag, colours and resources.
     * mPosition stays -2 until a row is bound with data.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        public View mItemLayout;
        public RelativeLayout mCategoryLayout;
        public NetworkImageView mItemImageCtl;
        public TextView mItemLabelCtl;
        public TextView mRatingCtl;
        public TextView mRatingTextCtl;
        public ImageView mRatingVotesImageCtl;
        public TextView mRatingVotesCtl;
        public TextView mPriceCtl;
        public ImageView mTimingsImageCtl;
        public TextView mTimingsCtl;
        public ImageView mCuisineImageCtl;
        public TextView mCuisineCtl;
        public ImageView mDistanceImageCtl;
        public TextView mDistanceCtl;
        public int mPosition;
        private int mTextColor;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mItemLayout = itemLayoutView.findViewById(R.id.service_restaurant_itemdata_layout_id);
            mCategoryLayout = (RelativeLayout) itemLayoutView.findViewById(R.id.service_restaurant_category_layout_id);
            mItemImageCtl = (NetworkImageView) itemLayoutView.findViewById(R.id.categoryimage_id);
            mItemLabelCtl = (TextView) itemLayoutView.findViewById(R.id.categorylabel_id);
            mRatingCtl = (TextView) itemLayoutView.findViewById(R.id.category_rating_id);
            mRatingTextCtl = (TextView) itemLayoutView.findViewById(R.id.category_ratingtext_id);
            mRatingVotesImageCtl = (ImageView) itemLayoutView.findViewById(R.id.category_ratingvotesimage_id);
            mRatingVotesCtl = (TextView) itemLayoutView.findViewById(R.id.category_ratingvotes_id);
            mPriceCtl = (TextView) itemLayoutView.findViewById(R.id.category_pricelabel_id);
            mTimingsImageCtl = (ImageView) itemLayoutView.findViewById(R.id.category_timingsimage_id);
            mTimingsCtl = (TextView) itemLayoutView.findViewById(R.id.category_timings_id);
            mCuisineImageCtl = (ImageView) itemLayoutView.findViewById(R.id.category_cuisinesimage_id);
            mCuisineCtl = (TextView) itemLayoutView.findViewById(R.id.category_cuisines_id);
            mDistanceImageCtl = (ImageView) itemLayoutView.findViewById(R.id.category_distanceimage_id);
            mDistanceCtl = (TextView) itemLayoutView.findViewById(R.id.category_distance_id);
            mPosition = -2;
            // In the dark theme four secondary text fields get a light grey colour once at
            // creation; binding does not change it.
            if (mIsDarkTheme) {
                mTextColor = getResources().getColor(R.color.color_lightgrey);
                mRatingVotesCtl.setTextColor(mTextColor);
                mTimingsCtl.setTextColor(mTextColor);
                mCuisineCtl.setTextColor(mTextColor);
                mDistanceCtl.setTextColor(mTextColor);
            }
        }

        /**
         * Only the category layout's background changes, between the two colours from
         * setBackgroundColors.
         */
        public void setSelection(boolean isSelected) {
            int backgroundColor = isSelected ? mSelectedBackgroundColor : mUnselectedBackgroundColor;
            mCategoryLayout.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Reports the total result count but holds only the window mStartId..mEndId. Binding outside
     * that window shows a placeholder and starts a worker for it. The adapter is also the click
     * and long-click listener, installed per view by setProperties with the ViewHolder as tag.
     */
    private class RestaurantDataAdapter extends RecyclerView.Adapter<ViewHolder>
            implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Row currently drawn as selected, so the next click or reset can clear its highlight.
         */
        private ServiceRestaurantFragment.ViewHolder mSelectionViewHolder;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemLayoutView;
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Only LAYOUT_HORIZONTAL uses the horizontal item layout; the vertical and both grid
            // styles use the vertical one.
            boolean isHorizontal = (mLayoutStyle == JeeOPlusConstants.LAYOUT_HORIZONTAL) ? true : false;
            itemLayoutView = inflater.inflate((isHorizontal) ? R.layout.service_restaurant_recycler_item : R.layout.service_restaurant_recycler_item_vertical, parent, false);
            return new ViewHolder(itemLayoutView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            ServiceRestaurantContainerFragment.RestaurantPageData pageData = mParentFragment.getPageDataItem(mPageId);
            if (!pageData.mDataBound.isEmpty() && pageData.mDataBound.mStartId <= position && position <= pageData.mDataBound.mEndId) {
                bindData(viewHolder, position);
            } else {
                // Example: with bounds 20..39 and position 60 being bound, the row shows "please
                // wait", any running worker is cancelled, and a new window around 60 is requested.
                // So the most recent scroll position wins.
                resetData(viewHolder);
                cancelRestaurantTaskToFinish();

                pageData.setDataBoundToFetchData(position);
                mServiceRestaurantWorkerTask = new ServiceRestaurantWorkerTask();
                mServiceRestaurantWorkerTask.execute();
            }
        }

        @Override
        public int getItemCount() {
            // The total count lets the list scroll past the loaded window, which is what triggers
            // the fetches above.
            return mParentFragment.getPageDataItem(mPageId).mDataBound.mCount;
        }

        @Override
        public void onClick(View v) {
            if (v.getTag() != null && mLock.tryLock()) {
                try {
                    // Ignored while a fetch holds the lock, so the row's item is never read while
                    // the list is being refilled.
                    ViewHolder viewHolder = (ViewHolder)v.getTag();
                    // Position is taken from the row's item layout rather than mPosition, so it
                    // reflects the current adapter state.
                    int detailsIndex = mRecyclerView.getChildPosition(viewHolder.mItemLayout);
                    // A row no longer tied to an adapter position is ignored.
                    if (detailsIndex == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // handleClick must run first: it sets mDetailsId, which showDetails reads.
                    handleClick(v);
                    RestaurantItemData itemData = getItemDataAtPosition(detailsIndex);
                    showDetails(itemData);
                } finally {
                    mLock.unlock();
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Ignored while a fetch holds the lock, as in onClick.
            if (v.getTag() == null || !mLock.tryLock()) {
                return false;
            }

            try {
                ServiceRestaurantFragment.ViewHolder viewHolder = (ServiceRestaurantFragment.ViewHolder)v.getTag();
                // Same sequence as onClick; returning true marks the long click as handled.
                int detailsIndex = mRecyclerView.getChildPosition(viewHolder.mItemLayout);
                if (detailsIndex == RecyclerView.NO_POSITION) {
                    return false;
                }
                handleClick(v);
                RestaurantItemData itemData = getItemDataAtPosition(detailsIndex);
                showDetails(itemData);
            } finally {
                mLock.unlock();
            }

            return true;
        }

        public void reset() {
            // A subscriber keeps its selection id, since the selection there comes from outside.
            if (!mParentFragment.isInSubscriberMode()) {
                ServiceRestaurantContainerFragment.RestaurantPageData pageData = mParentFragment.getPageDataItem(mPageId);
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
         * A row gets real content only when no fetch is running, the window is non-empty and
         * covers the position, and the item list holds the matching entry. Every other case shows
         * the placeholder.
         */
        public void bindData(ViewHolder viewHolder, int position) {
            if (mIsFetchingData.get()) {
                resetData(viewHolder);
                return;
            }

            ServiceDataBound dataBound = mParentFragment.getPageDataItem(mPageId).mDataBound;
            if (dataBound.isEmpty() || dataBound.mStartId > position || position > dataBound.mEndId) {
                resetData(viewHolder);
                return;
            }

            ArrayList<RestaurantItemData> itemsData = mParentFragment.getPageDataItem(mPageId).mItemsData;

            // Window-relative index: with mStartId 20, position 25 reads itemsData[5].
            int pos = position - dataBound.mStartId;
            if (pos < 0 || itemsData.isEmpty() || pos >= itemsData.size()) {
                resetData(viewHolder);
                return;
            }

            RestaurantItemData itemData = itemsData.get(pos);
            // Binding the selected row also hands its item to the parent as action data.
            if (position == mParentFragment.getPageDataItem(mPageId).getSelectedIndex()) {
                mSelectionViewHolder = viewHolder;
                viewHolder.setSelection(true);
                mParentFragment.setActionData(itemData);
            } else {
                viewHolder.setSelection(false);
            }

            viewHolder.mPosition = position;
            bindRestaurantData(viewHolder, itemData);
        }

        /**
         * Converts an adapter position to an index in the loaded window with no range check.
         * Callers pass positions already checked against the bounds or taken from a bound row;
         * with mStartId 20, position 22 returns item 2.
         */
        public RestaurantItemData getItemDataAtPosition(int position) {
            ServiceDataBound dataBound = mParentFragment.getPageDataItem(mPageId).mDataBound;
            int pos = position - dataBound.mStartId;
            ArrayList<RestaurantItemData> itemsData = mParentFragment.getPageDataItem(mPageId).mItemsData;
            return itemsData.get(pos);
        }

        /**
         * Moves the highlight to the clicked row and records its item as both the selection and
         * the details id. The list scrolls to it, and in publisher mode the parent is told of the
         * new selected index.
         */
        private void handleClick(View view) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            if (mSelectionViewHolder != null) {
                mSelectionViewHolder.setSelection(false);
            }

            viewHolder.setSelection(true);
            mSelectionViewHolder = viewHolder;
            int position = mRecyclerView.getChildPosition(viewHolder.mItemLayout);
            RestaurantItemData itemData = getItemDataAtPosition(position);
            ServiceRestaurantContainerFragment.RestaurantPageData pageData = mParentFragment.getPageDataItem(mPageId);
            pageData.mSelectedId = itemData.getId();
            mDetailsId = pageData.mSelectedId;
            mParentFragment.setActionData(itemData);
            mRecyclerView.scrollToPosition(position);
            if (mParentFragment.isInPublisherMode()) {
                mParentFragment.setUISelectedIndexAsync(mPageId);
            }
        }

        /**
         * Listeners are attached only to views that receive content; views without content are
         * reset, so they collapse and cannot be clicked.
         */
        private void bindRestaurantData(ViewHolder viewHolder, RestaurantItemData itemData) {
            setProperties(viewHolder.mCategoryLayout, viewHolder);
            setProperties(viewHolder.mItemImageCtl, viewHolder);
            setProperties(viewHolder.mRatingVotesImageCtl, viewHolder);

            String urlImage;
            // The thumbnail is preferred, with the featured image as fallback; if both are null
            // the image view is not touched.
            if (itemData.hasUrlThumbnail()) {
                urlImage = itemData.getUrlThumbnail();
            } else {
                urlImage = itemData.getUrlFeaturedImage();
            }

            if (urlImage != null) {
                viewHolder.mItemImageCtl.setImageUrl(urlImage, mParentFragment.getServiceImageLoader());
            }

            setText(viewHolder.mItemLabelCtl, viewHolder, itemData.getName());

            RestaurantItemData.UserRating userRating = itemData.getUserRating();
            if (userRating != null) {
                int color;
                String ratingTextColor = userRating.getRatingColor();
                if (ratingTextColor != null) {
                    // The rating colour is read as hex without alpha: "3F7E00" parses to
                    // 0x003F7E00, which is fully transparent until the next line.
                    color = Integer.parseInt(ratingTextColor, 16);
                } else {
                    color = getResources().getColor(R.color.color_darkgrey);
                }
                // Forces full opacity, turning 0x003F7E00 into 0xFF3F7E00.
                color = ColorUtils.setAlphaComponent(color, 255);
                int size = getResources().getDimensionPixelSize(R.dimen.restaurant_rating_background_size);
                CoreHelper.setSize(viewHolder.mRatingCtl, size, size);
                viewHolder.mRatingCtl.setText(Double.toString(userRating.getAggregateRating()));
                setProperties(viewHolder.mRatingCtl, viewHolder);
                CoreHelper.setImagesBackgroundColorAndOvalShape(viewHolder.mRatingCtl, color, color);

                if (userRating.getRatingText() != null) {
                    setText(viewHolder.mRatingTextCtl, viewHolder, userRating.getRatingText());
                    CoreHelper.setRoundedCornerControl(viewHolder.mRatingTextCtl, color, R.dimen.restaurant_rating_corner_radius);
                } else {
                    resetControl(viewHolder.mRatingTextCtl);
                }

                CoreHelper.setSize(viewHolder.mRatingVotesImageCtl, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                setText(viewHolder.mRatingVotesCtl, viewHolder, Integer.toString(userRating.getVotes()));
            }

            String price = "";
            if (itemData.getCurrencySymbol() != null) {
                int region = mParentFragment.getRestaurantSelectorData().getRegion();
                // regions 1 and 2 show the currency symbol as delivered
                if (region == 1 || region == 2) {
                    price = itemData.getCurrencySymbol();
                } else {
                    price = JeeOPlusHelper.getCurrencySymbol(itemData.getCurrencySymbol());
                }
                price += " ";
            }

            // Example: symbol "$" in region 1 with an average cost of 40 gives "$ 40 " followed by
            // the for-two label; with no symbol, the text starts at the number.
            price += itemData.getAverageCostForTwo() + " " + getResources().getString(R.string.label_for_two_people);
            setText(viewHolder.mPriceCtl, viewHolder, price);

            if (itemData.getTimings() != null && !itemData.getTimings().isEmpty()) {
                CoreHelper.setSize(viewHolder.mTimingsImageCtl, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                setText(viewHolder.mTimingsCtl, viewHolder, itemData.getTimings());
            } else {
                resetControl(viewHolder.mTimingsImageCtl);
                resetControl(viewHolder.mTimingsCtl);
            }

            if (itemData.getCuisines() != null && !itemData.getCuisines().isEmpty()) {
                CoreHelper.setSize(viewHolder.mCuisineImageCtl, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                setText(viewHolder.mCuisineCtl, viewHolder, itemData.getCuisines());
            } else {
                resetControl(viewHolder.mCuisineImageCtl);
                resetControl(viewHolder.mCuisineCtl);
            }

            int region = mParentFragment.getRestaurantSelectorData().getRegion();
            // Distance is shown only for supported regions with a known location, and only when a
            // distance text can be produced.
            if (RestaurantHelper.isSupportedRegion(region) && itemData.getLocation() != null) {
                String distanceText = RestaurantHelper.getDistanceText(getActivity(), region, itemData.getLocation().getLatitude(), itemData.getLocation().getLongitude());
                if (distanceText != null) {
                    CoreHelper.setSize(viewHolder.mDistanceImageCtl, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    setText(viewHolder.mDistanceCtl, viewHolder, distanceText);
                } else {
                    resetControl(viewHolder.mDistanceImageCtl);
                    resetControl(viewHolder.mDistanceCtl);
                }
            } else {
                resetControl(viewHolder.mDistanceImageCtl);
                resetControl(viewHolder.mDistanceCtl);
            }

        }

        /**
         * Placeholder state: not selected, a "please wait" label, no image, and every detail
         * control collapsed with its listeners and tag removed, so clicks on an unloaded row are
         * ignored.
         */
        private void resetData(ViewHolder viewHolder) {
            viewHolder.setSelection(false);
            resetProperties(viewHolder.mCategoryLayout);
            viewHolder.mItemLabelCtl.setText(R.string.status_please_wait);
            resetProperties(viewHolder.mItemLabelCtl);
            viewHolder.mItemImageCtl.setImageBitmap(null);
            resetProperties(viewHolder.mItemImageCtl);
            resetControl(viewHolder.mRatingCtl);
            resetControl(viewHolder.mRatingTextCtl);
            resetControl(viewHolder.mRatingVotesImageCtl);
            resetControl(viewHolder.mRatingVotesCtl);
            resetControl(viewHolder.mPriceCtl);
            resetControl(viewHolder.mTimingsImageCtl);
            resetControl(viewHolder.mTimingsCtl);
            resetControl(viewHolder.mCuisineImageCtl);
            resetControl(viewHolder.mCuisineCtl);
            resetControl(viewHolder.mDistanceImageCtl);
            resetControl(viewHolder.mDistanceCtl);
        }

        /**
         * Each text view with content also becomes clickable and sized to wrap its text.
         */
        private void setText(TextView viewCtl, ViewHolder viewHolder, String text) {
            viewCtl.setText(text);
            setProperties(viewCtl, viewHolder);

            CoreHelper.setSize(viewCtl, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        /**
         * The ViewHolder tag is how onClick and onLongClick find the row. The touch listener is
         * the fragment's onTouch, which blocks clicks in subscriber mode.
         */
        private void setProperties(View viewCtl, ViewHolder viewHolder) {
            viewCtl.setOnClickListener(this);
            viewCtl.setOnTouchListener(ServiceRestaurantFragment.this);
            viewCtl.setTag(viewHolder);
            viewCtl.setOnLongClickListener(this);
        }

        /**
         * Collapses the view through CoreHelper and strips its listeners.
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
     * Fetches the window held in the page's bounds, under the shared lock, away from the UI
     * thread. Afterwards it either shows the list and opens details for mProductDetailsId, scrolls
     * to the selection, or shows the unavailable state. It always signals the parent unless the
     * activity is gone or it was replaced after being cancelled.
     */
    private class ServiceRestaurantWorkerTask extends AsyncTask<Void, Void, Boolean> {
        private int mProductDetailsId;
        private boolean mScrollToSelectedIndex;

        /**
         * Used by onBindViewHolder: no details and no scrolling, so the list stays where the user
         * scrolled.
         */
        public ServiceRestaurantWorkerTask() {
            mProductDetailsId = -2;
            mScrollToSelectedIndex = false;
        }

        public ServiceRestaurantWorkerTask(int productDetailsId, boolean scroll) {
            mProductDetailsId = productDetailsId;
            mScrollToSelectedIndex = scroll;
        }
        @Override
        protected void onPreExecute() {
            // Set on the UI thread before the background work starts, so rows bound meanwhile show
            // placeholders.
            mIsFetchingData.set(true);
            mIsReady = false;
        }

        @Override
        protected Boolean doInBackground(Void...params) {
            try {
                mLock.lock();
                // A task cancelled while waiting for the lock returns false without fetching.
                return isCancelled() ? false : fetchPageData();
            } finally {
                mLock.unlock();
            }
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // The flags are cleared before the early returns below, so the page is marked ready on
            // every path.
            mIsReady = true;
            mIsFetchingData.set(false);
            if (mParentFragment == null || getActivity() == null) {
                return;
            }

            if (isCancelled()) {
                mParentFragment.setDataAvailable();
                return;
            }

            if (isUIResetted()) {
                mParentFragment.setDataAvailable();
                return;
            }

            ServiceRestaurantContainerFragment.RestaurantPageData pageData = mParentFragment.getPageDataItem(mPageId);
            if (status) {
                pageData.mErrorDescription = null;
                mStatusCtl.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                mDataAdapter.notifyDataSetChanged();
                // A details id found in the new window is scrolled to and opened; getIndex
                // returning -2 is treated as not found.
                if (mProductDetailsId != -2) {
                    int index = pageData.getIndex(mProductDetailsId);
                    if (index != -2) {
                        mRecyclerView.scrollToPosition(index);
                        RestaurantItemData itemData = mDataAdapter.getItemDataAtPosition(index);
                        showDetails(itemData);
                    }
                } else if (mScrollToSelectedIndex) {
                    mRecyclerView.scrollToPosition(pageData.getSelectedIndex());
                }
            } else {
                // Failure with items still present (for example, restored earlier results) keeps
                // the list visible; only an empty page shows the unavailable message.
                if (pageData.isEmptyData()) {
                    mParentFragment.setActionData(null);
                    pageData.mErrorDescription = getString(R.string.error_data_unavailable);
                    showErrorDescription(pageData.mErrorDescription);
                } else {
                    pageData.mErrorDescription = null;
                    showErrorDescription(pageData.mErrorDescription);
                }
            }

            mParentFragment.setDataAvailable();
        }

        /**
         * AsyncTask calls this in place of onPostExecute once the task is cancelled.
         */
        @Override
        protected void onCancelled() {
            // A replacement task signals the parent itself once it completes.
            if (mServiceRestaurantWorkerTask != this) {
                return;
            }

            // Only the current task clears the fetch flags, so a cancelled older task cannot clear
            // them while its replacement runs.
            mIsReady = true;
            mIsFetchingData.set(false);
            if (mParentFragment != null && getActivity() != null) {
                mParentFragment.setDataAvailable();
            }
        }

        /**
         * Passing true allows the background thread to be interrupted if doInBackground is already
         * running.
         */
        public void cancelPotentialWork() {
            cancel(true);
        }
    }
}
