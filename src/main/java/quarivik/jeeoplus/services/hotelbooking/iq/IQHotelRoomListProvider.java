/*
 * Parses a hotel room list IQ reply and keeps the text of its "data" element. Parsing ends when
 * the query end tag or the end of the document is reached. That text goes, tagged as a room list,
 * to the hotel booking service singleton on its own thread. The caller gets back a new
 * IQHotelRoomList with no fields set from the reply.
 */
package quarivik.jeeoplus.services.hotelbooking.iq;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.services.hotelbooking.ServiceHotelBooking;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class IQHotelRoomListProvider implements IQProvider {
    private enum eDataType {
        UNKNOWN,
        DATA
    }

    public IQHotelRoomListProvider() {

    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        boolean done = false;
        // Guards the namespace check so it runs only for the first query start tag seen.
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
                    // A reply whose query has no namespace passes. A non-null namespace other than
                    // the room list one throws at once.
                    if ((namespace != null) && (!namespace.equals(JeeOPlusConstants.NAMESPACE_IQ_HOTELROOMLIST))) {
                        throw new Exception("Unexpected hotel room list data namespace");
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
                // Any closing tag ends capture, so text that follows a closed data element is
                // ignored.
                dataType = eDataType.UNKNOWN;
                if (parser.getName().equals(JeeOPlusConstants.IQ_Query)) {
                    done = true;
                }
            }
            else if(eventType == XmlPullParser.END_DOCUMENT) {
                // Running out of input ends the loop quietly. The last captured value, or null, is
                // still handed on.
                break;
            }
        }

        {
            // Invoke the callback outside of handling the packet data
            final String finalBase64Data = base64Data;
            // The thread is not joined, so the service may receive the data after this method has
            // returned.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    ServiceHotelBooking.IQData iqData = new ServiceHotelBooking.IQData(ServiceHotelBooking.DATATYPE_HOTELROOMLIST, finalBase64Data);
                    ServiceHotelBooking.getInstance().setData(iqData);
                }
            };
            thread.start();
        }

        IQHotelRoomList hotelRoomList = new IQHotelRoomList();
        return hotelRoomList;
    }
}
