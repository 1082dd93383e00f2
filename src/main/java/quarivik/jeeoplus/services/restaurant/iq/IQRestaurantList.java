package quarivik.jeeoplus.services.restaurant.iq;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.services.IQService;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Restaurant search list IQ query
 */
public class IQRestaurantList
    extends IQService
{
    /**
     * Unset numeric fields still go out as 0 or 0.0, because most elements are always written.
     */
    private int mStartIndex;
    private int mCount;
    private int mEntityId;
    private String mEntityType;
    private String mSearch;
    private double mLatitude;
    private double mLongitude;
    private double mRadius;
    private String mCuisineId;
    private int mEstablishmentId;
    private int mCategoryId;
    private int mCollectionId;
    private boolean mIsOnlineOrder;
    private int mSortOrder;

    /**
     * Start index of backend records
     *
     * @param _index Value
     */
    public void setStartIndex(int _index)
    {
        mStartIndex = _index;
    }

    /**
     * Number of downloads
     *
     * @param _count Value
     */
    public void setCount(int _count)
    {
        mCount = _count;
    }

    /**
     * Entity Id
     *
     * @param _id Value
     */
    public void setEntityId(int _id)
    {
        mEntityId = _id;
    }

    /**
     * Entity type
     *
     * @param _type Value
     */
    public void setEntityType(String _type)
    {
        mEntityType = _type;
    }

    /**
     * Search text
     *
     * @param _search Value
     */
    public void setSearch(String _search)
    {
        mSearch = _search;
    }

    /**
     * Latitude
     *
     * @param _latitude Value
     */
    public void setLatitude(double _latitude)
    {
        mLatitude = _latitude;
    }

    /**
     * Longitude
     *
     * @param _longitude Value
     */
    public void setLongitude(double _longitude)
    {
        mLongitude = _longitude;
    }

    /**
     * Radius
     *
     * @param _radius Value
     */
    public void setRadius(double _radius)
    {
        mRadius = _radius;
    }

    /**
     * Cuisine Id
     *
     * @param _id Value
     */
    public void setCuisineId(String _id)
    {
        mCuisineId = _id;
    }

    /**
     * Establishment Id
     *
     * @param _id Value
     */
    public void setEstablishmentId(int _id)
    {
        mEstablishmentId = _id;
    }

    /**
     * Category Id
     *
     * @param _id Value
     */
    public void setCategoryId(int _id)
    {
        mCategoryId = _id;
    }

    /**
     * Is online order
     *
     * @param _isOnlineOrder Value
     */
    public void setIsOnlineOrder(boolean _isOnlineOrder)
    {
        mIsOnlineOrder = _isOnlineOrder;
    }

    /**
     * Sort order
     *
     * @param _sortOrder Value
     */
    public void setSortOrder(int _sortOrder)
    {
        mSortOrder = _sortOrder;
    }

    /**
     * Collection Id
     *
     * @param collectionId Value
     */
    public void setCollectionId(int collectionId)
    {
        mCollectionId = collectionId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getChildElementXML()
    {
        StringBuilder buf = new StringBuilder();

        buf.append("<query xmlns=\"");
        // Must match the namespace IQRestaurantListProvider checks.
        buf.append(JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_SEARCHLIST);
        buf.append("\">");

        // Region goes first; the remaining elements follow in a fixed order.
        appendRegion(buf);

        // Paging values are always sent, even when zero.
        buf.append("<startindex>").append(mStartIndex).append("</startindex>");
        buf.append("<count>").append(mCount).append("</count>");
        buf.append("<entityid>").append(mEntityId).append("</entityid>");

        // Entity type and search are the only text elements left out when null or empty.
        if(mEntityType != null && !mEntityType.isEmpty())
        {
            buf.append("<entitytype>").append(mEntityType).append("</entitytype>");
        }

        if(mSearch != null && !mSearch.isEmpty())
        {
            // User text must not break the XML stanza
            buf.append("<search>").append(StringUtils.escapeForXML(mSearch)).append("</search>");
        }

        // Coordinates and radius use Double.toString, so 2.5 becomes "2.5" and unset values become
        // "0.0".
        buf.append("<latitude>").append(mLatitude).append("</latitude>");
        buf.append("<longitude>").append(mLongitude).append("</longitude>");
        buf.append("<radius>").append(mRadius).append("</radius>");
        buf.append("<cuisineid>").append(mCuisineId).append("</cuisineid>");
        buf.append("<establishmentid>").append(mEstablishmentId).append("</establishmentid>");
        buf.append("<categoryid>").append(mCategoryId).append("</categoryid>");
        buf.append("<collectionid>").append(mCollectionId).append("</collectionid>");

        // Online order is sent only when true, as 1. False is shown by leaving the element out,
        // never by 0.
        if(mIsOnlineOrder)
        {
            buf.append("<onlineorder>1</onlineorder>");
        }

        // Sort order always goes last, after the optional online order element.
        buf.append("<sortorder>").append(mSortOrder).append("</sortorder>");
        buf.append("</query>");

        return buf.toString();
    }
}
