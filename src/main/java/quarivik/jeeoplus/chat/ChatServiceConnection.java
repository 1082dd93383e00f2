/*
 * Waits for a file-transfer service to bind and then sends one file. onServiceConnected tells
 * which of two services answered by its binder type, stores that service in the application,
 * registers listeners on it, and calls FileTransferHelper.sendFile with the sender, recipient and
 * message given to the constructor. A binder of any other type changes nothing and sends nothing.
 * onServiceDisconnected clears only the matching service reference.
 */
package quarivik.jeeoplus.chat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.filetransfer.FileTransferHelper;
import quarivik.jeeoplus.filetransfer.FileTransferJeeODrive;
import quarivik.jeeoplus.filetransfer.FileTransferUnlimitedService;

final class ChatServiceConnection implements ServiceConnection {
    private ChatActivity mChatActivity;
    private String mFromUserName;
    private String mToUserName;
    private JeeOPlusMessageStore.MessageDataBase mMessageData;

    /**
     * Holds the arguments for one file send until the service connects.
     */
    public ChatServiceConnection(ChatActivity chatActivity, String fromUserName,
            String toUserName, JeeOPlusMessageStore.MessageDataBase messageData) {
        mChatActivity = chatActivity;
        mFromUserName = fromUserName;
        mToUserName = toUserName;
        mMessageData = messageData;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        JeeOPlusApplication application = JeeOPlusApplication.getInstance();
        if (service instanceof FileTransferUnlimitedService.ServiceBinder) {
            FileTransferUnlimitedService unlimitedService = ((FileTransferUnlimitedService.ServiceBinder) service).getService();

            application.setFileTransferUnlimitedService(unlimitedService);
            // The message store is always registered; the activity is registered only while its UI
            // is not destroyed.
            application.addFileTransferUnlimitedServiceListener(JeeOPlusMessageStore.getInstance());
            if (!mChatActivity.isUIDestroyed()) {
                application.addFileTransferUnlimitedServiceListener(mChatActivity);
            }

            // Sending waits for this callback, so the service and its listeners are already in
            // place; each connection sends its one stored message.
            FileTransferHelper.sendFile(mFromUserName, mToUserName, mMessageData);
        } else if (service instanceof FileTransferJeeODrive.ServiceBinder) {
            FileTransferJeeODrive driveService = ((FileTransferJeeODrive.ServiceBinder) service).getService();

            application.setFileTransferJeeODriveService(driveService);
            application.addFileTransferJeeODriveServiceListener(JeeOPlusMessageStore.getInstance());
            if (!mChatActivity.isUIDestroyed()) {
                application.addFileTransferJeeODriveServiceListener(mChatActivity);
            }

            FileTransferHelper.sendFile(mFromUserName, mToUserName, mMessageData);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the reference of the service that disconnected is cleared here.
        String className = name.getClassName();
        // The disconnected component is matched by class name; any other component clears nothing.
        if (FileTransferUnlimitedService.class.getName().equals(className)) {
            JeeOPlusApplication.getInstance().setFileTransferUnlimitedService(null);
        } else if (FileTransferJeeODrive.class.getName().equals(className)) {
            JeeOPlusApplication.getInstance().setFileTransferJeeODriveService(null);
        }
    }
}
