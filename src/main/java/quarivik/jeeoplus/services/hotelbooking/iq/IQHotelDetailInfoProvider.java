/*
 * Reads the hotel detail reply and takes the text of its data element. It passes that string,
 * still encoded, to the ServiceHotelBooking singleton, tagged as detail info. The hand-off runs on
 * a new thread, so parseIQ returns at once without waiting for the service to process the data.
 */
package quarivik.jeeoplus.services.hotelbooking.iq;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.services.hotelbooking.ServiceHotelBooking;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * An IQ Provider for parsing HotelDetailInfo packets. Format
 * <iq type="result" id="unique-request-id" from="destination@domain/Resource"> <query
 * xmlns="quarivik:jeeoplus:iq:hoteldetailinfo"> <data>...</data> </query> </iq>
 */
public class IQHotelDetailInfoProvider implements IQProvider {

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
        if (checkQuery && elementName.equals(JeeOPlusConstants.IQ_Query)) {
          checkQuery = false;
          String namespace = parser.getNamespace();
          // A query tag with no namespace is let through; a different namespace throws before any
          // data is read.
          if (namespace != null && !namespace.equals(JeeOPlusConstants.NAMESPACE_IQ_HOTELDETAILINFO)) {
            throw new Exception("Unexpected hotel detail data namespace");
          }
        } else if (elementName.equalsIgnoreCase("data")) {
          dataType = eDataType.DATA;
        } else {
          dataType = eDataType.UNKNOWN;
        }
      } else if (eventType == XmlPullParser.TEXT) {
        if (dataType == eDataType.DATA) {
          // If the data element holds several text events, each one overwrites the last, so only
          // the final chunk is passed on.
          base64Data = parser.getText();
        }
      } else if (eventType == XmlPullParser.END_TAG) {
        if (parser.getName().equals(JeeOPlusConstants.IQ_Query)) {
          done = true;
        } else if (parser.getName().equalsIgnoreCase("data")) {
          dataType = eDataType.UNKNOWN;
        }
      } else {
        if (eventType == XmlPullParser.END_DOCUMENT) {
          break;
        }
      }
    }

    final String _base64Data = base64Data;

    Thread thread = new Thread() {
      @Override
      public void run() {

        // _base64Data is null when no data element was seen, and it is passed on as null.
        ServiceHotelBooking.getInstance().setData(
            new ServiceHotelBooking.IQData(ServiceHotelBooking.DATATYPE_HOTELDETAILINFO, _base64Data));
      }
    };
    thread.start();

    // A new request object with hotel id 0 is returned; it holds nothing from the reply.
    IQHotelDetailInfo hotelDetailInfo = new IQHotelDetailInfo();
    return hotelDetailInfo;
  }
}
