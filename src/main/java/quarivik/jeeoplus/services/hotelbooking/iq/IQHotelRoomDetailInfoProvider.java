/*
 * Reads a hotel room detail IQ reply from a pull parser. It checks the namespace of the first
 * query element, keeps the text found inside a "data" element, and stops at the query's end tag or
 * at the end of the document. The captured text is then passed to the hotel booking service
 * singleton on a new thread, tagged as room detail info. The IQHotelRoomDetailInfo that is
 * returned is newly built and carries none of the parsed text.
 */
package quarivik.jeeoplus.services.hotelbooking.iq;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.services.hotelbooking.ServiceHotelBooking;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class IQHotelRoomDetailInfoProvider implements IQProvider {
    private enum eDataType {
        UNKNOWN,
        DATA
    }

    public IQHotelRoomDetailInfoProvider() {

    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        boolean done = false;
        // Only the first query start tag has its namespace checked. A later query tag falls
        // through to the other branches and is treated like any other element.
        boolean checkQuery = true;
        eDataType dataType = eDataType.UNKNOWN;

        String base64Data = null;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = parser.getName();
                if (checkQuery && elementName.equals(JeeOPlusConstants.IQ_Query)) {
                    checkQuery = false;
                    String namespace = parser.getNamespace();
                    // A null namespace is accepted. Only a different non-null namespace aborts
                    // parsing, by throwing before anything is delivered to the service.
                    if ((namespace != null) && (!namespace.equals(JeeOPlusConstants.NAMESPACE_IQ_HOTELROOMDETAILINFO))) {
                        throw new Exception("Unexpected hotel room detail data namespace");
                    }
                }
                else if (elementName.equalsIgnoreCase("data")) {
                    dataType = eDataType.DATA;
                }
                else {
                    dataType = eDataType.UNKNOWN;
                }
            }
            else if (eventType == XmlPullParser.TEXT) {
                if (dataType == eDataType.DATA) {
                    // Each text event seen inside a "data" element replaces the earlier value. If
                    // no data text arrives, null is still delivered below.
                    base64Data = parser.getText();
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                // Any end tag stops capturing, so text after the data element closes is not kept,
                // even if it sits inside the query.
                dataType = eDataType.UNKNOWN;
                if (parser.getName().equals(JeeOPlusConstants.IQ_Query)) {
                    done = true;
                }
            }
            else if(eventType == XmlPullParser.END_DOCUMENT) {
                // If the document runs out before the query closes, parsing still ends without
                // error and whatever was captured is delivered.
                break;
            }
        }

        {
            // Invoke the callback outside of handling the packet data
            final String finalBase64Data = base64Data;
            // The thread is started but not joined, so setData can run after parseIQ has already
            // returned.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    ServiceHotelBooking.IQData iqData = new ServiceHotelBooking.IQData(ServiceHotelBooking.DATATYPE_HOTELROOMDETAILINFO, finalBase64Data);
                    ServiceHotelBooking.getInstance().setData(iqData);
                }
            };
            thread.start();
        }

        IQHotelRoomDetailInfo hotelRoomDetailInfo = new IQHotelRoomDetailInfo();
        return hotelRoomDetailInfo;
    }
}
