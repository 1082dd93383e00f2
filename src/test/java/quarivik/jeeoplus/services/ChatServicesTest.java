/*
 * Tests the services a user opens from a chat's tools panel, with a registered peer as the chat
 * partner. The peer's connection also reads and writes the pubsub nodes. start fixes the phone's
 * place and then calls startAsha. startAsha registers the peer, logs the user in for the first
 * time, and waits until the peer is in her roster. The fields are set only by that call. Sharing
 * is observed from the peer's side: messages whose id starts with # are decrypted into service and
 * status codes, and the session's state is read from a pubsub node named after both users.
 */
package quarivik.jeeoplus.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.protobuf.ByteString;

import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.pubsub.AccessModel;
import org.jivesoftware.smackx.pubsub.ConfigureForm;
import org.jivesoftware.smackx.pubsub.FormType;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.PublishModel;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.core.utils.JeeOPlusCrypto;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.services.restaurant.JeeOPlusServiceRestaurant;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Lists;
import quarivik.jeeoplus.testsupport.Location;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.walkthrough.WalkThroughHelper;

/**
 * Services inside a chat (the chat tools' services): restaurants and shopping searched in the
 * chat, the sharing status messages, and a co-browse session with the chat partner over pubsub.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Location.Geocoder.class)
public class ChatServicesTest {

    /**
     * Both fields stay null until start or startAsha has run.
     */
    private Peer ravi;
    private TestAccount asha;

    private MainScreenActivity start() {
        // These are the place and coordinates the Geocoder shadow will return; the restaurant
        // selector is expected to show the subzone and city from them.
        Location.at(17.4156, 78.4347, "Hyderabad", "Banjara Hills", "Road No. 1");
        return startAsha();
    }

    private MainScreenActivity startAsha() {
        ravi = Peer.register("Ravi");
        asha = TestAccount.create("Asha");
        MainScreenActivity main = App.startFirstLogin(asha);
        Ui.skipWalkThrough();
        // The peer adds the user to his phone book, and the wait below holds until the user's
        // roster has him, before any chat is opened.
        ravi.addToPhoneBook(asha);
        Wait.until("Ravi among Asha's contacts", () -> JeeOPlusHelper.getRosterInfo(ravi.account.jid()) != null);
        return main;
    }

    private static ChatActivity openChat(MainScreenActivity main, String rowText) {
        Ui.tap(main, rowText);
        JeeOPlusApplication.getInstance().resetWalkThroughRequired(WalkThroughHelper.WALKTHROUGH_FOR_CHAT_ACTIVITY);
        ChatActivity chat = Wait.follow(main, ChatActivity.class);
        Ui.settle();
        return chat;
    }

    /** The chat tools opened on a services tab (0 files, 1 shopping, 2 restaurants): its page. */
    private static View toolsTab(ChatActivity chat, int tab) {
        // Opens the tools panel, picks a tab in the selector list, then returns the page the
        // ViewPager shows.
        chat.findViewById(R.id.chat_tools_id).performClick();
        Ui.settle();
        RecyclerView tabs = chat.findViewById(R.id.chat_tools_service_scroll_id);
        Lists.row(tabs, tab).findViewById(R.id.chat_tools_selector_item_id).performClick();
        Ui.settle();
        ViewPager pager = chat.findViewById(R.id.chat_tools_viewpager_id);
        // The current page's fragment is obtained through the adapter, since ViewPager offers no
        // direct getter for it.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private static View servicePanel(ChatActivity chat) {
        // This is the panel a chosen service fills; later lookups go through it rather than the
        // tools page.
        return chat.findViewById(R.id.chat_service_framelayout_id);
    }

    /** The next sharing status the peer receives ("0,service,status"), decrypted. */
    private String nextSharingStatus() throws Exception {
        // Only messages whose packet id starts with # are taken, so ordinary chat texts are passed
        // over.
        Message m = ravi.next("a sharing status", x -> x.getPacketID() != null && x.getPacketID().startsWith("#"));
        // The decrypted body reads, for example, "0,1,0": service 1, status 0.
        return JeeOPlusCrypto.getInstance().decrypt(m.getBody());
    }

    private PubSubManager pubsub() {
        // A new manager is made for each call, on the peer's connection and pubsub service.
        return new PubSubManager(ravi.connection(), "pubsub.chat.example");
    }

    @Test
    public void restaurantsSearchedInAChatAndSharedWithThePartner() throws Exception {
        MainScreenActivity main = start();
        ravi.sendText(asha, "Dinner tonight?");
        ChatActivity chat = openChat(main, "Dinner tonight?");
        // Tab 2 is restaurants.
        View selector = toolsTab(chat, 2);
        // The selector shows the subzone and city that start set.
        Wait.until("the phone's place", () -> Screen.texts(selector).contains("Banjara Hills, Hyderabad"));

        // sharing starts: Ravi is told, and the session's node holds what Asha sees
        selector.findViewById(R.id.service_share_id).performClick();
        // Status 0 for service 1 tells the peer that restaurant sharing started.
        assertEquals("0,1,0", nextSharingStatus());
        selector.findViewById(R.id.service_restaurant_search_id).performClick();
        // the city's 11 restaurants, best rated first: a page of 10, the 11th paged in when scrolled to
        Wait.until("the restaurants in the chat", () -> restaurantCount(chat) == 11);
        assertEquals(Arrays.asList("Falaknuma Dine", "Deccan Brew Co.", "Paradise Biryani House", "Spice Route Biryani", "Kebab Courtyard",
                "Dosa Corner", "Irani Chai Point", "Dragon Wok", "Gachibowli Tiffins", "Hitech City Grill"), restaurants(chat, 10));
        // Row index 10 is the 11th restaurant, the one paged in.
        Wait.until("the next page", () -> Screen.texts(Lists.row(restaurantList(chat), 10)).contains("Lakeside Chaat"));
        // The node name is restaurant_, then the sharer's user name, a colon, and the partner's
        // user name.
        String nodeName = "restaurant_" + asha.userName + ":" + ravi.account.userName;
        LeafNode node = (LeafNode) pubsub().getNode(nodeName);
        JeeOPlusServiceRestaurant.StateData state = null;
        for (Item item : node.getItems()) {
            // Only the currentstate item is parsed; any others in the node are skipped.
            if (item.getId().equals("currentstate")) {
                String xml = ((SimplePayload) ((PayloadItem<?>) item).getPayload()).toXML();
                // The payload wraps the encrypted text in one element, so the text lies between
                // the first '>' and the last '<'.
                String text = xml.substring(xml.indexOf('>') + 1, xml.lastIndexOf('<'));
                // Decrypted to bytes, the text parses as the protobuf StateData.
                state = JeeOPlusServiceRestaurant.StateData.parseFrom(JeeOPlusCrypto.getInstance().decryptAsBytes(text));
            }
        }
        assertEquals("Banjara Hills, Hyderabad", state.getLocation().getTitle().toStringUtf8());
        assertEquals(1008, state.getPageData(0).getSelectedId());

        // and stops: Ravi is told, the node goes
        servicePanel(chat).findViewById(R.id.service_share_id).performClick();
        // Status 1 tells the peer that sharing stopped.
        assertEquals("0,1,1", nextSharingStatus());
        // getNode throws once the node is gone, so an exception ends the wait, while a node that
        // is still found keeps it going.
        Wait.until("the session's node removed", () -> {
            try {
                pubsub().getNode(nodeName);
                return false;
            } catch (Exception e) {
                return true;
            }
        });
    }

    @Test
    public void partnersRestaurantSessionJoinedFromTheChat() throws Exception {
        MainScreenActivity main = start();
        // Ravi, at Indiranagar in Bengaluru, shares his restaurant search with Asha
        ConfigureForm form = new ConfigureForm(FormType.submit);
        form.setAccessModel(AccessModel.open);
        form.setPersistentItems(true);
        form.setMaxItems(2);
        form.setPublishModel(PublishModel.publishers);
        // The peer's user name comes first here, since he is the one sharing.
        LeafNode his = (LeafNode) pubsub().createNode("restaurant_" + ravi.account.userName + ":" + asha.userName, form);
        JeeOPlusServiceRestaurant.StateData state = JeeOPlusServiceRestaurant.StateData.newBuilder().setRegion(1)
                .setLocation(JeeOPlusServiceRestaurant.StateData.ZomatoLocation.newBuilder().setId(201).setEntityType("subzone")
                        .setTitle(ByteString.copyFromUtf8("Indiranagar, Bengaluru")).setLatitude(12.9719).setLongitude(77.6412)
                        .setCityId(4).setCityName(ByteString.copyFromUtf8("Bengaluru")).setCountryId(1).setCountryName(ByteString.copyFromUtf8("India")))
                .setGoingForId(0).setIsGoingForOnlineOrder(false).setSortOrder(1).setCurrentPageId(0)
                .addPageData(JeeOPlusServiceRestaurant.StateData.PageData.newBuilder().setPageId(0).setCount(0).setStartId(0).setEndId(-1).setSelectedId(2003))
                .setFilterData(JeeOPlusServiceRestaurant.StateData.FilterData.newBuilder().setEntityId(0)).build();
        JeeOPlusServiceRestaurant.UIStateData ui = JeeOPlusServiceRestaurant.UIStateData.newBuilder().setRegion(1).setPageId(0)
                .setCount(0).setStartId(0).setEndId(-1).setSelectedId(2003).build();
        // Both items go through publish, which encrypts and wraps them in the shape the previous
        // test parses back.
        publish(his, "currentstate", state.toByteArray());
        publish(his, "actionstate", ui.toByteArray());
        ravi.sendText(asha, "Look at these");
        // Sent to the user's default resource, the # packet id marks this as a sharing status. Its
        // encrypted "0,1,0" announces that the peer started sharing restaurants.
        Message start = new Message(asha.jid() + "/default", Message.Type.chat);
        start.setPacketID("#" + System.currentTimeMillis());
        start.setBody(Peer.encrypt("0,1,0"));
        ravi.sendPacket(start);

        // Asha taps his "started sharing" message: she follows his search
        ChatActivity chat = openChat(main, "Ravi");
        RecyclerView messages = chat.findViewById(R.id.chat_recyclerview_id);
        // Two items: the peer's text and the sharing message.
        Wait.until("the sharing message", () -> messages.getAdapter().getItemCount() == 2);
        View row = Lists.row(messages, 1);
        // The expected text is helper_sharing_publish_start with its # replaced by the restaurant
        // service's name.
        String started = chat.getString(R.string.helper_sharing_publish_start).replace("#", chat.getString(R.string.helper_sharing_service_restaurant));
        assertEquals(Arrays.asList(started), Screen.texts(row));
        Ui.tap(row, started);
        // Status 2 tells the peer that the user joined his session.
        assertEquals("0,1,2", nextSharingStatus());
        // These five restaurants come from the peer's Bengaluru place, not from the phone's
        // Hyderabad place set in start.
        Wait.until("Ravi's restaurants in the chat", () -> restaurantCount(chat) == 5);
        assertEquals(Arrays.asList("Masala Dosa Mane", "Copper Kettle Brewhouse", "Pizza Bella", "Sunrise Bakery", "Skyline Terrace"), restaurants(chat, 5));
    }

    private static RecyclerView restaurantList(ChatActivity chat) {
        return servicePanel(chat).findViewById(R.id.service_restaurant_recyclerview_id);
    }

    private static int restaurantCount(ChatActivity chat) {
        RecyclerView list = restaurantList(chat);
        // Returns 0 while the list is missing, hidden or without an adapter, so waits on a count
        // keep polling instead of throwing.
        return list == null || list.getVisibility() != View.VISIBLE || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The names of the first restaurants the chat's service panel lists. */
    private static List<String> restaurants(ChatActivity chat, int count) {
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each row's first text is taken as the restaurant's name.
            names.add(Screen.texts(Lists.row(restaurantList(chat), i)).get(0));
        }
        return names;
    }

    private static void publish(LeafNode node, String name, byte[] proto) throws Exception {
        String text = JeeOPlusCrypto.getInstance().encryptAsBytes(proto);
        // Each item is wrapped in an element named after it, in the
        // quarivik:jeeoplus:pubsub:<name> namespace, the same shape the first restaurant test
        // reads.
        node.send(new PayloadItem<>(name, new SimplePayload("entry", "quarivik:jeeoplus:pubsub:" + name, "<" + name + ">" + text + "</" + name + ">")));
    }

    @Test
    public void shoppingOptionsInAChatAndNoRestaurantsWithoutAPlace() throws Exception {
        // Location is turned off before login, so the restaurant search at the end has no place to
        // use.
        Location.off();
        MainScreenActivity main = startAsha();
        ravi.sendText(asha, "Gift ideas?");
        ChatActivity chat = openChat(main, "Gift ideas?");
        toolsTab(chat, 1);
        // the label below the image within its square cell
        View deals = Wait.forValue("the shopping options", () -> Ui.find(chat.getWindow().getDecorView(), "Deals"));
        // The label's bottom must lie within its parent cell's height, so it is not cut off below
        // the square.
        assertTrue(deals.getBottom() + " px", deals.getBottom() <= ((View) deals.getParent()).getHeight());
        Ui.tap(chat, "Deals");
        Wait.until("the deals in the chat", () -> Screen.texts(servicePanel(chat)).contains("Tempo Buds wireless earbuds"));
        servicePanel(chat).findViewById(R.id.service_share_id).performClick();
        // Sharing the shopping results uses service code 3.
        assertEquals("0,3,0", nextSharingStatus());

        // The tools panel is reopened on the shopping tab for a second search.
        toolsTab(chat, 1);
        Ui.tap(chat, "Brand");
        Wait.until("the brands", () -> Screen.texts(servicePanel(chat)).contains("Orbit"));
        // Tapping within the service panel means only the entry in the brand list is matched.
        Ui.tap(servicePanel(chat), "Nova");
        Wait.until("Nova's products", () -> Screen.texts(servicePanel(chat)).contains("Nova X1 (6 GB, 128 GB)"));
        assertTrue(Screen.texts(servicePanel(chat)).contains("Nova X1 Pro (8 GB, 256 GB)"));

        // with location off and no place chosen, a restaurant search asks for a place
        View selector = toolsTab(chat, 2);
        // With no place, the search must report the missing place instead of listing restaurants.
        selector.findViewById(R.id.service_restaurant_search_id).performClick();
        Wait.until("the missing place told", () -> Screen.shows(chat, chat.getString(R.string.error_service_missing_place)));
    }
}
