package quarivik.jeeoplus.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chattools.stickers.StickerMaleGeneral;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;
import quarivik.jeeoplus.ui.gif.GifImageView;

/** Job 2: every kind of message sent and received in a one-to-one chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatSendTest {

    @Test
    public void textEmoticonsAndStickersBothWays() throws Exception {
        TestAccount asha = TestAccount.create("Asha");
        Peer ravi = Peer.register("Ravi");
        MainScreenActivity main = App.startLoggedIn(asha);
        ravi.sendText(asha, "hello Asha");
        ChatActivity chat = ChatScreen.openFromChatList(main, "hello Asha");

        // text with two emoticons of the tools, typed after the text
        ChatScreen.type(chat, "hi Ravi ");
        chat.findViewById(R.id.chat_emoticons_id).performClick();
        ChatScreen.tapTool(chat, 0);
        ChatScreen.tapTool(chat, 1);
        chat.findViewById(R.id.chat_send_id).performClick();
        String smileys = new String(Character.toChars(0x5F000)) + new String(Character.toChars(0x5F001));
        assertEquals("hi Ravi " + smileys, ravi.nextText(asha));
        ChatScreen.position(chat, "hi Ravi " + smileys);

        // a sticker: its picture's bytes go as they are
        chat.findViewById(R.id.chat_stickers_id).performClick();
        ChatScreen.tapTool(chat, 0);
        Message sticker = ravi.next("a sticker", m -> m.getPacketID().startsWith("stickerbitmap"));
        assertArrayEquals(resource(chat, StickerMaleGeneral.getData().get(0).getResourceId()),
                Peer.decryptBytes(sticker.getBody()));
        assertTrue(ChatScreen.showsMedia(ChatScreen.row(chat, ChatScreen.count(chat) - 1)));

        // received: text, a bitmap sticker and a GIF sticker
        ravi.sendText(asha, "how are you?");
        ravi.sendSticker(asha, image("png"), false);
        ravi.sendSticker(asha, image("gif"), true);
        Wait.until("the stickers shown", () -> ChatScreen.count(chat) == 6);
        assertTrue(ChatScreen.rows(chat).get(3).startsWith("how are you? | "));
        View bitmapSticker = ChatScreen.row(chat, 4);
        assertTrue(ChatScreen.showsMedia(bitmapSticker));
        assertNotNull(((ImageView) bitmapSticker.findViewById(R.id.chat_message_image_id)).getDrawable());
        GifImageView gif = ChatScreen.row(chat, 5).findViewById(R.id.chat_message_gif_id);
        assertEquals(View.VISIBLE, gif.getVisibility());
        assertNotNull(gif.getDrawable());
    }

    static byte[] resource(ChatActivity chat, int resId) throws IOException {
        try (InputStream in = chat.getResources().openRawResource(resId)) {
            return org.apache.commons.io.IOUtils.toByteArray(in);
        }
    }

    /** A small picture in the format (png, gif, jpg). */
    static byte[] image(String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(48, 32, java.awt.image.BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }
}
