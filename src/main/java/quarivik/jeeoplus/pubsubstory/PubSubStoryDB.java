/*
 * Keeps one node's stories and its channel metadata in a per-node SQLite file with two tables: a
 * story table, addressed in practice by sent time, and a single-row metadata table. storeData
 * turns an incoming headline into a row: it fetches detail text, media, profile images and
 * like/share counts outside the lock, then rechecks for duplicates, trims old rows and inserts.
 * The read, update and delete methods take mLock, call initializeStore to create the helper, and
 * reach the database lazily through getStoryDB. Deletions release media files through the shared
 * reference store and stamp the metadata's last delete time. storeData then uses that time to
 * refuse older received stories.
 */
package quarivik.jeeoplus.pubsubstory;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.Html;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.datastore.JeeOPlusDataStore;
import quarivik.jeeoplus.datastore.JeeOPlusMediaReferenceStore;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.ui.gif.GifDrawable;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.json.JSONObject;

public class PubSubStoryDB {

    /**
     * Values of the messagestatus column. getPendingMessages selects IS_NOTSENT rows, and media
     * files are removed from disk only for rows whose status is IS_UNKNOWN, which is also what a
     * NULL status reads back as.
     */
    public static final byte IS_UNKNOWN = 0;
    public static final byte IS_NOTSENT = 1;
    public static final byte IS_DELIVERED = 2;
    public static final byte IS_NOT_ACCEPTABLE = 3;
    private static final String TABLE_NAME = "pubsub_story";
    private static final String METADATA_TABLE_NAME = "metadata";
    private static final int DATABASE_VERSION = 4;
    /**
     * Flags stored in TINYINT columns. getDataFromCursor and getMetadata treat only the set value
     * as true, so any other stored number reads as false.
     */
    private static final byte IS_UNREAD = 1;
    private static final byte IS_READ = 0;
    private static final byte SHOW_IN_DETAIL = 1;
    private static final byte DO_NOT_SHOW_IN_DETAIL = 0;
    private static final byte IS_HIGHPRIORITY = 1;
    private static final byte IS_LOWPRIORITY = 0;
    private static final byte IS_SUBSCRIBED = 1;
    private static final byte IS_UNSUBSCRIBED = 0;
    private static final byte HAS_DETAILDATA = 1;
    private static final byte HAS_NODETAILDATA = 0;
    private static final byte IS_CLOSEDTOPOST = 0;
    private static final byte IS_OPENTOPOST = 1;
    /**
     * Codes for the imageisanimated column. storeData writes 0 for a still image, and
     * getDataFromCursor leaves both animation flags false for 0 or NULL.
     */
    private static final byte IS_ANIMATED_IMAGE_WITH_EFFECTS = 1;
    private static final byte IS_ANIMATED_IMAGE_NO_EFFECTS = 2;
    private static final byte AUTO_PLAY = 1;
    private static final byte DO_NOT_PLAY = 0;
    /**
     * Bit 0 of countstate holds the like state. StoryData.isLikeSet and setLikeState test and
     * change only this bit and leave the other bits alone.
     */
    private static final byte COUNT_STATE_LIKE_MASK = 0x01;
    private static final byte COUNT_STATE_LIKE_SET = 0x01;
    private static final int MIN_ROWS = 10; // a purge runs only when it would remove more rows than this
    /**
     * Auto-increment key that appears only in the create statements; no query reads or filters on
     * it, because rows are found by sent time instead.
     */
    private static final String COLUMN_SEQNO = "seq";
    private static final String COLUMN_IMAGEURL = "imageurl";
    private static final String COLUMN_VIDEOURL = "videourl";
    /**
     * Holds either the link itself or the text fetched from it, depending on story type, as
     * decided in storeData.
     */
    private static final String COLUMN_URL_DETAIL_DATA = "url";
    private static final String COLUMN_ISUNREAD = "isunread";
    private static final String COLUMN_REGION = "region";
    /**
     * Sender's timestamp, used as the story identity by every update, every delete and the
     * duplicate check.
     */
    private static final String COLUMN_SENTTIME = "senttime";
    /**
     * Local time handed to storeData. Purges order by this column to pick the oldest rows, and
     * purgeAllRecords deletes rows where it is positive.
     */
    private static final String COLUMN_TIME = "time";
    private static final String COLUMN_SHOWINDETAIL = "showindetail";
    private static final String COLUMN_ISVIDEO_AUTOPLAY = "isvideoautoplay";
    private static final String COLUMN_MESSAGE = "message";
    private static final String COLUMN_IMAGE_LOCALPATH = "imagelocalpath";
    private static final String COLUMN_VIDEO_LOCALPATH = "videolocalpath";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_SERVICETYPEDATA = "servicedata";
    private static final String COLUMN_SUBTYPE = "subtype";
    private static final String COLUMN_SOURCENAME = "sourcename";
    private static final String COLUMN_SOURCEIMAGEURL = "sourceimageurl";
    private static final String COLUMN_SOURCEURL = "sourceurl";
    private static final String COLUMN_SOURCEIMAGE_LOCALPATH = "sourceimagelocalpath";
    private static final String COLUMN_MESSAGESTATUS = "messagestatus";
    private static final String COLUMN_USERNAME = "username";
    private static final String COLUMN_DISPLAYNAME = "displayname";
    private static final String COLUMN_PROFILEIMAGE_THUMBNAIL = "profileimagethumbnail";
    /**
     * Shared BLOB that holds either a video's generated thumbnail or a headline's media blob; the
     * blob is written last when both exist. getDataFromCursor decides by sub type whether to
     * decode it.
     */
    private static final String COLUMN_MEDIATHUMBNAIL = "mediathumbnail";
    private static final String COLUMN_IMAGE_ISANIMATED = "imageisanimated";
    private static final String COLUMN_COUNT_STATE = "countstate";
    private static final String COLUMN_LIKE_COUNT = "likecount";
    private static final String COLUMN_SHARE_COUNT = "sharecount";
    private static final String COLUMN_TEXT_BACKGROUNDCOLOR = "textbkcolor";
    private static final String COLUMN_TEXT_SIZE = "textsize";
    private static final String COLUMN_TEXT_TYPEFACE = "texttypeface";
    private static final String COLUMN_LATITUDE = "latitude";
    private static final String COLUMN_LONGITUDE = "longitude";
    private static final String COLUMN_ADDRESS = "address";
    private static final String COLUMN_METADATA_NODENAME = "nodename";
    private static final String COLUMN_METADATA_DISPLAYNAME = "displayname";
    private static final String COLUMN_METADATA_DESCRIPTION = "description";
    private static final String COLUMN_METADATA_IMAGEURL = "imageurl";
    private static final String COLUMN_METADATA_IMAGE_LOCALPATH = "imagelocalpath";
    private static final String COLUMN_METADATA_ISSUBSCRIBED = "issubscribed";
    private static final String COLUMN_METADATA_LOCAL_COUNT = "localcount";
    private static final String COLUMN_METADATA_DETAILDATA = "detaildata";
    private static final String COLUMN_METADATA_LANGUAGE = "language";
    private static final String COLUMN_METADATA_METRICSUBSCRIBEID = "metricsubscribeid";
    private static final String COLUMN_METADATA_METRICUNSUBSCRIBEID = "metricunsubscribeid";
    private static final String COLUMN_METADATA_METRICOPENACTIVITYID = "metricopenactivityid";
    private static final String COLUMN_METADATA_METRICDURATIONID = "metricdurationid";
    private static final String COLUMN_METADATA_METRICPEAKDURATIONID = "metricpeakdurationid";
    private static final String COLUMN_METADATA_METRICDETAILOPENACTIVITYID = "metricdetailopenactivityid";
    private static final String COLUMN_METADATA_METRICDETAILDURATIONID = "metricdetaildurationid";
    private static final String COLUMN_METADATA_METRICDETAILPEAKDURATIONID = "metricdetailpeakdurationid";
    private static final String COLUMN_METADATA_LAST_DELETE_TIME = "lastdeletetime";
    private static final String COLUMN_METADATA_ISHIGHPRIORITY = "ishighpriority";
    private static final String COLUMN_METADATA_ISOPENTOPOST = "isopentopost";
    /**
     * Projection for every story query. getDataFromCursor reads columns by position in this order,
     * so reordering or inserting an entry shifts every index there. Index 24 (servicedata) is
     * selected but not read back.
     */
    private static final String[] COLUMNS_LIST = {COLUMN_REGION, COLUMN_SENTTIME, COLUMN_MESSAGE, COLUMN_IMAGEURL, COLUMN_VIDEOURL, COLUMN_URL_DETAIL_DATA, COLUMN_ISUNREAD,
            COLUMN_TITLE, COLUMN_TYPE, COLUMN_SUBTYPE, COLUMN_SOURCENAME, COLUMN_SOURCEIMAGEURL, COLUMN_IMAGE_LOCALPATH, COLUMN_SOURCEIMAGE_LOCALPATH, COLUMN_ISVIDEO_AUTOPLAY, COLUMN_SOURCEURL,
            COLUMN_SHOWINDETAIL, COLUMN_USERNAME, COLUMN_DISPLAYNAME, COLUMN_PROFILEIMAGE_THUMBNAIL, COLUMN_IMAGE_ISANIMATED, COLUMN_MEDIATHUMBNAIL, COLUMN_VIDEO_LOCALPATH, COLUMN_MESSAGESTATUS,
            COLUMN_SERVICETYPEDATA, COLUMN_COUNT_STATE, COLUMN_LIKE_COUNT, COLUMN_SHARE_COUNT, COLUMN_TEXT_BACKGROUNDCOLOR, COLUMN_TEXT_SIZE, COLUMN_TEXT_TYPEFACE, COLUMN_LATITUDE, COLUMN_LONGITUDE,
            COLUMN_ADDRESS};
    /**
     * Projection for the metadata query; getMetadata reads positions 0 to 19 in exactly this
     * order.
     */
    private static final String[] COLUMN_METADATA_LIST = {COLUMN_METADATA_NODENAME, COLUMN_METADATA_DISPLAYNAME, COLUMN_METADATA_DESCRIPTION, COLUMN_METADATA_IMAGEURL,
            COLUMN_METADATA_IMAGE_LOCALPATH, COLUMN_METADATA_ISSUBSCRIBED, COLUMN_METADATA_LOCAL_COUNT, COLUMN_METADATA_DETAILDATA, COLUMN_METADATA_LANGUAGE,
            COLUMN_METADATA_METRICSUBSCRIBEID, COLUMN_METADATA_METRICUNSUBSCRIBEID, COLUMN_METADATA_METRICOPENACTIVITYID, COLUMN_METADATA_METRICDURATIONID, COLUMN_METADATA_METRICPEAKDURATIONID,
            COLUMN_METADATA_METRICDETAILOPENACTIVITYID, COLUMN_METADATA_METRICDETAILDURATIONID, COLUMN_METADATA_METRICDETAILPEAKDURATIONID, COLUMN_METADATA_LAST_DELETE_TIME,
            COLUMN_METADATA_ISOPENTOPOST, COLUMN_METADATA_ISHIGHPRIORITY};

