/*
 * Serves as the base activity that makes screens follow app-level language and theme settings,
 * recreating the activity when either preference changes or the system locale changes while the
 * app follows phone settings. It times an optional "experience": onCreate pushes a frame on
 * CoreApplication's experience stack, onPause adds the seconds since the last resume, and finish
 * adds any remaining seconds and pops the frame so its metrics are logged. It also sets the title
 * from the manifest label, colors the status bar from the theme, runs a one-time restore runnable
 * on resume, and sends permission and settings-screen results to a JeeOPlusPermissionActivity
 * subclass.
 */
package quarivik.jeeoplus.core;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.Locale;

import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.utils.CoreHelper;

///
// Enhanced version of Activity class for JeeO apps. Adds below functionality:
// 1. Dynamic language switching support
// 2. Dynamic theme switching support
///
public class JeeOPlusActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    protected boolean mIsPaused;
    protected boolean mIsUIInitialized;
    protected boolean mIsDestroyed;

    /**
     * Set just before recreate() so subclasses can ask isActivityRecreationScheduled() and skip
     * work on an instance about to be replaced.
     */
    private boolean mIsRecreating;
    /**
     * Runs once on the next onResume and is then cleared.
     */
    protected Runnable mRestoreStateRunnable;

    // experience duration metrics related data
    private String mStartExperienceId;
    private int mDurationMetricId;
    private int mPeakDurationMetricId;
    /**
     * Epoch milliseconds of the last resume, or 0 after onPause, which tells finish that no time
     * is still uncounted.
     */
    private long mStartTime;

    //
    // Activity
    //

    public JeeOPlusActivity()
    {
        // The locale setup runs in the constructor, before onCreate and before any resources are
        // inflated.
        super();

        // set locale config if required
        JeeOPlusLocaleHelper.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // An empty experienceId turns off experience timing for activities that use this overload.
        onCreate(savedInstanceState, "", "", 0, 0);
    }

    protected void onCreate(Bundle savedInstanceState, String rootExperienceId, String experienceId, int durationMetricId, int peakDurationMetricId)
    {
        super.onCreate(savedInstanceState);

        // start listening for preference changes
        JeeOPlusPreferences.registerChangedListener(this);

        // set title for this screen
        try {
            // The title comes from the manifest label; if there is no label resource, the lookup
            // throws, the exception is swallowed and the title stays unchanged.
            PackageManager pm = getPackageManager();
            ActivityInfo info = pm.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            setActivityTitle(getString(info.labelRes));
        }
        catch (Exception e) {
        }

        // start tracking duration for enter activity experience
        if (experienceId != null && !experienceId.isEmpty()) {
            mStartExperienceId = experienceId;
            mDurationMetricId = durationMetricId;
            mPeakDurationMetricId = peakDurationMetricId;
            mStartTime = Calendar.getInstance().getTimeInMillis();
            // A zero duration metric still records seconds in the fields but pushes no frame, and
            // finish uses the same test so it never pops a frame it did not push.
            if (mDurationMetricId != 0) {
                CoreApplication.getInstance().startExperienceDuration(rootExperienceId, mStartExperienceId);
            }
        }

        // change status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // colorStatusBar is looked up in the current theme as a color resource id and then
            // converted to a color, so the bar follows theme switches after recreation.
            int statusBarColor = CoreHelper.obtainStyledAttribute(this, R.attr.colorStatusBar);
            window.setStatusBarColor(getResources().getColor(statusBarColor));
        }
    }

    @Override
    public void onDestroy()
    {
        // uninitialize state
        mIsUIInitialized = false;
        // These flags are set before the superclass teardown, so code that checks them during
        // destruction already sees the activity as gone.
        mIsDestroyed = true;

        // tell parent class
        super.onDestroy();

        // stop listening for preference changes
        JeeOPlusPreferences.unregisterChangedListener(this);
    }

    @Override
    public void onPause()
    {
        // stop tracking duration for enter activity experience
        if (mStartExperienceId != null && !mStartExperienceId.isEmpty()) {
            // Elapsed time is counted in whole seconds by integer division, so 2,500 ms adds 2 and
            // any leftover milliseconds are lost on each pause.
            int duration = (int)((Calendar.getInstance().getTimeInMillis() - mStartTime) / 1000);
            CoreApplication.getInstance().addExperienceDuration(mStartExperienceId, duration);
            // Zero marks this period as counted, so finish after a pause adds nothing more.
            mStartTime = 0;
        }

        // update flag
        mIsPaused = true;

        // tell parent implementation
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // start tracking duration for enter activity experience
        if (mStartExperienceId != null && !mStartExperienceId.isEmpty()) {
            mStartTime = Calendar.getInstance().getTimeInMillis();
        }

        // update flag
        mIsPaused = false;

        // tell parent implementation
        super.onResume();

        // restore data if required
        if (mRestoreStateRunnable != null) {
            // onResume runs on the UI thread, so the runnable runs right away, after the
            // superclass has resumed.
            runOnUiThread(mRestoreStateRunnable);
            mRestoreStateRunnable = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // update locale if required
        if (newConfig.locale != null) {
            // This applies only when the app language follows phone settings. A system locale
            // outside the ten supported languages is replaced with a US English copy of the
            // configuration, and the activity is then recreated to load the new resources.
            if (JeeOPlusLocaleHelper.isLocalePhoneSettings()) {
                // set to default val if change is not due to phone settings language change
                if (!JeeOPlusLocaleHelper.isLocalePhoneSettingsEnglish(newConfig.locale) &&
                        !JeeOPlusLocaleHelper.isLocalePhoneSettingsHindi(newConfig.locale) &&
                        !JeeOPlusLocaleHelper.isLocalePhoneSettingsBengali(newConfig.locale) &&
                        !JeeOPlusLocaleHelper.isLocalePhoneSettingsGujarati(newConfig.locale) &&
                        !JeeOPlusLocaleHelper.isLocalePhoneSettingsKannada(newConfig.locale) &&
                        !JeeOPlusLocaleHelper.isLocalePhoneSettingsMalayalam(newConfig.locale) &&
                        !JeeOPlusLocaleHelper.isLocalePhoneSettingsMarathi(newConfig.locale) &&
                        !JeeOPlusLocaleHelper.isLocalePhoneSettingsPunjabi(newConfig.locale) &&
                        !JeeOPlusLocaleHelper.isLocalePhoneSettingsTamil(newConfig.locale) &&
                        !JeeOPlusLocaleHelper.isLocalePhoneSettingsTelugu(newConfig.locale)) {
                    newConfig = getEnglishConfiguration(newConfig);
                }

                // update locale if necessary
                super.onConfigurationChanged(newConfig);
                // The flag is set before recreate() so it is already true for any code that checks
                // isActivityRecreationScheduled() during the teardown.
                mIsRecreating = true;
                recreate();
            }
        }

        // tell parent
        super.onConfigurationChanged(newConfig);
    }

    //
    // Data
    //

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // update UI immediately if user is in activity
        if (!isFinishing() && key != null && (key.equals(JeeOPlusPreferences.APP_LOCALE_LANGUAGE) || key.equals(JeeOPlusPreferences.CURRENT_THEME))) {
            // Recreation is skipped while account deletion is in progress, even though the locale
            // or theme key has changed.
            if (!CoreApplication.getInstance().isDeleteAccountInProgress()) {
                mIsRecreating = true;
                recreate();
            }
        }
    }

    //
    // JeeOPlusActivity
    //

    public boolean isPaused() { return mIsPaused; }

    public boolean isUIDestroyed() { return mIsDestroyed; }

    //
    // Permissions
    //

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // check if all permissions are granted
        boolean status = true;
        // One denied entry marks the whole request as failed; an empty results array counts as all
        // granted.
        for(int i = 0; i < grantResults.length; i++) {
            if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                status = false;
                break;
            }
        }

        // if not then show application details if a rationale should be shown for any permission
        if (!status) {
            // If the system would show a rationale for any requested permission, the app details
            // screen opens with the same request code and the method returns; otherwise a denial
            // does nothing.
            for (int i = 0; i < permissions.length; i++) {
                boolean showRationale = shouldShowRequestPermissionRationale(permissions[i]);
                if (showRationale) {
                    PermissionHelper.showApplicationDetailsActivity(this, requestCode);
                    return;
                }
            }
        }
        // if all permissions are granted then do the required action
        else {
            switch (requestCode) {
                case PermissionHelper.PERMISSION_RESULT_SMS:
                case PermissionHelper.PERMISSION_RESULT_CAMERA:
                case PermissionHelper.PERMISSION_RESULT_LOCATION:
                case PermissionHelper.PERMISSION_RESULT_CALL:
                case PermissionHelper.PERMISSION_RESULT_STORAGE:
                case PermissionHelper.PERMISSION_RESULT_CONTACTS: {
                    // The cast requires that only JeeOPlusPermissionActivity subclasses request
                    // these six codes; in any other activity it throws ClassCastException.
                    JeeOPlusPermissionActivity activity = (JeeOPlusPermissionActivity) this;
                    activity.doAction(requestCode);
                    break;
                }
            }
        }
    }

    @Override
    public void finish()
    {
        // stop tracking duration for enter activity experience
        if (mStartExperienceId != null && !mStartExperienceId.isEmpty()) {
            // Adds time from the last resume only if the activity was not paused since then, so no
            // period is counted twice, and then pops the frame that onCreate pushed.
            int duration = mStartTime != 0 ? (int)((Calendar.getInstance().getTimeInMillis() - mStartTime) / 1000) : 0;
            CoreApplication.getInstance().addExperienceDuration(mStartExperienceId, duration);
            if (mDurationMetricId != 0) {
                CoreApplication.getInstance().stopExperienceDuration(mStartExperienceId, mDurationMetricId, mPeakDurationMetricId);
            }
            // Clearing the id stops the onPause that follows finish from adding time to a frame
            // that has already been popped.
            mStartExperienceId = null;
        }

        // tell parent to finish
        super.finish();
    }

    //
    // State restored on resume
    //

    public void setRestoreStateRunnable(Runnable runnable) {
        mRestoreStateRunnable = runnable;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Returning from the settings screen, doAction runs only if every permission mapped to
            // this request code is now granted; codes with no mapping are ignored.
            String[] perms = PermissionHelper.getPermissions(requestCode);
            if (perms != null) {
                for (String perm : perms) {
                    boolean granted = ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED;
                    if (!granted) {
                        return;
                    }
                }
                JeeOPlusPermissionActivity activity = (JeeOPlusPermissionActivity) this;
                activity.doAction(requestCode);
            }
        }
    }

    protected boolean isActivityRecreationScheduled() { return mIsRecreating; }

    protected void setActivityTitle(String title)
    {
        try {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                // Titles pass through the locale helper, and any failure leaves the action bar
                // title as it was.
                ab.setTitle(JeeOPlusLocaleHelper.getLocaleString(title, true));
            }
        }
        catch (Exception e) {
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private Configuration getEnglishConfiguration(Configuration configuration)
    {
        // The incoming configuration is copied rather than changed, and setLocale is used where
        // the API level allows it, with the public field set directly on older versions.
        Configuration newConf = new Configuration(configuration);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            newConf.setLocale(Locale.US);
        } else {
            newConf.locale = Locale.US;
        }
        return newConf;
    }
}
