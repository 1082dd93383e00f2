/*
 * Keeps the app's settings in one private SharedPreferences file, reached through a single lazily
 * created instance that every static getter and setter dereferences. The static initializer method
 * must run before any accessor, because getInstance returns null until then and again after reset.
 * Building the instance loads the fixed table of 21 colour themes, writes a default for each
 * settings key that is still missing, and caches the theme object for the stored position. Integer
 * and long reads use -2 to mean "absent", and that same sentinel drives the default-filling pass.
 * Each setter commits at once, so a written value is on disk when the call returns.
 */
package quarivik.jeeoplus.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

/**
 * Singleton wrapper. The SharedPreferences handle, the theme table, the cached current theme and
 * an in-memory change flag all live on the one instance.
 */
public class JeeOPlusPreferences
{
    /**
     * Name of the preferences file. reset clears every key in it, not only the keys listed here.
     */
    public final static String FILENAME = "jeeopluspreferences";

    public static final String SERVICE_REGION = "serviceregion";
    public static final String BLOCKED_LIST = "blockedlist";
    public static final String CHAT_MESSAGE_PREVIEW = "chat_message_preview";
    public static final String ENTERKEY_TO_SEND = "enterkey_to_send";
    public static final String NOTIFICATION_CONVERSATION_TONE = "notification_conversation_tone";
    public static final String NOTIFICATION_INDICATION = "notification_indication";
    public static final String LOCATION_UPDATE_INDICATION = "update_location";
    public static final String FILE_TRANSFER_SERVICE = "filetransferservice";
    public static final String RESTAURANT_LAST_LOCATION_LATITUDE = "restaurantlocation_latitude";
    public static final String RESTAURANT_LAST_LOCATION_LONGITUDE = "restaurantlocation_longitude";
    public static final String RESTAURANT_LAST_LOCATION_SEARCHTEXT= "restaurantlocation_searchtext";
    public static final String RESTAURANT_LAST_LOCATION_SEARCHINDEX= "restaurantlocation_searchindex";
    public static final String BOOKING_ID = "bookingid";
    public static final String BOOKING_DATE = "bookingdate";
    public static final String IS_DOTCABS = "isdotcabs";
    public static final String MUTE_USER_LIST = "muteuserlist";

    public static final String CHAT_TEXTSTYLE = "chat_textstyle";

    public static final String CURRENT_THEME = "currenttheme";

    public static final String LAST_INVITED_CONTACT_NUMBER = "lastinvitedcontactnumber";
    public static final String LAST_INVITED_CONTACT_REGION = "lastinvitedcontactregion";

    public static final String INVITED_CONTACT_DATA = "invitedcontactdata";

    public static final String RATE_JEEOPLUS_NEXT_TIMESTAMP = "ratejeeoplus_next_timestamp";
    public static final String RATE_JEEOPLUS_TIMESTAMP_INTERVAL_DAYS = "ratejeeoplus_timestamp_interval";

    public static final  String BACKGROUND_FILENAME = "background.png";
    public static final String CHAT_BACKGROUND_FILE = "chat_background_file";

    public static final String SHOW_JEEOPLUS_CONTACTS = "jeeoplus_contacts";
    public static final String NOTIFICATION_BACKGROUND_COLOR = "notification_backgroundcolor";

    public static final String PROFILE_UPDATE_STATE ="profileupdatestate";

    public static final String PUBSUB_NODE_NAME="pubsub_node_name";

    public static final String PENDING_STORYLINE_NODE="pendingstorylinenode";
    public static final String PENDING_STORY_POST_NODES= "pendingstorypostnodes";

    public static final String PENDING_MESSAGE_USERNAME= "pendingmessageusername";
    public static final String PENDING_MESSAGE_FORWARD_MEDIA= "pendingmessageforwardmedia";

    public static final String WAIT_FOR_SUBJECT = "wait_for_subject";

    public static final String DYNAMIC_INVITATION_DONE ="dynamicinvitationdone";
    public static final String INVITE_CODE="invite_code" ;
    public static final String DYNAMIC_INVITE_LONG_LINK ="dynamicinvitelonglink";
    public static final String DYNAMIC_INVITE_SHORT_LINK="dynamicinviteshortlink";

