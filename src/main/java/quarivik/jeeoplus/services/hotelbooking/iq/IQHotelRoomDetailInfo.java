/*
 * Builds the query that asks for one room's details. It writes the region from the inherited
 * appendRegion first, then the hotel id, then the room block id. Both ids are always written, and
 * a hotel id that was never set appears as 0.
 */
package quarivik.jeeoplus.services.hotelbooking.iq;

import quarivik.jeeoplus.services.IQService;

/**
 * An IQ query packet. Format:
 * <iq type="get | set" id="unique-request-id" to="destination@domain/Resource"> <query
 * xmlns="quarivik:jeeoplus:iq:hotelroomdetailinfo"> <hotelid>...</hotelid>
 * <roomblockid>...</roomblockid> </query> </iq>
 */
public class IQHotelRoomDetailInfo extends IQService {

  private int mHotelId;
  private String mRoomBlockId;

  @Override
  public String getChildElementXML() {
    StringBuilder buf = new StringBuilder();
    buf.append("<query xmlns=\"quarivik:jeeoplus:iq:hotelroomdetailinfo\">");
    appendRegion(buf);
    buf.append("<hotelid>").append(mHotelId).append("</hotelid>");
    buf.append("<roomblockid>").append(mRoomBlockId).append("</roomblockid>");
    buf.append("</query>");
    return buf.toString();
  }

  public void setHotelId(int hotelId) {
    mHotelId = hotelId;
  }

  public void setRoomBlockId(String roomBlockId) {
    mRoomBlockId = roomBlockId;
  }

}
