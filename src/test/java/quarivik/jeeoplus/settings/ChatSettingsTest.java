/*
 * Changes chat settings through the settings screens and checks the effect in a real chat. The
 * first test checks three things: Enter sends at first run, choosing size row 3 draws messages at
 * 18 sp, and once the Enter key row is tapped Enter no longer sends. The second checks that a size
 * choice is stored even when the screen is recreated right after it.
 */
package quarivik.jeeoplus.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;

/** Chat settings: the text size and the Enter key, as the chats then show and send. */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {

    @Test
    public void textSizeAndEnterKeyApplyInTheChats() {
        TestAccount meera = TestAccount.create("Meera");
        Peer ravi = Peer.register("Ravi");
        MainScreenActivity main = App.startLoggedIn(meera);
        Ui.skipWalkThrough();
        ravi.sendText(meera, "Hi");

        // Enter sends (the first-run choice)
        ChatActivity chat = openChat(main, "Hi");
        typeAndPressEnter(chat, "Hello");
        // The peer receives exactly the text sent with the editor action.
        assertEquals("Hello", ravi.nextText(meera));
        chat.finish();

        SettingsActivity settings = Ui.openFromMenu(main, main.getString(R.string.action_settings), SettingsActivity.class);
        Ui.tap(settings, settings.getString(R.string.chat_settings));
        SettingsChatSettingActivity chatSettings = Wait.follow(settings, SettingsChatSettingActivity.class);
        // large text; the size already chosen again changes nothing and closes too
        Ui.tap(chatSettings, chatSettings.getString(R.string.settings_textsize));
        // Row 3 of the size list is the size the chat then draws at 18 sp.
        chooseRow(Ui.dialog(), 3);
        assertTrue(Screen.shows(chatSettings, chatSettings.getString(R.string.text_size_saved)));
        Ui.tap(chatSettings, chatSettings.getString(R.string.settings_textsize));
        Dialog sizes = Ui.dialog();
        // On reopening, row 3 shows checked; choosing it again still closes the dialog.
        assertTrue(((CheckedTextView) rowOf(sizes, 3)).isChecked());
        chooseRow(sizes, 3);
        assertTrue(!sizes.isShowing());
        // After this tap, Enter in a chat no longer sends, as checked below.
        Ui.tap(chatSettings, chatSettings.getString(R.string.settings_chat_enterkey));

        chat = openChat(main, "Hello");
        TextView hello = Ui.find(chat.getWindow().getDecorView(), "Hello");
        // 18 sp is converted with the chat's display metrics and compared within 0.01 px.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, chat.getResources().getDisplayMetrics()),
                hello.getTextSize(), 0.01);
        typeAndPressEnter(chat, "Bye");
        // A short idle lets any send reach the peer before checking that no received message has a
        // body; the text stays in the field.
        Wait.idle(300);
        assertTrue(ravi.received().stream().noneMatch(m -> m.getBody() != null));
        assertEquals("Bye", ((EditText) chat.findViewById(R.id.chat_edit_text)).getText().toString());
    }

    @Test
    public void turningThePhoneRightAfterChoosingASizeKeepsTheChoice() {
        MainScreenActivity main = App.startLoggedIn(TestAccount.create("Meera"));
        Ui.skipWalkThrough();
        SettingsActivity settings = Ui.openFromMenu(main, main.getString(R.string.action_settings), SettingsActivity.class);
        Ui.tap(settings, settings.getString(R.string.chat_settings));
        SettingsChatSettingActivity chatSettings = Wait.follow(settings, SettingsChatSettingActivity.class);
        Ui.tap(chatSettings, chatSettings.getString(R.string.settings_textsize));
        ListView list = Ui.dialog().findViewById(R.id.listview_id);
        // The row is clicked directly rather than through chooseRow, so recreation follows the
        // choice at once.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        // the screen is made anew before the dialog closes, 200 ms after the choice
        chatSettings.recreate();
        Ui.settle();
        // The choice is stored as index 3 under chat_textstyle.
        assertEquals(3, JeeOPlusPreferences.getInt("chat_textstyle"));
    }

    private static ChatActivity openChat(MainScreenActivity main, String lastText) {
        Ui.tap(main, lastText);
        return Wait.follow(main, ChatActivity.class);
    }

    /** Types the text and presses the keyboard's Enter key (its action button). */
    private static void typeAndPressEnter(ChatActivity chat, String text) {
        EditText field = chat.findViewById(R.id.chat_edit_text);
        field.setText(text);
        // IME_ACTION_SEND is the action the field reacts to. Whether it sends depends on the Enter
        // key setting.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Ui.settle();
    }

    /**
     * Makes a fresh view for the row and returns its text1 view. The caller casts it to
     * CheckedTextView to read the tick.
     */
    private static TextView rowOf(Dialog dialog, int position) {
        ListView list = dialog.findViewById(R.id.listview_id);
        return list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1);
    }

    private static void chooseRow(Dialog dialog, int position) {
        ListView list = dialog.findViewById(R.id.listview_id);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Ui.settle();
    }
}
