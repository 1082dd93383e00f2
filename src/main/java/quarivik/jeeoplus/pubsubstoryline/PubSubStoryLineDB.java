/*
 * Keeps a single SQLite table of storyline headlines, turning each incoming or own headline into a
 * row and each row back into a StoryLineData object. Every public method takes mLock, calls
 * initializeStore to create the helper lazily, and reaches the table through getStoryLineDB, which
 * opens the writable database on first use. The private helpers that query the table take no lock
 * and rely on their caller holding it. Local media files are tracked in
 * JeeOPlusMediaReferenceStore: a reference is added after a successful insert, and it is dropped
 * when a row is deleted or purged. The table is capped near MAX_ROWS by trimming its oldest rows
 * before each insert.
 */
package quarivik.jeeoplus.pubsubstoryline;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.datastore.JeeOPlusDataStore;
import quarivik.jeeoplus.datastore.JeeOPlusMediaReferenceStore;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.ui.gif.GifDrawable;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/**
 * Shared through its instance fields, so every method that touches mDBHelper or mStoryLineDB does
 * so under mLock; closeDB resets both, and the next public call recreates them.
 */
public class PubSubStoryLineDB
{
  private static final String TABLE_NAME = "pubsub_storyline";

  private static final String COLUMN_TIME = "time";
  /**
   * Autoincrement primary key; it is never read back, and rows are looked up by sent time instead.
   */
  private static final String COLUMN_SEQNO = "seq";
  private static final String COLUMN_TYPE = "type";
  private static final String COLUMN_SENTTIME = "senttime";
  private static final String COLUMN_ISUNREAD = "isunread";
  private static final String COLUMN_USERNAME = "username";
  private static final String COLUMN_READ_COUNT = "readcount";
  private static final String COLUMN_READ_USERNAMES = "readusernames";
  private static final String COLUMN_DISPLAYNAME = "displayname";
  private static final String COLUMN_MESSAGE = "message";
  private static final String COLUMN_IMAGEURL = "imageurl";
  private static final String COLUMN_IMAGE_LOCALPATH = "imagelocalpath";
  private static final String COLUMN_IMAGE_ISANIMATED = "imageisanimated";
  private static final String COLUMN_VIDEOURL = "videourl";
  private static final String COLUMN_VIDEO_LOCALPATH = "videolocalpath";
  private static final String COLUMN_MEDIATHUMBNAIL = "mediathumbnail";
  private static final String COLUMN_SHARE_INFO = "shareinfo";
  private static final String COLUMN_MEDIATRANSFERSTATUS = "transferstatus";
  private static final String COLUMN_SUBTYPE = "subtype";
  private static final String COLUMN_MESSAGESTATUS = "messagestatus";
  private static final String COLUMN_TEXT_BACKGROUNDCOLOR = "textbkcolor";
  private static final String COLUMN_TEXT_SIZE = "textsize";
  private static final String COLUMN_TEXT_TYPEFACE = "texttypeface";
  private static final String COLUMN_LATITUDE = "latitude";
  private static final String COLUMN_LONGITUDE = "longitude";
  private static final String COLUMN_ADDRESS = "address";

  /**
   * Column order is a contract with getStoryLineData, which reads by position with an incrementing
   * index, so adding or moving an entry here needs the same change there. The list leaves out time
   * and seq, so the sent time is what fills mTime on read.
   */
  private static final String[] COLUMNS_LIST = {
    COLUMN_SENTTIME, COLUMN_ISUNREAD, COLUMN_READ_COUNT, COLUMN_USERNAME, COLUMN_DISPLAYNAME, COLUMN_MESSAGE, COLUMN_IMAGEURL, COLUMN_IMAGE_LOCALPATH, COLUMN_IMAGE_ISANIMATED,
    COLUMN_VIDEOURL, COLUMN_VIDEO_LOCALPATH, COLUMN_MEDIATHUMBNAIL, COLUMN_SHARE_INFO, COLUMN_SUBTYPE, COLUMN_READ_USERNAMES, COLUMN_MEDIATRANSFERSTATUS, 
    COLUMN_TYPE, COLUMN_MESSAGESTATUS, COLUMN_TEXT_BACKGROUNDCOLOR, COLUMN_TEXT_SIZE, COLUMN_TEXT_TYPEFACE, COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_ADDRESS
  };

  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers, which must
   * then reach the matching upgradeToVersion method.
   */
  private static final int DATABASE_VERSION = 3;
  private static final byte IS_READ = 0;
  private static final byte IS_UNREAD = 1;
  /**
   * Stored in the imageisanimated column; 0 or NULL means not animated. getStoryLineData maps both
   * non-zero values back to mIsAnimatedImage true.
   */
  private static final byte IS_ANIMATED_IMAGE_WITH_EFFECTS = 1;
  private static final byte IS_ANIMATED_IMAGE_NO_EFFECTS = 2;
  /**
   * Message status values kept in the messagestatus column: IS_UNKNOWN is the read default for
   * NULL, and setMessageStatus writes IS_NOTSENT or IS_DELIVERED. getPendingMessages selects rows
   * holding IS_NOTSENT.
   */
  public static final byte IS_UNKNOWN = 0;
  public static final byte IS_NOTSENT = 1;
  public static final byte IS_DELIVERED = 2;

  /**
   * purgeMessageRecordsIfNeeded trims once the count is above MAX_ROWS, and only when the trim
   * size computed from it exceeds MIN_ROWS.
   */
  private static final int MAX_ROWS = 128;
  private static final int MIN_ROWS = 10;

  private DBHelper mDBHelper = null;
  private SQLiteDatabase mStoryLineDB = null;
  /**
   * Guards the lazily created helper and database handle as well as every read-modify-write on the
   * table, such as updateReadCounts.
   */
  private ReentrantLock mLock = new ReentrantLock();

