/*
 * Collects the second registration page (status, gender, date of birth, profile photo and video)
 * into the registration form held by the JeeOPlusConnection singleton, then creates the account on
 * a background thread. onRegisterClick checks the input, resets the connection while carrying the
 * form across, and starts doRegisterClickThreadRun, which connects to the form's region and calls
 * registerAccount. Once the registration result is known, the public methods take over.
 * handleRosterRegistration uploads media, reconnects and logs in, then
 * finishRegistrationProcess(UserDataForm, boolean) sets preferences, notifies contacts and opens
 * the next screen. finishRegistrationProcess(int, boolean, int) handles a failed registration. The
 * form survives activity recreation by being serialized to preferences in onSaveInstanceState and
 * read back in restoreState.
 */
package quarivik.jeeoplus.registration;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.JeeOPlusNetworkManager;
import quarivik.jeeoplus.LoginActivity;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.chatbot.ChatBotHelper;
import quarivik.jeeoplus.contacts.PhoneContacts;
import quarivik.jeeoplus.contacts.PhoneContactsController;
import quarivik.jeeoplus.contacts.RosterContacts;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionCameraState;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.ui.EmotIconEditText;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
import quarivik.jeeoplus.datastore.JeeOPlusDB;
import quarivik.jeeoplus.filetransfer.FileTransferJeeODrive;
import quarivik.jeeoplus.iq.IQNotifyProfileUpdated;
import quarivik.jeeoplus.iq.IQRosterResult;
import quarivik.jeeoplus.iq.IQUpdateProfile;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.media.JeeOPlusProfileMedia;
import quarivik.jeeoplus.media.JeeOPlusProfileMediaContainer;
import quarivik.jeeoplus.notifications.NotificationHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.walkthrough.WalkThroughHelper;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Implements the profile-media callbacks so the media helpers can read and write this form's photo
 * and video paths and URLs. It also implements the camera-permission callback, so capture starts
 * only after the permission step reports back.
 */
public class RegistrationPage2Activity extends JeeOPlusPermissionActivity implements JeeOPlusProfileMedia, View.OnClickListener, PermissionCameraState
{
    private EmotIconEditText mStatusCtl;
    private RadioButton mGenderFemaleCtl;
    private RadioButton mGenderMaleCtl;
    private EditText mDateofBirthCtl;
    /**
     * Created in setControls and shown while registration runs. It is dismissed by
     * showRegistrationErrorUI or by finishRegistrationProcess.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Set when the retry with an email-derived username starts, so finishRegistrationProcess(int,
     * boolean, int) retries at most once for each instance of this activity.
     */
    private boolean mEmailUserNameRetryDone;

    /**
     * Draws the profile image and the video thumbnail. It is created in setControls, so
     * setProfileImage and setProfileVideo must not be called before the controls exist.
     */
    private JeeOPlusProfileMediaContainer mJeeOPlusProfileMediaContainer;
    /**
     * File names for the crop step, kept only in memory and reached by the media helpers through
     * the getters and setters below.
     */
    private String mCroppedProfileMediaImageFileName;
    private String mTemporaryProfileMediaImageFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Records this screen's simple class name as a breadcrumb before anything else runs, so it
        // is logged even if later setup fails.
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        //setting theme has to be done above super.onCreate() to make before child's views are getting created
        int theme = JeeOPlusPreferences.getMainScreenTheme();
        setTheme(theme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrationpage2);

        JeeOPlusHelper.setNotificationBackgroundColor(this);

        // Restoring happens before setControls so the controls fill in from the restored form's
        // status, date of birth and media paths.
        if(savedInstanceState != null)
            restoreState(savedInstanceState);

        setControls();

