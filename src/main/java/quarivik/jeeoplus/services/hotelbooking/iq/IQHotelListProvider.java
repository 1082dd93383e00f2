/*
 * Handles the hotel list reply the same way as the other hotel providers. It scans until the query
 * end tag, keeps the last text found inside the data element, and forwards that string to
 * ServiceHotelBooking under DATATYPE_HOTELLIST on a separate thread. Decoding is left to the
 * service.
 */
package quarivik.jeeoplus.services.hotelbooking.iq;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.services.hotelbooking.ServiceHotelBooking;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * An IQ Provider for parsing HotelList packets. Format
 * <iq type="result" id="unique-request-id" from="destination@domain/Resource"> <query
 * xmlns="quarivik:jeeoplus:iq:hotellist"> <data>...</data> </query> </iq>
 */
public class IQHotelListProvider implements IQProvider {

  private enum eDataType {
    UNKNOWN, DATA,
  }

  @Override
  public IQ parseIQ(XmlPullParser parser) throws Exception {
    boolean done = false;
    boolean checkQuery = true;
    String base64Data = null;
    eDataType dataType = eDataType.UNKNOWN;
    while (!done) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG) {
        String elementName = parser.getName();
        // The namespace is checked only on the first query start tag, and a null namespace is let
        // through.
        if (checkQuery && elementName.equals(JeeOPlusConstants.IQ_Query)) {
          checkQuery = false;
          String namespace = parser.getNamespace();
          if (namespace != null && !namespace.equals(JeeOPlusConstants.NAMESPACE_IQ_HOTELLIST)) {
            throw new Exception("Unexpected hotel list data namespace");
          }
        } else if (elementName.equalsIgnoreCase("data")) {
          dataType = eDataType.DATA;
        } else {
          dataType = eDataType.UNKNOWN;
        }
      } else if (eventType == XmlPullParser.TEXT) {
        if (dataType == eDataType.DATA) {
          base64Data = parser.getText();
        }
      } else if (eventType == XmlPullParser.END_TAG) {
        if (parser.getName().equals(JeeOPlusConstants.IQ_Query)) {
          done = true;
        } else if (parser.getName().equalsIgnoreCase("data")) {
          // Leaving the data element resets the state, so text after it or inside a later unknown
          // tag is not taken as the payload.
          dataType = eDataType.UNKNOWN;
        }
      } else {
        if (eventType == XmlPullParser.END_DOCUMENT) {
          break;
        }
      }
    }

    final String _base64Data = base64Data;

    // Starting a thread lets the parser return at once; the service receives the data at some
    // point after parseIQ has returned.
    Thread thread = new Thread() {
      @Override
      public void run() {

        ServiceHotelBooking.getInstance().setData(
            new ServiceHotelBooking.IQData(ServiceHotelBooking.DATATYPE_HOTELLIST, _base64Data));
      }
    };
    thread.start();

    // An empty IQHotelList is returned, with sort order -2 and no filters, so it holds no reply
    // data.
    IQHotelList hotelList = new IQHotelList();
    return hotelList;
  }
}
