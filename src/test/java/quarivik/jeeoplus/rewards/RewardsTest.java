/*
 * Checks the Connect points screen reached from the Services tab after a first login. It shows
 * points for friends reported as joined, and lets the user share, copy or act on the invite link.
 * Each friend is registered as a Peer, and the join is reported by posting directly to the rewards
 * endpoint before the screen opens. The last part turns the network off and checks that a tap on
 * the link copies it instead of sharing it.
 */
package quarivik.jeeoplus.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.contacts.AddFriendsActivity;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Network;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;

/** Connect points (Services tab): points for friends who joined, and inviting more. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    @Test
    public void pointsForFriendsWhoJoinedAndInvitingMore() {
        TestAccount meera = TestAccount.create("Meera");
        MainScreenActivity main = App.startFirstLogin(meera);
        Ui.skipWalkThrough();
        // two friends joined through Meera's invite link: their phones report it after registering
        for (String friend : new String[] {"Ravi", "Sita"}) {
            // Each friend is registered and reported before the rewards screen is opened.
            reportJoinedThroughInvite(Peer.register(friend).account, meera);
        }

        main.showTab(MainScreenActivity.TAB_SERVICES);
        Ui.tap(main, main.getString(R.string.connect_points));
        RewardsActivity rewards = Wait.follow(main, RewardsActivity.class);
        // Two friends give 20 points, so 10 each; the lines in the shown text are separated by \r.
        Wait.until("points shown", () -> Screen.shows(rewards, "Friends joined: 2\rPoints: 20\r"));

        // Here the invite_code_id view holds a full https link, which the later share and copy
        // checks compare against.
        String link = ((TextView) rewards.findViewById(R.id.invite_code_id)).getText().toString();
        assertTrue(link, link.startsWith("https://"));
        rewards.findViewById(R.id.invite_code_id).performClick();
        Intent share = Wait.nextStarted(rewards).getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text must contain the same link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(link));

        rewards.findViewById(R.id.copyimage_id).performClick();
        Ui.settle();
        ClipboardManager clipboard = (ClipboardManager) rewards.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy icon puts the exact link on the clipboard and shows the copied message.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(Screen.shows(rewards, rewards.getString(R.string.invite_link_copied)));

        rewards.findViewById(R.id.invite_action_id).performClick();
        // The invite action opens the add-friends screen.
        assertEquals(AddFriendsActivity.class.getName(), Wait.nextStarted(rewards).getComponent().getClassName());

        // offline, a tap on the link copies it instead of sharing it
        Network.set(false);
        // Clearing the clipboard first shows that the link found afterwards comes from this tap.
        clipboard.setText("");
        rewards.findViewById(R.id.invite_code_id).performClick();
        // No chooser is started while offline.
        assertEquals(null, shadowOf(rewards).getNextStartedActivity());
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** What a friend's app sends after registering through an invite link. */
    private static void reportJoinedThroughInvite(TestAccount friend, TestAccount inviter) {
        try {
            // Posts the way the friend's device would, with the peer IMEI and the inviter's
            // address as referraljid.
            HttpURLConnection http = (HttpURLConnection) new URL("https://appserver.example/drive/rewards/updateinvitedata.php").openConnection();
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(("region=" + friend.region + "&phoneno=" + friend.phoneNumber + "&imei=" + Peer.PEER_IMEI
                        + "&referraljid=" + inviter.jid()).getBytes("UTF-8"));
            }
            // Any status but 200, or any exception on the way, is rethrown as an AssertionError so
            // the test fails.
            assertEquals(200, http.getResponseCode());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
