package quarivik.jeeoplus.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Asks a contact to send its presence to the requester. The jid is the requester's JID;
 * IQPresenceRequestProvider reads it back from the item.
 */
public class IQPresenceRequest extends IQ {

    private String jid;

    public IQPresenceRequest() {

    }

    public void setJid(String _jid) {
        jid = _jid;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"quarivik:jeeoplus:iq:getpresence\">");
        buf.append("<item");
        buf.append(" jid=\"").append(StringUtils.escapeForXML(jid)).append("\"");
        buf.append(" />");
        buf.append(getExtensionsXML());
        buf.append("</query>");
        return buf.toString();
    }
}
