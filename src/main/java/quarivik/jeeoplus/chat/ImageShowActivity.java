/*
 * Shows one image file full-screen on a SurfaceView, either as a plain photo the user can
 * pinch-zoom, double-tap, drag and fling, or as an image carrying effect, gesture and sticker data
 * that is drawn as a composite and can replay its sticker animations. onCreate reads the file path
 * and sharing context from the intent. setControls decodes the bitmap and works out the on-screen
 * rect and scale factors, and the surface callbacks then paint through drawCanvas. Touch handlers
 * change mImageRect and mScaleFactor, which each later redraw reads. The menu buttons and bottom
 * sheet lead to onBottomSheetItemSelected for wallpaper, chat background, share and forward; a
 * composited image is first flattened into a temporary JPEG.
 */
package quarivik.jeeoplus.chat;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.BottomSheetAdapter;
import quarivik.jeeoplus.core.ui.JeeOPlusBottomSheetDialog;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.pubsubstory.PubSubStoryHelper;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.ui.sticker.AnimationFileHelper;
import quarivik.jeeoplus.ui.sticker.BaseDrawData;
import quarivik.jeeoplus.ui.sticker.EffectData;
import quarivik.jeeoplus.ui.sticker.EffectsFragment;
import quarivik.jeeoplus.ui.sticker.GestureDrawData;
import quarivik.jeeoplus.ui.sticker.StickerView;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/**
 * Serves as the SurfaceHolder callback so every surface create or change repaints. It also handles
 * the toolbar clicks, the long press that opens the bottom sheet, and the raw touches that feed
 * zooming and panning of plain images.
 */
public class ImageShowActivity extends JeeOPlusActivity implements SurfaceHolder.Callback, View.OnClickListener, View.OnLongClickListener, View.OnTouchListener
{
    /**
     * Parent that temporarily hosts the StickerView children added while an animation plays.
     */
    private RelativeLayout mParentLayout;
    private SurfaceView mSurfaceView;

    // Visible only for Animated/Sticker image
    private ImageView mPlayCtl;
    /**
     * Toolbar container. The play button hides it during playback, and resetAnimationPlay shows it
     * again.
     */
    private View mParentActionControl;

    /**
     * Filled by AnimationFileHelper.getAnimationData; an mId above zero means an effect is applied
     * to the background and forces the composite drawing path.
     */
    private EffectData mEffectData = new EffectData();
    /**
     * Holds the linear fling position. mScrollAnimator runs for SWIPE_DURATION and, on each tick,
     * advances the scroller and pans by the change since the last tick.
     */
    private Scroller mFlingScroller;
    private ValueAnimator mScrollAnimator;

    /**
     * Offset applied after the 90 degree rotation for landscape images. Its y is set to minus the
     * bitmap height, which moves the rotated bitmap back into the visible area.
     */
    private PointF mTranslatePt = new PointF();
    /**
     * Fitted, unzoomed image rect in view pixels, in the rotated frame when mIsBackgroundLandscape
     * is set. mImageRect is the current zoomed and panned rect and is clamped so it always covers
     * this one.
     */
    private Rect mOriginalImageRect = new Rect();
    private Rect mImageRect = new Rect();

    /**
     * Stays null when decoding fails; drawCanvas then does nothing and setControls leaves the
     * views unwired.
     */
    private Bitmap mBackgroundBitmap;
    /**
     * Freehand strokes are drawn in every composite redraw, including preview. The stickers in
     * mDrawDataList are left out of preview because StickerView children show them during
     * playback.
     */
    private ArrayList<GestureDrawData> mGestureList = new ArrayList<GestureDrawData>();
    private ArrayList<BaseDrawData> mDrawDataList = new ArrayList<BaseDrawData>();

    /**
     * Non-null only while a playback is running; resetAnimationPlay clears it, and the play button
     * starts a new run only when it is null.
     */
    private AnimatorSet mAnimatorSet;
    private ArrayList<StickerView> mAnimationViewList = new ArrayList<StickerView>();

    /**
     * Non-null from the moment a wallpaper change is requested until its broadcast arrives or the
     * activity is destroyed; while set, further wallpaper requests are ignored.
     */
    private WallpaperBroadcastReceiver mWallpaperBroadcastReceiver;
    /**
     * Stream handed to WallpaperManager, kept open until the change broadcast or
     * releaseWallpaperReceiver closes it.
     */
    private FileInputStream mFileInputStream;

    private String mFileName;
    /**
     * Message position from the intent, -1 when absent, used to look up the chat message to share
     * or forward.
     */
    private int mPosition;

    private boolean mShowShareOptions;
    /**
     * -2 when the intent carries no storyline time; any other value routes forwarding to
     * MessageForwardActivity and sharing to the file chooser.
     */
    private long mStoryLineTimeId;
    /**
     * A non-empty node name routes forwarding through PubSubStoryHelper and sharing through the
     * file chooser.
     */
    private String mNodeName;

    /**
     * Drawing area size: taken from JeeOPlusHelper.getDisplayMetrics when full screen is
     * available, otherwise read from the stored activity size preferences.
     */
    private int mDisplayWidth;
    private int mDisplayHeight;

    private boolean mIsFullScreenAvailable;
    /**
     * Chooses a Toast over a Snackbar for confirmation messages; set in setControls from the
     * display metrics comparison.
     */
    private boolean mIsShowToast = true;

    /**
     * False until the first resetAnimationPlay, so the toolbar reappears without a slide the first
     * time and slides in on every later reset.
     */
    private boolean mShowActionbarAnimation;

    /**
     * Scale from bitmap pixels to view pixels per axis. It stays 1 for a sticker image smaller
     * than the display, and the adjust methods multiply into it for plain images.
     */
    private float mBackgroundScaleX = 1;
    private float mBackgroundScaleY = 1;

    /**
     * First records whether the file holds animated data. For such files it is later narrowed to
     * whether any draw data actually animates.
     */
    private boolean mHasAnimatedData;

    /**
     * Marks images that do not fill the drawing area. Chat background and flattened wallpaper
     * exports then go through JeeOPlusHelper.getOverlappedImage.
     */
    private boolean mIsOverlapImageRequired;

