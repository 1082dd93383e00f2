/*
 * Holds the app's shared constants: server hosts and drive addresses, custom IQ namespace strings,
 * packet id markers, key names for request parameters, intent extras and message properties, and
 * numeric codes for states, selectors, activity results and errors. No logic runs here, and
 * SERVER_HOST is the only value computed at run time, from a system property when the class is
 * initialized. Every other field is a literal or a concatenation of constants, so it is a
 * compile-time constant that Java copies into each class using it. The custom IQ namespaces are
 * all built from one private base, so editing that base renames all of them together. Numeric
 * groups are plain ints, shorts or bytes rather than enums, so callers compare raw values and a
 * new value has to stay distinct within its group.
 */
package quarivik.jeeoplus.core;

/**
 * Being abstract, the class cannot be created with new; its members are static and are read as
 * JeeOPlusConstants.NAME or through a subclass that inherits the names.
 */
public abstract class JeeOPlusConstants {

  /**
   * Private, so other code reaches it only through the public namespaces built from NAMESPACE_IQ.
   * Fixed literals such as NAMESPACE_IQ_JEEOPLUSROSTER and the timeline and pubsub namespaces do
   * not depend on it.
   */
  private static final String NAMESPACE_JEEOPLUS = "quarivik:jeeoplus";
  /**
   * Base for the custom IQ namespaces below. For example, NAMESPACE_IQ_SHOPPING resolves to
   * "quarivik:jeeoplus:iq:shopping". Namespaces are matched as exact strings, so any change here
   * has to be mirrored wherever those strings are matched.
   */
  private static final String NAMESPACE_IQ = NAMESPACE_JEEOPLUS + ":iq";
  public static final String IQ_Query = "query";

  public final static String VERSION = "1";
  public final static String DOMAIN = "chat.example";
  /**
   * Both parts are constants, so the joined string is also a compile-time constant and is copied
   * into the classes that use it. After changing DOMAIN, those classes must be recompiled to pick
   * up the new group domain.
   */
  public final static String GROUP_DOMAIN = "conference."+DOMAIN;
  public final static String APPLICATION_ID = "quarivik.jeeoplus";
  //URLs to sign in to various hosts
  public final static String HOST_DEBUG = "203.0.113.28";
  public final static String HOST_IN = "203.0.113.28";
  public final static String HOST_US= "203.0.113.28";
  public final static String HOST_EU = "203.0.113.28";
  public final static String HOST_AU = "203.0.113.28";
  public final static String HOST_AF = "203.0.113.28";
  // The XMPP server and DotCabs host: read once from the system property "jeeoplus.host", so
  // not a compile-time constant.
  public final static String SERVER_HOST = System.getProperty("jeeoplus.host", "203.0.113.10");


  public final static String HOST_DRIVE = "drive.chat.example";
  public final static String CDN_DRIVE = "cdn.chat.example";

  /**
   * The HTTP and HTTPS forms differ only in scheme and both end with a slash, so a relative file
   * path appended to them should not begin with one. Changing HOST_DRIVE updates both.
   */
  public final static String JEEODRIVE_HOST_HTTP = "http://" + HOST_DRIVE+"/jeeodrive/";

  public final static String JEEODRIVE_HOST_HTTPS = "https://" + HOST_DRIVE+"/jeeodrive/";

  /**
   * Same pattern as the drive prefixes above, but built on CDN_DRIVE, so the two pairs can point
   * at different hosts while keeping the same path.
   */
  public final static String CDN_HOST_HTTP = "http://" + CDN_DRIVE+"/jeeodrive/";


  public final static String CDN_HOST_HTTPS = "https://" + CDN_DRIVE+"/jeeodrive/";

  /**
   * The limit in bytes is 30 × 1024 × 1024 = 31457280. JEEODRIVE_MAX_FILE_SIZE_STR is a separate
   * literal and is not derived from this number, so both have to be edited together to stay in
   * agreement.
   */
  public final static int JEEODRIVE_MAX_FILE_SIZE = 31457280;
  public final static String JEEODRIVE_MAX_FILE_SIZE_STR = "30MB";

  public final static String DYNAMIC_LINK_DOMAIN = "https://links.app.example/";

  public final static String DYNAMIC_INVITE_LINK = "https://applink.example/invite/";
  public final static String PRIVACY_URL = "http://www.company.example/#!privacy/cc4d";

  /**
   * Joined with DOMAIN, so a change to DOMAIN also moves this account to the new domain.
   */
  public final static String JEEOPLUSTEAM_USERNAME = "team.company.example@" + DOMAIN;

  public final static int HTTP_PORT = 5222;
  public final static String NAMESPACE_IQ_JEEOPLUSROSTER = "jabber:iq:roster:jeeoplus";
  /**
   * NAMESPACE_IQ_SHOPPING is a prefix of the US variant on the next line, so only an exact string
   * comparison tells the two apart; a startsWith test on the shorter one would also match the
   * longer.
   */
  public final static String NAMESPACE_IQ_SHOPPING = NAMESPACE_IQ+":shopping";
  public final static String NAMESPACE_IQ_SHOPPING_US = NAMESPACE_IQ+":shopping:us";
  /**
   * Packet ids are plain word literals, independent of the namespace base, so renaming a namespace
   * leaves them unchanged.
   */
  public final static String PACKETID_SERVICE_SHOPPING_BOOK = "JeeOPlusServiceShoppingBook";
  public final static String PACKETID_SERVICE_SHOPPING_GETDATA = "JeeOPlusServiceShoppingInfo";

