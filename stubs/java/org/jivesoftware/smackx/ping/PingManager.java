/*
 * Stand-in for the XEP-0199 (XMPP Ping) manager of the later Smack 3 API, which Smack 3.2.1 lacks.
 * pingMyServer() sends <iq type='get'><ping xmlns='urn:xmpp:ping'/></iq> to the server and waits for
 * its answer. While the connection is open the manager also pings the server every
 * SmackConfiguration.getDefaultPingInterval() seconds (the interval when the manager was made).
 */
package org.jivesoftware.smackx.ping;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class PingManager {

    private static final Map<Connection, PingManager> sInstances = new HashMap<Connection, PingManager>();

    private static final ScheduledExecutorService sScheduler = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "Smack Ping");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private final Connection mConnection;
    private ScheduledFuture<?> mPingTask;

    /**
     * Ends the periodic pings and forgets the manager when the connection closes; the next
     * getInstanceFor makes a new one.
     */
    private final ConnectionListener mConnectionListener = new AbstractConnectionListener() {
        @Override
        public void connectionClosed() {
            stop();
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            stop();
        }
    };

    private PingManager(Connection connection) {
        mConnection = connection;
        connection.addConnectionListener(mConnectionListener);
        int interval = SmackConfiguration.getDefaultPingInterval();
        if (interval > 0) {
            mPingTask = sScheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    pingMyServer();
                }
            }, interval, interval, TimeUnit.SECONDS);
        }
    }

    /**
     * The manager of the connection, made on the first call while the connection is open.
     */
    public static synchronized PingManager getInstanceFor(Connection connection) {
        PingManager pingManager = sInstances.get(connection);
        if (pingManager == null) {
            pingManager = new PingManager(connection);
            sInstances.put(connection, pingManager);
        }
        return pingManager;
    }

    /**
     * Pings the server and waits up to SmackConfiguration.getPacketReplyTimeout() for its answer.
     *
     * @return true if the server answered, false if it did not or the connection is not open.
     */
    public boolean pingMyServer() {
        if (!mConnection.isConnected()) {
            return false;
        }
        Ping ping = new Ping();
        ping.setTo(mConnection.getServiceName());
        PacketCollector collector = mConnection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
        try {
            mConnection.sendPacket(ping);
            return collector.nextResult(SmackConfiguration.getPacketReplyTimeout()) != null;
        }
        finally {
            collector.cancel();
        }
    }

    private void stop() {
        synchronized (PingManager.class) {
            sInstances.remove(mConnection);
        }
        mConnection.removeConnectionListener(mConnectionListener);
        if (mPingTask != null) {
            mPingTask.cancel(false);
        }
    }

    /**
     * The XEP-0199 ping request.
     */
    private static class Ping extends IQ {
        Ping() {
            setType(IQ.Type.GET);
        }

        @Override
        public String getChildElementXML() {
            return "<ping xmlns=\"urn:xmpp:ping\"/>";
        }
    }
}
