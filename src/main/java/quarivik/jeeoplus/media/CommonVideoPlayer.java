package quarivik.jeeoplus.media;

import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import quarivik.jeeoplus.R;

/* The shared video player can be used to play video in any view that has a texture view to display
   the video.  The format of a common video player is:
		private CommonVideoPlayer mCommonVideoPlayer;
   		mCommonVideoPlayer = new CommonVideoPlayer();

   The caller is responsible for calling release() whenever a view that uses the common video
   player is being closed.  Otherwise, there will be memory leaks.

   The caller should check isBound(), isVideoInView() and isPlaying() when a view's scrolling has
   changed or a view's listening state changes.  If isBound() == false or isVideoInView() == false,
   then stop() should be called (and a play button displayed instead of the thumbnail image).
 */
public class CommonVideoPlayer implements MediaPlayer.OnPreparedListener,
                                          MediaPlayer.OnCompletionListener,
										  MediaPlayer.OnInfoListener,
										  MediaPlayer.OnErrorListener {

	private MediaPlayer mMediaPlayer;
	private String mVideoUrl;
	private ImageView mImageViewCtl;
	private TextureView mVideoViewCtl;
	private ProgressBar mVideoProgressCtl;

	private boolean mIsPreparing;
	private boolean mIsBound;
	private Surface mSurface;

	public CommonVideoPlayer() {
		mMediaPlayer = new MediaPlayer();

		mMediaPlayer.setLooping(false);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnInfoListener(this);
		mMediaPlayer.setOnErrorListener(this);
	}

	/**
	 * mIsBound is false here when stop() was called while preparing, so playback is not started.
	 */
	public void onPrepared(MediaPlayer mp) {
		mIsPreparing = false;

		// If the player is no longer bound, the user dismissed the video before it was prepared.
		if (mIsBound) {
			mImageViewCtl.setVisibility(View.INVISIBLE);
			mVideoProgressCtl.setVisibility(View.INVISIBLE);

			mMediaPlayer.start();
		}
	}

	public void onCompletion(MediaPlayer mp) {
		stop();
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (mVideoProgressCtl != null) {
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
				mVideoProgressCtl.setVisibility(View.VISIBLE);
			}
			else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
				mVideoProgressCtl.setVisibility(View.INVISIBLE);
			}
		}

		// False leaves the info event unhandled; only the buffering spinner reacts to it.
		return false;
	}

	/**
	 * Returning false makes MediaPlayer also call onCompletion, so stop() still runs after the
	 * play button is restored here.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mIsPreparing = false;

		if (mVideoProgressCtl != null) {
			mVideoProgressCtl.setVisibility(View.INVISIBLE);
		}

		if (mImageViewCtl != null) {
			mImageViewCtl.setImageResource(R.drawable.action_play_over_video_white);
			mImageViewCtl.setVisibility(View.VISIBLE);
		}

		return false;
	}

	/**
	 * The image view's window position and measured size stand in for the video's bounds. Example:
	 * pageWidth 1000 and videoWidth 400 give a limit of 1200, so a video at x=900 ends at 1300 and
	 * counts as out of view. Returns false when nothing is bound.
	 */
	public boolean isVideoInView(int pageScrollX, int pageScrollY, int pageWidth, int pageHeight) {
		int location[] = new int[2];
		int videoWidth;
		int videoHeight;
		boolean isInView;
		int pageMaxWidth;
		int pageMaxHeight;
		int videoMaxWidth;
		int videoMaxHeight;

		isInView = false;
		if (mVideoViewCtl != null) {
			mImageViewCtl.getLocationInWindow(location);
			videoWidth = mImageViewCtl.getMeasuredWidth();
			videoHeight = mImageViewCtl.getMeasuredHeight();

			// The video may extend past the page's edge by up to half of its own size.
			pageMaxWidth = pageWidth + videoWidth / 2;
			pageMaxHeight = pageHeight + videoHeight / 2;

			videoMaxWidth = location[0] + videoWidth;
			videoMaxHeight = location[1] + videoHeight;

			isInView = true;
			if (location[0] < pageScrollX ||
			    location[1] < pageScrollY ||
			    videoMaxWidth > pageMaxWidth ||
				videoMaxHeight > pageMaxHeight) {
				isInView = false;
			}
		}

		return isInView;
	}

	public boolean isBound() {
		return mMediaPlayer != null && mIsBound == true;
	}

	public boolean isPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	public void play(String videoUrl, ImageView imageViewCtl, TextureView videoViewCtl, ProgressBar videoProgressCtl) {
		// A second play request during preparation only cancels the first and shows the play
		// button again; it never starts a new video.
		if (mIsPreparing == true) {
			// This can happen if the user is pressing the play button or the thumbnail very fast
			// to ensure that the thumbnail is reset with the play button visible.
			stop();
		}
		else {
			if (isBound()) {
				stop();
			}

			mVideoUrl = videoUrl;
			mImageViewCtl = imageViewCtl;
			mVideoViewCtl = videoViewCtl;
			mVideoProgressCtl = videoProgressCtl;

			mImageViewCtl.setImageBitmap(null);
			mVideoProgressCtl.setVisibility(View.VISIBLE);

			mIsPreparing = true;
			mIsBound = true;
			try {
				mSurface = new Surface(mVideoViewCtl.getSurfaceTexture());
				mMediaPlayer.setSurface(mSurface);
				mMediaPlayer.setDataSource(mVideoUrl);
				mMediaPlayer.prepareAsync();
			}
			catch (Exception ex) {
				mImageViewCtl.setImageResource(R.drawable.action_play_over_video_white);
				mVideoProgressCtl.setVisibility(View.INVISIBLE);

				mIsBound = false;
				mIsPreparing = false;
				releaseSurface();
				mVideoUrl = null;
				mImageViewCtl = null;
				mVideoViewCtl = null;
				mVideoProgressCtl = null;
			}
		}
	}

	public void stop() {
		mIsPreparing = false;
		mIsBound = false;
		mVideoUrl = null;

		if (mImageViewCtl != null) {
			mImageViewCtl.setImageResource(R.drawable.action_play_over_video_white);
			mImageViewCtl.setVisibility(View.VISIBLE);
			mImageViewCtl = null;
		}

		mVideoViewCtl = null;

		if (mVideoProgressCtl != null) {
			mVideoProgressCtl.setVisibility(View.INVISIBLE);
			mVideoProgressCtl = null;
		}

		if (mMediaPlayer != null) {
			// reset() returns the player to its idle state so a later play() can set a new data
			// source.
			mMediaPlayer.reset();
		}

		releaseSurface();
	}

	private void releaseSurface() {
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
	}

	public void toggle(String videoUrl) {
		// This can happen if the user is pressing the thumbnail very fast to ensure that the
		// user sees at least one thumbnail image.
		if (mIsPreparing) {
			stop();
		}
		else {
			// Only the currently bound URL is toggled; after stop() mVideoUrl is null, so nothing
			// happens.
			if (videoUrl.equals(mVideoUrl)) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
				} else {
					mMediaPlayer.start();
				}
			}
		}
	}

    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            // Clearing the field makes isBound() and isPlaying() return false after release.
            mMediaPlayer = null;
        }
        releaseSurface();
    }
}
