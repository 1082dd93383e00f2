/*
 * Builds the XML body of a hotel search request from values stored by its setters. City, rooms,
 * guests and the detail flag are always written. The optional strings and the sort order are
 * written only when set, and a filter element is added only when hasFilter finds at least one
 * filter value. Two helpers join list values into comma-separated text, one for plain values and
 * one for the ids of type entries. Setters keep references to the lists, so a list changed after
 * being set shows its new contents in the next getChildElementXML call.
 */
package quarivik.jeeoplus.services.hotelbooking.iq;

import java.util.List;

import quarivik.jeeoplus.services.IQService;
import quarivik.jeeoplus.services.hotelbooking.JeeOPlusHotelBooking;

/**
 * An IQ query packet. Format:
 * <iq type="get | set" id="unique-request-id" to="destination@domain/Resource"> <query
 * xmlns="quarivik:jeeoplus:iq:hotellist"> </query> </iq>
 */
public class IQHotelList extends IQService {

  /**
   * -2 means unset, and getChildElementXML leaves out the sortorder element only for this value.
   */
  private int mSortOrder = -2;
  private String mCheckinDate;
  private String mCheckoutDate;
  private String mCountryId;
  private int mCityId;
  private int mRequiredRooms;
  private int mGuestCount;
  private List<Integer> mChildrenList;
  private List<Integer> mFullHotelIdList;
  /**
   * Holds 1 or 0 from setIsDetailInfoRequired and is always sent as the text of the info element.
   */
  private byte mIsDetailInfoRequired;
  private double mMinTotalPrice;
  private double mMaxOfMinTotalPrice;
  private double mLatitude;
  private double mLongitude;
  private int mRadius;
  private String mCheckinFrom;
  private String mCheckinTo;
  private List<JeeOPlusHotelBooking.HotelList.TypeData> mHotelFacilityTypeList;
  private List<JeeOPlusHotelBooking.HotelList.TypeData> mHotelThemeList;
  private List<JeeOPlusHotelBooking.HotelList.TypeData> mHotelTypeList;
  private List<Integer> mStarRatingList;
  private List<Double> mHotelMinPriceList;

  @Override
  public String getChildElementXML() {
    StringBuilder buf = new StringBuilder();

    buf.append("<query xmlns=\"quarivik:jeeoplus:iq:hotellist\">");
    appendRegion(buf);

    if (mSortOrder != -2) {
      buf.append("<sortorder>").append(mSortOrder).append("</sortorder>");
    }

    if (mCheckinDate != null) {
      buf.append("<checkindate>").append(mCheckinDate).append("</checkindate>");
    }

    if (mCheckoutDate != null) {
      buf.append("<checkoutdate>").append(mCheckoutDate).append("</checkoutdate>");
    }

    if (mCountryId != null) {
      buf.append("<countryid>").append(mCountryId).append("</countryid>");
    }

    // These three values are written even when they are 0, which is their value when no setter was
    // called.
    buf.append("<cityid>").append(mCityId).append("</cityid>");
    buf.append("<requiredrooms>").append(mRequiredRooms).append("</requiredrooms>");
    buf.append("<guestcount>").append(mGuestCount).append("</guestcount>");
    // addList writes nothing for a null or empty list, so the children element appears only when
    // there are entries.
    addList(buf, mChildrenList, "children");
    buf.append("<info>").append(mIsDetailInfoRequired).append("</info>");

    if (mFullHotelIdList != null && !mFullHotelIdList.isEmpty()) {
      addList(buf, mFullHotelIdList, "hotelids");
    }

    if (hasFilter()) {
      buf.append("<filter>");

      // The price range is sent only as a whole: both bounds must be above 0 and the min price
      // list must have entries. For example, min 50, max 200 and the list [50.0, 80.5] give
      // minprices 50.0,80.5, minprice 50.0 and maxprice 200.0. A single positive bound still opens
      // the filter element through hasFilter but adds no price elements.
      if (mMinTotalPrice > 0 && mMaxOfMinTotalPrice > 0 && mHotelMinPriceList != null
          && !mHotelMinPriceList.isEmpty()) {
        addList(buf, mHotelMinPriceList, "minprices");
        buf.append("<minprice>").append(mMinTotalPrice).append("</minprice>");
        buf.append("<maxprice>").append(mMaxOfMinTotalPrice).append("</maxprice>");
      }

      // Zero counts as unset for latitude, longitude and radius, so an exact coordinate of 0 is
      // not sent.
      if (mLatitude != 0) {
        buf.append("<latitude>").append(mLatitude).append("</latitude>");
      }

      if (mLongitude != 0) {
        buf.append("<longitude>").append(mLongitude).append("</longitude>");
      }

      if (mRadius != 0) {
        buf.append("<radius>").append(mRadius).append("</radius>");
      }

      if (mCheckinFrom != null) {
        buf.append("<checkinfrom>").append(mCheckinFrom).append("</checkinfrom>");
      }

      if (mCheckinTo != null) {
        buf.append("<checkinto>").append(mCheckinTo).append("</checkinto>");
      }

      // Type lists send only each entry's id, in list order.
      addTypeList(buf, mHotelFacilityTypeList, "hotelfacilitytypeids");
      addTypeList(buf, mHotelThemeList, "hotelthemeids");
      addTypeList(buf, mHotelTypeList, "hoteltypeids");
      addList(buf, mStarRatingList, "starratings");

      buf.append("</filter>");
    }

    buf.append("</query>");
    return buf.toString();
  }