  public final static String PACKETID_SERVICE_SHOPPING_PRODUCT = "JeeOPlusServiceShoppingProduct";

  public final static String NAMESPACE_IQ_USERDATA = NAMESPACE_IQ+":userdata";
  /**
   * Starts with the full NAMESPACE_IQ_USERDATA text, so the two namespaces can be told apart only
   * by exact comparison.
   */
  public final static String NAMESPACE_IQ_USERDATA_REGISTERED_NUMBER = NAMESPACE_IQ+":userdata:registeredphone";
  public final static String PACKETID_GET_USERDATA = "JeeOPlusUserData";

  public  final static String PACKETID_ROSTER_REGISTRATION = "JeeOPlusRosterRegistration";
  public  final static String PACKETID_ROSTER_ADDTOFAVORITES = "JeeOPlusRosterAddToFavorites";
  public final static String NAMESPACE_IQ_HOTELLIST = NAMESPACE_IQ+":hotellist";
  public final static String NAMESPACE_IQ_HOTELROOMLIST = NAMESPACE_IQ+":hotelroomlist";

  public final static String NAMESPACE_IQ_HOTELDETAILINFO = NAMESPACE_IQ+":hoteldetailinfo";
  public final static String NAMESPACE_IQ_HOTELROOMDETAILINFO = NAMESPACE_IQ+":hotelroomdetailinfo";

  public final static String NAMESPACE_IQ_HOTELCITYLIST = NAMESPACE_IQ+":hotelcitylist";

  public final static String NAMESPACE_IQ_RESTAURANT_NEARBYLIST = NAMESPACE_IQ+":restaurant:nearbylist";

  public final static String NAMESPACE_IQ_RESTAURANT_SEARCHLIST = NAMESPACE_IQ+":restaurant:searchlist";
  public final static String NAMESPACE_IQ_RESTAURANT_DETAILINFO = NAMESPACE_IQ+":restaurant:detailinfo";
  public final static String NAMESPACE_IQ_RESTAURANT_PHOTOLIST = NAMESPACE_IQ+":restaurant:photolist";
  public final static String NAMESPACE_IQ_RESTAURANT_REVIEWLIST = NAMESPACE_IQ+":restaurant:reviewlist";

  public final static String NAMESPACE_IQ_RESTAURANT_CITYLIST = NAMESPACE_IQ+":restaurant:citylist";
  public final static String NAMESPACE_IQ_RESTAURANT_CATEGORYLIST = NAMESPACE_IQ+":restaurant:categorylist";

  public final static String NAMESPACE_IQ_RESTAURANT_ESTABLISHMENTLIST =  NAMESPACE_IQ+":restaurant:establishmentlist";
  public final static String NAMESPACE_IQ_RESTAURANT_BESTRATEDLIST = NAMESPACE_IQ+":restaurant:bestratedlist";
  public final static String NAMESPACE_IQ_RESTAURANT_COLLECTIONLIST = NAMESPACE_IQ+":restaurant:collectionlist";
  public final static String NAMESPACE_IQ_RESTAURANT_LOCATIONLIST = NAMESPACE_IQ+":restaurant:locationlist";
  public final static String NAMESPACE_IQ_RESTAURANT_CUISINELIST = NAMESPACE_IQ+":restaurant:cuisinelist";
  public final static String NAMESPACE_IQ_RESTAURANT_DAILYMENULIST = NAMESPACE_IQ+":restaurant:dailymenu";
  public final static String NAMESPACE_IQ_REWARDS = NAMESPACE_IQ+":rewards";
  public final static String PACKETID_GET_JEEOPLUS_SERVICES_DOTCABS_PACKAGEINFO = "JeeOPlusServicesDotcabsPackageInfo";

  public final static String NAMESPACE_IQ_DOTCABS_PACKAGESINFO = NAMESPACE_IQ+":services:taxi:dotcabs:packageinfo";

  public final static String NAMESPACE_IQ_REGISTERED_USER = NAMESPACE_IQ+":registereduser";
  public final static String PACKETID_GET_REGISTEREDUSER = "JeeOPlusRegisteredUser";

  public final static String NAMESPACE_IQ_GET_PRESENCE = NAMESPACE_IQ+":getpresence";
  public final static String NAMESPACE_IQ_JEEOPLUS_APP_VERSION = NAMESPACE_IQ+":version";
  public final static String NAMESPACE_IQ_JEEOPLUS_METRICS_SERVICE = NAMESPACE_IQ+":metrics:service2";
  public final static String NAMESPACE_IQ_METRICS_DELETE_ACCOUNT = NAMESPACE_IQ+":metrics:deleteaccount";
  public final static String NAMESPACE_IQ_METRICS_LOCAL = NAMESPACE_IQ+":metrics:local";
  public final static String NAMESPACE_IQ_NOTIFY_PROFILEUPDATED = NAMESPACE_IQ+":notifyprofileupdated";