        // Registers the slide-in-from-right animation for this screen's arrival.
        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_right);
    }

    @Override
    public void onBackPressed()
    {
        // finish runs after super so the slide-in-left animation set next applies to this close.
        super.onBackPressed();
        finish();
        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_left);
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
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The form lives in the connection singleton, not in outState. It is serialized to
        // preferences under USERDATAFORM_KEY so restoreState can read it back after the activity
        // is recreated.
        JeeOPlusPreferences.setString(JeeOPlusPreferences.USERDATAFORM_KEY, JeeOPlusHelper.serialize(JeeOPlusConnection.getInstance().getRegistrationForm()));

        super.onSaveInstanceState(outState);
    }

    private void restoreState(Bundle savedInstanceState)
    {
        // The Bundle itself is not read. The form comes only from preferences and is installed
        // only when deserialization returns non-null.
        String serializedState = JeeOPlusPreferences.getString(JeeOPlusPreferences.USERDATAFORM_KEY);
        if(serializedState != null)
        {
            UserDataForm dataForm = (UserDataForm) JeeOPlusHelper.deserialize(serializedState);
            if(dataForm != null)
                JeeOPlusConnection.getInstance().setRegistrationForm(dataForm);
        }
        // Clearing the key means a stored form is restored at most once.
        JeeOPlusPreferences.setString(JeeOPlusPreferences.USERDATAFORM_KEY, null);
    }

    /**************************************************** Control Events **********************************************/
    private void setDateData()
    {
        // Use the current year, month and day as the default date in the picker
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so January is 0 here and in RegistrationDOB.mDOBMonthId.
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int monthid = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        UserDataForm dataForm = JeeOPlusConnection.getInstance().getRegistrationForm();
        final UserDataForm.RegistrationDOB registrationDOB = dataForm.getRegistrationDOB();
        // A stored date counts as set only when year and day are nonzero. The month is not tested
        // because month id 0 is a real month, January.
        if (registrationDOB.mDOBYear != 0 && registrationDOB.mDOBDay != 0)
        {
            year = registrationDOB.mDOBYear;
            monthid = registrationDOB.mDOBMonthId;
            day = registrationDOB.mDOBDay;
        }

        // Final copies of the starting date let the listener tell whether the user picked a
        // different date.
        final int prevYear = year;
        final int prevMonthId = monthid;
        final int prevDay = day;
        // date picker dialog
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int monthid, int day)
            {
                // Confirming the same date the picker opened with does nothing: no validation and
                // no error snackbar.
                if(year == prevYear && monthid == prevMonthId && day == prevDay)
                    return;

                // A valid date is written into the form's RegistrationDOB object in place, which
                // is the same object onRegisterClick later checks. An invalid date leaves the form
                // and the field unchanged and shows a snackbar.
                if(JeeOPlusHelper.isDateOfBirthValid(year, monthid, day))
                {
                    registrationDOB.mDOBYear = year;
                    registrationDOB.mDOBMonthId = monthid;
                    registrationDOB.mDOBDay = day;
                    mDateofBirthCtl.setText(JeeOPlusHelper.getFormattedDate(year, monthid, day));
                }
                else
                    showErrorMessage(R.string.registration_invalid_dob);
            }
        };

        DatePickerDialog dpDialog = new DatePickerDialog(this, listener, year, monthid, day);
        // The dialog is passed as its own button listener, so DatePickerDialog's own positive and
        // negative handling still runs; only the labels are replaced with localized text.
        dpDialog.setButton(DialogInterface.BUTTON_POSITIVE, JeeOPlusLocaleHelper.getLocaleString(getString(R.string.ok), true), dpDialog);
        dpDialog.setButton(DialogInterface.BUTTON_NEGATIVE, JeeOPlusLocaleHelper.getLocaleString(getString(R.string.cancel), true), dpDialog);
        // cal still holds the time taken when the method started, so dates after today cannot be
        // picked.
        dpDialog.getDatePicker().setMaxDate(cal.getTimeInMillis());
        dpDialog.setCanceledOnTouchOutside(false);
        dpDialog.show();
    }

    /**
     * Validation order: gender first, then the stored date of birth, then the connection reset and
     * the network check. Only after all of these does the progress dialog appear and the
     * background thread start.
     */
    public void onRegisterClick(View view)
    {
        String gender;
        // Gender is read from the radio buttons as "F" or "M". If neither is checked, a snackbar
        // is shown and nothing is sent.
        if (mGenderFemaleCtl.isChecked())
            gender = "F";
        else if (mGenderMaleCtl.isChecked())
            gender = "M";
        else
        {
            showErrorMessage(R.string.registration_invalid_gender);
            return;
        }

        UserDataForm.RegistrationDOB registrationDOB = JeeOPlusConnection.getInstance().getRegistrationForm().getRegistrationDOB();
        // Checks the date stored in the form, not the text in mDateofBirthCtl. The field only
        // changes together with the form in setDateData.
        if(!JeeOPlusHelper.isDateOfBirthValid(registrationDOB.mDOBYear, registrationDOB.mDOBMonthId, registrationDOB.mDOBDay))
        {
            showErrorMessage(R.string.registration_invalid_dob);
            return;
        }

        //force disconnect in case a connection is still open
        try
        {
            // Any exception while checking or closing an old connection is swallowed, so
            // registration still continues.
            JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
            if(connection.isInitialized())
            {
                if (connection.getConnection().isConnected())
                    connection.disconnect();
            }
        }
        catch (Exception e){
            //Do not do anything if exception
        }

        try
        {
            JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
            // The form must be read before reset replaces the singleton instance, then set on the
            // new instance so the submitted values are not lost.
            UserDataForm dataForm = connection.getRegistrationForm();

            //Reset the connection and carry the registration form over to the new one
            JeeOPlusConnection.reset();
            connection = JeeOPlusConnection.getInstance();
            connection.initialize();
            connection.setRegistrationForm(dataForm);
            // Points the new connection's IQ result listener at this activity.
            connection.getIQResultListener().setCurrentActivity(RegistrationPage2Activity.this);

            JeeOPlusNetworkManager networkManager = connection.getJeeOPlusNetworkManager();
            // Returning here shows an error dialog before the progress dialog is shown, so there
            // is nothing to dismiss. The new connection stays initialized but not connected.
            if(!networkManager.isConnected())
            {
                JeeOPlusHelper.showErrorDialogOnUI(RegistrationPage2Activity.this, getString(R.string.error_no_network_connection), getString(R.string.error_no_network_connection_submessage));
                return;
            }

            dataForm = connection.getRegistrationForm();

            // Escaped the same way afterTextChanged does, so the form holds the same encoding
            // either way.
            String statusMessage = CoreHelper.encodeEscapeSequence(mStatusCtl.getText().toString());
            JeeOPlusHelper.setFormData(dataForm, UserDataForm.eElementType.STATUS_MESSAGE, statusMessage);
            JeeOPlusHelper.setFormData(dataForm, UserDataForm.eElementType.GENDER, gender);

            // An unset date (zero year or day) sends an empty string. Otherwise the month is
            // Integer.parseInt of getMonth's result, so getMonth must return a numeric string, or
            // the catch below reports a failed registration.
            String strDOB = registrationDOB.mDOBYear != 0 && registrationDOB.mDOBDay != 0 ?
                    registrationDOB.mDOBYear + "/" + Integer.parseInt(JeeOPlusHelper.getMonth(registrationDOB.mDOBMonthId)) + "/" + registrationDOB.mDOBDay : "";
            JeeOPlusHelper.setFormData(dataForm, UserDataForm.eElementType.DATE_OF_BIRTH, strDOB);
        }
        catch (Exception e)
        {
            // Any failure in the setup block is tracked and shown as a failed registration, and
            // the thread is not started.
            CoreApplication.trackException(e);
            JeeOPlusHelper.showErrorDialogOnUI(RegistrationPage2Activity.this, getString(R.string.registration_error_failed_to_register), null);
            return;
        }

        // Showing a dialog on an activity that is finishing can throw, so this returns first.
        if(isFinishing())
            return;

        mProgressDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.registration_status), true));
        mProgressDialog.show();
        // Connecting and registering are network work, which Android does not allow on the main
        // thread, so they run on a plain worker thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                doRegisterClickThreadRun();
            }
        };
        thread.start();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the media helper, which handles the camera, gallery and
        // crop requests for profile media.
        JeeOPlusMediaHelper.handleProfileMediaActivity(this, getContentResolver(), requestCode, resultCode, data);
    }

    @Override
    public String getCurrentUserName()
    {
        UserDataForm dataForm = JeeOPlusConnection.getInstance().getRegistrationForm();
        // The bare JID is made from the form's username and the XMPP domain JeeOPlusConstants.DOMAIN.
        return JeeOPlusConnection.getBareJID(dataForm.getUsername(), quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN);
    }

    @Override
    public void setProfileImage(Bitmap profileImage, String imageFile)
    {
        UserDataForm dataForm = JeeOPlusConnection.getInstance().getRegistrationForm();
        // Invalidating first means a null or empty file clears the stored image.
        // deleteProfileImage relies on this by passing nulls.
        dataForm.invalidateProfileImage();
        if(imageFile != null && !imageFile.isEmpty())
        {
            dataForm.setProfileImagePath(imageFile);
            // Scanning registers the new file with the system media store.
            JeeOPlusMediaHelper.scanMediaForNewFiles(new File(imageFile));
        }

        mJeeOPlusProfileMediaContainer.setProfileImage(profileImage, imageFile, R.drawable.emptyprofileimage_available_white_36);
    }

    @Override
    public void setProfileVideo(Bitmap videoThumbnail, String videoFile)
    {
        UserDataForm dataForm = JeeOPlusConnection.getInstance().getRegistrationForm();
        // Same pattern as setProfileImage: the old video URL is cleared first, and a path is
        // stored only when non-empty.
        dataForm.invalidateProfileVideoUrl();

        if(videoFile != null && !videoFile.isEmpty())
        {
            JeeOPlusHelper.setFormData(dataForm, UserDataForm.eElementType.PROFILE_VIDEO_PATH, videoFile);
            JeeOPlusMediaHelper.scanMediaForNewFiles(new File(videoFile));
        }

        mJeeOPlusProfileMediaContainer.setProfileVideoThumbnail(videoThumbnail, videoFile);
    }

    @Override
    public void setProfileImageUrl(String url)
    {
        // An empty or null URL is ignored, so any earlier URL stays in the form.
        if(url == null || url.isEmpty())
            return;

        UserDataForm dataForm = JeeOPlusConnection.getInstance().getRegistrationForm();
        JeeOPlusHelper.setFormData(dataForm, UserDataForm.eElementType.PROFILE_IMAGE_URL, url);

        JeeOPlusDB jeeOPlusDB = JeeOPlusDB.getInstance();
        // StringUtils.parseName keeps the part of the address before '@', e.g. "user1@host/res"
        // gives "user1", which is the key for the stored URL.
        jeeOPlusDB.updateProfileImageUrl(StringUtils.parseName(getCurrentUserName()), url, dataForm.getProfileImagePath());
    }

    @Override
    public void setProfileVideoUrl(String url)
    {
        if(url == null || url.isEmpty())
            return;

        UserDataForm dataForm = JeeOPlusConnection.getInstance().getRegistrationForm();
        JeeOPlusHelper.setFormData(dataForm, UserDataForm.eElementType.PROFILE_VIDEO_URL, url);

        JeeOPlusDB jeeOPlusDB = JeeOPlusDB.getInstance();
        // Same as setProfileImageUrl, but it also passes the stored video path alongside the URL.
        jeeOPlusDB.updateProfileVideoUrl(StringUtils.parseName(getCurrentUserName()), url, dataForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue);
    }

    @Override
    public void deleteProfileImage()
    {
        UserDataForm dataForm = JeeOPlusConnection.getInstance().getRegistrationForm();
        String imagePath = dataForm.getProfileImagePath();
        // The file is deleted from disk only when it lies inside the app's own media folder for
        // its type (6 for a GIF, otherwise 1, the codes getProfileMediaFileName maps to GIF and
        // image paths). Images picked from elsewhere are only cleared from the form.
        if(imagePath != null && !imagePath.isEmpty())
        {
            String jeeoplusImageFolderName = JeeOPlusMediaHelper.getOutputMediaFolderPath(dataForm.isGifImage() ?
                    6 : 1);
            if(jeeoplusImageFolderName != null && !jeeoplusImageFolderName.isEmpty() && imagePath.startsWith(jeeoplusImageFolderName))
                JeeOPlusMediaHelper.deleteMediaFile(getContentResolver(), imagePath);
        }

        // Clears the form's image data and resets the container to the empty-profile drawable.
        setProfileImage(null, null);
    }

    @Override
    public void deleteProfileVideo()
    {
        UserDataForm dataForm = JeeOPlusConnection.getInstance().getRegistrationForm();
        String videoPath = dataForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue;
        if(videoPath != null && !videoPath.isEmpty())
        {
            // Type 2 is the code getProfileMediaFileName maps to the video path. Only videos
            // inside that folder are deleted from disk.
            String jeeoplusVideoFolderName = JeeOPlusMediaHelper.getOutputMediaFolderPath(2);
            if(jeeoplusVideoFolderName != null && !jeeoplusVideoFolderName.isEmpty() && videoPath.startsWith(jeeoplusVideoFolderName))
                JeeOPlusMediaHelper.deleteMediaFile(getContentResolver(), videoPath);
        }

        setProfileVideo(null, null);
    }

    @Override
    public String getProfileMediaFileName(int mediaType)
    {
        UserDataForm dataForm = JeeOPlusConnection.getInstance().getRegistrationForm();
        // Type 1 returns the image path, 6 the GIF path and 2 the video path; any other type
        // returns null.
        return mediaType == 1 ? dataForm.getFormData(UserDataForm.eElementType.PROFILE_IMAGE_PATH).mValue :
                mediaType == 6 ? dataForm.getFormData(UserDataForm.eElementType.PROFILE_GIF_PATH).mValue :
                        mediaType == 2 ? dataForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue : null;
    }

    @Override
    public void setCroppedProfileImageFileName(String imageFile)
    {
        // These four accessors only hold file names for the media helpers' crop flow; nothing in
        // this activity reads them.
        mCroppedProfileMediaImageFileName = imageFile;
    }

    @Override
    public String getCroppedProfileImageFileName()
    {
        return mCroppedProfileMediaImageFileName;
    }

    @Override
    public void setTemporaryProfileImageFileName(String imageFile)
    {
        mTemporaryProfileMediaImageFileName = imageFile;
    }

    @Override
    public String getTemporaryProfileImageFileName()
    {
        return mTemporaryProfileMediaImageFileName;
    }

    @Override
    public void onClick(View v)
    {
        // Only the photo and video icons are routed; clicks from any other view are ignored.
        int id = v.getId();
        switch(id)
        {
            case R.id.profilephoto_icon_id:
                // Permission is checked or requested first. The chosen action comes back through
                // onPermissionCameraState.
                super.doActionWithCameraPermission(PermissionHelper.ACTION_CAMERA);
                break;

            case R.id.profilevideo_icon_id:
                super.doActionWithCameraPermission(PermissionHelper.ACTION_VIDEO);
                break;

        }
    }

    @Override
    public void onPermissionCameraState(byte actionId)
    {
        // ACTION_CAMERA starts the profile-image flow and ACTION_VIDEO the profile-video flow.
        // This activity acts as both the context and the JeeOPlusProfileMedia target, and any
        // other action id does nothing.
        if(actionId == PermissionHelper.ACTION_CAMERA)
            JeeOPlusHelper.setProfileImage(this, this);
        else if(actionId == PermissionHelper.ACTION_VIDEO)
            JeeOPlusHelper.setProfileVideo(this, this);
    }

    /**************************************************** Public Functions ********************************************/
    public void handleRosterRegistration()
    {
        // Logs in with the username and password in the form, so it expects that account to exist
        // already. It queues media uploads, sends a profile update if there is media, then
        // rebuilds the connection and logs in. Success goes to finishRegistrationProcess(dataForm,
        // true); failure goes to an error dialog whose OK also leaves this page.
        JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
        UserDataForm dataForm = connection.getRegistrationForm();
        boolean hasProfileMedia = false;

        IQUpdateProfile profileIQ = new IQUpdateProfile();
        String profileImage = dataForm.getProfileImagePath();
        if(profileImage != null && !profileImage.isEmpty())
        {
            FileTransferJeeODrive fileTransfer = new FileTransferJeeODrive();
            // Starts the upload; true marks it as the image. The IQ below takes the form's
            // PROFILE_IMAGE_URL value as it is when that line runs.
            fileTransfer.uploadProfileMedia(this, profileImage, true);

            UserDataForm.FormData formdata = dataForm.getFormData(UserDataForm.eElementType.PROFILE_IMAGE_URL);
            profileIQ.addAttribute(formdata.mName, formdata.mValue);
            hasProfileMedia = true;
        }

        String profileVideo = dataForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue;
        if(profileVideo != null && !profileVideo.isEmpty())
        {
            FileTransferJeeODrive fileTransfer = new FileTransferJeeODrive();
            // false marks this upload as the video; the video URL attribute is read from the form
            // in the same way.
            fileTransfer.uploadProfileMedia(this, profileVideo, false);

            UserDataForm.FormData formdata = dataForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_URL);
            profileIQ.addAttribute(formdata.mName, formdata.mValue);
            hasProfileMedia = true;
        }

        if(hasProfileMedia)
        {
            // Sent only when there is a photo or video. A send failure is tracked and does not
            // stop the login.
            profileIQ.setPacketID(JeeOPlusConstants.PACKETID_PROFILE_UPDATE);
            profileIQ.setType(IQ.Type.SET);
            try {connection.sendPacket(profileIQ);} catch (Exception e) {CoreApplication.trackException(e);}
        }

        // The registration connection is closed and the local database logged out before a fresh
        // connection is built for the real login.
        try {connection.disconnect();} catch (Exception e) {}
        JeeOPlusDB jeeOPlusDB = JeeOPlusDB.getInstance();
        jeeOPlusDB.LogOut();

        JeeOPlusConnection.reset();
        connection = JeeOPlusConnection.getInstance();

        // -1 means no error; the catch below sets a string resource id.
        int errorId = -1;
        String errorMessage = null;
        try
        {
            connection.initialize();
            // A non-numeric region throws here, which leads to the network-error dialog. Its OK
            // calls finishRegistrationProcess(dataForm, false) and lands on the login screen.
            connection.connect(Integer.parseInt(dataForm.getFormData(UserDataForm.eElementType.REGION).mValue));
        }
        catch (Exception e)
        {
            CoreApplication.trackException(e);
            showRegistrationErrorUI(dataForm, getString(R.string.error_no_network_connection), e.getMessage(), false);
            return;
        }

        try
        {
            connection.setUserInfo(dataForm.getUsername(), dataForm.getPassword(), JeeOPlusConstants.DEFAULT_RESOURCE);
            connection.login();

            // The local database login is recorded only after the server login succeeds.
            jeeOPlusDB.LogIn(dataForm.getUsername(), dataForm.getFormData(UserDataForm.eElementType.EMAIL).mValue);
        }
        catch (Exception e)
        {
            CoreApplication.trackException(e);
            errorId = R.string.error_failed_to_login;
            errorMessage = e.getMessage();
        }

        // The connection's form is reset, but the local dataForm still refers to the submitted
        // form, which the calls below use.
        connection.resetRegistrationForm();
        if(errorId == -1)
        {
            finishRegistrationProcess(dataForm, true);
            connection.setWasLoggedIn(true);
            connection.setIsLoginComplete(true);
        }
        else
        {
            // After a failed login the connection is closed and the error dialog is shown with the
            // form. Its OK continues as logged out.
            try {connection.disconnect();} catch (Exception e) {}
            showRegistrationErrorUI(dataForm, getString(errorId), errorMessage, false);
        }
    }

    public void finishRegistrationProcess(int errorId, boolean showRegistration, int messageId)
    {
        // A retry happens only for ERROR_PHONE_NO_ALREADY_EXISTS, only when the form has a
        // non-empty email, and only once. In that case the username is replaced with one built
        // from the email and registration runs again.
        if (errorId == JeeOPlusConstants.ERROR_PHONE_NO_ALREADY_EXISTS)
        {
            UserDataForm dataForm = JeeOPlusConnection.getInstance().getRegistrationForm();
            if (dataForm != null)
            {
                String email = dataForm.getFormData(UserDataForm.eElementType.EMAIL).mValue;
                if (email != null && !email.isEmpty() && !mEmailUserNameRetryDone)
                {
                    mEmailUserNameRetryDone = true;
                    UserDataForm.FormData userName = dataForm.getFormData(UserDataForm.eElementType.USERNAME);
                    userName.mValue = JeeOPlusHelper.createUserName(email);

                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try
                            {
                                JeeOPlusConnection.getInstance().disconnect();
                                // Waits 10000 ms after disconnecting. A failed disconnect or an
                                // interrupted sleep is ignored, and the retry still runs.
                                Thread.sleep(10000);
                            }
                            catch (Exception ignored)
                            {
                            }
                            
                            // Reconnects with the same connection instance and registers again
                            // with the changed username.
                            doRegisterClickThreadRun();
                        }
                    };
                    thread.start();
                    return;
                }
            }
        }

        // Every other case shows a plain error dialog with no form, so the user stays on this page
        // and can submit again.
        showRegistrationErrorUI(null, getString(messageId), null, false);
    }

    public void showRegistrationErrorUI(final UserDataForm dataForm, final String errorMessage, final String errorSubMessage, final boolean showRegistration)
    {
        // Callers run on worker threads, so dismissing and showing dialogs is posted to the UI
        // thread.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }

                // With no form, the user gets a plain error dialog and stays here. With a form,
                // showRegistrationError's OK goes on to finishRegistrationProcess.
                if(dataForm == null)
                    JeeOPlusHelper.showErrorDialogOnUI(RegistrationPage2Activity.this, errorMessage, errorSubMessage);
                else
                    showRegistrationError(dataForm, errorMessage, errorSubMessage, showRegistration);
            }
        });
    }

    public void finishRegistrationProcess(final UserDataForm dataForm, final boolean loggedIn)
    {
        // Runs for both outcomes. loggedIn decides whether contact, roster and chat setup happen,
        // and which screen opens next.
        JeeOPlusLocationManager.initializeJeeOPlusLocationManager();

        String region = dataForm.getFormData(UserDataForm.eElementType.REGION).mValue;
        // The form's REGION must be non-null. Region "91" stores service region 1; any other
        // region stores 2.
        if(region.equalsIgnoreCase("91"))
            JeeOPlusPreferences.setInt(JeeOPlusPreferences.SERVICE_REGION, 1);
        else
            JeeOPlusPreferences.setInt(JeeOPlusPreferences.SERVICE_REGION, 2);

        if(loggedIn)
        {
            JeeOPlusHelper.logLocalMetrics();
            JeeOPlusHelper.checkForLatestApplicationVersion();
        }

        // The next screens will show the full walkthrough, covering the steps from the main screen
        // through the chat screen.
        JeeOPlusApplication.getInstance().setFullWalkThroughRequired(true);
        JeeOPlusApplication.getInstance().setWalkThroughStepRange(WalkThroughHelper.WALKTHROUGH_FOR_MAINSCREEN_ACTIVITY, WalkThroughHelper.WALKTHROUGH_FOR_CHAT_ACTIVITY);

        if(loggedIn)
        {
            String phoneNumber = dataForm.getFormData(UserDataForm.eElementType.PHONE_NUMBER).mValue;
            PhoneContactsController phoneContactsController = PhoneContactsController.getInstance();
            ArrayList<PhoneContacts.ContactInfo> contactInfos = phoneContactsController.getContactInfos();
            // Sends a presence request to every registered phone contact except the entry whose
            // region and number match the user's own.
            for(PhoneContacts.ContactInfo contactInfo : contactInfos)
            {
                if(contactInfo.mRegion.equals(region) && contactInfo.mPhoneNumber.equals(phoneNumber))
                    continue;

                if(contactInfo.mIsRegistered)
                {
                    String contactName = StringUtils.parseBareAddress(contactInfo.mUserName);
                    JeeOPlusHelper.sendPresenceRequest(contactName);
                }
            }

            try
            {
                // Each roster contact whose presence is available gets a profile-updated IQ at its
                // "/default" resource. One failed send ends the loop for the remaining contacts,
                // and the exception is tracked.
                String fromAddress = CurrentUserData.getInstance().getUserName();
                IQRosterResult iqRosterResult = IQRosterResult.getInstance();
                RosterContacts rosterContacts = iqRosterResult.getRosterContacts();
                ArrayList<RosterContacts.RosterInfo> rosterInfos = rosterContacts.getRosterInfos();
                for(RosterContacts.RosterInfo rosterInfo : rosterInfos)
                {
                    if(rosterInfo.mPresenceType != Presence.Type.available)
                        continue;

                    IQNotifyProfileUpdated profileUpdated = new IQNotifyProfileUpdated();
                    profileUpdated.setJid(fromAddress);
                    profileUpdated.setType(IQ.Type.SET);
                    profileUpdated.setFrom(fromAddress);
                    profileUpdated.setTo(rosterInfo.mUserName + "/default");

                    JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                    connection.sendPacket(profileUpdated);
                }
            }
            catch (Exception e){
                CoreApplication.trackException(e);
            }

            // After login, this restores earlier chat data, fills in chat users' data, starts the
            // notification service and fetches the rewards invite code.
            JeeOPlusChatListStore.getInstance().processPreviousChatInfo();
            JeeOPlusChatListStore.getInstance().populateUserDataForChatUsers();
            NotificationHelper.startNotificationService();
            JeeOPlusHelper.fetchRewardsInviteCode();

            // Stores the theme's notification background colour for later use.
            int color = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(RegistrationPage2Activity.this, R.attr.colorNotificationBackground));
            JeeOPlusPreferences.setInt(JeeOPlusPreferences.NOTIFICATION_BACKGROUND_COLOR, color);

            // Send the ConnectAppBot message.
            if (!region.equalsIgnoreCase("91"))
                ChatBotHelper.sendConnectAppBotMessage(true);
        }

        // Dismissed here because this path leaves the page rather than going through
        // showRegistrationErrorUI.
        if(mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();

        Intent finishIntent;
        // Region "91" with an English phone locale goes to the app-language page, carrying
        // loggedIn and the username. Every other case goes to the main screen with FIRST_LOGIN if
        // logged in, otherwise to the login screen.
        if(region.equalsIgnoreCase("91"))
        {
            if(JeeOPlusLocaleHelper.isLocalePhoneSettingsEnglish())
            {
                finishIntent = new Intent(this, RegistrationAppLanguageActivity.class);
                finishIntent.putExtra(JeeOPlusConstants.REGISTRATION_LOGGEDIN, loggedIn);
                finishIntent.putExtra(JeeOPlusConstants.REGISTRATION_USERNAME, dataForm.getUsername());
            }
            else
            {
                // Send the ConnectAppBot message.
                ChatBotHelper.sendConnectAppBotMessage(true);

                if(loggedIn)
                {
                    finishIntent = new Intent(this, MainScreenActivity.class);
                    finishIntent.putExtra(JeeOPlusConstants.FIRST_LOGIN, true);
                }
                else
                    finishIntent = new Intent(this, LoginActivity.class);
            }
        }
        else
        {
            if(loggedIn)
            {
                finishIntent = new Intent(this, MainScreenActivity.class);
                finishIntent.putExtra(JeeOPlusConstants.FIRST_LOGIN, true);
            }
            else
                finishIntent = new Intent(this, LoginActivity.class);
        }
        // CLEAR_TASK together with NEW_TASK empties the task, so back cannot return to the
        // registration pages.
        finishIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finishIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finishIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finishIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        startActivity(finishIntent);
        finish();
    }

    /**************************************************** Private Functions *******************************************/
    private void setControls()
    {
        // Keeps the keyboard closed when the page opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The listeners below write into this form object. onRegisterClick carries the same object
        // across its connection reset, so later edits still land in the submitted form.
        final UserDataForm dataForm = JeeOPlusConnection.getInstance().getRegistrationForm();

        // Passed to the media container as its background colour.
        int backgroundColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorProfileImageThemeBackground));
        // Both icons get the same oval theme styling and share this activity's onClick, which
        // tells them apart by id.
        ImageView cameraViewCtl = (ImageView)findViewById(R.id.profilephoto_icon_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(this, cameraViewCtl, R.attr.colorThemeStart, R.attr.colorThemeEnd);
        cameraViewCtl.setOnClickListener(this);

        cameraViewCtl = (ImageView)findViewById(R.id.profilevideo_icon_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(this, cameraViewCtl, R.attr.colorThemeStart, R.attr.colorThemeEnd);
        cameraViewCtl.setOnClickListener(this);

        mStatusCtl = (EmotIconEditText)findViewById(R.id.status_id);
        mStatusCtl.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Every edit is escaped and written to the form at once. Loading reverses this
                // with decodeEscapeSequence.
                String statusMessage = CoreHelper.encodeEscapeSequence(s.toString());
                JeeOPlusHelper.setFormData(dataForm, UserDataForm.eElementType.STATUS_MESSAGE, statusMessage);
            }
        });
        String status = dataForm.getStatusMessage();
        if(status != null && !status.isEmpty())
        {
            String statusMessage = CoreHelper.decodeEscapeSequence(status);
            mStatusCtl.setText(statusMessage);
        }
        // Puts the cursor after any restored text.
        mStatusCtl.setSelection(mStatusCtl.length());
        mStatusCtl.setOnKeyPreImeListener(new EmotIconEditText.onKeyPreImeListener()
        {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event)
            {
                // Returning false leaves pre-IME keys to the default handling.
                return false;
            }

            @Override
            public void handleInputConnection(Uri url, String descriptor)
            {
                // Content the edit text receives through its input connection is offered as the
                // profile image.
                JeeOPlusMediaHelper.setImageAsProfile(RegistrationPage2Activity.this, url, descriptor);
            }
        });

        mGenderFemaleCtl = (RadioButton)findViewById(R.id.gender_female_id);
        // Each gender button unchecks the other and writes its letter to the form, so at most one
        // stays checked.
        mGenderFemaleCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGenderMaleCtl.setChecked(false);
                JeeOPlusHelper.setFormData(dataForm, UserDataForm.eElementType.GENDER, "F");
            }
        });

        mGenderMaleCtl = (RadioButton)findViewById(R.id.gender_male_id);
        mGenderMaleCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGenderFemaleCtl.setChecked(false);
                JeeOPlusHelper.setFormData(dataForm, UserDataForm.eElementType.GENDER, "M");
            }
        });

        mDateofBirthCtl = (EditText)findViewById(R.id.tv_date_of_birth_id);
        mDateofBirthCtl.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The picker opens only on ACTION_UP. Returning true consumes every touch, so the
                // field does not take focus or open the keyboard from a tap.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    setDateData();

                return true;
            }
        });
        final UserDataForm.RegistrationDOB registeredDOBData = dataForm.getRegistrationDOB();
        // Same nonzero year-and-day test as setDateData, so an unset date leaves the field empty.
        if (registeredDOBData.mDOBYear != 0 && registeredDOBData.mDOBDay != 0)
            mDateofBirthCtl.setText(JeeOPlusHelper.getFormattedDate(registeredDOBData.mDOBYear, registeredDOBData.mDOBMonthId, registeredDOBData.mDOBDay));

        // Custom locales get font padding on these text fields.
        if (JeeOPlusLocaleHelper.isCustomLocale())
        {
            mStatusCtl.setIncludeFontPadding(true);
            mDateofBirthCtl.setIncludeFontPadding(true);
        }

        mProgressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while the background thread runs.
        mProgressDialog.setCancelable(false);

        // A GIF profile gets no bitmap here; the container receives the path instead.
        Bitmap profileImage = dataForm.isGifImage() ? null : dataForm.getProfileImage();
        DisplayMetrics displayMetrics = JeeOPlusHelper.getDisplayMetrics(this);
        mJeeOPlusProfileMediaContainer = new JeeOPlusProfileMediaContainer();
        mJeeOPlusProfileMediaContainer.setControls(this, null, displayMetrics, true, false, backgroundColor);
        mJeeOPlusProfileMediaContainer.setProfileVideoThumbnail(null, dataForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue);
        mJeeOPlusProfileMediaContainer.setProfileImage(profileImage, dataForm.getProfileImagePath(), R.drawable.emptyprofileimage_available_white_36);

        int btnSize = getResources().getDimensionPixelSize(R.dimen.floating_button_size);
        RelativeLayout controlsLayout = (RelativeLayout)findViewById(R.id.action_controls_id);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlsLayout.getLayoutParams();
        // Top margin is the screen width minus half a button, e.g. width 1080 px and button 112 px
        // give 1024 px. The params object is changed in place.
        params.setMargins(0, displayMetrics.widthPixels - (btnSize / 2), 0, 0);
    }

    private void doRegisterClickThreadRun()
    {
        // Runs on a worker thread. Success here only means registerAccount returned; nothing
        // further happens in this method.
        JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
        UserDataForm dataForm = connection.getRegistrationForm();
        try
        {
            // The form's REGION is parsed as an int to pick the server. A bad value or a failed
            // connect shows the network error dialog, and the user stays on the page.
            connection.connect(Integer.parseInt(dataForm.getFormData(UserDataForm.eElementType.REGION).mValue));
        }
        catch (Exception e)
        {
            CoreApplication.trackException(e);
            showRegistrationErrorUI(null, getString(R.string.error_no_network_connection), null, false);
            return;
        }

        try
        {
            connection.registerAccount(dataForm.getRegistrationValues());
        }
        catch (Exception e)
        {
            CoreApplication.trackException(e);
            // A registration failure shows the exception message as the sub-message, without a
            // form, so the user stays here.
            showRegistrationErrorUI(null, getString(R.string.registration_error_failed_to_register), e.getMessage(), false);
        }
    }

    private void showRegistrationError(final UserDataForm dataForm, final String errorMessage, final String errorSubMessage, final boolean showRegistration)
    {
        int alertDialogPadding = getResources().getDimensionPixelSize(R.dimen.small_padding_size);
        JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(this);
        alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
        alertDialog.setIcon(R.drawable.alert_error, 0, alertDialogPadding, ImageView.ScaleType.FIT_CENTER);
        // Only a sub-message, or only a main message, becomes the dialog's message. Otherwise the
        // main message is the title and the sub-message the body.
        if(errorMessage == null && errorSubMessage != null)
            alertDialog.setMessage(errorSubMessage);
        else if(errorMessage != null && errorSubMessage == null)
            alertDialog.setMessage(errorMessage);
        else
        {
            alertDialog.setTitle(errorMessage);
            alertDialog.setMessage(errorSubMessage);
        }
        alertDialog.setPositiveButton(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.ok), true), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // OK always goes on to finishRegistrationProcess, with showRegistration passed as
                // its loggedIn flag.
                finishRegistrationProcess(dataForm, showRegistration);
            }
        });
        alertDialog.show();
    }

    private void showErrorMessage(int messageResourceId)
    {
        // The error is shown as a snackbar anchored to the scroll view, using the registration
        // background colour and a white action colour.
        int backgroundColor = getResources().getColor(R.color.registration_snackbar_background_color);
        int actionColor = getResources().getColor(R.color.color_white);
        JeeOPlusHelper.showSnackbar(this, R.id.scrollview_id, getResources().getString(messageResourceId), backgroundColor, actionColor);
    }
}
