package quarivik.jeeoplus.services.shopping;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.ServiceCommonSharingActivity;
import quarivik.jeeoplus.services.shopping.data.ProductViewHolder;
import quarivik.jeeoplus.services.shopping.data.ServiceShoppingGridData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class ServiceShoppingFilterListActivity extends JeeOPlusActivity implements View.OnClickListener, OnDetailsDescriptionDialogShown{
    /**
     * The three layout ids are also the RecyclerView view types, because getItemViewType returns
     * mItemLayoutId, and setNextLayout cycles them list, grid, content, then list again.
     */
    private static final byte LAYOUT_LIST = 0;
    private static final byte LAYOUT_GRID = LAYOUT_LIST + 1;
    private static final byte LAYOUT_CONTENT = LAYOUT_GRID + 1;
    /**
     * These keys are used only for the saved-state bundle; the launching intent uses other extra
     * names ("itemdata", "viewallitemdata", "isbookdata", "title", "res1"), which onCreate reads.
     */
    private static final String KEY_REGION = "region";
    private static final String KEY_ACTIONIDS = "actionids";
    private static final String KEY_VIEWALLDATA = "viewalldata";
    private static final String KEY_ISBOOK = "isbook";
    private static final String KEY_ACTIONBARTITLE = "title";
    private static final String KEY_ACTIONBARRESOURCE = "resource";
    private static final String KEY_SELECTEDINDEX = "selectedindex";
    private static final String KEY_DETAILINDEX = "detailindex";
    private static final String KEY_ITEMLAYOUT = "itemlayout";
    /**
     * Length of the fade-out of the "N of M items" scroll indicator: 2 * 1000 ms, that is 2
     * seconds.
     */
    private static final long ANIMATION_TIME = 2L * 1000;

    private int mRegion;
    private boolean mIsBook;
    private View mScrollView;
    private View mStatusCtl;
    private Toolbar mActionBar;
    private ImageView mLayoutImageCtl;
    private TextView mScrolledStateTextCtl;
    private TextView mStatusTextCtl;
    private ProgressBar mStatusProgressCtl;
    private RecyclerView mRecyclerView;
    private RecyclerView.ItemDecoration mGridItemDecoration;
    /**
     * Data source in single mode. A non-empty mViewAllActionIds selects view-all mode everywhere
     * in this class, and then this field is not used for fetching.
     */
    private String mActionIds;
    private ArrayList<String> mViewAllActionIds;
    /**
     * Holds one bound for each view-all action id that was fetched successfully, in the order of
     * mViewAllActionIds, so that a flat list position can be mapped back to the action id it came
     * from.
     */
    private ArrayList<ServiceShopping.DataBound> mViewAllDataBoundList;
    private String mActionBarTitle;
    private int mActionBarIconResId;
    private byte mItemLayoutId;
    private ServiceShoppingWorkerTask mServiceShoppingWorkerTask;
    /**
     * True while a fetch is running. onBindViewHolder and cancelShoppingTaskToFinish read it
     * without holding the lock.
     */
    private AtomicBoolean mIsFetchingData;
    private ReentrantLock mLock;
    private Condition mDataAvailableCondition;
    /**
     * The loaded window. mStartId and mEndId are absolute adapter positions, mCount is the total
     * item count and also the adapter's item count, and mDataList holds the items from mStartId
     * onward, so list index = position - mStartId. The code treats mDataType -2 as "not set", 2 as
     * product data and 3 as book data.
     */
    private ServiceShopping.DataBound mDataBound;
    private String mErrorDescription;
    private int mThemePrimaryColor;
    /**
     * Absolute position of the highlighted item. It is saved across recreation and scrolled to
     * once data arrives.
     */
    private int mSelectionIndex;
    /**
     * Absolute position of the item whose details or sharing was last requested; -2 means none. It
     * is reset when the details dialog is dismissed or Buy is pressed.
     */
    private int mDetailsIndex;
    private ArrayList<ServiceShoppingGridData> mDataList;
    private int mSelectedBackgroundColor;
    private int mUnselectedBackgroundColor;
    private JeeOPlusAlertDialog mDetailsDescriptionAlertDialog;
    private int mGridColumns;
    private int mStatusProgressSize;
    private Animation mScrollStateAnimation;

    public ServiceShoppingFilterListActivity() {
        mViewAllActionIds = new ArrayList<>();
        mViewAllDataBoundList = new ArrayList<>();
        // Grid is the starting layout until the saved state replaces it.
        mItemLayoutId = LAYOUT_GRID;
        mDataBound = new ServiceShopping.DataBound();
        mDataList = new ArrayList<>();
        mIsFetchingData = new AtomicBoolean(false);
        mDetailsIndex = -2;
        // With fair locking, waiting threads get the lock in arrival order, so queued worker tasks
        // and the initial fetch take turns instead of one thread being skipped repeatedly.
        mLock = new ReentrantLock(true);
        mDataAvailableCondition = mLock.newCondition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        setTheme(JeeOPlusPreferences.getMainScreenTheme());

        super.onCreate(savedInstanceState, null, ServiceShoppingActivity.class.getSimpleName(), 0, 0);

        // set the content view
        setContentView(R.layout.activity_service_shopping_filter_list);

        // Number of grid columns comes from an integer resource, so it can differ by screen
        // configuration.
        mGridColumns = getResources().getInteger(R.integer.shoppingfilterlistactivity_grid_numcolumns);

        mThemePrimaryColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorPrimary));

        // On recreation the fields are restored at once, but the controls are built only when
        // loginAndRestoreUI runs the restore runnable. On a fresh start they are built straight
        // away.
        if (savedInstanceState != null)
        {
            restoreState(savedInstanceState);

            restoreUIState(savedInstanceState);
        }
        else
        {
            Intent intent = getIntent();

            // A missing region extra leaves -2, which is then passed to every getData call.
            mRegion = intent.getIntExtra(KEY_REGION, -2);

            mActionIds = intent.getStringExtra("itemdata");

            // Without a single action id the activity needs a non-empty view-all list. Otherwise
            // it finishes before any control is built or any fetch is started.
            if ((mActionIds == null) || mActionIds.isEmpty())
            {
                mViewAllActionIds = intent.getStringArrayListExtra("viewallitemdata");

                if ((mViewAllActionIds == null) || mViewAllActionIds.isEmpty())
                {
                    finish();

                    return;
                }
            }

            mIsBook = intent.getBooleanExtra("isbookdata", false);

            mActionBarTitle = intent.getStringExtra("title");

            // If no icon extra is given, the toolbar uses the shopping drawable.
            mActionBarIconResId = intent.getIntExtra("res1", R.drawable.shopping_white_36);

            setControls();
        }

        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
    }

    @Override
    public void onBackPressed()
    {
        // The destroyed flag is set before finishing, so the restore runnable, the posted updateUI
        // and the worker's onPostExecute all skip UI work if they arrive later.
        mIsDestroyed = true;

        // Only a worker task that is still fetching gets cancelled; the plain thread started in
        // setControls is not stopped here.
        cancelShoppingTaskToFinish();

        finish();

        super.onBackPressed();

        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
    }

    @Override
    public void onDestroy()
    {
        // Also covers finishing paths other than Back, such as system destruction.
        cancelShoppingTaskToFinish();

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Only the launch parameters and the position and layout state are saved. Loaded items are
        // not, so a recreated activity fetches again through setControls.
        outState.putInt(KEY_REGION, mRegion);

        outState.putString(KEY_ACTIONIDS, mActionIds);

        outState.putStringArrayList(KEY_VIEWALLDATA, mViewAllActionIds);

        outState.putBoolean(KEY_ISBOOK, mIsBook);

        outState.putString(KEY_ACTIONBARTITLE, mActionBarTitle);

        outState.putInt(KEY_ACTIONBARRESOURCE, mActionBarIconResId);

        outState.putInt(KEY_SELECTEDINDEX, mSelectionIndex);

        outState.putInt(KEY_DETAILINDEX, mDetailsIndex);

        outState.putByte(KEY_ITEMLAYOUT, mItemLayoutId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view)
    {
        // Only the toolbar layout toggle is handled here; item clicks go to the adapter's own
        // listener.
        switch (view.getId())
        {
            case R.id.common_actionbar_layout_type_id:
                // The visible position is read before the layout manager is replaced, because the
                // new manager has no children yet. After the rebind the list scrolls back to this
                // position.
                int position = getFocusableVisibleItemPosition();

                setNextLayout();

                setDataLayout();

                updateUIOnLayoutChange(position);

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // A result that arrives before the first load has finished or failed is ignored.
        if (!mIsUIInitialized)
        {
            return;
        }

        switch (requestCode)
        {
            case JeeOPlusConstants.RESULT_SERVICE_COMMON_SHARING_USERNAME:
                if (resultCode == RESULT_OK)
                {
                    // mDetailsIndex is absolute, so the window start is subtracted to index
                    // mDataList. In view-all mode mStartId is 0, so pos equals mDetailsIndex.
                    int pos = (mDetailsIndex - mDataBound.mStartId);

                    // A position outside the loaded list opens no chat.
                    if ((pos < 0) || (pos >= mDataList.size()))
                    {
                        break;
                    }

                    ServiceShoppingGridData itemData = mDataList.get(pos);

                    boolean isProductData = (mDataBound.mDataType == 2);

                    String actionIds = null;

                    ServiceShopping.DataBound dataBound = null;

                    int dataIndex = -2;

                    // In single mode the chat gets the current window and the absolute index.
                    if (mViewAllActionIds.isEmpty())
                    {
                        actionIds = mActionIds;

                        dataBound = mDataBound;

                        dataIndex = mDetailsIndex;
                    }
                    else
                    {
                        // In view-all mode the sources lie end to end in mDataList, each covering
                        // getDataCount items, so the flat position is mapped to its source.
                        // Example: with counts 10, 5 and 8 and pos 17, the first test fails (17 >=
                        // 10). At i=1 the range is [10,15), which misses. At i=2 prevCount is 15
                        // and nextCount is 23, so the third action id is used with dataIndex 17 -
                        // 15 = 2.
                        if ((mViewAllDataBoundList.size() == 1) || (pos < getDataCount(mViewAllDataBoundList.get(0))))
                        {
                            actionIds = mViewAllActionIds.get(0);

                            dataBound = mViewAllDataBoundList.get(0);

                            dataIndex = mDetailsIndex;
                        }
                        else
                        {
                            int count = 0;

                            for (int i = 1; i < mViewAllDataBoundList.size(); ++i)
                            {
                                int prevCount = count + getDataCount(mViewAllDataBoundList.get(i - 1));

                                int nextCount = prevCount + getDataCount(mViewAllDataBoundList.get(i));

                                if ((pos >= prevCount) && (pos < nextCount))
                                {
                                    actionIds = mViewAllActionIds.get(i);

                                    dataBound = mViewAllDataBoundList.get(i);

                                    dataIndex = mDetailsIndex - prevCount;

                                    break;
                                }

                                count = prevCount;
                            }
                        }
                    }

                    // actionIds stays null only if pos lies past every source's range. That case
                    // is logged and no chat is opened.
                    if (actionIds == null)
                    {
                        CoreApplication.trackException(new Exception("shopping filter list actionIds is null"));

                        break;
                    }

                    String encodedData;

                    // Product or book encoding is chosen by the window's data type, not by
                    // mIsBook.
                    if (isProductData)
                    {
                        encodedData = ServiceShopping.encodeProductData(mRegion, itemData);
                    }
                    else
                    {
                        encodedData = ServiceShopping.encodeBookData(mRegion, itemData);
                    }

                    // If encoding returns null, nothing is launched.
                    if (encodedData != null)
                    {
                        String toUserName = returnedIntent.getStringExtra(JeeOPlusConstants.PARAM_TO);

                        // The sharing state carries the source's window bounds, total count and
                        // the index within that source, together with the recipient.
                        ArrayList<String> sharingState = ShoppingHelper.getSharingCurrentState(toUserName, mRegion, actionIds, dataBound.mStartId, dataBound.mEndId, dataBound.mCount, dataIndex, isProductData);

                        Intent intent = new Intent(this, ChatActivity.class);

                        intent.putExtra(JeeOPlusConstants.PARAM_TO, toUserName);

                        intent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, returnedIntent.getStringExtra(JeeOPlusConstants.PARAM_DISPLAYNAME));

                        intent.putExtra("currentstate", sharingState);

                        intent.putExtra("dataid", ShoppingHelper.getOptionId(actionIds));

                        intent.putExtra(isProductData ? "shoppingproductdata" : "shoppingbookdata", encodedData);

                        startActivity(intent);
                    }
                }

                break;
        }
    }

    @Override
    public void onDetailsDescriptionDialogShown(JeeOPlusAlertDialog alertDialog)
    {
        // Keeps at most one description dialog open, dismissing the earlier one when a new one is
        // reported.
        if (mDetailsDescriptionAlertDialog != null)
        {
            mDetailsDescriptionAlertDialog.dismiss();
        }

        mDetailsDescriptionAlertDialog = alertDialog;
    }


    /**
     * Reads back exactly the keys written by onSaveInstanceState.
     */
    private void restoreState(Bundle savedInstanceState)
    {
        mRegion = savedInstanceState.getInt(KEY_REGION);

        mActionIds = savedInstanceState.getString(KEY_ACTIONIDS);

        mViewAllActionIds = savedInstanceState.getStringArrayList(KEY_VIEWALLDATA);

        mIsBook = savedInstanceState.getBoolean(KEY_ISBOOK);

        mActionBarTitle = savedInstanceState.getString(KEY_ACTIONBARTITLE);

        mActionBarIconResId = savedInstanceState.getInt(KEY_ACTIONBARRESOURCE);

        mSelectionIndex = savedInstanceState.getInt(KEY_SELECTEDINDEX);

        mDetailsIndex = savedInstanceState.getInt(KEY_DETAILINDEX);

        mItemLayoutId = savedInstanceState.getByte(KEY_ITEMLAYOUT);
    }

    private void restoreUIState(Bundle savedInstanceState)
    {
        // Building the controls is handed to loginAndRestoreUI as a runnable; when it runs is up
        // to that helper.
        JeeOPlusHelper.loginAndRestoreUI(this, null, true, false, createRestoreStateRunnable(savedInstanceState));
    }

    private Runnable createRestoreStateRunnable(final Bundle savedInstanceState)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // The activity may have been closed while the helper was still working, so the
                // controls are built only if it is still alive.
                if (!mIsDestroyed)
                {
                    setControls();
                }
            }
        };
    }

    /**
     * Builds every view reference, then starts or skips loading. mIsUIInitialized becomes true
     * only once data has been shown or an error reported, which gates onActivityResult.
     */
    private void setControls()
    {
        setBackgroundColors();

        mActionBar = (Toolbar)findViewById(R.id.service_toolbar_id);

        mActionBar.setContentInsetsAbsolute(0, 0);

        mStatusProgressSize = getResources().getDimensionPixelSize(R.dimen.service_status_progress_size);

        TextView textCtl = (TextView)mActionBar.findViewById(R.id.common_actionbar_title_id);

        textCtl.setText(JeeOPlusLocaleHelper.getLocaleString(mActionBarTitle, true));

        ImageView imageCtl = (ImageView)mActionBar.findViewById(R.id.common_actionbar_image_id);

        imageCtl.setImageResource(mActionBarIconResId);

        mLayoutImageCtl = (ImageView)mActionBar.findViewById(R.id.common_actionbar_layout_type_id);

        if (JeeOPlusPreferences.isLightTheme())
        {
            // On light themes the white layout icon is darkened to grey by multiply filtering.
            mLayoutImageCtl.setColorFilter(Color.rgb(128, 128, 128), PorterDuff.Mode.MULTIPLY);
        }

        mLayoutImageCtl.setOnClickListener(this);

        // The layout toggle stays hidden until data is shown: updateUI makes it visible and
        // showErrorStatus hides it again.
        mLayoutImageCtl.setVisibility(View.INVISIBLE);

        // Sets the toggle's icon to match the current mItemLayoutId before it is ever tapped.
        showNextLayout();

        mStatusCtl = findViewById(R.id.service_statuslayout_id);

        mStatusProgressCtl = (ProgressBar)findViewById(R.id.service_statusprogress_id);

        mStatusProgressCtl.getIndeterminateDrawable().setColorFilter(mThemePrimaryColor, PorterDuff.Mode.MULTIPLY);

        mStatusTextCtl = (TextView)findViewById(R.id.service_statustext_id);

        if (JeeOPlusPreferences.isDarkTheme())
        {
            int textColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorDarker));

            mStatusTextCtl.setTextColor(textColor);
        }

        mScrollView = findViewById(R.id.service_scrollview_id);

        mScrolledStateTextCtl = (TextView)findViewById(R.id.service_scrolltext_id);

        mScrolledStateTextCtl.setVisibility(View.INVISIBLE);

        mScrollStateAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_fade_out);

        mScrollStateAnimation.setDuration(ANIMATION_TIME);

        // The indicator is visible only while its fade-out animation runs.
        mScrollStateAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                mScrolledStateTextCtl.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                mScrolledStateTextCtl.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        // Sets every item offset to zero. setDataLayout adds it for the grid layout and removes it
        // for the other two.
        mGridItemDecoration = new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent)
            {
                super.getItemOffsets(outRect, itemPosition, parent);

                outRect.set(0, 0, 0, 0);
            }
        };

        mRecyclerView = (RecyclerView)findViewById(R.id.service_mainpage_recyclerview_id);

        // The layout manager must exist before the adapter starts binding.
        setDataLayout();

        mRecyclerView.setAdapter(new ScrollSubItemDataAdapter());

        // A drag hides the indicator at once. When a fling starts settling, the indicator shows a
        // 1-based position out of the total count: the first attached child in grid layout, the
        // last visible item otherwise. Example: last visible position 9 with mCount 40 shows "10
        // of 40 items".
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                {
                    mScrolledStateTextCtl.setVisibility(View.INVISIBLE);
                }
                else if (newState == RecyclerView.SCROLL_STATE_SETTLING)
                {
                    int position;

                    if (mItemLayoutId == LAYOUT_GRID)
                    {
                        GridLayoutManager layoutMgr = (GridLayoutManager)mRecyclerView.getLayoutManager();

                        View view = layoutMgr.getChildAt(0);

                        if (view == null)
                        {
                            return;
                        }

                        position = mRecyclerView.getChildPosition(view);
                    }
                    else
                    {
                        LinearLayoutManager layoutMgr = (LinearLayoutManager) mRecyclerView.getLayoutManager();

                        position = layoutMgr.findLastVisibleItemPosition();
                    }

                    if (position != RecyclerView.NO_POSITION)
                    {
                        position = position + 1;

                        String text = position + "  " + getString(R.string.label_of) + "  " + mDataBound.mCount + "  " + getString(R.string.label_items);

                        mScrolledStateTextCtl.setText(text);

                        mScrolledStateTextCtl.startAnimation(mScrollStateAnimation);
                    }
                }
            }
        });

        // The status panel with its progress stays up until data or an error replaces it.
        mScrollView.setVisibility(View.GONE);

        mStatusCtl.setVisibility(View.VISIBLE);

        // With no server connection, or an unavailable service, an error is shown at once;
        // otherwise the fetch runs on a background thread.
        if (JeeOPlusConnection.isServerConnected())
        {
            if (ServiceShopping.isAvailable())
            {
                CoreHelper.setSize(mStatusProgressCtl, mStatusProgressSize, mStatusProgressSize);

                mStatusTextCtl.setText(getString(R.string.status_please_wait));

                // A plain thread runs the first fetch, which may wait for the lock and the
                // network. Its result is posted back to the UI thread, where updateUI runs only if
                // the activity is still alive.
                Thread thread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        if (mViewAllActionIds.isEmpty())
                        {
                            fetchData();
                        }
                        else
                        {
                            fetchViewAllData();
                        }

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!mIsDestroyed)
                                {
                                    updateUI();

                                    mIsUIInitialized = true;
                                }
                            }
                        });
                    }
                };

                thread.start();
            }
            else
            {
                // An unavailable service is reported with the "no results" text.
                mErrorDescription = getString(R.string.search_error_no_results);

                showErrorStatus();

                mIsUIInitialized = true;
            }
        }
        else
        {
            mErrorDescription = getString(R.string.error_service_failed) + "\n" + getString(R.string.error_no_network_connection);

            showErrorStatus();

            mIsUIInitialized = true;
        }
    }

    /**
     * Shows mErrorDescription in the status panel in place of the list, and hides the layout
     * toggle so layouts cannot be switched with no data.
     */
    private void showErrorStatus()
    {
        mScrollView.setVisibility(View.GONE);

        mStatusCtl.setVisibility(View.VISIBLE);

        CoreHelper.resetSize(mStatusProgressCtl);

        mStatusTextCtl.setText(mErrorDescription);

        mLayoutImageCtl.setVisibility(View.INVISIBLE);
    }

    private void setNextLayout()
    {
        // Cycles list to grid, grid to content, and content back to list.
        switch (mItemLayoutId)
        {
            case LAYOUT_LIST:
                mItemLayoutId = LAYOUT_GRID;
                break;

            case LAYOUT_GRID:
                mItemLayoutId = LAYOUT_CONTENT;
                break;

            case LAYOUT_CONTENT:
                mItemLayoutId = LAYOUT_LIST;
                break;
        }

        showNextLayout();
    }

    /**
     * The icon shows the layout that the next tap will switch to, not the current one: in list
     * layout it shows the grid icon, and so on.
     */
    private void showNextLayout()
    {
        int resId;

        if (mItemLayoutId == LAYOUT_LIST)
        {
            resId = R.drawable.layout_grid_white_36;
        }
        else if (mItemLayoutId == LAYOUT_GRID)
        {
            resId = R.drawable.layout_content_white_36;
        }
        else
        {
            resId = R.drawable.layout_list_white_36;
        }

        mLayoutImageCtl.setImageResource(resId);
    }

    /**
     * Code 5 is the status fetchViewAllData accepts as success and leaves the description null.
     * Any other code takes the helper's message, or stays null if the helper has none.
     */
    private void setErrorState(byte statusCode)
    {
        mErrorDescription = null;

        if (statusCode != 5)
        {
            String resultError = JeeOPlusHelper.getErrorString(this, statusCode);

            if (resultError != null)
            {
                mErrorDescription = resultError;
            }
        }
    }

    private void cancelShoppingTaskToFinish()
    {
        // Cancels only a worker task that is still fetching, so a task that already finished is
        // not touched.
        if (mIsFetchingData.get() && (mServiceShoppingWorkerTask != null))
        {
            mServiceShoppingWorkerTask.cancelPotentialWork();
        }
    }

    /**
     * Centres a window of up to 2*MAX_PRODUCTS_FETCH_COUNT-1 positions on the bound position,
     * clamped to 0 and mCount-1. Example: with a fetch count of 10, position 3 of 100 items gives
     * start 0 (3-9 clamped) and end 12.
     */
    private void setDataBoundToFetchData(int position)
    {
        int startId = position - (ServiceShopping.MAX_PRODUCTS_FETCH_COUNT - 1);

        if (startId < 0)
        {
            startId = 0;
        }

        int endId = position + (ServiceShopping.MAX_PRODUCTS_FETCH_COUNT - 1);

        if (endId >= mDataBound.mCount)
        {
            endId = mDataBound.mCount - 1;
        }

        mDataBound.mStartId = startId;

        mDataBound.mEndId = endId;

        // The type is reset to -2 so that a getData call that fails to fill it shows up as failure
        // in doInBackground. The list is cleared so the fetch fills it from the new start.
        mDataBound.mDataType = -2;

        mDataList.clear();
    }

    /**
     * Runs the first fetch in single mode under the lock. It marks type and bounds as -2 and
     * empties the list, then lets getData fill mDataList and mDataBound. The finally block clears
     * the fetching flag and unlocks even if getData throws.
     */
    private void fetchData()
    {
        try
        {
            mLock.lock();

            mIsFetchingData.set(true);

            mErrorDescription = null;

            mDataBound.mDataType = -2;

            mDataBound.mStartId = -2;

            mDataBound.mEndId = -2;

            mDataList.clear();

            byte statusCode = ServiceShopping.getInstance().getData(mRegion, mActionIds, mDataList, mDataBound);

            setErrorState(statusCode);
        }
        finally
        {
            mIsFetchingData.set(false);

            mLock.unlock();
        }
    }

    /**
     * Returns how many items a bound covers counted from position 0: mEndId+1, capped at mCount.
     * Example: mEndId 49 with mCount 30 gives 30, and mEndId 9 with mCount 30 gives 10.
     */
    private static int getDataCount(ServiceShopping.DataBound dataBound)
    {
        int endCount = dataBound.mEndId + 1;

        if (dataBound.mCount <= endCount)
        {
            endCount = dataBound.mCount;
        }

        return endCount;
    }

    /**
     * Fetches each view-all action id in order into its own list and bound, then appends the
     * results to mDataList and mViewAllDataBoundList. It stops at the first failure but keeps the
     * sources already fetched, which onActivityResult's mapping relies on staying in order.
     */
    private void fetchViewAllData()
    {
        try
        {
            mLock.lock();

            mIsFetchingData.set(true);

            mErrorDescription = null;

            // In view-all mode the data type comes from the launch flag rather than from getData.
            mDataBound.mDataType = mIsBook ? 3 : 2;

            mDataBound.mCount = 0;

            mDataList.clear();

            for (String actionId : mViewAllActionIds)
            {
                ServiceShopping.DataBound dataBound = new ServiceShopping.DataBound();

                ArrayList<ServiceShoppingGridData> dataList = new ArrayList<>();

                byte statusCode = ServiceShopping.getInstance().getData(mRegion, actionId, dataList, dataBound);

                if (statusCode == 5)
                {
                    mDataList.addAll(dataList);

                    mViewAllDataBoundList.add(dataBound);
                }
                else
                {
                    setErrorState(statusCode);

                    break;
                }
            }

            // The joined list becomes a single window covering every position, so binding never
            // goes outside it and no worker task is started. With 0 items, mEndId becomes -1.
            mDataBound.mCount = mDataList.size();

            mDataBound.mStartId = 0;

            mDataBound.mEndId = mDataBound.mCount - 1;
        }
        finally
        {
            mIsFetchingData.set(false);

            mLock.unlock();
        }
    }

    private void updateUI()
    {
        // An empty list after the first fetch is shown as an error, using whatever description the
        // fetch set.
        if (mDataList.isEmpty())
        {
            showErrorStatus();
        }
        else
        {
            mScrollView.setVisibility(View.VISIBLE);

            mStatusCtl.setVisibility(View.GONE);

            mLayoutImageCtl.setVisibility(View.VISIBLE);

            mRecyclerView.getAdapter().notifyDataSetChanged();

            // Scrolls to the saved selection, which places a recreated activity back where it was.
            mRecyclerView.scrollToPosition(mSelectionIndex);
        }
    }

    private void setDataLayout()
    {
        RecyclerView.LayoutManager layoutManager;

        // Grid layout turns off clipping to padding and adds the zero-offset decoration. The other
        // layouts turn clipping back on and remove the decoration, so cycling through the layouts
        // does not leave it attached.
        if (mItemLayoutId == LAYOUT_GRID)
        {
            layoutManager = new GridLayoutManager(this, mGridColumns, LinearLayoutManager.VERTICAL, false);

            mRecyclerView.setClipToPadding(false);

            mRecyclerView.addItemDecoration(mGridItemDecoration);
        }
        else
        {
            layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

            mRecyclerView.setClipToPadding(true);

            mRecyclerView.removeItemDecoration(mGridItemDecoration);
        }

        mRecyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Returns the item to keep in view across a layout change: the first attached child in grid
     * layout, the first visible item otherwise. If neither is found, it falls back to
     * mSelectionIndex.
     */
    private int getFocusableVisibleItemPosition()
    {
        int position = RecyclerView.NO_POSITION;

        if (mItemLayoutId == LAYOUT_GRID)
        {
            GridLayoutManager layoutMgr = (GridLayoutManager)mRecyclerView.getLayoutManager();

            View view = layoutMgr.getChildAt(0);

            if (view != null)
            {
                position = mRecyclerView.getChildPosition(view);
            }
        }
        else
        {
            LinearLayoutManager layoutMgr = (LinearLayoutManager)mRecyclerView.getLayoutManager();

            position = layoutMgr.findFirstVisibleItemPosition();
        }

        if (position == RecyclerView.NO_POSITION)
        {
            position = mSelectionIndex;
        }

        return position;
    }

    private void updateUIOnLayoutChange(int position)
    {
        // A full data change makes the adapter ask for view types again, so rows are recreated
        // with the new item layout.
        mRecyclerView.getAdapter().notifyDataSetChanged();

        mRecyclerView.scrollToPosition(position);
    }

    private void setBackgroundColors()
    {
        // The selection colour comes from a theme attribute on light themes and from a fixed
        // colour on dark ones. The unselected colour also depends on the theme.
        if (!JeeOPlusPreferences.isDarkTheme())
        {
            mSelectedBackgroundColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorSelectionBackground));
        }
        else
        {
            mSelectedBackgroundColor = getResources().getColor(R.color.panel_medium_background_selection_color_black);
        }

        mUnselectedBackgroundColor = getResources().getColor(JeeOPlusPreferences.isDarkTheme() ? R.color.color_black2 : android.R.color.background_light);
    }

    private void showProductDetail()
    {
        // Turns the absolute details position into a list index, and does nothing when there is no
        // data or the item lies outside the loaded window.
        int pos = (mDetailsIndex - mDataBound.mStartId);

        if ((pos < 0) || (mDataBound.mCount == 0) || mDataList.isEmpty() || (pos >= mDataList.size()))
        {
            return;
        }

        final ServiceShoppingGridData itemData = mDataList.get(pos);

        // The dialog layout and the detail filler are chosen by the window's data type: book
        // layout for type 3, product layout otherwise.
        final boolean isBook = (mDataBound.mDataType == 3);

        final int horizViewPadding = getResources().getDimensionPixelSize(R.dimen.medium_margin_horizontal);

        int iconPadding = getResources().getDimensionPixelSize(R.dimen.large_padding_size);

        int colorFilter = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorPrimary));

        int vertPadding = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View dialogView = inflater.inflate(isBook ? R.layout.service_shopping_book_details : R.layout.service_shopping_product_details, null);

        final JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(this);

        alertDialog.setIcon(R.drawable.shopping_white_36, colorFilter, iconPadding, ImageView.ScaleType.FIT_CENTER);

        alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);

        alertDialog.setChildView(dialogView, 0, vertPadding, 0, 0);

        alertDialog.setHorizViewPadding(horizViewPadding);

        if (isBook)
        {
            ShoppingHelper.setBookDetails(this, this, dialogView, itemData, ServiceShoppingActivity.getJeeOPlusImageLoaderDelegate().getImageLoader());
        }
        else
        {
            ShoppingHelper.setProductDetails(this, this, dialogView, itemData, ServiceShoppingActivity.getJeeOPlusImageLoaderDelegate().getImageLoader());
        }

        View buyCtl = dialogView.findViewById(R.id.service_buy_id);

        CoreHelper.setRoundedCornerControl(buyCtl, ShoppingHelper.getActionControlBackgroundColor(), R.dimen.service_common_action_control_radius);

        // Buy dismisses the dialog, clears the details position, logs a metric and opens the
        // item's product URL for the region.
        buyCtl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (alertDialog != null)
                {
                    alertDialog.dismiss();
                }

                mDetailsIndex = -2;

                CoreHelper.logMetrics(70, 0);

                ShoppingHelper.launchUrl(ServiceShoppingFilterListActivity.this, mRegion, itemData.getProductUrl(), 2);
            }
        });

        // Any dismissal clears the details position, including one caused by
        // onDetailsDescriptionDialogShown.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                mDetailsIndex = -2;
            }
        });

        alertDialog.show();
    }


    /**
     * Binds rows only inside the loaded window. In single mode, binding outside it blanks the row
     * and starts a worker task that loads a window around that position.
     */
    private class ScrollSubItemDataAdapter extends RecyclerView.Adapter<ProductViewHolder> implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener
    {
        /**
         * The highlighted holder, remembered so that handleClick can clear its highlight when
         * another item is chosen.
         */
        private ProductViewHolder mSelectionViewHolder;

        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ProductViewHolder viewHolder;

            // The view type is the layout id, so each layout inflates its own item XML; list is
            // the fallback.
            if (viewType == LAYOUT_GRID)
            {
                View itemLayoutView = inflater.inflate(R.layout.service_shoppinglistactivity_product_grid_item, parent, false);

                viewHolder = new ProductViewHolder(itemLayoutView);
            }
            else if (viewType == LAYOUT_CONTENT)
            {
                View itemLayoutView = inflater.inflate(R.layout.service_shoppinglistactivity_product_content_item, parent, false);

                viewHolder = new ProductViewHolder(itemLayoutView);
            }
            else
            {
                View itemLayoutView = inflater.inflate(R.layout.service_shoppinglistactivity_product_list_item, parent, false);

                viewHolder = new ProductViewHolder(itemLayoutView);
            }

            CoreHelper.setImagesBackgroundColorAndOvalShape(ServiceShoppingFilterListActivity.this, (ImageView)viewHolder.mSharingCtl, R.attr.colorPrimary);

            // The share control reports to this adapter's onClick, which opens the sharing picker
            // when the view id is service_share_id.
            viewHolder.mSharingCtl.setOnClickListener(this);

            return viewHolder;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Every row has the same view type, so changing mItemLayoutId and notifying replaces
            // all holders at once.
            return mItemLayoutId;
        }

        @Override
        public void onBindViewHolder(ProductViewHolder viewHolder, int position)
        {
            // Positions inside the window are bound from the list. In view-all mode the window
            // covers every item, so positions outside it do not start a fetch.
            if (!mDataBound.isEmpty() && (mDataBound.mStartId <= position) && (position <= mDataBound.mEndId))
            {
                // While a fetch runs, the list and bounds may be changing, so the row is blanked
                // instead of read.
                if (mIsFetchingData.get())
                {
                    viewHolder.reset();
                }
                // check the data range once again before binding
                else if (!mDataBound.isEmpty() && (mDataBound.mStartId <= position) && (position <= mDataBound.mEndId))
                {
                    int pos = (position - mDataBound.mStartId);

                    if ((pos >= 0) && !mDataList.isEmpty() && (pos < mDataList.size()))
                    {
                        // The highlight is restored when the selected position is rebound, and
                        // that holder is remembered so the next click can clear it.
                        if (position == mSelectionIndex)
                        {
                            // indicate the current viewholder and also set the highlight
                            mSelectionViewHolder = viewHolder;

                            setSelection(viewHolder, true);
                        }
                        else
                        {
                            setSelection(viewHolder, false);
                        }

                        // item layout data is available; so, update the images and data
                        viewHolder.bindData(this, mDataList.get(pos), ServiceShoppingActivity.getJeeOPlusImageLoaderDelegate().getImageLoader());
                    }
                    else
                    {
                        viewHolder.reset();
                    }
                }
                else
                {
                    viewHolder.reset();
                }
            }
            else if (mViewAllActionIds.isEmpty())
            {
                // reset the image of the item
                viewHolder.reset();

                // try to cancel task at the very beginning
                cancelShoppingTaskToFinish();

                // The new task sets and fetches the window around this position; a bind outside
                // the loaded window later replaces it again.
                mServiceShoppingWorkerTask = new ServiceShoppingWorkerTask(position);

                // Each bind outside the window cancels any running task and starts a new one.
                // Because the tasks wait for the lock, their fetches run one at a time, and the
                // last window requested is the last one loaded.
                mServiceShoppingWorkerTask.execute();
            }
        }

        @Override
        public int getItemCount()
        {
            // The count is the total item count, not the list size, so positions beyond the loaded
            // window exist and trigger a fetch when they are bound.
            return mDataBound.mCount;
        }

        @Override
        public void onClick(View v)
        {
            // The view's tag must be the item's ProductViewHolder, because getItemPosition casts
            // it.
            // A click while a fetch holds the lock is ignored, so the list and bounds read below
            // do not change mid-click.
            if ((v.getTag() != null) && mLock.tryLock())
            {
                try
                {
                    // get the view holder associated with item layout
                    handleClick(v);

                    // The details position is recorded before the connection check, so the
                    // highlight and the position change even when offline and nothing opens.
                    mDetailsIndex = getItemPosition(v);

                    if (!JeeOPlusConnection.isServerConnected())
                    {
                        JeeOPlusHelper.showSnackbar(ServiceShoppingFilterListActivity.this, R.id.service_mainpage_layout_id, R.string.error_no_network_connection);

                        return;
                    }

                    if (v.getId() == R.id.service_share_id)
                    {
                        CoreHelper.logMetrics(69, 0);

                        Intent intent = new Intent(ServiceShoppingFilterListActivity.this, ServiceCommonSharingActivity.class);

                        // The title extra is a string resource id, not the text itself.
                        intent.putExtra("title", R.string.title_activity_service_sharing_shopping);

                        // The chosen recipient comes back through onActivityResult under this
                        // request code.
                        startActivityForResult(intent, JeeOPlusConstants.RESULT_SERVICE_COMMON_SHARING_USERNAME);
                    }
                    else
                    {
                        showProductDetail();
                    }
                }
                finally
                {
                    mLock.unlock();
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Never consumes touches, so clicks and long clicks still arrive.
            return false;
        }

        @Override
        public boolean onLongClick(View v)
        {
            // An untagged view is left to default handling; a tagged one consumes the long click.
            // A long click while a fetch holds the lock is ignored, as in onClick.
            if ((v.getTag() == null) || !mLock.tryLock())
            {
                return false;
            }

            try
            {
                // get the view holder associated with item layout
                handleClick(v);

                mDetailsIndex = getItemPosition(v);

                showProductDetail();
            }
            finally
            {
                mLock.unlock();
            }

            return true;
        }

        /**
         * Reads the item's holder from the view's tag and returns the RecyclerView position of the
         * holder's item layout.
         */
        private int getItemPosition(View v)
        {
            ProductViewHolder viewHolder = (ProductViewHolder)v.getTag();

            return mRecyclerView.getChildPosition(viewHolder.mItemLayout);
        }

        private void setSelection(ProductViewHolder viewHolder, boolean isSelected)
        {
            viewHolder.mCategoryLayout.setBackgroundColor(isSelected ? mSelectedBackgroundColor : mUnselectedBackgroundColor);
        }

        /**
         * Moves the highlight from the previously selected holder to the clicked one, records the
         * new position and scrolls it into view.
         */
        private void handleClick(View v)
        {
            if (mSelectionViewHolder != null)
            {
                setSelection(mSelectionViewHolder, false);
            }

            mSelectionViewHolder = (ProductViewHolder)v.getTag();

            setSelection(mSelectionViewHolder, true);

            mSelectionIndex = getItemPosition(v);

            mRecyclerView.scrollToPosition(mSelectionIndex);
        }
    }


    /**
     * Loads, in the background, a window of items around a position that was bound outside the
     * current window; it is used only in single mode.
     */
    private class ServiceShoppingWorkerTask extends AsyncTask<Void, Void, Boolean>
    {
        private final int mPosition;

        ServiceShoppingWorkerTask(int position)
        {
            mPosition = position;
        }

        @Override
        protected void onPreExecute()
        {
            // The flag is set on the UI thread before the background work starts, so binds in
            // between blank their rows instead of reading data about to be replaced.
            mIsFetchingData.set(true);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean status;

            try
            {
                mLock.lock();

                status = false;

                // A task cancelled while it waited for the lock does no fetch and reports failure.
                if (!isCancelled())
                {
                    setDataBoundToFetchData(mPosition);

                    byte statusCode = ServiceShopping.getInstance().getData(mRegion, mActionIds, mDataList, mDataBound);

                    setErrorState(statusCode);

                    // Success needs a data type set by getData, a positive total count and at
                    // least one item in the list.
                    status = ((mDataBound.mDataType != -2) && (mDataBound.mCount > 0) && !mDataList.isEmpty());
                }
            }
            finally
            {
                mLock.unlock();
            }

            return status;
        }

        @Override
        protected void onPostExecute(Boolean status)
        {
            // The fetching flag is cleared before the checks, so later binds read the new list.
            mIsFetchingData.set(false);

            if (!mIsDestroyed && !isCancelled())
            {
                if (status)
                {
                    mErrorDescription = null;

                    mScrollView.setVisibility(View.VISIBLE);

                    mStatusCtl.setVisibility(View.GONE);

                    // Rebinds the visible rows from the newly loaded window.
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
                else
                {
                    // A type still at -2 means getData failed; a set type with no items means the
                    // data is unavailable. Each case gets its own error text.
                    if (mDataBound.mDataType == -2)
                    {
                        mErrorDescription = getString(R.string.error_service_failed);

                        showErrorStatus();
                    }
                    else if ((mDataBound.mCount == 0) || mDataList.isEmpty())
                    {
                        mErrorDescription = getString(R.string.error_data_unavailable);

                        showErrorStatus();
                    }
                    else
                    {
                        mErrorDescription = null;

                        mScrollView.setVisibility(View.VISIBLE);

                        mStatusCtl.setVisibility(View.GONE);
                    }
                }
            }
        }

        public void cancelPotentialWork()
        {
            // Passing true lets AsyncTask interrupt the background thread if it is already
            // running.
            cancel(true);
        }
    }
}
