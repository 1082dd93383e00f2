/*
 * Checks the main screen's services tab: which tiles it shows for the default and for a second
 * service region, and where each tile leads. openServicesTab logs in a new account and switches to
 * the tab, and tiles() flattens every text of every grid row into one list, so tile order is
 * asserted as a list of titles. chooseSecondRegion changes the region in the service settings and
 * then hands the settings screen's result to the main screen by hand, which is the step that makes
 * the tab rebuild its tiles. The cab tile is checked both with a known location and with location
 * off.
 */
package quarivik.jeeoplus.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.contacts.AddFriendsActivity;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.pubsubstory.PubSubStoryListActivity;
import quarivik.jeeoplus.rewards.RewardsActivity;
import quarivik.jeeoplus.services.restaurant.ServiceRestaurantActivity;
import quarivik.jeeoplus.services.shopping.ServiceShoppingActivity;
import quarivik.jeeoplus.services.taxi.olacabs.OlaCabsActivity;
import quarivik.jeeoplus.settings.SettingsActivity;
import quarivik.jeeoplus.settings.SettingsServiceActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Lists;
import quarivik.jeeoplus.testsupport.Location;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;

/** The main screen's services tab: the tiles of the user's region, each opening its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Location.Geocoder.class)
public class ServicesTabTest {

    private static MainScreenActivity openServicesTab() {
        MainScreenActivity main = App.startFirstLogin(TestAccount.create("Asha"));
        Ui.skipWalkThrough();
        // The more_layout_id view switches the main screen to the services tab; settling lets the
        // tile grid fill before it is read.
        main.findViewById(R.id.more_layout_id).performClick();
        Ui.settle();
        return main;
    }

    private static List<String> tiles(MainScreenActivity main) {
        RecyclerView grid = main.findViewById(R.id.service_recyclerview_id);
        List<String> titles = new java.util.ArrayList<>();
        // Every text of each row is added, so a tile showing two texts would give two entries; the
        // expected lists assume one title per tile.
        for (List<String> row : Lists.rows(grid)) {
            titles.addAll(row);
        }
        return titles;
    }

    @Test
    public void tilesOfTheRegionOpenTheirScreens() throws Exception {
        MainScreenActivity main = openServicesTab();
        assertEquals(Arrays.asList("Add friends", "Stories", "Shopping", "Restaurants", "Taxi", "Connect points", "JeeOPlus Team"), tiles(main));

        // Each pair is a tile title and the activity it must start; the check reads the next
        // started intent's component class and uses the title as the assertion message.
        Object[][] screens = {{"Add friends", AddFriendsActivity.class}, {"Stories", PubSubStoryListActivity.class},
                {"Shopping", ServiceShoppingActivity.class}, {"Restaurants", ServiceRestaurantActivity.class},
                {"Connect points", RewardsActivity.class}};
        for (Object[] screen : screens) {
            Ui.tap(main, (String) screen[0]);
            Intent started = Wait.nextStarted(main);
            assertEquals((String) screen[0], ((Class<?>) screen[1]).getName(), started.getComponent().getClassName());
        }
        Ui.tap(main, "JeeOPlus Team");
        ChatActivity team = Wait.follow(main, ChatActivity.class);
        // The team tile opens a chat whose "to" extra is the team account's address.
        assertEquals("team.account@chat.example", team.getIntent().getStringExtra("to"));

        // the cab tile asks for the location permission, then opens Ola's booking page at the phone's place
        Location.at(17.4156, 78.4347, "Hyderabad", "Banjara Hills", "Road No. 1");
        Ui.tap(main, "Taxi");
        App.acceptPermissions(main);
        OlaCabsActivity ola = Wait.follow(main, OlaCabsActivity.class);
        String url = shadowOf((WebView) ola.findViewById(R.id.service_taxi_ola_webview_id)).getLastLoadedUrl();
        // The coordinates set just above appear unchanged as the lat and lng query values of the
        // booking page's address.
        assertEquals("https://book.olacabs.com/?lat=17.4156&lng=78.4347&utm_source=local-olacabs-api-key&landing_page=bk&bk_act=rn&dsw=yes", url);
        // Back on it ends its own process, so the services tab shows again
        assertNotEquals(ola.getPackageManager().getActivityInfo(main.getComponentName(), 0).processName,
                ola.getPackageManager().getActivityInfo(ola.getComponentName(), 0).processName);

        // with location off, the phone's location settings are offered instead
        Location.off();
        Ui.tap(main, "Taxi");
        // With location off the tile opens a dialog titled with the location settings helper title
        // instead of the booking page.
        assertTrue(Screen.texts(Ui.dialog().getWindow().getDecorView()).contains(main.getString(R.string.helper_location_settings_title)));
        Ui.tap(Ui.dialog(), main.getString(R.string.ok));
        // Confirming the dialog starts the system's location source settings screen.
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, Wait.nextStarted(main).getAction());
    }

    @Test
    public void anotherServiceRegionChangesTheTiles() {
        MainScreenActivity main = openServicesTab();
        chooseSecondRegion(main, false);
        // The second region keeps only four of the seven tiles, in the same relative order.
        assertEquals(Arrays.asList("Add friends", "Restaurants", "Taxi", "JeeOPlus Team"), tiles(main));
    }

    @Test
    public void theLocationRowTappedAfterARegionChangeKeepsTheNewTiles() {
        MainScreenActivity main = openServicesTab();
        // Tapping the location row after changing the region must not bring back the first
        // region's tiles.
        chooseSecondRegion(main, true);
        assertEquals(Arrays.asList("Add friends", "Restaurants", "Taxi", "JeeOPlus Team"), tiles(main));
    }

    /** Chooses the second region in the service settings (then taps the location row if asked) and goes back. */
    private static void chooseSecondRegion(MainScreenActivity main, boolean thenLocationRow) {
        // Settings is reached through the overflow menu, then the service settings row.
        SettingsActivity settings = Ui.openFromMenu(main, main.getString(R.string.action_settings), SettingsActivity.class);
        Ui.tap(settings, settings.getString(R.string.settings_service));
        SettingsServiceActivity service = Wait.follow(settings, SettingsServiceActivity.class);
        ((Spinner) service.findViewById(R.id.region_id)).setSelection(1);
        Ui.settle();
        if (thenLocationRow) {
            service.findViewById(R.id.location_layout_id).performClick();
        }
        // Both screens are finished directly; their result is then handed to the main screen by
        // hand with receiveResult, using the settings screen's intent, RESULT_OK and no data.
        service.finish();
        settings.finish();
        // back on the main screen, the settings screen's result refreshes the tabs
        shadowOf(main).receiveResult(settings.getIntent(), Activity.RESULT_OK, null);
        Ui.settle();
    }
}
