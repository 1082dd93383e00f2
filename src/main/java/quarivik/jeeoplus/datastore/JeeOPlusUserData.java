/*
 * Keeps user profiles in an in-memory map keyed by the lowercased part of a JID before '@', backed
 * by an SQLite "users" table, and fetches any missing profile from the server. A fetch sends an IQ
 * GET and then waits on a one-slot queue that another thread fills through processUserData.
 * Replies that match are cached and written to the table together. mLock guards the map and the
 * database work, and populateOfflineCache rebuilds the map from the table and hands favorites to
 * the roster contacts. reset closes the database and drops the singleton, so the next getInstance
 * starts with an empty map.
 */
package quarivik.jeeoplus.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.CommonUserData;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.contacts.RosterContacts;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.iq.IQRosterResult;
import quarivik.jeeoplus.iq.IQUserData;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class JeeOPlusUserData {

    /**
     * onUpgrade acts only when the new version is 2, so raising this number needs a matching
     * branch there; onCreate already builds the full version-2 schema.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String USER_TABLE_NAME = "users";

    private static final String COLUMN_REGION = "region";
    private static final String COLUMN_PHONE_NUMBER = "phoneno";
    private static final String COLUMN_USERNAME = "username";
    private static final String COLUMN_ISFAVORITE = "isfavorite";
    private static final String COLUMN_DISPLAY_NAME = "displayname";
    private static final String COLUMN_STATUS_MESSAGE = "statusmessage";
    private static final String COLUMN_IMAGE_URL = "imageurl";
    private static final String COLUMN_LOCAL_IMAGE_PATH = "imagelocal";
    private static final String COLUMN_VIDEO_URL = "videourl";
    private static final String COLUMN_LOCAL_VIDEO_PATH = "videolocal";
    private static final String COLUMN_GROUP_MEMBER_COUNT = "groupmembercount";
    private static final String COLUMN_GROUP_PROFILE_UPDATE_TIME = "groupprofileupdatetime";
    private static final String COLUMN_GROUP_PROFILE_UPDATE_NICKNAME = "groupprofileupdatenickname";
    private static final String COLUMN_GROUP_PROFILE_UPDATE_ADMIN_NAME = "groupprofileupdatedadminname";

    /**
     * Created lazily by getInstance and cleared by reset; each new instance starts with an empty
     * map and no database handle.
     */
    private static JeeOPlusUserData ourInstance = null;

    /**
     * Guards mUserData and the database handle. It is reentrant, so updateRegisteredUsersData can
     * call getCachedUserData while it already holds it.
     */
    private ReentrantLock mLock = new ReentrantLock();
    /**
     * Holds one reply. offer does not block and drops the new item when the slot is already full,
     * and getUpdatedUserData clears the slot before each request so an old reply is not read as
     * the new one.
     */
    private ArrayBlockingQueue<UserData> mPendingUserDataList = new ArrayBlockingQueue<UserData>(1);
    /**
     * Keyed by StringUtils.parseName(jid).toLowerCase(), so JIDs that differ only in letter case
     * or resource map to the same entry.
     */
    private Map<String, UserData> mUserData = new HashMap<String, UserData>();

    // User DB handles
    private UserDBHelper mUserDBHelper = null;
    /**
     * Opened on first use by getUserDB and set back to null by closeUserDB.
     */
    private SQLiteDatabase mUserDB = null;

    public static JeeOPlusUserData getInstance() {

        if (ourInstance == null) {
            ourInstance = new JeeOPlusUserData();
        }

        return ourInstance;
    }

    /**
     * Closing before dropping the instance releases the SQLite handle. Callers must run
     * populateOfflineCache again to refill the new, empty cache.
     */
    public static void reset() {

        if (ourInstance != null) {
            ourInstance.closeUserDB();
        }

        ourInstance = null;
    }

    /**
     * The boolean result of offer is ignored, so a reply that arrives while the slot is still
     * occupied is silently lost.
     */
    public void processUserData(UserData userData) {

        // User data received in the background thread
        mPendingUserDataList.offer(userData);
    }

    /**
     * Both steps run under mLock, so no other lock holder sees the entry gone from the map while
     * its row still exists.
     */
    public void remove(String jid) {

        try {
            mLock.lock();

            // Extract the user name
            String bareJID = StringUtils.parseName(jid).toLowerCase();
            // The map uses the normalized key, while deleteUserRecord matches the username column
            // against jid exactly as passed.
            mUserData.remove(bareJID);

            // Delete record
            deleteUserRecord(jid);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Caches the data and then upserts its row under one lock hold, so the map and the table
     * change together for other lock holders.
     */
    public void add(UserData userData) {

        try {
            mLock.lock();

            // Cache the user data
            cacheUserData(userData);

            // Store the user data
            storeUserRecord(userData);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Looks in the map only and returns null on a miss; it never contacts the server.
     */
    public UserData getCachedUserData(String bareJid) {

        try {
            mLock.lock();

            String username = StringUtils.parseName(bareJid).toLowerCase();
            return mUserData.get(username);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Returns with mLock still held. The same thread must call UNLOCK once afterwards, and every
     * other user of mLock blocks until it does.
     */
    public UserData getCachedUserDataWithLOCK(String bareJid) {

        mLock.lock();

        String username = StringUtils.parseName(bareJid).toLowerCase();
        return mUserData.get(username);
    }

    /**
     * ReentrantLock throws IllegalMonitorStateException if the calling thread does not hold the
     * lock.
     */
    public void UNLOCK() {

        mLock.unlock();
    }

    /**
     * Uses the default of downloading profile media on a cache miss.
     */
    public UserData getUserData(String jid) {

        return getUserData(jid, true);
    }

    /**
     * The lock covers only the map read and is released before the server fetch, so other threads
     * can use the cache during the network wait of up to 60 seconds.
     */
    public UserData getUserData(String jid, boolean isProfileMediaRequired) {

        String bareJID = StringUtils.parseName(jid).toLowerCase();
        UserData userData = null;

        try {
            mLock.lock();
            userData = mUserData.get(bareJID);
        } finally {
            mLock.unlock();
        }

        // On a miss the result comes from getUpdatedUserData, which may return null on a send
        // failure, a timeout or a failed download.
        if (userData == null) {
            // User is not locally cached. Let's get the user data from server.
            userData = getUpdatedUserData(jid, isProfileMediaRequired);
        }

        return userData;
    }

    /**
     * Uses the same default as getUserData(String): profile media is downloaded.
     */
    public synchronized UserData getUpdatedUserData(String jid) {

        return getUpdatedUserData(jid, true);
    }

    /**
     * synchronized so only one request is in flight at a time, because replies arrive through the
     * shared one-slot queue; a reply about another user is skipped. Returns null when the send throws, when no reply arrives
     * within 60 seconds, when the reply has an empty user name, or when the media download returns
     * -1.
     */
    public synchronized UserData getUpdatedUserData(String jid, boolean isProfileMediaRequired) {

        // Clear pending queue
        mPendingUserDataList.clear();

        // Extract the user name
        String bareJID = StringUtils.parseName(jid).toLowerCase();

        // Get the user data from server
        JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
        // The request asks for one user, named by the normalized key added as an attribute, under
        // a fixed packet ID.
        IQUserData iqPacket = new IQUserData();
        iqPacket.setFrom(conn.getFullJID());
        iqPacket.setType(IQ.Type.GET);
        iqPacket.setPacketID(JeeOPlusConstants.PACKETID_GET_USERDATA);
        iqPacket.addAttribute(bareJID);

        UserData userData = null;
        try
        {
            conn.sendPacket(iqPacket);
        }
        catch(Exception excep)
        {
            // userData is still null here, so a send failure returns null without waiting.
            return userData;
        }

        // Every normal path ends in break. The loop repeats only when the body throws (for example
        // when poll is interrupted) or a reply is about another user (a late reply to an earlier
        // request), and each repeat waits a fresh 60 seconds.
        for (;;) {

            try
            {
                // Wait for user data to come or timeout
                userData = mPendingUserDataList.poll(60, TimeUnit.SECONDS);
                // poll returns null when 60 seconds pass with no reply, and that case ends the
                // loop with a null result in the same way as a reply with no user name.
                if (userData == null || (userData.mUserName == null) || (userData.mUserName.isEmpty()))
                {
                    userData = null;
                    break;
                }
                // Compares normalized names, so a reply naming the same user with different case
                // or resource still matches.
                if (!StringUtils.parseName(userData.mUserName).toLowerCase().equals(bareJID)) {
                    continue;
                }

                // Only users found in the roster are marked favorite and have media downloaded.
                // Other users keep the mIsFavorite value the reply came with.
                if (isProfileMediaRequired) {

                    // Check whether this is a favorite user
                    RosterContacts.RosterInfo rosterInfo = JeeOPlusHelper.getRosterInfo(userData.mUserName);
                    if (rosterInfo != null) {
                        // Mark the user as a favorite user
                        userData.mIsFavorite = true;

                        // Download profile photo
                        long result = JeeOPlusMediaHelper.downloadProfileMedia(userData);
                        // A failed download discards the whole reply, so nothing is cached or
                        // stored for this user.
                        if (result == -1) {
                            userData = null;
                            break;
                        }
                    }
                }

                // mLock is taken only after the wait, so the cache stays readable while this
                // method blocks in poll.
                try {
                    mLock.lock();

                    // Cache the user data
                    cacheUserData(userData);

                    // Store the user data
                    storeUserRecord(userData);
                } finally {
                    mLock.unlock();
                }

                break;
            }
            catch(Exception excep)
            {
                // Re-enters the loop and starts a new 60-second poll. An exception that repeats
                // therefore keeps this method waiting and holds the object monitor for that time.
                continue;
            }
        }

        return userData;
    }

    /**
     * HashMap.values() is a view backed by the map, not a copy, and it is returned without taking
     * mLock.
     */
    public Collection<UserData> getUserDataList() {

        return mUserData.values();
    }

    /**
     * Clears the map, then rebuilds every cached entry from the table. Display phone number,
     * scaled profile image and video thumbnail are not stored, so they are recomputed for each
     * row. The early returns still pass through finally, so the cursor is closed and the lock
     * released.
     */
    public void populateOfflineCache() {

        Cursor cursor = null;

        try {
            mLock.lock();

            if (initializeUserStore() == false) {
                return;
            }

            // Initialize cache
            mUserData.clear();

            // Retrieve user data from DB
            String columns[] = {
                    COLUMN_REGION,
                    COLUMN_PHONE_NUMBER,
                    COLUMN_USERNAME,
                    COLUMN_ISFAVORITE,
                    COLUMN_DISPLAY_NAME,
                    COLUMN_STATUS_MESSAGE,
                    COLUMN_IMAGE_URL,
                    COLUMN_LOCAL_IMAGE_PATH,
                    COLUMN_VIDEO_URL,
                    COLUMN_LOCAL_VIDEO_PATH,
                    COLUMN_GROUP_MEMBER_COUNT,
                    COLUMN_GROUP_PROFILE_UPDATE_TIME,
                    COLUMN_GROUP_PROFILE_UPDATE_NICKNAME,
                    COLUMN_GROUP_PROFILE_UPDATE_ADMIN_NAME
            };

            // Column indexes 0 to 13 used below follow the order of the columns array, so a new
            // column must be added in both places.
            cursor = getUserDB().query(false, USER_TABLE_NAME, columns, null, null, null, null, null, null);
            // An empty table returns here with the map already cleared and the roster left
            // untouched.
            if (cursor == null || cursor.getCount() <= 0)
            {
                return;
            }

            UserData userData = null;
            ArrayList<CommonUserData> rosterList = new ArrayList<CommonUserData>();

            while(cursor.moveToNext()) {

                // Create user data
                userData = new UserData();

                // region and phone number are NOT NULL columns, so both are non-null here. The
                // display number is built only when both are non-empty, and is "" otherwise.
                userData.mRegion = cursor.getString(0);
                userData.mPhoneNumber = cursor.getString(1);
                userData.mDisplayPhoneNumber = (!userData.mRegion.isEmpty() && !userData.mPhoneNumber.isEmpty()) ?
                        JeeOPlusHelper.createPhoneNumber(userData.mRegion, userData.mPhoneNumber) : "";
                userData.mUserName = cursor.getString(2);
                // createUserContentValues stores the flag as the byte 1 or 0.
                userData.mIsFavorite = (cursor.getShort(3) == 1);
                userData.mDisplayName = (cursor.isNull(4)) ? null : cursor.getString(4);
                userData.mStatusMessage = (cursor.isNull(5)) ? null : cursor.getString(5);
                userData.mDisplayImageUrl = (cursor.isNull(6)) ? null : cursor.getString(6);
                userData.mDisplayImageLocalPath = (cursor.isNull(7)) ? null : cursor.getString(7);
                userData.mDisplayVideoUrl = (cursor.isNull(8)) ? null : cursor.getString(8);
                userData.mDisplayVideoLocalPath = (cursor.isNull(9)) ? null : cursor.getString(9);
                // Rows carried over from version 1 get NULL in the four group columns added by
                // ALTER TABLE; they load as 0 for numbers and null for strings.
                userData.mGroupMemberCount = (cursor.isNull(10)) ? 0 : cursor.getInt(10);
                userData.mGroupProfileUpdateTimeStamp = (cursor.isNull(11)) ? 0 : cursor.getLong(11);
                userData.mGroupProfileUpdateNickName = (cursor.isNull(12)) ? null : cursor.getString(12);
                userData.mGroupAdminName = (cursor.isNull(13)) ? null : cursor.getString(13);

                if ((userData.mDisplayImageLocalPath != null) && !userData.mDisplayImageLocalPath.isEmpty()) {
                    Resources resources = JeeOPlusApplication.getInstance().getResources();
                    // Width and height both come from crop_image_size, so the bitmap is scaled
                    // into a square of that size.
                    int profileImageWidth = resources.getDimensionPixelSize(R.dimen.crop_image_size);
                    int profileImageHeight = resources.getDimensionPixelSize(R.dimen.crop_image_size);
                    userData.mDisplayImage =
                            CoreHelper.createScaledBitmap(userData.mDisplayImageLocalPath, profileImageWidth, profileImageHeight);
                }

                if ((userData.mDisplayVideoLocalPath != null) && !userData.mDisplayVideoLocalPath.isEmpty()) {
                    userData.mDisplayVideoImage =
                            JeeOPlusHelper.createVideoThumbnail(userData.mDisplayVideoLocalPath, 1);
                }

                // Cache the user data
                cacheUserData(userData);

                // Only favorites go to the roster list, and they go in as CommonUserData, which
                // UserData extends.
                if (userData.mIsFavorite) {
                    // Add the favorite user data to roster list
                    rosterList.add(userData);
                }
            }

            // Populate roster list
            if (!rosterList.isEmpty()) {
                // Called only when at least one favorite was loaded, so an empty roster list never
                // replaces the roster cache.
                IQRosterResult.getInstance().getRosterContacts().populateOfflineCache(rosterList);
            }

        } catch (Exception excep) {
            // An exception mid-loop stops reading. Rows already read stay cached, and the roster
            // is not populated.
            CoreApplication.trackException(excep);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            mLock.unlock();
        }
    }

    /**
     * Does nothing when the user is not cached. The flag is changed on the shared cached object
     * before mLock is taken, then the row is upserted.
     */
    public void updateFavoriteState(String jid, boolean isFavorite) {

        // Get the cached user data
        UserData userData = getCachedUserData(jid);
        if (userData != null) {

            // Update the user data
            userData.mIsFavorite = isFavorite;

            try {
                mLock.lock();

                // Store the user data
                storeUserRecord(userData);
            } finally {
                mLock.unlock();
            }
        }
    }

    /**
     * Always builds a new UserData copy, which replaces any cached object for that name, with the
     * favorite flag forced to true.
     */
    public void updateFavoriteUserData(CommonUserData commonUserData) {

        try {
            mLock.lock();

            // Create the user data
            UserData userData = new UserData(commonUserData);

            // Mark the user as a favorite user
            userData.mIsFavorite = true;

            // Cache the user data
            cacheUserData(userData);

            // Store the user data
            storeUserRecord(userData);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Users already in the map are skipped and not refreshed. For a new user the row is inserted
     * only when none exists, so a stored row, including its favorite flag, is not overwritten.
     */
    public void updateRegisteredUsersData(ArrayList<CommonUserData> userDataList) {

        try {
            mLock.lock();

            for (CommonUserData commonUserData : userDataList) {

                // Has this contact been synced already
                UserData userData = getCachedUserData(commonUserData.mUserName);
                if (userData == null) {
                    // Create the user data
                    userData = new UserData(commonUserData);

                    // Cache the user data
                    cacheUserData(userData);

                    // Has this user record been created already
                    boolean isRecordExists = isRecordExists(commonUserData.mUserName);
                    // isRecordExists also returns false on a query error or on duplicate rows;
                    // storeUserRecord then updates any matching rows before it tries an insert.
                    if (isRecordExists == false) {
                        // Store the user data
                        storeUserRecord(userData);
                    }
                }
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Reads one row by exact username match, without normalizing the name, and leaves the map
     * untouched.
     */
    public UserData getUserDBRecord(String userName) {

        Cursor cursor = null;

        try {
            mLock.lock();

            if (initializeUserStore() == false) {
                return null;
            }

            // Retrieve the user record from DB
            String columns[] = {
                    COLUMN_REGION,
                    COLUMN_PHONE_NUMBER,
                    COLUMN_USERNAME,
                    COLUMN_ISFAVORITE,
                    COLUMN_DISPLAY_NAME,
                    COLUMN_STATUS_MESSAGE,
                    COLUMN_IMAGE_URL,
                    COLUMN_LOCAL_IMAGE_PATH,
                    COLUMN_VIDEO_URL,
                    COLUMN_LOCAL_VIDEO_PATH,
                    COLUMN_GROUP_MEMBER_COUNT,
                    COLUMN_GROUP_PROFILE_UPDATE_TIME,
                    COLUMN_GROUP_PROFILE_UPDATE_NICKNAME,
                    COLUMN_GROUP_PROFILE_UPDATE_ADMIN_NAME
            };

            String selection = COLUMN_USERNAME + "=?";
            String selectionArgs[] = {userName};

            cursor = getUserDB().query(false, USER_TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
            // Both no match and more than one matching row return null.
            if (cursor == null || cursor.getCount() != 1) {
                return null;
            }

            UserData userData = null;
            // With exactly one row the loop body runs once.
            while (cursor.moveToNext()) {

                // Create user data
                userData = new UserData();

                userData.mRegion = cursor.getString(0);
                userData.mPhoneNumber = cursor.getString(1);
                userData.mDisplayPhoneNumber = (!userData.mRegion.isEmpty() && !userData.mPhoneNumber.isEmpty()) ?
                        JeeOPlusHelper.createPhoneNumber(userData.mRegion, userData.mPhoneNumber) : "";
                userData.mUserName = cursor.getString(2);
                userData.mIsFavorite = (cursor.getShort(3) == 1);
                userData.mDisplayName = (cursor.isNull(4)) ? null : cursor.getString(4);
                userData.mStatusMessage = (cursor.isNull(5)) ? null : cursor.getString(5);
                userData.mDisplayImageUrl = (cursor.isNull(6)) ? null : cursor.getString(6);
                userData.mDisplayImageLocalPath = (cursor.isNull(7)) ? null : cursor.getString(7);
                userData.mDisplayVideoUrl = (cursor.isNull(8)) ? null : cursor.getString(8);
                userData.mDisplayVideoLocalPath = (cursor.isNull(9)) ? null : cursor.getString(9);
                userData.mGroupMemberCount = (cursor.isNull(10)) ? 0 : cursor.getInt(10);
                userData.mGroupProfileUpdateTimeStamp = (cursor.isNull(11)) ? 0 : cursor.getLong(11);
                userData.mGroupProfileUpdateNickName = (cursor.isNull(12)) ? null : cursor.getString(12);
                userData.mGroupAdminName = (cursor.isNull(13)) ? null : cursor.getString(13);

                // Unlike populateOfflineCache, the image and the thumbnail are rebuilt only for
                // favorite users.
                if (userData.mIsFavorite && (userData.mDisplayImageLocalPath != null) && !userData.mDisplayImageLocalPath.isEmpty()) {
                    Resources resources = JeeOPlusApplication.getInstance().getResources();
                    int profileImageWidth = resources.getDimensionPixelSize(R.dimen.crop_image_size);
                    int profileImageHeight = resources.getDimensionPixelSize(R.dimen.crop_image_size);
                    userData.mDisplayImage =
                            CoreHelper.createScaledBitmap(userData.mDisplayImageLocalPath, profileImageWidth, profileImageHeight);
                }

                if (userData.mIsFavorite && (userData.mDisplayVideoLocalPath != null) && !userData.mDisplayVideoLocalPath.isEmpty()) {
                    userData.mDisplayVideoImage =
                            JeeOPlusHelper.createVideoThumbnail(userData.mDisplayVideoLocalPath, 1);
                }
            }

            return userData;
        } catch (Exception excep) {
            CoreApplication.trackException(excep);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            mLock.unlock();
        }
    }

    /**
     * Callers hold mLock. put replaces any entry already stored under the same normalized key.
     */
    private void cacheUserData(UserData userData) {

        // Extract the user name
        String bareJID = StringUtils.parseName(userData.mUserName).toLowerCase();
        mUserData.put(bareJID, userData);
    }

    /**
     * An SQLiteOpenHelper opened at the full path given by the data store; it creates and upgrades
     * the users table.
     */
    private class UserDBHelper extends SQLiteOpenHelper {

        public UserDBHelper(String databaseFullPath, Context applicationContext) {

            super(applicationContext, databaseFullPath, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // Fresh databases get the version-2 columns directly, so upgradeToVersion2 runs only
            // on databases created at version 1. username has no UNIQUE constraint, so one row per
            // name depends on the update-then-insert in storeUserRecord. A null in any NOT NULL
            // column makes the insert fail.
            String queryStr = "CREATE TABLE " + USER_TABLE_NAME + "("+
                    COLUMN_REGION + " VARCHAR(6) NOT NULL, " +
                    COLUMN_PHONE_NUMBER + " VARCHAR(20) NOT NULL, " +
                    COLUMN_USERNAME + " VARCHAR(250) NOT NULL, " +
                    COLUMN_ISFAVORITE + " TINYINT NOT NULL, " +
                    COLUMN_DISPLAY_NAME + " VARCHAR(250), " +
                    COLUMN_STATUS_MESSAGE + " VARCHAR(250), " +
                    COLUMN_IMAGE_URL + " VARCHAR(1024), " +
                    COLUMN_LOCAL_IMAGE_PATH + " VARCHAR(512), " +
                    COLUMN_VIDEO_URL + " VARCHAR(1024), " +
                    COLUMN_LOCAL_VIDEO_PATH + " VARCHAR(512), " +
                    COLUMN_GROUP_MEMBER_COUNT + " INT, " +
                    COLUMN_GROUP_PROFILE_UPDATE_TIME + " BIGINT, " +
                    COLUMN_GROUP_PROFILE_UPDATE_NICKNAME + " VARCHAR(128), " +
                    COLUMN_GROUP_PROFILE_UPDATE_ADMIN_NAME + " VARCHAR(128) " +
                    ");";

            try {
                db.execSQL(queryStr);
            } catch (Exception excep) {
                // A failure here is tracked and swallowed, so opening the database still
                // completes.
                CoreApplication.trackException(excep);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Handles only the change from 1 to 2. Any other newVersion leaves the schema
            // unchanged.
            if (newVersion == 2) {
                upgradeToVersion2(db);
            }
        }

        /**
         * Replacing the default downgrade, which throws, lets a newer database open unchanged
         * under this older version.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
    }

    /**
     * Needs mUserDBHelper set by initializeUserStore first, and each caller in this class calls
     * that before this method.
     */
    private SQLiteDatabase getUserDB() {

        if (mUserDB == null) {
            mUserDB = mUserDBHelper.getWritableDatabase();
        }

        return mUserDB;
    }

    /**
     * Returns true in every case. On first use it creates the helper from the data store's
     * database path; the database itself opens later, in getUserDB.
     */
    private boolean initializeUserStore() {

        if (mUserDBHelper == null) {
            String databasePath = JeeOPlusDataStore.getInstance().getUserDatabasePath();
            mUserDBHelper = new UserDBHelper(databasePath, JeeOPlusApplication.getInstance());
        }

        return true;
    }

    /**
     * Dropping the helper as well means the next use builds a new helper from the current database
     * path.
     */
    private void closeUserDB() {

        if (mUserDB != null) {
            mUserDB.close();
            mUserDB = null;
        }

        mUserDBHelper = null;
    }

    /**
     * Bitmaps, the display phone number and download state are not stored. Load paths rebuild the
     * first two from the stored fields.
     */
    private ContentValues createUserContentValues(UserData userData) {
        ContentValues initialValues = new ContentValues();

        initialValues.put(COLUMN_REGION, userData.mRegion);
        initialValues.put(COLUMN_PHONE_NUMBER, userData.mPhoneNumber);
        initialValues.put(COLUMN_USERNAME, userData.mUserName);
        initialValues.put(COLUMN_ISFAVORITE, ((byte) ((userData.mIsFavorite) ? 1 : 0)));
        initialValues.put(COLUMN_DISPLAY_NAME, userData.mDisplayName);
        initialValues.put(COLUMN_STATUS_MESSAGE, userData.mStatusMessage);
        initialValues.put(COLUMN_IMAGE_URL, userData.mDisplayImageUrl);
        initialValues.put(COLUMN_LOCAL_IMAGE_PATH, userData.mDisplayImageLocalPath);
        initialValues.put(COLUMN_VIDEO_URL, userData.mDisplayVideoUrl);
        initialValues.put(COLUMN_LOCAL_VIDEO_PATH, userData.mDisplayVideoLocalPath);
        initialValues.put(COLUMN_GROUP_MEMBER_COUNT, userData.mGroupMemberCount);
        initialValues.put(COLUMN_GROUP_PROFILE_UPDATE_TIME, userData.mGroupProfileUpdateTimeStamp);
        initialValues.put(COLUMN_GROUP_PROFILE_UPDATE_NICKNAME, userData.mGroupProfileUpdateNickName);
        initialValues.put(COLUMN_GROUP_PROFILE_UPDATE_ADMIN_NAME, userData.mGroupAdminName);

        return initialValues;
    }

    private void storeUserRecord(UserData userData) {

        try {
            if (initializeUserStore() == false)
            {
                return;
            }

            // Create the DB record values
            ContentValues initialValues = createUserContentValues(userData);

            // Try an update first
            String where = COLUMN_USERNAME + "=?";
            String[] whereArgs = {userData.mUserName};

            // update returns the number of rows changed. The first store of a user changes 0 rows
            // and falls through to insert; later stores change the existing row and skip the
            // insert.
            long result = getUserDB().update(USER_TABLE_NAME, initialValues, where, whereArgs);
            if (result == 0) {
                // SQLiteDatabase.insert returns -1 on failure rather than throwing, so that case
                // is reported here.
                result = getUserDB().insert(USER_TABLE_NAME, null, initialValues);
                if (result == -1) {
                    // Insert failed
                    CoreApplication.trackException(new Exception("Insert to user table failed"));
                }
            }
        } catch (Exception excep) {
            CoreApplication.trackException(excep);
        }
    }

    private boolean isRecordExists(String userName) {

        Cursor cursor = null;

        try {
            if (initializeUserStore() == false)
            {
                return false;
            }

            // count(1) always yields one row, so this returns true only for exactly one match: 0
            // or 2 rows give false.
            String queryStr  = "select count(1) from " + USER_TABLE_NAME + " where " + COLUMN_USERNAME + "=?;";
            cursor = getUserDB().rawQuery(queryStr, new String[]{userName});
            if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                return false;
            }

            int numMessages = cursor.getInt(0);

            return (numMessages == 1);
        } catch (Exception excep) {
            CoreApplication.trackException(excep);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void deleteUserRecord(String userName) {

        try {
            if (initializeUserStore() == false)
            {
                return;
            }

            // The user name is passed as a bind argument and compared exactly, with no case
            // change.
            String queryStr  = "delete from " + USER_TABLE_NAME + " where " + COLUMN_USERNAME + "=?;";
            getUserDB().execSQL(queryStr, new Object[]{userName});
        } catch (Exception excep) {
            CoreApplication.trackException(excep);
        }
    }

    /**
     * Adds the four group columns in order. The exception is tracked and then rethrown, so
     * SQLiteOpenHelper rolls back its upgrade transaction, the stored version stays 1 and the next
     * open tries again.
     */
    private void upgradeToVersion2(SQLiteDatabase db) {

        try {
            String queryStr  = "ALTER TABLE " + USER_TABLE_NAME + " ADD " + COLUMN_GROUP_MEMBER_COUNT + " INT;";
            db.execSQL(queryStr);

            queryStr  = "ALTER TABLE " + USER_TABLE_NAME + " ADD " + COLUMN_GROUP_PROFILE_UPDATE_TIME + " BIGINT;";
            db.execSQL(queryStr);

            queryStr  = "ALTER TABLE " + USER_TABLE_NAME + " ADD " + COLUMN_GROUP_PROFILE_UPDATE_NICKNAME + " VARCHAR(128);";
            db.execSQL(queryStr);

            queryStr  = "ALTER TABLE " + USER_TABLE_NAME + " ADD " + COLUMN_GROUP_PROFILE_UPDATE_ADMIN_NAME + " VARCHAR(128);";
            db.execSQL(queryStr);
        } catch (Exception excep) {
            CoreApplication.trackException(excep);
            throw excep;
        }
    }

    /**
     * The cached and stored form of a user: the common profile fields plus the favorite flag.
     */
    public static class UserData extends CommonUserData {

        /**
         * Set for roster members when fetched and by updateFavoriteUserData. Its stored value
         * decides whether populateOfflineCache passes the user to the roster.
         */
        public boolean mIsFavorite;

        public UserData() {}

        /**
         * Copies field by field. Bitmaps and mGroupLeaveMembers are shared by reference, not
         * cloned, and mIsFavorite keeps its default of false.
         */
        public UserData(CommonUserData commonUserData) {
            super();

            this.mRegion = commonUserData.mRegion;
            this.mPhoneNumber = commonUserData.mPhoneNumber;
            this.mDisplayPhoneNumber = commonUserData.mDisplayPhoneNumber;
            this.mUserName = commonUserData.mUserName;
            this.mDisplayName = commonUserData.mDisplayName;
            this.mStatusMessage = commonUserData.mStatusMessage;
            this.mDisplayImage = commonUserData.mDisplayImage;
            this.mDisplayImageUrl = commonUserData.mDisplayImageUrl;
            this.mDisplayImageLocalPath = commonUserData.mDisplayImageLocalPath;
            this.mDisplayVideoImage = commonUserData.mDisplayVideoImage;
            this.mDisplayVideoUrl = commonUserData.mDisplayVideoUrl;
            this.mDisplayVideoLocalPath = commonUserData.mDisplayVideoLocalPath;
            this.mIsDownloadInProgress = commonUserData.mIsDownloadInProgress;
            this.mGroupMemberCount = commonUserData.mGroupMemberCount;
            this.mGroupProfileUpdateTimeStamp = commonUserData.mGroupProfileUpdateTimeStamp;
            this.mGroupProfileUpdateNickName = commonUserData.mGroupProfileUpdateNickName;
            this.mGroupAdminName = commonUserData.mGroupAdminName;
            this.mGroupLeaveMembers = commonUserData.mGroupLeaveMembers;
        }
    }
}
