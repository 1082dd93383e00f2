package quarivik.jeeoplus.pubsubtrends;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.datastore.JeeOPlusDataStore;
import quarivik.jeeoplus.services.restaurant.data.LocationItemData;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

/**
 * The trends items of the logged-in user, kept as PubSubStoryDB keeps story items: one row per
 * item received from the trends node, with its sent time, local receipt time and read state, and
 * its image downloaded into the trends folder. A metadata row keeps the time of the last clear
 * all, so items sent before it are not stored again. Instances are cheap: each call opens the
 * user's pubsub_jeeoplusteam.db and closes it again, under one lock shared by all instances.
 */
public class JeeOPlusTeamDB {

    private static final String TABLE_NAME = "pubsub_jeeoplusteam";
    private static final String METADATA_TABLE_NAME = "metadata";
    private static final int DATABASE_VERSION = 1;
    private static final byte IS_UNREAD = 1;
    private static final byte IS_READ = 0;
    private static final String COLUMN_SEQNO = "seq";
    private static final String COLUMN_ISUNREAD = "isunread";
    private static final String COLUMN_REGION = "region";
    private static final String COLUMN_SENTTIME = "senttime";
    private static final String COLUMN_TIME = "time";
    private static final String COLUMN_SUBTYPE = "subtype";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_MESSAGE = "message";
    private static final String COLUMN_IMAGE_LOCALPATH = "imagelocalpath";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_SERVICETYPEDATA = "servicedata";
    private static final String COLUMN_METADATA_LAST_DELETE_TIME = "lastdeletetime";

    /**
     * Sub types 10 (collection), 11 (category) and 12 (establishment) are restaurant items.
     */
    private static final int SUBTYPE_RESTAURANT_FIRST = 10;
    private static final int SUBTYPE_RESTAURANT_LAST = 12;

    /**
     * The order fixes the column indexes getDataFromCursor reads.
     */
    private static final String[] COLUMNS_LIST = {COLUMN_REGION, COLUMN_TIME, COLUMN_SUBTYPE, COLUMN_TITLE,
            COLUMN_MESSAGE, COLUMN_IMAGE_LOCALPATH, COLUMN_URL, COLUMN_SERVICETYPEDATA};

    private static final ReentrantLock sLock = new ReentrantLock();

    public static class TrendsData {
        public long mTime;
        public int mSubType;
        public String mTitle;
        public String mMessageText;
        /**
         * The local path of the downloaded image, or null.
         */
        public String mImageUrl;
        public String mUrl;
    }

    /**
     * A restaurant item: its list (collection, category or establishment id) at a location.
     */
    public static class RestaurantTrendsData extends TrendsData {
        public int mRegion;
        public String mLocation;
        public String mCountPlaces;
        public String mItemTitle;
        public int mDataId;
        public LocationItemData mLocationItemData;
    }

    public JeeOPlusTeamDB() {
    }

    /**
     * Stores a received item with time as its local receipt time, downloading its image first.
     * Returns false for an item already stored, one sent before the last clear all, or when the
     * insert fails.
     */
    public boolean storeData(JeeOPlusTeam.HeadlineData headlineData, long time) {
        if (isDataPresent(headlineData.getTime()) || isBeforeLastDeleteTime(headlineData.getTime())) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_ISUNREAD, IS_UNREAD);
        values.put(COLUMN_REGION, headlineData.getRegion());
        values.put(COLUMN_SENTTIME, headlineData.getTime());
        values.put(COLUMN_TIME, time);
        values.put(COLUMN_SUBTYPE, headlineData.hasSubType() ? headlineData.getSubType() : 0);
        if (headlineData.hasTitle()) {
            values.put(COLUMN_TITLE, headlineData.getTitle());
        }
        if (headlineData.hasMessageText()) {
            values.put(COLUMN_MESSAGE, headlineData.getMessageText());
        }
        if (headlineData.hasUrl()) {
            values.put(COLUMN_URL, headlineData.getUrl());
        }
        if (headlineData.hasServiceData()) {
            values.put(COLUMN_SERVICETYPEDATA, headlineData.getServiceData());
        }

