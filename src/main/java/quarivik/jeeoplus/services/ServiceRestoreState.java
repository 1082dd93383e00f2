/*
 * Callbacks for the start and end of a service state restore.
 */
package quarivik.jeeoplus.services;

public interface ServiceRestoreState {
	public void onServiceRestoreBegin();
	
	public void onServiceRestoreEnd();
}
