/*
 * Holds one ride request's status as package-visible fields: vehicle, driver, vehicle and pickup
 * positions, arrival estimate and surge factor, with coordinates and rating kept as strings and
 * both pictures as Bitmaps.
 */
package quarivik.jeeoplus.services.taxi.uber;

import android.graphics.Bitmap;

/**
 * Booking status details
 */
public class BookingStatusData {
    String mRequestId;
    String mVehicleMake;
    String mVehicleModel;
    String mVehicleNumberPlate;
    Bitmap mVehicleImage;
    String mVehiclePictureUrl;
    String mStatus;
    Bitmap mDriverImage;
    String mDriverName;
    String mDriverRating;
    String mDriverPhoneNumber;
    String mDriverPictureUrl;
    String mVehicleLatitude;
    String mVehicleLongitude;
    String mVehicleBearing;
    String mPickupLatitude;
    String mPickupLongitude;
    String mETAInMts;
    String mSurgeFactor;
}
