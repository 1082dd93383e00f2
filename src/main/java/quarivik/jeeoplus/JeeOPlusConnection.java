/*
 * Keeps one process-wide XMPP session for the app: a lazily created singleton owns the Smack
 * connection, its configuration, the packet and chat listeners, the file-transfer and ping
 * managers, and the joined group chats. Calls must follow an order: initialize builds the
 * connection and registers listeners and IQ parsers, setUserInfo supplies credentials, connect
 * picks a server host and opens the socket, and login authenticates. Most operations throw
 * NotInitializedException before initialize. Group chats live in a map keyed by room, mirrored
 * into preferences so loadAndRejoinGroups can rebuild them. reset tears everything down and drops
 * the instance, so the next getInstance starts from scratch.
 */
package quarivik.jeeoplus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.exception.AlreadyInitializedException;
import quarivik.jeeoplus.core.exception.NotInitializedException;
import quarivik.jeeoplus.iq.IQAppVersionProvider;
import quarivik.jeeoplus.iq.IQNotifyProfileUpdatedProvider;
import quarivik.jeeoplus.iq.IQPresenceRequestProvider;
import quarivik.jeeoplus.iq.IQRegisteredUserDataProvider;
import quarivik.jeeoplus.iq.IQRegisteredUserProvider;
import quarivik.jeeoplus.iq.IQRosterProvider;
import quarivik.jeeoplus.iq.IQUserDataProvider;
import quarivik.jeeoplus.listener.IQErrorListener;
import quarivik.jeeoplus.listener.IQResultListener;
import quarivik.jeeoplus.listener.JeeOPlusChatManagerListener;
import quarivik.jeeoplus.listener.JeeOPlusFileTransferListener;
import quarivik.jeeoplus.listener.JeeOPlusGroupInvitationListener;
import quarivik.jeeoplus.listener.JeeOPlusGroupSubjectUpdatedListener;
import quarivik.jeeoplus.listener.JeeOPlusMessageEventNotificationListener;
import quarivik.jeeoplus.listener.JeeOPlusMessageEventRequestListener;
import quarivik.jeeoplus.listener.JeeOPlusMessageListener;
import quarivik.jeeoplus.listener.JeeOPlusUserStatusListener;
import quarivik.jeeoplus.listener.PresencePacketListener;
import quarivik.jeeoplus.rewards.IQRewardsProvider;
import quarivik.jeeoplus.services.hotelbooking.iq.IQHotelCityListProvider;
import quarivik.jeeoplus.services.hotelbooking.iq.IQHotelDetailInfoProvider;
import quarivik.jeeoplus.services.hotelbooking.iq.IQHotelListProvider;
import quarivik.jeeoplus.services.hotelbooking.iq.IQHotelRoomDetailInfoProvider;
import quarivik.jeeoplus.services.hotelbooking.iq.IQHotelRoomListProvider;
import quarivik.jeeoplus.services.restaurant.iq.IQBestRatedListProvider;
import quarivik.jeeoplus.services.restaurant.iq.IQCategoryListProvider;
import quarivik.jeeoplus.services.restaurant.iq.IQCityListProvider;
import quarivik.jeeoplus.services.restaurant.iq.IQCollectionListProvider;
import quarivik.jeeoplus.services.restaurant.iq.IQCuisineListProvider;
import quarivik.jeeoplus.services.restaurant.iq.IQDailyMenuListProvider;
import quarivik.jeeoplus.services.restaurant.iq.IQEstablishmentListProvider;
import quarivik.jeeoplus.services.restaurant.iq.IQLocationListProvider;
import quarivik.jeeoplus.services.restaurant.iq.IQNearbyListProvider;
import quarivik.jeeoplus.services.restaurant.iq.IQPhotoListProvider;
import quarivik.jeeoplus.services.restaurant.iq.IQRestaurantInfoProvider;
import quarivik.jeeoplus.services.restaurant.iq.IQRestaurantListProvider;
import quarivik.jeeoplus.services.restaurant.iq.IQReviewListProvider;
import quarivik.jeeoplus.services.shopping.iq.IQShoppingDataProvider;
import quarivik.jeeoplus.services.taxi.dotcabs.IQDotCabsPackageInfoProvider;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.dns.HostAddress;
import org.jivesoftware.smackx.ChatStateManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * Singleton wrapper; the constructor is private, so instances come only from getInstance.
 */
