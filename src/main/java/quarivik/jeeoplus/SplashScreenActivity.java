/*
 * Decides where the app goes at launch and carries content shared into it from another app.
 * onCreate first registers a lookup for a pending dynamic invite link and reads the incoming share
 * intent; if shared data arrived while MainScreenActivity already has an instance, the data goes
 * straight to MessageForwardActivity. Otherwise the splash layout is shown, and after its first
 * layout pass a background thread checks the stored credential and picks registration, login or
 * the main screen. The chosen target is held in a volatile field, so if the activity is paused
 * when the check finishes, onResume launches it instead. A synchronized guard lets the launch
 * happen at most once.
 */
package quarivik.jeeoplus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.io.File;
import java.io.IOException;

import quarivik.jeeoplus.chat.MessageForwardActivity;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusCrypto;
import quarivik.jeeoplus.datastore.JeeOPlusDB;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.notifications.NotificationHelper;
import quarivik.jeeoplus.registration.RegistrationFeaturesActivity;
import quarivik.jeeoplus.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.utils.JeeOPlusCredential;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.utils.JeeOPlusJniUtils;
import quarivik.jeeoplus.walkthrough.WalkThroughHelper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class SplashScreenActivity extends JeeOPlusActivity {
    /**
     * Initialized by checkValidation on the background thread; doThreadRun then passes this same
     * instance to initializeLoginState, so checkValidation must run first.
     */
    private JeeOPlusCredential mJeeOPlusCredential = new JeeOPlusCredential();
    /**
     * MIME type of the shared content, or the "imagecontent/" or "videocontent/" markers when
     * media arrived with text; null when nothing usable was shared.
     */
    private String mInterAppType;
    private String mInterAppData;
    /**
     * Set only for shared images or videos that also carried non-empty text.
     */
    private String mInterAppTextData;
    /**
     * Written on the splash thread and read on the UI thread in onResume, hence volatile; INVALID
     * means validation has not finished yet.
     */
    private volatile eNextActivityType mNextActivityType = eNextActivityType.INVALID;
    private volatile boolean mIsPaused;
    /**
     * Guarded by the synchronized startNextActivity; once true, no further launch is attempted,
     * even if the first attempt threw.
     */
    private boolean mNextActivityStarted;

    /**
     * Target picked by doThreadRun; INVALID makes startNextActivity a no-op.
     */
    private enum eNextActivityType {
        INVALID,
        REGISTRATION_ACTIVITY,
        LOGIN_ACTIVITY,
        MAINSCREEN_ACTIVITY,
    }

    /**
     * Result of checkValidation, which doThreadRun maps onto the next activity.
     */
    private enum eValidationType {
        ERROR,
        NOT_REGISTERED,
        NOT_LOGGEDIN,
        LOGGEDIN,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // The link lookup is asynchronous, so its result may arrive after the rest of onCreate has
        // run.
        handleDynamicLink();

        queryInterAppData();

        // The splash and validation run when nothing usable was shared or when no main screen
        // instance exists; only shared data with a live main screen skips them.
        if (mInterAppType == null || mInterAppData == null || MainScreenActivity.getInstance() == null) {
            // Starting unpaused means the first onResume does not launch anything; the splash
            // thread does that.
            mIsPaused = false;
            // The theme must be set before super.onCreate and setContentView so the views are
            // built with it.
            setTheme(JeeOPlusPreferences.getDefaultTheme());

            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_splashscreen);

            setControls();

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            // This also starts validation, which waits for the first layout pass.
            setActivityWidthHeight();
        } else { //Shared data while the main screen is running: forward it directly.
            // Passing null means no saved state is restored, since the activity finishes
            // immediately.
            super.onCreate(null);
            Intent interAppIntent = new Intent(SplashScreenActivity.this, MessageForwardActivity.class);
            interAppIntent.putExtra(JeeOPlusConstants.INTENT_INTERAPP_TYPE, mInterAppType);
            interAppIntent.putExtra(JeeOPlusConstants.INTENT_INTERAPP_DATA, mInterAppData);
            interAppIntent.putExtra(JeeOPlusConstants.INTENT_INTERAPP_TEXT_DATA, mInterAppTextData);

            startActivity(interAppIntent);
            finish();
        }
    }

    /**
     * Back presses do nothing, so the splash cannot be dismissed while validation runs.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onPause() {
        // Set before super.onPause so a validation result arriving now is stored instead of
        // launched.
        mIsPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        // Only a resume after a pause launches here. This covers a result that arrived while the
        // activity was in the background; startNextActivity returns early if the type is still
        // INVALID.
        if (mIsPaused) {
            mIsPaused = false;

            startNextActivity();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the splash thread started after the first layout, so checkValidation's file and
     * credential work stays off the UI thread. Every branch except ERROR records a target and
     * launches it only when not paused.
     */
    private void doThreadRun() {
        eValidationType evalue = checkValidation();
        switch (evalue) {
            // No target is set on error, so the splash stays with a snackbar and onResume will not
            // navigate either.
            case ERROR: {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JeeOPlusHelper.showSnackbar(SplashScreenActivity.this, R.id.splashscreen_layout_id, R.string.error_failed_to_launch);
                    }
                });
            }
            break;
            case NOT_REGISTERED: {
                mNextActivityType = eNextActivityType.REGISTRATION_ACTIVITY;
                if (!mIsPaused) {
                    startNextActivity();
                }
            }
            break;
            case NOT_LOGGEDIN: {
                mNextActivityType = eNextActivityType.LOGIN_ACTIVITY;
                if (!mIsPaused) {
                    startNextActivity();
                }
            }
            break;
            case LOGGEDIN: {
                // The login-complete flag is cleared before initializeLoginState rebuilds the
                // login state from the credential that checkValidation just initialized.
                JeeOPlusConnection.getInstance().setIsLoginComplete(false);
                byte status = JeeOPlusHelper.initializeLoginState(mJeeOPlusCredential, false);
                // A missing network still leads to the main screen; any other status sends the
                // user to login after stopping the notification service and cancelling alarms.
                if (status == JeeOPlusConstants.LOGIN_STATE_SUCCESS || status == JeeOPlusConstants.LOGIN_STATE_NO_NETWORK) {
                    startMainScreenActivity();
                }  else {
                    NotificationHelper.stopNotificationService();
                    JeeOPlusBackCompat.cancelAllAlarms();
                    mNextActivityType = eNextActivityType.LOGIN_ACTIVITY;
                    if (!mIsPaused) {
                        startNextActivity();
                    }
                }
            }
            break;
        }
    }

    /**
     * The notification service starts whether or not the activity is paused; only the screen
     * launch is deferred.
     */
    private void startMainScreenActivity() {
        mNextActivityType = eNextActivityType.MAINSCREEN_ACTIVITY;
        if (!mIsPaused) {
            startNextActivity();
        }

        NotificationHelper.startNotificationService();
    }

    /**
     * Called from the splash thread and from onResume on the UI thread; synchronization and
     * mNextActivityStarted together let only the first caller with a valid target launch.
     */
    private synchronized void startNextActivity() {
        // Returning on INVALID leaves the flag unset, so a later call, once the type is known, can
        // still launch.
        if (mNextActivityStarted || mNextActivityType == eNextActivityType.INVALID) {
            return;
        }
        mNextActivityStarted = true;
        try {
            if (mNextActivityType == eNextActivityType.REGISTRATION_ACTIVITY) {
                JeeOPlusLocationManager locationManager = JeeOPlusLocationManager.getInstance();
                // The country code extra is null when no location manager instance exists yet.
                String countryCode = locationManager == null ? null : JeeOPlusLocationManager.getInstance().getCountryCode();
                Intent intent = new Intent(SplashScreenActivity.this, RegistrationFeaturesActivity.class);
                intent.putExtra(JeeOPlusConstants.PARAM_COUNTRY_CODE, countryCode);
                startActivity(intent);
                finish();
            } else if (mNextActivityType == eNextActivityType.LOGIN_ACTIVITY) {
                WalkThroughHelper.initializeWalkThroughState();
                Intent interAppIntent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                // Login and the main screen both receive the shared data, so a share made before
                // logging in is not lost; registration does not receive it.
                interAppIntent.putExtra(JeeOPlusConstants.INTENT_INTERAPP_TYPE, mInterAppType);
                interAppIntent.putExtra(JeeOPlusConstants.INTENT_INTERAPP_DATA, mInterAppData);
                interAppIntent.putExtra(JeeOPlusConstants.INTENT_INTERAPP_TEXT_DATA, mInterAppTextData);

                startActivity(interAppIntent);
                finish();
            } else if (mNextActivityType == eNextActivityType.MAINSCREEN_ACTIVITY) {
                WalkThroughHelper.initializeWalkThroughState();
                Intent interAppIntent = new Intent(SplashScreenActivity.this, MainScreenActivity.class);
                interAppIntent.putExtra(JeeOPlusConstants.INTENT_INTERAPP_TYPE, mInterAppType);
                interAppIntent.putExtra(JeeOPlusConstants.INTENT_INTERAPP_DATA, mInterAppData);
                interAppIntent.putExtra(JeeOPlusConstants.INTENT_INTERAPP_TEXT_DATA, mInterAppTextData);

                startActivity(interAppIntent);
                finish();
            }
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Without the database file the user counts as not registered. A file whose credential fails
     * to initialize is an error, and an initialized but unavailable credential also counts as not
     * registered. Example: file present, initialize() true, isAvailable() true, isLoggedIn() false
     * gives NOT_LOGGEDIN.
     */
    private eValidationType checkValidation() {
        eValidationType eValue = eValidationType.NOT_REGISTERED;

        final File dbFile = JeeOPlusDB.getInstance().getFullDatabasePath();
        if (dbFile.exists()) {
            if (!mJeeOPlusCredential.initialize()) {
                eValue = eValidationType.ERROR;
            } else if (mJeeOPlusCredential.isAvailable()) {
                if (mJeeOPlusCredential.isLoggedIn()) {
                    eValue = eValidationType.LOGGEDIN;
                } else {
                    eValue = eValidationType.NOT_LOGGEDIN;
                }
            }
        }

        return eValue;
    }

    /**
     * Handles only ACTION_SEND intents with a type. Results go into the three mInterApp fields;
     * any failure while copying media or files clears all three, so launch proceeds as if nothing
     * was shared.
     */
    private void queryInterAppData() {
        Intent intent = getIntent();
        if (intent != null) {

            String action = intent.getAction();
            String type = intent.getType();

            if ( Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    mInterAppType = type;
                    mInterAppData = intent.getStringExtra(Intent.EXTRA_TEXT);
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        String urlData = bundle.getString("com.google.android.apps.plus.CONTENT_URL");
                        if (urlData != null) {
                            // The content URL follows the text after a blank line. Text "hello"
                            // and URL u give "hello\n\nu"; with no text the URL alone is used.
                            mInterAppData = mInterAppData == null ? urlData : mInterAppData + "\n\n" + urlData;
                        }
                    }
                } else if (type.startsWith("image/") || type.startsWith("video/")) {
                    try {
                        Uri imageData = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        // Streams whose path resolves inside the app's own data directory are
                        // ignored.
                        if (imageData != null && !isInAppDataDir(imageData.getPath())) {
                            // A URI whose path is a real file is copied directly; otherwise the
                            // content resolver is asked for a file path, and failing that the
                            // content is read through a file descriptor.
                            File srcFileTmp= new File(imageData.getPath());
                            if (srcFileTmp.exists()) {
                                mInterAppType = type;
                                // The copy gets a temporary name with the source's extension;
                                // GIFs, other images and videos each go to a different output
                                // media folder.
                                String fileTmpName = JeeOPlusHelper.getTemporaryFileName(FilenameUtils.getExtension(srcFileTmp.getAbsolutePath()));
                                if (type.startsWith("image/")) {
                                    if (JeeOPlusHelper.isGifImage(srcFileTmp.getPath())) {
                                        mInterAppData = JeeOPlusMediaHelper.getOutputMediaFolderPath(6) + File.separator + fileTmpName;
                                    } else {
                                        mInterAppData =  JeeOPlusMediaHelper.getOutputMediaFolderPath(1) + File.separator + fileTmpName;
                                    }
                                } else {
                                    mInterAppData =  JeeOPlusMediaHelper.getOutputMediaFolderPath(2) + File.separator + fileTmpName;
                                }
                                // The app works on its own copy, so later handling does not depend
                                // on the sender's file.
                                FileUtils.copyFile(new File(srcFileTmp.getAbsolutePath()), new File(mInterAppData));
                            } else {
                                String filePath = JeeOPlusHelper.getRealMediaPathFromURI(getContentResolver(), imageData);
                                if (filePath != null && !filePath.isEmpty()) {
                                    srcFileTmp= new File(filePath);
                                    if (srcFileTmp.exists() && !isInAppDataDir(filePath)) {
                                        mInterAppType = type;
                                        String fileTmpName = JeeOPlusHelper.getTemporaryFileName(FilenameUtils.getExtension(srcFileTmp.getAbsolutePath()));
                                        if (type.startsWith("image/")) {
                                            if (JeeOPlusHelper.isGifImage(srcFileTmp.getPath())) {
                                                mInterAppData = JeeOPlusMediaHelper.getOutputMediaFolderPath(6) + File.separator + fileTmpName;
                                            } else {
                                                mInterAppData =  JeeOPlusMediaHelper.getOutputMediaFolderPath(1) + File.separator + fileTmpName;
                                            }
                                        } else {
                                            mInterAppData =  JeeOPlusMediaHelper.getOutputMediaFolderPath(2) + File.separator + fileTmpName;
                                        }
                                        FileUtils.copyFile(new File(srcFileTmp.getAbsolutePath()), new File(mInterAppData));
                                    }
                                } else { //No real path found: read the content through a file descriptor.
                                    mInterAppType = type;
                                    mInterAppData = JeeOPlusMediaHelper.getFileUsingFileDescriptor(getContentResolver(), imageData, type, false, false);
                                }
                            }
                        }

                        // Text sent with media replaces the type with a marker carrying only the
                        // media kind, and the text is kept separately. This happens even when no
                        // media file was copied.
                        String textData = intent.getStringExtra(Intent.EXTRA_TEXT);
                        if (textData != null && (!textData.isEmpty())) {
                            mInterAppType = type.startsWith("image/") ? "imagecontent/" : "videocontent/";
                            mInterAppTextData = textData;
                        }
                    } catch (Exception e) {
                        mInterAppType = null;
                        mInterAppData = null;
                        mInterAppTextData = null;
                    }
                } else {
                    try {
                        Uri fileData = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (fileData != null && !isInAppDataDir(fileData.getPath())) {
                            String fileName = fileData.getPath();
                            File srcFile = new File(fileName);
                            if (srcFile.exists()) {
                                mInterAppType = type;
                                // Other files keep their name but are made unique inside their
                                // output folder, so an existing copy is not overwritten.
                                mInterAppData = JeeOPlusHelper.getUniqueFileName(JeeOPlusMediaHelper.getOutputMediaFolderPath(8), fileName);
                                FileUtils.copyFile(srcFile, new File(mInterAppData));
                            } else {
                                String filePath = JeeOPlusHelper.getRealMediaPathFromURI(getContentResolver(), fileData);
                                if (filePath != null && !filePath.isEmpty()) {
                                    srcFile = new File(filePath);
                                    if (srcFile.exists() && !isInAppDataDir(filePath)) {
                                        mInterAppType = type;
                                        mInterAppData = JeeOPlusHelper.getUniqueFileName(JeeOPlusMediaHelper.getOutputMediaFolderPath(8), filePath);
                                        FileUtils.copyFile(srcFile, new File(mInterAppData));
                                    }
                                } else { //No real path found: read the content through a file descriptor.
                                    mInterAppType = type;
                                    mInterAppData = JeeOPlusMediaHelper.getFileUsingFileDescriptor(getContentResolver(), fileData, type, false, false);
                                }
                            }
                        }
                    } catch (Exception e) {
                        mInterAppType = null;
                        mInterAppData = null;
                        mInterAppTextData = null;
                    }
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. With data
     * directory D, D itself and D/x match, while a sibling such as Dfoo/x does not, because the
     * separator is appended before the prefix test.
     */
    private boolean isInAppDataDir(String path) {
        if (path == null) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String filePath = new File(path).getCanonicalPath();
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Only when a chat background file is set does the splash use it as its background. It then
     * clears the image view and hides the app name, and pins the progress layout to the bottom.
     */
    private void setControls() {
        RelativeLayout layoutCtl = (RelativeLayout) findViewById(R.id.progress_relative_id);
        String customFileName = JeeOPlusPreferences.getString(JeeOPlusPreferences.CHAT_BACKGROUND_FILE);
        if (customFileName != null && (!customFileName.isEmpty())) {
            Bitmap chatBackground = BitmapFactory.decodeFile(customFileName);
            final View view = findViewById(R.id.splashscreen_layout_id);
            JeeOPlusBackCompat.setBackground(view, new BitmapDrawable(this.getResources(), chatBackground));
            JeeOPlusBackCompat.setBackground((ImageView) findViewById(R.id.imageView), null);
            findViewById(R.id.appname_id).setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutCtl.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutCtl.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * The listener removes itself on its first call, so the size is stored and the splash thread
     * started once; without the removal every later layout pass would start another thread.
     */
    private void setActivityWidthHeight() {
        final RelativeLayout actionLayout = (RelativeLayout) findViewById(R.id.splashscreen_layout_id);
        ViewTreeObserver vto = actionLayout.getViewTreeObserver();
        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                ViewTreeObserver vto = actionLayout.getViewTreeObserver();
                JeeOPlusBackCompat.removeOnGlobalLayoutListener(vto, this);

                // The splash layout fills the activity, so its measured size is stored for later
                // use.
                JeeOPlusPreferences.setInt(JeeOPlusPreferences.ACTIVITY_WIDTH, actionLayout.getWidth());
                JeeOPlusPreferences.setInt(JeeOPlusPreferences.ACTIVITY_HEIGHT, actionLayout.getHeight());

                Thread splashThread = new Thread() {
                    @Override
                    public void run() {
                        doThreadRun();
                    }
                };
                splashThread.start();
            }
        };

        vto.addOnGlobalLayoutListener(listener);
    }

    /**
     * The activity-scoped listeners are removed if the activity stops before the lookup completes;
     * failures are ignored, so launch never depends on the link.
     */
    private void handleDynamicLink() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(SplashScreenActivity.this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        if (pendingDynamicLinkData != null) {
                            try {
                                Uri deepLink = pendingDynamicLinkData.getLink();
                                if (deepLink != null) {
                                    String linkData = deepLink.toString();
                                    final String dynamicLinkPrefix = "https://app.example/invite/";
                                    // Only links with the invite prefix are handled, and only
                                    // until the invitation flag is set.
                                    if (linkData.startsWith(dynamicLinkPrefix) && (!JeeOPlusPreferences.getBoolean(JeeOPlusPreferences.DYNAMIC_INVITATION_DONE))) {
                                        // The flag is set before decoding, so a link that fails to
                                        // decode is not retried on a later launch.
                                        JeeOPlusPreferences.setBoolean(JeeOPlusPreferences.DYNAMIC_INVITATION_DONE, true);
                                        // The invite data is only stored when checkIsDeviceRooted
                                        // returns false; the flag is already set either way.
                                        if (!JeeOPlusJniUtils.checkIsDeviceRooted()) {
                                            JeeOPlusCrypto crypto = JeeOPlusCrypto.getInstance();
                                            if (!crypto.isInitialized()) {
                                                crypto.initialize();
                                            }
                                            // The text after the prefix is Base64-decoded and kept
                                            // on the application object.
                                            linkData = linkData.substring(dynamicLinkPrefix.length());
                                            String customInviteLinkData = new String(CoreHelper.fromBase64String(linkData, true));
                                            JeeOPlusApplication.getInstance().setDynamicInviteLinkData(customInviteLinkData);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
    }
}
