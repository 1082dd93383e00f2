/*
 * Follows one favorite's presence in the chat toolbar. A peer account on the test server is saved
 * in Asha's phone book, then goes away, disconnects and logs in again. Each step waits until the
 * toolbar's status text reflects it.
 */
package quarivik.jeeoplus.contacts;

import android.widget.TextView;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;

/** A favorite's presence changes reach the app as they happen. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    @Test
    public void awayOfflineAndBackAreShown() throws Exception {
        TestAccount me = TestAccount.create("Asha").registerInApp();
        Peer bob = Peer.register("Bob");
        bob.addToPhoneBook(me);
        MainScreenActivity main = App.startLoggedIn(me);
        Ui.skipWalkThrough();
        main.findViewById(R.id.contacts_layout_id).performClick();
        // Tapping the contact opens the chat, and only its toolbar status line is checked from
        // here on.
        Ui.tap(main, "Bob");
        ChatActivity chat = Wait.follow(main, ChatActivity.class);
        TextView status = chat.findViewById(R.id.chat_toolbar_status_id);
        Wait.until("Bob shown available", () -> chat.getString(R.string.presence_available).equals(status.getText().toString()));

        // Bob stays available but switches to away mode, with a status text and priority 10. The
        // check only needs the text to start with the away label.
        bob.sendPacket(new Presence(Presence.Type.available, CoreHelper.encodeEscapeSequence("Out hiking"), 10, Presence.Mode.away));
        Wait.until("Bob shown away", () -> status.getText().toString().startsWith(chat.getString(R.string.presence_away)));

        // Closing Bob's connection must turn the status into a last-seen line.
        bob.close();
        Wait.until("Bob shown offline", () -> status.getText().toString().startsWith(chat.getString(R.string.lastseen)));

        // Logging the same account in again must bring the status back to exactly the available
        // label.
        Peer.login(bob.account);
        Wait.until("Bob shown back", () -> chat.getString(R.string.presence_available).equals(status.getText().toString()));
    }
}
