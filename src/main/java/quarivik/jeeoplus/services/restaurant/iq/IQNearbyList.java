/*
 * Builds the nearby-list query stanza. The caller sets a latitude and longitude, and
 * getChildElementXML wraps them in a query element in the nearby-list namespace, after the region
 * content that appendRegion from IQService adds.
 */
package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.services.IQService;

/**
 * Restaurant nearby list IQ query
 */
public class IQNearbyList
    extends IQService
{
    private double mLatitude;
    private double mLongitude;

    /**
     * Latitude
     *
     * @param _latitude Value
     */
    public void setLatitude(double _latitude)
    {
        mLatitude = _latitude;
    }

    /**
     * Longitude
     *
     * @param _longitude Value
     */
    public void setLongitude(double _longitude)
    {
        mLongitude = _longitude;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getChildElementXML()
    {
        StringBuilder buf = new StringBuilder();

        buf.append("<query xmlns=\"");
        buf.append(JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_NEARBYLIST);
        buf.append("\">");

        appendRegion(buf);

        // Coordinates that were never set are written as 0.0, since double fields start at zero; a
        // latitude of 52.5 is written as 52.5 inside its latitude element.
        buf.append("<latitude>").append(mLatitude).append("</latitude>");
        buf.append("<longitude>").append(mLongitude).append("</longitude>");

        buf.append("</query>");

        return buf.toString();
    }
}
