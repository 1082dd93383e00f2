/*
 * Shows a restaurant home screen for the current place: category and establishment chips plus
 * three horizontal card lists (collections, nearby trends, best rated). setControls builds the
 * views and, when the server is connected and the stored region is supported, hands
 * RestaurantHelper the mUpdateRestaurantRunnable, whose run calls updateRestaurantsData.
 * updateRestaurantsData clears the lists and starts one background thread per section. Each thread
 * posts its result to the UI thread, where the result is dropped if the activity is finishing or a
 * newer load has started (mLoadGeneration), and otherwise sets a bit in mFetchDataStatus. Once all
 * four bits are set, setDataVisibility swaps the status panel for the scroll view or shows a
 * no-results message. Taps on chips and cards open list or detail screens that carry the region
 * and location.
 */
package quarivik.jeeoplus.services.restaurant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.SharingState;
import quarivik.jeeoplus.chattools.OnServiceSelectorDataListener;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.permissions.PermissionLocationState;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.ServiceSelectorData;
import quarivik.jeeoplus.services.restaurant.data.BestRatedRestaurantItemData;
import quarivik.jeeoplus.services.restaurant.data.CategoryItemData;
import quarivik.jeeoplus.services.restaurant.data.CollectionRestaurantItemData;
import quarivik.jeeoplus.services.restaurant.data.EstablishmentItemData;
import quarivik.jeeoplus.services.restaurant.data.NearbyRestaurantItemData;
import quarivik.jeeoplus.services.restaurant.data.RestaurantItemData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.utils.JeeOPlusImageLoaderDelegate;

/**
 * Besides being the screen itself, the activity is the click listener for its toolbar title, chips
 * and powered-by views, and it implements the app-bar offset, sharing-state and
 * location-permission callbacks. Several of those interface methods are empty or return fixed
 * values.
 */
