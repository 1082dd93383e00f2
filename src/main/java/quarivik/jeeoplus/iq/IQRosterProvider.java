/*
 * Parses a roster result into a RosterPacket whose items also carry profile image and video URLs,
 * region, phone number and status message. An item opens on an item start tag, collects group
 * names from nested group elements, and joins the packet on its matching end tag. After parsing, a
 * new thread stores the packet in the shared roster result. It then either initialises the current
 * user data and sets presence, or, if the data is already initialised, sends the stored presence
 * mode again. Parse failures are tracked, and the partial roster is still stored and returned.
 */
package quarivik.jeeoplus.iq;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parse and process roster results.
 */
public class IQRosterProvider implements IQProvider
{

    public IQRosterProvider() {
    }

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        final RosterPacket roster = new RosterPacket();
        boolean done = false;
        // Holds the item being built between its start and end tags; null when no item is open.
        JeeOPlusItem item = null;

        try {
            while (!done) {
                // Check if "ver" attribute is defined. If so then roster versioning is supported
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(JeeOPlusConstants.IQ_Query)) {
                    String version = parser.getAttributeValue(null, "ver");
                    roster.setVersion(version);
                }
                int eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("item")) {
                        String jid = parser.getAttributeValue("", "jid");
                        String name = parser.getAttributeValue("", "name");
                        // Items without a name are skipped. item is then null, so their group and
                        // end tags are ignored.
                        if (name == null || name.isEmpty()) {
                            continue;
                        }
                        name = CoreHelper.decodeEscapeSequence(name);
                        String profileImageUrl = parser.getAttributeValue("", "profileimage");
                        String region = parser.getAttributeValue("", "region");
                        String phoneNumber = parser.getAttributeValue("", "phoneno");
                        String statusMessage = parser.getAttributeValue("", "statusmessage");
                        String videoUrl = parser.getAttributeValue("", "profilevideourl");
                        statusMessage = CoreHelper.decodeEscapeSequence(statusMessage);

                        item = new JeeOPlusItem(jid, name);
                        item.setProfileImageUrl(profileImageUrl);
                        item.setRegion(region);
                        item.setPhoneNumber(phoneNumber);
                        item.setStatusMessage(statusMessage);
                        item.setProfileVideoUrl(videoUrl);

                        // Set the item status from the ask attribute.
                        String ask = parser.getAttributeValue("", "ask");
                        RosterPacket.ItemStatus status = RosterPacket.ItemStatus.fromString(ask);
                        item.setItemStatus(status);

                        // Set the item type.
                        String subscription = parser.getAttributeValue("", "subscription");
                        // A missing subscription defaults to type none. valueOf throws for any
                        // value that is not an ItemType constant name, and the catch below tracks
                        // that and ends parsing.
                        if(subscription == null) {
                            subscription = "none";
                        }
                        RosterPacket.ItemType type = RosterPacket.ItemType.valueOf(subscription);
                        item.setItemType(type);
                    }
                    if (parser.getName().equals("group") && item != null) {
                        // nextText moves the parser onto the group's end tag, so the loop never
                        // sees that tag; blank group names are dropped.
                        String groupName = parser.nextText();
                        if (groupName != null && groupName.trim().length() > 0) {
                            item.addGroupName(groupName);
                        }
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("item") && item != null) {
                        // An item joins the roster only on its end tag, so an item cut off by an
                        // error or by the end of the document is lost.
                        roster.addRosterItem(item);
                        item = null;
                    }
                    if (parser.getName().equals(JeeOPlusConstants.IQ_Query)) {
                        done = true;
                    }
                }
                else if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        }
        catch (Exception e) {
            // The error is tracked instead of thrown, so items added before it still reach the
            // result below.
            CoreApplication.trackException(e);
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                IQRosterResult resultIQ = IQRosterResult.getInstance();
                // The roster is stored before the current user data is initialised or presence is
                // sent.
                resultIQ.setRosterPacket(roster);

                try {
                    CurrentUserData currentUserData = CurrentUserData.getInstance();
                    // When the current user data is not yet initialised, this roster triggers its
                    // initialisation and an available presence with the stored mode. Otherwise
                    // only the stored presence mode is sent again.
                    if (!currentUserData.isInitialized()) {
                        currentUserData.initialize();
                        currentUserData.setPresenceMode(Presence.Type.available, currentUserData.getUserData().getPresenceMode());
                    } else {
                        JeeOPlusHelper.sendPresenceMode(currentUserData.getUserData().getPresenceMode());
                    }
                } catch (Exception e) {
                    CoreApplication.trackException(e);
                }
            }
        };
        thread.start();

        // Returned at once, while the thread above may still be running.
        return roster;
    }

    /**
     * An inner class, so each instance needs an enclosing provider, which parseIQ supplies. The
     * extra profile fields stay null when their attributes are absent from the item.
     */
    public class JeeOPlusItem extends RosterPacket.Item {
        private String mProfileImageUrl;
        private String mProfileVideoUrl;
        private String mRegion;
        private String mPhoneNumber;
        private String mStatusMessage;

        /**
         * Creates a roster item.
         *
         * @param user the user.
         * @param name the nickname associated to this roster item.
         */
        public JeeOPlusItem(String user, String name) {
            super(user, name);
        }

        public void setProfileImageUrl(String url) {
            mProfileImageUrl = url;
        }

        public String getProfileImageUrl() {
            return mProfileImageUrl;
        }

        public void setProfileVideoUrl(String url) { mProfileVideoUrl = url; }

        public String getProfileVideoUrl() {
            return mProfileVideoUrl;
        }

        public void setRegion(String region) {
            mRegion = region;
        }

        public String getRegion() {
            return mRegion;
        }


        public void setPhoneNumber(String phoneNumber) {
            mPhoneNumber = phoneNumber;
        }

        public String getPhoneNumber() {
            return mPhoneNumber;
        }


        public void setStatusMessage(String status) {
            mStatusMessage = status;
        }

        public String getStatusMessage() {
            return mStatusMessage;
        }
    }
}
