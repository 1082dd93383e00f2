/*
 * Shows a list of pub-sub stories the user can subscribe to or unsubscribe from, grouped into
 * language feeds that appear as tabs in the toolbar. On a fresh start, setControls asks for the
 * region's feed list. Once it parses, fetchPage loads the first feed's page. Both responses are
 * parsed on worker threads, and the results are handed back to the UI thread, which builds the tab
 * row once and rebinds the RecyclerView through updateUI. Subscription changes run on worker
 * threads and share mInFlightNodes and mNodeList under mLock. Loaded pages are cached per language
 * name, and the lists and layout state are saved into the Bundle and rebuilt after login without a
 * new request.
 */
package quarivik.jeeoplus.pubsubstory;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.permissions.PermissionStorageState;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
import quarivik.jeeoplus.datastore.JeeOPlusDataStore;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.utils.JeeOPlusImageLoaderDelegate;
import quarivik.jeeoplus.utils.JeeOPlusLock;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

/**
 * State is touched from several threads: Volley callbacks on the UI thread, page-parsing threads
 * and subscription threads all read or write the lists and sets below, so check which thread a
 * change runs on before editing it.
 */
public class PubSubStoryListActivity extends JeeOPlusPermissionActivity implements PermissionStorageState {
    private static final int NODE_ACTIVE = 1;

    /**
     * Bundle keys for the layout id and the two action labels; the action-id keys hold the action
     * names as strings, not numeric ids.
     */
    private static final String KEY_LAYOUT_ID = "layout_id";
    private static final String KEY_SUBSCRIBE_ACTION_ID = "subscribe_actionid";
    private static final String KEY_UNSUBSCRIBE_ACTION_ID = "unsubscribe_actionid";

    /**
     * Values of the "layoutid" field in a page response: 1 selects the list item layout, and 2
     * selects the grid item layout together with a GridLayoutManager.
     */
    private static final int REQUEST_LISTVIEW = 1;
    private static final int REQUEST_GRIDVIEW = 2;

    /**
     * Bundle keys for the serialized story list, the feed list and the selected tab index.
     */
    private static final String KEY_DATA_LIST = "data_list";
    private static final String KEY_FEED_LIST = "feed_list";
    private static final String KEY_CURRENT_LANGUAGE_POS = "current_language_position";

    /**
     * Tab selected on a fresh start; it matches the hard-coded index 0 used for the first page
     * request after the feed list parses.
     */
    private static final int DEFAULT_POSITION = 0;

    /**
     * Stories of the selected feed page, bound by DataAdapter by position. A fetched page replaces
     * it as a whole on the UI thread, and it is serialized into the Bundle on save.
     */
    private ArrayList<PubSubStoryDB.PubSubStoryMetadata> mDataList = new ArrayList<PubSubStoryDB.PubSubStoryMetadata>();
    /**
     * Language feeds from the feed list response, with one toolbar tab per entry in the same
     * order. Each entry also keeps its page response as a string, so loaded pages survive
     * serialization.
     */
    private ArrayList<PubSubStoryHelper.FeedListData> mFeedListData = new ArrayList<PubSubStoryHelper.FeedListData>();

    /**
     * Set as soon as any subscribe starts in this screen, even if it later fails, and never
     * cleared; on back press it makes the activity return RESULT_OK.
     */
    private boolean mHasSubscribed;
    /**
     * Subscription button labels read from the most recently loaded or selected page, and shown
     * localized in each story's language.
     */
    private String mSubscribeActionName;
    private String mUnsubscribeActionName;
    /**
     * Layout id from the current page response; DataAdapter and updateUI both read it to pick the
     * item layout and the layout manager.
     */
    private int mLayoutId;
    /**
     * Column count for the grid layout, read from resources in setControls.
     */
    private int mGridColumns;
    /**
     * Toolbar container holding one tab view per feed. Each tab is tagged with its index, so the
     * previously selected tab can be found with findViewWithTag.
     */
    private LinearLayout mLinearLayout;
    /**
     * Index of the tab whose focus marker is visible. It moves only when a switch is accepted, so
     * a tap while offline without a cached page leaves the old tab selected.
     */
    private int mCurrentLanguagePosition;

    private RecyclerView mRecyclerView;

    /**
     * True while the latest scroll step moved downward; newly bound rows then slide in. Tab
     * switches and subscription toggles clear it, so rows redrawn by those actions do not animate.
     */
    private boolean mIsNewItemAnimationEnabled;

    private View mStatusCtl;
    private ProgressBar mStatusProgressCtl;
    private TextView mStatusTextCtl;
    private Toolbar mActionBar;

    /**
     * Number of screen openings that play the toolbar slide hint before the swipe indicator is
     * shown instead; the count is kept across launches in preferences.
     */
    private static final int ACTIONBAR_ANIMATION_MAX_COUNT = 3;

    /**
     * Twelve story colors, filled in setControls and cycled by row position.
     */
    private ArrayList<Integer> mColorList = new ArrayList<Integer>();

    /**
     * Page responses keyed by feed language name, used for tab switches without a network request.
     * The map is not saved in the Bundle; after a restore, resetFeedListResponse rebuilds it from
     * the strings kept on each feed.
     */
    private Map<String, JSONObject> mResponse = new HashMap<String, JSONObject>();

    private JeeOPlusImageLoaderDelegate mJeeOPlusImageLoaderDelegate;

    /**
     * Guards writes to mInFlightNodes and mNodeList, which are changed from both the UI thread and
     * the subscription worker threads.
     */
    private JeeOPlusLock mLock = new JeeOPlusLock();

