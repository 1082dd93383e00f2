/*
 * Builds the photo-list query stanza for one restaurant. getChildElementXML writes the region from
 * appendRegion, then the id given to setRestaurantId, inside a query element in the photo-list
 * namespace.
 */
package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.services.IQService;

/**
 * Photo list IQ query
 */
public class IQPhotoList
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
        buf.append(JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_PHOTOLIST);
        buf.append("\">");

        appendRegion(buf);

        // An id that was never set is sent as 0, the default for an int field.
        buf.append("<restaurantid>").append(mRestaurantId).append("</restaurantid>");

        buf.append("</query>");

        return buf.toString();
    }
}
