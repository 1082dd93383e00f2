/*
 * Runs a caller's action once the permissions for a request code are held. The byte id and
 * optional data are stored until doAction dispatches them to the matching Permission*State
 * callback that this activity must implement. On API 23 and up only the permissions not yet
 * granted are requested from the system; on older releases, or when nothing is outstanding, the
 * action runs at once.
 */
package quarivik.jeeoplus.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import quarivik.jeeoplus.core.permissions.PermissionCallState;
import quarivik.jeeoplus.core.permissions.PermissionCameraState;
import quarivik.jeeoplus.core.permissions.PermissionContactsState;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.permissions.PermissionLocationState;
import quarivik.jeeoplus.core.permissions.PermissionSmsState;
import quarivik.jeeoplus.core.permissions.PermissionStorageState;

public class JeeOPlusPermissionActivity extends JeeOPlusActivity {

	private Object mActionData;
	private byte mActionId = 0;

	public void doActionWithCameraPermission(byte id) {
		doActionWithPermission(PermissionHelper.PERMISSION_RESULT_CAMERA, id);
	}

	/**
	 * The pending id and data are cleared before dispatch, so a callback that starts a new request
	 * is not wiped. An unknown code clears them without calling anything, and a missing interface
	 * throws ClassCastException.
	 */
	public void doAction(int requestCode) {
		byte id = mActionId;
		Object data = mActionData;
		mActionId = 0;
		mActionData = null;
		switch (requestCode) {
			case PermissionHelper.PERMISSION_RESULT_CAMERA:
				((PermissionCameraState) this).onPermissionCameraState(id);
				break;
			case PermissionHelper.PERMISSION_RESULT_CALL:
				((PermissionCallState) this).onPermissionCallState(id, data);
				break;
			case PermissionHelper.PERMISSION_RESULT_SMS:
				((PermissionSmsState) this).onPermissionSmsState(id);
				break;
			case PermissionHelper.PERMISSION_RESULT_LOCATION:
				((PermissionLocationState) this).onPermissionLocationState(id);
				break;
			case PermissionHelper.PERMISSION_RESULT_STORAGE:
				((PermissionStorageState) this).onPermissionStorageState(id);
				break;
			case PermissionHelper.PERMISSION_RESULT_CONTACTS:
				((PermissionContactsState) this).onPermissionContactsState(id);
				break;
		}
		return;
	}

	public void requestPermission(int requestCode) {
		doActionWithPermission(requestCode, PermissionHelper.IGNORE_ACTION);
		return;
	}

	public boolean isPermissionGranted(String permission) {
		// Below API 23 permissions are granted at install, so this always returns true there.
		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
				(ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED));
	}

	public void doActionWithPermission(int requestCode, byte id) {
		doActionWithPermission(requestCode, id, null);
	}

	public void doActionWithPermission(int requestCode, byte id, Object data) {
		// Stored before any request so doAction can find them when it runs, now or later.
		mActionId = id;
		mActionData = data;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> permissions = getOutstandingPermissionsList(this, requestCode);
			if (permissions.isEmpty()) {
				doAction(requestCode);
			}
			else {
				ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]),
						requestCode);
			}
		}
		else {
			doAction(requestCode);
		}
		return;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static List<String> getOutstandingPermissionsList(Context context, int requestCode) {
		// Copied into an ArrayList because the fixed-size list from Arrays.asList would throw on
		// iterator.remove.
		List<String> outstandingList = new ArrayList<String>(
				Arrays.asList(PermissionHelper.getPermissions(requestCode)));
		for (Iterator<String> iterator = outstandingList.listIterator(); iterator.hasNext(); ) {
			String permission = iterator.next();
			if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
				iterator.remove();
			}
		}
		return outstandingList;
	}

}
