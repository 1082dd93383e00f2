/*
 * Acts as the process-wide application object and singleton that the rest of the app reaches
 * through getInstance. initialize must run first: it publishes the instance, loads preferences,
 * caches two color arrays from resources, rebuilds the telemetry builder from a Base64 string
 * saved in preferences, and starts ACRA crash reporting. After that it keeps a stack of nested
 * "experience" timers, which activities push, add seconds to and pop, logging duration and peak
 * metrics when one is popped. It also creates font typefaces per script on first request, and
 * offers static helpers that put breadcrumbs, key/value data and silent exceptions into ACRA
 * reports.
 */
package quarivik.jeeoplus.core;

import android.graphics.Typeface;
import android.support.multidex.MultiDexApplication;

import java.util.ArrayList;

import quarivik.jeeoplus.core.metrics.Telemetry;
import quarivik.jeeoplus.core.utils.CoreHelper;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Default ACRA settings: each crash report adds the three named shared preferences, is posted as a
 * form with up to three retries and 15 second timeouts, and is offered to the user through a
 * dialog. initialize starts from this default config and then replaces the dialog text, icon and
 * title, and the report URI for debug builds.
 */
@ReportsCrashes(
        additionalSharedPreferences = { JeeOPlusPreferences.PUBSUB_NODE_NAME, JeeOPlusPreferences.CURRENT_THEME, JeeOPlusPreferences.INVITE_CODE },
        connectionTimeout = 15000,
        formUri = "https://crashreports.example/reports/report.php",
        formUriBasicAuthLogin = "YOUR_ACRA_LOGIN",
        formUriBasicAuthPassword = "YOUR_ACRA_PASSWORD",
        httpMethod = HttpSender.Method.POST,
        maxNumberOfRequestRetries = 3,
        mode = ReportingInteractionMode.DIALOG,
        reportType = HttpSender.Type.FORM,
        socketTimeout = 15000)
