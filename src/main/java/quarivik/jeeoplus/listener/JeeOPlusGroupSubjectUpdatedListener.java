/*
 * Keeps cached group profiles in step with multi-user chat room subjects, which carry the profile
 * as prefixed fields (timestamp, name, nickname, member count, admin, image, video, leave
 * members). A shared instance receives each subject, takes the user-data store's lock, and decides
 * whether to merge the fields into the cached record or treat the room as left. It then releases
 * that lock and pushes the result to whichever screens registered through the setters. After
 * handling, it wakes a thread blocked in waitForData if one is waiting. Once the leave-all flag is
 * set, subjects are ignored until reset() makes a new instance.
 */
package quarivik.jeeoplus.listener;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.chat.MessageForwardActivity;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.groupchat.GroupChatHelper;
import quarivik.jeeoplus.groupchat.GroupPrivateMembersListActivity;
import quarivik.jeeoplus.groupchat.GroupPrivateProfileActivity;
import quarivik.jeeoplus.mainscreen.ChatFragment;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;

public class JeeOPlusGroupSubjectUpdatedListener implements SubjectUpdatedListener {
    /**
     * Created lazily by getInstance. reset() drops it, so the next call builds an instance with no
     * registered screens and the leave-all flag cleared.
     */
    private static JeeOPlusGroupSubjectUpdatedListener ourInstance = null;

    /**
     * This lock and its condition only pair waitForData with signalData. They are separate from
     * this object's monitor and from the user-data store lock.
     */
    private ReentrantLock mLock = new ReentrantLock();
    private Condition mDataAvailableCondition = mLock.newCondition();
    private ChatFragment mChatFragment;
    private ChatActivity mChatActivity;
    private MessageForwardActivity mMessageForwardActivity;
    private GroupPrivateMembersListActivity mGroupPrivateMembersListActivity;
    private GroupPrivateProfileActivity mGroupPrivateProfileActivity;
    /**
     * Only ever set to true on a given instance; clearing it requires reset() followed by
     * getInstance().
     */
    private boolean mLeaveAllGroupInProgress;

    public static JeeOPlusGroupSubjectUpdatedListener getInstance() {
        if (ourInstance == null) {
            ourInstance = new JeeOPlusGroupSubjectUpdatedListener();
        }

        return ourInstance;
    }

    public static void reset() {
        ourInstance = null;
    }

    private JeeOPlusGroupSubjectUpdatedListener() {

    }

    public void setLeaveAllGroupInProgress() {
        mLeaveAllGroupInProgress = true;
    }

