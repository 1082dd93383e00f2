/*
 * Holds a selected location: id, entity type, title, coordinates, and city and country ids and
 * names. ServiceRestaurantPubSub copies these fields one for one into the ZomatoLocation part of
 * its StateData. The nullable strings are skipped there when null, so a null name here arrives
 * unset on the other side. The class implements Serializable and offers a field-by-field clone.
 */
package quarivik.jeeoplus.services.restaurant.data;

import java.io.Serializable;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public class LocationItemData extends BaseChatToolsData implements Serializable {

    private int mId;
    private String mEntityType;
    private String mTitle;
    private double mLatitude;
    private double mLongitude;
    private int mCityId;
    private String mCityName;
    private int mCountryId;
    private String mCountryName;

    public LocationItemData() {
        super();
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setEntityType(String entityType) {
        this.mEntityType = entityType;
    }

    public String getEntityType() {
        return mEntityType;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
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

    public void setCityName(String cityName) {
        mCityName = cityName;
    }

    public String getCityName() {
        return mCityName;
    }

    public void setCountryId(int countryId) {
        mCountryId = countryId;
    }

    public int getCountryId() {
        return mCountryId;
    }

    public void setCountryName(String countryName) {
        mCountryName = countryName;
    }

    public String getCountryName() {
        return mCountryName;
    }

    /**
     * Builds the copy through the no-arg constructor rather than super.clone, so exactly the nine
     * fields below are carried over. Anything else the base class holds starts as that constructor
     * leaves it. City and country names get new String instances when non-null. Entity type and
     * title share the original references, which behaves the same because strings are immutable. A
     * null name stays null in the copy.
     */
    @Override
    public LocationItemData clone() {

        LocationItemData clonedObj = new LocationItemData();

        clonedObj.mId = mId;
        clonedObj.mEntityType = mEntityType;
        clonedObj.mTitle = mTitle;
        clonedObj.mLatitude = mLatitude;
        clonedObj.mLongitude = mLongitude;
        clonedObj.mCityId = mCityId;

        if (mCityName != null) {
            clonedObj.mCityName = new String(mCityName);
        }

        clonedObj.mCountryId = mCountryId;

        if (mCountryName != null) {
            clonedObj.mCountryName = new String(mCountryName);
        }

        return clonedObj;
    }
}
