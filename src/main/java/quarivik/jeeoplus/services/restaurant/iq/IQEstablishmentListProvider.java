/*
 * Parses incoming establishment-list IQs by passing the parser to
 * RestaurantHelper.parseCommonIQData with the establishment-list namespace, data type and mismatch
 * message, then returning a new IQEstablishmentList.
 */
package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.services.restaurant.RestaurantHelper;
import quarivik.jeeoplus.services.restaurant.ServiceRestaurant;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class IQEstablishmentListProvider
    implements IQProvider
{
    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception
    {
        RestaurantHelper.parseCommonIQData(parser,
                JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_ESTABLISHMENTLIST,
                ServiceRestaurant.DATATYPE_ESTABLISHMENTLIST,
                "Unexpected establishment list data namespace");

        // No setters are called on the new request, so its coordinates and city ID keep their zero
        // defaults.
        final IQEstablishmentList iqEstablishmentList = new IQEstablishmentList();
        return iqEstablishmentList;
    }
}
