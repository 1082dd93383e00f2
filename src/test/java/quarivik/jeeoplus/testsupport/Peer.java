package quarivik.jeeoplus.testsupport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCUser;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.groupchat.GroupChatHelper;

/**
 * The other person: an account registered on the server stand-in and logged in from "another
 * phone", a plain Smack 3 connection in the test speaking the app's wire format (message ids,
 * encrypted bodies, message events). It keeps every message and presence it receives.
 */
public final class Peer {

    /** The other phone's IMEI. */
    public static final String PEER_IMEI = "490154203237518";

    private static final List<Peer> sOpen = new CopyOnWriteArrayList<>();
    private static final AtomicLong sLastId = new AtomicLong();

    public final TestAccount account;
    private final XMPPConnection mConnection;
    private final List<Message> mMessages = new CopyOnWriteArrayList<>();
    private final Map<String, Presence> mPresences = new ConcurrentHashMap<>();
    private final List<IQ> mRequests = new CopyOnWriteArrayList<>();
    private final Map<String, MultiUserChat> mRooms = new ConcurrentHashMap<>();

    private Peer(TestAccount account) {
        this.account = account;
        ConnectionConfiguration config = new ConnectionConfiguration(JeeOPlusConstants.SERVER_HOST, 5222, JeeOPlusConstants.DOMAIN);
        config.setSendPresence(true);
        config.setRosterLoadedAtLogin(false);
        config.setReconnectionAllowed(false);
        mConnection = new XMPPConnection(config);
        mConnection.addPacketListener(packet -> mMessages.add((Message) packet), new PacketTypeFilter(Message.class));
        mConnection.addPacketListener(packet -> {
            IQ iq = (IQ) packet;
            if (iq.getType() == IQ.Type.SET || iq.getType() == IQ.Type.GET) {
                mRequests.add(iq);
            }
        }, new PacketTypeFilter(IQ.class));
        mConnection.addPacketListener(packet -> mPresences.put(StringUtils.parseBareAddress(packet.getFrom()), (Presence) packet),
                new PacketTypeFilter(Presence.class));
    }

    /** A new account registered from another phone (as the app registers: same fields), logged in. */
    public static Peer register(String displayName) {
        Peer peer = new Peer(TestAccount.create(displayName));
        try {
            peer.mConnection.connect();
            Registration registration = new Registration();
            registration.setPacketID("JeeOPlusUserDataForm");
            registration.setType(IQ.Type.SET);
            registration.setTo(peer.mConnection.getServiceName());
            registration.setAttributes(peer.account.registrationValues(PEER_IMEI));
            IQ reply = peer.call(registration);
            if (reply.getType() != IQ.Type.RESULT) {
                throw new AssertionError("registration of " + peer.account + " refused: " + reply.toXML());
            }
        } catch (Exception e) {
            peer.close();
            throw new AssertionError("registration of " + peer.account + " failed", e);
        }
        return peer.login();
    }

    /** Logs the account in from the other phone (resource "default", as the app does). */
    public static Peer login(TestAccount account) {
        return new Peer(account).login();
    }

    private Peer login() {
        try {
            if (!mConnection.isConnected()) {
                mConnection.connect();
            }
            mConnection.login(account.userName, account.wirePassword(), "default");
        } catch (Exception e) {
            close();
            throw new AssertionError("login of " + account + " failed", e);
        }
        sOpen.add(this);
        return this;
    }

    public XMPPConnection connection() {
        return mConnection;
    }

    /**
     * Puts the other account in this one's phone book and registers it with the server as the app
     * does after registration (a roster set of phone numbers with their regions): both then see
     * each other's presence.
     */
    public void addToPhoneBook(TestAccount other) {
        RosterPacket roster = new RosterPacket();
        roster.setType(IQ.Type.SET);
        roster.setPacketID("JeeOPlusRosterRegistration");
        RosterPacket.Item item = new RosterPacket.Item(other.phoneNumber, other.region);
        item.setItemType(RosterPacket.ItemType.both);
        roster.addRosterItem(item);
        IQ reply = call(roster);
        if (reply.getType() != IQ.Type.RESULT) {
            throw new AssertionError("phone book registration refused: " + reply.toXML());
        }
    }

