/*
 * Watches device connectivity and XMPP connection loss; on either, it marks login incomplete and
 * queues a background login retry on a single-thread executor. The connectivity broadcast and
 * connectionClosedOnError both call reconnect while holding mLock, the lock reset takes before
 * shutting that executor down, so no retry is queued into an executor being torn down.
 * handleReconnection is a separate entry point: it replays pending profile media changes recorded
 * as bit flags in preferences, then runs group chat recovery and requests message event status for
 * the open chat. After reset no further retries are queued.
 */
package quarivik.jeeoplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.datastore.JeeOPlusDB;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.filetransfer.FileTransferJeeODrive;
import quarivik.jeeoplus.groupchat.GroupChatHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.util.StringUtils;

@SuppressWarnings("ClassHasNoToStringMethod")
public class JeeOPlusNetworkManager implements ConnectionListener {

    /**
     * Name of the user whose chat is open, set through setCurrentChatUserName; when null,
     * handleReconnection skips the message event status request.
     */
    private String mCurrentChatUserName;
    /**
     * Guards mThreadPoolExecutor, so reset cannot shut down and null it between reconnect's null
     * check and its execute call.
     */
    private ReentrantLock mLock = new ReentrantLock();
    /**
     * A single thread runs queued retry loops one after another, never in parallel; each
     * connectivity broadcast or connection error while online queues one more loop.
     */
    private ExecutorService mThreadPoolExecutor = Executors.newSingleThreadExecutor();
    private ConnectivityManager mConnectivityManager = (ConnectivityManager)
            JeeOPlusApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Registered in the constructor for CONNECTIVITY_ACTION; reset unregisters it and nulls the
     * field, so a second reset skips the unregister.
     */
    private ConnectivityChangeReceiver mConnectivityChangeReceiver = new ConnectivityChangeReceiver();

