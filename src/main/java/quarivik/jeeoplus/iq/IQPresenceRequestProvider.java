/*
 * Parses a presence request by taking the jid attribute from the query's child element. When the
 * jid names someone other than the current user, it records a presence request for that jid on a
 * new thread. Each parse that reaches the end returns an IQPresenceRequest carrying the jid.
 */
package quarivik.jeeoplus.iq;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.core.JeeOPlusConstants;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public final class IQPresenceRequestProvider implements IQProvider {
    public IQPresenceRequestProvider() {

    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception{
        // Starts empty, so a query without a child element records nothing.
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
                    // let through.
                    if (namespace != null && !namespace.equals(JeeOPlusConstants.NAMESPACE_IQ_GET_PRESENCE)) {
                        throw new Exception("Unexpected get presence namespace");
                    }
                }
                else {
                    // Each later child element overwrites this, so the last jid wins.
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

        // Drops requests with an empty jid, those arriving before a current user exists, and those
        // naming the user's own name.
        if (fullJid.isEmpty() || CurrentUserData.getInstance() == null
                || fullJid.equals(CurrentUserData.getInstance().getUserName()))
        {
            // Nothing to do
        }
        else {
            final String _fullJid = fullJid;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // getInstance is called again on the worker thread, so it uses whichever
                    // instance exists when the thread runs.
                    CurrentUserData.getInstance().addPresenceRequest(_fullJid);
                }
            };
            thread.start();
        }

        IQPresenceRequest iq = new IQPresenceRequest();
        iq.setJid(fullJid);
        return iq;
    }
}
