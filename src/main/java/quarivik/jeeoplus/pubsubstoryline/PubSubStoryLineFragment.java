/*
 * Shows the story line in a RecyclerView backed by StoryLineAdapter, sized from the singleton
 * PubSubStoryLine database, and plays inline videos through one CommonVideoPlayer. setControls
 * builds the list, then registers the fragment as the singleton's parent and with the roster
 * contacts; onDestroy undoes both and releases the player. Row updates from PubSubStoryLine and
 * from contact changes are posted onto the view's queue, so adapter changes run on the UI thread.
 * Tab changes, permission results and profile changes all redraw through
 * notifyAdapterDataSetChanged, which copes with a list that was never built.
 */
package quarivik.jeeoplus.pubsubstoryline;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.contacts.RosterContacts;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.permissions.PermissionStorageState;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.iq.IQRosterResult;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.media.CommonVideoPlayer;
import quarivik.jeeoplus.media.OnVideoPlayListener;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.packet.Presence;

public class PubSubStoryLineFragment extends Fragment implements MainScreenActivity.TabChangeListener,
                                                              OnVideoPlayListener,
                                                              PermissionStorageState {

    /**
     * Bundle key for the tab index written by newInstance and read in onCreate.
     */
    private static final String ARG_TAB_NUMBER = "tab_number";
    /**
     * Stays -1 when the fragment has no arguments.
     */
    private int mTabNumber = -1;

    /**
     * Its on-screen rectangle bounds where a playing video may stay.
     */
    private View mParentView;
    private RecyclerView mRecyclerView;
    /**
     * Filled in setControls with the profile image and the play and more icons.
     */
    private JeeOPlusBitmapCache mBitmapCache = new JeeOPlusBitmapCache();
    /**
     * Rounded picture of the current user; null when the user has none or loading failed.
     */
    private Drawable mProfileImageDrawable;
    /**
     * Only meaningful while mProfileImageDrawable is set.
     */
    private boolean mIsProfileGifImage;
    /**
     * One player shared by all rows; stopped on pause, on recycle and on scrolling out of view,
     * released in onDestroy.
     */
    private CommonVideoPlayer mCommonVideoPlayer = new CommonVideoPlayer();

    /**
     * The tab index travels in the arguments bundle so it is still there when the fragment is
     * re-created.
     */
    public static PubSubStoryLineFragment newInstance(int tabNumber) {
        PubSubStoryLineFragment fragment = new PubSubStoryLineFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAB_NUMBER, tabNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTabNumber = getArguments().getInt(ARG_TAB_NUMBER);
        }
    }

    /**
     * A restored fragment gets no view, so onViewCreated and setControls do not run and
     * mRecyclerView stays null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            return null;
        }
        return inflater.inflate(R.layout.fragment_pubsubstoryline, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setControls(view);
    }

    /**
     * The player is stopped before release, and both parent links are cleared so the singleton and
     * roster stop calling this fragment. hasInstance avoids building a new singleton and database
     * just to clear its parent.
     */
    @Override
    public void onDestroy() {
        mCommonVideoPlayer.stop();
        mCommonVideoPlayer.release();
        RosterContacts rosterContacts = IQRosterResult.getInstance().getRosterContacts();
        if (rosterContacts != null) {
            rosterContacts.setPubSubStoryLineFragment(null);
        }
        if (PubSubStoryLine.hasInstance()) {
            PubSubStoryLine.getInstance().setStoryLineParent(null);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Playback never continues while the fragment is paused.
        super.onPause();
        if (mCommonVideoPlayer.isPlaying()) {
            mCommonVideoPlayer.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * After the post screen opened by postMessage returns OK, the list reloads and goes to its
     * top; cancels and other request codes change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case JeeOPlusConstants.RESULT_STORYLINE_POST:
                if (resultCode == Activity.RESULT_OK) {
                    ((StoryLineAdapter) mRecyclerView.getAdapter()).refresh();
                    mRecyclerView.scrollToPosition(0);
                }
                break;
        }
    }

    /**
     * Stops playback when the list recycles a row while the player is bound to a video.
     */
    @Override
    public void onViewRecycled() {
        if (mCommonVideoPlayer.isBound()) {
            mCommonVideoPlayer.stop();
        }
    }

    /**
     * Redraws the rows each time the story line tab becomes current.
     */
    @Override
    public void onTabChanged(int prevPos, int newPos) {
        if (newPos == MainScreenActivity.TAB_STORYLINE) {
            notifyAdapterDataSetChanged();
        }
    }

    @Override
    public void onPlayVideo(String videoUrl, ImageView preview, TextureView videoView, ProgressBar videoProgress) {
        mCommonVideoPlayer.play(videoUrl, preview, videoView, videoProgress);
    }

    @Override
    public void onToggleVideo(String videoUrl) {
        mCommonVideoPlayer.toggle(videoUrl);
    }

    /**
     * Any storage permission state, whatever its type, redraws the rows.
     */
    @Override
    public void onPermissionStorageState(byte type) {
        notifyAdapterDataSetChanged();
    }

    /**
     * Called with a newly stored row. The unread badge is updated at once; the adapter's count is
     * refreshed from the database before the row is added, then the list is redrawn and scrolled
     * to position 0. Without a view nothing is posted.
     */
    public void updatePubSubStoryLine(final PubSubStoryLineDB.StoryLineData storyLineData) {
        MainScreenActivity.getInstance().updateStoryLineUnreadCount();
        View view = getView();
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    ((StoryLineAdapter) mRecyclerView.getAdapter()).setDataCount(PubSubStoryLine.getInstance().getPubSubStoryLineDB().getMessageCount());
                    ((StoryLineAdapter) mRecyclerView.getAdapter()).add(storyLineData);
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                    mRecyclerView.scrollToPosition(0);
                }
            });
        }
    }

    /**
     * Same pattern for a changed row: the adapter finds the row for storyLineTime and returns its
     * position, which the list scrolls to.
     */
    public void updateUIData(final long storyLineTime) {
        MainScreenActivity.getInstance().updateStoryLineUnreadCount();
        View view = getView();
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    ((StoryLineAdapter) mRecyclerView.getAdapter()).setDataCount(PubSubStoryLine.getInstance().getPubSubStoryLineDB().getMessageCount());
                    int position = ((StoryLineAdapter) mRecyclerView.getAdapter()).updateUIData(storyLineTime);
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                    mRecyclerView.scrollToPosition(position);
                }
            });
        }
    }

    /**
     * Posted to the UI thread; nothing happens while the fragment has no view.
     */
    public void notifyContactUpdated(final JeeOPlusUserData.UserData userInfo) {
        View view = getView();
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    ((StoryLineAdapter) mRecyclerView.getAdapter()).updateProfileData(userInfo);
                }
            });
        }
    }

    public void setPresenceStatus(String user, Presence.Type presenceType, Presence.Mode presenceMode) {
    }

    /**
     * The cached picture is cleared first, so a missing user or bitmap leaves no stale image; it
     * is then rebuilt as in setControls and the rows redrawn.
     */
    public void handleMyProfileChanged() {
        try {
            mProfileImageDrawable = null;
            mIsProfileGifImage = false;
            if (CurrentUserData.getInstance().isInitialized()) {
                Bitmap bitmap = CurrentUserData.getInstance().getUserData().getProfileImage();
                if (bitmap != null) {
                    mProfileImageDrawable = CoreHelper.getProfileImageControlRounded(getActivity(), bitmap);
                    mIsProfileGifImage = CurrentUserData.getInstance().getUserData().isGifImage();
                }
            }
            notifyAdapterDataSetChanged();
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * The result comes back to onActivityResult under RESULT_STORYLINE_POST.
     */
    public void postMessage() {
        Intent intent = new Intent(MainScreenActivity.getInstance(), PubSubStoryLinePostActivity.class);
        intent.putExtra(JeeOPlusConstants.INTENT_POST_TYPE, JeeOPlusConstants.POST_TYPE_MESSAGE);
        startActivityForResult(intent, JeeOPlusConstants.RESULT_STORYLINE_POST);
    }

    public void updateStoryLineUnreadCount() {
        // Updates both the badge and the rows.
        MainScreenActivity.getInstance().updateStoryLineUnreadCount();
        notifyAdapterDataSetChanged();
    }

    /**************************************************************************************************************
     * Helper routines
     **************************************************************************************************************/

    boolean isPermissionGranted() {
        // True only when storage write is already granted; otherwise a request is started through
        // the main screen and false is returned at once, without waiting for the user's answer.
        boolean isGranted;
        if (MainScreenActivity.getInstance().isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            isGranted = true;
        } else {
            MainScreenActivity.getInstance().requestPermission(PermissionHelper.PERMISSION_RESULT_STORAGE);
            isGranted = false;
        }
        return isGranted;
    }

    /**
     * Package-private accessors for the values kept by setControls and handleMyProfileChanged.
     */
    Drawable getProfileImageDrawable() {
        return mProfileImageDrawable;
    }

    boolean isProfileGifImage() {
        return mIsProfileGifImage;
    }

    boolean isTabVisible() {
        // Looks only at the main screen's current tab, not at whether this fragment is attached.
        return (MainScreenActivity.getInstance().getCurrentTabPosition() == MainScreenActivity.TAB_STORYLINE);
    }

    /*******************************************************************************************************
     * Helper routines
     *******************************************************************************************************/

    private void setControls(View view) {

        // Icons are cached before the adapter is created, so rows can draw them from the first
        // bind.
        JeeOPlusHelper.addProfileImage(getActivity(),
                                        mBitmapCache);

        mBitmapCache.put(getResources(),
                        JeeOPlusConstants.IMAGE_PLAY,
                        R.drawable.action_play_over_video_white);

        mBitmapCache.putVectorDrawable(getResources(),
                                         JeeOPlusConstants.IMAGE_MORE,
                                         R.drawable.more_horizontal_white_36);

        // A failure to load the profile picture is reported, but setup goes on without it.
        try {
            if (CurrentUserData.getInstance().isInitialized()) {
                Bitmap bitmap = CurrentUserData.getInstance().getUserData().getProfileImage();
                if (bitmap != null) {
                    mProfileImageDrawable = CoreHelper.getProfileImageControlRounded(getActivity(), bitmap);
                    mIsProfileGifImage = CurrentUserData.getInstance().getUserData().isGifImage();
                }
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }

        mParentView = view.findViewById(R.id.pubsub_jeeoplusteam_layout_id);

        UserDataForm userData;
        // Without current user data setup stops here: no list, no adapter and no parent
        // registration, so mRecyclerView stays null.
        try {
            userData = CurrentUserData.getInstance().getUserData();
        } catch (Exception e) {
            return;
        }

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.setVisibility(View.VISIBLE);
        // Gap between rows: position 0 gets only a bottom gap, every other row gets it on all
        // sides; with decorOffset 16 px, row 0 gets (0,0,0,16) and row 3 gets 16 on each side.
        final int decorOffset = getResources().getDimensionPixelSize(R.dimen.medium_padding_size);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
                super.getItemOffsets(outRect, itemPosition, parent);
                if (itemPosition == 0) {
                    outRect.set(0, 0, 0, decorOffset);
                } else {
                    outRect.set(decorOffset, decorOffset, decorOffset, decorOffset);
                }
            }

            // Same rule as above; this variant works out the adapter position from the child view.
            @Override
            public void getItemOffsets (Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position == 0) {
                    outRect.set(0, 0, 0, decorOffset);
                } else {
                    outRect.set(decorOffset, decorOffset, decorOffset, decorOffset);
                }
            }
        });
        StoryLineAdapter storylineAdapter = new StoryLineAdapter(this, mBitmapCache, userData.getPresenceMode());
        // The count comes from the singleton database, which getInstance creates if needed.
        storylineAdapter.setDataCount(PubSubStoryLine.getInstance().getPubSubStoryLineDB().getMessageCount());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // Lays rows out from the top, position 0 first.
        linearLayoutManager.setStackFromEnd(false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(storylineAdapter);
        // The adapter also hears when rows are recycled.
        mRecyclerView.setRecyclerListener(storylineAdapter);
        storylineAdapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(0);
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Stop the playing video once it scrolls out of the visible area
                if (mCommonVideoPlayer.isBound()) {
                    // The window rectangle of mParentView is its location plus measured size; at
                    // (0,200) with 1080x1600 the video must stay within 0,200 to 1080,1800.
                    int[] locations = new int[2];
                    mParentView.getLocationInWindow(locations);
                    int width = mParentView.getMeasuredWidth();
                    int height = mParentView.getMeasuredHeight();
                    if (!mCommonVideoPlayer.isVideoInView(locations[0], locations[1], locations[0] + width, locations[1] + height)) {
                        mCommonVideoPlayer.stop();
                    }
                }
                StoryLineAdapter storyLineAdapter = (StoryLineAdapter) mRecyclerView.getAdapter();
                if (storyLineAdapter != null) {
                    // New-item animation runs only while scrolling down (dy > 0); scrolling up or
                    // a purely horizontal move turns it off.
                    storyLineAdapter.enableNewItemAnimation(dy > 0);
                }
            }
        });
        // Registration comes last, so callbacks arrive only once the list and adapter exist.
        RosterContacts rosterContacts = IQRosterResult.getInstance().getRosterContacts();
        if (rosterContacts != null) {
            rosterContacts.setPubSubStoryLineFragment(this);
        }
        PubSubStoryLine.getInstance().setStoryLineParent(this);
    }

    /**
     * Shared redraw used by tab changes, permission results, profile changes and unread-count
     * updates.
     */
    private void notifyAdapterDataSetChanged() {
        if (mRecyclerView == null) {
            return;
        }
        StoryLineAdapter storyLineAdapter = (StoryLineAdapter) mRecyclerView.getAdapter();
        // RecyclerView throws IllegalStateException if notified while computing a layout, so the
        // notify is skipped then. The list or its adapter is null if setControls did not run or
        // returned early.
        if (storyLineAdapter != null && !mRecyclerView.isComputingLayout()) {
            storyLineAdapter.notifyDataSetChanged();
        }
    }}
