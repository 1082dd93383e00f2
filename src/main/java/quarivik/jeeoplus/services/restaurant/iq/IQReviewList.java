/*
 * Builds a paged review query for one restaurant. The caller sets the restaurant id, start index
 * and count, and getChildElementXML writes them inside a query element in the review-list
 * namespace, after the region from appendRegion.
 */
package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.services.IQService;

/**
 * Review list IQ query
 */
public class IQReviewList
    extends IQService
{
    private int mRestaurantId;
    /**
     * The start index and count pick a page of backend records; for example, start 20 with count
     * 10 asks for ten records beginning at index 20.
     */
    private int mStartIndex;
    private int mCount;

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
     * Start index of backend records
     *
     * @param _index Value
     */
    public void setStartIndex(int _index)
    {
        mStartIndex = _index;
    }

    /**
     * Number of downloads
     *
     * @param _count Value
     */
    public void setCount(int _count)
    {
        mCount = _count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getChildElementXML()
    {
        StringBuilder buf = new StringBuilder();

        buf.append("<query xmlns=\"");
        buf.append(JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_REVIEWLIST);
        buf.append("\">");

        appendRegion(buf);

        buf.append("<restaurantid>").append(mRestaurantId).append("</restaurantid>");
        // All three fields are always written, so any field left unset goes out as 0.
        buf.append("<startindex>").append(mStartIndex).append("</startindex>");
        buf.append("<count>").append(mCount).append("</count>");

        buf.append("</query>");

        return buf.toString();
    }
}
