/*
 * Builds the child XML of an outgoing hotel room list request from the hotel id, the guest count
 * and the optional check-in and check-out dates stored through its setters.
 */
package quarivik.jeeoplus.services.hotelbooking.iq;

import quarivik.jeeoplus.services.IQService;

public class IQHotelRoomList extends IQService {
    private int mHotelId;
    private int mGuestCount;
    private String mCheckinDate;
    private String mCheckoutDate;

    public IQHotelRoomList() {

    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"quarivik:jeeoplus:iq:hotelroomlist\">");
        // The region content supplied by IQService comes first inside the query element, ahead of
        // the hotel fields.
        appendRegion(buf);
        // Both numbers are always written, and each is 0 if its setter was never called.
        buf.append("<hotelid>").append(mHotelId).append("</hotelid>");
        buf.append("<guestcount>").append(mGuestCount).append("</guestcount>");
        // A null date leaves its element out entirely. A date that was set is written exactly as
        // the string given.
        if (mCheckinDate != null)
            buf.append("<checkindate>").append(mCheckinDate).append("</checkindate>");
        if (mCheckoutDate != null)
            buf.append("<checkoutdate>").append(mCheckoutDate).append("</checkoutdate>");
        buf.append("</query>");
        return buf.toString();
    }

    public void setHotelId(int hotelId) {
        mHotelId = hotelId;
    }

    public void setGuestCount(int guestCount) {
        mGuestCount = guestCount;
    }

    public void setCheckinDate(String date) {
        mCheckinDate = date;
    }

    public void setCheckoutDate(String date) {
        mCheckoutDate = date;
    }
}
