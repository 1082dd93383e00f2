/*
 * Robolectric tests of the storyline tab, with a registered Peer playing a friend's phone. The
 * static helpers use Smack pubsub on the peer's own connection to post to the friend's node and to
 * read Asha's node. They also find Asha's local items by text and find on-screen rows. Two kinds
 * of encrypted chat message connect the phones. A "JeeOPlusStoryLineSubscribe" message carries a
 * poster's full JID, and the other side then pulls that poster's node. A
 * "JeeOPlusStoryLineStatusRead" message carries the time of an item that was read. startWithFriend
 * fixes the order: Ravi posts before Asha exists, Asha logs in and opens the tab, and only then
 * does Ravi add her.
 */
package quarivik.jeeoplus.pubsubstoryline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.pubsub.AccessModel;
import org.jivesoftware.smackx.pubsub.ConfigureForm;
import org.jivesoftware.smackx.pubsub.FormType;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.chat.ImageSendActivity;
import quarivik.jeeoplus.chat.MessageForwardActivity;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusCrypto;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.media.JeeOPlusMediaRecorderActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/** The storyline (tab 0): the own node, posts of text and a photo, friends' posts, read receipts and item actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class StoryLineTest {

    /** A friend's phone: its storyline node (made at its first login), a post to it, and word to the friends. */
    static void post(Peer friend, TestAccount to, String text) throws Exception {
        // The manager uses the friend's own connection, so the node is created and written as him.
        PubSubManager pubsub = new PubSubManager(friend.connection());
        // Nodes are named "storyline_" plus the user name, the same rule that node() reads by.
        String nodeName = "storyline_" + friend.account.userName;
        LeafNode node;
        try {
            // Fetching a node that does not exist yet throws, and the catch then creates it.
            node = (LeafNode) pubsub.getNode(nodeName);
        } catch (Exception e) {
            ConfigureForm form = new ConfigureForm(FormType.submit);
            // The node is open-access so other users can read it, keeps its items, and is
            // configured to keep at most five.
            form.setAccessModel(AccessModel.open);
            form.setPersistentItems(true);
            form.setMaxItems(5);
            node = (LeafNode) pubsub.createNode(nodeName, form);
        }
        // One timestamp serves as both the item's time and the suffix of the word's packet id.
        long time = System.currentTimeMillis();
        JeeOPlusStoryLine.HeadlineData item = JeeOPlusStoryLine.HeadlineData.newBuilder().setUserName(friend.account.userName)
                .setTime(time).setType(1).setShareInfo("Favorites").setSubType(1).setMessageText(text).build();
        // The item id counts the existing items: with one item already on the node, this one
        // becomes storylinestate2. The encrypted protobuf sits inside a storylinestate element in
        // the payload.
        node.send(new PayloadItem<>("storylinestate" + (node.getItems().size() + 1), new SimplePayload("entry",
                "quarivik:jeeoplus:pubsub:storylinestate", "<storylinestate>" + CoreHelper.encryptProtoData(item) + "</storylinestate>")));
        // Passing null skips the word, as startWithFriend does before Asha's account exists.
        if (to != null) {
            Message message = new Message(to.jid() + "/default", Message.Type.chat);
            // The packet id ends with the post's time.
            message.setPacketID("JeeOPlusStoryLineSubscribe" + time);
            // The body is the poster's encrypted full JID, which tells the receiver whose node to
            // pull.
            message.setBody(Peer.encrypt(friend.account.jid() + "/default"));
            friend.sendPacket(message);
        }
    }

    /** The items of a user's storyline node on the stand-in, as a friend's phone reads them. */
    static List<JeeOPlusStoryLine.HeadlineData> node(Peer reader, TestAccount owner) throws Exception {
        // The node is read through the reader's connection, as a friend's phone would read it.
        LeafNode leaf = (LeafNode) new PubSubManager(reader.connection()).getNode("storyline_" + owner.userName);
        List<JeeOPlusStoryLine.HeadlineData> items = new ArrayList<>();
        for (Object item : leaf.getItems()) {
            String xml = ((PayloadItem<?>) item).getPayload().toXML();
            // Cuts out the text between the tags. 16 is the length of "<storylinestate>", so the
            // cut starts right after the opening tag.
            String text = xml.substring(xml.indexOf("<storylinestate>") + 16, xml.indexOf("</storylinestate>"));
            // The text is decrypted to raw bytes and parsed as a HeadlineData. The list keeps the
            // node's item order.
            items.add(JeeOPlusStoryLine.HeadlineData.parseFrom(JeeOPlusCrypto.getInstance().decryptAsBytes(text)));
        }
        return items;
    }

    /** The storyline item on the phone with this text. */
    static PubSubStoryLineDB.StoryLineData stored(String text) {
        ArrayList<PubSubStoryLineDB.StoryLineData> items = new ArrayList<>();
        // Reads Asha's local storyline rows into the list.
        PubSubStoryLine.getInstance().getPubSubStoryLineDB().getData(items, 0, 99);
        for (PubSubStoryLineDB.StoryLineData item : items) {
            // Returns the first exact text match. It returns null when there is none, and the
            // delete check relies on that.
            if (text.equals(item.mMessageText)) {
                return item;
            }
        }
        return null;
    }

    /** Asha's first login, her storyline shown with its first item; then Ravi, who has posted, puts her in his phone book. */
    static MainScreenActivity startWithFriend(TestAccount asha, Peer ravi) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Ravi posts before Asha exists, so no word is sent and his post can only arrive through a
        // later pull.
        post(ravi, null, "Back from the beach");
        MainScreenActivity main = App.startFirstLogin(asha);
        main.findViewById(R.id.storyline_layout_id).performClick();
        RecyclerView storyline = main.findViewById(R.id.recyclerView);
        // Asha's own status message is the first item, created at her first login.
        Wait.until("the first item", () -> Screen.texts(storyline).contains(asha.statusMessage));
        ravi.addToPhoneBook(asha);
        // The friend checks need Ravi in Asha's roster, so the helper waits for it before
        // returning.
        Wait.until("Ravi among Asha's friends", () -> JeeOPlusHelper.getRosterInfo(ravi.account.jid()) != null);
        return main;
    }

    @Test
    public void ownNodeTextAndPhotoPostsFriendsPostsAndReadReceipts() throws Exception {
        Peer ravi = Peer.register("Ravi");
        TestAccount asha = TestAccount.create("Asha");
        MainScreenActivity main = startWithFriend(asha, ravi);
        RecyclerView storyline = main.findViewById(R.id.recyclerView);
        // the first item's card (the status and the picture) as wide as the list
        assertEquals(storyline.getWidth(), storyline.getLayoutManager().getDecoratedMeasuredWidth(row(storyline, asha.statusMessage)));

        // first login: the own node with a first item (the status and the common picture)
        JeeOPlusStoryLine.HeadlineData first = node(ravi, asha).get(0);
        // Asha's node, read as Ravi, starts with her status message.
        assertEquals(asha.statusMessage, first.getMessageText());
        assertEquals("https://files.example/drive/uploads/moments/mymoments.caix.jpg", first.getImageUrl());

        // the friend's word: his posts pulled, and he is told they were seen
        Message word = new Message(asha.jid() + "/default", Message.Type.chat);
        // The suffix 0 takes the place of a time. The later filter for Asha's own word excludes
        // ids ending in Subscribe0, so this message cannot be mistaken for hers.
        word.setPacketID("JeeOPlusStoryLineSubscribe0");
        word.setBody(Peer.encrypt(ravi.account.jid() + "/default"));
        ravi.sendPacket(word);
        Wait.until("the friend's post", () -> Screen.texts(storyline).contains("Back from the beach"));
        Message read = ravi.next("a read receipt", m -> m.getPacketID().startsWith("JeeOPlusStoryLineStatusRead"));
        // The receipt carries the read item's time as a decimal string.
        assertEquals(Long.toString(stored("Back from the beach").mTime), JeeOPlusCrypto.getInstance().decrypt(read.getBody()));

        // a text post; posting nothing does nothing
        main.findViewById(R.id.fab_id).performClick();
        PubSubStoryLinePostActivity post = Wait.follow(main, PubSubStoryLinePostActivity.class);
        post.findViewById(R.id.post_id).performClick();
        // With empty text the post button leaves the screen open.
        assertFalse(post.isFinishing());
        ((EditText) post.findViewById(R.id.chat_edit_text)).setText("Off to the hills this weekend");
        post.findViewById(R.id.post_id).performClick();
        assertTrue(post.isFinishing());
        // The post screen's result is handed to the main screen by hand, which triggers its
        // handling of the new post.
        shadowOf(main).receiveResult(post.getIntent(), Activity.RESULT_OK, null);
        // Asha tells Ravi about her post. The packet-id suffix must equal the post's time, which
        // is checked below.
        Message told = ravi.next("word of the post", m -> m.getPacketID().startsWith("JeeOPlusStoryLineSubscribe") && !m.getPacketID().endsWith("Subscribe0"));
        Wait.until("the post on the node", () -> node(ravi, asha).size() == 2);
        // On the node the newest item comes last: the status first, then this post.
        JeeOPlusStoryLine.HeadlineData posted = node(ravi, asha).get(1);
        assertEquals("Off to the hills this weekend", posted.getMessageText());
        assertEquals(told.getPacketID(), "JeeOPlusStoryLineSubscribe" + posted.getTime());
        Wait.until("the post shown", () -> Screen.texts(storyline).contains("Off to the hills this weekend"));

        // a photo from the camera, through the info card
        storyline.getChildAt(0).findViewById(R.id.storyline_info_image_id).performClick();
        PubSubStoryLinePostActivity photo = Wait.follow(main, PubSubStoryLinePostActivity.class);
        App.acceptPermissions(photo);
        // Once the permissions are accepted, the post screen opens the in-app recorder.
        Intent camera = Wait.nextStarted(photo);
        assertEquals(JeeOPlusMediaRecorderActivity.class.getName(), camera.getComponent().getClassName());
        // Writes a 640x480 JPEG at the output path given to the recorder, so the returned result
        // points to a real photo file.
        try (FileOutputStream out = new FileOutputStream(camera.getStringExtra("output"))) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        // After the capture the photo goes through the image editing screen, which returns the
        // same file.
        Intent edit = Wait.nextStarted(photo);
        assertEquals(ImageSendActivity.class.getName(), edit.getComponent().getClassName());
        shadowOf(photo).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("file", edit.getStringExtra("file")));
        photo.findViewById(R.id.post_id).performClick();
        shadowOf(main).receiveResult(photo.getIntent(), Activity.RESULT_OK, null);
        Wait.until("the photo on the node", () -> node(ravi, asha).size() == 3);
        // The photo was uploaded, so the item stores a remote URL rather than a local path.
        assertTrue(node(ravi, asha).get(2).getImageUrl().startsWith("https://files.example/drive/"));

        // a new post of the friend: pulled when his word arrives
        post(ravi, asha, "Sunset at the lighthouse");
        Wait.until("the friend's new post", () -> Screen.texts(storyline).contains("Sunset at the lighthouse"));

        // the friend read the text post: who read it
        Message receipt = new Message(asha.jid() + "/default", Message.Type.chat);
        receipt.setPacketID("JeeOPlusStoryLineStatusRead" + System.currentTimeMillis());
        // The receipt's body is the read post's time, which is how Asha's phone matches it to her
        // item.
        receipt.setBody(Peer.encrypt(Long.toString(posted.getTime())));
        ravi.sendPacket(receipt);
        Wait.until("the read count", () -> stored("Off to the hills this weekend").mReadCount == 1);
        Wait.until("the read count shown", () -> Screen.texts(row(storyline, "Off to the hills this weekend")).contains("1"));
        // Tapping the read count opens a dialog that lists who read the post.
        row(storyline, "Off to the hills this weekend").findViewById(R.id.read_count_id).performClick();
        Wait.until("who read", () -> Screen.dialogTexts().contains("Ravi"));
    }

    @Test
    public void itemsDeletedCopiedSharedForwardedAndPosterChatOpened() throws Exception {
        Peer ravi = Peer.register("Ravi");
        TestAccount asha = TestAccount.create("Asha");
        MainScreenActivity main = startWithFriend(asha, ravi);
        RecyclerView storyline = main.findViewById(R.id.recyclerView);
        // The setup gives one friend's post and one own post, so the item actions below can be
        // tried on both.
        post(ravi, asha, "Sunset at the lighthouse");
        Wait.until("the friend's post", () -> Screen.texts(storyline).contains("Sunset at the lighthouse"));
        main.findViewById(R.id.fab_id).performClick();
        PubSubStoryLinePostActivity post = Wait.follow(main, PubSubStoryLinePostActivity.class);
        ((EditText) post.findViewById(R.id.chat_edit_text)).setText("Off to the hills this weekend");
        post.findViewById(R.id.post_id).performClick();
        shadowOf(main).receiveResult(post.getIntent(), Activity.RESULT_OK, null);
        Wait.until("the post shown", () -> Screen.texts(storyline).contains("Off to the hills this weekend"));

        // the poster's chat
        row(storyline, "Sunset at the lighthouse").findViewById(R.id.chat_id).performClick();
        Intent chat = Wait.nextStarted(main);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is addressed to the poster's bare JID.
        assertEquals(ravi.account.jid(), chat.getStringExtra("to"));

        // copy
        row(storyline, "Off to the hills this weekend").findViewById(R.id.option_menu_id).performClick();
        Screen.clickInDialog(main.getString(R.string.message_copy));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        Wait.until("the text copied", () -> clipboard.getPrimaryClip() != null);
        assertEquals("Off to the hills this weekend", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // share to another app
        row(storyline, "Off to the hills this weekend").findViewById(R.id.option_menu_id).performClick();
        Screen.clickInDialog(main.getString(R.string.title_activity_simpledatareceive));
        Intent send = Wait.nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the post, a blank line, then the download link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Off to the hills this weekend\n\nDownload link:"));

        // forward into Ravi's chat
        row(storyline, "Off to the hills this weekend").findViewById(R.id.option_menu_id).performClick();
        Screen.clickInDialog(main.getString(R.string.message_forward));
        Intent forwardIntent = Wait.nextStarted(main);
        // The forward screen gets the item only by its time, under "storylinetime".
        assertEquals(stored("Off to the hills this weekend").mTime, forwardIntent.getLongExtra("storylinetime", 0));
        // The forward screen is built by hand from the captured intent, because nextStarted only
        // returns the intent.
        MessageForwardActivity forward = org.robolectric.Robolectric.buildActivity(MessageForwardActivity.class, forwardIntent).setup().get();
        Screen.click(forward, "Ravi");
        forward.findViewById(R.id.send_id).performClick();
        Message forwarded = ravi.next("the forwarded post", m -> m.getPacketID().startsWith("JeeOPlusStoryLineMessage"));
        // Same decoding as a forwarded story: decrypt the body, decode the Base64, then parse the
        // protobuf.
        JeeOPlusStoryLine.HeadlineData item = JeeOPlusStoryLine.HeadlineData.parseFrom(
                CoreHelper.fromBase64String(JeeOPlusCrypto.getInstance().decrypt(forwarded.getBody()), false));
        assertEquals("Off to the hills this weekend", item.getMessageText());

        // delete
        row(storyline, "Sunset at the lighthouse").findViewById(R.id.option_menu_id).performClick();
        Screen.clickInDialog(main.getString(R.string.delete));
        Wait.until("the post deleted", () -> !Screen.texts(storyline).contains("Sunset at the lighthouse"));
        // The friend's post is removed from the local store as well as the screen.
        assertEquals(null, stored("Sunset at the lighthouse"));
    }

    static View row(RecyclerView list, String text) {
        // Only the list's current child views are searched, so a row that is not laid out cannot
        // be found. The error message lists every text shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screen.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row \"" + text + "\" in " + Screen.texts(list));
    }
}
