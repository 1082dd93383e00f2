/*
 * Drives the registration flow on successful IQ results, choosing a path by packet ID. A
 * registration-form result logs in with the form's credentials, stores the user, loads the
 * current-user data, and sends a roster SET of the phone contacts. That roster's result comes back
 * here and tells the registration activity to finish. The activity given to setCurrentActivity is
 * the shared state across these steps. Add-to-favourites results reload the roster, and
 * profile-update results are ignored.
 */
package quarivik.jeeoplus.listener;

import java.util.ArrayList;

import quarivik.jeeoplus.CommonUserData;
import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.contacts.PhoneContacts;
import quarivik.jeeoplus.contacts.PhoneContactsController;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.datastore.JeeOPlusDB;
import quarivik.jeeoplus.registration.RegistrationPage2Activity;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket;

/*
* IQ ResultListener, handles successful IQ responses
*/

public final class IQResultListener implements PacketListener {

  /**
   * Null when no registration screen is waiting. The registration-form and roster paths clear it
   * after telling the activity; handleError uses it without clearing it.
   */
  private RegistrationPage2Activity mCurrentActivity;

  public void setCurrentActivity(RegistrationPage2Activity currentActivity) {
    this.mCurrentActivity = currentActivity;
  }

  public void resetCurrentActivity() {
    this.mCurrentActivity = null;
  }

  @Override
  public void processPacket(Packet packet) {

    // IDs not listed here, such as the registered-user request, are ignored by this listener.
    if (packet.getPacketID().equals(JeeOPlusConstants.PACKETID_REGISTRATION_FORM))
    {

      handleRegistrationForm();
    }
    else
      if (packet.getPacketID().equals(JeeOPlusConstants.PACKETID_PROFILE_UPDATE))
      {
        handleUpdateProfile();
      }
      else
        if (packet.getPacketID().equals(JeeOPlusConstants.PACKETID_ROSTER_REGISTRATION))
        {
          handleRosterRegistration();
        }
        else
          if (packet.getPacketID().equals(JeeOPlusConstants.PACKETID_ROSTER_ADDTOFAVORITES))
          {
            handleRosterAddToFavorites();
          }
  }

  /**
   * Static pass-through to PhoneContactsController. IQErrorListener makes the same controller call
   * with an empty list when that request fails.
   */
  public static void handleRegisteredUserRequest(ArrayList<CommonUserData> registeredContactList) {

    PhoneContactsController phoneContactsController = PhoneContactsController.getInstance();
    phoneContactsController.handleRegisteredUserRequest(registeredContactList);
  }

  /**
   * Called by IQErrorListener. It does nothing when no activity is set and leaves the activity
   * reference in place.
   */
  public void handleError(int error, boolean blocking, int resId) {

    if (mCurrentActivity != null)
      mCurrentActivity.finishRegistrationProcess(error, blocking, resId);
  }

  private void handleRegistrationForm() {

    JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
    UserDataForm form = conn.getRegistrationForm();

    // Stays false if setUserInfo or login throws. The user is stored in either case, with this
    // flag passed to addUser.
    boolean loginFlag = false;

    try {
      conn.setUserInfo(form.getUsername(), form.getPassword(), JeeOPlusConstants.DEFAULT_RESOURCE);
      conn.login();
      loginFlag = true;
    }
    catch (Exception e) {
      // login failure is reported through loginFlag
    }

    JeeOPlusDB db = JeeOPlusDB.getInstance();
    db.addUser(form, loginFlag);

    if (loginFlag)
    {

      try
      {
        // The current-user data is reset before loading, for the account that has just logged in.
        // If loading fails it is reset again, and the activity shows a network error and is
        // released.
        CurrentUserData.reset();
        CurrentUserData curData = CurrentUserData.getInstance();
        curData.initialize();
      }

      catch (Exception e)
      {
        CoreApplication.trackException(e);
        // If current user data fails to load, it is cleared and the activity shows an error.
        CurrentUserData.reset();
        if (mCurrentActivity != null)
          mCurrentActivity.showRegistrationErrorUI(null, mCurrentActivity.getString(R.string.error_no_network_connection), null, loginFlag);
        resetCurrentActivity();
        return;
      }

      PhoneContactsController phoneContactsController = PhoneContactsController.getInstance();
      // The call is synchronous, so the full contact list is available before the roster packet is
      // built.
      ArrayList<PhoneContacts.ContactInfo> contactList = phoneContactsController.fetchPhoneContactsSync(2, true);

      // With no contacts there is nothing to register, so registration goes on as after the roster.
      if (contactList.isEmpty())
      {
        // With no contacts, no roster is sent, and the flow ends exactly as if the roster result
        // had arrived.
        handleRosterRegistration();
        return;
      }

      RosterPacket rosterPacket = new RosterPacket();
      rosterPacket.setType(IQ.Type.SET);
      // This packet ID makes the server's reply return to processPacket, or to IQErrorListener,
      // under roster registration, which is how the flow continues.
      rosterPacket.setPacketID(JeeOPlusConstants.PACKETID_ROSTER_REGISTRATION);

      String ownRegion = form.getFormData(UserDataForm.eElementType.REGION).mValue;
      String ownPhoneNumber = form.getFormData(UserDataForm.eElementType.PHONE_NUMBER).mValue;

      // If the only contact is the user's own number, the packet is still sent, with no items.
      for (PhoneContacts.ContactInfo info : contactList)
      {
        // skip the user's own number
        if (info.mRegion.equals(ownRegion) && info.mPhoneNumber.equals(ownPhoneNumber))
          continue;

        // Each contact becomes a two-way roster item. The number is the first constructor argument
        // and the region the second.
        RosterPacket.Item item = new RosterPacket.Item(info.mPhoneNumber, info.mRegion);
        item.setItemType(RosterPacket.ItemType.both);

        rosterPacket.addRosterItem(item);
      }

      // On success the activity is kept, because the roster result finishes the flow. On failure
      // the current-user data is cleared, and the activity shows a network error and is released.
      try {
        conn.sendPacket(rosterPacket);
      }
      catch (Exception e) {
        CurrentUserData.reset();
        if (mCurrentActivity != null)
          mCurrentActivity.showRegistrationErrorUI(null, mCurrentActivity.getString(R.string.error_no_network_connection), null, loginFlag);
        resetCurrentActivity();
      }
    }
    else
    {
      // Login failed: the activity gets the form with false and is then released.
      if (mCurrentActivity != null)
        mCurrentActivity.finishRegistrationProcess(form, false);
      resetCurrentActivity();
    }
  }

  private void handleRosterRegistration() {

    if (mCurrentActivity != null)
      mCurrentActivity.handleRosterRegistration();
    resetCurrentActivity();
  }

  private void handleRosterAddToFavorites() {

    JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
    Roster roster = conn.getRoster();
    // After a favourite is added, the roster is reloaded from the server.
    roster.reload();
  }

  private void handleUpdateProfile() {

    // no action needed on profile update results
  }
}
