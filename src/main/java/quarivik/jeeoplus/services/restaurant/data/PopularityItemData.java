/*
 * Holds the popularity figures carried beside a locality in the nearby and best-rated results: a
 * popularity score and a night-life index as doubles, and top cuisine names as strings. The
 * cuisine list is stored and returned by reference and is null until setTopCuisineList is called.
 */
package quarivik.jeeoplus.services.restaurant.data;

import java.util.ArrayList;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public class PopularityItemData extends BaseChatToolsData {

    private double mPopularity;
    private double mNightLifeIndex;
    private ArrayList<String> mTopCuisinesList;

    public PopularityItemData() {
        super();
    }

    public void setPopularity(double popularity) {
        mPopularity = popularity;
    }

    public double getPopularity() {
        return mPopularity;
    }

    public void setNightLifeIndex(double nightLifeIndex) {
        mNightLifeIndex = nightLifeIndex;
    }

    public double getNightLifeIndex() {
        return mNightLifeIndex;
    }

    public void setTopCuisineList(ArrayList<String> topCuisineList) {
        mTopCuisinesList = topCuisineList;
    }

    public ArrayList<String> getTopCuisinesList() {
        return mTopCuisinesList;
    }
}
