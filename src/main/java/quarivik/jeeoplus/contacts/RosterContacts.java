/*
 * Keeps the in-memory roster, a map from lowercased bare XMPP address to RosterInfo. The map is
 * filled from a server roster packet by initialize or from cached favorites by
 * populateOfflineCache, and presence and contact-update callbacks keep it current. Every read or
 * write of the map goes through one fair ReentrantLock, whose condition lets waitToInitialize
 * block until initialize has run. Presence for an unknown address creates a partial placeholder,
 * which initialize, or a later presence once initialized, completes. UI screens register through
 * the setters and are notified after the lock is released, using field values first read into
 * locals.
 */
package quarivik.jeeoplus.contacts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.CommonUserData;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.chat.MessageForwardActivity;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.iq.IQRosterProvider;
import quarivik.jeeoplus.mainscreen.ChatFragment;
import quarivik.jeeoplus.mainscreen.ContactsFragment;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLineFragment;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

public class RosterContacts
{

    /**
     * A roster entry: the shared user fields from CommonUserData plus presence, group membership
     * and a flag marking a placeholder that has only presence data.
     */
    public static class RosterInfo extends CommonUserData
    {
        public Presence.Type mPresenceType;
        public Presence.Mode mPresenceMode;
        public Set<String> mGroupNames;
        /**
         * True for an entry that setPresenceStatus created from a presence for an address not yet
         * in the map, holding only the user name and presence. Initialize clears it when the
         * matching roster item arrives, or setPresenceStatus clears it once initialized.
         */
        public boolean mIsPartial;
    }

    /**
     * Set at the end of the first initialize and never reset. Before it is set, entries that are
     * neither new nor partial get unavailable/away; it also gates waitToInitialize and the
     * promotion of partial entries.
     */
    private boolean mIsInitialized;
    /**
     * Keys are lowercased bare addresses in initialize, remove and setPresenceStatus, while
     * populateOfflineCache and removeRosterContact use the user name they are given unchanged.
     */
    private HashMap<String, RosterInfo> mRosterInfos;
    /**
     * Fair lock, so waiting threads acquire it in arrival order; it guards the map and the
     * observer setters, though the notify paths read the observer fields without it.
     */
    private ReentrantLock mLock;
    /**
     * Signalled by initialize after the map is filled, to release threads blocked in
     * waitToInitialize.
     */
    private Condition mDataAvailableCondition;
    /**
     * Registered screens; a null field means that screen is skipped in every notification.
     */
    private ChatFragment mChatFragment;
    private ContactsFragment mContactsFragment;
    private ChatActivity mChatActivity;
    private ContactProfileActivity mContactProfileActivity;
    private MessageForwardActivity mMessageForwardActivity;
    private PubSubStoryLineFragment mPubSubStoryLineFragment;

    public RosterContacts()
    {
        mRosterInfos = new HashMap<String, RosterInfo>();
        mLock = new ReentrantLock(true);
        mDataAvailableCondition = mLock.newCondition();
    }

