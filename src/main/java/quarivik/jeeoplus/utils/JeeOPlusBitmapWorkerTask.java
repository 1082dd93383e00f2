package quarivik.jeeoplus.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;

/**
 * The {@link JeeOPlusBitmapWorkerTask} will create a bitmap of required size
 * for an image fetched over http. The bitmap will be then set to the ImageView
 * passed to the class constructor while creating this task.
 */
public class JeeOPlusBitmapWorkerTask extends AsyncTask<JeeOPlusBitmapWorkerTask.BitmapWorkData, Void, Bitmap> {

    /**
     * Data class containing bitmap work properties
     */
    public static class BitmapWorkData {
        /** Type of data */
        public int mDataType;

        /** URL of the image */
        public String mUrl;

        /** Height of the image that has to be created */
        public int mHeight;

        /** Width of the image that has to be created */
        public int mWidth;

        /**
         * Creates an instance of data
         * 
         * @param type Type of data
         * @param url URL of the image
         * @param width Width of the image that has to be created
         * @param height Height of the image that has to be created
         */
        public BitmapWorkData(int type, String url, int width, int height) {
            mDataType = type;
            mUrl = url;
            mWidth = width;
            mHeight = height;
        }
    }

    /** Animation Id. It defines the animation needs to be done on ImageView */
    private byte mAnimationId;

    /**
     * This no animation id. No animation will be played while showing the
     * downloaded image.
     */
    public static final byte ANIMATION_NONE = 0;

    /** This is for FADE IN. It enables fade in animation */
    public static final byte ANIMATION_FADE_IN = 1;

    /** This type of data is URL */
    public static final int DATATYPE_URL = 1;

    /** The ScaleType this will be used for ImageView when bitmap is downloaded */
    private ImageView.ScaleType mScaleType;

    /**
     * A weak reference to the ImageView. The reference will become invalid so
     * the ImageView can be freed through garbage collection.
     */
    private final WeakReference<ImageView> mImageViewReference;

    /** Data describing the bitmap to be loaded */
    private BitmapWorkData mData;

    /**
     * Creates {@link JeeOPlusBitmapWorkerTask}
     * 
     * @param imageView ImageView in which bitmap will be set
     * @param animationId Animation scheme to be used while showing the
     *            image
     * @param scaleType ScaleType to be set on the ImageView with the bitmap
     */
    public JeeOPlusBitmapWorkerTask(ImageView imageView, byte animationId, ImageView.ScaleType scaleType) {
        // A weak reference, so a pending download does not keep the view alive.
        mImageViewReference = new WeakReference<ImageView>(imageView);
        mAnimationId = animationId;
        mScaleType = scaleType;
    }

    /**
     * Changes the state accordingly for the ImageView before bitmap is
     * downloaded
     */
    @Override
    protected void onPreExecute() {

        if (mImageViewReference != null && mImageViewReference.get() != null) {
            // The view uses CENTER_INSIDE while the placeholder shows. The requested scale type is
            // applied only when the bitmap arrives.
            mImageViewReference.get().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    /**
     * Downloads the bitmap from the http-link, down-sampled when a size is
     * requested.
     * 
     * @param params Data required for creating bitmap.
     * @return Downloaded bitmap
     */
    @Override
    protected Bitmap doInBackground(BitmapWorkData... params) {
        Bitmap bitmap = null;

        // Only the first params element is used.
        mData = params[0];

        // Cancellation is rechecked before each network step, so a cancelled task skips the
        // remaining requests.
        if (!isCancelled() && mData != null) {
            if (mData.mDataType == DATATYPE_URL) {
                // When both dimensions are non-zero, a sample size is computed from the URL first
                // and the image is decoded with it. Otherwise the full-size image is fetched.
                if (mData.mWidth != 0 && mData.mHeight != 0) {
                    int sampleSize = JeeOPlusHttpRequestService.getImageSampleSizeFromUrl(
                            mData.mUrl, mData.mWidth, mData.mHeight);
                    if (!isCancelled()) {
                        bitmap = JeeOPlusHttpRequestService.getImageWithSampleSizeFromUrl(mData.mUrl, sampleSize);
                    }
                } else if (!isCancelled()) {
                    bitmap = JeeOPlusHttpRequestService.getImageFromUrl(mData.mUrl);
                }
            }
        }

        return bitmap;
    }

    /**
     * Sets the bitmap on the ImageView if this task is still the one bound to
     * it, and starts the animation if requested.
     *
     * @param bitmap downloaded bitmap
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {

        // A cancelled task, a collected view or a null bitmap leaves the view unchanged.
        if (!isCancelled() && mImageViewReference != null && bitmap != null) {

            final ImageView imageView = mImageViewReference.get();
            if (imageView != null) {
                final JeeOPlusBitmapWorkerTask bitmapWorkerTask = JeeOPlusAsyncDrawable.getBitmapWorkerTask(imageView);

                // The view may have been rebound by a later loadBitmap call. Only the task still
                // bound to it may set the bitmap.
                if (this == bitmapWorkerTask) {
                    // setImageBitmap replaces the async drawable, so afterwards no task is bound
                    // to the view.
                    mImageViewReference.get().setScaleType(mScaleType);
                    imageView.setImageBitmap(bitmap);

                    if (mAnimationId == ANIMATION_FADE_IN) {
                        // Uses the application context, so the animation loads without the view's
                        // context.
                        Animation fadeInAnimation = AnimationUtils.loadAnimation(
                                JeeOPlusApplication.getInstance(),
                                R.anim.anim_fade_in_1sec);

                        if (fadeInAnimation != null) {
                            imageView.startAnimation(fadeInAnimation);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels the task for the given url and clears its reference & data..
     * 
     * @param url URL of the image
     * @return Will always return true
     */
    public boolean cancelPotentialWork(final String url) {
        // The url argument is not compared: the task is always cancelled. cancel(true) may
        // interrupt the background thread.
        cancel(true);

        // After clearing, onPostExecute can no longer reach the view.
        mImageViewReference.clear();
        mData = null;

        return true;
    }
}