    /**
     * Synchronized, so subjects are handled one at a time and screen setters wait meanwhile. Any
     * exception, such as a non-numeric count or a failed room-info query, is swallowed, and the
     * finally block releases the user-data lock if this call still holds it.
     */
    @Override
    public synchronized void subjectUpdated(String subject, String from) {
        if (mLeaveAllGroupInProgress) {
            return;
        }

        boolean isUserDataLocked = false;

        try {
            // Strips the resource, so "room@service/nick" becomes "room@service". This bare name
            // is what the new-group bookkeeping is keyed on.
            String name = StringUtils.parseBareAddress(from);

            // Queries the server for room details. roomInfo.getRoom() is the key used for the
            // cached record and the screen matching below.
            RoomInfo roomInfo = MultiUserChat.getRoomInfo(JeeOPlusConnection.getInstance().getConnection(), name);

            String value = GroupChatHelper.getDecodedMediaInfo(subject, GroupChatHelper.SUBJECT_TIMESTAMP_PREFIX);
            // A missing timestamp counts as 0. A non-numeric one throws here, before the user-data
            // lock is taken, so nothing is changed.
            long groupProfileUpdateTimeStamp = (value != null ? Long.parseLong(value) : 0);

            JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserDataWithLOCK(roomInfo.getRoom());

            // Set right after the locking fetch returns, so the finally block releases the lock on
            // every later exit, including exceptions.
            isUserDataLocked = true;

            boolean updateUserData = true;

            if (userData != null) {
                value = GroupChatHelper.getDecodedMediaInfo(subject, GroupChatHelper.SUBJECT_MEMBERS_COUNT_PREFIX);
                int groupMemberCount = (value != null ? Integer.parseInt(value) : 0);

                // Equal timestamps still update, so a re-sent subject refreshes the record.
                // Example: cached timestamp 100 with 5 members; incoming 90 with 5 skips the
                // update, while incoming 90 with 6 updates because the count changed.
                if (groupProfileUpdateTimeStamp >= userData.mGroupProfileUpdateTimeStamp ||
                        groupMemberCount != userData.mGroupMemberCount) {
                    updateUserData = true;
                } else {
                    updateUserData = false;
                }
            } else {
                // With no cached record, the leave list is checked before anything is created, so
                // a group the user has left is not added back.
                value = GroupChatHelper.getDecodedMediaInfo(subject, GroupChatHelper.SUBJECT_MEMBERS_LEAVE_PREFIX);

                // do not add group if we are one of the group leave members.
                if (value != null && !value.isEmpty() && GroupChatHelper.isInGroupLeaveMembersList(value)) {
                    // Waiters are woken even though nothing was stored, so a waitForData caller
                    // does not sit out the full timeout.
                    if (hasWaiters()) {
                        signalData();
                    }

                    // The user-data lock is released before screens are notified.
                    JeeOPlusUserData.getInstance().UNLOCK();
                    isUserDataLocked = false;
                    // A null record routes screens to their group-left handling for this room.
                    updateUIListeners(null, roomInfo.getRoom());

                    return;
                }

                userData = new JeeOPlusUserData.UserData();
                userData.mUserName = roomInfo.getRoom();
            }

            if (updateUserData) {
                // Every field is overwritten from the subject. A field missing from the subject
                // becomes "" or 0 rather than keeping its old value.
                userData.mGroupProfileUpdateTimeStamp = groupProfileUpdateTimeStamp;

                value = GroupChatHelper.getDecodedMediaInfo(subject, GroupChatHelper.SUBJECT_NICKNAME_PREFIX);
                userData.mGroupProfileUpdateNickName = (value != null ? value : "");

                value = GroupChatHelper.getDecodedMediaInfo(subject, GroupChatHelper.SUBJECT_NAME_PREFIX);
                userData.mDisplayName = (value != null ? value : "");

                value = GroupChatHelper.getDecodedMediaInfo(subject, GroupChatHelper.SUBJECT_MEMBERS_COUNT_PREFIX);
                userData.mGroupMemberCount = (value != null ? Integer.parseInt(value) : 0);

                value = GroupChatHelper.getDecodedMediaInfo(subject, GroupChatHelper.SUBJECT_ADMIN_PREFIX);
                userData.mGroupAdminName = (value != null ? value : "");

                value = GroupChatHelper.getDecodedMediaInfo(subject, GroupChatHelper.SUBJECT_IMAGE_PREFIX);
                userData.mDisplayImageUrl = (value != null ? value : "");
                // if the display image URL is empty after the profile update, reset display image.
                if (userData.mDisplayImageUrl.isEmpty()) {
                    userData.mDisplayImage = null;
                    userData.mDisplayImageLocalPath = "";
                }

                value = GroupChatHelper.getDecodedMediaInfo(subject, GroupChatHelper.SUBJECT_VIDEO_PREFIX);
                userData.mDisplayVideoUrl = (value != null ? value : "");
                // if the display video URL is empty after the profile update, reset display video.
                if (userData.mDisplayVideoUrl.isEmpty()) {
                    userData.mDisplayVideoImage = null;
                    userData.mDisplayVideoLocalPath = "";
                }

                value = GroupChatHelper.getDecodedMediaInfo(subject, GroupChatHelper.SUBJECT_MEMBERS_LEAVE_PREFIX);
                userData.mGroupLeaveMembers = (value != null ? value : "");

                JeeOPlusMediaHelper.downloadProfileMedia(userData);

                JeeOPlusUserData.getInstance().add(userData);

                GroupChatHelper.updatePreferencesGroupList(userData.mUserName);
            }

            // Runs even when the record was not updated. Removing the entry right after sending
            // means a later subject for the same room sends no second welcome.
            if (JeeOPlusConnection.getInstance().isNewGroup(name)) {
                GroupChatHelper.sendWelcomeMessage(name, userData.mDisplayName, JeeOPlusConnection.getInstance().getNewGroupReason(name));
                JeeOPlusConnection.getInstance().removeNewGroup(name);
            }

            // The chat list is refreshed on every accepted subject, using whichever record is
            // current, updated or not.
            JeeOPlusChatListStore.getInstance().updateChatInfo(userData.mUserName, userData.mDisplayName);

            // signal() wakes at most one waiter per handled subject.
            if (hasWaiters()) {
                signalData();
            }

            // Screens are notified after the user-data lock is released: they take their own lock
            // before it (GroupPrivateProfileActivity), so holding it here could deadlock.
            JeeOPlusUserData.getInstance().UNLOCK();
            // Cleared before notifying, so the finally block does not release the lock a second
            // time.
            isUserDataLocked = false;
            updateUIListeners(userData, roomInfo.getRoom());
        } catch (Exception e) {
            // do nothing.
        } finally {
            if (isUserDataLocked) {
                JeeOPlusUserData.getInstance().UNLOCK();
            }
        }
    }

