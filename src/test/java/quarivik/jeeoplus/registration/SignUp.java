package quarivik.jeeoplus.registration;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.SplashScreenActivity;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.sms.SMSReceiver;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.Services;
import quarivik.jeeoplus.testsupport.StandIn;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;

/** The registration screens as a new user goes through them. */
final class SignUp {

    private SignUp() {
    }

    /** From the launcher screen to the code screen, the number typed in; the code SMS sent. */
    static RegistrationVerifyMobile2Activity toCode(SplashScreenActivity splash, TestAccount account) {
        RegistrationFeaturesActivity features = Wait.follow(splash, RegistrationFeaturesActivity.class);
        features.findViewById(R.id.signup_id).performClick();
        App.acceptPermissions(features);
        RegistrationVerifyMobile1Activity number = Wait.follow(features, RegistrationVerifyMobile1Activity.class);
        ((EditText) number.findViewById(R.id.region_id)).setText(account.region);
        ((EditText) number.findViewById(R.id.phoneno_id)).setText(account.phoneNumber);
        number.findViewById(R.id.next_id).performClick();
        App.acceptPermissions(number);
        RegistrationVerifyMobile2Activity code = Wait.follow(number, RegistrationVerifyMobile2Activity.class);
        Wait.until("the code SMS request", () -> Services.run(JeeOPlusHttpRequestService.class) > 0);
        return code;
    }


    /** The text of the code SMS the SMS API was asked to send to the account's number. */
    static String codeSms(TestAccount account) {
        String line = Wait.forValue("the code SMS", () -> StandIn.lastLogLine("sms.log", "sendotp mobile=" + account.userName));
        return line.substring(line.indexOf(" message=") + 9);
    }

    static String code(TestAccount account) {
        String line = StandIn.lastLogLine("sms.log", "sendotp mobile=" + account.userName);
        return line.replaceAll(".* otp=(\\d+) .*", "$1");
    }

    /** The credentials screen filled in (e-mail, password, name) and Next tapped. */
    static void credentials(RegistrationPage1Activity page1, String email, TestAccount account) {
        ((EditText) page1.findViewById(R.id.username_id)).setText(email);
        ((EditText) page1.findViewById(R.id.password_id)).setText(account.password);
        ((EditText) page1.findViewById(R.id.profilename_id)).setText(account.displayName);
        page1.findViewById(R.id.next_id).performClick();
        App.acceptPermissions(page1);
    }

    /** Gender, a birth date in the picker and a status typed in; then Register tapped. */
    static void profileAndRegister(RegistrationPage2Activity page2, int year, int monthId, int day, String status) {
        page2.findViewById(R.id.gender_female_id).performClick();
        page2.findViewById(R.id.tv_date_of_birth_id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        DatePickerDialog picker = (DatePickerDialog) Screen.latestDialog();
        picker.updateDate(year, monthId, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText dateOfBirth = (EditText) page2.findViewById(R.id.tv_date_of_birth_id);
        Wait.until("the birth date shown", () -> dateOfBirth.length() > 0);
        ((EditText) page2.findViewById(R.id.status_id)).setText(status);
        // the round button under the form (it has no id; the layout calls onRegisterClick)
        ViewGroup form = (ViewGroup) page2.findViewById(R.id.tv_date_of_birth_id).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    /** The profile photo picked from the gallery (a picture the user has on the phone). */
    static void photoFromGallery(RegistrationPage2Activity page2) throws IOException {
        page2.findViewById(R.id.profilephoto_icon_id).performClick();
        App.acceptPermissions(page2);
        Screen.clickInDialog(page2.getString(R.string.gallery));
        Intent pick = Wait.nextStarted(page2);
        File photo = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "beach.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(page2).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** An SMS arriving on the phone (SMS_RECEIVED to the app's receiver), from the number. */
    static void receiveSms(String from, String text) {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[] {deliverPdu(from, text)});
        intent.putExtra("format", "3gpp");
        new SMSReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    /** A GSM SMS-DELIVER PDU (3GPP TS 23.040) with a 7-bit text of plain letters, digits and punctuation. */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        String digits = from.replace("+", "");
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0f;
            pdu.write(high << 4 | low);
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x00); // GSM 7-bit alphabet
        for (int i = 0; i < 7; i++) {
            pdu.write(0x00); // service centre time stamp
        }
        pdu.write(text.length());
        int bits = 0;
        int value = 0;
        for (char c : text.toCharArray()) {
            value |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(value & 0xff);
                value >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(value & 0xff);
        }
        return pdu.toByteArray();
    }
}