    /**
     * Merges each item of a roster packet into the map under the lock, refreshes the UI, then
     * wakes waiting threads. Every item must be an IQRosterProvider.JeeOPlusItem, because each one
     * is cast without a check.
     */
    public void initialize(RosterPacket packet)
    {
        // The do/while(false) with break inside try exits the block while finally still releases
        // the lock; the same pattern recurs throughout the class.
        do {
            try {
                mLock.lock();

                RosterInfo rosterInfo;
                String userName, phoneNum, name;

                Collection<RosterPacket.Item> coll = packet.getRosterItems();
                Iterator<RosterPacket.Item> itr = coll.iterator();
                while (itr.hasNext()) {
                    IQRosterProvider.JeeOPlusItem item = (IQRosterProvider.JeeOPlusItem)itr.next();
                    // Resource and case are stripped, so for example "User@host/phone" and
                    // "user@host" share the key "user@host".
                    userName = StringUtils.parseBareAddress(item.getUser()).toLowerCase();

                    rosterInfo = mRosterInfos.get(userName);
                    if (rosterInfo == null) {
                        rosterInfo = new RosterInfo();
                        rosterInfo.mIsPartial = false;
                    }
                    rosterInfo.resetCachedState();

                    rosterInfo.mRegion = item.getRegion();

                    phoneNum = item.getPhoneNumber();
                    rosterInfo.mPhoneNumber = phoneNum;
                    rosterInfo.mDisplayPhoneNumber = JeeOPlusHelper.createPhoneNumber(rosterInfo.mRegion, phoneNum);

                    rosterInfo.mUserName = userName;

                    rosterInfo.mGroupNames = item.getGroupNames();

                    // Display name, image URL and video URL are overwritten only by non-empty item
                    // values, so an empty field in the packet keeps what an earlier source, such
                    // as the offline cache, set.
                    name = item.getName();
                    if ((name != null) && (name.isEmpty() == false))
                        rosterInfo.mDisplayName = CoreHelper.decodeEscapeSequence(name);

                    name = item.getProfileImageUrl();
                    if ((name != null) && (name.isEmpty() == false))
                        rosterInfo.mDisplayImageUrl = name;

                    name = item.getProfileVideoUrl();
                    if ((name != null) && (name.isEmpty() == false))
                        rosterInfo.mDisplayVideoUrl = name;

                    // The profile media download is requested while the lock is still held.
                    JeeOPlusMediaHelper.downloadProfileMedia(rosterInfo);

                    // A status message already present, for example from an earlier presence,
                    // takes priority over the roster item's status.
                    name = rosterInfo.mStatusMessage;
                    if ((name == null) || (name.isEmpty() == true)) {
                        name = item.getStatusMessage();
                        if ((name != null) && (name.isEmpty() == false))
                            rosterInfo.mStatusMessage = CoreHelper.decodeEscapeSequence(name);
                    }


                    // Only during the first initialize does a non-partial entry get
                    // unavailable/away. A partial entry keeps the presence that created it, and on
                    // later calls a newly created entry keeps null presence fields.
                    if ((rosterInfo.mIsPartial == false) && (mIsInitialized == false)) {
                        rosterInfo.mPresenceType = Presence.Type.unavailable;
                        rosterInfo.mPresenceMode = Presence.Mode.away;
                    }
                    // A partial entry is already in the map under this key, so it only loses the
                    // flag. Any other entry is put, which adds a new one or re-stores the existing
                    // object.
                    if (rosterInfo.mIsPartial == true)
                        rosterInfo.mIsPartial = false;
                    else
                        mRosterInfos.put(userName, rosterInfo);

                    // Update userdata
                    JeeOPlusUserData.getInstance().updateFavoriteUserData(rosterInfo);

                    // Update chat store
                    JeeOPlusChatListStore.getInstance().updateChatInfo(userName, rosterInfo.mDisplayName);
                }
                // Set only after every item is merged, so a woken waiter sees the complete map.
                mIsInitialized = true;
                break;
            }
            finally {
                mLock.unlock();
            }
        } while (false);

        // The UI is refreshed outside the lock and before the waiters are woken.
        updateUIWithRoster();
        do {
            try {
                mLock.lock();

                // signalAll wakes every thread blocked in waitToInitialize.
                mDataAvailableCondition.signalAll();
                break;
            }
            finally {
                mLock.unlock();
            }
        } while (false);
    }

    /**
     * Returns at once if initialize has finished; otherwise it blocks on the condition, ignoring
     * interrupts, until initialize signals. Because the flag is set and signalled under the same
     * lock that this check holds, the signal cannot fall between the check and the wait.
     */
    public void waitToInitialize()
    {
        do {
            try {
                mLock.lock();
                if (mIsInitialized == false)
                    mDataAvailableCondition.awaitUninterruptibly();
                break;
            }
            finally {
                mLock.unlock();
            }
        } while (false);
    }

