/*
 * Shares a restaurant-browsing session over pubsub. As publisher, it snapshots the
 * RestaurantSharingData into protobuf StateData or UIStateData messages, encrypts them and
 * publishes them to the current-state or action-state item. As subscriber, it parses incoming
 * bytes of the same types and hands them back to the sharing data. The sharing data is the only
 * state kept here. It must be attached through setSharingData before any get or publish method
 * runs, because those use it without a check. The incoming handlers do nothing until it is
 * attached.
 */
package quarivik.jeeoplus.services.restaurant;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Map;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.pubsub.JeeOPlusPubSub;
import quarivik.jeeoplus.services.restaurant.data.CuisineItemData;
import quarivik.jeeoplus.services.restaurant.data.LocationItemData;

import org.jivesoftware.smack.util.StringUtils;

public class ServiceRestaurantPubSub extends JeeOPlusPubSub {

    /**
     * Builds the node name from the local parts of the two JIDs, which Smack's parseName takes as
     * the text before '@'. A group JID wins: if from is a group the node is keyed by it alone,
     * otherwise a group to is used, so all members of a group share one node. For two non-group
     * JIDs with local parts a and b the result is restaurant_a:b, so argument order matters;
     * swapped, it is restaurant_b:a.
     */
    public static String getNodeName(String from, String to) {
        if (JeeOPlusConnection.isGroupJID(from)) {
            return "restaurant_" + StringUtils.parseName(from);
        }else if (JeeOPlusConnection.isGroupJID(to)) {
            return "restaurant_" + StringUtils.parseName(to);
        }
        return "restaurant_" + StringUtils.parseName(from) + ":" + StringUtils.parseName(to);
    }

    /**
     * Source of everything published and target of incoming state; null until setSharingData is
     * called.
     */
    private RestaurantSharingData mRestaurantSharingData;

    public ServiceRestaurantPubSub() {
        super();

        super.initPubSubManager();
    }

    /**
     * A mode change is forwarded only when sharing data is attached; otherwise it is dropped.
     */
    @Override
    protected void handleSharingModeChanges() {
        if (mRestaurantSharingData != null) {
            mRestaurantSharingData.sharingHandleModeChanges();
        }
    }

    @Override
    protected void handleWelcomeMessage(byte[] data) {

    }

    @Override
    protected void handleHeadlineMessage(byte[] data) {

    }

    /**
     * Decodes a StateData and applies it to the sharing data. If parsing fails,
     * sharingSetCurrentState is not called, and the exception goes to
     * CoreApplication.trackException instead of propagating.
     */
    @Override
    protected void handleCurrentState(byte[] data) {

        if (mRestaurantSharingData != null) {
            try {
                JeeOPlusServiceRestaurant.StateData stateData = JeeOPlusServiceRestaurant.StateData.parseFrom(data);

                mRestaurantSharingData.sharingSetCurrentState(stateData);
            } catch (Exception ex) {
                CoreApplication.trackException(ex);
            }
        }
    }

    /**
     * Same pattern as handleCurrentState, for UIStateData.
     */
    @Override
    protected void handleUIState(byte[] data) {

        if (mRestaurantSharingData != null) {
            try {
                JeeOPlusServiceRestaurant.UIStateData uiStateData = JeeOPlusServiceRestaurant.UIStateData.parseFrom(data);
                mRestaurantSharingData.sharingSetUIState(uiStateData);
            } catch (Exception ex) {
                CoreApplication.trackException(ex);
            }
        }
    }

    /**
     * Logs a metrics event before the base class switches to publisher mode.
     */
    @Override
    public void setPublisherMode() {
        CoreHelper.logMetrics(21, 0);

        super.setPublisherMode();
    }

    @Override
    public void setSubscriberMode() {
        CoreHelper.logMetrics(22, 0);

        super.setSubscriberMode();
    }

    public void setSharingData(RestaurantSharingData restaurantSharingData) {

        mRestaurantSharingData = restaurantSharingData;
    }

