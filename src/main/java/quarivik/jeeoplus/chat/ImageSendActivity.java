/*
 * Shows one picture on a SurfaceView and lets the user layer an effect, stickers, a text item and
 * freehand strokes over it, then send the result back to the caller or save it. The byte mOption
 * holds the current mode: it decides which side panel is open, which buttons are dimmed, and how
 * onTouch reads touches, and updateActionLayout brings the controls in line after each mode
 * change. Edits change the shared lists (mDrawDataList, mGestureList) or the effect fields and
 * then call drawCanvas, which paints the background, then the strokes, then the draw objects in
 * list order. Saving either flattens the canvas into a bitmap or rewrites the JPEG with a new
 * thumbnail and the animation data spliced in. While a save runs, mIsSavingInProgress blocks
 * clicks, touches and back presses.
 */
package quarivik.jeeoplus.chat;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MotionEventCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.EmotIconEditText;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.ui.JeeOPlusTextView;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.ui.opengl.OpenGLEffect;
import quarivik.jeeoplus.ui.sticker.AnimationData;
import quarivik.jeeoplus.ui.sticker.AnimationFileHelper;
import quarivik.jeeoplus.ui.sticker.AnimationsFragment;
import quarivik.jeeoplus.ui.sticker.BaseDrawData;
import quarivik.jeeoplus.ui.sticker.EffectData;
import quarivik.jeeoplus.ui.sticker.EffectsFragment;
import quarivik.jeeoplus.ui.sticker.GestureDrawData;
import quarivik.jeeoplus.ui.sticker.OnEffectGridItemClickedListener;
import quarivik.jeeoplus.ui.sticker.OnStickerAnimationListener;
import quarivik.jeeoplus.ui.sticker.OnStickerGridItemClickedListener;
import quarivik.jeeoplus.ui.sticker.StickerDrawData;
import quarivik.jeeoplus.ui.sticker.StickerGridData;
import quarivik.jeeoplus.ui.sticker.StickerView;
import quarivik.jeeoplus.ui.sticker.StickersFragment;
import quarivik.jeeoplus.ui.sticker.TextDrawData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/**
 * Acts as its own click, touch and surface callback, and as the listener that the effect, sticker
 * and animation fragments report back to. Because of this, every control click and every surface
 * touch is routed by view id or by mode inside the one switch-based method that handles it.
 */
