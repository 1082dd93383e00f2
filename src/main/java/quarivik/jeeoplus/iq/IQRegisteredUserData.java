/*
 * Writes one user name as the username attribute of an item inside a registered-phone user-data
 * query, followed by any extensions.
 */
package quarivik.jeeoplus.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * An IQ packet for registered user's user data.
 */
public class IQRegisteredUserData extends IQ {

    /**
     * Stays null unless setUserName is called; the providers here return this packet without
     * setting it.
     */
    private String userName;

    public IQRegisteredUserData() {

    }

    public void setUserName(String _userName) {
        userName = _userName;
    }

    @Override
    public String getChildElementXML() {
        StringBuffer buf = new StringBuffer();
        buf.append("<query xmlns=\"quarivik:jeeoplus:iq:userdata:registeredphone\">");
        buf.append("<item");
        buf.append(" username=\"").append(StringUtils.escapeForXML(userName)).append("\"");
        buf.append(" />");
        buf.append(getExtensionsXML());
        buf.append("</query>");
        return buf.toString();
    }
}
