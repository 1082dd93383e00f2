/*
 * Parses a profile-updated notification by reading the jid attribute from the query's child
 * element. When that jid names someone other than the current user, it starts a thread that
 * notifies the roster contacts of the update. Each parse that reaches the end returns an
 * IQNotifyProfileUpdated holding the parsed jid.
 */
package quarivik.jeeoplus.iq;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.core.JeeOPlusConstants;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public final class IQNotifyProfileUpdatedProvider implements IQProvider {
    public IQNotifyProfileUpdatedProvider() {
    }

    public IQ parseIQ(XmlPullParser parser) throws Exception{
        // Starts empty, so a reply with no child element skips the notification below.
        String fullJid = "";
        boolean done = false;
        boolean checkQuery = true;

        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                String elementName = parser.getName();
                if (checkQuery && elementName.equals(JeeOPlusConstants.IQ_Query)) {
                    checkQuery = false;
                    String namespace = parser.getNamespace();
                    // Only the first query tag's namespace is checked, and a missing namespace is
                    // accepted.
                    if (namespace != null && !namespace.equals(JeeOPlusConstants.NAMESPACE_IQ_NOTIFY_PROFILEUPDATED)) {
                        throw new Exception("Unexpected registered user namespace");
                    }
                } else {
                    // Later child elements overwrite earlier ones, so only the last jid is kept.
                    fullJid = parser.getAttributeValue("", "jid");
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals(JeeOPlusConstants.IQ_Query)) {
                    done = true;
                }
            }
            else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        // Skipped when no jid arrived, when no current user exists, or when the jid is the current
        // user's own name.
        if (fullJid.isEmpty() || CurrentUserData.getInstance() == null
                || fullJid.equals(CurrentUserData.getInstance().getUserName()))
        {
            // Nothing to do
        }
        else {
            final String _fullJid = fullJid;
            // The roster update runs off the parser thread, so parseIQ returns without waiting for
            // it.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    IQRosterResult.getInstance().getRosterContacts().notifyRosterContactUpdated(_fullJid);
                }
            };
            thread.start();
        }

        IQNotifyProfileUpdated iq = new IQNotifyProfileUpdated();
        iq.setJid(fullJid);
        return iq;
    }
}
