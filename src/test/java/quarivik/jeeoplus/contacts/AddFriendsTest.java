/*
 * Fills the phone book with one registered peer's number and two unregistered numbers, then opens
 * the add-friends screen from the more tab. It checks that only the unregistered contacts are
 * offered. An invitation is then sent to one and cancelled for the other, and each row's invite
 * label shows which was sent.
 */
package quarivik.jeeoplus.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.PhoneBook;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;

/** Invite phone contacts who are not registered yet, with the app's invite link, by SMS or any share. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendsTest {

    @Test
    public void anInvitationSentIsTickedOneCancelledIsNot() throws Exception {
        Peer bob = Peer.register("Bob");
        // Stored under a name unlike the peer's and with a country prefix. It must still be
        // recognised as registered and left out of the list.
        PhoneBook.add("Bobby", "+91 " + bob.account.phoneNumber);
        PhoneBook.add("Uma", "+91 98450 12345");
        PhoneBook.add("Vik", "+91 98450 67890");
        MainScreenActivity main = App.startLoggedIn(TestAccount.create("Asha"));
        Ui.skipWalkThrough();
        main.findViewById(R.id.more_layout_id).performClick();
        Ui.tap(main, main.getString(R.string.title_add_friends));
        AddFriendsActivity friends = Wait.follow(main, AddFriendsActivity.class);
        assertTrue(Screen.shows(friends, "Uma") && Screen.shows(friends, "Vik"));
        assertFalse("a registered contact offered an invitation", Screen.shows(friends, "Bobby"));

        // Uma: the invitation with the link goes out by SMS (picked in the share chooser)
        Ui.tap(friends, "Uma");
        Intent chooser = Wait.nextStarted(friends);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text must begin with the invite message and carry a link on a new line.
        assertTrue(text, text.startsWith(friends.getString(R.string.helper_invite_message)) && text.contains("\nhttps://"));
        // The result is fed back as if the chooser returned OK. The cancelled case below returns
        // RESULT_CANCELED instead.
        shadowOf(friends).receiveResult(chooser, Activity.RESULT_OK, null);

        // Vik: the share is cancelled
        Ui.tap(friends, "Vik");
        shadowOf(friends).receiveResult(Wait.nextStarted(friends), Activity.RESULT_CANCELED, null);
        Ui.settle();

        // A sent invitation drops the invite label from the row, while a cancelled one keeps it.
        assertFalse(ContactsTabTest.row(friends, "Uma").contains(friends.getString(R.string.invitecontact)));
        assertTrue(ContactsTabTest.row(friends, "Vik").contains(friends.getString(R.string.invitecontact)));
    }
}
