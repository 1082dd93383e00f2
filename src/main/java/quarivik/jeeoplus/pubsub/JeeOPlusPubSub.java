package quarivik.jeeoplus.pubsub;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusCrypto;

import org.jivesoftware.smackx.pubsub.AccessModel;
import org.jivesoftware.smackx.pubsub.ConfigureForm;
import org.jivesoftware.smackx.pubsub.FormType;
import org.jivesoftware.smackx.pubsub.ItemDeleteEvent;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.ItemReply;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.NodeType;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.PublishModel;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.jivesoftware.smackx.pubsub.Subscription;
import org.jivesoftware.smackx.pubsub.listener.ItemDeleteListener;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Basic functionalities for using pubsub. Can be used for publishing and
 * subscribing. 
 * Implements:
 * - Node creation, deletion and usage: the class ensures that only one node is 
 *   used at any point of time.
 * - Initial obtaining of node items, mechanism for initial data processing. 
 * - Adding and removing of listeners, single entry point for all notifications
 *   on newly added or updated items, mechanism for processing the data.
 * Usage:
 * - Derive from this class and implement the abstract handlers.
 */
public abstract class JeeOPlusPubSub implements ItemEventListener<PayloadItem>, ItemDeleteListener
{
    //constants to identify published nodes
    public static final String NAMESPACE_PUBSUB_WELCOME = "quarivik:jeeoplus:pubsub:welcome";
    public static final String NAMESPACE_PUBSUB_HEADLINESTATE = "quarivik:jeeoplus:pubsub:headlinestate";
    public static final String NAMESPACE_PUBSUB_CURRENTSTATE = "quarivik:jeeoplus:pubsub:currentstate";
    public static final String NAMESPACE_PUBSUB_ACTIONSTATE = "quarivik:jeeoplus:pubsub:actionstate";
    public static final String NAMESPACE_PUBSUB_STORYSTATE = "quarivik:jeeoplus:pubsub:storystate";
    public static final String NAMESPACE_PUBSUB_STORYLINESTATE = "quarivik:jeeoplus:pubsub:storylinestate";
    
    public static final String WELCOME_ID = "welcome";
    public static final String HEADLINESTATE_ID = "headlinestate";
    public static final String CURRENTSTATE_ID = "currentstate";
    public static final String ACTIONSTATE_ID = "actionstate";
    public static final String STORYSTATE_ID = "storystate";
    public static final String STORYLINESTATE_ID = "storylinestate";
    
    //default access model
    public static final AccessModel DEFAULT_ACCESS_MODEL = AccessModel.open;
    
    //express sharing modes. The mode is used by the user settings
    public static final byte SHARINGMODE_NONE = 0;
    public static final byte SHARINGMODE_PUBLISHER = 1;
    public static final byte SHARINGMODE_SUBSCRIBER = 2;
    protected byte mSharingMode = SHARINGMODE_NONE;
    
    protected String mNodeName;
    protected LeafNode mNode;
    protected String mUserName;
    protected String mSubscriptionId;
    protected PubSubManager mPubSubManager;
    
    //this lock is to make sure that only one thread processes published items at a time. 
    private ReentrantLock mLock = new ReentrantLock(true);
    
    /**
     * Welcome and headline handlers receive the Base64-decoded element text; the current-state and
     * UI-state handlers receive the text decrypted by JeeOPlusCrypto.
     */
    protected abstract void handleWelcomeMessage(final byte[] data);
    protected abstract void handleHeadlineMessage(final byte[] data);
    protected abstract void handleCurrentState(final byte[] data);
    protected abstract void handleUIState(final byte[] data);
    /**
     * Called on its own thread when the node is purged.
     */
    protected abstract void handleSharingModeChanges();
    
    //Controlling of the pubsub service
    //=================================
    /**
     * Creates the pubsub manager for the current connection.
     */
    protected void initPubSubManager()
    {
        // reset() clears this manager, so this must run again after deleteNode, unsubscribe or
        // clear before any other server call.
        mPubSubManager = new PubSubManager(JeeOPlusConnection.getInstance().getConnection());
    }
    
