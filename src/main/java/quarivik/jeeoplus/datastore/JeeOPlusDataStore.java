/*
 * Works out, and creates on demand, the folder layout for the signed-in user. There are two roots:
 * an internal private store directory, and an external one that falls back to the internal root
 * when external storage is not mounted. Under each root sits a per-user folder named by a hex
 * hash, holding databases, per-chat-user folders and media subfolders. Public getters build a
 * path, create each missing level from the top down with ensureDirectoryExists, and return null as
 * soon as one level can't be made. Several results are cached in fields and in the chat-user map,
 * and resetMessageStore clears the user-specific ones. getInstance returns null until
 * initializeJeeOPlusDataStore has run.
 */
package quarivik.jeeoplus.datastore;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class JeeOPlusDataStore {
    private static final String MESSAGE_DATABASE_NAME = "messagestore.db";
    private static final String CHAT_DATABASE_NAME = "chatstore.db";
    private static final String SERVICES_DATABASE_NAME = "services.db";
    private static final String PUBSUB_JEEOPLUSTEAM_DATABASE_NAME = "pubsub_jeeoplusteam.db";
    private static final String STORYLINE_DATABASE_NAME = "storyline.db";
    private static final String USER_DATABASE_NAME = "userstore.db";
    private static final String MEDIA_REFERENCECOUNT_DATABASE_NAME = "mediareferencecount.db";
    private static final String GUEST_USER_DIRECTORY = "guest";
    private static final String TEMP_FOLDER = ".temp";
    public static final String SENT_FOLDER = ".sent";
    public static final String RECEIVED_FOLDER = ".received";
    private static final String RECEIVED_PROFILE_MEDIA_FOLDER = ".profile";
    private static final String BACKGROUND_IMAGE_FOLDER = ".background";
    public static final String CONNECT_STORIES_FOLDER = ".connectappstories";
    private static final String MEDIA_FOLDER = "Media";
    private static final String JEEOPLUSTRENDS_FOLDER = ".jeeoplustrends";
    private static final String INTERNAL_STORE = "store";
    private static final String DIRECTORY_ENCRYPT_KEY = "D6B620DA-ABAB-4240-BEAD-861ACC707D4A";
    /**
     * Maps a chat user name to its internal directory path. An entry is added only after every
     * level was created, so a failed attempt is retried on the next call. removeChatUserDirectory,
     * removeGuestDirectory and resetMessageStore drop entries.
     */
    private Map<String, String> mUserDirectoryCache = new HashMap<String, String>();
    private static JeeOPlusDataStore ourInstance = null;
    /**
     * Lazily filled path caches; null means not yet computed. The external temp, background and
     * trends paths depend on the signed-in user and are cleared by resetMessageStore, while the
     * two root directories and the media path are kept for the process.
     */
    private String mApplicationDirectory, mExternalTempFilesPath, mExternalBackgroundFilePath, mExternalJeeOPlusTrendsFilePath, mExternalApplicationDirectory, mFullExternalMediaStoragePath;
    /**
     * Database path caches. A null value makes the matching getter try again to create the
     * directories.
     */
    private String mFullMessageDatabasePath, mFullChatDatabasePath, mFullUserDatabasePath, mFullServicesDatabasePath, mFullStoryLineDatabasePath, mFullPubSubJeeOPlusTeamDatabasePath, mFullMediaReferenceDatabasePath;

    /**
     * Creates the instance only on the first call, so later calls keep the existing instance and
     * its caches.
     */
    public static void initializeJeeOPlusDataStore() {
        if (ourInstance == null) {
            ourInstance = new JeeOPlusDataStore();
        }
    }

    public static JeeOPlusDataStore getInstance() {
        return ourInstance;
    }

    /**
     * With a non-empty name, the method fails only if that chat user's directory can't be created.
     * A null or empty name returns true without setting a path. The message path is fixed by the
     * first successful call and later names leave it unchanged until resetMessageStore clears it.
     */
    public boolean initializeMessageStore(String fromUserName) {
        String userDirectory = null;
        if (fromUserName != null && !fromUserName.isEmpty()) {
            userDirectory = ensureChatUserDirectoryExists(fromUserName);
            if (userDirectory == null) {//create failed
                return false;
            }
        }
        if (mFullMessageDatabasePath == null && userDirectory != null) {
            mFullMessageDatabasePath = userDirectory + File.separator + MESSAGE_DATABASE_NAME;
        }

        return true;
    }

    /**
     * Stays null until initializeMessageStore has succeeded with a non-empty name.
     */
    public String getMessageDatabasePath() {
        return mFullMessageDatabasePath;
    }

    /**
     * Recomputed on every call from the current user name, so it follows whoever is signed in. It
     * creates nothing.
     */
    public String getLoggedInUserDirectoryName() {
        return getApplicationDirectoryName() + File.separator + getEncryptedName(CurrentUserData.getInstance().getUserName());
    }

    /**
     * The application directory has to exist before the user directory because mkdir makes one
     * level at a time. If either fails, the field stays null and the next call tries again. The
     * other cached database getters below follow the same steps.
     */
    public String getChatDatabasePath() {
        if (mFullChatDatabasePath == null) {
            if (ensureDirectoryExists(getApplicationDirectoryName())) {
                if(ensureDirectoryExists(getLoggedInUserDirectoryName())){
                    mFullChatDatabasePath = getLoggedInUserDirectoryName() + File.separator + CHAT_DATABASE_NAME;
                }
            }
        }

        return mFullChatDatabasePath;
    }

    public String getUserDatabasePath() {
        if (mFullUserDatabasePath == null) {
            if (ensureDirectoryExists(getApplicationDirectoryName())) {
                if(ensureDirectoryExists(getLoggedInUserDirectoryName())){
                    mFullUserDatabasePath = getLoggedInUserDirectoryName() + File.separator + USER_DATABASE_NAME;
                }
            }
        }

        return mFullUserDatabasePath;
    }
    public String getServicesDatabasePath() {
        if (mFullServicesDatabasePath == null) {
            if (ensureDirectoryExists(getApplicationDirectoryName())) {
                if(ensureDirectoryExists(getLoggedInUserDirectoryName())){
                    mFullServicesDatabasePath = getLoggedInUserDirectoryName() + File.separator + SERVICES_DATABASE_NAME;
                }
            }
        }

        return mFullServicesDatabasePath;
    }

    public String getPubSubJeeOPlusTeamDatabasePath() {
        if (mFullPubSubJeeOPlusTeamDatabasePath == null) {
            if (ensureDirectoryExists(getApplicationDirectoryName())) {
                if(ensureDirectoryExists(getLoggedInUserDirectoryName())){
                    mFullPubSubJeeOPlusTeamDatabasePath = getLoggedInUserDirectoryName() + File.separator + PUBSUB_JEEOPLUSTEAM_DATABASE_NAME;
                }
            }
        }

        return mFullPubSubJeeOPlusTeamDatabasePath;
    }

    public String getPubSubStoryLineDatabasePath() {
        if (mFullStoryLineDatabasePath == null) {
            if (ensureDirectoryExists(getApplicationDirectoryName())) {
                if(ensureDirectoryExists(getLoggedInUserDirectoryName())){
                    mFullStoryLineDatabasePath = getLoggedInUserDirectoryName() + File.separator + STORYLINE_DATABASE_NAME;
                }
            }
        }

        return mFullStoryLineDatabasePath;
    }

    /**
     * Not cached, since there is one file per id. The canonical check rejects ids that leave the
     * user folder: "../x" resolves beside the user folder rather than inside it, so the method
     * returns null.
     */
    public String getPubSubStoryDatabasePath(String jidOrId) {
        if (ensureDirectoryExists(getApplicationDirectoryName())) {
            if(ensureDirectoryExists(getLoggedInUserDirectoryName())){
                String path = getLoggedInUserDirectoryName() + File.separator + jidOrId + ".db";
                if (isInsideDirectory(getLoggedInUserDirectoryName(), path)) {
                    return path;
                }
            }
        }

        return null;
    }


    public String getMediaReferenceCountDatabasePath() {
        if (mFullMediaReferenceDatabasePath == null) {
            if (ensureDirectoryExists(getApplicationDirectoryName())) {
                if(ensureDirectoryExists(getLoggedInUserDirectoryName())){
                    mFullMediaReferenceDatabasePath = getLoggedInUserDirectoryName() + File.separator + MEDIA_REFERENCECOUNT_DATABASE_NAME;
                }
            }
        }

        return mFullMediaReferenceDatabasePath;
    }

    /**
     * Only builds the path string: it creates no folder and is not tied to the signed-in user.
     */
    public String getExternalMediaStorageDirectoryPath() {
        if (mFullExternalMediaStoragePath == null) {
            mFullExternalMediaStoragePath = getExternalApplicationDirectoryName() + File.separator + MEDIA_FOLDER;
        }

        return mFullExternalMediaStoragePath;
    }

    /**
     * Resolving the path also creates the user directories. An id rejected by the containment
     * check deletes nothing.
     */
    public void removePubSubStoryDatabase(String jidOrId) {
        String filename = getPubSubStoryDatabasePath(jidOrId);
        if (filename != null) {
            File file = new File(filename);
            JeeOPlusHelper.deleteDatabase(file);
        }
    }

    /**
     * Unlike initializeMessageStore, this keeps nothing, so each call gives the message database
     * for the user passed in.
     */
    public String getUserMessageDatabasePath(String fromUserName) {
        String userDirectory = ensureChatUserDirectoryExists(fromUserName);
        if (userDirectory == null) {
            return null;
        }
        return userDirectory + File.separator + MESSAGE_DATABASE_NAME;
    }

    /**
     * Must run when the signed-in user changes, because the cached paths embed the previous user's
     * hashed folder.
     */
    public void resetMessageStore() {
        mExternalTempFilesPath = null;
        mFullMessageDatabasePath = null;
        mFullChatDatabasePath = null;
        mFullServicesDatabasePath = null;
        mFullPubSubJeeOPlusTeamDatabasePath = null;
        mFullUserDatabasePath = null;
        mFullStoryLineDatabasePath = null;
        mFullMediaReferenceDatabasePath = null;
        mExternalBackgroundFilePath = null;
        mExternalJeeOPlusTrendsFilePath = null;
        mUserDirectoryCache.clear();
    }

    /**
     * The guest is stored as a chat user named by GUEST_USER_DIRECTORY. Dropping its cache entry
     * lets the next ensure call create the folder again.
     */
    public void removeGuestDirectory() {
        String userDirectory = getChatUserDirectoryName(GUEST_USER_DIRECTORY);
        if (userDirectory == null) {
            return;
        }

        File folder = new File(userDirectory);
        JeeOPlusHelper.deleteRecursive(folder);
        mUserDirectoryCache.remove(GUEST_USER_DIRECTORY);
    }

    /**
     * Clears the message database and the sent and received folders in both the internal and the
     * external tree, leaving other subfolders such as the profile media folder in place. Removing
     * the cache entry makes the next lookup recreate the directory.
     */
    public void removeChatUserDirectory(String chatUserName) {
        String path = getChatUserDirectoryName(chatUserName);
        String dbFilePath = path + File.separator + MESSAGE_DATABASE_NAME;
        File dbFile = new File(dbFilePath);
        dbFile.delete();

        String sentFilePath = path + File.separator + SENT_FOLDER;
        String receiveFilePath = path + File.separator + RECEIVED_FOLDER;
        File sentFolder = new File(sentFilePath);
        JeeOPlusHelper.deleteRecursive(sentFolder);
        File receiveFolder = new File(receiveFilePath);
        JeeOPlusHelper.deleteRecursive(receiveFolder);

        path = getExternalChatUserDirectoryName(chatUserName);
        sentFilePath = path + File.separator + SENT_FOLDER;
        receiveFilePath = path + File.separator + RECEIVED_FOLDER;
        sentFolder = new File(sentFilePath);
        JeeOPlusHelper.deleteRecursive(sentFolder);
        receiveFolder = new File(receiveFilePath);
        JeeOPlusHelper.deleteRecursive(receiveFolder);

        mUserDirectoryCache.remove(chatUserName);
    }

    /**
     * Sent and received media live in the external tree, while profile media below stays in the
     * internal tree.
     */
    public String getChatUserSentDirectory(String chatUserName) {
        return getExternalChatUserSubdirectory(chatUserName, SENT_FOLDER);
    }

    public String getChatUserReceivedDirectory(String chatUserName) {
        return getExternalChatUserSubdirectory(chatUserName, RECEIVED_FOLDER);
    }
    public String getChatUserReceivedProfileMediaDirectory(String chatUserName) {
        return getChatUserSubdirectory(chatUserName, RECEIVED_PROFILE_MEDIA_FOLDER);
    }

    /**
     * Removes the whole user folder in both trees. The cached path fields and the chat-user map
     * are left unchanged.
     */
    public void deleteStore() {
        File folder = new File(getLoggedInUserDirectoryName());
        JeeOPlusHelper.deleteRecursive(folder);

        folder = new File(getExternalLoggedInUserDirectoryName());
        JeeOPlusHelper.deleteRecursive(folder);
    }

    /**
     * Creates the external root, then the user folder, then the temp folder. The reset makes a
     * failure at any level return null, never a partly built path.
     */
    public String getExternalTempDirectory() {
        String path = null;
        boolean success = ensureDirectoryExists(getExternalApplicationDirectoryName());
        if (success) {
            success = ensureDirectoryExists(getExternalLoggedInUserDirectoryName());
            if (success) {
                path = getExternalTempDirectoryName();
                success = ensureDirectoryExists(path);
            }
        }

        if (!success) {
            path = null;//reset
        }
        return path;
    }

    public String getBackgroundImageDirectory() {
        String path = null;
        boolean success = ensureDirectoryExists(getExternalApplicationDirectoryName());
        if (success) {
            success = ensureDirectoryExists(getExternalLoggedInUserDirectoryName());
            if (success) {
                path = getExternalBackgroundImageDirectoryName();
                success = ensureDirectoryExists(path);
            }
        }

        if (!success) {
            path = null;//reset
        }
        return path;
    }

    public String getExternalJeeOPlusTrendsDirectory() {
        String path = null;
        boolean success = ensureDirectoryExists(getExternalApplicationDirectoryName());
        if (success) {
            success = ensureDirectoryExists(getExternalLoggedInUserDirectoryName());
            if (success) {
                path = getExternalJeeOPlusTrendsDirectoryName();
                success = ensureDirectoryExists(path);
            }
        }

        if (!success) {
            path = null;//reset
        }
        return path;
    }

    public String getExternalStoryDirectory() {
        String path = null;
        boolean success = ensureDirectoryExists(getExternalApplicationDirectoryName());
        if (success) {
            success = ensureDirectoryExists(getExternalLoggedInUserDirectoryName());
            if (success) {
                path = getExternalStoryDirectoryName();
                success = ensureDirectoryExists(path);
            }
        }

        if (!success) {
            path = null;//reset
        }
        return path;
    }

    /**
     * Internal twin of getExternalStoryDirectory, placed under the private store instead of the
     * external root.
     */
    public String getInternalStoryDirectory() {
        String path = null;
        boolean success = ensureDirectoryExists(getApplicationDirectoryName());
        if (success) {
            success = ensureDirectoryExists(getLoggedInUserDirectoryName());
            if (success) {
                path = getStoryDirectoryName();
                success = ensureDirectoryExists(path);
            }
        }

        if (!success) {
            path = null;//reset
        }
        return path;
    }

    /**
     * The id is checked for containment before anything is created, so a rejected id leaves no
     * folder behind.
     */
    public String getExternalStoryContentDirectory(String jidOrId) {
        String storyDirectory = getExternalStoryDirectory();
        String path = storyDirectory + File.separator + jidOrId;
        if (!isInsideDirectory(storyDirectory, path)) {
            return null;
        }
        boolean success = ensureDirectoryExists(path);

        if (!success) {
            path = null;//reset
        }
        return path;
    }
    public void removeJeeOPlusTrendsDirectory() {
        // Only builds the cached name and does not create the folder before deleting it.
        String path = getExternalJeeOPlusTrendsDirectoryName();
        if (path == null) {
            return;
        }

        File folder = new File(path);
        JeeOPlusHelper.deleteRecursive(folder);
    }

    public void removeExternalStoryContentDirectory(String jidOrId) {
        // Resolving the path creates the folder just before it is deleted. A rejected id returns
        // null and deletes nothing.
        String path = getExternalStoryContentDirectory(jidOrId);
        if (path == null) {
            return;
        }

        File folder = new File(path);
        JeeOPlusHelper.deleteRecursive(folder);
    }

    /**
     * Goes through the cached internal chat-user directory, then adds and creates one subfolder.
     */
    private String getChatUserSubdirectory(String chatUserName, String subdirectoryName) {
        String path = ensureChatUserDirectoryExists(chatUserName);
        if (path != null) {
            path += File.separator + subdirectoryName;
            boolean success = ensureDirectoryExists(path);
            if (success) {
                return path;
            }
        }
        return null;
    }

    /**
     * The external chat-user directory is not cached, so every level is checked on each call.
     */
    private String getExternalChatUserSubdirectory(String chatUserName, String subdirectoryName) {
        String path = ensureExternalChatUserDirectoryExists(chatUserName);
        if (path != null) {
            path += File.separator + subdirectoryName;
            boolean success = ensureDirectoryExists(path);
            if (success) {
                return path;
            }
        }
        return null;
    }

    /**
     * getCanonicalPath resolves ".." and symbolic links before the prefix test. Adding the
     * separator keeps base "/a/b" from accepting "/a/bc/x", and it also rejects the base itself.
     * An IOException counts as outside.
     */
    private boolean isInsideDirectory(String basePath, String path) {
        try {
            String base = new File(String.valueOf(basePath)).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * mkdir makes a single level, so callers create parents first. The isDirectory fallback treats
     * a folder created by someone else between the exists check and mkdir as success.
     */
    private boolean ensureDirectoryExists(String path) {
        File folder = new File(path);
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdir() || folder.isDirectory();
        }
        return success;
    }

    /**
     * A cache hit returns the stored path without touching the disk.
     */
    private String ensureChatUserDirectoryExists(String chatUserName) {
        if (mUserDirectoryCache.containsKey(chatUserName)) {
            return mUserDirectoryCache.get(chatUserName);
        }

        String path = null;
        boolean success = ensureDirectoryExists(getApplicationDirectoryName());
        if (success) {
            success = ensureDirectoryExists(getLoggedInUserDirectoryName());
            if (success) {
                path = getChatUserDirectoryName(chatUserName);
                success = ensureDirectoryExists(path);
            }
        }

        if (success) {
            mUserDirectoryCache.put(chatUserName, path);
        } else {
            path = null;//reset
        }
        return path;
    }

    private String ensureExternalChatUserDirectoryExists(String chatUserName) {
        String path = null;
        boolean success = ensureDirectoryExists(getExternalApplicationDirectoryName());
        if (success) {
            success = ensureDirectoryExists(getExternalLoggedInUserDirectoryName());
            if (success) {
                path = getExternalChatUserDirectoryName(chatUserName);
                success = ensureDirectoryExists(path);
            }
        }

        if (!success) {
            path = null;//reset
        }
        return path;
    }

    private String getApplicationDirectoryName() {
        if (mApplicationDirectory == null) {
            // Context.getDir creates the private directory if it is missing, so this root needs no
            // separate ensure call.
            mApplicationDirectory = JeeOPlusApplication.getInstance().getDir(INTERNAL_STORE, Context.MODE_PRIVATE).getAbsolutePath();
        }
        return mApplicationDirectory;
    }

    /**
     * The mount state is read once. A later mount or unmount doesn't change the cached root for
     * the rest of the process.
     */
    private String getExternalApplicationDirectoryName() {
        if (mExternalApplicationDirectory == null) {
            String state = Environment.getExternalStorageState();
            if ((state != null) && (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))) {
                mExternalApplicationDirectory = Environment.getExternalStorageDirectory() + File.separator + "quarivik.jeeoplus";
            } else {
                mExternalApplicationDirectory = getApplicationDirectoryName();
            }
        }
        return mExternalApplicationDirectory;
    }

    /**
     * Recomputed on every call. Its callers that cache, such as the temp, background and trends
     * names, keep the user from their first call until resetMessageStore.
     */
    private String getExternalLoggedInUserDirectoryName() {
        return getExternalApplicationDirectoryName() + File.separator + getEncryptedName(CurrentUserData.getInstance().getUserName());
    }

    private String getChatUserDirectoryName(String chatUserName) {
        return getLoggedInUserDirectoryName() + File.separator + getEncryptedName(chatUserName);
    }

    private String getExternalChatUserDirectoryName(String chatUserName) {
        return getExternalLoggedInUserDirectoryName() + File.separator + getEncryptedName(chatUserName);
    }

    private String getExternalTempDirectoryName() {
        if (mExternalTempFilesPath == null) {
            mExternalTempFilesPath = getExternalLoggedInUserDirectoryName() + File.separator + TEMP_FOLDER;
        }
        return mExternalTempFilesPath;
    }

    private String getExternalBackgroundImageDirectoryName() {
        if (mExternalBackgroundFilePath == null) {
            mExternalBackgroundFilePath = getExternalLoggedInUserDirectoryName() + File.separator + BACKGROUND_IMAGE_FOLDER;
        }
        return mExternalBackgroundFilePath;
    }
    private String getExternalJeeOPlusTrendsDirectoryName() {
        if (mExternalJeeOPlusTrendsFilePath == null) {
            mExternalJeeOPlusTrendsFilePath = getExternalLoggedInUserDirectoryName() + File.separator + JEEOPLUSTRENDS_FOLDER;
        }
        return mExternalJeeOPlusTrendsFilePath;
    }
    /**
     * Unlike the other external subfolder names, this is not cached, so it always follows the
     * current user.
     */
    private String getExternalStoryDirectoryName() {
        return getExternalLoggedInUserDirectoryName() + File.separator + CONNECT_STORIES_FOLDER;
    }

    private String getStoryDirectoryName() {
        return getLoggedInUserDirectoryName() + File.separator + CONNECT_STORIES_FOLDER;
    }

    // Directory names are a hex hash of the key, the logged-in user and the given name
    private String getEncryptedName(String userName) {
        // Because the signed-in user is mixed in, the same chat name gets a different folder under
        // each account. Integer.toHexString reads the hash as unsigned, so a name is one to eight
        // lowercase hex digits with no minus sign.
        String encryptedName = DIRECTORY_ENCRYPT_KEY + CurrentUserData.getInstance().getUserName() + userName;
        return Integer.toHexString(encryptedName.hashCode());
    }
}