    /**
     * When true the bitmap is drawn rotated by 90 degrees, and touch x and y are swapped so they
     * match the rotated image frame.
     */
    private boolean mIsBackgroundLandscape;


    /**
     * Fling animation length in milliseconds, and the minimum travel in pixels and speed in pixels
     * per second for a fling to count as a swipe.
     */
    private static final int SWIPE_DURATION = 3000;
    private static final int SWIPE_MIN_DISTANCE = 60;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;


    /**
     * Menu action ids, used both as bottom sheet item ids and by the toolbar click routes.
     */
    private static final byte OPTION_SET_WALLPAPER = 1;
    private static final byte OPTION_SET_BACKGROUND = 2;
    private static final byte OPTION_SHARE = 3;
    private static final byte OPTION_FORWARD = 4;

    /**
     * Touch mode: DRAG is entered only on a single-finger down while zoomed, and ZOOM lasts
     * between the scale detector's begin and end.
     */
    private static final byte NONE = 0;
    private static final byte DRAG = 1;
    private static final byte ZOOM = 2;

    /**
     * Bounds for mScaleFactor; a double tap toggles between 1 and half of MAX_ZOOM.
     */
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 5f;

    private byte mMode = NONE;
    private float mScaleFactor = 1f;

    /**
     * Previous pointer position in the image frame. The fling animator reuses the pair as the
     * previous scroller position, which is why both are reset to zero before each fling.
     */
    private float mLastTouchX;
    private float mLastTouchY;

