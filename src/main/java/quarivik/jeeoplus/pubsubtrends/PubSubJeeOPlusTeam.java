/*
 * Receives messages for one pubsub node, parses each payload as HeadlineData, stores it through
 * JeeOPlusTeamDB and, when storing succeeds, pushes a chat-list entry to the attached
 * ChatFragment; headline messages can also raise a notification. subscribe sets two flags that
 * handleHeadlineMessage reads: first it pulls one item in a test mode that only decides whether a
 * wider pull is needed, then pulls up to PUBSUB_DEFAULT_PULL_COUNT items with notifications
 * suppressed. One ReentrantLock serializes subscribing, unsubscribing and message handling, and a
 * thread that already holds it can take it again.
 */
package quarivik.jeeoplus.pubsubtrends;

import java.util.Calendar;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
import quarivik.jeeoplus.mainscreen.ChatFragment;
import quarivik.jeeoplus.notifications.NotificationHelper;
import quarivik.jeeoplus.pubsub.JeeOPlusPubSub;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class PubSubJeeOPlusTeam extends JeeOPlusPubSub {

    public static final String NODE_NAME = "pubsub_jeeoplusteam";
    public static final String PUBSUB_JEEOPLUSTEAM_USERNAME = "pubsub_jeeoplusteam@" + quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN;
    private static PubSubJeeOPlusTeam ourInstance;
    private ChatFragment mChatFragment;
    private boolean mIsPullRequired;
    private boolean mIsTestingPullRequired;

    private boolean mIsSubscribing;

    private ReentrantLock mLock = new ReentrantLock();

    public PubSubJeeOPlusTeam(boolean isInitManager) {
        if (isInitManager) {
            super.initPubSubManager();
        }
    }

    /**
     * Lazily creates the shared instance without a pubsub manager, so the manager is first set up
     * when subscribe finds it null.
     */
    public static PubSubJeeOPlusTeam getInstance() {
        if (ourInstance == null) {
            ourInstance = new PubSubJeeOPlusTeam(false);
        }

        return ourInstance;
    }

    /**
     * Detaches the fragment before dropping the instance, so a still-referenced old instance stops
     * pushing entries to the UI.
     */
    public static void reset() {
        if (ourInstance != null) {
            ourInstance.resetChatFragment();
        }

        ourInstance = null;
    }

    @Override
    protected void handleSharingModeChanges() {
        // no implementation
    }

    /**
     * Unlike headlines, welcome data is stored with no region filter and no notification, and the
     * fragment is updated only when storeData reports success.
     */
    @Override
    protected void handleWelcomeMessage(byte[] dataBuffer) {
        try {
            mLock.lock();

            JeeOPlusTeam.HeadlineData headlineData = JeeOPlusTeam.HeadlineData
                    .parseFrom(dataBuffer);
            JeeOPlusTeamDB jeeOPlusTeamDB = new JeeOPlusTeamDB();
            long time = Calendar.getInstance().getTime().getTime();
            boolean status = jeeOPlusTeamDB.storeData(headlineData, time);

            if (status && mChatFragment != null) {
                JeeOPlusChatListStore.ChatInfo pubsubChatInfo = getPubSubChatInfo(headlineData, time);
                mChatFragment.pubsubJeeOPlusTeam(pubsubChatInfo);
            }
        } catch (Exception e) {
            // Exception with protobuf
        } finally {
            mLock.unlock();
        }
    }

    @Override
    protected void handleHeadlineMessage(byte[] dataBuffer) {
        try {
            mLock.lock();

            JeeOPlusTeam.HeadlineData headlineData = JeeOPlusTeam.HeadlineData
                    .parseFrom(dataBuffer);
            // The user's region is parsed as an int; a non-numeric value throws, which the catch
            // below absorbs, dropping the message.
            String regionStr = CurrentUserData.getInstance().getUserData().getFormData(UserDataForm.eElementType.REGION).mValue;
            int region = Integer.parseInt(regionStr);
            boolean skipNotification = false;

            // Region filter traced: headline region 0 always passes; region 91 passes only for
            // users of region 91; region 1 is skipped for users of region 91; any other value
            // passes. Example: headline 91, user 1 gives skip.
            if (headlineData.getRegion() == 0) {
                skipNotification = false;

            } else if (headlineData.getRegion() == 91) {
                if (region != 91) {
                    skipNotification = true;
                }
            } else {
                if (headlineData.getRegion() == 1 && region == 91) {
                    skipNotification = true;
                }
            }

            // Returning here still runs the finally block, so the lock is released.
            if (skipNotification) {
                return;
            }

            JeeOPlusTeamDB jeeOPlusTeamDB = new JeeOPlusTeamDB();

            // In test mode nothing is stored; a pull is requested only when the item is neither
            // older than the last delete time nor already in the database.
            if (mIsTestingPullRequired) {
                mIsPullRequired = jeeOPlusTeamDB.isBeforeLastDeleteTime(headlineData.getTime())
                        || jeeOPlusTeamDB.isDataPresent(headlineData.getTime()) ? false : true;
            } else {
                long time = Calendar.getInstance().getTime().getTime();
                boolean status = jeeOPlusTeamDB.storeData(headlineData, time);

                if (status) {
                    JeeOPlusChatListStore.ChatInfo pubsubChatInfo = getPubSubChatInfo(headlineData, time);

                    if (mChatFragment != null) {
                        mChatFragment.pubsubJeeOPlusTeam(pubsubChatInfo);
                    }

                    // While subscribe is pulling stored items, no notification is raised, so
                    // backlog items stay silent.
                    if (!mIsSubscribing) {
                        // With the app in the foreground and the screen off, only notification
                        // feedback plays; otherwise a full trends notification is sent.
                        if (NotificationHelper.isAppForeground() &&
                                !JeeOPlusHelper.isScreenOn()) {
                            NotificationHelper.playNotificationFeedback(false, true);
                        } else {
                            NotificationHelper.sendJeeOPlusTrendsNotification(pubsubChatInfo, time);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exception with protobuf
        } finally {
            mLock.unlock();
        }
    }

    @Override
    protected void handleCurrentState(byte[] dataBuffer) {
        // no implementation
    }

    @Override
    protected void handleUIState(byte[] dataBuffer) {
        // no implementation
    }

    public void setChatFragment(ChatFragment fragment) {
        mChatFragment = fragment;
    }

    public void resetChatFragment() {
        mChatFragment = null;
    }

    public void subscribeAsync() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                subscribe();
            }
        };

        thread.start();
    }

    /**
     * The manager is created and the node restored only when no manager exists yet, so repeated
     * calls reuse the same node.
     */
    public void subscribe() {
        try {
            mLock.lock();

            if (mPubSubManager == null) {
                super.initPubSubManager();
                super.restoreNode(NODE_NAME);
            }

            mIsSubscribing = true;
            mIsTestingPullRequired = true;

            // Pulls a single item while test mode is on, letting handleHeadlineMessage set
            // mIsPullRequired without storing anything.
            processNodeItemsReverse(1);

            mIsTestingPullRequired = false;

            if (mIsPullRequired) {
                mIsPullRequired = false;

                processNodeItemsReverse(quarivik.jeeoplus.core.JeeOPlusConstants.PUBSUB_DEFAULT_PULL_COUNT);
            }
        } catch (Exception e) {
            // ignored
        } finally {
            // Flags are cleared even after a failure, so later live messages are neither treated
            // as test probes nor silenced.
            mIsTestingPullRequired = false;
            mIsSubscribing = false;
            mLock.unlock();
        }
    }

    @Override
    public void unsubscribe() {
        try {
            mLock.lock();

            // Clearing is skipped when subscribe never created a manager.
            if (mPubSubManager != null) {
                super.clear();
            }
        } catch (Exception e) {
            // ignored
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Builds the chat-list entry under the fixed team username and localized trends title, taking
     * the unread count from a fresh database query on each call.
     */
    private JeeOPlusChatListStore.ChatInfo getPubSubChatInfo(JeeOPlusTeam.HeadlineData headlineData, long time) {
        JeeOPlusTeamDB jeeOPlusTeamDB = new JeeOPlusTeamDB();
        int unreadMessagesCount = jeeOPlusTeamDB.getUnreadMessagesCount();
        JeeOPlusChatListStore.ChatInfo pubsubChatInfo = new JeeOPlusChatListStore.ChatInfo(PUBSUB_JEEOPLUSTEAM_USERNAME,
                JeeOPlusApplication.getInstance().getString(R.string.pubsub_jeeoplustrends), time,
                headlineData.getMessageText(), (byte) -1, unreadMessagesCount, 0L, null, null);

        return pubsubChatInfo;
    }
}
