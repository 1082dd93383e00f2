/*
 * Lists the accounts stored on the device, lets the user pick one and type a password, and signs
 * that account in to the chat server. onCreate builds the views and starts a background thread,
 * doGetUsersThreadRun, which loads accounts from the database and restores any saved password. It
 * then posts back to the UI thread to attach UserInfoAdapter. Taps on rows and fields go through
 * onUserItemClick, which moves the shared selection index mCurrentSelectedPosition. onLoginClick
 * validates the input and starts doLoginThreadRun, which either records an error id pair shown
 * through finishLoginProcess, or connects, logs in and hands off through startNextActivity; if the
 * activity is paused meanwhile, onResume completes that hand-off.
 */
package quarivik.jeeoplus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import quarivik.jeeoplus.contacts.PhoneContactsController;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusCrypto;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.core.utils.ParcelableNameValuePair;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
import quarivik.jeeoplus.datastore.JeeOPlusDB;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.iq.IQRosterResult;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.notifications.NotificationHelper;
import quarivik.jeeoplus.utils.JeeOPlusCredential;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

//This activity carries out following functions:
// show stored users information(avatar, username) from JeeOPlus database.
// connect user to jeeoplus XMPP server.
// populate user info to datastore JeeOPlus database.
public class LoginActivity extends JeeOPlusActivity implements DialogInterface.OnDismissListener {
    /**
     * Built on the loader thread in doGetUsersThreadRun and attached to the list later on the UI
     * thread, so it stays null until the loader has run.
     */
    private UserInfoAdapter mUserInfoAdapter;
    private ListView mUserListCtl;
    private TextView mGuestUserCtl;
    private TextView mForgotPasswordCtl;
    private ProgressDialog mProgressDialog;
    /**
     * Index into mUserInfoAdapter of the selected row; click, save and login paths all read it,
     * and INVALID_POSITION makes them do nothing.
     */
    private int mCurrentSelectedPosition = INVALID_POSITION;
    /**
     * Set by finishLoginProcess and cleared by onDismiss; startNextActivity checks it so a second
     * error dialog is not opened over one already showing.
     */
    private JeeOPlusAlertDialog mAlertDialogOnResume;
    /**
     * -2 means no error; the login paths store string resource ids here, and startNextActivity
     * turns them into an error dialog instead of leaving the screen.
     */
    private int mErrorMessageId = -2;
    private int mSubErrorMessageId = -2;
    /**
     * Copied from the starting intent and passed on unchanged to the main screen in
     * startNextActivity.
     */
    private String mInterAppType;
    private String mInterAppData;
    private String mInterAppTextData;
    /**
     * Password text of the selected row, kept outside the views so getView can put it back when
     * rows are recycled or rebuilt; it is cleared whenever the selection changes.
     */
    private String mRestorePassword;
    /**
     * Encrypted password read back from the saved-state bundle; the loader thread decrypts it into
     * mRestorePassword.
     */
    private String mEncryptedPassword;
    private boolean mIsPaused;
    /**
     * Set on the first guest click so only one guest row is ever appended; later clicks just
     * select it.
     */
    private boolean mIsGuestUserAdded;
    /**
     * Set by doLoginThreadRun once user info has been handed to the connection; onResume uses it
     * to tell that a login went ahead while the activity was paused.
     */
    private boolean mIsLoginInitiated;
    /**
     * Captured on the UI thread in onLoginClick so that doLoginThreadRun can use them without
     * touching the views.
     */
    private String mLoginEmail;
    private String mLoginPassword;

    /**
     * Action codes for RunnableCallback; UPDATE_CONTROLS is the only one.
     */
    private enum eAction {
        UPDATE_CONTROLS
    }

    private static final int INVALID_POSITION = -1;
    /**
     * Bundle keys written by onSaveInstanceState and read by restoreState.
     */
    private static final String KEY_CURRENT_SELECTED_POSITION = "position";
    private static final String KEY_ENCRYPTED_PASSWORD = "encryptedpassword";

    /**
     * Back sends the whole task to the background instead of finishing, so this screen stays alive
     * behind the launcher.
     */
    public void onBackPressed () {
        moveTaskToBack(true);
    }

