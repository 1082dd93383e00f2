/*
 * A single-method callback that receives one byte action value for the camera state.
 */
package quarivik.jeeoplus.core.permissions;

public interface PermissionCameraState {

    void onPermissionCameraState(byte actionValue);

}
