/*
 * Collects the country calling code and mobile number that start registration, then hands them to
 * the OTP screen. onCreate builds the controls and may prefill the region from a country code
 * passed in the intent. Text watchers tie the phone field's maximum length to the region and hide
 * the keyboard once an Indian-length number is typed. Next only asks the base activity for SMS
 * permission; onPermissionSmsState then runs verifyMobile, which checks the fields in a fixed
 * order and, on success, starts RegistrationVerifyMobile2Activity with normalized values and
 * finishes this screen.
 */
package quarivik.jeeoplus.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.permissions.PermissionSmsState;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/**
 * Screen one of phone verification; implementing PermissionSmsState lets the SMS permission
 * outcome resume the flow in verifyMobile.
 */
public class RegistrationVerifyMobile1Activity extends JeeOPlusPermissionActivity implements PermissionSmsState {
    private static final String KEY_DUMMY = "dummy";
    /**
     * Country code from the launching intent; it preselects the region and is forwarded unchanged
     * to the next screen, and it may be null.
     */
    private String mCurrentCountryCode;
    private EditText mRegionCtl;
    private EditText mPhoneNoCtl;
    /**
     * Holds the country codes, indexed in step with mCountryNameList: a position found in this
     * adapter is used directly as an index into the names array, so both resources must share one
     * order.
     */
    private ArrayAdapter<CharSequence> mCountryCodeList;
    private CharSequence[] mCountryNameList;
    /**
     * Valid numeric calling codes; the region text is accepted only if it parses to one of these.
     */
    private int[] mCountryNumberList;
    private InputFilter[] mIndiaMaxFilter;
    private InputFilter[] mMaxFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // The theme must be applied before super.onCreate, or the window is built with the default
        // theme.
        setTheme(JeeOPlusPreferences.getMainScreenTheme());

        // call super after setting theme
        super.onCreate(savedInstanceState);

        // set activity state
        setContentView(R.layout.activity_registrationverifymobile1);

        // get parameters
        Intent intent = getIntent();

        mCurrentCountryCode = intent.getStringExtra(JeeOPlusConstants.PARAM_COUNTRY_CODE);
        // Screen 2's modify action sets this extra, so returning from it slides in from the left
        // instead of the right.
        boolean isFromVerificationActivity2 = intent.getBooleanExtra("from", false);

        setControls();

        // set transition
        JeeOPlusAnimationState.getInstance().setIncoming(this,
                isFromVerificationActivity2 ? R.anim.anim_slide_in_left : R.anim.anim_slide_in_right);
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background rather than finishing, so the user cannot
        // step back out of registration.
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes one boolean under KEY_DUMMY, so the saved bundle always carries at least one
        // entry of this activity's own.
        outState.putBoolean(KEY_DUMMY, true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPermissionSmsState(byte actionId) {
        // actionId is not inspected; whatever the permission flow reports, validation and
        // navigation run.
        verifyMobile();
        }

    private void setControls() {
        // set soft keyboard to appear only when user clicks
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // get locale details
        mCountryCodeList = ArrayAdapter.createFromResource(this, R.array.countrycode_id, 0);
        mCountryNameList = getResources().getTextArray(R.array.countryname_id);
        mCountryNumberList = getResources().getIntArray(R.array.country_number_id);

        mIndiaMaxFilter = new InputFilter[1];
        mIndiaMaxFilter[0] = new InputFilter.LengthFilter(JeeOPlusConstants.MOBILE_NUMBER_LEN_INDIA);
        mMaxFilter = new InputFilter[1];
        // Regions other than "91" allow up to 16 digits.
        mMaxFilter[0] = new InputFilter.LengthFilter(16);

        // set region
        mRegionCtl = (EditText)findViewById(R.id.region_id);
        mRegionCtl.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Switches the phone length limit on each region edit, e.g. typing "91" tightens it to
            // MOBILE_NUMBER_LEN_INDIA, and changing it to "44" restores 16.
            public void afterTextChanged(Editable s) {
                // set phone number max char limit
                mPhoneNoCtl.setFilters(s.toString().equals("91") ?
                        mIndiaMaxFilter : mMaxFilter);
            }
        });

