/*
 * Checks the story feed list on a first login. The feed for the phone's language is subscribed
 * without any action from the user, with its items stored and shown in the chat list. Another feed
 * is subscribed from its button, the language entries switch which feeds are listed, and leaving a
 * feed needs a confirmation that can be cancelled. Subscription state is read from preferences and
 * the feed database through Feeds, not from the screen alone. The tall screen qualifier lets more
 * rows be laid out, which matters because Feeds.row searches only the list's current child views.
 */
package quarivik.jeeoplus.pubsubstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;

/** The story feeds, listed by language from the feed catalogue, subscribed to and left. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class StoryFeedsTest {

    @Test
    public void feedsSubscribedAtFirstLoginFromTheListAndLeft() {
        Feeds.allowStorage();
        MainScreenActivity main = App.startFirstLogin(TestAccount.create("Asha"));

        // the catalogue's auto-subscribed feed for the phone's language, its items pulled, in the chat list
        Wait.until("Top stories subscribed with its items", () -> Feeds.subscribed("story_in_news") && Feeds.stored("story_in_news").size() == 2);
        Wait.until("Top stories in the chat list", () -> Screen.texts(main).containsAll(Arrays.asList("Top stories", "Monsoon arrives early")));
        assertFalse(Feeds.subscribed("story_cricket"));

        PubSubStoryListActivity list = Feeds.openList(main);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        assertTrue(Screen.texts(list).containsAll(Arrays.asList("English", "हिन्दी", "Top stories", "Community", "Cricket")));
        assertTrue(Screen.texts(Feeds.row(rows, "Top stories")).contains("Unsubscribe"));
        assertTrue(Screen.texts(Feeds.row(rows, "Cricket")).contains("Subscribe"));
        assertTrue(Screen.hasRoom(Feeds.row(rows, "Cricket").findViewById(R.id.displayname_id)));

        // Here the subscription button is tapped, unlike Feeds.subscribe, which taps the feed's
        // name.
        Feeds.row(rows, "Cricket").findViewById(R.id.subscription_id).performClick();
        Wait.until("Cricket subscribed with its items", () -> Feeds.subscribed("story_cricket") && Feeds.stored("story_cricket").size() == 4);
        Wait.until("Cricket shown subscribed", () -> Screen.texts(Feeds.row(rows, "Cricket")).contains("Unsubscribe"));

        // the feeds of the other language
        ((LinearLayout) list.findViewById(R.id.story_language_list_id)).getChildAt(1).performClick();
        Wait.until("the Hindi feeds", () -> Screen.texts(rows).containsAll(Arrays.asList("मुख्य समाचार", "समुदाय")));
        ((LinearLayout) list.findViewById(R.id.story_language_list_id)).getChildAt(0).performClick();
        Wait.until("the English feeds again", () -> Screen.texts(rows).contains("Top stories"));

        // leave Top stories: asked first (a change of mind keeps it), then left
        Feeds.row(rows, "Top stories").findViewById(R.id.subscription_id).performClick();
        assertTrue(Screen.dialogTexts().contains("Stop receiving stories from Top stories?"));
        Screen.clickInDialog(list.getString(R.string.cancel));
        // The short idle gives any change the cancel might start time to land before checking that
        // the feed is still subscribed.
        Wait.idle(300);
        assertTrue(Feeds.subscribed("story_in_news"));
        Feeds.row(rows, "Top stories").findViewById(R.id.subscription_id).performClick();
        // Only after OK is the subscription dropped in storage and the row's button turned back to
        // Subscribe.
        Screen.clickInDialog(list.getString(R.string.ok));
        Wait.until("Top stories left", () -> !Feeds.subscribed("story_in_news"));
        Wait.until("Top stories shown unsubscribed", () -> Screen.texts(Feeds.row(rows, "Top stories")).contains("Subscribe"));
    }
}
