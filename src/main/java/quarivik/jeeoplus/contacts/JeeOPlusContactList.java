/*
 * Builds one mixed list of people and groups by merging phone-book contacts, XMPP roster entries,
 * cached chat partners, joined groups, recent chats and locally stored blocked users into an
 * ArrayList of UserData. getContactList reads the current user's region and phone number, runs one
 * add step for each set flag in a fixed order, and then optionally sorts. Later steps look up
 * earlier entries by user name with getUserData, so the order decides which source wins for a
 * user. Blocking and unblocking send a blocking IQ over the shared connection and mirror the
 * result in a string set kept in preferences, which isUserBlocked, getBlockListCount and
 * addBlockedContacts read back.
 */
package quarivik.jeeoplus.contacts;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import quarivik.jeeoplus.CommonUserData;
import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.groupchat.GroupChatHelper;
import quarivik.jeeoplus.iq.IQBlocking;
import quarivik.jeeoplus.iq.IQRosterResult;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;

/**
 * Holds only static members; its flag and sort constants are what callers pass to getContactList.
 */
public abstract class JeeOPlusContactList
{
	//---- SORT TYPES: FLAGS
	public static final byte SORT_NONE = 0;
	/**
	 * Sort types are compared with ==, not masked, so only one applies per call; any other value,
	 * SORT_NONE included, keeps insertion order.
	 */
	public static final byte SORT_BY_NAME = 1;
	public static final byte SORT_BY_FAVORITE= 2;

	//---- LIST TYPES: FLAGS
	public static final short LIST_ALL_PHONE_CONTACTS = 0x01;					// JeeOPlusContactList.UserData
	/**
	 * The first three phone flags are alternatives because getContactList tests them with else-if.
	 * With flags 0x01|0x02 = 0x03, only all phone contacts are added, and REGISTERED counts only
	 * when neither of the other two is set. The remaining flags combine freely.
	 */
	public static final short LIST_MOBILE_PHONE_CONTACTS = 0x02;				// JeeOPlusContactList.UserData
	public static final short LIST_REGISTERED_PHONE_CONTACTS = 0x04;			// JeeOPlusContactList.UserData
	public static final short LIST_ROSTER_CONTACTS = 0x08;						// JeeOPlusContactList.UserData
	public static final short LIST_OTHER_CONTACTS = 0x10;						// JeeOPlusContactList.UserData
	public static final short LIST_JOINED_GROUPS = 0x20;						// JeeOPlusContactList.UserData
	public static final short LIST_RECENT_CHATS = 0x40;							// JeeOPlusContactList.UserData
	public static final short LIST_BLOCKED_CONTACTS = 0x80;						// JeeOPlusContactList.UserData


	//----------------------------------------------------------------------------------------------------
	// Data types
	//----------------------------------------------------------------------------------------------------
	public static class UserData extends CommonUserData
	{
		/**
		 * Set to true for every roster contact, whether built from a RosterInfo or merged into an
		 * existing phone entry; sortByFavorite puts these first.
		 */
		public boolean mIsFavorite;
		public boolean mIsRegistered;
		/**
		 * Set only by addBlockedContacts in this class; entries from other steps keep false even
		 * if their id is in the stored blocked set.
		 */
		public boolean mIsBlocked;
		public boolean mIsAddToFavoritesInProgress;
		/**
		 * Unavailable for phone contacts and null for cached and group entries; only roster data
		 * carries a live presence.
		 */
		public Presence.Type mPresenceType;
		public Presence.Mode mPresenceMode;
		/**
		 * Phone-book number type and its custom label; they are empty strings for roster and
		 * cached entries and null from the two simple constructors.
		 */
		public String mType;
		public String mTypeCustomLabel;

		public UserData(String displayname, Bitmap bmp, boolean isFavorite)
		{
			// Region and phone number are blank rather than null, and mUserName stays unset, so
			// callers that build group entries assign mUserName themselves afterwards.
			mRegion = "";
			mPhoneNumber = "";
			mDisplayName = displayname;
			mDisplayImage = bmp;
			mIsFavorite = isFavorite;
		}

