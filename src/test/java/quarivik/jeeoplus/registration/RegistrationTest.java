/*
 * Walks new users through the SignUp screen steps against the StandIn server and registered Peer
 * accounts. The first test checks the stored profile and the presence exchange with a phone-book
 * contact. The others check how the code is read from an SMS, and two refusals. Each test drives
 * the splash, number, code, credentials and profile screens in that order, stopping at the screen
 * it checks.
 */
package quarivik.jeeoplus.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.iq.IQPresenceRequest;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.PhoneBook;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.StandIn;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;

/** A new user registers: number and code, credentials, profile, then the app language. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void newUserRegistersWithProfileAndPhoneBook() throws Exception {
        TestAccount.setDeviceImei();
        Peer ravi = Peer.register("Ravi");
        // The registered peer is put in the phone book before sign-up, which the presence checks
        // at the end rely on.
        PhoneBook.add(ravi.account);
        TestAccount meera = TestAccount.create("Meera");

        RegistrationVerifyMobile2Activity code = SignUp.toCode(App.startSplash(), meera);
        // The code screen shows the number with a +91 prefix and a space.
        assertTrue(Screen.texts(code).contains("+91 " + meera.phoneNumber));
        ((EditText) code.findViewById(R.id.registration_verification_id)).setText(SignUp.code(meera));
        RegistrationPage1Activity page1 = Wait.follow(code, RegistrationPage1Activity.class);
        // Unlike the other tests, an e-mail is given here, and it is checked on the server account
        // below.
        SignUp.credentials(page1, "meera@mail.example", meera);
        RegistrationPage2Activity page2 = Wait.follow(page1, RegistrationPage2Activity.class);
        // The photo is picked before Register is tapped, so it goes with the profile.
        SignUp.photoFromGallery(page2);
        SignUp.profileAndRegister(page2, 1995, 4, 20, "At the beach");

        RegistrationAppLanguageActivity language = Wait.follow(page2, RegistrationAppLanguageActivity.class);
        // English is chosen explicitly, rather than relying on the preselected language.
        Screen.click(language, language.getString(R.string.language_locale_english));
        language.findViewById(R.id.ok_button_id).performClick();
        Wait.follow(language, MainScreenActivity.class);

        // on the stand-in: the account with its profile and the uploaded photo
        JSONObject account = Wait.forValue("the profile photo on the stand-in", () -> {
            JSONObject a = StandIn.account(meera.userName);
            return a != null && a.getString("profileimage").startsWith("https://files.example/drive/" + meera.userName + "_") ? a : null;
        });
        assertEquals("Meera", account.getString("displayname"));
        // The status is stored URL-encoded, so each space becomes %20.
        assertEquals("At%20the%20beach", account.getString("statusmessage"));
        // Picker month index 4 is stored one-based as 5, without zero padding: 1995, 4, 20 becomes
        // 1995/5/20.
        assertEquals("1995/5/20", account.getString("dateofbirth"));
        // profileAndRegister always taps the female button, hence F.
        assertEquals("F", account.getString("gender"));
        assertEquals("meera@mail.example", account.getString("email"));
        // Ravi from the phone book: asked for his presence, and he sees Meera's
        IQPresenceRequest request = (IQPresenceRequest) ravi.nextRequest("quarivik:jeeoplus:iq:getpresence");
        assertTrue(request.getChildElementXML(), request.getChildElementXML().contains("jid=\"" + meera.jid() + "/default\""));
        // In the other direction, the peer must see the new user as available.
        ravi.waitForPresence(meera, Presence.Type.available);
    }

    @Test
    public void codeIsReadFromTheSmsOrTypedInOnlyWhenRight() {
        TestAccount meera = TestAccount.create("Meera");
        TestAccount.setDeviceImei();
        RegistrationVerifyMobile2Activity code = SignUp.toCode(App.startSplash(), meera);

        EditText typed = (EditText) code.findViewById(R.id.registration_verification_id);
        // A wrong code is typed first: 000000, unless that happens to be the real code, in which
        // case 111111. So the field never holds the right one.
        typed.setText("000000".equals(SignUp.code(meera)) ? "111111" : "000000");
        // The right code, but in an SMS from a different number with a different text, must not
        // advance the screen.
        SignUp.receiveSms("+911234567890", "Your code is " + SignUp.code(meera) + " (not from us)");
        Wait.idle(200);
        // After 200 ms of idling, the code screen must still not be finishing.
        assertTrue(!code.isFinishing());

        // The exact text the app asked the SMS API to send, from this number, does advance it.
        SignUp.receiveSms("+919876500000", SignUp.codeSms(meera));
        Wait.follow(code, RegistrationPage1Activity.class);
    }

    @Test
    public void badEmailIsRefused() {
        TestAccount meera = TestAccount.create("Meera");
        TestAccount.setDeviceImei();
        RegistrationVerifyMobile2Activity code = SignUp.toCode(App.startSplash(), meera);
        ((EditText) code.findViewById(R.id.registration_verification_id)).setText(SignUp.code(meera));
        RegistrationPage1Activity page1 = Wait.follow(code, RegistrationPage1Activity.class);

        SignUp.credentials(page1, "meera@", meera);

        Wait.until("the e-mail error", () -> Screen.shows(page1, page1.getString(R.string.registration_invalid_emailaddress)));
        // Extra idle time gives a delayed start a chance to happen before the test asserts that
        // nothing was started.
        Wait.idle(200);
        assertEquals(null, org.robolectric.Shadows.shadowOf(page1).getNextStartedActivity());
    }

    @Test
    public void numberRegisteredAlreadyIsRefused() {
        Peer ravi = Peer.register("Ravi");
        TestAccount.setDeviceImei();
        // Ravi's number, on a new phone
        TestAccount again = new TestAccount(ravi.account.region, ravi.account.phoneNumber, "another-password", "Ravi K", "");
        RegistrationVerifyMobile2Activity code = SignUp.toCode(App.startSplash(), again);
        ((EditText) code.findViewById(R.id.registration_verification_id)).setText(SignUp.code(again));
        RegistrationPage1Activity page1 = Wait.follow(code, RegistrationPage1Activity.class);
        SignUp.credentials(page1, "", again);
        RegistrationPage2Activity page2 = Wait.follow(page1, RegistrationPage2Activity.class);

        // The number is only refused once Register is tapped on the profile page; the code and
        // credentials screens let it through.
        SignUp.profileAndRegister(page2, 1990, 0, 1, "Hello");

        // The refusal is shown in a dialog, and the profile page starts nothing.
        Wait.until("the error", () -> Screen.dialogTexts().contains(page2.getString(R.string.registration_error_user_phone_number_exits)));
        assertEquals(null, org.robolectric.Shadows.shadowOf(page2).getNextStartedActivity());
    }
}
