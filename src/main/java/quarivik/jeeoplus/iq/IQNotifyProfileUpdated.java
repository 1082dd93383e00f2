package quarivik.jeeoplus.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Tells a contact that the sender's profile changed, so the contact fetches it again. The jid is
 * the sender's bare JID; IQNotifyProfileUpdatedProvider reads it back from the item.
 */
public class IQNotifyProfileUpdated extends IQ {

    private String jid;

    public IQNotifyProfileUpdated() {

    }

    public void setJid(String _jid) {
        jid = _jid;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"quarivik:jeeoplus:iq:notifyprofileupdated\">");
        buf.append("<item");
        buf.append(" jid=\"").append(StringUtils.escapeForXML(jid)).append("\"");
        buf.append(" />");
        buf.append(getExtensionsXML());
        buf.append("</query>");
        return buf.toString();
    }
}