  /**
   * Each of these markers is one punctuation character, so none of them collides with the
   * letter-initial word ids used elsewhere in this class.
   */
  public final static String PACKETID_WELCOME_MESSAGE_PREFIX = "~";
  public final static String PACKETID_REGISTRATION_FORM = "JeeOPlusUserDataForm";
  public final static String PACKETID_PROFILE_UPDATE = "JeeOPlusProfileUpdate";
  /**
   * Parameter keys are lower-case literal strings. Several have the same text as an intent key
   * further down, for example PARAM_REGION and INTENT_REGION are both "region", so a map holding
   * both kinds of entry keeps one value per shared key.
   */
  public final static String PARAM_REGION = "region";
  public final static String PARAM_COUNTRY_CODE = "countrycode";
  public final static String PARAM_DISPLAYNAME = "displayname";
  public final static String PARAM_TO = "to";
  public final static String PARAM_FROM = "from";
  public final static String PARAM_TO_LIST = "tolist";
  public final static String PARAM_NODENAME = "nodename";
  /**
   * The key text is "shoppingurl" even though the field name is generic, and code on both ends
   * matches the text, not the field name.
   */
  public final static String PARAM_URL = "shoppingurl";
  public final static String PARAM_TITLE = "title";
  public final static String PARAM_ACTIVITY_TITLE = "activitytitle";
  public final static String PARAM_DATE = "date";
  public final static String PARAM_DATE_VALUE = "datevalue";
  public final static String PARAM_LATITUDE = "latitude";
  public final static String PARAM_LONGITUDE = "longitude";
  public final static String PARAM_MESSAGE = "message";
  public final static String PARAM_INDICATION = "indication";
  public final static String PARAM_STORYMESSAGE = "storymessage";
  public final static String PARAM_STORYLINE = "storyline";
  public final static String PARAM_MESSAGEID = "messageid";
  public final static String PARAM_ISSUBSCRIBER = "issubscriber";
  public final static String PARAM_IS_STORY = "isstory";
  public final static String PARAM_IS_STORYLINE = "isstoryline";
  public final static String PARAM_FORWARD = "isforward";
  public final static String PARAM_LOCATION = "location";
  public final static String PARAM_DETAIL_INFO = "detailinfo";
  public final static String PARAM_PRESENCEMODE = "presencemode";
  public final static String PARAM_IMAGETYPE = "imagetype";
  public final static String PARAM_DESCRIPTION_LIST = "descriptionlist";
  public final static String PARAM_TEXT_SIZE_ID = "textsizeid";
  public final static String PARAM_TEXT_BACKGROUND_COLOR_ID = "textbackgroundcolorid";
  public final static String PARAM_TEXT_TYPEFACE_ID = "texttypefaceid";
  public final static String PARAM_ADDRESS = "address";
  public final static String PARAM_DO_ACTION = "action";

  /**
   * The restaurant keys hold only the id or object name; the namespaces that select which
   * restaurant request is meant are declared separately above.
   */
  public final static String PARAM_RESTAURANT_ESTABLISHMENTID = "establishmentid";

  public final static String PARAM_RESTAURANT_CATEGORYID = "categoryid";
  public final static String PARAM_RESTAURANT_COLLECTIONID = "collectionid";


  public final static String PARAM_PROFILE_MEDIA_UPDATE = "profilemediaupdate";

  public final static String PARAM_PROFILE_VIDEO_UPDATE = "profilevideoupdate";

  public final static String PARAM_IS_VIDEO_URL = "isvideourl";
  public final static String PARAM_REPLY_TO_DATA = "replytodata";

  public final static String PARAM_RESTAURANT_ESTABLISHMENT = "establishment";

  public final static String DEFAULT_RESOURCE = "default";
  /**
   * Fixed literals, not built from NAMESPACE_IQ; the notify form is the base namespace with
   * "+notify" appended.
   */
  public final static String NAMESPACE_IQ_TIMELINE = "http://jabber.org/protocol/timeline";
  public final static String NAMESPACE_IQ_TIMELINE_NOTIFY = "http://jabber.org/protocol/timeline+notify";

  /**
   * The standard XMPP publish-subscribe namespace and its "#event" form, which carries event
   * notifications. They are fixed by that protocol and have to match the server exactly.
   */
  public final static String NAMESPACE_IQ_PUBSUB = "http://jabber.org/protocol/pubsub";
  public final static String NAMESPACE_IQ_PUBSUB_EVENT = "http://jabber.org/protocol/pubsub#event";

  public final static String PACKETID_STORY_MESSAGE = "JeeOPlusStoryMessage";
  public final static String PACKETID_STORYLINE_SUBSCRIBE_PREFIX = "JeeOPlusStoryLineSubscribe";
  public final static String PACKETID_STORYLINE_UNSUBSCRIBE_PREFIX = "JeeOPlusStoryLineUnSubscribe";
  public final static String PACKETID_STORYLINE_STATUS_READ_PREFIX = "JeeOPlusStoryLineStatusRead";

  public final static String PACKETID_STORYLINE_MESSAGE = "JeeOPlusStoryLineMessage";

  public final static String SMS_MSG_URI = "http://control.msg91.com/api/sendhttp.php";

