package quarivik.jeeoplus.datastore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.pubsubstory.PubSubStoryHelper;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLineHelper;
import quarivik.jeeoplus.pubsubtrends.JeeOPlusTeamDB;
import quarivik.jeeoplus.pubsubtrends.PubSubJeeOPlusTeam;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/**
 * The chat list of the logged-in user: one row per chat (contact, group or story) with its last
 * message, kept in the user's chatstore.db and cached in memory. The cache is filled from the
 * database on first use and its ChatInfo objects are the ones handed out, so the chat list screen
 * sees changes made here. mLock guards the cache and the database.
 */
public class JeeOPlusChatListStore {

    private static final String CHATLIST_TABLE_NAME = "chatlist";
    private static final String COLUMN_USERNAME = "username";
    private static final String COLUMN_DISPLAYNAME = "displayname";
    private static final String COLUMN_LASTMESSAGETIME = "lastmessagetime";
    private static final String COLUMN_LASTMESSAGE = "lastmessage";
    private static final String COLUMN_LASTMESSAGESTATUS = "lastmessagestatus";
    private static final String COLUMN_UNREADCOUNT = "unreadcount";
    private static final String COLUMN_LASTMESSAGEID = "lastmessageid";
    private static final String COLUMN_GROUPUSERDISPLAYNAME = "groupuserdisplayname";
    private static final String COLUMN_LANGUAGE = "language";

    private static final int DATABASE_VERSION = 1;

    /**
     * The order fixes the column indexes read in loadChatInfoCache.
     */
    private static final String[] COLUMNS_LIST = {COLUMN_USERNAME, COLUMN_DISPLAYNAME, COLUMN_LASTMESSAGETIME,
            COLUMN_LASTMESSAGE, COLUMN_LASTMESSAGESTATUS, COLUMN_UNREADCOUNT, COLUMN_LASTMESSAGEID,
            COLUMN_GROUPUSERDISPLAYNAME, COLUMN_LANGUAGE};

    private static JeeOPlusChatListStore ourInstance = null;

    private ChatListDBHelper mChatListDBHelper = null;
    private SQLiteDatabase mChatListDB = null;
    private ReentrantLock mLock = new ReentrantLock();
    /**
     * Keyed by the lowercased user name. null until loaded from the database.
     */
    private Map<String, ChatInfo> mChatInfoCache = null;

    /**
     * One chat list entry. mLastMessageStatus holds the message status of the last message (-1 for
     * the trends entry), mGroupUserDisplayName the sender of a group's last message and mLanguage
     * the language of a story's last message.
     */
    public static class ChatInfo {
        public String mUserName;
        public String mDisplayName;
        public long mLastMessageTime;
        public String mLastMessage;
        public byte mLastMessageStatus;
        public int mCountUnreadMessages;
        public long mLastMessageId;
        public String mGroupUserDisplayName;
        public String mLanguage;

        public ChatInfo(String userName, String displayName, long lastMessageTime, String lastMessage, byte lastMessageStatus,
                        int countUnreadMessages, long lastMessageId, String groupUserDisplayName, String language) {
            mUserName = userName;
            mDisplayName = displayName;
            mLastMessageTime = lastMessageTime;
            mLastMessage = lastMessage;
            mLastMessageStatus = lastMessageStatus;
            mCountUnreadMessages = countUnreadMessages;
            mLastMessageId = lastMessageId;
            mGroupUserDisplayName = groupUserDisplayName;
            mLanguage = language;
        }

        /**
         * True when the display name or the last message contains searchText. Only the fields are
         * lowercased, so searchText is expected in lower case, as CommonUserData.contains expects.
         */
        public boolean contains(String searchText) {
            return (mDisplayName != null && mDisplayName.toLowerCase().contains(searchText))
                    || (mLastMessage != null && mLastMessage.toLowerCase().contains(searchText));
        }
    }

    /**
     * Must run before getInstance, which otherwise returns null.
     */
    public static void initialize() {
        if (ourInstance == null) {
            ourInstance = new JeeOPlusChatListStore();
        }
    }

    public static JeeOPlusChatListStore getInstance() {
        return ourInstance;
    }

    private JeeOPlusChatListStore() {
    }