    public void onPause() {
        mIsPaused = true;
        super.onPause();

        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    public void onResume() {
        // Runs only after a real pause. A login thread that completed while paused returned early
        // without moving on, so the authenticated connection is detected here and the hand-off is
        // done now. Example: the user switches apps mid-login, the thread sees mIsPaused and
        // returns, and on return this calls startNextActivity and then finish.
        if (mIsPaused) {
            mIsPaused = false;
            JeeOPlusConnection conn = JeeOPlusConnection.getInstance();

            if (mIsLoginInitiated && conn.getConnection() != null && conn.getConnection().isAuthenticated()) {
                startNextActivity();
                finish();
            }
        }
        super.onResume();

        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }

    public void onDestroy() {
        // Detaching the adapter drops the list's references to the row views and to this activity.
        if (mUserListCtl != null) {
            mUserListCtl.setAdapter(null);
            mUserListCtl = null;
        }
        mUserInfoAdapter = null;
        mProgressDialog = null;
        super.onDestroy();
    }

    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is saved without a selection; otherwise the position is saved, plus the selected
        // row's typed password in encrypted form so it can be refilled after recreation.
        if (mCurrentSelectedPosition != INVALID_POSITION) {
            outState.putInt(KEY_CURRENT_SELECTED_POSITION, mCurrentSelectedPosition);
            try {
                // getChildAt takes an index among visible children, so the adapter position is
                // offset by the first visible one; e.g. selected 5 with first visible 3 gives
                // child 2. A row scrolled off screen gives null, the exception is swallowed, and
                // only the position is kept.
                int vertPos = mCurrentSelectedPosition - mUserListCtl.getFirstVisiblePosition();
                EditText passwordCtl =
                        (EditText)(mUserListCtl.getChildAt(vertPos).findViewById(R.id.password_id));
                String password = passwordCtl.getText().toString();
                if (password != null && !password.isEmpty()) {
                    String encryptedPassword = JeeOPlusCrypto.getInstance().encrypt(password);
                    outState.putString(KEY_ENCRYPTED_PASSWORD, encryptedPassword);
                }
            } catch (Exception e) {
            }
        }
        super.onSaveInstanceState(outState);
    }

    public void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(this.getClass().getSimpleName());
        mIsPaused = false;

