/*
 * Sends four files from a peer to the logged-in account, waits until each is acknowledged, then
 * opens each row of the chat in turn. For each row it checks which viewer activity starts and what
 * that viewer shows. Row positions 0 to 3 follow the order the files were sent in, and the taps
 * rely on this. The picture's stored path, taken from the viewer's intent, is reused at the end:
 * once that file is deleted, tapping the row again reports the content as not found.
 */
package quarivik.jeeoplus.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.LocationShowActivity;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.PhoneBook;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;
import quarivik.jeeoplus.ui.gif.GifImageView;

/** Received media opened from the chat: picture, GIF, video, place. */
@RunWith(RobolectricTestRunner.class)
public class MediaShowTest {

    @Test
    public void pictureGifVideoAndPlaceOpen() throws Exception {
        Peer ravi = Peer.register("Ravi");
        PhoneBook.add(ravi.account);
        TestAccount asha = TestAccount.create("Asha");
        MainScreenActivity main = App.startLoggedIn(asha);
        // Granted before any file arrives. The picture check below expects the received file to
        // exist on disk.
        ChatScreen.allowStorage();
        ravi.sendFile(asha, 1, ChatSendTest.pictureFile("sunset.jpg", ChatSendTest.image("jpg")));
        ravi.sendFile(asha, 19, ChatSendTest.pictureFile("clap.gif", ChatSendTest.image("gif")));
        ravi.sendFile(asha, 2, ChatSendTest.pictureFile("match.mp4", "a short film".getBytes("UTF-8")));
        // The place is sent as an XML document carrying latitude, longitude and an address. Only
        // the address text is checked later, in the map screen.
        ravi.sendFile(asha, 4, ChatSendTest.pictureFile("cafe.xml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><addressdata><latitude>12.97</latitude>"
                + "<longitude>77.64</longitude><address>Indiranagar</address><addressimage></addressimage></addressdata>").getBytes("UTF-8")));
        // each is acknowledged once stored: the chat opens on all four
        for (int i = 0; i < 4; i++) {
            // Each iteration consumes one packet carrying the jabber:x:event extension from the
            // peer's queue, four in all, one per file sent.
            ravi.next("a delivered receipt", m -> m.getExtension("jabber:x:event") != null);
        }
        ChatActivity chat = ChatScreen.openFromChatList(main, "Ravi");
        Wait.until("the four media", () -> ChatScreen.count(chat) == 4);

        // the picture, shared from its viewer
        ChatScreen.tapMessage(chat, 0);
        Intent picture = Wait.nextStarted(chat);
        assertEquals(ImageShowActivity.class.getName(), picture.getComponent().getClassName());
        File received = new File(picture.getStringExtra("file"));
        assertTrue(received.exists());
        // The viewer is built directly from the captured intent, because under Robolectric
        // starting an activity only records the intent.
        ImageShowActivity viewer = org.robolectric.Robolectric.buildActivity(ImageShowActivity.class, picture).setup().get();
        viewer.findViewById(R.id.share_id).performClick();
        // The share goes through a chooser. The actual send intent sits in its EXTRA_INTENT, and
        // its stream must be a file URI of the same file the chat opened.
        Intent share = ((Intent) Wait.nextStarted(viewer).getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(received), share.getParcelableExtra(Intent.EXTRA_STREAM));
        viewer.finish();

        // the GIF plays
        ChatScreen.tapMessage(chat, 1);
        GifImageShowActivity gif = Wait.follow(chat, GifImageShowActivity.class);
        assertNotNull(((GifImageView) gif.findViewById(R.id.gif_view_id)).getDrawable());
        gif.finish();

        // the video plays in the viewer
        ChatScreen.tapMessage(chat, 2);
        VideoShowActivity video = Wait.follow(chat, VideoShowActivity.class);
        assertTrue(shadowOf((VideoView) video.findViewById(R.id.video_show_id)).getVideoURIString().endsWith(".mp4"));
        video.finish();

        // the place on the map
        ChatScreen.tapMessage(chat, 3);
        LocationShowActivity place = Wait.follow(chat, LocationShowActivity.class);
        assertTrue(Screen.shows(place, "Indiranagar"));
        place.finish();

        // the picture removed from the phone meanwhile
        assertTrue(received.delete());
        // With the file gone, the same tap now shows the not-found error in the chat screen.
        ChatScreen.tapMessage(chat, 0);
        assertTrue(Screen.shows(chat, chat.getString(R.string.error_content_not_found)));
    }
}