    public static final String NEWITEM_ANIMATION_MORE_SERVICES = "animation_more_services";
    public static final String NEWITEM_ANIMATION_REWARD = "animation_reward";
    public static final String NEWITEM_ANIMATION_CHAT_SERVICES = "animation_chat_services";
    public static final String NEWITEM_ANIMATION_STORY = "animation_story";

    public static final String CONNECT_TRENDS_LAST_DELETE_TIME= "connect_trends_last_deletetime";
    public static final String KEYBOARD_HEIGHT = "keyboardheight";
    public static final String ACTIVITY_HEIGHT = "activity_height";
    public static final String ACTIVITY_WIDTH = "activity_width";
    public static final String STORY_NODE_LIST = "story_nodelist";

    public static final String STORYDETAIL_SWIPE_ANIMATION_COUNT = "storydetail_swipe_animationcount";
    public static final String STORYLIST_ACTIONBAR_ANIMATION_COUNT = "storylist_actionbar_animationcount";
    public static final String STORYLINE_CURRENT_INDEX = "storyline_current_index";
    public static final String GROUP_LIST = "grouplist";
    public static final String GROUP_PROFILE_UPDATE_STATE = "groupprofileupdatestate";

    public static final String USERDATAFORM_KEY="userdataform";
    public static final String IS_TELEMETRY_DATA_CHANGED="telemetrydatachanged";
    public static final String TELEMETRY_DATA="telemetrydata";

    public static final String SMS_FREE_COUNT = "sms_free_count";
    public static final String STORYLINE_LAST_DELETE_TIME= "storyline_last_deletetime";
    public static final String STORY_POLICY = "storypolicy_";
    /**
     * Starting value written to SMS_FREE_COUNT the first time defaults are filled in.
     */
    private static final int SMS_MAX_FREE_COUNT = 400;

    public static final String APP_LOCALE_LANGUAGE = "applocale_language";
    public static final String APP_LOCALE_COUNTRY="applocale_country";

    public static final String WALKTHROUGH_VERSION="walkthrough_version";
    public static final String WALKTHROUGH_FULL_VERSION="walkthrough_full_version";
    public static final String WALKTHROUGH_STEP_STATES = "walkthrough_step_states";


    /**
     * Flag values stored as ints under the matching keys. Reads of an absent key return -2, which
     * equals none of these values.
     */
    public static final int LOCATION_UPDATE_FALSE = 0;
    public static final int LOCATION_UPDATE_TRUE = 1;

    public static final int ENTERKEY_TO_SEND_FALSE = 0;
    public static final int ENTERKEY_TO_SEND_TRUE = 1;

    public static final int NOTIFICATION_CONVERSATION_FALSE = 0;
    public static final int NOTIFICATION_CONVERSATION_TRUE = 1;

    public static final int SHOW_NEWITEM_ANIMATION = 1;
    public static final int HIDE_NEWITEM_ANIMATION = 0;

    /**
     * Declared as bytes but stored through putInt, so they widen to the ints 1 and 2 in the file.
     */
    public static final byte FILE_TRANSFER_JEEODRIVE = 1;
    public static final byte FILE_TRANSFER_UNLIMITED = 2;

    public static final int SHOW_CHAT_MESSAGE_PREVIEW = 1;
    public static final int HIDE_CHAT_MESSAGE_PREVIEW = 0;

    /**
     * Null before initializeJeeOPlusPreferences and after reset. The static accessors use it
     * without a null check, except unregisterChangedListener.
     */
    private static JeeOPlusPreferences ourInstance = null;

    /**
     * Backing store opened in private mode. Every value read and written by this class goes
     * through this handle.
     */
    private SharedPreferences mPreferences;

    /**
     * Theme table indexed by theme position. The order set in buildThemeData fixes which stored
     * position means which theme.
     */
    private ArrayList<JeeOPlusTheme> mThemeData = new ArrayList<>();

