/*
 * Parses a user-data IQ result into a UserData record and returns a new IQUserData to Smack.
 * Before returning, it hands the record to the JeeOPlusUserData singleton on a new thread. The
 * parser is walked until the closing query tag. The first query start tag only has its namespace
 * checked, and every other start tag supplies the record's attributes.
 */
package quarivik.jeeoplus.iq;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/*
* User data IQ provider, hands the parsed user data to the data store
*/

public final class IQUserDataProvider implements IQProvider {

  public IQUserDataProvider() {
  }

  public IQ parseIQ(XmlPullParser parser) throws Exception {
    JeeOPlusUserData.UserData userData = new JeeOPlusUserData.UserData();

    boolean done = false;
    boolean checkQuery = true;
    while (!done) {
      try {
        int eventType = parser.next();

        if (eventType == XmlPullParser.START_TAG) {
          String elementName = parser.getName();
          // Only the first query start tag takes this branch. A null namespace is accepted. A
          // different namespace throws, and the catch below turns that into the end of parsing,
          // keeping whatever fields were read so far.
          if (checkQuery && elementName.equals(JeeOPlusConstants.IQ_Query)) {
            checkQuery = false;
            String namespace = parser.getNamespace();
            if (namespace != null) {
              if (!namespace.equals(JeeOPlusConstants.NAMESPACE_IQ_USERDATA))
                throw new Exception("Unexpected user data namespace");
            }
          } else {
            // Every start tag except the first query lands here and overwrites all fields, so with
            // several child elements the last one's attributes win. An attribute that is absent
            // comes back null from the parser.
            userData.mRegion = parser.getAttributeValue("", "region");
            userData.mPhoneNumber = parser.getAttributeValue("", "phone");
            userData.mUserName = parser.getAttributeValue("", "username");
            // A non-empty username is rewritten as a bare JID in the app's domain. Null or empty
            // values are kept as they are.
            if (userData.mUserName != null && !userData.mUserName.isEmpty())
              userData.mUserName = JeeOPlusConnection.getBareJID(userData.mUserName, quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN);

            userData.mDisplayName = CoreHelper.decodeEscapeSequence(parser.getAttributeValue("", "profilename"));
            userData.mStatusMessage = CoreHelper.decodeEscapeSequence(parser.getAttributeValue("", "status"));
            userData.mDisplayImageUrl = CoreHelper.decodeEscapeSequence(parser.getAttributeValue("", "image"));
            userData.mDisplayVideoUrl = CoreHelper.decodeEscapeSequence(parser.getAttributeValue("", "profilevideourl"));

            // The display number is built from the region and phone values read from this same
            // tag.
            userData.mDisplayPhoneNumber = JeeOPlusHelper.createPhoneNumber(userData.mRegion, userData.mPhoneNumber);
          }

        } else if (eventType == XmlPullParser.END_TAG) {
          String elementName = parser.getName();

          if (elementName.equals(JeeOPlusConstants.IQ_Query)) {
            done = true;
          }
        } else if (eventType == XmlPullParser.END_DOCUMENT) {
          break;
        }
      }
      catch (Exception e) {
        // Errors are reported rather than rethrown, so a partly filled record still goes to the
        // data store.
        CoreApplication.trackException(e);
        break;
      }
    } // while

    final JeeOPlusUserData.UserData userDataCopy = userData;
    // The data store runs on its own thread, so parseIQ returns without waiting for it. The final
    // copy exists only so the anonymous class can capture the record.
    Thread thread = new Thread() {
      public void run() {
        JeeOPlusUserData.getInstance().processUserData(userDataCopy);
      }
    };
    thread.start();

    return new IQUserData();
  }
}
