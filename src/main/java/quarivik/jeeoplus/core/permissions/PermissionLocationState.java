/*
 * A single-method callback that receives one byte action value for the location state.
 */
package quarivik.jeeoplus.core.permissions;

public interface PermissionLocationState {

    void onPermissionLocationState(byte actionValue);

}
