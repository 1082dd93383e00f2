/*
 * Shows a shopping landing screen with a toolbar row of category options, a horizontal strip of
 * advertisements and a vertical list of deal sections, all built from one JSON page fetched with
 * Volley. On a fresh start setControls checks connectivity and service availability, fetchMainPage
 * queues the request, and processMainPageResponse parses the reply on a worker thread into
 * mOptionList, mAdvertisementList and mDealsList before updateUI binds the adapters on the UI
 * thread. Tapping a toolbar option swaps the landing view for a paged area. In that area the
 * fragments for page 0 and page 1 are created on first use, cached in mOptionFragmentList by page
 * id and shown or hidden with fragment transactions. Back steps down through the pages and then
 * returns to the landing view. The parsed lists, selection, page id, sub-category values and
 * fragment states go into the instance bundle, so a recreated activity rebuilds its screen from
 * them without fetching again.
 */
package quarivik.jeeoplus.services.shopping;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.services.ServiceNavigationAction;
import quarivik.jeeoplus.services.shopping.data.BaseViewHolder;
import quarivik.jeeoplus.services.shopping.data.DealsScrollLayoutViewHolder;
import quarivik.jeeoplus.services.shopping.data.ImageViewHolder;
import quarivik.jeeoplus.services.shopping.data.ScrollSubItemViewHolder;
import quarivik.jeeoplus.services.shopping.data.ServiceShoppingGridData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.utils.JeeOPlusImageLoaderDelegate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the parsed landing data and the option page state that its inner adapters read and change
 * directly. The public page and sub-category methods give outside callers access to that state,
 * and each option fragment receives this activity through its newInstance call.
 */
public class ServiceShoppingActivity extends JeeOPlusActivity
{
    /**
     * Static, so one image loader delegate is shared by every instance of this activity and by all
     * of its adapters until resetJeeOPlusImageLoaderDelegate clears it.
     */
    private static JeeOPlusImageLoaderDelegate mJeeOPlusImageLoaderDelegate;

    /**
     * Builds the delegate lazily on first use and returns the same object after that. It is built
     * with the application instance, not an activity, and with the vertical product image size in
     * pixels, so the static field holds no reference to any one activity.
     */
    public static JeeOPlusImageLoaderDelegate getJeeOPlusImageLoaderDelegate()
    {
        if (mJeeOPlusImageLoaderDelegate == null)
        {
            Resources resources = JeeOPlusApplication.getInstance().getResources();
            int imageSize = resources.getDimensionPixelSize(R.dimen.shopping_vertical_product_image_size);
            mJeeOPlusImageLoaderDelegate = new JeeOPlusImageLoaderDelegate(JeeOPlusApplication.getInstance(), false, imageSize);
        }

        return mJeeOPlusImageLoaderDelegate;
    }

    /**
     * Resets the shared delegate and drops it, so the next getJeeOPlusImageLoaderDelegate call
     * builds a fresh one. Does nothing when no delegate exists.
     */
    public static void resetJeeOPlusImageLoaderDelegate()
    {
        if (mJeeOPlusImageLoaderDelegate != null)
        {
            mJeeOPlusImageLoaderDelegate.reset();
            mJeeOPlusImageLoaderDelegate = null;
        }
    }

    /**
     * Bundle keys written in onSaveInstanceState and read back in restoreState and in the restore
     * runnable. Each value must be read under the same key it was saved with.
     */
    private static final String KEY_OPTION_DATA = "options";
    private static final String KEY_ADVERTISEMENT_DATA = "advertisements";
    private static final String KEY_DEALS_DATA = "deals";
    private static final String KEY_SELECTED_OPTION = "selectedoption";
    private static final String KEY_CURRENT_PAGEID = "currentpageid";
    private static final String KEY_OPTION_FRAGMENT_LIST = "fragmentlist";
    private static final String KEY_OPTION1_STATE = "option1state";
    private static final String KEY_OPTION2_STATE = "option2state";
    private static final String KEY_OPTION_SUBCATEGORY_ACTIONIDS = "actionids";
    private static final String KEY_OPTION_SUBCATEGORY_DATAID = "dataid";
    private static final String KEY_OPTION_CATEGORY_INDEX = "categoryindex";
    private static final String KEY_OPTION_CATEGORY_NAME = "categoryname";

    /**
     * Page id meaning that no option page is shown and the landing scroll view is the visible
     * content. Pages 0 and 1 are the two option fragments.
     */
    private static final int PAGE_ID_UNKNOWN = -1;

    private Toolbar mActionBar;
    private View mOptionScrollView;
    private View mScrollView;
    private RecyclerView mOptionsRecyclerView;
    private RecyclerView mAdvertisementsRecyclerView;
    private RecyclerView mDealsRecyclerView;
    /**
     * Tint for a selected toolbar option. ToolbarOptionViewHolder.setSelection uses it only when
     * the theme is neither the light one nor the dark one.
     */
    private int mSelectedOptionColor;
    private int mToolbarOptionTextColor;
    private int mThemePrimaryColor;
    private View mStatusCtl;
    private ProgressBar mStatusProgressCtl;
    private TextView mStatusTextCtl;
    /**
     * Pixel size given to the progress bar while a fetch is pending. showErrorStatus resets that
     * size when an error text replaces the wait text.
     */
    private int mStatusProgressSize;
    /**
     * Toolbar options in adapter order. mSelectedOption is an index into this list, and
     * createFragmentPage passes the selected entry to the option fragments.
     */
    private ArrayList<ServiceShopping.OptionData> mOptionList;
    /**
     * Option fragments keyed by page id. createFragmentPage only ever inserts keys 0 and 1, and
     * removeChildFragments empties the map whenever the option area is torn down.
     */
    private HashMap<Integer, Fragment> mOptionFragmentList;
    /**
     * Fragment that setCurrentFragmentPage made visible last. It is hidden in the next page
     * transaction so that only one option fragment shows in the frame.
     */
    private Fragment mPreviousFragment;
    private ArrayList<ServiceShopping.AdvertisementData> mAdvertisementList;
    private ArrayList<ServiceShopping.DealsData> mDealsList;
    /**
     * Index of the selected toolbar option. The value -2 means that no option is selected. It
     * never equals a real adapter position and also differs from RecyclerView.NO_POSITION (-1), so
     * the first tap on any option always passes the comparison in onClick.
     */
    private int mSelectedOption;
    /**
     * Option page on display: PAGE_ID_UNKNOWN, 0 or 1. showNextOptionItem and
     * showPreviousOptionItem move it up and down by one, and onKeyDown and the toolbar click reset
     * it.
     */
    private int mCurrentPageId;
    private int mGridColumns;
    /**
     * True only while removeChildFragments is committing its removal. The back key and toolbar
     * taps check it so that they do not start a second teardown in the middle of one.
     */
    private boolean mIsRemovingOptionFragments;
    /**
     * Holds the toolbar vector drawables keyed by option image id. It is filled in updateUI, read
     * in ToolbarOptionDataAdapter.onBindViewHolder, and released and set to null in onDestroy.
     */
    private JeeOPlusBitmapCache mBitmapCache;
    /**
     * Service region read from preferences in onCreate. It is passed to the option fragments, the
     * ShoppingHelper fetch and launch calls, and every activity started from here.
     */
    private int mRegion;
    /**
     * Saved state of the page 0 and page 1 fragments, taken from the bundle. createFragmentPage
     * applies each list once to the next fragment of that page and then nulls it, so later
     * re-creations start clean.
     */
    private ArrayList<String> mOption1RestoreState;
    private ArrayList<String> mOption2RestoreState;

    /**
     * Sub-category values stored through setOptionSubCategoryActionIds, returned by the getters
     * below and carried across recreation in the instance bundle.
     */
    private String mOptionSubCategoryActionIds;
    private int mOptionSubCategoryDataId;
    private int mOptionCategoryIndex;
    private String mOptionCategoryName;

