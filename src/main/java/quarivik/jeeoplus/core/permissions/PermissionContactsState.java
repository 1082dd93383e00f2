/*
 * A single-method callback that receives one byte action value for the contacts state.
 */
package quarivik.jeeoplus.core.permissions;

public interface PermissionContactsState {

    void onPermissionContactsState(byte actionValue);

}
