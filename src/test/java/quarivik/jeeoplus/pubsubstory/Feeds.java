package quarivik.jeeoplus.pubsubstory;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;

/** The story screens as the user reaches them, and the stand-in's feeds as other users change them. */
final class Feeds {

    private Feeds() {
    }

    /** The user lets the app store files (the story screens ask before saving pictures). */
    static void allowStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The feed list opened from the Story tile of the services tab (service id 5), its feeds shown. */
    static PubSubStoryListActivity openList(MainScreenActivity main) {
        Intent intent = new Intent(main, PubSubStoryListActivity.class).putExtra("serviceid", (short) 5);
        PubSubStoryListActivity list = Robolectric.buildActivity(PubSubStoryListActivity.class, intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        Wait.until("the feeds listed", () -> rows.getAdapter() != null && rows.getChildCount() == rows.getAdapter().getItemCount()
                && rows.getChildCount() > 0);
        return list;
    }

    /** The shown row of a list that shows the text. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screen.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row \"" + text + "\" in " + Screen.texts(list));
    }

    static View row(android.app.Activity activity, String text) {
        return row((RecyclerView) activity.findViewById(R.id.recyclerView), text);
    }

    /**
     * Subscribes to the feed from the list (a tap on its name); returns once its items are stored
     * (at least that many: feeds open to posts keep what other tests posted).
     */
    static void subscribe(PubSubStoryListActivity list, String name, String node, int items) {
        row(list, name).findViewById(R.id.displayname_id).performClick();
        Wait.until(name + " subscribed with its items", () -> subscribed(node) && stored(node).size() >= items);
        Wait.until(name + " shown subscribed", () -> Screen.texts(row(list, name)).contains("Unsubscribe"));
    }

    /** Opens a subscribed feed from the list (a tap on its name once its subscription has settled). */
    static PubSubStoryActivity open(PubSubStoryListActivity list, String name, String node) {
        Intent open = Wait.forValue(name + " opened", () -> {
            row(list, name).findViewById(R.id.displayname_id).performClick();
            return shadowOf(list).getNextStartedActivity();
        });
        PubSubStoryActivity story = Robolectric.buildActivity(PubSubStoryActivity.class, open).setup().get();
        RecyclerView rows = story.findViewById(R.id.recyclerView);
        Wait.until("the items of " + name, () -> rows.getChildCount() == stored(node).size());
        return story;
    }

    static PubSubStoryActivity subscribeAndOpen(PubSubStoryListActivity list, String name, String node, int items) {
        subscribe(list, name, node, items);
        return open(list, name, node);
    }

    static boolean subscribed(String node) {
        Set<String> nodes = JeeOPlusPreferences.getStringSet("story_nodelist");
        PubSubStoryDB.PubSubStoryMetadata metadata = nodes != null && nodes.contains(node) ? PubSubStoryHelper.getStoryMetadata(node) : null;
        return metadata != null && metadata.mIsSubscribed;
    }

    /** The items of the feed stored on the phone, newest first. */
    static List<PubSubStoryDB.StoryData> stored(String node) {
        ArrayList<PubSubStoryDB.StoryData> items = new ArrayList<>();
        PubSubStory.get(node).getPubSubStoryDB().getData(items, 0, 99);
        return items;
    }

    /** Another user's phone posts a text to a feed open to posts (userfeedpost.php); returns the HTTP status. */
    static int postAs(TestAccount user, String node, String text) throws Exception {
        String form = "postusername=" + URLEncoder.encode(user.jid(), "UTF-8") + "&nodename=" + node + "&messageid="
                + System.currentTimeMillis() + "&isvideo=0&storymessage=" + URLEncoder.encode(text, "UTF-8")
                + "&textbackgroundcolorid=0&textsizeid=0&texttypefaceid=0&imagetype=1&subtype=1";
        HttpURLConnection c = (HttpURLConnection) new URL("http://cdn.example/storage/feeds/in/post/php/userfeedpost.php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode();
    }
}
