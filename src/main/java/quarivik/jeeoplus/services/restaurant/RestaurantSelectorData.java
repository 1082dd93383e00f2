/*
 * Holds the search settings of one restaurant selector. These include the sort order, the region
 * and the country code derived from it, the location, the establishment sought, a serializable
 * filter block, and pubsub and sharing state. The establishment, category and cuisine lists are
 * static and shared by every instance. setRegion clears them in place whenever an instance's
 * region differs from the one they belong to, so building an instance for a new region empties
 * lists that other instances also see. cloneWithSearchOptions copies the search settings into a
 * new instance that starts with empty filters.
 */
package quarivik.jeeoplus.services.restaurant;

import java.io.Serializable;
import java.util.ArrayList;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.services.ServiceSelectorData;
import quarivik.jeeoplus.services.restaurant.data.CategoryItemData;
import quarivik.jeeoplus.services.restaurant.data.CuisineItemData;
import quarivik.jeeoplus.services.restaurant.data.EstablishmentItemData;
import quarivik.jeeoplus.services.restaurant.data.LocationItemData;

public class RestaurantSelectorData extends ServiceSelectorData implements Serializable {
    private static final String COUNTRY_CODE_US = "US";
    private static final String COUNTRY_CODE_IN = "IN";

    /* Data common to all the selectors */
    private int mSortOrder;
    /**
     * 1 selects COUNTRY_CODE_IN and 2 selects COUNTRY_CODE_US. Every other value, 0 included, also
     * gets COUNTRY_CODE_US. getCountryName separates only 1 from everything else.
     */
    private int mRegion;

    private LocationItemData mLocationItemData;
    private int mGoingForId;
    private String mGoingForName;
    private boolean mIsGoingForOnlineOrder;

    /* Data specific to the selector */
    /* Country related */
    private String mCountryCode;
    private int mSubscriberAvailable;

    /* Filter related */
    private FilterData mFilterData;

    /**
     * Not carried over by cloneWithSearchOptions.
     */
    private ServiceRestaurantPubSub mServiceRestaurantPubSub;

    /* Sharing related */
    private JeeOPlusServiceRestaurant.StateData mSharingStateData;
    private JeeOPlusServiceRestaurant.UIStateData mSharingUIStateData;

    /* Data related - static so that results are shared across instances */
    private static int mRegionForItemData;
    /**
     * These lists start empty and are replaced as whole references by the static setters. They
     * hold results for the region recorded in mRegionForItemData.
     */
    private static ArrayList<EstablishmentItemData> mEstablishmentItemDataList = new ArrayList<>();
    private static ArrayList<CategoryItemData> mCategoryItemDataList = new ArrayList<>();
    private static ArrayList<CuisineItemData> mCuisineItemDataList = new ArrayList<>();

    /**
     * Non-static inner class. Its constructor gives an empty cuisine list and leaves every other
     * field at 0, null or 0.0, which are the same values clearFilterData restores.
     */
    private class FilterData implements Serializable {
        private int mEntityId;
        private String mEntityType;
        private String mSearch;
        private double mLatitude;
        private double mLongitude;
        private double mRadius;
        private ArrayList<CuisineItemData> mCuisineList;
        private int mCategoryId;
        private int mCollectionId;

        private FilterData() {
            mCuisineList = new ArrayList<>();
        }
    }

    public RestaurantSelectorData(int categoryId, int selectorId, int region) {
        super(categoryId, selectorId);

        // Sort order starts at 1. cloneWithSearchOptions overwrites it with the source instance's
        // value.
        mSortOrder = 1;
        mFilterData = new FilterData();

        // This call sets the country code and may clear the shared static lists, so constructing
        // an instance has side effects on other instances.
        setRegion(region);
    }

    /*******************************************************************************************************/
    /**********************************  All the selectors should have this ********************************/
    /*******************************************************************************************************/

