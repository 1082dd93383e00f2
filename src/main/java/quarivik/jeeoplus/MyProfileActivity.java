/*
 * Lets the signed-in user edit their own profile: display name, status message, gender, date of
 * birth, presence mode, and profile photo or video. Edits are written into the user's UserDataForm
 * under mLock, and each change sets a bit in mChangedFlag. saveUserProfile then starts a thread
 * that writes the form to the local database, notifies the change, and records any unsent bits in
 * the PROFILE_UPDATE_STATE preference. Typed text is debounced on a looper thread
 * (TextUpdateThread), so a text field is saved only after three seconds without keystrokes. Picked
 * media comes back through the JeeOPlusProfileMedia callbacks and is uploaded when the server is
 * connected, or marked pending otherwise.
 */
package quarivik.jeeoplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.chattools.ChatToolsSelectorFragment;
import quarivik.jeeoplus.chattools.OnServiceGridItemClickedListener;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionCameraState;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;
import quarivik.jeeoplus.core.ui.BottomSheetAdapter;
import quarivik.jeeoplus.core.ui.EmotIconEditText;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.ui.JeeOPlusBottomSheetDialog;
import quarivik.jeeoplus.core.ui.JeeOPlusTextView;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.datastore.JeeOPlusDB;
import quarivik.jeeoplus.filetransfer.FileTransferJeeODrive;
import quarivik.jeeoplus.filetransfer.FileTransferServiceListener;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.media.JeeOPlusProfileMedia;
import quarivik.jeeoplus.media.JeeOPlusProfileMediaContainer;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransfer;

/**
 * Serves as the click and touch listener for most controls (wired by setProperties), the media
 * callback target, the file-transfer listener, the emoticon panel listener and the
 * camera-permission receiver.
 */
