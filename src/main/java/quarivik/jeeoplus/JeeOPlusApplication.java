/*
 * Holds process-wide app state through a single instance. At startup it picks the UI locale and
 * initializes the shared globals. It then serves post text sizes, background colors, typefaces and
 * tone generators, each built on first use and cached for the life of the process. It also keeps
 * several other pieces of state: a persisted set of invited contacts stored as "region:number"
 * strings, a map of in-flight file transfers keyed by id, references to two optional file transfer
 * services, and walkthrough step states loaded from preferences or defaults.
 */
package quarivik.jeeoplus;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import quarivik.jeeoplus.contacts.JeeOPlusContactList;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.filetransfer.FileTransferJeeODrive;
import quarivik.jeeoplus.filetransfer.FileTransferService;
import quarivik.jeeoplus.filetransfer.FileTransferServiceListener;
import quarivik.jeeoplus.filetransfer.FileTransferUnlimitedService;
import quarivik.jeeoplus.media.JeeOPlusToneGenerator;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.walkthrough.WalkThroughHelper;

public class JeeOPlusApplication extends CoreApplication
{
    /**
     * Typeface ids passed to getPostTextTypeface. Positive ids index the posttexttypefaces asset
     * name array at id - 1, so 1 picks the first name and 2 the second.
     */
    private final static int APP_TYPEFACE_ID = 1;
    private final static int APP_TITLE_TYPEFACE_ID = 2;

    /**
     * Set at the start of the onCreate setup branch and read through getInstance. It stays null if
     * that branch is skipped.
     */
    private static JeeOPlusApplication ourInstance;

    private JeeOPlusGlobals mJeeOPlusGlobals = new JeeOPlusGlobals();
    private String mVersionDescription;
    private int mVersionNumber;

    private float[] mPostTextSizeList;
    private String[] mPostTextTypefaceNameList;
    private int[] mPostTextBackgroundColorList;
    private Set<String> mInvitedContacts;
    private String mDynamicInviteLinkData;

    /**
     * Transfers in progress, keyed by their numeric id. Entries are added and removed only by
     * callers and are never expired here.
     */
    private HashMap<Long, JeeOPlusMessageStore.MessageDataBase> mOnFlightFileTransfers = new HashMap<>();

    /**
     * Null until a service registers through the matching setter. The availability checks and the
     * listener methods all rely on that null test.
     */
    private FileTransferService mFileTransferUnlimitedService;
    private FileTransferService mFileTransferJeeODriveService;

    /**
     * Maps a step id to whether that step still needs showing. It is null until
     * setWalkThroughStepRange runs.
     */
    private Map<Integer, Boolean> mWalkThroughStates;
    /**
     * -2 marks that no step range has been set yet.
     */
    private int mStartWalkThroughStepId = -2;
    private int mStopWalkThroughStepId = -2;
    private boolean mIsFullWalkThroughRequired;

    private JeeOPlusToneGenerator mUnreadItemTone;
    private JeeOPlusToneGenerator mUnreadPostTone;

    /**
     * Typeface cache keyed by language id, including the non-positive ids. It is filled on first
     * request in getPostTextTypeface.
     */
    private HashMap<Integer, Typeface> mPostTextTypefaceList = new HashMap<>();

    public JeeOPlusApplication()
    {
    }

    /**
     * Returns null until onCreate has run its setup branch.
     */
    public static JeeOPlusApplication getInstance()
    {
        return ourInstance;
    }

