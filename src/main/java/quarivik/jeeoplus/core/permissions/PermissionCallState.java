/*
 * A callback that receives a byte action value plus an accompanying data object.
 */
package quarivik.jeeoplus.core.permissions;

public interface PermissionCallState {

    void onPermissionCallState(byte actionValue, Object data);

}
