package stubs.server;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;

import quarivik.jeeoplus.pubsubstory.JeeOPlusStory;
import quarivik.jeeoplus.pubsubtrends.JeeOPlusTeam;

/**
 * Stand-in server: the nodes it publishes to itself. The story nodes named by the feed catalogue
 * it serves (data/www/storage.example/files/feeds/&lt;in|us&gt;/), created at first start with the
 * editorial items of data/stories.json, and the posts that come in through userfeedpost.php,
 * published to their node as storystate items; and the trends node pubsub_jeeoplusteam with the
 * welcome and headlinestate items of data/team.json (a service item: its subType and title, a link,
 * and for restaurant items the list and place as serviceData).
 */
final class Feeds {
    static final String TEAM_NODE = "pubsub_jeeoplusteam";

    private final Xmpp x;
    /** node id -> the feed entry that names it */
    private final Map<String, JsonObject> feeds = new TreeMap<>();
    /** node id -> story region: 91 when listed for India only, 1 for elsewhere only, else 0 */
    private final Map<String, Integer> regions = new TreeMap<>();

    Feeds(Xmpp x, Path data) throws IOException {
        this.x = x;
        Path www = data.resolve("www");
        for (String list : new String[] {"in", "us"}) {
            JsonObject feedList = json(www.resolve("storage.example/files/feeds/" + list + "/feedlist.json")).getAsJsonObject();
            for (JsonElement lang : feedList.getAsJsonArray("list")) {
                String url = lang.getAsJsonObject().get("url").getAsString();
                Path page = www.resolve(url.substring(url.indexOf("://") + 3));
                for (JsonElement feed : json(page).getAsJsonObject().getAsJsonArray("feeds")) {
                    String node = feed.getAsJsonObject().get("nodeid").getAsString();
                    feeds.put(node, feed.getAsJsonObject());
                    int region = list.equals("in") ? 91 : 1;
                    regions.merge(node, region, (a, b) -> a.equals(b) ? a : 0);
                }
            }
        }
        JsonObject stories = json(data.resolve("stories.json")).getAsJsonObject();
        long now = System.currentTimeMillis();
        for (String node : feeds.keySet()) {
            if (x.store.nodes.containsKey(node)) {
                continue;
            }
            Map<String, String> config = new TreeMap<>();
            config.put(PubSub.CONFIG + "max_items", "10");
            Store.Node n = x.pubsub.create(node, x.domain, config);
            JsonArray items = stories.has(node) ? stories.getAsJsonArray(node) : new JsonArray();
            for (int i = 0; i < items.size(); i++) {
                JsonObject item = items.get(i).getAsJsonObject();
                JeeOPlusStory.HeadlineData.Builder b = JeeOPlusStory.HeadlineData.newBuilder()
                        .setRegion(regions.get(node)).setTime(now - (items.size() - i) * 60000L)
                        .setType(item.has("type") ? item.get("type").getAsInt() : 2).setSubType(1);
                if (item.has("title")) {
                    b.setTitle(item.get("title").getAsString());
                }
                if (item.has("messageText")) {
                    b.setMessageText(item.get("messageText").getAsString());
                }
                if (item.has("imageUrl")) {
                    b.setImageUrl(item.get("imageUrl").getAsString());
                }
                if (item.has("videoUrl")) {
                    b.setVideoUrl(item.get("videoUrl").getAsString());
                }
                if (item.has("url")) {
                    b.setUrl(item.get("url").getAsString()).setShowInDetail(true);
                }
                if (item.has("latitude")) {
                    b.setLatitude(item.get("latitude").getAsDouble()).setLongitude(item.get("longitude").getAsDouble())
                            .setAddress(ByteString.copyFromUtf8(item.get("address").getAsString()));
                }
                if (item.has("sourceName")) {
                    b.setSourceName(item.get("sourceName").getAsString());
                }
                publish(n, b.build());
            }
        }
        if (!x.store.nodes.containsKey(TEAM_NODE)) {
            Store.Node n = x.pubsub.create(TEAM_NODE, x.domain, new TreeMap<>());
            JsonArray items = json(data.resolve("team.json")).getAsJsonArray();
            for (int i = 0; i < items.size(); i++) {
                JsonObject item = items.get(i).getAsJsonObject();
                String id = item.get("id").getAsString();
                JeeOPlusTeam.HeadlineData.Builder b = JeeOPlusTeam.HeadlineData.newBuilder().setRegion(item.get("region").getAsInt())
                        .setTime(now - (items.size() - i) * 60000L).setMessageText(item.get("messageText").getAsString());
                if (item.has("subType")) {
                    b.setSubType(item.get("subType").getAsInt()).setTitle(item.get("title").getAsString());
                }
                if (item.has("url")) {
                    b.setUrl(item.get("url").getAsString());
                }
                if (item.has("serviceData")) {
                    b.setServiceData(item.get("serviceData").toString());
                }
                JeeOPlusTeam.HeadlineData h = b.build();
                String element = id.startsWith("headlinestate") ? "headlinestate" : id;
                x.pubsub.publish(n, id, "<" + element + ">" + Base64.getEncoder().encodeToString(h.toByteArray()) + "</" + element + ">");
            }
        }
        x.store.save();
    }