  /**
   * In-memory form of one row, filled either by storeData from a headline or by getStoryLineData
   * from a cursor.
   */
  public static class StoryLineData
  {
    /**
     * Sent time of the headline, which is also the key used by every lookup, update and delete in
     * this class.
     */
    public long mTime;
    /**
     * True when the row belongs to the local user: set from isSelf on store, and from comparing
     * the user name with the own bare JID on read.
     */
    public boolean mPosition;
    public boolean mIsUnread;
    public int mReadCount;
    public byte mMediaTransferStatus;
    public String mUserName;
    public String mDisplayName;
    public String mShareInfo;
    public String mMessageText;
    public String mImageUrl;
    public String mImageLocalPath;
    public String mVideoUrl;
    public String mVideoLocalPath;
    /**
     * Holds a decoded video or image thumbnail, or, through getStickerBitmap, a bitmap decoded
     * from mStickerData or the warning drawable.
     */
    public Bitmap mMediaThumbnail;
    /**
     * One encoded entry per reader, split from the newline-joined readusernames column; entries
     * are produced by PubSubStoryLineHelper.encodeReadUserData.
     */
    public ArrayList<String> mReadUserNames = new ArrayList<String>();
    public int mSubType;
    public int mType = JeeOPlusStoryLine.HeadlineData.Type.Message_VALUE;
    /**
     * Raw media blob, kept undecoded only for the sticker bitmap and sticker GIF sub types.
     */
    public byte[] mStickerData;
    public boolean mIsAnimatedImage;
    public boolean mHasAnimationEffects;
    public byte mMessageStatus;
    public int mTextBackgroundColorId;
    public int mTextSizeId;
    public int mTextTypefaceId;
    public double mLatitude;
    public double mLongitude;
    public String mAddress;

    public boolean hasMediaTransferStatus()
    {
      if (mMediaTransferStatus == JeeOPlusConstants.MEDIA_TRANSFER_STATUS_NONE) { return true; } else { return false; }
    }

    public boolean isMediaTransferInProgress()
    {
      if (mMediaTransferStatus == JeeOPlusConstants.MEDIA_TRANSFER_STATUS_INPROGRESS) { return true; } else { return false; }
    }

    public boolean isMediaTransferComplete()
    {
      if (mMediaTransferStatus == JeeOPlusConstants.MEDIA_TRANSFER_STATUS_COMPLETE) { return true; } else { return false; }
    }

    public boolean isMediaTransferError()
    {
      if (mMediaTransferStatus == JeeOPlusConstants.MEDIA_TRANSFER_STATUS_ERROR) { return true; } else { return false; }
    }

    public boolean isMediaTransferCancelled()
    {
      if (mMediaTransferStatus == JeeOPlusConstants.MEDIA_TRANSFER_STATUS_CANCELLED) { return true; } else { return false; }
    }

    /**
     * True only when both an image URL and a video URL are set.
     */
    public boolean isExternalVideoStory()
    {
      if (mImageUrl != null && mVideoUrl != null) { return true; } else { return false; }
    }

    /**
     * Returns null when mStickerData is null or cannot be turned into a GifDrawable, because every
     * exception from the constructor is swallowed.
     */
    public GifDrawable getStickerGifDrawable()
    {
      GifDrawable gifDrawable = null;
      try
      {
        gifDrawable = new GifDrawable(mStickerData);
      } catch (Exception  ex)
      {

      }

      return gifDrawable;
    }

    /**
     * Decodes lazily and caches the result in mMediaThumbnail, so a thumbnail set earlier is
     * returned as is and the sticker bytes are not decoded again.
     */
    public Bitmap getStickerBitmap()
    {
      if (mMediaThumbnail == null) {
        if (mStickerData != null)
        {
          mMediaThumbnail = BitmapFactory.decodeByteArray(mStickerData, 0, mStickerData.length);
        } else
        {
          // Without sticker bytes the warning drawable is cached instead, so later calls keep
          // returning it.
          mMediaThumbnail = BitmapFactory.decodeResource(JeeOPlusApplication.getInstance().getResources(), R.drawable.warning_yellow);
        }
      }

      return mMediaThumbnail;
    }
  }

