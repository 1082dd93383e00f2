package quarivik.jeeoplus.services.hotelbooking.iq;

import quarivik.jeeoplus.services.IQService;

/**
 * An IQ query packet. Format:
 * <iq type="get | set" id="unique-request-id" to="destination@domain/Resource"> <query
 * xmlns="quarivik:jeeoplus:iq:hotelcitylist"> </query> </iq>
 */
public class IQHotelCityList extends IQService {

  /**
   * This query sends no parameters of its own, only whatever appendRegion adds.
   */
  @Override
  public String getChildElementXML() {
    StringBuilder buf = new StringBuilder();
    buf.append("<query xmlns=\"quarivik:jeeoplus:iq:hotelcitylist\">");
    appendRegion(buf);
    buf.append("</query>");
    return buf.toString();
  }
}
