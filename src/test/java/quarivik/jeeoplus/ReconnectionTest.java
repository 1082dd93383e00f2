/*
 * Robolectric tests that break the XMPP connection of a logged-in test account and check that the
 * app connects again and carries on. Texts from a peer still reach the chats screen after each
 * drop, and texts typed in a chat while offline reach the peer once the network is back. Each test
 * builds its own account, peer and screens through the testsupport helpers; the two private
 * helpers type and send a chat line and decrypt a received message body.
 */
package quarivik.jeeoplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Network;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;

/** The connection lost and found again (JeeOPlusNetworkManager), and what waited for it. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectionTest {

    @Test
    public void connectionDroppedByTheServerIsMadeAgain() {
        TestAccount meera = TestAccount.create("Meera");
        Peer ravi = Peer.register("Ravi");
        MainScreenActivity main = App.startLoggedIn(meera);
        Ui.skipWalkThrough();

        // Two rounds, so that a connection made again can itself be dropped and made again.
        for (String text : new String[] {"Are you there?", "Hello again"}) {
            // Exactly one of Meera's connections is expected to be cut in each round.
            assertEquals(1, Network.dropConnections(meera));
            // (a text sent while the dead connection still counts as the user's would be lost)
            Wait.until("the drop noticed", () -> !JeeOPlusConnection.isServerConnected());
            Wait.until("connected again", JeeOPlusConnection::isServerConnected);
            ravi.sendText(meera, text);
            Wait.until("\"" + text + "\" shown in the chats", () -> Screen.shows(main, text));
        }
    }

    @Test
    public void textWrittenOfflineIsSentWhenTheNetworkReturns() {
        TestAccount meera = TestAccount.create("Meera");
        Peer ravi = Peer.register("Ravi");
        MainScreenActivity main = App.startLoggedIn(meera);
        Ui.skipWalkThrough();
        ravi.sendText(meera, "Are you there?");
        Ui.tap(main, "Are you there?");
        ChatActivity chat = Wait.follow(main, ChatActivity.class);

        // the phone loses its network (and so its connection)
        Network.set(false);
        Network.dropConnections(meera);
        Wait.until("offline", () -> !JeeOPlusConnection.isServerConnected());
        send(chat, "Yes, on the train");
        send(chat, "Back at 6");
        // The 300 ms pause gives queued texts a chance to go out early; messages without a body do
        // not count as texts.
        Wait.idle(300);
        assertTrue(ravi.received().stream().noneMatch(m -> m.getBody() != null));

        Network.set(true);
        // The texts must arrive in the order they were typed, and each is decrypted before
        // comparing.
        assertEquals("Yes, on the train", text(ravi.next("the first text", m -> m.getBody() != null)));
        assertEquals("Back at 6", text(ravi.next("the second text", m -> m.getBody() != null)));
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_edit_text)).setText(text);
        chat.findViewById(R.id.chat_send_id).performClick();
        Ui.settle();
    }

    private static String text(Message message) {
        try {
            // Any exception from decryption becomes an AssertionError, so callers need not declare
            // it and a bad body fails the test.
            return quarivik.jeeoplus.core.utils.JeeOPlusCrypto.getInstance().decrypt(message.getBody());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