    /**
     * Replaces the whole map with entries copied field by field from the given favorites. A later
     * duplicate user name replaces an earlier one. It does not set mIsInitialized, signal waiters
     * or refresh the UI.
     */
    public void populateOfflineCache(ArrayList<CommonUserData> favoriteInfos)
    {
        try {
            mLock.lock();

            mRosterInfos.clear();

            for (CommonUserData user : favoriteInfos) {
                RosterInfo rosterInfo = new RosterInfo();

                rosterInfo.mIsPartial = false;
                rosterInfo.mRegion = user.mRegion;
                rosterInfo.mPhoneNumber = user.mPhoneNumber;
                rosterInfo.mDisplayPhoneNumber = user.mDisplayPhoneNumber;

                rosterInfo.mUserName = user.mUserName;

                rosterInfo.mDisplayName = user.mDisplayName;

                rosterInfo.mDisplayImageUrl = user.mDisplayImageUrl;

                rosterInfo.mDisplayVideoUrl = user.mDisplayVideoUrl;

                rosterInfo.mStatusMessage = user.mStatusMessage;

                rosterInfo.mDisplayImageLocalPath = user.mDisplayImageLocalPath;
                rosterInfo.mDisplayVideoLocalPath = user.mDisplayVideoLocalPath;

                rosterInfo.mDisplayImage = user.mDisplayImage;
                rosterInfo.mDisplayVideoImage = user.mDisplayVideoImage;

                // Cached contacts start as available with no mode and no groups. Because they are
                // not partial, the first initialize after this resets them to unavailable/away.
                rosterInfo.mPresenceType = Presence.Type.available;
                rosterInfo.mPresenceMode = null;

                rosterInfo.mGroupNames = new HashSet<String>();
                mRosterInfos.put(rosterInfo.mUserName, rosterInfo);
            }
        }
        finally {
            mLock.unlock();
        }
    }

    /**
     * Pushes refreshed profile data for one contact into its roster entry, then to the phone
     * contacts controller, the chat list store and each registered screen. Nothing happens when
     * the user data store returns null for the JID. When no roster entry matches, only the entry
     * update is skipped and all the notifications still go out.
     */
    public void notifyRosterContactUpdated(String jidFullName)
    {
        do {
            JeeOPlusUserData.UserData contact  = JeeOPlusUserData.getInstance().getUpdatedUserData(jidFullName);
            if (contact == null)
                break;

            contact.resetCachedState();
            // The key is the bare address of the stored user name and, unlike in initialize, it is
            // not lowercased here.
            String key = StringUtils.parseBareAddress(contact.mUserName);
            // Observers are read into locals once, without the lock, so every call below uses the
            // same set even if a setter runs meanwhile.
            ChatFragment chatFragment = mChatFragment;
            ContactsFragment contactsFragment = mContactsFragment;
            ChatActivity chatActivity = mChatActivity;
            ContactProfileActivity contactProfileActiviy = mContactProfileActivity;
            MessageForwardActivity messageForwardActivity = mMessageForwardActivity;
            PubSubStoryLineFragment pubSubStoryLineFragment = mPubSubStoryLineFragment;

            do {
                try {
                    mLock.lock();

                    RosterInfo rosterInfo = mRosterInfos.get(key);
                    if (rosterInfo == null)
                        break;

                    rosterInfo.resetCachedState();
                    rosterInfo.mRegion = contact.mRegion;
                    rosterInfo.mPhoneNumber = contact.mPhoneNumber;
                    rosterInfo.mDisplayPhoneNumber = contact.mDisplayPhoneNumber;
                    rosterInfo.mDisplayName = contact.mDisplayName;
                    rosterInfo.mDisplayImage = contact.mDisplayImage;
                    rosterInfo.mDisplayImageUrl = contact.mDisplayImageUrl;
                    rosterInfo.mDisplayImageLocalPath = contact.mDisplayImageLocalPath;
                    rosterInfo.mDisplayVideoImage = contact.mDisplayVideoImage;
                    rosterInfo.mDisplayVideoUrl = contact.mDisplayVideoUrl;
                    rosterInfo.mDisplayVideoLocalPath = contact.mDisplayVideoLocalPath;
                    rosterInfo.mStatusMessage = contact.mStatusMessage;
                    // This break leaves only the inner loop, so the notifications below still run.
                    break;
                }
                finally {
                    mLock.unlock();
                }
            } while (false);

            // These calls run after the lock has been released.
            PhoneContactsController.getInstance().notifyRosterContactUpdated(contact);
            JeeOPlusChatListStore.getInstance().updateChatInfo(key, contact.mDisplayName);

            if (chatFragment != null)
                chatFragment.notifyContactUpdated(contact);

            if (contactsFragment != null)
                contactsFragment.notifyContactUpdated(contact);

            if (chatActivity != null)
                chatActivity.notifyContactUpdated(contact);

            if (contactProfileActiviy != null)
                contactProfileActiviy.notifyContactUpdated(contact);

            if (messageForwardActivity != null)
                messageForwardActivity.notifyContactUpdated(contact);

            if (pubSubStoryLineFragment != null)
                pubSubStoryLineFragment.notifyContactUpdated(contact);
            break;
        } while (false);
    }

