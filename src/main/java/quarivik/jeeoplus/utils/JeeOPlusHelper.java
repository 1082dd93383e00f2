package quarivik.jeeoplus.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.BuildConfig;
import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.LoginActivity;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.ShortcutLauncherActivity;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.chat.PendingMessageDelegate;
import quarivik.jeeoplus.contacts.ContactProfileActivity;
import quarivik.jeeoplus.contacts.PhoneContacts;
import quarivik.jeeoplus.contacts.PhoneContactsController;
import quarivik.jeeoplus.contacts.RosterContacts;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.BottomSheetAdapter;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.ui.JeeOPlusBottomSheetDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.core.utils.JeeOPlusCrypto;
import quarivik.jeeoplus.datastore.JeeOPlusChatListStore;
import quarivik.jeeoplus.datastore.JeeOPlusDataStore;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.groupchat.GroupPrivateProfileActivity;
import quarivik.jeeoplus.iq.IQMetricsLocalLocation;
import quarivik.jeeoplus.iq.IQNotifyProfileUpdated;
import quarivik.jeeoplus.iq.IQPresenceRequest;
import quarivik.jeeoplus.iq.IQRosterResult;
import quarivik.jeeoplus.iq.IQUpdateProfile;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.media.JeeOPlusMediaRecorderActivity;
import quarivik.jeeoplus.media.JeeOPlusProfileMedia;
import quarivik.jeeoplus.notifications.NotificationHelper;
import quarivik.jeeoplus.notifications.NotificationService;
import quarivik.jeeoplus.pubsubstory.PubSubStoryHelper;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLineHelper;
import quarivik.jeeoplus.pubsubtrends.PubSubJeeOPlusTeam;
import quarivik.jeeoplus.rewards.IQRewards;
import quarivik.jeeoplus.settings.SettingsActivity;
import quarivik.jeeoplus.ui.gif.GifDrawable;
import quarivik.jeeoplus.ui.gif.GifImageView;
import quarivik.jeeoplus.ui.sticker.AnimationFileHelper;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Static helpers of the app: the login sequence, presence and profile, roster and phone contact
 * lookups, dialogs and snackbars, formatting and validation, and media files. The class is
 * abstract, so it is never instantiated.
 */
public abstract class JeeOPlusHelper {

    /**
     * One login sequence at a time: the splash screen, a restored screen and the network manager's
     * reconnection may ask for it together.
     */
    private static final ReentrantLock mLoginLock = new ReentrantLock();

    /**
     * Local parts of the ConnectApp accounts: the local bot, the team chat of the services tab and
     * the team user name.
     */
    private static final String[] CONNECTAPP_USER_NAMES = {
            "teambot",
            "team.account",
            StringUtils.parseName(JeeOPlusConstants.JEEOPLUSTEAM_USERNAME)
    };

    private static final String INSTALL_SHORTCUT_ACTION = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String FEEDBACK_EMAIL = "support@company.example";
    private static final String DYNAMIC_INVITE_DEEP_LINK = "https://app.example/invite/";

    //region 1. Login sequence

    /**
     * Connects and logs the user in. With a credential (splash screen, restored screens) the
     * connection is built anew for the stored user; without one (network manager) the current
     * connection is connected again. isReconnection is true when this session was logged in before,
     * so the roster and contacts are already loaded.
     *
     * @return LOGIN_STATE_SUCCESS 0, LOGIN_STATE_NO_NETWORK 1 (offline data loaded),
     * LOGIN_STATE_INVALID_LOGIN 2, LOGIN_STATE_ERROR 3 (server not reached, may be retried) or
     * LOGIN_STATE_INVALID_VALUE -1 (nothing to log in, or another login is running).
     */
    public static byte initializeLoginState(JeeOPlusCredential credential, boolean isReconnection) {
        return initializeLoginState(credential, isReconnection, false);
    }

    private static byte initializeLoginState(JeeOPlusCredential credential, boolean isReconnection, boolean isWaitForSubjectRequired) {
        // A login that finds another one running waits for it, and then keeps the connection that
        // one logged the same user in on instead of building it again.
        boolean isLoginRunning = !mLoginLock.tryLock();
        if (isLoginRunning) {
            mLoginLock.lock();
        }
        try {

            JeeOPlusCrypto crypto = JeeOPlusCrypto.getInstance();
            if (!crypto.isInitialized()) {
                crypto.initialize();
            }

            JeeOPlusConnection conn;
            int region;
            boolean isFirstLogin;

            if (credential != null) {
                if (!credential.isAvailable() || !credential.isLoggedIn()) {
                    return JeeOPlusConstants.LOGIN_STATE_INVALID_VALUE;
                }
                conn = JeeOPlusConnection.getInstance();
                if (isLoginRunning && conn.wasLoggedIn() && conn.getConnection() != null
                        && conn.getConnection().isAuthenticated()
                        && credential.getLoggedInUserName().equals(conn.getUserName())) {
                    conn.setIsLoginComplete(true);
                    return JeeOPlusConstants.LOGIN_STATE_SUCCESS;
                }

                JeeOPlusConnection.reset();
                conn = JeeOPlusConnection.getInstance();
                conn.initialize();
                conn.setUserInfo(credential.getLoggedInUserName(), credential.getLoggedInPassword(), JeeOPlusConstants.DEFAULT_RESOURCE);

                if (!CurrentUserData.getInstance().isInitialized()) {
                    CurrentUserData.getInstance().initialize();
                }
                region = credential.getRegion();
                isFirstLogin = true;
            } else {
                conn = JeeOPlusConnection.getInstance();
                // Nothing to do before a user is set. A connection that is up but not yet
                // marked logged in belongs to a login running elsewhere (login screen).
                if (!conn.isInitialized() || conn.getUserName() == null || conn.getConnection() == null) {
                    return JeeOPlusConstants.LOGIN_STATE_INVALID_VALUE;
                }
                XMPPConnection connection = conn.getConnection();
                if (connection.isConnected()) {
                    if (connection.isAuthenticated() && isReconnection) {
                        conn.setIsLoginComplete(true);
                        return JeeOPlusConstants.LOGIN_STATE_SUCCESS;
                    }
                    return JeeOPlusConstants.LOGIN_STATE_INVALID_VALUE;
                }

                if (!CurrentUserData.getInstance().isInitialized()) {
                    CurrentUserData.getInstance().initialize();
                }
                region = Integer.parseInt(CurrentUserData.getInstance().getUserData()
                        .getFormData(UserDataForm.eElementType.REGION).mValue);
                isFirstLogin = !isReconnection;
            }

            boolean isConnected = conn.getJeeOPlusNetworkManager().isConnected();
            if (!isConnected) {
                if (credential != null) {
                    // Work offline with the stored data until the network comes back.
                    JeeOPlusLocationManager.initializeJeeOPlusLocationManager();
                    JeeOPlusUserData.getInstance().populateOfflineCache();
                    PhoneContactsController.getInstance().fetchPhoneContactsSync(2, false);
                    JeeOPlusChatListStore.getInstance().processPreviousChatInfo();
                    conn.loadAndRejoinGroups(false, false);
                }
                return JeeOPlusConstants.LOGIN_STATE_NO_NETWORK;
            }

            try {
                if (credential == null) {
                    // Clears the old session so the next connect does a plain login.
                    conn.disconnect();
                }
            } catch (Exception e) {
                // not connected
            }

            try {
                conn.connect(region);
            } catch (Exception e) {
                CoreApplication.trackException(e);
                return JeeOPlusConstants.LOGIN_STATE_ERROR;
            }

            try {
                if (!conn.getConnection().isAuthenticated()) {
                    conn.login();
                }
            } catch (Exception e) {
                CoreApplication.trackException(e);
                boolean isServerReached = conn.getConnection().isConnected();
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
                return isServerReached ? JeeOPlusConstants.LOGIN_STATE_INVALID_LOGIN : JeeOPlusConstants.LOGIN_STATE_ERROR;
            }

            if (isFirstLogin) {
                // wait for roster initializing
                IQRosterResult.getInstance().getRosterContacts().waitToInitialize();
                JeeOPlusLocationManager.initializeJeeOPlusLocationManager();
                PhoneContactsController.getInstance().fetchPhoneContactsSync(2, true);
                JeeOPlusChatListStore.getInstance().processPreviousChatInfo();
            }

            updateLoginStateOnNetworkConnection(isWaitForSubjectRequired);

            return JeeOPlusConstants.LOGIN_STATE_SUCCESS;
        } catch (Exception e) {
            CoreApplication.trackException(e);
            return JeeOPlusConstants.LOGIN_STATE_ERROR;
        } finally {
            mLoginLock.unlock();
        }
    }

    /**
     * Runs once the user is logged in to the server: marks the login complete and rejoins the
     * groups, then, off the calling thread, replays the changes made offline, sends the pending
     * messages, restores the story and story line subscriptions and asks for the latest app
     * version.
     */
    public static void updateLoginStateOnNetworkConnection() {
        updateLoginStateOnNetworkConnection(false);
    }

