/*
 * Parses a registered-user reply into a list of user entries, one per child element of the query.
 * Non-empty usernames are reduced to bare jids, and null usernames are stored as empty strings.
 * The finished list goes to the result listener on a new thread and is also returned inside an
 * IQRegisteredUser, so both hold the same list object.
 */
package quarivik.jeeoplus.iq;

import java.util.ArrayList;

import quarivik.jeeoplus.CommonUserData;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.listener.IQResultListener;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public final class IQRegisteredUserProvider implements IQProvider {
    public IQRegisteredUserProvider() {
        super();
    }

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // Declared final so the worker thread below can capture it; it is handed off only after
        // parsing ends.
        final ArrayList<CommonUserData> registeredUsers = new ArrayList<>();
        boolean done = false;
        boolean checkQuery = true;

        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                String elementName = parser.getName();
                if (checkQuery && elementName.equals(JeeOPlusConstants.IQ_Query)) {
                    checkQuery = false;
                    String namespace = parser.getNamespace();
                    // Only the first query tag's namespace is checked, and a null namespace
                    // passes.
                    if (namespace != null && !namespace.equals(JeeOPlusConstants.NAMESPACE_IQ_REGISTERED_USER)) {
                        throw new Exception("Unexpected registered user namespace");
                    }
                } else {
                    String region = parser.getAttributeValue("", "region");
                    String phone = parser.getAttributeValue("", "phone");
                    String username = parser.getAttributeValue("", "username");
                    if (username != null && !username.isEmpty()) {
                        username = JeeOPlusConnection.getBareJID(username, quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN);
                    }

                    // Every non-query start tag yields one entry, so an unexpected child element
                    // also adds an entry whose region or phone may be null.
                    CommonUserData userData = new CommonUserData();
                    userData.mRegion = region;
                    userData.mPhoneNumber = phone;
                    // The empty-string default lets IQRegisteredUser serialise this entry, since
                    // it calls isEmpty on mUserName.
                    userData.mUserName = (username == null)? "": username;
                    registeredUsers.add(userData);
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals(JeeOPlusConstants.IQ_Query)) {
                    done = true;
                }
            }
            else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        // The listener runs off the parser thread, so parseIQ returns the packet without waiting
        // for it.
        Thread thread = new Thread() {
            @Override
            public void run() {
                IQResultListener.handleRegisteredUserRequest(registeredUsers);
            }
        };
        thread.start();

        IQRegisteredUser iq = new IQRegisteredUser();
        iq.setAttributes(registeredUsers);
        return iq;
    }
}