public class JeeOPlusConnection {

    /**
     * Shared instance; null until the first getInstance and null again after reset.
     */
    private static JeeOPlusConnection ourInstance = null;
    /**
     * Set at the end of initialize and cleared by _reset; guards most public operations.
     */
    private boolean mIsInitialized;
    /**
     * Written only through setWasLoggedIn; disconnect and deleteAccount set it to false.
     */
    private boolean mWasLoggedIn;
    /**
     * Read by isServerConnected as its last condition, so a socket that is connected and
     * authenticated still counts as down until this flag is set true.
     */
    private boolean mIsLoginComplete;
    private XMPPConnection mConnection;
    private UserDataForm mRegistrationForm;
    private String mUser;
    private String mPassword;
    private String mResource;
    /**
     * Cached JIDs built lazily from mUser, mResource and the domain; setUserInfo sets both back to
     * null so they are rebuilt from the new credentials.
     */
    private String mFullJID;
    private String mBareJID;
    private PingManager mPingManager;
    private ChatStateManager mChatStateManager;
    private FileTransferManager mFileTransferManager;
    private PacketListener mGroupChatMessageListener;
    private IQErrorListener mIQErrorListener;
    private PresencePacketListener mPresencePacketListener;
    private IQResultListener mIQResultListener;
    private JeeOPlusMessageListener mJeeOPlusMessageListener;
    private JeeOPlusChatManagerListener mJeeOPlusChatManagerListener;
    private JeeOPlusNetworkManager mJeeOPlusNetworkManager;
    private JeeOPlusMessageEventManager mMessageEventManager;
    private JeeOPlusMessageEventNotificationListener mJeeOPlusMessageEventNotificationListener;
    private JeeOPlusMessageEventRequestListener mJeeOPlusMessageEventRequestListener;
    private JeeOPlusFileTransferListener mJeeOPlusFileTransferListener;
    private JeeOPlusConnectionConfiguration mConfiguration;
    private JeeOPlusGroupInvitationListener mJeeOPlusGroupInvitationListener;
    /**
     * Localized error text loaded in initialize and used as the exception message when connect
     * reaches no host.
     */
    private String mServiceUnavailableMsg;
    /**
     * Joined or restored group chats keyed by room JID; its key set is what gets persisted to
     * preferences.
     */
    private Map<String, MultiUserChat> mGroupChatList = new HashMap<String, MultiUserChat>();
    /**
     * Group IDs mapped to a reason string, kept only in memory and cleared by _reset.
     */
    private Map<String, String> mNewGroups = new HashMap<String, String>();

    private JeeOPlusConnection() {

    }

    /**
     * Lets callers check for a live instance without creating one, as getInstance would.
     */
    public static boolean isNull() {
        return ourInstance == null;
    }

    /**
     * Creates the instance on first use; the result is not initialized, so initialize must still
     * be called before connecting.
     */
    public static JeeOPlusConnection getInstance() {
        if (ourInstance == null) {
            ourInstance = new JeeOPlusConnection();
        }
        return ourInstance;
    }

    /**
     * Releases listeners, providers and the connection through _reset, then drops the instance, so
     * the next getInstance returns a fresh, uninitialized object.
     */
    public static void reset() {
        if (ourInstance != null) {
            ourInstance._reset();
        }
        ourInstance = null;
    }

