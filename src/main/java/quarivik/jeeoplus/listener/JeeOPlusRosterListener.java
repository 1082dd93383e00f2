/*
 * Reacts to Smack roster events: added and deleted entries reload the whole roster from the shared
 * connection, updates are ignored, and presence changes go to the shared roster contacts.
 */
package quarivik.jeeoplus.listener;

import java.util.Collection;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.contacts.RosterContacts;
import quarivik.jeeoplus.iq.IQRosterResult;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

final class JeeOPlusRosterListener implements RosterListener
{
	@Override
	public void entriesAdded(Collection<String> addresses) {
		updateEntries(addresses);
	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {
		updateEntries(addresses);
	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {
	}

	@Override
	public void presenceChanged(Presence presence) {
		IQRosterResult iqRosterResult = IQRosterResult.getInstance();
		RosterContacts rosterContacts = iqRosterResult.getRosterContacts(); 

		rosterContacts.setPresenceStatus(presence);
	}
	
	/**
	 * The changed addresses are not used; any add or delete triggers a full reload.
	 */
	private void updateEntries(Collection<String> addresses)
	{
		JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
		Roster roster = connection.getRoster();
		roster.reload();
	}
}
