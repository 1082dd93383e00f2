/*
 * Connects the shopping container fragment to publish/subscribe sharing. It builds the node name
 * from the two chat addresses and turns incoming state bytes into protobuf messages for the
 * fragment. In the other direction, it builds the same messages from the fragment's page data and
 * publishes them encrypted. Current state goes out under the current-state item and UI selections
 * under the action-state item. Each publishing method calls setSharingDataDone on the fragment
 * before deciding whether anything is published.
 */
package quarivik.jeeoplus.services.shopping;

import java.util.Map;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.pubsub.JeeOPlusPubSub;
import quarivik.jeeoplus.services.shopping.data.ServiceShoppingGridData;

import org.jivesoftware.smack.util.StringUtils;

public class ServiceShoppingPubSub extends JeeOPlusPubSub {
    private ServiceShoppingContainerFragment mServiceFragment;

    /**
     * A group address wins, and from is checked before to. Two personal addresses give both local
     * parts. For example, from "u1@h" and to "u2@h" give "shopping_u1:u2", while a group from
     * always gives "shopping_" plus the group's local part.
     */
    public static String getNodeName(String from, String to) {

        String nodename = "shopping_";

        if (JeeOPlusConnection.isGroupJID(from)) {
            nodename += StringUtils.parseName(from);
        } else if (JeeOPlusConnection.isGroupJID(to)) {
            nodename += StringUtils.parseName(to);
        } else {
            nodename += StringUtils.parseName(from) + ":" + StringUtils.parseName(to);
        }
        return nodename;
    }

    public ServiceShoppingPubSub(ServiceShoppingContainerFragment service) {
        // The pubsub manager is initialised before the fragment reference is stored.
        super.initPubSubManager();
        mServiceFragment = service;
    }

    @Override
    protected void handleSharingModeChanges() {
        mServiceFragment.handleSharingModeChanges();
    }

    /**
     * Welcome and headline messages are accepted and ignored.
     */
    @Override
    protected void handleWelcomeMessage(final byte[] dataBytes) {
    }

    @Override
    protected void handleHeadlineMessage(final byte[] dataBytes) {
    }

