/*
 * Holds one hotel search: place, check-in and check-out dates kept as separate year, month and day
 * fields, rooms, adults, a list of child ages, sort order, a region-derived country code, a
 * currency code, and two filter sets of the same shape, "original" and "filter". It also carries
 * the city list, the pub-sub object and sharing state, none of which cloneWithSearchOptions
 * copies. Dates go out as yyyy-MM-dd strings through getCheckinDate and getCheckoutDate, and
 * getDaysDiff counts the nights between them. HotelBookingHelper uses that count and the child
 * list size for its labels.
 */
package quarivik.jeeoplus.services.hotelbooking;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.services.ServiceSelectorData;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class HotelBookingSelectorData extends ServiceSelectorData implements Serializable {

    public static final int CHILD_LESSTHAN_1YEAR_AGE = 0;
    /**
     * Months are 1-based (1 to 12): getFormattedDate subtracts 1 for Calendar, and Joda's DateTime
     * in getDaysDiff takes them as they are. The date fields start at 0, so getDaysDiff throws
     * until they are set, because Joda rejects month 0 and day 0.
     */
    private int mSortOrder, mCheckinDay, mCheckinMonth, mCheckinYear, mCheckoutDay, mCheckoutMonth, mCheckoutYear, mRooms, mAdults;
    /**
     * One entry per child, holding that child's age; the list size is the child count.
     */
    private ArrayList<Integer> mChildren;
    private String mPlaceName, mCountryCode, mCurrencyCode;
    /**
     * Two separate FilterData objects: every Original* method touches only the first, and every
     * Filter* method only the second.
     */
    private FilterData mOriginalFilterData, mFilterData;
    private int mRegion;
    private JeeOPlusHotelBooking.CityList mHotelPlaceList;
    private ServiceHotelBookingPubSub mServiceHotelBookingPubSub;
    private int mSubscriberAvailable;
    private int mPlaceId;
    private JeeOPlusServiceHotelBooking.StateData mSharingStateData;
    private JeeOPlusServiceHotelBooking.UIStateData mSharingUIStateData;

    public HotelBookingSelectorData(int categoryId, int selectorId, int region) {
        super(categoryId, selectorId);
        // Sort order starts at 1 and place id at -2 until set. setRegion runs last so that the
        // country code is derived from the region.
        mPlaceId = -2;
        mChildren = new ArrayList<>();
        mSortOrder = 1;
        mOriginalFilterData = new FilterData();
        mFilterData = new FilterData();
        setRegion(region);
    }

    public void setRegion(int region) {
        // Changing the region always overwrites the country code and discards any value given
        // earlier through setCountryCode, so call setCountryCode after setRegion to keep a
        // different code.
        mRegion = region;
        setCountryInfo();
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
        // Region 1 maps to the first name in the servicesregionname_id array and any other region
        // to the second, so the array needs at least two entries.
        CharSequence[] regionNames = JeeOPlusApplication.getInstance().getResources().getTextArray(R.array.servicesregionname_id);
        return (mRegion == 1) ? regionNames[0].toString() : regionNames[1].toString();
    }

    public void setCurrencyCode(String currencyCode) {
        mCurrencyCode = currencyCode;
    }

    public String getCurrencyCode() {
        // Neither the constructor nor setRegion sets this, so it stays null until setCurrencyCode
        // is called.
        return mCurrencyCode;
    }

    public void setHotelPlaceList(JeeOPlusHotelBooking.CityList placeList) {
        mHotelPlaceList = placeList;
    }

    public JeeOPlusHotelBooking.CityList getHotelPlaceList() {
        return mHotelPlaceList;
    }

    public void setPlaceName(String name) {
        mPlaceName = name;
    }

    public String getPlaceName() {
        return mPlaceName;
    }

    public void setPlaceId(int id) {
        mPlaceId = id;
    }

    public int getPlaceId() {
        return mPlaceId;
    }

    public void setCheckinDay(int value) {
        mCheckinDay = value;
    }

    public int getCheckinDay() {
        return mCheckinDay;
    }

    public void setCheckinMonth(int value) {
        mCheckinMonth = value;
    }

    public int getCheckinMonth() {
        return mCheckinMonth;
    }

    public void setCheckinYear(int value) {
        mCheckinYear = value;
    }

    public int getCheckinYear() {
        return mCheckinYear;
    }

    public void setCheckoutDay(int value) {
        mCheckoutDay = value;
    }

    public int getCheckoutDay() {
        return mCheckoutDay;
    }

    public void setCheckoutMonth(int value) {
        mCheckoutMonth = value;
    }

    public int getCheckoutMonth() {
        return mCheckoutMonth;
    }

    public void setCheckoutYear(int value) {
        mCheckoutYear = value;
    }

    public int getCheckoutYear() {
        return mCheckoutYear;
    }

    public void setRooms(int rooms) {
        mRooms = rooms;
    }

    public int getRooms() {
        return mRooms;
    }

    public void setAdults(int adults) {
        mAdults = adults;
    }

    public int getAdults() {
        return mAdults;
    }

    public void addChild(int age) {
        mChildren.add(age);
    }

    public void clearChildren() {
        mChildren.clear();
    }

    /**
     * Returns the live list, so changes made by callers change this object's children.
     */
    public ArrayList<Integer> getChildren() {
        return mChildren;
    }

    public String getCheckinDate() {
        // Single-digit months and days are zero-padded to two digits in the yyyy-MM-dd result.
        return getFormattedDate(mCheckinYear, mCheckinMonth, mCheckinDay);
    }

    public String getCheckoutDate() {
        return getFormattedDate(mCheckoutYear, mCheckoutMonth, mCheckoutDay);
    }

    public void setSortOrder(int sortOrder) {
        mSortOrder = sortOrder;
    }

    public int getSortOrder() {
        return mSortOrder;
    }

    public void setOriginalMinTotalPrice(double minPrice) {
        mOriginalFilterData.mMinTotalPrice = minPrice;
    }

    public double getOriginalMinTotalPrice() {
        return mOriginalFilterData.mMinTotalPrice;
    }

    public void setOriginalMaxOfMinTotalPrice(double maxPrice) {
        mOriginalFilterData.mMaxOfMinTotalPrice = maxPrice;
    }

    public double getOriginalMaxOfMinTotalPrice() {
        return mOriginalFilterData.mMaxOfMinTotalPrice;
    }

    public void setOriginalLatitude(double latitude) {
        mOriginalFilterData.mLatitude = latitude;
    }

    public double getOriginalLatitude() {
        return mOriginalFilterData.mLatitude;
    }

    public void setOriginalLongitude(double longitude) {
        mOriginalFilterData.mLongitude = longitude;
    }

    public double getOriginalLongitude() {
        return mOriginalFilterData.mLongitude;
    }

    public void setOriginalRadius(int radius) {
        mOriginalFilterData.mRadius = radius;
    }

    public int getOriginalRadius() {
        return mOriginalFilterData.mRadius;
    }

    public void setOriginalCheckinFrom(String checkinFrom) {
        mOriginalFilterData.mCheckinFrom = checkinFrom;
    }

    public String getOriginalCheckinFrom() {
        return mOriginalFilterData.mCheckinFrom;
    }

    public void setOriginalCheckinTo(String checkinTo) {
        mOriginalFilterData.mCheckinTo = checkinTo;
    }

    public String getOriginalCheckinTo() {
        return mOriginalFilterData.mCheckinTo;
    }

    public void addOriginalHotelFacilityTypeData(JeeOPlusHotelBooking.HotelList.TypeData data) {
        mOriginalFilterData.mHotelFacilityTypeList.add(data);
    }

    /**
     * This and the other list getters return the live list held in FilterData, not a copy.
     */
    public ArrayList<JeeOPlusHotelBooking.HotelList.TypeData> getOriginalHotelFacilityTypeList() {
        return mOriginalFilterData.mHotelFacilityTypeList;
    }

    public void clearOriginalHotelFacilityTypeList() {
        mOriginalFilterData.mHotelFacilityTypeList.clear();
    }

    public void addOriginalHotelThemeData(JeeOPlusHotelBooking.HotelList.TypeData data) {
        mOriginalFilterData.mHotelThemeList.add(data);
    }

    public ArrayList<JeeOPlusHotelBooking.HotelList.TypeData> getOriginalHotelThemeList() {
        return mOriginalFilterData.mHotelThemeList;
    }

    public void clearOriginalHotelThemeList() {
        mOriginalFilterData.mHotelThemeList.clear();
    }

    public void addOriginalHotelTypeData(JeeOPlusHotelBooking.HotelList.TypeData data) {
        mOriginalFilterData.mHotelTypeList.add(data);
    }

    public ArrayList<JeeOPlusHotelBooking.HotelList.TypeData> getOriginalHotelTypeList() {
        return mOriginalFilterData.mHotelTypeList;
    }

    public void clearOriginalHotelTypeList() {
        mOriginalFilterData.mHotelTypeList.clear();
    }

    public void addOriginalStarRating(int rating) {
        mOriginalFilterData.mStarRatingList.add(rating);
    }

    public ArrayList<Integer> getOriginalStarRatingList() {
        return mOriginalFilterData.mStarRatingList;
    }

    public void clearOriginalStarRatingList() {
        mOriginalFilterData.mStarRatingList.clear();
    }

    public void setFilterMinTotalPrice(double minPrice) {
        mFilterData.mMinTotalPrice = minPrice;
    }

    public double getFilterMinTotalPrice() {
        return mFilterData.mMinTotalPrice;
    }

    public void setFilterMaxOfMinTotalPrice(double maxPrice) {
        mFilterData.mMaxOfMinTotalPrice = maxPrice;
    }

    public double getFilterMaxOfMinTotalPrice() {
        return mFilterData.mMaxOfMinTotalPrice;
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

    public void setFilterRadius(int radius) {
        mFilterData.mRadius = radius;
    }

    public int getFilterRadius() {
        return mFilterData.mRadius;
    }

    public void setFilterCheckinFrom(String checkinFrom) {
        mFilterData.mCheckinFrom = checkinFrom;
    }

    public String getFilterCheckinFrom() {
        return mFilterData.mCheckinFrom;
    }

    public void setFilterCheckinTo(String checkinTo) {
        mFilterData.mCheckinTo = checkinTo;
    }

    public String getFilterCheckinTo() {
        return mFilterData.mCheckinTo;
    }

    public void addFilterHotelFacilityTypeData(JeeOPlusHotelBooking.HotelList.TypeData data) {
        mFilterData.mHotelFacilityTypeList.add(data);
    }

    public ArrayList<JeeOPlusHotelBooking.HotelList.TypeData> getFilterHotelFacilityTypeList() {
        return mFilterData.mHotelFacilityTypeList;
    }

    public void clearFilterHotelFacilityTypeList() {
        mFilterData.mHotelFacilityTypeList.clear();
    }

    public void addFilterHotelThemeData(JeeOPlusHotelBooking.HotelList.TypeData data) {
        mFilterData.mHotelThemeList.add(data);
    }

    public ArrayList<JeeOPlusHotelBooking.HotelList.TypeData> getFilterHotelThemeList() {
        return mFilterData.mHotelThemeList;
    }

    public void clearFilterHotelThemeList() {
        mFilterData.mHotelThemeList.clear();
    }

    public void addFilterHotelTypeData(JeeOPlusHotelBooking.HotelList.TypeData data) {
        mFilterData.mHotelTypeList.add(data);
    }

    public ArrayList<JeeOPlusHotelBooking.HotelList.TypeData> getFilterHotelTypeList() {
        return mFilterData.mHotelTypeList;
    }

    public void clearFilterHotelTypeList() {
        mFilterData.mHotelTypeList.clear();
    }

    public void addFilterStarRating(int rating) {
        mFilterData.mStarRatingList.add(rating);
    }

    public ArrayList<Integer> getFilterStarRatingList() {
        return mFilterData.mStarRatingList;
    }

    /**
     * Builds both dates at midnight in the default time zone and counts whole days between them.
     * For example, check-in day 10 and check-out day 13 of the same month give 3, and a check-out
     * before check-in gives a negative count. Invalid fields, such as day 31 in a 30-day month,
     * throw from the DateTime constructor.
     */
    public int getDaysDiff() {
        DateTime checkinDate = new DateTime(mCheckinYear, mCheckinMonth, mCheckinDay, 0, 0);
        DateTime checkoutDate = new DateTime(mCheckoutYear, mCheckoutMonth, mCheckoutDay, 0, 0);
        Days days = Days.daysBetween(checkinDate, checkoutDate);

        return days.getDays();
    }

    public void clearFilterStarRatingList() {
        mFilterData.mStarRatingList.clear();
    }

    /**
     * Puts the original set back into the state a new FilterData has: empty lists, zero prices,
     * coordinates and radius, and null check-in strings.
     */
    public void clearOriginalFilterData() {
        clearOriginalStarRatingList();
        clearOriginalHotelFacilityTypeList();
        clearOriginalHotelThemeList();
        clearOriginalHotelTypeList();
        setOriginalMinTotalPrice(0);
        setOriginalMaxOfMinTotalPrice(0);
        setOriginalCheckinFrom(null);
        setOriginalCheckinTo(null);
        setOriginalLatitude(0);
        setOriginalLongitude(0);
        setOriginalRadius(0);
    }

    /**
     * The same reset as clearOriginalFilterData, applied only to the filter set.
     */
    public void clearFilterData() {
        clearFilterStarRatingList();
        clearFilterHotelFacilityTypeList();
        clearFilterHotelThemeList();
        clearFilterHotelTypeList();
        setFilterMinTotalPrice(0);
        setFilterMaxOfMinTotalPrice(0);
        setFilterCheckinFrom(null);
        setFilterCheckinTo(null);
        setFilterLatitude(0);
        setFilterLongitude(0);
        setFilterRadius(0);
    }

    public HotelBookingSelectorData cloneWithSearchOptions() {
        // Going through the constructor gives the copy new, empty filter sets and a null place
        // list, pub-sub object and sharing state. The country code the constructor derives from
        // the region is then replaced by the source's own code.
        HotelBookingSelectorData selectorData = new HotelBookingSelectorData(getCategoryId(), getSelectorId(), mRegion);
        //Search Options
        selectorData.mSortOrder = mSortOrder;
        selectorData.mCountryCode = mCountryCode;
        selectorData.mCurrencyCode = mCurrencyCode;
        selectorData.mPlaceName = mPlaceName;
        selectorData.mPlaceId = mPlaceId;
        selectorData.mCheckinDay = mCheckinDay;
        selectorData.mCheckinMonth = mCheckinMonth;
        selectorData.mCheckinYear = mCheckinYear;
        selectorData.mCheckoutDay = mCheckoutDay;
        selectorData.mCheckoutMonth = mCheckoutMonth;
        selectorData.mCheckoutYear = mCheckoutYear;
        selectorData.mRooms = mRooms;
        selectorData.mAdults = mAdults;
        // A fresh list, so adding or clearing children on the copy leaves the source's list
        // unchanged.
        selectorData.mChildren = new ArrayList<>();
        selectorData.mChildren.addAll(mChildren);
        selectorData.mSubscriberAvailable = mSubscriberAvailable;

        return selectorData;
    }

    public void setServiceHotelBookingPubSub(ServiceHotelBookingPubSub serviceHotelBookingPubSub) {
        mServiceHotelBookingPubSub = serviceHotelBookingPubSub;
    }

    public void setSubscriberAvailability(int subscriberAvailable) {
        mSubscriberAvailable = subscriberAvailable;
    }

    public int getSubscriberAvailability() {
        return mSubscriberAvailable;
    }

    public ServiceHotelBookingPubSub getServiceHotelBookingPubSub() {
        return mServiceHotelBookingPubSub;
    }

    public void setSharingStateData(JeeOPlusServiceHotelBooking.StateData stateData) {
        mSharingStateData = stateData;
    }

    public JeeOPlusServiceHotelBooking.StateData getSharingStateData() {
        return mSharingStateData;
    }

    public void setSharingUIStateData(JeeOPlusServiceHotelBooking.UIStateData uiStateData) {
        mSharingUIStateData = uiStateData;
    }

    public JeeOPlusServiceHotelBooking.UIStateData getSharingUIStateData() {
        return mSharingUIStateData;
    }

    private String getFormattedDate(int year, int month, int day) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Calendar.getInstance starts at the current moment and set changes only year, month and
        // day, so the time of day does not reach the yyyy-MM-dd output. Calendar is lenient by
        // default, so an out-of-range day rolls into the next month instead of failing.
        Calendar calendar = Calendar.getInstance();
        // Calendar months are 0-based, hence month - 1 for the 1-based field.
        calendar.set(year, month - 1, day);

        return simpleDateFormat.format(calendar.getTime());
    }

    private void setCountryInfo() {
        // Region 1 gives "IN"; region 2 and any other value give "US".
        if (mRegion == 1) {
            setCountryCode("IN");
        } else if (mRegion == 2) {
            setCountryCode("US");
        } else {
            setCountryCode("US");
        }
    }

    /**
     * An inner class, so each instance is bound to its enclosing HotelBookingSelectorData. The
     * lists are created here so that add and clear never meet null, while the scalars start at 0
     * and the strings at null, the same state the clear methods restore.
     */
    private class FilterData implements Serializable {
        private int mRadius;
        private double mLatitude, mLongitude, mMinTotalPrice, mMaxOfMinTotalPrice;
        private String mCheckinFrom, mCheckinTo;
        private ArrayList<Integer> mStarRatingList;
        private ArrayList<JeeOPlusHotelBooking.HotelList.TypeData> mHotelFacilityTypeList, mHotelThemeList, mHotelTypeList;

        private FilterData() {
            mStarRatingList = new ArrayList<>();
            mHotelFacilityTypeList = new ArrayList<>();
            mHotelThemeList = new ArrayList<>();
            mHotelTypeList = new ArrayList<>();
        }
    }
}
