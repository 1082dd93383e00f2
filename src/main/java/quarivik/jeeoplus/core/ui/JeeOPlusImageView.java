/*
 * Draws a preset bitmap in place of the normal image content and sizes the view to fit that bitmap
 * within the activity width and height stored in preferences. setBitmapData stores the bitmap and
 * the video flag, computes mViewportRect and resizes the view through CoreHelper.setSize. onDraw
 * then paints that bitmap and, when the video flag is set, adds a play overlay taken from the
 * bitmap cache and centred on the view. setBitmapCache must be called before a video bitmap is
 * drawn, because onDraw reads the overlay from that cache.
 */
package quarivik.jeeoplus.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.R;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;

public class JeeOPlusImageView extends AppCompatImageView {
    private JeeOPlusBitmapCache mBitmapCache;
    private Bitmap mBackgroundBitmap;
    private boolean mIsVideoImage;
    /**
     * Reused on every setBitmapData call; only its width and height reach setSize, so the
     * horizontal offset it holds does not move the drawn bitmap.
     */
    private Rect mViewportRect = new Rect();

    public JeeOPlusImageView(Context context) {
        super(context);
    }

    public JeeOPlusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JeeOPlusImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While a bitmap is set, super.onDraw is skipped, so any drawable given through the normal
        // ImageView setters is not painted.
        if (mBackgroundBitmap != null) {

            canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);

            if (mIsVideoImage) {
                // Play overlay centered on top of the video thumbnail
                Bitmap bMap = mBitmapCache.getBitmap(JeeOPlusConstants.IMAGE_PLAY);

                // Centred by integer halves: a view 300 pixels wide with an overlay 60 wide puts
                // the overlay's left edge at 120.
                canvas.drawBitmap(bMap, (getWidth() - bMap.getWidth()) / 2, (getHeight() - bMap.getHeight()) / 2, null);
            }
        }
        else {
            super.onDraw(canvas);
        }
    }

    public void setBitmapCache(JeeOPlusBitmapCache bitmapCache) {
        mBitmapCache = bitmapCache;
    }

    /**
     * The bitmap must be non-null, because its size is read straight away to build the viewport.
     */
    public void setBitmapData(Bitmap bitmap, boolean isVideoImage, boolean adjustHeight) {
        mBackgroundBitmap = bitmap;
        mIsVideoImage = isVideoImage;

        //
        // Correct viewport size
        //
        int nInvalidWidthcmp = mBackgroundBitmap.getWidth();
        int nInvalidHeightcmp = mBackgroundBitmap.getHeight();
        int nWidthcmp = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH);
        int nHeightcmp = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_HEIGHT) - getResources().getDimensionPixelSize(R.dimen.storyline_image_height_margin);
        float scale_width = 1.0f;

        // A narrower bitmap keeps its own width and is centred: width 600 in an activity 1080 wide
        // gives left 240 and right 840.
        if (nInvalidWidthcmp < nWidthcmp) {
            mViewportRect.left = (nWidthcmp - nInvalidWidthcmp) / 2;
            mViewportRect.right = mViewportRect.left + nInvalidWidthcmp;
        }
        else {
            mViewportRect.left = 0;
            mViewportRect.right = nWidthcmp;
            scale_width = (float) nWidthcmp / nInvalidWidthcmp;
        }
        // A bitmap at least as wide as the activity is clamped to the activity width and its
        // height is scaled by the same ratio, so 2160x1000 into 1080 gives height 500; an exact
        // width match keeps scale 1 and leaves the height unchanged.
        if (scale_width != 1.0f)
            nInvalidHeightcmp = (nInvalidHeightcmp * nWidthcmp) / nInvalidWidthcmp;
        // The available height already excludes the storyline margin, and it caps the view height
        // only when adjustHeight is true.
        if ((nInvalidHeightcmp >= nHeightcmp) && adjustHeight) {
            mViewportRect.top = 0;
            mViewportRect.bottom = nHeightcmp;
        }
        else {
            mViewportRect.top = 0;
            mViewportRect.bottom = nInvalidHeightcmp;
        }
        CoreHelper.setSize(this, mViewportRect.width(), mViewportRect.height());
    }
}