    /**
     * Created only for plain images, and only then is onTouch registered, so these detectors are
     * never used for sticker images.
     */
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Records the screen name before any other work so that a crash during setup can be
        // traced.
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // A saved state means the activity was recreated. It closes instead of rebuilding, but
        // super.onCreate must still run, because Android throws if an activity's onCreate skips
        // it.
        if(savedInstanceState != null)
        {
            super.onCreate(null);

            finish();
        }
        else
        {
            Intent intent = getIntent();
            mFileName = intent.getStringExtra(JeeOPlusConstants.INTENT_TAG_FILE);
            String action = intent.getStringExtra(JeeOPlusConstants.INTENT_SOURCE_ACTIVITY);

            // -1 is the default position when the caller passes none.
            mPosition = intent.getIntExtra(JeeOPlusConstants.INTENT_MESSAGE_POS, -1);
            mNodeName = intent.getStringExtra(JeeOPlusConstants.INTENT_NODE_NAME);
            // The extra hides the options, so share and forward are shown unless the caller sets
            // it to true.
            mShowShareOptions = !intent.getBooleanExtra(JeeOPlusConstants.INTENT_HIDE_SHARE_OPTION, false);
            mStoryLineTimeId = intent.getLongExtra(JeeOPlusConstants.INTENT_STORYLINE_TIME, -2);

            // The theme must be set before super.onCreate and setContentView so that the inflated
            // layout uses it.
            setTheme(JeeOPlusPreferences.getMainScreenTheme());
            super.onCreate(savedInstanceState, action, getClass().getSimpleName(), 209, 210);
            setContentView(R.layout.activity_image_show);
            // Needs the content view in place, because it looks up every control by id.
            setControls();

            JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Stopping a running playback first removes the temporary StickerView children and clears
        // mAnimatorSet before the screen closes.
        if(mAnimatorSet != null && mAnimatorSet.isRunning())
        {
            cancelAnimationPlay();
        }

        // Finishes before super so the slide-out transition below applies to this exit.
        finish();
        super.onBackPressed();
        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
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
    public void onDestroy()
    {
        // Unregisters a receiver still waiting for a wallpaper change and closes its stream, so
        // neither outlives the activity.
        releaseWallpaperReceiver();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Immersive flags can be cleared while a dialog or the system takes focus, so they are
        // applied again each time focus returns.
        if(hasFocus)
        {
            makeFullScreen();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // For animated content, every surface change restarts the playback from the beginning.
        // Static content is simply repainted.
        if(mHasAnimatedData)
        {
            animateStickers();
        }
        else
        {
            drawCanvas(holder, false);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Animated content first paints in preview mode: background and gestures only, with the
        // stickers left to the StickerView children.
        if(mHasAnimatedData)
        {
            drawCanvas(holder, true);
        }
        else
        {
            drawCanvas(holder, false);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returning false keeps the system options menu hidden; the menu key opens the bottom sheet
     * instead.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        showBottomSheetDialog();

        return false;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.menu_options_id:
                showBottomSheetDialog();
                break;

            case R.id.share_id:
                onBottomSheetItemSelected(OPTION_SHARE);
                break;

            case R.id.forward_id:
                onBottomSheetItemSelected(OPTION_FORWARD);
                break;

            case R.id.set_wallpaper_id:
                // Ignored while an earlier wallpaper change is still pending.
                if(mWallpaperBroadcastReceiver == null)
                {
                    onBottomSheetItemSelected(OPTION_SET_WALLPAPER);
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        showBottomSheetDialog();
        // Returning true consumes the long press, so it opens the bottom sheet and triggers
        // nothing else.
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // The gesture detector handles double taps and flings. Its onDown returns false, so a down
        // event still reaches the scale detector and the drag logic below.
        if(!mGestureDetector.onTouchEvent(motionEvent))
        {
            mScaleGestureDetector.onTouchEvent(motionEvent);
            // Drag panning works only with one finger; with more, only the scale detector acts.
            final boolean hasMultipleFingers = motionEvent.getPointerCount() > 1;
            if(!hasMultipleFingers)
            {
                int action = MotionEventCompat.getActionMasked(motionEvent);
                // Coordinates are swapped for landscape images because mImageRect is kept in the
                // rotated frame.
                final float x = mIsBackgroundLandscape ? motionEvent.getY() : motionEvent.getX();
                final float y = mIsBackgroundLandscape ? motionEvent.getX() : motionEvent.getY();
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // Dragging is enabled only when zoomed in, since an unzoomed image has
                        // nothing to pan.
                        if(mScaleFactor != 1f)
                        {
                            mLastTouchX = x;
                            mLastTouchY = y;
                            mMode = DRAG;
                        }
                        break;
                    }

                    case MotionEvent.ACTION_MOVE:
                    {
                        if(mMode == DRAG)
                        {
                            // The change since the last event is passed to the pan step. For
                            // example, a previous x of 100 and a current x of 130 pan by 30, and
                            // the image is repainted only if the rect actually moved.
                            final float diffX = x - mLastTouchX;
                            final float diffY = y - mLastTouchY;
                            if(translateNormalImageRect(diffX, diffY))
                            {
                                drawCanvas();
                            }
                            mLastTouchX = x;
                            mLastTouchY = y;
                        }
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                    {
                        mMode = NONE;
                        // Clears the drag anchor so the next gesture starts fresh.
                        mLastTouchX = mLastTouchY = 0;
                        break;
                    }
                }
            }
        }
        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }

    private void animateStickers()
    {
        // Paints the preview before the StickerView children appear, so the background is in place
        // when playback starts.
        drawCanvas(mSurfaceView.getHolder(), true);
        startAnimationPlay();
    }

    private void startAnimationPlay()
    {
        // The decelerate factor is read as a float from resources and shapes every sticker
        // animator in the set.
        TypedValue typedValue = new TypedValue();
        getResources().getValue(R.integer.deccelerator_factor, typedValue, true);
        DecelerateInterpolator interpolator = new DecelerateInterpolator(typedValue.getFloat());

        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.setInterpolator(interpolator);
        mAnimatorSet.setDuration(getResources().getInteger(R.integer.stickers_animation_duration));
        mAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // When playback ends, the temporary views are torn down and the full composite is
                // repainted with the stickers in their final places.
                resetAnimationPlay();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        // Removes views left by an earlier run so stickers are never duplicated.
        for(StickerView view : mAnimationViewList)
        {
            mParentLayout.removeView(view);
        }
        mAnimationViewList.clear();
        ArrayList<Animator> animatorList = new ArrayList<Animator>();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();
        for(BaseDrawData data : mDrawDataList)
        {
            StickerView view = (StickerView) inflater.inflate(R.layout.sticker_animation_view_item, null);
            // Passing the surface margins places each sticker relative to the parent at the same
            // offset as the image.
            view.setDrawData(data, params.leftMargin, params.topMargin);
            Animator animator = view.getAnimator(mOriginalImageRect.width(), mOriginalImageRect.height());
            // A sticker without an animator still gets a view, so it shows statically during
            // playback.
            if(animator != null)
            {
                animatorList.add(animator);
            }

            mAnimationViewList.add(view);

            mParentLayout.addView(view);
        }
        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();

        // Hides the play button while playing; resetAnimationPlay shows it again.
        mPlayCtl.setVisibility(View.GONE);
    }

    private void cancelAnimationPlay()
    {
        mPlayCtl.setVisibility(View.VISIBLE);
        if(mAnimatorSet != null)
        {
            // Stops the set and, through resetAnimationPlay, clears mAnimatorSet, removes the
            // sticker views and repaints.
            mAnimatorSet.cancel();
            resetAnimationPlay();
        }
    }

    private void resetAnimationPlay()
    {
        // Clearing the set lets the play button start a new run.
        mAnimatorSet = null;
        mParentActionControl.setVisibility(View.VISIBLE);
        if(mShowActionbarAnimation)
        {
            AnimationHelper.startAnimation(mParentActionControl, this, true, 600, R.anim.anim_slide_in_top, null);
        }
        else
        {
            mShowActionbarAnimation = true;
        }

        mPlayCtl.setVisibility(View.VISIBLE);
        AnimationHelper.startCenterAnimation(mPlayCtl, this, true, null);

        for(StickerView view : mAnimationViewList)
        {
            mParentLayout.removeView(view);
        }
        mAnimationViewList.clear();

        // A non-preview redraw paints the stickers onto the surface once their views are removed.
        drawCanvas();
    }

    private void makeFullScreen()
    {
        if(mIsFullScreenAvailable)
        {
            // Sticky immersive mode hides the status and navigation bars until the user swipes,
            // and the layout flags keep the content laid out as if the bars were absent.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar

            );
        }
    }

    // Initialize the controls and initiate any processing
    private void setControls()
    {
        // getRealMetrics is available only from API 17 (JELLY_BEAN_MR1), so older devices never go
        // full screen.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            mIsFullScreenAvailable = false;
        }
        else
        {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            int realWidth = metrics.widthPixels;
            int realHeight = metrics.heightPixels;
            metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            int winHeight = metrics.heightPixels;
            int winWidth = metrics.widthPixels;
            // Compares the physical display size with the app window size. mIsShowToast becomes
            // true when the physical size exceeds the window on either axis, or when the device
            // runs exactly API 17.
            mIsFullScreenAvailable = (realWidth >= winWidth) || (realHeight >= winHeight);
            mIsShowToast = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) || (realWidth > winWidth) || (realHeight > winHeight);
        }
        makeFullScreen();

        // If decoding fails, none of the controls are wired and no surface callback is registered,
        // so the screen stays blank.
        mBackgroundBitmap = BitmapFactory.decodeFile(mFileName, null);
        if(mBackgroundBitmap != null)
        {
            mParentActionControl = findViewById(R.id.parent_action_control_id);

            ImageView view = (ImageView) findViewById(R.id.menu_options_id);
            view.setOnClickListener(this);

            // Without share options, the share and forward buttons are removed from the layout
            // rather than left without listeners.
            if(mShowShareOptions)
            {
                view = (ImageView) findViewById(R.id.forward_id);
                view.setOnClickListener(this);

                view = (ImageView) findViewById(R.id.share_id);
                view.setOnClickListener(this);
            }
            else
            {
                view = (ImageView) findViewById(R.id.forward_id);
                view.setVisibility(View.GONE);

                view = (ImageView) findViewById(R.id.share_id);
                view.setVisibility(View.GONE);
            }
            ImageView set_wallpaper_view = (ImageView) findViewById(R.id.set_wallpaper_id);
            set_wallpaper_view.setOnClickListener(this);

            mParentLayout = (RelativeLayout) findViewById(R.id.view_image_parent_layout_id);
            mSurfaceView = (SurfaceView) findViewById(R.id.surface_view_id);
            mSurfaceView.setOnLongClickListener(this);

            mPlayCtl = (ImageView) findViewById(R.id.play_image_id);

            // Registered only after the fields it reads are ready, so the first surface callback
            // can paint.
            mSurfaceView.getHolder().addCallback(this);

            mFlingScroller = new Scroller(this, new LinearInterpolator());
            mScrollAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            mScrollAnimator.setDuration(SWIPE_DURATION);
            mScrollAnimator.setInterpolator(new LinearInterpolator());
            mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    // The animator runs for a fixed 3000 ms, so a fling that finishes early resets
                    // the anchor and cancels the ticks.
                    if(mFlingScroller.isFinished())
                    {
                        mLastTouchX = 0;
                        mLastTouchY = 0;
                        mScrollAnimator.cancel();
                    }
                    else
                    {
                        mFlingScroller.computeScrollOffset();

                        final int newX;
                        // onFling stores image-frame offsets in swapped scroller axes for
                        // landscape images, and these reads swap them back.
                        if(mIsBackgroundLandscape)
                        {
                            newX = mFlingScroller.getCurrY();
                        }
                        else
                        {
                            newX = mFlingScroller.getCurrX();
                        }

                        final int newY;
                        if(mIsBackgroundLandscape)
                        {
                            newY = mFlingScroller.getCurrX();
                        }
                        else
                        {
                            newY = mFlingScroller.getCurrY();
                        }

                        // Pans by the change in scroller position. For example, if currX is 50 on
                        // one tick and 120 on the next, the image moves by 50 and then 70.
                        final float diffX = (float)newX - mLastTouchX;
                        final float diffY = (float)newY - mLastTouchY;
                        if(translateNormalImageRect(diffX, diffY))
                        {
                            drawCanvas();
                        }
                        mLastTouchX = newX;
                        mLastTouchY = newY;
                    }
                }
            });

