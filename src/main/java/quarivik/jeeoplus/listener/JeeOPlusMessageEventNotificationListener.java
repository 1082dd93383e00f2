/*
 * Applies delivered and displayed receipts to stored messages and to the open chat screens. Each
 * receipt, unless it is a group self-message, is queued on a single worker thread, so statuses are
 * applied in arrival order. The worker updates the message store and the chat-list status, then
 * refreshes the matching chat activity and the chat fragment. mLock is held throughout, and it
 * also guards the screen setters and resets. Composing, offline and cancelled events are ignored.
 */
package quarivik.jeeoplus.listener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.groupchat.GroupChatHelper;
import quarivik.jeeoplus.mainscreen.ChatFragment;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.MessageEventNotificationListener;

/**
 * Processes delivered/displayed notifications one at a time on a single worker thread.
 */
public class JeeOPlusMessageEventNotificationListener implements MessageEventNotificationListener {
    private ExecutorService mThreadPoolExecutor;
    private ChatActivity mChatActivity;
    private ChatFragment mChatFragment;
    /**
     * Held by each worker task and by the screen setters and resets, so a screen cannot be swapped
     * or cleared while a task is using it.
     */
    private ReentrantLock mLock = new ReentrantLock();

    public JeeOPlusMessageEventNotificationListener() {
        this.mThreadPoolExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void deliveredNotification(String from, final String packetID) {
        processNotification(from, packetID, JeeOPlusMessageStore.IS_DELIVERED);
    }

    @Override
    public void displayedNotification(String from, final String packetID) {
        processNotification(from, packetID, JeeOPlusMessageStore.IS_DISPLAYED);
    }

    @Override
    public void composingNotification(String from, String packetID) {

    }

    @Override
    public void offlineNotification(String from, String packetID) {

    }

    @Override
    public void cancelledNotification(String from, String packetID) {

    }

    public void setChatActivity(ChatActivity chatActivity) {
        try {
            mLock.lock();

            this.mChatActivity = chatActivity;
        } finally {
            mLock.unlock();
        }
    }

    public void resetChatActivity() {
        try {
            mLock.lock();

            this.mChatActivity = null;
        } finally {
            mLock.unlock();
        }
    }

    public void setChatFragment(ChatFragment chatFragment) {
        try {
            mLock.lock();

            this.mChatFragment = chatFragment;
        } finally {
            mLock.unlock();
        }
    }

    public void resetChatFragment() {
        try {
            mLock.lock();

            this.mChatFragment = null;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * shutdownNow interrupts a running task and discards queued ones. Nulling the field makes a
     * second call do nothing.
     */
    public void release() {
        if (mThreadPoolExecutor != null) {
            mThreadPoolExecutor.shutdownNow();

            mThreadPoolExecutor = null;
        }
    }

    /**
     * msgStatus is one of the message store's IS_DELIVERED or IS_DISPLAYED constants, passed
     * unchanged to the store, the chat list and the chat activity.
     */
    private void processNotification(final String fromJID, final String packetID, final byte msgStatus) {
        if (GroupChatHelper.ignoreGroupChatSelfMessage(fromJID)) {
            return;
        }

        mThreadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mLock.lock();

                    String fromUserName = StringUtils.parseBareAddress(fromJID);

                    JeeOPlusMessageStore messageStore = JeeOPlusMessageStore.getInstance();
                    messageStore.processMessageEventNotification(fromUserName, packetID, msgStatus);

                    // The packet id is parsed as a long here. A non-numeric id throws after the
                    // message store has already been updated, so the screens are not refreshed,
                    // but finally still releases the lock.
                    JeeOPlusChatListStore.getInstance().storeChatInfoMessageStatus(fromUserName, Long.parseLong(packetID), msgStatus);

                    if (mChatActivity != null) {
                        // Compared case-insensitively, so a receipt reaches the open chat only
                        // when it comes from the user that chat is addressed to.
                        if (fromUserName.equalsIgnoreCase(mChatActivity.getToUserName())) {
                            mChatActivity.processMessageEventNotification(packetID, msgStatus);
                        }
                    }

                    if (mChatFragment != null) {
                        mChatFragment.refreshChatInfoState(fromUserName);
                    }
                } finally {
                    mLock.unlock();
                }
            }
        });
    }
}
