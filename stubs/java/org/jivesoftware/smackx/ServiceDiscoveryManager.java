/*
 * Replacement of Smack 3.2.1's org.jivesoftware.smackx.ServiceDiscoveryManager (compiled ahead of
 * the smackx jar) that works before the first connect, as the later Smack 3 API used by this app
 * does: getInstanceFor makes the manager of a connection that has none (3.2.1 makes it only when
 * the connection first connects, and returns null before), the connect-time creation listener
 * takes that same manager, and the manager stays with its connection across disconnect() and
 * connect(), so the features added before connecting are the ones announced. The other members
 * are the ones Smack's own classes call: XEP-0030 disco#info and disco#items answers for this
 * client and requests to other entities, as in 3.2.1.
 */
package org.jivesoftware.smackx;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceDiscoveryManager {

    /**
     * The identity this client gives in its disco#info answers.
     */
    private static final String IDENTITY_CATEGORY = "client";
    private static final String IDENTITY_NAME = "Smack";
    private static final String IDENTITY_TYPE = "pc";

    /**
     * The manager of each connection. The connection's packet listeners hold the manager, so it
     * lives as long as its connection.
     */
    private static final Map<Connection, WeakReference<ServiceDiscoveryManager>> instances =
            new WeakHashMap<Connection, WeakReference<ServiceDiscoveryManager>>();

    static {
        Connection.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(Connection connection) {
                getInstanceFor(connection);
            }
        });
    }

    private final Connection connection;
    private final List<String> features = new ArrayList<String>();
    private final Map<String, NodeInformationProvider> nodeInformationProviders =
            new ConcurrentHashMap<String, NodeInformationProvider>();

    private ServiceDiscoveryManager(Connection connection) {
        this.connection = connection;
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                answerItems((DiscoverItems) packet);
            }
        }, new PacketTypeFilter(DiscoverItems.class));
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                answerInfo((DiscoverInfo) packet);
            }
        }, new PacketTypeFilter(DiscoverInfo.class));
    }

    /**
     * The manager of the connection, made on the first call, before or after connecting.
     */
    public static ServiceDiscoveryManager getInstanceFor(Connection connection) {
        synchronized (instances) {
            WeakReference<ServiceDiscoveryManager> reference = instances.get(connection);
            ServiceDiscoveryManager manager = reference != null ? reference.get() : null;
            if (manager == null) {
                manager = new ServiceDiscoveryManager(connection);
                instances.put(connection, new WeakReference<ServiceDiscoveryManager>(manager));
            }
            return manager;
        }
    }

    /**
     * Answers a disco#items request with the items of the asked node's provider; a node without
     * provider gets item-not-found, the client itself (no node) an empty list.
     */
    private void answerItems(DiscoverItems request) {
        if (request == null || request.getType() != IQ.Type.GET) {
            return;
        }
        DiscoverItems response = new DiscoverItems();
        response.setType(IQ.Type.RESULT);
        response.setTo(request.getFrom());
        response.setPacketID(request.getPacketID());
        response.setNode(request.getNode());
        NodeInformationProvider provider = getNodeInformationProvider(request.getNode());
        if (provider != null) {
            List<DiscoverItems.Item> items = provider.getNodeItems();
            if (items != null) {
                for (DiscoverItems.Item item : items) {
                    response.addItem(item);
                }
            }
        }
        else if (request.getNode() != null) {
            response.setType(IQ.Type.ERROR);
            response.setError(new XMPPError(XMPPError.Condition.item_not_found));
        }
        connection.sendPacket(response);
    }

    /**
     * Answers a disco#info request: for the client itself its identity and features, for a node
     * what the node's provider gives; a node without provider gets item-not-found.
     */
    private void answerInfo(DiscoverInfo request) {
        if (request == null || request.getType() != IQ.Type.GET) {
            return;
        }
        DiscoverInfo response = new DiscoverInfo();
        response.setType(IQ.Type.RESULT);
        response.setTo(request.getFrom());
        response.setPacketID(request.getPacketID());
        response.setNode(request.getNode());
        if (request.getNode() == null) {
            DiscoverInfo.Identity identity = new DiscoverInfo.Identity(IDENTITY_CATEGORY, IDENTITY_NAME);
            identity.setType(IDENTITY_TYPE);
            response.addIdentity(identity);
            synchronized (features) {
                for (String feature : features) {
                    response.addFeature(feature);
                }
            }
        }
        else {
            NodeInformationProvider provider = getNodeInformationProvider(request.getNode());
            if (provider != null) {
                List<String> nodeFeatures = provider.getNodeFeatures();
                if (nodeFeatures != null) {
                    for (String feature : nodeFeatures) {
                        response.addFeature(feature);
                    }
                }
                List<DiscoverInfo.Identity> identities = provider.getNodeIdentities();
                if (identities != null) {
                    for (DiscoverInfo.Identity nodeIdentity : identities) {
                        response.addIdentity(nodeIdentity);
                    }
                }
            }
            else {
                response.setType(IQ.Type.ERROR);
                response.setError(new XMPPError(XMPPError.Condition.item_not_found));
            }
        }
        connection.sendPacket(response);
    }

    private NodeInformationProvider getNodeInformationProvider(String node) {
        if (node == null) {
            return null;
        }
        return nodeInformationProviders.get(node);
    }

    /**
     * Sets what this client answers for the node's disco#info and disco#items requests.
     */
    public void setNodeInformationProvider(String node, NodeInformationProvider listener) {
        nodeInformationProviders.put(node, listener);
    }

    /**
     * Adds a feature this client announces in its disco#info answers.
     */
    public void addFeature(String feature) {
        synchronized (features) {
            features.add(feature);
        }
    }

    public void removeFeature(String feature) {
        synchronized (features) {
            features.remove(feature);
        }
    }

    public boolean includesFeature(String feature) {
        synchronized (features) {
            return features.contains(feature);
        }
    }

    public DiscoverInfo discoverInfo(String entityID) throws XMPPException {
        return discoverInfo(entityID, null);
    }

    /**
     * Asks the entity (and node, when not null) for its identities and features.
     *
     * @throws XMPPException when the entity answers with an error or not within the reply timeout.
     */
    public DiscoverInfo discoverInfo(String entityID, String node) throws XMPPException {
        DiscoverInfo disco = new DiscoverInfo();
        disco.setType(IQ.Type.GET);
        disco.setTo(entityID);
        disco.setNode(node);
        return (DiscoverInfo) request(disco);
    }

    public DiscoverItems discoverItems(String entityID) throws XMPPException {
        return discoverItems(entityID, null);
    }

    /**
     * Asks the entity (and node, when not null) for its items.
     *
     * @throws XMPPException when the entity answers with an error or not within the reply timeout.
     */
    public DiscoverItems discoverItems(String entityID, String node) throws XMPPException {
        DiscoverItems disco = new DiscoverItems();
        disco.setType(IQ.Type.GET);
        disco.setTo(entityID);
        disco.setNode(node);
        return (DiscoverItems) request(disco);
    }

    /**
     * Publishes the items on the entity's node.
     *
     * @throws XMPPException when the entity answers with an error or not within the reply timeout.
     */
    public void publishItems(String entityID, String node, DiscoverItems discoverItems) throws XMPPException {
        discoverItems.setType(IQ.Type.SET);
        discoverItems.setTo(entityID);
        discoverItems.setNode(node);
        request(discoverItems);
    }

    /**
     * Sends the request and waits for its answer.
     */
    private IQ request(IQ request) throws XMPPException {
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        connection.sendPacket(request);
        IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        if (result == null) {
            throw new XMPPException("No response from the server.");
        }
        if (result.getType() == IQ.Type.ERROR) {
            throw new XMPPException(result.getError());
        }
        return result;
    }
}
