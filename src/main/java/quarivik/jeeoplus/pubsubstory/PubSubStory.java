/*
 * Keeps one publish-subscribe story node per node name in a static registry and turns incoming
 * story items into stored story data, chat list entries, screen refreshes and notifications.
 * subscribe first runs processNodeItemsReverse(1) with a testing flag set, and while that flag is
 * set handleStoryMessage only decides whether a local pull is needed; if one is, subscribe pulls
 * the default count with storing enabled. Payloads go through handleItems and handleSimplePayload,
 * which parse the payload XML, base64-decode the text of a story-state tag and pass the bytes to
 * handleStoryMessage. Each instance has its own reentrant lock around subscribe, unsubscribe,
 * payload handling and chat store writes, while the chat fragment and story activity references
 * are static and shared by all nodes.
 */
package quarivik.jeeoplus.pubsubstory;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.mainscreen.ChatFragment;
import quarivik.jeeoplus.notifications.NotificationHelper;
import quarivik.jeeoplus.pubsub.JeeOPlusPubSub;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

//-------------------------------------------------------------------------------------
/*
    Implements publish subscribe story node
*/
@SuppressWarnings("ALL")
public class PubSubStory extends JeeOPlusPubSub
{
    //---------------------------------------------------------------------------------
    // Private data
    //---------------------------------------------------------------------------------
    private PubSubStoryDB mPubSubStoryDB;
    /**
     * Registry key of this story; only the String constructor sets it, so an instance built with
     * the boolean constructor has a null node name.
     */
    private String mStoryNodeName;
    /**
     * Set by handleStoryMessage during the one-item test pass, then read and cleared by subscribe
     * to decide on the full pull.
     */
    private boolean mIsPullRequired;
    /**
     * Set by subscribe to the inverse of isFirstLogin and cleared by the first stored message that
     * reaches the notification step, so a pull raises at most one notification.
     */
    private boolean mIsNotificationRequired;
    /**
     * True only around the one-item test pull in subscribe; it switches handleStoryMessage from
     * storing data to checking whether data is already present.
     */
    private boolean mIsTestingPullRequired;
    /**
     * Reentrant, so one thread may lock again: handleSimplePayload holds it while
     * handleStoryMessage calls addEntryToChatStore, which locks it a second time.
     */
    private ReentrantLock mLock;
    /**
     * Static registry shared by all callers; get, remove and containsNode use it without taking
     * any lock.
     */
    private static HashMap<String,PubSubStory> mStoryList = new HashMap<>();
    /**
     * Static UI references shared by every story node; each may be null, and every use checks for
     * that.
     */
    private static ChatFragment mChatFragment;
    private static PubSubStoryActivity mPubSubStoryActivity;