  public void setSortOrder(int sortOrder) {
    mSortOrder = sortOrder;
  }

  public void setCheckinDate(String date) {
    mCheckinDate = date;
  }

  public void setCheckoutDate(String date) {
    mCheckoutDate = date;
  }

  public void setCountryId(String countryId) {
    mCountryId = countryId;
  }

  public void setCityId(int cityId) {
    mCityId = cityId;
  }

  public void setRequiredRooms(int requiredRooms) {
    mRequiredRooms = requiredRooms;
  }

  public void setGuestCount(int guestCount) {
    mGuestCount = guestCount;
  }

  public void setChildrenList(List<Integer> list) {
    mChildrenList = list;
  }

  public void setHotelIdList(List<Integer> list) {
    mFullHotelIdList = list;
  }

  public void setIsDetailInfoRequired(boolean isRequired) {
    mIsDetailInfoRequired = isRequired ? (byte) 1 : (byte) 0;
  }

  public void setMinPrice(double minPrice) {
    mMinTotalPrice = minPrice;
  }

  public void setMaxPrice(double maxPrice) {
    mMaxOfMinTotalPrice = maxPrice;
  }

  public void setLatitude(double latitude) {
    mLatitude = latitude;
  }

  public void setLongitude(double longitude) {
    mLongitude = longitude;
  }

  public void setRadius(int radius) {
    mRadius = radius;
  }

  public void setCheckinFrom(String checkinFrom) {
    mCheckinFrom = checkinFrom;
  }

  public void setCheckinTo(String checkinTo) {
    mCheckinTo = checkinTo;
  }

  public void setHotelFacilityTypeList(List<JeeOPlusHotelBooking.HotelList.TypeData> list) {
    mHotelFacilityTypeList = list;
  }

  public void setHotelThemeList(List<JeeOPlusHotelBooking.HotelList.TypeData> list) {
    mHotelThemeList = list;
  }

  public void setHotelTypeIdList(List<JeeOPlusHotelBooking.HotelList.TypeData> list) {
    mHotelTypeList = list;
  }

  public void setStarRatingList(List<Integer> list) {
    mStarRatingList = list;
  }

  public void setHotelMinTotalPriceList(List<Double> list) {
    mHotelMinPriceList = list;
  }

  /**
   * Joins the elements with commas using their string form; for example [3, 4, 5] becomes 3,4,5
   * inside the named element, and Doubles print as values like 50.0.
   */
  private <T> void addList(StringBuilder buf, List<T> list, String listname) {
    if (list != null && !list.isEmpty()) {
      buf.append("<" + listname + ">");
      String value = "";
      for (int i = 0; i < list.size(); ++i) {
        if (i > 0) {
          value += ",";
        }
        value += list.get(i);
      }
      buf.append(value);
      buf.append("</" + listname + ">");
    }
  }

  private void addTypeList(StringBuilder buf, List<JeeOPlusHotelBooking.HotelList.TypeData> list,
      String listname) {
    if (list != null && !list.isEmpty()) {
      buf.append("<" + listname + ">");
      String value = "";
      for (int i = 0; i < list.size(); ++i) {
        if (i > 0) {
          value += ",";
        }
        value += list.get(i).getId();
      }
      buf.append(value);
      buf.append("</" + listname + ">");
    }
  }

  /**
   * Returns true when any price bound is positive, a coordinate or the radius is non-zero, a
   * check-in time bound is set, or a type or star rating list has entries. The min price list on
   * its own does not count.
   */
  private boolean hasFilter() {
    return mMinTotalPrice > 0
        || mMaxOfMinTotalPrice > 0 || mLatitude != 0
        || mLongitude != 0 || mRadius != 0 || mCheckinFrom != null
        || mCheckinTo != null || (mHotelFacilityTypeList != null && !mHotelFacilityTypeList.isEmpty())
        || (mHotelThemeList != null && !mHotelThemeList.isEmpty())
        || (mHotelTypeList != null && !mHotelTypeList.isEmpty())
        || (mStarRatingList != null && !mStarRatingList.isEmpty());
  }
}
