/*
 * Shows the locally stored trend messages in a scrolling card list, opens their links or
 * restaurant listings when tapped, and offers settings and a clear-all option through a bottom
 * sheet. setControls loads the rows from JeeOPlusTeamDB on a worker thread and marks them read,
 * then switches from the status text to the RecyclerView on the UI thread and may call doAction.
 * PubSubAdapter picks one of five holder layouts per row from its sub-type and image URL. Images
 * past the first row are decoded off the UI thread by ImageShowAsyncTask, which each holder
 * cancels before it is rebound. mHeadlineDataList is the one list that the loader, adapter, click
 * handling, clear-all and bottom-sheet code all read or replace.
 */
package quarivik.jeeoplus.pubsubtrends;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.BottomSheetAdapter;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.ui.JeeOPlusBottomSheetDialog;
import quarivik.jeeoplus.core.ui.JeeOPlusImageView;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.metrics.JeeOPlusMetricsHelper;
import quarivik.jeeoplus.services.restaurant.RestaurantListActivity;
import quarivik.jeeoplus.settings.SettingsActivity;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/**
 * Full-screen list of trend messages, entered with a slide-in-from-bottom animation and left with
 * a slide animation on back.
 */
public class JeeOPlusTeamActivity extends JeeOPlusActivity {
    /**
     * Holder kinds returned by getItemViewType; onCreateViewHolder treats any value it does not
     * match as VIEWTYPE_TEXT.
     */
    private static final int VIEWTYPE_TEXT = 1;
    private static final int VIEWTYPE_IMAGE = 2;
    private static final int VIEWTYPE_SERVICE = 3;
    private static final int VIEWTYPE_RESTAURANT_COLLECTIONS = 4;
    private static final int VIEWTYPE_RESTAURANT_LISTS = 5;
    /**
     * Ids of the bottom-sheet entries; onBottomSheetItemSelected switches on them through
     * BottomSheetAdapter.BottomSheetItem.mId.
     */
    private static final byte OPTION_SETTING = 0;
    private static final byte OPTION_CLEAR_ALL = 1;
    /**
     * Time of the message that opened this screen, as a decimal string; doAction parses it and
     * compares it with TrendsData.mTime.
     */
    private String mLastMessageDateValue;
    /**
     * When true (and a date value is present), doAction may launch the store page once the list
     * has loaded.
     */
    private boolean mLastMessageDoAction;
    private Toolbar mActionBar;
    private TextView mStatusCtl;
    private RecyclerView mRecyclerView;
    private PubSubAdapter mPubSubAdapter;
    /**
     * Resolved colorPrimary of the default theme, used to tint the location icons of restaurant
     * rows.
     */
    private int mColorFilter;
    /**
     * Replaced as a whole by the loader thread and then read by the adapter by position, so the
     * adapter's count and bindings always follow the list currently assigned here.
     */
    private ArrayList<JeeOPlusTeamDB.TrendsData> mHeadlineDataList = new ArrayList<>();
    /**
     * Shared by the image views of all holders through setBitmapCache, and preloaded with the play
     * overlay in setControls.
     */
    private JeeOPlusBitmapCache mBitmapCache = new JeeOPlusBitmapCache();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        // The theme is applied before super.onCreate and setContentView so the inflated layout and
        // the colorPrimary lookups use it.
        setTheme(JeeOPlusPreferences.getMainScreenTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pubsubjeeoplusteam);
        // Extras are read before setControls starts loading, because the UI-thread callback of
        // that load calls doAction, which depends on both values.
        Intent intent = getIntent();
        if (intent.hasExtra(JeeOPlusConstants.PARAM_DATE_VALUE)) {
            mLastMessageDateValue = intent
                    .getStringExtra(JeeOPlusConstants.PARAM_DATE_VALUE);
        }
        if (intent.hasExtra(JeeOPlusConstants.PARAM_DO_ACTION)) {
            mLastMessageDoAction = intent
                    .getBooleanExtra(JeeOPlusConstants.PARAM_DO_ACTION, false);
        }
        setControls();
        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The outgoing animation is recorded after the base class handles back, and finish closes
        // the screen explicitly.
        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume tell JeeOPlusAnimationState that the app is leaving or returning,
        // separately from the per-screen slide animations.
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every menu request opens the bottom sheet instead; returning false tells Android not to
        // display its own options menu.
        super.onPrepareOptionsMenu(menu);
        showBottomSheetDialog();
        return false;
    }

    /**
     * Sets the controls.
     */
    private void setControls() {
        // Registers the play-over-video drawable in the shared cache under
        // JeeOPlusConstants.IMAGE_PLAY so the image views can draw it from there.
        mBitmapCache.put(getResources(), JeeOPlusConstants.IMAGE_PLAY, R.drawable.action_play_over_video_white);
        mActionBar = findViewById(R.id.common_toolbar_id);
        mActionBar.setContentInsetsAbsolute(0, 0);

        // The shared toolbar layout has a profile image that this screen hides, and its title is
        // set to the localized trend-message string.
        View view = mActionBar.findViewById(R.id.profile_image_id);
        view.setVisibility(View.GONE);
        TextView titleCtl = mActionBar.findViewById(R.id.common_actionbar_title_id);
        titleCtl.setText(JeeOPlusLocaleHelper
                .getLocaleString(getString(R.string.jeeoplus_trend_message), true));
        // The toolbar's own option button opens the same bottom sheet as the menu key.
        view = mActionBar.findViewById(R.id.common_toolbar_option_menu_id);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomSheetDialog();
            }
        });
        // The attribute is resolved against the default theme from preferences, so the tint
        // follows that theme rather than the one set in onCreate.
        mColorFilter = getResources()
                .getColor(JeeOPlusHelper.obtainStyledAttribute(this, JeeOPlusPreferences.getDefaultTheme(),
                        R.attr.colorPrimary));

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Both offset overloads apply the same medium padding on all four sides, so every card
        // gets equal spacing whichever one RecyclerView calls.
        final int decorOffset = getResources().getDimensionPixelSize(R.dimen.medium_padding_size);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
                super.getItemOffsets(outRect, itemPosition, parent);
                outRect.set(decorOffset, decorOffset, decorOffset, decorOffset);
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(decorOffset, decorOffset, decorOffset, decorOffset);
            }
        });
        mStatusCtl = (TextView) findViewById(R.id.status_id);
        // Until the worker thread reports back, only the please-wait status is visible and the
        // list is hidden.
        mStatusCtl.setText(getString(R.string.status_please_wait));
        mRecyclerView.setVisibility(View.GONE);
        mStatusCtl.setVisibility(View.VISIBLE);
        // Database work runs on a plain thread so onCreate is not blocked; view changes are posted
        // back with runOnUiThread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                JeeOPlusTeamDB jeeOPlusTeamDB = new JeeOPlusTeamDB();
                mHeadlineDataList = jeeOPlusTeamDB.getData();
                // Rows are marked read only when there are some, so an empty result touches
                // nothing in the database.
                if (!mHeadlineDataList.isEmpty()) {
                    jeeOPlusTeamDB.markAllMessagesRead();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result shows the no-results text; otherwise the layout manager
                        // and adapter are attached only now, so the adapter is created once the
                        // list already holds its data.
                        if (mHeadlineDataList.isEmpty()) {
                            mStatusCtl.setVisibility(View.VISIBLE);
                            mStatusCtl.setText(JeeOPlusApplication.getInstance().getString(R.string.search_error_no_results));
                            mRecyclerView.setVisibility(View.GONE);
                        } else {
                            mStatusCtl.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mRecyclerView
                                    .setLayoutManager(new LinearLayoutManager(JeeOPlusTeamActivity.this,
                                            LinearLayoutManager.VERTICAL, false));
                            mPubSubAdapter = new PubSubAdapter();
                            mRecyclerView.setAdapter(mPubSubAdapter);
                            mPubSubAdapter.notifyDataSetChanged();
                            mRecyclerView.scrollToPosition(0);
                            // doAction runs only in this non-empty branch, which is why it can
                            // read the last list element without a size check.
                            doAction();
                        }
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Launches the store page for this app when the screen was opened with the do-action flag and
     * the message time matching the last row's mTime, and that row's URL is exactly the market
     * details URL built from getPackageName. Example: date value "1500" and a last row with mTime
     * 1500 and that URL launch the store; any other time or URL does nothing.
     */
    private void doAction() {
        if (mLastMessageDoAction && mLastMessageDateValue != null && !mLastMessageDateValue.isEmpty()) {
            try {
                long lastMessageTime = Long.parseLong(mLastMessageDateValue);
                // The last element, not the first, is taken as the message that triggered the
                // screen.
                JeeOPlusTeamDB.TrendsData headlineData = mHeadlineDataList.get(mHeadlineDataList.size() - 1);
                if (lastMessageTime == headlineData.mTime) {
                    if (headlineData.mUrl != null && !headlineData.mUrl.isEmpty() && headlineData.mUrl.equals("market://details?id=" + getPackageName())) {
                        JeeOPlusHelper.launchPlayStoreWithJeeOPlus(this);
                    }
                }
            } catch (Exception e) {
                // A date string that Long.parseLong rejects, or any other failure here, is only
                // reported and the screen stays as it is.
                CoreApplication.trackException(e);
            }
        }
    }

    /**
     * Implements clear all.
     */
    private void clearDatabase() {
        // Asks for confirmation before deleting every stored trend message; nothing changes unless
        // the user presses OK.
        int iconPadding = getResources().getDimensionPixelSize(R.dimen.small_padding_size);
        final JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(this);
        alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
        alertDialog.setIcon(R.drawable.jeeoplustrends_36, 0, iconPadding, ImageView.ScaleType.FIT_CENTER);
        alertDialog.setMessage(JeeOPlusLocaleHelper
                .getLocaleString(getString(R.string.jeeoplustrends_clearall_message), true));
        alertDialog.setPositiveButton(JeeOPlusLocaleHelper
                        .getLocaleString(JeeOPlusApplication.getInstance().getString(R.string.ok), true),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        JeeOPlusTeamDB jeeOPlusTeamDB = new JeeOPlusTeamDB();
                        boolean status = jeeOPlusTeamDB.purgeAllRecords();
                        // The list and views are cleared only when purgeAllRecords reports
                        // success, so a failed purge leaves the shown rows untouched; the dialog
                        // closes in both cases.
                        if (status) {
                            mHeadlineDataList.clear();
                            mPubSubAdapter.notifyDataSetChanged();
                            mStatusCtl.setVisibility(View.VISIBLE);
                            mStatusCtl.setText(JeeOPlusApplication.getInstance().getString(R.string.search_error_no_results));
                            mRecyclerView.setVisibility(View.GONE);
                        }
                        dialogInterface.dismiss();
                    }
                });
        alertDialog.setNegativeButton(JeeOPlusLocaleHelper
                        .getLocaleString(JeeOPlusApplication.getInstance().getString(R.string.cancel), true),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Binds mHeadlineDataList by position and acts as the one click listener for every clickable
     * view in every row, finding the row again through the holder stored in each view's tag.
     */
    private class PubSubAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Layouts are inflated with a null parent, so the RecyclerView supplies their layout
            // params when the rows are attached.
            LayoutInflater inflater = (LayoutInflater)parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder;
            // Each view type has its own layout; the two restaurant types and VIEWTYPE_SERVICE all
            // produce ServiceViewHolder subclasses, which the binding code relies on.
            if (viewType == VIEWTYPE_RESTAURANT_COLLECTIONS) {
                View itemLayoutView = inflater.inflate(R.layout.pubsub_jeeoplusteam_restaurant_service_collectionitem, null);
                holder = new RestaurantServiceCollectionsViewHolder(itemLayoutView);
            } else if (viewType == VIEWTYPE_RESTAURANT_LISTS) {
                View itemLayoutView = inflater.inflate(R.layout.pubsub_jeeoplusteam_restaurant_service_item, null);
                holder = new RestaurantServiceViewHolder(itemLayoutView);
            } else if (viewType == VIEWTYPE_SERVICE) {
                View itemLayoutView = inflater.inflate(R.layout.pubsub_jeeoplusteam_service_item, null);
                holder = new ServiceViewHolder(itemLayoutView);
            } else if (viewType == VIEWTYPE_IMAGE) {
                View itemLayoutView = inflater.inflate(R.layout.pubsub_jeeoplusteam_image_item, null);
                holder = new ImageViewHolder(itemLayoutView);
            } else {
                View itemLayoutView = inflater.inflate(R.layout.pubsub_jeeoplusteam_text_item, null);
                holder = new TextViewHolder(itemLayoutView);
            }
            return holder;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            JeeOPlusTeamDB.TrendsData headlineData = mHeadlineDataList.get(position);
            // Restaurant holders extend ServiceViewHolder, so they pass this branch first for the
            // shared fields and get their extra fields further down.
            if (viewHolder instanceof ServiceViewHolder) {
                ServiceViewHolder dataViewHolder = (ServiceViewHolder) viewHolder;
                // Sub-type picks the round title icon; 10 to 12 share the restaurant icon with
                // centre-crop, while 20, 30 and 40 centre their icon inside the view, and any
                // other value keeps whatever the holder last showed.
                switch (headlineData.mSubType) {
                    case 1:
                        dataViewHolder.mTitleImageCtl.setImageResource(R.drawable.services_white);
                        break;
                    case 10:
                    case 11:
                    case 12:
                        dataViewHolder.mTitleImageCtl.setImageResource(R.drawable.restaurant_white_36);
                        dataViewHolder.mTitleImageCtl.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    case 20:
                        dataViewHolder.mTitleImageCtl.setImageResource(R.drawable.taxi_white_36);
                        dataViewHolder.mTitleImageCtl.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        break;
                    case 30:
                        dataViewHolder.mTitleImageCtl.setImageResource(R.drawable.shopping_white_36);
                        dataViewHolder.mTitleImageCtl.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        break;
                    case 40:
                        dataViewHolder.mTitleImageCtl.setImageResource(R.drawable.hotelbooking_white_36);
                        dataViewHolder.mTitleImageCtl.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        break;
                    default:
                        break;
                }
                setProperties(dataViewHolder.mTitleImageCtl, viewHolder);
                CoreHelper.setImagesBackgroundColorAndOvalShape(JeeOPlusTeamActivity.this,
                        dataViewHolder.mTitleImageCtl, R.attr.colorPrimary);
                dataViewHolder.mTitleCtl.setText(headlineData.mTitle);
                setProperties(dataViewHolder.mTitleCtl, viewHolder);
                // A recycled holder may still have a load running for its previous row. That load
                // is cancelled first, so the old bitmap does not land in the reused view.
                dataViewHolder.resetImageShowAsyncTask();
                if (headlineData.mImageUrl != null && !headlineData.mImageUrl.isEmpty()) {
                    setProperties(dataViewHolder.mMessageImageCtl, viewHolder);
                    // On KitKat and later, every row but the first reserves the image's size from
                    // getBitmapInfo and decodes in the background; the first row, and any row on
                    // older versions, decodes synchronously here so it appears with the list.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && position != 0) {
                        BitmapFactory.Options options = JeeOPlusHelper.getBitmapInfo(headlineData.mImageUrl);
                        CoreHelper.setSize(dataViewHolder.mMessageImageCtl, options.outWidth, options.outHeight);
                        dataViewHolder.setAsyncTask(headlineData.mImageUrl);
                    } else {
                        // A file that cannot be decoded gives null, and then the image view is
                        // reset in size instead of keeping a previous row's bitmap dimensions.
                        Bitmap bitmap = BitmapFactory.decodeFile(headlineData.mImageUrl);
                        if (bitmap != null) {
                            dataViewHolder.mMessageImageCtl.setBitmapData(bitmap, false, false);
                        } else {
                            CoreHelper.resetSize(dataViewHolder.mMessageImageCtl);
                        }
                    }
                } else {
                    CoreHelper.resetSize(dataViewHolder.mMessageImageCtl);
                }
                // Empty text collapses the message view through resetSize; present text is sized
                // to the full width and its own height.
                if (headlineData.mMessageText != null && !headlineData.mMessageText.isEmpty()) {
                    dataViewHolder.mMessageTextCtl.setText(headlineData.mMessageText);
                    setProperties(dataViewHolder.mMessageTextCtl, viewHolder);
                    CoreHelper.setSize(dataViewHolder.mMessageTextCtl, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    CoreHelper.resetSize(dataViewHolder.mMessageTextCtl);
                }
                // The cast requires every row of sub-type 10, 11 or 12 to be a
                // JeeOPlusTeamDB.RestaurantTrendsData, because getItemViewType maps exactly those
                // sub-types to these holders.
                if (viewHolder instanceof RestaurantServiceCollectionsViewHolder) {
                    JeeOPlusTeamDB.RestaurantTrendsData restaurantTrendsData =
                            (JeeOPlusTeamDB.RestaurantTrendsData) headlineData;
                    RestaurantServiceCollectionsViewHolder restaurantViewHolder =
                            (RestaurantServiceCollectionsViewHolder) viewHolder;
                    restaurantViewHolder.mCategoryPlacesCtl.setText(restaurantTrendsData.mCountPlaces);
                    setProperties(restaurantViewHolder.mCategoryPlacesCtl, viewHolder);
                    restaurantViewHolder.mLocationIconCtl.setColorFilter(mColorFilter);
                    restaurantViewHolder.mLocationLabelCtl.setText(restaurantTrendsData.mLocation);
                    setProperties(restaurantViewHolder.mLocationLabelCtl, viewHolder);
                    // Collection cards darken their message image by multiplying it with mid grey.
                    dataViewHolder.mMessageImageCtl.setColorFilter(Color.rgb(128, 128, 128), PorterDuff.Mode.MULTIPLY);
                } else if (viewHolder instanceof RestaurantServiceViewHolder) {
                    JeeOPlusTeamDB.RestaurantTrendsData restaurantTrendsData =
                            (JeeOPlusTeamDB.RestaurantTrendsData) headlineData;
                    RestaurantServiceViewHolder restaurantViewHolder =
                            (RestaurantServiceViewHolder) viewHolder;
                    restaurantViewHolder.mLocationIconCtl.setColorFilter(mColorFilter);
                    restaurantViewHolder.mLocationLabelCtl.setText(restaurantTrendsData.mLocation);
                    setProperties(restaurantViewHolder.mLocationLabelCtl, viewHolder);
                }
            } else if (viewHolder instanceof ImageViewHolder) {
                ImageViewHolder dataViewHolder = (ImageViewHolder) viewHolder;
                setProperties(dataViewHolder.mMessageImageCtl, viewHolder);
                // Plain image rows assume a non-empty mImageUrl, which getItemViewType guarantees
                // for VIEWTYPE_IMAGE; unlike service rows, nothing is reset when decoding fails.
                dataViewHolder.resetImageShowAsyncTask();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && position != 0) {
                    BitmapFactory.Options options = JeeOPlusHelper.getBitmapInfo(headlineData.mImageUrl);
                    CoreHelper.setSize(dataViewHolder.mMessageImageCtl, options.outWidth, options.outHeight);
                    dataViewHolder.setAsyncTask(headlineData.mImageUrl);
                } else {
                    Bitmap bitmap = BitmapFactory.decodeFile(headlineData.mImageUrl);
                    if (bitmap != null) {
                        dataViewHolder.mMessageImageCtl.setBitmapData(bitmap, false, false);
                    }
                }
            } else if (viewHolder instanceof TextViewHolder) {
                TextViewHolder dataViewHolder = (TextViewHolder) viewHolder;
                dataViewHolder.mMessageTextCtl.setText(headlineData.mMessageText);
                setProperties(dataViewHolder.mMessageTextCtl, viewHolder);
            }
            // The time text, card, frame and time views are bound for every holder type, since all
            // of them come from the shared ViewHolder base.
            viewHolder.mMessageTimeCtl.setText(JeeOPlusHelper.getDifferenceDate(headlineData.mTime));
            setProperties(viewHolder.mLayout, viewHolder);
            setProperties(viewHolder.mFrameLayout, viewHolder);
            setProperties(viewHolder.mMessageTimeCtl, viewHolder);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getItemCount() {
            return mHeadlineDataList.size();
        }

        /**
         * Sub-type wins over content: any positive sub-type gives a service type (10 collections,
         * 11 or 12 lists, others plain service), and only sub-type 0 or below falls back to image
         * or text. Example: sub-type 20 with an image URL still becomes VIEWTYPE_SERVICE.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType;
            JeeOPlusTeamDB.TrendsData headlineData = mHeadlineDataList.get(position);
            if (headlineData.mSubType > 0) {
                switch (headlineData.mSubType) {
                    case 10:
                        viewType = VIEWTYPE_RESTAURANT_COLLECTIONS;
                        break;
                    case 11:
                    case 12:
                        viewType = VIEWTYPE_RESTAURANT_LISTS;
                        break;
                    default:
                        viewType = VIEWTYPE_SERVICE;
                        break;
                }
            }
            else if (headlineData.mImageUrl != null && !headlineData.mImageUrl.isEmpty()) {
                viewType = VIEWTYPE_IMAGE;
            } else {
                viewType = VIEWTYPE_TEXT;
            }
            return viewType;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(View v) {
            // Views bound through setProperties carry their holder as tag; a view without a tag is
            // ignored.
            if (v.getTag() != null) {
                ViewHolder viewHolder = (ViewHolder)v.getTag();
                // The position is looked up from the holder's card view at click time, so it
                // reflects the row's current place rather than the one it was bound at.
                int position = mRecyclerView.getChildPosition(viewHolder.mLayout);
                if (position != RecyclerView.NO_POSITION) {
                    JeeOPlusTeamDB.TrendsData headlineData = mHeadlineDataList.get(position);
                    // The metric is logged for every handled tap, before deciding whether to open
                    // a URL or a restaurant list.
                    JeeOPlusMetricsHelper.logMetrics(headlineData);
                    // A non-empty URL takes priority and is opened with ACTION_VIEW; only rows
                    // without a URL fall through to the sub-type switch.
                    if (headlineData.mUrl != null && !headlineData.mUrl.isEmpty()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(headlineData.mUrl));
                        startActivity(intent);
                    } else {
                        switch (headlineData.mSubType) {
                            case 10:
                            case 11:
                            case 12:
                                showRestaurantList((JeeOPlusTeamDB.RestaurantTrendsData)headlineData);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        /**
         * Every view passed here gets this adapter as listener and the holder as tag, which is how
         * onClick recovers the row from any part of the card.
         */
        private void setProperties(View viewCtl, ViewHolder viewHolder) {
            viewCtl.setOnClickListener(this);
            viewCtl.setTag(viewHolder);
        }
    }

    /**
     * Holder for image-only rows; it keeps the one running ImageShowAsyncTask so that task can be
     * cancelled when the holder is rebound.
     */
    private class ImageViewHolder extends ViewHolder {
        private JeeOPlusImageView mMessageImageCtl;
        private ImageShowAsyncTask mImageShowAsyncTask;

        private ImageViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mMessageImageCtl = (JeeOPlusImageView)itemLayoutView.findViewById(R.id.image_id);
            mMessageImageCtl.setBitmapCache(mBitmapCache);
        }

        /**
         * Starts decoding on the shared thread pool, so several rows can load at once instead of
         * waiting in the serial AsyncTask queue.
         */
        private void setAsyncTask(String url) {
            mImageShowAsyncTask = new ImageShowAsyncTask(url, this);
            mImageShowAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Cancels with interruption and drops the reference; calling it with no task running does
         * nothing.
         */
        private void resetImageShowAsyncTask() {
            if (mImageShowAsyncTask != null) {
                mImageShowAsyncTask.cancel(true);
                mImageShowAsyncTask = null;
            }
        }

    }

    /**
     * Holder for service rows with a round title icon, a title, optional text and optional image;
     * restaurant holders extend it.
     */
    private class ServiceViewHolder extends ViewHolder {
        public ImageView mTitleImageCtl;
        public TextView mTitleCtl;
        public TextView mMessageTextCtl;
        public JeeOPlusImageView mMessageImageCtl;
        private ImageShowAsyncTask mImageShowAsyncTask;

        public ServiceViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mTitleImageCtl = (ImageView)itemLayoutView.findViewById(R.id.service_icon_id);
            mTitleCtl = (TextView)itemLayoutView.findViewById(R.id.service_label_id);
            mMessageTextCtl = (TextView)itemLayoutView.findViewById(R.id.text_id);
            mMessageImageCtl = (JeeOPlusImageView)itemLayoutView.findViewById(R.id.image_id);
            mMessageImageCtl.setBitmapCache(mBitmapCache);
        }

        public void setAsyncTask(String url) {
            mImageShowAsyncTask = new ImageShowAsyncTask(url, this);
            mImageShowAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public void resetImageShowAsyncTask() {
            if (mImageShowAsyncTask != null) {
                mImageShowAsyncTask.cancel(true);
                mImageShowAsyncTask = null;
            }
        }

    }

    /**
     * Adds the location icon and label for restaurant list rows (sub-types 11 and 12).
     */
    private class RestaurantServiceViewHolder extends ServiceViewHolder {
        public ImageView mLocationIconCtl;
        public TextView mLocationLabelCtl;

        public RestaurantServiceViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mLocationIconCtl = (ImageView) itemLayoutView.findViewById(R.id.location_icon_id);
            mLocationLabelCtl = (TextView) itemLayoutView.findViewById(R.id.location_label_id);
        }
    }

    /**
     * Adds the places count plus the location icon and label for restaurant collection rows
     * (sub-type 10).
     */
    private class RestaurantServiceCollectionsViewHolder extends ServiceViewHolder {
        public TextView mCategoryPlacesCtl;
        public ImageView mLocationIconCtl;
        public TextView mLocationLabelCtl;

        public RestaurantServiceCollectionsViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mCategoryPlacesCtl = (TextView) itemLayoutView.findViewById(R.id.categoryplaces_id);
            mLocationIconCtl = (ImageView) itemLayoutView.findViewById(R.id.location_icon_id);
            mLocationLabelCtl = (TextView) itemLayoutView.findViewById(R.id.location_label_id);
        }
    }

    /**
     * Holder for rows with neither a positive sub-type nor an image URL.
     */
    private class TextViewHolder extends ViewHolder {
        public TextView mMessageTextCtl;

        public TextViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mMessageTextCtl = (TextView)itemLayoutView.findViewById(R.id.text_id);
        }
    }

    /**
     * Base holder with the card, frame and time views that every row layout must contain, since
     * onBindViewHolder binds them for all types.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public View mLayout;
        public View mFrameLayout;
        public TextView mMessageTimeCtl;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mLayout = itemLayoutView.findViewById(R.id.cardview_trends_id);
            mFrameLayout = itemLayoutView.findViewById(R.id.pubsub_framelayout_id);
            mMessageTimeCtl = (TextView)itemLayoutView.findViewById(R.id.message_time_id);
        }
    }

    /**
     * Decodes one image file off the UI thread and hands the bitmap to the holder that started it,
     * fading it in.
     */
    private class ImageShowAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private ViewHolder mViewHolder;
        private String mImageUrl;
        private Bitmap mBitmap;

        private ImageShowAsyncTask(String imageUrl, ViewHolder viewHolder) {
            super();
            mImageUrl = imageUrl;
            mViewHolder = viewHolder;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result;
            try {
                // BitmapFactory.decodeFile returns null for unreadable files rather than throwing,
                // so a true result can still carry a null bitmap, which onPostExecute handles by
                // hiding the image view.
                mBitmap = BitmapFactory.decodeFile(mImageUrl);
                result = true;
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // Results are dropped when the task failed or the screen is destroyed or finishing, so
            // no views of a closed activity are updated.
            if (status != null && status && !isUIDestroyed() && !isFinishing()) {
                // The holder's task reference is cleared first, so a later rebind does not try to
                // cancel a task that has already finished.
                if (mViewHolder instanceof ImageViewHolder) {
                    ((ImageViewHolder) mViewHolder).resetImageShowAsyncTask();
                    if (mBitmap != null) {
                        ((ImageViewHolder) mViewHolder).mMessageImageCtl.setBitmapData(mBitmap, false, false);
                        AnimationHelper.startAnimation(((ImageViewHolder) mViewHolder).mMessageImageCtl,
                                JeeOPlusTeamActivity.this, true, AnimationHelper.SLOW_DURATION, R.anim.anim_fade_in, null);
                    } else {
                        ((ImageViewHolder) mViewHolder).mMessageImageCtl.setVisibility(View.GONE);
                    }
                } else if (mViewHolder instanceof ServiceViewHolder) {
                    ((ServiceViewHolder) mViewHolder).resetImageShowAsyncTask();
                    if (mBitmap != null) {
                        ((ServiceViewHolder) mViewHolder).mMessageImageCtl.setBitmapData(mBitmap, false, false);
                        AnimationHelper.startAnimation(((ServiceViewHolder) mViewHolder).mMessageImageCtl,
                                JeeOPlusTeamActivity.this, true, AnimationHelper.SLOW_DURATION, R.anim.anim_fade_in, null);
                    } else {
                        ((ServiceViewHolder) mViewHolder).mMessageImageCtl.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Opens the restaurant list for a collection, category or establishment row, passing region,
     * location and title, plus the data id under the extra key chosen by sub-type.
     */
    private void showRestaurantList(JeeOPlusTeamDB.RestaurantTrendsData headlineData) {
        Intent intent = new Intent(this, RestaurantListActivity.class);
        intent.putExtra(JeeOPlusConstants.INTENT_REGION, getServiceRegion(headlineData.mRegion));
        intent.putExtra(JeeOPlusConstants.PARAM_LOCATION, headlineData.mLocationItemData);
        intent.putExtra(JeeOPlusConstants.INTENT_TITLE, headlineData.mItemTitle);
        // Sub-type 10 sends mDataId as a collection id, 11 as a category id and 12 as an
        // establishment id; any other sub-type sends no id.
        switch (headlineData.mSubType) {
            case 10:
                intent.putExtra(JeeOPlusConstants.PARAM_RESTAURANT_COLLECTIONID, headlineData.mDataId);
                break;
            case 11:
                intent.putExtra(JeeOPlusConstants.PARAM_RESTAURANT_CATEGORYID, headlineData.mDataId);
                break;
            case 12:
                intent.putExtra(JeeOPlusConstants.PARAM_RESTAURANT_ESTABLISHMENTID, headlineData.mDataId);
                break;
            default:
                break;
        }
        startActivity(intent);
    }

    /**
     * Maps the stored trend region to the service region value: 91 gives 1, and every other value
     * gives 2.
     */
    private int getServiceRegion(int trendsRegion) {
        return trendsRegion == 91 ?
                1 : 2;
    }

    /**
     * Settings is always offered; clear-all is added, marked unrecommended, only while the list
     * has rows, so an empty screen never offers it.
     */
    private List<BottomSheetAdapter.BottomSheetItem> createBottomSheetItems() {
        int id;
        String value;
        ArrayList<BottomSheetAdapter.BottomSheetItem> items = new ArrayList<>();
        id = R.drawable.setting_white_24;
        value = getString(R.string.action_settings);
        items.add(new BottomSheetAdapter.BottomSheetItem(id,
                value, OPTION_SETTING, false, BottomSheetAdapter.STATE_DEFAULT));
        if (!mHeadlineDataList.isEmpty()) {
            id = R.drawable.cancel_24;
            value = getString(R.string.action_clearall);
            items.add(new BottomSheetAdapter.BottomSheetItem(id,
                    value, OPTION_CLEAR_ALL, false, BottomSheetAdapter.STATE_UNRECOMMENDED));
        }
        return items;
    }

    /**
     * The item list is rebuilt on each call, so the clear-all entry follows the current state of
     * mHeadlineDataList.
     */
    private void showBottomSheetDialog() {
        JeeOPlusBottomSheetDialog bottomSheetDialog = new JeeOPlusBottomSheetDialog(this);
        bottomSheetDialog.create(this, createBottomSheetItems(),
                new JeeOPlusBottomSheetDialog.OnClickListener() {
                    @Override
                    public void onBottomSheetItemClick(BottomSheetAdapter.BottomSheetItem item) {
                        onBottomSheetItemSelected(item);
                    }

                    @Override
                    public void onBottomSheetCancel() {

                    }
                });
    }

    /**
     * Dispatches on the id given to each item in createBottomSheetItems: settings opens
     * SettingsActivity for a result, and clear-all goes through the confirmation dialog.
     */
    private void onBottomSheetItemSelected(BottomSheetAdapter.BottomSheetItem item) {
        Intent intent;
        switch (item.mId) {
            case OPTION_SETTING:
                intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, JeeOPlusConstants.RESULT_CODE_SETTINGS);
                break;
            case OPTION_CLEAR_ALL:
                clearDatabase();
                break;
            default:
                break;
        }
    }
}
