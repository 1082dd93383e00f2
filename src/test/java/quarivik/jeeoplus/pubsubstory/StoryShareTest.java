/*
 * Two tests of story feeds that involve more than one party. The first takes an item of the
 * "story_in_news" feed, which is pulled after login without any subscription, forwards it to a
 * registered peer, and shares it with another app. The peer decodes the message it receives and
 * checks its fields. The second test fires the scheduled alarm's PendingIntent directly instead of
 * letting time pass. It checks that the alarm pulls a new post, schedules itself again, and leads
 * to a story notification once the notification service runs.
 */
package quarivik.jeeoplus.pubsubstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.MessageForwardActivity;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.notifications.NotificationService;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.Services;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;

/** A story item forwarded into a chat and shared out; the hourly refresh of the feeds that ask for it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class StoryShareTest {

    @Test
    public void itemForwardedIntoAChatAndSharedOut() throws Exception {
        Feeds.allowStorage();
        // Ravi has to be registered before Asha logs in so he can add her to his phone book.
        Peer ravi = Peer.register("Ravi");
        TestAccount asha = TestAccount.create("Asha");
        MainScreenActivity main = App.startFirstLogin(asha);
        ravi.addToPhoneBook(asha);
        // This feed is filled after login with no subscribe step and holds two items.
        Wait.until("Top stories pulled", () -> Feeds.stored("story_in_news").size() == 2);

        // the feed opened from the chat list
        RecyclerView chats = main.findViewById(R.id.listview_id);
        Wait.until("Top stories in the chat list", () -> Screen.texts(chats).contains("Top stories"));
        // Here the feed is opened from its chat-list entry rather than from the feed list.
        Screen.click(chats, "Top stories");
        PubSubStoryActivity story = Wait.follow(main, PubSubStoryActivity.class);
        Wait.until("the items", () -> Screen.texts(story).contains("Monsoon arrives early"));

        Feeds.row(story, "Monsoon arrives early").findViewById(R.id.forward_image_id).performClick();
        MessageForwardActivity forward = Wait.follow(story, MessageForwardActivity.class);
        Screen.click(forward, "Ravi");
        forward.findViewById(R.id.send_id).performClick();
        // The forwarded item arrives as a chat message whose packet id starts with the story
        // prefix, the node name and a colon.
        Message received = ravi.next("the forwarded story", m -> m.getPacketID().startsWith("JeeOPlusStoryMessagestory_in_news:"));
        // The body decrypts to a Base64 string, which decodes to the bytes of a HeadlineData
        // protobuf.
        byte[] data = CoreHelper.fromBase64String(quarivik.jeeoplus.core.utils.JeeOPlusCrypto.getInstance().decrypt(received.getBody()), false);
        JeeOPlusStory.HeadlineData item = JeeOPlusStory.HeadlineData.parseFrom(data);
        assertEquals("Monsoon arrives early", item.getTitle());
        // The forwarded item's url field holds the story's body text.
        assertTrue(item.getUrl().startsWith("The monsoon reached the coast on Tuesday"));
        assertEquals("https://cdn.example/files/stories/monsoon.jpg", item.getImageUrl());

        // shared to another app: its text and the app's download link
        Feeds.row(story, "Monsoon arrives early").findViewById(R.id.share_image_id).performClick();
        // The chooser wraps the real send intent as EXTRA_INTENT.
        Intent send = shadowOf(story).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("The monsoon reached the coast on Tuesday"));
        // Besides the story text, the shared text carries the app's download link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Download link:"));
    }

    @Test
    public void hourlyRefreshPullsNewPostsOfTheFeedsThatAskForIt() throws Exception {
        Feeds.allowStorage();
        Peer ravi = Peer.register("Ravi");
        MainScreenActivity main = App.startFirstLogin(TestAccount.create("Asha"));
        // The last argument is passed as 1 here, while the item count below is read from the
        // server instead of being fixed.
        Feeds.subscribe(Feeds.openList(main), "Community", "story_in_community", 1);
        // The baseline is read from the server as Ravi sees it, so the test does not depend on how
        // many items the feed already holds.
        int before = StoryPostTest.onServer(ravi, "story_in_community").size();
        Wait.until("all its items pulled", () -> Feeds.stored("story_in_community").size() == before);
        // The post has to be accepted with status 200 before the refresh can find it.
        assertEquals(200, Feeds.postAs(ravi.account, "story_in_community", "Lost: a blue umbrella near the station, call me if found"));

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The next scheduled alarm must target the high-priority story receiver.
        assertEquals(PubSubStoryHighPriorityReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        long firstAt = alarm.triggerAtTime;
        // Sending the PendingIntent runs the refresh at once, without advancing the clock.
        alarm.operation.send();
        // Exactly one new item is expected, so an item pulled twice would fail this check.
        Wait.until("the new post pulled", () -> Feeds.stored("story_in_community").size() == before + 1);
        // Index 0 holds the newest item.
        assertEquals("Lost: a blue umbrella near the station, call me if found", Feeds.stored("story_in_community").get(0).mMessageText);
        // The refresh has scheduled the alarm again, no earlier than the one just fired.
        assertTrue(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime >= firstAt);
        // the feed's notification: its name and the post
        Intent note = Wait.forValue("the story notification", () -> {
            // Scans every intent started for NotificationService and keeps the one with the app
            // action whose message starts with the post text.
            for (Intent i : Services.started(NotificationService.class)) {
                if ("quarivik.jeeoplus.action".equals(i.getAction()) && i.getStringExtra("message").startsWith("Lost:")) {
                    return i;
                }
            }
            // Returning null makes Wait.forValue keep polling.
            return null;
        });
        assertEquals("Community", note.getStringExtra("displayname"));
        // The intent only queues the work; running the service is what posts the notification.
        Services.run(NotificationService.class);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the story tag and the fixed notification id.
        Wait.until("the notification shown", () -> shadowOf(notifications).getNotification(NotificationService.STORY_USER_NAME, NotificationService.NOTIFICATION_ID) != null);
    }
}
