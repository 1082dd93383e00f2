/*
 * Screen for composing a story-line post. A post holds text with a selectable background colour,
 * size and typeface, an optional single image, GIF or video, and an optional location, and goes to
 * targets chosen from a favorites entry and the user's cached groups. Tool buttons go through
 * onClick to showToolsLayout, which fills a keyboard-height panel with either an emoticon selector
 * fragment or a media preview. Media arrives through permission callbacks, onActivityResult or
 * keyboard content input, and each of these ends in updateMediaControl. Shared fields decide what
 * the preview shows and what post() stores: mMediaLocalPath, mCurrentSelection, mMediaSelection
 * and the video and animation flags. post() writes one record per selected target into either the
 * story-line store or the group message store, starts pending-message processing when connected,
 * and finishes.
 */
package quarivik.jeeoplus.pubsubstoryline;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import quarivik.jeeoplus.CurrentUserData;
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
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.ui.JeeOPlusCheckedEmotIconTextView;
import quarivik.jeeoplus.core.ui.JeeOPlusTextView;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.media.JeeOPlusMediaRecorderActivity;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.ui.gif.GifImageView;
import quarivik.jeeoplus.ui.sticker.AnimationFileHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/**
 * Composer activity. It receives clicks from its own controls, emoticon backspace and grid clicks
 * from the selector fragment, and the camera, storage and location permission outcomes from the
 * base activity, whose callbacks run the deferred capture, gallery and location actions.
 */
