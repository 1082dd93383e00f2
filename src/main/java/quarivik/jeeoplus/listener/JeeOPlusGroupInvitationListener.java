/*
 * Joins each group chat it is invited to: reuses the known MultiUserChat for the room or creates
 * and registers one, records the group with the invitation reason and joins under the account's
 * user name. Any failure is only tracked.
 */
package quarivik.jeeoplus.listener;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.groupchat.GroupChatHelper;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class JeeOPlusGroupInvitationListener implements InvitationListener
{
	@Override
	public void invitationReceived(Connection conn, String grpName, String inviter, String reason, String pass, Message invitation)
	{
		try
		{
			MultiUserChat multiUserChat = JeeOPlusConnection.getInstance().getGroupChat(grpName);

			if(multiUserChat == null)
			{
				multiUserChat = new MultiUserChat(JeeOPlusConnection.getInstance().getConnection(),grpName);
				JeeOPlusConnection.getInstance().addGroupChat(multiUserChat);
			}
			else
			{
				// For a known room only its entry in the preferences group list is updated.
				GroupChatHelper.updatePreferencesGroupList(grpName);
			}
			JeeOPlusConnection.getInstance().addNewGroup(grpName,reason);
			multiUserChat.join(JeeOPlusConnection.getInstance().getUserName());
		}
		catch(Exception e)
		{
			CoreApplication.trackException(e);
		}
	}
}
