/*
 * Holds one restaurant's details as a mutable, serializable bean. It has plain setters and getters
 * for scalar fields, presence checks for two image URLs, and two nested value objects, Location
 * and UserRating, each built in one step from its setter's arguments. Callers fill the object
 * field by field, and nothing is validated, so unset strings stay null and unset numbers and flags
 * stay zero or false. List-like values such as cuisines and phone numbers are kept as single
 * strings and are not split here.
 */
package quarivik.jeeoplus.services.restaurant.data;

import java.io.Serializable;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

/**
 * Extends BaseChatToolsData and declares Serializable, so the fields, including the nested
 * Location and UserRating objects, need to stay serializable for an instance to be written out.
 */
public class RestaurantItemData extends BaseChatToolsData
        implements Serializable
{

    // Restaurant ID
    private int mId;
    /**
     * No range check is made: any int, including zero or a negative value, is stored as given.
     */
    public void setId(int id) {mId = id;}
    public int getId() {return mId;}

    // Restaurant name
    private String mName;
    public void setName(String name) {mName = name;}
    public String getName() {return mName;}

    // Restaurant page web url
    private String mUrl;
    public void setUrl(String url) {mUrl = url;}
    public String getUrl() {return mUrl;}

    // Currency symbol
    private String mCurrencySymbol;
    public void setCurrencySymbol(String symbol) {mCurrencySymbol = symbol;}
    public String getCurrencySymbol() {return mCurrencySymbol;}

    // Average cost for two with respect to the Price Range
    private int mAverageCostForTwo;
    /**
     * Stored exactly as passed; it is not computed from mPriceRange, and the two are set
     * independently.
     */
    public void setAverageCostForTwo(int averageCostForTwo) {mAverageCostForTwo = averageCostForTwo;}
    public int getAverageCostForTwo() {return mAverageCostForTwo;}

    // Price range
    private int mPriceRange;
    public void setPriceRange(int priceRange) {mPriceRange = priceRange;}
    public int getPriceRange() {return mPriceRange;}

    // Restaurant thumbnail image url
    private String mUrlThumbnail;
    public void setUrlThumbnail(String urlThumbnail) {mUrlThumbnail = urlThumbnail;}
    public String getUrlThumbnail() {return mUrlThumbnail;}
    /**
     * True only for a non-null, non-empty string: null gives false and "" gives false, but " "
     * gives true because isEmpty does not trim.
     */
    public boolean hasUrlThumbnail()
    {
        return (mUrlThumbnail != null) && (!mUrlThumbnail.isEmpty());
    }

    // Restaurant featured image url
    private String mUrlFeaturedImage;
    public void setUrlFeaturedImage(String urlFeaturedImage) {mUrlFeaturedImage = urlFeaturedImage;}
    public String getUrlFeaturedImage() {return mUrlFeaturedImage;}
    /**
     * Applies the same null-and-empty test as hasUrlThumbnail to the featured image URL.
     */
    public boolean hasUrlFeaturedImage()
    {
        return (mUrlFeaturedImage != null) && (!mUrlFeaturedImage.isEmpty());
    }

    // Restaurant photo page url
    private String mUrlPhoto;
    public void setUrlPhoto(String urlPhoto) {mUrlPhoto = urlPhoto;}
    public String getUrlPhoto() {return mUrlPhoto;}

    // Restaurant menu page url
    private String mUrlMenu;
    public void setUrlMenu(String urlMenu) {mUrlMenu = urlMenu;}
    public String getUrlMenu() {return mUrlMenu;}

    // Restaurant events page url
    private String mUrlEvents;
    public void setUrlEvents(String urlEvents) {mUrlEvents = urlEvents;}
    public String getUrlEvents() {return mUrlEvents;}

    // To check if restaurant has online delivery
    private boolean mHasOnlineDelivery;
    public void setHasOnlineDelivery(boolean hasOnlineDelivery)
    {
        mHasOnlineDelivery = hasOnlineDelivery;
    }
    /**
     * Returns false until setHasOnlineDelivery(true) is called, since a boolean field defaults to
     * false.
     */
    public boolean getHasOnlineDelivery()
    {
        return mHasOnlineDelivery;
    }

    // To check if restaurant is online delivering now
    private boolean mIsDeliveringNow;
    public void setIsDeliveringNow(boolean isDeliveringNow)
    {
        mIsDeliveringNow = isDeliveringNow;
    }
    public boolean getIsDeliveringNow()
    {
        return mIsDeliveringNow;
    }

    // Restaurant deep link uri
    private String mUrlDeepLink;
    public void setUrlDeepLink(String urlDeepLink) {mUrlDeepLink = urlDeepLink;}
    public String getUrlDeepLink() {return mUrlDeepLink;}

    // Cuisines offered by restaurant
    private String mCuisinesCSV;
    /**
     * The accessors drop the CSV suffix of the field name, and the string is stored and returned
     * unchanged, with no splitting or trimming.
     */
    public void setCuisines(String cuisines) {mCuisinesCSV = cuisines;}
    public String getCuisines() {return mCuisinesCSV;}

    // Restaurant phone numbers
    private String mPhoneNumbersCSV;
    /**
     * Despite the singular parameter name, the whole string, which may hold several numbers,
     * replaces the previous value.
     */
    public void setPhoneNumbers(String phoneNumber) {mPhoneNumbersCSV = phoneNumber;}
    public String getPhoneNumbers() {return mPhoneNumbersCSV;}

    /**
     * Address class
     */
    private Location mLocation;
    /**
     * Each call builds a new Location from all six values and replaces any earlier one; a single
     * part cannot be changed alone, so callers must pass every value again.
     */
    public void setLocation(String address, String locality, String city,
                            double latitude, double longitude, String zipcode)
    {
        mLocation = new Location(address, locality, city, latitude, longitude, zipcode);
    }
    /**
     * Returns null if setLocation has never been called.
     */
    public Location getLocation()
    {
        return mLocation;
    }
    /**
     * Non-static inner class, so each instance keeps a hidden reference to the RestaurantItemData
     * that created it, and serializing a Location also serializes that enclosing object. Its
     * values are fixed by the constructor, and it has getters only.
     */
    public class Location
            implements Serializable
    {
        public Location(String address, String locality, String city,
                        double latitude, double longitude, String zipcode)
        {
            mAddress = address;
            mLocality = locality;
            mCity = city;
            mLatitude = latitude;
            mLongitude = longitude;
            mZipCode = zipcode;
        }
        public String getAddress() { return mAddress; }
        /**
         * Locality and City return the locality and city but are named without the get prefix that
         * the other accessors use.
         */
        public String Locality() { return mLocality; }
        public String City() { return mCity; }
        public double getLatitude() { return mLatitude; }
        public double getLongitude() { return mLongitude; }
        public String getZipCode() { return mZipCode; }

        // Restaurant address
        private String mAddress;
        // Restaurant locality
        private String mLocality;
        // Restaurant city
        private String mCity;
        // Restaurant latitude
        private double mLatitude;
        // Restaurant longitude
        private double mLongitude;
        // Restaurant zip code
        private String mZipCode;
    }

    /**
     * UserRating class
     */
    private UserRating mUserRating;
    /**
     * Like setLocation, each call replaces the whole rating object rather than updating single
     * values.
     */
    public void setUserRating(double aggregateRating, String ratingText, String ratingColor,
                              int votes)
    {
        mUserRating = new UserRating(aggregateRating, ratingText, ratingColor, votes);
    }
    /**
     * Returns null until setUserRating has been called.
     */
    public UserRating getUserRating()
    {
        return mUserRating;
    }

    /**
     * Also a non-static inner class holding a reference to its enclosing RestaurantItemData; its
     * four values cannot change after construction.
     */
    public class UserRating
            implements Serializable
    {
        public UserRating(double aggregateRating, String ratingText, String ratingColor, int votes)
        {
            mAggregateRating = aggregateRating;
            mRatingText = ratingText;
            mRatingColor = ratingColor;
            mVotes = votes;
        }
        public double getAggregateRating() { return mAggregateRating; };
        public String getRatingText() { return mRatingText; };
        public String getRatingColor() { return mRatingColor; };
        public int getVotes() { return mVotes; };

        // Restaurant rating
        private double mAggregateRating;
        // Restaurant rating text
        private String mRatingText;
        // Restaurant rating color
        private String mRatingColor;
        // Restaurant votes
        private int mVotes;
    }

    // Restaurant timings
    private String mTimings;
    /**
     * Timings are held as one free-form string with no parsing into hours.
     */
    public void setTimings(String timings) {mTimings = timings;}
    public String getTimings() {return mTimings;}

    // Restaurant special offers
    private String mOffers;
    public void setOffers(String offers) {mOffers = offers;}
    public String getOffers() {return mOffers;}
}
