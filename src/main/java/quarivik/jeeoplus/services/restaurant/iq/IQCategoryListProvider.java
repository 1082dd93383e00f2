/*
 * Handles incoming category-list IQs. parseIQ passes the parser to
 * RestaurantHelper.parseCommonIQData with the category-list namespace, data type and mismatch
 * message, then returns a new IQCategoryList, which has no fields of its own to fill.
 */
package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.services.restaurant.RestaurantHelper;
import quarivik.jeeoplus.services.restaurant.ServiceRestaurant;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class IQCategoryListProvider
    implements IQProvider
{
    /**
     * Parses category list data
     */
    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception
    {
        // Runs before the return, so if this call throws, the exception leaves parseIQ and no IQ
        // is returned.
        RestaurantHelper.parseCommonIQData(parser,
                JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_CATEGORYLIST,
                ServiceRestaurant.DATATYPE_CATEGORYLIST,
                "Unexpected category list data namespace");

        final IQCategoryList iqCategoryList = new IQCategoryList();
        return iqCategoryList;
    }
}
