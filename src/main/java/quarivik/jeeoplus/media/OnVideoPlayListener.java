/*
 * Callbacks for starting a video by id in the supplied thumbnail, texture and progress views,
 * toggling it, and handling recycled views.
 */
package quarivik.jeeoplus.media;

import android.view.TextureView;
import android.widget.ImageView;
import android.widget.ProgressBar;

public interface OnVideoPlayListener
{
  void onPlayVideo(String videoId, ImageView videoThumbnailCtl, TextureView textureCtl, ProgressBar progressBarCtl);
  void onToggleVideo(String videoId);
  void onViewRecycled();
}