    /**
     * Registers the screen to notify, and null stops notifications to it. The write is locked, but
     * notification paths read the field without the lock.
     */
    public void setChatActivity(ChatActivity activity)
    {
        do {
            try {
                mLock.lock();

                mChatActivity = activity;
                break;
            }
            finally {
                mLock.unlock();
            }
        } while (false);
    }

    public void setContactsFragment(ContactsFragment contactsFragment)
    {
        do {
            try {
                mLock.lock();

                mContactsFragment = contactsFragment;
                break;
            }
            finally {
                mLock.unlock();
            }
        } while (false);
    }

    

    /**
     * Besides contact and presence updates, the chat fragment is invalidated by every UI refresh
     * and told about removed contacts.
     */
    public void setChatFragment(ChatFragment chatFragment)
    {
        do {
            try {
                mLock.lock();

                mChatFragment = chatFragment;
                break;
            }
            finally {
                mLock.unlock();
            }
        } while (false);
    }

    public void setMessageForwardActivity(MessageForwardActivity activity)
    {
        do {
            try {
                mLock.lock();

                mMessageForwardActivity = activity;
                break;
            }
            finally {
                mLock.unlock();
            }
        } while (false);
    }

    public void setContactProfileActivity(ContactProfileActivity activity)
    {
        do {
            try {
                mLock.lock();

                mContactProfileActivity = activity;
                break;
            }
            finally {
                mLock.unlock();
            }
        } while (false);
    }

    public void setPubSubStoryLineFragment(PubSubStoryLineFragment pubSubStoryLineFragment)
    {
        do {
            try {
                mLock.lock();

                mPubSubStoryLineFragment = pubSubStoryLineFragment;
                break;
            }
            finally {
                mLock.unlock();
            }
        } while (false);
    }

    /**
     * Returns a new list holding the same RosterInfo objects as the map. The list itself can be
     * changed freely, but its entries are shared and can change under the caller after the lock is
     * released.
     */
    public ArrayList<RosterInfo> getRosterInfos()
    {
        try {
            mLock.lock();

            return cloneRoster();
        }
        finally {
            mLock.unlock();
        }
    }

    /**
     * True as soon as any entry exists, including partial placeholders and offline-cache copies,
     * not only after initialize.
     */
    public boolean hasRosterData()
    {
        try {
            mLock.lock();

            return (mRosterInfos.isEmpty() == false);
        }
        finally {
            mLock.unlock();
        }
    }

    /**
     * Drops the entry keyed by the lowercased bare address of its user name without telling any
     * screen; removeRosterContact is the variant that notifies.
     */
    public void remove(RosterInfo rosterInfo)
    {
        try {
            mLock.lock();

            String key = StringUtils.parseBareAddress(rosterInfo.mUserName).toLowerCase();
            mRosterInfos.remove(key);
        }
        finally {
            mLock.unlock();
        }
    }

    /**
     * Ignores a packet with no sender. When the user data store has nothing for the address, it
     * clears the phone contact's registered flag, then removes the roster entry with
     * notifications.
     */
    public void unSubscribeRosterContact(org.jivesoftware.smack.packet.Presence packet)
    {
        String fullJidString = packet.getFrom();
        if ((fullJidString == null) || (fullJidString.isEmpty() == true))
            return;

        String userName = StringUtils.parseBareAddress(fullJidString).toLowerCase();
        JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getUpdatedUserData(userName);
        if (userData == null)
            PhoneContactsController.getInstance().resetIsRegisteredFlag(userName);
        removeRosterContact(userName);
    }

