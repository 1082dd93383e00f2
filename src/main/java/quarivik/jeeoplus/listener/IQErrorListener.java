/*
 * Turns IQ error responses into user feedback, choosing the handling by packet ID. For the
 * registration form, five error-code groups each send a specific message to the connection's
 * IQResultListener as a blocking error. Roster-registration errors go to the same listener as
 * non-blocking. A failed registered-user query is answered with an empty list to
 * PhoneContactsController. The other listed IDs are read and ignored.
 */
package quarivik.jeeoplus.listener;

import java.util.ArrayList;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.contacts.PhoneContactsController;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;

/*
* IQ ErrorListener, handles IQ error responses
*/

public class IQErrorListener implements PacketListener {
  @Override
  public void processPacket(Packet packet) {

    String packetId = packet.getPacketID();

    JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
    // Errors go through the connection's own result listener, and so reach whichever registration
    // activity that listener currently holds, if any.
    IQResultListener resultListener = conn.getIQResultListener();

    if (packetId.equals(JeeOPlusConstants.PACKETID_REGISTRATION_FORM))
    {
      XMPPError error = packet.getError();

      if (error != null)
      {
        // A registration code that matches none of the checks below falls through, and nothing is
        // reported.
        int code = error.getCode();

        // conflict or already registered
        if ((code == JeeOPlusConstants.ERROR_EMAIL_ID_ALREADY_EXISTS) || (code == JeeOPlusConstants.ERROR_PHONE_NO_ALREADY_EXISTS))
        {
          // Every registration-form error passes true for blocking. The resource ID chooses the
          // message the activity shows.
          resultListener.handleError(code, true, R.string.registration_error_user_phone_number_exits);
          return;
        }
        
        if (code == JeeOPlusConstants.ERROR_IMEI_NO_NOT_VALID)
        {
          // Each registration failure except the already-exists case is also sent to
          // trackException before the activity is told.
          CoreApplication.trackException(new Exception("imei not valid"));
          resultListener.handleError(code, true, R.string.registration_error_failed_to_register);
          return;
        }
        
        if (code == JeeOPlusConstants.ERROR_REMOTE_SERVER_TIMEOUT)
        {
          CoreApplication.trackException(new Exception("remote server timeout"));
          resultListener.handleError(code, true, R.string.error_failed_to_connect);
          return;
        } 
        
        if (code == JeeOPlusConstants.ERROR_INVALID_EMAIL)
        {
          CoreApplication.trackException(new Exception("email not valid"));
          resultListener.handleError(code, true, R.string.registration_invalid_emailaddress);
          return;
        }

        if (code == JeeOPlusConstants.ERROR_SERVER_INTERNAL)
        {
          CoreApplication.trackException(new Exception("internal server error"));
          resultListener.handleError(code, true, R.string.error_internal_server);
          return;	
        }
      }
    }
    else
      if (packetId.equals(JeeOPlusConstants.PACKETID_PROFILE_UPDATE))
      {
        // nothing to do here
        packet.getError();
      }
      else
        if (packetId.equals(JeeOPlusConstants.PACKETID_ROSTER_REGISTRATION))
        {
          XMPPError error = packet.getError();
          if (error != null)
          {
            // Roster errors pass false for blocking, unlike registration-form errors.
            resultListener.handleError(error.getCode(), false, R.string.registration_roster_error);
          }
        }
        else
          if (packetId.equals(JeeOPlusConstants.PACKETID_ROSTER_ADDTOFAVORITES))
          {
            packet.getError();
          }
          else
            if (packetId.equals(JeeOPlusConstants.PACKETID_GET_REGISTEREDUSER))
            {
              packet.getError();

              // On failure the controller still receives a list, just an empty one, through the
              // same call that carries the registered users on success.
              PhoneContactsController phoneContactsController = PhoneContactsController.getInstance();

              // report an empty list of registered users
              phoneContactsController.handleRegisteredUserRequest(new ArrayList<>());
            }
            else
              if (packetId.equals(JeeOPlusConstants.PACKETID_SERVICE_SHOPPING_GETDATA))
              {
                packet.getError();
              }
  }
}
