/*
 * Opens a contact's profile from the contacts tab and walks through its actions in order: last
 * seen after the contact disconnects, mute, block, unblock and a call. Blocking is checked through
 * delivery receipts. The contact logs back in, sends one text while blocked and one after
 * unblocking, and only the second may be reported delivered by the user's app. The package-visible
 * openProfile helper reaches the profile by a long press and the profile entry of the dialog.
 */
package quarivik.jeeoplus.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.iq.IQUserData;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/** A favorite's profile: last seen, mute, block and unblock, a call. */
@RunWith(RobolectricTestRunner.class)
public class ContactProfileTest {

    @Test
    public void lastSeenMuteBlockAndCall() throws Exception {
        TestAccount me = TestAccount.create("Asha").registerInApp();
        Peer bob = Peer.register("Bob");
        bob.addToPhoneBook(me);
        MainScreenActivity main = App.startLoggedIn(me);
        Ui.skipWalkThrough();
        main.findViewById(R.id.contacts_layout_id).performClick();
        ContactProfileActivity profile = openProfile(main, "Bob");
        // The profile shows the contact's status message from the start.
        assertTrue(Screen.shows(profile, bob.account.statusMessage));

        // Bob goes offline: when he was last seen
        bob.close();
        TextView lastSeen = profile.findViewById(R.id.lastactivity_id);
        Wait.until("the last seen time", () -> lastSeen.isShown() && lastSeen.getText().toString().startsWith(profile.getString(R.string.lastseen)));

        profile.findViewById(R.id.mute_parent_id).performClick();
        // Muting is checked in the helper's mute list by jid, and the icon is checked by the
        // drawable resource it was created from.
        assertTrue(JeeOPlusHelper.isInMuteUserList(bob.account.jid()));
        ImageView mute = profile.findViewById(R.id.mute_selected_id);
        assertEquals(R.drawable.mute_white_24, shadowOf(mute.getDrawable()).getCreatedFromResId());

        // blocked, Bob's message does not reach Asha; unblocked, the next one does
        profile.findViewById(R.id.cardview_privacy_id).performClick();
        assertTrue(Screen.shows(profile, profile.getString(R.string.blocked)));
        // one never met, so no data of hers is kept, blocked too: the blocked list has both
        // (and as her data is asked for, a late reply about Dan to an earlier request comes in)
        Peer cat = Peer.register("Cat");
        // An account never contacted is blocked directly by jid. The blocked list below must still
        // include it by name.
        JeeOPlusContactList.blockUser(cat.account.jid());
        // Runs on each outgoing IQUserData packet and feeds a record for an unrelated account into
        // the user data store. The exact list assertion then proves that record does not enter the
        // blocked list.
        PacketInterceptor lateReply = p -> {
            JeeOPlusUserData.UserData dan = new JeeOPlusUserData.UserData();
            dan.mUserName = "dan@chat.example";
            dan.mDisplayName = "Dan";
            JeeOPlusUserData.getInstance().processUserData(dan);
        };
        JeeOPlusConnection.getInstance().getConnection().addPacketInterceptor(lateReply, new PacketTypeFilter(IQUserData.class));
        assertEquals(Arrays.asList("Bob", "Cat"), JeeOPlusContactList.getContactList(JeeOPlusContactList.LIST_BLOCKED_CONTACTS,
                JeeOPlusContactList.SORT_BY_NAME).stream().map(u -> u.mDisplayName).collect(Collectors.toList()));
        // Removed right after, so later user data requests are left alone.
        JeeOPlusConnection.getInstance().getConnection().removePacketInterceptor(lateReply);
        // The contact disconnected earlier and logs in again to send. The idle periods give block
        // and unblock time to take effect before each send.
        bob = Peer.login(bob.account);
        Wait.idle(500);
        String blocked = bob.sendText(me, "still there?");
        Wait.idle(500);
        profile.findViewById(R.id.cardview_privacy_id).performClick();
        assertTrue(Screen.shows(profile, profile.getString(R.string.block)));
        Wait.idle(500);
        String unblocked = bob.sendText(me, "hello again");
        // Waits for the delivered event for the second text, then checks every packet the contact
        // received for a delivered event about the first.
        bob.next("Asha's app to report the message delivered", m -> delivered(m, unblocked));
        for (Message m : bob.received()) {
            assertTrue("the blocked message reached Asha", !delivered(m, blocked));
        }

        // a tap on the number calls it
        profile.findViewById(R.id.phoneno_id).performClick();
        App.acceptPermissions(profile);
        Intent call = Wait.nextStarted(profile);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The called number is the account's number with the +91 prefix and no space.
        assertEquals("+91" + bob.account.phoneNumber, call.getData().getSchemeSpecificPart());
    }

    /** Opens the contact's profile from the contacts tab: a long press, "View profile". */
    static ContactProfileActivity openProfile(MainScreenActivity main, String name) {
        Ui.longPress(main.getWindow().getDecorView(), name);
        Ui.tap(Ui.dialog(), main.getString(R.string.viewcontactprofile));
        return Wait.follow(main, ContactProfileActivity.class);
    }

    /**
     * True only for a jabber:x:event extension that reports delivery for the given packet id.
     */
    private static boolean delivered(Message m, String id) {
        MessageEvent event = (MessageEvent) m.getExtension("x", "jabber:x:event");
        return event != null && event.isDelivered() && id.equals(event.getPacketID());
    }
}