    /** Sends a text as the app does (id = time, encrypted body, delivered/displayed asked for); returns the id. */
    public String sendText(TestAccount to, String text) {
        return send(to, "", encrypt(text), null, null);
    }

    /**
     * Sends a message as the app does: id = the kind's prefix (rawbitmap, stickerbitmap, a file's
     * "&lt;to&gt;:&lt;type&gt;:" ...) and the time in ms (later than any id sent before, as the app's
     * ids are the message keys), the body as given, an optional string property, delivered and
     * displayed asked for. Returns the time part of the id.
     */
    public String send(TestAccount to, String idPrefix, String body, String property, String value) {
        Message message = new Message(to.jid() + "/default", Message.Type.chat);
        String id = Long.toString(sLastId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())));
        message.setPacketID(idPrefix + id);
        message.setBody(body);
        if (property != null) {
            message.setProperty(property, value);
        }
        MessageEventManager.addNotificationsRequests(message, false, true, true, false);
        mConnection.sendPacket(message);
        return id;
    }

    /**
     * A text replying to a message, as the app's reply does: the "replyto" property names the
     * message's author (user name's local part) and the message's id.
     */
    public String sendReply(TestAccount to, String text, String repliedUserName, long repliedId) {
        byte[] replyTo = quarivik.jeeoplus.chat.JeeOPlusChatReplyToMessage.ChatReplyToMessageData.newBuilder()
                .setUsername(repliedUserName).setId(repliedId).build().toByteArray();
        try {
            return send(to, "", encrypt(text), "replyto", TestAccount.crypto().encryptAsBytes(replyTo));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A sticker (bitmap or GIF bytes) as the app's chat tools send it. */
    public String sendSticker(TestAccount to, byte[] sticker, boolean isGif) {
        try {
            return send(to, isGif ? "stickergif" : "stickerbitmap", TestAccount.crypto().encryptAsBytes(sticker, false), null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A file as the app sends one through its file drive (FileTransferJeeODrive): uploaded to the
     * stand-in as "&lt;user&gt;_&lt;time&gt;.&lt;ext&gt;", then its URL in a message with id
     * "&lt;to&gt;:&lt;media type&gt;:&lt;time&gt;" and the file's name. Returns the URL.
     */
    public String sendFile(TestAccount to, int mediaType, java.io.File file) {
        String url = upload(account.userName + "_" + System.currentTimeMillis() + "." + org.apache.commons.io.FilenameUtils.getExtension(file.getName()), file);
        send(to, to.jid() + ":" + mediaType + ":", encrypt(url), "filename", file.getName());
        return url;
    }

    private static String upload(String name, java.io.File file) {
        try {
            String boundary = "*****" + System.nanoTime();
            java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL("https://files.example/storage/upload.php").openConnection();
            http.setDoOutput(true);
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            try (java.io.OutputStream out = http.getOutputStream()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploaded_file\";filename=\"" + name + "\"\r\n\r\n").getBytes("UTF-8"));
                out.write(java.nio.file.Files.readAllBytes(file.toPath()));
                out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
            if (http.getResponseCode() != 200) {
                throw new AssertionError("upload of " + file + " refused: " + http.getResponseCode());
            }
            return http.getResponseMessage();
        } catch (java.io.IOException e) {
            throw new AssertionError("upload of " + file + " failed", e);
        }
    }

    /** The bytes of a file the app uploaded (the URL a file message carries). */
    public static byte[] download(String url) {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return org.apache.commons.io.IOUtils.toByteArray(in);
        } catch (java.io.IOException e) {
            throw new AssertionError("download of " + url + " failed", e);
        }
    }

    /** Tells the account that its message was delivered (or displayed), as the app's receipts do. */
    public void sendReceipt(TestAccount to, String messageId, boolean displayed) {
        Message message = new Message(to.jid() + "/default");
        MessageEvent event = new MessageEvent();
        event.setPacketID(messageId);
        if (displayed) {
            event.setDisplayed(true);
        } else {
            event.setDelivered(true);
        }
        message.addExtension(event);
        mConnection.sendPacket(message);
    }

    /** Typing (composing) or stopped (paused) in the chat with the account, as the app's chat screen sends it. */
    public void sendChatState(TestAccount to, ChatState state) {
        Message message = new Message(to.jid() + "/default", Message.Type.chat);
        message.addExtension(new ChatStateExtension(state));
        mConnection.sendPacket(message);
    }

    /** The next message received that matches, taken off the list of received ones. */
    public Message next(String what, Predicate<Message> filter) {
        return Wait.forValue(account.displayName + " to receive " + what, () -> {
            for (Iterator<Message> it = mMessages.iterator(); it.hasNext(); ) {
                Message message = it.next();
                if (filter.test(message)) {
                    mMessages.remove(message);
                    return message;
                }
            }
            return null;
        });
    }

    /** The next text message (id: the time) from the account, the body decrypted. */
    public String nextText(TestAccount from) {
        Message message = next("a text from " + from, m -> m.getBody() != null && m.getPacketID() != null
                && m.getPacketID().matches("\\d+") && from.jid().equals(StringUtils.parseBareAddress(m.getFrom())));
        try {
            return TestAccount.crypto().decrypt(message.getBody());
        } catch (Exception e) {
            throw new AssertionError("body of " + message.toXML() + " does not decrypt", e);
        }
    }

    /** The next request (IQ get or set) received in the namespace, e.g. quarivik:jeeoplus:iq:getpresence. */
    public IQ nextRequest(String namespace) {
        return Wait.forValue(account.displayName + " to receive a " + namespace + " request", () -> {
            for (IQ iq : mRequests) {
                String xml = iq.getChildElementXML();
                if (xml != null && xml.contains("\"" + namespace + "\"")) {
                    mRequests.remove(iq);
                    return iq;
                }
            }
            return null;
        });
    }

    /** The room of the next invitation received (the room forwards the inviter's muc#user invite). */
    public String nextInvitation() {
        Message invitation = next("an invitation to a group", m -> {
            MUCUser user = (MUCUser) m.getExtension("x", "http://jabber.org/protocol/muc#user");
            return user != null && user.getInvite() != null;
        });
        return StringUtils.parseBareAddress(invitation.getFrom());
    }

    /** Joins the room as the app does: its user name as nickname. */
    public MultiUserChat join(String room) {
        MultiUserChat chat = new MultiUserChat(mConnection, room);
        try {
            chat.join(account.userName);
        } catch (Exception e) {
            throw new AssertionError(account + " could not join " + room, e);
        }
        mRooms.put(room, chat);
        return chat;
    }

    /**
     * Creates a group as the app does (GroupPrivateRegistrationActivity): a members-only room named
     * after this user and the time, its profile as the subject with this user as admin, the
     * members granted membership and invited. Returns the room's JID.
     */
    public String createGroup(String name, TestAccount... members) {
        long time = System.currentTimeMillis();
        String room = account.userName + "." + time + "@" + JeeOPlusConstants.GROUP_DOMAIN;
        MultiUserChat chat = new MultiUserChat(mConnection, room);
        try {
            chat.create(account.userName);
            Form answer = chat.getConfigurationForm().createAnswerForm();
            answer.setAnswer("muc#roomconfig_roomname", name);
            answer.setAnswer("muc#roomconfig_roomdesc", name);
            answer.setAnswer("muc#roomconfig_changesubject", true);
            answer.setAnswer("muc#roomconfig_allowinvites", true);
            answer.setAnswer("muc#roomconfig_publicroom", false);
            answer.setAnswer("muc#roomconfig_persistentroom", true);
            answer.setAnswer("muc#roomconfig_moderatedroom", true);
            answer.setAnswer("muc#roomconfig_membersonly", true);
            chat.sendConfigurationForm(answer);
            chat.changeSubject(GroupChatHelper.makeEncodedMediaInfo(time, room, account.userName, account.userName, name,
                    members.length + 1, null, null, ""));
            List<String> jids = new ArrayList<>();
            for (TestAccount member : members) {
                jids.add(member.jid());
            }
            chat.grantMembership(jids);
            for (String jid : jids) {
                chat.invite(jid, "~" + time);
            }
        } catch (Exception e) {
            throw new AssertionError(account + " could not create the group " + name, e);
        }
        mRooms.put(room, chat);
        return room;
    }

    /** Sets the room's subject (the group profile) as a member's app does. */
    public void changeSubject(String room, String subject) {
        try {
            mRooms.get(room).changeSubject(subject);
        } catch (Exception e) {
            throw new AssertionError(account + " could not change the subject of " + room, e);
        }
    }

    /** Sends a text to the room as the app does (id = time, encrypted body, events asked for); returns the id. */
    public String sendGroupText(String room, String text) {
        Message message = new Message(room, Message.Type.groupchat);
        String id = Long.toString(System.currentTimeMillis());
        message.setPacketID(id);
        message.setBody(encrypt(text));
        MessageEventManager.addNotificationsRequests(message, false, true, true, false);
        mConnection.sendPacket(message);
        return id;
    }

    /** The next text the room relays from the member (its nickname is its user name), decrypted. */
    public String nextGroupText(String room, TestAccount from) {
        Message message = next("a group message from " + from, m -> m.getBody() != null && m.getType() == Message.Type.groupchat
                && (room + "/" + from.userName).equalsIgnoreCase(m.getFrom()));
        try {
            return TestAccount.crypto().decrypt(message.getBody());
        } catch (Exception e) {
            throw new AssertionError("body of " + message.toXML() + " does not decrypt", e);
        }
    }

    /** The next subject (the group profile) the room sends. */
    public String nextSubject(String room) {
        return next("the subject of " + room, m -> m.getSubject() != null && !m.getSubject().isEmpty()
                && room.equalsIgnoreCase(StringUtils.parseBareAddress(m.getFrom()))).getSubject();
    }

    /** The messages received and not yet taken. */
    public List<Message> received() {
        return new ArrayList<>(mMessages);
    }

    /** The last presence received from the account, or null. */
    public Presence presenceOf(TestAccount other) {
        return mPresences.get(other.jid());
    }

    /** Waits until the account's last presence is of the type (available / unavailable). */
    public Presence waitForPresence(TestAccount other, Presence.Type type) {
        return Wait.forValue(other + " " + type + " for " + account.displayName, () -> {
            Presence p = presenceOf(other);
            return p != null && p.getType() == type ? p : null;
        });
    }

    /** Sends an IQ and waits for its reply. */
    public IQ call(IQ iq) {
        PacketCollector collector = mConnection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        try {
            mConnection.sendPacket(iq);
            return Wait.forValue("a reply to " + iq.getPacketID(), () -> (IQ) collector.pollResult());
        } finally {
            collector.cancel();
        }
    }

    public void sendPacket(Packet packet) {
        mConnection.sendPacket(packet);
    }

    public static String encrypt(String text) {
        try {
            return TestAccount.crypto().encrypt(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A body the app sent, decrypted: text, or the bytes of a sticker or picture. */
    public static String decrypt(String body) {
        try {
            return TestAccount.crypto().decrypt(body);
        } catch (Exception e) {
            throw new AssertionError(body + " does not decrypt", e);
        }
    }

    public static byte[] decryptBytes(String body) {
        try {
            return TestAccount.crypto().decryptAsBytes(body, false);
        } catch (Exception e) {
            throw new AssertionError(body + " does not decrypt", e);
        }
    }

    public void close() {
        sOpen.remove(this);
        if (mConnection.isConnected()) {
            mConnection.disconnect();
        }
    }

    /** Logs every peer out (a test's end). */
    public static void closeAll() {
        for (Peer peer : sOpen) {
            peer.close();
        }
    }
}
