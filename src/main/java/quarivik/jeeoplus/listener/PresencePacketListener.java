/*
 * Handles incoming presence packets by casting each to Presence, fetching the shared roster
 * contacts from the IQRosterResult singleton and acting on the presence type. Availability changes
 * and subscription grants update a contact's status, while unsubscribe, unsubscribed and some
 * error presences remove the contact. Subscribe and unsubscribe requests are answered through
 * mConnection according to mSubscriptionMode. Every contact change is queued on mUpdateExecutor,
 * so processPacket returns quickly and the changes apply in the order packets arrived.
 */
package quarivik.jeeoplus.listener;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.contacts.RosterContacts;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.iq.IQRosterResult;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class PresencePacketListener implements PacketListener
{
    /**
     * Chooses how subscribe and unsubscribe requests are answered; it starts as accept_all and
     * nothing in this class changes it.
     */
    private Roster.SubscriptionMode mSubscriptionMode = Roster.SubscriptionMode.accept_all;
    /**
     * Used only to send subscribed and unsubscribed replies, so it must be set before such a
     * packet arrives or the send fails inside the try block.
     */
    private JeeOPlusConnection mConnection = null;
    /**
     * At most one thread, so updates run in packet order. It ends after 60 idle seconds, so a
     * listener dropped with its connection leaves no thread behind.
     */
    private final ExecutorService mUpdateExecutor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r);
            // A daemon worker does not keep the process alive at exit.
            t.setDaemon(true);
            return t;
        }
    });

    public PresencePacketListener(JeeOPlusConnection conn)
    {
        mConnection = conn;
    }

    @Override
    public void processPacket(Packet packet)
    {
        // The cast assumes the listener is registered only for presence packets; any other packet
        // type throws ClassCastException here.
        Presence presence = (Presence) packet;
        Presence presenceResponse;
        String from = presence.getFrom();

        Collection<PacketExtension> packetExtensions = packet.getExtensions();
        PacketExtension packetExtension;
        
        if (!packetExtensions.isEmpty())
        {
            Iterator<PacketExtension> iterator = packetExtensions.iterator();
            while (iterator.hasNext())
            {
                packetExtension = iterator.next();
            }
        }

        // Contacts come from a singleton, so every packet updates the same contact store.
        IQRosterResult resultIQ = IQRosterResult.getInstance();
        final RosterContacts contacts = resultIQ.getRosterContacts();
        
        if (presence.getType() == Presence.Type.available
                || presence.getType() == Presence.Type.unavailable)
        {
            // Both types take the same path; the whole Presence is passed on, so its type goes
            // with it.
            setPresenceStatus (contacts, presence);
        }
        else if (presence.getType() == Presence.Type.subscribe)
        {
            try
            {
                if (mSubscriptionMode == Roster.SubscriptionMode.accept_all)
                {
                    // Accept all subscription requests from other user
                    setPresenceStatus(contacts, presence);

                    // The status update is only queued at this point, so this reply can be sent
                    // before the background update has run.
                    presenceResponse = new Presence(Presence.Type.subscribed);
                    presenceResponse.setTo(presence.getFrom());
                    mConnection.sendPacket(presenceResponse);
                }
                else if (mSubscriptionMode == Roster.SubscriptionMode.reject_all)
                {
                    // Reject all subscription requests from other user
                    unsubscribeRosterContact(contacts, presence);

                    presenceResponse = new Presence(Presence.Type.unsubscribed);
                    presenceResponse.setTo(presence.getFrom());
                    mConnection.sendPacket(presenceResponse);
                }
            }
            catch (Exception e)
            {
                // Failures are recorded and not rethrown, so the listener keeps processing later
                // packets.
                CoreApplication.trackException(e);
            }
        }
        else if (presence.getType() == Presence.Type.unsubscribe)
        {
            try
            {
                // In any mode except manual the contact is removed and the request is confirmed;
                // in manual mode the request gets no reply.
                if (mSubscriptionMode != Roster.SubscriptionMode.manual)
                {
                    unsubscribeRosterContact(contacts, presence);

                    presenceResponse = new Presence(Presence.Type.unsubscribed);
                    presenceResponse.setTo(presence.getFrom());
                    mConnection.sendPacket(presenceResponse);
                }
            }
            catch (Exception e)
            {
                CoreApplication.trackException(e);
            }
        }
        else if(presence.getType() == Presence.Type.subscribed)
        {
            // A subscribed presence means the peer granted our request, so it is handled like an
            // availability update.
            setPresenceStatus(contacts, presence);
        }
        else if (presence.getType() == Presence.Type.unsubscribed)
        {
            unsubscribeRosterContact(contacts, presence);
        }
        else if (presence.getType() == Presence.Type.error)
        {
            // Only errors whose sender address has no resource part remove the contact; errors
            // from a specific resource are ignored.
            if ("".equals(StringUtils.parseResource(from)))
            {
                unsubscribeRosterContact(contacts, presence);
            }
        }
    }

    /**
     * This runs the update on a background thread, so processPacket returns without waiting. Updates
     * from successive packets run one at a time in packet order.
     */
    private void setPresenceStatus(final RosterContacts contacts, final Presence presence)
    {
        // The Thread object is never started itself; the executor calls its run method on the
        // worker thread.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                contacts.setPresenceStatus(presence);
            }
        };

        mUpdateExecutor.execute(thread);
    }

    /**
     * Same threading as setPresenceStatus: updates share one background thread and run in packet
     * order.
     */
    private void unsubscribeRosterContact(final RosterContacts contacts, final Presence presence)
    {
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                contacts.unSubscribeRosterContact(presence);
            }
        };

        mUpdateExecutor.execute(thread);
    }
}
