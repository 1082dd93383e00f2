/*
 * Previews a chosen picture as a chat background and saves the user's choice as background.png.
 * onCreate reads the source path and chat flag from the intent, then setControl wires the toolbar,
 * the two buttons and the fading move hint before showImagePreview decodes the file into mBitmap
 * and picks a mode. The fit-center button runs toggleImage, which switches the preview size
 * between scaled and fit-center. The OK button runs saveImage, which crops or rescales mBitmap
 * according to mImageType, writes it and closes the screen with a result. mBitmap, mImageType and
 * the calculated sizes are shared state that showImagePreview must fill before a toggle or save.
 */
package quarivik.jeeoplus.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class SettingsBackgroundPreview extends JeeOPlusActivity implements View.OnClickListener {
    /**
     * Saved inside the media output folder or, failing that, the app files folder.
     */
    private static final String BACKGROUND_IMAGE_NAME = "background.png";

    private static final long ANIMATION_TIME = 2000;

    /**
     * Small means the picture already fits the activity size. Fit-center shows it at activity
     * size. Scaled keeps it larger than the screen so it can be scrolled, and the visible window
     * is what gets saved.
     */
    private static final byte IMAGE_TYPE_SMALL = 0;
    private static final byte IMAGE_TYPE_FITCENTER = 1;
    private static final byte IMAGE_TYPE_SCALED = 2;

    /**
     * Asks for a bitmap about 10% larger than the activity so it can scroll, e.g. 1080x1920
     * becomes 1188x2112.
     */
    private static final double SCROLL_FACTOR = 1.1f;

    private String mSourceFileName;

    private boolean mIsChatRequest;

    private ScrollView mVertScrollViewCtl;
    private HorizontalScrollView mHorzScrollViewCtl;

    private ImageView mBackgroundFitCenterCtl;
    private ImageView mMoveImageCtl;
    private Animation mMoveImageAnimation;

    private ImageView mPreviewImageCtl;

    /**
     * Read from preferences; they set the preview size and the size of the saved image.
     */
    private int mActivityWidth, mActivityHeight;
    /**
     * Size of the scaled bitmap, kept so toggleImage can restore it after fit-center.
     */
    private int mCalculatedWidth, mCalculatedHeight;

    private byte mImageType;
    private Bitmap mBitmap;
    private Toolbar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // The theme has to be set before super.onCreate so the layout inflates with it.
        setTheme(JeeOPlusPreferences.getMainScreenTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_background_preview);

        Intent intent = getIntent();
        mSourceFileName = intent.getStringExtra(JeeOPlusConstants.INTENT_OUTPUT_FILENAME);
        mIsChatRequest = intent.getBooleanExtra(JeeOPlusConstants.INTENT_REQUEST_FROM_CHAT, false);

        setControl();
        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-back animation is set only when the screen was not opened from a chat.
        if (!mIsChatRequest) {
            JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_left);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    @Override
    public void onResume(){
        super.onResume();
        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.background_fit_center_id:
                toggleImage();
                break;
            case R.id.ok_button_id:
                saveImage();
                break;
        }
    }

    private void setControl() {

        mActionBar = (Toolbar) findViewById(R.id.background_actionbar_id);
        mActionBar.setContentInsetsAbsolute(0,0);
        // Masking keeps only the RGB bits, and OR-ing 0x80000000 makes the bar half transparent,
        // e.g. 0xFF3F51B5 becomes 0x803F51B5.
        int primaryColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorPrimary)) &0xffffff;
        int lightPrimaryColor = 0x80000000 | primaryColor;
        mActionBar.setBackgroundColor(lightPrimaryColor);

        View view = mActionBar.findViewById(R.id.profile_image_id);
        view.setVisibility(View.GONE);
        TextView titleCtl = (TextView) mActionBar.findViewById(R.id.common_actionbar_title_id);
        titleCtl.setText(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.title_background_preview), true));

        view = mActionBar.findViewById(R.id.common_toolbar_option_menu_id);
        view.setVisibility(View.GONE);

        mPreviewImageCtl = (ImageView) findViewById(R.id.imageview_preview_id);

        mVertScrollViewCtl = (ScrollView) findViewById(R.id.scrollview_preview_id);

        mHorzScrollViewCtl = (HorizontalScrollView) findViewById(R.id.horizontal_scroll_view);

        ImageView okButtonViewCtl = (ImageView) findViewById(R.id.ok_button_id);

        CoreHelper.setImagesBackgroundColorAndOvalShape(this, okButtonViewCtl, R.attr.colorPrimary);
        okButtonViewCtl.setOnClickListener(this);

        mMoveImageCtl = (ImageView) findViewById(R.id.imageview_move_id);
        // The hint fades out over ANIMATION_TIME and is then hidden by onAnimationEnd.
        mMoveImageAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_fade_out);
        mMoveImageAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMoveImageCtl.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mMoveImageAnimation.setDuration(ANIMATION_TIME);
        mMoveImageAnimation.setRepeatMode(Animation.RESTART);

        mBackgroundFitCenterCtl = (ImageView) findViewById(R.id.background_fit_center_id);
        mBackgroundFitCenterCtl.setOnClickListener(this);

        // These must be read before showImagePreview, which compares the picture against them.
        mActivityWidth = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH);
        mActivityHeight = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_HEIGHT);

        showImagePreview();
    }

    private void showImagePreview() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads only the picture's dimensions into options without decoding its pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mSourceFileName, options);

        int width = options.outWidth;
        int height = options.outHeight;

        double ratio = ((double) width) / height;

        RelativeLayout imageParentViewCtl = (RelativeLayout) findViewById(R.id.image_parent_id);

        // Both sides fit, so there is nothing to scroll and no toggle button. The full decode gets
        // the overlay and is saved as is.
        if(width <= mActivityWidth && height <= mActivityHeight) {
            mImageType = IMAGE_TYPE_SMALL;
            mMoveImageCtl.setVisibility(View.GONE);
            mBackgroundFitCenterCtl.setVisibility(View.GONE);
            CoreHelper.setSize(imageParentViewCtl, mActivityWidth, mActivityHeight);
            Bitmap bitmap = BitmapFactory.decodeFile(mSourceFileName);
            mBitmap = JeeOPlusHelper.getOverlappedImage(bitmap, this);
        }else {
            mImageType = IMAGE_TYPE_SCALED;

            int requestedWidth = (int) (mActivityWidth * SCROLL_FACTOR);
            int requestedHeight = (int) (mActivityHeight * SCROLL_FACTOR);

            // A landscape picture is scaled so its height equals the activity height and its width
            // keeps the ratio. For example, 4000x3000 on 1080x1920 gives ratio 1.333, newWidth
            // 2560, scale max(4000/1080 = 3, 1) = 3, and a final 2560x1920 bitmap. The
            // intermediate bitmap is recycled.
            if (width > height) { //image is landscape
                double newWidth = mActivityHeight * ratio;
                int scale = Math.max(width / mActivityWidth, 1);
                Bitmap bitmap = CoreHelper.createScaledBitmap(null, mSourceFileName, scale);
                mBitmap = Bitmap.createScaledBitmap(bitmap, (int) newWidth, mActivityHeight, false);
                bitmap.recycle();
            } else { //Image is portrait
                // A portrait picture is scaled by the helper toward the 1.1x requested size.
                mBitmap = CoreHelper.createScaledBitmap(mSourceFileName, requestedWidth, requestedHeight);
            }
            mCalculatedWidth = mBitmap.getWidth();
            mCalculatedHeight = mBitmap.getHeight();
            // Both the image view and its parent take the bitmap's size so the scroll views can
            // move across it.
            CoreHelper.setSize(mPreviewImageCtl, mCalculatedWidth, mCalculatedHeight);
            CoreHelper.setSize(imageParentViewCtl, mCalculatedWidth, mCalculatedHeight);
            mMoveImageCtl.startAnimation(mMoveImageAnimation);
        }

        mPreviewImageCtl.setImageBitmap(mBitmap);
    }

    private String getBackgroundOutputFileName() {
        // Falls back to the app's internal files folder when the helper returns null.
        File dir = JeeOPlusMediaHelper.getOutputMediaFolder(1);
        if (dir == null) {
            dir = JeeOPlusApplication.getInstance().getFilesDir();
        }

        return dir.getAbsolutePath() + File.separator + BACKGROUND_IMAGE_NAME;
    }

    private void toggleImage() {
        // Only reachable from the fit-center button, which is hidden in small mode, so this flips
        // between fit-center and scaled.
        mImageType = mImageType == IMAGE_TYPE_FITCENTER ? IMAGE_TYPE_SCALED : IMAGE_TYPE_FITCENTER;

        RelativeLayout imageParentViewCtl = (RelativeLayout) findViewById(R.id.image_parent_id);
        // The button's fill color shows which mode is active.
        int fillColor = getResources().getColor(mImageType == IMAGE_TYPE_FITCENTER ? R.color.settings_backgroundimage_preview_fitcenter_background_color : R.color.background_transparent_color);

        CoreHelper.setImagesBackgroundColorAndOvalShape(mBackgroundFitCenterCtl, fillColor, fillColor);

        if (mImageType == IMAGE_TYPE_FITCENTER) {
            mMoveImageCtl.setVisibility(View.GONE);
            CoreHelper.setSize(mPreviewImageCtl, mActivityWidth, mActivityHeight);
            CoreHelper.setSize(imageParentViewCtl, mActivityWidth, mActivityHeight);
        }else {
            mMoveImageCtl.setVisibility(View.VISIBLE);
            mMoveImageCtl.startAnimation(mMoveImageAnimation);
            CoreHelper.setSize(mPreviewImageCtl, mCalculatedWidth, mCalculatedHeight);
            CoreHelper.setSize(imageParentViewCtl, mCalculatedWidth, mCalculatedHeight);
        }
    }

    private void saveImage() {
        try {
            if (mBitmap == null) {
                return;
            }
            // The preview stops drawing the bitmap before it is recycled below.
            mPreviewImageCtl.setImageDrawable(null);

            if (mImageType == IMAGE_TYPE_SCALED) {
                // Crops an activity-sized window starting at the current horizontal and vertical
                // scroll offsets.
                mBitmap = Bitmap.createBitmap(mBitmap, mHorzScrollViewCtl.getScrollX(), mVertScrollViewCtl.getScrollY(), mActivityWidth, mActivityHeight);
            } else if (mImageType == IMAGE_TYPE_FITCENTER) {

                double ratio = 0;
                // The ratio comes from the longer side so that side fits the activity. For
                // example, 2560x1920 with width 1080 gives 1080/2560 ≈ 0.42, so the bitmap becomes
                // 1080x810 before the overlay.
                if(mCalculatedWidth > mCalculatedHeight){
                    ratio = ((double) mActivityWidth) / mCalculatedWidth;
                }else{
                    ratio = ((double) mActivityHeight) / mCalculatedHeight;
                }

                int requestedWidth = (int)(mBitmap.getWidth() * ratio);
                int requestedHeight = (int) (mBitmap.getHeight() * ratio);

                Bitmap tempBitmap = Bitmap.createScaledBitmap(mBitmap, requestedWidth, requestedHeight, false);
                // The source is recycled only after the scaled copy exists. The copy is recycled
                // after the overlay has been drawn from it.
                mBitmap.recycle();

                mBitmap = JeeOPlusHelper.getOverlappedImage(tempBitmap, this);
                tempBitmap.recycle();
            }

            // The result is OK only if saveBitmap reports success. The bitmap is recycled either
            // way.
            boolean saved = JeeOPlusHelper.saveBitmap(mBitmap, getBackgroundOutputFileName());
            mBitmap.recycle();
            setResult(saved ? RESULT_OK : RESULT_CANCELED);
        } catch (Exception ex) {
            // Any failure while cropping, scaling or saving is reported and returns a cancelled
            // result.
            CoreApplication.trackException(ex);
            setResult(RESULT_CANCELED);
        }

        // The screen closes; the result is OK only when the image was saved.
        finish();
    }
}