    /**
     * Uses the same monitor as subjectUpdated, so a screen reference cannot change while a subject
     * is being handled.
     */
    public synchronized void setChatActivity(ChatActivity chatActivity) {
        this.mChatActivity = chatActivity;
    }

    public synchronized void setChatFragment(ChatFragment chatFragment) {
        this.mChatFragment = chatFragment;
    }

    public synchronized void setMessageForwardActivity(MessageForwardActivity messageForwardActivity) {
        this.mMessageForwardActivity = messageForwardActivity;
    }

    public synchronized void setGroupPrivateMembersListActivity(GroupPrivateMembersListActivity groupPrivateMembersListActivity) {
        this.mGroupPrivateMembersListActivity = groupPrivateMembersListActivity;
    }

    public synchronized void setGroupPrivateProfileActivity(GroupPrivateProfileActivity groupPrivateProfileActivity) {
        this.mGroupPrivateProfileActivity = groupPrivateProfileActivity;
    }

    /**
     * ReentrantLock.hasWaiters throws IllegalMonitorStateException unless the caller holds the
     * lock, hence the lock around the query.
     */
    private boolean hasWaiters() {
        try {
            mLock.lock();

            return mLock.hasWaiters(mDataAvailableCondition);
        } finally {
            mLock.unlock();
        }
    }

    private void signalData() {
        try {
            mLock.lock();
            mDataAvailableCondition.signal();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Blocks until signalled or 60 seconds pass, whichever comes first, and returns the same way
     * in both cases. An interrupt also returns early, and the finally block still releases the
     * lock.
     */
    public void waitForData() {
        try {
            mLock.lock();
            mDataAvailableCondition.await(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            return;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * A null record means the group was left; otherwise the record is pushed as an update. The
     * chat list and the forward screen hear about every room, while the other screens are told
     * only when their open group chat is this room.
     */
    public void updateUIListeners(final JeeOPlusUserData.UserData userData, final String name) {
        if (userData == null) {
            if (mChatFragment != null) {
                mChatFragment.notifyGroupLeft();
            }

            if (mChatActivity != null) {
                // update activity only if it has same user as active user
                MultiUserChat groupChat = mChatActivity.getGroupChat();
                if (groupChat != null && name.equals(groupChat.getRoom())) {
                    mChatActivity.notifyGroupLeft();
                }
            }

            if (mMessageForwardActivity != null) {
                mMessageForwardActivity.notifyGroupLeft(name);
            }

            if (mGroupPrivateMembersListActivity != null) {
                // update activity only if it has same user as active user
                MultiUserChat groupChat = mGroupPrivateMembersListActivity.getGroupChat();
                if (groupChat != null && name.equals(groupChat.getRoom())) {
                    mGroupPrivateMembersListActivity.notifyGroupLeft(name);
                }
            }

            if (mGroupPrivateProfileActivity != null) {
                // update activity only if it has same user as active user
                MultiUserChat groupChat = mGroupPrivateProfileActivity.getGroupChat();
                if (groupChat != null && name.equals(groupChat.getRoom())) {
                    mGroupPrivateProfileActivity.notifyGroupLeft();
                }
            }
        } else {
            // reset current cached state from userData object.
            userData.resetCachedState();

            if (mChatFragment != null) {
                mChatFragment.notifyContactUpdated(userData);
            }

            if (mChatActivity != null) {
                // update activity only if it has same user as active user
                MultiUserChat groupChat = mChatActivity.getGroupChat();
                if (groupChat != null && userData.mUserName.equals(groupChat.getRoom())) {
                    mChatActivity.notifyContactUpdated(userData);
                }
            }

            if (mMessageForwardActivity != null) {
                mMessageForwardActivity.notifyContactUpdated(userData);
            }

            if (mGroupPrivateMembersListActivity != null) {
                // update activity only if it has same user as active user
                MultiUserChat groupChat = mGroupPrivateMembersListActivity.getGroupChat();
                if (groupChat != null && userData.mUserName.equals(groupChat.getRoom())) {
                    mGroupPrivateMembersListActivity.notifyContactUpdated(userData);
                }
            }

            if (mGroupPrivateProfileActivity != null) {
                // update activity only if it has same user as active user
                MultiUserChat groupChat = mGroupPrivateProfileActivity.getGroupChat();
                if (groupChat != null && userData.mUserName.equals(groupChat.getRoom())) {
                    mGroupPrivateProfileActivity.notifyContactUpdated(userData);
                }
            }
        }
    }
}
