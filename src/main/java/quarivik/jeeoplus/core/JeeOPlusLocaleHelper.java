/*
 * Keeps one process-wide app locale in a static field, pushes it into the JVM default and Android
 * resource configurations, saves the choice through JeeOPlusPreferences, and renders text in the
 * chosen language with a script-specific typeface span. The setters setIndiaLocale,
 * setLocaleEnglish and setLocalePhoneSettings follow one sequence: store the locale, update the
 * application's base-context resources, then write or clear the saved language and country. The
 * isLocale* checks read the stored locale, while the isLocalePhoneSettings* checks read the
 * device's system configuration. Each getLocale*(String language) text lookup picks a string
 * resource by language suffix, loads it from CoreApplication and passes it to getLocaleString,
 * which wraps text for the nine non-English codes in a JeeOPlusTypefaceSpan built from a
 * CoreApplication font.
 */
package quarivik.jeeoplus.core;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Locale;

import quarivik.jeeoplus.core.ui.JeeOPlusTypefaceSpan;

/**
 * Holds only static members and state. Being abstract, it cannot be instantiated directly, so
 * callers use it without instances.
 */
public abstract class JeeOPlusLocaleHelper {

    /**
     * App-chosen locale shared by every check, setter and styling method here. Null means none has
     * been stored yet; in that case getLocale reports Locale.US, isLocaleEnglish is false so
     * isCustomLocale is true, and both updateConfig overloads do nothing.
     */
    private static Locale sLocale;

    /**
     * ISO 639-1 language codes, compared case-insensitively against Locale.getLanguage() by the
     * checks and exactly by the switches. They must stay compile-time constant Strings because
     * getLocaleString and the text lookups use them as switch case labels. The English checks do
     * not read LOCALE_ENGLISH; they compare against Locale.US.getLanguage(), which is also "en".
     */
    public static final String LOCALE_ENGLISH = "en";
    public static final String LOCALE_HINDI = "hi";
    public static final String LOCALE_GUJARATI = "gu";
    public static final String LOCALE_TAMIL = "ta";
    public static final String LOCALE_PUNJABI = "pa";
    public static final String LOCALE_MARATHI = "mr";
    public static final String LOCALE_MALAYALAM = "ml";
    public static final String LOCALE_TELUGU = "te";
    public static final String LOCALE_BENGALI = "bn";
    public static final String LOCALE_KANNADA = "kn";

    /**
     * Stores the locale and, only when it is non-null, also makes it the JVM default, so
     * Locale-sensitive formatting that takes no explicit locale follows it. Passing null clears
     * the app choice but leaves the previous JVM default in place. This call only records the
     * locale: Android resources change only after one of the updateConfig overloads runs.
     */
    public static void setLocale(Locale locale) {
        sLocale = locale;
        if (sLocale != null) {
            Locale.setDefault(sLocale);
        }
    }

