/*
 * Posts to the Community feed, which is open to posts, as a first-login user. The result is
 * checked on the phone and on the server's pubsub node, which onServer reads through a second
 * registered user's connection. A short text is refused only after the posting policy is accepted,
 * and the node gains no item. A longer text with a GIF picked from the gallery is uploaded through
 * the file transfer service and published under the poster's jid. A second test checks that the
 * emoticon panel's backspace deletes a selection made from right to left.
 */
package quarivik.jeeoplus.pubsubstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.filetransfer.FileTransferJeeODrive;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.Services;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;

/** A post to a feed open to posts, after its policy is accepted; a post that is too short is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class StoryPostTest {

    /** The feed's items on the stand-in, as another user's phone reads them. */
    static List<JeeOPlusStory.HeadlineData> onServer(Peer reader, String node) throws Exception {
        // Another user's connection reads the node, so the check sees what is published for
        // everyone rather than the poster's local copy.
        LeafNode leaf = (LeafNode) new PubSubManager(reader.connection()).getNode(node);
        List<JeeOPlusStory.HeadlineData> items = new ArrayList<>();
        for (Object item : leaf.getItems()) {
            String xml = ((PayloadItem<?>) item).getPayload().toXML();
            // Each payload carries the headline as base64 between storystate tags; 12 is the
            // length of "<storystate>", so the substring starts right after the opening tag.
            String text = xml.substring(xml.indexOf("<storystate>") + 12, xml.indexOf("</storystate>"));
            items.add(JeeOPlusStory.HeadlineData.parseFrom(CoreHelper.fromBase64String(text, false)));
        }
        return items;
    }

    @Test
    public void textAndGifPostedAfterThePolicyAndTooShortRefused() throws Exception {
        Feeds.allowStorage();
        Peer ravi = Peer.register("Ravi");
        TestAccount asha = TestAccount.create("Asha");
        MainScreenActivity main = App.startFirstLogin(asha);
        Services.bindable(FileTransferJeeODrive.class);
        PubSubStoryActivity story = Feeds.subscribeAndOpen(Feeds.openList(main), "Community", "story_in_community", 1);
        // Counted before posting so that the refused post can be shown to have published nothing.
        int before = onServer(ravi, "story_in_community").size();

        View fab = story.findViewById(R.id.floating_button_id);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        PubSubStoryPostActivity post = Wait.follow(story, PubSubStoryPostActivity.class);
        EditText text = post.findViewById(R.id.chat_edit_text);

        // too short: the policy first, then the refusal
        text.setText("New footbridge opens Saturday");
        post.findViewById(R.id.post_id).performClick();
        Wait.until("the policy text", () -> Screen.dialogTexts().toString().contains("Post only what you have the right to share."));
        assertTrue(Screen.hasRoom(Screen.find(Screen.latestDialog().getWindow().getDecorView(), "Accept")));
        Screen.clickInDialog("Accept");
        Wait.until("the refusal", () -> Screen.shows(post, post.getString(R.string.error_post_min_text_len_en)));
        // A refused post keeps the screen open for editing.
        assertFalse(post.isFinishing());
        assertEquals(before, onServer(ravi, "story_in_community").size());

        // a GIF from the gallery and a longer text
        post.findViewById(R.id.chat_gallery_image_id).performClick();
        post.findViewById(R.id.media_action_text_id).performClick();
        // The gallery and media action taps must start a pick intent, which is answered below with
        // a file Uri.
        Intent pick = Wait.nextStarted(post);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A GIF is copied into the app's external cache so that the returned Uri points at a real
        // file the post screen can read.
        File gif = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "bridge.gif");
        Files.copy(new File("stubs/server/data/www/cdn.example/files/stories/ball.gif").toPath(), gif.toPath());
        shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gif)));
        String message = "The new footbridge over the canal opens on Saturday morning; cyclists please walk across.";
        text.setText(message);
        post.findViewById(R.id.post_id).performClick();
        // The upload service runs on each attempt because the post screen finishes only once the
        // file transfer has gone through.
        Wait.until("the post sent", () -> {
            Services.run(FileTransferJeeODrive.class);
            return post.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());

        // in the feed on the phone (sent), and on the stand-in's node for everyone
        shadowOf(story).receiveResult(post.getIntent(), Activity.RESULT_OK, null);
        Wait.until("the post in the feed", () -> Screen.texts(story).contains(message));
        assertEquals(View.VISIBLE, Feeds.row(story, message).findViewById(R.id.post_status_image_id).getVisibility());
        List<JeeOPlusStory.HeadlineData> items = onServer(ravi, "story_in_community");
        // The last item the node returns is taken as the one just published.
        JeeOPlusStory.HeadlineData posted = items.get(items.size() - 1);
        assertEquals(message, posted.getMessageText());
        assertEquals(asha.jid(), posted.getUserName());
        assertTrue(posted.getImageUrl(), posted.getImageUrl().startsWith("https://cdn.example/files/") && posted.getImageUrl().endsWith(".gif"));
    }

    @Test
    public void emoticonBackspaceDeletesABackwardSelection() {
        Feeds.allowStorage();
        MainScreenActivity main = App.startFirstLogin(TestAccount.create("Asha"));
        PubSubStoryActivity story = Feeds.subscribeAndOpen(Feeds.openList(main), "Community", "story_in_community", 1);
        story.findViewById(R.id.floating_button_id).performClick();
        PubSubStoryPostActivity post = Wait.follow(story, PubSubStoryPostActivity.class);
        EditText text = post.findViewById(R.id.chat_edit_text);
        text.setText("New footbridge opens Saturday");
        // "footbridge " selected by dragging from its end back to its start
        Selection.setSelection(text.getText(), 15, 4);
        post.findViewById(R.id.chat_emotion_id).performClick();
        Wait.until("the emoticons", () -> post.findViewById(R.id.chat_tools_backspace_id) != null);
        View backspace = post.findViewById(R.id.chat_tools_backspace_id);
        // A down at time 0 and an up at 10 ms on the same point inside the view make a short
        // press, delivered as raw touch events rather than as a click.
        backspace.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        backspace.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("New opens Saturday", text.getText().toString());
    }
}