public class ImageSendActivity extends JeeOPlusActivity implements View.OnClickListener, View.OnTouchListener, SurfaceHolder.Callback,
        OnEffectGridItemClickedListener, OnStickerGridItemClickedListener, OnStickerAnimationListener {

    /**
     * Values for mOption. OPTION_INVALID means no panel is open; only in that mode do one-finger
     * drags, pinches and two-finger rotations act on objects already placed.
     */
    private static final byte OPTION_INVALID = 0;
    private static final byte OPTION_EFFECT = 1;
    private static final byte OPTION_STICKER = 2;
    private static final byte OPTION_TEXT = 3;
    private static final byte OPTION_GESTURE = 4;
    private static final byte OPTION_ANIMATION = 5;
    /**
     * Tags passed to FragmentTransaction.replace when each lazily built panel fragment is attached
     * to its frame layout.
     */
    private static final String KEY_EFFECTS_FRAGMENT_TAG = "effectsfragmenttag";
    private static final String KEY_STICKERS_FRAGMENT_TAG = "stickersfragmenttag";
    private static final String KEY_ANIMATIONS_FRAGMENT_TAG = "animationsfragmenttag";
    private EmotIconEditText mMessageCtl;
    private JeeOPlusTextView mDrawCountCtl;
    private ImageView mSaveCtl;
    private ImageView mDeleteAddonCtl;
    private RelativeLayout mParentLayout;
    private SurfaceView mSurfaceView;
    /**
     * mBackgroundBitmap is the decoded picture, sized for the viewport. When
     * mEffectBackgroundBitmap is not null, drawCanvas paints it in place of the plain background,
     * and its presence alone makes hasDataToSave true.
     */
    private Bitmap mBackgroundBitmap, mEffectBackgroundBitmap;
    /**
     * Factors that map background bitmap pixels to surface pixels. They stay 1 when the picture
     * fits the screen, and setControls resets them to 1 when the bitmap is downsampled and resized
     * to exactly the viewport.
     */
    private float mBackgroundScaleX = 1, mBackgroundScaleY = 1;
    private int mColor = Color.WHITE;
    /**
     * Current editing mode. Each add* method toggles it between OPTION_INVALID and its own value,
     * so tapping the same button twice closes that panel.
     */
    private byte mOption = OPTION_INVALID;
    private int mStickerImageSize, mStickerTextSize, mStickerTextPadding;
    private EffectData mEffectData = new EffectData();
    /**
     * True when the file is wider than tall. The viewport is then computed with width and height
     * swapped, the bitmap is drawn rotated by 90 degrees, and saved output is rotated back by -90
     * degrees.
     */
    private boolean mIsBackgroundLandscape;
    /**
     * Offset applied after the 90 degree canvas rotation, so a landscape bitmap lands back inside
     * the visible area instead of to the left of it.
     */
    private PointF mLandscapeTranslatePt = new PointF();
    /**
     * Area of the parent layout covered by the surface. Its size is the canvas size for saving and
     * thumbnails and the frame used to centre new stickers and text; its left and top turn surface
     * coordinates into parent coordinates.
     */
    private Rect mViewportRect = new Rect();
    /**
     * Object picked by the last single-finger ACTION_DOWN in OPTION_INVALID mode. It is moved by
     * ACTION_MOVE and possibly deleted on ACTION_UP.
     */
    private BaseDrawData mDrawObject;
    private ScaleGestureDetector mScaleGestureDetector;
    private RotationGestureDetector mRotationGestureDetector;
    /**
     * Lower limit in pixels for a scaled object: the diagonal for stickers, each side for text.
     * Pinches that would go below it are ignored.
     */
    private float mMinObjectDistance;
    private ArrayList<GestureDrawData> mGestureList = new ArrayList<>();
    /**
     * Draw order: later entries are painted on top and, in getDrawObjectOnPoint, are hit-tested
     * first, so the object the user sees on top is the one that gets picked.
     */
    private ArrayList<BaseDrawData> mDrawDataList = new ArrayList<>();
    private EffectsFragment mEffectsFragment;
    private boolean mIsEffectsFragmentInitialized;
    private StickersFragment mStickersFragment;
    private boolean mIsStickersFragmentInitialized;
    private AnimationsFragment mAnimationsFragment;
    private boolean mIsAnimationsFragmentInitialized;
    /**
     * Last touch position. The value (-1, -1) marks "no drag in progress" and blocks object moves
     * until a fresh ACTION_DOWN. The message field's drag listener reuses the y value.
     */
    private PointF mDragPt = new PointF();
    /**
     * Path of the current source picture. Successful saves point it at the file just written, so
     * later sends and saves read from that file.
     */
    private String mFileName;
    private String mSaveFileName;
    private String mSaveAnimatedFileName;
    /**
     * True while the picture is a fresh camera shot. Such a file is deleted when the user backs
     * out, becomes the flat save target, and is renamed on the first animated save, after which
     * this flag is cleared.
     */
    private boolean mIsCameraRequest;
    /**
     * Text object edited through mMessageCtl. Only one is created here; it is reused on later text
     * edits and set to null when the user drags it onto the delete control.
     */
    private TextDrawData mTextDrawData;
    private AnimatorSet mAnimatorSet;
    /**
     * Temporary StickerViews stacked over the surface during an animation preview.
     * resetAnimationPlay removes them from the parent layout.
     */
    private ArrayList<StickerView> mAnimationViewList = new ArrayList<>();
    private Handler mSaveFileHandler = new Handler();
    /**
     * Polls every 1000 ms while a save is running. Once mIsSavingInProgress is false it stops the
     * pulsing animation on the save button.
     */
    private Runnable mSaveFileRunnable;
    private boolean mIsFullScreenAvailable;
    /**
     * Set for the length of a save. While it is set, onBackPressed and onClick do nothing and
     * onTouch consumes touches without acting on them.
     */
    private boolean mIsSavingInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        // A recreated instance is closed instead of being restored. super.onCreate(null) is still
        // called first, because an Activity must call through to super in onCreate before it can
        // finish.
        if (savedInstanceState != null) {
            // Activity was recreated from a saved state - finish
            super.onCreate(null);
            finish();
        } else {
            Intent intent = getIntent();
            mFileName = intent.getStringExtra(JeeOPlusConstants.INTENT_TAG_FILE);
            mIsCameraRequest = intent.getBooleanExtra(JeeOPlusConstants.INTENT_ISCAMERA_REQUEST, false);
            String sourceActivity = intent.getStringExtra(JeeOPlusConstants.INTENT_SOURCE_ACTIVITY);
            // The theme has to be set before setContentView inflates the layout, or the views
            // would not pick it up.
            setTheme(JeeOPlusPreferences.getMainScreenTheme());
            super.onCreate(savedInstanceState, sourceActivity, getClass().getSimpleName(), 207, 208);
            setContentView(R.layout.activity_image_send);
            // setControls depends on the views from the layout just set, and on mFileName and
            // mIsCameraRequest read above.
            setControls();
            JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
        }
    }

    @Override
    public void onBackPressed() {
        if (! mIsSavingInProgress) {
            if (isSaveFileOptionsVisible()) {
                cancelFileSave();
            } else if (mOption == OPTION_EFFECT) {
                stopEffects();
                mOption = OPTION_INVALID;
                updateActionLayout();
            } else if (mOption == OPTION_STICKER || mOption == OPTION_TEXT || mOption == OPTION_ANIMATION) {
                mOption = OPTION_INVALID;
                updateActionLayout();
            } else {
                if (mAnimatorSet != null && mAnimatorSet.isRunning()) {
                    cancelAnimationPlay();
                } else {
                    // An unsent camera shot is deleted and the media store is rescanned, so the
                    // gallery no longer lists it. Any failure is swallowed so the screen still
                    // closes.
                    if (mIsCameraRequest) {
                        try {
                            File file = new File(mFileName);
                            if (file.exists()) {
                                file.delete();
                                JeeOPlusMediaHelper.scanMediaForNewFiles(file);
                            }
                        } catch (Exception ex) {
                            // NO ACTION
                        }
                    }
                    finish();
                    // JeeOPlusAnimationState.setOutgoing is called after finish, so the slide-out
                    // transition applies to this screen leaving.
                    super.onBackPressed();
                    JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
                }
            }
        }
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

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            makeFullScreen();
        }
    }

    // OnClickListener implementation
    public void onClick(View view) {
        if (! mIsSavingInProgress) {
            if (isSaveFileOptionsVisible()) {
                switch (view.getId()) {
                case R.id.sendimage_save_animated_image_id:
                case R.id.sendimage_save_animated_text_id:
                    saveToAnimatedImage(true);
                    break;
                case R.id.sendimage_save_flat_image_id:
                case R.id.sendimage_save_flat_text_id:
                    saveToFlatImage(true);
                    break;
                case R.id.send_image_save_id:
                    cancelFileSave();
                    break;
                default:
                    break;
                }
            } else {
                switch (view.getId()) {
                case R.id.send_image_id:
                    sendImage();
                    break;
                case R.id.send_image_save_id:
                    saveImage();
                    break;
                case R.id.send_image_add_filter_id:
                    addEffects();
                    break;
                case R.id.send_image_add_text_id:
                    addText();
                    break;
                case R.id.send_image_add_sticker_id:
                    addSticker();
                    break;
                case R.id.send_image_add_gesture_id:
                    addGesture();
                    break;
                case R.id.send_image_undogesture_id:
                    undoLastGesture();
                    break;
                case R.id.send_image_preview_id:
                case R.id.send_image_draw_count_id:
                    setAnimations();
                    break;
                case R.id.sendimage_color1_id:
                case R.id.sendimage_color2_id:
                case R.id.sendimage_color3_id:
                case R.id.sendimage_color4_id:
                case R.id.sendimage_color5_id:
                case R.id.sendimage_color6_id:
                case R.id.sendimage_color7_id:
                case R.id.sendimage_color8_id:
                case R.id.sendimage_color9_id:
                case R.id.sendimage_color10_id:
                    setColor(view);
                    break;
                // Each style button sets the text style, re-tints the three style icons, commits
                // the typed text through stopAddText and leaves text mode. The button does nothing
                // if no text object exists.
                case R.id.sendimage_textstyle1_id:
                    if (mOption == OPTION_TEXT && mTextDrawData != null) {
                        mTextDrawData.mStyle = TextDrawData.TEXT_STYLE_DEFAULT;
                        updateTextStyleControls();
                        stopAddText();
                        mOption = OPTION_INVALID;
                        updateActionLayout();
                    }
                    break;
                case R.id.sendimage_textstyle2_id:
                    if (mOption == OPTION_TEXT && mTextDrawData != null) {
                        mTextDrawData.mStyle = TextDrawData.TEXT_STYLE_UP_ARC;
                        updateTextStyleControls();
                        stopAddText();
                        mOption = OPTION_INVALID;
                        updateActionLayout();
                    }
                    break;
                case R.id.sendimage_textstyle3_id:
                    if (mOption == OPTION_TEXT && mTextDrawData != null) {
                        mTextDrawData.mStyle = TextDrawData.TEXT_STYLE_DOWN_ARC;
                        updateTextStyleControls();
                        stopAddText();
                        mOption = OPTION_INVALID;
                        updateActionLayout();
                    }
                    break;
                case R.id.surface_view_id:
                case R.id.send_image_parent_layout_id:
                    // Tapping outside the text editor while typing commits the text and closes
                    // text mode. In other modes these taps do nothing.
                    if (mOption == OPTION_TEXT) {
                        stopAddText();
                        mOption = OPTION_INVALID;
                        updateActionLayout();
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    // OnTouchListener implementation
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The return value tells the surface whether the event was used. Here every branch that
        // acts on the touch sets it to true.
        boolean shouldConsumeEvent = false;
        // With the save options open, any touch closes them and is consumed. During a save or a
        // running preview, touches are consumed and ignored.
        if (isSaveFileOptionsVisible()) {
            cancelFileSave();
            shouldConsumeEvent = true;
        } else if (! mIsSavingInProgress && (mAnimatorSet == null || ! mAnimatorSet.isRunning())) {
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            int action = MotionEventCompat.getActionMasked(motionEvent);
            boolean hasPointerCountMoreThanOne = (motionEvent.getPointerCount() > 1);
            if (mOption == OPTION_INVALID) { // Scale and rotate objects only when no option is active
                // The rotation detector is fed every event, including single-finger ones, because
                // it picks its object and first pointer id on ACTION_DOWN.
                boolean isRotationHandled = mRotationGestureDetector.onTouchEvent(motionEvent);
                if (hasPointerCountMoreThanOne) {
                    // A second finger ends any one-finger drag. With (-1, -1) stored, ACTION_MOVE
                    // will not move the object again until a new ACTION_DOWN, so the object does
                    // not jump when a finger lifts.
                    mDragPt.x = -1;
                    mDragPt.y = -1;
                    // Consume if either scale or rotate handled the event
                    if (mScaleGestureDetector.onTouchEvent(motionEvent) | isRotationHandled) {
                        mDeleteAddonCtl.setVisibility(View.INVISIBLE); // Hide delete control on scale
                        shouldConsumeEvent = true;
                    }
                } else if (isRotationHandled) {
                    mDeleteAddonCtl.setVisibility(View.INVISIBLE); // Hide delete control on rotate
                    shouldConsumeEvent = true;
                }
            }
            if (! shouldConsumeEvent) {
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // In stroke mode, a touch starts a new stroke at the finger and hides the
                    // controls until the finger lifts.
                    if (mOption == OPTION_GESTURE) {
                        mDragPt.x = x;
                        mDragPt.y = y;
                        startGesture(x, y);
                        shouldConsumeEvent = true;
                    } else if (! hasPointerCountMoreThanOne && mOption == OPTION_INVALID) {
                        mDrawObject = getDrawObjectOnPoint(x, y);
                        if (mDrawObject != null) {
                            mDragPt.x = x;
                            mDragPt.y = y;
                            shouldConsumeEvent = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mOption == OPTION_GESTURE) {
                        // Repeated moves to the same point are skipped, so no zero-length segments
                        // are added to the stroke.
                        if (mDragPt.x != x || mDragPt.y != y) {
                            mDragPt.x = x;
                            mDragPt.y = y;
                            moveGesture(x, y);
                        }
                        shouldConsumeEvent = true;
                    } else if (! hasPointerCountMoreThanOne && mOption == OPTION_INVALID && mDrawObject != null) {
                        if (mDragPt.x != -1 && mDragPt.y != -1) {
                            // Size is read before left and top move, so right and bottom follow
                            // and the object keeps its size. For example, a rect spanning 100 to
                            // 200 dragged from x 50 to x 70 ends up spanning 120 to 220.
                            float width = mDrawObject.mBoundRect.width();
                            float height = mDrawObject.mBoundRect.height();
                            mDrawObject.mBoundRect.left += (x - mDragPt.x);
                            mDrawObject.mBoundRect.right = mDrawObject.mBoundRect.left + width;
                            mDrawObject.mBoundRect.top += (y - mDragPt.y);
                            mDrawObject.mBoundRect.bottom = mDrawObject.mBoundRect.top + height;
                            mDragPt.x = x;
                            mDragPt.y = y;
                            // Half alpha signals that lifting the finger here will delete the
                            // object. The delete control is shown for as long as a drag is in
                            // progress.
                            if (isPointOnDeleteControl(x, y)) {
                                mDrawObject.setAlpha(128);
                            } else {
                                mDrawObject.setAlpha(255);
                            }
                            drawCanvas();
                            mDeleteAddonCtl.setVisibility(View.VISIBLE);
                            shouldConsumeEvent = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (mOption == OPTION_GESTURE) {
                        mDragPt.x = -1;
                        mDragPt.y = -1;
                        endGesture();
                        shouldConsumeEvent = true;
                    } else if (! hasPointerCountMoreThanOne && mOption == OPTION_INVALID && mDrawObject != null) {
                        // Lifting over the delete control removes the object. If it was the text
                        // item, the editor and mTextDrawData are cleared so the next text edit
                        // starts from scratch.
                        if (isPointOnDeleteControl(x, y)) {
                            removeFromDrawList(mDrawObject);
                            if (mDrawObject instanceof TextDrawData) {
                                mTextDrawData = null;
                                mMessageCtl.setText(null);
                            }
                            drawCanvas();
                        }
                        mDrawObject = null;
                        mDragPt.x = -1;
                        mDragPt.y = -1;
                        // The delete control fades out after every object drag ends, whether or
                        // not the object was deleted.
                        showControl(R.id.send_image_deleteaddon_id, false, true);
                        shouldConsumeEvent = true;
                    } else {
                        mDeleteAddonCtl.setVisibility(View.INVISIBLE);
                    }
                    break;
                default:
                    break;
                }
            }
        } else {
            shouldConsumeEvent = true;
        }
        return shouldConsumeEvent;
    }

    // SurfaceHolder.Callback implementation
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Redraws whenever the surface is created or resized, since a SurfaceView does not keep
        // what was drawn on it.
        drawCanvas(holder, false);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        drawCanvas(holder, false);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // NOT NEEDED
    }

    // OnEffectGridItemClickedListener implementation
    public void onEffectApplied(Bitmap bitmap, int effectId, ArrayList<OpenGLEffect.EffectParameter> parameters) {
        // The fragment is removed before its result is kept, then the mode closes and the canvas
        // is repainted with the effect bitmap. mEffectData keeps the id and parameters so that
        // saves and reloads can rebuild the effect.
        stopEffects();
        mEffectBackgroundBitmap = bitmap;
        mEffectData.mId = effectId;
        mEffectData.mParameters = parameters;
        mOption = OPTION_INVALID;
        updateActionLayout();
        drawCanvas();
    }

    // OnStickerGridItemClickedListener implementation
    public void onStickerGridItemClicked(final StickerGridData stickerGridData) {
        // The chosen sticker is added at the centre of the viewport and the sticker panel closes.
        stopStickers(stickerGridData);
        mOption = OPTION_INVALID;
        updateActionLayout();
    }

    // OnStickerAnimationListener implementation
    public void animateStickers() {
        // Passing true to drawCanvas paints only the background and strokes, so the StickerViews
        // added by startAnimationPlay are the only copies of the objects on screen while they
        // animate.
        mOption = OPTION_INVALID;
        updateActionLayout();
        drawCanvas(mSurfaceView.getHolder(), true);
        startAnimationPlay();
    }

    private void startAnimationPlay() {
        // The decelerate factor is stored as an integer resource but read as a float through
        // TypedValue.
        TypedValue speedFactor = new TypedValue();
        getResources().getValue(R.integer.deccelerator_factor, speedFactor, true);
        DecelerateInterpolator deccelerate = new DecelerateInterpolator(speedFactor.getFloat());
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.setInterpolator(deccelerate);
        mAnimatorSet.setDuration(getResources().getInteger(R.integer.stickers_animation_duration));
        // When the set finishes, the temporary views are removed and the normal canvas comes back.
        mAnimatorSet.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
                // NOT NEEDED
            }

            public void onAnimationEnd(Animator animation) {
                resetAnimationPlay();
            }

            public void onAnimationCancel(Animator animation) {
                // NOT NEEDED
            }

            public void onAnimationRepeat(Animator animation) {
                // NOT NEEDED
            }
        });
        // Controls are hidden without animation, so the preview starts on a clear screen.
        setLayoutControlsVisibility(false, false);
        // Create views and set animations
        mAnimationViewList.clear();
        ArrayList<Animator> animationList = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();
        // Builds one StickerView per draw object, offset by the surface margins so that it sits
        // where drawCanvas would paint the object. An object whose getAnimator returns null is
        // still shown, but it does not move.
        for (BaseDrawData drawData : mDrawDataList) {
            StickerView stickerView = (StickerView) inflater.inflate(R.layout.sticker_animation_view_item, null);
            stickerView.setDrawData(drawData, params.leftMargin, params.topMargin);
            Animator animator = stickerView.getAnimator(mViewportRect.width(), mViewportRect.height());
            if (animator != null) {
                animationList.add(animator);
            }
            mAnimationViewList.add(stickerView);
            mParentLayout.addView(stickerView);
        }
        // All animators start together and share the set's duration and interpolator.
        mAnimatorSet.playTogether(animationList);
        mAnimatorSet.start();
    }

    private void cancelAnimationPlay() {
        // cancel() runs the listener's onAnimationEnd as well, so the preview views are removed
        // before this call returns.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            resetAnimationPlay();
        }
    }

    private void resetAnimationPlay() {
        // The field is cleared first, so isRunning checks elsewhere see no preview.
        mAnimatorSet = null;
        // Remove animation views
        for (StickerView animationView : mAnimationViewList) {
            mParentLayout.removeView(animationView);
        }
        mAnimationViewList.clear();
        setLayoutControlsVisibility(true, true);
        drawCanvas();
    }

    private void makeFullScreen() {
        if (mIsFullScreenAvailable) {
            // Sticky immersive mode hides the status and navigation bars and lets a swipe reveal
            // them only for a moment.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void setControls() {
        int screenWidth, screenHeight;
        // Full screen is checked only on API 17 and above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mIsFullScreenAvailable = false;
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            int realWidth = realMetrics.widthPixels;
            int realHeight = realMetrics.heightPixels;
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            int displayHeight = metrics.heightPixels;
            int displayWidth = metrics.widthPixels;
            mIsFullScreenAvailable = (realWidth >= displayWidth || realHeight >= displayHeight);
        }
        makeFullScreen();
        // With full screen on, the size comes from the display metrics; without it, the size
        // stored in the ACTIVITY_WIDTH and ACTIVITY_HEIGHT preferences is used.
        if (mIsFullScreenAvailable) {
            DisplayMetrics metrics = JeeOPlusHelper.getDisplayMetrics(this);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        } else {
            screenWidth = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH);
            screenHeight = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_HEIGHT);
        }
        BitmapFactory.Options options = JeeOPlusHelper.getBitmapInfo(mFileName);
        // A landscape file is laid out as if it were portrait. A 4000x3000 file gives
        // originalWidth 3000 and originalHeight 4000, and it is drawn rotated.
        mIsBackgroundLandscape = (options.outWidth > options.outHeight);
        int originalWidth = (mIsBackgroundLandscape ? options.outHeight : options.outWidth);
        int originalHeight = (mIsBackgroundLandscape ? options.outWidth : options.outHeight);
        // Each axis is handled on its own. On a 1080 px wide screen, a 720 px wide image is
        // centred at left 180 and right 900 with no scaling, while a 3000 px wide image gets right
        // 1080 and mBackgroundScaleX 0.36.
        if (originalWidth < screenWidth) {
            mViewportRect.left = (screenWidth - originalWidth) / 2;
            mViewportRect.right = mViewportRect.left + originalWidth; // Don't scale to keep original size
        } else {
            mViewportRect.right = screenWidth; // Scale to fit
            mBackgroundScaleX = (float) screenWidth / originalWidth;
        }
        if (originalHeight < screenHeight) {
            mViewportRect.top = (screenHeight - originalHeight) / 2;
            mViewportRect.bottom = mViewportRect.top + originalHeight; // Don't scale to keep original size
        } else {
            mViewportRect.bottom = screenHeight; // Scale to fit
            mBackgroundScaleY = (float) screenHeight / originalHeight;
        }
        if (mIsBackgroundLandscape) {
            mLandscapeTranslatePt.x = 0;
            // After a 90 degree rotation the bitmap would lie at negative x. A negative y
            // translate in the rotated frame shifts it right by its height, capped at the screen
            // width. The value is divided by mBackgroundScaleX because the canvas is already
            // scaled when the translate is applied.
            mLandscapeTranslatePt.y = (-(options.outHeight < screenWidth ? options.outHeight : screenWidth)) / mBackgroundScaleX;
        }
        mParentLayout = (RelativeLayout)findViewById(R.id.send_image_parent_layout_id);
        mSurfaceView = (SurfaceView)findViewById(R.id.surface_view_id);
        mSaveCtl = (ImageView)findViewById(R.id.send_image_save_id);
        mDeleteAddonCtl = (ImageView)findViewById(R.id.send_image_deleteaddon_id);
        mDrawCountCtl = (JeeOPlusTextView)findViewById(R.id.send_image_draw_count_id);
        mMessageCtl = (EmotIconEditText)findViewById(R.id.send_image_message_id);
        // Create Background Bitmap
        int requiredWidth = mViewportRect.width();
        int requiredHeight = mViewportRect.height();
        // With no downsampling, the full file is decoded mutable and drawn through the scale
        // factors. Otherwise it is downsampled, then resized to exactly the viewport (with the
        // sides swapped for landscape), so no further scaling is needed.
        int sampleSize = CoreHelper.computeSampleSize(mFileName, requiredWidth, requiredHeight);
        if (sampleSize == 1) {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inMutable = true;
            mBackgroundBitmap = BitmapFactory.decodeFile(mFileName, bitmapOptions);
        } else {
            mBackgroundScaleX = 1;
            mBackgroundScaleY = 1;
            Bitmap bitmap = CoreHelper.createScaledBitmap(null, mFileName, sampleSize);
            if (bitmap == null) {
                return;
            }
            if (mIsBackgroundLandscape) {
                mBackgroundBitmap = Bitmap.createScaledBitmap(bitmap, requiredHeight, requiredWidth, false);
                mLandscapeTranslatePt.x = 0;
                // Same shift as above, but measured from the resized bitmap, whose height equals
                // the viewport width.
                mLandscapeTranslatePt.y = (-(mBackgroundBitmap.getHeight() < screenWidth ? mBackgroundBitmap.getHeight() : screenWidth)) / mBackgroundScaleX;
            } else {
                mBackgroundBitmap = Bitmap.createScaledBitmap(bitmap, requiredWidth, requiredHeight, false);                
            }
            // The intermediate downsampled bitmap is no longer needed once the resized copy
            // exists.
            bitmap.recycle();
        }
        if (mBackgroundBitmap != null) {
            // A camera shot is overwritten by a flat save. Any other source gets a new temporary
            // .jpg path in the output folder.
            if (mIsCameraRequest) {
                mSaveFileName = mFileName;
            } else {
                mSaveFileName = JeeOPlusMediaHelper.getOutputMediaFolder(1)
                        + File.separator + JeeOPlusHelper.getTemporaryFileName("jpg");
            }
            // A file that already holds animated data is reused as the animated target, and its
            // effect, objects and strokes are loaded back into the fields. Any other source gets a
            // new prefixed temporary path.
            if (mIsCameraRequest || ! AnimationFileHelper.hasAnimatedData(mFileName)) {
                mSaveAnimatedFileName = JeeOPlusMediaHelper.getOutputMediaFolder(3)
                        + File.separator
                        + AnimationFileHelper.ANIMATION_FILE_PREFIX
                        + JeeOPlusHelper.getTemporaryFileName(AnimationFileHelper.EXTENSION);
            } else {
                mSaveAnimatedFileName = mFileName;
                // Reuse the existing animation file and load its data
                AnimationFileHelper.getAnimationData(mFileName, mMessageCtl.getTypeface(), mEffectData,
                        mDrawDataList, mGestureList);
            }
            mSaveFileRunnable = new Runnable() {
                // Keeps re-posting itself every second until the save flag drops, then stops the
                // save button's pulse. The pulse therefore lasts at least one second.
                public void run() {
                    if (mIsSavingInProgress) {
                        mSaveFileHandler.postDelayed(mSaveFileRunnable, 1000);
                    } else {
                        stopSaveAnimation();
                    }
                }
            };
            // Touch control initializations
            mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureListener());
            mRotationGestureDetector = new RotationGestureDetector();
            mDragPt.x = -1;
            mDragPt.y = -1;
            mMinObjectDistance = getResources().getDimensionPixelSize(R.dimen.stickers_min_size);
            mStickerImageSize = getResources().getDimensionPixelSize(R.dimen.stickers_image_size);
            mStickerTextSize = getResources().getDimensionPixelSize(R.dimen.stickers_text_size);
            mStickerTextPadding = getResources().getDimensionPixelSize(R.dimen.inner_margin_horizontal);
            // Keep keyboard hidden and pan the window when it shows
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            mParentLayout.setOnClickListener(this);
            mSurfaceView.setOnTouchListener(this);
            mSurfaceView.getHolder().addCallback(this);
            // The surface is sized and placed exactly over the viewport. Touch coordinates are
            // therefore viewport-relative, and isPointOnDeleteControl adds the margins back.
            RelativeLayout.LayoutParams surfaceViewParams = new RelativeLayout.LayoutParams(mViewportRect.width(), mViewportRect.height());
            surfaceViewParams.setMargins(mViewportRect.left, mViewportRect.top, 0, 0);
            mSurfaceView.setLayoutParams(surfaceViewParams);
            // Dragging the message field moves its top margin by the finger's vertical change.
            // Returning false lets the EditText still handle the touch for focus and the cursor.
            mMessageCtl.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    float y = motionEvent.getY();
                    int action = MotionEventCompat.getActionMasked(motionEvent);
                    switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mDragPt.y = y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float diff = y - mDragPt.y;
                        if (Math.abs(diff) > 0) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMessageCtl.getLayoutParams();
                            if (params != null) {
                                params.setMargins(params.leftMargin, params.topMargin + (int)diff,
                                        params.rightMargin, params.bottomMargin);
                                mMessageCtl.setLayoutParams(params);
                                mDragPt.y = y;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        mDragPt.y = -1;
                        break;
                    default:
                        break;
                    }
                    return false;
                }
            });
            mMessageCtl.setOnKeyPreImeListener(new EmotIconEditText.onKeyPreImeListener() {
                public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                    // Closing the keyboard with back is seen here before the IME handles it, and
                    // full screen is restored. Returning false keeps the default back handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        makeFullScreen();
                    }
                    return false;
                }

                public void handleInputConnection(Uri mediaUri, String mimeType) {
                    // NOT NEEDED
                }
            });
            mMessageCtl.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                    // Keeps the text object's string in step with the editor, so scaling and
                    // drawing use what was typed.
                    if (mTextDrawData != null) {
                        mTextDrawData.mText = editable.toString();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // NOT NEEDED
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // NOT NEEDED
                }
            });
            // Enable click listeners
            setProperties(R.id.surface_view_id);
            setProperties(R.id.send_image_id);
            setProperties(R.id.send_image_save_id);
            setProperties(R.id.send_image_add_filter_id);
            setProperties(R.id.send_image_add_text_id);
            setProperties(R.id.send_image_add_sticker_id);
            setProperties(R.id.send_image_add_gesture_id);
            setProperties(R.id.send_image_undogesture_id);
            setProperties(R.id.send_image_preview_id);
            setProperties(R.id.send_image_draw_count_id);
            setProperties(R.id.sendimage_color1_id);
            setProperties(R.id.sendimage_color2_id);
            setProperties(R.id.sendimage_color3_id);
            setProperties(R.id.sendimage_color4_id);
            setProperties(R.id.sendimage_color5_id);
            setProperties(R.id.sendimage_color6_id);
            setProperties(R.id.sendimage_color7_id);
            setProperties(R.id.sendimage_color8_id);
            setProperties(R.id.sendimage_color9_id);
            setProperties(R.id.sendimage_color10_id);
            setProperties(R.id.sendimage_textstyle1_id);
            setProperties(R.id.sendimage_textstyle2_id);
            setProperties(R.id.sendimage_textstyle3_id);
            setProperties(R.id.sendimage_save_animated_image_id);
            setProperties(R.id.sendimage_save_animated_text_id);
            setProperties(R.id.sendimage_save_flat_image_id);
            setProperties(R.id.sendimage_save_flat_text_id);
            // Initialize values
            setColor(findViewById(R.id.sendimage_color7_id));
            setActionControlColor(R.id.send_image_add_text_id);
            setActionControlColor(R.id.send_image_add_gesture_id);
            updateActionLayout();
            updateDrawCount();
            // Animate and adjust areas
            ImageView imageView = (ImageView) findViewById(R.id.send_image_id);
            AnimationHelper.startCenterAnimation(imageView, this, true, null);
            // Apply loaded animation details
            if (mEffectData.mId > 0) {
                mEffectBackgroundBitmap = EffectsFragment.getEffectBitmap(mBackgroundBitmap, mEffectData.mId, mEffectData.mParameters);
            }
            // The first loaded text object becomes the editable one: its colour becomes the
            // current colour, its string fills the editor, and the editor is centred vertically in
            // the viewport. Any further text objects stay as they are.
            for (BaseDrawData baseDrawData : mDrawDataList) {
                if (baseDrawData instanceof TextDrawData) {
                    mTextDrawData = (TextDrawData) baseDrawData;
                    mColor = mTextDrawData.mPaint.getColor();
                    setCurrentColor();
                    mMessageCtl.setText(mTextDrawData.mText);
                    mMessageCtl.setSelection(mMessageCtl.length());
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMessageCtl.getLayoutParams();
                    if (params != null) {
                        int top = (mViewportRect.top + mViewportRect.bottom
                                - mMessageCtl.getMeasuredHeight()) / 2;
                        params.setMargins(params.leftMargin, top, params.rightMargin, params.bottomMargin);
                        mMessageCtl.setLayoutParams(params);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Registers this activity as the click handler for the view with the given id.
     */
    private void setProperties(int contorlId) {
        View view = findViewById(contorlId);
        view.setOnClickListener(this);
    }

    private void setSelection(int controlId, boolean isSelected) {
        View view = findViewById(controlId);
        // A dimmed icon (alpha 0.3) marks a button whose mode is not the active one.
        view.setAlpha(isSelected ? 1.0f : 0.3f);
    }

    private void setColor(View colorView) {
        ColorDrawable colorDrawable = (ColorDrawable)colorView.getBackground();
        // The swatch's background must be a ColorDrawable for this cast. A view with no background
        // counts as white.
        mColor = (colorDrawable == null ? Color.WHITE : colorDrawable.getColor());
        setCurrentColor();
    }

    private void setCurrentColor() {
        // The stroke icon always shows the current colour, since new strokes take mColor when they
        // start. Text is recoloured only while text mode is on or before any text exists, so
        // picking a colour for strokes leaves finished text alone.
        setActionControlColor(R.id.send_image_add_gesture_id);
        if (mTextDrawData == null || mOption == OPTION_TEXT) {
            setActionControlColor(R.id.send_image_add_text_id);
            mMessageCtl.setTextColor(mColor);
            if (mTextDrawData != null) {
                mTextDrawData.mPaint.setColor(mColor);
                updateTextStyleControls();
            }
        }
    }

    private void setActionControlColor(int controlId) {
        ImageView imageView = (ImageView) findViewById(controlId);
        imageView.setColorFilter(mColor);
    }

    private void setVisibility(int controlId, boolean isVisible) {
        View view = findViewById(controlId);
        view.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateActionLayout() {
        // With no mode, all five buttons are full strength; otherwise only the active one is.
        if (mOption == OPTION_INVALID) {
            setSelection(R.id.send_image_add_filter_id, true);
            setSelection(R.id.send_image_add_text_id, true);
            setSelection(R.id.send_image_add_sticker_id, true);
            setSelection(R.id.send_image_add_gesture_id, true);
            setSelection(R.id.send_image_preview_id, true);
        } else {
            setSelection(R.id.send_image_add_filter_id, mOption == OPTION_EFFECT);
            setSelection(R.id.send_image_add_text_id, mOption == OPTION_TEXT);
            setSelection(R.id.send_image_add_sticker_id, mOption == OPTION_STICKER);
            setSelection(R.id.send_image_add_gesture_id, mOption == OPTION_GESTURE);
            setSelection(R.id.send_image_preview_id, mOption == OPTION_ANIMATION);
        }
        // Each of the effect, sticker and animation panels replaces the colour bar and the send
        // and save buttons. With no panel open those come back, and save shows only when there is
        // something to save and text is not being edited.
        if (mOption == OPTION_EFFECT) {
            setVisibility(R.id.sendimage_effects_layout_id, true);
            setVisibility(R.id.sendimage_stickers_layout_id, false);
            setVisibility(R.id.sendimage_animations_layout_id, false);
            setVisibility(R.id.send_image_color_layout_id, false);
            setVisibility(R.id.send_image_id, false);
            setVisibility(R.id.send_image_save_id, false);
        } else if (mOption == OPTION_STICKER) {
            setVisibility(R.id.sendimage_effects_layout_id, false);
            setVisibility(R.id.sendimage_stickers_layout_id, true);
            setVisibility(R.id.sendimage_animations_layout_id, false);
            setVisibility(R.id.send_image_color_layout_id, false);
            setVisibility(R.id.send_image_id, false);
            setVisibility(R.id.send_image_save_id, false);
        } else if (mOption == OPTION_ANIMATION) {
            setVisibility(R.id.sendimage_effects_layout_id, false);
            setVisibility(R.id.sendimage_stickers_layout_id, false);
            setVisibility(R.id.sendimage_animations_layout_id, true);
            setVisibility(R.id.send_image_color_layout_id, false);
            setVisibility(R.id.send_image_id, false);
            setVisibility(R.id.send_image_save_id, false);
        } else {
            setVisibility(R.id.sendimage_effects_layout_id, false);
            setVisibility(R.id.sendimage_stickers_layout_id, false);
            setVisibility(R.id.sendimage_animations_layout_id, false);
            setVisibility(R.id.send_image_color_layout_id, true);
            setVisibility(R.id.send_image_id, true);
            setVisibility(R.id.send_image_save_id, (hasDataToSave() && mOption != OPTION_TEXT));
        }
        if (mOption != OPTION_GESTURE) {
            setVisibility(R.id.send_image_undogesture_id, false);
        }
        // Leaving text mode hides the keyboard and restores full screen, since showing the
        // keyboard may have dropped the immersive flags.
        if (mOption != OPTION_TEXT) {
            setVisibility(R.id.send_image_textstyle_layout_id, false);
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(mMessageCtl.getWindowToken(), 0);
            // Reset window state
            makeFullScreen();
        }
        mMessageCtl.setVisibility(mOption != OPTION_TEXT ? View.INVISIBLE : View.VISIBLE);
        // Any mode change stops a running preview.
        if (mAnimatorSet != null && mAnimatorSet.isRunning()) {
            cancelAnimationPlay();
        }
    }

    /**
     * Hides or shows the on-screen chrome as a group, around stroke drawing and animation
     * previews. The save button follows the same rule as in updateActionLayout, and only the
     * controls for the current mode are included.
     */
    private void setLayoutControlsVisibility(boolean isVisible, boolean useAnimation) {
        showControl(R.id.send_image_controls_layout_id, isVisible, useAnimation);
        showControl(R.id.send_image_draw_count_id, isVisible, useAnimation);
        showControl(R.id.send_image_color_layout_id, isVisible, useAnimation);
        showControl(R.id.send_image_id, isVisible, useAnimation);
        showControl(R.id.send_image_save_id, 
                (hasDataToSave() && mOption != OPTION_TEXT && isVisible),
                (hasDataToSave() && mOption != OPTION_TEXT && useAnimation));
        if (mOption == OPTION_TEXT) {
            showControl(R.id.send_image_textstyle_layout_id, isVisible, useAnimation);
        } else if (mOption == OPTION_GESTURE) {
            showControl(R.id.send_image_undogesture_id, isVisible, useAnimation);
        }
    }

    private void updateTextStyleControls() {
        // The selected style icon is tinted with the text colour and the other two are white. This
        // method requires mTextDrawData to be non-null.
        ImageView imageView = (ImageView) findViewById(R.id.sendimage_textstyle1_id);
        imageView.setColorFilter(mTextDrawData.mStyle == TextDrawData.TEXT_STYLE_DEFAULT ? mTextDrawData.mPaint.getColor() : Color.WHITE);
        imageView = (ImageView) findViewById(R.id.sendimage_textstyle2_id);
        imageView.setColorFilter(mTextDrawData.mStyle == TextDrawData.TEXT_STYLE_UP_ARC ? mTextDrawData.mPaint.getColor() : Color.WHITE);
        imageView = (ImageView) findViewById(R.id.sendimage_textstyle3_id);
        imageView.setColorFilter(mTextDrawData.mStyle == TextDrawData.TEXT_STYLE_DOWN_ARC ? mTextDrawData.mPaint.getColor() : Color.WHITE);
    }

    private void showControl(int controlId, boolean isShow, boolean useAnimation) {
        showControl(controlId, isShow, useAnimation, R.anim.anim_fade_in_1sec, R.anim.anim_fade_out);
    }

    private void showControlLeft(int controlId, boolean isShow, boolean useAnimation) {
        showControl(controlId, isShow, useAnimation, R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
    }

    private void showFloatingButtonControl(int controlId, boolean isShow, boolean useAnimation) {
        showControl(controlId, isShow, useAnimation, R.anim.anim_center_out, R.anim.anim_center_in);
    }

    /**
     * When animated, the visibility is set in onAnimationEnd, so a view that is being hidden stays
     * visible while its exit animation plays.
     */
    private void showControl(int controlId, boolean isShow, boolean useAnimation, int showAnimation, int hideAnimation) {
        final View view = findViewById(controlId);
        if (useAnimation) {
            Animation anim = AnimationUtils.loadAnimation(JeeOPlusApplication.getInstance(),
                    (isShow ? showAnimation : hideAnimation));
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    // NOT NEEDED
                }

                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                    // NOT NEEDED
                }
            });
            view.startAnimation(anim);
        } else {
            view.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void sendImage() {
        ImageView imageView = (ImageView) findViewById(R.id.send_image_id);
        // Runs after the send button's exit animation. If anything was added, the animated file is
        // written first, so the result carries the path that saveToAnimatedImage leaves in
        // mFileName; otherwise the untouched source path is returned.
        Runnable actionRunnable = new Runnable() {
            public void run() {
                Intent intent = new Intent();
                // If anything was added, save current drawing as animation file
                if (hasDataToSave()) {
                    saveToAnimatedImage(false);
                    intent.putExtra(JeeOPlusConstants.INTENT_IS_ANIMATED_FILE, true);
                    intent.putExtra(JeeOPlusConstants.INTENT_HAS_ANIMATION,
                            AnimationFileHelper.hasAnimation(mDrawDataList));
                    intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, mFileName);
                } else {
                    intent.putExtra(JeeOPlusConstants.INTENT_IS_ANIMATED_FILE, false);
                    intent.putExtra(JeeOPlusConstants.INTENT_HAS_ANIMATION, false);
                    intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, mFileName);
                }
                setResult(RESULT_OK, intent);
                finish();
                JeeOPlusAnimationState.getInstance().setOutgoing(ImageSendActivity.this, R.anim.anim_slide_in_top);
            }
        };
        AnimationHelper.startCenterAnimation(imageView, this, false, actionRunnable);
    }

    private boolean hasDataToSave() {
        // True if an effect is applied, a stroke exists, or a draw object exists.
        return (mEffectBackgroundBitmap != null || ! mGestureList.isEmpty() || ! mDrawDataList.isEmpty());
    }

    private boolean isSaveFileOptionsVisible() {
        View view = findViewById(R.id.sendimage_save_options_layout_id);
        return (view.getVisibility() == View.VISIBLE);
    }

    @SuppressWarnings("deprecation")
    private void saveImage() {
        int color = getResources().getColor(R.color.stickers_save_background_color);
        mSaveCtl.setColorFilter(color);
        showControlLeft(R.id.sendimage_save_options_layout_id, true, true);
    }

    private void cancelFileSave() {
        // Also clears the saving flag, so the save runnable stops the pulse at its next poll.
        mIsSavingInProgress = false;
        showControlLeft(R.id.sendimage_save_options_layout_id, false, true);
        mSaveCtl.clearColorFilter();
    }

    private void startSaveAnimation() {
        // Closes the save options, clears the button tint, then pulses the button endlessly. The
        // delayed runnable ends the pulse once the save completes.
        if (isSaveFileOptionsVisible()) {
            showControlLeft(R.id.sendimage_save_options_layout_id, false, true);
        }
        Animation scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_zoom_out);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setDuration(500);
        mSaveCtl.clearColorFilter();
        mSaveCtl.startAnimation(scaleAnimation);
        mSaveFileHandler.postDelayed(mSaveFileRunnable, 1000);
    }

    private void stopSaveAnimation() {
        mSaveCtl.clearAnimation();
    }

    private byte[] createThumbnail() {
        // Shrink the thumbnail by 10% until its JPEG data fits in 64 KB
        for (int sWidth = AnimationFileHelper.THUMBNAIL_WIDTH_PX; sWidth > 0; sWidth = (int)(0.9f * sWidth)) {
            byte[] bArray;
            try {
                // Height keeps the viewport's aspect. For a 1080x1920 viewport, a 200 px wide
                // thumbnail is 355 px tall.
                int sHeight = (int)((float)mViewportRect.height()/mViewportRect.width() * sWidth);
                Bitmap thumbnail = Bitmap.createBitmap(sWidth, sHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(thumbnail);
                float sx = (float)sWidth / mViewportRect.width();
                float sy = (float)sHeight / mViewportRect.height();
                canvas.scale(sx, sy);
                // The canvas is pre-scaled, so drawCanvas paints the full viewport scene into the
                // small bitmap.
                drawCanvas(canvas, false, true);
                if (mIsBackgroundLandscape) {
                    // Thumbnail bitmap should also be rotated
                    Matrix matrix = new Matrix();
                    // Rotated by -90 degrees so the thumbnail matches the file's landscape
                    // orientation rather than the portrait screen layout.
                    matrix.setRotate(-90.0f);
                    thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(),
                                    thumbnail.getHeight(), matrix, false);
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Quality 100 keeps the most detail. The size limit is met by shrinking the image,
                // not by lowering the quality.
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                bArray = stream.toByteArray();
            } catch (Exception ex) {
                CoreApplication.trackException(ex);
                break;
            }
            if (bArray.length < 65536) {
                return bArray;
            }
        }
        return null;
    }

    /**
     * Writes a copy of the source JPEG with its header rewritten, a new thumbnail and the current
     * animation data, followed by the rest of the source. When source and target are the same
     * file, it writes to a .tmp file and renames it afterwards.
     */
    private void saveToAnimatedImage(boolean useAnimation) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            CoreHelper.logMetrics(206, 0);
            mIsSavingInProgress = true;
            if (useAnimation) {
                startSaveAnimation();
            }
            // File the animated data is written to; moved to mSaveAnimatedFileName afterwards if they differ
            String destFileName;
            if (mIsCameraRequest) {
                // The camera shot is renamed to the animated target path and becomes the source.
                // The new data goes to .tmp, because a file cannot be read and rewritten in place.
                mIsCameraRequest = false;
                // Move the camera file to the animated file name
                File sourceFile = new File(mFileName);
                sourceFile.renameTo(new File(mSaveAnimatedFileName));
                mFileName = mSaveAnimatedFileName;
                destFileName = mSaveAnimatedFileName + ".tmp";
            } else if (!AnimationFileHelper.isJPGExtensionFileName(mFileName)) {
                // Create a copy of image data and set it as background
                if (!JeeOPlusHelper.saveBitmap(mBackgroundBitmap, mSaveAnimatedFileName)) {
                    return;
                }
                mFileName = mSaveAnimatedFileName;
                destFileName = mSaveAnimatedFileName + ".tmp";
            } else if (mFileName.equalsIgnoreCase(mSaveAnimatedFileName)) {
                destFileName = mSaveAnimatedFileName + ".tmp";
            } else {
                destFileName = mSaveAnimatedFileName;
            }
            inputStream = new FileInputStream(mFileName);
            // Tri-state result: null means the stream is not a JPEG, and true or false tells
            // whether an EXIF header is present.
            Boolean hasEXIFHeader = AnimationFileHelper.skipEXIFHeader(inputStream);
            if (hasEXIFHeader == null) {
                // Not a JPEG file
                inputStream.close();
                inputStream = null;
                // Same fallback as for a non-JPG name: the background is written out and read back
                // in as a source with no EXIF header.
                if (!JeeOPlusHelper.saveBitmap(mBackgroundBitmap, mSaveAnimatedFileName)) {
                    return;
                }
                mFileName = mSaveAnimatedFileName;
                destFileName = mSaveAnimatedFileName + ".tmp";
                inputStream = new FileInputStream(mFileName);
                hasEXIFHeader = false;
            }

            int readCount;
            outputStream = new FileOutputStream(destFileName);
            byte[] buffer = new byte[65536];
            int processedDataLength;
            // With EXIF, the JFIF header is written first and then the original
            // EXIF_JFIF_HEADER_SIZE bytes are copied. Without it, the first JPEG_HEADER_SIZE bytes
            // are copied with their last two (size) bytes set to zero.
            if (hasEXIFHeader) {
                processedDataLength = AnimationFileHelper.EXIF_JFIF_HEADER_SIZE;
                inputStream.read(buffer, 0, processedDataLength);
                AnimationFileHelper.writeExifJFIFHeader(outputStream);
                outputStream.write(buffer, 0, processedDataLength);
            } else {
                processedDataLength = AnimationFileHelper.JPEG_HEADER_SIZE;
                inputStream.read(buffer, 0, processedDataLength);
                // Modify size region of the header to 0
                buffer[processedDataLength - 2] = 0x00;
                buffer[processedDataLength - 1] = 0x00;
                outputStream.write(buffer, 0, processedDataLength);
            }
            // The thumbnail block is left out when no size fits the limit.
            byte[] thumbnail = createThumbnail();
            if (thumbnail != null) {
                AnimationFileHelper.writeThumbnail(outputStream, thumbnail);
            }
            // Any thumbnail and animation blocks already in the source are skipped, so re-saving
            // an animated file replaces them instead of adding a second copy.
            AnimationFileHelper.skipThumbnailHeaderData(inputStream);
            AnimationFileHelper.skipAnimationHeaderData(inputStream);
            AnimationFileHelper.writeAnimationData(outputStream, mEffectData, mDrawDataList, mGestureList,
                    mViewportRect.width(), mViewportRect.height());
            // The remaining image data is copied unchanged in chunks of up to 65536 bytes.
            while ((readCount = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readCount);
            }
            inputStream.close();
            inputStream = null;
            outputStream.close();
            outputStream = null;
            // When the data went to a .tmp file, the old target is deleted and the .tmp file is
            // renamed into its place.
            if (destFileName.equalsIgnoreCase(mSaveAnimatedFileName)) {
                mFileName = mSaveAnimatedFileName;
            } else {
                // Replace the animated file with the newly written one
                File file = new File(mSaveAnimatedFileName);
                file.delete();
                file = new File(destFileName);
                file.renameTo(new File(mSaveAnimatedFileName));
            }
            // Update gallery and return
            JeeOPlusMediaHelper.scanMediaForNewFiles(new File(mFileName));
            mIsCameraRequest = false;
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignoreEx) {
                    // NO ACTION
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignoreEx) {
                    // NO ACTION
                }
            }
            // Cleared even when a step fails or returns early, so input is unblocked and the poll
            // stops the pulse.
            mIsSavingInProgress = false;
        }
    }

    /**
     * Renders the full-size scene (background, strokes and objects) into a bitmap of the
     * viewport's size, rotates it back for landscape sources, and writes it to mSaveFileName,
     * which then becomes the current file.
     */
    private void saveToFlatImage(boolean useAnimation) {
        Bitmap bitmap = null;
        try {
            CoreHelper.logMetrics(205, 0);
            mIsSavingInProgress = true;
            if (useAnimation) {
                startSaveAnimation();
            }
            bitmap = Bitmap.createBitmap(mViewportRect.width(), mViewportRect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawCanvas(canvas, false, true);
            if (mIsBackgroundLandscape) {
                Matrix matrix = new Matrix();
                matrix.setRotate(-90.0f);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, false);
                // The unrotated bitmap is released right away; the finally block releases the
                // rotated one.
                bitmap.recycle();
                bitmap = rotatedBitmap;
            }
            if (!JeeOPlusHelper.saveBitmap(bitmap, mSaveFileName)) {
                return;
            }
            // Detaches the canvas from the bitmap before the finally block recycles it.
            canvas.setBitmap(null);
            mFileName = mSaveFileName;
            // Update gallery and return
            JeeOPlusMediaHelper.scanMediaForNewFiles(new File(mFileName));
            mIsCameraRequest = false;
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
            mIsSavingInProgress = false;
        }
    }

    /**
     * Every add or remove goes through these helpers so the count label and the save button stay
     * in step with the list.
     */
    private void addToDrawList(BaseDrawData drawData) {
        mDrawDataList.add(drawData);
        updateDrawCount();
    }

    private void removeFromDrawList(BaseDrawData drawData) {
        mDrawDataList.remove(drawData);
        updateDrawCount();
    }

    private void updateDrawCount() {
        mDrawCountCtl.setText(Integer.toString(mDrawDataList.size()));
        if (hasDataToSave()) {
            // GONE marks "hidden for lack of data", so the pop-in animation plays only the first
            // time data appears; other hides use INVISIBLE.
            if (mSaveCtl.getVisibility() == View.GONE) {
                showFloatingButtonControl(R.id.send_image_save_id, true, true);
            }
        } else {
            mSaveCtl.setVisibility(View.GONE);
        }
    }

    private void resetPreviousOption() {
        // Before switching modes, a text object hidden during editing is shown again, or an open
        // effect panel is torn down.
        if (mTextDrawData != null && ! mTextDrawData.mShow) {
            mTextDrawData.mShow = true;
            drawCanvas();
        } else if (mOption == OPTION_EFFECT) {
            stopEffects();
        }
    }

    /**
     * Toggles the effect panel. The first time, it builds the fragment in a frame sized to the
     * parent height minus the controls bar. executePendingTransactions makes the fragment's view
     * exist before effects_layout_id is looked up.
     */
    private void addEffects() {
        CoreHelper.logMetrics(200, 0);
        resetPreviousOption();
        if (mOption == OPTION_EFFECT) {
            mOption = OPTION_INVALID;
        } else {
            mOption = OPTION_EFFECT;
            if (! mIsEffectsFragmentInitialized) {
                mIsEffectsFragmentInitialized = true;
                // Adjust size of Fragment region
                View layout = findViewById(R.id.send_image_controls_layout_id);
                View frameLayout = findViewById(R.id.sendimage_effects_framelayout_id);
                ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
                params.height = mParentLayout.getMeasuredHeight() - layout.getMeasuredHeight();
                mEffectsFragment = EffectsFragment.newInstance(this, mBackgroundBitmap, mEffectData.mId);
                // Add the fragment
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction fmTransactions = fm.beginTransaction();
                fmTransactions.replace(R.id.sendimage_effects_framelayout_id, mEffectsFragment, KEY_EFFECTS_FRAGMENT_TAG);
                fmTransactions.commit();
                fm.executePendingTransactions();
                layout = findViewById(R.id.effects_layout_id);
                layout.setLayoutParams(params);
            }
        }
        updateActionLayout();
    }

    /**
     * Same lazy setup as the effect panel, but the sticker fragment is kept when the panel closes,
     * so it is built only once.
     */
    private void addSticker() {
        CoreHelper.logMetrics(201, 0);
        resetPreviousOption();
        if (mOption == OPTION_STICKER) {
            mOption = OPTION_INVALID;
        } else {
            mOption = OPTION_STICKER;
            if (! mIsStickersFragmentInitialized) {
                mIsStickersFragmentInitialized = true;
                // Adjust size of Fragment region
                View layout = findViewById(R.id.send_image_controls_layout_id);
                View frameLayout = findViewById(R.id.sendimage_stickers_framelayout_id);
                ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
                params.height = mParentLayout.getMeasuredHeight() - layout.getMeasuredHeight();
                mStickersFragment = StickersFragment.newInstance(this);
                // Add the fragment
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction fmTransactions = fm.beginTransaction();
                fmTransactions.replace(R.id.sendimage_stickers_framelayout_id, mStickersFragment, KEY_STICKERS_FRAGMENT_TAG);
                fmTransactions.commit();
                fm.executePendingTransactions();
                layout = findViewById(R.id.stickers_layout_id);
                layout.setLayoutParams(params);
            }
        }
        updateActionLayout();
    }

    /**
     * Entering text mode opens the editor and the style bar. Leaving through this button just
     * switches mode; the text is committed by a style button or a tap on the surface.
     */
    private void addText() {
        CoreHelper.logMetrics(202, 0);
        resetPreviousOption();
        if (mOption == OPTION_TEXT) {
            mOption = OPTION_INVALID;
        } else {
            mOption = OPTION_TEXT;
            startAddText();
            showControl(R.id.send_image_textstyle_layout_id, true, true);
            updateTextStyleControls();
        }
        updateActionLayout();
    }

    private void addGesture() {
        CoreHelper.logMetrics(203, 0);
        resetPreviousOption();
        if (mOption == OPTION_GESTURE) {
            mOption = OPTION_INVALID;
        } else {
            mOption = OPTION_GESTURE;
            // The undo control shows only in stroke mode; updateActionLayout hides it in every
            // other mode.
            showControl(R.id.send_image_undogesture_id, true, true);
        }
        updateActionLayout();
    }

    /**
     * Opens the animation panel only when there are objects to animate. Later opens pass the
     * current list to the existing fragment instead of building a new one.
     */
    private void setAnimations() {
        CoreHelper.logMetrics(204, 0);
        resetPreviousOption();
        if (mOption == OPTION_ANIMATION) {
            mOption = OPTION_INVALID;
        } else if (! mDrawDataList.isEmpty()) {
            mOption = OPTION_ANIMATION;
            if (! mIsAnimationsFragmentInitialized) {
                mIsAnimationsFragmentInitialized = true;
                // Adjust size of Fragment region
                View layout = findViewById(R.id.send_image_controls_layout_id);
                View frameLayout = findViewById(R.id.sendimage_animations_framelayout_id);
                ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
                params.height = mParentLayout.getMeasuredHeight() - layout.getMeasuredHeight();
                mAnimationsFragment = AnimationsFragment.newInstance(this, mDrawDataList);
                // Add the fragment
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction fmTransactions = fm.beginTransaction();
                fmTransactions.replace(R.id.sendimage_animations_framelayout_id, mAnimationsFragment,
                        KEY_ANIMATIONS_FRAGMENT_TAG);
                fmTransactions.commit();
                fm.executePendingTransactions();
                layout = findViewById(R.id.stickers_layout_id);
                layout.setLayoutParams(params);
            } else {
                // Change data alone; ignore transaction
                mAnimationsFragment.setData(mDrawDataList);
            }
        }
        updateActionLayout();
    }

    private void stopEffects() {
        if (mIsEffectsFragmentInitialized) {
            mEffectsFragment.releaseData();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fmTransactions = fm.beginTransaction();
            fmTransactions.remove(mEffectsFragment);
            // commitAllowingStateLoss lets the removal go through even after state has been saved.
            // Resetting the flag makes the next addEffects build a fresh fragment from the current
            // background.
            fmTransactions.commitAllowingStateLoss();
            fm.executePendingTransactions();
            mIsEffectsFragmentInitialized = false;
            mEffectsFragment = null;
        }
    }

    @SuppressWarnings("deprecation")
    private void stopStickers(StickerGridData stickerGridData) {
        Bitmap bitmap = null;
        Drawable drawable = null;
        RectF boundRect = null;
        int x, y, w, h;
        if (stickerGridData.mIsDrawable) {
            drawable = JeeOPlusBackCompat.getVectorDrawable(getResources(), stickerGridData.getResourceId());
            if (drawable == null) {
                return;
            }
            w = (int)(mStickerImageSize * stickerGridData.mScaleFactor);
            h = w;
            x = (mViewportRect.width() - w) / 2;
            y = (mViewportRect.height() - h) / 2;
            boundRect = new RectF(x, y, x + w, y + h);
        } else {
            bitmap =  BitmapFactory.decodeResource(getResources(), stickerGridData.getResourceId());
            if (bitmap == null) {
                return;
            }
            // Filtering, anti-aliasing and dither smooth the bitmap when it is drawn at a scaled
            // or rotated size.
            BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
            Paint paint = bitmapDrawable.getPaint();
            if (paint == null) {
                return;
            }
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            drawable = bitmapDrawable;
            w = (int)(bitmap.getWidth() * stickerGridData.mScaleFactor);
            h = (int)(bitmap.getHeight() * stickerGridData.mScaleFactor);
            x = (mViewportRect.width() - w) / 2;
            y = (mViewportRect.height() - h) / 2;
            boundRect = new RectF(x, y, x + w, y + h);
        }
        addToDrawList(new StickerDrawData(stickerGridData.mName, stickerGridData.getResourceId(),
                drawable, boundRect, new AnimationData()));
        drawCanvas();
    }

    private void startAddText() {
        // The text object and its paint are created on first use at the current colour, font and
        // locale, and the editor is centred vertically over the viewport. The keyboard is shown
        // only on that first creation.
        boolean refreshKeyboard = (mTextDrawData == null);
        if (mTextDrawData == null) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(mStickerTextSize);
            paint.setTypeface(mMessageCtl.getTypeface());
            paint.setColor(mColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                paint.setTextLocale(JeeOPlusLocaleHelper.getLocale());
            }
            mTextDrawData = new TextDrawData(paint, new AnimationData());
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMessageCtl.getLayoutParams();
            if (params != null) {
                int top = (mViewportRect.top + mViewportRect.bottom
                        - mMessageCtl.getMeasuredHeight()) / 2;
                params.setMargins(params.leftMargin, top, params.rightMargin, params.bottomMargin);
                mMessageCtl.setLayoutParams(params);
            }
        }
        // The canvas copy is hidden while typing, so only the editor shows the text.
        mTextDrawData.mShow = false;
        drawCanvas();
        mMessageCtl.setVisibility(View.VISIBLE);
        mMessageCtl.requestFocus();
        if (refreshKeyboard) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(mMessageCtl, 0);
        }
    }

    private void stopAddText() {
        // Empty text removes the object; otherwise it is added to the draw list once. The bounds
        // are then fitted around the previous centre, or around the viewport centre the first
        // time.
        String text = mMessageCtl.getText().toString();
        if (text.length() == 0) {
            removeFromDrawList(mTextDrawData);
        } else {
            if (! mDrawDataList.contains(mTextDrawData)) {
                addToDrawList(mTextDrawData);
            }
        }
        mMessageCtl.setVisibility(View.INVISIBLE);
        // Hide keyboard
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(mMessageCtl.getWindowToken(), 0);
        makeFullScreen();
        Paint.FontMetrics metrics = mTextDrawData.getFontMetrics();
        // For a measured width of 180 with a padding of 16, the width is 212; centred on x 540,
        // that gives left 434 and right 646.
        float textWidth = mTextDrawData.mPaint.measureText(text, 0, text.length()) + (mStickerTextPadding * 2);
        float textHeight = (metrics.bottom - metrics.top) + metrics.descent;
        float textCenterX, textCenterY;
        if (mTextDrawData.mBoundRect.isEmpty()) {
            // Set center as bounding rectangle
            textCenterX = (float)(mViewportRect.width() / 2);
            textCenterY = (float)(mViewportRect.height() / 2);
        } else {
            textCenterX = (mTextDrawData.mBoundRect.left + mTextDrawData.mBoundRect.right) / 2;
            textCenterY = (mTextDrawData.mBoundRect.top + mTextDrawData.mBoundRect.bottom) / 2;
        }
        mTextDrawData.mBoundRect.left = textCenterX - (textWidth / 2);
        mTextDrawData.mBoundRect.top = textCenterY - (textHeight / 2);
        mTextDrawData.mBoundRect.right = mTextDrawData.mBoundRect.left + textWidth;
        mTextDrawData.mBoundRect.bottom = mTextDrawData.mBoundRect.top + textHeight;
        mTextDrawData.mShow = true;
        drawCanvas();
    }

    private void undoLastGesture() {
        if (! mGestureList.isEmpty()) {
            // Removes the newest stroke; with no strokes this does nothing.
            mGestureList.remove(mGestureList.size() - 1);
            setVisibility(R.id.send_image_save_id, hasDataToSave());
            drawCanvas();
        }
    }

    private void startGesture(float x, float y) {
        // Controls fade out while drawing. The stroke takes the colour current at touch-down.
        setLayoutControlsVisibility(false, true);
        GestureDrawData gestureDrawData = new GestureDrawData(x, y, mColor);
        mGestureList.add(gestureDrawData);
        drawCanvas();
    }

    private void moveGesture(float x, float y) {
        if (! mGestureList.isEmpty()) {
            // Extends only the newest stroke, which startGesture added at ACTION_DOWN.
            GestureDrawData gestureDrawData = mGestureList.get(mGestureList.size() - 1);
            gestureDrawData.lineTo(x, y);
        }
        drawCanvas();
    }

    private void endGesture() {
        setLayoutControlsVisibility(true, true);
    }

    /**
     * Rotates two opposite corners by angle in radians about the centre, then orders the results.
     * For 0,0,100,50 at pi/2 this gives left 25, top -25, right 75, bottom 75. An angle of 0
     * returns the same rect object.
     */
    private RectF getRectWithAngle(RectF rect, float angle) {
        RectF rectWithAngle;
        if (angle != 0) {
            // Rotate
            float cx = (rect.left + rect.right)/2;
            float cy = (rect.top + rect.bottom)/2;
            float left = (float)(Math.cos(angle) * (rect.left - cx) - Math.sin(angle) * (rect.top - cy) + cx);
            float top = (float)(Math.sin(angle) * (rect.left - cx) + Math.cos(angle) * (rect.top - cy) + cy);
            float right = (float)(Math.cos(angle) * (rect.right - cx) - Math.sin(angle) * (rect.bottom - cy) + cx);
            float bottom = (float)(Math.sin(angle) * (rect.right - cx) + Math.cos(angle) * (rect.bottom - cy) + cy);
            // Ensure orientation is correct
            if (right < left) {
                float temp = right;
                right = left;
                left = temp;
            }
            if (bottom < top) {
                float temp = bottom;
                bottom = top;
                top = temp;
            }
            rectWithAngle = new RectF(left, top, right, bottom);
        } else {
            rectWithAngle = rect; // No rotation
        }
        return rectWithAngle;
    }

    /**
     * Scans from the end so the topmost object wins. Hits use the unrotated mBoundRect, and null
     * means nothing is under the point.
     */
    private BaseDrawData getDrawObjectOnPoint(float x, float y) {
        BaseDrawData drawData = null;
        int index = mDrawDataList.size() - 1;
        while (index >= 0) {
            drawData = mDrawDataList.get(index);
            if (drawData.mBoundRect.contains(x, y)) {
                break;
            }
            drawData = null;
            index--;
        }
        return drawData;
    }

    /**
     * Surface coordinates plus the viewport offset give parent coordinates, matching the control's
     * layout bounds. A control with zero width or height is never matched.
     */
    private boolean isPointOnDeleteControl(float x, float y) {
        float xBound = x  + mViewportRect.left;
        float yBound = y  + mViewportRect.top;
        return (mDeleteAddonCtl.getLeft() < mDeleteAddonCtl.getRight()
                && mDeleteAddonCtl.getTop() < mDeleteAddonCtl.getBottom()
                && xBound >= mDeleteAddonCtl.getLeft() && xBound < mDeleteAddonCtl.getRight()
                && yBound >= mDeleteAddonCtl.getTop() && yBound < mDeleteAddonCtl.getBottom());
    }

    private void drawCanvas() {
        drawCanvas(mSurfaceView.getHolder(), false);
    }

    private void drawCanvas(SurfaceHolder holder, boolean useAlphaValues) {
        if (mBackgroundBitmap != null) {
            // lockCanvas gives null when the surface is not ready; unlocking in finally posts the
            // frame even if drawing throws.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    drawCanvas(canvas, useAlphaValues, true);
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * The background is drawn inside save/restore with the scale, and for landscape the rotation
     * and translate, applied. Strokes and objects are drawn afterwards in plain viewport
     * coordinates. With useAlphaValues true, objects are skipped.
     */
    private void drawCanvas(Canvas canvas, boolean useAlphaValues, boolean drawBackground) {
        canvas.save();
        canvas.scale(mBackgroundScaleX, mBackgroundScaleY);
        if (drawBackground) {
            if (mIsBackgroundLandscape) {
                // Landscape images are drawn rotated and shifted back into view
                canvas.rotate(90.0f);
                canvas.translate(mLandscapeTranslatePt.x, mLandscapeTranslatePt.y);
            }
            canvas.drawBitmap((mEffectBackgroundBitmap != null ? mEffectBackgroundBitmap : mBackgroundBitmap),
                    0, 0, null);
        }
        canvas.restore();
        // Draw gestures first, they are below the objects
        for (GestureDrawData gestureDrawData : mGestureList) {
            gestureDrawData.draw(canvas);
        }
        // Draw objects except while animating
        if (! useAlphaValues) {
            for (BaseDrawData drawData : mDrawDataList) {
                drawData.draw(canvas);
            }
        }
    }

    /**
     * Resizes the object under the pinch focus. Stickers grow by the change in finger spread, and
     * text grows by changing its font size.
     */
    private class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        private BaseDrawData mScaleDrawObject;
        private float mLastSpanX;
        private float mLastSpanY;

        public ScaleGestureListener() {
            // Nothing to initialize
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            boolean handled = true;
            // Returning false when no object is under the focus tells the detector to ignore this
            // pinch.
            mScaleDrawObject = getDrawObjectOnPoint(detector.getFocusX(), detector.getFocusY());
            if (mScaleDrawObject != null) {
                mLastSpanX = detector.getCurrentSpanX();
                mLastSpanY = detector.getCurrentSpanY();
            } else {
                handled = false;
            }
            return handled;
        }

        public boolean onScale(ScaleGestureDetector detector) {
            boolean handled = false;
            if (mScaleDrawObject != null) {
                RectF rect = new RectF(mScaleDrawObject.mBoundRect);
                float diffx = detector.getCurrentSpanX() - mLastSpanX;
                float diffy = detector.getCurrentSpanY() - mLastSpanY;
                if (mScaleDrawObject instanceof StickerDrawData) {
                    // The span change is turned into one outward step per side, negative if either
                    // span shrank. Spans growing by 3 and 4 give 5, so the width grows by 10. The
                    // change is applied only if the new diagonal stays above the minimum.
                    float scaleValue = (float) Math.sqrt(diffx * diffx + diffy * diffy);
                    if (diffx < 0 || diffy < 0) {
                        scaleValue = -scaleValue;
                    }
                    rect.left -= scaleValue;
                    rect.top -= scaleValue;
                    rect.right += scaleValue;
                    rect.bottom += scaleValue;
                    float dist = (float)Math.sqrt(rect.width() * rect.width() + rect.height() * rect.height());
                    // Change only if distance is greater than minimum
                    if (dist > mMinObjectDistance) {
                        mScaleDrawObject.mBoundRect.set(rect);
                    }
                } else if (mScaleDrawObject instanceof TextDrawData && mTextDrawData != null) {
                    // The text size is multiplied by the scale factor and the bounds are refitted
                    // around the same centre. If either side would drop to the minimum or below,
                    // the old size is put back.
                    float previousTextSize = mTextDrawData.mPaint.getTextSize();
                    mTextDrawData.mPaint.setTextSize(mTextDrawData.mPaint.getTextSize() * detector.getScaleFactor());
                    // Center the text
                    Paint.FontMetrics metrics = mTextDrawData.getFontMetrics();
                    float textWidth = mTextDrawData.mPaint.measureText(mTextDrawData.mText, 0, mTextDrawData.mText.length())
                            + (mStickerTextPadding * 2);
                    float textHeight = (metrics.bottom - metrics.top) + metrics.descent;
                    rect.left = ((mTextDrawData.mBoundRect.left + mTextDrawData.mBoundRect.right) - textWidth) / 2;
                    rect.right = rect.left + textWidth;
                    rect.top = ((mTextDrawData.mBoundRect.top + mTextDrawData.mBoundRect.bottom) - textHeight) / 2;
                    rect.bottom = rect.top + textHeight;
                    // Change only if distance is greater than minimum
                    if (rect.width() > mMinObjectDistance && rect.height() > mMinObjectDistance) {
                        mTextDrawData.mBoundRect.set(rect);
                    } else {
                        mTextDrawData.mPaint.setTextSize(previousTextSize);
                    }
                }
                // Spans are stored after each step, so the next sticker step uses only the new
                // change.
                mLastSpanX = detector.getCurrentSpanX();
                mLastSpanY = detector.getCurrentSpanY();
                drawCanvas();
                handled = true;
            }
            return handled;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
            mLastSpanX = 0;
            mLastSpanY = 0;
            mScaleDrawObject = null;
        }
    }

    /**
     * Tracks the first finger on an object and a second finger added later. It measures how far
     * the line from the first finger to the second turns, and adds that turn, in degrees, to the
     * object's mAngle.
     */
    private class RotationGestureDetector {
        private static final int INVALID_POINTER_ID = -1;
        private float fX, fY, sX, sY;
        private int mPtrID1, mPtrID2;
        private float mLastAngleDelta;
        private BaseDrawData mRotateDrawObject;

        public RotationGestureDetector() {
            mPtrID1 = INVALID_POINTER_ID;
            mPtrID2 = INVALID_POINTER_ID;
        }

        public boolean onTouchEvent(MotionEvent event) {
            boolean handled = false;
            float x = event.getX();
            float y = event.getY();
            int action = MotionEventCompat.getActionMasked(event);
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                mRotateDrawObject = getDrawObjectOnPoint(x, y);
                if (mRotateDrawObject != null) {
                    mPtrID1 = event.getPointerId(event.getActionIndex());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The first move only records a baseline angle. Later moves apply the change since
                // the last applied angle, once it exceeds 1 degree, which filters out jitter.
                if (mRotateDrawObject != null && mPtrID1 != INVALID_POINTER_ID && mPtrID2 != INVALID_POINTER_ID) {
                    int pos = event.findPointerIndex(mPtrID1);
                    if (pos != -1) {
                        float nsX, nsY;
                        nsX = event.getX(pos);
                        nsY = event.getY(pos);
                        pos = event.findPointerIndex(mPtrID2);
                        if (pos != -1) {
                            float nfX, nfY;
                            nfX = event.getX(pos);
                            nfY = event.getY(pos);
                            float angleDelta = angleBetweenLines(fX, fY, sX, sY, nfX, nfY, nsX, nsY);
                            boolean validAngleDelta = (mLastAngleDelta != 0 && Math.abs(angleDelta - mLastAngleDelta) > 1f);
                            if (mLastAngleDelta == 0) {
                                mLastAngleDelta = angleDelta;
                            } else if (validAngleDelta) {
                                mRotateDrawObject.mAngle += (angleDelta - mLastAngleDelta);
                                mLastAngleDelta = angleDelta;
                                drawCanvas();
                                handled = true;
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The start points of both fingers are recorded when the second finger lands.
                // Later angles are measured from the line between them.
                if (mRotateDrawObject != null && mPtrID1 != INVALID_POINTER_ID) {
                    mPtrID2 = event.getPointerId(event.getActionIndex());
                    int pos = event.findPointerIndex(mPtrID1);
                    if (pos != -1) {
                        sX = event.getX(pos);
                        sY = event.getY(pos);
                        pos = event.findPointerIndex(mPtrID2);
                        if (pos != -1) {
                            fX = event.getX(pos);
                            fY = event.getY(pos);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the rotation. The event counts as handled only if a
                // rotation had started.
                mPtrID2 = INVALID_POINTER_ID;
                if (mLastAngleDelta != 0) {
                    mLastAngleDelta = 0;
                    mRotateDrawObject = null;
                    handled = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                mPtrID1 = INVALID_POINTER_ID;
                if (mLastAngleDelta != 0) {
                    mLastAngleDelta = 0;
                    mRotateDrawObject = null;
                    handled = true;
                }
                break;
            default:
                break;
            }
            return handled;
        }

        private float angleBetweenLines(float fX, float fY, float sX, float sY, 
                float nfX, float nfY, float nsX, float nsY) {
            // Each atan2 gives the line's direction in degrees, from -180 to 180.
            float angle1 = (float) Math.toDegrees(Math.atan2(fY - sY, fX - sX));
            float angle2 = (float) Math.toDegrees(Math.atan2(nfY - nsY, nfX - nsX));
            return findAngleDelta(angle1, angle2);
        }

        private float clipAngleTo0_360(float s) {
            // Java's % keeps the sign of the dividend, so -30 stays -30; results lie between -360
            // and 360.
            return s % 360;
        }

        /**
         * Returns target minus source, wrapped into -180 to 180. With source 170 and target -170,
         * the raw -340 becomes 20.
         */
        private float findAngleDelta(float source, float target) {
            float From, To;
            From = clipAngleTo0_360(target);
            To = clipAngleTo0_360(source);
            float Dist = From - To;
            if (Dist < -180) Dist += 360;
            else if (Dist > 180) Dist -= 360;
            return Dist;
        }
    }
}
