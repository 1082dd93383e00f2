/*
 * Declares what a profile screen must provide to manage a user's profile image and video: file
 * names for sized, temporary and cropped images, remote URLs, local bitmaps, deletion, and
 * starting an activity for a result.
 */
package quarivik.jeeoplus.media;

import android.content.Intent;
import android.graphics.Bitmap;

public interface JeeOPlusProfileMedia {
    String getCurrentUserName();
    String getProfileMediaFileName(int sizeIndex);
    String getTemporaryProfileImageFileName();
    void setTemporaryProfileImageFileName(String tempProfileImageFileName);
    String getCroppedProfileImageFileName();
    void setCroppedProfileImageFileName(String croppedProfileImageFileName);

    void setProfileImageUrl(String url);
    void setProfileVideoUrl(String url);

    void setProfileImage(Bitmap profileImage, String deviceFileName);
    /**
     * A video is passed as a thumbnail bitmap plus its device file name, not as the video itself.
     */
    void setProfileVideo(Bitmap videoThumbNail, String deviceFileName);

    void deleteProfileImage();
    void deleteProfileVideo();

    void startActivityForResult(Intent intent, int requestCode);
}
