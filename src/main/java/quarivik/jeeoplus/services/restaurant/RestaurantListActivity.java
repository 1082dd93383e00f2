/*
 * Shows a restaurant list as a slide-in screen. onCreate copies the title, region, location and
 * the collection, category or establishment ids from the launching intent into a
 * RestaurantSelectorData. setControls then uses those ids to pick the toolbar label and pin
 * option, and attaches a ServiceRestaurantContainerFragment. The first onResume hands the selector
 * data to that fragment, so setControls must run before it. Pause and destroy flags answer the
 * SharingState queries. An image loader is built on demand and dropped on back and on destroy. A
 * permission callback with ACTION_CALL places a call.
 */
package quarivik.jeeoplus.services.restaurant;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.SharingState;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionCallState;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.restaurant.data.LocationItemData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.utils.JeeOPlusImageLoader;
import quarivik.jeeoplus.utils.JeeOPlusImageLoaderDelegate;

public class RestaurantListActivity extends JeeOPlusPermissionActivity implements AppBarLayout.OnOffsetChangedListener, SharingState, JeeOPlusImageLoader, PermissionCallState {

    /**
     * Tag under which the container fragment is placed in the services frame layout.
     */
    private static final String KEY_SERVICE_FRAGMENT_TAG = "servicefragmenttag";

    private Toolbar mToolBar;
    /**
     * Set by the first onResume, so the fragment receives the selector data only once per activity
     * instance.
     */
    private boolean mIsInitialized;
    private String mTitle;
    private JeeOPlusImageLoaderDelegate mJeeOPlusImageLoaderDelegate;
    private boolean mIsPaused;
    private boolean mIsDestroyed;

    private ServiceRestaurantContainerFragment mContainerFragment;
    private RestaurantSelectorData mRestaurantSelectorData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        // A recreated activity closes at once instead of restoring itself. super.onCreate(null)
        // still runs because Android requires onCreate to call through to super before finish.
        if (savedInstanceState != null) { /* Ignore state info and return. Start fresh */
            super.onCreate(null);
            finish();
            return;
        }
        // The theme is set before super.onCreate and setContentView so that it applies to the
        // inflated layout.
        setTheme(JeeOPlusPreferences.getMainScreenTheme());
        super.onCreate(savedInstanceState, null, ServiceRestaurantActivity.class.getSimpleName(), 0, 0);
        setContentView(R.layout.activity_service_restaurantlist);
        Intent intent = getIntent();
        mTitle = intent.getStringExtra(JeeOPlusConstants.INTENT_TITLE);
        // A missing region extra gives 0, which RestaurantSelectorData maps to the US country
        // code.
        int region = getIntent().getIntExtra(JeeOPlusConstants.INTENT_REGION, 0);
        mRestaurantSelectorData = new RestaurantSelectorData(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_RESTAURANT, region);

        /* Set the location */
        LocationItemData location = (LocationItemData) intent.getSerializableExtra(JeeOPlusConstants.PARAM_LOCATION);
        mRestaurantSelectorData.setLocation(location);
        /* Set the collection id */
        int collectionId = intent.getIntExtra(JeeOPlusConstants.PARAM_RESTAURANT_COLLECTIONID, 0);
        mRestaurantSelectorData.setFilterCollectionId(collectionId);
        /* Set the category id */
        int categoryId = intent.getIntExtra(JeeOPlusConstants.PARAM_RESTAURANT_CATEGORYID, 0);
        mRestaurantSelectorData.setFilterCategoryId(categoryId);
        /* Set the establishmentID */
        int establishmentId = intent.getIntExtra(JeeOPlusConstants.PARAM_RESTAURANT_ESTABLISHMENTID, 0);
        mRestaurantSelectorData.setGoingForId(establishmentId);
        // The title is stored as the going-for name only when an establishment id was actually
        // given.
        if (establishmentId != 0) {
            mRestaurantSelectorData.setGoingForName(mTitle);
        }

