/*
 * Keeps a single lazily created roster result for the process and fills its contacts from a Smack
 * roster packet. getInstance creates the instance on first use. reset drops it, so the next
 * getInstance builds a new object with a new RosterContacts.
 */
package quarivik.jeeoplus.iq;

import quarivik.jeeoplus.contacts.RosterContacts;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;

/*
* IQ implementation for roster results
*/

public class IQRosterResult extends IQ {

  private static IQRosterResult mOurInstance = null;
  private RosterContacts mRosterContacts = new RosterContacts();

  /**
   * The instance is created on the first call and is not synchronized. Every later call returns
   * that same object until reset is called.
   */
  public static IQRosterResult getInstance() {
    if (mOurInstance == null)
      mOurInstance = new IQRosterResult();
    return mOurInstance;
  }

  public static void reset() {
    mOurInstance = null;
  }

  private IQRosterResult() {
  }

  @Override
  public String getChildElementXML() {
    return null;
  }

  public void setRosterPacket(RosterPacket packet) {
    // Every call goes into the same RosterContacts object. What happens to contacts from an
    // earlier packet depends on initialize.
    mRosterContacts.initialize(packet);
  }

  public RosterContacts getRosterContacts() {
    return mRosterContacts;
  }
}