    public JeeOPlusNetworkManager() {
        JeeOPlusApplication.getInstance().registerReceiver(mConnectivityChangeReceiver
                , new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * True only when an active network exists and reports both available and connected; after
     * reset nulls mConnectivityManager this is always false.
     */
    public boolean isConnected() {
        NetworkInfo networkInfo = mConnectivityManager != null
                ? mConnectivityManager.getActiveNetworkInfo() : null;

        return networkInfo != null
                && networkInfo.isAvailable() && networkInfo.isConnected();
    }

    /**
     * shutdownNow interrupts a running retry loop; a loop asleep between attempts ends, because
     * the InterruptedException is caught outside the loop.
     */
    public void reset() {
        try {
            mLock.lock();
            if (mThreadPoolExecutor != null) {
                mThreadPoolExecutor.shutdownNow();
                mThreadPoolExecutor = null;
            }
        } finally {
            mLock.unlock();
        }

        // These fields are cleared outside the lock; only the executor needs it.
        mCurrentChatUserName = null;
        if (mConnectivityChangeReceiver != null) {
            JeeOPlusApplication.getInstance().unregisterReceiver(mConnectivityChangeReceiver);
            mConnectivityChangeReceiver = null;
        }
        mConnectivityManager = null;
    }

    public void setCurrentChatUserName(String userName) {
        mCurrentChatUserName = userName;
    }

    /*
    * ConnectionListener methods
    */

    @Override
    public void connectionClosed() {

    }

    /**
     * Smack calls this when the connection drops with an error; a normal close through
     * connectionClosed triggers no reconnect.
     */
    @Override
    public void connectionClosedOnError(Exception e) {
        try {
            mLock.lock();
            reconnect();
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void reconnectingIn(int seconds) {

    }

    @Override
    public void reconnectionSuccessful() {

    }

    @Override
    public void reconnectionFailed(Exception e) {

    }

    /**
     * Fires on every connectivity change, including losing the network; in that case reconnect
     * only marks login incomplete, because isConnected is false.
     */
    public class ConnectivityChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                mLock.lock();
                reconnect();
            } finally {
                mLock.unlock();
            }
        }
    }

    /**
     * Reads mCurrentChatUserName once up front, so the chat queried at the end is the one open
     * when the method started, even if the field changes during the uploads.
     */
    public void handleReconnection() {
        String currentChatUserName = mCurrentChatUserName;
        int profileChangedState
                = JeeOPlusPreferences.getInt(JeeOPlusPreferences.PROFILE_UPDATE_STATE);
        // Zero means no profile change is pending. Otherwise each flagged media item is uploaded
        // if a local path is set, or deleted on the server if not. The resulting URL (null after a
        // delete) is written to the form and the database. Example: a state with both the image
        // and video bits set processes both items.
        if (profileChangedState != 0) {
            try {
                UserDataForm userDataForm = CurrentUserData.getInstance().getUserData();
                String currentUserName = CurrentUserData.getInstance().getUserName();

                FileTransferJeeODrive fileTransferJeeODrive = new FileTransferJeeODrive();

                // bit 0x01: profile image changed
                if ((profileChangedState & JeeOPlusConstants.PROFILE_UPDATED_PROFILE_IMAGE) == JeeOPlusConstants.PROFILE_UPDATED_PROFILE_IMAGE) {

                    String profileLocalPath = null;
                    String profileUrl = null;
                    profileLocalPath = userDataForm.getProfileImagePath();
                    if (profileLocalPath != null && !profileLocalPath.isEmpty()) {
                        profileUrl = fileTransferJeeODrive.uploadProfileMedia(
                                currentUserName, profileLocalPath, true);
                    } else {
                        fileTransferJeeODrive.deleteProfileMedia(currentUserName
                                , null, true);
                    }

                    JeeOPlusHelper.setFormData(userDataForm
                            , UserDataForm.eElementType.PROFILE_IMAGE_URL, profileUrl);

                    JeeOPlusDB.getInstance()
                            .updateProfileImageUrl(StringUtils.parseName(currentUserName)
                                    , profileUrl, profileLocalPath);
                }
                // bit 0x20: profile video changed
                if ((profileChangedState & JeeOPlusConstants.PROFILE_UPDATED_PROFILE_VIDEO) == JeeOPlusConstants.PROFILE_UPDATED_PROFILE_VIDEO) {

                    String profileLocalPath = null;
                    String profileUrl = null;
                    profileLocalPath = userDataForm.getFormData(
                            UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue;
                    if (profileLocalPath != null && !profileLocalPath.isEmpty()) {
                        profileUrl = fileTransferJeeODrive.uploadProfileMedia(
                                currentUserName, profileLocalPath, false);
                    } else {
                        fileTransferJeeODrive.deleteProfileMedia(currentUserName
                                , null, false);
                    }

                    JeeOPlusHelper.setFormData(userDataForm
                            , UserDataForm.eElementType.PROFILE_VIDEO_URL, profileUrl);

                    JeeOPlusDB.getInstance()
                            .updateProfileVideoUrl(StringUtils.parseName(currentUserName)
                                    , profileUrl, profileLocalPath);
                }

                // The pending state is cleared only when notifyProfileUpdateChanges reports
                // success. A failed notification, or any exception above, leaves the flags to be
                // replayed on the next reconnection, which repeats uploads already done.
                if (JeeOPlusHelper.notifyProfileUpdateChanges(
                        userDataForm, profileChangedState)) {
                    JeeOPlusPreferences.setInt(JeeOPlusPreferences.PROFILE_UPDATE_STATE, 0);
                }
            } catch (Exception e) {
            }
        }

        // Group chat recovery and the message event request run even when the profile replay
        // failed or was skipped.
        GroupChatHelper.handleReconnection();

        if (currentChatUserName != null) {
            JeeOPlusMessageStore.getInstance()
                    .requestForMessageEventStatusAsync(currentChatUserName);
        }
    }

    private void reconnect() {
        // Done first, so login is marked incomplete even when offline or after reset, when no
        // retry is queued.
        JeeOPlusConnection.getInstance().setIsLoginComplete(false);

        if (mThreadPoolExecutor != null && isConnected()) {
            mThreadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    try {
                        // retry the login up to 5 times while it reports state 3, 30 s apart
                        for (int i = 0;
                             i < 5; i++) {
                            int loginstatus = JeeOPlusHelper
                                    .initializeLoginState(null
                                            , JeeOPlusConnection.getInstance().wasLoggedIn());
                            // Any state other than the error state ends the loop. A run that never
                            // succeeds makes five attempts, each followed by a sleep, about 150
                            // seconds of waiting in all. An exception from the login call abandons
                            // the remaining attempts.
                            if (loginstatus != JeeOPlusConstants.LOGIN_STATE_ERROR) {
                                break;
                            }

                            Thread.sleep(30000L);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
}
