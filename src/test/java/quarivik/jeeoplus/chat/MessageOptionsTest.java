/*
 * Exercises the per-message menu in two scenarios, each starting from a fresh logged-in account
 * whose chat list is filled by peers' texts. The first test chains reply, copy, share and delete
 * on one chat, so the row indexes it taps shift as messages are added and removed. The second
 * forwards a text to one chat and a received photo to two, then reads what each peer's queue
 * received. The forwardTo helper does the shared picking and sending in the forward screen and
 * checks that the screen closes.
 */
package quarivik.jeeoplus.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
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

/** A message's menu: reply, copy, forward, share, delete. */
@RunWith(RobolectricTestRunner.class)
public class MessageOptionsTest {

    @Test
    public void replyCopyShareAndDelete() throws Exception {
        Peer ravi = Peer.register("Ravi");
        PhoneBook.add(ravi.account);
        TestAccount asha = TestAccount.create("Asha");
        MainScreenActivity main = App.startLoggedIn(asha);
        // The returned value is kept as the question's id. The reply check below parses it as a
        // long and compares it with the quoted id.
        String question = ravi.sendText(asha, "dinner at 8?");
        ChatActivity chat = ChatScreen.openFromChatList(main, "dinner at 8?");

        // reply: the bar names Ravi's message; Ravi's app gets which message it answers
        ChatScreen.messageOption(chat, 0, chat.getString(R.string.chat_reply));
        View bar = chat.findViewById(R.id.chat_replyto_layout_id);
        assertTrue(Screen.texts(bar).contains("dinner at 8?"));
        ChatScreen.send(chat, "yes, see you");
        Message answer = ravi.next("the reply", m -> m.getProperty("replyto") != null);
        assertEquals("yes, see you", Peer.decrypt(answer.getBody()));
        // The replyto property holds an encrypted, serialized record. It is decrypted to bytes and
        // parsed to read the quoted sender's user name and message id.
        JeeOPlusChatReplyToMessage.ChatReplyToMessageData replyTo = JeeOPlusChatReplyToMessage.ChatReplyToMessageData.parseFrom(
                quarivik.jeeoplus.core.utils.JeeOPlusCrypto.getInstance().decryptAsBytes((String) answer.getProperty("replyto")));
        assertEquals(StringUtils.parseName(ravi.account.jid()), replyTo.getUsername());
        assertEquals(Long.parseLong(question), replyTo.getId());
        // Sending ends the reply mode, so the bar is hidden afterwards.
        assertEquals(View.GONE, bar.getVisibility());
        // Row 1 is the answer. Its text must start with the quoted sender, the quoted text and the
        // answer, joined by " | ".
        assertTrue(ChatScreen.rows(chat).get(1), ChatScreen.rows(chat).get(1).startsWith("Ravi | dinner at 8? | yes, see you"));

        // Ravi replies to Asha's answer: the quote names her
        ravi.sendReply(asha, "great", StringUtils.parseName(asha.jid()), Long.parseLong(answer.getPacketID()));
        int great = ChatScreen.position(chat, "great");
        assertTrue(ChatScreen.rows(chat).get(great), ChatScreen.rows(chat).get(great).startsWith(chat.getString(R.string.chat_you) + " | yes, see you | great"));

        // copy
        ChatScreen.messageOption(chat, 0, chat.getString(R.string.message_copy));
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("dinner at 8?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // share out to another app
        ChatScreen.messageOption(chat, 1, chat.getString(R.string.chat_share));
        Intent share = Wait.nextStarted(chat);
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("yes, see you", send.getStringExtra(Intent.EXTRA_TEXT));

        // delete: gone from the chat, also when it is opened again
        ChatScreen.messageOption(chat, 0, chat.getString(R.string.delete));
        // Three rows before row 0 is deleted, two after. Reopening the chat from the list, found
        // by its last text, shows the deletion was kept.
        assertEquals(2, ChatScreen.count(chat));
        assertFalse(ChatScreen.rows(chat).get(0).startsWith("dinner at 8?"));
        ChatScreen.back(chat);
        ChatActivity again = ChatScreen.openFromChatList(main, "great");
        assertEquals(2, ChatScreen.count(again));
        assertTrue(ChatScreen.rows(again).get(0).contains("yes, see you"));
    }

    @Test
    public void forwardToOneChatAndToSeveral() throws Exception {
        Peer ravi = Peer.register("Ravi");
        Peer meena = Peer.register("Meena");
        Peer kiran = Peer.register("Kiran");
        PhoneBook.add(ravi.account);
        PhoneBook.add(meena.account);
        PhoneBook.add(kiran.account);
        TestAccount asha = TestAccount.create("Asha");
        MainScreenActivity main = App.startLoggedIn(asha);
        ChatScreen.allowStorage();
        meena.sendText(asha, "hi from Meena");
        kiran.sendText(asha, "hi from Kiran");
        ravi.sendText(asha, "the party is on Friday");
        ChatActivity chat = ChatScreen.openFromChatList(main, "the party is on Friday");

        // a text to one chat
        ChatScreen.messageOption(chat, 0, chat.getString(R.string.message_forward));
        forwardTo(chat, "Meena");
        assertEquals("the party is on Friday", meena.nextText(asha));

        // Ravi's photo to two chats, uploaded once
        ravi.sendFile(asha, 1, ChatSendTest.pictureFile("invite.jpg", ChatSendTest.image("jpg")));
        // Polls until the chat holds two rows, then yields position 1, the photo's row.
        int photo = Wait.forValue("Ravi's photo", () -> ChatScreen.count(chat) == 2 ? 1 : null);
        // Laid out first so that the layout manager can hand back a view for that position before
        // its forward button is clicked.
        ChatScreen.layout(chat.findViewById(R.id.chat_recyclerview_id));
        ((android.support.v7.widget.RecyclerView) chat.findViewById(R.id.chat_recyclerview_id)).getLayoutManager()
                .findViewByPosition(photo).findViewById(R.id.chat_message_forward_right_id).performClick();
        forwardTo(chat, "Meena", "Kiran");
        // Each peer's copy is matched by a packet id starting with that peer's own jid and ":1:".
        // Both copies must decrypt to the same body, and forwardcount equals the two chats picked
        // here.
        Message toMeena = meena.next("the photo", m -> m.getPacketID().startsWith(meena.account.jid() + ":1:"));
        Message toKiran = kiran.next("the photo", m -> m.getPacketID().startsWith(kiran.account.jid() + ":1:"));
        assertEquals(Peer.decrypt(toMeena.getBody()), Peer.decrypt(toKiran.getBody()));
        assertEquals(2, toKiran.getProperty("forwardcount"));

        // the forwarded copies show in those chats as sent by Asha
        ChatScreen.back(chat);
        ChatActivity withKiran = ChatScreen.openFromChatList(main, "Kiran");
        // Two rows in that chat: the greeting the peer sent, and the forwarded photo at position
        // 1.
        assertEquals(2, ChatScreen.count(withKiran));
        assertTrue(ChatScreen.showsMedia(ChatScreen.row(withKiran, 1)));
    }

    /** In the forward screen the chat opened: the chats picked by name, then forward. */
    private static void forwardTo(ChatActivity chat, String... names) {
        MessageForwardActivity forward = Wait.follow(chat, MessageForwardActivity.class);
        for (String name : names) {
            Ui.tap(forward, name);
        }
        // Names are tapped in the order given, then send is clicked. Settle lets queued work run
        // before the screen is checked to be finishing.
        forward.findViewById(R.id.send_id).performClick();
        ChatScreen.settle();
        assertTrue(forward.isFinishing());
    }
}