        // A blocking download, done before the lock is taken. A failed download stores no path.
        if (headlineData.hasImageUrl()) {
            String directory = JeeOPlusDataStore.getInstance().getExternalJeeOPlusTrendsDirectory();
            if (directory != null) {
                String extension = FilenameUtils.getExtension(headlineData.getImageUrl());
                String localPath = directory + File.separator + headlineData.getTime() + (extension.isEmpty() ? "" : "." + extension);
                if (JeeOPlusHttpRequestService.downloadFile(headlineData.getImageUrl(), localPath, null)) {
                    values.put(COLUMN_IMAGE_LOCALPATH, localPath);
                }
            }
        }

        SQLiteDatabase db = null;
        try {
            sLock.lock();
            // Checked again: a clear all may have happened during the download.
            if (isBeforeLastDeleteTime(headlineData.getTime())) {
                return false;
            }
            db = openDB();
            // Checked again: another caller may have stored the item during the download.
            if (isDataPresent(db, headlineData.getTime())) {
                return false;
            }
            return db.insert(TABLE_NAME, null, values) != -1;
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            closeDB(db);
            sLock.unlock();
        }

        return false;
    }

    /**
     * Every stored item, oldest received first.
     */
    public ArrayList<TrendsData> getData() {
        ArrayList<TrendsData> dataList = new ArrayList<TrendsData>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            sLock.lock();
            db = openDB();
            cursor = db.query(false, TABLE_NAME, COLUMNS_LIST, null, null, null, null, COLUMN_TIME + " ASC", null);
            while (cursor != null && cursor.moveToNext()) {
                dataList.add(getDataFromCursor(cursor));
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDB(db);
            sLock.unlock();
        }

        return dataList;
    }

    public int getUnreadMessagesCount() {
        int count = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            sLock.lock();
            db = openDB();
            cursor = db.rawQuery("select count(*) from " + TABLE_NAME + " where " + COLUMN_ISUNREAD + "=?",
                    new String[]{Byte.toString(IS_UNREAD)});
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDB(db);
            sLock.unlock();
        }

        return count;
    }

    public void markAllMessagesRead() {
        SQLiteDatabase db = null;
        try {
            sLock.lock();
            db = openDB();
            ContentValues values = new ContentValues();
            values.put(COLUMN_ISUNREAD, IS_READ);
            db.update(TABLE_NAME, values, COLUMN_ISUNREAD + "=?", new String[]{Byte.toString(IS_UNREAD)});
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            closeDB(db);
            sLock.unlock();
        }
    }

    /**
     * Clear all: deletes every item and the downloaded images, and records the time, so items sent
     * up to now are not stored again when they are pulled.
     */
    public boolean purgeAllRecords() {
        SQLiteDatabase db = null;
        try {
            sLock.lock();
            db = openDB();
            db.delete(TABLE_NAME, null, null);
            JeeOPlusDataStore.getInstance().removeJeeOPlusTrendsDirectory();

            ContentValues values = new ContentValues();
            values.put(COLUMN_METADATA_LAST_DELETE_TIME, Calendar.getInstance().getTimeInMillis());
            if (db.update(METADATA_TABLE_NAME, values, null, null) == 0) {
                db.insert(METADATA_TABLE_NAME, null, values);
            }
            return true;
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            closeDB(db);
            sLock.unlock();
        }

        return false;
    }

    /**
     * True when an item with this sent time was sent at or before the last clear all. False when
     * there was none.
     */
    public boolean isBeforeLastDeleteTime(long sentTime) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            sLock.lock();
            db = openDB();
            cursor = db.query(false, METADATA_TABLE_NAME, new String[]{COLUMN_METADATA_LAST_DELETE_TIME}, null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return sentTime <= cursor.getLong(0);
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDB(db);
            sLock.unlock();
        }

        return false;
    }

    /**
     * True when an item with this sent time is stored.
     */
    public boolean isDataPresent(long sentTime) {
        SQLiteDatabase db = null;
        try {
            sLock.lock();
            db = openDB();
            return isDataPresent(db, sentTime);
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            closeDB(db);
            sLock.unlock();
        }

        return false;
    }

    private boolean isDataPresent(SQLiteDatabase db, long sentTime) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select count(*) from " + TABLE_NAME + " where " + COLUMN_SENTTIME + "=?",
                    new String[]{Long.toString(sentTime)});
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Restaurant items read their list and location from the item's service data, a JSON object:
     * {"location": label, "countplaces": text, "itemtitle": list name, "dataid": list id,
     * "locationdata": {"id", "entitytype", "title", "latitude", "longitude", "cityid", "cityname",
     * "countryid", "countryname"}}.
     */
    private TrendsData getDataFromCursor(Cursor cursor) {
        int subType = cursor.getInt(2);
        String serviceData = cursor.isNull(7) ? null : cursor.getString(7);
        TrendsData trendsData;

        if (subType >= SUBTYPE_RESTAURANT_FIRST && subType <= SUBTYPE_RESTAURANT_LAST) {
            RestaurantTrendsData restaurantTrendsData = new RestaurantTrendsData();
            restaurantTrendsData.mRegion = cursor.getInt(0);
            if (serviceData != null) {
                try {
                    JSONObject jsonObject = new JSONObject(serviceData);
                    restaurantTrendsData.mLocation = jsonObject.optString("location", null);
                    restaurantTrendsData.mCountPlaces = jsonObject.optString("countplaces", null);
                    restaurantTrendsData.mItemTitle = jsonObject.optString("itemtitle", null);
                    restaurantTrendsData.mDataId = jsonObject.optInt("dataid");
                    JSONObject locationObject = jsonObject.optJSONObject("locationdata");
                    if (locationObject != null) {
                        LocationItemData locationItemData = new LocationItemData();
                        locationItemData.setId(locationObject.optInt("id"));
                        locationItemData.setEntityType(locationObject.optString("entitytype", null));
                        locationItemData.setTitle(locationObject.optString("title", null));
                        locationItemData.setLatitude(locationObject.optDouble("latitude", 0));
                        locationItemData.setLongitude(locationObject.optDouble("longitude", 0));
                        locationItemData.setCityId(locationObject.optInt("cityid"));
                        locationItemData.setCityName(locationObject.optString("cityname", null));
                        locationItemData.setCountryId(locationObject.optInt("countryid"));
                        locationItemData.setCountryName(locationObject.optString("countryname", null));
                        restaurantTrendsData.mLocationItemData = locationItemData;
                    }
                } catch (Exception e) {
                    CoreApplication.trackException(e);
                }
            }
            trendsData = restaurantTrendsData;
        } else {
            trendsData = new TrendsData();
        }

        trendsData.mTime = cursor.getLong(1);
        trendsData.mSubType = subType;
        trendsData.mTitle = cursor.isNull(3) ? null : cursor.getString(3);
        trendsData.mMessageText = cursor.isNull(4) ? null : cursor.getString(4);
        trendsData.mImageUrl = cursor.isNull(5) ? null : cursor.getString(5);
        trendsData.mUrl = cursor.isNull(6) ? null : cursor.getString(6);
        return trendsData;
    }

    private SQLiteDatabase openDB() {
        return new DBHelper(JeeOPlusDataStore.getInstance().getPubSubJeeOPlusTeamDatabasePath()).getWritableDatabase();
    }

    private void closeDB(SQLiteDatabase db) {
        if (db != null) {
            db.close();
        }
    }

    private class DBHelper extends SQLiteOpenHelper {
        private static final String CREATE_TABLE_SQLSTRING = "CREATE TABLE " + TABLE_NAME + "(" + COLUMN_SEQNO
                + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + COLUMN_ISUNREAD + " TINYINT NOT NULL, " + COLUMN_REGION
                + " INT NOT NULL, " + COLUMN_SENTTIME + " BIGINT NOT NULL, " + COLUMN_TIME + " BIGINT NOT NULL, "
                + COLUMN_SUBTYPE + " INT, " + COLUMN_TITLE + " VARCHAR(256), " + COLUMN_MESSAGE + " VARCHAR(8192), "
                + COLUMN_IMAGE_LOCALPATH + " VARCHAR(1024), " + COLUMN_URL + " VARCHAR(1024), "
                + COLUMN_SERVICETYPEDATA + " VARCHAR(4096) );";

        private static final String CREATE_METADATA_TABLE_SQLSTRING = "CREATE TABLE " + METADATA_TABLE_NAME + "("
                + COLUMN_SEQNO + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + COLUMN_METADATA_LAST_DELETE_TIME + " BIGINT );";

        public DBHelper(String databaseFullPath) {
            super(JeeOPlusApplication.getInstance(), databaseFullPath, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(CREATE_TABLE_SQLSTRING);
            } catch (Exception e) {
                CoreApplication.trackException(e);
            }

            try {
                db.execSQL(CREATE_METADATA_TABLE_SQLSTRING);
            } catch (Exception e) {
                CoreApplication.trackException(e);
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
