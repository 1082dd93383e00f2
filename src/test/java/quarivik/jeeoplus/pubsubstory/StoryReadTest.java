/*
 * Robolectric tests that drive a subscribed story feed through the real activities, from a fresh
 * first login with storage allowed. Rows are found by their visible text, and each action is
 * checked in three places: the screen, the intents the activity started, and the local store read
 * through Feeds.stored. Server-side counts are read with serverCount. Requests reach the server
 * only when Services.run executes JeeOPlusHttpRequestService, so each server check runs that first
 * and then polls with Wait.until.
 */
package quarivik.jeeoplus.pubsubstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import quarivik.jeeoplus.LocationShowActivity;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.GifImageShowActivity;
import quarivik.jeeoplus.chat.ImageShowActivity;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.Services;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/** Reading a feed: its items, counts, detail and media; mute, delete, refresh and clear all. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class StoryReadTest {

    /**
     * Fetches the server's count record for one item, keyed by node name and item time, and
     * returns one named field as a string.
     */
    private static String serverCount(String node, long time, String key) throws Exception {
        String body = PubSubStoryHelper.getServerCountResponse(node, time);
        // A null body gives null rather than a parse error, so the Wait.until lambdas, which
        // compare with "1".equals(...), keep polling instead of failing.
        return body == null ? null : new JSONObject(body).getString(key);
    }

    @Test
    public void feedItemsCountsDetailAndMediaOpened() throws Exception {
        Feeds.allowStorage();
        MainScreenActivity main = App.startFirstLogin(TestAccount.create("Asha"));
        PubSubStoryListActivity list = Feeds.openList(main);
        // The rest of the test expects four items: after one deletion the store must hold 3.
        Feeds.subscribe(list, "Cricket", "story_cricket", 4);
        // someone liked the series report meanwhile
        long series = Feeds.stored("story_cricket").get(0).mTime;
        // The first stored item is the series report, and its time identifies it on the server.
        // This adds a like from someone else.
        PubSubStoryHelper.updateServerCount("story_cricket", series, "likecount");
        Services.run(JeeOPlusHttpRequestService.class);
        // Waiting here makes the row show 1 when it opens, so the click below must lead to 2, not
        // 1.
        Wait.until("the other like on the server", () -> "1".equals(serverCount("story_cricket", series, "likecount")));

        PubSubStoryActivity story = Feeds.open(list, "Cricket", "story_cricket");
        assertTrue(Screen.texts(story).containsAll(Arrays.asList("Home side wins the series", "Sports desk", "Yorker of the match",
                "The last over", "Gates open at nine", story.getString(R.string.label_tap_for_details_en))));

        // like: the count from the server, then one more
        View seriesRow = Feeds.row(story, "Home side wins the series");
        // The count shown comes from the server, so it may arrive after the row is drawn.
        Wait.until("the like count", () -> Screen.texts(seriesRow).contains("1"));
        seriesRow.findViewById(R.id.like_image_id).performClick();
        // The row rises to 2 at once, before any request is sent; only the service run below
        // carries the like to the server.
        assertTrue(Screen.texts(seriesRow).contains("2"));
        Services.run(JeeOPlusHttpRequestService.class);
        Wait.until("the like on the server", () -> "2".equals(serverCount("story_cricket", series, "likecount")));

        // share to another app: the detail text, counted once shared
        seriesRow.findViewById(R.id.share_image_id).performClick();
        // The share button starts a chooser, and the real ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(story).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("The home side chased 241"));
        // Only a RESULT_OK from the chooser counts the share; without it the server's sharecount
        // stays unchanged and the wait below times out.
        shadowOf(story).receiveResult(chooser, Activity.RESULT_OK, null);
        Services.run(JeeOPlusHttpRequestService.class);
        Wait.until("the share on the server", () -> "1".equals(serverCount("story_cricket", series, "sharecount")));
        // The row now shows both counts: 2 likes and 1 share.
        assertTrue(Screen.texts(seriesRow).containsAll(Arrays.asList("2", "1")));

        // the detail
        seriesRow.findViewById(R.id.details_text_id).performClick();
        PubSubStoryDetailActivity detail = Wait.follow(story, PubSubStoryDetailActivity.class);
        assertTrue(Screen.texts(detail).toString().contains("The opening pair put on 110"));

        // the picture, the GIF, the video link and the place
        seriesRow.findViewById(R.id.image_id).performClick();
        Intent image = shadowOf(story).getNextStartedActivity();
        assertEquals(ImageShowActivity.class.getName(), image.getComponent().getClassName());
        // The viewer is given a local file path, and that file must already exist on the device.
        assertTrue(new File(image.getStringExtra("file")).exists());
        Feeds.row(story, "Yorker of the match").findViewById(R.id.gif_id).performClick();
        Intent gif = shadowOf(story).getNextStartedActivity();
        assertEquals(GifImageShowActivity.class.getName(), gif.getComponent().getClassName());
        assertTrue(JeeOPlusHelper.isGifImage(gif.getStringExtra("file")));
        // On this row the image opens a web link with ACTION_VIEW instead of the image viewer.
        Feeds.row(story, "The last over").findViewById(R.id.image_id).performClick();
        Intent video = shadowOf(story).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://video.example/watch/final-last-over", video.getDataString());
        Feeds.row(story, "Gates open at nine").findViewById(R.id.location_icon_id).performClick();
        Intent place = shadowOf(story).getNextStartedActivity();
        assertEquals(LocationShowActivity.class.getName(), place.getComponent().getClassName());
    }

    @Test
    public void feedMutedRefreshedCleanedAndMissingPictureNoticed() throws Exception {
        Feeds.allowStorage();
        MainScreenActivity main = App.startFirstLogin(TestAccount.create("Asha"));
        PubSubStoryListActivity list = Feeds.openList(main);
        // Same start as the first test, with the feed's screen opened directly.
        PubSubStoryActivity story = Feeds.subscribeAndOpen(list, "Cricket", "story_cricket", 4);

        story.findViewById(R.id.chat_mute_action_id).performClick();
        // The mute list is keyed by the node name.
        assertTrue(JeeOPlusHelper.isInMuteUserList("story_cricket"));

        // the picture was removed from the phone: its tap says so
        new File(Feeds.stored("story_cricket").get(0).mImageLocalPath).delete();
        Feeds.row(story, "Home side wins the series").findViewById(R.id.image_id).performClick();
        // With its file gone, the tap starts nothing and shows the notice instead.
        assertEquals(null, shadowOf(story).getNextStartedActivity());
        Wait.until("the notice", () -> Screen.shows(story, story.getString(R.string.error_content_not_found_en)));

        // delete one item: gone, and not pulled again on refresh
        Feeds.row(story, "Yorker of the match").findViewById(R.id.cardview_story_id).performLongClick();
        Screen.clickInDialog(story.getString(R.string.delete));
        Wait.until("the item deleted", () -> !Screen.texts(story).contains("Yorker of the match"));
        ((android.support.v4.widget.SwipeRefreshLayout) story.findViewById(R.id.swiperefresh_id)).setRefreshing(true);
        // The test drives the refresh itself. It turns the spinner on first, then calls the
        // permission callback, because the wait below ends when the spinner stops.
        story.onPermissionStorageState((byte) 11);
        Wait.until("the refresh done", () -> !((android.support.v4.widget.SwipeRefreshLayout) story.findViewById(R.id.swiperefresh_id)).isRefreshing());
        // Three of the four items remain, so the refresh did not pull the deleted item again.
        assertEquals(3, Feeds.stored("story_cricket").size());
        assertFalse(Screen.texts(story).contains("Yorker of the match"));

        // clear all
        story.findViewById(R.id.common_toolbar_option_menu_id).performClick();
        Screen.clickInDialog(story.getString(R.string.action_clearall));
        // Clear all asks for confirmation, and only OK empties the feed.
        Screen.clickInDialog(story.getString(R.string.ok));
        Wait.until("the feed cleared", () -> Screen.texts(story).contains(story.getString(R.string.stories_not_found)));
        // The local store is emptied as well as the screen.
        assertEquals(0, Feeds.stored("story_cricket").size());
    }
}

