/*
 * Describes the author of a review as a mutable bean with a plain getter and setter for each
 * field. The fields are a handle, a name, a foodie level given both as text and as a number, a
 * color, profile web and deep-link URIs, and a profile image URL. Nothing is validated or derived,
 * so the text level and the numeric level are set independently.
 */
package quarivik.jeeoplus.services.restaurant.data;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public class UserItemData
    extends BaseChatToolsData
{
    // User zomato handle
    private String mZomatoHandle;
    public String getZomatoHandle() { return mZomatoHandle; }
    public void setZomatoHandle(String zomatoHandle) { mZomatoHandle = zomatoHandle; }

    // User name
    private String mName;
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }

    // User foodie level
    private String mFoodieLevel;
    public String getFoodieLevel() { return mFoodieLevel; }
    public void setFoodieLevel(String foodieLevel) { mFoodieLevel = foodieLevel; }

    // User foodie level number
    private int mFoodieLevelNumber;
    /**
     * Defaults to zero until set, and no range is enforced.
     */
    public int getFoodieLevelNumber() { return mFoodieLevelNumber; }
    public void setFoodieLevelNumber(int foodieLevelNumber) { mFoodieLevelNumber = foodieLevelNumber; }

    // User foodie color
    private String mFoodieColor;
    public String getFoodieColor() { return mFoodieColor; }
    public void setFoodieColor(String foodieColor) { mFoodieColor = foodieColor; }

    // User profile web page uri
    private String mUrlProfile;
    /**
     * The web URI and the deep-link URI are stored separately, and neither is built from the
     * other.
     */
    public String getUrlProfile() { return mUrlProfile; }
    public void setUrlProfile(String urlProfile) { mUrlProfile = urlProfile; }

    // User profile deep link uri
    private String mProfileDeepLink;
    public String getProfileDeepLink() { return mProfileDeepLink; }
    public void setProfileDeepLink(String profileDeepLink) { mProfileDeepLink = profileDeepLink; }

    // User profile image url
    private String mUrlProfileImage;
    public String getUrlProfileImage() { return mUrlProfileImage; }
    public void setUrlProfileImage(String urlProfileImage) { mUrlProfileImage = urlProfileImage; }
}
