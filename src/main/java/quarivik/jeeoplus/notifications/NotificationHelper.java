/*
 * Builds chat, trends, story and story-line notifications by gathering a display name, image,
 * unread count and timestamps for the sender, then passing them as intent extras to
 * NotificationService, which draws the notification. Each send method reads the
 * NOTIFICATION_INDICATION bitmask from preferences, may remove DEFAULT_SOUND, and calls
 * startActionNotification. If the sound bit is still set, that method plays the unread-item tone
 * itself, clears the bit, adds DEFAULT_LIGHTS and starts the service. The story and story-line
 * paths play the post tone through playNotificationFeedback instead, and always remove the sound
 * bit so only one tone plays. Helpers to check foreground state and to start or stop the service
 * sit alongside.
 */
package quarivik.jeeoplus.notifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Vibrator;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;

import quarivik.jeeoplus.CommonUserData;
import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.contacts.PhoneContacts;
import quarivik.jeeoplus.contacts.RosterContacts;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.emoticons.EmotIconHelper;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.pubsubstory.PubSubStoryDB;
import quarivik.jeeoplus.pubsubstory.PubSubStoryHelper;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLineHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public abstract class NotificationHelper {

    /**
     * Scans running processes for one at foreground importance whose package list contains the app
     * package, ignoring case. A null process list or any exception gives false, and the exception
     * is tracked.
     */
    public static boolean isAppForeground() {
        boolean foreground = false;
        try {
            ActivityManager activityManager = (ActivityManager) JeeOPlusApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
            if (processInfos != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        String[] pkgList = processInfo.pkgList;
                        for (String pkgName : pkgList) {
                            if (pkgName.equalsIgnoreCase("quarivik.jeeoplus")) {
                                foreground = true;
                                // This break leaves only the inner package loop; the outer loop
                                // keeps scanning, but the result stays true.
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            CoreApplication.trackException(ex);
        }

        return foreground;
    }

    /**
     * Vibrates only when the caller allows it and the vibrate bit is set in the stored bitmask.
     * The sound bit picks the post tone or the item tone. With indication 3 (sound 1 plus vibrate
     * 2), isPost true and useVibration false, only the post tone plays.
     */
    public static void playNotificationFeedback(boolean isPost, boolean useVibration)
    {
        try
        {
            int indication = JeeOPlusPreferences.getInt(JeeOPlusPreferences.NOTIFICATION_INDICATION);

            if (useVibration && (indication & Notification.DEFAULT_VIBRATE) == Notification.DEFAULT_VIBRATE) {
                Vibrator v = (Vibrator) JeeOPlusApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null)
                    v.vibrate(300);
            }

            if ((indication & Notification.DEFAULT_SOUND) == Notification.DEFAULT_SOUND)
            {
                if (isPost)
                    JeeOPlusApplication.getInstance().getUnreadPostTone().play();
                else
                    JeeOPlusApplication.getInstance().getUnreadItemTone().play();
            }
        }
        catch(Exception ex) {
            CoreApplication.trackException(ex);
        }
    }

    /**
     * Holds one sender's details on their way to startActionNotification. mLastMessageDateTime
     * holds epoch milliseconds as a decimal string, and mLastFormattedMessageDateTime holds the
     * locale-formatted text that is shown.
     */
    private static class UserInfo
    {
        public String mUserName;
        public String mDisplayName;
        public String mLastMessageDateTime;
        public String mLastFormattedMessageDateTime;
        public int mUnreadMessagesCount;
        public Bitmap mDisplayImage;
        public boolean mIsVideoAvailable;
    }

    /**
     * Takes the unread count from the chat list store and leaves it at 0 when there is no entry. A
     * group's name and image come from cached user data. Anyone else is looked up in the roster,
     * then phone contacts, then the cached phone number. It never returns null; fields stay null
     * when no source matches, and only the group and roster paths supply an image.
     */
    private static UserInfo getUserDetail(CommonUserData userChatInfo, Date messgeDateTime)
    {
        UserInfo userInfo = new UserInfo();

        JeeOPlusChatListStore.ChatInfo chatInfo = JeeOPlusChatListStore.getInstance().getChatInfo(userChatInfo.mUserName);
        if (chatInfo != null) {
            userInfo.mUnreadMessagesCount = chatInfo.mCountUnreadMessages;
        }

        userInfo.mUserName = userChatInfo.mUserName;
        userInfo.mLastMessageDateTime = Long.toString(messgeDateTime.getTime());
        userInfo.mLastFormattedMessageDateTime = JeeOPlusHelper.getFormattedTime(messgeDateTime, JeeOPlusLocaleHelper.getLocale());

        if (JeeOPlusConnection.isGroupJID(userInfo.mUserName))
        {
            JeeOPlusUserData.UserData groupUserData = JeeOPlusUserData.getInstance().getCachedUserData(userChatInfo.mUserName);
            if (groupUserData != null)
            {
                userInfo.mDisplayName = groupUserData.mDisplayName;
                userInfo.mDisplayImage = groupUserData.mDisplayImage;
                // Video counts as available only when the local video path is non-null and
                // non-empty.
                userInfo.mIsVideoAvailable = !(groupUserData.mDisplayVideoLocalPath == null || groupUserData.mDisplayVideoLocalPath.isEmpty());
            }
        }
        else
        {
            RosterContacts.RosterInfo rosterInfo = JeeOPlusHelper.getRosterInfo(userChatInfo.mUserName);
            if (rosterInfo != null)
            {
                userInfo.mDisplayName = rosterInfo.mDisplayName;
                userInfo.mDisplayImage = rosterInfo.mDisplayImage;
                if (userInfo.mDisplayImage == null)
                    userInfo.mDisplayImage = JeeOPlusHelper.getImageFromJid(rosterInfo.mUserName);
                userInfo.mIsVideoAvailable = !(rosterInfo.mDisplayVideoLocalPath == null || rosterInfo.mDisplayVideoLocalPath.isEmpty());
            }
            else
            {
                PhoneContacts.ContactInfo phoneContactInfo = JeeOPlusHelper.getPhoneContactInfo(userChatInfo.mUserName);
                if (phoneContactInfo != null)
                {
                    userInfo.mDisplayName = phoneContactInfo.mDisplayName;
                }
                else {

                    JeeOPlusUserData.UserData cachedUserData = JeeOPlusUserData.getInstance().getCachedUserData(userChatInfo.mUserName);
                    if(cachedUserData != null)
                    {
                        // The last fallback shows the phone number in place of a display name.
                        userInfo.mDisplayName = cachedUserData.mDisplayPhoneNumber;
                    }
                }
            }

        }

        return userInfo;
    }
    /**
     * Shows a fixed localized trends string and the app logo, not any incoming text, and marks the
     * notification as a trends action.
     */
    public static void sendJeeOPlusTrendsNotification(JeeOPlusChatListStore.ChatInfo pubsubChatInfo, long lastUpdated)
    {
        UserInfo userInfo = getJeeOPlusTrendsUserDetail(pubsubChatInfo, lastUpdated);
        if (userInfo != null) {
            String message = JeeOPlusApplication.getInstance().getString(R.string.jeeoplus_trend_message);

            int indication = JeeOPlusPreferences.getInt(JeeOPlusPreferences.NOTIFICATION_INDICATION);

            startActionNotification(message, userInfo.mUserName, userInfo.mDisplayName, userInfo.mDisplayImage, userInfo.mUnreadMessagesCount, userInfo.mLastMessageDateTime, userInfo.mLastFormattedMessageDateTime, true, false, false, false, false, indication);
        }
    }

    /**
     * Returns without notifying when no user data exists for userName. A muted sender loses only
     * the sound bit, so vibration and lights still follow preferences.
     */
    public static void sendChatNotification(String userName, String message, Date messgeDateTime, String groupNickName )
    {
        int indication = JeeOPlusPreferences.getInt(JeeOPlusPreferences.NOTIFICATION_INDICATION);

        if (JeeOPlusHelper.isInMuteUserList(userName))
        {
            // For example, indication 3 (sound plus vibrate) becomes 2 here.
            indication &= ~Notification.DEFAULT_SOUND;
        }

        CommonUserData userData = JeeOPlusUserData.getInstance().getUserData(userName);
        if (userData != null) {
            UserInfo userInfo = getUserDetail(userData, messgeDateTime);
            if (userInfo != null) {
                //For group id, display message as "Sender Name : Message"
                if (groupNickName != null) {
                    try {
                        String userDisplayName;
                        if (groupNickName.equals(JeeOPlusConnection.getInstance().getUserName()))
                        {
                            userDisplayName = JeeOPlusHelper.getFirstDisplayName(CurrentUserData.getInstance().getUserData().getDisplayName());
                        }
                        else
                        {
                            userDisplayName = JeeOPlusHelper.getGroupUserDisplayName(groupNickName);
                        }

                        if (userDisplayName != null) {
                            // The message becomes the sender name, a colon, a space, then the
                            // original text.
                            message = userDisplayName + ": " + message;
                        }
                    } catch (Exception ex) {
                    }
                }

                startActionNotification(message, userInfo.mUserName, userInfo.mDisplayName, userInfo.mDisplayImage, userInfo.mUnreadMessagesCount, userInfo.mLastMessageDateTime, userInfo.mLastFormattedMessageDateTime, false, false, userInfo.mIsVideoAvailable, false, false, indication);
            }
        }
    }

    public static void sendStoryNotification(String userName, String message, long lastUpdated)
    {
        // First clears the notification posted under the shared story tag, because
        // NotificationService files every story user's notification under that one tag.
        JeeOPlusHelper.cancelNotification(JeeOPlusApplication.getInstance(), NotificationService.STORY_USER_NAME);

        JeeOPlusChatListStore.ChatInfo storyChatInfo = JeeOPlusChatListStore.getInstance().getChatInfo(userName);
        // getStoryUserDetail reads the chat info's fields, so userName needs an entry in the chat
        // list store.
        UserInfo userInfo = getStoryUserDetail(storyChatInfo, lastUpdated);
        if (userInfo != null) {
            int indication = JeeOPlusPreferences.getInt(JeeOPlusPreferences.NOTIFICATION_INDICATION);

            // Muting skips only the post tone; the notification itself is still posted.
            if (!JeeOPlusHelper.isInMuteUserList(userName)) {
                // Just play the sound
                playNotificationFeedback(true, false);
            }

            // The sound bit is always removed, so startActionNotification does not play the item
            // tone after the post tone.
            indication &= ~Notification.DEFAULT_SOUND;

            startActionNotification(message, userInfo.mUserName, userInfo.mDisplayName, userInfo.mDisplayImage, userInfo.mUnreadMessagesCount, userInfo.mLastMessageDateTime, userInfo.mLastFormattedMessageDateTime, true, false, false, false, true, indication);
        }
    }

    /**
     * Like sendChatNotification, but muting is checked against the story-line node name rather
     * than the sender, and the notification is flagged as a story-line update.
     */
    public static void sendStoryLineNotification(String userName, String message, Date messgeDateTime)
    {
        CommonUserData userData = JeeOPlusUserData.getInstance().getUserData(userName);
        if (userData != null) {
            UserInfo userInfo = getUserDetail(userData, messgeDateTime);
            if (userInfo != null) {

                int indication = JeeOPlusPreferences.getInt(JeeOPlusPreferences.NOTIFICATION_INDICATION);

                if (!JeeOPlusHelper.isInMuteUserList(PubSubStoryLineHelper.getStoryLineNodeName()))
                {
                    // Just play the sound
                    playNotificationFeedback(true, false);
                }

                indication &= ~Notification.DEFAULT_SOUND;

                startActionNotification(message, userInfo.mUserName, userInfo.mDisplayName, userInfo.mDisplayImage, userInfo.mUnreadMessagesCount, userInfo.mLastMessageDateTime, userInfo.mLastFormattedMessageDateTime, false, false, userInfo.mIsVideoAvailable, true, false, indication);
            }
        }
    }

    /**
     * ACTION_START_SERVICE makes the service schedule its repeating alarm instead of posting a
     * notification.
     */
    public static void startNotificationService()
    {
        Intent service = new Intent(JeeOPlusApplication.getInstance(), NotificationService.class);
        service.setAction(JeeOPlusConstants.ACTION_START_SERVICE);
        JeeOPlusApplication.getInstance().startService(service);

    }

    public static void stopNotificationService()
    {
        Intent notificationService = new Intent(JeeOPlusApplication.getInstance(), NotificationService.class);
        JeeOPlusApplication.getInstance().stopService(notificationService);
    }

    /**
     * Plays the unread-item tone here when the sound bit is set, then clears the bit so the
     * notification's defaults do not sound again, and always adds lights. For example, indication
     * 3 plays the tone, drops to 2, then becomes 6 once lights (4) are added. Every argument
     * travels to the service as an intent extra under a key the service reads back.
     */
    private static void startActionNotification(String message, String userName, String displayName, Bitmap image, int countUnreadMessages, String dateTime, String formattedTime, boolean isPubSubTrends, boolean isProfileMediaUpdate, boolean isVideoUpdate, boolean isStoryLineUpdate, boolean isStoryMessage, int indication) {

        if ((indication & Notification.DEFAULT_SOUND) == Notification.DEFAULT_SOUND)
        {
            JeeOPlusApplication.getInstance().getUnreadItemTone().play();
            indication &= ~Notification.DEFAULT_SOUND;
        }

        indication |= Notification.DEFAULT_LIGHTS;
        // Truncates to MAX_NOTIFICATION_TEXT_LENGTH before emoticon mapping, so the mapped text
        // can end up a different length.
        if (message.length() > JeeOPlusConstants.MAX_NOTIFICATION_TEXT_LENGTH)
            message = message.substring(0, JeeOPlusConstants.MAX_NOTIFICATION_TEXT_LENGTH);
        message = EmotIconHelper.getMappedString(message);
        Intent intent = new Intent(JeeOPlusApplication.getInstance(), NotificationService.class);
        intent.putExtra(JeeOPlusConstants.PARAM_FROM, userName);
        intent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, displayName);
        intent.putExtra(JeeOPlusConstants.PARAM_MESSAGE, message);
        intent.putExtra(NotificationService.PARAM_UNREADMESSAGE_COUNT, countUnreadMessages);
        intent.putExtra(JeeOPlusConstants.PARAM_DATE, formattedTime);
        intent.putExtra(JeeOPlusConstants.PARAM_DATE_VALUE, dateTime);
        intent.putExtra(JeeOPlusConstants.PARAM_INDICATION, indication);
        // PARAM_DO_ACTION carries the trends flag, which the service copies into the activity
        // intent.
        intent.putExtra(JeeOPlusConstants.PARAM_DO_ACTION, isPubSubTrends);
        intent.putExtra(JeeOPlusConstants.PARAM_PROFILE_MEDIA_UPDATE, isProfileMediaUpdate);
        intent.putExtra(JeeOPlusConstants.PARAM_PROFILE_VIDEO_UPDATE, isVideoUpdate);
        intent.putExtra(JeeOPlusConstants.PARAM_STORYLINE, isStoryLineUpdate);
        intent.putExtra(JeeOPlusConstants.PARAM_STORYMESSAGE, isStoryMessage);

        // The bitmap is sent as PNG bytes, which the service decodes from PARAM_IMAGE. PNG is
        // lossless, so the quality value 100 has no effect.
        if (image != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            intent.putExtra(NotificationService.PARAM_IMAGE, byteArray);
        }

        intent.setAction(JeeOPlusConstants.ACTION_NOTIFICATION);
        JeeOPlusApplication.getInstance().startService(intent);
    }

    /**
     * Takes the name and unread count from the pubsub chat entry, and always uses the app logo
     * drawable as the image.
     */
    private static UserInfo getJeeOPlusTrendsUserDetail(JeeOPlusChatListStore.ChatInfo pubsubChatInfo, long lastUpdated)
    {
        UserInfo userInfo = new UserInfo();

        Date messgeDateTime = new Date(lastUpdated);
        userInfo.mLastMessageDateTime = Long.toString(messgeDateTime.getTime());
        userInfo.mLastFormattedMessageDateTime = JeeOPlusHelper.getFormattedTime(messgeDateTime, JeeOPlusLocaleHelper.getLocale());
        userInfo.mUnreadMessagesCount = pubsubChatInfo.mCountUnreadMessages;
        userInfo.mUserName = pubsubChatInfo.mUserName;
        userInfo.mDisplayName = pubsubChatInfo.mDisplayName;

        userInfo.mDisplayImage = BitmapFactory.decodeResource(JeeOPlusApplication.getInstance().getResources(), R.drawable.jeeoplus);

        return userInfo;
    }


    /**
     * Fills the name and image from story metadata when it exists, otherwise leaves them null.
     * Video availability stays false.
     */
    private static UserInfo getStoryUserDetail(JeeOPlusChatListStore.ChatInfo pubsubChatInfo, long lastUpdated)
    {
        UserInfo userInfo = new UserInfo();

        PubSubStoryDB.PubSubStoryMetadata storyMetadata = PubSubStoryHelper.getStoryMetadata(pubsubChatInfo.mUserName);
        if (storyMetadata != null)
        {
            userInfo.mDisplayName = storyMetadata.mDisplayName;
            userInfo.mDisplayImage = storyMetadata.mImage;
        }

        Date messgeDateTime = new Date(lastUpdated);
        userInfo.mLastMessageDateTime = Long.toString(messgeDateTime.getTime());
        userInfo.mLastFormattedMessageDateTime = JeeOPlusHelper.getFormattedTime(messgeDateTime, JeeOPlusLocaleHelper.getLocale());
        userInfo.mUnreadMessagesCount = pubsubChatInfo.mCountUnreadMessages;
        userInfo.mUserName = pubsubChatInfo.mUserName;

        return userInfo;
    }
}
