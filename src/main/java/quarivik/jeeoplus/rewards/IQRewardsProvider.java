/*
 * Parses a rewards IQ reply by walking pull-parser events up to the closing query tag and keeping
 * the id and value attributes of the item elements. As a side effect it stores an invite code in
 * preferences, while the IQRewards it returns carries none of the parsed data.
 */
package quarivik.jeeoplus.rewards;

import java.util.Locale;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class IQRewardsProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {

        boolean done = false;
        boolean checkQuery = true;
        String dataId = "";
        String dataValue = "";

        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = parser.getName();
                // Only the first query start tag is checked: a null namespace passes, and any
                // namespace other than the rewards constant aborts parsing with an exception.
                if (checkQuery && elementName.equals("query")) {
                    checkQuery = false;
                    String namespace = parser.getNamespace();
                    if (namespace != null && !namespace.equals(JeeOPlusConstants.NAMESPACE_IQ_REWARDS)) {
                        throw new Exception("Unexpected rewards namespace");
                    }
                } else {
                    // Every non-query start tag overwrites both fields, so with several items the
                    // last one wins, and a missing attribute yields null.
                    dataId = parser.getAttributeValue("", "id");
                    dataValue = parser.getAttributeValue("", "value");
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("query")) {
                    done = true;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                // Stops the loop if the stream ends without a closing query tag.
                break;
            }
        }

        // Only an invite-code reply is persisted, upper-cased with a fixed locale so the result
        // does not depend on the device language, e.g. "ab12x" becomes "AB12X".
        if (IQRewards.DATAID_GET_INVITE_CODE.equals(dataId) && dataValue != null) {
            dataValue = dataValue.toUpperCase(Locale.US);
            JeeOPlusPreferences.setString(JeeOPlusPreferences.INVITE_CODE, dataValue);
        }
        return new IQRewards();
    }
}
