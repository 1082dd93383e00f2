/*
 * Runs blocking request and reply exchanges with the hotel-booking backend over the shared
 * JeeOPlusConnection. Each public get method takes the fair lock, builds an IQ GET packet from the
 * selector data, empties the one-slot queue and sends the packet. It then waits up to
 * SERVICE_TIMEOUT_IN_SEC seconds for a reply that another thread hands in through setData. The
 * private process methods decode the reply's base64 payload into protobuf messages and fill the
 * caller's maps, lists and ServiceDataBound. All six get methods share the same queue slot, so the
 * lock keeps only one exchange in flight at a time.
 */
package quarivik.jeeoplus.services.hotelbooking;

import android.content.Context;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.ServiceDataBound;
import quarivik.jeeoplus.services.hotelbooking.data.HotelBookingHotelItemData;
import quarivik.jeeoplus.services.hotelbooking.data.HotelBookingRoomItemData;
import quarivik.jeeoplus.services.hotelbooking.iq.IQHotelDetailInfo;
import quarivik.jeeoplus.services.hotelbooking.iq.IQHotelList;
import quarivik.jeeoplus.services.hotelbooking.iq.IQHotelRoomDetailInfo;
import quarivik.jeeoplus.services.hotelbooking.iq.IQHotelRoomList;

import org.jivesoftware.smack.packet.IQ;

public class ServiceHotelBooking {
    /**
     * Data-type codes a reply may carry. In this class the only mDataType value tested is -2,
     * which every get method treats as no data. The list methods also copy the raw type into the
     * bound for the caller.
     */
    public final static byte DATATYPE_HOTELCITYLIST = (byte)0;
    public final static byte DATATYPE_HOTELLIST = (byte)1;
    public final static byte DATATYPE_HOTELDETAILINFO = (byte)2;
    public final static byte DATATYPE_HOTELROOMLIST = (byte)3;
    public final static byte DATATYPE_HOTELROOMDETAILINFO = (byte)4;

    /**
     * Created lazily by getInstance and dropped by reset, so the next getInstance builds a fresh
     * object with its own empty queue and lock.
     */
    private static ServiceHotelBooking ourInstance = null;

    /**
     * Holds at most one pending reply. setData uses offer, so a reply that arrives while another
     * is still queued is discarded instead of blocking the sender.
     */
    private ArrayBlockingQueue<IQData> mIQData = new ArrayBlockingQueue<>( 1);
    /**
     * Fair lock that serializes the get methods, because they all share the single queue slot and
     * clear it before sending.
     */
    private ReentrantLock mLock = new ReentrantLock( true);
    private Condition mDataAvailableCondition = mLock.newCondition();

    public static ServiceHotelBooking getInstance() {
        if( ourInstance == null)
            ourInstance = new ServiceHotelBooking();
        return ourInstance;
    }

    public static void reset() {
        ourInstance = null;
    }

    public static boolean isAvailable() {
        return false;
    }

