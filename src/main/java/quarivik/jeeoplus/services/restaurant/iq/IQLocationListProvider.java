/*
 * Parses incoming location-list IQs by calling RestaurantHelper.parseCommonIQData with the
 * location-list namespace, data type and mismatch message, then returning a new IQLocationList.
 */
package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.services.restaurant.RestaurantHelper;
import quarivik.jeeoplus.services.restaurant.ServiceRestaurant;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class IQLocationListProvider implements IQProvider
{

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception
    {

        RestaurantHelper.parseCommonIQData(parser,
                JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_LOCATIONLIST,
                ServiceRestaurant.DATATYPE_LOCATIONLIST,
                "Unexpected location list data namespace");

        // The returned request has a null query and zero coordinates and count, since none of its
        // setters are called.
        final IQLocationList iqLocationList = new IQLocationList();
        return iqLocationList;

    }
}
