package quarivik.jeeoplus.services.restaurant.data;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

/**
 * One entry of the cuisine list: its id and its name, as the list reply gives them.
 */
public class CuisineItemData extends BaseChatToolsData {

    private int mId;
    private String mName;

    public CuisineItemData() {
        super();
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
