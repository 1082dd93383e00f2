package quarivik.jeeoplus.iq;

import org.jivesoftware.smack.packet.IQ;

/**
 * This file defines IQTimeLineData
 */
public class IQTimeLineData extends IQ {
    private long mId;

    public IQTimeLineData() {
    }

    public void setId(long id) {
        mId = id;
    }

    @Override
    public String getChildElementXML() {
        // Builds a pubsub publish to the timeline node whose single item carries an empty timeline
        // element in the timeline namespace.
        StringBuilder buf = new StringBuilder();
        buf.append("<").append("pubsub").append(" xmlns=\"").append("http://jabber.org/protocol/pubsub").append("\">");
        buf.append("<").append("publish").append(" node=\"").append("http://jabber.org/protocol/timeline").append("\">");
        buf.append("<item>");
        buf.append("<").append("timeline").append(" xmlns=\"").append("http://jabber.org/protocol/timeline").append("\">");
        buf.append("</").append("timeline").append(">");
        buf.append("</item>");
        buf.append("</").append("publish").append(">");
        buf.append("</").append("pubsub").append(">");
        return buf.toString();
    }
}
