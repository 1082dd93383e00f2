/*
 * Builds and parses the comma-separated "prefix:value" string that a multi-user chat room carries
 * as its subject, and wraps Smack MultiUserChat calls that create rooms, grant or revoke
 * membership, invite, and leave. Profile changes that could not be published are stored in a
 * preference string set as "flags=subject" entries. addGroupForPendingUpdate merges the flags per
 * group, and handleReconnection later replays each entry, uploads or deletes media and publishes
 * the subject, dropping the entry once the publish succeeds. A second preference set holds the ids
 * of joined groups, which removeGroupLocally, updatePreferencesGroupList and leaveAllGroups
 * maintain. adminExitGroup and memberExitGroup fetch the cached group data under a lock and
 * release it in finally.
 */
package quarivik.jeeoplus.groupchat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusCrypto;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.datastore.JeeOPlusUserData.UserData;
import quarivik.jeeoplus.filetransfer.FileTransferJeeODrive;
import quarivik.jeeoplus.listener.JeeOPlusGroupSubjectUpdatedListener;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Holds only static members and is never instantiated; callers use the methods directly.
 */
public abstract class GroupChatHelper
{
    /**
     * Each prefix tags one field of the room subject, and makeEncodedMediaInfo writes them in the
     * order declared here. getDecodedMediaInfo locates a field by the first occurrence of its
     * prefix.
     */
    public static final String SUBJECT_TIMESTAMP_PREFIX = "ts:";
    public static final String SUBJECT_GROUPID_PREFIX = "groupid:";
    public static final String SUBJECT_NICKNAME_PREFIX = "nick:";
    public static final String SUBJECT_ADMIN_PREFIX = "admin:";
    public static final String SUBJECT_NAME_PREFIX = "name:";
    public static final String SUBJECT_MEMBERS_COUNT_PREFIX = "count:";
    public static final String SUBJECT_IMAGE_PREFIX = "image:";
    public static final String SUBJECT_VIDEO_PREFIX = "video:";
    public static final String SUBJECT_MEMBERS_LEAVE_PREFIX = "leave:";

    /**
     * Joins the current user's region, phone number, a dot and the current time in milliseconds,
     * so two groups made by one user at different instants get different names. For region "R",
     * phone "P" and time 1000 the result is "RP.1000". If reading the user form throws for any
     * reason, the timestamp alone ("1000") is returned instead.
     */
    public static String makeGroupUserName ()
    {
        String userName;

        Date now = new Date();
        try
        {
            UserDataForm form = CurrentUserData.getInstance().getUserData ();
            userName = form.getFormData (UserDataForm.eElementType.REGION).mValue + form.getFormData (UserDataForm.eElementType.PHONE_NUMBER).mValue + "." + Long.toString (now.getTime ());
        }
        catch (Exception e)
        {
            userName = Long.toString (now.getTime ());
        }

        return userName;
    }

    /**
     * Returns "" for zero or a negative count, so callers can show nothing. A count of 1 uses the
     * singular label and 3 gives "3 " followed by the plural label.
     */
    public static String makeGroupMembersLabel (int membersCount)
    {
        String memberLabel = "";
        if (membersCount > 0)
        {
            memberLabel = Integer.toString (membersCount) + " " + ((membersCount == 1) ? JeeOPlusApplication.getInstance ().getString(R.string.label_member) : JeeOPlusApplication.getInstance ().getString(R.string.label_members));
        }

        return memberLabel;
    }

    /**
     * Encodes the remote image and video URLs, while addGroupForPendingUpdate encodes local paths.
     * The nickname is always the connected user's name, not a value from userInfo.
     */
    public static String makeEncodedMediaInfo (UserData userInfo)
    {
        return makeEncodedMediaInfo (userInfo.mGroupProfileUpdateTimeStamp, userInfo.mUserName, JeeOPlusConnection.getInstance ().getUserName (), userInfo.mGroupAdminName, userInfo.mDisplayName, userInfo.mGroupMemberCount, userInfo.mDisplayImageUrl, userInfo.mDisplayVideoUrl, userInfo.mGroupLeaveMembers);
    }

