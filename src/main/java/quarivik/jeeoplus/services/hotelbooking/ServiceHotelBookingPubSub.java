/*
 * Shares hotel booking state between chat peers over publish/subscribe and applies state received
 * from them. Outgoing data is read from the sharing data set through setSharingData and turned
 * into protobuf messages: a full state with pages, hotels, selector and filters, or a smaller UI
 * state for one page. These are encrypted and published under the current-state or action-state
 * id. Incoming bytes are parsed into the same message types and handed back to the sharing data.
 * Every publishing and building method reads that sharing data without a null check, so
 * setSharingData must be called before any of them.
 */
package quarivik.jeeoplus.services.hotelbooking;

import java.util.Iterator;
import java.util.Map;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.pubsub.JeeOPlusPubSub;
import quarivik.jeeoplus.services.ServicePageData;
import quarivik.jeeoplus.services.hotelbooking.data.HotelBookingHotelItemData;
import quarivik.jeeoplus.services.hotelbooking.data.HotelBookingRoomItemData;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Only current-state and UI-state messages carry data here; welcome and headline messages are
 * accepted and dropped.
 */
public class ServiceHotelBookingPubSub extends JeeOPlusPubSub {

    /***** Static *****/

    public static String getNodeName(String fromUserName, String toUserName) {
        String nodeName = null;
        if (JeeOPlusConnection.isGroupJID(fromUserName)) {
            nodeName = "hotelbooking" + "_" + StringUtils.parseName(fromUserName);
        } else if (JeeOPlusConnection.isGroupJID(toUserName)) {
            nodeName = "hotelbooking" + "_" + StringUtils.parseName(toUserName);
        } else {
            nodeName = "hotelbooking" + "_" + StringUtils.parseName(fromUserName) +
                    ":" + StringUtils.parseName(toUserName);
        }
        return (nodeName);
    }

    /**********/

    private HotelBookingSharingData mHotelBookingSharingData;

    /**********/

    public ServiceHotelBookingPubSub() {
        // The pubsub manager is set up at construction, so a new object can publish or subscribe
        // without further setup.
        super.initPubSubManager();
    }

    @Override
    protected void handleSharingModeChanges() {
        // Mode changes arriving before setSharingData are ignored.
        if (mHotelBookingSharingData != null) {
            mHotelBookingSharingData.sharingHandleModeChanges();
        }
    }

    @Override
    protected void handleWelcomeMessage(byte[] dataBuffer) {
    }

    @Override
    protected void handleHeadlineMessage(byte[] dataBuffer) {
    }

    @Override
    protected void handleCurrentState(byte[] dataBuffer) {
        // Without sharing data the incoming state is dropped. A parse or apply failure is only
        // reported to tracking, so the local state stays as it was.
        if (mHotelBookingSharingData != null) {
            try {
                JeeOPlusServiceHotelBooking.StateData stateData =
                        JeeOPlusServiceHotelBooking.StateData.parseFrom(dataBuffer);
                mHotelBookingSharingData.sharingSetCurrentState(stateData);
            } catch (Exception e) {
                CoreApplication.trackException(e);
            }
        }
    }

    @Override
    protected void handleUIState(byte[] dataBuffer) {
        // Same pattern as current state: a UI state is parsed and applied only when sharing data
        // exists, and failures are tracked, not thrown.
        if (mHotelBookingSharingData != null) {
            try {
                JeeOPlusServiceHotelBooking.UIStateData uiStateData =
                        JeeOPlusServiceHotelBooking.UIStateData.parseFrom(dataBuffer);
                mHotelBookingSharingData.sharingSetUIState(uiStateData);
            } catch (Exception e) {
                CoreApplication.trackException(e);
            }
        }
    }

    @Override
    public void setPublisherMode() {
        // A metric is logged before the base class switches mode.
        CoreHelper.logMetrics(41, 0);
        super.setPublisherMode();
    }

