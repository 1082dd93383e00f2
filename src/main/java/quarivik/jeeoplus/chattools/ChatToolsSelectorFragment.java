/*
 * Shows a chat tools panel with three categories (emoticons, services and stickers). Each category
 * has a horizontal strip of selector icons and a ViewPager whose pages are fragments created per
 * selector. The fragment's mCategoryId is the shared key into three maps: pagers, strips and pager
 * adapters. A strip click, a page swipe or setData all go through setCurrentPage. setCurrentPage
 * stores the new selector as the adapter's tab id, refreshes the highlight, resets any restaurant
 * or hotel page being left, and moves the pager. The view must be inflated before setData runs,
 * because setData rebuilds the strips from getView().
 */
package quarivik.jeeoplus.chattools;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.SharingState;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.services.ServiceSharingData;
import quarivik.jeeoplus.services.hotelbooking.ServiceHotelBooking;
import quarivik.jeeoplus.services.hotelbooking.ServiceHotelBookingSelectorFragment;
import quarivik.jeeoplus.services.restaurant.ServiceRestaurant;
import quarivik.jeeoplus.services.restaurant.ServiceRestaurantSelectorFragment;
import quarivik.jeeoplus.services.shopping.ServiceShopping;
import quarivik.jeeoplus.services.shopping.ServiceShoppingGridFragment;
import quarivik.jeeoplus.services.taxi.ServiceTaxi;

public class ChatToolsSelectorFragment extends Fragment implements OnServiceGridItemClickedListener {

    /**
     * Key into mViewPager, mRecyclerViews and mSelectorPagerAdapter for the category currently
     * shown. It stays CATEGORYID_UNKNOWN until setData, and resetData sets it back to that value.
     */
    private int mCategoryId = JeeOPlusConstants.CATEGORYID_UNKNOWN;

    // Views
    private HashMap<Integer, ViewPager> mViewPager;
    /**
     * One horizontal icon strip per category, keyed by category id and filled by
     * initializeViewData. A strip's DataAdapter also defines which selector each pager position
     * stands for.
     */
    private HashMap<Integer, RecyclerView> mRecyclerViews;
    /**
     * Tint that ViewHolder.setSelected puts on the icon of the active selector; initializeViewData
     * reads it from resources.
     */
    private int mColorFilter;

    // Listeners
    private OnEmotIconBackspaceClickedListener mOnEmotIconBackspaceClickedListener = null;
    /**
     * Receives grid item clicks passed through OnChatToolsGridItemClicked. onAttach assigns it
     * from the same host object as the backspace listener.
     */
    private OnServiceGridItemClickedListener mOnServiceGridItemClickedListener = null;

    // Others
    private HashMap<Integer, SelectorPagerAdapter> mSelectorPagerAdapter;
    /**
     * Pending state for the next restaurant or hotel booking page that getItem creates. getItem
     * clears it on first use, so only one new fragment receives it.
     */
    private ArrayList<String> mRestoreState;
    /**
     * When true, setData keeps the caller's selectorId even for a category that already has an
     * adapter. It also calls configureServiceSharing on the matching page, and on every page
     * getItem creates.
     */
    private boolean mConfigureServiceSharing;
    /**
     * In the shown code its only effect is in setData: an existing adapter's stored tab does not
     * replace the caller's selectorId.
     */
    private boolean mConfigureWalkThrough;

    /**
     * Implemented by the host activity or parent fragment; it is called on every repeat of the
     * backspace button.
     */
    public interface OnEmotIconBackspaceClickedListener {
        public void OnEmotIconBackspaceClicked(View viewCtl);
    }

    /**
     * Arguments are an empty bundle; category and selector are passed later through setData.
     */
    public static ChatToolsSelectorFragment newInstance() {
        Bundle args = new Bundle();

        ChatToolsSelectorFragment fragment = new ChatToolsSelectorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored from saved state, no view is inflated.
            return null;
        }

        // attachToRoot is false, so the fragment framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.chat_tools_selector, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Builds the pagers and strips from the view that was just inflated; setData also depends
        // on these maps.
        initializeViewData();

