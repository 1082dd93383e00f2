/*
 * Creates a private group through the registration screen. Asha picks two contacts on the members
 * screen, adds a gallery photo and is refused without a name. She then names the group and lands
 * in its chat. The peers check the server side: both are invited, and the subject Bob reads holds
 * the name, count, admin and an uploaded image URL. A second test checks that the emoticon panel's
 * backspace deletes a backwards selection, and photo writes a real PNG that GroupChatTest reuses.
 */
package quarivik.jeeoplus.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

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

/** Create a group from the main screen, with members picked from the contacts, a name and a photo. */
@RunWith(RobolectricTestRunner.class)
public class GroupCreateTest {

    @Test
    public void theGroupIsMadeOnTheServerAndTheMembersAreInvited() throws Exception {
        TestAccount me = TestAccount.create("Asha").registerInApp();
        Peer bob = Peer.register("Bob");
        Peer cat = Peer.register("Cat");
        bob.addToPhoneBook(me);
        cat.addToPhoneBook(me);
        MainScreenActivity main = App.startLoggedIn(me);

        // The toolbar's group button starts the registration screen.
        main.findViewById(R.id.common_toolbar_group_id).performClick();
        GroupPrivateRegistrationActivity create = Wait.follow(main, GroupPrivateRegistrationActivity.class);

        // the members: both contacts picked
        create.findViewById(R.id.invite_to_group_layout_id).performClick();
        // For a new group, the invite row opens the admin members screen.
        GroupPrivateMembersAdminActivity members = Wait.follow(create, GroupPrivateMembersAdminActivity.class);
        RecyclerView list = members.findViewById(R.id.listview_id);
        // Waits until the adapter holds exactly the two phone-book contacts.
        Wait.until("the contacts listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Screen.hasRoom is checked on Bob's row before it is tapped.
        assertTrue(Screen.hasRoom(Ui.find(members.getWindow().getDecorView(), "Bob")));
        Ui.tap(members, "Bob");
        Ui.tap(members, "Cat");
        // After two taps the count text reads "2 of 32", built from the label strings.
        assertTrue(Screen.shows(members, members.getString(R.string.group_members_count) + " 2 " + members.getString(R.string.label_of) + " 32"));
        members.findViewById(R.id.send_action_id).performClick();
        // Wait.result hands the members screen's result back to the registration screen.
        Wait.result(members, create);

        // the photo: from the gallery
        create.findViewById(R.id.groupphoto_icon_id).performClick();
        // Permissions are accepted before the photo source dialog.
        App.acceptPermissions(create);
        Ui.tap(Ui.dialog(), create.getString(R.string.gallery));
        // The gallery is answered with a file URI instead of a real picker.
        shadowOf(create).receiveResult(Wait.nextStarted(create), Activity.RESULT_OK, new Intent().setData(photo(create)));

        // no name: refused
        create.findViewById(R.id.ok_button_id).performClick();
        // Pressing OK with an empty name must show the invalid name message.
        Wait.until("the name asked for", () -> Screen.shows(create, create.getString(R.string.invalid_displayname)));

        ((EditText) create.findViewById(R.id.group_displayname_id)).setText("Trek club");
        // The same button, now with a name, creates the room and opens its chat.
        create.findViewById(R.id.ok_button_id).performClick();
        ChatActivity chat = Wait.follow(create, ChatActivity.class);
        // The room address comes from the chat's to extra, and each peer's invitation must name
        // it.
        String room = chat.getIntent().getStringExtra("to");
        assertTrue(Screen.shows(chat, "Trek club"));

        // both members are invited, may join the room and find the group's profile there
        assertEquals(room, bob.nextInvitation());
        // Both peers are invited, and neither has joined yet.
        assertEquals(room, cat.nextInvitation());
        bob.join(room);
        // Joining lets Bob read the room's subject, which holds the encoded profile.
        String subject = bob.nextSubject(room);
        assertEquals("Trek club", GroupChatHelper.getDecodedMediaInfo(subject, "name:"));
        // count is 3: Asha plus the two contacts picked.
        assertEquals("3", GroupChatHelper.getDecodedMediaInfo(subject, "count:"));
        // The creator is recorded as admin.
        assertEquals(me.userName, GroupChatHelper.getDecodedMediaInfo(subject, "admin:"));
        String image = GroupChatHelper.getDecodedMediaInfo(subject, "image:");
        // The photo went up as a file URL; on failure, the assertion message shows the image value
        // itself.
        assertTrue(image, image.startsWith("https://files.example/drive/"));
        // Cat's join must succeed too.
        cat.join(room);
    }

    @Test
    public void aNameSelectedBackwardsIsDeletedWithTheEmoticonBackspace() throws Exception {
        TestAccount me = TestAccount.create("Asha").registerInApp();
        MainScreenActivity main = App.startLoggedIn(me);
        main.findViewById(R.id.common_toolbar_group_id).performClick();
        GroupPrivateRegistrationActivity create = Wait.follow(main, GroupPrivateRegistrationActivity.class);

        // " club" selected from its end back to the space, as shift and the left arrow do
        EditText name = create.findViewById(R.id.group_displayname_id);
        // The text is nine characters long, and index 4 is the space.
        name.setText("Trek club");
        // Anchor at 9 and focus at 4 give a backwards selection covering " club".
        name.setSelection(9, 4);
        // The emoticon button brings up the panel that holds the backspace key.
        create.findViewById(R.id.displayname_emotion_id).performClick();
        View backspace = create.findViewById(R.id.chat_tools_backspace_id);
        long now = SystemClock.uptimeMillis();
        // A down event and an up event, 10 ms apart, are sent as raw touch events at the view's
        // origin.
        backspace.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        backspace.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 0, 0, 0));
        // The whole selection is removed, not one character: "Trek club" without indices 4 to 9
        // leaves "Trek".
        assertEquals("Trek", name.getText().toString());
    }

    /** A picture in the phone's gallery. */
    static Uri photo(Activity activity) throws Exception {
        // The file is written to the activity's cache, where the returned file URI points.
        File file = new File(activity.getCacheDir(), "mountains.png");
        // A 300 by 200 bitmap filled with one colour.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Saved as PNG, and the stream is closed before the URI is returned.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