		public UserData(String userName, String displayName, Bitmap displayImage, String displayPhoneNumber, String displayImageLocalPath)
		{
			mUserName = userName;
			mDisplayName = displayName;
			mDisplayImage = displayImage;
			mDisplayPhoneNumber = displayPhoneNumber;
			mDisplayImageLocalPath = displayImageLocalPath;
		}

		public UserData(PhoneContacts.ContactInfo cinfo)
		{
			this.setData(cinfo);
		}

		public UserData(RosterContacts.RosterInfo rosterContact)
		{
			this.setData(rosterContact);
		}

		public UserData(JeeOPlusUserData.UserData userData)
		{
			this.setDataForOthers(userData);
		}

		public void setData(PhoneContacts.ContactInfo cinfo)
		{
			mRegion = cinfo.mRegion;
			mPhoneNumber = cinfo.mPhoneNumber;
			mDisplayPhoneNumber = cinfo.mDisplayPhoneNumber;
			mUserName = cinfo.mUserName;
			mDisplayName = cinfo.mDisplayName;
			mStatusMessage = cinfo.mStatusMessage;
			mDisplayImage = cinfo.getDisplayImage();
			mDisplayImageUrl = cinfo.mDisplayImageUrl;
			mDisplayImageLocalPath = cinfo.mDisplayImageLocalPath;
			mDisplayVideoImage = cinfo.mDisplayVideoImage;
			mDisplayVideoUrl = cinfo.mDisplayVideoUrl;
			mDisplayVideoLocalPath = cinfo.mDisplayVideoLocalPath;
			// A phone contact carries no presence, so it starts unavailable and non-favorite until
			// addRosterContacts merges roster data into it.
			mPresenceType = Presence.Type.unavailable;
			mPresenceMode = null;
			mIsFavorite = false;
			mIsRegistered = cinfo.mIsRegistered;
			mType = cinfo.mType;
			mTypeCustomLabel = cinfo.mTypeCustomLabel;
		}

		public void setData(RosterContacts.RosterInfo rosterContact)
		{
			mRegion = rosterContact.mRegion;
			mPhoneNumber = rosterContact.mPhoneNumber;
			mDisplayPhoneNumber = rosterContact.mDisplayPhoneNumber;
			mUserName = rosterContact.mUserName;
			mDisplayName = rosterContact.mDisplayName;
			mStatusMessage = rosterContact.mStatusMessage;
			mDisplayImage = rosterContact.mDisplayImage;
			mDisplayImageUrl = rosterContact.mDisplayImageUrl;
			mDisplayImageLocalPath = rosterContact.mDisplayImageLocalPath;
			mDisplayVideoImage = rosterContact.mDisplayVideoImage;
			mDisplayVideoUrl = rosterContact.mDisplayVideoUrl;
			mDisplayVideoLocalPath = rosterContact.mDisplayVideoLocalPath;
			mPresenceType = rosterContact.mPresenceType;
			mPresenceMode = rosterContact.mPresenceMode;
			// Roster membership implies both favorite and registered.
			mIsFavorite = true;
			mIsRegistered = true;
			mType = "";
			mTypeCustomLabel = "";
		}

		public void setData(JeeOPlusUserData.UserData userData, boolean isFavorite, Presence.Type presenceType, Presence.Mode presenceMode)
		{
			mRegion = userData.mRegion;
			mPhoneNumber = userData.mPhoneNumber;
			mDisplayPhoneNumber = userData.mDisplayPhoneNumber;
			mUserName = userData.mUserName;
			mDisplayName = userData.mDisplayName;
			mStatusMessage = userData.mStatusMessage;
			mDisplayImage = userData.mDisplayImage;
			mDisplayImageUrl = userData.mDisplayImageUrl;
			mDisplayImageLocalPath = userData.mDisplayImageLocalPath;
			mDisplayVideoImage = userData.mDisplayVideoImage;
			mDisplayVideoUrl = userData.mDisplayVideoUrl;
			mDisplayVideoLocalPath = userData.mDisplayVideoLocalPath;
			// Presence and favorite come from the caller because cached user data holds neither.
			mPresenceType = presenceType;
			mPresenceMode = presenceMode;
			mIsFavorite = isFavorite;
			mIsRegistered = true;
			mType = "";
			mTypeCustomLabel = "";
		}

