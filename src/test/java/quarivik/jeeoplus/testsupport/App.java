package quarivik.jeeoplus.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.SplashScreenActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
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

    /**
     * The app right after the account's registration through its screens: the launcher screen
     * shown to the new user (it measures the screen for the app) and the account registered (the
     * app's listener logs it in and stores it), unless the test registered it on this phone
     * already; then logged in again on a fresh connection, the service region stored and the chat
     * list loaded, as RegistrationPage2Activity does, and the main screen opened as registration
     * opens it, with "firstlogin" (its first-login setup: storyline node, trends, story feeds,
     * shortcuts). Returns that screen.
     */
    public static MainScreenActivity startFirstLogin(TestAccount account) {
        if (!isStored(account)) {
            TestAccount.setDeviceImei();
            Wait.follow(startSplash(), quarivik.jeeoplus.registration.RegistrationFeaturesActivity.class);
            account.registerInApp();
        }
        try {
            JeeOPlusConnection.reset();
            JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
            connection.initialize();
            connection.connect(Integer.parseInt(account.region));
            connection.setUserInfo(account.userName, account.wirePassword(), "default");
            connection.login();
            JeeOPlusPreferences.setInt("serviceregion", "91".equals(account.region) ? 1 : 2);
            JeeOPlusChatListStore.getInstance().processPreviousChatInfo();
            connection.setWasLoggedIn(true);
            connection.setIsLoginComplete(true);
        } catch (Exception e) {
            throw new AssertionError("login of " + account + " after its registration failed", e);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainScreenActivity.class).putExtra("firstlogin", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(MainScreenActivity.class, intent).setup().get();
    }

    private static boolean isStored(TestAccount account) {
        quarivik.jeeoplus.utils.JeeOPlusCredential credential = new quarivik.jeeoplus.utils.JeeOPlusCredential();
        return credential.initialize() && credential.isLoggedIn() && account.userName.equals(credential.getLoggedInUserName());
    }

    /**
     * The user accepts the permissions the activity asked for last (the system dialog): they are
     * granted and the activity is told so.
     */
    public static void acceptPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = Wait.forValue("a permission request of " + activity.getClass().getSimpleName(),
                () -> shadowOf(activity).getLastRequestedPermission());
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // the system's permission dialog is not one of the app's screens
        android.content.Intent dialog = shadowOf(activity).peekNextStartedActivity();
        if (dialog != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.getAction())) {
            shadowOf(activity).getNextStartedActivity();
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