        // Back space button
        ImageView backspaceCtl = (ImageView) view.findViewById(R.id.chat_tools_backspace_id);
        // The first click fires on touch down, the next after 1000 ms, then one every 50 ms until
        // release. For example, holding for 1.2 s gives clicks at 0, 1000, 1050, 1100, 1150 and
        // 1200 ms, which is six backspaces.
        backspaceCtl.setOnTouchListener(new RepeatListener(1000, 50, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener can be null after onDetach or releaseData, or when no host
                // implements the interface; the touch is then ignored.
                if (mOnEmotIconBackspaceClickedListener != null)
                    mOnEmotIconBackspaceClickedListener.OnEmotIconBackspaceClicked(v);
            }
        }));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity is checked first, and the parent fragment only when the activity does not
        // implement the interface. Whichever object passes the check is also cast to
        // OnServiceGridItemClickedListener, so it must implement both interfaces.
        if (activity instanceof OnEmotIconBackspaceClickedListener) {
            mOnEmotIconBackspaceClickedListener = (OnEmotIconBackspaceClickedListener) getActivity();
            mOnServiceGridItemClickedListener = (OnServiceGridItemClickedListener) getActivity();
        }
        else if (getParentFragment() instanceof OnEmotIconBackspaceClickedListener) {
            mOnEmotIconBackspaceClickedListener = (OnEmotIconBackspaceClickedListener) getParentFragment();
            mOnServiceGridItemClickedListener = (OnServiceGridItemClickedListener) getParentFragment();
        }
        else
            CoreApplication.trackException(new IllegalArgumentException(activity + " must implement interface " + OnEmotIconBackspaceClickedListener.class.getSimpleName()));
    }

    @Override
    public void onDetach() {
        // Only the backspace listener is cleared here; the grid listener stays set until
        // releaseData.
        mOnEmotIconBackspaceClickedListener = null;
        super.onDetach();
    }

    /**
     * Relays a grid item click to the host, or drops it when no host listener is set.
     */
    @Override
    public void OnChatToolsGridItemClicked(BaseChatToolsData toolsData) {
        if (mOnServiceGridItemClickedListener != null)
            mOnServiceGridItemClickedListener.OnChatToolsGridItemClicked(toolsData);
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    /**
     * Returns the active tab of the current category's adapter. It returns SELECTORID_UNKNOWN
     * before a category is chosen or before its adapter exists. DataAdapter.onBindViewHolder
     * compares each icon with this value to decide the highlight.
     */
    public int getSelectorId() {
        return (mCategoryId != JeeOPlusConstants.CATEGORYID_UNKNOWN && mSelectorPagerAdapter != null && mSelectorPagerAdapter.containsKey(mCategoryId)) ? mSelectorPagerAdapter.get(mCategoryId).getSelectorTabId() : JeeOPlusConstants.SELECTORID_UNKNOWN;
    }

    /**
     * Detaches the pagers from their adapters, empties every fragment cache and drops the
     * listeners and strips. Unlike resetData, it does not remove the cached fragments from the
     * FragmentManager and leaves mCategoryId as it is.
     */
    public void releaseData() {
        if (mViewPager != null) {
            for (ViewPager viewPager : mViewPager.values()) {
                viewPager.setAdapter(null);
            }
            mViewPager = null;
        }

        if (mSelectorPagerAdapter != null) {
            for (SelectorPagerAdapter pagerAdapter : mSelectorPagerAdapter.values()) {
                pagerAdapter.resetData();
            }
            mSelectorPagerAdapter.clear();
            mSelectorPagerAdapter = null;
        }

        mOnServiceGridItemClickedListener = null;
        mOnEmotIconBackspaceClickedListener = null;

        if (mRecyclerViews != null) {
            mRecyclerViews.clear();
            mRecyclerViews = null;
        }
    }

    public void resetData(FragmentManager fragmentManager, boolean flushFragments, boolean terminateConnections) {
        // The cached fragments are collected first because SelectorPagerAdapter.resetData below
        // empties the maps they come from.
        ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();

        if (mSelectorPagerAdapter != null) {
            for (SelectorPagerAdapter pagerAdapter : mSelectorPagerAdapter.values()) {
                fragmentList.addAll(pagerAdapter.getCachedData().values());
            }
        }

        mCategoryId = JeeOPlusConstants.CATEGORYID_UNKNOWN;

        if (mRecyclerViews != null) {
            mRecyclerViews.clear();
            mRecyclerViews = null;
        }

        if (mViewPager != null) {
            for (ViewPager viewPager : mViewPager.values()) {
                viewPager.setAdapter(null);
            }
            mViewPager = null;
        }

        if (mSelectorPagerAdapter != null) {
            for (SelectorPagerAdapter pagerAdapter : mSelectorPagerAdapter.values()) {
                pagerAdapter.resetData();
            }
            mSelectorPagerAdapter = null;
        }

        // Restaurant and hotel booking pages are reset before removal, passing
        // terminateConnections on. Every cached fragment is removed in a single transaction.
        if (!fragmentList.isEmpty()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof ServiceRestaurantSelectorFragment)
                    ((ServiceRestaurantSelectorFragment) fragment).resetData(false, terminateConnections);
                else if (fragment instanceof ServiceHotelBookingSelectorFragment)
                    ((ServiceHotelBookingSelectorFragment) fragment).resetData(false, terminateConnections);

                transaction.remove(fragment);
            }
            fragmentList.clear();

            // commitAllowingStateLoss can run after the host state has been saved; a plain commit
            // would throw IllegalStateException at that point.
            if (flushFragments)
                transaction.commitAllowingStateLoss();
            else
                transaction.commit();

            // Runs the removal immediately, so the fragments are gone from the manager when this
            // method returns.
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Precondition: the view is inflated. On the first call for a category, a new adapter is
     * created and the requested selector is used. On later calls, the adapter's stored tab wins
     * unless sharing or walk-through is being configured. For example, if the services adapter is
     * on the restaurant tab, setData(SERVICES, TAXI) ends up on the restaurant tab.
     */
    public void setData(int category, int selectorId) {
        mCategoryId = category;

        // mCategoryId is set first because each DataAdapter constructor reads it to pick its icon
        // width. This call replaces all three strip adapters.
        initializeViewData();

        SelectorPagerAdapter pagerAdapter = mSelectorPagerAdapter.get(mCategoryId);
        if (pagerAdapter == null) {
            pagerAdapter = new SelectorPagerAdapter(getFragmentManager());
            pagerAdapter.setData(mCategoryId);
            mSelectorPagerAdapter.put(mCategoryId, pagerAdapter);
            // The adapter belongs only to this category's pager; pagers of other categories keep
            // their own adapters.
            mViewPager.get(mCategoryId).setAdapter(pagerAdapter);
            pagerAdapter.notifyDataSetChanged();
        }
        else if (!mConfigureServiceSharing && !mConfigureWalkThrough) {
            selectorId = pagerAdapter.getSelectorTabId();
        }

        // Show only the views of the selected category
        for (int category_id : mViewPager.keySet())
            mViewPager.get(category_id).setVisibility(category_id == category ? View.VISIBLE : View.INVISIBLE);

        for (int category_id : mRecyclerViews.keySet())
            mRecyclerViews.get(category_id).setVisibility(category_id == category ? View.VISIBLE : View.INVISIBLE);

        // Get the correct position for the selector in the tab
        DataAdapter adapter = (DataAdapter) mRecyclerViews.get(mCategoryId).getAdapter();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            if (selectorId == adapter.getSelectorIdByPosition(position)) {
                // Change the configure for selector(s)
                if (mConfigureServiceSharing)
                    mSelectorPagerAdapter.get(mCategoryId).configureServiceSharing(position);

                setCurrentPage(position);
            }
        }

        // Rebinds the strip so that the highlight follows the current tab id.
        mRecyclerViews.get(mCategoryId).getAdapter().notifyDataSetChanged();
    }

    /**
     * Returns state only when the services category is shown, its tab is restaurant or hotel
     * booking, and that page is cached. Otherwise it returns an empty list, never null.
     */
    public ArrayList<String> getState() {
        if (mCategoryId == JeeOPlusConstants.CATEGORYID_SERVICES && mSelectorPagerAdapter != null && mSelectorPagerAdapter.containsKey(mCategoryId)) {
            int tabId = mSelectorPagerAdapter.get(mCategoryId).getSelectorTabId();
            if (tabId == JeeOPlusConstants.SELECTORID_SERVICE_RESTAURANT || tabId == JeeOPlusConstants.SELECTORID_SERVICE_HOTELBOOKING) {
                Fragment fragment = mSelectorPagerAdapter.get(mCategoryId).getCachedData().get(mSelectorPagerAdapter.get(mCategoryId).getSelectorTabId());
                if (fragment != null && fragment instanceof ServiceRestaurantSelectorFragment)
                    return ((ServiceRestaurantSelectorFragment) fragment).getState();

                if (fragment != null && fragment instanceof ServiceHotelBookingSelectorFragment)
                    return ((ServiceHotelBookingSelectorFragment) fragment).getState();
            }
        }

        return new ArrayList<String>();
    }

    public void restoreState(ArrayList<String> state) {
        // The state is held until getItem next creates a restaurant or hotel booking page.
        mRestoreState = state;
    }

    public void configureServiceSharing(boolean configure) {
        mConfigureServiceSharing = configure;
    }

    public void configureWalkThrough(boolean configure) {
        mConfigureWalkThrough = configure;
    }

    /**
     * Returns the active services page when it implements ServiceSharingData, otherwise null. It
     * also returns null for other categories or when the page is not cached.
     */
    public ServiceSharingData getServiceSharingData() {
        if (mCategoryId == JeeOPlusConstants.CATEGORYID_SERVICES && mSelectorPagerAdapter != null && mSelectorPagerAdapter.containsKey(mCategoryId)) {
            int tabId = mSelectorPagerAdapter.get(mCategoryId).getSelectorTabId();
            Fragment fragment = mSelectorPagerAdapter.get(mCategoryId).getCachedData().get(tabId);

            if (fragment instanceof ServiceSharingData)
                return ((ServiceSharingData) fragment);
        }

        return null;
    }

    /**
     * Converts a UI element id to the x pixel center of its icon in the current strip. For
     * example, with an activity width of 1080, 4 items and taxi at position 3: the item width is
     * 270 and the center is 3*270+135=945. Unmapped ids keep -2, which also means "not found", and
     * give 0. So does any exception, such as a missing strip for the category.
     */
    public int getUIElementHorizontalCenter(int uiElementId) {
        try {
            DataAdapter adapter = (DataAdapter) mRecyclerViews.get(mCategoryId).getAdapter();
            int selectorId = -2;
            switch (uiElementId) {
                case 2:
                    selectorId = JeeOPlusConstants.SELECTORID_SERVICE_FILETRANSFER;
                    break;
                case 3:
                    selectorId = JeeOPlusConstants.SELECTORID_SERVICE_TAXI;
                    break;
                case 4:
                    selectorId = JeeOPlusConstants.SELECTORID_SERVICE_SHOPPING;
                    break;
                case 7:
                    selectorId = JeeOPlusConstants.SELECTORID_SERVICE_HOTELBOOKING;
                    break;
                case 10:
                    selectorId = JeeOPlusConstants.SELECTORID_SERVICE_RESTAURANT;
                    break;
            }

            int itemPosition = adapter.getItemPositionBySelectorId(selectorId);
            if (itemPosition != -2) {
                int itemWidth = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH) / adapter.getItemCount();
                return itemWidth * itemPosition + itemWidth / 2;
            }
        }
        catch (Exception ignore) {}

        return 0;
    }

    /**
     * Always targets the services adapter, whatever category is shown, and only acts when
     * restaurant or hotel booking is its active tab and that page is cached.
     */
    public void processSharingMessageData(JeeOPlusMessageStore.JeeOPlusInfoSharingMessageData sharingMessageData) {
        if (mSelectorPagerAdapter != null && mSelectorPagerAdapter.containsKey(JeeOPlusConstants.CATEGORYID_SERVICES)) {
            int tabId = mSelectorPagerAdapter.get(JeeOPlusConstants.CATEGORYID_SERVICES).getSelectorTabId();
            if (tabId == JeeOPlusConstants.SELECTORID_SERVICE_RESTAURANT) {
                Fragment fragment = mSelectorPagerAdapter.get(JeeOPlusConstants.CATEGORYID_SERVICES).getCachedData().get(tabId);
                if (fragment instanceof ServiceRestaurantSelectorFragment)
                    ((ServiceRestaurantSelectorFragment) fragment).processSharingMessageData(sharingMessageData);
            }
            else if (tabId == JeeOPlusConstants.SELECTORID_SERVICE_HOTELBOOKING) {
                Fragment fragment = mSelectorPagerAdapter.get(JeeOPlusConstants.CATEGORYID_SERVICES).getCachedData().get(tabId);
                if (fragment instanceof ServiceHotelBookingSelectorFragment)
                    ((ServiceHotelBookingSelectorFragment) fragment).processSharingMessageData(sharingMessageData);
            }
        }
    }

    /**
     * Can run many times. The maps are created only once, but the pager listeners are set again
     * and each strip gets a fresh DataAdapter. A swipe passes its page index to setCurrentPage;
     * that index is also the strip index because getItem maps pages through the strip adapter.
     */
    private void initializeViewData() {
        mColorFilter = getResources().getColor(R.color.color_softwhite);

        // View Pager
        if (mViewPager == null)
            mViewPager = new HashMap<>();

        ViewPager viewPager = (ViewPager) getView().findViewById(R.id.chat_emoticons_viewpager_id);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentPage(position);
            }
        });
        mViewPager.put(JeeOPlusConstants.CATEGORYID_EMOTICONS, viewPager);

        viewPager = (ViewPager) getView().findViewById(R.id.chat_tools_viewpager_id);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentPage(position);
            }
        });
        mViewPager.put(JeeOPlusConstants.CATEGORYID_SERVICES, viewPager);

        viewPager = (ViewPager) getView().findViewById(R.id.chat_sticker_viewpager_id);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentPage(position);
            }
        });
        mViewPager.put(JeeOPlusConstants.CATEGORYID_STICKERS, viewPager);

        // Selector pager adapter
        if (mSelectorPagerAdapter == null)
            mSelectorPagerAdapter = new HashMap<>();

        // Recycler views
        if (mRecyclerViews == null)
            mRecyclerViews = new HashMap<>();

        // Emoticon Tab
        // Prepare the data
        ArrayList<ItemData> selectorItemDataLists = new ArrayList<>();
        selectorItemDataLists.add(new ItemData(R.drawable.emoticon_smileyyellow, JeeOPlusConstants.SELECTORID_EMOTICON_SMILEY_YELLOW));
        selectorItemDataLists.add(new ItemData(R.drawable.emoticon_smileyblack, JeeOPlusConstants.SELECTORID_EMOTICON_SMILEY_BLACK));
        selectorItemDataLists.add(new ItemData(R.drawable.emoticon_animal1, JeeOPlusConstants.SELECTORID_EMOTICON_ANIMALS1));
        selectorItemDataLists.add(new ItemData(R.drawable.emoticon_people, JeeOPlusConstants.SELECTORID_EMOTICON_PEOPLE));
        selectorItemDataLists.add(new ItemData(R.drawable.emoticon_nature, JeeOPlusConstants.SELECTORID_EMOTICON_NATURE));
        selectorItemDataLists.add(new ItemData(R.drawable.emoticon_object, JeeOPlusConstants.SELECTORID_EMOTICON_OBJECTS));
        selectorItemDataLists.add(new ItemData(R.drawable.emoticon_place, JeeOPlusConstants.SELECTORID_EMOTICON_PLACES));
        selectorItemDataLists.add(new ItemData(R.drawable.emoticon_symbol, JeeOPlusConstants.SELECTORID_EMOTICON_SYMBOLS));

        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.chat_tools_emoticons_scroll_id);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        // Turns off the layout manager's auto-measure, so the strip is sized by RecyclerView's own
        // measuring.
        layoutManager.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new DataAdapter(selectorItemDataLists));
        recyclerView.getAdapter().notifyDataSetChanged();
        mRecyclerViews.put(JeeOPlusConstants.CATEGORYID_EMOTICONS, recyclerView);

        // Service Tab
        // Prepare the data
        selectorItemDataLists = new ArrayList<>();
        // File transfer is always present, so the services strip is never empty. The other
        // services appear only when available, so positions shift; lookups therefore go by
        // selector id rather than fixed index.
        selectorItemDataLists.add(new ItemData(R.drawable.chat_tools_filetransfer_grey_36, JeeOPlusConstants.SELECTORID_SERVICE_FILETRANSFER));
        if (ServiceShopping.isAvailable())
            selectorItemDataLists.add(new ItemData(R.drawable.chat_tools_shopping_grey_36, JeeOPlusConstants.SELECTORID_SERVICE_SHOPPING));
        if (ServiceRestaurant.isAvailable())
            selectorItemDataLists.add(new ItemData(R.drawable.chat_tools_restaurant_grey_36, JeeOPlusConstants.SELECTORID_SERVICE_RESTAURANT));
        if (ServiceTaxi.isDotCabsAvailable())
            selectorItemDataLists.add(new ItemData(R.drawable.chat_tools_taxi_grey_36, JeeOPlusConstants.SELECTORID_SERVICE_TAXI));
        if (ServiceHotelBooking.isAvailable())
            selectorItemDataLists.add(new ItemData(R.drawable.chat_tools_hotel_grey_36, JeeOPlusConstants.SELECTORID_SERVICE_HOTELBOOKING));

        recyclerView = (RecyclerView) getView().findViewById(R.id.chat_tools_service_scroll_id);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new DataAdapter(selectorItemDataLists));
        recyclerView.getAdapter().notifyDataSetChanged();
        mRecyclerViews.put(JeeOPlusConstants.CATEGORYID_SERVICES, recyclerView);

        // Sticker Tab
        // Prepare the data
        selectorItemDataLists = new ArrayList<>();
        selectorItemDataLists.add(new ItemData(R.drawable.sticker_general_male, JeeOPlusConstants.SELECTORID_STICKER_MALE));
        selectorItemDataLists.add(new ItemData(R.drawable.sticker_general_female, JeeOPlusConstants.SELECTORID_STICKER_FEMALE));
        selectorItemDataLists.add(new ItemData(R.drawable.emoticon_handgestures, JeeOPlusConstants.SELECTORID_STICKER_WORDS1));

        recyclerView = (RecyclerView) getView().findViewById(R.id.chat_tools_sticker_scroll_id);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new DataAdapter(selectorItemDataLists));
        recyclerView.getAdapter().notifyDataSetChanged();
        mRecyclerViews.put(JeeOPlusConstants.CATEGORYID_STICKERS, recyclerView);
    }

    /**
     * Does nothing when the position maps to the current tab. This also stops the loop in which
     * setCurrentItem fires onPageSelected, which calls back here with the same position. The tab
     * id is stored before notifyDataSetChanged so that rebinding highlights the new icon. Any
     * exception, such as a missing adapter for the category, is reported rather than thrown.
     */
    private void setCurrentPage(int position) {
        try {
            int currentTabId = mSelectorPagerAdapter.get(mCategoryId).getSelectorTabId();
            int newTabId = ((DataAdapter) mRecyclerViews.get(mCategoryId).getAdapter()).getSelectorIdByPosition(position);
            if (currentTabId != newTabId) {
                // Set the ID selected tab parameters
                mSelectorPagerAdapter.get(mCategoryId).setSelectorTabId(newTabId);

                // Bring the selected item into full view
                ((DataAdapter) mRecyclerViews.get(mCategoryId).getAdapter()).bringToView(position);
                mRecyclerViews.get(mCategoryId).getAdapter().notifyDataSetChanged();

                // Reset the service tab that is being left
                if (mCategoryId == JeeOPlusConstants.CATEGORYID_SERVICES) {
                    // The page being left is looked up by its old tab id; a restaurant or hotel
                    // page is reset, including its connections.
                    Fragment fragment = mSelectorPagerAdapter.get(mCategoryId).getCachedData().get(currentTabId);
                    if (fragment != null) {
                        if (currentTabId == JeeOPlusConstants.SELECTORID_SERVICE_RESTAURANT && fragment instanceof ServiceRestaurantSelectorFragment) {
                            ((ServiceRestaurantSelectorFragment) fragment).resetData(true, true);
                        }
                        else if (currentTabId == JeeOPlusConstants.SELECTORID_SERVICE_HOTELBOOKING && fragment instanceof ServiceHotelBookingSelectorFragment) {
                            ((ServiceHotelBookingSelectorFragment) fragment).resetData(true, true);
                        }
                    }
                }

                // Runs after the old page is reset and before the new page's setData, so the pager
                // may create or restore the new page first.
                mViewPager.get(mCategoryId).setCurrentItem(position);

                if (mCategoryId == JeeOPlusConstants.CATEGORYID_SERVICES && (newTabId == JeeOPlusConstants.SELECTORID_SERVICE_RESTAURANT || newTabId == JeeOPlusConstants.SELECTORID_SERVICE_SHOPPING || newTabId == JeeOPlusConstants.SELECTORID_SERVICE_HOTELBOOKING)) {
                    // Calling setData for shopping, restaurant and hotel booking once their fragment exists.
                    Fragment fragment = mSelectorPagerAdapter.get(mCategoryId).getCachedData().get(newTabId);
                    // Only a page already cached gets setData; a page created later by getItem is
                    // not refreshed here.
                    if (fragment != null) {
                        if (fragment instanceof ServiceShoppingGridFragment)
                            ((ServiceShoppingGridFragment) fragment).setData();
                        else if (fragment instanceof ServiceRestaurantSelectorFragment)
                            ((ServiceRestaurantSelectorFragment) fragment).setData();
                        else if (fragment instanceof ServiceHotelBookingSelectorFragment)
                            ((ServiceHotelBookingSelectorFragment) fragment).setData();
                    }
                }
            }
        }
        catch (Exception ex) {
            CoreApplication.trackException(ex);
        }
    }

    /**
     * Pairs a strip icon drawable with the selector id it stands for.
     */
    private class ItemData {

        private int mResId;
        private int mSelectorId;

        private ItemData(int resId, int selectorId) {
            mResId = resId;
            mSelectorId = selectorId;
        }
    }

    /**
     * Backs one icon strip and also handles clicks on its items. Its list order defines both strip
     * positions and pager positions.
     */
    private class DataAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {

        private int mItemWidth;
        private int mItemHeight;

        private ArrayList<ItemData> mItemDataList;

        /**
         * Emoticon and sticker icons get a fixed width. Other categories share the activity width
         * equally; for example, 1080 divided by 4 services gives 270 px each. The category is read
         * from the fragment at construction time.
         */
        private DataAdapter(ArrayList<ItemData> itemDataList) {
            mItemDataList = itemDataList;

            if (mCategoryId == JeeOPlusConstants.CATEGORYID_EMOTICONS || mCategoryId == JeeOPlusConstants.CATEGORYID_STICKERS) {
                mItemWidth = getResources().getDimensionPixelSize(R.dimen.chat_tools_selector_icon_width);
            }
            else {
                mItemWidth = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH) / mItemDataList.size();
            }
            mItemHeight = getResources().getDimensionPixelSize(R.dimen.chat_selector_height);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; size comes from the layout params set in
            // onBindViewHolder.
            View itemLayoutView = inflater.inflate(R.layout.chat_tools_selector_item, null);
            return new ViewHolder(this, itemLayoutView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            viewHolder.mImageCtl.setImageResource(mItemDataList.get(position).mResId);
            viewHolder.mImageCtl.setLayoutParams(new ViewGroup.LayoutParams(mItemWidth, mItemHeight));
            // Highlights the icon whose selector equals the current category's active tab.
            viewHolder.setSelected((getSelectorId() == mItemDataList.get(position).mSelectorId));
        }

        @Override
        public int getItemCount() {
            return mItemDataList.size();
        }

        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                ViewHolder holder = (ViewHolder) v.getTag();
                // The tag is the ViewHolder set in setProperties. While the holder is being
                // rebound, its position can be -1; the index error is then caught inside
                // setCurrentPage.
                int position = holder.getAdapterPosition();
                setCurrentPage(position);
            }
        }

        /**
         * Scrolls only emoticon and sticker strips; service icons share the full width. For
         * example, with a 960 px view and 120 px icons, 8 fit. If the first fully visible icon is
         * 2 and position 5 is chosen, 5-2=3 is at most 4, so the strip scrolls to 1. If position 8
         * is chosen, the strip scrolls to one past the last visible icon, capped at the final
         * item.
         */
        private void bringToView(int position) {
            if (mCategoryId == JeeOPlusConstants.CATEGORYID_EMOTICONS || mCategoryId == JeeOPlusConstants.CATEGORYID_STICKERS) {
                // View width
                int activity_width = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH) - getResources().getDimensionPixelSize(R.dimen.chat_tools_selector_bk_width);

                // Item width
                int itemWidth = mItemWidth;

                // Number of items can be displayed fully within a row.
                int maxShownItems = activity_width / itemWidth;

                int firstCompletelyVisibleItemPosition = ((LinearLayoutManager) mRecyclerViews.get(mCategoryId).getLayoutManager())
                        .findFirstCompletelyVisibleItemPosition();
                if (position - firstCompletelyVisibleItemPosition <= maxShownItems / 2) {
                    if (firstCompletelyVisibleItemPosition > 0)
                        mRecyclerViews.get(mCategoryId).scrollToPosition(
                                Math.max(--firstCompletelyVisibleItemPosition, 0));
                }
                else {
                    int lastCompletelyVisibleItemPosition = ((LinearLayoutManager) mRecyclerViews.get(mCategoryId).getLayoutManager())
                            .findLastCompletelyVisibleItemPosition();
                    int dataSize = mItemDataList.size() - 1;
                    if (lastCompletelyVisibleItemPosition < dataSize)
                        mRecyclerViews.get(mCategoryId).scrollToPosition(
                                Math.min(++lastCompletelyVisibleItemPosition, dataSize));
                }
            }
        }

        private int getSelectorIdByPosition(int position) {
            return mItemDataList.get(position).mSelectorId;
        }

        /**
         * Returns null when the selector is not in the list or its row is not currently bound.
         */
        private View getItemView(int selectorId) {
            for (int position = 0; position < mItemDataList.size(); position++) {
                if (mItemDataList.get(position).mSelectorId == selectorId) {
                    ViewHolder holder = (ViewHolder) mRecyclerViews.get(mCategoryId).findViewHolderForPosition(position);
                    return holder == null ? null : holder.mImageCtl;
                }
            }

            return null;
        }

        /**
         * Returns -2 rather than -1 when the selector is absent; getUIElementHorizontalCenter
         * checks for -2.
         */
        private int getItemPositionBySelectorId(int selectorId) {
            for (int position = 0; position < mItemDataList.size(); position++) {
                if (mItemDataList.get(position).mSelectorId == selectorId)
                    return position;
            }

            return -2;
        }
    }

    /**
     * Holds a strip icon. The icon's tag is this holder, so DataAdapter.onClick can look up its
     * adapter position.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mImageCtl;

        public ViewHolder(View.OnClickListener listener, View itemLayoutView) {
            super(itemLayoutView);
            mImageCtl = (ImageView) itemLayoutView.findViewById(R.id.chat_tools_selector_item_id);
            setProperties(listener, mImageCtl);
        }

        private void setProperties(View.OnClickListener listener, View viewCtl) {
            viewCtl.setOnClickListener(listener);
            viewCtl.setTag(this);
        }

        /**
         * The selected icon gets the mColorFilter tint; other icons have their tint cleared, which
         * matters because holders are reused.
         */
        private void setSelected(boolean flag) {
            if (flag)
                mImageCtl.setColorFilter(mColorFilter);
            else
                mImageCtl.clearColorFilter();
        }
    }

    /**
     * Repeats a click while the view is held down. Callbacks are posted with the view as token, so
     * removeCallbacksAndMessages(mView) cancels only this listener's pending repeats.
     */
    private class RepeatListener implements View.OnTouchListener {

        private Handler mHandler = new Handler();

        private int mInitialInterval;
        private final int mNormalInterval;
        private final View.OnClickListener mClickListener;
        private View mView;

        /**
         * Reposts itself before clicking, so the 50 ms cadence holds until release. A null mView
         * after release stops the chain.
         */
        private Runnable mHandlerRunnable  = new Runnable() {
            @Override
            public void run() {
                if (mView != null) {
                    mHandler.removeCallbacksAndMessages(mView);
                    mHandler.postAtTime(this, mView, SystemClock.uptimeMillis() + mNormalInterval);
                    mClickListener.onClick(mView);
                }
            }
        };

        public RepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
            mInitialInterval = initialInterval;
            mNormalInterval = normalInterval;
            mClickListener = clickListener;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mView = view;
                    // Clears any earlier pending repeat before starting a new sequence for this
                    // press.
                    mHandler.removeCallbacks(mHandlerRunnable);
                    mHandler.postAtTime(mHandlerRunnable, mView, SystemClock.uptimeMillis() + mInitialInterval);
                    mClickListener.onClick(view);
                    // Returning true claims the touch stream, so the later UP or CANCEL events
                    // reach this listener.
                    return true;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_UP:
                    mHandler.removeCallbacksAndMessages(mView);
                    mView = null;
                    return true;
            }

            return false;
        }
    }

    /**
     * One adapter per category, caching page fragments by selector id. The page count comes from
     * ChatToolsDataFactory. Each pager position is turned into a selector id through the strip
     * adapter of the same category.
     */
    private class SelectorPagerAdapter extends FragmentStatePagerAdapter {

        // Impacted by category type
        private int mMaxFragments;

        // Dynamic based on usage
        private Map<Integer, Fragment> mFragmentsMap = new HashMap<>();

        /**
         * Shadows the fragment's mCategoryId. Inside this adapter, lookups such as
         * mRecyclerViews.get(mCategoryId) use this field, which setData assigns.
         */
        private int mCategoryId = JeeOPlusConstants.CATEGORYID_UNKNOWN;
        /**
         * Active selector for this category; it stays SELECTORID_UNKNOWN until setCurrentPage
         * first stores one.
         */
        private int mSelectorTabId = JeeOPlusConstants.SELECTORID_UNKNOWN;

        public SelectorPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            int selectorId = ((DataAdapter) mRecyclerViews.get(mCategoryId).getAdapter()).getSelectorIdByPosition(position);
            Fragment fragment = mFragmentsMap.get(selectorId);

            // A cached fragment is returned as it is. Only a cache miss creates a page:
            // restaurant, shopping or hotel booking for the services category, and a
            // ChatToolsGridFragment otherwise.
            if (fragment == null) {
                // Create the fragment class
                if (mCategoryId == JeeOPlusConstants.CATEGORYID_SERVICES && selectorId == JeeOPlusConstants.SELECTORID_SERVICE_RESTAURANT) {
                    fragment = ServiceRestaurantSelectorFragment.newInstance((SharingState) getActivity(), mCategoryId, selectorId, true);
                    // The state field is cleared before use, so only this new fragment gets it.
                    ArrayList<String> restoreState = mRestoreState;
                    mRestoreState = null;
                    if (restoreState != null && !restoreState.isEmpty())
                        ((ServiceRestaurantSelectorFragment) fragment).restoreState(restoreState);
                }
                else if (mCategoryId == JeeOPlusConstants.CATEGORYID_SERVICES && selectorId == JeeOPlusConstants.SELECTORID_SERVICE_SHOPPING) {
                    fragment = ServiceShoppingGridFragment.newInstance(getActivity(), mCategoryId, selectorId, true);
                }
                else if (mCategoryId == JeeOPlusConstants.CATEGORYID_SERVICES && selectorId == JeeOPlusConstants.SELECTORID_SERVICE_HOTELBOOKING) {
                    fragment = ServiceHotelBookingSelectorFragment.newInstance((SharingState) getActivity(), mCategoryId, selectorId);
                    ArrayList<String> restoreState = mRestoreState;
                    mRestoreState = null;
                    if (restoreState != null && !restoreState.isEmpty())
                        ((ServiceHotelBookingSelectorFragment) fragment).restoreState(restoreState);
                }
                else {
                    fragment = ChatToolsGridFragment.newInstance(mCategoryId, selectorId);
                }

                // Cache the fragment
                mFragmentsMap.put(selectorId, fragment);

                // Configure service sharing when requested.
                if (mConfigureServiceSharing) {
                    // The fragment is cached just above, so the nested getItem call inside
                    // configureServiceSharing finds it and does not recurse again.
                    configureServiceSharing(position);
                }
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return mMaxFragments;
        }

        public void configureServiceSharing(int position) {
            // Goes through getItem, which creates the page fragment if it is not cached yet.
            Fragment fragment = getItem(position);
            if (fragment instanceof ServiceRestaurantSelectorFragment) {
                ((ServiceRestaurantSelectorFragment) fragment).configureServiceSharing();
            }
            else if (fragment instanceof ServiceHotelBookingSelectorFragment) {
                ((ServiceHotelBookingSelectorFragment) fragment).configureServiceSharing();
            }
        }

        /**
         * Called once, when the outer setData creates this adapter. Clearing the cache makes every
         * page be created fresh for the new category.
         */
        public void setData(int categoryId)
        {
            // Set the category Id
            mCategoryId = categoryId;

            // Set the maximum numbers of fragments
            mMaxFragments = ChatToolsDataFactory.getMaxSelectors(mCategoryId);

            // Clean fragments map
            mFragmentsMap.clear();
        }

        public void setSelectorTabId(int tabId) {
            mSelectorTabId = tabId;
        }

        public int getSelectorTabId() {
            return mSelectorTabId;
        }

        /**
         * Only forgets the cached instances; the fragments stay in the FragmentManager unless a
         * caller removes them, as the outer resetData does.
         */
        public void resetData() {
            if (mFragmentsMap != null)
                mFragmentsMap.clear();
        }

        public Map<Integer, Fragment> getCachedData() {
            return mFragmentsMap;
        }
    }
}
