/*
 * Records incoming requests for delivered and displayed receipts in the message store. Requests
 * that GroupChatHelper marks as group self-messages are dropped. The rest run one at a time on a
 * single worker thread, in arrival order. Composing and offline requests are ignored.
 */
package quarivik.jeeoplus.listener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.groupchat.GroupChatHelper;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.MessageEventRequestListener;

/**
 * Processes delivered/displayed notification requests one at a time on a single worker thread.
 */
public class JeeOPlusMessageEventRequestListener implements MessageEventRequestListener {
    private ExecutorService mThreadPoolExecutor;

    public JeeOPlusMessageEventRequestListener() {
        this.mThreadPoolExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void deliveredNotificationRequested(String from, String packetID, MessageEventManager messageEventManager) {
        processNotificationRequested(from, packetID, JeeOPlusMessageStore.IS_DELIVERED);
    }

    @Override
    public void displayedNotificationRequested(String from, String packetID, MessageEventManager messageEventManager) {
        processNotificationRequested(from, packetID, JeeOPlusMessageStore.IS_DISPLAYED);
    }

    @Override
    public void composingNotificationRequested(String from, String packetID, MessageEventManager messageEventManager) {

    }

    @Override
    public void offlineNotificationRequested(String from, String packetID, MessageEventManager messageEventManager) {

    }

    /**
     * shutdownNow interrupts a running task and discards any queued requests. Nulling the field
     * makes repeated calls do nothing.
     */
    public void release() {
        if (mThreadPoolExecutor != null) {
            mThreadPoolExecutor.shutdownNow();

            mThreadPoolExecutor = null;
        }
    }

    /**
     * The filter runs on the caller's thread, so ignored requests are never queued.
     */
    private void processNotificationRequested(final String fromJID, final String packetID, final byte msgStatus) {
        if (GroupChatHelper.ignoreGroupChatSelfMessage(fromJID)) {
            return;
        }

        mThreadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Strips the resource from the sender address, so the store is keyed by bare user
                // name.
                String fromUserName = StringUtils.parseBareAddress(fromJID);

                JeeOPlusMessageStore messageStore = JeeOPlusMessageStore.getInstance();
                messageStore.processNotificationRequested(fromUserName, packetID, msgStatus);
            }
        });
    }
}
