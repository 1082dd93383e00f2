/*
 * Carries one review as a mutable bean: rating, text, display color and label, a readable time
 * string, a raw timestamp, like and comment counts, and the reviewer as a UserItemData. Each field
 * has a plain getter and setter with no validation, so unset numbers read as zero and unset
 * references as null.
 */
package quarivik.jeeoplus.services.restaurant.data;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

/**
 * Does not itself declare implements Serializable, unlike RestaurantItemData.
 */
public class ReviewItemData
    extends BaseChatToolsData
{
    // Review ID
    private int mId;
    public int getId() { return mId; }
    public void setId(int id) { mId = id; }

    // Restaurant rating
    private double mRating;
    public double getRating() { return mRating; }
    public void setRating(double rating) { mRating = rating; }

    // Review text
    private String mReviewText;
    public String getReviewText() { return mReviewText; }
    public void setReviewText(String reviewText) { mReviewText = reviewText; }

    // Rating color
    private String mRatingColor;
    public String getRatingColor() { return mRatingColor; }
    public void setRatingColor(String ratingColor) { mRatingColor = ratingColor; }

    // Review time in friendly format
    private String mReviewTimeFriendly;
    /**
     * Held alongside mTimestamp as a separate string; neither value is derived from the other
     * here.
     */
    public String getReviewTimeFriendly() { return mReviewTimeFriendly; }
    public void setReviewTimeFriendly(String reviewTimeFriendly)
    {
        mReviewTimeFriendly = reviewTimeFriendly;
    }

    // Rating text
    private String mRatingText;
    public String getRatingText() { return mRatingText; }
    public void setRatingText(String ratingText) { mRatingText = ratingText; }

    // Timestamp - epoch or unix time
    private long mTimestamp;
    /**
     * The accessors use TimeStamp capitalisation while the field is mTimestamp; the value is
     * stored as given with no unit conversion.
     */
    public long getTimeStamp() { return mTimestamp; }
    public void setTimeStamp(long timestamp) { mTimestamp = timestamp; }

    // Likes count
    private int mLikesCount;
    public int getLikesCount() { return mLikesCount; }
    public void setLikesCount(int count) { mLikesCount = count; }

    // User data
    private UserItemData mUserItemData;
    /**
     * Returns the same UserItemData reference that was set, so later changes to that object are
     * visible through this review.
     */
    public UserItemData getUserItemData() { return mUserItemData; }
    public void setUserItemData(UserItemData userItemData) { mUserItemData = userItemData; }

    // Comments count
    private int mCommentsCount;
    public int getCommentsCount() { return mCommentsCount; }
    public void setCommentsCount(int count) { mCommentsCount = count; }
}
