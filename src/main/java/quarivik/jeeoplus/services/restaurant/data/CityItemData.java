/*
 * Plain holder for one city entry: its id and name, a flag telling whether the entry is a state,
 * and that state's id, name and code. Each field has a setter and a getter with no checks. Until
 * set, ints read 0, the flag reads false and strings read null.
 */
package quarivik.jeeoplus.services.restaurant.data;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public class CityItemData extends BaseChatToolsData {

    private int mCityId;
    private String mName;
    private boolean mIsState;
    private int mStateId;
    private String mStateName;
    private String mStateCode;

    public CityItemData() {
        super();
    }

    public void setCityId(int cityId) {
        mCityId = cityId;
    }

    public int getCityId() {
        return mCityId;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setIsState(boolean isState) {
        mIsState = isState;
    }

    public boolean getIsState() {
        return mIsState;
    }

    public void setStateId(int stateId) {
        mStateId = stateId;
    }

    public int getStateId() {
        return mStateId;
    }

    public void setStateName(String stateName) {
        mStateName = stateName;
    }

    public String getStateName() {
        return mStateName;
    }

    public void setStateCode(String stateCode) {
        mStateCode = stateCode;
    }

    public String getStateCode() {
        return mStateCode;
    }
}
