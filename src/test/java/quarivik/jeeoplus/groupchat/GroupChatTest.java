/*
 * Runs a three-account group chat against the test server. Bob creates a room and invites Asha,
 * whose app is driven through the UI, and Cat, a plain peer. Text goes both ways, and a subject
 * change by Cat renames the group on Asha's screen. Asha's profile edits (photo, video, name) must
 * then reach Bob together in one encoded subject, read back with GroupChatHelper.
 */
package quarivik.jeeoplus.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;

/** A group chat between three accounts, and its profile changed by a member. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    @Test
    public void messagesGoBothWaysAndTheProfileChangeReachesTheOthers() throws Exception {
        TestAccount me = TestAccount.create("Asha").registerInApp();
        Peer bob = Peer.register("Bob");
        Peer cat = Peer.register("Cat");
        MainScreenActivity main = App.startLoggedIn(me);

        // Bob makes a group with Asha and Cat: Asha's app joins it on the invitation
        String room = bob.createGroup("Hikers", me, cat.account);
        // Asha never accepts by hand, so the group appearing in her chat list shows her app joined
        // on the invitation.
        Wait.until("the group in the chat list", () -> Screen.shows(main, "Hikers"));
        // Cat's invitation names the same room. Cat joins before Bob sends, so Bob's message
        // reaches Cat too.
        assertEquals(room, cat.nextInvitation());
        cat.join(room);

        Ui.tap(main, "Hikers");
        ChatActivity chat = Wait.follow(main, ChatActivity.class);
        // The chat is opened on the room address, passed in the to extra.
        assertEquals(room, chat.getIntent().getStringExtra("to"));

        bob.sendGroupText(room, "Hello hikers");
        // A group message shows the sender's name beside the text.
        Wait.until("Bob's message shown with his name", () -> Screen.shows(chat, "Hello hikers") && Screen.shows(chat, "Bob"));

        ((EditText) chat.findViewById(R.id.chat_edit_text)).setText("Hi both");
        // Sent to the room, so each peer receives it with Asha as the sender.
        chat.findViewById(R.id.chat_send_id).performClick();
        assertEquals("Hi both", bob.nextGroupText(room, me));
        assertEquals("Hi both", cat.nextGroupText(room, me));
        // Cat also received Bob's earlier message, having joined before it was sent.
        assertEquals("Hello hikers", cat.nextGroupText(room, bob.account));

        // Cat renames the group: Asha sees the new name
        cat.changeSubject(room, GroupChatHelper.makeEncodedMediaInfo(System.currentTimeMillis(), room, cat.account.userName,
                bob.account.userName, "Ridge walkers", 3, null, null, ""));
        // The subject Cat set carries the new name among the fields GroupChatHelper encodes, and
        // Asha's chat picks the name out of it.
        Wait.until("the new name shown", () -> Screen.shows(chat, "Ridge walkers"));

        // Asha changes the group's name, photo and video on its profile
        chat.findViewById(R.id.chat_toolbar_user_layout_id).performClick();
        // Tapping the chat toolbar opens the group's profile.
        GroupPrivateProfileActivity profile = Wait.follow(chat, GroupPrivateProfileActivity.class);
        profile.findViewById(R.id.profilephoto_icon_id).performClick();
        // Permissions are granted before the photo source dialog appears.
        App.acceptPermissions(profile);
        Ui.tap(Ui.dialog(), profile.getString(R.string.gallery));
        // The gallery pick is answered with a real PNG file from GroupCreateTest.photo.
        shadowOf(profile).receiveResult(Wait.nextStarted(profile), Activity.RESULT_OK, new Intent().setData(GroupCreateTest.photo(profile)));
        profile.findViewById(R.id.profilevideo_icon_id).performClick();
        Ui.tap(Ui.dialog(), profile.getString(R.string.camera));
        // The camera intent carries, in its output extra, the path the recording is written to.
        Intent recorder = Wait.nextStarted(profile);
        // A few bytes are written there so the file exists and has content to upload.
        Files.write(new File(recorder.getStringExtra("output")).toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The result names the same file in outputFileName.
        shadowOf(profile).receiveResult(recorder, Activity.RESULT_OK, new Intent().putExtra("outputFileName", recorder.getStringExtra("output")));
        ((EditText) profile.findViewById(R.id.profilename_id)).setText("Summit crew");
        // Leaving the profile with Back is what sends the changes.
        profile.onBackPressed();

        // bob.next waits for a message meeting the predicate: the new name plus both an image and
        // a video field in the same subject.
        Message changed = bob.next("the new profile", m -> m.getSubject() != null
                && "Summit crew".equals(GroupChatHelper.getDecodedMediaInfo(m.getSubject(), "name:"))
                && GroupChatHelper.getDecodedMediaInfo(m.getSubject(), "image:") != null
                && GroupChatHelper.getDecodedMediaInfo(m.getSubject(), "video:") != null);
        // The nick field names Asha as the member who made the change.
        assertEquals(me.userName, GroupChatHelper.getDecodedMediaInfo(changed.getSubject(), "nick:"));
        // The video is sent as an uploaded file URL, not as a local path.
        assertTrue(GroupChatHelper.getDecodedMediaInfo(changed.getSubject(), "video:").startsWith("https://files.example/drive/"));
    }
}
