/*
 * Replacement of Smack 3.2.1's org.jivesoftware.smack.packet.RosterPacket (compiled ahead of the
 * smack jar) that adds the roster version of the later Smack 3 API (setVersion, written as the
 * query's "ver" attribute). The other members are the ones Smack 3.2.1's own classes and the app
 * call: a jabber:iq:roster query with its items.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class RosterPacket extends IQ {

    private final List<Item> rosterItems = new ArrayList<Item>();
    private String version;

    public void addRosterItem(Item item) {
        synchronized (rosterItems) {
            rosterItems.add(item);
        }
    }

    /**
     * An unmodifiable copy of the items.
     */
    public Collection<Item> getRosterItems() {
        synchronized (rosterItems) {
            return Collections.unmodifiableList(new ArrayList<Item>(rosterItems));
        }
    }

    /**
     * The roster version the server gave, or null when the server does not version rosters.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"jabber:iq:roster\"");
        if (version != null) {
            buf.append(" ver=\"").append(StringUtils.escapeForXML(version)).append("\"");
        }
        buf.append(">");
        synchronized (rosterItems) {
            for (Item item : rosterItems) {
                buf.append(item.toXML());
            }
        }
        buf.append("</query>");
        return buf.toString();
    }

    /**
     * One contact: its JID, nickname, subscription type, pending subscription request and groups.
     */
    public static class Item {
        private String user;
        private String name;
        private ItemType itemType;
        private ItemStatus itemStatus;
        private final Set<String> groupNames = new CopyOnWriteArraySet<String>();

        public Item(String user, String name) {
            this.user = user.toLowerCase();
            this.name = name;
        }

        public String getUser() {
            return user;
        }

        public String getName() {
            return name;
        }

        public ItemType getItemType() {
            return itemType;
        }

        public void setItemType(ItemType itemType) {
            this.itemType = itemType;
        }

        public ItemStatus getItemStatus() {
            return itemStatus;
        }

        public void setItemStatus(ItemStatus itemStatus) {
            this.itemStatus = itemStatus;
        }

        public Set<String> getGroupNames() {
            return Collections.unmodifiableSet(groupNames);
        }

        public void addGroupName(String groupName) {
            groupNames.add(groupName);
        }

        public void removeGroupName(String groupName) {
            groupNames.remove(groupName);
        }

        public String toXML() {
            StringBuilder buf = new StringBuilder();
            buf.append("<item jid=\"").append(StringUtils.escapeForXML(user)).append("\"");
            if (name != null) {
                buf.append(" name=\"").append(StringUtils.escapeForXML(name)).append("\"");
            }
            if (itemType != null) {
                buf.append(" subscription=\"").append(itemType).append("\"");
            }
            if (itemStatus != null) {
                buf.append(" ask=\"").append(itemStatus).append("\"");
            }
            buf.append(">");
            for (String groupName : groupNames) {
                buf.append("<group>").append(StringUtils.escapeForXML(groupName)).append("</group>");
            }
            buf.append("</item>");
            return buf.toString();
        }
    }

    /**
     * The subscription type of an item; remove asks the server to delete the item.
     */
    public static enum ItemType {
        none,
        to,
        from,
        both,
        remove
    }

    /**
     * A subscription request to or from the contact that is still pending (the item's "ask"
     * attribute).
     */
    public static class ItemStatus {
        public static final ItemStatus SUBSCRIPTION_PENDING = new ItemStatus("subscribe");
        public static final ItemStatus UNSUBSCRIPTION_PENDING = new ItemStatus("unsubscribe");

        private final String value;

        private ItemStatus(String value) {
            this.value = value;
        }

        /**
         * The status for an "ask" value, or null for none or an unknown one.
         */
        public static ItemStatus fromString(String value) {
            if (value == null) {
                return null;
            }
            value = value.toLowerCase();
            if (SUBSCRIPTION_PENDING.value.equals(value)) {
                return SUBSCRIPTION_PENDING;
            }
            if (UNSUBSCRIPTION_PENDING.value.equals(value)) {
                return UNSUBSCRIPTION_PENDING;
            }
            return null;
        }

        public String toString() {
            return value;
        }
    }
}
