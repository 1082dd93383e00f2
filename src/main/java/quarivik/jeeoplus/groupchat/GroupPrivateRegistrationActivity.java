/*
 * Activity that collects a group display name, optional profile image or video and a member list,
 * then creates a multi-user chat group and opens a chat on it. Clicks lead to one of four paths:
 * the camera or video flow behind a permission check, the member picker whose result comes back in
 * onActivityResult, an emoticon panel for the name field, or submission. The profile media
 * callbacks write local paths and URLs into mGroupForm. On submission, a worker thread reads that
 * form: it uploads the media, creates the chat, sets its subject, adds members, stores a local
 * record and sends a welcome message. mMessageText is set only while the emoticon panel is open,
 * so the emoticon callbacks depend on showToolsLayout having run first.
 */
package quarivik.jeeoplus.groupchat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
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

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.chat.ChatActivity;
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
import quarivik.jeeoplus.core.ui.EmotIconEditText;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.datastore.JeeOPlusDB;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.filetransfer.FileTransferJeeODrive;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.media.JeeOPlusProfileMedia;
import quarivik.jeeoplus.media.JeeOPlusProfileMediaContainer;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Acts as its own click, touch, emoticon-panel, profile-media and camera-permission handler, so
 * each callback below works on this activity's shared fields.
 */
public class GroupPrivateRegistrationActivity extends JeeOPlusPermissionActivity implements JeeOPlusProfileMedia, View.OnClickListener, View.OnTouchListener, ChatToolsSelectorFragment.OnEmotIconBackspaceClickedListener, OnServiceGridItemClickedListener, PermissionCameraState {

  /**
   * Group under construction; its username is set only in doCreateGroupThreadRun, so
   * getCurrentUserName returns the generated group address only after that step.
   */
  private UserDataForm mGroupForm;
  /**
   * Replaced in full by each member-picker result and can become null if the result lacks the
   * extra, which is why the creation code checks for null.
   */
  private ArrayList<String> mSelectedMembers = new ArrayList<>();
  private EmotIconEditText mGroupDisplayNameCtl;

  private RelativeLayout mToolsLayout;
  private ViewGroup.LayoutParams mChatToolsFrameLayoutParams;
  private View mEmotIconsSelectorScrollView, mBackspaceLayout, mServicesSelectorScrollView;
  /**
   * mIsDestroyed is set on back and in onDestroy and is read by the creation thread so it does not
   * touch the UI of a closed screen.
   */
  private boolean mIsToolsLayoutVisible, mIsSelectorFragmentInitialized, mIsDestroyed;
  /**
   * Panel height in pixels, taken from the saved keyboard height; stays 0 when no height was
   * saved.
   */
  private int mToolsLayoutHeight;
  private ProgressDialog mProgressDialog;
  private EmotIconEditText mMessageText;
  private ChatToolsSelectorFragment mSelectorFragment;
  private static final String KEY_SELECTOR_FRAGMENT_TAG = "selectorfragmenttag";

  private JeeOPlusProfileMediaContainer mJeeOPlusProfileMediaContainer;
  /**
   * Both file names are only held here for the profile media helper, which reads and writes them
   * through the getters and setters below.
   */
  private String mCroppedProfileMediaImageFileName;
  private String mTemporaryProfileMediaImageFileName;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    CoreApplication.trackBreadcrumb(getClass().getSimpleName());
    CoreHelper.logMetrics(150, 0);
    // A recreated instance is not rebuilt: it passes null to the superclass so no saved state is
    // restored, then closes at once.
    if (savedInstanceState != null) {
      super.onCreate(null);
      finish();
    } else {
      // The theme must be set before super.onCreate and setContentView to take effect.
      setTheme(JeeOPlusPreferences.getMainScreenTheme());
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_group_private_registration);

      // The form must exist before setControls, which reads its image and video paths.
      mGroupForm = new UserDataForm();
      mGroupForm.createEmptyData();