    /**
     * Applies a presence packet to the roster and forwards it to the screens. Packets with no
     * sender, from a group JID, or from the account's own bare JID are ignored.
     */
    public void setPresenceStatus(org.jivesoftware.smack.packet.Presence packet)
    {
        String fullJidString = packet.getFrom();
        if ((fullJidString == null) || (fullJidString.isEmpty() == true))
            return;

        if (JeeOPlusConnection.isGroupJID(fullJidString))
            return;

        String userName = StringUtils.parseBareAddress(fullJidString).toLowerCase();
        JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
        if (connection.getBareJID().equals(userName) == true)
            return; // We get the presence update for ourself

        boolean isPartial = false;
        org.jivesoftware.smack.packet.Presence.Type presenceType = packet.getType();
        org.jivesoftware.smack.packet.Presence.Mode presenceMode = packet.getMode();

        RosterInfo rosterInfo = null;
        do {
            try {
                mLock.lock();

                rosterInfo = mRosterInfos.get(userName);
                // An available presence for an unknown address creates a partial placeholder. Any
                // other presence for an unknown address stores nothing, but isPartial stays false,
                // so screens are still told using the packet's own type and mode.
                if ((rosterInfo == null) && (packet.isAvailable())) {
                    rosterInfo = new RosterInfo();
                    rosterInfo.mIsPartial = true;
                    rosterInfo.mUserName = userName;

                    mRosterInfos.put(userName, rosterInfo);
                }
                if (rosterInfo != null) {
                    rosterInfo.mPresenceType = packet.getType();
                    // A missing or subscribed type is stored as available, and a missing mode as
                    // available, so a stored entry never holds null presence here.
                    if ((rosterInfo.mPresenceType == null) ||
                        (rosterInfo.mPresenceType == org.jivesoftware.smack.packet.Presence.Type.subscribed))
                        rosterInfo.mPresenceType = org.jivesoftware.smack.packet.Presence.Type.available;

                    rosterInfo.mPresenceMode = packet.getMode();
                    if (rosterInfo.mPresenceMode == null)
                        rosterInfo.mPresenceMode = org.jivesoftware.smack.packet.Presence.Mode.available;

                    String message = packet.getStatus();
                    if ((message != null) && (message.isEmpty() == false))
                        rosterInfo.mStatusMessage = CoreHelper.decodeEscapeSequence(message);

                    // Values are copied to locals under the lock so the notifications below use
                    // one consistent state.
                    isPartial = rosterInfo.mIsPartial;
                    presenceType = rosterInfo.mPresenceType;
                    presenceMode = rosterInfo.mPresenceMode;
                }
                break;
            }
            finally {
                mLock.unlock();
            }
        } while (false);
        // Only non-partial presence reaches the screens. The chat fragment gets just the user
        // name, and the forward activity gets only the type.
        if (isPartial == false) {
            ChatFragment chatFragment = mChatFragment;
            ContactsFragment contactsFragment = mContactsFragment;
            ChatActivity chatActivity = mChatActivity;
            ContactProfileActivity contactProfileActiviy = mContactProfileActivity;
            MessageForwardActivity messageForwardActivity = mMessageForwardActivity;
            PubSubStoryLineFragment pubSubStoryLineFragment = mPubSubStoryLineFragment;
            if ((chatActivity != null) || (chatFragment != null) || (messageForwardActivity != null) ||
                (contactProfileActiviy != null) || (pubSubStoryLineFragment != null) ||
                (contactsFragment != null)) {
                if (contactsFragment != null)
                    contactsFragment.setPresenceStatus(userName, presenceType, presenceMode);
                
                if (chatActivity != null)
                    chatActivity.setPresenceStatus(userName, presenceType, presenceMode);

                if (chatFragment != null)
                    chatFragment.setPresenceStatus(userName);

                if (messageForwardActivity != null)
                    messageForwardActivity.setPresenceStatus(userName, presenceType);
                
                if (contactProfileActiviy != null)
                    contactProfileActiviy.setPresenceStatus(userName, presenceType, presenceMode);

                if (pubSubStoryLineFragment != null)
                    pubSubStoryLineFragment.setPresenceStatus(userName, presenceType, presenceMode);
            }
        } else {
            // Partial entry: update the roster contact from the user data
            if (mIsInitialized == true) {
                // Before the first initialize, a partial entry is left for initialize to complete.
                // After it, the entry loses its flag; if the user data store knows the address,
                // its profile fields are copied in and the UI is refreshed, otherwise the entry
                // keeps only its name and presence.
                RosterInfo rosterInfo1;
                try {
                    mLock.lock();
                    rosterInfo1 = mRosterInfos.get(userName);
                }
                finally {
                    mLock.unlock();
                }
                // The entry is fetched again under a new lock, because it may have been removed or
                // replaced since the first locked section.
                if ((rosterInfo1 != null) && (rosterInfo1.mIsPartial == true)) {
                    do {
                        try {
                            mLock.lock();
                            rosterInfo1.mIsPartial = false;
                            break;
                        }
                        finally {
                            mLock.unlock();
                        }
                    } while (false);
                }

                JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getUpdatedUserData(userName);
                if (userData != null) {
                    if (rosterInfo1 != null) {
                        do {
                            try {
                                mLock.lock();

                                rosterInfo1.resetCachedState();
                                rosterInfo1.mIsPartial = false;
                                rosterInfo1.mRegion = userData.mRegion;
                                rosterInfo1.mPhoneNumber = userData.mPhoneNumber;
                                rosterInfo1.mDisplayPhoneNumber = userData.mDisplayPhoneNumber;
                                rosterInfo1.mDisplayImage = userData.mDisplayImage;
                                rosterInfo1.mStatusMessage = userData.mStatusMessage;
                                rosterInfo1.mDisplayName = userData.mDisplayName;
                                // Group names become an empty set. The image URL, the video fields
                                // and the local paths are not copied here.
                                rosterInfo1.mGroupNames = new HashSet<String>();
                                break;
                            }
                            finally {
                                mLock.unlock();
                            }
                        } while (false);
                        // The chat list store is updated only when an entry exists, but the UI
                        // refresh below runs whenever user data was found.
                        JeeOPlusChatListStore.getInstance().updateChatInfo(userName, rosterInfo1.mDisplayName);
                    }
                    updateUIWithRoster();
                }
            }
        }
    }

