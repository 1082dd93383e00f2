/*
 * Collects email, password and display name for a new account, validates them and fills the
 * connection's registration form before moving to the second registration page. Region and phone
 * number arrive in the launching intent or, after recreation, from the saved state. Pressing next
 * requests the contacts permission; onPermissionContactsState then validates the fields and runs
 * doNextClickThreadRun on a new thread, which encrypts the password, writes the fields into the
 * UserDataForm held by JeeOPlusConnection and starts RegistrationPage2Activity. Layout listeners
 * meanwhile measure the soft keyboard height and, under one condition, the activity size, and
 * store them in JeeOPlusPreferences.
 */
package quarivik.jeeoplus.registration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionContactsState;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusCrypto;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class RegistrationPage1Activity extends JeeOPlusPermissionActivity implements PermissionContactsState
{
    private static final String KEY_DUMMY = "dummy";
    private EditText mEmailAddressCtl;
    private EditText mPasswordCtl;
    private EditText mDisplayNameCtl;
    private String mRegion;
    private String mPhoneNumber;
    /**
     * Height of the scroll view when first measured non-zero; later layout passes subtract from it
     * to estimate the keyboard height.
     */
    private int mScrollHeight;
    /**
     * Largest keyboard height seen so far, seeded from preferences; the layout listener only ever
     * raises it.
     */
    private int mLastKeyboardHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        setTheme(JeeOPlusPreferences.getMainScreenTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrationpage1);

        // A non-null bundle means recreation, so region and phone come from onSaveInstanceState
        // and the intent is not read in that case.
        boolean isInRestoreMode = (savedInstanceState != null);
        if (isInRestoreMode)
        {
            restoreState(savedInstanceState);
        }
        else
        {
            Intent intent = getIntent();
            mRegion = intent.getStringExtra(JeeOPlusConstants.INTENT_REGION);
            mPhoneNumber = intent.getStringExtra(JeeOPlusConstants.INTENT_MOBILE_NUMBER);
        }

        setControls();
        setActivityWidthHeightIfRequired();
        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_right);
    }

    @Override
    public void onBackPressed()
    {
        // Back sends the whole task to the background instead of finishing this activity, so it is
        // not removed from the stack.
        moveTaskToBack(true);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // These keys must match the ones read in restoreState; a changed key would leave the field
        // null after recreation.
        outState.putString("region", mRegion);
        outState.putString("mobilenumber", mPhoneNumber);
        outState.putBoolean(KEY_DUMMY, true);
        super.onSaveInstanceState(outState);
    }

    private void restoreState(Bundle savedInstanceState)
    {
        mRegion = savedInstanceState.getString("region");
        mPhoneNumber = savedInstanceState.getString("mobilenumber");
    }

    @Override
    public void onPermissionContactsState(byte actionId)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mDisplayNameCtl.getWindowToken(), 0);

        // Nothing happens past a failed validation: isDataValid has already shown the message and
        // moved focus.
        if (isDataValid())
        {
            JeeOPlusApplication.trackData(JeeOPlusConstants.PHONE_NUMBER,
                    JeeOPlusHelper.createPhoneNumber(mRegion, mPhoneNumber));
            // The form work runs on a plain new thread, off the main thread; doNextClickThreadRun
            // starts the next activity itself when it succeeds.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    doNextClickThreadRun();
                }
            };

            thread.start();
        }
    }

    private void setControls()
    {
        // keep the keyboard hidden on open and resize the view when the keyboard is shown
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        String keyboardHeightStr = JeeOPlusPreferences.getString(JeeOPlusPreferences.KEYBOARD_HEIGHT);
        // A stored height from an earlier session seeds the maximum, so only a larger measurement
        // is written back.
        if (keyboardHeightStr != null && !keyboardHeightStr.isEmpty())
        {
            mLastKeyboardHeight = Integer.parseInt(keyboardHeightStr);
        }

        // Get the keyboard height by doing waiting till the view starts scaling down
        // for the first time after opening the keyboard
        final View layout = findViewById(R.id.registration1_scrollview_id);

        ViewTreeObserver vto = layout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The first non-zero height is taken as the keyboard-free size; while the view
                // still reports 0 the capture simply waits for the next pass. The listener is
                // never removed, so every later layout pass repeats the comparison below.
                if (mScrollHeight == 0)
                {
                    mScrollHeight = layout.getHeight();
                }
                else
                {
                    // For a view first measured at 1800 pixels that shrinks to 1000,
                    // keyboardHeight is 800, stored only if above the previous maximum; a view
                    // that grows gives a negative value, which never passes the check.
                    int keyboardHeight = mScrollHeight - layout.getHeight();
                    if ((keyboardHeight != 0) && (mLastKeyboardHeight < keyboardHeight))
                    {
                        mLastKeyboardHeight = keyboardHeight;
                        JeeOPlusPreferences.setString(JeeOPlusPreferences.KEYBOARD_HEIGHT,
                                Integer.toString(mLastKeyboardHeight));
                    }
                }
            }
        });

        mEmailAddressCtl = (EditText) findViewById(R.id.username_id);
        mPasswordCtl = (EditText) findViewById(R.id.password_id);
        mDisplayNameCtl = (EditText) findViewById(R.id.profilename_id);
        ImageView imageViewCtl = (ImageView) findViewById(R.id.next_id);
        imageViewCtl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                RegistrationPage1Activity.super.requestPermission(PermissionHelper.PERMISSION_RESULT_CONTACTS);
            }
        });

        // Under a custom locale the fields keep font padding and the password layout uses the
        // app's custom regular font.
        if (JeeOPlusLocaleHelper.isCustomLocale())
        {
            mEmailAddressCtl.setIncludeFontPadding(true);
            mPasswordCtl.setIncludeFontPadding(true);
            mDisplayNameCtl.setIncludeFontPadding(true);
            final TextInputLayout textCtl = (TextInputLayout) findViewById(R.id.password_textinput_id);
            textCtl.setTypeface(JeeOPlusApplication.getInstance().getCustomFontRegular());
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mDisplayNameCtl.getWindowToken(), 0);

        // When an account name was prefilled, focus goes straight to the password; otherwise it
        // goes to the empty email field.
        if (setDefaultUserName())
            mPasswordCtl.requestFocus();
        else
            mEmailAddressCtl.requestFocus();
    }

    private void setActivityWidthHeightIfRequired()
    {
        int activityWidth = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH);
        // Measures only while the stored width equals -2; the listener removes itself on its first
        // call, so width and height are saved once.
        if (activityWidth == -2)
        {
            final RelativeLayout actionLayout = (RelativeLayout) findViewById(R.id.registration1_parent_id);
            ViewTreeObserver vto = actionLayout.getViewTreeObserver();
            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    ViewTreeObserver vto = actionLayout.getViewTreeObserver();
                    JeeOPlusBackCompat.removeOnGlobalLayoutListener(vto, this);
                    JeeOPlusPreferences.setInt(JeeOPlusPreferences.ACTIVITY_WIDTH, actionLayout.getWidth());
                    JeeOPlusPreferences.setInt(JeeOPlusPreferences.ACTIVITY_HEIGHT, actionLayout.getHeight());
                }
            };
            vto.addOnGlobalLayoutListener(listener);
        }
    }

    private void doNextClickThreadRun()
    {
        String keyboardHeightStr = JeeOPlusPreferences.getString(JeeOPlusPreferences.KEYBOARD_HEIGHT);
        // Only a missing stored height is handled here; an existing value, even an empty one, is
        // left alone.
        if (keyboardHeightStr == null)
        {
            if (mLastKeyboardHeight > 0)
            {
                // accept the last retrieved keyboard height of this session
                JeeOPlusPreferences.setString(JeeOPlusPreferences.KEYBOARD_HEIGHT,
                        Integer.toString(mLastKeyboardHeight));
            }
            else
            {
                // No keyboard height could be retrieved, set it to half the screen height
                CoreApplication.trackException(new Exception("Keyboard height is 0"));
                // This fallback only sets the field and is not saved to preferences; on a screen
                // 1920 pixels high it gives 960.
                mLastKeyboardHeight = JeeOPlusHelper.getDisplayMetrics(this).heightPixels / 2;   // half the screen height
            }
        }

        try
        {
            JeeOPlusCrypto crypto = JeeOPlusCrypto.getInstance();
            // The crypto instance is initialised lazily, before the password is encrypted below.
            if (!crypto.isInitialized())
            {
                crypto.initialize();
            }

            // Region and phone number are joined without a separator, so region "A" and number
            // "123" give "A123".
            String userName = mRegion + mPhoneNumber;
            String displayName = CoreHelper.encodeEscapeSequence(mDisplayNameCtl.getText().toString());
            String emailAddress = mEmailAddressCtl.getText().toString();
            if (emailAddress.isEmpty())
            {
                // An empty email is replaced by a bare JID for the user name on the XMPP domain
                // host.
                emailAddress = JeeOPlusConnection.getBareJID(userName, quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN);
            }

            JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
            UserDataForm form = conn.getRegistrationForm();

            // No form data travels in the intent below; every value is written into the form held
            // by the connection instance.
            JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.REGISTERED_USER, UserDataForm.IS_REGISTERED_USER);
            JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.VERSION, JeeOPlusConstants.VERSION);
            JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.IMEI_NUMBER, JeeOPlusHelper.getIMEINumber());
            JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.REGION, mRegion);
            JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.PHONE_NUMBER, mPhoneNumber);
            JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.USERNAME, userName);
            // Only the password is encrypted; the other fields go in as plain strings, with the
            // display name escaped earlier.
            JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.PASSWORD, crypto.encrypt(mPasswordCtl.getText().toString()));
            JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.EMAIL, emailAddress);
            JeeOPlusHelper.setFormData(form, UserDataForm.eElementType.DISPLAY_NAME, displayName);
        }
        catch (Exception e)
        {
            // Any failure while filling the form is reported and ends the method, so the second
            // page is not opened.
            CoreApplication.trackException(e);
            return;
        }

        Intent intent = new Intent(this, RegistrationPage2Activity.class);
        startActivity(intent);
    }

    private void showErrorMessage(int resId, View focusCtl)
    {
        int colorBackground = getResources().getColor(R.color.registration_snackbar_background_color);
        int colorText = getResources().getColor(R.color.color_white);

        // The snackbar is attached to the scroll view, and focus then moves to the field that
        // failed so it can be corrected at once.
        JeeOPlusHelper.showSnackbar(this, R.id.registration1_scrollview_id, getResources().getString(resId), colorBackground, colorText);
        focusCtl.requestFocus();
    }

    private boolean isDataValid()
    {
        boolean isValid = false;

        // Checks run in order and stop at the first failure, so only one message shows: email,
        // then password presence, display name, and last the rule in isPasswordInvalid; a bad
        // password in either check gives the same message.
        if (JeeOPlusHelper.isUserNameInvalid(mEmailAddressCtl))
        {
            showErrorMessage(R.string.registration_invalid_emailaddress, mEmailAddressCtl);
        }
        else if (JeeOPlusHelper.isControlValueInvalid(mPasswordCtl))
        {
            showErrorMessage(R.string.registration_invalid_password, mPasswordCtl);
        }
        else if (JeeOPlusHelper.isControlValueInvalid(mDisplayNameCtl))
        {
            showErrorMessage(R.string.registration_invalid_displayname, mDisplayNameCtl);
        }
        else
        {
            String pwd = mPasswordCtl.getText().toString();
            if (JeeOPlusHelper.isPasswordInvalid(pwd))
            {
                showErrorMessage(R.string.registration_invalid_password, mPasswordCtl);
            }
            else
            {
                isValid = true;
            }
        }

        return isValid;
    }

    private boolean setDefaultUserName()
    {
        boolean hasUserName = false;
        try
        {
            AccountManager manager = AccountManager.get(this);
            // The name of the first account of type com.google, if any, prefills the email field.
            Account[] accounts = manager.getAccountsByType("com.google");
            if (accounts.length > 0)
            {
                mEmailAddressCtl.setText(accounts[0].name);
                hasUserName = true;
            }
        }
        // eat the exceptions: cannot set default username
        catch (SecurityException ex)
        {
        }
        catch (Exception ex)
        {
        }

        return hasUserName;
    }
}
