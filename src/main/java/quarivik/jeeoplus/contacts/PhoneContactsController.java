/*
 * Keeps one shared phone-contact list, marks which contacts are registered users, and tells the
 * contacts screen to refresh. Reads and writes of the list and of the fragment fields go through
 * mLock. A server lookup sends a GET IQ that lists every contact's region and phone number. It
 * then blocks on a one-slot queue until handleRegisteredUserRequest offers the reply. When no
 * server lookup is wanted, the locally stored user data is used in place of a reply.
 * initializePhoneContactsController has to run first, or getInstance returns null.
 */
package quarivik.jeeoplus.contacts;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.CommonUserData;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.iq.IQRegisteredUser;
import quarivik.jeeoplus.mainscreen.ChatFragment;
import quarivik.jeeoplus.mainscreen.ContactsFragment;

import org.jivesoftware.smack.packet.IQ;

public class PhoneContactsController {
    /**
     * Stays null until initializePhoneContactsController is called.
     */
    private static PhoneContactsController ourInstance = null;

    private PhoneContacts mPhoneContacts;
    /**
     * Guards mPhoneContacts and both fragment fields.
     */
    private ReentrantLock mLock;

    private ChatFragment mChatFragment;
    private ContactsFragment mContactsFragment;

    /**
     * One-slot hand-off from the reply handler to the waiting query. It is non-null only while
     * queryRegisteredUsersFromServer holds mLockRegisteredUser, and it is volatile so the thread
     * delivering the reply sees the current queue.
     */
    private volatile ArrayBlockingQueue<ArrayList<CommonUserData> > mRegisteredUsers;
    /**
     * Lets only one server query wait on mRegisteredUsers at a time.
     */
    private ReentrantLock mLockRegisteredUser;

    /**
     * Creates the instance on the first call; later calls keep the existing one.
     */
    public static void initializePhoneContactsController() {
        if (ourInstance == null) {
            ourInstance = new PhoneContactsController();
        }
    }

    public static PhoneContactsController getInstance() {
        return ourInstance;
    }

    private PhoneContactsController() {

        mLock = new ReentrantLock();
        mLockRegisteredUser = new ReentrantLock();
        mPhoneContacts = new PhoneContacts();
    }

    public void setChatFragment(ChatFragment fragment) {
        try {
            mLock.lock();
            mChatFragment = fragment;
        } finally {
            mLock.unlock();
        }
    }

    public void setContactsFragment(ContactsFragment contactsFragment) {
        try {
            mLock.lock();
            mContactsFragment = contactsFragment;
        } finally {
            mLock.unlock();
        }
    }

