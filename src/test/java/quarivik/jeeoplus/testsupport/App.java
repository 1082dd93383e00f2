package quarivik.jeeoplus.testsupport;

import org.robolectric.Robolectric;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.SplashScreenActivity;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;

/** Starts the app the way the user does: from its launcher screen. */
public final class App {

    private App() {
    }

    /** The launcher screen, brought up as the launcher does (its validation thread then runs). */
    public static SplashScreenActivity startSplash() {
        return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    /**
     * The app started logged in as the account: the account is registered through the app's code
     * if it is not stored on this device yet; then SplashScreenActivity finds the stored
     * credential, logs in against the stand-in and opens the main screen, which is returned once
     * the login is complete.
     */
    public static MainScreenActivity startLoggedIn(TestAccount account) {
        if (!isStored(account)) {
            account.registerInApp();
        }
        SplashScreenActivity splash = startSplash();
        MainScreenActivity main = Wait.follow(splash, MainScreenActivity.class);
        Wait.until(account + " logged in", JeeOPlusConnection::isServerConnected);
        return main;
    }

    private static boolean isStored(TestAccount account) {
        quarivik.jeeoplus.utils.JeeOPlusCredential credential = new quarivik.jeeoplus.utils.JeeOPlusCredential();
        return credential.initialize() && credential.isLoggedIn() && account.userName.equals(credential.getLoggedInUserName());
    }
}
