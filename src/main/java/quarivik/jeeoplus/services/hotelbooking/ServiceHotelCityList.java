package quarivik.jeeoplus.services.hotelbooking;

/**
 * Receives a city list through setHotelPlaceList.
 */
public interface ServiceHotelCityList {
    void setHotelPlaceList(JeeOPlusHotelBooking.CityList cityList);

}
