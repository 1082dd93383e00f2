/*
 * Builds an establishment-list request from a latitude, a longitude and a city ID.
 * getChildElementXML writes them, in that order, inside a query element in the establishmentlist
 * namespace after the inherited region content.
 */
package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.services.IQService;

public class IQEstablishmentList
    extends IQService
{
    // Latitude
    private double mLatitude;
    public void setLatitude(double _latitude)
    {
        mLatitude = _latitude;
    }

    // Longitude
    private double mLongitude;
    public void setLongitude(double _longitude)
    {
        mLongitude = _longitude;
    }

    // City ID
    private int mCityId;
    public void setCityId(int _id)
    {
        mCityId = _id;
    }

    @Override
    public String getChildElementXML()
    {
        final StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"quarivik:jeeoplus:iq:restaurant:establishmentlist\">");
        appendRegion(buf);
        // Every coordinate and the city ID are written whether or not set, so defaults appear as
        // 0.0 and 0.
        buf.append("<latitude>").append(mLatitude).append("</latitude>");
        buf.append("<longitude>").append(mLongitude).append("</longitude>");
        buf.append("<cityid>").append(mCityId).append("</cityid>");
        buf.append("</query>");

        return buf.toString();
    }
}
