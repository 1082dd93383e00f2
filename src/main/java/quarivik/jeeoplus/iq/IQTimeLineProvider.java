/*
 * Consumes a timeline extension from the XML stream without building anything from it. It advances
 * the parser until one of these happens, then returns null so the caller gets no extension object:
 * the first closing item tag, the end of the document, or an error.
 */
package quarivik.jeeoplus.iq;

import quarivik.jeeoplus.core.CoreApplication;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/*
* IQ TimeLine Provider, skips the timeline item
*/

public class IQTimeLineProvider implements PacketExtensionProvider {
  @Override
  public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
    boolean done = false;
    new IQTimeLineData();
    boolean checkQuery = true;

    // The parser is only ever moved forward, so the caller resumes reading right after the tag
    // that stopped the loop.
    while (!done)
    {
      try
      {
        int eventType = parser.next();

        if (eventType == XmlPullParser.START_TAG)
        {
          String elementName = parser.getName();

          if (checkQuery)
          {

            if (elementName.equals("item")) {
              checkQuery = false;
            }
          }
        }

        else if (eventType == XmlPullParser.END_TAG)
        {
          String elementName = parser.getName();

          // Any end tag named item stops the loop, whether or not checkQuery has seen its start
          // tag.
          if (elementName.equals("item"))
          {
            done = true;
          }
        }

        else if (eventType == XmlPullParser.END_DOCUMENT)
        {
          break;
        }
      }

      catch (Exception e)
      {
        // A parse error is reported and ends the loop instead of propagating, so the caller still
        // receives null.
        CoreApplication.trackException(e);
        break;
      }
    }

    return null;
  }
}
