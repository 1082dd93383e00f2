/*
 * Covers the settings screen's rows and what each setting changes elsewhere. Each test starts
 * logged in and opens settings from the main screen's menu. Screens are followed, or built from
 * the intent that was started, with results handed back by hand. Theme and language choices
 * recreate the open screens, so the main screen is fetched again through getInstance. The privacy
 * list unblocks a contact only while online. The service region and location updates persist, and
 * about shows the version and the terms link.
 */
package quarivik.jeeoplus.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.contacts.JeeOPlusContactList;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.services.shopping.ServiceShopping;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Network;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/** Settings (main screen menu, then Settings) and its screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void everyRowOpensItsScreen() {
        MainScreenActivity main = App.startLoggedIn(TestAccount.create("Meera"));
        Ui.skipWalkThrough();
        SettingsActivity settings = Ui.openFromMenu(main, main.getString(R.string.action_settings), SettingsActivity.class);

        // Each pair is a row's label and the activity it must open, tapped in this order.
        Object[][] rows = {
                {R.string.chat_settings, SettingsChatSettingActivity.class},
                {R.string.settings_theme, SettingsThemeActivity.class},
                {R.string.settings_notifications, SettingsNotificationActivity.class},
                {R.string.settings_language, SettingsLanguageActivity.class},
                {R.string.account, SettingsAccountActivity.class},
                {R.string.privacy, SettingsPrivacyActivity.class},
                {R.string.settings_service, SettingsServiceActivity.class},
                {R.string.about, SettingsAboutActivity.class}};
        for (Object[] row : rows) {
            Ui.tap(settings, settings.getString((Integer) row[0]));
            // The activity class comes from the untyped table, so the cast is unchecked.
            Activity screen = Wait.follow(settings, (Class<? extends Activity>) row[1]);
            if (screen instanceof SettingsAccountActivity) {
                // log out and delete are the account screen's menu
                screen.findViewById(R.id.menu_options_id).performClick();
                List<String> menu = Screen.texts(Ui.dialog().getWindow().getDecorView());
                assertTrue(menu.toString(), menu.containsAll(Arrays.asList(screen.getString(R.string.logout), screen.getString(R.string.deleteaccount))));
            }
        }

        Ui.tap(settings, settings.getString(R.string.rate_jeeoplus));
        // Rate starts a view of the app's store entry by its package id.
        assertEquals("market://details?id=quarivik.jeeoplus", Wait.nextStarted(settings).getDataString());
        Ui.tap(settings, settings.getString(R.string.feedback));
        // Feedback's intent carries the mail intent in EXTRA_INTENT; only the address part of its
        // data is compared.
        Intent mail = Wait.nextStarted(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@company.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void chosenThemeRecoloursTheOpenScreens() {
        MainScreenActivity main = App.startLoggedIn(TestAccount.create("Meera"));
        Ui.skipWalkThrough();
        SettingsActivity settings = Ui.openFromMenu(main, main.getString(R.string.action_settings), SettingsActivity.class);
        Ui.tap(settings, settings.getString(R.string.settings_theme));
        SettingsThemeActivity themes = Wait.follow(settings, SettingsThemeActivity.class);

        Ui.tap(themes, themes.getString(R.string.theme_name_red));
        themes.findViewById(R.id.ok_button_id).performClick();
        Ui.settle();

        // OK finishes the theme screen and replaces settings and the main screen. The old main
        // reference is stale, so the new one comes from getInstance.
        assertTrue(themes.isFinishing());
        assertTrue("settings recreated", settings.isDestroyed());
        MainScreenActivity recreated = MainScreenActivity.getInstance();
        assertTrue("main screen recreated", recreated != main);
        // The expected colour is read from the red theme's colorStatusBar attribute.
        assertEquals(statusBarColour(recreated, R.style.JeeOPlusMainScreenActionBarThemeRed), recreated.getWindow().getStatusBarColor());

        // the next screen opened shows the choice
        SettingsActivity again = Ui.openFromMenu(recreated, main.getString(R.string.action_settings), SettingsActivity.class);
        assertEquals(statusBarColour(again, R.style.JeeOPlusActionBarThemeRed), again.getWindow().getStatusBarColor());
    }

    /**
     * Resolves colorStatusBar in the given theme to a colour resource, then to its colour value.
     */
    private static int statusBarColour(Activity activity, int theme) {
        return activity.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(activity, theme, R.attr.colorStatusBar));
    }

    @Test
    public void chosenLanguageRecreatesTheAppInIt() {
        MainScreenActivity main = App.startLoggedIn(TestAccount.create("Meera"));
        Ui.skipWalkThrough();
        SettingsActivity settings = Ui.openFromMenu(main, main.getString(R.string.action_settings), SettingsActivity.class);
        Ui.tap(settings, settings.getString(R.string.settings_language));
        SettingsLanguageActivity languages = Wait.follow(settings, SettingsLanguageActivity.class);

        // Tapping a language applies it at once; no OK button is pressed.
        Ui.tap(languages, languages.getString(R.string.language_locale_hindi));

        assertTrue("settings recreated", settings.isDestroyed());
        MainScreenActivity recreated = MainScreenActivity.getInstance();
        assertTrue("main screen recreated", recreated != main);
        // The recreated main screen's configuration locale has language code hi.
        assertEquals("hi", recreated.getResources().getConfiguration().locale.getLanguage());
        // The languages screen stays open and shows the Hindi cell checked.
        assertEquals(languages.getString(R.string.language_locale_hindi), checkedLanguage(languages));

        // back to the phone's language (English here), named in the language now shown
        Ui.tap(languages, phoneLanguage(languages));
        assertEquals("en", MainScreenActivity.getInstance().getResources().getConfiguration().locale.getLanguage());
        assertEquals(phoneLanguage(languages), checkedLanguage(languages));
    }

    /** The first cell: the phone's language, named in the language the app shows. */
    private static String phoneLanguage(SettingsLanguageActivity languages) {
        // Yields the phone language label followed by the system locale's display language in
        // parentheses, e.g. "<label> (English)".
        return languages.getString(R.string.language_phone_language) + " ("
                + Resources.getSystem().getConfiguration().locale.getDisplayLanguage() + ")";
    }

    /** The language the grid shows checked. */
    private static String checkedLanguage(SettingsLanguageActivity languages) {
        // Only attached child cells are searched, so a checked cell that is not laid out gives
        // null.
        RecyclerView grid = languages.findViewById(R.id.recyclerView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (cell.findViewById(R.id.item_selected_id).getVisibility() == View.VISIBLE) {
                return ((TextView) cell.findViewById(R.id.text_id)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void unblockingFromThePrivacyListLetsThatContactThroughAgain() {
        TestAccount meera = TestAccount.create("Meera");
        Peer ravi = Peer.register("Ravi");
        Peer sita = Peer.register("Sita");
        MainScreenActivity main = App.startLoggedIn(meera);
        Ui.skipWalkThrough();
        ravi.sendText(meera, "Hi from Ravi");
        sita.sendText(meera, "Hi from Sita");
        // Both chats must be listed first, so both contacts are known before they are blocked.
        Wait.until("both chats listed", () -> Ui.find(main.getWindow().getDecorView(), "Hi from Sita") != null
                && Ui.find(main.getWindow().getDecorView(), "Hi from Ravi") != null);
        // both blocked (as from their chats)
        JeeOPlusContactList.blockUser(ravi.account.jid());
        JeeOPlusContactList.blockUser(sita.account.jid());

        SettingsActivity settings = Ui.openFromMenu(main, main.getString(R.string.action_settings), SettingsActivity.class);
        Ui.tap(settings, settings.getString(R.string.privacy));
        SettingsPrivacyActivity privacy = Wait.follow(settings, SettingsPrivacyActivity.class);
        String blocked = privacy.getString(R.string.blocked_contacts);
        // The blocked row's label carries the count in parentheses after two spaces: (2) here, (1)
        // after unblocking.
        assertTrue(Screen.shows(privacy, blocked + "  (2)"));
        Ui.tap(privacy, blocked + "  (2)");
        Intent listIntent = Wait.nextStarted(privacy);
        SettingsPrivacyBlockedActivity list = Robolectric.buildActivity(SettingsPrivacyBlockedActivity.class, listIntent).setup().get();
        Wait.until("both listed", () -> Screen.shows(list, "Ravi") && Screen.shows(list, "Sita"));

        // Ravi unticked; without a network nothing is sent and both stay blocked
        Ui.tap(list, "Ravi");
        // With the network off, the action shows the no-network error and the list stays open.
        Network.set(false);
        list.findViewById(R.id.action_id).performClick();
        Ui.settle();
        assertTrue(Screen.shows(list, list.getString(R.string.error_no_network_connection)));
        assertFalse(list.isFinishing());
        Network.set(true);
        // The retry waits until the server connection is back.
        Wait.until("logged in again", JeeOPlusConnection::isServerConnected);

        list.findViewById(R.id.action_id).performClick();
        Ui.settle();
        assertTrue(list.isFinishing());
        // The list's result code is handed back with no data, after which the privacy row shows
        // (1).
        shadowOf(privacy).receiveResult(listIntent, shadowOf(list).getResultCode(), null);
        Ui.settle();
        assertTrue(Screen.shows(privacy, blocked + "  (1)"));

        ravi.sendText(meera, "Unblocked?");
        sita.sendText(meera, "Still blocked?");
        Wait.until("Ravi's text shown", () -> Ui.find(main.getWindow().getDecorView(), "Unblocked?") != null);
        // Half a second more lets any text from the still-blocked contact arrive, and none may be
        // shown.
        Wait.idle(500);
        assertFalse(Screen.shows(main, "Still blocked?"));
    }

    @Test
    public void serviceRegionAndLocationUpdatesAreKept() {
        MainScreenActivity main = App.startLoggedIn(TestAccount.create("Meera"));
        Ui.skipWalkThrough();
        SettingsActivity settings = Ui.openFromMenu(main, main.getString(R.string.action_settings), SettingsActivity.class);
        Ui.tap(settings, settings.getString(R.string.settings_service));
        SettingsServiceActivity service = Wait.follow(settings, SettingsServiceActivity.class);
        Spinner region = service.findViewById(R.id.region_id);
        // Spinner index 1 is the United States, but it is stored as 2, so the stored value is not
        // the spinner index.
        region.setSelection(1);
        Ui.settle();
        // Clicking the location row turns location updates on, as checked after reopening.
        service.findViewById(R.id.location_layout_id).performClick();
        service.finish();

        Ui.tap(settings, settings.getString(R.string.settings_service));
        SettingsServiceActivity again = Wait.follow(settings, SettingsServiceActivity.class);
        region = again.findViewById(R.id.region_id);
        assertEquals("United States", region.getSelectedItem().toString());
        assertEquals(2, JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION));
        assertTrue(JeeOPlusPreferences.isLocationUpdateEnabled());
        // shopping now opens the US catalogue
        assertEquals("https://shopping.example/shopping_us/v1/main.json", ServiceShopping.getMainPageUrl());

        // India and back to the United States in one visit: the United States stored
        region.setSelection(0);
        Ui.settle();
        region.setSelection(1);
        Ui.settle();
        // Switching to index 0 and back within one visit still leaves 2 stored.
        assertEquals(2, JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheTerms() {
        MainScreenActivity main = App.startLoggedIn(TestAccount.create("Meera"));
        Ui.skipWalkThrough();
        SettingsActivity settings = Ui.openFromMenu(main, main.getString(R.string.action_settings), SettingsActivity.class);
        Ui.tap(settings, settings.getString(R.string.about));
        SettingsAboutActivity about = Wait.follow(settings, SettingsAboutActivity.class);
        // The version is shown in parentheses after the version label.
        assertTrue(Screen.shows(about, "(" + about.getString(R.string.app_version) + " 2.4.3)"));
        about.findViewById(R.id.terms_label_id).performClick();
        Intent terms = Wait.nextStarted(about);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        // The terms link opens with ACTION_VIEW on the link kept as a string resource.
        assertEquals(about.getString(R.string.connectapp_terms_link), terms.getDataString());
    }
}
