/*
 * Shows one page of a multi-page shopping selection inside a parent container fragment: a list or
 * grid of options, a list of products, a single advertisement, or a status message. The parent
 * owns each page's PageData (query, loaded items, window bounds, selection, error text), and this
 * fragment reads and writes it through getPageDataItem(mPageId). setData builds a query from the
 * earlier pages' chosen ids and loads it on a plain thread, then renders on the UI thread; the
 * adapter loads further windows of items through ServiceShoppingWorkerTask whenever a row outside
 * the loaded range is bound. A fair lock keeps fetches apart from each other and from click
 * handling, and mIsFetchingData tells bind and selection code when loaded data cannot yet be
 * trusted. Most paths end by calling mParentFragment.setDataAvailable().
 */
package quarivik.jeeoplus.services.shopping;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore.JeeOPlusServiceMessageData;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore.MessageDataBase;
import quarivik.jeeoplus.services.ServiceNavigationAction;
import quarivik.jeeoplus.services.shopping.ServiceShopping.DataBound;
import quarivik.jeeoplus.services.shopping.ServiceShoppingContainerFragment.PageData;
import quarivik.jeeoplus.services.shopping.data.FilterViewHolder;
import quarivik.jeeoplus.services.shopping.data.ProductViewHolder;
import quarivik.jeeoplus.services.shopping.data.ServiceShoppingGridData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.utils.JeeOPlusSendMessageTask;
import quarivik.jeeoplus.utils.JeeOPlusSendMessageTask.ProcessMessage;

public class ServiceShoppingFragment extends Fragment implements ServiceNavigationAction, OnDetailsDescriptionDialogShown {
    // Data Members
    private int mPageId;
    /**
     * Compared with the JeeOPlusConstants LAYOUT_* values in setControls; a value matching none of
     * them keeps the horizontal linear layout set in onViewCreated.
     */
    private int mLayoutStyle;
    private ServiceShoppingContainerFragment mParentFragment;
    /**
     * Latest worker task started; onCancelled compares itself against this field to tell a
     * replaced task from one cancelled without a successor.
     */
    private ServiceShoppingWorkerTask mServiceShoppingWorkerTask;
    private Condition mDataAvailableCondition;
    /**
     * Product details dialog currently open, or null; whenever it is closed through this class,
     * mDetailsIndex goes back to -2.
     */
    private JeeOPlusAlertDialog mDetailsAlertDialog;
    /**
     * Description dialog opened from inside the details dialog; kept so at most one is open and so
     * it can be closed together with the details dialog.
     */
    private JeeOPlusAlertDialog mDetailsDescriptionAlertDialog;
    private ImageView mAdvertisementImageCtl;
    private TextView mAdvertisementOfferCtl;
    private TextView mAdvertisementProductLabelCtl;
    private TextView mStatusCtl;
    private RelativeLayout mAdvertisementLayoutCtl;
    private RecyclerView mRecyclerView;
    private ShoppingDataAdapter mShoppingAdapter;
    /**
     * Number of grid columns, derived from the screen width in setGridLayoutColumns before any
     * grid layout manager is built.
     */
    private int mGridLayoutColumns;
    /**
     * Row background colours for the selected and unselected states, chosen by setBackgroundColors
     * from the theme and chat mode.
     */
    private int mSelectedBackgroundColor;
    private int mUnselectedBackgroundColor;
    /**
     * True while a fetch runs; bound rows then show blank content, and selection requests refetch
     * instead of trusting the current window.
     */
    private AtomicBoolean mIsFetchingData;
    /**
     * True when the loaded page holds options or an advertisement rather than products; it picks
     * the row layout and holder type, the layout manager and whether a click moves to the next
     * page.
     */
    private boolean mIsFilter;
    private boolean mIsChatScenario;
    /**
     * False while setData or a worker task is loading; the parent reads it through isReady.
     */
    private boolean mIsReady;
    /**
     * Absolute position of the item whose details dialog is shown or requested; -2 means none.
     */
    private int mDetailsIndex;
    /**
     * Fair lock held for the whole of each fetch; click handlers take it with tryLock, so clicks
     * arriving during a fetch are dropped instead of waiting.
     */
    private ReentrantLock mLock;
    
    /**
     * Starts with no details item (-2) and nothing fetching; the condition is created from the
     * same lock that guards fetches.
     */
    public ServiceShoppingFragment(){
        mIsReady = false;
        mIsFetchingData = new AtomicBoolean(false);
        mDetailsIndex = -2;
        mLock = new ReentrantLock(true);
        mDataAvailableCondition = mLock.newCondition();
    }
    
