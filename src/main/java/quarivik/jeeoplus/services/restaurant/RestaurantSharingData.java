/*
 * Declares what a restaurant screen exposes while sharing: the current page id, per-page data and
 * selector data, and the error text. It also declares hooks for applying received state, UI state
 * and mode changes, and a call that marks the data message as handled.
 */
package quarivik.jeeoplus.services.restaurant;

import java.util.Map;

public interface RestaurantSharingData {
    int sharingGetCurrentPageId();
    Map<Integer, ServiceRestaurantContainerFragment.RestaurantPageData> sharingGetPageData();
    ServiceRestaurantContainerFragment.RestaurantPageData sharingGetPageData(int pageId);

    void sharingHandleModeChanges();
    RestaurantSelectorData sharingGetSelectorData();
    void sharingSetUIState(JeeOPlusServiceRestaurant.UIStateData uiState);
    void sharingSetCurrentState(JeeOPlusServiceRestaurant.StateData state);
    void setSharingDataDone(); /* To indicate that the data message has been handled */
    String sharingGetErrorDescription();
}
