/*
 * Exercises group membership from the profile screen and checks the results through the peers' own
 * room connections. In the first test an admin swaps one member for another and then leaves,
 * handing ownership to Bob. In the others, the last member leaving removes the room from the
 * server, a plain member sees the list with the admin marked and leaves, and a leave list in a
 * subject keeps departed members off the list. createGroup and openProfile drive the shared
 * screens, and jids turns room affiliates into comparable strings.
 */
package quarivik.jeeoplus.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;

/** A group's members changed on its profile, an admin named, the group left. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest {

    @Test
    public void adminAddsAndRemovesMembersThenLeavesTheGroupToAnother() throws Exception {
        TestAccount me = TestAccount.create("Asha").registerInApp();
        Peer bob = Peer.register("Bob");
        Peer cat = Peer.register("Cat");
        Peer dan = Peer.register("Dan");
        // All three are saved in Asha's phone book so the members screen lists them.
        for (Peer peer : new Peer[] {bob, cat, dan}) {
            peer.addToPhoneBook(me);
        }
        MainScreenActivity main = App.startLoggedIn(me);
        // Asha creates the group, so she is its admin; only Bob and Cat are picked.
        ChatActivity chat = createGroup(main, "Book club", "Bob", "Cat");
        String room = chat.getIntent().getStringExtra("to");
        // Bob's room handle is kept so affiliations can later be read from a member's side.
        MultiUserChat bobsRoom = bob.join(bob.nextInvitation());
        cat.join(cat.nextInvitation());

        // Cat out, Dan in
        GroupPrivateProfileActivity profile = openProfile(chat);
        // On the admin's profile this row opens the admin members screen, as it does on creation.
        profile.findViewById(R.id.invite_to_group_layout_id).performClick();
        GroupPrivateMembersAdminActivity members = Wait.follow(profile, GroupPrivateMembersAdminActivity.class);
        RecyclerView list = members.findViewById(R.id.listview_id);
        // Four rows: Asha herself and the three contacts.
        Wait.until("self and the contacts listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // Cat is already a member, so this tap deselects her, while the tap on Dan selects him.
        Ui.tap(members, "Cat");
        Ui.tap(members, "Dan");
        members.findViewById(R.id.send_action_id).performClick();
        // Returning to the profile is what applies the change.
        Wait.result(members, profile);

        // Dan receives an invitation to the same room.
        assertEquals(room, dan.nextInvitation());
        // Waits until the member list, read through Bob's connection, holds two jids.
        Wait.until("Cat's membership revoked", () -> jids(bobsRoom.getMembers()).size() == 2);
        List<String> now = jids(bobsRoom.getMembers());
        // Those two are Bob and Dan, so Cat is gone.
        assertTrue(now.contains(bob.account.jid()) && now.contains(dan.account.jid()));

        // Asha leaves: Bob, the first member, becomes the admin
        profile.findViewById(R.id.menu_options_id).performClick();
        // Leave is in the options dialog and is then confirmed in a second dialog.
        Ui.tap(Ui.dialog(), profile.getString(R.string.leave_group_title));
        Ui.tap(Ui.dialog(), profile.getString(R.string.leave));
        // The handover arrives as a subject whose admin field names Bob.
        Message handedOver = bob.next("the profile naming a new admin", m -> m.getSubject() != null
                && bob.account.userName.equals(GroupChatHelper.getDecodedMediaInfo(m.getSubject(), "admin:")));
        // Bob and Dan remain.
        assertEquals("2", GroupChatHelper.getDecodedMediaInfo(handedOver.getSubject(), "count:"));
        Wait.until("the profile closed", profile::isFinishing);
        // Bob is now the room's only owner.
        assertEquals(java.util.Collections.singletonList(bob.account.jid()), jids(bobsRoom.getOwners()));
        // Asha keeps no admin affiliation.
        assertFalse(jids(bobsRoom.getAdmins()).contains(me.jid()));
        // Locally, the group's cached data is dropped and the room is taken out of the grouplist
        // preference, which may be absent altogether.
        Wait.until("the group gone from Asha's groups", () -> JeeOPlusUserData.getInstance().getCachedUserData(room) == null
                && (JeeOPlusPreferences.getStringSet("grouplist") == null || !JeeOPlusPreferences.getStringSet("grouplist").contains(room)));
    }

    @Test
    public void theLastMemberLeavingDestroysTheGroup() throws Exception {
        TestAccount me = TestAccount.create("Asha").registerInApp();
        Peer bob = Peer.register("Bob");
        MainScreenActivity main = App.startLoggedIn(me);
        // With no contacts given, createGroup skips the members screen.
        ChatActivity chat = createGroup(main, "Just me");
        String room = chat.getIntent().getStringExtra("to");
        // The lookup from Bob's connection succeeds here, proving the room exists before the
        // leave.
        MultiUserChat.getRoomInfo(bob.connection(), room);

        GroupPrivateProfileActivity profile = openProfile(chat);
        profile.findViewById(R.id.menu_options_id).performClick();
        Ui.tap(Ui.dialog(), profile.getString(R.string.leave_group_title));
        Ui.tap(Ui.dialog(), profile.getString(R.string.leave));
        Wait.until("the profile closed", profile::isFinishing);
        try {
            // After the last member leaves, the same lookup must fail.
            MultiUserChat.getRoomInfo(bob.connection(), room);
            fail("the room is still there");
        } catch (XMPPException e) {
            // The failure must carry error code 404, not some other error.
            assertEquals(404, e.getXMPPError().getCode());
        }
    }

    @Test
    public void aMemberSeesTheMembersAndLeaves() throws Exception {
        TestAccount me = TestAccount.create("Asha").registerInApp();
        Peer bob = Peer.register("Bob");
        Peer cat = Peer.register("Cat");
        MainScreenActivity main = App.startLoggedIn(me);
        // Bob creates the group, so Asha is a plain member.
        String room = bob.createGroup("Choir", me, cat.account);
        Ui.tap(main, "Choir");
        ChatActivity chat = Wait.follow(main, ChatActivity.class);
        GroupPrivateProfileActivity profile = openProfile(chat);

        // For a member, this row opens GroupPrivateMembersListActivity instead of the admin
        // screen.
        profile.findViewById(R.id.invite_to_group_layout_id).performClick();
        GroupPrivateMembersListActivity list = Wait.follow(profile, GroupPrivateMembersListActivity.class);
        // All three members appear, Asha included.
        Wait.until("the members listed", () -> Screen.shows(list, "Bob") && Screen.shows(list, "Asha") && Screen.shows(list, "Cat"));
        // The admin label is shown on the list.
        assertTrue(Screen.shows(list, list.getString(R.string.admin_user)));
        // The list is closed so the profile is in front again.
        list.finish();

        profile.findViewById(R.id.menu_options_id).performClick();
        Ui.tap(Ui.dialog(), profile.getString(R.string.leave_group_title));
        Ui.tap(Ui.dialog(), profile.getString(R.string.leave));
        // Leaving as a member sends a subject with Asha's name in its leave field.
        Message left = bob.next("the profile with Asha gone", m -> m.getSubject() != null
                && me.userName.equals(GroupChatHelper.getDecodedMediaInfo(m.getSubject(), "leave:")));
        // Bob and Cat are counted.
        assertEquals("2", GroupChatHelper.getDecodedMediaInfo(left.getSubject(), "count:"));
        Wait.until("the profile closed", profile::isFinishing);
    }

    @Test
    public void membersWhoLeftAreNotListed() throws Exception {
        TestAccount me = TestAccount.create("Asha").registerInApp();
        Peer bob = Peer.register("Bob");
        Peer cat = Peer.register("Cat");
        Peer dan = Peer.register("Dan");
        MainScreenActivity main = App.startLoggedIn(me);
        // Four members: Bob as creator, with Asha, Cat and Dan.
        String room = bob.createGroup("Choir", me, cat.account, dan.account);
        Wait.until("the group in the chat list", () -> Screen.shows(main, "Choir"));

        // Cat left, then Dan: Dan's app sends the profile with both in the leave list
        dan.join(dan.nextInvitation());
        // Dan's subject keeps the name, sets the count to 2 and passes both departed names, joined
        // by a comma, as the last argument.
        dan.changeSubject(room, GroupChatHelper.makeEncodedMediaInfo(System.currentTimeMillis(), room, dan.account.userName,
                bob.account.userName, "Choir", 2, null, null, cat.account.userName + "," + dan.account.userName));
        // The cached profile's member count becomes 2 once Asha's app has read the subject.
        Wait.until("the profile without Cat and Dan", () -> {
            JeeOPlusUserData.UserData group = JeeOPlusUserData.getInstance().getCachedUserData(room);
            return group != null && group.mGroupMemberCount == 2;
        });

        Ui.tap(main, "Choir");
        GroupPrivateProfileActivity profile = openProfile(Wait.follow(main, ChatActivity.class));
        profile.findViewById(R.id.invite_to_group_layout_id).performClick();
        GroupPrivateMembersListActivity list = Wait.follow(profile, GroupPrivateMembersListActivity.class);
        // Bob and Asha are listed, while the two names in the leave list are not.
        Wait.until("the members listed", () -> Screen.shows(list, "Bob") && Screen.shows(list, "Asha"));
        assertFalse(Screen.shows(list, "Cat"));
        assertFalse(Screen.shows(list, "Dan"));
    }

    /** Creates a group from the main screen's group button with the contacts of these names; returns its chat. */
    static ChatActivity createGroup(MainScreenActivity main, String name, String... contacts) {
        main.findViewById(R.id.common_toolbar_group_id).performClick();
        GroupPrivateRegistrationActivity create = Wait.follow(main, GroupPrivateRegistrationActivity.class);
        // The members screen is opened only when there is someone to pick, and the name is filled
        // in either way.
        if (contacts.length > 0) {
            create.findViewById(R.id.invite_to_group_layout_id).performClick();
            GroupPrivateMembersAdminActivity members = Wait.follow(create, GroupPrivateMembersAdminActivity.class);
            // Each name is tapped once, which selects it.
            for (String contact : contacts) {
                Ui.tap(members, contact);
            }
            members.findViewById(R.id.send_action_id).performClick();
            // The picks return to the registration screen before the name is set.
            Wait.result(members, create);
        }
        ((EditText) create.findViewById(R.id.group_displayname_id)).setText(name);
        // OK creates the group and opens its chat, which is returned.
        create.findViewById(R.id.ok_button_id).performClick();
        return Wait.follow(create, ChatActivity.class);
    }

    static GroupPrivateProfileActivity openProfile(ChatActivity chat) {
        // The chat toolbar opens the group's profile, which is returned once started.
        chat.findViewById(R.id.chat_toolbar_user_layout_id).performClick();
        return Wait.follow(chat, GroupPrivateProfileActivity.class);
    }

    /**
     * Collects each affiliate's jid so lists can be compared with account jids.
     */
    private static List<String> jids(java.util.Collection<Affiliate> affiliates) {
        List<String> jids = new ArrayList<>();
        for (Affiliate affiliate : affiliates) {
            jids.add(affiliate.getJid());
        }
        return jids;
    }
}
