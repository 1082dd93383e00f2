/*
 * Holds a list of user entries and writes each one as an item element inside a registered-user
 * query. Every item gets region and phone attributes, plus a username attribute when the name is
 * non-empty.
 */
package quarivik.jeeoplus.iq;

import java.util.ArrayList;
import java.util.Iterator;

import quarivik.jeeoplus.CommonUserData;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Used to send phone numbers to the registration service
 */
public class IQRegisteredUser extends IQ {

    /**
     * setAttributes stores the caller's list object itself, so later changes to that list appear
     * in the XML.
     */
    private ArrayList<CommonUserData> attributes;

    public IQRegisteredUser() {
        attributes = new ArrayList<CommonUserData>();
    }

    public ArrayList<CommonUserData> getAttributes() {
        return attributes;
    }

    public void setAttributes(ArrayList<CommonUserData> attributes) {
        this.attributes = attributes;
    }

    public void addAttribute(CommonUserData entry) {
        attributes.add(entry);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"quarivik:jeeoplus:iq:registereduser\">");

        // A null or empty list still produces an empty query element.
        if (attributes != null && attributes.size() > 0) {
            Iterator<CommonUserData> it = attributes.iterator();
            while (it.hasNext()) {
                CommonUserData entry = it.next();
                buf.append("<item");
                buf.append(" region=\"").append(StringUtils.escapeForXML(entry.mRegion)).append("\"");
                buf.append(" phone=\"").append(StringUtils.escapeForXML(entry.mPhoneNumber)).append("\"");
                // mUserName must be non-null here; an empty string leaves out the username
                // attribute.
                if (!entry.mUserName.isEmpty()) {
                    buf.append(" username=\"").append(StringUtils.escapeForXML(entry.mUserName)).append("\"");
                }

                buf.append(" />");
            }
        }

        buf.append(getExtensionsXML());
        buf.append("</query>");

        return buf.toString();
    }
}