    @Override
    public void setSubscriberMode() {
        CoreHelper.logMetrics(42, 0);
        super.setSubscriberMode();
    }

    /**
     * Must be set before setCurrentState, setUISelectedIndex, setUIProductDetailsId or the get
     * methods, which read it without a null check.
     */
    public void setSharingData(HotelBookingSharingData hotelBookingSharingData) {
        mHotelBookingSharingData = hotelBookingSharingData;
    }

    /**
     * Plain encoded form of the full state; getEncryptedCurrentState builds the same message but
     * encrypts it for publishing.
     */
    public String getCurrentState() {
        String textData = null;
        JeeOPlusServiceHotelBooking.StateData stateData = buildCurrentState();
        if (stateData != null) {
            textData = CoreHelper.encodeProtoData(stateData);
        }
        return textData;
    }

    public String getEncryptedCurrentState() {
        String textData = null;
        JeeOPlusServiceHotelBooking.StateData stateData = buildCurrentState();
        if (stateData != null) {
            textData = CoreHelper.encryptProtoData(stateData);
        }
        return textData;
    }

    /**
     * The sharing data is marked done before publishing, even when there is nothing to send.
     */
    public void setCurrentState() {
        String textData = getEncryptedCurrentState();
        mHotelBookingSharingData.setSharingDataDone();
        if (textData != null) {
            super.publish(JeeOPlusPubSub.CURRENTSTATE_ID,
                    JeeOPlusPubSub.NAMESPACE_PUBSUB_CURRENTSTATE,
                    JeeOPlusPubSub.CURRENTSTATE_ID,
                    textData);
        }
    }

    /**
     * Publishes the bounds and selection of one page, plus per-room counts on the room page, under
     * the action-state id.
     */
    public void setUISelectedIndex(int currentPageType) {
        JeeOPlusServiceHotelBooking.UIStateData uiStateData = buildUIState(currentPageType);
        String textData = CoreHelper.encryptProtoData(uiStateData);
        mHotelBookingSharingData.setSharingDataDone();
        if (textData != null) {
            super.publish(JeeOPlusPubSub.ACTIONSTATE_ID,
                    JeeOPlusPubSub.NAMESPACE_PUBSUB_ACTIONSTATE,
                    JeeOPlusPubSub.ACTIONSTATE_ID,
                    textData);
        }
    }

    /**
     * Encoded and encrypted variants of the details state are built by the same three-argument
     * buildUIState, so they carry identical fields.
     */
    public String getUIProductDetailsIdData(int currentPageType, int selectedId, boolean isDetailsVisible) {
        JeeOPlusServiceHotelBooking.UIStateData uiStateData = buildUIState(currentPageType, selectedId, isDetailsVisible);
        return CoreHelper.encodeProtoData(uiStateData);
    }

    public String getEncryptedUIProductDetailsIdData(int currentPageType, int selectedId, boolean isDetailsVisible) {
        JeeOPlusServiceHotelBooking.UIStateData uiStateData = buildUIState(currentPageType, selectedId, isDetailsVisible);
        return CoreHelper.encryptProtoData(uiStateData);
    }

    /**
     * Like setUISelectedIndex, but the message also holds the details selection and its
     * visibility.
     */
    public void setUIProductDetailsId(int currentPageType, int selectedId, boolean isDetailsVisible) {
        String textData = getEncryptedUIProductDetailsIdData(currentPageType, selectedId, isDetailsVisible);
        mHotelBookingSharingData.setSharingDataDone();
        if (textData != null) {
            super.publish(JeeOPlusPubSub.ACTIONSTATE_ID,
                    JeeOPlusPubSub.NAMESPACE_PUBSUB_ACTIONSTATE,
                    JeeOPlusPubSub.ACTIONSTATE_ID,
                    textData);
        }
    }

    /***** Private *****/