    /**
     * Replaces null or empty optional fields with the literal text "null", so every prefix is
     * followed by a value and getDecodedMediaInfo turns that text back into null. groupId is
     * written as given and is not substituted.
     */
    public static String makeEncodedMediaInfo (long timeStamp, String groupId, String nickName, String adminName, String displayName, int membersCount, String imageUrl, String videoUrl, String groupLeaveMembers)
    {
        if (nickName == null || nickName.isEmpty ())
        {
            nickName = "null";
        }
        if (adminName == null || adminName.isEmpty ())
        {
            adminName = "null";
        }
        if (displayName == null || displayName.isEmpty ())
        {
            displayName = "null";
        }
        if (imageUrl == null || imageUrl.isEmpty ())
        {
            imageUrl = "null";
        }
        if (videoUrl == null || videoUrl.isEmpty ())
        {
            videoUrl = "null";
        }
        // The leave list follows the same null rule. Its value may itself contain commas, as in
        // "bob,carol".
        String leaveMembers = (groupLeaveMembers == null || groupLeaveMembers.isEmpty ()) ? "null" : groupLeaveMembers;

        // The leave field must stay last, because getDecodedMediaInfo reads it up to the end of
        // the string instead of stopping at the next comma. The joined text is passed through
        // CoreHelper.encodeEscapeSequence and later reversed by decodeEscapeSequence.
        return CoreHelper.encodeEscapeSequence (SUBJECT_TIMESTAMP_PREFIX + Long.toString (timeStamp) + "," + SUBJECT_GROUPID_PREFIX + groupId + "," + SUBJECT_NICKNAME_PREFIX + nickName + "," + SUBJECT_ADMIN_PREFIX + adminName + "," + SUBJECT_NAME_PREFIX + displayName + "," + SUBJECT_MEMBERS_COUNT_PREFIX + Integer.toString (membersCount) + "," + SUBJECT_IMAGE_PREFIX + imageUrl + "," + SUBJECT_VIDEO_PREFIX + videoUrl + "," + SUBJECT_MEMBERS_LEAVE_PREFIX + leaveMembers);
    }

    /**
     * Returns the text after the first match of infoToPick, up to the next comma or the end. The
     * leave field, always written last, runs to the end so its comma-separated names stay whole.
     * Returns null when the prefix is absent, the value is empty, or the value is "null" in any
     * case. In "count:3,image:null", "count:" gives "3" and "image:" gives null.
     */
    public static String getDecodedMediaInfo (String originalMediaInfo, String infoToPick)
    {
        // Decodes first, so the indexes below refer to the unescaped text in which the commas
        // separate the fields.
        String decodedInfo = CoreHelper.decodeEscapeSequence (originalMediaInfo);
        int infoStartIndex = decodedInfo.indexOf (infoToPick);
        String infoStr = null;
        if (infoStartIndex != -1)
        {
            infoStartIndex += infoToPick.length ();
            int infoEndIndex = SUBJECT_MEMBERS_LEAVE_PREFIX.equals (infoToPick) ? -1 : decodedInfo.indexOf (',', infoStartIndex);
            if (infoEndIndex == -1)
            {
                infoEndIndex = decodedInfo.length ();
            }
            // When the prefix is directly followed by a comma or by the end of the string, start
            // equals end and infoStr stays null. For example, "image:," yields null.
            if (infoStartIndex < infoEndIndex)
            {
                infoStr = decodedInfo.substring (infoStartIndex, infoEndIndex);
            }
            if (infoStr != null && infoStr.equalsIgnoreCase ("null"))
            {
                infoStr = null;
            }
        }

        return infoStr;
    }

