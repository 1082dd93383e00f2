/*
 * Parses the hotel city list reply and passes the decoded list to a one-shot callback on a
 * background thread. A lock and condition let another thread block until that work ends. The
 * expected order is setHotelCityListCallback, then send the request, then waitForData. parseIQ
 * reads the callback once and clears the field, so each registered callback serves one reply. The
 * worker signals in a finally block, so a waiter is released even when decoding fails or no data
 * arrived.
 */
package quarivik.jeeoplus.services.hotelbooking.iq;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.hotelbooking.JeeOPlusHotelBooking;
import quarivik.jeeoplus.services.hotelbooking.ServiceHotelCityList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * An IQ Provider for parsing HotelCityList packets. Format
 * <iq type="result" id="unique-request-id" from="destination@domain/Resource"> <query
 * xmlns="quarivik:jeeoplus:iq:hotelcitylist"> <data>...</data> </query> </iq>
 */
public class IQHotelCityListProvider implements IQProvider {

  private enum eDataType {
    UNKNOWN, DATA,
  }

  /**
   * parseIQ reads this and resets it to null. A reply that arrives without a newly set callback is
   * still parsed but is delivered to no one.
   */
  private ServiceHotelCityList mServiceHotelCityList;
  private ReentrantLock mLock = new ReentrantLock();
  private Condition mDataAvailableCondition = mLock.newCondition();
  /**
   * Guarded by mLock; the worker sets it and each waitForData call clears it.
   */
  private boolean mDataAvailable = false;


  @Override
  public IQ parseIQ(XmlPullParser parser) throws Exception {
    boolean done = false;
    boolean checkQuery = true;
    String base64Data = null;
    eDataType dataType = eDataType.UNKNOWN;
    // Copied before parsing so the worker thread keeps its own reference even if a new callback is
    // set in the meantime.
    final ServiceHotelCityList _serviceHotelCityList = mServiceHotelCityList;
    mServiceHotelCityList = null;
    while (!done) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG) {
        String elementName = parser.getName();
        // Only the first query tag is checked. A missing namespace is accepted, while any other
        // namespace stops parsing with an exception.
        if (checkQuery && elementName.equals(JeeOPlusConstants.IQ_Query)) {
          checkQuery = false;
          String namespace = parser.getNamespace();
          if (namespace != null && !namespace.equals(JeeOPlusConstants.NAMESPACE_IQ_HOTELCITYLIST)) {
            throw new Exception("Unexpected hotel city data namespace");
          }
        } else if (elementName.equalsIgnoreCase("data")) {
          dataType = eDataType.DATA;
        } else {
          dataType = eDataType.UNKNOWN;
        }
      } else if (eventType == XmlPullParser.TEXT) {
        if (dataType == eDataType.DATA) {
          // Only the last TEXT event inside data is kept. Any other start tag or the data end tag
          // resets the state, so nested or trailing text is ignored.
          base64Data = parser.getText();
        }
      } else if (eventType == XmlPullParser.END_TAG) {
        if (parser.getName().equals(JeeOPlusConstants.IQ_Query)) {
          done = true;
        } else if (parser.getName().equalsIgnoreCase("data")) {
          dataType = eDataType.UNKNOWN;
        }
      } else {
        // If the document ends before the query end tag, the loop stops with whatever text it has
        // seen so far.
        if (eventType == XmlPullParser.END_DOCUMENT) {
          break;
        }
      }
    }

    final String _base64Data = base64Data;
    Thread thread = new Thread() {
      @Override
      public void run() {
        try {
          JeeOPlusHotelBooking.CityList cityList = null;
          try {
            if (_base64Data != null) {
              cityList =
                  JeeOPlusHotelBooking.CityList.parseFrom(CoreHelper.fromBase64String(_base64Data,
                      false));
            }
            if (_serviceHotelCityList != null) {
              // If the reply had no data element, the callback still runs and receives null.
              _serviceHotelCityList.setHotelPlaceList(cityList);
            }
          } catch (Exception e) {
            CoreApplication.trackException(e);
          }
        } finally {
          signalData();
        }
      }
    };
    thread.start();

    // The returned packet holds none of the parsed data; results reach callers only through the
    // callback.
    IQHotelCityList hotelCityList = new IQHotelCityList();
    return hotelCityList;
  }


  private void signalData() {
    try {
      mLock.lock();
      mDataAvailable = true;
      mDataAvailableCondition.signal();
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Blocks for up to 60 * 2 = 120 seconds and returns false on timeout or interruption. A signal
   * sent while nothing waits is kept and consumed by the next call.
   */
  public boolean waitForData() {
    boolean result = false;
    try {
      mLock.lock();
      long nanos = TimeUnit.SECONDS.toNanos(60 * 2);
      while (!mDataAvailable && nanos > 0) {
        // awaitNanos returns the time left, so a wakeup without a signal loops back and waits only
        // for the rest of the 120 seconds.
        nanos = mDataAvailableCondition.awaitNanos(nanos);
      }
      result = mDataAvailable;
      mDataAvailable = false;
    } catch (Exception e) {
      result = false;
    } finally {
      mLock.unlock();
    }
    return result;
  }

  public void setHotelCityListCallback(ServiceHotelCityList serviceHotelCityList) {
    mServiceHotelCityList = serviceHotelCityList;
  }
}