public class MyProfileActivity extends JeeOPlusPermissionActivity implements View.OnClickListener,
          View.OnTouchListener, JeeOPlusProfileMedia, FileTransferServiceListener
        , ChatToolsSelectorFragment.OnEmotIconBackspaceClickedListener
        , OnServiceGridItemClickedListener, PermissionCameraState {
    /**
     * Idle time in milliseconds after the last keystroke before a text field is saved; each new
     * keystroke restarts it.
     */
    private static final int TEXT_TYPING_TIMEOUT = 3000;
    /**
     * Message code that makes TextUpdateThread quit its looper.
     */
    private static int END_THREAD = -1;

    /**
     * Fragment manager tag for the emoticon selector fragment.
     */
    private static final String KEY_SELECTOR_FRAGMENT_TAG = "selectorfragmenttag";

    private DisplayMetrics mDisplayMetrics;
    /**
     * Length limit read from resources and checked on every emoticon insertion, whichever field is
     * receiving them, so the status field is held to it as well.
     */
    private int mMaxDisplayNameLength;
    /**
     * Height in pixels that the emoticon panel opens to, taken from the saved KEYBOARD_HEIGHT
     * preference; it stays 0 when no height was saved.
     */
    private int mToolsLayoutHeight;
    /**
     * True when the last touched view was one of the two emoticon buttons; onTouch compares it
     * with the new touch to tell a switch between those buttons from a touch anywhere else.
     */
    private boolean mIsCurrentCtlEmotIcon;

    private ImageView mPhotoIconCtl;
    private ImageView mVideoIconCtl;
    private ImageView mPresenceIconCtl;
    private JeeOPlusTextView mPresenceCtl;
    private EmotIconEditText mDisplayNameCtl;
    private EmotIconEditText mStatusCtl;
    private EditText mDateofBirthCtl;
    private RadioButton mGenderFemaleCtl;
    private RadioButton mGenderMaleCtl;
    private View mEmotIconsSelectorScrollView;
    private View mBackspaceLayout;
    private View mServicesSelectorScrollView;
    private RelativeLayout mToolsLayout;
    /**
     * Editor that emoticon and backspace taps act on; it is set when the panel opens or its target
     * is switched, and null while the panel is hidden.
     */
    private EmotIconEditText mMessageText;
    private ChatToolsSelectorFragment mSelectorFragment;
    private ViewGroup.LayoutParams mChatToolsFrameLayoutParams;

    /**
     * The selector fragment is added only on the first showToolsLayout; later openings reuse it
     * and the views looked up at that time.
     */
    private boolean mIsSelectorFragmentInitialized;
    private boolean mIsToolsLayoutVisible;

    private JeeOPlusProfileMediaContainer mJeeOPlusProfileMediaContainer;
    private UserDataForm mDataForm;
    private String mCroppedProfileMediaImageFileName;
    private String mTemporaryProfileMediaImageFileName;

    /**
     * Date of birth held as picker values, with monthId being the picker's month index; a year or
     * day of 0 means no date is set, so the picker then opens on today.
     */
    private int mDOBYear;
    private int mDOBMonthId;
    private int mDOBDay;
    /**
     * Debounce thread for the two text fields; null once onBackPressed or onDestroy has stopped
     * it.
     */
    private TextUpdateThread mTextUpdateThread;
    /**
     * Bitmask of PROFILE_UPDATED_* bits for changes not yet pushed; notifyProfileUpdateChanges
     * resets it to 0 and moves unsent bits into the PROFILE_UPDATE_STATE preference.
     */
    private int mChangedFlag = 0;
    /**
     * Guards edits of mDataForm and the flag handoff between the UI thread, the typing thread and
     * the save threads.
     */
    private ReentrantLock mLock = new ReentrantLock();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // A non-null saved state means the system recreated the activity; instead of restoring, it
        // finishes at once. super.onCreate is still required before returning, and null is passed
        // so nothing is restored.
        if (savedInstanceState != null) {
            super.onCreate(null);
            finish();
            return;
        }

        // Set the user selected theme before super call
        this.setTheme(JeeOPlusPreferences.getDefaultTheme());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_myprofile);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Reads the user's form and fills every control before the slide-in animation is
        // registered.
        setControls();
        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
    }

    @Override
    public void onBackPressed() {
        // The first back press only collapses an open emoticon panel; the activity closes on the
        // next one.
        if (mIsToolsLayoutVisible) {
            hideToolsLayout();
        } else {
            // Quitting posts END_THREAD immediately, so typing saves still waiting out their delay
            // are dropped; the block below saves those fields straight from the controls instead.
            if (mTextUpdateThread != null) {
                mTextUpdateThread.quit();
                mTextUpdateThread = null;
            }

            if (mChangedFlag != 0) {
                if (mDataForm != null) {
                    // For each field whose bit is set, the current text is encoded and stored only
                    // when it differs from the form; a blank or whitespace-only display name is
                    // skipped so the stored name stays, while a blank status is accepted.
                    if ((mChangedFlag & JeeOPlusConstants.PROFILE_UPDATED_DISPLAY_NAME) == JeeOPlusConstants.PROFILE_UPDATED_DISPLAY_NAME) {
                        String name = mDisplayNameCtl.getText().toString();
                        if (!name.isEmpty() && !name.trim().isEmpty()) {
                            if (!name.equals(mDataForm.getDisplayName())) {
                                name = CoreHelper.encodeEscapeSequence(name);
                                JeeOPlusHelper.setFormData(mDataForm, UserDataForm.eElementType.DISPLAY_NAME, name);
                            }
                        }
                    }

                    if ((mChangedFlag & JeeOPlusConstants.PROFILE_UPDATED_STATUS_MESSAGE) == JeeOPlusConstants.PROFILE_UPDATED_STATUS_MESSAGE) {
                        String name = mStatusCtl.getText().toString();
                        if (!name.equals(mDataForm.getStatusMessage())) {
                            name = CoreHelper.encodeEscapeSequence(name);
                            JeeOPlusHelper.setFormData(mDataForm, UserDataForm.eElementType.STATUS_MESSAGE, name);
                        }
                    }

                    // One background save covers every bit gathered so far, including gender, date
                    // or media bits not yet pushed.
                    saveUserProfile();
                }
            }

            mJeeOPlusProfileMediaContainer.release();

            super.onBackPressed();
            finish();
            JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
        }

    }

    @Override
    public void onPause() {
        // The media container gets the pause before the base class handles it.
        mJeeOPlusProfileMediaContainer.handleOnPause();
        super.onPause();
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }

    @Override
    public void onDestroy() {
        // Unlike onBackPressed, pending typing saves are flushed here: for message codes 2 and 4 a
        // waiting delayed message is removed and resent without delay, which queues it ahead of
        // the END_THREAD that quit posts next, so it still runs before the looper stops.
        if (mTextUpdateThread != null) {
            Handler handler = mTextUpdateThread.mHandler;
            if (handler != null) {
                for (int flag = 2; flag <= 4; flag += 2) {
                    if (handler.hasMessages(flag)) {
                        handler.removeMessages(flag);
                        handler.sendEmptyMessage(flag);
                    }
                }
            }
            mTextUpdateThread.quit();
            mTextUpdateThread = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean retValue = false;
        int id = view.getId();

        // Whether this touch and the previous one both hit an emoticon button decides below
        // between retargeting the open panel and closing it.
        boolean wasPreviousCtlEmotIcon = mIsCurrentCtlEmotIcon;
        mIsCurrentCtlEmotIcon =
                (id == R.id.displayname_emotion_id || id == R.id.status_emotion_id);

        if (mIsToolsLayoutVisible) {
            // With the panel open, touching an emoticon button again only moves the emoticon
            // target to that field; returning true consumes the touch, so onClick does not reopen
            // the panel. Any other touch closes the panel and continues.
            if (wasPreviousCtlEmotIcon && mIsCurrentCtlEmotIcon) {
                if (id == R.id.displayname_emotion_id)
                    setEmotIconDependentControl(mDisplayNameCtl);
                else if (id == R.id.status_emotion_id)
                    setEmotIconDependentControl(mStatusCtl);

                return true;
            } else {
                hideToolsLayout();
            }
        }

        // The date field consumes every touch event so the EditText never takes focus or raises
        // the keyboard; the picker opens only on ACTION_UP, so one tap opens one dialog.
        if (id == R.id.tv_date_of_birth_id) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setDateData();
            }
            retValue = true;
        }

        return retValue;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // Photo and video both go through the base class's camera-permission check;
            // onPermissionCameraState continues with the action once it is reported.
            case R.id.profilephoto_icon_id: {
                super.doActionWithCameraPermission(PermissionHelper.ACTION_CAMERA);
                CoreHelper.logMetrics(100, 0);
                break;
            }

            case R.id.profilevideo_icon_id: {
                super.doActionWithCameraPermission(PermissionHelper.ACTION_VIDEO);
                CoreHelper.logMetrics(101, 0);
                break;
            }

            case R.id.displayname_emotion_id: {
                showToolsLayout(mDisplayNameCtl);
                break;
            }

            case R.id.status_emotion_id: {
                showToolsLayout(mStatusCtl);
                break;
            }

            // The presence label, icon and indicator all open the same presence chooser.
            case R.id.presence_chat_id:
            case R.id.presence_icon_id:
            case R.id.presence_indicator_id: {
                showBottomSheetDialog();
                break;
            }

            case R.id.date_of_birth_id: {
                setDateData();
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void OnEmotIconBackspaceClicked(View v) {
        // A missing selection is reported as -1, so both ends are clamped to 0.
        int start = Math.max(mMessageText.getSelectionStart(), 0);
        int end = Math.max(mMessageText.getSelectionEnd(), 0);

        // With no selection, one code point before the cursor is removed, which is two chars when
        // it ends in a low surrogate. Example: "a" plus a two-char emoji has length 3; cursor 3
        // gives start 2, a low surrogate, so start becomes 1 and chars 1 to 3 are deleted. A
        // selection is deleted as it is.
        if (start == end && start > 0) {
            start -= 1;
            if (Character.isLowSurrogate(mMessageText.getEditableText().charAt(start))) {
                start -= 1;
            }
        }

        // Min and max order the bounds in case the selection was made backwards.
        mMessageText.getEditableText().delete(Math.min(start, end), Math.max(start, end));
    }

    @Override
    public void OnChatToolsGridItemClicked(BaseChatToolsData data) {
        if (data.getCategoryId() == JeeOPlusConstants.CATEGORYID_EMOTICONS) {
            String emotIcon;

            // The grid item's data id is a Unicode code point: one in the basic plane fits in a
            // single char, any other becomes a surrogate pair through Character.toChars.
            if (Character.charCount(data.getDataId()) == 1)
                emotIcon = Character.toString((char) data.getDataId());
            else
                emotIcon = new String(Character.toChars(data.getDataId()));

            int start = Math.max(mMessageText.getSelectionStart(), 0);
            int end = Math.max(mMessageText.getSelectionEnd(), 0);

            // The whole current length plus the emoticon must fit the limit, even when a selection
            // would be replaced. Example: limit 25 with 24 chars present; a two-char emoji gives
            // 26 and is dropped. After an insert the cursor sits just after the emoticon.
            if ((mMessageText.length() + emotIcon.length()) <= mMaxDisplayNameLength) {
                mMessageText.getText().replace(Math.min(start, end), Math.max(start, end), emotIcon, 0, emotIcon.length());
                mMessageText.setSelection(Math.min(start, end) + emotIcon.length());
            }
        }
    }

    @Override
    public String getCurrentUserName() {
        return CurrentUserData.getInstance().getUserName();
    }

    @Override
    public void setProfileImage(Bitmap image, String filename) {
        // Only the form changes happen under the lock; a null or empty filename just invalidates
        // the image, which is how deleteProfileImage clears it.
        try {
            mLock.lock();

            mDataForm.invalidateProfileImage();
            if (filename != null && !filename.isEmpty())
                mDataForm.setProfileImagePath(filename);
        } finally {
            mLock.unlock();
        }
        // The placeholder resource depends on the presence mode and shows when there is no image;
        // the database row gets the local path with a null URL, and setProfileImageUrl writes the
        // URL.
        mJeeOPlusProfileMediaContainer.setProfileImage(image, filename, JeeOPlusHelper.getEmptyProfileResId(mDataForm.getPresenceMode()));
        JeeOPlusDB.getInstance().updateProfileImageUrl(StringUtils.parseName(getCurrentUserName()), null, filename);

        if (filename != null && !filename.isEmpty()) {
            JeeOPlusMediaHelper.scanMediaForNewFiles(new File(filename));

            // When connected, the upload starts asynchronously (true marks an image). Offline, the
            // image bit is OR-ed into the stored PROFILE_UPDATE_STATE and cleared from
            // mChangedFlag, so later saves of other fields do not push an image that was never
            // uploaded.
            if (JeeOPlusConnection.isServerConnected()) {
                FileTransferJeeODrive fileTransferJeeODrive = new FileTransferJeeODrive();
                fileTransferJeeODrive.uploadProfileMediaAsync(this, filename, true);
            } else {
                // Remember the pending image change for the next connection
                int value = JeeOPlusPreferences.getInt(JeeOPlusPreferences.PROFILE_UPDATE_STATE);
                value = value | JeeOPlusConstants.PROFILE_UPDATED_PROFILE_IMAGE;
                mChangedFlag &= ~JeeOPlusConstants.PROFILE_UPDATED_PROFILE_IMAGE;
                JeeOPlusPreferences.setInt(JeeOPlusPreferences.PROFILE_UPDATE_STATE, value);
            }
        }
    }

    @Override
    public void setProfileVideo(Bitmap image, String filename) {
        // Same steps as setProfileImage for the video path, except that the container shows a
        // thumbnail with no placeholder and the upload passes false.
        try {
            mLock.lock();

            mDataForm.invalidateProfileVideoUrl();
            if (filename != null && !filename.isEmpty())
                JeeOPlusHelper.setFormData(mDataForm, UserDataForm.eElementType.PROFILE_VIDEO_PATH, filename);
        } finally {
            mLock.unlock();
        }
        mJeeOPlusProfileMediaContainer.setProfileVideoThumbnail(image, filename);
        JeeOPlusDB.getInstance().updateProfileVideoUrl(StringUtils.parseName(getCurrentUserName()), null, filename);

        if (filename != null && !filename.isEmpty()) {
            JeeOPlusMediaHelper.scanMediaForNewFiles(new File(filename));

            // Connected: asynchronous video upload. Offline: the video bit moves from mChangedFlag
            // into the stored pending state, as for images.
            if (JeeOPlusConnection.isServerConnected()) {
                FileTransferJeeODrive fileTransferJeeODrive = new FileTransferJeeODrive();
                fileTransferJeeODrive.uploadProfileMediaAsync(this, filename, false);
            } else {
                // Remember the pending video change for the next connection
                int value = JeeOPlusPreferences.getInt(JeeOPlusPreferences.PROFILE_UPDATE_STATE);
                value = value | JeeOPlusConstants.PROFILE_UPDATED_PROFILE_VIDEO;
                mChangedFlag &= ~JeeOPlusConstants.PROFILE_UPDATED_PROFILE_VIDEO;
                JeeOPlusPreferences.setInt(JeeOPlusPreferences.PROFILE_UPDATE_STATE, value);
            }
        }
    }

    @Override
    public void setProfileImageUrl(String imageUrl) {
        try {
            mLock.lock();

            // A non-empty URL is stored in the form and in the database row next to the current
            // local path.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                JeeOPlusHelper.setFormData(mDataForm, UserDataForm.eElementType.PROFILE_IMAGE_URL, imageUrl);
                JeeOPlusDB.getInstance().updateProfileImageUrl(StringUtils.parseName(getCurrentUserName()), imageUrl, mDataForm.getProfileImagePath());
            }
        } finally {
            mLock.unlock();
        }

        // The image bit is set and pushed at once on the calling thread, not through
        // saveUserProfile; an empty URL still sets the bit and pushes.
        mChangedFlag |= JeeOPlusConstants.PROFILE_UPDATED_PROFILE_IMAGE;
        notifyProfileUpdateChanges();
    }

    @Override
    public void setProfileVideoUrl(String videoUrl) {
        try {
            mLock.lock();

            if (videoUrl != null && !videoUrl.isEmpty()) {
                JeeOPlusHelper.setFormData(mDataForm, UserDataForm.eElementType.PROFILE_VIDEO_URL, videoUrl);
                JeeOPlusDB.getInstance().updateProfileVideoUrl(StringUtils.parseName(getCurrentUserName()), videoUrl, mDataForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue);
            }
        } finally {
            mLock.unlock();
        }

        mChangedFlag |= JeeOPlusConstants.PROFILE_UPDATED_PROFILE_VIDEO;
        notifyProfileUpdateChanges();
    }

    @Override
    public void deleteProfileImage() {
        String filename = mDataForm.getProfileImagePath();
        if (filename != null && !filename.isEmpty()) {
            // The device file is deleted only if it lies inside the app's own profile media
            // folder, type 6 for GIF images and 1 otherwise, the same codes
            // getProfileMediaFileName uses; the server deletion or the pending bit follows either
            // way.
            String profileMediaFolder = JeeOPlusMediaHelper.getOutputMediaFolderPath(mDataForm.isGifImage() ? 6 : 1);
            if (profileMediaFolder != null && !profileMediaFolder.isEmpty()
                    && filename.startsWith(profileMediaFolder))
                JeeOPlusMediaHelper.deleteMediaFile(getContentResolver(), filename);

            if (JeeOPlusConnection.isServerConnected()) {
                FileTransferJeeODrive fileTransferJeeODrive = new FileTransferJeeODrive();
                fileTransferJeeODrive.deleteProfileMediaAsync(this, filename, true);
            } else {
                int value = JeeOPlusPreferences.getInt(JeeOPlusPreferences.PROFILE_UPDATE_STATE);
                value = value | JeeOPlusConstants.PROFILE_UPDATED_PROFILE_IMAGE;
                mChangedFlag &= ~JeeOPlusConstants.PROFILE_UPDATED_PROFILE_IMAGE;
                JeeOPlusPreferences.setInt(JeeOPlusPreferences.PROFILE_UPDATE_STATE, value);
            }
        }

        // Clearing with nulls resets the form, shows the placeholder and blanks the stored path,
        // and starts no upload.
        setProfileImage(null, null);
    }

    @Override
    public void deleteProfileVideo() {
        // The player is reset before its video file can be deleted.
        mJeeOPlusProfileMediaContainer.resetMediaPlayerControl();

        String filename = mDataForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue;
        if (filename != null && !filename.isEmpty()) {
            // Type 2 is the video folder, matching getProfileMediaFileName.
            String profileMediaFolder = JeeOPlusMediaHelper.getOutputMediaFolderPath(2);
            if (profileMediaFolder != null && !profileMediaFolder.isEmpty()
                    && filename.startsWith(profileMediaFolder))
                JeeOPlusMediaHelper.deleteMediaFile(getContentResolver(), filename);

            if (JeeOPlusConnection.isServerConnected()) {
                FileTransferJeeODrive fileTransferJeeODrive = new FileTransferJeeODrive();
                fileTransferJeeODrive.deleteProfileMediaAsync(this, filename, false);
            } else {
                int value = JeeOPlusPreferences.getInt(JeeOPlusPreferences.PROFILE_UPDATE_STATE);
                value = value | JeeOPlusConstants.PROFILE_UPDATED_PROFILE_VIDEO;
                mChangedFlag &= ~JeeOPlusConstants.PROFILE_UPDATED_PROFILE_VIDEO;
                JeeOPlusPreferences.setInt(JeeOPlusPreferences.PROFILE_UPDATE_STATE, value);
            }
        }

        // Clears the video the same way deleteProfileImage clears the image.
        setProfileVideo(null, null);
    }

    @Override
    public String getProfileMediaFileName(int type) {
        // Maps a media type code to the stored path: 1 image, 6 GIF, 2 video; any other code gives
        // null.
        return (type == 1) ? mDataForm.getFormData(UserDataForm.eElementType.PROFILE_IMAGE_PATH).mValue
                : (type == 6) ? mDataForm.getFormData(UserDataForm.eElementType.PROFILE_GIF_PATH).mValue
                : (type == 2) ? mDataForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue : null;
    }

    @Override
    public void setCroppedProfileImageFileName(String filename) {
        // Plain holders for the cropped and temporary image file names; nothing else in this class
        // reads them.
        mCroppedProfileMediaImageFileName = filename;
    }

    @Override
    public String getCroppedProfileImageFileName() {
        return mCroppedProfileMediaImageFileName;
    }

    @Override
    public void setTemporaryProfileImageFileName(String filename) {
        mTemporaryProfileMediaImageFileName = filename;
    }

    @Override
    public String getTemporaryProfileImageFileName() {
        return mTemporaryProfileMediaImageFileName;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request code, goes to the profile media helper after the base
        // class has seen it.
        JeeOPlusMediaHelper.handleProfileMediaActivity(this, getContentResolver(), requestCode, resultCode, data);
    }

    @Override
    public void onUpdateStatus(String filePath, long packetId, final FileTransfer.Status status) {
        // Nothing is shown once the activity is finishing; the snackbar is posted to the UI thread
        // whatever thread reports the status.
        if (!this.isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int resid;

                    // Any status other than complete or cancelled is reported as a failed upload.
                    if (status == FileTransfer.Status.complete)
                        resid = R.string.status_profilemedia_uploaded;
                    else if (status == FileTransfer.Status.cancelled)
                        resid = R.string.error_profilemedia_upload_cancelled;
                    else
                        resid = R.string.error_profilemedia_failed_to_upload;

                    JeeOPlusHelper.showSnackbar(MyProfileActivity.this, R.id.scrollview_id, resid);
                }

            });
        }
    }

    @Override
    public void onError(String filePath, long packetId, final Exception ex) {
        if (!this.isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JeeOPlusHelper.showSnackbar(MyProfileActivity.this, R.id.scrollview_id, R.string.error_profilemedia_failed_to_upload);
                }

            });
        }
    }

    @Override
    public void onProgress(String filePath, long packetId, int percentage) {
    }

    @Override
    public boolean isCancelled(String filePath, long packetId) {
        // Transfers started from here are never asked to cancel.
        return false;
    }

    @Override
    public void onUploaded(Intent intent, String cloudFileUrl) {
    }

    @Override
    public void onPermissionCameraState(byte actionId) {
        // Only the camera and video actions are handled; any other action id is ignored.
        if (actionId == PermissionHelper.ACTION_CAMERA)
            JeeOPlusHelper.setProfileImage(this, this);
        else if (actionId == PermissionHelper.ACTION_VIDEO)
            JeeOPlusHelper.setProfileVideo(this, this);
    }

    public void setDateData() {
        DatePickerDialog.OnDateSetListener dpd;
        Calendar cal = Calendar.getInstance();
        int curYear;
        int curMonthId;
        int curDay;

        // The picker opens on the stored date when year and day are both set, otherwise on today.
        if (mDOBYear != 0 && mDOBDay != 0) {
            curYear = mDOBYear;
            curMonthId = mDOBMonthId;
            curDay = mDOBDay;
        } else {
            curYear = cal.get(Calendar.YEAR);
            curMonthId = cal.get(Calendar.MONTH);
            curDay = cal.get(Calendar.DAY_OF_MONTH);
        }

        final int prevYear = curYear;
        final int prevMonthId = curMonthId;
        final int prevDay = curDay;

        dpd = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Confirming the same date the dialog opened on changes nothing. A different date
                // is kept in the mDOB fields even when invalid, so the next picker opens on it.
                if (year != prevYear || monthOfYear != prevMonthId || dayOfMonth != prevDay) {
                    mDOBYear = year;
                    mDOBMonthId = monthOfYear;
                    mDOBDay = dayOfMonth;

                    if (mDOBYear != 0 && mDOBDay != 0 && JeeOPlusHelper.isDateOfBirthValid(mDOBYear, mDOBMonthId, mDOBDay)) {
                        mDateofBirthCtl.setText(JeeOPlusHelper.getFormattedDate(mDOBYear, mDOBMonthId, mDOBDay));

                        try {
                            mLock.lock();
                            // Stored as year/month/day with the month from getMonth parsed to an
                            // int, so it has no leading zero; updateControls parses this format
                            // back.
                            String oDob = mDOBYear + "/" + Integer.parseInt(JeeOPlusHelper.getMonth(mDOBMonthId)) + "/" + mDOBDay;
                            JeeOPlusHelper.setFormData(mDataForm, UserDataForm.eElementType.DATE_OF_BIRTH, oDob);
                        } finally {
                            mLock.unlock();
                        }
                        // A valid date is saved right away through a background thread, not
                        // debounced.
                        mChangedFlag |= JeeOPlusConstants.PROFILE_UPDATED_DOB;
                        saveUserProfile();
                    } else
                        JeeOPlusHelper.showSnackbar(MyProfileActivity.this, R.id.scrollview_id, R.string.invalid_dob);
                }
            }

        };
        DatePickerDialog dpDialog = new DatePickerDialog(this, dpd, curYear, curMonthId, curDay);
        // Both buttons get localized labels; the dialog is its own click handler, so the positive
        // button still delivers onDateSet.
        dpDialog.setButton(AlertDialog.BUTTON_POSITIVE, JeeOPlusLocaleHelper.getLocaleString(getString(R.string.ok), true), dpDialog);
        dpDialog.setButton(AlertDialog.BUTTON_NEGATIVE, JeeOPlusLocaleHelper.getLocaleString(getString(R.string.cancel), true), dpDialog);
        // The maximum date of today rules out future dates, and touches outside do not dismiss the
        // dialog.
        dpDialog.getDatePicker().setMaxDate(cal.getTimeInMillis());
        dpDialog.setCanceledOnTouchOutside(false);
        dpDialog.show();

    }

    public void saveUserProfile() {
        // Each call starts a new thread; concurrent saves are serialized on mLock inside
        // notifyProfileUpdateChanges.
        Thread thread = new Thread() {
            @Override
            public void run() {
                notifyProfileUpdateChanges();
            }
        };
        thread.start();
    }

    private void notifyProfileUpdateChanges() {

        try {
            mLock.lock();

            // The local database is updated before the notification is attempted, whatever its
            // outcome.
            JeeOPlusDB.getInstance().updateUser(mDataForm);

            // On success the stored pending state is reset to 0, dropping bits left from earlier
            // offline changes too. On failure the bits are OR-ed in, e.g. stored 0b0100 with flag
            // 0b0001 gives 0b0101. Either way mChangedFlag starts again from 0.
            if (JeeOPlusHelper.notifyProfileUpdateChanges(mDataForm, mChangedFlag)) {
                mChangedFlag = 0;
                JeeOPlusPreferences.setInt(JeeOPlusPreferences.PROFILE_UPDATE_STATE, mChangedFlag);
            } else {
                int value = JeeOPlusPreferences.getInt(JeeOPlusPreferences.PROFILE_UPDATE_STATE);
                value = value | mChangedFlag;
                mChangedFlag = 0;
                JeeOPlusPreferences.setInt(JeeOPlusPreferences.PROFILE_UPDATE_STATE, value);
            }
        } finally {
            mLock.unlock();
        }

    }

    private void setControls() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mDisplayMetrics = JeeOPlusHelper.getDisplayMetrics(this);
        mMaxDisplayNameLength = getResources().getInteger(R.integer.profile_displayname_max_length);

        mToolsLayoutHeight = 0;

        // The keyboard height is stored as a string; null leaves 0, so the panel opens with no
        // height.
        String value = JeeOPlusPreferences.getString(JeeOPlusPreferences.KEYBOARD_HEIGHT);
        if (value != null)
            mToolsLayoutHeight = Integer.parseInt(value);

        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview_id);
        scrollView.setVerticalScrollBarEnabled(false);

        ViewTreeObserver viewTreeObserver = scrollView.getViewTreeObserver();
        // The listener removes itself on its first call, so only the first layout pass resets the
        // scroll; posting defers scrollTo(0, 0) until that pass completes, keeping the page at the
        // top after the display name field asks for focus.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver vto = scrollView.getViewTreeObserver();
                JeeOPlusBackCompat.removeOnGlobalLayoutListener(vto, this);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, 0);
                    }

                });
            }

        });

        // The theme color is resolved once and reused for icons, titles and the media container.
        int colorId = JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorProfileImageThemeBackground);
        int colorVal = getResources().getColor(colorId);
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.profilename_image_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(imageView, colorVal, colorVal);

        imageView = (ImageView) findViewById(R.id.status_image_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(imageView, colorVal, colorVal);

        imageView = (ImageView) findViewById(R.id.displayname_emotion_id);
        imageView.setColorFilter(colorVal);
        setProperties(imageView);

        imageView = (ImageView) findViewById(R.id.status_emotion_id);
        imageView.setColorFilter(colorVal);
        setProperties(imageView);


        imageView = (ImageView) findViewById(R.id.gender_image_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(imageView, colorVal, colorVal);

        imageView = (ImageView) findViewById(R.id.dob_image_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(imageView, colorVal, colorVal);

        TextView textView;
        textView = (TextView) findViewById(R.id.profilename_title_id);
        textView.setTextColor(colorVal);

        textView = (TextView) findViewById(R.id.status_title_id);
        textView.setTextColor(colorVal);

        textView = (TextView) findViewById(R.id.gender_title_id);
        textView.setTextColor(colorVal);

        textView = (TextView) findViewById(R.id.dob_title_id);
        textView.setTextColor(colorVal);

        // The thread is started before updateControls adds the text watchers; its handler is
        // created inside run(), and watcher calls do nothing until it exists.
        mTextUpdateThread = new TextUpdateThread();
        mTextUpdateThread.start();

        mDisplayNameCtl = (EmotIconEditText) findViewById(R.id.profilename_id);
        mPhotoIconCtl = (ImageView) findViewById(R.id.profilephoto_icon_id);
        mVideoIconCtl = (ImageView) findViewById(R.id.profilevideo_icon_id);
        mStatusCtl = (EmotIconEditText) findViewById(R.id.status_id);

        mDateofBirthCtl = (EditText) findViewById(R.id.tv_date_of_birth_id);

        mPresenceIconCtl = (ImageView) findViewById(R.id.presence_icon_id);
        setProperties(mPresenceIconCtl);

        mPresenceCtl = (JeeOPlusTextView) findViewById(R.id.presence_chat_id);
        setProperties(mPresenceCtl);

        // Both editors let key events through (false) and pass any content URI received through
        // the input connection to the media helper to become the profile image.
        mDisplayNameCtl.setOnKeyPreImeListener(new EmotIconEditText.onKeyPreImeListener() {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                return false;
            }

            @Override
            public void handleInputConnection(Uri contentUri, String mimeType) {
                JeeOPlusMediaHelper.setImageAsProfile(MyProfileActivity.this, contentUri, mimeType);
            }

        });

        mStatusCtl.setOnKeyPreImeListener(new EmotIconEditText.onKeyPreImeListener() {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                return false;
            }

            @Override
            public void handleInputConnection(Uri contentUri, String mimeType) {
                JeeOPlusMediaHelper.setImageAsProfile(MyProfileActivity.this, contentUri, mimeType);
            }

        });

        imageView = (ImageView) findViewById(R.id.presence_indicator_id);
        setProperties(imageView);

        mGenderFemaleCtl = (RadioButton) findViewById(R.id.gender_female_id);
        mGenderMaleCtl = (RadioButton) findViewById(R.id.gender_male_id);

        // Each radio button unchecks the other itself, so the two act as one choice; the gender is
        // stored as "F" or "M" and saved at once.
        mGenderFemaleCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mGenderMaleCtl.setChecked(false);

                try {
                    mLock.lock();

                    JeeOPlusHelper.setFormData(mDataForm, UserDataForm.eElementType.GENDER, "F");
                    mChangedFlag = mChangedFlag | JeeOPlusConstants.PROFILE_UPDATED_GENDER;
                } finally {
                    mLock.unlock();
                }
                saveUserProfile();
            }

        });

        mGenderMaleCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mGenderFemaleCtl.setChecked(false);

                try {
                    mLock.lock();
                    JeeOPlusHelper.setFormData(mDataForm, UserDataForm.eElementType.GENDER, "M");
                    mChangedFlag = mChangedFlag | JeeOPlusConstants.PROFILE_UPDATED_GENDER;
                } finally {
                    mLock.unlock();
                }
                saveUserProfile();
            }

        });

        try {
            mDataForm = CurrentUserData.getInstance().getUserData();
            // A null form is thrown into the catch, which only records the exception and skips the
            // media container and control setup.
            if (mDataForm == null)
                throw new Exception("Data form in myprofile activity is null");

            // GIF profile images get a null bitmap, so the container receives only the path.
            Bitmap profileImage = (mDataForm.isGifImage()) ? null : mDataForm.getProfileImage();

            mJeeOPlusProfileMediaContainer = new JeeOPlusProfileMediaContainer();

            mJeeOPlusProfileMediaContainer.setControls(this, this, mDisplayMetrics, true, false, colorVal);
            mJeeOPlusProfileMediaContainer.setProfileVideoThumbnail(null, mDataForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue);
            mJeeOPlusProfileMediaContainer.setProfileImage(profileImage, mDataForm.getProfileImagePath(), JeeOPlusHelper.getEmptyProfileResId(mDataForm.getPresenceMode()));

            updateControls();
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        }
    }

    private void updateControls() {
        int floatingButtonSize = getResources().getDimensionPixelSize(R.dimen.floating_button_size);

        RelativeLayout actionControlsLayout = (RelativeLayout) findViewById(R.id.action_controls_id);
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) actionControlsLayout.getLayoutParams();
        // The top margin is the screen width minus half the floating button size; e.g. a 1080 px
        // wide screen and a 112 px button give 1024 px.
        layoutParams.setMargins(0, (mDisplayMetrics.widthPixels - (floatingButtonSize / 2)), 0, 0);

        int strLen = mDataForm.getDisplayName().length();
        mDisplayNameCtl.setText(mDataForm.getDisplayName());
        // The cursor goes to the end of the loaded name.
        mDisplayNameCtl.setSelection(strLen);
        mDisplayNameCtl.requestFocus();
        setProperties(mDisplayNameCtl);

        mStatusCtl.setText(mDataForm.getStatusMessage());
        setProperties(mStatusCtl);

        JeeOPlusHelper.setPresenceState(mPresenceIconCtl, JeeOPlusHelper.presenceModeFromInt(JeeOPlusHelper.getCurrentPresenceModeInt()));
        mPresenceCtl.setText(JeeOPlusHelper.getPresenceName(JeeOPlusHelper.getCurrentPresenceModeInt()));

        String gender = mDataForm.getFormData(UserDataForm.eElementType.GENDER).mValue;
        // Both long and short gender forms are accepted; any other value leaves the radio buttons
        // as the layout declares them.
        if (gender.equalsIgnoreCase("Female") || gender.equalsIgnoreCase("F")) {
            mGenderFemaleCtl.setChecked(true);
            mGenderMaleCtl.setChecked(false);
        } else if (gender.equalsIgnoreCase("Male") || gender.equalsIgnoreCase("M")) {
            mGenderFemaleCtl.setChecked(false);
            mGenderMaleCtl.setChecked(true);
        }

        // Date of birth is stored as "year/month/day"
        String dob = mDataForm.getFormData(UserDataForm.eElementType.DATE_OF_BIRTH).mValue;
        if (!dob.isEmpty()) {
            try {
                // Example "1990/7/15": yearPos 4 gives 1990, monthPos 6 gives month 7 for
                // getMonthId, and "15" the day. A missing slash makes indexOf return -1 and
                // substring throw, and the catch resets the unset values, so the picker starts on
                // today.
                int yearPos = dob.indexOf('/', 0);
                mDOBYear = Integer.parseInt(dob.substring(0, yearPos));
                int monthPos = dob.indexOf('/', yearPos + 1);
                mDOBMonthId = JeeOPlusHelper.getMonthId(Integer.parseInt(dob.substring(yearPos + 1, monthPos)));
                mDOBDay = Integer.parseInt(dob.substring(monthPos + 1));
                mDateofBirthCtl.setText(JeeOPlusHelper.getFormattedDate(mDOBYear, mDOBMonthId, mDOBDay));
            } catch (Exception ex) {
                CoreApplication.trackException(ex);
                mDOBYear = 0;
                mDOBMonthId = -1;
                mDOBDay = 0;
            }
        }

        // Watchers are added only after the fields are filled, so loading the saved text does not
        // trigger a save.
        mDisplayNameCtl.addTextChangedListener(new ProfileTextWatcher(JeeOPlusConstants.PROFILE_UPDATED_DISPLAY_NAME));
        mStatusCtl.addTextChangedListener(new ProfileTextWatcher(JeeOPlusConstants.PROFILE_UPDATED_STATUS_MESSAGE));

        setProperties(mDateofBirthCtl);

        CoreHelper.setImagesBackgroundColorAndOvalShape
                (this, mPhotoIconCtl, R.attr.colorThemeStart, R.attr.colorThemeEnd);
        CoreHelper.setImagesBackgroundColorAndOvalShape
                (this, mVideoIconCtl, R.attr.colorThemeStart, R.attr.colorThemeEnd);
        setProperties(mPhotoIconCtl);
        setProperties(mVideoIconCtl);
    }

    private void setProperties(View viewCtl) {
        viewCtl.setOnClickListener(this);
        viewCtl.setOnTouchListener(this);
    }

    private void setEmotIconDependentControl(EmotIconEditText viewCtl) {
        // Focus moves to the target so emoticons are inserted at its cursor.
        mMessageText = viewCtl;
        mMessageText.requestFocus();
    }

    private void showToolsLayout(EmotIconEditText viewCtl) {
        setEmotIconDependentControl(viewCtl);

        // The keyboard is hidden so the panel takes its place.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mMessageText.getWindowToken(), 0);

        if (!mIsSelectorFragmentInitialized) {
            mIsSelectorFragmentInitialized = true;

            // The frame layout's params are captured once and reused as the layout params of the
            // fragment's root layout.
            if (mChatToolsFrameLayoutParams == null) {
                View frameLayout = findViewById(R.id.chat_tools_framelayout_id);
                mChatToolsFrameLayoutParams = frameLayout.getLayoutParams();
            }

            mSelectorFragment = ChatToolsSelectorFragment.newInstance();

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fmTransactions = fm.beginTransaction();
            fmTransactions.replace(R.id.chat_tools_framelayout_id, mSelectorFragment, KEY_SELECTOR_FRAGMENT_TAG);
            fmTransactions.commit();

            // Running the commit now makes the fragment's views exist for the lookups below, which
            // would return null while the transaction was still pending.
            fm.executePendingTransactions();
            mToolsLayout = (RelativeLayout) findViewById(R.id.chat_tools_layout_id);
            mToolsLayout.setLayoutParams(mChatToolsFrameLayoutParams);

            mEmotIconsSelectorScrollView = findViewById(R.id.chat_tools_emoticons_scroll_id);

            mBackspaceLayout = findViewById(R.id.chat_tools_backspace_layout_id);

            mServicesSelectorScrollView = findViewById(R.id.chat_tools_service_scroll_id);
        }

        // The height is set on each opening because hideToolsLayout collapses it to 0.
        ViewGroup.LayoutParams layoutParams = mToolsLayout.getLayoutParams();
        layoutParams.height = mToolsLayoutHeight;
        mToolsLayout.setLayoutParams(layoutParams);

        mEmotIconsSelectorScrollView.setVisibility(View.VISIBLE);
        mBackspaceLayout.setVisibility(View.VISIBLE);
        mServicesSelectorScrollView.setVisibility(View.INVISIBLE);

        // Every opening shows the emoticon page starting at the first emoticon selector, with the
        // services grid hidden.
        mSelectorFragment.setData(JeeOPlusConstants.CATEGORYID_EMOTICONS, JeeOPlusConstants.SELECTORID_EMOTICON_FIRST);

        View frameLayout = findViewById(R.id.chat_tools_framelayout_id);
        frameLayout.setVisibility(View.VISIBLE);

        mIsToolsLayoutVisible = true;
    }

    private void hideToolsLayout() {
        // The panel is collapsed to zero height rather than removed, so the next opening reuses
        // the fragment; clearing mMessageText detaches the emoticon target.
        mMessageText = null;
        mIsToolsLayoutVisible = false;

        ViewGroup.LayoutParams layoutParams = mToolsLayout.getLayoutParams();
        layoutParams.height = 0;
        mToolsLayout.setLayoutParams(layoutParams);
    }

    private void showBottomSheetDialog() {
        JeeOPlusBottomSheetDialog dialog = new JeeOPlusBottomSheetDialog(this);
        dialog.create(this, createBottomSheetItems(), new JeeOPlusBottomSheetDialog.OnClickListener() {

            @Override
            public void onBottomSheetItemClick(BottomSheetAdapter.BottomSheetItem item) {
                onBottomSheetItemSelected(item);
            }

            @Override
            public void onBottomSheetCancel() {

            }

        });
    }

    private List<BottomSheetAdapter.BottomSheetItem> createBottomSheetItems() {
        List<BottomSheetAdapter.BottomSheetItem> itemList = new ArrayList<>();

        // Five presence choices; each item's id is the presence constant that
        // onBottomSheetItemSelected reads back as item.mId.
        itemList.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.background_circle_purple, getString(R.string.presence_chat), JeeOPlusConstants.PRESENCE_CHAT, false, BottomSheetAdapter.STATE_NONE));
        itemList.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.background_circle_green, getString(R.string.presence_available), JeeOPlusConstants.PRESENCE_AVAILABLE, false, BottomSheetAdapter.STATE_NONE));
        itemList.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.background_circle_light_orange, getString(R.string.presence_away), JeeOPlusConstants.PRESENCE_AWAY, false, BottomSheetAdapter.STATE_NONE));
        itemList.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.background_circle_bluegrey, getString(R.string.presence_extendedaway), JeeOPlusConstants.PRESENCE_EXTENDED_AWAY, false, BottomSheetAdapter.STATE_NONE));
        itemList.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.background_circle_light_red, getString(R.string.presence_dnd), JeeOPlusConstants.PRESENCE_DND, false, BottomSheetAdapter.STATE_NONE));

        return itemList;
    }

    private void onBottomSheetItemSelected(BottomSheetAdapter.BottomSheetItem item) {
        // Picking the current mode does nothing; otherwise the icon and label change, the new mode
        // is sent asynchronously, and the placeholder is redrawn for it only when no real image is
        // set.
        if (item.mId != JeeOPlusHelper.getCurrentPresenceModeInt()) {
            Presence.Mode presenceMode = JeeOPlusHelper.presenceModeFromInt(item.mId);
            JeeOPlusHelper.setPresenceState(mPresenceIconCtl, presenceMode);
            mPresenceCtl.setText(JeeOPlusHelper.getPresenceName(item.mId));

            JeeOPlusHelper.sendPresenceModeAsync(presenceMode);

            if (!mJeeOPlusProfileMediaContainer.hasProfileImage())
                mJeeOPlusProfileMediaContainer.setProfileImage(null, null, JeeOPlusHelper.getEmptyProfileResId(presenceMode));
        }
    }

    private class ProfileTextWatcher implements TextWatcher {
        /**
         * mFlag is both the field's change bit and its handler message code, so each field runs
         * its own independent timer.
         */
        private int mFlag;

        public ProfileTextWatcher(int flag) {
            mFlag = flag;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Each change removes that field's pending message and afterTextChanged posts a fresh
            // delayed one, so the save fires 3000 ms after the last keystroke: keystrokes at 0,
            // 1000 and 2000 ms give one save near 5000 ms.
            if (mTextUpdateThread != null)
                mTextUpdateThread.setComposing(mFlag);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (mTextUpdateThread != null)
                mTextUpdateThread.setDelayedPaused(mFlag, TEXT_TYPING_TIMEOUT);
        }

    }

    private class TextUpdateThread extends Thread {
        /**
         * Created on this thread inside run(), so it is null until the looper is prepared; every
         * caller checks for that.
         */
        private Handler mHandler = null;

        public void run() {
            // The looper must be prepared before the Handler is created, because the Handler binds
            // to the current thread's looper.
            Looper.prepare();

            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    if (msg.what == END_THREAD) {
                        Looper.myLooper().quit();
                    } else if (msg.what == JeeOPlusConstants.PROFILE_UPDATED_DISPLAY_NAME) {
                        // A blank or whitespace-only name is not saved; on the UI thread a
                        // snackbar is shown and the last saved name is restored with the cursor at
                        // its end.
                        String name = mDisplayNameCtl.getText().toString();
                        if (name.isEmpty() || name.trim().isEmpty()) {
                            MyProfileActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JeeOPlusHelper.showSnackbar(MyProfileActivity.this, R.id.scrollview_id, R.string.invalid_displayname);
                                    int strLen = mDataForm.getDisplayName().length();
                                    mDisplayNameCtl.setText(mDataForm.getDisplayName());
                                    mDisplayNameCtl.setSelection(strLen);
                                }

                            });
                            return;
                        }

                        // Only text differing from the form is encoded and stored; its bit is set
                        // under the lock, then a background save runs.
                        if (!name.equals(mDataForm.getDisplayName())) {
                            try {
                                mLock.lock();

                                name = CoreHelper.encodeEscapeSequence(name);
                                JeeOPlusHelper.setFormData(mDataForm, UserDataForm.eElementType.DISPLAY_NAME, name);
                                mChangedFlag |= JeeOPlusConstants.PROFILE_UPDATED_DISPLAY_NAME;
                            } finally {
                                mLock.unlock();
                            }

                            saveUserProfile();
                        }
                    } else if (msg.what == JeeOPlusConstants.PROFILE_UPDATED_STATUS_MESSAGE) {
                        // A blank status is allowed; the text is only compared with the stored
                        // one.
                        String name = mStatusCtl.getText().toString();

                        if (!name.equals(mDataForm.getStatusMessage())) {
                            try {
                                mLock.lock();

                                name = CoreHelper.encodeEscapeSequence(name);
                                JeeOPlusHelper.setFormData(mDataForm, UserDataForm.eElementType.STATUS_MESSAGE, name);
                                mChangedFlag |= JeeOPlusConstants.PROFILE_UPDATED_STATUS_MESSAGE;
                            } finally {
                                mLock.unlock();
                            }

                            saveUserProfile();
                        }
                    }
                }

            };

            // Blocks handling messages until END_THREAD quits the looper.
            Looper.loop();
        }

        public void setComposing(int flag) {
            if (mHandler != null)
                mHandler.removeMessages(flag);
        }

        public void setDelayedPaused(int flag, long delayMilliSecond) {
            if (mHandler != null) {
                // The field's bit is set at once, so onBackPressed sees the field as pending even
                // before the delay ends.
                mChangedFlag = mChangedFlag | flag;
                mHandler.sendEmptyMessageDelayed(flag, delayMilliSecond);
            }
        }

        public void quit() {
            // END_THREAD is sent without delay; messages still delayed behind it are discarded
            // when the looper quits, which is why onDestroy resends pending ones first.
            if (mHandler != null)
                mHandler.sendEmptyMessage(END_THREAD);
        }

    }

}
