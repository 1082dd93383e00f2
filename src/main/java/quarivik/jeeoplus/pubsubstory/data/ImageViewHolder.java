/*
 * Holds the controls of an image story row: a cached still image view and a GIF view, each
 * registered through the base class's setProperties. setAsyncTask starts an ImageShowAsyncTask
 * that decodes the thumbnail. On the UI thread, that task calls resetImageShowAsyncTask and then
 * either fades mImageCtl in or hides it.
 */
package quarivik.jeeoplus.pubsubstory.data;

import android.os.AsyncTask;
import android.view.View;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.ui.JeeOPlusImageView;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.pubsubstory.PubSubStoryDB;
import quarivik.jeeoplus.ui.gif.GifImageView;

public class ImageViewHolder extends BaseViewHolder
{
  public JeeOPlusImageView mImageCtl;
  public GifImageView mGifImageCtl;
  private ImageShowAsyncTask mImageShowAsyncTask;

  public ImageViewHolder(Object parent, View layoutView, int backColor, int actionControlColorFilter,
                         JeeOPlusBitmapCache bitmapCache, int actionColorFilterDisabled,
                         boolean isShareDisabled)
  {
    super(parent, layoutView, backColor, actionControlColorFilter, actionColorFilterDisabled, isShareDisabled);

    mImageCtl = (JeeOPlusImageView)layoutView.findViewById(R.id.image_id);
    setProperties(parent, mImageCtl, this);

    mGifImageCtl = (GifImageView)layoutView.findViewById(R.id.gif_id);
    setProperties(parent, mGifImageCtl, this);

    mImageCtl.setBitmapCache(bitmapCache);
  }

  public void setAsyncTask(JeeOPlusActivity activity, PubSubStoryDB.StoryData storyData)
  {
    mImageShowAsyncTask = new ImageShowAsyncTask(activity, storyData, this);
    // Uses the shared pool so rows decode in parallel. A task already held is replaced without
    // being cancelled.
    mImageShowAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void resetImageShowAsyncTask()
  {
    if(mImageShowAsyncTask != null)
    {
      // Cancelling stops onPostExecute from updating this holder, and the null makes repeat calls
      // no-ops.
      mImageShowAsyncTask.cancel(true);
      mImageShowAsyncTask = null;
    }
  }
}
