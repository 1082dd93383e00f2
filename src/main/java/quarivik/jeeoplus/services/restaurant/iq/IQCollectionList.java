/*
 * Builds a collection-list request carrying a latitude, a longitude, a city ID and a count, each
 * set through its own setter. getChildElementXML writes them in that fixed order inside a query
 * element in the collectionlist namespace, after the inherited region content.
 */
package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.services.IQService;

public class IQCollectionList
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

    // Count
    private int mCount;
    public void setCount(int _count)
    {
        mCount = _count;
    }
    @Override
    public String getChildElementXML() {

        final StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"quarivik:jeeoplus:iq:restaurant:collectionlist\">");
        appendRegion(buf);
        // All four elements are written unconditionally, so unset fields appear as 0.0 for the
        // coordinates and 0 for the city ID and count rather than being left out.
        buf.append("<latitude>").append(mLatitude).append("</latitude>");
        buf.append("<longitude>").append(mLongitude).append("</longitude>");
        buf.append("<cityid>").append(mCityId).append("</cityid>");
        buf.append("<count>").append(mCount).append("</count>");
        buf.append("</query>");

        return buf.toString();

    }
}
