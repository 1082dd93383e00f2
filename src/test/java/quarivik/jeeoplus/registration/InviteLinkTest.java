/*
 * Opens the splash screen with an invite link instead of a plain launch, then registers a new user
 * with the same SignUp steps as the first login. inviteLink builds that link around a registered
 * peer's address. Afterwards the test checks two things: that the peer received the referral
 * message, and that the server's account record names him as the referrer.
 */
package quarivik.jeeoplus.registration;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.SplashScreenActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.StandIn;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;

/** A friend's invite link opens the app; at the first login the referral is reported and the friend told. */
@RunWith(RobolectricTestRunner.class)
public class InviteLinkTest {

    /** The link Ravi's app shares: a dynamic link around the invite deep link with his address, encrypted. */
    private static Uri inviteLink(TestAccount referrer) throws Exception {
        // The referrer's address goes into the last path segment as Base64 of its UTF-8 bytes,
        // made by CoreHelper.
        String deepLink = "https://app.example/invite/" + CoreHelper.toBase64String(referrer.jid().getBytes("UTF-8"), true);
        // The deep link is URL-encoded so that its slashes and any Base64 '+', '/' or '=' stay
        // inside the single link query value; apn carries the app's package.
        return Uri.parse(JeeOPlusConstants.DYNAMIC_LINK_DOMAIN + "?link=" + Uri.encode(deepLink) + "&apn=quarivik.jeeoplus");
    }

    @Test
    public void invitedUserRegistersAndTheFriendIsTold() throws Exception {
        TestAccount.setDeviceImei();
        Peer ravi = Peer.register("Ravi");
        TestAccount meera = TestAccount.create("Meera");

        // The link arrives as the data of an ACTION_VIEW intent, the way a tapped link opens the
        // app.
        Intent open = new Intent(Intent.ACTION_VIEW, inviteLink(ravi.account));
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, open).setup().get();
        RegistrationVerifyMobile2Activity code = SignUp.toCode(splash, meera);
        ((EditText) code.findViewById(R.id.registration_verification_id)).setText(SignUp.code(meera));
        RegistrationPage1Activity page1 = Wait.follow(code, RegistrationPage1Activity.class);
        SignUp.credentials(page1, "", meera);
        RegistrationPage2Activity page2 = Wait.follow(page1, RegistrationPage2Activity.class);
        // Month index 6 is July in the zero-based date picker.
        SignUp.profileAndRegister(page2, 1992, 6, 1, "New here");
        RegistrationAppLanguageActivity language = Wait.follow(page2, RegistrationAppLanguageActivity.class);
        language.findViewById(R.id.ok_button_id).performClick();
        Wait.follow(language, MainScreenActivity.class);

        // The peer's next text from the new user must be exactly the referral message string.
        assertEquals(language.getString(R.string.referred_code_message), ravi.nextText(meera));
        // The referredby field holds the referrer's user name, not the encoded address from the
        // link.
        assertEquals(ravi.account.userName, StandIn.account(meera.userName).getString("referredby"));
    }
}
