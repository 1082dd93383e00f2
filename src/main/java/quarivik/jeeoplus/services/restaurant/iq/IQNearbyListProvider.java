/*
 * Parses a nearby-list reply. parseIQ passes the parser to RestaurantHelper.parseCommonIQData with
 * the nearby-list namespace, the data type and the message used when the namespace does not match,
 * then returns a new IQNearbyList.
 */
package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.services.restaurant.RestaurantHelper;
import quarivik.jeeoplus.services.restaurant.ServiceRestaurant;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Restaurant nearby list provider
 */
public class IQNearbyListProvider
    implements IQProvider
{
    public IQNearbyListProvider()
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
        RestaurantHelper.parseCommonIQData(parser, JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_NEARBYLIST,
                                           ServiceRestaurant.DATATYPE_NEARBYLIST, "Unexpected nearby list data namespace");

        // The returned IQ holds none of the parsed values, and its coordinates stay at zero.
        return new IQNearbyList();
    }
}
