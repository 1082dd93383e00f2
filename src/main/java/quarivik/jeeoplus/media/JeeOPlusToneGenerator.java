/*
 * Plays one of three bundled tones, with the volume scaled from the current stream volume.
 * initialize picks the sound and the stream, using music for new messages and notification for the
 * rest. play restarts the tone from the start, stop re-prepares the player so play works again,
 * and reset releases it. Until initialize succeeds, play, pause and stop do nothing.
 */
package quarivik.jeeoplus.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;

public class JeeOPlusToneGenerator
{
  public static final byte TONE_TYPE_NEW_MESSAGE = 1;
  public static final byte TONE_TYPE_UNREAD_MESSAGE = 2;
  /**
   * TONE_TYPE_UNREAD_MESSAGE and any other unlisted value fall through to the default sound.
   */
  public static final byte TONE_TYPE_UNREAD_POST = 3;
  /**
   * Example: stream volume 10 of max 15 gives 10*1.5/15 = 1.0, and 5 of 15 gives 0.5.
   */
  private static final float VOLUME_FACTOR = 1.5f;

  private MediaPlayer mMediaPlayer;
  private byte mToneType;
  private AudioManager mAudioManager;
  private int mMaxStreamVolume;

  public JeeOPlusToneGenerator()
  {
  }

  public void initialize(byte toneType)
  {
    mToneType = toneType;
    int toneResourceId = -1;
    switch(mToneType)
    {
      case TONE_TYPE_NEW_MESSAGE:
        toneResourceId = R.raw.sound_new_message_2;
        break;

      case TONE_TYPE_UNREAD_POST:
        toneResourceId = R.raw.sound_unread_item_1;
        break;

      default:
        toneResourceId = R.raw.sound_unread_item_2;
    }
    // create returns an already prepared player, or null on failure, in which case every playback
    // call is skipped.
    mMediaPlayer = MediaPlayer.create(JeeOPlusApplication.getInstance(), toneResourceId);
    mAudioManager = (AudioManager)JeeOPlusApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
    if(mAudioManager != null)
    {
      // The maximum is cached once; if it stays 0, play sets the volume to 0.
      mMaxStreamVolume = mAudioManager.getStreamMaxVolume((mToneType == TONE_TYPE_NEW_MESSAGE) ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_NOTIFICATION);
    }
  }

  public void reset()
  {
    if(mMediaPlayer != null)
    {
      // After release, initialize must be called again before the tone can play.
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
  }

  public void play()
  {
    if(mMediaPlayer != null)
    {
      float volume = 0.0f;
      // Silent or vibrate mode, or a missing AudioManager, still starts playback, but at volume 0.
      if ((mAudioManager != null) && (mMaxStreamVolume != 0) && !isSilentMode())
      {
        int streamVolume = mAudioManager.getStreamVolume((mToneType == TONE_TYPE_NEW_MESSAGE) ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_NOTIFICATION);
        volume = (streamVolume * VOLUME_FACTOR) / mMaxStreamVolume;
      }
      mMediaPlayer.setVolume(volume, volume);
      mMediaPlayer.seekTo(0);
      mMediaPlayer.start();
    }
  }

  public void pause()
  {
    if(mMediaPlayer != null)
    {
      mMediaPlayer.pause();
    }
  }

  public void stop()
  {
    if(mMediaPlayer != null)
    {
      mMediaPlayer.stop();
      try
      {
        // After stop, the player must be prepared again before start; if that fails, it is
        // released and later calls become no-ops.
        mMediaPlayer.prepare();
      }
      catch(IOException e)
      {
        mMediaPlayer.release();
        mMediaPlayer = null;
      }
    }
  }

  private boolean isSilentMode()
  {
    int ringerMode = mAudioManager.getRingerMode();
    // Vibrate mode counts as silent.
    return ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE;
  }
}
