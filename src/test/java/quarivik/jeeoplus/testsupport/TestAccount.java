package quarivik.jeeoplus.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusCrypto;
import quarivik.jeeoplus.utils.JeeOPlusCredential;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/**
 * An account on the server stand-in, with a phone number and user name of its own (unique within
 * the test run), a password and a profile. {@link #registerInApp()} registers it through the app's
 * own code, on the device the test runs as.
 */
public final class TestAccount {

    /** The device's IMEI: the app sends it at registration and checks it against the stored user. */
    public static final String DEVICE_IMEI = "356938035643809";

    private static final AtomicInteger sCounter = new AtomicInteger();

    public final String region;
    public final String phoneNumber;
    /** The XMPP user name the app makes at registration: region and phone number. */
    public final String userName;
    /** The password as the user types it. */
    public final String password;
    public final String displayName;
    public final String email;
    public final String statusMessage;

    public TestAccount(String region, String phoneNumber, String password, String displayName, String email) {
        this.region = region;
        this.phoneNumber = phoneNumber;
        this.userName = region + phoneNumber;
        this.password = password;
        this.displayName = displayName;
        this.email = email;
        this.statusMessage = "Hi, I am " + displayName;
    }

    /** A new account in India (region 91) with a 10-digit number not used before in this run. */
    public static TestAccount create(String displayName) {
        return new TestAccount("91", uniquePhoneNumber(), "secret-" + (1000 + sCounter.get()), displayName, "");
    }

    public static String uniquePhoneNumber() {
        long n = (System.currentTimeMillis() * 100 + sCounter.incrementAndGet() % 100) % 1000000000L;
        return String.format("7%09d", n);
    }

    /** The bare JID of the account on the stand-in. */
    public String jid() {
        return JeeOPlusConnection.getBareJID(userName, JeeOPlusConstants.DOMAIN);
    }

    /** The password as the app sends it to the server (and stores it): encrypted. */
    public String wirePassword() {
        try {
            return crypto().encrypt(password);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Gives the device the IMEI the app reads (JeeOPlusHelper.getIMEINumber). */
    public static void setDeviceImei() {
        TelephonyManager tm = (TelephonyManager) JeeOPlusApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(DEVICE_IMEI);
    }

    /**
     * The registration form the app builds: the credentials as RegistrationPage1Activity puts
     * them, the profile as RegistrationPage2Activity does (gender, birth date, status).
     */
    public UserDataForm fillForm(UserDataForm form, String imei) {
        JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.REGISTERED_USER, "1");
        JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.VERSION, "1");
        JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.IMEI_NUMBER, imei);
        JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.REGION, region);
        JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.PHONE_NUMBER, phoneNumber);
        JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.USERNAME, userName);
        JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.PASSWORD, wirePassword());
        JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.EMAIL, email.isEmpty() ? jid() : email);
        JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.DISPLAY_NAME, CoreHelper.encodeEscapeSequence(displayName));
        JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.STATUS_MESSAGE, CoreHelper.encodeEscapeSequence(statusMessage));
        JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.GENDER, "F");
        JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.DATE_OF_BIRTH, "1990/3/5");
        UserDataForm.RegistrationDOB dob = form.getRegistrationDOB();
        dob.mDOBYear = 1990;
        dob.mDOBMonthId = 2;
        dob.mDOBDay = 5;
        return form;
    }

    /** The registration fields as they go to the server (jabber:iq:register) from a device. */
    public Map<String, String> registrationValues(String imei) {
        UserDataForm form = new UserDataForm();
        form.createEmptyData();
        return fillForm(form, imei).getRegistrationValues();
    }

    /**
     * Registers the account on the stand-in the way RegistrationPage2Activity does (a new
     * connection, JeeOPlusConnection.registerAccount with the form), and waits until the app's
     * result listener has logged it in and stored it as the logged-in user of this device. The
     * registration connection is then closed, as when the app is left.
     */
    public TestAccount registerInApp() {
        java.util.concurrent.atomic.AtomicBoolean rosterRegistered = new java.util.concurrent.atomic.AtomicBoolean();
        setDeviceImei();
        crypto();
        try {
            JeeOPlusConnection.reset();
            JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
            connection.initialize();
            fillForm(connection.getRegistrationForm(), JeeOPlusHelper.getIMEINumber());
            connection.connect(Integer.parseInt(region));
            connection.getConnection().addPacketListener(packet -> rosterRegistered.set(true),
                    new org.jivesoftware.smack.filter.PacketIDFilter("JeeOPlusRosterRegistration"));
            connection.registerAccount(connection.getRegistrationForm().getRegistrationValues());
        } catch (Exception e) {
            throw new AssertionError("registration of " + userName + " not sent", e);
        }
        Wait.until(userName + " registered and stored as the logged-in user", () -> {
            JeeOPlusCredential credential = new JeeOPlusCredential();
            return credential.initialize() && credential.isLoggedIn() && userName.equals(credential.getLoggedInUserName())
                    && CurrentUserData.getInstance().isInitialized();
        });
        // with contacts on the phone, registration goes on: the registered ones are asked for and
        // the contacts registered in the roster; leaving before that ends would leave the
        // registration's contact query waiting (and holding the contacts' lock) for a minute
        if (!PhoneBook.isEmpty()) {
            Wait.until(userName + "'s phone contacts registered in the roster", rosterRegistered::get);
        }
        try {
            JeeOPlusConnection.getInstance().disconnect();
        } catch (Exception e) {
            // not connected any more
        }
        JeeOPlusConnection.reset();
        return this;
    }

    static JeeOPlusCrypto crypto() {
        JeeOPlusCrypto crypto = JeeOPlusCrypto.getInstance();
        if (!crypto.isInitialized()) {
            try {
                crypto.initialize();
            } catch (Exception e) {
                // initialized meanwhile by one of the app's threads
            }
        }
        return crypto;
    }

    @Override
    public String toString() {
        return displayName + " (" + userName + ")";
    }
}
