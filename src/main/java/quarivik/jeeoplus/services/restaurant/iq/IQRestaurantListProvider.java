/*
 * Parses a restaurant search reply. Unlike the nearby, photo and detail providers, it calls
 * parseCommonIQDataWithBounds, passing the search-list namespace, the data type and the mismatch
 * message, and returns a new IQRestaurantList.
 */
package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.services.restaurant.RestaurantHelper;
import quarivik.jeeoplus.services.restaurant.ServiceRestaurant;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Restaurant search list provider
 */
public class IQRestaurantListProvider
    implements IQProvider
{
    public IQRestaurantListProvider()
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
        RestaurantHelper.parseCommonIQDataWithBounds(parser, JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_SEARCHLIST,
                                                     ServiceRestaurant.DATATYPE_RESTAURANTLIST, "Unexpected restaurant search list data namespace");

        // The returned IQ holds none of the parsed data, and every search field keeps its default
        // value.
        return new IQRestaurantList();
    }
}
