/*
 * Declares the shared booking state and actions that the booking pages reach through one object:
 * authorization, error data, the booking status list, publisher and subscriber modes, the cancel
 * control and layout parameters. The status page reads getBookingStatusData().get(0), writes
 * getErrorCodeData() in place and passes the raw success body to processBookingStatus.
 */
package quarivik.jeeoplus.services.taxi.uber;

import android.app.ProgressDialog;
import android.view.ViewGroup;

import java.util.ArrayList;

import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.utils.ParcelableNameValuePair;

public interface ServiceUberData
  {
  boolean isPaused();
  /**
   * The status page writes the error fields into the returned object and reads them back later, so
   * it relies on getting the same instance each time.
   */
  ErrorCodeData getErrorCodeData();
  boolean isInPublisherMode();
  ServiceUberPubSub getServicePubSub();
  boolean isInSubscriberMode();
  void startOption(int optionPos);
  ParcelableNameValuePair getAuthorizationBearerHeader();
  void setCancelControlVisibility();
  void beginUberAuthorization();
  void getAuthorizationToken(String code);
  void resetAuthorization();
  void revokeAuthorization();
  void setInProcessingCancelRequest(boolean flag);
  void setInProcessingBooking(boolean flag);
  void setCancelRequestId(String requestId);

  void setInProcessingBookingInSurgeConfirmation(boolean flag);

  void setSurgeConfirmationCode(String token);

  void setBookingStatusResult(byte bookingStatusResult);
  byte checkBookingStatus();

  int getZoomLevel();

  void setZoomLevel(int zoomLevel);

  int getCurrentPageId();

  int getOption();

  JeeOPlusAddressData getLocation();

  void setLocation(JeeOPlusAddressData variable,boolean flag);

  ViewGroup.LayoutParams getFrameLayoutParams();

  CreateBookingData getCreateBookingData();
  ProgressDialog getProgressDialog();
  /**
   * Receives the raw body of a successful booking status response from the status page's handler.
   */
  void processBookingStatus(String response);
  void setDataAvailable();

  int getProductDetailsSelectedIndex();
  void setProductDetailsSelectedIndex(int selectedIndex);
  /**
   * The status page treats this list as non-empty and reads only index 0.
   */
  ArrayList<BookingStatusData> getBookingStatusData();
  int getBookingStatusSelectedIndex();
  void setBookingStatusSelectedIndex(int selectedIndex);
  ArrayList<ProductDetails> getProductDetails();
  AuthorizationData getAuthorizationData();
  }