        // The theme is set before super.onCreate and setContentView so the views inflate with it.
        setTheme(JeeOPlusPreferences.getDefaultTheme());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loginpage);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // A non-null bundle means recreation: selection and password come from it, and the intent
        // extras are not read again.
        boolean isInRestoreMode = savedInstanceState != null ? true : false;

        if (isInRestoreMode) {
            restoreState(savedInstanceState);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                mInterAppType = intent.getStringExtra(JeeOPlusConstants.INTENT_INTERAPP_TYPE);
                mInterAppData = intent.getStringExtra(JeeOPlusConstants.INTENT_INTERAPP_DATA);
                mInterAppTextData = intent.getStringExtra(JeeOPlusConstants.INTENT_INTERAPP_TEXT_DATA);
            }
        }
        // The views must exist before the loader starts, because its callback,
        // updateUserListAdapter, needs mUserListCtl.
        setControls();

        // Database and crypto setup run off the UI thread; the list is attached later through
        // runOnUiThread.
        Thread thread = new Thread() {
            public void run() {
                doGetUsersThreadRun();
            }
        };
        thread.start();

        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_fade_in);
    }

    public void onDismiss(DialogInterface dialogInterface) {
        mAlertDialogOnResume = null;
    }

    /**
     * getView tags every touchable part of a row with its position (users_list tag) and its row
     * view (login_button tag); these tags are read here to move the selection. Nothing happens
     * until a selection exists, which relies on updateUserListAdapter having chosen row 0.
     */
    public void onUserItemClick(View currentView) {
        if (mCurrentSelectedPosition != INVALID_POSITION) {
            int previousPosition = mCurrentSelectedPosition;

            Object value = currentView.getTag(R.id.users_list);
            if (value != null) {
                mCurrentSelectedPosition = (Integer)(currentView.getTag(R.id.users_list));
            }
            if (previousPosition != mCurrentSelectedPosition) {
                mRestorePassword = null;
                // The old row's highlight and typed text are cleared only if that row is still on
                // screen; off-screen rows are redrawn later from mRestorePassword, which was just
                // cleared.
                int vertPos = previousPosition - mUserListCtl.getFirstVisiblePosition();
                View view = mUserListCtl.getChildAt(vertPos);
                if (view != null) {
                    JeeOPlusBackCompat.setBackground(view, null);

                    // An empty username marks the guest row, the only row whose username field is
                    // editable, so only that row also has its username cleared.
                    boolean isGuestUser = mUserInfoAdapter.getItem(previousPosition).getUsername().isEmpty();

                    if (isGuestUser) {
                        EditText usernameCtl = ((EditText) view.findViewById(R.id.username_id));
                        if( usernameCtl != null) {
                            usernameCtl.setText("");
                        }
                    }

                    EditText passwordCtl = ((EditText)view.findViewById(R.id.password_id));
                    if (passwordCtl != null) {
                        passwordCtl.setText("");
                    }
                }
                // The row view tagged on the touched control gets the highlight: registered users
                // use the theme's selection color, other rows a fixed blue.
                View parentView = (View) currentView.getTag(R.id.login_button);
                if (parentView != null) {
                    int color;

                    if(mUserInfoAdapter.getItem(mCurrentSelectedPosition).isRegisteredUser()) {
                        color = getResources().getColor
                                (JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorSelectionBackground));
                    } else {
                        color = getResources().getColor(R.color.selection_background_color_blue_100);
                    }
                    parentView.setBackgroundColor(color);

                    // Focus goes to the first field to fill: the username for the guest row, the
                    // password otherwise.
                    boolean isGuestUser = mUserInfoAdapter.getItem(mCurrentSelectedPosition).getUsername().isEmpty();

                    if (isGuestUser) {
                        EditText usernameCtl = ((EditText) parentView.findViewById(R.id.username_id));
                        if (usernameCtl != null) {
                            usernameCtl.requestFocus();
                        }
                    } else {
                        EditText passwordCtl = ((EditText) parentView.findViewById(R.id.password_id));
                        if (passwordCtl != null) {
                            passwordCtl.requestFocus();
                        }
                    }
                }
            }
        }
    }

    /**
     * onUserItemClick needs tags on v, which getView sets on mGuestUserCtl once the guest row has
     * been drawn.
     */
    public void onLoginGuestUserClick(final View v) {
        if (mIsGuestUserAdded) {
            onUserItemClick(v);
        } else {
            mIsGuestUserAdded = true;
            try {
                // A blank form marked as guest has an empty username, which getView and the login
                // paths use to recognize the guest row.
                UserDataForm form = new UserDataForm();
                form.createEmptyData();
                form.getFormData(UserDataForm.eElementType.REGISTERED_USER).mValue = UserDataForm.IS_GUEST_USER;
                // The new row's index equals the count before add; e.g. three stored accounts put
                // the guest at index 3, and it is selected straight away.
                mCurrentSelectedPosition = mUserInfoAdapter.getCount();
                mRestorePassword = null;
                mUserInfoAdapter.add(form);
                mUserInfoAdapter.notifyDataSetChanged();
                mUserListCtl.smoothScrollToPosition(mCurrentSelectedPosition);
            } catch (Exception e) {
                CoreApplication.trackException(e);
                mErrorMessageId = R.string.error_failed_to_login;
                mSubErrorMessageId = R.string.error_failed_to_login_submessage;

                // The error ids are recorded even while paused; the dialog is shown only when
                // visible.
                if (!mIsPaused) {
                    finishLoginProcess(getString(mErrorMessageId), getString(mSubErrorMessageId));
                }
            }
        }
    }

    /**
     * Offers to text the selected account's stored password to its phone number. The connection is
     * initialized on demand only to check the network; with no network, only a snackbar appears.
     */
    public void onForgotPassword(View v) {
        if (mCurrentSelectedPosition != INVALID_POSITION) {
            final UserDataForm form = mUserInfoAdapter.getItem(mCurrentSelectedPosition);

            if(!JeeOPlusConnection.getInstance().isInitialized()) {
                try {
                    JeeOPlusConnection.getInstance().initialize();
                } catch (Exception e) {
                    JeeOPlusHelper.showSnackbar(
                            this, R.id.parent_layout_id, R.string.error_no_network_connection);
                    return;
                }
            }
            if(!JeeOPlusConnection.getInstance().getJeeOPlusNetworkManager().isConnected()) {
                JeeOPlusHelper.showSnackbar(
                        this, R.id.parent_layout_id, R.string.error_no_network_connection);
            } else {
                String phoneNumber = JeeOPlusHelper.createPhoneNumber(
                        form.getFormData(UserDataForm.eElementType.REGION).mValue,
                        form.getFormData(UserDataForm.eElementType.PHONE_NUMBER).mValue);
                // The '#' placeholder in the message resource is replaced by the number built from
                // region and phone.
                String alertMessage = getString(R.string.send_password_in_sms).replace("#", phoneNumber);

                JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(this);
                alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);

                int iconPadding  = getResources().getDimensionPixelSize(R.dimen.small_padding_size);

                // The dialog icon is the stored profile picture, rounded, or else a placeholder
                // tinted with a color derived from the account's bare JID, so each account keeps a
                // consistent color.
                Bitmap bitmap = form.getRawProfileImage();
                if (bitmap != null) {
                    alertDialog.setIcon(
                            CoreHelper.getProfileImageControlRounded(this, bitmap, true),
                            0, iconPadding, ImageView.ScaleType.FIT_CENTER);
                } else {
                    int color = CoreHelper.getProfileImageColor(
                            JeeOPlusConnection.getBareJID(form.getUsername(), quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN));
                    alertDialog.setIcon(
                            R.drawable.emptyprofileimage_36_white, color, iconPadding, ImageView.ScaleType.FIT_CENTER);
                }

                alertDialog.setMessage(
                        JeeOPlusLocaleHelper.getLocaleString(alertMessage, true));

                alertDialog.setPositiveButton(
                        JeeOPlusLocaleHelper.getLocaleString(getString(R.string.ok),true),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                try {
                                    // The stored password is kept encrypted and is decrypted here
                                    // only to be put in the text message.
                                    String password = JeeOPlusCrypto.getInstance().decrypt(form.getPassword());
                                    String message = getString(R.string.sms_password_message) + password;
                                    ApplicationInfo ai =
                                            getPackageManager().getApplicationInfo(
                                                    getPackageName(), PackageManager.GET_META_DATA);
                                    // The request key is read from the app manifest's meta-data
                                    // rather than being written in code.
                                    String smsAuthKey = (String) ai.metaData.get("SMS_API_Key");

                                    ArrayList<ParcelableNameValuePair> params = new ArrayList<>();
                                    ParcelableNameValuePair pair =
                                            new ParcelableNameValuePair("authkey", smsAuthKey);
                                    params.add(pair);

                                    // The recipient number is the region and phone joined with no
                                    // separator.
                                    pair =
                                            new ParcelableNameValuePair(
                                                    "mobiles",
                                                    form.getFormData(UserDataForm.eElementType.REGION).mValue +
                                                            form.getFormData(UserDataForm.eElementType.PHONE_NUMBER).mValue);
                                    params.add(pair);

                                    pair = new ParcelableNameValuePair("message", message);
                                    params.add(pair);

                                    pair = new ParcelableNameValuePair("sender", "CNTAPP");
                                    params.add(pair);

                                    pair = new ParcelableNameValuePair("route", "4");
                                    params.add(pair);

                                    pair = new ParcelableNameValuePair("unicode", "1");
                                    params.add(pair);

                                    // Sends the parameters as a request to an external messaging
                                    // HTTP service; any exception while building or sending it
                                    // shows an error dialog instead.
                                    JeeOPlusHttpRequestService.getData(LoginActivity.this,
                                            1,
                                            "https://control.msg91.com/api/sendhttp.php", params, null);

                                } catch (Exception e) {
                                    CoreApplication.trackException(e);
                                    JeeOPlusHelper.showErrorDialog(
                                            LoginActivity.this,
                                            getString(R.string.error_failed_to_send_password),
                                            getString(R.string.error_failed_to_send_password_submessage));
                                }
                            }
                        }
                );
                alertDialog.setNegativeButton(
                        JeeOPlusLocaleHelper.getLocaleString(getString(R.string.cancel), true),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        }
                );
                alertDialog.show();
            }
        }
    }

    /**
     * The error ids are reset so a stale error from an earlier attempt cannot make
     * startNextActivity show a dialog.
     */
    public void onLoginClick(View v) {
        mErrorMessageId = -2;
        mSubErrorMessageId = -2;

        if (mCurrentSelectedPosition != INVALID_POSITION) {
            UserDataForm form = mUserInfoAdapter.getItem(mCurrentSelectedPosition);
            boolean isGuestUser = form.getUsername().isEmpty();
            // Same visible-child offset as in onSaveInstanceState; the selected row is taken to be
            // on screen because its login button was just tapped.
            int vertPos = mCurrentSelectedPosition - mUserListCtl.getFirstVisiblePosition();
            View userView = mUserListCtl.getChildAt(vertPos);

            if (isGuestUser) {
                EditText usernameCtl = (EditText) userView.findViewById(R.id.username_id);
                // The guest row must have a valid typed username; an invalid one stops here,
                // before the password is checked.
                if (usernameCtl == null || JeeOPlusHelper.isUserNameInvalid(usernameCtl)) {
                    mErrorMessageId = R.string.error_incorrect_username;

                    JeeOPlusHelper.showErrorDialog(this, getString(mErrorMessageId), null);
                    return;
                }
                mLoginEmail = usernameCtl.getText().toString();
            }

            EditText passwordCtl = (EditText)(userView.findViewById(R.id.password_id));
            String password = passwordCtl.getText().toString();
            // Stored in a field because doLoginThreadRun reads it on another thread.
            mLoginPassword = password;
            if (JeeOPlusHelper.isPasswordInvalid(password)) {
                mErrorMessageId = R.string.error_incorrect_password;

                JeeOPlusHelper.showErrorDialog(this, getString(mErrorMessageId), null);
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordCtl.getWindowToken(), 0);

                // The progress dialog is not cancelable (see setControls), so it stays until
                // startNextActivity or finishLoginProcess dismisses it.
                mProgressDialog.setMessage(
                        JeeOPlusLocaleHelper.getLocaleString(getString(R.string.status_login), true));
                mProgressDialog.show();

                Thread thread = new Thread() {
                    public void run() {
                        doLoginThreadRun();
                    }
                };
                thread.start();
            }
        }
    }

    /**
     * Missing keys fall back to INVALID_POSITION and null.
     */
    private void restoreState(Bundle savedInstanceState) {
        mCurrentSelectedPosition = savedInstanceState.getInt(KEY_CURRENT_SELECTED_POSITION, INVALID_POSITION);
        mEncryptedPassword = savedInstanceState.getString(KEY_ENCRYPTED_PASSWORD, null);
    }
    /**
     * Either reports the error the login thread left, or opens the main screen with the extras
     * from the starting intent. Example: mErrorMessageId set and mSubErrorMessageId -2 shows the
     * dialog with no sub-message.
     */
    private void startNextActivity() {
        if (mErrorMessageId != -2) {
            // Skipped while an error dialog is already open.
            if (mAlertDialogOnResume == null) {
                finishLoginProcess(
                        getString(mErrorMessageId),
                        mSubErrorMessageId != -2 ? getString(mSubErrorMessageId) : null);
            }
        } else {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            Intent intent = new Intent(LoginActivity.this, MainScreenActivity.class);
            intent.putExtra(JeeOPlusConstants.INTENT_INTERAPP_TYPE, mInterAppType);
            intent.putExtra(JeeOPlusConstants.INTENT_INTERAPP_DATA, mInterAppData);
            intent.putExtra(JeeOPlusConstants.INTENT_INTERAPP_TEXT_DATA, mInterAppTextData);
            startActivity(intent);
        }
    }

    private void setControls() {
        mUserListCtl = (ListView) findViewById(R.id.users_list);
        mGuestUserCtl = (TextView) findViewById(R.id.login_guest_user);
        // OR-ing the flag adds underlining while keeping any other paint flags.
        mGuestUserCtl.setPaintFlags(mGuestUserCtl.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mForgotPasswordCtl = (TextView) findViewById(R.id.forgot_password);
        mForgotPasswordCtl.setPaintFlags(mForgotPasswordCtl.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);

        ImageView imageCtl = (ImageView)findViewById(R.id.login_button);
        CoreHelper.setImagesBackgroundColorAndOvalShape(this, imageCtl, R.attr.colorPrimary);
    }

    /**
     * Runs on a worker thread. Order: check the password, reset and connect, find a registered
     * account, log in locally and on the server, start services, then move on. A failed step
     * records error ids, shows them if not paused, and returns without finishing.
     */
    private void doLoginThreadRun() {
        UserDataForm form = mUserInfoAdapter.getItem(mCurrentSelectedPosition);
        String username;
        String email;
        // Default region, used when a guest signs in and no registered account supplies one.
        String region = "91";
        boolean isGuestUser = form.getUsername().isEmpty();

        if (isGuestUser) {
            email = mLoginEmail;

            // The guest username is derived from the typed name; the region is taken from the
            // first registered account.
            username = JeeOPlusHelper.createUserName(email);
            for (int i = 0; i < mUserInfoAdapter.getCount(); i++) {
                if (mUserInfoAdapter.getItem(i).isRegisteredUser()) {
                    region = mUserInfoAdapter.getItem(i).getFormData(UserDataForm.eElementType.REGION).mValue;
                    break;
                }
            }
        } else {
            email = form.getFormData(UserDataForm.eElementType.EMAIL).mValue;
            username = form.getFormData(UserDataForm.eElementType.USERNAME).mValue;
            region = form.getFormData(UserDataForm.eElementType.REGION).mValue;
        }
        String password = mLoginPassword;
        try {
            // Stored accounts keep the password encrypted, so the typed one is encrypted the same
            // way and compared; a mismatch stops before any network work. Guests skip this check.
            String encryptedPassword = JeeOPlusCrypto.getInstance().encrypt(password);
            if (!isGuestUser && !form.getPassword().equals(encryptedPassword)) {
                mErrorMessageId = R.string.error_failed_to_login;
                mSubErrorMessageId = R.string.error_password_mismatch;

                if (!mIsPaused) {
                    finishLoginProcess(getString(mErrorMessageId), getString(mSubErrorMessageId));
                }
                return;
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
            mErrorMessageId = R.string.error_failed_to_login;
            mSubErrorMessageId = R.string.error_failed_to_login_submessage;

            if (!mIsPaused) {
                finishLoginProcess(getString(mErrorMessageId), getString(mSubErrorMessageId));
            }
            return;
        }
        // Resetting first gives this login a fresh connection instance instead of reusing the
        // previous one.
        JeeOPlusConnection.reset();
        final JeeOPlusConnection conn = JeeOPlusConnection.getInstance();

        boolean isConnected = false;
        try {
            conn.initialize();

            // With no network the connect is skipped and the flow goes on offline, using local
            // data.
            isConnected = conn.getJeeOPlusNetworkManager().isConnected();
            if (isConnected) {
                // The region is parsed as an int; a non-numeric value throws here and is reported
                // as a connection failure.
                conn.connect(Integer.parseInt(region));
            }

        } catch (Exception e) {
            CoreApplication.trackException(e);
            mErrorMessageId = R.string.error_failed_to_connect;
            mSubErrorMessageId = -2;

            if (!mIsPaused) {
                finishLoginProcess(getString(mErrorMessageId), null);
            }
            return;
        }
        // The first registered account in the list acts as the main one; if there is none, the
        // login fails with its own error.
        try {
            String randomUserName = null;
            int count = mUserInfoAdapter.getCount();
            for(int i = 0; i < count; i++ ) {
                form = mUserInfoAdapter.getItem(i);
                if (form.isRegisteredUser()) {
                    randomUserName = form.getUsername();
                    break;
                }
            }
            if (randomUserName == null) {
                mErrorMessageId = R.string.error_no_registered_found;
                mSubErrorMessageId = -2;

                if (!mIsPaused) {
                    finishLoginProcess(getString(mErrorMessageId), null);
                }
                return;
            }
            String userNameAndRandomUser;
            boolean isRegisteredUser = false;
            // If the selected account is that registered account its name is used alone; otherwise
            // both are joined with a comma, e.g. "alice,bob" for guest "bob" with registered
            // "alice".
            if (randomUserName.equals(username)) {
                userNameAndRandomUser = username;
                isRegisteredUser = true;
            } else {
                userNameAndRandomUser = randomUserName + "," + username;
            }

            JeeOPlusDB db = JeeOPlusDB.getInstance();
            // The local database login happens before the server login.
            db.LogIn(username, email);

            //initialize CurrentUserData instance
            if (!CurrentUserData.getInstance().isInitialized()) {
                CurrentUserData.getInstance().initialize();
            }
            JeeOPlusCrypto crypto = JeeOPlusCrypto.getInstance();
            conn.setUserInfo(userNameAndRandomUser, crypto.encrypt(password), JeeOPlusConstants.DEFAULT_RESOURCE);

            // Set before the server login so onResume can complete the hand-off if the activity
            // pauses during the long calls below.
            mIsLoginInitiated = true;
            if (isConnected) {
                // Blocks this worker thread until the roster has loaded, so the contacts are ready
                // before the main screen opens.
                conn.login();

                // wait for roster initializing
                IQRosterResult.getInstance().getRosterContacts().waitToInitialize();
            }
            JeeOPlusLocationManager.initializeJeeOPlusLocationManager();
            NotificationHelper.startNotificationService();
            // Full data setup runs only for the main account: offline cache when disconnected,
            // phone contacts, earlier chats, and the login flags when connected. For any other
            // account, login is marked complete only if connected.
            if (isRegisteredUser) { //for currently logined user, populate info to datastore database
                if (!isConnected) {
                    JeeOPlusUserData.getInstance().populateOfflineCache();
                }
                PhoneContactsController.getInstance().fetchPhoneContactsSync(2, isConnected);
                JeeOPlusChatListStore.getInstance().processPreviousChatInfo();
                if (isConnected) {
                    JeeOPlusHelper.updateLoginStateOnNetworkConnection();

                    conn.setWasLoggedIn(true);
                    conn.setIsLoginComplete(true);
                }
            } else {
                conn.setIsLoginComplete(isConnected);
            }

            // While paused this returns without finishing; onResume does the hand-off later.
            if (mIsPaused) {
                return;
            }
            startNextActivity();
        } catch (Exception e) {
            CoreApplication.trackException(e);

            mErrorMessageId = R.string.error_failed_to_login;
            mSubErrorMessageId = R.string.error_failed_to_login_submessage;
            // Cleared so onResume does not treat this failed attempt as a completed login.
            mIsLoginInitiated = false;

            if (!mIsPaused) {
                finishLoginProcess(getString(mErrorMessageId), getString(mSubErrorMessageId));
            }
            return;
        }
        // Reached only after startNextActivity on the success path, so this screen leaves the back
        // stack.
        finish();
    }

    /**
     * Loader thread: sets up crypto if needed (a failure is only tracked, not shown), reads the
     * accounts, decrypts any password saved across recreation, then builds the adapter and posts
     * UPDATE_CONTROLS to the UI thread.
     */
    private void doGetUsersThreadRun() {
        ArrayList<UserDataForm> users;
        String password = null;

        JeeOPlusCrypto crypto  = JeeOPlusCrypto.getInstance();

        try {
            if (!crypto.isInitialized()) {
                // The credential object is initialized before the crypto singleton.
                JeeOPlusCredential jeeOPlusCredential = new JeeOPlusCredential();
                jeeOPlusCredential.initialize();
                crypto.initialize();
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
        JeeOPlusDB db = JeeOPlusDB.getInstance();
        users = db.getUsersInfo();
        if (mEncryptedPassword != null) {
            try {
                password = crypto.decrypt(mEncryptedPassword);
            } catch (Exception e) {
                CoreApplication.trackException(e);
            }
        }
        // A failed decrypt leaves this null, so the selected row's password field is shown empty.
        mRestorePassword = password;

        mUserInfoAdapter = new UserInfoAdapter(users);
        runOnUiThread(new LoginActivity.RunnableCallback(this,
                LoginActivity.eAction.UPDATE_CONTROLS));
    }

    /**
     * Runs on the UI thread after loading, and returns if the activity was already destroyed. The
     * selection is clamped: a missing or out-of-range index becomes row 0, or INVALID_POSITION for
     * an empty list; e.g. a saved 4 with only 2 accounts becomes 0.
     */
    private void updateUserListAdapter() {
        if (mUserListCtl == null) {
            return;
        }
        int count = mUserInfoAdapter.getCount();
        if (mCurrentSelectedPosition == INVALID_POSITION || mCurrentSelectedPosition >= count) {
            mCurrentSelectedPosition =  count > 0 ? 0 : INVALID_POSITION;
        }

        mUserListCtl.setAdapter(mUserInfoAdapter);
    }
    /**
     * Can be called from any thread: it dismisses the progress dialog and posts the error dialog
     * to the UI thread, keeping a reference in mAlertDialogOnResume.
     */
    private void finishLoginProcess(final String errorMessage, final String errorSubMessage) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAlertDialogOnResume = JeeOPlusHelper.showErrorDialogOnUI(
                        LoginActivity.this, errorMessage, errorSubMessage);
            }
        });
    }

    /**
     * Carries an action to run on the UI thread; the loader thread uses it to attach the adapter.
     */
    private class RunnableCallback implements Runnable {
        LoginActivity mLoginActivity;
        LoginActivity.eAction mAction;

        public RunnableCallback(LoginActivity loginActivityOwner, LoginActivity.eAction action) {
            mLoginActivity = loginActivityOwner;
            mAction = action;
        }
        public void run() {
            switch (mAction) {
                case UPDATE_CONTROLS:
                    mLoginActivity.updateUserListAdapter();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Two row layouts, guest (empty username) and stored account; getItemViewType returns 0 or 1
     * to match getViewTypeCount's 2, so recycled views are only reused for rows with the same
     * layout.
     */
    public class UserInfoAdapter extends ArrayAdapter<UserDataForm> {
        public UserInfoAdapter(ArrayList<UserDataForm> users) {
            super(LoginActivity.this, 0, users);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getUsername().isEmpty() ? 1 : 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            UserDataForm form = getItem(position);
            View view;
            boolean isGuestUser = form.getUsername().isEmpty();

            LayoutInflater inflater = LayoutInflater.from(LoginActivity.this);
            int resource = isGuestUser ? R.layout.fragment_login_guest_user : R.layout.fragment_login_user;

            // Reusing convertView works because the view-type split ensures it came from the same
            // layout.
            if (convertView != null) {
                view = convertView;
            } else {
                view = inflater.inflate(resource, parent, false);
            }
            // Tags are rewritten on every bind because a recycled view may have shown another
            // position.
            view.setTag(R.id.users_list, position);
            {
                View layoutCtl = view.findViewById(R.id.user_panel_id);
                if (layoutCtl != null) {
                    layoutCtl.setTag(R.id.users_list, position);
                    layoutCtl.setTag(R.id.login_button, view);
                }
            }
            ImageView profileImageCtl = (ImageView) view.findViewById(R.id.profile_image_id);
            if (profileImageCtl != null) {
                profileImageCtl.setTag(R.id.users_list, position);
                profileImageCtl.setTag(R.id.login_button, view);
            }
            final EditText passwordCtl = ((EditText)view.findViewById(R.id.password_id));
            if (passwordCtl != null) {
                passwordCtl.setHint(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.enterpassword), true));

                passwordCtl.setTag(R.id.users_list, position);
                passwordCtl.setTag(R.id.login_button, view);
                passwordCtl.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        onUserItemClick(view);
                        return false;
                    }
                });
                // The password_id tag marks that a watcher was already added, so a recycled view
                // does not gain a second one.
                if (passwordCtl.getTag(R.id.password_id) == null) {
                    passwordCtl.setTag(R.id.password_id, Boolean.TRUE);
                    passwordCtl.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // The position tag is read at edit time, so after recycling the
                            // watcher follows the row the view now shows; only the selected row's
                            // text is kept.
                            Object tag = passwordCtl.getTag(R.id.users_list);
                            if (tag != null && (Integer) tag == mCurrentSelectedPosition) {
                                mRestorePassword = editable.toString();
                            }
                        }
                    });
                }
                // Only the selected row gets the kept password back; other rows are emptied, and
                // the cursor is placed at the end of the text.
                String restoreText =
                        (position == mCurrentSelectedPosition && mRestorePassword != null) ? mRestorePassword : "";
                passwordCtl.setText(restoreText);
                passwordCtl.setSelection(restoreText.length(), restoreText.length());
            }

            if (isGuestUser) {
                EditText usernameCtl = ((EditText)view.findViewById(R.id.username_id));
                if (usernameCtl != null) {
                    usernameCtl.setTag(R.id.users_list, position);
                    usernameCtl.setTag(R.id.login_button, view);
                    usernameCtl.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            onUserItemClick(view);
                            return false;
                        }
                    });
                    // Gives focus to the username of the newly added guest row when it is
                    // selected.
                    if (mIsGuestUserAdded && position == mCurrentSelectedPosition) {
                        usernameCtl.requestFocus();
                    }
                }

                // Tags the guest link with the guest row's position so later guest clicks select
                // that row through onUserItemClick.
                mGuestUserCtl.setTag(R.id.users_list, position);
                mGuestUserCtl.setTag(R.id.login_button, view);
            } else {
                TextView displayNameCtl = (TextView) view.findViewById(R.id.displayname_id);
                if (displayNameCtl != null) {
                    displayNameCtl.setTag(R.id.users_list, position);
                    displayNameCtl.setTag(R.id.login_button, view);

                    displayNameCtl.setText(form.getDisplayName());
                }
                // Same picture fallback as in the forgot-password dialog: stored picture, or a
                // background derived from the bare JID.
                if (profileImageCtl != null) {
                    Bitmap bitmap = form.getRawProfileImage();
                    if (bitmap != null) {
                        profileImageCtl.setImageDrawable(CoreHelper.getProfileImageControlRounded(LoginActivity.this, bitmap));
                    } else {
                        String user = JeeOPlusConnection.getBareJID(form.getUsername(), quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN);
                        CoreHelper.setProfileImageControlBackground(user, profileImageCtl);
                    }
                }
            }
            return view;
        }
    }
}
