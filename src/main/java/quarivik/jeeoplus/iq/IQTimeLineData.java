/*
 * Builds the fixed child XML of a pubsub publish request to the timeline node. The request wraps
 * publish, item, and an empty timeline element inside a pubsub element.
 */
package quarivik.jeeoplus.iq;

import quarivik.jeeoplus.core.JeeOPlusConstants;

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
        // The output never varies. With P as the pubsub namespace constant and T as the timeline
        // one, it reads <pubsub xmlns="P"><publish node="T"><item><timeline
        // xmlns="T"></timeline></item></publish></pubsub>. The timeline constant therefore serves
        // both as the node name and as the inner element's namespace.
        StringBuilder buf = new StringBuilder();
        buf.append("<").append("pubsub").append(" xmlns=\"").append(JeeOPlusConstants.NAMESPACE_IQ_PUBSUB).append("\">");
        buf.append("<").append("publish").append(" node=\"").append(JeeOPlusConstants.NAMESPACE_IQ_TIMELINE).append("\">");
        buf.append("<item>");
        buf.append("<").append("timeline").append(" xmlns=\"").append(JeeOPlusConstants.NAMESPACE_IQ_TIMELINE).append("\">");
        buf.append("</").append("timeline").append(">");
        buf.append("</item>");
        buf.append("</").append("publish").append(">");
        buf.append("</").append("pubsub").append(">");
        return buf.toString();
    }
}
