/*
 * A single-method callback that receives one byte action value for the SMS state.
 */
package quarivik.jeeoplus.core.permissions;

public interface PermissionSmsState {

    void onPermissionSmsState(byte actionValue);

}
