/*
 * Shows a short-lived popup under an anchor view that previews one incoming chat message, picking
 * a layout by the runtime type of the message data. Every show path inflates a layout, fills the
 * header and reply row through setMessageTitle and setChatLayout, then calls showPreviewWindow,
 * which displays the popup and posts a delayed MESSAGE_DISMISS to the Handler. Every dismissal,
 * whether from the timeout, close or dismiss, arrives as that Handler message and runs
 * dismissNormal, where mIsDismissed makes repeats harmless. In interactable mode, tapping the text
 * field anchors the preview and cancels the timeout. The send button stores and sends the typed
 * text on a worker thread, and the close button schedules a dismissal after a short delay.
 */
package quarivik.jeeoplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusCrypto;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore.ChatInfo;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore.ChatBitmapData;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore.ChatContactData;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore.ChatFileData;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore.ChatLocationData;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore.ChatMediaData;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore.ChatMessageData;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore.ChatStickerBitmapData;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore.ChatStickerGifData;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore.JeeOPlusInfoMessageData;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore.JeeOPlusStoryLineMessageData;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore.JeeOPlusStoryMessageData;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore.MessageDataBase;
import quarivik.jeeoplus.listener.JeeOPlusMessageListener;
import quarivik.jeeoplus.mainscreen.ChatFragment;
import quarivik.jeeoplus.services.shopping.data.ServiceShoppingGridData;
import quarivik.jeeoplus.ui.gif.GifImageView;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/**
 * The Class MessagePreview. This class is responsible for previewing the message. 
 */
public class MessagePreview implements View.OnClickListener {
    /**
     * The Interface MessagePreviewListener.
     */
    public static interface MessagePreviewListener {
        
        /**
         * On anchored.
         *
         * @param messagePreview The instance of MessagePreview.
         */
        void onAnchored(MessagePreview messagePreview);

        /**
         * On dismissed.
         *
         * @param messagePreview The instance of MessagePreview.
         *
         * @return True if message preview dismissal request is processed, false otherwise.
         */
        boolean onDismissed(MessagePreview messagePreview);
    }

    /** The message preview timeout in milliseconds. */
    private  static final int MESSAGE_PREVIEW_TIMEOUT = 5000;
    
    /** The message id to dismiss. */
    private static final int MESSAGE_DISMISS = -1;

    /** The context. */
    private Context mContext;
    
    /** The message data. */
    private MessageDataBase mMessageData;
    
    /** The from user name. */
    private String mFromUserName;
    
    /** The from display name. */
    private String mFromDisplayName;
    
    /** The is interactable. */
    private boolean mIsInteractable;
    
    /** The anchor view. */
    private View mAnchorView;
    
    /** The popup window. */
    private PopupWindow mPopupWindow;
    
    /** The is anchored. */
    private boolean mIsAnchored;
    
    /** The message preview listener. */
    private MessagePreviewListener mMessagePreviewListener;

    /** The handler. */
    private Handler mHandler;
    
    /** The message text. */
    private EditText mMessageText;
    
    /** The close ctl. */
    private ImageView mCloseCtl;
    
    /** The unread messages ctl. */
    private TextView mUnreadMessagesCtl;
    
    /** The is dismissed. */
    private boolean mIsDismissed;
    
    /** The preview message image. */
    private Drawable mPreviewMessageImage;
    
    /** The empty profile image. */
    private Drawable mEmptyProfileImage;
    
    /** The show animation. */
    private boolean mShowAnimation;

