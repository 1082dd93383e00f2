/*
 * Builds and sends message-event packets for one-to-one chats and group chats, choosing the path
 * by whether JeeOPlusConnection.isGroupJID reports the recipient as a group. The static method
 * attaches event requests to an empty message carrying the caller's packet ID. The two
 * notification overrides defer to the Smack base class for direct chats. For groups, they build a
 * groupchat message with a MessageEvent extension themselves. Group packets go out only when the
 * connection already holds a MultiUserChat for that address, and every exception while sending is
 * swallowed.
 */
package quarivik.jeeoplus;

import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MessageEvent;

public class JeeOPlusMessageEventManager extends MessageEventManager {

    public JeeOPlusMessageEventManager(org.jivesoftware.smack.Connection conn) {
        super(conn);
    }

    /**
     * Static, so it works without a manager instance and sends through the JeeOPlusConnection
     * singleton. Reusing packetID as the outgoing packet's ID ties the event request to the
     * message it concerns. The message type is chat or groupchat to match the recipient; a group
     * address with no MultiUserChat sends nothing and returns silently.
     */
    public static void sendRequestForMessageEventStatus(String to
            , String packetID, boolean offline, boolean delivered
            , boolean displayed, boolean composing) {
        try {
            if (!JeeOPlusConnection.isGroupJID(to)) {
                org.jivesoftware.smack.packet.Message message =
                    new org.jivesoftware.smack.packet.Message(to
                            , org.jivesoftware.smack.packet.Message.Type.chat);
                message.setPacketID(packetID);
                MessageEventManager.addNotificationsRequests(message
                        , offline, delivered, displayed, composing);

                JeeOPlusConnection.getInstance().sendPacket(message);
            } else {
                MultiUserChat groupChat = JeeOPlusConnection.getInstance().getGroupChat(to);
                if (groupChat != null) {
                    org.jivesoftware.smack.packet.Message message =
                        new org.jivesoftware.smack.packet.Message(to
                                , org.jivesoftware.smack.packet.Message.Type.groupchat);
                    message.setPacketID(packetID);
                    MessageEventManager.addNotificationsRequests(message
                            , offline, delivered, displayed, composing);

                    JeeOPlusConnection.getInstance().sendPacket(message);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * For a group recipient the base class is bypassed: the notification goes out as a groupchat
     * message whose MessageEvent names the original packetID, and it is dropped if no
     * MultiUserChat exists for the address.
     */
    @Override
    public void sendDeliveredNotification(String to, String packetID) {
        if (!JeeOPlusConnection.isGroupJID(to)) {
            super.sendDeliveredNotification(to, packetID);
        } else {
            MultiUserChat groupChat = JeeOPlusConnection.getInstance().getGroupChat(to);
            if (groupChat != null) {
                try {
                    org.jivesoftware.smack.packet.Message msg
                            = new org.jivesoftware.smack.packet.Message(to
                            , org.jivesoftware.smack.packet.Message.Type.groupchat);
                    MessageEvent messageEvent = new MessageEvent();
                    messageEvent.setDelivered(true);
                    messageEvent.setPacketID(packetID);
                    msg.addExtension(messageEvent);

                    JeeOPlusConnection.getInstance().sendPacket(msg);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Same flow as sendDeliveredNotification, but the event carries the displayed flag instead of
     * delivered.
     */
    @Override
    public void sendDisplayedNotification(String to, String packetID) {
        if (!JeeOPlusConnection.isGroupJID(to)) {
            super.sendDisplayedNotification(to, packetID);
        } else {
            MultiUserChat groupChat = JeeOPlusConnection.getInstance().getGroupChat(to);
            if (groupChat != null) {
                try {
                    org.jivesoftware.smack.packet.Message msg
                            = new org.jivesoftware.smack.packet.Message(to
                            , org.jivesoftware.smack.packet.Message.Type.groupchat);
                    MessageEvent messageEvent = new MessageEvent();
                    messageEvent.setDisplayed(true);
                    messageEvent.setPacketID(packetID);
                    msg.addExtension(messageEvent);

                    JeeOPlusConnection.getInstance().sendPacket(msg);
                } catch (Exception e) {
                }
            }
        }
    }
}