    /**
     * Unencrypted encoding of the same snapshot that getEncryptedCurrentState encrypts.
     */
    public String getCurrentState() {

        JeeOPlusServiceRestaurant.StateData stateData = buildCurrentState();

        if (stateData != null) {

            return CoreHelper.encodeProtoData(stateData);
        }

        return null;
    }

    public String getEncryptedCurrentState() {

        JeeOPlusServiceRestaurant.StateData stateData = buildCurrentState();

        if (stateData != null) {

            return CoreHelper.encryptProtoData(stateData);
        }

        return null;
    }

    /**
     * Publishes the encrypted full state. setSharingDataDone runs before publishing, and it runs
     * even when encryption yields null and nothing is sent.
     */
    public void setCurrentState() {

        String encodeStr = getEncryptedCurrentState();

        mRestaurantSharingData.setSharingDataDone();

        if (encodeStr != null) {
            super.publish(JeeOPlusPubSub.CURRENTSTATE_ID, JeeOPlusPubSub.NAMESPACE_PUBSUB_CURRENTSTATE, JeeOPlusPubSub.CURRENTSTATE_ID, encodeStr);
        }
    }

    /**
     * Publishes one page's list position to the action-state item. The page must already exist in
     * the sharing data, because buildUIState reads its bounds directly.
     */
    public void setUISelectedIndex(int pageId) {

        JeeOPlusServiceRestaurant.UIStateData uiStateData = buildUIState(pageId);

        String encodeStr = CoreHelper.encryptProtoData(uiStateData);

        mRestaurantSharingData.setSharingDataDone();

        if (encodeStr != null) {
            super.publish(JeeOPlusPubSub.ACTIONSTATE_ID, JeeOPlusPubSub.NAMESPACE_PUBSUB_ACTIONSTATE, JeeOPlusPubSub.ACTIONSTATE_ID, encodeStr);
        }
    }

    /**
     * Page UI state extended with the selected details id and its visibility, encoded without
     * encryption.
     */
    public String getUIProductDetailsIdData(int pageId, int detailsId, boolean visibility) {

        JeeOPlusServiceRestaurant.UIStateData uiStateData = buildUIState(pageId, detailsId, visibility);

        return CoreHelper.encodeProtoData(uiStateData);
    }

    public String getEncryptedUIProductDetailsIdData(int pageId, int detailsId, boolean visibility) {

        JeeOPlusServiceRestaurant.UIStateData uiStateData = buildUIState(pageId, detailsId, visibility);

        return CoreHelper.encryptProtoData(uiStateData);
    }

    /**
     * Uses the same action-state item and namespace as setUISelectedIndex. Only this path fills
     * the details fields of the UIStateData.
     */
    public void setUIProductDetailsId(int pageId, int detailsId, boolean visibility) {

        String encodeStr = getEncryptedUIProductDetailsIdData(pageId, detailsId, visibility);

        mRestaurantSharingData.setSharingDataDone();

        if (encodeStr != null) {
            super.publish(JeeOPlusPubSub.ACTIONSTATE_ID, JeeOPlusPubSub.NAMESPACE_PUBSUB_ACTIONSTATE, JeeOPlusPubSub.ACTIONSTATE_ID, encodeStr);
        }
    }



