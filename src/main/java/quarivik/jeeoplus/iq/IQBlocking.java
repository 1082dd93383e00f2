/*
 * Builds the child element of a blocking request. It writes either a block or an unblock element
 * in the blocking namespace, holding one item for the stored jid, chosen by the isblocking flag.
 */
package quarivik.jeeoplus.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A packet for block/unblock a jid.
 */
public class IQBlocking extends IQ {

    private String jid;
    private boolean isblocking;

    public IQBlocking() {

    }

    public void setJid(String _jid) {
        jid = _jid;
    }

    public void setIsBlocking(boolean _isblocking) {
        isblocking = _isblocking;
    }

    @Override
    public String getChildElementXML() {
        StringBuffer buf = new StringBuffer();
        // The flag defaults to false, which yields an unblock request, so setIsBlocking(true) must
        // be called to block.
        if (isblocking) {
            buf.append("<block xmlns='urn:xmpp:blocking'><item jid='");
            // Escaping keeps quotes or angle brackets in the jid from breaking the single-quoted
            // attribute.
            buf.append(StringUtils.escapeForXML(jid));
            buf.append("'/></block>");
        }
        else {
            buf.append("<unblock xmlns='urn:xmpp:blocking'><item jid='");
            buf.append(StringUtils.escapeForXML(jid));
            buf.append("'/></unblock>");
        }

        return buf.toString();
    }
}
