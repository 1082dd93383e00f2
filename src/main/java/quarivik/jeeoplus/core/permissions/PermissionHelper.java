/*
 * Maps the numeric permission request codes to the Android permissions each one asks for. It also
 * maps them to the icon and message shown when the user must grant those permissions from the
 * system settings screen. The same code is the key throughout: getPermissions picks the permission
 * array, and showApplicationDetailsActivity uses the code to pick its icon and text through the
 * two private lookups. It then passes the code on to startActivityForResult. Adding a feature
 * means adding its code to every switch, or it silently gets null, the generic icon or no message.
 */
package quarivik.jeeoplus.core.permissions;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.ImageView;

import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.R;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;

public abstract class PermissionHelper {

    /**
     * Request codes are switch keys here and activity request codes, so each must stay distinct.
     */
    public static final int PERMISSION_RESULT_SMS = 1001;
    public static final int PERMISSION_RESULT_CAMERA = 1002;
    public static final int PERMISSION_RESULT_LOCATION = 1003;
    public static final int PERMISSION_RESULT_CALL = 1004;
    public static final int PERMISSION_RESULT_STORAGE = 1005;
    public static final int PERMISSION_RESULT_CONTACTS = 1006;
    public static final byte INVALID_ACTION = 0;
    public static final byte IGNORE_ACTION = 1; // do nothing on it
    public static final byte ACTION_CAMERA = 2;
    public static final byte ACTION_VIDEO = 3;
    public static final byte ACTION_STORAGE = 4;
    public static final byte ACTION_CLEAR = 5;
    public static final byte ACTION_GALLERY_IMAGE = 6;
    public static final byte ACTION_GALLERY_VIDEO = 7;
    public static final byte ACTION_CALL = 8;
    public static final byte ACTION_LOCATION = 9;
    public static final byte ACTION_SUBSCRIBE = 10;
    public static final byte ACTION_REFRESH = 11;
    public static final byte ACTION_MEDIA_GALLERY = 12;
    public static final byte ACTION_FILE = 13;
    /**
     * Each array holds all permissions one request code asks for together.
     */
    public static final String [] accessSmsPermissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.SEND_SMS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String [] accessContactsPermissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
    };
    public static String [] accessCameraPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String [] accessLocationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String [] accessCallPermission = new String[]{
            Manifest.permission.CALL_PHONE,
    };
    public static String [] accessStoragePermission = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    /**
     * Looks up by request code; e.g. 1004 gives the one-element CALL_PHONE array, while an
     * unlisted code such as 1007 gives null, which callers must check. The shared static array
     * itself is returned, so writing into it changes it for every later caller.
     */
    public static String [] getPermissions(final int permissionResult) {
        String [] permissions;
        switch (permissionResult) {
            case PERMISSION_RESULT_SMS:
                permissions = PermissionHelper.accessSmsPermissions;
                break;
            case PERMISSION_RESULT_CAMERA:
                permissions = PermissionHelper.accessCameraPermissions;
                break;
            case PERMISSION_RESULT_LOCATION:
                permissions = PermissionHelper.accessLocationPermissions;
                break;
            case PERMISSION_RESULT_CALL:
                permissions = PermissionHelper.accessCallPermission;
                break;
            case PERMISSION_RESULT_STORAGE:
                permissions = PermissionHelper.accessStoragePermission;
                break;
            case PERMISSION_RESULT_CONTACTS:
                permissions = PermissionHelper.accessContactsPermissions;
                break;
            default:
                permissions = null;
                break;
        }
        return permissions;
    }

    /**
     * Shows a dialog with an icon and message chosen by requestCode. Its positive button opens
     * this app's system details screen, where permissions can be changed by hand.
     */
    public static void showApplicationDetailsActivity(final JeeOPlusActivity activity, final int requestCode) {
        // The colorPrimary theme attribute resolves to a color resource, then to the color filling
        // the oval behind the icon.
        final int themeColor = activity.getResources()
                .getColor(CoreHelper.obtainStyledAttribute(activity, R.attr.colorPrimary));

        final int iconPadding = activity.getResources().getDimensionPixelSize(R.dimen.large_padding_size);

        final JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(activity);
        alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
        alertDialog.setIcon(getIconId(requestCode), 0, iconPadding,
                ImageView.ScaleType.FIT_CENTER);
        alertDialog.setIconBackgroundColorAndOvalShape(themeColor);
        alertDialog.setMessage(getSettingRequestMessage(activity, requestCode));
        alertDialog.setMessageTextGravity(Gravity.LEFT);
        alertDialog.setPositiveButton(JeeOPlusLocaleHelper
                .getLocaleString(activity.getString(R.string.action_settings), true), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                // The package URI narrows settings to this app, and reusing requestCode tags the
                // returning result with the permission concerned.
                Intent appSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        , Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(appSettings, requestCode);
            }
        });
        // Cancel only closes the dialog; nothing is reported back to the caller.
        alertDialog.setNegativeButton(JeeOPlusLocaleHelper.getLocaleString(activity.getString(R.string.cancel), true),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Unlisted codes fall back to the settings icon rather than failing: 1005 gives the storage
     * icon, while 9999 gives the settings one.
     */
    private static int getIconId(final int requestCode) {
        int iconId;
        switch (requestCode) {
            case PERMISSION_RESULT_CAMERA:
                iconId = R.drawable.camera_white_24;
                break;
            case PERMISSION_RESULT_LOCATION:
                iconId = R.drawable.location_white_24;
                break;
            case PERMISSION_RESULT_STORAGE:
                iconId = R.drawable.storage_white_24;
                break;
            case PERMISSION_RESULT_SMS:
                iconId = R.drawable.text_sms_white_24;
                break;
            case PERMISSION_RESULT_CALL:
                iconId = R.drawable.phone_white_24;
                break;
            case PERMISSION_RESULT_CONTACTS:
                iconId = R.drawable.contacts_white_24;
                break;
            default:
                iconId = R.drawable.setting_white_24;
                break;
        }
        return iconId;
    }

    /**
     * The camera code reuses the media message, matching its camera, audio and storage
     * permissions.
     */
    private static CharSequence getSettingRequestMessage(final JeeOPlusActivity activity, final int requestCode) {
        int id = 0;
        switch (requestCode) {
            case PERMISSION_RESULT_CAMERA:
                id = R.string.permission_media;
                break;
            case PERMISSION_RESULT_LOCATION:
                id = R.string.permission_location;
                break;
            case PERMISSION_RESULT_STORAGE:
                id = R.string.permission_storage;
                break;
            case PERMISSION_RESULT_SMS:
                id = R.string.permission_sms;
                break;
            case PERMISSION_RESULT_CONTACTS:
                id = R.string.permission_contacts;
                break;
            case PERMISSION_RESULT_CALL:
                id = R.string.permission_call;
                break;
            default:
                break;
        }
        // Unlisted codes leave id at 0 and skip getString. Resource ids are never 0, and getString
        // would throw Resources.NotFoundException for it.
        return JeeOPlusLocaleHelper.getLocaleString(id != 0 ? activity.getString(id) : "", true);
    }

}
