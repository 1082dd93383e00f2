/*
 * Holds one hotel entry for the booking UI. Its label and icon go into fields inherited from
 * BaseChatToolsData. It also holds an id, an image URL, a class string, a map position, room
 * availability and a minimum and maximum total price. Every field is set and read through plain
 * accessors, with no checks and no derived values.
 */
package quarivik.jeeoplus.services.hotelbooking.data;

import android.graphics.Bitmap;

import java.io.Serializable;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public class HotelBookingHotelItemData extends BaseChatToolsData implements Serializable {

  private int mHotelId;
  private String mImageUrl300;
  private String mExactClass;

  private double mLatitude;
  private double mLongitude;
  private int mAvailableRooms;
  private double mMinTotalPrice;
  private double mMaxTotalPrice;

  public void setHotelId(int hotelId) {
    mHotelId = hotelId;
  }

  public int getHotelId() {
    return mHotelId;
  }

  /**
   * There is no label getter here, because the value is written to the inherited field.
   */
  public void setLabel(String label) {
    mLabel = label;
  }

  public void setImage(Bitmap bitmap) {
    mIcon = bitmap;
  }

  public void setImageUrl300(String url) {
    mImageUrl300 = url;
  }

  public String getImageUrl300() {
    return mImageUrl300;
  }

  /**
   * Returns true only for a URL that is neither null nor empty. A string of spaces has a length
   * above zero, so it still counts as present.
   */
  public boolean hasImageUrl300() {
    return mImageUrl300 == null ? false : mImageUrl300.isEmpty() ? false : true;
  }

  public void setExactClass(String exactClass) {
    mExactClass = exactClass;
  }

  public String getExactClass() {
    return mExactClass;
  }

  public void setLatitude(double latitude) {
    mLatitude = latitude;
  }

  public double getLatitude() {
    return mLatitude;
  }

  public void setLongitude(double longitude) {
    mLongitude = longitude;
  }

  public double getLongitude() {
    return mLongitude;
  }

  public void setAvailableRooms(int availableRooms) {
    mAvailableRooms = availableRooms;
  }

  public int getAvailableRooms() {
    return mAvailableRooms;
  }

  public void setMinTotalPrice(double price) {
    mMinTotalPrice = price;
  }

  public double getMinTotalPrice() {
    return mMinTotalPrice;
  }

  public void setMaxTotalPrice(double maxTotalPrice) {
    mMaxTotalPrice = maxTotalPrice;
  }

  public double getMaxTotalPrice() {
    return mMaxTotalPrice;
  }
}