    /**
     * Checks, if we are still connected with the server.
     *
     * @return True if the connection to the server is available. False otherwise.
     */
    public static boolean isServerConnected() {
        // Each link is null-checked first, so the method returns false rather than failing when
        // called before initialize or after reset; the three state checks after that must all
        // hold.
        return (ourInstance != null && ourInstance.mJeeOPlusNetworkManager != null && ourInstance.mConnection != null &&
                ourInstance.mJeeOPlusNetworkManager.isConnected() && ourInstance.mConnection.isAuthenticated() &&
                ourInstance.isLoginComplete());
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Builds the connection and wires every listener once; a second call throws instead of
     * registering listeners twice. Opening the socket is left to connect.
     */
    public void initialize() throws AlreadyInitializedException {
        if (mIsInitialized) {
            throw new AlreadyInitializedException("Already initialized");
        }
        mServiceUnavailableMsg = JeeOPlusApplication.getInstance().getString(R.string.error_failed_to_connect);
        // Smack's Android setup runs before the configuration and connection are created.
        SmackAndroid.init(JeeOPlusApplication.getInstance());

        ProxyInfo proxy = ProxyInfo.forNoProxy();
        // Starts with the default server host; connect later replaces the used address with the
        // host it chooses.
        mConfiguration = new JeeOPlusConnectionConfiguration(JeeOPlusConstants.SERVER_HOST, JeeOPlusConstants.HTTP_PORT, JeeOPlusConstants.DOMAIN, proxy);
        // Through the overridden setUsedHostAddress, this also trims the configuration's host list
        // to that first address alone.
        mConfiguration.setUsedHostAddress(mConfiguration.getHostAddresses().get(0));
        mConfiguration.setSendPresence(true);
        mConfiguration.setRosterLoadedAtLogin(true);
        // Automatic reconnection is off, so a dropped link stays dropped until connect is called
        // again.
        mConfiguration.setReconnectionAllowed(false);
        mConfiguration.setCompressionEnabled(true);
        mConnection = new XMPPConnection(mConfiguration);

        mPresencePacketListener = new PresencePacketListener(this);
        mIQErrorListener = new IQErrorListener();
        mIQResultListener = new IQResultListener();
        mJeeOPlusChatManagerListener = new JeeOPlusChatManagerListener();
        mJeeOPlusMessageListener = new JeeOPlusMessageListener();
        mJeeOPlusNetworkManager = new JeeOPlusNetworkManager();
        mJeeOPlusMessageEventNotificationListener = new JeeOPlusMessageEventNotificationListener();
        mJeeOPlusMessageEventRequestListener = new JeeOPlusMessageEventRequestListener();
        // Created after mConnection because the event manager is bound to that connection.
        mMessageEventManager = new JeeOPlusMessageEventManager(mConnection);
        mJeeOPlusFileTransferListener = new JeeOPlusFileTransferListener();
        // Group-chat messages bypass the chat manager, so this listener forwards them to the same
        // message listener with no Chat object; it reads the field anew on each packet.
        mGroupChatMessageListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                if (packet instanceof Message) {
                    mJeeOPlusMessageListener.processMessage(null, (Message) packet);
                }
            }
        };
        mJeeOPlusGroupInvitationListener = new JeeOPlusGroupInvitationListener();

        // Advertises the app's custom namespaces in service discovery, so other entities can see
        // this client supports them.
        ServiceDiscoveryManager SDM = ServiceDiscoveryManager.getInstanceFor(mConnection);
        SDM.addFeature(JeeOPlusConstants.NAMESPACE_IQ_UPDATE_PROFILE);
        SDM.addFeature(JeeOPlusConstants.NAMESPACE_IQ_REGISTERED_USER);
        SDM.addFeature(JeeOPlusConstants.NAMESPACE_IQ_NOTIFY_PROFILEUPDATED);
        SDM.addFeature(JeeOPlusConstants.NAMESPACE_IQ_GET_PRESENCE);

