/*
 * Drives the restaurants feature end to end under Robolectric, with a shadowed geocoder so each
 * test sets the phone's place through Location.at or turns location off. Each test logs in through
 * start(), opens the restaurants home page through openRestaurants, then follows each screen it
 * taps into with Wait.follow and checks what that screen shows. names() reduces a list page to the
 * first text of each row, so ordering, sorting and filtering are asserted as plain lists of
 * restaurant names. One test moves the phone after login and expects the home page to use the new
 * place. Another picks a place by search with location off and expects that place to be used on
 * the next opening.
 */
package quarivik.jeeoplus.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.core.WebViewActivity;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.services.restaurant.RestaurantDetailActivity;
import quarivik.jeeoplus.services.restaurant.RestaurantListActivity;
import quarivik.jeeoplus.services.restaurant.ServiceRestaurantActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Lists;
import quarivik.jeeoplus.testsupport.Location;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;

/** Restaurants (the services tab's Restaurants tile): the home page for a place, its lists and a restaurant's page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Location.Geocoder.class)
public class RestaurantsTest {

    /**
     * Opens the services tab, taps the Restaurants tile and waits until the "please wait" status
     * text is gone, so callers get the loaded home page and not its loading state.
     */
    private static ServiceRestaurantActivity openRestaurants(MainScreenActivity main) {
        main.findViewById(R.id.more_layout_id).performClick();
        Ui.tap(main, "Restaurants");
        ServiceRestaurantActivity home = Wait.follow(main, ServiceRestaurantActivity.class);
        Wait.until("the restaurant home page loaded", () -> !Screen.shows(home, home.getString(R.string.status_please_wait)));
        return home;
    }

    /**
     * Logs in a new account and dismisses the walk-through, so it does not cover the main screen
     * for the taps that follow.
     */
    private static MainScreenActivity start() {
        MainScreenActivity main = App.startFirstLogin(TestAccount.create("Asha"));
        Ui.skipWalkThrough();
        return main;
    }

    /** The names of the restaurants a list page shows, in order. */
    private static List<String> names(RestaurantListActivity list) {
        // Returns null until the list exists, is visible and has at least one row, so
        // Wait.forValue keeps polling; a list that stays empty or hidden is not read at all.
        RecyclerView rows = Wait.forValue("the restaurant list", () -> {
            RecyclerView r = list.findViewById(R.id.service_restaurant_recyclerview_id);
            return r != null && r.getVisibility() == View.VISIBLE && r.getAdapter().getItemCount() > 0 ? r : null;
        });
        List<String> names = new ArrayList<>();
        for (List<String> row : Lists.rows(rows)) {
            // Only the first text of each row is kept; the tests treat it as the restaurant's
            // name.
            names.add(row.get(0));
        }
        return names;
    }

    @Test
    public void nearbyPlaceItsCollectionSortedFilteredAndARestaurantsPage() {
        Location.at(12.9716, 77.5946, "Bengaluru", "Shivajinagar", "MG Road");
        MainScreenActivity main = start();
        // A first fix at the Bengaluru coordinates must exist, so the next Location.at call is a
        // change of place and not the first location.
        Wait.until("the phone's place known", () -> JeeOPlusLocationManager.getInstance().getLastLocation() != null);
        // the phone moves to Banjara Hills
        Location.at(17.4156, 78.4347, "Hyderabad", "Banjara Hills", "Road No. 1");
        // Opened only after the move, so the toolbar title is expected to show the new locality
        // and city, "Banjara Hills, Hyderabad".
        ServiceRestaurantActivity home = openRestaurants(main);
        List<String> shown = Screen.texts(home);
        assertEquals("Banjara Hills, Hyderabad", ((android.widget.TextView) home.findViewById(R.id.common_toolbar_title_id)).getText().toString());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Trending this week", "4 places", "Best biryani", "2 places",
                "Delivery", "Casual Dining", "Paradise Biryani House", "Falaknuma Dine")));

        // Each collection tile on the home page opens a list page holding that collection's
        // restaurants in their own order.
        Ui.tap(home, "Trending this week");
        RestaurantListActivity list = Wait.follow(home, RestaurantListActivity.class);
        assertEquals(Arrays.asList("Falaknuma Dine", "Deccan Brew Co.", "Paradise Biryani House", "Kebab Courtyard"), names(list));

        list.findViewById(R.id.service_sort_id).performClick();
        Ui.tap(Ui.dialog(), list.getString(R.string.service_restaurant_sort_price_ascending));
        // The list re-sorts after the dialog closes, so the test waits for the cheapest place to
        // reach the top before comparing the whole order.
        Wait.until("sorted by price", () -> names(list).get(0).equals("Paradise Biryani House"));
        assertEquals(Arrays.asList("Paradise Biryani House", "Kebab Courtyard", "Deccan Brew Co.", "Falaknuma Dine"), names(list));

        // filter the collection to Mughlai and North Indian cuisine
        list.findViewById(R.id.service_filter_id).performClick();
        ExpandableListView filters = Ui.dialog().findViewById(R.id.listview_id);
        // Group index 2 of the filter list is where the test expects the cuisines; it is expanded
        // so the "North Indian" row is laid out and can be found.
        filters.expandGroup(2);
        Ui.settle();
        View cuisine = Ui.find(filters, "North Indian");
        // Climbs from the label to its nearest ancestor that has a click listener, because the
        // label's own view may not handle taps; the loop expects such an ancestor to exist.
        while (!cuisine.hasOnClickListeners()) {
            cuisine = (View) cuisine.getParent();
        }
        cuisine.performClick();
        Ui.settle();
        Ui.dialog().findViewById(R.id.service_common_filter_action_id).performClick();
        // Applying the filter refreshes the list asynchronously, so the test waits for the two
        // matching rows before checking their order.
        Wait.until("filtered", () -> names(list).size() == 2);
        assertEquals(Arrays.asList("Paradise Biryani House", "Kebab Courtyard"), names(list));

        Ui.tap(list, "Paradise Biryani House");
        RestaurantDetailActivity detail = Wait.follow(list, RestaurantDetailActivity.class);
        Wait.until("reviews shown", () -> Screen.shows(detail, "Generous portions and quick service. Will come back."));
        // Either the full cuisine line or "Biryani" alone is accepted as the cuisine text.
        assertTrue(Screen.shows(detail, "Biryani, Mughlai, North Indian") || Screen.shows(detail, "Biryani"));
        // "1/1" is the image counter: the first of one image.
        assertEquals("1/1", ((android.widget.TextView) detail.findViewById(R.id.categoryimagecount_id)).getText().toString());
        // the address and distance have the block's width, not a strip beside the map
        assertEquals(detail.findViewById(R.id.service_detail_addresslayout_id).getWidth(), ((View) detail.findViewById(R.id.category_distance_id).getParent()).getWidth());
        assertEquals("0.7 km away", ((android.widget.TextView) detail.findViewById(R.id.category_distance_id)).getText().toString());

        detail.findViewById(R.id.category_phonenumber_id).performClick();
        // The second number is expected with a leading space, exactly as the dialog shows it.
        assertTrue(Screen.texts(Ui.dialog().getWindow().getDecorView()).containsAll(Arrays.asList("040 2335 1001", " +91 98480 11001")));
        Ui.tap(Ui.dialog(), "040 2335 1001");
        App.acceptPermissions(detail);
        Intent call = Wait.nextStarted(detail);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The spaces of the chosen number are percent-encoded in the tel: URI, so "040 2335 1001"
        // becomes "040%202335%201001".
        assertEquals("tel:040%202335%201001", call.getDataString());

        // The menu button opens the in-app WebViewActivity and passes the restaurant's menu
        // address in the "shoppingurl" extra.
        detail.findViewById(R.id.service_restaurantdetail_cuisinemenu_id).performClick();
        Intent menu = Wait.nextStarted(detail);
        assertEquals(WebViewActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("https://www.zomato.com/hyderabad/paradise-biryani-house/menu", menu.getStringExtra("shoppingurl"));
    }

    @Test
    public void aCategoryWithASinglePlaceListsIt() {
        Location.at(17.4156, 78.4347, "Hyderabad", "Banjara Hills", "Road No. 1");
        MainScreenActivity main = start();
        Wait.until("the phone's place known", () -> JeeOPlusLocationManager.getInstance().getLastLocation() != null);
        ServiceRestaurantActivity home = openRestaurants(main);
        // This collection holds a single place; names() still reads it, since it needs only one
        // row.
        Ui.tap(home, "Catching-up");
        RestaurantListActivity list = Wait.follow(home, RestaurantListActivity.class);
        assertEquals(Arrays.asList("Irani Chai Point"), names(list));
    }

    @Test
    public void placeSearchWithoutLocationAndThePlaceIsKept() {
        Location.off();
        MainScreenActivity main = start();
        ServiceRestaurantActivity home = openRestaurants(main);
        // With no location the home page shows the no-results prompt that asks the user to pick a
        // place.
        assertTrue(Screen.shows(home, home.getString(R.string.error_no_results_select_place)));

        // Tapping the toolbar title opens the place search dialog; it asks for the location
        // permission first, which the test grants.
        home.findViewById(R.id.common_toolbar_title_id).performClick();
        App.acceptPermissions(home);
        EditText place = Ui.dialog().findViewById(R.id.service_restaurant_destination_id);
        place.setText("Atlantis");
        // An unknown place gets a second to produce suggestions, and the list of suggestions must
        // stay empty.
        Wait.idle(1000);
        assertTrue(Lists.rows((RecyclerView) Ui.dialog().findViewById(R.id.listview_id)).isEmpty());
        place.setText("Indiranagar");
        Ui.tap(Ui.dialog(), "Indiranagar, Bengaluru");
        Wait.until("Bengaluru's restaurants", () -> Screen.shows(home, "Great breakfasts"));
        assertTrue(Screen.texts(home).containsAll(Arrays.asList("Rooftop dining", "Copper Kettle Brewhouse", "Sunrise Bakery")));

        // the chosen place is where the restaurants open next time
        home.onBackPressed();
        ServiceRestaurantActivity again = openRestaurants(main);
        assertEquals("Indiranagar, Bengaluru", ((android.widget.TextView) again.findViewById(R.id.common_toolbar_title_id)).getText().toString());
    }
}
