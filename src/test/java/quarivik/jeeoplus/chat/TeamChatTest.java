/*
 * Two separate paths to the team's chat. The first finishes sign-up through the language screen,
 * started with extras that mark the user as logged in. It then checks the team row, the single
 * welcome message, the reduced options menu, and clearing, which takes two confirmations. The
 * second reaches the same chat from the more tab and checks its recipient, its header, and that a
 * sent text lands in the first row.
 */
package quarivik.jeeoplus.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.registration.RegistrationAppLanguageActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;

/** The team's chats: the bot's welcome after sign-up, the team chat of the services. */
@RunWith(RobolectricTestRunner.class)
public class TeamChatTest {

    @Test
    public void botWelcomesTheNewUser() {
        TestAccount asha = TestAccount.create("Asha");
        // This first main screen only serves as the context for the intent below. The checks use
        // the main screen that the language screen opens.
        MainScreenActivity first = App.startLoggedIn(asha);

        // the last step of signing up: the app's language, then the main screen with the bot's welcome
        Intent intent = new Intent(first, RegistrationAppLanguageActivity.class)
                .putExtra("registrationloggedin", true).putExtra("registrationusername", asha.userName);
        RegistrationAppLanguageActivity language = Robolectric.buildActivity(RegistrationAppLanguageActivity.class, intent).setup().get();
        Screen.click(language, language.getString(R.string.language_locale_english));
        language.findViewById(R.id.ok_button_id).performClick();
        // Confirming the language leads on to a new main screen, followed from the language
        // activity.
        MainScreenActivity main = Wait.follow(language, MainScreenActivity.class);
        String team = main.getString(R.string.jeeoplus_team_displayname);
        ChatActivity bot = ChatScreen.openFromChatList(main, team);
        // the Team row previews the welcome text
        assertTrue(Screen.texts(main).toString(), Screen.shows(main, main.getString(R.string.chat_welcome_message)));
        assertEquals(team, ((TextView) bot.findViewById(R.id.chat_toolbar_displayname_id)).getText().toString());
        // The team chat hides the status line.
        assertEquals(View.GONE, bot.findViewById(R.id.chat_toolbar_status_id).getVisibility());
        assertEquals(1, ChatScreen.count(bot));
        assertEquals(main.getString(R.string.chat_welcome_message), ChatScreen.rows(bot).get(0));

        // no profile, call, mute or block for the team
        bot.findViewById(R.id.chat_toolbar_option_menu_id).performClick();
        List<String> menu = Screen.dialogTexts();
        assertTrue(menu.toString(), menu.contains(main.getString(R.string.chat_background)) && menu.contains(main.getString(R.string.chat_clear)));
        // Neither the profile entry nor the block entry may appear.
        assertFalse(menu.toString(), menu.contains(main.getString(R.string.viewcontactprofile)) || menu.contains(main.getString(R.string.block)));

        // cleared, after the question
        Screen.clickInDialog(main.getString(R.string.chat_clear));
        ChatScreen.settle();
        Screen.clickInDialog(main.getString(R.string.chat_clear));
        ChatScreen.settle();
        assertEquals(0, ChatScreen.count(bot));
    }

    @Test
    public void servicesOpenTheTeamChat() {
        MainScreenActivity main = App.startLoggedIn(TestAccount.create("Asha"));
        main.findViewById(R.id.more_layout_id).performClick();
        String team = main.getString(R.string.jeeoplus_team_displayname);
        Ui.tap(main, team);
        ChatActivity chat = ChatScreen.open(main);
        // The recipient is checked by the prefix of its user name only.
        assertTrue(chat.getToUserName().startsWith("team.account@"));
        assertEquals(team, ((TextView) chat.findViewById(R.id.chat_toolbar_displayname_id)).getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.chat_toolbar_status_id).getVisibility());
        ChatScreen.send(chat, "I have a question");
        assertTrue(ChatScreen.rows(chat).get(0).startsWith("I have a question"));
    }
}
