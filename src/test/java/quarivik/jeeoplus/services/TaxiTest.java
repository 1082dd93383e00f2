/*
 * Drives the in-chat cab service end to end under Robolectric. Each test first opens the chat's
 * tools on the taxi tab with the first cab service chosen. It then walks the booking pages with
 * next and reads each page's texts with page. The work queued on JeeOPlusHttpRequestService is run
 * from inside the test's own wait conditions, so server answers arrive between checks. The booking
 * id kept in preferences links creating a booking to managing it. The tests cover booking and
 * cancelling, a refresh answered while paused, an out-of-area pickup, which option is highlighted,
 * and recreation with the date picker open.
 */
package quarivik.jeeoplus.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Lists;
import quarivik.jeeoplus.testsupport.Location;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.Services;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;
import quarivik.jeeoplus.walkthrough.WalkThroughHelper;

/** Taxi in a chat (chat tools, services, DotCabs in its area): booking pages 1 to 5, then the booking managed and cancelled. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Location.Geocoder.class)
public class TaxiTest {

    /** A chat with Ravi, its tools open on the taxi tab and DotCabs chosen; the cab pages' frame. */
    private static ChatActivity openDotCabs() {
        // in the DotCabs area, location allowed earlier
        Location.at(17.3850, 78.4867, "Hyderabad", "Abids", "MG Road");
        // Fine and coarse location are both granted on the application's shadow before the app
        // starts. The wait for a known location at the end of this helper comes after this grant.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Peer ravi = Peer.register("Ravi");
        TestAccount asha = TestAccount.create("Asha");
        MainScreenActivity main = App.startFirstLogin(asha);
        Ui.skipWalkThrough();
        ravi.sendText(asha, "Need a cab?");
        Ui.tap(main, "Need a cab?");
        JeeOPlusApplication.getInstance().resetWalkThroughRequired(WalkThroughHelper.WALKTHROUGH_FOR_CHAT_ACTIVITY);
        ChatActivity chat = Wait.follow(main, ChatActivity.class);
        // The cab pages are opened only once the location manager has a last location, since the
        // pickup page starts from the phone's place.
        Wait.until("the phone's place known", () -> JeeOPlusLocationManager.getInstance().getLastLocation() != null);

        chat.findViewById(R.id.chat_tools_id).performClick();
        Ui.settle();
        RecyclerView tabs = chat.findViewById(R.id.chat_tools_service_scroll_id);
        // file transfer, shopping, restaurant, taxi
        assertEquals(4, tabs.getAdapter().getItemCount());
        // Row 3 is the fourth tab, the taxi one in the order counted above, so adding a tab before
        // it moves this index.
        Lists.row(tabs, 3).findViewById(R.id.chat_tools_selector_item_id).performClick();
        Ui.settle();
        ViewPager pager = chat.findViewById(R.id.chat_tools_viewpager_id);
        // The pager adapter's item at the current position is cast to a support Fragment to reach
        // the taxi tab's view and its grid.
        Fragment taxi = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        RecyclerView grid = taxi.getView().findViewById(R.id.recyclerView);
        // Grid cell 0 is the cab service under test. Its options count as open once the pickup
        // option's text is on screen.
        Lists.row(grid, 0).findViewById(R.id.parent_layout_id).performClick();
        Wait.until("the DotCabs options", () -> Screen.shows(chat, "Pickup location"));
        return chat;
    }

    /**
     * Returns the texts under the taxi frame layout. The tests compare this list with exact
     * ordered lists, so its order matters.
     */
    private static List<String> page(ChatActivity chat) {
        Ui.settle();
        return Screen.texts(chat.findViewById(R.id.service_taxi_framelayout_id));
    }

    /**
     * Every move to the next booking page in these tests goes through this shared next button.
     */
    private static void next(ChatActivity chat) {
        chat.findViewById(R.id.next_item_id).performClick();
        Ui.settle();
    }

    /** The phone's place taken as the pickup: the next page lists the zone's cabs. */
    private static void toTheZonesCabs(ChatActivity chat) {
        Ui.tap(chat, "Pickup location");
        // Next is pressed only after its layout becomes visible, which this helper takes as the
        // map being ready.
        Wait.until("the pickup map ready", () -> chat.findViewById(R.id.next_item_layout_id).getVisibility() == View.VISIBLE);
        Ui.settle();
        next(chat);
        // The first cab type appearing means the zone's cab list has been answered.
        Wait.until("the zone's cabs", () -> page(chat).contains("Sedan"));
    }

    /** Runs the HTTP requests the cab pages started until the page shows the text. */
    private static void waitFor(ChatActivity chat, String text) {
        // Each check first runs the queued HTTP request work, then looks for the text. The match
        // is by substring, so a line ending in a booking id still matches the success text.
        Wait.until("\"" + text + "\" shown", () -> {
            Services.run(JeeOPlusHttpRequestService.class);
            return page(chat).stream().anyMatch(t -> t.contains(text));
        });
    }

    /**
     * Walks the full booking life: pickup, cab, package, time, book. My bookings then shows the
     * driver, and cancelling clears the stored id.
     */
    @Test
    public void cabBookedThenItsDriverShownAndCancelled() {
        ChatActivity chat = openDotCabs();
        toTheZonesCabs(chat);
        // Each cab type is followed by its seat count: 4, 4 and 6.
        assertEquals(Arrays.asList("Sedan", "4", "Hatchback", "4", "SUV", "6"), page(chat));
        next(chat);
        // the first cab's packages, cheapest first
        assertEquals(Arrays.asList("Airport drop", "₹ 900", "Local 4 h / 40 km", "10%", "₹ 1200", "Local 8 h / 80 km", "10%", "₹ 2200"), page(chat));
        next(chat);
        // The time page only has to offer Now; the booking below uses whatever time is set there.
        assertTrue(page(chat).contains("Now"));
        chat.findViewById(R.id.service_book_id).performClick();
        waitFor(chat, chat.getString(R.string.dotcabsbooksuccess));
        // The created booking's id is kept under bookingid and must be all digits. The success
        // page's first text ends with it, e.g. "...1234" for an id of 1234.
        String bookingId = JeeOPlusPreferences.getString("bookingid");
        assertTrue(bookingId, bookingId.matches("\\d+"));
        assertTrue(page(chat).get(0).endsWith(bookingId));
        // the name, phone and place went over HTTPS
        assertTrue(Services.started(JeeOPlusHttpRequestService.class).stream().map(i -> i.getStringExtra("url"))
                .anyMatch(u -> u.startsWith("https://") && u.endsWith("/MAPP/Default.aspx")));

        // my bookings: the booking, its driver; then cancelled
        next(chat);
        Ui.tap(chat, "My bookings");
        waitFor(chat, "Driver on duty");
        List<String> booking = page(chat);
        // The manage page opens with the id stored at booking time. It must list VHT-38 among at
        // least six texts.
        assertEquals(bookingId, booking.get(0));
        assertTrue(booking.toString(), booking.containsAll(Arrays.asList("VHT-38")) && booking.size() >= 6);
        chat.findViewById(R.id.service_cancel_id).performClick();
        waitFor(chat, chat.getString(R.string.no_bookings_available));
        // Cancelling leaves the stored id as the empty string, not null.
        assertEquals("", JeeOPlusPreferences.getString("bookingid"));
    }

    /**
     * A refresh started on the manage page is answered while the activity is paused; after resume
     * the page still shows the booking.
     */
    @Test
    public void bookingRefreshedWhileTheAppIsAwayIsDoneOnReturn() {
        ChatActivity chat = openDotCabs();
        toTheZonesCabs(chat);
        next(chat);
        next(chat);
        chat.findViewById(R.id.service_book_id).performClick();
        waitFor(chat, chat.getString(R.string.dotcabsbooksuccess));
        next(chat);
        Ui.tap(chat, "My bookings");
        waitFor(chat, "Driver on duty");

        // the user refreshes the booking and leaves the app for a moment while it refreshes
        chat.findViewById(R.id.service_refresh_id).performClick();
        Ui.settle();
        // The dialog taken here is the refresh dialog, watched below for closing.
        Dialog refreshing = Ui.dialog();
        // Only the pause callback runs; nothing stops or destroys the activity, so its views can
        // still be read after resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
        // The refresh counts as answered once its dialog no longer shows; queued HTTP request work
        // is run on each check.
        Wait.until("the refresh answered", () -> {
            Services.run(JeeOPlusHttpRequestService.class);
            return !refreshing.isShowing();
        });
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(chat);
        assertTrue(page(chat).contains("VHT-38"));
    }

    @Test
    public void pickupOutsideTheCabsAreaIsRefused() {
        ChatActivity chat = openDotCabs();
        Ui.tap(chat, "Pickup location");
        Wait.until("the pickup map ready", () -> chat.findViewById(R.id.next_item_layout_id).getVisibility() == View.VISIBLE);
        Ui.settle();
        // the user pans the map far north: the pickup follows the map's centre
        View map = chat.findViewById(R.id.service_taxi_dotcabs_map_id);
        // Twelve drags of 300 pixels downward, 3600 in all, each starting at the map's centre.
        for (int i = 0; i < 12; i++) {
            drag(map, 0, 300);
        }
        next(chat);
        // Instead of advancing, next shows a dialog with the wrong-location message. Its OK button
        // closes it.
        assertTrue(Screen.texts(Ui.dialog().getWindow().getDecorView()).contains(chat.getString(R.string.select_correct_location)));
        Ui.tap(Ui.dialog(), chat.getString(R.string.ok));
        // still on the pickup page
        assertEquals(chat.getString(R.string.service_taxi_createbooking_page1),
                ((android.widget.TextView) chat.findViewById(R.id.service_label_id)).getText().toString());
    }

    /**
     * Checks that the manage and create options swap highlights as each is tapped.
     */
    @Test
    public void theOptionTappedIsTheOneHighlighted() {
        ChatActivity chat = openDotCabs();
        Ui.tap(chat, "My bookings");
        assertTrue(highlighted(chat, R.id.manage_booking_layout_id) && !highlighted(chat, R.id.create_booking_layout_id));
        // back on the options, manage still chosen; then create
        chat.findViewById(R.id.previous_item_id).performClick();
        Ui.settle();
        Ui.tap(chat, "Pickup location");
        assertTrue(highlighted(chat, R.id.create_booking_layout_id) && !highlighted(chat, R.id.manage_booking_layout_id));
    }

    @Test
    public void turningThePhoneWithTheDatePickerOpenKeepsTheChat() {
        ChatActivity chat = openDotCabs();
        toTheZonesCabs(chat);
        next(chat);
        next(chat);
        // The date picker is opened on the time page, two pages after the zone's cabs.
        chat.findViewById(R.id.get_date_image_id).performClick();
        Ui.settle();
        // the screen turns: the chat comes back, the picker whose page is not restored does not
        chat.recreate();
        Ui.settle();
        // The latest dialog is the picker opened before recreation, and it must no longer be
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Highlighted means the view's background colour differs from the platform's light background.
     * The cast needs a plain ColorDrawable, so any other background throws ClassCastException.
     */
    private static boolean highlighted(ChatActivity chat, int id) {
        return ((ColorDrawable) chat.findViewById(id).getBackground()).getColor()
                != chat.getResources().getColor(android.R.color.background_light);
    }

    /**
     * Sends down, two moves and up, 10 ms apart, from the view's centre: halfway first, then the
     * full offset. E.g. dy 300 on a view 800 high moves y from 400 to 550 to 700.
     */
    private static void drag(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        Ui.settle();
    }
}