public class CoreApplication
        extends MultiDexApplication
{
    // Set only by initialize, so getInstance returns null until initialize has run on this object.
    static private CoreApplication ourInstance;

    // configuration
    private JeeOPlusPreferences mJeeOPlusPreferences;

    // profile colors
    private int mProfileBackgroundColors[];

    // group prefix text colors
    private int mGroupPrefixTextColors[];

    // devanagari fonts
    private Typeface mDevanagariRegularFont;
    private Typeface mDevanagariBoldFont;

    // gujarati fonts
    private Typeface mGujaratiRegularFont;
    private Typeface mGujaratiBoldFont;

    // punjabi fonts
    private Typeface mPunjabiRegularFont;
    private Typeface mPunjabiBoldFont;

    // delete user in progress flag
    private boolean mIsDeleteAccountIsInProgress;

    // experience duration related data
    private ArrayList<ExperienceData> mExperienceData = new ArrayList<>();

    // telemetry
    private Telemetry.Data.Builder mTelemetryDataBuilder;

    //
    // CoreApplication
    //

    public static CoreApplication getInstance()
    {
        return ourInstance;
    }

    // The instance is published first so static helpers work during the later steps, and
    // preferences are initialized before TELEMETRY_DATA is read from them; ACRA is started last,
    // so a crash earlier in this method is not reported through it.
    synchronized public void initialize(boolean isDebug)
    {
        ourInstance = this;

        // intialize configuration
        JeeOPlusPreferences.initializeJeeOPlusPreferences();
        mJeeOPlusPreferences = JeeOPlusPreferences.getInstance();

        // cache profile colors
        mProfileBackgroundColors = getResources().getIntArray(R.array.profileimage_background_colors);
        mGroupPrefixTextColors = getResources().getIntArray(R.array.group_prefix_text_colors);

        // create telemetry builder
        mTelemetryDataBuilder = Telemetry.Data.newBuilder();

        // restore any serialized telemetry data if present
        String telemetryDataStr = JeeOPlusPreferences.getString(JeeOPlusPreferences.TELEMETRY_DATA);
        // A stored value that cannot be decoded or merged is ignored, and telemetry carries on
        // from the builder as it stands instead of failing startup.
        if (telemetryDataStr != null) {
            try {
                mTelemetryDataBuilder.mergeFrom(CoreHelper.fromBase64String(telemetryDataStr, false));
            }
            catch (Exception e) {
                // ignore any exceptions
            }
        }

        // initialize acra
        ACRAConfiguration config = ACRA.getNewDefaultConfig(this);
        config.setResDialogText(R.string.crash_help_text);
        config.setResDialogIcon(R.drawable.acra);
        config.setResDialogTitle(R.string.app_name);
        // Debug builds keep the release dialog settings but send their reports to a separate URI.
        if (isDebug) {
            config.setFormUri("https://crashreports.example/reportsdebug/report.php");
        }
        ACRA.init(this, config);
    }

    // Only the preferences are dropped here; cached colors, fonts, telemetry and the experience
    // stack stay as they are.
    synchronized public void reset()
    {
        // reset configuration
        JeeOPlusPreferences.reset();
        mJeeOPlusPreferences = null;
    }

    synchronized public int[] getProfileBackgroundColors() { return mProfileBackgroundColors; }

    synchronized public int[] getGroupPrefixColors() { return mGroupPrefixTextColors; }

    // JeeOPlusActivity reads this flag and skips recreating itself on locale or theme changes
    // while it is set.
    public void setDeleteAccountInProgress(boolean val)
    {
        mIsDeleteAccountIsInProgress = val;
    }

    public boolean isDeleteAccountInProgress() {
        return mIsDeleteAccountIsInProgress;
    }

    //
    // Experience duration related data begin
    //

    private class ExperienceData
    {
        /**
         * One frame of the experience stack: mRootId names the parent frame and is null for a
         * top-level frame, and mExperienceDuration adds up seconds reported for this frame and its
         * finished children.
         */
        String mRootId;
        String mExperienceId;
        int mExperienceDuration;

        ExperienceData(String rootId, String experienceId) {
            mRootId = rootId;
            mExperienceId = experienceId;
            mExperienceDuration = 0;
        }
    }

    // Pushes a frame unless the top frame already has this experienceId, so a repeated start does
    // nothing. A null rootId always pushes; otherwise the frame is pushed only when the top
    // frame's id equals rootId. Example: start(null,"A") gives [A], start("A","B") gives [A,B],
    // then start("A","C") is dropped because the top is B. A non-null rootId on an empty stack
    // also pushes nothing.
    public void startExperienceDuration(String rootId, String experienceId) {
        if (mExperienceData.isEmpty() || !mExperienceData.get(mExperienceData.size() - 1).mExperienceId.equals(experienceId)) {
            ExperienceData data = new ExperienceData(rootId, experienceId);
            if (rootId == null) {
                mExperienceData.add(data);
            }
            else if (!mExperienceData.isEmpty()){
                // add only if parent matches
                ExperienceData rootData = mExperienceData.get(mExperienceData.size() - 1);
                if (rootData.mExperienceId.equals(rootId)) {
                    mExperienceData.add(data);
                }
            }
        }
    }

    // Seconds go only to the top frame, and only if its id matches, so durations reported for a
    // frame that was never pushed are dropped.
    public void addExperienceDuration(String experienceId, int duration) {
        if (!mExperienceData.isEmpty()) {
            ExperienceData data = mExperienceData.get(mExperienceData.size() - 1);
            if (data.mExperienceId.equals(experienceId)) {
                data.mExperienceDuration += duration;
            }
        }
    }

    // Pops the top frame if its id matches: logs its total under metricId and, when the total
    // beats the peak stored under "metricpeakduration" plus peakMetricId, saves the new peak and
    // logs it under peakMetricId. The frame is removed by reference, since ExperienceData does not
    // override equals.
    public void stopExperienceDuration(String experienceId, int metricId, int peakMetricId) {
        if (!mExperienceData.isEmpty()) {
            ExperienceData data = mExperienceData.get(mExperienceData.size() - 1);
            if (data.mExperienceId.equals(experienceId)) {
                // log duration metric
                CoreHelper.logMetrics(metricId, data.mExperienceDuration);

                // log peak duration metric
                String key = "metricpeakduration" + peakMetricId;
                int peakDuration = JeeOPlusPreferences.getInt(key);
                if (data.mExperienceDuration > peakDuration) {
                    JeeOPlusPreferences.setInt(key, data.mExperienceDuration);
                    CoreHelper.logMetrics(peakMetricId, data.mExperienceDuration);
                }

                // remove from list
                mExperienceData.remove(data);

                // update duration of parent
                if (data.mRootId != null) {
                    // A child's time also counts toward its parent: if child B ends with 30
                    // seconds while parent A holds 10, A now holds 40.
                    ExperienceData parentData = mExperienceData.get(mExperienceData.size() - 1);
                    parentData.mExperienceDuration += data.mExperienceDuration;
                }
            }
        }
    }

    //
    // Experience duration related data end
    //

    //
    // Telemetry related data begin
    //

    public Telemetry.Data.Builder getTelemetryData() {
        return mTelemetryDataBuilder;
    }

    //
    // Telemetry related data end
    //

    //
    // Tracking related calls begin
    //

    public static void trackBreadcrumb(String breadcrumb)
    {
        // Records the current epoch milliseconds under the breadcrumb as its key, so each
        // breadcrumb name shows when it was last reached.
        trackData(breadcrumb, Long.toString(System.currentTimeMillis()));
    }

    public static void trackData(String key, String value)
    {
        ACRA.getErrorReporter().putCustomData(key, value);
    }

    public static void trackException(Exception e)
    {
        // Sends a report for a caught exception through ACRA without ending the app.
        ACRA.getErrorReporter().handleSilentException(e);
    }

    public static void sendPendingReports()
    {
        ACRA.getErrorReporter().checkReportsOnApplicationStart();
    }

    //
    // Tracking related calls end
    //

    //
    // Fonts begin
    //

    public Typeface getDevanagariFont(boolean isRegular)
    {
        // Each typeface is created from assets once and cached in its field. If creation fails,
        // the exception is reported silently and null is returned, and because the field stays
        // null the next call tries again. The Gujarati and Punjabi getters follow the same
        // pattern.
        if (isRegular) {
            if (mDevanagariRegularFont == null) {
                try {
                    mDevanagariRegularFont = Typeface.createFromAsset(getAssets(), "fonts/NotoSansDevanagari-Regular.ttf");
                }
                catch (Exception e) {
                    CoreApplication.trackException(e);
                }
            }
            return mDevanagariRegularFont;
        }
        else {
            if (mDevanagariBoldFont == null) {
                try {
                    mDevanagariBoldFont = Typeface.createFromAsset(getAssets(), "fonts/NotoSansDevanagari-Bold.ttf");
                }
                catch (Exception e) {
                    CoreApplication.trackException(e);
                }
            }
            return mDevanagariBoldFont;
        }
    }

    public Typeface getGujaratiFont(boolean isRegular)
    {
        if (isRegular) {
            if (mGujaratiRegularFont == null) {
                try {
                    mGujaratiRegularFont = Typeface.createFromAsset(getAssets(), "fonts/NotoSansGujarati-Regular.ttf");
                }
                catch (Exception e) {
                    CoreApplication.trackException(e);
                }
            }
            return mGujaratiRegularFont;
        }
        else {
            if (mGujaratiBoldFont == null) {
                try {
                    mGujaratiBoldFont = Typeface.createFromAsset(getAssets(), "fonts/NotoSansGujarati-Bold.ttf");
                }
                catch (Exception e) {
                    CoreApplication.trackException(e);
                }
            }
            return mGujaratiBoldFont;
        }
    }

    public Typeface getPunjabiFont(boolean isRegular)
    {
        if (isRegular) {
            if (mPunjabiRegularFont == null) {
                try {
                    mPunjabiRegularFont = Typeface.createFromAsset(getAssets(), "fonts/NotoSansGurmukhi-Regular.ttf");
                }
                catch (Exception e) {
                    CoreApplication.trackException(e);
                }
            }
            return mPunjabiRegularFont;
        }
        else {
            if (mPunjabiBoldFont == null) {
                try {
                    mPunjabiBoldFont = Typeface.createFromAsset(getAssets(), "fonts/NotoSansGurmukhi-Bold.ttf");
                }
                catch (Exception e) {
                    CoreApplication.trackException(e);
                }
            }
            return mPunjabiBoldFont;
        }
    }

    // Picks the script by locale: Gujarati first, then Punjabi, and Devanagari for every other
    // locale.
    public Typeface getCustomFontRegular() { return JeeOPlusLocaleHelper.isLocaleGujarati() ? getGujaratiFont(true) : JeeOPlusLocaleHelper.isLocalePunjabi() ? getPunjabiFont(true) : getDevanagariFont(true); }

    public Typeface getCustomFontBold()
    {
        return JeeOPlusLocaleHelper.isLocaleGujarati() ? getGujaratiFont(false) : JeeOPlusLocaleHelper.isLocalePunjabi() ? getPunjabiFont(false) : getDevanagariFont(false);
    }

    public Typeface getDefaultUIFont() { return Typeface.SANS_SERIF; }

    //
    // Fonts end
    //
}