        // Builds the toolbar and attaches mContainerFragment. onResume dereferences that fragment,
        // so this call must stay in onCreate.
        setControls();
        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom); /* Simulate modal */
    }

    @Override
    public void onBackPressed() {
        // The image loader delegate is reset before the activity finishes, in addition to the
        // reset that onDestroy performs.
        clearImageLoader();
        finish();
        super.onBackPressed();
        // Set after super.onBackPressed. Together with the incoming animation in onCreate, it
        // makes the screen slide in and out like a modal.
        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top); /* Simulate modal */
    }

    @Override
    public void onDestroy() {
        clearImageLoader();
        // Read back through isUIDestroyed by SharingState callers.
        mIsDestroyed = true;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Read back through isPaused by SharingState callers.
        mIsPaused = true;
        super.onPause();
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    @Override
    public void onResume() {
        mIsPaused = false;
        super.onResume();
        JeeOPlusAnimationState.getInstance().setAppIncoming(this);

        /* Start the service only for the first time */
        if (!mIsInitialized) { /* Start service */
            mIsInitialized = true;
            // The fragment exists here because setControls committed it synchronously with
            // executePendingTransactions.
            mContainerFragment.setData(getSupportFragmentManager(), mRestaurantSelectorData);
        }
    }

    /**
     * Only the default super state is saved. Any bundle handed back later makes onCreate finish
     * the activity instead of restoring it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outBundle) {
        /* Do nothing. We do not need active state info across sessions */
        super.onSaveInstanceState(outBundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        switch (requestCode) {
            // Only the settings request is handled. A snackbar appears when the preferences report
            // a change, and every other request code is ignored.
            case JeeOPlusConstants.RESULT_CODE_SETTINGS:
                if (JeeOPlusPreferences.isChanged()) {
                    JeeOPlusHelper.showSnackbar(this, R.id.coordinator, R.string.apply_changes_next_time);
                }
                break;
        }
    }

    /****************************************************************************************************************************/
    /** Implementation of AppBarLayout.OnOffsetChangedListener.                                                                  */
    /****************************************************************************************************************************/
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {

    }

    /****************************************************************************************************************************/
    /** Implementation of PermissionCallState.                                                                                   */
    /****************************************************************************************************************************/
    @Override
    public void onPermissionCallState(byte callState, Object o) {
        // For ACTION_CALL the object must be a String, since it is cast and passed to makeCall.
        // Every other call state is ignored.
        switch (callState) {
            case PermissionHelper.ACTION_CALL: /* Phone call */
                JeeOPlusHelper.makeCall(this, (String) o);
                break;

            default:
                break;
        }
    }

    /****************************************************************************************************************************/
    /** Implementation of SharingState.                                                                                          */
    /****************************************************************************************************************************/
    @Override
    public void onSubscriptionCancelled() {
    }

    /**
     * This screen tracks no sharing partner, so both name getters return empty strings.
     */
    @Override
    public String getToUserName() {
        return "";
    }

    @Override
    public String getToDisplayName() {
        return "";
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
    public void setSharingGroupNickName(String nickName) {
    }

    /**
     * The nickname setter ignores its input, and this getter always returns null.
     */
    @Override
    public String getSharingGroupNickName() {
        return null;
    }

    /***************************************************************************************************************************
     * JeeOPlusImageLoader Interface
     ***************************************************************************************************************************/
    @Override
    public ImageLoader getImageLoader() {
        // The delegate is created on first use, using the restaurant horizontal image size in
        // pixels as its width. Later calls reuse it until clearImageLoader drops it.
        if (mJeeOPlusImageLoaderDelegate == null) {
            int width = getResources().getDimensionPixelSize(R.dimen.restaurant_horizontal_image_size);
            mJeeOPlusImageLoaderDelegate = new JeeOPlusImageLoaderDelegate(this, false, width);
        }
        return mJeeOPlusImageLoaderDelegate.getImageLoader();
    }

    @Override
    public void clearImageLoader() {
        if (mJeeOPlusImageLoaderDelegate != null) {
            // The delegate is reset and then nulled, so the next getImageLoader builds a fresh
            // one. A second call does nothing because of the null check.
            mJeeOPlusImageLoaderDelegate.reset();
            mJeeOPlusImageLoaderDelegate = null;
        }
    }

    private void setControls() {
        mToolBar = findViewById(R.id.toolbar_id);
        mToolBar.setContentInsetsAbsolute(0, 0);
        /* Hook for callbacks when the main layout changes */
        AppBarLayout appBarLayout = findViewById(R.id.appbar_layout_id);
        // The listener is registered, but onOffsetChanged has an empty body.
        appBarLayout.addOnOffsetChangedListener(this);

        /* Set the service specific design */
        byte pinOption = ServiceRestaurantContainerFragment.PIN_OPTION_NONE;
        TextView textCtl = findViewById(R.id.common_toolbar_titlelabel_id);
        // A collection id wins over a category id, which wins over an establishment id. For
        // example, collection 5 with category 3 shows the collections label and keeps
        // PIN_OPTION_NONE. A collection never sets a pin option.
        if (mRestaurantSelectorData.getFilterCollectionId() != 0) {
            textCtl.setText(R.string.label_collections);
        }
        else if (mRestaurantSelectorData.getFilterCategoryId() != 0) {
            textCtl.setText(R.string.label_category);
            pinOption = ServiceRestaurantContainerFragment.PIN_OPTION_CATEGORY;
        }
        else if (mRestaurantSelectorData.getGoingForId() != 0) {
            textCtl.setText(R.string.label_establishment);
            pinOption = ServiceRestaurantContainerFragment.PIN_OPTION_ESTABLISHMENT;
        }
        else {
            // With no id set, no label text is given and only the label's size is reset.
            CoreHelper.resetSize(textCtl);
        }
        textCtl = findViewById(R.id.common_toolbar_title_id);
        textCtl.setText(mTitle);

        // The fragment is built with a vertical layout and the pin option chosen above.
        mContainerFragment = ServiceRestaurantContainerFragment.newInstance(this, JeeOPlusConstants.LAYOUT_VERTICAL,
                true, pinOption);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fmTransactions = fm.beginTransaction();

        fmTransactions.replace(R.id.services_framelayout_id, mContainerFragment, KEY_SERVICE_FRAGMENT_TAG);
        fmTransactions.commit();
        // Runs the commit right away instead of later, so the fragment is attached before onResume
        // calls setData on it.
        fm.executePendingTransactions();
    }
}
