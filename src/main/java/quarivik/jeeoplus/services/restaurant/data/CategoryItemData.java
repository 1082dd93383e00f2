package quarivik.jeeoplus.services.restaurant.data;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

/**
 * One entry of the restaurant category list: its id and its name, as the list reply gives them.
 */
public class CategoryItemData extends BaseChatToolsData {

    private int mId;
    private String mName;

    public CategoryItemData() {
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
