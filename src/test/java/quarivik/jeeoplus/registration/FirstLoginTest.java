/*
 * Drives a full sign-up through the registration screens with signUp, then checks what the first
 * login leaves behind. The first test fixes the phone's place with Location.at before signing up.
 * It then reads the location line from the StandIn metrics log, shares the invite code from the
 * rewards screen, and launches one of the shortcuts the app installed. The second test taps
 * through the main screen's walkthrough into the support chat and checks that finishing the chat's
 * walkthrough also closes the first one. The Location.Geocoder shadow named in the class config
 * supplies the place.
 */
package quarivik.jeeoplus.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.ShortcutLauncherActivity;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.rewards.RewardsActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Location;
import quarivik.jeeoplus.testsupport.StandIn;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;

/** The first login right after registering: what it tells the server and what the user is shown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Location.Geocoder.class)
public class FirstLoginTest {

    /** Registers through the screens (region 91, English) and returns the main screen it opens. */
    private static MainScreenActivity signUp(TestAccount account) {
        // Runs before toCode starts the splash screen; each registering test in these files sets
        // the IMEI first.
        TestAccount.setDeviceImei();
        // toCode types in the account's region and number and waits until the code SMS request has
        // run. That is why SignUp.code can read the code from the SMS log on the next line.
        RegistrationVerifyMobile2Activity code = SignUp.toCode(App.startSplash(), account);
        ((EditText) code.findViewById(R.id.registration_verification_id)).setText(SignUp.code(account));
        // Entering the full code is enough to move the code screen on; no button is tapped before
        // following to the credentials page.
        RegistrationPage1Activity page1 = Wait.follow(code, RegistrationPage1Activity.class);
        // An empty e-mail is passed; the credentials page lets registration go on without one.
        SignUp.credentials(page1, "", account);
        RegistrationPage2Activity page2 = Wait.follow(page1, RegistrationPage2Activity.class);
        // The month argument is zero-based, as in DatePickerDialog.updateDate, so 1990, 0, 15 is
        // 15 January 1990.
        SignUp.profileAndRegister(page2, 1990, 0, 15, "Hello");
        RegistrationAppLanguageActivity language = Wait.follow(page2, RegistrationAppLanguageActivity.class);
        language.findViewById(R.id.ok_button_id).performClick();
        return Wait.follow(language, MainScreenActivity.class);
    }

    @Test
    public void locationAndInviteCodeAfterRegistering() {
        // These coordinates must match the latitude and longitude strings asserted in the metrics
        // line below.
        Location.at(12.9716, 77.5946, "Bengaluru", "Shivajinagar", "MG Road");
        TestAccount meera = TestAccount.create("Meera");
        MainScreenActivity main = signUp(meera);
        // where the phone is, for the server's local metrics
        String line = Wait.forValue("the local metrics", () -> StandIn.lastLogLine("metrics.log", "metrics:local"));
        // The line must name the new user and carry both coordinates exactly as Location.at set
        // them, as quoted attributes.
        assertTrue(line, line.contains(meera.userName) && line.contains("latitude=\"12.9716\"") && line.contains("longitude=\"77.5946\""));

        // the invite code the server gave goes with each invitation
        Ui.skipWalkThrough();
        // Takes the activity the main screen started once the walkthrough was skipped, before the
        // Services tab is used.
        Wait.nextStarted(main);
        main.showTab(MainScreenActivity.TAB_SERVICES);
        Ui.tap(main, main.getString(R.string.connect_points));
        RewardsActivity rewards = Wait.follow(main, RewardsActivity.class);
        rewards.findViewById(R.id.invite_code_id).performClick();
        // The invite tap starts a chooser; its EXTRA_INTENT holds the share intent that carries
        // the message text.
        Intent share = Wait.nextStarted(rewards).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // With (?s), .* also crosses newlines, so the text may hold anything before its last line.
        // That line must be the helper_invite_code label, a space, and six characters from A–Z or
        // 2–9, for example "<label> K7QM2X".
        assertTrue(text, text.matches("(?s).*\n" + rewards.getString(R.string.helper_invite_code) + " [A-Z2-9]{6}"));

        // the auto-subscribed feed's shortcut installed beside the app's two; launched, it opens the feed
        Wait.until("the three shortcuts", () -> shortcuts().keySet().equals(new HashSet<>(Arrays.asList("Shopping", "Moments", "Top stories"))));
        // The recorded shortcut intent is replayed into ShortcutLauncherActivity, which hands over
        // to the main screen.
        ShortcutLauncherActivity launcher = Robolectric.buildActivity(ShortcutLauncherActivity.class, shortcuts().get("Top stories")).setup().get();
        MainScreenActivity launched = Wait.follow(launcher, MainScreenActivity.class);
        // The main screen then starts the feed, and the nodename extra names the subscribed feed's
        // node.
        assertEquals("story_in_news", Wait.nextStarted(launched).getStringExtra("nodename"));
    }

    /** The shortcuts the app asked the launcher to install, by name. */
    private static Map<String, Intent> shortcuts() {
        // A later install broadcast with the same name replaces an earlier one, so each name maps
        // to its last intent.
        Map<String, Intent> shortcuts = new HashMap<>();
        // Robolectric's shadow application keeps every broadcast the app sent during the test.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Only the launcher's install-shortcut action counts; every other broadcast is
            // skipped.
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                shortcuts.put(intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME), intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
            }
        }
        return shortcuts;
    }

    @Test
    public void walkThroughGoesOnInTheSupportChat() {
        MainScreenActivity main = signUp(TestAccount.create("Meera"));
        // The dialog showing right after sign-up is taken as the main screen's walkthrough.
        Dialog walkThrough = Ui.dialog();
        // Four got-it taps step through the main screen's part; Ui.settle after each tap lets the
        // dialog move on to its next step.
        for (int i = 0; i < 4; i++) {
            walkThrough.findViewById(R.id.walkthrough_gotit_id).performClick();
            Ui.settle();
        }
        // the full walkthrough goes on in a chat with the support
        Intent open = Wait.nextStarted(main);
        // The chat is opened with the support account as its "to" extra.
        assertEquals("support@company.example", open.getStringExtra("to"));
        // The main screen's walkthrough stays up while the chat runs; the end of the test checks
        // that it closes.
        assertTrue("kept over the main screen", walkThrough.isShowing());
        // Robolectric only records started intents, so the chat is built by hand from the recorded
        // one.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        // Polls until a showing dialog other than the main screen's walkthrough appears; null
        // means the dialog is not there yet.
        Dialog chatWalkThrough = Wait.forValue("the chat's walkthrough", () -> {
            Ui.settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != walkThrough && dialog.isShowing() ? dialog : null;
        });
        // These are the seven hints, in the order the chat's walkthrough shows them, ending with
        // the thank-you.
        int[] hints = {R.string.walkthrough_chatactivity_typemessage, R.string.walkthrough_chatactivity_showtools,
                R.string.walkthrough_chatactivity_service_attachment, R.string.walkthrough_chatactivity_service_shopping,
                R.string.walkthrough_chatactivity_service_shopping_sharing, R.string.walkthrough_chatactivity_service_shopping_sharing_msg,
                R.string.walkthrough_thankyou};
        for (int hint : hints) {
            // Each hint's text must be on the dialog's window before its got-it tap moves on to
            // the next hint.
            assertTrue(chat.getString(hint), Ui.find(chatWalkThrough.getWindow().getDecorView(), chat.getString(hint)) != null);
            chatWalkThrough.findViewById(R.id.walkthrough_gotit_id).performClick();
            Ui.settle();
        }
        // done: the main screen's walkthrough closes too, and it is not shown again
        assertTrue(!walkThrough.isShowing());
        // Steps 1 and 2 no longer being required means a later start will not show the walkthrough
        // again.
        assertTrue(!JeeOPlusApplication.getInstance().isStepWalkThroughRequired(1));
        assertTrue(!JeeOPlusApplication.getInstance().isStepWalkThroughRequired(2));
    }
}
