/*
 * Static helpers for the hotel booking screens. They build price, guest, night and room-count
 * labels from a HotelBookingSelectorData or a hotel item, sort string keys, show a snackbar with a
 * name filled in, and detach the city-list callback from the registered IQ provider. Each label
 * goes through setText, which sets the view to wrap its new content after each text change.
 */
package quarivik.jeeoplus.services.hotelbooking;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.hotelbooking.data.HotelBookingHotelItemData;
import quarivik.jeeoplus.services.hotelbooking.iq.IQHotelCityListProvider;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.provider.ProviderManager;

public abstract class HotelBookingHelper {
    /**
     * Looks up the provider that Smack's ProviderManager holds for the query element and the hotel
     * city list namespace; if none is registered the lookup gives null and the overload below does
     * nothing.
     */
    public static void resetHotelCityListCallback() {
        IQHotelCityListProvider dataProvider = (IQHotelCityListProvider) ProviderManager.getInstance().getIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_HOTELCITYLIST);
        resetHotelCityListCallback(dataProvider);
    }

    /**
     * Drops the provider's reference to its city list callback; a null provider is ignored.
     */
    public static void resetHotelCityListCallback(IQHotelCityListProvider dataProvider) {
        if (dataProvider != null) dataProvider.setHotelCityListCallback(null);
    }

    public static void showSubscriberMessage(Activity activity, String displayName) {
        // String.replace swaps every "#" in the resource for the display name, not just the first.
        String message = activity.getString(R.string.sharing_inprocess_message).replace("#", displayName);
        JeeOPlusHelper.showSnackbar(activity, R.id.service_detail_layout_id, message);
    }

    public static void setText(TextView viewCtl, String text) {
        viewCtl.setText(text);
        // Resetting to wrap content after the text change lets the view fit the new text,
        // including after CoreHelper.resetSize in setAvailableRoomsLabel.
        CoreHelper.setSize(viewCtl, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static String getPriceLabel(double priceValue, HotelBookingSelectorData selectorData) {
        String currencyCode = selectorData.getCurrencyCode();
        // The cast truncates toward zero, so the equality test holds only when there is no
        // fractional part: 120.0 gives symbol + " 120", and 99.5 gives symbol + " 99.50".
        int intprice = (int) priceValue;
        String price = JeeOPlusHelper.getCurrencySymbol(currencyCode) + " ";

        if (priceValue == intprice) price += Integer.toString(intprice);
        else {
            try {
                // String.format uses the default locale, so the decimal separator may be a comma;
                // on any formatting exception the truncated integer is used, e.g. 99 for 99.5.
                price += String.format("%.2f", priceValue);
            } catch (Exception e) {
                CoreApplication.trackException(e);
                price += Integer.toString(intprice);
            }
        }

        return price;
    }

    public static void setPriceDescriptionLabel(Context context, TextView textCtl, HotelBookingSelectorData selectorData) {
        int numNights = selectorData.getDaysDiff();
        // Guests are adults plus the number of child ages. For example, 2 adults, one child and a
        // 3-night stay give "<prices for> 3 <guests> 3 <nights>"; singular labels are picked only
        // for a count of exactly 1.
        int totalGuests = (selectorData.getAdults() + selectorData.getChildren().size());

        String text = context.getString(R.string.label_prices_for) + " " +
                totalGuests + " " + context.getString((totalGuests == 1) ? R.string.label_guest : R.string.label_guests) + " " +
                (numNights) + " " + context.getString((numNights == 1) ? R.string.label_night : R.string.label_nights);

        setText(textCtl, text);
    }

    public static void setAvailableRoomsLabel(Context context, TextView textCtl, int themeStartColor, HotelBookingHotelItemData hotelItemData) {
        // Only a positive room count shows the label; zero or a negative count resets the view's
        // size instead.
        if (hotelItemData.getAvailableRooms() > 0) {
            String availableRooms = context.getString(R.string.rooms_available) + " " + Integer.toString(hotelItemData.getAvailableRooms());
            HotelBookingHelper.setText(textCtl, availableRooms);
            // A theme color of 0 skips the rounded background.
            if (themeStartColor != 0)
                CoreHelper.setRoundedCornerControl(textCtl, themeStartColor, R.dimen.service_common_action_corner_radius);
        } else CoreHelper.resetSize(textCtl);
    }

    public static void setNightsLabel(Context context, TextView textCtl, HotelBookingSelectorData selectorData) {
        int numNights = selectorData.getDaysDiff();
        String nightsLabel = Integer.toString(numNights) + " " + context.getString((numNights == 1) ? R.string.label_capitalnight : R.string.label_capitalnights);
        HotelBookingHelper.setText(textCtl, nightsLabel);
    }

    /**
     * Copies the set and sorts it with String.compareTo, which is case-sensitive: {"b", "a", "B"}
     * becomes ["B", "a", "b"]. An empty set gives an empty list.
     */
    public static ArrayList<String> getSortedList(Set<String> keySet) {
        ArrayList<String> sortedList = new ArrayList<>();
        for (String key : keySet) {
            sortedList.add(key);
        }

        Collections.sort(sortedList, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });

        return sortedList;
    }

    public static int getActionControlBackgroundColor() {
        // Reads the color through the application singleton, so no Context has to be passed in.
        return JeeOPlusApplication.getInstance().getResources().getColor(R.color.service_common_action_background_color);
    }
}
