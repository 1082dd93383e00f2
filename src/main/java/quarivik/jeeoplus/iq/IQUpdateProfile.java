package quarivik.jeeoplus.iq;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Sends changed profile fields to the server, one child element per field, named as in the
 * registration form (for example profileimage or profilevideourl).
 */
public class IQUpdateProfile extends IQ {

    private Map<String, String> attributes = new LinkedHashMap<String, String>();

    public IQUpdateProfile() {

    }

    /**
     * A field added twice keeps the last value. A null value is sent as an empty element.
     */
    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"quarivik:jeeoplus:iq:updateprofile\">");
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            buf.append("<").append(entry.getKey()).append(">");
            if (entry.getValue() != null) {
                buf.append(StringUtils.escapeForXML(entry.getValue()));
            }
            buf.append("</").append(entry.getKey()).append(">");
        }
        buf.append(getExtensionsXML());
        buf.append("</query>");
        return buf.toString();
    }
}
