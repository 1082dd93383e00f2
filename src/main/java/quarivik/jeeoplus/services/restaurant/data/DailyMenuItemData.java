/*
 * Holds one daily menu: start and end dates kept as the strings given, and a list of dishes. The
 * list is created empty in the constructor and has no setter, so getDishItemList never returns
 * null. addDishItem appends in call order and keeps duplicates, and the live list itself is
 * returned, not a copy.
 */
package quarivik.jeeoplus.services.restaurant.data;

import java.util.ArrayList;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public class DailyMenuItemData extends BaseChatToolsData {

    private String mStartDate;
    private String mEndDate;
    private ArrayList<DishItem> mDishItemList;

    public DailyMenuItemData() {
        super();

        mDishItemList = new ArrayList<DishItem>();
    }

    public void setStartDate(String startDate) {
        mStartDate = startDate;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public void setEndDate(String endDate) {
        mEndDate = endDate;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public void addDishItem(int dishId, String dishName, String price) {
        mDishItemList.add(new DishItem(dishId, dishName, price));
    }

    public ArrayList<DishItem> getDishItemList() {
        return mDishItemList;
    }

    /**
     * An inner, non-static class, so each DishItem keeps a reference to the DailyMenuItemData that
     * created it; its id, name and price are fixed at construction.
     */
    public class DishItem {

        private int mId;
        private String mName;
        private String mPrice;

        public DishItem(int id, String name, String price) {
            super();

            mId = id;
            mName = name;
            mPrice = price;
        }
    }
}
