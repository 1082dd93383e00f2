/*
 * Persists chat messages of many kinds as rows of one SQLite table and rebuilds them as typed
 * objects for the chat screens. Writes go through storeMessage, which picks a typed overload by
 * runtime class. Each overload takes mLock, opens the user's database through
 * initializeMessageStore, trims the oldest rows when the table grows past MAX_ROWS, converts the
 * object with a matching createMessageContentValues, and inserts it; for media, file and story
 * rows it also records the local file path in JeeOPlusMediaReferenceStore. Reads run the reverse
 * path: getMessageFromCursor maps the stored type column back to one of the inner data classes.
 * Methods built on getBackgroundDB open a separate handle for a named user and close it before
 * returning, most of them without taking mLock; the rest share mMessageDB, which stays open until
 * closeDB. The singleton also acts as the file transfer listener and updates rows for media the
 * application still holds as in flight.
 */
package quarivik.jeeoplus.datastore;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.JeeOPlusMessageEventManager;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.JeeOPlusChatReplyToMessage;
import quarivik.jeeoplus.chat.PendingMessageDelegate;
import quarivik.jeeoplus.contacts.PhoneContacts;
import quarivik.jeeoplus.contacts.PhoneContactsController;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.filetransfer.FileTransferServiceListener;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.pubsubstory.JeeOPlusStoryMessage;
import quarivik.jeeoplus.pubsubstory.PubSubStoryHelper;
import quarivik.jeeoplus.pubsubstoryline.JeeOPlusStoryLineMessage;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLineHelper;
import quarivik.jeeoplus.services.shopping.ServiceShopping;
import quarivik.jeeoplus.services.shopping.data.ServiceShoppingGridData;
import quarivik.jeeoplus.ui.gif.GifDrawable;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransfer;

/**
 * Serves both as the message database and as the FileTransferServiceListener. The data classes
 * inside it are non-static inner classes, so an instance can only be created through an existing
 * store object; that is what the get...Instance factory methods further down provide.
 */
public class JeeOPlusMessageStore  implements FileTransferServiceListener {

    /**
     * Null until initializeJeeOPlusMessageStore runs, so getInstance returns null before that
     * call.
     */
    private static JeeOPlusMessageStore ourInstance = null;
    private static final String MESSAGE_TABLE_NAME = "messages";
    /**
     * Autoincrement primary key. It is not part of COLUMNS_LIST and is never read, while every
     * ordering, paging, purge and position query uses COLUMN_ID instead.
     */
    private static final String COLUMN_SEQNO = "seq";
    /**
     * Message id supplied by the caller. The schema does not make it unique, and lists, trimming
     * and positions all order by it, so the display order follows id order rather than insertion
     * order.
     */
    private static final String COLUMN_ID = "id";
    /**
     * Sender name. Readers compare it case-insensitively with the viewer's name to set mPosition,
     * and the status-update methods use it as a filter together with the id.
     */
    private static final String COLUMN_FROM = "fromuser";
    private static final String COLUMN_TO = "touser";
    /**
     * Stored as UTC text in the form written by createMessageContentValues; for example, epoch
     * zero becomes 1970-01-01T00:00:00.000Z. getMessageFromCursor reads it back with
     * parseXEP0082Date.
     */
    private static final String COLUMN_DATE = "date";
    /**
     * Declared NOT NULL, so message types without text write an empty string. Info rows keep their
     * encoded form here, not the text that is displayed.
     */
    private static final String COLUMN_MESSAGE = "message";
    /**
     * Uri string of the local media file. When a row has the plain message type and a non-null
     * path, it is not rebuilt as a text message.
     */
    private static final String COLUMN_MEDIAPATH = "mediapath";
    /**
     * What this column holds depends on COLUMN_MESSAGETYPE: a compressed preview for image and
     * shopping rows, raw bytes for sticker rows, and a serialized proto for story and storyline
     * rows.
     */
    private static final String COLUMN_MEDIATHUMBNAIL = "mediathumbnail";
    /**
     * Despite its name, this column holds every MESSAGE_TYPE_* value, including plain text and
     * welcome rows.
     */
    private static final String COLUMN_MESSAGETYPE = "mediatype";
    private static final String COLUMN_MESSAGESTATUS = "messagestatus";
    private static final String COLUMN_MEDIATRANSFERSTATUS = "transferstatus";
    /**
     * Holds IS_UNREAD or IS_READ. Only IS_UNREAD sets mIsUnread when a row is read back.
     */
    private static final String COLUMN_ISUNREAD = "isunread";
    private static final String COLUMN_GROUPNICKNAME = "groupnickname";
    private static final String COLUMN_TEXTSTYLE = "textstyle";
    /**
     * Serialized reply-to proto. It is written only when mReplyTo is set, and
     * MessageDataBase.setReplyTo parses it on read.
     */
    private static final String COLUMN_REPLYTO = "replyto";

    /**
     * A short is enough to hold 1024. MB and GB are derived as ints: GB is 1,073,741,824, which is
     * still below Integer.MAX_VALUE.
     */
    private static final short KB = 1024;
    private static final int MB = KB * KB;
    private static final int GB = MB * KB;

    /**
     * Raising this runs MessageDBHelper.onUpgrade on existing files; each upgrade step adds one
     * column.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Once a store call finds more rows than this, it deletes the oldest tenth by id before
     * inserting.
     */
    private static final int MAX_ROWS = 1024;
    private static final int MIN_ROWS = 10;

    /**
     * These values are persisted in COLUMN_MESSAGETYPE and matched again by getMessageFromCursor
     * and purgeMedia, so existing numbers must keep their meaning. The RESERVED values are handled
     * by no reader here and would read back as null.
     */
    public static final byte MESSAGE_TYPE_MESSAGE = 0;
    public static final byte MESSAGE_TYPE_IMAGE = 1;
    public static final byte MESSAGE_TYPE_VIDEO = 2;
    public static final byte MESSAGE_TYPE_CONTACT = 3;
    public static final byte MESSAGE_TYPE_LOCATION = 4;
    public static final byte MESSAGE_TYPE_SHARING_STATUS_INFO = 5;
    public static final byte MESSAGE_TYPE_SERVICE_SHOPPING_PRODUCT = 6;
    public static final byte MESSAGE_TYPE_SERVICE_SHOPPING_BOOK = 7;
    public static final byte MESSAGE_TYPE_ANIMATED_IMAGE = 8;
    public static final byte MESSAGE_TYPE_ANIMATED_IMAGE_NO_ANIMATION = 9;
    public static final byte MESSAGE_TYPE_STORY = 10;
    public static final byte MESSAGE_TYPE_RAWBITMAP = 11;
    public static final byte MESSAGE_TYPE_STORYLINE = 12;
    public static final byte RESERVED1 = 13;
    public static final byte RESERVED2 = 14;
    public static final byte RESERVED3 = 15;
    public static final byte MESSAGE_TYPE_MIXED_IMAGE_CONTENT = 16;
    public static final byte MESSAGE_TYPE_MIXED_VIDEO_CONTENT = 17;
    public static final byte RESERVED4 = 18;
    public static final byte MESSAGE_TYPE_GIF = 19;
    public static final byte RESERVED5 = 20;
    public static final byte MESSAGE_TYPE_STICKER_BITMAP = 21;
    public static final byte MESSAGE_TYPE_STICKER_GIF = 22;
    public static final byte MESSAGE_TYPE_INPUT_IMAGE = 23;
    public static final byte MESSAGE_TYPE_INPUT_GIF = 24;
    public static final byte MESSAGE_TYPE_FILE = 25;
    public static final byte MESSAGE_TYPE_WELCOME = 26;

    /**
     * Stored in COLUMN_MEDIATRANSFERSTATUS. The transfer callbacks set ERROR or COMPLETE, and
     * isCancelled tests for CANCELLED.
     */
    public static final byte MEDIA_TRANSFER_STATUS_INPROGRESS = 0;
    public static final byte MEDIA_TRANSFER_STATUS_COMPLETE = 1;
    public static final byte MEDIA_TRANSFER_STATUS_ERROR = 2;
    public static final byte MEDIA_TRANSFER_STATUS_CANCELLED = 3;

    /**
     * Delivery states kept in COLUMN_MESSAGESTATUS. processMessageEventNotification only ever
     * raises the number, so this order matters: a row at IS_DISPLAYED (3) is never set back to
     * IS_DELIVERED (2).
     */
    public static final byte IS_UNKNOWN = 0;
    public static final byte IS_NOTSENT = 1;
    public static final byte IS_DELIVERED = 2;
    public static final byte IS_DISPLAYED = 3;

    /**
     * Written through the ternaries in createMessageContentValues and cleared in bulk by
     * markAllMessagesRead.
     */
    private static final byte IS_READ = 0;
    private static final byte IS_UNREAD = 1;

    /**
     * Projection for full-row reads. getMessageFromCursor reads columns by their position in this
     * array, from 0 for the id up to 13 for reply-to, so reordering the array means changing those
     * indices too.
     */
    private static String [] COLUMNS_LIST = { COLUMN_ID, COLUMN_FROM, COLUMN_TO, COLUMN_DATE, COLUMN_MESSAGE,
            COLUMN_MESSAGESTATUS, COLUMN_MESSAGETYPE, COLUMN_MEDIAPATH, COLUMN_MEDIATRANSFERSTATUS, COLUMN_ISUNREAD,
            COLUMN_MEDIATHUMBNAIL, COLUMN_GROUPNICKNAME, COLUMN_TEXTSTYLE, COLUMN_REPLYTO };

    // Data members
    private MessageDBHelper mMessageDBHelper = null;
    /**
     * Opened lazily by getMessageDB and set back to null by closeMessageDB. isClosed reports the
     * store as closed whenever this is null.
     */
    private SQLiteDatabase mMessageDB = null;
    /**
     * Reentrant, so a locked method can call another locked method, such as getMessageCount,
     * deleteMessage or markMessageStatus, while still holding it. It guards mMessageDB and
     * mMessageDBHelper.
     */
    private ReentrantLock mLock = new ReentrantLock();

    // Static methods to access messagestore singleton object
    public static void initializeJeeOPlusMessageStore() {
        // Not synchronized. A later call keeps the existing instance.
        if (ourInstance == null) {
            ourInstance = new JeeOPlusMessageStore();
        }
    }

    public static JeeOPlusMessageStore getInstance() {
        return ourInstance;
    }

    /**
     * Fields shared by every message kind. Each subclass adds the payload for one stored type and
     * supplies its own clone.
     */
    public abstract class MessageDataBase {
        public long mId;
        /**
         * True when the row's sender equals, ignoring case, the fromUsername given to the reader.
         */
        public boolean mPosition;
        public Date mDate;
        public byte mMessageStatus;
        /**
         * Set only after construction, by getMessageFromCursor. No constructor touches it, so it
         * starts false.
         */
        public boolean mIsUnread;
        public String mGroupNickName;
        public JeeOPlusChatReplyToMessage.ChatReplyToMessageData mReplyTo;
        public boolean mProcessIt;

        protected MessageDataBase(long id, boolean position, Date date, byte status, String nickname) {
            super();
            mId = id;
            mPosition = position;
            mDate = date;
            mMessageStatus = status;
            mGroupNickName = nickname;
        }

        /**
         * Each override builds a new object from the current fields. Bitmaps, byte arrays and
         * protos are passed as the same references, and mIsUnread and mReplyTo are not carried
         * over to the copy.
         */
        @Override
        public abstract MessageDataBase clone();

        /**
         * A null blob clears the reply. A blob that fails to parse throws before the assignment,
         * so the previous value stays.
         */
        public void setReplyTo(byte[] replyto)
        {
            try {
                mReplyTo = replyto == null ? null : JeeOPlusChatReplyToMessage.ChatReplyToMessageData.parseFrom(replyto);
            } catch (Exception e) {}
        }
    }

    /**
     * Placeholder with id -1, no date and status -1. clone returns a fresh placeholder of the same
     * form.
     */
    public class NullMessageData extends MessageDataBase {
        public NullMessageData() {
            super(-1, false, null, (byte) -1, null);
        }

        @Override
        public MessageDataBase clone() {
            return new NullMessageData();
        }
    }

    /**
     * Marker that getMessages adds in place of the first message of a run of unread rows. That
     * message is kept in mMessageDataBase instead of being listed separately.
     */
    public class UnreadMessageData extends MessageDataBase {
        public int mUnreadCount;
        public MessageDataBase mMessageDataBase;

        public UnreadMessageData(MessageDataBase messageDataBase) {
            super(0, false, null, IS_UNKNOWN, null);
            mMessageDataBase = messageDataBase;
            mUnreadCount = 1;
        }

        @Override
        public MessageDataBase clone() {
            return null;
        }
    }

    /**
     * Plain text row, stored as MESSAGE_TYPE_MESSAGE with no media path.
     */
    public class ChatMessageData extends MessageDataBase {
        public String mMessage;

        public ChatMessageData(long id, boolean position, String message, Date date, byte status, String nickname) {
            super(id, position, date, status, nickname);
            mMessage = message;
        }

        @Override
        public MessageDataBase clone()
        {
            return new ChatMessageData(mId, mPosition, mMessage, mDate, mMessageStatus, mGroupNickName);
        }
    }

    /**
     * Welcome text row. It has its own type code, MESSAGE_TYPE_WELCOME, so it reads back as this
     * class rather than as ChatMessageData.
     */
    public class ChatWelcomeMessageData extends MessageDataBase {
        public String mMessage;

        public ChatWelcomeMessageData(long id, boolean position, String message, Date date, byte status, String nickname) {
            super(id, position, date, status, nickname);
            mMessage = message;
        }

        @Override
        public MessageDataBase clone()
        {
            return new ChatWelcomeMessageData(mId, mPosition, mMessage, mDate, mMessageStatus, mGroupNickName);
        }
    }

    /**
     * Bitmap message with optional caption. It is stored as MESSAGE_TYPE_RAWBITMAP with the bitmap
     * compressed into the thumbnail column.
     */
    public class ChatBitmapData extends MessageDataBase {
        public String mMessageText;
        public Bitmap mMediaThumbnail;

        public ChatBitmapData(long id, boolean position, String messageText, Bitmap bitmap, Date date, byte status, String nickname) {
            super(id, position, date, status, nickname);
            mMessageText = messageText;
            mMediaThumbnail = bitmap;
        }

        @Override
        public MessageDataBase clone()
        {
            return new ChatBitmapData(mId, mPosition, mMessageText, mMediaThumbnail, mDate, mMessageStatus, mGroupNickName);
        }
    }

    /**
     * Sticker kept as its encoded image bytes. These bytes go into the thumbnail column and come
     * back unchanged.
     */
    public class ChatStickerBitmapData extends MessageDataBase {
        public byte[] mData;

        public ChatStickerBitmapData(long id, boolean position, byte[] data, Date date, byte status, String nickname) {
            super(id, position, date, status, nickname);
            mData = data;
        }

        @Override
        public MessageDataBase clone()
        {
            return new ChatStickerBitmapData(mId, mPosition, mData, mDate, mMessageStatus, mGroupNickName);
        }

        public boolean hasData()
        {
            return mData != null;
        }

        /**
         * Decodes again on every call. mData must be non-null, so check hasData first;
         * decodeByteArray returns null for bytes it cannot decode.
         */
        public Bitmap getBitmap() {
            return BitmapFactory.decodeByteArray(mData, 0, mData.length);
        }
    }

    public class ChatStickerGifData extends MessageDataBase {
        public byte[] mData;

        public ChatStickerGifData(long id, boolean position, byte[] data, Date date, byte status, String nickname) {
            super(id, position, date, status, nickname);
            mData = data;
        }

        @Override
        public MessageDataBase clone()
        {
            return new ChatStickerGifData(mId, mPosition, mData, mDate, mMessageStatus, mGroupNickName);
        }

        public boolean hasData()
        {
            return mData != null;
        }