    /**
     * Creates the room with the connected user's name as nickname, then answers the server's
     * configuration form and grants that user admin. Any failure along the way logs the exception
     * and returns null, so callers must check the result before calling addMembers.
     */
    public static MultiUserChat create (String groupId, String displayName)
    {
        MultiUserChat groupChat = null;

        try
        {
            groupChat = new MultiUserChat (JeeOPlusConnection.getInstance ().getConnection (), groupId);
            groupChat.create (JeeOPlusConnection.getInstance ().getUserName ());

            // Get the room configuration form
            Form form = groupChat.getConfigurationForm ();
            // Create a new form to submit based on the original form
            Form submitForm = form.createAnswerForm ();
            // Add default answers to the form to submit
            submitForm.setAnswer ("muc#roomconfig_roomname", displayName);
            submitForm.setAnswer ("muc#roomconfig_roomdesc", displayName);
            // Subject changes must be allowed, because the subject carries the group profile.
            // memberExitGroup and adminExitGroup rewrite it while holding no owner role.
            submitForm.setAnswer ("muc#roomconfig_changesubject", true);
            submitForm.setAnswer ("muc#roomconfig_allowinvites", true);
            submitForm.setAnswer ("muc#roomconfig_publicroom", false);
            submitForm.setAnswer ("muc#roomconfig_persistentroom", true);
            // The room is moderated, members-only, persistent and unlisted, so only users granted
            // membership through addMembers can join.
            submitForm.setAnswer ("muc#roomconfig_moderatedroom", true);
            submitForm.setAnswer ("muc#roomconfig_membersonly", true);
            groupChat.sendConfigurationForm (submitForm);
            // Add the creator to the admin list explicitly
            groupChat.grantAdmin (JeeOPlusConnection.getInstance ().getUserName ());
        }
        catch (Exception e)
        {
            groupChat = null;
            CoreApplication.trackException (e);
        }

        return groupChat;
    }