  /**
   * Inner, not static, so it can call the outer upgradeToVersion methods. One instance lives in
   * mDBHelper until closeStoryLineDB drops it.
   */
  private class DBHelper extends SQLiteOpenHelper
  {
    public DBHelper(String databasePath)
    {
      // The database is opened at the path supplied by JeeOPlusDataStore with the default cursor
      // factory.
      super(JeeOPlusApplication.getInstance(), databasePath, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
      // The fresh schema already has every column added by the version 2 and 3 upgrades, so a new
      // install needs no upgrade step.
      String queryStr = "CREATE TABLE " + TABLE_NAME +
      "(" +
      COLUMN_SEQNO + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
      COLUMN_SENTTIME + " BIGINT NOT NULL, " +
      COLUMN_TIME + " BIGINT NOT NULL, " +
      COLUMN_ISUNREAD + " TINYINT NOT NULL, " +
      COLUMN_USERNAME + " VARCHAR(128) NOT NULL, " +
      COLUMN_READ_COUNT + " INT NOT NULL, " +
      COLUMN_READ_USERNAMES + " VARCHAR(1024), " +
      COLUMN_DISPLAYNAME + " VARCHAR(32), " +
      COLUMN_MESSAGE + " VARCHAR(8192), " +
      COLUMN_IMAGEURL + " VARCHAR(1024), " +
      COLUMN_IMAGE_LOCALPATH + " VARCHAR(1024), " +
      COLUMN_IMAGE_ISANIMATED + " TINYINT, " +
      COLUMN_VIDEOURL + " VARCHAR(1024), " +
      COLUMN_VIDEO_LOCALPATH + " VARCHAR(1024), " +
      COLUMN_MEDIATHUMBNAIL + " BLOB, " +
      COLUMN_MEDIATRANSFERSTATUS + " TINYINT, " +
      COLUMN_SHARE_INFO + " VARCHAR(256), " +
      COLUMN_TYPE + " INT, " +
      COLUMN_SUBTYPE + " INT, " +
      COLUMN_MESSAGESTATUS + " TINYINT, " +
      COLUMN_TEXT_BACKGROUNDCOLOR + " INT, " +
      COLUMN_TEXT_SIZE + " INT, " +
      COLUMN_TEXT_TYPEFACE + " INT, " +
      COLUMN_LATITUDE + " DOUBLE, " +
      COLUMN_LONGITUDE + " DOUBLE, " +
      COLUMN_ADDRESS + " VARCHAR(1024) " +
      ");";

      try
      {
        db.execSQL(queryStr);
      }
      catch (Exception ex)
      {
        // A failure is only reported, so the helper still records the version and later queries
        // fail against the missing table.
        CoreApplication.trackException(ex);
      }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      // Going from version 1 straight to 3 runs the version 2 columns first; the switch below then
      // adds the version 3 columns. For 1 to 2 only case 2 runs, and for 2 to 3 only case 3 runs.
      if (oldVersion < 2 && newVersion > 2)
      {
        upgradeToVersion2(db);
      }

      switch (newVersion)
      {
        case 2:
          upgradeToVersion2(db);
          break;

        case 3:
          upgradeToVersion3(db);
          break;
      }
    }

    /**
     * An empty body replaces SQLiteOpenHelper's default, which throws on a downgrade, so an older
     * build opens a newer file unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
  }

  /**
   * Builds a row and a matching StoryLineData from a headline, inserts it and returns the object,
   * or returns null when the headline is rejected or the insert fails. localMediaPath is used only
   * for the user's own message, as an image path or as a video path depending on isVideoUrl. The
   * lock is taken twice: once for the duplicate checks and once around purge and insert, while
   * building the values in between runs unlocked.
   */
  public StoryLineData storeData(boolean isSelf, JeeOPlusStoryLine.HeadlineData hdlnData, long currentTime, String localMediaPath, boolean isVideoUrl, byte messageStatus)
  {
    StoryLineData newStoryLine = null;
    try
    {
      mLock.lock();
      // Headlines from others are skipped when a row with the same sent time exists, or when the
      // sent time is at or before the last recorded delete or purge; the user's own messages skip
      // both checks.
      if (initializeStore() && !isSelf)
      {
        //For paused history, dont allow if message is already present or new message is before last deleted
        if (isDataPresent(hdlnData.getTime()) || isBeforeLastDeleteTime(hdlnData.getTime())) return null;
      }
    }
    catch (Exception ex)
    {
      // The finally block below still releases the lock on this early return and on the null
      // return above.
      return null;
    }
    finally
    {
      mLock.unlock();
    }

    try
    {
      newStoryLine = new StoryLineData();
      ContentValues values = new ContentValues();

      newStoryLine.mType = hdlnData.getType();
      values.put(COLUMN_TYPE, newStoryLine.mType);

      newStoryLine.mTime = hdlnData.getTime();
      values.put(COLUMN_SENTTIME, newStoryLine.mTime);

      // The local store time goes into its own column; purgeMessageRecordsIfNeeded orders by it,
      // not by sent time.
      values.put(COLUMN_TIME, currentTime);

      newStoryLine.mPosition = isSelf;
      newStoryLine.mIsUnread = !isSelf;
      // Own messages start read and others start unread, which is what getUnreadCount counts.
      values.put(COLUMN_ISUNREAD, isSelf ? IS_READ : IS_UNREAD);

      newStoryLine.mReadCount = 0;
      values.put(COLUMN_READ_COUNT, newStoryLine.mReadCount);

      // The user name is normalised to a bare JID on the app domain, so it can be compared with
      // the own bare JID when rows are read back.
      newStoryLine.mUserName = JeeOPlusConnection.getBareJID(hdlnData.getUserName(), quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN);
      values.put(COLUMN_USERNAME, newStoryLine.mUserName);

      JeeOPlusUserData userData = JeeOPlusUserData.getInstance();
      JeeOPlusUserData.UserData userInfo = userData.getUserData(newStoryLine.mUserName, false);
      // With no cached user data the display name column stays NULL, and reads return null for it.
      if (userInfo != null)
      {
        newStoryLine.mDisplayName = userInfo.mDisplayName;
        values.put(COLUMN_DISPLAYNAME, newStoryLine.mDisplayName);
      }

      newStoryLine.mShareInfo = hdlnData.getShareInfo();
      values.put(COLUMN_SHARE_INFO, newStoryLine.mShareInfo);

      if (hdlnData.hasMessageText())
      {
        newStoryLine.mMessageText = hdlnData.getMessageText();
        values.put(COLUMN_MESSAGE, newStoryLine.mMessageText);
      }

      //Get media first time for self when its a normal message
      if ((isSelf && !isVideoUrl) || hdlnData.hasImageUrl())
      {
        if (isSelf && !isVideoUrl)
        {
          newStoryLine.mImageLocalPath = localMediaPath;

          if (hdlnData.hasImageUrl())
          {
            newStoryLine.mImageUrl = hdlnData.getImageUrl();
            values.put(COLUMN_IMAGEURL, newStoryLine.mImageUrl);
          }
        }
        else
        {
          newStoryLine.mImageUrl = hdlnData.getImageUrl();
          values.put(COLUMN_IMAGEURL, newStoryLine.mImageUrl);
          newStoryLine.mImageLocalPath = PubSubStoryLineHelper.getCachedImage(newStoryLine.mImageUrl, true);
        }

        if (newStoryLine.mImageLocalPath != null)
        {
          values.put(COLUMN_IMAGE_LOCALPATH, newStoryLine.mImageLocalPath);

          // Example: ImageType_AnimatedImageNoAnimation gives mIsAnimatedImage true and
          // mHasAnimationEffects false, which is stored as IS_ANIMATED_IMAGE_NO_EFFECTS (2). A
          // missing image type leaves both false and stores 0.
          if (hdlnData.hasImageType())
          {
            int imageType = hdlnData.getImageType();

            if (imageType == JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_AnimatedImage_VALUE)
            {
              newStoryLine.mIsAnimatedImage = true;
              newStoryLine.mHasAnimationEffects = true;
            }
            else if (imageType == JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_AnimatedImageNoAnimation_VALUE)
            {
              newStoryLine.mIsAnimatedImage = true;
              newStoryLine.mHasAnimationEffects = false;
            }
          }

          if (newStoryLine.mIsAnimatedImage)
          {
            values.put(COLUMN_IMAGE_ISANIMATED, newStoryLine.mHasAnimationEffects ? IS_ANIMATED_IMAGE_WITH_EFFECTS : IS_ANIMATED_IMAGE_NO_EFFECTS);
          }
          else
          {
            values.put(COLUMN_IMAGE_ISANIMATED, 0);
          }
        }
      }

      //Get media first time for self when its a video message
      if ((isSelf && isVideoUrl) || hdlnData.hasVideoUrl())
      {
        if (isSelf && isVideoUrl)
        {
          newStoryLine.mVideoLocalPath = localMediaPath;

          if (hdlnData.hasVideoUrl())
          {
            newStoryLine.mVideoUrl = hdlnData.getVideoUrl();
            values.put(COLUMN_VIDEOURL, newStoryLine.mVideoUrl);
          }
        }
        else
        {
          newStoryLine.mVideoUrl = hdlnData.getVideoUrl();
          values.put(COLUMN_VIDEOURL, newStoryLine.mVideoUrl);
          newStoryLine.mVideoLocalPath = PubSubStoryLineHelper.getCachedVideo(newStoryLine.mVideoUrl);
        }

        if (newStoryLine.mVideoLocalPath != null)
        {
          values.put(COLUMN_VIDEO_LOCALPATH, newStoryLine.mVideoLocalPath);

          //Create in advance as mediathumbnail can be overwritten by media blob
          newStoryLine.mMediaThumbnail = JeeOPlusHelper.createVideoThumbnail(newStoryLine.mVideoLocalPath, MediaStore.Images.Thumbnails.MINI_KIND);
          if (newStoryLine.mMediaThumbnail != null) values.put(COLUMN_MEDIATHUMBNAIL, CoreHelper.getBytes(newStoryLine.mMediaThumbnail, false));
        }
      }

      if (hdlnData.hasSubType())
      {
        newStoryLine.mSubType = hdlnData.getSubType();
        values.put(COLUMN_SUBTYPE, newStoryLine.mSubType);
      }

      if (hdlnData.hasMediaBlob())
      {
        // Stored in the thumbnail column. On read, getStoryLineData keeps it raw for sticker sub
        // types and decodes it as a bitmap for any other sub type.
        newStoryLine.mStickerData = hdlnData.getMediaBlob().toByteArray();
        values.put(COLUMN_MEDIATHUMBNAIL, newStoryLine.mStickerData);
      }

      // Every new row starts with no media transfer; setMediaTransferStatus moves it on later.
      newStoryLine.mMediaTransferStatus = JeeOPlusConstants.MEDIA_TRANSFER_STATUS_NONE;
      values.put(COLUMN_MEDIATRANSFERSTATUS, newStoryLine.mMediaTransferStatus);

      newStoryLine.mMessageStatus = messageStatus;
      values.put(COLUMN_MESSAGESTATUS, newStoryLine.mMessageStatus);

      // Missing optional fields are stored as 0, 0.0 or NULL, which are the same defaults
      // getStoryLineData uses for NULL columns.
      newStoryLine.mTextBackgroundColorId = (hdlnData.hasTextBackgroundColorId() ? hdlnData.getTextBackgroundColorId() : 0);
      values.put(COLUMN_TEXT_BACKGROUNDCOLOR, newStoryLine.mTextBackgroundColorId);

      newStoryLine.mTextSizeId = (hdlnData.hasTextSizeId() ? hdlnData.getTextSizeId() : 0);
      values.put(COLUMN_TEXT_SIZE, newStoryLine.mTextSizeId);

      newStoryLine.mTextTypefaceId = (hdlnData.hasTextTypefaceId() ? hdlnData.getTextTypefaceId() : 0);
      values.put(COLUMN_TEXT_TYPEFACE, newStoryLine.mTextTypefaceId);

      newStoryLine.mLatitude = (hdlnData.hasLatitude() ? hdlnData.getLatitude() : 0.0);
      values.put(COLUMN_LATITUDE, newStoryLine.mLatitude);

      newStoryLine.mLongitude = (hdlnData.hasLongitude() ? hdlnData.getLongitude() : 0.0);
      values.put(COLUMN_LONGITUDE, newStoryLine.mLongitude);

      // The address arrives as bytes and is decoded as UTF-8.
      newStoryLine.mAddress = (hdlnData.hasAddress() ? hdlnData.getAddress().toStringUtf8() : null);
      values.put(COLUMN_ADDRESS, newStoryLine.mAddress);

      boolean isInserted = false;
      try
      {
        mLock.lock();
        if (initializeStore())
        {
          //Delete old data if exceeded max limit
          purgeMessageRecordsIfNeeded();

          // SQLiteDatabase.insert returns -1 on failure instead of throwing.
          isInserted = (getStoryLineDB().insert(TABLE_NAME, null, values) == -1 ? false : true);
        }
      }
      finally
      {
        mLock.unlock();
      }

      if (isInserted)
      {
        // A reference is added only after a successful insert, so a failed insert leaves the store
        // unchanged; delete and purgeMedia remove these references later.
        if (newStoryLine.mImageLocalPath != null) JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(newStoryLine.mImageLocalPath);
        if (newStoryLine.mVideoLocalPath != null) JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(newStoryLine.mVideoLocalPath);

        return newStoryLine;
      }
    }
    catch (Exception ex)
    {
      CoreApplication.trackException(ex);
    }

    return null;
  }

  /**
   * Appends rows to the caller's list, newest sent time first, for the inclusive index range.
   * Example: startIndex 10 and endIndex 19 give the limit "10,10", which SQLite reads as skip 10
   * and take 10. Errors are only reported, so the list may end up partly filled.
   */
  public void getData(ArrayList<StoryLineData> storyLineRecordList, int startIndex, int endIndex)
  {
    Cursor cursor = null;
    try
    {
      mLock.lock();
      if (!initializeStore()) return;

      int countOfItems = endIndex - startIndex + 1;
      String limitCount = Integer.toString(startIndex) + "," + Integer.toString(countOfItems);

      // Fetched once per call and used to set mPosition on each row.
      String selfBareJID = JeeOPlusConnection.getInstance().getBareJID();
      cursor = getStoryLineDB().query(false, TABLE_NAME, COLUMNS_LIST, null, null, null, null, COLUMN_SENTTIME + " DESC", limitCount);
      if (cursor != null && cursor.getCount() > 0)
      {
        while (cursor.moveToNext())
        {
          storyLineRecordList.add(getStoryLineData(cursor, selfBareJID));
        }
      }
    }
    catch (Exception ex)
    {
      CoreApplication.trackException(ex);
    }
    finally
    {
      if (cursor != null) cursor.close();
      mLock.unlock();
    }
  }

  /**
   * Returns the first row with that sent time, or null when there is none or the read fails.
   */
  public StoryLineData getData(long sentTime)
  {
    StoryLineData storyLineRecord = null;
    Cursor cursor = null;
    try
    {
      mLock.lock();
      if (!initializeStore()) return null;

      String selectionStr = COLUMN_SENTTIME + "=?";
      String selectionArgs[] = { Long.toString(sentTime) };

      cursor = getStoryLineDB().query(false, TABLE_NAME, COLUMNS_LIST, selectionStr, selectionArgs, null, null, COLUMN_SENTTIME + " DESC", null);
      if (cursor != null && cursor.getCount() > 0)
      {
        if (cursor.moveToNext()) storyLineRecord = getStoryLineData(cursor, JeeOPlusConnection.getInstance().getBareJID());
      }
    }
    catch (Exception ex)
    {
      CoreApplication.trackException(ex);
    }
    finally
    {
      if (cursor != null) cursor.close();
      mLock.unlock();
    }

    return storyLineRecord;
  }

  /**
   * Returns 0 on any failure as well as for an empty table.
   */
  public int getMessageCount()
  {
    Cursor cursor = null;
    int count = 0;

    try
    {
      mLock.lock();
      if (!initializeStore()) return count;

      String query = "select count(*) from " + TABLE_NAME + ";";

      cursor = getStoryLineDB().rawQuery(query, null);
      if (cursor != null && cursor.getCount() > 0)
      {
        cursor.moveToFirst();
        count = cursor.getInt(0);
      }

      return count;
    }
    catch (Exception ex)
    {
      CoreApplication.trackException(ex);
      return count;
    }
    finally
    {
      if (cursor != null) cursor.close();
      mLock.unlock();
    }
  }

  /**
   * Counts rows with the unread flag; setReadState clears the flag one row at a time.
   */
  public int getUnreadCount()
  {
    Cursor cursor = null;
    int count = 0;

    try
    {
      mLock.lock();
      if (!initializeStore()) return count;

      String query = "select count(*) from " + TABLE_NAME + " where " + COLUMN_ISUNREAD + " = " + IS_UNREAD + ";";

      cursor = getStoryLineDB().rawQuery(query, null);
      if (cursor != null && cursor.getCount() > 0)
      {
        cursor.moveToFirst();
        count = cursor.getInt(0);
      }

      return count;
    }
    catch (Exception ex)
    {
      CoreApplication.trackException(ex);
      return count;
    }
    finally
    {
      if (cursor != null) cursor.close();
      mLock.unlock();
    }
  }

  /**
   * Updates every row with this sent time; nothing happens when none matches.
   */
  public void setMessageStatus(long sentTime, boolean isDelivered)
  {
    try
    {
      mLock.lock();
      if (!initializeStore()) return;

      ContentValues values = new ContentValues();
      values.put(COLUMN_MESSAGESTATUS, isDelivered ? PubSubStoryLineDB.IS_DELIVERED : PubSubStoryLineDB.IS_NOTSENT);

      String selectionStr = COLUMN_SENTTIME + "=?";
      String selectionArgs[] = { Long.toString(sentTime) };

      getStoryLineDB().update(TABLE_NAME, values, selectionStr, selectionArgs);
    }
    catch (Exception ex)
    {
      CoreApplication.trackException(ex);
    }
    finally
    {
      mLock.unlock();
    }
  }

  public void setReadState(long sentTime)
  {
    try
    {
      mLock.lock();
      if (!initializeStore()) return;

      ContentValues values = new ContentValues();
      values.put(COLUMN_ISUNREAD, IS_READ);

      String selectionStr = COLUMN_SENTTIME + "=?";
      String selectionArgs[] = { Long.toString(sentTime) };

      getStoryLineDB().update(TABLE_NAME, values, selectionStr, selectionArgs);
    }
    catch (Exception ex)
    {
      CoreApplication.trackException(ex);
    }
    finally
    {
      mLock.unlock();
    }
  }

  /**
   * Writes the URL into either the video or the image column, leaving the other as it was.
   */
  public void setMediaUrl(long sentTime, String mediaUrl, boolean isVideoUrl)
  {
    try
    {
      mLock.lock();
      if (!initializeStore()) return;

      ContentValues values = new ContentValues();
      values.put(isVideoUrl ? COLUMN_VIDEOURL : COLUMN_IMAGEURL, mediaUrl);

      String selectionStr = COLUMN_SENTTIME + "=?";
      String[] selectionArgs = { Long.toString(sentTime) };

      getStoryLineDB().update(TABLE_NAME, values, selectionStr, selectionArgs);
    }
    catch (Exception ex)
    {
      CoreApplication.trackException(ex);
    }
    finally
    {
      mLock.unlock();
    }
  }

  public void setMediaTransferStatus(long sentTime, byte status)
  {
    try
    {
      mLock.lock();
      if (!initializeStore()) return;

      ContentValues values = new ContentValues();
      values.put(COLUMN_MEDIATRANSFERSTATUS, status);

      String selectionStr = COLUMN_SENTTIME + "=?";
      String selectionArgs[] = { Long.toString(sentTime) };

      getStoryLineDB().update(TABLE_NAME, values, selectionStr, selectionArgs);
    }
    catch (Exception ex)
    {
      CoreApplication.trackException(ex);
    }
    finally
    {
      mLock.unlock();
    }
  }

  /**
   * Adds a reader entry to the row with this sent time unless one for the same user is already
   * there, then stores the count and the list. Example: readers "b\na" plus a new reader c give
   * "c\nb\na" and a count of 3; if c is already listed, the list stays and the count is set to 2.
   * sentTime is compared as text against the column.
   */
  public void updateReadCounts(String userName, String sentTime, String readTime)
  {
    Cursor cursor = null;
    try
    {
      mLock.lock();
      if (!initializeStore()) return;

      String[] columnsList = { COLUMN_READ_COUNT, COLUMN_READ_USERNAMES };

      String selectionStr = COLUMN_SENTTIME + "=?";
      String selectionArgs[] = { sentTime };

      cursor = getStoryLineDB().query(false, TABLE_NAME, columnsList, selectionStr, selectionArgs, null, null, null, null);
      if (cursor != null && cursor.getCount() > 0)
      {
        if (cursor.moveToNext())
        {
          int readCount = 0;
          String readUsers = null;
          String newReaderData = null;
          JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getUserData(userName, false);
          // An unknown user is recorded under the localised unknown string rather than left
          // without a name.
          String displayName = (userData != null ? userData.mDisplayName : JeeOPlusApplication.getInstance().getResources().getString(R.string.unknown));

          newReaderData = PubSubStoryLineHelper.encodeReadUserData(userName, displayName, readTime);

          readUsers = (cursor.isNull(1) ? null : cursor.getString(1));
          if (readUsers == null || readUsers.isEmpty())
          {
            readCount = 1;
            readUsers = newReaderData;
          }
          else
          {
            boolean foundReader = false;
            String[] readUsersList = readUsers.split("\\n");

            // The count is recomputed from the stored entries instead of trusting the readcount
            // column, so the two are brought back in line on each update.
            readCount = readUsersList.length;
            for (String userInfoItem : readUsersList)
            {
              String userNameItem = PubSubStoryLineHelper.decodeReadUserName(userInfoItem);
              if (userNameItem != null)
              {
                if (userName.equals(userNameItem))
                {
                  //Reader already exist, dont update
                  foundReader = true;
                  break;
                }
              }
            }

            if (!foundReader)
            {
              readUsers = newReaderData + "\n" + readUsers;
              readCount++;
            }
          }

          ContentValues values = new ContentValues();
          values.put(COLUMN_READ_COUNT, readCount);
          values.put(COLUMN_READ_USERNAMES, readUsers);

          getStoryLineDB().update(TABLE_NAME, values, selectionStr, selectionArgs);
        }
      }
    }
    catch (Exception ex)
    {
      CoreApplication.trackException(ex);
    }
    finally
    {
      if (cursor != null) cursor.close();
      mLock.unlock();
    }
  }

  /**
   * Removes every row with the object's sent time and may delete its local files. The lock is held
   * throughout, so the row counts used for the file decisions cannot change partway.
   */
  public boolean delete(StoryLineData storyLineData)
  {
    try
    {
      mLock.lock();
      if (!initializeStore()) return false;

      //Remove media if appropriate
      if (storyLineData.mImageLocalPath != null && !storyLineData.mImageLocalPath.isEmpty())
      {
        // A count of 1 means this row is the only one still using the file. The file is removed
        // only if the reference store also lets go of it and the file lies inside the app's
        // directory, after which the media scanner is told.
        if (getMediaRows(storyLineData.mImageLocalPath, false) == 1)
        {
          if (JeeOPlusMediaReferenceStore.getInstance().deleteMediaReference(storyLineData.mImageLocalPath))
          {
            File mediaFile = new File(storyLineData.mImageLocalPath);
            if (mediaFile.exists() && JeeOPlusHelper.isFileExistInConnectAppDirectory(mediaFile))
            {
              mediaFile.delete();
              JeeOPlusMediaHelper.scanMediaForNewFiles(mediaFile);
            }
          }
        }
      }

      if (storyLineData.mVideoLocalPath != null && !storyLineData.mVideoLocalPath.isEmpty())
      {
        if (getMediaRows(storyLineData.mVideoLocalPath, true) == 1)
        {
          if (JeeOPlusMediaReferenceStore.getInstance().deleteMediaReference(storyLineData.mVideoLocalPath))
          {
            File mediaFile = new File(storyLineData.mVideoLocalPath);
            if (mediaFile.exists() && JeeOPlusHelper.isFileExistInConnectAppDirectory(mediaFile))
            {
              mediaFile.delete();
              JeeOPlusMediaHelper.scanMediaForNewFiles(mediaFile);
            }
          }
        }
      }

      String query = "delete from " + TABLE_NAME + " where " + COLUMN_SENTTIME + "=" + storyLineData.mTime + ";";
      getStoryLineDB().execSQL(query);

      // Records the delete moment, after which storeData turns away any received headline sent at
      // or before it.
      JeeOPlusPreferences.setLong(JeeOPlusPreferences.STORYLINE_LAST_DELETE_TIME, Calendar.getInstance().getTimeInMillis());

      return true;
    }
    catch (Exception ex)
    {
      CoreApplication.trackException(ex);
      return false;
    }
    finally
    {
      mLock.unlock();
    }
  }

  /**
   * Returns rows still marked IS_NOTSENT, oldest sent time first. On error, the rows read so far
   * are returned.
   */
  public ArrayList<StoryLineData> getPendingMessages()
  {
    ArrayList<StoryLineData> storyLineRecordList = new ArrayList<StoryLineData>();
    Cursor cursor = null;

    try
    {
      mLock.lock();
      if (!initializeStore()) return storyLineRecordList;

      String selectionStr = COLUMN_MESSAGESTATUS + "=?";
      String selectionArgs[] = { Byte.toString(IS_NOTSENT) };

      cursor = getStoryLineDB().query(false, TABLE_NAME, COLUMNS_LIST, selectionStr, selectionArgs, null, null, COLUMN_SENTTIME + " ASC", null);
      if (cursor != null && cursor.getCount() > 0)
      {
        while (cursor.moveToNext())
        {
          storyLineRecordList.add(getStoryLineData(cursor, JeeOPlusConnection.getInstance().getBareJID()));
        }
      }

      return storyLineRecordList;
    }
    catch (Exception ex)
    {
      CoreApplication.trackException(ex);
      return storyLineRecordList;
    }
    finally
    {
      if (cursor != null) cursor.close();
      mLock.unlock();
    }
  }

  /**
   * Deletes every row whose local time is above 0, then removes the whole folder returned by
   * getOutputMediaFolderPath(4). The reference store and the last delete time are left as they
   * were.
   */
  public boolean purgeAllRecords()
  {
    try
    {
      mLock.lock();
      if (!initializeStore()) return false;

      String query = "delete from " + TABLE_NAME + " where " + COLUMN_TIME + " > 0" + ";";

      getStoryLineDB().execSQL(query);

      //Purge all media
      String mediaFolderPath = JeeOPlusMediaHelper.getOutputMediaFolderPath(4);
      File mediaFolder = new File(mediaFolderPath);
      JeeOPlusHelper.deleteRecursive(mediaFolder);

      return true;
    }
    catch (Exception ex)
    {
      CoreApplication.trackException(ex);
      return false;
    }
    finally
    {
      mLock.unlock();
    }
  }

  /**
   * After this the handle and helper are null; the next public call creates a new helper and
   * reopens the database.
   */
  public void closeDB()
  {
    try
    {
      mLock.lock();
      closeStoryLineDB();
    }
    finally
    {
      mLock.unlock();
    }
  }

  /**
   * Creates the helper on first use, or after closeDB, and then returns true.
   */
  private boolean initializeStore()
  {
    JeeOPlusDataStore jeeOPlusDataStore = JeeOPlusDataStore.getInstance();
    if (mDBHelper == null) mDBHelper = new DBHelper(jeeOPlusDataStore.getPubSubStoryLineDatabasePath());
    return true;
  }

  /**
   * Needs mDBHelper to be set, so it is only reached after initializeStore has run under the lock.
   */
  private SQLiteDatabase getStoryLineDB()
  {
    if (mStoryLineDB == null) mStoryLineDB = mDBHelper.getWritableDatabase();
    return mStoryLineDB;
  }

  private void closeStoryLineDB()
  {
    if (mStoryLineDB != null)
    {
      mStoryLineDB.close();
      mStoryLineDB = null;
    }
    mDBHelper = null;
  }

  /**
   * Called with mLock already held by storeData. Returns the number of rows removed, or -1 when
   * nothing was removed or a step failed.
   */
  private int purgeMessageRecordsIfNeeded()
  {
    int numOfPurgedRecords = -1;

    Cursor cursor = null;
    try
    {
      //Look at how many rows we have
      String query = "select count(*) from " + TABLE_NAME;
      cursor = getStoryLineDB().rawQuery(query, null);
      if (cursor != null && cursor.getCount() > 0)
      {
        cursor.moveToFirst();
        int numberOfRows = cursor.getInt(0);

        //If exceeded max, then remove the oldest 10% of rows
        if (numberOfRows > MAX_ROWS)
        {
          // Example: 140 rows give 140 * 10 / 100 = 14, which exceeds MIN_ROWS, so the 14 oldest
          // rows by local time are selected. A count of 128 is not above MAX_ROWS and removes
          // nothing.
          numOfPurgedRecords = (numberOfRows * 10 / 100);
          if (numOfPurgedRecords > MIN_ROWS)
          {
            // Media paths of the chosen rows are collected before the rows are deleted, since the
            // paths cannot be read afterwards. Rows match by time value, so every row sharing one
            // of the chosen times is included.
            String mediaPurgeQuery = "select " + COLUMN_IMAGE_LOCALPATH + "," + COLUMN_VIDEO_LOCALPATH + " from " + TABLE_NAME +
                                     " where " + COLUMN_TIME + " in (select " + COLUMN_TIME + " from " + TABLE_NAME +
                                     " order by " + COLUMN_TIME + " limit " + numOfPurgedRecords + ") and (" +
                                     COLUMN_IMAGE_LOCALPATH + " IS NOT NULL or " + COLUMN_VIDEO_LOCALPATH + " IS NOT NULL);";
            purgeMedia(getStoryLineDB(), mediaPurgeQuery);

            query = "delete from " + TABLE_NAME +
                    " where " + COLUMN_TIME + " in (select " + COLUMN_TIME + " from " + TABLE_NAME +
                    " order by " + COLUMN_TIME + " limit " + numOfPurgedRecords + ");";

            getStoryLineDB().execSQL(query);

            // Trimming counts as a delete, so received headlines sent at or before this moment are
            // turned away by storeData as well.
            JeeOPlusPreferences.setLong(JeeOPlusPreferences.STORYLINE_LAST_DELETE_TIME, Calendar.getInstance().getTimeInMillis());
          }
          else
          {
            numOfPurgedRecords = -1;
          }
        }
      }
    }
    catch (Exception ex)
    {
      numOfPurgedRecords = -1;
      CoreApplication.trackException(ex);
    }
    finally
    {
      if (cursor != null) cursor.close();
    }

    return numOfPurgedRecords;
  }

  /**
   * Drops the media reference for each image and video path the query returns; the files
   * themselves are not touched here.
   */
  private void purgeMedia(SQLiteDatabase database, String query)
  {
    Cursor cursor = null;
    try
    {
      cursor = database.rawQuery(query, null);
      if (cursor != null && cursor.getCount() > 0)
      {
        while (cursor.moveToNext())
        {
          if (!cursor.isNull(0))
          {
            JeeOPlusMediaReferenceStore.getInstance().deleteMediaReference(cursor.getString(0));
          }

          if (!cursor.isNull(1))
          {
            JeeOPlusMediaReferenceStore.getInstance().deleteMediaReference(cursor.getString(1));
          }
        }
      }
    }
    catch (Exception ex)
    {
      CoreApplication.trackException(ex);
    }
    finally
    {
      if (cursor != null) cursor.close();
    }
  }

  /**
   * Package-private and unlocked, so the caller must hold mLock; storeData does. Any error is
   * swallowed and reported as not present.
   */
  boolean isDataPresent(long sentTime)
  {
    Cursor cursor = null;
    boolean isPresent = false;
    try
    {
      String query = "select count(*) from " + TABLE_NAME + " where " + COLUMN_SENTTIME + "=" + sentTime;
      cursor = getStoryLineDB().rawQuery(query, null);
      if (cursor != null && cursor.getCount() > 0)
      {
        cursor.moveToFirst();
        isPresent = (cursor.getInt(0) == 0 ? false : true);
      }
    }
    catch (Exception ex)
    {
    }
    finally
    {
      if (cursor != null) cursor.close();
    }

    return isPresent;
  }

  /**
   * Counts rows whose image or video path column equals the path, bound as a parameter. Returns 0
   * on error, which keeps delete from removing the file.
   */
  private int getMediaRows(String mediaPath, boolean isVideoFile)
  {
    Cursor cursor = null;
    int rows = 0;
    try
    {
      String query = "select count(*) from " + TABLE_NAME + " where " + (isVideoFile ? COLUMN_VIDEO_LOCALPATH : COLUMN_IMAGE_LOCALPATH) + "=?";
      cursor = getStoryLineDB().rawQuery(query, new String[] { mediaPath });
      if (cursor != null && cursor.getCount() > 0)
      {
        cursor.moveToFirst();
        rows = cursor.getInt(0);
      }
    }
    catch (Exception ex)
    {
      CoreApplication.trackException(ex);
    }
    finally
    {
      if (cursor != null) cursor.close();
    }

    return rows;
  }

  /**
   * A stored value of -2 makes this false; for any other value, a sent time equal to or before it
   * counts as before.
   */
  boolean isBeforeLastDeleteTime(long sentTime)
  {
    long deleteTime = JeeOPlusPreferences.getLong(JeeOPlusPreferences.STORYLINE_LAST_DELETE_TIME);
    if (deleteTime != -2L && sentTime <= deleteTime) return true;

    return false;
  }

  /**
   * Reads one row fetched with COLUMNS_LIST, moving an index in the same order as that array.
   * Throws when selfBareJID is null, and every caller catches the exception.
   */
  private StoryLineData getStoryLineData(Cursor cursor, String selfBareJID) throws Exception
  {
    StoryLineData storyLineData = new StoryLineData();
    int columnIndex = 0;
    storyLineData.mTime = cursor.getLong(columnIndex++);
    storyLineData.mIsUnread = (cursor.getShort(columnIndex++) == IS_UNREAD);
    storyLineData.mReadCount = cursor.getInt(columnIndex++);
    storyLineData.mUserName = cursor.getString(columnIndex++);
    storyLineData.mPosition = (selfBareJID.equals(storyLineData.mUserName) ? true : false);
    storyLineData.mDisplayName = (cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
    columnIndex++;
    storyLineData.mMessageText = (cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
    columnIndex++;
    storyLineData.mImageUrl = (cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
    columnIndex++;
    storyLineData.mImageLocalPath = (cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
    columnIndex++;

    // NULL and 0 both leave mIsAnimatedImage false; only 1 and 2 turn it on.
    byte isAnimated = (byte) (cursor.isNull(columnIndex) ? IS_UNKNOWN : cursor.getShort(columnIndex));
    if (isAnimated == IS_ANIMATED_IMAGE_NO_EFFECTS)
    {
      storyLineData.mIsAnimatedImage = true;
      storyLineData.mHasAnimationEffects = false;
    }
    else if (isAnimated == IS_ANIMATED_IMAGE_WITH_EFFECTS)
    {
      storyLineData.mIsAnimatedImage = true;
      storyLineData.mHasAnimationEffects = true;
    }
    columnIndex++;

    storyLineData.mVideoUrl = (cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
    columnIndex++;
    storyLineData.mVideoLocalPath = (cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
    columnIndex++;
    // The blob is read here but decoded only after the sub type column is known, because the sub
    // type decides between sticker bytes and a thumbnail.
    byte[] mediaByteArray = cursor.isNull(columnIndex) ? null : cursor.getBlob(columnIndex);
    columnIndex++;
    storyLineData.mShareInfo = (cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
    columnIndex++;
    storyLineData.mSubType = (cursor.isNull(columnIndex) ? 0 : cursor.getInt(columnIndex));
    columnIndex++;
    if (mediaByteArray != null)
    {
      // Sticker sub types keep the raw blob, others hold a thumbnail image
      if (storyLineData.mSubType == JeeOPlusStoryLine.HeadlineData.SubType.Sticker_Bitmap_VALUE || storyLineData.mSubType == JeeOPlusStoryLine.HeadlineData.SubType.Sticker_Gif_VALUE)
      {
        storyLineData.mStickerData = mediaByteArray;
      }
      else
      {
        storyLineData.mMediaThumbnail = BitmapFactory.decodeByteArray(mediaByteArray, 0, mediaByteArray.length);
      }
    }
    String readUserNames = cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
    columnIndex++;
    if (readUserNames != null)
    {
      // Each newline-separated entry is kept in its encoded form; PubSubStoryLineHelper decodes
      // the names.
      String[] readUserNameArray = readUserNames.split("\\n");
      for (String readUserNameItem : readUserNameArray)
      {
        storyLineData.mReadUserNames.add(readUserNameItem);
      }
    }

    storyLineData.mMediaTransferStatus = cursor.isNull(columnIndex) ? JeeOPlusConstants.MEDIA_TRANSFER_STATUS_NONE : (byte)cursor.getShort(columnIndex);
    columnIndex++;

    storyLineData.mType = cursor.isNull(columnIndex) ? JeeOPlusStoryLine.HeadlineData.Type.Message_VALUE : cursor.getInt(columnIndex);
    columnIndex++;

    // Rows written before version 2 have a NULL status and read as IS_UNKNOWN, so
    // getPendingMessages does not pick them up.
    storyLineData.mMessageStatus = cursor.isNull(columnIndex) ? PubSubStoryLineDB.IS_UNKNOWN : (byte) cursor.getShort(columnIndex);
    columnIndex++;

    storyLineData.mTextBackgroundColorId = cursor.isNull(columnIndex) ? 0 : cursor.getInt(columnIndex);
    columnIndex++;

    storyLineData.mTextSizeId = cursor.isNull(columnIndex) ? 0 : cursor.getInt(columnIndex);
    columnIndex++;

    storyLineData.mTextTypefaceId = cursor.isNull(columnIndex) ? 0 : cursor.getInt(columnIndex);
    columnIndex++;

    storyLineData.mLatitude = cursor.isNull(columnIndex) ? 0.0 : cursor.getDouble(columnIndex);
    columnIndex++;

    storyLineData.mLongitude = cursor.isNull(columnIndex) ? 0.0 : cursor.getDouble(columnIndex);
    columnIndex++;

    storyLineData.mAddress = (cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));

    return storyLineData;
  }

  /**
   * Returns the stored image or video URL for that sent time, or null when there is no row, the
   * column is NULL or the read fails.
   */
  public String getMediaUrl(long sentTime, boolean isVideoUrl)
  {
    Cursor cursor = null;
    try
    {
      mLock.lock();
      if (!initializeStore()) return null;

      String[] columnsList = {isVideoUrl ? COLUMN_VIDEOURL : COLUMN_IMAGEURL};

      String selectionStr = COLUMN_SENTTIME + "=?";
      String selectionArgs[] = { Long.toString(sentTime) };

      cursor = getStoryLineDB().query(false, TABLE_NAME, columnsList, selectionStr, selectionArgs, null, null, null, null);
      if (cursor != null && cursor.getCount() > 0)
      {
        if (cursor.moveToNext())
        {
          return (cursor.isNull(0) ? null : cursor.getString(0));
        }
      }
    }
    catch (Exception ex)
    {
      CoreApplication.trackException(ex);
    }
    finally
    {
      if (cursor != null) cursor.close();
      mLock.unlock();
    }

    return null;
  }

  /**
   * Adds the columns introduced in version 2. The exception is rethrown after being reported so
   * that opening the database fails and the stored version stays at the old number.
   */
  private void upgradeToVersion2(SQLiteDatabase db)
  {
    try
    {
      String alterQueryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_MESSAGESTATUS + " TINYINT;";
      db.execSQL(alterQueryStr);

      alterQueryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_TEXT_BACKGROUNDCOLOR + " INT;";
      db.execSQL(alterQueryStr);

      alterQueryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_TEXT_SIZE + " INT;";
      db.execSQL(alterQueryStr);

      alterQueryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_TEXT_TYPEFACE + " INT;";
      db.execSQL(alterQueryStr);
    }
    catch (Exception ex)
    {
      CoreApplication.trackException(ex);
      throw(ex);
    }
  }

  /**
   * Adds the location columns introduced in version 3, and rethrows on failure in the same way as
   * the version 2 step.
   */
  private void upgradeToVersion3(SQLiteDatabase db)
  {
    try
    {
      String alterQueryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_LATITUDE + " DOUBLE;";
      db.execSQL(alterQueryStr);

      alterQueryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_LONGITUDE + " DOUBLE;";
      db.execSQL(alterQueryStr);

      alterQueryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_ADDRESS + " VARCHAR(1024);";
      db.execSQL(alterQueryStr);
    }
    catch (Exception ex)
    {
      CoreApplication.trackException(ex);
      throw(ex);
    }
  }
}
