package quarivik.jeeoplus.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.List;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.PhoneBook;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;

/** The contacts tab shows the phone's contacts, marks the registered ones, syncs and keeps favorites. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    @Test
    public void registeredContactsAreMarkedSyncedAndMadeFavorites() throws Exception {
        TestAccount me = TestAccount.create("Asha").registerInApp();
        Peer bob = Peer.register("Bob");
        Peer cat = Peer.register("Cat");
        PhoneBook.add("Bobby", "+91 " + bob.account.phoneNumber);
        PhoneBook.add("Uma", "+91 98450 12345");
        MainScreenActivity main = App.startLoggedIn(me);
        Ui.skipWalkThrough();
        main.findViewById(R.id.contacts_layout_id).performClick();

        // the server knows Bob's number: no invitation offered for him
        Wait.until("the phone's contacts listed", () -> Screen.shows(main, "Bobby") && Screen.shows(main, "Uma"));
        assertFalse(row(main, "Bobby").contains(main.getString(R.string.invitecontact)));
        assertTrue(row(main, "Uma").contains(main.getString(R.string.invitecontact)));
        assertNotEquals(main.getResources().getColor(CoreHelper.obtainStyledAttribute(main, R.attr.colorPrimary)),
                Ui.find(main.getWindow().getDecorView(), main.getString(R.string.invitecontact)).getCurrentTextColor());

        // a contact saved on the phone meanwhile shows after a refresh, registered
        PhoneBook.add("Kitty", "+91" + cat.account.phoneNumber);
        menu(main, R.string.action_refresh_contacts);
        Wait.until("the new contact listed", () -> Screen.shows(main, "Kitty"));
        assertFalse(row(main, "Kitty").contains(main.getString(R.string.invitecontact)));

        // only the registered ones
        menu(main, R.string.action_show_jeeoplus_contacts);
        Wait.until("Uma gone", () -> !Screen.shows(main, "Uma") && Screen.shows(main, "Kitty"));

        // Bob made a favorite: he sees Asha come online, she sees his name and status
        changeFavorites(main, "Bobby", R.string.addcontacttofavorites);
        Wait.until("Bob among the favorites", () -> Screen.shows(main, main.getString(R.string.favorites)) && Screen.shows(main, "Bob")
                && Screen.shows(main, bob.account.statusMessage));
        assertEquals(Presence.Type.available, bob.waitForPresence(me, Presence.Type.available).getType());
        List<String> shown = Screen.texts(main);
        assertTrue(shown.indexOf("Bob") < shown.indexOf(main.getString(R.string.all_contacts)));

        changeFavorites(main, "Bob", R.string.removefavorite);
        Wait.until("Bob back among all contacts", () -> !Screen.shows(main, main.getString(R.string.favorites)));
        bob.waitForPresence(me, Presence.Type.unavailable);
    }

    private static void menu(MainScreenActivity main, int entry) throws InterruptedException {
        main.findViewById(R.id.common_toolbar_option_menu_id).performClick();
        pick(main, entry);
    }

    private static void changeFavorites(MainScreenActivity main, String name, int entry) throws InterruptedException {
        Ui.longPress(main.getWindow().getDecorView(), name);
        pick(main, entry);
    }

    /**
     * Picks an entry of the menu shown. The app then rewrites the contact list on a worker thread
     * and posts its redraw; no frame is run meanwhile, as a layout during the rewrite throws
     * ("Inconsistency detected").
     */
    private static void pick(MainScreenActivity main, int entry) throws InterruptedException {
        View item = Ui.find(Ui.dialog().getWindow().getDecorView(), main.getString(entry));
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        Wait.advance(100);
        Thread.sleep(1000);
    }

    /** The texts of the contact's row in a contacts list. */
    static List<String> row(Activity activity, String name) {
        View view = Ui.find(activity.getWindow().getDecorView(), name);
        while (view.getId() != R.id.contacts_panel_id) {
            view = (View) view.getParent();
        }
        return Screen.texts(view);
    }
}