  public final static String SMS_OTP_URI = "http://control.msg91.com/api/sendotp.php";
  
  
  /**
   * A count of digits, held as an int for length checks.
   */
  public final static int MOBILE_NUMBER_LEN_INDIA = 10;

  /**
   * The Android XML namespace for attributes an app defines itself, used when reading custom
   * attributes from layout files.
   */
  public final static String NAMESPACE_RES_AUTO = "http://schemas.android.com/apk/res-auto";

  public final static String NAMESPACE_IQ_UPDATE_PROFILE = NAMESPACE_IQ+":updateprofile";

  /**
   * An XMPP presence priority must lie between -128 and 127, so 10 is inside the allowed range.
   */
  public final static int DEFAULT_PRESENCE_PRIORITY = 10;

  public final static String PHONE_NUMBER = "JeeOPhonenumber";
  public final static String USER_NAME = "JeeOUsername";
  public final static String PUBLISHER_NODE = "JeeOPublisherNode";
  public final static String SUBSCRIBER_NODE = "JeeOSubscriberNode";
  public final static String INTENT_CONTACT_USERNAME = "username";
  public final static String INTENT_CONTACT_ISFAVORITE = "isfavorite";
  public final static String INTENT_CONTACT_DATAINDEX = "index";
  /**
   * Has the same text, "pos", as INTENT_MESSAGE_POS, so the two cannot carry different values in
   * one extras bundle.
   */
  public final static String INTENT_CONTACT_SELECTIONPOS = "pos";
  public final static String INTENT_CONTACT_MEDIA_TAB = "mediatab";
  public final static String INTENT_MOBILE_NUMBER = "mobilenumber";
  public final static String INTENT_REQUEST_FROM_CHAT = "requestfromchat";
  public final static String INTENT_UBER_SURGE_CONFIRMATION_URL = "uberurl";
  public final static String INTENT_UBER_SURGE_CONFIRMATION_CODE = "ubercode";
  public final static String INTENT_UBER_AUTHORIZATION_CODE = "ubercode";

  public final static String INTENT_ADDRESS_DATA = "addressdata";
  public final static String INTENT_ADDRESS_BITMAP = "addressbitmap";
  public final static String INTENT_FROM_CHATACTIVITY = "fromchatactivity";
  public final static String INTENT_ADD_SELF_REQUEST = "selfrequest";
  /**
   * Has the same text as PARAM_DISPLAYNAME, "displayname".
   */
  public final static String INTENT_GROUP_DISPLAY_NAME = "displayname";
  public final static String INTENT_MAX_MEMBERS_COUNT = "maxmemberscount";
  public final static String INTENT_IS_START_CAMERA = "startcamera";
  public final static String INTENT_MEDIA_REQUEST = "mediarequest";
  public final static String INTENT_ISCAMERA_REQUEST = "iscamerarequest";
  public final static String INTENT_IS_ANIMATED_FILE = "isanimatedfile";
  /**
   * Unlike the other keys it is in camel case. Extras lookups are case-sensitive, so the sender
   * and the reader must both use this constant and not retype the string.
   */
  public final static String INTENT_OUTPUT_FILENAME = "outputFileName";
  public final static String INTENT_GROUP_IMAGE_PATH = "groupimagepath";
  public final static String INTENT_SELECTED_MEMBERS = "groupmembers";

  public final static String INTENT_ITEMDATA = "itemdata";

  public final static String INTENT_SHOPPING_PRODUCT_DATA = "shoppingproductdata";
  public final static String INTENT_SHOPPING_BOOK_DATA = "shoppingbookdata";
  public final static String INTENT_SHOPPING_ITEM_IMAGE_URL = "shoppingimageurl";
  public final static String INTENT_VIEWALL_ITEMDATA = "viewallitemdata";
  public final static String INTENT_POST_TYPE = "posttype";
  public final static String INTENT_STORYLINE_TIME = "storylinetime";
  public final static String INTENT_IGNORE_USERNAME = "ignoreusername";
  public final static String INTENT_IGNORE_STORYLINE = "ignorestoryline";
  public final static String INTENT_IGNORE_STORY = "ignorestory";
  public final static String INTENT_HAS_ANIMATION = "hasanimation";
  public final static String INTENT_VIDEO_TIME_DURATION = "timevalue" ;

  public final static String INTENT_ISBOOK_DATA = "isbookdata";

  public final static String INTENT_REGION = "region";
  public final static String INTENT_SHORTCUT_ID = "shortcutid";
  public final static String INTENT_SERVICE_DETAILACTIVITY_ACTION = "detailactivityaction";
  public final static String INTENT_SERVICE_DETAILACTIVITY_DISMISS = "detailactivitydismiss";
  public final static String INTENT_METRIC_DETAIL_DURATION = "metricdetailduration";
  public final static String INTENT_METRIC_DETAIL_PEAKDURATION = "metricdetailpeakduration";
  public final static String INTENT_METRIC_OPEN_ACTIVITY = "metricopenactivity";

  public final static int YEAR_VALIDITY = 13;


