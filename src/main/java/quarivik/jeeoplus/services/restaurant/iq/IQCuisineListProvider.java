/*
 * Handles incoming cuisine-list IQs. The parser first goes to RestaurantHelper.parseCommonIQData
 * with the cuisine-list namespace, data type and mismatch message, and then a new IQCuisineList is
 * returned.
 */
package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.services.restaurant.RestaurantHelper;
import quarivik.jeeoplus.services.restaurant.ServiceRestaurant;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class IQCuisineListProvider
    implements IQProvider
{
    /**
     * Parses cuisine list data
     */
    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception
    {
        // This check runs first; if it throws, the exception propagates out of parseIQ and the
        // IQCuisineList below is never created.
        RestaurantHelper.parseCommonIQData(parser,
                JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_CUISINELIST,
                ServiceRestaurant.DATATYPE_CUISINELIST,
                "Unexpected restaurant cuisine list data namespace");

        final IQCuisineList iqCuisineList = new IQCuisineList();
        return iqCuisineList;
    }
}