    /**
     * Snapshots the sharing data into one StateData: region, optional location, going-for choice,
     * sort order, current page with per-page bounds, filters and error text. Strings are added as
     * UTF-8 ByteStrings only when non-null, so the receiver sees them unset rather than empty. The
     * selector data and its cuisine list must be non-null, since both are dereferenced directly.
     */
    private JeeOPlusServiceRestaurant.StateData buildCurrentState() {

        JeeOPlusServiceRestaurant.StateData.Builder stateDataBuilder = JeeOPlusServiceRestaurant.StateData.newBuilder();

        RestaurantSelectorData restaurantSelectorData = mRestaurantSharingData.sharingGetSelectorData();

        stateDataBuilder.setRegion(restaurantSelectorData.getRegion());

        LocationItemData locationItemData = restaurantSelectorData.getLocation();

        // A null location leaves the location sub-message absent. Otherwise numbers are copied as
        // they are, and the nullable strings are copied only when set.
        if (locationItemData != null) {

            JeeOPlusServiceRestaurant.StateData.ZomatoLocation.Builder zomatoLocationBuilder = JeeOPlusServiceRestaurant.StateData.ZomatoLocation.newBuilder();

            zomatoLocationBuilder.setId(locationItemData.getId());

            if (locationItemData.getEntityType() != null) {

                zomatoLocationBuilder.setEntityType(locationItemData.getEntityType());
            }

            if (locationItemData.getTitle() != null) {

                zomatoLocationBuilder.setTitle(ByteString.copyFromUtf8(locationItemData.getTitle()));
            }

            zomatoLocationBuilder.setLatitude(locationItemData.getLatitude());
            zomatoLocationBuilder.setLongitude(locationItemData.getLongitude());
            zomatoLocationBuilder.setCityId(locationItemData.getCityId());

            if (locationItemData.getCityName() != null) {

                zomatoLocationBuilder.setCityName(ByteString.copyFromUtf8(locationItemData.getCityName()));
            }

            zomatoLocationBuilder.setCountryId(locationItemData.getCountryId());

            if (locationItemData.getCountryName() != null) {

                zomatoLocationBuilder.setCountryName(ByteString.copyFromUtf8(locationItemData.getCountryName()));
            }

            stateDataBuilder.setLocation(zomatoLocationBuilder.build());
        }

        stateDataBuilder.setGoingForId(restaurantSelectorData.getGoingForId());

        if (restaurantSelectorData.getGoingForName() != null) {
            stateDataBuilder.setGoingForName(ByteString.copyFromUtf8(restaurantSelectorData.getGoingForName()));
        }

        stateDataBuilder.setIsGoingForOnlineOrder(restaurantSelectorData.getIsGoingForOnlineOrder());
        stateDataBuilder.setSortOrder(restaurantSelectorData.getSortOrder());

        int currentPageId = mRestaurantSharingData.sharingGetCurrentPageId();

        stateDataBuilder.setCurrentPageId(currentPageId);

        // A page id of -2 skips the page list. Any other id adds one PageData per map entry; for
        // example, a map holding pages 0 and 1 yields two entries.
        if (currentPageId != -2) {

            Map<Integer, ServiceRestaurantContainerFragment.RestaurantPageData> pageDataArray = mRestaurantSharingData.sharingGetPageData();

            if (pageDataArray != null) {

                ServiceRestaurantContainerFragment.RestaurantPageData value;
                JeeOPlusServiceRestaurant.StateData.PageData.Builder pageDataBuilder;

                for (Integer pageId : pageDataArray.keySet()) {

                    // Each value and its mQueryDataBound must be non-null, because their fields
                    // are read without checks.
                    value = pageDataArray.get(pageId);

                    pageDataBuilder = JeeOPlusServiceRestaurant.StateData.PageData.newBuilder();

                    pageDataBuilder.setPageId(pageId);
                    pageDataBuilder.setCount(value.mQueryDataBound.mCount);
                    pageDataBuilder.setStartId(value.mQueryDataBound.mStartId);
                    pageDataBuilder.setEndId(value.mQueryDataBound.mEndId);
                    pageDataBuilder.setSelectedId(value.mSelectedId);

                    stateDataBuilder.addPageData(pageDataBuilder.build());
                }
            }
        }

        // The filter block is always attached, so entity id, coordinates, radius and category
        // always reach the receiver, even when they hold defaults.
        JeeOPlusServiceRestaurant.StateData.FilterData.Builder filterDataBuilder = JeeOPlusServiceRestaurant.StateData.FilterData.newBuilder();

        filterDataBuilder.setEntityId(restaurantSelectorData.getFilterEntityId());

        if (restaurantSelectorData.getFilterEntityType() != null) {
            filterDataBuilder.setEntityType(ByteString.copyFromUtf8(restaurantSelectorData.getFilterEntityType()));
        }

        if (restaurantSelectorData.getFilterSearch() != null) {
            filterDataBuilder.setSearch(ByteString.copyFromUtf8(restaurantSelectorData.getFilterSearch()));
        }

        filterDataBuilder.setLatitude(restaurantSelectorData.getFilterLatitude());
        filterDataBuilder.setLongitude(restaurantSelectorData.getFilterLongitude());
        filterDataBuilder.setRadius(restaurantSelectorData.getFilterRadius());

        filterDataBuilder.setCategoryId(restaurantSelectorData.getFilterCategoryId());

        ArrayList<CuisineItemData> cuisineItemDataList = restaurantSelectorData.getFilterCuisineList();

        // Each cuisine becomes one ItemData with its id and, when non-null, its name; an empty
        // list adds nothing.
        if (!cuisineItemDataList.isEmpty()) {

            JeeOPlusServiceRestaurant.StateData.ItemData.Builder itemDataBuilder;

            for (CuisineItemData cuisineItemData : cuisineItemDataList) {

                itemDataBuilder = JeeOPlusServiceRestaurant.StateData.ItemData.newBuilder();

                itemDataBuilder.setId(cuisineItemData.getId());

                if (cuisineItemData.getName() != null) {

                    itemDataBuilder.setName(ByteString.copyFromUtf8(cuisineItemData.getName()));
                }

                filterDataBuilder.addCuisineList(itemDataBuilder);
            }
        }

        stateDataBuilder.setFilterData(filterDataBuilder.build());

        // Null and empty text both leave the error field unset.
        String errorDescription = mRestaurantSharingData.sharingGetErrorDescription();

        if (errorDescription != null && !errorDescription.isEmpty()) {
            stateDataBuilder.setErrorDescription(errorDescription);
        }

        return stateDataBuilder.build();
    }

