/*
 * Callback receiving the service selector data that was chosen.
 */
package quarivik.jeeoplus.chattools;

import quarivik.jeeoplus.services.ServiceSelectorData;

public interface OnServiceSelectorDataListener {
	
	public void onServiceDataSelected( ServiceSelectorData data );
}