    @Override
    public void onCreate()
    {
        // When any device property test in isRunningOnEmulator matches, none of the setup below
        // runs, the superclass onCreate included.
        if (!isRunningOnEmulator())
        {
            // Assigned before the rest of setup so that code reached from these calls gets this
            // object, such as the lazy getters that call getInstance.
            ourInstance = this;
            super.onCreate();
            super.initialize(false);
            // Runs after the base initialize call. JeeOPlusGlobals fixes its own internal order.
            mJeeOPlusGlobals.initialize();

            JeeOPlusHelper.initializeJeeOPlusPreferences();

            Locale locale;

            // In phone-settings mode, the system locale is mapped to one of nine supported
            // languages with country "in", and anything unmatched becomes Locale.US. Otherwise the
            // language and country saved in preferences are used.
            if (JeeOPlusLocaleHelper.isLocalePhoneSettings())
            {
                // Resources.getSystem carries the device configuration rather than this app's, so
                // the detected language is the phone's own setting.
                Resources resources = Resources.getSystem();
                Locale phoneLocale = resources.getConfiguration().locale;

                if (JeeOPlusLocaleHelper.isLocalePhoneSettingsHindi(phoneLocale))
                {
                    locale = new Locale(JeeOPlusLocaleHelper.LOCALE_HINDI, "in");
                }
                else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsGujarati(phoneLocale))
                {
                    locale = new Locale(JeeOPlusLocaleHelper.LOCALE_GUJARATI, "in");
                }
                else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsTamil(phoneLocale))
                {
                    locale = new Locale(JeeOPlusLocaleHelper.LOCALE_TAMIL, "in");
                }
                else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsPunjabi(phoneLocale))
                {
                    locale = new Locale(JeeOPlusLocaleHelper.LOCALE_PUNJABI, "in");
                }
                else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsMarathi(phoneLocale))
                {
                    locale = new Locale(JeeOPlusLocaleHelper.LOCALE_MARATHI, "in");
                }
                else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsMalayalam(phoneLocale))
                {
                    locale = new Locale(JeeOPlusLocaleHelper.LOCALE_MALAYALAM, "in");
                }
                else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsTelugu(phoneLocale))
                {
                    locale = new Locale(JeeOPlusLocaleHelper.LOCALE_TELUGU, "in");
                }
                else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsBengali(phoneLocale))
                {
                    locale = new Locale(JeeOPlusLocaleHelper.LOCALE_BENGALI, "in");
                }
                else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsKannada(phoneLocale))
                {
                    locale = new Locale(JeeOPlusLocaleHelper.LOCALE_KANNADA, "in");
                }
                else
                {
                    locale = Locale.US;
                }
            }
            else
            {
                String language = JeeOPlusPreferences.getString(JeeOPlusPreferences.APP_LOCALE_LANGUAGE);
                String country = JeeOPlusPreferences.getString(JeeOPlusPreferences.APP_LOCALE_COUNTRY);

                locale = new Locale(language, country);
            }

            // The chosen locale is stored in the helper first and then applied to the base context
            // configuration.
            JeeOPlusLocaleHelper.setLocale(locale);
            Configuration config = getBaseContext().getResources().getConfiguration();
            JeeOPlusLocaleHelper.updateConfig(this, config);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // In phone-settings mode, a new locale matched by none of these ten checks forces
        // Locale.US and returns before the superclass sees the change. A locale matched by any
        // check continues below.
        if (newConfig.locale != null && JeeOPlusLocaleHelper.isLocalePhoneSettings() &&
                !JeeOPlusLocaleHelper.isLocalePhoneSettingsEnglish(newConfig.locale) &&
                !JeeOPlusLocaleHelper.isLocalePhoneSettingsHindi(newConfig.locale) &&
                !JeeOPlusLocaleHelper.isLocalePhoneSettingsBengali(newConfig.locale) &&
                !JeeOPlusLocaleHelper.isLocalePhoneSettingsGujarati(newConfig.locale) &&
                !JeeOPlusLocaleHelper.isLocalePhoneSettingsKannada(newConfig.locale) &&
                !JeeOPlusLocaleHelper.isLocalePhoneSettingsMalayalam(newConfig.locale) &&
                !JeeOPlusLocaleHelper.isLocalePhoneSettingsMarathi(newConfig.locale) &&
                !JeeOPlusLocaleHelper.isLocalePhoneSettingsPunjabi(newConfig.locale) &&
                !JeeOPlusLocaleHelper.isLocalePhoneSettingsTamil(newConfig.locale) &&
                !JeeOPlusLocaleHelper.isLocalePhoneSettingsTelugu(newConfig.locale))
        {
            JeeOPlusLocaleHelper.setLocale(Locale.US);
            JeeOPlusLocaleHelper.updateConfig(this, newConfig);
            return;
        }

        super.onConfigurationChanged(newConfig);

        // Only phone-settings mode follows the new system locale. In other modes the helper's
        // current locale is left as it was before updateConfig.
        if (newConfig.locale != null && JeeOPlusLocaleHelper.isLocalePhoneSettings())
        {
            JeeOPlusLocaleHelper.setLocale(newConfig.locale);
        }

        JeeOPlusLocaleHelper.updateConfig(this, newConfig);
    }

    /**
     * Created and initialized on the first call, after which the same generator is returned every
     * time.
     */
    public JeeOPlusToneGenerator getUnreadItemTone()
    {
        if (mUnreadItemTone == null)
        {
            mUnreadItemTone = new JeeOPlusToneGenerator();
            mUnreadItemTone.initialize(JeeOPlusToneGenerator.TONE_TYPE_UNREAD_MESSAGE);
        }

        return mUnreadItemTone;
    }

    /**
     * Uses the same lazy pattern as getUnreadItemTone, with the unread-post tone type.
     */
    public JeeOPlusToneGenerator getUnreadPostTone()
    {
        if (mUnreadPostTone == null)
        {
            mUnreadPostTone = new JeeOPlusToneGenerator();
            mUnreadPostTone.initialize(JeeOPlusToneGenerator.TONE_TYPE_UNREAD_POST);
        }

        return mUnreadPostTone;
    }

    /**
     * Builds the same key format used when saving, so region "IN" and number "12345" match only
     * the stored string "IN:12345". The comparison is exact and case-sensitive.
     */
    public boolean hasInvitedContact(String region, String phoneNumber)
    {
        String data = region + ":" + phoneNumber;

        for (String contact : loadInvitedContacts())
        {
            if (data.equals(contact))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the pair saved by inviteContactToConnectApp, so it records the right contact only when
     * called after that method. Adding an existing entry leaves the set unchanged, and the whole
     * set is written back to preferences.
     */
    public void addLastInvitedContact()
    {
        String region = JeeOPlusPreferences.getString(JeeOPlusPreferences.LAST_INVITED_CONTACT_REGION);
        String phoneNumber = JeeOPlusPreferences.getString(JeeOPlusPreferences.LAST_INVITED_CONTACT_NUMBER);

        loadInvitedContacts().add(region + ":" + phoneNumber);
        JeeOPlusPreferences.setStringSet(JeeOPlusPreferences.INVITED_CONTACT_DATA, mInvitedContacts);
    }

    /**
     * Removes invited entries for registered contacts in dataList and skips unregistered ones.
     * Nothing is written back when either the invited set or dataList is empty.
     */
    public void removeInviteContacts(ArrayList<JeeOPlusContactList.UserData> dataList)
    {
        loadInvitedContacts();

        if (!mInvitedContacts.isEmpty() && !dataList.isEmpty())
        {
            for (JeeOPlusContactList.UserData userData : dataList)
            {
                if (!userData.mIsRegistered)
                {
                    continue;
                }

                mInvitedContacts.remove(userData.mRegion + ":" + userData.mPhoneNumber);

                if (mInvitedContacts.isEmpty())
                {
                    // Once every invited entry is gone no later user can match, so the loop stops
                    // early.
                    break;
                }
            }

            JeeOPlusPreferences.setStringSet(JeeOPlusPreferences.INVITED_CONTACT_DATA, mInvitedContacts);
        }
    }

    /**
     * Saves the target as the last invited contact before starting the invite, so a later
     * addLastInvitedContact can record it. The result is whatever the helper returns.
     */
    public boolean inviteContactToConnectApp(JeeOPlusActivity jeeOPlusActivity, String region, String phoneNumber)
    {
        JeeOPlusPreferences.setString(JeeOPlusPreferences.LAST_INVITED_CONTACT_REGION, region);
        JeeOPlusPreferences.setString(JeeOPlusPreferences.LAST_INVITED_CONTACT_NUMBER, phoneNumber);

        return JeeOPlusHelper.inviteContactToConnectApp(jeeOPlusActivity);
    }

    /**
     * Uses typeface id 1, the font named first in posttexttypefaces, and reuses the cached object
     * after the first load.
     */
    public Typeface getAppTypeface()
    {
        return getPostTextTypeface(APP_TYPEFACE_ID);
    }

    public Typeface getAppTitleTypeface()
    {
        return getPostTextTypeface(APP_TITLE_TYPEFACE_ID);
    }

    /**
     * Passing null marks the service unavailable again.
     */
    public void setFileTransferUnlimitedService(FileTransferUnlimitedService fileTransferUnlimitedService)
    {
        mFileTransferUnlimitedService = fileTransferUnlimitedService;
    }

    public boolean isFileTransferUnlimitedServiceAvailable()
    {
        return mFileTransferUnlimitedService != null;
    }

    public void setFileTransferJeeODriveService(FileTransferJeeODrive fileTransferJeeODriveService)
    {
        mFileTransferJeeODriveService = fileTransferJeeODriveService;
    }

    public boolean isFileTransferJeeODriveServiceAvailable()
    {
        return mFileTransferJeeODriveService != null;
    }

    /**
     * Ignored while no service is set, so a listener offered before the service registers is never
     * attached later.
     */
    public void addFileTransferUnlimitedServiceListener(FileTransferServiceListener fileTransferServiceListener)
    {
        if (isFileTransferUnlimitedServiceAvailable())
        {
            mFileTransferUnlimitedService.addListener(fileTransferServiceListener);
        }
    }

    public void removeFileTransferUnlimitedServiceListener(FileTransferServiceListener fileTransferServiceListener)
    {
        if (isFileTransferUnlimitedServiceAvailable())
        {
            mFileTransferUnlimitedService.removeListener(fileTransferServiceListener);
        }
    }

    public void addFileTransferJeeODriveServiceListener(FileTransferServiceListener fileTransferServiceListener)
    {
        if (isFileTransferJeeODriveServiceAvailable())
        {
            mFileTransferJeeODriveService.addListener(fileTransferServiceListener);
        }
    }

    public void removeFileTransferJeeODriveServiceListener(FileTransferServiceListener fileTransferServiceListener)
    {
        if (isFileTransferJeeODriveServiceAvailable())
        {
            mFileTransferJeeODriveService.removeListener(fileTransferServiceListener);
        }
    }

    /**
     * Replaces any earlier entry with the same id.
     */
    public void addOnFlightContentTransferData(long id, JeeOPlusMessageStore.MessageDataBase messageDataBase)
    {
        mOnFlightFileTransfers.put(id, messageDataBase);
    }

    public void removeOnFlightContentTransferData(long id)
    {
        mOnFlightFileTransfers.remove(id);
    }

    public JeeOPlusMessageStore.MessageDataBase getOnFlightContentData(long id)
    {
        return mOnFlightFileTransfers.get(id);
    }

    /**
     * Searches the in-flight transfers linearly, comparing each media or file entry's URI string
     * to fileName while ignoring case. Other message types never match. With several matches, the
     * first in HashMap iteration order wins, and that order is unspecified.
     */
    public JeeOPlusMessageStore.MessageDataBase getOnFlightContentData(String fileName)
    {
        for (JeeOPlusMessageStore.MessageDataBase data : mOnFlightFileTransfers.values())
        {
            if (data instanceof JeeOPlusMessageStore.ChatMediaData)
            {
                JeeOPlusMessageStore.ChatMediaData messageMediaData = (JeeOPlusMessageStore.ChatMediaData) data;

                if (messageMediaData.mUri.toString().equalsIgnoreCase(fileName))
                {
                    return data;
                }
            }
            else if (data instanceof JeeOPlusMessageStore.ChatFileData)
            {
                JeeOPlusMessageStore.ChatFileData messageFileData = (JeeOPlusMessageStore.ChatFileData) data;

                if (messageFileData.mUri.toString().equalsIgnoreCase(fileName))
                {
                    return data;
                }
            }
        }

        return null;
    }

    /**
     * Kept both in memory and in preferences. Call it before setWalkThroughStepRange, which reads
     * this flag to choose its states.
     */
    public void setFullWalkThroughRequired(boolean required)
    {
        mIsFullWalkThroughRequired = required;
        JeeOPlusPreferences.setBoolean(JeeOPlusPreferences.WALKTHROUGH_FULL_VERSION, required);
    }

    /**
     * With the full walkthrough flag set, states always start from the defaults and saved progress
     * is ignored. Otherwise saved states are used, falling back to the defaults when none are
     * stored.
     */
    public void setWalkThroughStepRange(int walkThroughStepStartId, int walkThroughStepStopId)
    {
        mStartWalkThroughStepId = walkThroughStepStartId;
        mStopWalkThroughStepId = walkThroughStepStopId;

        if (mIsFullWalkThroughRequired)
        {
            Set<String> stepStates = WalkThroughHelper.getDefaultStepStates();

            mWalkThroughStates = WalkThroughHelper.parseStepStates(stepStates);
        }
        else
        {
            Set<String> stepStates = JeeOPlusPreferences.getWalkThroughStates();

            if (stepStates == null)
            {
                stepStates = WalkThroughHelper.getDefaultStepStates();
            }

            mWalkThroughStates = WalkThroughHelper.parseStepStates(stepStates);
        }
    }

    /**
     * Marks one step as no longer required and saves all step states. Ids outside the inclusive
     * start-stop range are ignored, so with a range of 3 to 6 a call with 7 does nothing. Before
     * any range is set the states are null and the call returns at once.
     */
    public void resetWalkThroughRequired(int id)
    {
        if (mWalkThroughStates == null || id < mStartWalkThroughStepId || id > mStopWalkThroughStepId)
        {
            return;
        }

        mWalkThroughStates.put(id, false);

        Set<String> stepStates = WalkThroughHelper.getStepStates(mWalkThroughStates);

        JeeOPlusPreferences.setWalkThroughStates(stepStates);
    }

    public boolean isFullWalkThroughRequired()
    {
        return mIsFullWalkThroughRequired;
    }

    public int getStartWalkThroughStepId()
    {
        return mStartWalkThroughStepId;
    }

    /**
     * Returns false while no step states have been loaded.
     */
    public boolean isStepWalkThroughRequired(int stepId)
    {
        return (mWalkThroughStates == null ? false : mWalkThroughStates.get(stepId));
    }

    public int getStopWalkThroughStepId()
    {
        return mStopWalkThroughStepId;
    }

    public void setAppVersionDetails(int versionNumber, String versionDescription)
    {
        mVersionNumber = versionNumber;
        mVersionDescription = versionDescription;
    }

    public int getVersionNumber()
    {
        return mVersionNumber;
    }

    public String getVersionDescription()
    {
        return mVersionDescription;
    }

    /**
     * Returns true when any of several substring or equality tests on Build fields matches. An
     * exception while reading them is swallowed and reported as false.
     */
    private boolean isRunningOnEmulator()
    {
        try
        {
            return Build.FINGERPRINT.contains("generic") ||
                    Build.HARDWARE.contains("goldfish") ||
                    Build.FINGERPRINT.contains("unknown") ||
                    Build.FINGERPRINT.contains("vbox") ||
                    Build.MODEL.contains("google_sdk") ||
                    Build.MODEL.contains("Emulator") ||
                    Build.MODEL.contains("Android SDK built for x86") ||
                    Build.MANUFACTURER.contains("Genymotion") ||
                    (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                    "google_sdk".equals(Build.PRODUCT);
        }
        catch (Exception exception)
        {
        }

        return false;
    }

    /**
     * A type equal to or above the array length falls back to the first color instead of failing.
     */
    public int getPostTextBackgroundColor(int type)
    {
        int[] list = getPostTextBackgroundColorList();

        return (type < list.length ? list[type] : list[0]);
    }

    public int getPostTextBackgroundColorLength()
    {
        return getPostTextBackgroundColorList().length;
    }

    /**
     * There are four sizes, so types 0 to 3 select sp_18, sp_20, sp_24 and sp_28, and type 4 or
     * higher returns the sp_18 size.
     */
    public float getPostTextSize(int type)
    {
        float[] list = getPostTextSizeList();

        return (type < list.length ? list[type] : list[0]);
    }

    /**
     * Returns the entry count as a float.
     */
    public float getPostTextSizeLength()
    {
        float[] list = getPostTextSizeList();

        return list.length;
    }

    /**
     * Id 0 means no custom typeface and returns null. Positive ids load "fonts/" plus the name at
     * index id - 1, so id 2 loads the second name. Non-positive ids are compared with the default
     * Gujarati and Punjabi resource integers, and any other id gets the Devanagari font. Later
     * calls with the same id reuse the cached object.
     */
    public Typeface getPostTextTypeface(int languageId)
    {
        if (languageId == 0)
        {
            return null;
        }

        Typeface tf = mPostTextTypefaceList.get(languageId);

        if (tf == null)
        {
            if (languageId > 0)
            {
                tf = Typeface.createFromAsset(JeeOPlusApplication.getInstance().getAssets(), "fonts/" + getPostTextTypefaceNameList()[languageId - 1]);
            }
            else if (languageId == getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_GUJARATI))
            {
                tf = getGujaratiFont(true);
            }
            else if (languageId == getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_PUNJABI))
            {
                tf = getPunjabiFont(true);
            }
            else
            {
                tf = getDevanagariFont(true);
            }

            mPostTextTypefaceList.put(languageId, tf);
        }

        return tf;
    }

    /**
     * The English test runs first, so an id inside both the English and Hindi ranges returns null.
     * An id matching no range and no default value also returns null.
     */
    public String getLanguage(int languageId)
    {
        if (languageId == 0 ||
                (languageId >= getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_ENGLISH_START)) &&
                        languageId <= getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_ENGLISH_END))
        {
            return null;
        }
        else if ((languageId >= getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_HINDI_START)) &&
                (languageId <= getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_HINDI_END)))
        {
            return JeeOPlusLocaleHelper.LOCALE_HINDI;
        }
        else if (languageId == getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_HINDI))
        {
            return JeeOPlusLocaleHelper.LOCALE_HINDI;
        }
        else if (languageId == getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_BENGALI))
        {
            return JeeOPlusLocaleHelper.LOCALE_BENGALI;
        }
        else if (languageId == getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_GUJARATI))
        {
            return JeeOPlusLocaleHelper.LOCALE_GUJARATI;
        }
        else if (languageId == getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_KANNADA))
        {
            return JeeOPlusLocaleHelper.LOCALE_KANNADA;
        }
        else if (languageId == getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_MALAYALAM))
        {
            return JeeOPlusLocaleHelper.LOCALE_MALAYALAM;
        }
        else if (languageId == getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_MARATHI))
        {
            return JeeOPlusLocaleHelper.LOCALE_MARATHI;
        }
        else if (languageId == getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_PUNJABI))
        {
            return JeeOPlusLocaleHelper.LOCALE_PUNJABI;
        }
        else if (languageId == getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_TAMIL))
        {
            return JeeOPlusLocaleHelper.LOCALE_TAMIL;
        }
        else if (languageId == getResources().getInteger(R.integer.POST_TEXT_TYPEFACE_DEFAULT_TELUGU))
        {
            return JeeOPlusLocaleHelper.LOCALE_TELUGU;
        }
        else
        {
            return null;
        }
    }

    public void setDynamicInviteLinkData(String dynamicInviteLinkData)
    {
        mDynamicInviteLinkData = dynamicInviteLinkData;
    }

    public String getDynamicInviteLinkData()
    {
        return mDynamicInviteLinkData;
    }

    /**
     * Loaded once from the posttextbackgroundcolors array and cached.
     */
    private int[] getPostTextBackgroundColorList()
    {
        if (mPostTextBackgroundColorList == null)
        {
            mPostTextBackgroundColorList = getResources().getIntArray(R.array.posttextbackgroundcolors);
        }

        return mPostTextBackgroundColorList;
    }

    /**
     * getDimension turns each size into pixels the first time this runs. The values are then kept,
     * so later density or font-scale changes do not update them.
     */
    private float[] getPostTextSizeList()
    {
        if (mPostTextSizeList == null)
        {
            Resources resources = JeeOPlusApplication.getInstance().getResources();

            mPostTextSizeList = new float[]{
                    resources.getDimension(R.dimen.sp_18),
                    resources.getDimension(R.dimen.sp_20),
                    resources.getDimension(R.dimen.sp_24),
                    resources.getDimension(R.dimen.sp_28)
            };
        }

        return mPostTextSizeList;
    }

    private String[] getPostTextTypefaceNameList()
    {
        if (mPostTextTypefaceNameList == null)
        {
            mPostTextTypefaceNameList = getResources().getStringArray(R.array.posttexttypefaces);
        }

        return mPostTextTypefaceNameList;
    }

    /**
     * Loads the saved set on first use and caches it. A missing preference gives an empty HashSet,
     * so callers never see null.
     */
    private Set<String> loadInvitedContacts()
    {
        if (mInvitedContacts == null)
        {
            mInvitedContacts = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.INVITED_CONTACT_DATA);

            if (mInvitedContacts == null)
            {
                mInvitedContacts = new HashSet<>();
            }
        }

        return mInvitedContacts;
    }
}