    /**
     * Copies the page's count, start, end and selected ids plus the selector's region; a pageId
     * with no page data fails on the direct field reads.
     */
    private JeeOPlusServiceRestaurant.UIStateData buildUIState(int pageId) {

        RestaurantSelectorData restaurantSelectorData = mRestaurantSharingData.sharingGetSelectorData();
        ServiceRestaurantContainerFragment.RestaurantPageData pageData = mRestaurantSharingData.sharingGetPageData(pageId);

        JeeOPlusServiceRestaurant.UIStateData.Builder uiStateBuilder = JeeOPlusServiceRestaurant.UIStateData.newBuilder();

        uiStateBuilder.setRegion(restaurantSelectorData.getRegion());

        uiStateBuilder.setPageId(pageId);
        uiStateBuilder.setCount(pageData.mQueryDataBound.mCount);
        uiStateBuilder.setStartId(pageData.mQueryDataBound.mStartId);
        uiStateBuilder.setEndId(pageData.mQueryDataBound.mEndId);
        uiStateBuilder.setSelectedId(pageData.mSelectedId);

        return uiStateBuilder.build();
    }

    /**
     * Same as the single-argument form plus the details selection. Visibility is sent as an int:
     * true becomes 1 and false becomes 0.
     */
    private JeeOPlusServiceRestaurant.UIStateData buildUIState(int pageId, int detailsId, boolean visibility) {

        RestaurantSelectorData restaurantSelectorData = mRestaurantSharingData.sharingGetSelectorData();
        ServiceRestaurantContainerFragment.RestaurantPageData pageData = mRestaurantSharingData.sharingGetPageData(pageId);

        JeeOPlusServiceRestaurant.UIStateData.Builder uiStateBuilder = JeeOPlusServiceRestaurant.UIStateData.newBuilder();

        uiStateBuilder.setRegion(restaurantSelectorData.getRegion());

        uiStateBuilder.setPageId(pageId);
        uiStateBuilder.setCount(pageData.mQueryDataBound.mCount);
        uiStateBuilder.setStartId(pageData.mQueryDataBound.mStartId);
        uiStateBuilder.setEndId(pageData.mQueryDataBound.mEndId);
        uiStateBuilder.setSelectedId(pageData.mSelectedId);
        uiStateBuilder.setDetailsSelectedId(detailsId);
        uiStateBuilder.setDetailsVisibility(visibility ? 1 : 0);

        return uiStateBuilder.build();
    }
}
