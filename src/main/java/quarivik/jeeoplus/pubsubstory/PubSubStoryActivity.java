/*
 * Shows the stories stored for one pub/sub node and keeps that list in step with new arrivals,
 * user actions and results from the screens it opens. The node name and display name come from the
 * launching intent, or from the saved bundle after recreation, and they key every PubSubStory,
 * PubSubStoryDB and metadata lookup. setControls builds the toolbar, the pull-to-refresh control
 * and a RecyclerView whose StoryAdapter reads straight from the node's database, then marks the UI
 * as ready. Toolbar buttons, bottom-sheet choices and pull-to-refresh go through the inherited
 * permission wrapper, which calls back into onPermissionStorageState to clear, subscribe or
 * refresh. Subscribe and refresh run on worker threads and post back to the UI thread only while
 * the activity is not destroyed.
 */
package quarivik.jeeoplus.pubsubstory;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
import quarivik.jeeoplus.core.ui.BottomSheetAdapter;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.ui.JeeOPlusBottomSheetDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
import quarivik.jeeoplus.mainscreen.ChatFragment;
import quarivik.jeeoplus.media.CommonVideoPlayer;
import quarivik.jeeoplus.media.OnVideoPlayListener;
import quarivik.jeeoplus.settings.SettingsActivity;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/**
 * Screen for one node's stories that also receives video play and toggle callbacks from adapter
 * rows, the storage-permission outcome and clicks on its toolbar buttons.
 */
