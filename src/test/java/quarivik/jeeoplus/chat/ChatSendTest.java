/*
 * Sends each kind of chat message from Asha's app to a registered peer and back, checking what
 * reaches the peer and what each chat row shows. Outgoing files go through FileTransferJeeODrive,
 * whose queued work is run by hand. The peer then waits for the message whose packet id starts
 * with its jid and the type number under test, and the body is decrypted and downloaded so the
 * bytes can be compared. Pickers and secondary screens are answered through Robolectric shadows,
 * and their results are passed back to the chat by hand. The helpers at the end write gallery
 * files, read raw resources and make small images with ImageIO.
 */
package quarivik.jeeoplus.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chattools.stickers.StickerMaleGeneral;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.filetransfer.FileTransferJeeODrive;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Location;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.PhoneBook;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.Services;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;
import quarivik.jeeoplus.ui.gif.GifImageView;

/** Every kind of message sent and received in a one-to-one chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatSendTest {

    @Test
    public void textEmoticonsAndStickersBothWays() throws Exception {
        TestAccount asha = TestAccount.create("Asha");
        Peer ravi = Peer.register("Ravi");
        MainScreenActivity main = App.startLoggedIn(asha);
        ravi.sendText(asha, "hello Asha");
        // Ravi's message creates the chat row, and it is row 0 of the chat in every test here.
        ChatActivity chat = ChatScreen.openFromChatList(main, "hello Asha");

        // text with two emoticons of the tools, typed after the text
        ChatScreen.type(chat, "hi Ravi ");
        // Opens the emoticon grid. Tapping its first two cells inserts two emoticons at the caret,
        // after the typed text.
        chat.findViewById(R.id.chat_emoticons_id).performClick();
        ChatScreen.tapTool(chat, 0);
        ChatScreen.tapTool(chat, 1);
        chat.findViewById(R.id.chat_send_id).performClick();
        // The sent text must end with the two characters built from these two code points, one for
        // each tapped cell.
        String smileys = new String(Character.toChars(0x5F000)) + new String(Character.toChars(0x5F001));
        assertEquals("hi Ravi " + smileys, ravi.nextText(asha));
        // Waits until the sent text shows as a row of the chat.
        ChatScreen.position(chat, "hi Ravi " + smileys);

        // a sticker: its picture's bytes go as they are
        chat.findViewById(R.id.chat_stickers_id).performClick();
        ChatScreen.tapTool(chat, 0);
        // The sticker is told apart from other stanzas by the prefix of its packet id.
        Message sticker = ravi.next("a sticker", m -> m.getPacketID().startsWith("stickerbitmap"));
        // The decrypted body must equal the raw bytes of the first sticker's resource, so the
        // sticker is sent without being re-encoded.
        assertArrayEquals(resource(chat, StickerMaleGeneral.getData().get(0).getResourceId()),
                Peer.decryptBytes(sticker.getBody()));
        // The last row is the sent sticker, and it shows as media.
        assertTrue(ChatScreen.showsMedia(ChatScreen.row(chat, ChatScreen.count(chat) - 1)));

        // received: text, a bitmap sticker and a GIF sticker
        ravi.sendText(asha, "how are you?");
        ravi.sendSticker(asha, image("png"), false);
        ravi.sendSticker(asha, image("gif"), true);
        // Rows 0 to 2 exist from before. Ravi's text, bitmap sticker and GIF sticker become rows
        // 3, 4 and 5, six in all.
        Wait.until("the stickers shown", () -> ChatScreen.count(chat) == 6);
        // Row texts are joined with " | ", so the message text is followed by the row's other
        // texts.
        assertTrue(ChatScreen.rows(chat).get(3).startsWith("how are you? | "));
        View bitmapSticker = ChatScreen.row(chat, 4);
        assertTrue(ChatScreen.showsMedia(bitmapSticker));
        assertNotNull(((ImageView) bitmapSticker.findViewById(R.id.chat_message_image_id)).getDrawable());
        GifImageView gif = ChatScreen.row(chat, 5).findViewById(R.id.chat_message_gif_id);
        assertEquals(View.VISIBLE, gif.getVisibility());
        assertNotNull(gif.getDrawable());
    }

    @Test
    public void pictureEditedInImageSendWithTextAndStickerBothWays() throws Exception {
        TestAccount asha = TestAccount.create("Asha");
        Peer ravi = Peer.register("Ravi");
        MainScreenActivity main = App.startLoggedIn(asha);
        // Lets the chat bind the file transfer service that uploads the picked files.
        Services.bindable(FileTransferJeeODrive.class);
        ravi.sendText(asha, "send me the photo");
        ChatActivity chat = ChatScreen.openFromChatList(main, "send me the photo");

        // the camera can't be had here: the photo comes from the gallery, as a picked file
        File photo = pictureFile("photo.jpg", image("jpg"));
        chat.findViewById(R.id.chat_tools_id).performClick();
        Screen.click(chat.findViewById(R.id.chat_tools_framelayout_id), chat.getString(R.string.gallery));
        // Grants the permission request the gallery tap raises, before the pick intent is
        // answered.
        App.acceptPermissions(chat);
        Intent pick = ChatScreen.answer(chat, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The chat must have asked for the photo with a pick intent.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ImageSendActivity edit = Wait.follow(chat, ImageSendActivity.class);

        // a text and a sticker put on it
        edit.findViewById(R.id.send_image_add_text_id).performClick();
        ((EditText) edit.findViewById(R.id.send_image_message_id)).setText("Goa 2024");
        edit.findViewById(R.id.sendimage_textstyle1_id).performClick();
        edit.findViewById(R.id.send_image_add_sticker_id).performClick();
        ChatScreen.settle();
        // The sticker grid may not be shown at once, so the window's views are searched until a
        // shown GridView turns up; its first item is then picked.
        GridView stickers = Wait.forValue("the sticker grid", () -> ChatScreen.shown(edit.getWindow().getDecorView(), GridView.class));
        stickers.performItemClick(null, 0, 0);
        edit.findViewById(R.id.send_image_id).performClick();
        ChatScreen.settle();
        // Tapping send must finish the editor, whose result is then delivered to the chat by hand.
        assertTrue(edit.isFinishing());
        shadowOf(chat).receiveResult(new Intent(chat, ImageSendActivity.class), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        ChatScreen.settle();

        // the edited picture (the photo with its text and sticker as animation data) uploaded
        // and sent as an animated picture without animations (type 9)
        Services.run(FileTransferJeeODrive.class);
        // Waits for the message whose packet id carries type 9 after Ravi's jid.
        Message sent = ravi.next("the picture", m -> m.getPacketID().startsWith(ravi.account.jid() + ":9:"));
        assertTrue(((String) sent.getProperty("filename")).endsWith(".caix.jpg"));
        // The uploaded file, once decrypted and downloaded, must be larger than the photo file
        // alone.
        assertTrue(Peer.download(Peer.decrypt(sent.getBody())).length > photo.length());
        assertTrue(ChatScreen.showsMedia(ChatScreen.row(chat, 1)));
        // Row 1 is the picture, and its tick reads sent.
        assertEquals("sent", ChatScreen.tick(chat, 1));

        // a photo from Ravi
        ravi.sendFile(asha, 1, pictureFile("beach.jpg", image("jpg")));
        Wait.until("Ravi's photo shown", () -> ChatScreen.count(chat) == 3);
        assertTrue(ChatScreen.showsMedia(ChatScreen.row(chat, 2)));
    }

    @Test
    public void gifVideoAndFileBothWays() throws Exception {
        TestAccount asha = TestAccount.create("Asha");
        Peer ravi = Peer.register("Ravi");
        MainScreenActivity main = App.startLoggedIn(asha);
        Services.bindable(FileTransferJeeODrive.class);
        ravi.sendText(asha, "any news?");
        ChatActivity chat = ChatScreen.openFromChatList(main, "any news?");
        View tools = chat.findViewById(R.id.chat_tools_framelayout_id);

        // a GIF from the gallery goes as it is
        File gif = pictureFile("dance.gif", image("gif"));
        chat.findViewById(R.id.chat_tools_id).performClick();
        Screen.click(tools, chat.getString(R.string.gallery));
        App.acceptPermissions(chat);
        ChatScreen.answer(chat, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gif)));
        Services.run(FileTransferJeeODrive.class);
        Message sent = ravi.next("the GIF", m -> m.getPacketID().startsWith(ravi.account.jid() + ":19:"));
        // The GIF must arrive byte for byte as it was written.
        assertArrayEquals(Files.readAllBytes(gif.toPath()), Peer.download(Peer.decrypt(sent.getBody())));

        // a picked picture that is gone by now is refused
        chat.findViewById(R.id.chat_tools_id).performClick();
        Screen.click(tools, chat.getString(R.string.gallery));
        // Points the pick at a file name that was never written, so no content exists behind the
        // URI.
        ChatScreen.answer(chat, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(gif.getParent(), "deleted.jpg"))));
        assertTrue(Screen.shows(chat, chat.getString(R.string.error_content_not_found)));
        // The refused pick adds no row; only Ravi's message and the GIF remain.
        assertEquals(2, ChatScreen.count(chat));

        // a video from the gallery, through its preview
        File video = pictureFile("party.mp4", "a short film".getBytes("UTF-8"));
        chat.findViewById(R.id.chat_tools_id).performClick();
        Screen.click(tools, chat.getString(R.string.grid_video));
        // The video tool opens a dialog that offers the gallery.
        Screen.clickInDialog(chat.getString(R.string.gallery));
        ChatScreen.answer(chat, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        VideoSendActivity preview = Wait.follow(chat, VideoSendActivity.class);
        preview.findViewById(R.id.send_video_id).performClick();
        ChatScreen.settle();
        shadowOf(chat).receiveResult(new Intent(chat, VideoSendActivity.class), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        ChatScreen.settle();
        Services.run(FileTransferJeeODrive.class);
        sent = ravi.next("the video", m -> m.getPacketID().startsWith(ravi.account.jid() + ":2:"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Peer.download(Peer.decrypt(sent.getBody())));

        // any file, picked through the chooser
        File pdf = pictureFile("menu.pdf", "%PDF-1.4 menu".getBytes("UTF-8"));
        chat.findViewById(R.id.chat_tools_id).performClick();
        Screen.click(tools, chat.getString(R.string.grid_file));
        Intent chooser = ChatScreen.answer(chat, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        // Files are picked through a chooser intent rather than the gallery pick.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Services.run(FileTransferJeeODrive.class);
        sent = ravi.next("the file", m -> m.getPacketID().startsWith(ravi.account.jid() + ":25:"));
        assertEquals("menu.pdf", sent.getProperty("filename"));
        // Row 3 must show the file by its name and its PDF kind; the full row list serves as the
        // failure message.
        assertTrue(ChatScreen.rows(chat).toString(), ChatScreen.rows(chat).get(3).contains("menu (PDF)"));

        // the same kinds from Ravi
        ravi.sendFile(asha, 19, pictureFile("wave.gif", image("gif")));
        ravi.sendFile(asha, 2, pictureFile("goal.mp4", "another film".getBytes("UTF-8")));
        ravi.sendFile(asha, 25, pictureFile("tickets.pdf", "%PDF-1.4 tickets".getBytes("UTF-8")));
        // Ravi's three messages raise the count from four to seven, filling rows 4, 5 and 6.
        Wait.until("Ravi's GIF, video and file shown", () -> ChatScreen.count(chat) == 7);
        assertTrue(ChatScreen.showsMedia(ChatScreen.row(chat, 4)));
        // The received video row shows its play button.
        assertEquals(View.VISIBLE, ChatScreen.row(chat, 5).findViewById(R.id.chat_message_play_id).getVisibility());
        assertTrue(ChatScreen.rows(chat).get(6), ChatScreen.rows(chat).get(6).contains("tickets (PDF)"));
    }

    @Test
    @Config(shadows = Location.Geocoder.class)
    public void locationOnTheMapAndAContactCardBothWays() throws Exception {
        Peer ravi = Peer.register("Ravi");
        PhoneBook.add(ravi.account);
        // A phone book entry with no app account, used as the contact card to send.
        PhoneBook.add("Meena Iyer", "+91 9876543210");
        TestAccount asha = TestAccount.create("Asha");
        // Location is off when Asha logs in, so the first location tap meets the "Location is off"
        // dialog.
        Location.off();
        MainScreenActivity main = App.startLoggedIn(asha);
        Services.bindable(FileTransferJeeODrive.class);
        // Grants storage permission ahead of time, since the received place and card files need
        // it.
        ChatScreen.allowStorage();
        ravi.sendText(asha, "where are you?");
        ChatActivity chat = ChatScreen.openFromChatList(main, "where are you?");
        View tools = chat.findViewById(R.id.chat_tools_framelayout_id);

        // with the phone's location off the app asks to turn it on
        chat.findViewById(R.id.chat_tools_id).performClick();
        Screen.click(tools, chat.getString(R.string.grid_location));
        App.acceptPermissions(chat);
        assertTrue(Screen.dialogTexts().contains("Location is off"));
        Screen.clickInDialog(chat.getString(R.string.cancel));

        // on: the map shows where the phone is, with its address; that place is sent
        Location.at(12.9716, 77.5946, "Bengaluru", "Ashok Nagar", "Brigade Road");
        chat.findViewById(R.id.chat_tools_id).performClick();
        Screen.click(tools, chat.getString(R.string.grid_location));
        LocationSendActivity map = Wait.follow(chat, LocationSendActivity.class);
        String address = "Brigade Road, Ashok Nagar, Bengaluru";
        // The service run sits inside the condition so it repeats on each try; the wait ends once
        // the map shows the joined address.
        Wait.until("the address on the map", () -> Services.run(JeeOPlusLocationManager.FetchAddressIntentService.class) >= 0 && Screen.shows(map, address));
        map.findViewById(R.id.send_location_id).performClick();
        Wait.until("the place picked", map::isFinishing);
        shadowOf(chat).receiveResult(new Intent(chat, LocationSendActivity.class), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        ChatScreen.settle();
        Services.run(FileTransferJeeODrive.class);
        Message sent = ravi.next("the place", m -> m.getPacketID().startsWith(ravi.account.jid() + ":4:"));
        byte[] place = Peer.download(Peer.decrypt(sent.getBody()));
        // The place goes out as an uploaded document that carries the latitude and longitude as
        // XML elements.
        assertTrue(new String(place, "UTF-8").contains("<latitude>12.9716</latitude><longitude>77.5946</longitude>"));
        // The sent place row starts with the address.
        assertTrue(ChatScreen.rows(chat).get(1).startsWith(address + " | "));

        // a contact of the phone's
        chat.findViewById(R.id.chat_tools_id).performClick();
        Screen.click(tools, chat.getString(R.string.grid_contact));
        ContactSendActivity contacts = Wait.follow(chat, ContactSendActivity.class);
        Ui.tap(contacts, "Meena Iyer");
        contacts.findViewById(R.id.send_contact_id).performClick();
        ChatScreen.settle();
        shadowOf(chat).receiveResult(new Intent(chat, ContactSendActivity.class), shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        ChatScreen.settle();
        Services.run(FileTransferJeeODrive.class);
        sent = ravi.next("the card", m -> m.getPacketID().startsWith(ravi.account.jid() + ":3:"));
        byte[] card = Peer.download(Peer.decrypt(sent.getBody()));
        // The card holds the number without the "+91 " prefix, while the row shows the name, a
        // newline, then the number with that prefix.
        assertTrue(new String(card, "UTF-8").contains("<phonenumber>9876543210</phonenumber><displayname>Meena Iyer</displayname>"));
        assertTrue(ChatScreen.rows(chat).get(2).startsWith("Meena Iyer\n+91 "));

        // the same from Ravi
        ravi.sendFile(asha, 4, pictureFile("place.xml", place));
        ravi.sendFile(asha, 3, pictureFile("card.xml", card));
        // Ravi's two messages become rows 3 and 4.
        Wait.until("Ravi's place and card", () -> ChatScreen.count(chat) == 5);
        assertTrue(ChatScreen.rows(chat).get(3).startsWith(address + " | "));
        assertTrue(ChatScreen.showsMedia(ChatScreen.row(chat, 3)));
        assertTrue(ChatScreen.rows(chat).get(4).startsWith("Meena Iyer\n+91 "));
    }

    /** A picture in the phone's gallery folder. */
    static File pictureFile(String name, byte[] content) throws IOException {
        // Files go under the external pictures folder; mkdirs is harmless if the folder already
        // exists.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        File file = new File(folder, name);
        // Files.write replaces any file of the same name, so a reused name holds the latest
        // content.
        Files.write(file.toPath(), content);
        return file;
    }

    static byte[] resource(ChatActivity chat, int resId) throws IOException {
        try (InputStream in = chat.getResources().openRawResource(resId)) {
            // Reads the whole raw resource into bytes; try-with-resources closes the stream even
            // if reading fails.
            return org.apache.commons.io.IOUtils.toByteArray(in);
        }
    }

    /** A small picture in the format (png, gif, jpg). */
    static byte[] image(String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank 48 by 32 RGB image in the given format, returning a fresh byte array on
        // each call.
        ImageIO.write(new java.awt.image.BufferedImage(48, 32, java.awt.image.BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }
}
