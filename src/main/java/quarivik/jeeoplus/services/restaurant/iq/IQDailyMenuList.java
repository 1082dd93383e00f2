/*
 * Builds a daily-menu request carrying one restaurant ID. The ID goes inside a query element in
 * the dailymenu namespace, after the inherited region content.
 */
package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.services.IQService;

public class IQDailyMenuList
    extends IQService
{
    // Restaurant ID
    private int mRestaurantId;
    public void setRestaurantId(int _id)
    {
        mRestaurantId = _id;
    }

    @Override
    public String getChildElementXML()
    {
        final StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"quarivik:jeeoplus:iq:restaurant:dailymenu\">");
        appendRegion(buf);
        // An unset ID is sent as 0, since the int field defaults to zero.
        buf.append("<restaurantid>").append(mRestaurantId).append("</restaurantid>");
        buf.append("</query>");

        return buf.toString();
    }
}
