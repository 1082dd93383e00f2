/*
 * Builds a location-list request from a latitude, a longitude, an optional locality search text
 * and a count. getChildElementXML writes a query element in the locationlist namespace with the
 * inherited region content first, then the coordinates, the search text only when present, and the
 * count.
 */
package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.services.IQService;

import org.jivesoftware.smack.util.StringUtils;

public class IQLocationList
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

    // Locality query
    private String mQuery;
    public void setQuery(String _query)
    {
        mQuery = _query;
    }

    // Count
    private int mCount;
    public void setCount(int count)
    {
        mCount = count;
    }

    @Override
    public String getChildElementXML()
    {
        final StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"quarivik:jeeoplus:iq:restaurant:locationlist\">");
        appendRegion(buf);
        buf.append("<latitude>").append(mLatitude).append("</latitude>");
        buf.append("<longitude>").append(mLongitude).append("</longitude>");
        // The inner element is also named query and nests inside the outer query element; it is
        // written only for a non-null, non-empty string, escaped with escapeForXML.
        if((mQuery!=null) && (!mQuery.isEmpty()))
            buf.append("<query>").append(StringUtils.escapeForXML(mQuery)).append("</query>");
        // The count is written unconditionally, so an unset count sends 0.
        buf.append("<count>").append(mCount).append("</count>");
        buf.append("</query>");

        return buf.toString();
    }
}