    /**
     * Stores a message as the chat's last message. An unread message raises the unread count by
     * one; any other message, such as one the user sent, clears it. A null display name keeps the
     * stored one.
     */
    public void storeChatInfo(String userName, String displayName, JeeOPlusMessageStore.MessageDataBase messageData, boolean isUnread) {
        storeChatInfoData(userName, displayName, messageData, getLastMessageText(messageData), isUnread, null);
    }

    /**
     * Same as above with the last message text given, and the language it is written in (stories).
     */
    public void storeChatInfo(String userName, String displayName, JeeOPlusMessageStore.ChatMessageData messageData,
                              String message, boolean isUnread, String language) {
        storeChatInfoData(userName, displayName, messageData, message, isUnread, language);
    }

    private void storeChatInfoData(String userName, String displayName, JeeOPlusMessageStore.MessageDataBase messageData,
                               String message, boolean isUnread, String language) {
        if (userName == null || messageData == null) {
            return;
        }

        String groupUserDisplayName = (messageData.mGroupNickName != null)
                ? JeeOPlusHelper.getGroupUserDisplayName(messageData.mGroupNickName) : null;
        long lastMessageTime = (messageData.mDate != null) ? messageData.mDate.getTime() : System.currentTimeMillis();

        try {
            mLock.lock();
            loadChatInfoCache();

            ChatInfo chatInfo = mChatInfoCache.get(userName.toLowerCase());
            if (chatInfo == null) {
                chatInfo = new ChatInfo(userName, displayName, lastMessageTime, message, messageData.mMessageStatus,
                        isUnread ? 1 : 0, messageData.mId, groupUserDisplayName, language);
                mChatInfoCache.put(userName.toLowerCase(), chatInfo);
            } else {
                if (displayName != null) {
                    chatInfo.mDisplayName = displayName;
                }
                chatInfo.mLastMessageTime = lastMessageTime;
                chatInfo.mLastMessage = message;
                chatInfo.mLastMessageStatus = messageData.mMessageStatus;
                chatInfo.mCountUnreadMessages = isUnread ? chatInfo.mCountUnreadMessages + 1 : 0;
                chatInfo.mLastMessageId = messageData.mId;
                chatInfo.mGroupUserDisplayName = groupUserDisplayName;
                chatInfo.mLanguage = language;
            }

            storeChatInfoRecord(chatInfo);
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Raises the status of the chat's last message when it is the message with this id. A status
     * only moves forward, as in JeeOPlusMessageStore.processMessageEventNotification.
     */
    public void storeChatInfoMessageStatus(String userName, long messageId, byte messageStatus) {
        try {
            mLock.lock();
            loadChatInfoCache();

            ChatInfo chatInfo = mChatInfoCache.get(userName.toLowerCase());
            if (chatInfo == null || chatInfo.mLastMessageId != messageId || chatInfo.mLastMessageStatus >= messageStatus) {
                return;
            }

            chatInfo.mLastMessageStatus = messageStatus;

            ContentValues values = new ContentValues();
            values.put(COLUMN_LASTMESSAGESTATUS, messageStatus);
            String where = COLUMN_USERNAME + "=? and " + COLUMN_LASTMESSAGEID + "=?";
            String[] whereArgs = {chatInfo.mUserName, Long.toString(messageId)};
            getChatListDB().update(CHATLIST_TABLE_NAME, values, where, whereArgs);
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Changes the display name of an existing entry. A user with no entry gets none.
     */
    public void updateChatInfo(String userName, String displayName) {
        try {
            mLock.lock();
            loadChatInfoCache();

            ChatInfo chatInfo = mChatInfoCache.get(userName.toLowerCase());
            if (chatInfo == null) {
                return;
            }

            chatInfo.mDisplayName = displayName;

            ContentValues values = new ContentValues();
            values.put(COLUMN_DISPLAYNAME, displayName);
            String where = COLUMN_USERNAME + "=?";
            String[] whereArgs = {chatInfo.mUserName};
            getChatListDB().update(CHATLIST_TABLE_NAME, values, where, whereArgs);
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Returns the cached entry itself, or null when the user has no chat.
     */
    public ChatInfo getChatInfo(String userName) {
        if (userName == null) {
            return null;
        }

        try {
            mLock.lock();
            loadChatInfoCache();
            return mChatInfoCache.get(userName.toLowerCase());
        } finally {
            mLock.unlock();
        }
    }

    /**
     * All stored entries, in no particular order.
     */
    public ArrayList<ChatInfo> getChatInfos() {
        try {
            mLock.lock();
            loadChatInfoCache();
            return new ArrayList<ChatInfo>(mChatInfoCache.values());
        } finally {
            mLock.unlock();
        }
    }

    /**
     * The list the chats screen starts with: the trends entry first, then every chat, most recent
     * last message first. The list is new on each call; its entries are the cached ones.
     */
    public ArrayList<ChatInfo> getStartupChatInfoCache() {
        ArrayList<ChatInfo> chatInfos = getRecentContactChatList();
        chatInfos.add(0, getJeeOPlusTrendsChatInfo());
        return chatInfos;
    }

    /**
     * Every chat, most recent last message first.
     */
    public ArrayList<ChatInfo> getRecentContactChatList() {
        ArrayList<ChatInfo> chatInfos = getChatInfos();
        Collections.sort(chatInfos, new Comparator<ChatInfo>() {
            @Override
            public int compare(ChatInfo lhs, ChatInfo rhs) {
                return (lhs.mLastMessageTime < rhs.mLastMessageTime) ? 1 : (lhs.mLastMessageTime == rhs.mLastMessageTime) ? 0 : -1;
            }
        });
        return chatInfos;
    }

    /**
     * Removes the chat from the list and deletes its messages and media folders.
     */
    public void deleteChatInfo(ChatInfo chatInfo) {
        try {
            mLock.lock();
            loadChatInfoCache();

            mChatInfoCache.remove(chatInfo.mUserName.toLowerCase());
            String where = COLUMN_USERNAME + "=?";
            String[] whereArgs = {chatInfo.mUserName};
            getChatListDB().delete(CHATLIST_TABLE_NAME, where, whereArgs);

            JeeOPlusDataStore.getInstance().removeChatUserDirectory(chatInfo.mUserName);
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Clears the cached unread count; the stored one is left to resetUnreadChatInfoMessagesInDB.
     */
    public void resetUnreadChatInfoMessages(String userName) {
        ChatInfo chatInfo = getChatInfo(userName);
        if (chatInfo != null) {
            chatInfo.mCountUnreadMessages = 0;
        }
    }

    /**
     * Clears the stored unread count only. A story keeps its unread count in its own database and
     * sets the cached count from there.
     */
    public void resetUnreadChatInfoMessagesInDB(String userName) {
        try {
            mLock.lock();

            ContentValues values = new ContentValues();
            values.put(COLUMN_UNREADCOUNT, 0);
            String where = COLUMN_USERNAME + "=?";
            String[] whereArgs = {userName};
            getChatListDB().update(CHATLIST_TABLE_NAME, values, where, whereArgs);
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Loads the chat list kept from earlier sessions of the logged-in user into the cache, in
     * place of any list held before.
     */
    public void processPreviousChatInfo() {
        try {
            mLock.lock();
            mChatInfoCache = null;
            loadChatInfoCache();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Fetches from the server the user data of every contact in the chat list that has none
     * cached. Groups and stories are left out: their data comes from the room subject and the
     * story node. Runs on the caller's thread and waits for each reply.
     */
    public void populateUserDataForChatUsers() {
        JeeOPlusUserData jeeOPlusUserData = JeeOPlusUserData.getInstance();
        for (ChatInfo chatInfo : getChatInfos()) {
            if (JeeOPlusConnection.isGroupJID(chatInfo.mUserName) || PubSubStoryHelper.isPubSubStoryUser(chatInfo.mUserName)) {
                continue;
            }

            if (jeeOPlusUserData.getCachedUserData(chatInfo.mUserName) == null) {
                jeeOPlusUserData.getUserData(chatInfo.mUserName);
            }
        }
    }

    /**
     * Drops the cache, so the next access reads the database of the user then logged in.
     */
    public void resetChatInfoCache() {
        try {
            mLock.lock();
            mChatInfoCache = null;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Closes the database. The next access opens the chat database of the user then logged in.
     */
    public void closeDB() {
        try {
            mLock.lock();
            if (mChatListDB != null) {
                mChatListDB.close();
                mChatListDB = null;
            }
            mChatListDBHelper = null;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * The trends entry is not stored: its unread count and last message come from the trends
     * database.
     */
    private ChatInfo getJeeOPlusTrendsChatInfo() {
        JeeOPlusTeamDB jeeOPlusTeamDB = new JeeOPlusTeamDB();
        ArrayList<JeeOPlusTeamDB.TrendsData> trendsDataList = jeeOPlusTeamDB.getData();
        long lastMessageTime = 0;
        String lastMessage = null;
        if (!trendsDataList.isEmpty()) {
            JeeOPlusTeamDB.TrendsData trendsData = trendsDataList.get(trendsDataList.size() - 1);
            lastMessageTime = trendsData.mTime;
            lastMessage = trendsData.mMessageText;
        }

        return new ChatInfo(PubSubJeeOPlusTeam.PUBSUB_JEEOPLUSTEAM_USERNAME,
                JeeOPlusApplication.getInstance().getString(R.string.pubsub_jeeoplustrends), lastMessageTime,
                lastMessage, (byte) -1, jeeOPlusTeamDB.getUnreadMessagesCount(), 0L, null, null);
    }

    /**
     * The text the chat list shows for a message, as the notifications word it.
     */
    private static String getLastMessageText(JeeOPlusMessageStore.MessageDataBase messageData) {
        JeeOPlusApplication application = JeeOPlusApplication.getInstance();

        if (messageData instanceof JeeOPlusMessageStore.JeeOPlusInfoMessageData) {
            return ((JeeOPlusMessageStore.JeeOPlusInfoMessageData) messageData).mMessage;
        } else if (messageData instanceof JeeOPlusMessageStore.ChatWelcomeMessageData) {
            String message = ((JeeOPlusMessageStore.ChatWelcomeMessageData) messageData).mMessage;
            return application.getString(JeeOPlusConstants.WELCOME_MESSAGE_GROUP_KEY.equals(message) ? R.string.group_welcome_message : R.string.chat_welcome_message);
        } else if (messageData instanceof JeeOPlusMessageStore.ChatMessageData) {
            return ((JeeOPlusMessageStore.ChatMessageData) messageData).mMessage;
        } else if (messageData instanceof JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData) {
            JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData productData =
                    (JeeOPlusMessageStore.JeeOPlusServiceShoppingProductMessageData) messageData;
            String message = application.getString(R.string.notification_service_shopping_product);
            return (productData.mData != null) ? message + " " + productData.mData.getLabel() : message;
        } else if (messageData instanceof JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData) {
            JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData bookData =
                    (JeeOPlusMessageStore.JeeOPlusServiceShoppingBookMessageData) messageData;
            String message = application.getString(R.string.notification_service_shopping_book);
            return (bookData.mData != null) ? message + " " + bookData.mData.getLabel() : message;
        } else if (messageData instanceof JeeOPlusMessageStore.JeeOPlusStoryMessageData) {
            return PubSubStoryHelper.getMessageInfo(((JeeOPlusMessageStore.JeeOPlusStoryMessageData) messageData).mMessageProto);
        } else if (messageData instanceof JeeOPlusMessageStore.JeeOPlusStoryLineMessageData) {
            return PubSubStoryLineHelper.getMessageInfo(((JeeOPlusMessageStore.JeeOPlusStoryLineMessageData) messageData).mMessageProto);
        } else if (messageData instanceof JeeOPlusMessageStore.ChatBitmapData) {
            return ((JeeOPlusMessageStore.ChatBitmapData) messageData).mMessageText;
        } else if (messageData instanceof JeeOPlusMessageStore.ChatStickerBitmapData) {
            return JeeOPlusHelper.getMediaDescription(application, JeeOPlusMessageStore.MESSAGE_TYPE_STICKER_BITMAP);
        } else if (messageData instanceof JeeOPlusMessageStore.ChatStickerGifData) {
            return JeeOPlusHelper.getMediaDescription(application, JeeOPlusMessageStore.MESSAGE_TYPE_STICKER_GIF);
        } else if (messageData instanceof JeeOPlusMessageStore.ChatFileData) {
            JeeOPlusMessageStore.ChatFileData fileData = (JeeOPlusMessageStore.ChatFileData) messageData;
            String message = JeeOPlusHelper.getMediaDescription(application, fileData.mMediaType) + " " + fileData.mDisplayName;
            return (fileData.mFileType != null && !fileData.mFileType.isEmpty()) ? message + " (" + fileData.mFileType + ")" : message;
        } else if (messageData instanceof JeeOPlusMessageStore.JeeOPlusMixedContentData) {
            return ((JeeOPlusMessageStore.JeeOPlusMixedContentData) messageData).mMessage;
        } else if (messageData instanceof JeeOPlusMessageStore.ChatMediaData) {
            return JeeOPlusHelper.getMediaDescription(application, ((JeeOPlusMessageStore.ChatMediaData) messageData).mMediaType);
        }

        return null;
    }

    /**
     * Fills the cache from the database if it is not loaded. The caller holds mLock.
     */
    private void loadChatInfoCache() {
        if (mChatInfoCache != null) {
            return;
        }

        mChatInfoCache = new HashMap<String, ChatInfo>();
        Cursor cursor = null;
        try {
            cursor = getChatListDB().query(false, CHATLIST_TABLE_NAME, COLUMNS_LIST, null, null, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                ChatInfo chatInfo = new ChatInfo(cursor.getString(0),
                        cursor.isNull(1) ? null : cursor.getString(1),
                        cursor.getLong(2),
                        cursor.isNull(3) ? null : cursor.getString(3),
                        (byte) cursor.getShort(4),
                        cursor.getInt(5),
                        cursor.getLong(6),
                        cursor.isNull(7) ? null : cursor.getString(7),
                        cursor.isNull(8) ? null : cursor.getString(8));
                mChatInfoCache.put(chatInfo.mUserName.toLowerCase(), chatInfo);
            }
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Upsert by user name: update first, insert when no row matched. The caller holds mLock.
     */
    private void storeChatInfoRecord(ChatInfo chatInfo) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_USERNAME, chatInfo.mUserName);
        values.put(COLUMN_DISPLAYNAME, chatInfo.mDisplayName);
        values.put(COLUMN_LASTMESSAGETIME, chatInfo.mLastMessageTime);
        values.put(COLUMN_LASTMESSAGE, chatInfo.mLastMessage);
        values.put(COLUMN_LASTMESSAGESTATUS, chatInfo.mLastMessageStatus);
        values.put(COLUMN_UNREADCOUNT, chatInfo.mCountUnreadMessages);
        values.put(COLUMN_LASTMESSAGEID, chatInfo.mLastMessageId);
        values.put(COLUMN_GROUPUSERDISPLAYNAME, chatInfo.mGroupUserDisplayName);
        values.put(COLUMN_LANGUAGE, chatInfo.mLanguage);

        String where = COLUMN_USERNAME + "=?";
        String[] whereArgs = {chatInfo.mUserName};
        if (getChatListDB().update(CHATLIST_TABLE_NAME, values, where, whereArgs) == 0) {
            if (getChatListDB().insert(CHATLIST_TABLE_NAME, null, values) == -1) {
                CoreApplication.trackException(new Exception("Insert to chat list table failed"));
            }
        }
    }

    /**
     * Opens lazily on the chat database of the logged-in user.
     */
    private SQLiteDatabase getChatListDB() {
        if (mChatListDBHelper == null) {
            mChatListDBHelper = new ChatListDBHelper(JeeOPlusDataStore.getInstance().getChatDatabasePath());
        }
        if (mChatListDB == null) {
            mChatListDB = mChatListDBHelper.getWritableDatabase();
        }
        return mChatListDB;
    }

    private class ChatListDBHelper extends SQLiteOpenHelper {
        public ChatListDBHelper(String databaseFullPath) {
            super(JeeOPlusApplication.getInstance(), databaseFullPath, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "CREATE TABLE " + CHATLIST_TABLE_NAME + "(" +
                    COLUMN_USERNAME + " VARCHAR(250) PRIMARY KEY NOT NULL, " +
                    COLUMN_DISPLAYNAME + " VARCHAR(250), " +
                    COLUMN_LASTMESSAGETIME + " BIGINT NOT NULL, " +
                    COLUMN_LASTMESSAGE + " VARCHAR(8192), " +
                    COLUMN_LASTMESSAGESTATUS + " TINYINT NOT NULL, " +
                    COLUMN_UNREADCOUNT + " INT NOT NULL, " +
                    COLUMN_LASTMESSAGEID + " BIGINT NOT NULL, " +
                    COLUMN_GROUPUSERDISPLAYNAME + " VARCHAR(250), " +
                    COLUMN_LANGUAGE + " VARCHAR(8)" +
                    " );";

            try {
                db.execSQL(sql);
            } catch (Exception ex) {
                CoreApplication.trackException(ex);
            }
        }

        /**
         * Version 1 is the only schema so far.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