    /**
     * Node names with a subscription change still running. Taps on these rows show a please-wait
     * message instead of starting another change.
     */
    private Set<String> mInFlightNodes = new HashSet<String>();

    /**
     * Node names known as subscribed, seeded from the STORY_NODE_LIST preference and written back
     * after each subscribe. The set is passed to page parsing and is used to tell whether a failed
     * subscribe was for a node not seen before.
     */
    private Set<String> mNodeList = new HashSet<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // The theme must be set before super.onCreate and setContentView, so inflated views and
        // the later colorPrimary lookup use its attributes.
        setTheme(JeeOPlusPreferences.getMainScreenTheme());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pubsubstory_list);

        // The delegate's request queue also carries the feed and page JSON requests, so the
        // delegate must be created before setControls starts fetching.
        int maxSize = getResources().getDimensionPixelSize(R.dimen.shopping_vertical_product_image_size);
        mJeeOPlusImageLoaderDelegate = new JeeOPlusImageLoaderDelegate(this, false, maxSize);

        // After recreation, the saved lists are restored and the UI is rebuilt once login
        // completes; otherwise everything is fetched from the network.
        if(savedInstanceState != null) {
            restoreUIState(savedInstanceState);
        } else {
            setControls(true);
        }

        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
    }

    @Override
    public void onBackPressed() {
        // Only a screen where a subscribe was started returns a result. The result carries the
        // caller's service id under the hide-animation key, or SERVICE_ID_UNKNOWN when the
        // launching intent has none.
        if(mHasSubscribed) {
            Intent intent = getIntent();

            Intent resultIntent = new Intent();
            resultIntent.putExtra(JeeOPlusConstants.HIDE_ANIMATION_STATE, intent.getShortExtra(JeeOPlusConstants.INTENT_SERVICE_ID, JeeOPlusConstants.SERVICE_ID_UNKNOWN));
            setResult(RESULT_OK, resultIntent);
        }

        // The loader is released before finishing. onDestroy calls clearImageLoader again, which
        // does nothing once the delegate is null.
        clearImageLoader();
        super.onBackPressed();
        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
        finish();
    }

    @Override
    public void onDestroy() {
        clearImageLoader();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Drops story bitmaps before the list is serialized, so only image paths go into the
        // Bundle.
        saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }

    /**
     * Storage permission results are ignored here: granting the permission does not replay the tap
     * that asked for it.
     */
    @Override
    public void onPermissionStorageState(byte state) {
    }

    /**
     * Wires up the views. With fetchData true, it starts the network load from the first tab. With
     * false, it rebinds the restored mDataList and mFeedListData without any request. onCreate
     * calls it on a fresh start, and the restore callback calls it after login.
     */
    private void setControls(boolean fetchData) {
        // Node names from earlier sessions; a missing preference leaves the set empty.
        Set<String> sharedPreference = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.STORY_NODE_LIST);
        if(sharedPreference != null) {
            mNodeList.addAll(sharedPreference);
        }

        mGridColumns = getResources().getInteger(R.integer.story_list_grid_numcolumns);
        int progressSize = getResources().getDimensionPixelSize(R.dimen.service_status_progress_size);
        // The theme's primary color tints the progress spinner below.
        int primaryColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorPrimary));

        mColorList.add(getResources().getColor(R.color.story_1_color));
        mColorList.add(getResources().getColor(R.color.story_2_color));
        mColorList.add(getResources().getColor(R.color.story_3_color));
        mColorList.add(getResources().getColor(R.color.story_4_color));
        mColorList.add(getResources().getColor(R.color.story_5_color));
        mColorList.add(getResources().getColor(R.color.story_6_color));
        mColorList.add(getResources().getColor(R.color.story_7_color));
        mColorList.add(getResources().getColor(R.color.story_8_color));
        mColorList.add(getResources().getColor(R.color.story_9_color));
        mColorList.add(getResources().getColor(R.color.story_10_color));
        mColorList.add(getResources().getColor(R.color.story_11_color));
        mColorList.add(getResources().getColor(R.color.story_12_color));

        mActionBar = (Toolbar) findViewById(R.id.common_toolbar_id);
        // Zero content insets let the language tabs use the full toolbar width.
        mActionBar.setContentInsetsAbsolute(0, 0);

        TextView titleCtl = (TextView) mActionBar.findViewById(R.id.common_actionbar_title_id);
        titleCtl.setText(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.title_story_list), true));
        mLinearLayout = (LinearLayout) mActionBar.findViewById(R.id.story_language_list_id);

        mRecyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        mRecyclerView.setClipToPadding(false);

        // Only the direction of the latest scroll step is kept: any upward step turns row
        // animation off until the next downward step.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //dy - negative value when scrolling up, positive value when scrolling down
                mIsNewItemAnimationEnabled = (dy > 0);
            }
        });

        mStatusCtl = findViewById(R.id.service_statuslayout_id);
        mStatusProgressCtl = (ProgressBar) findViewById(R.id.service_statusprogress_id);
        mStatusProgressCtl.getIndeterminateDrawable().setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);

        mStatusTextCtl = (TextView) findViewById(R.id.service_statustext_id);

        // In the dark theme, the status text uses the theme's darker color.
        if(JeeOPlusPreferences.isDarkTheme()) {
            int controlColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorDarker));

            mStatusTextCtl.setTextColor(controlColor);
        }

        if (fetchData) {
            // A fresh fetch always starts on the first tab, matching the index 0 that
            // fetchFeedPageByRegion requests.
            mCurrentLanguagePosition = DEFAULT_POSITION;
            mStatusCtl.setVisibility(View.VISIBLE);

            // Offline, no request is made; the error text stays in the status area and the UI is
            // marked initialized.
            if(JeeOPlusConnection.isServerConnected()) {
                CoreHelper.setSize(mStatusProgressCtl, progressSize, progressSize);
                mStatusTextCtl.setText(getString(R.string.status_please_wait));

                fetchFeedListData();
            } else {
                showErrorStatus(getString(R.string.error_service_failed) + "\n" + getString(R.string.error_no_network_connection));
                mIsUIInitialized = true;
            }
        } else {
            // On restore, an empty list shows the no-results message. Otherwise the tab row is
            // rebuilt from mFeedListData and the list is rebound.
            if(mDataList == null || mDataList.isEmpty()) {
                showErrorStatus(getString(R.string.search_error_no_results));
                mIsUIInitialized = true;
            } else {
                addFeedListView();
                updateUI();
            }

            mIsUIInitialized = true;
        }
    }

    /**
     * Resets the spinner to its default size, then shows the message in the status area. The
     * toolbar is hidden only when no feeds are known, since its tab row would be empty. The
     * RecyclerView's visibility is left unchanged.
     */
    private void showErrorStatus(String message) {
        CoreHelper.resetSize(mStatusProgressCtl);
        mStatusTextCtl.setText(message);
        mStatusCtl.setVisibility(View.VISIBLE);

        if(mFeedListData.isEmpty()) {
            mActionBar.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the delegate and drops the reference. After this, onBindViewHolder skips network
     * images.
     */
    private void clearImageLoader() {
        if (mJeeOPlusImageLoaderDelegate != null) {
            mJeeOPlusImageLoaderDelegate.reset();
            mJeeOPlusImageLoaderDelegate = null;
        }
    }

    /**
     * When no feed list URL is known for the region, nothing is requested and the please-wait
     * status stays showing.
     */
    private void fetchFeedListData() {
        String url = PubSubStoryHelper.getFeedListUrlByRegion();
        if(url != null) {
            fetchFeedPageByRegion(url);
        }
    }

    /**
     * Requests the region's feed list. The response is parsed on a new thread, which fills
     * mFeedListData and then calls fetchPage for the first feed. The error listener is called by
     * Volley on the UI thread, so it can update the views directly.
     */
    private void fetchFeedPageByRegion(String url) {
        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        Thread t = new Thread() {

                            public void run() {
                                try {
                                    PubSubStoryHelper.processFeedListResponse(response, mFeedListData);
                                    // Only the first feed's page is fetched, matching
                                    // DEFAULT_POSITION. If parsing fails or the feed list is
                                    // empty, the exception is tracked, an error is shown and no
                                    // page is requested.
                                    fetchPage(mFeedListData.get(0).mUrl, 0);
                                } catch (Exception e) {
                                    CoreApplication.trackException(e);

                                    // mIsDestroyed is checked before posting and again inside the
                                    // runnable, because the activity may be destroyed while the
                                    // post waits in the queue.
                                    if (!mIsDestroyed) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!mIsDestroyed) {
                                                    showErrorStatus(getString(R.string.error_service_failed));
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        t.start();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showErrorStatus(getString(R.string.error_no_network_connection) + "\n" + getString(R.string.error_no_network_connection_submessage));
                    }
                });

        // Both requests use the same timeout, retry count and backoff multiplier from
        // JeeOPlusConstants.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(JeeOPlusConstants.JSON_TIMEOUT_MS, JeeOPlusConstants.JSON_MAX_RETRIES, JeeOPlusConstants.JSON_BACKOFF_MULT));
        mJeeOPlusImageLoaderDelegate.getRequestQueue().add(jsObjRequest);
    }

    /**
     * Loads the story page of the feed at position and caches it. It is called for the first feed
     * after the feed list parses, and from tab clicks when no cached page exists. The response is
     * parsed on a worker thread into a new list; the UI thread then swaps the list in, builds the
     * tab row the first time and rebinds the rows.
     */
    private void fetchPage(String url, int position) {
        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                    Thread t = new Thread() {

                        public void run() {
                            ArrayList<PubSubStoryDB.PubSubStoryMetadata> parsedList = null;
                            try {
                                PubSubStoryHelper.FeedListData f = mFeedListData.get(position);

                                // The response is cached twice: as a JSONObject for quick tab
                                // switching, and as a string on the feed entry, which is the copy
                                // that survives the Bundle.
                                mResponse.put(f.mLanguageName, response);

                                f.mResponse = response.toString();

                                // The layout id and action labels apply to the whole screen, so
                                // the latest loaded page decides them. A non-numeric layoutid
                                // throws here, and the catch leaves parsedList null.
                                mLayoutId = Integer.parseInt(JeeOPlusHelper.getJSONString(response, "layoutid"));
                                mSubscribeActionName = JeeOPlusHelper.getJSONString(response, "subscribeactionname");
                                mUnsubscribeActionName = JeeOPlusHelper.getJSONString(response, "unsubscribeactionname");

                                ArrayList<PubSubStoryDB.PubSubStoryMetadata> list = new ArrayList<PubSubStoryDB.PubSubStoryMetadata>();
                                // Stories are parsed into a new list, so the list currently bound
                                // by the adapter is not modified off the UI thread.
                                PubSubStoryHelper.processMainPageResponse(response, f.mLocale, list, mNodeList);
                                parsedList = list;
                            } catch (Exception e) {
                                CoreApplication.trackException(e);
                            }

                            // A null list means parsing failed. The UI step then keeps the
                            // previous mDataList, showing its rows, or the no-results message if
                            // it is empty.
                            final ArrayList<PubSubStoryDB.PubSubStoryMetadata> newDataList = parsedList;

                            if (!mIsDestroyed) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!mIsDestroyed) {
                                            if (newDataList != null) {
                                                mDataList = newDataList;
                                            }

                                            if (mDataList == null || mDataList.isEmpty()) {
                                                showErrorStatus(getString(R.string.search_error_no_results));
                                            } else {
                                                // The tab row is built on the first successful page
                                                // only, so later page loads neither rebuild it nor
                                                // replay its hint animation.
                                                if (!mIsUIInitialized) {
                                                    addFeedListView();
                                                }

                                                updateUI();
                                            }

                                            // Set even when the page has no results, so a later
                                            // page load rebinds the rows without building the tab
                                            // row.
                                            mIsUIInitialized = true;
                                        }
                                    }
                                });
                            }
                        }
                    };
                    t.start();
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showErrorStatus(getString(R.string.error_no_network_connection) + "\n" + getString(R.string.error_no_network_connection_submessage));
                }
            });

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(JeeOPlusConstants.JSON_TIMEOUT_MS, JeeOPlusConstants.JSON_MAX_RETRIES, JeeOPlusConstants.JSON_BACKOFF_MULT));
        mJeeOPlusImageLoaderDelegate.getRequestQueue().add(jsObjRequest);
    }

    /**
     * Shows the list and hides the status area. A new DataAdapter is set on every call, so
     * existing rows are dropped and re-created with the item layout for the current mLayoutId.
     */
    private void updateUI() {
        mRecyclerView.setVisibility(View.VISIBLE);
        mStatusCtl.setVisibility(View.GONE);

        // The layout manager is set when missing or when it does not match the layout id. A layout
        // id of 2 gives a grid with the configured column count; any other id gives a vertical list.
        if (mRecyclerView.getLayoutManager() == null
                || (mLayoutId == REQUEST_GRIDVIEW) != (mRecyclerView.getLayoutManager() instanceof GridLayoutManager)) {
            RecyclerView.LayoutManager recyclerViewLayoutManager = null;

            if (mLayoutId == REQUEST_GRIDVIEW) {
                recyclerViewLayoutManager = new GridLayoutManager(this, mGridColumns, LinearLayoutManager.VERTICAL, false);
            } else {
                recyclerViewLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            }

            mRecyclerView.setLayoutManager(recyclerViewLayoutManager);
        }

        mRecyclerView.setAdapter(new DataAdapter());
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Unsubscribing asks for confirmation first; subscribing starts at once. Both paths mark the
     * node as in flight and flip mIsSubscribed before the worker thread runs. The row therefore
     * redraws immediately, and further taps on it are refused until the thread clears the mark.
     */
    private void toggleSubscription(final PubSubStoryDB.PubSubStoryMetadata storyMetadata) {
        mIsNewItemAnimationEnabled = false;

        if(storyMetadata.mIsSubscribed) {
            // The unsubscribe metric is logged when the dialog opens, before the user confirms or
            // cancels.
            CoreHelper.logMetrics(storyMetadata.mMetricUnSubscribeId, 0);

            String message = JeeOPlusApplication.getInstance().getString(R.string.unsubscribe_title_message);
            // String.replace swaps every "#" in the message template for the story's display name.
            message = message.replace("#", storyMetadata.mDisplayName);

            JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(PubSubStoryListActivity.this);
            alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);

            // The dialog uses the saved story image when it can be decoded from its local path. A
            // missing path or a failed decode falls back to the generic story icon with small
            // padding.
            Bitmap bmp = null;
            if(storyMetadata.mImageLocalPath != null) {
                bmp = BitmapFactory.decodeFile(storyMetadata.mImageLocalPath);
            }

            if(bmp != null) {
                alertDialog.setIcon(CoreHelper.getProfileImageControlRounded(PubSubStoryListActivity.this, bmp, true),
                        0, 0, ImageView.ScaleType.FIT_CENTER);
            } else {
                int padding = getResources().getDimensionPixelSize(R.dimen.small_padding_size);
                alertDialog.setIcon(R.drawable.service_story_white_36, 0, padding, ImageView.ScaleType.FIT_CENTER);
            }

            alertDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(storyMetadata.mLanguage, message, true));
            alertDialog.setPositiveButton(JeeOPlusLocaleHelper.getLocaleString(JeeOPlusApplication.getInstance().getString(R.string.ok), true), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // The node is marked as in flight before the flag flips and the rows redraw,
                    // so a tap on the redrawn row is refused rather than starting a second change.
                    updateInFlightNode(storyMetadata.mNodeName, true);
                    storyMetadata.mIsSubscribed = false;
                    notifyUiState();

                    Thread t = new Thread() {
                        public void run() {
                            try {
                                PubSubStory pubsubstory = PubSubStory.get(storyMetadata.mNodeName);
                                // Metadata is stored with mIsSubscribed already false, before the
                                // unsubscribe call.
                                pubsubstory.getPubSubStoryDB().storeMetadata(storyMetadata);

                                pubsubstory.unsubscribe();

                                JeeOPlusChatListStore.ChatInfo chatInfo = JeeOPlusChatListStore.getInstance().getChatInfo(storyMetadata.mNodeName);
                                if(chatInfo == null) { //Only remove local story data when the story is not in the chat list.
                                    PubSubStoryHelper.removeStoryLocally(storyMetadata.mNodeName);
                                }

                                PubSubStory.remove(storyMetadata.mNodeName);
                                updateNodeList(storyMetadata.mNodeName, false);
                            } finally {
                                // Clearing the mark in finally means an exception in any step
                                // above still unblocks the row.
                                updateInFlightNode(storyMetadata.mNodeName, false);
                            }
                        }
                    };
                    t.start();
                }
            });
            alertDialog.setNegativeButton(JeeOPlusLocaleHelper.getLocaleString(JeeOPlusApplication.getInstance().getString(R.string.cancel), true), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            // Set before the result is known, so even a failed subscribe makes back press return
            // RESULT_OK.
            mHasSubscribed = true;

            updateInFlightNode(storyMetadata.mNodeName, true);
            storyMetadata.mIsSubscribed = true;
            notifyUiState();

            Thread t = new Thread() {
                public void run() {
                    CoreHelper.logMetrics(storyMetadata.mMetricSubscribeId, 0);

                    JeeOPlusDataStore.getInstance().getExternalStoryContentDirectory(storyMetadata.mNodeName);
                    // The image is saved in the internal story directory as nodeName_fileName; for
                    // example, node news with an image URL ending in /a/logo.png gives
                    // news_logo.png in that directory. When saving fails, the story keeps its
                    // previous local path and bitmap.
                    String fileName = FilenameUtils.getName(storyMetadata.mImageUrl);
                    String filePath = JeeOPlusDataStore.getInstance().getInternalStoryDirectory() + File.separator + storyMetadata.mNodeName + "_" + fileName;

                    if(PubSubStoryHelper.saveImage(storyMetadata.mImageUrl, filePath)) {
                        storyMetadata.mImageLocalPath = filePath;
                        storyMetadata.mImage = BitmapFactory.decodeFile(storyMetadata.mImageLocalPath);
                    }

                    // Captured before mNodeList is updated; only a node that was not already known
                    // has its local data removed when the subscribe fails.
                    final boolean isNewNode = !(mNodeList.contains(storyMetadata.mNodeName));

                    PubSubStory pubsubstory = PubSubStory.get(storyMetadata.mNodeName);
                    pubsubstory.getPubSubStoryDB().storeMetadata(storyMetadata);

                    // The node name is added and the set is saved to preferences before the
                    // subscribe call runs.
                    updateNodeList(storyMetadata.mNodeName, true);
                    JeeOPlusPreferences.setStringSet(JeeOPlusPreferences.STORY_NODE_LIST, mNodeList);

                    // The subscribe call runs on this worker thread. A false result rolls the
                    // stored flag back to unsubscribed.
                    final boolean status = pubsubstory.subscribe(false);
                    if(!status) {
                        storyMetadata.mIsSubscribed = false;
                        pubsubstory.getPubSubStoryDB().storeMetadata(storyMetadata);

                        if(isNewNode) {
                            PubSubStoryHelper.removeStoryLocally(storyMetadata.mNodeName);
                        }
                    }

                    if (!mIsDestroyed) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On failure, the error is shown and the rows are redrawn with the
                                // rolled-back flag. The in-flight mark is cleared on the UI thread
                                // in both cases.
                                if (!status) {
                                    showErrorStatus(getString(R.string.story_error_failed_to_subscribe));
                                    notifyUiState();
                                }

                                updateInFlightNode(storyMetadata.mNodeName, false);
                            }
                        });
                    }
                }
            };
            t.start();
        }
    }

    /**
     * Adds or removes a node name under mLock. Adding a name that is already present, or removing
     * one that is absent, leaves the set unchanged.
     */
    private void updateInFlightNode(String name, boolean add) {
        try {
            mLock.lock();

            if(add) {
                mInFlightNodes.add(name);
            } else {
                mInFlightNodes.remove(name);
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Same locking pattern as updateInFlightNode, applied to the set of known subscribed nodes.
     */
    private void updateNodeList(String name, boolean add) {
        try {
            mLock.lock();

            if(add) {
                mNodeList.add(name);
            } else {
                mNodeList.remove(name);
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Redraws every row; used after a subscription flag flips, since the changed row's position is
     * not tracked.
     */
    private void notifyUiState() {
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Clears each story's bitmap first, so the serialized list holds only paths; restoreUIState
     * decodes the images again.
     */
    private void saveInstanceState(Bundle outState) {
        setBitmap(true);

        outState.putSerializable(KEY_DATA_LIST, mDataList);
        outState.putSerializable(KEY_FEED_LIST, mFeedListData);
        outState.putInt(KEY_LAYOUT_ID, mLayoutId);
        outState.putString(KEY_SUBSCRIBE_ACTION_ID, mSubscribeActionName);
        outState.putString(KEY_UNSUBSCRIBE_ACTION_ID, mUnsubscribeActionName);
        outState.putInt(KEY_CURRENT_LANGUAGE_POS, mCurrentLanguagePosition);
    }

    /**
     * Order matters. mDataList must be restored before setBitmap, which iterates over it, and
     * mFeedListData before resetFeedListResponse rebuilds the JSON cache. setControls(false) runs
     * only from the login callback.
     */
    private void restoreUIState(Bundle savedInstanceState) {
        mDataList = (ArrayList)savedInstanceState.getSerializable(KEY_DATA_LIST);
        setBitmap(false);

        mFeedListData = (ArrayList)savedInstanceState.getSerializable(KEY_FEED_LIST);
        mLayoutId = savedInstanceState.getInt(KEY_LAYOUT_ID);
        mSubscribeActionName = savedInstanceState.getString(KEY_SUBSCRIBE_ACTION_ID);
        mUnsubscribeActionName = savedInstanceState.getString(KEY_UNSUBSCRIBE_ACTION_ID);
        mCurrentLanguagePosition = savedInstanceState.getInt(KEY_CURRENT_LANGUAGE_POS);

        resetFeedListResponse();

        Runnable exeCallback = new Runnable() {
            @Override
            public void run() {
                setControls(false);
            }
        };

        JeeOPlusHelper.loginAndRestoreUI(this, null, true, false, exeCallback);
    }

    /**
     * With reset true, clears the bitmap of every story that has a local path. With false, decodes
     * it again from that path, leaving null if the file cannot be decoded. Stories without a path
     * are left untouched.
     */
    private void setBitmap(boolean reset) {
        for (PubSubStoryDB.PubSubStoryMetadata storyMetadata : mDataList) {
            if(storyMetadata.mImageLocalPath != null) {
                storyMetadata.mImage = reset ? null : BitmapFactory.decodeFile(storyMetadata.mImageLocalPath);
            }
        }
    }

    /**
     * Rebuilds the toolbar tab row, with one view per feed tagged with its index. Tab width: with
     * at most story_feed_numcolumns feeds, the activity width is split evenly, so 1080 px and 3
     * feeds gives 360 px per tab. With more feeds, each tab gets the width divided by the column
     * count.
     */
    private void addFeedListView() {
        mLinearLayout.removeAllViews();

        int maxNumColumn = getResources().getInteger(R.integer.story_feed_numcolumns);
        int windowWidth = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH);
        int feedListWidth;
        if(mFeedListData.size() <= maxNumColumn) {
            feedListWidth = windowWidth / mFeedListData.size();
        } else {
            feedListWidth = (windowWidth / maxNumColumn);
        }

        for (int i = 0; i < mFeedListData.size(); i++) {
            final PubSubStoryHelper.FeedListData feedListData = mFeedListData.get(i);

            View view = getLayoutInflater().inflate(R.layout.pubsub_story_listactivity_actionbar_item, null);

            View focusCtl = view.findViewById(R.id.focus_language_id);
            // Only the selected tab starts with its focus marker visible.
            if(i == mCurrentLanguagePosition) {
                focusCtl.setVisibility(View.VISIBLE);
            }

            TextView languageNameCtl = (TextView)view.findViewById(R.id.language_name_id);
            languageNameCtl.setText(JeeOPlusLocaleHelper.getLocaleString(feedListData.mLocale, feedListData.mLanguageName, true));
            languageNameCtl.setMinWidth(feedListWidth);

            view.setTag(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tab index stored as the view's tag identifies which feed was tapped.
                    int index = (int)v.getTag();

                    if(mCurrentLanguagePosition != index) {
                        mIsNewItemAnimationEnabled = false;
                        boolean shouldSwitch = false;

                        PubSubStoryHelper.FeedListData feedListData = mFeedListData.get(index);
                        // A page cached in both places switches without a network request, so the
                        // screen settings and stories come from the stored JSONObject.
                        if(feedListData.mResponse != null && mResponse.containsKey(feedListData.mLanguageName)) {
                            shouldSwitch = true;

                            // The cached page overrides the layout id and action labels for the
                            // whole screen before the rows are rebound.
                            mLayoutId = Integer.parseInt(JeeOPlusHelper.getJSONString(mResponse.get(feedListData.mLanguageName), "layoutid"));
                            mSubscribeActionName = JeeOPlusHelper.getJSONString(mResponse.get(feedListData.mLanguageName), "subscribeactionname");
                            mUnsubscribeActionName = JeeOPlusHelper.getJSONString(mResponse.get(feedListData.mLanguageName), "unsubscribeactionname");

                            // The current mDataList is handed to processMainPageResponse to
                            // receive the cached page's stories.
                            PubSubStoryHelper.processMainPageResponse(mResponse.get(feedListData.mLanguageName), feedListData.mLocale, mDataList, mNodeList);

                            if(mDataList == null || mDataList.isEmpty()) {
                                showErrorStatus(getString(R.string.search_error_no_results));
                            } else {
                                updateUI();
                            }
                        } else {
                            // Without a cached page, the page is fetched: the tab marker moves
                            // now, while the rows change when the response arrives. Offline, a
                            // snackbar is shown and the selection stays where it was.
                            if(JeeOPlusConnection.isServerConnected()) {
                                shouldSwitch = true;
                                fetchPage(mFeedListData.get(index).mUrl, index);
                            } else {
                                JeeOPlusHelper.showSnackbar(PubSubStoryListActivity.this, R.id.pubsub_jeeoplusteam_layout_id, R.string.error_no_network_connection);
                            }
                        }

                        if(shouldSwitch) {
                            if(mCurrentLanguagePosition != -2) {
                                View previousItemView = mLinearLayout.findViewWithTag(mCurrentLanguagePosition);
                                if(previousItemView != null) {
                                    previousItemView.findViewById(R.id.focus_language_id).setVisibility(View.INVISIBLE);
                                }
                            }

                            View focusCtl = v.findViewById(R.id.focus_language_id);
                            focusCtl.setVisibility(View.VISIBLE);

                            mCurrentLanguagePosition = index;
                        }
                    }
                }
            });

            mLinearLayout.addView(view);
        }

        // The hint animation is attempted every time the row is built, limited by the stored
        // launch count.
        playActionBarAnimation();
    }

    /**
     * Rebuilds mResponse from the response strings kept on each feed, so tabs loaded before a
     * restore still switch without a request. Strings that fail to parse leave their tab to be
     * fetched again.
     */
    private void resetFeedListResponse() {
        for(PubSubStoryHelper.FeedListData feedListData : mFeedListData) {
            if(feedListData.mResponse != null) {
                try {
                    JSONObject jsonObject = new JSONObject(feedListData.mResponse);
                    mResponse.put(feedListData.mLanguageName, jsonObject);
                } catch (Exception ex) {
                    //responses that fail to parse are skipped
                }
            }
        }
    }

    /**
     * A stored count of -2 is treated as 0. Otherwise, for example, a stored 1 becomes 2 and is
     * saved, and the tab row slides out and then back in. Once the count reaches 3, the swipe
     * indicator is shown and fades out over three seconds instead.
     */
    private void playActionBarAnimation() {
        int animationCount;
        if (JeeOPlusPreferences.getInt(JeeOPlusPreferences.STORYLIST_ACTIONBAR_ANIMATION_COUNT) == -2) {
            animationCount = 0;
        } else {
            animationCount = JeeOPlusPreferences.getInt(JeeOPlusPreferences.STORYLIST_ACTIONBAR_ANIMATION_COUNT);
        }

        if(animationCount < ACTIONBAR_ANIMATION_MAX_COUNT) {
            animationCount++;
            JeeOPlusPreferences.setInt(JeeOPlusPreferences.STORYLIST_ACTIONBAR_ANIMATION_COUNT, animationCount);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    AnimationHelper.startAnimation(mLinearLayout,
                            PubSubStoryListActivity.this,
                            true,
                            AnimationHelper.DURATION_1SEC,
                            R.anim.anim_storylist_actionbar_left_in,
                            null);
                }
            };

            AnimationHelper.startAnimation(mLinearLayout,
                    this,
                    true,
                    AnimationHelper.DURATION_1SEC,
                    R.anim.anim_storylist_actionbar_left_out,
                    runnable);
        } else {
            View horizontalSwapIndicatorCtl = findViewById(R.id.swap_horizontal_indicator_id);
            horizontalSwapIndicatorCtl.setVisibility(View.VISIBLE);

            AnimationHelper.startAnimation(horizontalSwapIndicatorCtl,
                    this,
                    false,
                    AnimationHelper.DURATION_3SEC,
                    R.anim.anim_fade_out,
                    null);
        }
    }

    /**
     * Binds mDataList into rows using the item layout chosen by mLayoutId, and acts as the click
     * listener for every clickable child of a row.
     */
    private class DataAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            ViewHolder viewHolder = null;

            LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            // Layout id 1 inflates the list item layout, and 2 inflates the grid item layout.
            if (mLayoutId == REQUEST_LISTVIEW) {
                View itemLayoutView = inflater.inflate(R.layout.pubsub_story_list_item, parent, false);
                viewHolder = new ViewHolder(itemLayoutView);
            } else if (mLayoutId == REQUEST_GRIDVIEW) {
                View itemLayoutView = inflater.inflate(R.layout.pubsub_story_grid_item, parent, false);
                viewHolder = new ViewHolder(itemLayoutView);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            PubSubStoryDB.PubSubStoryMetadata storyMetadata = mDataList.get(position);

            // Each clickable child is tagged with its holder, so onClick can look up the row's
            // current adapter position rather than the position at bind time.
            setProperties(holder.mNetworkImageCtl, holder);
            setProperties(holder.mImageCtl, holder);
            setProperties(holder.mInfoLayoutCtl, holder);
            setProperties(holder.mDisplayNameCtl, holder);
            setProperties(holder.mDescriptionCtl, holder);
            setProperties(holder.mSubscriptionCtl, holder);
            setProperties(holder.mSubscriptionImageCtl, holder);

            // Colors cycle by position; for example, position 13 with 12 colors uses index 1.
            int itemColor = mColorList.get(position % mColorList.size());

            holder.mInfoLayoutCtl.setBackgroundColor(itemColor);
            // same color with a quarter alpha for the item background
            itemColor = (itemColor & 0xffffff) | 0x40000000;
            holder.mParentCtl.setBackgroundColor(itemColor);

            holder.mDisplayNameCtl.setText(JeeOPlusLocaleHelper.getLocaleString(storyMetadata.mLanguage, storyMetadata.mDisplayName, true));

            // The description is hidden when it is null or empty.
            holder.mDescriptionCtl.setVisibility(storyMetadata.mDescription != null && !storyMetadata.mDescription.isEmpty() ? View.VISIBLE : View.GONE);
            holder.mDescriptionCtl.setText(JeeOPlusLocaleHelper.getLocaleString(storyMetadata.mLanguage, storyMetadata.mDescription, true));

            // Network images load only while the loader delegate exists.
            if (mJeeOPlusImageLoaderDelegate != null) {
                holder.mNetworkImageCtl.setImageUrl(storyMetadata.mImageUrl, mJeeOPlusImageLoaderDelegate.getImageLoader());
            }

            // The label shows the unsubscribe text for subscribed stories and the subscribe text
            // otherwise; the marker image next to it is visible only when subscribed.
            holder.mSubscriptionCtl.setText(storyMetadata.mIsSubscribed ? JeeOPlusLocaleHelper.getLocaleString(storyMetadata.mLanguage, mUnsubscribeActionName, true) : JeeOPlusLocaleHelper.getLocaleString(storyMetadata.mLanguage, mSubscribeActionName, true));

            int backgroundColor = getResources().getColor(R.color.profile_flipper_background_color);
            CoreHelper.setImagesBackgroundColorAndOvalShape(holder.mSubscriptionImageCtl, backgroundColor, backgroundColor);
            holder.mSubscriptionImageCtl.setVisibility(storyMetadata.mIsSubscribed ? View.VISIBLE : View.INVISIBLE);

            // Rows animate only while the user is scrolling downward.
            if(mIsNewItemAnimationEnabled) {
                AnimationHelper.startAnimation(holder.mParentCtl,
                        PubSubStoryListActivity.this,
                        true,
                        AnimationHelper.SLOW_DURATION,
                        R.anim.anim_slide_in_bottom_50pct,
                        null);
            }
        }

        private void setProperties(View parentCtl, ViewHolder holder) {
            parentCtl.setOnClickListener(this);
            parentCtl.setTag(holder);
        }

        private void resetProperties(View parentCtl) {
            parentCtl.setOnClickListener(null);
            parentCtl.setTag(null);
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        /**
         * Looks up the story through the holder's current adapter position. A row that reports
         * NO_POSITION, such as one whose data is being changed, ignores the tap.
         */
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder)v.getTag();
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            final PubSubStoryDB.PubSubStoryMetadata storyMetadata = mDataList.get(holder.getAdapterPosition());

            // Taps on the image or text open a subscribed story, or start subscribing to an
            // unsubscribed one. Taps on the subscription label or its image toggle the
            // subscription either way. Both paths need a server connection and refuse nodes still
            // in flight.
            switch (v.getId()) {
                case R.id.networklistimage_id:
                case R.id.listimage_id:
                case R.id.story_node_description_layout_id:
                case R.id.displayname_id:
                case R.id.description_id:
                    if(JeeOPlusConnection.isServerConnected()) {
                        if (mInFlightNodes.contains(storyMetadata.mNodeName)) {
                            JeeOPlusHelper.showSnackbar(PubSubStoryListActivity.this, R.id.pubsub_jeeoplusteam_layout_id, R.string.status_please_wait);
                        } else {
                            if (storyMetadata.mIsSubscribed) {
                                Intent intent = new Intent(PubSubStoryListActivity.this, PubSubStoryActivity.class);

                                intent.putExtra(JeeOPlusConstants.INTENT_NODE_NAME, storyMetadata.mNodeName);
                                intent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, storyMetadata.mDisplayName);

                                startActivity(intent);
                            } else {
                                // When the write storage permission is missing, the base
                                // activity's permission request is raised and nothing is toggled.
                                if(isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    toggleSubscription(storyMetadata);
                                } else {
                                    PubSubStoryListActivity.super.requestPermission(PermissionHelper.PERMISSION_RESULT_STORAGE);
                                }
                            }
                        }
                    } else {
                        JeeOPlusHelper.showSnackbar(PubSubStoryListActivity.this, R.id.pubsub_jeeoplusteam_layout_id, R.string.error_no_network_connection);
                    }
                    break;

                case R.id.subscription_id:
                case R.id.subscription_image_id:
                    if (JeeOPlusConnection.isServerConnected()) {
                        if (mInFlightNodes.contains(storyMetadata.mNodeName)) {
                            JeeOPlusHelper.showSnackbar(PubSubStoryListActivity.this, R.id.pubsub_jeeoplusteam_layout_id, R.string.status_please_wait);
                        } else {
                            if(isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                toggleSubscription(storyMetadata);
                            } else {
                                PubSubStoryListActivity.super.requestPermission(PermissionHelper.PERMISSION_RESULT_STORAGE);
                            }
                        }
                    } else {
                        JeeOPlusHelper.showSnackbar(PubSubStoryListActivity.this, R.id.pubsub_jeeoplusteam_layout_id, R.string.error_no_network_connection);
                    }
                    break;
            }
        }
    }

    /**
     * Caches a row's child views. The list and grid item layouts must both provide every id looked
     * up here, since binding uses each field without a null check.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        private View mParentCtl;
        private NetworkImageView mNetworkImageCtl;
        private ImageView mImageCtl;
        private View mInfoLayoutCtl;
        private TextView mDisplayNameCtl;
        private TextView mDescriptionCtl;
        private TextView mSubscriptionCtl;
        private ImageView mSubscriptionImageCtl;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            mParentCtl = itemLayoutView.findViewById(R.id.story_node_layout_id);
            mNetworkImageCtl = (NetworkImageView) itemLayoutView.findViewById(R.id.networklistimage_id);
            mImageCtl = (ImageView) itemLayoutView.findViewById(R.id.listimage_id);
            mInfoLayoutCtl = itemLayoutView.findViewById(R.id.story_node_description_layout_id);
            mDisplayNameCtl = (TextView) itemLayoutView.findViewById(R.id.displayname_id);
            mDescriptionCtl = (TextView) itemLayoutView.findViewById(R.id.description_id);
            mSubscriptionCtl = (TextView) itemLayoutView.findViewById(R.id.subscription_id);
            mSubscriptionImageCtl = (ImageView) itemLayoutView.findViewById(R.id.subscription_image_id);
        }
    }
}
