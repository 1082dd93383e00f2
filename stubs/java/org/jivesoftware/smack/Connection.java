/*
 * Replacement of Smack 3.2.1's org.jivesoftware.smack.Connection (compiled ahead of the smack jar)
 * that lets a connection be set up before its first connect(), as the later Smack 3 API used by
 * this app does: connection listeners may be added while not connected, and packet listeners,
 * sending listeners and interceptors stay until they are removed, across disconnect() and the next
 * connect() (3.2.1's XMPPConnection clears them on disconnect()). Connection-creation listeners
 * hear of a connection once, at its first connect; what they set up stays with the connection.
 * The other members are the ones XMPPConnection, Smack's other classes and the app use, doing
 * what 3.2.1's do.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Connection {

    private static final AtomicInteger connectionCounter = new AtomicInteger(0);

    private static final Set<ConnectionCreationListener> connectionEstablishedListeners =
            new CopyOnWriteArraySet<ConnectionCreationListener>();

    /**
     * Whether new configurations turn the debugger on (system property smack.debugEnabled).
     */
    public static boolean DEBUG_ENABLED = false;

    static {
        try {
            DEBUG_ENABLED = Boolean.getBoolean("smack.debugEnabled");
        }
        catch (Exception e) {
            // the property can't be read: the debugger stays off
        }
        // Loads the start-up classes of smack-config.xml, which register creation listeners.
        SmackConfiguration.getVersion();
    }

    protected final Collection<ConnectionListener> connectionListeners =
            new CopyOnWriteArrayList<ConnectionListener>();

    protected final Collection<PacketCollector> collectors = new ConcurrentLinkedQueue<PacketCollector>();

    protected final Map<PacketListener, ListenerWrapper> recvListeners =
            new ListenerMap<PacketListener, ListenerWrapper>();

    protected final Map<PacketListener, ListenerWrapper> sendListeners =
            new ListenerMap<PacketListener, ListenerWrapper>();

    protected final Map<PacketInterceptor, InterceptorWrapper> interceptors =
            new ListenerMap<PacketInterceptor, InterceptorWrapper>();

    private AccountManager accountManager = null;

    private ChatManager chatManager = null;

    protected SmackDebugger debugger = null;

    protected Reader reader;

    protected Writer writer;

    protected SASLAuthentication saslAuthentication = new SASLAuthentication(this);

    protected final int connectionCounterValue = connectionCounter.getAndIncrement();

    protected final ConnectionConfiguration config;

    /**
     * Set when the creation listeners have been told of this connection.
     */
    private final AtomicBoolean announced = new AtomicBoolean(false);

    protected Connection(ConnectionConfiguration configuration) {
        config = configuration;
    }

    protected ConnectionConfiguration getConfiguration() {
        return config;
    }

    public String getServiceName() {
        return config.getServiceName();
    }

    public String getHost() {
        return config.getHost();
    }

    public int getPort() {
        return config.getPort();
    }

    public abstract String getUser();

    public abstract String getConnectionID();

    public abstract boolean isConnected();

    public abstract boolean isAuthenticated();

    public abstract boolean isAnonymous();

    protected boolean isReconnectionAllowed() {
        return config.isReconnectionAllowed();
    }

    public abstract void connect() throws XMPPException;

    public abstract void login(String username, String password, String resource) throws XMPPException;

    public abstract void sendPacket(Packet packet);

    public AccountManager getAccountManager() {
        if (accountManager == null) {
            accountManager = new AccountManager(this);
        }
        return accountManager;
    }

    /**
     * The chat manager of this connection, made on the first call; it may be had before connecting.
     */
    public synchronized ChatManager getChatManager() {
        if (chatManager == null) {
            chatManager = new ChatManager(this);
        }
        return chatManager;
    }

    public abstract Roster getRoster();

    public SASLAuthentication getSASLAuthentication() {
        return saslAuthentication;
    }

    /**
     * Closes the connection, sending an unavailable presence first.
     */
    public void disconnect() {
        disconnect(new Presence(Presence.Type.unavailable));
    }

    public abstract void disconnect(Presence unavailablePresence);

    /**
     * Adds a listener told of each connection once, when it first connects.
     */
    public static void addConnectionCreationListener(ConnectionCreationListener connectionCreationListener) {
        connectionEstablishedListeners.add(connectionCreationListener);
    }

    /**
     * What XMPPConnection tells when it connects without a packet reader: at its first connect and
     * again at each connect after disconnect(). The creation listeners hear of a connection only
     * the first time, since the managers they make and the listeners those add stay with it.
     */
    protected static Collection<ConnectionCreationListener> getConnectionCreationListeners() {
        return Collections.<ConnectionCreationListener>singletonList(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(Connection connection) {
                if (connection.announced.compareAndSet(false, true)) {
                    for (ConnectionCreationListener listener : connectionEstablishedListeners) {
                        listener.connectionCreated(connection);
                    }
                }
            }
        });
    }

    /**
     * Adds a listener of the connection's closing and reconnection. It may be added before the
     * first connect and stays until removed.
     */
    public void addConnectionListener(ConnectionListener connectionListener) {
        if (connectionListener == null) {
            return;
        }
        if (!connectionListeners.contains(connectionListener)) {
            connectionListeners.add(connectionListener);
        }
    }

    public void removeConnectionListener(ConnectionListener connectionListener) {
        connectionListeners.remove(connectionListener);
    }

    protected Collection<ConnectionListener> getConnectionListeners() {
        return connectionListeners;
    }

    public PacketCollector createPacketCollector(PacketFilter packetFilter) {
        PacketCollector collector = new PacketCollector(this, packetFilter);
        collectors.add(collector);
        return collector;
    }

    protected void removePacketCollector(PacketCollector collector) {
        collectors.remove(collector);
    }

    protected Collection<PacketCollector> getPacketCollectors() {
        return collectors;
    }

    /**
     * Adds a listener of the packets received that the filter accepts (all of them with a null
     * filter). It may be added before the first connect and stays until removed.
     */
    public void addPacketListener(PacketListener packetListener, PacketFilter packetFilter) {
        if (packetListener == null) {
            throw new NullPointerException("Packet listener is null.");
        }
        recvListeners.put(packetListener, new ListenerWrapper(packetListener, packetFilter));
    }

    public void removePacketListener(PacketListener packetListener) {
        recvListeners.remove(packetListener);
    }

    /**
     * Adds a listener of the packets sent that the filter accepts.
     */
    public void addPacketSendingListener(PacketListener packetListener, PacketFilter packetFilter) {
        if (packetListener == null) {
            throw new NullPointerException("Packet listener is null.");
        }
        sendListeners.put(packetListener, new ListenerWrapper(packetListener, packetFilter));
    }

    public void removePacketSendingListener(PacketListener packetListener) {
        sendListeners.remove(packetListener);
    }

    protected void firePacketSendingListeners(Packet packet) {
        for (ListenerWrapper listenerWrapper : sendListeners.values()) {
            listenerWrapper.notifyListener(packet);
        }
    }

    /**
     * Adds an interceptor that may change each packet the filter accepts before it is sent.
     */
    public void addPacketInterceptor(PacketInterceptor packetInterceptor, PacketFilter packetFilter) {
        if (packetInterceptor == null) {
            throw new NullPointerException("Packet interceptor is null.");
        }
        interceptors.put(packetInterceptor, new InterceptorWrapper(packetInterceptor, packetFilter));
    }

    public void removePacketInterceptor(PacketInterceptor packetInterceptor) {
        interceptors.remove(packetInterceptor);
    }

    protected void firePacketInterceptors(Packet packet) {
        if (packet != null) {
            for (InterceptorWrapper interceptorWrapper : interceptors.values()) {
                interceptorWrapper.notifyListener(packet);
            }
        }
    }

    /**
     * With the debugger enabled in the configuration, wraps the reader and writer in the debugger
     * named by the system property smack.debuggerClass, else in Smack's EnhancedDebugger or, when
     * that can't be had, its LiteDebugger.
     */
    protected void initDebugger() {
        if (reader == null || writer == null) {
            throw new NullPointerException("Reader or writer isn't initialized.");
        }
        if (!config.isDebuggerEnabled()) {
            return;
        }
        if (debugger == null) {
            String className = null;
            try {
                className = System.getProperty("smack.debuggerClass");
            }
            catch (Throwable t) {
                // no such property: the defaults below
            }
            Class<?> debuggerClass = null;
            if (className != null) {
                try {
                    debuggerClass = Class.forName(className);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (debuggerClass == null) {
                try {
                    debuggerClass = Class.forName("org.jivesoftware.smackx.debugger.EnhancedDebugger");
                }
                catch (Exception e) {
                    try {
                        debuggerClass = Class.forName("org.jivesoftware.smack.debugger.LiteDebugger");
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            try {
                Constructor<?> constructor = debuggerClass.getConstructor(Connection.class, Writer.class, Reader.class);
                debugger = (SmackDebugger) constructor.newInstance(this, writer, reader);
                reader = debugger.getReader();
                writer = debugger.getWriter();
            }
            catch (Exception e) {
                throw new IllegalArgumentException("Can't initialize the configured debugger!", e);
            }
        }
        else {
            reader = debugger.newConnectionReader(reader);
            writer = debugger.newConnectionWriter(writer);
        }
    }

    /**
     * A packet listener with its filter.
     */
    public static class ListenerWrapper {

        private PacketListener packetListener;
        private PacketFilter packetFilter;

        public ListenerWrapper(PacketListener packetListener, PacketFilter packetFilter) {
            this.packetListener = packetListener;
            this.packetFilter = packetFilter;
        }

        /**
         * Hands the packet to the listener if the filter accepts it.
         */
        public void notifyListener(Packet packet) {
            if (packetFilter == null || packetFilter.accept(packet)) {
                packetListener.processPacket(packet);
            }
        }
    }

    /**
     * A packet interceptor with its filter.
     */
    protected static class InterceptorWrapper {

        private PacketInterceptor packetInterceptor;
        private PacketFilter packetFilter;

        public InterceptorWrapper(PacketInterceptor packetInterceptor, PacketFilter packetFilter) {
            this.packetInterceptor = packetInterceptor;
            this.packetFilter = packetFilter;
        }

        public void notifyListener(Packet packet) {
            if (packetFilter == null || packetFilter.accept(packet)) {
                packetInterceptor.interceptPacket(packet);
            }
        }
    }

    /**
     * The listeners (or interceptors) by themselves. XMPPConnection's disconnect() clears these
     * maps; clear() keeps them here, so they leave only through their remove method and serve the
     * next connect() too.
     */
    private static class ListenerMap<K, V> extends ConcurrentHashMap<K, V> {
        @Override
        public void clear() {
            // kept for the next connect()
        }
    }
}
