/*
 * Exercises the options of the chat screen's toolbar menu against a live peer: the chat
 * background, blocking and unblocking, clearing and muting. Each test logs Asha in and has Ravi
 * send a message so that a chat row exists, then opens the chat from the list before using the
 * menu helper. Results of secondary screens are handed back by hand through Robolectric shadows.
 * The helpers at the end wait for the server to answer after a block, fake the app's process
 * importance, and watch the media players the app creates to tell whether a notification made a
 * sound.
 */
package quarivik.jeeoplus.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smackx.ping.PingManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.notifications.NotificationService;
import quarivik.jeeoplus.settings.SettingsBackgroundPreview;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.PhoneBook;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.Services;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;

/** The chat's own menu: its background, block and unblock, clear, mute. */
@RunWith(RobolectricTestRunner.class)
public class ChatMenuTest {

    @Test
    public void backgroundPickedFromTheGalleryThenNone() throws Exception {
        TestAccount asha = TestAccount.create("Asha");
        Peer ravi = Peer.register("Ravi");
        MainScreenActivity main = App.startLoggedIn(asha);
        ravi.sendText(asha, "nice chat");
        // The chat row is found by the text of Ravi's message, so that message must arrive before
        // the chat can be opened.
        ChatActivity chat = ChatScreen.openFromChatList(main, "nice chat");
        View layout = chat.findViewById(R.id.chat_layout_id);
        // A plain colour drawable is the starting background, which gives the later BitmapDrawable
        // check something to differ from.
        assertTrue(layout.getBackground() instanceof ColorDrawable);

        menu(chat, chat.getString(R.string.chat_background));
        Screen.clickInDialog(chat.getString(R.string.gallery));
        ChatScreen.settle();
        // Answers the gallery pick the chat started with a JPEG written to the pictures folder;
        // that answer leads on to the background preview screen.
        ChatScreen.answer(chat, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ChatSendTest.pictureFile("beach.jpg", ChatSendTest.image("jpg")))));
        SettingsBackgroundPreview preview = Wait.follow(chat, SettingsBackgroundPreview.class);
        preview.findViewById(R.id.ok_button_id).performClick();
        ChatScreen.settle();
        // The preview's result code and intent are delivered to the chat by hand, since
        // Robolectric does not route a finished activity's result back to its caller.
        shadowOf(chat).receiveResult(new Intent(chat, SettingsBackgroundPreview.class), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        ChatScreen.settle();
        assertTrue(layout.getBackground() instanceof BitmapDrawable);
        assertTrue(Screen.shows(chat, chat.getString(R.string.chat_background_saved)));

        menu(chat, chat.getString(R.string.chat_background));
        // Choosing none puts a colour drawable back as the background.
        Screen.clickInDialog(chat.getString(R.string.none));
        ChatScreen.settle();
        assertTrue(layout.getBackground() instanceof ColorDrawable);
    }

    @Test
    public void blockedContactsMessagesStayOutUntilUnblocked() {
        TestAccount asha = TestAccount.create("Asha");
        Peer ravi = Peer.register("Ravi");
        MainScreenActivity main = App.startLoggedIn(asha);
        ravi.sendText(asha, "buy cheap stuff");
        ChatActivity chat = ChatScreen.openFromChatList(main, "buy cheap stuff");

        menu(chat, chat.getString(R.string.block));
        assertTrue(Screen.shows(chat, chat.getString(R.string.chat_blocked_message)));
        assertEquals(View.GONE, chat.findViewById(R.id.chat_input_layout_id).getVisibility());
        // The ping must be answered before Ravi writes again; otherwise his next message could
        // reach the app before the block is in place on the server.
        blockReachedTheServer();
        ravi.sendText(asha, "more cheap stuff");
        // Gives an unwanted message a second to arrive; the count must stay at the single row from
        // before the block.
        Wait.idle(1000);
        assertEquals(1, ChatScreen.count(chat));

        menu(chat, chat.getString(R.string.chat_unblock));
        assertFalse(Screen.shows(chat, chat.getString(R.string.chat_blocked_message)));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_input_layout_id).getVisibility());
        blockReachedTheServer();
        ravi.sendText(asha, "sorry, wrong number");
        // After unblocking, Ravi's new message becomes the second row, at index 1.
        Wait.until("the message after unblocking", () -> ChatScreen.count(chat) == 2);
        assertTrue(ChatScreen.rows(chat).get(1).startsWith("sorry, wrong number"));

        // the chat list is told the block state changed
        ChatScreen.back(chat);
        // Leaving the chat hands Ravi's jid back to the caller under the "to" extra.
        assertEquals(ravi.account.jid(), shadowOf(chat).getResultIntent().getStringExtra("to"));
    }

    @Test
    public void clearChatCancelledKeepsTheMessages() {
        TestAccount asha = TestAccount.create("Asha");
        Peer ravi = Peer.register("Ravi");
        MainScreenActivity main = App.startLoggedIn(asha);
        ravi.sendText(asha, "keep this");
        ChatActivity chat = ChatScreen.openFromChatList(main, "keep this");

        menu(chat, chat.getString(R.string.chat_clear));
        Screen.clickInDialog(chat.getString(R.string.cancel));
        ChatScreen.settle();
        // After cancel, the latest dialog Robolectric recorded must be closed and the single
        // message row kept.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, ChatScreen.count(chat));
    }

    /** The app sends the (un)block without waiting: a ping answered after it says the stand-in has it. */
    private static void blockReachedTheServer() {
        // Pings over the app's own connection, the one the block went out on, and fails the test
        // if the server gives no answer.
        assertTrue(PingManager.getInstanceFor(JeeOPlusConnection.getInstance().getConnection()).pingMyServer());
    }

    @Test
    public void mutedContactsMessagesMakeNoSound() {
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every media source reports an hour-long duration with no preparation delay, so a tone
        // the app starts keeps playing until something pauses it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // Each MediaPlayer the app creates is collected. The list is copy-on-write, so iterating
        // it does not fail if a player is created meanwhile.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Peer ravi = Peer.register("Ravi");
        // Ravi is put in the phone book before Asha logs in.
        PhoneBook.add(ravi.account);
        TestAccount asha = TestAccount.create("Asha");
        MainScreenActivity main = App.startLoggedIn(asha);
        ravi.sendText(asha, "hello");
        ChatActivity chat = ChatScreen.openFromChatList(main, "hello");
        menu(chat, chat.getString(R.string.chat_mute));
        assertTrue(Screen.shows(chat, chat.getString(R.string.chat_muted)));
        ChatScreen.back(chat);

        // in the background: notified without a sound
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // Pauses any tone still playing from earlier messages, so only a sound for the next
        // message can make sounds return true.
        silence(players);
        ravi.sendText(asha, "are you up?");
        notification(ravi, "are you up?");
        // While muted, the notification still arrives but no player is playing.
        assertFalse(sounds(players));

        // The app is back in the foreground before the chat is reopened; its row is now found by
        // Ravi's latest text.
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        chat = ChatScreen.openFromChatList(main, "are you up?");
        menu(chat, chat.getString(R.string.chat_unmute));
        assertTrue(Screen.shows(chat, chat.getString(R.string.chat_unmuted)));
        ChatScreen.back(chat);
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        silence(players);
        ravi.sendText(asha, "good night");
        notification(ravi, "good night");
        // After unmuting, the same steps leave a player playing.
        assertTrue(sounds(players));
    }

    /** The tones the app plays (media players) stopped where they are. */
    private static void silence(List<MediaPlayer> players) {
        // Pausing keeps each player in the list, so a player the app starts again counts as
        // sounding.
        for (MediaPlayer player : players) {
            if (player.isPlaying()) {
                player.pause();
            }
        }
    }

    /**
     * Returns true as soon as any created player is playing, and false for an empty list.
     */
    private static boolean sounds(List<MediaPlayer> players) {
        for (MediaPlayer player : players) {
            if (player.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    private static void menu(ChatActivity chat, String option) {
        // Opens the toolbar's option menu, picks the option by its text in the dialog, then lets
        // queued work run.
        chat.findViewById(R.id.chat_toolbar_option_menu_id).performClick();
        Screen.clickInDialog(option);
        ChatScreen.settle();
    }

    /** The app left with Home (cached) or back on the screen (foreground). */
    private static void appIn(int importance) {
        // Builds one process entry named after the app package with pid 1. The activity manager
        // then reports only this process, at the given importance.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("quarivik.jeeoplus", 1, new String[]{"quarivik.jeeoplus"});
        process.importance = importance;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Waits for the notification of the sender's message. */
    private static Notification notification(Peer from, String message) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until a non-null value comes back. Each try runs the notification service's
        // pending work, then looks up the notification tagged with the sender's jid under the
        // service's id.
        return Wait.forValue("a notification of \"" + message + "\"", () -> {
            Services.run(NotificationService.class);
            Notification notification = shadowOf(manager).getNotification(from.account.jid(), NotificationService.NOTIFICATION_ID);
            // Inflates the notification's own content view and searches it for the message text.
            // An earlier notification from the same sender therefore only matches once its text
            // has been replaced.
            return notification != null && Screen.texts(notification.contentView.apply(RuntimeEnvironment.getApplication(), null)).contains(message)
                    ? notification : null;
        });
    }
}