    /**
     * Checks if there is a node with that name on the server.
     * 
     * @param nodeName
     * @return true if the node could not be found or the server could not be asked
     */
    public boolean isNodeNotAvailable(final String nodeName)
    {
        boolean isNodeNotAvailable = true;
        try
        {
            // Any exception, including a null manager after reset(), leaves the result true, so
            // "not available" also covers "could not ask".
            isNodeNotAvailable = (mPubSubManager.getNode(nodeName) != null) ? false: true;
        }
        catch (Exception e)
        {
            //node is not available or no connection to the node
        }
        return isNodeNotAvailable;
    }
    
    /**
     * @return node name or null in case no node is created or restored yet
     */
    public String getNodeName()
    {
        return mNodeName;
    }
    
    /**
     * Restores pubsub usage with the given node. Checks on the server if the node exists.
     * If the node is not available, then false is returned. If there is a connection problem
     * to the server then false is returned too.
     * @param nodeName
     * @return true if the node could be obtained
     */
    public boolean restoreNode(String nodeName)
    {
        // On failure mNode and mNodeName keep their previous values.
        boolean success = true;
        
        try
        {
            //create node instance. If the node does not exist, then exception is thrown
            mNode = (LeafNode) mPubSubManager.getNode(nodeName);
            mNodeName = nodeName;
        }
        catch (Exception e)
        {
            //node is not available or the server does not respond
            success = false;
        }
        return success;
    }
    
    /**
     * Creates a node with the given node name on the server. If the node with this name 
     * already exists, then it is deleted and newly created.
     * 
     * On failure false is returned.
     * 
     * @param nodeName
     * @return
     */
    public boolean createNode(final String nodeName)
    {
        return createNode(nodeName, DEFAULT_ACCESS_MODEL);
    }
    
    /**
     * Creates a node with the given node name and the given access model
     * on the server. If the node with this name already exists, then it
     * is deleted and newly created.
     * 
     * On failure false is returned.
     * 
     * @param nodeName
     * @param accessModel
     * @return
     */
    public boolean createNode(final String nodeName, final AccessModel accessModel)
    {
        boolean success = true;
        
        // Deleting first drops every stored item and subscription of an existing node with this
        // name.
        try 
        {
            //if node exists, delete it
            if(!isNodeNotAvailable(nodeName))
                mPubSubManager.deleteNode(nodeName);
            
            //create new node
            mNodeName = nodeName;
            // mNodeName is set before creation, so it already holds nodeName if createNode throws.
            mNode = (LeafNode) mPubSubManager.createNode(mNodeName, getDefaultConfigForm(accessModel));
            
            // The same key is set to an empty string in deleteNode.
            JeeOPlusApplication.trackData(JeeOPlusConstants.PUBLISHER_NODE, mNodeName);
        } 
        catch (Exception e)
        {
            //could not create the node -> don't try to publish later on
            success = false;
        }
        return success;
    }
    
    /**
     * Deletes the current node on the server.
     * 
     * The delete is executed with best effort. The local node data is cleaned up
     * in any case.
     */
    public void deleteNode()
    {
        try 
        {
            JeeOPlusApplication.trackData(JeeOPlusConstants.PUBLISHER_NODE, "");
            // Items are removed before the node itself. A null mNode throws here and skips both
            // server calls, but reset() still runs.
            mNode.deleteAllItems();
            mPubSubManager.deleteNode(mNodeName);
        } 
        catch (Exception e)
        {
            //node does not exist or the server does not respond
            //nevertheless clean up data
        }
        
        this.reset();
    }
    
    /**
     * Subscribes to the node and adds that class as item listener. Subscription 
     * removes all old subscriptions of the given user and subscribes the user again.
     * Node is preseved between subscription and unsubscription. Only one node at
     * a time in allowed.
     * 
     * If there is a problem with the connection, then returns false.
     * 
     * @param nodeName the node to subscribe
     * @param userName the user name that needs to be added as subscriber
     * @return
     */
    public boolean subscribe(final String nodeName, final String userName)
    {
        try
        {
            mNodeName = nodeName;
            mUserName = userName;
            mNode = (LeafNode) mPubSubManager.getNode(mNodeName);
        
            //remove possible old subscriptions
            try
            {
                //try to remove old subscription from the same subscriber
                final List<Subscription> subscriptions = mNode.getSubscriptions();
                // Each subscription listed on the node is cancelled for userName by its id before
                // a new one is requested.
                for(Subscription subscription : subscriptions)
                    mNode.unsubscribe(userName, subscription.getId());
            }
            catch(Exception e)
            {
                //no subscription is available anymore
                //try to clean up the subscriptions just in case
                final PubSubManager manager = mPubSubManager;
                final LeafNode node = mNode;
                this.unsubscribe();
                mPubSubManager = manager;
                mNode = node;
                mNodeName = nodeName;
                mUserName = userName;
            }
            
            final Subscription subscription = mNode.subscribe(mUserName);
            // Pending or unconfigured states return false without registering listeners.
            if(subscription.getState() == Subscription.State.subscribed)
            {
                // Stored so unsubscribe() can cancel exactly this subscription.
                mSubscriptionId = subscription.getId();
                mNode.addItemEventListener(this);
                mNode.addItemDeleteListener(this);
                JeeOPlusApplication.trackData(JeeOPlusConstants.SUBSCRIBER_NODE, mNodeName);
                return true;
            }
            return false;
        }
        catch(Exception e)
        {
            return false;
        }
    }
    
