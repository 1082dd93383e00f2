/*
 * Builds the XML payload of a rewards query IQ, whose single item carries the connection's current
 * user name, a data id such as one of the two constants, and an optional value. Callers set the id
 * and value before the packet is converted to XML.
 */
package quarivik.jeeoplus.rewards;

import quarivik.jeeoplus.JeeOPlusConnection;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class IQRewards extends IQ {

    public static final String DATAID_GET_INVITE_CODE = "invitecode";
    public static final String DATAID_GET_REFERREDBY_CODE = "referredbycode";
    private String mDataId;
    private String mDataValue;

    public void setDataId(String dataId) {
        mDataId = dataId;
    }

    public void setDataValue(String value) {
        mDataValue = value;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"quarivik:jeeoplus:iq:rewards\">");
        buf.append("<item");

        buf.append(" username=\"").append(JeeOPlusConnection.getInstance().getUserName()).append("\"");
        buf.append(" id=\"").append(mDataId).append("\"");
        // The value attribute is left out entirely when it is null or empty, and only the value
        // goes through XML escaping.
        if (mDataValue != null && !mDataValue.isEmpty()) {
            buf.append(" value=\"").append(StringUtils.escapeForXML(mDataValue)).append("\"");
        }

        buf.append(" />");

        buf.append(getExtensionsXML());
        buf.append("</query>");
        return buf.toString();
    }
}