    /**
     * Applies the stored locale as an override to a single ContextThemeWrapper rather than to the
     * whole application. Android allows applyOverrideConfiguration only once per wrapper, and only
     * before its resources or assets are first read. This method must therefore run early in the
     * wrapper's life, or the platform throws IllegalStateException.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void updateConfig(ContextThemeWrapper wrapper) {
        // Configuration.setLocale first exists in API 17, so older devices skip the override
        // entirely, as does the case where no locale is stored.
        if (sLocale == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return;
        // A fresh, otherwise empty Configuration carries only the locale. The override therefore
        // replaces just the locale and leaves every other field as the base context has it.
        Configuration configuration = new Configuration();
        configuration.setLocale(sLocale);
        wrapper.applyOverrideConfiguration(configuration);
    }

    /**
     * Pushes the stored locale into the application's base-context Resources, so later lookups
     * through them resolve in that language. The setters here pass those resources' own live
     * configuration. It is copied first so that object is not modified in place; the copy keeps
     * every other field, and only its locale field is replaced. Nothing happens when no locale is
     * stored.
     */
    public static void updateConfig(Application app, Configuration configuration) {
        if (sLocale != null) {
            Configuration config = new Configuration(configuration);
            config.locale = sLocale;
            Resources res = app.getBaseContext().getResources();
            // updateConfiguration also needs display metrics. Passing the resources' current
            // metrics keeps density and screen size unchanged while only the locale switches.
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    /**
     * Never returns null: until a locale is stored, it reports Locale.US.
     */
    public static Locale getLocale() {
        return (sLocale != null) ? sLocale : Locale.US;
    }

    /**
     * True whenever the stored language is not English, including when no locale is stored at all.
     * Callers therefore still need an isLocale* check to choose a script, as
     * getLocaleString(String, boolean) and localizeMenu do.
     */
    public static boolean isCustomLocale() {
        return !isLocaleEnglish();
    }

    // Custom Locale settings

    public static boolean isLocalePhoneSettings() {
        // Reports whether the app follows the device language instead of a saved choice. It reads
        // the saved language and country, and a missing or empty value in either one counts as
        // following the device. setLocalePhoneSettings writes null to both keys, while
        // setLocaleEnglish and setIndiaLocale write a language and a country.
        String language = JeeOPlusPreferences.getString(JeeOPlusPreferences.APP_LOCALE_LANGUAGE);
        String country = JeeOPlusPreferences.getString(JeeOPlusPreferences.APP_LOCALE_COUNTRY);
        return (language == null || language.isEmpty()) || (country == null || country.isEmpty());
    }

    public static boolean isLocaleEnglish() {
        // Only the language part is compared, ignoring country and case, so en-GB or en-IN count
        // as English as well as en-US. It is false when no locale is stored.
        return (sLocale != null && sLocale.getLanguage().equalsIgnoreCase(Locale.US.getLanguage()));
    }

    public static boolean isLocaleHindi() {
        // This and the isLocale* checks after it are null-safe: a locale must be stored and its
        // language must equal the constant, ignoring case. The country is not consulted, so both
        // hi-IN and a bare hi match. getLocaleString(String, boolean) and localizeMenu test Hindi
        // first.
        return (sLocale != null && LOCALE_HINDI.equalsIgnoreCase(sLocale.getLanguage()));
    }

    public static boolean isLocaleGujarati() {
        // Checked second by getLocaleString(String, boolean); a match styles text with the font
        // from getGujaratiFont.
        return (sLocale != null && LOCALE_GUJARATI.equalsIgnoreCase(sLocale.getLanguage()));
    }

    public static boolean isLocaleTamil() {
        // Checked third; a match styles text through getLocaleTamilString, which uses
        // getDevanagariFont.
        return (sLocale != null && LOCALE_TAMIL.equalsIgnoreCase(sLocale.getLanguage()));
    }

    public static boolean isLocalePunjabi() {
        // Checked fourth; a match styles text with the font from getPunjabiFont.
        return (sLocale != null && LOCALE_PUNJABI.equalsIgnoreCase(sLocale.getLanguage()));
    }

    public static boolean isLocaleMarathi() {
        // Checked fifth; a match styles text with getDevanagariFont, the same getter as Hindi.
        return (sLocale != null && LOCALE_MARATHI.equalsIgnoreCase(sLocale.getLanguage()));
    }

    public static boolean isLocaleMalayalam() {
        // Checked sixth; a match styles text through getLocaleMalayalamString.
        return (sLocale != null && LOCALE_MALAYALAM.equalsIgnoreCase(sLocale.getLanguage()));
    }

    public static boolean isLocaleTelugu() {
        // Checked seventh; a match styles text through getLocaleTeluguString.
        return (sLocale != null && LOCALE_TELUGU.equalsIgnoreCase(sLocale.getLanguage()));
    }

    public static boolean isLocaleBengali() {
        // Checked eighth; a match styles text through getLocaleBengaliString.
        return (sLocale != null && LOCALE_BENGALI.equalsIgnoreCase(sLocale.getLanguage()));
    }

    public static boolean isLocaleKannada() {
        // Checked last by getLocaleString(String, boolean); if it also fails, the text is returned
        // unstyled.
        return (sLocale != null && LOCALE_KANNADA.equalsIgnoreCase(sLocale.getLanguage()));
    }

    // Phone Settings Locale

    public static boolean isLocalePhoneSettingsEnglish() {
        // Reads the device-wide configuration from Resources.getSystem(). That object reflects the
        // phone's language setting, not the override this class writes into the application's
        // resources, so the answer stays tied to the device after an app locale is chosen.
        return isLocalePhoneSettingsEnglish(Resources.getSystem().getConfiguration().locale);
    }

    public static boolean isLocalePhoneSettingsEnglish(Locale locale) {
        // This overload applies the same rule to any locale a caller supplies: the language must
        // equal "en", ignoring case, and null gives false.
        return (locale != null && locale.getLanguage().equalsIgnoreCase(Locale.US.getLanguage()));
    }

    public static boolean isLocalePhoneSettingsHindi() {
        // Each no-argument isLocalePhoneSettings* reads the system configuration again on every
        // call, so a language change made in device settings shows up on the next call.
        return isLocalePhoneSettingsHindi(Resources.getSystem().getConfiguration().locale);
    }

    public static boolean isLocalePhoneSettingsHindi(Locale locale) {
        // Matches on the language only: a device set to Hindi with any region returns true.
        // setLocalePhoneSettings tries this check first.
        return (locale != null && LOCALE_HINDI.equalsIgnoreCase(locale.getLanguage()));
    }

    public static boolean isLocalePhoneSettingsGujarati() {
        return isLocalePhoneSettingsGujarati(Resources.getSystem().getConfiguration().locale);
    }

    public static boolean isLocalePhoneSettingsGujarati(Locale locale) {
        // The second test in setLocalePhoneSettings; a match there yields the locale gu with
        // country "in".
        return (locale != null && LOCALE_GUJARATI.equalsIgnoreCase(locale.getLanguage()));
    }

    public static boolean isLocalePhoneSettingsTamil() {
        return isLocalePhoneSettingsTamil(Resources.getSystem().getConfiguration().locale);
    }

    public static boolean isLocalePhoneSettingsTamil(Locale locale) {
        // The third test in setLocalePhoneSettings, reached only if the Hindi and Gujarati tests
        // fail.
        return (locale != null && LOCALE_TAMIL.equalsIgnoreCase(locale.getLanguage()));
    }

    public static boolean isLocalePhoneSettingsPunjabi() {
        return isLocalePhoneSettingsPunjabi(Resources.getSystem().getConfiguration().locale);
    }

    public static boolean isLocalePhoneSettingsPunjabi(Locale locale) {
        // The fourth test in setLocalePhoneSettings; Punjabi is the only language besides Gujarati
        // whose text later gets a font getter of its own.
        return (locale != null && LOCALE_PUNJABI.equalsIgnoreCase(locale.getLanguage()));
    }

    public static boolean isLocalePhoneSettingsMarathi() {
        return isLocalePhoneSettingsMarathi(Resources.getSystem().getConfiguration().locale);
    }

    public static boolean isLocalePhoneSettingsMarathi(Locale locale) {
        // The fifth test in setLocalePhoneSettings.
        return (locale != null && LOCALE_MARATHI.equalsIgnoreCase(locale.getLanguage()));
    }

    public static boolean isLocalePhoneSettingsMalayalam() {
        return isLocalePhoneSettingsMalayalam(Resources.getSystem().getConfiguration().locale);
    }

    public static boolean isLocalePhoneSettingsMalayalam(Locale locale) {
        // The sixth test in setLocalePhoneSettings.
        return (locale != null && LOCALE_MALAYALAM.equalsIgnoreCase(locale.getLanguage()));
    }

    public static boolean isLocalePhoneSettingsTelugu() {
        return isLocalePhoneSettingsTelugu(Resources.getSystem().getConfiguration().locale);
    }

    public static boolean isLocalePhoneSettingsTelugu(Locale locale) {
        // The seventh test in setLocalePhoneSettings.
        return (locale != null && LOCALE_TELUGU.equalsIgnoreCase(locale.getLanguage()));
    }

    public static boolean isLocalePhoneSettingsBengali() {
        return isLocalePhoneSettingsBengali(Resources.getSystem().getConfiguration().locale);
    }

    public static boolean isLocalePhoneSettingsBengali(Locale locale) {
        // The eighth test in setLocalePhoneSettings.
        return (locale != null && LOCALE_BENGALI.equalsIgnoreCase(locale.getLanguage()));
    }

    public static boolean isLocalePhoneSettingsKannada() {
        return isLocalePhoneSettingsKannada(Resources.getSystem().getConfiguration().locale);
    }

    public static boolean isLocalePhoneSettingsKannada(Locale locale) {
        // The last language test in setLocalePhoneSettings; if it fails, the method falls back to
        // Locale.US.
        return (locale != null && LOCALE_KANNADA.equalsIgnoreCase(locale.getLanguage()));
    }

    // Set Locale

    public static void setLocalePhoneSettings() {
        // Maps the device language to an app locale. The first matching test, in the order hi, gu,
        // ta, pa, mr, ml, te, bn, kn, wins and is paired with country "in"; any other device
        // language, English or not, becomes Locale.US. For example, a device set to Marathi fails
        // the first four tests and yields new Locale("mr", "in"), whose getCountry() is "IN"
        // because Locale upper-cases the country.
        Locale locale;
        if (isLocalePhoneSettingsHindi(Resources.getSystem().getConfiguration().locale))
            locale = new Locale(LOCALE_HINDI, "in");
        else if (isLocalePhoneSettingsGujarati(Resources.getSystem().getConfiguration().locale))
            locale = new Locale(LOCALE_GUJARATI, "in");
        else if (isLocalePhoneSettingsTamil(Resources.getSystem().getConfiguration().locale))
            locale = new Locale(LOCALE_TAMIL, "in");
        else if (isLocalePhoneSettingsPunjabi(Resources.getSystem().getConfiguration().locale))
            locale = new Locale(LOCALE_PUNJABI, "in");
        else if (isLocalePhoneSettingsMarathi(Resources.getSystem().getConfiguration().locale))
            locale = new Locale(LOCALE_MARATHI, "in");
        else if (isLocalePhoneSettingsMalayalam(Resources.getSystem().getConfiguration().locale))
            locale = new Locale(LOCALE_MALAYALAM, "in");
        else if (isLocalePhoneSettingsTelugu(Resources.getSystem().getConfiguration().locale))
            locale = new Locale(LOCALE_TELUGU, "in");
        else if (isLocalePhoneSettingsBengali(Resources.getSystem().getConfiguration().locale))
            locale = new Locale(LOCALE_BENGALI, "in");
        else if (isLocalePhoneSettingsKannada(Resources.getSystem().getConfiguration().locale))
            locale = new Locale(LOCALE_KANNADA, "in");
        else
            locale = Locale.US;
        // The locale must be stored before updateConfig runs, because updateConfig reads the
        // stored value; in the other order it would apply the previous locale.
        JeeOPlusLocaleHelper.setLocale(locale);
        JeeOPlusLocaleHelper.updateConfig(CoreApplication.getInstance(), CoreApplication.getInstance().getBaseContext().getResources().getConfiguration());
        // Both saved values are cleared rather than set, which is what isLocalePhoneSettings
        // treats as following the device. The locale derived above is not saved.
        JeeOPlusPreferences.setString(JeeOPlusPreferences.APP_LOCALE_LANGUAGE, null);
        JeeOPlusPreferences.setString(JeeOPlusPreferences.APP_LOCALE_COUNTRY, null);
    }

    /**
     * Follows the same store, apply, save sequence as setIndiaLocale but with Locale.US. The saved
     * pair is "en" and "US", both taken from Locale.US.
     */
    public static void setLocaleEnglish() {
        JeeOPlusLocaleHelper.setLocale(Locale.US);
        JeeOPlusLocaleHelper.updateConfig(CoreApplication.getInstance(), CoreApplication.getInstance().getBaseContext().getResources().getConfiguration());
        JeeOPlusPreferences.setString(JeeOPlusPreferences.APP_LOCALE_LANGUAGE, Locale.US.getLanguage());
        JeeOPlusPreferences.setString(JeeOPlusPreferences.APP_LOCALE_COUNTRY, Locale.US.getCountry());
    }

    public static void setLocaleHindi() {
        // Every per-language setter from here down delegates to setIndiaLocale with its constant,
        // so each one stores, applies and saves its code together with the country "in".
        setIndiaLocale(LOCALE_HINDI);
    }

    public static void setLocaleGujarati() {
        setIndiaLocale(LOCALE_GUJARATI);
    }

    public static void setLocaleTamil() {
        setIndiaLocale(LOCALE_TAMIL);
    }

    public static void setLocalePunjabi() {
        setIndiaLocale(LOCALE_PUNJABI);
    }

    public static void setLocaleMarathi() {
        setIndiaLocale(LOCALE_MARATHI);
    }

    public static void setLocaleMalayalam() {
        setIndiaLocale(LOCALE_MALAYALAM);
    }

    public static void setLocaleTelugu() {
        setIndiaLocale(LOCALE_TELUGU);
    }

    public static void setLocaleBengali() {
        setIndiaLocale(LOCALE_BENGALI);
    }

    public static void setLocaleKannada() {
        setIndiaLocale(LOCALE_KANNADA);
    }

    /**
     * Accepts any language code, not only the constants, and stores it as given together with the
     * fixed country "in". For setLocaleTamil, this stores new Locale("ta", "in"), updates the
     * application's resources, and saves "ta" and "in". The saved country keeps the lower-case
     * "in" from the local variable, while the stored Locale reports "IN" from getCountry().
     */
    public static void setIndiaLocale(String language) {
        String country = "in";
        // Storing comes first because the updateConfig call on the next line reads the stored
        // locale.
        JeeOPlusLocaleHelper.setLocale(new Locale(language, country));
        JeeOPlusLocaleHelper.updateConfig(CoreApplication.getInstance(), CoreApplication.getInstance().getBaseContext().getResources().getConfiguration());
        JeeOPlusPreferences.setString(JeeOPlusPreferences.APP_LOCALE_LANGUAGE, language);
        JeeOPlusPreferences.setString(JeeOPlusPreferences.APP_LOCALE_COUNTRY, country);
    }

    /**
     * Picks the script span from an explicit language code instead of the stored locale, so text
     * in a language other than the app's current one still gets a matching font. Any code outside
     * the nine cases, including "en", returns the input unstyled. Matching is exact and
     * case-sensitive, unlike the isLocale* checks, so "HI" gets no span. A null code throws
     * NullPointerException, because switching on a null String does.
     */
    public static CharSequence getLocaleString(String locale, String string, boolean regularStyle) {
        // Starts as the plain input, so an unmatched code returns it unchanged as a String.
        CharSequence sequence = string;
        switch (locale) {
            case JeeOPlusLocaleHelper.LOCALE_HINDI:
                sequence = getLocaleHindiString(string, regularStyle);
                break;
            case JeeOPlusLocaleHelper.LOCALE_GUJARATI:
                sequence = getLocaleGujaratiString(string, regularStyle);
                break;
            case JeeOPlusLocaleHelper.LOCALE_TAMIL:
                sequence = getLocaleTamilString(string, regularStyle);
                break;
            case JeeOPlusLocaleHelper.LOCALE_PUNJABI:
                sequence = getLocalePunjabiString(string, regularStyle);
                break;
            case JeeOPlusLocaleHelper.LOCALE_MARATHI:
                sequence = getLocaleMarathiString(string, regularStyle);
                break;
            case JeeOPlusLocaleHelper.LOCALE_MALAYALAM:
                sequence = getLocaleMalayalamString(string, regularStyle);
                break;
            case JeeOPlusLocaleHelper.LOCALE_TELUGU:
                sequence = getLocaleTeluguString(string, regularStyle);
                break;
            case JeeOPlusLocaleHelper.LOCALE_BENGALI:
                sequence = getLocaleBengaliString(string, regularStyle);
                break;
            case JeeOPlusLocaleHelper.LOCALE_KANNADA:
                sequence = getLocaleKannadaString(string, regularStyle);
                break;
        }
        return sequence;
    }

    /**
     * Uses the stored locale instead of a code. English returns the input unchanged. With no
     * stored locale, isCustomLocale is true but every isLocale* check is false, so the input is
     * also returned unchanged. The checks stop at the first match, and since each compares the
     * same language, at most one can match.
     */
    public static CharSequence getLocaleString(String string, boolean regularStyle) {
        CharSequence sequence = string;
        if (isCustomLocale()) {
            if (isLocaleHindi()) {
                sequence = getLocaleHindiString(string, regularStyle);
            } else if (isLocaleGujarati()) {
                sequence = getLocaleGujaratiString(string, regularStyle);
            } else if (isLocaleTamil()) {
                sequence = getLocaleTamilString(string, regularStyle);
            } else if (isLocalePunjabi()) {
                sequence = getLocalePunjabiString(string, regularStyle);
            } else if (isLocaleMarathi()) {
                sequence = getLocaleMarathiString(string, regularStyle);
            } else if (isLocaleMalayalam()) {
                sequence = getLocaleMalayalamString(string, regularStyle);
            } else if (isLocaleTelugu()) {
                sequence = getLocaleTeluguString(string, regularStyle);
            } else if (isLocaleBengali()) {
                sequence = getLocaleBengaliString(string, regularStyle);
            } else if (isLocaleKannada()) {
                sequence = getLocaleKannadaString(string, regularStyle);
            }
        }
        return sequence;
    }

    /**
     * Wraps the whole text in one JeeOPlusTypefaceSpan built from the Devanagari font variant that
     * regularStyle selects. The span runs from 0 to the length, and SPAN_EXCLUSIVE_EXCLUSIVE keeps
     * characters later inserted at either end outside it. A new span and SpannableString are built
     * on every call; nothing is cached.
     */
    public static CharSequence getLocaleHindiString(String string, boolean regularStyle) {
        JeeOPlusTypefaceSpan typefaceSpan = new JeeOPlusTypefaceSpan(CoreApplication.getInstance().getDevanagariFont(regularStyle), regularStyle);
        SpannableString ss = new SpannableString(string);
        ss.setSpan(typefaceSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Same construction as the Hindi variant, but the font comes from getGujaratiFont.
     */
    public static CharSequence getLocaleGujaratiString(String string, boolean regularStyle) {
        JeeOPlusTypefaceSpan typefaceSpan = new JeeOPlusTypefaceSpan(CoreApplication.getInstance().getGujaratiFont(regularStyle), regularStyle);
        SpannableString ss = new SpannableString(string);
        ss.setSpan(typefaceSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Takes its font from getDevanagariFont, the same getter the Hindi variant uses.
     */
    public static CharSequence getLocaleTamilString(String string, boolean regularStyle) {
        JeeOPlusTypefaceSpan typefaceSpan = new JeeOPlusTypefaceSpan(CoreApplication.getInstance().getDevanagariFont(regularStyle), regularStyle);
        SpannableString ss = new SpannableString(string);
        ss.setSpan(typefaceSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Same construction, but the font comes from getPunjabiFont.
     */
    public static CharSequence getLocalePunjabiString(String string, boolean regularStyle) {
        JeeOPlusTypefaceSpan typefaceSpan = new JeeOPlusTypefaceSpan(CoreApplication.getInstance().getPunjabiFont(regularStyle), regularStyle);
        SpannableString ss = new SpannableString(string);
        ss.setSpan(typefaceSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Shares getDevanagariFont with Hindi. Only the Gujarati and Punjabi variants call a font
     * getter of their own.
     */
    public static CharSequence getLocaleMarathiString(String string, boolean regularStyle) {
        JeeOPlusTypefaceSpan typefaceSpan = new JeeOPlusTypefaceSpan(CoreApplication.getInstance().getDevanagariFont(regularStyle), regularStyle);
        SpannableString ss = new SpannableString(string);
        ss.setSpan(typefaceSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Shares getDevanagariFont, like the Hindi and Tamil variants.
     */
    public static CharSequence getLocaleMalayalamString(String string, boolean regularStyle) {
        JeeOPlusTypefaceSpan typefaceSpan = new JeeOPlusTypefaceSpan(CoreApplication.getInstance().getDevanagariFont(regularStyle), regularStyle);
        SpannableString ss = new SpannableString(string);
        ss.setSpan(typefaceSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Shares getDevanagariFont; regularStyle is passed both to the font getter and to the span.
     */
    public static CharSequence getLocaleTeluguString(String string, boolean regularStyle) {
        JeeOPlusTypefaceSpan typefaceSpan = new JeeOPlusTypefaceSpan(CoreApplication.getInstance().getDevanagariFont(regularStyle), regularStyle);
        SpannableString ss = new SpannableString(string);
        ss.setSpan(typefaceSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Shares getDevanagariFont, like the variants above it.
     */
    public static CharSequence getLocaleBengaliString(String string, boolean regularStyle) {
        JeeOPlusTypefaceSpan typefaceSpan = new JeeOPlusTypefaceSpan(CoreApplication.getInstance().getDevanagariFont(regularStyle), regularStyle);
        SpannableString ss = new SpannableString(string);
        ss.setSpan(typefaceSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Shares getDevanagariFont. This is the last variant reached by either getLocaleString
     * overload.
     */
    public static CharSequence getLocaleKannadaString(String string, boolean regularStyle) {
        JeeOPlusTypefaceSpan typefaceSpan = new JeeOPlusTypefaceSpan(CoreApplication.getInstance().getDevanagariFont(regularStyle), regularStyle);
        SpannableString ss = new SpannableString(string);
        ss.setSpan(typefaceSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Restyles the titles of the menu's direct items, and only when the stored language is Hindi.
     * Any other stored language, or no stored locale, leaves the menu untouched. Items inside
     * sub-menus are not visited, because only getItem(0) to getItem(size - 1) is walked.
     */
    public static void localizeMenu(Menu menu) {
        if (isCustomLocale()) {
            if (isLocaleHindi()) {
                for (int i=0; i<menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    // Converting the title to a String drops any spans it already had before the
                    // regular-style Devanagari span is added. Every item needs a title, or the
                    // toString call fails on null.
                    CharSequence s = getLocaleHindiString(item.getTitle().toString(), true);
                    item.setTitle(s);
                }
            }
        }
    }

    /**
     * Picks the label_post resource whose suffix matches the language, with English as the default
     * for any other code. It loads that resource from the application and styles it through
     * getLocaleString with regularStyle true. The resource id already names the language, so the
     * result follows the argument, not the stored locale. For example, "bn" loads label_post_bn
     * and wraps it in the Devanagari-font span, while "fr" loads label_post_en and returns it
     * unstyled.
     */
    public static CharSequence getLocalePostText(String language) {
        int id;
        // A null language throws NullPointerException here, as it does in every lookup below.
        switch (language) {
            case LOCALE_HINDI:
                id = R.string.label_post_hi;
                break;
            case LOCALE_BENGALI:
                id = R.string.label_post_bn;
                break;
            case LOCALE_GUJARATI:
                id = R.string.label_post_gu;
                break;
            case LOCALE_KANNADA:
                id = R.string.label_post_kn;
                break;
            case LOCALE_MALAYALAM:
                id = R.string.label_post_ml;
                break;
            case LOCALE_MARATHI:
                id = R.string.label_post_mr;
                break;
            case LOCALE_PUNJABI:
                id = R.string.label_post_pa;
                break;
            case LOCALE_TAMIL:
                id = R.string.label_post_ta;
                break;
            case LOCALE_TELUGU:
                id = R.string.label_post_te;
                break;
            default:
                id = R.string.label_post_en;
                break;
        }
        // getLocaleString gets the same language, so a code that fell to the default case also
        // gets no span, and English text stays unstyled.
        String post = CoreApplication.getInstance().getResources().getString(id);
        return JeeOPlusLocaleHelper.getLocaleString(language, post, true);
    }

    /**
     * Same lookup shape for the error_failed_to_post strings. Each of the nine codes needs its own
     * suffixed resource. Adding a language means adding a case here, in the other lookups and in
     * getLocaleString; otherwise that language shows English text.
     */
    public static CharSequence getLocalePostError(String language) {
        int id;
        switch (language) {
            case LOCALE_HINDI:
                id = R.string.error_failed_to_post_hi;
                break;
            case LOCALE_BENGALI:
                id = R.string.error_failed_to_post_bn;
                break;
            case LOCALE_GUJARATI:
                id = R.string.error_failed_to_post_gu;
                break;
            case LOCALE_KANNADA:
                id = R.string.error_failed_to_post_kn;
                break;
            case LOCALE_MALAYALAM:
                id = R.string.error_failed_to_post_ml;
                break;
            case LOCALE_MARATHI:
                id = R.string.error_failed_to_post_mr;
                break;
            case LOCALE_PUNJABI:
                id = R.string.error_failed_to_post_pa;
                break;
            case LOCALE_TAMIL:
                id = R.string.error_failed_to_post_ta;
                break;
            case LOCALE_TELUGU:
                id = R.string.error_failed_to_post_te;
                break;
            default:
                id = R.string.error_failed_to_post_en;
                break;
        }
        String post = CoreApplication.getInstance().getResources().getString(id);
        return JeeOPlusLocaleHelper.getLocaleString(language, post, true);
    }

    /**
     * Returns regular-style spanned text for the nine codes and a plain String otherwise. Callers
     * must treat the result as a CharSequence, not cast it to String.
     */
    public static CharSequence getLocaleForbiddenToPost(String language) {
        int id;
        switch (language) {
            case LOCALE_HINDI:
                id = R.string.error_forbidden_to_post_hi;
                break;
            case LOCALE_BENGALI:
                id = R.string.error_forbidden_to_post_bn;
                break;
            case LOCALE_GUJARATI:
                id = R.string.error_forbidden_to_post_gu;
                break;
            case LOCALE_KANNADA:
                id = R.string.error_forbidden_to_post_kn;
                break;
            case LOCALE_MALAYALAM:
                id = R.string.error_forbidden_to_post_ml;
                break;
            case LOCALE_MARATHI:
                id = R.string.error_forbidden_to_post_mr;
                break;
            case LOCALE_PUNJABI:
                id = R.string.error_forbidden_to_post_pa;
                break;
            case LOCALE_TAMIL:
                id = R.string.error_forbidden_to_post_ta;
                break;
            case LOCALE_TELUGU:
                id = R.string.error_forbidden_to_post_te;
                break;
            default:
                id = R.string.error_forbidden_to_post_en;
                break;
        }
        String post = CoreApplication.getInstance().getResources().getString(id);
        return JeeOPlusLocaleHelper.getLocaleString(language, post, true);
    }

    /**
     * Loads story_post_message_* for the language. As in every lookup here, the resource is
     * re-read and a new span is built on each call; nothing is cached between calls.
     */
    public static CharSequence getLocaleHint(String language) {
        int id;
        switch (language) {
            case LOCALE_HINDI:
                id = R.string.story_post_message_hi;
                break;
            case LOCALE_BENGALI:
                id = R.string.story_post_message_bn;
                break;
            case LOCALE_GUJARATI:
                id = R.string.story_post_message_gu;
                break;
            case LOCALE_KANNADA:
                id = R.string.story_post_message_kn;
                break;
            case LOCALE_MALAYALAM:
                id = R.string.story_post_message_ml;
                break;
            case LOCALE_MARATHI:
                id = R.string.story_post_message_mr;
                break;
            case LOCALE_PUNJABI:
                id = R.string.story_post_message_pa;
                break;
            case LOCALE_TAMIL:
                id = R.string.story_post_message_ta;
                break;
            case LOCALE_TELUGU:
                id = R.string.story_post_message_te;
                break;
            default:
                id = R.string.story_post_message_en;
                break;
        }
        String post = CoreApplication.getInstance().getResources().getString(id);
        return JeeOPlusLocaleHelper.getLocaleString(language, post, true);
    }

    /**
     * getString(id) is called without format arguments, so the text is returned exactly as stored
     * in the resource, with nothing substituted into it.
     */
    public static CharSequence getLocaleErrorPostMinTextLength(String language) {
        int id;
        switch (language) {
            case LOCALE_HINDI:
                id = R.string.error_post_min_text_len_hi;
                break;
            case LOCALE_BENGALI:
                id = R.string.error_post_min_text_len_bn;
                break;
            case LOCALE_GUJARATI:
                id = R.string.error_post_min_text_len_gu;
                break;
            case LOCALE_KANNADA:
                id = R.string.error_post_min_text_len_kn;
                break;
            case LOCALE_MALAYALAM:
                id = R.string.error_post_min_text_len_ml;
                break;
            case LOCALE_MARATHI:
                id = R.string.error_post_min_text_len_mr;
                break;
            case LOCALE_PUNJABI:
                id = R.string.error_post_min_text_len_pa;
                break;
            case LOCALE_TAMIL:
                id = R.string.error_post_min_text_len_ta;
                break;
            case LOCALE_TELUGU:
                id = R.string.error_post_min_text_len_te;
                break;
            default:
                id = R.string.error_post_min_text_len_en;
                break;
        }
        String post = CoreApplication.getInstance().getResources().getString(id);
        return JeeOPlusLocaleHelper.getLocaleString(language, post, true);
    }

    /**
     * For "kn", this loads story_post_media_camera_kn and wraps it with the font from
     * getDevanagariFont(true).
     */
    public static CharSequence getLocaleCamera(String language) {
        int id;
        switch (language) {
            case LOCALE_HINDI:
                id = R.string.story_post_media_camera_hi;
                break;
            case LOCALE_BENGALI:
                id = R.string.story_post_media_camera_bn;
                break;
            case LOCALE_GUJARATI:
                id = R.string.story_post_media_camera_gu;
                break;
            case LOCALE_KANNADA:
                id = R.string.story_post_media_camera_kn;
                break;
            case LOCALE_MALAYALAM:
                id = R.string.story_post_media_camera_ml;
                break;
            case LOCALE_MARATHI:
                id = R.string.story_post_media_camera_mr;
                break;
            case LOCALE_PUNJABI:
                id = R.string.story_post_media_camera_pa;
                break;
            case LOCALE_TAMIL:
                id = R.string.story_post_media_camera_ta;
                break;
            case LOCALE_TELUGU:
                id = R.string.story_post_media_camera_te;
                break;
            default:
                id = R.string.story_post_media_camera_en;
                break;
        }
        String post = CoreApplication.getInstance().getResources().getString(id);
        return JeeOPlusLocaleHelper.getLocaleString(language, post, true);
    }

    /**
     * For "gu", this loads story_post_media_gallery_image_gu and wraps it with the font from
     * getGujaratiFont(true), the only case here that reaches that getter.
     */
    public static CharSequence getLocalePhotoGallery(String language) {
        int id;
        switch (language) {
            case LOCALE_HINDI:
                id = R.string.story_post_media_gallery_image_hi;
                break;
            case LOCALE_BENGALI:
                id = R.string.story_post_media_gallery_image_bn;
                break;
            case LOCALE_GUJARATI:
                id = R.string.story_post_media_gallery_image_gu;
                break;
            case LOCALE_KANNADA:
                id = R.string.story_post_media_gallery_image_kn;
                break;
            case LOCALE_MALAYALAM:
                id = R.string.story_post_media_gallery_image_ml;
                break;
            case LOCALE_MARATHI:
                id = R.string.story_post_media_gallery_image_mr;
                break;
            case LOCALE_PUNJABI:
                id = R.string.story_post_media_gallery_image_pa;
                break;
            case LOCALE_TAMIL:
                id = R.string.story_post_media_gallery_image_ta;
                break;
            case LOCALE_TELUGU:
                id = R.string.story_post_media_gallery_image_te;
                break;
            default:
                id = R.string.story_post_media_gallery_image_en;
                break;
        }
        String post = CoreApplication.getInstance().getResources().getString(id);
        return JeeOPlusLocaleHelper.getLocaleString(language, post, true);
    }

    /**
     * For "pa", this loads story_post_media_video_pa and wraps it with the font from
     * getPunjabiFont(true).
     */
    public static CharSequence getLocaleVideo(String language) {
        int id;
        switch (language) {
            case LOCALE_HINDI:
                id = R.string.story_post_media_video_hi;
                break;
            case LOCALE_BENGALI:
                id = R.string.story_post_media_video_bn;
                break;
            case LOCALE_GUJARATI:
                id = R.string.story_post_media_video_gu;
                break;
            case LOCALE_KANNADA:
                id = R.string.story_post_media_video_kn;
                break;
            case LOCALE_MALAYALAM:
                id = R.string.story_post_media_video_ml;
                break;
            case LOCALE_MARATHI:
                id = R.string.story_post_media_video_mr;
                break;
            case LOCALE_PUNJABI:
                id = R.string.story_post_media_video_pa;
                break;
            case LOCALE_TAMIL:
                id = R.string.story_post_media_video_ta;
                break;
            case LOCALE_TELUGU:
                id = R.string.story_post_media_video_te;
                break;
            default:
                id = R.string.story_post_media_video_en;
                break;
        }
        String post = CoreApplication.getInstance().getResources().getString(id);
        return JeeOPlusLocaleHelper.getLocaleString(language, post, true);
    }

    /**
     * Matching is case-sensitive: "TE" falls to the default, so this returns
     * story_post_media_gallery_video_en unstyled.
     */
    public static CharSequence getLocaleVideoGallery(String language) {
        int id;
        switch (language) {
            case LOCALE_HINDI:
                id = R.string.story_post_media_gallery_video_hi;
                break;
            case LOCALE_BENGALI:
                id = R.string.story_post_media_gallery_video_bn;
                break;
            case LOCALE_GUJARATI:
                id = R.string.story_post_media_gallery_video_gu;
                break;
            case LOCALE_KANNADA:
                id = R.string.story_post_media_gallery_video_kn;
                break;
            case LOCALE_MALAYALAM:
                id = R.string.story_post_media_gallery_video_ml;
                break;
            case LOCALE_MARATHI:
                id = R.string.story_post_media_gallery_video_mr;
                break;
            case LOCALE_PUNJABI:
                id = R.string.story_post_media_gallery_video_pa;
                break;
            case LOCALE_TAMIL:
                id = R.string.story_post_media_gallery_video_ta;
                break;
            case LOCALE_TELUGU:
                id = R.string.story_post_media_gallery_video_te;
                break;
            default:
                id = R.string.story_post_media_gallery_video_en;
                break;
        }
        String post = CoreApplication.getInstance().getResources().getString(id);
        return JeeOPlusLocaleHelper.getLocaleString(language, post, true);
    }

    /**
     * Loads error_story_guidelines_* for the language. An empty language string matches no case
     * and gives the English text, unstyled.
     */
    public static CharSequence getLocalePostGuidelinesError(String language) {
        int id;
        switch (language) {
            case LOCALE_HINDI:
                id = R.string.error_story_guidelines_hi;
                break;
            case LOCALE_BENGALI:
                id = R.string.error_story_guidelines_bn;
                break;
            case LOCALE_GUJARATI:
                id = R.string.error_story_guidelines_gu;
                break;
            case LOCALE_KANNADA:
                id = R.string.error_story_guidelines_kn;
                break;
            case LOCALE_MALAYALAM:
                id = R.string.error_story_guidelines_ml;
                break;
            case LOCALE_MARATHI:
                id = R.string.error_story_guidelines_mr;
                break;
            case LOCALE_PUNJABI:
                id = R.string.error_story_guidelines_pa;
                break;
            case LOCALE_TAMIL:
                id = R.string.error_story_guidelines_ta;
                break;
            case LOCALE_TELUGU:
                id = R.string.error_story_guidelines_te;
                break;
            default:
                id = R.string.error_story_guidelines_en;
                break;
        }
        String post = CoreApplication.getInstance().getResources().getString(id);
        return JeeOPlusLocaleHelper.getLocaleString(language, post, true);
    }

    /**
     * Loads accept_* for the language, with accept_en as the fallback, and styles it in the
     * regular weight for the nine codes.
     */
    public static CharSequence getLocaleAcceptText(String language) {
        int id;
        switch (language) {
            case LOCALE_HINDI:
                id = R.string.accept_hi;
                break;
            case LOCALE_BENGALI:
                id = R.string.accept_bn;
                break;
            case LOCALE_GUJARATI:
                id = R.string.accept_gu;
                break;
            case LOCALE_KANNADA:
                id = R.string.accept_kn;
                break;
            case LOCALE_MALAYALAM:
                id = R.string.accept_ml;
                break;
            case LOCALE_MARATHI:
                id = R.string.accept_mr;
                break;
            case LOCALE_PUNJABI:
                id = R.string.accept_pa;
                break;
            case LOCALE_TAMIL:
                id = R.string.accept_ta;
                break;
            case LOCALE_TELUGU:
                id = R.string.accept_te;
                break;
            default:
                id = R.string.accept_en;
                break;
        }
        String post = CoreApplication.getInstance().getResources().getString(id);
        return JeeOPlusLocaleHelper.getLocaleString(language, post, true);
    }

    /**
     * Loads post_policy_* for the language. The text follows the argument even when the stored app
     * locale differs.
     */
    public static CharSequence getLocalePostPolicyText(String language) {
        int id;
        switch (language) {
            case LOCALE_HINDI:
                id = R.string.post_policy_hi;
                break;
            case LOCALE_BENGALI:
                id = R.string.post_policy_bn;
                break;
            case LOCALE_GUJARATI:
                id = R.string.post_policy_gu;
                break;
            case LOCALE_KANNADA:
                id = R.string.post_policy_kn;
                break;
            case LOCALE_MALAYALAM:
                id = R.string.post_policy_ml;
                break;
            case LOCALE_MARATHI:
                id = R.string.post_policy_mr;
                break;
            case LOCALE_PUNJABI:
                id = R.string.post_policy_pa;
                break;
            case LOCALE_TAMIL:
                id = R.string.post_policy_ta;
                break;
            case LOCALE_TELUGU:
                id = R.string.post_policy_te;
                break;
            default:
                id = R.string.post_policy_en;
                break;
        }
        String post = CoreApplication.getInstance().getResources().getString(id);
        return JeeOPlusLocaleHelper.getLocaleString(language, post, true);
    }

    /**
     * Loads cancel_* for the language, with cancel_en for any code outside the nine cases.
     */
    public static CharSequence getLocaleCancelText(String language) {
        int id;
        switch (language) {
            case LOCALE_HINDI:
                id = R.string.cancel_hi;
                break;
            case LOCALE_BENGALI:
                id = R.string.cancel_bn;
                break;
            case LOCALE_GUJARATI:
                id = R.string.cancel_gu;
                break;
            case LOCALE_KANNADA:
                id = R.string.cancel_kn;
                break;
            case LOCALE_MALAYALAM:
                id = R.string.cancel_ml;
                break;
            case LOCALE_MARATHI:
                id = R.string.cancel_mr;
                break;
            case LOCALE_PUNJABI:
                id = R.string.cancel_pa;
                break;
            case LOCALE_TAMIL:
                id = R.string.cancel_ta;
                break;
            case LOCALE_TELUGU:
                id = R.string.cancel_te;
                break;
            default:
                id = R.string.cancel_en;
                break;
        }
        String post = CoreApplication.getInstance().getResources().getString(id);
        return JeeOPlusLocaleHelper.getLocaleString(language, post, true);
    }

    /**
     * Loads status_please_wait_* for the language. "mr" and "hi" pick different resources but get
     * the same Devanagari font span.
     */
    public static CharSequence getLocaleWaitLabelString(String language) {
        int id;
        switch (language) {
            case LOCALE_HINDI:
                id = R.string.status_please_wait_hi;
                break;
            case LOCALE_BENGALI:
                id = R.string.status_please_wait_bn;
                break;
            case LOCALE_GUJARATI:
                id = R.string.status_please_wait_gu;
                break;
            case LOCALE_KANNADA:
                id = R.string.status_please_wait_kn;
                break;
            case LOCALE_MALAYALAM:
                id = R.string.status_please_wait_ml;
                break;
            case LOCALE_MARATHI:
                id = R.string.status_please_wait_mr;
                break;
            case LOCALE_PUNJABI:
                id = R.string.status_please_wait_pa;
                break;
            case LOCALE_TAMIL:
                id = R.string.status_please_wait_ta;
                break;
            case LOCALE_TELUGU:
                id = R.string.status_please_wait_te;
                break;
            default:
                id = R.string.status_please_wait_en;
                break;
        }
        String post = CoreApplication.getInstance().getResources().getString(id);
        return JeeOPlusLocaleHelper.getLocaleString(language, post, true);
    }

    /**
     * Loads error_no_network_connection_* for the language. The code must match a constant
     * exactly, such as "ta", for the localized resource to be chosen.
     */
    public static CharSequence getLocaleNoNetworkString(String language) {
        int id;
        switch (language) {
            case LOCALE_HINDI:
                id = R.string.error_no_network_connection_hi;
                break;
            case LOCALE_BENGALI:
                id = R.string.error_no_network_connection_bn;
                break;
            case LOCALE_GUJARATI:
                id = R.string.error_no_network_connection_gu;
                break;
            case LOCALE_KANNADA:
                id = R.string.error_no_network_connection_kn;
                break;
            case LOCALE_MALAYALAM:
                id = R.string.error_no_network_connection_ml;
                break;
            case LOCALE_MARATHI:
                id = R.string.error_no_network_connection_mr;
                break;
            case LOCALE_PUNJABI:
                id = R.string.error_no_network_connection_pa;
                break;
            case LOCALE_TAMIL:
                id = R.string.error_no_network_connection_ta;
                break;
            case LOCALE_TELUGU:
                id = R.string.error_no_network_connection_te;
                break;
            default:
                id = R.string.error_no_network_connection_en;
                break;
        }
        String post = CoreApplication.getInstance().getResources().getString(id);
        return JeeOPlusLocaleHelper.getLocaleString(language, post, true);
    }

    /**
     * Loads error_content_not_found_* for the language, with the English resource as the default.
     */
    public static CharSequence getLocaleContentNotFoundString(String language) {
        int id;
        switch (language) {
            case LOCALE_HINDI:
                id = R.string.error_content_not_found_hi;
                break;
            case LOCALE_BENGALI:
                id = R.string.error_content_not_found_bn;
                break;
            case LOCALE_GUJARATI:
                id = R.string.error_content_not_found_gu;
                break;
            case LOCALE_KANNADA:
                id = R.string.error_content_not_found_kn;
                break;
            case LOCALE_MALAYALAM:
                id = R.string.error_content_not_found_ml;
                break;
            case LOCALE_MARATHI:
                id = R.string.error_content_not_found_mr;
                break;
            case LOCALE_PUNJABI:
                id = R.string.error_content_not_found_pa;
                break;
            case LOCALE_TAMIL:
                id = R.string.error_content_not_found_ta;
                break;
            case LOCALE_TELUGU:
                id = R.string.error_content_not_found_te;
                break;
            default:
                id = R.string.error_content_not_found_en;
                break;
        }
        String post = CoreApplication.getInstance().getResources().getString(id);
        return JeeOPlusLocaleHelper.getLocaleString(language, post, true);
    }

    /**
     * Loads label_tap_for_details_* for the language. Like the other lookups, it needs
     * CoreApplication.getInstance() to return the running application, since it reads resources
     * and, for the nine codes, fonts from it.
     */
    public static CharSequence getLocaleTapForDetailsString(String language) {
        int id;
        switch (language) {
            case LOCALE_HINDI:
                id = R.string.label_tap_for_details_hi;
                break;
            case LOCALE_BENGALI:
                id = R.string.label_tap_for_details_bn;
                break;
            case LOCALE_GUJARATI:
                id = R.string.label_tap_for_details_gu;
                break;
            case LOCALE_KANNADA:
                id = R.string.label_tap_for_details_kn;
                break;
            case LOCALE_MALAYALAM:
                id = R.string.label_tap_for_details_ml;
                break;
            case LOCALE_MARATHI:
                id = R.string.label_tap_for_details_mr;
                break;
            case LOCALE_PUNJABI:
                id = R.string.label_tap_for_details_pa;
                break;
            case LOCALE_TAMIL:
                id = R.string.label_tap_for_details_ta;
                break;
            case LOCALE_TELUGU:
                id = R.string.label_tap_for_details_te;
                break;
            default:
                id = R.string.label_tap_for_details_en;
                break;
        }
        String post = CoreApplication.getInstance().getResources().getString(id);
        return JeeOPlusLocaleHelper.getLocaleString(language, post, true);
    }
}