    /**
     * Grants membership to everyone in membersList except those named in groupLeaveMembersList,
     * then sends an invitation to every entry in the original membersList. If granting throws, the
     * method returns before any invitation is sent.
     */
    public static void addMembers (MultiUserChat groupChat, ArrayList<String> membersList, String[] groupLeaveMembersList)
    {
        ArrayList<String> adjustedGroupMembers;

        try
        {
            if (groupLeaveMembersList != null)
            {
                // Works on a clone when entries will be removed, so the caller's membersList is
                // not altered. Without leave members, the caller's list is used as it is.
                adjustedGroupMembers = (ArrayList<String>) membersList.clone ();
            }
            else
            {
                adjustedGroupMembers = membersList;
            }

            if (groupLeaveMembersList != null)
            {
                for (int i = 0; i < groupLeaveMembersList.length; ++i)
                {
                    // Leave names are plain user names, so they are turned into bare JIDs on the
                    // fixed domain before matching. ArrayList.remove drops only the first equal
                    // entry.
                    adjustedGroupMembers.remove (JeeOPlusConnection.getBareJID (groupLeaveMembersList[i], quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN));
                }
            }
            // Skips the server call when every member has been filtered out.
            if (!adjustedGroupMembers.isEmpty ())
            {
                groupChat.grantMembership (adjustedGroupMembers);
            }
        }
        catch (Exception e)
        {
            return;
        }

        // All invitations from one call share a single id: the welcome prefix followed by the
        // current time in milliseconds.
        String randomId = JeeOPlusConstants.PACKETID_WELCOME_MESSAGE_PREFIX + Long.toString (Calendar.getInstance ().getTime ().getTime ());
        for (String member : membersList)
        {
            try
            {
                // Each invitation is sent from the user's full JID, and a failure for one member
                // is ignored so the remaining members are still invited.
                Message message = new Message (JeeOPlusConnection.getInstance ().getFullJID (), Message.Type.normal);
                groupChat.invite (message, member, randomId);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Revokes membership one member at a time and ignores failures, so a single bad JID does not
     * stop the rest.
     */
    public static void removeMembers (MultiUserChat groupChat, ArrayList<String> membersList)
    {
        for (String member : membersList)
        {
            try
            {
                groupChat.revokeMembership (member);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Builds a groupchat message that appears to come from the group itself, with the encrypted
     * welcome key as body and the group token as packet id. It hands the message directly to the
     * connection's message listener, with a null chat, instead of sending it. Exceptions are only
     * logged.
     */
    public static void sendWelcomeMessage (String groupUserName, String groupDisplayName, String groupToken)
    {
        try
        {
            Message welcomeMessage = new Message (groupUserName, Message.Type.groupchat);
            welcomeMessage.setBody (JeeOPlusCrypto.getInstance ().encrypt (JeeOPlusConstants.WELCOME_MESSAGE_GROUP_KEY));
            welcomeMessage.setPacketID (groupToken);
            welcomeMessage.setFrom (groupUserName);

            JeeOPlusConnection.getInstance ().getJeeOPlusMessageListener ().processMessage (null, welcomeMessage);
        }
        catch (Exception e)
        {
            CoreApplication.trackException (e);
        }
    }

    /**
     * Returns true only for a room JID whose resource part, the sender's nickname, equals the
     * connected user's name ignoring case, which marks the room's echo of the user's own message.
     * For user "alice", "g@conf/alice" gives true, while any non-room JID gives false.
     */
    public static boolean ignoreGroupChatSelfMessage (String userName)
    {
        boolean skip = false;

        if (JeeOPlusConnection.isGroupJID (userName))
        {
            String remoteUserId = StringUtils.parseResource (userName);
            if (remoteUserId != null && remoteUserId.equalsIgnoreCase (JeeOPlusConnection.getInstance ().getUserName ()))
            {
                skip = true;
            }
        }

        return skip;
    }


    /**
     * Finds the first pending entry whose groupid field matches groupUserName ignoring case,
     * removes it from the set and returns it, or returns null. Decoding works on the whole
     * "flags=subject" entry because the prefix search skips the leading flags. Callers must write
     * the set back to preferences themselves.
     */
    private static String removeGroupInfoForPendingUpdate (String groupUserName, Set<String> updateInfo)
    {
        String infoToRemove = null;
        for (String info : updateInfo)
        {
            String remoteGroupUserName = getDecodedMediaInfo (info, SUBJECT_GROUPID_PREFIX);
            if (remoteGroupUserName.equalsIgnoreCase (groupUserName))
            {
                infoToRemove = info;
                break;
            }
        }

        // The removal happens after the loop, because removing from a HashSet while a for-each
        // loop iterates over it throws ConcurrentModificationException.
        if (infoToRemove != null)
        {
            updateInfo.remove (infoToRemove);
        }

        return infoToRemove;
    }

    /**
     * Queues a profile change for later publication. Image and video are stored as local paths so
     * that handleReconnection can upload them.
     */
    public static void addGroupForPendingUpdate (int changeType, UserData userInfo)
    {
        String subject = makeEncodedMediaInfo (userInfo.mGroupProfileUpdateTimeStamp, userInfo.mUserName, JeeOPlusConnection.getInstance ().getUserName (), userInfo.mGroupAdminName, userInfo.mDisplayName, userInfo.mGroupMemberCount, userInfo.mDisplayImageLocalPath, userInfo.mDisplayVideoLocalPath, userInfo.mGroupLeaveMembers);

        Set<String> updateInfo = JeeOPlusPreferences.getStringSet (JeeOPlusPreferences.GROUP_PROFILE_UPDATE_STATE);
        if (updateInfo == null)
        {
            updateInfo = new HashSet<String> ();
        }
        else
        {
            // When the group already has an entry, its flags are ORed into the new ones and its
            // subject is replaced by the newer one. For example, an existing "1=..." followed by a
            // change of type 2 leaves one entry "3=<new subject>".
            String existingInfo = removeGroupInfoForPendingUpdate (userInfo.mUserName, updateInfo);
            if (existingInfo != null)
            {
                int tagSeparatorIndex = existingInfo.indexOf ("=");
                if (tagSeparatorIndex != -1)
                {
                    int existingChangeType = Integer.parseInt (existingInfo.substring (0, tagSeparatorIndex));
                    changeType = (changeType | existingChangeType);
                }
            }
        }
        updateInfo.add (Integer.toString (changeType) + "=" + subject);

        // The set is written back on every call, including when it was newly created because none
        // was stored yet.
        JeeOPlusPreferences.setStringSet (JeeOPlusPreferences.GROUP_PROFILE_UPDATE_STATE, updateInfo);
    }

    /**
     * Drops this group's pending entry, if any, and saves the set. Nothing happens when no set is
     * stored.
     */
    public static void removeGroupForPendingUpdate (UserData userInfo)
    {
        Set<String> updateInfo = JeeOPlusPreferences.getStringSet (JeeOPlusPreferences.GROUP_PROFILE_UPDATE_STATE);
        if (updateInfo != null)
        {
            removeGroupInfoForPendingUpdate (userInfo.mUserName, updateInfo);
            JeeOPlusPreferences.setStringSet (JeeOPlusPreferences.GROUP_PROFILE_UPDATE_STATE, updateInfo);
        }
    }

    /**
     * Publishes the encoded profile as the room subject. Any exception, including a missing room,
     * yields false, and handleReconnection then keeps the pending entry for a later attempt.
     */
    public static boolean notifyGroupProfileUpdateChanges (UserData userInfo)
    {
        boolean groupProfileUpdateProcessed = false;

        try
        {
            String subject = makeEncodedMediaInfo (userInfo);
            MultiUserChat groupChat = JeeOPlusConnection.getInstance ().getGroupChat (userInfo.mUserName);
            groupChat.changeSubject (subject);
            groupProfileUpdateProcessed = true;
        }
        catch (Exception e)
        {
        }

        return groupProfileUpdateProcessed;
    }

    /**
     * Replays every pending entry. An entry is applied only when the group is cached and the
     * cached timestamp is not newer than the entry's timestamp; otherwise the entry is discarded.
     * With a cached timestamp of 100 and a pending one of 120, the entry is applied and the cache
     * is set to 120. With a cached timestamp of 150, the entry is simply removed.
     */
    public static void handleReconnection ()
    {
        Set<String> updateInfo = JeeOPlusPreferences.getStringSet (JeeOPlusPreferences.GROUP_PROFILE_UPDATE_STATE);
        if (updateInfo != null)
        {
            for (String info : updateInfo)
            {
                long groupLastUpdateTimeStamp = Long.parseLong (getDecodedMediaInfo (info, SUBJECT_TIMESTAMP_PREFIX));
                String groupId = getDecodedMediaInfo (info, SUBJECT_GROUPID_PREFIX);

                UserData userInfo = JeeOPlusUserData.getInstance ().getCachedUserData (groupId);
                if (userInfo != null && userInfo.mGroupProfileUpdateTimeStamp <= groupLastUpdateTimeStamp)
                {
                    userInfo.mGroupProfileUpdateTimeStamp = groupLastUpdateTimeStamp;
                    int tagSeparatorIndex = 0, changeType = 0;

                    tagSeparatorIndex = info.indexOf ("=");
                    if (tagSeparatorIndex != -1)
                    {
                        changeType = Integer.parseInt (info.substring (0, tagSeparatorIndex));
                    }
                    // change flags: 1 = image, 2 = name, 0x20 = video
                    if ((changeType & JeeOPlusConstants.PROFILE_UPDATED_DISPLAY_NAME) == JeeOPlusConstants.PROFILE_UPDATED_DISPLAY_NAME)
                    {
                        userInfo.mDisplayName = getDecodedMediaInfo (info, SUBJECT_NAME_PREFIX);
                    }

                    // For images the stored value is a local path, which is uploaded, and the
                    // returned URL replaces the cached one. An absent value means the image was
                    // removed, so the remote copy is deleted and the URL is cleared. The boolean
                    // argument is true for images and false for videos.
                    FileTransferJeeODrive fileTransfer = new FileTransferJeeODrive ();

                    if ((changeType & JeeOPlusConstants.PROFILE_UPDATED_PROFILE_IMAGE) == JeeOPlusConstants.PROFILE_UPDATED_PROFILE_IMAGE)
                    {
                        String imageUrl = getDecodedMediaInfo (info, SUBJECT_IMAGE_PREFIX);
                        if (imageUrl != null && !imageUrl.isEmpty ())
                        {
                            userInfo.mDisplayImageUrl = fileTransfer.uploadProfileMedia (groupId, imageUrl, true);
                        }
                        else
                        {
                            fileTransfer.deleteProfileMedia (groupId, null, true);
                            userInfo.mDisplayImageUrl = null;
                        }
                    }
                    if ((changeType & JeeOPlusConstants.PROFILE_UPDATED_PROFILE_VIDEO) == JeeOPlusConstants.PROFILE_UPDATED_PROFILE_VIDEO)
                    {
                        String videoUrl = getDecodedMediaInfo (info, SUBJECT_VIDEO_PREFIX);
                        if (videoUrl != null && !videoUrl.isEmpty ())
                        {
                            userInfo.mDisplayVideoUrl = fileTransfer.uploadProfileMedia (groupId, videoUrl, false);
                        }
                        else
                        {
                            fileTransfer.deleteProfileMedia (groupId, null, false);
                            userInfo.mDisplayVideoUrl = null;
                        }
                    }

                    // The entry is removed only after the subject was published, so a failure
                    // leaves it queued for the next reconnection.
                    if (notifyGroupProfileUpdateChanges (userInfo))
                    {
                        removeGroupForPendingUpdate (userInfo);
                    }
                }
                else
                {
                    // Reads the stored set again and removes the stale entry, then saves the
                    // result.
                    Set<String> pendingInfo = JeeOPlusPreferences.getStringSet (JeeOPlusPreferences.GROUP_PROFILE_UPDATE_STATE);
                    if (pendingInfo != null)
                    {
                        removeGroupInfoForPendingUpdate (groupId, pendingInfo);
                        JeeOPlusPreferences.setStringSet (JeeOPlusPreferences.GROUP_PROFILE_UPDATE_STATE, pendingInfo);
                    }
                }
            }
        }
    }

    /**
     * Splits the list on commas and compares each name with the connected user's name,
     * case-sensitively. For "bob,carol", user "carol" gives true, and an empty list gives false.
     */
    public static boolean isInGroupLeaveMembersList (String groupLeaveMembers)
    {
        if (!groupLeaveMembers.isEmpty ())
        {
            String[] leaveMembers = groupLeaveMembers.split (",");
            for (int i = 0; i < leaveMembers.length; ++i)
            {
                if (JeeOPlusConnection.getInstance ().getUserName ().equals (leaveMembers[i]))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Forgets a group on this device by clearing its mute list, removing it from the joined-group
     * set and dropping its cached data. The set is rewritten only if it actually contained the id,
     * and a null id does nothing.
     */
    public static void removeGroupLocally (String groupId)
    {
        if (groupId != null)
        {
            JeeOPlusHelper.resetMuteUserList (groupId, false);

            Set<String> updateInfo = JeeOPlusPreferences.getStringSet (JeeOPlusPreferences.GROUP_LIST);
            if (updateInfo != null && !updateInfo.isEmpty ())
            {
                if (updateInfo.remove (groupId))
                {
                    JeeOPlusPreferences.setStringSet (JeeOPlusPreferences.GROUP_LIST, updateInfo);
                }
            }
            JeeOPlusUserData.getInstance ().remove (groupId);
        }
    }

    /**
     * Adds the id to the joined-group set, where a duplicate is ignored, and saves the set,
     * creating it if none was stored.
     */
    public static void updatePreferencesGroupList (String groupId)
    {
        Set<String> updateInfo = JeeOPlusPreferences.getStringSet (JeeOPlusPreferences.GROUP_LIST);
        if (updateInfo == null)
        {
            updateInfo = new HashSet<String> ();
        }
        updateInfo.add(groupId);
        JeeOPlusPreferences.setStringSet (JeeOPlusPreferences.GROUP_LIST, updateInfo);
    }

    public static void leaveAllGroups ()
    {
        // The listener's leave-all flag is set before any room is left or its subject changed.
        JeeOPlusGroupSubjectUpdatedListener.getInstance ().setLeaveAllGroupInProgress ();
        Set<String> groupList = JeeOPlusPreferences.getStringSet (JeeOPlusPreferences.GROUP_LIST);
        if (groupList != null && !groupList.isEmpty ())
        {
            for (String groupId : groupList)
            {
                UserData userInfo = JeeOPlusUserData.getInstance ().getCachedUserData (groupId);
                if (userInfo != null)
                {
                    JeeOPlusHelper.resetMuteUserList (groupId, false);
                    // If this user is the group's admin, the room's member JIDs are collected and
                    // passed to adminExitGroup, which hands control to the first of them. Anyone
                    // else simply leaves through memberExitGroup. A failure in one group is
                    // ignored so the loop continues.
                    if (JeeOPlusConnection.getInstance ().getUserName ().equals (userInfo.mGroupAdminName))
                    {
                        try
                        {
                            MultiUserChat groupChat = JeeOPlusConnection.getInstance ().getGroupChat (groupId);
                            if (groupChat != null)
                            {
                                ArrayList<String> groupMembers = new ArrayList<String> ();
                                Collection<Affiliate> occupants = groupChat.getMembers ();
                                for (Affiliate affiliate : occupants)
                                {
                                    groupMembers.add (affiliate.getJid ());
                                }
                                adminExitGroup (groupId, groupMembers);
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    else
                    {
                        try
                        {
                            memberExitGroup (groupId);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
            // The joined-group set is emptied for every listed group, including groups that had no
            // cached data and were skipped above.
            groupList.clear ();
            JeeOPlusPreferences.setStringSet (JeeOPlusPreferences.GROUP_LIST, groupList);
        }
    }

    /**
     * Exits as admin while holding the user-data lock, which finally always releases. When this
     * user is the last member, the room is destroyed and the drive folder named by the group id's
     * local part is deleted.
     */
    public static void adminExitGroup(String groupId, ArrayList<String> selectedAdminMembers) throws Exception
    {
        try
        {
            UserData userInfo = JeeOPlusUserData.getInstance ().getCachedUserDataWithLOCK (groupId);
            if (userInfo == null)
            {
                return;
            }

            MultiUserChat groupChat = JeeOPlusConnection.getInstance ().getGroupChat (groupId);
            if (groupChat == null)
            {
                return;
            }

            if (userInfo.mGroupMemberCount == 1)
            {
                groupChat.destroy("", JeeOPlusConnection.getInstance().getBareJID());

        		// Remove the group's profile folder from the drive
        		FileTransferJeeODrive fileTransferJeeODrive = new FileTransferJeeODrive();
        		fileTransferJeeODrive.deleteAccountFolder(StringUtils.parseName(userInfo.mUserName));
            }
            else
            {
                String selectedAdminName = "";
                if (!selectedAdminMembers.isEmpty ())
                {                    
                    // Only the first selected member receives admin and ownership, because the
                    // loop breaks after one pass. If no member was selected, nothing changes.
                    for (String selectedAdmin : selectedAdminMembers)
                    {                        
                        groupChat.grantAdmin (selectedAdmin);                        
                        groupChat.grantOwnership (selectedAdmin);                        
                        selectedAdminName = selectedAdmin;
                        break;
                    }
                    userInfo.mGroupMemberCount -= 1;
                    // The new admin is stored as the local part of the JID, which matches the
                    // plain user names compared in leaveAllGroups.
                    userInfo.mGroupAdminName = StringUtils.parseName(selectedAdminName);

                    // The subject is published while this user still holds membership, and only
                    // then is that membership revoked.
                    groupChat.changeSubject (makeEncodedMediaInfo (userInfo));
                    groupChat.revokeMembership(JeeOPlusConnection.getInstance().getBareJID());
                }
            }
        }
        finally
        {
            JeeOPlusUserData.getInstance ().UNLOCK ();
        }
    }

    /**
     * Exits as an ordinary member under the user-data lock. The method decrements the member
     * count, appends the user's name to the leave list, publishes the new subject and then leaves
     * the room.
     */
    public static void memberExitGroup(String groupId) throws Exception
    {
        try
        {
            UserData userInfo = JeeOPlusUserData.getInstance ().getCachedUserDataWithLOCK (groupId);
            if (userInfo == null)
            {
                return;
            }

            MultiUserChat groupChat = JeeOPlusConnection.getInstance ().getGroupChat (groupId);
            if (groupChat == null)
            {
                return;
            }

            userInfo.mGroupMemberCount -= 1;
            // A comma is added only between names. An empty list becomes "bob", and "bob" becomes
            // "bob,carol", which is the format read by isInGroupLeaveMembersList and addMembers.
            if (!userInfo.mGroupLeaveMembers.isEmpty ())
            {
                userInfo.mGroupLeaveMembers += ",";
            }
            userInfo.mGroupLeaveMembers += JeeOPlusConnection.getInstance ().getUserName ();
            // The subject is changed before leave(), while the user is still an occupant of the
            // room.
            groupChat.changeSubject (makeEncodedMediaInfo (userInfo));
            groupChat.leave();
        }
        finally
        {
            JeeOPlusUserData.getInstance().UNLOCK ();
        }
    }    
}
