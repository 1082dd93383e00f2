/*
 * Writes one feedback string as the attribute of a single item inside a metrics query element,
 * followed by any packet extensions.
 */
package quarivik.jeeoplus.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Sends the user's account deletion feedback to the metrics service
 */
public class IQMetricsDeleteAccountFeedback extends IQ {

    private String feedback;

    public IQMetricsDeleteAccountFeedback() {

    }

    public void setFeedback(String _feedback) {
        feedback = _feedback;
    }

    @Override
    public String getChildElementXML() {
        StringBuffer buf = new StringBuffer();
        buf.append("<query xmlns=\"quarivik:jeeoplus:iq:metrics:deleteaccount\">");
        buf.append("<item");
        // The feedback is free text, so it is escaped to keep quotes and ampersands inside the
        // double-quoted attribute.
        buf.append(" feedback=\"").append(StringUtils.escapeForXML(feedback)).append("\"");
        buf.append(" />");
        buf.append(getExtensionsXML());
        buf.append("</query>");
        return buf.toString();
    }
}
