/*
 * A single-method callback that receives one byte action value for the storage state.
 */
package quarivik.jeeoplus.core.permissions;

public interface PermissionStorageState {

    void onPermissionStorageState(byte actionValue);

}