    private JeeOPlusServiceHotelBooking.StateData buildCurrentState() {
        // Assembles the full state in order: region, currency, place, page id and sort order, then
        // pages and hotels, error text, selector data and both filter sets. Pages, hotels and
        // filters are added only when the page id is not -2.
        JeeOPlusServiceHotelBooking.StateData.Builder stateDataBuilder = JeeOPlusServiceHotelBooking.StateData.newBuilder();

        HotelBookingSelectorData hotelBookingSelectorData = mHotelBookingSharingData.sharingGetSelectorData();

        stateDataBuilder.setRegion(hotelBookingSelectorData.getRegion());
        // Generated protobuf setters throw on null, so the currency is set only when present.
        if (hotelBookingSelectorData.getCurrencyCode() != null) {
            stateDataBuilder.setCurrencyCode(hotelBookingSelectorData.getCurrencyCode());
        }
        stateDataBuilder.setPlaceId(hotelBookingSelectorData.getPlaceId());
        int currentPageId = mHotelBookingSharingData.sharingGetCurrentPageId();
        stateDataBuilder.setCurrentPageId(currentPageId);
        stateDataBuilder.setSortOrder(hotelBookingSelectorData.getSortOrder());
        // -2 marks the loading page, which has no page or filter data yet
        if (currentPageId != -2) {
            // PageData:
            Map<Integer, ServicePageData> pageDataMap = mHotelBookingSharingData.sharingGetPageData();
            // A null page map skips both pages and hotels, while filters are still added.
            if (pageDataMap != null) {
                Iterator iterator = pageDataMap.keySet().iterator();
                while (iterator.hasNext()) {
                    // One PageData entry per map key, in the map's iteration order. Each value
                    // must be non-null, because its bounds are read directly.
                    Integer pageId = (Integer) iterator.next();
                    ServicePageData servicePageData = pageDataMap.get(pageId);
                    JeeOPlusServiceHotelBooking.StateData.PageData.Builder pageDataBuilder =
                            JeeOPlusServiceHotelBooking.StateData.PageData.newBuilder();
                    pageDataBuilder.setPageId(pageId);
                    pageDataBuilder.setCount(servicePageData.mDataBound.mCount);
                    pageDataBuilder.setStartId(servicePageData.mDataBound.mStartId);
                    pageDataBuilder.setEndId(servicePageData.mDataBound.mEndId);
                    pageDataBuilder.setSelectedId(servicePageData.mSelectedId);
                    stateDataBuilder.addPageData(pageDataBuilder.build());
                }
                // Hotel Page Data:
                ServiceHotelBookingContainerFragment.HotelPageData hotelPageData =
                        (ServiceHotelBookingContainerFragment.HotelPageData) pageDataMap.get(ServiceHotelBookingContainerFragment.PAGE_ID_HOTEL_OPTIONS);
                if (hotelPageData != null) {
                    // One HotelData per value in mHotelIdList, with its room availability and
                    // price range.
                    iterator = hotelPageData.mHotelIdList.values().iterator();
                    while (iterator.hasNext()) {
                        HotelBookingHotelItemData item = (HotelBookingHotelItemData) iterator.next();
                        JeeOPlusServiceHotelBooking.StateData.HotelData.Builder hotelDataBuilder =
                                JeeOPlusServiceHotelBooking.StateData.HotelData.newBuilder();
                        hotelDataBuilder.setHotelId(item.getHotelId());
                        hotelDataBuilder.setAvailableRooms(item.getAvailableRooms());
                        hotelDataBuilder.setMinTotalPrice(item.getMinTotalPrice());
                        hotelDataBuilder.setMaxTotalPrice(item.getMaxTotalPrice());
                        stateDataBuilder.addHotelData(hotelDataBuilder.build());
                    }

                    // Filtered ids are unboxed one by one, so a null element would throw.
                    iterator = hotelPageData.mFilteredHotelIdList.iterator();
                    while (iterator.hasNext()) {
                        int hotelId = (Integer) iterator.next();
                        stateDataBuilder.addFilterHotelId(hotelId);
                    }
                }
            }
        }
        // Error Description:
        String errorDescription = mHotelBookingSharingData.sharingGetErrorDescription();
        // Null or empty error text leaves the field unset rather than sending an empty string.
        if (errorDescription != null && !errorDescription.isEmpty()) {
            stateDataBuilder.setErrorDescription(errorDescription);
        }
        // SelectorData:
        JeeOPlusServiceHotelBooking.StateData.SelectorData.Builder selectorDataBuilder =
                JeeOPlusServiceHotelBooking.StateData.SelectorData.newBuilder();
        // Selector data is added on every page, including the loading page, so a receiver always
        // gets dates and guest counts.
        selectorDataBuilder.setCheckinDate(hotelBookingSelectorData.getCheckinDate());
        selectorDataBuilder.setCheckoutDate(hotelBookingSelectorData.getCheckoutDate());
        selectorDataBuilder.setRooms(hotelBookingSelectorData.getRooms());
        selectorDataBuilder.setAdults(hotelBookingSelectorData.getAdults());
        // One entry per child, in list order, holding that child's age.
        Iterator iterator = hotelBookingSelectorData.getChildren().iterator();
        while (iterator.hasNext()) {
            int childrenAge = (Integer) iterator.next();
            selectorDataBuilder.addChildren(childrenAge);
        }
        stateDataBuilder.setSelectorData(selectorDataBuilder.build());
        // Two FilterData messages are built the same way: the first from the original values into
        // originalFilterData, the second from the current filter values into filterData.
        if (currentPageId != -2) {
            // FilterData:
            JeeOPlusServiceHotelBooking.StateData.FilterData.Builder filterDataBuilder =
                    JeeOPlusServiceHotelBooking.StateData.FilterData.newBuilder();
            // Original Details:
            // -- StarRating
            iterator = hotelBookingSelectorData.getOriginalStarRatingList().iterator();
            while (iterator.hasNext()) {
                int starRating = (Integer) iterator.next();
                filterDataBuilder.addStarRating(starRating);
            }
            // -- MinTotalPrice
            filterDataBuilder.setMinPrice(hotelBookingSelectorData.getOriginalMinTotalPrice());
            // -- MaxOfMinTotalPrice
            filterDataBuilder.setMaxPrice(hotelBookingSelectorData.getOriginalMaxOfMinTotalPrice());
            // -- HotelTheme
            Iterator typeDataIterator = hotelBookingSelectorData.getOriginalHotelThemeList().iterator();
            while (typeDataIterator.hasNext()) {
                JeeOPlusHotelBooking.HotelList.TypeData typeData = (JeeOPlusHotelBooking.HotelList.TypeData) typeDataIterator.next();
                JeeOPlusServiceHotelBooking.StateData.TypeData.Builder themeDataBuilder =
                        JeeOPlusServiceHotelBooking.StateData.TypeData.newBuilder();
                themeDataBuilder.setName(typeData.getName());
                themeDataBuilder.setId(typeData.getId());
                filterDataBuilder.addThemeData(themeDataBuilder.build());
            }
            // -- HotelType
            typeDataIterator = hotelBookingSelectorData.getOriginalHotelTypeList().iterator();
            while (typeDataIterator.hasNext()) {
                JeeOPlusHotelBooking.HotelList.TypeData typeData = (JeeOPlusHotelBooking.HotelList.TypeData) typeDataIterator.next();
                JeeOPlusServiceHotelBooking.StateData.TypeData.Builder themeDataBuilder =
                        JeeOPlusServiceHotelBooking.StateData.TypeData.newBuilder();
                themeDataBuilder.setName(typeData.getName());
                themeDataBuilder.setId(typeData.getId());
                filterDataBuilder.addHotelTypeData(themeDataBuilder.build());
            }
            // -- HotelFacilityType
            typeDataIterator = hotelBookingSelectorData.getOriginalHotelFacilityTypeList().iterator();
            while (typeDataIterator.hasNext()) {
                JeeOPlusHotelBooking.HotelList.TypeData typeData = (JeeOPlusHotelBooking.HotelList.TypeData) typeDataIterator.next();
                JeeOPlusServiceHotelBooking.StateData.TypeData.Builder themeDataBuilder =
                        JeeOPlusServiceHotelBooking.StateData.TypeData.newBuilder();
                themeDataBuilder.setName(typeData.getName());
                themeDataBuilder.setId(typeData.getId());
                filterDataBuilder.addHotelFacilityTypeData(themeDataBuilder.build());
            }
            // -- CheckinFrom
            String checkinFrom = hotelBookingSelectorData.getOriginalCheckinFrom();
            // Check-in times are sent only when non-empty; an absent field tells the receiver
            // there was no value.
            if (checkinFrom != null && !checkinFrom.isEmpty()) {
                filterDataBuilder.setCheckinFrom(checkinFrom);
            }
            // -- CheckinTo
            String checkinTo = hotelBookingSelectorData.getOriginalCheckinTo();
            if (checkinTo != null && !checkinTo.isEmpty()) {
                filterDataBuilder.setCheckinTo(checkinTo);
            }
            stateDataBuilder.setOriginalFilterData(filterDataBuilder.build());

            // Filter Details:
            filterDataBuilder = JeeOPlusServiceHotelBooking.StateData.FilterData.newBuilder();
            // -- StarRating
            iterator = hotelBookingSelectorData.getFilterStarRatingList().iterator();
            while (iterator.hasNext()) {
                int starRating = (Integer) iterator.next();
                filterDataBuilder.addStarRating(starRating);
            }
            // -- MinTotalPrice
            filterDataBuilder.setMinPrice(hotelBookingSelectorData.getFilterMinTotalPrice());
            // -- MaxOfMinTotalPrice
            filterDataBuilder.setMaxPrice(hotelBookingSelectorData.getFilterMaxOfMinTotalPrice());
            // -- HotelTheme
            typeDataIterator = hotelBookingSelectorData.getFilterHotelThemeList().iterator();
            while (typeDataIterator.hasNext()) {
                JeeOPlusHotelBooking.HotelList.TypeData typeData = (JeeOPlusHotelBooking.HotelList.TypeData) typeDataIterator.next();
                JeeOPlusServiceHotelBooking.StateData.TypeData.Builder themeDataBuilder =
                        JeeOPlusServiceHotelBooking.StateData.TypeData.newBuilder();
                themeDataBuilder.setName(typeData.getName());
                themeDataBuilder.setId(typeData.getId());
                filterDataBuilder.addThemeData(themeDataBuilder.build());
            }
            // -- HotelType
            typeDataIterator = hotelBookingSelectorData.getFilterHotelTypeList().iterator();
            while (typeDataIterator.hasNext()) {
                JeeOPlusHotelBooking.HotelList.TypeData typeData = (JeeOPlusHotelBooking.HotelList.TypeData) typeDataIterator.next();
                JeeOPlusServiceHotelBooking.StateData.TypeData.Builder themeDataBuilder =
                        JeeOPlusServiceHotelBooking.StateData.TypeData.newBuilder();
                themeDataBuilder.setName(typeData.getName());
                themeDataBuilder.setId(typeData.getId());
                filterDataBuilder.addHotelTypeData(themeDataBuilder.build());
            }
            // -- HotelFacilityType
            typeDataIterator = hotelBookingSelectorData.getFilterHotelFacilityTypeList().iterator();
            while (typeDataIterator.hasNext()) {
                JeeOPlusHotelBooking.HotelList.TypeData typeData = (JeeOPlusHotelBooking.HotelList.TypeData) typeDataIterator.next();
                JeeOPlusServiceHotelBooking.StateData.TypeData.Builder themeDataBuilder =
                        JeeOPlusServiceHotelBooking.StateData.TypeData.newBuilder();
                themeDataBuilder.setName(typeData.getName());
                themeDataBuilder.setId(typeData.getId());
                filterDataBuilder.addHotelFacilityTypeData(themeDataBuilder.build());
            }
            // -- CheckinFrom
            checkinFrom = hotelBookingSelectorData.getFilterCheckinFrom();
            if (checkinFrom != null && !checkinFrom.isEmpty()) {
                filterDataBuilder.setCheckinFrom(checkinFrom);
            }
            // -- CheckinTo
            checkinTo = hotelBookingSelectorData.getFilterCheckinTo();
            if (checkinTo != null && !checkinTo.isEmpty()) {
                filterDataBuilder.setCheckinTo(checkinTo);
            }
            stateDataBuilder.setFilterData(filterDataBuilder.build());
        }
        return stateDataBuilder.build();
    }

