/*
 * Plain holder for a locality: entity id and type, title, latitude and longitude as doubles, and a
 * city id. Each field has one setter and one getter that store and return the value unchanged.
 * Unlike LocationItemData, it keeps an entity id rather than an id and has no city or country
 * names. It is the locality record carried by the nearby and best-rated result holders.
 */
package quarivik.jeeoplus.services.restaurant.data;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public class LocalityItemData extends BaseChatToolsData {

    private int mEntityId;
    private String mEntityType;
    private String mTitle;
    private double mLatitude;
    private double mLongitude;
    private int mCityId;

    public LocalityItemData() {
        super();
    }

    public void setEntityType(String entityType) {
        mEntityType = entityType;
    }

    public String getEntityType() {
        return mEntityType;
    }

    public void setEntityId(int entityId) {
        mEntityId = entityId;
    }

    public int getEntityId() {
        return mEntityId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setCityId(int cityId) {
        mCityId = cityId;
    }

    public int getCityId() {
        return mCityId;
    }
}