            if(mIsFullScreenAvailable)
            {
                DisplayMetrics metrics = JeeOPlusHelper.getDisplayMetrics(this);
                mDisplayWidth = metrics.widthPixels;
                mDisplayHeight = metrics.heightPixels;
            }
            else
            {
                mDisplayWidth = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH);
                mDisplayHeight = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_HEIGHT);
            }

            mHasAnimatedData = AnimationFileHelper.hasAnimatedData(mFileName);

            BitmapFactory.Options image_options = JeeOPlusHelper.getBitmapInfo(mFileName);

            // Sticker images rotate whenever they are wider than tall. Plain images rotate only if
            // they are also wider than the display, so with a 1080 px display a 1600x1200 photo
            // rotates and an 800x600 one does not.
            if(mHasAnimatedData)
            {
                mIsBackgroundLandscape = (image_options.outWidth > image_options.outHeight);
            }
            else
            {
                mIsBackgroundLandscape = (image_options.outWidth > image_options.outHeight) && (image_options.outWidth > mDisplayWidth);
            }

            mTranslatePt.x = 0;

            // In landscape the width and height swap, because the image is measured in the rotated
            // frame.
            final int imageWidth = mIsBackgroundLandscape ? image_options.outHeight : image_options.outWidth;
            final int imageHeight = mIsBackgroundLandscape ? image_options.outWidth : image_options.outHeight;

            if(mHasAnimatedData)
            {
                // Sticker case - size is not adjusted

                if(imageWidth < mDisplayWidth)
                {
                    mIsOverlapImageRequired = true;
                    mOriginalImageRect.left = (mDisplayWidth - imageWidth)/2;
                    mOriginalImageRect.right = mOriginalImageRect.left + imageWidth;
                }
                else
                {
                    mOriginalImageRect.right = mDisplayWidth;
                    mBackgroundScaleX = (float)mDisplayWidth/(float) imageWidth;
                }

                if(imageHeight < mDisplayHeight)
                {
                    mIsOverlapImageRequired = true;
                    mOriginalImageRect.top = (mDisplayHeight - imageHeight)/2;
                    mOriginalImageRect.bottom = mOriginalImageRect.top + imageHeight;
                }
                else
                {
                    mOriginalImageRect.bottom = mDisplayHeight;
                    mBackgroundScaleY = (float)mDisplayHeight/(float) imageHeight;
                }

                if(mIsBackgroundLandscape)
                {
                    // Both branches give minus the bitmap height in bitmap units. For example,
                    // with an outHeight of 1440 and a display width of 1080, scaleX is 0.75 and
                    // -1080/0.75 is -1440.
                    mTranslatePt.y = ((image_options.outHeight < mDisplayWidth) ? -image_options.outHeight : -mDisplayWidth)/mBackgroundScaleX;
                }

                // Fills mEffectData, mDrawDataList and mGestureList from the file; the text items
                // use the sans-serif typeface.
                AnimationFileHelper.getAnimationData(mFileName, Typeface.SANS_SERIF, mEffectData, mDrawDataList, mGestureList);

                if(mEffectData.mId > 0)
                {
                    // Keeps the original bitmap when the effect cannot be produced.
                    final Bitmap bitmap = EffectsFragment.getEffectBitmap(mBackgroundBitmap, mEffectData.mId, mEffectData.mParameters);
                    if(bitmap != null)
                    {
                        mBackgroundBitmap = bitmap;
                    }
                }

                // A file with animation data but no animating item is shown statically, without a
                // play button.
                mHasAnimatedData = AnimationFileHelper.hasAnimation(mDrawDataList);

                // Sizing and placing the surface to the image rect puts surface coordinates at the
                // image's top-left, which is where gestures and stickers are drawn.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mOriginalImageRect.width(), mOriginalImageRect.height());
                params.setMargins(mOriginalImageRect.left, mOriginalImageRect.top, 0, 0);
                mSurfaceView.setLayoutParams(params);

                if(mHasAnimatedData)
                {
                    mPlayCtl.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Hide the un-necessary controls for unhindered playing of animation
                            mParentActionControl.setVisibility(View.GONE);

                            // Guards against starting a second playback while one is running.
                            if(mAnimatorSet == null)
                            {
                                animateStickers();
                            }
                        }
                    });
                }
                else
                {
                    mPlayCtl.setVisibility(View.GONE);
                }
            }
            else
            {
                mPlayCtl.setVisibility(View.GONE);

                mSurfaceView.setOnTouchListener(this);
                mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
                mGestureDetector = new GestureDetector(this, new GestureListener());
                // The window is measured in the rotated frame, like the image.
                final int winWidth = mIsBackgroundLandscape ? mDisplayHeight : mDisplayWidth;
                final int winHeight = mIsBackgroundLandscape ? mDisplayWidth : mDisplayHeight;

                if(mIsBackgroundLandscape)
                {
                    mTranslatePt.y = -image_options.outHeight;
                    // Fits the unrotated width to the rotated window width, then refits by height
                    // if the result is too tall. With a 1080x1920 display and a 3000x2000 image:
                    // factor 0.64 gives 1920x1280, then 1080/1280 gives 1620x1080 with left 150
                    // and a total scale of 0.54.
                    adjustImageRectByWidth(winWidth, winHeight, image_options.outWidth, image_options.outHeight);

                    // Big image case
                    if(mOriginalImageRect.height() > winHeight)
                    {
                        adjustImageRectByHeight(winWidth, winHeight, mOriginalImageRect.width(), mOriginalImageRect.height());
                    }
                }
                else if((imageWidth < imageHeight) && ((imageWidth < winWidth) || (imageHeight >= winHeight)))
                {
                    adjustImageRectByHeight(winWidth, winHeight, imageWidth, imageHeight);

                    // Big image case
                    if(mOriginalImageRect.width() > winWidth)
                    {
                        adjustImageRectByWidth(winWidth, winHeight, mOriginalImageRect.width(), mOriginalImageRect.height());
                    }
                }
                else
                {
                    adjustImageRectByWidth(winWidth, winHeight, imageWidth, imageHeight);
                }

                // Set for every plain image, so plain images exported as a chat background always
                // go through getOverlappedImage.
                mIsOverlapImageRequired = true;
                // Zoom and pan start from the fitted rect.
                mImageRect.set(mOriginalImageRect);
            }
        }
    }

    /**
     * Fills the window width and centres vertically. With a 1080x1920 window and a 2160x1440
     * image, the factor 0.5 gives a height of 720 and a top of 600. The factor multiplies into the
     * scales, so a follow-up fit by height compounds correctly.
     */
    private void adjustImageRectByWidth(int winWidth, int winHeight, int imageWidth, int imageHeight)
    {
        float factor = (float) winWidth / (float) imageWidth;
        int height = (int) ((float) imageHeight * factor);

        mOriginalImageRect.left = 0;
        mOriginalImageRect.right = winWidth;
        mOriginalImageRect.top = (winHeight - height) / 2;
        mOriginalImageRect.bottom = mOriginalImageRect.top + height;

        mBackgroundScaleX *= factor;
        mBackgroundScaleY *= factor;
    }

    /**
     * Fills the window height and centres horizontally, multiplying the factor into both scales
     * just as the width fit does.
     */
    private void adjustImageRectByHeight(int winWidth, int winHeight, int imageWidth, int imageHeight)
    {
        float factor = (float) winHeight / (float) imageHeight;
        int width = (int) ((float) imageWidth * factor);

        mOriginalImageRect.top = 0;
        mOriginalImageRect.bottom = winHeight;
        mOriginalImageRect.left = (winWidth - width) / 2;
        mOriginalImageRect.right = mOriginalImageRect.left + width;

        mBackgroundScaleX *= factor;
        mBackgroundScaleY *= factor;
    }

    /**
     * Repaints the full, non-preview image on the activity's own surface.
     */
    private void drawCanvas()
    {
        drawCanvas(mSurfaceView.getHolder(), false);
    }

    private void drawCanvas(SurfaceHolder holder, boolean preview)
    {
        if(mBackgroundBitmap != null)
        {
            // lockCanvas can return null while the surface is not ready, and that frame is then
            // skipped.
            Canvas canvas = holder.lockCanvas();
            if(canvas != null)
            {
                try
                {
                    // Any effect, gesture, sticker or animation data selects the composite path,
                    // which does not apply zoom or pan.
                    if(mHasAnimatedData || mEffectData.mId > 0 || !mGestureList.isEmpty() || !mDrawDataList.isEmpty())
                    {
                        drawCanvasAnimatedImage(canvas, preview);
                    }
                    else
                    {
                        drawCanvasNormalImage(canvas);
                    }
                }
                finally
                {
                    if(canvas != null)
                    {
                        // Posting in finally makes sure the locked canvas is always released, even
                        // if drawing throws.
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }

    private void drawCanvasNormalImage(Canvas canvas)
    {
        canvas.save();

        // Clears the previous frame, because zooming out or panning can leave areas the bitmap no
        // longer covers.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        final float factorX = mBackgroundScaleX * mScaleFactor;
        final float factorY = mBackgroundScaleY * mScaleFactor;
        // Combines the fit scale with the zoom. The translate below then happens in bitmap units,
        // which is why the rect offsets are divided by these factors: a left of -300 view px at
        // factor 1.35 becomes about -222.
        canvas.scale(factorX, factorY);

        if(mIsBackgroundLandscape)
        {
            // Rotation is applied after scaling, and the translate combines the rotation
            // correction in mTranslatePt with the pan offset.
            canvas.rotate(90);
            canvas.translate(mTranslatePt.x + (mImageRect.left/factorX), mTranslatePt.y - (mImageRect.top/factorY));
        }
        else
        {
            canvas.translate(mImageRect.left/factorX, mImageRect.top/factorY);
        }

        canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
        canvas.restore();
    }

    private void drawCanvasAnimatedImage(Canvas canvas, boolean preview)
    {
        canvas.save();

        // Only the background is scaled and rotated. Restoring before the overlays keeps gestures
        // and stickers in plain surface pixels.
        canvas.scale(mBackgroundScaleX, mBackgroundScaleY);
        if(mIsBackgroundLandscape)
        {
            canvas.rotate(90);
            canvas.translate(mTranslatePt.x, mTranslatePt.y);
        }

        canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
        canvas.restore();

        for(GestureDrawData data : mGestureList)
        {
            data.draw(canvas);
        }

        // Preview omits the stickers because StickerView children draw them during playback.
        if(!preview)
        {
            for(BaseDrawData data : mDrawDataList)
            {
                data.draw(canvas);
            }
        }
    }

    /**
     * Wallpaper and background are always offered; share and forward only when the caller allows
     * sharing. Each item's id is the option byte passed back to onBottomSheetItemSelected.
     */
    private List<BottomSheetAdapter.BottomSheetItem> createBottomSheetItems()
    {
        ArrayList<BottomSheetAdapter.BottomSheetItem> items = new ArrayList<BottomSheetAdapter.BottomSheetItem>();

        items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.set_wallpaper_white_24, getString(R.string.set_wallpaper), OPTION_SET_WALLPAPER, false, (byte) 1));
        items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.background_24, getString(R.string.set_background), OPTION_SET_BACKGROUND, false, (byte) 1));

        if(mShowShareOptions)
        {
            items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.settings_chat_sharefiles_white_24, getString(R.string.title_activity_simpledatareceive), OPTION_SHARE, false, (byte) 1));
            items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.forward_24, getString(R.string.message_forward), OPTION_FORWARD, false, (byte) 1));
        }

        return items;
    }

    private void showBottomSheetDialog()
    {
        JeeOPlusBottomSheetDialog jeeOPlusBottomSheetDialog = new JeeOPlusBottomSheetDialog(this);
        jeeOPlusBottomSheetDialog.create(this, createBottomSheetItems(), new JeeOPlusBottomSheetDialog.OnClickListener() {
            @Override
            public void onBottomSheetItemClick(BottomSheetAdapter.BottomSheetItem item) {
                onBottomSheetItemSelected(item.mId);
            }

            @Override
            public void onBottomSheetCancel() {

            }
        });
    }

    private void onBottomSheetItemSelected(byte itemId)
    {
        // May be null, in which case the chat-based share and forward do nothing.
        ChatActivity chatActivity = JeeOPlusConnection.getInstance().getJeeOPlusMessageListener().getChatActivity();

        switch(itemId)
        {
            case OPTION_SET_WALLPAPER:
                // A plain image is set straight from its file. Composites are first flattened into
                // a temporary JPEG on a worker thread, since rendering and encoding are slow.
                if(!mHasAnimatedData && mEffectData.mId <= 0 && mGestureList.isEmpty() && mDrawDataList.isEmpty())
                {
                    setAsWallpaper(mFileName);
                }
                else
                {
                    Thread thread = new Thread()
                    {
                        public void run()
                        {
                            String path = JeeOPlusMediaHelper.getOutputMediaFolder(1) + File.separator + JeeOPlusHelper.getTemporaryFileName("jpg");

                            saveToFlatImage(path);

                            setAsWallpaper(path);
                        }
                    };

                    thread.start();
                }
                break;

            case OPTION_SET_BACKGROUND:
                String path;
                // Plain images keep the original path unless an overlapped copy is written.
                // Composites are flattened synchronously on this thread before the path is stored.
                if(!mHasAnimatedData && mEffectData.mId <= 0 && mGestureList.isEmpty() && mDrawDataList.isEmpty())
                {
                    path = mFileName;

                    // Create an overlapped image and set it as background
                    if(mIsOverlapImageRequired)
                    {
                        Bitmap overlapped_bitmap = JeeOPlusHelper.getOverlappedImage(mBackgroundBitmap, this);
                        if(overlapped_bitmap != null)
                        {
                            path = JeeOPlusMediaHelper.getOutputMediaFolder(1) + File.separator + JeeOPlusHelper.getTemporaryFileName("jpg");
                            JeeOPlusHelper.saveBitmap(overlapped_bitmap, path);
                        }
                    }
                }
                else
                {
                    path = JeeOPlusMediaHelper.getOutputMediaFolder(1) + File.separator + JeeOPlusHelper.getTemporaryFileName("jpg");
                    saveToFlatImage(path);
                }
                // Stores the chosen path as the chat background and flags the change. RESULT_OK
                // tells the caller that a background was set.
                JeeOPlusPreferences.setString(JeeOPlusPreferences.CHAT_BACKGROUND_FILE, path);

                JeeOPlusPreferences.setChanged(true);
                setResult(RESULT_OK);
                if(mIsShowToast)
                {
                    Toast.makeText(this, R.string.chat_background_saved, Toast.LENGTH_LONG).show();
                }
                else
                {
                    JeeOPlusHelper.showSnackbar(this, R.id.view_image_parent_layout_id, R.string.chat_background_saved);
                }
                break;

            case OPTION_SHARE:
                // Only a message opened from chat, with no storyline time and no node, is shared
                // through ChatHelper; every other source shares the file itself.
                if(mStoryLineTimeId == -2 && (mNodeName == null || mNodeName.isEmpty()))
                {
                    if(chatActivity != null)
                    {
                        ChatHelper.shareContent(this, chatActivity.getChatMessageData(mPosition));
                    }
                }
                else
                {
                    shareInterAppData();
                }
                break;

            case OPTION_FORWARD:
                // The storyline takes priority over the node, and the node over the chat message.
                if(mStoryLineTimeId != -2)
                {
                    Intent intent = new Intent(this, MessageForwardActivity.class);
                    intent.putExtra(JeeOPlusConstants.INTENT_STORYLINE_TIME, mStoryLineTimeId);
                    startActivity(intent);
                }
                else if(mNodeName != null && !mNodeName.isEmpty())
                {
                    PubSubStoryHelper.forwardContent(this, mNodeName, mPosition);
                }
                else
                {
                    if(chatActivity != null)
                    {
                        ChatHelper.forwardMessage(chatActivity, mPosition, chatActivity.getChatMessageData(mPosition), chatActivity.getToUserName());
                    }
                }
                break;
        }
    }

    private void setAsWallpaper(String path)
    {
        // A receiver still registered means an earlier wallpaper change is pending.
        if(mWallpaperBroadcastReceiver != null)
        {
            return;
        }
        try
        {
            // The receiver is registered before setStream, so the change broadcast cannot arrive
            // before anything is listening.
            mWallpaperBroadcastReceiver = new WallpaperBroadcastReceiver();
            registerReceiver(mWallpaperBroadcastReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));

            // The stream stays open after setStream returns; the receiver or
            // releaseWallpaperReceiver closes it.
            mFileInputStream = new FileInputStream(path);

            WallpaperManager wallpaperManager = WallpaperManager.getInstance(JeeOPlusApplication.getInstance());
            wallpaperManager.setStream(mFileInputStream);
        }
        catch(Exception e)
        {
            CoreApplication.trackException(e);
            // On any failure, the receiver and stream are released so a later attempt is not
            // blocked by the pending guard.
            releaseWallpaperReceiver();
        }
    }

    private void releaseWallpaperReceiver()
    {
        if(mWallpaperBroadcastReceiver != null)
        {
            unregisterReceiver(mWallpaperBroadcastReceiver);
            mWallpaperBroadcastReceiver = null;
        }
        if(mFileInputStream != null)
        {
            try
            {
                // A failure while closing is ignored; the field is cleared either way.
                mFileInputStream.close();
            }
            catch(Exception e)
            {
            }
            mFileInputStream = null;
        }
    }

    private void saveToFlatImage(String path)
    {
        Canvas canvas = null;
        Bitmap bitmap = null;
        try
        {
            // The output matches the on-screen image rect, so the composite is saved at view
            // resolution rather than the bitmap's native size.
            bitmap = Bitmap.createBitmap(mOriginalImageRect.width(), mOriginalImageRect.height(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            drawCanvasAnimatedImage(canvas, false);
            // Rotating by -90 undoes the on-screen rotation so the saved image is upright.
            if(mIsBackgroundLandscape)
            {
                Matrix matrix = new Matrix();
                matrix.setRotate(-90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }
            if(mIsOverlapImageRequired)
            {
                Bitmap overlapped_bitmap = JeeOPlusHelper.getOverlappedImage(bitmap, this);
                if(overlapped_bitmap != null)
                {
                    bitmap = overlapped_bitmap;
                }
            }
            JeeOPlusHelper.saveBitmap(bitmap, path);

            // Detaches the bitmap from the canvas before the bitmap is recycled.
            canvas.setBitmap(null);
            // Scanning lets media apps see the new file.
            JeeOPlusMediaHelper.scanMediaForNewFiles(new File(path));
        }
        catch(Exception e)
        {
            CoreApplication.trackException(e);
        }
        finally
        {
            // Recycles the final bitmap whether or not saving succeeded; exceptions are only
            // reported.
            if(bitmap != null)
            {
                bitmap.recycle();
            }
        }
    }

    private void shareInterAppData()
    {
        // Does nothing when the path is empty or the file is missing.
        if(mFileName != null && !mFileName.isEmpty())
        {
            File file = new File(mFileName);
            if(file.exists())
            {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.setType("image/*");
                // Shares the original file as a file Uri through a chooser, with the result
                // returned under RESULT_INTERAPP_ACTION.
                Uri newUri = Uri.fromFile(file);
                emailIntent.putExtra(Intent.EXTRA_STREAM, newUri);
                startActivityForResult(Intent.createChooser(emailIntent, JeeOPlusApplication.getInstance().getResources().getString(R.string.title_activity_simpledatareceive)), JeeOPlusConstants.RESULT_INTERAPP_ACTION);
            }
        }
    }

    private void scaleNormalImageRect(float x, float y)
    {
        // At zoom 1 the rect snaps back to the fitted rect.
        if(mScaleFactor == 1f)
        {
            mImageRect.set(mOriginalImageRect);
        }
        else
        {
            int width = (int) ((float) mOriginalImageRect.width() * mScaleFactor);
            int height = (int) ((float) mOriginalImageRect.height() * mScaleFactor);

            // A point inside the rect anchors the zoom: with an original width of 1080, factor 2.5
            // and a tap at x 400, the width becomes 2700 and left becomes -1.5*400 = -600. A pinch
            // passes (0, 0), so the rect grows evenly about its centre.
            if((x != 0f) && (y != 0f) && mImageRect.contains((int) x, (int) y))
            {
                mImageRect.left -= (mScaleFactor - 1f) * x;
                mImageRect.top -= (mScaleFactor - 1f) * y;
            }
            else
            {
                mImageRect.left -= (width - mImageRect.width())/2;
                mImageRect.top -= (height - mImageRect.height())/2;
            }

            // Clamps so the enlarged rect always covers the fitted rect on both sides, leaving no
            // empty band inside it.
            if(mImageRect.left > mOriginalImageRect.left)
            {
                mImageRect.left = mOriginalImageRect.left;
            }
            else if(mImageRect.left + width < mOriginalImageRect.right)
            {
                mImageRect.left = mOriginalImageRect.right - width;
            }
            mImageRect.right = mImageRect.left + width;

            if(mImageRect.top > mOriginalImageRect.top)
            {
                mImageRect.top = mOriginalImageRect.top;
            }
            else if(mImageRect.top + height < mOriginalImageRect.bottom)
            {
                mImageRect.top = mOriginalImageRect.bottom - height;
            }
            mImageRect.bottom = mImageRect.top + height;
        }
    }

    /**
     * Pans only along axes where the rect is larger than the window, keeping left at or below 0
     * and right at or above the window edge. For example, a left of -500 panned by 200 gives -300,
     * while a pan of 600 clamps to 0. Returns whether the rect changed, so callers repaint only
     * when needed.
     */
    private boolean translateNormalImageRect(float diffX, float diffY)
    {
        boolean status = false;

        int imageWidth = mImageRect.width();
        int imageHeight = mImageRect.height();

        int winWidth = mIsBackgroundLandscape ? mDisplayHeight : mDisplayWidth;
        int winHeight = mIsBackgroundLandscape ? mDisplayWidth : mDisplayHeight;

        if(imageWidth > winWidth)
        {
            if(diffX > 0f)
            {
                if(mImageRect.left + diffX > 0f)
                {
                    mImageRect.left = 0;
                    mImageRect.right = mImageRect.left + imageWidth;

                    status = true;
                }
                else if(mImageRect.left + diffX < 0f)
                {
                    mImageRect.left += diffX;
                    mImageRect.right = mImageRect.left + imageWidth;

                    status = true;
                }
            }
            else if(diffX < 0f)
            {
                if(mImageRect.right + diffX < winWidth)
                {
                    mImageRect.right = winWidth;
                    mImageRect.left = mImageRect.right - imageWidth;

                    status = true;
                }
                else if(mImageRect.right + diffX > winWidth)
                {
                    mImageRect.right += diffX;
                    mImageRect.left = mImageRect.right - imageWidth;

                    status = true;
                }
            }
        }

        if(imageHeight > winHeight)
        {
            if(diffY > 0f)
            {
                if(mImageRect.top + diffY > 0f)
                {
                    mImageRect.top = 0;
                    mImageRect.bottom = mImageRect.top + imageHeight;

                    status = true;
                }
                else if(mImageRect.top + diffY < 0f)
                {
                    mImageRect.top += diffY;
                    mImageRect.bottom = mImageRect.top + imageHeight;

                    status = true;
                }
            }
            else if(diffY < 0f)
            {
                if(mImageRect.bottom + diffY < winHeight)
                {
                    mImageRect.bottom = winHeight;
                    mImageRect.top = mImageRect.bottom - imageHeight;

                    status = true;
                }
                else if(mImageRect.bottom + diffY > winHeight)
                {
                    mImageRect.bottom += diffY;
                    mImageRect.top = mImageRect.bottom - imageHeight;

                    status = true;
                }
            }
        }

        return status;
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener
    {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            mMode = ZOOM;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            mMode = NONE;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // Multiplies the current zoom by the pinch step and clamps it to 1..5. For example,
            // 2.0 times 1.1 gives 2.2; at 5 a further pinch-out changes nothing and skips the
            // redraw.
            float scaleFactor = Math.max(MIN_ZOOM, Math.min(mScaleFactor * detector.getScaleFactor(), MAX_ZOOM));
            if(scaleFactor != mScaleFactor)
            {
                mScaleFactor = scaleFactor;
                scaleNormalImageRect(0, 0);
                drawCanvas();
            }
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent motionEvent)
        {
            // A new touch stops any fling in progress. Returning false lets the down event through
            // to the drag logic.
            mScrollAnimator.cancel();
            mFlingScroller.forceFinished(true);
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent)
        {
            final float x = mIsBackgroundLandscape ? motionEvent.getY() : motionEvent.getX();
            final float y = mIsBackgroundLandscape ? motionEvent.getX() : motionEvent.getY();
            // Toggles between the unzoomed view and 2.5x, anchored at the tap point.
            mScaleFactor = (mScaleFactor == 1f) ? MAX_ZOOM/2f : 1f;
            scaleNormalImageRect(x, y);
            drawCanvas();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float v, float v2)
        {
            if(mScaleFactor > 0f)
            {
                float diffX = mIsBackgroundLandscape ? (motionEvent2.getY() - motionEvent1.getY()) : (motionEvent2.getX() - motionEvent1.getX());
                float diffY = mIsBackgroundLandscape ? (motionEvent2.getX() - motionEvent1.getX()) : (motionEvent2.getY() - motionEvent1.getY());
                float velocityX = mIsBackgroundLandscape ? v2 : v;
                float velocityY = mIsBackgroundLandscape ? v : v2;
                // The fling targets are offsets that bring an edge of the zoomed rect to the
                // fitted rect. For example, a left of -600 swiped right scrolls by 600, and a
                // right of 2100 swiped left with a fitted right of 1080 scrolls by -1020.
                int newX = 0;
                int newY = 0;

                if((Math.abs(diffX) > SWIPE_MIN_DISTANCE) && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY))
                {
                    // Landscape targets go into the opposite scroller axis; the animator update
                    // swaps them back.
                    if(mIsBackgroundLandscape)
                    {
                        if(diffX > 0f)
                        {
                            newY = -mImageRect.left;     // Slide right - show left
                        }
                        else if (diffX < 0f)
                        {
                            newY = mOriginalImageRect.right - mImageRect.right;  // Slide left - show right
                        }
                    }
                    else
                    {
                        if(diffX > 0f)
                        {
                            newX = -mImageRect.left;     // Slide right - show left
                        }
                        else if (diffX < 0f)
                        {
                            newX = mOriginalImageRect.right - mImageRect.right;  // Slide left - show right
                        }
                    }
                }

                if((Math.abs(diffY) > SWIPE_MIN_DISTANCE) && (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY))
                {
                    if(mIsBackgroundLandscape)
                    {
                        if(diffY > 0f)
                        {
                            newX = -mImageRect.top;   // Slide down - show top
                        }
                        else if (diffY < 0f)
                        {
                            newX = mOriginalImageRect.bottom - mImageRect.bottom;   // Slide up - show bottom
                        }
                    }
                    else
                    {
                        if(diffY > 0f)
                        {
                            newY = -mImageRect.top;   // Slide down - show top
                        }
                        else if (diffY < 0f)
                        {
                            newY = mOriginalImageRect.bottom - mImageRect.bottom;   // Slide up - show bottom
                        }
                    }
                }

                // A fling that is too short or too slow, or that has no distance to travel, falls
                // through and is not consumed.
                if((newX != 0) || (newY != 0))
                {
                    // The scroller starts at 0, so the anchor is reset to measure each tick's
                    // change from zero.
                    mLastTouchX = mLastTouchY = 0;
                    mFlingScroller.startScroll(0, 0, newX, newY);
                    mScrollAnimator.start();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Handles the system wallpaper-changed broadcast: it confirms success, unregisters itself and
     * closes the stream. The null check skips broadcasts that arrive after
     * releaseWallpaperReceiver has already run.
     */
    private class WallpaperBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(mWallpaperBroadcastReceiver != null)
            {
                unregisterReceiver(mWallpaperBroadcastReceiver);
                mWallpaperBroadcastReceiver = null;

                if(mIsShowToast)
                {
                    Toast.makeText(ImageShowActivity.this, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                }
                else
                {
                    JeeOPlusHelper.showSnackbar(ImageShowActivity.this, R.id.view_image_parent_layout_id, R.string.wallpaper_set_successfully);
                }

                if(mFileInputStream != null)
                {
                    try
                    {
                        mFileInputStream.close();
                        mFileInputStream = null;
                    }
                    catch(Exception e)
                    {
                    }
                }
            }
        }
    }
}