    /**
     * Unsubscribes from the node. Removes that class as item listener. 
     */
    public void unsubscribe()
    {
        // Listeners go first so this object stops receiving events even if the server call fails;
        // failures are ignored and reset() always runs.
        try
        {
            //disconnect all listeners
            mNode.removeItemEventListener(this);
            mNode.removeItemDeleteListener(this);
            //try to unsubscribe the user
            mNode.unsubscribe(mUserName, mSubscriptionId);
        }
        catch(Exception e)
        {
            //no subscription is available anymore
        }
        this.reset();
    }
    
    /**
     * Removes those listeners without trying to unsubscribe from the node.
     */
    public void clear()
    {
        // Same listener removal and reset() as unsubscribe(), but the server subscription is left
        // in place.
        try
        {
            //disconnect all listeners
            mNode.removeItemEventListener(this);
            mNode.removeItemDeleteListener(this);
        }
        catch (Exception e)
        {
            //no subscription is available anymore
        }
        this.reset();
    }
    
    //Publish messages
    //================
    /**
     * Publishes a data item on the current node. The data 
     * is published with best effort. If there is a problem with the connection,
     * then false is returned.
     * 
     * @param itemId
     * @param namespace
     * @param elementName
     * @param data
     */
    public boolean publish(final String itemId, final String namespace, final String elementName, final String data)
    {
        try
        {
            // data is inserted unescaped, so it must be text without markup characters, such as
            // Base64 text. Returns false when mNode is null.
            final PayloadItem payloadItem = createPayloadItem(itemId, namespace, elementName, data);
            mNode.publish(payloadItem);
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }
    
    /**
     * Retrieves all items at once for the given subscription and
     * processes all items.
     * 
     * On failure false is returned.
     */
    public boolean processNodeItems(String subscriptionId)
    {
        try
        {
            // Items come in the server's order; handleItems then groups them by id.
            final List<PayloadItem> itemList = mNode.getItems(subscriptionId);
            
            //process the items
            handleItems(itemList);
            
            return true;
        }
        //node does not exist or server does not respond
        catch (Exception e) 
        {
            return false;
        }
    }
    
    /**
     * Retrieves last n items at once for the current node and
     * processes all items in reversed order.
     * 
     * On failure false is returned.
     */
    public boolean processNodeItemsReverse(final int numberOfItems)
    {
        try
        {
            // Example: if the server returns [A, B, C], they are handled as C, B, A. Within each
            // id group of handleItems this decides which item is handled first.
            final List<PayloadItem> items = mNode.getItems(numberOfItems);
            final ArrayList<PayloadItem> itemList = new ArrayList<PayloadItem>(items.size());
            
            //revers the retrieved items
            for(int i=items.size()-1; i >= 0; i--)
                itemList.add(items.get(i));
            
            //process the items
            handleItems(itemList);
            
            return true;
        }
        //node does not exist or server does not respond
        catch(Exception e)
        {
            return false;
        }
    }
    
    /**
     * Resets pubsub sharing mode to SHARINGMODE_NONE.
     */
    public void resetSharingMode()
    {
        mSharingMode = SHARINGMODE_NONE;
    }
    
    /**
     * Sets pubsub sharing mode to SHARINGMODE_PUBLISHER.
     */
    public void setPublisherMode()
    {
        mSharingMode = SHARINGMODE_PUBLISHER;
    }
    
    /**
     * Sets pubsub sharing mode to SHARINGMODE_SUBSCRIBER.
     */
    public void setSubscriberMode()
    {
        mSharingMode = SHARINGMODE_SUBSCRIBER;
    }
    
    public byte getSharingMode()
    {
        return mSharingMode;
    }
    
    public boolean isNotInSharingMode()
    {
        return mSharingMode == SHARINGMODE_NONE;
    }
    
    public boolean isInSubscriberMode()
    {
        return mSharingMode == SHARINGMODE_SUBSCRIBER;
    }
    
    public boolean isInPublisherMode()
    {
        return mSharingMode == SHARINGMODE_PUBLISHER;
    }
    
    public static boolean isPublisherMode(byte sharingMode)
    {
        return sharingMode == SHARINGMODE_PUBLISHER;
    }
    
    public static boolean isSubscriberMode(byte sharingMode)
    {
        return sharingMode == SHARINGMODE_SUBSCRIBER;
    }
    
    //interface implements
    //===============================================
    //Node listener
    @Override
    public void handlePublishedItems(final ItemPublishEvent<PayloadItem> items)
    {
        // A new thread per event keeps the listener callback from blocking on XML parsing and
        // handler work.
        final Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    //make sure that only one thread is processing xml items at a time
                    mLock.lock();
                    
                    handleItems(items.getItems());
                }
                finally
                {
                    mLock.unlock();
                }
            }
        };
        thread.start();
    }
    
    //Node listener
    @Override
    public void handleDeletedItems(ItemDeleteEvent items)
    {
    }
    
    //Node listener
    @Override
    public void handlePurge()
    {
        //started in a separate thread just in case
        final Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                handleSharingModeChanges();
            }
        };
        thread.start();
    }
    
    /**
     * Processes all items in order of interest (welcome message should be processed first, 
     * current state processing follows the headline state processing)
     * 
     * @param itemList
     */
    protected void handleItems(List<PayloadItem> itemList)
    {
        //process welcome message from publisher if available
        for(final PayloadItem item: itemList)
        {
            // Each pass scans the whole list. The welcome, headline, story and story line passes
            // handle every match in list order, while the current and action state passes stop at
            // the first match. An item with a null id or a non-simple payload throws out of this
            // method.
            if(item.getId().equals(JeeOPlusPubSub.WELCOME_ID))
            {
                final SimplePayload payload = (SimplePayload) item.getPayload();
                //process welcome message
                handleSimplePayload(payload);
            }
        }
        
        //process headline if available
        for(final PayloadItem item: itemList)
        {
            // Prefix match, so any id that begins with "headlinestate" is included.
            if(item.getId().startsWith(JeeOPlusPubSub.HEADLINESTATE_ID))
            {
                final SimplePayload payload = (SimplePayload) item.getPayload();
                //process headline
                handleSimplePayload(payload);
            }
        }
        
        //get current state if available
        for(final PayloadItem item: itemList)
        {
            if(item.getId().equals(JeeOPlusPubSub.CURRENTSTATE_ID))
            {
                final SimplePayload payload = (SimplePayload) item.getPayload();
                //process current state message
                handleSimplePayload(payload);
                break;
            }
        }
        
        //get UI state if available
        for(final PayloadItem item: itemList)
        {
            if(item.getId().equals(JeeOPlusPubSub.ACTIONSTATE_ID))
            {
                final SimplePayload payload = (SimplePayload) item.getPayload();
                //process UI state message
                handleSimplePayload(payload);
                break;
            }
        }
        
        //get the story state if available
        for(final PayloadItem item: itemList)
        {
            // "storylinestate" does not start with "storystate", so this pass and the next never
            // overlap.
            if(item.getId().startsWith(JeeOPlusPubSub.STORYSTATE_ID))
            {
                final SimplePayload payload = (SimplePayload) item.getPayload();
                //process story state
                handleSimplePayload(payload);
            }
        }
        
        //get the story line state if available
        for(final PayloadItem item: itemList)
        {
            if(item.getId().startsWith(JeeOPlusPubSub.STORYLINESTATE_ID))
            {
                final SimplePayload payload = (SimplePayload) item.getPayload();
                //process story line state
                handleSimplePayload(payload);
            }
        }
    }
    
    /**
     * Sends all data to processing of welcome, headline, current state or UI state
     * 
     * @param payload the data to be processed
     */
    protected void handleSimplePayload(final SimplePayload payload)
    {
        try
        {   //init xml parser
            // A new namespace-aware parser is built per payload. Any parse, decode or decrypt
            // error is swallowed and the handler is simply not called.
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            final XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(payload.toXML()));
            
            //run through xml nodes 
            boolean done = false;
            String currentNode = "";
            while(!done)
            {
                switch(xpp.next())
                {
                    //remember current node name (check only start tags)
                    case XmlPullParser.START_TAG:
                        // Tracks the innermost open element, so for "<entry><currentstate>…" the
                        // text is matched against "currentstate".
                        currentNode = xpp.getName();
                        continue;
                    //stop reading the data as soon as current node name equals with the end tag
                    case XmlPullParser.END_TAG:
                        // An element closing right after it opened, e.g. "<currentstate/>", ends
                        // parsing without calling a handler.
                        if(xpp.getName().equals(currentNode))
                            done = true;
                        continue;
                    //get text; processing stops at the first text found
                    case XmlPullParser.TEXT:
                        // Only the first TEXT event is used; text under an element that matches
                        // none of the branches below is dropped and still ends parsing.
                        final String nodeText = xpp.getText();
                        //get welcome message details
                        if(currentNode.equals(JeeOPlusPubSub.WELCOME_ID))
                        {
                            handleWelcomeMessage(CoreHelper.fromBase64String(nodeText, false));
                        }
                        //get headline message details
                        else if(currentNode.startsWith(JeeOPlusPubSub.HEADLINESTATE_ID))
                        {
                            handleHeadlineMessage(CoreHelper.fromBase64String(nodeText, false));
                        }
                        //get current state and return data
                        else if(currentNode.equals(JeeOPlusPubSub.CURRENTSTATE_ID))
                        {
                            final byte[] input = JeeOPlusCrypto.getInstance().decryptAsBytes(nodeText);
                            handleCurrentState(input);
                        }
                        //get UI state and return data
                        else if(currentNode.equals(JeeOPlusPubSub.ACTIONSTATE_ID))
                        {
                            final byte[] input = JeeOPlusCrypto.getInstance().decryptAsBytes(nodeText);
                            handleUIState(input);
                        }
                        done = true;
                        continue;
                    case XmlPullParser.END_DOCUMENT:
                        done = true;
                        continue;
                }
            }
        }
        catch(Exception e)
        {
            //one of the nodes does not exist yet or content is not what was expected
        }
    }

    /**
     * Creates an "entry" item from the given data.
     * 
     * @param itemId
     * @param namespace
     * @param elementName
     * @param data
     * 
     * @return The "entry" item for publishing.
     */
    private PayloadItem createPayloadItem(String itemId, String namespace, String elementName, String data)
    {
        // Example: elementName "currentstate" with data "abc" gives
        // "<currentstate>abc</currentstate>", wrapped as an "entry" payload in the given
        // namespace.
        final String payload = "<"+elementName+">"+data+"</"+elementName+">";
        final SimplePayload simplePayload = new SimplePayload("entry", namespace, payload);
        final PayloadItem payloadItem = new PayloadItem<>(itemId, simplePayload);
        return payloadItem;
    }
    
    /**
     * Creates a default form for the node configuration.
     * 
     * @param accessModel
     * @return
     */
    protected ConfigureForm getDefaultConfigForm(final AccessModel accessModel)
    {
        ConfigureForm form = new ConfigureForm(FormType.submit);
        form.setAccessModel(accessModel);
        form.setDeliverPayloads(true);
        form.setItemReply(ItemReply.publisher);
        // The server keeps at most two items on the node; older ones are dropped as new ones are
        // published.
        form.setMaxItems(2);
        // 50 * 1024 = 51200 bytes per payload.
        form.setMaxPayloadSize(50*1024);
        form.setNodeType(NodeType.leaf);
        form.setNotifyDelete(true);
        // Persistent items let a late subscriber read existing items via processNodeItems. With
        // presence-based delivery off, notifications are sent regardless of the subscriber's
        // presence.
        form.setPersistentItems(true);
        form.setPresenceBasedDelivery(false);
        // Only node publishers may publish items.
        form.setPublishModel(PublishModel.publishers);
        form.setSubscribe(true);
        return form;
    }
    
    private void reset()
    {
        // Clears node, user, subscription and manager state together; none of them survive
        // deleteNode, unsubscribe or clear.
        mUserName = null;
        mNode = null;
        mNodeName = null;
        mSubscriptionId = null;
        mPubSubManager = null;
    }
}
