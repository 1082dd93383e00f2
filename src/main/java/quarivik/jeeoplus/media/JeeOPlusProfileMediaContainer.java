/*
 * Drives a two-page swipe pager on a parent activity: page 0 shows the profile photo (or an
 * animated GIF), and page 1 shows a profile video thumbnail that can be played in place.
 * setControls must run first. It binds the arrow and step-indicator views, creates the MediaPlayer
 * and its listeners, and installs the inner adapter. mPageViewList holds each page's bitmap, file
 * path and inflated view, and both the container and the adapter read and write it. Taps on a page
 * either request camera permission to capture new media or stream the stored video into the page's
 * SurfaceView. The player is attached to that surface in surfaceCreated. release() frees the
 * player.
 */
package quarivik.jeeoplus.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.ui.gif.GifImageView;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class JeeOPlusProfileMediaContainer implements SurfaceHolder.Callback, View.OnClickListener
{
  /**
   * Page positions, used both as ViewPager indices and as indices into mPageViewList and
   * mStepImageControlResources.
   */
  private static final byte PROFILE_IMAGE = 0;
  private static final byte PROFILE_VIDEO = 1;

  /**
   * Assigned in setControls; several methods dereference these fields without a null check, so
   * setControls must run before them.
   */
  private Activity mParent;
  private ViewPager mMediaViewPager;
  private View.OnTouchListener mOnTouchListener;
  private ImageView mImageViewLeftIndicator;
  private ImageView mImageViewRightIndicator;
  private MediaPlayer mMediaPlayer;
  private DisplayMetrics mDisplayMetrics;
  private SectionsPagerAdapter mMediaSectionsPagerAdapter;
  /**
   * When false, a tap that would start a photo or video capture does nothing.
   */
  private boolean mEnableCapture;
  private boolean mIsGroupUser;

  /**
   * Step-indicator view ids, indexed by page position; updateMediaFlipperItem loops over
   * mPageViewList.length and indexes this array, so both arrays must keep the same length.
   */
  private int[] mStepImageControlResources = {R.id.jeeoplus_profile_image_id, R.id.jeeoplus_video_image_id};
  /**
   * One entry per page; its length is the adapter's page count.
   */
  private MediaData[] mPageViewList = {new MediaData(), new MediaData()};
  /**
   * Gates only the photo and play-indicator taps; the arrow taps still switch pages while
   * disabled.
   */
  private boolean mIsEnabled = true;
  private int mProfileImageColor;

  @Override
  public void onClick(View v)
  {
    // The GIF view also registers this listener, but its id matches no case, so taps on it are
    // ignored here.
    switch(v.getId())
    {
      case R.id.profile_ctl_id:
      case R.id.profile_video_ctl_id:
        if(mIsEnabled)
        {
          handleProfileMediaAction();
        }
        break;

      case R.id.image_flipper_left_id:
      case R.id.image_flipper_right_id:
        setMediaViewPagerState();
        break;
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
    // The holder argument is ignored; the adapter's current SurfaceView holder is used, and it is
    // null until the video page has been inflated.
    if(mMediaPlayer != null)
    {
      mMediaPlayer.setDisplay(mMediaSectionsPagerAdapter.getVideoSurfaceHolder());
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {

  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {

  }

  public void handleOnPause()
  {
    // A finishing activity is left alone because release() frees the player; a plain pause returns
    // the player to idle so the next tap restarts from setDataSource.
    if(!mParent.isFinishing())
    {
      if(isVideoPlaying())
      {
        resetMediaPlayerControl();
      }
    }
  }

  public void setControls(Activity parent, View.OnTouchListener onTouchListener, DisplayMetrics displayMetrics, boolean enableCapture, boolean isGroupUser, int profileImageColor)
  {
    mParent = parent;
    mOnTouchListener = onTouchListener;
    mDisplayMetrics = displayMetrics;
    mEnableCapture = enableCapture;
    mIsGroupUser = isGroupUser;
    mProfileImageColor = profileImageColor;
    mImageViewLeftIndicator = (ImageView)mParent.findViewById(R.id.image_flipper_left_id);
    mImageViewLeftIndicator.setOnClickListener(this);
    mImageViewRightIndicator = (ImageView)mParent.findViewById(R.id.image_flipper_right_id);
    mImageViewRightIndicator.setOnClickListener(this);

    // Each call creates a new player, so calling setControls twice without release() leaves the
    // first player unreleased.
    mMediaPlayer = new MediaPlayer();
    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    {
      @Override
      public void onCompletion(MediaPlayer mp)
      {
        // After playback ends, the player restarts and seeks to 0; the seek-complete listener then
        // pauses and resets it, leaving the player idle with the thumbnail and play indicator
        // visible again.
        mMediaSectionsPagerAdapter.setVideoControlVisibility(false);
        mMediaPlayer.start();
        mMediaPlayer.seekTo(0);
      }
    });
    mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
    {
      @Override
      public void onSeekComplete(MediaPlayer mp)
      {
        // The only seek this class issues is the one in onCompletion, so this handler ends each
        // finished playback.
        mMediaPlayer.pause();
        resetMediaPlayerControl();
      }
    });
    mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener()
    {
      @Override
      public boolean onInfo(MediaPlayer mp, int what, int extra)
      {
        if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
        {
          // Hides the thumbnail and play indicator only once the first frame is drawn, so the
          // still image stays visible while the video starts.
          mMediaSectionsPagerAdapter.setVideoControlVisibility(true);
        }
        return false;
      }
    });
    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

    mMediaViewPager = (ViewPager)mParent.findViewById(R.id.jeeoplus_profile_pager_id);
    mMediaSectionsPagerAdapter = new SectionsPagerAdapter();
    mMediaViewPager.setAdapter(mMediaSectionsPagerAdapter);
    mMediaViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
    {
      @Override
      public void onPageSelected(int position)
      {
        updateMediaFlipperItem(position);
        // Swiping back to the photo page stops a playing video by resetting the player to idle.
        if(position == PROFILE_IMAGE)
        {
          if(mMediaPlayer != null)
          {
            if(mMediaPlayer.isPlaying())
            {
              resetMediaPlayerControl();
            }
          }
        }

        // Only the arrow that points to the other page is shown: the right arrow on the photo page
        // and the left arrow on the video page.
        if(position == PROFILE_IMAGE)
        {
          mImageViewRightIndicator.setVisibility(View.VISIBLE);
          mImageViewLeftIndicator.setVisibility(View.GONE);
        }
        else
        {
          mImageViewRightIndicator.setVisibility(View.GONE);
          mImageViewLeftIndicator.setVisibility(View.VISIBLE);

        }
      }
    });
  }

  public void release()
  {
    if(mMediaPlayer != null)
    {
      // reset before release; nulling the field makes isVideoPlaying and resetMediaPlayerControl
      // skip the player afterwards.
      mMediaPlayer.reset();
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
  }

  public void resetMediaPlayerControl()
  {
    if(mMediaPlayer != null)
    {
      // reset returns the player to the idle state, which playVideo's setDataSource requires.
      mMediaPlayer.reset();
    }
    // Requires the adapter, so this also depends on setControls having run.
    mMediaSectionsPagerAdapter.setVideoControlVisibility(false);
  }

  public void setProfileImage(Bitmap bitmap, String localPath, int emptyProfileImageResId)
  {
    // The data is stored even when the page is not inflated, and instantiateItem renders it later;
    // an inflated page is refreshed at once and brought into view.
    mPageViewList[PROFILE_IMAGE].mImage = bitmap;
    mPageViewList[PROFILE_IMAGE].mLocalPath = localPath;
    mPageViewList[PROFILE_IMAGE].mEmptyResId = emptyProfileImageResId;
    if(mPageViewList[PROFILE_IMAGE].mPageView != null)
    {
      mMediaSectionsPagerAdapter.setImage(bitmap, PROFILE_IMAGE);
      mMediaViewPager.setCurrentItem(PROFILE_IMAGE);
    }
  }

  public void setProfileVideoThumbnail(Bitmap bitmap, String localPath)
  {
    mPageViewList[PROFILE_VIDEO].mLocalPath = localPath;
    // With no bitmap, a thumbnail is extracted from the file. It is still null for a missing or
    // empty path, and setImage then hides the surface and the play indicator.
    if(bitmap == null)
    {
      bitmap = getProfileVideoThumbnail(localPath);
    }
    mPageViewList[PROFILE_VIDEO].mImage = bitmap;
    if(mPageViewList[PROFILE_VIDEO].mPageView != null)
    {
      mMediaSectionsPagerAdapter.setImage(bitmap, PROFILE_VIDEO);
      mMediaViewPager.setCurrentItem(PROFILE_VIDEO);
    }
  }

  public boolean hasProfileImage()
  {
    // Checks only the bitmap, so a GIF shown from its path without a bitmap counts as no image.
    return mPageViewList[PROFILE_IMAGE].mImage != null;
  }

  public boolean isProfileImageChanged(String bufferPath)
  {
    // Null input gives false; the comparison ignores case, so "/a/B.jpg" against a stored
    // "/a/b.jpg" is not a change, and any non-null path against a stored null is one.
    return (bufferPath != null) && !bufferPath.equalsIgnoreCase(mPageViewList[PROFILE_IMAGE].mLocalPath);
  }

  public boolean isProfileVideoChanged(String bufferPath)
  {
    return (bufferPath != null) && !bufferPath.equalsIgnoreCase(mPageViewList[PROFILE_VIDEO].mLocalPath);
  }

  public void setCurrentProfileMedia(boolean isProfileImageChanged, boolean isProfileVideoChanged)
  {
    // The photo page takes precedence when both changed; when neither changed, the pager stays
    // where it is.
    if(mMediaViewPager != null)
    {
      if(isProfileImageChanged)
      {
        mMediaViewPager.setCurrentItem(PROFILE_IMAGE);
      }
      else if(isProfileVideoChanged)
      {
        mMediaViewPager.setCurrentItem(PROFILE_VIDEO);
      }
    }
  }

  public void setEnabled(boolean isEnabled)
  {
    mIsEnabled = isEnabled;
  }

  private int getMediaMaxSteps()
  {
    return mPageViewList.length;
  }

  private boolean isVideoPlaying()
  {
    return (mMediaPlayer != null) && mMediaPlayer.isPlaying();
  }

  private void updateMediaFlipperItem(int currentStep)
  {
    for(int i = 0; i < getMediaMaxSteps(); i++)
    {
      // For example, currentStep 1 marks index 0 inactive and index 1 active; the views are looked
      // up in the activity on every call.
      int activeResId = (i == currentStep) ? R.drawable.jeeoplusfeatures_section_active : R.drawable.jeeoplusfeatures_section_inactive;
      ImageView stepImageCtl = (ImageView)mParent.findViewById(mStepImageControlResources[i]);
      stepImageCtl.setImageResource(activeResId);
    }
  }

  private void handleProfileMediaAction()
  {
    int currentItem = mMediaViewPager.getCurrentItem();
    // The photo page acts only when it has no bitmap; tapping an existing photo does nothing.
    if((currentItem == PROFILE_IMAGE) && (mPageViewList[currentItem].mImage == null))
    {
      if(mEnableCapture)
      {
        ((JeeOPlusPermissionActivity)mParent).doActionWithCameraPermission(PermissionHelper.ACTION_CAMERA);
      }
    }
    else if(currentItem == PROFILE_VIDEO)
    {
      // Playback needs both a thumbnail and an existing file; otherwise the tap starts a video
      // capture. mParent must be a JeeOPlusPermissionActivity whenever capture is enabled, or the
      // cast throws.
      if((mPageViewList[currentItem].mImage != null) && profileVideoExists(mPageViewList[currentItem].mLocalPath))
      {
        playVideo();
      }
      else
      {
        if(mEnableCapture)
        {
          ((JeeOPlusPermissionActivity)mParent).doActionWithCameraPermission(PermissionHelper.ACTION_VIDEO);
        }
      }
    }
  }

  /**
   * The player must be idle, either freshly created or reset. Any failure is reported, and the
   * player and controls are reset.
   */
  private void playVideo()
  {
    // The surface is shown and the still controls are hidden before preparing; on failure,
    // resetMediaPlayerControl makes the controls visible again.
    mMediaSectionsPagerAdapter.mSurfacePreview.setVisibility(View.VISIBLE);
    mMediaSectionsPagerAdapter.setVideoControlVisibility(true);
    try
    {
      mMediaPlayer.setDataSource(mPageViewList[PROFILE_VIDEO].mLocalPath);
      // prepare is synchronous and blocks the calling thread until the file is ready.
      mMediaPlayer.prepare();
      mMediaPlayer.start();
    }
    catch(Exception ex)
    {
      CoreApplication.trackException(ex);
      resetMediaPlayerControl();
    }
  }

  private Bitmap getProfileVideoThumbnail(String videoPath)
  {
    if((videoPath != null) && !videoPath.isEmpty())
    {
      File file = new File(videoPath);
      // Returns null for a null, empty or missing path, and a MINI_KIND thumbnail otherwise.
      return (file.exists()) ? JeeOPlusHelper.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND) : null;
    }
    return null;
  }

  private boolean profileVideoExists(String videoPath)
  {
    if((videoPath != null) && !videoPath.isEmpty())
    {
      File file = new File(videoPath);
      return (file.exists());
    }
    return false;
  }

  private void setMediaViewPagerState()
  {
    int currentItem = mMediaViewPager.getCurrentItem();
    // With two pages, this flips between them; any position other than the photo page goes back to
    // it.
    if(currentItem == PROFILE_IMAGE)
    {
      mMediaViewPager.setCurrentItem(PROFILE_VIDEO);
    }
    else
    {
      mMediaViewPager.setCurrentItem(PROFILE_IMAGE);
    }
  }

  /**
   * mPageView is non-null only while the adapter holds that page. mEmptyResId is the placeholder,
   * and only the photo page has it replaced, through setProfileImage.
   */
  private class MediaData
  {
    Bitmap mImage;
    View mPageView;
    String mLocalPath;
    int mEmptyResId = R.drawable.emptyprofileimage_available_white_96;
  }

  /**
   * Each instantiateItem overwrites the shared control fields with the newly inflated page's
   * views, so setVideoControlVisibility acts on whichever page was inflated most recently.
   */
  private class SectionsPagerAdapter extends PagerAdapter
  {
    private ImageView mImageViewCtl;
    private ImageView mVideoIndicatorCtl;
    private SurfaceView mSurfacePreview;
    private GifImageView mGifImageViewCtl;

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
      // Each page's key object is its root view.
      return view == object;
    }

    @Override
    public int getCount()
    {
      return getMediaMaxSteps();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
      LayoutInflater layoutInflater = (LayoutInflater)mParent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated without attaching and then added explicitly, so the same view can be returned as
      // the page key.
      View viewCtl = layoutInflater.inflate(R.layout.common_jeeoplusprofile_media_itemview, container, false);
      container.addView(viewCtl);

      if(position == PROFILE_VIDEO)
      {
        // Initialise the surface view
        mSurfacePreview = (SurfaceView)viewCtl.findViewById(R.id.surface_view_id);
        // Only the video page's surface reports to the container's SurfaceHolder.Callback.
        mSurfacePreview.getHolder().addCallback(JeeOPlusProfileMediaContainer.this);
      }

      // Initialise the image view
      mImageViewCtl = (ImageView)viewCtl.findViewById(R.id.profile_ctl_id);
      mImageViewCtl.setOnClickListener(JeeOPlusProfileMediaContainer.this);
      mImageViewCtl.setOnTouchListener(mOnTouchListener);

      // Initialise the Video Indicator view
      mVideoIndicatorCtl = (ImageView)viewCtl.findViewById(R.id.profile_video_ctl_id);
      mVideoIndicatorCtl.setOnClickListener(JeeOPlusProfileMediaContainer.this);
      mVideoIndicatorCtl.setOnTouchListener(mOnTouchListener);

      mGifImageViewCtl = (GifImageView)viewCtl.findViewById(R.id.profile_gif_ctl_id);
      mGifImageViewCtl.setOnClickListener(JeeOPlusProfileMediaContainer.this);
      mGifImageViewCtl.setOnTouchListener(mOnTouchListener);

      // Renders from the stored page data, so media set before the page existed still appears.
      setProfileMediaControl(mImageViewCtl, mVideoIndicatorCtl, mGifImageViewCtl, mPageViewList[position].mImage, position, mPageViewList[position].mEmptyResId);
      mPageViewList[position].mPageView = viewCtl;
      return viewCtl;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view)
    {
      // Clearing the view reference makes setProfileImage and setProfileVideoThumbnail skip
      // refreshing a page that is gone.
      mPageViewList[position].mPageView = null;
      container.removeView((View)view);
    }

    public void setImage(Bitmap image, int position)
    {
      // Callers must first check that mPageView is non-null.
      ImageView imageCtl = (ImageView)(mPageViewList[position].mPageView.findViewById(R.id.profile_ctl_id));
      GifImageView gifImageCtl = (GifImageView) (mPageViewList[position].mPageView.findViewById(R.id.profile_gif_ctl_id));
      ImageView videoIndicatorCtl = (ImageView)(mPageViewList[position].mPageView.findViewById(R.id.profile_video_ctl_id));
      setProfileMediaControl(imageCtl, videoIndicatorCtl, gifImageCtl, image, position, mPageViewList[position].mEmptyResId);
      if(image == null)
      {
        mSurfacePreview.setVisibility(View.GONE);
        videoIndicatorCtl.setVisibility(View.INVISIBLE);
      }
   }

    public void setVideoControlVisibility(boolean show)
    {
      // show true means video frames are visible, so the thumbnail and play indicator are hidden;
      // false restores them.
      mImageViewCtl.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
      mVideoIndicatorCtl.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    public SurfaceHolder getVideoSurfaceHolder()
    {
      return (mSurfacePreview != null) ? mSurfacePreview.getHolder() : null;
    }

    private void setProfileMediaControl(ImageView imageViewCtl, ImageView videoIndicatorCtl, GifImageView gifImageCtl, Bitmap image, int position, int emptyProfileImageResId)
    {
      // Every render resizes the photo layout and the pager to a square of screen width and
      // repaints the background color.
      View layoutCtl = mParent.findViewById(R.id.profile_photo_layout_id);
      CoreHelper.setSize(layoutCtl, mDisplayMetrics.widthPixels, mDisplayMetrics.widthPixels);
      layoutCtl.setBackgroundColor(mProfileImageColor);
      CoreHelper.setSize(mMediaViewPager, mDisplayMetrics.widthPixels, mDisplayMetrics.widthPixels);

      Drawable drawableImage = null;
      int imageSize;
      boolean hasImage = (image != null);
      // GIF detection uses the stored path rather than the bitmap, and needs the file to exist.
      boolean isGIFImage = JeeOPlusHelper.isGifImage(mPageViewList[position].mLocalPath) && (new File(mPageViewList[position].mLocalPath).exists());
      if (hasImage || isGIFImage)
      {
        // For example, with widthPixels 1080, the image view becomes 1080x1080; placeholders
        // instead take their size from dimension resources.
        imageSize = mDisplayMetrics.widthPixels;
      }
      else
      {
        if (position == PROFILE_IMAGE)
        {
          // Group users always get the group placeholder, whatever emptyProfileImageResId holds.
          if (mIsGroupUser)
          {
            drawableImage = JeeOPlusBackCompat.getVectorDrawable(mParent.getResources(), R.drawable.emptygroupprofileimage_36_white);
          }
          else
          {
            drawableImage = JeeOPlusBackCompat.getVectorDrawable(mParent.getResources(), emptyProfileImageResId);
          }
          imageSize = mParent.getResources().getDimensionPixelSize(R.dimen.crop_image_size);
        }
        else
        {
          drawableImage = JeeOPlusBackCompat.getVectorDrawable(mParent.getResources(), R.drawable.emptyprofilevideocam_white_48);
          imageSize = mParent.getResources().getDimensionPixelSize(R.dimen.contactactivity_jeeoplusteam_size);
        }
      }
      CoreHelper.setSize(imageViewCtl, imageSize, imageSize);

      if(position == PROFILE_IMAGE)
      {
        // The photo page never shows the play indicator; a GIF plays in the GIF view, and the
        // plain image view is hidden.
        videoIndicatorCtl.setVisibility(View.INVISIBLE);

        if(isGIFImage)
        {
          imageViewCtl.setVisibility(View.GONE);
          gifImageCtl.setVisibility(View.VISIBLE);
          JeeOPlusHelper.playGif(gifImageCtl, imageViewCtl, mPageViewList[position].mLocalPath);
        }
        else
        {
          imageViewCtl.setVisibility(View.VISIBLE);
          gifImageCtl.setVisibility(View.GONE);
          imageViewCtl.setScaleType(ImageView.ScaleType.FIT_CENTER);
          if(hasImage)
          {
            imageViewCtl.setImageBitmap(image);
          }
          else
          {
            imageViewCtl.setImageDrawable(drawableImage);
          }
          JeeOPlusBackCompat.setBackground(imageViewCtl, null);
        }
      }
      else
      {
        // A video thumbnail fills the square with CENTER_CROP and shows the play indicator;
        // without one, the camcorder placeholder is fitted and the indicator is hidden.
        if (hasImage)
        {
          videoIndicatorCtl.setVisibility(View.VISIBLE);
          imageViewCtl.setScaleType(ImageView.ScaleType.CENTER_CROP);
          imageViewCtl.setImageBitmap(image);
        }
        else
        {
          videoIndicatorCtl.setVisibility(View.INVISIBLE);
          imageViewCtl.setScaleType(ImageView.ScaleType.FIT_CENTER);
          imageViewCtl.setImageDrawable(drawableImage);
        }
        JeeOPlusBackCompat.setBackground(imageViewCtl, null);
      }
    }
  }
}