        // ProviderManager is process-wide: each provider registered here parses any incoming IQ
        // whose child element is IQ_Query in its namespace into the app's IQ types instead of a
        // generic packet.
        ProviderManager providerManager = ProviderManager.getInstance();
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_JEEOPLUSROSTER, new IQRosterProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_REGISTERED_USER, new IQRegisteredUserProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_DOTCABS_PACKAGESINFO, new IQDotCabsPackageInfoProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_USERDATA, new IQUserDataProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_SHOPPING, new IQShoppingDataProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_NOTIFY_PROFILEUPDATED, new IQNotifyProfileUpdatedProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_GET_PRESENCE, new IQPresenceRequestProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_HOTELCITYLIST, new IQHotelCityListProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_HOTELLIST, new IQHotelListProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_HOTELDETAILINFO, new IQHotelDetailInfoProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_HOTELROOMLIST, new IQHotelRoomListProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_HOTELROOMDETAILINFO, new IQHotelRoomDetailInfoProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_REWARDS, new IQRewardsProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_USERDATA_REGISTERED_NUMBER, new IQRegisteredUserDataProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_JEEOPLUS_APP_VERSION, new IQAppVersionProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_CATEGORYLIST, new IQCategoryListProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_CITYLIST, new IQCityListProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_CUISINELIST, new IQCuisineListProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_ESTABLISHMENTLIST, new IQEstablishmentListProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_NEARBYLIST, new IQNearbyListProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_LOCATIONLIST, new IQLocationListProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_BESTRATEDLIST, new IQBestRatedListProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_SEARCHLIST, new IQRestaurantListProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_DETAILINFO, new IQRestaurantInfoProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_PHOTOLIST, new IQPhotoListProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_REVIEWLIST, new IQReviewListProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_DAILYMENULIST, new IQDailyMenuListProvider());
        providerManager.addIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_RESTAURANT_COLLECTIONLIST, new IQCollectionListProvider());

        // Presence packets, IQ errors and IQ results each go to their own listener by filter;
        // one-to-one chats come through the chat manager, and group-chat messages through the
        // listener above.
        mConnection.addPacketListener(mPresencePacketListener, new PacketTypeFilter(Presence.class));
        mConnection.addPacketListener(mIQErrorListener, new IQTypeFilter(IQ.Type.ERROR));
        mConnection.addPacketListener(mIQResultListener, new IQTypeFilter(IQ.Type.RESULT));
        // Chats created or received by the connection's chat manager are announced to this
        // listener.
        mConnection.getChatManager().addChatListener(mJeeOPlusChatManagerListener);
        mConnection.addConnectionListener(mJeeOPlusNetworkManager);
        // Invitations to group chats are delivered to the group invitation listener.
        MultiUserChat.addInvitationListener(mConnection, mJeeOPlusGroupInvitationListener);
        // An AndFilter wrapping a single filter accepts exactly what that filter accepts, here
        // messages of type groupchat.
        mConnection.addPacketListener(mGroupChatMessageListener, new AndFilter(new MessageTypeFilter(Message.Type.groupchat)));

        // Only the chat-state manager is obtained here; the ping and file-transfer managers are
        // created in connect once the socket is open.
        mChatStateManager = ChatStateManager.getInstance(mConnection);
        mMessageEventManager.addMessageEventNotificationListener(mJeeOPlusMessageEventNotificationListener);
        mMessageEventManager.addMessageEventRequestListener(mJeeOPlusMessageEventRequestListener);
        // Set last, so if any step above throws, the object stays marked uninitialized.
        mIsInitialized = true;
    }

    /**
     * Only stores credentials; nothing is sent. Call it before login and before reading the JIDs.
     */
    public void setUserInfo(String user, String password, String resource) {
        mUser = user;
        mPassword = password;
        mResource = resource;
        // Clearing the cached JIDs forces getFullJID and getBareJID to rebuild them from the new
        // user and resource.
        mFullJID = null;
        mBareJID = null;
    }

    /**
     * Sends an in-band registration request built from the given field map and returns at once;
     * any reply arrives as an IQ result or error through the listeners set up in initialize.
     */
    public void registerAccount(Map<String, String> values) throws NotInitializedException {
        if (!mIsInitialized) {
            throw new NotInitializedException("Not Initialized");
        }
        Registration reg = new Registration();
        // A fixed packet ID, so every registration request carries the same ID for matching its
        // reply.
        reg.setPacketID(JeeOPlusConstants.PACKETID_REGISTRATION_FORM);
        reg.setType(IQ.Type.SET);
        // Addressed to the server's service name, not to a user JID.
        reg.setTo(mConnection.getServiceName());
        reg.setAttributes(values);
        mConnection.sendPacket(reg);
    }

    /**
     * Tries a region-preferred host first, then further entries from the host list, stopping at
     * the first successful connect; afterwards it starts pinging and file-transfer handling.
     * Throws XMPPException with the localized message when no attempt connected.
     */
    public void connect(int region) throws NotInitializedException, XMPPException {
        if (!mIsInitialized) {
            throw new NotInitializedException("Not Initialized");
        }
        // Candidate host list; getHost consumes entries by removing them, so it shrinks with each
        // attempt.
        ArrayList<String> hosts = new ArrayList<>();
        hosts.add(JeeOPlusConstants.SERVER_HOST);
        hosts.add(JeeOPlusConstants.SERVER_HOST);
        hosts.add(JeeOPlusConstants.SERVER_HOST);
        hosts.add(JeeOPlusConstants.SERVER_HOST);
        hosts.add(JeeOPlusConstants.SERVER_HOST);

        // retry counts failed attempts while the list shrinks on each pick. With five entries, the
        // preferred pick leaves four, the retry 1 pick leaves three, the retry 2 pick leaves two,
        // and after that failure 3 is not below 2, giving at most three attempts.
        int retry = 0;
        while (retry < hosts.size()) {
            try {
                String host = getHost(retry, region, hosts);
                // An empty host, which occurs when the region matches none of the region arrays,
                // skips connecting; the loop then breaks and the isConnected check below throws.
                if (!host.isEmpty()) {
                    HostAddress hostAddress = new HostAddress(host, JeeOPlusConstants.HTTP_PORT);
                    // Pointing the configuration at one address means connect tries just that
                    // host.
                    mConfiguration.setUsedHostAddress(hostAddress);
                    mConnection.connect();
                }
            } catch (XMPPException e) {
                // try the next host
                retry++;
                // Only XMPPException moves on to the next host; any other exception from connect
                // leaves the method.
                continue;
            }
            // Reached after a successful connect or an empty host; either way, no more hosts are
            // tried.
            break;
        }

        // Checks the real socket state instead of tracking success in the loop, which covers both
        // the empty-host case and running out of attempts.
        if (!mConnection.isConnected()) {
            throw new XMPPException(mServiceUnavailableMsg);
        }

        // The default interval is set before the PingManager is created for this connection.
        SmackConfiguration.setDefaultPingInterval(JeeOPlusConstants.PING_INTERVAL_SEC);
        mPingManager = PingManager.getInstanceFor(mConnection);
        // Sends one ping to the server right away.
        mPingManager.pingMyServer();
        // A new FileTransferManager is made on each connect and discarded by disconnect, so the
        // file-transfer listener is attached again each time.
        mFileTransferManager = new FileTransferManager(mConnection);
        mFileTransferManager.addFileTransferListener(mJeeOPlusFileTransferListener);
    }

    /**
     * Closes the socket and clears both login flags. Ping and file-transfer managers are dropped
     * so the next connect rebuilds them, while the listeners from initialize stay attached to the
     * connection.
     */
    public void disconnect() throws NotInitializedException, XMPPException {
        if (!mIsInitialized) {
            throw new NotInitializedException("Not Initialized");
        }
        mConnection.disconnect();
        setWasLoggedIn(false);
        setIsLoginComplete(false);
        mPingManager = null;
        if (mFileTransferManager != null) {
            mFileTransferManager.removeFileTransferListener(mJeeOPlusFileTransferListener);
            mFileTransferManager = null;
        }
    }

    /**
     * Asks the server to delete the logged-in account; if that call throws, the login flags keep
     * their values.
     */
    public void deleteAccount() throws NotInitializedException, XMPPException {
        if (!mIsInitialized) {
            throw new NotInitializedException("Not Initialized");
        }
        AccountManager mgr = mConnection.getAccountManager();
        mgr.deleteAccount();
        setWasLoggedIn(false);
        setIsLoginComplete(false);
    }

    public void login() throws NotInitializedException, XMPPException {
        if (!mIsInitialized) {
            throw new NotInitializedException("Not Initialized");
        }
        // Records the user name before authenticating, so it is tracked even when login fails.
        JeeOPlusApplication.trackData(JeeOPlusConstants.USER_NAME, mUser);
        mConnection.login(mUser, mPassword, mResource);
    }

    /**
     * Passes the packet to the connection once initialized; it does not check that the socket is
     * connected.
     */
    public void sendPacket(Packet packet) throws NotInitializedException {
        if (!mIsInitialized) {
            throw new NotInitializedException("Not Initialized");
        }
        mConnection.sendPacket(packet);
    }

    /**
     * Built once from the current credentials and cached until setUserInfo clears it; for user
     * "u1" and resource "r1" the result is "u1@", then the domain, then "/r1".
     */
    public String getFullJID() {
        if (mFullJID == null) {
            mFullJID = getFullJID(mUser, JeeOPlusConstants.DOMAIN, mResource);
        }
        return mFullJID;
    }

    /**
     * Same caching as getFullJID, without the resource part.
     */
    public String getBareJID() {
        if (mBareJID == null) {
            mBareJID = getBareJID(mUser, JeeOPlusConstants.DOMAIN);
        }
        return mBareJID;
    }

    public String getUserName() {
        return mUser;
    }

    public void setWasLoggedIn(boolean value) {
        mWasLoggedIn = value;
    }

    public void setIsLoginComplete(boolean value) {
        mIsLoginComplete = value;
    }

    public boolean isLoginComplete() {
        return mIsLoginComplete;
    }

    public boolean wasLoggedIn() {
        return ourInstance.mWasLoggedIn;
    }

    /**
     * Plain concatenation without escaping or null checks: getFullJID("u1", "d", "r1") gives
     * "u1@d/r1".
     */
    public static String getFullJID(String user, String domain, String resource) {
        return user + "@" + domain + "/" + resource;
    }

    public static String getBareJID(String user, String domain) {
        return user + "@" + domain;
    }

    /**
     * parseServer takes the part between "@" and any "/"; for "room@x/nick" it yields "x", which
     * is compared with the group domain ignoring case.
     */
    public static boolean isGroupJID(String jid) {
        return StringUtils.parseServer(jid).equalsIgnoreCase(JeeOPlusConstants.GROUP_DOMAIN);
    }

    public Roster getRoster() {
        return mConnection.getRoster();
    }

    public XMPPConnection getConnection() {
        return mConnection;
    }

    public IQResultListener getIQResultListener() {
        return mIQResultListener;
    }

    public void setRegistrationForm(UserDataForm form) {
        mRegistrationForm = form;
    }

    /**
     * Lazily creates an empty form so callers get an object; after resetRegistrationForm, the next
     * call starts a fresh one.
     */
    public UserDataForm getRegistrationForm() {
        if (mRegistrationForm == null) {
            mRegistrationForm = new UserDataForm();
            mRegistrationForm.createEmptyData();
        }
        return mRegistrationForm;
    }

    public void resetRegistrationForm() {
        mRegistrationForm = null;
    }

    public JeeOPlusMessageListener getJeeOPlusMessageListener() {
        return mJeeOPlusMessageListener;
    }

    public ChatStateManager getChatStateManager() {
        return mChatStateManager;
    }

    public JeeOPlusMessageEventManager getJeeOPlusMessageEventManager() {
        return mMessageEventManager;
    }

    public JeeOPlusMessageEventNotificationListener getJeeOPlusMessageEventNotificationListener() {
        return mJeeOPlusMessageEventNotificationListener;
    }

    public JeeOPlusMessageEventRequestListener getJeeOPlusMessageEventRequestListener() {
        return mJeeOPlusMessageEventRequestListener;
    }

    /**
     * Null before the first connect and after disconnect, since the manager is created in connect.
     */
    public FileTransferManager getFileTransferManager() {
        return mFileTransferManager;
    }

    public JeeOPlusFileTransferListener getJeeOPlusFileTransferListener() {
        return mJeeOPlusFileTransferListener;
    }

    public JeeOPlusNetworkManager getJeeOPlusNetworkManager() {
        return mJeeOPlusNetworkManager;
    }

    /**
     * A repeated group ID overwrites its previous reason; entries live only in memory until
     * removed or reset.
     */
    public void addNewGroup(String groupId, String reason) {
        mNewGroups.put(groupId, reason);
    }

    public void removeNewGroup(String groupId) {
        mNewGroups.remove(groupId);
    }

    public boolean isNewGroup(String groupId) {
        return mNewGroups.containsKey(groupId);
    }

    public String getNewGroupReason(String groupId) {
        return mNewGroups.get(groupId);
    }

    /**
     * Attaches a user-status listener for the room, stores the chat by room JID, and writes the
     * full set of room JIDs to preferences so loadAndRejoinGroups can restore them later. Adding a
     * room already present replaces the stored chat.
     */
    public void addGroupChat(MultiUserChat groupChat) {
        groupChat.addUserStatusListener(new JeeOPlusUserStatusListener(groupChat.getRoom()));
        mGroupChatList.put(groupChat.getRoom(), groupChat);
        JeeOPlusPreferences.setStringSet(JeeOPlusPreferences.GROUP_LIST, getGroupList());
    }

    public MultiUserChat getGroupChat(String groupId) {
        return mGroupChatList.get(groupId);
    }

    /**
     * Returns the map's live key-set view, so later adds and clears show up in it.
     */
    public Set<String> getGroupList() {
        return mGroupChatList.keySet();
    }

    /**
     * Rebuilds the group map from the room list saved in preferences, discarding whatever was in
     * memory. Only when isConnected is true does it join each room, using the user name as
     * nickname; a failure on one room is swallowed so the rest still join, and that room stays in
     * the map unjoined. With no saved list, the map is left empty.
     */
    public void loadAndRejoinGroups(boolean isConnected, boolean isWaitForSubjectRequired) {
        MultiUserChat groupChat;

        mGroupChatList.clear();
        Set<String> groupList = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.GROUP_LIST);
        if (groupList != null) {
            for (String groupId : groupList) {
                groupChat = new MultiUserChat(mConnection, groupId);
                // Each rebuilt chat gets its own status listener, as in addGroupChat.
                groupChat.addUserStatusListener(new JeeOPlusUserStatusListener(groupChat.getRoom()));
                mGroupChatList.put(groupId, groupChat);
            }

            if (isConnected) {
                for (Iterator<MultiUserChat> it = mGroupChatList.values().iterator(); it.hasNext(); ) {
                    groupChat = it.next();
                    try {
                        groupChat.join(getUserName());
                        // When requested, calls waitForData on the shared subject listener after
                        // each join, before moving on to the next room.
                        if (isWaitForSubjectRequired) {
                            JeeOPlusGroupSubjectUpdatedListener.getInstance().waitForData();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * On the first attempt the host comes from the region; on later ones it is the head of the
     * list, or "" once the list is empty.
     */
    private String getHost(int retry, int region, ArrayList<String> hosts) {
        return (retry == 0 ? getPreferredHost(region, hosts) : !hosts.isEmpty() ? hosts.remove(0) : "");
    }

    /**
     * Checks the region against the in, us, eu, au and af id arrays in that order. The first match
     * removes one host entry and returns it, and a region in none of them gives "". indexOf finds
     * the first occurrence, and remove(int) takes that entry out by position.
     */
    private String getPreferredHost(int region, ArrayList<String> hosts) {
        return (contains(region, R.array.in_server_id) ? hosts.remove(hosts.indexOf(JeeOPlusConstants.SERVER_HOST)) :
                contains(region, R.array.us_server_id) ? hosts.remove(hosts.indexOf(JeeOPlusConstants.SERVER_HOST)) :
                        contains(region, R.array.eu_server_id) ? hosts.remove(hosts.indexOf(JeeOPlusConstants.SERVER_HOST)) :
                                contains(region, R.array.au_server_id) ? hosts.remove(hosts.indexOf(JeeOPlusConstants.SERVER_HOST)) :
                                        contains(region, R.array.af_server_id) ? hosts.remove(hosts.indexOf(JeeOPlusConstants.SERVER_HOST)) : "");
    }

    /**
     * Linear scan of an integer array resource, which is loaded from resources on each call.
     */
    private boolean contains(int region, int resId) {
        int[] regions = JeeOPlusApplication.getInstance().getResources().getIntArray(resId);
        for (int i = 0; i < regions.length; i++) {
            if (region == regions[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Detaches listeners and managers from the connection, unregisters IQ providers and clears
     * group state, leaving the fields null or empty and the object marked uninitialized. Each step
     * is null-guarded, so it also runs on an object that never finished initialize.
     */
    private void _reset() {
        // UI references held by the listener are reset before the listener is dropped.
        if (mJeeOPlusFileTransferListener != null) {
            mJeeOPlusFileTransferListener.resetChatActivity();
            mJeeOPlusFileTransferListener.resetChatFragment();
            if (mFileTransferManager != null) {
                mFileTransferManager.removeFileTransferListener(mJeeOPlusFileTransferListener);
            }
            mJeeOPlusFileTransferListener = null;
        }
        if (mJeeOPlusMessageListener != null) {
            mJeeOPlusMessageListener.resetChatActivity();
            mJeeOPlusMessageListener.resetChatFragment();
            mJeeOPlusMessageListener = null;
        }
        // The network manager is reset and unhooked as a connection listener before the reference
        // is released.
        if (mJeeOPlusNetworkManager != null) {
            mJeeOPlusNetworkManager.reset();
            if (mConnection != null) {
                mConnection.removeConnectionListener(mJeeOPlusNetworkManager);
            }
            mJeeOPlusNetworkManager = null;
        }
        if (mFileTransferManager != null) {
            if (mJeeOPlusFileTransferListener != null) {
                mFileTransferManager.removeFileTransferListener(mJeeOPlusFileTransferListener);
                mJeeOPlusFileTransferListener = null;
            }
            mFileTransferManager = null;
        }
        // Each event listener is released and then removed from the event manager before both
        // references are dropped.
        if (mMessageEventManager != null) {
            if (mJeeOPlusMessageEventNotificationListener != null) {
                mJeeOPlusMessageEventNotificationListener.release();
                mMessageEventManager.removeMessageEventNotificationListener(mJeeOPlusMessageEventNotificationListener);
                mJeeOPlusMessageEventNotificationListener = null;
            }
            if (mJeeOPlusMessageEventRequestListener != null) {
                mJeeOPlusMessageEventRequestListener.release();
                mMessageEventManager.removeMessageEventRequestListener(mJeeOPlusMessageEventRequestListener);
                mJeeOPlusMessageEventRequestListener = null;
            }
            mMessageEventManager = null;
        }

        // Unregisters the providers for these five namespaces from the process-wide
        // ProviderManager.
        ProviderManager providerManager = ProviderManager.getInstance();
        if (providerManager != null) {
            providerManager.removeIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_JEEOPLUSROSTER);
            providerManager.removeIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_REGISTERED_USER);
            providerManager.removeIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_DOTCABS_PACKAGESINFO);
            providerManager.removeIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_USERDATA);
            providerManager.removeIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_SHOPPING);
        }
        mChatStateManager = null;
        // Removing the packet and chat listeners needs the connection, so all of it sits inside
        // this check, along with clearing the group maps and the shared subject listener.
        if (mConnection != null) {
            if (mPresencePacketListener != null) {
                mConnection.removePacketListener(mPresencePacketListener);
                mPresencePacketListener = null;
            }
            if (mIQErrorListener != null) {
                mConnection.removePacketListener(mIQErrorListener);
                mIQErrorListener = null;
            }
            if (mIQResultListener != null) {
                mConnection.removePacketListener(mIQResultListener);
                mIQResultListener = null;
            }
            if (mJeeOPlusChatManagerListener != null) {
                mConnection.getChatManager().removeChatListener(mJeeOPlusChatManagerListener);
                mJeeOPlusChatManagerListener = null;
            }
            if (mGroupChatMessageListener != null) {
                mConnection.removePacketListener(mGroupChatMessageListener);
                mGroupChatMessageListener = null;
            }
            if (mJeeOPlusGroupInvitationListener != null) {
                // Removing the invitation listener may throw; the error is swallowed so the rest
                // of the teardown still runs.
                try {
                    MultiUserChat.removeInvitationListener(mConnection, mJeeOPlusGroupInvitationListener);
                } catch (Exception e) {
                    // ignore
                }
            }
            JeeOPlusGroupSubjectUpdatedListener.reset();
            mGroupChatList.clear();
            mNewGroups.clear();
            mConnection = null;
        }
        mRegistrationForm = null;
        mConfiguration = null;
        mPingManager = null;
        // Cleared last; reset then drops the instance, so getInstance followed by initialize is
        // needed to use the connection again.
        mIsInitialized = false;
    }

    /**
     * Configuration whose setUsedHostAddress also narrows the host list, so the connection targets
     * only the chosen address; the constructors forward unchanged to ConnectionConfiguration.
     */
    private class JeeOPlusConnectionConfiguration extends ConnectionConfiguration {

        protected JeeOPlusConnectionConfiguration() {
            super();
        }

        public JeeOPlusConnectionConfiguration(String serviceName) {
            super(serviceName);
        }

        public JeeOPlusConnectionConfiguration(String serviceName, ProxyInfo proxy) {
            super(serviceName, proxy);
        }

        public JeeOPlusConnectionConfiguration(String host, int port, String serviceName) {
            super(host, port, serviceName);
        }

        public JeeOPlusConnectionConfiguration(String host, int port, String serviceName, ProxyInfo proxy) {
            super(host, port, serviceName, proxy);
        }

        public JeeOPlusConnectionConfiguration(String host, int port) {
            super(host, port);
        }

        public JeeOPlusConnectionConfiguration(String host, int port, ProxyInfo proxyInfo) {
            super(host, port, proxyInfo);
        }

        @Override
        public void setUsedHostAddress(HostAddress hostAddress) {
            super.setUsedHostAddress(hostAddress);
            // Replaces the inherited host list with a one-element list, so after connect picks a
            // host the list holds that host alone.
            hostAddresses = new ArrayList<>(1);
            hostAddresses.add(hostAddress);
        }
    }
}