    /**
     * Default stored theme position. Index 10 in buildThemeData is the Blue entry, which matches
     * the Blue fallback styles in getDefaultTheme and getMainScreenTheme.
     */
    private static final int CURRENT_THEME_INDEX = 10;
    /**
     * Held in memory only. It is never written to the file, so it starts false in every new
     * instance.
     */
    private boolean mIsChanged;

    /**
     * Cached entry for the stored theme position. setDefaultPreferences and saveTheme set it, and
     * it is never null once the constructor has returned.
     */
    private JeeOPlusTheme mJeeOPlusTheme;

    /**
     * Initialize the JeeOPlusPreferences from application context.
     */
    public static void initializeJeeOPlusPreferences() {

        // Repeated calls are no-ops, so the defaults pass runs only once per instance.
        if (ourInstance ==null)
        {
            ourInstance = new JeeOPlusPreferences();
        }
    }

    /**
     * Wipes every stored key and drops the instance. A later initializeJeeOPlusPreferences call
     * builds a fresh instance and writes the defaults again.
     */
    public static void reset(){

        if(ourInstance != null) {

            // The file is cleared before the reference is nulled, because deletePreferences needs
            // the instance's handle.
            ourInstance.deletePreferences();
            ourInstance = null;
        }
    }

    /**
     * Returns null when called before initialization or after reset.
     */
    public static JeeOPlusPreferences getInstance() {
        return ourInstance;
    }

    private JeeOPlusPreferences() {

        // Depends on CoreApplication already having an instance, since the application context
        // supplies the file.
        mPreferences = CoreApplication.getInstance().getSharedPreferences(FILENAME, Context.MODE_PRIVATE);

        // Runs during construction, so the theme table and the cached theme are ready before
        // getInstance can return this object.
        setDefaultPreferences();
    }

