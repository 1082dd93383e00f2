/*
 * Lets the user compose one story post for the node named in the launching intent: text with
 * cycled background colour, size and typeface, an optional image, GIF or video, and an optional
 * location. Media comes from the camera or video recorder, the image and video galleries, or
 * content inserted by the keyboard; onActivityResult checks each file and stores its path, and
 * updateMediaControl shows a preview. post() validates the input, stores the post as not sent when
 * offline, and otherwise hands it to the file-transfer service, either at once or from
 * onServiceConnected after binding. onProgress and onPostStoryStatus then update the progress
 * dialog and either store the post and close, or show an error and allow a retry. The fields
 * mCurrentSelection and mMediaSelection hold tool-option view ids and decide which panel is shown
 * and how each option icon is tinted.
 */
package quarivik.jeeoplus.pubsubstory;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Calendar;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatHelper;
import quarivik.jeeoplus.chat.GifImageShowActivity;
import quarivik.jeeoplus.chat.ImageSendActivity;
import quarivik.jeeoplus.chat.ImageShowActivity;
import quarivik.jeeoplus.chat.PendingMessageDelegate;
import quarivik.jeeoplus.chat.VideoShowActivity;
import quarivik.jeeoplus.chattools.ChatToolsSelectorFragment;
import quarivik.jeeoplus.chattools.OnServiceGridItemClickedListener;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionCameraState;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.permissions.PermissionLocationState;
import quarivik.jeeoplus.core.permissions.PermissionStorageState;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;
import quarivik.jeeoplus.core.ui.EmotIconEditText;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.filetransfer.FileTransferHelper;
import quarivik.jeeoplus.filetransfer.FileTransferJeeODrive;
import quarivik.jeeoplus.filetransfer.PostStoryServiceListener;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.media.JeeOPlusMediaRecorderActivity;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.ui.gif.GifImageView;
import quarivik.jeeoplus.ui.sticker.AnimationFileHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smackx.filetransfer.FileTransfer;

/**
 * The three permission-state callbacks switch on the same action codes this class passes to
 * doActionWithPermission and doActionWithCameraPermission, and the upload callbacks arrive only
 * while the activity is registered as a file-transfer listener.
 */