  public final static String HIDE_ANIMATION_STATE = "hideanimationstatus";
  public final static String FIRST_LOGIN = "firstlogin";
  public final static String WELCOME_MESSAGE_KEY = "welcomemsg";
  public final static String WELCOME_MESSAGE_GROUP_KEY = "welcomemsggroup";

  /**
   * The group name length and member count limits are separate constants that happen to share the
   * value 32, so either can change without affecting the other.
   */
  public final static int MAX_GROUP_NAME_LEN = 32;
  public final static int MAX_GROUP_MEMBERS_COUNT = 32;
  public final static int MAX_NOTIFICATION_TEXT_LENGTH = 64;
  public final static int MIN_PASSWORD_LEN = 8;
  public final static int MAX_PASSWORD_LEN = 32;
  public final static int MAX_GROUP_HISTORY = 100;
  public final static String REGISTRATION_USERNAME = "registrationusername";
  public final static String REGISTRATION_LOGGEDIN = "registrationloggedin";
  /**
   * These action strings begin with the same text as APPLICATION_ID but are written out as
   * literals, so changing APPLICATION_ID does not change them.
   */
  public final static String ACTION_START_SERVICE = "quarivik.jeeoplus.start";
  public final static String ACTION_NOTIFICATION = "quarivik.jeeoplus.action";
  /**
   * Alarm ids must differ from each other so that one alarm can be told apart from the other.
   */
  public final static int ALARM_ID_DEFAULT = 1;
  public final static int ALARM_ID_STORY = 2;
  public final static String PACKETID_FILETRANSFER_ENCODING = ":";
  public final static String PACKETID_SERVICE_SHARING_PREFIX = "#";
  public final static String PACKETID_STICKER_GIF = "stickergif";

  public final static String PACKETID_STICKER_BITMAP = "stickerbitmap";
  public final static String PACKETID_RAW_BITMAP = "rawbitmap";
  public final static String PACKETID_MIXED_CONTENT_PREFIX = "JeeOPlusMixedContent";
  public final static String MESSAGE_PROPERTY_FILENAME = "filename";
  public final static String MESSAGE_PROPERTY_MEDIA_URL = "mediaurl";
  public final static String MESSAGE_PROPERTY_MEDIA_URL_INFO = "mediaurlinfo";
  /**
   * Has the same key text as PARAM_TEXT_SIZE_ID, "textsizeid", while the typeface and background
   * property keys use shorter texts than their PARAM counterparts.
   */
  public final static String MESSAGE_PROPERTY_TEXTSIZE_ID = "textsizeid";
  public final static String MESSAGE_PROPERTY_TEXTTYPEFACE_ID = "typefaceid";
  public final static String MESSAGE_PROPERTY_BACKGROUNDCOLOR_ID = "bkgcolorid";
  public final static String MESSAGE_PROPERTY_REPLYTO = "replyto";
  public final static String MESSAGE_PROPERTY_MIXED_CONTENT_TEXT = "mixedcontenttext";
  public final static String MESSAGE_PROPERTY_QUICK_REPLY = "quickreplytext";
  public final static String MESSAGE_PROPERTY_FORWARD_COUNT = "forwardcount";

  public final static int PUBSUB_DEFAULT_PULL_COUNT = 10;

  /**
   * -1 marks an unknown category, and the real categories take the values 0 to 2.
   */
  public final static int CATEGORYID_UNKNOWN = -1;
  public final static int CATEGORYID_EMOTICONS = 0;
  public final static int CATEGORYID_SERVICES = 1;
  public final static int CATEGORYID_STICKERS = 2;

  /**
   * The image ids run from 1 to 14 with no gaps. The empty-profile ids further down start at 0 and
   * 100, so they stay clear of this range.
   */
  public final static int IMAGE_NOTIFICATION_NOTSENT = 1;
  public final static int IMAGE_NOTIFICATION_UNKNOWN = 2;
  public final static int IMAGE_NOTIFICATION_DELIVERED = 3;
  public final static int IMAGE_NOTIFICATION_DISPLAYED = 4;
  public final static int IMAGE_JEEOPLUSTRENDS = 5;
  public final static int IMAGE_JEEOPLUSTEAM = 6;
  public final static int IMAGE_GROUP_EMPTY_PROFILE = 7;
  public final static int IMAGE_GROUP_ITEM = 8;
  public final static int IMAGE_PLAY = 9;
  public final static int IMAGE_MORE = 10;
  public final static int IMAGE_UNREAD_BACKGROUND_GREY = 11;
  public final static int IMAGE_UNREAD_BACKGROUND_WHITE = 12;

  public final static int IMAGE_FORWARD_BACKGROUND_GREY = 13;

  public final static int IMAGE_FORWARD_BACKGROUND_WHITE = 14;


  public final static int POST_TYPE_MESSAGE = 1;
  public final static int POST_TYPE_IMAGE = 2;
  public final static int POST_TYPE_VIDEO = 3;


