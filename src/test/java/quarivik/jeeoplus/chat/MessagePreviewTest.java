package quarivik.jeeoplus.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.util.Collections;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.notifications.NotificationService;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.PhoneBook;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.Services;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;

/** Job 6: a message for another chat: a preview with quick reply in the app, a notification outside it. */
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
        Wait.idle(5500);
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

    @Test
    public void inTheBackgroundANotificationOpensTheChat() {
        Peer meena = Peer.register("Meena");
        PhoneBook.add(meena.account);
        TestAccount asha = TestAccount.create("Asha");
        App.startLoggedIn(asha);

        // the app left with Home
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("quarivik.jeeoplus", 1, new String[]{"quarivik.jeeoplus"});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        meena.sendText(asha, "call me");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = Wait.forValue("a notification", () -> {
            Services.run(NotificationService.class);
            return shadowOf(manager).getNotification(meena.account.jid(), 1);
        });
        assertTrue(Screen.texts(notification.contentView.apply(RuntimeEnvironment.getApplication(), null)).containsAll(java.util.Arrays.asList("Meena", "call me")));

        // tapped: the chat opens
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class, open).setup().get();
        ChatActivity chat = ChatScreen.open(main);
        assertEquals(meena.account.jid(), chat.getToUserName());
        assertTrue(ChatScreen.rows(chat).get(0).contains("call me"));
        assertFalse("notification cleared", shadowOf(manager).getAllNotifications().contains(notification));
    }
}
