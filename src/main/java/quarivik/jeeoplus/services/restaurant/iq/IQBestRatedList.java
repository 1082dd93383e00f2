/*
 * Builds the child XML of a best-rated-list request. After the caller sets the entity ID and type,
 * getChildElementXML opens a query element in the bestratedlist namespace, lets the inherited
 * appendRegion write into the buffer first, and then appends both values.
 */
package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.services.IQService;

public class IQBestRatedList
    extends IQService
{
    // Entity ID
    private int mEntityId;
    public void setEntityId(int _id)
    {
        mEntityId = _id;
    }

    // Entity Type
    private String mEntityType;
    public void setEntityType(String _type)
    {
        mEntityType = _type;
    }

    @Override
    public String getChildElementXML() {

        final StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"quarivik:jeeoplus:iq:restaurant:bestratedlist\">");
        appendRegion(buf);
        // An unset ID writes 0, and an unset type is appended by StringBuilder as the text null,
        // giving <entitytype>null</entitytype>.
        buf.append("<entityid>").append(mEntityId).append("</entityid>");
        buf.append("<entitytype>").append(mEntityType).append("</entitytype>");
        buf.append("</query>");
        return buf.toString();

    }
}
