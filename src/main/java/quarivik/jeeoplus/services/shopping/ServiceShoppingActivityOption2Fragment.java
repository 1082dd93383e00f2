/*
 * Shows one shopping option page: a grid of sub-categories for the parent activity's chosen
 * sub-category, with a vertical list of deal rows below it built from the chosen category's detail
 * items. setData starts a background thread that runs fetchData to refill the shared lists. The
 * thread then posts updateUI or showErrorStatus to the main thread and marks the page ready. If
 * restoreState ran first, the saved lists are shown straight away with no fetch. The adapters read
 * the same lists that fetchData fills, and clicks open list or detail screens with comma-joined
 * action-id strings; getState and restoreState move the lists in the fixed order of the KEY_
 * constants.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.ServiceNavigationAction;
import quarivik.jeeoplus.services.shopping.data.BaseViewHolder;
import quarivik.jeeoplus.services.shopping.data.DealsScrollLayoutViewHolder;
import quarivik.jeeoplus.services.shopping.data.DetailData;
import quarivik.jeeoplus.services.shopping.data.FilterSubItemViewHolder;
import quarivik.jeeoplus.services.shopping.data.ImageViewHolder;
import quarivik.jeeoplus.services.shopping.data.ScrollSubItemViewHolder;
import quarivik.jeeoplus.services.shopping.data.ServiceShoppingGridData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class ServiceShoppingActivityOption2Fragment extends Fragment implements ServiceNavigationAction {

    /**
     * Positions in the list built by getState and read by restoreState; each value must match the
     * order of the add calls in getState, or restored fields get the wrong data.
     */
    private static final int KEY_SUBCATEGORYDATALIST = 0;
    private static final int KEY_SUBCATEGORYDATACOUNTLIST = 1;
    private static final int KEY_BRANDLIST = 2;
    private static final int KEY_DEALSLIST = 3;
    private static final int KEY_VIEWALLACTIONIDS = 4;
    private static final int KEY_SIMILARDATARANDOMIDS = 5;
    private static final int KEY_FILTERGRIDCOLUMNS = 6;

    private View mServiceLayoutCtl;
    private View mStatusCtl;
    private ProgressBar mStatusProgressCtl;
    private TextView mStatusTextCtl;
    private TextView mOptionLabelCtl;
    private RecyclerView mOptionsRecyclerView;
    private RecyclerView mDealsRecyclerView;
    private String mErrorDescription;

    /**
     * Grid items for the sub-category grid. The count list holds the size of each batch appended
     * to it, and FilterDataAdapter.onClick uses it to find which batch a clicked position falls
     * in; fetchData appends exactly one batch.
     */
    private ArrayList<ServiceShoppingGridData> mSubCategoryDataList;
    private ArrayList<Integer> mSubCategoryDataCountList;

    /**
     * mFilterGridColumns is the span count of the sub-category grid: read from resources, then
     * capped to the item count by fetchData, and kept in the saved state. mGridColumns is the span
     * count for grid-style deal rows.
     */
    private int mFilterGridColumns;
    private int mGridColumns;
    private int mThemePrimaryColor;
    /**
     * mIsReady is false while a load is pending and becomes true once the main thread has shown
     * either the data or the error. mIsRestoreState makes the next setData skip the fetch.
     */
    private boolean mIsReady = false;
    private boolean mIsRestoreState;

    private ArrayList<ServiceShoppingGridData> mBrandList;
    /**
     * One DetailData per row of the deals list, in the order fetchData appends them.
     */
    private ArrayList<DetailData> mDealsList;
    /**
     * Maps a brand data id to the action-id strings of every sub-category where that brand was
     * found; a brand sub-item's click passes its list on.
     */
    private HashMap<Integer, ArrayList<String>> mViewAllActionIds;
    /**
     * Indices into mSubCategoryDataList already taken by a similar-items row, so that later
     * similar rows pick other sub-categories.
     */
    private ArrayList<Integer> mSimilarDataRandomIds;

    /**
     * Set by newInstance. The page reads the category index, names, action ids and layout height
     * from mParent, and mOptionData supplies the detail items for each category.
     */
    private ServiceShoppingActivity mParent;
    private ReentrantLock mLock;
    private Condition mDataAvailableCondition;
    private ServiceShopping.OptionData mOptionData;
    private int mRegion;
    private int mPageId;

    /**
     * Creates empty collections up front, so fetchData can clear and refill them and getState can
     * serialize them before any load. The lock is built in fair mode.
     */
    public ServiceShoppingActivityOption2Fragment() {
        mSubCategoryDataList = new ArrayList<>();
        mSubCategoryDataCountList = new ArrayList<>();
        mBrandList = new ArrayList<>();
        mDealsList = new ArrayList<>();
        mViewAllActionIds = new HashMap<>();
        mSimilarDataRandomIds = new ArrayList<>();
        mLock = new ReentrantLock(true);
        mDataAvailableCondition = mLock.newCondition();
    }

    /**
     * Factory that binds the parent activity, region, page id and option data to a new page; these
     * are plain fields and are not placed in the fragment's arguments.
     */
    public static ServiceShoppingActivityOption2Fragment newInstance(final ServiceShoppingActivity parent, final int region, final int pageId, final ServiceShopping.OptionData optionData) {
        ServiceShoppingActivityOption2Fragment fragment = new ServiceShoppingActivityOption2Fragment();
        fragment.mParent = parent;
        fragment.mRegion = region;
        fragment.mPageId = pageId;
        fragment.mOptionData = optionData;
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Returns no view when the fragment is rebuilt from saved state; the framework then does
        // not call onViewCreated, so no load starts.
        return ((savedInstanceState != null) ? null : inflater.inflate(R.layout.service_shoppingactivity_option_page2,
                container, false));
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // The theme's primary color tints the loading spinner and is passed to each deal row
        // holder.
        mThemePrimaryColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getActivity(), R.attr.colorPrimary));
        mGridColumns = getResources().getInteger(R.integer.shoppingactivity_grid_numcolumns);

        mServiceLayoutCtl = view.findViewById(R.id.service_layout_id);

        mStatusCtl = view.findViewById(R.id.service_statuslayout_id);
        mStatusProgressCtl = (ProgressBar) view.findViewById(R.id.service_statusprogress_id);
        // MULTIPLY blends the theme color into the spinner drawable's own pixels.
        mStatusProgressCtl.getIndeterminateDrawable().setColorFilter(mThemePrimaryColor, PorterDuff.Mode.MULTIPLY);
        mStatusTextCtl = (TextView) view.findViewById(R.id.service_statustext_id);
        // With the dark theme, the status text uses the colorDarker attribute so it stays
        // readable.
        if (JeeOPlusPreferences.isDarkTheme()) {
            int textColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getActivity(), R.attr.colorDarker));
            mStatusTextCtl.setTextColor(textColor);
        }
        mOptionLabelCtl = (TextView) view.findViewById(R.id.categorylabel_id);
        mOptionsRecyclerView = (RecyclerView) view.findViewById(R.id.service_option_recyclerview_id);
        mDealsRecyclerView = (RecyclerView) view.findViewById(R.id.service_product_recyclerview_id);

        // The first load starts only after every status and content view is looked up, because
        // setData uses them at once.
        setData(view);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void resetData() {
        // Detaches the adapters and drops the list references. setData looks them up again, so it
        // must run before updateUI is reached again.
        if (mOptionsRecyclerView != null) {
            mOptionsRecyclerView.setAdapter(null);
            mOptionsRecyclerView = null;
        }
        if (mDealsRecyclerView != null) {
            mDealsRecyclerView.setAdapter(null);
            mDealsRecyclerView = null;
        }
    }

    @Override
    public void setData() {
        // Uses getView(), so it only works while this page's view exists.
        setData(getView());
    }

    @Override
    public boolean validateData() {
        // Always accepts the page as valid.
        return true;
    }

    @Override
    public boolean isRefreshAvailable() {
        // This page offers no refresh, next, filter or sort; the matching action methods below do
        // nothing.
        return (false);
    }

    @Override
    public boolean isNextAvailable() {
        return (false);
    }

    @Override
    public boolean isFilterAvailable() {
        return (false);
    }

    @Override
    public boolean isSortAvailable() {
        return (false);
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
        // Read by the parent to know whether the last setData has finished, with either data or an
        // error.
        return (mIsReady);
    }

    @Override
    public int getPageId() {
        return (mPageId);
    }

    /**
     * Seven strings in KEY_ order: six serialized collections, then the filter column count as
     * decimal text.
     */
    public ArrayList<String> getState() {
        ArrayList<String> stateList = new ArrayList<>();
        stateList.add(JeeOPlusHelper.serialize(mSubCategoryDataList));
        stateList.add(JeeOPlusHelper.serialize(mSubCategoryDataCountList));
        stateList.add(JeeOPlusHelper.serialize(mBrandList));
        stateList.add(JeeOPlusHelper.serialize(mDealsList));
        stateList.add(JeeOPlusHelper.serialize(mViewAllActionIds));
        stateList.add(JeeOPlusHelper.serialize(mSimilarDataRandomIds));
        stateList.add(Integer.toString(mFilterGridColumns));
        return (stateList);
    }

    /**
     * Must run before setData so that the next load shows these lists instead of fetching. It
     * expects the list from getState: fewer than seven entries makes state.get throw, and a
     * non-numeric last entry makes Integer.parseInt throw NumberFormatException.
     */
    public void restoreState(ArrayList<String> state) {
        //noinspection unchecked
        mSubCategoryDataList = (ArrayList<ServiceShoppingGridData>) JeeOPlusHelper.deserialize(state.get(KEY_SUBCATEGORYDATALIST));
        //noinspection unchecked
        mSubCategoryDataCountList = (ArrayList<Integer>) JeeOPlusHelper.deserialize(state.get(KEY_SUBCATEGORYDATACOUNTLIST));
        //noinspection unchecked
        mBrandList = (ArrayList<ServiceShoppingGridData>) JeeOPlusHelper.deserialize(state.get(KEY_BRANDLIST));
        //noinspection unchecked
        mDealsList = (ArrayList<DetailData>) JeeOPlusHelper.deserialize(state.get(KEY_DEALSLIST));
        //noinspection unchecked
        mViewAllActionIds = (HashMap<Integer, ArrayList<String>>) JeeOPlusHelper.deserialize(state.get(KEY_VIEWALLACTIONIDS));
        //noinspection unchecked
        mSimilarDataRandomIds = (ArrayList<Integer>) JeeOPlusHelper.deserialize(state.get(KEY_SIMILARDATARANDOMIDS));
        mFilterGridColumns = Integer.parseInt(state.get(KEY_FILTERGRIDCOLUMNS));
        mIsRestoreState = true;
    }

    /**
     * Leaves the status area visible and puts in it the message fetchData stored in
     * mErrorDescription.
     */
    private void showErrorStatus() {
        mStatusCtl.setVisibility(View.VISIBLE);
        CoreHelper.resetSize(mStatusProgressCtl);
        mStatusTextCtl.setText(mErrorDescription);
    }

    private void setData(View view) {
        // resetData drops the list views, so they are looked up again for each load.
        mOptionsRecyclerView = (RecyclerView) view.findViewById(R.id.service_option_recyclerview_id);
        mDealsRecyclerView = (RecyclerView) view.findViewById(R.id.service_product_recyclerview_id);
        // While loading, the page takes the parent's option layout height; updateUI switches it to
        // WRAP_CONTENT once data is shown.
        CoreHelper.setSize(view, ViewGroup.LayoutParams.MATCH_PARENT, mParent.getOptionLayoutHeight());

        // Content stays hidden and the status area visible until updateUI or showErrorStatus runs.
        mServiceLayoutCtl.setVisibility(View.INVISIBLE);
        mDealsRecyclerView.setVisibility(View.INVISIBLE);

        mStatusCtl.setVisibility(View.VISIBLE);

        mIsReady = false;

        // The restore path runs on the calling thread and is one-shot: the flag is cleared first,
        // so a later setData fetches again.
        if (mIsRestoreState) {
            mIsRestoreState = false;
            updateUI();
            mIsReady = true;
        } else {
            // fetchData does network work, so it runs off the main thread. If the parent UI is
            // gone or the fragment is detached, nothing is posted and mIsReady stays false.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    final boolean status = fetchData();
                    if (!mParent.isUIDestroyed() && (getActivity() != null)) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the main thread, because the parent UI can be
                                // torn down, or the page removed, between posting and running.
                                if (!mParent.isUIDestroyed() && (getActivity() != null)) {
                                    if (status) {
                                        updateUI();
                                    } else {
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
        // The parent wraps its option area first, then this view wraps its content, so the page
        // grows to fit both lists instead of keeping the loading height.
        mParent.wrapOptionLayoutHeight();
        CoreHelper.setSize(getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mStatusCtl.setVisibility(View.INVISIBLE);

        mServiceLayoutCtl.setVisibility(View.VISIBLE);
        mDealsRecyclerView.setVisibility(View.VISIBLE);

        mOptionLabelCtl.setText(mParent.getOptionCategoryName());
        // The span count comes from fetchData's capped value, or from the restored state.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), mFilterGridColumns, GridLayoutManager.VERTICAL, false);
        mOptionsRecyclerView.setClipToPadding(false);
        mOptionsRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
                super.getItemOffsets(outRect, itemPosition, parent);
                // Zero offsets, so grid cells sit edge to edge and their size comes only from
                // FilterDataAdapter's item size.
                outRect.set(0, 0, 0, 0);
            }
        });
        mOptionsRecyclerView.setLayoutManager(layoutManager);
        // FilterDataAdapter computes its cell size from mFilterGridColumns in its constructor, so
        // the column cap must be applied before this point.
        mOptionsRecyclerView.setAdapter(new FilterDataAdapter());
        mOptionsRecyclerView.getAdapter().notifyDataSetChanged();

        mDealsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mDealsRecyclerView.setAdapter(new DealsDataAdapter());
        mDealsRecyclerView.getAdapter().notifyDataSetChanged();
    }

    private boolean fetchData() {
        // Starts from the resource value; the end of the method lowers it if there are fewer items
        // than columns.
        mFilterGridColumns = getResources().getInteger(R.integer.shoppingactivity_option2_grid_numcolumns);

        // Every collection is emptied so that a repeated load does not append to the last one's
        // results.
        mSubCategoryDataList.clear();
        mSubCategoryDataCountList.clear();
        mBrandList.clear();
        mDealsList.clear();
        mSimilarDataRandomIds.clear();
        mViewAllActionIds.clear();
        // One DataBound is shared by every fetch below and is reset before each later fetch, so
        // bounds from one request do not leak into the next.
        ServiceShopping.DataBound dataBound = new ServiceShopping.DataBound();
        String subCategoryActionId = mParent.getOptionSubCategoryActionIds();
        // A null result and an empty result both end the load with the "no results" message, and
        // no deal rows are built.
        ArrayList<ServiceShoppingGridData> dataList = ShoppingHelper.fetchFilterData(mRegion, subCategoryActionId, dataBound);
        if (dataList == null) {
            mErrorDescription = mParent.getString(R.string.search_error_no_results);
            return (false);
        }
        mSubCategoryDataList.addAll(dataList);
        // A single batch is recorded: for example, 6 sub-categories give a count list of [6].
        mSubCategoryDataCountList.add(dataList.size());

        if (mSubCategoryDataList.isEmpty()) {
            mErrorDescription = mParent.getString(R.string.search_error_no_results);
            return (false);
        }
        // The parent's category index selects whose detail items become deal rows; an index past
        // the end of the category list ends the load as a failure.
        int index = mParent.getOptionCategoryIndex();
        ServiceShopping.ItemData categoryData;
        if (index < mOptionData.mCategoryList.size()) {
            categoryData = mOptionData.mCategoryList.get(index);
        } else {
            return (false);
        }

        // The layout id is checked before the type. Image items become image rows. Brand and
        // similar items each add at most one row. Any other type adds nothing.
        for (ServiceShopping.DetailItemData detailItemData : categoryData.mDetailItemList) {

            if (detailItemData.mLayoutId == ServiceShopping.LAYOUT_IMAGE_ID) {
                // For image rows, mActionName carries the image URL and mActionIds carries what
                // bindImageItem passes to launchUrl.
                mDealsList.add(new DetailData(null, detailItemData.mActionName, detailItemData.mActionIds,
                        detailItemData.mLayoutId, null, DetailData.TYPE_INVALID, 0, 0, 0, 0));
            } else if (detailItemData.mType.equals(ServiceShopping.TYPE_BRAND)) {
                // For each sub-category, brands are fetched with the ids "<detail ids>,<parent
                // sub-category data id>,<sub-category id>" and merged by data id. For example,
                // brand 7 found under sub-category 11 with quantity 3 and under 12 with quantity 2
                // becomes one entry with quantity 5, and its view-all list holds "...,11,7" and
                // "...,12,7".
                ArrayList<ServiceShoppingGridData> brandList = new ArrayList<>();
                for (ServiceShoppingGridData gridData : mSubCategoryDataList) {
                    dataBound.reset();
                    String actionIds = detailItemData.mActionIds + "," + mParent.getOptionSubCategoryDataId() + "," + gridData.getDataId();
                    ArrayList<ServiceShoppingGridData> itemBrandList = ShoppingHelper.fetchFilterData(mRegion, actionIds, dataBound);
                    if (itemBrandList != null) {
                        for (ServiceShoppingGridData itembrand : itemBrandList) {
                            ServiceShoppingGridData foundBrand = null;
                            // Linear search over the brands collected so far; the first instance
                            // of each brand is kept and its quantity is added to in place.
                            for (ServiceShoppingGridData brand : brandList) {
                                if (brand.getDataId() == itembrand.getDataId()) {
                                    foundBrand = brand;
                                    break;
                                }
                            }
                            String productActionIds = actionIds + "," + itembrand.getDataId();
                            if (foundBrand != null) {
                                foundBrand.setQuantity(foundBrand.getQuantity() + itembrand.getQuantity());
                                // The list always exists here, because it is put in the map when
                                // that brand id is first added to brandList.
                                mViewAllActionIds.get(foundBrand.getDataId()).add(productActionIds);
                            } else {
                                brandList.add(itembrand);
                                ArrayList<String> viewAllActionIds = new ArrayList<>();
                                viewAllActionIds.add(productActionIds);
                                mViewAllActionIds.put(itembrand.getDataId(), viewAllActionIds);
                            }
                        }
                    }
                }
                // No row is added if no sub-category returned any brand; otherwise brands are
                // sorted by name and the row holds no action ids, only the title and the brand
                // list.
                if (!(brandList.isEmpty())) {
                    ShoppingHelper.sortByName(brandList);
                    mDealsList.add(new DetailData(detailItemData.mTitle, null, null,
                            detailItemData.mLayoutId, brandList, DetailData.TYPE_BRAND, 0, 0, 0, 0));
                }
            } else if (detailItemData.mType.equals(ServiceShopping.TYPE_SIMILAR)) {
                // A value of -2 means no unused sub-category index was found, so the row is
                // skipped.
                int randomIndex = getSimilarDataRandomId();
                if (randomIndex != -2) {
                    // The similar row uses the randomly chosen sub-category: its label becomes the
                    // row title, and dataBound's start, end and count are kept for the detail
                    // screen's sharing ids.
                    String actionIds = mParent.getOptionSubCategoryActionIds() + "," + mSubCategoryDataList.get(randomIndex).getDataId();
                    dataBound.reset();
                    ArrayList<ServiceShoppingGridData> similarList = fetchSimilarData(actionIds, detailItemData, dataBound);
                    if ((similarList != null) && !(similarList.isEmpty())) {
                        mDealsList.add(new DetailData(mSubCategoryDataList.get(randomIndex).getLabel(), detailItemData.mActionName, actionIds, detailItemData.mLayoutId,
                                similarList, DetailData.TYPE_SIMILAR, dataBound.mStartId, dataBound.mEndId, 0, dataBound.mCount));
                    }
                }
            }
        }

        // Keeps the grid from having empty columns: for example, a resource value of 4 with 3
        // sub-categories gives 3 columns.
        if (mSubCategoryDataList.size() < mFilterGridColumns) {
            mFilterGridColumns = mSubCategoryDataList.size();
        }
        return (true);
    }

    /**
     * The tag lets any adapter's onClick recover the holder from whichever child view was tapped.
     */
    private void setProperties(View.OnClickListener listener, View viewCtl, RecyclerView.ViewHolder viewHolder) {
        viewCtl.setOnClickListener(listener);
        viewCtl.setTag(viewHolder);
    }

    /**
     * Requires a non-empty mSubCategoryDataList, which fetchData ensures before calling it. The
     * first pick is seeded with the current time in milliseconds. If that index is taken, up to
     * size more picks follow, each seeded with the time plus i times 1,000,000. It returns -2 if
     * every pick hit a used index, and otherwise records and returns the index.
     */
    private int getSimilarDataRandomId() {
        boolean found;
        int randomIndex = new Random(Calendar.getInstance().getTime().getTime()).nextInt(mSubCategoryDataList.size());
        if (mSimilarDataRandomIds.contains(randomIndex)) {
            found = false;
            for (int i = 0; i < mSubCategoryDataList.size(); i++) {
                randomIndex = new Random(Calendar.getInstance().getTime().getTime() + ((long) i * 1000000)).nextInt(mSubCategoryDataList.size());
                if (!mSimilarDataRandomIds.contains(randomIndex)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return (-2);
            }
        }
        mSimilarDataRandomIds.add(randomIndex);
        return (randomIndex);
    }

    /**
     * First fetches the items for actionIds, so that dataBound gets their count. It then writes
     * that count and actionIds into the shared detail item before fetching the similar data from
     * it. It returns null if the first fetch returns null.
     */
    private ArrayList<ServiceShoppingGridData> fetchSimilarData(String actionIds, ServiceShopping.DetailItemData detailItemData, ServiceShopping.DataBound dataBound) {
        ArrayList<ServiceShoppingGridData> similarDataList = ShoppingHelper.fetchItemData(mRegion, actionIds, dataBound);
        if (similarDataList != null) {
            detailItemData.mCount = dataBound.mCount;
            detailItemData.mActionIds = actionIds;
            similarDataList = ShoppingHelper.fetchSimilarData(mRegion, detailItemData, dataBound);
        }
        return (similarDataList);
    }

    /**
     * Uses mCategoryLayout from BaseViewHolder as the view whose grid position is looked up on
     * click.
     */
    private class FilterViewHolder extends BaseViewHolder {

        public NetworkImageView mImageCtl;
        public TextView mLabelCtl;
        public View mFilterLayoutCtl;

        public FilterViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mFilterLayoutCtl = itemLayoutView.findViewById(R.id.service_shopping_category_layout_id);
            mImageCtl = (NetworkImageView) itemLayoutView.findViewById(R.id.categoryimage_id);
            mLabelCtl = (TextView) itemLayoutView.findViewById(R.id.categorylabel_id);
            mImageCtl.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Each cell is square: the activity width less two 8dp margins, divided by the columns. For
     * example, a width of 1080 with a 24 px margin and 3 columns gives (1080 - 48) / 3 = 344. The
     * column count must be above zero here.
     */
    private class FilterDataAdapter extends RecyclerView.Adapter<FilterViewHolder> implements View.OnClickListener {

        private final int itemSize;

        public FilterDataAdapter() {
            final int MARGIN_SIZE = getResources().getDimensionPixelSize(R.dimen.dp_8);
            itemSize = (JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH) - (MARGIN_SIZE * 2)) / mFilterGridColumns;
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View itemLayoutView = inflater.inflate(R.layout.service_shoppingactivity_option_grid_item, null);
            return new FilterViewHolder(itemLayoutView);
        }

        @Override
        public void onBindViewHolder(FilterViewHolder viewHolder, int position) {
            // All four views send taps to onClick, so tapping anywhere in the cell acts the same.
            setProperties(this, viewHolder.mCategoryLayout, viewHolder);
            setProperties(this, viewHolder.mFilterLayoutCtl, viewHolder);
            setProperties(this, viewHolder.mImageCtl, viewHolder);
            setProperties(this, viewHolder.mLabelCtl, viewHolder);
            CoreHelper.setSize(viewHolder.mFilterLayoutCtl, itemSize, itemSize);

            ServiceShoppingGridData shoppingData = mSubCategoryDataList.get(position);

            String imageUrl;
            // The thumbnail is preferred, and the full image is used only when no thumbnail is
            // set.
            if (shoppingData.hasThumbnailImageUrl()) {
                imageUrl = shoppingData.getThumbnailImageUrl();
            } else {
                imageUrl = shoppingData.getImageUrl();
            }
            viewHolder.mImageCtl.setImageUrl(imageUrl, ServiceShoppingActivity.getJeeOPlusImageLoaderDelegate().getImageLoader());
            viewHolder.mLabelCtl.setText(shoppingData.getLabel());
        }

        @Override
        public int getItemCount() {
            return (mSubCategoryDataList.size());
        }

        @Override
        public void onClick(View view) {
            FilterViewHolder viewHolder = (FilterViewHolder) view.getTag();
            // The position comes from the cell's layout view in the grid; NO_POSITION means the
            // view is not a current child, and the tap is ignored.
            int position = mOptionsRecyclerView.getChildPosition(viewHolder.mCategoryLayout);
            if (position != RecyclerView.NO_POSITION) {
                String actionIds = null;
                String subCategoryActionId = mParent.getOptionSubCategoryActionIds();
                // With a single batch, as fetchData makes, the else branch is used. With several
                // batches, the loop walks the running totals; for example, counts [4, 3] and
                // position 5 give prevCount 4 and nextCount 7, so 5 falls in the second batch.
                // Both branches build the same id string.
                if ((mSubCategoryDataCountList.size() != 1) && (position >= mSubCategoryDataCountList.get(0))) {
                    int count = 0;
                    for (int i = 1; i < mSubCategoryDataCountList.size(); i++) {
                        int prevCount = count + mSubCategoryDataCountList.get(i - 1);
                        int nextCount = prevCount + mSubCategoryDataCountList.get(i);
                        if ((position >= prevCount) && (position < nextCount)) {
                            actionIds = subCategoryActionId + "," + mSubCategoryDataList.get(position).getDataId();
                            break;
                        }
                        count = prevCount;
                    }
                } else {
                    actionIds = subCategoryActionId + "," + mSubCategoryDataList.get(position).getDataId();
                }
                if (actionIds != null) {
                    // Opens the filtered list with the parent's sub-category ids joined to this
                    // sub-category's id, titled with its label.
                    CoreHelper.logMetrics(67, 0);
                    Intent intent = new Intent(getActivity(), ServiceShoppingFilterListActivity.class);
                    intent.putExtra("region", mRegion);
                    intent.putExtra("itemdata", actionIds);
                    intent.putExtra("isbookdata", false);
                    intent.putExtra("title", mSubCategoryDataList.get(position).getLabel());
                    intent.putExtra("res1", R.drawable.shopping_white_36);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * The view type is the row's layout id: image rows get an ImageViewHolder, every other layout
     * gets a scroll row holder. onBindViewHolder casts by the same id, so the two always agree.
     */
    private class DealsDataAdapter extends
            RecyclerView.Adapter<BaseViewHolder> implements View.OnClickListener {

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            BaseViewHolder holder;
            View itemLayoutView;
            if (viewType == ServiceShopping.LAYOUT_IMAGE_ID) {
                itemLayoutView = inflater.inflate(R.layout.service_shoppingactivity_layout_image_item, null);
                holder = new ImageViewHolder(itemLayoutView);
            } else {
                itemLayoutView = inflater.inflate(R.layout.service_shoppingactivity_layout_scroll_item, null);
                holder = new DealsScrollLayoutViewHolder(itemLayoutView, mThemePrimaryColor);
            }
            return (holder);
        }

        @Override
        public int getItemViewType(int position) {
            return (mDealsList.get(position).mLayoutId);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder viewHolder, int position) {
            final DetailData dealsData = mDealsList.get(position);

            if (dealsData.mLayoutId == ServiceShopping.LAYOUT_IMAGE_ID) {
                bindImageItem((ImageViewHolder) viewHolder, dealsData);
            } else {
                bindScrollItem((DealsScrollLayoutViewHolder) viewHolder, dealsData);
            }
        }

        @Override
        public int getItemCount() {
            return (mDealsList.size());
        }

        @Override
        public void onClick(View view) {
            BaseViewHolder viewHolder = (BaseViewHolder) view.getTag();
            // Reached from a row's action label, which bindScrollItem wires only when mActionName
            // is non-empty. It opens the filtered list with that row's action ids and title.
            int position = mDealsRecyclerView.getChildPosition(viewHolder.mCategoryLayout);
            if (position != RecyclerView.NO_POSITION) {
                DetailData dealsData = mDealsList.get(position);
                if (dealsData != null) {
                    CoreHelper.logMetrics(67, 0);
                    Intent intent = new Intent(getActivity(), ServiceShoppingFilterListActivity.class);
                    intent.putExtra("region", mRegion);
                    intent.putExtra("itemdata", dealsData.mActionIds);
                    intent.putExtra("isbookdata", false);
                    intent.putExtra("title", dealsData.mTitle);
                    intent.putExtra("res1", R.drawable.shopping_white_36);
                    startActivity(intent);
                }
            }
        }

        /**
         * A missing title or action name makes that label INVISIBLE, so it still takes space.
         * Scroll layout rows scroll horizontally, list rows are vertical, and any other layout is
         * a grid with mGridColumns columns. A new sub-adapter is set on each bind.
         */
        private void bindScrollItem(DealsScrollLayoutViewHolder viewHolder, final DetailData dealsData) {
            if ((dealsData.mTitle != null) && !(dealsData.mTitle.isEmpty())) {
                viewHolder.mTitleCtl.setVisibility(View.VISIBLE);
                viewHolder.mTitleCtl.setText(dealsData.mTitle);
            } else {
                viewHolder.mTitleCtl.setVisibility(View.INVISIBLE);
            }
            if ((dealsData.mActionName != null) && !(dealsData.mActionName.isEmpty())) {
                viewHolder.mActionCtl.setVisibility(View.VISIBLE);
                viewHolder.mActionCtl.setText(dealsData.mActionName);
                setProperties(this, viewHolder.mActionCtl, viewHolder);
            } else {
                viewHolder.mActionCtl.setVisibility(View.INVISIBLE);
            }
            RecyclerView.LayoutManager layoutManager;
            if (dealsData.mLayoutId == ServiceShopping.LAYOUT_SCROLL_ID) {
                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            } else if (dealsData.mLayoutId == ServiceShopping.LAYOUT_LIST_ID) {
                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            } else {
                layoutManager = new GridLayoutManager(getActivity(), mGridColumns, GridLayoutManager.VERTICAL, false);
                viewHolder.mRecyclerView.setClipToPadding(false);
                viewHolder.mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
                        super.getItemOffsets(outRect, itemPosition, parent);
                        outRect.set(0, 0, 0, 0);
                    }
                });
            }
            viewHolder.mRecyclerView.setLayoutManager(layoutManager);
            viewHolder.mRecyclerView.setAdapter(new ScrollSubItemDataAdapter(viewHolder.mRecyclerView, dealsData));
            viewHolder.mRecyclerView.getAdapter().notifyDataSetChanged();
        }

        private void bindImageItem(ImageViewHolder viewHolder, final DetailData dealsData) {
            // For image rows, mActionName holds the image URL, as set by fetchData.
            viewHolder.mItemImageCtl.setImageUrl(dealsData.mActionName, ServiceShoppingActivity.getJeeOPlusImageLoaderDelegate().getImageLoader());
            viewHolder.mItemImageCtl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the image hands the row's action ids to ShoppingHelper.launchUrl.
                    ShoppingHelper.launchUrl(getActivity(), mRegion, dealsData.mActionIds, 2);
                }
            });
        }
    }

    /**
     * Shows the items inside one deal row. Rows whose DetailData reports isFilter use filter
     * sub-item views; others use a layout that matches the row's layout id.
     */
    private class ScrollSubItemDataAdapter extends
            RecyclerView.Adapter<BaseViewHolder> implements View.OnClickListener {

        private DetailData mDealsData;
        private RecyclerView mRecyclerView;
        private int itemWidth;

        public ScrollSubItemDataAdapter(RecyclerView recyclerView, DetailData dealsData) {
            final int MARGIN_SIZE = getResources().getDimensionPixelSize(R.dimen.dp_4);
            // Half the activity width less two 4dp margins; for example, a width of 1080 with a 12
            // px margin gives (1080 - 24) / 2 = 528. It is applied only to grid-style items.
            itemWidth = (JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH) - (MARGIN_SIZE * 2)) / 2;
            mRecyclerView = recyclerView;
            mDealsData = dealsData;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            BaseViewHolder holder;
            View itemLayoutView;
            if (mDealsData.isFilter()) {
                itemLayoutView = inflater.inflate(R.layout.service_shoppingdetailactivity_layout_filter_subitem, null);
                holder = new FilterSubItemViewHolder(itemLayoutView);
            } else {
                if (mDealsData.mLayoutId == ServiceShopping.LAYOUT_SCROLL_ID) {
                    itemLayoutView = inflater.inflate(R.layout.service_shoppingactivity_layout_scroll_subitem, null);
                } else if (mDealsData.mLayoutId == ServiceShopping.LAYOUT_LIST_ID) {
                    itemLayoutView = inflater.inflate(R.layout.service_shoppingactivity_layout_list_subitem, null);
                } else {
                    itemLayoutView = inflater.inflate(R.layout.service_shoppingactivity_layout_scroll_griditem, null);
                    itemLayoutView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                holder = new ScrollSubItemViewHolder(itemLayoutView);
            }
            return (holder);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder viewHolder, int position) {
            final ServiceShoppingGridData shoppingData = mDealsData.mDataList.get(position);

            if (mDealsData.isFilter()) {
                bindFilterItem((FilterSubItemViewHolder) viewHolder, shoppingData);
            } else {
                bindScrollItem((ScrollSubItemViewHolder) viewHolder, shoppingData);
            }
        }

        @Override
        public int getItemCount() {
            return (mDealsData.mDataList.size());
        }

        @Override
        public void onClick(View view) {
            BaseViewHolder viewHolder = (BaseViewHolder) view.getTag();
            // The position is looked up in this row's own inner list, not in the outer deals list.
            int position = mRecyclerView.getChildPosition(viewHolder.mCategoryLayout);
            if (position != RecyclerView.NO_POSITION) {
                if (mDealsData.isFilter()) {
                    CoreHelper.logMetrics(67, 0);
                    ServiceShoppingGridData gridData = mDealsData.mDataList.get(position);
                    Intent intent = new Intent(getActivity(), ServiceShoppingFilterListActivity.class);
                    intent.putExtra("region", mRegion);
                    // Passes every sub-category action-id string collected for this brand; if the
                    // id is not in the map, the extra is null.
                    intent.putExtra("viewallitemdata", mViewAllActionIds.get(gridData.getDataId()));
                    intent.putExtra("isbookdata", false);
                    intent.putExtra("title", gridData.getLabel());
                    intent.putExtra("res1", ShoppingHelper.getBrandOrPriceResourceId(mRegion, mDealsData.mType));
                    startActivity(intent);
                } else {
                    // Other rows open the detail screen with the row's action ids, bounds and
                    // count, so it can step through the neighboring items.
                    ServiceShopping.ItemData itemData = new ServiceShopping.ItemData();
                    itemData.mData = mDealsData.mDataList.get(position);
                    itemData.mItemIds = mDealsData.mActionIds;
                    itemData.mSharingStartId = mDealsData.mStartId;
                    itemData.mSharingEndId = mDealsData.mEndId;
                    // The item's id is the row's start id plus its position: for example, start 20
                    // at position 3 gives 23.
                    itemData.mSharingDataId = mDealsData.mStartId + position;
                    itemData.mCount = mDealsData.mDataCount;
                    CoreHelper.logMetrics(66, 0);
                    Intent intent = new Intent(getActivity(), ServiceShoppingDetailActivity.class);
                    intent.putExtra("region", mRegion);
                    intent.putExtra("itemdata", itemData);
                    startActivity(intent);
                }
            }
        }

        private void bindFilterItem(FilterSubItemViewHolder viewHolder, final ServiceShoppingGridData shoppingData) {
            setProperties(this, viewHolder.mCategoryLayout, viewHolder);
            setProperties(this, viewHolder.mImageCtl, viewHolder);
            setProperties(this, viewHolder.mLabelCtl, viewHolder);
            setProperties(this, viewHolder.mCountCtl, viewHolder);

            // The icon depends only on the region and the row's type, not on the item.
            viewHolder.mImageCtl.setImageResource(ShoppingHelper.getBrandOrPriceResourceId(mRegion, mDealsData.mType));
            CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), viewHolder.mImageCtl, R.attr.colorThemeStart, R.attr.colorThemeStart);
            viewHolder.mLabelCtl.setText(shoppingData.getLabel());

            // Quantities above zero are shown in parentheses, so 5 becomes "(5)"; otherwise the
            // count view is GONE and frees its space.
            if (shoppingData.getQuantity() > 0) {
                viewHolder.mCountCtl.setVisibility(View.VISIBLE);
                viewHolder.mCountCtl.setText("(" + Integer.toString(shoppingData.getQuantity()) + ")");
            } else {
                viewHolder.mCountCtl.setVisibility(View.GONE);
            }
        }

        private void bindScrollItem(ScrollSubItemViewHolder viewHolder, final ServiceShoppingGridData shoppingData) {
            setProperties(this, viewHolder.mCategoryLayout, viewHolder);
            setProperties(this, viewHolder.mCategoryName, viewHolder);
            setProperties(this, viewHolder.mImageCtl, viewHolder);
            setProperties(this, viewHolder.mSellingPrice, viewHolder);
            setProperties(this, viewHolder.mDiscount, viewHolder);

            viewHolder.mCategoryName.setText(shoppingData.getLabel());
            String imageUrl;
            if (shoppingData.hasThumbnailImageUrl()) {
                imageUrl = shoppingData.getThumbnailImageUrl();
            } else {
                imageUrl = shoppingData.getImageUrl();
            }
            // An image is requested only when there is a URL, whether a thumbnail or a full image.
            if ((imageUrl != null) && !(imageUrl.isEmpty())) {
                viewHolder.mImageCtl.setImageUrl(imageUrl, ServiceShoppingActivity.getJeeOPlusImageLoaderDelegate().getImageLoader());
            }
            viewHolder.mSellingPrice.setText(shoppingData.getSellingPrice());
            // A discount above zero is shown as the number followed by the label_off text;
            // otherwise the view is GONE.
            if (shoppingData.getDiscount() > 0) {
                viewHolder.mDiscount.setVisibility(View.VISIBLE);
                viewHolder.mDiscount.setText(Integer.toString(shoppingData.getDiscount()) + getString(R.string.label_off));
            } else {
                viewHolder.mDiscount.setVisibility(View.GONE);
            }
        }
    }
}
