/*
 * Holds the controls of a story row that can show a title, message text, a still image, a GIF, and
 * a video surface with its progress spinner and launch icon. The constructor looks up each control
 * in the inflated layout and passes it to the base class's setProperties. setAsyncTask then starts
 * an ImageShowAsyncTask that decodes the thumbnail off the UI thread. When that task finishes, it
 * calls resetImageShowAsyncTask on this holder and then shows or hides mImageCtl and
 * mLaunchImageCtl.
 */
package quarivik.jeeoplus.pubsubstory.data;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.ui.JeeOPlusImageView;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.pubsubstory.PubSubStoryDB;
import quarivik.jeeoplus.ui.gif.GifImageView;

public class ContentViewHolder extends BaseViewHolder
{
  public TextureView mVideoCtl;
  public ImageView mLaunchImageCtl;
  public JeeOPlusImageView mImageCtl;
  public GifImageView mGifImageCtl;
  public TextView mTitleCtl;
  public TextView mMessageCtl;
  public ProgressBar mVideoProgressCtl;
  private ImageShowAsyncTask mImageShowAsyncTask;

  public ContentViewHolder(Object parent, View layoutView, JeeOPlusBitmapCache bitmapCache,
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

    mTitleCtl = (TextView)layoutView.findViewById(R.id.title_id);
    setProperties(parent, mTitleCtl, this);

    mMessageCtl = (TextView)layoutView.findViewById(R.id.text_id);
    setProperties(parent, mMessageCtl, this);

    mLaunchImageCtl = (ImageView)layoutView.findViewById(R.id.launch_image_id);
    setProperties(parent, mLaunchImageCtl, this);

    mGifImageCtl = (GifImageView)layoutView.findViewById(R.id.gif_id);
    setProperties(parent, mGifImageCtl, this);
  }

  public void setAsyncTask(JeeOPlusActivity activity, PubSubStoryDB.StoryData storyData)
  {
    // Runs on the shared thread pool so thumbnails for several rows can decode in parallel. A task
    // already held in the field is replaced here without being cancelled.
    mImageShowAsyncTask = new ImageShowAsyncTask(activity, storyData, this);
    mImageShowAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void resetImageShowAsyncTask()
  {
    if(mImageShowAsyncTask != null)
    {
      // cancel(true) may interrupt a decode still running, and it keeps onPostExecute from
      // touching this holder. Clearing the field makes a second call a no-op.
      mImageShowAsyncTask.cancel(true);
      mImageShowAsyncTask = null;
    }
  }
}
