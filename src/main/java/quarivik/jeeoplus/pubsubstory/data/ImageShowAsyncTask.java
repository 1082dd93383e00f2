/*
 * Decodes a scaled thumbnail for one story on a background thread, then shows it in the view
 * holder that started the task. doInBackground picks the source and stores the result in mBitmap.
 * onPostExecute runs on the UI thread: it checks that the activity is still alive, has the holder
 * drop its task reference, and then either fades the image in or hides the image controls when no
 * bitmap came back. AsyncTask skips onPostExecute after a cancel, so a holder that resets its task
 * before the decode ends never receives the stale bitmap.
 */
package quarivik.jeeoplus.pubsubstory.data;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.pubsubstory.PubSubStoryDB;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class ImageShowAsyncTask extends AsyncTask<Void, Void, Boolean>
{
  private JeeOPlusActivity mActivity;
  private PubSubStoryDB.StoryData mStoryData;
  private BaseViewHolder mViewHolder;
  private Bitmap mBitmap;

  public ImageShowAsyncTask(JeeOPlusActivity activity, PubSubStoryDB.StoryData storyData, BaseViewHolder viewHolder)
  {
    mActivity = activity;
    mStoryData = storyData;
    mViewHolder = viewHolder;
  }

  @Override
  protected void onPreExecute()
  {
  }

  @Override
  protected Boolean doInBackground(Void... params)
  {
    try
    {
      // A media thumbnail, when present, takes precedence over the local image path. The
      // animated-image flag is passed only on the path branch.
      mBitmap = (mStoryData.mMediaThumbnail != null) ? JeeOPlusHelper.getScaledThumbnail(mStoryData.mMediaThumbnail) :
          JeeOPlusHelper.getScaledThumbnail(mStoryData.mImageLocalPath, mStoryData.mIsAnimatedImage);
      return true;
    }
    catch(Exception e)
    {
      // Any failure yields false, so onPostExecute leaves the holder's controls unchanged rather
      // than hiding them.
      return false;
    }
  }

  @Override
  protected void onPostExecute(Boolean result)
  {
    // The activity checks keep the views of a finishing or destroyed screen from being updated.
    if((result != null) && result && !mActivity.isUIDestroyed() && !mActivity.isFinishing())
    {
      // The instanceof chain picks the holder type; a holder of any other type is left untouched.
      if(mViewHolder instanceof ImageViewHolder)
      {
        ((ImageViewHolder)mViewHolder).resetImageShowAsyncTask();
        // If decoding returned a null bitmap, the image control is hidden instead of showing an
        // empty frame.
        if(mBitmap != null)
        {
          ((ImageViewHolder)mViewHolder).mImageCtl.setBitmapData(mBitmap, mStoryData.mHasAnimationEffects, false);
          ((ImageViewHolder)mViewHolder).mImageCtl.setVisibility(View.VISIBLE);
          ((ImageViewHolder)mViewHolder).mImageCtl.invalidate();
          AnimationHelper.startAnimation(((ImageViewHolder)mViewHolder).mImageCtl, mActivity,
              true, AnimationHelper.SLOW_DURATION, R.anim.anim_fade_in, null);
        }
        else
        {
          ((ImageViewHolder)mViewHolder).mImageCtl.setVisibility(View.GONE);
        }
      }
      else if(mViewHolder instanceof VideoViewHolder)
      {
        ((VideoViewHolder)mViewHolder).resetImageShowAsyncTask();
        if(mBitmap != null)
        {
          // The two flags passed to setBitmapData are true only when the story has a non-empty
          // video URL.
          if((mStoryData.mVideoUrl != null) && !mStoryData.mVideoUrl.isEmpty())
          {
            ((VideoViewHolder)mViewHolder).mImageCtl.setBitmapData(mBitmap, true, true);
          }
          else
          {
            ((VideoViewHolder)mViewHolder).mImageCtl.setBitmapData(mBitmap, false, false);
          }
          ((VideoViewHolder)mViewHolder).mLaunchImageCtl.setVisibility(View.VISIBLE);
          ((VideoViewHolder)mViewHolder).mImageCtl.setVisibility(View.VISIBLE);
          ((VideoViewHolder)mViewHolder).mImageCtl.invalidate();
          AnimationHelper.startAnimation(((VideoViewHolder)mViewHolder).mImageCtl, mActivity,
              true, AnimationHelper.SLOW_DURATION, R.anim.anim_fade_in, null);
        }
        else
        {
          ((VideoViewHolder)mViewHolder).mLaunchImageCtl.setVisibility(View.GONE);
          ((VideoViewHolder)mViewHolder).mImageCtl.setVisibility(View.GONE);
        }
      }
      else if(mViewHolder instanceof ContentViewHolder)
      {
        ((ContentViewHolder)mViewHolder).resetImageShowAsyncTask();
        if(mBitmap != null)
        {
          ((ContentViewHolder)mViewHolder).mLaunchImageCtl.setVisibility(((mStoryData.mVideoUrl != null) &&
              !mStoryData.mVideoUrl.isEmpty()) ? View.VISIBLE : View.GONE);
          if(((mStoryData.mVideoUrl != null) && !mStoryData.mVideoUrl.isEmpty()) ||
              mStoryData.mHasAnimationEffects)
          {
            ((ContentViewHolder)mViewHolder).mImageCtl.setBitmapData(mBitmap, true, true);
          }
          else
          {
            ((ContentViewHolder)mViewHolder).mImageCtl.setBitmapData(mBitmap, false, false);
          }
          ((ContentViewHolder)mViewHolder).mImageCtl.setVisibility(View.VISIBLE);
          ((ContentViewHolder)mViewHolder).mImageCtl.invalidate();
          AnimationHelper.startAnimation(((ContentViewHolder)mViewHolder).mImageCtl, mActivity,
              true, AnimationHelper.SLOW_DURATION, R.anim.anim_fade_in, null);
        }
        else
        {
          ((ContentViewHolder)mViewHolder).mLaunchImageCtl.setVisibility(View.GONE);
          ((ContentViewHolder)mViewHolder).mImageCtl.setVisibility(View.GONE);
        }
      }
    }
  }
}
