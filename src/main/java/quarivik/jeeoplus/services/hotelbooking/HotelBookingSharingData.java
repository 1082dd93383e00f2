/*
 * Methods an implementer provides for sharing: read access to the selector data, to pages keyed by
 * integer id, and to the current page id and error text, plus setters for state and UI state and
 * two no-argument notification calls.
 */
package quarivik.jeeoplus.services.hotelbooking;

import java.util.Map;

import quarivik.jeeoplus.services.ServicePageData;

public interface HotelBookingSharingData {
    public HotelBookingSelectorData sharingGetSelectorData();

    public Map<Integer, ServicePageData> sharingGetPageData();

    public ServicePageData sharingGetPageData(int pageId);

    public int sharingGetCurrentPageId();

    public String sharingGetErrorDescription();

    public void sharingSetCurrentState(JeeOPlusServiceHotelBooking.StateData stateData);

    public void sharingSetUIState(JeeOPlusServiceHotelBooking.UIStateData uiStateData);

    public void sharingHandleModeChanges();

    public void setSharingDataDone();
}