    /**
     * Created lazily by initializeStore and dropped by closeStoryDB; getStoryDB needs it to be
     * non-null.
     */
    private DBHelper mDBHelper = null;
    /**
     * Writable handle opened on first use by getStoryDB and reused until closeDB.
     */
    private SQLiteDatabase mStoryDB = null;
    /**
     * Guards the helper, the handle and the cached metadata. It has to be reentrant because locked
     * methods call other locking ones: storeData purges, which calls getMetadata and
     * storeMetadata, and the delete methods also call storeMetadata.
     */
    private ReentrantLock mLock = new ReentrantLock();
    /**
     * Selects both the database file path and the cache folder passed to
     * PubSubStoryHelper.getCachedImage.
     */
    private String mNodeName;
    /**
     * Cached metadata row, filled by storeMetadata or by the first getMetadata and cleared on
     * close. storeData and isBeforeLastDeleteTime read it directly, so one of those two calls has
     * to come first.
     */
    private PubSubStoryMetadata mPubSubStoryMetadata;

    /**
     * Only records the node name; no database work happens until the first method that calls
     * initializeStore.
     */
    public PubSubStoryDB(String nodeName) {
        mNodeName = nodeName;
    }

    // Method used during insertion
    public StoryData storeData(boolean isSelf, JeeOPlusStory.HeadlineData headlineData, long time, String localMediaPath, boolean isVideo, byte messageStatus) {
        // This first locked section only filters out duplicates. The lock is then released so that
        // the network fetches below run without holding it, and the check is repeated before
        // inserting.
        try {
            mLock.lock();
            // skip received stories already stored or sent before the last delete; own posts always go on
            if (initializeStore() && !isSelf && (isDataPresent(headlineData.getTime()) || isBeforeLastDeleteTime(headlineData.getTime()))) {
                return null;
            }

        } catch (Exception e) {
            // Any failure here drops the story by returning null, including a null cached metadata
            // when the last-delete check runs.
            return null;
        } finally {
            mLock.unlock();
        }

        try {
            // Each value goes both into the returned StoryData and into the ContentValues row, so
            // the caller gets the stored data without reading it back.
            StoryData storyData = new PubSubStoryDB.StoryData();
            ContentValues storyValues = new ContentValues();
            byte messageTypeId;

            // Own posts start as read, received ones as unread.
            storyData.mIsUnread = !isSelf;
            messageTypeId = isSelf ? IS_READ : IS_UNREAD;
            storyValues.put(COLUMN_ISUNREAD, messageTypeId);

            storyData.mRegion = headlineData.getRegion();
            storyValues.put(COLUMN_REGION, storyData.mRegion);

            storyData.mTime = headlineData.getTime();
            storyValues.put(COLUMN_SENTTIME, storyData.mTime);

            storyValues.put(COLUMN_TIME, time);

            // An absent flag falls back to false, so the NOT NULL showindetail column always gets
            // 0 or 1.
            storyData.mShowInDetail = headlineData.hasShowInDetail() ? headlineData.getShowInDetail() : false;
            messageTypeId = storyData.mShowInDetail ? SHOW_IN_DETAIL : DO_NOT_SHOW_IN_DETAIL;
            storyValues.put(COLUMN_SHOWINDETAIL, messageTypeId);

            storyData.mType = headlineData.getType();
            storyValues.put(COLUMN_TYPE, storyData.mType);

            // Line breaks become <br> before Html.fromHtml because HTML parsing treats raw line
            // breaks as spaces. This way the resulting plain text keeps its breaks before
            // JeeOPlusHelper.clean runs.
            if (headlineData.hasMessageText()) {
                storyData.mMessageText = JeeOPlusHelper.clean(Html.fromHtml(headlineData.getMessageText().replaceAll("\u009E", "").replaceAll("(\\r|\\n|\\r\\n)",
                        "<br>")).toString());
                storyValues.put(COLUMN_MESSAGE, storyData.mMessageText);
            }

            if (headlineData.hasUrl()) {
                // type 3 keeps the url itself, other types store the downloaded detail text
                if (storyData.mType == JeeOPlusStory.HeadlineData.Type.Advertisement_VALUE) {
                    storyData.mUrlOrDetailData = headlineData.getUrl();
                    storyValues.put(COLUMN_URL_DETAIL_DATA, storyData.mUrlOrDetailData);
                } else {
                    // Blocking HTTP fetch done outside the lock. A null or empty body leaves the
                    // column NULL.
                    String responseUrlDetailData = JeeOPlusHttpRequestService.getResponseBody(headlineData.getUrl());
                    if (responseUrlDetailData != null && !responseUrlDetailData.isEmpty()) {
                        storyData.mUrlOrDetailData = JeeOPlusHelper.clean(Html.fromHtml(responseUrlDetailData.replaceAll("\u009E", "").replaceAll("(\\r|\\n|\\r\\n)",
                                "<br>")).toString());
                        storyValues.put(COLUMN_URL_DETAIL_DATA, storyData.mUrlOrDetailData);
                    }
                }
            }

            // Self images use the given local media path
            if ((isSelf && isVideo == false) || headlineData.hasImageUrl()) {
                boolean isThumbnail = false;

                // Own image posts keep the path the caller supplied, and they store a remote URL
                // only when the headline already carries one.
                if (isSelf && isVideo == false) {
                    storyData.mImageLocalPath = localMediaPath;

                    if (headlineData.hasImageUrl()) {
                        storyData.mImageUrl = headlineData.getImageUrl();
                        storyValues.put(COLUMN_IMAGEURL, storyData.mImageUrl);
                    }
                } else {
                    // Received images go through the node's cache. The thumbnail variant is chosen
                    // for open-to-post nodes, for user posts, or for media-only headlines with
                    // neither title nor text. This line reads mPubSubStoryMetadata, so the
                    // metadata has to be loaded.
                    isThumbnail = mPubSubStoryMetadata.mIsOpenToPost || headlineData.hasUserName() || (!headlineData.hasTitle() && !headlineData.hasMessageText());
                    storyData.mImageUrl = headlineData.getImageUrl();
                    storyValues.put(COLUMN_IMAGEURL, storyData.mImageUrl);
                    storyData.mImageLocalPath = PubSubStoryHelper.getCachedImage(storyData.mImageUrl, mNodeName, true, true, isThumbnail);
                }

                // Animation info is stored only when a local image path exists. With a null path
                // neither the local path nor imageisanimated is written, and the row reads back as
                // not animated.
                if (storyData.mImageLocalPath != null) {
                    storyValues.put(COLUMN_IMAGE_LOCALPATH, storyData.mImageLocalPath);

                    if (headlineData.hasImageType()) {
                        // 2: animated with effects, 3: animated without effects
                        int imageType = headlineData.getImageType();
                        if (imageType == JeeOPlusStory.HeadlineData.ImageType.ImageType_AnimatedImage_VALUE) {
                            storyData.mIsAnimatedImage = true;
                            storyData.mHasAnimationEffects = true;
                        } else if (imageType == JeeOPlusStory.HeadlineData.ImageType.ImageType_AnimatedImageNoAnimation_VALUE) {
                            storyData.mIsAnimatedImage = true;
                            storyData.mHasAnimationEffects = false;
                        }
                    }

                    // Example: ImageType_AnimatedImageNoAnimation sets mIsAnimatedImage true and
                    // effects false and is stored as IS_ANIMATED_IMAGE_NO_EFFECTS (2).
                    // getDataFromCursor maps 2 back to the same pair.
                    if (storyData.mIsAnimatedImage)
                        storyValues.put(COLUMN_IMAGE_ISANIMATED, storyData.mHasAnimationEffects ? IS_ANIMATED_IMAGE_WITH_EFFECTS : IS_ANIMATED_IMAGE_NO_EFFECTS);
                    else
                        storyValues.put(COLUMN_IMAGE_ISANIMATED, 0);
                }
            }

            // Video follows the image pattern: own posts keep the given path, and received ones
            // are fetched through getCachedVideo.
            if ((isSelf && isVideo) || headlineData.hasVideoUrl()) {
                if (isSelf && isVideo) {
                    storyData.mVideoLocalPath = localMediaPath;

                    if (headlineData.hasVideoUrl()) {
                        storyData.mVideoUrl = headlineData.getVideoUrl();
                        storyValues.put(COLUMN_VIDEOURL, storyData.mVideoUrl);
                    }
                } else {
                    storyData.mVideoUrl = headlineData.getVideoUrl();
                    storyValues.put(COLUMN_VIDEOURL, storyData.mVideoUrl);
                    storyData.mVideoLocalPath = PubSubStoryHelper.getCachedVideo(storyData.mVideoUrl);
                }
            }

            // The thumbnail is built from the local file at MediaStore MINI_KIND size and stored
            // as bytes in the shared mediathumbnail column.
            if (storyData.mVideoLocalPath != null) {
                storyValues.put(COLUMN_VIDEO_LOCALPATH, storyData.mVideoLocalPath);

                storyData.mMediaThumbnail = JeeOPlusHelper.createVideoThumbnail(storyData.mVideoLocalPath, MediaStore.Images.Thumbnails.MINI_KIND);
                if (storyData.mMediaThumbnail != null) {
                    storyValues.put(COLUMN_MEDIATHUMBNAIL, CoreHelper.getBytes(storyData.mMediaThumbnail, false));
                }
            }

            if (headlineData.hasTitle()) {
                storyData.mTitle = JeeOPlusHelper.clean(Html.fromHtml(headlineData.getTitle().replaceAll("\u009E", "")).toString());
                storyValues.put(COLUMN_TITLE, storyData.mTitle);
            }

            if (headlineData.hasSubType()) {
                storyData.mSubType = headlineData.getSubType();
                storyValues.put(COLUMN_SUBTYPE, storyData.mSubType);
                String serviceTypeData = null;

                if (serviceTypeData != null)
                    storyValues.put(COLUMN_SERVICETYPEDATA, serviceTypeData);
            }

            // Written after the video thumbnail, so a media blob replaces it in the shared column;
            // for the sticker sub types it is read back as raw sticker bytes.
            if (headlineData.hasMediaBlob()) {
                storyData.mStickerData = headlineData.getMediaBlob().toByteArray();
                storyValues.put(COLUMN_MEDIATHUMBNAIL, storyData.mStickerData);
            }

            if (headlineData.hasSourceName()) {
                storyData.mSourceName = JeeOPlusHelper.clean(Html.fromHtml(headlineData.getSourceName().replaceAll("\u009E", "")).toString());
                storyValues.put(COLUMN_SOURCENAME, storyData.mSourceName);
            }

            if (headlineData.hasSourceImageUrl()) {
                storyData.mSourceImageUrl = headlineData.getSourceImageUrl();
                storyValues.put(COLUMN_SOURCEIMAGEURL, storyData.mSourceImageUrl);

                // Source images are cached without the flags used for story images and are not
                // registered in the media reference store, so deleteMessage removes them by row
                // count alone.
                String downloadedFileName = PubSubStoryHelper.getCachedImage(headlineData.getSourceImageUrl(), mNodeName, false, false, false);
                if (downloadedFileName != null) {
                    storyData.mSourceImageLocalPath = downloadedFileName;
                    storyValues.put(COLUMN_SOURCEIMAGE_LOCALPATH, storyData.mSourceImageLocalPath);
                }
            }

            if (headlineData.hasSourceUrl()) {
                storyData.mSourceUrl = headlineData.getSourceUrl();
                storyValues.put(COLUMN_SOURCEURL, storyData.mSourceUrl);
            }

            storyData.mIsVideoAutoPlay = headlineData.hasIsVideoAutoPlay() ? headlineData.getIsVideoAutoPlay() : false;
            messageTypeId = storyData.mIsVideoAutoPlay ? AUTO_PLAY : DO_NOT_PLAY;
            storyValues.put(COLUMN_ISVIDEO_AUTOPLAY, messageTypeId);

            // The status decides later whether deleting the row also removes its media files; only
            // IS_UNKNOWN does.
            storyData.mMessageStatus = messageStatus;
            storyValues.put(COLUMN_MESSAGESTATUS, storyData.mMessageStatus);

            if (headlineData.hasUserName()) {
                storyData.mUserName = headlineData.getUserName();
                storyValues.put(COLUMN_USERNAME, storyData.mUserName);
                // Display name and avatar are looked up only for other users' posts; own posts
                // keep just the user name.
                if (!isSelf) {
                    JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getUserData(storyData.mUserName, false);
                    if (userData != null) {
                        storyData.mDisplayName = userData.mDisplayName;
                        storyValues.put(COLUMN_DISPLAYNAME, storyData.mDisplayName);

                        Bitmap displayImage = userData.mDisplayImage;
                        // Falls back to downloading the avatar when the cached user data has a URL
                        // but no bitmap.
                        if (displayImage == null && userData.mDisplayImageUrl != null && !userData.mDisplayImageUrl.isEmpty()) {
                            displayImage = JeeOPlusHttpRequestService.getImageFromUrl(userData.mDisplayImageUrl);
                        }

                        if (displayImage != null) {
                            int thumbnailSize = JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.profile_image_size_small);
                            // Scaled to a square of the small profile image dimension before
                            // storing; for example, a dimension of 48 pixels stores a 48x48
                            // bitmap.
                            storyData.mProfileImage = Bitmap.createScaledBitmap(displayImage, thumbnailSize, thumbnailSize, false);
                            if (storyData.mProfileImage != null) {
                                storyValues.put(COLUMN_PROFILEIMAGE_THUMBNAIL, CoreHelper.getBytes(storyData.mProfileImage, false));
                            }
                        }
                    }
                }
            }

            // Style ids and coordinates default to 0 when absent, so those columns hold 0 rather
            // than NULL; only the address stays NULL.
            storyData.mTextBackgroundColorId = headlineData.hasTextBackgroundColorId() ? headlineData.getTextBackgroundColorId() : 0;
            storyValues.put(COLUMN_TEXT_BACKGROUNDCOLOR, storyData.mTextBackgroundColorId);

            storyData.mTextSizeId = headlineData.hasTextSizeId() ? headlineData.getTextSizeId() : 0;
            storyValues.put(COLUMN_TEXT_SIZE, storyData.mTextSizeId);

            storyData.mTextTypefaceId = headlineData.hasTextTypefaceId() ? headlineData.getTextTypefaceId() : 0;
            storyValues.put(COLUMN_TEXT_TYPEFACE, storyData.mTextTypefaceId);

            storyData.mLatitude = headlineData.hasLatitude() ? headlineData.getLatitude() : 0;
            storyValues.put(COLUMN_LATITUDE, storyData.mLatitude);

            storyData.mLongitude = headlineData.hasLongitude() ? headlineData.getLongitude() : 0;
            storyValues.put(COLUMN_LONGITUDE, storyData.mLongitude);

            // The address bytes are decoded as UTF-8 text.
            storyData.mAddress = headlineData.hasAddress() ? headlineData.getAddress().toStringUtf8() : null;
            storyValues.put(COLUMN_ADDRESS, storyData.mAddress);

            // Another network call. If it fails, the count columns can stay unset and then read
            // back as 0.
            getStateCounts(storyData.mTime, storyValues);

            boolean insertStatus = false;

            // Second locked section. The duplicate check is repeated because another thread may
            // have inserted the same sent time while the lock was free.
            try {
                mLock.lock();
                if (!initializeStore() || isDataPresent(headlineData.getTime())) // ensure that store is initialized properly
                    return null;

                // Trimming runs before the insert, so the new row is never among those purged by
                // this call.
                purgeMessageRecordsIfNeeded();
                // SQLiteDatabase.insert returns -1 on failure instead of throwing.
                insertStatus = getStoryDB().insert(TABLE_NAME, null, storyValues) != -1 ? true : false;

            } finally {
                mLock.unlock();
            }

            // Media paths are registered only after a successful insert, to pair with the
            // deleteMediaReference calls made when rows are removed.
            if (insertStatus) {
                if (storyData.mImageLocalPath != null)
                    JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(storyData.mImageLocalPath);

                if (storyData.mVideoLocalPath != null)
                    JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(storyData.mVideoLocalPath);

                return storyData;
            }

        } catch (Exception e) {
            // Exceptions are reported and the story is dropped with a null result.
            CoreApplication.trackException(e);
        }

