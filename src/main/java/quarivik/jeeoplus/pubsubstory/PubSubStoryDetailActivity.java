/*
 * Shows the stories of one story node one at a time in an AdapterViewFlipper, letting the user
 * fling sideways between them, resize their text, and copy, forward or share the current one. The
 * index mPosition is the shared state: the fling handler, click handler and share result all use
 * it to fetch StoryData through PubSubStoryHelper. setControls needs the content view in place,
 * because it builds the toolbar, adapter, gesture detector and option panel. Share counts raised
 * by successful shares are collected and returned to the caller on back. One CommonVideoPlayer
 * plays video and is stopped on pause, swipe and recycle.
 */
package quarivik.jeeoplus.pubsubstory;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterViewFlipper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.media.CommonVideoPlayer;
import quarivik.jeeoplus.media.OnVideoPlayListener;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class PubSubStoryDetailActivity extends JeeOPlusActivity implements View.OnClickListener, OnVideoPlayListener
{
    /**
     * Minimum horizontal travel of a fling, in the pixel units MotionEvent reports, before it
     * counts as a swipe.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * Minimum horizontal fling velocity, as GestureDetector passes it to onFling, for a swipe to
     * count.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Number of times the swipe hint animation is shown, counted in preferences across launches.
     */
    private static final int SWIPE_ANIMATION_MAX_COUNT = 3;

    private Toolbar mActionBar;
    private String mNodeName;
    /**
     * Index into the application's post text sizes; it starts at 0 and setTextSize keeps it
     * between 0 and the list length minus one.
     */
    private int mCurrentTextSizePosition;
    private ImageView mShareCtl;

    /**
     * Index of the story now on screen; it starts from the intent extra, which defaults to -2 when
     * absent, and changes on each accepted fling.
     */
    private int mPosition;
    private int mMetricDetailDurationId;
    private int mMetricDetailPeakDurationId;
    private int mMetricOpenActivityId;
    private AdapterViewFlipper mViewSwitcherCtl;
    private GestureDetector mGestureDetector;
    private StoryDetailAdapter mStoryDetailAdapter;
    /**
     * Story count from the node's database, read in setControls; it is the upper bound for forward
     * flings.
     */
    private int mCount;

    private CommonVideoPlayer mCommonVideoPlayer = new CommonVideoPlayer();
    private JeeOPlusBitmapCache mBitmapCache = new JeeOPlusBitmapCache();
    /**
     * Maps a story's time value to its new share count, so the calling screen can refresh only the
     * stories shared here.
     */
    private HashMap<Long, Integer> mUpdatedShareCountList = new HashMap<>();
    /**
     * Lets the delayed swipe hint be scheduled only once per instance, even if the layout listener
     * fires again.
     */
    private boolean mShowSwipeAnimation = true;

    /**
     * Restores or reads state before calling super.onCreate, because the metric ids it passes must
     * already be set. The theme is applied before super.onCreate and setContentView so the
     * inflated views pick it up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        CoreApplication.trackBreadcrumb(this.getClass().getSimpleName());

        if (savedInstanceState != null)
        {
            restoreState(savedInstanceState);
        }
        else
        {
            Intent intent = getIntent();
            mNodeName = intent.getStringExtra(JeeOPlusConstants.INTENT_NODE_NAME);
            // On a fresh start the metric ids come from the node metadata; with no metadata they
            // stay 0.
            mPosition = intent.getIntExtra(JeeOPlusConstants.INTENT_POSITION,-2);

            PubSubStoryDB.PubSubStoryMetadata pubSubStoryMetadata = PubSubStoryHelper.getStoryMetadata(mNodeName);
            if (pubSubStoryMetadata != null)
            {
                mMetricDetailDurationId = pubSubStoryMetadata.mMetricDetailDurationId;
                mMetricDetailPeakDurationId = pubSubStoryMetadata.mMetricDetailPeakDurationId;
                mMetricOpenActivityId = pubSubStoryMetadata.mMetricOpenActivityId;
            }
        }

        CoreHelper.logMetrics(mMetricOpenActivityId, 0);

        setTheme(JeeOPlusPreferences.getMainScreenTheme());
        // The caller's class name is passed only on a fresh start; on recreation null is passed
        // instead.
        super.onCreate(savedInstanceState, savedInstanceState == null ? PubSubStoryActivity.class.getSimpleName() : null, this.getClass().getSimpleName(), mMetricDetailDurationId,mMetricDetailPeakDurationId);
        setContentView(R.layout.activity_pubsubstory_detailed);

        // On recreation the controls are built through the login-restore helper, which receives
        // setControls as its callback, instead of directly.
        if (savedInstanceState != null)
        {
            restoreUIState();
        }
        else
        {
            setControls();
        }

        // Registers the slide-in-from-bottom animation for this screen's arrival.
        JeeOPlusAnimationState.getInstance().setIncoming(this,R.anim.anim_slide_in_bottom);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
        // Video is stopped, not released, here, so the same player can play again after resume.
        if (mCommonVideoPlayer.isPlaying())
        {
            mCommonVideoPlayer.stop();
        }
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
        saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Stops and releases the player, then returns the share count map as the result. setResult
     * must come before finish for the caller to receive it.
     */
    @Override
    public void onBackPressed()
    {
        mCommonVideoPlayer.stop();
        mCommonVideoPlayer.release();

        Intent intent = new Intent();
        intent.putExtra(JeeOPlusConstants.INTENT_STORY_COUNT_STATE, mUpdatedShareCountList);
        setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();
        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
    }

    @Override
    public void onDestroy()
    {
        mCommonVideoPlayer.stop();
        mCommonVideoPlayer.release();
        super.onDestroy();
    }

    /**
     * Handles the return from an inter-app share: on RESULT_OK the current story's share count is
     * raised by one, stored in the node database, reported to the server and recorded in
     * mUpdatedShareCountList under the story's time. Other request codes and results are ignored.
     */
    @Override 
    protected void onActivityResult(int requestCode, 
                				int resultCode,
                				Intent returnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        PubSubStoryDB.StoryData storyData;
        switch (requestCode)
        {
            case JeeOPlusConstants.RESULT_INTERAPP_ACTION:
                if (resultCode == RESULT_OK)
                {
                    storyData = PubSubStoryHelper.getData(mNodeName, mPosition);
                    if (storyData != null)
                    {
                        // keep hash of updated count and pass it back to the
                        // calling activity to show updated count.
                        ++storyData.mShareCount;
                        PubSubStory.get(mNodeName).getPubSubStoryDB().updateShareCount(storyData.mTime,
                                storyData.mShareCount);

                        PubSubStoryHelper.updateServerCount(mNodeName, storyData.mTime, "sharecount");

                        mUpdatedShareCountList.put(storyData.mTime, storyData.mShareCount);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        // Every button, text size buttons included, does nothing when the current story is missing
        // or has no detail data.
        PubSubStoryDB.StoryData storyData = PubSubStoryHelper.getData(mNodeName, mPosition);
        if (storyData == null || storyData.mUrlOrDetailData == null || storyData.mUrlOrDetailData.isEmpty())
        {
            return;
        }

        int id = v.getId();
        switch (id)
        {
            // The share icon toggles the option panel: it closes it when visible and opens it
            // otherwise.
            case R.id.pubsub_story_share_id:
                // if share options already opened, close them.
                if (isSaveFileOptionsVisible())
                {
                    cancelStoryShare();
                }
                else
                {
                    showStoryOptions();
                }
                break;

            case R.id.share_text_id:
            case R.id.share_image_id:
                shareInterAppContent();
                break;

            case R.id.copy_text_id:
            case R.id.copyimage_id:
                PubSubStoryHelper.copyMessageText(this, storyData);
                break;

            case R.id.forward_text_id:
            case R.id.forward_image_id:
                PubSubStoryHelper.forwardContent(this, mNodeName, mPosition);
                break;

            case R.id.story_toolbar_text_down_id:
                setTextSize(false);
                break;

            case R.id.story_toolbar_text_up_id:
                setTextSize(true);
                break;
        }
    }

    /**
     * Stops playback when the flipper recycles a view, but only while the player is bound.
     */
    @Override
    public void onViewRecycled()
    {
        if (mCommonVideoPlayer.isBound())
        {
            mCommonVideoPlayer.stop();
        }
    }

    @Override
    public void onPlayVideo(String videoFileName, ImageView imageCtl, TextureView videoCtl, ProgressBar progressCtl)
    {
        mCommonVideoPlayer.play(videoFileName, imageCtl, videoCtl, progressCtl);
    }

    @Override
    public void onToggleVideo(String videoFileName)
    {
        mCommonVideoPlayer.toggle(videoFileName);
    }

    /**
     * A touch anywhere while the option panel is visible closes it first. The event then still
     * goes to the normal view handling, and the gesture detector's answer becomes the return value
     * so flings can be detected over any child.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // untoggle option, if option panel is visible and user touches background
        if (isSaveFileOptionsVisible())
        {
            cancelStoryShare();
        }

        super.dispatchTouchEvent(ev);
        return mGestureDetector.onTouchEvent(ev);
    }

    /**
     * Turns horizontal flings into story navigation; vertical or short or slow flings fall through
     * to the default handling.
     */
    private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            float ydistance = e2.getY() - e1.getY();
            float xdistance = e2.getX() - e1.getX();
            // A fling counts only when it is more horizontal than vertical and beats both
            // thresholds. Example: dx -150, dy 40, velocityX -300 passes all three checks; dx -100
            // fails the 120 distance check.
            if (Math.abs(xdistance) > Math.abs(ydistance) && Math.abs(xdistance) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
            {
                // A leftward fling (negative dx) steps to the previous story, if there is one.
                if(xdistance < 0)
                {
                    if (mPosition > 0)
                    {
                        if (mCommonVideoPlayer.isPlaying())
                        {
                            mCommonVideoPlayer.stop();
                        }

                        mPosition--;
                        PubSubStoryDB.StoryData storyData = PubSubStoryHelper.getData(mNodeName, mPosition);
                        // The adapter and share icon are updated only for a story with detail
                        // data; the flipper moves to the new index either way.
                        if ((storyData != null) && (storyData.mUrlOrDetailData != null) && !storyData.mUrlOrDetailData.isEmpty())
                        {
                            mStoryDetailAdapter.setData(mPosition);
                            mShareCtl.setVisibility(storyData.mShowInDetail ? View.VISIBLE : View.GONE);
                        }

                        mViewSwitcherCtl.setSelection(mPosition);
                        return true;
                    }
                }

                // A rightward fling (positive dx) steps to the next story, stopping at mCount - 1.
                if(xdistance > 0)
                {
                    if (mPosition < mCount - 1)
                    {
                        if (mCommonVideoPlayer.isPlaying())
                        {
                            mCommonVideoPlayer.stop();
                        }

                        mPosition++;
                        PubSubStoryDB.StoryData storyData = PubSubStoryHelper.getData(mNodeName, mPosition);
                        if ((storyData != null) && (storyData.mUrlOrDetailData != null) && !storyData.mUrlOrDetailData.isEmpty())
                        {
                            mStoryDetailAdapter.setData(mPosition);
                            mShareCtl.setVisibility(storyData.mShowInDetail ? View.VISIBLE : View.GONE);
                        }

                        mViewSwitcherCtl.setSelection(mPosition);
                        return true;
                    }
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Builds the toolbar, flipper, gesture detector, option panel and swipe hint for the current
     * node. It relies on the node metadata being present, and on mNodeName, mPosition and
     * mCurrentTextSizePosition already being set.
     */
    private void setControls()
    {
        PubSubStoryDB.PubSubStoryMetadata metaData = PubSubStoryHelper.getStoryMetadata(mNodeName);
        JeeOPlusHelper.addProfileImage(this, mBitmapCache);
        // key 9 holds the play-over-video icon
        mBitmapCache.put(getResources(), Integer.valueOf(JeeOPlusConstants.IMAGE_PLAY), Integer.valueOf(R.drawable.action_play_over_video_white));

        mActionBar = (Toolbar) findViewById(R.id.common_toolbar_id);
        mActionBar.setContentInsetsAbsolute(0, 0);

        ImageView imageViewCtl = (ImageView) mActionBar.findViewById(R.id.profile_image_id);

        // set the story default image instead of no image stock default profile image. 
        if (metaData.mImage != null)
        {
            imageViewCtl.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageViewCtl.setImageDrawable(CoreHelper.getProfileImageControlRounded(this, metaData.mImage, true));
        }
        else
        {
            int profilePadding = getResources().getDimensionPixelSize(R.dimen.large_padding_size);
            imageViewCtl.setPadding(profilePadding, profilePadding, profilePadding, profilePadding);

            int colorcode = CoreHelper.getProfileImageColor(metaData.mDisplayName);
            CoreHelper.setImagesBackgroundColorAndOvalShape(imageViewCtl, colorcode, colorcode);
            imageViewCtl.setImageResource(R.drawable.service_story_white_36);
        }

        TextView textViewCtl = (TextView) mActionBar.findViewById(R.id.story_actionbar_title_id);
        textViewCtl.setText(JeeOPlusLocaleHelper.getLocaleString(metaData.mLanguage, metaData.mDisplayName, true));

        View viewCtl = mActionBar.findViewById(R.id.story_toolbar_text_up_id);
        viewCtl.setOnClickListener(this);

        viewCtl = mActionBar.findViewById(R.id.story_toolbar_text_down_id);
        viewCtl.setOnClickListener(this);

        mViewSwitcherCtl = (AdapterViewFlipper) findViewById(R.id.adapter_view_flipper_id);

        // The adapter gets the total count, the starting index and the pixel size for the current
        // text size index.
        mCount = PubSubStory.get(mNodeName).getPubSubStoryDB().getMessageCount();
        mStoryDetailAdapter = new StoryDetailAdapter(this, mBitmapCache, mCount, mNodeName, mPosition, JeeOPlusApplication.getInstance().getPostTextSize(mCurrentTextSizePosition));
        mViewSwitcherCtl.setAdapter(mStoryDetailAdapter);
        mViewSwitcherCtl.setSelection(mPosition);

        mGestureDetector = new GestureDetector(this, new CustomGestureDetector());

        mShareCtl = (ImageView) findViewById(R.id.pubsub_story_share_id);
        mShareCtl.setOnClickListener(this);
        AnimationHelper.startCenterAnimation(mShareCtl, this, true, null);

        textViewCtl = (TextView) findViewById(R.id.copy_text_id);
        // Option labels use Hindi strings when the node's language is the Hindi locale, and
        // English strings otherwise.
        textViewCtl.setText(getResources().getString(metaData.mLanguage.equals(JeeOPlusLocaleHelper.LOCALE_HINDI) ? R.string.message_copy_hi : R.string.message_copy));
        textViewCtl.setOnClickListener(this);

        textViewCtl = (TextView) findViewById(R.id.forward_text_id);
        textViewCtl.setText(getResources().getString(metaData.mLanguage.equals(JeeOPlusLocaleHelper.LOCALE_HINDI) ? R.string.message_forward_hi : R.string.message_forward_en));
        textViewCtl.setOnClickListener(this);

        textViewCtl = (TextView) findViewById(R.id.share_text_id);
        textViewCtl.setText(metaData.mLanguage.equals(JeeOPlusLocaleHelper.LOCALE_HINDI) ? R.string.title_activity_simpledatareceive_hi : R.string.title_activity_simpledatareceive_en);
        textViewCtl.setOnClickListener(this);

        imageViewCtl = (ImageView) findViewById(R.id.copyimage_id);
        imageViewCtl.setOnClickListener(this);

        imageViewCtl = (ImageView) findViewById(R.id.share_image_id);
        imageViewCtl.setOnClickListener(this);

        imageViewCtl = (ImageView) findViewById(R.id.forward_image_id);
        imageViewCtl.setOnClickListener(this);

        // option buttons start hidden
        setVisibility(R.id.pubsub_story_share_layout_id, false);

        // Waits for the first layout so the flipper has a size before the hint animation runs.
        ViewTreeObserver vto = mViewSwitcherCtl.getViewTreeObserver();
        ViewTreeObserver.OnGlobalLayoutListener listener= new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                ViewTreeObserver vto = mViewSwitcherCtl.getViewTreeObserver();
                // Removes itself so later layout passes do not schedule the hint again.
                JeeOPlusBackCompat.removeOnGlobalLayoutListener(vto, this);
                if (mShowSwipeAnimation)
                {
                    mShowSwipeAnimation = false;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A stored value of -2 is taken as 0, meaning the hint has not been
                            // shown yet. Example: stored -2 gives count 0, which is below 3, so 1
                            // is saved and the hint plays; once 3 is stored it never plays again.
                            int count = JeeOPlusPreferences.getInt(JeeOPlusPreferences.STORYDETAIL_SWIPE_ANIMATION_COUNT) == -2 ? 0 : JeeOPlusPreferences.getInt(JeeOPlusPreferences.STORYDETAIL_SWIPE_ANIMATION_COUNT);
                            if (count < SWIPE_ANIMATION_MAX_COUNT)
                            {
                                count++;
                                JeeOPlusPreferences.setInt(JeeOPlusPreferences.STORYDETAIL_SWIPE_ANIMATION_COUNT, count);
                                // The hint is a chain of three one-second animations: slide out
                                // left, then slide in from the left, then slide in from the right.
                                // Each step starts the next through its completion runnable.
                                Runnable runnableRight = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        AnimationHelper.startAnimation(mViewSwitcherCtl, PubSubStoryDetailActivity.this, true, AnimationHelper.DURATION_1SEC, R.anim.anim_storydetail_right_in, null);
                                    }
                                };

                                Runnable runnableLeft = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        AnimationHelper.startAnimation(mViewSwitcherCtl, PubSubStoryDetailActivity.this, true, AnimationHelper.DURATION_1SEC, R.anim.anim_storydetail_left_in, runnableRight);
                                    }
                                };

                                AnimationHelper.startAnimation(mViewSwitcherCtl, PubSubStoryDetailActivity.this, true, AnimationHelper.DURATION_1SEC, R.anim.anim_storydetail_left_out, runnableLeft);
                            }
                        }
                    }, 1000);
                }
            }
        };

        vto.addOnGlobalLayoutListener(listener);
    }

    /**
     * These keys must match restoreState. The text size index is not included.
     */
    private void saveInstanceState(Bundle outState)
    {
        outState.putString(JeeOPlusConstants.INTENT_NODE_NAME, mNodeName);
        outState.putInt(JeeOPlusConstants.INTENT_POSITION, mPosition);
        outState.putInt(JeeOPlusConstants.INTENT_METRIC_DETAIL_DURATION, mMetricDetailDurationId);
        outState.putInt(JeeOPlusConstants.INTENT_METRIC_DETAIL_PEAKDURATION, mMetricDetailPeakDurationId);
        outState.putInt(JeeOPlusConstants.INTENT_METRIC_OPEN_ACTIVITY, mMetricOpenActivityId);
        outState.putSerializable("sharecountlist", mUpdatedShareCountList);
    }

    /**
     * Reads back the same keys saveInstanceState writes. The share map is replaced only when
     * present, otherwise the empty map from the field initializer stays.
     */
    private void restoreState(Bundle inState)
    {
        mNodeName = inState.getString(JeeOPlusConstants.INTENT_NODE_NAME);
        mPosition = inState.getInt(JeeOPlusConstants.INTENT_POSITION);
        mMetricDetailDurationId = inState.getInt(JeeOPlusConstants.INTENT_METRIC_DETAIL_DURATION);
        mMetricDetailPeakDurationId = inState.getInt(JeeOPlusConstants.INTENT_METRIC_DETAIL_PEAKDURATION);
        mMetricOpenActivityId = inState.getInt(JeeOPlusConstants.INTENT_METRIC_OPEN_ACTIVITY);
        // The map comes back as a Serializable and is cast back to HashMap.
        Object shareCounts = inState.getSerializable("sharecountlist");
        if (shareCounts != null)
        {
            mUpdatedShareCountList = (HashMap<Long, Integer>) shareCounts;
        }
    }

    /**
     * Defers setControls to the login-restore helper, which gets it as a runnable.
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

        JeeOPlusHelper.loginAndRestoreUI(this, null, true, false, runnable);
    }

    /**
     * Slides the option panel out to the right and removes the highlight tint from the share icon.
     */
    private void cancelStoryShare()
    {
        showControlRight(R.id.pubsub_story_share_layout_id, false, true);
        mShareCtl.clearColorFilter();
    }

    /**
     * True only while the panel is VISIBLE; with the animated path the panel is INVISIBLE until
     * its show animation ends.
     */
    private boolean isSaveFileOptionsVisible()
    {
        View viewCtl = findViewById(R.id.pubsub_story_share_layout_id);
        return (viewCtl.getVisibility() == View.VISIBLE);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the view keeps its layout space.
     */
    private void setVisibility(int ctlId, boolean show)
    {
        View viewCtl = findViewById(ctlId);
        viewCtl.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void showStoryOptions()
    {
        int color = getResources().getColor(R.color.stickers_save_background_color);
        mShareCtl.setColorFilter(color);
        showControlRight(R.id.pubsub_story_share_layout_id, true, true);
    }

    private void showControlRight(int controlId, boolean show, boolean useAnim)
    {
        showControl(controlId, show, useAnim, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    /**
     * With animation, the view's visibility is changed only when the animation ends, so a hidden
     * panel stays visible while it slides out. Without animation, visibility changes at once.
     */
    private void showControl(final int ctrlId, final boolean show, final boolean useAnim, final int showAnim, final int hideAnim)
    {
        final View viewCtl = findViewById(ctrlId);
        if (useAnim)
        {
            Animation anim = (AnimationUtils.loadAnimation(JeeOPlusApplication.getInstance(), show ? showAnim : hideAnim));
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    viewCtl.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            });

            viewCtl.startAnimation(anim);
        }
        else
        {
            viewCtl.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Moves the text size index one step and applies the new size to the adapter; it does nothing
     * at either end. Example: with four sizes and index 3, increase has no effect.
     */
    private void setTextSize(boolean increase)
    {
        if (increase && mCurrentTextSizePosition < JeeOPlusApplication.getInstance().getPostTextSizeLength() - 1)
        {
            mStoryDetailAdapter.setTextSize(JeeOPlusApplication.getInstance().getPostTextSize(++mCurrentTextSizePosition));
        }
        else if (!increase && mCurrentTextSizePosition > 0)
        {
            mStoryDetailAdapter.setTextSize(JeeOPlusApplication.getInstance().getPostTextSize(--mCurrentTextSizePosition));
        }
    }

    private void shareInterAppContent()
    {
        PubSubStoryDB.StoryData storyData = PubSubStoryHelper.getData(mNodeName, mPosition);
        if (storyData == null)
        {
            CoreApplication.trackException(new Exception("story detail position in share is null"));
            return ;
        }

        // Shares the detail data, falling back to the message text when detail data is null or
        // empty.
        String detailData = storyData.mUrlOrDetailData == null || storyData.mUrlOrDetailData.isEmpty() ? storyData.mMessageText : storyData.mUrlOrDetailData;
        PubSubStoryHelper.shareInterAppContent(this, storyData, detailData);
    }
}