		public void setDataForOthers(JeeOPlusUserData.UserData userData)
		{
			this.setData(userData, false, null, null);
			// Replaces the name copied by setData with the display phone number, so entries built
			// from cached data show the number; addBlockedContacts restores the name afterwards.
			mDisplayName = userData.mDisplayPhoneNumber; // we can show the name as phone number
		}
	}

	//----------------------------------------------------------------------------------------------------
	// Public methods
	//----------------------------------------------------------------------------------------------------
	public static ArrayList<JeeOPlusContactList.UserData> getContactList(short listTypeFlags, byte sortType)
	{
		// The list is filled in place: each add step appends to it, and later steps read it to
		// skip or merge users already present.
		ArrayList<JeeOPlusContactList.UserData> dataList = new ArrayList<JeeOPlusContactList.UserData>();

		try
		{
			// The current user's region and number are used only to leave that user out of the
			// phone-contact steps. If reading them throws, the catch below returns an empty list.
			String region = CurrentUserData.getInstance().getUserData().getFormData(UserDataForm.eElementType.REGION).mValue;
			String phoneNumber = CurrentUserData.getInstance().getUserData().getFormData(UserDataForm.eElementType.PHONE_NUMBER).mValue;

			if ((listTypeFlags & LIST_ALL_PHONE_CONTACTS) == LIST_ALL_PHONE_CONTACTS)
			{
				addAllPhoneContacts(dataList, region, phoneNumber);
			}
			else if ((listTypeFlags & LIST_MOBILE_PHONE_CONTACTS) == LIST_MOBILE_PHONE_CONTACTS)
			{
				addMobilePhoneContacts(dataList, region, phoneNumber);
			}
			else if ((listTypeFlags & LIST_REGISTERED_PHONE_CONTACTS) == LIST_REGISTERED_PHONE_CONTACTS)
			{
				addRegisteredPhoneContacts(dataList, region, phoneNumber);
			}

			// Roster runs after the phone step so that a roster user already present as a phone
			// contact is merged into that entry instead of being added again.
			if ((listTypeFlags & LIST_ROSTER_CONTACTS) == LIST_ROSTER_CONTACTS)
			{
				addRosterContacts(dataList);
			}

			// Other contacts and recent chats skip any user name already in the list, so with both
			// flags set a chat partner appears once, taken from the step that runs first.
			if ((listTypeFlags & LIST_OTHER_CONTACTS) == LIST_OTHER_CONTACTS)
			{
				addOtherContacts(dataList);
			}

			if ((listTypeFlags & LIST_JOINED_GROUPS) == LIST_JOINED_GROUPS)
			{
				addJoinedGroups(dataList);
			}

			if ((listTypeFlags & LIST_RECENT_CHATS) == LIST_RECENT_CHATS)
			{
				addRecentChats(dataList);
			}

			if ((listTypeFlags & LIST_BLOCKED_CONTACTS) == LIST_BLOCKED_CONTACTS)
			{
				addBlockedContacts(dataList);
			}

			if (!dataList.isEmpty())
			{
				if (sortType == SORT_BY_NAME) { sortByName(dataList); }
				else if (sortType == SORT_BY_FAVORITE) { sortByFavorite(dataList); }
			}
		}
		catch (Exception ex)
		{
			// A failure in any step stops the remaining steps and the sort, but entries added
			// before it stay in the returned list.
			CoreApplication.trackException(ex);
		}

		return dataList;
	}

	public static JeeOPlusContactList.UserData getUserData(ArrayList<JeeOPlusContactList.UserData> userDataList, String userName)
	{
		// A linear scan returns the first entry whose mUserName equals userName, or null if there
		// is none; userName must be non-null. The add steps call this once per candidate, so
		// building a list costs about n times m comparisons.
		for (JeeOPlusContactList.UserData userData : userDataList)
		{
			if (userName.equals(userData.mUserName))
			{
				return userData;
			}
		}
		return null;
	}

