package quarivik.jeeoplus.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * The {@link JeeOPlusAsyncDrawable} class is a subclass of
 * {@link BitmapDrawable} that is associated with the
 * {@link JeeOPlusBitmapWorkerTask}. It stores a weak reference back to the task
 * that in turn will help to retrieve it while setting bitmap in
 * {@link ImageView}.
 */
public class JeeOPlusAsyncDrawable extends BitmapDrawable {

    /**
     * Convenience static function to create and set
     * {@link JeeOPlusAsyncDrawable} on a ImageView and execute the new
     * {@link JeeOPlusBitmapWorkerTask} to get the image for this Async Drawable
     * from the url passed as a argument.
     * 
     * @param res Resources object of the application
     * @param bitmapHolder Bitmap object. Can be NULL.
     * @param imageView ImageView object to load bitmap
     * @param url URL of the image
     * @param width Width of the bitmap required.
     * @param height Height of the bitmap required.
     * @param animationId Animation to be used while loading bitmap.
     * @param scaleType {@link ImageView.ScaleType} to be used while setting
     *            bitmap on ImageView.
     */
    public static void loadBitmap(Resources res, Bitmap bitmapHolder, ImageView imageView,
            String url, int width, int height, byte animationId, ImageView.ScaleType scaleType) {
        // A new task starts only when no task is bound or the bound one was cancelled. The task's
        // cancelPotentialWork always returns true, so this branch always runs.
        if (cancelPotentialWork(url, imageView)) {
            final JeeOPlusBitmapWorkerTask task = new JeeOPlusBitmapWorkerTask(imageView,
                    animationId, scaleType);
            // bitmapHolder is shown by the view while the download runs.
            final JeeOPlusAsyncDrawable asyncDrawable = new JeeOPlusAsyncDrawable(res, bitmapHolder,
                    task);
            // The drawable must be on the view before execute(), so that onPostExecute finds this
            // task bound to the view.
            imageView.setImageDrawable(asyncDrawable);
            task.execute(new JeeOPlusBitmapWorkerTask.BitmapWorkData(
                    JeeOPlusBitmapWorkerTask.DATATYPE_URL, url, width, height));
        }
    }

    /**
     * Cancels the task currently associated with the ImageView, if any, so that
     * a new task can be created.
     * 
     * @param url URL of the image
     * @param imageView ImageView to be used.
     * @return Returns true if new task to be created or false otherwise.
     */
    public static boolean cancelPotentialWork(String url, ImageView imageView) {
        final JeeOPlusBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            return bitmapWorkerTask.cancelPotentialWork(url);
        }

        // No task is bound to the view, so a new one may start.
        return true;
    }

    /**
     * Retrieves the {@link JeeOPlusBitmapWorkerTask} associated with the
     * {@link ImageView}.
     * 
     * @param imageView {@link ImageView} on which to fetch the
     *            {@link JeeOPlusBitmapWorkerTask}.
     * @return The BitmapWorkerTask if exist or null.
     */
    public static JeeOPlusBitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            // Any other drawable, including the bitmap a finished task sets, means no task is
            // bound.
            if (drawable instanceof JeeOPlusAsyncDrawable) {
                final JeeOPlusAsyncDrawable asyncDrawable = (JeeOPlusAsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

    private final WeakReference<JeeOPlusBitmapWorkerTask> mBitmapWorkerTaskReference;

    /**
     * Creates a JeeOPlusAsyncDrawable of {@link BitmapDrawable} with a weak
     * reference to the task
     * 
     * @param res Resource object of context.
     * @param bitmapHolder Bitmap object. Can be NULL.
     * @param bitmapWorkerTask Task to load the bitmap and set on ImageView
     */
    public JeeOPlusAsyncDrawable(Resources res, Bitmap bitmapHolder,
            JeeOPlusBitmapWorkerTask bitmapWorkerTask) {
        super(res, bitmapHolder);
        // A weak reference, so the drawable does not keep the task alive.
        mBitmapWorkerTaskReference = new WeakReference<JeeOPlusBitmapWorkerTask>(bitmapWorkerTask);

    }

    /**
     * Gets the task responsible of fetching image data from the stream
     * 
     * @return Task responsible of fetching image data from the stream
     */
    public JeeOPlusBitmapWorkerTask getBitmapWorkerTask() {
        // Returns null once the task has been garbage collected.
        return mBitmapWorkerTaskReference.get();
    }
}
