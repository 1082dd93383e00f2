/*
 * Builds a city-list request from a latitude, a longitude and an optional city name.
 * getChildElementXML opens a query element in the citylist namespace, adds the inherited region
 * content, then writes the coordinates, and writes the city name only when it is non-empty.
 */
package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.services.IQService;

import org.jivesoftware.smack.util.StringUtils;

public class IQCityList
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

    // City name
    private String mCityName;
    public void setCityName(String _name)
    {
        mCityName = _name;
    }

    @Override
    public String getChildElementXML()
    {
        final StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"quarivik:jeeoplus:iq:restaurant:citylist\">");
        appendRegion(buf);
        // Doubles are appended through Double.toString, so an unset coordinate writes 0.0 and a
        // value of 12.5 writes 12.5.
        buf.append("<latitude>").append(mLatitude).append("</latitude>");
        buf.append("<longitude>").append(mLongitude).append("</longitude>");
        // A null or empty name leaves out the cityname element entirely; otherwise escapeForXML
        // turns characters such as & and < into entities before the name is appended.
        if((mCityName!=null) && (!mCityName.isEmpty()))
            buf.append("<cityname>").append(StringUtils.escapeForXML(mCityName)).append("</cityname>");
        buf.append("</query>");
        return buf.toString();
    }
}
