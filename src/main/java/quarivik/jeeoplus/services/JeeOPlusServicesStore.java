/*
 * Keeps per-service string data in a local SQLite table of (id, key, data) rows, through one
 * process-wide instance made by initializeJeeOPlusServicesStore. The public load, save and delete
 * methods each pick a service id constant and pass it to shared helpers. Those helpers open the
 * database lazily through initializeStore and getServicesDB. Authorization data uses the empty
 * key, so it acts as a single row, while booking status data uses one row per caller key. Errors
 * are passed to CoreApplication.trackException rather than thrown, and close releases the database
 * until the next access reopens it.
 */
package quarivik.jeeoplus.services;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.utils.ParcelableNameValuePair;
import quarivik.jeeoplus.datastore.JeeOPlusDataStore;

public class JeeOPlusServicesStore
{
    private static final int    DATABASE_VERSION = 1;
    private static final String SERVICES_TABLE_NAME = "services";

    private static final String COLUMN_ID   = "id";
    private static final String COLUMN_KEY  = "key";
    private static final String COLUMN_DATA = "data";

    /**
     * Values for the id column; a row is identified by id plus key.
     */
    private static final String SERVICES_DOTCABS_ID = "0";
    private static final String SERVICES_UBER_AUTHORIZATION_ID = "1";
    private static final String SERVICES_UBER_REQUEST_ID = "2";
    /**
     * Key for services that keep a single row.
     */
    private static final String SERVICES_NOKEY = "";

    /**
     * Null until initializeJeeOPlusServicesStore runs; getInstance returns it as is.
     */
    private static JeeOPlusServicesStore ourInstance = null;

    /**
     * Both are created on first access and dropped by close.
     */
    private ServicesDBHelper   mServicesDBHelper = null;
    private SQLiteDatabase     mServicesDB = null;

    /**
     * A second call keeps the first instance.
     */
    public static void initializeJeeOPlusServicesStore() {
        if (ourInstance == null) {
            ourInstance = new JeeOPlusServicesStore();
        }
    }

    public static JeeOPlusServicesStore getInstance() {
        return ourInstance;
    }

    /**
     * Returns the data of the first matching row, or null when there is none; save keeps a single
     * row for the empty key.
     */
    public String loadUberAuthorizationData() {
        ArrayList<ParcelableNameValuePair> data = loadServicesData(SERVICES_UBER_AUTHORIZATION_ID);
        return (data.size() > 0 ? data.get(0).getValue() : null);
    }

    public void saveUberAuthorizationData(String data) {
        saveServicesData(SERVICES_UBER_AUTHORIZATION_ID,SERVICES_NOKEY,data);
    }

    public void deleteUberAuthorizationData() {
        deleteServicesData(SERVICES_UBER_AUTHORIZATION_ID,SERVICES_NOKEY);
    }

    /**
     * Returns every key/data pair for booking status, or an empty list when no rows match or the
     * query fails.
     */
    public ArrayList<ParcelableNameValuePair> loadUberBookingStatusData() {
        return loadServicesData(SERVICES_UBER_REQUEST_ID);
    }

    public void saveUberBookingStatusData(String key, String data) {
        saveServicesData(SERVICES_UBER_REQUEST_ID,key,data);
    }

    public void deleteUberBookingStatusData(String key) {
        deleteServicesData(SERVICES_UBER_REQUEST_ID,key);
    }

    /**
     * Clearing the helper too makes the next access build a new one from the data store's current
     * path.
     */
    public void close() {
        if (mServicesDB != null) {
            mServicesDB.close();
            mServicesDB = null;
        }

        mServicesDBHelper = null;
    }

    /**
     * Builds the helper once, and only when the data store has a database path. It returns true in
     * every case.
     */
    private boolean initializeStore() {
        JeeOPlusDataStore dataStore = JeeOPlusDataStore.getInstance();
        if (mServicesDBHelper == null &&
                dataStore.getServicesDatabasePath() != null) {
                mServicesDBHelper = new ServicesDBHelper(dataStore.getServicesDatabasePath());
        }

        return true;
    }

    /**
     * Opens the writable database on first use and keeps it until close.
     */
    private SQLiteDatabase getServicesDB() {
        if (mServicesDB == null) {
            mServicesDB = mServicesDBHelper.getWritableDatabase();
        }

        return mServicesDB;
    }

