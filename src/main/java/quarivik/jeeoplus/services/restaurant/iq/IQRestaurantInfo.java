/*
 * Builds the restaurant-detail query stanza. getChildElementXML writes the region from
 * appendRegion and then the id given to setRestaurantId, inside a query element in the detail-info
 * namespace.
 */
package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.services.IQService;

/**
 * Restaurant info IQ query
 */
public class IQRestaurantInfo
    extends IQService
{
    private int mRestaurantId;

    /**
     * Restaurant Id
     *
     * @param _id Value
     */
    public void setRestaurantId(int _id)
    {
        mRestaurantId = _id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getChildElementXML()
    {
        StringBuilder buf = new StringBuilder();

        buf.append("<query xmlns=\"");
        buf.append(JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_DETAILINFO);
        buf.append("\">");

        appendRegion(buf);

        // Without a call to setRestaurantId, the id element holds 0.
        buf.append("<restaurantid>").append(mRestaurantId).append("</restaurantid>");

        buf.append("</query>");

        return buf.toString();
    }
}
