package quarivik.jeeoplus.iq;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Asks the server for the profile data of users, one item per user name. The reply is parsed by
 * IQUserDataProvider in the same namespace.
 */
public class IQUserData extends IQ {

    private ArrayList<String> userNames = new ArrayList<String>();

    public IQUserData() {

    }

    /**
     * Adds one user name, the part of the JID before the '@'.
     */
    public void addAttribute(String userName) {
        userNames.add(userName);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"quarivik:jeeoplus:iq:userdata\">");
        for (String userName : userNames) {
            buf.append("<item");
            buf.append(" username=\"").append(StringUtils.escapeForXML(userName)).append("\"");
            buf.append(" />");
        }
        buf.append(getExtensionsXML());
        buf.append("</query>");
        return buf.toString();
    }
}