    //---------------------------------------------------------------------------------
    // Constructor
    //---------------------------------------------------------------------------------
    public PubSubStory(boolean isInitManager)
    {
        mLock = new ReentrantLock();

        // Without the manager here, subscribe creates it lazily when mPubSubManager is still null.
        if (isInitManager)
            super.initPubSubManager();
    }
    //---------------------------------------------------------------------------------
    public PubSubStory(String nodeName)
    {
        mLock = new ReentrantLock();
        // No pubsub manager is created here; subscribe does that and restores the node on first
        // use.
        mStoryNodeName = nodeName;
    }
    //---------------------------------------------------------------------------------
    public static PubSubStory get(String nodeName) {
        // Returns the registered instance or creates and registers one, so repeated calls for a
        // name share the same flags, lock and DB connection.
        PubSubStory story = mStoryList.get(nodeName);
        if (null == story) {
            story = new PubSubStory(nodeName);
            mStoryList.put(nodeName, story);
        }
        return story;
    }
    //---------------------------------------------------------------------------------
    public static void remove(String nodeName) {
        // Only drops the registry entry; it neither unsubscribes nor closes the story DB.
        mStoryList.remove(nodeName);
    }
    //---------------------------------------------------------------------------------
    public static boolean containsNode(String nodeName) {
        boolean isAvailable = mStoryList.containsKey(nodeName);
        return isAvailable;
    }
    //---------------------------------------------------------------------------------
    // Virtual methods implementation
    //---------------------------------------------------------------------------------
    @Override
    protected void handleSharingModeChanges() {
        // story node does not handle this message
    }
    //---------------------------------------------------------------------------------
    @Override
    protected void handleWelcomeMessage(byte[] data) {
        // story node does not handle this message
    }
    //---------------------------------------------------------------------------------
    @Override
    protected void handleHeadlineMessage(byte[] data) {
        // story node does not handle this message
    }
    //---------------------------------------------------------------------------------
    @Override
    protected void handleCurrentState(byte[] data) {
        // story node does not handle this message
    }
    //---------------------------------------------------------------------------------
    @Override
    protected void handleUIState(byte[] data) {
        // story node does not handle this message
    }
    //---------------------------------------------------------------------------------
    @Override
    protected void handleSimplePayload(SimplePayload payload)
    {
        try {
            mLock.lock();

            // A new parser factory is built for every payload, with namespace awareness on.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            // The payload is serialized back to XML so its element text can be read with a pull
            // parser.
            parser.setInput(new StringReader(payload.toXML()));

            // The loop remembers the most recent start tag and stops when the matching end tag
            // arrives without any text.
            boolean done = false;
            String tagName = "";
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = parser.getName();
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(tagName)) {
                        done = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {

                    // The first text event decides the outcome: its value is decoded only if the
                    // current tag name starts with the story-state id, and the method returns
                    // either way.
                    String tagValue = parser.getText();
                    if (tagName.startsWith(JeeOPlusPubSub.STORYSTATE_ID) == true) {
                        // The tag text is base64 and is decoded to the raw bytes
                        // handleStoryMessage parses.
                        handleStoryMessage(CoreHelper.fromBase64String(tagValue, false));
                    }
                    return;

                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    // some error occurred
                    return;
                }
            }

        } catch (Exception e) {
            // Parser and decode errors are tracked and swallowed, so one bad item does not stop
            // handleItems from processing the rest.
            CoreApplication.trackException(e);
        } finally {
            mLock.unlock();
        }
    }
    //---------------------------------------------------------------------------------
    @Override
    protected void handleItems(List<PayloadItem> items)
    {
        for (PayloadItem item : items) {
            // Only items whose id starts with the story-state id are handled; all others are
            // skipped silently.
            if (item.getId().startsWith(JeeOPlusPubSub.STORYSTATE_ID) == true) {
                SimplePayload simplePayload = (SimplePayload) item.getPayload();
                handleSimplePayload(simplePayload);
            }
        }
    }
    //---------------------------------------------------------------------------------
    // Public methods implementation
    //---------------------------------------------------------------------------------
    public static void setChatFragment(ChatFragment chatFragment) {
        mChatFragment = chatFragment;
    }
    //---------------------------------------------------------------------------------
    public static void setStoryActivity(PubSubStoryActivity pubSubStoryActivity) {
        mPubSubStoryActivity = pubSubStoryActivity;
    }
    //---------------------------------------------------------------------------------
    public static void resetStoryActivity(PubSubStoryActivity pubSubStoryActivity) {
        // A newer story screen may have registered itself already; only this screen is cleared.
        if (mPubSubStoryActivity == pubSubStoryActivity)
            mPubSubStoryActivity = null;
    }
    //---------------------------------------------------------------------------------
    public boolean subscribe(boolean isFirstLogin)
    {
        boolean isAvailable = true;

        try {
            mLock.lock();

            // Instances created through get have no manager yet; it is created and the named node
            // restored before any pull.
            if (mPubSubManager == null) {
                super.initPubSubManager();
                super.restoreNode(mStoryNodeName);
            }

            // Check whether local pull of story is required
            mIsTestingPullRequired = true;
            // The test pass reads only the newest item, letting handleStoryMessage set
            // mIsPullRequired without storing anything.
            processNodeItemsReverse(1);
            mIsTestingPullRequired = false;
            if (mIsPullRequired) {
                // Cleared before the pull so a later subscribe starts from a fresh test result.
                mIsPullRequired = false;

                // Enable notifications for story.
                // If notifications are not allowed for the given story, handleStoryMessage
                // will take care of that.
                mIsNotificationRequired = !isFirstLogin;

                // Pull story
                processNodeItemsReverse(JeeOPlusConstants.PUBSUB_DEFAULT_PULL_COUNT);
            }

        } catch (Exception e) {
            // Any failure in setup or in either pull makes subscribe report false.
            isAvailable = false;
        } finally {
            // Reset here too so that, after an exception, later messages are stored rather than
            // only checked.
            mIsTestingPullRequired = false;
            mLock.unlock();
        }

        return (isAvailable);
    }
    //---------------------------------------------------------------------------------
    // unsubscribe
    //---------------------------------------------------------------------------------
    @Override
    public void unsubscribe()
    {
        try {
            mLock.lock();

            if (mPubSubManager != null) {
                try {
                    // A failure while clearing is tracked but does not prevent the story DB from
                    // being closed below.
                    super.clear();
                } catch (Exception e) {
                    CoreApplication.trackException(e);
                }
            }

            if (mPubSubStoryDB != null) {
                mPubSubStoryDB.closeDB();
                // Nulling the reference makes getPubSubStoryDB open a new connection on next use.
                mPubSubStoryDB = null;
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            mLock.unlock();
        }
    }
    //---------------------------------------------------------------------------------
    // getPubSubStoryDB
    //---------------------------------------------------------------------------------
    public PubSubStoryDB getPubSubStoryDB()
    {
        // Lazy creation runs without the lock, so the DB opens on first access whichever method
        // asks first.
        if (mPubSubStoryDB == null) {
            mPubSubStoryDB = new PubSubStoryDB(mStoryNodeName);
        }

        return (mPubSubStoryDB);
    }
    //---------------------------------------------------------------------------------
    // pubsubUpdateStory
    //---------------------------------------------------------------------------------
    public void pubsubUpdateStory(PubSubStoryDB.StoryData storyData)
    {
        if (mPubSubStoryActivity != null) {
            // Only the open story screen is refreshed, keyed by the stored item's time.
            mPubSubStoryActivity.updateUIData(storyData.mTime);
        }
    }
    //---------------------------------------------------------------------------------
    // addEntryToChatStore
    //---------------------------------------------------------------------------------
    public void addEntryToChatStore(String message, long timeInMillis, byte messageStatus, String messageLanguage)
    {
        try {
            mLock.lock();

            // Map the story post status to the chat message status
            byte newMessageStatus = JeeOPlusMessageStore.IS_UNKNOWN;
            // Story statuses are mapped one to one for not-sent and delivered; anything else stays
            // unknown, e.g. a story stored by handleStoryMessage with IS_UNKNOWN keeps IS_UNKNOWN.
            if (messageStatus == PubSubStoryDB.IS_NOTSENT)
                newMessageStatus = JeeOPlusMessageStore.IS_NOTSENT;
            else if (messageStatus == PubSubStoryDB.IS_DELIVERED)
                newMessageStatus = JeeOPlusMessageStore.IS_DELIVERED;

            // The same millisecond value serves as the chat message key and its date.
            Date messageDate = new Date(timeInMillis);
            JeeOPlusMessageStore.ChatMessageData chatMessageData =
                    JeeOPlusMessageStore.getInstance().getChatMessageInstance(
                    timeInMillis, true, message, messageDate, newMessageStatus, null);

            // Get the DisplayName for current Story
            PubSubStoryDB.PubSubStoryMetadata metadata = getPubSubStoryDB().getMetadata();

            // The entry is stored under the node name with the story's display name from its
            // metadata.
            JeeOPlusChatListStore.getInstance().storeChatInfo(mStoryNodeName, metadata.mDisplayName,
                    chatMessageData, message, true, messageLanguage);

            // get chat information
            JeeOPlusChatListStore.ChatInfo chatInfo = JeeOPlusChatListStore.getInstance().getChatInfo(mStoryNodeName);
            if (chatInfo != null) {
                // Update unread count
                chatInfo.mCountUnreadMessages = getPubSubStoryDB().getUnreadMessagesCount();
                JeeOPlusChatListStore.getInstance().resetUnreadChatInfoMessagesInDB(chatInfo.mUserName);
            }

            // The fragment refresh is skipped for unknown status; handleStoryMessage refreshes the
            // fragment itself after calling this method.
            if ((newMessageStatus != JeeOPlusMessageStore.IS_UNKNOWN) && (mChatFragment != null))
                mChatFragment.pubsubUpdateStory(super.getNodeName());

        } finally {
            // There is no catch here, so exceptions reach the caller; handleStoryMessage catches
            // and tracks them.
            mLock.unlock();
        }
    }
    //---------------------------------------------------------------------------------
    // handleStoryMessage
    //---------------------------------------------------------------------------------
    private void handleStoryMessage(byte[] data)
    {
        try {
            // Messages are dropped until current user data is initialized.
            if (CurrentUserData.getInstance().isInitialized() == true) {

                JeeOPlusStory.HeadlineData headlineData = JeeOPlusStory.HeadlineData.parseFrom(data);

                String regionCodeStr = CurrentUserData.getInstance().getUserData().getFormData(
                        UserDataForm.eElementType.REGION).mValue;
                // A non-numeric region throws here. The catch below then drops the message and
                // tracks the exception.
                int regionCode = Integer.parseInt(regionCodeStr);

                // Rules: region All always passes, India passes only for region code 91, USA
                // passes for any code but 91, and any other region value passes. Example: a USA
                // story with user region 91 is dropped.
                boolean isToBeProcessed = true; // Do we process this story message or not?
                if (headlineData.getRegion() != JeeOPlusStory.HeadlineData.Region.All_VALUE) {
                    if (headlineData.getRegion() == JeeOPlusStory.HeadlineData.Region.India_VALUE) {
                        if (regionCode != 91)
                            isToBeProcessed = false;
                    } else if (headlineData.getRegion() == JeeOPlusStory.HeadlineData.Region.USA_VALUE) {
                        if (regionCode == 91)
                            isToBeProcessed = false;
                    }
                }
                if (isToBeProcessed != true)
                    return;

                if (mIsTestingPullRequired == true) {
                    // Looks up the registered instance for this node, which is this object when it
                    // was created through get.
                    PubSubStoryDB dbConn = PubSubStory.get(mStoryNodeName).getPubSubStoryDB();

                    // Assumes a pull is needed, then clears that when the item predates the last
                    // delete time or its time is already stored; for example, a newest item
                    // already in the DB means no pull.
                    mIsPullRequired = true;
                    if (dbConn.isBeforeLastDeleteTime(headlineData.getTime()) == true) {
                        mIsPullRequired = false;
                        return;
                    }

                    if (dbConn.isDataPresent(headlineData.getTime()) == true)
                        mIsPullRequired = false;
                } else {
                    // Storage and the chat entry use the local receive time, not the headline's
                    // own time.
                    long timeInMillis = Calendar.getInstance().getTime().getTime();
                    PubSubStoryDB.StoryData storyData = getPubSubStoryDB().storeData(
                            false, headlineData, timeInMillis, null, false,
                            PubSubStoryDB.IS_UNKNOWN);

                    // When storeData returns null, no chat entry, refresh or notification follows.
                    if (storyData != null) {

                        String message = PubSubStoryHelper.getMessageInfo(headlineData);
                        if (message != null)
                            addEntryToChatStore(message, timeInMillis, storyData.mMessageStatus,
                                    PubSubStoryHelper.getMessageInfoLanguage(headlineData));

                        if (mChatFragment != null) {
                            mChatFragment.pubsubUpdateStory(super.getNodeName());
                        }

                        // Update screen
                        if (mPubSubStoryActivity != null)
                            mPubSubStoryActivity.pubsubUpdateStory(storyData);

                        // Send notification intent for story message
                        if (mIsNotificationRequired == true) {
                            // Cleared at once so later messages in the same pull do not notify
                            // again.
                            mIsNotificationRequired = false;

                            boolean isAppInForeground = NotificationHelper.isAppForeground();
                            boolean isScreenOn = JeeOPlusHelper.isScreenOn();
                            boolean isMessageFromOpenedPubSubStory = false;
                            // Checks whether the open story screen shows this same node.
                            if ((mPubSubStoryActivity != null) && (mPubSubStoryActivity.getNodeName().equals(mStoryNodeName))) {
                                isMessageFromOpenedPubSubStory = true;
                            }

                            if (isMessageFromOpenedPubSubStory == true) {
                                // For the open story, feedback plays only when the app is
                                // foreground with the screen off, or the screen is paused, and the
                                // node is not in the mute list.
                                if ((((isAppInForeground == true) && (isScreenOn == false)) ||
                                     ((mPubSubStoryActivity != null) && (mPubSubStoryActivity.isPaused() == true))) &&
                                    (JeeOPlusHelper.isInMuteUserList(mStoryNodeName) == false))
                                    NotificationHelper.playNotificationFeedback(true, true);
                            } else {
                                if (message != null) {
                                    // Long text is cut to the maximum notification length before a
                                    // notification is sent for a story that is not open.
                                    if (message.length() > JeeOPlusConstants.MAX_NOTIFICATION_TEXT_LENGTH)
                                        message = message.substring(0, JeeOPlusConstants.MAX_NOTIFICATION_TEXT_LENGTH);
                                    NotificationHelper.sendStoryNotification(mStoryNodeName, message, timeInMillis);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Parse, region and storage errors are tracked and the message is dropped.
            CoreApplication.trackException(e);
        }
    }
    //---------------------------------------------------------------------------------
}
//-------------------------------------------------------------------------------------
