/*
 * Shows one shopping option page as a grid of items gathered from every category in mOptionData.
 * setData shows the status layout and then either rebuilds the grid from restored state or starts
 * a worker thread running fetchData, whose result is posted back to the UI thread to call updateUI
 * or showErrorStatus. mIsReady turns true only after one of those has run. fetchData stores all
 * categories' items back to back in mDataList and each category's item count in mDataCountList;
 * the adapter's click handler uses those counts to map a grid position back to its category and
 * build the action ids passed to the parent or to the filter list activity.
 */
package quarivik.jeeoplus.services.shopping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.ServiceNavigationAction;
import quarivik.jeeoplus.services.shopping.data.ServiceShoppingGridData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public final class ServiceShoppingActivityOption1Fragment extends Fragment implements ServiceNavigationAction {
    /**
     * Indices into the list built by getState and read by restoreState, so they must follow the
     * order in which getState adds its entries.
     */
    private static final int KEY_DATALIST = 0;
    private static final int KEY_DATACOUNTLIST = 1;
    private static final int KEY_FILTERGRIDCOLUMNS = 2;

    private ServiceShoppingActivity mParent;
    private int mRegion, mPageId;
    private ServiceShopping.OptionData mOptionData;
    private ReentrantLock mLock = new ReentrantLock(true);
    private Condition mDataAvailableCondition = mLock.newCondition();

    private RecyclerView mRecyclerView;
    private View mServiceLayoutCtl;
    private View mStatusCtl;
    private ProgressBar mStatusProgressCtl;
    private TextView mStatusTextCtl;
    private String mErrorDescription;
    private TextView mOptionLabelCtl;
    private boolean mIsReady = false;
    private boolean mIsRestoreState;
    /**
     * Items of every category in category order, written by the worker thread in fetchData and
     * read on the UI thread by the adapter.
     */
    private ArrayList<ServiceShoppingGridData> mDataList = new ArrayList<ServiceShoppingGridData>();
    /**
     * One count per fetched category, in the same order as mDataList; the click handler sums these
     * to find which category a position belongs to.
     */
    private ArrayList<Integer> mDataCountList = new ArrayList<Integer>();
    /**
     * Column count read from resources on each fetch and lowered to the item count when there are
     * fewer items, e.g. 4 columns with 3 items gives 3.
     */
    private int mFilterGridColumns;

    /**
     * Fields are assigned straight onto the new instance; mParent must be set before any load,
     * because setData, fetchData and the UI callbacks all call it.
     */
    public static ServiceShoppingActivityOption1Fragment newInstance(
            ServiceShoppingActivity parent, int region, int pageId, ServiceShopping.OptionData optionData) {
        ServiceShoppingActivityOption1Fragment fragment = new ServiceShoppingActivityOption1Fragment();
        fragment.mParent = parent;
        fragment.mRegion = region;
        fragment.mPageId = pageId;
        fragment.mOptionData = optionData;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning no view when saved state exists means onViewCreated is not called, so no load
        // starts in that case.
        if(savedInstanceState != null) return null;

        return inflater.inflate(R.layout.service_shoppingactivity_option_page1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The theme's primary colour tints the loading spinner, and in the dark theme the status
        // text takes the darker attribute colour.
        int themePrimaryColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getActivity(),
                R.attr.colorPrimary));

        mServiceLayoutCtl = view.findViewById(R.id.service_layout_id);

        mStatusCtl = view.findViewById(R.id.service_statuslayout_id);
        mStatusProgressCtl = (ProgressBar)view.findViewById(R.id.service_statusprogress_id);
        mStatusProgressCtl.getIndeterminateDrawable().setColorFilter(themePrimaryColor, PorterDuff.Mode.MULTIPLY);
        mStatusTextCtl = (TextView)view.findViewById(R.id.service_statustext_id);
        if(JeeOPlusPreferences.isDarkTheme()) {
            int textColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getActivity(), R.attr.colorDarker));
            mStatusTextCtl.setTextColor(textColor);
        }

        mOptionLabelCtl = (TextView)view.findViewById(R.id.categorylabel_id);
        mRecyclerView = (RecyclerView)view.findViewById(R.id.service_option_recyclerview_id);

        // The first load starts as soon as the views are found.
        setData(view);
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
        // Detaches the adapter and drops the list view, which setData(View) looks up again on the
        // next load.
        if(mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }
        // Emptied so that the next setData loads the page again.
        mDataList.clear();
    }

    @Override
    public void setData() {
        // Reloads only when the list is empty, i.e. after resetData or after a fetch that produced
        // no items; otherwise the grid already shown is kept.
        if(mDataList.isEmpty()) setData(getView());
    }

    @Override
    public boolean validateData() {
        return true;
    }

    /**
     * This page offers no refresh, next, filter or sort, so the matching actions below do nothing.
     */
    @Override
    public boolean isRefreshAvailable() {
        return false;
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
    public void updateData() {
    }

    @Override
    public boolean isReady() {
        // False from the start of each load until the grid or the error status has been shown on
        // the UI thread.
        return mIsReady;
    }

    @Override
    public int getPageId() {
        return mPageId;
    }

    /**
     * Serializes the items, the per-category counts and the column count, in the order given by
     * the KEY_ constants.
     */
    public ArrayList<String> getState() {
        ArrayList<String> stateList = new ArrayList<String>();
        stateList.add(JeeOPlusHelper.serialize(mDataList));
        stateList.add(JeeOPlusHelper.serialize(mDataCountList));
        stateList.add(Integer.toString(mFilterGridColumns));

        return stateList;
    }

    public void restoreState(ArrayList<String> state) {
        mDataList = (ArrayList<ServiceShoppingGridData>)JeeOPlusHelper.deserialize(state.get(KEY_DATALIST));
        mDataCountList = (ArrayList<Integer>)JeeOPlusHelper.deserialize(state.get(KEY_DATACOUNTLIST));
        mFilterGridColumns = Integer.parseInt(state.get(KEY_FILTERGRIDCOLUMNS));
        // Makes the next setData call rebuild the grid from these values once instead of fetching.
        mIsRestoreState = true;
    }

    /**
     * Leaves the status layout visible, resets the progress bar size and shows the message set by
     * fetchData.
     */
    private void showErrorStatus() {
        mStatusCtl.setVisibility(View.VISIBLE);
        CoreHelper.resetSize(mStatusProgressCtl);
        mStatusTextCtl.setText(mErrorDescription);
    }

    private void setData(View view) {
        // resetData drops the list view, so it is looked up again for each load.
        mRecyclerView = (RecyclerView)view.findViewById(R.id.service_option_recyclerview_id);
        // While loading, the page takes full width and the parent's option layout height; updateUI
        // later switches it to wrap content.
        CoreHelper.setSize(view, WindowManager.LayoutParams.FILL_PARENT,
                mParent.getOptionLayoutHeight());
        mServiceLayoutCtl.setVisibility(View.INVISIBLE);
        mStatusCtl.setVisibility(View.VISIBLE);
        mIsReady = false;

        // The flag is cleared first so only this one load uses the restored data and later loads
        // fetch again.
        if(mIsRestoreState) {
            mIsRestoreState = false;
            updateUI();
            mIsReady = true;
        }
        else {
            // fetchData runs off the UI thread; only its boolean result is carried into the posted
            // runnable.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    final boolean status = fetchData();

                    // The parent and attachment are checked before posting and again inside the
                    // runnable, because the page can be destroyed or detached between posting and
                    // running.
                    if(!mParent.isUIDestroyed() && ServiceShoppingActivityOption1Fragment.this.getActivity() != null) {
                        ServiceShoppingActivityOption1Fragment.this.getActivity().runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                if(!mParent.isUIDestroyed() && ServiceShoppingActivityOption1Fragment.this.getActivity() != null) {
                                    if(status) {
                                        updateUI();
                                    }
                                    else {
                                        showErrorStatus();
                                    }

                                    mIsReady = true;
                                }
                            }
                        });
                    }
                }
            };

            thread.start();
        }
    }

    private void updateUI() {
        // The parent wraps its option height before this page switches to wrap content, so the
        // grid decides the page height.
        mParent.wrapOptionLayoutHeight();
        CoreHelper.setSize(getView(), WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mStatusCtl.setVisibility(View.INVISIBLE);
        mServiceLayoutCtl.setVisibility(View.VISIBLE);
        mOptionLabelCtl.setText(mOptionData.mDisplayName);

        // Setup a GridLayoutManager.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), mFilterGridColumns, GridLayoutManager.VERTICAL, false);
        mRecyclerView.setClipToPadding(false);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
                super.getItemOffsets(outRect, itemPosition, parent);

                // Every item gets zero offsets, so grid cells touch with no spacing.
                outRect.set(0, 0, 0, 0);
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);

        // Setup the adapter.
        mRecyclerView.setAdapter(new FilterDataAdapter());
        // The adapter reads mDataList directly, so it shows whatever the last fetch or restore
        // left there.
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    private boolean fetchData() {
        boolean result = false;
        // Column count and both lists are reset first so a repeated fetch does not append to old
        // results.
        mFilterGridColumns = getResources().getInteger(R.integer.shoppingactivity_option1_grid_numcolumns);
        mDataList.clear();
        mDataCountList.clear();

        ServiceShopping.DataBound dataBound = new ServiceShopping.DataBound();
        // dataBound is reset for each category before fetching that category's items by its
        // mItemIds.
        for(ServiceShopping.ItemData categoryData : mOptionData.mCategoryList) {
            dataBound.reset();

            ArrayList<ServiceShoppingGridData> dataList = ShoppingHelper.fetchFilterData(mRegion,
                    categoryData.mItemIds, dataBound);
            // A null result stops the fetch and reports no results; items already added for
            // earlier categories stay in the lists. An empty but non-null result adds a count of 0
            // and continues.
            if(dataList == null) {
                mErrorDescription = mParent.getString(R.string.search_error_no_results);
                return result;
            }

            mDataList.addAll(dataList);
            mDataCountList.add(dataList.size());
        }

        if(mDataList.isEmpty()) {
            mErrorDescription = mParent.getString(R.string.search_error_no_results);
        }
        else {
            // Fewer items than columns narrows the grid, e.g. 2 items with 3 columns gives 2
            // columns; the adapter divides the width by this value.
            if(mDataList.size() < mFilterGridColumns) mFilterGridColumns = mDataList.size();
            result = true;
        }

        return result;
    }

    /**
     * Caches the four views of a grid cell so binding does not search the layout again.
     */
    private class FilterViewHolder extends RecyclerView.ViewHolder {
        public View mParentLayout, mCategoryLayout;
        public NetworkImageView mImageCtl;
        public TextView mLabelCtl;

        public FilterViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mParentLayout = itemLayoutView.findViewById(R.id.service_layout_id);
            mCategoryLayout = itemLayoutView.findViewById(R.id.service_shopping_category_layout_id);
            mImageCtl = (NetworkImageView)itemLayoutView.findViewById(R.id.categoryimage_id);
            mLabelCtl = (TextView)itemLayoutView.findViewById(R.id.categorylabel_id);
        }
    }

    private class FilterDataAdapter extends RecyclerView.Adapter<FilterViewHolder> implements View.OnClickListener {
        private final int itemSize;

        public FilterDataAdapter() {
            int margin = getResources().getDimensionPixelSize(R.dimen.dp_8);
            // Cell size is the stored activity width minus a margin on each side, divided by the
            // column count with integer division, e.g. (1080 − 2 × 24) / 3 = 344 pixels.
            itemSize = (JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH) - (margin * 2)) /
                    mFilterGridColumns;
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemLayoutView = inflater.inflate(R.layout.service_shoppingactivity_option_grid_item, null);

            return new FilterViewHolder(itemLayoutView);
        }

        @Override
        public void onBindViewHolder(FilterViewHolder viewHolder, int position) {
            // Each of the four views gets this adapter as click listener and the holder as tag, so
            // onClick can recover the holder from whichever view was tapped.
            setProperties(this, viewHolder.mParentLayout, viewHolder);
            setProperties(this, viewHolder.mCategoryLayout, viewHolder);
            setProperties(this, viewHolder.mImageCtl, viewHolder);
            setProperties(this, viewHolder.mLabelCtl, viewHolder);
            CoreHelper.setSize(viewHolder.mCategoryLayout, itemSize, itemSize);

            ServiceShoppingGridData shoppingData = mDataList.get(position);
            // The thumbnail is preferred; the full image address is used only when no thumbnail is
            // set.
            String imageUrl = (shoppingData.hasThumbnailImageUrl()) ? shoppingData.getThumbnailImageUrl() :
                    shoppingData.getImageUrl();
            viewHolder.mImageCtl.setImageUrl(imageUrl, ServiceShoppingActivity.getJeeOPlusImageLoaderDelegate().getImageLoader());
            viewHolder.mLabelCtl.setText(shoppingData.getLabel());
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        @Override
        public void onClick(View view) {
            FilterViewHolder viewHolder = (FilterViewHolder)view.getTag();
            // The position is taken from the cell's parent layout; NO_POSITION means the view is
            // no longer part of the list, and the click is ignored.
            int position = mRecyclerView.getChildPosition(viewHolder.mParentLayout);
            if(position != RecyclerView.NO_POSITION) {
                boolean showFilterList = false;
                String actionIds = null;
                int dataId = 0, index = 0;

                // With one category, or a position inside the first category's count, the item
                // belongs to category 0. Action ids are that category's mItemIds, a comma and the
                // item's data id; a match with any detail item's mActionIds opens the filter list
                // instead of the next option.
                if(mDataCountList.size() == 1 || position < mDataCountList.get(0)) {
                    dataId = mDataList.get(position).getDataId();
                    actionIds = mOptionData.mCategoryList.get(0).mItemIds + "," + dataId;
                    for(ServiceShopping.DetailItemData detailItemData : mOptionData.mCategoryList.get(0).mDetailItemList) {
                        if(detailItemData.mActionIds == null) continue;
                        if(actionIds.equals(detailItemData.mActionIds)) {
                            showFilterList = true;
                            break;
                        }
                    }
                }
                else {
                    // Walks the later categories, checking each one's range of positions. With
                    // counts [3, 4, 2]: i = 1 gives positions 3 to 6, then count becomes 3 and i =
                    // 2 gives 7 to 8, so position 8 maps to category 2.
                    int count = 0;
                    for(int i = 1; i < mDataCountList.size(); i++) {
                        int rangeStart = count + mDataCountList.get(i - 1), rangeEnd = rangeStart + mDataCountList.get(i);
                        if(position >= rangeStart && position < rangeEnd) {
                            dataId = mDataList.get(position).getDataId();
                            actionIds = mOptionData.mCategoryList.get(i).mItemIds + "," + dataId;
                            index = i;
                            for(ServiceShopping.DetailItemData detailItemData : mOptionData.mCategoryList.get(i).mDetailItemList) {
                                if(detailItemData.mActionIds == null) continue;
                                if(actionIds.equals(detailItemData.mActionIds)) {
                                    showFilterList = true;
                                    break;
                                }
                            }

                            break;
                        }
                        count = rangeStart;
                    }
                }

                // actionIds stays null when the position falls in no range, and then the click
                // does nothing.
                if(actionIds != null) {
                    ServiceShoppingGridData shoppingData = mDataList.get(position);
                    if (showFilterList) {
                        CoreHelper.logMetrics(67, 0);

                        Intent intent = new Intent(getActivity(), ServiceShoppingFilterListActivity.class);
                        intent.putExtra("region", mRegion);
                        intent.putExtra("itemdata", actionIds);
                        // The item counts as book data when it has an ISBN.
                        intent.putExtra("isbookdata", shoppingData.getISBN() != null);
                        intent.putExtra("title", shoppingData.getLabel());
                        startActivity(intent);
                    } else {
                        // Without a matching detail item, the action ids, data id, category index
                        // and label go to the parent, which then moves to the next option page.
                        mParent.setOptionSubCategoryActionIds(actionIds, dataId, index, shoppingData.getLabel());
                        mParent.showNextOptionItem();
                    }
                }
            }
        }

        private void setProperties(View.OnClickListener listener, View viewCtl, RecyclerView.ViewHolder viewHolder) {
            // Listener and tag are set again on every bind because holders are reused for other
            // positions.
            viewCtl.setOnClickListener(listener);
            viewCtl.setTag(viewHolder);
        }
    }
}