        // get phone number control
        mPhoneNoCtl = (EditText)findViewById(R.id.phoneno_id);
        mPhoneNoCtl.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // The keyboard hides only when both conditions hold, so an Indian-length number under
            // another region keeps the keyboard open.
            public void afterTextChanged(Editable s) {
                // hide soft keyboard after entering 10 char for India
                if(s.length() == JeeOPlusConstants.MOBILE_NUMBER_LEN_INDIA && mRegionCtl.getText().toString().equals("91"))
                {
                    // hide keyboard
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mPhoneNoCtl.getWindowToken(), 0);
                }
            }
        });

        // set next control
        View nextCtl = findViewById(R.id.next_id);
        nextCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click only requests SMS permission; verification starts from
                // onPermissionSmsState, not from here.
                RegistrationVerifyMobile1Activity.super.requestPermission(PermissionHelper.PERMISSION_RESULT_SMS);
            }
        });
        CoreHelper.setRoundedCornerControl(nextCtl, getResources().getColor(R.color.color_lightgreen_800),
                R.dimen.registration_action_control_radius);

        if(JeeOPlusLocaleHelper.isCustomLocale()) {
            // set font padding
            mRegionCtl.setIncludeFontPadding(true);
            mPhoneNoCtl.setIncludeFontPadding(true);
        }

        // set termsprivacy control
        TextView textCtl = (TextView)findViewById(R.id.termsprivacy_id);
        textCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JeeOPlusHelper.launchUrl(RegistrationVerifyMobile1Activity.this,
                        getString(R.string.connectapp_terms_link));
            }
        });

        // hide keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Together with SOFT_INPUT_STATE_HIDDEN, this keeps the keyboard closed when the screen
        // first opens.
        imm.hideSoftInputFromWindow(mPhoneNoCtl.getWindowToken(), 0);

        // set current values
        if(mCurrentCountryCode != null && !mCurrentCountryCode.isEmpty()) {
            try {
                // get location details
                int position = mCountryCodeList.getPosition(mCurrentCountryCode);
                String region = mCountryNameList[position].toString();
                // Reduces a display name such as "Name (+44)" to the digits "44" shown in the
                // region field.
                region = getRegion(region);

                // set region
                mRegionCtl.setText(region);
            } catch(Exception ex) {
                CoreApplication.trackException(ex);
            }
        }

        // set focus
        setFocus();

        // set phone number max char limit
        final String regionText = mRegionCtl.getText().toString();
        // Needed in addition to the watcher: when no country code was prefilled, setText never
        // ran, so without this line no length filter would be set.
        mPhoneNoCtl.setFilters(regionText != null && regionText.equals("91") ?
                mIndiaMaxFilter : mMaxFilter);
    }

    /**
     * Returns the text between the first '+' and the next ')', e.g. "Name (+44)" gives "44"; it
     * returns null when either mark is absent.
     */
    private String getRegion(String region) {
        int startindex = region.indexOf('+');
        // The search for ')' begins at the '+' so an earlier ')' is ignored; the -1 check on
        // startindex below rules out a result when '+' is missing.
        int endindex = region.indexOf(')', startindex);
        return (startindex != -1 && endindex != -1) ? region.substring(startindex + 1, endindex) :
                null;
    }

    /**
     * Shows the message in a snackbar on the registration layout and moves focus to the field the
     * user must correct.
     */
    private void showErrorMessage(int id, View focusCtl) {
        // get message
        final int backgroundColor = getResources().getColor(R.color.registration_snackbar_background_color);
        final int textColor = getResources().getColor(R.color.color_white);
        JeeOPlusHelper.showSnackbar(this, R.id.registration_parent_layout,
                getResources().getString(id), backgroundColor, textColor);

        // set control focus
        focusCtl.requestFocus();
    }

    /**
     * Checks run in order and stop at the first failure, which shows its own message; only when
     * all pass does it return true.
     */
    private boolean checkDataValidity() {
        // validate imei number
        if(JeeOPlusHelper.getIMEINumber() == null)
            showErrorMessage(R.string.registration_unsupported_device, mRegionCtl);

            // validate region
        else if(JeeOPlusHelper.isControlValueInvalid(mRegionCtl))
            showErrorMessage(R.string.registration_invalid_region, mRegionCtl);

            // validate country number
        else {
            final String regionText = mRegionCtl.getText().toString();
            int countryNumber;
            try {
                 // A region that is not a number fails here and returns false without any message.
                 countryNumber = Integer.parseInt(regionText);
            } catch(Exception ex) {
                return false;
            }

            // The chain below rejects an unknown calling code, a phone value the helper calls
            // invalid, a region "91" with the wrong length, and a number made only of zeros, e.g.
            // "000" stripped to "".
            if(getValidCountryNumberIndex(countryNumber) == -1)
                showErrorMessage(R.string.registration_invalid_region, mRegionCtl);

            // validate phone number
            else if(JeeOPlusHelper.isControlValueInvalid(mPhoneNoCtl))
                showErrorMessage(R.string.registration_invalid_phonenumber, mPhoneNoCtl);

            // validate phone number for India
            else if(mPhoneNoCtl.length() != JeeOPlusConstants.MOBILE_NUMBER_LEN_INDIA && regionText.equals("91"))
                showErrorMessage(R.string.registration_invalid_phonenumber, mPhoneNoCtl);
            // validate phone number empty values
            else if(mPhoneNoCtl.getText().toString().replaceFirst("^0*", "")
                    .trim().isEmpty())
                showErrorMessage(R.string.registration_invalid_phonenumber, mPhoneNoCtl);

            else
                return true;
        }
        // Reached after any failure that showed a message.
        return false;
    }

    /**
     * Puts focus on the phone field once a region is present, otherwise on the region field.
     */
    private void setFocus() {
        final String region = mRegionCtl.getText().toString();
        if(!region.isEmpty())
            mPhoneNoCtl.requestFocus();
        else
            mRegionCtl.requestFocus();
    }

    /**
     * Linear search returning the index of the first match, or -1 when the number is not in the
     * list.
     */
    private int getValidCountryNumberIndex(int countryNumber) {
        // validate aginst valid country numbers
        for(int index = 0; index < mCountryNumberList.length; ++index)
            if(countryNumber == mCountryNumberList[index])
                return index;
            return -1;
        }

    /**
     * Hides the keyboard before validating, so any snackbar error is not covered by it.
     */
    private void verifyMobile() {
        // hide keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPhoneNoCtl.getWindowToken(), 0);

        if(checkDataValidity()) {
            // set next page
            Intent intent = new Intent(this, RegistrationVerifyMobile2Activity.class);
            intent.putExtra(JeeOPlusConstants.PARAM_COUNTRY_CODE, mCurrentCountryCode);
            // Round-trips through int to normalize the region, e.g. "091" is sent as "91";
            // checkDataValidity has already shown it parses.
            intent.putExtra(JeeOPlusConstants.INTENT_REGION, Integer.toString(Integer.parseInt(mRegionCtl.getText().toString())));
            // Leading zeros are stripped, e.g. "09876543210" becomes "9876543210", matching the
            // empty check in checkDataValidity.
            intent.putExtra(JeeOPlusConstants.INTENT_MOBILE_NUMBER, mPhoneNoCtl.getText().toString().replaceFirst("^0*", "")
                    .trim());
            // This screen finishes after starting the next one, so screen 2 returns here only by
            // starting a fresh instance.
            startActivity(intent);

            // finish this activity
            finish();
        }
    }
}
