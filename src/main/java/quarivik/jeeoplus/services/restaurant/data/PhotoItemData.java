/*
 * Holds one photo entry: a string id, full-image and thumbnail URLs, the posting user as a
 * UserItemData, a caption, a timestamp, a friendly time string and comment and like counts. No
 * field is derived from another. The friendly time is not recomputed when the timestamp changes,
 * so the caller must set both to keep them consistent.
 */
package quarivik.jeeoplus.services.restaurant.data;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public class PhotoItemData extends BaseChatToolsData {

    private String mId;
    private String mUrlImage;
    private String mUrlThumbnail;
    private UserItemData mUserItemData;
    private String mCaption;
    /**
     * Stored as a long; this class fixes no unit or epoch for it.
     */
    private long mTimeStamp;
    private String mFriendlyTime;
    private int mCommentsCount;
    private int mLikesCount;

    public PhotoItemData() {
        super();
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setUrlImage(String urlImage) {
        mUrlImage = urlImage;
    }

    public String getUrlImage() {
        return mUrlImage;
    }

    public void setUrlThumbnail(String urlThumbnail) {
        mUrlThumbnail = urlThumbnail;
    }

    public String getUrlThumbnail() {
        return mUrlThumbnail;
    }

    public void setUserItemData(UserItemData userItemData) {
        mUserItemData = userItemData;
    }

    public UserItemData getUserItemData() {
        return mUserItemData;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public String getCaption() {
        return mCaption;
    }

    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setFriendlyTime(String friendlyTime) {
        mFriendlyTime = friendlyTime;
    }

    public String getFriendlyTime() {
        return mFriendlyTime;
    }

    /**
     * Writes mCommentsCount, which getCommentsCount reads back; the two names differ by one
     * letter.
     */
    public void setCommentCount(int commentCount) {
        mCommentsCount = commentCount;
    }

    public int getCommentsCount() {
        return mCommentsCount;
    }

    public void setLikesCount(int likesCount) {
        mLikesCount = likesCount;
    }

    public int getLikesCount() {
        return mLikesCount;
    }
}