    static JsonElement json(Path p) throws IOException {
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    private void publish(Store.Node n, JeeOPlusStory.HeadlineData story) {
        x.pubsub.publish(n, "storystate" + story.getTime(),
                "<storystate>" + Base64.getEncoder().encodeToString(story.toByteArray()) + "</storystate>");
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** userfeedpost.php: a user's post to a feed open to posts, published as a storystate item. */
    Http.Response post(Http.Request r, Http http) throws IOException {
        String node = r.param("nodename");
        String user = r.param("postusername");
        long time;
        try {
            time = Long.parseLong(r.param("messageid"));
        } catch (NumberFormatException e) {
            return Http.Response.text(400, "messageid");
        }
        if (node.isEmpty() || user.isEmpty()) {
            return Http.Response.text(400, "nodename, postusername");
        }
        JsonObject feed = feeds.get(node);
        Store.Node n = x.store.nodes.get(node);
        if (feed == null || n == null || !"1".equals(feed.get("isopentopost").getAsString()) || !x.isUser(user)) {
            return Http.Response.text(403, "not open to posts");
        }
        String message = r.param("storymessage");
        Http.Part upload = r.parts.get("uploaded_file");
        Http.Part blob = r.parts.get("mediablob");
        if (message.isEmpty() && upload == null && blob == null && r.param("imageurl").isEmpty()
                && r.param("videourl").isEmpty()) {
            return Http.Response.text(400, "empty post");
        }
        boolean video = r.param("isvideo").equals("1");
        JeeOPlusStory.HeadlineData.Builder b = JeeOPlusStory.HeadlineData.newBuilder().setRegion(regions.get(node))
                .setTime(time).setType(2).setSubType(number(r.param("subtype"))).setUserName(Xmpp.bare(user))
                .setTextBackgroundColorId(number(r.param("textbackgroundcolorid")))
                .setTextSizeId(number(r.param("textsizeid"))).setTextTypefaceId(number(r.param("texttypefaceid")))
                .setImageType(number(r.param("imagetype")));
        if (!message.isEmpty()) {
            b.setMessageText(message);
        }
        String mediaUrl = null;
        if (upload != null) {
            mediaUrl = http.storeStoryMedia(upload);
        } else if (!r.param("imageurl").isEmpty()) {
            mediaUrl = r.param("imageurl");
        }
        if (mediaUrl != null) {
            if (video) {
                b.setVideoUrl(mediaUrl);
            } else {
                b.setImageUrl(mediaUrl);
            }
        }
        if (!r.param("videourl").isEmpty()) {
            b.setVideoUrl(r.param("videourl"));
        }
        if (!r.param("latitudeid").isEmpty() && !r.param("longitudeid").isEmpty()) {
            b.setLatitude(Double.parseDouble(r.param("latitudeid"))).setLongitude(Double.parseDouble(r.param("longitudeid")));
        }
        if (!r.param("addressid").isEmpty()) {
            b.setAddress(ByteString.copyFromUtf8(r.param("addressid")));
        }
        if (blob != null) {
            b.setMediaBlob(ByteString.copyFrom(blob.data));
        }
        publish(n, b.build());
        x.store.save();
        Http.Response resp = Http.Response.text(200, "OK");
        if (upload != null) {
            resp.reason = mediaUrl;
        }
        return resp;
    }
}