    /**
     * Reads all rows for serviceId as key/data pairs. If an exception occurs, the pairs read so
     * far are kept and the exception is tracked.
     */
    private ArrayList<ParcelableNameValuePair> loadServicesData(final String serviceId) {
        Cursor                cursor = null;
        ArrayList<ParcelableNameValuePair> data = null;
        
        if (initializeStore()) {
            data = new ArrayList<>();
            String[] columns =  new String[] {COLUMN_KEY,COLUMN_DATA};
            String   selection = COLUMN_ID + "=?";
            String[] selectionArgs = new String[] {serviceId};
            
            try {
                cursor = getServicesDB().query(false, SERVICES_TABLE_NAME, columns, 
                    selection, selectionArgs, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        ParcelableNameValuePair pair = new ParcelableNameValuePair(cursor.getString(0),
                                                                                   cursor.getString(1));
                        data.add(pair);
                    }
                }
            } catch (Exception e) {
                CoreApplication.trackException(e);
            } finally {
                // The cursor is closed on both success and failure.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return data;
    }
    
    /**
     * Upsert on (serviceId, key): saving the empty key twice under the authorization id updates
     * the first row instead of adding a second.
     */
    private void saveServicesData(String serviceId, String key, String data) {
        if (!initializeStore()) {
            CoreApplication.trackException(new Exception("Failed to save services data"));
        } else {
            ContentValues values = createServiceContentValues(serviceId,key,data);
            
            if (isServiceDataAvailable(serviceId,key)) {
                String selection = COLUMN_ID + "=? and " + COLUMN_KEY + "=?";
                String[] selectionArgs = new String[] {serviceId,key};
                
                try {
                    // update returns the number of matched rows, and 0 is tracked as a failure.
                    if (getServicesDB().update(SERVICES_TABLE_NAME,
                                               values,
                                               selection,
                                               selectionArgs) == 0) {
                        CoreApplication.trackException(new Exception("Failed to update services data"));
                    }
                } catch (Exception e) {
                    CoreApplication.trackException(e);
                }

            } else {
                
                try {
                    // insert returns -1 on failure instead of throwing, including a NOT NULL
                    // violation from null data.
                    if (getServicesDB().insert(SERVICES_TABLE_NAME, null, values) == -1) {
                        CoreApplication.trackException(new Exception("Failed to insert services data"));
                    }
                } catch (Exception e) {
                    CoreApplication.trackException(e);
                }
            }
        }
    }

    private void deleteServicesData(String serviceId, String key) {
        // Opens the database if needed, like load and save.
        if (initializeStore()) {
            // Values are bound as arguments, so key text needs no escaping. A key with no matching
            // row leaves the table unchanged.
            String sqlStr = "delete from "+SERVICES_TABLE_NAME+" where "+COLUMN_ID + " = ? and "+ COLUMN_KEY + " = ?" + ";";
            try {
                getServicesDB().execSQL(sqlStr, new Object[] {serviceId, key});
            } catch (Exception e) {
                CoreApplication.trackException(e);
            }
        }
    }

    /**
     * A query error is tracked and reported as absent, which sends saveServicesData down the
     * insert path.
     */
    private boolean isServiceDataAvailable(String serviceId, String key) {
        Cursor cursor = null;
        String[] columns =  new String[] {COLUMN_ID,COLUMN_KEY};
        String   selection = COLUMN_ID + "=? and " + COLUMN_KEY + "=?";
        String[] selectionArgs = new String[] {serviceId,key};      
        
        try {
            cursor = getServicesDB().query(false, SERVICES_TABLE_NAME, columns, 
                selection, selectionArgs, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return false;
    }

    private ContentValues createServiceContentValues(final String  id,
                                                     final String  key,
                                                     final String  data) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID,   id);
        values.put(COLUMN_KEY,  key);
        values.put(COLUMN_DATA, data);
        
        return values;
     }

    /**
     * Opens the database at the full path from JeeOPlusDataStore with the application context;
     * onCreate runs when the file has no schema yet.
     */
    private class ServicesDBHelper extends SQLiteOpenHelper
    {
        public ServicesDBHelper(final String databaseFullPath) {
            super(JeeOPlusApplication.getInstance(), databaseFullPath, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // No primary key or unique constraint, so one row per (id, key) holds only through
            // saveServicesData's check. SQLite does not enforce the VARCHAR lengths.
            StringBuilder create = new StringBuilder();
            create.append("CREATE TABLE ").append(SERVICES_TABLE_NAME).append("(")
                  .append(COLUMN_ID).append(" INT NOT NULL, ")
                  .append(COLUMN_KEY).append(" VARCHAR(512) NOT NULL, ")
                  .append(COLUMN_DATA).append(" VARCHAR(8192) NOT NULL ")
                  .append(");");
            try {
                db.execSQL(create.toString());
            } catch (Exception e) {
                CoreApplication.trackException(e);
            }
        }

        /**
         * Never called while DATABASE_VERSION stays 1.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

        }
    }
}