  /**
   * The presence variants use 100 to 104, but they cannot be found by adding 100 to a PRESENCE
   * value. AVAILABLE is 100 while PRESENCE_AVAILABLE is 1, and INCHAT is 101 while PRESENCE_CHAT
   * is 0. Away, extended away and DND do line up, for example PRESENCE_AWAY 2 maps to 102.
   */
  public final static int IMAGE_EMPTY_PROFILE = 0;
  public final static int IMAGE_EMPTY_PROFILE_AVAILABLE = 100;
  public final static  int IMAGE_EMPTY_PROFILE_INCHAT = 101;
  public final static int IMAGE_EMPTY_PROFILE_AWAY = 102;
  public final static  int IMAGE_EMPTY_PROFILE_EXTENDEDAWAY = 103;
  public final static  int IMAGE_EMPTY_PROFILE_DND = 104;

  /**
   * FIRST is inclusive and MAX is one past the last id, so the emoticon selectors cover 0 to 7 and
   * MAX − FIRST = 8 gives their count. A new emoticon id needs MAX raised by one.
   */
  public final static int SELECTORID_UNKNOWN = -1;
  public final static int SELECTORID_EMOTICON_FIRST = 0;
  public final static int SELECTORID_EMOTICON_SMILEY_YELLOW = 0;
  public final static int SELECTORID_EMOTICON_SMILEY_BLACK = 1;
  public final static int SELECTORID_EMOTICON_ANIMALS1 = 2;
  public final static int SELECTORID_EMOTICON_PEOPLE = 3;
  public final static int SELECTORID_EMOTICON_NATURE = 4;
  public final static int SELECTORID_EMOTICON_OBJECTS = 5;
  public final static int SELECTORID_EMOTICON_PLACES = 6;
  public final static int SELECTORID_EMOTICON_SYMBOLS = 7;
  public final static int SELECTORID_EMOTICON_MAX = 8;

  /**
   * The two share the value -1 but differ in type. The int cannot be compared with the String
   * without converting one of them.
   */
  public final static int SHOPPING_ADVERTISEMENT_ID = -1;

  public final static String SHOPPING_OPTIONS_ID = "-1";

  /**
   * The same FIRST and MAX convention as the emoticons: the sticker ids run from 0 to 2 and MAX is
   * 3.
   */
  public final static int SELECTORID_STICKER_FIRST = 0;
  public final static int SELECTORID_STICKER_MALE = 0;
  public final static int SELECTORID_STICKER_FEMALE = 1;
  public final static int SELECTORID_STICKER_WORDS1 = 2;
  public final static int SELECTORID_STICKER_MAX = 3;



  /**
   * The service selectors run from 0 to 4, and MAX, 5, is their count and the bound just past
   * them.
   */
  public final static int SELECTORID_SERVICE_FILETRANSFER = 0;
  public final static int SELECTORID_SERVICE_SHOPPING = 1;
  public final static int SELECTORID_SERVICE_RESTAURANT = 2;
  public final static int SELECTORID_SERVICE_TAXI = 3;
  public final static int SELECTORID_SERVICE_HOTELBOOKING = 4;
  public final static int SELECTORID_SERVICE_MAX = 5;
  /**
   * Stored as bytes, so each value fits in one byte when it is saved or sent.
   */
  public final static byte PRESENCE_CHAT = 0;
  public final static byte PRESENCE_AVAILABLE = 1;
  public final static byte PRESENCE_AWAY = 2;
  public final static byte PRESENCE_EXTENDED_AWAY = 3;
  public final static byte PRESENCE_DND = 4;


  public final static byte LAYOUT_HORIZONTAL = 0;
  public final static byte LAYOUT_VERTICAL = 1;
  public final static byte LAYOUT_GRIDVIEW_VERTICAL = 2;
  public final static byte LAYOUT_GRIDVIEW_HORIZONTAL = 3;

  /**
   * The login states are split by the shortcut constants: -1 and 0 are declared here and 1 to 3
   * follow after the shortcuts. A new state has to avoid all five values.
   */
  public final static byte LOGIN_STATE_INVALID_VALUE = -1;
  public final static byte LOGIN_STATE_SUCCESS = 0;

  /**
   * 0 means no shortcut, so the real shortcuts start at 1.
   */
  public final static byte SHORTCUT_INVALID = 0;

  public final static byte SHORTCUT_SHOPPING = 1;
  public final static byte SHORTCUT_STORY = 2;
  public final static byte SHORTCUT_STORYLINE = 3;
  public final static byte LOGIN_STATE_NO_NETWORK = 1;
  public final static byte LOGIN_STATE_INVALID_LOGIN = 2;
  public final static byte LOGIN_STATE_ERROR = 3;

  /**
   * The declaration order does not follow the values; hotel booking is 4 and shopping is 3. Code
   * must compare the values and not rely on position. The ids 0 to 8 are all taken, and -1 means
   * unknown.
   */
  public final static short SERVICE_ID_RESERVED = 0;
  public final static short SERVICE_ID_RESTAURANT = 1;
  public final static short SERVICE_ID_TAXIBOOKING = 2;
  public final static short SERVICE_ID_HOTELBOOKING = 4;
  public final static short SERVICE_ID_SHOPPING = 3;
  public final static short SERVICE_ID_ADD_FRIENDS = 7;

  public final static short SERVICE_ID_STORY = 5;

  public final static short SERVICE_ID_CONNECT_POINTS = 6;

  public final static short SERVICE_ID_CONNECTAPP = 8;
  public final static short SERVICE_ID_UNKNOWN = -1;