    /**
     * The parent, page id, layout style and chat flag are placed straight into fields; the
     * arguments Bundle stays empty.
     */
    public static ServiceShoppingFragment newInstance(ServiceShoppingContainerFragment parentFragment, int pageId, int layoutStyle, boolean isChatScenario){
        
        Bundle bundle = new Bundle();
        
        ServiceShoppingFragment fragment = new ServiceShoppingFragment();
        fragment.mParentFragment = parentFragment;
        fragment.mPageId = pageId;
        fragment.mLayoutStyle = layoutStyle;
        fragment.mIsChatScenario = isChatScenario;
        fragment.setArguments(bundle);
        
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When restored from saved state no view is created, so onViewCreated does not run and
        // nothing is loaded for that instance.
        return (savedInstanceState != null ? null : inflater.inflate(R.layout.service_shopping_page, container, false));
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        // Computed first because setControls, reached through setData, may build a grid using the
        // column count.
        setGridLayoutColumns();
        
        mRecyclerView = (RecyclerView)view.findViewById(R.id.service_shopping_recyclerview_id);
        // Initial layout manager only; setControls replaces it once data is loaded and
        // mLayoutStyle is known.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        
        mStatusCtl = (TextView)view.findViewById(R.id.service_status_id);
        
        mAdvertisementLayoutCtl = (RelativeLayout)view.findViewById(R.id.service_shopping_advertisement_layout_id);
        mAdvertisementOfferCtl = (TextView)view.findViewById(R.id.service_shopping_advertisement_offer_id);
        mAdvertisementProductLabelCtl = (TextView)view.findViewById(R.id.service_shopping_advertisement_label_id);
        mAdvertisementImageCtl = (ImageView)view.findViewById(R.id.service_shopping_advertisement_id);
        // Tapping the advertisement image opens the URL of the first loaded item, and only outside
        // subscriber mode and when the page has items.
        mAdvertisementImageCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                
                // Respond to the click, as required
                if(!mParentFragment.isInSubscriberMode()) {
                    PageData pageData = mParentFragment.getPageDataItem(mPageId);
                    
                    if(!pageData.isEmptyData()) {
                        ShoppingHelper.launchUrl(ServiceShoppingFragment.this.getActivity(), 
                                                 ServiceShoppingFragment.this.mParentFragment.getRegion(),
                                                 pageData.mItemsData.get(0).getProductUrl(), 
                                                 1);
                    }
                }
            }
        });
        
        RelativeLayout relativeLayout = (RelativeLayout)view.findViewById(R.id.service_shopping_pagelayout_id);
        // The page takes its size from layout params supplied by the parent container.
        relativeLayout.setLayoutParams(mParentFragment.getFrameLayoutParams());
        
        // Starts the first load for this page once all controls are found.
        setData();
    }
    
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
    }
    
    @Override
    public void onDetach(){
        
        super.onDetach();
    }
    
    @Override
    public void resetData(){
        // Stops any running worker first so it does not write into the window being discarded.
        cancelShoppingTaskToFinish();
        
        if(mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            // A null RecyclerView is what isUIResetted checks, so a fetch that finishes later
            // skips all view updates but still signals the parent.
            mRecyclerView = null;
        }
        
        if(mShoppingAdapter != null) {
            // Outside subscriber mode this also sets the page's selection index to -1 and clears
            // the highlight of the last selected row.
            mShoppingAdapter.reset();
            mShoppingAdapter = null;
        }
    }
    
    @Override
    public void setData() {
        setData(false);
    }
    
    @Override
    public boolean validateData() {
        // Valid as long as the last fetch did not mark the page data invalid; empty or errored
        // data still counts as valid here.
        return !mParentFragment.getPageDataItem(mPageId).isInvalidData();
    }

    @Override
    public boolean isRefreshAvailable() {
        // Refresh is offered after any stored error text or after a failed service call.
        PageData pageData = mParentFragment.getPageDataItem(mPageId);
        return (pageData.hasErrorDescription() || pageData.isInvalidData());
    }

    @Override
    public void updateData(){
        setData(true);
    }
    
    @Override
    public boolean isReady(){
        return mIsReady;
    }
    
    @Override
    public int getPageId(){
        return mPageId;
    }
    
    @Override
    public boolean isNextAvailable() {
        // Next is offered only on option or advertisement pages whose data loaded; product pages
        // open details instead.
        return (mIsFilter && !mParentFragment.getPageDataItem(mPageId).isInvalidData()); 
    }

    @Override
    public boolean isFilterAvailable(){
        return false;
    }
    
    public boolean isSortAvailable(){
        return false;
    }

    public void filterData(){ }
    
    public void sortData(){ }
    
    @Override
    public void onDetailsDescriptionDialogShown(JeeOPlusAlertDialog alertDialog) {
        // Closes the previous description dialog before keeping the new one, so at most one stays
        // open.
        if(mDetailsDescriptionAlertDialog != null) {
            mDetailsDescriptionAlertDialog.dismiss();
        }
        
        mDetailsDescriptionAlertDialog = alertDialog;
    }
    
    /**
     * Returns -2 when no details dialog is shown or requested.
     */
    public int getDetailsWindowIndex() {
        return mDetailsIndex;
    }
    
    /**
     * Applies a selection and, when showDetails is true, opens the details dialog for
     * productDetailIndex; when false, it only closes any open details and description dialogs.
     */
    public void setCurrentSelectionWithProductDetails(int dataType, int count, int startId, int endId, int selectionIndex, int productDetailIndex, boolean showDetails){
        if(showDetails) {
            // An open details dialog, with its description dialog, is closed first so the new one
            // replaces it rather than stacking.
            if(mDetailsAlertDialog != null){
                if(mDetailsDescriptionAlertDialog != null){
                    mDetailsDescriptionAlertDialog.dismiss();
                    mDetailsDescriptionAlertDialog = null;
                }
                
                mDetailsAlertDialog.dismiss();
                mDetailsAlertDialog = null;
                mDetailsIndex = -2;
            }
            
            PageData pageData = mParentFragment.getPageDataItem(mPageId);
            
            // With the UI reset nothing is shown, and the method falls through to signal the
            // parent.
            if(mRecyclerView != null && mShoppingAdapter != null) {
                mDetailsIndex = productDetailIndex;
                
                // Shown at once only when no fetch runs and the item lies in the loaded window;
                // for example with window 0..19, index 7 opens directly while index 25 forces a
                // refetch centred on 25.
                if(!mIsFetchingData.get() && pageData.mDataBound != null && productDetailIndex >= pageData.mDataBound.mStartId && productDetailIndex <= pageData.mDataBound.mEndId) {
                    pageData.mSelectionIndex = selectionIndex;
                    mShoppingAdapter.notifyDataSetChanged();
                    
                    mRecyclerView.scrollToPosition(productDetailIndex);
                    showProductDetail();
                }
                else {
                    // The refetch path returns early without signalling the parent; the new task
                    // signals it when it completes or is cancelled.
                    cancelShoppingTaskToFinish();
                    
                    setDataBoundToFetchData(productDetailIndex);
                    
                    pageData.mSelectionIndex = selectionIndex;
                    
                    // The task opens the details dialog for productDetailIndex after loading and
                    // scrolls to it.
                    mServiceShoppingWorkerTask = new ServiceShoppingWorkerTask(productDetailIndex, true);
                    mServiceShoppingWorkerTask.execute();
                    
                    return;
                }
            }
        }
        else {
            if(mDetailsAlertDialog != null){
                if(mDetailsDescriptionAlertDialog != null){
                    mDetailsDescriptionAlertDialog.dismiss();
                    mDetailsDescriptionAlertDialog = null;
                }
                
                mDetailsAlertDialog.dismiss();
                mDetailsAlertDialog = null;
                mDetailsIndex = -2;
            }
        }
        
        mParentFragment.setDataAvailable();
    }
    
    /**
     * Moves the selection to selectionIndex when dataType and count match the loaded results,
     * refetching a window around it if it is not loaded; otherwise it only signals the parent.
     */
    public void setCurrentSelection(int dataType, int count, int startId, int endId, int selectionIndex){
        PageData pageData = mParentFragment.getPageDataItem(mPageId);
        
        if(mRecyclerView != null && mShoppingAdapter != null && pageData.mDataBound != null && dataType == pageData.mDataBound.mDataType && count == pageData.mDataBound.mCount) {
            // The fast path needs no running fetch and the index inside the loaded window;
            // everything else goes through a new task.
            if(!mIsFetchingData.get() && selectionIndex >= pageData.mDataBound.mStartId && selectionIndex <= pageData.mDataBound.mEndId){
                pageData.mSelectionIndex = selectionIndex;
                mShoppingAdapter.notifyDataSetChanged();
            
                mRecyclerView.scrollToPosition(selectionIndex);
            }
            else{
                cancelShoppingTaskToFinish();
                
                setDataBoundToFetchData(selectionIndex);
                
                pageData.mSelectionIndex = selectionIndex;
                
                // -2 tells the task to open no details dialog; true makes it scroll to the stored
                // selection index afterwards.
                mServiceShoppingWorkerTask = new ServiceShoppingWorkerTask(-2, true);
                mServiceShoppingWorkerTask.execute();
                
                return;
            }
        }

        mParentFragment.setDataAvailable();
    }
    
    /**
     * Runs on the thread started by setData and holds the lock for its whole length, so worker
     * tasks wait and clicks are ignored until it finishes.
     */
    private void fetchShoppingDataThreadHandler(){
        try{
            mLock.lock();
            mIsFetchingData.set(true);
        
            PageData pageData = mParentFragment.getPageDataItem(mPageId);
        
            // Data type -2 and the cleared lists mark the page as not loaded until getData refills
            // them.
            pageData.mDataBound.mDataType = -2;
            pageData.mItemsData.clear();
            pageData.mErrorDescription= null;
            
            // Outside subscriber mode the window bounds are reset to -2 before the query; in
            // subscriber mode the existing bounds are kept and passed to getData.
            if(!mParentFragment.isInSubscriberMode()) {
                pageData.mDataBound.mStartId = -2;
                pageData.mDataBound.mEndId = -2;
            }
        
            if(pageData.mOriginalDataQuery != null) {
                // getData fills mItemsData and mDataBound for the region and query, and returns a
                // status byte that setErrorState turns into error text.
                byte statusCode = ServiceShopping.getInstance().getData(mParentFragment.getRegion(), pageData.mOriginalDataQuery, pageData.mItemsData, pageData.mDataBound);
                setErrorState(pageData, statusCode);
            
                if(!pageData.isInvalidData() && !pageData.isEmptyData()) {
                    // mIsFilter changes only when data loaded; after a failure it keeps its
                    // earlier value.
                    mIsFilter = (pageData.isOption() || pageData.isAdvertisement());
                
                    if(pageData.isAdvertisement()){
                        // The advertisement image is downloaded here, off the UI thread, so
                        // showAdvertisement only has to set a bitmap.
                        ServiceShoppingGridData data = pageData.mItemsData.get(0);
                        data.setImage(JeeOPlusHttpRequestService.getImageFromUrl(data.getImageUrl()));
                    }
                }
            }
        }
        finally{
            // The flag and lock are released in finally so a throwing getData cannot leave clicks
            // blocked or binds showing blank rows.
            mIsFetchingData.set(false);
            mLock.unlock();
        }
    }
    
    /**
     * Status 5 leaves the error text as it is; other statuses are mapped to a string when the
     * fragment is attached, and a null string also leaves the old value.
     */
    private void setErrorState(PageData pageData, byte statusCode) {
        if(statusCode == 5){
            // No error description is set for this status
        }
        else {
            // Add the error description to the control
            if(getActivity() != null){
                String resultError = JeeOPlusHelper.getErrorString(getActivity(), statusCode);
                
                if(resultError != null){
                    pageData.mErrorDescription = resultError;
                }
            }
        }
    }
    
    /**
     * Shows only the status text, hiding the advertisement panel and the list.
     */
    private void showErrorDescription(String errorDescription) {
        mStatusCtl.setText(errorDescription);
        mStatusCtl.setVisibility(View.VISIBLE);
        mAdvertisementLayoutCtl.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
    }
    
    private void showAdvertisement(PageData pageData) {
        // Needs at least one item; setControls calls it only after ruling out empty data.
        ServiceShoppingGridData gridData = pageData.mItemsData.get(0);
        
        mStatusCtl.setVisibility(View.GONE);
        mAdvertisementLayoutCtl.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        
        String text = gridData.getOffer();
        // Offer and label views are hidden when their text is null or empty, so no blank line is
        // left.
        mAdvertisementOfferCtl.setVisibility((text == null || text.isEmpty() ? View.GONE : View.VISIBLE));
        mAdvertisementOfferCtl.setText(text);
        
        text = gridData.getAdvProductDescription();
        mAdvertisementProductLabelCtl.setVisibility((text == null || text.isEmpty() ? View.GONE : View.VISIBLE));
        mAdvertisementProductLabelCtl.setText(text);
        
        mAdvertisementImageCtl.setImageBitmap(gridData.getIcon());
    }
    
    /**
     * Renders whatever PageData holds, with a new adapter each time; checks run in order: stored
     * error text, invalid data, empty data, then content.
     */
    private void setControls() {
        setBackgroundColors();
            
        PageData pageData = mParentFragment.getPageDataItem(mPageId);

        mShoppingAdapter = new ShoppingDataAdapter();
        mRecyclerView.setAdapter(mShoppingAdapter);
            
        if(pageData.hasErrorDescription()) {
            showErrorDescription(pageData.mErrorDescription);
            // All three failure branches disable the parent's action control, so no action is
            // offered for a page without content.
            disableServiceActionControl();
        }
        else if(pageData.isInvalidData()) {
            // Stored in PageData so that hasErrorDescription, and with it isRefreshAvailable,
            // report the failure later.
            pageData.mErrorDescription = getString(R.string.error_service_failed);
            showErrorDescription(pageData.mErrorDescription);
            disableServiceActionControl();
        }
        else if(pageData.isEmptyData()) {
            pageData.mErrorDescription = getString(R.string.error_data_unavailable);
            showErrorDescription(pageData.mErrorDescription);
            disableServiceActionControl();
        }
        else {
            // Cleared so a page that loaded after an earlier failure no longer reports an error.
            pageData.mErrorDescription= null;
            
            if(pageData.isAdvertisement()){
                showAdvertisement(pageData);
            }
            else {
                mStatusCtl.setVisibility(View.GONE);
                mAdvertisementLayoutCtl.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                mAdvertisementImageCtl.setImageBitmap(null);
                
                RecyclerView.LayoutManager layoutManager = null;
                
                if(mLayoutStyle == JeeOPlusConstants.LAYOUT_HORIZONTAL){
                    layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                }
                else if(mLayoutStyle == JeeOPlusConstants.LAYOUT_VERTICAL){
                    layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                }
                else if(mLayoutStyle == JeeOPlusConstants.LAYOUT_GRIDVIEW_HORIZONTAL){
                    layoutManager = new GridLayoutManager(getActivity(), mGridLayoutColumns, GridLayoutManager.HORIZONTAL, false);
                }
                else if(mLayoutStyle == JeeOPlusConstants.LAYOUT_GRIDVIEW_VERTICAL){
                    // The vertical grid style uses a grid only for option pages; products get one
                    // vertical column.
                    if(mIsFilter) {
                        layoutManager = new GridLayoutManager(getActivity(), mGridLayoutColumns, GridLayoutManager.VERTICAL, false);
                    }
                    else {
                        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                    }
                }

                if(layoutManager != null){
                    mRecyclerView.setLayoutManager(layoutManager);
                    mRecyclerView.setVerticalScrollBarEnabled(true);
                }
                
                mShoppingAdapter.notifyDataSetChanged();
                // Restores the stored selection after a reload; setData resets it to 0 when the
                // query changes.
                mRecyclerView.scrollToPosition(pageData.mSelectionIndex);
            }
        }
    }
    
    /**
     * Title: advertisement for advertisement pages, select option for other option pages, select
     * item for product pages.
     */
    private void setServiceActionControl() {
        int resTitle;
        PageData pageData = mParentFragment.getPageDataItem(mPageId);
        
        if(mIsFilter) {
            if(pageData.isAdvertisement()){
                resTitle = R.string.advertisement;
            }
            else{
                resTitle = R.string.select_option;
            }
        }
        else {
            resTitle = R.string.select_item;
        }

        // The first flag is false only on page 0; the next two are true for option pages and for
        // product pages respectively, and only while no error text is stored.
        mParentFragment.setServiceActionControl(
            (mPageId > 0),
            (mIsFilter && !pageData.hasErrorDescription()),
            (!mIsFilter && !pageData.hasErrorDescription()),
            getString(resTitle));
    }

    /**
     * Same first flag as setServiceActionControl, with both content flags off and an empty title.
     */
    private void disableServiceActionControl() {
        mParentFragment.setServiceActionControl(
            (mPageId > 0),
            false,
            false,
            ""); 
    }
    
    /**
     * Turns an absolute position into an index in the loaded window; with mStartId 20, position 23
     * reads item 3. Outside the window the page's data id becomes -2 and the parent's product URL
     * null.
     */
    private void setParentPageDataId(int selectionIndex){
        PageData pageData = mParentFragment.getPageDataItem(mPageId);
        int index = (selectionIndex - pageData.mDataBound.mStartId);
        
        if(index >= 0 && index < pageData.mItemsData.size()){
            ServiceShoppingGridData data = pageData.mItemsData.get(index);
            // This id is what setData appends to the query of every later page.
            pageData.mDataId = data.getDataId();
            mParentFragment.setProductUrl(data.getProductUrl());
        }
        else{
            pageData.mDataId = -2L;
            mParentFragment.setProductUrl(null);
        }
    }
    
    private void showProductDetail(){
        // Opens the details dialog for mDetailsIndex if that item is in the loaded window, and
        // does nothing otherwise.
        PageData pageData = mParentFragment.getPageDataItem(mPageId);
        int index = (mDetailsIndex - pageData.mDataBound.mStartId);
        
        if(index >= 0 && !pageData.isEmptyData() && index < pageData.mItemsData.size()){
            final ServiceShoppingGridData data = pageData.mItemsData.get(index);
            // Data type 3 selects the book layout and book fields; every other type uses the
            // product layout.
            final boolean isBook = (pageData.mDataBound.mDataType == 3);
            
            int horizViewPadding = getResources().getDimensionPixelSize(R.dimen.medium_margin_horizontal);
            int iconPadding = getResources().getDimensionPixelSize(R.dimen.large_padding_size);
            int iconColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getActivity(), R.attr.colorPrimary));
            int viewTopPadding = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);

            LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView;
            
            dialogView = vi.inflate((isBook ? R.layout.service_shopping_book_details : R.layout.service_shopping_product_details), null);
            
            View buyCtl = dialogView.findViewById(R.id.service_buy_id);
            CoreHelper.setRoundedCornerControl(buyCtl, ShoppingHelper.getActionControlBackgroundColor(), R.dimen.service_common_action_control_radius);
            
            mDetailsAlertDialog = new JeeOPlusAlertDialog(getActivity());
            mDetailsAlertDialog.setIcon(R.drawable.shopping_white_36, iconColor, iconPadding, ImageView.ScaleType.FIT_CENTER);
            mDetailsAlertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
            mDetailsAlertDialog.setChildView(dialogView, 0, viewTopPadding, 0, 0);
            mDetailsAlertDialog.setHorizViewPadding(horizViewPadding);
            
            if(isBook) {
                ShoppingHelper.setBookDetails(getActivity(), this, dialogView, data, mParentFragment.getServiceImageLoader());
            }
            else {
                ShoppingHelper.setProductDetails(getActivity(), this, dialogView, data, mParentFragment.getServiceImageLoader());
            }
            
            // The buy control gets a listener only outside subscriber mode, so there it does
            // nothing when tapped.
            if(!mParentFragment.isInSubscriberMode()){
                buyCtl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        // Dismiss the details dialog
                        if(mDetailsAlertDialog != null){
                            mDetailsAlertDialog.dismiss();
                            mDetailsAlertDialog = null;
                        }
                        
                        mDetailsIndex = -2;
                        
                        CoreHelper.logMetrics(70, 0);
                        ShoppingHelper.launchUrl(getActivity(), mParentFragment.getRegion(), data.getProductUrl(), 2);
                    }
                });
            }

            // In publisher mode the close is reported to the parent with the index still set, and
            // only then is the index cleared.
            mDetailsAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(mParentFragment.isInPublisherMode()) {
                        mParentFragment.setUIProductDetailsIndexAsync(mParentFragment.getDataId(), mPageId, mDetailsIndex, false);
                    }
                    
                    mDetailsAlertDialog = null;
                    mDetailsIndex = -2;
                }
            });
            
            mDetailsAlertDialog.show();
            
            // In publisher mode the parent is also told that the details dialog for this index was
            // opened.
            if(mParentFragment.isInPublisherMode()) {
                mParentFragment.setUIProductDetailsIndexAsync(mParentFragment.getDataId(), mPageId, mDetailsIndex, true); 
            }
        }
    }
    
    /**
     * Centres a window of up to 2N-1 items on the selection, N being MAX_PRODUCTS_FETCH_COUNT,
     * clamped to 0..count-1; with N 10, selection 3 and count 50 the window is 0..12.
     */
    private void setDataBoundToFetchData(int selectionIndex) {
        PageData pageData = mParentFragment.getPageDataItem(mPageId);
        
        int startIndex = selectionIndex - ServiceShopping.MAX_PRODUCTS_FETCH_COUNT + 1;
        if(startIndex < 0){
            startIndex = 0;
        }
        
        int endIndex = selectionIndex + ServiceShopping.MAX_PRODUCTS_FETCH_COUNT - 1;
        if(endIndex >= pageData.mDataBound.mCount){
            endIndex = pageData.mDataBound.mCount - 1;
        }
        
        pageData.mDataBound.mStartId = startIndex;
        pageData.mDataBound.mEndId = endIndex;
        // Resetting the type and clearing the items marks the new window as not yet loaded, so
        // binds show blank rows until the task fills it.
        pageData.mDataBound.mDataType = -2;

        pageData.mItemsData.clear();
    }
    
    /**
     * Only acts while a fetch is flagged as running and a task exists; the task's own callbacks
     * handle what follows.
     */
    private void cancelShoppingTaskToFinish(){
        // Cancel the worker task to finish the task 
        if(mIsFetchingData.get() && mServiceShoppingWorkerTask != null){
            mServiceShoppingWorkerTask.cancelPotentialWork();
        }
    }

    /**
     * resetData nulls the RecyclerView, so this tells late results that the page's views are gone.
     */
    private boolean isUIResetted() {
        return (mRecyclerView == null);
    }
    
    /**
     * Either renders existing data at once or starts a background load; isRefreshRequired skips
     * building the query and reloads with the stored one.
     */
    private void setData(boolean isRefreshRequired) {
        mIsReady = false;
        
        PageData pageData = mParentFragment.getPageDataItem(mPageId);
        
        if(mParentFragment.isInSubscriberMode()) {
            // && binds tighter than ||, so in subscriber mode advertisement pages always render
            // from existing data, and other pages do so only for a non-refresh call that already
            // has error text.
            if(!isRefreshRequired && pageData.hasErrorDescription() || pageData.isAdvertisement()) {
                setControls();
                setServiceActionControl();
                mParentFragment.setDataAvailable();
                mIsReady = true;
                return;
            }
        }
        else {
            if(!isRefreshRequired) {
                // Query is "-1", the parent's data id, then each earlier page's chosen id; for
                // page 2, parent id 7 and earlier ids 11 and 12 it reads "-1,7,11,12".
                pageData.mDataQuery = "-1," + mParentFragment.getDataId();
                
                for(int i=0; i<mPageId; i++) {
                    pageData.mDataQuery += ("," + mParentFragment.getPageDataItem(i).mDataId);
                }
                
                // Kept before the advertisement suffix, so it identifies the selection path
                // without ",-1".
                String selectionDataId = pageData.mDataQuery;
                
                if(pageData.isAdvertisement()) {
                    pageData.mDataQuery += ",-1";
                    pageData.mOriginalDataQuery = pageData.mDataQuery;
                }
                else {
                    // Same path as the last load with usable data: no fetch, only the action
                    // control, the publisher state and the parent signal are refreshed.
                    if(pageData.mCurrentSelectionDataId != null && pageData.mDataQuery.equals(pageData.mCurrentSelectionDataId)) {
                        if(!pageData.hasErrorDescription() && !pageData.isEmptyData()) {
                            setServiceActionControl();
                            
                            if(!mParentFragment.isInRestoreMode() && mParentFragment.isInPublisherMode()) {
                                mParentFragment.setCurrentStateAsync();
                            }

                            mParentFragment.setDataAvailable();
                            mIsReady = true;
                            return;
                        }
                    }
                    else {
                        // Set the current selected page data id
                        pageData.mCurrentSelectionDataId = selectionDataId;
                        // A new path starts with the first item selected.
                        pageData.mSelectionIndex = 0;
                        pageData.mOriginalDataQuery = pageData.mDataQuery;
                    }
                }
            }
        }
            
        // Reached by every path that needs a fetch, including all subscriber-mode calls not
        // answered above.
        mStatusCtl.setVisibility(View.VISIBLE);
        mStatusCtl.setText(R.string.status_please_wait);
        mRecyclerView.setVisibility(View.GONE);
            
        // A plain thread rather than the worker task, because this call reloads the whole page,
        // advertisement included, from mOriginalDataQuery.
        Thread thread = new Thread() {
            @Override
            public void run() {
                fetchShoppingDataThreadHandler();
                	
                // Results are rendered only while the fragment still has an activity and a view;
                // otherwise the parent is signalled from this background thread.
                if(getActivity() != null && getView() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // resetData may run between posting and running this block, so the
                            // view check is repeated on the UI thread.
                            if(!isUIResetted()) {
                                setControls();
                                setServiceActionControl();
                                	
                                if(!mParentFragment.isInRestoreMode() && mParentFragment.isInPublisherMode()) {
                                    mParentFragment.setCurrentStateAsync();
                                }
                            }
	
                            mParentFragment.setDataAvailable();
                            mIsReady = true;
                            return;
                        }
                    });
                }
                else {
                    mParentFragment.setDataAvailable();
                    mIsReady = true;
                    return;
                }
            }
        };
        
        thread.start();
        return;
    }
    
    private void setGridLayoutColumns(){
        // On API 17 and later the real metrics give the full display width including system
        // decorations.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            display.getRealMetrics(metrics);
        }
        else{
            display.getMetrics(metrics);
        }

        int width = getResources().getDimensionPixelSize(R.dimen.shopping_gridlayout_size);
        // Integer division drops any remainder, e.g. 1080 px wide with 300 px cells gives 3
        // columns.
        mGridLayoutColumns = (metrics.widthPixels / width);
    }
    
    private void setBackgroundColors() {
        // Set the background selection and non selection color to list items
        if(mIsChatScenario || !JeeOPlusPreferences.isDarkTheme()) {
            mSelectedBackgroundColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getActivity(), R.attr.colorSelectionBackground));
        }
        else {
            mSelectedBackgroundColor = getResources().getColor(R.color.panel_medium_background_selection_color_black);
        }
        
        int colorId;
        
        // In chat mode unselected rows stay light whatever the theme.
        if(mIsChatScenario) {
            colorId = android.R.color.background_light;
        }
        else{
            colorId = (JeeOPlusPreferences.isDarkTheme() ? R.color.color_black2 : android.R.color.background_light);
        }
        
        mUnselectedBackgroundColor = getResources().getColor(colorId);
    }
    
    /**
     * Sends the item at mDetailsIndex into the chat as an encoded message; out-of-window or empty
     * data sends nothing.
     */
    private void chatSendMessage() {
        PageData pageData = mParentFragment.getPageDataItem(mPageId);
        int index = (mDetailsIndex - pageData.mDataBound.mStartId);
        
        if(index >= 0 && !pageData.isEmptyData() && index < pageData.mItemsData.size()){
            final ServiceShoppingGridData itemData = pageData.mItemsData.get(index);
            // Data type 2 is encoded as a product and every other type as a book, matching the
            // message kind built below.
            final boolean isProductData = (pageData.mDataBound.mDataType == 2);
            
            ProcessMessage processMessage = new ProcessMessage() {
                @Override
                public MessageDataBase getMessage() {
                    JeeOPlusServiceMessageData messageData = null;
                    String contents;
                    
                    if(isProductData){
                        contents = ServiceShopping.encodeProductData(mParentFragment.getRegion(), itemData);
                    }
                    else {
                        contents = ServiceShopping.encodeBookData(mParentFragment.getRegion(), itemData);
                    }
                    
                    if(contents != null) {
                        Date timeStamp = Calendar.getInstance().getTime();
                        // The message id is the current time in milliseconds.
                        long id = timeStamp.getTime();
    
                        messageData = 
                            (isProductData ? 
                                JeeOPlusMessageStore.getInstance().getServiceShoppingProductMessageData(id, true, contents, timeStamp, (byte) 0, null) :
                                JeeOPlusMessageStore.getInstance().getServiceShoppingBookMessageData(id, true, contents, timeStamp, (byte) 0, null));
                    }
                    
                    // Null when encoding failed, and postMessage then sends nothing.
                    return messageData;
                }
                
                @Override
                public void postMessage(MessageDataBase messageData) {
                    if(messageData != null) {
                        mParentFragment.chatSendMessage(messageData);
                    }
                }
            };
            
            // Post the message
            JeeOPlusSendMessageTask sendMessageTask = new JeeOPlusSendMessageTask(processMessage);
            sendMessageTask.execute();
        }
    }
    
    /**
     * Loads the window already set by setDataBoundToFetchData, then shows the list and optionally
     * scrolls or opens a details dialog.
     */
    private class ServiceShoppingWorkerTask extends AsyncTask<Void, Void, Boolean> {
        private int mProductDetailsPosition;
        private boolean mScrollToSelectedIndex;
        
        /**
         * Used by the adapter's on-demand loads: no details dialog and no scrolling, since the
         * user is already looking at the rows.
         */
        public ServiceShoppingWorkerTask() {
            mProductDetailsPosition = -2;
            mScrollToSelectedIndex = false;
        }
        
        public ServiceShoppingWorkerTask(int detailsPosition, boolean scrollToSelectedIndex) {
            mProductDetailsPosition = detailsPosition;
            mScrollToSelectedIndex = scrollToSelectedIndex;
        }
        
        @Override
        protected void onPreExecute() {
            // Set on the UI thread before the background part starts, so binds that happen in
            // between already show blank rows.
            mIsFetchingData.set(true);
            mIsReady = false;
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            try{
                // lock() does not react to interruption, so a task cancelled while waiting still
                // gets the lock, and the check below then skips the query.
                mLock.lock();
            
                //  isCancelled() method should be used as general guidance to finish the task
                if(!isCancelled()){
                    PageData pageData = mParentFragment.getPageDataItem(mPageId);
                
                    if(pageData != null){
                        // Queries with mCurrentSelectionDataId, which setData sets to the same
                        // string as mOriginalDataQuery for non-advertisement pages.
                        byte statusCode = ServiceShopping.getInstance().getData(mParentFragment.getRegion(), pageData.mCurrentSelectionDataId, pageData.mItemsData, pageData.mDataBound);
                        setErrorState(pageData, statusCode);
                        
                        // True only for valid, non-empty results; otherwise onPostExecute picks
                        // the error text.
                        return !pageData.isInvalidData() && !pageData.isEmptyData();
                    }
                }
            }
            finally{
                mLock.unlock();
            }
            
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Flags are restored before any UI work so a later bind or selection sees the new
            // window as usable.
            mIsReady = true;
            mIsFetchingData.set(false);
            
            if(mParentFragment != null && getActivity() != null) {
                if(isCancelled()){
                    mParentFragment.setDataAvailable();
                }
                else if(isUIResetted()) {
                    mParentFragment.setDataAvailable();
                }
                else {
                    PageData pageData = mParentFragment.getPageDataItem(mPageId);
                    
                    if(success) {
                        pageData.mErrorDescription = null;
                        
                        mStatusCtl.setVisibility(View.GONE);
                        mAdvertisementLayoutCtl.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        
                        // Rows currently bound as blank are rebound with the loaded items.
                        mShoppingAdapter.notifyDataSetChanged();
                        
                        // A details request takes precedence over scrolling to the stored
                        // selection.
                        if(mProductDetailsPosition != -2) {
                            mRecyclerView.scrollToPosition(mProductDetailsPosition);
                            mDetailsIndex = mProductDetailsPosition;
                            showProductDetail();
                        }
                        else if(mScrollToSelectedIndex){
                            mRecyclerView.scrollToPosition(pageData.mSelectionIndex);
                        }
                    }
                    else {
                        // Same messages as setControls; the list stays hidden while the status
                        // text is shown.
                        if(pageData.isInvalidData()){
                            pageData.mErrorDescription = getString(R.string.error_service_failed);
                            showErrorDescription(pageData.mErrorDescription);
                        }
                        else if(pageData.isEmptyData()){
                            pageData.mErrorDescription = getString(R.string.error_data_unavailable);
                            showErrorDescription(pageData.mErrorDescription);
                        }
                        else {
                            pageData.mErrorDescription = null;
                            
                            mStatusCtl.setVisibility(View.GONE);
                            mAdvertisementLayoutCtl.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Signalled only on the non-cancelled path that still has its views; the two
                    // branches above signal it themselves.
                    mParentFragment.setDataAvailable();
                }
            }
        }

        /**
         * A cancelled task gets this call instead of onPostExecute. A task replaced by a newer one
         * leaves the flags and the parent's signal to that one; otherwise the parent is signalled
         * here, even when the page has been removed meanwhile.
         */
        @Override
        protected void onCancelled(Boolean success) {
            if(mServiceShoppingWorkerTask == this) {
                mIsReady = true;
                mIsFetchingData.set(false);
                mParentFragment.setDataAvailable();
            }
        }

        public void cancelPotentialWork() {
            // true also interrupts the background thread, which does not wake a task blocked in
            // lock().
            cancel(true);
        }
    }
    
    /**
     * Reports the full result count while holding only one window of it; binding a row outside the
     * window starts a load for the window around that row.
     */
    private class ShoppingDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        private RecyclerView.ViewHolder mSelectionViewHolder;
        
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            View itemLayoutView;
            RecyclerView.ViewHolder viewHolder;
            
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            // Holder type follows mIsFilter when the holder is created; setControls creates a new
            // adapter on each render, after mIsFilter is set by the fetch.
            if(mIsFilter) {
                itemLayoutView = inflater.inflate(R.layout.service_shopping_recycler_item, parent, false);
                viewHolder = new FilterViewHolder(mParentFragment.getRegion(), itemLayoutView); 
            }
            else {
                itemLayoutView = inflater.inflate(R.layout.service_shopping_recycler_product_item, parent, false);
                
                ProductViewHolder productViewHolder = new ProductViewHolder(itemLayoutView);
                viewHolder = productViewHolder;
                
                // The sharing control of each product row gets a round themed background and sends
                // its clicks to this adapter.
                CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), (ImageView)productViewHolder.mSharingCtl, R.attr.colorPrimary);
                productViewHolder.mSharingCtl.setOnClickListener(this);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
            
            DataBound dataBound = mParentFragment.getPageDataItem(mPageId).mDataBound;

            // Empty or out-of-window row: shown blank, any running task is cancelled, and a new
            // window centred on this position is loaded.
            if(dataBound.isEmpty() || position < dataBound.mStartId || position > dataBound.mEndId) {
                resetData(genericHolder);
                
                // Cancel previous shopping worker task
                cancelShoppingTaskToFinish();
                
                setDataBoundToFetchData(position);
                
                mServiceShoppingWorkerTask = new ServiceShoppingWorkerTask();
                mServiceShoppingWorkerTask.execute();
            }
            else if(mIsFetchingData.get()){
                resetData(genericHolder);
            }
            else if(!dataBound.isEmpty() && dataBound.mStartId <= position && position <= dataBound.mEndId) {
                ArrayList<ServiceShoppingGridData> itemsData = mParentFragment.getPageDataItem(mPageId).mItemsData;
                int index = (position - dataBound.mStartId);

                // A window whose items have not all arrived also leaves the row blank rather than
                // reading past the list.
                if(index < 0 || itemsData.isEmpty() || index >= itemsData.size()) {
                    resetData(genericHolder);
                }
                else {
                    if(position == mParentFragment.getPageDataItem(mPageId).mSelectionIndex) {
                        // Mark the selected item
                        mSelectionViewHolder = genericHolder;
                        setSelection(genericHolder, true);
                        // Binding the selected row also keeps the parent's data id and product URL
                        // in step with it.
                        setParentPageDataId(position);
                    }
                    else {
                        setSelection(genericHolder, false);
                    }
                    
                    if(mIsFilter) {
                        FilterViewHolder viewHolder = (FilterViewHolder)genericHolder;
                        viewHolder.bindData(this, mParentFragment.getPageDataItem(mPageId).mDataBound.mDataType, mParentFragment.getDataId(), itemsData.get(index), mParentFragment.getServiceImageLoader());
                    }
                    else {
                        ProductViewHolder viewHolder = (ProductViewHolder)genericHolder;
                        viewHolder.bindData(this, itemsData.get(index), mParentFragment.getServiceImageLoader());
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // Total number of results, not the number loaded.
            return mParentFragment.getPageDataItem(mPageId).mDataBound.mCount;
        }
        
        @Override
        public void onClick(View v) { 
            // Views without a tag, and clicks arriving while a fetch holds the lock, are ignored.
            if(v.getTag() != null && mLock.tryLock()) {
                try{
            
                    handleClick(v);
                
                    // On option pages a click selects and moves to the next page; on product pages
                    // the share control sends the item to chat and other views open details.
                    if(ServiceShoppingFragment.this.isNextAvailable()) {
                        mParentFragment.showNextItem();
                    }
                    else {
                        mDetailsIndex = getItemPosition(v);
                        
                        if(v.getId() == R.id.service_share_id){
                            ServiceShoppingFragment.this.chatSendMessage();
                        }
                        else{
                            showProductDetail();
                        }
                    }
                }
                finally{
                    mLock.unlock();
                }
            }
        }
        
        @Override
        public boolean onLongClick(View v) { 
            boolean status;
            
            // Same guard as onClick; returning false leaves the long press unhandled.
            if(v.getTag() == null || !mLock.tryLock()) {
                status = false;
            }
            else {
                try{
            
                    // A long press selects and opens details on any page, option pages included,
                    // and returns true to consume the event.
                    handleClick(v);
                    
                    mDetailsIndex = getItemPosition(v);
                
                    showProductDetail();
                    
                    status = true;
                }
                finally{
                    mLock.unlock();
                }
            }
            
            return status;
        }
        
        @Override
        public boolean onTouch(View v, MotionEvent event) { 
            boolean status;
            int viewId = v.getId();
            
            // For views other than the share control, subscriber mode animates the sharing control
            // and returns true, which consumes the touch so the view's own click handling does not
            // run.
            if(viewId != R.id.service_share_id){
                if(mParentFragment.isInSubscriberMode()){
                    mParentFragment.animateSharingControl(1);
                }
                
                status = mParentFragment.isInSubscriberMode();
            }
            else {
                status = false;
            }
            
            return status;
        }
        
        private int getItemPosition(View view){
            // The tag holds the row's holder; the position comes from that holder's item layout
            // within the RecyclerView.
            RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder)view.getTag();
            return mRecyclerView.getChildPosition((mIsFilter ? ((FilterViewHolder)viewHolder).mItemLayout : ((ProductViewHolder)viewHolder).mItemLayout));
        }
        
        /**
         * Outside subscriber mode the page's selection index becomes -1; the last highlighted row
         * is cleared in every mode.
         */
        private void reset(){
            if(!mParentFragment.isInSubscriberMode()){
                PageData pageData = mParentFragment.getPageDataItem(mPageId);
                
                if(pageData != null) {
                    pageData.mSelectionIndex = -1;
                }
            }
            
            if(mSelectionViewHolder != null){
                setSelection(mSelectionViewHolder, false);
                mSelectionViewHolder = null;
            }
        }
        
        private void setSelection(RecyclerView.ViewHolder viewHolder, boolean isSelection){
            if(viewHolder instanceof FilterViewHolder){
                ((FilterViewHolder)viewHolder).mCategoryLayout.setBackgroundColor((isSelection ? mSelectedBackgroundColor : mUnselectedBackgroundColor));
            }
            else {
                ((ProductViewHolder)viewHolder).mCategoryLayout.setBackgroundColor((isSelection ? mSelectedBackgroundColor : mUnselectedBackgroundColor));
            }
        }
        
        /**
         * Moves the highlight to the clicked row, stores its position, updates the parent's data
         * id and URL and scrolls to it.
         */
        private void handleClick(View v) {
            if(mSelectionViewHolder != null){
                setSelection(mSelectionViewHolder, false);
            }
            
            setSelection((RecyclerView.ViewHolder)v.getTag(), true);
            
            // Set the selection
            mSelectionViewHolder = (RecyclerView.ViewHolder)v.getTag();
            
            int position = getItemPosition(v);
            mParentFragment.getPageDataItem(mPageId).mSelectionIndex = position;
            
            setParentPageDataId(position);

            // Ensure that selected filter is visible
            mRecyclerView.scrollToPosition(position);
            
            // In publisher mode the parent is told which index was selected on this page.
            if(mParentFragment.isInPublisherMode()){
                mParentFragment.setUISelectedIndexAsync(mParentFragment.getDataId(), mPageId);
            }
        }
        
        /**
         * Clears the highlight and the holder's content so a recycled view does not show an
         * earlier item while data loads.
         */
        private void resetData(RecyclerView.ViewHolder genericHolder) {
            setSelection(genericHolder, false);
            
            if(genericHolder instanceof FilterViewHolder){
                ((FilterViewHolder)genericHolder).reset();
            }
            else if(genericHolder instanceof ProductViewHolder){
                ((ProductViewHolder)genericHolder).reset();
            }
        }
    }
}
