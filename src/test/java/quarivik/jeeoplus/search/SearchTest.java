/*
 * Checks that the main screen's search bar filters the chat list as text is typed one key at a
 * time. Two peers each send a message, so two chats are listed. The test then searches by message
 * text, by contact name in upper case, and by text that matches nothing. Closing the search must
 * bring both chats back. type appends one character at a time and settles after each, so the
 * filter runs on every keystroke.
 */
package quarivik.jeeoplus.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.PhoneBook;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;

/** The search bar of the main screen's lists. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchFiltersTheChatsAsTheUserTypes() {
        TestAccount meera = TestAccount.create("Meera");
        Peer ravi = Peer.register("Ravi");
        Peer sita = Peer.register("Sita");
        PhoneBook.add(ravi.account);
        PhoneBook.add(sita.account);
        MainScreenActivity main = App.startLoggedIn(meera);
        Ui.skipWalkThrough();
        ravi.sendText(meera, "See you at the station");
        sita.sendText(meera, "Lunch tomorrow?");
        Wait.until("both chats listed", () -> Screen.shows(main, "See you at the station") && Screen.shows(main, "Lunch tomorrow?"));

        View searchIcon = main.findViewById(R.id.common_toolbar_search_id);
        searchIcon.performClick();
        EditText field = main.findViewById(R.id.common_toolbar_search_text_id);
        // The search icon opens the text field.
        assertTrue(field.getVisibility() == View.VISIBLE);

        type(field, "Lunch");
        Wait.until("only Sita's chat", () -> Screen.shows(main, "Lunch tomorrow?") && !Screen.shows(main, "See you at the station"));
        // by name, whatever the case
        field.setText("");
        type(field, "RAVI");
        Wait.until("only Ravi's chat", () -> Screen.shows(main, "See you at the station") && !Screen.shows(main, "Lunch tomorrow?"));
        // nothing matches: the list gives way to the status
        type(field, "xyz");
        // The field is not cleared, so the query is RAVIxyz, which matches neither chat.
        Wait.until("no chat", () -> !Screen.shows(main, "See you at the station") && !Screen.shows(main, "Lunch tomorrow?"));

        // closing the search shows every chat again
        searchIcon.performClick();
        Ui.settle();
        // The same icon closes the search and hides the field.
        assertFalse(field.getVisibility() == View.VISIBLE);
        Wait.until("every chat again", () -> Screen.shows(main, "See you at the station") && Screen.shows(main, "Lunch tomorrow?"));
    }

    /** Types the text key by key. */
    private static void type(EditText field, String text) {
        for (char c : text.toCharArray()) {
            // append, rather than setText, keeps earlier characters and fires one text change per
            // key.
            field.append(String.valueOf(c));
            Ui.settle();
        }
    }
}
