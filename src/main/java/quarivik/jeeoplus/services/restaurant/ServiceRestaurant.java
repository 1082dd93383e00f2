/*
 * Sends restaurant-service queries over the JeeOPlus XMPP connection and turns each base64-encoded
 * protobuf reply into app data objects. Each request method takes the shared fair lock, empties
 * the one-slot reply queue, sends a GET IQ, then blocks polling that queue until setData delivers
 * a reply or the service timeout passes. A reply is rejected when it is missing, has data type -2,
 * or carries no payload; otherwise a private process method decodes it and either appends results
 * to the caller's list or builds a single object. List requests return a byte status code and
 * single-object requests return null on failure. The paged requests also write the reply's bounds
 * back into the caller's ServiceDataBound.
 */
package quarivik.jeeoplus.services.restaurant;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.ServiceDataBound;
import quarivik.jeeoplus.services.restaurant.data.BestRatedRestaurantItemData;
import quarivik.jeeoplus.services.restaurant.data.CategoryItemData;
import quarivik.jeeoplus.services.restaurant.data.CityItemData;
import quarivik.jeeoplus.services.restaurant.data.CollectionRestaurantItemData;
import quarivik.jeeoplus.services.restaurant.data.CuisineItemData;
import quarivik.jeeoplus.services.restaurant.data.DailyMenuItemData;
import quarivik.jeeoplus.services.restaurant.data.EstablishmentItemData;
import quarivik.jeeoplus.services.restaurant.data.LocalityItemData;
import quarivik.jeeoplus.services.restaurant.data.LocationItemData;
import quarivik.jeeoplus.services.restaurant.data.NearbyRestaurantItemData;
import quarivik.jeeoplus.services.restaurant.data.PhotoItemData;
import quarivik.jeeoplus.services.restaurant.data.PopularityItemData;
import quarivik.jeeoplus.services.restaurant.data.RestaurantItemData;
import quarivik.jeeoplus.services.restaurant.data.ReviewItemData;
import quarivik.jeeoplus.services.restaurant.data.UserItemData;
import quarivik.jeeoplus.services.restaurant.iq.IQBestRatedList;
import quarivik.jeeoplus.services.restaurant.iq.IQCategoryList;
import quarivik.jeeoplus.services.restaurant.iq.IQCityList;
import quarivik.jeeoplus.services.restaurant.iq.IQCollectionList;
import quarivik.jeeoplus.services.restaurant.iq.IQCuisineList;
import quarivik.jeeoplus.services.restaurant.iq.IQDailyMenuList;
import quarivik.jeeoplus.services.restaurant.iq.IQEstablishmentList;
import quarivik.jeeoplus.services.restaurant.iq.IQLocationList;
import quarivik.jeeoplus.services.restaurant.iq.IQNearbyList;
import quarivik.jeeoplus.services.restaurant.iq.IQPhotoList;
import quarivik.jeeoplus.services.restaurant.iq.IQRestaurantInfo;
import quarivik.jeeoplus.services.restaurant.iq.IQRestaurantList;
import quarivik.jeeoplus.services.restaurant.iq.IQReviewList;

import org.jivesoftware.smack.packet.IQ;

/**
 * One instance serves all requests; its lock and one-slot reply queue tie each request method to
 * the setData call that delivers the matching reply.
 */
public class ServiceRestaurant {

    /**
     * Created lazily by getInstance and dropped by reset.
     */
    private static ServiceRestaurant ourInstance = null;

    /**
     * Builds the instance on first use; after reset the next call makes a new one with its own
     * lock and an empty reply queue.
     */
    public static ServiceRestaurant getInstance() {
        if (ourInstance == null)
            ourInstance = new ServiceRestaurant();
        return ourInstance;
    }

    /**
     * Clears the shared instance; replies passed to the new instance's setData do not reach a
     * request still waiting on the old one.
     */
    public static void reset() {
        ourInstance = null;
    }

    /**
     * Case-insensitive match on "group", so "Group" and "GROUP" give true; null or any other text
     * gives false.
     */
    public static boolean isEntityTypeGroup(String entityType) {
        boolean isGroup = false;
        if (entityType != null && entityType.equalsIgnoreCase("group"))
            isGroup = true;
        return isGroup;
    }