    private static void updateLoginStateOnNetworkConnection(boolean isWaitForSubjectRequired) {
        final JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
        conn.setWasLoggedIn(true);
        conn.setIsLoginComplete(true);

        try {
            conn.loadAndRejoinGroups(true, isWaitForSubjectRequired);
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                // Profile changes, group profile changes and message states held back while
                // offline.
                if (conn.getJeeOPlusNetworkManager() != null) {
                    conn.getJeeOPlusNetworkManager().handleReconnection();
                }

                try {
                    PendingMessageDelegate pendingMessageDelegate = PendingMessageDelegate.getInstance();
                    if (pendingMessageDelegate.hasPendingMessage()) {
                        pendingMessageDelegate.processPendingMessages();
                    }
                } catch (Exception e) {
                    CoreApplication.trackException(e);
                }

                try {
                    PubSubStoryLineHelper.restoreNode();
                    PubSubStoryHelper.subscribeAllStories();
                } catch (Exception e) {
                    CoreApplication.trackException(e);
                }

                checkForLatestApplicationVersion();
            }
        };
        thread.start();
    }

    /**
     * Runs the runnable once the screen can be restored. When the process was started again (a
     * restored screen, a shortcut or a notification) the stored user is logged in first on a worker
     * thread; when that fails the login screen is opened instead. A paused activity runs the
     * runnable on its next resume.
     */
    public static void loginAndRestoreUI(final JeeOPlusActivity activity, final JeeOPlusCredential credential,
                                         boolean isProgressRequired, final boolean isWaitForSubjectRequired,
                                         final Runnable runnable) {
        if (JeeOPlusConnection.getInstance().isInitialized() && CurrentUserData.getInstance().isInitialized()) {
            runRestoreRunnable(activity, runnable);
            return;
        }

        final ProgressDialog progressDialog;
        if (isProgressRequired) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(activity.getString(R.string.status_please_wait), true));
            progressDialog.show();
        } else {
            progressDialog = null;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                JeeOPlusCredential jeeOPlusCredential = credential;
                byte status = JeeOPlusConstants.LOGIN_STATE_INVALID_VALUE;

                if (jeeOPlusCredential == null) {
                    jeeOPlusCredential = new JeeOPlusCredential();
                    if (!jeeOPlusCredential.initialize()) {
                        jeeOPlusCredential = null;
                    }
                }

                if (jeeOPlusCredential != null) {
                    JeeOPlusConnection.getInstance().setIsLoginComplete(false);
                    status = initializeLoginState(jeeOPlusCredential, false, isWaitForSubjectRequired);
                }

                // As on the splash screen: notifications run only for a usable login state.
                final boolean isLoggedIn = (status == JeeOPlusConstants.LOGIN_STATE_SUCCESS || status == JeeOPlusConstants.LOGIN_STATE_NO_NETWORK);
                if (isLoggedIn) {
                    NotificationHelper.startNotificationService();
                } else {
                    NotificationHelper.stopNotificationService();
                    quarivik.jeeoplus.ui.JeeOPlusBackCompat.cancelAllAlarms();
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (activity.isUIDestroyed()) {
                            return;
                        }

                        if (isLoggedIn) {
                            runRestoreRunnable(activity, runnable);
                        } else {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    }
                });
            }
        };
        thread.start();
    }

    private static void runRestoreRunnable(JeeOPlusActivity activity, Runnable runnable) {
        if (runnable == null) {
            return;
        }

        if (activity.isPaused()) {
            activity.setRestoreStateRunnable(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Sets the defaults of the app's own preferences that the core preferences leave unset: the
     * notification background, taken from the current theme until an activity stores its own. Keys
     * that are already stored keep their values.
     */
    public static void initializeJeeOPlusPreferences() {
        JeeOPlusPreferences.initializeJeeOPlusPreferences();

        if (JeeOPlusPreferences.getInt(JeeOPlusPreferences.NOTIFICATION_BACKGROUND_COLOR) == -2) {
            Context context = JeeOPlusApplication.getInstance();
            int colorId = CoreHelper.obtainStyledAttribute(context, JeeOPlusPreferences.getDefaultTheme(), R.attr.colorNotificationBackground);
            if (colorId != -1) {
                JeeOPlusPreferences.setInt(JeeOPlusPreferences.NOTIFICATION_BACKGROUND_COLOR, context.getResources().getColor(colorId));
            }
        }
    }

    //endregion

    //region 2. Presence and profile

    /**
     * Asks a contact for its presence. The contact adds this user to its directed presence list
     * and sends its presence here.
     */
    public static void sendPresenceRequest(String userName) {
        try {
            JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
            IQPresenceRequest presenceRequest = new IQPresenceRequest();
            presenceRequest.setJid(conn.getFullJID());
            presenceRequest.setType(IQ.Type.SET);
            presenceRequest.setFrom(conn.getFullJID());
            presenceRequest.setTo(StringUtils.parseBareAddress(userName) + "/default");
            conn.sendPacket(presenceRequest);
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Sends an available presence with the mode and stores the mode for the current user.
     */
    public static void sendPresenceMode(Presence.Mode mode) {
        try {
            CurrentUserData.getInstance().setPresenceMode(Presence.Type.available, mode);
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    public static void sendPresenceModeAsync(final Presence.Mode mode) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                sendPresenceMode(mode);
            }
        };
        thread.start();
    }

    /**
     * Sends the stored presence mode of the current user again.
     */
    public static void setCurrentUserPresenceModeAsync() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    CurrentUserData currentUserData = CurrentUserData.getInstance();
                    if (currentUserData.isInitialized() && JeeOPlusConnection.isServerConnected()) {
                        sendPresenceMode(currentUserData.getUserData().getPresenceMode());
                    }
                } catch (Exception e) {
                    CoreApplication.trackException(e);
                }
            }
        };
        thread.start();
    }

    /**
     * The ids are the JeeOPlusConstants PRESENCE_* values: 0 chat, 1 available, 2 away,
     * 3 extended away, 4 do not disturb. A null mode counts as available.
     */
    public static byte presenceModeToInt(Presence.Mode mode) {
        if (mode == Presence.Mode.chat) {
            return JeeOPlusConstants.PRESENCE_CHAT;
        } else if (mode == Presence.Mode.away) {
            return JeeOPlusConstants.PRESENCE_AWAY;
        } else if (mode == Presence.Mode.xa) {
            return JeeOPlusConstants.PRESENCE_EXTENDED_AWAY;
        } else if (mode == Presence.Mode.dnd) {
            return JeeOPlusConstants.PRESENCE_DND;
        }
        return JeeOPlusConstants.PRESENCE_AVAILABLE;
    }

    /**
     * Any id outside 0 to 4 gives available.
     */
    public static Presence.Mode presenceModeFromInt(int id) {
        switch (id) {
            case JeeOPlusConstants.PRESENCE_CHAT:
                return Presence.Mode.chat;
            case JeeOPlusConstants.PRESENCE_AWAY:
                return Presence.Mode.away;
            case JeeOPlusConstants.PRESENCE_EXTENDED_AWAY:
                return Presence.Mode.xa;
            case JeeOPlusConstants.PRESENCE_DND:
                return Presence.Mode.dnd;
            default:
                return Presence.Mode.available;
        }
    }

    public static byte getCurrentPresenceModeInt() {
        try {
            return presenceModeToInt(CurrentUserData.getInstance().getUserData().getPresenceMode());
        } catch (Exception e) {
            return JeeOPlusConstants.PRESENCE_AVAILABLE;
        }
    }

    public static CharSequence getPresenceName(byte id) {
        Context context = JeeOPlusApplication.getInstance();
        switch (id) {
            case JeeOPlusConstants.PRESENCE_CHAT:
                return context.getString(R.string.presence_chat);
            case JeeOPlusConstants.PRESENCE_AWAY:
                return context.getString(R.string.presence_away);
            case JeeOPlusConstants.PRESENCE_EXTENDED_AWAY:
                return context.getString(R.string.presence_extendedaway);
            case JeeOPlusConstants.PRESENCE_DND:
                return context.getString(R.string.presence_dnd);
            default:
                return context.getString(R.string.presence_available);
        }
    }

    /**
     * Shows the presence dot of the mode: purple chat, green available, orange away, blue-grey
     * extended away, red do not disturb.
     */
    public static void setPresenceState(ImageView imageCtl, Presence.Mode mode) {
        if (imageCtl == null) {
            return;
        }
        imageCtl.setImageResource(getPresenceDrawableResId(mode));
        imageCtl.setVisibility(View.VISIBLE);
    }

    private static int getPresenceDrawableResId(Presence.Mode mode) {
        if (mode == Presence.Mode.chat) {
            return R.drawable.background_circle_purple;
        } else if (mode == Presence.Mode.away) {
            return R.drawable.background_circle_light_orange;
        } else if (mode == Presence.Mode.xa) {
            return R.drawable.background_circle_bluegrey;
        } else if (mode == Presence.Mode.dnd) {
            return R.drawable.background_circle_light_red;
        }
        return R.drawable.background_circle_green;
    }

    /**
     * Null values are stored as "", as every form value starts.
     */
    public static void setFormData(UserDataForm form, UserDataForm.eElementType type, String value) {
        UserDataForm.FormData formData = form.getFormData(type);
        if (formData != null) {
            formData.mValue = (value != null) ? value : "";
        }
    }

    /**
     * Sends the changed profile fields to the server and tells the available contacts to fetch the
     * profile again. The change flags are the "profileupdatestate" bits: 1 image, 2 display name,
     * 4 status, 8 gender, 0x10 date of birth, 0x20 video.
     *
     * @return false when the server is not reached, so the caller keeps the flags for later.
     */
    public static boolean notifyProfileUpdateChanges(UserDataForm form, int changedFlags) {
        if (changedFlags == 0) {
            return true;
        }
        if (!JeeOPlusConnection.isServerConnected()) {
            return false;
        }

        try {
            JeeOPlusConnection conn = JeeOPlusConnection.getInstance();

            IQUpdateProfile profileIQ = new IQUpdateProfile();
            addProfileAttribute(profileIQ, form, changedFlags, JeeOPlusConstants.PROFILE_UPDATED_PROFILE_IMAGE, UserDataForm.eElementType.PROFILE_IMAGE_URL);
            addProfileAttribute(profileIQ, form, changedFlags, JeeOPlusConstants.PROFILE_UPDATED_DISPLAY_NAME, UserDataForm.eElementType.DISPLAY_NAME);
            addProfileAttribute(profileIQ, form, changedFlags, JeeOPlusConstants.PROFILE_UPDATED_STATUS_MESSAGE, UserDataForm.eElementType.STATUS_MESSAGE);
            addProfileAttribute(profileIQ, form, changedFlags, JeeOPlusConstants.PROFILE_UPDATED_GENDER, UserDataForm.eElementType.GENDER);
            addProfileAttribute(profileIQ, form, changedFlags, JeeOPlusConstants.PROFILE_UPDATED_DOB, UserDataForm.eElementType.DATE_OF_BIRTH);
            addProfileAttribute(profileIQ, form, changedFlags, JeeOPlusConstants.PROFILE_UPDATED_PROFILE_VIDEO, UserDataForm.eElementType.PROFILE_VIDEO_URL);
            profileIQ.setPacketID(JeeOPlusConstants.PACKETID_PROFILE_UPDATE);
            profileIQ.setType(IQ.Type.SET);
            conn.sendPacket(profileIQ);

            String fromAddress = CurrentUserData.getInstance().getUserName();
            ArrayList<RosterContacts.RosterInfo> rosterInfos = IQRosterResult.getInstance().getRosterContacts().getRosterInfos();
            for (RosterContacts.RosterInfo rosterInfo : rosterInfos) {
                if (rosterInfo.mPresenceType != Presence.Type.available) {
                    continue;
                }

                IQNotifyProfileUpdated profileUpdated = new IQNotifyProfileUpdated();
                profileUpdated.setJid(fromAddress);
                profileUpdated.setType(IQ.Type.SET);
                profileUpdated.setFrom(fromAddress);
                profileUpdated.setTo(rosterInfo.mUserName + "/default");
                conn.sendPacket(profileUpdated);
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
            return false;
        }

        return true;
    }

    private static void addProfileAttribute(IQUpdateProfile profileIQ, UserDataForm form, int changedFlags, int flag, UserDataForm.eElementType type) {
        if ((changedFlags & flag) == flag) {
            UserDataForm.FormData formData = form.getFormData(type);
            profileIQ.addAttribute(formData.mName, formData.mValue);
        }
    }

    /**
     * Offers the profile photo choices: camera, gallery and, when a photo is set, delete. The
     * result comes back to the activity through JeeOPlusMediaHelper.handleProfileMediaActivity.
     */
    public static void setProfileImage(final JeeOPlusPermissionActivity activity, final JeeOPlusProfileMedia profileMedia) {
        String imagePath = profileMedia.getProfileMediaFileName(1);
        String gifPath = profileMedia.getProfileMediaFileName(6);
        boolean hasImage = (imagePath != null && !imagePath.isEmpty()) || (gifPath != null && !gifPath.isEmpty());

        List<BottomSheetAdapter.BottomSheetItem> items = new ArrayList<>();
        items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.camera_white_24, activity.getString(R.string.camera), (byte) 1, false, BottomSheetAdapter.STATE_NONE));
        items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.imagegallery_white_36, activity.getString(R.string.gallery), (byte) 2, false, BottomSheetAdapter.STATE_NONE));
        if (hasImage) {
            items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.delete_white_24, activity.getString(R.string.delete), (byte) 3, false, BottomSheetAdapter.STATE_NONE));
        }

        JeeOPlusBottomSheetDialog dialog = new JeeOPlusBottomSheetDialog(activity);
        dialog.create(activity, activity.getString(R.string.helper_profile_photo), items, new JeeOPlusBottomSheetDialog.OnClickListener() {
            @Override
            public void onBottomSheetItemClick(BottomSheetAdapter.BottomSheetItem item) {
                try {
                    if (item.mId == 1) {
                        File folder = JeeOPlusMediaHelper.getOutputMediaFolder(1);
                        String fileName = new File(folder, getTemporaryFileName("jpg")).getPath();
                        profileMedia.setTemporaryProfileImageFileName(fileName);

                        Intent intent = new Intent(activity, JeeOPlusMediaRecorderActivity.class);
                        intent.putExtra(JeeOPlusConstants.INTENT_MEDIA_REQUEST, true);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileName);
                        profileMedia.startActivityForResult(intent, JeeOPlusConstants.CAMERA_REQUEST);
                    } else if (item.mId == 2) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        profileMedia.startActivityForResult(intent, JeeOPlusConstants.RESULT_LOAD_GALLERY_IMAGE);
                    } else if (item.mId == 3) {
                        profileMedia.deleteProfileImage();
                    }
                } catch (Exception e) {
                    CoreApplication.trackException(e);
                    showSnackbar(activity, android.R.id.content, R.string.error_message_open_camera);
                }
            }

            @Override
            public void onBottomSheetCancel() {
            }
        });
    }

    /**
     * Offers the profile video choices: record a short video, pick one from the gallery and, when a
     * video is set, delete. The result comes back to the activity through
     * JeeOPlusMediaHelper.handleProfileMediaActivity.
     */
    public static void setProfileVideo(final JeeOPlusPermissionActivity activity, final JeeOPlusProfileMedia profileMedia) {
        String videoPath = profileMedia.getProfileMediaFileName(2);
        boolean hasVideo = videoPath != null && !videoPath.isEmpty();

        List<BottomSheetAdapter.BottomSheetItem> items = new ArrayList<>();
        items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.videocam_white_48, activity.getString(R.string.camera), (byte) 1, false, BottomSheetAdapter.STATE_NONE));
        items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.imagegallery_white_36, activity.getString(R.string.gallery), (byte) 2, false, BottomSheetAdapter.STATE_NONE));
        if (hasVideo) {
            items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.delete_white_24, activity.getString(R.string.delete), (byte) 3, false, BottomSheetAdapter.STATE_NONE));
        }

        JeeOPlusBottomSheetDialog dialog = new JeeOPlusBottomSheetDialog(activity);
        dialog.create(activity, activity.getString(R.string.helper_profile_video), items, new JeeOPlusBottomSheetDialog.OnClickListener() {
            @Override
            public void onBottomSheetItemClick(BottomSheetAdapter.BottomSheetItem item) {
                try {
                    if (item.mId == 1) {
                        File folder = JeeOPlusMediaHelper.getOutputMediaFolder(2);
                        String fileName = new File(folder, getTemporaryFileName("mp4")).getPath();

                        Intent intent = new Intent(activity, JeeOPlusMediaRecorderActivity.class);
                        intent.putExtra(JeeOPlusConstants.INTENT_MEDIA_REQUEST, false);
                        intent.putExtra(JeeOPlusConstants.INTENT_VIDEO_TIME_DURATION, JeeOPlusConstants.INTENT_DEFAULT_PROFILE_VIDEO_DURATION_SEC);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileName);
                        profileMedia.startActivityForResult(intent, JeeOPlusConstants.VIDEO_REQUEST);
                    } else if (item.mId == 2) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("video/*");
                        profileMedia.startActivityForResult(intent, JeeOPlusConstants.RESULT_LOAD_VIDEO_GALLERY);
                    } else if (item.mId == 3) {
                        profileMedia.deleteProfileVideo();
                    }
                } catch (Exception e) {
                    CoreApplication.trackException(e);
                    showSnackbar(activity, android.R.id.content, R.string.error_message_open_camera);
                }
            }

            @Override
            public void onBottomSheetCancel() {
            }
        });
    }

    //endregion

    //region 3. Roster, phone contacts and profile screens

    /**
     * The roster entry of the user, compared by bare address without case, or null.
     */
    public static RosterContacts.RosterInfo getRosterInfo(String userName) {
        if (userName == null) {
            return null;
        }
        String bareJID = StringUtils.parseBareAddress(userName);
        ArrayList<RosterContacts.RosterInfo> rosterInfos = IQRosterResult.getInstance().getRosterContacts().getRosterInfos();
        for (RosterContacts.RosterInfo rosterInfo : rosterInfos) {
            if (bareJID.equalsIgnoreCase(StringUtils.parseBareAddress(rosterInfo.mUserName))) {
                return rosterInfo;
            }
        }
        return null;
    }

    /**
     * The index into the roster list ContactProfileActivity reads for a favorite, or -1.
     */
    public static int getRosterInfoIndex(String userName) {
        if (userName == null) {
            return -1;
        }
        String bareJID = StringUtils.parseBareAddress(userName);
        ArrayList<RosterContacts.RosterInfo> rosterInfos = IQRosterResult.getInstance().getRosterContacts().getRosterInfos();
        for (int i = 0; i < rosterInfos.size(); i++) {
            if (bareJID.equalsIgnoreCase(StringUtils.parseBareAddress(rosterInfos.get(i).mUserName))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The registered phone contact with the user name, or null.
     */
    public static PhoneContacts.ContactInfo getPhoneContactInfo(String userName) {
        PhoneContactsController controller = PhoneContactsController.getInstance();
        return (controller != null && userName != null) ? controller.getPhoneContact(0, userName) : null;
    }

    /**
     * The index into the phone contact list ContactProfileActivity reads, or -1.
     */
    public static int getPhoneContactInfoIndex(String userName) {
        PhoneContactsController controller = PhoneContactsController.getInstance();
        return (controller != null && userName != null) ? controller.getPhoneContactIndex(0, userName) : -1;
    }

    public static Bitmap getPhoneContactImage(String region, String phoneNumber) {
        PhoneContactsController controller = PhoneContactsController.getInstance();
        if (controller == null) {
            return null;
        }
        PhoneContacts.ContactInfo contactInfo = controller.getPhoneContact(0, region, phoneNumber);
        return (contactInfo != null) ? contactInfo.getDisplayImage() : null;
    }

    /**
     * The picture of a user without a roster picture: the phone contact's, else the cached one.
     */
    public static Bitmap getImageFromJid(String userName) {
        PhoneContacts.ContactInfo contactInfo = getPhoneContactInfo(userName);
        Bitmap image = (contactInfo != null) ? contactInfo.getDisplayImage() : null;
        if (image == null) {
            JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(userName);
            if (userData != null) {
                image = userData.mDisplayImage;
            }
        }
        return image;
    }

    /**
     * The name shown for a chat partner: the team name for the ConnectApp accounts, else the roster,
     * phone contact or cached user name, else the user part of the address.
     */
    public static String getDisplayName(JeeOPlusApplication application, String userName) {
        if (isConnectAppUser(userName)) {
            return application.getString(R.string.jeeoplus_team_displayname);
        }

        RosterContacts.RosterInfo rosterInfo = getRosterInfo(userName);
        if (rosterInfo != null && rosterInfo.mDisplayName != null && !rosterInfo.mDisplayName.isEmpty()) {
            return rosterInfo.mDisplayName;
        }

        PhoneContacts.ContactInfo contactInfo = getPhoneContactInfo(userName);
        if (contactInfo != null && contactInfo.mDisplayName != null && !contactInfo.mDisplayName.isEmpty()) {
            return contactInfo.mDisplayName;
        }

        JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(userName);
        if (userData != null && userData.mDisplayName != null && !userData.mDisplayName.isEmpty()) {
            return userData.mDisplayName;
        }

        return StringUtils.parseName(userName);
    }

    /**
     * The name of a group member given by its nick name (the user part of its address), or null
     * when the member is not known yet.
     */
    public static String getGroupUserDisplayName(String nickName) {
        if (nickName == null || nickName.isEmpty()) {
            return null;
        }
        String userName = nickName.contains("@") ? nickName : JeeOPlusConnection.getBareJID(nickName, JeeOPlusConstants.DOMAIN);

        RosterContacts.RosterInfo rosterInfo = getRosterInfo(userName);
        if (rosterInfo == null) {
            for (RosterContacts.RosterInfo info : IQRosterResult.getInstance().getRosterContacts().getRosterInfos()) {
                if (StringUtils.parseName(info.mUserName).equalsIgnoreCase(nickName)) {
                    rosterInfo = info;
                    break;
                }
            }
        }
        if (rosterInfo != null && rosterInfo.mDisplayName != null && !rosterInfo.mDisplayName.isEmpty()) {
            return rosterInfo.mDisplayName;
        }

        JeeOPlusUserData.UserData userData = JeeOPlusUserData.getInstance().getCachedUserData(userName);
        if (userData != null && userData.mDisplayName != null && !userData.mDisplayName.isEmpty()) {
            return userData.mDisplayName;
        }

        return null;
    }

    public static String getFirstDisplayName(String displayName) {
        if (displayName == null) {
            return null;
        }
        String name = displayName.trim();
        int index = name.indexOf(' ');
        return (index > 0) ? name.substring(0, index) : name;
    }

    /**
     * Sends a favorite request for the phone contact, in the form of the roster registration. The
     * server's result reloads the roster.
     *
     * @return false when the server is not reached.
     */
    public static boolean addContactToFavorites(String region, String phoneNumber, String userName) {
        if (!JeeOPlusConnection.isServerConnected()) {
            return false;
        }

        try {
            RosterPacket rosterPacket = new RosterPacket();
            rosterPacket.setType(IQ.Type.SET);
            rosterPacket.setPacketID(JeeOPlusConstants.PACKETID_ROSTER_ADDTOFAVORITES);

            RosterPacket.Item item = new RosterPacket.Item(phoneNumber, region);
            item.setItemType(RosterPacket.ItemType.both);
            rosterPacket.addRosterItem(item);

            JeeOPlusConnection.getInstance().sendPacket(rosterPacket);
        } catch (Exception e) {
            CoreApplication.trackException(e);
            return false;
        }
        return true;
    }

    /**
     * With sendToServer the contact is removed from the server roster, asked to drop this user too,
     * and removed from the local roster (which calls back here). Without it only the local state of
     * an already removed entry is cleared.
     *
     * @return false when the server is not reached.
     */
    public static boolean removeRosterContact(RosterContacts.RosterInfo rosterInfo, boolean sendToServer) {
        String userName = StringUtils.parseBareAddress(rosterInfo.mUserName);

        if (sendToServer) {
            if (!JeeOPlusConnection.isServerConnected()) {
                return false;
            }

            try {
                RosterPacket rosterPacket = new RosterPacket();
                rosterPacket.setType(IQ.Type.SET);
                RosterPacket.Item item = new RosterPacket.Item(userName, rosterInfo.mDisplayName);
                item.setItemType(RosterPacket.ItemType.remove);
                rosterPacket.addRosterItem(item);
                JeeOPlusConnection.getInstance().sendPacket(rosterPacket);

                PubSubStoryLineHelper.notifyUserToUnSubscribe(userName);
                PubSubStoryLineHelper.unsubscribeStoryLineUser(userName);
            } catch (Exception e) {
                CoreApplication.trackException(e);
                return false;
            }

            IQRosterResult.getInstance().getRosterContacts().removeRosterContact(rosterInfo.mUserName);
            return true;
        }

        JeeOPlusUserData.getInstance().updateFavoriteState(userName, false);
        CurrentUserData.getInstance().removePresenceRequest(userName);
        CurrentUserData.getInstance().removePresenceRequest(userName + "/default");
        return true;
    }

    /**
     * Opens the profile of a group, a roster favorite, a phone contact or a known server user, in
     * that order.
     */
    public static void showProfile(Activity activity, String userName, int rosterIndex, int phoneIndex) {
        if (userName != null && JeeOPlusConnection.isGroupJID(userName)) {
            Intent intent = new Intent(activity, GroupPrivateProfileActivity.class);
            intent.putExtra(JeeOPlusConstants.INTENT_CONTACT_USERNAME, userName);
            activity.startActivityForResult(intent, JeeOPlusConstants.RESULT_GROUP_PROFILE_ACTIVITY);
            return;
        }

        Intent intent = new Intent(activity, ContactProfileActivity.class);
        if (rosterIndex >= 0) {
            intent.putExtra(JeeOPlusConstants.INTENT_CONTACT_ISFAVORITE, true);
            intent.putExtra(JeeOPlusConstants.INTENT_CONTACT_DATAINDEX, rosterIndex);
        } else if (phoneIndex >= 0) {
            intent.putExtra(JeeOPlusConstants.INTENT_CONTACT_ISFAVORITE, false);
            intent.putExtra(JeeOPlusConstants.INTENT_CONTACT_DATAINDEX, phoneIndex);
        } else {
            intent.putExtra(JeeOPlusConstants.INTENT_CONTACT_ISFAVORITE, false);
            intent.putExtra(JeeOPlusConstants.INTENT_CONTACT_USERNAME, userName);
        }
        intent.putExtra(JeeOPlusConstants.INTENT_FROM_CHATACTIVITY, false);
        activity.startActivityForResult(intent, JeeOPlusConstants.RESULT_INVITE_CONTACT_PROFILEACTIVITY);
    }

    public static Runnable getContactProfileRunnable(final MainScreenActivity activity, final String userName, final int rosterIndex, final int phoneIndex) {
        return new Runnable() {
            @Override
            public void run() {
                showProfile(activity, userName, rosterIndex, phoneIndex);
            }
        };
    }

    public static void showRosterContactProfile(Activity activity, int index) {
        showRosterContactProfile(activity, index, false);
    }

    public static void showRosterContactProfile(Activity activity, int index, boolean isFromChatActivity) {
        Intent intent = new Intent(activity, ContactProfileActivity.class);
        intent.putExtra(JeeOPlusConstants.INTENT_CONTACT_ISFAVORITE, true);
        intent.putExtra(JeeOPlusConstants.INTENT_CONTACT_DATAINDEX, index);
        intent.putExtra(JeeOPlusConstants.INTENT_FROM_CHATACTIVITY, isFromChatActivity);
        activity.startActivityForResult(intent, isFromChatActivity ? JeeOPlusConstants.RESULT_CONTACT_PROFILE_UPDATE : JeeOPlusConstants.RESULT_INVITE_CONTACT_PROFILEACTIVITY);
    }

    /**
     * Opens the favorite's profile on its video tab.
     */
    public static void showRosterContactProfileWithVideo(MainScreenActivity activity, int index) {
        Intent intent = new Intent(activity, ContactProfileActivity.class);
        intent.putExtra(JeeOPlusConstants.INTENT_CONTACT_ISFAVORITE, true);
        intent.putExtra(JeeOPlusConstants.INTENT_CONTACT_DATAINDEX, index);
        intent.putExtra(JeeOPlusConstants.INTENT_FROM_CHATACTIVITY, false);
        intent.putExtra(JeeOPlusConstants.INTENT_CONTACT_MEDIA_TAB, true);
        activity.startActivityForResult(intent, JeeOPlusConstants.RESULT_INVITE_CONTACT_PROFILEACTIVITY);
    }

    public static void showPhoneContactProfile(Activity activity, int index, boolean isFromChatActivity) {
        Intent intent = new Intent(activity, ContactProfileActivity.class);
        intent.putExtra(JeeOPlusConstants.INTENT_CONTACT_ISFAVORITE, false);
        intent.putExtra(JeeOPlusConstants.INTENT_CONTACT_DATAINDEX, index);
        intent.putExtra(JeeOPlusConstants.INTENT_FROM_CHATACTIVITY, isFromChatActivity);
        activity.startActivityForResult(intent, isFromChatActivity ? JeeOPlusConstants.RESULT_CONTACT_PROFILE_UPDATE : JeeOPlusConstants.RESULT_INVITE_CONTACT_PROFILEACTIVITY);
    }

    public static void showUserProfile(Activity activity, String userName, boolean isFromChatActivity) {
        Intent intent = new Intent(activity, ContactProfileActivity.class);
        intent.putExtra(JeeOPlusConstants.INTENT_CONTACT_ISFAVORITE, false);
        intent.putExtra(JeeOPlusConstants.INTENT_CONTACT_USERNAME, userName);
        intent.putExtra(JeeOPlusConstants.INTENT_FROM_CHATACTIVITY, isFromChatActivity);
        activity.startActivityForResult(intent, isFromChatActivity ? JeeOPlusConstants.RESULT_CONTACT_PROFILE_UPDATE : JeeOPlusConstants.RESULT_INVITE_CONTACT_PROFILEACTIVITY);
    }

    /**
     * True for the ConnectApp accounts: the local bot and the team chat.
     */
    public static boolean isConnectAppUser(String userName) {
        if (userName == null) {
            return false;
        }
        String name = StringUtils.parseName(userName);
        for (String connectAppUserName : CONNECTAPP_USER_NAMES) {
            if (connectAppUserName.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for the JeeOPlus trends (team news) node, whatever the domain it is given with.
     */
    public static boolean isJeeOPlusTrendsUser(String userName) {
        return userName != null && PubSubJeeOPlusTeam.NODE_NAME.equalsIgnoreCase(StringUtils.parseName(userName));
    }

    public static boolean isJeeOPlusTrendsUser(JeeOPlusChatListStore.ChatInfo chatInfo) {
        return chatInfo != null && isJeeOPlusTrendsUser(chatInfo.mUserName);
    }

    /**
     * Muted chats, groups and stories are kept lower-cased in the "muteuserlist" preference.
     */
    public static boolean isInMuteUserList(String userName) {
        if (userName == null) {
            return false;
        }
        Set<String> muteList = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.MUTE_USER_LIST);
        return muteList != null && muteList.contains(userName.toLowerCase(Locale.US));
    }

    public static void resetMuteUserList(String userName, boolean isMuted) {
        if (userName == null) {
            return;
        }
        Set<String> muteList = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.MUTE_USER_LIST);
        // The stored set must not be changed in place, so a copy is written back.
        Set<String> newMuteList = (muteList != null) ? new HashSet<>(muteList) : new HashSet<String>();
        if (isMuted) {
            newMuteList.add(userName.toLowerCase(Locale.US));
        } else {
            newMuteList.remove(userName.toLowerCase(Locale.US));
        }
        JeeOPlusPreferences.setStringSet(JeeOPlusPreferences.MUTE_USER_LIST, newMuteList);
    }

    //endregion

    //region 4. Messages and services

    /**
     * Tells the chat partner that a shared service session changed: serviceId 1 restaurant, 2 taxi,
     * 3 shopping, 4 hotel booking; statusId 0 sharing started, 1 sharing stopped, 2 viewing started,
     * 3 viewing stopped. The info message id is "#" with the time, the body "0,serviceId,statusId".
     */
    public static void sendSharingStatusMessage(String userName, short serviceId, byte statusId) {
        if (userName == null || !JeeOPlusConnection.isServerConnected()) {
            return;
        }

        try {
            long id = Calendar.getInstance().getTimeInMillis();
            Message message = new Message(userName,
                    JeeOPlusConnection.isGroupJID(userName) ? Message.Type.groupchat : Message.Type.chat);
            message.setPacketID(JeeOPlusConstants.PACKETID_SERVICE_SHARING_PREFIX + Long.toString(id));
            message.setBody(JeeOPlusCrypto.getInstance().encrypt(JeeOPlusConstants.INFOMSG_TYPE_SHARING + "," + serviceId + "," + statusId));
            JeeOPlusConnection.getInstance().sendPacket(message);
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * The text of a sharing status info message (see sendSharingStatusMessage). A display name,
     * when given, is put in front.
     */
    public static String getSharingMessage(Context context, String displayName, short serviceId, byte statusId) {
        String serviceName;
        switch (serviceId) {
            case JeeOPlusConstants.SERVICE_ID_RESTAURANT:
                serviceName = context.getString(R.string.helper_sharing_service_restaurant);
                break;
            case JeeOPlusConstants.SERVICE_ID_TAXIBOOKING:
                serviceName = context.getString(R.string.helper_sharing_service_taxi);
                break;
            case JeeOPlusConstants.SERVICE_ID_SHOPPING:
                serviceName = context.getString(R.string.helper_sharing_service_shopping);
                break;
            case JeeOPlusConstants.SERVICE_ID_HOTELBOOKING:
                serviceName = context.getString(R.string.helper_sharing_service_hotelbooking);
                break;
            default:
                serviceName = context.getString(R.string.helper_sharing_service_unknown);
                break;
        }

        int statusResId;
        switch (statusId) {
            case JeeOPlusConstants.SHARING_PUBLISHER_START:
                statusResId = R.string.helper_sharing_publish_start;
                break;
            case JeeOPlusConstants.SHARING_PUBLISHER_STOP:
                statusResId = R.string.helper_sharing_publish_stop;
                break;
            case JeeOPlusConstants.SHARING_SUBSCRIBER_START:
                statusResId = R.string.helper_sharing_subscribe_start;
                break;
            default:
                statusResId = R.string.helper_sharing_subscribe_stop;
                break;
        }

        String message = context.getString(statusResId).replace("#", serviceName);
        return (displayName != null && !displayName.isEmpty()) ? displayName + ": " + message : message;
    }

    /**
     * The notification text of a media message type.
     */
    public static String getMediaDescription(JeeOPlusApplication application, byte mediaType) {
        int resId;
        switch (mediaType) {
            case JeeOPlusMessageStore.MESSAGE_TYPE_IMAGE:
            case JeeOPlusMessageStore.MESSAGE_TYPE_MIXED_IMAGE_CONTENT:
            case JeeOPlusMessageStore.MESSAGE_TYPE_INPUT_IMAGE:
                resId = R.string.helper_media_photo;
                break;
            case JeeOPlusMessageStore.MESSAGE_TYPE_VIDEO:
            case JeeOPlusMessageStore.MESSAGE_TYPE_MIXED_VIDEO_CONTENT:
                resId = R.string.helper_media_video;
                break;
            case JeeOPlusMessageStore.MESSAGE_TYPE_CONTACT:
                resId = R.string.helper_media_contact;
                break;
            case JeeOPlusMessageStore.MESSAGE_TYPE_LOCATION:
                resId = R.string.helper_media_location;
                break;
            case JeeOPlusMessageStore.MESSAGE_TYPE_ANIMATED_IMAGE:
            case JeeOPlusMessageStore.MESSAGE_TYPE_ANIMATED_IMAGE_NO_ANIMATION:
                resId = R.string.helper_media_animated_photo;
                break;
            case JeeOPlusMessageStore.MESSAGE_TYPE_GIF:
            case JeeOPlusMessageStore.MESSAGE_TYPE_INPUT_GIF:
                resId = R.string.helper_media_gif;
                break;
            case JeeOPlusMessageStore.MESSAGE_TYPE_STICKER_BITMAP:
            case JeeOPlusMessageStore.MESSAGE_TYPE_STICKER_GIF:
                resId = R.string.helper_media_sticker;
                break;
            case JeeOPlusMessageStore.MESSAGE_TYPE_FILE:
                resId = R.string.helper_media_file;
                break;
            default:
                resId = R.string.helper_media_unknown;
                break;
        }
        return application.getString(resId);
    }

    /**
     * Reads a location message file: the address data it holds and, when asked, the map picture.
     * The file is the XML "addressdata" element with latitude, longitude, address (escaped) and
     * addressimage (escaped Base64 PNG) children, written the same way as contact files.
     */
    public static Bitmap readAddressData(String fileName, JeeOPlusAddressData addressData, boolean isImageRequired) {
        Bitmap image = null;
        FileReader in = null;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            in = new FileReader(fileName);
            parser.setInput(in);

            String elementName = null;
            boolean done = false;
            while (!done) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    elementName = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("addressdata")) {
                        done = true;
                    }
                    elementName = null;
                } else if (event == XmlPullParser.TEXT && elementName != null) {
                    String value = parser.getText();
                    if (elementName.equals("latitude")) {
                        addressData.mLatitude = Double.parseDouble(value);
                    } else if (elementName.equals("longitude")) {
                        addressData.mLongitude = Double.parseDouble(value);
                    } else if (elementName.equals("address")) {
                        addressData.mAddress = CoreHelper.decodeEscapeSequence(value);
                    } else if (elementName.equals("addressimage") && isImageRequired && !value.isEmpty()) {
                        byte[] data = CoreHelper.fromBase64String(value, false);
                        if (data != null) {
                            image = BitmapFactory.decodeByteArray(data, 0, data.length);
                        }
                    }
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    done = true;
                }
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            IOUtils.closeQuietly(in);
        }

        return image;
    }

    public static String getCurrencySymbol(String currencyCode) {
        if (currencyCode == null || currencyCode.isEmpty()) {
            return "";
        }
        try {
            return Currency.getInstance(currencyCode.toUpperCase(Locale.US)).getSymbol(JeeOPlusLocaleHelper.getLocale());
        } catch (Exception e) {
            return currencyCode;
        }
    }

    /**
     * The text of a service request result: 1 no network, 2 timeout, 3 no data, 4 failed. Success
     * (5) and unknown codes give null.
     */
    public static String getErrorString(Context context, byte statusCode) {
        if (context == null) {
            return null;
        }
        switch (statusCode) {
            case JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION:
                return context.getString(R.string.error_no_network_connection);
            case JeeOPlusConstants.ERROR_NETWORK_TIMEOUT:
                return context.getString(R.string.helper_error_network_timeout);
            case JeeOPlusConstants.ERROR_NO_DATA:
                return context.getString(R.string.error_data_unavailable);
            case JeeOPlusConstants.ERROR_FAILED_TO_RETRIEVE_DATA:
                return context.getString(R.string.error_service_failed);
            default:
                return null;
        }
    }

    /**
     * Shows the sharing control of a publisher: full while a subscriber is present, faded while
     * waiting for one.
     */
    public static void setSharingImageCtl(boolean isSubscriberAvailable, ImageView imageCtl) {
        if (imageCtl != null) {
            imageCtl.setAlpha(isSubscriberAvailable ? 1.0f : 0.5f);
        }
    }

    /**
     * Shows and pulses the "new" mark (newitem_anim_layout_id) inside the item while its preference
     * (animation_story, animation_more_services, ...) says so.
     */
    public static void startNewItemAnimation(View view, String preferenceKey) {
        if (view == null || JeeOPlusPreferences.getInt(preferenceKey) != JeeOPlusPreferences.SHOW_NEWITEM_ANIMATION) {
            return;
        }
        View newItemCtl = view.findViewById(R.id.newitem_anim_layout_id);
        if (newItemCtl != null) {
            newItemCtl.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.anim_zoom_out);
            animation.setRepeatCount(Animation.INFINITE);
            newItemCtl.startAnimation(animation);
        }
    }

    /**
     * Hides the "new" mark and stores that the item has been seen.
     */
    public static void stopNewItemAnimation(View view, String preferenceKey) {
        JeeOPlusPreferences.setInt(preferenceKey, JeeOPlusPreferences.HIDE_NEWITEM_ANIMATION);
        View newItemCtl = (view != null) ? view.findViewById(R.id.newitem_anim_layout_id) : null;
        if (newItemCtl != null) {
            newItemCtl.clearAnimation();
            newItemCtl.setVisibility(View.GONE);
        }
    }

    public static boolean isFileTransferServiceJeeODrive() {
        return JeeOPlusPreferences.getInt(JeeOPlusPreferences.FILE_TRANSFER_SERVICE) == JeeOPlusPreferences.FILE_TRANSFER_JEEODRIVE;
    }

    public static boolean isFileTransferServiceUnlimited() {
        return JeeOPlusPreferences.getInt(JeeOPlusPreferences.FILE_TRANSFER_SERVICE) == JeeOPlusPreferences.FILE_TRANSFER_UNLIMITED;
    }

    //endregion

    //region 5. Dialogs, snackbars and images of the screens

    /**
     * Resolves a theme attribute to the resource it points at, as CoreHelper does.
     */
    public static int obtainStyledAttribute(Context context, int attrId) {
        return CoreHelper.obtainStyledAttribute(context, attrId);
    }

    public static int obtainStyledAttribute(Context context, int style, int attrId) {
        return CoreHelper.obtainStyledAttribute(context, style, attrId);
    }

    public static void showSnackbar(Activity activity, int viewId, int resId) {
        if (activity != null) {
            showSnackbar(activity, viewId, activity.getString(resId), 0, 0, false);
        }
    }

    public static void showSnackbar(Activity activity, int viewId, String text) {
        showSnackbar(activity, viewId, text, 0, 0, false);
    }

    public static void showSnackbar(Activity activity, int viewId, String text, int backgroundColor, int textColor) {
        showSnackbar(activity, viewId, text, backgroundColor, textColor, true);
    }

    /**
     * The snackbar is anchored at the view with viewId, or at the content view when the layout
     * lacks it. It may be called from any thread.
     */
    private static void showSnackbar(final Activity activity, final int viewId, final String text,
                                     final int backgroundColor, final int textColor, final boolean isColored) {
        if (activity == null || text == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = activity.findViewById(viewId);
                if (view == null) {
                    view = activity.findViewById(android.R.id.content);
                }
                if (view == null) {
                    return;
                }

                Snackbar snackbar = Snackbar.make(view, JeeOPlusLocaleHelper.getLocaleString(text, true), Snackbar.LENGTH_LONG);
                if (isColored) {
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(backgroundColor);
                    TextView textCtl = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
                    if (textCtl != null) {
                        textCtl.setTextColor(textColor);
                    }
                }
                snackbar.show();
            }
        });
    }

    /**
     * Shows an error dialog from any thread.
     */
    public static void showErrorDialog(final Activity activity, final String errorMessage, final String errorSubMessage) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorDialogOnUI(activity, errorMessage, errorSubMessage);
            }
        });
    }

    /**
     * Shows an error dialog; it must be called on the UI thread. A single text becomes the message,
     * two texts become title and message. An activity that listens for dismiss is told when the
     * dialog goes.
     */
    public static JeeOPlusAlertDialog showErrorDialogOnUI(Activity activity, String errorMessage, String errorSubMessage) {
        int alertDialogPadding = activity.getResources().getDimensionPixelSize(R.dimen.small_padding_size);
        JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(activity);
        alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
        alertDialog.setIcon(R.drawable.alert_error, 0, alertDialogPadding, ImageView.ScaleType.FIT_CENTER);
        if (errorMessage == null && errorSubMessage != null) {
            alertDialog.setMessage(errorSubMessage);
        } else if (errorMessage != null && errorSubMessage == null) {
            alertDialog.setMessage(errorMessage);
        } else {
            alertDialog.setTitle(errorMessage);
            alertDialog.setMessage(errorSubMessage);
        }
        alertDialog.setPositiveButton(JeeOPlusLocaleHelper.getLocaleString(activity.getString(R.string.ok), true), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (activity instanceof DialogInterface.OnDismissListener) {
            alertDialog.setOnDismissListener((DialogInterface.OnDismissListener) activity);
        }
        if (!activity.isFinishing()) {
            alertDialog.show();
        }
        return alertDialog;
    }

    /**
     * Asks to turn location on and opens the location settings; the activity gets result 42.
     */
    public static void showLocationSettingsAlertDialog(final JeeOPlusPermissionActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        int alertDialogPadding = activity.getResources().getDimensionPixelSize(R.dimen.small_padding_size);
        JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(activity);
        alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
        alertDialog.setIcon(R.drawable.location_white_24, 0, alertDialogPadding, ImageView.ScaleType.CENTER_INSIDE);
        alertDialog.setIconBackgroundColorAndOvalShape(activity.getResources().getColor(obtainStyledAttribute(activity, R.attr.colorPrimary)));
        alertDialog.setTitle(JeeOPlusLocaleHelper.getLocaleString(activity.getString(R.string.helper_location_settings_title), true));
        alertDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(activity.getString(R.string.helper_location_settings_message), true));
        alertDialog.setPositiveButton(JeeOPlusLocaleHelper.getLocaleString(activity.getString(R.string.ok), true), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), JeeOPlusConstants.RESULT_LOCATION_SETTINGS);
                } catch (ActivityNotFoundException e) {
                    CoreApplication.trackException(e);
                }
            }
        });
        alertDialog.setNegativeButton(JeeOPlusLocaleHelper.getLocaleString(activity.getString(R.string.cancel), true), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * A checked box is a check on a theme-coloured circle, an unchecked one an empty circle.
     */
    public static void setCheckedImageDrawable(Activity activity, ImageView imageCtl, boolean isChecked) {
        if (imageCtl == null) {
            return;
        }
        if (isChecked) {
            imageCtl.setImageResource(R.drawable.check_white);
            CoreHelper.setImagesBackgroundColorAndOvalShape(activity, imageCtl, R.attr.colorThemeStart);
        } else {
            imageCtl.setImageResource(R.drawable.circle_outline_grey);
            JeeOPlusBackCompat.setBackground(imageCtl, null);
        }
    }

    /**
     * Caches the empty profile pictures: JeeOPlusConstants IMAGE_EMPTY_PROFILE (0), the group
     * picture IMAGE_GROUP_EMPTY_PROFILE (7) and one per presence mode, IMAGE_EMPTY_PROFILE_AVAILABLE
     * (100) to IMAGE_EMPTY_PROFILE_DND (104), each with its presence dot.
     */
    public static void addProfileImage(Activity activity, JeeOPlusBitmapCache bitmapCache) {
        Resources res = activity.getResources();

        bitmapCache.putVectorDrawable(res, JeeOPlusConstants.IMAGE_EMPTY_PROFILE, R.drawable.emptyprofileimage_36_white);
        bitmapCache.putVectorDrawable(res, JeeOPlusConstants.IMAGE_GROUP_EMPTY_PROFILE, R.drawable.emptygroupprofileimage_36_white);

        bitmapCache.put(JeeOPlusConstants.IMAGE_EMPTY_PROFILE_AVAILABLE, getPresenceProfileDrawable(res, Presence.Mode.available));
        bitmapCache.put(JeeOPlusConstants.IMAGE_EMPTY_PROFILE_INCHAT, getPresenceProfileDrawable(res, Presence.Mode.chat));
        bitmapCache.put(JeeOPlusConstants.IMAGE_EMPTY_PROFILE_AWAY, getPresenceProfileDrawable(res, Presence.Mode.away));
        bitmapCache.put(JeeOPlusConstants.IMAGE_EMPTY_PROFILE_EXTENDEDAWAY, getPresenceProfileDrawable(res, Presence.Mode.xa));
        bitmapCache.put(JeeOPlusConstants.IMAGE_EMPTY_PROFILE_DND, getPresenceProfileDrawable(res, Presence.Mode.dnd));
    }

    private static Drawable getPresenceProfileDrawable(Resources res, Presence.Mode mode) {
        Drawable profileDrawable = JeeOPlusBackCompat.getVectorDrawable(res, R.drawable.emptyprofileimage_available_white_36);
        Drawable presenceDrawable = res.getDrawable(getPresenceDrawableResId(mode));
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{profileDrawable, presenceDrawable});

        // The dot takes the bottom right quarter of the picture.
        int size = profileDrawable.getIntrinsicWidth();
        layerDrawable.setLayerInset(1, (size * 3) / 4, (size * 3) / 4, 0, 0);
        return layerDrawable;
    }

    public static void setEmptyProfileImage(ImageView imageCtl, JeeOPlusBitmapCache bitmapCache, Presence.Mode mode) {
        int key = JeeOPlusConstants.IMAGE_EMPTY_PROFILE;
        if (mode != null) {
            if (mode == Presence.Mode.chat) {
                key = JeeOPlusConstants.IMAGE_EMPTY_PROFILE_INCHAT;
            } else if (mode == Presence.Mode.away) {
                key = JeeOPlusConstants.IMAGE_EMPTY_PROFILE_AWAY;
            } else if (mode == Presence.Mode.xa) {
                key = JeeOPlusConstants.IMAGE_EMPTY_PROFILE_EXTENDEDAWAY;
            } else if (mode == Presence.Mode.dnd) {
                key = JeeOPlusConstants.IMAGE_EMPTY_PROFILE_DND;
            } else {
                key = JeeOPlusConstants.IMAGE_EMPTY_PROFILE_AVAILABLE;
            }
        }

        Drawable drawable = bitmapCache.get(key);
        if (drawable == null) {
            drawable = bitmapCache.get(JeeOPlusConstants.IMAGE_EMPTY_PROFILE);
        }
        imageCtl.setImageDrawable(drawable);
    }

    public static int getEmptyProfileResId(Presence.Mode mode) {
        return (mode != null) ? R.drawable.emptyprofileimage_available_white_36 : R.drawable.emptyprofileimage_36_white;
    }

    public static int getEmptyProfileLargeResId(Presence.Mode mode) {
        return (mode != null) ? R.drawable.emptyprofileimage_available_white_96 : R.drawable.emptyprofileimage_36_white;
    }

    /**
     * Caches the message state marks under JeeOPlusConstants IMAGE_NOTIFICATION_NOTSENT (1, a
     * clock), IMAGE_NOTIFICATION_UNKNOWN (2, one check), IMAGE_NOTIFICATION_DELIVERED (3, two
     * checks) and IMAGE_NOTIFICATION_DISPLAYED (4, two checks in the theme colour).
     */
    public static void addNotificationIcons(Activity activity, JeeOPlusBitmapCache bitmapCache) {
        Resources res = activity.getResources();
        int greyColor = res.getColor(R.color.color_darkgrey);
        int themeColor = res.getColor(obtainStyledAttribute(activity, R.attr.colorThemeStart));

        Drawable notSent = res.getDrawable(R.drawable.schedule_white_36).mutate();
        notSent.setColorFilter(greyColor, PorterDuff.Mode.SRC_IN);
        bitmapCache.put(JeeOPlusConstants.IMAGE_NOTIFICATION_NOTSENT, notSent);

        bitmapCache.put(JeeOPlusConstants.IMAGE_NOTIFICATION_UNKNOWN, res.getDrawable(R.drawable.check_grey).mutate());
        bitmapCache.put(JeeOPlusConstants.IMAGE_NOTIFICATION_DELIVERED, getDoubleCheckDrawable(res, greyColor));
        bitmapCache.put(JeeOPlusConstants.IMAGE_NOTIFICATION_DISPLAYED, getDoubleCheckDrawable(res, themeColor));
    }

    private static Drawable getDoubleCheckDrawable(Resources res, int color) {
        Drawable first = res.getDrawable(R.drawable.check_grey).mutate();
        Drawable second = res.getDrawable(R.drawable.check_grey).mutate();
        first.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        second.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{first, second});

        int offset = Math.max(first.getIntrinsicWidth() / 3, 0);
        layerDrawable.setLayerInset(0, 0, 0, offset, 0);
        layerDrawable.setLayerInset(1, offset, 0, 0, 0);
        return layerDrawable;
    }

    /**
     * The message status is a JeeOPlusMessageStore IS_* value: 0 sent, 1 not sent, 2 delivered,
     * 3 displayed.
     */
    public static void setMessageNotificationImage(ImageView imageCtl, JeeOPlusBitmapCache bitmapCache, byte messageStatus) {
        int key;
        switch (messageStatus) {
            case JeeOPlusMessageStore.IS_NOTSENT:
                key = JeeOPlusConstants.IMAGE_NOTIFICATION_NOTSENT;
                break;
            case JeeOPlusMessageStore.IS_DELIVERED:
                key = JeeOPlusConstants.IMAGE_NOTIFICATION_DELIVERED;
                break;
            case JeeOPlusMessageStore.IS_DISPLAYED:
                key = JeeOPlusConstants.IMAGE_NOTIFICATION_DISPLAYED;
                break;
            default:
                key = JeeOPlusConstants.IMAGE_NOTIFICATION_UNKNOWN;
                break;
        }
        imageCtl.setImageDrawable(bitmapCache.get(key));
    }

    /**
     * Stores the notification background of the activity's theme for the notification service.
     */
    public static void setNotificationBackgroundColor(Activity activity) {
        int colorId = obtainStyledAttribute(activity, R.attr.colorNotificationBackground);
        if (colorId != -1) {
            JeeOPlusPreferences.setInt(JeeOPlusPreferences.NOTIFICATION_BACKGROUND_COLOR, activity.getResources().getColor(colorId));
        }
    }

    /**
     * Picks the background of a service or category icon from the profile colours.
     */
    public static int getServiceIconBackgroundColor(Resources res, int index) {
        int[] colors = res.getIntArray(R.array.profileimage_background_colors);
        return colors[Math.abs(index) % colors.length];
    }

    /**
     * The colour of a group member's name in front of a message; the same name always gets the
     * same colour.
     */
    public static int getGroupPrefixTextColor(String displayName) {
        int[] colors = CoreApplication.getInstance().getGroupPrefixColors();
        int hashCode = (displayName != null) ? displayName.hashCode() : 0;
        return colors[Math.abs(hashCode % colors.length)];
    }

    public static void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) JeeOPlusApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Cancels the notification posted for the user (the notification tag).
     */
    public static void cancelNotification(Context context, String userName) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(userName, NotificationService.NOTIFICATION_ID);
        }
    }

    public static boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) JeeOPlusApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return false;
        }
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) ? powerManager.isInteractive() : powerManager.isScreenOn();
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        } else {
            displayMetrics.setTo(context.getResources().getDisplayMetrics());
        }
        return displayMetrics;
    }

    //endregion

    //region 6. App chores

    /**
     * Asks the server for the user's invite code; the rewards provider stores it as "invite_code".
     */
    public static void fetchRewardsInviteCode() {
        try {
            IQRewards rewardsIQ = new IQRewards();
            rewardsIQ.setDataId(IQRewards.DATAID_GET_INVITE_CODE);
            rewardsIQ.setType(IQ.Type.GET);
            JeeOPlusConnection.getInstance().sendPacket(rewardsIQ);
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Asks the server for the latest app version; the version provider hands it to the
     * application, which offers the upgrade.
     */
    public static void checkForLatestApplicationVersion() {
        try {
            IQ versionIQ = new IQ() {
                @Override
                public String getChildElementXML() {
                    return "<query xmlns=\"quarivik:jeeoplus:iq:version\"/>";
                }
            };
            versionIQ.setType(IQ.Type.GET);
            versionIQ.setFrom(JeeOPlusConnection.getInstance().getFullJID());
            JeeOPlusConnection.getInstance().sendPacket(versionIQ);
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Sends the last known location, the Android version, the device model and the app version to
     * the metrics service.
     */
    public static void logLocalMetrics() {
        try {
            JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
            IQMetricsLocalLocation metricsIQ = new IQMetricsLocalLocation();

            JeeOPlusLocationManager locationManager = JeeOPlusLocationManager.getInstance();
            android.location.Location location = (locationManager != null) ? locationManager.getLastLocation() : null;
            if (location != null) {
                metricsIQ.setLatitude(location.getLatitude());
                metricsIQ.setLongitude(location.getLongitude());
            }
            metricsIQ.setDeviceOS(Build.VERSION.SDK_INT);
            metricsIQ.setDeviceName(Build.MANUFACTURER + " " + Build.MODEL);
            metricsIQ.setAppVersion(BuildConfig.VERSION_CODE);

            metricsIQ.setFrom(conn.getFullJID());
            metricsIQ.setType(IQ.Type.SET);
            metricsIQ.setPacketID("quarivik:jeeoplus:iq:metrics:local");
            conn.sendPacket(metricsIQ);
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Puts the shopping and story line shortcuts on the home screen; ShortcutLauncherActivity opens
     * them.
     */
    public static void registerShortcutLaunchers() {
        Context context = JeeOPlusApplication.getInstance();
        Resources res = context.getResources();

        installShortcut(context.getString(R.string.helper_shortcut_shopping),
                CoreHelper.createDrawableBitmap(res, getServiceIconBackgroundColor(res, JeeOPlusConstants.SERVICE_ID_SHOPPING), R.drawable.shopping_white_36, true),
                JeeOPlusConstants.SHORTCUT_SHOPPING, null, null);
        installShortcut(context.getString(R.string.helper_shortcut_storyline),
                CoreHelper.createDrawableBitmap(res, getServiceIconBackgroundColor(res, JeeOPlusConstants.SERVICE_ID_STORY), R.drawable.service_story_white_36, true),
                JeeOPlusConstants.SHORTCUT_STORYLINE, null, null);
    }

    /**
     * Puts a shortcut with its own picture on the home screen, e.g. a story (shortcut id 2) with the
     * story's user name and display name.
     */
    public static void createCustomShortcuts(String label, Bitmap icon, byte shortcutId, String from, String displayName) {
        installShortcut(label, icon, shortcutId, from, displayName);
    }

    private static void installShortcut(String label, Bitmap icon, byte shortcutId, String from, String displayName) {
        Context context = JeeOPlusApplication.getInstance();

        Intent shortcutIntent = new Intent(context, ShortcutLauncherActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.putExtra(JeeOPlusConstants.INTENT_SHORTCUT_ID, shortcutId);
        if (from != null) {
            shortcutIntent.putExtra(JeeOPlusConstants.PARAM_FROM, from);
        }
        if (displayName != null) {
            shortcutIntent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, displayName);
        }

        Intent installIntent = new Intent(INSTALL_SHORTCUT_ACTION);
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        installIntent.putExtra("duplicate", false);
        context.sendBroadcast(installIntent);
    }

    /**
     * Shares the invitation with the user's invite link through another app; the activity gets
     * result 25.
     *
     * @return false when no invite link can be made yet.
     */
    public static boolean inviteContactToConnectApp(JeeOPlusActivity activity) {
        String inviteLink = JeeOPlusPreferences.getString(JeeOPlusPreferences.DYNAMIC_INVITE_SHORT_LINK);
        if (inviteLink == null || inviteLink.isEmpty()) {
            inviteLink = storeDynamicInviteLink();
        }
        if (inviteLink == null) {
            return false;
        }

        String message = activity.getString(R.string.helper_invite_message) + "\n" + inviteLink;
        String inviteCode = JeeOPlusPreferences.getString(JeeOPlusPreferences.INVITE_CODE);
        if (inviteCode != null && !inviteCode.isEmpty()) {
            message += "\n" + activity.getString(R.string.helper_invite_code) + " " + inviteCode;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.helper_invite_title)), JeeOPlusConstants.RESULT_INVITE_CODE);
        } catch (ActivityNotFoundException e) {
            CoreApplication.trackException(e);
            return false;
        }
        return true;
    }

    /**
     * Makes the user's invite link once, off the UI thread.
     */
    public static void storeDynamicInviteShortLinkAsync(MainScreenActivity activity) {
        String inviteLink = JeeOPlusPreferences.getString(JeeOPlusPreferences.DYNAMIC_INVITE_SHORT_LINK);
        if (inviteLink != null && !inviteLink.isEmpty()) {
            return;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                storeDynamicInviteLink();
            }
        };
        thread.start();
    }

    /**
     * The invite deep link carries the user's address, encrypted, after
     * https://app.example/invite/, which the splash screen reads back. It is wrapped in a link of
     * the dynamic link domain that opens the app, or its store page when it is not installed. The
     * long form of the link is stored as the link to share.
     */
    private static String storeDynamicInviteLink() {
        try {
            JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
            if (conn.getUserName() == null) {
                return null;
            }

            JeeOPlusCrypto crypto = JeeOPlusCrypto.getInstance();
            if (!crypto.isInitialized()) {
                crypto.initialize();
            }

            String inviteData = CoreHelper.toBase64String(conn.getBareJID().getBytes("UTF-8"), true);
            if (inviteData == null || inviteData.isEmpty()) {
                return null;
            }

            String deepLink = DYNAMIC_INVITE_DEEP_LINK + inviteData;
            String inviteLink = JeeOPlusConstants.DYNAMIC_LINK_DOMAIN
                    + "?link=" + Uri.encode(deepLink) + "&apn=" + BuildConfig.APPLICATION_ID;

            JeeOPlusPreferences.setString(JeeOPlusPreferences.DYNAMIC_INVITE_LONG_LINK, inviteLink);
            JeeOPlusPreferences.setString(JeeOPlusPreferences.DYNAMIC_INVITE_SHORT_LINK, inviteLink);
            return inviteLink;
        } catch (Exception e) {
            CoreApplication.trackException(e);
            return null;
        }
    }

    /**
     * Calls the number; the caller has the call permission.
     */
    public static void makeCall(JeeOPlusPermissionActivity activity, String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
            activity.startActivity(intent);
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    public static void makeCall(JeeOPlusPermissionActivity activity, String region, String phoneNumber) {
        makeCall(activity, createCallablePhoneNumber(region, phoneNumber));
    }

    /**
     * Opens the app's page in the Play Store app, or on the web without it.
     */
    public static void launchPlayStoreWithJeeOPlus(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ex) {
                CoreApplication.trackException(ex);
            }
        }
    }

    public static void launchUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Opens an e-mail to the support address with the app version in the subject.
     */
    public static void sendJeeOPlusFeedback(SettingsActivity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", FEEDBACK_EMAIL, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + activity.getString(R.string.feedback)
                + " (" + BuildConfig.VERSION_NAME + ")");
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.feedback)));
        } catch (ActivityNotFoundException e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * True when location services are on and the activity may use the fine location.
     */
    public static boolean isLocationEnabled(JeeOPlusPermissionActivity activity) {
        return JeeOPlusLocationManager.isLocationEnabled()
                && activity.isPermissionGranted(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The device IMEI, or null when the device has none or it may not be read.
     */
    public static String getIMEINumber() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) JeeOPlusApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            return (telephonyManager != null) ? telephonyManager.getDeviceId() : null;
        } catch (Exception e) {
            return null;
        }
    }

    //endregion

    //region 7. Names, numbers, dates and validation

    /**
     * The number in international display form, e.g. "+91 98765 43210".
     */
    public static String createPhoneNumber(String region, String phoneNumber) {
        String callableNumber = createCallablePhoneNumber(region, phoneNumber);
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber number = phoneUtil.parse(callableNumber, null);
            return phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (Exception e) {
            return "+" + region + " " + phoneNumber;
        }
    }

    /**
     * The number to dial, e.g. "+919876543210".
     */
    public static String createCallablePhoneNumber(String region, String phoneNumber) {
        return "+" + region + phoneNumber;
    }

    /**
     * The account name made from an e-mail address: lower-cased, with the characters a user name
     * may not hold escaped (JID node escaping), e.g. "a.b\40mail.example".
     */
    public static String createUserName(String email) {
        return StringUtils.escapeNode(email.trim().toLowerCase(Locale.US));
    }

    /**
     * The e-mail may be left empty; otherwise it must be an e-mail address.
     */
    public static boolean isUserNameInvalid(EditText editText) {
        String text = editText.getText().toString().trim();
        return !text.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static boolean isControlValueInvalid(EditText editText) {
        return editText == null || editText.getText().toString().trim().isEmpty();
    }

    /**
     * A password takes JeeOPlusConstants MIN_PASSWORD_LEN to MAX_PASSWORD_LEN characters.
     */
    public static boolean isPasswordInvalid(String password) {
        return password == null
                || password.length() < JeeOPlusConstants.MIN_PASSWORD_LEN
                || password.length() > JeeOPlusConstants.MAX_PASSWORD_LEN;
    }

    /**
     * The user must be JeeOPlusConstants.YEAR_VALIDITY years old on the date of birth; the month id
     * counts from 0 as in the date picker.
     */
    public static boolean isDateOfBirthValid(int year, int monthId, int day) {
        Calendar latestDate = Calendar.getInstance();
        latestDate.add(Calendar.YEAR, -JeeOPlusConstants.YEAR_VALIDITY);

        Calendar dateOfBirth = Calendar.getInstance();
        dateOfBirth.clear();
        dateOfBirth.set(year, monthId, day);

        return !dateOfBirth.after(latestDate);
    }

    /**
     * The month number of a date picker month id, e.g. "1" for 0 (January).
     */
    public static String getMonth(int monthId) {
        return Integer.toString(monthId + 1);
    }

    public static int getMonthId(int month) {
        return month - 1;
    }

    public static CharSequence getFormattedDate(int year, int monthId, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, monthId, day);
        return DateFormat.getDateInstance(DateFormat.MEDIUM, JeeOPlusLocaleHelper.getLocale()).format(calendar.getTime());
    }

    /**
     * The time alone for today, the date and time for other days.
     */
    public static String getFormattedTime(Date date, Locale locale) {
        if (DateUtils.isToday(date.getTime())) {
            return DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(date);
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(date);
    }

    /**
     * How long ago the time was, e.g. "5 min. ago".
     */
    public static CharSequence getDifferenceDate(long time) {
        return DateUtils.getRelativeTimeSpanString(time, Calendar.getInstance().getTimeInMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
    }

    /**
     * The value of the key as text, or null when the key is missing or null.
     */
    public static String getJSONString(JSONObject jsonObject, String key) {
        if (jsonObject == null || !jsonObject.has(key) || jsonObject.isNull(key)) {
            return null;
        }
        return jsonObject.optString(key);
    }

    /**
     * Text taken from HTML without the object marks of its images and without outer white space.
     */
    public static String clean(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\uFFFC", "").trim();
    }

    /**
     * Compares two values cut after the given number of decimals, e.g. 17.38561 and 17.38569 are
     * equal to 4 decimals.
     */
    public static boolean areTruncatedDoublesEqual(double value1, double value2, int decimals) {
        double factor = Math.pow(10, decimals);
        return ((long) (value1 * factor)) == ((long) (value2 * factor));
    }

    /**
     * The object as escaped Base64 text, for preferences and saved states; null when it cannot be
     * written.
     */
    public static String serialize(Serializable object) {
        ObjectOutputStream out = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.flush();
            return CoreHelper.toBase64String(bytes.toByteArray(), false);
        } catch (Exception e) {
            CoreApplication.trackException(e);
            return null;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    public static Object deserialize(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            byte[] data = CoreHelper.fromBase64String(text, false);
            if (data == null) {
                return null;
            }
            in = new ObjectInputStream(new ByteArrayInputStream(data));
            return in.readObject();
        } catch (Exception e) {
            CoreApplication.trackException(e);
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    //endregion

    //region 8. Media and files

    /**
     * The file path of a content or file Uri, or null when it has none.
     */
    public static String getRealMediaPathFromURI(ContentResolver contentResolver, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }

        Uri contentUri = uri;
        String selection = null;
        String[] selectionArgs = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(JeeOPlusApplication.getInstance(), uri)
                    && "com.android.providers.media.documents".equals(uri.getAuthority())) {
                // "image:42" names row 42 of the media store table of that type.
                String[] parts = DocumentsContract.getDocumentId(uri).split(":");
                if (parts.length == 2) {
                    contentUri = "video".equals(parts[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : "audio".equals(parts[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    selection = MediaStore.MediaColumns._ID + "=?";
                    selectionArgs = new String[]{parts[1]};
                }
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(contentUri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * A file name made of the current time, e.g. "20240131_235959123.jpg".
     */
    public static String getTemporaryFileName(String extension) {
        String name = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
        return (extension != null && !extension.isEmpty()) ? name + "." + extension : name;
    }

    /**
     * The path in the folder for the file's name, numbered "name (1).ext", "name (2).ext", ... when
     * the name is taken. A path may be given for the name.
     */
    public static String getUniqueFileName(String folderPath, String fileName) {
        String name = new File(fileName).getName();
        File file = new File(folderPath, name);
        String baseName = FilenameUtils.getBaseName(name);
        String extension = FilenameUtils.getExtension(name);
        for (int i = 1; file.exists(); i++) {
            file = new File(folderPath, baseName + " (" + i + ")" + (extension.isEmpty() ? "" : "." + extension));
        }
        return file.getPath();
    }

    /**
     * Where a received file of the media type is saved: photos, videos, animations, GIFs and files
     * in the app's media folders, contact and location data in the sender's received folder. Files
     * keep their own name, media the name the server gave them, numbered when it is taken.
     */
    public static String getReceivedFileName(byte mediaType, String fromUserName, String remoteFileName, String originalFileName) {
        int folderType;
        switch (mediaType) {
            case JeeOPlusMessageStore.MESSAGE_TYPE_IMAGE:
            case JeeOPlusMessageStore.MESSAGE_TYPE_MIXED_IMAGE_CONTENT:
            case JeeOPlusMessageStore.MESSAGE_TYPE_INPUT_IMAGE:
                folderType = 1;
                break;
            case JeeOPlusMessageStore.MESSAGE_TYPE_VIDEO:
            case JeeOPlusMessageStore.MESSAGE_TYPE_MIXED_VIDEO_CONTENT:
                folderType = 2;
                break;
            case JeeOPlusMessageStore.MESSAGE_TYPE_ANIMATED_IMAGE:
            case JeeOPlusMessageStore.MESSAGE_TYPE_ANIMATED_IMAGE_NO_ANIMATION:
                folderType = 3;
                break;
            case JeeOPlusMessageStore.MESSAGE_TYPE_GIF:
            case JeeOPlusMessageStore.MESSAGE_TYPE_INPUT_GIF:
                folderType = 6;
                break;
            case JeeOPlusMessageStore.MESSAGE_TYPE_FILE:
                folderType = 8;
                break;
            default:
                folderType = 0;
                break;
        }

        String folderPath = (folderType != 0) ? JeeOPlusMediaHelper.getOutputMediaFolderPath(folderType)
                : JeeOPlusDataStore.getInstance().getChatUserReceivedDirectory(StringUtils.parseBareAddress(fromUserName));
        if (folderPath == null) {
            folderPath = JeeOPlusDataStore.getInstance().getExternalTempDirectory();
        }

        boolean isOriginalName = (mediaType == JeeOPlusMessageStore.MESSAGE_TYPE_FILE && originalFileName != null && !originalFileName.isEmpty());
        return getUniqueFileName(folderPath, isOriginalName ? originalFileName : remoteFileName);
    }

    /**
     * Read from the file's signature, or from its extension when the file cannot be read.
     */
    public static boolean isGifImage(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        File file = new File(fileName);
        if (file.isFile()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                byte[] header = new byte[4];
                if (in.read(header) == 4) {
                    return header[0] == 'G' && header[1] == 'I' && header[2] == 'F' && header[3] == '8';
                }
            } catch (Exception e) {
                // fall back to the extension
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
        return "gif".equalsIgnoreCase(FilenameUtils.getExtension(fileName));
    }

    /**
     * JPEG files are saved lossy, all others lossless.
     */
    public static boolean isLossyFileExtension(String fileName) {
        if (fileName == null) {
            return false;
        }
        String path = Uri.parse(fileName).getPath();
        String extension = FilenameUtils.getExtension(path != null ? path : fileName);
        return "jpg".equalsIgnoreCase(extension) || "jpeg".equalsIgnoreCase(extension);
    }

    public static boolean saveBitmap(Bitmap bitmap, String fileName) {
        return saveBitmap(bitmap, fileName, isLossyFileExtension(fileName));
    }

    /**
     * Writes the bitmap as JPEG (lossy) or PNG.
     */
    public static boolean saveBitmap(Bitmap bitmap, String fileName, boolean isLossy) {
        if (bitmap == null || fileName == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            File file = new File(fileName);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            boolean result = bitmap.compress(isLossy ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return result;
        } catch (Exception e) {
            CoreApplication.trackException(e);
            return false;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * The size and type of an image file, without decoding its pixels.
     */
    public static BitmapFactory.Options getBitmapInfo(String fileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        return options;
    }

    /**
     * Scales a received image down to the screen and saves it again; smaller images are left as
     * they are.
     */
    public static void transformImageToCurrentDisplay(String fileName, boolean isLossy) {
        try {
            DisplayMetrics displayMetrics = getDisplayMetrics(JeeOPlusApplication.getInstance());
            int screenWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            int screenHeight = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);

            BitmapFactory.Options options = getBitmapInfo(fileName);
            boolean isPortrait = options.outWidth <= options.outHeight;
            int boundWidth = isPortrait ? screenWidth : screenHeight;
            int boundHeight = isPortrait ? screenHeight : screenWidth;
            if (options.outWidth <= boundWidth && options.outHeight <= boundHeight) {
                return;
            }

            Bitmap sampledBitmap = CoreHelper.createScaledBitmap(fileName, boundWidth, boundHeight);
            if (sampledBitmap == null) {
                return;
            }
            float ratio = Math.min((float) boundWidth / sampledBitmap.getWidth(), (float) boundHeight / sampledBitmap.getHeight());
            Bitmap scaledBitmap = sampledBitmap;
            if (ratio < 1.0f) {
                scaledBitmap = Bitmap.createScaledBitmap(sampledBitmap,
                        Math.max(1, (int) (sampledBitmap.getWidth() * ratio)),
                        Math.max(1, (int) (sampledBitmap.getHeight() * ratio)), true);
            }
            saveBitmap(scaledBitmap, fileName, isLossy);

            if (scaledBitmap != sampledBitmap) {
                scaledBitmap.recycle();
            }
            sampledBitmap.recycle();
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * The latitude and longitude stored in the image's EXIF data, or null.
     */
    public static float[] getLocationFromImage(String fileName) {
        try {
            ExifInterface exifInterface = new ExifInterface(fileName);
            float[] latLong = new float[2];
            if (exifInterface.getLatLong(latLong)) {
                return latLong;
            }
        } catch (Exception e) {
            // no EXIF data
        }
        return null;
    }

    /**
     * Stores the location in the image's EXIF data.
     */
    public static void addLocationToImage(String fileName, double latitude, double longitude) {
        try {
            ExifInterface exifInterface = new ExifInterface(fileName);
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifCoordinate(latitude));
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifCoordinate(longitude));
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");
            exifInterface.saveAttributes();
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Degrees, minutes and seconds as EXIF rationals, e.g. 17.385 gives "17/1,23/1,6000/1000".
     */
    private static String toExifCoordinate(double coordinate) {
        double value = Math.abs(coordinate);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        value = (value - minutes) * 60;
        int seconds = (int) Math.round(value * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }

    /**
     * kind is a MediaStore.Video.Thumbnails kind (1 mini, 3 micro).
     */
    public static Bitmap createVideoThumbnail(String fileName, int kind) {
        try {
            return ThumbnailUtils.createVideoThumbnail(fileName, kind);
        } catch (Exception e) {
            CoreApplication.trackException(e);
            return null;
        }
    }

    private static int getThumbnailSize() {
        return JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.thumbnail_view_size);
    }

    /**
     * A square thumbnail cut from the middle of the image.
     */
    public static Bitmap getImageThumbnailSquare(String fileName) {
        int size = getThumbnailSize();
        return getSquareThumbnail(CoreHelper.createScaledBitmap(fileName, size, size), size);
    }

    public static Bitmap getImageThumbnailForChat(String fileName) {
        return getImageThumbnailForChat(fileName, getThumbnailSize());
    }

    /**
     * A thumbnail of the given width that keeps the image's proportions.
     */
    public static Bitmap getImageThumbnailForChat(String fileName, int width) {
        BitmapFactory.Options options = getBitmapInfo(fileName);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int height = Math.max(1, (int) ((long) width * options.outHeight / options.outWidth));
        Bitmap bitmap = CoreHelper.createScaledBitmap(fileName, width, height);
        return scaleToWidth(bitmap, width);
    }

    /**
     * The square thumbnail of an animated image: the one stored in the file, else one made from the
     * picture.
     */
    public static Bitmap getAnimatedImageThumbnailSquare(String fileName) {
        Bitmap thumbnail = AnimationFileHelper.getThumbnail(fileName);
        if (thumbnail == null) {
            return getImageThumbnailSquare(fileName);
        }
        return getSquareThumbnail(thumbnail, getThumbnailSize());
    }

    public static Bitmap getVideoThumbnailSquare(String fileName) {
        return getSquareThumbnail(createVideoThumbnail(fileName, MediaStore.Video.Thumbnails.MINI_KIND), getThumbnailSize());
    }

    private static Bitmap getSquareThumbnail(Bitmap bitmap, int size) {
        if (bitmap == null) {
            return null;
        }
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, size, size);
        if (thumbnail != bitmap) {
            bitmap.recycle();
        }
        return thumbnail;
    }

    /**
     * The thumbnail stretched to the width of the screen, keeping its proportions.
     */
    public static Bitmap getScaledThumbnail(Bitmap thumbnail) {
        return scaleToWidth(thumbnail, getScreenWidth());
    }

    /**
     * The image, or the thumbnail stored in an animated image, at the width of the screen.
     */
    public static Bitmap getScaledThumbnail(String fileName, boolean isAnimatedImage) {
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        int width = getScreenWidth();
        Bitmap bitmap = isAnimatedImage ? AnimationFileHelper.getThumbnail(fileName) : null;
        if (bitmap == null) {
            BitmapFactory.Options options = getBitmapInfo(fileName);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int height = Math.max(1, (int) ((long) width * options.outHeight / options.outWidth));
            bitmap = CoreHelper.createScaledBitmap(fileName, width, height);
        }
        return scaleToWidth(bitmap, width);
    }

    private static int getScreenWidth() {
        int width = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH);
        return (width > 0) ? width : getDisplayMetrics(JeeOPlusApplication.getInstance()).widthPixels;
    }

    private static Bitmap scaleToWidth(Bitmap bitmap, int width) {
        if (bitmap == null || bitmap.getWidth() == width || bitmap.getWidth() <= 0) {
            return bitmap;
        }
        int height = Math.max(1, (int) ((long) width * bitmap.getHeight() / bitmap.getWidth()));
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaledBitmap != bitmap) {
            bitmap.recycle();
        }
        return scaledBitmap;
    }

    /**
     * The image centred on a screen-sized chat background, for a chat background picture.
     */
    public static Bitmap getOverlappedImage(Bitmap bitmap, Activity activity) {
        if (bitmap == null) {
            return null;
        }
        int width = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH);
        int height = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_HEIGHT);
        if (width <= 0 || height <= 0) {
            DisplayMetrics displayMetrics = getDisplayMetrics(activity);
            width = displayMetrics.widthPixels;
            height = displayMetrics.heightPixels;
        }

        Bitmap overlappedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlappedBitmap);
        canvas.drawColor(activity.getResources().getColor(R.color.color_chatbackground));
        canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2f, (height - bitmap.getHeight()) / 2f, null);
        canvas.setBitmap(null);
        return overlappedBitmap;
    }

    /**
     * Plays the GIF file in the GIF view; when it cannot be played, its first picture is shown in
     * the image view instead.
     */
    public static void playGif(GifImageView gifImageCtl, ImageView imageCtl, String fileName) {
        try {
            Drawable gifDrawable = new GifDrawable(FileUtils.readFileToByteArray(new File(getFilePath(fileName))));
            gifImageCtl.setImageDrawable(gifDrawable);
            if (gifDrawable instanceof Animatable) {
                ((Animatable) gifDrawable).start();
            }
            gifImageCtl.setVisibility(View.VISIBLE);
            if (imageCtl != null) {
                imageCtl.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
            gifImageCtl.setVisibility(View.GONE);
            if (imageCtl != null) {
                imageCtl.setImageBitmap(BitmapFactory.decodeFile(getFilePath(fileName)));
                imageCtl.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A path, or the path of a file Uri.
     */
    private static String getFilePath(String fileName) {
        return fileName.startsWith(ContentResolver.SCHEME_FILE + ":") ? Uri.parse(fileName).getPath() : fileName;
    }

    /**
     * Opens the image gallery; the activity gets result 3 (RESULT_LOAD_GALLERY_IMAGE).
     */
    public static void loadImageGallery(Activity activity) {
        loadImageGallery(activity, JeeOPlusConstants.RESULT_LOAD_GALLERY_IMAGE);
    }

    public static void loadImageGallery(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Opens the video gallery; the activity gets result 5 (RESULT_LOAD_VIDEO_GALLERY).
     */
    public static void loadVideoGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        try {
            activity.startActivityForResult(intent, JeeOPlusConstants.RESULT_LOAD_VIDEO_GALLERY);
        } catch (ActivityNotFoundException e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Deletes the database file with its journal files.
     */
    public static void deleteDatabase(File file) {
        if (file != null && file.exists()) {
            SQLiteDatabase.deleteDatabase(file);
        }
    }

    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * True for a file inside the app's media folders, which the gallery shows.
     */
    public static boolean isFileExistInConnectAppDirectory(File file) {
        try {
            String mediaDirectory = new File(JeeOPlusDataStore.getInstance().getExternalMediaStorageDirectoryPath()).getCanonicalPath();
            return file.getCanonicalPath().startsWith(mediaDirectory + File.separator);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The raw bytes of a resource, e.g. the PNG of a sticker.
     */
    public static byte[] getResourceAsBytes(int resId) {
        InputStream in = null;
        try {
            in = JeeOPlusApplication.getInstance().getResources().openRawResource(resId);
            return IOUtils.toByteArray(in);
        } catch (Exception e) {
            CoreApplication.trackException(e);
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    //endregion
}
