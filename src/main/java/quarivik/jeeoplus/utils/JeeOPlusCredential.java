package quarivik.jeeoplus.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.datastore.JeeOPlusDB;

/**
 * Credential of the user, read from the application database.
 */
public class JeeOPlusCredential {

    /** Is user is registered */
    private boolean mIsAvailable;

    /** Is user is currently logged in */
    private boolean mIsLoggedIn;

    /** Login user name of the user from DB */
    private String mLoggedInUserName;

    /** Login password of the user from DB */
    private String mLoggedInPassword;

    /** Region of the user */
    private int mRegion;

    /**
     * Update the credential from the database if available. It will get all the
     * required credential information from the DB.
     * 
     * @return Returns true if initialization is successful
     */
    public boolean initialize() {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        File file = JeeOPlusDB.getInstance().getFullDatabasePath();

        try {
            final String[] columns = new String[] {
                    "registereduser",
                    JeeOPlusDB.COLUMN_LOGGEDIN,
                    "username",
                    "password",
                    "region",
                    "imei"
            };

            // Read-only open. A missing or unreadable file throws and ends in false below.
            database = SQLiteDatabase.openDatabase(file.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            // getString and getInt below index into this column order: 0 registereduser through 5
            // imei.
            cursor = database.query(JeeOPlusDB.USERS_TABLE_NAME, columns, null, null, null, null, null);
            // Any row at all marks the user available, even if no row matches the device later.
            mIsAvailable = (cursor != null && cursor.getCount() > 0);

            if (mIsAvailable) {
                // Reset before scanning, so a failed match leaves the user logged out.
                mIsLoggedIn = false;

                while (cursor.moveToNext()) {

                    // Rows are checked in order. The first row with an empty imei, a null device
                    // imei or a mismatch ends initialize with false.
                    String storedimeiNo = cursor.getString(5);
                    if (storedimeiNo != null && !storedimeiNo.isEmpty()) {
                        String currentimeiNo = JeeOPlusHelper.getIMEINumber();

                        if (currentimeiNo != null) {
                            // The stored imei may also be a substring of the device imei.
                            if (currentimeiNo.equals(storedimeiNo)
                                    || currentimeiNo.contains(storedimeiNo)) {
                                String isRegistered = cursor.getString(0);
                                int isLoggedin = cursor.getInt(1);

                                // registereduser is compared as the text "1", and loggedin as the
                                // integer 1. A matching but unregistered row moves on to the next
                                // row.
                                if (UserDataForm.IS_REGISTERED_USER.equals(isRegistered)) {
                                    if (isLoggedin == JeeOPlusDB.LOGGEDIN) {
                                        mIsLoggedIn = true;
                                        mLoggedInUserName = cursor.getString(2);
                                        mLoggedInPassword = cursor.getString(3);
                                    }

                                    // Region is read for a registered user whether or not logged
                                    // in.
                                    mRegion = cursor.getInt(4);
                                    // the first registered user is used
                                    break;
                                }
                            } else {
                                return false;
                            }

                        } else {
                            return false;
                        }

                    } else {
                        return false;
                    }
                }
            }

        } catch (SQLiteException e) {
            // Any failure returns false. Fields set before the failure keep their values.
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            // make sure that cursor and db are closed
            if (cursor != null) {
                cursor.close();
            }

            if (database != null) {
                database.close();
            }
        }

        // True also when the table is empty or no registered row matched.
        return true;
    }

    /**
     * Delete the database. Make sure that database is closed before deleting
     * 
     * @param database Database object
     */
    private void deleteDatabase(SQLiteDatabase database) {

        if (database != null) {
            // Closed first so the file is not deleted while open. A null database leaves the file
            // in place.
            database.close();

            File file = JeeOPlusDB.getInstance().getFullDatabasePath();
            file.delete();
        }
    }

    /**
     * Is user registered
     * 
     * @return user is registered or not
     */
    public boolean isAvailable() {
        return mIsAvailable;
    }

    /**
     * Is user logged in or not
     * 
     * @return Is user logged in
     */
    public boolean isLoggedIn() {
        return mIsLoggedIn;
    }

    /**
     * Region of the user
     * 
     * @return region. 'int'
     */
    public int getRegion() {
        return mRegion;
    }

    /**
     * Get logged in user name
     * 
     * @return logged in user name
     */
    public String getLoggedInUserName() {
        return mLoggedInUserName;
    }

    /**
     * Get login password
     * 
     * @return login password
     */
    public String getLoggedInPassword() {
        return mLoggedInPassword;
    }

}