      setControls();
      JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
    }
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open emoticon panel, and only a second press leaves the screen.
    if (mIsToolsLayoutVisible) {
      hideToolsLayout();
    } else {
      mIsDestroyed = true;
      super.onBackPressed();
      finish();
      JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
    }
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
  public void onDestroy() {
    mIsDestroyed = true;
    super.onDestroy();
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Cancelled results are ignored; any request other than member selection is passed to the
    // profile media helper.
    if (resultCode == RESULT_OK) {
      if (requestCode == JeeOPlusConstants.GROUP_MEMBERS_REQUEST) {
        mSelectedMembers = data.getStringArrayListExtra(JeeOPlusConstants.INTENT_SELECTED_MEMBERS);
      } else {
        JeeOPlusMediaHelper.handleProfileMediaActivity(this, getContentResolver(), requestCode, resultCode, data);
      }
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Returns false so the touched control still gets its click after the panel is hidden.
    if (mIsToolsLayoutVisible)
      hideToolsLayout();

    return false;
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.displayname_emotion_id:
        showToolsLayout(mGroupDisplayNameCtl);
        break;
      case R.id.groupphoto_icon_id:
        // The camera or video picker starts only once permission is granted, through
        // onPermissionCameraState.
        doActionWithCameraPermission(PermissionHelper.ACTION_CAMERA);
        CoreHelper.logMetrics(100, 0);
        break;
      case R.id.groupvideo_icon_id:
        doActionWithCameraPermission(PermissionHelper.ACTION_VIDEO);
        CoreHelper.logMetrics(101, 0);
        break;
      case R.id.invite_to_group_image_id:
      case R.id.invite_to_group_text_id:
      // The image and text are made non-clickable in setControls, so in practice taps on them
      // reach this case through the layout.
      case R.id.invite_to_group_layout_id: {
        Intent intent = new Intent(this, GroupPrivateMembersAdminActivity.class);
        intent.putStringArrayListExtra(JeeOPlusConstants.INTENT_SELECTED_MEMBERS, mSelectedMembers);
        intent.putExtra(JeeOPlusConstants.INTENT_MAX_MEMBERS_COUNT, JeeOPlusConstants.MAX_GROUP_MEMBERS_COUNT);
        startActivityForResult(intent, JeeOPlusConstants.GROUP_MEMBERS_REQUEST);
        break;
      }
      case R.id.ok_button_id:
        onGroupRegistrationOkClick(view);
        break;
    }
  }

  @Override
  public void OnEmotIconBackspaceClicked(View v) {
    // Selection ends are ordered and clamped, since either can be -1 when there is no selection.
    // With a collapsed cursor one char is removed, or two if it is the low half of a surrogate
    // pair. Example: an emoji in chars 3 and 4 with the cursor at 5 gives start 4, a low
    // surrogate, so start becomes 3 and the range [3,5) is deleted. A non-empty selection is
    // deleted as it is.
    int start = Math.max(Math.min(mMessageText.getSelectionStart(), mMessageText.getSelectionEnd()), 0);
    int end = Math.max(Math.max(mMessageText.getSelectionStart(), mMessageText.getSelectionEnd()), 0);

    if (start == end && start > 0) {
      start--;

      // If the char is lowsurrogate, then backspace twice to get the actual emoticon char.
      if (Character.isLowSurrogate(mMessageText.getEditableText().charAt(start)))
        start--;
    }

    mMessageText.getEditableText().delete(start, end);
  }

  @Override
  public void OnChatToolsGridItemClicked(BaseChatToolsData data) {
    // Only emoticon items are handled; other categories are ignored. A code point that fits in one
    // char, such as 0x263A, becomes one char, while 0x1F600 becomes two. The text replaces the
    // selection, and the cursor lands after it: with selection 2 to 6 and a two-char emoji, the
    // cursor ends at 4.
    if (data.getCategoryId() == JeeOPlusConstants.CATEGORYID_EMOTICONS) {
      String itemText;

      // Code points outside the BMP need a surrogate pair
      if (Character.charCount(data.getDataId()) == 1)
        itemText = Character.toString((char) data.getDataId());
      else
        itemText = new String(Character.toChars(data.getDataId()));

      int start = Math.max(mMessageText.getSelectionStart(), 0);
      int end = Math.max(mMessageText.getSelectionEnd(), 0);
      mMessageText.getText().replace(Math.min(start, end), Math.max(start, end), itemText, 0, itemText.length());
      mMessageText.setSelection(Math.min(start, end) + itemText.length());
    }
  }

  @Override
  public String getCurrentUserName() {
    // Builds the bare address from the form's username and the group domain.
    return JeeOPlusConnection.getBareJID(mGroupForm.getUsername(), quarivik.jeeoplus.core.JeeOPlusConstants.GROUP_DOMAIN);
  }

  @Override
  public void setProfileImage(Bitmap image, String localPath) {
    // The image is cleared first, and a new path is stored only if it is non-empty, so a call with
    // nulls, as deleteProfileImage makes, just clears the image.
    mGroupForm.invalidateProfileImage();
    if (localPath != null && !localPath.isEmpty()) {
      mGroupForm.setProfileImagePath(localPath);
      JeeOPlusMediaHelper.scanMediaForNewFiles(new File(localPath));
    }
    mJeeOPlusProfileMediaContainer.setProfileImage(image, localPath, 0);
  }

  @Override
  public void setProfileVideo(Bitmap image, String localPath) {
    mGroupForm.invalidateProfileVideoUrl();
    if (localPath != null && !localPath.isEmpty()) {
      JeeOPlusHelper.setFormData(mGroupForm, UserDataForm.eElementType.PROFILE_VIDEO_PATH, localPath);
      JeeOPlusMediaHelper.scanMediaForNewFiles(new File(localPath));
    }
    mJeeOPlusProfileMediaContainer.setProfileVideoThumbnail(image, localPath);
  }

  @Override
  public void setProfileImageUrl(String url) {
    // Null or empty URLs are ignored; the database row is keyed by the name part of the group
    // address.
    if (url != null && !url.isEmpty()) {
      JeeOPlusHelper.setFormData(mGroupForm, UserDataForm.eElementType.PROFILE_IMAGE_URL, url);
      JeeOPlusDB.getInstance().updateProfileImageUrl(StringUtils.parseName(getCurrentUserName()), url, mGroupForm.getProfileImagePath());
    }
  }

  @Override
  public void setProfileVideoUrl(String url) {
    if (url != null && !url.isEmpty()) {
      JeeOPlusHelper.setFormData(mGroupForm, UserDataForm.eElementType.PROFILE_VIDEO_URL, url);
      JeeOPlusDB.getInstance().updateProfileVideoUrl(StringUtils.parseName(getCurrentUserName()),
          url, mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue);
    }
  }

  @Override
  public void deleteProfileImage() {
    // The file is deleted only if it lies under this app's own output folder, type 6 for GIF and 1
    // otherwise, so media picked from elsewhere stays on disk; the form and the container are then
    // cleared either way.
    String fileName = mGroupForm.getProfileImagePath();

    if (fileName != null && !fileName.isEmpty()) {
      String jeeoplusImageFolderName = JeeOPlusMediaHelper.getOutputMediaFolderPath(mGroupForm.isGifImage() ? 6 : 1);

      if (jeeoplusImageFolderName != null && !jeeoplusImageFolderName.isEmpty() && fileName.startsWith(jeeoplusImageFolderName))
        JeeOPlusMediaHelper.deleteMediaFile(getContentResolver(), fileName);
    }

    setProfileImage(null, null);
  }

  @Override
  public void deleteProfileVideo() {
    // Same rule as deleteProfileImage, using the video output folder, type 2.
    String fileName = mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue;

    if (fileName != null && !fileName.isEmpty()) {
      String jeeoplusVideoFolderName = JeeOPlusMediaHelper.getOutputMediaFolderPath(2);

      if (jeeoplusVideoFolderName != null && !jeeoplusVideoFolderName.isEmpty() && fileName.startsWith(jeeoplusVideoFolderName))
        JeeOPlusMediaHelper.deleteMediaFile(getContentResolver(), fileName);
    }

    setProfileVideo(null, null);
  }

  @Override
  public String getProfileMediaFileName(int type) {
    // Type codes match the folder types above: 1 for image, 6 for GIF, 2 for video; any other code
    // gives null.
    if (type == 1) {
      return mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_IMAGE_PATH).mValue;
    } else if (type == 6) {
      return mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_GIF_PATH).mValue;
    } else if (type == 2) {
      return mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue;
    }

    return null;
  }

  @Override
  public void setCroppedProfileImageFileName(String localPath) {
    mCroppedProfileMediaImageFileName = localPath;
  }

  @Override
  public String getCroppedProfileImageFileName() {
    return mCroppedProfileMediaImageFileName;
  }

  @Override
  public void setTemporaryProfileImageFileName(String localPath) {
    mTemporaryProfileMediaImageFileName = localPath;
  }

  @Override
  public String getTemporaryProfileImageFileName() {
    return mTemporaryProfileMediaImageFileName;
  }

  @Override
  public void onPermissionCameraState(byte actionId) {
    // Maps the granted action to the image or video picker; other action ids do nothing.
    if (actionId == PermissionHelper.ACTION_CAMERA) {
      JeeOPlusHelper.setProfileImage(this, this);
    } else if (actionId == PermissionHelper.ACTION_VIDEO) {
      JeeOPlusHelper.setProfileVideo(this, this);
    }
  }

  private void onGroupRegistrationOkClick(final View view) {
    // Checks run in order: an empty name shows a snackbar, no server connection shows an error
    // dialog, and only then does creation start. Names made only of spaces pass the check.
    final String groupDisplayName = mGroupDisplayNameCtl.getText().toString();
    if (isInvalid(groupDisplayName)) {
      JeeOPlusHelper.showSnackbar(this, R.id.group_parent_id, R.string.invalid_displayname);
    } else if (!JeeOPlusConnection.isServerConnected()) {
      JeeOPlusHelper.showErrorDialogOnUI(this, getString(R.string.error_no_network_connection), getString(R.string.error_no_network_connection_submessage));
    } else {
      mProgressDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.status_please_wait), true));
      mProgressDialog.show();

      // Creation runs off the UI thread because it uploads and talks to the server. The destroyed
      // flag is checked before posting and again inside the posted block, since the screen can
      // close between the two.
      Thread thread = new Thread() {
        public void run() {
          final boolean isCreated = doCreateGroupThreadRun(groupDisplayName);

          if (!mIsDestroyed) {
            runOnUiThread(new Runnable() {
              public void run() {
                if (!mIsDestroyed) {
                  if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();

                  if (isCreated) {
                    // On success the button animation runs first, then this screen closes and the
                    // chat opens with the group address, which now uses the generated username,
                    // and the typed name.
                    Runnable runnable = new Runnable() {
                      public void run() {
                        finish();

                        Intent resultIntent = new Intent(GroupPrivateRegistrationActivity.this, ChatActivity.class);
                        resultIntent.putExtra(JeeOPlusConstants.PARAM_TO, getCurrentUserName());
                        resultIntent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, groupDisplayName);
                        startActivity(resultIntent);
                      }
                    };

                    AnimationHelper.startCenterAnimation(view, GroupPrivateRegistrationActivity.this, false, runnable);
                  } else {
                    JeeOPlusHelper.showSnackbar(GroupPrivateRegistrationActivity.this, R.id.group_parent_id, R.string.error_group_create_failed);
                  }
                }
              }
            });
          }
        }
      };

      thread.start();
    }
  }

  // If InputControl is empty
  private boolean isInvalid(String groupDisplayName) {
    // Only null or empty text is rejected.
    return groupDisplayName == null || groupDisplayName.isEmpty();
  }

  private void setControls() {
    // The keyboard starts hidden so the form is visible on entry.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    // set tools layout height as soft keyboard height
    mToolsLayoutHeight = 0;
    String value = JeeOPlusPreferences.getString(JeeOPlusPreferences.KEYBOARD_HEIGHT);
    if (value != null)
      mToolsLayoutHeight = Integer.parseInt(value);

    int themeColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorProfileImageThemeBackground));

    ImageView imageCaptureCtl = (ImageView) findViewById(R.id.groupphoto_icon_id);
    CoreHelper.setImagesBackgroundColorAndOvalShape(this, imageCaptureCtl, R.attr.colorThemeStart, R.attr.colorThemeEnd);
    setProperties(imageCaptureCtl);

    ImageView imageVideoCtl = (ImageView) findViewById(R.id.groupvideo_icon_id);
    CoreHelper.setImagesBackgroundColorAndOvalShape(this, imageVideoCtl, R.attr.colorThemeStart, R.attr.colorThemeEnd);
    setProperties(imageVideoCtl);

    final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview_id);
    // A one-shot layout listener: it removes itself on the first layout, then posts a scroll to
    // the bottom so the lower part of the form is in view once sizes are known.
    scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        ViewTreeObserver vto = scrollView.getViewTreeObserver();
        JeeOPlusBackCompat.removeOnGlobalLayoutListener(vto, this);
        scrollView.post(new Runnable() {
          public void run() {
            scrollView.scrollTo(0, scrollView.getHeight());
          }
        });
      }
    });

    ImageView imageCtl = (ImageView) findViewById(R.id.profilename_image_id);
    CoreHelper.setImagesBackgroundColorAndOvalShape(imageCtl, themeColor, themeColor);

    ImageView emotIconCtl = (ImageView) findViewById(R.id.displayname_emotion_id);
    emotIconCtl.setColorFilter(themeColor);
    setProperties(emotIconCtl);

    View layoutCtl = findViewById(R.id.invite_to_group_layout_id);
    layoutCtl.setVisibility(View.VISIBLE);
    setProperties(layoutCtl);
    CoreHelper.setRoundedCornerControl(layoutCtl, getResources().getColor(R.color.jeeoplus_background_color));

    ImageView imageView = (ImageView) findViewById(R.id.invite_to_group_image_id);
    // Not clickable, so a tap on it falls through to the invite layout, which has the listeners.
    imageView.setClickable(false);

    TextView textviewCtl = (TextView) findViewById(R.id.invite_to_group_text_id);
    textviewCtl.setClickable(false);

    ImageView okButtonCtl = (ImageView) findViewById(R.id.ok_button_id);
    CoreHelper.setImagesBackgroundColorAndOvalShape(this, okButtonCtl, R.attr.colorPrimary);
    setProperties(okButtonCtl);
    AnimationHelper.startCenterAnimation(okButtonCtl, this, true, null);

    mGroupDisplayNameCtl = (EmotIconEditText) findViewById(R.id.group_displayname_id);
    setProperties(mGroupDisplayNameCtl);
    // Returning false lets key events carry on as usual. Content that the keyboard commits, such
    // as an image, is set as the group's profile media.
    mGroupDisplayNameCtl.setOnKeyPreImeListener(new EmotIconEditText.onKeyPreImeListener() {
      @Override
      public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        return false;
      }

      @Override
      public void handleInputConnection(Uri uri, String mimeType) {
        JeeOPlusMediaHelper.setImageAsProfile(GroupPrivateRegistrationActivity.this, uri, mimeType);
      }
    });

    // Not cancelable, so the user cannot dismiss it while the creation thread runs; the same
    // dialog is reused on each submission.
    mProgressDialog = new ProgressDialog(this);
    mProgressDialog.setCancelable(false);

    // A GIF profile image is not passed as a bitmap.
    Bitmap bitmap = mGroupForm.isGifImage() ? null : mGroupForm.getProfileImage();

    DisplayMetrics displayMetrics = JeeOPlusHelper.getDisplayMetrics(this);
    mJeeOPlusProfileMediaContainer = new JeeOPlusProfileMediaContainer();
    mJeeOPlusProfileMediaContainer.setControls(this, this, displayMetrics, true, true, themeColor);
    mJeeOPlusProfileMediaContainer.setProfileVideoThumbnail(null, mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue);
    mJeeOPlusProfileMediaContainer.setProfileImage(bitmap, mGroupForm.getProfileImagePath(), 0);

    int floatingButtonSize = getResources().getDimensionPixelSize(R.dimen.floating_button_size);

    RelativeLayout actionControlsLayout = (RelativeLayout) findViewById(R.id.action_controls_id);
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) actionControlsLayout.getLayoutParams();
    // The top margin is the screen width minus half a button, e.g. 1080 - 112/2 = 1024 pixels, so
    // the action controls start half a button above the point one screen width down.
    layoutParams.setMargins(0, displayMetrics.widthPixels - floatingButtonSize / 2, 0, 0);
  }

  /**
   * Every registered control gets both listeners, so touching any of them also closes the emoticon
   * panel.
   */
  private void setProperties(View viewCtl) {
    viewCtl.setOnClickListener(this);
    viewCtl.setOnTouchListener(this);
  }

  /**
   * Runs on the worker thread and returns true only when the chat was created. The generated
   * username goes into the form first, so getCurrentUserName, which the URL setters use as their
   * database key, already gives the new group address during the uploads.
   */
  private boolean doCreateGroupThreadRun(String groupDisplayName) {
    boolean created = false;
    String groupUserName = GroupChatHelper.makeGroupUserName();
    String groupId = JeeOPlusConnection.getBareJID(groupUserName, quarivik.jeeoplus.core.JeeOPlusConstants.GROUP_DOMAIN);
    mGroupForm.getFormData(UserDataForm.eElementType.USERNAME).mValue = groupUserName;

    // Check for Profile Image
    String strProfileImageUrl = null;
    String strProfileImagePath = mGroupForm.getProfileImagePath();
    if(strProfileImagePath != null && !strProfileImagePath.isEmpty()) {
      FileTransferJeeODrive fileTransferJeeODrive = new FileTransferJeeODrive();
      // The URL is read from the form once the upload call returns, so it holds whatever
      // setProfileImageUrl stored by then.
      fileTransferJeeODrive.uploadProfileMedia(this, strProfileImagePath, true);

      strProfileImageUrl = mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_IMAGE_URL).mValue;
    }

    // Check for Profile Video
    String strProfileVideoUrl = null;
    String strProfileVideoPath = mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue;
    if(strProfileVideoPath != null && !strProfileVideoPath.isEmpty()) {
      FileTransferJeeODrive fileTransferJeeODrive = new FileTransferJeeODrive();
      fileTransferJeeODrive.uploadProfileMedia(this, strProfileVideoPath, false);

      strProfileVideoUrl = mGroupForm.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_URL).mValue;
    }


    // If creation returns null, nothing is stored or sent and false is returned.
    MultiUserChat newGroupChat = GroupChatHelper.create(groupId, groupDisplayName);
    if (newGroupChat != null) {
      // A single millisecond timestamp is used for both the subject and the local record, so the
      // two match.
      long groupProfileTimeStamp = Calendar.getInstance().getTime().getTime();

      try {
        // The subject carries the encoded group info, with the member count one more than the
        // selected count, e.g. 3 picked gives 4. If setting it fails, the error is logged and
        // creation still carries on.
        newGroupChat.changeSubject(GroupChatHelper.makeEncodedMediaInfo(groupProfileTimeStamp,
            groupId,
            JeeOPlusConnection.getInstance().getUserName(),
            JeeOPlusConnection.getInstance().getUserName(),
            groupDisplayName,
            mSelectedMembers != null ? mSelectedMembers.size() + 1 : 1,
            strProfileImageUrl,
            strProfileVideoUrl,
            ""));
      } catch (Exception ex) {
        CoreApplication.trackException(ex);
      }

      if (mSelectedMembers != null)
        GroupChatHelper.addMembers(newGroupChat, mSelectedMembers, null);

      // The local record is built so the new group shows at once, with its image scaled to the
      // crop size in both dimensions.
      int size = JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.crop_image_size);
      JeeOPlusUserData.UserData userData = new JeeOPlusUserData.UserData();
      userData.mUserName = groupId;
      userData.mDisplayName = groupDisplayName;
      userData.mDisplayImageLocalPath = strProfileImagePath;
      userData.mDisplayImageUrl = strProfileImageUrl;
      userData.mDisplayImage = CoreHelper.createScaledBitmap(strProfileImagePath, size, size);
      userData.mDisplayVideoLocalPath = strProfileVideoPath;
      userData.mDisplayVideoUrl = strProfileVideoUrl;
      userData.mDisplayVideoImage = JeeOPlusHelper.createVideoThumbnail(strProfileVideoPath, MediaStore.Video.Thumbnails.MINI_KIND);
      userData.mGroupMemberCount = mSelectedMembers != null ? mSelectedMembers.size() + 1 : 1;
      userData.mGroupProfileUpdateTimeStamp = groupProfileTimeStamp;
      userData.mGroupProfileUpdateNickName = JeeOPlusConnection.getInstance().getUserName();
      userData.mGroupAdminName = JeeOPlusConnection.getInstance().getUserName();
      JeeOPlusUserData.getInstance().add(userData);

      JeeOPlusConnection.getInstance().addGroupChat(newGroupChat);
      // The welcome packet id is a fixed prefix followed by the current time in milliseconds.
      String packetId = JeeOPlusConstants.PACKETID_WELCOME_MESSAGE_PREFIX + Long.toString(Calendar.getInstance().getTime().getTime());
      GroupChatHelper.sendWelcomeMessage(groupId, groupDisplayName, packetId);
      created = true;
    }

    return created;
  }

  /**
   * Points the emoticon callbacks at this field and hides the keyboard, since the panel takes its
   * place. The selector fragment is added only on first use, and executePendingTransactions
   * commits it at once so the fragment's views can be found right after. Each time the panel
   * opens, its height is set to the saved keyboard height, the emoticon page and backspace are
   * shown, and the services page is hidden.
   */
  private void showToolsLayout(EmotIconEditText viewCtl) {
    mMessageText = viewCtl;
    mMessageText.requestFocus();

    // Hide the soft keyboard while the tools selector is shown.
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(mMessageText.getWindowToken(), 0); //hide keyboard

    // Add the selector fragment on first use.
    if (!mIsSelectorFragmentInitialized) {
      mIsSelectorFragmentInitialized = true;

      // The tools layout takes the frame layout's params.
      if (mChatToolsFrameLayoutParams == null) {
        View frameLayout = findViewById(R.id.chat_tools_framelayout_id);
        mChatToolsFrameLayoutParams = frameLayout.getLayoutParams();
      }

      mSelectorFragment = ChatToolsSelectorFragment.newInstance();

      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction fmTransactions = fm.beginTransaction();
      fmTransactions.replace(R.id.chat_tools_framelayout_id, mSelectorFragment, KEY_SELECTOR_FRAGMENT_TAG);

      fmTransactions.commit();
      fm.executePendingTransactions();

      mToolsLayout = (RelativeLayout) findViewById(R.id.chat_tools_layout_id);
      mToolsLayout.setLayoutParams(mChatToolsFrameLayoutParams);

      mEmotIconsSelectorScrollView = findViewById(R.id.chat_tools_emoticons_scroll_id);
      mBackspaceLayout = findViewById(R.id.chat_tools_backspace_layout_id);
      mServicesSelectorScrollView = findViewById(R.id.chat_tools_service_scroll_id);
    }

    View frameLayout = findViewById(R.id.chat_tools_framelayout_id);
    frameLayout.setVisibility(View.VISIBLE);

    ViewGroup.LayoutParams layoutParams = mToolsLayout.getLayoutParams();
    layoutParams.height = mToolsLayoutHeight;
    mToolsLayout.setLayoutParams(layoutParams);

    mEmotIconsSelectorScrollView.setVisibility(View.VISIBLE);
    mBackspaceLayout.setVisibility(View.VISIBLE);
    mServicesSelectorScrollView.setVisibility(View.INVISIBLE);

    mSelectorFragment.setData(JeeOPlusConstants.CATEGORYID_EMOTICONS, JeeOPlusConstants.SELECTORID_EMOTICON_FIRST);
    mIsToolsLayoutVisible = true;
  }

  /**
   * Called only when mIsToolsLayoutVisible is true, which is set only after showToolsLayout has
   * created mToolsLayout. The panel is collapsed to height 0 rather than hidden, and clearing
   * mMessageText detaches the emoticon callbacks from the field.
   */
  private void hideToolsLayout() {
    // Clear the target text control and collapse the tools layout
    mMessageText = null;
    mIsToolsLayoutVisible = false;
    ViewGroup.LayoutParams layoutParams = mToolsLayout.getLayoutParams();
    layoutParams.height = 0;
    mToolsLayout.setLayoutParams(layoutParams);
  }
}