    public void setRegion(int region) {
        mRegion = region;
        setCountryInfo();

        // mRegionForItemData starts at 0, so a first instance with region 0 clears nothing.
        // Building with region 1 then clears all three lists and records 1, and a later instance
        // with region 1 leaves them alone. The lists are cleared in place, so a list handed to a
        // static setter is emptied too, even where a caller still holds a reference to it.
        if (mRegion != mRegionForItemData) { /* Invalidate cached data */
            mRegionForItemData = mRegion;
            RestaurantSelectorData.mEstablishmentItemDataList.clear();
            RestaurantSelectorData.mCategoryItemDataList.clear();
            RestaurantSelectorData.mCuisineItemDataList.clear();
        }
    }

    public int getRegion() {
        return mRegion;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getCountryName() {
        // Region 1 returns the first name in the resource array and every other region returns the
        // second. The array therefore needs at least two entries.
        CharSequence[] regionNames = JeeOPlusApplication.getInstance().getResources().getTextArray(R.array.servicesregionname_id);
        if (mRegion == 1) {
            return regionNames[0].toString();
        }

        return regionNames[1].toString();
    }

    public void setLocation(LocationItemData locationItemData) {
        mLocationItemData = locationItemData;
    }

    public LocationItemData getLocation() {
        return mLocationItemData;
    }

    public void setGoingForId(int goingForId) {
        mGoingForId = goingForId;
    }

    public int getGoingForId() {
        return mGoingForId;
    }

    public void setGoingForName(String name) {
        mGoingForName = name;
    }

    public String getGoingForName() {
        return mGoingForName;
    }

    public void setIsGoingForOnlineOrder(boolean isOnlineOrder) {
        mIsGoingForOnlineOrder = isOnlineOrder;
    }

    public boolean getIsGoingForOnlineOrder() {
        return mIsGoingForOnlineOrder;
    }

    public void setSortOrder(int sortOrder) {
        mSortOrder = sortOrder;
    }

    public int getSortOrder() {
        return mSortOrder;
    }

    public static void setEstablishmentList(ArrayList<EstablishmentItemData> list) {
        // The shared reference is replaced rather than copied, so later changes the caller makes
        // to the list show in every instance. The getter likewise returns the live list.
        RestaurantSelectorData.mEstablishmentItemDataList = list;
    }

    public static ArrayList<EstablishmentItemData> getEstablishmentList() {
        return mEstablishmentItemDataList;
    }

    public static void setCategoryList(ArrayList<CategoryItemData> list) {
        RestaurantSelectorData.mCategoryItemDataList = list;
    }

    public static ArrayList<CategoryItemData> getCategoryList() {
        return mCategoryItemDataList;
    }

    public static void setCuisineList(ArrayList<CuisineItemData> list) {
        RestaurantSelectorData.mCuisineItemDataList = list;
    }

    public static ArrayList<CuisineItemData> getCuisineList() {
        return mCuisineItemDataList;
    }

    /*******************************************************************************************************/
    /**********************************  Filter related ****************************************************/
    /*******************************************************************************************************/

    public void setFilterEntityId(int entityId) {
        mFilterData.mEntityId = entityId;
    }

    public int getFilterEntityId() {
        return mFilterData.mEntityId;
    }

    public void setFilterEntityType(String type) {
        mFilterData.mEntityType = type;
    }

    public String getFilterEntityType() {
        return mFilterData.mEntityType;
    }

    public void setFilterSearch(String search) {
        mFilterData.mSearch = search;
    }

    public String getFilterSearch() {
        return mFilterData.mSearch;
    }

    public void setFilterLatitude(double latitude) {
        mFilterData.mLatitude = latitude;
    }

    public double getFilterLatitude() {
        return mFilterData.mLatitude;
    }

    public void setFilterLongitude(double longitude) {
        mFilterData.mLongitude = longitude;
    }

    public double getFilterLongitude() {
        return mFilterData.mLongitude;
    }

    public void setFilterRadius(double radius) {
        mFilterData.mRadius = radius;
    }

    public double getFilterRadius() {
        return mFilterData.mRadius;
    }

    public void setFilterCuisineList(ArrayList<CuisineItemData> list) {
        mFilterData.mCuisineList = list;
    }

    public ArrayList<CuisineItemData> getFilterCuisineList() {
        return mFilterData.mCuisineList;
    }

    public void setFilterCategoryId(int categoryId) {
        mFilterData.mCategoryId = categoryId;
    }

    public int getFilterCategoryId() {
        return mFilterData.mCategoryId;
    }

    public void setFilterCollectionId(int collectionId) {
        mFilterData.mCollectionId = collectionId;
    }

    public int getFilterCollectionId() {
        return mFilterData.mCollectionId;
    }

    public void clearFilterData() {
        setFilterEntityId(0);
        setFilterEntityType(null);
        setFilterSearch(null);
        setFilterLatitude(0.0);
        setFilterLongitude(0.0);
        setFilterRadius(0.0);
        // The cuisine list is emptied in place rather than replaced, so a list passed to
        // setFilterCuisineList is cleared as well.
        mFilterData.mCuisineList.clear();
        setFilterCategoryId(0);
        setFilterCollectionId(0);
    }

    /*******************************************************************************************************/
    /************************************ Clone APIs *******************************************************/
    /*******************************************************************************************************/
    public RestaurantSelectorData cloneWithSearchOptions() {
        int categoryId = getCategoryId();
        int selectorId = getSelectorId();
        // The constructor re-runs setRegion with this region. That clears the shared lists only if
        // another instance has since moved them to a different region.
        RestaurantSelectorData selectorData = new RestaurantSelectorData(categoryId, selectorId, mRegion);
        selectorData.mSortOrder = mSortOrder;
        if (mCountryCode != null) {
            // new String gives the copy a distinct string object.
            selectorData.mCountryCode = new String(mCountryCode);
        }
        selectorData.mSubscriberAvailable = mSubscriberAvailable;

        selectorData.mLocationItemData = mLocationItemData.clone();

        selectorData.mGoingForId = mGoingForId;
        if (mGoingForName != null) {
            selectorData.mGoingForName = new String(mGoingForName);
        }

        selectorData.mIsGoingForOnlineOrder = mIsGoingForOnlineOrder;

        // Filter data, pubsub and sharing state are not copied, so the copy keeps the empty filter
        // block its constructor created.
        return selectorData;
    }

    /*******************************************************************************************************/
    /*************************************** Pubsub interface **********************************************/
    /*******************************************************************************************************/
    public void setServiceRestaurantPubSub(ServiceRestaurantPubSub servicePubSub) {
        mServiceRestaurantPubSub = servicePubSub;
    }

    public ServiceRestaurantPubSub getServiceRestaurantPubSub() {
        return mServiceRestaurantPubSub;
    }

    /*******************************************************************************************************/
    /*************************************** APIs used during sharing **************************************/
    /*******************************************************************************************************/

    public void setSubscriberAvailability(int isSubscriberAvailable) {
        mSubscriberAvailable = isSubscriberAvailable;
    }

    public int getSubscriberAvailability() {
        return mSubscriberAvailable;
    }

    public void setSharingStateData(JeeOPlusServiceRestaurant.StateData stateData) {
        this.mSharingStateData = stateData;
    }

    public JeeOPlusServiceRestaurant.StateData getSharingStateData() {
        return mSharingStateData;
    }

    public void setSharingUIStateData(JeeOPlusServiceRestaurant.UIStateData uiStateData) {
        this.mSharingUIStateData = uiStateData;
    }

    public JeeOPlusServiceRestaurant.UIStateData getSharingUIStateData() {
        return mSharingUIStateData;
    }

    /*******************************************************************************************************/
    /*****************************************  private functions ******************************************/
    /*******************************************************************************************************/
    private void setCountryInfo() {
        // For example, region 0 or 5 falls through to the last branch and gets COUNTRY_CODE_US,
        // the same as region 2.
        if (mRegion == 1) {
            setCountryCode(COUNTRY_CODE_IN);
        }
        else if (mRegion == 2) {
            setCountryCode(COUNTRY_CODE_US);
        }
        else { /* Default region */
            setCountryCode(COUNTRY_CODE_US);
        }
    }
}