    /**
     * The bytes are parsed as StateData and handed to the fragment. A parse failure is reported
     * and the update is dropped.
     */
    @Override
    protected void handleCurrentState(byte[] dataBytes) {
        try {
            JeeOPlusServiceShopping.StateData stateData = JeeOPlusServiceShopping.StateData.parseFrom(dataBytes);
            mServiceFragment.pubsubSetCurrentState(stateData);

        } catch(Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * The same pattern applies to UI state. A malformed payload is reported and never reaches the
     * fragment.
     */
    @Override
    protected void handleUIState(byte[] dataBytes) {
        try {
            JeeOPlusServiceShopping.UIStateData uiStateData = JeeOPlusServiceShopping.UIStateData.parseFrom(dataBytes);
            mServiceFragment.pubsubSetUIState(uiStateData);

        } catch(Exception e) {
            CoreApplication.trackException(e);
        }
    }

    @Override
    public void setPublisherMode() {
        // A metric is logged before switching mode, and setSubscriberMode below does the same with
        // its own code.
        CoreHelper.logMetrics(61, 0);
        super.setPublisherMode();
    }

    @Override
    public void setSubscriberMode() {
        CoreHelper.logMetrics(62, 0);
        super.setSubscriberMode();
    }

    /**
     * Returns the state encoded but not encrypted. It gives null when buildCurrentState rejects
     * the current page id.
     */
    public String getCurrentState() {
        String data = null;
        JeeOPlusServiceShopping.StateData stateData = buildCurrentState();
        if (stateData != null) {
            data = CoreHelper.encodeProtoData(stateData);
        }
        return data;
    }

    public String getEncryptedCurrentState() {
        String data = null;
        JeeOPlusServiceShopping.StateData stateData = buildCurrentState();
        if (stateData != null) {
            data = CoreHelper.encryptProtoData(stateData);
        }
        return data;
    }

    /**
     * setSharingDataDone is called even when no state could be built. Only a non-null payload is
     * published, with the item id used both as id and as the final argument.
     */
    public void setCurrentState() {
        final String data = getEncryptedCurrentState();
        mServiceFragment.setSharingDataDone();
        if (data != null) {
            final String itemId = JeeOPlusPubSub.CURRENTSTATE_ID;
            final String itemTag = JeeOPlusPubSub.NAMESPACE_PUBSUB_CURRENTSTATE;
            super.publish(itemId, itemTag, itemId, data);
        }
    }

    /**
     * Carries only the selection for the page. The product-details index and visibility are left
     * out of this message.
     */
    public void setUISelectedIndex(int optionId, int position) {
        final String data = CoreHelper.encryptProtoData(buildUIState(optionId, position));
        mServiceFragment.setSharingDataDone();
        if (data != null) {
            final String itemId = JeeOPlusPubSub.ACTIONSTATE_ID;
            final String itemTag = JeeOPlusPubSub.NAMESPACE_PUBSUB_ACTIONSTATE;
            super.publish(itemId, itemTag, itemId, data);
        }
    }

    /**
     * Plain and encrypted variants of the product-details UI state, for callers that send it
     * themselves instead of publishing.
     */
    public String getUIProductDetailsIndexData(int optionId, int position, int index, boolean visible) {
        return CoreHelper.encodeProtoData(buildUIState(optionId, position, index, visible));
    }

    public String getEncryptedUIProductDetailsIndexData(int optionId, int position, int index, boolean visible) {
        return CoreHelper.encryptProtoData(buildUIState(optionId, position, index, visible));
    }

    public void setUIProductDetailsIndex(int optionId, int position, int index, boolean visible) {
        final String data = getEncryptedUIProductDetailsIndexData(optionId, position, index, visible);
        mServiceFragment.setSharingDataDone();
        if (data != null) {
            final String itemId = JeeOPlusPubSub.ACTIONSTATE_ID;
            final String itemTag = JeeOPlusPubSub.NAMESPACE_PUBSUB_ACTIONSTATE;
            super.publish(itemId, itemTag, itemId, data);
        }
    }

    public static JeeOPlusServiceShopping.StateData buildCurrentState(final int region,
                                                                      final int dataId,
                                                                      final int currentPageId,
                                                                      final Map<Integer, ServiceShoppingContainerFragment.PageData> pageData) {
        JeeOPlusServiceShopping.StateData data = null;

        // State is built only when the current page id is no greater than the number of pages. For
        // example, with 3 pages, id 3 builds state while id 4 returns null.
        if (currentPageId <= pageData.size()) {
            JeeOPlusServiceShopping.StateData.Builder stateBuilder = JeeOPlusServiceShopping.StateData.newBuilder();
            stateBuilder.setRegion(region);
            stateBuilder.setOptionId(dataId);
            stateBuilder.setCurrentPageId(currentPageId);

            // One PageData entry is added per map key, in the map's iteration order. Each entry
            // copies the page's bound, selection, queries and current selection id.
            for(Integer pid : pageData.keySet()) {
                JeeOPlusServiceShopping.StateData.PageData.Builder pageDataBuilder = JeeOPlusServiceShopping.StateData.PageData.newBuilder();
                ServiceShoppingContainerFragment.PageData _pageData = pageData.get(pid);
                pageDataBuilder.setPageId(pid);
                pageDataBuilder.setDataId(_pageData.mDataId);
                pageDataBuilder.setDataType(_pageData.mDataBound.mDataType);
                pageDataBuilder.setCount(_pageData.mDataBound.mCount);
                pageDataBuilder.setStartId(_pageData.mDataBound.mStartId);
                pageDataBuilder.setEndId(_pageData.mDataBound.mEndId);
                pageDataBuilder.setSelectedIndex(_pageData.mSelectionIndex);
                pageDataBuilder.setDataQuery(_pageData.mDataQuery);
                pageDataBuilder.setOriginalDataQuery(_pageData.mOriginalDataQuery);
                pageDataBuilder.setCurrentSelectionDataId(_pageData.mCurrentSelectionDataId);
                if (_pageData.hasErrorDescription()) {
                    pageDataBuilder.setErrorDescription(_pageData.mErrorDescription);
                }
                // Advertisement pages take their fields from the first item only. Each optional
                // field is set only when present and non-empty.
                if (_pageData.isAdvertisement()) {
                    JeeOPlusServiceShopping.ShoppingAdvertisementData.Builder advertisementDataBuilder = JeeOPlusServiceShopping.ShoppingAdvertisementData.newBuilder();
                    ServiceShoppingGridData itemData = _pageData.mItemsData.get(0);
                    if (itemData.hasImageUrl()) {
                        advertisementDataBuilder.setImageUrl(itemData.getImageUrl());
                    }
                    String adUrl = itemData.getProductUrl();
                    if (adUrl != null && !adUrl.isEmpty()) {
                        advertisementDataBuilder.setUrl(adUrl);
                    }
                    String adDesc = itemData.getAdvProductDescription();
                    if (adDesc != null && !adDesc.isEmpty()) {
                        advertisementDataBuilder.setProductDescription(adDesc);
                    }
                    String adOffer = itemData.getOffer();
                    if (adOffer != null && !adOffer.isEmpty()) {
                        advertisementDataBuilder.setOffer(adOffer);
                    }
                    pageDataBuilder.setAdvertisementData(advertisementDataBuilder.build());
                }
                stateBuilder.addPageData(pageDataBuilder.build());
            }
            data = stateBuilder.build();
        }

        return data;
    }

    /**
     * Copies the page's bound and selection into a UIStateData. Any exception while building,
     * including a null pageData, is reported and turns into a null result.
     */
    public static JeeOPlusServiceShopping.UIStateData buildUIState(int optionId,
                                                                                  int pageId,
                                                                                  ServiceShoppingContainerFragment.PageData pageData,
                                                                                  final int region) {
        JeeOPlusServiceShopping.UIStateData data = null;

        try {
            data = JeeOPlusServiceShopping.UIStateData.newBuilder()
                    .setRegion(region)
                    .setOptionId(optionId)
                    .setPageId(pageId)
                    .setDataType(pageData.mDataBound.mDataType)
                    .setCount(pageData.mDataBound.mCount)
                    .setStartId(pageData.mDataBound.mStartId)
                    .setEndId(pageData.mDataBound.mEndId)
                    .setSelectedIndex(pageData.mSelectionIndex)
                    .build();

        } catch(Exception e) {
            data = null;
            CoreApplication.trackException(e);
        }

        return data;
    }

    /**
     * Same as above, but it also carries the product-details index and its visibility, encoded as
     * 1 for visible and 0 for hidden.
     */
    public static JeeOPlusServiceShopping.UIStateData buildUIState(int optionId,
                                                                                    final int pageId,
                                                                                    final int detailsIndex,
                                                                                    final boolean detailsVisibility,
                                                                                    ServiceShoppingContainerFragment.PageData pageData,
                                                                                    final int region) {
        JeeOPlusServiceShopping.UIStateData data = null;

        try {
            data = JeeOPlusServiceShopping.UIStateData.newBuilder()
                    .setRegion(region)
                    .setOptionId(optionId)
                    .setPageId(pageId)
                    .setDataType(pageData.mDataBound.mDataType)
                    .setCount(pageData.mDataBound.mCount)
                    .setStartId(pageData.mDataBound.mStartId)
                    .setEndId(pageData.mDataBound.mEndId)
                    .setSelectedIndex(pageData.mSelectionIndex)
                    .setProductDetailsSelectedIndex(detailsIndex)
                    .setProductDetailsVisibility(detailsVisibility ? 1 : 0)
                    .build();

        } catch(Exception e) {
            data = null;
            CoreApplication.trackException(e);
        }

        return data;
    }

    /**
     * Instance helpers that fetch region, page id and page data from the fragment at call time, so
     * each message reflects the fragment's current values.
     */
    private JeeOPlusServiceShopping.StateData buildCurrentState() {
        return buildCurrentState(mServiceFragment.getRegion(), mServiceFragment.getDataId(),
                                 mServiceFragment.getCurrentPageId(), mServiceFragment.getPageData());
    }

    private JeeOPlusServiceShopping.UIStateData buildUIState(int optionId, int pageId) {
        return buildUIState(optionId, pageId, mServiceFragment.getPageDataItem(pageId),
                            mServiceFragment.getRegion());
    }

    private JeeOPlusServiceShopping.UIStateData buildUIState(int optionId,
                                                             final int pageId,
                                                             final int detailsIndex,
                                                             final boolean detailsVisibility) {
        return buildUIState(optionId, pageId, detailsIndex, detailsVisibility,
                            mServiceFragment.getPageDataItem(pageId),
                            mServiceFragment.getRegion());
    }

}
