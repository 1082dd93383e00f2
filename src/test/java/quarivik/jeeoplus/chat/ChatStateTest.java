/*
 * Drives one chat end to end under Robolectric. A registered peer and the logged-in account add
 * each other, and the peer's text opens the chat. The toolbar status view, captured once, is then
 * checked as presence, receipts, chat states and the peer's disconnect arrive. The steps depend on
 * order: both receipts need the packet id of the sent message, and the typing checks expect the
 * peer to be shown available first.
 */
package quarivik.jeeoplus.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.PhoneBook;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;

/** Ticks of sent messages, the typing state, presence and last seen in the chat's header. */
@RunWith(RobolectricTestRunner.class)
public class ChatStateTest {

    @Test
    public void ticksTypingPresenceAndLastSeen() {
        Peer ravi = Peer.register("Ravi");
        PhoneBook.add(ravi.account);
        TestAccount asha = TestAccount.create("Asha").registerInApp();
        ravi.addToPhoneBook(asha);
        MainScreenActivity main = App.startLoggedIn(asha);
        ravi.sendText(asha, "are you there?");
        ChatActivity chat = ChatScreen.openFromChatList(main, "are you there?");
        TextView status = chat.findViewById(R.id.chat_toolbar_status_id);

        // Ravi is online
        Wait.until("Ravi shown available", () -> shows(status, chat.getString(R.string.presence_available)));

        // sent, delivered, displayed
        ChatScreen.send(chat, "yes!");
        // The peer's inbound queue is searched for the message whose decrypted body is the sent
        // text. Its packet id is what both receipts below refer to.
        String id = ravi.next("yes!", m -> m.getBody() != null && "yes!".equals(Peer.decrypt(m.getBody()))).getPacketID();
        // Checked at once, with no wait: before any receipt, the first row's tick is expected to
        // read sent.
        assertEquals("sent", ChatScreen.tick(chat, 1));
        ravi.sendReceipt(asha, id, false);
        Wait.until("delivered tick", () -> "delivered".equals(ChatScreen.tick(chat, 1)));
        ravi.sendReceipt(asha, id, true);
        Wait.until("displayed tick", () -> "displayed".equals(ChatScreen.tick(chat, 1)));
        // a late delivered receipt does not take the tick back
        ravi.sendReceipt(asha, id, false);
        // A fixed idle period rather than a wait on a condition, because the expected outcome is
        // that nothing changes. The assertion then confirms the tick stayed at displayed.
        Wait.idle(500);
        assertEquals("displayed", ChatScreen.tick(chat, 1));

        // Ravi types, then stops
        ravi.sendChatState(asha, ChatState.composing);
        Wait.until("typing shown", () -> shows(status, chat.getString(R.string.chat_typing)));
        ravi.sendChatState(asha, ChatState.paused);
        Wait.until("typing gone", () -> shows(status, chat.getString(R.string.presence_available)));

        // Asha types: Ravi sees it
        ChatScreen.type(chat, "one more thing");
        // (a paused state from the message just sent may come first)
        ravi.next("Asha typing", m -> m.getExtension("http://jabber.org/protocol/chatstates") != null
                && ChatState.composing.name().equals(((ChatStateExtension) m.getExtension("http://jabber.org/protocol/chatstates")).getElementName()));

        // Ravi leaves: last seen
        ravi.close();
        // Only the prefix is compared: the last seen label and a space, with whatever time follows
        // left unchecked.
        Wait.until("last seen shown", () -> shows(status, chat.getString(R.string.lastseen) + " "));
    }

    /**
     * True only when the view is visible and its text begins with the given string, so a hidden
     * view holding the right text still fails.
     */
    private static boolean shows(TextView status, String text) {
        return status.getVisibility() == View.VISIBLE && status.getText().toString().startsWith(text);
    }
}