    /**
     * Delivers the reply for whichever get method is currently waiting. It returns at once whether
     * or not the queue accepted the reply.
     */
    public void setData( IQData iqData) {
        mIQData.offer( iqData);
    }
    /**
     * Runs the initial hotel search for the selector's region, country, place, dates, room count,
     * adults and children. On success it fills fullHotelList, filteredHotelIdList, the bound and
     * the selector's original filter values, and it returns one of the JeeOPlusConstants result
     * codes.
     */
    public byte getHotelListData( HotelBookingSelectorData selectorData, Map<Integer, HotelBookingHotelItemData> fullHotelList, ArrayList<Integer> filteredHotelIdList, ServiceDataBound dataBound) {
        byte result;

        mLock.lock();
        try {
            try {
                IQHotelList iqHotelList = new IQHotelList();
                iqHotelList.setType( IQ.Type.GET);
                iqHotelList.setRegion( selectorData.getRegion());
                iqHotelList.setCountryId( selectorData.getCountryCode());
                iqHotelList.setCityId( selectorData.getPlaceId());
                iqHotelList.setCheckinDate( selectorData.getCheckinDate());
                iqHotelList.setCheckoutDate( selectorData.getCheckoutDate());
                iqHotelList.setRequiredRooms( selectorData.getRooms());
                iqHotelList.setGuestCount( selectorData.getAdults());
                iqHotelList.setChildrenList( selectorData.getChildren());

                // Drops any late reply from an earlier request so the poll below only sees the
                // answer to this packet. This has to happen before sendPacket, or a fast reply
                // could be cleared.
                mIQData.clear();
                JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                connection.sendPacket( iqHotelList);

            } catch( Exception e) {
                // Any exception while building or sending the packet is reported as no network
                // connection, and no wait happens. The finally block still releases the lock on
                // this early return.
                return JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION;
            }

            while( true) {
                try {
                    // Blocks for up to SERVICE_TIMEOUT_IN_SEC seconds; a null result means nothing
                    // arrived in time.
                    IQData iqData = mIQData.poll( JeeOPlusConstants.SERVICE_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
                    if( iqData == null ) {
                        result = JeeOPlusConstants.ERROR_NETWORK_TIMEOUT;
                        break;
                    }
                    // The type is copied into the bound before the empty-data check, so the caller
                    // sees it even when the result is ERROR_NO_DATA.
                    dataBound.mDataType = iqData.mDataType;
                    if( iqData.mDataType == -2 || iqData.mbase64Data == null || iqData.mbase64Data.isEmpty()) {
                        result = JeeOPlusConstants.ERROR_NO_DATA;
                        break;
                    }
                    // processHotelListData catches its own parsing errors and clears the outputs,
                    // so this path still reports success, but with emptied lists.
                    processHotelListData( selectorData, iqData, fullHotelList, filteredHotelIdList, dataBound);
                    result = JeeOPlusConstants.SUCCESSFULLY_RETRIEVE_DATA;
                    break;
                } catch( InterruptedException e) {
                    // An interrupt restarts the wait with a full new timeout instead of ending the
                    // request, and the interrupt is consumed here.
                    continue;
                } catch( Exception e) {
                    CoreApplication.trackException( e);
                    result = JeeOPlusConstants.ERROR_FAILED_TO_RETRIEVE_DATA;
                    break;
                }
            }
        } finally {
            mLock.unlock();
        }

        return result;
    }

    /**
     * Fetches display details for one page of ids from filteredHotelIdList and appends one item
     * per returned hotel to dataList. Price and availability for each item come from
     * fullHotelList.
     */
    public byte getHotelData( Context context, HotelBookingSelectorData selectorData, Map<Integer, HotelBookingHotelItemData> fullHotelList, ArrayList<Integer> filteredHotelIdList, ArrayList<BaseChatToolsData> dataList, ServiceDataBound dataBound) {
        byte result;

        mLock.lock();
        try {
            try {
                IQHotelList iqHotelList = new IQHotelList();
                iqHotelList.setType( IQ.Type.GET);
                iqHotelList.setRegion( selectorData.getRegion());
                iqHotelList.setCountryId( selectorData.getCountryCode());
                iqHotelList.setIsDetailInfoRequired( true);

                // mEndId is inclusive, hence the +1. With mStartId 0 and mEndId 9, the ten ids at
                // positions 0 to 9 are sent. An index outside the list throws here, and the catch
                // below reports it as ERROR_NO_NETWORK_CONNECTION.
                List<Integer> subList = filteredHotelIdList.subList( dataBound.mStartId, dataBound.mEndId + 1);
                iqHotelList.setHotelIdList( subList);

                mIQData.clear();
                JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                connection.sendPacket( iqHotelList);

            } catch( Exception e) {
                return JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION;
            }

            while( true) {
                try {
                    IQData iqData = mIQData.poll( JeeOPlusConstants.SERVICE_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
                    if( iqData == null ) {
                        result = JeeOPlusConstants.ERROR_NETWORK_TIMEOUT;
                        break;
                    }
                    // Unlike the two list methods, this one leaves dataBound.mDataType untouched.
                    if( iqData.mDataType == -2 || iqData.mbase64Data == null || iqData.mbase64Data.isEmpty()) {
                        result = JeeOPlusConstants.ERROR_NO_DATA;
                        break;
                    }
                    processHotelData( context, iqData, fullHotelList, dataList);
                    result = JeeOPlusConstants.SUCCESSFULLY_RETRIEVE_DATA;
                    break;

                } catch( InterruptedException e) {
                    continue;
                } catch( Exception e) {
                    CoreApplication.trackException( e);
                    result = JeeOPlusConstants.ERROR_FAILED_TO_RETRIEVE_DATA;
                    break;
                }
            }
        } finally {
            mLock.unlock();
        }

        return result;
    }

    /**
     * Re-queries the server with the selector's current sort order and filter settings, limited to
     * the hotel ids already held in fullHotelList. The matching ids are appended to
     * filteredHotelIdList.
     */
    public byte getFilteredHotelListData( HotelBookingSelectorData selectorData, Map<Integer, HotelBookingHotelItemData> fullHotelList, ArrayList<Integer> filteredHotelIdList, ServiceDataBound dataBound) {
        byte result;

        mLock.lock();
        try {
            try {
                IQHotelList iqHotelList = new IQHotelList();
                iqHotelList.setType( IQ.Type.GET);
                iqHotelList.setRegion( selectorData.getRegion());
                iqHotelList.setCountryId( selectorData.getCountryCode());
                iqHotelList.setSortOrder( selectorData.getSortOrder());

                iqHotelList.setMinPrice( selectorData.getFilterMinTotalPrice());
                iqHotelList.setMaxPrice( selectorData.getFilterMaxOfMinTotalPrice());
                iqHotelList.setLatitude( selectorData.getFilterLatitude());
                iqHotelList.setLongitude( selectorData.getFilterLongitude());
                iqHotelList.setRadius( selectorData.getFilterRadius());
                iqHotelList.setCheckinFrom( selectorData.getFilterCheckinFrom());
                iqHotelList.setCheckinTo( selectorData.getFilterCheckinTo());
                iqHotelList.setHotelFacilityTypeList( selectorData.getFilterHotelFacilityTypeList());
                iqHotelList.setHotelThemeList( selectorData.getFilterHotelThemeList());
                iqHotelList.setHotelTypeIdList( selectorData.getFilterHotelTypeList());
                iqHotelList.setStarRatingList( selectorData.getFilterStarRatingList());
                // Every known hotel id is sent, so the server filters only within the earlier
                // search result; an empty map sends an empty id list.
                ArrayList<Integer> hotelIdList = new ArrayList<>();
                hotelIdList.addAll( fullHotelList.keySet());
                iqHotelList.setHotelIdList( hotelIdList);
                // Per-hotel minimum prices are sent only when both price bounds are above zero,
                // for example min 50 and max 200. If either bound is 0, the list is omitted. The
                // prices are collected by walking fullHotelList.values(), so they follow the map's
                // own iteration order.
                if( selectorData.getFilterMinTotalPrice() > 0 && selectorData.getFilterMaxOfMinTotalPrice() > 0) {
                    ArrayList<Double> minTotalPriceList = new ArrayList<>();
                    for (HotelBookingHotelItemData hotelItemData : fullHotelList.values()) {
                        minTotalPriceList.add(hotelItemData.getMinTotalPrice());
                    }
                    iqHotelList.setHotelMinTotalPriceList( minTotalPriceList);
                }

                mIQData.clear();
                JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                connection.sendPacket( iqHotelList);

            } catch( Exception e) {
                return JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION;
            }

            while( true) {
                try {
                    IQData iqData = mIQData.poll( JeeOPlusConstants.SERVICE_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
                    if( iqData == null ) {
                        result = JeeOPlusConstants.ERROR_NETWORK_TIMEOUT;
                        break;
                    }
                    dataBound.mDataType = iqData.mDataType;
                    if( iqData.mDataType == -2 || iqData.mbase64Data == null || iqData.mbase64Data.isEmpty()) {
                        result = JeeOPlusConstants.ERROR_NO_DATA;
                        break;
                    }
                    processFilteredHotelListData( iqData, filteredHotelIdList, dataBound);
                    result = JeeOPlusConstants.SUCCESSFULLY_RETRIEVE_DATA;
                    break;
                } catch( InterruptedException e) {
                    continue;
                } catch( Exception e) {
                    CoreApplication.trackException( e);
                    result = JeeOPlusConstants.ERROR_FAILED_TO_RETRIEVE_DATA;
                    break;
                }
            }
        } finally {
            mLock.unlock();
        }

        return result;
    }

    /**
     * Requests the rooms of one hotel for the selector's dates. It appends one room item per
     * result to itemsData and sets the bound's count.
     */
    public byte getRoomListData(HotelBookingSelectorData selectorData, int hotelId, ArrayList<BaseChatToolsData> itemsData, ServiceDataBound dataBound) {
        byte result;

        mLock.lock();
        try {
            try {
                IQHotelRoomList iqHotelRoomList = new IQHotelRoomList();
                iqHotelRoomList.setType( IQ.Type.GET);
                iqHotelRoomList.setRegion( selectorData.getRegion());
                iqHotelRoomList.setHotelId( hotelId);
                // The room request sends adults plus children as one number: 2 adults and a
                // children list of size 1 give 3. The hotel list request instead sends adults and
                // the children list separately.
                iqHotelRoomList.setGuestCount( selectorData.getAdults() + selectorData.getChildren().size());
                iqHotelRoomList.setCheckinDate( selectorData.getCheckinDate());
                iqHotelRoomList.setCheckoutDate( selectorData.getCheckoutDate());

                mIQData.clear();
                JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                connection.sendPacket( iqHotelRoomList);

            } catch( Exception e) {
                return JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION;
            }

            while( true) {
                try {
                    IQData iqData = mIQData.poll( JeeOPlusConstants.SERVICE_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
                    if( iqData == null ) {
                        result = JeeOPlusConstants.ERROR_NETWORK_TIMEOUT;
                        break;
                    }
                    if( iqData.mDataType == -2 || iqData.mbase64Data == null || iqData.mbase64Data.isEmpty()) {
                        result = JeeOPlusConstants.ERROR_NO_DATA;
                        break;
                    }
                    processRoomListData( iqData, itemsData, dataBound);
                    result = JeeOPlusConstants.SUCCESSFULLY_RETRIEVE_DATA;
                    break;
                } catch( InterruptedException e) {
                    continue;
                } catch( Exception e) {
                    CoreApplication.trackException( e);
                    result = JeeOPlusConstants.ERROR_FAILED_TO_RETRIEVE_DATA;
                    break;
                }
            }
        } finally {
            mLock.unlock();
        }

        return result;
    }

    /**
     * Returns the parsed hotel detail, or null when sending fails, the wait times out, the reply
     * is empty or of type -2, or parsing fails. The caller cannot tell these cases apart.
     */
    public JeeOPlusHotelBooking.HotelDetail getHotelDetailData(HotelBookingSelectorData selectorData, int hotelId) {
        JeeOPlusHotelBooking.HotelDetail hotelDetail = null;

        mLock.lock();
        try {
            try {
                IQHotelDetailInfo packet = new IQHotelDetailInfo();
                packet.setType(IQ.Type.GET);
                packet.setRegion(selectorData.getRegion());
                packet.setHotelId(hotelId);

                mIQData.clear();
                JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                connection.sendPacket(packet);

            } catch (Exception e) {
                return hotelDetail;
            }

            while (true) {
                try {
                    IQData iqData = mIQData.poll(JeeOPlusConstants.SERVICE_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
                    // Timeout and no-data cases share one exit, because null is the only failure
                    // signal this method returns.
                    if (iqData == null || iqData.mDataType == -2 || iqData.mbase64Data == null || iqData.mbase64Data.isEmpty()) {
                        break;
                    }
                    hotelDetail = processHotelDetailInfo(iqData);
                    break;
                } catch (InterruptedException e) {
                    continue;
                } catch (Exception e) {
                    CoreApplication.trackException(e);
                    break;
                }
            }
        } finally {
            mLock.unlock();
        }

        return hotelDetail;
    }

    /**
     * Same exchange as getHotelDetailData, but for one room block of a hotel, and it returns null
     * on every failure path.
     */
    public JeeOPlusHotelBooking.RoomDetail getRoomDetailData( HotelBookingSelectorData selectorData, int hotelId, String roomBlockId) {
        JeeOPlusHotelBooking.RoomDetail roomDetail = null;

        mLock.lock();
        try {
            try {
                IQHotelRoomDetailInfo packet = new IQHotelRoomDetailInfo();
                packet.setType( IQ.Type.GET);
                packet.setRegion( selectorData.getRegion());
                packet.setHotelId( hotelId);
                packet.setRoomBlockId( roomBlockId);

                mIQData.clear();
                JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                connection.sendPacket( packet);

            } catch( Exception e) {
                return roomDetail;
            }

            while( true) {
                try {
                    IQData iqData = mIQData.poll( JeeOPlusConstants.SERVICE_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
                    if( iqData == null || iqData.mDataType == -2 || iqData.mbase64Data == null || iqData.mbase64Data.isEmpty()) {
                        break;
                    }
                    roomDetail = processRoomDetailInfo( iqData);
                    break;
                } catch( InterruptedException e) {
                    continue;
                } catch( Exception e) {
                    CoreApplication.trackException( e);
                    break;
                }
            }
        } finally {
            mLock.unlock();
        }

        return roomDetail;
    }

    /**
     * Decodes the base64 payload into a HotelList message. With zero items it only clears the
     * bound and leaves the selector and lists unchanged. Otherwise it stores each hotel's
     * availability and price range in fullHotelList keyed by id and appends each id to
     * filteredHotelIdList in server order. It also copies the server's sort order, currency and
     * filter ranges into the selector as its original filter values.
     */
    private void processHotelListData( HotelBookingSelectorData selectorData, IQData iqData, Map<Integer, HotelBookingHotelItemData> fullHotelList, ArrayList<Integer> filteredHotelIdList, ServiceDataBound dataBound) {
        HotelBookingHotelItemData hotelItemData;
        try {
            byte[] bytes = CoreHelper.fromBase64String( iqData.mbase64Data, false);
            JeeOPlusHotelBooking.HotelList hotelList = JeeOPlusHotelBooking.HotelList.parseFrom( bytes);
            int itemCount = hotelList.getItemDataCount();
            if( itemCount == 0) {
                dataBound.clear();
            } else {
                dataBound.setCount(itemCount);
                selectorData.setSortOrder( hotelList.getSortOrder());
                if( hotelList.hasCurrencyCode())
                    selectorData.setCurrencyCode( hotelList.getCurrencyCode());

                for( JeeOPlusHotelBooking.HotelList.ItemData itemData: hotelList.getItemDataList()) {
                    hotelItemData = new HotelBookingHotelItemData();
                    hotelItemData.setHotelId( itemData.getHotelId());
                    if( itemData.hasAvailableRooms())
                        hotelItemData.setAvailableRooms( itemData.getAvailableRooms());
                    if( itemData.hasMinTotalPrice())
                        hotelItemData.setMinTotalPrice( itemData.getMinTotalPrice());
                    if( itemData.hasMaxTotalPrice())
                        hotelItemData.setMaxTotalPrice( itemData.getMaxTotalPrice());

                    // A repeated hotel id overwrites its map entry but is still appended to the id
                    // list a second time.
                    fullHotelList.put( itemData.getHotelId(), hotelItemData);
                    filteredHotelIdList.add( itemData.getHotelId());
                }

                JeeOPlusHotelBooking.HotelList.FilterData filterData = hotelList.getFilterData();
                selectorData.setOriginalMinTotalPrice( filterData.getMinPrice());
                selectorData.setOriginalMaxOfMinTotalPrice( filterData.getMaxPrice());
                // A missing check-in bound is stored as null, so a value from an earlier search
                // does not linger.
                if( filterData.hasCheckinFrom())
                    selectorData.setOriginalCheckinFrom( filterData.getCheckinFrom());
                else
                    selectorData.setOriginalCheckinFrom( null);
                if( filterData.hasCheckinTo())
                    selectorData.setOriginalCheckinTo( filterData.getCheckinTo());
                else
                    selectorData.setOriginalCheckinTo( null);

                // Star ratings arrive as a comma-separated string: "3,4,5" adds 3, 4 and 5, and an
                // empty string adds a single 0. A part that is not an integer throws
                // NumberFormatException, which sends the whole result to the catch below.
                String starRating = filterData.getStarRating();
                if( starRating != null && !starRating.isEmpty()) {
                    String[] parts = starRating.split( ",");
                    for( int i = 0; i < parts.length; i++) {
                        selectorData.addOriginalStarRating( Integer.parseInt( parts[i]));
                    }
                }
                else
                    selectorData.addOriginalStarRating( 0);

                List<JeeOPlusHotelBooking.HotelList.TypeData> dataList = filterData.getThemeDataList();
                if( !dataList.isEmpty()) {
                    for( JeeOPlusHotelBooking.HotelList.TypeData typeData: dataList) {
                        selectorData.addOriginalHotelThemeData( typeData);
                    }
                }

                dataList = filterData.getHotelTypeDataList();
                if( !dataList.isEmpty()) {
                    for( JeeOPlusHotelBooking.HotelList.TypeData typeData: dataList) {
                        selectorData.addOriginalHotelTypeData( typeData);
                    }
                }

                dataList = filterData.getHotelFacilityTypeDataList();
                if( !dataList.isEmpty()) {
                    for( JeeOPlusHotelBooking.HotelList.TypeData typeData: dataList) {
                        selectorData.addOriginalHotelFacilityTypeData( typeData);
                    }
                }
            }
        } catch( Exception e) {
            // On any failure this resets everything the call may have partly filled, including the
            // selector's current filters, so the caller never sees a half-parsed result. The
            // exception is not rethrown.
            CoreApplication.trackException( e);

            fullHotelList.clear();
            filteredHotelIdList.clear();
            selectorData.clearOriginalFilterData();
            selectorData.clearFilterData();
            dataBound.clear();
        }
    }

    /**
     * Matching ids are appended after whatever filteredHotelIdList already holds, and the bound's
     * count becomes the number returned. On a parse failure the whole list is cleared, not just
     * the appended part.
     */
    private void processFilteredHotelListData( IQData iqData, ArrayList<Integer> filteredHotelIdList, ServiceDataBound dataBound) {
        try {
            byte[] bytes = CoreHelper.fromBase64String( iqData.mbase64Data, false);
            JeeOPlusHotelBooking.HotelList hotelList = JeeOPlusHotelBooking.HotelList.parseFrom( bytes);
            int itemCount = hotelList.getItemDataCount();
            if( itemCount == 0) {
                dataBound.clear();
            } else {
                dataBound.setCount(itemCount);

                for( JeeOPlusHotelBooking.HotelList.ItemData itemData: hotelList.getItemDataList()) {
                    filteredHotelIdList.add( itemData.getHotelId());
                }
            }
        } catch( Exception e) {
            CoreApplication.trackException( e);
            filteredHotelIdList.clear();
            dataBound.clear();
        }
    }

    /**
     * Builds one display item per hotel in the reply and appends the items to dataList in reply
     * order.
     */
    private void processHotelData( Context context, IQData iqData, Map<Integer, HotelBookingHotelItemData> fullHotelList, ArrayList<BaseChatToolsData> dataList) {
        try {
            byte[] bytes = CoreHelper.fromBase64String( iqData.mbase64Data, false);
            JeeOPlusHotelBooking.HotelList hotelList = JeeOPlusHotelBooking.HotelList.parseFrom( bytes);
            for( JeeOPlusHotelBooking.HotelList.ItemData itemData: hotelList.getItemDataList()) {
                HotelBookingHotelItemData hotelItemData = new HotelBookingHotelItemData();
                hotelItemData.setHotelId( itemData.getHotelId());

                if( itemData.hasName()) {
                    String label;

                    try {
                        // The name is decoded from raw bytes as UTF-8. If decoding fails, the
                        // label falls back to the localized unknown string and the hotel is kept.
                        label = new String( itemData.getName().toByteArray(), "UTF-8");

                    } catch( Exception e) {
                        CoreApplication.trackException( e);
                        label = context.getString( R.string.unknown);
                    }
                    hotelItemData.setLabel( label);
                }
                if( itemData.hasExactClass())
                    hotelItemData.setExactClass( itemData.getExactClass());
                if( itemData.hasImageUrl300())
                    hotelItemData.setImageUrl300( itemData.getImageUrl300());
                if( itemData.hasLatitude())
                    hotelItemData.setLatitude( itemData.getLatitude());
                if( itemData.hasLongitude())
                    hotelItemData.setLongitude( itemData.getLongitude());
                // This reply carries no availability or prices, so they are copied from the entry
                // stored by processHotelListData. An id absent from fullHotelList keeps the item's
                // defaults.
                HotelBookingHotelItemData fullHotelItemData = fullHotelList.get( itemData.getHotelId());
                if( fullHotelItemData != null) {
                    hotelItemData.setAvailableRooms( fullHotelItemData.getAvailableRooms());
                    hotelItemData.setMinTotalPrice( fullHotelItemData.getMinTotalPrice());
                    hotelItemData.setMaxTotalPrice( fullHotelItemData.getMaxTotalPrice());
                }
                dataList.add( hotelItemData);
            }
        } catch( Exception e) {
            // A failure clears dataList completely, including items that were in it before this
            // call.
            CoreApplication.trackException( e);
            dataList.clear();
        }
    }

    /**
     * Returns null when decoding or parsing fails, after reporting the exception.
     */
    private JeeOPlusHotelBooking.HotelDetail processHotelDetailInfo(IQData iqData) {
        JeeOPlusHotelBooking.HotelDetail hotelDetail = null;
        try {
            byte[] data = CoreHelper.fromBase64String( iqData.mbase64Data, false);
            hotelDetail = JeeOPlusHotelBooking.HotelDetail.parseFrom( data);

        } catch (Exception e) {
            CoreApplication.trackException( e);
        }
        return hotelDetail;
    }

    /**
     * Turns each RoomData into a HotelBookingRoomItemData appended to itemsData. The bound's count
     * is the number of rooms in the reply, and zero rooms only clears the bound.
     */
    private void processRoomListData( IQData iqData, ArrayList<BaseChatToolsData> itemsData, ServiceDataBound dataBound) {
        try {
            byte[] bytes = CoreHelper.fromBase64String( iqData.mbase64Data, false);
            JeeOPlusHotelBooking.RoomList roomList = JeeOPlusHotelBooking.RoomList.parseFrom( bytes);
            int itemCount = roomList.getRoomDataCount();
            if( itemCount == 0) {
                dataBound.clear();
            } else {
                dataBound.setCount(itemCount);
                for( JeeOPlusHotelBooking.RoomList.RoomData roomData: roomList.getRoomDataList()) {
                    HotelBookingRoomItemData roomItemData = new HotelBookingRoomItemData();
                    roomItemData.setRoomBlockId( roomData.getBlockId());
                    roomItemData.setLabel( roomData.getName());
                    // An empty price list becomes a single 0.0 price, so every room item carries
                    // at least one price.
                    if( roomData.getPriceList().isEmpty())
                        roomItemData.addPrice( 0.0);
                    else
                        for( double price: roomData.getPriceList())
                            roomItemData.addPrice( price);
                    roomItemData.setMaxPersons( roomData.getMaxPersons());
                    if( roomData.hasRefundableUntil())
                        roomItemData.setRefundableUntil( roomData.getRefundableUntil());
                    if( roomData.hasBreakfastIncluded())
                        roomItemData.setBreakfastIncluded( roomData.getBreakfastIncluded());
                    if( roomData.hasDepositRequired())
                        roomItemData.setDepositRequired( roomData.getDepositRequired());
                    // The message's refundable flag is stored as the item's deposit-refundable
                    // setting.
                    if( roomData.hasRefundable())
                        roomItemData.setDepositRefundable( roomData.getRefundable());
                    if( roomData.hasRoomArea())
                        roomItemData.setRoomArea( roomData.getRoomArea());
                    if( roomData.hasSmokingStatus())
                        roomItemData.setSmokingAllowed( roomData.getSmokingStatus());
                    // Facility names are decoded from bytes as UTF-8. A failure here abandons the
                    // whole parse, and the catch below clears itemsData and the bound.
                    for( ByteString value: roomData.getRoomFacilityTypeNameList())
                        roomItemData.addRoomFacilityTypeName( new String( value.toByteArray(), "UTF-8"));
                    itemsData.add( roomItemData);
                }
            }
        } catch( Exception e) {
            CoreApplication.trackException( e);
            itemsData.clear();
            dataBound.clear();
        }
    }

    /**
     * Like processHotelDetailInfo, it yields null when the payload cannot be decoded or parsed.
     */
    private JeeOPlusHotelBooking.RoomDetail processRoomDetailInfo(IQData iqData) {
        JeeOPlusHotelBooking.RoomDetail roomDetail = null;
        try {
            byte[] data = CoreHelper.fromBase64String( iqData.mbase64Data, false);
            roomDetail = JeeOPlusHotelBooking.RoomDetail.parseFrom( data);

        } catch (Exception e) {
            CoreApplication.trackException( e);
        }
        return roomDetail;
    }

    /**
     * One raw reply as handed to setData: a type code, where -2 marks no data, and a base64 string
     * holding a serialized protobuf message.
     */
    public static class IQData {
        public byte mDataType;
        public String mbase64Data;

        public IQData( byte dataType, String base64Data) {
            mDataType = dataType;
            mbase64Data = base64Data;
        }
    }
}