    /**
     * Starts with empty lists, no selection (-2) and no page. This is the state a fresh start
     * fills by fetching; restoreState replaces these values when a bundle exists.
     */
    public ServiceShoppingActivity()
    {
        mOptionList = new ArrayList<ServiceShopping.OptionData>();
        mOptionFragmentList = new HashMap<Integer, Fragment>();
        mPreviousFragment = null;
        mAdvertisementList = new ArrayList<ServiceShopping.AdvertisementData>();
        mDealsList = new ArrayList<ServiceShopping.DealsData>();
        mSelectedOption = -2;
        mCurrentPageId = PAGE_ID_UNKNOWN;
        mBitmapCache = new JeeOPlusBitmapCache();
        mOption1RestoreState = null;
        mOption2RestoreState = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        // The theme must be set before the superclass creates the window and before setContentView
        // inflates the views, or the styled colours resolved below would come from the wrong
        // theme.
        setTheme(JeeOPlusPreferences.getMainScreenTheme());
        super.onCreate(savedInstanceState, null, getClass().getSimpleName(), 71, 72);

        // Set Activity Resources
        setContentView(R.layout.activity_service_shopping);

        mThemePrimaryColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorPrimary));

        // Region and grid column count are read before either branch, because the restore runnable
        // and the fetch path both reach createFragmentPage and bindScrollItem, which need them.
        mRegion = JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION);
        mGridColumns = getResources().getInteger(R.integer.shoppingactivity_grid_numcolumns);

        // On recreation, restoreState fills the fields at once, while restoreUIState defers
        // building the views to a runnable handed to JeeOPlusHelper.loginAndRestoreUI. A fresh
        // start builds the views and fetches the landing page straight away.
        if (savedInstanceState != null)
        {
            restoreState(savedInstanceState);
            restoreUIState(savedInstanceState);
        }
        else
        {
            // The true argument asks setControls to show the status layout and fetch the landing
            // page, instead of binding lists that are still empty.
            setControls(true);
        }

        // Need to be called in onCreate call only to
        // provide animation on this Activity launch
        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
    }

    /**
     * Besides finishing, this sets mIsDestroyed. The fetch completion runnable and the restore
     * runnable both check that flag, so neither touches the views of an activity that is on its
     * way out.
     */
    @Override
    public void onBackPressed()
    {
        // Main Activity UI navigation
        clearImageLoader();

        // Moving backwards, so set this flag
        mIsDestroyed = true;

        finish();
        super.onBackPressed();

        // Provide outgoing animation on parent
        // Activity launch
        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
    }

    /**
     * The bitmap cache is released and nulled here, and the shared image loader delegate and the
     * ServiceShopping state are reset, before the superclass tears down the activity.
     */
    @Override
    public void onDestroy()
    {
        mBitmapCache.release();
        mBitmapCache = null;
        clearImageLoader();
        ServiceShopping.reset();
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Both lifecycle hooks hand this activity to JeeOPlusAnimationState, which handles the
        // app-level outgoing and incoming transitions.
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Set animation for outgoing activity is done in the last
        // activity onPause and for incoming here for current activity
        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }

    /**
     * The three lists are stored with putSerializable, so their elements must be Serializable for
     * the bundle to be written. The fragment tags are saved so that the restore runnable can
     * remove fragments the system brings back. Each option fragment's own state is saved under a
     * key for its type. When no fragment exists, the tag list is empty and neither state key is
     * written, so restoreState reads null for them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putSerializable(KEY_OPTION_DATA, mOptionList);
        outState.putSerializable(KEY_ADVERTISEMENT_DATA, mAdvertisementList);
        outState.putSerializable(KEY_DEALS_DATA, mDealsList);
        outState.putInt(KEY_SELECTED_OPTION, mSelectedOption);
        outState.putInt(KEY_CURRENT_PAGEID, mCurrentPageId);
        outState.putString(KEY_OPTION_SUBCATEGORY_ACTIONIDS, mOptionSubCategoryActionIds);
        outState.putInt(KEY_OPTION_SUBCATEGORY_DATAID, mOptionSubCategoryDataId);
        outState.putInt(KEY_OPTION_CATEGORY_INDEX, mOptionCategoryIndex);
        outState.putString(KEY_OPTION_CATEGORY_NAME, mOptionCategoryName);

        // Save the options fragment list
        ArrayList<String> fragmentTags = new ArrayList<String>();

        // HashMap iteration order is unspecified, but order does not matter here, because the
        // restore side only uses the tags to find fragments and remove them.
        for (Fragment fragment : mOptionFragmentList.values())
        {
            fragmentTags.add(fragment.getTag());
        }

        outState.putSerializable(KEY_OPTION_FRAGMENT_LIST, fragmentTags);

        // Save the options fragment state
        for (Fragment fragment : mOptionFragmentList.values())
        {
            if (fragment instanceof ServiceShoppingActivityOption1Fragment)
            {
                outState.putStringArrayList(KEY_OPTION1_STATE, ((ServiceShoppingActivityOption1Fragment) fragment).getState());
            }
            else if (fragment instanceof ServiceShoppingActivityOption2Fragment)
            {
                outState.putStringArrayList(KEY_OPTION2_STATE, ((ServiceShoppingActivityOption2Fragment) fragment).getState());
            }
        }

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    /**
     * Results that arrive before the views are built are ignored. The only handled request is the
     * settings screen: it just clears the preferences changed flag, since the theme is applied the
     * next time the activity is created.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        if (!mIsUIInitialized)
        {
            return;
        }

        switch (requestCode)
        {
            case JeeOPlusConstants.RESULT_CODE_SETTINGS:
                if (JeeOPlusPreferences.isChanged())
                {
                    // Theme will be set when activity is started.
                    // So reset the changed status
                    JeeOPlusPreferences.setChanged(false);
                }
                break;
        }
    }

    /**
     * Takes over the back key while an option page is shown. From page 1 it steps to page 0. From
     * page 0 it removes all option fragments, clears the selection and brings back the landing
     * view. For example, with page 1 shown, three presses go page 1 → page 0 → landing → default
     * handling. The key counts as handled even when a removal is already in progress.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        boolean handled;

        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) &&
                (mCurrentPageId != PAGE_ID_UNKNOWN))
        {
            if (mCurrentPageId > 0)
            {
                showPreviousOptionItem();
            }
            else
            {
                if (!mIsRemovingOptionFragments)
                {
                    removeChildFragments();
                    mCurrentPageId = PAGE_ID_UNKNOWN;
                    mSelectedOption = -2;
                    // Rebinding the toolbar makes onBindViewHolder call setSelection(false) on
                    // every item, because no adapter position equals -2.
                    mOptionsRecyclerView.getAdapter().notifyDataSetChanged();
                    mOptionScrollView.setVisibility(View.GONE);
                    mScrollView.setVisibility(View.VISIBLE);
                }
            }

            handled = true;
        }
        else
        {
            // Call default implementation
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Height available to the option area: the activity height stored in preferences minus the
     * measured toolbar height. For example, 1800 − 168 = 1632 px. The toolbar must already be
     * measured, because an unmeasured view reports a height of 0.
     */
    public int getOptionLayoutHeight()
    {
        int activityHeight = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_HEIGHT);
        return (activityHeight - mActionBar.getMeasuredHeight());
    }

    /**
     * Makes the option area wrap its content again, undoing the fixed height that
     * showNextOptionItem sets.
     */
    public void wrapOptionLayoutHeight()
    {
        CoreHelper.setSize(mOptionScrollView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Moves back one page, but only if the current page's fragment reports that it is ready. When
     * no fragment is registered for the current page, the move is allowed.
     */
    public void showPreviousOptionItem()
    {
        if (isPageReadyAndDataValid(false))
        {
            --mCurrentPageId;
            setCurrentFragmentPage();
        }
    }

    /**
     * Gives the option area a fixed height before advancing, so the fragment added next is laid
     * out in the space left below the toolbar. Going from PAGE_ID_UNKNOWN to 0 creates the page 0
     * fragment, and going from 0 to 1 creates the page 1 fragment.
     */
    public void showNextOptionItem()
    {
        if (isPageReadyAndDataValid(false))
        {
            CoreHelper.setSize(mOptionScrollView, ViewGroup.LayoutParams.MATCH_PARENT, getOptionLayoutHeight());
            ++mCurrentPageId;
            setCurrentFragmentPage();
        }
    }

    /**
     * Stores the four sub-category values together. onSaveInstanceState keeps them across
     * recreation, and the getters below return them unchanged.
     */
    public void setOptionSubCategoryActionIds(String actionIds, int dataId, int index, String categoryName)
    {
        mOptionSubCategoryActionIds = actionIds;
        mOptionSubCategoryDataId = dataId;
        mOptionCategoryIndex = index;
        mOptionCategoryName = categoryName;
    }

    public String getOptionSubCategoryActionIds()
    {
        return (mOptionSubCategoryActionIds);
    }

    public int getOptionSubCategoryDataId()
    {
        return (mOptionSubCategoryDataId);
    }

    public int getOptionCategoryIndex()
    {
        return (mOptionCategoryIndex);
    }

    public String getOptionCategoryName()
    {
        return (mOptionCategoryName);
    }

    /**
     * Looks up the current page's fragment as a ServiceNavigationAction. Every fragment in
     * mOptionFragmentList must implement that interface, or this cast fails. A missing fragment,
     * such as on page PAGE_ID_UNKNOWN, counts as ready. With validate true and a page of 0 or
     * above, validateData decides the result as well. Every call in this class passes false.
     */
    private boolean isPageReadyAndDataValid(boolean validate)
    {
        boolean returnValue;
        ServiceNavigationAction serviceNavigationAction = (ServiceNavigationAction) mOptionFragmentList.get(mCurrentPageId);
        returnValue = ((serviceNavigationAction == null) || serviceNavigationAction.isReady());

        if (returnValue)
        {
            // The page is ready, so we can check for data validation
            if (validate && (mCurrentPageId > PAGE_ID_UNKNOWN))
            {
                // Check for data validation
                returnValue = serviceNavigationAction.validateData();
            }
        }

        return (returnValue);
    }

    /**
     * Shows the fragment for mCurrentPageId. It reuses a cached fragment by showing it and calling
     * setData, or creates a new one and adds it under a tag equal to its page id. The previous
     * fragment is hidden in the same transaction.
     */
    private void setCurrentFragmentPage()
    {
        //-----------------------------------------------------------
        // Find the matching fragment for the current page
        // If not found, then create fragment instance
        //-----------------------------------------------------------
        Fragment fragment = mOptionFragmentList.get(mCurrentPageId);
        boolean newFragment = (fragment == null);

        // A cached fragment counts as new when the page id is not below the map size. For example,
        // with only page 0 cached (size 1), page 0 is reused because 0 < 1.
        if (!newFragment && (mCurrentPageId >= mOptionFragmentList.size()))
        {
            newFragment = true;
        }

        if (newFragment)
        {
            fragment = createFragmentPage();

            // createFragmentPage returns null for any page id other than 0 and 1. In that case the
            // fragment manager and mPreviousFragment are left untouched.
            if (fragment == null)
            {
                return;
            }
        }

        // The tag is the fragment's page id as a decimal string, such as "0" or "1".
        // onSaveInstanceState saves it, and the stale-fragment lookup below searches for it.
        String fragmentTag = Integer.toString(((ServiceNavigationAction) fragment).getPageId());
        FragmentTransaction fmTransactions = getSupportFragmentManager().beginTransaction();

        // Hide previous fragment first
        if (mPreviousFragment != null)
        {
            fmTransactions.hide(mPreviousFragment);
        }

        mPreviousFragment = fragment;

        // If fragment was newly created, then replace this fragment
        // If fragment was existing one, then show this fragment this time
        if (newFragment)
        {
            // A new fragment can share its tag with one the fragment manager still holds, for
            // example one restored by the system. Removing that fragment in the same transaction
            // keeps the tag lookup pointing at a single fragment.
            Fragment staleFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);

            if (staleFragment != null)
            {
                fmTransactions.remove(staleFragment);
            }
        }

        if (newFragment)
        {
            fmTransactions.add(R.id.service_shopping_options_framelayout_id, fragment, fragmentTag);
        }
        else
        {
            fmTransactions.show(fragment);
        }

        // The transaction is executed at once so the fragment is attached and shown before setData
        // runs on it just below.
        fmTransactions.commit();
        getSupportFragmentManager().executePendingTransactions();

        // If it was existing fragment then refresh the data
        if (!newFragment)
        {
            ((ServiceNavigationAction) fragment).setData();
        }
    }

    /**
     * Creates the fragment for the current page: page 0 gets
     * ServiceShoppingActivityOption1Fragment and page 1 gets
     * ServiceShoppingActivityOption2Fragment, each given the region, page id and the selected
     * OptionData. mSelectedOption must therefore be a valid index into mOptionList. Any pending
     * restore state is applied and consumed, and the fragment is registered in mOptionFragmentList
     * before it is returned.
     */
    private Fragment createFragmentPage()
    {
        Fragment fragment = null;

        if (mCurrentPageId == 0)
        {
            fragment = ServiceShoppingActivityOption1Fragment.newInstance(this, mRegion, mCurrentPageId, mOptionList.get(mSelectedOption));

            if ((mOption1RestoreState != null) && !(mOption1RestoreState.isEmpty()))
            {
                ((ServiceShoppingActivityOption1Fragment) fragment).restoreState(mOption1RestoreState);
                mOption1RestoreState = null;
            }

            mOptionFragmentList.put(mCurrentPageId, fragment);
        }
        else if (mCurrentPageId == 1)
        {
            fragment = ServiceShoppingActivityOption2Fragment.newInstance(this, mRegion, mCurrentPageId, mOptionList.get(mSelectedOption));

            if ((mOption2RestoreState != null) && !(mOption2RestoreState.isEmpty()))
            {
                ((ServiceShoppingActivityOption2Fragment) fragment).restoreState(mOption2RestoreState);
                mOption2RestoreState = null;
            }

            mOptionFragmentList.put(mCurrentPageId, fragment);
        }

        return (fragment);
    }

    /**
     * Tears down every option fragment in one transaction. Each fragment gets resetData first,
     * then the map and mPreviousFragment are cleared. commitAllowingStateLoss lets this run even
     * after the instance state has been saved. The flag is raised for the whole teardown, and
     * nothing happens when the map is already empty.
     */
    private void removeChildFragments()
    {
        if (!mIsRemovingOptionFragments)
        {
            if (!mOptionFragmentList.isEmpty())
            {
                mIsRemovingOptionFragments = true;

                FragmentTransaction fmTransactions = getSupportFragmentManager().beginTransaction();

                for (Fragment fragment : mOptionFragmentList.values())
                {
                    if (fragment instanceof ServiceNavigationAction)
                    {
                        ((ServiceNavigationAction) fragment).resetData();
                    }

                    fmTransactions.remove(fragment);
                }

                mOptionFragmentList.clear();
                mPreviousFragment = null;

                fmTransactions.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                mIsRemovingOptionFragments = false;
            }
        }
    }

    /**
     * Unchecked casts bring back the lists saved in onSaveInstanceState. getStringArrayList
     * returns null for an option fragment that did not exist at save time, and createFragmentPage
     * skips a null state.
     */
    private void restoreState(Bundle savedInstanceState)
    {
        // Restore the state of this activity
        mOptionList = (ArrayList<ServiceShopping.OptionData>) savedInstanceState.getSerializable(KEY_OPTION_DATA);
        mAdvertisementList = (ArrayList<ServiceShopping.AdvertisementData>) savedInstanceState.getSerializable(KEY_ADVERTISEMENT_DATA);
        mDealsList = (ArrayList<ServiceShopping.DealsData>) savedInstanceState.getSerializable(KEY_DEALS_DATA);
        mSelectedOption = savedInstanceState.getInt(KEY_SELECTED_OPTION);
        mCurrentPageId = savedInstanceState.getInt(KEY_CURRENT_PAGEID);
        mOptionSubCategoryActionIds = savedInstanceState.getString(KEY_OPTION_SUBCATEGORY_ACTIONIDS);
        mOptionSubCategoryDataId = savedInstanceState.getInt(KEY_OPTION_SUBCATEGORY_DATAID);
        mOptionCategoryIndex = savedInstanceState.getInt(KEY_OPTION_CATEGORY_INDEX);
        mOptionCategoryName = savedInstanceState.getString(KEY_OPTION_CATEGORY_NAME);

        mOption1RestoreState = savedInstanceState.getStringArrayList(KEY_OPTION1_STATE);
        mOption2RestoreState = savedInstanceState.getStringArrayList(KEY_OPTION2_STATE);
    }

    private void restoreUIState(Bundle savedInstanceState)
    {
        // The restore runnable builds the views and page state only after
        // JeeOPlusHelper.loginAndRestoreUI runs it, so nothing view-related happens in onCreate on
        // this path.
        JeeOPlusHelper.loginAndRestoreUI(this, null, true, false, createRestoreStateRunnable(savedInstanceState));
    }

    /**
     * Runs once the UI may be restored. Fragments the system recreated under the saved tags are
     * removed first, because this activity rebuilds its option pages itself through
     * createFragmentPage. Then setControls(false) binds the restored lists. If any option fragment
     * had existed, the option area is reopened at a fixed height and the saved page is rebuilt.
     */
    private Runnable createRestoreStateRunnable(final Bundle savedInstanceState)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // Skips all view work if the activity was already finishing when the runnable
                // arrived.
                if (!mIsDestroyed)
                {
                    // Remove the previous fragments
                    ArrayList<String> fragmentTags = (ArrayList<String>) savedInstanceState.getSerializable(KEY_OPTION_FRAGMENT_LIST);

                    if (!fragmentTags.isEmpty())
                    {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                        for (String tag : fragmentTags)
                        {
                            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

                            if (fragment != null)
                            {
                                ft.remove(fragment);
                            }
                        }

                        // Executing the removal at once guarantees that the stale fragments are
                        // gone before setCurrentFragmentPage adds new ones under the same tags.
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }

                    setControls(false);

                    if (!fragmentTags.isEmpty())
                    {
                        mScrollView.setVisibility(View.INVISIBLE);
                        mOptionScrollView.setVisibility(View.VISIBLE);
                        CoreHelper.setSize(mOptionScrollView, ViewGroup.LayoutParams.MATCH_PARENT, getOptionLayoutHeight());
                        // mCurrentPageId and mSelectedOption were restored from the bundle, so
                        // this recreates that page's fragment, with its saved state when one was
                        // kept.
                        setCurrentFragmentPage();
                    }

                    // From here on onActivityResult acts on results instead of ignoring them.
                    mIsUIInitialized = true;
                }
            }
        };
    }

    /**
     * Resolves theme colours and looks up every view reference, then picks what to show. With
     * isDataRequired true it shows the status layout and either starts the fetch or shows the
     * no-network or no-service error. With false it binds the restored lists, or shows the
     * no-results error when the options or the deals list is empty.
     */
    private void setControls(boolean isDataRequired)
    {
        mSelectedOptionColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorActionbarTabSelection));
        mToolbarOptionTextColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorActionbarTitle));
        // Get the actionbar from the layout
        mActionBar = (Toolbar) findViewById(R.id.service_toolbar_id);
        // Zero content insets let the option RecyclerView inside the toolbar use the full toolbar
        // width.
        mActionBar.setContentInsetsAbsolute(0, 0);
        // Get the status progress size
        mStatusProgressSize = getResources().getDimensionPixelSize(R.dimen.service_status_progress_size);
        // Obtain reference to the option view
        mOptionsRecyclerView = (RecyclerView) mActionBar.findViewById(R.id.service_mainpage_option_recyclerview_id);
        // Obtain reference to the scrollview option view
        mOptionScrollView = findViewById(R.id.service_options_scrollview_id);
        // Obtain reference to the main view
        mScrollView = findViewById(R.id.service_scrollview_id);
        // Obtain reference to the advertisement view
        mAdvertisementsRecyclerView = (RecyclerView) findViewById(R.id.service_mainpage_advertisement_recyclerview_id);
        // Obtain reference to the deals view
        mDealsRecyclerView = (RecyclerView) findViewById(R.id.service_mainpage_deals_recyclerview_id);
        int textColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorPrimary));
        // Obtain reference to the status label
        mStatusCtl = findViewById(R.id.service_statuslayout_id);
        mStatusProgressCtl = (ProgressBar) findViewById(R.id.service_statusprogress_id);
        // MULTIPLY tints the indeterminate spinner drawable with the primary colour held in
        // textColor at this point.
        mStatusProgressCtl.getIndeterminateDrawable().setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
        mStatusTextCtl = (TextView) findViewById(R.id.service_statustext_id);

        // textColor is reused here: on the dark theme the status text gets the darker colour
        // instead of the primary colour used for the spinner.
        if (JeeOPlusPreferences.isDarkTheme())
        {
            textColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorDarker));
            mStatusTextCtl.setTextColor(textColor);
        }

        // Check if application data is required
        if (isDataRequired)
        {
            // Hide the any view if shown previously
            mOptionScrollView.setVisibility(View.GONE);
            mScrollView.setVisibility(View.GONE);
            // Show the status layout
            mStatusCtl.setVisibility(View.VISIBLE);

            // Check if network connection is available
            if (JeeOPlusConnection.isServerConnected())
            {
                // Check if service data is available
                if (ServiceShopping.isAvailable())
                {
                    // Gives the progress bar its pending size and shows the wait text until the
                    // fetch callback replaces the status with content or an error.
                    CoreHelper.setSize(mStatusProgressCtl, mStatusProgressSize, mStatusProgressSize);
                    mStatusTextCtl.setText(getString(R.string.status_please_wait));

                    // Fetch the shopping landing page
                    fetchMainPage();
                }
                else
                {
                    // Show the error text
                    showErrorStatus(getString(R.string.search_error_no_results));
                    // The UI counts as initialized on the error paths too, so onActivityResult
                    // does not keep ignoring results on an error screen.
                    mIsUIInitialized = true;
                }
            }
            else
            {
                // Show the error text
                showErrorStatus(getString(R.string.error_service_failed) + "\n" + getString(R.string.error_no_network_connection));
                mIsUIInitialized = true;
            }
        }
        else
        {
            // Check if data is empty
            if (mOptionList.isEmpty() || mDealsList.isEmpty())
            {
                // Hide the any view if shown previously
                mOptionScrollView.setVisibility(View.GONE);
                mScrollView.setVisibility(View.GONE);
                // Show the status layout
                mStatusCtl.setVisibility(View.VISIBLE);
                // Show the error message
                showErrorStatus(getString(R.string.search_error_no_results));
            }
            else
            {
                // Update the UI elements
                updateUI();
            }

            mIsUIInitialized = true;
        }
    }

    /**
     * Resets the progress bar size through CoreHelper.resetSize, then shows the given error text
     * in the status layout.
     */
    private void showErrorStatus(String text)
    {
        CoreHelper.resetSize(mStatusProgressCtl);
        mStatusTextCtl.setText(text);
    }

    private void clearImageLoader()
    {
        // Goes through the static reset, so the next image request in any instance builds a new
        // delegate and request queue.
        resetJeeOPlusImageLoaderDelegate();
    }

    /**
     * Queues a GET for the landing page URL. When ServiceShopping.getMainPageUrl returns null,
     * nothing is queued and the wait status stays on screen.
     */
    private void fetchMainPage()
    {
        String requestUrl = ServiceShopping.getMainPageUrl();

        if (requestUrl != null)
        {
            // Fetch the shopping landing page response
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, requestUrl, null,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(final JSONObject response)
                        {
                            // Volley delivers responses on the main thread, so parsing moves to a
                            // new thread, where the ShoppingHelper fetches it calls also run. The
                            // UI update is posted back with runOnUiThread. The lists are only read
                            // on the UI thread after that post, once parsing has finished.
                            Thread thread = new Thread()
                            {
                                @Override
                                public void run()
                                {
                                    // Any exception from parsing, such as a NumberFormatException
                                    // from Integer.parseInt on a non-numeric field, ends the parse
                                    // early. The exception is reported, and updateUI still runs
                                    // with whatever entries were added before the failure.
                                    try
                                    {
                                        processMainPageResponse(response);
                                    }
                                    catch (Exception e)
                                    {
                                        CoreApplication.trackException(e);
                                    }

                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // The activity may have been backed out of or
                                            // destroyed while parsing ran, and in that case its
                                            // views are left alone.
                                            if (!mIsDestroyed)
                                            {
                                                // Create and populate UI elements
                                                updateUI();
                                                mIsUIInitialized = true;
                                            }
                                        }
                                    });
                                }
                            };

                            // Start the thread to parse response
                            thread.start();
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(final VolleyError error)
                        {
                            // Show the error text
                            showErrorStatus(getString(R.string.search_error_no_results));
                            CoreApplication.trackException(new Exception("Failed to get shopping main page url"));
                        }
                    }
            );

            // 15000 ms initial timeout, up to 3 retries, backoff multiplier 2. Volley adds timeout
            // × multiplier to the timeout after each retry, so the timeouts run 15000, 45000,
            // 135000 and 405000 ms.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 3, 2.0F));

            // Add this request object to the image loader request queue
            JeeOPlusImageLoaderDelegate imageLoaderDelegate = getJeeOPlusImageLoaderDelegate();
            // The JSON request uses the same request queue as the image loader delegate.
            imageLoaderDelegate.getRequestQueue().add(jsObjRequest);
        }
    }

    /**
     * Fills the three landing lists from the "options", "ads" and "deals" arrays of the response.
     * A missing or empty array adds nothing. An entry that fails its checks is dropped without
     * stopping the loop over its siblings. This runs on the fetch worker thread.
     */
    private void processMainPageResponse(JSONObject jo)
    {
        // Extract options information
        JSONArray ajo = jo.optJSONArray("options");

        if (ajo != null && ajo.length() > 0)
        {
            int count = ajo.length();

            for (int i = 0; i < count; i++)
            {
                ServiceShopping.OptionData optionData = new ServiceShopping.OptionData();
                JSONObject cjo = ajo.optJSONObject(i);
                // Obtain the toolbar name
                optionData.mToolbarName = JeeOPlusHelper.getJSONString(cjo, "optionname");

                // Obtain the display name
                optionData.mDisplayName = JeeOPlusHelper.getJSONString(cjo, "categoryname");

                // An option needs a non-empty categoryname and imageid. optionname goes to the
                // toolbar label without being checked.
                if ((optionData.mDisplayName != null) && !optionData.mDisplayName.isEmpty())
                {
                    String value = JeeOPlusHelper.getJSONString(cjo, "imageid");

                    if ((value != null) && !value.isEmpty())
                    {
                        optionData.mImageId = Integer.parseInt(value);

                        // Starts as true, so an option with no "items" array is still added, with
                        // an empty category list.
                        boolean optionParsed = true;

                        JSONArray ijo = cjo.optJSONArray("items");

                        if ((ijo != null) && ijo.length() > 0)
                        {
                            int jCount = ijo.length();

                            for (int j = 0; j < jCount; j++)
                            {
                                ServiceShopping.ItemData categoryData = new ServiceShopping.ItemData();
                                JSONObject cijo = ijo.optJSONObject(j);
                                categoryData.mItemIds = JeeOPlusHelper.getJSONString(cijo, "ids");

                                // A category without "ids" rejects the whole option, not just the
                                // category.
                                if ((categoryData.mItemIds != null) && !categoryData.mItemIds.isEmpty())
                                {
                                    JSONArray kjo = cijo.optJSONArray("items");

                                    if ((kjo != null) && kjo.length() > 0)
                                    {
                                        int kCount = kjo.length();

                                        for (int k = 0; k < kCount; k++)
                                        {
                                            JSONObject ckjo = kjo.optJSONObject(k);
                                            // Sub-entries go straight into this category's detail
                                            // list. The first one that parseOptionSubCategoryData
                                            // rejects stops the loop, and the option is dropped.
                                            // For example, with sub-entries [valid, missing
                                            // layoutid], the second sets optionParsed false, both
                                            // loops break, and the option never reaches
                                            // mOptionList.
                                            optionParsed = parseOptionSubCategoryData(ckjo, categoryData.mDetailItemList);

                                            if (!optionParsed)
                                            {
                                                break;
                                            }
                                        }
                                    }

                                    if (optionParsed)
                                    {
                                        optionData.mCategoryList.add(categoryData);
                                    }
                                    else
                                    {
                                        break;
                                    }
                                }
                                else
                                {
                                    optionParsed = false;
                                    break;
                                }
                            }
                        }

                        // Only options whose every category and sub-entry parsed are kept, so each
                        // option in mOptionList is complete.
                        if (optionParsed)
                        {
                            mOptionList.add(optionData);
                        }
                    }
                }
            }
        }

        ajo = jo.optJSONArray("ads");

        if (ajo != null && ajo.length() > 0)
        {
            int count = ajo.length();

            for (int i = 0; i < count; i++)
            {
                JSONObject cjo = ajo.optJSONObject(i);
                String url = JeeOPlusHelper.getJSONString(cjo, "url");

                // An advertisement is kept only when it has both a click URL and an image URL.
                if ((url != null) && !url.isEmpty())
                {
                    String imageUrl = JeeOPlusHelper.getJSONString(cjo, "image");

                    if ((imageUrl != null) && !imageUrl.isEmpty())
                    {
                        mAdvertisementList.add(new ServiceShopping.AdvertisementData(url, imageUrl));
                    }
                }
            }
        }

        ajo = jo.optJSONArray("deals");

        if (ajo != null && ajo.length() > 0)
        {
            int count = ajo.length();

            for (int i = 0; i < count; i++)
            {
                ServiceShopping.DealsData dealsData = new ServiceShopping.DealsData();
                JSONObject cjo = ajo.optJSONObject(i);
                // Deal sections need a numeric layoutid that ServiceShopping.isSupportedLayout
                // accepts. Entries with a missing or unsupported layout are skipped.
                String value = JeeOPlusHelper.getJSONString(cjo, "layoutid");

                if ((value != null) && !value.isEmpty())
                {
                    // Obtain the layout id
                    dealsData.mLayoutId = Integer.parseInt(value);

                    if (ServiceShopping.isSupportedLayout(dealsData.mLayoutId))
                    {
                        // An image section holds exactly one ItemData carrying the image URL and
                        // product URL, and is added only when both are present. bindImageItem
                        // reads that single item.
                        if (dealsData.mLayoutId == ServiceShopping.LAYOUT_IMAGE_ID)
                        {
                            // This is Image layout response
                            ServiceShopping.ItemData itemData = new ServiceShopping.ItemData();
                            // The grid data here only carries the two URLs. Its three constructor
                            // values are all -1.
                            itemData.mData = new ServiceShoppingGridData(-1, -1, -1);
                            value = JeeOPlusHelper.getJSONString(cjo, "image");

                            if ((value != null) && !value.isEmpty())
                            {
                                // Obtain the image url
                                itemData.mData.setImageUrl(value);
                                // Obtain the product url
                                value = JeeOPlusHelper.getJSONString(cjo, "url");

                                if ((value != null) && !value.isEmpty())
                                {
                                    itemData.mData.setProductUrl(value);
                                    dealsData.mItemList.add(itemData);
                                    mDealsList.add(dealsData);
                                }
                            }
                        }
                        else
                        {
                            // We have a valid supported layout
                            dealsData.mTitle = JeeOPlusHelper.getJSONString(cjo, "title");
                            dealsData.mActionName = JeeOPlusHelper.getJSONString(cjo, "actionname");
                            dealsData.mActionIds = JeeOPlusHelper.getJSONString(cjo, "actionids");

                            // Non-image sections require actionids. DealsDataAdapter.onClick
                            // passes it as the item data for book sections.
                            if ((dealsData.mActionIds != null) && !dealsData.mActionIds.isEmpty())
                            {
                                value = JeeOPlusHelper.getJSONString(cjo, "bookcount");

                                if ((value != null) && !value.isEmpty())
                                {
                                    dealsData.mBookCount = Integer.parseInt(value);
                                }

                                value = JeeOPlusHelper.getJSONString(cjo, "bookdisplaycount");

                                if ((value != null) && !value.isEmpty())
                                {
                                    dealsData.mBookDisplayCount = Integer.parseInt(value);
                                }

                                boolean dataParsed = true;

                                // && binds tighter than ||, so this rejects the section when
                                // exactly one of bookcount and bookdisplaycount is zero. For
                                // example, bookcount 5 with bookdisplaycount 0 is rejected, while
                                // 0 and 0 falls through to the "items" branch.
                                if ((dealsData.mBookCount != 0) && (dealsData.mBookDisplayCount == 0) ||
                                        (dealsData.mBookCount == 0) && (dealsData.mBookDisplayCount != 0))
                                {
                                    dataParsed = false;
                                }
                                else if ((dealsData.mBookCount != 0) && (dealsData.mBookDisplayCount != 0))
                                {
                                    // Fill the book data
                                    ServiceShopping.DataBound dataBound = new ServiceShopping.DataBound();
                                    // When both counts are set, the items come from
                                    // ShoppingHelper.fetchBookMagazineData instead of the JSON.
                                    // Their sharing ids are consecutive from dataBound.mStartId.
                                    // For example, a start of 40 with three results gives data ids
                                    // 40, 41 and 42, all sharing the same start and end ids.
                                    ArrayList<ServiceShoppingGridData> dataList = ShoppingHelper.fetchBookMagazineData(mRegion, dealsData, dataBound);

                                    if (dataList != null)
                                    {
                                        for (int j = 0; j < dataList.size(); j++)
                                        {
                                            ServiceShopping.ItemData itemData = new ServiceShopping.ItemData();
                                            itemData.mSharingStartId = dataBound.mStartId;
                                            itemData.mSharingEndId = dataBound.mEndId;
                                            itemData.mSharingDataId = dataBound.mStartId + j;
                                            itemData.mItemIds = dealsData.mActionIds;
                                            itemData.mData = dataList.get(j);
                                            dealsData.mItemList.add(itemData);
                                        }
                                    }
                                }
                                else
                                {
                                    JSONArray ijo = cjo.optJSONArray("items");

                                    if ((ijo != null) && ijo.length() > 0)
                                    {
                                        int jCount = ijo.length();

                                        for (int j = 0; j < jCount; j++)
                                        {
                                            ServiceShopping.ItemData itemData = new ServiceShopping.ItemData();
                                            JSONObject cijo = ijo.optJSONObject(j);
                                            itemData.mItemIds = JeeOPlusHelper.getJSONString(cijo, "ids");

                                            // Each item needs non-empty "ids" and "count", and a
                                            // non-null result from ShoppingHelper.fetchItemData.
                                            // Items failing any of these are skipped on their own
                                            // without rejecting the section.
                                            if ((itemData.mItemIds != null) && !itemData.mItemIds.isEmpty())
                                            {
                                                value = JeeOPlusHelper.getJSONString(cijo, "count");

                                                if ((value != null) && !value.isEmpty())
                                                {
                                                    itemData.mCount = Integer.parseInt(value);
                                                    ServiceShopping.DataBound dataBound = new ServiceShopping.DataBound();
                                                    itemData.mData = ShoppingHelper.fetchItemData(mRegion, itemData, dataBound);

                                                    if (itemData.mData != null)
                                                    {
                                                        itemData.mSharingStartId = dataBound.mStartId;
                                                        itemData.mSharingEndId = dataBound.mEndId;
                                                        itemData.mSharingDataId = dataBound.mStartId;

                                                        // Extract item data response contents
                                                        JSONArray jjo = cijo.optJSONArray("detailitems");

                                                        if ((jjo != null) && jjo.length() > 0)
                                                        {
                                                            int kCount = jjo.length();

                                                            for (int k = 0; k < kCount; k++)
                                                            {
                                                                JSONObject cjjo = jjo.optJSONObject(k);
                                                                // Invalid detail entries are dropped one at a time.
                                                                // This differs from the option sub-entries above,
                                                                // where one bad entry rejects the whole option.
                                                                ServiceShopping.DetailItemData detailItemData = parseDetailData(cjjo);

                                                                if (detailItemData != null)
                                                                {
                                                                    itemData.mDetailItemList.add(detailItemData);
                                                                }
                                                            }
                                                        }

                                                        dealsData.mItemList.add(itemData);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // A section is kept only when its counts were consistent and it
                                // ended up with at least one item. A section whose every item
                                // failed is dropped.
                                if (dataParsed && !dealsData.mItemList.isEmpty())
                                {
                                    // Add item only if has been filled
                                    mDealsList.add(dealsData);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses one option sub-entry and appends it to dataList only on success. The return value
     * tells processMainPageResponse whether to keep going. For image layouts, the "image" value is
     * stored in mActionName and the "url" value in mActionIds. Type names are compared
     * case-sensitively here, while parseDetailData ignores case.
     */
    private boolean parseOptionSubCategoryData(JSONObject sijo, ArrayList<ServiceShopping.DetailItemData> dataList)
    {
        boolean optionParsed = false;
        ServiceShopping.DetailItemData subCategoryData = new ServiceShopping.DetailItemData();
        // Get the layout id
        String value = JeeOPlusHelper.getJSONString(sijo, "layoutid");

        if ((value != null) && !value.isEmpty())
        {
            // Obtain layout id
            subCategoryData.mLayoutId = Integer.parseInt(value);

            if (ServiceShopping.isSupportedLayout(subCategoryData.mLayoutId))
            {
                if (subCategoryData.mLayoutId == ServiceShopping.LAYOUT_IMAGE_ID)
                {
                    // This is Image layout response
                    subCategoryData.mActionName = JeeOPlusHelper.getJSONString(sijo, "image");

                    if ((subCategoryData.mActionName != null) && !subCategoryData.mActionName.isEmpty())
                    {
                        subCategoryData.mActionIds = JeeOPlusHelper.getJSONString(sijo, "url");

                        if ((subCategoryData.mActionIds != null) && !subCategoryData.mActionIds.isEmpty())
                        {
                            optionParsed = true;
                        }
                    }
                }
                else
                {
                    // Obtain the type
                    subCategoryData.mType = JeeOPlusHelper.getJSONString(sijo, "type");

                    if ((subCategoryData.mType != null) && !subCategoryData.mType.isEmpty())
                    {
                        // Brand and price entries only require "ids". The title is stored whether
                        // or not it is present.
                        if (subCategoryData.mType.equals(ServiceShopping.TYPE_BRAND) ||
                                subCategoryData.mType.equals(ServiceShopping.TYPE_PRICE))
                        {
                            // Get the title name
                            subCategoryData.mTitle = JeeOPlusHelper.getJSONString(sijo, "title");
                            // Get the filter ids
                            subCategoryData.mActionIds = JeeOPlusHelper.getJSONString(sijo, "ids");

                            if ((subCategoryData.mActionIds != null) && !subCategoryData.mActionIds.isEmpty())
                            {
                                optionParsed = true;
                            }
                        }
                        else if (subCategoryData.mType.equals(ServiceShopping.TYPE_SIMILAR))
                        {
                            // Get the action name
                            subCategoryData.mActionName = JeeOPlusHelper.getJSONString(sijo, "actionname");
                            // Get the category id
                            subCategoryData.mActionIds = JeeOPlusHelper.getJSONString(sijo, "ids");
                            // Get the similar category count
                            value = JeeOPlusHelper.getJSONString(sijo, "displaycount");

                            if ((value != null) && !value.isEmpty())
                            {
                                subCategoryData.mDisplayCount = Integer.parseInt(value);
                                optionParsed = true;
                            }
                        }
                        else
                        {
                            // Other types need no further data
                            optionParsed = true;
                        }
                    }
                }
            }

            if (optionParsed)
            {
                dataList.add(subCategoryData);
            }
        }

        return (optionParsed);
    }

    /**
     * Returns a DetailItemData for a deal item's detail entry, or null when the type is missing or
     * the check for that type fails. The type is matched ignoring case, and unknown non-empty
     * types are accepted as they are.
     */
    private ServiceShopping.DetailItemData parseDetailData(JSONObject fijo)
    {
        // Obtain the type
        ServiceShopping.DetailItemData detailItemData = new ServiceShopping.DetailItemData();
        detailItemData.mType = JeeOPlusHelper.getJSONString(fijo, "type");

        if ((detailItemData.mType != null) && !detailItemData.mType.isEmpty())
        {
            boolean dataParsed = false;

            if (detailItemData.mType.equalsIgnoreCase(ServiceShopping.TYPE_EXPLORE_BRAND))
            {
                dataParsed = parseExploreBrandData(fijo, detailItemData);
            }
            else if (detailItemData.mType.equalsIgnoreCase(ServiceShopping.TYPE_SIMILAR))
            {
                dataParsed = parseSimilarData(fijo, detailItemData);
            }
            else if (detailItemData.mType.equalsIgnoreCase(ServiceShopping.TYPE_BRAND) ||
                    detailItemData.mType.equalsIgnoreCase(ServiceShopping.TYPE_PRICE))
            {
                dataParsed = parseFilterData(fijo, detailItemData);
            }
            else
            {
                // Other types need no further data
                dataParsed = true;
            }

            if (!dataParsed)
            {
                detailItemData = null;
            }
        }
        else
        {
            detailItemData = null;
        }

        return (detailItemData);
    }

    /**
     * Succeeds only with non-empty ids, a supported layoutid and a displaycount above 0. The title
     * is stored whether or not it is present.
     */
    private boolean parseExploreBrandData(JSONObject sijo, ServiceShopping.DetailItemData detailItemData)
    {
        boolean dataParsed = false;

        // Get the title name
        detailItemData.mTitle = JeeOPlusHelper.getJSONString(sijo, "title");
        // Get the category id
        detailItemData.mActionIds = JeeOPlusHelper.getJSONString(sijo, "ids");

        if ((detailItemData.mActionIds != null) && !detailItemData.mActionIds.isEmpty())
        {
            // Get the layout id
            String value = JeeOPlusHelper.getJSONString(sijo, "layoutid");

            if ((value != null) && !value.isEmpty())
            {
                detailItemData.mLayoutId = Integer.parseInt(value);

                if (ServiceShopping.isSupportedLayout(detailItemData.mLayoutId))
                {
                    // Get the display count
                    value = JeeOPlusHelper.getJSONString(sijo, "displaycount");

                    if ((value != null) && !value.isEmpty())
                    {
                        detailItemData.mDisplayCount = Integer.parseInt(value);

                        if (detailItemData.mDisplayCount > 0)
                        {
                            dataParsed = true;
                        }
                    }
                }
            }
        }

        return (dataParsed);
    }

    /**
     * Succeeds only with non-empty ids, a supported layoutid, and 0 < displaycount <= count. For
     * example, count 10 with displaycount 4 passes, while displaycount 12 or count 0 fails.
     */
    private boolean parseSimilarData(JSONObject sijo, ServiceShopping.DetailItemData detailItemData)
    {
        boolean dataParsed = false;

        // Get the title name
        detailItemData.mTitle = JeeOPlusHelper.getJSONString(sijo, "title");
        // Get the action name
        detailItemData.mActionName = JeeOPlusHelper.getJSONString(sijo, "actionname");
        // Get the category id
        detailItemData.mActionIds = JeeOPlusHelper.getJSONString(sijo, "ids");

        if ((detailItemData.mActionIds != null) && !detailItemData.mActionIds.isEmpty())
        {
            // Get the layout id
            String value = JeeOPlusHelper.getJSONString(sijo, "layoutid");

            if ((value != null) && !value.isEmpty())
            {
                detailItemData.mLayoutId = Integer.parseInt(value);

                if (ServiceShopping.isSupportedLayout(detailItemData.mLayoutId))
                {
                    // Count of the similar category
                    value = JeeOPlusHelper.getJSONString(sijo, "count");

                    if ((value != null) && !value.isEmpty())
                    {
                        detailItemData.mCount = Integer.parseInt(value);
                        // Get the display count
                        value = JeeOPlusHelper.getJSONString(sijo, "displaycount");

                        if ((value != null) && !value.isEmpty())
                        {
                            detailItemData.mDisplayCount = Integer.parseInt(value);

                            if ((detailItemData.mDisplayCount > 0) && (detailItemData.mCount > 0) &&
                                    (detailItemData.mDisplayCount <= detailItemData.mCount))
                            {
                                dataParsed = true;
                            }
                        }
                    }
                }
            }
        }

        return (dataParsed);
    }

    /**
     * Succeeds only with a non-empty title, non-empty ids and a supported layoutid.
     */
    private boolean parseFilterData(JSONObject fijo, ServiceShopping.DetailItemData detailItemData)
    {
        boolean dataParsed = false;

        // Get the title name
        detailItemData.mTitle = JeeOPlusHelper.getJSONString(fijo, "title");

        if ((detailItemData.mTitle != null) && !detailItemData.mTitle.isEmpty())
        {
            // Get the category id
            detailItemData.mActionIds = JeeOPlusHelper.getJSONString(fijo, "ids");

            if ((detailItemData.mActionIds != null) && !detailItemData.mActionIds.isEmpty())
            {
                // Get the layout id
                String value = JeeOPlusHelper.getJSONString(fijo, "layoutid");

                if ((value != null) && !value.isEmpty())
                {
                    detailItemData.mLayoutId = Integer.parseInt(value);

                    if (ServiceShopping.isSupportedLayout(detailItemData.mLayoutId))
                    {
                        dataParsed = true;
                    }
                }
            }
        }

        return (dataParsed);
    }

    /**
     * Caches the vector drawable for each of the four known toolbar image ids under that id. Any
     * other id stores nothing, so the toolbar image for it is whatever mBitmapCache.get returns
     * for a missing key.
     */
    private void addToolbarImageDrawable(int imageId)
    {
        switch (imageId)
        {
            case ServiceShopping.IMAGE_ELECTRONICS_ID:
                mBitmapCache.putVectorDrawable(getResources(), imageId, R.drawable.service_shopping_electronics_white_48);
                break;

            case ServiceShopping.IMAGE_FASHION_ID:
                mBitmapCache.putVectorDrawable(getResources(), imageId, R.drawable.service_shopping_fashion_white_48);
                break;

            case ServiceShopping.IMAGE_HOME_ID:
                mBitmapCache.putVectorDrawable(getResources(), imageId, R.drawable.service_shopping_home_white_48);
                break;

            case ServiceShopping.IMAGE_MORE_ID:
                mBitmapCache.putVectorDrawable(getResources(), imageId, R.drawable.service_shopping_more_white_48);
                break;

            default:
                break;
        }
    }

    /**
     * Each click handler reads the view holder back from the view tag to find the adapter
     * position, so the listener and tag are always set together.
     */
    private void setProperties(View.OnClickListener listener, View viewCtl, RecyclerView.ViewHolder viewHolder)
    {
        viewCtl.setOnClickListener(listener);
        viewCtl.setTag(viewHolder);
    }

    private void resetProperties(View viewCtl)
    {
        viewCtl.setOnClickListener(null);
        viewCtl.setTag(null);
    }

    /**
     * Shows the landing content only when there is at least one option. Advertisements and deals
     * are each hidden on their own when empty. Toolbar drawables must be cached before the toolbar
     * adapter is set, because onBindViewHolder reads them from mBitmapCache.
     */
    private void updateUI()
    {
        // Update result view visibility based on category result availability
        mScrollView.setVisibility(mOptionList.isEmpty() ? View.GONE : View.VISIBLE);

        // Update status view visibility based on category result availability
        mStatusCtl.setVisibility(mOptionList.isEmpty() ? View.VISIBLE : View.GONE);

        // Create and populate UI elements
        if (!mOptionList.isEmpty())
        {
            // Add options imageview
            for (ServiceShopping.OptionData optionData : mOptionList)
            {
                addToolbarImageDrawable(optionData.mImageId);
            }

            mOptionsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            mOptionsRecyclerView.setAdapter(new ToolbarOptionDataAdapter());
            mOptionsRecyclerView.getAdapter().notifyDataSetChanged();

            if (mAdvertisementList.isEmpty())
            {
                mAdvertisementsRecyclerView.setVisibility(View.GONE);
            }
            else
            {
                mAdvertisementsRecyclerView.setVisibility(View.VISIBLE);
                mAdvertisementsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                mAdvertisementsRecyclerView.setAdapter(new AdvertisementDataAdapter());
                mAdvertisementsRecyclerView.getAdapter().notifyDataSetChanged();
            }

            if (mDealsList.isEmpty())
            {
                mDealsRecyclerView.setVisibility(View.GONE);
            }
            else
            {
                mDealsRecyclerView.setVisibility(View.VISIBLE);
                mDealsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                mDealsRecyclerView.setAdapter(new DealsDataAdapter());
                mDealsRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Binds the toolbar options, with every option sharing the width equally. It keeps the holder
     * of the selected option, so a new tap can deselect it directly without rebinding the whole
     * row.
     */
    private class ToolbarOptionDataAdapter extends RecyclerView.Adapter<ToolbarOptionViewHolder> implements View.OnClickListener
    {
        private ToolbarOptionViewHolder mSelectionViewHolder;
        private int itemWidth;

        public ToolbarOptionDataAdapter()
        {
            mSelectionViewHolder = null;

            int spaceSize = getResources().getDimensionPixelSize(R.dimen.dp_8);
            // Width for each option: the activity width minus 8 dp of padding on both sides,
            // divided by the option count. For example, a 1080 px width with dp_8 at 24 px and 4
            // options gives (1080 − 48) / 4 = 258 px. updateUI only creates this adapter when the
            // list is non-empty, so the division never sees zero.
            this.itemWidth = (JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH) - (spaceSize * 2)) / mOptionList.size();
        }

        @Override
        public ToolbarOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemLayoutView;

            // Create a new view
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemLayoutView = inflater.inflate(R.layout.service_shoppingactivity_toolbar_grid_item, null);
            itemLayoutView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            ToolbarOptionViewHolder toolbarOptionViewHolder = new ToolbarOptionViewHolder(itemLayoutView);

            return (toolbarOptionViewHolder);
        }

        @Override
        public void onBindViewHolder(ToolbarOptionViewHolder viewHolder, final int position)
        {
            // The layout, the image and the label all get this adapter as listener, so a tap on
            // any part of the item reaches onClick with the same holder.
            setProperties(this, viewHolder.mCategoryLayout, viewHolder);
            setProperties(this, viewHolder.mItemImageCtl, viewHolder);
            setProperties(this, viewHolder.mItemLabelCtl, viewHolder);

            ServiceShopping.OptionData optionData = mOptionList.get(position);
            viewHolder.mItemImageCtl.setImageDrawable(mBitmapCache.get(optionData.mImageId));
            viewHolder.mItemLabelCtl.setText(optionData.mToolbarName);

            // Holders are recycled, so the selection tint is set again on every bind, not only for
            // the selected position.
            viewHolder.setSelection(position == mSelectedOption);

            if (position == mSelectedOption)
            {
                mSelectionViewHolder = viewHolder;
            }
        }

        @Override
        public int getItemCount()
        {
            return (mOptionList.size());
        }

        @Override
        public void onClick(View view)
        {
            ToolbarOptionViewHolder viewHolder = (ToolbarOptionViewHolder) view.getTag();

            // Get the current position
            int position = mOptionsRecyclerView.getChildPosition(viewHolder.mCategoryLayout);

            // Taps are ignored during a teardown, on the option that is already selected, and when
            // the holder has no position. mCurrentPageId is reset before the teardown so that
            // showNextOptionItem moves it to 0. For example, with option 2 on page 1, tapping
            // option 0 removes both fragments, selects 0 and creates a page 0 fragment for
            // mOptionList.get(0).
            if (!mIsRemovingOptionFragments && (mSelectedOption != position) && (position != RecyclerView.NO_POSITION))
            {
                mCurrentPageId = PAGE_ID_UNKNOWN;

                // Remove child fragments
                removeChildFragments();

                if (mSelectionViewHolder != null)
                {
                    mSelectionViewHolder.setSelection(false);
                }

                mSelectedOption = position;
                mSelectionViewHolder = viewHolder;
                mSelectionViewHolder.setSelection(true);
                mScrollView.setVisibility(View.INVISIBLE);
                mOptionScrollView.setVisibility(View.VISIBLE);
                showNextOptionItem();
            }
        }
    }

    private class ToolbarOptionViewHolder extends BaseViewHolder
    {
        public ImageView mItemImageCtl;
        public TextView mItemLabelCtl;

        public ToolbarOptionViewHolder(View itemLayoutView)
        {
            super(itemLayoutView);
            mItemImageCtl = (ImageView) itemLayoutView.findViewById(R.id.categoryimage_id);
            mItemLabelCtl = (TextView) itemLayoutView.findViewById(R.id.categorylabel_id);
        }

        /**
         * Selected options are tinted black on the light theme, mid grey (128, 128, 128) on the
         * dark theme, and mSelectedOptionColor otherwise. Unselected options get a grey image
         * filter only on the light theme, no filter on every other theme, and the toolbar title
         * colour for the label.
         */
        public void setSelection(boolean isSelected)
        {
            if (isSelected)
            {
                int filterColor;

                if (JeeOPlusPreferences.isLightTheme())
                {
                    filterColor = Color.BLACK;
                }
                else if (JeeOPlusPreferences.isDarkTheme())
                {
                    filterColor = Color.rgb(128, 128, 128);
                }
                else
                {
                    filterColor = mSelectedOptionColor;
                }

                mItemImageCtl.setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
                mItemLabelCtl.setTextColor(filterColor);
            }
            else
            {
                if (JeeOPlusPreferences.isLightTheme())
                {
                    mItemImageCtl.setColorFilter(Color.rgb(128, 128, 128), PorterDuff.Mode.MULTIPLY);
                }
                else
                {
                    mItemImageCtl.setColorFilter(null);
                }

                mItemLabelCtl.setTextColor(mToolbarOptionTextColor);
            }
        }
    }

    /**
     * Binds advertisement images through the shared image loader. A tap opens the advertisement's
     * URL with ShoppingHelper.launchUrl.
     */
    private class AdvertisementDataAdapter extends RecyclerView.Adapter<AdvertisementViewHolder> implements View.OnClickListener
    {
        @Override
        public AdvertisementViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemLayoutView;

            // Create a new view
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemLayoutView = inflater.inflate(R.layout.service_shoppingactivity_advertisement_item, null);

            AdvertisementViewHolder advertisementViewHolder = new AdvertisementViewHolder(itemLayoutView);

            return (advertisementViewHolder);
        }

        @Override
        public void onBindViewHolder(AdvertisementViewHolder viewHolder, final int position)
        {
            setProperties(this, viewHolder.mCategoryLayout, viewHolder);
            setProperties(this, viewHolder.mItemImageCtl, viewHolder);

            // Display the view bound to this holder
            ServiceShopping.AdvertisementData advertisementData = mAdvertisementList.get(position);
            JeeOPlusImageLoaderDelegate imageLoaderDelegate = getJeeOPlusImageLoaderDelegate();
            viewHolder.mItemImageCtl.setImageUrl(advertisementData.mImageUrl, imageLoaderDelegate.getImageLoader());
        }

        @Override
        public int getItemCount()
        {
            return (mAdvertisementList.size());
        }

        @Override
        public void onClick(View view)
        {
            AdvertisementViewHolder viewHolder = (AdvertisementViewHolder) view.getTag();

            // Get the current position
            int position = mAdvertisementsRecyclerView.getChildPosition(viewHolder.mCategoryLayout);

            if (position != RecyclerView.NO_POSITION)
            {
                ServiceShopping.AdvertisementData advertisementData = mAdvertisementList.get(position);
                ShoppingHelper.launchUrl(ServiceShoppingActivity.this, mRegion, advertisementData.mUrl, 2);
            }
        }
    }

    private class AdvertisementViewHolder extends BaseViewHolder
    {
        public NetworkImageView mItemImageCtl;

        public AdvertisementViewHolder(View itemLayoutView)
        {
            super(itemLayoutView);
            mItemImageCtl = (NetworkImageView) itemLayoutView.findViewById(R.id.categoryimage_id);
        }
    }

    /**
     * One row per deal section. The view type is the section's layout id: the image layout gets an
     * ImageViewHolder, and every other layout gets a DealsScrollLayoutViewHolder. onBindViewHolder
     * casts to the holder class matching that same test.
     */
    private class DealsDataAdapter extends RecyclerView.Adapter<BaseViewHolder> implements View.OnClickListener
    {
        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemLayoutView;

            // Create a new view
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            BaseViewHolder baseViewHolder;

            if (viewType == ServiceShopping.LAYOUT_IMAGE_ID)
            {
                itemLayoutView = inflater.inflate(R.layout.service_shoppingactivity_layout_image_item, null);
                baseViewHolder = new ImageViewHolder(itemLayoutView);
            }
            else
            {
                itemLayoutView = inflater.inflate(R.layout.service_shoppingactivity_layout_scroll_item, null);
                baseViewHolder = new DealsScrollLayoutViewHolder(itemLayoutView, mThemePrimaryColor);
            }

            return (baseViewHolder);
        }

        @Override
        public int getItemViewType(int position)
        {
            return (mDealsList.get(position).mLayoutId);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder viewHolder, int position)
        {
            ServiceShopping.DealsData dealsData = mDealsList.get(position);

            if (dealsData.mLayoutId == ServiceShopping.LAYOUT_IMAGE_ID)
            {
                bindImageItem((ImageViewHolder) viewHolder, dealsData);
            }
            else
            {
                bindScrollItem((DealsScrollLayoutViewHolder) viewHolder, dealsData);
            }
        }

        @Override
        public int getItemCount()
        {
            return (mDealsList.size());
        }

        /**
         * Reached only from a section's action label, the one view bindScrollItem wires to this
         * adapter. Book sections pass their actionids string as "itemdata". Other sections pass a
         * list with each item's ids as "viewallitemdata". The "isbookdata" flag tells the two
         * apart.
         */
        @Override
        public void onClick(View view)
        {
            BaseViewHolder viewHolder = (BaseViewHolder) view.getTag();

            // Get the current position
            int position = mDealsRecyclerView.getChildPosition(viewHolder.mCategoryLayout);

            if (position != RecyclerView.NO_POSITION)
            {
                // Log the metrics
                CoreHelper.logMetrics(67, 0);

                ServiceShopping.DealsData dealsData = mDealsList.get(position);

                if (dealsData != null)
                {
                    // Launch the filter list activity
                    Intent intent = new Intent(ServiceShoppingActivity.this, ServiceShoppingFilterListActivity.class);
                    intent.putExtra("region", mRegion);

                    if (dealsData.mBookCount > 0)
                    {
                        intent.putExtra("itemdata", dealsData.mActionIds);
                    }
                    else
                    {
                        ArrayList<String> actionIds = new ArrayList<String>();

                        for (ServiceShopping.ItemData itemData : dealsData.mItemList)
                        {
                            actionIds.add(itemData.mItemIds);
                        }

                        intent.putExtra("viewallitemdata", actionIds);
                    }

                    intent.putExtra("isbookdata", (dealsData.mBookCount > 0));
                    intent.putExtra("title", dealsData.mTitle);
                    intent.putExtra("res1", R.drawable.shopping_white_36);
                    startActivity(intent);
                }
            }
        }

        /**
         * Shows the title and action label only when they are non-empty. The section is then given
         * a fresh item adapter, laid out by layout id: scroll is horizontal, list is vertical, and
         * any other supported layout uses a vertical grid of mGridColumns columns.
         */
        private void bindScrollItem(DealsScrollLayoutViewHolder viewHolder, ServiceShopping.DealsData dealsData)
        {
            if ((dealsData.mTitle != null) && !dealsData.mTitle.isEmpty())
            {
                viewHolder.mTitleCtl.setVisibility(View.VISIBLE);
                viewHolder.mTitleCtl.setText(dealsData.mTitle);
            }
            else
            {
                viewHolder.mTitleCtl.setVisibility(View.GONE);
            }

            if ((dealsData.mActionName != null) && !dealsData.mActionName.isEmpty())
            {
                viewHolder.mActionCtl.setVisibility(View.VISIBLE);
                viewHolder.mActionCtl.setText(dealsData.mActionName);
                setProperties(this, viewHolder.mActionCtl, viewHolder);
            }
            else
            {
                viewHolder.mActionCtl.setVisibility(View.GONE);
            }

            RecyclerView.LayoutManager layoutManager;

            // Set the current layout for the category items views
            if (dealsData.mLayoutId == ServiceShopping.LAYOUT_SCROLL_ID)
            {
                layoutManager = new LinearLayoutManager(ServiceShoppingActivity.this, LinearLayoutManager.HORIZONTAL, false);
            }
            else if (dealsData.mLayoutId == ServiceShopping.LAYOUT_LIST_ID)
            {
                layoutManager = new LinearLayoutManager(ServiceShoppingActivity.this, LinearLayoutManager.VERTICAL, false);
            }
            else
            {
                // Create grid layout manager
                layoutManager = new GridLayoutManager(ServiceShoppingActivity.this, mGridColumns, GridLayoutManager.VERTICAL, false);
                {
                    // In the grid case, padding does not clip the items, and a decoration sets
                    // every item offset to zero.
                    viewHolder.mRecyclerView.setClipToPadding(false);
                    viewHolder.mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
                    {
                        @Override
                        public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent)
                        {
                            super.getItemOffsets(outRect, itemPosition, parent);
                            outRect.set(0, 0, 0, 0);
                        }
                    });
                }
            }

            viewHolder.mRecyclerView.setLayoutManager(layoutManager);
            viewHolder.mRecyclerView.setAdapter(new ScrollSubItemDataAdapter(viewHolder.mRecyclerView, dealsData));
            viewHolder.mRecyclerView.getAdapter().notifyDataSetChanged();
        }

        /**
         * Image sections always hold one item, as processMainPageResponse builds them. The
         * thumbnail URL is used when present and the full image URL otherwise. A tap on the image
         * opens the product URL. With no usable URL, neither the image nor the listener is set.
         */
        private void bindImageItem(ImageViewHolder viewHolder, ServiceShopping.DealsData dealsData)
        {
            // Display the view bound to this holder
            final ServiceShopping.ItemData itemData = dealsData.mItemList.get(0);
            String imageUrl;

            if (itemData.mData.hasThumbnailImageUrl())
            {
                imageUrl = itemData.mData.getThumbnailImageUrl();
            }
            else
            {
                imageUrl = itemData.mData.getImageUrl();
            }

            if ((imageUrl != null) && !imageUrl.isEmpty())
            {
                JeeOPlusImageLoaderDelegate imageLoaderDelegate = getJeeOPlusImageLoaderDelegate();
                viewHolder.mItemImageCtl.setImageUrl(imageUrl, imageLoaderDelegate.getImageLoader());
                viewHolder.mItemImageCtl.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        ShoppingHelper.launchUrl(ServiceShoppingActivity.this, mRegion, itemData.mData.getProductUrl(), 2);
                    }
                });
            }
        }
    }

    /**
     * Binds the products of one deal section into its nested RecyclerView. The section's layout id
     * picks the item layout, and taps open the detail activity for the tapped item.
     */
    private class ScrollSubItemDataAdapter extends RecyclerView.Adapter<ScrollSubItemViewHolder> implements View.OnClickListener
    {
        private RecyclerView mRecyclerView;
        private ServiceShopping.DealsData mDealsData;
        private int itemWidth;

        public ScrollSubItemDataAdapter(RecyclerView recyclerView, ServiceShopping.DealsData dealsData)
        {
            int spaceSize = getResources().getDimensionPixelSize(R.dimen.dp_4);
            // Half the activity width after 4 dp of padding on each side, used only for grid
            // items. For example, 1080 px with dp_4 at 12 px gives (1080 − 24) / 2 = 528 px.
            this.itemWidth = (JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH) - (spaceSize * 2)) / 2;
            mRecyclerView = recyclerView;
            mDealsData = dealsData;
        }

        @Override
        public ScrollSubItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemLayoutView;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Set the inflation resource
            if (mDealsData.mLayoutId == ServiceShopping.LAYOUT_SCROLL_ID)
            {
                itemLayoutView = inflater.inflate(R.layout.service_shoppingactivity_layout_scroll_subitem, null);
            }
            else if (mDealsData.mLayoutId == ServiceShopping.LAYOUT_LIST_ID)
            {
                itemLayoutView = inflater.inflate(R.layout.service_shoppingactivity_layout_list_subitem, null);
            }
            else
            {
                itemLayoutView = inflater.inflate(R.layout.service_shoppingactivity_layout_scroll_griditem, null);
                itemLayoutView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            ScrollSubItemViewHolder scrollSubItemViewHolder = new ScrollSubItemViewHolder(itemLayoutView);

            return (scrollSubItemViewHolder);
        }

        @Override
        public void onBindViewHolder(ScrollSubItemViewHolder viewHolder, final int position)
        {
            // Each of the five views gets this adapter as listener, so a tap anywhere on the
            // product resolves to the same holder and position.
            setProperties(this, viewHolder.mCategoryLayout, viewHolder);
            setProperties(this, viewHolder.mCategoryName, viewHolder);
            setProperties(this, viewHolder.mImageCtl, viewHolder);
            setProperties(this, viewHolder.mSellingPrice, viewHolder);
            setProperties(this, viewHolder.mDiscount, viewHolder);

            // Display the view bound to this holder
            ServiceShopping.ItemData itemData = mDealsData.mItemList.get(position);

            // Set the category label text
            viewHolder.mCategoryName.setText(itemData.mData.getLabel());

            // Set the image url
            String imageUrl;

            if (itemData.mData.hasThumbnailImageUrl())
            {
                imageUrl = itemData.mData.getThumbnailImageUrl();
            }
            else
            {
                imageUrl = itemData.mData.getImageUrl();
            }

            if ((imageUrl != null) && !imageUrl.isEmpty())
            {
                // Load the image url onto ImageView
                JeeOPlusImageLoaderDelegate imageLoaderDelegate = getJeeOPlusImageLoaderDelegate();
                viewHolder.mImageCtl.setImageUrl(imageUrl, imageLoaderDelegate.getImageLoader());
            }

            // Set the current price
            viewHolder.mSellingPrice.setText(itemData.mData.getSellingPrice());

            // Show the discount
            if (itemData.mData.getDiscount() > 0)
            {
                viewHolder.mDiscount.setVisibility(View.VISIBLE);
                viewHolder.mDiscount.setText(Integer.toString(itemData.mData.getDiscount()) + getString(R.string.label_off));
            }
            else
            {
                viewHolder.mDiscount.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount()
        {
            return (mDealsData.mItemList.size());
        }

        @Override
        public void onClick(View view)
        {
            ScrollSubItemViewHolder viewHolder = (ScrollSubItemViewHolder) view.getTag();

            // Get the current position
            int position = mRecyclerView.getChildPosition(viewHolder.mCategoryLayout);

            if (position != RecyclerView.NO_POSITION)
            {
                // Log the metrics
                CoreHelper.logMetrics(66, 0);

                // Send to item detail activity
                Intent intent = new Intent(ServiceShoppingActivity.this, ServiceShoppingDetailActivity.class);
                intent.putExtra("region", mRegion);
                // The ItemData itself goes into the intent extra, which requires
                // ServiceShopping.ItemData to be Serializable or Parcelable.
                intent.putExtra("itemdata", mDealsData.mItemList.get(position));
                startActivity(intent);
            }
        }
    }
}
