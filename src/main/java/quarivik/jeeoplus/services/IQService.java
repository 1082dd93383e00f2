/*
 * Base for IQ packets that carry an integer region. Subclasses call appendRegion while building
 * XML: region 3 gives <region>3</region>, and 0 if setRegion never ran.
 */
package quarivik.jeeoplus.services;

import org.jivesoftware.smack.packet.IQ;

/**
 * Base IQ service class.
 */
public abstract class IQService extends IQ
{
    protected int mRegion;

    public void setRegion(int region) {
        mRegion = region;
    }

    protected void appendRegion(final StringBuilder buf) {
        buf.append("<region>").append(mRegion).append("</region>");
    }
}