        return null;
    }

    // Method used during insertion
    public boolean storeMetadata(PubSubStoryMetadata pubSubStoryMetadata) {
        // Sets the cache before initializing, so the given object becomes the in-memory metadata
        // even if the write below fails.
        try {
            mLock.lock();
            mPubSubStoryMetadata = pubSubStoryMetadata;
            if (!initializeStore()) // ensure that store is initialized properly
                return false;

            ContentValues metadataValues = new ContentValues();
            metadataValues.put(COLUMN_METADATA_NODENAME, pubSubStoryMetadata.mNodeName);
            metadataValues.put(COLUMN_METADATA_DISPLAYNAME, pubSubStoryMetadata.mDisplayName);
            metadataValues.put(COLUMN_METADATA_DESCRIPTION, pubSubStoryMetadata.mDescription);
            metadataValues.put(COLUMN_METADATA_IMAGEURL, pubSubStoryMetadata.mImageUrl);
            metadataValues.put(COLUMN_METADATA_IMAGE_LOCALPATH, pubSubStoryMetadata.mImageLocalPath);
            {
                byte isSubscribed = pubSubStoryMetadata.mIsSubscribed ? IS_SUBSCRIBED : IS_UNSUBSCRIBED;
                metadataValues.put(COLUMN_METADATA_ISSUBSCRIBED, isSubscribed);
            }
            metadataValues.put(COLUMN_METADATA_LOCAL_COUNT, pubSubStoryMetadata.mLocalCount);
            {
                byte detailData = pubSubStoryMetadata.mHasDetailData ? HAS_DETAILDATA : HAS_NODETAILDATA;
                metadataValues.put(COLUMN_METADATA_DETAILDATA, detailData);
            }
            metadataValues.put(COLUMN_METADATA_LANGUAGE, pubSubStoryMetadata.mLanguage);
            // Metric ids are stored as decimal text in VARCHAR columns; getMetadata reads them
            // back with getInt, relying on SQLite's text-to-number conversion.
            metadataValues.put(COLUMN_METADATA_METRICSUBSCRIBEID, Integer.toString(pubSubStoryMetadata.mMetricSubscribeId));
            metadataValues.put(COLUMN_METADATA_METRICUNSUBSCRIBEID, Integer.toString(pubSubStoryMetadata.mMetricUnSubscribeId));
            metadataValues.put(COLUMN_METADATA_METRICOPENACTIVITYID, Integer.toString(pubSubStoryMetadata.mMetricOpenActivityId));
            metadataValues.put(COLUMN_METADATA_METRICDURATIONID, Integer.toString(pubSubStoryMetadata.mMetricDurationId));
            metadataValues.put(COLUMN_METADATA_METRICPEAKDURATIONID, Integer.toString(pubSubStoryMetadata.mMetricPeakDurationId));
            metadataValues.put(COLUMN_METADATA_METRICDETAILOPENACTIVITYID, Integer.toString(pubSubStoryMetadata.mMetricDetailOpenActivityId));
            metadataValues.put(COLUMN_METADATA_METRICDETAILDURATIONID, Integer.toString(pubSubStoryMetadata.mMetricDetailDurationId));
            metadataValues.put(COLUMN_METADATA_METRICDETAILPEAKDURATIONID, Integer.toString(pubSubStoryMetadata.mMetricDetailPeakDurationId));
            metadataValues.put(COLUMN_METADATA_LAST_DELETE_TIME, pubSubStoryMetadata.mLastDeleteTime);

            {
                byte isOpenToPost = pubSubStoryMetadata.mIsOpenToPost ? IS_OPENTOPOST : IS_CLOSEDTOPOST;
                metadataValues.put(COLUMN_METADATA_ISOPENTOPOST, isOpenToPost);
            }
            {
                byte isHighPriority = pubSubStoryMetadata.mIsHighPriority ? IS_HIGHPRIORITY : IS_LOWPRIORITY;
                metadataValues.put(COLUMN_METADATA_ISHIGHPRIORITY, isHighPriority);
            }
            // Upsert on a one-row table: the update has no where clause and so rewrites every row,
            // and the insert happens only when the table is empty.
            long affectedRows = getStoryDB().update(METADATA_TABLE_NAME, metadataValues, null, null);
            if (affectedRows != 0)
                return true;

            return (getStoryDB().insert(METADATA_TABLE_NAME, null, metadataValues) != -1);

        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            mLock.unlock();
        }

        return false;
    }

    /**
     * Updates every row with this sent time, normally one because storeData refuses duplicates; no
     * matching row is not an error.
     */
    public void updateLikeCount(long storyTime, byte countState, int likeCount) {
        try {
            mLock.lock();
            if (!initializeStore()) // ensure that store is initialized properly
                return;

            ContentValues likeCountValues = new ContentValues();

            // countState replaces the whole byte, unlike StoryData.setLikeState, which changes
            // only the like bit.
            likeCountValues.put(COLUMN_COUNT_STATE, countState);
            likeCountValues.put(COLUMN_LIKE_COUNT, likeCount);

            String filterValue = Long.toString(storyTime);
            // The sent time is bound as text, and the column's integer affinity makes SQLite
            // compare it as a number.
            String selectFilter = COLUMN_SENTTIME + "=?";
            String[] selectValues = {filterValue};
            getStoryDB().update(TABLE_NAME, likeCountValues, selectFilter, selectValues);

        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Same keying as updateLikeCount; only the share column changes.
     */
    public void updateShareCount(long storyTime, int shareCount) {
        try {
            mLock.lock();
            if (!initializeStore()) // ensure that store is initialized properly
                return;

            ContentValues shareCountValues = new ContentValues();
            shareCountValues.put(COLUMN_SHARE_COUNT, shareCount);

            String filterValue = Long.toString(storyTime);
            String selectFilter = COLUMN_SENTTIME + "=?";
            String[] selectValues = {filterValue};
            getStoryDB().update(TABLE_NAME, shareCountValues, selectFilter, selectValues);

        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            mLock.unlock();
        }
    }

    // Method used to get all messages from db
    public boolean getData(ArrayList<StoryData> storyList, int startRecord, int endRecord) {
        // Fills storyList newest first and returns whether any story in the requested page is
        // unread. Rows are appended to the list, not replacing existing entries.
        boolean areUnreadStories = false;
        Cursor cursor = null;

        try {
            mLock.lock();
            if (!initializeStore()) // ensure that store is initialized properly
                return false;

            // Bounds are zero-based and inclusive: startRecord 0 and endRecord 9 give the limit
            // "0,10", the ten newest stories by sent time. An endRecord one below startRecord
            // gives a count of 0 and no rows.
            int numRecords = endRecord - startRecord + 1;
            String limitRecords = Integer.toString(startRecord) + "," + Integer.toString(numRecords);
            cursor = getStoryDB().query(false, TABLE_NAME, COLUMNS_LIST, null, null,
                    null, null, COLUMN_SENTTIME + " DESC", limitRecords);

            if ((cursor != null) && (cursor.getCount() > 0)) {

                while (cursor.moveToNext()) {
                    StoryData storyData = getDataFromCursor(cursor);
                    storyList.add(storyData);
                    areUnreadStories |= storyData.mIsUnread;
                }
            }

        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            if (cursor != null) // Close the cursor if valid
                cursor.close();
            mLock.unlock();
        }

        return areUnreadStories;
    }

    /**
     * Returns the cached object without locking once it is set, so only the first call, or the
     * first after closeDB, reads the table. Returns null when the table has no row.
     */
    public PubSubStoryMetadata getMetadata() {
        if (mPubSubStoryMetadata == null) {
            Cursor cursor = null;

            try {
                mLock.lock();
                if (!initializeStore()) // ensure that store is initialized properly
                    return null;

                cursor = getStoryDB().query(false, METADATA_TABLE_NAME, COLUMN_METADATA_LIST, null, null, null, null, null, null);

                if ((cursor != null) && (cursor.getCount() > 0)) {
                    if (cursor.moveToFirst()) {
                        byte isSubscribed;
                        byte detailData;
                        byte isOpenToPost;
                        byte isHighPriority;

                        mPubSubStoryMetadata = new PubSubStoryMetadata();
                        mPubSubStoryMetadata.mNodeName = cursor.getString(0);
                        mPubSubStoryMetadata.mDisplayName = cursor.getString(1);
                        mPubSubStoryMetadata.mDescription = cursor.getString(2);
                        mPubSubStoryMetadata.mImageUrl = cursor.getString(3);
                        mPubSubStoryMetadata.mImageLocalPath = cursor.isNull(4) ? null : cursor.getString(4);
                        // Any stored value other than 1 reads as false.
                        isSubscribed = cursor.getShort(5) == IS_SUBSCRIBED ? IS_SUBSCRIBED : IS_UNSUBSCRIBED;
                        mPubSubStoryMetadata.mIsSubscribed = (isSubscribed == IS_SUBSCRIBED);
                        mPubSubStoryMetadata.mLocalCount = cursor.getInt(6);
                        detailData = cursor.getShort(7) == HAS_DETAILDATA ? HAS_DETAILDATA : HAS_NODETAILDATA;
                        mPubSubStoryMetadata.mHasDetailData = (detailData == HAS_DETAILDATA);
                        mPubSubStoryMetadata.mLanguage = cursor.getString(8);
                        mPubSubStoryMetadata.mMetricSubscribeId = cursor.getInt(9);
                        mPubSubStoryMetadata.mMetricUnSubscribeId = cursor.getInt(10);
                        mPubSubStoryMetadata.mMetricOpenActivityId = cursor.getInt(11);
                        mPubSubStoryMetadata.mMetricDurationId = cursor.getInt(12);
                        mPubSubStoryMetadata.mMetricPeakDurationId = cursor.getInt(13);
                        mPubSubStoryMetadata.mMetricDetailOpenActivityId = cursor.getInt(14);
                        mPubSubStoryMetadata.mMetricDetailDurationId = cursor.getInt(15);
                        mPubSubStoryMetadata.mMetricDetailPeakDurationId = cursor.getInt(16);
                        // -2 marks that no delete has happened yet
                        mPubSubStoryMetadata.mLastDeleteTime = cursor.isNull(17) ? -2L : cursor.getLong(17);
                        // Columns added by later schema versions may be NULL in upgraded files, so
                        // they default to closed and low priority.
                        isOpenToPost = cursor.isNull(18) ? IS_CLOSEDTOPOST : (byte) cursor.getShort(18) == IS_OPENTOPOST ? IS_OPENTOPOST : IS_CLOSEDTOPOST;
                        mPubSubStoryMetadata.mIsOpenToPost = (isOpenToPost == IS_OPENTOPOST);
                        isHighPriority = cursor.isNull(19) ? IS_LOWPRIORITY : (byte) cursor.getShort(19) == IS_HIGHPRIORITY ? IS_HIGHPRIORITY : IS_LOWPRIORITY;
                        mPubSubStoryMetadata.mIsHighPriority = (isHighPriority == IS_HIGHPRIORITY);

                        // The bitmap is decoded from the local file only if the file still exists;
                        // it is never stored in the table.
                        if (mPubSubStoryMetadata.mImageLocalPath != null) {
                            File imageFile = new File(mPubSubStoryMetadata.mImageLocalPath);
                            mPubSubStoryMetadata.mImage = imageFile.exists() ? BitmapFactory.decodeFile(mPubSubStoryMetadata.mImageLocalPath) : null;
                        }
                    }
                }

            } catch (Exception e) {
                CoreApplication.trackException(e);
            } finally {
                if (cursor != null) // Close the cursor if valid
                    cursor.close();
                mLock.unlock();
            }
        }

        return mPubSubStoryMetadata;
    }

    // Method used to get message count from db
    public int getMessageCount() {
        // Counts all story rows and returns 0 on error.
        int count = 0;
        Cursor cursor = null;

        try {
            mLock.lock();
            if (!initializeStore()) // ensure that store is initialized properly
                return count;

            // count(*) always yields one row, so the cursor check only matters when the query
            // itself fails.
            String strSQL = "select count(*) from " + TABLE_NAME + ";";
            cursor = getStoryDB().rawQuery(strSQL, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            if (cursor != null) // Close the cursor if valid
                cursor.close();
            mLock.unlock();
        }

        return count;
    }

    // Method used to get unread message count from db
    public int getUnreadMessagesCount() {
        int count = 0;
        Cursor cursor = null;

        try {
            mLock.lock();
            if (!initializeStore()) // ensure that store is initialized properly
                return count;

            String strSQL = "select count(*) from " + TABLE_NAME + " where " + COLUMN_ISUNREAD + "=" + Integer.toString(IS_UNREAD);
            cursor = getStoryDB().rawQuery(strSQL, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            if (cursor != null) // Close the cursor if valid
                cursor.close();
            mLock.unlock();
        }

        return count;
    }

    /**
     * Changes the status of the story with this sent time. For example, moving from IS_NOTSENT to
     * IS_DELIVERED removes it from getPendingMessages.
     */
    public void setMessageStatus(long sentTime, byte messageStatus) {
        try {
            mLock.lock();
            if (!initializeStore()) // ensure that store is initialized properly
                return;

            ContentValues storyValues = new ContentValues();
            storyValues.put(COLUMN_MESSAGESTATUS, messageStatus);

            String selectFilter = COLUMN_SENTTIME + "=?";
            String[] selectValues = {Long.toString(sentTime)};
            getStoryDB().update(TABLE_NAME, storyValues, selectFilter, selectValues);

        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Stores a remote URL for a story in the video or image column chosen by isVideoUrl; only that
     * one column changes.
     */
    public void setMediaUrl(long sentTime, String mediaUrl, boolean isVideoUrl) {
        try {
            mLock.lock();
            if (!initializeStore()) // ensure that store is initialized properly
                return;

            ContentValues storyValues = new ContentValues();
            storyValues.put(isVideoUrl ? COLUMN_VIDEOURL : COLUMN_IMAGEURL, mediaUrl);

            String selectFilter = COLUMN_SENTTIME + "=?";
            String[] selectValues = {Long.toString(sentTime)};
            getStoryDB().update(TABLE_NAME, storyValues, selectFilter, selectValues);

        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Returns rows with status IS_NOTSENT, oldest sent time first, or an empty list on error.
     */
    public ArrayList<StoryData> getPendingMessages() {
        ArrayList<StoryData> storyList = new ArrayList<StoryData>();
        Cursor cursor = null;

        try {
            mLock.lock();
            if (!initializeStore()) // ensure that store is initialized properly
                return storyList;

            String selectFilter = COLUMN_MESSAGESTATUS + "=?";
            // Byte.toString(IS_NOTSENT) gives "1", bound as text and compared numerically against
            // the integer column.
            String[] selectValues = {Byte.toString(IS_NOTSENT)};
            cursor = getStoryDB().query(false, TABLE_NAME, COLUMNS_LIST, selectFilter, selectValues, null, null, COLUMN_SENTTIME + " ASC", null);

            if ((cursor != null) && (cursor.getCount() > 0)) {
                while (cursor.moveToNext()) {
                    StoryData storyData = getDataFromCursor(cursor);
                    storyList.add(storyData);
                }
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            if (cursor != null) // Close the cursor if valid
                cursor.close();
            mLock.unlock();
        }

        return storyList;
    }

    /**
     * Turns every unread row into a read row in one update; rows already read are not touched.
     */
    public void markAllMessagesRead() {
        try {
            mLock.lock();
            if (!initializeStore()) // ensure that store is initialized properly
                return;

            ContentValues storyValues = new ContentValues();
            storyValues.put(COLUMN_ISUNREAD, IS_READ);

            String selectFilter = COLUMN_ISUNREAD + "=?";
            String[] selectValues = {Byte.toString(IS_UNREAD)};
            getStoryDB().update(TABLE_NAME, storyValues, selectFilter, selectValues);

        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            mLock.unlock();
        }
    }

    public boolean purgeAllRecords() {
        try {
            mLock.lock();
            if (!initializeStore()) // ensure that store is initialized properly
                return false;

            // Media files are handled first because their paths are read from the rows that the
            // delete below removes.
            String strSQL = "select " + COLUMN_IMAGE_LOCALPATH + ", " + COLUMN_MESSAGESTATUS + " from " + TABLE_NAME + " where " + COLUMN_IMAGE_LOCALPATH + " IS NOT NULL;";
            deleteMedia(getStoryDB(), strSQL);

            strSQL = "select " + COLUMN_VIDEO_LOCALPATH + ", " + COLUMN_MESSAGESTATUS + " from " + TABLE_NAME + " where " + COLUMN_VIDEO_LOCALPATH + " IS NOT NULL;";
            deleteMedia(getStoryDB(), strSQL);

            // Deletes rows with a positive local time. The delete time is then stamped, so stories
            // sent earlier are refused by storeData.
            strSQL = "delete from " + TABLE_NAME + " where " + COLUMN_TIME + " > 0;";
            getStoryDB().execSQL(strSQL);

            // getMetadata fills mPubSubStoryMetadata if needed, so storeMetadata receives the
            // updated object; storeMetadata locks again, which the reentrant lock allows.
            getMetadata().mLastDeleteTime = Calendar.getInstance().getTimeInMillis();
            storeMetadata(mPubSubStoryMetadata);

            return true;
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            mLock.unlock();
        }

        return false;
    }

    /**
     * Closing also forgets the helper and the cached metadata, so the next call reopens the file
     * and reloads the metadata.
     */
    public void closeDB() {
        try {
            mLock.lock();
            closeStoryDB();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Each media file is considered only when this story is the last row pointing at it; a count
     * of 1 means just the row about to be deleted.
     */
    public boolean deleteMessage(StoryData storyData) {
        try {
            mLock.lock();
            if ((storyData.mImageLocalPath != null) && !storyData.mImageLocalPath.isEmpty()) {
                // Example: two stories sharing one cached image give a count of 2, so the file and
                // its reference stay in place for the other story.
                if (getMediaRows(storyData.mImageLocalPath, true) == 1) {
                    if (JeeOPlusMediaReferenceStore.getInstance().deleteMediaReference(storyData.mImageLocalPath)) {
                        File imageFile = new File(storyData.mImageLocalPath);
                        // Files of stories with any status other than IS_UNKNOWN stay on disk even
                        // when the reference is removed.
                        if (imageFile.exists() && (storyData.mMessageStatus == IS_UNKNOWN)) {
                            imageFile.delete();
                        }
                    }
                }
            }

            if ((storyData.mVideoLocalPath != null) && !storyData.mVideoLocalPath.isEmpty()) {
                if (getVideoRows(storyData.mVideoLocalPath) == 1) {
                    if (JeeOPlusMediaReferenceStore.getInstance().deleteMediaReference(storyData.mVideoLocalPath)) {
                        File videoFile = new File(storyData.mVideoLocalPath);
                        if (videoFile.exists() && (storyData.mMessageStatus == IS_UNKNOWN)) {
                            videoFile.delete();
                        }
                    }
                }
            }

            if ((storyData.mSourceImageLocalPath != null) && !storyData.mSourceImageLocalPath.isEmpty()) {
                // Source images skip the reference store and the status check: the file goes as
                // soon as this is its only row.
                if (getMediaRows(storyData.mSourceImageLocalPath, false) == 1) {
                    File sourceFile = new File(storyData.mSourceImageLocalPath);
                    if (sourceFile.exists()) {
                        sourceFile.delete();
                    }
                }
            }

            // Removes the row by sent time; every row sharing that time goes with it.
            String strSQL = "delete from " + TABLE_NAME + " where " + COLUMN_SENTTIME + "=" + storyData.mTime + ";";
            getStoryDB().execSQL(strSQL);

            // Stamping the delete time makes storeData refuse this story if it arrives again,
            // along with any received story sent at or before now.
            getMetadata().mLastDeleteTime = Calendar.getInstance().getTimeInMillis();
            storeMetadata(mPubSubStoryMetadata);

            return true;

        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            mLock.unlock();
        }

        return false;
    }

    /**
     * Creates the helper for this node's database path once; the file itself is opened later in
     * getStoryDB. Returns true in every case.
     */
    private boolean initializeStore() {
        if (mDBHelper == null) {
            mDBHelper = new DBHelper(JeeOPlusDataStore.getInstance().getPubSubStoryDatabasePath(mNodeName)); // Create instance
        }

        return true;
    }

    /**
     * Needs initializeStore to have run first. The first call lets the helper run onCreate or
     * onUpgrade.
     */
    private SQLiteDatabase getStoryDB() {
        if (mStoryDB == null)
            mStoryDB = mDBHelper.getWritableDatabase();

        return mStoryDB;
    }

    /**
     * Also clears the helper and the cached metadata, so reopening starts fresh.
     */
    private void closeStoryDB() {
        if (mStoryDB != null) {
            mStoryDB.close();
            mStoryDB = null;
        }
        mDBHelper = null;
        mPubSubStoryMetadata = null;
    }

    /**
     * Maps one row of a COLUMNS_LIST query to StoryData by position. NULL columns become null,
     * false or 0, so rows written under earlier schema versions still load.
     */
    private StoryData getDataFromCursor(Cursor cursor) {
        StoryData storyData = new StoryData();
        byte[] mediaThumbnailBuffer;
        byte[] profileImageThumbnailBuffer;
        byte imageType;
        byte messageStatus;
        byte countState;

        storyData.mRegion = cursor.getInt(0);
        storyData.mTime = cursor.getLong(1);
        storyData.mMessageText = cursor.isNull(2) ? null : cursor.getString(2);
        storyData.mImageUrl = cursor.isNull(3) ? null : cursor.getString(3);
        storyData.mVideoUrl = cursor.isNull(4) ? null : cursor.getString(4);
        storyData.mUrlOrDetailData = cursor.isNull(5) ? null : cursor.getString(5);
        storyData.mIsUnread = cursor.getShort(6) == IS_UNREAD;
        storyData.mTitle = cursor.isNull(7) ? null : cursor.getString(7);
        storyData.mType = cursor.isNull(8) ? 0 : cursor.getInt(8);
        storyData.mSubType = cursor.isNull(9) ? 0 : cursor.getInt(9);
        storyData.mSourceName = cursor.isNull(10) ? null : cursor.getString(10);
        storyData.mSourceImageUrl = cursor.isNull(11) ? null : cursor.getString(11);
        storyData.mImageLocalPath = cursor.isNull(12) ? null : cursor.getString(12);
        storyData.mSourceImageLocalPath = cursor.isNull(13) ? null : cursor.getString(13);
        storyData.mIsVideoAutoPlay = cursor.isNull(14) ? false : (cursor.getShort(14) == AUTO_PLAY);
        storyData.mSourceUrl = cursor.isNull(15) ? null : cursor.getString(15);
        storyData.mShowInDetail = cursor.getShort(16) == SHOW_IN_DETAIL;
        storyData.mUserName = cursor.isNull(17) ? null : cursor.getString(17);
        storyData.mDisplayName = cursor.isNull(18) ? null : cursor.getString(18);

        profileImageThumbnailBuffer = cursor.isNull(19) ? null : cursor.getBlob(19);
        // The profile BLOB is decoded into a new Bitmap on every read.
        storyData.mProfileImage = profileImageThumbnailBuffer == null ? null : BitmapFactory.decodeByteArray(profileImageThumbnailBuffer, 0, profileImageThumbnailBuffer.length);

        // Codes other than 1 or 2, including 0 and NULL, leave the image treated as not animated.
        imageType = cursor.isNull(20) ? 0 : (byte) cursor.getShort(20);
        if (imageType == IS_ANIMATED_IMAGE_NO_EFFECTS) {
            storyData.mIsAnimatedImage = true;
            storyData.mHasAnimationEffects = false;
        } else if (imageType == IS_ANIMATED_IMAGE_WITH_EFFECTS) {
            storyData.mIsAnimatedImage = true;
            storyData.mHasAnimationEffects = true;
        }

        mediaThumbnailBuffer = cursor.isNull(21) ? null : cursor.getBlob(21);
        if (mediaThumbnailBuffer != null) {
            // sub types 2 and 3 keep the raw sticker data
            switch (storyData.mSubType) {
                case JeeOPlusStory.HeadlineData.SubType.Sticker_Bitmap_VALUE:
                case JeeOPlusStory.HeadlineData.SubType.Sticker_Gif_VALUE:
                    storyData.mStickerData = mediaThumbnailBuffer;
                    break;
                default:
                    storyData.mMediaThumbnail = BitmapFactory.decodeByteArray(mediaThumbnailBuffer, 0, mediaThumbnailBuffer.length);
                    break;
            }
        }

        storyData.mVideoLocalPath = cursor.isNull(22) ? null : cursor.getString(22);
        // A NULL status, as in rows written before the column existed, reads as IS_UNKNOWN, which
        // lets deletion remove their files.
        messageStatus = cursor.isNull(23) ? IS_UNKNOWN : (byte) cursor.getShort(23);
        storyData.mMessageStatus = messageStatus;
        countState = cursor.isNull(25) ? 0 : (byte) cursor.getShort(25);
        storyData.mCountState = countState;
        storyData.mLikeCount = cursor.isNull(26) ? 0 : cursor.getInt(26);
        storyData.mShareCount = cursor.isNull(27) ? 0 : cursor.getInt(27);
        storyData.mTextBackgroundColorId = cursor.isNull(28) ? 0 : cursor.getInt(28);
        storyData.mTextSizeId = cursor.isNull(29) ? 0 : cursor.getInt(29);
        storyData.mTextTypefaceId = cursor.isNull(30) ? 0 : cursor.getInt(30);
        storyData.mLatitude = cursor.isNull(31) ? 0 : cursor.getDouble(31);
        storyData.mLongitude = cursor.isNull(32) ? 0 : cursor.getDouble(32);
        storyData.mAddress = cursor.isNull(33) ? null : cursor.getString(33);

        return storyData;
    }

    /**
     * True when a delete has happened and the story was sent at or before it. For example, with a
     * last delete at 1000, story times 1000 and 999 give true and 1001 gives false. Reads the
     * cached metadata, which has to be loaded.
     */
    boolean isBeforeLastDeleteTime(long storyTime) {
        return (mPubSubStoryMetadata.mLastDeleteTime != -2L)
                && ((storyTime <= mPubSubStoryMetadata.mLastDeleteTime));
    }

    /**
     * Trims only when the table holds more rows than the node's local count, and then removes the
     * oldest tenth by local time, but only if that tenth is more than MIN_ROWS. Example: a local
     * count of 100 with 120 rows deletes 12 rows, while 105 rows give 10, which is not above
     * MIN_ROWS, so nothing is removed. Returns the number deleted or -1.
     */
    private int purgeMessageRecordsIfNeeded() {
        int maxRowsAllowed = getMetadata().mLocalCount;
        int rowsToDelete = MIN_ROWS;
        Cursor cursor = null;

        try {
            String strSQL;
            strSQL = "select count(*) from " + TABLE_NAME;
            cursor = getStoryDB().rawQuery(strSQL, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                int rows = cursor.getInt(0);
                if (rows > maxRowsAllowed) {
                    // The integer arithmetic rounds down, so below 110 rows the tenth never
                    // exceeds MIN_ROWS and no purge happens.
                    rowsToDelete = (rows * 10) / 100;
                    if (rowsToDelete <= MIN_ROWS)
                        return -1;
                    // The same subquery of the oldest rowsToDelete local times selects the media
                    // and then the rows, so files are released for the rows deleted below.
                    strSQL = "select " + COLUMN_IMAGE_LOCALPATH + ", " + COLUMN_MESSAGESTATUS + " from " + TABLE_NAME + " where " + COLUMN_TIME + " in (select "
                            + COLUMN_TIME + " from " + TABLE_NAME + " order by " + COLUMN_TIME + " limit " + rowsToDelete + ") and " + COLUMN_IMAGE_LOCALPATH + " IS NOT NULL;";
                    deleteMedia(getStoryDB(), strSQL);

                    strSQL = "select " + COLUMN_VIDEO_LOCALPATH + ", " + COLUMN_MESSAGESTATUS + " from " + TABLE_NAME + " where " + COLUMN_TIME + " in (select "
                            + COLUMN_TIME + " from " + TABLE_NAME + " order by " + COLUMN_TIME + " limit " + rowsToDelete + ") and " + COLUMN_VIDEO_LOCALPATH + " IS NOT NULL;";
                    deleteMedia(getStoryDB(), strSQL);

                    strSQL = "delete from " + TABLE_NAME + " where " + COLUMN_TIME + " in (select " + COLUMN_TIME + " from " + TABLE_NAME + " order by " + COLUMN_TIME + " limit "
                            + rowsToDelete + ");";
                    getStoryDB().execSQL(strSQL);

                    // Stamping the delete time after a purge also makes storeData refuse received
                    // stories sent at or before this moment.
                    getMetadata().mLastDeleteTime = Calendar.getInstance().getTimeInMillis();
                    storeMetadata(mPubSubStoryMetadata);

                    return rowsToDelete;
                }
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            if (cursor != null) // Close the cursor if valid
                cursor.close();
        }

        return -1;
    }

    /**
     * Expects a query whose first column is a media path and whose second is the message status. A
     * file is deleted only when the reference store reports the reference removed and the row's
     * status is IS_UNKNOWN, with NULL counting as IS_UNKNOWN. Errors are reported and end the
     * loop.
     */
    private void deleteMedia(SQLiteDatabase messageDB, String strSQL) {
        Cursor cursor = null;

        try {
            cursor = messageDB.rawQuery(strSQL, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                while (cursor.moveToNext()) {
                    String localMediaPath = cursor.getString(0);
                    byte messageStatus = cursor.isNull(1) ? IS_UNKNOWN : (byte) cursor.getShort(1);
                    if (JeeOPlusMediaReferenceStore.getInstance().deleteMediaReference(localMediaPath)) {
                        File mediaFile = new File(localMediaPath);
                        if (mediaFile.exists() && (messageStatus == IS_UNKNOWN)) {
                            mediaFile.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            if (cursor != null) // Close the cursor if valid
                cursor.close();
        }
    }

    /**
     * Does not take the lock itself; its callers in this class already hold mLock. Returns false
     * on error, which lets storeData go on to insert.
     */
    boolean isDataPresent(long sentTime) {
        int count = 0;
        Cursor cursor = null;

        try {
            String strSQL = "select count(*) from " + TABLE_NAME + " where " + COLUMN_SENTTIME + "=" + sentTime;
            cursor = getStoryDB().rawQuery(strSQL, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
                return (count != 0);
            }

        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            if (cursor != null) // Close the cursor if valid
                cursor.close();
        }

        return false;
    }

    /**
     * Counts rows referring to the path, in the story image column when isFullImage is true and
     * otherwise in the source image column. The path is bound as a parameter. Returns 0 on error,
     * which makes deleteMessage keep the file.
     */
    private int getMediaRows(String localMediaPath, boolean isFullImage) {
        int rows = 0;
        Cursor cursor = null;

        try {
            String strSQL;
            if (isFullImage)
                strSQL = "select count(*) from " + TABLE_NAME + " where " + COLUMN_IMAGE_LOCALPATH + "=?";
            else
                strSQL = "select count(*) from " + TABLE_NAME + " where " + COLUMN_SOURCEIMAGE_LOCALPATH + "=?";

            cursor = getStoryDB().rawQuery(strSQL, new String[]{localMediaPath});
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                rows = cursor.getInt(0);
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            if (cursor != null) // Close the cursor if valid
                cursor.close();
        }

        return rows;
    }

    /**
     * Counts rows pointing at the path in the video column. Returns 0 on failure.
     */
    private int getVideoRows(String localVideoPath) {
        // A count of 0 from a failure makes deleteMessage keep the video file, since it acts only
        // on a count of 1.
        try {
            return (int) DatabaseUtils.longForQuery(getStoryDB(), "select count(*) from " + TABLE_NAME + " where " + COLUMN_VIDEO_LOCALPATH + "=?", new String[]{localVideoPath});
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
        return 0;
    }

    /**
     * Adds the last-delete column. Existing rows get NULL, which getMetadata maps to its no-delete
     * marker.
     */
    private void upgradeToVersion2(SQLiteDatabase db) {
        try {
            String queryStr;

            // Add column to Metadata table
            queryStr = "ALTER TABLE " + METADATA_TABLE_NAME + " ADD " + COLUMN_METADATA_LAST_DELETE_TIME + " BIGINT;";
            db.execSQL(queryStr);

        } catch (Exception e) {
            // Rethrown after reporting, so opening the database fails rather than continuing with
            // the column missing.
            CoreApplication.trackException(e);
            throw e;
        }
    }

    /**
     * Adds the story and metadata columns introduced in version 3. Rows already present get NULL
     * in each, which getDataFromCursor and getMetadata map to defaults.
     */
    private void upgradeToVersion3(SQLiteDatabase db) {
        try {
            String queryStr;

            // Add columns to Story table
            queryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_USERNAME + " VARCHAR(128);";
            db.execSQL(queryStr);
            queryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_DISPLAYNAME + " VARCHAR(32);";
            db.execSQL(queryStr);
            queryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_PROFILEIMAGE_THUMBNAIL + " BLOB;";
            db.execSQL(queryStr);
            queryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_MEDIATHUMBNAIL + " BLOB;";
            db.execSQL(queryStr);
            queryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_MESSAGESTATUS + " TINYINT;";
            db.execSQL(queryStr);
            queryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_IMAGE_ISANIMATED + " TINYINT;";
            db.execSQL(queryStr);
            queryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_VIDEO_LOCALPATH + " VARCHAR(1024);";
            db.execSQL(queryStr);
            queryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_COUNT_STATE + " TINYINT;";
            db.execSQL(queryStr);
            queryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_LIKE_COUNT + " INT;";
            db.execSQL(queryStr);
            queryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_SHARE_COUNT + " INT;";
            db.execSQL(queryStr);
            queryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_TEXT_BACKGROUNDCOLOR + " INT;";
            db.execSQL(queryStr);
            queryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_TEXT_SIZE + " INT;";
            db.execSQL(queryStr);
            queryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_TEXT_TYPEFACE + " INT;";
            db.execSQL(queryStr);

            // Add column to Metadata table
            queryStr = "ALTER TABLE " + METADATA_TABLE_NAME + " ADD " + COLUMN_METADATA_ISOPENTOPOST + " TINYINT;";
            db.execSQL(queryStr);

        } catch (Exception e) {
            // Rethrown like the other upgrade steps, so a partial schema is not opened.
            CoreApplication.trackException(e);
            throw e;
        }
    }

    /**
     * Adds the priority flag to the metadata table and the location columns to the story table.
     */
    private void upgradeToVersion4(SQLiteDatabase db) {
        try {
            String queryStr;

            // Add column to Metadata table
            queryStr = "ALTER TABLE " + METADATA_TABLE_NAME + " ADD " + COLUMN_METADATA_ISHIGHPRIORITY + " TINYINT;";
            db.execSQL(queryStr);

            // Add columns to Story table
            queryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_LATITUDE + " DOUBLE;";
            db.execSQL(queryStr);
            queryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_LONGITUDE + " DOUBLE;";
            db.execSQL(queryStr);
            queryStr = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_ADDRESS + " VARCHAR(1024);";
            db.execSQL(queryStr);

        } catch (Exception e) {
            // Rethrown so the failure stops the open.
            CoreApplication.trackException(e);
            throw e;
        }
    }

    /**
     * Fetches like and share counts for one story and puts them into the row being built. If
     * parsing fails at the like count, both columns stay unset; if it fails only at the share
     * count, the like count is kept.
     */
    private void getStateCounts(long sentTime, ContentValues storyValues) {
        try {
            String serverResponse = PubSubStoryHelper.getServerCountResponse(mNodeName, sentTime);
            JSONObject responseJSONObject = new JSONObject(serverResponse);
            storyValues.put(COLUMN_LIKE_COUNT, Integer.parseInt(JeeOPlusHelper.getJSONString(responseJSONObject, "likecount")));
            storyValues.put(COLUMN_SHARE_COUNT, Integer.parseInt(JeeOPlusHelper.getJSONString(responseJSONObject, "sharecount")));

        } catch (Exception e) {
            // counts stay unset when the server gives none
        }
    }

    /**
     * Opens the node's database file, creating both tables on first use and applying column
     * additions when the stored version is older than DATABASE_VERSION.
     */
    private class DBHelper extends SQLiteOpenHelper {
        //Create story table string
        private static final String CREATE_STORY_TABLE_SQLSTRING = "CREATE TABLE " + TABLE_NAME + "(" + COLUMN_SEQNO
                + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + COLUMN_ISUNREAD + " TINYINT NOT NULL, " + COLUMN_REGION + " INT NOT NULL, " + COLUMN_SENTTIME
                + " BIGINT NOT NULL, " + COLUMN_TIME + " BIGINT NOT NULL, " + COLUMN_SHOWINDETAIL + " TINYINT NOT NULL" + ", " + COLUMN_ISVIDEO_AUTOPLAY + " TINYINT NOT NULL" + ", "
                + COLUMN_MESSAGE + " VARCHAR(8192), " + COLUMN_IMAGEURL + " VARCHAR(1024), " + COLUMN_IMAGE_LOCALPATH + " VARCHAR(1024), " + COLUMN_VIDEOURL + " VARCHAR(1024), "
                + COLUMN_URL_DETAIL_DATA + " VARCHAR(1024), " + COLUMN_TITLE + " VARCHAR(256), " + COLUMN_TYPE + " INT, " + COLUMN_SUBTYPE + " INT, " + COLUMN_SERVICETYPEDATA
                + " VARCHAR(4096), " + COLUMN_SOURCENAME + " VARCHAR(256), " + COLUMN_SOURCEIMAGEURL + " VARCHAR(1024), " + COLUMN_SOURCEIMAGE_LOCALPATH + " VARCHAR(1024), "
                + COLUMN_SOURCEURL + " VARCHAR(1024), " + COLUMN_USERNAME + " VARCHAR(128), " + COLUMN_DISPLAYNAME + " VARCHAR(32), " + COLUMN_PROFILEIMAGE_THUMBNAIL + " BLOB, "
                + COLUMN_MEDIATHUMBNAIL + " BLOB, " + COLUMN_MESSAGESTATUS + " TINYINT, " + COLUMN_IMAGE_ISANIMATED + " TINYINT, " + COLUMN_VIDEO_LOCALPATH + " VARCHAR(1024), "
                + COLUMN_COUNT_STATE + " TINYINT, " + COLUMN_LIKE_COUNT + " INT, " + COLUMN_SHARE_COUNT + " INT, " + COLUMN_TEXT_BACKGROUNDCOLOR + " INT, " + COLUMN_TEXT_SIZE + " INT, "
                + COLUMN_TEXT_TYPEFACE + " INT, " + COLUMN_LATITUDE + " DOUBLE, " + COLUMN_LONGITUDE + " DOUBLE, " + COLUMN_ADDRESS + " VARCHAR(1024)" + " );";

        //Create metadata table string
        private static final String CREATE_METADATA_TABLE_SQLSTRING = "CREATE TABLE " + METADATA_TABLE_NAME + "(" + COLUMN_SEQNO + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + COLUMN_METADATA_NODENAME + " VARCHAR(256) NOT NULL, " + COLUMN_METADATA_DISPLAYNAME + " VARCHAR(256) NOT NULL, " + COLUMN_METADATA_DESCRIPTION + " VARCHAR(256) NOT NULL, "
                + COLUMN_METADATA_IMAGEURL + " VARCHAR(1024) NOT NULL, " + COLUMN_METADATA_IMAGE_LOCALPATH + " VARCHAR(1024), " + COLUMN_METADATA_ISSUBSCRIBED + " TINYINT NOT NULL, "
                + COLUMN_METADATA_LOCAL_COUNT + " INT NOT NULL, " + COLUMN_METADATA_DETAILDATA + " TINYINT NOT NULL, " + COLUMN_METADATA_LANGUAGE + " VARCHAR(8) NOT NULL, "
                + COLUMN_METADATA_METRICSUBSCRIBEID + " VARCHAR(8) NOT NULL, " + COLUMN_METADATA_METRICUNSUBSCRIBEID + " VARCHAR(8) NOT NULL, " + COLUMN_METADATA_METRICOPENACTIVITYID
                + " VARCHAR(8) NOT NULL, " + COLUMN_METADATA_METRICDURATIONID + " VARCHAR(8) NOT NULL, " + COLUMN_METADATA_METRICPEAKDURATIONID + " VARCHAR(8) NOT NULL, "
                + COLUMN_METADATA_METRICDETAILOPENACTIVITYID + " VARCHAR(8) NOT NULL, " + COLUMN_METADATA_METRICDETAILDURATIONID + " VARCHAR(8) NOT NULL, "
                + COLUMN_METADATA_METRICDETAILPEAKDURATIONID + " VARCHAR(256) NOT NULL, " + COLUMN_METADATA_LAST_DELETE_TIME + " BIGINT, " + COLUMN_METADATA_ISOPENTOPOST + " TINYINT, "
                + COLUMN_METADATA_ISHIGHPRIORITY + " TINYINT );";

        public DBHelper(String databaseFullPath) {
            // The full path is handed over as the database name, with the application as context
            // and no cursor factory.
            super(JeeOPlusApplication.getInstance(), databaseFullPath, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each table is created in its own try block, so a failure on one is reported without
            // stopping the other.
            try {
                // Create story table
                db.execSQL(CREATE_STORY_TABLE_SQLSTRING);
            } catch (Exception e) {
                CoreApplication.trackException(e);
            }

            try {
                // Create metadata table
                db.execSQL(CREATE_METADATA_TABLE_SQLSTRING);
            } catch (Exception e) {
                CoreApplication.trackException(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Example: a version 1 file opened at version 4 runs steps 2 and 3 through these ifs
            // and step 4 through the switch. From version 1 to 2 only the switch runs step 2,
            // since each if needs a target above its step.
            if ((oldVersion < 2) && (newVersion > 2))
                upgradeToVersion2(db);

            if ((oldVersion < 3) && (newVersion > 3))
                upgradeToVersion3(db);

            // Applies the step matching the target version; the ifs above only cover the steps
            // below it.
            switch (newVersion) {
                case 2:
                    upgradeToVersion2(db);
                    break;
                case 3:
                    upgradeToVersion3(db);
                    break;
                case 4:
                    upgradeToVersion4(db);
                    break;
                default:
                    break;
            }
        }

        /**
         * Empty override. The base class throws on a downgrade, so overriding it means a file
         * whose version is higher than DATABASE_VERSION opens with its schema kept as is.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Plain holder for one story, built by storeData or getDataFromCursor. Its fields mirror the
     * story columns, with image BLOBs held as Bitmaps and sticker data as raw bytes.
     */
    public static class StoryData {
        public String mMessageText;
        public String mImageUrl;
        public String mVideoUrl;
        public String mUrlOrDetailData;
        public boolean mIsUnread;
        public String mTitle;
        /**
         * Defaults to the message type; getDataFromCursor overwrites it with 0 when the type
         * column is NULL.
         */
        public int mType = JeeOPlusStory.HeadlineData.Type.Message_VALUE;
        public int mSubType;
        public String mSourceName;
        public String mSourceImageUrl;
        public Bitmap mMediaThumbnail;
        public String mVideoLocalPath;
        public boolean mIsVideoAutoPlay;
        public String mSourceUrl;
        public long mTime;
        public int mRegion;
        public boolean mShowInDetail;
        public String mUserName;
        public String mDisplayName;
        public Bitmap mProfileImage;
        public String mImageLocalPath;
        public String mSourceImageLocalPath;
        public byte mMessageStatus;
        public boolean mIsAnimatedImage;
        public boolean mHasAnimationEffects;
        /**
         * Bit field in which bit 0 is the like flag.
         */
        public byte mCountState;
        public int mLikeCount;
        public int mShareCount;
        public int mTextBackgroundColorId;
        public int mTextSizeId;
        public int mTextTypefaceId;
        public double mLatitude;
        public double mLongitude;
        public String mAddress;
        /**
         * Raw bytes from the shared mediathumbnail column for sticker sub types, or the media blob
         * of a newly stored headline.
         */
        public byte[] mStickerData;

        /**
         * A story counts as a user post whenever a user name was stored, whether the post is the
         * user's own or received.
         */
        public boolean isUserPost() {
            return mUserName != null;
        }

        /**
         * Example: mCountState 0x03 has bit 0 set, so this returns true; 0x02 returns false.
         */
        public boolean isLikeSet() {
            return ((mCountState & COUNT_STATE_LIKE_MASK) == COUNT_STATE_LIKE_SET);
        }

        /**
         * Changes only bit 0: setLikeState(false) on 0x03 gives 0x02, and setLikeState(true) on
         * 0x02 gives 0x03. Nothing is written to the database here; updateLikeCount does that.
         */
        public void setLikeState(boolean isSet) {
            if (isSet)
                mCountState |= COUNT_STATE_LIKE_SET;
            else
                mCountState &= ~COUNT_STATE_LIKE_MASK;
        }

        /**
         * True only when both an image URL and a video URL are present.
         */
        public boolean isExternalVideoStory() {
            return ((mImageUrl != null) && (mVideoUrl != null));
        }

        /**
         * Builds a new GifDrawable from the sticker bytes on each call and returns null if
         * construction throws.
         */
        public GifDrawable getStickerGifDrawable() {
            GifDrawable gifDrawable = null;
            try {
                gifDrawable = new GifDrawable(mStickerData);
            } catch (Exception e) {
            }
            return gifDrawable;
        }

        /**
         * Decodes once and caches the result in mMediaThumbnail; without sticker bytes a warning
         * drawable is used. A thumbnail that is already present, such as a decoded video frame, is
         * returned unchanged.
         */
        public Bitmap getStickerBitmap() {
            if (mMediaThumbnail == null) {
                if (mStickerData != null) {
                    mMediaThumbnail = BitmapFactory.decodeByteArray(mStickerData, 0, mStickerData.length);
                } else {
                    mMediaThumbnail = BitmapFactory.decodeResource(JeeOPlusApplication.getInstance().getResources(), R.drawable.warning_yellow);
                }
            }
            return mMediaThumbnail;
        }

    }

    /**
     * Node-level settings and metric ids backed by the metadata table. mImage, mAddToShortcut,
     * mIsAutoSubscribe and mShortcutIconUrl are not written by storeMetadata, and getMetadata
     * rebuilds mImage from the local file.
     */
    public static class PubSubStoryMetadata implements Serializable {
        public Bitmap mImage;
        public String mNodeName;
        public String mDisplayName;
        public String mDescription;
        public String mImageUrl;
        public String mImageLocalPath;
        public boolean mIsSubscribed;
        /**
         * Row limit above which purgeMessageRecordsIfNeeded trims the oldest tenth.
         */
        public int mLocalCount;
        public boolean mHasDetailData;
        public String mLanguage;
        public int mMetricSubscribeId;
        public int mMetricUnSubscribeId;
        public int mMetricOpenActivityId;
        public int mMetricDurationId;
        public int mMetricPeakDurationId;
        public int mMetricDetailOpenActivityId;
        public int mMetricDetailDurationId;
        public int mMetricDetailPeakDurationId;
        public boolean mAddToShortcut;
        public boolean mIsAutoSubscribe;
        public String mShortcutIconUrl;
        /**
         * Wall-clock milliseconds of the last delete or purge. Received stories sent at or before
         * this time are refused by storeData.
         */
        public long mLastDeleteTime;
        public boolean mIsHighPriority;
        public boolean mIsOpenToPost;

        public PubSubStoryMetadata() {
        }
    }
}
