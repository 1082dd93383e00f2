package quarivik.jeeoplus.groupchat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.UserDataForm;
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
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.ui.JeeOPlusBottomSheetDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.datastore.JeeOPlusUserData.UserData;
import quarivik.jeeoplus.filetransfer.FileTransferJeeODrive;
import quarivik.jeeoplus.filetransfer.FileTransferServiceListener;
import quarivik.jeeoplus.listener.JeeOPlusGroupSubjectUpdatedListener;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.media.JeeOPlusProfileMedia;
import quarivik.jeeoplus.media.JeeOPlusProfileMediaContainer;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class GroupPrivateProfileActivity
        extends JeeOPlusPermissionActivity
        implements JeeOPlusProfileMedia,
        View.OnClickListener,
        View.OnTouchListener,
        FileTransferServiceListener,
        ChatToolsSelectorFragment.OnEmotIconBackspaceClickedListener,
        OnServiceGridItemClickedListener,
        PermissionCameraState {
    private DisplayMetrics mDisplayMetrics;
    private EmotIconEditText mDisplayNameCtl;
    private ImageView mPhotoIconCtl;
    private ImageView mVideoIconCtl;
    private Bitmap mProfileImage;
    private Bitmap mProfileVideoImage;
    private int mProfileColor;
    private JeeOPlusProfileMediaContainer mJeeOPlusProfileMediaContainer;
    private boolean mIsMuteSelected;
    private ArrayList<String> mSelectedMembers = new ArrayList<String>();
    private UserDataForm mGroupForm;
    private MultiUserChat mGroupChat;
    private boolean mIsEnabled = true;
    private boolean mIsGroupAdmin;
    private int mGroupMemberCount;
    private int mChangedFlag = 0;
    private ReentrantLock mLock = new ReentrantLock();
    private ProfileTextWatcher mDisplayNameWatcher;
    private boolean mIsMediaReleased;

    // Bottom Sheet Dialog Items
    private static final byte OPTION_LEAVE_GROUP = (byte) 0;

    /**
     * ChatTools Layout
     */
    private static final int TEXT_TYPING_TIMEOUT = 3000;
    private static final String KEY_SELECTOR_FRAGMENT_TAG = "selectorfragmenttag";
    private View mEmotIconsSelectorScrollView;
    private View mBackspaceLayout;
    private View mServicesSelectorScrollView;
    private ChatToolsSelectorFragment mSelectorFragment;
    private ViewGroup.LayoutParams mChatToolsFrameLayoutParams;
    private EmotIconEditText mMessageText;
    private RelativeLayout mToolsLayout;
    private boolean mIsToolsLayoutVisible;
    private int mToolsLayoutHeight;
    private boolean mIsSelectorFragmentInitialized;

    /**
     * Profile Media Related
     */
    private String mTemporaryProfileMediaImageFileName;
    private String mCroppedProfileMediaImageFileName;

    /**
     * -1 cannot clash with the flag values used as message ids (2).
     */
    private static int END_THREAD = -1;
    private TextUpdateThread mTextUpdateThread;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        CoreHelper.logMetrics(152, 0);

        // The theme must be set before super.onCreate for it to apply to the inflated layout.
        setTheme(JeeOPlusPreferences.getMainScreenTheme());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_private_profile);

        // The form starts empty, so the getFormData(...).mValue reads below have entries to use
        // before any group data arrives.
        mGroupForm = new UserDataForm();
        mGroupForm.createEmptyData();

        if (savedInstanceState != null) {
            restoreUIState(savedInstanceState);
        } else {
            String userID = getIntent().getStringExtra("username");
            setGroupProfileInfo(userID);
            setControls();
        }

        // Set animation
        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the emoticon tools if they are open. Only a second press leaves the
        // screen.
        if (mIsToolsLayoutVisible) {
            hideToolsLayout();
        } else {
            // The debounce thread is stopped before the final save so that it does not start a
            // second save of the same name.
            if (mTextUpdateThread != null) {
                // Stop the text update thread
                mTextUpdateThread.quit();
                mTextUpdateThread = null;
            }

            // Check if form data is changed
            if (mIsEnabled && mChangedFlag != 0 && mGroupForm != null) {
                // Bit 2 is the display-name flag set by ProfileTextWatcher(2). A name typed within
                // the last 3000 ms has not yet reached the form, so it is copied in here. Blank
                // names are ignored.
                if ((mChangedFlag & JeeOPlusConstants.PROFILE_UPDATED_DISPLAY_NAME) == JeeOPlusConstants.PROFILE_UPDATED_DISPLAY_NAME) {
                    String text = mDisplayNameCtl.getText().toString();
                    if (!text.isEmpty() && !text.trim().isEmpty()) {
                        if (!text.equals(mGroupForm.getDisplayName())) {
                            JeeOPlusHelper.setFormData(mGroupForm, UserDataForm.eElementType.DISPLAY_NAME, text);
                        }
                    }
                }

                // Save the updated info
                saveGroupProfile();
            }

            // Releases the media container and unregisters from subject updates before the
            // activity goes away.
            if (mJeeOPlusProfileMediaContainer != null) {
                mJeeOPlusProfileMediaContainer.release();
            }
            mIsMediaReleased = true;
            JeeOPlusGroupSubjectUpdatedListener.getInstance().setGroupPrivateProfileActivity(null);
            super.onBackPressed();
            finish();

            // Set animation
            JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
        }
    }

    @Override
    public void onPause() {
        // The media container pauses before the activity does.
        if (mJeeOPlusProfileMediaContainer != null) {
            mJeeOPlusProfileMediaContainer.handleOnPause();
        }
        super.onPause();
        // Set Animation
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set Animation
        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }

    @Override
    public void onDestroy() {
        if (mTextUpdateThread != null) {
            mTextUpdateThread.quit();
            mTextUpdateThread = null;
        }
        if (!mIsMediaReleased) {
            if (mJeeOPlusProfileMediaContainer != null) {
                mJeeOPlusProfileMediaContainer.release();
            }
            JeeOPlusGroupSubjectUpdatedListener.getInstance().setGroupPrivateProfileActivity(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 26 is the request code used when opening GroupPrivateMembersAdminActivity. Only an
        // accepted result changes the members.
        if (requestCode == JeeOPlusConstants.GROUP_MEMBERS_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // Member changes make blocking group-chat calls, so they run off the UI thread.
                Thread th = new Thread() {
                    public void run() {
                        updateMembersCountData(data);
                    }
                };
                th.start();
            }
        } else {
            // Handle Activity Profile takes
            JeeOPlusMediaHelper.handleProfileMediaActivity(this,
                    this.getContentResolver(),
                    requestCode,
                    resultCode,
                    data
            );
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = false;

        // Any touch on a managed control closes the emoticon tools first.
        if (mIsToolsLayoutVisible) {
            hideToolsLayout();
        }

        // A disabled screen (the group was left) consumes every touch, so no click handler runs.
        // The message is shown once per gesture, on ACTION_UP.
        if (mIsEnabled == false) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showLeaveMembershipMessage();
            }
            return true;
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.profilephoto_icon_id:
                // The action byte must match the values onPermissionCameraState dispatches on: 2
                // for photo, 3 for video.
                super.doActionWithCameraPermission(PermissionHelper.ACTION_CAMERA);
                CoreHelper.logMetrics(100, 0);
                break;

            case R.id.profilevideo_icon_id:
                super.doActionWithCameraPermission(PermissionHelper.ACTION_VIDEO);
                CoreHelper.logMetrics(101, 0);
                break;

            case R.id.mute_parent_id:
                if (mGroupChat != null) {
                    // Toggles the mute state and stores it in the per-room mute list straight
                    // away.
                    mIsMuteSelected = (mIsMuteSelected) ? false : true;
                    JeeOPlusHelper.resetMuteUserList(mGroupChat.getRoom(), mIsMuteSelected);
                    setMuteSelection();
                }
                break;

            case R.id.invite_to_group_text_id:
            case R.id.invite_to_group_layout_id:
            case R.id.invite_to_group_image_id:
                if (JeeOPlusConnection.isServerConnected() && mGroupChat != null) {
                    // Only the admin gets the editable list with a result. Other members see the
                    // list without a result being returned.
                    if (mIsGroupAdmin) {
                        Intent intent = new Intent(this, GroupPrivateMembersAdminActivity.class);
                        intent.putStringArrayListExtra(JeeOPlusConstants.INTENT_SELECTED_MEMBERS, mSelectedMembers);
                        // The editable member list is capped at 32.
                        intent.putExtra(JeeOPlusConstants.INTENT_MAX_MEMBERS_COUNT, JeeOPlusConstants.MAX_GROUP_MEMBERS_COUNT);
                        intent.putExtra(JeeOPlusConstants.INTENT_ADD_SELF_REQUEST, true);
                        startActivityForResult(intent, JeeOPlusConstants.GROUP_MEMBERS_REQUEST);
                    } else {
                        Intent intent = new Intent(this, GroupPrivateMembersListActivity.class);
                        intent.putExtra("username", mGroupChat.getRoom());
                        intent.putStringArrayListExtra(JeeOPlusConstants.INTENT_SELECTED_MEMBERS, mSelectedMembers);
                        startActivity(intent);
                    }
                } else {
                    JeeOPlusHelper.showSnackbar(this, R.id.scrollview_id, R.string.error_no_network_connection);
                }
                break;

            case R.id.menu_options_id:
                showBottomSheetDialog();
                break;

            case R.id.displayname_emotion_id:
                showToolsLayout(mDisplayNameCtl);
                break;

            default:
                break;
        }
    }

    /**
     * CallBack Method for Backspace click - Tools Layout
     */
    @Override
    public void OnEmotIconBackspaceClicked(View view) {
        // A negative selection (no cursor) is treated as position 0.
        int selectionStart = Math.max(mMessageText.getSelectionStart(), 0);
        int selectionEnd = Math.max(mMessageText.getSelectionEnd(), 0);
        if (selectionStart == selectionEnd) {
            if (selectionStart > 0) {
                selectionStart--;
                // Steps back over a whole surrogate pair, so an emoji is deleted in one press. For
                // example, with the cursor at 2 after a two-char emoji, the range 0..2 is removed.
                // A selection is deleted as it is.
                if (Character.isLowSurrogate(mMessageText.getEditableText().charAt(selectionStart))) {
                    selectionStart--;
                }
            }
        }
        mMessageText.getEditableText().delete(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
    }

    /**
     * CallBack Method for Emotes Icon Selection - Tools Layout
     */
    @Override
    public void OnChatToolsGridItemClicked(BaseChatToolsData gridItemData) {
        // Category 0 is the emoticon set, the one showToolsLayout selects with setData(0, 0).
        if (gridItemData.getCategoryId() == JeeOPlusConstants.CATEGORYID_EMOTICONS) {
            String emotion;

            // Code points in the Basic Multilingual Plane fit in one char. Anything higher, such
            // as most emoji, needs a surrogate pair from Character.toChars.
            if (Character.charCount(gridItemData.getDataId()) == 1) {
                emotion = Character.toString((char) gridItemData.getDataId());
            } else {
                emotion = new String(Character.toChars(gridItemData.getDataId()));
            }

            int selectionStart = Math.max(mMessageText.getSelectionStart(), 0);
            int selectionEnd = Math.max(mMessageText.getSelectionEnd(), 0);

            // min and max allow for a selection made backwards. The selected text is replaced by
            // the emoticon.
            mMessageText.getText().replace(Math.min(selectionStart, selectionEnd),
                    Math.max(selectionStart, selectionEnd), emotion, 0, emotion.length());

            selectionStart = Math.min(selectionStart, selectionEnd) + emotion.length();
            mMessageText.setSelection(selectionStart);
        }
    }

    /**
     * Current User Name - ProfileMedia Interface
     *
     * @return - String value of USERNAME
     */
    @Override
    public String getCurrentUserName() {
        String result = null;

        if (mGroupChat != null) {
            result = mGroupChat.getRoom();
        }

        return result;
    }

    /**
     * Call back method for Set Profile Image - ProfileMedia Interface
     *
     * @param imageData     - Image Data in Bitmap
     * @param filePathUri   - Image file full path
     */
    @Override
    public void setProfileImage(Bitmap imageData, String filePathUri) {
        try {
            // Lock
            mLock.lock();

            // The old image is invalidated first, so a null or empty path clears the picture.
            // deleteProfileImage relies on this.
            mGroupForm.invalidateProfileImage();
            if (filePathUri != null && !filePathUri.isEmpty()) {
                mGroupForm.setProfileImagePath(filePathUri);
            }
        } finally {
            // Unlock
            mLock.unlock();
        }

        mProfileImage = imageData;

        // Update the current profile container
        mJeeOPlusProfileMediaContainer.setProfileImage(imageData, filePathUri, 0);

        // Update Local Cache Copy
        UserData userData = updateGroupProfileData();

        // Only a non-empty path is scanned and uploaded. When offline, the change is queued with
        // flag 1, the same bit that setProfileImageUrl sets.
        if (filePathUri != null && !filePathUri.isEmpty()) {
            // Save the file to media storage
            JeeOPlusMediaHelper.scanMediaForNewFiles(new File(filePathUri));

            // Check the connection and try to save on server
            if (JeeOPlusConnection.isServerConnected()) {
                // Upload the file on server
                FileTransferJeeODrive fileTransferJeeODrive = new FileTransferJeeODrive();
                fileTransferJeeODrive.uploadProfileMediaAsync(this, filePathUri, true);
            } else {
                // Add to Group Change List Pending List
                GroupChatHelper.addGroupForPendingUpdate(JeeOPlusConstants.PROFILE_UPDATED_PROFILE_IMAGE, userData);
                // Reset the flag
                mChangedFlag = 0;
            }
        } else {
            // With no new file and no connection, the cleared state is still queued so that it
            // reaches the server later.
            if (JeeOPlusConnection.isServerConnected() == false) {
                // Add to Group Change List - in case any change missed to update when offline
                GroupChatHelper.addGroupForPendingUpdate(JeeOPlusConstants.PROFILE_UPDATED_PROFILE_IMAGE, userData);
                // Reset the flag
                mChangedFlag = 0;
            }
        }
    }

    /**
     * Call back method for setProfileVideo - ProfileMedia Interface
     *
     * @param imageData     - Image Data in Bitmap
     * @param filePathUri   - Image file full path
     */
    @Override
    public void setProfileVideo(Bitmap imageData, String filePathUri) {
        try {
            // Lock
            mLock.lock();

            mGroupForm.invalidateProfileVideoUrl();

            if (filePathUri != null && !filePathUri.isEmpty()) {
                JeeOPlusHelper.setFormData(mGroupForm, UserDataForm.eElementType.PROFILE_VIDEO_PATH, filePathUri);
            }
        } finally {
            // Unlock
            mLock.unlock();
        }

        mProfileVideoImage = imageData;

        // Update the current profile container
        mJeeOPlusProfileMediaContainer.setProfileVideoThumbnail(imageData, filePathUri);

        // Update Local Cache Copy
        UserData userData = updateGroupProfileData();

        // Same flow as setProfileImage, but the pending flag is 32 (0x20), the bit that
        // setProfileVideoUrl sets.
        if (filePathUri != null && !filePathUri.isEmpty()) {
            // Save the file to media storage
            JeeOPlusMediaHelper.scanMediaForNewFiles(new File(filePathUri));

            // Check the connection and try to save on server
            if (JeeOPlusConnection.isServerConnected()) {
                // Upload the file on server
                FileTransferJeeODrive fileTransferJeeODrive = new FileTransferJeeODrive();
                fileTransferJeeODrive.uploadProfileMediaAsync(this, filePathUri, false);
            } else {
                // Add to Group Change List Pending List
                GroupChatHelper.addGroupForPendingUpdate(JeeOPlusConstants.PROFILE_UPDATED_PROFILE_VIDEO, userData);
                // Reset the flag
                mChangedFlag = 0;
            }
        } else {
            if (JeeOPlusConnection.isServerConnected() == false) {
                // Add to Group Change List - in case any change missed to update when offline
                GroupChatHelper.addGroupForPendingUpdate(JeeOPlusConstants.PROFILE_UPDATED_PROFILE_VIDEO, userData);
                // Reset the flag
                mChangedFlag = 0;
            }
        }
    }

    /**
     * Call back method for setProfileImageUrl - ProfileMedia Interface
     *
     * @param url - Image URI path
     */
    @Override
    public void setProfileImageUrl(final String url) {
        try {
            // Lock
            mLock.lock();

            if (url != null && !url.isEmpty()) {
                JeeOPlusHelper.setFormData(mGroupForm, UserDataForm.eElementType.PROFILE_IMAGE_URL, url);
            }

            // Update Local Cache Copy
            updateGroupProfileData();
        } finally {
            // Unlock
            mLock.unlock();
        }

        // Bit 1 marks an image URL change.
        mChangedFlag |= JeeOPlusConstants.PROFILE_UPDATED_PROFILE_IMAGE;
        notifyProfileUpdateChanges();
    }

    /**
     * Call back method for setProfileVideoUrl - ProfileMedia Interface
     *
     * @param url - Video URI path
     */
    @Override
    public void setProfileVideoUrl(final String url) {
        try {
            // Lock
            mLock.lock();

            if (url != null && !url.isEmpty()) {
                JeeOPlusHelper.setFormData(mGroupForm, UserDataForm.eElementType.PROFILE_VIDEO_URL, url);
            }

            // Update Local Cache Copy
            updateGroupProfileData();
        } finally {
            // Unlock
            mLock.unlock();
        }

        // Bit 0x20 (32) marks a video URL change.
        mChangedFlag |= JeeOPlusConstants.PROFILE_UPDATED_PROFILE_VIDEO;
        notifyProfileUpdateChanges();
    }

    /**
     * Callback method for deleteProfileImage - ProfileMedia Interface
     */
    @Override
    public void deleteProfileImage() {
        String filePath = mGroupForm.getProfileImagePath();
        if (filePath != null && !filePath.isEmpty()) {
            // Delete the file from media storage
            JeeOPlusMediaHelper.deleteMediaFile(this.getContentResolver(), filePath);

            // Check the connection and try to delete on server
            if (JeeOPlusConnection.isServerConnected()) {
                // Delete the file on server
                FileTransferJeeODrive fileTransferJeeODrive = new FileTransferJeeODrive();
                fileTransferJeeODrive.deleteProfileMediaAsync(this, filePath, true);
            }
        }

        // Update to empty image path
        setProfileImage(null, null);
    }

    /**
     * Callback method for deleteProfileVideo - ProfileMedia Interface
     */
    @Override
    public void deleteProfileVideo() {
        // The player is reset before its video file is deleted.
        mJeeOPlusProfileMediaContainer.resetMediaPlayerControl();

        // A missing path skips deletion. setProfileVideo(null, null) still clears the video and,
        // when offline, queues that change.
        String filePath = mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue;
        if (filePath != null && !filePath.isEmpty()) {
            // Delete the file from media storage
            JeeOPlusMediaHelper.deleteMediaFile(this.getContentResolver(), filePath);

            // Check the connection and try to delete on server
            if (JeeOPlusConnection.isServerConnected()) {
                // Delete the file on server
                FileTransferJeeODrive fileTransferJeeODrive = new FileTransferJeeODrive();
                fileTransferJeeODrive.deleteProfileMediaAsync(this, filePath, false);
            }
        }

        // Update to empty video path
        setProfileVideo(null, null);
    }

    /**
     * Callback method for getProfileMediaFileName - ProfileMedia Interface
     */
    @Override
    public String getProfileMediaFileName(int type) {
        String fileName = null;

        // Type 1 is the image path, 2 the video path and 6 the GIF path. Any other type returns
        // null.
        switch (type) {
            case 1:
                fileName = mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_IMAGE_PATH).mValue;
                break;
            case 2:
                fileName = mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue;
                break;
            case 6:
                fileName = mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_GIF_PATH).mValue;
                break;
            default:
                break;
        }

        return fileName;
    }

    /**
     * Callback method for setCroppedProfileImageFileName - ProfileMedia Interface
     *
     * @param filePath - Cropped image path
     */
    @Override
    public void setCroppedProfileImageFileName(String filePath) {
        mCroppedProfileMediaImageFileName = filePath;
    }

    /**
     * Callback method for getCroppedProfileImageFileName - ProfileMedia Interface
     */
    @Override
    public String getCroppedProfileImageFileName() {
        return mCroppedProfileMediaImageFileName;
    }

    /**
     * Callback method for setTemporaryProfileImageFileName - ProfileMedia Interface
     *
     * @param filePath - Temporary profile image path uri
     */
    @Override
    public void setTemporaryProfileImageFileName(String filePath) {
        mTemporaryProfileMediaImageFileName = filePath;
    }

    /**
     * Callback method for onUpdateStatus - FileTransferService Interface
     *
     * @param userJID       - Respective user JID
     * @param timeStamp     - timeStamp value
     * @param uploadState   - Updated upload/download state
     */
    @Override
    public void onUpdateStatus(String userJID, long timeStamp, final FileTransfer.Status uploadState) {
        if (isUIDestroyed() == false) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int messageID;
                    if (uploadState == FileTransfer.Status.complete) {
                        messageID = R.string.status_profilemedia_uploaded;
                    } else if (uploadState == FileTransfer.Status.cancelled) {
                        messageID = R.string.error_profilemedia_upload_cancelled;
                    } else {
                        messageID = R.string.error_profilemedia_failed_to_upload;
                    }

                    // Show the message
                    JeeOPlusHelper.showSnackbar(GroupPrivateProfileActivity.this, R.id.scrollview_id, messageID);
                }
            });
        }
    }

    /**
     * Callback method for onError - FileTransferService Interface
     *
     * @param userJID   - Respective user JID
     * @param timeStamp - timeStamp value
     * @param e         - Exception
     */
    @Override
    public void onError(String userJID, long timeStamp, Exception e) {
        if (isUIDestroyed() == false) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int messageID = R.string.error_profilemedia_failed_to_upload;

                    // Show the message
                    JeeOPlusHelper.showSnackbar(GroupPrivateProfileActivity.this, R.id.scrollview_id, messageID);
                }
            });
        }
    }

    /**
     * Callback method for isCancelled - FileTransferService Interface
     *
     * @param userJID   - Respective user JID
     * @param timeStamp - timeStamp value
     */
    @Override
    public boolean isCancelled(String userJID, long timeStamp) {
        return false;
    }

    /**
     * Callback method for onProgress - FileTransferService Interface
     *
     * @param userJID       - Respective user JID
     * @param timeStamp     - timeStamp value
     * @param progress      - Updated upload/download progress
     */
    @Override
    public void onProgress(String userJID, long timeStamp, int progress) {
    }

    /**
     * Callback method for onUploaded - FileTransferService Interface
     *
     * @param msgIntent - Message Intent for which this uploading request
     * @param thumbId   - ThumbId (Not in use)
     */
    @Override
    public void onUploaded(Intent msgIntent, String thumbId) {
    }

    /**
     * Call back method for Get Temporary Profile Image - ProfileMedia Interface
     *
     * @return - File Image Uri
     */
    @Override
    public String getTemporaryProfileImageFileName() {
        return mTemporaryProfileMediaImageFileName;
    }

    /**
     * Save current state of activity in case OS killed the activity
     *
     * @param outState - bundle
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        showBottomSheetDialog();
        // The bottom sheet replaces the options menu. Returning false keeps the system menu from
        // being shown.
        return false;
    }

    /**
     * Callback method for onCameraPermission - PermissionCameraState Interface
     *
     * @param action - action id to perform operation
     */
    @Override
    public void onPermissionCameraState(byte action) {
        if (action == PermissionHelper.ACTION_CAMERA) {
            // Handle action
            JeeOPlusHelper.setProfileImage(this, this);
        } else if (action == PermissionHelper.ACTION_VIDEO) {
            // Handle action
            JeeOPlusHelper.setProfileVideo(this, this);
        }
    }

    /**
     * Get Current group chat object
     *
     * @return - group chat object
     */
    public MultiUserChat getGroupChat() {
        return mGroupChat;
    }

    /**
     * Notification that the member has left the group
     */
    public void notifyGroupLeft() {
        // State changes are made on the UI thread, since this may be called from another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIsEnabled = false;
                mJeeOPlusProfileMediaContainer.setEnabled(mIsEnabled);
                showLeaveMembershipMessage();
            }
        });
    }

    /**
     * Notification to update UserData
     *
     * @param userInfo - userinfo
     */
    public void notifyContactUpdated(UserData userInfo) {
        if (isUIDestroyed() == false && mGroupChat != null) {
            try {
                // With Lock
                mLock.lock();

                // This runs under mLock because the form can be written at the same time by the
                // text thread or by save threads.
                updateGroupProfileInfo(userInfo);

                // Update selected members list
                updateSelectedMembersForLeave(userInfo.mGroupLeaveMembers);

                // Admin can't be a selectable member
                mSelectedMembers.remove(JeeOPlusConnection.getBareJID(userInfo.mGroupAdminName, quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN));

                // Reset Mute user list
                JeeOPlusHelper.resetMuteUserList(mGroupChat.getRoom(), mIsMuteSelected);

                // Update changes to UI on the main thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new update after a leave means the user is a member again. Controls
                        // are re-enabled and the rejoin message is shown once.
                        if (mIsEnabled == false) {
                            mIsEnabled = true;
                            mJeeOPlusProfileMediaContainer.setEnabled(mIsEnabled);
                            showJoinMembershipMessage();
                        }
                        updateCreatedInfo();
                        updateControls();
                    }
                });
            } finally {
                // Without Lock
                mLock.unlock();
            }
        }
    }

    /**
     * Get the cached group data and assign the group chat
     *
     * @param buddyName - group name
     */
    private void setGroupProfileInfo(String buddyName) {
        // Get the cached group data
        UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(buddyName);
        if (userData != null) {
            mGroupChat = JeeOPlusConnection.getInstance().getGroupChat(buddyName);
            updateGroupProfileInfo(userData);

            // If Server is connected otherwise list will already updated from local cache
            if (JeeOPlusConnection.isServerConnected()) {
                // Set selected array with current members list
                try {
                    // Get current members
                    Collection<Affiliate> members = mGroupChat.getMembers();
                    // mSelectedMembers starts as the server's member list minus anyone recorded as
                    // having left. Errors from the server are ignored.
                    for (Affiliate affiliate : members) {
                        mSelectedMembers.add(affiliate.getJid());
                    }
                    // Update selected members list
                    updateSelectedMembersForLeave(userData.mGroupLeaveMembers);
                } catch (Exception err) {
                }
            }
        }
    }

    /**
     * Update selected list for leave members
     *
     * @param leavemembers - comma separated list of members who left the group
     */
    private void updateSelectedMembersForLeave(String leavemembers) {
        // Update the leave members list
        if (!leavemembers.isEmpty()) {
            // The leave list is comma-separated and compared by bare JID. An empty string removes
            // nothing.
            String leaveMembers[] = leavemembers.split(",");
            for (int index = 0; index < leaveMembers.length; index++) {
                mSelectedMembers.remove(JeeOPlusConnection.getBareJID(leaveMembers[index], quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN));
            }
        }
    }


    /**
     * Set UI Controls initial state and actions
     */
    private void setControls() {
        // Set the callback to listen the group participants change
        JeeOPlusGroupSubjectUpdatedListener.getInstance().setGroupPrivateProfileActivity(this);

        // Set soft keyboard is not initially visible
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );

        // Set Default controls
        mDisplayMetrics = JeeOPlusHelper.getDisplayMetrics(this);

        // Get Keyboard Height from Settings
        mToolsLayoutHeight = 0;
        // The keyboard height is stored as a string and must parse as a decimal integer.
        // Integer.parseInt throws on anything else. If it is absent, the tools panel height stays
        // 0.
        String settingsData = JeeOPlusPreferences.getString(JeeOPlusPreferences.KEYBOARD_HEIGHT);
        if (settingsData != null) {
            mToolsLayoutHeight = Integer.parseInt(settingsData);
        }

        View parentLayout = findViewById(R.id.group_parent_id);
        parentLayout.setVisibility(View.VISIBLE);

        // Scroll to the bottom once laid out
        final ScrollView scrollView = (ScrollView)findViewById(R.id.scrollview_id);
        ViewTreeObserver vto = scrollView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver vto = scrollView.getViewTreeObserver();
                // The listener removes itself, so the scroll to the bottom happens only once. It
                // is posted so that it runs after the current layout pass.
                JeeOPlusBackCompat.removeOnGlobalLayoutListener(vto, this);
                scrollView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });

        // Set Group Color if already Joined the group
        mProfileColor = (mGroupChat != null)
                ? CoreHelper.getProfileImageColor(mGroupChat.getRoom())
                : getResources().getColor(
                    JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorProfileImageThemeBackground)
                );

        // Set group profile controls
        ImageView imageView = (ImageView)findViewById(R.id.profilename_image_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(imageView, mProfileColor, mProfileColor);

        // Set Emoticon Menu
        ImageView emoticonMenu = (ImageView)findViewById(R.id.displayname_emotion_id);
        emoticonMenu.setColorFilter(mProfileColor);
        setProperties(emoticonMenu);

        // Set invite to group layout
        View view = findViewById(R.id.invite_to_group_layout_id);
        view.setVisibility(View.VISIBLE);
        CoreHelper.setRoundedCornerControl(view, getResources().getColor(R.color.jeeoplus_background_color));

        // If already joined the group then enable controls
        if (mGroupChat != null) {
            setProperties(view);
            // Let the parent layout handle the click
            imageView = (ImageView)findViewById(R.id.invite_to_group_image_id);
            imageView.setClickable(false);
        }

        // Menu custom actions
        ImageView imageViewMenu = (ImageView)findViewById(R.id.menu_options_id);
        setProperties(imageViewMenu);

        // Mute Parent id
        view = findViewById(R.id.mute_parent_id);
        setProperties(view);

        // Thread Work
        mTextUpdateThread = new TextUpdateThread();
        mTextUpdateThread.start();

        // Set Edit text Changed Listeners
        mDisplayNameCtl = (EmotIconEditText)findViewById(R.id.profilename_id);
        mDisplayNameCtl.setOnKeyPreImeListener(new EmotIconEditText.onKeyPreImeListener() {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // Don't do key code checking
                return false;
            }

            @Override
            public void handleInputConnection(Uri uri, String mimeType) {
                // Set Image
                JeeOPlusMediaHelper.setImageAsProfile(GroupPrivateProfileActivity.this, uri, mimeType);
            }
        });

        // Set Photo Component and it's color
        mPhotoIconCtl = (ImageView)findViewById(R.id.profilephoto_icon_id);

        // Set Video Component and it's color
        mVideoIconCtl = (ImageView)findViewById(R.id.profilevideo_icon_id);

        // Set the profile container
        final int SMALL_LIGHT_BACKGROUND = mProfileColor & ~0x00202020;
        // A GIF profile is handed to the container with its path only, without a bitmap.
        Bitmap bitmap = (mGroupForm.isGifImage()) ? null : mProfileImage;
        mJeeOPlusProfileMediaContainer = new JeeOPlusProfileMediaContainer();
        mJeeOPlusProfileMediaContainer.setControls(this, this, mDisplayMetrics, true, true, SMALL_LIGHT_BACKGROUND);
        mJeeOPlusProfileMediaContainer.setProfileVideoThumbnail(null, mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue);
        mJeeOPlusProfileMediaContainer.setProfileImage(bitmap, mGroupForm.getProfileImagePath(), 0);

        // Set Title Display Name
        TextView textView = (TextView)findViewById(R.id.profilename_title_id);
        textView.setTextColor(mProfileColor);

        // Mute Title
        textView = (TextView)findViewById(R.id.mute_title_id);
        textView.setTextColor(mProfileColor);

        // Set Color and Shape
        int LARGE_LIGHT_BACKGROUND = (mProfileColor | 0xFF0F0F0F);
        CoreHelper.setImagesBackgroundColorAndOvalShape(mPhotoIconCtl, LARGE_LIGHT_BACKGROUND, SMALL_LIGHT_BACKGROUND);
        CoreHelper.setImagesBackgroundColorAndOvalShape(mVideoIconCtl, LARGE_LIGHT_BACKGROUND, SMALL_LIGHT_BACKGROUND);

        // set updated info
        updateCreatedInfo();

        // Set Admin Menu Actions
        updateControls();

        // UI is Initialized
        mIsUIInitialized = true;
    }

    /**
     * Update controls based on enable/disable condition
     */
    private void updateControls() {
        // Update Controls
        int floatingButtonSize = getResources().getDimensionPixelSize(R.dimen.floating_button_size);

        // Set Action Controls position
        RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.action_controls_id);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)relativeLayout.getLayoutParams();
        // The top margin is one screen width minus half a floating button. For example, a width of
        // 1080 and a button of 112 give 1024.
        lp.setMargins(0, mDisplayMetrics.widthPixels - (floatingButtonSize / 2), 0, 0);

        // Set Display Name
        final int textLength = mGroupForm.getFormData(UserDataForm.eElementType.DISPLAY_NAME).mValue.length();
        // The watcher is detached while the text is set, so filling in the stored name does not
        // count as an edit.
        if (mDisplayNameWatcher != null) {
            mDisplayNameCtl.removeTextChangedListener(mDisplayNameWatcher);
        }
        mDisplayNameCtl.setText(mGroupForm.getFormData(UserDataForm.eElementType.DISPLAY_NAME).mValue);
        mDisplayNameCtl.setSelection(textLength);
        mDisplayNameCtl.requestFocus();
        if (mGroupChat != null) {
            if (mDisplayNameWatcher == null) {
                mDisplayNameWatcher = new ProfileTextWatcher(JeeOPlusConstants.PROFILE_UPDATED_DISPLAY_NAME);
            }
            mDisplayNameCtl.addTextChangedListener(mDisplayNameWatcher);
        } else {
            // Without a group chat the name cannot be edited and the emoticon button is hidden.
            mDisplayNameCtl.setEnabled(false);
            ImageView imageView = (ImageView)findViewById(R.id.displayname_emotion_id);
            imageView.setVisibility(View.INVISIBLE);
        }

        // If already joined
        if (mGroupChat != null) {
            // Set the display name
            setProperties(mDisplayNameCtl);

            // Photo Icon
            setProperties(mPhotoIconCtl);

            // Video Icon
            setProperties(mVideoIconCtl);
        }

        // Profile Media
        mJeeOPlusProfileMediaContainer.setProfileVideoThumbnail(null, mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue);
        mJeeOPlusProfileMediaContainer.setProfileImage(mProfileImage, mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_IMAGE_PATH).mValue, 0);

        // Set the current profile view
        boolean isCurrentImageProfile = mJeeOPlusProfileMediaContainer.isProfileImageChanged(mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_IMAGE_PATH).mValue);
        boolean isCurrentVideoProfile = mJeeOPlusProfileMediaContainer.isProfileVideoChanged(mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue);
        mJeeOPlusProfileMediaContainer.setCurrentProfileMedia(isCurrentImageProfile, isCurrentVideoProfile);

        // Invite Text
        TextView textView = (TextView)findViewById(R.id.invite_to_group_text_id);
        String message = JeeOPlusApplication.getInstance().getString(
                (mIsGroupAdmin) ? R.string.edit_members_list : R.string.edit_members_list_to_member
        );
        textView.setText(message);
        if (mGroupChat != null) {
            // Let the parent layout handle the click
            textView.setClickable(false);
            // Check if Muted or not
            mIsMuteSelected = JeeOPlusHelper.isInMuteUserList(mGroupChat.getRoom());
        }
        setMuteSelection();
    }

    /**
     * Set Control properties OnClick and OnTouch
     *
     * @param view - view to Set Properties
     */
    private void setProperties(View view) {
        view.setOnClickListener(this);
        view.setOnTouchListener(this);
    }

    /**
     * This method shows the updated information
     */
    private void updateCreatedInfo() {
        TextView textView = (TextView)findViewById(R.id.profilename_created_id);
        if (mGroupChat == null) {
            textView.setVisibility(View.GONE);
        } else {
            UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(mGroupChat.getRoom());
            if (userData == null) {
                // Remove created info
                textView.setVisibility(View.GONE);
            } else {
                // Calendar.MONTH is zero-based and is passed on unchanged to getFormattedDate.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(userData.mGroupProfileUpdateTimeStamp);

                int day = cal.get(Calendar.DAY_OF_MONTH);
                int monthid = cal.get(Calendar.MONTH);
                int year = cal.get(Calendar.YEAR);

                // get the updated by
                String message = getString(R.string.label_lastupdated_on) + " " + JeeOPlusHelper.getFormattedDate(year, monthid, day);

                // Get updated by nickName
                if (userData.mGroupProfileUpdateNickName.equalsIgnoreCase(JeeOPlusConnection.getInstance().getUserName())) {
                    message += " " + getString(R.string.label_by) + " " + getString(R.string.label_me);
                } else {
                    // Get the user data in case available
                    userData = JeeOPlusUserData.getInstance().getCachedUserData(JeeOPlusConnection.getBareJID(userData.mGroupProfileUpdateNickName, quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN));
                    if (userData != null) {
                        message += " " + getString(R.string.label_by) + " \"" + userData.mDisplayName + "\"";
                    }
                }

                textView.setText(message);
            }
        }
    }

    /**
     * Send Notification for changes
     */
    private void saveGroupProfile() {
        // Send request to update
        Thread th = new Thread() {
            public void run() {
                notifyProfileUpdateChanges();
            }
        };
        th.start();
    }

    /**
     * Get the userdata
     * and update in Cached Database
     *
     * @return - Updated userdata object
     */
    private UserData updateGroupProfileData() {
        UserData userData;

        try {
            // Get the buddy data model and update it
            userData = JeeOPlusUserData.getInstance().getCachedUserDataWithLOCK(mGroupChat.getRoom());

            // Update the userdata in Database
            userData.mDisplayName = mGroupForm.getFormData(UserDataForm.eElementType.DISPLAY_NAME).mValue;

            // Update UserData
            userData.mGroupMemberCount = mGroupMemberCount;
            userData.mDisplayImageLocalPath = mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_IMAGE_PATH).mValue;
            userData.mDisplayImageUrl = mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_IMAGE_URL).mValue;
            userData.mDisplayImage = mProfileImage;
            userData.mDisplayVideoLocalPath = mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue;
            userData.mDisplayVideoUrl = mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_URL).mValue;
            userData.mDisplayVideoImage = mProfileVideoImage;
            // Stamps the change with the current time and the local user name. updateCreatedInfo
            // shows these as "last updated on ... by ...".
            userData.mGroupProfileUpdateTimeStamp = Calendar.getInstance().getTime().getTime();
            userData.mGroupProfileUpdateNickName = JeeOPlusConnection.getInstance().getUserName();

            // Update in cache
            JeeOPlusUserData.getInstance().add(userData);
        } finally {
            JeeOPlusUserData.getInstance().UNLOCK();
        }

        return userData;
    }

    /**
     * Notify Profile Updates changes over the network
     */
    private void notifyProfileUpdateChanges() {
        UserData userData;

        // Lock order is mLock first, then the user-data cache lock taken inside
        // updateGroupProfileData. Keep this order wherever both locks are held.
        try {
            // With Lock
            mLock.lock();

            // Update the profile data
            userData = updateGroupProfileData();

            // Notify over network
            if (GroupChatHelper.notifyGroupProfileUpdateChanges(userData)) {
                // Remove the group from pending list, if success in saving
                GroupChatHelper.removeGroupForPendingUpdate(userData);

                // This can be called from worker threads, so the view update is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Update the created time in UI
                        updateCreatedInfo();
                    }
                });
            } else {
                // Add request for pending update, if offline or failed to save over the network
                GroupChatHelper.addGroupForPendingUpdate(mChangedFlag, userData);
            }

            // Reset, flag once saved in database
            mChangedFlag = 0;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Upload Members Count Data
     * @param intent - Add user list intent
     */
    private synchronized void updateMembersCountData(Intent intent) {
        // This runs on a worker thread started from onActivityResult, because the member and
        // subject changes go over the network. Making it synchronized keeps two results from
        // interleaving their changes to mSelectedMembers.
        UserData userData;

        try {
            // Lock
            mLock.lock();
            boolean isChanged = false;

            userData = JeeOPlusUserData.getInstance().getCachedUserDataWithLOCK(mGroupChat.getRoom());
            if (userData == null) {
                return;
            }

            ArrayList<String> leaveMembersListToAddGroup = new ArrayList<String>();
            ArrayList<String> updatedMembersList = intent.getStringArrayListExtra(JeeOPlusConstants.INTENT_SELECTED_MEMBERS);
            for (String jid : updatedMembersList) {
                // After this loop mSelectedMembers holds only the members that were deselected,
                // and leaveMembersListToAddGroup holds only the new ones. For example, a previous
                // list of [a, b, c] and a returned list of [b, c, d] leave [a] to remove and [d]
                // to add.
                if (mSelectedMembers.contains(jid)) {
                    // Remove the members if already in the list
                    mSelectedMembers.remove(jid);
                } else {
                    // Add user
                    leaveMembersListToAddGroup.add(jid);
                }
            }

            // Check if members updated
            isChanged = !leaveMembersListToAddGroup.isEmpty();

            // Check and add members
            if (!leaveMembersListToAddGroup.isEmpty()) {
                // The count changes by the difference. With one member added and one removed, as
                // in the example above, the net change is zero.
                userData.mGroupMemberCount += leaveMembersListToAddGroup.size();
            }

            // Update members count for removed members
            isChanged |= !mSelectedMembers.isEmpty();
            if (!mSelectedMembers.isEmpty()) {
                // Update members count
                userData.mGroupMemberCount -= mSelectedMembers.size();
            }

            if (!leaveMembersListToAddGroup.isEmpty()) {
                // Update the leave members list
                String groupLeaveMembers = "";
                // Former members who are being added back are dropped from the comma-separated
                // leave list, compared by bare JID. The remaining entries are joined again without
                // a trailing comma. For example, "x,y" with y re-added becomes "x".
                String leaveMembers[] = userData.mGroupLeaveMembers.split(",");
                for (int index = 0; index < leaveMembers.length; index++) {
                    // If the user is not in the to be added list then consider it for the leave members
                    if (!leaveMembersListToAddGroup.contains(JeeOPlusConnection.getBareJID(leaveMembers[index], quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN))) {
                        if (!groupLeaveMembers.isEmpty()) {
                            groupLeaveMembers = groupLeaveMembers + ",";
                        }
                        groupLeaveMembers = groupLeaveMembers + leaveMembers[index];
                    }
                }
                userData.mGroupLeaveMembers = groupLeaveMembers;

                // Add the new members to the group
                GroupChatHelper.addMembers(mGroupChat, leaveMembersListToAddGroup, leaveMembers);
            }

            // Update subject
            if (isChanged || !leaveMembersListToAddGroup.isEmpty()) {
                try {
                    // Update the number of users in the group
                    mGroupChat.changeSubject(GroupChatHelper.makeEncodedMediaInfo(userData));
                } catch (Exception err) {
                    JeeOPlusHelper.showSnackbar(this, R.id.group_parent_id, R.string.group_error_failed_to_leave_group);
                }
            }

            // Remove the deselected members
            if (!mSelectedMembers.isEmpty()) {
                GroupChatHelper.removeMembers(mGroupChat, mSelectedMembers);
            }
            // From here the returned list becomes the current member set, which the next edit will
            // be compared against.
            mSelectedMembers = updatedMembersList;
            mGroupMemberCount = userData.mGroupMemberCount;
        } finally {
            // This pairs with getCachedUserDataWithLOCK above. The cache lock is released on every
            // path, including the early return when no cached data exists.
            JeeOPlusUserData.getInstance().UNLOCK();
            mLock.unlock();
        }
    }

    /**
     * Callback method from sub menu option for
     * leaving the group
     */
    private void adminExitFromGroup() {
        try {
            // Add metrics report
            CoreHelper.logMetrics(151, 0);

            // After leaving on the server, the group is removed locally and the screen closes. A
            // failure keeps the screen open and shows a message.
            GroupChatHelper.adminExitGroup(mGroupChat.getRoom(), mSelectedMembers);
            GroupChatHelper.removeGroupLocally(mGroupChat.getRoom());
            finish();
        } catch (Exception err) {
            JeeOPlusHelper.showSnackbar(this, R.id.group_parent_id, R.string.group_error_failed_to_leave_group);
        }
    }

    /**
     * Callback method from sub menu option for
     * leaving the group
     */
    private void memberExitFromGroup() {
        try {
            // Add metrics report
            CoreHelper.logMetrics(151, 0);

            GroupChatHelper.memberExitGroup(mGroupChat.getRoom());
            GroupChatHelper.removeGroupLocally(mGroupChat.getRoom());
            finish();
        } catch (Exception err) {
            JeeOPlusHelper.showSnackbar(this, R.id.group_parent_id, R.string.group_error_failed_to_leave_group);
        }
    }

    /**
     * Update the group profile info to UI object
     *
     * @param userData - UserData
     */
    private void updateGroupProfileInfo(UserData userData) {
        mGroupMemberCount = userData.mGroupMemberCount;
        // Check if Group Admin
        mIsGroupAdmin = JeeOPlusConnection.getInstance().getUserName().equals(userData.mGroupAdminName);

        // Set Profile Form Data
        mGroupForm.getFormData(UserDataForm.eElementType.USERNAME).mValue = userData.mUserName;
        mGroupForm.getFormData(UserDataForm.eElementType.DISPLAY_NAME).mValue = userData.mDisplayName;
        mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_IMAGE_PATH).mValue = userData.mDisplayImageLocalPath;
        mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue = userData.mDisplayVideoLocalPath;
        mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_URL).mValue = userData.mDisplayVideoUrl;
        mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_IMAGE_URL).mValue = userData.mDisplayImageUrl;

        // The cached bitmaps are reused rather than decoded again from the paths.
        mProfileImage = userData.mDisplayImage;
        mProfileVideoImage = userData.mDisplayVideoImage;
    }

    /**
     * Save the instance to the bundle
     *
     * @param savedInstanceState - bundle
     */
    private void saveInstanceState(Bundle savedInstanceState) {
        // Only the enabled flag and the room name are saved. Everything else is reloaded from the
        // cache on restore.
        savedInstanceState.putBoolean("isenabled", mIsEnabled);
        if (mGroupChat != null) {
            savedInstanceState.putString("username", mGroupChat.getRoom());
        } else {
            savedInstanceState.putString("username", null);
        }
    }

    /**
     * Restore UI State from the bundle
     *
     * @param savedInstanceState - bundle
     */
    private void restoreUIState(final Bundle savedInstanceState) {
        // The UI is rebuilt only after the login check passes. A saved state without a room name
        // closes the screen.
        Runnable runnable = new Runnable() {
            public void run() {
                // Restore enable state
                mIsEnabled = savedInstanceState.getBoolean("isenabled");

                // Set User
                final String userName = savedInstanceState.getString("username");
                if (userName != null) {
                    setGroupProfileInfo(userName);
                    setControls();
                } else {
                    finish();
                }
            }
        };

        // Login check and resume operation
        JeeOPlusHelper.loginAndRestoreUI(this, null, true, true, runnable);
    }

    /**
     * Set Mute selection
     */
    private void setMuteSelection() {
        // Set mute icon
        ImageView imageView = (ImageView)findViewById(R.id.mute_selected_id);
        imageView.setImageResource(
                (mIsMuteSelected) ? R.drawable.mute_white_24 : R.drawable.muteoff_white_24
        );
        imageView.setColorFilter(mProfileColor);
    }

    /**
     * Create the bottom sheet dialog items
     */
    private List<BottomSheetAdapter.BottomSheetItem> createBottomSheetItems() {
        List<BottomSheetAdapter.BottomSheetItem> bottomSheetList = new ArrayList<BottomSheetAdapter.BottomSheetItem>();

        // Add leave group option
        bottomSheetList.add(
                new BottomSheetAdapter.BottomSheetItem(
                        R.drawable.exitgroup_white_24,
                        getString(R.string.leave_group_title),
                        OPTION_LEAVE_GROUP,
                        false,
                        BottomSheetAdapter.STATE_UNRECOMMENDED
                )
        );

        return bottomSheetList;
    }

    /**
     * Show BottomSheet Dialog with group options
     */
    private void showBottomSheetDialog() {
        JeeOPlusBottomSheetDialog bottomSheetDialog = new JeeOPlusBottomSheetDialog(this);
        bottomSheetDialog.create(
                this,
                createBottomSheetItems(),
                new JeeOPlusBottomSheetDialog.OnClickListener() {
                    @Override
                    public void onBottomSheetItemClick(BottomSheetAdapter.BottomSheetItem item) {
                        onBottomSheetItemSelected(item.mId);
                    }

                    @Override
                    public void onBottomSheetCancel() {
                    }
                }
        );
    }

    /**
     * Perform an action depends on item selected
     *
     * @param itemId - item id
     */
    private void onBottomSheetItemSelected(byte itemId) {
        switch (itemId) {
            // Leaving needs a connection. Offline, only a message is shown.
            case OPTION_LEAVE_GROUP:
                if (!JeeOPlusConnection.isServerConnected()) {
                    JeeOPlusHelper.showSnackbar(this, R.id.scrollview_id, R.string.error_no_network_connection);
                } else {
                    // Show leave group alert
                    int padding = getResources().getDimensionPixelSize(R.dimen.small_padding_size);
                    String message = JeeOPlusApplication.getInstance().getString((R.string.leave_from_group_message));
                    // "#" in the message is replaced with the group's display name.
                    message = message.replace("#", mGroupForm.getFormData(UserDataForm.eElementType.DISPLAY_NAME).mValue);

                    final JeeOPlusAlertDialog adb = new JeeOPlusAlertDialog(this);
                    adb.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
                    if (mProfileImage != null) {
                        adb.setIcon(
                                CoreHelper.getProfileImageControlRounded(this, mProfileImage, true),
                                0,
                                padding,
                                ImageView.ScaleType.CENTER_INSIDE
                        );
                    } else {
                        int color = getResources().getColor(
                                JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorPrimary)
                        );
                        adb.setIcon(
                                R.drawable.emptygroupprofileimage_36_white,
                                color,
                                padding,
                                ImageView.ScaleType.FIT_CENTER
                        );
                    }
                    adb.setMessage(JeeOPlusLocaleHelper.getLocaleString(message, true));
                    adb.setPositiveButton(
                            JeeOPlusLocaleHelper.getLocaleString(JeeOPlusApplication.getInstance().getString(R.string.leave), true),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Clear Dialog
                                    dialog.dismiss();

                                    // Show Please wait Progress Dialog
                                    final ProgressDialog progress = new ProgressDialog(GroupPrivateProfileActivity.this);
                                    // The wait dialog cannot be cancelled, so the user cannot
                                    // interact while the leave runs on the worker thread.
                                    progress.setCancelable(false);
                                    progress.setMessage(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.status_please_wait), true));
                                    progress.show();

                                    // Leave the group in a separate thread
                                    Thread thread = new Thread() {
                                        public void run() {
                                            // Check if Group Admin
                                            if (mIsGroupAdmin) {
                                                // Perform exit from group
                                                adminExitFromGroup();
                                            } else {
                                                // Perform membership exit
                                                memberExitFromGroup();
                                            }

                                            // remove progress dialog
                                            progress.dismiss();
                                        }
                                    };
                                    thread.start();
                                }
                            }
                    );
                    adb.setNegativeButton(
                            JeeOPlusLocaleHelper.getLocaleString(JeeOPlusApplication.getInstance().getString(R.string.cancel), true),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    adb.show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Show Group Membership leaving message
     */
    private void showLeaveMembershipMessage() {
        // Skipped once the UI is destroyed. Otherwise the message is posted to the UI thread.
        if (isUIDestroyed() == false) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Show membership information with displayName
                    String message = getString(R.string.group_not_joined);
                    message = message.replace("#", mGroupForm.getFormData(UserDataForm.eElementType.DISPLAY_NAME).mValue);
                    JeeOPlusHelper.showSnackbar(
                            GroupPrivateProfileActivity.this,
                            R.id.scrollview_id,
                            message
                    );
                }
            });
        }
    }

    /**
     * Show Group Membership Joined again message
     */
    private void showJoinMembershipMessage() {
        if (isUIDestroyed() == false) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Show membership information with displayName
                    String message = getString(R.string.group_joined_again);
                    message = message.replace("#", mGroupForm.getFormData(UserDataForm.eElementType.DISPLAY_NAME).mValue);
                    JeeOPlusHelper.showSnackbar(
                            GroupPrivateProfileActivity.this,
                            R.id.scrollview_id,
                            message
                    );
                }
            });
        }
    }

    /**
     * TextView Watcher for change listener
     */
    private class ProfileTextWatcher implements TextWatcher {
        private int mFlag;

        /**
         * The flag is the mChangedFlag bit and the message id this watcher schedules. 2 is used
         * for the display name.
         */
        public ProfileTextWatcher(int flag) {
            mFlag = flag;
        }

        /**
         * This method is called to notify you that, within s,
         * the count characters beginning at start are about to be replaced by new text with length after.
         * It is an error to attempt to make changes to s from this callback.
         *
         * @param charSequence  - charSequence
         * @param i             - i
         * @param i1            - i1
         * @param i2            - i2
         */
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        /**
         * This method is called to notify you that, within s,
         * the count characters beginning at start have just replaced old text that had length before.
         * It is an error to attempt to make changes to s from this callback.
         *
         * @param charSequence  - charSequence
         * @param i             - i
         * @param i1            - i1
         * @param i2            - i2
         */
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (mTextUpdateThread != null) {
                mTextUpdateThread.setComposing(mFlag);
            }
        }

        /**
         * This method is called to notify you that, somewhere within s, the text has been changed.
         * It is legitimate to make further changes to s from this callback,
         * but be careful not to get yourself into an infinite loop,
         * because any changes you make will cause this method to be called again recursively.
         * (You are not told where the change took place because other afterTextChanged() methods
         * may already have made other changes and invalidated the offsets.
         * But if you need to know here,
         * you can use setSpan() in onTextChanged(CharSequence, int, int, int) to mark your place
         * and then look up from here where the span ended up.
         *
         * @param editable  - editable
         */
        @Override
        public void afterTextChanged(Editable editable) {
            if (mTextUpdateThread != null) {
                mTextUpdateThread.setDelayedPaused(mFlag, TEXT_TYPING_TIMEOUT);
            }
        }
    }

    /**
     * Thread used for text updating
     */
    private class TextUpdateThread extends Thread {
        private Handler mHandler = null;

        @Override
        public void run() {
            // This thread owns its own Looper. Until run() has created mHandler, setComposing,
            // setDelayedPaused and quit do nothing.
            Looper.prepare();
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == END_THREAD) {
                        Looper.myLooper().quit();
                    } else if (msg.what == JeeOPlusConstants.PROFILE_UPDATED_DISPLAY_NAME) {
                        // Check name is valid
                        String text = mDisplayNameCtl.getText().toString();
                        // A blank or whitespace-only name is refused. The last saved name is put
                        // back on the UI thread. Because that text equals the form value, the
                        // follow-up check does not save it again.
                        if (text.isEmpty() || text.trim().isEmpty()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JeeOPlusHelper.showSnackbar(
                                            GroupPrivateProfileActivity.this,
                                            R.id.scrollview_id,
                                            R.string.invalid_displayname
                                    );

                                    final int textLength = mGroupForm.getDisplayName().length();
                                    mDisplayNameCtl.setText(mGroupForm.getDisplayName());
                                    mDisplayNameCtl.setSelection(textLength);
                                }
                            });
                        } else if (!text.equals(mGroupForm.getDisplayName())) {
                            try {
                                // Lock
                                mLock.lock();
                                JeeOPlusHelper.setFormData(mGroupForm, UserDataForm.eElementType.DISPLAY_NAME, text);
                            } finally {
                                // Unlock
                                mLock.unlock();
                            }
                            // The network update runs on a separate worker so that this looper
                            // stays free for the next edit.
                            saveGroupProfile();
                        }
                    }
                }
            };
            Looper.loop();
        }

        public void setComposing(int what) {
            if (mHandler != null) {
                // Each keystroke cancels the pending save for this flag. The save therefore fires
                // only after typing stops.
                mHandler.removeMessages(what);
            }
        }

        public void setDelayedPaused(int what, long timeout) {
            if (mHandler != null) {
                // The flag bit is set before the delayed message is posted. A name still waiting
                // in the queue can then be picked up by onBackPressed.
                mChangedFlag |= what;
                // Debounce: the name is checked and saved TEXT_TYPING_TIMEOUT (3000 ms) after the
                // last edit.
                mHandler.sendEmptyMessageDelayed(what, timeout);
            }
        }

        public void quit() {
            if (mHandler != null) {
                // The looper ends only when it processes this message. Any save already queued is
                // handled first, because it comes earlier in the queue.
                mHandler.sendEmptyMessage(END_THREAD);
            }
        }
    }


    /**
     * Show ToolsLayout
     */
    private void showToolsLayout(EmotIconEditText editText) {
        // Set the message control
        mMessageText = editText;
        mMessageText.requestFocus();

        // Clear the keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // The soft keyboard is hidden so the emoticon panel takes its place.
        imm.hideSoftInputFromWindow(mMessageText.getWindowToken(), 0);

        // The selector fragment is created once per activity. Later calls only show it and resize
        // it.
        if (mIsSelectorFragmentInitialized == false) {
            mIsSelectorFragmentInitialized = true;

            if (mChatToolsFrameLayoutParams == null) {
                View layout = findViewById(R.id.chat_tools_framelayout_id);
                mChatToolsFrameLayoutParams = layout.getLayoutParams();
            }

            // Load the selector fragment for SelectEmotes
            mSelectorFragment = ChatToolsSelectorFragment.newInstance();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fmTransactions = fm.beginTransaction();
            fmTransactions.replace(R.id.chat_tools_framelayout_id, mSelectorFragment, KEY_SELECTOR_FRAGMENT_TAG);
            fmTransactions.commit();
            // Run the transaction now so the fragment's views can be looked up
            fm.executePendingTransactions();

            mToolsLayout = (RelativeLayout)findViewById(R.id.chat_tools_layout_id);
            mToolsLayout.setLayoutParams(mChatToolsFrameLayoutParams);

            // Set Emoticon Layout
            mEmotIconsSelectorScrollView = findViewById(R.id.chat_tools_emoticons_scroll_id);

            // Set Back Space Layout
            mBackspaceLayout = findViewById(R.id.chat_tools_backspace_layout_id);

            // Set Service Layout
            mServicesSelectorScrollView = findViewById(R.id.chat_tools_service_scroll_id);
        }

        View view = findViewById(R.id.chat_tools_framelayout_id);
        view.setVisibility(View.VISIBLE);

        // Set Layout parameters to keyboardHeight
        ViewGroup.LayoutParams params = mToolsLayout.getLayoutParams();
        // The panel takes the stored keyboard height, or 0 if none was stored.
        params.height = mToolsLayoutHeight;
        mToolsLayout.setLayoutParams(params);

        // Set Default selection - Emoticons, Backspace selector view
        mEmotIconsSelectorScrollView.setVisibility(View.VISIBLE);
        mBackspaceLayout.setVisibility(View.VISIBLE);
        mServicesSelectorScrollView.setVisibility(View.INVISIBLE);

        // Set Default data set to Emoticons
        mSelectorFragment.setData(JeeOPlusConstants.CATEGORYID_EMOTICONS, JeeOPlusConstants.SELECTORID_EMOTICON_FIRST);

        // Set chat tools visible
        mIsToolsLayoutVisible = true;
    }

    /**
     * Hide tools Layout
     */
    private void hideToolsLayout() {
        // Clearing the target means emoticon callbacks need the panel to be shown again first.
        mMessageText = null;
        mIsToolsLayoutVisible = false;

        ViewGroup.LayoutParams params = mToolsLayout.getLayoutParams();
        // The panel is collapsed to zero height. The frame itself stays visible.
        params.height = 0;
        mToolsLayout.setLayoutParams(params);
    }
}
