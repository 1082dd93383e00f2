/*
 * Parses a photo-list reply by passing the parser to RestaurantHelper.parseCommonIQData with the
 * photo-list namespace, the data type and the mismatch message, then returns a new IQPhotoList.
 */
package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.services.restaurant.RestaurantHelper;
import quarivik.jeeoplus.services.restaurant.ServiceRestaurant;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Restaurant photo list provider
 */
public class IQPhotoListProvider
    implements IQProvider
{
    public IQPhotoListProvider()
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
        RestaurantHelper.parseCommonIQData(parser, JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_PHOTOLIST,
                                           ServiceRestaurant.DATATYPE_PHOTOLIST, "Unexpected photo list data namespace");

        // The returned IQ carries none of the parsed data, and its restaurant id is 0.
        return new IQPhotoList();
    }
}
