/*
 * Runs one open conversation. It builds the message list, input bar, toolbar and tool panels, then
 * registers itself with the connection's listeners. From then on those listeners call in from
 * their own threads with new messages, receipts, typing state and presence, and the calls are
 * mostly posted back to the UI thread through ChatRunnableCallback. The list is a window over the
 * per-chat message store: loadMessages, fetchLastMessageData, the scroll paging and addNewMessage
 * all move that window and change mMessageList under mLock, while listener threads only search it
 * under the same lock. Sending first stores the message, shows it and updates the chat list; it
 * then goes out on a worker thread or through a bound file transfer service, and offline or failed
 * messages are left to PendingMessageDelegate. onDestroy clears this screen's registrations only
 * if the listeners still point at it.
 */
package quarivik.jeeoplus.chat;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.CommonUserData;
import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.JeeOPlusMessageEventManager;
import quarivik.jeeoplus.LocationShowActivity;
import quarivik.jeeoplus.MessagePreview;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.SharingState;
import quarivik.jeeoplus.chattools.ChatToolsSelectorFragment;
import quarivik.jeeoplus.chattools.OnChatQuickReplyListener;
import quarivik.jeeoplus.chattools.OnServiceGridItemClickedListener;
import quarivik.jeeoplus.chattools.OnServiceSelectorDataListener;
import quarivik.jeeoplus.chattools.stickers.StickerGridGifData;
import quarivik.jeeoplus.iq.IQRosterResult;
import quarivik.jeeoplus.contacts.JeeOPlusContactList;
import quarivik.jeeoplus.contacts.PhoneContacts;
import quarivik.jeeoplus.contacts.RosterContacts;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionCallState;
import quarivik.jeeoplus.core.permissions.PermissionCameraState;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.permissions.PermissionLocationState;
import quarivik.jeeoplus.core.permissions.PermissionStorageState;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;
import quarivik.jeeoplus.core.ui.BottomSheetAdapter;
import quarivik.jeeoplus.core.ui.EmotIconEditText;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.ui.JeeOPlusBottomSheetDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.core.utils.JeeOPlusCrypto;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
import quarivik.jeeoplus.datastore.JeeOPlusDataStore;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.filetransfer.FileTransferHelper;
import quarivik.jeeoplus.filetransfer.FileTransferServiceListener;
import quarivik.jeeoplus.groupchat.GroupChatHelper;
import quarivik.jeeoplus.listener.JeeOPlusGroupSubjectUpdatedListener;
import quarivik.jeeoplus.listener.JeeOPlusMessageListener;
import quarivik.jeeoplus.mainscreen.ChatFragment;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.media.JeeOPlusMediaRecorderActivity;
import quarivik.jeeoplus.media.JeeOPlusToneGenerator;
import quarivik.jeeoplus.pubsubstory.PubSubStoryHelper;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLineHelper;
import quarivik.jeeoplus.services.ServiceFileTransfer;
import quarivik.jeeoplus.services.ServiceFragment;
import quarivik.jeeoplus.services.ServiceSelectorData;
import quarivik.jeeoplus.services.ServiceSharingData;
import quarivik.jeeoplus.services.hotelbooking.ServiceHotelBookingContainerFragment;
import quarivik.jeeoplus.services.restaurant.ServiceRestaurantContainerFragment;
import quarivik.jeeoplus.services.shopping.ServiceShoppingContainerFragment;
import quarivik.jeeoplus.services.shopping.ServiceShoppingGridFragment;
import quarivik.jeeoplus.services.shopping.ShoppingHelper;
import quarivik.jeeoplus.services.taxi.ServiceTaxi;
import quarivik.jeeoplus.services.taxi.dotcabs.ServiceDotCabsFragment;
import quarivik.jeeoplus.services.taxi.uber.ServiceUberFragment;
import quarivik.jeeoplus.settings.SettingsBackgroundImageSelector;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.utils.JeeOPlusImageLoader;
import quarivik.jeeoplus.utils.JeeOPlusImageLoaderDelegate;
import quarivik.jeeoplus.walkthrough.WalkThroughHelper;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.LastActivityManager;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.LastActivity;

/**
 * The conversation with one user or group, started with the extras "to" (bare JID) and
 * "displayname". While it is open it is registered with the message, file transfer, message
 * event, group subject and roster listeners, which hand it incoming messages, receipts, typing
 * state and presence. Messages are kept in a window of the per-chat message store (see
 * ChatDataBound) and sent with the packet ids of PendingMessageDelegate; whatever cannot be sent
 * is left to PendingMessageDelegate. It also hosts the chat tools, the in-chat service fragments
 * and the chat walkthrough. The result carries "to" when the block state was changed here.
 */
