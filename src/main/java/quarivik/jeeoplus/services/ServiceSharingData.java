/*
 * Contract for a sharing view: reports sharing, publishing, subscribing or subscribable state,
 * gives a display name, runs share actions, animates its control and handles sharing messages.
 */
package quarivik.jeeoplus.services;

import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;

public interface ServiceSharingData {
	public boolean isInSharingMode();
	
	public boolean isInPublisherMode();
	
	public boolean isInSubscriberMode();
	
	public boolean isAvailableToSubscribe();
	
	public String getSharingDisplayName();
	
	public void shareActions();
	
	public void animateSharingControl(int animation);
	
	public void processSharingMessageData(JeeOPlusMessageStore.JeeOPlusInfoSharingMessageData messageData);
}