    /**
     * Reads the stored service-region preference; only the values 1 and 2 make the service
     * available, and every other value gives false.
     */
    public static boolean isAvailable() {
        boolean available = false;
        int serviceRegion = JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION);
        if ((serviceRegion == 1) || (serviceRegion == 2))
            available = true;
        return  available;
    }

    /**
     * Byte codes for the thirteen request kinds, 0 through 12. The request methods in this class
     * compare a reply's mDataType only against -2, not against these codes.
     */
    public static final byte DATATYPE_CATEGORYLIST = 0;
    public static final byte DATATYPE_CITYLIST = 1;
    public static final byte DATATYPE_CUISINELIST = 2;
    public static final byte DATATYPE_ESTABLISHMENTLIST = 3;
    public static final byte DATATYPE_NEARBYLIST = 4;
    public static final byte DATATYPE_LOCATIONLIST = 5;
    public static final byte DATATYPE_BESTRATEDLIST = 6;
    public static final byte DATATYPE_DETAILINFO = 7;
    public static final byte DATATYPE_PHOTOLIST = 8;
    public static final byte DATATYPE_REVIEWLIST = 9;
    public static final byte DATATYPE_RESTAURANTLIST = 10;
    public static final byte DATATYPE_DAILYMENULIST = 11;
    public static final byte DATATYPE_COLLECTIONLIST = 12;

    /**
     * Capacity 1: holds at most one reply. setData offers into it, and each request clears it
     * before sending and then polls it.
     */
    private ArrayBlockingQueue<IQData> mIQData = new ArrayBlockingQueue<IQData>(1);
    private IQData mOptionsIQData = null;

    /**
     * Fair lock, so threads waiting to start a request get it in arrival order; each request
     * method holds it from send until its reply is handled, keeping one request outstanding at a
     * time.
     */
    private ReentrantLock mLock = new ReentrantLock(true);
    private Condition mDataAvailableCondition = mLock.newCondition();

    /**
     * offer never blocks: if a reply already sits in the slot, this one is dropped and offer's
     * false result is ignored, so the earlier reply is what the next poll returns. A null argument
     * makes ArrayBlockingQueue.offer throw NullPointerException.
     */
    public void setData(IQData data) {
        mIQData.offer(data);
    }

    // Status codes: 1 send failed, 2 no reply within 60 s, 3 error reply or no data, 4 exception, 5 success.
    // A reply with data type -2 is treated as an error reply.
    public byte getCategoryListData(int region, ArrayList<CategoryItemData> categoryListData) {
        // Taken before the queue is cleared so no other request can send or consume a reply in
        // between; the finally releases it on every return path.
        mLock.lock();
        try {
            // Any exception while building or sending the packet is reported as
            // ERROR_NO_NETWORK_CONNECTION.
            try {
                IQCategoryList iqCategoryList = new IQCategoryList();
                iqCategoryList.setType(IQ.Type.GET);
                iqCategoryList.setRegion(region);

                // Emptying the slot before sending drops a stale reply left from an earlier
                // request; clearing after sending could instead discard this request's own fast
                // reply.
                mIQData.clear();
                JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                connection.sendPacket(iqCategoryList);
            } catch (Exception e) {
                return JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION;
            }

            IQData iqData;
            // Waits up to the service timeout. An interrupt restarts a full new wait rather than
            // ending the request, and since poll clears the thread's interrupt status when it
            // throws, later code does not see the interrupt.
            for (; ; ) {
                try {
                    iqData = mIQData.poll(JeeOPlusConstants.SERVICE_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
                    break;
                } catch (InterruptedException e) {
                    continue;
                }
            }

            // A null from poll means nothing arrived within the timeout.
            if (iqData == null)
                return JeeOPlusConstants.ERROR_NETWORK_TIMEOUT;

            // -2 marks an error reply; it is checked before the payload, so such a reply never
            // reaches the decoder.
            if (iqData.mDataType == -2)
                return JeeOPlusConstants.ERROR_NO_DATA;

            if (iqData.mbase64Data == null || iqData.mbase64Data.isEmpty())
                return JeeOPlusConstants.ERROR_NO_DATA;

            // processCategoryListData catches and reports its own decode failures, so on a decode
            // error the list may hold the items added before the failure and this method still
            // returns success.
            try {
                // Appends decoded items to the caller's list without clearing it first.
                processCategoryListData(iqData, categoryListData);
            } catch (Exception e) {
                CoreApplication.trackException(e);
                return JeeOPlusConstants.ERROR_FAILED_TO_RETRIEVE_DATA;
            }
            return JeeOPlusConstants.SUCCESSFULLY_RETRIEVE_DATA;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Same send-and-wait sequence as getCategoryListData, with coordinates and a city name in the
     * request; the reply's data type is copied into dataBound so the caller can read it even when
     * the call reports no data.
     */
    public byte getCityListData(int region, double latitude, double longitude, String cityName, ArrayList<CityItemData> cityListData, ServiceDataBound dataBound) {
        mLock.lock();
        try {
            try {
                IQCityList iqCityList = new IQCityList();
                iqCityList.setType(IQ.Type.GET);
                iqCityList.setRegion(region);
                iqCityList.setLatitude(latitude);
                iqCityList.setLongitude(longitude);
                // cityName is passed through unchanged; no check is made here for null or empty
                // text.
                iqCityList.setCityName(cityName);

                mIQData.clear();
                JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                connection.sendPacket(iqCityList);
            } catch (Exception e) {
                return JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION;
            }

            IQData iqData;
            for (; ; ) {
                try {
                    iqData = mIQData.poll(JeeOPlusConstants.SERVICE_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
                    break;
                } catch (InterruptedException e) {
                    continue;
                }
            }

            if (iqData == null)
                return JeeOPlusConstants.ERROR_NETWORK_TIMEOUT;

            try {
                // Written before the -2 check, so dataBound.mDataType is -2 after an error reply.
                // A null dataBound throws here and ends in the catch below as
                // ERROR_FAILED_TO_RETRIEVE_DATA.
                dataBound.mDataType = iqData.mDataType;
                if (iqData.mDataType == -2)
                    return JeeOPlusConstants.ERROR_NO_DATA;

                if (iqData.mbase64Data == null || iqData.mbase64Data.isEmpty())
                    return JeeOPlusConstants.ERROR_NO_DATA;

                processCityListData(iqData, cityListData);
            } catch (Exception e) {
                CoreApplication.trackException(e);
                return JeeOPlusConstants.ERROR_FAILED_TO_RETRIEVE_DATA;
            }
            return JeeOPlusConstants.SUCCESSFULLY_RETRIEVE_DATA;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Same sequence as getCategoryListData, scoped by coordinates and city id; decoded cuisines
     * are appended to cuisineListData.
     */
    public byte getCuisineListData(int region, double latitude, double longitude, int cityId, ArrayList<CuisineItemData> cuisineListData) {
        mLock.lock();
        try {
            try {
                IQCuisineList iqCuisineList = new IQCuisineList();
                iqCuisineList.setType(IQ.Type.GET);
                iqCuisineList.setRegion(region);
                iqCuisineList.setLatitude(latitude);
                iqCuisineList.setLongitude(longitude);
                iqCuisineList.setCityId(cityId);

                mIQData.clear();
                JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                connection.sendPacket(iqCuisineList);
            } catch (Exception e) {
                return JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION;
            }

            IQData iqData;
            for (; ; ) {
                try {
                    iqData = mIQData.poll(JeeOPlusConstants.SERVICE_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
                    break;
                } catch (InterruptedException e) {
                    continue;
                }
            }

            if (iqData == null)
                return JeeOPlusConstants.ERROR_NETWORK_TIMEOUT;

            if (iqData.mDataType == -2)
                return JeeOPlusConstants.ERROR_NO_DATA;

            if (iqData.mbase64Data == null || iqData.mbase64Data.isEmpty())
                return JeeOPlusConstants.ERROR_NO_DATA;

            try {
                processCuisineListData(iqData, cuisineListData);
            } catch (Exception e) {
                CoreApplication.trackException(e);
                return JeeOPlusConstants.ERROR_FAILED_TO_RETRIEVE_DATA;
            }
            return JeeOPlusConstants.SUCCESSFULLY_RETRIEVE_DATA;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Same sequence as getCuisineListData with the same request scope; decoded establishments are
     * appended to establishmentListData.
     */
    public byte getEstablishmentListData(int region, double latitude, double longitude, int cityId, ArrayList<EstablishmentItemData> establishmentListData) {
        mLock.lock();
        try {
            try {
                IQEstablishmentList iqEstablishmentList = new IQEstablishmentList();
                iqEstablishmentList.setType(IQ.Type.GET);
                iqEstablishmentList.setRegion(region);
                iqEstablishmentList.setLatitude(latitude);
                iqEstablishmentList.setLongitude(longitude);
                iqEstablishmentList.setCityId(cityId);

                mIQData.clear();
                JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                connection.sendPacket(iqEstablishmentList);
            } catch (Exception e) {
                return JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION;
            }

            IQData iqData;
            for (; ; ) {
                try {
                    iqData = mIQData.poll(JeeOPlusConstants.SERVICE_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
                    break;
                } catch (InterruptedException e) {
                    continue;
                }
            }

            if (iqData == null)
                return JeeOPlusConstants.ERROR_NETWORK_TIMEOUT;

            if (iqData.mDataType == -2)
                return JeeOPlusConstants.ERROR_NO_DATA;

            if (iqData.mbase64Data == null || iqData.mbase64Data.isEmpty())
                return JeeOPlusConstants.ERROR_NO_DATA;

            try {
                processEstablishmentListData(iqData, establishmentListData);
            } catch (Exception e) {
                CoreApplication.trackException(e);
                return JeeOPlusConstants.ERROR_FAILED_TO_RETRIEVE_DATA;
            }
            return JeeOPlusConstants.SUCCESSFULLY_RETRIEVE_DATA;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Returns an object or null instead of a status code: a send failure, timeout, error reply and
     * empty payload all give null, so the caller cannot tell these apart.
     */
    public NearbyRestaurantItemData getNearbyListData(int region, double latitude, double longitude) {
        mLock.lock();
        try {
            try {
                IQNearbyList iqNearbyList = new IQNearbyList();
                iqNearbyList.setType(IQ.Type.GET);
                iqNearbyList.setRegion(region);
                iqNearbyList.setLatitude(latitude);
                iqNearbyList.setLongitude(longitude);

                mIQData.clear();
                JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                connection.sendPacket(iqNearbyList);
            } catch (Exception e) {
                return null;
            }

            IQData iqData;
            for (; ; ) {
                try {
                    iqData = mIQData.poll(JeeOPlusConstants.SERVICE_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
                    break;
                } catch (InterruptedException e) {
                    continue;
                }
            }

            // The null test must come first; the short-circuit keeps the field reads from running
            // on a missing reply.
            if (iqData == null || iqData.mDataType == -2 || iqData.mbase64Data == null || iqData.mbase64Data.isEmpty())
                return null;

            // processNearbyListData also returns null if decoding throws.
            return processNearbyListData(iqData);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * query and count are sent as given; results are appended to locationItemDataList.
     */
    public byte getLocationListData(int region, double latitude, double longitude, String query, int count, ArrayList<LocationItemData> locationItemDataList) {
        mLock.lock();
        try {
            try {
                IQLocationList iqLocationList = new IQLocationList();
                iqLocationList.setType(IQ.Type.GET);
                iqLocationList.setRegion(region);
                iqLocationList.setLatitude(latitude);
                iqLocationList.setLongitude(longitude);
                iqLocationList.setQuery(query);
                iqLocationList.setCount(count);

                mIQData.clear();
                JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                connection.sendPacket(iqLocationList);
            } catch (Exception e) {
                return JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION;
            }

            IQData iqData;
            for (; ; ) {
                try {
                    iqData = mIQData.poll(JeeOPlusConstants.SERVICE_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
                    break;
                } catch (InterruptedException e) {
                    continue;
                }
            }

            if (iqData == null)
                return JeeOPlusConstants.ERROR_NETWORK_TIMEOUT;

            if (iqData.mDataType == -2)
                return JeeOPlusConstants.ERROR_NO_DATA;

            if (iqData.mbase64Data == null || iqData.mbase64Data.isEmpty())
                return JeeOPlusConstants.ERROR_NO_DATA;

            try {
                processLocationListData(iqData, locationItemDataList);
            } catch (Exception e) {
                CoreApplication.trackException(e);
                return JeeOPlusConstants.ERROR_FAILED_TO_RETRIEVE_DATA;
            }
            return JeeOPlusConstants.SUCCESSFULLY_RETRIEVE_DATA;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Returns null for every failure, in the same way as getNearbyListData; entityId and
     * entityType are sent as given.
     */
    public BestRatedRestaurantItemData getBestRatedListData(int region, int entityId, String entityType) {
        mLock.lock();
        try {
            try {
                IQBestRatedList iqBestRatedList = new IQBestRatedList();
                iqBestRatedList.setType(IQ.Type.GET);
                iqBestRatedList.setRegion(region);
                iqBestRatedList.setEntityId(entityId);
                iqBestRatedList.setEntityType(entityType);

                mIQData.clear();
                JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                connection.sendPacket(iqBestRatedList);
            } catch (Exception e) {
                return null;
            }

            IQData iqData;
            for (; ; ) {
                try {
                    iqData = mIQData.poll(JeeOPlusConstants.SERVICE_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
                    break;
                } catch (InterruptedException e) {
                    continue;
                }
            }

            if (iqData == null || iqData.mDataType == -2 || iqData.mbase64Data == null || iqData.mbase64Data.isEmpty())
                return null;

            return processBestRatedListData(iqData);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Fetches one restaurant by id. Returns null on any failure, otherwise the item built by
     * getRestaurantItemData, which may be only partly filled if a field conversion threw.
     */
    public RestaurantItemData getDetailInfoData(int region, int restaurantId) {
        mLock.lock();
        try {
            try {
                IQRestaurantInfo iqRestaurantInfo = new IQRestaurantInfo();
                iqRestaurantInfo.setType(IQ.Type.GET);
                iqRestaurantInfo.setRegion(region);
                iqRestaurantInfo.setRestaurantId(restaurantId);

                mIQData.clear();
                JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                connection.sendPacket(iqRestaurantInfo);
            } catch (Exception e) {
                return null;
            }

            IQData iqData;
            for (; ; ) {
                try {
                    iqData = mIQData.poll(JeeOPlusConstants.SERVICE_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
                    break;
                } catch (InterruptedException e) {
                    continue;
                }
            }

            if (iqData == null || iqData.mDataType == -2 || iqData.mbase64Data == null || iqData.mbase64Data.isEmpty())
                return null;

            return processDetailInfoData(iqData);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Same status-code sequence as getCategoryListData; decoded photos are appended to
     * photoItemDataList.
     */
    public byte getPhotoListData(int region, int restaurantId, ArrayList<PhotoItemData> photoItemDataList) {
        mLock.lock();
        try {
            try {
                IQPhotoList iqPhotoList = new IQPhotoList();
                iqPhotoList.setType(IQ.Type.GET);
                iqPhotoList.setRegion(region);
                iqPhotoList.setRestaurantId(restaurantId);

                mIQData.clear();
                JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                connection.sendPacket(iqPhotoList);
            } catch (Exception e) {
                return JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION;
            }

            IQData iqData;
            for (; ; ) {
                try {
                    iqData = mIQData.poll(JeeOPlusConstants.SERVICE_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
                    break;
                } catch (InterruptedException e) {
                    continue;
                }
            }

            if (iqData == null)
                return JeeOPlusConstants.ERROR_NETWORK_TIMEOUT;

            if (iqData.mDataType == -2)
                return JeeOPlusConstants.ERROR_NO_DATA;

            if (iqData.mbase64Data == null || iqData.mbase64Data.isEmpty())
                return JeeOPlusConstants.ERROR_NO_DATA;

            try {
                processPhotoListData(iqData, photoItemDataList);
            } catch (Exception e) {
                CoreApplication.trackException(e);
                return JeeOPlusConstants.ERROR_FAILED_TO_RETRIEVE_DATA;
            }
            return JeeOPlusConstants.SUCCESSFULLY_RETRIEVE_DATA;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Pages through reviews using dataBound as both input and output: the requested window is
     * mStartId to mEndId inclusive, and after a reply the bounds describe what was actually
     * received.
     */
    public byte getReviewListData(int region, int restaurantId, ArrayList<ReviewItemData> reviewItemDataList, ServiceDataBound dataBound) {
        mLock.lock();
        try {
            try {
                IQReviewList iqReviewList = new IQReviewList();
                iqReviewList.setType(IQ.Type.GET);
                iqReviewList.setRegion(region);
                iqReviewList.setRestaurantId(restaurantId);
                // The start of the window is the caller's mStartId as it stands when the request
                // is built.
                iqReviewList.setStartIndex(dataBound.mStartId);
                // Inclusive window size: start 0 and end 9 request 10 reviews.
                iqReviewList.setCount(dataBound.mEndId - dataBound.mStartId + 1);

                mIQData.clear();
                JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                connection.sendPacket(iqReviewList);
            } catch (Exception e) {
                return JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION;
            }

            IQData iqData;
            for (; ; ) {
                try {
                    iqData = mIQData.poll(JeeOPlusConstants.SERVICE_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
                    break;
                } catch (InterruptedException e) {
                    continue;
                }
            }

            if (iqData == null)
                return JeeOPlusConstants.ERROR_NETWORK_TIMEOUT;

            try {
                dataBound.mDataType = iqData.mDataType;
                // A reply counts as empty when its count is 0. Equal start and end ids are a
                // one-item page, since bounds are inclusive.
                if (iqData.mCount == 0)
                    return JeeOPlusConstants.ERROR_NO_DATA;

                // mCount is filled only while it is still 0, so the total from the first page is
                // kept across later pages.
                if (dataBound.mCount == 0)
                    dataBound.mCount = iqData.mCount;
                // The reply's bounds replace the requested ones before the payload is checked, so
                // they are updated even when the method then returns no data.
                dataBound.mStartId = iqData.mStartId;
                dataBound.mEndId = iqData.mEndId;

                if (iqData.mDataType == -2)
                    return JeeOPlusConstants.ERROR_NO_DATA;

                if (iqData.mbase64Data == null || iqData.mbase64Data.isEmpty())
                    return JeeOPlusConstants.ERROR_NO_DATA;

                processReviewListData(iqData, reviewItemDataList);

                // Fewer items than requested: shrink the bounds to what actually arrived
                if (reviewItemDataList.size() != (dataBound.mEndId - dataBound.mStartId + 1)) {
                    // A nonzero count with nothing decoded is still reported as no data.
                    if (reviewItemDataList.isEmpty())
                        return JeeOPlusConstants.ERROR_NO_DATA;
                    // Example: reply bounds 20 to 29 with 4 reviews decoded give mCount 24 and
                    // mEndId 23, so mCount becomes one past the last id received. The size test
                    // counts the whole list, so it matches only if the list was empty on entry.
                    dataBound.mCount = dataBound.mStartId + reviewItemDataList.size();
                    dataBound.mEndId = dataBound.mCount - 1;
                }
            } catch (Exception e) {
                CoreApplication.trackException(e);
                return JeeOPlusConstants.ERROR_FAILED_TO_RETRIEVE_DATA;
            }

            return JeeOPlusConstants.SUCCESSFULLY_RETRIEVE_DATA;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Builds a paged restaurant search from selectorData; filter fields are sent only when
     * isFilteredDataRequired is true, and the reply bounds are handled as in getReviewListData.
     */
    public byte getRestaurantSearchListData(int region, RestaurantSelectorData selectorData, boolean isFilteredDataRequired, ArrayList<RestaurantItemData> restaurantItemDataList, ServiceDataBound dataBound) {
        mLock.lock();
        try {
            try {
                IQRestaurantList iqRestaurantList = new IQRestaurantList();
                iqRestaurantList.setType(IQ.Type.GET);
                iqRestaurantList.setRegion(region);
                iqRestaurantList.setStartIndex(dataBound.mStartId);
                // Same inclusive window size as the review request: start 40 and end 59 ask for 20
                // restaurants.
                iqRestaurantList.setCount(dataBound.mEndId - dataBound.mStartId + 1);
                // getLocation is used directly; if it returns null the call throws here and the
                // catch below reports ERROR_NO_NETWORK_CONNECTION.
                iqRestaurantList.setLatitude(selectorData.getLocation().getLatitude());
                iqRestaurantList.setLongitude(selectorData.getLocation().getLongitude());
                iqRestaurantList.setEstablishmentId(selectorData.getGoingForId());

                iqRestaurantList.setSortOrder(selectorData.getSortOrder());
                // The online-order flag is set on the request only when it is true; otherwise the
                // request keeps whatever IQRestaurantList holds by default.
                if (selectorData.getIsGoingForOnlineOrder())
                    iqRestaurantList.setIsOnlineOrder(selectorData.getIsGoingForOnlineOrder());

                if (isFilteredDataRequired) {
                    iqRestaurantList.setEntityId(selectorData.getFilterEntityId());
                    iqRestaurantList.setEntityType(selectorData.getFilterEntityType());
                    iqRestaurantList.setSearch(selectorData.getFilterSearch());
                    iqRestaurantList.setRadius(selectorData.getFilterRadius());
                    iqRestaurantList.setCategoryId(selectorData.getFilterCategoryId());
                    // Each filter value is copied as selectorData returns it; no field is checked
                    // or skipped when it is empty.
                    iqRestaurantList.setCollectionId(selectorData.getFilterCollectionId());


                    // Cuisine names are joined with commas and no leading separator: names Thai
                    // and Pizza give "Thai,Pizza". An empty list leaves the cuisine field unset.
                    ArrayList<CuisineItemData> cuisineList = selectorData.getFilterCuisineList();
                    if (!cuisineList.isEmpty()) {
                        String cuisineString = "";
                        for (int i = 0; i < cuisineList.size(); i++) {
                            if (i > 0)
                                cuisineString += ",";
                            CuisineItemData cuisineItem = cuisineList.get(i);
                            cuisineString += cuisineItem.getName();
                        }
                        // The joined string of names is what goes into the cuisine field of the
                        // request.
                        iqRestaurantList.setCuisineId(cuisineString);
                    }
                }
                mIQData.clear();
                JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                connection.sendPacket(iqRestaurantList);
            } catch (Exception e) {
                return JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION;
            }

            IQData iqData;
            for (; ; ) {
                try {
                    iqData = mIQData.poll(JeeOPlusConstants.SERVICE_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
                    break;
                } catch (InterruptedException e) {
                    continue;
                }
            }

            if (iqData == null)
                return JeeOPlusConstants.ERROR_NETWORK_TIMEOUT;

            try {
                dataBound.mDataType = iqData.mDataType;
                // As in getReviewListData: a zero count means no data, and mCount keeps the first
                // page's total.
                if (iqData.mCount == 0)
                    return JeeOPlusConstants.ERROR_NO_DATA;

                if (dataBound.mCount == 0)
                    dataBound.mCount = iqData.mCount;
                dataBound.mStartId = iqData.mStartId;
                dataBound.mEndId = iqData.mEndId;

                if (iqData.mDataType == -2)
                    return JeeOPlusConstants.ERROR_NO_DATA;

                if (iqData.mbase64Data == null || iqData.mbase64Data.isEmpty())
                    return JeeOPlusConstants.ERROR_NO_DATA;

                processRestaurantSearchData(iqData, restaurantItemDataList);

                // Fewer items than requested: shrink the bounds to what actually arrived
                if (restaurantItemDataList.size() != (dataBound.mEndId - dataBound.mStartId + 1)) {
                    if (restaurantItemDataList.isEmpty())
                        return JeeOPlusConstants.ERROR_NO_DATA;
                    // Same shrink as in getReviewListData; for example bounds 0 to 19 with 15
                    // restaurants decoded give mCount 15 and mEndId 14.
                    dataBound.mCount = dataBound.mStartId + restaurantItemDataList.size();
                    dataBound.mEndId = dataBound.mCount - 1;
                }
            } catch (Exception e) {
                CoreApplication.trackException(e);
                return JeeOPlusConstants.ERROR_FAILED_TO_RETRIEVE_DATA;
            }

            return JeeOPlusConstants.SUCCESSFULLY_RETRIEVE_DATA;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Keeps the lock across several replies and appends each one to dailyMenuItemDataList; the
     * data type of each reply is written to dataBound as it arrives.
     */
    public byte getDailyMenuListData(int region, int restaurantId, ArrayList<DailyMenuItemData> dailyMenuItemDataList, ServiceDataBound dataBound) {
        mLock.lock();
        try {
            try {
                IQDailyMenuList iqDailyMenuList = new IQDailyMenuList();
                iqDailyMenuList.setType(IQ.Type.GET);
                iqDailyMenuList.setRegion(region);
                iqDailyMenuList.setRestaurantId(restaurantId);
                mIQData.clear();
                JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                connection.sendPacket(iqDailyMenuList);
            } catch (Exception e) {
                return JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION;
            }

            // Keeps collecting replies until one times out or carries no data
            for (; ; ) {
                IQData iqData;
                try {
                    // After each decoded reply the loop waits another full timeout, so the call
                    // ends only through a return inside the loop: ERROR_NETWORK_TIMEOUT when no
                    // further reply comes, ERROR_NO_DATA on -2 or an empty payload, or
                    // ERROR_FAILED_TO_RETRIEVE_DATA on an exception.
                    iqData = mIQData.poll(JeeOPlusConstants.SERVICE_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
                    if (iqData == null)
                        return JeeOPlusConstants.ERROR_NETWORK_TIMEOUT;

                    // Overwritten on every reply, so after the call dataBound holds the type of
                    // the last reply received.
                    dataBound.mDataType = iqData.mDataType;
                    if (iqData.mDataType == -2)
                        return JeeOPlusConstants.ERROR_NO_DATA;

                    if (iqData.mbase64Data == null || iqData.mbase64Data.isEmpty())
                        return JeeOPlusConstants.ERROR_NO_DATA;

                    processDailyMenuListData(iqData, dailyMenuItemDataList);
                } catch (InterruptedException e) {
                    // An interrupt retries the poll with a fresh timeout; the lists built so far
                    // are kept.
                    continue;
                } catch (Exception e) {
                    CoreApplication.trackException(e);
                    return JeeOPlusConstants.ERROR_FAILED_TO_RETRIEVE_DATA;
                }
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * count is sent as given with the coordinates and city id; decoded collections are appended to
     * collectionListData.
     */
    public byte getCollectionRestaurantListData(int region, double latitude, double longitude, int cityId, int count, ArrayList<CollectionRestaurantItemData> collectionListData) {
        mLock.lock();
        try {
            try {
                IQCollectionList iqCollectionList = new IQCollectionList();
                iqCollectionList.setType(IQ.Type.GET);
                iqCollectionList.setRegion(region);
                iqCollectionList.setLatitude(latitude);
                iqCollectionList.setLongitude(longitude);
                iqCollectionList.setCityId(cityId);
                iqCollectionList.setCount(count);

                mIQData.clear();
                JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                connection.sendPacket(iqCollectionList);
            } catch (Exception e) {
                return JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION;
            }

            IQData iqData;
            for (; ; ) {
                try {
                    iqData = mIQData.poll(JeeOPlusConstants.SERVICE_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
                    break;
                } catch (InterruptedException e) {
                    continue;
                }
            }

            if (iqData == null)
                return JeeOPlusConstants.ERROR_NETWORK_TIMEOUT;

            if (iqData.mDataType == -2)
                return JeeOPlusConstants.ERROR_NO_DATA;

            if (iqData.mbase64Data == null || iqData.mbase64Data.isEmpty())
                return JeeOPlusConstants.ERROR_NO_DATA;

            try {
                processCollectionListData(iqData, collectionListData);
            } catch (Exception e) {
                CoreApplication.trackException(e);
                return JeeOPlusConstants.ERROR_FAILED_TO_RETRIEVE_DATA;
            }
            return JeeOPlusConstants.SUCCESSFULLY_RETRIEVE_DATA;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Decodes the base64 payload into a CategoryList protobuf and appends one CategoryItemData per
     * entry, in reply order. Any failure is reported and swallowed, leaving the entries added so
     * far in the list.
     */
    private void processCategoryListData(IQData iqData, ArrayList<CategoryItemData> dataList) {
        try {
            byte[] byteData = CoreHelper.fromBase64String(iqData.mbase64Data, false);
            JeeOPlusRestaurant.CategoryList categoryList = JeeOPlusRestaurant.CategoryList.parseFrom(byteData);

            for (JeeOPlusRestaurant.CategoryList.ItemData data : categoryList.getItemDataList()) {
                CategoryItemData categoryItemData = new CategoryItemData();
                categoryItemData.setId(data.getId());
                // Names travel as raw bytes, so they are decoded explicitly as UTF-8 rather than
                // with the platform charset.
                categoryItemData.setName(new String(data.getName().toByteArray(), "UTF-8"));
                dataList.add(categoryItemData);
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * City id and name are copied for each entry; the state fields are set only when present, so
     * absent ones keep CityItemData's own defaults.
     */
    private void processCityListData(IQData iqData, ArrayList<CityItemData> cityListData) {
        try {
            byte[] byteData = CoreHelper.fromBase64String(iqData.mbase64Data, false);
            JeeOPlusRestaurant.CityList cityList = JeeOPlusRestaurant.CityList.parseFrom(byteData);

            for (JeeOPlusRestaurant.CityList.ItemData itemData : cityList.getItemDataList()) {
                CityItemData cityItemData = new CityItemData();
                cityItemData.setCityId(itemData.getCityId());
                cityItemData.setName(new String(itemData.getName().toByteArray(), "UTF-8"));

                if (itemData.hasIsState())
                    cityItemData.setIsState(itemData.getIsState());
                if (itemData.hasStateId())
                    cityItemData.setStateId(itemData.getStateId());
                if (itemData.hasStateName())
                    cityItemData.setStateName(new String(itemData.getStateName().toByteArray(), "UTF-8"));
                if (itemData.hasStateCode())
                    cityItemData.setStateCode(new String(itemData.getStateCode().toByteArray(), "UTF-8"));
                cityListData.add(cityItemData);
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Same decode-and-append pattern as processCategoryListData, for cuisine ids and UTF-8 names.
     */
    private void processCuisineListData(IQData iqData, ArrayList<CuisineItemData> dataList) {
        try {
            byte[] byteData = CoreHelper.fromBase64String(iqData.mbase64Data, false);
            JeeOPlusRestaurant.CuisineList cuisineList = JeeOPlusRestaurant.CuisineList.parseFrom(byteData);

            for (JeeOPlusRestaurant.CuisineList.ItemData data : cuisineList.getItemDataList()) {
                CuisineItemData cuisineItemData = new CuisineItemData();
                cuisineItemData.setId(data.getId());
                cuisineItemData.setName(new String(data.getName().toByteArray(), "UTF-8"));
                dataList.add(cuisineItemData);
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Same decode-and-append pattern as processCategoryListData, for establishment ids and UTF-8
     * names.
     */
    private void processEstablishmentListData(IQData iqData, ArrayList<EstablishmentItemData> dataList) {
        try {
            byte[] byteData = CoreHelper.fromBase64String(iqData.mbase64Data, false);
            JeeOPlusRestaurant.EstablishmentList establishmentList = JeeOPlusRestaurant.EstablishmentList.parseFrom(byteData);

            for (JeeOPlusRestaurant.EstablishmentList.ItemData data : establishmentList.getItemDataList()) {
                EstablishmentItemData establishmentItemData = new EstablishmentItemData();
                establishmentItemData.setId(data.getId());
                establishmentItemData.setName(new String(data.getName().toByteArray(), "UTF-8"));
                dataList.add(establishmentItemData);
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Builds one NearbyRestaurantItemData: locality and popularity are converted only when
     * present, the URL only when set, and restaurant ids go into a new list that is empty if the
     * reply has none. Returns null if decoding throws.
     */
    private NearbyRestaurantItemData processNearbyListData(IQData iqData) {
        try {
            byte[] byteData = CoreHelper.fromBase64String(iqData.mbase64Data, false);
            JeeOPlusRestaurant.NearbyRestaurantList nearbyRestaurantList = JeeOPlusRestaurant.NearbyRestaurantList.parseFrom(byteData);
            NearbyRestaurantItemData nearbyRestaurantItemIdData = new NearbyRestaurantItemData();

            if (nearbyRestaurantList.hasItemLocality()) {
                LocalityItemData localityItemData  = getLocalityItemData(nearbyRestaurantList.getItemLocality());
                nearbyRestaurantItemIdData.setLocalityItemData(localityItemData);
            }

            if (nearbyRestaurantList.hasItemPopularity()) {
                PopularityItemData popularityItemData = getPopularityItemData(nearbyRestaurantList.getItemPopularity());
                nearbyRestaurantItemIdData.setPopularityItemData(popularityItemData);
            }

            if (nearbyRestaurantList.hasUrl())
                nearbyRestaurantItemIdData.setUrl(nearbyRestaurantList.getUrl());

            ArrayList<Integer> nearByRestaurantIdList = new ArrayList<>();
            // Each int id is boxed into an Integer as it is added, keeping reply order.
            for (int nearByRestaurantId : nearbyRestaurantList.getNearbyRestaurantIdList()) {
                nearByRestaurantIdList.add(nearByRestaurantId);
            }
            nearbyRestaurantItemIdData.setNearByRestaurantList(nearByRestaurantIdList);

            return nearbyRestaurantItemIdData;
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
        return null;
    }

    /**
     * Every field is optional: each is copied only when present, so an entry with no fields still
     * adds an empty LocationItemData.
     */
    private void processLocationListData(IQData iqData, ArrayList<LocationItemData> locationItemDataList) {
        try {
            byte[] byteData = CoreHelper.fromBase64String(iqData.mbase64Data, false);
            JeeOPlusRestaurant.ZomatoLocationList locationList = JeeOPlusRestaurant.ZomatoLocationList.parseFrom(byteData);
            for (JeeOPlusRestaurant.ZomatoLocationList.ZomatoLocation itemZomatoLocation : locationList.getItemZomatoLocationList()) {
                LocationItemData locationItemData = new LocationItemData();

                if (itemZomatoLocation.hasId())
                    locationItemData.setId(itemZomatoLocation.getId());
                if (itemZomatoLocation.hasEntityType())
                    locationItemData.setEntityType(itemZomatoLocation.getEntityType());
                if (itemZomatoLocation.hasTitle())
                    locationItemData.setTitle(new String(itemZomatoLocation.getTitle().toByteArray(), "UTF-8"));
                if (itemZomatoLocation.hasLatitude())
                    locationItemData.setLatitude(itemZomatoLocation.getLatitude());
                if (itemZomatoLocation.hasLongitude())
                    locationItemData.setLongitude(itemZomatoLocation.getLongitude());
                if (itemZomatoLocation.hasCityId())
                    locationItemData.setCityId(itemZomatoLocation.getCityId());
                if (itemZomatoLocation.hasCityName())
                    locationItemData.setCityName(new String(itemZomatoLocation.getCityName().toByteArray(), "UTF-8"));
                if (itemZomatoLocation.hasCountryId())
                    locationItemData.setCountryId(itemZomatoLocation.getCountryId());
                if (itemZomatoLocation.hasCountryName())
                    locationItemData.setCountryName(new String(itemZomatoLocation.getCountryName().toByteArray(), "UTF-8"));

                locationItemDataList.add(locationItemData);
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Follows processNearbyListData without the URL; the best-rated ids are stored through
     * setNearByRestaurantList. Returns null if decoding throws.
     */
    private BestRatedRestaurantItemData processBestRatedListData(IQData iqData) {
        try {
            byte[] byteData = CoreHelper.fromBase64String(iqData.mbase64Data, false);
            JeeOPlusRestaurant.BestRatedRestaurantList bestRatedRestaurantList = JeeOPlusRestaurant.BestRatedRestaurantList.parseFrom(byteData);
            BestRatedRestaurantItemData bestRatedRestaurantItemData = new BestRatedRestaurantItemData();

            if (bestRatedRestaurantList.hasItemLocality()) {
                LocalityItemData localityItemData  = getLocalityItemData(bestRatedRestaurantList.getItemLocality());
                bestRatedRestaurantItemData.setLocalityItemData(localityItemData);
            }

            if (bestRatedRestaurantList.hasItemPopularity()) {
                PopularityItemData popularityItemData = getPopularityItemData(bestRatedRestaurantList.getItemPopularity());
                bestRatedRestaurantItemData.setPopularityItemData(popularityItemData);
            }

            ArrayList<Integer> bestRatedRestaurantIdList = new ArrayList<>();
            for (int bestRatedRestaurantId : bestRatedRestaurantList.getBestRatedRestaurantIdList()) {
                bestRatedRestaurantIdList.add(bestRatedRestaurantId);
            }
            bestRatedRestaurantItemData.setNearByRestaurantList(bestRatedRestaurantIdList);

            return bestRatedRestaurantItemData;
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
        return null;
    }

    /**
     * Returns null when the payload cannot be decoded; problems converting single fields are
     * handled inside getRestaurantItemData.
     */
    private RestaurantItemData processDetailInfoData(IQData iqData) {
        RestaurantItemData detailInfoItemData = null;
        try {
            byte[] byteData = CoreHelper.fromBase64String(iqData.mbase64Data, false);
            JeeOPlusRestaurant.Restaurant restaurantData = JeeOPlusRestaurant.Restaurant.parseFrom(byteData);
            detailInfoItemData = getRestaurantItemData(restaurantData);
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
        return detailInfoItemData;
    }

    /**
     * Each photo's fields are copied only when present; text is decoded as UTF-8, URLs and counts
     * are copied as they are, and the uploader goes through getUserItemData.
     */
    private void processPhotoListData(IQData iqData, ArrayList<PhotoItemData> photoItemDataList) {
        try {
            byte[] byteData = CoreHelper.fromBase64String(iqData.mbase64Data, false);
            JeeOPlusRestaurant.PhotoList photoList = JeeOPlusRestaurant.PhotoList.parseFrom(byteData);

            for (JeeOPlusRestaurant.Photo photoItemData : photoList.getItemPhotoList()) {
                PhotoItemData itemData = new PhotoItemData();

                if (photoItemData.hasId())
                    itemData.setId(photoItemData.getId());
                if (photoItemData.hasUrlImage())
                    itemData.setUrlImage(photoItemData.getUrlImage());
                if (photoItemData.hasUrlThumbnail())
                    itemData.setUrlThumbnail(photoItemData.getUrlThumbnail());
                // The user message is converted to a UserItemData only when the photo carries one.
                if (photoItemData.hasUser()) {
                    UserItemData userItemData = getUserItemData(photoItemData.getUser());
                    itemData.setUserItemData(userItemData);
                }

                if (photoItemData.hasCaption())
                    itemData.setCaption(new String(photoItemData.getCaption().toByteArray(), "UTF-8"));
                if (photoItemData.hasTimestamp())
                    itemData.setTimeStamp(photoItemData.getTimestamp());
                if (photoItemData.hasFriendlyTime())
                    itemData.setFriendlyTime(new String(photoItemData.getFriendlyTime().toByteArray(), "UTF-8"));
                if (photoItemData.hasCommentsCount())
                    itemData.setCommentCount(photoItemData.getCommentsCount());
                if (photoItemData.hasLikesCount())
                    itemData.setLikesCount(photoItemData.getLikesCount());

                photoItemDataList.add(itemData);
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Each review's fields are copied only when present, with the reviewer built by
     * getUserItemData; the size of the resulting list drives the bound shrinking in
     * getReviewListData.
     */
    private void processReviewListData(IQData iqData, ArrayList<ReviewItemData> reviewItemDataList) {
        try {
            byte[] byteData = CoreHelper.fromBase64String(iqData.mbase64Data, false);
            JeeOPlusRestaurant.ReviewList reviewList = JeeOPlusRestaurant.ReviewList.parseFrom(byteData);

            for (JeeOPlusRestaurant.Review reviewItemDetail : reviewList.getItemReviewList()) {
                ReviewItemData itemData = new ReviewItemData();

                if (reviewItemDetail.hasId())
                    itemData.setId(reviewItemDetail.getId());
                if (reviewItemDetail.hasRating())
                    itemData.setRating(reviewItemDetail.getRating());
                if (reviewItemDetail.hasReviewText())
                    itemData.setReviewText(new String(reviewItemDetail.getReviewText().toByteArray(), "UTF-8"));
                if (reviewItemDetail.hasRatingColor())
                    itemData.setRatingColor(reviewItemDetail.getRatingColor());
                if (reviewItemDetail.hasReviewTimeFriendly())
                    itemData.setReviewTimeFriendly(new String(reviewItemDetail.getReviewTimeFriendly().toByteArray(), "UTF-8"));
                if (reviewItemDetail.hasRatingText())
                    itemData.setRatingText(new String(reviewItemDetail.getRatingText().toByteArray(), "UTF-8"));
                if (reviewItemDetail.hasTimestamp())
                    itemData.setTimeStamp(reviewItemDetail.getTimestamp());
                if (reviewItemDetail.hasLikes())
                    itemData.setLikesCount(reviewItemDetail.getLikes());
                if (reviewItemDetail.hasUser()) {
                    UserItemData userItemData = getUserItemData(reviewItemDetail.getUser());
                    // The reviewer object is attached whole; getUserItemData always returns one,
                    // possibly partly filled.
                    itemData.setUserItemData(userItemData);
                }
                if (reviewItemDetail.hasCommentsCount())
                    itemData.setCommentsCount(reviewItemDetail.getCommentsCount());

                reviewItemDataList.add(itemData);
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Each restaurant in the page becomes one RestaurantItemData through getRestaurantItemData, in
     * reply order; getRestaurantSearchListData compares the resulting list size with its bounds.
     */
    private void processRestaurantSearchData(IQData iqData, ArrayList<RestaurantItemData> restaurantItemDataList) {
        try {
            byte[] byteData = CoreHelper.fromBase64String(iqData.mbase64Data, false);
            JeeOPlusRestaurant.SearchRestaurantList searchPage = JeeOPlusRestaurant.SearchRestaurantList.parseFrom(byteData);

            for (JeeOPlusRestaurant.Restaurant itemRestaurant : searchPage.getItemRestaurantList()) {
                RestaurantItemData detailInfoItemData = getRestaurantItemData(itemRestaurant);
                restaurantItemDataList.add(detailInfoItemData);
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Adds one DailyMenuItemData per category, even when none of its dishes qualify; start and end
     * dates are kept as UTF-8 text.
     */
    private void processDailyMenuListData(IQData iqData, ArrayList<DailyMenuItemData> dailyMenuItemDataList) {
        try {
            byte[] byteData = CoreHelper.fromBase64String(iqData.mbase64Data, false);
            JeeOPlusRestaurant.DailyMenu dailyMenu = JeeOPlusRestaurant.DailyMenu.parseFrom(byteData);

            for (JeeOPlusRestaurant.DailyMenu.ItemCategory itemCategory : dailyMenu.getItemCategoryList()) {
                DailyMenuItemData dailyMenuItemData = new DailyMenuItemData();
                if (itemCategory.hasStartDate())
                    dailyMenuItemData.setStartDate(new String(itemCategory.getStartDate().toByteArray(), "UTF-8"));
                if (itemCategory.hasEndDate())
                    dailyMenuItemData.setEndDate(new String(itemCategory.getEndDate().toByteArray(), "UTF-8"));

                for (JeeOPlusRestaurant.DailyMenu.ItemDish itemDish : itemCategory.getItemDishList()) {
                    // A dish is kept only if id, price and name are all present; one missing field
                    // drops the whole dish.
                    if (itemDish.hasId() && itemDish.hasPrice() && itemDish.hasName()) {
                        String name = new String(itemDish.getName().toByteArray(), "UTF-8");
                        String price = new String(itemDish.getPrice().toByteArray(), "UTF-8");
                        // Price stays as decoded text and is not parsed into a number.
                        dailyMenuItemData.addDishItem(itemDish.getId(), name, price);
                    }
                }
                dailyMenuItemDataList.add(dailyMenuItemData);
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Each collection's fields are copied only when present; title and description are decoded as
     * UTF-8, URLs and the count as they are.
     */
    private void processCollectionListData(IQData iqData, ArrayList<CollectionRestaurantItemData> collectionItemDataList) {
        try {
            byte[] byteData = CoreHelper.fromBase64String(iqData.mbase64Data, false);
            JeeOPlusRestaurant.CollectionRestaurantList collectionRestaurantList = JeeOPlusRestaurant.CollectionRestaurantList.parseFrom(byteData);
            for (JeeOPlusRestaurant.CollectionRestaurantList.ItemCollection dataItemCollection : collectionRestaurantList.getItemCollectionList()) {
                CollectionRestaurantItemData collectionItemData = new CollectionRestaurantItemData();
                if (dataItemCollection.hasId())
                    collectionItemData.setId(dataItemCollection.getId());
                if (dataItemCollection.hasTitle())
                    collectionItemData.setTitle(new String(dataItemCollection.getTitle().toByteArray(), "UTF-8"));
                if (dataItemCollection.hasUrlPage())
                    collectionItemData.setUrlPage(dataItemCollection.getUrlPage());
                if (dataItemCollection.hasDescription())
                    collectionItemData.setDescription(new String(dataItemCollection.getDescription().toByteArray(), "UTF-8"));
                if (dataItemCollection.hasUrlImage())
                    collectionItemData.setUrlImage(dataItemCollection.getUrlImage());
                if (dataItemCollection.hasCount())
                    collectionItemData.setCount(dataItemCollection.getCount());
                if (dataItemCollection.hasUrlShare())
                    collectionItemData.setUrlShare(dataItemCollection.getUrlShare());

                collectionItemDataList.add(collectionItemData);
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Always returns an object; each field is copied only when present, and a failure leaves the
     * fields set so far.
     */
    private LocalityItemData getLocalityItemData(JeeOPlusRestaurant.Locality locality) {
        LocalityItemData localityItemData = new LocalityItemData();
        try {
            if (locality.hasEntityType())
                localityItemData.setEntityType(locality.getEntityType());
            if (locality.hasEntityId())
                localityItemData.setEntityId(locality.getEntityId());
            if (locality.hasTitle())
                localityItemData.setTitle(new String(locality.getTitle().toByteArray(), "UTF-8"));
            if (locality.hasLatitude())
                localityItemData.setLatitude(locality.getLatitude());
            if (locality.hasLongitude())
                localityItemData.setLongitude(locality.getLongitude());
            if (locality.hasCityId())
                localityItemData.setCityId(locality.getCityId());
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
        return localityItemData;
    }

    /**
     * Popularity and nightlife index are read without presence checks, so absent values come
     * through as the protobuf defaults.
     */
    private PopularityItemData getPopularityItemData(JeeOPlusRestaurant.Popularity popularity) {
        PopularityItemData popularityItemData = new PopularityItemData();
        try {
            popularityItemData.setPopularity(popularity.getPopularity());
            popularityItemData.setNightLifeIndex(popularity.getNightlifeIndex());

            ArrayList<String> topCuisineList = new ArrayList<>();
            // Each top cuisine arrives as raw bytes and is decoded as UTF-8, keeping reply order;
            // the list is empty when the reply has none.
            for (ByteString topCuisine : popularity.getTopCuisinesList()) {
                String topCuisineString = new String(topCuisine.toByteArray(), "UTF-8");
                topCuisineList.add(topCuisineString);
            }
            popularityItemData.setTopCuisineList(topCuisineList);
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
        return popularityItemData;
    }

    /**
     * Always returns an object; name and foodie level are decoded as UTF-8, the other fields are
     * copied as they are, each only when present.
     */
    private UserItemData getUserItemData(JeeOPlusRestaurant.User user) {
        UserItemData userItemData = new UserItemData();
        try {
            if (user.hasName())
                userItemData.setName(new String(user.getName().toByteArray(), "UTF-8"));
            if (user.hasFoodieLevel())
                userItemData.setFoodieLevel(new String(user.getFoodieLevel().toByteArray(), "UTF-8"));
            if (user.hasFoodieLevelNumber())
                userItemData.setFoodieLevelNumber(user.getFoodieLevelNumber());
            if (user.hasFoodieColor())
                userItemData.setFoodieColor(user.getFoodieColor());
            if (user.hasUrlProfile())
                userItemData.setUrlProfile(user.getUrlProfile());
            if (user.hasProfileDeepLink())
                userItemData.setProfileDeepLink(user.getProfileDeepLink());
            if (user.hasUrlProfileImage())
                userItemData.setUrlProfileImage(user.getUrlProfileImage());
            if (user.hasZomatoHandle())
                userItemData.setZomatoHandle(user.getZomatoHandle());
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
        return userItemData;
    }

    /**
     * Fills a RestaurantItemData from one Restaurant message and always returns it; if a
     * conversion throws, the remaining fields stay unset.
     */
    private RestaurantItemData getRestaurantItemData(JeeOPlusRestaurant.Restaurant restaurant) {
        RestaurantItemData detailInfoItemData = new RestaurantItemData();

        try {
            if (restaurant.hasLocation()) {
                // Within a present location the sub-fields are read without presence checks, so
                // absent ones arrive as empty strings or 0.0.
                String address = new String(restaurant.getLocation().getAddress().toByteArray(), "UTF-8");
                String locality = new String(restaurant.getLocation().getLocality().toByteArray(), "UTF-8");
                String city = new String(restaurant.getLocation().getCity().toByteArray(), "UTF-8");
                double latitude = restaurant.getLocation().getLatitude();
                double longitude = restaurant.getLocation().getLongitude();
                String zipcode = new String(restaurant.getLocation().getZipcode().toByteArray(), "UTF-8");
                detailInfoItemData.setLocation(address, locality, city, latitude, longitude, zipcode);
            }
            // The same holds for the rating: only the whole rating block is checked, not its
            // parts.
            if (restaurant.hasUserRating()) {
                double rating = restaurant.getUserRating().getAggregateRating();
                String ratingText = new String(restaurant.getUserRating().getRatingText().toByteArray(), "UTF-8");
                String ratingColor = restaurant.getUserRating().getRatingColor();
                int votes = restaurant.getUserRating().getVotes();
                detailInfoItemData.setUserRating(rating, ratingText, ratingColor, votes);
            }
            if (restaurant.hasId())
                detailInfoItemData.setId(restaurant.getId());
            if (restaurant.hasName())
                detailInfoItemData.setName(new String(restaurant.getName().toByteArray(), "UTF-8"));
            if (restaurant.hasUrl())
                detailInfoItemData.setUrl(restaurant.getUrl());
            if (restaurant.hasCurrencySymbol())
                detailInfoItemData.setCurrencySymbol(restaurant.getCurrencySymbol());
            if (restaurant.hasAverageCostForTwo())
                detailInfoItemData.setAverageCostForTwo(restaurant.getAverageCostForTwo());
            if (restaurant.hasPriceRange())
                detailInfoItemData.setPriceRange(restaurant.getPriceRange());
            if (restaurant.hasUrlThumbnail())
                detailInfoItemData.setUrlThumbnail(restaurant.getUrlThumbnail());
            if (restaurant.hasUrlFeaturedImage())
                detailInfoItemData.setUrlFeaturedImage(restaurant.getUrlFeaturedImage());
            if (restaurant.hasUrlPhoto())
                detailInfoItemData.setUrlPhoto(restaurant.getUrlPhoto());
            if (restaurant.hasUrlMenu())
                detailInfoItemData.setUrlMenu(restaurant.getUrlMenu());
            if (restaurant.hasUrlEvents())
                detailInfoItemData.setUrlEvents(restaurant.getUrlEvents());
            // hasHasOnlineDelivery is the presence check for a field whose own name already starts
            // with has.
            if (restaurant.hasHasOnlineDelivery())
                detailInfoItemData.setHasOnlineDelivery(restaurant.getHasOnlineDelivery());
            if (restaurant.hasIsDeliveringNow())
                detailInfoItemData.setIsDeliveringNow(restaurant.getIsDeliveringNow());
            if (restaurant.hasUrlDeepLink())
                detailInfoItemData.setUrlDeepLink(restaurant.getUrlDeepLink());

            // Cuisines, phone numbers, timings and offers are each kept as one decoded UTF-8
            // string.
            if (restaurant.hasCuisines())
                detailInfoItemData.setCuisines(new String(restaurant.getCuisines().toByteArray(), "UTF-8"));
            if (restaurant.hasPhoneNumbers())
                detailInfoItemData.setPhoneNumbers(new String(restaurant.getPhoneNumbers().toByteArray(), "UTF-8"));
            if (restaurant.hasTimings())
                detailInfoItemData.setTimings(new String(restaurant.getTimings().toByteArray(), "UTF-8"));
            if (restaurant.hasOffers())
                detailInfoItemData.setOffers(new String(restaurant.getOffers().toByteArray(), "UTF-8"));
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
        return detailInfoItemData;
    }

    /**
     * One reply as handed to setData: a data type, where -2 marks an error, the base64 protobuf
     * payload, and paging values that the paged requests copy into ServiceDataBound.
     */
    public static class IQData {
        public byte mDataType;
        public String mbase64Data;
        /**
         * Total item count; the paged requests report no data when it is 0.
         */
        public int mCount;
        /**
         * Start and end ids form the inclusive range of the page carried by this reply.
         */
        public int mStartId;
        public int mEndId;

        /**
         * Short form: count 1, start and end 0. The paged requests read it as a one-item page
         * at id 0.
         */
        public IQData(byte dataType, String base64Data) {
            mDataType = dataType;
            mbase64Data = base64Data;
            mCount = 1;
            mStartId = 0;
            mEndId = 0;
        }

        /**
         * Full form for paged replies; the values are stored as given, with no check that startId
         * is at most endId.
         */
        public IQData(byte dataType, String base64Data, int count, int startId, int endId) {
            mDataType = dataType;
            mbase64Data = base64Data;
            mCount = count;
            mStartId = startId;
            mEndId = endId;
        }
    }
}
