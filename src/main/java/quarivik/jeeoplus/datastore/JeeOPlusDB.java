/*
 * Keeps one SQLite users table for the app, and each row holds one account's identity, profile
 * media fields, a state number and a loggedin flag. One shared instance is created by
 * initializeJeeOPlusDB and then fetched with getInstance; every query goes through getDB, which
 * opens the database lazily and keeps it in mDB until close is called. Most reads and updates pick
 * their target row by loggedin = 1, while the update* methods pick it by username. Failures are
 * handed to CoreApplication.trackException and are not rethrown, so callers see only a default
 * result: an empty form, an empty list or false.
 */
package quarivik.jeeoplus.datastore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class JeeOPlusDB {

    /**
     * Stored in the profileimagetype column; a row where that column is NULL is read back as
     * PROFILE_IMAGE.
     */
    private static final byte PROFILE_IMAGE = 0;
    private static final byte PROFILE_GIF   = 1;

    /**
     * Values of the loggedin column; queries pass them as strings through Integer.toString, so
     * LOGGEDIN matches as "1".
     */
    public static final int LOGGEDIN  = 1;
    public static final int LOGGEDOFF = 0;

    public static final String USERS_TABLE_NAME     = "users";

    public static final String COLUMN_LOGGEDIN       = "loggedin";
    public static final String COLUMN_STATE              = "state";

    private static final String DATABASE_NAME = "jeeoplus.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers the next
     * time the database is opened.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * Created once in the private constructor; it owns the file named DATABASE_NAME inside the
     * application's database directory.
     */
    private DBHelper mDBHelper                = null;
    /**
     * Stays null until initializeJeeOPlusDB runs, so getInstance returns null if it is called
     * earlier.
     */
    private static JeeOPlusDB ourInstance     = null;
    /**
     * Cached open handle; close sets it back to null so that the next getDB reopens the database.
     */
    private SQLiteDatabase mDB                = null;
    /**
     * Cache for isUserRegistered; only LogIn, LogOut and DeleteAccount clear it, through
     * resetIsUserRegisteredData.
     */
    private boolean mIsUserRegistered            = false;
    private boolean mIsUserRegisteredInitialized = false;

    //DB helper
    private class DBHelper extends SQLiteOpenHelper {
        /**
         * Uses the application context from JeeOPlusApplication, so that application instance must
         * already exist when the first JeeOPlusDB is constructed.
         */
        public DBHelper()  {
            super(JeeOPlusApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file has no schema yet; the table is built directly in its
         * latest shape, so the later ALTER steps are never applied to it.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column list must match the columns that the ALTER steps add for older databases,
            // or an upgraded install and a fresh install would end up with different schemas.
            String sql = "CREATE TABLE " + USERS_TABLE_NAME + "("
                    + COLUMN_LOGGEDIN + " INT NOT NULL, "
                    + "registereduser" + " INT NOT NULL, "
                    + "username" + " VARCHAR(250) NOT NULL,"
                    + "email" + " VARCHAR(250) NOT NULL, "
                    + "password" + " VARCHAR(1024) NOT NULL, "
                    + "displayname" + " VARCHAR(250) NOT NULL, "
                    + "region" + " VARCHAR(6) NOT NULL, "
                    + "phoneno" + " VARCHAR(20) NOT NULL, "
                    + "profileimage" + " VARCHAR(1024) NOT NULL, "
                    + "imei" + " VARCHAR(20) NOT NULL, "
                    + "statusmessage" + " VARCHAR(250) NOT NULL,"
                    + "gender" + " VARCHAR(10) NOT NULL,"
                    + "dateofbirth" + " VARCHAR(32) NOT NULL, "
                    + "profilevideourl" + " VARCHAR(1024), "
                    + "profilevideopath" + " VARCHAR(256), "
                    + "profileimagepath" + " VARCHAR(256), "
                    + "profilegifpath" + " VARCHAR(256), "
                    + "profileimagetype" + " TINYINT, "
                    + COLUMN_STATE + " BIGINT "
                    + ");";

            try {
                db.execSQL(sql);
            }catch(Exception ex) {
                // The failure is recorded and then swallowed, so opening continues even if the
                // table was not created and later queries fail.
                CoreApplication.trackException(ex);
            }
        }

        /**
         * Picks which ALTER steps to run from the two version numbers. From 1 to 3, the first
         * check runs version 2 (1<2 and 3>2), the second is false (3>3 fails), and the switch on 3
         * runs version 3. From 2 to 3, only the switch runs version 3. From 1 to 2, only the
         * switch runs version 2.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //upgrade to version 2 if the existing DB is older than version 2 and the new version is past 2
            if((oldVersion < 2) && (newVersion > 2)) {
                upgradeToVersion2(db);
            }
            //upgrade to version 3 if the existing DB is older than version 3 and the new version is past 3
            if((oldVersion < 3) && (newVersion > 3)) {
                upgradeToVersion3(db);
            }

            switch(newVersion) {
                case 2: {
                    upgradeToVersion2(db);
                    break;
                }
                case 3: {
                    upgradeToVersion3(db);
                    break;
                }
            }
        }

        /**
         * With an empty override, opening a file that has a higher version no longer throws the
         * helper's default downgrade exception; the schema is left as it is.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Adds the four columns that a version 1 table lacks. Each ALTER is its own statement, so one
     * that fails stops the columns after it from being added.
     */
    private void upgradeToVersion2(SQLiteDatabase db) {
        try {
            String queryStr = "ALTER TABLE " + USERS_TABLE_NAME
                    + " ADD " + "profilevideourl"
                    + " VARCHAR(1024);";

            db.execSQL(queryStr);

            queryStr = "ALTER TABLE " + USERS_TABLE_NAME
                    + " ADD " + "profilevideopath"
                    + " VARCHAR(256);";

            db.execSQL(queryStr);

            queryStr = "ALTER TABLE " + USERS_TABLE_NAME
                    + " ADD " + "profileimagepath"
                    + " VARCHAR(256);";

            db.execSQL(queryStr);


            // The state column is added here as INT, while onCreate uses BIGINT; SQLite gives both
            // integer affinity, so getLong reads them the same way.
            queryStr = "ALTER TABLE " + USERS_TABLE_NAME
                    + " ADD " + COLUMN_STATE
                    + " INT;";

            db.execSQL(queryStr);
        }catch(Exception ex) {
            CoreApplication.trackException(ex);
            // Rethrowing lets the exception leave onUpgrade, so getWritableDatabase fails and the
            // helper does not record the new version.
            throw ex;
        }
    }

    /**
     * Adds the gif path and image type columns; an ALTER fails if a column of that name already
     * exists, and the catch then rethrows.
     */
    private void upgradeToVersion3(SQLiteDatabase db) {
        try {
            String queryStr = "ALTER TABLE " + USERS_TABLE_NAME
                    + " ADD " + "profilegifpath"
                    + " VARCHAR(256);";

            db.execSQL(queryStr);

            queryStr = "ALTER TABLE " + USERS_TABLE_NAME
                    + " ADD " + "profileimagetype"
                    + " TINYINT;";

            db.execSQL(queryStr);
        }catch(Exception ex) {
            CoreApplication.trackException(ex);
            throw ex;
        }
    }

    /**
     * Must be called before any getInstance call; a second call keeps the first instance.
     */
    public static void initializeJeeOPlusDB()  {
        if(null == ourInstance) {
            ourInstance = new JeeOPlusDB();
        }
    }

    public static JeeOPlusDB getInstance() {
        return ourInstance;
    }

    private JeeOPlusDB() {
        mDBHelper = new DBHelper();
    }

    public File getFullDatabasePath() {
        return JeeOPlusApplication.getInstance().getDatabasePath(DATABASE_NAME);
    }

    /**
     * The first call creates or upgrades the file through the helper, so onCreate or onUpgrade
     * runs here. Later calls reuse the cached handle.
     */
    public SQLiteDatabase getDB() {
        if (mDB == null) {
            mDB = mDBHelper.getWritableDatabase();
        }
        return mDB;
    }

    /**
     * The isOnDestroy argument does not change what the method does. After close, getDB opens a
     * fresh handle on the next call.
     */
    public void close(boolean isOnDestroy) {
        if (mDB != null) {
            mDB.close();
            mDB = null;
        }
    }

    /**
     * createContentValues runs outside the try, so a NumberFormatException from the registereduser
     * value reaches the caller, while errors from the insert itself are only tracked.
     */
    public void addUser(UserDataForm userInfo, boolean isLoginUser) {
        ContentValues values = createContentValues(userInfo, isLoginUser, true);
        try {
            long result = 0;
            mDB = getDB();
            result = mDB.insert(USERS_TABLE_NAME, null, values);
            // SQLiteDatabase.insert reports a failed insert, such as a NULL in a NOT NULL column,
            // by returning -1 and does not throw.
            if(result == -1) {
                CoreApplication.trackException(new Exception("Insert to user table failed"));
            }
        }
        catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Does nothing unless the form says the user is registered. It writes only the profile columns
     * to every row that has loggedin = 1 and leaves username, password, email, region, phone and
     * imei as they are.
     */
    public void updateUser(UserDataForm userInfo) {
        if(userInfo.isRegisteredUser()) {
            ContentValues values = createContentValues(userInfo, true, false);
            try {

                String where = COLUMN_LOGGEDIN + "=?";
                String[] whereArgs = {
                        Integer.toString(LOGGEDIN)
                };
                int updateCount = 0;
                mDB = getDB();
                updateCount = mDB.update(USERS_TABLE_NAME, values, where, whereArgs);
                // Any count other than one is tracked, both zero (no one logged in) and two or
                // more.
                if(updateCount != 1) {
                    CoreApplication.trackException(new Exception("update to user table failed"));
                }
            }
            catch (Exception e) {
                CoreApplication.trackException(e);
            }
        }
    }

    /**
     * Builds the column map for one row. isLoginUser sets the loggedin flag, and isCreateValues
     * adds the identity columns that are written only on insert.
     */
    private ContentValues createContentValues(UserDataForm userInfo, boolean isLoginUser, boolean isCreateValues) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_LOGGEDIN, isLoginUser ? LOGGEDIN : LOGGEDOFF);
        addContentValue(values, userInfo, UserDataForm.eElementType.DISPLAY_NAME, "displayname");
        addContentValue(values, userInfo, UserDataForm.eElementType.PROFILE_IMAGE_URL, "profileimage");
        addContentValue(values, userInfo, UserDataForm.eElementType.STATUS_MESSAGE, "statusmessage");
        addContentValue(values, userInfo, UserDataForm.eElementType.GENDER, "gender");
        addContentValue(values, userInfo, UserDataForm.eElementType.DATE_OF_BIRTH, "dateofbirth");
        addContentValue(values, userInfo, UserDataForm.eElementType.PROFILE_VIDEO_URL, "profilevideourl");
        addContentValue(values, userInfo, UserDataForm.eElementType.PROFILE_VIDEO_PATH, "profilevideopath");
        addContentValue(values, userInfo, UserDataForm.eElementType.PROFILE_IMAGE_PATH, "profileimagepath");
        addContentValue(values, userInfo, UserDataForm.eElementType.PROFILE_GIF_PATH, "profilegifpath");
        // The type byte comes from the form's isGifImage and not from the path columns, so it can
        // differ from which of the two path columns is filled.
        values.put("profileimagetype", userInfo.isGifImage() ? PROFILE_GIF : PROFILE_IMAGE);
        values.put(COLUMN_STATE, userInfo.getState());

        // The identity block covers all the NOT NULL columns that the common block does not, so an
        // insert needs isCreateValues set to true.
        if(isCreateValues) {
            addContentValueInt(values, userInfo, UserDataForm.eElementType.REGISTERED_USER, "registereduser");
            addContentValue(values, userInfo, UserDataForm.eElementType.USERNAME, "username");
            addContentValue(values, userInfo, UserDataForm.eElementType.PASSWORD, "password");
            addContentValue(values, userInfo, UserDataForm.eElementType.EMAIL, "email");
            addContentValue(values, userInfo, UserDataForm.eElementType.REGION, "region");
            addContentValue(values, userInfo, UserDataForm.eElementType.PHONE_NUMBER, "phoneno");
            addContentValue(values, userInfo, UserDataForm.eElementType.IMEI_NUMBER, "imei");
        }
        return values;
    }

    /**
     * Copies a form field's mValue as it is; a null value becomes SQL NULL, which a NOT NULL
     * column rejects at insert.
     */
    private void addContentValue(ContentValues values, UserDataForm userInfo, UserDataForm.eElementType elementType, String column) {
        UserDataForm.FormData formData = userInfo.getFormData(elementType);
        values.put(column, formData.mValue);
    }

    /**
     * Integer.parseInt throws NumberFormatException when the value is null or not a decimal
     * integer.
     */
    private void addContentValueInt(ContentValues values, UserDataForm userInfo, UserDataForm.eElementType elementType, String column) {
        UserDataForm.FormData formData = userInfo.getFormData(elementType);
        values.put(column, Integer.parseInt(formData.mValue));
    }

    /**
     * Returns the first row with loggedin = 1 as a form. With no such row, or after an error, it
     * returns whatever createEmptyData filled in, plus any fields read before the error.
     */
    public UserDataForm getCurrentUserData() {
        UserDataForm userInfo = new UserDataForm();
        Cursor cursor = null;
        try {
            userInfo.createEmptyData();
            // The cursor indices read below follow this array's order, so adding or moving a
            // column here means shifting each getString or getShort index after it.
            String[] columns = {
                    "registereduser",
                    "profileimage",
                    "displayname",
                    "region",
                    "phoneno",
                    "statusmessage",
                    "gender",
                    "dateofbirth",
                    "username",
                    "email",
                    "profilevideourl",
                    "profilevideopath",
                    "profileimagepath",
                    "profilegifpath",
                    "profileimagetype",
                    COLUMN_STATE,
                    "imei",
            };

            String where = COLUMN_LOGGEDIN + "=?";
            String[] whereArgs = {
                    Integer.toString(LOGGEDIN)
            };

            mDB = getDB();
            cursor = mDB.query(
                    true,
                    USERS_TABLE_NAME,
                    columns,
                    where,
                    whereArgs,
                    null,
                    null,
                    null,
                    null);

            // The query is DISTINCT, so identical logged-in rows collapse into one; only the first
            // row the cursor returns is read.
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    userInfo.getFormData(UserDataForm.eElementType.REGISTERED_USER).mValue = cursor.getString(0);
                    userInfo.getFormData(UserDataForm.eElementType.PROFILE_IMAGE_URL).mValue = cursor.getString(1);
                    userInfo.getFormData(UserDataForm.eElementType.DISPLAY_NAME).mValue = cursor.getString(2);
                    userInfo.getFormData(UserDataForm.eElementType.REGION).mValue = cursor.getString(3);
                    userInfo.getFormData(UserDataForm.eElementType.PHONE_NUMBER).mValue = cursor.getString(4);
                    userInfo.getFormData(UserDataForm.eElementType.STATUS_MESSAGE).mValue = cursor.getString(5);
                    userInfo.getFormData(UserDataForm.eElementType.GENDER).mValue = cursor.getString(6);
                    userInfo.getFormData(UserDataForm.eElementType.DATE_OF_BIRTH).mValue = cursor.getString(7);
                    userInfo.getFormData(UserDataForm.eElementType.USERNAME).mValue = cursor.getString(8);
                    userInfo.getFormData(UserDataForm.eElementType.EMAIL).mValue = cursor.getString(9);

                    // Check if database states contain not Null values
                    if(!cursor.isNull(10)) {
                        // The video columns are nullable, so a NULL here leaves the
                        // createEmptyData value in place rather than writing null into the form.
                        userInfo.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_URL).mValue = cursor.getString(10);
                    }
                    if(!cursor.isNull(11)) {
                        userInfo.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue = cursor.getString(11);
                    }
                    // Missing paths become empty strings and a missing type counts as a plain
                    // image. For example, type 1 with gif path "g" and image path NULL calls
                    // setProfileImagePaths(true, "g", "").
                    String imagePath = cursor.isNull(12) ? "" : cursor.getString(12);
                    String profileGifPath = cursor.isNull(13) ? "" : cursor.getString(13);
                    // getShort is narrowed to a byte, and only the exact value of PROFILE_GIF
                    // selects gif mode.
                    byte profileType = cursor.isNull(14) ? PROFILE_IMAGE : (byte) cursor.getShort(14);
                    userInfo.setProfileImagePaths(profileType == PROFILE_GIF, profileGifPath, imagePath);
                    if(!cursor.isNull(15)) {
                        userInfo.setState(cursor.getLong(15));
                    }
                    // The imei column is NOT NULL, so getString is read without an isNull check.
                    userInfo.getFormData(UserDataForm.eElementType.IMEI_NUMBER).mValue = cursor.getString(16);
                }
            }
        } catch(Exception ex) {
            CoreApplication.trackException(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return userInfo;
    }

    /**
     * Returns one form for each distinct row, whether logged in or not, and an empty list if the
     * table is empty or the query fails.
     */
    public ArrayList<UserDataForm> getUsersInfo() {
        ArrayList<UserDataForm> usersList = new ArrayList<UserDataForm>();
        Cursor cursor = null;
        try {
            // Unlike getCurrentUserData, this reads the password but not statusmessage, gender or
            // dateofbirth, so those fields keep their createEmptyData values.
            String[] columns = {
                    "registereduser",
                    "profileimage",
                    "displayname",
                    "region",
                    "phoneno",
                    "username",
                    "password",
                    "email",
                    "profilevideourl",
                    "profilevideopath",
                    "profileimagepath",
                    "profilegifpath",
                    "profileimagetype",
                    COLUMN_STATE,
                    "imei",
            };

            mDB = getDB();
            cursor = mDB.query(
                    true,
                    USERS_TABLE_NAME,
                    columns,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // A new form is built for each row, so the entries in the list share no field
                    // objects.
                    UserDataForm userInfo = new UserDataForm();
                    userInfo.createEmptyData();
                    userInfo.getFormData(UserDataForm.eElementType.REGISTERED_USER).mValue = cursor.getString(0);
                    userInfo.getFormData(UserDataForm.eElementType.PROFILE_IMAGE_URL).mValue = cursor.getString(1);
                    userInfo.getFormData(UserDataForm.eElementType.DISPLAY_NAME).mValue = cursor.getString(2);
                    userInfo.getFormData(UserDataForm.eElementType.REGION).mValue = cursor.getString(3);
                    userInfo.getFormData(UserDataForm.eElementType.PHONE_NUMBER).mValue = cursor.getString(4);
                    userInfo.getFormData(UserDataForm.eElementType.USERNAME).mValue = cursor.getString(5);
                    userInfo.getFormData(UserDataForm.eElementType.PASSWORD).mValue = cursor.getString(6);
                    userInfo.getFormData(UserDataForm.eElementType.EMAIL).mValue = cursor.getString(7);
                    // Check if database states contain not Null values
                    if(!cursor.isNull(8)) {
                        userInfo.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_URL).mValue = cursor.getString(8);
                    }
                    if(!cursor.isNull(9)) {
                        userInfo.getFormData(UserDataForm.eElementType.PROFILE_VIDEO_PATH).mValue = cursor.getString(9);
                    }
                    String imagePath = cursor.isNull(10) ? "" : cursor.getString(10);
                    String profileGifPath = cursor.isNull(11) ? "" : cursor.getString(11);
                    // Gif mode is worked out the same way as in getCurrentUserData, only with
                    // indices 10, 11 and 12 for this column order.
                    byte profileType = cursor.isNull(12) ? PROFILE_IMAGE : (byte) cursor.getShort(12);
                    userInfo.setProfileImagePaths(profileType == PROFILE_GIF, profileGifPath, imagePath);
                    if(!cursor.isNull(13)) {
                        userInfo.setState(cursor.getLong(13));
                    }
                    userInfo.getFormData(UserDataForm.eElementType.IMEI_NUMBER).mValue = cursor.getString(14);
                    usersList.add(userInfo);
                }
            }
        } catch(Exception ex) {
            CoreApplication.trackException(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return usersList;
    }

    /**
     * Answers from the cache after the first call. The query looks for a logged-in row whose
     * registereduser text equals UserDataForm.IS_REGISTERED_USER.
     */
    public boolean isUserRegistered() {
        if(mIsUserRegisteredInitialized) {
            return mIsUserRegistered;
        }
        // The flag is set before the query, so a query that throws still marks the cache as
        // filled, and mIsUserRegistered stays false until the next reset.
        mIsUserRegisteredInitialized = true;
        String[] columns = {
                "registereduser"
        };

        String where = COLUMN_LOGGEDIN + "=?";
        String[] whereArgs = {
                Integer.toString(LOGGEDIN)
        };

        Cursor cursor = null;
        try {
            mDB = getDB();
            cursor = mDB.query(
                    true,
                    USERS_TABLE_NAME,
                    columns,
                    where,
                    whereArgs,
                    null,
                    null,
                    null,
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    // Compares the stored text, so an integer column value such as 1 is read as
                    // the string "1" before equals is called.
                    mIsUserRegistered = UserDataForm.IS_REGISTERED_USER.equals(cursor.getString(0));
                } else {
                    mIsUserRegistered = false;
                }
            } else {
                mIsUserRegistered = false;
            }
        } catch(Exception ex) {
            CoreApplication.trackException(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mIsUserRegistered;
    }

    /**
     * Makes the next isUserRegistered call query the table again instead of using the cache.
     */
    private void resetIsUserRegisteredData() {
        mIsUserRegisteredInitialized = false;
        mIsUserRegistered = false;
    }

    /**
     * Marks every row whose username matches as logged in; other logged-in rows keep their flag.
     * If no row has that username, it inserts a new logged-in row in which the email also serves
     * as the display name.
     */
    public void LogIn(String userName, String emailAddress) {
        resetIsUserRegisteredData();
        Cursor cursor = null;
        try {
            String where = "username" + "=?";
            String[] whereArgs = {
                    userName
            };
            String[] columns = {
                    COLUMN_LOGGEDIN
            };
            mDB = getDB();
            cursor = mDB.query(
                    true,
                    USERS_TABLE_NAME,
                    columns,
                    where,
                    whereArgs,
                    null,
                    null,
                    null,
                    null);

            // At least one row with this username exists, so only the flag is changed and the
            // stored profile is kept.
            if (cursor != null && cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_LOGGEDIN, LOGGEDIN);
                // Reuses the username filter from the lookup, so each duplicate row with that name
                // is updated too.
                mDB.update(USERS_TABLE_NAME, values, where, whereArgs);
            } else {
                UserDataForm userInfo = new UserDataForm();
                userInfo.createEmptyData();
                userInfo.getFormData(UserDataForm.eElementType.USERNAME).mValue = userName;
                userInfo.getFormData(UserDataForm.eElementType.EMAIL).mValue = emailAddress;
                userInfo.getFormData(UserDataForm.eElementType.DISPLAY_NAME).mValue = emailAddress;
                // The registereduser text must parse as an integer, because createContentValues
                // sends it through addContentValueInt.
                userInfo.getFormData(UserDataForm.eElementType.REGISTERED_USER).mValue = UserDataForm.IS_GUEST_USER;
                // The fields not set above come from createEmptyData; if any of them is null, the
                // NOT NULL columns make the insert return -1.
                ContentValues values = createContentValues(userInfo, true, true);
                long result = mDB.insert(USERS_TABLE_NAME, null, values);
                if(result == -1) {
                    CoreApplication.trackException(new Exception("Insert to user table at login failed"));
                }
            }
        } catch(Exception ex) {
            CoreApplication.trackException(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Clears the flag on every logged-in row. Any count other than one, including zero when no one
     * was logged in, is tracked.
     */
    public void LogOut() {
        resetIsUserRegisteredData();
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_LOGGEDIN, LOGGEDOFF);

            String where = COLUMN_LOGGEDIN + "=?";
            String[] whereArgs = {
                    Integer.toString(LOGGEDIN)
            };
            mDB = getDB();
            int updateCount = mDB.update(USERS_TABLE_NAME, values, where, whereArgs);
            if(updateCount != 1) {
                CoreApplication.trackException(new Exception("Insert to user table at logout failed"));
            }
        }
        catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Removes every logged-in row for good, including its stored password and profile fields.
     */
    public void DeleteAccount() {
        resetIsUserRegisteredData();
        try {
            String where = COLUMN_LOGGEDIN + "=?";
            String[] whereArgs = {
                    Integer.toString(LOGGEDIN)
            };
            mDB = getDB();
            // delete returns the number of rows removed; here that number is named updateCount.
            int updateCount = mDB.delete(USERS_TABLE_NAME, where, whereArgs);
            if(updateCount !=1) {
                CoreApplication.trackException(new Exception("delete from user table at delete account failed"));
            }
        }
        catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Logs out only rows that are logged in and whose registereduser value is 0. This method does
     * not clear the isUserRegistered cache.
     */
    public void LogoutGuestUsers() {
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_LOGGEDIN, LOGGEDOFF);
            String where = "registereduser" + "=? and " + COLUMN_LOGGEDIN + "=?";
            String[] whereArgs = {
                    "0",
                    Integer.toString(LOGGEDIN)
            };
            mDB = getDB();
            int updateCount = mDB.update(USERS_TABLE_NAME, values, where, whereArgs);
            // A count of zero, when no matching row is logged in, is tracked the same way as a
            // failure.
            if(updateCount !=1) {
                CoreApplication.trackException(new Exception("Insert to user table for guest users failed"));
            }
        }
        catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Returns true only when exactly one row with this username changed. It returns false without
     * writing when isUserRegistered, which may be a cached answer, says no.
     */
    public boolean updateRegisteredPhoneNumber(String username, String region, String phoneNumber) {
        try {
            if(isUserRegistered()) {
                // The target row is picked by username and not by the loggedin flag, so it can be
                // a row that is not logged in.
                String where = "username" + "=?";
                String[] whereArgs = {
                        username
                };
                ContentValues values = new ContentValues();
                values.put("region", region);
                values.put("phoneno", phoneNumber);
                mDB = getDB();
                int updateCount = mDB.update(USERS_TABLE_NAME, values, where, whereArgs);
                if(updateCount !=1) {
                    CoreApplication.trackException(new Exception("update to user table for phone number failed"));
                }
                return updateCount == 1;
            }
        }
        catch (Exception e) {
            CoreApplication.trackException(e);
        }
        return false;
    }

    /**
     * Stores the remote URL and a local file path. Whether the path counts as a gif decides both
     * which path column gets it and the type byte.
     */
    public boolean updateProfileImageUrl(String username, String url, String filePath) {
        try {
            String where = "username" + "=?";
            String[] whereArgs = {
                    username
            };
            boolean isGifImage = JeeOPlusHelper.isGifImage(filePath);
            ContentValues values = new ContentValues();
            // A null URL is stored as an empty string because profileimage is NOT NULL; an update
            // that wrote NULL there would fail.
            values.put("profileimage", url==null ? "" : url);
            // Only one of the two path columns is written. For example, a gif path fills
            // profilegifpath and sets type 1, and profileimagepath keeps its old value.
            values.put(isGifImage ? "profilegifpath" : "profileimagepath", filePath);
            values.put("profileimagetype", isGifImage ? PROFILE_GIF : PROFILE_IMAGE);
            mDB = getDB();
            int updateCount = mDB.update(USERS_TABLE_NAME, values, where, whereArgs);
            if(updateCount !=1) {
                CoreApplication.trackException(new Exception("update to user table for profile image url failed"));
            }
            return updateCount == 1;
        }
        catch (Exception e) {
            CoreApplication.trackException(e);
        }
        return false;
    }

    /**
     * Both video columns allow NULL, so null arguments are stored as NULL, and the readers then
     * skip them with their isNull checks.
     */
    public boolean updateProfileVideoUrl(String username, String url, String pathUrl) {
        try {
            String where = "username" + "=?";
            String[] whereArgs = {
                    username
            };
            ContentValues values = new ContentValues();
            values.put("profilevideourl", url);
            values.put("profilevideopath", pathUrl);
            mDB = getDB();
            int updateCount = mDB.update(USERS_TABLE_NAME, values, where, whereArgs);
            if(updateCount !=1) {
                CoreApplication.trackException(new Exception("update to user table for profile video url failed"));
            }
            return updateCount == 1;
        }
        catch (Exception e) {
            CoreApplication.trackException(e);
        }
        return false;
    }

    /**
     * Writes the state value to the rows with this username and returns true only when exactly one
     * row changed; the username is part of the tracked message.
     */
    public boolean updateState(String username, long state) {
        try {
            String where = "username" + "=?";
            String[] whereArgs = {
                    username
            };
            ContentValues values = new ContentValues();
            values.put(COLUMN_STATE, state);
            mDB = getDB();
            int updateCount = mDB.update(USERS_TABLE_NAME, values, where, whereArgs);
            if(updateCount !=1) {
                CoreApplication.trackException(new Exception("update to user table state failed for:" + username));
            }
            return updateCount == 1;
        }
        catch (Exception e) {
            CoreApplication.trackException(e);
        }
        return false;
    }
}
