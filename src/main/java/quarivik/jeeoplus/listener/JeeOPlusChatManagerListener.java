/*
 * Attaches the connection's JeeOPlusMessageListener to chats opened by the other side, unless a
 * listener of that class is already on the chat. Chats created locally are left unchanged.
 */
package quarivik.jeeoplus.listener;

import java.util.Collection;

import quarivik.jeeoplus.JeeOPlusConnection;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;

/*
* Chat manager listener
*/
public class JeeOPlusChatManagerListener implements ChatManagerListener {

  public void chatCreated(Chat chat, boolean createdLocally) {

    if (!createdLocally)
    {
      boolean exists = false;
      // The scan matches by class rather than identity, so any JeeOPlusMessageListener already on
      // the chat counts. This keeps the listener from being added twice.
      Collection<MessageListener> messageListeners = chat.getListeners();
      for (MessageListener messageListener : messageListeners)
      {
        if (messageListener instanceof JeeOPlusMessageListener)
        {
          exists = true;
          break;
        }
      }

      // attach the app's message listener to remotely created chats once
      if (!exists)
      {
        JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
        
        chat.addMessageListener(conn.getJeeOPlusMessageListener());
      }
    }
  }

}
