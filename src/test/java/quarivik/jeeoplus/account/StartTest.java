/*
 * Drives the app's launch through the splash screen for each stored account state and checks which
 * screen follows. It also checks whether the notification service is started or stopped, and
 * whether a peer sees the user come online. Each test sets up the accounts and device state first
 * and starts the splash only afterwards, because the splash reads that state when it starts.
 */
package quarivik.jeeoplus.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quarivik.jeeoplus.LoginActivity;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.SplashScreenActivity;
import quarivik.jeeoplus.datastore.JeeOPlusDB;
import quarivik.jeeoplus.notifications.NotificationService;
import quarivik.jeeoplus.registration.RegistrationFeaturesActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.Services;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;

/** The app's start: where the launcher screen leads a new, a logged-out and a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newUserIsShownTheRegistration() {
        // Sets the device id the app reads. No account is registered before the splash starts, so
        // it has no stored login to use.
        TestAccount.setDeviceImei();
        RegistrationFeaturesActivity features = Wait.follow(App.startSplash(), RegistrationFeaturesActivity.class);

        assertTrue(Screen.texts(features).containsAll(java.util.Arrays.asList("Sign up", "Chat with friends",
                "Share stories", "Book hotels", "Find restaurants", "Shop together", "Book a taxi")));
    }

    @Test
    public void loggedInUserIsLoggedInToTheMainScreen() {
        // Ravi is registered on the server and Asha is put in his phone book, so his side can
        // report her presence once the app logs her in.
        Peer ravi = Peer.register("Ravi");
        TestAccount asha = TestAccount.create("Asha").registerInApp();
        ravi.addToPhoneBook(asha);

        App.startLoggedIn(asha);

        // The first recorded start of NotificationService must carry this action; get(0) fails
        // outright if the service was never started.
        assertEquals("quarivik.jeeoplus.start", Services.started(NotificationService.class).get(0).getAction());
        ravi.waitForPresence(asha, Presence.Type.available);
    }

    @Test
    public void loggedOutUserIsShownTheLogin() {
        TestAccount asha = TestAccount.create("Asha").registerInApp();
        // Clears the stored login while the account itself stays registered, which is why the
        // login screen later lists it.
        JeeOPlusDB.getInstance().LogOut();

        LoginActivity login = Wait.follow(App.startSplash(), LoginActivity.class);

        Wait.until("the stored account listed", () -> Screen.texts(login).contains(asha.displayName));
        // An empty list shows that a logged-out start never launches the notification service.
        assertTrue(Services.started(NotificationService.class).isEmpty());
    }

    @Test
    public void refusedStoredLoginLeadsToTheLoginWithoutNotifications() throws Exception {
        // the account was deleted from another phone: the stored login is refused by the server
        TestAccount asha = TestAccount.create("Asha").registerInApp();
        // Deleting the account through a separate connection makes the server refuse the
        // credentials the app still has stored.
        Peer.login(asha).connection().getAccountManager().deleteAccount();

        SplashScreenActivity splash = App.startSplash();
        Wait.follow(splash, LoginActivity.class);

        // The next service Robolectric recorded as stopped must be NotificationService, so a
        // refused login stops it rather than leaving it running.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(NotificationService.class.getName(), stop.getComponent().getClassName());
    }

    @Test
    public void userStoredOnAnotherDeviceIsNotLetIn() {
        TestAccount.create("Asha").registerInApp();
        // Changes the device id the telephony service reports after the account was registered in
        // the app, so the id at launch differs from the one present at registration.
        shadowOf((android.telephony.TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.TELEPHONY_SERVICE)).setDeviceId("111111111111111");

        SplashScreenActivity splash = App.startSplash();

        Wait.until("the launch error shown", () -> Screen.shows(splash, splash.getString(R.string.error_failed_to_launch)));
        // No activity start may follow the error: the splash neither logs in nor moves to another
        // screen.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
