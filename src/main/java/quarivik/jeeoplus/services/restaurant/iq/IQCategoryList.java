/*
 * Builds a category-list request whose child XML is only a query element in the categorylist
 * namespace, wrapping whatever the inherited appendRegion writes.
 */
package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.services.IQService;

public class IQCategoryList
    extends IQService
{
    @Override
    public String getChildElementXML()
    {
        final StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"quarivik:jeeoplus:iq:restaurant:categorylist\">");
        appendRegion(buf);
        buf.append("</query>");
        return buf.toString();
    }
}
