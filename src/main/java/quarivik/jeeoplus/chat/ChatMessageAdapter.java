/*
 * Binds a chat's message list to a RecyclerView: it picks one of two row layouts per entry, fills
 * each row from the message data, and sends taps back to the owning ChatActivity. getMessageData
 * unwraps unread markers, so view type choice, binding and click handling all work on the wrapped
 * message, while onBindViewHolder still checks the raw entry to show the divider. The list object
 * is stored as passed in, not copied, so the activity changes it in place and must notify the
 * adapter afterwards. Selection highlighting lives in one field that setSelectedPosition updates
 * and that bindMessageView reads on every bind.
 */
package quarivik.jeeoplus.chat;

import android.graphics.Color;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.ui.gif.GifImageView;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/**
 * Shows the messages ChatActivity holds, in the order of the message store. Info and welcome
 * messages get a centred line, every other kind a bubble on the sender's side. An unread marker
 * shows its wrapped message below the unread divider. Taps go back to ChatActivity with the
 * adapter position, which is also the index into the activity's list.
 */
final class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * View types returned by getItemViewType. onCreateViewHolder inflates the info layout for
     * VIEW_TYPE_INFO and the bubble layout for anything else, and ViewHolder looks up the bubble
     * controls only for VIEW_TYPE_MESSAGE.
     */
    private static final int VIEW_TYPE_MESSAGE = 0;
    private static final int VIEW_TYPE_INFO = 1;

    private final ChatActivity mChatActivity;
    /**
     * The caller's own list object; every position handed to the activity is an index into it, and
     * it may hold unread markers as well as messages.
     */
    private final ArrayList<JeeOPlusMessageStore.MessageDataBase> mDataList;
    private final JeeOPlusBitmapCache mBitmapCache;
    private final boolean mIsGroupChat;
    /**
     * Read from preferences once here, so a later change to the chat text style only shows in a
     * newly created adapter.
     */
    private final int mTextStyleResId;
    private final int mSentColor;
    private final int mReceivedColor;
    /**
     * The theme's colorPrimary, resolved through obtainStyledAttribute and then getColor, used as
     * the background of the forward controls.
     */
    private final int mForwardColor;
    private final int mSelectionColor;
    private final int mTextColor;
    private final int mTimeColor;
    /**
     * Position of the long-pressed message while its menu is open, -1 otherwise.
     */
    private int mSelectedPosition = -1;

    /**
     * Every colour is resolved once here, so binds reuse the stored ints instead of looking up
     * resources for each row.
     */
    ChatMessageAdapter(ChatActivity chatActivity, ArrayList<JeeOPlusMessageStore.MessageDataBase> dataList, JeeOPlusBitmapCache bitmapCache, boolean isGroupChat) {
        mChatActivity = chatActivity;
        mDataList = dataList;
        mBitmapCache = bitmapCache;
        mIsGroupChat = isGroupChat;
        mTextStyleResId = JeeOPlusPreferences.getChatTextStyleResourceId();
        mSentColor = chatActivity.getResources().getColor(R.color.color_softwhite2);
        mReceivedColor = chatActivity.getResources().getColor(R.color.color_white);
        mForwardColor = chatActivity.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(chatActivity, R.attr.colorPrimary));
        mSelectionColor = chatActivity.getResources().getColor(R.color.chat_selection_color);
        // The bubbles are light in every theme, so their text is dark.
        mTextColor = chatActivity.getResources().getColor(R.color.color_black);
        mTimeColor = chatActivity.getResources().getColor(R.color.color_darkgrey);
    }

    /**
     * Info rows fill only mUnreadCtl and mTextCtl; every other field stays null for them, so code
     * must check the view type before touching the bubble controls.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mUnreadCtl;
        private LinearLayout mRowCtl;
        private View mBubbleCtl;
        private TextView mNickNameCtl;
        private View mReplyToLayoutCtl;
        private TextView mReplyToNameCtl;
        private TextView mReplyToTextCtl;
        private View mMediaLayoutCtl;
        private ImageView mImageCtl;
        private GifImageView mGifImageCtl;
        private ImageView mPlayCtl;
        private ProgressBar mProgressCtl;
        private TextView mTextCtl;
        private TextView mTimeCtl;
        private ImageView mNotificationCtl;
        private ImageView mForwardLeftCtl;
        private ImageView mForwardRightCtl;

        /**
         * Each clickable control gets the adapter as its listener and this holder as its tag, so
         * onClick and onLongClick can reach the holder and ask it for the current adapter position
         * instead of storing one at bind time.
         */
        ViewHolder(View itemView, int viewType) {
            super(itemView);
            mUnreadCtl = (TextView) itemView.findViewById(R.id.chat_message_unread_id);
            mTextCtl = (TextView) itemView.findViewById(R.id.chat_message_text_id);
            // The text control is wired in both layouts, so a tap or long-press on an info line
            // also reaches the activity.
            setProperties(mTextCtl);
            if (viewType == VIEW_TYPE_MESSAGE) {
                mRowCtl = (LinearLayout) itemView.findViewById(R.id.chat_message_row_id);
                mBubbleCtl = itemView.findViewById(R.id.chat_message_bubble_id);
                setProperties(mBubbleCtl);
                mNickNameCtl = (TextView) itemView.findViewById(R.id.chat_message_nickname_id);
                mReplyToLayoutCtl = itemView.findViewById(R.id.chat_message_replyto_layout_id);
                // The reply preview gets a click listener but no long-click listener; onClick
                // tells it apart from the bubble by its view id.
                mReplyToLayoutCtl.setOnClickListener(ChatMessageAdapter.this);
                mReplyToLayoutCtl.setTag(this);
                mReplyToNameCtl = (TextView) itemView.findViewById(R.id.chat_message_replyto_name_id);
                mReplyToTextCtl = (TextView) itemView.findViewById(R.id.chat_message_replyto_text_id);
                mMediaLayoutCtl = itemView.findViewById(R.id.chat_message_media_layout_id);
                mImageCtl = (ImageView) itemView.findViewById(R.id.chat_message_image_id);
                setProperties(mImageCtl);
                mGifImageCtl = (GifImageView) itemView.findViewById(R.id.chat_message_gif_id);
                setProperties(mGifImageCtl);
                mPlayCtl = (ImageView) itemView.findViewById(R.id.chat_message_play_id);
                mProgressCtl = (ProgressBar) itemView.findViewById(R.id.chat_message_progress_id);
                mTimeCtl = (TextView) itemView.findViewById(R.id.chat_message_time_id);
                mNotificationCtl = (ImageView) itemView.findViewById(R.id.chat_message_notification_id);
                mForwardLeftCtl = (ImageView) itemView.findViewById(R.id.chat_message_forward_left_id);
                mForwardRightCtl = (ImageView) itemView.findViewById(R.id.chat_message_forward_right_id);
                // Both forward controls share one icon and one setup; bindMessageView later
                // decides which of the two is visible for each message.
                for (ImageView forwardCtl : new ImageView[]{mForwardLeftCtl, mForwardRightCtl}) {
                    forwardCtl.setImageResource(R.drawable.forward_24);
                    forwardCtl.setOnClickListener(ChatMessageAdapter.this);
                    forwardCtl.setTag(this);
                }
            }
        }

        /**
         * Wires a control for tap and long-press. The tag is what the click handlers cast back to
         * ViewHolder, so any view that gets this adapter as a listener must carry its holder as
         * the tag.
         */
        private void setProperties(View viewCtl) {
            viewCtl.setOnClickListener(ChatMessageAdapter.this);
            viewCtl.setOnLongClickListener(ChatMessageAdapter.this);
            viewCtl.setTag(this);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the unwrapped message, so an unread marker around a welcome message still gets the
        // info layout.
        JeeOPlusMessageStore.MessageDataBase messageData = getMessageData(position);
        return ((messageData instanceof JeeOPlusMessageStore.JeeOPlusInfoMessageData) ||
                (messageData instanceof JeeOPlusMessageStore.ChatWelcomeMessageData)) ? VIEW_TYPE_INFO : VIEW_TYPE_MESSAGE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = inflater.inflate((viewType == VIEW_TYPE_INFO) ? R.layout.chat_message_info_item : R.layout.chat_message_item, parent, false);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // listData is the raw entry and only decides the unread divider; messageData is what the
        // row actually shows.
        JeeOPlusMessageStore.MessageDataBase listData = mDataList.get(position);
        JeeOPlusMessageStore.MessageDataBase messageData = getMessageData(position);

        viewHolder.mUnreadCtl.setVisibility((listData instanceof JeeOPlusMessageStore.UnreadMessageData) ? View.VISIBLE : View.GONE);
        // The colour is set after the text appearance, which may carry its own text colour, so the
        // dark bubble text colour always wins.
        TextViewCompat.setTextAppearance(viewHolder.mTextCtl, mTextStyleResId);
        viewHolder.mTextCtl.setTextColor(mTextColor);

        // The holder's own view type is checked, so binding always matches the layout the holder
        // was built with.
        if (viewHolder.getItemViewType() == VIEW_TYPE_INFO) {
            bindInfoView(viewHolder, messageData);
        }
        else {
            bindMessageView(viewHolder, messageData, position);
        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public void onClick(View v) {
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        // The position is read at click time; NO_POSITION means the row is being removed or the
        // data changed without a new layout pass, so the tap is dropped.
        int position = viewHolder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // Forward controls and the reply preview have their own actions; every other control wired
        // through setProperties counts as a tap on the message itself.
        switch (v.getId()) {
            case R.id.chat_message_forward_left_id:
            case R.id.chat_message_forward_right_id:
                // The position passed is the list index, which may point at an unread marker,
                // while the message passed is the unwrapped one.
                ChatHelper.forwardMessage(mChatActivity, position, getMessageData(position), mChatActivity.getToUserName());
                break;

            case R.id.chat_message_replyto_layout_id:
                // The reply preview is only visible when mReplyTo was non-null at bind time.
                mChatActivity.showReplyToMessage(getMessageData(position).mReplyTo);
                break;

            default:
                mChatActivity.onMessageClicked(position);
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        int position = viewHolder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            mChatActivity.onMessageLongClicked(position);
        }
        // The long-press is consumed even when the position is gone, so no click follows it.
        return true;
    }

    /**
     * The message a list entry stands for: an unread marker is replaced by the message it wraps.
     */
    JeeOPlusMessageStore.MessageDataBase getMessageData(int position) {
        JeeOPlusMessageStore.MessageDataBase messageData = mDataList.get(position);
        // Example: for a list of A, Unread(B), C, position 1 yields B, so type, binding and clicks
        // act on B while the divider still shows on that row.
        if (messageData instanceof JeeOPlusMessageStore.UnreadMessageData) {
            messageData = ((JeeOPlusMessageStore.UnreadMessageData) messageData).mMessageDataBase;
        }
        return messageData;
    }

    /**
     * Pass -1 to clear. The old and new rows are both rebound so the highlight moves; the old
     * index is range-checked because the list may have shrunk since it was stored, while the new
     * one must be valid. Example: selecting 4 while 2 is selected rebinds rows 2 and 4, and
     * bindMessageView paints only row 4.
     */
    void setSelectedPosition(int position) {
        int previousPosition = mSelectedPosition;
        mSelectedPosition = position;
        if (previousPosition >= 0 && previousPosition < mDataList.size()) {
            notifyItemChanged(previousPosition);
        }
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    private void bindInfoView(ViewHolder viewHolder, JeeOPlusMessageStore.MessageDataBase messageData) {
        String message;
        // Welcome entries store a key, not display text: the group key picks the group greeting,
        // and any other value picks the one-to-one greeting.
        if (messageData instanceof JeeOPlusMessageStore.ChatWelcomeMessageData) {
            String welcomeMessage = ((JeeOPlusMessageStore.ChatWelcomeMessageData) messageData).mMessage;
            message = mChatActivity.getString(JeeOPlusConstants.WELCOME_MESSAGE_GROUP_KEY.equals(welcomeMessage) ? R.string.group_welcome_message : R.string.chat_welcome_message);
        }
        else {
            message = ((JeeOPlusMessageStore.JeeOPlusInfoMessageData) messageData).mMessage;
            // A sharing notice from a group member names who started or stopped sharing.
            if (messageData.mGroupNickName != null) {
                String displayName = JeeOPlusHelper.getGroupUserDisplayName(messageData.mGroupNickName);
                // Falls back to the raw nickname when no display name is known, giving for example
                // the nickname followed by a colon and the notice.
                message = ((displayName != null) ? displayName : messageData.mGroupNickName) + ": " + message;
            }
        }

        viewHolder.mTextCtl.setText(message);
        // Info rows have no bubble, so the grey rounded background is put on the text control
        // itself.
        CoreHelper.setRoundedCornerControl(viewHolder.mTextCtl, mChatActivity.getResources().getColor(R.color.color_lightgrey), R.dimen.chat_messagelayout_radius);
    }

    private void bindMessageView(ViewHolder viewHolder, JeeOPlusMessageStore.MessageDataBase messageData, int position) {
        // mPosition is the direction flag: true means sent by this user, which puts the row on the
        // right and shows a status icon.
        boolean isSent = messageData.mPosition;
        // Stickers and plain images are drawn without a bubble background; every other kind gets a
        // rounded bubble in the sent or received colour.
        boolean isSticker = (messageData instanceof JeeOPlusMessageStore.ChatStickerBitmapData) ||
                (messageData instanceof JeeOPlusMessageStore.ChatStickerGifData) ||
                (messageData instanceof JeeOPlusMessageStore.ChatBitmapData);

        viewHolder.mRowCtl.setGravity(isSent ? android.view.Gravity.RIGHT : android.view.Gravity.LEFT);
        // Set on every bind, so a recycled row never keeps another row's highlight.
        viewHolder.mRowCtl.setBackgroundColor((position == mSelectedPosition) ? mSelectionColor : Color.TRANSPARENT);
        if (isSticker) {
            JeeOPlusBackCompat.setBackground(viewHolder.mBubbleCtl, null);
        }
        else {
            CoreHelper.setRoundedCornerControl(viewHolder.mBubbleCtl, isSent ? mSentColor : mReceivedColor, R.dimen.chat_messagelayout_radius);
        }

        // Sender name of a received group message.
        if (mIsGroupChat && !isSent && messageData.mGroupNickName != null) {
            String displayName = JeeOPlusHelper.getGroupUserDisplayName(messageData.mGroupNickName);
            if (displayName == null) {
                displayName = messageData.mGroupNickName;
            }
            viewHolder.mNickNameCtl.setVisibility(View.VISIBLE);
            viewHolder.mNickNameCtl.setText(displayName);
            // The name and its colour are set together on each bind, so a recycled holder never
            // keeps an earlier sender's colour.
            viewHolder.mNickNameCtl.setTextColor(JeeOPlusHelper.getGroupPrefixTextColor(displayName));
        }
        else {
            viewHolder.mNickNameCtl.setVisibility(View.GONE);
        }

        // The message replied to, looked up by its id.
        JeeOPlusMessageStore.MessageDataBase replyToData = (messageData.mReplyTo != null) ? mChatActivity.getReplyToMessageData(messageData.mReplyTo) : null;
        if (messageData.mReplyTo != null) {
            viewHolder.mReplyToLayoutCtl.setVisibility(View.VISIBLE);
            viewHolder.mReplyToNameCtl.setText(mChatActivity.getReplyToDisplayName(messageData.mReplyTo));
            // If the replied-to message can't be found, the name line still shows and the text
            // falls back to the unknown string.
            viewHolder.mReplyToTextCtl.setText((replyToData != null) ? mChatActivity.getMessageDescription(replyToData) : mChatActivity.getString(R.string.unknown));
        }
        else {
            viewHolder.mReplyToLayoutCtl.setVisibility(View.GONE);
        }

        bindContent(viewHolder, messageData);

        viewHolder.mTimeCtl.setTextColor(mTimeColor);
        // A message without a date gets an empty time, so a recycled row does not keep another
        // message's time.
        viewHolder.mTimeCtl.setText((messageData.mDate != null) ? JeeOPlusHelper.getFormattedTime(messageData.mDate, JeeOPlusLocaleHelper.getLocale()) : "");
        if (isSent) {
            viewHolder.mNotificationCtl.setVisibility(View.VISIBLE);
            // The delivery status icon is shown only on sent messages and comes from the shared
            // bitmap cache.
            JeeOPlusHelper.setMessageNotificationImage(viewHolder.mNotificationCtl, mBitmapCache, messageData.mMessageStatus);
        }
        else {
            viewHolder.mNotificationCtl.setVisibility(View.GONE);
        }

        // Media and files can be forwarded straight from the list; the control sits on the side
        // away from the bubble's edge.
        boolean isForwardable = (messageData instanceof JeeOPlusMessageStore.ChatMediaData) ||
                (messageData instanceof JeeOPlusMessageStore.ChatFileData);
        // A sent bubble sits on the right, so its control is the left one, and a received bubble
        // uses the right one. The unused control is hidden first, so a recycled row never shows
        // both.
        ImageView forwardCtl = isSent ? viewHolder.mForwardLeftCtl : viewHolder.mForwardRightCtl;
        (isSent ? viewHolder.mForwardRightCtl : viewHolder.mForwardLeftCtl).setVisibility(View.GONE);
        if (isForwardable) {
            forwardCtl.setVisibility(View.VISIBLE);
            // The background is set again on every bind with the theme colour, since the visible
            // control changes sides between sent and received rows.
            ChatHelper.setForwardControlBackground(forwardCtl, mBitmapCache, mForwardColor);
        }
        else {
            forwardCtl.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the media area and the text of one message. Subclasses are tested before the classes
     * they extend.
     */
    private void bindContent(ViewHolder viewHolder, JeeOPlusMessageStore.MessageDataBase messageData) {
        // Every control is reset first so a recycled holder shows nothing from its earlier
        // message; each branch below turns on only what it needs. mImageCtl starts visible but
        // stays hidden inside the media layout until setImage shows that layout.
        viewHolder.mMediaLayoutCtl.setVisibility(View.GONE);
        viewHolder.mGifImageCtl.setVisibility(View.GONE);
        viewHolder.mGifImageCtl.setImageDrawable(null);
        viewHolder.mImageCtl.setVisibility(View.VISIBLE);
        viewHolder.mImageCtl.setImageDrawable(null);
        viewHolder.mPlayCtl.setVisibility(View.GONE);
        viewHolder.mProgressCtl.setVisibility(View.GONE);
        viewHolder.mTextCtl.setVisibility(View.GONE);

        CharSequence text = null;
        // Plain text only; the media area stays hidden.
        if (messageData instanceof JeeOPlusMessageStore.ChatMessageData) {
            text = ((JeeOPlusMessageStore.ChatMessageData) messageData).mMessage;
        }
        else if (messageData instanceof JeeOPlusMessageStore.ChatBitmapData) {
            setImage(viewHolder, ((JeeOPlusMessageStore.ChatBitmapData) messageData).mMediaThumbnail);
        }
        else if (messageData instanceof JeeOPlusMessageStore.ChatStickerBitmapData) {
            JeeOPlusMessageStore.ChatStickerBitmapData stickerData = (JeeOPlusMessageStore.ChatStickerBitmapData) messageData;
            // A sticker whose data isn't loaded passes null, which setImage turns into the warning
            // icon.
            setImage(viewHolder, stickerData.hasData() ? stickerData.getBitmap() : null);
        }
        else if (messageData instanceof JeeOPlusMessageStore.ChatStickerGifData) {
            JeeOPlusMessageStore.ChatStickerGifData stickerData = (JeeOPlusMessageStore.ChatStickerGifData) messageData;
            viewHolder.mMediaLayoutCtl.setVisibility(View.VISIBLE);
            viewHolder.mImageCtl.setVisibility(View.GONE);
            viewHolder.mGifImageCtl.setVisibility(View.VISIBLE);
            // Unlike the bitmap branches, a GIF with no data leaves an empty GIF view rather than
            // the warning icon.
            viewHolder.mGifImageCtl.setImageDrawable(stickerData.hasData() ? stickerData.getGifDrawable() : null);
        }
        else if (messageData instanceof JeeOPlusMessageStore.ChatLocationData) {
            JeeOPlusMessageStore.ChatLocationData locationData = (JeeOPlusMessageStore.ChatLocationData) messageData;
            setImage(viewHolder, locationData.mMediaImage);
            text = locationData.mAddress;
        }
        else if (messageData instanceof JeeOPlusMessageStore.ChatContactData) {
            JeeOPlusMessageStore.ChatContactData contactData = (JeeOPlusMessageStore.ChatContactData) messageData;
            // The contact photo is optional; without one the media area stays hidden and only the
            // text shows.
            if (contactData.mMediaImage != null) {
                setImage(viewHolder, contactData.mMediaImage);
            }
            // Name on the first line, the number built from region and digits on the second.
            text = contactData.mDisplayName + "\n" + JeeOPlusHelper.createPhoneNumber(contactData.mRegion, contactData.mPhoneNumber);
        }
        else if (messageData instanceof JeeOPlusMessageStore.ChatMediaData) {
            JeeOPlusMessageStore.ChatMediaData mediaData = (JeeOPlusMessageStore.ChatMediaData) messageData;
            setImage(viewHolder, mediaData.mMediaImage);
            // The play icon covers both plain video and mixed content carrying a video.
            if (mediaData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_VIDEO ||
                    mediaData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_MIXED_VIDEO_CONTENT) {
                viewHolder.mPlayCtl.setVisibility(View.VISIBLE);
                viewHolder.mPlayCtl.setImageDrawable(mBitmapCache.get(JeeOPlusConstants.IMAGE_PLAY));
            }
            // The spinner shows only for a sent transfer still in progress whose message status is
            // still unknown.
            if (mediaData.mPosition && mediaData.mFileTransferStatus == JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_INPROGRESS &&
                    mediaData.mMessageStatus == JeeOPlusMessageStore.IS_UNKNOWN) {
                viewHolder.mProgressCtl.setVisibility(View.VISIBLE);
            }
            // Mixed content adds its caption below the media; this test sits inside the media
            // branch, so it only applies to types that also extend ChatMediaData.
            if (mediaData instanceof JeeOPlusMessageStore.JeeOPlusMixedContentData) {
                text = ((JeeOPlusMessageStore.JeeOPlusMixedContentData) mediaData).mMessage;
            }
        }
        else if (messageData instanceof JeeOPlusMessageStore.ChatFileData) {
            JeeOPlusMessageStore.ChatFileData fileData = (JeeOPlusMessageStore.ChatFileData) messageData;
            // Example: a file with type "pdf" and a size string gives the media description, the
            // name, then "(pdf)", with the size on a second line; an empty or null type adds no
            // brackets.
            text = JeeOPlusHelper.getMediaDescription(JeeOPlusApplication.getInstance(), fileData.mMediaType) + " " + fileData.mDisplayName;
            if (fileData.mFileType != null && !fileData.mFileType.isEmpty()) {
                text = text + " (" + fileData.mFileType + ")";
            }
            if (fileData.mSize != null) {
                text = text + "\n" + fileData.mSize;
            }
            if (fileData.mPosition && fileData.mFileTransferStatus == JeeOPlusMessageStore.MEDIA_TRANSFER_STATUS_INPROGRESS &&
                    fileData.mMessageStatus == JeeOPlusMessageStore.IS_UNKNOWN) {
                // Files have no image, so during a sent upload the media area shows the spinner
                // alone.
                viewHolder.mMediaLayoutCtl.setVisibility(View.VISIBLE);
                viewHolder.mImageCtl.setVisibility(View.GONE);
                viewHolder.mProgressCtl.setVisibility(View.VISIBLE);
            }
        }
        else if (messageData instanceof JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData) {
            JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData productData = (JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData) messageData;
            setImage(viewHolder, productData.mMediaImage);
            // Without product data only the image shows and the text stays hidden.
            if (productData.mData != null) {
                text = productData.mData.getLabel() + "\n" + productData.mData.getSellingPrice();
            }
        }
        else if (messageData instanceof JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData) {
            JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData bookData = (JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData) messageData;
            setImage(viewHolder, bookData.mMediaImage);
            // Same as products: label and selling price on two lines, or no text at all when the
            // data is missing.
            if (bookData.mData != null) {
                text = bookData.mData.getLabel() + "\n" + bookData.mData.getSellingPrice();
            }
        }
        else if (messageData instanceof JeeOPlusMessageStore.JeeOPlusStoryMessageData) {
            JeeOPlusMessageStore.JeeOPlusStoryMessageData storyData = (JeeOPlusMessageStore.JeeOPlusStoryMessageData) messageData;
            // The thumbnail is optional, while the text always comes from the activity's
            // description of the story.
            if (storyData.mMediaThumbnail != null) {
                setImage(viewHolder, storyData.mMediaThumbnail);
            }
            text = mChatActivity.getMessageDescription(storyData);
        }
        else if (messageData instanceof JeeOPlusMessageStore.JeeOPlusStoryLineMessageData) {
            JeeOPlusMessageStore.JeeOPlusStoryLineMessageData storyLineData = (JeeOPlusMessageStore.JeeOPlusStoryLineMessageData) messageData;
            // Same handling as a single story: optional thumbnail, description text from the
            // activity.
            if (storyLineData.mMediaThumbnail != null) {
                setImage(viewHolder, storyLineData.mMediaThumbnail);
            }
            text = mChatActivity.getMessageDescription(storyLineData);
        }

        // Empty or null text keeps the text control hidden, so an image-only message has no blank
        // line under it.
        if (text != null && text.length() > 0) {
            viewHolder.mTextCtl.setVisibility(View.VISIBLE);
            viewHolder.mTextCtl.setText(text);
        }
    }

    /**
     * Always shows the media area; a null bitmap shows the warning drawable instead, so a missing
     * image is visible rather than an empty box.
     */
    private void setImage(ViewHolder viewHolder, android.graphics.Bitmap bitmap) {
        viewHolder.mMediaLayoutCtl.setVisibility(View.VISIBLE);
        if (bitmap != null) {
            viewHolder.mImageCtl.setImageBitmap(bitmap);
        }
        else {
            viewHolder.mImageCtl.setImageResource(R.drawable.warning_yellow);
        }
    }
}