	public static boolean isUserBlocked(String userId)
	{
		Set<String> blockedList = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.BLOCKED_LIST);
		// A null id counts as blocked, and a missing stored set means nobody is blocked.
		return (userId == null || (blockedList != null && blockedList.contains(userId)));
	}

	public static void blockUser(final String userId)
	{
		try
		{
			// The IQ is sent first. If building or sending it throws, the catch skips the
			// preference update, so the local blocked set changes only after a send that did not
			// throw. Errors are dropped here without being tracked.
			IQBlocking blockingIQ = new IQBlocking();
			blockingIQ.setFrom(JeeOPlusConnection.getInstance().getFullJID());
			blockingIQ.setType(IQ.Type.SET);
			blockingIQ.setJid(userId);
			blockingIQ.setIsBlocking(true);
			JeeOPlusConnection.getInstance().sendPacket(blockingIQ);

			Set<String> blockedList = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.BLOCKED_LIST);
			if (blockedList == null) blockedList = new HashSet<String>();
			// Adding an id that is already present leaves the set unchanged, but it is still
			// written back.
			blockedList.add(userId);
			JeeOPlusPreferences.setStringSet(JeeOPlusPreferences.BLOCKED_LIST, blockedList);
		}
		catch (Exception e) { }
	}

	public static void unBlockUser(final String  userId)
	{
		try
		{
			// Mirrors blockUser with setIsBlocking(false); removing an id that is not in the set
			// changes nothing, and the set is still written back.
			IQBlocking blockingIQ = new IQBlocking();
			blockingIQ.setFrom(JeeOPlusConnection.getInstance().getFullJID());
			blockingIQ.setType(IQ.Type.SET);
			blockingIQ.setJid(userId);
			blockingIQ.setIsBlocking(false);
			JeeOPlusConnection.getInstance().sendPacket(blockingIQ);

			Set<String> blockedList = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.BLOCKED_LIST);
			if (blockedList == null) blockedList = new HashSet<String>();
			blockedList.remove(userId);
			JeeOPlusPreferences.setStringSet(JeeOPlusPreferences.BLOCKED_LIST, blockedList);
		}
		catch (Exception e) { }
	}

	public static int getBlockListCount()
	{
		Set<String> blockedList = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.BLOCKED_LIST);
		return (blockedList == null)? 0 : blockedList.size();
	}

	//----------------------------------------------------------------------------------------------------
	// Private methods
	//----------------------------------------------------------------------------------------------------
	private static void updateProfileImageAndVideo(UserData userData, String userName)
	{
		// Fills only what is missing. A bitmap already on the entry is kept; otherwise the cached
		// bitmap is taken together with its URL and local path, so the three come from one source.
		// Video fields follow the same rule independently.
		JeeOPlusUserData.UserData storedUserData = JeeOPlusUserData.getInstance().getCachedUserData(userName);
		if (storedUserData != null)
		{
			if (userData.mDisplayImage == null && storedUserData.mDisplayImage != null)
			{
				userData.mDisplayImage = storedUserData.mDisplayImage;
				userData.mDisplayImageUrl = storedUserData.mDisplayImageUrl;
				userData.mDisplayImageLocalPath = storedUserData.mDisplayImageLocalPath;
			}

			if (userData.mDisplayVideoImage == null && storedUserData.mDisplayVideoImage != null)
			{
				userData.mDisplayVideoImage = storedUserData.mDisplayVideoImage;
				userData.mDisplayVideoUrl = storedUserData.mDisplayVideoUrl;
				userData.mDisplayVideoLocalPath = storedUserData.mDisplayVideoLocalPath;
			}
		}
	}

	private static void addAllPhoneContacts(ArrayList<JeeOPlusContactList.UserData> dataList, String region, String phoneNumber)
	{
		// Same as addMobilePhoneContacts except for the list it reads. Both registration tests see
		// the same value because the constructor copies it. Unregistered contacts are kept but get
		// no cached media.
		ArrayList<PhoneContacts.ContactInfo> phoneDataList = PhoneContactsController.getInstance().getCustomPhoneContacts();
		for (PhoneContacts.ContactInfo cinfo : phoneDataList)
		{
		    // For now exclude ourselves and connectApp trends user
			if ((cinfo.mRegion.equals(region) && cinfo.mPhoneNumber.equals(phoneNumber)) ||
					 JeeOPlusHelper.isJeeOPlusTrendsUser(cinfo.mUserName)) continue;
			JeeOPlusContactList.UserData userData = new JeeOPlusContactList.UserData(cinfo);
			if (userData.mIsRegistered) updateProfileImageAndVideo(userData, cinfo.mUserName);
			dataList.add(userData);
		}
	}

	private static void addMobilePhoneContacts(ArrayList<JeeOPlusContactList.UserData> dataList, String region, String phoneNumber)
	{
		ArrayList<PhoneContacts.ContactInfo> phoneDataList = PhoneContactsController.getInstance().getContactInfos();
		for (PhoneContacts.ContactInfo cinfo : phoneDataList)
		{
			// For now exclude ourselves and connectApp trends user
			if ((cinfo.mRegion.equals(region) && cinfo.mPhoneNumber.equals(phoneNumber)) ||
					JeeOPlusHelper.isJeeOPlusTrendsUser(cinfo.mUserName)) continue;
			JeeOPlusContactList.UserData userData = new JeeOPlusContactList.UserData(cinfo);
			if (cinfo.mIsRegistered) updateProfileImageAndVideo(userData, cinfo.mUserName);
			dataList.add(userData);
		}
	}

	private static void addRegisteredPhoneContacts(ArrayList<JeeOPlusContactList.UserData> dataList, String region, String phoneNumber)
	{
		// Keeps only registered contacts, which is why the media lookup below runs for every entry
		// added.
		ArrayList<PhoneContacts.ContactInfo> phoneDataList = PhoneContactsController.getInstance().getContactInfos();
		for (PhoneContacts.ContactInfo cinfo : phoneDataList)
		{
			// For now exclude ourselves and connectApp trends user
			if ((cinfo.mIsRegistered == true) &&
				!((cinfo.mRegion.equals(region) && cinfo.mPhoneNumber.equals(phoneNumber)) ||
					JeeOPlusHelper.isJeeOPlusTrendsUser(cinfo.mUserName)))
			{
				JeeOPlusContactList.UserData userData = new JeeOPlusContactList.UserData(cinfo);
				updateProfileImageAndVideo(userData, cinfo.mUserName);
				dataList.add(userData);
			}
		}
	}

	private static void addRosterContacts(ArrayList<JeeOPlusContactList.UserData> dataList)
	{
		ArrayList<RosterContacts.RosterInfo> rosterDataList = IQRosterResult.getInstance().getRosterContacts().getRosterInfos();
		// A null or empty roster list adds nothing.
		if (rosterDataList != null && !rosterDataList.isEmpty())
		{
			for (RosterContacts.RosterInfo rosterInfo: rosterDataList)
			{
				if (JeeOPlusHelper.isConnectAppUser(rosterInfo.mUserName)) continue;

				// An existing entry here came from a phone step, and roster values overwrite its
				// name, status and presence.
				JeeOPlusContactList.UserData userData = getUserData(dataList, rosterInfo.mUserName);
				if (userData != null)
				{
					userData.mIsFavorite = true; // all roster contacts are favorite by default
					userData.mDisplayName = rosterInfo.mDisplayName;
					userData.mStatusMessage = rosterInfo.mStatusMessage;
					userData.mPresenceType = rosterInfo.mPresenceType;
					userData.mPresenceMode = rosterInfo.mPresenceMode;
					// The phone entry's bitmap is kept when the roster has none, while the image
					// URL, local path and all video fields are always taken from the roster.
					if (rosterInfo.mDisplayImage != null)
					{
						userData.mDisplayImage = rosterInfo.mDisplayImage;
					}
					userData.mDisplayImageUrl = rosterInfo.mDisplayImageUrl;
					userData.mDisplayImageLocalPath = rosterInfo.mDisplayImageLocalPath;
					userData.mDisplayVideoImage = rosterInfo.mDisplayVideoImage;
					userData.mDisplayVideoUrl = rosterInfo.mDisplayVideoUrl;
					userData.mDisplayVideoLocalPath = rosterInfo.mDisplayVideoLocalPath;
				}
				else if (!JeeOPlusHelper.isJeeOPlusTrendsUser(rosterInfo.mUserName))
				{
					// New roster entries skip trends users here; the phone steps have already
					// excluded them.
					dataList.add(new JeeOPlusContactList.UserData(rosterInfo));
				}
			}
		}
	}

	private static void addOtherContacts(ArrayList<JeeOPlusContactList.UserData> dataList)
	{
		// Reads the chat list cached at startup and adds one-to-one chat partners who are not yet
		// listed and are neither connect-app nor trends users. A partner without cached user data
		// is skipped, and an added entry shows its phone number as its name.
		ArrayList<JeeOPlusChatListStore.ChatInfo> chatList = JeeOPlusChatListStore.getInstance().getStartupChatInfoCache();
		if (chatList != null && !chatList.isEmpty())
		{
			for (JeeOPlusChatListStore.ChatInfo chatInfo: chatList)
			{
				if (!JeeOPlusHelper.isConnectAppUser(chatInfo.mUserName) &&
					getUserData(dataList, chatInfo.mUserName) == null &&
				   !JeeOPlusHelper.isJeeOPlusTrendsUser(chatInfo.mUserName) &&
					!JeeOPlusConnection.isGroupJID(chatInfo.mUserName))
				{
					JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(chatInfo.mUserName);
					if (userData != null)
					{
						dataList.add(new JeeOPlusContactList.UserData(userData));
					}
				}
			}
		}
	}

	private static void addJoinedGroups(ArrayList<JeeOPlusContactList.UserData> dataList)
	{
		try
		{
			// A group whose data is not cached is skipped. The entry's status line is the
			// member-count label rather than a status message. An exception ends the loop but
			// keeps groups already added.
			Set<String> groups = JeeOPlusConnection.getInstance().getGroupList();
			for (String groupJID: groups)
			{
				JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(groupJID);
				if (userData != null)
				{
					JeeOPlusContactList.UserData crlUserData = new JeeOPlusContactList.UserData(userData.mDisplayName, userData.mDisplayImage, false);
					crlUserData.mUserName = groupJID;
					crlUserData.mGroupMemberCount = userData.mGroupMemberCount;
					crlUserData.mStatusMessage = GroupChatHelper.makeGroupMembersLabel(crlUserData.mGroupMemberCount);
					dataList.add(crlUserData);
				}
			}
		}
		catch (Exception ex) { CoreApplication.trackException(ex); }
	}

	private static void addRecentChats(ArrayList<JeeOPlusContactList.UserData> dataList)
	{
		try
		{
			// The recent chats, group set, roster and phone lists are fetched once before the loop
			// rather than for each chat.
			ArrayList<JeeOPlusChatListStore.ChatInfo> recentContacts = JeeOPlusChatListStore.getInstance().getRecentContactChatList();
			Set<String> groups = JeeOPlusConnection.getInstance().getGroupList();
			ArrayList<RosterContacts.RosterInfo> rosterDataList = IQRosterResult.getInstance().getRosterContacts().getRosterInfos();
			ArrayList<PhoneContacts.ContactInfo> phoneDataList = PhoneContactsController.getInstance().getContactInfos();

			for (JeeOPlusChatListStore.ChatInfo chatInfo: recentContacts)
			{
				if (!JeeOPlusHelper.isConnectAppUser(chatInfo.mUserName) &&
						getUserData(dataList, chatInfo.mUserName) == null)
				{
					JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(chatInfo.mUserName);
					// Chats with no cached user data are skipped, even when a roster or phone
					// entry exists for them.
					if (userData == null) continue;

					JeeOPlusContactList.UserData crlUserData = null;
					// For example, a one-to-one chat with a roster user gets a favorite entry with
					// presence. The same user found only as a registered phone contact gets an
					// unavailable, non-favorite entry. Otherwise the cached data is used and the
					// entry is named by phone number.
					if (!JeeOPlusConnection.isGroupJID(chatInfo.mUserName))
					{
						// prefer roster data, then registered phone contact, then cached user data
						for (RosterContacts.RosterInfo rosterInfo: rosterDataList)
						{
							if (rosterInfo.mUserName.equals(chatInfo.mUserName))
							{
								crlUserData = new JeeOPlusContactList.UserData(rosterInfo);
								break;
							}
						}

						if (crlUserData == null)
						{
							for (PhoneContacts.ContactInfo cinfo: phoneDataList)
							{
								if (cinfo.mIsRegistered == true && cinfo.mUserName.equals(chatInfo.mUserName))
								{
									crlUserData = new JeeOPlusContactList.UserData(cinfo);
									break;
								}
							}
						}

						if (crlUserData == null)
						{
							crlUserData = new JeeOPlusContactList.UserData(userData);
						}
					}
					else if (groups.contains(chatInfo.mUserName))
					{
						// Group chats appear only for groups still in the joined set; any other
						// group chat falls to the else branch and is skipped. Unlike
						// addJoinedGroups, this copies the local image path and takes mUserName
						// from the cached data.
						crlUserData = new JeeOPlusContactList.UserData(userData.mDisplayName, userData.mDisplayImage, false);
						crlUserData.mUserName = userData.mUserName;
						crlUserData.mGroupMemberCount = userData.mGroupMemberCount;
						crlUserData.mStatusMessage = GroupChatHelper.makeGroupMembersLabel(crlUserData.mGroupMemberCount);
						crlUserData.mDisplayImageLocalPath = userData.mDisplayImageLocalPath;
					}
					else continue;
					dataList.add(crlUserData);
				}
			}
		}
		catch (Exception ex) { CoreApplication.trackException(ex); }
	}

	private static void addBlockedContacts(ArrayList<JeeOPlusContactList.UserData> dataList)
	{
		// Each stored blocked id becomes an entry marked mIsBlocked. An absent stored set adds
		// nothing.
		Set<String> blockedList = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.BLOCKED_LIST);
		if (blockedList != null)
		{
			for (String blockedJid : blockedList)
			{
				// A blocked user with no cached data is asked of the server, and skipped if it cannot answer.
				JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getUserData(blockedJid);
				if (userData == null) continue;

				JeeOPlusContactList.UserData crlUserData = new JeeOPlusContactList.UserData(userData);
				// The constructor puts the phone number in mDisplayName, so the user's name is
				// restored here for blocked entries.
				crlUserData.mDisplayName = userData.mDisplayName;
				crlUserData.mIsBlocked = true;
				dataList.add(crlUserData);
			}
		}
	}


	//----------------------------------------------------------------------------------------------------
	// sorting implementation
	//----------------------------------------------------------------------------------------------------
	public static void sortByName(ArrayList<UserData> dataList)
	{
		// Sorts case-insensitively by display name, and a pair compares as equal when either name
		// is null. Collections.sort is stable, so equal entries keep their insertion order.
		Collections.sort(dataList, new Comparator<UserData>()
		{
			@Override
			public int compare(final UserData lhs, UserData rhs)
			{
				int result = 0;
				if (lhs.mDisplayName != null && rhs.mDisplayName != null)
				{
					String lDisplayName = lhs.mDisplayName;
					String rDisplayName = rhs.mDisplayName;
					result = lDisplayName.compareToIgnoreCase(rDisplayName);
				}
				return result;
			}
		});
	}

	public static void sortByFavorite(ArrayList<UserData> dataList)
	{
		Collections.sort(dataList, new Comparator<UserData>()
		{
			@Override
			public int compare(final UserData lhs, UserData rhs)
			{
				int result;
				// When both entries are favorites or neither is, names are compared as in
				// sortByName. Otherwise the favorite sorts first, so a favorite "Zoe" comes before
				// a non-favorite "Adam".
				if ((lhs.mIsFavorite && rhs.mIsFavorite == true) || (lhs.mIsFavorite == false && rhs.mIsFavorite == false))
				{
					result = 0;
					if (lhs.mDisplayName != null && rhs.mDisplayName != null)
					{
						String lDisplayName = lhs.mDisplayName;
						String rDisplayName = rhs.mDisplayName;
						result = lDisplayName.compareToIgnoreCase(rDisplayName);
					}
				}
				else if (lhs.mIsFavorite == true && rhs.mIsFavorite == false) result = -1;
				else result = 1;
				return result;
			}
		});
	}
}
