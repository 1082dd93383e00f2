/*
 * Wraps one ChatActivity update as a Runnable so it can be queued and carried out later. run()
 * switches on the stored action and calls the matching ChatActivity method with the fields that
 * action needs. Each constructor fills only the fields for its kind of action and leaves the rest
 * null or at their defaults.
 */
package quarivik.jeeoplus.chat;

import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;

import org.jivesoftware.smackx.ChatState;

final class ChatRunnableCallback implements Runnable {
    public static enum eAction {
        PROCESS_NEW_MESSAGE,
        PRESENCE_CHANGED,
        HIDE_PRESENCE,
        STATE_CHANGED,
        NOTIFY_MESSAGE_ADAPTER_DATASET_CHANGED,
        UPDATE_MEDIA_MESSAGE_STATE,
        MESSAGE_PREVIEW
    }

    private ChatActivity mChatActivity;
    private eAction mAction;
    private ChatState mChatState;
    /**
     * Stays -2 unless the position constructor is used, and is passed on only for
     * NOTIFY_MESSAGE_ADAPTER_DATASET_CHANGED.
     */
    private int mPosition = -2;
    private JeeOPlusMessageStore.MessageDataBase mMessage;
    private JeeOPlusMessageStore.MessageDataBase mMessagePreviewData;
    private String mMessagePreviewUser;
    private String mDisplayName;

    /**
     * For the actions that take no arguments, PRESENCE_CHANGED and HIDE_PRESENCE;
     * NOTIFY_MESSAGE_ADAPTER_DATASET_CHANGED built here passes the -2 default.
     */
    public ChatRunnableCallback(ChatActivity chatActivity, eAction action) {
        mChatActivity = chatActivity;
        mAction = action;
    }

    public ChatRunnableCallback(ChatActivity chatActivity, eAction action, int position) {
        mChatActivity = chatActivity;
        mAction = action;
        mPosition = position;
    }

    /**
     * For MESSAGE_PREVIEW, the only action that reads the preview user, the preview data and the
     * display name.
     */
    public ChatRunnableCallback(ChatActivity chatActivity, eAction action,
            String messagePreviewUser, JeeOPlusMessageStore.MessageDataBase messagePreviewData, String displayName) {
        mChatActivity = chatActivity;
        mAction = action;
        mMessagePreviewUser = messagePreviewUser;
        mMessagePreviewData = messagePreviewData;
        mDisplayName = displayName;
    }

    /**
     * For PROCESS_NEW_MESSAGE and UPDATE_MEDIA_MESSAGE_STATE, the two actions that read mMessage.
     */
    public ChatRunnableCallback(ChatActivity chatActivity, eAction action, JeeOPlusMessageStore.MessageDataBase message) {
        mChatActivity = chatActivity;
        mAction = action;
        mMessage = message;
    }

    /**
     * For STATE_CHANGED; no other action reads the chat state.
     */
    public ChatRunnableCallback(ChatActivity chatActivity, eAction action, ChatState chatState) {
        mChatActivity = chatActivity;
        mAction = action;
        mChatState = chatState;
    }

    @Override
    public void run() {
        // An action paired with a constructor that did not set its fields passes null to
        // ChatActivity.
        switch (mAction) {
            case PROCESS_NEW_MESSAGE:
                mChatActivity.processNewMessage(mMessage);
                break;

            case PRESENCE_CHANGED:
                mChatActivity.updatePresenceStatus();
                break;

            case HIDE_PRESENCE:
                mChatActivity.hidePresenceControl();
                break;

            case STATE_CHANGED:
                mChatActivity.updateStateChanged(mChatState);
                break;

            case NOTIFY_MESSAGE_ADAPTER_DATASET_CHANGED:
                mChatActivity.notifyChatMessageAdapterDataSetChanged(mPosition);
                break;

            case UPDATE_MEDIA_MESSAGE_STATE:
                mChatActivity.updateMediaMessageState(mMessage);
                break;

            case MESSAGE_PREVIEW:
                mChatActivity.showMessagePreviewPopup(mMessagePreviewUser, mMessagePreviewData, mDisplayName);
                break;
        }
    }
}