    /**
     * Instantiates a new message preview.
     *
     * @param context The context.
     * @param messageData The message data.
     * @param listener The message preview listener.
     * @param fromUserName The user name.
     * @param fromDisplayName The user display name.
     * @param isInteractable True if preview message interactable, false otherwise.
     * @param anchorView The anchor view.
     * @param showAnimation The show animation.
     */
    public MessagePreview(Context context, MessageDataBase messageData, MessagePreviewListener listener, String fromUserName, 
            String fromDisplayName, boolean isInteractable, View anchorView, boolean showAnimation) {
        // Only stores the arguments and preloads drawables. The anchor view must be non-null
        // because its resources are read right away below.
        mContext = context;
        mMessageData = messageData;
        mMessagePreviewListener = listener;
        mFromUserName =fromUserName;
        mFromDisplayName = fromDisplayName;
        mIsInteractable = isInteractable;
        mAnchorView = anchorView;
        mShowAnimation = showAnimation;
        // The preview icon is resolved from a theme attribute against mContext, so it follows the
        // current theme. It is loaded once and shared by every text and title view that shows it.
        mPreviewMessageImage = JeeOPlusBackCompat.getVectorDrawable(mAnchorView.getResources(), JeeOPlusHelper.obtainStyledAttribute(mContext, R.attr.iconMessagePreview));
        mEmptyProfileImage = JeeOPlusBackCompat.getVectorDrawable(mAnchorView.getResources(), R.drawable.emptyprofileimage_36_white);
        
        // The no-argument Handler binds to the Looper of the constructing thread, so this object
        // must be built on a thread that has one. Every posted dismissal then runs on that same
        // thread, whichever thread queued it.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) 
            {
                // Only MESSAGE_DISMISS is acted on; messages with any other what value are
                // ignored.
                if (msg.what == MESSAGE_DISMISS)
                    dismissNormal();
            }
        };
    }
    
    /**
     * Show. Shows the preview popup matching the type of the message data.
     *
     * @param isGifShowRequired True if GIF images should be played, false otherwise.
     */
    public void show(boolean isGifShowRequired) {
        // The first instanceof test that matches picks the renderer. If none matches, nothing is
        // inflated and no timer is posted, so mPopupWindow stays null and a later dismiss does
        // nothing. isGifShowRequired only matters for the media, GIF-sticker and story branches.
        if (mMessageData instanceof ChatMessageData)
            showPreviewMessage((ChatMessageData)mMessageData);
        else if (mMessageData instanceof ChatBitmapData)
            showPreviewBitmap((ChatBitmapData)mMessageData);
        else if (mMessageData instanceof ChatLocationData)
            showPreviewLocation((ChatLocationData)mMessageData);
        else if (mMessageData instanceof ChatContactData)
            showPreviewContact((ChatContactData)mMessageData);
        else if (mMessageData instanceof ChatMediaData)
            showPreviewMedia((ChatMediaData)mMessageData, isGifShowRequired);
        else if (mMessageData instanceof ChatFileData)
            showPreviewMedia((ChatFileData)mMessageData);
        else if (mMessageData instanceof ChatStickerBitmapData)
            showPreviewMedia((ChatStickerBitmapData)mMessageData);
        else if (mMessageData instanceof ChatStickerGifData)
            showPreviewMedia((ChatStickerGifData)mMessageData, isGifShowRequired);
        else if (mMessageData instanceof JeeOPlusInfoMessageData)
            showPreviewInfoMessage((JeeOPlusInfoMessageData)mMessageData);
        else if (mMessageData instanceof JeeOPlusServiceShoppingProductMessageData) {
            // Shared shopping products and shared books go through the same renderer, which is fed
            // the message image and the grid data.
            JeeOPlusServiceShoppingProductMessageData messageData = (JeeOPlusServiceShoppingProductMessageData)mMessageData;
            showPreviewServiceSharingMessage(messageData.mMediaImage, messageData.mData);
        }
        else if (mMessageData instanceof JeeOPlusServiceShoppingBookMessageData) {
            JeeOPlusServiceShoppingBookMessageData messageData = (JeeOPlusServiceShoppingBookMessageData)mMessageData;
            showPreviewServiceSharingMessage(messageData.mMediaImage, messageData.mData);
        }
        else if (mMessageData instanceof JeeOPlusStoryMessageData) {
            JeeOPlusStoryMessageData messageData = (JeeOPlusStoryMessageData)mMessageData;
            // A story with a local image or video path gets the media layout. A text-only story
            // gets the message layout.
            if (messageData.mMessageProto.hasLocalImagePath() || messageData.mMessageProto.hasLocalVideoPath()) 
                showStoryPreviewMedia(messageData, isGifShowRequired);
            else
                showStoryPreviewMessage(messageData);
        }
        else if (mMessageData instanceof JeeOPlusStoryLineMessageData) {
            JeeOPlusStoryLineMessageData messageData = (JeeOPlusStoryLineMessageData)mMessageData;
            // Story lines are split between media and text the same way as stories above.
            if (messageData.mMessageProto.hasLocalImagePath() || messageData.mMessageProto.hasLocalVideoPath())
                showStoryLinePreviewMedia(messageData, isGifShowRequired);
            else
                showStoryLinePreviewMessage(messageData);
        }
    }

    /**
     * Dismiss.
     * Hide the preview message UI
     */
    public void dismiss() {
        // Setting the animation style to 0 and calling update makes this dismissal skip the exit
        // animation. The dismissal itself is queued rather than done inline, so it runs on the
        // Handler's thread through the same guarded path. The null check covers a preview whose
        // show never created a popup.
        if (!mIsDismissed && mPopupWindow != null && mHandler != null) {
            mPopupWindow.setAnimationStyle(0);
            mPopupWindow.update();
            mHandler.sendEmptyMessage(MESSAGE_DISMISS);
        }
    }
    
    /**
     * Checks if is anchored.
     *
     * @return True if preview message anchored, false otherwise.
     */
    public boolean isAnchored() {
        // Set once by anchorPreviewWindow and never cleared, so it stays true after the popup is
        // dismissed.
        return mIsAnchored;
    }
    
    /**
     * Update unread messages count 
     * 
     * This method will show the unread messages count based on chatinfo stored 
     * in JeeOPlusChatListStore
     */
    public void updateUnreadMessagesCount() {
        // The lookup is keyed by the sender's user name. When the count is positive,
        // mUnreadMessagesCtl is used, and it is assigned only by setMessageTitle on an
        // interactable preview. A count of zero or a missing chat entry leaves the badge as it is.
        ChatInfo chatInfo = JeeOPlusChatListStore.getInstance().getChatInfo(mFromUserName);
        if (chatInfo != null && chatInfo.mCountUnreadMessages > 0) {
            mUnreadMessagesCtl.setVisibility(View.VISIBLE);
            // The count is formatted with the app's locale, so 3 unread becomes "3" in that
            // locale's digits.
            mUnreadMessagesCtl.setText(String.format(JeeOPlusLocaleHelper.getLocale(), "%d", chatInfo.mCountUnreadMessages));
        }
    }

    /**
     * Cancel dismiss. 
     * 
     * Cancel the pending automatic dismissal of the preview.
     */
    private void cancelDismiss() {
        // removeMessages drops every queued MESSAGE_DISMISS, which covers both the 5000 ms timeout
        // and a pending 200 ms close. Once the popup is dismissed there is nothing left to cancel.
        if (!mIsDismissed)
            mHandler.removeMessages(MESSAGE_DISMISS);
    }
    
    /**
     * Dismiss normal. 
     */
    private void dismissNormal() {
        // Timeout, close and dismiss can each queue a MESSAGE_DISMISS, so this guard lets only the
        // first one take effect.
        if (!mIsDismissed && mPopupWindow != null) {
            // Because of short-circuiting, onDismissed is called whenever a listener exists. The
            // keyboard is hidden only if the listener returns true and a reply field exists, which
            // means the preview is interactable.
            if (mMessagePreviewListener != null && mMessagePreviewListener.onDismissed(this) && mMessageText != null) {
                InputMethodManager imm = (InputMethodManager)mAnchorView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mMessageText.getWindowToken(), 0);
            }
            // The popup is dismissed and the flag set in this order, so a later dismiss,
            // cancelDismiss or dismissNormal sees the preview as finished.
            mPopupWindow.dismiss();
            mIsDismissed = true;
        }
    }
    
    /**
     * Close. Close the popup window after a short delay
     */
    private void close() {
        // Waits 200 ms before dismissing. Unlike dismiss, it keeps the configured animation style,
        // so the exit animation plays. The original timeout stays queued, which is harmless
        // because dismissNormal ignores repeats.
        mHandler.sendEmptyMessageDelayed(MESSAGE_DISMISS, 200);
    }

    /**
     * Show preview window. Set the property of popupwindow, 
     * show it on the screen immediately and schedule its dismissal
     *
     * @param messageView The message view.
     */
    private void showPreviewWindow(View messageView) {
        // The popup is full width and wraps its content. The focusable flag equals
        // mIsInteractable, so only interactable previews can take focus and let the reply field
        // bring up the keyboard.
        mPopupWindow = new PopupWindow(messageView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, mIsInteractable);
        // The animation style has to be chosen before showAsDropDown because it is applied when
        // the window is shown.
        if (mShowAnimation)
            mPopupWindow.setAnimationStyle(R.style.JeeOPlusMessagePreviewPopupAnimation);
        else
            mPopupWindow.setAnimationStyle(R.style.JeeOPlusMessagePreviewPopupAnimationForChatActivity);
        // Places the popup just below the anchor view.
        mPopupWindow.showAsDropDown(mAnchorView);
        // Starts the automatic dismissal after MESSAGE_PREVIEW_TIMEOUT, which is 5000 ms.
        // Anchoring removes this message, so an anchored preview stays until it is closed or
        // dismissed.
        mHandler.sendEmptyMessageDelayed(MESSAGE_DISMISS, MESSAGE_PREVIEW_TIMEOUT);
    }
    
    /**
     * Anchor preview window. 
     * 
     * Keep the preview open, show the close button and notify the listener
     * when someone starts interacting with it.
     */
    private void anchorPreviewWindow() {
        // Runs at most once per preview. It is reached only from a tap on the reply field, which
        // exists only in interactable mode, so mCloseCtl is set by then.
        if (!mIsAnchored) {
            mIsAnchored = true;
            cancelDismiss();
            mCloseCtl.setVisibility(View.VISIBLE);
            if (mMessagePreviewListener != null)
                mMessagePreviewListener.onAnchored(this);
        }
    }
    
    /**
     * Sets the title message text view.
     * 
     * This method will set the title of the user interface as 
     * message preview etc...
     * @param messageView The messageview instance.
     */
    private void setMessageTitle(View messageView) {
        // In non-interactable mode the whole user header is hidden, and mCloseCtl and
        // mUnreadMessagesCtl stay null.
        View userLayout = messageView.findViewById(R.id.userlayout_id);
        if (mIsInteractable) {
            final ImageView imageCtl = (ImageView)messageView.findViewById(R.id.messageimage_id);
            imageCtl.setImageDrawable(mPreviewMessageImage);
            // The title is the localized preview title, two spaces, then the display name in
            // quotes. For a display name Ann it reads: title  "Ann".
            String fromMessage = mAnchorView.getResources().getString(R.string.message_preview_title) + "  \"" + mFromDisplayName + "\"";
            TextView textCtl = (TextView)messageView.findViewById(R.id.user_id);
            textCtl.setText(fromMessage);
            mCloseCtl = (ImageView)messageView.findViewById(R.id.close_id);
            mCloseCtl.setOnClickListener(this);
            // INVISIBLE rather than GONE keeps the button's space, so the header does not shift
            // when anchoring makes it visible.
            mCloseCtl.setVisibility(View.INVISIBLE);
            mUnreadMessagesCtl = (TextView)messageView.findViewById(R.id.countunreadmessages_id);
            // Fills the unread badge as soon as the header is built.
            updateUnreadMessagesCount();
        }
        else 
            userLayout.setVisibility(View.GONE);
    }
    
    /**
     * set chatlayout visibility to gone or chatlayout
     * @param messageView The messageview instance
     */
    private void setChatLayout(View messageView) {
        // In interactable mode this object receives clicks from the reply field and the send icon,
        // as dispatched in onClick. Otherwise the reply row is hidden and mMessageText stays null,
        // which dismissNormal checks for.
        View chatLayout = messageView.findViewById(R.id.chat_action_layout_id);
        if (mIsInteractable) {
            mMessageText = (EditText)messageView.findViewById(R.id.chat_edit_text);
            mMessageText.setOnClickListener(this);
            ImageView imageCtl = (ImageView)messageView.findViewById(R.id.chat_send_id);
            imageCtl.setOnClickListener(this);
        }
        else
            chatLayout.setVisibility(View.GONE);
    }
    
    /** 
     * Show preview message 
     * @param messageData the ChatMessageData instance
     */
    private void showPreviewMessage(ChatMessageData messageData) {
        // Plain chat text uses the same message layout as info-less story text.
        View messageView = LayoutInflater.from(mContext).inflate(
                R.layout.popup_chatpreview_message, null);
        setMessageTitle(messageView);
        setChatLayout(messageView);
        
        ImageView imageCtl = (ImageView)messageView.findViewById(R.id.listimage_id);
        imageCtl.setImageDrawable(mPreviewMessageImage);
        
        String message = messageData.mMessage;
        // In group chats the sender's group name is prefixed when it resolves, so hello from Bob
        // becomes "Bob: hello".
        if (messageData.mGroupNickName != null) {
            String groupUserDisplayName = JeeOPlusHelper.getGroupUserDisplayName(messageData.mGroupNickName);
            if (groupUserDisplayName != null)
                message = groupUserDisplayName + ": " + message;
        }
        TextView textCtl = (TextView)messageView.findViewById(R.id.chat_message_text_id);
        textCtl.setText(message);
        showPreviewWindow(messageView);
    }

    /**
     * Show story preview message. if the length of the message is 
     * lengthy. we are displaying only the fixed number of characters
     * (128) 
     *
     * @param messageData the JeeOPlusStoryMessageData instance
     */
    private void showStoryPreviewMessage(JeeOPlusStoryMessageData messageData) {
        View messageView = LayoutInflater.from(mContext).inflate(
                R.layout.popup_chatpreview_message, null);
        setMessageTitle(messageView);
        setChatLayout(messageView);
        
        ImageView imageCtl = (ImageView)messageView.findViewById(R.id.listimage_id);
        imageCtl.setImageDrawable(mPreviewMessageImage);
        
        TextView textCtl = (TextView)messageView.findViewById(R.id.chat_message_text_id);
        // A title, if present, is shown instead of the text. Otherwise the text is cut to its
        // first 128 chars, so a 200-char text shows only 128.
        String message = null;
        if (messageData.mMessageProto.hasTitle())
            message = messageData.mMessageProto.getTitle();
        else if (messageData.mMessageProto.getMessageText().length() > 128)
            message = messageData.mMessageProto.getMessageText().substring(0, 128);
        else
            message = messageData.mMessageProto.getMessageText();
        // The group prefix is added after truncation, so the final string can be longer than 128
        // chars.
        if (messageData.mGroupNickName != null) {
            String groupUserDisplayName = JeeOPlusHelper.getGroupUserDisplayName(messageData.mGroupNickName);
            if (groupUserDisplayName != null)
                message = groupUserDisplayName + ": " + message;
        }
        // A typeface id is mapped to a language. When that resolves, the text is set as a
        // localized CharSequence; otherwise, or with no id, the plain string is used.
        if (messageData.mMessageProto.hasTextTypefaceId()) {
            String language = JeeOPlusApplication.getInstance().getLanguage(messageData.mMessageProto.getTextTypefaceId());
            if (language != null) {
                CharSequence localizedMessage = JeeOPlusLocaleHelper.getLocaleString(language, message, true);
                textCtl.setText(localizedMessage);
            }
            else {
                textCtl.setText(message);
            }
        }
        else {
            textCtl.setText(message);
        }
        showPreviewWindow(messageView);
    }

    /**
     * Show story line preview message. if the length of the message is 
     * lengthy. we are displaying only the fixed number of characters
     * (128) 
     *
     * @param messageData the instance of JeeOPlusStoryLineMessageData
     */
    private void showStoryLinePreviewMessage(JeeOPlusStoryLineMessageData messageData) {
        View messageView = LayoutInflater.from(mContext).inflate(
                R.layout.popup_chatpreview_message, null);
        setMessageTitle(messageView);
        setChatLayout(messageView);
        
        ImageView imageCtl = (ImageView)messageView.findViewById(R.id.listimage_id);
        imageCtl.setImageDrawable(mPreviewMessageImage);
        
        TextView textCtl = (TextView)messageView.findViewById(R.id.chat_message_text_id);
        // Story lines have no title branch. Only the 128-char truncation applies.
        String message = null;
        if (messageData.mMessageProto.getMessageText().length() > 128)
            message = messageData.mMessageProto.getMessageText().substring(0, 128);
        else
            message = messageData.mMessageProto.getMessageText();
        if (messageData.mGroupNickName != null) {
            String groupUserDisplayName = JeeOPlusHelper.getGroupUserDisplayName(messageData.mGroupNickName);
            if (groupUserDisplayName != null)
                message = groupUserDisplayName + ": " + message;
        }
        // Language handling here works exactly as for stories.
        if (messageData.mMessageProto.hasTextTypefaceId()) {
            String language = JeeOPlusApplication.getInstance().getLanguage(messageData.mMessageProto.getTextTypefaceId());
            if (language != null) {
                CharSequence localizedMessage = JeeOPlusLocaleHelper.getLocaleString(language, message, true);
                textCtl.setText(localizedMessage);
            }
            else {
                textCtl.setText(message);
            }
        }
        else {
            textCtl.setText(message);
        }
        showPreviewWindow(messageView);
    }

    /**
     * Show story preview media.
     *
     * @param messageData the instance of JeeOPlusStoryMessageData
     * @param isGifShowRequired the is gif play required
     */
    private void showStoryPreviewMedia(JeeOPlusStoryMessageData messageData, boolean isGifShowRequired) {
        View messageView = LayoutInflater.from(mContext).inflate(
                R.layout.popup_chatpreview_media, null);
        setMessageTitle(messageView);
        setChatLayout(messageView);

        ImageView imageCtl = (ImageView)messageView.findViewById(R.id.listimage_id);
        imageCtl.setScaleType(ScaleType.CENTER_INSIDE);
        GifImageView gifImageCtl = (GifImageView)messageView.findViewById(R.id.gifimage_id);
        gifImageCtl.setScaleType(ScaleType.CENTER_INSIDE);
        
        // A GIF is animated only when the caller asks for it and the helper reports the local
        // image path as a GIF. Exactly one of the static and GIF views is made visible.
        final boolean isShowGif = isGifShowRequired 
                && JeeOPlusHelper.isGifImage(messageData.mMessageProto.getLocalImagePath());
        imageCtl.setVisibility((isShowGif) ? View.GONE : View.VISIBLE);
        gifImageCtl.setVisibility((isShowGif) ? View.VISIBLE : View.GONE);

        // The video check comes first. For a video story the thumbnail is wrapped in a
        // BitmapDrawable built with the anchor's resources and set as the image view's background,
        // not its image.
        if (messageData.mMessageProto.hasLocalVideoPath()) {
            JeeOPlusBackCompat.setBackground(imageCtl, new BitmapDrawable(mAnchorView.getResources(), messageData.mMediaThumbnail));
        }
        else if (isShowGif)
            JeeOPlusHelper.playGif(gifImageCtl, imageCtl, messageData.mMessageProto.getLocalImagePath());
        else
            imageCtl.setImageBitmap(messageData.mMediaThumbnail);
        showPreviewWindow(messageView);
    }
    
    /**
     *  Show story line preview media.
     *
     * @param messageData the instance of JeeOPlusStoryLineMessageData
     * @param isGifShowRequired the is gif play required
     */
    private void showStoryLinePreviewMedia(JeeOPlusStoryLineMessageData messageData, boolean isGifShowRequired) {
        View messageView = LayoutInflater.from(mContext).inflate(
                R.layout.popup_chatpreview_media, null);
        setMessageTitle(messageView);
        setChatLayout(messageView);

        ImageView imageCtl = (ImageView)messageView.findViewById(R.id.listimage_id);
        imageCtl.setScaleType(ScaleType.CENTER_INSIDE);
        GifImageView gifImageCtl = (GifImageView)messageView.findViewById(R.id.gifimage_id);
        gifImageCtl.setScaleType(ScaleType.CENTER_INSIDE);
        
        // The media choice works as for stories: video thumbnail first, then an animated GIF if
        // allowed, else the static thumbnail.
        final boolean isShowGif = isGifShowRequired 
                && JeeOPlusHelper.isGifImage(messageData.mMessageProto.getLocalImagePath());
        imageCtl.setVisibility((isShowGif) ? View.GONE : View.VISIBLE);
        gifImageCtl.setVisibility((isShowGif) ? View.VISIBLE : View.GONE);

        if (messageData.mMessageProto.hasLocalVideoPath()) {
            JeeOPlusBackCompat.setBackground(imageCtl, new BitmapDrawable(mAnchorView.getResources(), messageData.mMediaThumbnail));
        }
        else if (isShowGif)
            JeeOPlusHelper.playGif(gifImageCtl, imageCtl, messageData.mMessageProto.getLocalImagePath());
        else
            imageCtl.setImageBitmap(messageData.mMediaThumbnail);
        showPreviewWindow(messageView);
    }

    /**
     * Show preview location. This method will show the message view 
     * window of location based chat message
     * @param messageData the instance of ChatLocationData
     */
    private void showPreviewLocation(ChatLocationData messageData) {
        View messageView = LayoutInflater.from(mContext).inflate(
                R.layout.popup_chatpreview_location, null);
        setMessageTitle(messageView);
        setChatLayout(messageView);
        
        ImageView imageCtl = (ImageView)messageView.findViewById(R.id.chat_message_addressphoto_id);
        // The location preview pairs the stored map image with the address text.
        imageCtl.setImageBitmap(messageData.mMediaImage);
        
        TextView textCtl = (TextView)messageView.findViewById(R.id.chat_message_location_id);
        textCtl.setText(messageData.mAddress);
        showPreviewWindow(messageView);
    }
    
    /**
     * Show preview contact. This will show the message view window with contact picture and the 
     * telephone information of the contact.
     * @param messageData The instance of ChatContactData.
     */
    private void showPreviewContact(ChatContactData messageData) {
        View messageView = LayoutInflater.from(mContext).inflate(
                R.layout.popup_chatpreview_contact, null);
        setMessageTitle(messageView);
        setChatLayout(messageView);
        
        ImageView imageCtl = (ImageView)messageView.findViewById(R.id.chat_message_contactphoto_id);
        // A contact without a photo falls back to the shared empty profile drawable.
        if (messageData.mMediaImage != null)
            imageCtl.setImageBitmap(messageData.mMediaImage);
        else 
            imageCtl.setImageDrawable(mEmptyProfileImage);
        
        TextView textCtl = (TextView)messageView.findViewById(R.id.chat_message_contact_displayname);
        textCtl.setText(messageData.mDisplayName);
        
        // The number shown is built by the helper from the contact's region and raw number.
        String phoneNumber = JeeOPlusHelper.createPhoneNumber(messageData.mRegion, messageData.mPhoneNumber);
        TextView phoneCtl = (TextView)messageView.findViewById(R.id.chat_message_contact_phonenumber);
        phoneCtl.setText(phoneNumber);
        showPreviewWindow(messageView);
    }

    /**
     * Show preview media. 
     * @param messageData The instance of ChatMediaData.
     * @param isGifPlayRequired True if GIF media should be played, false otherwise
     */
    @SuppressWarnings("deprecation")
    private void showPreviewMedia(ChatMediaData messageData, boolean isGifPlayRequired) {
        View messageView = LayoutInflater.from(mContext).inflate(
                R.layout.popup_chatpreview_media, null);
        setMessageTitle(messageView);
        setChatLayout(messageView);

        ImageView imageCtl = (ImageView)messageView.findViewById(R.id.listimage_id);
        GifImageView gifImageCtl = (GifImageView)messageView.findViewById(R.id.gifimage_id);
        gifImageCtl.setScaleType(ScaleType.CENTER_INSIDE);
        
        // Only the two GIF media types can animate, and only when the caller allows playback.
        final boolean isShowGif = isGifPlayRequired && (messageData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_GIF
                || messageData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_INPUT_GIF);
        imageCtl.setVisibility((isShowGif) ? View.GONE : View.VISIBLE);
        gifImageCtl.setVisibility((isShowGif) ? View.VISIBLE : View.GONE);

        // The media type picks how the bitmap is shown. Any type not listed below falls through to
        // the last branch and is drawn as a centered background.
        if (messageData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_IMAGE 
                || messageData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_INPUT_IMAGE
                || messageData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_MIXED_IMAGE_CONTENT)
            imageCtl.setImageBitmap(messageData.mMediaImage);
        else if (messageData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_GIF 
                || messageData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_INPUT_GIF) {
            // With playback allowed the GIF is played from the message URI string; otherwise the
            // stored still bitmap is shown.
            if (isShowGif)
                JeeOPlusHelper.playGif(gifImageCtl, imageCtl, messageData.mUri.toString());
            else
                imageCtl.setImageBitmap(messageData.mMediaImage);
        }
        else if (messageData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_ANIMATED_IMAGE) {
            // Animated images draw their bitmap as a centered background rather than as the image
            // content.
            imageCtl.setScaleType(ScaleType.CENTER_INSIDE);
            JeeOPlusBackCompat.setBackground(imageCtl, new BitmapDrawable(mAnchorView.getResources(), messageData.mMediaImage));
        }
        else if (messageData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_ANIMATED_IMAGE_NO_ANIMATION) {
            imageCtl.setImageBitmap(messageData.mMediaImage);
        }
        else {
            imageCtl.setScaleType(ScaleType.CENTER_INSIDE);
            JeeOPlusBackCompat.setBackground(imageCtl, new BitmapDrawable(mAnchorView.getResources(), messageData.mMediaImage));
        }
        showPreviewWindow(messageView);
    }
    
    /**
     * Show preview media. 
     * @param messageData The instance of ChatFileData.
     */
    private void showPreviewMedia(ChatFileData messageData) {
        View messageView = LayoutInflater.from(mContext).inflate(
                R.layout.popup_chatpreview_file, null);
        setMessageTitle(messageView);
        setChatLayout(messageView);

        TextView textCtl = (TextView)messageView.findViewById(R.id.chat_message_displayname_id);
        textCtl.setText(messageData.mDisplayName);

        TextView detailCtl = (TextView)messageView.findViewById(R.id.chat_message_size_id);
        // The size and file-type rows are each hidden when their value is null or empty, so only
        // known details take up space.
        if (messageData.mSize != null && !messageData.mSize.isEmpty())
            detailCtl.setText(messageData.mSize);
        else
            detailCtl.setVisibility(View.GONE);
        
        detailCtl = (TextView)messageView.findViewById(R.id.chat_message_type_id);
        if (messageData.mFileType != null && !messageData.mFileType.isEmpty())
            detailCtl.setText(messageData.mFileType);
        else
            detailCtl.setVisibility(View.GONE);
        showPreviewWindow(messageView);
    }

    /**
     * Shows the preview media.
     *
     * @param messageData The instance of ChatStickerBitmapData.
     */
    private void showPreviewMedia(ChatStickerBitmapData messageData) {
        View messageView = LayoutInflater.from(mContext).inflate(
                R.layout.popup_chatpreview_media, null);
        setMessageTitle(messageView);
        setChatLayout(messageView);

        ImageView imageCtl = (ImageView)messageView.findViewById(R.id.listimage_id);
        GifImageView gifImageCtl = (GifImageView)messageView.findViewById(R.id.gifimage_id);
        gifImageCtl.setScaleType(ScaleType.CENTER_INSIDE);
        
        // Bitmap stickers are always static, so the GIF view is hidden outright.
        imageCtl.setVisibility(View.VISIBLE);
        gifImageCtl.setVisibility(View.GONE);
        
        imageCtl.setImageBitmap(messageData.getBitmap());
        showPreviewWindow(messageView);
    }

    /**
     * Show preview media.
     *
     * @param messageData The instance of ChatStickerGifData.
     * @param isGifPlayRequired True if the GIF sticker should be played, false otherwise
     */
    private void showPreviewMedia(ChatStickerGifData messageData, boolean isGifPlayRequired) {
        View messageView = LayoutInflater.from(mContext).inflate(
                R.layout.popup_chatpreview_media, null);
        setMessageTitle(messageView);
        setChatLayout(messageView);

        ImageView imageCtl = (ImageView)messageView.findViewById(R.id.listimage_id);
        GifImageView gifImageCtl = (GifImageView)messageView.findViewById(R.id.gifimage_id);
        gifImageCtl.setScaleType(ScaleType.CENTER_INSIDE);
        
        imageCtl.setVisibility((isGifPlayRequired) ? View.GONE : View.VISIBLE);
        gifImageCtl.setVisibility((isGifPlayRequired) ? View.VISIBLE : View.GONE);

        // If getting the GIF drawable or the bitmap throws, the catch forces the static view
        // visible and shows a warning icon instead. The popup is still shown.
        try {
            if (isGifPlayRequired)
                gifImageCtl.setImageDrawable(messageData.getGifDrawable());
            else
                imageCtl.setImageBitmap(messageData.getBitmap());
        }
        catch(Exception ex) {
            imageCtl.setVisibility(View.VISIBLE);
            gifImageCtl.setVisibility(View.GONE);
            imageCtl.setImageResource(R.drawable.warning_yellow);
        }
        showPreviewWindow(messageView);
    }

    /**
     * Shows the preview info message.
     *
     * @param messageData The instance of JeeOPlusInfoMessageData.
     */
    private void showPreviewInfoMessage(JeeOPlusInfoMessageData messageData) {
        View messageView = LayoutInflater.from(mContext).inflate(
                R.layout.popup_chatpreview_jeeoplusinfomessage, null);
        setMessageTitle(messageView);
        setChatLayout(messageView);
        
        ImageView imageCtl = (ImageView)messageView.findViewById(R.id.listimage_id);
        // Info messages always use the fixed app icon instead of any image from the message.
        imageCtl.setImageResource(R.drawable.jeeoplus);
        
        TextView textCtl = (TextView)messageView.findViewById(R.id.chat_message_text_id);
        textCtl.setText(messageData.mMessage);
        showPreviewWindow(messageView);
    }
    
    /**
     * Shows the preview service sharing message.
     *
     * @param image the image
     * @param data The instance of ServiceShoppingGridData
     */
    private void showPreviewServiceSharingMessage(Bitmap image, ServiceShoppingGridData data) {
        View messageView = LayoutInflater.from(mContext).inflate(
                R.layout.popup_chatpreview_service_shopping, null);
        setMessageTitle(messageView);
        setChatLayout(messageView);
        
        ImageView imageCtl = (ImageView)messageView.findViewById(R.id.listimage_id);
        imageCtl.setImageBitmap(image);
        
        // With null grid data only the image is filled, and the labels keep their layout defaults.
        if (data != null) {
            TextView labelCtl = (TextView)messageView.findViewById(R.id.categorylabel_id);
            labelCtl.setText(data.getLabel());
            
            TextView sellingCtl = (TextView)messageView.findViewById(R.id.sellingprice_id);
            sellingCtl.setText(data.getSellingPrice());
            int discount = data.getDiscount();
            TextView priceCtl = (TextView)messageView.findViewById(R.id.baseprice_id);
            // With a positive discount the base price is shown struck through. Otherwise the
            // base-price view has its size reset by CoreHelper.
            if (discount > 0) {
                priceCtl.setText(data.getBasePrice());
                priceCtl.setPaintFlags(priceCtl.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
            }
            else {
                CoreHelper.resetSize(priceCtl);
            }

            priceCtl = (TextView)messageView.findViewById(R.id.discount_id);
            // A positive discount such as 20 shows "20" plus the discount postfix in a square
            // badge sized from discount_background_size. Otherwise the badge's size is reset.
            if (discount > 0) {
                priceCtl.setText(Integer.toString(discount) + JeeOPlusApplication.getInstance().getString(R.string.discount_postfix));
                int size = JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.discount_background_size);
                CoreHelper.setSize(priceCtl, size, size);
            }
            else {
                CoreHelper.resetSize(priceCtl);
            }
        }
        showPreviewWindow(messageView);
    }
    
    /**
     * Show preview bitmap.
     *
     * @param messageData The instance of ChatBitmapData.
     */
    private void showPreviewBitmap(ChatBitmapData messageData) {
        View messageView = LayoutInflater.from(mContext).inflate(
                R.layout.popup_chatpreview_media, null);
        setMessageTitle(messageView);
        setChatLayout(messageView);

        ImageView imageCtl = (ImageView)messageView.findViewById(R.id.listimage_id);
        // Only the thumbnail is set, and view visibility is not changed here, so the layout
        // defaults decide which view shows.
        imageCtl.setImageBitmap(messageData.mMediaThumbnail);
        showPreviewWindow(messageView);
    }
    
    /**
     * Send message. 
     * 
     * This method is responsible for sending message from user to peer
     */
    private void sendMessage() {
        // Empty input does nothing. Otherwise the field is cleared and a 200 ms dismissal is
        // queued on the calling thread before the worker starts.
        final String msgBody = mMessageText.getText().toString();
        if (msgBody != null && !msgBody.isEmpty()) {
            mMessageText.setText("");
            close();
            // Storing and sending run on a new thread, which gets the text through the captured
            // final msgBody.
            Thread thread = new Thread() {
                public void run() {
                    sendMessageThreadHandler(msgBody);
                }
            };
            thread.start();
        }
    }

    /**
     * Send message thread handler.
     *
     * @param msgBody The message text that needs to be sent.
     */
    private void sendMessageThreadHandler(final String msgBody) {
        // Runs on the worker thread started by sendMessage.
        JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
        JeeOPlusMessageStore messageStore = JeeOPlusMessageStore.getInstance();
        // The current time in milliseconds serves as both the message id and the packet id, so an
        // id of 12345 gives a packetId of "12345". This shared value lets the pending-send marking
        // below find the stored message.
        Date date = Calendar.getInstance().getTime();
        long id = date.getTime();
        String packetId = Long.toString(id);
        String currentUserName = CurrentUserData.getInstance().getUserName();
        ChatMessageData messageData = messageStore.getChatMessageInstance(id, true, msgBody, date, (byte) 0, null);
        // The message is stored locally before any network attempt, so it is kept even if sending
        // fails.
        messageStore.storeBackgroundSendMessage(currentUserName, mFromUserName, messageData, false);

        // When offline, or when building or sending the packet throws, the stored message is
        // marked as pending send under the same packet id.
        if (JeeOPlusConnection.isServerConnected()) {
            try {
                // A group JID gets the groupchat message type; any other recipient gets a plain
                // chat message.
                org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(mFromUserName,
                        JeeOPlusConnection.isGroupJID(mFromUserName)
                        ? org.jivesoftware.smack.packet.Message.Type.groupchat
                        : org.jivesoftware.smack.packet.Message.Type.chat);
                message.setPacketID(packetId);
                // Only the outgoing body is encrypted; the locally stored copy keeps the plain
                // msgBody.
                message.setBody(JeeOPlusCrypto.getInstance().encrypt(msgBody));

                JeeOPlusMessageEventManager.addNotificationsRequests(message, false, true, true, false);
                conn.sendPacket(message);
            }
            catch(Exception ex) {
                messageStore.markMessageAsPendingSend(currentUserName, packetId);
            }
        }
        else {
            messageStore.markMessageAsPendingSend(currentUserName, packetId);
        }
        // The chat list is updated whether the send succeeded or was marked pending.
        storeChatInfo(messageData);
    }

    /**
     * Store chat info.
     *
     * @param messageData {@link MessageDataBase}
     */
    private void storeChatInfo(MessageDataBase messageData) {
        // Records this message as the latest entry for the sender's chat. If a chat fragment is
        // present, it is then told to refresh that chat's state.
        JeeOPlusChatListStore.getInstance().storeChatInfo(mFromUserName, mFromDisplayName, messageData, false);
        JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
        JeeOPlusMessageListener messageListener = conn.getJeeOPlusMessageListener();
        ChatFragment chatFragment = messageListener.getChatFragment();
        if (chatFragment != null)
            chatFragment.refreshChatInfoState(mFromUserName);
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // These three ids belong to the views wired in setMessageTitle and setChatLayout. Clicks
        // from any other view are ignored.
        switch (v.getId()) {
            case R.id.close_id:
                close();
                break;

            case R.id.chat_edit_text:
                // Tapping the reply field anchors the preview so the timeout cannot close it while
                // the user types.
                anchorPreviewWindow();
                break;

            case R.id.chat_send_id:
                sendMessage();
                break;
        }
    }
}
