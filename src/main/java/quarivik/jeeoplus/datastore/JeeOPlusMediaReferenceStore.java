/*
 * Keeps a reference count per local media path in a one-table SQLite database whose file path
 * comes from JeeOPlusDataStore. storeMediaReference inserts a row or adds to its count,
 * deleteMediaReference takes one away and drops the row at zero, and getMediaReferenceCount reads
 * the count. Each public method runs under one ReentrantLock around the lazily created helper and
 * database handle, so a read followed by a write is never interleaved with another caller. closeDB
 * releases both, and the next call reopens them at the current user's path.
 */
package quarivik.jeeoplus.datastore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.core.CoreApplication;

public class JeeOPlusMediaReferenceStore {
    private static final String TABLE_NAME = "mediareferencecount";
    private static final String COLUMN_LOCAL_IMAGE_PATH = "localimagepath";
    private static final String COLUMN_REFERENCE_COUNT = "referencecount";
    private static final int DATABASE_VERSION = 1;

    /**
     * Null until first use and reset by closeDB. The helper is created before the database handle.
     */
    private MediaReferenceDBHelper mMediaReferenceCountDBHelper;
    private SQLiteDatabase mMediaReferenceCountDB;
    private ReentrantLock mLock = new ReentrantLock();

    private static JeeOPlusMediaReferenceStore ourInstance = null;

    /**
     * Synchronized so concurrent first calls still share one instance.
     */
    public static synchronized JeeOPlusMediaReferenceStore getInstance() {
        if (ourInstance == null) {
            ourInstance = new JeeOPlusMediaReferenceStore();
        }

        return ourInstance;
    }

    public void storeMediaReference(String localImagePath) {
        storeMediaReference(localImagePath, 1);
    }

    /**
     * The lookup and the insert or update run under the same lock, so two callers can't both
     * insert a row for one path. For example, a stored count of 2 plus a referenceCount of 3
     * updates the row to 5. Failures are tracked and not thrown.
     */
    public void storeMediaReference(String localImagePath, int referenceCount) {
        try {
            mLock.lock();

            if (initializeReferenceStore()) {
                Integer count = getMediaReferenceCountInternal(localImagePath);
                if (count == null) {
                    ContentValues cv = new ContentValues();
                    cv.put(COLUMN_LOCAL_IMAGE_PATH, localImagePath);
                    cv.put(COLUMN_REFERENCE_COUNT, referenceCount);

                    if (getMediaReferenceCountDB().insert(TABLE_NAME, null, cv) == -1) {
                        CoreApplication.trackException(new Exception("Insert to media reference table failed"));
                    }
                } else {
                    updateMediaReferenceCountData(localImagePath, count.intValue() + referenceCount);
                }
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * A path with no row counts as already released and returns true. A count of 1 becomes 0 and
     * the row is deleted, while a count of 3 is updated to 2. A RuntimeException from the query
     * gives false.
     */
    public boolean deleteMediaReference(String localImagePath) {
        try {
            mLock.lock();

            if (!initializeReferenceStore()) {
                return false;
            }

            Integer count = getMediaReferenceCountInternal(localImagePath);
            if (count == null) {
                return true;
            }

            --count;
            if (count == 0) {
                return deleteMediaReferenceCountData(localImagePath);
            } else {
                updateMediaReferenceCountData(localImagePath, count);
            }
        } catch (RuntimeException e) {
            return false;
        } finally {
            mLock.unlock();
        }

        return false;
    }

    /**
     * The next call reopens the database through initializeReferenceStore and
     * getMediaReferenceCountDB.
     */
    public void closeDB() {
        try {
            mLock.lock();
            closeMediaReferenceCountDB();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Returns null both for a path with no row and for a failed query.
     */
    public Integer getMediaReferenceCount(String localImagePath) {
        try {
            mLock.lock();

            if (!initializeReferenceStore()) {
                return null;
            }

            return getMediaReferenceCountInternal(localImagePath);
        } catch (RuntimeException e) {
            return null;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Caller must hold mLock. Returns null for a missing row, rethrows a failed query, and
     * reads only the first matching row.
     */
    private Integer getMediaReferenceCountInternal(String localImagePath) {
        Cursor cursor = null;
        try {
            String[] columns = {COLUMN_REFERENCE_COUNT};
            String selection = COLUMN_LOCAL_IMAGE_PATH + "=?";
            String[] selectionArgs = {localImagePath};
            cursor = getMediaReferenceCountDB().query(false, TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Returns true even if no row matched. Only a thrown exception gives false.
     */
    private boolean deleteMediaReferenceCountData(String localImagePath) {
        try {
            String whereClause = COLUMN_LOCAL_IMAGE_PATH + " = ?";
            String[] whereArgs = {localImagePath};
            getMediaReferenceCountDB().delete(TABLE_NAME, whereClause, whereArgs);
        } catch (Exception e) {
            CoreApplication.trackException(e);
            return false;
        }

        return true;
    }

    /**
     * Returns the number of rows changed, and a result of 0 is reported through trackException.
     */
    private int updateMediaReferenceCountData(String localImagePath, int count) {
        int updateResult = 0;
        try {
            ContentValues args = new ContentValues();
            args.put(COLUMN_REFERENCE_COUNT, count);

            String whereClause = COLUMN_LOCAL_IMAGE_PATH + "=?";
            String[] whereArgs = {localImagePath};
            updateResult = getMediaReferenceCountDB().update(TABLE_NAME, args, whereClause, whereArgs);

            if (updateResult == 0) {
                CoreApplication.trackException(new Exception("Update to media reference table failed"));
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }

        return updateResult;
    }

    /**
     * Needs the helper, so every caller runs initializeReferenceStore first. The writable database
     * is opened on first use.
     */
    private SQLiteDatabase getMediaReferenceCountDB() {
        if (mMediaReferenceCountDB == null) {
            mMediaReferenceCountDB = mMediaReferenceCountDBHelper.getWritableDatabase();
        }

        return mMediaReferenceCountDB;
    }

    /**
     * The database path is read only when the helper is built, so after closeDB the path is taken
     * again for whoever is signed in then.
     */
    private boolean initializeReferenceStore() {
        if (mMediaReferenceCountDBHelper == null) {
            mMediaReferenceCountDBHelper = new MediaReferenceDBHelper(JeeOPlusDataStore.getInstance().getMediaReferenceCountDatabasePath());
        }
        return true;
    }

    private void closeMediaReferenceCountDB() {
        if (mMediaReferenceCountDB != null) {
            mMediaReferenceCountDB.close();
            mMediaReferenceCountDB = null;
        }

        mMediaReferenceCountDBHelper = null;
    }

    /**
     * onCreate runs when the file has no schema yet. The table has no key or unique constraint on
     * the path, so duplicate rows are avoided only by the lookup before insert in
     * storeMediaReference.
     */
    private class MediaReferenceDBHelper extends SQLiteOpenHelper {
        public MediaReferenceDBHelper(String databaseFullPath) {
            super(JeeOPlusApplication.getInstance(), databaseFullPath, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String schema = "CREATE TABLE " + TABLE_NAME + "(";
            schema += COLUMN_LOCAL_IMAGE_PATH + " VARCHAR(250) NOT NULL, ";
            schema += COLUMN_REFERENCE_COUNT + " INT NOT NULL";
            schema += " );";

            try {
                db.execSQL(schema);
            } catch (Exception ex) {
                CoreApplication.trackException(ex);
            }
        }

        /**
         * Left empty: the database version is 1.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