  /**
   * A byte holds at most 127, so a timeout longer than 127 seconds would need a wider type.
   */
  public final static byte SERVICE_TIMEOUT_IN_SEC = 60;
  /**
   * The product is computed in int and then widened to long: 1000 × 60 × 60 × 2 = 7,200,000 ms,
   * which fits in an int. A multiplier large enough to pass 2,147,483,647 would overflow before
   * the widening unless one factor is made long, for example 1000L.
   */
  public final static long INTERVAL_TWO_HOURS =  1000 * 60 * 60 * 2;
  public final static long INTERVAL_ONE_HOURS =  1000 * 60 * 60 ;
  /**
   * The transfer states run from 0, no transfer, up to 4, cancelled, with no gaps.
   */
  public final static byte MEDIA_TRANSFER_STATUS_NONE = 0;
  public final static byte MEDIA_TRANSFER_STATUS_INPROGRESS = 1;
  public final static byte MEDIA_TRANSFER_STATUS_COMPLETE = 2;
  public final static byte MEDIA_TRANSFER_STATUS_ERROR = 3;
  public final static byte MEDIA_TRANSFER_STATUS_CANCELLED = 4;
  public final static String INTENT_SOURCE_ACTIVITY = "sourceactivity";

  public final static int CAMERA_REQUEST = 1;
  public final static int VIDEO_REQUEST = 7;

  public final static int RESULT_LOAD_GALLERY = 2;
  public final static int RESULT_LOAD_GALLERY_IMAGE = 3;
  public final static int RESULT_SEND_IMAGE = 4;
  public final static int RESULT_LOAD_VIDEO_GALLERY = 5;
  public final static int RESULT_SEND_VIDEO = 6;
  public final static int RESULT_SEND_LOCATION = 8;
  public final static int RESULT_SEND_CONTACT = 9;
  public final static int RESULT_UBER_LOGIN = 10;
  public final static int RESULT_CODE_SETTINGS = 11;
  public final static int RESULT_UBER_SURGE_CONFIRMATION = 12;
  public final static int RESULT_CROP_IMAGE = 13;
  public final static int RESULT_JEEOPLUSTRENDS_ACTIVITY = 14;
  public final static int RESULT_HOTELBOOKING_ACTIVITY = 15;
  public final static int RESULT_SHOPPING_BUYPRODUCT = 2;
  public final static int RESULT_SHOPPING_ACTIVITY = 16;
  public final static int RESULT_SHOPPING_ADVERTISEMENT = 1;
  public final static int RESULT_OLA_ACTIVITY = 17;
  public final static int RESULT_IMAGE_GALLERY_BACKGROUND = 21;
  public final static int RESULT_LOAD_GALLERY_BACKGROUND = 22;
  public final static int RESULT_CAMERA_REQUEST_BACKGROUND = 23;
  public final static int RESULT_PREVIEW_REQUEST_BACKGROUND = 24;
  public final static int RESULT_SHOW_LOCATION_AFTER_PLAY_SERVICE_UPDATE = 18;
  public final static int RESULT_SERVICE_DETAILACTIVITY_DISMISS = 19;
  public final static int RESULT_RESTAURANT_ACTIVITY = 20;
  public final static int RESULT_RESTAURANT_ORDERONLINE = 2;
  public final static int RESULT_RESERVE_HOTELROOM = 2;
  public final static int RESULT_ADDFRIENDS_ACTIVITY = 38;
  public final static int RESULT_CONTACT_PROFILE_UPDATE = 41;
  public final static int RESULT_LOAD_FILE = 40;
  public final static int RESULT_LOCATION_SETTINGS = 42;
  public final static int RESULT_CHAT_ACTIVITY = 43;


  public final static int RESULT_STORY_DETAIL_ACTIVITY = 35;

  public final static int RESULT_STORY_ACTIVITY = 36;

  public final static int RESULT_LOAD_GIF_GALLERY = 37;

  public final static int RESULT_LOAD_MEDIA_GALLERY = 39;

  public final static int RESULT_MYPROFILE_ACTIVITY = 33;


  /**
   * 400, 409, 500 and 504 have the same numbers as HTTP status codes. 505 and 506 carry the
   * meanings given by their names here. All of them are compared as plain ints.
   */
  public final static int ERROR_EMAIL_ID_ALREADY_EXISTS = 409;

  public final static int ERROR_INVALID_EMAIL = 400;
  public final static int ERROR_REMOTE_SERVER_TIMEOUT = 504;
  public final static int ERROR_IMEI_NO_NOT_VALID = 505;
  public final static int ERROR_PHONE_NO_ALREADY_EXISTS = 506;
  public final static int ERROR_SERVER_INTERNAL = 500;

  /**
   * 15000 ms is 15 seconds. The retry count and the backoff multiplier are plain numbers, and
   * whatever reads them decides how they combine.
   */
  public final static int JSON_TIMEOUT_MS = 15000;
  public final static int JSON_MAX_RETRIES = 3;
  public final static int JSON_BACKOFF_MULT = 2;

    public final static byte ERROR_NETWORK_TIMEOUT = 2;

    public final static byte ERROR_NO_DATA = 3;

