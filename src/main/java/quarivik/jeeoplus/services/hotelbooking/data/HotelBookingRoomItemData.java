/*
 * Holds one bookable room option: a string block id and an int room id derived from it, a list of
 * prices, occupancy, refund and deposit terms, area, smoking rule, room type and facility names,
 * and how many of this room the user has picked. Optional terms are kept in Boolean and Double
 * wrappers, so they stay null until a setter runs and a caller can tell an unknown value from
 * false or zero. The two lists start empty, grow through the add methods and are emptied by the
 * clear methods, and the getters return the lists themselves.
 */
package quarivik.jeeoplus.services.hotelbooking.data;

import java.util.ArrayList;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public class HotelBookingRoomItemData extends BaseChatToolsData {

  private int mRoomId;
  private String mRoomBlockId;
  private ArrayList<Double> mPriceList = new ArrayList<Double>();

  private int mMaxPersons;

  private String mRefundableUntil;
  private Boolean mIsBreakfastIncluded;
  private Boolean mIsDepositRequired;
  private Boolean mIsDepositRefundable;
  private Double mRoomArea;

  private Boolean mIsSmokingAllowed;

  private String mRoomTypeName;
  private int mRoomTypeId;
  private ArrayList<String> mRoomFacilityTypeNameList = new ArrayList<String>();

  private int mSelectedRoomsCount;

  public int getRoomId() {
    return mRoomId;
  }

  /**
   * The room id is the string's hashCode; for example "ab" gives 97 * 31 + 98 = 3105. A null block
   * id is stored but leaves the previous room id in place, which is 0 on a new object.
   */
  public void setRoomBlockId(String roomBlockId) {
    mRoomBlockId = roomBlockId;
    if (mRoomBlockId != null) {
      mRoomId = mRoomBlockId.hashCode();
    }
  }

  public String getRoomBlockId() {
    return mRoomBlockId;
  }

  public void setLabel(String label) {
    mLabel = label;
  }

  public void addPrice(double price) {
    mPriceList.add(price);
  }

  /**
   * Returns the list itself, so any change the caller makes alters this object's prices.
   */
  public ArrayList<Double> getPriceList() {
    return mPriceList;
  }

  public void clearPrice() {
    mPriceList.clear();
  }

  public void setMaxPersons(int maxPersons) {
    mMaxPersons = maxPersons;
  }

  public int getMaxPersons() {
    return mMaxPersons;
  }

  public void setRefundableUntil(String value) {
    mRefundableUntil = value;
  }

  public String getRefundableUntil() {
    return mRefundableUntil;
  }

  public void setBreakfastIncluded(boolean value) {
    mIsBreakfastIncluded = new Boolean(value);
  }

  public Boolean isBreakfastIncluded() {
    return mIsBreakfastIncluded;
  }

  public void setDepositRequired(boolean value) {
    mIsDepositRequired = new Boolean(value);
  }

  public Boolean isDepositRequired() {
    return mIsDepositRequired;
  }

  public void setDepositRefundable(boolean value) {
    mIsDepositRefundable = new Boolean(value);
  }

  public Boolean isDepositRefundable() {
    return mIsDepositRefundable;
  }

  public void setRoomArea(double value) {
    mRoomArea = new Double(value);
  }

  public Double getRoomArea() {
    return mRoomArea;
  }

  public void setSmokingAllowed(boolean value) {
    mIsSmokingAllowed = value;
  }

  public Boolean isSmokingAllowed() {
    return mIsSmokingAllowed;
  }

  public void setRoomTypeName(String roomTypeName) {
    mRoomTypeName = roomTypeName;
  }

  public String getRoomTypeName() {
    return mRoomTypeName;
  }

  public void setRoomTypeId(int roomTypeId) {
    mRoomTypeId = roomTypeId;
  }

  public int getRoomTypeId() {
    return mRoomTypeId;
  }

  public void addRoomFacilityTypeName(String roomFacilityTypeName) {
    mRoomFacilityTypeNameList.add(roomFacilityTypeName);
  }

  public ArrayList<String> getRoomFacilityTypeNameList() {
    return mRoomFacilityTypeNameList;
  }

  public void clearRoomFacilityTypeNameList() {
    mRoomFacilityTypeNameList.clear();
  }

  public void setSelectedRoomsCount(int value) {
    mSelectedRoomsCount = value;
  }

  public int getSelectedRoomsCount() {
    return mSelectedRoomsCount;
  }
}
