/*
 * Parses a restaurant-detail reply by passing the parser to RestaurantHelper.parseCommonIQData
 * with the detail-info namespace, the data type and the mismatch message, then returns a new
 * IQRestaurantInfo.
 */
package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.services.restaurant.RestaurantHelper;
import quarivik.jeeoplus.services.restaurant.ServiceRestaurant;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Restaurant info provider
 */
public class IQRestaurantInfoProvider
    implements IQProvider
{
    public IQRestaurantInfoProvider()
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
        RestaurantHelper.parseCommonIQData(parser, JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_DETAILINFO,
                                           ServiceRestaurant.DATATYPE_DETAILINFO, "Unexpected detailinfo data namespace");

        // Parsed values are not copied into this IQ, so its restaurant id stays 0.
        return new IQRestaurantInfo();
    }
}