    public final static byte ERROR_FAILED_TO_RETRIEVE_DATA = 4;
    public final static byte SUCCESSFULLY_RETRIEVE_DATA = 5;

    /**
     * The restore ids are contiguous bytes from 0 to 6, so a new one would take 7.
     */
    public final static byte RESTORE_REGION = 0;
  public final static byte RESTORE_PUBSUB_MODE = 1;
  public final static byte RESTORE_PUBSUB_NODENAME = 2;
  public final static byte RESTORE_CURRENT_STATE = 3;
  public final static byte RESTORE_SUBSCRIBER_AVAILABILITY = 4;
  public final static byte RESTORE_DETAILS_DATA = 5;
  public final static byte RESTORE_PRIVATE_DATA1 = 6;

  public final static String INTENT_POSITION = "position";
  public final static String INTENT_HIDE_SHARE_OPTION = "hideforwardandshareoption";
  public final static String INTENT_RESOURCE_1 = "res1";
  public static final  String INTENT_MESSAGE_POS = "pos";

  /**
   * Both durations are in seconds: 5 seconds for a profile video, and 60 × 60 = 3600 seconds, one
   * hour, for a normal video.
   */
  public final static int INTENT_DEFAULT_PROFILE_VIDEO_DURATION_SEC = 5;


    public final static int INTENT_DEFAULT_NORMAL_VIDEO_DURATION_SEC = 60 * 60;

  /**
   * These update types are sequential indices from 0 to 2, not bits, so they must not be mixed
   * with the PROFILE_UPDATED flags below.
   */
  public final static byte PROFILE_UPDATED_TYPE_STATUS_MESSAGE = 0;
  public final static byte PROFILE_UPDATED_TYPE_IMAGE =  1;
  public final static byte PROFILE_UPDATED_TYPE_VIDEO = 2;
  /**
   * Each flag after NOTHING is a distinct power of two, so flags can be combined with OR and
   * tested with AND. For example, image plus display name is 1 | 2 = 3, and 3 & 4 == 0 shows the
   * status message did not change. A new flag would take 64.
   */
  public final static int PROFILE_UPDATED_NOTHING = 0;
  public final static int PROFILE_UPDATED_PROFILE_IMAGE =  1;
  public final static int PROFILE_UPDATED_DISPLAY_NAME = 2;
  public final static int PROFILE_UPDATED_STATUS_MESSAGE = 4;
  public final static int PROFILE_UPDATED_GENDER = 8;
  public final static int PROFILE_UPDATED_DOB = 16;
  public final static int PROFILE_UPDATED_PROFILE_VIDEO = 32;


  public final static String INTENT_TAG_FILE = "file";
  public final static String INTENT_INTERAPP_TYPE = "type";
  public final static String INTENT_INTERAPP_DATA = "data";
  public final static String INTENT_INTERAPP_TEXT_DATA = "textdata";

 public final static int GROUP_MEMBERS_REQUEST =  26;

 public final static int RESULT_INVITE_CODE =  25;

 public final static int RESULT_GROUP_PROFILE_ACTIVITY =  27;

 public final static int RESULT_INVITE_CONTACT_PROFILEACTIVITY =  30;
  public final static int RESULT_RESERVED =  31;

  public final static int RESULT_STORY_POST =  32;

 public final static int RESULT_INTERAPP_ACTION =  34;

 public final static byte ERROR_NO_NETWORK_CONNECTION = 0x01;

  /**
   * -1 means unknown, and the four real sharing states take 0 to 3.
   */
  public final static byte SHARING_STATUS_UNKNOWN = -1;

  public final static byte SHARING_PUBLISHER_START = 0x00;
  public final static byte SHARING_PUBLISHER_STOP = 0x01;
  public final static byte SHARING_SUBSCRIBER_START = 0x02;
  public final static byte SHARING_SUBSCRIBER_STOP = 0x03;

  public static final byte INFOMSG_TYPE_SHARING = 0;

  public final static int PING_INTERVAL_SEC = 60;

 public static final String EXTENSION_EVENT = "event";
 public static final int RESULT_PRIVACY_BLOCKED_ACTIVITY = 44;


 public final static int RESULT_SERVICE_COMMON_SHARING_USERNAME = 28;

  public final static int RESULT_STORYLINE_POST = 29;

  public static final String INTENT_STORY_COUNT_STATE = "storycountstate";

  public static final String INTENT_SHARING_UI_STATE = "uistate";
  public static final String INTENT_SHARING_CURRENT_STATE = "currentstate";

  /**
   * -2 keeps this marker apart from the -1 used for unknown values elsewhere in this class.
   */
  public static final int INVALID_DATAID = -2;

 public static final String INTENT_SERVICE_ID = "serviceid";

 /**
  * The range and depth keys are plain lower-case strings shared by the sender and the receiver of
  * the extras, so both sides must use these same constants.
  */
 public static final String INTENT_STARTID = "startid";
 public static final String INTENT_ENDID = "endid";
 public static final String INTENT_DEPTH = "depth";
 public static final String INTENT_DATAID = "dataid";
 public static final String INTENT_ENABLED = "isenabled";
 public static final String INTENT_NODE_NAME = "nodename";
 public static final String INTENT_TITLE = "title";
 public static final String INTENT_URL = "url";
}