    /**
     * The caller must hold mLock. Returns a new empty list, never null, when the map is empty.
     */
    private ArrayList<RosterInfo> cloneRoster()
    {
        ArrayList<RosterInfo> list;
        if (mRosterInfos.isEmpty() == true)
            list = new ArrayList<RosterInfo>();
        else {
            Collection<RosterInfo> collection = mRosterInfos.values();
            list = new ArrayList<RosterInfo>(collection.size());
            for (RosterInfo rosterInfo : collection)
                list.add(rosterInfo);
        }
        return list;
    }

    /**
     * Removes the entry with exactly this key; callers in this class pass a lowercased bare
     * address. When an entry was removed, the helper receives it outside the lock, the chat
     * fragment refreshes that user's chat state, and the contacts fragment gets a fresh snapshot.
     * An absent key does nothing.
     */
    public void removeRosterContact(String userName)
    {
        RosterInfo rosterInfo = null;
        do {
            try {
                mLock.lock();

                rosterInfo = mRosterInfos.get(userName);
                if (rosterInfo != null)
                    mRosterInfos.remove(userName);
                break;
            }
            finally {
                mLock.unlock();
            }
        } while (false);
        if ((rosterInfo != null)) {
            ChatFragment chatFragment = mChatFragment;
            ContactsFragment contactsFragment = mContactsFragment;
            JeeOPlusHelper.removeRosterContact(rosterInfo, false);
            if (chatFragment != null)
                chatFragment.refreshChatInfoState(userName);
            // getRosterInfos takes the lock again, since the lock was released above.
            ArrayList<RosterInfo> rosterInfos = getRosterInfos();
            if ((contactsFragment != null) && (rosterInfos != null))
                contactsFragment.updateRosterEntries(rosterInfos);
        }
    }

    /**
     * Invalidates the chat fragment even when no contacts fragment is registered. If a contacts
     * fragment is registered, it receives a snapshot taken under the lock.
     */
    private void updateUIWithRoster()
    {

        ChatFragment chatFragment = mChatFragment;
        ContactsFragment contactsFragment = mContactsFragment;

        if (chatFragment != null)
            chatFragment.invalidateView();

        if (contactsFragment == null)
            return;

        ArrayList<RosterInfo> rosterInfos;
        do {
            try {
                mLock.lock();

                // The snapshot is taken under the lock, and the fragment receives it only after
                // the lock is released.
                rosterInfos = cloneRoster();
                break;
            }
            finally {
                mLock.unlock();
            }
        } while (false);

        if (rosterInfos != null)
            contactsFragment.updateRosterEntries(rosterInfos);
    }
}