        /**
         * Returns null when the bytes cannot be turned into a GifDrawable, because the exception
         * is swallowed.
         */
        public GifDrawable getGifDrawable()
        {
            GifDrawable gifDrawable = null;
            try
            {
                gifDrawable = new GifDrawable(mData);
            }
            catch (Exception ex)
            {

            }
            return gifDrawable;
        }

        public Bitmap getBitmap() {
            return BitmapFactory.decodeByteArray(mData, 0, mData.length);
        }
    }

    /**
     * Media message backed by a local file Uri, with mMediaImage saved as the row's preview.
     * Location, contact and mixed-content data extend this class, so every instanceof
     * ChatMediaData check also matches them.
     */
    public class ChatMediaData extends MessageDataBase {
        public byte mMediaType;
        public Bitmap mMediaImage;
        public Uri mUri;
        public byte mFileTransferStatus;

        public ChatMediaData(long id, boolean position, byte mediaType, Bitmap mediaImage, Uri uri, Date date, byte status, byte transferstatus, String nickname) {
            super(id, position, date, status, nickname);
            mMediaType = mediaType;
            mMediaImage = mediaImage;
            mUri = uri;
            mFileTransferStatus = transferstatus;
        }

        @Override
        public MessageDataBase clone()
        {
            return new ChatMediaData(mId, mPosition, mMediaType, mMediaImage, mUri, mDate, mMessageStatus, mFileTransferStatus, mGroupNickName);
        }
    }

    /**
     * Coordinates and address have no columns of their own. On read they are loaded from the file
     * at the media path.
     */
    public class ChatLocationData extends ChatMediaData {
        public double mLatitude;
        public double mLongitude;
        public String mAddress;

        public ChatLocationData(long id, boolean position, byte mediaType, Bitmap mediaImage, double latitude, double longitude, String address, Uri uri, Date date, byte status, byte transferstatus, String nickname) {
            super(id, position, mediaType, mediaImage, uri, date, status, transferstatus, nickname);
            mLatitude = latitude;
            mLongitude = longitude;
            mAddress = address;
        }

        @Override
        public MessageDataBase clone()
        {
            return new ChatLocationData(mId, mPosition, mMediaType, mMediaImage, mLatitude, mLongitude, mAddress
                    , mUri, mDate, mMessageStatus, mFileTransferStatus, mGroupNickName);
        }
    }

    /**
     * File attachment. Display name, type and size are not stored; the public constructor derives
     * them from the Uri string every time a row is read.
     */
    public class ChatFileData extends MessageDataBase {
        public byte mMediaType;
        public Uri mUri;
        public byte mFileTransferStatus;
        public String mDisplayName;
        public String mSize;
        public String mFileType;

        /**
         * mUri must be non-null. Size text examples: 1536 bytes is above KB and gives 1.5 KB;
         * exactly 1024 bytes is not above KB and gives 1024 B; 5,242,880 bytes gives 5.0 MB.
         */
        public ChatFileData(long id, boolean position, byte mediaType, Uri uri, Date date, byte status, byte transferstatus, String nickname) {
            super(id, position, date, status, nickname);
            mMediaType = mediaType;
            mUri = uri;
            mFileTransferStatus = transferstatus;
            String fileName = mUri.toString();
            // The Uri string is treated as a file path. For /a/b/report.pdf the name is report and
            // the type is PDF.
            mDisplayName = FilenameUtils.getBaseName(fileName);
            mFileType = FilenameUtils.getExtension(fileName).toUpperCase();

            // If the size cannot be read, mSize stays null and isValid returns false.
            try {
                long fileLen = FileUtils.sizeOf(new File(fileName));
                if (fileLen > GB) {
                    mSize = String.format(Locale.ENGLISH, "%.1f GB", ((double) fileLen / (double) GB));
                } else if (fileLen > MB) {
                    mSize = String.format(Locale.ENGLISH, "%.1f MB", ((double) fileLen / (double) MB));
                } else if (fileLen > KB) {
                    mSize = String.format(Locale.ENGLISH, "%.1f KB", ((double) fileLen / (double) KB));
                }
                else {
                    mSize = Long.toString(fileLen) + " B";
                }
            } catch (Exception e) {}
        }

        /**
         * False when the name or the size could not be derived, for example when the file is
         * missing.
         */
        public boolean isValid()
        {
            return ((mDisplayName != null && !mDisplayName.isEmpty()) && (mSize != null && !mSize.isEmpty()));
        }

        /**
         * Used by clone so the copy reuses the derived strings without reading the file again.
         */
        private ChatFileData(long id, boolean position, byte mediaType, Uri uri, String displayName, String size, String filetype, Date date, byte status, byte transferstatus, String nickname) {
            super(id, position, date, status, nickname);
            mMediaType = mediaType;
            mUri = uri;
            mFileTransferStatus = transferstatus;
            mDisplayName = displayName;
            mSize = size;
            mFileType = filetype;
        }

        @Override
        public MessageDataBase clone()
        {
            return new ChatFileData(mId, mPosition, mMediaType, mUri, mDisplayName, mSize, mFileType, mDate, mMessageStatus, mFileTransferStatus, mGroupNickName);
        }
    }

    public class ChatContactData extends ChatMediaData {
        public String mRegion;
        public String mPhoneNumber;
        public String mDisplayName;
        public String mType;
        public String mTypeCustomLabel;

        public ChatContactData(long id, boolean position, byte mediaType, Bitmap mediaImage, String region, String phoneNumber, String displayName, String type, String typeCustomLabel, Uri uri, Date date, byte status, byte transferstatus, String nickname) {
            super(id, position, mediaType, mediaImage, uri, date, status, transferstatus, nickname);
            mRegion = region;
            mPhoneNumber = phoneNumber;
            mDisplayName = displayName;
            mType = type;
            mTypeCustomLabel = typeCustomLabel;
        }

        @Override
        public MessageDataBase clone()
        {
            return new ChatContactData(mId, mPosition, mMediaType, mMediaImage, mRegion, mPhoneNumber, mDisplayName, mType, mTypeCustomLabel
                    , mUri, mDate, mMessageStatus, mFileTransferStatus, mGroupNickName);
        }
    }

    /**
     * Base class for shared shopping items. The message text carries the item data, which the
     * subclasses parse, and mMediaImage holds its preview.
     */
    public abstract class JeeOPlusServiceMessageData extends MessageDataBase {
        public byte mMediaType;
        public Bitmap mMediaImage;
        public String mMessage;

        public JeeOPlusServiceMessageData(long id, boolean position, byte mediaType, Bitmap mediaImage, String message, Date date, byte status, String nickname) {
            super(id, position, date, status, nickname);
            mMediaType = mediaType;
            mMessage = message;
            mMediaImage = mediaImage;
        }