    /**
     * The page data for currentPageType must exist, because its bounds and selection are read
     * without a null check.
     */
    private JeeOPlusServiceHotelBooking.UIStateData buildUIState(int currentPageType) {
        HotelBookingSelectorData hotelBookingSelectorData = mHotelBookingSharingData.sharingGetSelectorData();
        ServicePageData servicePageData = mHotelBookingSharingData.sharingGetPageData(currentPageType);
        JeeOPlusServiceHotelBooking.UIStateData.Builder uiStateDataBuilder = JeeOPlusServiceHotelBooking.UIStateData.newBuilder()
                .setRegion(hotelBookingSelectorData.getRegion())
                .setPageId(currentPageType)
                .setCount(servicePageData.mDataBound.mCount)
                .setStartId(servicePageData.mDataBound.mStartId)
                .setEndId(servicePageData.mDataBound.mEndId)
                .setSelectedId(servicePageData.mSelectedId);
        // Page 1 is the room page
        if (currentPageType == ServiceHotelBookingContainerFragment.PAGE_ID_ROOM_OPTIONS) {
            // The cast relies on the room page holding a RoomPageData. Counts are added in item
            // order, so the receiver matches them to rooms by position.
            Iterator iterator = ((ServiceHotelBookingContainerFragment.RoomPageData) servicePageData).mItemsData.iterator();
            while (iterator.hasNext()) {
                HotelBookingRoomItemData item = (HotelBookingRoomItemData) iterator.next();
                uiStateDataBuilder.addSelectedRooms(item.getSelectedRoomsCount());
            }
        }
        return uiStateDataBuilder.build();
    }

    /**
     * Carries the page bounds plus the selected details item. Visibility is sent as 1 for shown
     * and 0 for hidden.
     */
    private JeeOPlusServiceHotelBooking.UIStateData buildUIState(int currentPageType,
            int currentSelectedId, boolean isDetailsVisible) {
        HotelBookingSelectorData hotelBookingSelectorData = mHotelBookingSharingData.sharingGetSelectorData();
        ServicePageData servicePageData = mHotelBookingSharingData.sharingGetPageData(currentPageType);
        JeeOPlusServiceHotelBooking.UIStateData.Builder uiStateDataBuilder = JeeOPlusServiceHotelBooking.UIStateData.newBuilder()
                .setRegion(hotelBookingSelectorData.getRegion())
                .setPageId(currentPageType)
                .setCount(servicePageData.mDataBound.mCount)
                .setStartId(servicePageData.mDataBound.mStartId)
                .setEndId(servicePageData.mDataBound.mEndId)
                .setSelectedId(servicePageData.mSelectedId)
                .setDetailsSelectedId(currentSelectedId)
                .setDetailsVisibility(isDetailsVisible ? 1 : 0);
        return uiStateDataBuilder.build();
    }
}
