package quarivik.jeeoplus.start;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.notifications.NotificationService;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.Services;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/**
 * The start command's launcher (build/start.sh; not one of the tests): the app started from its
 * launcher screen, printing each screen the user reaches and the texts it shows. With the system
 * properties start.name and start.password that user is registered on the stand-in first (through
 * the app's registration code, on this phone) and the app logs in by itself; without, the phone is
 * new and the app shows the registration.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.name", "");
        String password = System.getProperty("start.password", "");
        if (name.isEmpty()) {
            TestAccount.setDeviceImei();
        } else {
            if (JeeOPlusHelper.isPasswordInvalid(password)) {
                System.out.println("[start] the password takes 8 to 32 characters");
                return;
            }
            String phone = String.format("7%09d", (name.hashCode() & 0x7fffffff) % 1000000000);
            TestAccount account = new TestAccount("91", phone, password, name, "").registerInApp();
            System.out.println("[start] registered " + account + " on the server stand-in, phone +91 " + phone);
        }

        Activity screen = App.startSplash();
        show(screen);
        while (true) {
            Intent next = Wait.nextStarted(screen);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            screen = Robolectric.buildActivity(type, next).setup().get();
            Wait.idle(1000);
            show(screen);
            if (!(screen instanceof MainScreenActivity)) {
                return;
            }
            Wait.until("the login", JeeOPlusConnection::isServerConnected);
            System.out.println("[start] logged in as " + JeeOPlusConnection.getInstance().getBareJID()
                    + (Services.started(NotificationService.class).isEmpty() ? "" : "; notification service started"));
            Wait.idle(3000);
            show(screen);
            return;
        }
    }

    private static void show(Activity screen) {
        Wait.idle(500);
        System.out.println("[screen] " + screen.getClass().getSimpleName() + ": " + String.join(" | ", Screen.texts(screen)));
    }
}
