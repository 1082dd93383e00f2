/*
 * Declares a single callback that receives an integer action code.
 */
package quarivik.jeeoplus.services.hotelbooking;

public interface ServiceHotelBookingAction {
    void setAction(int action);
}
