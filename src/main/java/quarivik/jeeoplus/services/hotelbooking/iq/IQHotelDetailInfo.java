package quarivik.jeeoplus.services.hotelbooking.iq;

import quarivik.jeeoplus.services.IQService;

/**
 * An IQ query packet. Format:
 * <iq type="get | set" id="unique-request-id" to="destination@domain/Resource"> <query
 * xmlns="quarivik:jeeoplus:iq:hoteldetailinfo"> <hotelid>...</hotelid> </query> </iq>
 */
public class IQHotelDetailInfo extends IQService {

  private int mHotelId;

  @Override
  public String getChildElementXML() {
    StringBuilder buf = new StringBuilder();
    buf.append("<query xmlns=\"quarivik:jeeoplus:iq:hoteldetailinfo\">");
    appendRegion(buf);
    // hotelid is always written, including the default 0 when setHotelId was never called.
    buf.append("<hotelid>").append(mHotelId).append("</hotelid>");
    buf.append("</query>");
    return buf.toString();
  }

  public void setHotelId(int hotelId) {
    mHotelId = hotelId;
  }

}