    /**
     * Fills in defaults only for keys that read back as the -2 sentinel, so values the user
     * already chose are kept. A key deliberately stored as -2 is treated as absent and overwritten
     * here.
     */
    public void setDefaultPreferences() {

        // Must run before getThemeByPosition below, which indexes into the table this call fills.
        buildThemeData();

        // Every put goes into one editor, and the file is written only if at least one default was
        // added.
        boolean commit = false;
        SharedPreferences.Editor editor = mPreferences.edit();

        // On a fresh install this stores 1, which getChatTextStyleResourceId maps to the Small
        // chat text style.
        int fontsize = mPreferences.getInt(CHAT_TEXTSTYLE, -2);
        if (fontsize == -2) {
            editor.putInt(CHAT_TEXTSTYLE, 1);
            commit = true;
            fontsize = 1;
        }

        // On a fresh install position 10, the Blue theme, is stored and then resolved to its entry
        // on the next step.
        int themeId = mPreferences.getInt(CURRENT_THEME, -2);
        if(themeId == -2) {
            editor.putInt(CURRENT_THEME, CURRENT_THEME_INDEX);
            themeId = CURRENT_THEME_INDEX;
            commit = true;
        }

        // A stored position outside 0..20 is kept in the file as it is, but the cached theme falls
        // back to index 0, Light.
        mJeeOPlusTheme = getThemeByPosition(themeId);

        if(mPreferences.getInt(ENTERKEY_TO_SEND,-2) == -2) {
            editor.putInt(ENTERKEY_TO_SEND, ENTERKEY_TO_SEND_TRUE);
            commit = true;
        }

        if(mPreferences.getInt(CHAT_MESSAGE_PREVIEW, -2) == -2) {
            editor.putInt(CHAT_MESSAGE_PREVIEW, SHOW_CHAT_MESSAGE_PREVIEW);
            commit = true;
        }

        // Default is -1 rather than one of the 0/1 flag values, so it stays distinguishable from
        // both the absent sentinel and the flags.
        if(mPreferences.getInt(NOTIFICATION_INDICATION, -2) == -2) {
            editor.putInt(NOTIFICATION_INDICATION, -1);
            commit = true;
        }

        if(mPreferences.getInt(NEWITEM_ANIMATION_CHAT_SERVICES,-2) == -2){
            //ChatServices
            editor.putInt(NEWITEM_ANIMATION_CHAT_SERVICES, SHOW_NEWITEM_ANIMATION);
            commit = true;
        }

        if(mPreferences.getInt(NEWITEM_ANIMATION_MORE_SERVICES,-2)==-2){
            //MoreServices
            editor.putInt(NEWITEM_ANIMATION_MORE_SERVICES, SHOW_NEWITEM_ANIMATION);
            commit = true;
        }


        if(mPreferences.getInt(NEWITEM_ANIMATION_STORY,-2)==-2){
            //story
            editor.putInt(NEWITEM_ANIMATION_STORY, SHOW_NEWITEM_ANIMATION);
            commit = true;
        }


        if(mPreferences.getInt(NOTIFICATION_CONVERSATION_TONE, -2) == -2) {
            editor.putInt(NOTIFICATION_CONVERSATION_TONE, NOTIFICATION_CONVERSATION_TRUE);
            commit = true;
        }

        if(mPreferences.getInt(LOCATION_UPDATE_INDICATION, -2) == -2) {
            editor.putInt(LOCATION_UPDATE_INDICATION, LOCATION_UPDATE_FALSE);
            commit = true;
        }

        if(mPreferences.getInt(FILE_TRANSFER_SERVICE, -2) == -2) {

            editor.putInt(FILE_TRANSFER_SERVICE,FILE_TRANSFER_JEEODRIVE);
            commit =true;
        }

        // The next rating timestamp is a long in epoch milliseconds and uses the same -2 sentinel
        // as the int keys.
        long timestamp = mPreferences.getLong(RATE_JEEOPLUS_NEXT_TIMESTAMP,-2);

        if(timestamp == -2) {
            // Sets the first rating time to exactly one day after first launch. For example, a
            // first start at noon on some day stores noon of the following day.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, 1);
            timestamp = cal.getTimeInMillis();
            editor.putLong(RATE_JEEOPLUS_NEXT_TIMESTAMP, timestamp);
            commit = true;
        }

        // Absent interval defaults to 7 days. Only the day count is stored, not a duration in
        // milliseconds.
        int interval_days = mPreferences.getInt(RATE_JEEOPLUS_TIMESTAMP_INTERVAL_DAYS, -2);

        if(interval_days == -2){
            interval_days = 7;
            editor.putInt(RATE_JEEOPLUS_TIMESTAMP_INTERVAL_DAYS, interval_days);
            commit = true;
        }
        if (mPreferences.getInt(PROFILE_UPDATE_STATE, -2) == -2) {
            editor.putInt(PROFILE_UPDATE_STATE, 0);
            commit = true;
        }

        if (mPreferences.getInt(STORYLINE_CURRENT_INDEX, -2) == -2) {
            editor.putInt(STORYLINE_CURRENT_INDEX, 0);
            commit = true;
        }

        // Seeds the free SMS counter to 400 only if it has never been stored, so a counter that
        // has been counted down is not refilled here.
        if (mPreferences.getInt(SMS_FREE_COUNT,-2) == -2){
            editor.putInt(SMS_FREE_COUNT,SMS_MAX_FREE_COUNT);
            commit = true;
        }

        // commit writes synchronously. Skipping it when nothing changed avoids a disk write on
        // every start after the first.
        if(commit)
        {
            editor.commit();
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by a caller alter the table that
     * getThemeByPosition reads.
     */
    public static ArrayList<JeeOPlusTheme> getThemeData(){

        JeeOPlusPreferences preferences =  getInstance();

        return preferences.mThemeData;
    }

    /**
     * Returns -2 for a missing key. Callers compare against the stored flag constants, which never
     * equal -2.
     */
    public static int getInt(String key)
    {
        JeeOPlusPreferences preferences =  getInstance();

        return preferences.mPreferences.getInt(key, -2);
    }

    /**
     * Each setter opens its own editor and commits it, so every call writes the file synchronously
     * on the calling thread.
     */
    public static void setInt(String key, int value)
    {
        JeeOPlusPreferences preferences =  getInstance();
        SharedPreferences.Editor editor = preferences.mPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Missing keys read as -2, the same sentinel setDefaultPreferences checks for the rating
     * timestamp.
     */
    public static long getLong(String key)
    {
        JeeOPlusPreferences preferences =  getInstance();

        return preferences.mPreferences.getLong(key, -2);
    }

    public static void setLong(String key, long value)
    {
        JeeOPlusPreferences preferences =  getInstance();
        SharedPreferences.Editor editor = preferences.mPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Missing keys read as false. No boolean key gets a default in setDefaultPreferences.
     */
    public static boolean getBoolean(String key)
    {
        JeeOPlusPreferences preferences =  getInstance();

        return preferences.mPreferences.getBoolean(key, false);
    }

    public static void setBoolean(String key, boolean value)
    {
        JeeOPlusPreferences preferences =  getInstance();
        SharedPreferences.Editor editor = preferences.mPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


    /**
     * Missing keys read as null, so callers must handle null instead of an empty string.
     */
    public static String getString(String key){

        JeeOPlusPreferences preferences = getInstance();

        return preferences.mPreferences.getString(key, null);
    }

    public static void setString(String key, String value){

        JeeOPlusPreferences preferences = getInstance();

        SharedPreferences.Editor editor = preferences.mPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Missing keys read as 0.
     */
    public static float getFloat(String key){

        JeeOPlusPreferences preferences = getInstance();

        return preferences.mPreferences.getFloat(key, 0);
    }

    public static void setFloat(String key, float value){

        JeeOPlusPreferences preferences = getInstance();

        SharedPreferences.Editor editor = preferences.mPreferences.edit();
        editor.putFloat(key, value);
        editor.commit();
    }


    /**
     * Returns null when the key is absent, including after setStringSet was given an empty set.
     */
    public static Set<String> getStringSet(String key){

        JeeOPlusPreferences preferences = getInstance();

        return preferences.mPreferences.getStringSet(key, null);
    }

    /**
     * Replaces the stored set in two commits, first removing the key and then writing the new set.
     * A null value throws at isEmpty only after the old set has already been removed.
     */
    public static void setStringSet(String key, Set<String> value){

        JeeOPlusPreferences preferences = getInstance();
        SharedPreferences.Editor editor = preferences.mPreferences.edit();
        // The removal is committed on its own, so the old set is gone from the file even when no
        // new set is written.
        editor.remove(key);
        editor.commit();

        // An empty set leaves the key absent rather than storing an empty set, so getStringSet
        // then returns null.
        if(!value.isEmpty()) {

            editor = preferences.mPreferences.edit();
            editor.putStringSet(key, value);
            editor.commit();

        }
    }

    /**
     * Returns null until walkthrough states have been saved.
     */
    public static Set<String> getWalkThroughStates() {

        JeeOPlusPreferences preferences = getInstance();

        return preferences.mPreferences.getStringSet(WALKTHROUGH_STEP_STATES, null);
    }

    /**
     * Unlike setStringSet, this writes the set directly with one commit and stores an empty set as
     * it is.
     */
    public static void setWalkThroughStates(Set<String> value){

        JeeOPlusPreferences preferences = getInstance();
        SharedPreferences.Editor editor = preferences.mPreferences.edit();
        editor.putStringSet(WALKTHROUGH_STEP_STATES, value);
        editor.commit();
    }

    /**
     * Reads with the -2 default, so a missing key counts as disabled. setDefaultPreferences
     * normally stores 1 here.
     */
    public static boolean isConversationToneEnabled(){

        JeeOPlusPreferences preferences = getInstance();
        return preferences.mPreferences.getInt(NOTIFICATION_CONVERSATION_TONE, -2) == NOTIFICATION_CONVERSATION_TRUE;
    }

    /**
     * Reflects only setChanged calls made since this instance was created. It is not backed by the
     * file.
     */
    public static boolean isChanged(){

        JeeOPlusPreferences preferences = getInstance();
        return preferences.mIsChanged;
    }

    public static void setChanged(boolean is)
    {
        JeeOPlusPreferences preferences = getInstance();
        preferences.mIsChanged = is;
    }

    /**
     * A missing CHAT_TEXTSTYLE reads as -2 and falls into the default branch of the overload
     * below.
     */
    public static int getChatTextStyleResourceId(){

        return getChatTextStyleResourceId(getInt(CHAT_TEXTSTYLE));
    }

    /**
     * Maps font size steps 0..4 to chat text styles from VerySmall up to VeryLarge. Any other id,
     * for example -2 or 7, gives VerySmall.
     */
    public static int getChatTextStyleResourceId(int id)
    {
        int resid = R.style.JeeOPlusChatTextStyleVerySmall;
        switch(id)
        {
            case 0 : resid = R.style.JeeOPlusChatTextStyleVerySmall; break;
            case 1 : resid = R.style.JeeOPlusChatTextStyleSmall; break;
            case 2 : resid = R.style.JeeOPlusChatTextStyleMedium; break;
            case 3 : resid = R.style.JeeOPlusChatTextStyleLarge; break;
            case 4 : resid = R.style.JeeOPlusChatTextStyleVeryLarge; break;
            // Leaves the VerySmall value set before the switch.
            default : break;
        }
        return resid ;
    }

    /**
     * Returns the raw stored position, or -2 if absent. It can differ from the position of the
     * cached theme when the stored value is out of range.
     */
    public static int getCurrentThemePosition()
    {
        return getInstance().mPreferences.getInt(CURRENT_THEME,-2);
    }

    /**
     * The Blue fallback matches the entry at the default position 10 in the theme table.
     */
    public static int getDefaultTheme()
    {
        JeeOPlusPreferences preferences = getInstance();
        // Returns mDefaultTheme from the cached theme, which is one of the ActionBarTheme styles.
        return preferences.mJeeOPlusTheme == null ? R.style.JeeOPlusActionBarThemeBlue : preferences.mJeeOPlusTheme.mDefaultTheme;
    }

    /**
     * Same lookup as getDefaultTheme, but returns the theme's main-screen style.
     */
    public static int getMainScreenTheme()
    {
        JeeOPlusPreferences preferences = getInstance();
        return preferences.mJeeOPlusTheme == null ? R.style.JeeOPlusMainScreenActionBarThemeBlue : preferences.mJeeOPlusTheme.mMainScreenTheme;
    }

    /**
     * Stores the position as given without a range check. Only the cached theme is clamped, so
     * saveTheme(30) stores 30 but caches Light.
     */
    public static void saveTheme(int position)
    {
        JeeOPlusPreferences preferences = getInstance();
        SharedPreferences.Editor editor = preferences.mPreferences.edit();
        editor.putInt(CURRENT_THEME, position);
        editor.commit();

        // Updated after the commit so that later getDefaultTheme and getMainScreenTheme calls
        // return the new styles without rereading the file.
        preferences.mJeeOPlusTheme = preferences.getThemeByPosition(position);
    }

    /**
     * A missing key reads as -2, which is not SHOW_CHAT_MESSAGE_PREVIEW, so preview then counts as
     * disabled.
     */
    public static boolean isMessagePreviewEnabled()
    {
        return (getInt(CHAT_MESSAGE_PREVIEW) == SHOW_CHAT_MESSAGE_PREVIEW);
    }

    /**
     * Positions 0, 1 and 2 are the Light, Dark and Grey entries in buildThemeData. These checks
     * compare the raw stored position, so an out-of-range value that resolves to Light still
     * returns false here.
     */
    public static boolean isLightTheme()
    {
        return (getCurrentThemePosition() == 0);
    }

    public static boolean isDarkTheme()
    {
        return (getCurrentThemePosition() == 1);
    }

    public static boolean isGreyTheme()
    {
        return (getCurrentThemePosition() == 2);
    }

    /**
     * Enabled only when the stored value is exactly LOCATION_UPDATE_TRUE. The default written at
     * first start is LOCATION_UPDATE_FALSE.
     */
    public static boolean isLocationUpdateEnabled(){
        return (getInt(LOCATION_UPDATE_INDICATION) == LOCATION_UPDATE_TRUE);
    }

    /**
     * SharedPreferences holds registered listeners weakly, so the caller must keep its own
     * reference for callbacks to keep arriving.
     */
    public static void registerChangedListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {

        getInstance().mPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    /**
     * Checks for a null instance first, so this can still be called after reset without throwing.
     */
    public static void unregisterChangedListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {

        if((getInstance() != null) && (getInstance().mPreferences !=null)){

            getInstance().mPreferences.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        }
    }

    /**
     * Commits the removal at once. Afterwards getInt and getLong return -2 and getString returns
     * null for this key.
     */
    public static void removeKey(String key){

        SharedPreferences.Editor editor = getInstance().mPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Guards a null handle but not a null instance, so the class must already be initialized.
     */
    public static boolean containsKey(String key){

       return ((getInstance().mPreferences != null) && getInstance().mPreferences.contains(key));
    }

    /**
     * Bundle of resource ids for one selectable theme. It is an inner class, so each instance is
     * tied to the JeeOPlusPreferences object that created it.
     */
    public class JeeOPlusTheme
    {

        public int mDefaultTheme;
        public int mMainScreenTheme;
        public int mChatTheme;
        public int mNameResId;
        public int mThemePreviewActionbarId;
        public int mThemePreviewChatBodyId;

        /**
         * Parameters are in the order style, main-screen style, chat style, name string, then the
         * action-bar and chat-body preview drawables.
         */
        public JeeOPlusTheme(int def_theme, int mainscreen_theme,int chat_theme,int nameid,int actionbar_id, int chatbody_id)
        {
            mDefaultTheme = def_theme;
            mMainScreenTheme = mainscreen_theme;
            mChatTheme = chat_theme;
            mNameResId =nameid;
            mThemePreviewActionbarId= actionbar_id;
            mThemePreviewChatBodyId= chatbody_id;
        }
    }

    /**
     * Positions come from the stored CURRENT_THEME value or from saveTheme callers. For example,
     * position 10 returns the Blue entry, while -2 or 21 returns index 0.
     */
    private JeeOPlusTheme getThemeByPosition(int position)
    {
        // Out-of-range positions fall back to the first theme
        position = ((position < 0 ) || (position >= mThemeData.size())) ? 0 : position;

        return mThemeData.get(position);
    }

    /**
     * Appends the 21 themes in a fixed order. A theme's list index is the position stored under
     * CURRENT_THEME, so reordering or inserting entries changes which theme existing users see.
     */
    private void buildThemeData() {

        // Only Light and Dark have their own preview drawables. Every other theme shares the
        // common action-bar preview and the light chat preview.
        int actionbar_light = R.drawable.settings_theme_preview_actionbar_light;
        int chat_light      = R.drawable.settings_theme_preview_light ;
        int actionbar_dark  = R.drawable.settings_theme_preview_actionbar_dark;
        int chat_dark       = R.drawable.settings_theme_preview_dark ;
        int actionbar_other = R.drawable.settings_theme_preview_actionbar_common;

        // Index 0 is Light, which isLightTheme checks and which getThemeByPosition uses for
        // out-of-range positions.
        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemeLight,
                R.style.JeeOPlusMainScreenActionBarThemeLight,
                R.style.JeeOPlusChatActionBarThemeLight,
                R.string.theme_name_light,
                actionbar_light,
                chat_light));

        // Index 1 is Dark, the position isDarkTheme checks.
        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemeDark,
                R.style.JeeOPlusMainScreenActionBarThemeDark,
                R.style.JeeOPlusChatActionBarThemeDark,
                R.string.theme_name_dark,
                actionbar_dark,
                chat_dark));


        // Index 2 is Grey, the position isGreyTheme checks.
        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemeGrey,
                R.style.JeeOPlusMainScreenActionBarThemeGrey,
                R.style.JeeOPlusChatActionBarThemeGrey,
                R.string.theme_name_grey,
                actionbar_other,
                chat_light));
        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemeBlueGrey,
                R.style.JeeOPlusMainScreenActionBarThemeBlueGrey,
                R.style.JeeOPlusChatActionBarThemeBlueGrey,
                R.string.theme_name_bluegrey,
                actionbar_other,
                chat_light));

        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemeBrown,
                R.style.JeeOPlusMainScreenActionBarThemeBrown,
                R.style.JeeOPlusChatActionBarThemeBrown,
                R.string.theme_name_brown,
                actionbar_other,
                chat_light));
        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemeRed,
                R.style.JeeOPlusMainScreenActionBarThemeRed,
                R.style.JeeOPlusChatActionBarThemeRed,
                R.string.theme_name_red,
                actionbar_other,
                chat_light));
        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemePink,
                R.style.JeeOPlusMainScreenActionBarThemePink,
                R.style.JeeOPlusChatActionBarThemePink,
                R.string.theme_name_pink,
                actionbar_other,
                chat_light));
        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemePurple,
                R.style.JeeOPlusMainScreenActionBarThemePurple,
                R.style.JeeOPlusChatActionBarThemePurple,
                R.string.theme_name_purple,
                actionbar_other,
                chat_light));
        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemeDeepPurple,
                R.style.JeeOPlusMainScreenActionBarThemeDeepPurple,
                R.style.JeeOPlusChatActionBarThemeDeepPurple,
                R.string.theme_name_deeppurple,
                actionbar_other,
                chat_light));
        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemeIndigo,
                R.style.JeeOPlusMainScreenActionBarThemeIndigo,
                R.style.JeeOPlusChatActionBarThemeIndigo,
                R.string.theme_name_indigo,
                actionbar_other,
                chat_light));
        // Index 10 is Blue, the default stored position and the source of the fallback styles.
        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemeBlue,
                R.style.JeeOPlusMainScreenActionBarThemeBlue,
                R.style.JeeOPlusChatActionBarThemeBlue,
                R.string.theme_name_blue,
                actionbar_other,
                chat_light));
        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemeLightBlue,
                R.style.JeeOPlusMainScreenActionBarThemeLightBlue,
                R.style.JeeOPlusChatActionBarThemeLightBlue,
                R.string.theme_name_lightblue,
                actionbar_other,
                chat_light));
        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemeCyan,
                R.style.JeeOPlusMainScreenActionBarThemeCyan,
                R.style.JeeOPlusChatActionBarThemeCyan,
                R.string.theme_name_cyan,
                actionbar_other,
                chat_light));
        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemeTeal,
                R.style.JeeOPlusMainScreenActionBarThemeTeal,
                R.style.JeeOPlusChatActionBarThemeTeal,
                R.string.theme_name_teal,
                actionbar_other,
                chat_light));
        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemeGreen,
                R.style.JeeOPlusMainScreenActionBarThemeGreen,
                R.style.JeeOPlusChatActionBarThemeGreen,
                R.string.theme_name_green,
                actionbar_other,
                chat_light));
        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemeLightGreen,
                R.style.JeeOPlusMainScreenActionBarThemeLightGreen,
                R.style.JeeOPlusChatActionBarThemeLightGreen,
                R.string.theme_name_lightgreen,
                actionbar_other,
                chat_light));
        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemeLime,
                R.style.JeeOPlusMainScreenActionBarThemeLime,
                R.style.JeeOPlusChatActionBarThemeLime,
                R.string.theme_name_lime,
                actionbar_other,
                chat_light));
        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemeYellow,
                R.style.JeeOPlusMainScreenActionBarThemeYellow,
                R.style.JeeOPlusChatActionBarThemeYellow,
                R.string.theme_name_yellow,
                actionbar_other,
                chat_light));
        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemeAmber,
                R.style.JeeOPlusMainScreenActionBarThemeAmber,
                R.style.JeeOPlusChatActionBarThemeAmber,
                R.string.theme_name_amber,
                actionbar_other,
                chat_light));
        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemeOrange,
                R.style.JeeOPlusMainScreenActionBarThemeOrange,
                R.style.JeeOPlusChatActionBarThemeOrange,
                R.string.theme_name_orange,
                actionbar_other,
                chat_light));
        mThemeData.add(new JeeOPlusTheme( R.style.JeeOPlusActionBarThemeDeepOrange,
                R.style.JeeOPlusMainScreenActionBarThemeDeepOrange,
                R.style.JeeOPlusChatActionBarThemeDeepOrange,
                R.string.theme_name_deeporange,
                actionbar_other,
                chat_light));

    }

    /**
     * Clears every key in the file with one synchronous commit. It is called only from reset,
     * before the instance is discarded.
     */
    private void deletePreferences(){

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.clear();
        editor.commit();
    }
}