public class PubSubStoryPostActivity extends JeeOPlusPermissionActivity
        implements View.OnClickListener,
        ChatToolsSelectorFragment.OnEmotIconBackspaceClickedListener,
        OnServiceGridItemClickedListener,
        ServiceConnection,
        PostStoryServiceListener,
        PermissionCameraState,
        PermissionStorageState,
        PermissionLocationState{
    /**
     * post() rejects non-empty text whose trimmed length is 50 or less, so 51 characters is the
     * shortest text accepted; a media-only post with empty text skips the check.
     */
    private static final int MIN_POST_TEXT_LEN = 50;
    private static final String KEY_SELECTOR_FRAGMENT_TAG = "selectorfragmenttag";
    /**
     * True only when mMediaLocalPath names a file this activity created from keyboard-inserted
     * content; removeCurrentMedia deletes the file only in that case, so gallery and captured
     * files stay on disk.
     */
    private boolean mIsInputData;
    /**
     * Set by showToolsLayout and cleared by hideToolsLayout; onBackPressed reads it to collapse
     * the panel before leaving.
     */
    private boolean mIsToolsLayoutVisible;
    /**
     * True for a non-GIF image that carries animated data; post() uses it with mShowPlayControl to
     * choose mImageType.
     */
    private boolean mIsAnimationFile;
    /**
     * Makes showToolsLayout capture the tools frame's layout params only on its first call;
     * hideToolsLayout reuses the same params object and so needs a prior showToolsLayout.
     */
    private boolean mIsSelectorFragmentInitialized;
    /**
     * Read from the intent, defaulting to -2; it picks the keyboard mode and the panel opened
     * after the first layout, and an unknown value opens no panel.
     */
    private int mPostType;
    /**
     * Tint for the tool option currently shown.
     */
    private int mSelectedColor;
    /**
     * Tint for tool options that are neither shown nor holding the attached media.
     */
    private int mUnselectedColor;
    /**
     * Tint for the tool option whose media is attached; it wins over the selected tint.
     */
    private int mMediaSelectedColor;
    /**
     * View id of the tool option whose panel is shown, or -2 before any panel opens; onClick
     * compares it with the tapped view id to ignore repeat taps.
     */
    private int mCurrentSelection = -2;
    /**
     * View id of the option that produced the attached media, or -2 when nothing is attached.
     */
    private int mMediaSelection = -2;
    /**
     * Padding for the placeholder icon when no media is attached; mImagePadding is used once a
     * preview is shown.
     */
    private int mEmptyImagePadding;
    private int mImagePadding;
    /**
     * Multiply tint for the placeholder icon, also used as the post button's background colour.
     */
    private int mEmptyImageColor;
    /**
     * Height used for both the emoticon frame and the media layout, loaded from the saved keyboard
     * height so the panel fills the space the keyboard would take; it stays 0 when no height was
     * saved.
     */
    private int mToolsLayoutHeight;
    /**
     * Set in post() and read again in onServiceConnected and onPostStoryStatus, so it describes
     * the post most recently started.
     */
    private int mImageType;
    /**
     * Target file for both the camera and the video recorder; onActivityResult reads its path back
     * for CAMERA_REQUEST and VIDEO_REQUEST.
     */
    private Uri mCaptureImageUri;
    /**
     * Null means no media is attached; placeholders, back handling and post() all branch on that
     * null.
     */
    private String mMediaLocalPath;
    private String mNodeName;
    private String mDisplayName;
    /**
     * Locale code from the story metadata that selects localized strings and typeface rules;
     * equals is called on it, so it must not be null once setControls has run.
     */
    private String mNodeLanguage;
    private String mAddress;
    /**
     * Text of a post waiting for the upload service to bind; set in post(), consumed and cleared
     * in onServiceConnected, and cleared again if binding fails.
     */
    private String mSendStoryTextOnServiceBind;
    /**
     * Three states: null until the user first toggles location (icon shows off, no location sent),
     * then true or false, which onResume and the camera result re-sync with the system location
     * setting.
     */
    private Boolean mIsLocationSelected;
    private boolean mIsVideo;
    /**
     * Timestamp of the post waiting for the service bind; it becomes the message id passed to
     * sendStoryData.
     */
    private long mSendMediaTimeOnServiceBind;
    private ProgressDialog mProgressDialog;
    private ChatToolsSelectorFragment mSelectorFragment;
    private ViewGroup.LayoutParams mChatToolsFrameLayoutParams;
    /**
     * Both coordinates are 0 and mAddress is null when post() attaches no location.
     */
    private double mLongitude;
    private double mLatitude;
    /**
     * Controls the play overlay on the preview: true for videos and for images with animation
     * effects.
     */
    private boolean mShowPlayControl;
    /**
     * Style indexes cycled by setTextTypeface, setTextSize and setTextBackgroundColor; 0 is the
     * default and each is sent with the post.
     */
    private int mTextTypefaceId;
    private int mTextSizeId;
    private int mTextBackgroundColorId;
    /**
     * Blocks post() from running again once an upload has started, is waiting for a bind, or was
     * stored offline; only a 400, 406 or 403 status in onPostStoryStatus clears it so the user can
     * edit and retry.
     */
    private boolean mIsFileTransferInitiated;
    /**
     * Locale-based typeface applied in setControls; it is the fallback when a cycled typeface id
     * has no typeface.
     */
    private Typeface mDefaultTypeface;
    private ImageView mTextBackgroundImageCtl;
    private ImageView mTextTypefaceImageCtl;
    private ImageView mTextSizeImageCtl;
    private ImageView mLocationCtl;
    /**
     * Localized wait text; onProgress appends the percentage to it.
     */
    private CharSequence mWaitText;
    private EmotIconEditText mMessageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(PubSubStoryPostActivity.class.getSimpleName());

        // A recreated instance is not restored: it calls super.onCreate(null), which Android
        // requires before returning, and finishes at once.
        if (savedInstanceState != null) {
            super.onCreate(null);
            finish();
            return;
        }

        // The node name, display name and post type are read before setControls, which looks up
        // the story by mNodeName.
        final Intent intent = getIntent();
        mPostType = intent.getIntExtra(JeeOPlusConstants.INTENT_POST_TYPE, -2);
        mNodeName = intent.getStringExtra(JeeOPlusConstants.INTENT_NODE_NAME);
        mDisplayName = intent.getStringExtra(JeeOPlusConstants.PARAM_DISPLAYNAME);

        // The theme must be applied before super.onCreate and setContentView so the layout is
        // inflated with it.
        setTheme(JeeOPlusPreferences.getMainScreenTheme());

        super.onCreate(savedInstanceState, null, PubSubStoryPostActivity.class.getSimpleName(), 219, 220);

        setContentView(R.layout.activity_pubsubstory_post);

        setControls();

        JeeOPlusAnimationState.getInstance().setIncoming(PubSubStoryPostActivity.this, R.anim.anim_slide_in_bottom);
    }

    @Override
    public void onBackPressed() {
        // With text or media present and the panel open, back only collapses the panel;
        // hideToolsLayout clears mIsToolsLayoutVisible, so the inner check passes and the method
        // returns.
        if ((mMediaLocalPath != null) ||
                (!mMessageText.getEditableText().toString().isEmpty())) {
            if (mIsToolsLayoutVisible) {
                hideToolsLayout();
                if (!mIsToolsLayoutVisible) {
                    return;
                }
            }
        }

        // Unregistering first keeps later upload callbacks from reaching a finishing activity.
        JeeOPlusApplication.getInstance().removeFileTransferJeeODriveServiceListener(this);
        finish();
        super.onBackPressed();

        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
    }

    @Override
    public void onDestroy() {
        JeeOPlusApplication.getInstance().removeFileTransferJeeODriveServiceListener(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null choice is left alone so the icon stays off; a made choice follows the system
        // location setting, which the user may have changed while away.
        if (mIsLocationSelected != null) {
            mIsLocationSelected = JeeOPlusHelper.isLocationEnabled(this);
        }
        setLocationCtl();
        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // mIsUIInitialized is set at the end of setControls; a result that arrives before the
        // controls exist is ignored.
        if (!mIsUIInitialized) {
            return;
        }

        switch (requestCode) {
            // A gallery image must resolve to an existing file within the drive size limit; GIFs
            // are attached directly, other images go through ImageSendActivity first.
            case JeeOPlusConstants.RESULT_LOAD_GALLERY_IMAGE: {
                if (resultCode != RESULT_OK) {
                    break;
                }

                Uri selectedImage = returnedIntent.getData();
                String filename = JeeOPlusHelper.getRealMediaPathFromURI(this.getContentResolver(), selectedImage);
                if (filename == null) {
                    JeeOPlusHelper.showSnackbar(PubSubStoryPostActivity.this, R.id.pubsub_jeeoplusteam_layout_id, R.string.error_image_doesnot_exists);
                    break;
                }

                File file = new File(filename);
                if (!file.exists()) {
                    JeeOPlusHelper.showSnackbar(PubSubStoryPostActivity.this, R.id.pubsub_jeeoplusteam_layout_id, R.string.error_image_doesnot_exists);
                    break;
                }

                // Files over the drive size limit are refused with a snackbar naming the maximum
                // size.
                if (ChatHelper.doesChatMediaExceedsJeeODriveFilesizeLimit(file)) {
                    showJeeODriveExceedFilesizeInfo();
                    break;
                }

                if (JeeOPlusHelper.isGifImage(filename)) {
                    mMediaLocalPath = filename;
                    mIsInputData = false;
                    mIsVideo = false;

                    updateMediaControl();
                    break;
                }

                // The image chosen in ImageSendActivity comes back through the RESULT_SEND_IMAGE
                // case.
                final Intent intent = new Intent(this, ImageSendActivity.class);
                intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, filename);
                intent.putExtra(JeeOPlusConstants.INTENT_SOURCE_ACTIVITY, PubSubStoryPostActivity.class.getSimpleName());
                startActivityForResult(intent, JeeOPlusConstants.RESULT_SEND_IMAGE);
                break;
            }

            case JeeOPlusConstants.CAMERA_REQUEST: {
                // The location state is re-synced before the result code is checked, since the
                // recorder may have been open long enough for the user to change system settings.
                if (mIsLocationSelected != null) {
                    mIsLocationSelected = JeeOPlusHelper.isLocationEnabled(this);
                }
                setLocationCtl();

                if (resultCode != RESULT_OK) {
                    break;
                }

                // The file path comes from the Uri prepared by captureCameraImage, and the field
                // is cleared so a later result cannot reuse it.
                String filename = null;
                if (mCaptureImageUri != null) {
                    filename = mCaptureImageUri.getPath();
                }

                mCaptureImageUri = null;

                if (filename == null) {
                    JeeOPlusHelper.showSnackbar(PubSubStoryPostActivity.this, R.id.pubsub_jeeoplusteam_layout_id, R.string.error_image_doesnot_exists);
                    break;
                }

                File imageFile = new File(filename);
                // A media scan makes the new photo visible to the gallery.
                JeeOPlusMediaHelper.scanMediaForNewFiles(imageFile);

                final Intent intent = new Intent(this, ImageSendActivity.class);
                intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, filename);
                intent.putExtra(JeeOPlusConstants.INTENT_ISCAMERA_REQUEST, true);
                intent.putExtra(JeeOPlusConstants.INTENT_SOURCE_ACTIVITY, PubSubStoryPostActivity.class.getSimpleName());
                startActivityForResult(intent, JeeOPlusConstants.RESULT_SEND_IMAGE);
                break;
            }

            case JeeOPlusConstants.RESULT_LOCATION_SETTINGS: {
                // Returning from system location settings always re-syncs, even while
                // mIsLocationSelected is still null, so the icon turns on when location was just
                // enabled.
                mIsLocationSelected = JeeOPlusHelper.isLocationEnabled(this);
                setLocationCtl();
                break;
            }

            // Gallery videos skip any preview activity and are attached as soon as the file exists
            // and fits the size limit.
            case JeeOPlusConstants.RESULT_LOAD_VIDEO_GALLERY: {
                if (resultCode != RESULT_OK) {
                    break;
                }

                Uri selectedVideo = returnedIntent.getData();
                String filename = JeeOPlusHelper.getRealMediaPathFromURI(this.getContentResolver(), selectedVideo);
                if (filename == null) {
                    JeeOPlusHelper.showSnackbar(PubSubStoryPostActivity.this, R.id.pubsub_jeeoplusteam_layout_id, R.string.error_video_doesnot_exists);
                    break;
                }

                File videoFile = new File(filename);
                if (!videoFile.exists()) {
                    JeeOPlusHelper.showSnackbar(PubSubStoryPostActivity.this, R.id.pubsub_jeeoplusteam_layout_id, R.string.error_video_doesnot_exists);
                    break;
                }

                if (ChatHelper.doesChatMediaExceedsJeeODriveFilesizeLimit(videoFile)) {
                    showJeeODriveExceedFilesizeInfo();
                    break;
                }

                mMediaLocalPath = filename;
                mIsInputData = false;
                mIsVideo = true;

                updateMediaControl();
                break;
            }

            case JeeOPlusConstants.VIDEO_REQUEST: {
                // The recorded file is checked for existence and size before the media scan, so a
                // refused file is never scanned.
                String filename = null;
                if (mCaptureImageUri != null) {
                    filename = mCaptureImageUri.getPath();
                }

                if (resultCode != RESULT_OK) {
                    break;
                }

                mCaptureImageUri = null;

                if (filename == null) {
                    JeeOPlusHelper.showSnackbar(PubSubStoryPostActivity.this, R.id.pubsub_jeeoplusteam_layout_id, R.string.error_video_doesnot_exists);
                    break;
                }

                File videoFile = new File(filename);
                if (!videoFile.exists()) {
                    JeeOPlusHelper.showSnackbar(PubSubStoryPostActivity.this, R.id.pubsub_jeeoplusteam_layout_id, R.string.error_video_doesnot_exists);
                    break;
                }

                if (ChatHelper.doesChatMediaExceedsJeeODriveFilesizeLimit(videoFile)) {
                    showJeeODriveExceedFilesizeInfo();
                    break;
                }

                JeeOPlusMediaHelper.scanMediaForNewFiles(videoFile);

                mMediaLocalPath = filename;
                mIsInputData = false;
                mIsVideo = true;

                updateMediaControl();
                break;
            }

            case JeeOPlusConstants.RESULT_SEND_IMAGE: {
                if (resultCode != RESULT_OK) {
                    break;
                }

                // ImageSendActivity returns the chosen image path under INTENT_TAG_FILE; a missing
                // or empty path leaves the current media as it is.
                String gifImageFilename = returnedIntent.getStringExtra(JeeOPlusConstants.INTENT_TAG_FILE);
                if (gifImageFilename == null || gifImageFilename.isEmpty()) {
                    break;
                }

                mMediaLocalPath = gifImageFilename;
                mIsInputData = false;
                mIsVideo = false;

                updateMediaControl();
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.post_id: {
                // The keyboard is hidden first so any snackbar or policy dialog is not covered by
                // it.
                setKeyboardVisibility(false);

                // Policy acceptance is stored per node under STORY_POLICY plus the node name, so
                // each story asks once; the dialog's accept button saves the flag and then posts.
                if (JeeOPlusPreferences.getBoolean(JeeOPlusPreferences.STORY_POLICY + mNodeName)) {
                    post();
                } else {
                    showPostPolicy();
                }
                break;
            }

            case R.id.textstyle_background_id: {
                setTextBackgroundColor();
                break;
            }

            case R.id.textstyle_typeface_id: {
                setTextTypeface();
                break;
            }

            case R.id.textstyle_size_id: {
                setTextSize();
                break;
            }

            case R.id.location_icon_id: {
                // Permission is requested only when system location is on; otherwise the user is
                // sent to the location settings dialog, whose result arrives as
                // RESULT_LOCATION_SETTINGS.
                if (JeeOPlusLocationManager.isLocationEnabled()) {
                    super.doActionWithPermission(PermissionHelper.PERMISSION_RESULT_LOCATION, PermissionHelper.ACTION_LOCATION);
                } else {
                    JeeOPlusHelper.showLocationSettingsAlertDialog(PubSubStoryPostActivity.this);
                }
                break;
            }

            case R.id.chat_emotion_id:
            case R.id.chat_camera_id:
            case R.id.chat_gallery_image_id:
            case R.id.chat_video_id:
            case R.id.chat_gallery_video_id: {
                setKeyboardVisibility(false);

                // Tapping the option already shown does nothing; otherwise the panel switches and
                // both the icon and the media action text animate in.
                if (mCurrentSelection != v.getId()) {
                    showToolsLayout(v.getId());

                    AnimationHelper.startAnimation(v, this, true, AnimationHelper.FAST_DURATION, R.anim.anim_center_out, null);

                    // v is reused for the action text view so the second animation runs on it.
                    v = findViewById(R.id.media_action_text_id);
                    AnimationHelper.startAnimation(v, this, true, AnimationHelper.FAST_DURATION, R.anim.anim_slide_in_bottom, null);
                }
                break;
            }

            case R.id.media_action_text_id: {
                selectCurrentMedia();
                break;
            }
            case R.id.media_remove_id: {
                removeCurrentMedia();
                break;
            }
            // Tapping the preview opens the attached media, or starts picking media when none is
            // attached.
            case R.id.image_play_id:
            case R.id.gif_id:
            case R.id.image_id: {
                showMedia();
                break;
            }
        }
    }

    @Override
    public void OnEmotIconBackspaceClicked(View v) {
        // Bounds are ordered and clamped at 0; a selection is deleted as is, while a bare caret
        // deletes one char, or two when that char is a low surrogate. Example: an emoji stored as
        // a surrogate pair at indexes 4 and 5 with the caret at 6 gives start 5, a low surrogate,
        // so start becomes 4 and delete(4, 6) removes both halves.
        int start = Math.max(Math.min(mMessageText.getSelectionStart(), mMessageText.getSelectionEnd()), 0);
        int end = Math.max(Math.max(mMessageText.getSelectionStart(), mMessageText.getSelectionEnd()), 0);
        if (start == end && start > 0) {
            start--;
            if (Character.isLowSurrogate(mMessageText.getEditableText().charAt(start))) {
                start--;
            }
        }

        mMessageText.getEditableText().delete(start, end);
    }

    @Override
    public void OnChatToolsGridItemClicked(BaseChatToolsData data) {
        // Only emoticon items are handled; other categories are ignored.
        switch (data.getCategoryId()) {
            case JeeOPlusConstants.CATEGORYID_EMOTICONS: {
                processEmotIconsGridItemClicked(data);
                break;
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Registers the bound service with the application and this activity as its listener, then
        // sends the post stashed by post().
        if (service instanceof FileTransferJeeODrive.ServiceBinder) {
            FileTransferJeeODrive fileTransferService = ((FileTransferJeeODrive.ServiceBinder)service).getService();
            JeeOPlusApplication.getInstance().setFileTransferJeeODriveService(fileTransferService);
            JeeOPlusApplication.getInstance().addFileTransferJeeODriveServiceListener(this);

            // The stash is read and cleared at once, so it is used for a single send.
            long messageid = mSendMediaTimeOnServiceBind;
            mSendMediaTimeOnServiceBind = 0;

            String text = mSendStoryTextOnServiceBind;
            mSendStoryTextOnServiceBind = null;

            FileTransferHelper.sendStoryData(JeeOPlusConnection.getInstance().getBareJID(),
                    mNodeName,
                    messageid,
                    text,
                    mMediaLocalPath,
                    mIsVideo,
                    mTextBackgroundColorId,
                    mTextSizeId,
                    getTextTypefaceId(),
                    mLatitude,
                    mLongitude,
                    mAddress,
                    mImageType);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onUpdateStatus(String from, long messageId, FileTransfer.Status status) {
    }

    @Override
    public void onError(String from, long messageId, Exception ex) {
    }

    @Override
    public boolean isCancelled(String from, long messageId) {
        return false;
    }

    @Override
    public void onProgress(String from, long messageId, final int progress) {
        // Progress also marks the transfer as started so post() refuses a second tap.
        mIsFileTransferInitiated = true;
        // The UI update is posted to the main thread, because the dialog must only be touched
        // there; the text reads as the wait text, two spaces and, for example, "(40%)".
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.setMessage(mWaitText + "  (" +progress + "%)");
            }
        });
    }

    @Override
    public void onUploaded(Intent intent, String error) {
    }


    @Override
    public void onPermissionCameraState(byte pAction) {
        // Runs the capture action once camera permission is granted; any other action code is
        // ignored.
        switch (pAction) {
            case PermissionHelper.ACTION_CAMERA: {
                captureCameraImage();
                break;
            }
            case PermissionHelper.ACTION_VIDEO: {
                captureVideo();
                break;
            }
        }
    }

    @Override
    public void onPermissionStorageState(byte pAction) {
        // Opens the image or video gallery once storage permission is granted; the pick returns
        // through onActivityResult.
        switch (pAction) {
            case PermissionHelper.ACTION_GALLERY_IMAGE: {
                JeeOPlusHelper.loadImageGallery(this);
                break;
            }
            case PermissionHelper.ACTION_GALLERY_VIDEO: {
                JeeOPlusHelper.loadVideoGallery(this);
                break;
            }
        }
    }

    @Override
    public void onPermissionLocationState(byte pAction) {
        // A granted location permission flips the location choice.
        switch (pAction) {
            case PermissionHelper.ACTION_LOCATION: {
                toggleLocationCtl();
                break;
            }
        }
    }

    @Override
    public void onPostStoryStatus(String nodeId, long messageId, final Intent messageIntent, final String url,
                                  int status) {

        // Status for other nodes is ignored.
        if (!nodeId.equals(mNodeName)) {
            return;
        }

        mProgressDialog.dismiss();

        // The post text is read again from the field; the other stored values come from the fields
        // set by post().
        String postText = mMessageText.getText().toString();

        // A 200 status stores the post as delivered with the returned url and closes the activity
        // with RESULT_OK.
        if (status == HttpURLConnection.HTTP_OK) {
            PubSubStoryHelper.storeContent(JeeOPlusStory.HeadlineData.SubType.Generic_VALUE,
                    messageId,
                    postText,
                    url,
                    mIsVideo,
                    mNodeName,
                    mMediaLocalPath,
                    PubSubStoryDB.IS_DELIVERED,
                    mTextBackgroundColorId,
                    mTextSizeId,
                    getTextTypefaceId(),
                    null,
                    mLatitude,
                    mLongitude,
                    mAddress,
                    mImageType);

            JeeOPlusApplication.getInstance().removeFileTransferJeeODriveServiceListener(this);
            finishActivity();
            return;
        }

        // A 400, 406 or 403 status maps to a localized message and keeps the activity open for
        // editing; any other status falls to the pending branch.
        String failureMessage;
        if (status == HttpURLConnection.HTTP_BAD_REQUEST) {
            failureMessage = JeeOPlusLocaleHelper.getLocalePostError(mNodeLanguage).toString();
        } else if (status == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
            failureMessage = JeeOPlusLocaleHelper.getLocalePostGuidelinesError(mNodeLanguage).toString();
        } else if (status == HttpURLConnection.HTTP_FORBIDDEN) {
            failureMessage = JeeOPlusLocaleHelper.getLocaleForbiddenToPost(mNodeLanguage).toString();
        } else {
            // Any other failure keeps the post as pending so it can be sent later
            PendingMessageDelegate.getInstance().addPendingStoryPostNode(mNodeName);

            PubSubStoryHelper.storeContent(JeeOPlusStory.HeadlineData.SubType.Generic_VALUE,
                    messageId,
                    postText,
                    url,
                    mIsVideo,
                    mNodeName,
                    mMediaLocalPath,
                    PubSubStoryDB.IS_NOTSENT,
                    mTextBackgroundColorId,
                    mTextSizeId,
                    getTextTypefaceId(),
                    null,
                    mLatitude,
                    mLongitude,
                    mAddress,
                    mImageType);

            JeeOPlusApplication.getInstance().removeFileTransferJeeODriveServiceListener(this);
            finishActivity();
            return;
        }

        // No snackbar is shown once the UI is destroyed, and the transfer flag is also left set in
        // that case.
        if (isUIDestroyed()) {
            return;
        }

        // The callback may not run on the main thread, so the snackbar is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JeeOPlusHelper.showSnackbar(PubSubStoryPostActivity.this, R.id.pubsub_jeeoplusteam_layout_id, failureMessage);
            }
        });

        // Clearing the flag lets the next post button tap start a new attempt.
        mIsFileTransferInitiated = false;
    }

    private void setControls() {
        // The selected tint depends on the theme: colorPrimary in dark themes, colorThemeEnd
        // otherwise.
        mSelectedColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, JeeOPlusPreferences.isDarkTheme() ? R.attr.colorPrimary : R.attr.colorThemeEnd));
        mUnselectedColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorThemeStart));
        mMediaSelectedColor = getResources().getColor(R.color.storyline_post_media_selection_color);
        mEmptyImagePadding = getResources().getDimensionPixelSize(R.dimen.storyline_post_empty_image_padding);
        mImagePadding = getResources().getDimensionPixelSize(R.dimen.storyline_post_image_padding);
        mEmptyImageColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorPrimary));
        mWaitText = JeeOPlusLocaleHelper.getLocaleString(getString(R.string.status_please_wait), true);

        // The story for mNodeName is dereferenced directly, so it must already exist when the
        // activity opens.
        final PubSubStory story = PubSubStory.get(mNodeName);
        mNodeLanguage = story.getPubSubStoryDB().getMetadata().mLanguage;

        final PubSubStoryDB.PubSubStoryMetadata storyMetaData = PubSubStoryHelper.getStoryMetadata(mNodeName);
        ImageView imageViewCtl = (ImageView)findViewById(R.id.story_image_id);
        // A story image is shown rounded and cropped; without one, a padded white story icon sits
        // on an oval coloured from the display name.
        if (storyMetaData != null && storyMetaData.mImage != null) {
            imageViewCtl.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageViewCtl.setImageDrawable(CoreHelper.getProfileImageControlRounded(PubSubStoryPostActivity.this, storyMetaData.mImage, true));
        } else {
            int padding = getResources().getDimensionPixelSize(R.dimen.large_padding_size);
            imageViewCtl.setPadding(padding, padding, padding, padding);

            int color = CoreHelper.getProfileImageColor(mDisplayName);
            CoreHelper.setImagesBackgroundColorAndOvalShape(imageViewCtl, color, color);
            imageViewCtl.setImageResource(R.drawable.service_story_white_36);
        }

        TextView textCtl = (TextView)findViewById(R.id.story_name_id);
        if (JeeOPlusPreferences.isDarkTheme()) {
            textCtl.setTextColor(getResources().getColor(R.color.color_lightgrey));
        }

        textCtl = (TextView)findViewById(R.id.post_id);
        textCtl.setText(JeeOPlusLocaleHelper.getLocalePostText(mNodeLanguage));
        CoreHelper.setRoundedCornerControl(textCtl, mEmptyImageColor, R.dimen.medium_padding_size);
        textCtl.setOnClickListener(PubSubStoryPostActivity.this);

        View ctl = findViewById(R.id.media_action_text_id);
        CoreHelper.setRoundedCornerControl(ctl, mSelectedColor, R.dimen.chat_messagelayout_radius);

        mTextBackgroundImageCtl = (ImageView)findViewById(R.id.textstyle_background_id);
        mTextBackgroundImageCtl.setOnClickListener(PubSubStoryPostActivity.this);

        mTextTypefaceImageCtl = (ImageView)findViewById(R.id.textstyle_typeface_id);
        mTextTypefaceImageCtl.setOnClickListener(PubSubStoryPostActivity.this);

        mTextSizeImageCtl = (ImageView)findViewById(R.id.textstyle_size_id);
        mTextSizeImageCtl.setOnClickListener(PubSubStoryPostActivity.this);

        mLocationCtl = (ImageView)findViewById(R.id.location_icon_id);
        mLocationCtl.setOnClickListener(PubSubStoryPostActivity.this);

        // Light and grey themes tint the four style and location icons black.
        if (JeeOPlusPreferences.isLightTheme() ||
                JeeOPlusPreferences.isGreyTheme()) {
            int color = getResources().getColor(R.color.color_black);
            mTextBackgroundImageCtl.setColorFilter(color);
            mTextTypefaceImageCtl.setColorFilter(color);
            mTextSizeImageCtl.setColorFilter(color);
            mLocationCtl.setColorFilter(color);
        }

        // Starting at null shows the location-off icon until the user toggles.
        mIsLocationSelected = null;

        setLocationCtl();

        textCtl = (TextView)findViewById(R.id.story_name_id);
        textCtl.setText(mDisplayName);

        mToolsLayoutHeight = 0;
        // The stored keyboard height is a decimal string; Integer.parseInt throws if it is not a
        // valid integer.
        String keyboardHeightStr = JeeOPlusPreferences.getString(JeeOPlusPreferences.KEYBOARD_HEIGHT);
        if (keyboardHeightStr != null) {
            mToolsLayoutHeight = Integer.parseInt(keyboardHeightStr);
        }

        mMessageText = (EmotIconEditText)findViewById(R.id.chat_edit_text);
        mMessageText.setHint(JeeOPlusLocaleHelper.getLocaleHint(mNodeLanguage));
        mMessageText.setOnClickListener(PubSubStoryPostActivity.this);
        mMessageText.setSingleLine(false);
        // No enter action, with single line off, lets the enter key add line breaks instead of
        // sending.
        mMessageText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        mMessageText.setOnKeyPreImeListener(new EmotIconEditText.onKeyPreImeListener() {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // Back released while the keyboard is up hides the keyboard; returning false lets
                // the back event continue to the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    setKeyboardVisibility(false);
                }
                return false;
            }

            @Override
            public void handleInputConnection(Uri pictureOrGif, String mimeType) {
                // Keyboard-inserted content is copied to a local file, so it is marked as input
                // data that removeCurrentMedia deletes, and it is treated as a gallery image for
                // the panel and preview.
                mMediaLocalPath = JeeOPlusMediaHelper.getFileUsingFileDescriptor(getContentResolver(), pictureOrGif, mimeType, !mimeType.equals("image/gif"), false);
                if (mMediaLocalPath != null) {
                    mIsInputData = true;
                    mIsVideo = false;
                    mCurrentSelection = R.id.chat_gallery_image_id;

                    showToolsLayout(mCurrentSelection);
                    setKeyboardVisibility(false);
                    updateMediaControl();
                }
            }
        });

        mMessageText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch event other than ACTION_UP switches to the emoticon panel unless it is
                // already shown; returning false keeps normal text editing.
                if (event.getAction() != MotionEvent.ACTION_UP && mCurrentSelection != R.id.chat_emotion_id) {
                    showToolsLayout(R.id.chat_emotion_id);
                }
                return false;
            }
        });

        // Message posts keep the keyboard visible, other posts start with it hidden;
        // ADJUST_NOTHING keeps the window from resizing, so the tools panel sits where the
        // keyboard would be.
        if (mPostType == JeeOPlusConstants.POST_TYPE_MESSAGE) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        findViewById(R.id.chat_emotion_id).setOnClickListener(this);
        findViewById(R.id.image_play_id).setOnClickListener(this);
        findViewById(R.id.chat_camera_id).setOnClickListener(this);
        findViewById(R.id.chat_gallery_image_id).setOnClickListener(this);
        findViewById(R.id.chat_video_id).setOnClickListener(this);
        findViewById(R.id.chat_gallery_video_id).setOnClickListener(this);
        findViewById(R.id.image_id).setOnClickListener(this);
        findViewById(R.id.gif_id).setOnClickListener(this);
        findViewById(R.id.media_action_text_id).setOnClickListener(this);
        findViewById(R.id.media_remove_id).setOnClickListener(this);

        // Not cancelable, so the user cannot dismiss it while an upload runs; onPostStoryStatus
        // and finishActivity dismiss it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);

        // Marks the controls as built; onActivityResult and the layout listener check this flag.
        mIsUIInitialized = true;

        final RelativeLayout actionlayout = (RelativeLayout)findViewById(R.id.pubsub_jeeoplusteam_layout_id);
        ViewTreeObserver vto = actionlayout.getViewTreeObserver();
        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!mIsUIInitialized) {
                    return;
                }

                // The listener removes itself, so the panel for the post type opens once, after
                // the first layout pass.
                ViewTreeObserver vto = actionlayout.getViewTreeObserver();
                JeeOPlusBackCompat.removeOnGlobalLayoutListener(vto, this);

                if (mPostType == JeeOPlusConstants.POST_TYPE_MESSAGE) {
                    if (mCurrentSelection != R.id.chat_emotion_id) {
                        showToolsLayout(R.id.chat_emotion_id);
                    }
                } else if (mPostType == JeeOPlusConstants.POST_TYPE_IMAGE) {
                    if (mCurrentSelection != R.id.chat_camera_id) {
                        showToolsLayout(R.id.chat_camera_id);
                    }
                } else if (mPostType == JeeOPlusConstants.POST_TYPE_VIDEO) {
                    if (mCurrentSelection != R.id.chat_gallery_video_id) {
                        showToolsLayout(R.id.chat_gallery_video_id);
                    }
                }
            }
        };

        vto.addOnGlobalLayoutListener(listener);

        // The default typeface depends on the node locale and is kept as the fallback for
        // setTextTypeface.
        mDefaultTypeface = PubSubStoryHelper.getTypefaceByLocale(mNodeName, mMessageText);
        mMessageText.setTypeface(mDefaultTypeface);
        setTextCtlColor();
    }

    /**
     * Returns the typeface id sent with a post: English sends the cycled id, where 0 means
     * default; Hindi sends the cycled id or the Hindi default resource when it is 0; the other
     * listed languages always send their default resource; any other locale sends 0.
     */
    private int getTextTypefaceId() {
        return mNodeLanguage.equals(JeeOPlusLocaleHelper.LOCALE_ENGLISH) ? mTextTypefaceId :
                (mNodeLanguage.equals(JeeOPlusLocaleHelper.LOCALE_HINDI) ? (mTextTypefaceId != 0 ? mTextTypefaceId : getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_HINDI)) :
                        (mNodeLanguage.equals(JeeOPlusLocaleHelper.LOCALE_BENGALI) ? getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_BENGALI) :
                                (mNodeLanguage.equals(JeeOPlusLocaleHelper.LOCALE_GUJARATI) ? getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_GUJARATI) :
                                        (mNodeLanguage.equals(JeeOPlusLocaleHelper.LOCALE_KANNADA) ? getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_KANNADA) :
                                                (mNodeLanguage.equals(JeeOPlusLocaleHelper.LOCALE_MALAYALAM) ? getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_MALAYALAM) :
                                                        (mNodeLanguage.equals(JeeOPlusLocaleHelper.LOCALE_MARATHI) ? getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_MARATHI) :
                                                                (mNodeLanguage.equals(JeeOPlusLocaleHelper.LOCALE_PUNJABI) ? getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_PUNJABI) :
                                                                        (mNodeLanguage.equals(JeeOPlusLocaleHelper.LOCALE_TAMIL) ? getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_TAMIL) :
                                                                                (mNodeLanguage.equals(JeeOPlusLocaleHelper.LOCALE_TELUGU) ? getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_TELUGU) : 0)))))))));
    }

    /**
     * Shows the node's posting policy before the first post; the message text is loaded
     * asynchronously from the locale's policy url while a localized wait label is shown.
     */
    private void showPostPolicy() {
        final PubSubStory story = PubSubStory.get(mNodeName);
        Drawable drawable = CoreHelper.getProfileImageControlRounded(PubSubStoryPostActivity.this, story.getPubSubStoryDB().getMetadata().mImage, true);

        int horizViewPadding = getResources().getDimensionPixelSize(R.dimen.medium_margin_horizontal);
        int vertViewPadding = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        int color = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(PubSubStoryPostActivity.this, R.attr.colorPrimary));

        final JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(PubSubStoryPostActivity.this);
        alertDialog.setIcon(drawable, 0, 0, ImageView.ScaleType.FIT_CENTER);
        alertDialog.setIconBackgroundColorAndOvalShape(color);
        alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
        alertDialog.setHorizViewPadding(horizViewPadding);
        alertDialog.setVerticalViewPadding(vertViewPadding);
        alertDialog.setTitle(JeeOPlusLocaleHelper.getLocalePostPolicyText(mNodeLanguage));
        alertDialog.setMessageTextStyle(R.style.JeeOPlusTextStyleStoryMessage, true);
        alertDialog.setMessageTextGravity(Gravity.LEFT);
        // Email addresses, web links, phone numbers and map addresses in the policy text become
        // tappable.
        alertDialog.setMessageTextAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
        // Accepting stores the per-node flag first, so the next post button tap posts without the
        // dialog.
        alertDialog.setPositiveButton(JeeOPlusLocaleHelper.getLocaleAcceptText(mNodeLanguage), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                JeeOPlusPreferences.setBoolean(JeeOPlusPreferences.STORY_POLICY + mNodeName, true);
                alertDialog.dismiss();
                post();
            }
        });

        alertDialog.setNegativeButton(JeeOPlusLocaleHelper.getLocaleCancelText(mNodeLanguage), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setMessageAsync(JeeOPlusLocaleHelper.getLocaleWaitLabelString(mNodeLanguage),
                PubSubStoryHelper.getStoryPostPolicyUrl(mNodeLanguage),
                8);

        alertDialog.show();
    }

    private void post() {
        // Once a transfer has started, been queued for binding, or been stored offline, further
        // taps are ignored.
        if (mIsFileTransferInitiated) {
            return;
        }

        // The post time in milliseconds doubles as the message id passed to the upload and to
        // storeContent.
        long postTime = Calendar.getInstance().getTimeInMillis();

        String postText = mMessageText.getText().toString();
        // Example: "  hello  " trims to 5 characters, at most 50, so a localized minimum-length
        // error is shown and nothing is sent.
        if (!postText.isEmpty()) {
            String trimmedText = postText.trim();
            if (trimmedText.length() <= MIN_POST_TEXT_LEN) {
                JeeOPlusHelper.showSnackbar(PubSubStoryPostActivity.this, R.id.pubsub_jeeoplusteam_layout_id, JeeOPlusLocaleHelper.getLocaleErrorPostMinTextLength(mNodeLanguage).toString());
                return;
            }
        }

        // The last known address is attached only when the user turned location on and an address
        // exists; otherwise the coordinates are zeroed and the address cleared.
        JeeOPlusAddressData addressData = JeeOPlusLocationManager.getInstance().getLastAddressData();
        if (mIsLocationSelected != null && mIsLocationSelected && addressData != null) {
            mLatitude = addressData.mLatitude;
            mLongitude = addressData.mLongitude;
            mAddress = addressData.mAddress;
        } else {
            mLatitude = 0;
            mLongitude = 0;
            mAddress = null;
        }

        // Generic by default; an animated image becomes AnimatedImage when it has effects to play
        // and AnimatedImageNoAnimation otherwise.
        mImageType = JeeOPlusStory.HeadlineData.ImageType.ImageType_Generic_VALUE;
        if (mIsAnimationFile) {
            if (mShowPlayControl) {
                mImageType = JeeOPlusStory.HeadlineData.ImageType.ImageType_AnimatedImage_VALUE;
            } else {
                mImageType = JeeOPlusStory.HeadlineData.ImageType.ImageType_AnimatedImageNoAnimation_VALUE;
            }
        }

        // Offline, the post is stored as not sent with no url, its node is registered as pending,
        // and the activity closes after a one-second delay so the snackbar can be seen; the flag
        // blocks repeat taps in the meantime.
        if (!JeeOPlusConnection.isServerConnected()) {
            mIsFileTransferInitiated = true;
            JeeOPlusHelper.showSnackbar(PubSubStoryPostActivity.this, R.id.pubsub_jeeoplusteam_layout_id, R.string.error_no_network_connection);

            PendingMessageDelegate.getInstance().addPendingStoryPostNode(mNodeName);

            PubSubStoryHelper.storeContent(JeeOPlusStory.HeadlineData.SubType.Generic_VALUE,
                    postTime,
                    postText,
                    null,
                    mIsVideo,
                    mNodeName,
                    mMediaLocalPath,
                    PubSubStoryDB.IS_NOTSENT,
                    mTextBackgroundColorId,
                    mTextSizeId,
                    getTextTypefaceId(),
                    null,
                    mLatitude,
                    mLongitude,
                    mAddress,
                    mImageType);

            JeeOPlusApplication.getInstance().removeFileTransferJeeODriveServiceListener(this);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishActivity();
                }
            }, 1000);
            return;
        }

        // Reached only while connected; with neither media nor text, nothing is sent.
        if (mMediaLocalPath == null && postText.isEmpty()) {
            return;
        }

        // A metric is logged with one code for media only, chosen by video or image, and another
        // for text, chosen by whether media is attached.
        if (postText.isEmpty()) {
            CoreHelper.logMetrics(mIsVideo ? 222 : 221, 0);
        } else {
            CoreHelper.logMetrics(mMediaLocalPath == null ? 223 : 224, 0);
        }

        mProgressDialog.setMessage(mWaitText);
        mProgressDialog.show();

        // With the service available, the activity registers for callbacks and sends at once;
        // otherwise the time and text are stashed and onServiceConnected sends them after binding.
        if (JeeOPlusApplication.getInstance().isFileTransferJeeODriveServiceAvailable()) {
            JeeOPlusApplication.getInstance().addFileTransferJeeODriveServiceListener(this);
            FileTransferHelper.sendStoryData(JeeOPlusConnection.getInstance().getBareJID(),
                    mNodeName,
                    postTime,
                    postText,
                    mMediaLocalPath,
                    mIsVideo,
                    mTextBackgroundColorId,
                    mTextSizeId,
                    getTextTypefaceId(),
                    mLatitude,
                    mLongitude,
                    mAddress,
                    mImageType);

            mIsFileTransferInitiated = true;
        } else {
            // The story is sent from onServiceConnected once the service is bound
            mSendMediaTimeOnServiceBind = postTime;
            mSendStoryTextOnServiceBind = postText;

            // A failed bind undoes the stash, closes the dialog and shows a localized post error,
            // leaving the flag clear for a retry.
            if (FileTransferHelper.bindStoryService(PubSubStoryPostActivity.this)) {
                mIsFileTransferInitiated = true;
            } else {
                mProgressDialog.dismiss();
                mSendMediaTimeOnServiceBind = 0;
                mSendStoryTextOnServiceBind = null;
                JeeOPlusHelper.showSnackbar(this, R.id.pubsub_jeeoplusteam_layout_id, JeeOPlusLocaleHelper.getLocalePostError(mNodeLanguage).toString());
            }
        }
    }

    /**
     * Reports RESULT_OK to the caller; used both for a finished upload and for a post stored for
     * later sending.
     */
    private void finishActivity() {
        mProgressDialog.dismiss();

        setResult(RESULT_OK);
        finish();
        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
    }

    private void setKeyboardVisibility(boolean visible) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            // showSoftInput targets the message field, while hiding uses its window token.
            imm.showSoftInput(mMessageText, 0);
        } else {
            imm.hideSoftInputFromWindow(mMessageText.getWindowToken(), 0);
        }
    }

    /**
     * Switches the bottom panel to the option with the given view id: the emoticon picker fragment
     * or the media layout, both set to the keyboard height.
     */
    private void showToolsLayout(int id) {
        // The option being left keeps the media tint if it holds the attached media, otherwise it
        // goes back to the unselected tint.
        if (mCurrentSelection != -2) {
            setOptionColor(mCurrentSelection, mCurrentSelection == mMediaSelection ? mMediaSelectedColor : mUnselectedColor);
        }

        mCurrentSelection = id;
        setOptionColor(mCurrentSelection, mCurrentSelection == mMediaSelection ? mMediaSelectedColor : mSelectedColor);

        View ctl = findViewById(R.id.chat_tools_framelayout_id);

        // The frame's layout params are captured once and reused, so hideToolsLayout and later
        // calls resize the same object.
        if (!mIsSelectorFragmentInitialized) {
            mIsSelectorFragmentInitialized = true;
            mChatToolsFrameLayoutParams = ctl.getLayoutParams();
        }

        mChatToolsFrameLayoutParams.height = mToolsLayoutHeight;
        ctl.setLayoutParams(mChatToolsFrameLayoutParams);

        mIsToolsLayoutVisible = true;

        final View toolsLayout = findViewById(R.id.chat_tools_framelayout_id);
        final View mediaLayout = findViewById(R.id.media_layout_id);
        if (id == R.id.chat_emotion_id) {
            mediaLayout.setVisibility(View.GONE);
            toolsLayout.setVisibility(View.VISIBLE);

            if (mSelectorFragment == null) {
                mSelectorFragment = ChatToolsSelectorFragment.newInstance();
            }

            // executePendingTransactions runs the replace at once, so the fragment's views exist
            // for the findViewById calls below.
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fmTransactions = fm.beginTransaction();

            fmTransactions.replace(R.id.chat_tools_framelayout_id, mSelectorFragment, KEY_SELECTOR_FRAGMENT_TAG);
            fmTransactions.commit();
            fm.executePendingTransactions();

            ctl = findViewById(R.id.chat_tools_layout_id);
            ctl.setLayoutParams(mChatToolsFrameLayoutParams);
            // The emoticon scroll and backspace row are shown and the service scroll hidden, so
            // the shared tools fragment acts as an emoticon keyboard only.
            ctl = findViewById(R.id.chat_tools_emoticons_scroll_id);
            ctl.setVisibility(View.VISIBLE);
            ctl = findViewById(R.id.chat_tools_backspace_layout_id);
            ctl.setVisibility(View.VISIBLE);
            ctl = findViewById(R.id.chat_tools_service_scroll_id);
            ctl.setVisibility(View.INVISIBLE);

            mSelectorFragment.setData(JeeOPlusConstants.CATEGORYID_EMOTICONS, JeeOPlusConstants.SELECTORID_EMOTICON_FIRST);
        } else {
            // Media options hide the emoticon frame, size the media layout to the keyboard height,
            // and refresh its placeholder or preview.
            toolsLayout.setVisibility(View.INVISIBLE);
            mediaLayout.setVisibility(View.VISIBLE);

            CoreHelper.setSize(mediaLayout, ViewGroup.LayoutParams.MATCH_PARENT, mToolsLayoutHeight);
            updateMediaLayout();
        }
    }

    private void hideToolsLayout() {
        final View mediaLayout = findViewById(R.id.media_layout_id);
        // The media layout stays visible only when the emoticon panel is closing with no media
        // attached.
        if ((mMediaLocalPath != null)
                || (mCurrentSelection != R.id.chat_emotion_id)) {
            mediaLayout.setVisibility(View.GONE);
        }

        // Collapsing to height 0 hides the panel without detaching the fragment, so reopening it
        // only restores the height.
        mChatToolsFrameLayoutParams.height = 0;
        final View ctl = findViewById(R.id.chat_tools_framelayout_id);
        ctl.setLayoutParams(mChatToolsFrameLayoutParams);

        mIsToolsLayoutVisible = false;
    }

    private void processEmotIconsGridItemClicked(BaseChatToolsData data) {
        String editTextData;

        // The data id is a Unicode code point: a single-char one is cast directly, a supplementary
        // one such as U+1F600 becomes a two-char surrogate pair through toChars.
        if (Character.charCount(data.getDataId()) == 1) {
            editTextData = Character.toString((char)data.getDataId());
        } else {
            editTextData = new String(Character.toChars(data.getDataId()));
        }

        int start = Math.max(mMessageText.getSelectionStart(), 0);
        int end = Math.max(mMessageText.getSelectionEnd(), 0);
        // The selected range is replaced; min/max order the bounds when the selection anchor lies
        // after its end. The caret is then placed after the inserted text, counted from the lower
        // bound.
        mMessageText.getText().replace(Math.min(start, end), Math.max(start, end),
                editTextData, 0, editTextData.length());

        mMessageText.setSelection((Math.min(start, end) + editTextData.length()));
    }

    private void setOptionColor(int ctlId, int color) {
        ImageView imageCtl = (ImageView)findViewById(ctlId);
        // MULTIPLY tinting keeps the icon's shape and transparency while recolouring it.
        imageCtl.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Refreshes the media layout from current state: placeholder tint and padding when empty, a
     * per-option placeholder icon and localized action text, the remove button only with media,
     * and the play overlay from mShowPlayControl.
     */
    private void updateMediaLayout() {
        ImageView imageCtl = (ImageView)findViewById(R.id.image_id);
        if (mMediaLocalPath == null) {
            imageCtl.setColorFilter(mEmptyImageColor, PorterDuff.Mode.MULTIPLY);
            imageCtl.setPadding(mEmptyImagePadding, mEmptyImagePadding, mEmptyImagePadding, mEmptyImagePadding);
        } else {
            imageCtl.clearColorFilter();
            imageCtl.setPadding(mImagePadding, mImagePadding, mImagePadding, mImagePadding);
        }

        TextView actionCtl = (TextView)findViewById(R.id.media_action_text_id);
        if (mCurrentSelection == R.id.chat_camera_id) {
            // The placeholder icon is set only when nothing is attached, so an existing preview is
            // not replaced when switching options.
            if (mMediaLocalPath == null) {
                imageCtl.setImageResource(R.drawable.service_camera);
            }
            actionCtl.setText(JeeOPlusLocaleHelper.getLocaleCamera(mNodeLanguage));
        } else if (mCurrentSelection == R.id.chat_gallery_image_id) {
            if (mMediaLocalPath == null) {
                imageCtl.setImageResource(R.drawable.service_photo_gallery);
            }
            actionCtl.setText(JeeOPlusLocaleHelper.getLocalePhotoGallery(mNodeLanguage));
        } else if (mCurrentSelection == R.id.chat_video_id) {
            if (mMediaLocalPath == null) {
                imageCtl.setImageResource(R.drawable.service_video);
            }
            actionCtl.setText(JeeOPlusLocaleHelper.getLocaleVideo(mNodeLanguage));
        } else if (mCurrentSelection == R.id.chat_gallery_video_id) {
            if (mMediaLocalPath == null) {
                imageCtl.setImageResource(R.drawable.service_video_gallery);
            }
            actionCtl.setText(JeeOPlusLocaleHelper.getLocaleVideoGallery(mNodeLanguage));
        }

        imageCtl = (ImageView)findViewById(R.id.media_remove_id);
        imageCtl.setVisibility(mMediaLocalPath == null ? View.INVISIBLE : View.VISIBLE);

        imageCtl = (ImageView)findViewById(R.id.image_play_id);
        imageCtl.setVisibility(!mShowPlayControl ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * With no media this behaves like tapping the action text; camera and gallery image selections
     * open the GIF or image viewer with sharing hidden, and the other selections open the video
     * viewer.
     */
    private void showMedia() {
        if (mMediaLocalPath == null) {
            selectCurrentMedia();
        } else if ((mCurrentSelection == R.id.chat_camera_id) || (mCurrentSelection == R.id.chat_gallery_image_id)) {
            Intent intent = new Intent(this, JeeOPlusHelper.isGifImage(mMediaLocalPath) ? GifImageShowActivity.class : ImageShowActivity.class);
            intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, mMediaLocalPath);
            intent.putExtra(JeeOPlusConstants.INTENT_SOURCE_ACTIVITY, PubSubStoryPostActivity.class.getSimpleName());
            intent.putExtra(JeeOPlusConstants.INTENT_HIDE_SHARE_OPTION, true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, VideoShowActivity.class);
            intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, mMediaLocalPath);
            startActivity(intent);
        }
    }

    /**
     * Builds the preview for mMediaLocalPath and marks the current option as the media source; it
     * is called after every change to the attached file.
     */
    private void updateMediaControl() {
        // The previous media option drops to the unselected tint unless it is also the current
        // option.
        if (mMediaSelection != -2) {
            setOptionColor(mMediaSelection, mCurrentSelection == mMediaSelection ? mMediaSelectedColor : mUnselectedColor);
        }

        // After this assignment the two ids are equal, so the current option takes the media tint.
        mMediaSelection = mCurrentSelection;
        setOptionColor(mMediaSelection, mCurrentSelection == mMediaSelection ? mMediaSelectedColor : mSelectedColor);

        Bitmap bitmap;
        ImageView imageView = (ImageView)findViewById(R.id.image_id);
        GifImageView gifImageView = (GifImageView)findViewById(R.id.gif_id);

        imageView.setPadding(mImagePadding, mImagePadding, mImagePadding, mImagePadding);
        gifImageView.setPadding(mImagePadding, mImagePadding, mImagePadding, mImagePadding);

        boolean isGifImage = JeeOPlusHelper.isGifImage(mMediaLocalPath);
        // GIFs play in the GIF view and are never treated as animation files, so they post as
        // generic images with no play overlay.
        if (isGifImage) {
            mIsAnimationFile = false;
            mShowPlayControl = false;
            imageView.setVisibility(View.INVISIBLE);
            gifImageView.setVisibility(View.VISIBLE);
            JeeOPlusHelper.playGif(gifImageView, imageView, mMediaLocalPath);
        } else {
            imageView.setVisibility(View.VISIBLE);
            gifImageView.setVisibility(View.GONE);
            // Images from the camera or image gallery are checked for animated data, which uses
            // its own thumbnail; plain images are scaled to the image view's measured size.
            if ((mCurrentSelection == R.id.chat_camera_id) || (mCurrentSelection == R.id.chat_gallery_image_id)) {
                mIsAnimationFile = AnimationFileHelper.hasAnimatedData(mMediaLocalPath);
                mShowPlayControl = mIsAnimationFile && AnimationFileHelper.hasAnimationEffects(mMediaLocalPath) ?  true : false;
                if (mIsAnimationFile) {
                    bitmap = AnimationFileHelper.getThumbnail(mMediaLocalPath);
                } else {
                    bitmap = CoreHelper.createScaledBitmap(mMediaLocalPath, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
                }
            } else {
                // Every other selection is a video, which gets a mini thumbnail and the play
                // overlay.
                mIsAnimationFile = false;
                mShowPlayControl = true;
                bitmap = JeeOPlusHelper.createVideoThumbnail(mMediaLocalPath, MediaStore.Video.Thumbnails.MINI_KIND);
            }

            // When no thumbnail can be made, a warning icon stands in so the attached file is
            // still shown.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(R.drawable.warning_yellow);
            }
        }

        updateMediaLayout();
    }

    private void selectCurrentMedia() {
        // The keyboard is kept hidden while the picker or recorder is open.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Camera and video need camera permission, the two galleries need storage permission; the
        // granted action returns through the matching onPermission callback, and the emoticon
        // selection starts nothing.
        switch (mCurrentSelection) {
            case R.id.chat_camera_id: {
                super.doActionWithCameraPermission(PermissionHelper.ACTION_CAMERA);
                break;
            }
            case R.id.chat_gallery_image_id: {
                super.doActionWithPermission(PermissionHelper.PERMISSION_RESULT_STORAGE, PermissionHelper.ACTION_GALLERY_IMAGE);
                break;
            }

            case R.id.chat_gallery_video_id: {
                super.doActionWithPermission(PermissionHelper.PERMISSION_RESULT_STORAGE, PermissionHelper.ACTION_GALLERY_VIDEO);
                break;
            }
            case R.id.chat_video_id: {
                super.doActionWithCameraPermission(PermissionHelper.ACTION_VIDEO);
                break;
            }
        }
    }

    private void removeCurrentMedia() {
        // Only keyboard-inserted files, which this activity created, are deleted.
        if (mIsInputData) {
            mIsInputData = false;

            JeeOPlusMediaHelper.deleteMediaFile(getContentResolver(), mMediaLocalPath);
        }

        // The media option goes back to the selected tint if it is the option shown, else to
        // unselected, before the media id is reset to -2.
        setOptionColor(mMediaSelection, mMediaSelection == mCurrentSelection ? mSelectedColor : mUnselectedColor);
        mMediaSelection = -2;

        mMediaLocalPath = null;
        mShowPlayControl = false;
        mIsAnimationFile = false;
        mIsVideo = false;

        ImageView imageview = (ImageView)findViewById(R.id.image_id);
        imageview.setImageDrawable(null);
        imageview.setVisibility(View.VISIBLE);

        GifImageView gifImageView = (GifImageView)findViewById(R.id.gif_id);
        gifImageView.setImageDrawable(null);
        gifImageView.setVisibility(View.GONE);

        updateMediaLayout();
    }

    /**
     * Prepares a temporary jpg in the output media folder and opens the in-app recorder in image
     * mode; the file path is read back in onActivityResult under CAMERA_REQUEST.
     */
    private void captureCameraImage() {
        try {
            File imagesFolder = JeeOPlusMediaHelper.getOutputMediaFolder(5);
            // Without an output folder no capture starts.
            if (imagesFolder == null) {
                return;
            }

            mCaptureImageUri = Uri.fromFile(new File(imagesFolder, JeeOPlusHelper.getTemporaryFileName("jpg")));

            final Intent intent = new Intent(PubSubStoryPostActivity.this, JeeOPlusMediaRecorderActivity.class);
            intent.putExtra(JeeOPlusConstants.INTENT_MEDIA_REQUEST, true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureImageUri.getPath());
            startActivityForResult(intent, JeeOPlusConstants.CAMERA_REQUEST);
        } catch (Exception ex) {

        }
    }

    /**
     * Same as captureCameraImage but with a temporary mp4 and the recorder in video mode, limited
     * to the default normal video duration and returning under VIDEO_REQUEST.
     */
    private void captureVideo() {
        try {
            File videosFolder = JeeOPlusMediaHelper.getOutputMediaFolder(5);
            if (videosFolder == null) {
                return;
            }

            mCaptureImageUri = Uri.fromFile(new File(videosFolder, JeeOPlusHelper.getTemporaryFileName("mp4")));

            final Intent intent = new Intent(PubSubStoryPostActivity.this, JeeOPlusMediaRecorderActivity.class);
            intent.putExtra(JeeOPlusConstants.INTENT_MEDIA_REQUEST, false);
            intent.putExtra(JeeOPlusConstants.INTENT_VIDEO_TIME_DURATION, JeeOPlusConstants.INTENT_DEFAULT_NORMAL_VIDEO_DURATION_SEC);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureImageUri.getPath());

            startActivityForResult(intent, JeeOPlusConstants.VIDEO_REQUEST);
        } catch (Exception ex) {

        }
    }

    private void showJeeODriveExceedFilesizeInfo() {
        // The '#' in the localized message is replaced with the maximum drive file size text.
        String filesizeExceededError = getString(R.string.error_forward_jeeodrive_maxfilesize_exceeded).replace("#", JeeOPlusConstants.JEEODRIVE_MAX_FILE_SIZE_STR);
        JeeOPlusHelper.showSnackbar(this, R.id.pubsub_jeeoplusteam_layout_id, filesizeExceededError);
    }

    /**
     * Black text on grey control backgrounds is used only with background index 0 in a non-dark
     * theme; every coloured background or dark theme gets white text on white-backed controls.
     */
    private void setTextCtlColor() {
        boolean showBlackText = false;
        if (mTextBackgroundColorId == 0 && !JeeOPlusPreferences.isDarkTheme()) {
            showBlackText = true;
        }

        int id = showBlackText ? R.drawable.chat_messagelayout_action_grey_background : R.drawable.chat_messagelayout_action_white_background;
        mTextBackgroundImageCtl.setBackgroundResource(id);
        mTextTypefaceImageCtl.setBackgroundResource(id);
        mTextSizeImageCtl.setBackgroundResource(id);
        mLocationCtl.setBackgroundResource(id);

        mMessageText.setTextColor(showBlackText ? Color.BLACK : Color.WHITE);
    }

    private void setTextBackgroundColor() {
        // Cycles the background index and wraps to 0: with 4 colours it goes 0, 1, 2, 3, 0; the
        // text and control colours are then recomputed for the new background.
        if (mTextBackgroundColorId < (JeeOPlusApplication.getInstance().getPostTextBackgroundColorLength() -1)) {
            ++mTextBackgroundColorId;
        } else {
            mTextBackgroundColorId = 0;
        }

        mMessageText.setBackgroundColor(JeeOPlusApplication.getInstance().getPostTextBackgroundColor(mTextBackgroundColorId));
        setTextCtlColor();
    }

    private void setTextSize() {
        // Cycles the size index the same way and applies the size in pixels.
        if (mTextSizeId < (JeeOPlusApplication.getInstance().getPostTextSizeLength() - 1)) {
            ++mTextSizeId;
        } else {
            mTextSizeId = 0;
        }

        mMessageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, JeeOPlusApplication.getInstance().getPostTextSize(mTextSizeId));
    }

    /**
     * Only English and Hindi have typeface ranges; for other locales maxLen stays 0 and nothing
     * changes.
     */
    private void setTextTypeface() {
        int maxLen = 0;

        if (mNodeLanguage.equals(JeeOPlusLocaleHelper.LOCALE_ENGLISH)) {
            // From the default id 0 the index jumps to START minus 1, so the increment below lands
            // on START; with a start of 3 and an end of 5 the sequence is 0, 3, 4, 5, 0.
            if (mTextTypefaceId == 0) {
                mTextTypefaceId = (getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_ENGLISH_START) - 1);
            }
            maxLen = getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_ENGLISH_END);
        } else if (mNodeLanguage.equals(JeeOPlusLocaleHelper.LOCALE_HINDI)) {
            if (mTextTypefaceId == 0) {
                mTextTypefaceId = (getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_HINDI_START) - 1);
            }
            maxLen = getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_HINDI_END);
        }

        if (maxLen > 0) {
            if (mTextTypefaceId < maxLen) {
                ++mTextTypefaceId;
            } else {
                mTextTypefaceId = 0;
            }

            Typeface typeface = JeeOPlusApplication.getInstance().getPostTextTypeface(mTextTypefaceId);
            // A missing typeface for the id, including the default 0, falls back to the locale
            // default.
            mMessageText.setTypeface(typeface != null ? typeface : mDefaultTypeface);
        }
    }

    private void toggleLocationCtl() {
        // The first toggle from the null state turns location on; later toggles flip it.
        if (mIsLocationSelected == null) {
            mIsLocationSelected = true;
        } else {
            mIsLocationSelected = mIsLocationSelected ? false : true;
        }

        setLocationCtl();
    }

    private void setLocationCtl() {
        // Null and false both show the location-off icon.
        int id = (mIsLocationSelected != null && mIsLocationSelected) ? R.drawable.location_white_24 : R.drawable.locationoff_white_24;
        mLocationCtl.setImageDrawable(JeeOPlusBackCompat.getVectorDrawable(getResources(), id));
    }
}
