/*
 * Builds a metrics query with three single-attribute item elements, for user name, data and
 * last-used time, followed by any extensions.
 */
package quarivik.jeeoplus.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Sends usage data to the metrics service
 */
public class IQMetricsService extends IQ {

    private String data;
    /**
     * Appended unescaped as a plain long; if never set it is written as 0.
     */
    private long lastusedInSec;
    private String username;

    public IQMetricsService() {

    }

    public void setUserName(String _username) {
        username = _username;
    }

    public void setData(String _data) {
        data = _data;
    }

    public void setLastUsedTime(long _lastusedInSec) {
        lastusedInSec = _lastusedInSec;
    }

    @Override
    public String getChildElementXML() {
        StringBuffer buf = new StringBuffer();
        buf.append("<query xmlns=\"quarivik:jeeoplus:iq:metrics:service2\">");
        buf.append("<item");
        // Both string fields pass through escapeForXML so that their text stays inside the
        // double-quoted attributes.
        buf.append(" username=\"").append(StringUtils.escapeForXML(username)).append("\"");
        buf.append(" />");
        buf.append("<item");
        buf.append(" data=\"").append(StringUtils.escapeForXML(data)).append("\"");
        buf.append(" />");
        buf.append("<item");
        buf.append(" lastused=\"").append(lastusedInSec).append("\"");
        buf.append(" />");
        buf.append(getExtensionsXML());
        buf.append("</query>");
        return buf.toString();
    }
}
