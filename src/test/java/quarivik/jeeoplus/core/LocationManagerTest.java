/*
 * Checks how the phone's reported place feeds registration. A shadowed Geocoder answers the
 * address lookups. The test places the phone and waits until the JeeOPlusLocationManager singleton
 * holds an address. It then walks a new user to the number screen and reads the prefilled country
 * code. With location off the field stays empty, and a later move must update the last known
 * location.
 */
package quarivik.jeeoplus.core;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.registration.RegistrationFeaturesActivity;
import quarivik.jeeoplus.registration.RegistrationVerifyMobile1Activity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Location;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;

/** Where the phone is (JeeOPlusLocationManager and its address lookup), as a new user's number screen shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Location.Geocoder.class)
public class LocationManagerTest {

    /** A new user's way from the launcher screen to the phone number screen. */
    private static RegistrationVerifyMobile1Activity numberScreen() {
        TestAccount.setDeviceImei();
        RegistrationFeaturesActivity features = Wait.follow(App.startSplash(), RegistrationFeaturesActivity.class);
        features.findViewById(R.id.signup_id).performClick();
        // The permission prompt is answered before the number screen is expected.
        App.acceptPermissions(features);
        return Wait.follow(features, RegistrationVerifyMobile1Activity.class);
    }

    @Test
    public void countryOfThePhonesPlaceFillsInTheCountryCode() {
        Location.at(12.9716, 77.5946, "Bengaluru", "Shivajinagar", "MG Road");
        // The number screen is opened only once the address lookup has produced a result.
        Wait.until("the place known", () -> JeeOPlusLocationManager.getInstance().getLastAddress() != null);
        // Coordinates in India give "91", with no plus sign.
        assertEquals("91", ((EditText) numberScreen().findViewById(R.id.region_id)).getText().toString());

        // the phone moves: the update reaches the app
        Location.at(19.0760, 72.8777, "Mumbai", "Colaba", "Marine Drive");
        // The exact double comparison passes only when the new latitude arrives unchanged.
        Wait.until("the moved place known", () -> JeeOPlusLocationManager.getInstance().getLastLocation().getLatitude() == 19.0760);
    }

    @Test
    public void withLocationOffTheCountryCodeIsLeftToTheUser() {
        Location.off();
        // An empty region field leaves the code for the user to type.
        assertEquals("", ((EditText) numberScreen().findViewById(R.id.region_id)).getText().toString());
    }
}
