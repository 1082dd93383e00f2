/*
 * Parses a review-list reply through RestaurantHelper.parseCommonIQDataWithBounds, the same helper
 * the search-list provider uses, with the review-list namespace, the data type and the mismatch
 * message, then returns a new IQReviewList.
 */
package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.services.restaurant.RestaurantHelper;
import quarivik.jeeoplus.services.restaurant.ServiceRestaurant;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Review list provider
 */
public class IQReviewListProvider
    implements IQProvider
{
    public IQReviewListProvider()
    {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IQ parseIQ(XmlPullParser parser)
        throws Exception
    {
        RestaurantHelper.parseCommonIQDataWithBounds(parser, JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_REVIEWLIST,
                                                     ServiceRestaurant.DATATYPE_REVIEWLIST, "Unexpected review list data namespace");

        // None of the parsed data reaches the returned IQ, so its id, start index and count stay
        // 0.
        return new IQReviewList();
    }
}
