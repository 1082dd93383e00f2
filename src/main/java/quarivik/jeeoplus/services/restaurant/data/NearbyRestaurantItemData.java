/*
 * Holds a nearby-restaurant result: locality and popularity records, a URL and a list of
 * restaurant ids. It has the same shape as BestRatedRestaurantItemData plus the URL.
 * setNearByRestaurantList stores the caller's list by reference, and getRestaurantIdList returns
 * that same list, so changes through either reference are shared. The list is null until set.
 */
package quarivik.jeeoplus.services.restaurant.data;

import java.util.ArrayList;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public class NearbyRestaurantItemData extends BaseChatToolsData {

    private LocalityItemData mLocalityItemData;
    private PopularityItemData mPopularityItemData;
    private String mUrl;
    private ArrayList<Integer> mRestaurantIdList;

    public NearbyRestaurantItemData() {
        super();
    }

    public void setLocalityItemData(LocalityItemData localityItemData) {
        mLocalityItemData = localityItemData;
    }

    public LocalityItemData getLocalityItemData() {
        return mLocalityItemData;
    }

    public void setPopularityItemData(PopularityItemData popularityItemData) {
        mPopularityItemData = popularityItemData;
    }

    public PopularityItemData getPopularityItemData() {
        return mPopularityItemData;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setNearByRestaurantList(ArrayList<Integer> restaurantIdList) {

        mRestaurantIdList = restaurantIdList;
    }

    public ArrayList<Integer> getRestaurantIdList() {

        return mRestaurantIdList;
    }
}
