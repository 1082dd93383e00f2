/*
 * Collects the choices made while creating a booking: selected product, surge confirmation
 * details, request id, arrival estimate, map zoom and pickup address.
 */
package quarivik.jeeoplus.services.taxi.uber;

import quarivik.jeeoplus.core.JeeOPlusAddressData;

public class CreateBookingData {
    public String mProductId;
    public String mProductName;
    public String mSurgeConfirmationUrl;
    public String mSurgeConfirmationId;
    public String mSurgeFactor;
    public String mRequestId;
    public String mETAInMts;
    public int mZoomLevel;
    public JeeOPlusAddressData mAddress;
}
