package quarivik.jeeoplus.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/** Settings (main screen menu, then Settings) and its screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void everyRowOpensItsScreen() {
        MainScreenActivity main = App.startLoggedIn(TestAccount.create("Meera"));
        Ui.skipWalkThrough();
        SettingsActivity settings = Ui.openFromMenu(main, main.getString(R.string.action_settings), SettingsActivity.class);

        Object[][] rows = {
                {R.string.chat_settings, SettingsChatSettingActivity.class},
                {R.string.settings_theme, SettingsThemeActivity.class},
                {R.string.settings_notifications, SettingsNotificationActivity.class},
                {R.string.settings_language, SettingsLanguageActivity.class},
                {R.string.account, SettingsAccountActivity.class},
                {R.string.privacy, SettingsPrivacyActivity.class},
                {R.string.settings_service, SettingsServiceActivity.class},
                {R.string.about, SettingsAboutActivity.class}};
        for (Object[] row : rows) {
            Ui.tap(settings, settings.getString((Integer) row[0]));
            Activity screen = Wait.follow(settings, (Class<? extends Activity>) row[1]);
            if (screen instanceof SettingsAccountActivity) {
                // log out and delete are the account screen's menu
                screen.findViewById(R.id.menu_options_id).performClick();
                List<String> menu = Screen.texts(Ui.dialog().getWindow().getDecorView());
                assertTrue(menu.toString(), menu.containsAll(Arrays.asList(screen.getString(R.string.logout), screen.getString(R.string.deleteaccount))));
            }
        }

        Ui.tap(settings, settings.getString(R.string.rate_jeeoplus));
        assertEquals("market://details?id=quarivik.jeeoplus", Wait.nextStarted(settings).getDataString());
        Ui.tap(settings, settings.getString(R.string.feedback));
        Intent mail = Wait.nextStarted(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@company.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void chosenThemeRecoloursTheOpenScreens() {
        MainScreenActivity main = App.startLoggedIn(TestAccount.create("Meera"));
        Ui.skipWalkThrough();
        SettingsActivity settings = Ui.openFromMenu(main, main.getString(R.string.action_settings), SettingsActivity.class);
        Ui.tap(settings, settings.getString(R.string.settings_theme));
        SettingsThemeActivity themes = Wait.follow(settings, SettingsThemeActivity.class);

        Ui.tap(themes, themes.getString(R.string.theme_name_red));
        themes.findViewById(R.id.ok_button_id).performClick();
        Ui.settle();

        assertTrue(themes.isFinishing());
        assertTrue("settings recreated", settings.isDestroyed());
        MainScreenActivity recreated = MainScreenActivity.getInstance();
        assertTrue("main screen recreated", recreated != main);
        assertEquals(statusBarColour(recreated, R.style.JeeOPlusMainScreenActionBarThemeRed), recreated.getWindow().getStatusBarColor());

        // the next screen opened shows the choice
        SettingsActivity again = Ui.openFromMenu(recreated, main.getString(R.string.action_settings), SettingsActivity.class);
        assertEquals(statusBarColour(again, R.style.JeeOPlusActionBarThemeRed), again.getWindow().getStatusBarColor());
    }

    private static int statusBarColour(Activity activity, int theme) {
        return activity.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(activity, theme, R.attr.colorStatusBar));
    }

    @Test
    public void chosenLanguageRecreatesTheAppInIt() {
        MainScreenActivity main = App.startLoggedIn(TestAccount.create("Meera"));
        Ui.skipWalkThrough();
        SettingsActivity settings = Ui.openFromMenu(main, main.getString(R.string.action_settings), SettingsActivity.class);
        Ui.tap(settings, settings.getString(R.string.settings_language));
        SettingsLanguageActivity languages = Wait.follow(settings, SettingsLanguageActivity.class);

        Ui.tap(languages, languages.getString(R.string.language_locale_hindi));

        assertTrue("settings recreated", settings.isDestroyed());
        MainScreenActivity recreated = MainScreenActivity.getInstance();
        assertTrue("main screen recreated", recreated != main);
        assertEquals("hi", recreated.getResources().getConfiguration().locale.getLanguage());
        assertEquals(languages.getString(R.string.language_locale_hindi), checkedLanguage(languages));

        // back to the phone's language (English here), named in the language now shown
        Ui.tap(languages, phoneLanguage(languages));
        assertEquals("en", MainScreenActivity.getInstance().getResources().getConfiguration().locale.getLanguage());
        assertEquals(phoneLanguage(languages), checkedLanguage(languages));
    }

    /** The first cell: the phone's language, named in the language the app shows. */
    private static String phoneLanguage(SettingsLanguageActivity languages) {
        return languages.getString(R.string.language_phone_language) + " ("
                + Resources.getSystem().getConfiguration().locale.getDisplayLanguage() + ")";
    }

    /** The language the grid shows checked. */
    private static String checkedLanguage(SettingsLanguageActivity languages) {
        RecyclerView grid = languages.findViewById(R.id.recyclerView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (cell.findViewById(R.id.item_selected_id).getVisibility() == View.VISIBLE) {
                return ((TextView) cell.findViewById(R.id.text_id)).getText().toString();
            }
        }
        return null;
    }
}