    public ArrayList<PhoneContacts.ContactInfo> getContactInfos() {
        try {
            mLock.lock();

            return mPhoneContacts.getContactInfos();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Loads contacts of the given type and refreshes their registered flags, either from the
     * server (blocking up to 60 seconds) or from stored user data. It then asks the contacts
     * fragment to redraw and returns a fresh read of the list.
     */
    public ArrayList<PhoneContacts.ContactInfo> fetchPhoneContactsSync(int type, boolean updateFromServer) {
        try {
            mLock.lock();

            // Looper.prepare throws if the thread already has a Looper, so it only runs on threads
            // without one.
            if(Looper.myLooper() == null)
            {
                Looper.prepare();
            }
            mPhoneContacts.fetchPhoneContacts(type);
        } finally {
            mLock.unlock();
        }

        // With no contacts loaded, registration flags are left untouched.
        if (!mPhoneContacts.getContactInfos().isEmpty()) {
            if (updateFromServer) {
                queryRegisteredUsersFromServer();
            } else {
                // Each stored UserData is added as a CommonUserData, so the local path feeds
                // updateRegisteredUsersInfo the same shape as a server reply.
                Collection<JeeOPlusUserData.UserData> userDataList = JeeOPlusUserData.getInstance().getUserDataList();
                ArrayList<CommonUserData> commonUserDataList = new ArrayList<>();
                for (JeeOPlusUserData.UserData userData : userDataList) {
                    commonUserDataList.add(userData);
                }
                updateRegisteredUsersInfo(commonUserDataList);
            }
        }

        if (mContactsFragment != null) {
            mContactsFragment.updatePhoneContacts();
        }

        return getContactInfos();
    }

    public void resetPhoneContacts() {
        try {
            mLock.lock();
            mPhoneContacts.resetPhoneContacts();
        } finally {
            mLock.unlock();
        }
    }

    public PhoneContacts.ContactInfo getPhoneContact(int tableIndex, String region, String phoneNumber) {
        try {
            mLock.lock();
            return mPhoneContacts.getPhoneContact(region, phoneNumber);
        } finally {
            mLock.unlock();
        }
    }

    public PhoneContacts.ContactInfo getPhoneContact(int tableIndex, String userName ) {
        try {
            mLock.lock();
            return mPhoneContacts.getPhoneContact(userName);
        } finally {
            mLock.unlock();
        }
    }

    public int getPhoneContactIndex(int tableIndex, String userName) {
        try {
            mLock.lock();
            return mPhoneContacts.getPhoneContactIndex(userName);
        } finally {
            mLock.unlock();
        }
    }

    public int getPhoneContactIndex(String region, String phoneNumber) {
        try {
            mLock.lock();
            return mPhoneContacts.getPhoneContactIndex(region, phoneNumber);
        } finally {
            mLock.unlock();
        }
    }

    public boolean isRegistered(String region, String phoneNumber) {
        try {
            mLock.lock();
            return mPhoneContacts.isRegistered(region, phoneNumber);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Does nothing until a contacts fragment is set, and any exception from the fetch is passed to
     * trackException instead of reaching the caller.
     */
    public void updatePhoneContacts(int type, boolean updateFromServer) {
        try {
            if (mContactsFragment != null) {
                fetchPhoneContactsSync(type, updateFromServer);
            }

        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        }

    }

    /**
     * Receives the server's list of registered users. If no query is waiting, the queue is null
     * and the list is dropped. offer never blocks, so a second reply while the slot is full is
     * also dropped.
     */
    public void handleRegisteredUserRequest(ArrayList<CommonUserData> userNames) {
        ArrayBlockingQueue<ArrayList<CommonUserData> > registeredUsersQueue = mRegisteredUsers;
        if (registeredUsersQueue != null) {
            // An empty reply still carries one blank entry so the waiting query gets a result
            if (userNames.isEmpty()) {
                userNames.add(new CommonUserData());
            }
            registeredUsersQueue.offer(userNames);
        }
    }

    public PhoneContacts.ContactInfo getEmptyContactInfo() {
        try {
            mLock.lock();
            return mPhoneContacts.getEmptyContactInfo();
        } finally {
            mLock.unlock();
        }
    }

    public ArrayList<PhoneContacts.ContactInfo> getCustomPhoneContacts() {
        try {
            mLock.lock();
            return mPhoneContacts.getCustomPhoneContacts();
        } finally {
            mLock.unlock();
        }
    }

    public void resetIsRegisteredFlag(String userName) {
        try {
            mLock.lock();
            mPhoneContacts.resetIsRegisteredFlag(userName);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Sequence: create a fresh queue, send the IQ, wait for the reply, clear the queue, then apply
     * the result to the contact flags and to JeeOPlusUserData. The apply step happens after
     * mLockRegisteredUser is released.
     */
    private void queryRegisteredUsersFromServer() {
        if (!getContactInfos().isEmpty()) {

            ArrayList<CommonUserData> registeredUsers = null;
            try {
                mLockRegisteredUser.lock();

                // A new queue per query means a reply left over from an earlier query cannot be
                // picked up here.
                mRegisteredUsers = new ArrayBlockingQueue<>(1);
                // Waits only when the packet was actually sent; a failed send leaves
                // registeredUsers null.
                if (queryRegisteredUsers()) {
                    // Wait for the server reply delivered through handleRegisteredUserRequest
                    while (true) {
                        try {
                            // poll returns null after 60 seconds with no reply. An interrupt is
                            // swallowed and restarts a full 60-second wait.
                            registeredUsers = mRegisteredUsers.poll(60, TimeUnit.SECONDS);
                            break;
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } finally {
                // Clearing the queue before unlocking makes handleRegisteredUserRequest drop
                // replies that arrive late.
                mRegisteredUsers = null;
                mLockRegisteredUser.unlock();
            }

            // A timeout or failed send leaves the existing flags and stored user data as they
            // were.
            if (registeredUsers != null) {
                updateRegisteredUsersInfo(registeredUsers);
                JeeOPlusUserData.getInstance().updateRegisteredUsersData(registeredUsers);
            }
        }
    }

    /**
     * Every registered flag is cleared first, then set again only for entries whose mUserName is
     * non-empty. For example, with entries named "ann" and "", only ann's region and number are
     * marked registered.
     */
    public void updateRegisteredUsersInfo(ArrayList<CommonUserData> registeredUsers) {
        try {
            mLock.lock();

            mPhoneContacts.resetIsRegisteredFlag();

            for (CommonUserData user : registeredUsers) {
                if(user.mUserName != null && !user.mUserName.isEmpty())
                    mPhoneContacts.setIsRegistered(true, user.mUserName, user.mRegion,user.mPhoneNumber);
            }
        } finally {
            mLock.unlock();
        }
    }

    public void notifyRosterContactUpdated(JeeOPlusUserData.UserData userInfo) {
        try {
            mLock.lock();
            mPhoneContacts.notifyRosterContactUpdated(userInfo);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Builds one GET IQ with a fixed packet ID and one attribute per contact, each carrying only
     * region and phone number. Returns true only when sendPacket did not throw.
     */
    private boolean queryRegisteredUsers() {

        boolean waitFlag = false;
        if (!mPhoneContacts.getContactInfos().isEmpty()) {
            JeeOPlusConnection conn = JeeOPlusConnection.getInstance();

            IQRegisteredUser registeredUser = new IQRegisteredUser();
            registeredUser.setFrom(conn.getFullJID());
            registeredUser.setType(IQ.Type.GET);
            registeredUser.setPacketID(JeeOPlusConstants.PACKETID_GET_REGISTEREDUSER);


            // The contact list is read under mLock so it is not reset or refetched while the
            // attributes are copied.
            try {
                mLock.lock();
                for (PhoneContacts.ContactInfo info : mPhoneContacts.getContactInfos()) {
                    CommonUserData userInfo = new CommonUserData();
                    userInfo.mRegion = info.mRegion;
                    userInfo.mPhoneNumber = info.mPhoneNumber;
                    registeredUser.addAttribute(userInfo);
                }
            } finally {
                mLock.unlock();
            }

            try
            {
                // A send failure is swallowed and only shows up as a false return.
                conn.sendPacket(registeredUser);
                waitFlag = true;
            }catch (Exception ignored)
            {

            }
        }
        return waitFlag;
    }
}