public class PubSubStoryActivity extends JeeOPlusPermissionActivity
        implements OnVideoPlayListener,
        PermissionStorageState,
        View.OnClickListener
{
    static final byte REQUEST_FROM_ADAPTER = 0;
    static final byte REQUEST_FROM_ACTIVITY = 1;

    /**
     * Ids carried in BottomSheetItem.mId and dispatched by onBottomSheetItemSelected. Passed as
     * the request code, OPTION_INVALID selects the per-story menu in createBottomSheetItems and
     * any other value selects the screen menu.
     */
    private static final byte OPTION_INVALID = 0;
    private static final byte OPTION_SETTING = 1;
    private static final byte OPTION_CLEAR_ALL = 2;
    private static final byte OPTION_SUBSCRIBE = 3;
    private static final byte OPTION_DELETE = 4;
    private static final byte OPTION_COPY = 5;
    private static final byte OPTION_FORWARD = 6;

    /**
     * Set once in onCreate and read later by worker threads and UI-thread runnables to look up the
     * node's PubSubStory and metadata.
     */
    private String mNodeName;
    private String mDisplayName;

    /**
     * These stay 0 when no metadata exists for the node. They are saved and restored so a
     * recreated screen reports the same metrics without another metadata lookup.
     */
    private int mMetricDetailDurationId;
    private int mMetricDetailPeakDurationId;
    private int mMetricOpenActivityId;

    private Toolbar mActionBar;
    private View mParentView;
    private SwipeRefreshLayout mSwipeRefreshCtl;
    private RecyclerView mRecyclerView;
    private StoryAdapter mStoryAdapter;
    private TextView mStatusCtl;

    /**
     * Mirrors whether the node is in the mute user list. It is read from that list in setControls
     * and flipped by the mute button.
     */
    private boolean mIsMuteSelected;

    /**
     * One player shared by every row through onPlayVideo and onToggleVideo. It is stopped on
     * pause, when a recycled view is bound or its video scrolls out of view, and it is stopped and
     * released on back and on destroy.
     */
    private CommonVideoPlayer mCommonVideoPlayer = new CommonVideoPlayer();
    /**
     * Handed to the adapter and seeded in setControls with the profile image and the play overlay
     * drawable.
     */
    private JeeOPlusBitmapCache mBitmapCache = new JeeOPlusBitmapCache();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        CoreApplication.trackBreadcrumb(this.getClass().getSimpleName());

        // After recreation the fields come from the bundle and the metadata is not read again. On
        // a first launch they come from the intent extras.
        if (savedInstanceState != null) {
            this.restoreState(savedInstanceState);
        } else {
            Intent intent = this.getIntent();

            this.mNodeName = intent.getStringExtra(JeeOPlusConstants.INTENT_NODE_NAME);
            this.mDisplayName = intent.getStringExtra(JeeOPlusConstants.PARAM_DISPLAYNAME);

            // Metadata may be missing. The three metric ids then keep their default of 0.
            PubSubStoryDB.PubSubStoryMetadata storyMetadata =
                    PubSubStoryHelper.getStoryMetadata(this.mNodeName);
            if (storyMetadata != null) {
                this.mMetricDetailDurationId = storyMetadata.mMetricDetailDurationId;
                this.mMetricDetailPeakDurationId = storyMetadata.mMetricDetailPeakDurationId;
                this.mMetricOpenActivityId = storyMetadata.mMetricOpenActivityId;
            }
        }

        // Runs on every onCreate, so a recreated screen logs the open metric again.
        CoreHelper.logMetrics(this.mMetricOpenActivityId, 0);

        // The theme has to be applied before super.onCreate and setContentView, because views
        // inflated earlier would not pick it up.
        int themeId = JeeOPlusPreferences.getMainScreenTheme();
        this.setTheme(themeId);
        super.onCreate(savedInstanceState,
                null,
                this.getClass().getSimpleName(),
                this.mMetricDetailDurationId,
                this.mMetricDetailPeakDurationId);
        this.setContentView(R.layout.activity_pubsubstory);

        // This registers the screen so incoming stories can reach pubsubUpdateStory and
        // updateUIData. onBackPressed and onDestroy clear it again.
        PubSubStory.setStoryActivity(this);

        // After recreation the controls are built by the runnable passed to loginAndRestoreUI
        // rather than straight away. Until that runs, mIsUIInitialized stays false and activity
        // results are ignored.
        if (savedInstanceState != null) {
            this.restoreUIState();
        } else {
            this.setControls();
        }

        JeeOPlusAnimationState animationState = JeeOPlusAnimationState.getInstance();
        animationState.setIncoming(this, R.anim.anim_slide_in_bottom);
    }

    @Override
    public void onBackPressed()
    {
        // The player is stopped and released before the node is unregistered, so no video keeps
        // playing once the screen is leaving.
        this.mCommonVideoPlayer.stop();
        this.mCommonVideoPlayer.release();

        PubSubStory.setStoryActivity(null);

        // The database and unread-counter writes run off the UI thread. They mark every stored
        // story read and reset the unread counts in the chat-list store's memory and database, and
        // in the chat fragment when one exists.
        Thread thread = new Thread()
        {
            @Override
            public void run() {
                PubSubStory pubSubStory = PubSubStory.get(mNodeName);
                PubSubStoryDB storyDB = pubSubStory.getPubSubStoryDB();
                storyDB.markAllMessagesRead();

                ChatFragment chatFragment =
                        JeeOPlusConnection.getInstance().getJeeOPlusMessageListener().getChatFragment();
                JeeOPlusChatListStore chatListStore = JeeOPlusChatListStore.getInstance();
                chatListStore.resetUnreadChatInfoMessages(mNodeName);
                chatListStore.resetUnreadChatInfoMessagesInDB(mNodeName);
                if (chatFragment != null) {
                    chatFragment.resetUnreadChatInfoMessages(mNodeName);
                }
            }
        };
        thread.start();

        this.finish();
        super.onBackPressed();

        JeeOPlusAnimationState animationState = JeeOPlusAnimationState.getInstance();
        animationState.setOutgoing(this, R.anim.anim_slide_in_top);
    }

    @Override
    public void onDestroy()
    {
        this.mCommonVideoPlayer.stop();
        this.mCommonVideoPlayer.release();

        // Passes this instance rather than null, unlike onBackPressed, when clearing the
        // registration.
        PubSubStory.resetStoryActivity(this);

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        JeeOPlusAnimationState animationState = JeeOPlusAnimationState.getInstance();
        animationState.setAppOutgoing(this);

        // Pausing only stops playback. The player is not released here, so it can be used again
        // after onResume.
        if (this.mCommonVideoPlayer.isPlaying()) {
            this.mCommonVideoPlayer.stop();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        JeeOPlusAnimationState animationState = JeeOPlusAnimationState.getInstance();
        animationState.setAppIncoming(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Writes this screen's keys into the bundle before the base class saves its own state.
        this.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Instead of a system menu, this opens the screen-level bottom sheet. Position -2 marks
        // "no row", and returning false keeps the framework from showing a menu.
        byte dialogRequestCode = PubSubStoryActivity.OPTION_SETTING;
        this.showBottomSheetDialog(-2, dialogRequestCode, 0);
        return false;
    }

    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();
        // The menu button opens the same screen sheet as onPrepareOptionsMenu. The mute button
        // flips the flag, writes it to the mute list, then redraws the icon from the new value.
        switch (viewId) {
            case R.id.common_toolbar_option_menu_id:
                byte dialogRequestCode = PubSubStoryActivity.OPTION_SETTING;
                this.showBottomSheetDialog(-2, dialogRequestCode, 0);
                break;
            case R.id.chat_mute_action_id:
                this.mIsMuteSelected = !this.mIsMuteSelected;
                JeeOPlusHelper.resetMuteUserList(this.mNodeName, this.mIsMuteSelected);
                this.setMuteSelection();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // mIsUIInitialized is an inherited flag set at the end of setControls. Results that arrive
        // before the restored UI is built are dropped.
        if (!this.mIsUIInitialized) {
            // UI has not been initialized yet.
            return;
        }

        switch (requestCode) {
            // After a post, the count is read again from the database. The list is shown only when
            // it is not empty, the adapter is refreshed to that count, and the view returns to the
            // first position.
            case JeeOPlusConstants.RESULT_STORY_POST:
                if (this.mStoryAdapter != null) {
                    PubSubStory pubSubStory = PubSubStory.get(this.mNodeName);
                    PubSubStoryDB storyDB = pubSubStory.getPubSubStoryDB();
                    int dataCount = storyDB.getMessageCount();
                    if (dataCount > 0) {
                        if (this.mRecyclerView.getVisibility() != View.VISIBLE) {
                            this.mRecyclerView.setVisibility(View.VISIBLE);
                            this.mStatusCtl.setVisibility(View.GONE);
                        }
                        this.mStoryAdapter.refresh(dataCount);
                        this.mRecyclerView.scrollToPosition(0);
                    }
                }
                break;
            case JeeOPlusConstants.RESULT_CODE_SETTINGS:
                // Only the changed flag is reset here. Nothing on this screen is rebuilt for new
                // settings.
                if (JeeOPlusPreferences.isChanged()) {
                    JeeOPlusPreferences.setChanged(false);
                }
                break;

            case JeeOPlusConstants.RESULT_INTERAPP_ACTION:
                if ((resultCode == Activity.RESULT_OK) &&
                        (this.mStoryAdapter != null)) {
                    this.mStoryAdapter.updateShareCount();
                }
                break;

            // The detail screen returns a map with Long keys and Integer values. An empty map is
            // skipped, and the result is ignored unless it is RESULT_OK and carries the extra.
            case JeeOPlusConstants.RESULT_STORY_DETAIL_ACTIVITY:
                if ((resultCode == Activity.RESULT_OK) &&
                        (this.mStoryAdapter != null) &&
                        returnedIntent.hasExtra(JeeOPlusConstants.INTENT_STORY_COUNT_STATE)) {
                    HashMap<Long, Integer> updatedShareCountList =
                            (HashMap<Long, Integer>) returnedIntent.getSerializableExtra(JeeOPlusConstants.INTENT_STORY_COUNT_STATE);
                    if (!updatedShareCountList.isEmpty()) {
                        this.mStoryAdapter.updateShareCount(updatedShareCountList);
                    }
                }
                break;
        }
    }

    @Override
    public void onViewRecycled()
    {
        // Fires when the adapter reports a recycled view. A bound player is stopped so its video
        // does not keep playing into a row that is being reused.
        if (this.mCommonVideoPlayer.isBound()) {
            this.mCommonVideoPlayer.stop();
        }
    }

    @Override
    public void onPlayVideo(String videoFileName,
                            ImageView videoPlayCtl,
                            TextureView videoCtl,
                            ProgressBar videoProgressCtl)
    {
        this.mCommonVideoPlayer.play(videoFileName, videoPlayCtl, videoCtl, videoProgressCtl);
    }

    @Override
    public void onToggleVideo(String videoFileName)
    {
        this.mCommonVideoPlayer.toggle(videoFileName);
    }

    /**** Implementation of PermissionStorageState ****/
    @Override
    public void onPermissionStorageState(byte actionId)
    {
        // Called after the storage permission has been settled for an action started through
        // doActionWithPermission. The three known actions are dispatched; any other id only
        // redraws the list.
        if (actionId == PermissionHelper.ACTION_CLEAR) {
            this.clearDatabase();
        } else if (actionId == PermissionHelper.ACTION_SUBSCRIBE) {
            this.doSubscription();
        } else if (actionId == PermissionHelper.ACTION_REFRESH) {
            this.doRefresh();
        } else {
            this.mStoryAdapter.notifyDataSetChanged();
        }
    }

    public String getNodeName()
    {
        return this.mNodeName;
    }

    /** Adds a newly received story to the list. **/
    public void pubsubUpdateStory(final PubSubStoryDB.StoryData storyData)
    {
        // Callers may be on another thread, so the work is posted to the UI thread. The count
        // comes from the database. A count of 0, or an adapter not yet built, leaves the screen as
        // it is. Otherwise the count is set before the story is added so the adapter's size
        // matches the new data.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                PubSubStory pubSubStory = PubSubStory.get(mNodeName);
                PubSubStoryDB storyDB = pubSubStory.getPubSubStoryDB();
                int messageCount = storyDB.getMessageCount();

                if (messageCount != 0) {
                    if (mStoryAdapter != null) {
                        mStoryAdapter.setDataCount(messageCount);

                        if (mRecyclerView.getVisibility() != View.VISIBLE) {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mStatusCtl.setVisibility(View.GONE);
                        }
                        mStoryAdapter.add(storyData);
                        mStoryAdapter.notifyDataSetChanged();
                        mRecyclerView.scrollToPosition(0);
                    }
                }
            }
        });
    }

    public void updateUIData(final long messageId)
    {
        // The adapter returns the position of the updated message. The list is fully redrawn and
        // scrolled to that position. Nothing happens before setControls has created the adapter.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mStoryAdapter != null) {
                    int position = mStoryAdapter.updateUIData(messageId);
                    mStoryAdapter.notifyDataSetChanged();
                    mRecyclerView.scrollToPosition(position);
                }
            }
        });
    }

    /**
     * Returns true only when write storage is already granted. Otherwise it starts a permission
     * request and returns false, so the caller's action is not carried out now.
     */
    boolean isPermissionGranted()
    {
        boolean permissionGranted = false;

        if (super.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionGranted = true;
        } else {
            super.requestPermission(PermissionHelper.PERMISSION_RESULT_STORAGE);
        }

        return permissionGranted;
    }

    /**
     * Builds the whole UI for the node and is reached once per onCreate, either directly or
     * through restoreUIState. The last step sets mIsUIInitialized, which onActivityResult checks.
     */
    private void setControls()
    {
        PubSubStoryDB.PubSubStoryMetadata storyMetadata = PubSubStoryHelper.getStoryMetadata(this.mNodeName);
        // The bitmap cache is seeded before the adapter that shares it is created.
        JeeOPlusHelper.addProfileImage(this, this.mBitmapCache);
        this.mBitmapCache.put(this.getResources(),
                JeeOPlusConstants.IMAGE_PLAY,
                R.drawable.action_play_over_video_white);

        this.mParentView = findViewById(R.id.pubsub_jeeoplusteam_layout_id);
        this.mActionBar = (Toolbar) findViewById(R.id.common_toolbar_id);
        this.mActionBar.setContentInsetsAbsolute(0, 0);
        ImageView imageCtl = this.mActionBar.findViewById(R.id.profile_image_id);
        // With a stored image, the toolbar shows it rounded and cropped. Otherwise it shows a
        // padded story icon on an oval whose colour is derived from the display name.
        if ((storyMetadata != null) && (storyMetadata.mImage != null)) {
            imageCtl.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageCtl.setImageDrawable(CoreHelper.getProfileImageControlRounded(this, storyMetadata.mImage, true));
        } else {
            int padding = this.getResources().getDimensionPixelSize(R.dimen.large_padding_size);
            imageCtl.setPadding(padding, padding, padding, padding);
            int imageColor = CoreHelper.getProfileImageColor(this.mDisplayName);
            CoreHelper.setImagesBackgroundColorAndOvalShape(imageCtl, imageColor, imageColor);
            imageCtl.setImageResource(R.drawable.service_story_white_36);
        }

        TextView titleCtl = this.mActionBar.findViewById(R.id.common_actionbar_title_id);
        // When metadata exists, the title is localised with the story's own language; otherwise
        // the default locale lookup is used.
        if (storyMetadata != null) {
            titleCtl.setText(JeeOPlusLocaleHelper.getLocaleString(storyMetadata.mLanguage, this.mDisplayName, true));
        } else {
            titleCtl.setText(JeeOPlusLocaleHelper.getLocaleString(this.mDisplayName, true));
        }

        View view = this.mActionBar.findViewById(R.id.common_toolbar_option_menu_id);
        view.setOnClickListener(this);

        view = this.mActionBar.findViewById(R.id.chat_mute_action_id);
        // The mute button is hidden unless made visible here, and its icon starts from the current
        // mute-list state.
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(this);

        this.mIsMuteSelected = JeeOPlusHelper.isInMuteUserList(this.mNodeName);
        this.setMuteSelection();

        this.mSwipeRefreshCtl = findViewById(R.id.swiperefresh_id);
        // Only dark themes replace the spinner background colour. Both themes set the spinner
        // colours to the theme primary and red.
        if (JeeOPlusPreferences.isDarkTheme()) {
            int color = JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorThemeStart);
            this.mSwipeRefreshCtl.setProgressBackgroundColorSchemeResource(color);
        }
        int color = JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorPrimary);
        this.mSwipeRefreshCtl.setColorSchemeResources(color, R.color.color_red_800);
        // Pull-to-refresh goes through the permission wrapper and ends in doRefresh by way of
        // onPermissionStorageState.
        this.mSwipeRefreshCtl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                PubSubStoryActivity.super.doActionWithPermission(PermissionHelper.PERMISSION_RESULT_STORAGE, PermissionHelper.ACTION_REFRESH);
            }
        });

        this.mStatusCtl = findViewById(R.id.status_id);
        this.mRecyclerView = findViewById(R.id.recyclerView);
        ImageView fabCtl = findViewById(R.id.floating_button_id);
        // The post button appears, animated, only when metadata exists and allows posting.
        // Otherwise it stays gone.
        if ((storyMetadata != null) && storyMetadata.mIsOpenToPost) {
            fabCtl.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    openPostStoryActivity();
                }
            });
            fabCtl.setVisibility(View.VISIBLE);
            AnimationHelper.startCenterAnimation(fabCtl, this, true, null);
        } else {
            fabCtl.setVisibility(View.GONE);
        }

        int messageCount = PubSubStory.get(this.mNodeName).getPubSubStoryDB().getMessageCount();
        // With no stored stories, the status text replaces the list. Later additions switch the
        // two back.
        if (messageCount == 0) {
            this.mStatusCtl.setVisibility(View.VISIBLE);
            this.mRecyclerView.setVisibility(View.GONE);
            this.mStatusCtl.setText(JeeOPlusApplication.getInstance().getString(R.string.stories_not_found));
        } else {
            this.mStatusCtl.setVisibility(View.GONE);
            this.mRecyclerView.setVisibility(View.VISIBLE);
        }

        // Both getItemOffsets overloads set the same padding on all four sides, so every row gets
        // identical spacing whichever one the RecyclerView calls.
        int itemMaxDecoration = this.getResources().getDimensionPixelSize(R.dimen.medium_padding_size);
        this.mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect,
                                       int itemPosition,
                                       RecyclerView parent) {
                super.getItemOffsets(outRect, itemPosition, parent);
                outRect.set(itemMaxDecoration,
                        itemMaxDecoration,
                        itemMaxDecoration,
                        itemMaxDecoration);
            }

            @Override
            public void getItemOffsets(Rect outRect,
                                       View view,
                                       RecyclerView parent,
                                       RecyclerView.State state) {
                outRect.set(itemMaxDecoration,
                        itemMaxDecoration,
                        itemMaxDecoration,
                        itemMaxDecoration);
            }
        });
        // The adapter reads rows from the node's database. Its data count is set before it is
        // attached so the first layout has the right size.
        this.mStoryAdapter = new StoryAdapter(this, this.mRecyclerView, this.mBitmapCache, PubSubStory.get(this.mNodeName).getPubSubStoryDB(), this.mNodeName);
        this.mStoryAdapter.setDataCount(messageCount);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,
                false);
        linearLayoutManager.setStackFromEnd(false);
        this.mRecyclerView.setLayoutManager(linearLayoutManager);

        // The adapter receives view-recycled events and is the source of the onViewRecycled calls
        // above.
        this.mRecyclerView.setRecyclerListener(this.mStoryAdapter);
        this.mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // The visible area is the parent view's rectangle in window coordinates. For
                // example, a parent at (0, 200) measuring 1080 by 1600 gives the bounds 0, 200,
                // 1080, 1800. A bound video outside that area is stopped.
                if (mCommonVideoPlayer.isBound()) {
                    boolean isVideoInView;
                    int[] videoPlayCoordinates = new int[2];
                    mParentView.getLocationInWindow(videoPlayCoordinates);
                    int viewWidth = mParentView.getMeasuredWidth();
                    int viewHeight = mParentView.getMeasuredHeight();
                    isVideoInView = mCommonVideoPlayer.isVideoInView(videoPlayCoordinates[0],
                            videoPlayCoordinates[1],
                            videoPlayCoordinates[0] + viewWidth,
                            videoPlayCoordinates[1] + viewHeight);
                    if (!isVideoInView) {
                        mCommonVideoPlayer.stop();
                    }
                }

                if (mStoryAdapter != null) {
                    // The new-item animation is on only while scrolling down (dy > 0) and off for
                    // upward or zero scrolls.
                    mStoryAdapter.enableNewItemAnimation(dy > 0);
                }
            }
        });
        this.mRecyclerView.setAdapter(this.mStoryAdapter);
        this.mStoryAdapter.notifyDataSetChanged();
        this.mRecyclerView.scrollToPosition(0);

        this.mIsUIInitialized = true;
    }

    /**
     * Clears all stories after confirmation. It does nothing when metadata is missing or the list
     * is empty. The "#" in the message is replaced with the display name. The adapter and views
     * are cleared only when the purge reports success; otherwise the list stays as it was.
     */
    private void clearDatabase()
    {
        PubSubStoryDB.PubSubStoryMetadata storyMetadata = PubSubStoryHelper.getStoryMetadata(this.mNodeName);
        if (storyMetadata != null) {
            if (this.mStoryAdapter.getItemCount() == 0) {
                // Don't do anything.
                return;
            }
            String message = JeeOPlusApplication.getInstance().getString(R.string.pubsubstory_clearall_message);
            message = message.replace("#", this.mDisplayName);
            JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(this);
            alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
            if (storyMetadata.mImage != null) {
                alertDialog.setIcon(CoreHelper.getProfileImageControlRounded(this, storyMetadata.mImage, true),
                        0, 0, ImageView.ScaleType.FIT_CENTER);
            } else {
                int padding = this.getResources().getDimensionPixelSize(R.dimen.small_padding_size);
                alertDialog.setIcon(R.drawable.service_story_white_36, 0, padding, ImageView.ScaleType.FIT_CENTER);
            }
            alertDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(message, true));
            alertDialog.setPositiveButton(JeeOPlusLocaleHelper.getLocaleString(JeeOPlusApplication.getInstance().getString(R.string.ok), true),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            PubSubStory pubSubStory = PubSubStory.get(mNodeName);
                            PubSubStoryDB storyDB = pubSubStory.getPubSubStoryDB();
                            boolean status = storyDB.purgeAllRecords();
                            if (status) {
                                mStoryAdapter.clear();
                                mStoryAdapter.notifyDataSetChanged();
                                mStatusCtl.setVisibility(View.VISIBLE);
                                mStatusCtl.setText(JeeOPlusApplication.getInstance().getString(R.string.stories_not_found));
                                mRecyclerView.setVisibility(View.GONE);
                            }
                            dialogInterface.dismiss();
                        }
                    });
            alertDialog.setNegativeButton(JeeOPlusLocaleHelper.getLocaleString(JeeOPlusApplication.getInstance().getString(R.string.cancel), true),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            dialogInterface.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * Builds one of two menus. The per-story menu, chosen by OPTION_INVALID, always has Delete,
     * adds Copy when the row has text, and adds Forward for advertisement rows. For example,
     * position 3 with empty text and a non-advertisement type yields Delete only. Position -2
     * skips the row lookup and counts as valid. The screen menu always has Settings, adds
     * Subscribe when metadata shows the node unsubscribed, and adds Clear all when the list has
     * items.
     */
    private List<BottomSheetAdapter.BottomSheetItem> createBottomSheetItems(byte requestCode,
                                                                            int chatType,
                                                                            int position)
    {
        ArrayList<BottomSheetAdapter.BottomSheetItem> items = new ArrayList<>();

        if (requestCode == PubSubStoryActivity.OPTION_INVALID) {
            boolean isValidContent = true;
            if (position != -2) {
                PubSubStoryDB.StoryData storyData = (PubSubStoryDB.StoryData) this.mStoryAdapter.getItem(position);
                if ((storyData == null) ||
                        (storyData.mMessageText == null) ||
                        (storyData.mMessageText.isEmpty())) {
                    isValidContent = false;
                }
            }

            if (isValidContent) {
                items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.content_copy_grey_24,
                        this.getString(R.string.message_copy),
                        PubSubStoryActivity.OPTION_COPY,
                        false,
                        BottomSheetAdapter.STATE_DEFAULT));
            }
            if (chatType == JeeOPlusStory.HeadlineData.Type.Advertisement_VALUE) {
                items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.forward_24,
                        this.getString(R.string.message_forward),
                        PubSubStoryActivity.OPTION_FORWARD,
                        false,
                        BottomSheetAdapter.STATE_DEFAULT));
            }
            items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.delete_white_24,
                    this.getString(R.string.delete),
                    PubSubStoryActivity.OPTION_DELETE,
                    false,
                    BottomSheetAdapter.STATE_UNRECOMMENDED));
        } else {
            PubSubStoryDB.PubSubStoryMetadata storyMetadata;

            storyMetadata = PubSubStoryHelper.getStoryMetadata(this.mNodeName);
            if ((storyMetadata != null) && !storyMetadata.mIsSubscribed) {
                String message = JeeOPlusApplication.getInstance().getString(R.string.start_receiving_from);
                message = message.replace("#", this.mDisplayName);
                items.add(new BottomSheetAdapter.BottomSheetItem(
                        R.drawable.action_add_white_36,
                        message,
                        PubSubStoryActivity.OPTION_SUBSCRIBE,
                        false,
                        BottomSheetAdapter.STATE_RECOMMENDED));
            }
            items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.setting_white_24,
                    this.getString(R.string.action_settings),
                    PubSubStoryActivity.OPTION_SETTING,
                    false,
                    BottomSheetAdapter.STATE_DEFAULT));

            if ((this.mStoryAdapter != null) &&
                    (this.mStoryAdapter.getItemCount() > 0)) {
                items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.cancel_24,
                        this.getString(R.string.action_clearall),
                        PubSubStoryActivity.OPTION_CLEAR_ALL,
                        false,
                        BottomSheetAdapter.STATE_UNRECOMMENDED));
            }
        }

        return items;
    }

    /**
     * The position and request code are captured by the listener, so the selected item's id is
     * dispatched against the same row the menu was opened for. Cancelling does nothing.
     */
    void showBottomSheetDialog(final int position, final byte requestCode, final int chatType)
    {
        JeeOPlusBottomSheetDialog dialog = new JeeOPlusBottomSheetDialog(this);
        List<BottomSheetAdapter.BottomSheetItem> items = this.createBottomSheetItems(
                requestCode, chatType, position);
        dialog.create(this, items, new JeeOPlusBottomSheetDialog.OnClickListener()
        {
            @Override
            public void onBottomSheetItemClick(BottomSheetAdapter.BottomSheetItem item)
            {
                onBottomSheetItemSelected(item.mId, position);
            }

            @Override
            public void onBottomSheetCancel()
            {
            }
        });
    }

    private void onBottomSheetItemSelected(byte id, int position)
    {
        switch (id) {
            // Subscribe and Clear all go through the permission wrapper. Delete and Forward check
            // the permission directly and do nothing on this tap if it is missing. Copy needs no
            // permission.
            case PubSubStoryActivity.OPTION_SETTING:
                Intent intent = new Intent(this, SettingsActivity.class);
                this.startActivityForResult(intent, JeeOPlusConstants.RESULT_CODE_SETTINGS);
                break;
            case PubSubStoryActivity.OPTION_SUBSCRIBE:
                super.doActionWithPermission(PermissionHelper.PERMISSION_RESULT_STORAGE, PermissionHelper.ACTION_SUBSCRIBE);
                break;
            case PubSubStoryActivity.OPTION_CLEAR_ALL:
                super.doActionWithPermission(PermissionHelper.PERMISSION_RESULT_STORAGE, PermissionHelper.ACTION_CLEAR);
                break;
            case PubSubStoryActivity.OPTION_COPY:
                PubSubStoryDB.StoryData storyData = (PubSubStoryDB.StoryData) this.mStoryAdapter.getItem(position);
                PubSubStoryHelper.copyMessageText(this, storyData);
                break;
            // The row is removed from the adapter only after the database delete succeeds. When
            // that empties the list, the status text replaces it.
            case PubSubStoryActivity.OPTION_DELETE:
                if (this.isPermissionGranted()) {
                    storyData = (PubSubStoryDB.StoryData) this.mStoryAdapter.getItem(position);
                    if (storyData != null) {
                        PubSubStory pubSubStory = PubSubStory.get(this.mNodeName);
                        PubSubStoryDB storyDB = pubSubStory.getPubSubStoryDB();
                        boolean isSuccess = storyDB.deleteMessage(storyData);
                        if (isSuccess) {
                            this.removeMessage(position);
                            if (this.mStoryAdapter.getItemCount() == 0) {
                                this.mStatusCtl.setVisibility(View.VISIBLE);
                                this.mRecyclerView.setVisibility(View.GONE);
                                this.mStatusCtl.setText(
                                        JeeOPlusApplication.getInstance().getString(
                                                R.string.stories_not_found));
                            }
                        }
                    }
                }
                break;
            case PubSubStoryActivity.OPTION_FORWARD:
                if (this.isPermissionGranted()) {
                    PubSubStoryHelper.forwardContent(this, this.mNodeName, position);
                }
                break;
        }
    }

    private void removeMessage(int position)
    {
        this.mStoryAdapter.remove(position);
        this.mStoryAdapter.notifyDataSetChanged();
    }

    /**
     * Subscribes on a worker thread. On success it logs the subscribe metric and stores the
     * metadata with mIsSubscribed set, which drops Subscribe from later screen menus. A success or
     * failure snackbar is posted only while the activity is not destroyed.
     */
    private void doSubscription()
    {
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                PubSubStory pubSubStory = PubSubStory.get(mNodeName);
                final boolean status = pubSubStory.subscribe(false);
                if (status) {
                    PubSubStoryDB.PubSubStoryMetadata storyMetadata = PubSubStoryHelper.getStoryMetadata(mNodeName);

                    if (storyMetadata != null) {
                        CoreHelper.logMetrics(storyMetadata.mMetricSubscribeId, 0);

                        // update subscribe status in db
                        storyMetadata.mIsSubscribed = true;
                        PubSubStoryDB storyDB = pubSubStory.getPubSubStoryDB();
                        storyDB.storeMetadata(storyMetadata);
                    }
                }
                if (!mIsDestroyed) {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {
                            if (status) {
                                PubSubStoryDB.PubSubStoryMetadata storyMetadata;
                                storyMetadata = PubSubStoryHelper.getStoryMetadata(mNodeName);
                                if (storyMetadata != null) {
                                    String message = JeeOPlusApplication.getInstance().getString(R.string.successfully_subscribe_message);
                                    message = message.replace("#", mDisplayName);
                                    JeeOPlusHelper.showSnackbar(PubSubStoryActivity.this, R.id.pubsub_jeeoplusteam_layout_id, message);
                                }
                            } else {
                                JeeOPlusHelper.showSnackbar(PubSubStoryActivity.this, R.id.pubsub_jeeoplusteam_layout_id, R.string.story_error_failed_to_subscribe);
                            }
                        }
                    });
                }
            }
        };
        thread.start();
    }

    private void doRefresh()
    {
        // The spinner is turned on here and turned off after the subscribe call returns, whatever
        // its result, unless the activity was destroyed in the meantime.
        this.mSwipeRefreshCtl.setRefreshing(true);
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                PubSubStory pubSubStory = PubSubStory.get(mNodeName);
                pubSubStory.subscribe(false);
                if (!mIsDestroyed) {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mSwipeRefreshCtl.setRefreshing(false);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    private void saveInstanceState(Bundle outState)
    {
        // Node name and display name use the same keys as the intent extras, and restoreState
        // reads each value back under the key it was written with.
        outState.putString(JeeOPlusConstants.INTENT_NODE_NAME, this.mNodeName);
        outState.putString(JeeOPlusConstants.PARAM_DISPLAYNAME, this.mDisplayName);

        outState.putInt(JeeOPlusConstants.INTENT_METRIC_DETAIL_DURATION, this.mMetricDetailDurationId);
        outState.putInt(JeeOPlusConstants.INTENT_METRIC_DETAIL_PEAKDURATION, this.mMetricDetailPeakDurationId);
        outState.putInt(JeeOPlusConstants.INTENT_METRIC_OPEN_ACTIVITY, this.mMetricOpenActivityId);
    }

    private void restoreState(Bundle savedInstanceState)
    {
        this.mNodeName = savedInstanceState.getString(JeeOPlusConstants.INTENT_NODE_NAME);
        this.mDisplayName = savedInstanceState.getString(JeeOPlusConstants.PARAM_DISPLAYNAME);

        this.mMetricDetailDurationId = savedInstanceState.getInt(JeeOPlusConstants.INTENT_METRIC_DETAIL_DURATION);
        this.mMetricDetailPeakDurationId = savedInstanceState.getInt(JeeOPlusConstants.INTENT_METRIC_DETAIL_PEAKDURATION);
        this.mMetricOpenActivityId = savedInstanceState.getInt(JeeOPlusConstants.INTENT_METRIC_OPEN_ACTIVITY);
    }

    /**
     * setControls is deferred into the runnable given to loginAndRestoreUI, so the controls are
     * built only when that helper runs it.
     */
    private void restoreUIState()
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                setControls();
            }
        };
        JeeOPlusHelper.loginAndRestoreUI(this,
                                null,
                                true,
                                false,
                                runnable);
    }

    private void openPostStoryActivity()
    {
        // The RESULT_STORY_POST request code brings the post's outcome back to the matching case
        // in onActivityResult.
        Intent intent = new Intent(this, PubSubStoryPostActivity.class);
        intent.putExtra(JeeOPlusConstants.INTENT_POST_TYPE, JeeOPlusConstants.POST_TYPE_MESSAGE);
        intent.putExtra(JeeOPlusConstants.INTENT_NODE_NAME, this.mNodeName);
        intent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, this.mDisplayName);
        this.startActivityForResult(intent, JeeOPlusConstants.RESULT_STORY_POST);
    }

    private void setMuteSelection()
    {
        int iconId;
        ImageView imageCtl = this.mActionBar.findViewById(R.id.chat_mute_action_id);
        // The icon is resolved from theme attributes, so muted and unmuted icons follow the
        // current theme.
        if (this.mIsMuteSelected) {
            iconId = JeeOPlusHelper.obtainStyledAttribute(this, R.attr.iconMute);
        } else {
            iconId = JeeOPlusHelper.obtainStyledAttribute(this, R.attr.iconUnMute);
        }
        imageCtl.setImageResource(iconId);
    }
}
