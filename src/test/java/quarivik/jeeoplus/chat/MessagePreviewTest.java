/*
 * With one chat open, a text from a different peer is expected to appear in a popup window. The
 * test fetches it from the application's shadow as the latest popup that is still showing. The
 * popup's content view then acts as a small chat. It must show the text and the sender's quoted
 * name, send a displayed receipt, ignore an empty send and deliver a typed reply. The open chat
 * must stay unchanged, and the other peer's chat holds both messages afterwards.
 */
package quarivik.jeeoplus.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.PhoneBook;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;

/** A message for another chat previewed in the open chat, with a quick reply (its notification: NotificationTest). */
@RunWith(RobolectricTestRunner.class)
public class MessagePreviewTest {

    @Test
    public void previewOfAnotherChatsMessageTakesAQuickReply() {
        Peer ravi = Peer.register("Ravi");
        Peer meena = Peer.register("Meena");
        PhoneBook.add(ravi.account);
        PhoneBook.add(meena.account);
        TestAccount asha = TestAccount.create("Asha");
        MainScreenActivity main = App.startLoggedIn(asha);
        ravi.sendText(asha, "hi Asha");
        ChatActivity chat = ChatScreen.openFromChatList(main, "hi Asha");

        String id = meena.sendText(asha, "are you coming?");
        // Returns null until a popup exists and is showing, so the wait keeps polling.
        PopupWindow preview = Wait.forValue("a preview", () -> {
            PopupWindow shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return shown != null && shown.isShowing() ? shown : null;
        });
        View view = preview.getContentView();
        assertTrue(Screen.texts(view).toString(), Screen.texts(view).contains("are you coming?"));
        assertTrue(Screen.texts(view).toString(), Screen.texts(view).toString().contains("\"Meena\""));
        // seen in the preview: Meena's app is told it was displayed
        Message displayed = meena.next("displayed", m -> m.toXML().contains("<displayed/><id>" + id + "</id>"));
        assertEquals(null, displayed.getBody());

        // a tap on the field keeps the preview up; the reply goes to Meena
        EditText field = view.findViewById(R.id.chat_edit_text);
        field.performClick();
        // Idles for longer than five seconds. Because the field was tapped, the preview must still
        // be up afterwards.
        Wait.idle(5500);
        assertTrue(preview.isShowing());
        // nothing typed: nothing sent, the preview stays
        view.findViewById(R.id.chat_send_id).performClick();
        ChatScreen.settle();
        assertTrue(preview.isShowing());
        field.setText("in 10 minutes");
        view.findViewById(R.id.chat_send_id).performClick();
        assertEquals("in 10 minutes", meena.nextText(asha));
        Wait.until("the preview closed", () -> !preview.isShowing());
        // the chat stays Ravi's
        assertEquals(1, ChatScreen.count(chat));

        // Meena's chat holds both
        ChatScreen.back(chat);
        ChatActivity withMeena = ChatScreen.openFromChatList(main, "Meena");
        assertTrue(ChatScreen.rows(withMeena).get(0).contains("are you coming?"));
        assertTrue(ChatScreen.rows(withMeena).get(1).startsWith("in 10 minutes"));
    }
}
