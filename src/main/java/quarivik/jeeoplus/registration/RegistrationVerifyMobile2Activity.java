/*
 * Sends a one-time code by SMS for the number chosen on screen 1 and waits for the user to confirm
 * it. setControls shows the number, wires the controls, registers the receivers and sends the
 * first code. sendSMSOTP creates a fresh six-digit code, builds the full message, hands the
 * request to JeeOPlusHttpRequestService and starts a one-minute countdown. The flow moves on to
 * RegistrationPage1Activity when the typed code equals the raw code or an incoming SMS equals the
 * whole message. A failed send, reported by local broadcast, stops the timer and shows the resend
 * control; leaving the screen removes the SMS listener and the receiver.
 */
package quarivik.jeeoplus.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.core.utils.ParcelableNameValuePair;
import quarivik.jeeoplus.sms.SMSReceiver;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class RegistrationVerifyMobile2Activity extends JeeOPlusActivity implements
        SMSReceiver.onSMSReceivedListener {
    private static final String KEY_DUMMY = "dummy";

    private String mCurrentCountryCode;
    private String mRegion;
    private String mPhoneNumber;
    /**
     * The bare six-digit code compared against the typed input.
     */
    private String mSMSRawCode;
    /**
     * The full SMS message with the code inserted; an incoming SMS must match it exactly, not
     * merely contain the code.
     */
    private String mSMSCode;
    private TextView mVerificationLabelCtl;
    private TextView mVerifyTimerCtl;
    private TextView mResendOTPCtl;
    /**
     * One-minute countdown restarted by each send; its finish swaps the timer for the resend
     * control.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Identifies this screen's OTP request, so processHttpResponse acts only on broadcasts
     * carrying this code.
     */
    private final static int REQUEST_CODE = 1;
    /**
     * Created with the activity so one instance is both registered and unregistered.
     */
    private HttpRequestReceiver mHttpRequestReceiver = new HttpRequestReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        setTheme(JeeOPlusPreferences.getMainScreenTheme());

        // call super after setting theme
        super.onCreate(savedInstanceState);

        // set activity state
        setContentView(R.layout.activity_registrationverifymobile2);

        // get parameters
        Intent intent = getIntent();
        // All three extras come from screen 1; region and number are already normalized there.
        mCurrentCountryCode = intent.getStringExtra(JeeOPlusConstants.PARAM_COUNTRY_CODE);
        mRegion = intent.getStringExtra(JeeOPlusConstants.INTENT_REGION);
        mPhoneNumber = intent.getStringExtra(JeeOPlusConstants.INTENT_MOBILE_NUMBER);

        setControls();

        // set transition
        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_right);
    }

    @Override
    public void onBackPressed() {
        // As on screen 1, back sends the task to the background instead of returning to the number
        // entry.
        moveTaskToBack(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }

    /**
     * Cancels the countdown so its callbacks do not update views after destruction, then drops the
     * SMS listener and HTTP receiver.
     */
    @Override
    public void onDestroy() {
        // stop timer
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();

        // unregister receivers
        unregisterReceivers();

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_DUMMY, true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSMSReceived(String senderPhoneNumber, String smsText) {
        try {
            if(smsText != null) {
                // validate sms text
                if (mSMSCode.equals(smsText))
                    startNextActivity();
            }
        } catch(Exception ex) {
            CoreApplication.trackException(ex);
        }
    }

    private void setControls() {
        // set soft keyboard to appear only when user clicks
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // set phone number control
        TextView textCtl = (TextView)findViewById(R.id.phoneno_id);
        // Shows the number as "+region number", e.g. "+91 9876543210".
        textCtl.setText("+" + mRegion + " " + mPhoneNumber);

        // set modify control
        TextView textCtl1 = (TextView)findViewById(R.id.registration_label_modify_id);
        // Modify stops the timer and receivers before leaving, so no late response or SMS acts on
        // this finished screen, and it reopens screen 1 with the original country code.
        textCtl1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel timer
                mCountDownTimer.cancel();

                // unregister receivers
                unregisterReceivers();

                // set next page
                Intent intent = new Intent(RegistrationVerifyMobile2Activity.this,
                        RegistrationVerifyMobile1Activity.class);
                intent.putExtra(JeeOPlusConstants.PARAM_COUNTRY_CODE, mCurrentCountryCode);
                // Tells screen 1 to play the slide-in-from-left animation.
                intent.putExtra("from", true);
                startActivity(intent);

                // finish this activity
                finish();
            }
        });

        // set verification contols
        mVerificationLabelCtl = (TextView)findViewById(R.id.registration_label_verify_id);
        mVerifyTimerCtl = (TextView)findViewById(R.id.registration_verify_timer_id);
        mResendOTPCtl = (TextView)findViewById(R.id.registration_resendotp_id);
        CoreHelper.setRoundedCornerControl(mResendOTPCtl,
                getResources().getColor(R.color.color_lightgreen_800),
                R.dimen.registration_action_control_radius);
        mResendOTPCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSMSOTP();
            }
        });

        // set verification code
        EditText editCtl = (EditText)findViewById(R.id.registration_verification_id);
        editCtl.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Each edit is compared with the current raw code, so the screen advances on the
            // keystroke that completes a match.
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    // proceed when the entered code matches the sent code
                    if (mSMSRawCode.equals(s.toString()))
                        startNextActivity();
                }
            }
        });
        InputFilter inputFilter[] = new InputFilter[1];
        // Six characters is exactly the length of the zero-padded code.
        inputFilter[0] = new InputFilter.LengthFilter(6);
        editCtl.setFilters(inputFilter);
        editCtl.requestFocus();

        // initialize timer
        mCountDownTimer = new CountDownTimer(1 * 60000, 1000) {
            public void onTick(long l) {
                // Converts milliseconds left to whole seconds, e.g. 45300 gives 45 and shows
                // "00:45s"; only 60 and above use the "01:" form.
                long s = l / 1000;

                // set timer value
                if(s >= 60)
                    mVerifyTimerCtl.setText("01:" + String.format(Locale.US, "%02d", s - 60) + "s");
                else
                    mVerifyTimerCtl.setText("00:" + String.format(Locale.US, "%02d", s) + "s");
            }
            // On expiry the label changes to the enter-code prompt and the resend control replaces
            // the timer.
            public void onFinish() {
                // set verification label
                mVerificationLabelCtl.setText(getString(R.string.registration_label_enter_code));
                mVerifyTimerCtl.setVisibility(View.GONE);
                mResendOTPCtl.setVisibility(View.VISIBLE);
            }
        };

        // Receivers are registered before the first send so the HTTP result broadcast is not
        // missed.
        registerReceivers();

        // send SMS
        sendSMSOTP();
    }

    /**
     * Sets this activity as SMSReceiver's listener and subscribes to local broadcasts with action
     * "quarivik.jeeoplus".
     */
    private void registerReceivers() {
        // add sms listener
        SMSReceiver.setListener(this);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // register http request receiver
        localBroadcastManager.registerReceiver(mHttpRequestReceiver,
                new IntentFilter("quarivik.jeeoplus"));
    }

    /**
     * Mirrors registerReceivers; it can be called from modify, startNextActivity and onDestroy.
     */
    private void unregisterReceivers() {
        // remove sms listener
        SMSReceiver.setListener(null);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // unregister http request receiver
        localBroadcastManager.unregisterReceiver(mHttpRequestReceiver);
    }

    /**
     * Drops the receivers first so a further SMS or text change cannot start the next screen
     * twice, then forwards country code, region and number unchanged.
     */
    private void startNextActivity() {
        // unregister receivers
        unregisterReceivers();

        // set next page
        Intent intent = new Intent(RegistrationVerifyMobile2Activity.this,
                RegistrationPage1Activity.class);
        intent.putExtra(JeeOPlusConstants.PARAM_COUNTRY_CODE, mCurrentCountryCode);
        intent.putExtra(JeeOPlusConstants.INTENT_REGION, mRegion);
        intent.putExtra(JeeOPlusConstants.INTENT_MOBILE_NUMBER, mPhoneNumber);
        startActivity(intent);

        // finish this activity
        finish();
    }

    /**
     * Reads the API key first; if that fails, it returns before touching the label, timer or
     * current code, so nothing is sent.
     */
    private void sendSMSOTP() {
        String authkey;
        try {
            // get application information
            final ApplicationInfo ai =  getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            // The key comes from the application's manifest meta-data; a missing bundle or entry
            // throws and is caught below.
            authkey = (String)ai.metaData.get("SMS_API_Key");
        } catch(Exception ex) {
            // track exception
            CoreApplication.trackException(ex);
            return;
        }

        // set verification label
        mVerificationLabelCtl.setText(getString(R.string.registration_label_verifying_number));
        // Shows the verifying label and timer and hides resend while a send is pending.
        mVerifyTimerCtl.setVisibility(View.VISIBLE);
        mResendOTPCtl.setVisibility(View.GONE);

        // get sms code
        int seed = 0;
        // nextInt(1000000) yields 0 to 999999; if generation throws, seed stays 0 and the code
        // becomes "000000".
        try {
            // pick a uniformly random six digit value
            seed = new SecureRandom().nextInt(1000000);
        }
        catch(Exception ex) {
            // track exception
            CoreApplication.trackException(ex);
        }
        // Zero-pads to six digits, e.g. 4217 becomes "004217", so the length is always 6.
        mSMSRawCode = String.format(Locale.US, "%06d", seed);
        // get SMS text
        mSMSCode = getResources().getString(R.string.otp_sms_text);
        // Every '#' in the template string is replaced with the raw code to form the exact text
        // onSMSReceived expects.
        mSMSCode = mSMSCode.replace("#", mSMSRawCode);

        // get parameters
        ArrayList<ParcelableNameValuePair> parameters = new ArrayList<>();
        parameters.add(new ParcelableNameValuePair("authkey", authkey));
        // Region and number are joined without a plus or space, e.g. "91" and "9876543210" give
        // "919876543210".
        parameters.add(new ParcelableNameValuePair("mobile", mRegion + mPhoneNumber));
        parameters.add(new ParcelableNameValuePair("message", mSMSCode));
        parameters.add(new ParcelableNameValuePair("sender", "ConnectApp"));
        parameters.add(new ParcelableNameValuePair("otp", mSMSRawCode));
        // Reports the code length, which the zero padding makes 6.
        parameters.add(new ParcelableNameValuePair("otp_length", Integer.toString(mSMSRawCode.length())));

        // get data using JeeOPlusHttpRequestService
        JeeOPlusHttpRequestService.getData(this, REQUEST_CODE,
                JeeOPlusConstants.SMS_OTP_URI, parameters, null);

        // start countdown timer
        mCountDownTimer.start();
    }

    /**
     * Shows the message in a snackbar on the registration layout without moving focus.
     */
    private void showErrorMessage(int id) {
        // get message
        final int backgroundColor = getResources().getColor(R.color.registration_snackbar_background_color);
        final int textColor = getResources().getColor(R.color.color_white);
        JeeOPlusHelper.showSnackbar(this, R.id.registration_parent_layout,
                getResources().getString(id), backgroundColor, textColor);
    }

    /**
     * A response is also treated as failed when its body contains "\"type\":\"error\"", even if
     * the transport reported no error.
     */
    private void processHttpResponse(int requestCode, boolean isError, int responseCode,
                                     String response) {
        // check request code
        if (requestCode == REQUEST_CODE) {
            // For an error, resend is shown at once instead of waiting for the countdown to end.
            boolean isErrorResponse = false;

            // validate otp response
            if(response != null && response.contains("\"type\":\"error\""))
                isErrorResponse = true;

            // check error/response validity
            if(isError || isErrorResponse) {
                // show error message
                showErrorMessage(R.string.sms_error_failedtosend);

                // stop timer
                mCountDownTimer.cancel();

                // set controls
                mVerifyTimerCtl.setVisibility(View.GONE);
                mResendOTPCtl.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Inner receiver so it can call processHttpResponse on this activity.
     */
    private class HttpRequestReceiver extends BroadcastReceiver {
        /**
         * Missing extras fall back to -1 and false; a request code of -1 never equals
         * REQUEST_CODE, so such broadcasts are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // get parameters from Intent
            final int requestCode = intent.getIntExtra(JeeOPlusHttpRequestService.REQUEST_CODE, -1);
            final int responseCode = intent.getIntExtra(JeeOPlusHttpRequestService.RESPONSE_CODE, -1);
            final String response =  intent.getStringExtra(
                    JeeOPlusHttpRequestService.RESULT_RECEIVER_KEY_NAME);
            final boolean isError = intent.getBooleanExtra(
                    JeeOPlusHttpRequestService.ERROR_KEY_NAME, false);

            // process HTTP response
            processHttpResponse(requestCode, isError, responseCode, response);
        }
    }
}