public class ChatActivity extends JeeOPlusPermissionActivity implements SharingState, FileTransferServiceListener,
        OnChatQuickReplyListener, ChatToolsSelectorFragment.OnEmotIconBackspaceClickedListener,
        OnServiceGridItemClickedListener, OnServiceSelectorDataListener, PermissionCameraState,
        PermissionLocationState, PermissionStorageState, PermissionCallState,
        MessagePreview.MessagePreviewListener, JeeOPlusImageLoader, View.OnClickListener {

    /**
     * Tag of the chat tools fragment. showToolsLayout adds the fragment under this tag, and
     * removeRestoredFragments looks it up to drop a copy the system restored after recreation.
     */
    private static final String KEY_SELECTOR_FRAGMENT_TAG = "selectorfragmenttag";
    /**
     * Tag of the single in-chat service fragment, used the same way by replaceServiceFragment and
     * removeRestoredFragments.
     */
    private static final String KEY_SERVICE_FRAGMENT_TAG = "servicefragmenttag";

    // Actions passed through the permission requests.
    private static final byte ACTION_CAPTURE_IMAGE = 1;
    /**
     * These action values go to doActionWithPermission together with a permission code. The
     * onPermission...State callbacks switch on them, and a callback ignores any action it does not
     * list.
     */
    private static final byte ACTION_CAPTURE_VIDEO = 2;
    private static final byte ACTION_LOAD_IMAGE_GALLERY = 3;
    private static final byte ACTION_LOAD_VIDEO_GALLERY = 4;
    private static final byte ACTION_LOAD_FILE = 5;
    private static final byte ACTION_SEND_LOCATION = 6;
    /**
     * Only onPermissionCallState checks this value, and it then dials the number held in
     * mChatUserInfo.
     */
    private static final byte ACTION_CALL = 8;

    // Bottom sheet options.
    private static final byte OPTION_REPLY = 1;
    private static final byte OPTION_COPY = 2;
    private static final byte OPTION_FORWARD = 3;
    private static final byte OPTION_SHARE = 4;
    private static final byte OPTION_DELETE = 5;
    private static final byte OPTION_ADD_CONTACT = 6;
    private static final byte OPTION_CANCEL_TRANSFER = 7;
    /**
     * 10 to 15 are the chat menu options built by showOptionsBottomSheet and handled by
     * onChatOptionSelected. 1 to 7 are the per-message options handled by onMessageOptionSelected.
     */
    private static final byte OPTION_VIEW_PROFILE = 10;
    private static final byte OPTION_CALL = 11;
    private static final byte OPTION_MUTE = 12;
    private static final byte OPTION_BLOCK = 13;
    private static final byte OPTION_CHAT_BACKGROUND = 14;
    private static final byte OPTION_CLEAR_CHAT = 15;
    /**
     * These are the two choices of the video sheet in processFileTransferItem, told apart only by
     * comparing the item id with OPTION_VIDEO_CAMERA.
     */
    private static final byte OPTION_VIDEO_CAMERA = 20;
    private static final byte OPTION_VIDEO_GALLERY = 21;

    /**
     * Composing is sent when typing starts and paused this long after the last change.
     */
    private static final long CHAT_STATE_PAUSED_DELAY = 5000;

    /**
     * Bare JID of the partner or group, taken from the extras or the saved state. Every store,
     * listener and notification call of this screen is keyed by it, and isChatUser compares
     * incoming addresses to it ignoring case.
     */
    private String mToUserName;
    /**
     * The name given by the opener. updateUserInfo may show another name, from the roster, the
     * contacts or cached user data, and keeps that in mChatUserInfo.mDisplayName; this field stays
     * as passed and is what getReplyToDisplayName returns for the partner.
     */
    private String mToDisplayName;
    /**
     * Set once in setControls from the form of the JID. It chooses between mChat and mGroupChat
     * for sending, and it switches off typing state, presence and blocking for groups.
     */
    private boolean mIsGroupChat;
    /**
     * One-to-one chat object shared with JeeOPlusMessageListener; it stays null for group chats.
     */
    private Chat mChat;
    /**
     * Null while the group is not joined or after it was left. updateInputState then hides the
     * input, and refreshGroupChat asks the connection for it again.
     */
    private MultiUserChat mGroupChat;
    /**
     * Header data of the partner. Listener threads write its presence and last-activity fields and
     * then post PRESENCE_CHANGED, so the UI thread reads them after they are written.
     */
    private ChatUserInfo mChatUserInfo = new ChatUserInfo();
    /**
     * Sends this user's typing state to the partner. It is created only for one-to-one chats and
     * quit in onDestroy.
     */
    private ChatStateThread mChatStateThread;
    /**
     * Uptime of the last change of the message text, 0 when paused has been sent.
     */
    private long mLastTypingTime;
    /**
     * True while the partner is composing. updatePresenceStatus and hidePresenceControl leave the
     * status line alone while it is set, so the typing label is not overwritten.
     */
    private boolean mIsTyping;

    /**
     * The loaded window of the message store, mChatDataBound.mStartId..mEndId. Changed on the UI
     * thread under mLock; the listener threads only read it under mLock.
     */
    private ArrayList<JeeOPlusMessageStore.MessageDataBase> mMessageList = new ArrayList<>();
    /**
     * Holds the store positions mStartId..mEndId of the loaded window and mCount, the number of
     * messages in the store. List position i holds store position mStartId + i, which
     * showReplyToMessage and loadMessages rely on when they turn a store position into a scroll
     * position.
     */
    private ChatDataBound mChatDataBound = new ChatDataBound();
    /**
     * Guards mMessageList and mChatDataBound. It is reentrant because findMessageData holds it
     * while calling findMessagePosition, which locks it again.
     */
    private ReentrantLock mLock = new ReentrantLock();
    private ChatMessageAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Counts messages that arrived while the end of the list was out of view. The count is shown
     * on mUnreadCountCtl and reset once the end is reached.
     */
    private int mUnreadCount;
    /**
     * True while a paging run is posted, so only one paging run waits at a time, however many
     * onScrolled calls a fling produces.
     */
    private boolean mIsPagingPosted;

    private Toolbar mToolbar;
    private EmotIconEditText mMessageText;
    private ImageView mSendCtl;
    private TextView mStatusCtl;
    private TextView mUnreadCountCtl;
    private View mInputLayout;
    /**
     * Drawables keyed by the IMAGE_ constants, shared with ChatMessageAdapter and the unread
     * control, and released in onDestroy.
     */
    private JeeOPlusBitmapCache mBitmapCache;

    private ChatToolsSelectorFragment mSelectorFragment;
    private View mToolsLayout;
    private boolean mIsToolsLayoutVisible;
    /**
     * Category of the visible tools panel. toggleToolsLayout closes the panel only when the same
     * category is tapped again; another category switches the panel.
     */
    private int mToolsCategoryId = JeeOPlusConstants.CATEGORYID_UNKNOWN;
    private ChatQuickReplyControl mChatQuickReplyControl;
    /**
     * The one service fragment shown above the input, or null. replaceServiceFragment removes the
     * old one before it adds a new one.
     */
    private Fragment mServiceFragment;
    /**
     * Nickname under which this user takes part in a shared service session of a group. It is set
     * by the services, by incoming sharing notices and when joining a session.
     */
    private String mSharingGroupNickName;

    private MessagePreview mMessagePreview;
    /**
     * The message chosen for a reply. The next text or file send attaches it and clears it.
     */
    private JeeOPlusMessageStore.MessageDataBase mReplyToMessage;
    /**
     * Sample notice added for the walkthrough. It is only in the list and not in the store, so
     * long-press and joining are refused for it.
     */
    private JeeOPlusMessageStore.MessageDataBase mWalkThroughMessage;
    /**
     * Walkthrough step to resume after recreation. -2 means no step is running, which is what
     * onBackPressed checks before it lets back leave.
     */
    private byte mWalkThroughSubStepId = -2;
    /**
     * Set once block or unblock is used here. finish then returns the JID so that the chat list
     * refreshes that entry.
     */
    private boolean mIsBlockedStateChanged;
    /**
     * Path the camera screen writes to. It is kept in the saved state because the activity may be
     * recreated while the camera runs, and onActivityResult needs the path afterwards.
     */
    private String mCaptureFileName;
    /**
     * Largest height of the root view seen so far, taken as its height without the keyboard.
     */
    private int mRootViewHeight;
    private boolean mIsKeyboardVisible;
    private JeeOPlusToneGenerator mConversationTone;
    private JeeOPlusImageLoaderDelegate mJeeOPlusImageLoaderDelegate;
    private SettingsBackgroundImageSelector mBackgroundImageSelector;
    /**
     * File transfer service bindings opened by sendFileMessage. Each one is unbound in onDestroy,
     * where errors from connections that are no longer bound are ignored.
     */
    private ArrayList<ChatServiceConnection> mServiceConnections = new ArrayList<>();

    //
    // Activity
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records a breadcrumb naming this screen before anything else runs.
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // The theme has to be set before super.onCreate and setContentView, or the inflated views
        // keep the default theme.
        setTheme(JeeOPlusPreferences.getThemeData().get(JeeOPlusPreferences.getCurrentThemePosition()).mChatTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // After recreation the chat is rebuilt from the saved state instead of the intent,
        // including the pending camera path and the walkthrough step.
        if (savedInstanceState != null) {
            mToUserName = savedInstanceState.getString(JeeOPlusConstants.PARAM_TO);
            mToDisplayName = savedInstanceState.getString(JeeOPlusConstants.PARAM_DISPLAYNAME);
            mCaptureFileName = savedInstanceState.getString("output");
            // -2 is the default so that a bundle without the key means no walkthrough step is
            // running.
            mWalkThroughSubStepId = savedInstanceState.getByte(WalkThroughHelper.WALKTHROUGH_STEP_KEY_NAME, (byte) -2);
            mIsBlockedStateChanged = savedInstanceState.getBoolean("blockstatechanged");

            // The fragments of the old instance are not restored; the tools and services are
            // added again on use.
            removeRestoredFragments();

            // The controls are built in this runnable, not right away. Until loginAndRestoreUI
            // runs it, mIsUIInitialized stays false, so onResume and onActivityResult skip their
            // work.
            Runnable restoreRunnable = new Runnable() {
                @Override
                public void run() {
                    setControls();
                    mIsUIInitialized = true;
                }
            };
            JeeOPlusHelper.loginAndRestoreUI(this, null, true, JeeOPlusConnection.isGroupJID(mToUserName), restoreRunnable);
        }
        else {
            // On a fresh start the partner comes from the extras "to" and "displayname".
            Intent intent = getIntent();
            mToUserName = intent.getStringExtra(JeeOPlusConstants.PARAM_TO);
            mToDisplayName = intent.getStringExtra(JeeOPlusConstants.PARAM_DISPLAYNAME);

            setControls();
            mIsUIInitialized = true;

            // Runs only on a fresh start, so a shopping item shared into the chat is sent once and
            // not again when the activity is recreated.
            processServiceSharingData(intent);
        }

        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that onCreate reads back on recreation, including "output" for the
        // camera path and "blockstatechanged".
        outState.putString(JeeOPlusConstants.PARAM_TO, mToUserName);
        outState.putString(JeeOPlusConstants.PARAM_DISPLAYNAME, mToDisplayName);
        outState.putString("output", mCaptureFileName);
        outState.putByte(WalkThroughHelper.WALKTHROUGH_STEP_KEY_NAME, mWalkThroughSubStepId);
        outState.putBoolean("blockstatechanged", mIsBlockedStateChanged);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // While the walkthrough runs it owns the screen.
        if (JeeOPlusApplication.getInstance().isStepWalkThroughRequired(WalkThroughHelper.WALKTHROUGH_FOR_CHAT_ACTIVITY) &&
                mWalkThroughSubStepId != -2) {
            return;
        }

        // Back steps out of the open panels first.
        if (mIsToolsLayoutVisible) {
            hideToolsLayout();
            return;
        }
        if (mChatQuickReplyControl != null && mChatQuickReplyControl.isVisible()) {
            mChatQuickReplyControl.setVisibility(false, true);
            return;
        }
        if (mServiceFragment != null) {
            removeServiceFrameLayout(false);
            return;
        }
        if (mReplyToMessage != null) {
            setReplyToMessage(null);
            return;
        }

        // finish runs first so that its result intent is set before the default back handling
        // closes the screen; the slide-out animation is set afterwards.
        finish();
        super.onBackPressed();
        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
    }

    @Override
    public void finish() {
        // The chat list refreshes the entry when the block state changed here.
        Intent intent = new Intent();
        // The result is always RESULT_OK. The JID is added only when the block state was changed
        // here, so the caller can tell whether a refresh is needed.
        if (mIsBlockedStateChanged) {
            intent.putExtra(JeeOPlusConstants.PARAM_TO, mToUserName);
        }
        setResult(RESULT_OK, intent);

        super.finish();
    }

    @Override
    public void onPause() {
        super.onPause();

        // If the user typed within the last CHAT_STATE_PAUSED_DELAY, the partner still sees
        // composing, so paused is sent now. Example: the last key at uptime 10000 and a pause at
        // 12000 give 2000 < 5000, so paused goes out.
        if (mChatStateThread != null && SystemClock.uptimeMillis() - mLastTypingTime < CHAT_STATE_PAUSED_DELAY) {
            mChatStateThread.setChatState(ChatState.paused);
        }
        // A zeroed time makes the next keystroke after resuming count as a new burst, so composing
        // is sent again.
        mLastTypingTime = 0;
        dismissMessagePreview();
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    @Override
    public void onResume() {
        // The paused flag is read before super.onResume so that the value from before resuming
        // decides whether a refresh is needed.
        boolean wasPaused = mIsPaused;
        super.onResume();

        // On the first resume after onCreate nothing is reloaded, because setControls has just
        // loaded the messages.
        if (mIsUIInitialized && wasPaused) {
            // Messages may have been added to this chat by other screens (forward, previews).
            fetchLastMessageData(false);
            markMessagesReadAsync();
            // The chat background is repainted only when the preferences report a change.
            if (JeeOPlusPreferences.isChanged()) {
                ChatHelper.setChatBackground(this, mToolbar);
            }
        }
        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }

    @Override
    public void onDestroy() {
        // onDestroy runs in two parts: unregistering from the shared listeners when this screen
        // still owns them, then releasing what this instance alone holds.
        JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
        JeeOPlusMessageListener messageListener = conn.getJeeOPlusMessageListener();

        // A chat screen opened for the next conversation may already have registered itself, so
        // only this screen's registration is cleared.
        if (messageListener != null && messageListener.getChatActivity() == this) {
            messageListener.resetChatActivity();
            conn.getJeeOPlusFileTransferListener().resetChatActivity();
            conn.getJeeOPlusMessageEventNotificationListener().resetChatActivity();
            JeeOPlusGroupSubjectUpdatedListener.getInstance().setChatActivity(null);
            IQRosterResult.getInstance().getRosterContacts().setChatActivity(null);
            conn.getJeeOPlusNetworkManager().setCurrentChatUserName(null);

            // The database is closed and the chat list entry refreshed only by the screen that
            // owns the registration, so a newer chat screen keeps its open database.
            closeMessageDatabase();
            refreshChatFragment();
        }

        // Both file transfer listener lists are cleared of this activity, whichever service was in
        // use.
        JeeOPlusApplication application = JeeOPlusApplication.getInstance();
        application.removeFileTransferJeeODriveServiceListener(this);
        application.removeFileTransferUnlimitedServiceListener(this);
        for (ChatServiceConnection connection : mServiceConnections) {
            try {
                // Each binding is dropped through the application context; an exception, for
                // example from a connection that is no longer bound, is ignored so the remaining
                // bindings are still released.
                application.unbindService(connection);
            } catch (Exception ignore) {
            }
        }
        mServiceConnections.clear();

        // Quitting stops the typing state thread, so no state is sent after the screen is gone.
        if (mChatStateThread != null) {
            mChatStateThread.quit();
            mChatStateThread = null;
        }

        dismissMessagePreview();
        // true skips hiding the service frame, since the views are going away anyway.
        removeServiceFrameLayout(true);
        if (mSelectorFragment != null) {
            mSelectorFragment.releaseData();
        }
        // Frees the image loader that the service fragments used.
        clearImageLoader();

        if (mConversationTone != null) {
            mConversationTone.reset();
            mConversationTone = null;
        }
        if (mBitmapCache != null) {
            mBitmapCache.release();
            mBitmapCache = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // The controls, message list and fields may not exist yet while the restore runnable has
        // not run, so such results are dropped.
        if (!mIsUIInitialized) {
            return;
        }

        switch (requestCode) {
            // Camera photo or video from JeeOPlusMediaRecorderActivity.
            case JeeOPlusConstants.CAMERA_REQUEST:
            case JeeOPlusConstants.VIDEO_REQUEST: {
                // The path is cleared before the checks, so a later result cannot reuse a capture
                // that was cancelled or already handled.
                String fileName = mCaptureFileName;
                mCaptureFileName = null;
                if (resultCode != RESULT_OK || fileName == null) {
                    break;
                }
                File file = new File(fileName);
                // The new capture is registered with the media scanner before it is previewed and
                // sent.
                JeeOPlusMediaHelper.scanMediaForNewFiles(file);
                // A photo goes through the image preview marked as a camera capture; a video goes
                // through the video preview, and each preview returns RESULT_SEND_IMAGE or
                // RESULT_SEND_VIDEO.
                if (requestCode == JeeOPlusConstants.CAMERA_REQUEST) {
                    startImageSendActivity(fileName, true);
                }
                else {
                    startVideoSendActivity(fileName);
                }
                break;
            }

            // Picked gallery image. GIFs are sent as they are; other images go through
            // ImageSendActivity.
            case JeeOPlusConstants.RESULT_LOAD_GALLERY_IMAGE: {
                if (resultCode != RESULT_OK) {
                    break;
                }
                // The content URI is turned into a file path; a null or missing path is rejected
                // with a snackbar by isMediaFileSendable.
                String fileName = JeeOPlusHelper.getRealMediaPathFromURI(getContentResolver(), returnedIntent.getData());
                if (!isMediaFileSendable(fileName)) {
                    break;
                }
                // GIFs skip the preview so their animation is sent as is.
                if (JeeOPlusHelper.isGifImage(fileName)) {
                    sendMediaMessage(JeeOPlusMessageStore.MESSAGE_TYPE_GIF, fileName);
                }
                else {
                    startImageSendActivity(fileName, false);
                }
                break;
            }

            case JeeOPlusConstants.RESULT_LOAD_VIDEO_GALLERY: {
                if (resultCode != RESULT_OK) {
                    break;
                }
                String fileName = JeeOPlusHelper.getRealMediaPathFromURI(getContentResolver(), returnedIntent.getData());
                if (isMediaFileSendable(fileName)) {
                    startVideoSendActivity(fileName);
                }
                break;
            }

            case JeeOPlusConstants.RESULT_SEND_IMAGE: {
                if (resultCode != RESULT_OK) {
                    break;
                }
                String fileName = returnedIntent.getStringExtra(JeeOPlusConstants.INTENT_TAG_FILE);
                // The preview reports whether the file is animated and, if so, whether the
                // animation is kept, which gives one of three message types. Example: animated and
                // kept gives MESSAGE_TYPE_ANIMATED_IMAGE, animated and not kept gives
                // ..._NO_ANIMATION, and otherwise it is a plain image.
                byte mediaType = JeeOPlusMessageStore.MESSAGE_TYPE_IMAGE;
                if (returnedIntent.getBooleanExtra(JeeOPlusConstants.INTENT_IS_ANIMATED_FILE, false)) {
                    mediaType = returnedIntent.getBooleanExtra(JeeOPlusConstants.INTENT_HAS_ANIMATION, false) ?
                            JeeOPlusMessageStore.MESSAGE_TYPE_ANIMATED_IMAGE : JeeOPlusMessageStore.MESSAGE_TYPE_ANIMATED_IMAGE_NO_ANIMATION;
                }
                if (isMediaFileSendable(fileName)) {
                    sendMediaMessage(mediaType, fileName);
                }
                break;
            }

            case JeeOPlusConstants.RESULT_SEND_VIDEO: {
                if (resultCode != RESULT_OK) {
                    break;
                }
                String fileName = returnedIntent.getStringExtra(JeeOPlusConstants.INTENT_TAG_FILE);
                if (isMediaFileSendable(fileName)) {
                    sendMediaMessage(JeeOPlusMessageStore.MESSAGE_TYPE_VIDEO, fileName);
                }
                break;
            }

            case JeeOPlusConstants.RESULT_LOAD_FILE: {
                if (resultCode != RESULT_OK) {
                    break;
                }
                Uri uri = returnedIntent.getData();
                // A document from a provider may have no file path; the fallback copies it through
                // its descriptor using the provider's MIME type.
                String fileName = JeeOPlusHelper.getRealMediaPathFromURI(getContentResolver(), uri);
                if (fileName == null || fileName.isEmpty()) {
                    // No real path: the content is copied through its file descriptor.
                    fileName = JeeOPlusMediaHelper.getFileUsingFileDescriptor(getContentResolver(), uri, getContentResolver().getType(uri), false, false);
                }
                if (isMediaFileSendable(fileName)) {
                    sendMediaMessage(JeeOPlusMessageStore.MESSAGE_TYPE_FILE, fileName);
                }
                break;
            }

            case JeeOPlusConstants.RESULT_SEND_LOCATION: {
                if (resultCode == RESULT_OK) {
                    // The chosen address and an optional map snapshot file come back from
                    // LocationSendActivity.
                    JeeOPlusAddressData addressData = returnedIntent.getParcelableExtra(JeeOPlusConstants.INTENT_ADDRESS_DATA);
                    String addressBitmapFileName = returnedIntent.getStringExtra(JeeOPlusConstants.INTENT_ADDRESS_BITMAP);
                    sendLocationMessage(addressData, addressBitmapFileName);
                }
                break;
            }

            case JeeOPlusConstants.RESULT_SEND_CONTACT: {
                if (resultCode == RESULT_OK) {
                    // The picked contact is read from ContactSendActivity rather than from the
                    // result intent, and nothing is sent when it is null.
                    PhoneContacts.ContactInfo contactInfo = ContactSendActivity.getContactSendInfo();
                    if (contactInfo != null) {
                        sendContactMessage(contactInfo);
                    }
                }
                break;
            }

            // Location turned on in the settings: the location can be picked now.
            case JeeOPlusConstants.RESULT_LOCATION_SETTINGS: {
                // If the user left the settings without enabling location, nothing happens.
                if (JeeOPlusHelper.isLocationEnabled(this)) {
                    startLocationSendActivity();
                }
                break;
            }

            // The group profile (ChatHelper.showContactProfile) may have been changed or left.
            case JeeOPlusConstants.RESULT_GROUP_PROFILE_ACTIVITY: {
                // The group may have been joined, renamed or left on the profile screen, so the
                // group object, header and status are all reloaded.
                refreshGroupChat();
                updateUserInfo();
                updatePresenceStatus();
                break;
            }

            // Only an Uber fragment still on screen takes the login result; a failed or cancelled
            // login closes it.
            case JeeOPlusConstants.RESULT_UBER_LOGIN: {
                if (mServiceFragment instanceof ServiceUberFragment) {
                    if (resultCode == RESULT_OK) {
                        ((ServiceUberFragment) mServiceFragment).getAuthorizationToken(returnedIntent.getStringExtra(JeeOPlusConstants.INTENT_UBER_AUTHORIZATION_CODE));
                    }
                    else {
                        removeServiceFrameLayout(false);
                    }
                }
                break;
            }

            case JeeOPlusConstants.RESULT_UBER_SURGE_CONFIRMATION: {
                if (mServiceFragment instanceof ServiceUberFragment) {
                    // The intent can be null here, and a cancelled confirmation passes null so the
                    // fragment drops the surge request.
                    String code = (returnedIntent != null) ? returnedIntent.getStringExtra(JeeOPlusConstants.INTENT_UBER_SURGE_CONFIRMATION_CODE) : null;
                    ((ServiceUberFragment) mServiceFragment).setSurgeConfirmationCode((resultCode != RESULT_OK) ? null : code);
                }
                break;
            }

            case JeeOPlusConstants.RESULT_IMAGE_GALLERY_BACKGROUND:
            case JeeOPlusConstants.RESULT_LOAD_GALLERY_BACKGROUND:
            case JeeOPlusConstants.RESULT_CAMERA_REQUEST_BACKGROUND:
            case JeeOPlusConstants.RESULT_PREVIEW_REQUEST_BACKGROUND: {
                // The four background results all go to the selector, and the background is
                // repainted only when it reports that it used the result.
                if (mBackgroundImageSelector != null &&
                        mBackgroundImageSelector.handleOnActivityResult(requestCode, resultCode, returnedIntent, R.id.chat_layout_id, true)) {
                    ChatHelper.setChatBackground(this, mToolbar);
                }
                break;
            }
        }
    }

    //
    // View.OnClickListener
    //

    @Override
    public void onClick(View v) {
        // Clicks of the toolbar, input bar and unread control are all routed through this one
        // listener, registered in setControls.
        switch (v.getId()) {
            case R.id.chat_toolbar_back_id:
                onBackPressed();
                break;

            case R.id.chat_toolbar_user_layout_id:
                ChatHelper.showContactProfile(this, mToUserName);
                break;

            case R.id.chat_toolbar_option_menu_id:
                showOptionsBottomSheet();
                break;

            case R.id.chat_edit_text:
                // Tapping the text field gives the space back to the keyboard by closing the tools
                // panel.
                hideToolsLayout();
                break;

            case R.id.chat_emoticons_id:
                // Each tools button opens its category at its first selector, or closes the panel
                // if that category is already open.
                toggleToolsLayout(JeeOPlusConstants.CATEGORYID_EMOTICONS, JeeOPlusConstants.SELECTORID_EMOTICON_FIRST);
                break;

            case R.id.chat_stickers_id:
                toggleToolsLayout(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_FIRST);
                break;

            case R.id.chat_tools_id:
                toggleToolsLayout(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_FILETRANSFER);
                break;

            case R.id.chat_send_id:
                // With no text the button opens the quick replies.
                if (mMessageText.getText().toString().trim().isEmpty()) {
                    // The quick replies open from their first item, and the tools panel is closed
                    // first so the two panels are not open together.
                    hideToolsLayout();
                    mChatQuickReplyControl.scrollToFirst();
                    mChatQuickReplyControl.setVisibility(!mChatQuickReplyControl.isVisible(), true);
                }
                else {
                    sendTextMessage();
                }
                break;

            case R.id.chat_replyto_close_id:
                setReplyToMessage(null);
                break;

            case R.id.chat_unread_count_id:
                scrollToLastMessage();
                break;
        }
    }

    //
    // SharingState
    //

    @Override
    public void onSubscriptionCancelled() {
        // Called from the sharing service's thread; removing the fragment needs the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeServiceFrameLayout(false);
            }
        });
    }

    @Override
    public String getToUserName() {
        return mToUserName;
    }

    @Override
    public String getToDisplayName() {
        return mToDisplayName;
    }

    @Override
    public void setSharingGroupNickName(String sharingGroupNickName) {
        mSharingGroupNickName = sharingGroupNickName;
    }

    @Override
    public String getSharingGroupNickName() {
        return mSharingGroupNickName;
    }

    //
    // FileTransferServiceListener: progress of the files this screen sends. The message store
    // keeps the stored state; the list only needs to be redrawn.
    //

    /**
     * Cancelling is decided by the in-flight message, which the message store checks.
     */
    @Override
    public boolean isCancelled(String to, long messageId) {
        // Always false here, so this screen never cancels a transfer through the listener.
        return false;
    }

    @Override
    public void onUpdateStatus(String to, long messageId, FileTransfer.Status status) {
        // The listener is shared by all chats, so updates for other partners are ignored,
        // comparing bare addresses without case.
        if (!isChatUser(to)) {
            return;
        }
        // A cancelled transfer deletes its message from the store.
        if (status == FileTransfer.Status.cancelled) {
            // The cancelled message is already gone from the store, so the window is reloaded
            // rather than one row redrawn.
            fetchLastMessageData(false);
        }
        else {
            // Any other status only redraws the row of that message, if it is loaded.
            updateMediaMessageStateAsync(messageId);
        }
    }

    /**
     * Nothing is drawn per progress step.
     */
    @Override
    public void onProgress(String to, long messageId, int progress) {
        // The progress is shown until the transfer reports complete or error.
    }

    @Override
    public void onError(String to, long messageId, Exception e) {
        // The row of a failed transfer is redrawn, if it is loaded, so its error state shows.
        if (isChatUser(to)) {
            updateMediaMessageStateAsync(messageId);
        }
    }

    @Override
    public void onUploaded(Intent intent, String mediaUrl) {
    }

    //
    // OnChatQuickReplyListener
    //

    @Override
    public void onQuickReplyTextItemClick(String data) {
        // The current time is used both for the number passed first and for the message date.
        Date date = Calendar.getInstance().getTime();
        chatSendMessage(JeeOPlusMessageStore.getInstance().getChatMessageInstance(date.getTime(), true, data, date, JeeOPlusMessageStore.IS_UNKNOWN, null));
    }

    /**
     * id is the text the sticker stands for. It travels with the bitmap for notifications.
     */
    @Override
    public void onQuickReplyStickerItemClick(Bitmap data, String id) {
        // Sent as a bitmap message; sendMessagePacket attaches the id as the quick reply property.
        Date date = Calendar.getInstance().getTime();
        chatSendMessage(JeeOPlusMessageStore.getInstance().getChatBitmapInstance(date.getTime(), true, id, data, date, JeeOPlusMessageStore.IS_UNKNOWN, null));
    }

    //
    // ChatToolsSelectorFragment.OnEmotIconBackspaceClickedListener
    //

    @Override
    public void OnEmotIconBackspaceClicked(View viewCtl) {
        // A negative selection, as when the field has no cursor, is treated as position 0.
        int start = Math.max(mMessageText.getSelectionStart(), 0);
        int end = Math.max(mMessageText.getSelectionEnd(), 0);

        // A bare caret removes one character, or both halves of a surrogate pair.
        if (start == end && start > 0) {
            start--;
            // Example: "a" followed by an emoji is three chars, a, high and low surrogate. With
            // the caret at 3, start drops to 2, which holds the low surrogate, and then to 1, so
            // chars 1..3 are deleted and the whole emoji goes.
            if (Character.isLowSurrogate(mMessageText.getEditableText().charAt(start)) && start > 0) {
                start--;
            }
        }

        // With a selection, the whole selected range is deleted in either direction; with the
        // caret at 0, start equals end and nothing is removed.
        mMessageText.getEditableText().delete(Math.min(start, end), Math.max(start, end));
    }

    //
    // OnServiceGridItemClickedListener
    //

    @Override
    public void OnChatToolsGridItemClicked(BaseChatToolsData data) {
        // The grid click is routed by the category of the item: emoticons go into the text,
        // stickers are sent at once, and services open a service or picker.
        switch (data.getCategoryId()) {
            case JeeOPlusConstants.CATEGORYID_EMOTICONS:
                insertEmotIcon(data);
                break;

            case JeeOPlusConstants.CATEGORYID_STICKERS:
                sendSticker(data);
                break;

            case JeeOPlusConstants.CATEGORYID_SERVICES:
                processServiceGridItem(data);
                break;
        }
    }

    //
    // OnServiceSelectorDataListener: a restaurant or hotel search chosen in the chat tools.
    //

    @Override
    public void onServiceDataSelected(ServiceSelectorData data) {
        // Only the restaurant and hotel selectors open a fragment here; other selector ids leave
        // fragment null and nothing happens.
        Fragment fragment = null;
        switch (data.getSelectorId()) {
            case JeeOPlusConstants.SELECTORID_SERVICE_RESTAURANT:
                fragment = ServiceRestaurantContainerFragment.newInstance(this, JeeOPlusConstants.LAYOUT_HORIZONTAL, false, (byte) 0);
                break;

            case JeeOPlusConstants.SELECTORID_SERVICE_HOTELBOOKING:
                fragment = ServiceHotelBookingContainerFragment.newInstance(this, JeeOPlusConstants.LAYOUT_HORIZONTAL);
                break;
        }

        // The panel is closed before the fragment is added, and setData comes after
        // replaceServiceFragment has run the transaction, so the fragment's views exist.
        if (fragment != null) {
            hideToolsLayout();
            replaceServiceFragment(fragment);
            ((ServiceFragment) fragment).setData(getSupportFragmentManager(), data);
        }
    }

    //
    // Permission states
    //

    @Override
    public void onPermissionCameraState(byte actionValue) {
        // The camera permission is granted at this point; the action tells a photo from a video
        // capture.
        switch (actionValue) {
            case ACTION_CAPTURE_IMAGE:
                startMediaRecorderActivity(true);
                break;

            case ACTION_CAPTURE_VIDEO:
                startMediaRecorderActivity(false);
                break;
        }
    }

    @Override
    public void onPermissionStorageState(byte actionValue) {
        switch (actionValue) {
            case ACTION_LOAD_IMAGE_GALLERY:
                JeeOPlusHelper.loadImageGallery(this);
                break;

            case ACTION_LOAD_VIDEO_GALLERY:
                JeeOPlusHelper.loadVideoGallery(this);
                break;

            // A generic picker for any openable file is shown. Without an app to handle it, the
            // exception is only tracked and nothing opens.
            case ACTION_LOAD_FILE: {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.grid_file)), JeeOPlusConstants.RESULT_LOAD_FILE);
                } catch (ActivityNotFoundException e) {
                    CoreApplication.trackException(e);
                }
                break;
            }
        }
    }

    @Override
    public void onPermissionLocationState(byte actionValue) {
        // With the permission granted, location must also be switched on; otherwise the settings
        // dialog is shown, and RESULT_LOCATION_SETTINGS resumes from there.
        if (actionValue == ACTION_SEND_LOCATION) {
            if (JeeOPlusHelper.isLocationEnabled(this)) {
                startLocationSendActivity();
            }
            else {
                JeeOPlusHelper.showLocationSettingsAlertDialog(this);
            }
        }
    }

    @Override
    public void onPermissionCallState(byte actionValue, Object data) {
        if (actionValue == ACTION_CALL) {
            // Dials the region and number that updateUserInfo copied from the contact data.
            JeeOPlusHelper.makeCall(this, mChatUserInfo.mRegion, mChatUserInfo.mPhoneNumber);
        }
    }

    //
    // MessagePreview.MessagePreviewListener
    //

    @Override
    public void onAnchored(MessagePreview messagePreview) {
    }

    /**
     * An anchored preview had the keyboard open for its reply, so the keyboard is hidden with it.
     */
    @Override
    public boolean onDismissed(MessagePreview messagePreview) {
        boolean isAnchored = messagePreview.isAnchored();
        // A preview other than the current one is dismissed without clearing the field, so a newer
        // preview stays tracked.
        if (mMessagePreview == messagePreview) {
            mMessagePreview = null;
        }
        return isAnchored;
    }

    //
    // JeeOPlusImageLoader, for the images of the service fragments.
    //

    @Override
    public ImageLoader getImageLoader() {
        // Created on first use and sized for thumbnails; clearImageLoader drops it, and the next
        // call builds a new one.
        if (mJeeOPlusImageLoaderDelegate == null) {
            mJeeOPlusImageLoaderDelegate = new JeeOPlusImageLoaderDelegate(this, false, getResources().getDimensionPixelSize(R.dimen.thumbnail_view_size));
        }
        return mJeeOPlusImageLoaderDelegate.getImageLoader();
    }

    @Override
    public void clearImageLoader() {
        if (mJeeOPlusImageLoaderDelegate != null) {
            mJeeOPlusImageLoaderDelegate.reset();
            mJeeOPlusImageLoaderDelegate = null;
        }
    }

    //
    // Called by the listeners, from their own threads.
    //

    public boolean isGroupChat() {
        // Read by the listeners from their own threads; it is set once in setControls.
        return mIsGroupChat;
    }

    public MultiUserChat getGroupChat() {
        return mGroupChat;
    }

    /**
     * A message of this chat, already stored. chatVisible is true when the user sees it arrive.
     */
    public void processMessage(JeeOPlusMessageStore.MessageDataBase messageData, boolean chatVisible) {
        // The tone is played on the caller's thread; only the list change is posted to the UI
        // thread.
        if (chatVisible) {
            playConversationTone();
        }
        // The message is handed to processNewMessage on the UI thread through
        // ChatRunnableCallback.
        runOnUiThread(new ChatRunnableCallback(this, ChatRunnableCallback.eAction.PROCESS_NEW_MESSAGE, messageData));
    }

    /**
     * A message of another chat: shown as a preview above this one.
     */
    public void showMessagePreview(String from, JeeOPlusMessageStore.MessageDataBase messageData, String displayName) {
        runOnUiThread(new ChatRunnableCallback(this, ChatRunnableCallback.eAction.MESSAGE_PREVIEW, from, messageData, displayName));
    }

    public boolean isMessagePreviewAnchored() {
        // The field is read once into a local, because the UI thread may set it to null between
        // the null check and isAnchored.
        MessagePreview messagePreview = mMessagePreview;
        return (messagePreview != null && messagePreview.isAnchored());
    }

    public void stateChanged(ChatState chatState) {
        runOnUiThread(new ChatRunnableCallback(this, ChatRunnableCallback.eAction.STATE_CHANGED, chatState));
    }

    /**
     * A delivered (2) or displayed (3) receipt, or 0 once a pending message went out.
     */
    public void processMessageEventNotification(String packetId, byte status) {
        // Ids that are not plain numbers do not match any message here and are ignored. Packets
        // that sendMessagePacket sends with a prefix, such as stickers and bitmaps, have such ids.
        long id;
        try {
            id = Long.parseLong(packetId);
        } catch (NumberFormatException e) {
            return;
        }

        int position = -1;
        try {
            mLock.lock();
            // The search runs from the end because receipts are mostly for recent messages; only
            // messages sent by this user (mPosition) are matched.
            for (int i = mMessageList.size() - 1; i >= 0; i--) {
                JeeOPlusMessageStore.MessageDataBase messageData = getListMessageData(i);
                if (messageData.mId == id && messageData.mPosition) {
                    // A status only moves forward, except that a pending message becomes sent.
                    if (messageData.mMessageStatus < status || messageData.mMessageStatus == JeeOPlusMessageStore.IS_NOTSENT) {
                        messageData.mMessageStatus = status;
                        position = i;
                    }
                    // The search stops at the first matching id, whether or not the status
                    // changed.
                    break;
                }
            }
        } finally {
            mLock.unlock();
        }

        // Only a changed status redraws its row, and the position is read under the lock before
        // the post.
        if (position != -1) {
            runOnUiThread(new ChatRunnableCallback(this, ChatRunnableCallback.eAction.NOTIFY_MESSAGE_ADAPTER_DATASET_CHANGED, position));
        }
    }

    /**
     * The transfer state of a pending file that PendingMessageDelegate sent.
     */
    public void setFileTransferUIState(long id, byte state) {
        // The message is found under the lock; the transfer state is written straight into the
        // loaded list entry, and a message that is not loaded changes nothing.
        JeeOPlusMessageStore.MessageDataBase messageData = findMessageData(id);
        if (messageData instanceof JeeOPlusMessageStore.ChatMediaData) {
            ((JeeOPlusMessageStore.ChatMediaData) messageData).mFileTransferStatus = state;
        }
        else if (messageData instanceof JeeOPlusMessageStore.ChatFileData) {
            ((JeeOPlusMessageStore.ChatFileData) messageData).mFileTransferStatus = state;
        }
        if (messageData != null) {
            runOnUiThread(new ChatRunnableCallback(this, ChatRunnableCallback.eAction.UPDATE_MEDIA_MESSAGE_STATE, messageData));
        }
    }

    /**
     * Reloads the newest messages of the store, keeping the window's start. Messages written by
     * other threads (pending sends, forwards, cancelled transfers) show up this way.
     */
    public void fetchLastMessageData(final boolean scrollToLastMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The runnable may run after onDestroy, or before setControls has made the
                // adapter, and then it does nothing.
                if (mIsDestroyed || mAdapter == null) {
                    return;
                }

                JeeOPlusMessageStore messageStore = JeeOPlusMessageStore.getInstance();
                int count = messageStore.getMessageCount(mToUserName);
                // mChatDataBound.mStartId is read outside the lock because only the UI thread,
                // which runs this, writes it.
                int startId = mChatDataBound.mStartId;
                // Whether the user was at the end is taken before the reload, so a reader scrolled
                // back in history is not moved.
                boolean isAtEnd = isLastMessageVisible();

                try {
                    mLock.lock();
                    mChatDataBound.mCount = count;
                    mMessageList.clear();
                    if (count > 0) {
                        // The window keeps its start but never exceeds two pages.
                        if (startId >= count || (count - startId) > 2 * ChatDataBound.MAX_MESSAGES_FETCH_COUNT) {
                            // With P the page size, a window that starts past the new end, or is
                            // longer than 2P, is restarted at count - P. Example: start 10 and
                            // count 10 + 2P + 1 gives start count - P, so P messages are loaded.
                            startId = Math.max(0, count - ChatDataBound.MAX_MESSAGES_FETCH_COUNT);
                        }
                        mChatDataBound.mStartId = startId;
                        mChatDataBound.mEndId = count - 1;
                        // The list is refilled with the whole range from startId to the newest
                        // message, both ends included.
                        mMessageList.addAll(messageStore.getMessages(mToUserName, getCurrentUserName(), startId, count - 1));
                    }
                    else {
                        // An empty store leaves an empty list and a cleared window.
                        mChatDataBound.clear();
                    }
                } finally {
                    mLock.unlock();
                }

                mAdapter.notifyDataSetChanged();
                // An explicit request, or a user who was already at the end, follows the new last
                // message.
                if (scrollToLastMessage || isAtEnd) {
                    scrollToLastMessage();
                }
            }
        });
    }

    /**
     * The message at an adapter position, as ImageShowActivity and the forward screen ask for it.
     * An unread marker gives the message it wraps.
     */
    public JeeOPlusMessageStore.MessageDataBase getChatMessageData(int pos) {
        try {
            mLock.lock();
            // An out-of-range position gives null rather than an exception, and the unread marker
            // is unwrapped by getListMessageData.
            return (pos >= 0 && pos < mMessageList.size()) ? getListMessageData(pos) : null;
        } finally {
            mLock.unlock();
        }
    }

    public void setPresenceStatus(String userName, Presence.Type presenceType, Presence.Mode presenceMode) {
        // Group presence is not tracked this way; only the partner of a one-to-one chat matches.
        if (!mIsGroupChat && mToUserName.equalsIgnoreCase(userName)) {
            mChatUserInfo.mPresenceType = presenceType;
            mChatUserInfo.mPresenceMode = presenceMode;
            // The last-activity text belonged to the old presence, so it is cleared and fetched
            // again by updatePresenceStatus.
            mChatUserInfo.mLastActivityDateTime = null;
            runOnUiThread(new ChatRunnableCallback(this, ChatRunnableCallback.eAction.PRESENCE_CHANGED));
        }
    }

    public void notifyContactUpdated(JeeOPlusUserData.UserData userData) {
        // The user name may carry a resource, so it is cut to its bare address before the
        // case-insensitive compare.
        if (mToUserName.equalsIgnoreCase(StringUtils.parseBareAddress(userData.mUserName))) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted to the UI thread; a destroyed screen skips the refresh.
                    if (!mIsDestroyed) {
                        refreshGroupChat();
                        updateUserInfo();
                        updatePresenceStatus();
                    }
                }
            });
        }
    }

    /**
     * The group of this chat was left or the user was removed from it.
     */
    public void notifyGroupLeft() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mIsDestroyed) {
                    // A null group object makes updateInputState hide the input with the
                    // not-joined bar and makes updatePresenceStatus show the left label.
                    mGroupChat = null;
                    updateInputState();
                    updatePresenceStatus();
                }
            }
        });
    }

    /**
     * Closes the store's open database, before another chat binds it to its own user.
     */
    public void closeMessageDatabase() {
        // The store is a single instance shared with other screens, so closing here affects every
        // user of it.
        JeeOPlusMessageStore.getInstance().closeDB();
    }

    /**
     * Service fragments drop shared updates while the user types, and only sound the tone.
     */
    public boolean isKeyboardVisibleAndHasMessageText() {
        // True only while the keyboard takes more than a quarter of the screen and the text field
        // holds text; a null field gives false.
        return mIsKeyboardVisible && mMessageText != null && !mMessageText.getText().toString().isEmpty();
    }

    public void playConversationTone() {
        // The tone plays only if the preference allows it and the tone generator exists, that is
        // between setControls and onDestroy.
        if (JeeOPlusPreferences.isConversationToneEnabled() && mConversationTone != null) {
            mConversationTone.play();
        }
    }

    public void showServiceUberFragment(ServiceUberFragment serviceUberFragment, boolean isError) {
        // The same fragment is not replaced again, so its state survives while only its option is
        // restarted.
        if (mServiceFragment != serviceUberFragment) {
            replaceServiceFragment(serviceUberFragment);
        }
        // An authorization error starts over with the booking options.
        serviceUberFragment.startOption(isError ? 0 : serviceUberFragment.getOption());
    }

    //
    // Called through ChatRunnableCallback on the UI thread.
    //

    void processNewMessage(JeeOPlusMessageStore.MessageDataBase messageData) {
        // A message posted before onDestroy can arrive after it and is dropped.
        if (mIsDestroyed) {
            return;
        }

        // Sharing notices first go to the tools panel and to the open service fragment, which
        // track the partner's session.
        if (messageData instanceof JeeOPlusMessageStore.JeeOPlusInfoSharingMessageData) {
            JeeOPlusMessageStore.JeeOPlusInfoSharingMessageData sharingMessageData = (JeeOPlusMessageStore.JeeOPlusInfoSharingMessageData) messageData;
            // In a group the nickname of the sharing publisher is kept, so a later join uses it.
            if (mIsGroupChat && sharingMessageData.mGroupNickName != null) {
                mSharingGroupNickName = sharingMessageData.mGroupNickName;
            }
            if (mSelectorFragment != null) {
                mSelectorFragment.processSharingMessageData(sharingMessageData);
            }
            if (mServiceFragment instanceof ServiceSharingData) {
                ((ServiceSharingData) mServiceFragment).processSharingMessageData(sharingMessageData);
            }
            // Only the start of a sharing session is stored; the other notices just update the
            // services.
            if (sharingMessageData.mStatusId != JeeOPlusConstants.SHARING_PUBLISHER_START) {
                return;
            }
        }

        // false marks it as received, so the list scrolls only if its end is in view; otherwise
        // the unread count grows.
        addNewMessage(messageData, false);
    }

    void updatePresenceStatus() {
        // The typing label has priority; the status comes back once typing ends through
        // updateStateChanged.
        if (mIsDestroyed || mIsTyping) {
            return;
        }

        String status = null;
        if (mIsGroupChat) {
            // Groups show the member count, or the left label while there is no group object.
            status = (mGroupChat == null) ? getString(R.string.chat_group_left) :
                    GroupChatHelper.makeGroupMembersLabel(mChatUserInfo.mGroupMemberCount);
        }
        else if (JeeOPlusHelper.isConnectAppUser(mToUserName)) {
            // The team account shows no status line.
            status = null;
        }
        else if (JeeOPlusConnection.isServerConnected() && mChatUserInfo.mPresenceType == Presence.Type.available) {
            // An available partner shows the mode text; away, xa and dnd also fetch the idle time,
            // which replaces the mode text when it arrives.
            status = getPresenceModeText(mChatUserInfo.mPresenceMode);
            // Away and busy users also show since when.
            if (mChatUserInfo.mLastActivityDateTime != null) {
                status = mChatUserInfo.mLastActivityDateTime;
            }
            else if (mChatUserInfo.mPresenceMode == Presence.Mode.away || mChatUserInfo.mPresenceMode == Presence.Mode.xa ||
                    mChatUserInfo.mPresenceMode == Presence.Mode.dnd) {
                // The fetch is asynchronous, so the mode text is shown now and replaced when the
                // result is posted as PRESENCE_CHANGED.
                fetchLastActivityStatus();
            }
        }
        else {
            // For an offline partner, or with no server connection, the cached "last seen" text is
            // shown; it is fetched only while connected and none is cached.
            status = mChatUserInfo.mLastActivityDateTime;
            if (status == null && JeeOPlusConnection.isServerConnected()) {
                fetchLastActivityStatus();
            }
        }

        // A null or empty status hides the line.
        setStatusText(status);
    }

    void hidePresenceControl() {
        // Only one-to-one chats hide the line this way, and never while the partner is typing.
        if (!mIsTyping && !mIsGroupChat) {
            setStatusText(null);
        }
    }

    void updateStateChanged(ChatState chatState) {
        if (mIsDestroyed) {
            return;
        }
        // Only composing counts as typing; paused, active, inactive and gone all bring the
        // presence status back.
        mIsTyping = (chatState == ChatState.composing);
        if (mIsTyping) {
            setStatusText(getString(R.string.chat_typing));
        }
        else {
            updatePresenceStatus();
        }
    }

    /**
     * -2 redraws the whole list.
     */
    void notifyChatMessageAdapterDataSetChanged(int position) {
        // Nothing happens before the adapter exists.
        if (mAdapter == null) {
            return;
        }
        // Example: a position of 3 in a 10-item list redraws one row, while -2, or any position
        // outside 0..count-1, redraws the whole list.
        if (position >= 0 && position < mAdapter.getItemCount()) {
            mAdapter.notifyItemChanged(position);
        }
        else {
            mAdapter.notifyDataSetChanged();
        }
    }

    void updateMediaMessageState(JeeOPlusMessageStore.MessageDataBase messageData) {
        // Only a loaded message is redrawn; one outside the window is left to the next load.
        int position = findMessagePosition(messageData.mId);
        if (position != -1) {
            notifyChatMessageAdapterDataSetChanged(position);
        }
    }

    void showMessagePreviewPopup(String from, JeeOPlusMessageStore.MessageDataBase messageData, String displayName) {
        // Previews appear only on a visible, live screen with the preview setting on.
        if (mIsDestroyed || mIsPaused || !JeeOPlusPreferences.isMessagePreviewEnabled()) {
            return;
        }
        // An anchored preview is being answered and stays.
        if (isMessagePreviewAnchored()) {
            // The anchored preview only updates its unread count, so an answer being typed is not
            // lost.
            mMessagePreview.updateUnreadMessagesCount();
            return;
        }

        // A floating preview is replaced by the newest one instead of stacking.
        dismissMessagePreview();
        mMessagePreview = new MessagePreview(this, messageData, this, from, displayName, true, mToolbar, false);
        mMessagePreview.show(true);
    }

    //
    // Message list, called by ChatMessageAdapter.
    //

    void onMessageClicked(int position) {
        // The message is read under the lock; the position can be stale after a reload, and then
        // null ends the click.
        JeeOPlusMessageStore.MessageDataBase messageData = getChatMessageData(position);
        if (messageData == null) {
            return;
        }
        hideToolsLayout();

        // Each message type opens its own viewer; types not listed here do nothing on a tap.
        if (messageData instanceof JeeOPlusMessageStore.ChatLocationData) {
            Intent intent = new Intent(this, LocationShowActivity.class);
            JeeOPlusMessageStore.ChatLocationData locationData = (JeeOPlusMessageStore.ChatLocationData) messageData;
            intent.putExtra(JeeOPlusConstants.INTENT_ADDRESS_DATA, new JeeOPlusAddressData(locationData.mLatitude, locationData.mLongitude, locationData.mAddress));
            startActivity(intent);
        }
        else if (messageData instanceof JeeOPlusMessageStore.ChatContactData) {
            // A contact card has no viewer, so a tap opens the same option sheet as a long press,
            // including add contact.
            onMessageLongClicked(position);
        }
        else if (messageData instanceof JeeOPlusMessageStore.ChatMediaData) {
            JeeOPlusMessageStore.ChatMediaData mediaData = (JeeOPlusMessageStore.ChatMediaData) messageData;
            // showMedia gets the list position too, so the image viewer can ask getChatMessageData
            // for the message.
            showMedia(mediaData.mUri.getPath(), mediaData.mMediaType, position);
        }
        else if (messageData instanceof JeeOPlusMessageStore.ChatFileData) {
            openFile(((JeeOPlusMessageStore.ChatFileData) messageData).mUri.getPath());
        }
        else if (messageData instanceof JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData) {
            JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData productData = (JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData) messageData;
            // Product and book links open only when the item data decoded; the last argument is
            // passed through to ShoppingHelper.launchUrl.
            if (productData.mData != null) {
                ShoppingHelper.launchUrl(this, productData.mRegion, productData.mData.getProductUrl(), 2);
            }
        }
        else if (messageData instanceof JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData) {
            JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData bookData = (JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData) messageData;
            if (bookData.mData != null) {
                ShoppingHelper.launchUrl(this, bookData.mRegion, bookData.mData.getProductUrl(), 2);
            }
        }
        else if (messageData instanceof JeeOPlusMessageStore.JeeOPlusStoryMessageData) {
            JeeOPlusMessageStore.JeeOPlusStoryMessageData storyData = (JeeOPlusMessageStore.JeeOPlusStoryMessageData) messageData;
            // A story opens its local image if it has one, otherwise its local video; with
            // neither, nothing happens.
            if (storyData.mMessageProto.hasLocalImagePath()) {
                showMedia(storyData.mMessageProto.getLocalImagePath(), JeeOPlusMessageStore.MESSAGE_TYPE_IMAGE, position);
            }
            else if (storyData.mMessageProto.hasLocalVideoPath()) {
                showMedia(storyData.mMessageProto.getLocalVideoPath(), JeeOPlusMessageStore.MESSAGE_TYPE_VIDEO, position);
            }
        }
        else if (messageData instanceof JeeOPlusMessageStore.JeeOPlusStoryLineMessageData) {
            JeeOPlusMessageStore.JeeOPlusStoryLineMessageData storyLineData = (JeeOPlusMessageStore.JeeOPlusStoryLineMessageData) messageData;
            if (storyLineData.mMessageProto.hasLocalImagePath()) {
                showMedia(storyLineData.mMessageProto.getLocalImagePath(), JeeOPlusMessageStore.MESSAGE_TYPE_IMAGE, position);
            }
            else if (storyLineData.mMessageProto.hasLocalVideoPath()) {
                showMedia(storyLineData.mMessageProto.getLocalVideoPath(), JeeOPlusMessageStore.MESSAGE_TYPE_VIDEO, position);
            }
        }
        else if (messageData instanceof JeeOPlusMessageStore.JeeOPlusInfoSharingMessageData) {
            // joinSharingSession accepts only received session-start notices.
            joinSharingSession((JeeOPlusMessageStore.JeeOPlusInfoSharingMessageData) messageData);
        }
    }

    void onMessageLongClicked(final int position) {
        final JeeOPlusMessageStore.MessageDataBase messageData = getChatMessageData(position);
        // The walkthrough sample is not in the store, so it gets no options.
        if (messageData == null || messageData == mWalkThroughMessage) {
            return;
        }

        // Info and welcome messages get no reply, forward or share options, only delete.
        boolean isInfo = (messageData instanceof JeeOPlusMessageStore.JeeOPlusInfoMessageData) ||
                (messageData instanceof JeeOPlusMessageStore.ChatWelcomeMessageData);
        boolean hasText = (messageData instanceof JeeOPlusMessageStore.ChatMessageData) ||
                (messageData instanceof JeeOPlusMessageStore.JeeOPlusMixedContentData) ||
                (messageData instanceof JeeOPlusMessageStore.JeeOPlusStoryMessageData) ||
                (messageData instanceof JeeOPlusMessageStore.JeeOPlusStoryLineMessageData);

        List<BottomSheetAdapter.BottomSheetItem> items = new ArrayList<>();
        // Replies are offered only while the input bar is shown, so there are none in a left group
        // or with a blocked user.
        if (!isInfo && isReplyAllowed()) {
            items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.chat_white, getString(R.string.chat_reply), OPTION_REPLY, false, (byte) 1));
        }
        if (hasText) {
            items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.content_copy_grey_24, getString(R.string.message_copy), OPTION_COPY, false, (byte) 1));
        }
        if (!isInfo) {
            items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.forward_24, getString(R.string.message_forward), OPTION_FORWARD, false, (byte) 1));
            items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.share_peer_white_36, getString(R.string.chat_share), OPTION_SHARE, false, (byte) 1));
        }
        // Contact cards also offer adding the card to the phone's contacts.
        if (messageData instanceof JeeOPlusMessageStore.ChatContactData) {
            items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.add_contact_24, getString(R.string.add_contact), OPTION_ADD_CONTACT, false, (byte) 2));
        }
        // A transfer of this user's still in flight offers cancel instead of delete, so a running
        // upload is not deleted under the service.
        if (isTransferInProgress(messageData)) {
            items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.cancel_24, getString(R.string.cancel), OPTION_CANCEL_TRANSFER, false, (byte) 3));
        }
        else {
            items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.delete_white_24, getString(R.string.delete), OPTION_DELETE, false, (byte) 3));
        }

        // The row stays highlighted while the sheet is open; the dismiss listener clears the
        // highlight.
        mAdapter.setSelectedPosition(position);
        final JeeOPlusBottomSheetDialog dialog = new JeeOPlusBottomSheetDialog(this);
        // The message is stored in the dialog, so the option acts on that message even if the list
        // has been reloaded meanwhile.
        dialog.setInfo(messageData);
        dialog.create(this, items, new JeeOPlusBottomSheetDialog.OnClickListener() {
            @Override
            public void onBottomSheetItemClick(BottomSheetAdapter.BottomSheetItem item) {
                onMessageOptionSelected(item.mId, (JeeOPlusMessageStore.MessageDataBase) dialog.getInfo());
            }

            @Override
            public void onBottomSheetCancel() {
            }
        });
        // mAdapter is checked because the dialog can be dismissed while the activity is being torn
        // down.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (mAdapter != null) {
                    mAdapter.setSelectedPosition(-1);
                }
            }
        });
    }

    /**
     * Jumps to the message replied to, loading its window from the store when it is not loaded.
     */
    void showReplyToMessage(JeeOPlusChatReplyToMessage.ChatReplyToMessageData replyTo) {
        if (replyTo == null) {
            return;
        }

        // The loaded window is searched first, from the newest message back.
        int position = findMessagePosition(replyTo.getId());
        if (position == -1) {
            // A message outside the window is looked up in the store; a negative result means it
            // was deleted, and a snackbar says so.
            int storePosition = JeeOPlusMessageStore.getInstance().getReplyToMessagePosition(mToUserName, replyTo.getId());
            if (storePosition < 0) {
                JeeOPlusHelper.showSnackbar(this, R.id.chat_layout_id, R.string.error_content_not_found);
                return;
            }
            loadMessages(storePosition);
            // List position = store position - window start, with the window loaded around the
            // message. Example: store position 120 in a window starting at 100 gives list position
            // 20.
            position = storePosition - mChatDataBound.mStartId;
        }
        // An offset of 0 puts the message at the top of the list.
        mLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * The message a reply refers to: from the loaded window, else from the store.
     */
    JeeOPlusMessageStore.MessageDataBase getReplyToMessageData(JeeOPlusChatReplyToMessage.ChatReplyToMessageData replyTo) {
        JeeOPlusMessageStore.MessageDataBase messageData = findMessageData(replyTo.getId());
        if (messageData == null) {
            JeeOPlusMessageStore messageStore = JeeOPlusMessageStore.getInstance();
            int position = messageStore.getReplyToMessagePosition(mToUserName, replyTo.getId());
            if (position >= 0) {
                // A range of one position reads just that message from the store.
                ArrayList<JeeOPlusMessageStore.MessageDataBase> messages = messageStore.getMessages(mToUserName, getCurrentUserName(), position, position);
                if (!messages.isEmpty()) {
                    messageData = messages.get(0);
                    // The store can return an unread marker that wraps the message, so it is
                    // unwrapped like getListMessageData does.
                    if (messageData instanceof JeeOPlusMessageStore.UnreadMessageData) {
                        messageData = ((JeeOPlusMessageStore.UnreadMessageData) messageData).mMessageDataBase;
                    }
                }
            }
        }
        return messageData;
    }

    String getReplyToDisplayName(JeeOPlusChatReplyToMessage.ChatReplyToMessageData replyTo) {
        String userName = replyTo.getUsername();
        // The reply's user name is compared with the local part of this user's JID, as
        // createReplyToData writes it, ignoring case.
        if (userName.equalsIgnoreCase(StringUtils.parseName(getCurrentUserName()))) {
            return getString(R.string.chat_you);
        }
        if (mIsGroupChat) {
            // Group authors are named by their display name, or by the raw user name when none is
            // known.
            String displayName = JeeOPlusHelper.getGroupUserDisplayName(userName);
            return (displayName != null) ? displayName : userName;
        }
        // In a one-to-one chat any other author is the partner.
        return mToDisplayName;
    }

    /**
     * One line telling what a message holds, for replies.
     */
    String getMessageDescription(JeeOPlusMessageStore.MessageDataBase messageData) {
        // Each type gives its own text: a message's text, a media label from getMediaDescription,
        // or the address, contact name or product label it carries.
        JeeOPlusApplication application = JeeOPlusApplication.getInstance();
        if (messageData instanceof JeeOPlusMessageStore.ChatMessageData) {
            return ((JeeOPlusMessageStore.ChatMessageData) messageData).mMessage;
        }
        if (messageData instanceof JeeOPlusMessageStore.ChatBitmapData) {
            return ((JeeOPlusMessageStore.ChatBitmapData) messageData).mMessageText;
        }
        if (messageData instanceof JeeOPlusMessageStore.ChatStickerBitmapData) {
            return JeeOPlusHelper.getMediaDescription(application, JeeOPlusMessageStore.MESSAGE_TYPE_STICKER_BITMAP);
        }
        if (messageData instanceof JeeOPlusMessageStore.ChatStickerGifData) {
            return JeeOPlusHelper.getMediaDescription(application, JeeOPlusMessageStore.MESSAGE_TYPE_STICKER_GIF);
        }
        if (messageData instanceof JeeOPlusMessageStore.ChatLocationData) {
            return ((JeeOPlusMessageStore.ChatLocationData) messageData).mAddress;
        }
        if (messageData instanceof JeeOPlusMessageStore.ChatContactData) {
            return ((JeeOPlusMessageStore.ChatContactData) messageData).mDisplayName;
        }
        if (messageData instanceof JeeOPlusMessageStore.JeeOPlusMixedContentData) {
            return ((JeeOPlusMessageStore.JeeOPlusMixedContentData) messageData).mMessage;
        }
        if (messageData instanceof JeeOPlusMessageStore.ChatMediaData) {
            return JeeOPlusHelper.getMediaDescription(application, ((JeeOPlusMessageStore.ChatMediaData) messageData).mMediaType);
        }
        if (messageData instanceof JeeOPlusMessageStore.ChatFileData) {
            JeeOPlusMessageStore.ChatFileData fileData = (JeeOPlusMessageStore.ChatFileData) messageData;
            return JeeOPlusHelper.getMediaDescription(application, fileData.mMediaType) + " " + fileData.mDisplayName;
        }
        if (messageData instanceof JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData) {
            JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData productData = (JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData) messageData;
            return (productData.mData != null) ? productData.mData.getLabel() : getString(R.string.notification_service_shopping_product);
        }
        if (messageData instanceof JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData) {
            JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData bookData = (JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData) messageData;
            return (bookData.mData != null) ? bookData.mData.getLabel() : getString(R.string.notification_service_shopping_book);
        }
        if (messageData instanceof JeeOPlusMessageStore.JeeOPlusStoryMessageData) {
            return PubSubStoryHelper.getMessageInfo(((JeeOPlusMessageStore.JeeOPlusStoryMessageData) messageData).mMessageProto);
        }
        if (messageData instanceof JeeOPlusMessageStore.JeeOPlusStoryLineMessageData) {
            return PubSubStoryLineHelper.getMessageInfo(((JeeOPlusMessageStore.JeeOPlusStoryLineMessageData) messageData).mMessageProto);
        }
        if (messageData instanceof JeeOPlusMessageStore.JeeOPlusInfoMessageData) {
            return ((JeeOPlusMessageStore.JeeOPlusInfoMessageData) messageData).mMessage;
        }
        // Unknown types give an empty string, so the reply bar shows only the name.
        return "";
    }

    //
    // Walkthrough (WalkThroughChatActivityHelper). UI element ids: 0 message text, 1 tools button,
    // 2/3/4/7/10 service selectors, 5/8/11 sharing controls, 6/9/12 sample sharing messages.
    //

    public void setWalkThroughStepId(byte subStepId) {
        // Stored so that onSaveInstanceState keeps the step and onBackPressed can tell a running
        // walkthrough.
        mWalkThroughSubStepId = subStepId;
    }

    public void walkthroughShowToolsLayout(int uiElementId) {
        // The selector is put into walkthrough mode while the step opens it, then set back.
        if (mSelectorFragment != null) {
            mSelectorFragment.configureWalkThrough(true);
        }

        switch (uiElementId) {
            case 2:
                showToolsLayout(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_FILETRANSFER);
                break;
            case 3:
                showToolsLayout(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_TAXI);
                break;
            case 4:
                showToolsLayout(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_SHOPPING);
                break;
            case 5: {
                // The shopping deals with their sharing control.
                hideToolsLayout();
                ServiceShoppingContainerFragment fragment = ServiceShoppingContainerFragment.newInstance(JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION), this, JeeOPlusConstants.LAYOUT_HORIZONTAL);
                replaceServiceFragment(fragment);
                fragment.setData(getSupportFragmentManager(), ServiceShoppingGridFragment.OPTION_ID_DEALS);
                break;
            }
            case 7:
                showToolsLayout(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_HOTELBOOKING);
                break;
            case 10:
                showToolsLayout(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_RESTAURANT);
                break;
        }

        if (mSelectorFragment != null) {
            mSelectorFragment.configureWalkThrough(false);
        }
        // Laid out at once, so the walkthrough can measure the panel this step just opened.
        layoutNow();
    }

    public void walkthroughAddShoppingSharingMessage() {
        // Each walkthrough sample differs only in the service id written into its notice.
        addWalkThroughSharingMessage(JeeOPlusConstants.SERVICE_ID_SHOPPING);
    }

    public void walkthroughAddRestaurantSharingMessage() {
        addWalkThroughSharingMessage(JeeOPlusConstants.SERVICE_ID_RESTAURANT);
    }

    public void walkthroughAddHotelBookingSharingMessage() {
        addWalkThroughSharingMessage(JeeOPlusConstants.SERVICE_ID_HOTELBOOKING);
    }

    /**
     * viewDimensions gets the width and height of the screen's content.
     */
    public void getViewDimensions(int[] viewDimensions) {
        // The window bottom of the content is top plus height. Example: top 72 and height 1848
        // give 1920.
        View view = findViewById(R.id.chat_parent_layout_id);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        viewDimensions[0] = view.getWidth();
        viewDimensions[1] = location[1] + view.getHeight();
    }

    /**
     * location gets x, y (window), width and height of the element, all 0 when it is not shown.
     */
    public void getUIElementLocation(int uiElementId, int[] location) {
        // Elements 5, 8 and 11 live inside fragments and 6, 9 and 12 are the sample message row;
        // the rest are found by findUIElement.
        View view = null;
        switch (uiElementId) {
            case 5:
                if (mServiceFragment != null && mServiceFragment.getView() != null) {
                    view = mServiceFragment.getView().findViewById(R.id.service_share_id);
                }
                break;

            case 8:
            case 11:
                // Elements 8 and 11 are the sharing control of the service that the tools panel
                // hosts, reached through its fragment view.
                if (mSelectorFragment != null && mSelectorFragment.getServiceSharingData() instanceof Fragment) {
                    View fragmentView = ((Fragment) mSelectorFragment.getServiceSharingData()).getView();
                    view = (fragmentView != null) ? fragmentView.findViewById(R.id.service_share_id) : null;
                }
                break;

            case 6:
            case 9:
            case 12: {
                // -1 matches no message when there is no sample, so no view is found.
                int position = findMessagePosition(mWalkThroughMessage != null ? mWalkThroughMessage.mId : -1);
                view = (position != -1) ? mLayoutManager.findViewByPosition(position) : null;
                break;
            }

            default:
                view = findUIElement(uiElementId);
                break;
        }

        // The array has to hold four ints: x and y from getLocationInWindow, then width and
        // height.
        if (view != null) {
            view.getLocationInWindow(location);
            location[2] = view.getWidth();
            location[3] = view.getHeight();
        }
        else {
            // A missing view gives all zeros, for example before a fragment has created its views.
            location[0] = location[1] = location[2] = location[3] = 0;
        }
    }

    public int getUIElementHorizontalCenter(int uiElementId) {
        View view = findUIElement(uiElementId);
        if (view != null) {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            return location[0] + view.getWidth() / 2;
        }
        // Elements that are not in this activity's views, such as tools selector tabs, are asked
        // of the selector fragment; without it the result is 0.
        return (mSelectorFragment != null) ? mSelectorFragment.getUIElementHorizontalCenter(uiElementId) : 0;
    }

    /**
     * Distance from the bottom of the screen to the top of the chat tools, or of the message input
     * while the tools are hidden.
     */
    public int getChatToolsHeight() {
        int[] dimensions = new int[2];
        getViewDimensions(dimensions);
        View view = mIsToolsLayoutVisible ? mToolsLayout : mInputLayout;
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Example: a content bottom of 1920 and a panel top at 1300 give 620.
        return dimensions[1] - location[1];
    }

    //
    // Private
    //

    private void setControls() {
        // Groups are told apart by the form of the JID alone, before anything else is built.
        mIsGroupChat = JeeOPlusConnection.isGroupJID(mToUserName);

        // The cache is filled before the adapter is made, because the adapter and the unread
        // control read these drawables.
        mBitmapCache = new JeeOPlusBitmapCache();
        JeeOPlusHelper.addProfileImage(this, mBitmapCache);
        JeeOPlusHelper.addNotificationIcons(this, mBitmapCache);
        mBitmapCache.put(JeeOPlusConstants.IMAGE_PLAY, ContextCompat.getDrawable(this, R.drawable.action_play_over_video_white));
        mBitmapCache.put(JeeOPlusConstants.IMAGE_UNREAD_BACKGROUND_GREY, ContextCompat.getDrawable(this, R.drawable.chat_messagelayout_action_grey_background));
        mBitmapCache.put(JeeOPlusConstants.IMAGE_UNREAD_BACKGROUND_WHITE, ContextCompat.getDrawable(this, R.drawable.chat_messagelayout_action_white_background));
        mBitmapCache.put(JeeOPlusConstants.IMAGE_FORWARD_BACKGROUND_GREY, ContextCompat.getDrawable(this, R.drawable.chat_messagelayout_action_grey_background));
        mBitmapCache.put(JeeOPlusConstants.IMAGE_FORWARD_BACKGROUND_WHITE, ContextCompat.getDrawable(this, R.drawable.chat_messagelayout_action_white_background));

        // The tone used by playConversationTone for sent and received messages.
        mConversationTone = new JeeOPlusToneGenerator();
        mConversationTone.initialize(JeeOPlusToneGenerator.TONE_TYPE_NEW_MESSAGE);

        // Toolbar
        mToolbar = (Toolbar) findViewById(R.id.chat_toolbar_id);
        // Name and status take the theme's toolbar title colour.
        int titleColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorActionbarTitle));
        TextView displayNameCtl = (TextView) findViewById(R.id.chat_toolbar_displayname_id);
        displayNameCtl.setTextColor(titleColor);
        mStatusCtl = (TextView) findViewById(R.id.chat_toolbar_status_id);
        mStatusCtl.setTextColor(titleColor);
        findViewById(R.id.chat_toolbar_back_id).setOnClickListener(this);
        findViewById(R.id.chat_toolbar_user_layout_id).setOnClickListener(this);
        setImageControl(R.id.chat_toolbar_option_menu_id, R.drawable.more_horizontal_white_36);
        // Paints the chat background that ChatHelper keeps for this chat.
        ChatHelper.setChatBackground(this, mToolbar);

        // Message list
        mRecyclerView = (RecyclerView) findViewById(R.id.chat_recyclerview_id);
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // Stacking from the end keeps a short conversation at the bottom, next to the input.
        mLayoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter shares mMessageList by reference, so every list change must be followed by a
        // notify call on the UI thread.
        mAdapter = new ChatMessageAdapter(this, mMessageList, mBitmapCache, mIsGroupChat);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The list changes only after the scroll callback, one page at a time.
                if (!mIsPagingPosted) {
                    mIsPagingPosted = true;
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is cleared before paging, so scrolls that the paging itself
                            // causes can post the next run.
                            mIsPagingPosted = false;
                            if (!mIsDestroyed) {
                                onMessageListScrolled();
                            }
                        }
                    });
                }
            }
        });

        mUnreadCountCtl = (TextView) findViewById(R.id.chat_unread_count_id);
        mUnreadCountCtl.setOnClickListener(this);
        mUnreadCountCtl.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expand_more_grey_24, 0);
        mUnreadCountCtl.setTextColor(getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorUnreadMessageText)));
        // The unread control uses the cached action backgrounds.
        ChatHelper.setUnreadControlBackground(mUnreadCountCtl, mBitmapCache);

        // Input
        mInputLayout = findViewById(R.id.chat_input_layout_id);
        mMessageText = (EmotIconEditText) findViewById(R.id.chat_edit_text);
        mMessageText.setOnClickListener(this);
        mMessageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including setText("") after a send, updates the send icon and the
                // typing state.
                onMessageTextChanged(s.length() > 0);
            }
        });
        mMessageText.setOnKeyPreImeListener(new EmotIconEditText.onKeyPreImeListener() {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // Keys are not consumed, so back still reaches the activity.
                return false;
            }

            @Override
            public void handleInputConnection(Uri uri, String mimeType) {
                // Content the keyboard commits (GIFs, images) is sent as media.
                String fileName = JeeOPlusHelper.getRealMediaPathFromURI(getContentResolver(), uri);
                if (fileName == null || fileName.isEmpty()) {
                    fileName = JeeOPlusMediaHelper.getFileUsingFileDescriptor(getContentResolver(), uri, mimeType, false, false);
                }
                if (isMediaFileSendable(fileName)) {
                    sendMediaMessage(JeeOPlusHelper.isGifImage(fileName) ? JeeOPlusMessageStore.MESSAGE_TYPE_GIF : JeeOPlusMessageStore.MESSAGE_TYPE_IMAGE, fileName);
                }
            }
        });
        // Enter-to-send depends on the preference read at this point; changing it takes effect the
        // next time the screen is built.
        setEnterKeyAction();

        mSendCtl = (ImageView) findViewById(R.id.chat_send_id);
        mSendCtl.setOnClickListener(this);
        setImageControl(R.id.chat_emoticons_id, R.drawable.emoticon_smileyyellow);
        setImageControl(R.id.chat_stickers_id, R.drawable.sticker_general_male);
        setImageControl(R.id.chat_tools_id, R.drawable.chat_tools_filetransfer_grey_36);
        setImageControl(R.id.chat_replyto_close_id, R.drawable.cancel_24);
        // The send button starts in its empty state, which opens quick replies.
        onMessageTextChanged(false);

        mToolsLayout = findViewById(R.id.chat_tools_framelayout_id);

        mChatQuickReplyControl = new ChatQuickReplyControl(this);
        FrameLayout quickReplyLayout = (FrameLayout) findViewById(R.id.chat_quickreply_layout_id);
        quickReplyLayout.addView(mChatQuickReplyControl.getView());
        // The quick replies start hidden; the second argument is false here, unlike the call from
        // the send button.
        mChatQuickReplyControl.setVisibility(false, false);

        // The keyboard listener must be in place before any panel is shown, because the tools
        // panel takes its height from it.
        setKeyboardListener();

        // -2, -2 are passed through to the selector as given.
        mBackgroundImageSelector = new SettingsBackgroundImageSelector(this, new Runnable() {
            @Override
            public void run() {
                ChatHelper.setChatBackground(ChatActivity.this, mToolbar);
            }
        }, -2, -2);

        // Listeners are registered before loading, so a message arriving during the load is posted
        // and not lost.
        registerListeners();

        // The user name and the opener's name are set before updateUserInfo fills in the rest.
        mChatUserInfo.mUserName = mToUserName;
        mChatUserInfo.mDisplayName = mToDisplayName;
        updateUserInfo();
        updateInputState();

        // The store's database is closed first, so the following load opens it for this chat.
        closeMessageDatabase();
        // -1 opens the chat at the first unread message, or at the last message.
        loadMessages(-1);
        // Reading the chat marks it read in the background and sends displayed receipts.
        markMessagesReadAsync();
        // The notification for this chat is removed, since the chat is now open.
        JeeOPlusHelper.cancelNotification(this, mToUserName);

        // Typing state goes only to a single partner, so groups have no state thread.
        if (!mIsGroupChat) {
            mChatStateThread = new ChatStateThread(mToUserName);
            mChatStateThread.start();
        }

        // The status is set after the user info, since it reads the presence that updateUserInfo
        // filled in.
        updatePresenceStatus();
        // The walkthrough is armed last, once all controls exist.
        setWalkThrough();
    }

    private void setImageControl(int viewId, int resId) {
        // Used only for views that this activity handles in onClick.
        ImageView imageCtl = (ImageView) findViewById(viewId);
        imageCtl.setImageResource(resId);
        imageCtl.setOnClickListener(this);
    }

    private void registerListeners() {
        JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
        JeeOPlusMessageListener messageListener = conn.getJeeOPlusMessageListener();

        if (mIsGroupChat) {
            // A group not yet joined gives null here, which updateInputState turns into the
            // not-joined bar.
            mGroupChat = conn.getGroupChat(mToUserName);
        }
        else {
            // The chat of an earlier conversation is reused, so incoming messages on it match.
            mChat = messageListener.getChat(mToUserName);
            if (mChat == null) {
                // A new chat is bound to the "/default" resource of the partner and stored in the
                // listener for later screens.
                mChat = conn.getConnection().getChatManager().createChat(mToUserName + "/default", messageListener);
                messageListener.putChat(mToUserName, mChat);
            }
        }

        // For groups mChat is null; the listener still gets this activity.
        messageListener.setChatActivity(mChat, this);
        conn.getJeeOPlusFileTransferListener().setChatActivity(this);
        conn.getJeeOPlusMessageEventNotificationListener().setChatActivity(this);
        JeeOPlusGroupSubjectUpdatedListener.getInstance().setChatActivity(this);
        IQRosterResult.getInstance().getRosterContacts().setChatActivity(this);
        // The network manager learns which chat is open, which onDestroy clears by passing null.
        conn.getJeeOPlusNetworkManager().setCurrentChatUserName(mToUserName);
    }

    /**
     * Loads the window of messages around position, or around the first unread message (else
     * the last one) for -1, and scrolls there.
     */
    private void loadMessages(int position) {
        JeeOPlusMessageStore messageStore = JeeOPlusMessageStore.getInstance();
        // The count is read before the lock is taken; the store query runs under the lock.
        int count = messageStore.getMessageCount(mToUserName);
        int scrollPosition;

        try {
            mLock.lock();
            mChatDataBound.setCount(count);
            mMessageList.clear();
            // An empty store gives an empty list and no scroll.
            if (mChatDataBound.isEmpty()) {
                mChatDataBound.clear();
                scrollPosition = -1;
            }
            else {
                if (position < 0) {
                    int unreadPosition = messageStore.getFirstUnreadMessagePosition(mToUserName);
                    // Without unread messages the chat opens at its newest message, count - 1.
                    position = (unreadPosition >= 0) ? unreadPosition : count - 1;
                }
                // The window is placed around position, and mStartId and mEndId then give the
                // range that is fetched.
                mChatDataBound.setDataBoundToFetchData(position);
                mMessageList.addAll(messageStore.getMessages(mToUserName, getCurrentUserName(), mChatDataBound.mStartId, mChatDataBound.mEndId));
                // The scroll target is position converted to a list position, so the first unread
                // message, or the requested one, is at the top.
                scrollPosition = position - mChatDataBound.mStartId;
            }
        } finally {
            mLock.unlock();
        }

        mAdapter.notifyDataSetChanged();
        if (scrollPosition >= 0) {
            mLayoutManager.scrollToPositionWithOffset(scrollPosition, 0);
        }
    }

    /**
     * Pages in older messages at the top of the list and newer ones at its bottom, one page of
     * the store at a time.
     */
    private void onMessageListScrolled() {
        // Paging runs after each scroll, through the post in setControls.
        int firstPosition = mLayoutManager.findFirstVisibleItemPosition();
        int lastPosition = mLayoutManager.findLastVisibleItemPosition();
        JeeOPlusMessageStore messageStore = JeeOPlusMessageStore.getInstance();

        // Older messages are loaded when the first row shows and the window does not start at 0.
        if (firstPosition == 0 && mChatDataBound.mStartId > 0 && !mMessageList.isEmpty()) {
            // Example: start 30 with page P = 20 loads 10..29; start 5 loads 0..4, since the start
            // is clamped to 0.
            int startId = Math.max(0, mChatDataBound.mStartId - ChatDataBound.MAX_MESSAGES_FETCH_COUNT);
            ArrayList<JeeOPlusMessageStore.MessageDataBase> messages = messageStore.getMessages(mToUserName, getCurrentUserName(), startId, mChatDataBound.mStartId - 1);
            try {
                mLock.lock();
                // The page is put before the current items, so existing list positions move by the
                // page size.
                mMessageList.addAll(0, messages);
                mChatDataBound.mStartId = startId;
            } finally {
                mLock.unlock();
            }
            // A range insert, not a full redraw, lets the list keep the visible rows in place.
            mAdapter.notifyItemRangeInserted(0, messages.size());
        }
        else if (lastPosition == mMessageList.size() - 1 && mChatDataBound.mEndId < mChatDataBound.mCount - 1) {
            // Newer messages are loaded when the last row shows and the window ends before the
            // newest stored message, up to one page, capped at mCount - 1.
            int endId = Math.min(mChatDataBound.mCount - 1, mChatDataBound.mEndId + ChatDataBound.MAX_MESSAGES_FETCH_COUNT);
            ArrayList<JeeOPlusMessageStore.MessageDataBase> messages = messageStore.getMessages(mToUserName, getCurrentUserName(), mChatDataBound.mEndId + 1, endId);
            // The insert position is taken before the add, for the range notify.
            int insertPosition = mMessageList.size();
            try {
                mLock.lock();
                mMessageList.addAll(messages);
                mChatDataBound.mEndId = endId;
            } finally {
                mLock.unlock();
            }
            mAdapter.notifyItemRangeInserted(insertPosition, messages.size());
        }

        // Reaching the real end clears the unread control.
        if (isLastMessageVisible()) {
            mUnreadCount = 0;
            mUnreadCountCtl.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a message that was just stored to the end of the conversation. Received messages
     * scroll the list only when its end is shown; otherwise they are counted on the unread
     * control.
     */
    private void addNewMessage(JeeOPlusMessageStore.MessageDataBase messageData, boolean isSent) {
        // Whether the user sees the end is checked before the list changes.
        boolean isAtEnd = isLastMessageVisible();
        boolean isWindowAtEnd;

        try {
            mLock.lock();
            // The store already holds the message, so the count grows by one; the message joins
            // the list only if the window reached the old end.
            isWindowAtEnd = mChatDataBound.isEmpty() || mChatDataBound.mEndId == mChatDataBound.mCount - 1;
            mChatDataBound.mCount++;
            if (isWindowAtEnd) {
                mChatDataBound.mEndId = mChatDataBound.mCount - 1;
                mMessageList.add(messageData);
            }
        } finally {
            mLock.unlock();
        }

        // With an older window loaded, a sent message reloads the window at the end so the user
        // sees it, and a received one only adds to the unread count.
        if (!isWindowAtEnd) {
            // The newest messages are not loaded: the window moves to them.
            if (isSent) {
                loadMessages(mChatDataBound.mCount - 1);
            }
            else {
                showUnreadCount();
            }
            return;
        }

        // The list scrolls for this user's own messages, or when the end was in view.
        mAdapter.notifyItemInserted(mMessageList.size() - 1);
        if (isSent || isAtEnd) {
            scrollToLastMessage();
        }
        else {
            showUnreadCount();
        }
    }

    /**
     * A group joined after the screen opened becomes usable.
     */
    private void refreshGroupChat() {
        // Only a group chat without its group object looks it up again; the input comes back once
        // the group is found.
        if (mIsGroupChat && mGroupChat == null) {
            mGroupChat = JeeOPlusConnection.getInstance().getGroupChat(mToUserName);
            if (mGroupChat != null) {
                updateInputState();
            }
        }
    }

    private void showUnreadCount() {
        mUnreadCount++;
        mUnreadCountCtl.setVisibility(View.VISIBLE);
        // The count is formatted in the app's locale so its digits match the language.
        mUnreadCountCtl.setText(String.format(JeeOPlusLocaleHelper.getLocale(), "%d", mUnreadCount));
    }

    private void scrollToLastMessage() {
        // If the window does not hold the newest messages, it is reloaded at the end before
        // scrolling.
        if (mChatDataBound.mEndId < mChatDataBound.mCount - 1) {
            loadMessages(mChatDataBound.mCount - 1);
        }
        if (!mMessageList.isEmpty()) {
            mRecyclerView.scrollToPosition(mMessageList.size() - 1);
        }
        // The unread count and its control are reset here, wherever the scroll came from.
        mUnreadCount = 0;
        mUnreadCountCtl.setVisibility(View.GONE);
    }

    private boolean isLastMessageVisible() {
        // The end counts as visible when the list is empty, when the list has no layout yet
        // (NO_POSITION), or when the window holds the newest message and the last row is shown.
        return mMessageList.isEmpty() ||
                (mChatDataBound.mEndId == mChatDataBound.mCount - 1 && mLayoutManager.findLastVisibleItemPosition() >= mMessageList.size() - 1) ||
                mLayoutManager.findLastVisibleItemPosition() == RecyclerView.NO_POSITION;
    }

    private JeeOPlusMessageStore.MessageDataBase getListMessageData(int position) {
        JeeOPlusMessageStore.MessageDataBase messageData = mMessageList.get(position);
        // Unread markers wrap the real message, so callers always get the message itself.
        if (messageData instanceof JeeOPlusMessageStore.UnreadMessageData) {
            messageData = ((JeeOPlusMessageStore.UnreadMessageData) messageData).mMessageDataBase;
        }
        return messageData;
    }

    private int findMessagePosition(long id) {
        try {
            mLock.lock();
            // The search runs from the newest entry back; an id that is not loaded gives -1.
            for (int i = mMessageList.size() - 1; i >= 0; i--) {
                if (getListMessageData(i).mId == id) {
                    return i;
                }
            }
            return -1;
        } finally {
            mLock.unlock();
        }
    }

    private JeeOPlusMessageStore.MessageDataBase findMessageData(long id) {
        try {
            mLock.lock();
            // findMessagePosition locks again; this works because the lock is reentrant.
            int position = findMessagePosition(id);
            return (position != -1) ? getListMessageData(position) : null;
        } finally {
            mLock.unlock();
        }
    }

    private void updateMediaMessageStateAsync(long messageId) {
        // The lookup runs on the caller's thread under the lock; only the redraw is posted.
        JeeOPlusMessageStore.MessageDataBase messageData = findMessageData(messageId);
        if (messageData != null) {
            runOnUiThread(new ChatRunnableCallback(this, ChatRunnableCallback.eAction.UPDATE_MEDIA_MESSAGE_STATE, messageData));
        }
    }

    private boolean isChatUser(String to) {
        // Null gives false; resources are stripped and case is ignored, so "a@x/phone" matches
        // "A@x".
        return (to != null) && mToUserName.equalsIgnoreCase(StringUtils.parseBareAddress(to));
    }

    private String getCurrentUserName() {
        // The current user's JID, the sender of every message this screen stores.
        return CurrentUserData.getInstance().getUserName();
    }

    /**
     * Marks this chat's messages read and displayed (the sender gets the displayed receipts) and
     * clears the chat list's unread count.
     */
    private void markMessagesReadAsync() {
        // The JID is copied into a final local for the worker thread.
        final String userName = mToUserName;
        JeeOPlusChatListStore chatListStore = JeeOPlusChatListStore.getInstance();
        // The in-memory unread count is cleared at once so the chat list shows no badge; the store
        // and database are updated on the worker.
        chatListStore.resetUnreadChatInfoMessages(userName);

        // Marking read and displayed runs on a worker because it writes the database.
        Thread thread = new Thread() {
            @Override
            public void run() {
                JeeOPlusMessageStore messageStore = JeeOPlusMessageStore.getInstance();
                messageStore.markAllMessagesRead(userName);
                messageStore.markAllMessagesDisplayed(userName);
                JeeOPlusChatListStore.getInstance().resetUnreadChatInfoMessagesInDB(userName);
            }
        };
        thread.start();
    }

    private void refreshChatFragment() {
        // The chat list is refreshed only when its fragment exists.
        ChatFragment chatFragment = JeeOPlusConnection.getInstance().getJeeOPlusMessageListener().getChatFragment();
        if (chatFragment != null) {
            chatFragment.refreshChatInfoState(mToUserName);
        }
    }

    /**
     * Header: display name and image of the user or group.
     */
    private void updateUserInfo() {
        ImageView imageCtl = (ImageView) findViewById(R.id.chat_toolbar_image_id);
        TextView displayNameCtl = (TextView) findViewById(R.id.chat_toolbar_displayname_id);
        Bitmap displayImage = null;
        Presence.Mode presenceMode = null;

        // The header starts from the opener's name; the team account, the group data or the
        // contact data can replace it.
        mChatUserInfo.mDisplayName = mToDisplayName;
        if (JeeOPlusHelper.isConnectAppUser(mToUserName)) {
            mChatUserInfo.mDisplayName = getString(R.string.jeeoplus_team_displayname);
        }
        else if (mIsGroupChat) {
            // Groups use only the cached user data: name, member count, GIF flag and image.
            JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(mToUserName);
            if (userData != null) {
                mChatUserInfo.mDisplayName = userData.mDisplayName;
                mChatUserInfo.mGroupMemberCount = userData.mGroupMemberCount;
                mChatUserInfo.mIsGifImage = userData.isDisplayGifImage();
                displayImage = userData.mDisplayImage;
            }
        }
        else {
            // Roster favourite first, then phone contact, then cached user data.
            RosterContacts.RosterInfo rosterInfo = JeeOPlusHelper.getRosterInfo(mToUserName);
            PhoneContacts.ContactInfo contactInfo = JeeOPlusHelper.getPhoneContactInfo(mToUserName);
            JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(mToUserName);
            // The phone contact is the default source; a roster entry that is not partial replaces
            // it.
            CommonUserData commonUserData = contactInfo;
            if (rosterInfo != null) {
                mChatUserInfo.mPresenceType = rosterInfo.mPresenceType;
                mChatUserInfo.mPresenceMode = rosterInfo.mPresenceMode;
                // Partial roster entries still give presence, but not name or image.
                mChatUserInfo.mIsFavorite = !rosterInfo.mIsPartial;
                if (mChatUserInfo.mIsFavorite) {
                    commonUserData = rosterInfo;
                }
            }
            // Without roster or phone data the cached user data is used.
            if (commonUserData == null) {
                commonUserData = userData;
            }
            if (commonUserData != null) {
                // Cached user data never replaces the opener's name, and an empty contact name
                // leaves it unchanged.
                if (commonUserData != userData && !commonUserData.mDisplayName.isEmpty()) {
                    mChatUserInfo.mDisplayName = commonUserData.mDisplayName;
                }
                mChatUserInfo.mRegion = commonUserData.mRegion;
                mChatUserInfo.mPhoneNumber = commonUserData.mPhoneNumber;
                mChatUserInfo.mStatusMessage = commonUserData.mStatusMessage;
                // The phone contact's image comes from its getter; other sources give their image
                // field.
                displayImage = (commonUserData == contactInfo) ? contactInfo.getDisplayImage() : commonUserData.mDisplayImage;
            }
            // If the chosen source had no image, the phone contact's image is tried.
            if (displayImage == null && contactInfo != null) {
                displayImage = contactInfo.getDisplayImage();
            }
            // The flag records whether the cached user data holds a video profile image.
            mChatUserInfo.mHasVideoImage = (userData != null && userData.mDisplayVideoImage != null);
            presenceMode = mChatUserInfo.mPresenceMode;
        }

        // With no name from any source, the local part of the JID is shown.
        if (mChatUserInfo.mDisplayName == null || mChatUserInfo.mDisplayName.isEmpty()) {
            mChatUserInfo.mDisplayName = StringUtils.parseName(mToUserName);
        }
        displayNameCtl.setText(mChatUserInfo.mDisplayName);

        // A found image is shown round and the coloured background is removed; otherwise a default
        // image is shown on a background set from the JID.
        if (displayImage != null) {
            mChatUserInfo.mDisplayImageDrawable = CoreHelper.getProfileImageControlRounded(this, displayImage);
            imageCtl.setImageDrawable(mChatUserInfo.mDisplayImageDrawable);
            JeeOPlusBackCompat.setBackground(imageCtl, null);
        }
        else {
            mChatUserInfo.mDisplayImageDrawable = null;
            if (mIsGroupChat) {
                imageCtl.setImageDrawable(mBitmapCache.get(JeeOPlusConstants.IMAGE_GROUP_EMPTY_PROFILE));
            }
            else {
                JeeOPlusHelper.setEmptyProfileImage(imageCtl, mBitmapCache, presenceMode);
            }
            CoreHelper.setProfileImageControlBackground(mToUserName, imageCtl);
        }
    }

    private String getPresenceModeText(Presence.Mode presenceMode) {
        // A null or unknown mode falls through to "available".
        if (presenceMode == Presence.Mode.chat) {
            return getString(R.string.presence_chat);
        }
        if (presenceMode == Presence.Mode.away) {
            return getString(R.string.presence_away);
        }
        if (presenceMode == Presence.Mode.xa) {
            return getString(R.string.presence_extendedaway);
        }
        if (presenceMode == Presence.Mode.dnd) {
            return getString(R.string.presence_dnd);
        }
        return getString(R.string.presence_available);
    }

    private void setStatusText(String status) {
        // An empty status hides the line, just like null.
        if (status != null && !status.isEmpty()) {
            mStatusCtl.setVisibility(View.VISIBLE);
            mStatusCtl.setText(status);
        }
        else {
            mStatusCtl.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the server for the user's last activity (XEP-0012) on a worker thread: "last seen" for
     * offline users, the idle time for away ones.
     */
    private void fetchLastActivityStatus() {
        // The fields are copied for the worker thread, so the query matches the presence current
        // when it started.
        final String userName = mToUserName;
        final Presence.Type presenceType = mChatUserInfo.mPresenceType;
        final Presence.Mode presenceMode = mChatUserInfo.mPresenceMode;

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
                    // Offline users are asked by bare address (time since logout), online ones on
                    // their "/default" resource (idle time).
                    boolean isAvailable = (presenceType == Presence.Type.available);
                    // LastActivityManager.getLastActivity is the Smack call for the last-activity
                    // query.
                    LastActivity lastActivity = LastActivityManager.getLastActivity(conn.getConnection(), isAvailable ? userName + "/default" : userName);
                    if (lastActivity != null) {
                        // The idle time comes in seconds and is turned into milliseconds. Example:
                        // 300 s gives a date five minutes before now.
                        long idleTimeInMSec = lastActivity.getIdleTime() * 1000L;
                        Date date = new Date(Calendar.getInstance().getTime().getTime() - idleTimeInMSec);
                        String formattedTime = JeeOPlusHelper.getFormattedTime(date, JeeOPlusLocaleHelper.getLocale());
                        String status;
                        // Offline gives "last seen" plus the time; online gives the mode text plus
                        // the time, or the mode text alone when the idle time is 0.
                        if (!isAvailable) {
                            status = getString(R.string.lastseen) + " " + formattedTime;
                        }
                        else {
                            status = getPresenceModeText(presenceMode);
                            if (idleTimeInMSec > 0) {
                                status = status + " " + formattedTime;
                            }
                        }
                        // The text is cached in mChatUserInfo, so updatePresenceStatus shows it
                        // without a new query.
                        mChatUserInfo.mLastActivityDateTime = status;
                        runOnUiThread(new ChatRunnableCallback(ChatActivity.this, ChatRunnableCallback.eAction.PRESENCE_CHANGED));
                        return;
                    }
                } catch (Exception e) {
                    // last activity is optional; a failure only hides it
                }
                // A failed or empty query hides the line only for an unavailable partner; an
                // available one keeps its mode text.
                if (presenceType != Presence.Type.available) {
                    runOnUiThread(new ChatRunnableCallback(ChatActivity.this, ChatRunnableCallback.eAction.HIDE_PRESENCE));
                }
            }
        };
        thread.start();
    }

    /**
     * Input is off for a left group, a blocked user and the team account; an info bar says why.
     */
    private void updateInputState() {
        LinearLayout infoBarLayout = (LinearLayout) findViewById(R.id.chat_infobar_layout_id);
        // The bar is rebuilt on each call, so one reason shows at a time.
        infoBarLayout.removeAllViews();

        String description = null;
        if (mIsGroupChat && mGroupChat == null) {
            // The group's name takes the place of the "#" in the message.
            description = getString(R.string.group_not_joined).replace("#", mChatUserInfo.mDisplayName);
        }
        else if (!mIsGroupChat && JeeOPlusContactList.isUserBlocked(mToUserName)) {
            description = getString(R.string.chat_blocked_message);
        }

        boolean isInputEnabled = (description == null);
        // Hiding the input also closes the tools panel and, through isReplyAllowed, removes the
        // reply option.
        mInputLayout.setVisibility(isInputEnabled ? View.VISIBLE : View.GONE);
        if (!isInputEnabled) {
            hideToolsLayout();
            infoBarLayout.addView(ChatHelper.getChatInfobarView(this, mChatUserInfo.mDisplayName, description, null, 0, 0, null));
        }
    }

    private boolean isReplyAllowed() {
        // Replies follow the visibility of the input bar set by updateInputState.
        return mInputLayout.getVisibility() == View.VISIBLE;
    }

    private void setReplyToMessage(JeeOPlusMessageStore.MessageDataBase messageData) {
        mReplyToMessage = messageData;
        View replyToLayout = findViewById(R.id.chat_replyto_layout_id);
        // null hides the reply bar; the reply is then dropped.
        if (messageData == null) {
            replyToLayout.setVisibility(View.GONE);
            return;
        }

        replyToLayout.setVisibility(View.VISIBLE);
        TextView nameCtl = (TextView) findViewById(R.id.chat_replyto_name_id);
        // The bar names the author as the receiver will see it and describes the message in one
        // line.
        nameCtl.setText(getReplyToDisplayName(createReplyToData(messageData)));
        TextView textCtl = (TextView) findViewById(R.id.chat_replyto_text_id);
        textCtl.setText(getMessageDescription(messageData));

        // Focus moves to the text field so the user can write the reply.
        mMessageText.requestFocus();
    }

    /**
     * The reply names the author of the message (own user name, the partner's or the group
     * member's nickname) and its id, by which both sides find it in their stores.
     */
    private JeeOPlusChatReplyToMessage.ChatReplyToMessageData createReplyToData(JeeOPlusMessageStore.MessageDataBase messageData) {
        String userName;
        // Own messages name this user's local part, group messages the sender's nickname, and
        // otherwise the partner's local part.
        if (messageData.mPosition) {
            userName = StringUtils.parseName(getCurrentUserName());
        }
        else if (mIsGroupChat && messageData.mGroupNickName != null) {
            userName = messageData.mGroupNickName;
        }
        else {
            userName = StringUtils.parseName(mToUserName);
        }

        return JeeOPlusChatReplyToMessage.ChatReplyToMessageData.newBuilder()
                .setUsername(userName)
                .setId(messageData.mId)
                .build();
    }

    private void onMessageTextChanged(boolean hasText) {
        // With no text the button shows the quick reply icon, greyed out.
        mSendCtl.setImageResource(hasText ? R.drawable.chat_send_24 : R.drawable.text_sms_white_24);
        if (hasText) {
            mSendCtl.clearColorFilter();
        }
        else {
            mSendCtl.setColorFilter(getResources().getColor(R.color.color_darkgrey));
        }

        // Typing state is sent only in one-to-one chats.
        if (mChatStateThread != null) {
            long now = SystemClock.uptimeMillis();
            // A burst counts as running while the last change is younger than the delay. Example:
            // changes at 0 ms and 1000 ms: the first sends composing, the second only calls
            // clearState and moves paused to 6000 ms.
            boolean isComposing = (now - mLastTypingTime < CHAT_STATE_PAUSED_DELAY);
            if (hasText) {
                // Composing is sent once per burst of typing; paused follows when it stops, and
                // every change moves that back.
                if (isComposing) {
                    mChatStateThread.clearState();
                }
                else {
                    mChatStateThread.setChatState(ChatState.composing);
                }
                mChatStateThread.setChatStateDelayed(ChatState.paused, CHAT_STATE_PAUSED_DELAY);
                mLastTypingTime = now;
            }
            else if (isComposing) {
                // Clearing the text during a burst sends paused at once and ends the burst.
                mChatStateThread.setChatState(ChatState.paused);
                mLastTypingTime = 0;
            }
        }
    }

    /**
     * With the Enter-to-send setting the Enter key sends; otherwise it starts a new line.
     */
    private void setEnterKeyAction() {
        // With the preference on, the keyboard shows a send action and Enter sends; otherwise the
        // default multi-line behaviour stays.
        if (JeeOPlusPreferences.getInt(JeeOPlusPreferences.ENTERKEY_TO_SEND) == JeeOPlusPreferences.ENTERKEY_TO_SEND_TRUE) {
            mMessageText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            mMessageText.setRawInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
            mMessageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Both the IME send action and a hardware Enter press are handled; the key-up
                    // is ignored so one press sends once.
                    if (actionId == EditorInfo.IME_ACTION_SEND ||
                            (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                        sendTextMessage();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The keyboard counts as visible when the screen lost more than a quarter of its height. The
     * height it takes is kept for the chat tools, as the registration screen does.
     */
    private void setKeyboardListener() {
        final View rootView = findViewById(R.id.chat_parent_layout_id);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = rootView.getHeight();
                // The root's largest height is taken as its height without the keyboard.
                if (height > mRootViewHeight) {
                    mRootViewHeight = height;
                }
                int keyboardHeight = mRootViewHeight - height;
                // Example: a full height of 2000 and a current one of 1200 give 800 > 500, so the
                // keyboard counts as visible.
                mIsKeyboardVisible = keyboardHeight > mRootViewHeight / 4;
                // Only a taller keyboard height is stored, so the tools panel can take at least
                // the keyboard's place.
                if (mIsKeyboardVisible && keyboardHeight > ChatHelper.getToolsLayoutHeight()) {
                    JeeOPlusPreferences.setString(JeeOPlusPreferences.KEYBOARD_HEIGHT, Integer.toString(keyboardHeight));
                }
                // The activity size is stored once, while the preference still holds -2.
                if (JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH) == -2 && rootView.getWidth() > 0) {
                    JeeOPlusPreferences.setInt(JeeOPlusPreferences.ACTIVITY_WIDTH, rootView.getWidth());
                    JeeOPlusPreferences.setInt(JeeOPlusPreferences.ACTIVITY_HEIGHT, height);
                }
            }
        });
    }

    private void setKeyboardVisibility(boolean isVisible) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (isVisible) {
            // SHOW_IMPLICIT asks the system to show the keyboard without forcing it.
            imm.showSoftInput(mMessageText, InputMethodManager.SHOW_IMPLICIT);
        }
        else {
            imm.hideSoftInputFromWindow(mMessageText.getWindowToken(), 0);
        }
    }

    //
    // Chat tools
    //

    private void toggleToolsLayout(int categoryId, int selectorId) {
        // Tapping the open category again swaps the panel back for the keyboard.
        if (mIsToolsLayoutVisible && mToolsCategoryId == categoryId) {
            hideToolsLayout();
            mMessageText.requestFocus();
            setKeyboardVisibility(true);
        }
        else {
            showToolsLayout(categoryId, selectorId);
        }
    }

    private void showToolsLayout(int categoryId, int selectorId) {
        // The keyboard and the quick replies close before the panel opens, so only one panel is
        // shown at a time.
        setKeyboardVisibility(false);
        if (mChatQuickReplyControl.isVisible()) {
            mChatQuickReplyControl.setVisibility(false, false);
        }

        FragmentManager fm = getSupportFragmentManager();
        // The selector fragment is made once and reused for every later open.
        if (mSelectorFragment == null) {
            mSelectorFragment = ChatToolsSelectorFragment.newInstance();
            FragmentTransaction fmTransactions = fm.beginTransaction();
            fmTransactions.replace(R.id.chat_tools_framelayout_id, mSelectorFragment, KEY_SELECTOR_FRAGMENT_TAG);
            fmTransactions.commit();
            // The fragment's views must exist before setData.
            fm.executePendingTransactions();
        }

        // The tools take the keyboard's place; half the screen until its height is known.
        int height = ChatHelper.getToolsLayoutHeight();
        // Example: a 1920 px high screen gives 960 px while no keyboard height is stored.
        if (height <= 0) {
            height = JeeOPlusHelper.getDisplayMetrics(this).heightPixels / 2;
        }
        ViewGroup.LayoutParams layoutParams = mToolsLayout.getLayoutParams();
        layoutParams.height = height;
        mToolsLayout.setLayoutParams(layoutParams);

        // setData runs after the fragment's transaction has been executed, so its views exist.
        mSelectorFragment.setData(categoryId, selectorId);
        mToolsCategoryId = categoryId;
        mIsToolsLayoutVisible = true;
    }

    private void hideToolsLayout() {
        if (mIsToolsLayoutVisible) {
            mIsToolsLayoutVisible = false;
            ViewGroup.LayoutParams layoutParams = mToolsLayout.getLayoutParams();
            // The panel is hidden by zero height, not by visibility, and showToolsLayout sets its
            // height back.
            layoutParams.height = 0;
            mToolsLayout.setLayoutParams(layoutParams);
        }
    }

    private void insertEmotIcon(BaseChatToolsData data) {
        String itemText;
        // A code point that fits in one char is cast directly; one above U+FFFF becomes a
        // surrogate pair.
        if (Character.charCount(data.getDataId()) == 1) {
            itemText = Character.toString((char) data.getDataId());
        }
        else {
            itemText = new String(Character.toChars(data.getDataId()));
        }

        // The emoticon replaces the selection, or goes in at the caret, and the caret then moves
        // after it.
        int start = Math.max(mMessageText.getSelectionStart(), 0);
        int end = Math.max(mMessageText.getSelectionEnd(), 0);
        mMessageText.getText().replace(Math.min(start, end), Math.max(start, end), itemText, 0, itemText.length());
        mMessageText.setSelection(Math.min(start, end) + itemText.length());
    }

    private void sendSticker(BaseChatToolsData data) {
        // The sticker is read as raw bytes from its resource and sent as GIF or bitmap according
        // to its grid data type.
        byte[] stickerData = JeeOPlusHelper.getResourceAsBytes(data.getResourceId());
        Date date = Calendar.getInstance().getTime();
        JeeOPlusMessageStore messageStore = JeeOPlusMessageStore.getInstance();
        if (data instanceof StickerGridGifData) {
            chatSendMessage(messageStore.getChatStickerGifInstance(date.getTime(), true, stickerData, date, JeeOPlusMessageStore.IS_UNKNOWN, null));
        }
        else {
            chatSendMessage(messageStore.getChatStickerBitmapInstance(date.getTime(), true, stickerData, date, JeeOPlusMessageStore.IS_UNKNOWN, null));
        }
    }

    private void processServiceGridItem(BaseChatToolsData data) {
        // File transfer items close the panel first, because they open pickers or permissions.
        switch (data.getSelectorId()) {
            case JeeOPlusConstants.SELECTORID_SERVICE_FILETRANSFER:
                hideToolsLayout();
                processFileTransferItem(data.getDataId());
                break;

            case JeeOPlusConstants.SELECTORID_SERVICE_SHOPPING: {
                // A shopping option: deals, brand, price, category or joining a shared session.
                ServiceShoppingGridFragment.OptionsData optionsData = (ServiceShoppingGridFragment.OptionsData) data;
                hideToolsLayout();
                ServiceShoppingContainerFragment fragment = ServiceShoppingContainerFragment.newInstance(optionsData.getRegion(), this, JeeOPlusConstants.LAYOUT_HORIZONTAL);
                replaceServiceFragment(fragment);
                fragment.setData(getSupportFragmentManager(), optionsData.getDataId());
                break;
            }

            case JeeOPlusConstants.SELECTORID_SERVICE_TAXI: {
                Fragment fragment;
                // DotCabs gets its own fragment; any other taxi id opens Uber.
                if (data.getDataId() == ServiceTaxi.DATAID_DOTCABS) {
                    fragment = ServiceDotCabsFragment.newInstance(this);
                }
                else {
                    fragment = ServiceUberFragment.newInstance(this);
                }
                hideToolsLayout();
                replaceServiceFragment(fragment);
                ((ServiceFragment) fragment).setData(getSupportFragmentManager(), data.getDataId());
                break;
            }
        }
    }

    private void processFileTransferItem(int dataId) {
        // Each file transfer choice asks for its permission first; the contact picker needs none.
        switch (dataId) {
            case ServiceFileTransfer.DATAID_IMAGE:
                doActionWithPermission(PermissionHelper.PERMISSION_RESULT_CAMERA, ACTION_CAPTURE_IMAGE);
                break;

            case ServiceFileTransfer.DATAID_GALLERY:
                doActionWithPermission(PermissionHelper.PERMISSION_RESULT_STORAGE, ACTION_LOAD_IMAGE_GALLERY);
                break;

            case ServiceFileTransfer.DATAID_VIDEO: {
                // A video is recorded or picked.
                List<BottomSheetAdapter.BottomSheetItem> items = new ArrayList<>();
                items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.videocam_white_48, getString(R.string.camera), OPTION_VIDEO_CAMERA, false, (byte) 1));
                items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.imagegallery_white_36, getString(R.string.gallery), OPTION_VIDEO_GALLERY, false, (byte) 1));
                JeeOPlusBottomSheetDialog dialog = new JeeOPlusBottomSheetDialog(this);
                dialog.create(this, items, new JeeOPlusBottomSheetDialog.OnClickListener() {
                    @Override
                    public void onBottomSheetItemClick(BottomSheetAdapter.BottomSheetItem item) {
                        if (item.mId == OPTION_VIDEO_CAMERA) {
                            // The video sheet asks for the camera or the storage permission
                            // according to the choice.
                            doActionWithPermission(PermissionHelper.PERMISSION_RESULT_CAMERA, ACTION_CAPTURE_VIDEO);
                        }
                        else {
                            doActionWithPermission(PermissionHelper.PERMISSION_RESULT_STORAGE, ACTION_LOAD_VIDEO_GALLERY);
                        }
                    }

                    @Override
                    public void onBottomSheetCancel() {
                    }
                });
                break;
            }

            case ServiceFileTransfer.DATAID_CONTACT:
                startActivityForResult(new Intent(this, ContactSendActivity.class), JeeOPlusConstants.RESULT_SEND_CONTACT);
                break;

            case ServiceFileTransfer.DATAID_LOCATION:
                doActionWithPermission(PermissionHelper.PERMISSION_RESULT_LOCATION, ACTION_SEND_LOCATION);
                break;

            case ServiceFileTransfer.DATAID_FILE:
                doActionWithPermission(PermissionHelper.PERMISSION_RESULT_STORAGE, ACTION_LOAD_FILE);
                break;
        }
    }

    private void startMediaRecorderActivity(boolean isImage) {
        // Without a media folder nothing is started.
        File folder = JeeOPlusMediaHelper.getOutputMediaFolder(isImage ? 1 : 2);
        if (folder == null) {
            return;
        }
        // The output path is chosen here and passed with EXTRA_OUTPUT; onActivityResult reads it
        // back from mCaptureFileName.
        mCaptureFileName = new File(folder, JeeOPlusHelper.getTemporaryFileName(isImage ? "jpg" : "mp4")).getPath();

        Intent intent = new Intent(this, JeeOPlusMediaRecorderActivity.class);
        intent.putExtra(JeeOPlusConstants.INTENT_MEDIA_REQUEST, isImage);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureFileName);
        if (!isImage) {
            // Videos are capped at the default normal duration.
            intent.putExtra(JeeOPlusConstants.INTENT_VIDEO_TIME_DURATION, JeeOPlusConstants.INTENT_DEFAULT_NORMAL_VIDEO_DURATION_SEC);
        }
        startActivityForResult(intent, isImage ? JeeOPlusConstants.CAMERA_REQUEST : JeeOPlusConstants.VIDEO_REQUEST);
    }

    private void startImageSendActivity(String fileName, boolean isCameraRequest) {
        Intent intent = new Intent(this, ImageSendActivity.class);
        intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, fileName);
        intent.putExtra(JeeOPlusConstants.INTENT_ISCAMERA_REQUEST, isCameraRequest);
        // The preview is told its caller, so it returns here with RESULT_SEND_IMAGE.
        intent.putExtra(JeeOPlusConstants.INTENT_SOURCE_ACTIVITY, getClass().getSimpleName());
        startActivityForResult(intent, JeeOPlusConstants.RESULT_SEND_IMAGE);
    }

    private void startVideoSendActivity(String fileName) {
        Intent intent = new Intent(this, VideoSendActivity.class);
        intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, fileName);
        startActivityForResult(intent, JeeOPlusConstants.RESULT_SEND_VIDEO);
    }

    private void startLocationSendActivity() {
        // The picker opens at the last known address, or with empty address data.
        JeeOPlusAddressData addressData = null;
        JeeOPlusLocationManager locationManager = JeeOPlusLocationManager.getInstance();
        if (locationManager != null) {
            addressData = locationManager.getLastAddressData();
        }
        Intent intent = new Intent(this, LocationSendActivity.class);
        intent.putExtra(JeeOPlusConstants.INTENT_ADDRESS_DATA, (addressData != null) ? addressData : new JeeOPlusAddressData());
        startActivityForResult(intent, JeeOPlusConstants.RESULT_SEND_LOCATION);
    }

    //
    // Sending
    //

    private void sendTextMessage() {
        String text = mMessageText.getText().toString();
        // Whitespace-only text is not sent, but the text that is sent keeps its spaces.
        if (text.trim().isEmpty()) {
            return;
        }
        // Clearing the field fires the text watcher, which sends paused if a burst was running.
        mMessageText.setText("");

        Date date = Calendar.getInstance().getTime();
        chatSendMessage(JeeOPlusMessageStore.getInstance().getChatMessageInstance(date.getTime(), true, text, date, JeeOPlusMessageStore.IS_UNKNOWN, null));
    }

    /**
     * Stores, shows and sends a message without a file: text, quick reply, sticker or shopping
     * item. Offline it is left pending for PendingMessageDelegate.
     */
    public void chatSendMessage(final JeeOPlusMessageStore.MessageDataBase messageData) {
        // A pending reply is attached and its bar cleared before storing, so the stored message
        // keeps the reply.
        if (mReplyToMessage != null) {
            messageData.mReplyTo = createReplyToData(mReplyToMessage);
            setReplyToMessage(null);
        }

        // Offline messages are stored as IS_NOTSENT, which PendingMessageDelegate picks up later.
        final boolean isConnected = JeeOPlusConnection.isServerConnected();
        messageData.mMessageStatus = isConnected ? JeeOPlusMessageStore.IS_UNKNOWN : JeeOPlusMessageStore.IS_NOTSENT;
        // The message is stored before it is shown or sent, so receipts and the pending delegate
        // can find it.
        JeeOPlusMessageStore.getInstance().storeMessage(getCurrentUserName(), mToUserName, messageData, false, true);
        addNewMessage(messageData, true);
        storeChatInfo(messageData);
        playConversationTone();

        // The packet is sent on a worker thread, because network calls are not allowed on the UI
        // thread.
        if (isConnected) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    sendMessagePacket(messageData);
                }
            };
            thread.start();
        }
        else {
            PendingMessageDelegate.getInstance().addPendingUserName(mToUserName);
        }
    }

    /**
     * Builds the packet in the form the receiving JeeOPlusMessageListener reads. A failure leaves
     * the message pending.
     */
    private void sendMessagePacket(JeeOPlusMessageStore.MessageDataBase messageData) {
        // The message id becomes the packet id, which receipts bring back to
        // processMessageEventNotification.
        String msgId = Long.toString(messageData.mId);
        try {
            JeeOPlusCrypto crypto = JeeOPlusCrypto.getInstance();
            // Group messages come from the group object, one-to-one messages are new Message
            // objects.
            Message message = mIsGroupChat ? mGroupChat.createMessage() : new Message();

            if (messageData instanceof JeeOPlusMessageStore.ChatMessageData) {
                message.setPacketID(msgId);
                message.setBody(crypto.encrypt(((JeeOPlusMessageStore.ChatMessageData) messageData).mMessage));
            }
            else if (messageData instanceof JeeOPlusMessageStore.ChatBitmapData) {
                JeeOPlusMessageStore.ChatBitmapData bitmapData = (JeeOPlusMessageStore.ChatBitmapData) messageData;
                // Non-text types get a prefix on the packet id, which tells the receiver how to
                // decode the body.
                message.setPacketID(JeeOPlusConstants.PACKETID_RAW_BITMAP + msgId);
                message.setBody(crypto.encryptAsBytes(CoreHelper.getBytes(bitmapData.mMediaThumbnail, false)));
                // The text of the quick reply sticker goes as a property next to the encrypted
                // bitmap.
                message.setProperty(JeeOPlusConstants.MESSAGE_PROPERTY_QUICK_REPLY, bitmapData.mMessageText);
            }
            else if (messageData instanceof JeeOPlusMessageStore.ChatStickerBitmapData) {
                message.setPacketID(JeeOPlusConstants.PACKETID_STICKER_BITMAP + msgId);
                message.setBody(crypto.encryptAsBytes(((JeeOPlusMessageStore.ChatStickerBitmapData) messageData).mData, false));
            }
            else if (messageData instanceof JeeOPlusMessageStore.ChatStickerGifData) {
                message.setPacketID(JeeOPlusConstants.PACKETID_STICKER_GIF + msgId);
                message.setBody(crypto.encryptAsBytes(((JeeOPlusMessageStore.ChatStickerGifData) messageData).mData, false));
            }
            else if (messageData instanceof JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData) {
                message.setPacketID("JeeOPlusServiceShoppingProduct" + msgId);
                message.setBody(crypto.encrypt(((JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData) messageData).mMessage));
            }
            else if (messageData instanceof JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData) {
                message.setPacketID("JeeOPlusServiceShoppingBook" + msgId);
                message.setBody(crypto.encrypt(((JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData) messageData).mMessage));
            }
            else {
                // Any other type ends in the catch and is marked pending.
                throw new Exception("unknown chat message object");
            }

            if (messageData.mReplyTo != null) {
                // The reply reference goes as an encrypted property.
                message.setProperty(JeeOPlusConstants.MESSAGE_PROPERTY_REPLYTO, CoreHelper.encryptProtoData(messageData.mReplyTo));
            }
            // Asks for delivery and display notifications, which come back as receipts.
            JeeOPlusMessageEventManager.addNotificationsRequests(message, false, true, true, false);

            if (mIsGroupChat) {
                mGroupChat.sendMessage(message);
            }
            else {
                mChat.sendMessage(message);
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
            // The message is marked pending in the store, the list entry is set to IS_NOTSENT and
            // its row is redrawn.
            JeeOPlusMessageStore.getInstance().markMessageAsPendingSend(getCurrentUserName(), msgId);
            PendingMessageDelegate.getInstance().addPendingUserName(mToUserName);
            messageData.mMessageStatus = JeeOPlusMessageStore.IS_NOTSENT;
            runOnUiThread(new ChatRunnableCallback(this, ChatRunnableCallback.eAction.UPDATE_MEDIA_MESSAGE_STATE, messageData));
        }
    }

    /**
     * The file must exist and, with JeeODrive, stay within its size limit.
     */
    private boolean isMediaFileSendable(String fileName) {
        // A missing path or file shows "content not found" and blocks the send.
        if (fileName == null || fileName.isEmpty() || !new File(fileName).exists()) {
            JeeOPlusHelper.showSnackbar(this, R.id.chat_layout_id, R.string.error_content_not_found);
            return false;
        }
        // The JeeODrive size limit is checked only while that service is used.
        if (JeeOPlusHelper.isFileTransferServiceJeeODrive() && ChatHelper.doesChatMediaExceedsJeeODriveFilesizeLimit(new File(fileName))) {
            ChatHelper.showJeeODriveExceedFilesizeInfo(this);
            return false;
        }
        return true;
    }

    private void sendMediaMessage(byte mediaType, String fileName) {
        JeeOPlusMessageStore messageStore = JeeOPlusMessageStore.getInstance();
        Date date = Calendar.getInstance().getTime();
        JeeOPlusMessageStore.MessageDataBase messageData;

        // Files carry no thumbnail; every other media type gets a square one.
        if (mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_FILE) {
            messageData = messageStore.getChatFileInstance(date.getTime(), true, mediaType, Uri.parse(fileName), date,
                    JeeOPlusMessageStore.IS_UNKNOWN, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_INPROGRESS, null);
        }
        else {
            Bitmap thumbnail;
            // Videos, animated images and still images each use their own thumbnail maker.
            if (mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_VIDEO) {
                thumbnail = JeeOPlusHelper.getVideoThumbnailSquare(fileName);
            }
            else if (mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_ANIMATED_IMAGE || mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_ANIMATED_IMAGE_NO_ANIMATION) {
                thumbnail = JeeOPlusHelper.getAnimatedImageThumbnailSquare(fileName);
            }
            else {
                thumbnail = JeeOPlusHelper.getImageThumbnailSquare(fileName);
            }
            messageData = messageStore.getChatMediaInstance(date.getTime(), true, mediaType, thumbnail, Uri.parse(fileName), date,
                    JeeOPlusMessageStore.IS_UNKNOWN, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_INPROGRESS, null);
        }

        sendFileMessage(messageData);
    }

    /**
     * The location goes as a file holding the coordinates, the address and the map snapshot.
     */
    private void sendLocationMessage(JeeOPlusAddressData addressData, String addressBitmapFileName) {
        // Without address data nothing is sent.
        if (addressData == null) {
            return;
        }
        // The map snapshot is optional; without one the file holds an empty image element.
        Bitmap mapSnapShot = (addressBitmapFileName != null) ? BitmapFactory.decodeFile(addressBitmapFileName) : null;
        // The file is written into this chat's sent folder under a temporary name.
        String fileName = JeeOPlusDataStore.getInstance().getChatUserSentDirectory(mToUserName) + File.separator + JeeOPlusHelper.getTemporaryFileName("xml");
        // A failed write shows an error and sends nothing.
        if (!writeAddressData(fileName, addressData, mapSnapShot)) {
            JeeOPlusHelper.showSnackbar(this, R.id.chat_layout_id, R.string.error_content_not_found);
            return;
        }

        Date date = Calendar.getInstance().getTime();
        sendFileMessage(JeeOPlusMessageStore.getInstance().getChatLocationInstance(date.getTime(), true, JeeOPlusMessageStore.MESSAGE_TYPE_LOCATION,
                mapSnapShot, addressData.mLatitude, addressData.mLongitude, addressData.mAddress, Uri.parse(fileName), date,
                JeeOPlusMessageStore.IS_UNKNOWN, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_INPROGRESS, null));
    }

    /**
     * The contact card goes as the file PhoneContacts.writeContactData writes.
     */
    private void sendContactMessage(PhoneContacts.ContactInfo contactInfo) {
        // The contact file goes into the same sent folder as location files.
        String fileName = JeeOPlusDataStore.getInstance().getChatUserSentDirectory(mToUserName) + File.separator + JeeOPlusHelper.getTemporaryFileName("xml");
        PhoneContacts.writeContactData(fileName, contactInfo);

        Date date = Calendar.getInstance().getTime();
        sendFileMessage(JeeOPlusMessageStore.getInstance().getChatContactInstance(date.getTime(), true, JeeOPlusMessageStore.MESSAGE_TYPE_CONTACT,
                contactInfo.getDisplayImage(), contactInfo.mRegion, contactInfo.mPhoneNumber, contactInfo.mDisplayName, contactInfo.mType,
                contactInfo.mTypeCustomLabel, Uri.parse(fileName), date,
                JeeOPlusMessageStore.IS_UNKNOWN, JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_INPROGRESS, null));
    }

    /**
     * Stores and shows a file message, then hands it to the file transfer service through
     * ChatServiceConnection. Offline the file is left pending for PendingMessageDelegate.
     */
    private void sendFileMessage(JeeOPlusMessageStore.MessageDataBase messageData) {
        // A pending reply is attached before storing, as in chatSendMessage.
        if (mReplyToMessage != null) {
            messageData.mReplyTo = createReplyToData(mReplyToMessage);
            setReplyToMessage(null);
        }

        // Offline the message is stored as not sent with a failed transfer, so the row shows an
        // error state until the pending send.
        boolean isConnected = JeeOPlusConnection.isServerConnected();
        if (!isConnected) {
            messageData.mMessageStatus = JeeOPlusMessageStore.IS_NOTSENT;
            if (messageData instanceof JeeOPlusMessageStore.ChatMediaData) {
                ((JeeOPlusMessageStore.ChatMediaData) messageData).mFileTransferStatus = JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_ERROR;
            }
            else {
                ((JeeOPlusMessageStore.ChatFileData) messageData).mFileTransferStatus = JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_ERROR;
            }
        }

        // The sender JID is read once and used for the store and the service binding.
        String fromUserName = getCurrentUserName();
        JeeOPlusMessageStore.getInstance().storeMessage(fromUserName, mToUserName, messageData, false, true);
        addNewMessage(messageData, true);
        storeChatInfo(messageData);
        playConversationTone();

        if (isConnected) {
            // The service is bound per message, and the connection is kept so that onDestroy can
            // unbind it.
            ChatServiceConnection connection = new ChatServiceConnection(this, fromUserName, mToUserName, messageData);
            mServiceConnections.add(connection);
            FileTransferHelper.bindService(connection);
        }
        else {
            PendingMessageDelegate.getInstance().addPendingUserName(mToUserName);
        }
    }

    /**
     * Writes the location file that JeeOPlusHelper.readAddressData reads, in the XML form of the
     * contact card: addressdata{latitude, longitude, address (escaped), addressimage (Base64 PNG)}.
     */
    private static boolean writeAddressData(String fileName, JeeOPlusAddressData addressData, Bitmap mapSnapShot) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            // The address is escaped and the snapshot is written as Base64, so the XML stays
            // well-formed.
            String xmlString =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                            + "<addressdata>"
                            + "<latitude>" + Double.toString(addressData.mLatitude) + "</latitude>"
                            + "<longitude>" + Double.toString(addressData.mLongitude) + "</longitude>"
                            + "<address>" + CoreHelper.encodeEscapeSequence(addressData.mAddress) + "</address>"
                            + "<addressimage>" + ((mapSnapShot != null) ? CoreHelper.toBase64String(mapSnapShot, false) : "") + "</addressimage>"
                            + "</addressdata>";
            // getBytes uses the platform's default charset.
            out.write(xmlString.getBytes());
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            CoreApplication.trackException(e);
            return false;
        } finally {
            // The finally block closes the stream again after a failure; a second close has no
            // effect.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * The chat list shows the last message sent, under the chat's display name.
     */
    private void storeChatInfo(JeeOPlusMessageStore.MessageDataBase messageData) {
        // The chat list entry is written with the name shown in the header, then its row is
        // refreshed.
        JeeOPlusChatListStore.getInstance().storeChatInfo(mToUserName, mChatUserInfo.mDisplayName, messageData, false);
        ChatFragment chatFragment = JeeOPlusConnection.getInstance().getJeeOPlusMessageListener().getChatFragment();
        if (chatFragment != null) {
            chatFragment.updateChatInfoState(mToUserName, null);
        }
    }

    //
    // Message options
    //

    private void onMessageOptionSelected(byte optionId, JeeOPlusMessageStore.MessageDataBase messageData) {
        // The position is looked up now, because the list may have changed while the sheet was
        // open.
        int position = findMessagePosition(messageData.mId);
        switch (optionId) {
            case OPTION_REPLY:
                setReplyToMessage(messageData);
                break;

            case OPTION_COPY:
                ChatHelper.copyMessageText(this, messageData);
                break;

            case OPTION_FORWARD:
                // Forwarding needs a loaded position; a message that is no longer loaded cannot be
                // forwarded.
                if (position != -1) {
                    ChatHelper.forwardMessage(this, position, messageData, mToUserName);
                }
                break;

            case OPTION_SHARE:
                ChatHelper.shareContent(this, messageData);
                break;

            case OPTION_ADD_CONTACT:
                // The snackbar says whether the contact was added to the phone.
                JeeOPlusHelper.showSnackbar(this, R.id.chat_layout_id,
                        PhoneContacts.addContactData((JeeOPlusMessageStore.ChatContactData) messageData) ? R.string.message_contact_added : R.string.error_message_contact_not_added);
                break;

            case OPTION_CANCEL_TRANSFER:
                // The message store sees the cancel on the in-flight message and deletes it once
                // the service stops.
                if (messageData instanceof JeeOPlusMessageStore.ChatMediaData) {
                    ((JeeOPlusMessageStore.ChatMediaData) messageData).mFileTransferStatus = JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_CANCELLED;
                }
                else if (messageData instanceof JeeOPlusMessageStore.ChatFileData) {
                    ((JeeOPlusMessageStore.ChatFileData) messageData).mFileTransferStatus = JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_CANCELLED;
                }
                break;

            case OPTION_DELETE:
                deleteMessage(messageData);
                break;
        }
    }

    private boolean isTransferInProgress(JeeOPlusMessageStore.MessageDataBase messageData) {
        // -1 stands for messages without a transfer.
        byte transferStatus = -1;
        if (messageData instanceof JeeOPlusMessageStore.ChatMediaData) {
            transferStatus = ((JeeOPlusMessageStore.ChatMediaData) messageData).mFileTransferStatus;
        }
        else if (messageData instanceof JeeOPlusMessageStore.ChatFileData) {
            transferStatus = ((JeeOPlusMessageStore.ChatFileData) messageData).mFileTransferStatus;
        }
        // Only this user's outgoing media or file, still in progress, with no status yet and
        // listed as in flight counts.
        return messageData.mPosition && transferStatus == JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_INPROGRESS &&
                messageData.mMessageStatus == JeeOPlusMessageStore.IS_UNKNOWN &&
                JeeOPlusApplication.getInstance().getOnFlightContentData(messageData.mId) != null;
    }

    private void deleteMessage(JeeOPlusMessageStore.MessageDataBase messageData) {
        // A message that the store does not delete stays in the list.
        if (!JeeOPlusMessageStore.getInstance().deleteMessage(mToUserName, messageData)) {
            return;
        }

        // A message that is not loaded was deleted from the store only.
        int position = findMessagePosition(messageData.mId);
        if (position == -1) {
            return;
        }
        try {
            mLock.lock();
            mMessageList.remove(position);
            // The window shrinks with the store, so mEndId still points at the last loaded store
            // position.
            mChatDataBound.mCount--;
            mChatDataBound.mEndId--;
        } finally {
            mLock.unlock();
        }
        mAdapter.notifyItemRemoved(position);
    }

    private void showMedia(String fileName, byte mediaType, int position) {
        // A missing file shows "content not found".
        if (fileName == null || !new File(fileName).exists()) {
            JeeOPlusHelper.showSnackbar(this, R.id.chat_layout_id, R.string.error_content_not_found);
            return;
        }

        Intent intent;
        // Videos open in the video viewer without a position; images get their source and
        // position, and GIFs get their own viewer.
        if (mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_VIDEO || mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_MIXED_VIDEO_CONTENT) {
            intent = new Intent(this, VideoShowActivity.class);
        }
        else {
            intent = new Intent(this, JeeOPlusHelper.isGifImage(fileName) ? GifImageShowActivity.class : ImageShowActivity.class);
            intent.putExtra(JeeOPlusConstants.INTENT_SOURCE_ACTIVITY, getClass().getSimpleName());
            intent.putExtra(JeeOPlusConstants.INTENT_MESSAGE_POS, position);
        }
        intent.putExtra(JeeOPlusConstants.INTENT_TAG_FILE, fileName);
        startActivity(intent);
    }

    private void openFile(String fileName) {
        File file = new File(fileName);
        if (!file.exists()) {
            JeeOPlusHelper.showSnackbar(this, R.id.chat_layout_id, R.string.error_content_not_found);
            return;
        }

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), (mimeType != null) ? mimeType : "*/*");
        try {
            // The chooser lets the user pick an app; if none can open it, a snackbar shows.
            startActivity(Intent.createChooser(intent, file.getName()));
        } catch (ActivityNotFoundException e) {
            JeeOPlusHelper.showSnackbar(this, R.id.chat_layout_id, R.string.error_content_not_found);
        }
    }

    //
    // Chat options
    //

    private void showOptionsBottomSheet() {
        // The team account gets only the background and clear options.
        boolean isConnectAppUser = JeeOPlusHelper.isConnectAppUser(mToUserName);
        List<BottomSheetAdapter.BottomSheetItem> items = new ArrayList<>();

        if (!isConnectAppUser) {
            if (mIsGroupChat) {
                items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.emptygroupprofileimage_24_white, getString(R.string.view_group_profile), OPTION_VIEW_PROFILE, false, (byte) 1));
            }
            else {
                items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.settings_account_white_24, getString(R.string.viewcontactprofile), OPTION_VIEW_PROFILE, false, (byte) 1));
                // Calling is offered only when a phone number is known.
                if (mChatUserInfo.mPhoneNumber != null && !mChatUserInfo.mPhoneNumber.isEmpty()) {
                    items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.phone_white_24, getString(R.string.action_call), OPTION_CALL, false, (byte) 1));
                }
            }

            // The label and icon show the action, which is the opposite of the current mute state.
            boolean isMuted = JeeOPlusHelper.isInMuteUserList(mToUserName);
            items.add(new BottomSheetAdapter.BottomSheetItem(isMuted ? R.drawable.muteoff_white_24 : R.drawable.mute_white_24,
                    getString(isMuted ? R.string.chat_unmute : R.string.chat_mute), OPTION_MUTE, false, (byte) 1));

            if (!mIsGroupChat) {
                boolean isBlocked = JeeOPlusContactList.isUserBlocked(mToUserName);
                // The last argument differs between block and unblock and is passed through to the
                // sheet item.
                items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.block_white_24,
                        getString(isBlocked ? R.string.chat_unblock : R.string.block), OPTION_BLOCK, false, isBlocked ? (byte) 2 : (byte) 3));
            }
        }

        items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.settings_chat_background_white_24, getString(R.string.chat_background), OPTION_CHAT_BACKGROUND, false, (byte) 1));
        items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.delete_white_24, getString(R.string.chat_clear), OPTION_CLEAR_CHAT, false, (byte) 3));

        JeeOPlusBottomSheetDialog dialog = new JeeOPlusBottomSheetDialog(this);
        dialog.create(this, items, new JeeOPlusBottomSheetDialog.OnClickListener() {
            @Override
            public void onBottomSheetItemClick(BottomSheetAdapter.BottomSheetItem item) {
                onChatOptionSelected(item.mId);
            }

            @Override
            public void onBottomSheetCancel() {
            }
        });
    }

    private void onChatOptionSelected(byte optionId) {
        switch (optionId) {
            case OPTION_VIEW_PROFILE:
                ChatHelper.showContactProfile(this, mToUserName);
                break;

            case OPTION_CALL:
                doActionWithPermission(PermissionHelper.PERMISSION_RESULT_CALL, ACTION_CALL);
                break;

            case OPTION_MUTE: {
                // The mute state is flipped and the snackbar reports the new state.
                boolean isMuted = !JeeOPlusHelper.isInMuteUserList(mToUserName);
                JeeOPlusHelper.resetMuteUserList(mToUserName, isMuted);
                JeeOPlusHelper.showSnackbar(this, R.id.chat_layout_id, isMuted ? R.string.chat_muted : R.string.chat_unmuted);
                break;
            }

            case OPTION_BLOCK:
                toggleBlock();
                break;

            case OPTION_CHAT_BACKGROUND:
                mBackgroundImageSelector.setChatBackground();
                break;

            case OPTION_CLEAR_CHAT:
                confirmClearChat();
                break;
        }
    }

    private void toggleBlock() {
        // Blocking needs the server, so offline the state is left unchanged.
        if (!JeeOPlusConnection.isServerConnected()) {
            JeeOPlusHelper.showSnackbar(this, R.id.chat_layout_id, R.string.error_no_network_connection);
            return;
        }

        if (JeeOPlusContactList.isUserBlocked(mToUserName)) {
            JeeOPlusContactList.unBlockUser(mToUserName);
        }
        else {
            JeeOPlusContactList.blockUser(mToUserName);
        }
        // The change is remembered for the result, and the input is shown or hidden.
        mIsBlockedStateChanged = true;
        updateInputState();
    }

    private void confirmClearChat() {
        JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(this);
        alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
        alertDialog.setMessage(getString(R.string.chat_clear_confirmation).replace("#", mChatUserInfo.mDisplayName));
        alertDialog.setPositiveButton(getString(R.string.chat_clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // All of this chat's records are purged, the list is reloaded empty, and the chat
                // list row is refreshed.
                JeeOPlusMessageStore.getInstance().purgeAllRecords(mToUserName);
                loadMessages(-1);
                refreshChatFragment();
            }
        });
        alertDialog.setNegativeButton(getString(R.string.cancel), null);
        alertDialog.show();
    }

    //
    // Services
    //

    /**
     * A shopping item shared from the shopping screens: sent as a message, and the browsing state
     * it came with is published to the chat partner.
     */
    private void processServiceSharingData(Intent intent) {
        String productData = intent.getStringExtra(JeeOPlusConstants.INTENT_SHOPPING_PRODUCT_DATA);
        String bookData = intent.getStringExtra(JeeOPlusConstants.INTENT_SHOPPING_BOOK_DATA);
        // Only intents that carry a product or book are handled.
        if (productData == null && bookData == null) {
            return;
        }

        final ArrayList<String> currentState = intent.getStringArrayListExtra(JeeOPlusConstants.INTENT_SHARING_CURRENT_STATE);
        // Without the extra, the data id defaults to 1.
        final int dataId = intent.getIntExtra(JeeOPlusConstants.INTENT_DATAID, 1);
        final String encodedData = (productData != null) ? productData : bookData;
        final boolean isProductData = (productData != null);

        // The message data loads the item's image from the network.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Date date = Calendar.getInstance().getTime();
                JeeOPlusMessageStore messageStore = JeeOPlusMessageStore.getInstance();
                // The message is built on the worker thread, then sent on the UI thread if the
                // screen still exists.
                final JeeOPlusMessageStore.MessageDataBase messageData = isProductData ?
                        messageStore.getServiceShoppingProductMessageData(date.getTime(), true, encodedData, date, JeeOPlusMessageStore.IS_UNKNOWN, null) :
                        messageStore.getServiceShoppingBookMessageData(date.getTime(), true, encodedData, date, JeeOPlusMessageStore.IS_UNKNOWN, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mIsDestroyed) {
                            chatSendMessage(messageData);
                        }
                    }
                });
            }
        };
        thread.start();

        // The browsing state that came with the item starts a shared session for the partner.
        if (currentState != null && !currentState.isEmpty()) {
            ServiceShoppingContainerFragment fragment = ServiceShoppingContainerFragment.newInstance(JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION), this, JeeOPlusConstants.LAYOUT_HORIZONTAL);
            replaceServiceFragment(fragment);
            fragment.startPublisherSharingState(getSupportFragmentManager(), dataId, currentState);
        }
    }

    /**
     * Tapping the start of a shared session opens that service to follow it.
     */
    private void joinSharingSession(JeeOPlusMessageStore.JeeOPlusInfoSharingMessageData sharingMessageData) {
        // Only received session starts can be joined, and the walkthrough sample never.
        if (sharingMessageData.mPosition || sharingMessageData.mStatusId != JeeOPlusConstants.SHARING_PUBLISHER_START || sharingMessageData == mWalkThroughMessage) {
            return;
        }
        if (mIsGroupChat) {
            // In a group the publisher's nickname is taken from the notice.
            mSharingGroupNickName = sharingMessageData.mGroupNickName;
        }

        switch (sharingMessageData.mServiceId) {
            case JeeOPlusConstants.SERVICE_ID_SHOPPING: {
                ServiceShoppingContainerFragment fragment = ServiceShoppingContainerFragment.newInstance(JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION), this, JeeOPlusConstants.LAYOUT_HORIZONTAL);
                replaceServiceFragment(fragment);
                // Data id 0 subscribes to the partner's session.
                fragment.setData(getSupportFragmentManager(), ServiceShoppingGridFragment.OPTION_ID_SUBSCRIBE);
                break;
            }

            case JeeOPlusConstants.SERVICE_ID_RESTAURANT:
            case JeeOPlusConstants.SERVICE_ID_HOTELBOOKING:
                // Restaurant and hotel open in the tools panel: the panel is shown, switched to
                // the service's selector in sharing mode, and then given the notice.
                showToolsLayout(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_FILETRANSFER);
                mSelectorFragment.configureServiceSharing(true);
                mSelectorFragment.setData(JeeOPlusConstants.CATEGORYID_SERVICES,
                        (sharingMessageData.mServiceId == JeeOPlusConstants.SERVICE_ID_RESTAURANT) ?
                                JeeOPlusConstants.SELECTORID_SERVICE_RESTAURANT : JeeOPlusConstants.SELECTORID_SERVICE_HOTELBOOKING);
                mSelectorFragment.configureServiceSharing(false);
                mSelectorFragment.processSharingMessageData(sharingMessageData);
                break;
        }
    }

    private void replaceServiceFragment(Fragment serviceFragment) {
        // The old service fragment is removed first, so at most one is open.
        removeServiceFrameLayout(false);

        View frameLayout = findViewById(R.id.chat_service_framelayout_id);
        frameLayout.setVisibility(View.VISIBLE);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fmTransactions = fm.beginTransaction();
        fmTransactions.replace(R.id.chat_service_framelayout_id, serviceFragment, KEY_SERVICE_FRAGMENT_TAG);
        // commitAllowingStateLoss lets this run after the state is saved, such as from
        // onActivityResult or a posted runnable.
        fmTransactions.commitAllowingStateLoss();
        // The fragment's views must exist before its setData.
        fm.executePendingTransactions();
        // The field is set after the transaction has run, so the fragment has its views.
        mServiceFragment = serviceFragment;
    }

    private void removeServiceFrameLayout(boolean isDestroy) {
        if (mServiceFragment == null) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fmTransactions = fm.beginTransaction();
        // Service fragments remove their child fragments in the same transaction.
        if (mServiceFragment instanceof ServiceFragment) {
            ((ServiceFragment) mServiceFragment).removeChildFragments(fm, fmTransactions, true);
        }
        fmTransactions.remove(mServiceFragment);
        // The field is cleared before the commit, so onBackPressed no longer sees the fragment.
        mServiceFragment = null;
        fmTransactions.commitAllowingStateLoss();
        fm.executePendingTransactions();

        // While the activity is destroyed, the frame's views are left alone.
        if (!isDestroy) {
            findViewById(R.id.chat_service_framelayout_id).setVisibility(View.GONE);
        }
    }

    private void removeRestoredFragments() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fmTransactions = fm.beginTransaction();
        boolean isRemoved = false;
        // Copies of both fragments restored by the system are removed, since their fields are not
        // restored.
        for (String tag : new String[]{KEY_SELECTOR_FRAGMENT_TAG, KEY_SERVICE_FRAGMENT_TAG}) {
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment != null) {
                fmTransactions.remove(fragment);
                isRemoved = true;
            }
        }
        // The transaction is committed only when something was found.
        if (isRemoved) {
            fmTransactions.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
    }

    //
    // Previews and walkthrough
    //

    private void dismissMessagePreview() {
        // The preview is dismissed and the field cleared, so a later preview starts fresh.
        if (mMessagePreview != null) {
            mMessagePreview.dismiss();
            mMessagePreview = null;
        }
    }

    private void setWalkThrough() {
        // The walkthrough is armed only while its step is still required.
        if (!JeeOPlusApplication.getInstance().isStepWalkThroughRequired(WalkThroughHelper.WALKTHROUGH_FOR_CHAT_ACTIVITY)) {
            return;
        }

        // The walkthrough measures the screen, so it starts after the first layout.
        final View rootView = findViewById(R.id.chat_parent_layout_id);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the walkthrough starts once.
                JeeOPlusBackCompat.removeOnGlobalLayoutListener(rootView.getViewTreeObserver(), this);
                // The check runs again, because the step may have finished before the first
                // layout.
                if (!mIsDestroyed && JeeOPlusApplication.getInstance().isStepWalkThroughRequired(WalkThroughHelper.WALKTHROUGH_FOR_CHAT_ACTIVITY)) {
                    WalkThroughHelper.startWalkThrough(ChatActivity.this, WalkThroughHelper.WALKTHROUGH_FOR_CHAT_ACTIVITY, mWalkThroughSubStepId);
                }
            }
        });
    }

    /**
     * A sample notice of a shared session for the walkthrough. It is shown only, not stored.
     */
    private void addWalkThroughSharingMessage(short serviceId) {
        Date date = Calendar.getInstance().getTime();
        // The notice text is built around the service id, so the adapter draws it as that
        // service's session start.
        mWalkThroughMessage = JeeOPlusMessageStore.getInstance().getJeeOPlusInfoMessageInstance(date.getTime(), false,
                "0," + Short.toString(serviceId) + ",0", date, JeeOPlusMessageStore.IS_DISPLAYED, null);
        // The sample is added under the lock but not counted in mChatDataBound, since it is not in
        // the store.
        try {
            mLock.lock();
            mMessageList.add(mWalkThroughMessage);
        } finally {
            mLock.unlock();
        }
        // The new row is shown and scrolled into view, then laid out at once so the walkthrough
        // can measure it.
        mAdapter.notifyItemInserted(mMessageList.size() - 1);
        mRecyclerView.scrollToPosition(mMessageList.size() - 1);
        layoutNow();
    }

    /**
     * The walkthrough measures what a step has just shown, before the next layout pass would run.
     */
    private void layoutNow() {
        View rootView = findViewById(R.id.chat_parent_layout_id);
        // The root is measured at its current size, and layout then places its children right
        // away.
        rootView.measure(View.MeasureSpec.makeMeasureSpec(rootView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rootView.getHeight(), View.MeasureSpec.EXACTLY));
        rootView.layout(rootView.getLeft(), rootView.getTop(), rootView.getRight(), rootView.getBottom());
    }

    private View findUIElement(int uiElementId) {
        // Only elements 0 and 1 live in this activity's own views; any other id gives null.
        switch (uiElementId) {
            case 0:
                return mMessageText;
            case 1:
                return findViewById(R.id.chat_tools_id);
        }
        return null;
    }
}