public class ServiceRestaurantActivity extends JeeOPlusPermissionActivity implements
        OnServiceSelectorDataListener, View.OnClickListener, AppBarLayout.OnOffsetChangedListener,
                SharingState, PermissionLocationState {

    // Bits set in mFetchDataStatus as each data section finishes loading
	private static final byte DATA_TRENDS = 0b1, DATA_COLLECTIONS = 0b10, DATA_BESTRATED = 0b100,
            DATA_OPTIONS = 0b10000, DATA_ALL = 0b10111;
    /**
     * Maximum number of collection entries requested per load. Only fetchCollectionsData reads it.
     */
    private static int COLLECTIONS_DATA_COUNT = 20;

    private Toolbar mToolBar;
    /**
     * Set in setControls: the theme-dependent section background, and the pixel size the status
     * spinner is given while a load is running.
     */
    private int mDetailsBackgroundColor, mStatusProgressSize;
    /**
     * The scroll view holds every loaded section, and the status panel holds the spinner and
     * message. setControls, updateRestaurantsData and setDataVisibility always set these two to
     * opposite visibilities.
     */
    private View mScrollView, mStatusCtl;
    private ProgressBar mStatusProgressCtl;
    /**
     * mPlaceCtl is the toolbar title. It shows the selected place name, or the select-place
     * prompt, and a tap on it starts the location permission flow.
     */
    private TextView mPlaceCtl, mStatusTextCtl;
    /**
     * Set in onPause, cleared in onResume, and reported through isPaused.
     */
    private boolean mIsPaused;
    /**
     * Set once in onDestroy and reported through isUIDestroyed.
     */
    private boolean mIsDestroyed;
    /**
     * Supplies the image loader for every NetworkImageView in the card lists. clearImageLoader
     * resets it and then sets it to null.
     */
    private JeeOPlusImageLoaderDelegate mJeeOPlusImageLoaderDelegate;
    private RecyclerView mTrendsRecyclerView;
    /**
     * Backing list for TrendsDataAdapter. It is appended to only in the runOnUiThread callback of
     * fetchTrendsData and cleared at the start of each load.
     */
    private ArrayList<RestaurantItemData> mTrendsDetails = new ArrayList<>();
    /**
     * Nearby-list response from the last accepted trends load. TrendsDataAdapter reads its
     * locality for every card, so the callback stores it before adding items to mTrendsDetails.
     */
    private NearbyRestaurantItemData mTrendsRestaurantItemData;
    private RecyclerView mCollectionsRecyclerView;
    /**
     * Backing list for CollectionsDataAdapter, filled from the collections callback and cleared at
     * the start of each load.
     */
    private ArrayList<CollectionRestaurantItemData> mCollectionsDetails = new ArrayList<>();
    private RecyclerView mBestRatedRecyclerView;
    /**
     * Backing list for BestRatedDataAdapter, filled the same way as the trends list.
     */
    private ArrayList<RestaurantItemData> mBestRatedDetails = new ArrayList<>();
    /**
     * Best-rated list response from the last accepted load. Its locality is shown on every
     * best-rated card.
     */
    private BestRatedRestaurantItemData mBestRatedRestaurantItemData;
    /**
     * Region and location for this screen. Each load reads the location first, and every intent to
     * the list and detail screens copies both values.
     */
    private RestaurantSelectorData mRestaurantSelectorData;
    /**
     * Given to RestaurantHelper so that a location update can start a reload through
     * updateRestaurantsData.
     */
    private Runnable mUpdateRestaurantRunnable;
    /**
     * Given to RestaurantHelper.setCurrentLocation as the callback that shows the select-place
     * error.
     */
    private Runnable mNoResultsFoundRunnable;
    /**
     * Bitmask of the sections finished in the current load. It is reset to zero when a load with a
     * location starts and compared against DATA_ALL in setDataVisibility.
     */
    private byte mFetchDataStatus;
    /**
     * Incremented by every load. Each fetch captures it, and its UI callback applies results only
     * while the value is unchanged, so a slow response for an earlier place cannot mix into the
     * current lists.
     */
    private int mLoadGeneration;
    /**
     * Held by onBackPressed and onDestroy while they tear down the service state and the image
     * loader, so those two paths do not interleave.
     */
    private ReentrantLock mLock = new ReentrantLock();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The breadcrumb is recorded before anything else, so it also covers the early-exit path
        // below.
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // A non-null bundle means the system is recreating the activity; the screen finishes
        // instead of restoring. super.onCreate must still run first, because an Activity whose
        // onCreate skips the superclass call throws.
        if(savedInstanceState != null) {
            super.onCreate(null);
            finish();

            return;
        }

        // The theme must be set before the superclass sets up the window and before setContentView
        // inflates views that read theme attributes.
        setTheme(JeeOPlusPreferences.getMainScreenTheme());
        super.onCreate(savedInstanceState, null, getClass().getSimpleName(), 32, 33);

        setContentView(R.layout.activity_service_restaurant);

        int maxImageSize = getResources().getDimensionPixelSize(R.dimen.restaurant_info_image_height);
        // The image loader delegate is built with the info image height as its maximum image size.
        mJeeOPlusImageLoaderDelegate = new JeeOPlusImageLoaderDelegate(this, true, maxImageSize);
        // setControls needs the inflated layout and the image loader. It also starts the first
        // location lookup, so it must come after both.
        setControls();

        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
    }

    @Override
    public void onBackPressed() {
        try {
            // The service reset and the loader release happen before finish, under the same lock
            // onDestroy uses.
            mLock.lock();
            ServiceRestaurant.reset();
            clearImageLoader();

            // The result is set before finish so that the calling activity receives RESULT_OK.
            setResult(Activity.RESULT_OK);
            finish();
            super.onBackPressed();

            JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void onDestroy() {
        try {
            mLock.lock();
            // If onBackPressed already released the loader, clearImageLoader does nothing here.
            clearImageLoader();
            // The flag is set before super.onDestroy, so isUIDestroyed reports true from this
            // point on.
            mIsDestroyed = true;
            super.onDestroy();
        } finally {
            mLock.unlock();
        }
    }

    @Override
	public void onPause() {
        mIsPaused = true;
        super.onPause();
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
	}

    @Override
	public void onResume() {
        mIsPaused = false;
        super.onResume();
        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
	}

	/**
	 * Only delegates to the superclass. On recreation onCreate finishes the activity, so no state
	 * of this screen is restored.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // Only the settings request code is handled. Results from the detail screen, started with
        // RESULT_SERVICE_DETAILACTIVITY_DISMISS, fall through with no action.
        switch(requestCode) {
            case JeeOPlusConstants.RESULT_CODE_SETTINGS:
                // Changed preferences are not applied to the open screen; a snackbar tells the
                // user they take effect next time.
                if(JeeOPlusPreferences.isChanged()) {
                    JeeOPlusHelper.showSnackbar(this, R.id.coordinator, R.string.apply_changes_next_time);
                }
                break;
            }
        }

    /**
     * Registered on the app bar in setControls, but the offset is not used.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
    }

    @Override
    public void onClick(View v) {
        // Chip views (text1 and text2) carry their category or establishment item as a tag.
        // Because getTag returns Object, the Object overload of showRestaurantList runs and
        // chooses the target screen by the item's runtime type.
        switch(v.getId()) {
            case android.R.id.text1:
            case android.R.id.text2:
                showRestaurantList(v.getTag());
                break;

            case R.id.common_toolbar_title_id:
                // A tap on the place title goes through the superclass permission flow for
                // location.
                super.doActionWithPermission(PermissionHelper.PERMISSION_RESULT_LOCATION, PermissionHelper.ACTION_LOCATION);
                break;

            case R.id.powered_by_zomato_id:
            case R.id.powered_by_zomato_image_id:
            case R.id.powered_by_zomato_layout_id:
                // The underlined text, the image and their enclosing layout all share one handler,
                // which is called with null for both of its extra arguments.
                RestaurantHelper.showZomatoApp(this, null, null);
                break;
        }
    }

	@Override
	public String getToUserName() {
		return "";
	}

	@Override
	public String getToDisplayName() {
		return "";
	}

    @Override
    public void onServiceDataSelected(ServiceSelectorData data) {
    }

    @Override
    public boolean isPaused() {
        return mIsPaused;
    }

    @Override
    public boolean isUIDestroyed() {
        return mIsDestroyed;
    }

    @Override
    public void onSubscriptionCancelled() {
    }

    @Override
    public void setSharingGroupNickName(String nickName) {
    }

    @Override
    public String getSharingGroupNickName() {
        return null;
    }

    @Override
    public void onPermissionLocationState(byte areaType) {
        // The area type is ignored. The location is refreshed with the shared selector data, and
        // the update runnable lets the helper start a reload.
        RestaurantHelper.updateCurrentLocation(this, mRestaurantSelectorData, mUpdateRestaurantRunnable);
    }

    /**
     * Finds and styles every view, wires the click listeners and adapters, creates the selector
     * data, and decides the first status: no connection, unsupported region, or waiting for a
     * location. It must run after setContentView.
     */
    private void setControls() {
        int colorId;

        // The dark theme uses a dark section background, otherwise the platform light background.
        // The same colour is applied to all five section layouts below.
        if(JeeOPlusPreferences.isDarkTheme()) {
            colorId = R.color.color_black2;
        } else {
            colorId = android.R.color.background_light;
        }

        mDetailsBackgroundColor = getResources().getColor(colorId);
        mStatusProgressSize = getResources().getDimensionPixelSize(R.dimen.service_status_progress_size);

        mToolBar = (Toolbar) findViewById(R.id.toolbar_id);
        // Zero content insets let the custom title start at the toolbar's edge.
        mToolBar.setContentInsetsAbsolute(0, 0);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout_id);
        appBarLayout.addOnOffsetChangedListener(this);

        View v = findViewById(R.id.powered_by_zomato_layout_id);
        v.setOnClickListener(this);
        TextView poweredByCtl = (TextView) findViewById(R.id.powered_by_zomato_id);
        // The underline flag is ORed into the existing paint flags rather than replacing them.
        poweredByCtl.setPaintFlags(poweredByCtl.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        poweredByCtl.setOnClickListener(this);
        v = findViewById(R.id.powered_by_zomato_image_id);
        v.setOnClickListener(this);

        v = findViewById(R.id.service_restaurant_collectionslayout_id);
        v.setBackgroundColor(mDetailsBackgroundColor);

        mCollectionsRecyclerView = (RecyclerView) findViewById(R.id.service_restaurant_collectionrecyclerview_id);
        // Each card list scrolls horizontally with its own layout manager, because a
        // LinearLayoutManager cannot be attached to two RecyclerViews.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mCollectionsRecyclerView.setLayoutManager(layoutManager);

        RecyclerView.Adapter adapter = new CollectionsDataAdapter();
        mCollectionsRecyclerView.setAdapter(adapter);

        v = findViewById(R.id.service_restaurant_categorieslayout_id);
        v.setBackgroundColor(mDetailsBackgroundColor);

        v = findViewById(R.id.service_restaurant_establishmentlayout_id);
        v.setBackgroundColor(mDetailsBackgroundColor);

        v = findViewById(R.id.service_restaurant_trendslayout_id);
        v.setBackgroundColor(mDetailsBackgroundColor);

        mTrendsRecyclerView = (RecyclerView) findViewById(R.id.service_restaurant_trendsrecyclerview_id);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mTrendsRecyclerView.setLayoutManager(layoutManager);

        adapter = new TrendsDataAdapter();
        mTrendsRecyclerView.setAdapter(adapter);

        v = findViewById(R.id.service_restaurant_bestratedlayout_id);
        v.setBackgroundColor(mDetailsBackgroundColor);

        mBestRatedRecyclerView = (RecyclerView) findViewById(R.id.service_restaurant_bestratedrecyclerview_id);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mBestRatedRecyclerView.setLayoutManager(layoutManager);

        adapter = new BestRatedDataAdapter();
        mBestRatedRecyclerView.setAdapter(adapter);

        int progressColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorPrimary));
        mStatusCtl = findViewById(R.id.service_statuslayout_id);
        mStatusProgressCtl = (ProgressBar) findViewById(R.id.service_statusprogress_id);
        // MULTIPLY tints the indeterminate spinner drawable with the theme's primary colour.
        mStatusProgressCtl.getIndeterminateDrawable().setColorFilter(progressColor, PorterDuff.Mode.MULTIPLY);
        mStatusTextCtl = (TextView) findViewById(R.id.service_statustext_id);

        if(JeeOPlusPreferences.isDarkTheme()) {
            // In the dark theme only, the status text takes the theme's darker colour attribute.
            int textColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorDarker));
            mStatusTextCtl.setTextColor(textColor);
        }

        mScrollView = findViewById(R.id.service_scrollview_id);

        mPlaceCtl = (TextView) findViewById(R.id.common_toolbar_title_id);
        mPlaceCtl.setOnClickListener(this);

        int region = JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION);
        // The selector data is created from the stored region. RestaurantHelper and
        // updateRestaurantsData share this object, so any location set on it is what the next load
        // reads.
        mRestaurantSelectorData = new RestaurantSelectorData(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_RESTAURANT, region);
        
        mUpdateRestaurantRunnable = new Runnable() {
            @Override
            public void run() {
                updateRestaurantsData();
            }
        };
        
        mNoResultsFoundRunnable = new Runnable() {
            @Override
            public void run() {
                showErrorStatus(getString(R.string.error_no_results_select_place));
            }
        };

        // Initial state: content hidden and status panel shown, until a load completes or an error
        // message replaces the spinner.
        mScrollView.setVisibility(View.GONE);

        mStatusCtl.setVisibility(View.VISIBLE);

        // The checks run in order, server connection first and region support second. The spinner
        // is sized and a location requested only when both pass.
        if(JeeOPlusConnection.isServerConnected()) {
            if(RestaurantHelper.isSupportedRegion(mRestaurantSelectorData.getRegion())) {
                CoreHelper.setSize(mStatusProgressCtl, mStatusProgressSize, mStatusProgressSize);
                mStatusTextCtl.setText(getString(R.string.status_please_wait));

                // The helper receives both callbacks: the update runnable loads data for a found
                // place, and the no-results runnable shows the select-place message.
                RestaurantHelper.setCurrentLocation(this, mRestaurantSelectorData, mUpdateRestaurantRunnable, mNoResultsFoundRunnable);
            } else {
                showErrorStatus(getString(R.string.error_no_results_select_place));
            }
        } else {
            showErrorStatus(getString(R.string.error_service_failed) + "\n" + getString(R.string.error_no_network_connection));
        }
    }

    /**
     * Shrinks the spinner through CoreHelper.resetSize and shows the message. The panel's
     * visibility is left as it is, so callers rely on it already being visible.
     */
    private void showErrorStatus(String errorText) {
        CoreHelper.resetSize(mStatusProgressCtl);
        mStatusTextCtl.setText(errorText);
    }

    /**
     * Records one finished section and acts only once all four are in, in any order. For example,
     * trends (0b1), then best rated (0b100), then options (0b10000), then collections (0b10) OR
     * together to 0b10111, which equals DATA_ALL. A repeated bit leaves the mask unchanged.
     */
    private void setDataVisibility(byte dataStatus) {
        mFetchDataStatus |= dataStatus;

        if(mFetchDataStatus == DATA_ALL) {
            // Options do not count as content. With all three card lists empty, the no-results
            // message shows even if chips were built.
            boolean hasData = true;

            if(mCollectionsDetails.isEmpty() && mTrendsDetails.isEmpty() && mBestRatedDetails.isEmpty()) {
                hasData = false;
            }

            mScrollView.setVisibility((hasData)? View.VISIBLE : View.GONE);
            mStatusCtl.setVisibility((hasData)? View.GONE : View.VISIBLE);

            if(!hasData) {
                CoreHelper.resetSize(mStatusProgressCtl);
                mStatusTextCtl.setText(getString(R.string.search_error_no_results));
            }
        }
    }

    /**
     * Starts a fresh load for the location in mRestaurantSelectorData. It changes views directly,
     * so it has to run on the UI thread.
     */
    private void updateRestaurantsData() {
        // The generation is bumped first, so every callback still pending from an earlier load
        // discards its result.
        mLoadGeneration++;
        mScrollView.setVisibility(View.GONE);
        mScrollView.scrollTo(0, 0);
        mStatusCtl.setVisibility(View.VISIBLE);
        CoreHelper.setSize(mStatusProgressCtl, mStatusProgressSize, mStatusProgressSize);
        mStatusTextCtl.setText(getString(R.string.status_please_wait));

        // Each list is cleared and its adapter notified together, so no RecyclerView tries to bind
        // a position past the end of an emptied list.
        mTrendsDetails.clear();
        mTrendsRecyclerView.getAdapter().notifyDataSetChanged();
        mCollectionsDetails.clear();
        mCollectionsRecyclerView.getAdapter().notifyDataSetChanged();
        mBestRatedDetails.clear();
        mBestRatedRecyclerView.getAdapter().notifyDataSetChanged();

        // With no location the select-place prompt is shown and no fetch thread starts.
        if(mRestaurantSelectorData.getLocation() == null) {
            mPlaceCtl.setText(getString(R.string.select_place));
            CoreHelper.resetSize(mStatusProgressCtl);
            mStatusTextCtl.setText(getString(R.string.search_error_no_results));
        } else {
            // The mask is cleared only here, after the generation bump, so bits from the previous
            // load cannot complete this one.
            mFetchDataStatus = 0;
            mPlaceCtl.setText(mRestaurantSelectorData.getLocation().getTitle());

            int region = mRestaurantSelectorData.getRegion();
            double latitude = mRestaurantSelectorData.getLocation().getLatitude(), longitude = mRestaurantSelectorData.getLocation().getLongitude();
            int entityId = mRestaurantSelectorData.getLocation().getId(), cityId = mRestaurantSelectorData.getLocation().getCityId();
            String entityType = mRestaurantSelectorData.getLocation().getEntityType();

            // Establishments and categories are cached statically in RestaurantSelectorData. If
            // either list is empty, a fetch fills the missing ones. Otherwise the chips are
            // rebuilt from the cache and the options bit is set at once.
            if(RestaurantSelectorData.getEstablishmentList().isEmpty() || RestaurantSelectorData.getCategoryList().isEmpty()) {
                fetchRestaurantOptions(region, latitude, longitude, cityId);
            } else {
                updateRestaurantOptions();
                setDataVisibility(DATA_OPTIONS);
            }

            // The three card sections load in parallel on separate threads. Each sets its own bit
            // when its UI callback runs.
            fetchCollectionsData(region, latitude, longitude, cityId);
            fetchTrendsData(region, latitude, longitude);
            fetchBestRatedData(region, entityId, entityType);
        }
    }

    /**
     * Fills whichever static option list is empty on a background thread, then rebuilds the chips
     * on the UI thread.
     */
    private void fetchRestaurantOptions(final int region, final double latitude, final double longitude, final int cityId) {
        // Captures the load generation so that a result arriving after a newer load has begun is
        // dropped.
        final int generation = mLoadGeneration;
        Thread thread = new Thread() {
            @Override
            public void run() {
                if(RestaurantSelectorData.getEstablishmentList().isEmpty()) {
                    ArrayList<EstablishmentItemData> data = new ArrayList<EstablishmentItemData>();
                    ServiceRestaurant.getInstance().getEstablishmentListData(region, latitude, longitude, cityId, data);
                    // The list is stored even if the service left it empty, and the next load then
                    // requests it again because of the isEmpty check.
                    RestaurantSelectorData.setEstablishmentList(data);
                }

                if(RestaurantSelectorData.getCategoryList().isEmpty()) {
                    ArrayList<CategoryItemData> data = new ArrayList<CategoryItemData>();
                    ServiceRestaurant.getInstance().getCategoryListData(region, data);
                    RestaurantSelectorData.setCategoryList(data);
                }

                // Posting is skipped when the activity is already finishing. The UI side checks
                // again because finishing can start between the post and the run.
                if(!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!isFinishing() && generation == mLoadGeneration) {
                                updateRestaurantOptions();
                                setDataVisibility(DATA_OPTIONS);
                            }
                        }
                    });
                }
            }
        };

        thread.start();
    }

    /**
     * Rebuilds both chip areas from the static lists, laying items out two per inflated row in
     * text1 and text2. Each area is cleared first, so repeated calls do not duplicate chips.
     */
    private void updateRestaurantOptions() {
        int themeStartColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorThemeStart));
        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        FlexboxLayout categoriesOptionCtl = (FlexboxLayout) findViewById(R.id.service_restaurant_categoriesoption_layout_id);
        categoriesOptionCtl.removeAllViews();

        if(!RestaurantSelectorData.getCategoryList().isEmpty()) {
            ArrayList<CategoryItemData> categoryList = RestaurantSelectorData.getCategoryList();
            int categoryCount = categoryList.size();
            // The count is rounded down to an even number so every row holds two items. For
            // example, 7 categories give 6, which is three rows, and the seventh is not shown. A
            // single category gives 0 rows and an empty area, not the placeholder.
            categoryCount -= (categoryCount % 2);

            for(int i = 0; i < categoryCount; i++) {
                LinearLayout categoryRowCtl = (LinearLayout) vi.inflate(R.layout.service_restaurant_list_option, null);

                TextView categoryOptionCtl = (TextView) categoryRowCtl.findViewById(android.R.id.text1);
                CoreHelper.setRoundedCornerControl(categoryOptionCtl, themeStartColor, R.dimen.service_common_action_corner_radius);
                categoryOptionCtl.setText(categoryList.get(i).getName());
                categoryOptionCtl.setTag(categoryList.get(i));
                categoryOptionCtl.setOnClickListener(this);

                // This second increment in the same iteration moves to the partner item. Because
                // the count is even, i stays below the list size.
                i++;
                categoryOptionCtl = (TextView) categoryRowCtl.findViewById(android.R.id.text2);
                CoreHelper.setRoundedCornerControl(categoryOptionCtl, themeStartColor, R.dimen.service_common_action_corner_radius);
                categoryOptionCtl.setText(categoryList.get(i).getName());
                categoryOptionCtl.setTag(categoryList.get(i));
                categoryOptionCtl.setOnClickListener(this);

                categoriesOptionCtl.addView(categoryRowCtl);
            }
        } else {
            // An empty list gets one grey placeholder chip with the no-categories message and no
            // click listener.
            FrameLayout categoryRowCtl = (FrameLayout) vi.inflate(R.layout.service_common_chip, null);

            TextView categoryOptionCtl = (TextView) categoryRowCtl.findViewById(android.R.id.text1);
            categoryOptionCtl.setText(getString(R.string.error_no_categories_found));
            categoryOptionCtl.setTextColor(getResources().getColor(R.color.color_lightgrey));

            categoriesOptionCtl.addView(categoryRowCtl);
        }

        FlexboxLayout establishmentOptionCtl = (FlexboxLayout) findViewById(R.id.service_restaurant_establishmentoption_layout_id);
        establishmentOptionCtl.removeAllViews();

        if(!RestaurantSelectorData.getEstablishmentList().isEmpty()) {
            ArrayList<EstablishmentItemData> establishmentList = RestaurantSelectorData.getEstablishmentList();
            int establishmentCount = establishmentList.size();
            // The same pairing as categories: 5 establishments give 4, which is two rows.
            establishmentCount -= (establishmentCount % 2);

            for(int i = 0; i < establishmentCount; i++) {
                LinearLayout establishmentRowCtl = (LinearLayout) vi.inflate(R.layout.service_restaurant_list_option, null);

                TextView establishmentOptionTextCtl = (TextView) establishmentRowCtl.findViewById(android.R.id.text1);
                CoreHelper.setRoundedCornerControl(establishmentOptionTextCtl, themeStartColor, R.dimen.service_common_action_corner_radius);
                establishmentOptionTextCtl.setText(establishmentList.get(i).getName());
                establishmentOptionTextCtl.setTag(establishmentList.get(i));
                establishmentOptionTextCtl.setOnClickListener(this);

                i++;
                establishmentOptionTextCtl = (TextView) establishmentRowCtl.findViewById(android.R.id.text2);
                CoreHelper.setRoundedCornerControl(establishmentOptionTextCtl, themeStartColor, R.dimen.service_common_action_corner_radius);
                establishmentOptionTextCtl.setText(establishmentList.get(i).getName());
                establishmentOptionTextCtl.setTag(establishmentList.get(i));
                establishmentOptionTextCtl.setOnClickListener(this);

                establishmentOptionCtl.addView(establishmentRowCtl);
            }
        } else {
            // An empty list gets one grey placeholder chip with the no-establishments message,
            // which ignores taps.
            FrameLayout establishmentRowCtl = (FrameLayout) vi.inflate(R.layout.service_common_chip, null);

            TextView establishmentOptionTextCtl = (TextView) establishmentRowCtl.findViewById(android.R.id.text1);
            establishmentOptionTextCtl.setText(getString(R.string.error_no_establishments_found));
            establishmentOptionTextCtl.setTextColor(getResources().getColor(R.color.color_lightgrey));

            establishmentOptionCtl.addView(establishmentRowCtl);
        }
    }

    /**
     * Loads collections for the location on a background thread and applies them on the UI thread.
     */
    private void fetchCollectionsData(final int region, final double latitude, final double longitude, final int cityId) {
        final int generation = mLoadGeneration;
        Thread thread = new Thread() {
            @Override
            public void run() {
                ServiceRestaurant service = ServiceRestaurant.getInstance();

                // The service fills a local list on this background thread, which is moved into
                // mCollectionsDetails on the UI thread. At most COLLECTIONS_DATA_COUNT items are
                // requested.
                final ArrayList<CollectionRestaurantItemData> details = new ArrayList<>();
                service.getCollectionRestaurantListData(region, latitude, longitude, cityId,
                        COLLECTIONS_DATA_COUNT, details);

                if(!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!isFinishing() && generation == mLoadGeneration) {
                                // addAll appends to the list that updateRestaurantsData cleared.
                                // Together with the generation check, only this load's items end
                                // up in it.
                                mCollectionsDetails.addAll(details);
                                View cardSectionCtl = findViewById(R.id.service_restaurant_collectionscardview_id);

                                // An empty result hides the whole collections card. The bit is
                                // still set below, so the load can reach completion.
                                if(mCollectionsDetails.isEmpty()) {
                                    cardSectionCtl.setVisibility(View.GONE);
                                } else {
                                    cardSectionCtl.setVisibility(View.VISIBLE);
                                    mCollectionsRecyclerView.getAdapter().notifyDataSetChanged();
                                    // The list goes back to its first card, since it may have been
                                    // scrolled during an earlier load.
                                    mCollectionsRecyclerView.scrollToPosition(0);
                                }

                                setDataVisibility(DATA_COLLECTIONS);
                            }
                        }
                    });
                }
            }
        };

        thread.start();
    }

    /**
     * Fetches the nearby id list, then requests details for each id one call at a time on the same
     * thread. A null list or a null detail is skipped, so the result may be shorter than the id
     * list or empty.
     */
    private void fetchTrendsData(final int region, final double latitude, final double longitude) {
        final int generation = mLoadGeneration;
        Thread thread = new Thread() {
            @Override
            public void run() {
                ServiceRestaurant service = ServiceRestaurant.getInstance();

                final NearbyRestaurantItemData listData = service.getNearbyListData(region, latitude, longitude);
                final ArrayList<RestaurantItemData> details = new ArrayList<>();

                if(listData != null) {
                    for(int restaurantId : listData.getRestaurantIdList()) {
                        RestaurantItemData restaurantItemData = service.getDetailInfoData(region, restaurantId);

                        if(restaurantItemData != null) {
                            details.add(restaurantItemData);
                        }
                    }
                }

                if(!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!isFinishing() && generation == mLoadGeneration) {
                                // The response is stored before the list is filled. Binding reads
                                // its locality, and binds happen only when details is non-empty,
                                // which requires listData to be non-null.
                                mTrendsRestaurantItemData = listData;
                                mTrendsDetails.addAll(details);
                                View cardSectionCtl = findViewById(R.id.service_restaurant_trendscardview_id);

                                // An empty result hides the trends card, but the trends bit is
                                // still set.
                                if(mTrendsDetails.isEmpty()) {
                                    cardSectionCtl.setVisibility(View.GONE);
                                } else {
                                    cardSectionCtl.setVisibility(View.VISIBLE);
                                    mTrendsRecyclerView.getAdapter().notifyDataSetChanged();
                                    mTrendsRecyclerView.scrollToPosition(0);
                                }

                                setDataVisibility(DATA_TRENDS);
                            }
                        }
                    });
                }
            }
        };

        thread.start();
    }

    /**
     * Follows the same pattern as fetchTrendsData, but the list is requested by the location's
     * entity id and type rather than by coordinates.
     */
    private void fetchBestRatedData(final int region, final int entityId, final String entityType) {
        final int generation = mLoadGeneration;
        Thread thread = new Thread() {
            @Override
            public void run() {
                ServiceRestaurant service = ServiceRestaurant.getInstance();

                final BestRatedRestaurantItemData listData = service.getBestRatedListData(region, entityId, entityType);
                final ArrayList<RestaurantItemData> details = new ArrayList<>();

                if(listData != null) {
                    for(int restaurantId : listData.getRestaurantIdList()) {
                        RestaurantItemData restaurantItemData = service.getDetailInfoData(region, restaurantId);

                        if(restaurantItemData != null) {
                            details.add(restaurantItemData);
                        }
                    }
                }

                if(!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!isFinishing() && generation == mLoadGeneration) {
                                // The response is stored before addAll, for the same reason as in
                                // the trends callback.
                                mBestRatedRestaurantItemData = listData;
                                mBestRatedDetails.addAll(details);
                                View cardSectionCtl = findViewById(R.id.service_restaurant_bestratedcardview_id);

                                // An empty result hides the best-rated card, but the bit is still
                                // set.
                                if(mBestRatedDetails.isEmpty()) {
                                    cardSectionCtl.setVisibility(View.GONE);
                                } else {
                                    cardSectionCtl.setVisibility(View.VISIBLE);
                                    mBestRatedRecyclerView.getAdapter().notifyDataSetChanged();
                                    mBestRatedRecyclerView.scrollToPosition(0);
                                }

                                setDataVisibility(DATA_BESTRATED);
                            }
                        }
                    });
                }
            }
        };

        thread.start();
    }

    /**
     * Sets the text, click listener and holder tag, then sizes the view to wrap content. A
     * recycled view that resetControl passed to CoreHelper.resetSize on an earlier bind is
     * therefore laid out with its text again.
     */
    private void setText(View.OnClickListener onClickListener, TextView textCtl, RecyclerView.ViewHolder holder, String text) {
        textCtl.setText(text);
        setProperties(onClickListener, textCtl, holder);
        CoreHelper.setSize(textCtl, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The tag is the holder itself; the adapter click handlers read it to find the clicked
     * position.
     */
    private void setProperties(View.OnClickListener onClickListener, View ctl, RecyclerView.ViewHolder holder) {
        ctl.setOnClickListener(onClickListener);
        ctl.setTag(holder);
    }

    /**
     * Used for optional fields that have no value on this bind. The view is resized through
     * CoreHelper.resetSize and loses its listener and tag, so it no longer reacts to taps.
     */
    private void resetControl(View ctl) {
        CoreHelper.resetSize(ctl);
        resetProperties(ctl);
    }

    private void resetProperties(View ctl) {
        ctl.setOnClickListener(null);
        ctl.setTag(null);
    }

    /**
     * Opens the detail screen with the chosen item, the region and the location. The request code
     * is RESULT_SERVICE_DETAILACTIVITY_DISMISS, which onActivityResult does not act on.
     */
    private void showDetails(RestaurantItemData restaurantItemData) {
        Intent intent = new Intent(this, RestaurantDetailActivity.class);
        intent.putExtra(JeeOPlusConstants.PARAM_DETAIL_INFO, restaurantItemData);
        intent.putExtra(JeeOPlusConstants.INTENT_REGION, mRestaurantSelectorData.getRegion());
        intent.putExtra(JeeOPlusConstants.PARAM_LOCATION, mRestaurantSelectorData.getLocation());

        startActivityForResult(intent, JeeOPlusConstants.RESULT_SERVICE_DETAILACTIVITY_DISMISS);
    }

    /**
     * Overload resolution picks this version when the argument's static type is
     * CollectionRestaurantItemData, as in the collections adapter. The list screen receives the
     * collection's title and id.
     */
    private void showRestaurantList(CollectionRestaurantItemData item) {
        Intent intent = new Intent(this, RestaurantListActivity.class);
        intent.putExtra(JeeOPlusConstants.INTENT_REGION, mRestaurantSelectorData.getRegion());
        intent.putExtra(JeeOPlusConstants.PARAM_LOCATION, mRestaurantSelectorData.getLocation());
        intent.putExtra(JeeOPlusConstants.INTENT_TITLE, item.getTitle());
        intent.putExtra(JeeOPlusConstants.PARAM_RESTAURANT_COLLECTIONID, item.getId());

        startActivity(intent);
    }

    /**
     * Reached from chip taps with the tag typed as Object, and dispatches on the item's runtime
     * type to a category or establishment list screen. Any other tag, including null, does
     * nothing.
     */
    private void showRestaurantList(Object item) {
        if(item instanceof CategoryItemData) {
            CoreHelper.logMetrics(25, 0);

            CategoryItemData category = (CategoryItemData) item;

            Intent intent = new Intent(this, RestaurantListActivity.class);
            intent.putExtra(JeeOPlusConstants.INTENT_REGION, mRestaurantSelectorData.getRegion());
            intent.putExtra(JeeOPlusConstants.PARAM_LOCATION, mRestaurantSelectorData.getLocation());
            intent.putExtra(JeeOPlusConstants.INTENT_TITLE, category.getName());
            intent.putExtra(JeeOPlusConstants.PARAM_RESTAURANT_CATEGORYID, category.getId());

            startActivity(intent);
        } else if(item instanceof EstablishmentItemData) {
            CoreHelper.logMetrics(26, 0);

            EstablishmentItemData establishment = (EstablishmentItemData) item;

            Intent intent = new Intent(this, RestaurantListActivity.class);
            intent.putExtra(JeeOPlusConstants.INTENT_REGION, mRestaurantSelectorData.getRegion());
            intent.putExtra(JeeOPlusConstants.PARAM_LOCATION, mRestaurantSelectorData.getLocation());
            intent.putExtra(JeeOPlusConstants.INTENT_TITLE, establishment.getName());
            intent.putExtra(JeeOPlusConstants.PARAM_RESTAURANT_ESTABLISHMENTID, establishment.getId());

            startActivity(intent);
        }
    }

    /**
     * The null check makes a second call a no-op, for example onDestroy after onBackPressed.
     */
    private void clearImageLoader() {
        if(mJeeOPlusImageLoaderDelegate != null) {
            mJeeOPlusImageLoaderDelegate.reset();
            mJeeOPlusImageLoaderDelegate = null;
        }
    }

    /**
     * Adapter for the collections row over mCollectionsDetails. It is also the click listener for
     * its own cards.
     */
    private class CollectionsDataAdapter extends RecyclerView.Adapter<CollectionsViewHolder> implements View.OnClickListener {
        @Override
        public CollectionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The view is inflated without a parent, so layout params on the item's XML root are
            // not applied.
            View itemLayoutView = vi.inflate(R.layout.service_restaurant_collections_list_item, null);

            CollectionsViewHolder holder = new CollectionsViewHolder(itemLayoutView);

            return holder;
        }

        @Override
        public void onBindViewHolder(CollectionsViewHolder holder, int position) {
            // The listener and holder tag are set on every bind because holders are recycled
            // between positions.
            setProperties(this, holder.mCategoryLayout, holder);
            setProperties(this, holder.mItemImageCtl, holder);

            CollectionRestaurantItemData detail = mCollectionsDetails.get(position);

            setText(this, holder.mLabelCtl, holder, detail.getTitle());
            setText(this, holder.mDescriptionCtl, holder, detail.getDescription());

            // For example, a count of 12 gives "12 " followed by the places label.
            String label = Integer.toString(detail.getCount()) + " " + getString(R.string.label_places);
            setText(this, holder.mPlacesCtl, holder, label);

            holder.mItemImageCtl.setBackgroundColor(getResources().getColor(R.color.color_darkgrey));
            // Multiplying by mid-grey (0x80 per channel) roughly halves each channel; white 0xFF
            // becomes about 0x80, darkening the image.
            holder.mItemImageCtl.setColorFilter(Color.rgb(0x80, 0x80, 0x80), PorterDuff.Mode.MULTIPLY);

            String urlImage = detail.getUrlImage();

            // For a null or empty URL no image is requested, and only the dark-grey background
            // shows.
            if(urlImage != null && !urlImage.isEmpty()) {
                holder.mItemImageCtl.setImageUrl(urlImage, mJeeOPlusImageLoaderDelegate.getImageLoader());
            }
        }

        @Override
        public int getItemCount() {
            return mCollectionsDetails.size();
        }

        /**
         * The position is looked up from the holder's layout at click time, not stored at bind
         * time. NO_POSITION means the view is no longer a current child, and the tap is ignored.
         */
        @Override
        public void onClick(View v) {
            CoreHelper.logMetrics(24, 0);

            CollectionsViewHolder holder = (CollectionsViewHolder) v.getTag();
            int position = mCollectionsRecyclerView.getChildPosition(holder.mCategoryLayout);

            if(position != RecyclerView.NO_POSITION) {
                showRestaurantList(mCollectionsDetails.get(position));
            }
        }
    }

    /**
     * Holds the views of one collection card. The constructor looks them up once, so each bind
     * reuses the references.
     */
    private class CollectionsViewHolder extends RecyclerView.ViewHolder {
        public View mCategoryLayout;
        public NetworkImageView mItemImageCtl;
        public TextView mLabelCtl, mDescriptionCtl, mPlacesCtl;

        public CollectionsViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            mCategoryLayout = itemLayoutView.findViewById(R.id.service_restaurant_info_layout_id);
            mItemImageCtl = (NetworkImageView) itemLayoutView.findViewById(R.id.image_id);
            mLabelCtl = (TextView) itemLayoutView.findViewById(R.id.categorylabel_id);
            mDescriptionCtl = (TextView) itemLayoutView.findViewById(R.id.categorydescription_id);
            mPlacesCtl = (TextView) itemLayoutView.findViewById(R.id.categoryplaces_id);
        }
    }

    /**
     * Adapter for the nearby trends row over mTrendsDetails; each card opens the detail screen.
     */
    private class TrendsDataAdapter extends RecyclerView.Adapter<TrendsViewHolder> implements View.OnClickListener {
        @Override
        public TrendsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemLayoutView = vi.inflate(R.layout.service_restaurant_trends_list_item, null);

            TrendsViewHolder holder = new TrendsViewHolder(itemLayoutView);

            return holder;
        }

        @Override
        public void onBindViewHolder(TrendsViewHolder holder, int position) {
            setProperties(this, holder.mCategoryLayout, holder);
            setProperties(this, holder.mItemImageCtl, holder);

            RestaurantItemData detail = mTrendsDetails.get(position);
            setText(this, holder.mLabelCtl, holder, detail.getName());

            // The locality comes from the list response shared by all cards, not from the item.
            // When there is none, the field is reset.
            if(mTrendsRestaurantItemData.getLocalityItemData() != null) {
                setText(this, holder.mLocalityCtl, holder, mTrendsRestaurantItemData.getLocalityItemData().getTitle());
            } else {
                resetControl(holder.mLocalityCtl);
            }

            RestaurantItemData.UserRating userRating = detail.getUserRating();

            if(userRating != null) {
                String color = userRating.getRatingColor();
                int colorValue;

                if(color != null) {
                    // The rating colour is parsed as base-16 text. For example, "3F7F00" gives
                    // 0x003F7F00, whose alpha byte is zero.
                    colorValue = Integer.parseInt(color, 16);
                } else {
                    colorValue = getResources().getColor(R.color.color_darkgrey);
                }

                // Forcing alpha to 0xFF turns that into 0xFF3F7F00, an opaque colour; without it,
                // a six-digit colour would be fully transparent. The resource fallback is forced
                // opaque as well.
                colorValue = ColorUtils.setAlphaComponent(colorValue, 0xFF);

                // The aggregate rating goes through Double.toString, so 4.5 shows as "4.5" and 4
                // as "4.0".
                setText(this, holder.mRatingCtl, holder, Double.toString(userRating.getAggregateRating()));
                CoreHelper.setRoundedCornerControl(holder.mRatingCtl, colorValue, R.dimen.restaurant_rating_corner_radius);

                // The rating text uses the same badge colour. When the text is missing, only that
                // field is reset.
                if(userRating.getRatingText() != null) {
                    setText(this, holder.mRatingTextCtl, holder, userRating.getRatingText());
                    CoreHelper.setRoundedCornerControl(holder.mRatingTextCtl, colorValue, R.dimen.restaurant_rating_corner_radius);
                } else {
                    resetControl(holder.mRatingTextCtl);
                }
            } else {
                // With no rating at all, both rating fields are reset.
                resetControl(holder.mRatingCtl);
                resetControl(holder.mRatingTextCtl);
            }

            holder.mItemImageCtl.setBackgroundColor(getResources().getColor(R.color.color_darkgrey));
            holder.mItemImageCtl.setColorFilter(Color.rgb(0x80, 0x80, 0x80), PorterDuff.Mode.MULTIPLY);

            String url = detail.getUrlThumbnail();

            // The thumbnail is tried first and the featured image is the fallback. If both are
            // null or empty, no image is requested.
            if(url == null || url.isEmpty()) {
                url = detail.getUrlFeaturedImage();
            }

            if(url != null && !url.isEmpty()) {
                holder.mItemImageCtl.setImageUrl(url, mJeeOPlusImageLoaderDelegate.getImageLoader());
            }
        }

        @Override
        public int getItemCount() {
            return mTrendsDetails.size();
        }

        /**
         * Uses the same click-time position lookup as the collections adapter; a valid position
         * opens the detail screen for that restaurant.
         */
        @Override
        public void onClick(View v) {
            CoreHelper.logMetrics(27, 0);

            TrendsViewHolder holder = (TrendsViewHolder) v.getTag();
            int position = mTrendsRecyclerView.getChildPosition(holder.mCategoryLayout);

            if(position != RecyclerView.NO_POSITION) {
                showDetails(mTrendsDetails.get(position));
            }
        }
    }
    
    /**
     * Binds exactly like TrendsDataAdapter, but over mBestRatedDetails and
     * mBestRatedRestaurantItemData, reusing the trends card layout and holder.
     */
    private class BestRatedDataAdapter extends RecyclerView.Adapter<TrendsViewHolder> implements View.OnClickListener {
        @Override
        public TrendsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemLayoutView = vi.inflate(R.layout.service_restaurant_trends_list_item, null);

            TrendsViewHolder holder = new TrendsViewHolder(itemLayoutView);

            return holder;
        }

        @Override
        public void onBindViewHolder(TrendsViewHolder holder, int position) {
            setProperties(this, holder.mCategoryLayout, holder);
            setProperties(this, holder.mItemImageCtl, holder);

            RestaurantItemData detail = mBestRatedDetails.get(position);
            setText(this, holder.mLabelCtl, holder, detail.getName());

            // The locality comes from the best-rated list response and is the same on every card.
            if(mBestRatedRestaurantItemData.getLocalityItemData() != null) {
                setText(this, holder.mLocalityCtl, holder, mBestRatedRestaurantItemData.getLocalityItemData().getTitle());
            } else {
                resetControl(holder.mLocalityCtl);
            }

            RestaurantItemData.UserRating userRating = detail.getUserRating();

            if(userRating != null) {
                String color = userRating.getRatingColor();
                int colorValue;

                if(color != null) {
                    // Same base-16 parse as the trends adapter; alpha is forced opaque just below.
                    colorValue = Integer.parseInt(color, 16);
                } else {
                    colorValue = getResources().getColor(R.color.color_darkgrey);
                }

                colorValue = ColorUtils.setAlphaComponent(colorValue, 0xFF);

                setText(this, holder.mRatingCtl, holder, Double.toString(userRating.getAggregateRating()));
                CoreHelper.setRoundedCornerControl(holder.mRatingCtl, colorValue, R.dimen.restaurant_rating_corner_radius);

                if(userRating.getRatingText() != null) {
                    setText(this, holder.mRatingTextCtl, holder, userRating.getRatingText());
                    CoreHelper.setRoundedCornerControl(holder.mRatingTextCtl, colorValue, R.dimen.restaurant_rating_corner_radius);
                } else {
                    resetControl(holder.mRatingTextCtl);
                }
            } else {
                resetControl(holder.mRatingCtl);
                resetControl(holder.mRatingTextCtl);
            }

            holder.mItemImageCtl.setBackgroundColor(getResources().getColor(R.color.color_darkgrey));
            holder.mItemImageCtl.setColorFilter(Color.rgb(0x80, 0x80, 0x80), PorterDuff.Mode.MULTIPLY);
            String url = detail.getUrlThumbnail();

            // Thumbnail first, featured image as the fallback.
            if(url == null || url.isEmpty()) {
                url = detail.getUrlFeaturedImage();
            }

            if(url != null && !url.isEmpty()) {
                holder.mItemImageCtl.setImageUrl(url, mJeeOPlusImageLoaderDelegate.getImageLoader());
            }
        }

        @Override
        public int getItemCount() {
            return mBestRatedDetails.size();
        }

        @Override
        public void onClick(View v) {
            CoreHelper.logMetrics(28, 0);

            TrendsViewHolder holder = (TrendsViewHolder) v.getTag();
            // The position is found at click time; NO_POSITION leaves the tap ignored.
            int position = mBestRatedRecyclerView.getChildPosition(holder.mCategoryLayout);

            if(position != RecyclerView.NO_POSITION) {
                showDetails(mBestRatedDetails.get(position));
            }
        }
    }
    
    /**
     * View holder for one restaurant card, shared by the trends and best-rated adapters. The
     * locality is shown in the layout's description field, and the two rating fields hold the
     * score badge and its text.
     */
    private class TrendsViewHolder extends RecyclerView.ViewHolder {
        public View mCategoryLayout;
        public NetworkImageView mItemImageCtl;
        public TextView mLabelCtl, mLocalityCtl, mRatingCtl, mRatingTextCtl;

        public TrendsViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            mCategoryLayout = itemLayoutView.findViewById(R.id.service_restaurant_info_layout_id);
            mItemImageCtl = (NetworkImageView) itemLayoutView.findViewById(R.id.image_id);
            mLabelCtl = (TextView) itemLayoutView.findViewById(R.id.categorylabel_id);
            mLocalityCtl = (TextView) itemLayoutView.findViewById(R.id.categorydescription_id);
            mRatingCtl = (TextView) itemLayoutView.findViewById(R.id.category_rating_id);
            mRatingTextCtl = (TextView) itemLayoutView.findViewById(R.id.category_ratingtext_id);
        }
    }
}
