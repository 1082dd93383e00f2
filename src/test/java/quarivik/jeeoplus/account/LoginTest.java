/*
 * Robolectric tests of the login screen and the account menu. loginScreen puts a stored account on
 * the device and logs it out; passwords are then typed into rows of the users list and the login
 * button is tapped. A wrong password must show an error dialog before the right one leads to the
 * main screen. Other tests follow the settings path built by accountMenu to log out or delete the
 * account, then check the server side through a peer's presence or login, the device side through
 * JeeOPlusCredential, and server and SMS logs read through StandIn.
 */
package quarivik.jeeoplus.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.LoginActivity;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.datastore.JeeOPlusDB;
import quarivik.jeeoplus.datastore.JeeOPlusDataStore;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.registration.RegistrationVerifyMobile1Activity;
import quarivik.jeeoplus.settings.SettingsAccountActivity;
import quarivik.jeeoplus.settings.SettingsActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.Services;
import quarivik.jeeoplus.testsupport.StandIn;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;
import quarivik.jeeoplus.utils.JeeOPlusCredential;

/** Logging in with the stored account, the password by SMS, logging out and deleting the account. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** The login screen of the device where the account is stored and logged out. */
    private static LoginActivity loginScreen(TestAccount account) {
        // The account is registered and then logged out in the database, so the splash screen
        // leads to the login screen and not to the main screen.
        account.registerInApp();
        JeeOPlusDB.getInstance().LogOut();
        LoginActivity login = Wait.follow(App.startSplash(), LoginActivity.class);
        // Returns only once the list shows the account, so callers can type into its row.
        Wait.until("the stored account listed", () -> Screen.texts(login).contains(account.displayName));
        return login;
    }

    private static void typePassword(LoginActivity login, String password) {
        typePassword(login, 0, password);
    }

    private static void typePassword(LoginActivity login, int row, String password) {
        ListView users = (ListView) login.findViewById(R.id.users_list);
        ((EditText) users.getChildAt(row).findViewById(R.id.password_id)).setText(password);
        // laid out before the tap: the login thread reads the list's rows while the list may lay out again
        Ui.settle();
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void loginWithTheStoredAccountsPassword() {
        Peer ravi = Peer.register("Ravi");
        TestAccount asha = TestAccount.create("Asha");
        LoginActivity login = loginScreen(asha);
        ravi.addToPhoneBook(asha);

        // The "wrong-" prefix guarantees a password that differs from the real one.
        typePassword(login, "wrong-" + asha.password);
        // the login thread checks it: the progress dialog shows meanwhile
        Wait.until("the mismatch shown", () -> Screen.dialogTexts().contains(login.getString(R.string.error_password_mismatch)));
        Screen.clickInDialog(login.getString(R.string.ok));

        typePassword(login, asha.password);
        Wait.follow(login, MainScreenActivity.class);

        // The login is checked from both sides: Ravi sees Asha as available, and the stored
        // credential reads as logged in.
        ravi.waitForPresence(asha, Presence.Type.available);
        JeeOPlusCredential credential = new JeeOPlusCredential();
        assertTrue(credential.initialize() && credential.isLoggedIn());
    }

    @Test
    public void loginAsANewUserWithTheAccountOfAnotherPhone() {
        TestAccount ravi = Peer.register("Ravi").account;
        TestAccount asha = TestAccount.create("Asha");
        LoginActivity login = loginScreen(asha);
        // logged out as the app does it: the current user's data dropped
        CurrentUserData.reset();

        // After the guest-user tap and the settle, the new login row is read at index 1.
        login.findViewById(R.id.login_guest_user).performClick();
        Ui.settle();
        ListView users = (ListView) login.findViewById(R.id.users_list);
        // no e-mail given at registration: the account's JID is its e-mail
        ((EditText) users.getChildAt(1).findViewById(R.id.username_id)).setText(ravi.jid());
        // The row-taking overload targets that second row; the one-argument overload always uses
        // row 0.
        typePassword(login, 1, "wrong-" + ravi.password);
        Wait.until("the failed login shown", () -> Screen.dialogTexts().contains(login.getString(R.string.error_failed_to_login_submessage)));
        Screen.clickInDialog(login.getString(R.string.ok));

        typePassword(login, 1, ravi.password);
        Wait.follow(login, MainScreenActivity.class);
        Wait.until("connected", JeeOPlusConnection::isServerConnected);
        // The last server.log line picked by Asha's user name and a comma must end with " as " and
        // Ravi's user name. The line itself is the failure message, so a null or different line is
        // printed when the check fails.
        String line = StandIn.lastLogLine("server.log", asha.userName + ",");
        assertTrue(line, line != null && line.endsWith(" as " + ravi.userName));
    }

    @Test
    public void forgottenPasswordIsSentBySms() {
        TestAccount asha = TestAccount.create("Asha");
        LoginActivity login = loginScreen(asha);

        login.findViewById(R.id.forgot_password).performClick();
        Screen.clickInDialog(login.getString(R.string.ok));
        // After the OK, this waits until Services.run reports a count above zero for
        // JeeOPlusHttpRequestService.
        Wait.until("the SMS request", () -> Services.run(JeeOPlusHttpRequestService.class) > 0);

        // The sms.log line found by "mobiles=" and Asha's user name is polled until it exists,
        // then must end with the password message followed by the plain password.
        String sms = Wait.forValue("the SMS sent", () -> StandIn.lastLogLine("sms.log", "mobiles=" + asha.userName));
        assertTrue(sms, sms.endsWith("message=" + login.getString(R.string.sms_password_message) + asha.password));
        assertTrue(sms, sms.endsWith("is " + asha.password));
    }

    /** Settings, Account, then the menu item. */
    private static SettingsAccountActivity accountMenu(MainScreenActivity main, String item) {
        // Each step follows the activity that the previous tap started; the item is clicked in the
        // options dialog, and the account screen is returned so the caller can follow what it
        // starts.
        main.findViewById(R.id.common_toolbar_option_menu_id).performClick();
        Screen.clickInDialog(main.getString(R.string.action_settings));
        SettingsActivity settings = Wait.follow(main, SettingsActivity.class);
        Screen.click(settings, settings.getString(R.string.account));
        SettingsAccountActivity account = Wait.follow(settings, SettingsAccountActivity.class);
        account.findViewById(R.id.menu_options_id).performClick();
        Screen.clickInDialog(item);
        return account;
    }

    @Test
    public void logOutLeadsToTheLogin() {
        Peer ravi = Peer.register("Ravi");
        TestAccount asha = TestAccount.create("Asha").registerInApp();
        ravi.addToPhoneBook(asha);
        MainScreenActivity main = App.startLoggedIn(asha);
        ravi.waitForPresence(asha, Presence.Type.available);

        SettingsAccountActivity account = accountMenu(main, main.getString(R.string.logout));
        LoginActivity login = Wait.follow(account, LoginActivity.class);

        // Logout is checked on the server by Ravi seeing Asha as unavailable, and on the device by
        // the credential still being available but no longer logged in.
        ravi.waitForPresence(asha, Presence.Type.unavailable);
        Wait.until("the account listed for login", () -> Screen.texts(login).contains(asha.displayName));
        JeeOPlusCredential credential = new JeeOPlusCredential();
        assertTrue(credential.initialize() && credential.isAvailable() && !credential.isLoggedIn());
    }

    @Test
    public void deleteAccountRemovesItFromServerAndDevice() {
        TestAccount asha = TestAccount.create("Asha").registerInApp();
        MainScreenActivity main = App.startLoggedIn(asha);

        SettingsAccountActivity account = accountMenu(main, main.getString(R.string.deleteaccount));
        // Permissions are granted first; then three OK taps walk through the reason dialog, the
        // feedback prompt and the feedback text.
        App.acceptPermissions(account);
        // the reason is asked for first
        Screen.clickInDialog(main.getString(R.string.ok));
        assertTrue(Screen.dialogTexts().contains(main.getString(R.string.delete_account_feedback)));
        Screen.clickInDialog(main.getString(R.string.ok));
        EditText feedback = (EditText) Screen.latestDialog().findViewById(R.id.feedback_id);
        feedback.setText("Testing the app");
        Screen.clickInDialog(main.getString(R.string.ok));

        // the screen the user ends on: the one started last (each clears the task), while the
        // main screen left behind may still react to the connection going away
        final Intent[] last = new Intent[1];
        Wait.until("registration started last", () -> {
            // Each poll drains every activity started since the previous poll, and last keeps the
            // newest across polls, so the wait ends only when registration is the latest start.
            for (Intent next; (next = shadowOf(account).getNextStartedActivity()) != null; ) {
                last[0] = next;
            }
            return last[0] != null && RegistrationVerifyMobile1Activity.class.getName().equals(last[0].getComponent().getClassName());
        });
        JeeOPlusCredential credential = new JeeOPlusCredential();
        assertTrue(credential.initialize() && !credential.isAvailable());
        // If Peer.login succeeds, the AssertionError thrown here is caught below as well, but its
        // message does not start with "login of", so the test still fails; only the failure that
        // Peer.login reports passes.
        try {
            Peer.login(asha);
            throw new AssertionError("the account still logs in");
        } catch (AssertionError expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("login of"));
        }
    }

    @Test
    public void deleteAccountKeepsTheStoreWhenTheBoxIsLeftUnticked() {
        TestAccount asha = TestAccount.create("Asha").registerInApp();
        MainScreenActivity main = App.startLoggedIn(asha);
        // The store directory is read before any deletion, while it still belongs to the logged-in
        // user.
        File store = new File(JeeOPlusDataStore.getInstance().getLoggedInUserDirectoryName());

        // the box ticked, then the dialog cancelled
        SettingsAccountActivity account = accountMenu(main, main.getString(R.string.deleteaccount));
        App.acceptPermissions(account);
        ((CheckBox) Screen.latestDialog().findViewById(R.id.clear_messages_id)).setChecked(true);
        Screen.clickInDialog(main.getString(R.string.cancel));

        // asked again: the box shows unticked
        account.findViewById(R.id.menu_options_id).performClick();
        Screen.clickInDialog(main.getString(R.string.deleteaccount));
        // The feedback field comes from the dialog opened by the second menu tap; the box is left
        // as shown, unticked.
        EditText feedback = Wait.forValue("asked again", () -> (EditText) Screen.latestDialog().findViewById(R.id.feedback_id));
        feedback.setText("Testing the app");
        Screen.clickInDialog(main.getString(R.string.ok));

        Wait.until("the account deleted", account::isFinishing);
        // The account screen finishing marks the delete as done, and the store directory must
        // still exist.
        assertTrue(store.isDirectory());
    }
}
