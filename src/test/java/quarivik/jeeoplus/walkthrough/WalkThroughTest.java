/*
 * Starts a freshly created account on the main screen and steps through the walkthrough dialog,
 * checking at each step the hint text and the tab the screen has switched to, then checks that the
 * same account's second start shows no walkthrough.
 */
package quarivik.jeeoplus.walkthrough;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;

/** The main screen's walkthrough, shown on the first start. */
@RunWith(RobolectricTestRunner.class)
public class WalkThroughTest {

    @Test
    public void firstStartWalksThroughTheTabsOnce() {
        TestAccount meera = TestAccount.create("Meera");
        MainScreenActivity main = App.startLoggedIn(meera);
        // Ui.dialog waits until the latest dialog is showing; on a first start that is the
        // walkthrough.
        Dialog walkThrough = Ui.dialog();

        // step by step: the hint shown and the tab it points at (no phone contacts: no invite hint)
        Object[][] steps = {
                {R.string.walkthrough_mainscreen_storyline, MainScreenActivity.TAB_STORYLINE},
                {R.string.walkthrough_mainscreen_chattab, MainScreenActivity.TAB_CHAT},
                {R.string.walkthrough_mainscreen_contactstab, MainScreenActivity.TAB_CONTACTS},
                {R.string.walkthrough_mainscreen_servicestab, MainScreenActivity.TAB_SERVICES}};
        for (Object[] step : steps) {
            assertTrue(walkThrough.isShowing());
            // The string resource is resolved through the activity, so the shown text is compared,
            // not an id.
            assertEquals(main.getString((Integer) step[0]),
                    ((TextView) walkThrough.findViewById(R.id.walkthrough_description_id)).getText().toString());
            assertEquals(step[1], main.getCurrentTabPosition());
            walkThrough.findViewById(R.id.walkthrough_gotit_id).performClick();
            Ui.settle();
        }
        assertFalse(walkThrough.isShowing());
        // After the fourth step the dialog is closed and the screen is left on the chat tab, not
        // on the services tab of the last hint.
        assertEquals(MainScreenActivity.TAB_CHAT, main.getCurrentTabPosition());

        // the next start shows none
        main.finish();
        App.startLoggedIn(meera);
        Wait.idle(300);
        Dialog last = ShadowDialog.getLatestDialog();
        // With no new dialog, the latest is still the first start's walkthrough, now closed; any
        // newer dialog must not be showing.
        assertTrue(last == walkThrough || !last.isShowing());
    }
}