        /**
         * Loads a preview sized to the chat grid cell from the dimension resource. A sample size
         * of -1 from the size probe leaves mMediaImage null instead of loading the image.
         */
        public void setImage(String imageUrl) {
            final int gridItemSize = JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.chat_grid_item_image_size);
            int sampleSize = JeeOPlusHttpRequestService.getImageSampleSizeFromUrl(imageUrl, gridItemSize, gridItemSize);
            mMediaImage = (sampleSize == -1) ? null : JeeOPlusHttpRequestService.getImageWithSampleSizeFromUrl(imageUrl, sampleSize);
        }
    }

    public class JeeOPlusServiceShoppingProductMessageData extends JeeOPlusServiceMessageData {
        public int mRegion;
        public ServiceShoppingGridData mData;

        /**
         * Parses the message text into mRegion and mData. When parsing yields null, both keep
         * their default values.
         */
        public JeeOPlusServiceShoppingProductMessageData(long id, boolean position, Bitmap mediaImage, String message, Date date, byte status, String nickname) {
            super(id, position, MESSAGE_TYPE_SERVICE_SHOPPING_PRODUCT, mediaImage, message, date, status, nickname);
            ServiceShopping.SharingShoppingData shoppingData = ServiceShopping.getProductsShoppingData(message);
            if (shoppingData != null) {
                mRegion = shoppingData.mRegion;
                mData = shoppingData.mData;
            }
        }

        /**
         * Used when no stored preview exists. After parsing, it loads the thumbnail URL when
         * present, otherwise the full image URL.
         */
        public JeeOPlusServiceShoppingProductMessageData(long id, boolean position, String message, Date date, byte status, String nickname) {
            this(id, position, null, message, date, status, nickname);
            if (mData != null) {
                String imageUrl = (mData.hasThumbnailImageUrl()) ? mData.getThumbnailImageUrl() : mData.getImageUrl();
                setImage(imageUrl);
            }
        }

        @Override
        public MessageDataBase clone()
        {
            // Goes through the bitmap constructor, so the message is parsed again but the image is
            // not loaded again.
            return new JeeOPlusServiceShoppingProductMessageData(mId, mPosition, mMediaImage, mMessage, mDate, mMessageStatus, mGroupNickName);
        }
    }

    public class JeeOPlusServiceShoppingBookMessageData extends JeeOPlusServiceMessageData {
        public int mRegion;
        public ServiceShoppingGridData mData;

        /**
         * Same parsing as the product variant, but through the book parser and with the book type
         * code.
         */
        public JeeOPlusServiceShoppingBookMessageData(long id, boolean position, Bitmap mediaImage, String message, Date date, byte status, String nickname) {
            super(id, position, MESSAGE_TYPE_SERVICE_SHOPPING_BOOK, mediaImage, message, date, status, nickname);
            ServiceShopping.SharingShoppingData shoppingData = ServiceShopping.getBooksShoppingData(message);
            if (shoppingData != null) {
                mRegion = shoppingData.mRegion;
                mData = shoppingData.mData;
            }
        }

        /**
         * As with products, loads the thumbnail URL when present, else the full image URL, after
         * parsing.
         */
        public JeeOPlusServiceShoppingBookMessageData(long id, boolean position, String message, Date date, byte status, String nickname) {
            this(id, position, null, message, date, status, nickname);
            if (mData != null) {
                String imageUrl = (mData.hasThumbnailImageUrl()) ? mData.getThumbnailImageUrl() : mData.getImageUrl();
                setImage(imageUrl);
            }
        }

        @Override
        public MessageDataBase clone()
        {
            // Parses the text again through the bitmap constructor; the preview is reused.
            return new JeeOPlusServiceShoppingBookMessageData(mId, mPosition, mMediaImage, mMessage, mDate, mMessageStatus, mGroupNickName);
        }
    }

    /**
     * Story share. The whole proto is persisted in the thumbnail column, and the preview bitmap is
     * derived from that proto.
     */
    public class JeeOPlusStoryMessageData extends MessageDataBase {
        public JeeOPlusStoryMessage.HeadlineData mMessageProto;
        public Bitmap mMediaThumbnail;

        /**
         * message must be non-null. The thumbnail is derived only when the proto reports having
         * one.
         */
        public JeeOPlusStoryMessageData(long id, boolean position, JeeOPlusStoryMessage.HeadlineData message, Date date, byte status, String nickname) {
            this(id, position, message, message.hasThumbnail() ? PubSubStoryHelper.getThumbnail(message) : null, date, status, nickname);
        }

        /**
         * Lets clone reuse the existing bitmap instead of deriving it again.
         */
        private JeeOPlusStoryMessageData(long id, boolean position, JeeOPlusStoryMessage.HeadlineData message, Bitmap mediaThumbnail, Date date, byte status, String nickname) {
            super(id, position, date, status, nickname);
            mMessageProto = message;
            mMediaThumbnail = mediaThumbnail;
        }

        @Override
        public MessageDataBase clone()
        {
            return new JeeOPlusStoryMessageData(mId, mPosition, mMessageProto, mMediaThumbnail, mDate, mMessageStatus, mGroupNickName);
        }
    }

    public class JeeOPlusStoryLineMessageData extends MessageDataBase {
        public JeeOPlusStoryLineMessage.HeadlineData mMessageProto;
        public Bitmap mMediaThumbnail;

        /**
         * The preview is derived only when the storyline proto carries a media blob.
         */
        public JeeOPlusStoryLineMessageData(long id, boolean position, JeeOPlusStoryLineMessage.HeadlineData message, Date date, byte status, String nickname) {
            this(id, position, message, message.hasMediaBlob() ? PubSubStoryLineHelper.getThumbnail(message) : null, date, status, nickname);
        }

        /**
         * Used by clone to keep the already derived bitmap.
         */
        private JeeOPlusStoryLineMessageData(long id, boolean position, JeeOPlusStoryLineMessage.HeadlineData message, Bitmap mediaThumbnail, Date date, byte status, String nickname) {
            super(id, position, date, status, nickname);
            mMessageProto = message;
            mMediaThumbnail = mediaThumbnail;
        }

        @Override
        public MessageDataBase clone()
        {
            return new JeeOPlusStoryLineMessageData(mId, mPosition, mMessageProto, mMediaThumbnail, mDate, mMessageStatus, mGroupNickName);
        }
    }

    /**
     * Info row: mOriginalMessage is the encoded text that gets stored, and mMessage is the text to
     * show, built by getJeeOPlusInfoMessageInstance.
     */
    public class JeeOPlusInfoMessageData extends MessageDataBase {
        public String mOriginalMessage;
        public String mMessage;

        public JeeOPlusInfoMessageData(long id, boolean position, String originalMessage, String message, Date date, byte status, String nickname) {
            super(id, position, date, status, nickname);
            mOriginalMessage = originalMessage;
            mMessage = message;
        }

        @Override
        public MessageDataBase clone()
        {
            return new JeeOPlusInfoMessageData(mId, mPosition, mOriginalMessage, mMessage, mDate, mMessageStatus, mGroupNickName);
        }
    }

    /**
     * Sharing-status variant that also keeps the parsed service and status ids.
     */
    public class JeeOPlusInfoSharingMessageData extends JeeOPlusInfoMessageData {
        public short mServiceId;
        public byte mStatusId;

        public JeeOPlusInfoSharingMessageData(long id, boolean position, String originalMessage, String message, Date date, byte status, short serviceId, byte statusId, String nickname) {
            super(id, position, originalMessage, message, date, status, nickname);
            mServiceId = serviceId;
            mStatusId = statusId;
        }

        @Override
        public MessageDataBase clone()
        {
            return new JeeOPlusInfoSharingMessageData(mId, mPosition, mOriginalMessage, mMessage, mDate, mMessageStatus, mServiceId, mStatusId, mGroupNickName);
        }
    }

    /**
     * Media with accompanying text. It is stored with the text in COLUMN_MESSAGE and its mixed
     * image or mixed video type code.
     */
    public class JeeOPlusMixedContentData extends ChatMediaData {
        public String mMessage;

        public JeeOPlusMixedContentData(long id, boolean position, byte mediaType, Bitmap mediaImage, Uri uri, String message, Date date, byte status, byte transferstatus, String nickname) {
            super(id, position, mediaType, mediaImage, uri, date, status, transferstatus, nickname);
            mMessage = message;
        }

        @Override
        public MessageDataBase clone()
        {
            return new JeeOPlusMixedContentData(mId, mPosition, mMediaType, mMediaImage, mUri, mMessage, mDate, mMessageStatus, mFileTransferStatus, mGroupNickName);
        }
    }

    /**
     * These factory methods let code outside the class create the non-static inner types through
     * the store instance.
     */
    public NullMessageData getNullMessageData() {
        return new NullMessageData();
    }

    public ChatMessageData getChatMessageInstance(long id, boolean position, String message, Date date, byte status, String nickname) {
        return new ChatMessageData(id, position, message, date, status, nickname);
    }

    public ChatWelcomeMessageData getChatWelcomeMessageInstance(long id, boolean position, String message, Date date, byte status, String nickname) {
        return new ChatWelcomeMessageData(id, position, message, date, status, nickname);
    }

    public ChatBitmapData getChatBitmapInstance(long id, boolean position, String messageText, Bitmap bitmap, Date date, byte status, String nickname) {
        return new ChatBitmapData(id, position, messageText, bitmap, date, status, nickname);
    }

    public ChatStickerBitmapData getChatStickerBitmapInstance(long id, boolean position, byte[] data, Date date, byte status, String nickname) {
        return new ChatStickerBitmapData(id, position, data, date, status, nickname);
    }

    public ChatStickerGifData getChatStickerGifInstance(long id, boolean position, byte[] data, Date date, byte status, String nickname) {
        return new ChatStickerGifData(id, position, data, date, status, nickname);
    }

    public ChatMediaData getChatMediaInstance(long id, boolean position, byte mediaType, Bitmap mediaImage, Uri uri, Date date, byte status, byte transferstatus, String nickname) {
        return new ChatMediaData(id, position, mediaType, mediaImage, uri, date, status, transferstatus, nickname);
    }

    public ChatLocationData getChatLocationInstance(long id, boolean position, byte mediaType, Bitmap mediaImage, double latitude, double longitude, String address, Uri uri, Date date, byte status, byte transferstatus, String nickname) {
        return new ChatLocationData(id, position, mediaType, mediaImage, latitude, longitude, address, uri, date, status, transferstatus, nickname);
    }

    public ChatContactData getChatContactInstance(long id, boolean position, byte mediaType, Bitmap mediaImage, String region, String phoneNumber, String displayName, String type, String typeCustomLabel, Uri uri, Date date, byte status, byte transferstatus, String nickname) {
        return new ChatContactData(id, position, mediaType, mediaImage, region, phoneNumber, displayName, type, typeCustomLabel, uri, date, status, transferstatus, nickname);
    }

    public ChatFileData getChatFileInstance(long id, boolean position, byte mediaType, Uri uri, Date date, byte status, byte transferstatus, String nickname) {
        return new ChatFileData(id, position, mediaType, uri, date, status, transferstatus, nickname);
    }

    public JeeOPlusServiceShoppingProductMessageData getServiceShoppingProductMessageData(long id, boolean position, Bitmap mediaImage, String message, Date date, byte status, String nickname) {
        return new JeeOPlusServiceShoppingProductMessageData(id, position, mediaImage, message, date, status, nickname);
    }

    public JeeOPlusServiceShoppingProductMessageData getServiceShoppingProductMessageData(long id, boolean position, String message, Date date, byte status, String nickname) {
        return new JeeOPlusServiceShoppingProductMessageData(id, position, message, date, status, nickname);
    }

    public JeeOPlusServiceShoppingBookMessageData getServiceShoppingBookMessageData(long id, boolean position, Bitmap mediaImage, String message, Date date, byte status, String nickname) {
        return new JeeOPlusServiceShoppingBookMessageData(id, position, mediaImage, message, date, status, nickname);
    }

    public JeeOPlusServiceShoppingBookMessageData getServiceShoppingBookMessageData(long id, boolean position, String message, Date date, byte status, String nickname) {
        return new JeeOPlusServiceShoppingBookMessageData(id, position, message, date, status, nickname);
    }

    public JeeOPlusStoryMessageData getStoryMessageData(long id, boolean position, JeeOPlusStoryMessage.HeadlineData message, Date date, byte status, String nickname) {
        return new JeeOPlusStoryMessageData(id, position, message, date, status, nickname);
    }

    public JeeOPlusStoryLineMessageData getStoryLineMessageData(long id, boolean position, JeeOPlusStoryLineMessage.HeadlineData message, Date date, byte status, String nickname) {
        return new JeeOPlusStoryLineMessageData(id, position, message, date, status, nickname);
    }

    public JeeOPlusMixedContentData getJeeOPlusMixedContentData(long id, boolean position, byte mediaType, Bitmap mediaImage, Uri uri, String message, Date date, byte status, byte transferstatus, String nickname) {
        return new JeeOPlusMixedContentData(id, position, mediaType, mediaImage, uri, message, date, status, transferstatus, nickname);
    }

    /**
     * Decodes a comma-separated info string. With T standing for the sharing type value, "T,12,3"
     * gives serviceId 12, statusId 3 and a sharing text from JeeOPlusHelper. "T,,3" and "T,12,"
     * both fall back to the unknown text. Numbers that do not parse throw NumberFormatException to
     * the caller, and a null message throws before any check.
     */
    public JeeOPlusInfoMessageData getJeeOPlusInfoMessageInstance(long id, boolean position, String message, Date date, byte status, String nickname) {
        String originalMessage = message;
        int start = 0;
        int end = message.indexOf(",", start);
        // end > 0 requires at least one character before the first comma.
        if (end > 0) {
            String str = message.substring(start, end);
            if (!str.isEmpty()) {
                byte messageType = Byte.parseByte(str);
                // Format: "0,<serviceId>,<statusId>" for sharing status info
                if (messageType == JeeOPlusConstants.INFOMSG_TYPE_SHARING) {
                    start = end + 1;
                    if (start < message.length()) {
                        end = message.indexOf(",", start);
                        // end is -1 when there is no second comma. end > start rejects an empty
                        // serviceId between two adjacent commas.
                        if (end > 0 && end > start) {
                            short serviceId = Short.parseShort(message.substring(start, end));
                            start = end + 1;
                            // A trailing comma leaves nothing to parse as statusId.
                            if (start < message.length()) {
                                byte statusId = Byte.parseByte(message.substring(start));
                                message = JeeOPlusHelper.getSharingMessage(JeeOPlusApplication.getInstance(), null, serviceId, statusId);
                                return new JeeOPlusInfoSharingMessageData(id, position, originalMessage, message, date, status, serviceId, statusId, nickname);
                            }
                        }
                    }
                }
            }
        }

        // Any other type or shape keeps its stored text in mOriginalMessage but is shown as the
        // unknown-info string.
        message = JeeOPlusApplication.getInstance().getString(R.string.infomessage_unknown);
        return new JeeOPlusInfoMessageData(id, position, originalMessage, message, date, status, nickname);
    }

    /**
     * Asks JeeOPlusDataStore to set up the store for userName, then creates the helper only if
     * none exists and a path is known. Once created, the helper, and with it the database file, is
     * reused for later calls with any userName until closeDB clears it.
     */
    private boolean initializeMessageStore(String userName) {
        JeeOPlusDataStore jeeOPlusDataStore = JeeOPlusDataStore.getInstance();
        if (!jeeOPlusDataStore.initializeMessageStore(userName)) {
            return false;
        }

        if (mMessageDBHelper == null && jeeOPlusDataStore.getMessageDatabasePath() != null) {
            mMessageDBHelper = new MessageDBHelper(jeeOPlusDataStore.getMessageDatabasePath());
        }

        return true;
    }

    /**
     * Routes to the typed overload by runtime class and always returns -1, dropping the trim
     * count; call a typed overload to get that count. JeeOPlusMixedContentData must be tested
     * before its superclass ChatMediaData, which would store it without its text. Location and
     * contact data reach the ChatMediaData overload, and sharing info reaches the info overload.
     * Unmatched types store nothing.
     */
    public int storeMessage(String fromusername, String tousername, MessageDataBase messageData, boolean isunread, boolean iserror) {
        if (messageData instanceof ChatWelcomeMessageData) {
            storeMessage(fromusername, tousername, (ChatWelcomeMessageData)messageData, isunread, iserror);
            return -1;
        }

        if (messageData instanceof ChatMessageData) {
            storeMessage(fromusername, tousername, (ChatMessageData)messageData, isunread, iserror);
            return -1;
        }

        if (messageData instanceof JeeOPlusMixedContentData) {
            storeMessage(fromusername, tousername, (JeeOPlusMixedContentData)messageData, isunread, iserror);
            return -1;
        }

        if (messageData instanceof ChatMediaData) {
            storeMessage(fromusername, tousername, (ChatMediaData)messageData, isunread, iserror);
            return -1;
        }

        if (messageData instanceof JeeOPlusInfoMessageData) {
            storeMessage(fromusername, tousername, (JeeOPlusInfoMessageData)messageData, isunread, iserror);
            return -1;
        }

        if (messageData instanceof JeeOPlusServiceShoppingProductMessageData) {
            storeMessage(fromusername, tousername, (JeeOPlusServiceShoppingProductMessageData)messageData, isunread, iserror);
            return -1;
        }

        if (messageData instanceof JeeOPlusServiceShoppingBookMessageData) {
            storeMessage(fromusername, tousername, (JeeOPlusServiceShoppingBookMessageData)messageData, isunread, iserror);
            return -1;
        }

        if (messageData instanceof JeeOPlusStoryMessageData) {
            storeMessage(fromusername, tousername, (JeeOPlusStoryMessageData)messageData, isunread, iserror);
            return -1;
        }

        if (messageData instanceof JeeOPlusStoryLineMessageData) {
            storeMessage(fromusername, tousername, (JeeOPlusStoryLineMessageData)messageData, isunread, iserror);
            return -1;
        }

        if (messageData instanceof ChatBitmapData) {
            storeMessage(fromusername, tousername, (ChatBitmapData)messageData, isunread, iserror);
            return -1;
        }

        if (messageData instanceof ChatStickerBitmapData) {
            storeMessage(fromusername, tousername, (ChatStickerBitmapData)messageData, isunread, iserror);
            return -1;
        }

        if (messageData instanceof ChatStickerGifData) {
            storeMessage(fromusername, tousername, (ChatStickerGifData)messageData, isunread, iserror);
            return -1;
        }

        if (messageData instanceof ChatFileData) {
            storeMessage(fromusername, tousername, (ChatFileData)messageData, isunread, iserror);
        }

        return -1;
    }

    /**
     * Returns the number of rows trimmed before the insert. It returns -1 when no trim was needed,
     * when the store could not be opened, or when an exception occurred; insert failures are only
     * tracked.
     */
    public int storeMessage(String fromusername, String tousername, JeeOPlusMixedContentData mixedContentData, boolean isunread, boolean iserror) {
        int purgedCount = -1;
        try
        {
            mLock.lock();
            // With iserror set, the store is opened for tousername instead of fromusername, and
            // the same name goes to the trim step.
            if (initializeMessageStore((iserror) ? tousername : fromusername)) {
                // Trimming runs before the insert, so the table can reach MAX_ROWS + 1 rows. For
                // example, at 1025 rows, 102 are removed and the new one is added, leaving 924.
                purgedCount = purgeMessageRecordsIfNeeded((iserror) ? tousername : fromusername, getMessageDB());
                ContentValues values = createMessageContentValues(fromusername, tousername, mixedContentData, isunread);
                if (getMessageDB().insert(MESSAGE_TABLE_NAME, null, values) == -1) {
                    CoreApplication.trackException(new Exception("Insert to message table failed while storing mixed content"));
                }
            }
        }
        catch (Exception ex)
        {
            CoreApplication.trackException(ex);
            purgedCount = -1;
        } finally {
            mLock.unlock();
        }

        return purgedCount;
    }

    /**
     * Handles every ChatMediaData except mixed content: image, GIF, video, location and contact
     * rows.
     */
    public int storeMessage(String fromusername, String tousername, ChatMediaData messageData, boolean isunread, boolean iserror) {
        int purgedCount = -1;
        try
        {
            mLock.lock();
            if (initializeMessageStore((iserror) ? tousername : fromusername)) {
                purgedCount = purgeMessageRecordsIfNeeded((iserror) ? tousername : fromusername, getMessageDB());
                ContentValues values = createMessageContentValues(fromusername, tousername, messageData, isunread);
                if (getMessageDB().insert(MESSAGE_TABLE_NAME, null, values) == -1) {
                    CoreApplication.trackException(new Exception("Insert to message table failed while storing message"));
                }
                else {
                    // The reference is recorded only after a successful insert, so deleteMessage
                    // and purgeMedia later find a reference to release for this path.
                    if (messageData.mUri != null) {
                        JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(messageData.mUri.getPath());
                    }
                }
            }
        }
        catch (Exception ex)
        {
            CoreApplication.trackException(ex);
            purgedCount = -1;
        } finally {
            mLock.unlock();
        }

        return purgedCount;
    }

    /**
     * Same locking, trim and insert sequence as the media overload. The file's Uri path is
     * referenced after a successful insert.
     */
    public int storeMessage(String fromusername, String tousername, ChatFileData messageData, boolean isunread, boolean iserror) {
        int purgedCount = -1;
        try
        {
            mLock.lock();
            if (initializeMessageStore((iserror) ? tousername : fromusername)) {
                purgedCount = purgeMessageRecordsIfNeeded((iserror) ? tousername : fromusername, getMessageDB());
                ContentValues values = createMessageContentValues(fromusername, tousername, messageData, isunread);
                if (getMessageDB().insert(MESSAGE_TABLE_NAME, null, values) == -1) {
                    CoreApplication.trackException(new Exception("Insert to message table failed while storing file message"));
                }
                else {
                    if (messageData.mUri != null) {
                        JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(messageData.mUri.getPath());
                    }
                }
            }
        }
        catch (Exception ex)
        {
            CoreApplication.trackException(ex);
            purgedCount = -1;
        } finally {
            mLock.unlock();
        }

        return purgedCount;
    }

    /**
     * Welcome rows carry no media, so nothing is referenced after the insert.
     */
    public int storeMessage(String fromusername, String tousername, ChatWelcomeMessageData messageData, boolean isunread, boolean iserror) {
        int purgedCount = -1;
        try
        {
            mLock.lock();
            if (initializeMessageStore((iserror) ? tousername : fromusername)) {
                purgedCount = purgeMessageRecordsIfNeeded((iserror) ? tousername : fromusername, getMessageDB());
                ContentValues values = createMessageContentValues(fromusername, tousername, messageData, isunread);
                if (getMessageDB().insert(MESSAGE_TABLE_NAME, null, values) == -1) {
                    CoreApplication.trackException(new Exception("Insert to message table failed while storing message"));
                }
            }
        }
        catch (Exception ex)
        {
            CoreApplication.trackException(ex);
            purgedCount = -1;
        } finally {
            mLock.unlock();
        }

        return purgedCount;
    }

    /**
     * Text rows follow the shared sequence without any media reference.
     */
    public int storeMessage(String fromusername, String tousername, ChatMessageData messageData, boolean isunread, boolean iserror) {
        int purgedCount = -1;
        try
        {
            mLock.lock();
            if (initializeMessageStore((iserror) ? tousername : fromusername)) {
                purgedCount = purgeMessageRecordsIfNeeded((iserror) ? tousername : fromusername, getMessageDB());
                ContentValues values = createMessageContentValues(fromusername, tousername, messageData, isunread);
                if (getMessageDB().insert(MESSAGE_TABLE_NAME, null, values) == -1) {
                    CoreApplication.trackException(new Exception("Insert to message table failed while storing message"));
                }
            }
        }
        catch (Exception ex)
        {
            CoreApplication.trackException(ex);
            purgedCount = -1;
        } finally {
            mLock.unlock();
        }

        return purgedCount;
    }

    /**
     * The bitmap is compressed in createMessageContentValues. If compression fails, the row is
     * still stored, without a preview.
     */
    public int storeMessage(String fromusername, String tousername, ChatBitmapData messageData, boolean isunread, boolean iserror) {
        int purgedCount = -1;
        try
        {
            mLock.lock();
            if (initializeMessageStore((iserror) ? tousername : fromusername)) {
                purgedCount = purgeMessageRecordsIfNeeded((iserror) ? tousername : fromusername, getMessageDB());
                ContentValues values = createMessageContentValues(fromusername, tousername, messageData, isunread);
                if (getMessageDB().insert(MESSAGE_TABLE_NAME, null, values) == -1) {
                    CoreApplication.trackException(new Exception("Insert to message table failed while storing chatbitmap"));
                }
            }
        }
        catch (Exception ex)
        {
            CoreApplication.trackException(ex);
            purgedCount = -1;
        } finally {
            mLock.unlock();
        }

        return purgedCount;
    }

    /**
     * The sticker bytes are written as they are; no media file is referenced.
     */
    public int storeMessage(String fromusername, String tousername, ChatStickerBitmapData messageData, boolean isunread, boolean iserror) {
        int purgedCount = -1;
        try
        {
            mLock.lock();
            if (initializeMessageStore((iserror) ? tousername : fromusername)) {
                purgedCount = purgeMessageRecordsIfNeeded((iserror) ? tousername : fromusername, getMessageDB());
                ContentValues values = createMessageContentValues(fromusername, tousername, messageData, isunread);
                if (getMessageDB().insert(MESSAGE_TABLE_NAME, null, values) == -1) {
                    CoreApplication.trackException(new Exception("Insert to message table failed while storing chatstickerbitmap"));
                }
            }
        }
        catch (Exception ex)
        {
            CoreApplication.trackException(ex);
            purgedCount = -1;
        } finally {
            mLock.unlock();
        }

        return purgedCount;
    }

    /**
     * Same as the bitmap sticker path, but with the GIF sticker type code.
     */
    public int storeMessage(String fromusername, String tousername, ChatStickerGifData messageData, boolean isunread, boolean iserror) {
        int purgedCount = -1;
        try
        {
            mLock.lock();
            if (initializeMessageStore((iserror) ? tousername : fromusername)) {
                purgedCount = purgeMessageRecordsIfNeeded((iserror) ? tousername : fromusername, getMessageDB());
                ContentValues values = createMessageContentValues(fromusername, tousername, messageData, isunread);
                if (getMessageDB().insert(MESSAGE_TABLE_NAME, null, values) == -1) {
                    CoreApplication.trackException(new Exception("Insert to message table failed while storing chatstickergif"));
                }
            }
        }
        catch (Exception ex)
        {
            CoreApplication.trackException(ex);
            purgedCount = -1;
        } finally {
            mLock.unlock();
        }

        return purgedCount;
    }

    /**
     * Stores the encoded info string, so the display text is rebuilt on every read.
     */
    public int storeMessage(String fromusername, String tousername, JeeOPlusInfoMessageData messageData, boolean isunread, boolean iserror) {
        int purgedCount = -1;
        try
        {
            mLock.lock();
            if (initializeMessageStore((iserror) ? tousername : fromusername)) {
                purgedCount = purgeMessageRecordsIfNeeded((iserror) ? tousername : fromusername, getMessageDB());
                ContentValues values = createMessageContentValues(fromusername, tousername, messageData, isunread);
                if (getMessageDB().insert(MESSAGE_TABLE_NAME, null, values) == -1) {
                    CoreApplication.trackException(new Exception("Insert to message table failed while storing message"));
                }
            }
        }
        catch (Exception ex)
        {
            CoreApplication.trackException(ex);
            purgedCount = -1;
        } finally {
            mLock.unlock();
        }

        return purgedCount;
    }

    /**
     * The shopping preview bitmap, if any, is compressed into the thumbnail column.
     */
    public int storeMessage(String fromusername, String tousername, JeeOPlusServiceShoppingProductMessageData messageData, boolean isunread, boolean iserror) {
        int purgedCount = -1;
        try
        {
            mLock.lock();
            if (initializeMessageStore((iserror) ? tousername : fromusername)) {
                purgedCount = purgeMessageRecordsIfNeeded((iserror) ? tousername : fromusername, getMessageDB());
                ContentValues values = createMessageContentValues(fromusername, tousername, messageData, isunread);
                if (getMessageDB().insert(MESSAGE_TABLE_NAME, null, values) == -1) {
                    CoreApplication.trackException(new Exception("Insert to message table failed while storing message"));
                }
            }
        }
        catch (Exception ex)
        {
            CoreApplication.trackException(ex);
            purgedCount = -1;
        } finally {
            mLock.unlock();
        }

        return purgedCount;
    }

    /**
     * Book shares use the same layout as products, with their own type code.
     */
    public int storeMessage(String fromusername, String tousername, JeeOPlusServiceShoppingBookMessageData messageData, boolean isunread, boolean iserror) {
        int purgedCount = -1;
        try
        {
            mLock.lock();
            if (initializeMessageStore((iserror) ? tousername : fromusername)) {
                purgedCount = purgeMessageRecordsIfNeeded((iserror) ? tousername : fromusername, getMessageDB());
                ContentValues values = createMessageContentValues(fromusername, tousername, messageData, isunread);
                if (getMessageDB().insert(MESSAGE_TABLE_NAME, null, values) == -1) {
                    CoreApplication.trackException(new Exception("Insert to message table failed while storing message"));
                }
            }
        }
        catch (Exception ex)
        {
            CoreApplication.trackException(ex);
            purgedCount = -1;
        } finally {
            mLock.unlock();
        }

        return purgedCount;
    }

    /**
     * After the insert, the story's image path and video path each get their own reference, and
     * deleteMessage releases each one separately.
     */
    public int storeMessage(String fromusername, String tousername, JeeOPlusStoryMessageData messageData, boolean isunread, boolean iserror) {
        int purgedCount = -1;
        try
        {
            mLock.lock();
            if (initializeMessageStore((iserror) ? tousername : fromusername)) {
                purgedCount = purgeMessageRecordsIfNeeded((iserror) ? tousername : fromusername, getMessageDB());
                ContentValues values = createMessageContentValues(fromusername, tousername, messageData, isunread);
                if (getMessageDB().insert(MESSAGE_TABLE_NAME, null, values) == -1) {
                    CoreApplication.trackException(new Exception("Insert to message table failed while storing message"));
                }
                else {
                    if (messageData.mMessageProto.hasLocalImagePath()) {
                        JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(messageData.mMessageProto.getLocalImagePath());
                    }
                    if (messageData.mMessageProto.hasLocalVideoPath()) {
                        JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(messageData.mMessageProto.getLocalVideoPath());
                    }
                }
            }
        }
        catch (Exception ex)
        {
            CoreApplication.trackException(ex);
            purgedCount = -1;
        } finally {
            mLock.unlock();
        }

        return purgedCount;
    }

    /**
     * Storyline rows reference their local image and video paths the same way story rows do.
     */
    public int storeMessage(String fromusername, String tousername, JeeOPlusStoryLineMessageData messageData, boolean isunread, boolean iserror) {
        int purgedCount = -1;
        try
        {
            mLock.lock();
            if (initializeMessageStore((iserror) ? tousername : fromusername)) {
                purgedCount = purgeMessageRecordsIfNeeded((iserror) ? tousername : fromusername, getMessageDB());
                ContentValues values = createMessageContentValues(fromusername, tousername, messageData, isunread);
                if (getMessageDB().insert(MESSAGE_TABLE_NAME, null, values) == -1) {
                    CoreApplication.trackException(new Exception("Insert to message table failed while storing message"));
                }
                else {
                    if (messageData.mMessageProto.hasLocalImagePath()) {
                        JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(messageData.mMessageProto.getLocalImagePath());
                    }
                    if (messageData.mMessageProto.hasLocalVideoPath()) {
                        JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(messageData.mMessageProto.getLocalVideoPath());
                    }
                }
            }
        }
        catch (Exception ex)
        {
            CoreApplication.trackException(ex);
            purgedCount = -1;
        } finally {
            mLock.unlock();
        }

        return purgedCount;
    }

    /**
     * Opens a writable database at the user's path through a new helper each time, which creates
     * or upgrades the file as needed; returns null when no path is known. The caller owns the
     * handle and must close it. mMessageDB is not affected.
     */
    private SQLiteDatabase getBackgroundDB(String toUser) {
        SQLiteDatabase database = null;

        JeeOPlusDataStore jeeOPlusDataStore = JeeOPlusDataStore.getInstance();
        String fullPath = jeeOPlusDataStore.getUserMessageDatabasePath(toUser);
        if (fullPath != null) {
            MessageDBHelper dbHelper = new MessageDBHelper(fullPath);
            database = dbHelper.getWritableDatabase();
        }

        return database;
    }

    /**
     * Stores into fromusername's database without mLock, using a short-lived handle that the
     * finally block closes, even on the early return for an unmatched type. The type order mirrors
     * storeMessage so that mixed content keeps its text. Here mixed content also records its media
     * reference, because it is a ChatMediaData.
     */
    public int storeBackgroundMessage(String fromusername, String tousername, MessageDataBase message, boolean isunread) {
        int purgedCount = -1;
        SQLiteDatabase database = null;
        try
        {
            database = getBackgroundDB(fromusername);
            if (database != null) {
                // The trim runs on this handle before the insert, as in the locked overloads.
                purgedCount = purgeMessageRecordsIfNeeded(fromusername, database);
                ContentValues values;

                if (message instanceof ChatWelcomeMessageData) {
                    values = createMessageContentValues(fromusername, tousername, (ChatWelcomeMessageData)message, isunread);
                } else if (message instanceof ChatMessageData) {
                    values = createMessageContentValues(fromusername, tousername, (ChatMessageData)message, isunread);
                } else if (message instanceof JeeOPlusMixedContentData) {
                    values = createMessageContentValues(fromusername, tousername, (JeeOPlusMixedContentData)message, isunread);
                } else if (message instanceof ChatMediaData) {
                    values = createMessageContentValues(fromusername, tousername, (ChatMediaData)message, isunread);
                } else if (message instanceof JeeOPlusInfoMessageData) {
                    values = createMessageContentValues(fromusername, tousername, (JeeOPlusInfoMessageData)message, isunread);
                } else if (message instanceof JeeOPlusServiceShoppingProductMessageData) {
                    values = createMessageContentValues(fromusername, tousername, (JeeOPlusServiceShoppingProductMessageData)message, isunread);
                } else if (message instanceof JeeOPlusServiceShoppingBookMessageData) {
                    values = createMessageContentValues(fromusername, tousername, (JeeOPlusServiceShoppingBookMessageData)message, isunread);
                } else if (message instanceof JeeOPlusStoryMessageData) {
                    values = createMessageContentValues(fromusername, tousername, (JeeOPlusStoryMessageData)message, isunread);
                } else if (message instanceof JeeOPlusStoryLineMessageData) {
                    values = createMessageContentValues(fromusername, tousername, (JeeOPlusStoryLineMessageData)message, isunread);
                } else if (message instanceof ChatBitmapData) {
                    values = createMessageContentValues(fromusername, tousername, (ChatBitmapData)message, isunread);
                } else if (message instanceof ChatStickerBitmapData) {
                    values = createMessageContentValues(fromusername, tousername, (ChatStickerBitmapData)message, isunread);
                } else if (message instanceof ChatStickerGifData) {
                    values = createMessageContentValues(fromusername, tousername, (ChatStickerGifData)message, isunread);
                } else if (message instanceof ChatFileData) {
                    values = createMessageContentValues(fromusername, tousername, (ChatFileData)message, isunread);
                }
                else {
                    return -1;
                }

                // An insert failure is only tracked, and the trim count is still returned.
                if (database.insert(MESSAGE_TABLE_NAME, null, values) == -1) {
                    CoreApplication.trackException(new Exception("Insert to message table failed from background message"));
                }
                else {
                    // References follow the same rules as the locked overloads, keyed by the Uri
                    // path or the proto paths.
                    if (message instanceof ChatMediaData) {
                        ChatMediaData messageData = (ChatMediaData)message;
                        if (messageData.mUri != null) {
                            JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(messageData.mUri.getPath());
                        }
                    }
                    else if (message instanceof JeeOPlusStoryMessageData) {
                        JeeOPlusStoryMessageData messageData = (JeeOPlusStoryMessageData)message;
                        if (messageData.mMessageProto.hasLocalImagePath()) {
                            JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(messageData.mMessageProto.getLocalImagePath());
                        }
                        if (messageData.mMessageProto.hasLocalVideoPath()) {
                            JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(messageData.mMessageProto.getLocalVideoPath());
                        }
                    }
                    else if (message instanceof JeeOPlusStoryLineMessageData) {
                        JeeOPlusStoryLineMessageData messageData = (JeeOPlusStoryLineMessageData)message;
                        if (messageData.mMessageProto.hasLocalImagePath()) {
                            JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(messageData.mMessageProto.getLocalImagePath());
                        }
                        if (messageData.mMessageProto.hasLocalVideoPath()) {
                            JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(messageData.mMessageProto.getLocalVideoPath());
                        }
                    }
                    else if (message instanceof ChatFileData) {
                        ChatFileData messageData = (ChatFileData)message;
                        if (messageData.mUri != null) {
                            JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(messageData.mUri.getPath());
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            CoreApplication.trackException(ex);
            purgedCount = -1;
        } finally {
            if (database != null) {
                database.close();
            }
        }

        return purgedCount;
    }

    /**
     * Identical to storeBackgroundMessage, except that both the trim and the insert go to
     * tousername's database.
     */
    public int storeBackgroundSendMessage(String fromusername, String tousername, MessageDataBase message, boolean isunread) {
        int purgedCount = -1;
        SQLiteDatabase database = null;
        try
        {
            database = getBackgroundDB(tousername);
            if (database != null) {
                purgedCount = purgeMessageRecordsIfNeeded(tousername, database);
                ContentValues values;

                if (message instanceof ChatWelcomeMessageData) {
                    values = createMessageContentValues(fromusername, tousername, (ChatWelcomeMessageData)message, isunread);
                } else if (message instanceof ChatMessageData) {
                    values = createMessageContentValues(fromusername, tousername, (ChatMessageData)message, isunread);
                } else if (message instanceof JeeOPlusMixedContentData) {
                    values = createMessageContentValues(fromusername, tousername, (JeeOPlusMixedContentData)message, isunread);
                } else if (message instanceof ChatMediaData) {
                    values = createMessageContentValues(fromusername, tousername, (ChatMediaData)message, isunread);
                } else if (message instanceof JeeOPlusInfoMessageData) {
                    values = createMessageContentValues(fromusername, tousername, (JeeOPlusInfoMessageData)message, isunread);
                } else if (message instanceof JeeOPlusServiceShoppingProductMessageData) {
                    values = createMessageContentValues(fromusername, tousername, (JeeOPlusServiceShoppingProductMessageData)message, isunread);
                } else if (message instanceof JeeOPlusServiceShoppingBookMessageData) {
                    values = createMessageContentValues(fromusername, tousername, (JeeOPlusServiceShoppingBookMessageData)message, isunread);
                } else if (message instanceof JeeOPlusStoryMessageData) {
                    values = createMessageContentValues(fromusername, tousername, (JeeOPlusStoryMessageData)message, isunread);
                } else if (message instanceof JeeOPlusStoryLineMessageData) {
                    values = createMessageContentValues(fromusername, tousername, (JeeOPlusStoryLineMessageData)message, isunread);
                } else if (message instanceof ChatBitmapData) {
                    values = createMessageContentValues(fromusername, tousername, (ChatBitmapData)message, isunread);
                } else if (message instanceof ChatStickerBitmapData) {
                    values = createMessageContentValues(fromusername, tousername, (ChatStickerBitmapData)message, isunread);
                } else if (message instanceof ChatStickerGifData) {
                    values = createMessageContentValues(fromusername, tousername, (ChatStickerGifData)message, isunread);
                } else if (message instanceof ChatFileData) {
                    values = createMessageContentValues(fromusername, tousername, (ChatFileData)message, isunread);
                }
                else {
                    return -1;
                }

                if (database.insert(MESSAGE_TABLE_NAME, null, values) == -1) {
                    CoreApplication.trackException(new Exception("Insert to message table failed from background send message"));
                }
                else {
                    if (message instanceof ChatMediaData) {
                        ChatMediaData messageData = (ChatMediaData)message;
                        if (messageData.mUri != null) {
                            JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(messageData.mUri.getPath());
                        }
                    }
                    else if (message instanceof JeeOPlusStoryMessageData) {
                        JeeOPlusStoryMessageData messageData = (JeeOPlusStoryMessageData)message;
                        if (messageData.mMessageProto.hasLocalImagePath()) {
                            JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(messageData.mMessageProto.getLocalImagePath());
                        }
                        if (messageData.mMessageProto.hasLocalVideoPath()) {
                            JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(messageData.mMessageProto.getLocalVideoPath());
                        }
                    }
                    else if (message instanceof JeeOPlusStoryLineMessageData) {
                        JeeOPlusStoryLineMessageData messageData = (JeeOPlusStoryLineMessageData)message;
                        if (messageData.mMessageProto.hasLocalImagePath()) {
                            JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(messageData.mMessageProto.getLocalImagePath());
                        }
                        if (messageData.mMessageProto.hasLocalVideoPath()) {
                            JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(messageData.mMessageProto.getLocalVideoPath());
                        }
                    }
                    else if (message instanceof ChatFileData) {
                        ChatFileData messageData = (ChatFileData)message;
                        if (messageData.mUri != null) {
                            JeeOPlusMediaReferenceStore.getInstance().storeMediaReference(messageData.mUri.getPath());
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            CoreApplication.trackException(ex);
            purgedCount = -1;
        } finally {
            if (database != null) {
                database.close();
            }
        }

        return purgedCount;
    }

    /**
     * Returns rows start to end inclusive, in id order, read under mLock. The list is empty when
     * the store cannot be opened.
     */
    public ArrayList<MessageDataBase> getMessages(String userName, String fromUsername, int start, int end) {
        ArrayList<MessageDataBase> messages;
        try
        {
            mLock.lock();
            messages = new ArrayList<>();
            getMessages(messages, userName, fromUsername, start, end);
        }
        finally {
            mLock.unlock();
        }

        return messages;
    }

    /**
     * Reads every row still marked IS_NOTSENT from userName's database, without mLock. For media
     * and file rows, the in-flight object held by the application replaces the stored one, so
     * callers see its live transfer state. Rows that fail to decode or map to no type are skipped.
     */
    public ArrayList<MessageDataBase> getPendingMessages(String userName, String fromUsername) {
        ArrayList<MessageDataBase> messages  = new ArrayList<>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try
        {
            database = getBackgroundDB(userName);
            if (database != null) {
                final String selection = COLUMN_MESSAGESTATUS + "=?";
                final String[] selectionArgs = {
                        Integer.toString(IS_NOTSENT)
                };

                // Ordered by id, so pending messages come back lowest id first.
                cursor = database.query(false, MESSAGE_TABLE_NAME, COLUMNS_LIST, selection, selectionArgs, null, null, COLUMN_ID, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        try
                        {
                            MessageDataBase messageData = getMessageFromCursor(cursor, fromUsername);
                            if (messageData != null) {
                                if (messageData instanceof ChatMediaData || messageData instanceof ChatFileData) {
                                    MessageDataBase pendingMessageData = JeeOPlusApplication.getInstance().getOnFlightContentData(messageData.mId);
                                    if (pendingMessageData != null) {
                                        messageData = pendingMessageData;
                                    }
                                }
                                messages.add(messageData);
                            }
                        } catch (Exception ex) {}
                    }
                }
            }
        }
        catch (Exception ex)
        {
            CoreApplication.trackException(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }

        return messages;
    }

    /**
     * Counts every row in the open database and returns 0 when the store cannot be opened or the
     * query fails.
     */
    public int getMessageCount(String userName)
    {
        int rowCount = 0;

        Cursor cursor = null;
        String sqlStr;

        try
        {
            mLock.lock();

            if (!initializeMessageStore(userName)) {
                return rowCount;
            }

            sqlStr = "select count(*) from " + MESSAGE_TABLE_NAME + ";";
            cursor = getMessageDB().rawQuery(sqlStr, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                rowCount = cursor.getInt(0);
            }
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            mLock.unlock();
        }

        return rowCount;
    }

    /**
     * Zero-based position of the first unread row in id order, or -2 when there is none.
     */
    public int getFirstUnreadMessagePosition(String userName) {
        return getFirstMessagePositionByColumnName(userName, COLUMN_ISUNREAD, Byte.toString(IS_UNREAD));
    }

    /**
     * Pages with SQLite LIMIT offset,count: start 0 and end 49 give "0,50", which is 50 rows from
     * the first. The return value tells whether any unread row was seen.
     */
    private boolean getMessages(ArrayList<MessageDataBase> messages, String userName, String fromUsername, int start, int end) {
        boolean hasUnreadMessages = false;

        int limit = (end - start) + 1;

        if (initializeMessageStore(userName)) {
            String limitStr = Integer.toString(start) + "," + Integer.toString(limit);
            Cursor cursor = null;
            try {
                long prevId = 0;
                MessageDataBase messageData;
                UnreadMessageData infoMessage = null;
                // No selection: every row in the store is paged, ordered by id.
                cursor = getMessageDB().query(false, MESSAGE_TABLE_NAME, COLUMNS_LIST, null, null, null, null, COLUMN_ID, limitStr);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        try
                        {
                            messageData = getMessageFromCursor(cursor, fromUsername);
                            if (messageData == null) {
                                // A row that cannot be rebuilt becomes unknown-text chat data. Its
                                // id and date are one millisecond after the previous row, or the
                                // current time for the first row, so ids keep increasing through
                                // the page.
                                Date date = new Date((prevId == 0) ? Calendar.getInstance().getTimeInMillis() : prevId + 1);
                                messageData = getChatMessageInstance(date.getTime(), true, JeeOPlusApplication.getInstance().getString(R.string.unknown), date, (byte)0, null);
                            }
                        }
                        catch (Exception ex)
                        {
                            Date date = new Date((prevId == 0) ? Calendar.getInstance().getTimeInMillis() : prevId + 1);
                            messageData = getChatMessageInstance(date.getTime(), true, JeeOPlusApplication.getInstance().getString(R.string.unknown), date, (byte)0, null);
                        }

                        prevId = messageData.mId;

                        // Media still uploading or downloading is taken from the application's
                        // in-flight objects, so its progress and status are current.
                        if (messageData instanceof ChatMediaData || messageData instanceof ChatFileData) {
                            MessageDataBase pendingMessageData = JeeOPlusApplication.getInstance().getOnFlightContentData(messageData.mId);
                            if (pendingMessageData != null) {
                                messageData = pendingMessageData;
                            }
                        }

                        // The first unread row of each run is replaced by an UnreadMessageData
                        // wrapping it; later unread rows of the run are added as usual. A read row
                        // ends the run, so unread, unread, read, unread yields marker, message,
                        // message, marker.
                        if (messageData.mIsUnread) {
                            hasUnreadMessages = true;
                            if (infoMessage == null) {
                                infoMessage = new UnreadMessageData(messageData);
                                messages.add(infoMessage);
                                continue;
                            }
                        }
                        else if (infoMessage != null) {
                            infoMessage = null;
                        }

                        messages.add(messageData);
                    }
                }
            } catch (Exception ex) {
                CoreApplication.trackException(ex);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return hasUnreadMessages;
    }

    /**
     * Maps one row, read by COLUMNS_LIST positions, to a data object chosen by its type column.
     * Returns null for types it does not handle, such as the RESERVED values or a plain type with
     * a media path. Media failures become unknown-text chat data, while a parse failure in the
     * info branch propagates to the caller.
     */
    private MessageDataBase getMessageFromCursor(Cursor cursor, String fromUsername) {
        long id = cursor.getLong(0);
        String from = cursor.getString(1);
        cursor.getString(2);
        String strdate = cursor.getString(3);
        String message = cursor.getString(4);
        Short messageStatus = cursor.getShort(5);
        Short mediaType = cursor.getShort(6);
        String mediaPath = cursor.getString(7);
        Short fileTransferStatus = cursor.getShort(8);
        byte isUnread = (byte)cursor.getShort(9);
        byte[] mediaThumbnail = cursor.getBlob(10);
        String groupNickName = cursor.getString(11);
        if (!cursor.isNull(12)) {
            cursor.getBlob(12);
        }
        byte[] replyto = (cursor.isNull(13)) ? null : cursor.getBlob(13);
        MessageDataBase messageData = null;

        // The from column is NOT NULL in the schema. mPosition is true when the viewer passed as
        // fromUsername is the sender.
        boolean position = from.equalsIgnoreCase(fromUsername);
        Date date = null;

        try
        {
            // If parsing fails, the object gets a null date and the error is tracked.
            date = StringUtils.parseXEP0082Date(strdate);
        } catch (Exception ex) {CoreApplication.trackException(ex);}

        if (mediaType == MESSAGE_TYPE_WELCOME) {
            messageData = getChatWelcomeMessageInstance(id, position, message, date, (byte)messageStatus.shortValue(), groupNickName);
        }
        else if (mediaType.shortValue() == MESSAGE_TYPE_MESSAGE && mediaPath == null) {
            messageData = getChatMessageInstance(id, position, message, date, (byte)messageStatus.shortValue(), groupNickName);
        }
        else if (mediaType.shortValue() == MESSAGE_TYPE_SHARING_STATUS_INFO) {
            messageData = getJeeOPlusInfoMessageInstance(id, position, message, date, (byte)messageStatus.shortValue(), groupNickName);
        }
        else if (mediaType.shortValue() == MESSAGE_TYPE_SERVICE_SHOPPING_PRODUCT) {
            Bitmap mediaImage = (mediaThumbnail != null) ? BitmapFactory.decodeByteArray(mediaThumbnail, 0, mediaThumbnail.length) : null;
            messageData = getServiceShoppingProductMessageData(id, position, mediaImage, message, date, (byte)messageStatus.shortValue(), groupNickName);
        }
        else if (mediaType.shortValue() == MESSAGE_TYPE_SERVICE_SHOPPING_BOOK) {
            Bitmap mediaImage = (mediaThumbnail != null) ? BitmapFactory.decodeByteArray(mediaThumbnail, 0, mediaThumbnail.length) : null;
            messageData = getServiceShoppingBookMessageData(id, position, mediaImage, message, date, (byte)messageStatus.shortValue(), groupNickName);
        }
        else if (mediaType.shortValue() == MESSAGE_TYPE_STORY) {
            try {
                // Story rows keep the serialized proto in the thumbnail column. A blob that fails
                // to parse falls back to unknown-text chat data with the row's id and date.
                JeeOPlusStoryMessage.HeadlineData storyMessageProto = JeeOPlusStoryMessage.HeadlineData.parseFrom(mediaThumbnail);
                messageData = getStoryMessageData(id, position, storyMessageProto, date, (byte)messageStatus.shortValue(), groupNickName);
            } catch (Exception e) {
                CoreApplication.trackException(e);
                messageData = getChatMessageInstance(id, position, JeeOPlusApplication.getInstance().getString(R.string.unknown), date, (byte)messageStatus.shortValue(), groupNickName);
            }
        }
        else if (mediaType.shortValue() == MESSAGE_TYPE_STORYLINE) {
            try {
                // Storyline rows follow the same proto-in-thumbnail layout and fallback as story
                // rows.
                JeeOPlusStoryLineMessage.HeadlineData storyMessageProto = JeeOPlusStoryLineMessage.HeadlineData.parseFrom(mediaThumbnail);
                messageData = getStoryLineMessageData(id, position, storyMessageProto, date, (byte)messageStatus.shortValue(), groupNickName);
            } catch (Exception e) {
                CoreApplication.trackException(e);
                messageData = getChatMessageInstance(id, position, JeeOPlusApplication.getInstance().getString(R.string.unknown), date, (byte)messageStatus.shortValue(), groupNickName);
            }
        }
        else if (mediaType.shortValue() == MESSAGE_TYPE_RAWBITMAP) {
            Bitmap mediaImage = (mediaThumbnail != null) ? BitmapFactory.decodeByteArray(mediaThumbnail, 0, mediaThumbnail.length) : null;
            messageData = getChatBitmapInstance(id, position, message, mediaImage, date, (byte)messageStatus.shortValue(), groupNickName);
        }
        else if (mediaType.shortValue() == MESSAGE_TYPE_STICKER_BITMAP) {
            messageData = getChatStickerBitmapInstance(id, position, mediaThumbnail, date, (byte)messageStatus.shortValue(), groupNickName);
        }
        else if (mediaType.shortValue() == MESSAGE_TYPE_STICKER_GIF) {
            messageData = getChatStickerGifInstance(id, position, mediaThumbnail, date, (byte)messageStatus.shortValue(), groupNickName);
        }
        else if (mediaType.shortValue() == MESSAGE_TYPE_FILE) {
            // File rows derive their display name and size from the path again, which means a
            // file-system call on every read.
            messageData = getChatFileInstance(id, position, (byte) mediaType.shortValue(), Uri.parse(mediaPath), date, (byte) messageStatus.shortValue(), (byte) fileTransferStatus.shortValue(), groupNickName);
        }
        else {
            try
            {
                // The preview decode sits inside the try, so a failure of any media kind,
                // including a missing file, ends in the unknown-text fallback.
                Bitmap mediaImage = (mediaThumbnail != null) ? BitmapFactory.decodeByteArray(mediaThumbnail, 0, mediaThumbnail.length) : null;
                // Still images, GIFs and input images share ChatMediaData; the stored type code
                // keeps them apart.
                if (mediaType.shortValue() == MESSAGE_TYPE_IMAGE || mediaType.shortValue() == MESSAGE_TYPE_GIF || mediaType.shortValue() == MESSAGE_TYPE_ANIMATED_IMAGE ||
                        mediaType.shortValue() == MESSAGE_TYPE_ANIMATED_IMAGE_NO_ANIMATION || mediaType.shortValue() == MESSAGE_TYPE_INPUT_IMAGE || mediaType.shortValue() == MESSAGE_TYPE_INPUT_GIF) {
                    messageData = getChatMediaInstance(id, position, (byte) mediaType.shortValue(), mediaImage, Uri.parse(mediaPath), date, (byte) messageStatus.shortValue(), (byte) fileTransferStatus.shortValue(), groupNickName);
                }
                else if (mediaType.shortValue() == MESSAGE_TYPE_VIDEO) {
                    messageData = getChatMediaInstance(id, position, (byte) mediaType.shortValue(), mediaImage, Uri.parse(mediaPath), date, (byte) messageStatus.shortValue(), (byte) fileTransferStatus.shortValue(), groupNickName);
                }
                else if (mediaType.shortValue() == MESSAGE_TYPE_MIXED_IMAGE_CONTENT || mediaType.shortValue() == MESSAGE_TYPE_MIXED_VIDEO_CONTENT) {
                    messageData = getJeeOPlusMixedContentData(id, position, (byte) mediaType.shortValue(), mediaImage, Uri.parse(mediaPath), message, date, (byte) messageStatus.shortValue(), (byte) fileTransferStatus.shortValue(), groupNickName);
                }
                else if (mediaType.shortValue() == MESSAGE_TYPE_LOCATION) {
                    // If the address file is gone, the location keeps whatever values
                    // JeeOPlusAddressData holds after construction.
                    JeeOPlusAddressData addressData = new JeeOPlusAddressData();
                    File file = new File(mediaPath);
                    if (file.exists()) {
                        JeeOPlusHelper.readAddressData(mediaPath, addressData, false);
                    }

                    messageData = getChatLocationInstance(id, position, (byte) mediaType.shortValue(), mediaImage, addressData.mLatitude, addressData.mLongitude, addressData.mAddress, Uri.parse(mediaPath), date, (byte) messageStatus.shortValue(), (byte) fileTransferStatus.shortValue(), groupNickName);
                }
                else if (mediaType.shortValue() == MESSAGE_TYPE_CONTACT) {
                    PhoneContacts.ContactInfo contactInfo;
                    File file = new File(mediaPath);
                    if (file.exists()) {
                        contactInfo = PhoneContacts.readContactData(mediaPath);
                    } else {
                        // A missing contact file yields an empty contact whose display name is the
                        // unknown string.
                        contactInfo = PhoneContactsController.getInstance().getEmptyContactInfo();
                        contactInfo.mDisplayName = JeeOPlusApplication.getInstance().getString(R.string.unknown);
                    }

                    messageData = getChatContactInstance(id, position, (byte) mediaType.shortValue(), mediaImage, contactInfo.mRegion, contactInfo.mPhoneNumber, contactInfo.mDisplayName, contactInfo.mType, contactInfo.mTypeCustomLabel, Uri.parse(mediaPath), date, (byte) messageStatus.shortValue(), (byte) fileTransferStatus.shortValue(), groupNickName);
                }
            } catch (Exception ex) {
                // A missing file is not tracked, but it still gets the fallback object.
                if (!(ex instanceof FileNotFoundException)) {
                    CoreApplication.trackException(ex);
                }
                messageData = getChatMessageInstance(id, position, JeeOPlusApplication.getInstance().getString(R.string.unknown), date, (byte)messageStatus.shortValue(), groupNickName);
            }
        }

        // The unread flag and reply data are applied here, after construction, for every type.
        if (messageData != null) {
            messageData.mIsUnread = isUnread == IS_UNREAD;
            messageData.setReplyTo(replyto);
        }

        return messageData;
    }

    /**
     * Deletes the row and, where deleteFile allows, its local media files.
     */
    public boolean deleteMessage(String userName, MessageDataBase messageData) {
        return deleteMessage(userName, messageData, true);
    }

    /**
     * Deletes rows by id alone from the open store. Success needs exactly one deleted row. Zero
     * deleted rows, or more than one when ids repeat, returns false after tracking, and any extra
     * rows are already gone by then. Media cleanup passes purge=false, so files inside the app's
     * connect directory are deleted and rescanned.
     */
    public boolean deleteMessage(String userName, MessageDataBase messageData, boolean deletefile) {
        try {
            mLock.lock();

            final String selection = COLUMN_ID + "=?";
            final String[] selectionArgs = {
                    Long.toString(messageData.mId)
            };

            if (getMessageDB().delete(MESSAGE_TABLE_NAME, selection, selectionArgs) == 1) {
                if (messageData instanceof ChatMediaData) {
                    ChatMediaData mediaData = (ChatMediaData) messageData;
                    // Also covers location, contact and mixed-content rows, since they are
                    // ChatMediaData.
                    deleteFile(userName, mediaData.mUri.getPath(), null, false, deletefile);
                }
                else if (messageData instanceof JeeOPlusStoryMessageData) {
                    JeeOPlusStoryMessageData storyMessageData = (JeeOPlusStoryMessageData) messageData;
                    JeeOPlusStoryMessage.HeadlineData storyMessageProto = storyMessageData.mMessageProto;
                    if (storyMessageProto.hasLocalImagePath()) {
                        // Story rows pass their node name, so files in that node's story content
                        // folder are eligible for deletion too.
                        deleteFile(userName, storyMessageProto.getLocalImagePath(), storyMessageProto.getNodeName(), false, deletefile);
                    }
                    if (storyMessageProto.hasLocalVideoPath()) {
                        deleteFile(userName, storyMessageProto.getLocalVideoPath(), storyMessageProto.getNodeName(), false, deletefile);
                    }
                }
                else if (messageData instanceof JeeOPlusStoryLineMessageData) {
                    JeeOPlusStoryLineMessageData storyMessageData = (JeeOPlusStoryLineMessageData) messageData;
                    JeeOPlusStoryLineMessage.HeadlineData storyMessageProto = storyMessageData.mMessageProto;
                    if (storyMessageProto.hasLocalImagePath()) {
                        deleteFile(userName, storyMessageProto.getLocalImagePath(), null, false, deletefile);
                    }
                    if (storyMessageProto.hasLocalVideoPath()) {
                        deleteFile(userName, storyMessageProto.getLocalVideoPath(), null, false, deletefile);
                    }
                }
                else if (messageData instanceof ChatFileData) {
                    ChatFileData fileData = (ChatFileData) messageData;
                    deleteFile(userName, fileData.mUri.getPath(), null, false, deletefile);
                }
            }
            else {
                CoreApplication.trackException(new Exception("Failed to delete from message table"));
                return false;
            }
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
            return false;
        } finally {
            mLock.unlock();
        }

        return true;
    }

    /**
     * Removes the media of all rows first, because purgeMedia reads paths from the rows the delete
     * then erases. It then deletes every row with a positive id. getMessageCount takes mLock
     * again, which the reentrant lock allows.
     */
    public boolean purgeAllRecords(String userName) {
        String sqlStr;

        try {
            mLock.lock();

            purgeMedia(userName, getMessageDB(), getMessageCount(userName));
            sqlStr = "delete from " + MESSAGE_TABLE_NAME + " where " + COLUMN_ID + " > 0;";
            getMessageDB().execSQL(sqlStr);
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
            return false;
        } finally {
            mLock.unlock();
        }

        return true;
    }

    /**
     * Raises a row's status only if the stored value is lower, so late or repeated events cannot
     * move it back. For example, stored IS_DELIVERED (2) with incoming IS_DISPLAYED (3) updates
     * the row, while the reverse does not. Uses the open store when a helper exists, otherwise a
     * short-lived handle for userName.
     */
    public void processMessageEventNotification(String userName, String id, byte messageStatus) {
        SQLiteDatabase database = null;
        try {
            mLock.lock();

            ContentValues values = new ContentValues();
            values.put(COLUMN_MESSAGESTATUS, messageStatus);
            final String selection = COLUMN_ID + "=? and " + COLUMN_MESSAGESTATUS + " <?";
            final String[] selectionArgs = {
                    id,
                    Short.toString(messageStatus)};

            if (mMessageDBHelper != null) {
                getMessageDB().update(MESSAGE_TABLE_NAME, values, selection, selectionArgs);
            }
            else {
                database = getBackgroundDB(userName);
                if (database != null) {
                    database.update(MESSAGE_TABLE_NAME, values, selection, selectionArgs);
                }
            }
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        } finally {
            if (database != null) {
                database.close();
            }
            mLock.unlock();
        }
    }

    /**
     * Answers a peer's request about one message. It sends delivered or displayed back only if the
     * row from userName with that id has already reached that status, and pauses three seconds
     * after each send. Runs without mLock on a short-lived handle and blocks the calling thread
     * during the pauses. Nothing is sent while the server is disconnected.
     */
    public void processNotificationRequested(final String userName, final String id, final byte messageStatus) {
        SQLiteDatabase database = null;
        Cursor cursor = null;

        try
        {
            database = getBackgroundDB(userName);
            if (database != null) {
                JeeOPlusMessageEventManager messageEventManager = JeeOPlusConnection.getInstance().getJeeOPlusMessageEventManager();
                String[] columns = {COLUMN_MESSAGESTATUS};
                final String selection = COLUMN_FROM + "=? and " + COLUMN_ID + "=?";
                final String[] selectionArgs = {
                        userName,
                        id
                };

                cursor = database.query(false, MESSAGE_TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        byte msgstatus = (byte)cursor.getShort(0);

                        try
                        {
                            // Both checks use >=, so a row that is already displayed still answers
                            // a delivered request.
                            if (messageStatus == IS_DELIVERED && msgstatus >= messageStatus) {
                                if (JeeOPlusConnection.isServerConnected()) {
                                    messageEventManager.sendDeliveredNotification(userName, id);
                                    Thread.sleep(3*1000);
                                }
                            }
                            else if (messageStatus == IS_DISPLAYED && msgstatus >= messageStatus) {
                                if (JeeOPlusConnection.isServerConnected()) {
                                    messageEventManager.sendDisplayedNotification(userName, id);
                                    Thread.sleep(3*1000);
                                }
                            }
                        }
                        catch (Exception ex) {}
                    }
                }
            }
        }
        catch (Exception ex)
        {
            CoreApplication.trackException(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Runs requestForMessageEventStatus on a new thread, and skips it if the store is already
     * closed when the thread starts.
     */
    public void requestForMessageEventStatusAsync(final String userName) {
        Thread requestForMessageEventStatus = new Thread() {
            public void run() {
                if (!isClosed()) {
                    requestForMessageEventStatus(userName);
                }
            }
        };
        requestForMessageEventStatus.start();
    }

    /**
     * Queries under mLock, then walks the cursor after releasing it, so other store calls are not
     * blocked during the three-second pauses. Every row from userName at IS_UNKNOWN or
     * IS_DELIVERED gets a status request sent to its recipient. Any exception, including an
     * interrupted sleep, ends the loop silently.
     */
    public void requestForMessageEventStatus(String userName) {
        String[] columns = {COLUMN_ID, COLUMN_TO};
        final String selection = COLUMN_FROM + "=? and (" + COLUMN_MESSAGESTATUS + "=? or " + COLUMN_MESSAGESTATUS + "=?)";
        final String[] selectionArgs = {
                userName,
                Byte.toString(IS_UNKNOWN),
                Byte.toString(IS_DELIVERED)
        };

        Cursor cursor = null;
        try {
            try {
                mLock.lock();
                cursor = getMessageDB().query(false, MESSAGE_TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
            }
            finally {
                mLock.unlock();
            }

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    String toUser = cursor.getString(1);
                    if (JeeOPlusConnection.isServerConnected()) {
                        JeeOPlusMessageEventManager.sendRequestForMessageEventStatus(toUser, id, false, true, true, false);
                        Thread.sleep(3 * 1000);
                    }
                }
            }
        } catch (Exception ex) {}
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * For each row from userName not yet displayed, sends a displayed notification when connected,
     * then marks the row IS_DISPLAYED even if sending failed or was skipped. markMessageStatus
     * takes mLock again, which the reentrant lock allows.
     */
    public void markAllMessagesDisplayed(String userName) {
        Cursor cursor = null;

        try {
            mLock.lock();

            JeeOPlusMessageEventManager messageEventManager = JeeOPlusConnection.getInstance().getJeeOPlusMessageEventManager();
            String[] columns = {COLUMN_ID};
            final String selection = COLUMN_FROM + "=? and (" + COLUMN_MESSAGESTATUS + "=? or " + COLUMN_MESSAGESTATUS + "=?)";
            final String[] selectionArgs = {
                    userName,
                    Byte.toString(IS_UNKNOWN),
                    Byte.toString(IS_DELIVERED)
            };

            cursor = getMessageDB().query(false, MESSAGE_TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    if (JeeOPlusConnection.isServerConnected()) {
                        try {
                            messageEventManager.sendDisplayedNotification(userName, id);
                        } catch (Exception ex) {}
                    }
                    markMessageDisplayed(userName, id);
                }
            }
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            mLock.unlock();
        }
    }

    /**
     * Writes the transfer status and the message status for id on a short-lived handle, without
     * mLock. A row count of zero is tracked as an exception.
     */
    public void updateMediaFileTransferStatus(String userName, long id, byte status, byte transferstatus) {
        SQLiteDatabase database = null;

        try {
            // The bare address drops any resource part; for example, user@host/phone becomes
            // user@host, which selects the user's database.
            database = getBackgroundDB(StringUtils.parseBareAddress(userName));
            if (database != null) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_MEDIATRANSFERSTATUS, transferstatus);
                values.put(COLUMN_MESSAGESTATUS, status);
                final String selection = COLUMN_ID + "=?";
                final String[] selectionArgs = {Long.toString(id)};

                int affectedRows = database.update(MESSAGE_TABLE_NAME, values, selection, selectionArgs);
                if (affectedRows == 0) {
                    CoreApplication.trackException(new Exception("FileTransfer row not updated"));
                }
            }
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Sent is recorded as IS_UNKNOWN (0), the starting state that later delivery events raise.
     */
    public void markMessageAsSent(String userName, String id) {
        markMessageStatus(userName, id, IS_UNKNOWN);
    }

    /**
     * IS_NOTSENT rows are the ones getPendingMessages returns.
     */
    public void markMessageAsPendingSend(String userName, String id) {
        markMessageStatus(userName, id, IS_NOTSENT);
    }

    private void markMessageDisplayed(String userName, String id) {
        markMessageStatus(userName, id, IS_DISPLAYED);
    }

    /**
     * Matches both sender and id, so a row from another sender with the same id is left alone.
     * Unlike processMessageEventNotification, this sets the value even if it is lower than the
     * stored one.
     */
    private void markMessageStatus(String userName, String id, byte messageStatus) {
        try {
            mLock.lock();

            ContentValues values = new ContentValues();
            values.put(COLUMN_MESSAGESTATUS, messageStatus);
            final String selection = COLUMN_FROM + "=? and " + COLUMN_ID + "=?";
            final String[] selectionArgs = { userName, id };

            getMessageDB().update(MESSAGE_TABLE_NAME, values, selection, selectionArgs);
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Updates by id only, on a short-lived handle for userName, and sets the status as given with
     * no ordering check.
     */
    public void markBackgroundMessagesStatus(String userName, String id, byte messageStatus) {
        SQLiteDatabase database = null;

        try {
            database = getBackgroundDB(userName);
            if (database != null) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_MESSAGESTATUS, messageStatus);
                final String selection = COLUMN_ID + "=?";
                final String[] selectionArgs = {id};

                database.update(MESSAGE_TABLE_NAME, values, selection, selectionArgs);
            }
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Clears the unread flag on every row of userName's database.
     */
    public void markAllMessagesRead(String userName) {
        SQLiteDatabase database = null;

        try {
            database = getBackgroundDB(userName);
            if (database != null) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_ISUNREAD, IS_READ);
                final String selection = COLUMN_ISUNREAD + "=?";
                final String[] selectionArgs = {Integer.toString(IS_UNREAD)};

                database.update(MESSAGE_TABLE_NAME, values, selection, selectionArgs);

            }
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Removes every info row from userName's database. No media references or files are touched.
     */
    public void deleteSharingStatusMessages(String userName) {
        SQLiteDatabase database = null;

        try {
            database = getBackgroundDB(userName);
            if (database != null) {
                final String selection = COLUMN_MESSAGETYPE +"=?";
                final String[] selectionArgs = {Integer.toString(MESSAGE_TYPE_SHARING_STATUS_INFO)};
                database.delete(MESSAGE_TABLE_NAME, selection, selectionArgs);
            }
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Also reports closed before the first read or write, because mMessageDB is opened lazily.
     */
    public boolean isClosed() {
        try {
            mLock.lock();
            return (mMessageDB == null) ? true : false;
        } finally {
            mLock.unlock();
        }
    }
    /**
     * Closes the handle, drops the helper and resets JeeOPlusDataStore, so the next locked call
     * rebuilds both through initializeMessageStore.
     */
    public void closeDB() {
        try {
            mLock.lock();
            closeMessageDB();
            JeeOPlusDataStore jeeOPlusDataStore = JeeOPlusDataStore.getInstance();
            jeeOPlusDataStore.resetMessageStore();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Zero-based position of the row with this id in id order, or -2 when the id is absent.
     */
    public int getReplyToMessagePosition(String userName, long id) {
        return getFirstMessagePositionByColumnName(userName, COLUMN_ID, Long.toString(id));
    }

    // private methods
    private SQLiteDatabase getMessageDB() {
        // Requires mMessageDBHelper to have been set by initializeMessageStore; otherwise this
        // throws a NullPointerException, which the calling methods catch and track.
        if (mMessageDB == null) {
            mMessageDB = mMessageDBHelper.getWritableDatabase();
        }

        return mMessageDB;
    }

    /**
     * Clearing the helper makes the next initializeMessageStore create a new one.
     */
    private void closeMessageDB() {
        if (mMessageDB != null) {
            mMessageDB.close();
            mMessageDB = null;
        }

        mMessageDBHelper = null;
    }

    /**
     * Every createMessageContentValues overload fills the shared columns plus its type-specific
     * ones. The type code written decides which class getMessageFromCursor rebuilds.
     */
    private ContentValues createMessageContentValues(String fromusername, String tousername, ChatWelcomeMessageData message, boolean isunread) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, message.mId);
        values.put(COLUMN_FROM, fromusername);
        values.put(COLUMN_TO, tousername);
        values.put(COLUMN_MESSAGE, message.mMessage);
        values.put(COLUMN_ISUNREAD, (isunread) ? IS_UNREAD : IS_READ);
        values.put(COLUMN_MESSAGESTATUS, message.mMessageStatus);
        values.put(COLUMN_MESSAGETYPE, MESSAGE_TYPE_WELCOME);
        values.put(COLUMN_GROUPNICKNAME, message.mGroupNickName);
        if (message.mReplyTo != null) {
            values.put(COLUMN_REPLYTO, CoreHelper.getProtoData(message.mReplyTo));
        }

        // A new formatter is made per call, so no SimpleDateFormat, which is not thread-safe, is
        // shared. The format is UTC with milliseconds, which parseXEP0082Date reads back.
        SimpleDateFormat xep0091Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        xep0091Formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strdate = xep0091Formatter.format(message.mDate);

        values.put(COLUMN_DATE, strdate);
        return values;
    }

    /**
     * Type 0 with no media path is the exact combination getMessageFromCursor needs to rebuild
     * ChatMessageData.
     */
    private ContentValues createMessageContentValues(String fromusername, String tousername, ChatMessageData message, boolean isunread) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, message.mId);
        values.put(COLUMN_FROM, fromusername);
        values.put(COLUMN_TO, tousername);
        values.put(COLUMN_MESSAGE, message.mMessage);
        values.put(COLUMN_ISUNREAD, (isunread) ? IS_UNREAD : IS_READ);
        values.put(COLUMN_MESSAGESTATUS, message.mMessageStatus);
        values.put(COLUMN_MESSAGETYPE, MESSAGE_TYPE_MESSAGE);
        values.put(COLUMN_GROUPNICKNAME, message.mGroupNickName);
        if (message.mReplyTo != null) {
            values.put(COLUMN_REPLYTO, CoreHelper.getProtoData(message.mReplyTo));
        }

        SimpleDateFormat xep0091Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        xep0091Formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strdate = xep0091Formatter.format(message.mDate);

        values.put(COLUMN_DATE, strdate);
        return values;
    }

    /**
     * The caption goes into the text column and the bitmap into the thumbnail column.
     */
    private ContentValues createMessageContentValues(String fromusername, String tousername, ChatBitmapData message, boolean isunread) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, message.mId);
        values.put(COLUMN_FROM, fromusername);
        values.put(COLUMN_TO, tousername);
        values.put(COLUMN_MESSAGE, message.mMessageText);
        values.put(COLUMN_ISUNREAD, (isunread) ? IS_UNREAD : IS_READ);
        values.put(COLUMN_MESSAGESTATUS, message.mMessageStatus);
        values.put(COLUMN_MESSAGETYPE, MESSAGE_TYPE_RAWBITMAP);
        values.put(COLUMN_GROUPNICKNAME, message.mGroupNickName);
        // If compression fails, the error is tracked and the row is stored without a preview,
        // which reads back as a null bitmap.
        try {
            values.put(COLUMN_MEDIATHUMBNAIL, CoreHelper.getBytes(message.mMediaThumbnail, false));
        } catch (Exception ex) {CoreApplication.trackException(ex);}
        if (message.mReplyTo != null) {
            values.put(COLUMN_REPLYTO, CoreHelper.getProtoData(message.mReplyTo));
        }

        SimpleDateFormat xep0091Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        xep0091Formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strdate = xep0091Formatter.format(message.mDate);

        values.put(COLUMN_DATE, strdate);
        return values;
    }

    private ContentValues createMessageContentValues(String fromusername, String tousername, ChatStickerBitmapData message, boolean isunread) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, message.mId);
        values.put(COLUMN_FROM, fromusername);
        values.put(COLUMN_TO, tousername);
        // COLUMN_MESSAGE is NOT NULL, so types without text write an empty string.
        values.put(COLUMN_MESSAGE, "");
        values.put(COLUMN_ISUNREAD, (isunread) ? IS_UNREAD : IS_READ);
        values.put(COLUMN_MESSAGESTATUS, message.mMessageStatus);
        values.put(COLUMN_MESSAGETYPE, MESSAGE_TYPE_STICKER_BITMAP);
        values.put(COLUMN_GROUPNICKNAME, message.mGroupNickName);
        // Raw sticker bytes go into the thumbnail column unchanged. A null mData leaves the column
        // null, and hasData then reports false on read.
        if (message.mData != null) {
            values.put(COLUMN_MEDIATHUMBNAIL, message.mData);
        }
        if (message.mReplyTo != null) {
            values.put(COLUMN_REPLYTO, CoreHelper.getProtoData(message.mReplyTo));
        }

        SimpleDateFormat xep0091Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        xep0091Formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strdate = xep0091Formatter.format(message.mDate);

        values.put(COLUMN_DATE, strdate);
        return values;
    }

    private ContentValues createMessageContentValues(String fromusername, String tousername, ChatStickerGifData message, boolean isunread) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, message.mId);
        values.put(COLUMN_FROM, fromusername);
        values.put(COLUMN_TO, tousername);
        values.put(COLUMN_MESSAGE, "");
        values.put(COLUMN_ISUNREAD, (isunread) ? IS_UNREAD : IS_READ);
        values.put(COLUMN_MESSAGESTATUS, message.mMessageStatus);
        values.put(COLUMN_MESSAGETYPE, MESSAGE_TYPE_STICKER_GIF);
        values.put(COLUMN_GROUPNICKNAME, message.mGroupNickName);
        // GIF sticker bytes use the same column and come back as they are.
        if (message.mData != null) {
            values.put(COLUMN_MEDIATHUMBNAIL, message.mData);
        }
        if (message.mReplyTo != null) {
            values.put(COLUMN_REPLYTO, CoreHelper.getProtoData(message.mReplyTo));
        }

        SimpleDateFormat xep0091Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        xep0091Formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strdate = xep0091Formatter.format(message.mDate);

        values.put(COLUMN_DATE, strdate);
        return values;
    }

    /**
     * The subclass's own type code is written, so image, video, location and contact rows share
     * this layout. mUri must be non-null.
     */
    private ContentValues createMessageContentValues(String fromusername, String tousername, ChatMediaData message, boolean isunread) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, message.mId);
        values.put(COLUMN_FROM, fromusername);
        values.put(COLUMN_TO, tousername);
        values.put(COLUMN_MESSAGE, "");
        values.put(COLUMN_ISUNREAD, (isunread) ? IS_UNREAD : IS_READ);
        values.put(COLUMN_MESSAGESTATUS, message.mMessageStatus);
        values.put(COLUMN_MESSAGETYPE, message.mMediaType);
        values.put(COLUMN_MEDIAPATH, message.mUri.toString());
        values.put(COLUMN_MEDIATRANSFERSTATUS, message.mFileTransferStatus);
        values.put(COLUMN_GROUPNICKNAME, message.mGroupNickName);
        if (message.mMediaImage != null) {
            values.put(COLUMN_MEDIATHUMBNAIL, CoreHelper.getBytes(message.mMediaImage, false));
        }
        if (message.mReplyTo != null) {
            values.put(COLUMN_REPLYTO, CoreHelper.getProtoData(message.mReplyTo));
        }

        SimpleDateFormat xep0091Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        xep0091Formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strdate = xep0091Formatter.format(message.mDate);

        values.put(COLUMN_DATE, strdate);
        return values;
    }

    /**
     * No preview is written. The name, size and type come from the file again on read.
     */
    private ContentValues createMessageContentValues(String fromusername, String tousername, ChatFileData message, boolean isunread) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, message.mId);
        values.put(COLUMN_FROM, fromusername);
        values.put(COLUMN_TO, tousername);
        values.put(COLUMN_MESSAGE, "");
        values.put(COLUMN_ISUNREAD, (isunread) ? IS_UNREAD : IS_READ);
        values.put(COLUMN_MESSAGESTATUS, message.mMessageStatus);
        values.put(COLUMN_MESSAGETYPE, message.mMediaType);
        values.put(COLUMN_MEDIAPATH, message.mUri.toString());
        values.put(COLUMN_MEDIATRANSFERSTATUS, message.mFileTransferStatus);
        values.put(COLUMN_GROUPNICKNAME, message.mGroupNickName);
        if (message.mReplyTo != null) {
            values.put(COLUMN_REPLYTO, CoreHelper.getProtoData(message.mReplyTo));
        }

        SimpleDateFormat xep0091Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        xep0091Formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strdate = xep0091Formatter.format(message.mDate);

        values.put(COLUMN_DATE, strdate);
        return values;
    }

    /**
     * Same as the media layout, but keeps the accompanying text.
     */
    private ContentValues createMessageContentValues(String fromusername, String tousername, JeeOPlusMixedContentData message, boolean isunread) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, message.mId);
        values.put(COLUMN_FROM, fromusername);
        values.put(COLUMN_TO, tousername);
        values.put(COLUMN_MESSAGE, message.mMessage);
        values.put(COLUMN_ISUNREAD, (isunread) ? IS_UNREAD : IS_READ);
        values.put(COLUMN_MESSAGESTATUS, message.mMessageStatus);
        values.put(COLUMN_MESSAGETYPE, message.mMediaType);
        values.put(COLUMN_MEDIAPATH, message.mUri.toString());
        values.put(COLUMN_MEDIATRANSFERSTATUS, message.mFileTransferStatus);
        values.put(COLUMN_GROUPNICKNAME, message.mGroupNickName);
        if (message.mMediaImage != null) {
            values.put(COLUMN_MEDIATHUMBNAIL, CoreHelper.getBytes(message.mMediaImage, false));
        }
        if (message.mReplyTo != null) {
            values.put(COLUMN_REPLYTO, CoreHelper.getProtoData(message.mReplyTo));
        }

        SimpleDateFormat xep0091Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        xep0091Formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strdate = xep0091Formatter.format(message.mDate);

        values.put(COLUMN_DATE, strdate);
        return values;
    }

    /**
     * Writes mOriginalMessage rather than the display text, so getJeeOPlusInfoMessageInstance can
     * decode it again on read. Sharing subclasses are stored the same way.
     */
    private ContentValues createMessageContentValues(String fromusername, String tousername, JeeOPlusInfoMessageData message, boolean isunread) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, message.mId);
        values.put(COLUMN_FROM, fromusername);
        values.put(COLUMN_TO, tousername);
        values.put(COLUMN_MESSAGE, message.mOriginalMessage);
        values.put(COLUMN_ISUNREAD, (isunread) ? IS_UNREAD : IS_READ);
        values.put(COLUMN_MESSAGESTATUS, message.mMessageStatus);
        values.put(COLUMN_MESSAGETYPE, MESSAGE_TYPE_SHARING_STATUS_INFO);
        values.put(COLUMN_GROUPNICKNAME, message.mGroupNickName);
        if (message.mReplyTo != null) {
            values.put(COLUMN_REPLYTO, CoreHelper.getProtoData(message.mReplyTo));
        }

        SimpleDateFormat xep0091Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        xep0091Formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strdate = xep0091Formatter.format(message.mDate);

        values.put(COLUMN_DATE, strdate);
        return values;
    }

    /**
     * mMediaType was set by the constructor to the product type. The message text carries the
     * shared data, which is parsed again on read.
     */
    private ContentValues createMessageContentValues(String fromusername, String tousername, JeeOPlusServiceShoppingProductMessageData message, boolean isunread) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, message.mId);
        values.put(COLUMN_FROM, fromusername);
        values.put(COLUMN_TO, tousername);
        values.put(COLUMN_MESSAGE, message.mMessage);
        values.put(COLUMN_ISUNREAD, (isunread) ? IS_UNREAD : IS_READ);
        values.put(COLUMN_MESSAGESTATUS, message.mMessageStatus);
        values.put(COLUMN_MESSAGETYPE, message.mMediaType);
        values.put(COLUMN_GROUPNICKNAME, message.mGroupNickName);
        if (message.mMediaImage != null) {
            values.put(COLUMN_MEDIATHUMBNAIL, CoreHelper.getBytes(message.mMediaImage, false));
        }
        if (message.mReplyTo != null) {
            values.put(COLUMN_REPLYTO, CoreHelper.getProtoData(message.mReplyTo));
        }

        SimpleDateFormat xep0091Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        xep0091Formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strdate = xep0091Formatter.format(message.mDate);

        values.put(COLUMN_DATE, strdate);
        return values;
    }

    /**
     * mMediaType holds the book type code set by the constructor.
     */
    private ContentValues createMessageContentValues(String fromusername, String tousername, JeeOPlusServiceShoppingBookMessageData message, boolean isunread) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, message.mId);
        values.put(COLUMN_FROM, fromusername);
        values.put(COLUMN_TO, tousername);
        values.put(COLUMN_MESSAGE, message.mMessage);
        values.put(COLUMN_ISUNREAD, (isunread) ? IS_UNREAD : IS_READ);
        values.put(COLUMN_MESSAGESTATUS, message.mMessageStatus);
        values.put(COLUMN_MESSAGETYPE, message.mMediaType);
        values.put(COLUMN_GROUPNICKNAME, message.mGroupNickName);
        if (message.mMediaImage != null) {
            values.put(COLUMN_MEDIATHUMBNAIL, CoreHelper.getBytes(message.mMediaImage, false));
        }
        if (message.mReplyTo != null) {
            values.put(COLUMN_REPLYTO, CoreHelper.getProtoData(message.mReplyTo));
        }

        SimpleDateFormat xep0091Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        xep0091Formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strdate = xep0091Formatter.format(message.mDate);

        values.put(COLUMN_DATE, strdate);
        return values;
    }

    /**
     * The whole story proto is serialized into the thumbnail column; purgeMedia and
     * getMessageFromCursor parse it back from there.
     */
    private ContentValues createMessageContentValues(String fromusername, String tousername, JeeOPlusStoryMessageData message, boolean isunread) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, message.mId);
        values.put(COLUMN_FROM, fromusername);
        values.put(COLUMN_TO, tousername);
        values.put(COLUMN_MESSAGE, "");
        values.put(COLUMN_ISUNREAD, (isunread) ? IS_UNREAD : IS_READ);
        values.put(COLUMN_MESSAGESTATUS, message.mMessageStatus);
        values.put(COLUMN_MESSAGETYPE, MESSAGE_TYPE_STORY);
        values.put(COLUMN_GROUPNICKNAME, message.mGroupNickName);
        if (message.mMessageProto != null) {
            values.put(COLUMN_MEDIATHUMBNAIL, CoreHelper.getProtoData(message.mMessageProto));
        }
        if (message.mReplyTo != null) {
            values.put(COLUMN_REPLYTO, CoreHelper.getProtoData(message.mReplyTo));
        }

        SimpleDateFormat xep0091Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        xep0091Formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strdate = xep0091Formatter.format(message.mDate);

        values.put(COLUMN_DATE, strdate);
        return values;
    }

    /**
     * The storyline proto is kept in the thumbnail column the same way as a story's.
     */
    private ContentValues createMessageContentValues(String fromusername, String tousername, JeeOPlusStoryLineMessageData message, boolean isunread) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, message.mId);
        values.put(COLUMN_FROM, fromusername);
        values.put(COLUMN_TO, tousername);
        values.put(COLUMN_MESSAGE, "");
        values.put(COLUMN_ISUNREAD, (isunread) ? IS_UNREAD : IS_READ);
        values.put(COLUMN_MESSAGESTATUS, message.mMessageStatus);
        values.put(COLUMN_MESSAGETYPE, MESSAGE_TYPE_STORYLINE);
        values.put(COLUMN_GROUPNICKNAME, message.mGroupNickName);
        if (message.mMessageProto != null) {
            values.put(COLUMN_MEDIATHUMBNAIL, CoreHelper.getProtoData(message.mMessageProto));
        }
        if (message.mReplyTo != null) {
            values.put(COLUMN_REPLYTO, CoreHelper.getProtoData(message.mReplyTo));
        }

        SimpleDateFormat xep0091Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        xep0091Formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strdate = xep0091Formatter.format(message.mDate);

        values.put(COLUMN_DATE, strdate);
        return values;
    }

    /**
     * Counts the rows and, when there are more than MAX_ROWS, deletes the oldest tenth by id after
     * releasing their media; for example, 1100 rows gives 110 deleted. Returns the number deleted,
     * or -1 when no trim was needed or it failed.
     */
    private int purgeMessageRecordsIfNeeded(String userName, SQLiteDatabase database) {
        int affectedCount = -1;
        Cursor cursor = null;
        String sqlStr;

        try {
            sqlStr = "select count(*) from " + MESSAGE_TABLE_NAME ;
            cursor = database.rawQuery(sqlStr, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                if (count > MAX_ROWS) {
                    affectedCount = (count * 10)/100;
                    if (affectedCount <= MIN_ROWS) {
                        return -1;
                    }

                    purgeMedia(userName, database, affectedCount);
                    sqlStr = "delete from " + MESSAGE_TABLE_NAME + " where " + COLUMN_ID + " in (select " + COLUMN_ID + " from " + MESSAGE_TABLE_NAME + " order by " + COLUMN_ID + " limit " + affectedCount + ");";
                    database.execSQL(sqlStr);
                }
            }
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
            affectedCount = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return affectedCount;
    }

    /**
     * Looks at the count oldest rows by id and, among them, only image, GIF, video, input image,
     * input GIF, story, storyline and file rows. Files are removed from disk only for story rows;
     * for the others, only the media reference is released. An error on one row skips that row and
     * the loop continues.
     */
    private void purgeMedia(String userName, SQLiteDatabase database, int count) {
        Cursor cursor = null;
        String sqlStr;

        try {
            sqlStr = "select " + COLUMN_MESSAGETYPE + "," + COLUMN_MEDIATHUMBNAIL + "," + COLUMN_MEDIAPATH + " from " +
                    MESSAGE_TABLE_NAME + " where " + COLUMN_ID + " in (select " + COLUMN_ID + " from " +
                    MESSAGE_TABLE_NAME + " order by " + COLUMN_ID + " limit " + count + ") and " +
                    COLUMN_MESSAGETYPE + " in (" + MESSAGE_TYPE_IMAGE + ", " +MESSAGE_TYPE_GIF + ", " +
                    MESSAGE_TYPE_VIDEO + ", " + MESSAGE_TYPE_INPUT_IMAGE + ", " + MESSAGE_TYPE_INPUT_GIF +
                    ", " + MESSAGE_TYPE_STORY + ", " + MESSAGE_TYPE_STORYLINE + ", " + MESSAGE_TYPE_FILE +
                    ");";

            cursor = database.rawQuery(sqlStr, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    try {
                        String nodeName = null;
                        String mediaPath = null;
                        byte messageType = (byte) cursor.getShort(0);
                        if (messageType == MESSAGE_TYPE_STORY) {
                            byte[] thumbnailBitmapStr = cursor.getBlob(1);
                            if (thumbnailBitmapStr != null) {
                                JeeOPlusStoryMessage.HeadlineData storyMessageProto = JeeOPlusStoryMessage.HeadlineData.parseFrom(thumbnailBitmapStr);
                                // Only one path per story row is considered: the image path when
                                // present, otherwise the video path.
                                mediaPath = (storyMessageProto.hasLocalImagePath()) ? storyMessageProto.getLocalImagePath() : (storyMessageProto.hasLocalVideoPath()) ? storyMessageProto.getLocalVideoPath() : null;
                                nodeName = storyMessageProto.getNodeName();
                            }
                        } else if (messageType == MESSAGE_TYPE_STORYLINE) {
                            byte[] thumbnailBitmapStr = cursor.getBlob(1);
                            if (thumbnailBitmapStr != null) {
                                JeeOPlusStoryLineMessage.HeadlineData storyMessageProto = JeeOPlusStoryLineMessage.HeadlineData.parseFrom(thumbnailBitmapStr);
                                mediaPath = (storyMessageProto.hasLocalImagePath()) ? storyMessageProto.getLocalImagePath() : (storyMessageProto.hasLocalVideoPath()) ? storyMessageProto.getLocalVideoPath() : null;
                            }
                        } else {
                            mediaPath = cursor.getString(2);
                        }

                        if (mediaPath != null) {
                            deleteFile(userName, mediaPath, nodeName, true, (messageType == MESSAGE_TYPE_STORY));
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Releases one reference for mediaPath and deletes the file only when deleteMediaReference
     * returns true and deletefile is set. Outside a purge, a file in the connect app directory is
     * deleted and a media rescan follows. Otherwise, the file is deleted only if it lies directly
     * in the user's received or sent chat folder or, with a node name, in that node's story
     * content folder or the helper's output media folder.
     */
    private void deleteFile(String userName, String mediaPath, String nodeName, boolean purge, boolean deletefile) {
        if (mediaPath != null) {
            boolean isDelete = JeeOPlusMediaReferenceStore.getInstance().deleteMediaReference(mediaPath);
            if (isDelete && deletefile) {
                File file = new File(mediaPath);
                if (file.exists()) {
                    if (!purge && JeeOPlusHelper.isFileExistInConnectAppDirectory(file)) {
                        file.delete();
                        JeeOPlusMediaHelper.scanMediaForNewFiles(file);
                    }
                    else {
                        String fileDirectory = FilenameUtils.getFullPathNoEndSeparator(file.getPath());
                        // The comparison uses the parent path without a trailing separator and
                        // ignores case, so files in subfolders do not match.
                        if (fileDirectory.equalsIgnoreCase(JeeOPlusDataStore.getInstance().getChatUserReceivedDirectory(userName)) ||
                                fileDirectory.equalsIgnoreCase(JeeOPlusDataStore.getInstance().getChatUserSentDirectory(userName)) ||
                                (nodeName != null && (fileDirectory.equalsIgnoreCase(JeeOPlusDataStore.getInstance().getExternalStoryContentDirectory(nodeName)) ||
                                        fileDirectory.equalsIgnoreCase(JeeOPlusMediaHelper.getOutputMediaFolderPath(5))))) {
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts the rows whose id is at most the lowest id where columnName equals value, and
     * subtracts one to get a zero-based position. For ids 10, 20, 30 with the first match at 20,
     * the count is 2 and the position 1. With no match, the subquery yields NULL, the count is 0,
     * and the result is -2. Both callers pass numbers formatted as text, which go into the SQL
     * unquoted.
     */
    private int getFirstMessagePositionByColumnName(String userName, String columnName, String value) {
        int position = -2;
        Cursor cursor = null;

        try {
            mLock.lock();

            if (!initializeMessageStore(userName)) {
                return position;
            }

            String sqlStr = "select count(1) from " + MESSAGE_TABLE_NAME + " where " + COLUMN_ID + " <= (select " + COLUMN_ID + " from " + MESSAGE_TABLE_NAME +
                    " where " + columnName + "=" + value + " order by " + COLUMN_ID + " limit 0,1);";

            cursor = getMessageDB().rawQuery(sqlStr, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                position = cursor.getInt(0) - 1;
            }

            position = (position < 0) ? -2 : position;
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            mLock.unlock();
        }

        return position;
    }

    // database version 2
    private void upgradeToVersion2(SQLiteDatabase db) {
        // Add column
        try {
            // Adds the group nickname column. An error is tracked and rethrown, so the upgrade
            // fails rather than continuing without the column.
            final String queryStr = "ALTER TABLE " + MESSAGE_TABLE_NAME + " ADD "
                    + COLUMN_GROUPNICKNAME + " VARCHAR(64);";
            db.execSQL(queryStr);
        } catch (Exception e) {
            CoreApplication.trackException(e);
            throw e;
        }
    }

    // database version 3
    private void upgradeToVersion3(SQLiteDatabase db) {
        // Add column
        try {
            // Adds the text style column; an error is tracked and rethrown, as in the step before
            // it.
            final String queryStr = "ALTER TABLE " + MESSAGE_TABLE_NAME + " ADD "
                    + COLUMN_TEXTSTYLE + " BLOB;";
            db.execSQL(queryStr);
        } catch (Exception e) {
            CoreApplication.trackException(e);
            throw e;
        }
    }

    // database version 4
    private void upgradeToVersion4(SQLiteDatabase db) {
        // Add column
        try {
            // Adds the reply-to column that COLUMNS_LIST and getMessageFromCursor read at position
            // 13.
            final String queryStr = "ALTER TABLE " + MESSAGE_TABLE_NAME + " ADD "
                    + COLUMN_REPLYTO + " BLOB;";
            db.execSQL(queryStr);
        } catch (Exception e) {
            CoreApplication.trackException(e);
            throw e;
        }
    }

    // private class
    private class MessageDBHelper extends SQLiteOpenHelper {
        /**
         * Passing a full path as the name makes SQLiteOpenHelper open that file. Opening runs
         * onCreate or onUpgrade as DATABASE_VERSION requires.
         */
        public MessageDBHelper(String databaseFullPath) {
            super(JeeOPlusApplication.getInstance(), databaseFullPath, null, DATABASE_VERSION);
        }

        /**
         * A new file gets the full current schema at once, so no upgrade step runs for it. A
         * failed create is only tracked, and later queries on the missing table fail instead.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "CREATE TABLE " + MESSAGE_TABLE_NAME +
                    "(" + COLUMN_SEQNO + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    COLUMN_ID + " BIGINT NOT NULL, " +
                    COLUMN_FROM + " VARCHAR(250) NOT NULL, " +
                    COLUMN_TO + " VARCHAR(250) NOT NULL, " +
                    COLUMN_DATE + " VARCHAR(250) NOT NULL, " +
                    COLUMN_MESSAGE + " VARCHAR(8192) NOT NULL, " +
                    COLUMN_MEDIAPATH + " VARCHAR(1024), " +
                    COLUMN_MESSAGETYPE + " TINYINT, " +
                    COLUMN_MEDIATRANSFERSTATUS + " TINYINT, " +
                    COLUMN_ISUNREAD + " TINYINT NOT NULL, " +
                    COLUMN_MESSAGESTATUS + " TINYINT NOT NULL, " +
                    COLUMN_MEDIATHUMBNAIL + " BLOB, " +
                    COLUMN_GROUPNICKNAME + " VARCHAR(64), " +
                    COLUMN_TEXTSTYLE + " BLOB, " +
                    COLUMN_REPLYTO + " BLOB" +
                    " );";

            try {
                db.execSQL(sql);
            } catch (Exception ex) {
                CoreApplication.trackException(ex);
            }
        }

        /**
         * The strict comparisons apply every step below the target, and the switch applies the
         * target's own step, so each needed step runs once. Going from 1 to 4 runs the version 2
         * and 3 steps through the conditions and the version 4 step through the switch; going from
         * 3 to 4 runs only the switch.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 2 && (newVersion > 2)) {
                upgradeToVersion2(db);
            }

            if (oldVersion < 3 && (newVersion > 3)) {
                upgradeToVersion3(db);
            }

            if (oldVersion < 4 && (newVersion > 4)) {
                upgradeToVersion4(db);
            }

            switch (newVersion) {
                case 2: {
                    upgradeToVersion2(db);
                    break;
                }
                case 3: {
                    upgradeToVersion3(db);
                    break;
                }
                case 4: {
                    upgradeToVersion4(db);
                    break;
                }
            }
        }

        /**
         * Overridden so that opening a file with a newer schema keeps it as it is;
         * SQLiteOpenHelper's default downgrade throws instead.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Do nothing.
        }
    }

    // implement FileTransferServiceListener
    @Override
    public void onProgress(String userName, long id, int percentage) {

    }

    /**
     * Reports cancelled when userName is given but the application no longer holds the transfer as
     * in flight, or when the held object is neither media nor file data. A null userName reports
     * not cancelled.
     */
    @Override
    public boolean isCancelled(String userName, long id) {
        boolean isCancelled = true;

        try {
            mLock.lock();

            if (userName == null) {
                return false;
            }

            MessageDataBase messageData = JeeOPlusApplication.getInstance().getOnFlightContentData(id);
            if (messageData == null) {
                return true;
            }

            if (messageData instanceof ChatMediaData) {
                byte status = ((ChatMediaData)messageData).mFileTransferStatus;
                isCancelled = (status == MEDIA_TRANSFER_STATUS_CANCELLED);
            }
            else if (messageData instanceof ChatFileData) {
                byte status = ((ChatFileData)messageData).mFileTransferStatus;
                isCancelled = (status == MEDIA_TRANSFER_STATUS_CANCELLED);
            }
        } finally {
            mLock.unlock();
        }

        return isCancelled;
    }

    /**
     * Mirrors transfer outcomes onto the in-flight object and its row. An error marks it
     * IS_NOTSENT with transfer error and registers the user as having pending messages. Complete
     * sets IS_UNKNOWN with transfer complete. Cancelled deletes the row and files of media data. A
     * null userName, an unknown id or any other status changes nothing.
     */
    @Override
    public void onUpdateStatus(String userName, long id, FileTransfer.Status status) {
        try {
            mLock.lock();

            if (userName == null) {
                return;
            }

            MessageDataBase messageData = JeeOPlusApplication.getInstance().getOnFlightContentData(id);
            if (messageData == null) {
                return;
            }

            if (status == FileTransfer.Status.error) {
                if (messageData instanceof ChatMediaData) {
                    ChatMediaData mediaData = ((ChatMediaData) messageData);
                    mediaData.mMessageStatus = IS_NOTSENT;
                    mediaData.mFileTransferStatus = MEDIA_TRANSFER_STATUS_ERROR;
                    // The bare address drops any resource part, so the pending entry names the
                    // user rather than one connection.
                    PendingMessageDelegate.getInstance().addPendingUserName(StringUtils.parseBareAddress(userName));
                    updateMediaFileTransferStatus(userName, mediaData.mId, mediaData.mMessageStatus, mediaData.mFileTransferStatus);
                }
                else if (messageData instanceof ChatFileData) {
                    ChatFileData fileData = ((ChatFileData) messageData);
                    fileData.mMessageStatus = IS_NOTSENT;
                    fileData.mFileTransferStatus = MEDIA_TRANSFER_STATUS_ERROR;
                    PendingMessageDelegate.getInstance().addPendingUserName(StringUtils.parseBareAddress(userName));
                    updateMediaFileTransferStatus(userName, fileData.mId, fileData.mMessageStatus, fileData.mFileTransferStatus);
                }
            }
            else if (status == FileTransfer.Status.cancelled) {
                if (messageData instanceof ChatMediaData) {
                    // deleteMessage takes mLock again, which the reentrant lock allows.
                    deleteMessage(userName, (ChatMediaData) messageData);
                }
            }
            else if (status == FileTransfer.Status.complete) {
                if (messageData instanceof ChatMediaData) {
                    ChatMediaData mediaData = ((ChatMediaData) messageData);
                    mediaData.mMessageStatus = IS_UNKNOWN;
                    mediaData.mFileTransferStatus = MEDIA_TRANSFER_STATUS_COMPLETE;
                    updateMediaFileTransferStatus(userName, mediaData.mId, mediaData.mMessageStatus, mediaData.mFileTransferStatus);
                }
                else if (messageData instanceof ChatFileData) {
                    ChatFileData fileData = ((ChatFileData) messageData);
                    fileData.mMessageStatus = IS_UNKNOWN;
                    fileData.mFileTransferStatus = MEDIA_TRANSFER_STATUS_COMPLETE;
                    updateMediaFileTransferStatus(userName, fileData.mId, fileData.mMessageStatus, fileData.mFileTransferStatus);
                }
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Handles the error the same way as onUpdateStatus does for an error status, except that the
     * user is not registered as pending.
     */
    @Override
    public void onError(String userName, long id, Exception ex) {
        try {
            mLock.lock();

            if (userName == null) {
                return;
            }

            MessageDataBase messageData = JeeOPlusApplication.getInstance().getOnFlightContentData(id);
            if (messageData == null) {
                return;
            }

            if (messageData instanceof ChatMediaData) {
                ChatMediaData mediaData = ((ChatMediaData) messageData);
                mediaData.mMessageStatus = IS_NOTSENT;
                mediaData.mFileTransferStatus = MEDIA_TRANSFER_STATUS_ERROR;
                updateMediaFileTransferStatus(userName, mediaData.mId, mediaData.mMessageStatus, mediaData.mFileTransferStatus);
            }
            else if (messageData instanceof ChatFileData) {
                ChatFileData fileData = ((ChatFileData) messageData);
                fileData.mMessageStatus = IS_NOTSENT;
                fileData.mFileTransferStatus = MEDIA_TRANSFER_STATUS_ERROR;
                updateMediaFileTransferStatus(userName, fileData.mId, fileData.mMessageStatus, fileData.mFileTransferStatus);
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void onUploaded(Intent intent, final String url) {
    }
}
