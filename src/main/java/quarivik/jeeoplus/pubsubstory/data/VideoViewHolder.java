/*
 * Holds the controls of a video story row: a cached thumbnail image, a TextureView for playback, a
 * progress spinner tinted with the theme color, and a launch icon. setAsyncTask starts an
 * ImageShowAsyncTask that decodes the thumbnail off the UI thread. When that task finishes, it
 * clears this holder's task reference and either shows the thumbnail with the launch icon or hides
 * both.
 */
package quarivik.jeeoplus.pubsubstory.data;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.ui.JeeOPlusImageView;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.pubsubstory.PubSubStoryDB;

public class VideoViewHolder extends BaseViewHolder
{
  public TextureView mVideoCtl;
  public ImageView mLaunchImageCtl;
  public JeeOPlusImageView mImageCtl;
  public ProgressBar mVideoProgressCtl;
  private ImageShowAsyncTask mImageShowAsyncTask;

  public VideoViewHolder(Object parent, View layoutView, JeeOPlusBitmapCache bitmapCache,
                         int themeColor, int backColor, int actionControlColorFilter,
                         int actionColorFilterDisabled, boolean isShareDisabled)
  {
    super(parent, layoutView, backColor, actionControlColorFilter, actionColorFilterDisabled, isShareDisabled);

    mImageCtl = (JeeOPlusImageView)layoutView.findViewById(R.id.image_id);
    setProperties(parent, mImageCtl, this);
    mImageCtl.setBitmapCache(bitmapCache);

    mVideoCtl = (TextureView)layoutView.findViewById(R.id.video_id);
    setProperties(parent, mVideoCtl, this);

    mVideoProgressCtl = (ProgressBar)layoutView.findViewById(R.id.video_progress_id);
    setProperties(parent, mVideoProgressCtl, this);
    // MULTIPLY tints the spinner's indeterminate drawable with themeColor.
    mVideoProgressCtl.getIndeterminateDrawable().setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY);

    mLaunchImageCtl = (ImageView)layoutView.findViewById(R.id.launch_image_id);
    setProperties(parent, mLaunchImageCtl, this);
  }

  public void setAsyncTask(JeeOPlusActivity activity, PubSubStoryDB.StoryData storyData)
  {
    mImageShowAsyncTask = new ImageShowAsyncTask(activity, storyData, this);
    // Runs on the shared thread pool. A task already held is replaced without being cancelled.
    mImageShowAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void resetImageShowAsyncTask()
  {
    if(mImageShowAsyncTask != null)
    {
      // Cancelling keeps onPostExecute from updating this holder, and clearing the field makes
      // repeat calls no-ops.
      mImageShowAsyncTask.cancel(true);
      mImageShowAsyncTask = null;
    }
  }
}