public class PubSubStoryLinePostActivity extends JeeOPlusPermissionActivity implements View.OnClickListener,
        ChatToolsSelectorFragment.OnEmotIconBackspaceClickedListener,
        OnServiceGridItemClickedListener,
        PermissionCameraState, PermissionStorageState, PermissionLocationState {
    /**
     * Tag under which showToolsLayout places the emoticon selector fragment into the tools frame.
     */
    private static final String KEY_SELECTOR_FRAGMENT_TAG = "selectorfragmenttag";
    /**
     * Share targets listed in the bottom sheet. Index 0 is the favorites entry that setControls
     * adds first; the share label starts from it, and selectShareUsers falls back to it when
     * nothing is chosen.
     */
    private ArrayList<ShareInfo> mShareInfoList = new ArrayList<>();
    private EmotIconEditText mMessageText;
    private ImageView mTextBackgroundImageCtl;
    private ImageView mTextTypefaceImageCtl;
    private ImageView mTextSizeImageCtl;
    private ImageView mLocationCtl;
    private TextView mShareInfoCtl;
    /**
     * True while the tools frame has keyboard height. showToolsLayout sets it and hideToolsLayout
     * clears it, and onBackPressed reads it to collapse the panel before closing.
     */
    private boolean mIsToolsLayoutVisible;
    /**
     * Id of the highlighted tool button, or -2 before any has been chosen. showToolsLayout skips
     * recolouring the previous button while the value is -2.
     */
    private int mCurrentSelection = -2;
    /**
     * Id of the tool button whose media is attached, or -2 when there is none. While that button
     * is not the current one, it keeps mMediaSelectedColor instead of the unselected colour.
     */
    private int mMediaSelection = -2;
    /**
     * Taken from the launching intent, with -2 when the extra is absent. It picks the soft input
     * mode in setControls and the panel that opens after the first layout.
     */
    private int mPostType;
    /**
     * Set once the tools frame's layout params have been captured. showToolsLayout reads them from
     * the view only on the first call and reuses the same object afterwards.
     */
    private boolean mIsSelectorFragmentInitialized;
    /**
     * Height in pixels for the tools frame and media layout, taken from the stored keyboard height
     * so that the panel fills the keyboard's place. It is 0 when no height is stored.
     */
    private int mToolsLayoutHeight;
    private int mDefaultColorFilter;
    private int mTypeFavoriteColorFilter;
    private int mSelectedColor;
    private int mUnselectedColor;
    private int mMediaSelectedColor;
    /**
     * Layout params object of the tools frame, whose height switches between mToolsLayoutHeight
     * and 0. It stays null until showToolsLayout first runs, and hideToolsLayout expects that call
     * to have happened.
     */
    private ViewGroup.LayoutParams mChatToolsFrameLayoutParams;
    /**
     * Local path of the attached media, or null. post() and onBackPressed treat a non-null value
     * as draft content.
     */
    private String mMediaLocalPath;
    /**
     * Target file for the recorder, set just before it is launched. onActivityResult reads it back
     * and clears it.
     */
    private Uri mCaptureImageUri;
    private boolean mIsVideo;
    /**
     * Set by updateMediaControl for still images holding animated data. Together with
     * mShowPlayControl it chooses the image type that post() sends.
     */
    private boolean mIsAnimationFile;
    /**
     * Shows the play overlay in the preview. It is true for videos and for animation files that
     * have effects.
     */
    private boolean mShowPlayControl;
    private int mEmptyImageColor;
    private int mImagePadding;
    private int mEmptyImagePadding;
    /**
     * True when mMediaLocalPath is a copy made from keyboard content input. removeCurrentMedia
     * deletes only such copies.
     */
    private boolean mIsInputData;
    private ChatToolsSelectorFragment mSelectorFragment;
    /**
     * Whether the post carries a location. It is re-read from the system state on resume and after
     * camera or settings returns, and the location button toggles it.
     */
    private boolean mIsLocationSelected;
    /**
     * Locale-based typeface, used whenever the selected typeface id yields no typeface.
     */
    private Typeface mDefaultTypeface;

    /**
     * Index into the application's post background colours. Index 0 counts as the default look in
     * setTextCtlColor.
     */
    private int mTextBackgroundColorId;
    /**
     * Index into the application's post text sizes, cycled by setTextSize.
     */
    private int mTextSizeId;
    /**
     * Typeface index; 0 means the default typeface. setTextTypeface cycles it per locale, and
     * getTextTypefaceId maps it for stored posts.
     */
    private int mTextTypefaceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // A saved state means the system recreated the activity. The draft is not restored and the
        // activity closes at once, but super.onCreate still runs first, as the Activity lifecycle
        // requires.
        if (savedInstanceState != null) {
            super.onCreate(null);
            finish();
        } else {
            mPostType = getIntent().getIntExtra(JeeOPlusConstants.INTENT_POST_TYPE, -2);

            // The theme is applied before super.onCreate and setContentView so that the inflated
            // views resolve the theme attributes read in setControls.
            setTheme(JeeOPlusPreferences.getMainScreenTheme());
            super.onCreate(savedInstanceState, null, getClass().getSimpleName(), 214, 215);
            setContentView(R.layout.activity_pubsubstoryline_post);

            // setControls looks up every control by id, so it must run after setContentView.
            setControls();
            JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
        }
    }

    @Override
    public void onBackPressed() {
        // When there is a draft (media or text) and the panel is open, a back press only collapses
        // the panel. hideToolsLayout always clears mIsToolsLayoutVisible, so the following return
        // is taken and the activity stays open.
        if ((mMediaLocalPath != null || !mMessageText.getEditableText().toString().isEmpty()) && mIsToolsLayoutVisible) {
            hideToolsLayout();
            if (!mIsToolsLayoutVisible) {
                return;
            }
        }

        // Reached with no draft or with the panel already collapsed. The activity closes with the
        // slide-out animation.
        finish();
        super.onBackPressed();
        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
    }

    @Override
    public void onDestroy() {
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

        // Location may have been switched in system settings while the activity was paused, so the
        // flag and its icon are refreshed.
        mIsLocationSelected = JeeOPlusHelper.isLocationEnabled(this);
        setLocationCtl();

        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // Results that arrive before setControls has run are ignored, because every handler below
        // touches views and fields set up there.
        if (mIsUIInitialized) {
            switch (requestCode) {
                case JeeOPlusConstants.CAMERA_REQUEST:
                    // Returning from the recorder also refreshes the location flag, just as
                    // onResume does.
                    mIsLocationSelected = JeeOPlusHelper.isLocationEnabled(this);
                    setLocationCtl();

                    if (resultCode == RESULT_OK) {
                        String imageFileName = null;
                        // The path comes from the Uri built in captureCameraImage. The Uri is
                        // cleared right away so that a later result cannot reuse a stale file.
                        if (mCaptureImageUri != null) {
                            imageFileName = mCaptureImageUri.getPath();
                        }

                        mCaptureImageUri = null;
                        if (imageFileName == null) {
                            JeeOPlusHelper.showSnackbar(this,
                                    R.id.pubsub_jeeoplusteam_layout_id,
                                    R.string.error_image_doesnot_exists);
                            break;
                        }

                        File sourceFile = new File(imageFileName);
                        // The new photo is passed to the media scanner before it is edited.
                        JeeOPlusMediaHelper.scanMediaForNewFiles(sourceFile);

                        // Camera photos go through ImageSendActivity first. Its result comes back
                        // as RESULT_SEND_IMAGE, which attaches the returned file.
                        Intent intent = new Intent(this, ImageSendActivity.class);
                        intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, imageFileName);
                        intent.putExtra(JeeOPlusConstants.INTENT_ISCAMERA_REQUEST, true);
                        intent.putExtra(JeeOPlusConstants.INTENT_SOURCE_ACTIVITY, PubSubStoryLinePostActivity.class.getSimpleName());
                        startActivityForResult(intent, JeeOPlusConstants.RESULT_SEND_IMAGE);
                    }
                    break;
                case JeeOPlusConstants.RESULT_LOAD_GALLERY_IMAGE:
                    if (resultCode == RESULT_OK) {
                        Uri imageUri = returnedIntent.getData();
                        // The gallery Uri is resolved to a file path. A null path, a missing file
                        // or a file over the size limit each end with a snackbar, and nothing is
                        // attached.
                        String imageFileName = JeeOPlusHelper.getRealMediaPathFromURI(getContentResolver(), imageUri);

                        if (imageFileName == null) {
                            JeeOPlusHelper.showSnackbar(this,
                                    R.id.pubsub_jeeoplusteam_layout_id,
                                    R.string.error_image_doesnot_exists);
                            break;
                        }

                        File sourceFile = new File(imageFileName);
                        if (!sourceFile.exists()) {
                            JeeOPlusHelper.showSnackbar(this,
                                    R.id.pubsub_jeeoplusteam_layout_id,
                                    R.string.error_image_doesnot_exists);
                            break;
                        }

                        if (ChatHelper.doesChatMediaExceedsJeeODriveFilesizeLimit(sourceFile)) {
                            showJeeODriveExceedFilesizeInfo();
                            break;
                        }

                        // GIFs skip ImageSendActivity and are attached as they are. Other images
                        // take the same editor step as camera photos.
                        if (JeeOPlusHelper.isGifImage(imageFileName)) {
                            mMediaLocalPath = imageFileName;
                            mIsInputData = false;
                            mIsVideo = false;
                            updateMediaControl();
                            break;
                        }

                        Intent intent = new Intent(this, ImageSendActivity.class);
                        intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, imageFileName);
                        intent.putExtra(JeeOPlusConstants.INTENT_SOURCE_ACTIVITY, PubSubStoryLinePostActivity.class.getSimpleName());
                        startActivityForResult(intent, JeeOPlusConstants.RESULT_SEND_IMAGE);
                    }
                    break;
                case JeeOPlusConstants.RESULT_SEND_IMAGE:
                    if (resultCode == RESULT_OK) {
                        // A missing or empty file name leaves the current attachment unchanged.
                        String fileName = returnedIntent.getStringExtra(JeeOPlusConstants.INTENT_TAG_FILE);
                        if (fileName != null && !fileName.isEmpty()) {
                            mMediaLocalPath = fileName;
                            mIsInputData = false;
                            mIsVideo = false;
                            updateMediaControl();
                        }
                    }
                    break;
                // Recorded video is checked for a path, existence and the size limit like a photo.
                // It has no editor step and is attached directly as video.
                case JeeOPlusConstants.VIDEO_REQUEST:
                    if (resultCode == RESULT_OK) {
                        String imageFileName = null;
                        if (mCaptureImageUri != null) {
                            imageFileName = mCaptureImageUri.getPath();
                        }

                        mCaptureImageUri = null;
                        if (imageFileName == null) {
                            JeeOPlusHelper.showSnackbar(this,
                                    R.id.pubsub_jeeoplusteam_layout_id,
                                    R.string.error_video_doesnot_exists);
                            break;
                        }

                        File sourceFile = new File(imageFileName);
                        if (!sourceFile.exists()) {
                            JeeOPlusHelper.showSnackbar(this,
                                    R.id.pubsub_jeeoplusteam_layout_id,
                                    R.string.error_video_doesnot_exists);
                            break;
                        }

                        if (ChatHelper.doesChatMediaExceedsJeeODriveFilesizeLimit(sourceFile)) {
                            showJeeODriveExceedFilesizeInfo();
                            break;
                        }

                        JeeOPlusMediaHelper.scanMediaForNewFiles(sourceFile);

                        mMediaLocalPath = imageFileName;
                        mIsInputData = false;
                        mIsVideo = true;
                        updateMediaControl();
                    }
                    break;
                // Gallery video goes through the same checks as gallery images, then is attached
                // with mIsVideo set.
                case JeeOPlusConstants.RESULT_LOAD_VIDEO_GALLERY:
                    if (resultCode == RESULT_OK) {
                        Uri imageUri = returnedIntent.getData();
                        String fileName = JeeOPlusHelper.getRealMediaPathFromURI(getContentResolver(), imageUri);
                        if (fileName == null) {
                            JeeOPlusHelper.showSnackbar(this,
                                    R.id.pubsub_jeeoplusteam_layout_id,
                                    R.string.error_video_doesnot_exists);
                            break;
                        }

                        File sourceFile = new File(fileName);
                        if (!sourceFile.exists()) {
                            JeeOPlusHelper.showSnackbar(this,
                                    R.id.pubsub_jeeoplusteam_layout_id,
                                    R.string.error_video_doesnot_exists);
                            break;
                        }

                        if (ChatHelper.doesChatMediaExceedsJeeODriveFilesizeLimit(sourceFile)) {
                            showJeeODriveExceedFilesizeInfo();
                            break;
                        }

                        mMediaLocalPath = fileName;
                        mIsInputData = false;
                        mIsVideo = true;
                        updateMediaControl();
                    }
                    break;
                // Return from the location settings dialog opened by the location button.
                case JeeOPlusConstants.RESULT_LOCATION_SETTINGS:
                    mIsLocationSelected = JeeOPlusHelper.isLocationEnabled(this);
                    setLocationCtl();
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The keyboard is hidden before posting or opening the share sheet.
            case R.id.post_id:
                setKeyboardVisibility(false);
                post();
                break;
            case R.id.share_info_id:
                setKeyboardVisibility(false);
                selectShareUsers();
                break;
            // The five tool buttons share one path. Clicking the button that is already selected
            // does nothing, so the panel and animations are not replayed.
            case R.id.chat_emotion_id:
            case R.id.chat_camera_id:
            case R.id.chat_gallery_image_id:
            case R.id.chat_video_id:
            case R.id.chat_gallery_video_id:
                setKeyboardVisibility(false);

                if (mCurrentSelection != view.getId()) {
                    showToolsLayout(view.getId());

                    AnimationHelper.startAnimation(view, this, true, AnimationHelper.FAST_DURATION, R.anim.anim_center_out, null);

                    // The view variable is reused to animate the media action label after the
                    // clicked button.
                    view = findViewById(R.id.media_action_text_id);
                    AnimationHelper.startAnimation(view, this, true, AnimationHelper.FAST_DURATION, R.anim.anim_slide_in_bottom, null);
                }
                break;
            // Tapping the preview shows the attached media, or starts choosing media when none is
            // attached.
            case R.id.gif_id:
            case R.id.image_id:
            case R.id.image_play_id:
                showMedia();
                break;
            case R.id.media_action_text_id:
                selectCurrentMedia();
                break;
            case R.id.media_remove_id:
                removeCurrentMedia();
                break;
            case R.id.location_icon_id:
                // With device location on, the permission flow ends in onPermissionLocationState,
                // which toggles the flag. Otherwise the settings dialog opens, and its return is
                // handled as RESULT_LOCATION_SETTINGS.
                if (JeeOPlusLocationManager.isLocationEnabled()) {
                    super.doActionWithPermission(PermissionHelper.PERMISSION_RESULT_LOCATION, PermissionHelper.ACTION_LOCATION);
                    break;
                }

                JeeOPlusHelper.showLocationSettingsAlertDialog(this);
                break;
            // Each style button advances its own cyclic index.
            case R.id.textstyle_background_id:
                setTextBackgroundColor();
                break;
            case R.id.textstyle_typeface_id:
                setTextTypeface();
                break;
            case R.id.textstyle_size_id:
                setTextSize();
                break;
        }
    }

    @Override
    public void OnEmotIconBackspaceClicked(View v) {
        // The selection is normalised so that start <= end and neither is negative, since
        // getSelectionStart returns -1 when there is no selection.
        int start = Math.max(Math.min(mMessageText.getSelectionStart(), mMessageText.getSelectionEnd()), 0);
        int end = Math.max(Math.max(mMessageText.getSelectionStart(), mMessageText.getSelectionEnd()), 0);

        // A collapsed caret deletes the character before it, and stepping back over a low
        // surrogate removes a whole pair. For example, with the caret at 5 after an emoji at 3..4,
        // start becomes 4, then 3, and delete(3, 5) removes both code units. A non-empty selection
        // is deleted as a whole.
        if ((start == end) && (start > 0)) {
            --start;

            if (Character.isLowSurrogate(mMessageText.getEditableText().charAt(start))) {
                --start;
            }
        }

        mMessageText.getEditableText().delete(start, end);
    }

    @Override
    public void OnChatToolsGridItemClicked(BaseChatToolsData data) {
        // Only the emoticon category is handled; clicks from any other category are ignored.
        switch (data.getCategoryId()) {
            case JeeOPlusConstants.CATEGORYID_EMOTICONS:
                processEmotIconsGridItemClicked(data);
                break;
        }
    }

    @Override
    public void onPermissionCameraState(byte actionId) {
        // Receives the action id that was passed to doActionWithCameraPermission, from
        // selectCurrentMedia or from the start-camera extra, and starts the matching recorder.
        if (actionId == PermissionHelper.ACTION_CAMERA) {
            captureCameraImage();
        } else if (actionId == PermissionHelper.ACTION_VIDEO) {
            captureVideo();
        }
    }

    @Override
    public void onPermissionStorageState(byte actionId) {
        // Opens the system gallery. The pick returns through onActivityResult as
        // RESULT_LOAD_GALLERY_IMAGE or RESULT_LOAD_VIDEO_GALLERY.
        if (actionId == PermissionHelper.ACTION_GALLERY_IMAGE) {
            JeeOPlusHelper.loadImageGallery(this);
        } else if (actionId == PermissionHelper.ACTION_GALLERY_VIDEO) {
            JeeOPlusHelper.loadVideoGallery(this);
        }
    }

    @Override
    public void onPermissionLocationState(byte actionId) {
        // The location flag changes only after this callback, so tapping the icon never turns
        // location on or off without the permission flow.
        if (actionId == PermissionHelper.ACTION_LOCATION) {
            toggleLocationCtl();
        }
    }

    private void setControls() {
        // The favorites entry uses the same string as key and name, has no image, and starts
        // selected. It must stay first in mShareInfoList.
        String favoritesId = getString(R.string.storyline_share_favorites);
        mShareInfoList.add(new ShareInfo(favoritesId, favoritesId, null, ShareInfo.TYPE_FAVORITES, true));
        for (String groupId : JeeOPlusConnection.getInstance().getGroupList()) {
            // Groups without cached user data are left out of the target list.
            JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(groupId);
            if (userData == null) {
                continue;
            }

            mShareInfoList.add(new ShareInfo(groupId, userData.mDisplayName, userData.mDisplayImage, ShareInfo.TYPE_GROUP, false));
        }

        // All colours and paddings are resolved once here, from the theme applied in onCreate.
        mTypeFavoriteColorFilter = (JeeOPlusPreferences.isDarkTheme() ? getResources().getColor(R.color.color_lightgrey) : getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorPrimary)));
        mDefaultColorFilter = getResources().getColor(R.color.color_white);
        mSelectedColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, JeeOPlusPreferences.isDarkTheme() ? R.attr.colorPrimary : R.attr.colorThemeEnd));
        mUnselectedColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorThemeStart));
        mMediaSelectedColor = getResources().getColor(R.color.storyline_post_media_selection_color);
        mEmptyImagePadding = getResources().getDimensionPixelSize(R.dimen.storyline_post_empty_image_padding);
        mImagePadding = getResources().getDimensionPixelSize(R.dimen.storyline_post_image_padding);
        mEmptyImageColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorPrimary));

        View viewCtl = findViewById(R.id.post_id);
        CoreHelper.setRoundedCornerControl(viewCtl, mEmptyImageColor, R.dimen.medium_padding_size);
        viewCtl.setOnClickListener(this);

        viewCtl = findViewById(R.id.media_action_text_id);
        CoreHelper.setRoundedCornerControl(viewCtl, mSelectedColor, R.dimen.chat_messagelayout_radius);

        mShareInfoCtl = (TextView) findViewById(R.id.share_info_id);
        mShareInfoCtl.setPaintFlags(mShareInfoCtl.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mShareInfoCtl.setText(mShareInfoList.get(0).mName);
        mShareInfoCtl.setOnClickListener(this);

        if (JeeOPlusPreferences.isDarkTheme()) {
            int color = getResources().getColor(R.color.color_lightgrey);
            mShareInfoCtl.setTextColor(color);

            ImageView imageViewCtl = (ImageView) findViewById(R.id.share_info_image_id);
            imageViewCtl.setColorFilter(color);
        }

        mToolsLayoutHeight = 0;
        // The stored keyboard height must be a decimal integer string, since Integer.parseInt
        // throws otherwise. When nothing is stored, the panel height stays 0.
        String keyboardHeightStr = JeeOPlusPreferences.getString(JeeOPlusPreferences.KEYBOARD_HEIGHT);
        if (keyboardHeightStr != null) {
            mToolsLayoutHeight = Integer.parseInt(keyboardHeightStr);
        }

        mTextBackgroundImageCtl = (ImageView) findViewById(R.id.textstyle_background_id);
        mTextBackgroundImageCtl.setOnClickListener(this);
        mTextTypefaceImageCtl = (ImageView) findViewById(R.id.textstyle_typeface_id);
        mTextTypefaceImageCtl.setOnClickListener(this);
        mTextSizeImageCtl = (ImageView) findViewById(R.id.textstyle_size_id);
        mTextSizeImageCtl.setOnClickListener(this);
        mLocationCtl = (ImageView) findViewById(R.id.location_icon_id);
        mLocationCtl.setOnClickListener(this);

        // Light and grey themes tint the style and location icons black.
        if (JeeOPlusPreferences.isLightTheme() || JeeOPlusPreferences.isGreyTheme()) {
            int colorFilter = getResources().getColor(R.color.color_black);

            mTextBackgroundImageCtl.setColorFilter(colorFilter);
            mTextTypefaceImageCtl.setColorFilter(colorFilter);
            mTextSizeImageCtl.setColorFilter(colorFilter);
            mLocationCtl.setColorFilter(colorFilter);
        }

        mIsLocationSelected = JeeOPlusHelper.isLocationEnabled(this);
        setLocationCtl();

        mMessageText = (EmotIconEditText) findViewById(R.id.chat_edit_text);
        mMessageText.setOnClickListener(this);
        mMessageText.setSingleLine(false);
        // IME_FLAG_NO_ENTER_ACTION keeps Enter inserting new lines in the multi-line field instead
        // of running an editor action.
        mMessageText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        mMessageText.setOnKeyPreImeListener(new EmotIconEditText.onKeyPreImeListener() {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
                // Back on the keyboard hides it. Returning false means the key is not consumed
                // here.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    setKeyboardVisibility(false);
                }

                return false;
            }

            @Override
            public void handleInputConnection(Uri imageUri, String mimeType) {
                // Content committed from the keyboard is copied into a local file. The mime type
                // must be non-null, because equals is called on it.
                mMediaLocalPath = JeeOPlusMediaHelper.getFileUsingFileDescriptor(getContentResolver(), imageUri, mimeType, !mimeType.equals("image/gif"), false);
                if (mMediaLocalPath != null) {
                    // The copy is marked as input data so that removing it later deletes the file.
                    mIsInputData = true;
                    mIsVideo = false;

                    // Keyboard content is treated as a gallery image. The media panel opens on
                    // that button before the preview is built.
                    mCurrentSelection = R.id.chat_gallery_image_id;
                    showToolsLayout(mCurrentSelection);
                    setKeyboardVisibility(false);
                    updateMediaControl();
                }
            }
        });
        mMessageText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch action except ACTION_UP, such as down or move, opens the emoticon
                // panel. Returning false lets the edit text still handle the touch.
                if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                    if (mCurrentSelection != R.id.chat_emotion_id) {
                        showToolsLayout(R.id.chat_emotion_id);
                    }
                }

                return false;
            }
        });

        // Message posts open with the keyboard showing. Both modes use ADJUST_NOTHING, and the
        // tools panel takes the keyboard's height instead.
        if (mPostType == JeeOPlusConstants.POST_TYPE_MESSAGE) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        viewCtl = findViewById(R.id.chat_emotion_id);
        viewCtl.setOnClickListener(this);
        viewCtl = findViewById(R.id.image_play_id);
        viewCtl.setOnClickListener(this);
        viewCtl = findViewById(R.id.chat_camera_id);
        viewCtl.setOnClickListener(this);
        viewCtl = findViewById(R.id.chat_gallery_image_id);
        viewCtl.setOnClickListener(this);
        viewCtl = findViewById(R.id.chat_video_id);
        viewCtl.setOnClickListener(this);
        viewCtl = findViewById(R.id.chat_gallery_video_id);
        viewCtl.setOnClickListener(this);
        viewCtl = findViewById(R.id.image_id);
        viewCtl.setOnClickListener(this);
        viewCtl = findViewById(R.id.gif_id);
        viewCtl.setOnClickListener(this);
        viewCtl = findViewById(R.id.media_action_text_id);
        viewCtl.setOnClickListener(this);
        viewCtl = findViewById(R.id.media_remove_id);
        viewCtl.setOnClickListener(this);

        // onActivityResult and the layout listener below check this flag before touching the
        // controls.
        mIsUIInitialized = true;

        // Show the tools layout matching the post type once the layout is ready.
        final RelativeLayout actionLayout = (RelativeLayout) findViewById(R.id.pubsub_jeeoplusteam_layout_id);
        final ViewTreeObserver vto = actionLayout.getViewTreeObserver();
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the initial panel is chosen
                // only once, after the frame has real layout params.
                if (mIsUIInitialized) {
                    ViewTreeObserver vto;
                    vto = actionLayout.getViewTreeObserver();
                    JeeOPlusBackCompat.removeOnGlobalLayoutListener(vto, this);

                    // Message posts open the emoticon panel, image posts the camera panel and
                    // video posts the video gallery panel; any other type opens nothing.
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
            }
        };
        vto.addOnGlobalLayoutListener(listener);

        // This becomes the fallback typeface for setTextTypeface.
        mDefaultTypeface = PubSubStoryLineHelper.getTypefaceByLocale(mMessageText);
        mMessageText.setTypeface(mDefaultTypeface);
        setTextCtlColor();

        // A start-camera extra launches capture right away through the camera permission flow.
        if (getIntent().getBooleanExtra(JeeOPlusConstants.INTENT_IS_START_CAMERA, false)) {
            super.doActionWithCameraPermission(PermissionHelper.ACTION_CAMERA);
        }
    }

    private void post() {
        String messageText = mMessageText.getText().toString();
        // With no media and empty text, nothing is posted and the activity stays open.
        if (mMediaLocalPath == null && messageText.isEmpty()) {
            return;
        }

        // One timestamp serves all targets. The story-line record is later found by it in
        // setMediaTransferStatus, and group messages take it as their time and date.
        long time = Calendar.getInstance().getTimeInMillis();

        // Selected names are joined with ", ". For example, favorites plus a group named Team
        // gives "<favorites label>, Team".
        String shareInfoText = "";
        for (ShareInfo shareInfo : mShareInfoList) {
            if (shareInfo.mIsSelected) {
                if (!shareInfoText.isEmpty()) {
                    shareInfoText += ", ";
                }

                shareInfoText += shareInfo.mName;
            }
        }

        // Without a selected location or a last known address, the post carries 0.0, 0.0 and a
        // null address.
        double latitude = 0.0;
        double longitude = 0.0;
        String address = null;
        JeeOPlusAddressData addressData = JeeOPlusLocationManager.getInstance().getLastAddressData();
        if (mIsLocationSelected && addressData != null) {
            latitude = addressData.mLatitude;
            longitude = addressData.mLongitude;
            address = addressData.mAddress;
        }

        // Generic unless the image has animated data; in that case the play-control flag picks
        // animated or non-animating.
        int imageType = JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_Generic_VALUE;
        if (mIsAnimationFile) {
            imageType = mShowPlayControl ? JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_AnimatedImage_VALUE : JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_AnimatedImageNoAnimation_VALUE;
        }

        for (ShareInfo shareInfo : mShareInfoList) {
            if (!shareInfo.mIsSelected) {
                continue;
            }

            // TYPE_FAVORITES has the same value 0 as TYPE_PUBLIC_NODE, so the favorites entry is
            // stored through this branch. It passes getTextTypefaceId(), which applies the locale
            // defaults.
            if (shareInfo.mType == ShareInfo.TYPE_PUBLIC_NODE) {
                PubSubStoryLineHelper.storeContent(JeeOPlusStoryLine.HeadlineData.SubType.Generic_VALUE, time, shareInfoText, messageText, mMediaLocalPath, null, mIsVideo, PubSubStoryLineDB.IS_NOTSENT, mTextBackgroundColorId, mTextSizeId, getTextTypefaceId(), null, latitude, longitude, address, imageType);

                // Update the transfer status, if the media is present.
                if (mMediaLocalPath != null) {
                    PubSubStoryLine.getInstance().getPubSubStoryLineDB().setMediaTransferStatus(time, JeeOPlusConstants.MEDIA_TRANSFER_STATUS_INPROGRESS);
                }

                PendingMessageDelegate.getInstance().setPendingStoryLine();
            } else if (shareInfo.mType == ShareInfo.TYPE_GROUP) {
                JeeOPlusMessageStore messageStore = JeeOPlusMessageStore.getInstance();
                Date date = new Date(time);
                String currentJid = CurrentUserData.getInstance().getUserName();
                JeeOPlusStoryLineMessage.HeadlineData headlineData = PubSubStoryLineHelper.getStoryLinePostMessage(time, messageText, mMediaLocalPath, mIsVideo, mTextBackgroundColorId, mTextSizeId, mTextTypefaceId, latitude, longitude, address, imageType);
                JeeOPlusMessageStore.MessageDataBase messageData = messageStore.getStoryLineMessageData(time, true, headlineData, date, JeeOPlusMessageStore.IS_NOTSENT, currentJid);
                // The message is queued for background sending, recorded as the group's chat info,
                // and the group is marked pending so that pending processing sends it.
                JeeOPlusMessageStore.getInstance().storeBackgroundSendMessage(currentJid, shareInfo.mKey, messageData, false);
                ChatHelper.storeChatInfo(shareInfo.mKey, messageData);
                PendingMessageDelegate.getInstance().addPendingUserName(shareInfo.mKey);
            }
        }

        // Sending runs on a new thread and only while the server is connected; otherwise the
        // records stay pending.
        if (JeeOPlusConnection.isServerConnected()) {
            new Thread() {
                @Override
                public void run() {
                    PendingMessageDelegate.getInstance().processPendingMessages();
                }
            }.start();
        }

        // RESULT_OK tells the caller that a post was queued.
        setResult(RESULT_OK);
        finish();
        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
    }

    private void selectShareUsers() {
        // Selection in the sheet is two-phase: rows toggle only mIsUISelected, and the action
        // button copies those flags into mIsSelected. Dismissing the sheet any other way discards
        // the changes.
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        View viewDialog = getLayoutInflater().inflate(R.layout.pubsub_storyline_post_shareinfo_view, null);

        if (JeeOPlusPreferences.isDarkTheme()) {
            viewDialog.setBackgroundColor(getResources().getColor(R.color.cardview_dark_background));
        }

        JeeOPlusTextView viewCtl = (JeeOPlusTextView) viewDialog.findViewById(R.id.share_info_title_id);
        if (JeeOPlusPreferences.isDarkTheme()) {
            viewCtl.setTextColor(getResources().getColor(R.color.color_lightgrey));
        }

        JeeOPlusTextView actionCtl = (JeeOPlusTextView) viewDialog.findViewById(R.id.share_info_action_id);
        CoreHelper.setRoundedCornerControl(actionCtl, mEmptyImageColor, R.dimen.medium_padding_size);
        if (JeeOPlusPreferences.isDarkTheme()) {
            actionCtl.setTextColor(getResources().getColor(R.color.color_lightgrey));
        }

        actionCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                String shareInfoText = "";
                boolean isFound = false;
                for (ShareInfo shareInfo : mShareInfoList) {
                    // Pending choices are committed, and the share label is rebuilt from them.
                    shareInfo.mIsSelected = shareInfo.mIsUISelected;
                    if (shareInfo.mIsSelected) {
                        isFound = true;

                        if (!shareInfoText.isEmpty()) {
                            shareInfoText += ", ";
                        }

                        shareInfoText += shareInfo.mName;
                    }
                }

                // At least one target always remains: with nothing chosen, the favorites entry at
                // index 0 is selected again.
                if (!isFound) {
                    ShareInfo shareInfo = mShareInfoList.get(0);
                    shareInfo.mIsSelected = true;
                    shareInfo.mIsUISelected = true;

                    shareInfoText = shareInfo.mName;
                }

                mShareInfoCtl.setText(shareInfoText);
            }
        });

        // Pending flags are reset from the committed ones, so toggles left over from an earlier
        // dismissed sheet do not reappear.
        for (ShareInfo shareInfo : mShareInfoList) {
            shareInfo.mIsUISelected = shareInfo.mIsSelected;
        }

        ShareInfoAdapter adapter = new ShareInfoAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView recyclerView = (RecyclerView) viewDialog.findViewById(R.id.recyclerView_shareinfo_id);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        dialog.setContentView(viewDialog);
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(4);
        dialog.show();

        // Binding shows the pending mIsUISelected flags, which start from the committed ones.
        adapter.notifyDataSetChanged();
    }

    private void setKeyboardVisibility(boolean isVisible) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isVisible) {
            // Only the message field shows or hides the keyboard, using its window token when
            // hiding.
            imm.showSoftInput(mMessageText, 0);
        } else {
            imm.hideSoftInputFromWindow(mMessageText.getWindowToken(), 0);
        }
    }

    private void showToolsLayout(int ctlId) {
        // The previous button goes back to the unselected colour, or keeps the media colour if it
        // holds the attachment.
        if (mCurrentSelection != -2) {
            setOptionColor(mCurrentSelection, (mCurrentSelection == mMediaSelection ? mMediaSelectedColor : mUnselectedColor));
        }

        mCurrentSelection = ctlId;
        // The new button takes the media colour when it holds the attachment, and the selection
        // colour otherwise.
        setOptionColor(mCurrentSelection, (mCurrentSelection == mMediaSelection ? mMediaSelectedColor : mSelectedColor));

        View frameLayout = findViewById(R.id.chat_tools_framelayout_id);

        if (!mIsSelectorFragmentInitialized) {
            mIsSelectorFragmentInitialized = true;
            // The params are captured from the view on the first call. After that, the same object
            // is changed and reapplied.
            mChatToolsFrameLayoutParams = frameLayout.getLayoutParams();
        }

        // The frame takes the stored keyboard height, so the panel fills the keyboard's place
        // under ADJUST_NOTHING.
        mChatToolsFrameLayoutParams.height = mToolsLayoutHeight;
        frameLayout.setLayoutParams(mChatToolsFrameLayoutParams);

        mIsToolsLayoutVisible = true;

        View toolsLayoutCtl = findViewById(R.id.chat_tools_framelayout_id);
        View mediaLayoutCtl = findViewById(R.id.media_layout_id);

        if (ctlId == R.id.chat_emotion_id) {
            mediaLayoutCtl.setVisibility(View.GONE);
            toolsLayoutCtl.setVisibility(View.VISIBLE);

            // If this is the first time, create the selector fragment.
            if (mSelectorFragment == null) {
                // The fragment is created once and reused on every return to the emoticon panel.
                mSelectorFragment = ChatToolsSelectorFragment.newInstance();
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fmTransactions = fm.beginTransaction();
            fmTransactions.replace(R.id.chat_tools_framelayout_id, mSelectorFragment, KEY_SELECTOR_FRAGMENT_TAG);
            fmTransactions.commit();
            // executePendingTransactions runs the commit immediately, so the fragment's views
            // exist for the lookups below and for setData.
            fm.executePendingTransactions();

            View viewCtl = findViewById(R.id.chat_tools_layout_id);
            viewCtl.setLayoutParams(mChatToolsFrameLayoutParams);
            findViewById(R.id.chat_tools_emoticons_scroll_id).setVisibility(View.VISIBLE);
            findViewById(R.id.chat_tools_backspace_layout_id).setVisibility(View.VISIBLE);
            // Only the emoticon strip and backspace are shown; the service grid stays hidden.
            findViewById(R.id.chat_tools_service_scroll_id).setVisibility(View.INVISIBLE);

            mSelectorFragment.setData(JeeOPlusConstants.CATEGORYID_EMOTICONS, JeeOPlusConstants.SELECTORID_EMOTICON_FIRST);
        } else {
            // The tools frame turns INVISIBLE instead of GONE, so it keeps its height, and the
            // media layout is sized to the same height.
            toolsLayoutCtl.setVisibility(View.INVISIBLE);
            mediaLayoutCtl.setVisibility(View.VISIBLE);
            CoreHelper.setSize(mediaLayoutCtl, ViewGroup.LayoutParams.MATCH_PARENT, mToolsLayoutHeight);

            updateMediaLayout();
        }
    }

    private void hideToolsLayout() {
        View mediaLayoutCtl = findViewById(R.id.media_layout_id);
        // The media layout is hidden unless the emoticon panel is current with no media attached;
        // in that case showToolsLayout already set it GONE.
        if (mMediaLocalPath != null || mCurrentSelection != R.id.chat_emotion_id) {
            mediaLayoutCtl.setVisibility(View.GONE);
        }

        // A height of 0 collapses the frame. This depends on showToolsLayout having captured
        // mChatToolsFrameLayoutParams.
        mChatToolsFrameLayoutParams.height = 0;
        View frameLayout = findViewById(R.id.chat_tools_framelayout_id);
        frameLayout.setLayoutParams(mChatToolsFrameLayoutParams);

        mIsToolsLayoutVisible = false;
    }

    private void processEmotIconsGridItemClicked(BaseChatToolsData data) {
        String s;
        // The data id is a Unicode code point. A BMP code point becomes one char, and a
        // supplementary one becomes a surrogate pair.
        if (Character.charCount(data.getDataId()) == 1) {
            s = Character.toString((char) data.getDataId());
        } else {
            s = new String(Character.toChars(data.getDataId()));
        }

        // Selection ends of -1 are clamped to 0 before use.
        int start = Math.max(mMessageText.getSelectionStart(), 0);
        int end = Math.max(mMessageText.getSelectionEnd(), 0);

        // The inserted text replaces the selection, and the caret goes after it. For example, with
        // selection ends 7 and 3 and a two-char emoji, range 3..7 is replaced and the caret lands
        // at 5.
        mMessageText.getText().replace(Math.min(start, end), Math.max(start, end), s, 0, s.length());
        mMessageText.setSelection(Math.min(start, end) + s.length());
    }

    private void setOptionColor(int ctlId, int color) {
        ImageView imageCtl = (ImageView) findViewById(ctlId);
        // MULTIPLY tints the icon. ctlId must name an ImageView in this layout.
        imageCtl.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    private void updateMediaLayout() {
        ImageView imageCtl = (ImageView) findViewById(R.id.image_id);

        // An empty preview shows a tinted placeholder with the larger empty padding, and a real
        // attachment shows untinted with the image padding.
        if (mMediaLocalPath == null) {
            imageCtl.setColorFilter(mEmptyImageColor, PorterDuff.Mode.MULTIPLY);
            imageCtl.setPadding(mEmptyImagePadding, mEmptyImagePadding, mEmptyImagePadding, mEmptyImagePadding);
        } else {
            imageCtl.clearColorFilter();
            imageCtl.setPadding(mImagePadding, mImagePadding, mImagePadding, mImagePadding);
        }

        TextView actionCtl = (TextView) findViewById(R.id.media_action_text_id);
        // The label follows the current media button. The placeholder icon is set only when there
        // is no media, so an attached preview is not overwritten; the emoticon selection changes
        // neither.
        if (mCurrentSelection == R.id.chat_camera_id) {
            if (mMediaLocalPath == null) {
                imageCtl.setImageResource(R.drawable.service_camera);
            }

            actionCtl.setText(R.string.storyline_post_media_camera);
        } else if (mCurrentSelection == R.id.chat_gallery_image_id) {
            if (mMediaLocalPath == null) {
                imageCtl.setImageResource(R.drawable.service_photo_gallery);
            }

            actionCtl.setText(R.string.storyline_post_media_gallery_image);
        } else if (mCurrentSelection == R.id.chat_video_id) {
            if (mMediaLocalPath == null) {
                imageCtl.setImageResource(R.drawable.service_video);
            }

            actionCtl.setText(R.string.storyline_post_media_video);
        } else if (mCurrentSelection == R.id.chat_gallery_video_id) {
            if (mMediaLocalPath == null) {
                imageCtl.setImageResource(R.drawable.service_video_gallery);
            }

            actionCtl.setText(R.string.storyline_post_media_gallery_video);
        }

        ImageView removeImageCtl = (ImageView) findViewById(R.id.media_remove_id);
        // The remove button shows only while media is attached.
        removeImageCtl.setVisibility(mMediaLocalPath == null ? View.INVISIBLE : View.VISIBLE);

        imageCtl = (ImageView) findViewById(R.id.image_play_id);
        imageCtl.setVisibility(mShowPlayControl ? View.VISIBLE : View.INVISIBLE);
    }

    private void showMedia() {
        if (mMediaLocalPath == null) {
            selectCurrentMedia();
        } else if (mCurrentSelection == R.id.chat_camera_id || mCurrentSelection == R.id.chat_gallery_image_id) {
            Intent intent = new Intent(this, (JeeOPlusHelper.isGifImage(mMediaLocalPath) ? GifImageShowActivity.class : ImageShowActivity.class));
            intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, mMediaLocalPath);
            intent.putExtra(JeeOPlusConstants.INTENT_SOURCE_ACTIVITY, PubSubStoryLinePostActivity.class.getSimpleName());
            intent.putExtra(JeeOPlusConstants.INTENT_HIDE_SHARE_OPTION, true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, VideoShowActivity.class);
            intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, mMediaLocalPath);
            startActivity(intent);
        }
    }

    private void updateMediaControl() {
        // The previous media button is recoloured. It keeps the media colour only when it is also
        // the current selection, which the next line repaints anyway.
        if (mMediaSelection != -2) {
            setOptionColor(mMediaSelection, (mCurrentSelection == mMediaSelection ? mMediaSelectedColor : mUnselectedColor));
        }

        // The attachment now belongs to the current button. Both ids are then equal, so the next
        // line always applies mMediaSelectedColor.
        mMediaSelection = mCurrentSelection;
        setOptionColor(mMediaSelection, (mCurrentSelection == mMediaSelection ? mMediaSelectedColor : mSelectedColor));

        Bitmap mediaImage;
        ImageView imageCtl = (ImageView) findViewById(R.id.image_id);
        GifImageView gifImageView = (GifImageView) findViewById(R.id.gif_id);
        imageCtl.setPadding(mImagePadding, mImagePadding, mImagePadding, mImagePadding);
        gifImageView.setPadding(mImagePadding, mImagePadding, mImagePadding, mImagePadding);

        // GIFs play in the GIF view with no play overlay and are not treated as animation files.
        boolean isGifImage = JeeOPlusHelper.isGifImage(mMediaLocalPath);
        if (isGifImage) {
            mIsAnimationFile = false;
            mShowPlayControl = false;
            imageCtl.setVisibility(View.INVISIBLE);
            gifImageView.setVisibility(View.VISIBLE);
            JeeOPlusHelper.playGif(gifImageView, imageCtl, mMediaLocalPath);
        } else {
            imageCtl.setVisibility(View.VISIBLE);
            gifImageView.setVisibility(View.GONE);
            if (mCurrentSelection == R.id.chat_camera_id || mCurrentSelection == R.id.chat_gallery_image_id) {
                // Camera and gallery images are checked for animated data. Animated ones show
                // their own thumbnail, and others are scaled to the image view's current measured
                // size.
                mIsAnimationFile = AnimationFileHelper.hasAnimatedData(mMediaLocalPath);
                mShowPlayControl = mIsAnimationFile && AnimationFileHelper.hasAnimationEffects(mMediaLocalPath);
                if (mIsAnimationFile) {
                    mediaImage = AnimationFileHelper.getThumbnail(mMediaLocalPath);
                } else {
                    mediaImage = CoreHelper.createScaledBitmap(mMediaLocalPath, imageCtl.getMeasuredWidth(), imageCtl.getMeasuredHeight());
                }
            } else {
                mIsAnimationFile = false;
                // Any other selection is treated as video: the play overlay is shown and a mini
                // video thumbnail is used.
                mShowPlayControl = true;
                mediaImage = JeeOPlusHelper.createVideoThumbnail(mMediaLocalPath, MediaStore.Video.Thumbnails.MINI_KIND);
            }

            // A warning icon replaces a thumbnail that could not be built.
            if (mediaImage != null) {
                imageCtl.setImageBitmap(mediaImage);
            } else {
                imageCtl.setImageResource(R.drawable.warning_yellow);
            }
        }

        updateMediaLayout();
    }

    private void selectCurrentMedia() {
        // The keyboard is kept hidden while the camera or gallery is in front.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Each media button starts its action behind the matching permission check; the emoticon
        // selection starts nothing.
        switch (mCurrentSelection) {
            case R.id.chat_camera_id:
                super.doActionWithCameraPermission(PermissionHelper.ACTION_CAMERA);
                break;
            case R.id.chat_video_id:
                super.doActionWithCameraPermission(PermissionHelper.ACTION_VIDEO);
                break;
            case R.id.chat_gallery_image_id:
                super.doActionWithPermission(PermissionHelper.PERMISSION_RESULT_STORAGE, PermissionHelper.ACTION_GALLERY_IMAGE);
                break;
            case R.id.chat_gallery_video_id:
                super.doActionWithPermission(PermissionHelper.PERMISSION_RESULT_STORAGE, PermissionHelper.ACTION_GALLERY_VIDEO);
                break;
        }
    }

    private void removeCurrentMedia() {
        // Only copies made from keyboard input are deleted. Camera and gallery files stay on disk.
        if (mIsInputData) {
            mIsInputData = false;
            JeeOPlusMediaHelper.deleteMediaFile(getContentResolver(), mMediaLocalPath);
        }

        // The media button goes back to the selection colour if it is still current, and to the
        // unselected colour otherwise.
        setOptionColor(mMediaSelection, (mMediaSelection == mCurrentSelection ? mSelectedColor : mUnselectedColor));
        mMediaSelection = -2;

        mMediaLocalPath = null;
        mShowPlayControl = false;
        mIsAnimationFile = false;
        mIsVideo = false;

        ImageView imageCtl = (ImageView) findViewById(R.id.image_id);
        // Both preview views are cleared, and the plain image view is restored as the visible one.
        imageCtl.setImageDrawable(null);
        imageCtl.setVisibility(View.VISIBLE);

        GifImageView gifImageView = (GifImageView) findViewById(R.id.gif_id);
        gifImageView.setImageDrawable(null);
        gifImageView.setVisibility(View.GONE);

        updateMediaLayout();
    }

    private void captureCameraImage() {
        try {
            File path = JeeOPlusMediaHelper.getOutputMediaFolder(4);
            // When no output folder is available, nothing is launched and mCaptureImageUri keeps
            // its previous value.
            if (path != null) {
                mCaptureImageUri = Uri.fromFile(new File(path, JeeOPlusHelper.getTemporaryFileName("jpg")));

                Intent intent = new Intent(this, JeeOPlusMediaRecorderActivity.class);
                intent.putExtra(JeeOPlusConstants.INTENT_MEDIA_REQUEST, true);
                // The recorder gets the target as a path string under EXTRA_OUTPUT.
                // onActivityResult reads the same path back from mCaptureImageUri.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureImageUri.getPath());
                startActivityForResult(intent, JeeOPlusConstants.CAMERA_REQUEST);
            }
        } catch (Exception e) {
        }
    }

    private void captureVideo() {
        try {
            File path = JeeOPlusMediaHelper.getOutputMediaFolder(2);
            if (path != null) {
                mCaptureImageUri = Uri.fromFile(new File(path, JeeOPlusHelper.getTemporaryFileName("mp4")));

                Intent intent = new Intent(this, JeeOPlusMediaRecorderActivity.class);
                intent.putExtra(JeeOPlusConstants.INTENT_MEDIA_REQUEST, false);
                // Video capture passes the default normal duration limit.
                intent.putExtra(JeeOPlusConstants.INTENT_VIDEO_TIME_DURATION, JeeOPlusConstants.INTENT_DEFAULT_NORMAL_VIDEO_DURATION_SEC);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureImageUri.getPath());
                startActivityForResult(intent, JeeOPlusConstants.VIDEO_REQUEST);
            }
        } catch (Exception e) {
        }
    }

    public void showJeeODriveExceedFilesizeInfo() {
        // The "#" placeholder in the message is replaced by the maximum file size text.
        String filesizeExceededError = getString(R.string.error_forward_jeeodrive_maxfilesize_exceeded).replace("#", JeeOPlusConstants.JEEODRIVE_MAX_FILE_SIZE_STR);
        JeeOPlusHelper.showSnackbar(this, R.id.pubsub_jeeoplusteam_layout_id, filesizeExceededError);
    }

    private void setTextCtlColor() {
        // The default look means background index 0 on a non-dark theme: grey icon backgrounds
        // with black text. Any other case uses white backgrounds with white text.
        boolean isDefault = mTextBackgroundColorId == 0 && !JeeOPlusPreferences.isDarkTheme();

        int backgroundDrawable;
        if (isDefault) {
            backgroundDrawable = R.drawable.chat_messagelayout_action_grey_background;
        } else {
            backgroundDrawable = R.drawable.chat_messagelayout_action_white_background;
        }

        mTextBackgroundImageCtl.setBackgroundResource(backgroundDrawable);
        mTextTypefaceImageCtl.setBackgroundResource(backgroundDrawable);
        mTextSizeImageCtl.setBackgroundResource(backgroundDrawable);
        mLocationCtl.setBackgroundResource(backgroundDrawable);

        mMessageText.setTextColor(isDefault ? Color.BLACK : Color.WHITE);
    }

    private void setTextBackgroundColor() {
        // The index advances and wraps to 0 after the last colour. With 4 colours, it goes 0, 1,
        // 2, 3, then 0.
        if (mTextBackgroundColorId < (JeeOPlusApplication.getInstance().getPostTextBackgroundColorLength() - 1)) {
            ++mTextBackgroundColorId;
        } else {
            mTextBackgroundColorId = 0;
        }

        mMessageText.setBackgroundColor(JeeOPlusApplication.getInstance().getPostTextBackgroundColor(mTextBackgroundColorId));
        setTextCtlColor();
    }

    private void setTextSize() {
        // The same wraparound applies to sizes, compared against the count minus 1.0F. With 3
        // sizes, it goes 0, 1, 2, then 0.
        if (mTextSizeId < (JeeOPlusApplication.getInstance().getPostTextSizeLength() - 1.0F)) {
            ++mTextSizeId;
        } else {
            mTextSizeId = 0;
        }

        mMessageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, JeeOPlusApplication.getInstance().getPostTextSize(mTextSizeId));
    }

    private void setTextTypeface() {
        int end = 0;
        // Only English and Hindi cycle typefaces. From 0 the index jumps to START - 1 and is then
        // incremented to START. It runs up to END inclusive and then wraps to 0. For example, with
        // START 5 and END 7, the steps are 0, 5, 6, 7, 0.
        if (JeeOPlusLocaleHelper.isLocaleEnglish()) {
            if (mTextTypefaceId == 0) {
                mTextTypefaceId = getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_ENGLISH_START) - 1;
            }
            end = getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_ENGLISH_END);
        } else if (JeeOPlusLocaleHelper.isLocaleHindi()) {
            if (mTextTypefaceId == 0) {
                mTextTypefaceId = getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_HINDI_START) - 1;
            }
            end = getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_HINDI_END);
        }

        // In any other locale, end stays 0 and the typeface is left unchanged.
        if (end > 0) {
            if (mTextTypefaceId < end) {
                ++mTextTypefaceId;
            } else {
                mTextTypefaceId = 0;
            }

            Typeface value = JeeOPlusApplication.getInstance().getPostTextTypeface(mTextTypefaceId);
            // An index with no typeface, including 0, falls back to the locale default.
            mMessageText.setTypeface((value == null ? mDefaultTypeface : value));
        }
    }

    private int getTextTypefaceId() {
        // English returns the index as it is, and Hindi maps 0 to its default resource. Each other
        // listed locale always returns its fixed default, and an unlisted locale returns 0.
        if (JeeOPlusLocaleHelper.isLocaleEnglish()) {
            return mTextTypefaceId;
        } else if (JeeOPlusLocaleHelper.isLocaleHindi()) {
            return (mTextTypefaceId != 0 ? mTextTypefaceId : getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_HINDI));
        } else if (JeeOPlusLocaleHelper.isLocaleBengali()) {
            return getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_BENGALI);
        } else if (JeeOPlusLocaleHelper.isLocaleGujarati()) {
            return getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_GUJARATI);
        } else if (JeeOPlusLocaleHelper.isLocaleKannada()) {
            return getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_KANNADA);
        } else if (JeeOPlusLocaleHelper.isLocaleMalayalam()) {
            return getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_MALAYALAM);
        } else if (JeeOPlusLocaleHelper.isLocaleMarathi()) {
            return getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_MARATHI);
        } else if (JeeOPlusLocaleHelper.isLocalePunjabi()) {
            return getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_PUNJABI);
        } else if (JeeOPlusLocaleHelper.isLocaleTamil()) {
            return getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_TAMIL);
        } else if (JeeOPlusLocaleHelper.isLocaleTelugu()) {
            return getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_TELUGU);
        }

        return 0;
    }

    private void toggleLocationCtl() {
        // The flag is inverted and the icon updated to match.
        mIsLocationSelected = !mIsLocationSelected;
        setLocationCtl();
    }

    private void setLocationCtl() {
        // The icon shows the location-on or location-off vector according to mIsLocationSelected.
        mLocationCtl.setImageDrawable(JeeOPlusBackCompat.getVectorDrawable(getResources(), (mIsLocationSelected ? R.drawable.location_white_24 : R.drawable.locationoff_white_24)));
    }

    /**
     * Binds mShareInfoList into the share sheet. Row clicks toggle only the pending mIsUISelected
     * flag.
     */
    private class ShareInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, RecyclerView.RecyclerListener {
        private final int mImageSize;

        public ShareInfoAdapter() {
            final Resources resources = PubSubStoryLinePostActivity.this.getResources();

            mImageSize = resources.getDimensionPixelSize(R.dimen.profile_image_size_small);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the row's layout params come from the RecyclerView's
            // layout manager.
            View itemLayoutView = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_image_checkedtext, null);

            return new ShareInfoViewHolder(itemLayoutView, this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ShareInfo shareInfo = mShareInfoList.get(position);

            ShareInfoViewHolder viewHolder = (ShareInfoViewHolder) holder;
            viewHolder.mNameCtl.setText(shareInfo.mName);

            // The image is resized on every bind, because recycled rows may come from any entry
            // type.
            CoreHelper.setSize(viewHolder.mImageCtl, mImageSize, mImageSize);
            // A cached bitmap wins. Otherwise the favorites entry gets a tinted icon with small
            // padding, and groups and other types get a placeholder on a key-based background with
            // no padding.
            if (shareInfo.mImage != null) {
                viewHolder.mImageCtl.setImageBitmap(shareInfo.mImage);
            } else if (shareInfo.mType == ShareInfo.TYPE_FAVORITES) {
                viewHolder.mImageCtl.setImageResource(R.drawable.friends_circle_white_36);
                viewHolder.mImageCtl.setColorFilter(mTypeFavoriteColorFilter);

                int padding = getResources().getDimensionPixelSize(R.dimen.small_padding_size);
                viewHolder.mImageCtl.setPadding(padding, padding, padding, padding);
            } else if (shareInfo.mType == ShareInfo.TYPE_GROUP) {
                CoreHelper.setProfileImageControlBackground(shareInfo.mKey, viewHolder.mImageCtl);
                viewHolder.mImageCtl.setImageResource(R.drawable.emptygroupprofileimage_36_white);
                viewHolder.mImageCtl.setColorFilter(mDefaultColorFilter);
                viewHolder.mImageCtl.setPadding(0, 0, 0, 0);
            } else {
                CoreHelper.setProfileImageControlBackground(shareInfo.mKey, viewHolder.mImageCtl);
                viewHolder.mImageCtl.setImageResource(R.drawable.emptyprofileimage_36_white);
                viewHolder.mImageCtl.setColorFilter(mDefaultColorFilter);
                viewHolder.mImageCtl.setPadding(0, 0, 0, 0);
            }

            // The check mark reflects the pending choice, not the committed one.
            JeeOPlusHelper.setCheckedImageDrawable(PubSubStoryLinePostActivity.this, viewHolder.mSelectedCtl, shareInfo.mIsUISelected);
        }

        @Override
        public int getItemCount() {
            return mShareInfoList.size();
        }

        @Override
        public void onClick(View view) {
            // With only the favorites entry in the list, rows cannot be toggled, so that single
            // target stays chosen.
            if (mShareInfoList.size() < 2) {
                return;
            }

            ShareInfoViewHolder viewHolder = (ShareInfoViewHolder) view.getTag();
            // A row that is being removed or rebound has no position and is ignored.
            if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            ShareInfo shareInfo = mShareInfoList.get(viewHolder.getAdapterPosition());

            // The pending flag is flipped and only this row's check mark is redrawn.
            shareInfo.mIsUISelected = !shareInfo.mIsUISelected;
            JeeOPlusHelper.setCheckedImageDrawable(PubSubStoryLinePostActivity.this, viewHolder.mSelectedCtl, shareInfo.mIsUISelected);
        }
    }

    /**
     * Holds the views of one share row. Every view is tagged with the holder, so the adapter's
     * onClick can find it through getTag.
     */
    private class ShareInfoViewHolder extends RecyclerView.ViewHolder {
        public View mLayoutCtl;
        public ImageView mImageCtl;
        public JeeOPlusCheckedEmotIconTextView mNameCtl;
        public ImageView mSelectedCtl;

        public ShareInfoViewHolder(View itemLayoutView, View.OnClickListener clickListener) {
            super(itemLayoutView);

            mLayoutCtl = itemLayoutView.findViewById(R.id.layout_id);
            // Only the row layout receives the click listener. The other views are made
            // non-clickable, so taps on them reach the layout.
            setProperties(mLayoutCtl, this, clickListener, true);

            mImageCtl = (ImageView) itemLayoutView.findViewById(R.id.listimage_id);
            setProperties(mImageCtl, this, clickListener, false);

            mNameCtl = (JeeOPlusCheckedEmotIconTextView) itemLayoutView.findViewById(android.R.id.text1);
            setProperties(mNameCtl, this, clickListener, false);

            mSelectedCtl = (ImageView) itemLayoutView.findViewById(R.id.item_selected_id);
            setProperties(mSelectedCtl, this, clickListener, false);
        }

        /**
         * Either attaches the listener or turns off clicking, then tags the view with its holder.
         */
        private void setProperties(View viewCtl, RecyclerView.ViewHolder viewHolder, View.OnClickListener clickListener, boolean enableListener) {
            if (enableListener) {
                viewCtl.setOnClickListener(clickListener);
            } else {
                viewCtl.setClickable(false);
            }

            viewCtl.setTag(viewHolder);
        }
    }

    /**
     * One share target: the favorites entry or a group, with committed and pending selection
     * flags.
     */
    private class ShareInfo {
        public static final byte TYPE_PUBLIC_NODE = 0;
        public static final byte TYPE_GROUP = 1;
        /**
         * Same value as TYPE_PUBLIC_NODE, so checks for either type match the favorites entry.
         */
        public static final byte TYPE_FAVORITES = 0;

        /**
         * Group id for group entries, and the favorites label for the favorites entry. It also
         * keys the profile background colour and the group messages.
         */
        public String mKey;
        public String mName;
        public Bitmap mImage;
        public byte mType;
        /**
         * mIsSelected is the committed choice that post() reads.
         */
        public boolean mIsSelected;
        /**
         * Pending choice shown in the share sheet. It is copied into mIsSelected only when the
         * sheet's action button is pressed.
         */
        public boolean mIsUISelected;

        public ShareInfo(String key, String name, Bitmap image, byte type, boolean isSelected) {
            this.mKey = key;
            this.mName = name;
            this.mImage = image;
            this.mType = type;
            // Both flags start out equal, so a new entry shows its initial state in the sheet.
            mIsSelected = isSelected;
            mIsUISelected = isSelected;
        }
    }
}
