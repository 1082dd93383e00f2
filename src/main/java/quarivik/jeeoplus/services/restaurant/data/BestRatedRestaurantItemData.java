/*
 * Holds a best-rated restaurant result: a locality record, a popularity record and a list of
 * restaurant ids. setNearByRestaurantList stores the caller's list by reference, and
 * getRestaurantIdList returns that same list, so a change made through either is seen by both. The
 * list is null until it is set.
 */
package quarivik.jeeoplus.services.restaurant.data;

import java.util.ArrayList;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public class BestRatedRestaurantItemData extends BaseChatToolsData {

    private LocalityItemData mLocalityItemData;
    private PopularityItemData mPopularityItemData;
    private ArrayList<Integer> mRestaurantIdList;

    public BestRatedRestaurantItemData() {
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

    public void setNearByRestaurantList(ArrayList<Integer> restaurantIdList) {

        mRestaurantIdList = restaurantIdList;
    }

    public ArrayList<Integer> getRestaurantIdList() {

        return mRestaurantIdList;
    }
}
