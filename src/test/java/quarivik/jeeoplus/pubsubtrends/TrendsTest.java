package quarivik.jeeoplus.pubsubtrends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.services.restaurant.RestaurantListActivity;
import quarivik.jeeoplus.services.restaurant.data.LocationItemData;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;

/** The trends node's items in the chat list and in the trends screen; a link and a restaurant list opened. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class TrendsTest {

    @Test
    public void trendsListedAndTheirLinkAndRestaurantListOpened() {
        MainScreenActivity main = App.startFirstLogin(TestAccount.create("Asha"));

        // the items for the user's region (91), in the chat list with their unread count
        RecyclerView chats = main.findViewById(R.id.listview_id);
        Wait.until("the trends in the chat list", () -> Screen.texts(chats).containsAll(Arrays.asList("JeeOPlus Trends", "3")));
        Screen.click(chats, "JeeOPlus Trends");
        JeeOPlusTeamActivity trends = Wait.follow(main, JeeOPlusTeamActivity.class);
        RecyclerView rows = trends.findViewById(R.id.recyclerView);
        Wait.until("the trends listed", () -> rows.getChildCount() == 3);
        // each card as wide as the list, though its row comes without layout params
        for (int i = 0; i < 3; i++) {
            assertEquals(rows.getWidth(), rows.getLayoutManager().getDecoratedMeasuredWidth(rows.getChildAt(i)));
        }
        List<String> shown = Screen.texts(trends);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Restaurants", "Biryani week: the city's favourite biryani places.",
                "Best biryani", "Hyderabad", "Shopping", "Electronics week in Shopping: up to 50% off phones and audio.")));
        assertFalse(shown.toString().contains("New York"));
        assertEquals(0, new JeeOPlusTeamDB().getUnreadMessagesCount());

        // the welcome text has nothing to open
        Screen.click(rows, "Welcome! Trends brings you the best of what's new around you: places to eat, offers and stories.");
        assertEquals(null, shadowOf(trends).getNextStartedActivity());

        // an item with a link opens it
        Screen.click(rows, "Electronics week in Shopping: up to 50% off phones and audio.");
        Intent link = shadowOf(trends).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://shopping.example/deals/electronics-week", link.getDataString());

        // a restaurant collection opens its restaurant list at its place
        Screen.click(rows, "Biryani week: the city's favourite biryani places.");
        Intent restaurants = shadowOf(trends).getNextStartedActivity();
        assertEquals(RestaurantListActivity.class.getName(), restaurants.getComponent().getClassName());
        assertEquals(2, restaurants.getIntExtra("collectionid", 0));
        assertEquals(1, restaurants.getIntExtra("region", 0));
        assertEquals("Best biryani", restaurants.getStringExtra("title"));
        assertEquals("Hyderabad", ((LocationItemData) restaurants.getSerializableExtra("location")).getTitle());
    }
}
