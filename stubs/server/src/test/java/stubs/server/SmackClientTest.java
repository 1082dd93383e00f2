package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.pubsub.AccessModel;
import org.jivesoftware.smackx.pubsub.ConfigureForm;
import org.jivesoftware.smackx.pubsub.FormType;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.jivesoftware.smackx.pubsub.Subscription;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

/** Checks the stand-in with a Smack 3.2.1 client, speaking as the app does. */
public class SmackClientTest {
    static final String DOMAIN = "chat.example";
    static Xmpp server;
    static Path state;

    /** Keeps a reply's payload as XML text. */
    static final class RawIQ extends IQ {
        String xml;

        @Override
        public String getChildElementXML() {
            return xml;
        }
    }

    static final class RawProvider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser p) throws Exception {
            StringBuilder sb = new StringBuilder();
            int depth = 0;
            int t = p.getEventType();
            while (true) {
                if (t == XmlPullParser.START_TAG) {
                    sb.append('<').append(p.getName());
                    if (depth == 0) {
                        sb.append(" xmlns=\"").append(p.getNamespace()).append('"');
                    }
                    for (int i = 0; i < p.getAttributeCount(); i++) {
                        sb.append(' ').append(p.getAttributeName(i)).append("=\"").append(p.getAttributeValue(i)).append('"');
                    }
                    sb.append('>');
                    depth++;
                } else if (t == XmlPullParser.TEXT) {
                    sb.append(p.getText());
                } else if (t == XmlPullParser.END_TAG) {
                    sb.append("</").append(p.getName()).append('>');
                    if (--depth == 0) {
                        break;
                    }
                }
                t = p.next();
            }
            RawIQ iq = new RawIQ();
            iq.xml = sb.toString();
            return iq;
        }
    }

    static IQ raw(String xml, IQ.Type type) {
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return xml;
            }
        };
        iq.setType(type);
        return iq;
    }

    @BeforeClass
    public static void start() throws Exception {
        state = Files.createTempDirectory("stand-in");
        server = Main.start(Paths.get("data"), state, InetAddress.getByName("127.0.0.1"), 0, 0, 0);
        for (String ns : new String[] {"jabber:iq:roster:jeeoplus", "quarivik:jeeoplus:iq:userdata",
                "quarivik:jeeoplus:iq:shopping", "quarivik:jeeoplus:iq:hotellist", "quarivik:jeeoplus:iq:hotelroomlist",
                "quarivik:jeeoplus:iq:hotelcitylist", "quarivik:jeeoplus:iq:services:taxi:dotcabs:packageinfo",
                "quarivik:jeeoplus:iq:restaurant:searchlist", "quarivik:jeeoplus:iq:restaurant:locationlist",
                "quarivik:jeeoplus:iq:restaurant:reviewlist", "quarivik:jeeoplus:iq:restaurant:collectionlist",
                "quarivik:jeeoplus:iq:registereduser", "quarivik:jeeoplus:iq:version", "quarivik:jeeoplus:iq:rewards",
                "quarivik:jeeoplus:iq:userdata:registeredphone"}) {
            ProviderManager.getInstance().addIQProvider("query", ns, new RawProvider());
        }
    }

    @AfterClass
    public static void stop() {
        // the server threads are daemons
    }

    static XMPPConnection connect() throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.port, DOMAIN);
        config.setSendPresence(false);
        config.setRosterLoadedAtLogin(false);
        config.setReconnectionAllowed(false);
        XMPPConnection c = new XMPPConnection(config);
        c.connect();
        return c;
    }

    static IQ call(Connection c, IQ iq) {
        PacketCollector col = c.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        c.sendPacket(iq);
        IQ r = (IQ) col.nextResult(5000);
        col.cancel();
        assertNotNull("reply to " + iq.toXML(), r);
        return r;
    }

    static Map<String, String> form(String region, String phone, String user, String email, String imei) {
        Map<String, String> f = new HashMap<>();
        f.put("version", "1");
        f.put("region", region);
        f.put("phoneno", phone);
        f.put("username", user);
        f.put("email", email);
        f.put("password", "cGFzcw%3D%3D%0A");
        f.put("displayname", "Name%20" + user);
        f.put("profileimage", "");
        f.put("profilevideourl", "");
        f.put("statusmessage", "Hi%20there");
        f.put("dateofbirth", "1990/3/5");
        f.put("gender", "M");
        f.put("imei", imei);
        f.put("referredbycode", "");
        return f;
    }

    static IQ register(Connection c, Map<String, String> fields) {
        Registration reg = new Registration();
        reg.setPacketID("JeeOPlusUserDataForm");
        reg.setType(IQ.Type.SET);
        reg.setTo(c.getServiceName());
        reg.setAttributes(fields);
        return call(c, reg);
    }

    static String data(RawIQ r) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<data>([^<]*)</data>").matcher(r.xml);
        return m.find() ? m.group(1) : "";
    }

    static byte[] bytes(RawIQ r) {
        return java.util.Base64.getDecoder().decode(data(r));
    }

    @Test
    public void servicesAnswerFromTheData() throws Exception {
        XMPPConnection c = connect();
        register(c, form("91", "9000000077", "919000000077", "", "777"));
        c.login("919000000077", "cGFzcw%3D%3D%0A", "default");
        String r = "quarivik:jeeoplus:iq:restaurant:";
        RawIQ places = (RawIQ) call(c, raw("<query xmlns=\"" + r + "locationlist\"><region>1</region><latitude>17.43</latitude>"
                + "<longitude>78.41</longitude><query>Road+No.+36%2C+Jubilee+Hills%2C+Hyderabad</query><count>1</count></query>", IQ.Type.GET));
        assertEquals("Jubilee Hills, Hyderabad", quarivik.jeeoplus.services.restaurant.JeeOPlusRestaurant.ZomatoLocationList
                .parseFrom(bytes(places)).getItemZomatoLocation(0).getTitle().toStringUtf8());
        RawIQ list = (RawIQ) call(c, raw("<query xmlns=\"" + r + "searchlist\"><region>1</region><startindex>0</startindex><count>10</count>"
                + "<entityid>6</entityid><entitytype>city</entitytype><latitude>17.43</latitude><longitude>78.41</longitude><radius>0.0</radius>"
                + "<cuisineid>Biryani</cuisineid><establishmentid>0</establishmentid><categoryid>0</categoryid><collectionid>0</collectionid>"
                + "<sortorder>2</sortorder></query>", IQ.Type.GET));
        assertTrue(list.xml, list.xml.contains("<totalcount>2</totalcount><startid>0</startid><endid>1</endid>"));
        assertEquals("Spice Route Biryani", quarivik.jeeoplus.services.restaurant.JeeOPlusRestaurant.SearchRestaurantList
                .parseFrom(bytes(list)).getItemRestaurant(0).getName().toStringUtf8());
        RawIQ reviews = (RawIQ) call(c, raw("<query xmlns=\"" + r + "reviewlist\"><region>1</region><restaurantid>1001</restaurantid>"
                + "<startindex>10</startindex><count>10</count></query>", IQ.Type.GET));
        assertTrue(reviews.xml, reviews.xml.contains("<totalcount>12</totalcount><startid>10</startid><endid>11</endid>"));
        RawIQ collections = (RawIQ) call(c, raw("<query xmlns=\"" + r + "collectionlist\"><region>1</region><latitude>17.4</latitude>"
                + "<longitude>78.4</longitude><cityid>0</cityid><count>20</count></query>", IQ.Type.GET));
        assertEquals(4, quarivik.jeeoplus.services.restaurant.JeeOPlusRestaurant.CollectionRestaurantList.parseFrom(bytes(collections))
                .getItemCollection(0).getCount());

        RawIQ hotels = (RawIQ) call(c, raw("<query xmlns=\"quarivik:jeeoplus:iq:hotellist\"><region>1</region><checkindate>2030-01-10</checkindate>"
                + "<checkoutdate>2030-01-12</checkoutdate><countryid>IN</countryid><cityid>1102</cityid><requiredrooms>1</requiredrooms>"
                + "<guestcount>3</guestcount><info>false</info></query>", IQ.Type.GET));
        quarivik.jeeoplus.services.hotelbooking.JeeOPlusHotelBooking.HotelList hl =
                quarivik.jeeoplus.services.hotelbooking.JeeOPlusHotelBooking.HotelList.parseFrom(bytes(hotels));
        assertEquals(3, hl.getItemDataCount());
        assertEquals("2,4,5", hl.getFilterData().getStarRating());
        RawIQ rooms = (RawIQ) call(c, raw("<query xmlns=\"quarivik:jeeoplus:iq:hotelroomlist\"><region>1</region><hotelid>512</hotelid>"
                + "<guestcount>2</guestcount><checkindate>2030-01-10</checkindate><checkoutdate>2030-01-12</checkoutdate></query>", IQ.Type.GET));
        assertEquals(3800.0, quarivik.jeeoplus.services.hotelbooking.JeeOPlusHotelBooking.RoomList.parseFrom(bytes(rooms))
                .getRoomData(0).getPrice(0), 0.01);

        RawIQ options = (RawIQ) call(c, raw("<query xmlns=\"quarivik:jeeoplus:iq:shopping\"><region>1</region><id>101,3,5,201</id></query>", IQ.Type.GET));
        assertTrue(options.xml, options.xml.contains("<decodeid>1</decodeid><totalcount>2</totalcount>"));
        RawIQ brands = (RawIQ) call(c, raw("<query xmlns=\"quarivik:jeeoplus:iq:shopping\"><region>1</region><id>2,201,403</id></query>", IQ.Type.GET));
        assertTrue(brands.xml, brands.xml.contains("<decodeid>1</decodeid><totalcount>2</totalcount>"));
        RawIQ one = (RawIQ) call(c, raw("<query xmlns=\"quarivik:jeeoplus:iq:shopping\"><region>1</region><id>2,201,403,302</id>"
                + "<startid>0</startid><endid>0</endid></query>", IQ.Type.GET));
        assertTrue(one.xml, one.xml.contains("<decodeid>2</decodeid><totalcount>1</totalcount><startid>0</startid><endid>0</endid>"));
        assertEquals("Orbit", quarivik.jeeoplus.services.shopping.JeeOPlusShopping.ShoppingProductsData.parseFrom(bytes(one))
                .getItemData(0).getMake());

        RawIQ cabs = (RawIQ) call(c, raw("<query xmlns=\"quarivik:jeeoplus:iq:services:taxi:dotcabs:packageinfo\"><latitude>17.44</latitude>"
                + "<longitude>78.39</longitude></query>", IQ.Type.GET));
        assertTrue(cabs.xml, cabs.xml.contains("zone_id=\"Z-HYD-W\"") && cabs.xml.contains("tarrif_id=\"TAR-32\""));
        c.disconnect();
    }

    @Test
    public void accountsChatGroupsAndNodes() throws Exception {
        // registration, with the app's error codes
        XMPPConnection a = connect();
        assertEquals(DOMAIN, a.getServiceName());
        assertEquals(IQ.Type.RESULT, register(a, form("91", "9000000001", "919000000001", "a@b.c", "111")).getType());
        assertEquals(409, register(a, form("91", "9000000001", "x1", "a@b.c", "111")).getError().getCode());
        assertEquals(505, register(a, form("91", "9000000009", "x2", "a@b.c", "")).getError().getCode());
        assertEquals(400, register(a, form("91", "9000000009", "x3", "not-an-email", "1")).getError().getCode());
        assertEquals(506, register(a, form("91", "9000000009", "919000000001", "a@b.c", "1")).getError().getCode());
        Registration foreign = new Registration();
        foreign.setType(IQ.Type.SET);
        foreign.setTo("elsewhere.example");
        foreign.setAttributes(form("91", "9000000008", "x4", "", "1"));
        assertEquals(504, call(a, foreign).getError().getCode());
        assertEquals(IQ.Type.RESULT, register(a, form("1", "5550000002", "15550000002", "", "222")).getType());

        // login, custom roster, roster registration by phone number
        a.login("919000000001", "cGFzcw%3D%3D%0A", "default");
        XMPPConnection b = connect();
        b.login("15550000002", "cGFzcw%3D%3D%0A", "default");
        assertEquals("919000000001@chat.example/default", a.getUser());
        RawIQ roster = (RawIQ) call(a, new RosterPacket());
        assertEquals("<query xmlns=\"jabber:iq:roster:jeeoplus\"></query>", roster.xml);
        call(b, new RosterPacket());
        PacketCollector pushB = b.createPacketCollector(new AndFilter(new PacketTypeFilter(RawIQ.class),
                p -> ((IQ) p).getType() == IQ.Type.SET));
        RosterPacket reg = new RosterPacket();
        reg.setType(IQ.Type.SET);
        reg.setPacketID("JeeOPlusRosterRegistration");
        reg.addRosterItem(new RosterPacket.Item("5550000002", "1"));
        reg.addRosterItem(new RosterPacket.Item("5550000099", "1"));
        assertEquals(IQ.Type.RESULT, call(a, reg).getType());
        RawIQ pushed = (RawIQ) pushB.nextResult(5000);
        assertTrue(pushed.xml, pushed.xml.contains("jid=\"919000000001@chat.example\" name=\"Name%20919000000001\" "
                + "subscription=\"both\" profileimage=\"\" profilevideourl=\"\" region=\"91\" phoneno=\"9000000001\" "
                + "statusmessage=\"Hi%20there\""));
        roster = (RawIQ) call(a, new RosterPacket());
        assertTrue(roster.xml, roster.xml.contains("jid=\"15550000002@chat.example\""));
        assertTrue(roster.xml, !roster.xml.contains("5550000099"));

        // presence
        PacketCollector presA = a.createPacketCollector(new PacketTypeFilter(Presence.class));
        b.sendPacket(new Presence(Presence.Type.available, "Hi%20there", 10, Presence.Mode.available));
        a.sendPacket(new Presence(Presence.Type.available, "Yo", 10, Presence.Mode.chat));
        Presence pb = (Presence) presA.nextResult(5000);
        assertEquals("15550000002@chat.example/default", pb.getFrom());
        assertEquals("Hi%20there", pb.getStatus());

        // a 1:1 message keeps its id and event request; delivered later when offline
        PacketCollector msgB = b.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        Message m = new Message("15550000002@chat.example/default", Message.Type.chat);
        m.setPacketID("1700000000000");
        m.setBody("ENCRYPTED");
        m.addExtension(new org.jivesoftware.smackx.packet.MessageEvent());
        a.sendPacket(m);
        Message got = (Message) msgB.nextResult(5000);
        assertEquals("1700000000000", got.getPacketID());
        assertEquals("919000000001@chat.example/default", got.getFrom());
        assertNotNull(got.getExtension("x", "jabber:x:event"));

        // custom account IQs
        RawIQ userdata = (RawIQ) call(b, raw("<query xmlns=\"quarivik:jeeoplus:iq:userdata\"><item username=\"919000000001\"/></query>", IQ.Type.GET));
        assertTrue(userdata.xml, userdata.xml.contains("region=\"91\" phone=\"9000000001\" username=\"919000000001\" "
                + "profilename=\"Name%20919000000001\" status=\"Hi%20there\" image=\"\" profilevideourl=\"\""));
        RawIQ registered = (RawIQ) call(b, raw("<query xmlns=\"quarivik:jeeoplus:iq:registereduser\"><item region=\"91\" phone=\"9000000001\" /><item region=\"91\" phone=\"1\" /></query>", IQ.Type.GET));
        assertTrue(registered.xml, registered.xml.contains("username=\"919000000001\"") && !registered.xml.contains("phone=\"1\""));
        RawIQ version = (RawIQ) call(b, raw("<query xmlns=\"quarivik:jeeoplus:iq:version\"/>", IQ.Type.GET));
        assertTrue(version.xml, version.xml.contains("version=\"36\""));
        RawIQ rewards = (RawIQ) call(b, raw("<query xmlns=\"quarivik:jeeoplus:iq:rewards\"><item username=\"15550000002\" id=\"invitecode\" /></query>", IQ.Type.GET));
        assertTrue(rewards.xml, rewards.xml.matches(".*id=\"invitecode\" value=\"[a-z0-9]{6}\".*"));
        assertEquals(IQ.Type.RESULT, call(b, raw("<ping xmlns=\"urn:xmpp:ping\"/>", IQ.Type.GET)).getType());
        assertEquals(IQ.Type.RESULT, call(b, raw("<query xmlns=\"quarivik:jeeoplus:iq:updateprofile\"><statusmessage>Busy</statusmessage></query>", IQ.Type.SET)).getType());
        userdata = (RawIQ) call(a, raw("<query xmlns=\"quarivik:jeeoplus:iq:userdata\"><item username=\"15550000002\"/></query>", IQ.Type.GET));
        assertTrue(userdata.xml, userdata.xml.contains("status=\"Busy\""));

        b.disconnect();
        Message later = new Message("15550000002@chat.example/default", Message.Type.chat);
        later.setPacketID("1700000000001");
        later.setBody("LATER");
        a.sendPacket(later);
        Thread.sleep(300);
        b = connect();
        msgB = b.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        b.login("15550000002", "cGFzcw%3D%3D%0A", "default");
        b.sendPacket(new Presence(Presence.Type.available));
        got = (Message) msgB.nextResult(5000);
        assertEquals("1700000000001", got.getPacketID());
        assertEquals("LATER", got.getBody());

        // a group: created with 201, configured as the app does, with b as member
        BlockingQueue<String> invitations = new LinkedBlockingQueue<>();
        MultiUserChat.addInvitationListener(b, (conn, room, inviter, reason, password, message) -> invitations.add(room + " " + reason));
        String roomJid = "919000000001.1700000000000@conference.chat.example";
        MultiUserChat room = new MultiUserChat(a, roomJid);
        room.create("919000000001");
        Form config = room.getConfigurationForm();
        Form answer = config.createAnswerForm();
        answer.setAnswer("muc#roomconfig_roomname", "Group");
        answer.setAnswer("muc#roomconfig_roomdesc", "Group");
        answer.setAnswer("muc#roomconfig_changesubject", true);
        answer.setAnswer("muc#roomconfig_allowinvites", true);
        answer.setAnswer("muc#roomconfig_publicroom", false);
        answer.setAnswer("muc#roomconfig_persistentroom", true);
        answer.setAnswer("muc#roomconfig_moderatedroom", true);
        answer.setAnswer("muc#roomconfig_membersonly", true);
        room.sendConfigurationForm(answer);
        room.grantAdmin("919000000001");
        room.grantMembership(Arrays.asList("15550000002@chat.example"));
        room.invite(new Message(a.getUser(), Message.Type.normal), "15550000002@chat.example", "~1700000000002");
        assertEquals(roomJid + " ~1700000000002", invitations.poll(5, TimeUnit.SECONDS));
        room.changeSubject("ts%3A1%2Cname%3AGroup");
        MultiUserChat roomB = new MultiUserChat(b, roomJid);
        PacketCollector groupB = b.createPacketCollector(new MessageTypeFilter(Message.Type.groupchat));
        roomB.join("15550000002");
        Message subject = (Message) groupB.nextResult(5000);
        assertEquals("ts%3A1%2Cname%3AGroup", subject.getSubject());
        Message gm = room.createMessage();
        gm.setPacketID("1700000000003");
        gm.setBody("GROUP");
        room.sendMessage(gm);
        got = (Message) groupB.nextResult(5000);
        assertEquals("1700000000003", got.getPacketID());
        assertEquals(roomJid + "/919000000001", got.getFrom());
        Collection<Affiliate> members = room.getMembers();
        assertEquals("15550000002@chat.example", members.iterator().next().getJid());
        RoomInfo info = MultiUserChat.getRoomInfo(b, roomJid);
        assertEquals(roomJid, info.getRoom());
        assertTrue(info.isMembersOnly());
        assertEquals("ts%3A1%2Cname%3AGroup", info.getSubject());
        assertEquals(2, info.getOccupantsCount());

        // a node: created with the app's configuration, published to and read
        PubSubManager psA = new PubSubManager(a);
        ConfigureForm nodeForm = new ConfigureForm(FormType.submit);
        nodeForm.setAccessModel(AccessModel.open);
        nodeForm.setDeliverPayloads(true);
        nodeForm.setMaxItems(2);
        nodeForm.setPersistentItems(true);
        LeafNode node = (LeafNode) psA.createNode("storyline_919000000001", nodeForm);
        PubSubManager psB = new PubSubManager(b);
        LeafNode nodeB = (LeafNode) psB.getNode("storyline_919000000001");
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        Subscription sub = nodeB.subscribe(b.getUser());
        assertEquals(Subscription.State.subscribed, sub.getState());
        nodeB.addItemEventListener((ItemEventListener<PayloadItem<SimplePayload>>) (ItemPublishEvent<PayloadItem<SimplePayload>> e) -> {
            for (PayloadItem<SimplePayload> item : e.getItems()) {
                events.add(item.getId() + " " + item.getPayload().toXML());
            }
        });
        for (int i = 1; i <= 3; i++) {
            node.send(new PayloadItem<>("storylinestate" + i, new SimplePayload("entry",
                    "quarivik:jeeoplus:pubsub:storylinestate", "<storylinestate>DATA" + i + "</storylinestate>")));
        }
        String event = events.poll(5, TimeUnit.SECONDS);
        assertTrue(event, event.startsWith("storylinestate1 ") && event.contains("DATA1"));
        List<PayloadItem<SimplePayload>> items = nodeB.getItems("storyline_919000000001");
        assertEquals(2, items.size());
        assertEquals("storylinestate3", items.get(1).getId());
        assertTrue(items.get(1).getPayload().toXML().contains("DATA3"));
        items = nodeB.getItems(1);
        assertEquals("storylinestate3", items.get(0).getId());
        assertEquals(1, nodeB.getSubscriptions().size());

        // account removal
        b.getAccountManager().deleteAccount();
        Thread.sleep(300);
        assertNull(server.store.accounts.get("15550000002"));
        a.disconnect();
    }
}
