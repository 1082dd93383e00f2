/*
 * Receives story line items from a publish-subscribe node, decrypts and parses each one, stores it
 * through PubSubStoryLineDB and hands the stored row to the attached PubSubStoryLineFragment,
 * raising a notification or feedback when asked to. A lazily built singleton owns the database and
 * the fragment reference, while per-node instances kept in a static map do the subscribing;
 * subscribe and handleStoryLineMessage reach the database and fragment through getInstance().
 * Items flow from handleItems to handleSimplePayload to handleStoryLineMessage. subscribe and
 * handleStoryLineMessage share three flags that decide whether a full pull runs and whether it may
 * notify, and mLock serialises subscribe, unsubscribe and payload handling on each instance.
 */
package quarivik.jeeoplus.pubsubstoryline;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.utils.JeeOPlusCrypto;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.notifications.NotificationHelper;
import quarivik.jeeoplus.pubsub.JeeOPlusPubSub;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smackx.pubsub.AccessModel;
import org.jivesoftware.smackx.pubsub.ConfigureForm;
import org.jivesoftware.smackx.pubsub.FormType;
import org.jivesoftware.smackx.pubsub.ItemReply;
import org.jivesoftware.smackx.pubsub.NodeType;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PublishModel;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PubSubStoryLine extends JeeOPlusPubSub {

    /**
     * Built by getInstance(); the only instance that is ever given a database, and cleared by
     * reset().
     */
    private static PubSubStoryLine ourInstance;
    /**
     * Per-node instances keyed by node name; filled by get(), entries dropped by remove() and
     * unsubscribe(); reset() leaves it untouched.
     */
    private static HashMap<String, PubSubStoryLine> mStoryLineList = new HashMap<>();
    /**
     * Read only through the singleton; null while no fragment is attached, and every use checks
     * for that.
     */
    private PubSubStoryLineFragment mParent;
    /**
     * Reentrant, so handleSimplePayload can take it again on a thread that already holds it inside
     * subscribe.
     */
    private ReentrantLock mLock = new ReentrantLock();
    private PubSubStoryLineDB mPubSubStoryLineDB;
    /**
     * Set by subscribe, or by handleStoryLineMessage in test mode; when true, subscribe pulls the
     * default item count.
     */
    private boolean mIsPullRequired;
    /**
     * Lets the next stored row raise one notification; cleared by the first row that reaches the
     * notification step.
     */
    private boolean mIsNotificationRequired;
    /**
     * True only around subscribe's one-item fetch, switching handleStoryLineMessage from storing
     * rows to deciding mIsPullRequired.
     */
    private boolean mIsTestingPullRequired;

    public static final String NODE_NAME_PREFIX = "storyline_";

    /**
     * The pubsub manager is not started here; subscribe starts it lazily and restores this node.
     */
    public PubSubStoryLine(String nodeName) {
        super();
        mNodeName = nodeName;
    }

    /**
     * getInstance passes true, so the singleton's manager is started at once.
     */
    public PubSubStoryLine(boolean isInitManager) {
        super();
        if (isInitManager) {
            super.initPubSubManager();
        }
    }

    /**
     * After reset(), the next call builds both a new singleton and a new database.
     */
    public static PubSubStoryLine getInstance() {
        if (ourInstance == null) {
            ourInstance = new PubSubStoryLine(true);
            ourInstance.mPubSubStoryLineDB = new PubSubStoryLineDB();
        }
        return ourInstance;
    }

    /**
     * Checks for the singleton without creating one and its database, as getInstance would.
     */
    public static boolean hasInstance() {
        return (ourInstance != null);
    }

    /**
     * The database is closed and dropped before the singleton; per-node instances in the map are
     * not touched.
     */
    public static void reset() {
        if (ourInstance != null && ourInstance.mPubSubStoryLineDB != null) {
            ourInstance.mPubSubStoryLineDB.closeDB();
            ourInstance.mPubSubStoryLineDB = null;
        }
        ourInstance = null;
    }

    public static HashMap<String, PubSubStoryLine> getStoryLineList() {
        return mStoryLineList;
    }

    public static boolean containsNode(String node) {
        return mStoryLineList.containsKey(node);
    }

    /**
     * Returns the registered instance or creates and registers one, so repeated calls with one
     * node name give the same object until it is removed.
     */
    public static PubSubStoryLine get(String node) {
        PubSubStoryLine pubSubStory = mStoryLineList.get(node);
        if (pubSubStory == null) {
            pubSubStory = new PubSubStoryLine(node);
            mStoryLineList.put(node, pubSubStory);
        }
        return pubSubStory;
    }

    public static void remove(String node) {
        mStoryLineList.remove(node);
    }

    public PubSubStoryLineDB getPubSubStoryLineDB() {
        return mPubSubStoryLineDB;
    }

    @Override
    protected void handleSharingModeChanges() {
    }

    @Override
    protected void handleWelcomeMessage(byte[] data) {
    }

    @Override
    protected void handleHeadlineMessage(byte[] data) {
    }

    @Override
    protected void handleCurrentState(byte[] data) {
    }

    @Override
    protected void handleUIState(byte[] data) {
    }

    /**
     * Pull-parses the payload XML, remembering the latest start tag. The first text event ends the
     * loop: if that tag's name starts with STORYLINESTATE_ID the text is decrypted and handled,
     * otherwise it is dropped. A matching end tag or the end of the document also stops it. For
     * example, <X>abc</X> where X starts with the ID decrypts abc exactly once.
     */
    @Override
    protected void handleSimplePayload(SimplePayload sp) {
        try {
            // The lock is taken inside the try, so each exit path below must release it itself.
            mLock.lock();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(sp.toXML()));
            String startTag = "";
            boolean processing = false;
            while (!processing) {
                int eventType = xpp.next();
                if (eventType == XmlPullParser.START_TAG) {
                    startTag = xpp.getName();
                } else if (eventType == XmlPullParser.END_TAG) {
                    String endTag = xpp.getName();
                    if (endTag.equals(startTag)) {
                        processing = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // The element text is the encrypted story line message
                    String startText = xpp.getText();
                    if (startTag.startsWith(JeeOPlusPubSub.STORYLINESTATE_ID)) {
                        byte[] data = JeeOPlusCrypto.getInstance().decryptAsBytes(startText);
                        handleStoryLineMessage(data);
                    }
                    // Leaves after the first text node whether or not it was handled.
                    break;
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (Exception e) {
            // A parse or decrypt failure drops the payload quietly once the lock is released.
            mLock.unlock();
            return;
        } catch (Throwable ex) {
            // Errors that are not exceptions are rethrown after the lock is released.
            mLock.unlock();
            throw ex;
        }
        mLock.unlock();
    }

    @Override
    protected void handleItems(List<PayloadItem> items) {
        for (PayloadItem item : items) {
            // Only items whose id starts with STORYLINESTATE_ID are handled; the rest are skipped.
            if (item.getId().startsWith(JeeOPlusPubSub.STORYLINESTATE_ID)) {
                SimplePayload sp = (SimplePayload) item.getPayload();
                handleSimplePayload(sp);
            }
        }
    }

    /**
     * Leaf node that keeps items persistently, at most 5 of them, with payloads of up to 61440
     * bytes (60 KiB) delivered in notifications, publishing restricted to publishers, and delivery
     * not tied to subscriber presence.
     */
    @Override
    protected ConfigureForm getDefaultConfigForm(AccessModel accessModel) {
        ConfigureForm form = new ConfigureForm(FormType.submit);
        form.setAccessModel(accessModel);
        form.setDeliverPayloads(true);
        form.setItemReply(ItemReply.publisher);
        form.setMaxItems(5);
        form.setMaxPayloadSize(61440);
        form.setNodeType(NodeType.leaf);
        form.setNotifyDelete(true);
        form.setPersistentItems(true);
        form.setPresenceBasedDelivery(false);
        form.setPublishModel(PublishModel.publishers);
        form.setSubscribe(true);
        return form;
    }

    public void setStoryLineParent(PubSubStoryLineFragment parent) {
        mParent = parent;
    }

    /**
     * With a positive lastDeleteTime, a pull is needed when the database has no data for that
     * time; otherwise a one-item fetch in test mode lets handleStoryLineMessage decide. A needed
     * pull fetches PUBSUB_DEFAULT_PULL_COUNT items and may notify only when this is not the first
     * login. Returns true whenever it returns normally.
     */
    public boolean subscribe(long lastDeleteTime, boolean isFirstLogin) {
        try {
            mLock.lock();
            // Per-node instances start without a manager, so the first subscribe creates it and
            // restores the node.
            if (mPubSubManager == null) {
                super.initPubSubManager();
                super.restoreNode(mNodeName);
            }
            if (lastDeleteTime > 0) {
                mIsPullRequired = !PubSubStoryLine.getInstance().getPubSubStoryLineDB().isDataPresent(lastDeleteTime);
            } else {
                // Fetch the latest item only to decide whether a full pull is needed
                mIsTestingPullRequired = true;
                processNodeItemsReverse(1);
                mIsTestingPullRequired = false;
            }
            if (mIsPullRequired) {
                // Cleared before pulling, so the next subscribe starts without a leftover
                // decision.
                mIsPullRequired = false;
                mIsNotificationRequired = !isFirstLogin;
                processNodeItemsReverse(JeeOPlusConstants.PUBSUB_DEFAULT_PULL_COUNT);
            }
            return true;
        } finally {
            // Cleared again here so an exception during the test fetch cannot leave later messages
            // in test mode.
            mIsTestingPullRequired = false;
            mLock.unlock();
        }
    }

    @Override
    public void unsubscribe() {
        try {
            mLock.lock();
            if (mPubSubManager != null) {
                super.clear();
            }
            mStoryLineList.remove(mNodeName);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Uses this instance's database, which only the singleton has, so on a per-node instance it
     * does nothing. id is parsed as the story line time; a non-numeric id throws
     * NumberFormatException after the database update.
     */
    public void updateReadCounts(String userName, String id, String readTime) {
        if (getPubSubStoryLineDB() != null) {
            getPubSubStoryLineDB().updateReadCounts(userName, id, readTime);
            if (PubSubStoryLine.getInstance().mParent != null) {
                PubSubStoryLine.getInstance().mParent.updateUIData(Long.parseLong(id));
            }
        }
    }

    /**
     * Forwards to the singleton's fragment when one is attached.
     */
    public void updateUIData(long storyLineTime) {
        if (PubSubStoryLine.getInstance().mParent != null) {
            PubSubStoryLine.getInstance().mParent.updateUIData(storyLineTime);
        }
    }

    /**
     * Decodes one HeadlineData message and either decides the pull flag or stores and shows it;
     * every exception is swallowed.
     */
    private void handleStoryLineMessage(byte[] data) {
        try {
            // A missing database is reported and the message dropped.
            if (PubSubStoryLine.getInstance().getPubSubStoryLineDB() == null) {
                CoreApplication.trackException(new Exception("storylinedb object is null"));
                return;
            }
            JeeOPlusStoryLine.HeadlineData storyLineData = JeeOPlusStoryLine.HeadlineData.parseFrom(data);
            // Test mode stores nothing: a pull is needed only when the item's time is not before
            // the last delete and is not yet in the database.
            if (mIsTestingPullRequired) {
                mIsPullRequired = !PubSubStoryLine.getInstance().getPubSubStoryLineDB().isBeforeLastDeleteTime(storyLineData.getTime()) &&
                        !PubSubStoryLine.getInstance().getPubSubStoryLineDB().isDataPresent(storyLineData.getTime());
            } else {
                Calendar cal = Calendar.getInstance();
                Date date = cal.getTime();
                long currentTime = date.getTime();
                // Only a non-null row goes on to the fragment and to notifications.
                PubSubStoryLineDB.StoryLineData storyLineDataRow = PubSubStoryLine.getInstance().getPubSubStoryLineDB().storeData(false, storyLineData, currentTime, null, false, PubSubStoryLineDB.IS_UNKNOWN);
                if (storyLineDataRow != null) {
                    if (PubSubStoryLine.getInstance().mParent != null) {
                        PubSubStoryLine.getInstance().mParent.updatePubSubStoryLine(storyLineDataRow);
                    }
                    if (mIsNotificationRequired) {
                        // Cleared at the first stored row, so one flag setting yields at most one
                        // notification or feedback, even when neither is shown.
                        mIsNotificationRequired = false;
                        boolean isAppForeground = NotificationHelper.isAppForeground();
                        boolean isScreenOn = JeeOPlusHelper.isScreenOn();
                        boolean isStoryLineTabVisible = false;
                        // Counts as visible only when the main screen exists, shows the story line
                        // tab and a fragment is attached.
                        if (MainScreenActivity.getInstance() != null && MainScreenActivity.getInstance().getCurrentTabPosition() == MainScreenActivity.TAB_STORYLINE && PubSubStoryLine.getInstance().mParent != null) {
                            isStoryLineTabVisible = true;
                        }
                        if (isStoryLineTabVisible) {
                            // On the visible tab only feedback is played, and only when the app is
                            // in front with the screen off or the main screen is paused, and the
                            // node is not muted.
                            if ((isAppForeground && !isScreenOn) || (PubSubStoryLine.getInstance().mParent != null && MainScreenActivity.getInstance().isPaused())) {
                                if (!JeeOPlusHelper.isInMuteUserList(PubSubStoryLineHelper.getStoryLineNodeName())) {
                                    NotificationHelper.playNotificationFeedback(true, true);
                                }
                            }
                        } else {
                            // Body falls back from the message text to the image label to the
                            // video label; with none of them, nothing is sent.
                            String body = null;
                            if (storyLineData.hasMessageText()) {
                                body = storyLineData.getMessageText();
                            }
                            if (body == null && storyLineData.hasImageUrl()) {
                                body = JeeOPlusApplication.getInstance().getString(R.string.storyline_image);
                            }
                            if (body == null && storyLineData.hasVideoUrl()) {
                                body = JeeOPlusApplication.getInstance().getString(R.string.storyline_video);
                            }
                            if (body != null) {
                                // Long bodies are cut to MAX_NOTIFICATION_TEXT_LENGTH characters;
                                // with a limit of 100, a 150-character text keeps its first 100.
                                if (body.length() > JeeOPlusConstants.MAX_NOTIFICATION_TEXT_LENGTH) {
                                    NotificationHelper.sendStoryLineNotification(storyLineDataRow.mUserName, body.substring(0, JeeOPlusConstants.MAX_NOTIFICATION_TEXT_LENGTH), date);
                                } else {
                                    NotificationHelper.sendStoryLineNotification(storyLineDataRow.mUserName, body, date);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }
}
