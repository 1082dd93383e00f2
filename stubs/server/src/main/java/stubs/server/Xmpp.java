package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in server: the XMPP side the app talks to on port 5222. Plain stream (no STARTTLS), SASL
 * PLAIN, resource binding and session, in-band registration with the app's fields and numeric
 * error codes, the custom roster namespace, presence and subscriptions, message routing with
 * offline storage, blocking, last activity, disco, ping and the account-side custom IQs. Rooms
 * (Muc), nodes (PubSub) and the service lookups (Services) are handled by their own classes. All
 * stanzas are handled under this object's lock; each session writes from its own thread.
 */
final class Xmpp {
    static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String ROSTER = "jabber:iq:roster";
    static final String APP_ROSTER = "jabber:iq:roster:jeeoplus";
    static final String NS_IQ = "quarivik:jeeoplus:iq:";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /** The registration fields a profile update may change (the user name stays). */
    private static final Set<String> PROFILE_FIELDS = new HashSet<>(java.util.Arrays.asList("region", "phoneno",
            "email", "password", "displayname", "profileimage", "profilevideourl", "statusmessage", "dateofbirth",
            "gender", "imei", "referredbycode", "version"));

    final String domain;
    final Store store;
    final Path dataDir;
    final Muc muc;
    final PubSub pubsub;
    Services services;
    Feeds feeds;
    int port;
    int httpPort;
    int httpsPort;
    private final Map<String, String> appVersion;
    private final long started = System.currentTimeMillis();
    private final Map<String, List<Session>> sessions = new TreeMap<>();
    private final Set<Session> all = ConcurrentHashMap.newKeySet();
    private int sessionCount;

    Xmpp(String domain, Store store, Path dataDir, Map<String, String> appVersion) {
        this.domain = domain;
        this.store = store;
        this.dataDir = dataDir;
        this.appVersion = appVersion;
        this.muc = new Muc(this);
        this.pubsub = new PubSub(this);
    }

    // ---------------------------------------------------------------------------------------
    // JIDs

    static String bare(String jid) {
        int i = jid.indexOf('/');
        return i < 0 ? jid : jid.substring(0, i);
    }

    static String local(String jid) {
        String b = bare(jid);
        int i = b.indexOf('@');
        return i < 0 ? "" : b.substring(0, i).toLowerCase(Locale.ROOT);
    }

    static String host(String jid) {
        String b = bare(jid);
        return b.substring(b.indexOf('@') + 1).toLowerCase(Locale.ROOT);
    }

    static String resource(String jid) {
        int i = jid.indexOf('/');
        return i < 0 ? null : jid.substring(i + 1);
    }

    String jidOf(String user) {
        return user + "@" + domain;
    }

    /** A bare JID for a user name, a bare JID or a full JID (a plain name gets this domain). */
    String toBare(String nameOrJid) {
        String b = bare(nameOrJid.trim());
        return (b.contains("@") ? local(b) + "@" + host(b) : b.toLowerCase(Locale.ROOT) + "@" + domain);
    }

    boolean isUser(String jid) {
        return host(jid).equals(domain) && store.accounts.containsKey(local(jid));
    }

    // ---------------------------------------------------------------------------------------
    // Network

    /** Accepts clients on a port (0: any free one); returns the port. */
    int listen(InetAddress address, int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, address);
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Session s;
                    synchronized (this) {
                        s = new Session(socket, "s" + (++sessionCount) + Long.toHexString(System.nanoTime()));
                    }
                    all.add(s);
                    new Thread(s::readLoop, "xmpp-" + s.streamId).start();
                } catch (IOException e) {
                    Main.log("xmpp accept: " + e);
                }
            }
        }, "xmpp-accept");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    /** One client connection. */
    final class Session {
        final Socket socket;
        final String streamId;
        private final BlockingQueue<String> out = new LinkedBlockingQueue<>();
        String user;
        String jid;
        boolean authed;
        boolean bound;
        boolean available;
        boolean interested;
        int priority;
        El presence;
        final Set<String> directed = new LinkedHashSet<>();
        volatile boolean closed;

        Session(Socket socket, String streamId) {
            this.socket = socket;
            this.streamId = streamId;
        }

        String bareJid() {
            return jidOf(user);
        }

        void send(El stanza) {
            send(stanza.toString());
        }

        void send(String xml) {
            if (!closed) {
                out.add(xml);
            }
        }

        void close() {
            send("</stream:stream>");
            out.add("");
            closed = true;
        }

        private void writeLoop() {
            try (Writer w = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
                while (true) {
                    String xml = out.take();
                    if (xml.isEmpty()) {
                        break;
                    }
                    w.write(xml);
                    w.flush();
                }
            } catch (Exception e) {
                // the reader side notices the closed socket
            }
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }

        void readLoop() {
            Thread writer = new Thread(this::writeLoop, "xmpp-out-" + streamId);
            writer.setDaemon(true);
            writer.start();
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                boolean restart = true;
                while (restart) {
                    restart = false;
                    XmlPullParser p = new KXmlParser();
                    p.setInput(in);
                    int t;
                    while ((t = p.next()) != XmlPullParser.START_TAG) {
                        if (t == XmlPullParser.END_DOCUMENT) {
                            return;
                        }
                    }
                    openStream();
                    while (true) {
                        t = p.next();
                        if (t == XmlPullParser.END_TAG || t == XmlPullParser.END_DOCUMENT) {
                            return;
                        }
                        if (t != XmlPullParser.START_TAG) {
                            continue;
                        }
                        El st = El.read(p, "jabber:client");
                        if (st.name.equals("auth")) {
                            if (authenticate(st)) {
                                restart = true;
                                break;
                            }
                        } else {
                            synchronized (Xmpp.this) {
                                handle(this, st);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (!closed) {
                    Main.log("xmpp " + streamId + " " + (jid != null ? jid + " " : "") + e);
                }
            } finally {
                synchronized (Xmpp.this) {
                    ended(this);
                }
                closed = true;
                out.add("");
            }
        }

        private void openStream() {
            StringBuilder sb = new StringBuilder("<?xml version='1.0'?><stream:stream xmlns='jabber:client' "
                    + "xmlns:stream='http://etherx.jabber.org/streams' id='" + streamId + "' from='" + domain
                    + "' version='1.0'><stream:features>");
            if (!authed) {
                sb.append("<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
                        + "<register xmlns='http://jabber.org/features/iq-register'/>");
            } else {
                sb.append("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
                        + "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>");
            }
            send(sb.append("</stream:features>").toString());
        }

        /**
         * SASL PLAIN: [authzid] NUL authcid NUL password. "registered,guest" logs in the account whose
         * e-mail the guest is (escaped as a user name).
         */
        private boolean authenticate(El auth) {
            String user = null;
            synchronized (Xmpp.this) {
                if ("PLAIN".equals(auth.attr("mechanism")) && !authed) {
                    String[] parts = new String(Base64.getMimeDecoder().decode(auth.text().trim()), StandardCharsets.UTF_8)
                            .split("\u0000", -1);
                    String name = (parts.length == 3 ? parts[1] : parts[0]).toLowerCase(Locale.ROOT);
                    String password = parts[parts.length - 1];
                    int comma = name.indexOf(',');
                    Store.Account a = comma < 0 ? store.accounts.get(name)
                            : store.accounts.containsKey(name.substring(0, comma)) ? store.byEmail(name.substring(comma + 1)) : null;
                    if (a != null && a.get("password").equals(password)) {
                        user = a.get("username");
                        Main.log("login " + parts[parts.length - 2] + " as " + user);
                    }
                }
            }
            if (user == null) {
                send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
                return false;
            }
            this.user = user;
            authed = true;
            send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
            return true;
        }
    }

    private void ended(Session s) {
        all.remove(s);
        if (!s.bound) {
            return;
        }
        List<Session> list = sessions.get(s.user);
        if (list == null || !list.remove(s)) {
            return;
        }
        if (list.isEmpty()) {
            sessions.remove(s.user);
        }
        if (s.available) {
            El p = new El("presence").attr("type", "unavailable");
            goUnavailable(s, p);
        }
        muc.sessionEnded(s);
        store.lastSeen.put(s.user, System.currentTimeMillis());
        store.save();
    }

    /** Cuts a user's connections without closing their streams, as a lost network would; returns how many. */
    int drop(String user) {
        List<Session> list = new ArrayList<>(sessionsOf(user));
        for (Session s : list) {
            try {
                s.socket.close();
            } catch (IOException ignored) {
                // closed anyway
            }
        }
        return list.size();
    }

    List<Session> sessionsOf(String user) {
        List<Session> list = sessions.get(user);
        return list == null ? new ArrayList<>() : list;
    }

    Session session(String fullJid) {
        String r = resource(fullJid);
        for (Session s : sessionsOf(local(fullJid))) {
            if (s.jid.substring(s.jid.indexOf('/') + 1).equals(r)) {
                return s;
            }
        }
        return null;
    }

    /** The available sessions with the highest non-negative priority. */
    List<Session> best(String user) {
        List<Session> list = new ArrayList<>();
        int top = 0;
        for (Session s : sessionsOf(user)) {
            if (s.available && s.priority >= top) {
                if (s.priority > top) {
                    list.clear();
                    top = s.priority;
                }
                list.add(s);
            }
        }
        return list;
    }

    /** Sends a server-made stanza to a user's JID: the named session, or all available ones. */
    void sendTo(String jid, El stanza) {
        if (!host(jid).equals(domain)) {
            return;
        }
        if (resource(jid) != null) {
            Session s = session(jid);
            if (s != null) {
                s.send(stanza);
            }
            return;
        }
        for (Session s : sessionsOf(local(jid))) {
            if (s.available) {
                s.send(stanza);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Stanzas

    El result(El iq) {
        return new El("iq").attr("type", "result").attr("id", iq.attr("id")).attr("to", iq.attr("from"))
                .attr("from", iq.attr("to") != null ? iq.attr("to") : null);
    }

    /** An error reply carrying the request's payload and the legacy numeric code. */
    static El error(El st, int code, String type, String condition) {
        El r = new El(st.name).attr("type", "error").attr("id", st.attr("id")).attr("to", st.attr("from"))
                .attr("from", st.attr("to"));
        for (El kid : st.children()) {
            if (!kid.name.equals("error")) {
                r.add(kid.copy());
            }
        }
        El e = r.sub("error").attr("code", code).attr("type", type);
        e.sub(condition, STANZAS);
        return r;
    }

    void reply(Session s, El st, int code, String type, String condition) {
        if (!"error".equals(st.attr("type")) && !"result".equals(st.attr("type"))) {
            s.send(error(st, code, type, condition));
        }
    }

    private void handle(Session s, El st) {
        if (!s.bound) {
            if (st.name.equals("iq")) {
                preBind(s, st);
            }
            return;
        }
        st.attr("from", s.jid);
        String to = st.attr("to");
        if (to != null && !host(to).equals(domain) && !muc.serves(to) && !pubsub.serves(to)) {
            reply(s, st, 504, "wait", "remote-server-timeout");
            return;
        }
        switch (st.name) {
            case "message":
                message(s, st);
                break;
            case "presence":
                presence(s, st);
                break;
            case "iq":
                iq(s, st);
                break;
            default:
                break;
        }
        store.save();
    }

    /** Before binding: registration, and binding itself. */
    private void preBind(Session s, El iq) {
        El q = iq.first();
        if (q != null && "jabber:iq:register".equals(q.ns)) {
            register(s, iq, q);
            store.save();
        } else if (s.authed && q != null && q.name.equals("bind")) {
            String res = q.childText("resource");
            if (res == null || res.isEmpty()) {
                res = "r" + s.streamId;
            }
            s.jid = jidOf(s.user) + "/" + res;
            Session old = session(s.jid);
            if (old != null) {
                old.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error>");
                old.close();
                ended(old);
            }
            sessions.computeIfAbsent(s.user, k -> new ArrayList<>()).add(s);
            s.bound = true;
            El r = result(iq);
            r.sub("bind", "urn:ietf:params:xml:ns:xmpp-bind").sub("jid").text(s.jid);
            s.send(r);
        } else {
            s.send(error(iq, 401, "auth", "not-authorized"));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Registration (XEP-0077) and account removal

    private void register(Session s, El iq, El q) {
        String type = iq.attr("type");
        if ("get".equals(type)) {
            El r = result(iq);
            El rq = r.sub("query", "jabber:iq:register");
            rq.sub("instructions").text("Choose a user name and password.");
            for (String f : new String[] {"username", "password", "email", "region", "phoneno", "displayname",
                    "imei"}) {
                rq.sub(f);
            }
            s.send(r);
            return;
        }
        if (!"set".equals(type)) {
            return;
        }
        String to = iq.attr("to");
        if (to != null && !to.equalsIgnoreCase(domain)) {
            s.send(error(iq, 504, "wait", "remote-server-timeout"));
            return;
        }
        Map<String, String> f = new TreeMap<>();
        for (El kid : q.children()) {
            f.put(kid.name, kid.text().trim());
        }
        if (s.bound) {
            Store.Account a = store.accounts.get(s.user);
            if (f.containsKey("remove")) {
                s.send(result(iq));
                removeAccount(s.user);
                return;
            }
            for (Map.Entry<String, String> e : f.entrySet()) {
                if (PROFILE_FIELDS.contains(e.getKey())) {
                    a.fields.put(e.getKey(), e.getValue());
                }
            }
            s.send(result(iq));
            profileChanged(s.user);
            return;
        }
        String user = f.getOrDefault("username", "").toLowerCase(Locale.ROOT);
        String password = f.getOrDefault("password", "");
        String email = f.getOrDefault("email", "");
        if (f.containsKey("remove")) {
            s.send(error(iq, 401, "auth", "not-authorized"));
        } else if (user.isEmpty() || password.isEmpty() || user.contains("@") || user.contains("/")) {
            s.send(error(iq, 500, "wait", "internal-server-error"));
        } else if (f.getOrDefault("imei", "").isEmpty()) {
            s.send(error(iq, 505, "modify", "not-acceptable"));
        } else if (!email.isEmpty() && !EMAIL.matcher(email).matches()) {
            s.send(error(iq, 400, "modify", "bad-request"));
        } else if (store.byPhone(f.getOrDefault("region", ""), f.getOrDefault("phoneno", "")) != null
                && !f.getOrDefault("phoneno", "").isEmpty()) {
            // the phone number belongs to an account already
            s.send(error(iq, 409, "cancel", "conflict"));
        } else if (store.accounts.containsKey(user)) {
            // only the user name is taken (its owner changed phone): another name may do
            s.send(error(iq, 506, "cancel", "conflict"));
        } else {
            Store.Account a = new Store.Account();
            a.fields.putAll(f);
            a.fields.put("username", user);
            a.created = System.currentTimeMillis();
            store.accounts.put(user, a);
            try {
                store.save();
            } catch (IllegalStateException e) {
                store.accounts.remove(user);
                s.send(error(iq, 500, "wait", "internal-server-error"));
                return;
            }
            Main.log("registered " + user);
            s.send(result(iq));
        }
    }

    private void removeAccount(String user) {
        String bareJid = jidOf(user);
        for (Store.Item item : store.roster(user).values()) {
            Map<String, Store.Item> theirs = store.rosters.get(local(item.jid));
            if (theirs != null && theirs.remove(bareJid) != null) {
                Store.Item gone = new Store.Item();
                gone.jid = bareJid;
                gone.subscription = "remove";
                rosterPush(local(item.jid), gone);
            }
        }
        store.rosters.remove(user);
        store.accounts.remove(user);
        store.offline.remove(user);
        store.blocked.remove(user);
        store.lastSeen.remove(user);
        muc.accountRemoved(bareJid);
        pubsub.accountRemoved(bareJid);
        Main.log("removed account " + user);
        for (Session s : new ArrayList<>(sessionsOf(user))) {
            s.close();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Roster (replies and pushes in the app's own namespace)

    El rosterItem(Store.Item item) {
        Store.Account a = store.accounts.get(local(item.jid));
        String name = a != null ? a.get("displayname") : "";
        if (name.isEmpty()) {
            name = local(item.jid);
        }
        El e = new El("item").attr("jid", item.jid).attr("name", name).attr("subscription", item.subscription)
                .attr("ask", item.ask);
        e.attr("profileimage", a != null ? a.get("profileimage") : "")
                .attr("profilevideourl", a != null ? a.get("profilevideourl") : "")
                .attr("region", a != null ? a.get("region") : "").attr("phoneno", a != null ? a.get("phoneno") : "")
                .attr("statusmessage", a != null ? a.get("statusmessage") : "");
        for (String g : item.groups) {
            e.sub("group").text(g);
        }
        return e;
    }

    /**
     * Whether the item is in the roster as the app reads it: its favorites. The app merges every
     * item it is sent and never drops one for a "remove" or "none" subscription (it hears of a
     * removal through presence or a message), so those stay out of replies and pushes.
     */
    static boolean shown(Store.Item item) {
        return !item.subscription.equals("none") && !item.subscription.equals("remove");
    }

    void rosterPush(String user, Store.Item item) {
        if (!shown(item)) {
            return;
        }
        for (Session s : sessionsOf(user)) {
            if (s.interested) {
                El iq = new El("iq").attr("type", "set").attr("id", store.newId("push")).attr("to", s.jid);
                iq.sub("query", APP_ROSTER).add(rosterItem(item));
                s.send(iq);
            }
        }
    }

    private void roster(Session s, El iq, El q) {
        if ("get".equals(iq.attr("type"))) {
            s.interested = true;
            El r = result(iq);
            El rq = r.sub("query", APP_ROSTER);
            for (Store.Item item : store.roster(s.user).values()) {
                if (shown(item)) {
                    rq.add(rosterItem(item));
                }
            }
            s.send(r);
            return;
        }
        if (!"set".equals(iq.attr("type"))) {
            return;
        }
        List<String[]> added = new ArrayList<>();
        for (El el : q.children("item")) {
            String jid = el.attr("jid");
            if (jid == null) {
                continue;
            }
            String contact;
            if (jid.contains("@")) {
                contact = isUser(jid) ? local(jid) : null;
            } else {
                // phone-book registration: the number as jid, its region as name
                Store.Account a = store.byPhone(el.attr("name") == null ? "" : el.attr("name"), jid.trim());
                contact = a == null ? null : a.get("username");
            }
            if (contact == null || contact.equals(s.user)) {
                continue;
            }
            if ("remove".equals(el.attr("subscription"))) {
                Store.Item mine = store.roster(s.user).remove(jidOf(contact));
                if (mine != null) {
                    mine.subscription = "remove";
                    rosterPush(s.user, mine);
                    setSubscription(contact, jidOf(s.user), false, false);
                    unavailableBetween(s.user, contact);
                }
                continue;
            }
            Store.Item mine = store.roster(s.user).get(jidOf(contact));
            boolean isNew = mine == null;
            if (isNew) {
                mine = new Store.Item();
                mine.jid = jidOf(contact);
                store.roster(s.user).put(mine.jid, mine);
            }
            List<String> groups = new ArrayList<>();
            for (El g : el.children("group")) {
                if (!g.text().trim().isEmpty()) {
                    groups.add(g.text().trim());
                }
            }
            if (!groups.isEmpty() || !el.children("group").isEmpty()) {
                mine.groups = groups;
            }
            mine.name = el.attr("name");
            if (isNew) {
                // a phone-book contact: both see each other's presence
                mine.subscription = "both";
                Store.Item theirs = store.roster(contact).get(jidOf(s.user));
                if (theirs == null) {
                    theirs = new Store.Item();
                    theirs.jid = jidOf(s.user);
                    store.roster(contact).put(theirs.jid, theirs);
                }
                theirs.subscription = "both";
                theirs.ask = null;
                added.add(new String[] {contact});
                rosterPush(contact, theirs);
            }
            rosterPush(s.user, mine);
        }
        s.send(result(iq));
        for (String[] c : added) {
            exchangePresence(s.user, c[0]);
        }
    }

    /** Updates whether `owner` sees `contact` (to) and is seen by it (from); pushes the change. */
    private void setSubscription(String owner, String contactJid, Boolean to, Boolean from) {
        Map<String, Store.Item> r = store.roster(owner);
        Store.Item item = r.get(contactJid);
        if (item == null) {
            if (Boolean.FALSE.equals(to) && Boolean.FALSE.equals(from) || !store.accounts.containsKey(owner)) {
                return;
            }
            item = new Store.Item();
            item.jid = contactJid;
            r.put(contactJid, item);
        }
        boolean t = item.subscription.equals("to") || item.subscription.equals("both");
        boolean f = item.subscription.equals("from") || item.subscription.equals("both");
        if (to != null) {
            t = to;
            item.ask = null;
        }
        if (from != null) {
            f = from;
        }
        item.subscription = t && f ? "both" : t ? "to" : f ? "from" : "none";
        rosterPush(owner, item);
    }

    private boolean sees(String user, String contact) {
        Store.Item item = store.roster(user).get(jidOf(contact));
        return item != null && (item.subscription.equals("to") || item.subscription.equals("both"));
    }

    // ---------------------------------------------------------------------------------------
    // Presence

    private void presence(Session s, El p) {
        String to = p.attr("to");
        String type = p.attr("type");
        if (to != null && muc.serves(to)) {
            muc.presence(s, p);
            return;
        }
        if (to != null && !bare(to).equalsIgnoreCase(s.bareJid())) {
            if (type != null && type.startsWith("sub") || "unsubscribe".equals(type) || "unsubscribed".equals(type)) {
                subscription(s, p, type, toBare(to));
            } else if ("probe".equals(type)) {
                if (sees(s.user, local(to))) {
                    for (Session c : sessionsOf(local(to))) {
                        if (c.available) {
                            s.send(c.presence.copy().attr("to", s.jid));
                        }
                    }
                }
            } else if (host(to).equals(domain) && !blocks(local(to), s.bareJid())) {
                El copy = p.copy();
                if (resource(to) != null) {
                    Session c = session(to);
                    if (c != null) {
                        c.send(copy);
                    }
                } else {
                    for (Session c : sessionsOf(local(to))) {
                        c.send(copy);
                    }
                }
                if ("unavailable".equals(type)) {
                    s.directed.remove(to);
                } else if (type == null) {
                    s.directed.add(to);
                }
            }
            return;
        }
        if (type == null) {
            boolean first = !s.available;
            s.available = true;
            String prio = p.childText("priority");
            s.priority = prio == null || prio.isEmpty() ? 0 : Integer.parseInt(prio);
            s.presence = p.copy();
            s.presence.attrs.remove("to");
            broadcast(s, s.presence);
            if (first) {
                for (Store.Item item : store.roster(s.user).values()) {
                    if (item.subscription.equals("to") || item.subscription.equals("both")) {
                        for (Session c : sessionsOf(local(item.jid))) {
                            if (c.available && !blocks(s.user, c.bareJid())) {
                                s.send(c.presence.copy().attr("to", s.jid));
                            }
                        }
                    }
                }
                for (Session own : sessionsOf(s.user)) {
                    if (own != s && own.available) {
                        s.send(own.presence.copy().attr("to", s.jid));
                    }
                }
                deliverOffline(s);
            }
        } else if ("unavailable".equals(type)) {
            goUnavailable(s, p);
        }
    }

    private void goUnavailable(Session s, El p) {
        s.available = false;
        El u = new El("presence").attr("type", "unavailable").attr("from", s.jid);
        for (El kid : p.children("status")) {
            u.add(kid.copy());
        }
        broadcast(s, u);
        for (String to : s.directed) {
            sendTo(to, u.copy().attr("to", to));
        }
        s.directed.clear();
    }

    /** Sends a user's presence to the contacts that see it and to its own other sessions. */
    private void broadcast(Session s, El p) {
        for (Store.Item item : store.roster(s.user).values()) {
            if ((item.subscription.equals("from") || item.subscription.equals("both"))
                    && !blocks(local(item.jid), s.bareJid()) && !blocks(s.user, item.jid)) {
                for (Session c : sessionsOf(local(item.jid))) {
                    if (c.available) {
                        c.send(p.copy().attr("to", c.jid));
                    }
                }
            }
        }
        for (Session own : sessionsOf(s.user)) {
            if (own != s && own.available) {
                own.send(p.copy().attr("to", own.jid));
            }
        }
    }

    /** After a new mutual subscription: each side gets the other's current presence. */
    private void exchangePresence(String a, String b) {
        for (Session sa : sessionsOf(a)) {
            for (Session sb : sessionsOf(b)) {
                if (sa.available && sb.available) {
                    sb.send(sa.presence.copy().attr("to", sb.jid));
                    sa.send(sb.presence.copy().attr("to", sa.jid));
                }
            }
        }
    }

    private void unavailableBetween(String a, String b) {
        for (Session sa : sessionsOf(a)) {
            for (Session sb : sessionsOf(b)) {
                sb.send(new El("presence").attr("type", "unavailable").attr("from", sa.jid).attr("to", sb.jid));
                sa.send(new El("presence").attr("type", "unavailable").attr("from", sb.jid).attr("to", sa.jid));
            }
        }
    }

    private void subscription(Session s, El p, String type, String contactJid) {
        if (!isUser(contactJid)) {
            return;
        }
        String contact = local(contactJid);
        String me = s.bareJid();
        El fwd = new El("presence").attr("type", type).attr("from", me).attr("to", contactJid);
        switch (type) {
            case "subscribe": {
                if (sees(s.user, contact)) {
                    s.send(new El("presence").attr("type", "subscribed").attr("from", contactJid).attr("to", me));
                    return;
                }
                Store.Item item = store.roster(s.user).get(contactJid);
                if (item == null) {
                    item = new Store.Item();
                    item.jid = contactJid;
                    store.roster(s.user).put(contactJid, item);
                }
                item.ask = "subscribe";
                rosterPush(s.user, item);
                if (blocks(contact, me)) {
                    return;
                }
                break;
            }
            case "subscribed":
                setSubscription(s.user, contactJid, null, true);
                setSubscription(contact, me, true, null);
                for (Session own : sessionsOf(s.user)) {
                    if (own.available) {
                        sendTo(contactJid, own.presence.copy().attr("to", contactJid));
                    }
                }
                break;
            case "unsubscribe":
                setSubscription(s.user, contactJid, false, null);
                setSubscription(contact, me, null, false);
                break;
            case "unsubscribed":
                setSubscription(s.user, contactJid, null, false);
                setSubscription(contact, me, false, null);
                for (Session own : sessionsOf(s.user)) {
                    sendTo(contactJid, new El("presence").attr("type", "unavailable").attr("from", own.jid)
                            .attr("to", contactJid));
                }
                break;
            default:
                return;
        }
        if (best(contact).isEmpty()) {
            store.offline.computeIfAbsent(contact, k -> new ArrayList<>())
                    .add(new Store.Stamped(System.currentTimeMillis(), fwd.toString()));
        } else {
            sendTo(contactJid, fwd);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Messages

    boolean blocks(String user, String jid) {
        Set<String> list = store.blocked.get(user);
        return list != null && (list.contains(bare(jid)) || list.contains(jid) || list.contains(host(jid)));
    }

    private void message(Session s, El m) {
        String to = m.attr("to");
        if (to == null || muc.serves(to) || pubsub.serves(to)) {
            if (to != null && muc.serves(to)) {
                muc.message(s, m);
            }
            return;
        }
        String user = local(to);
        if (!isUser(to)) {
            reply(s, m, 503, "cancel", "service-unavailable");
            return;
        }
        if (blocks(user, s.bareJid()) || blocks(s.user, to)) {
            return;
        }
        deliver(user, to, m);
    }

    /** Routes a message to a user: its named session, else its best sessions, else offline. */
    void deliver(String user, String to, El m) {
        String type = m.attr("type");
        if (resource(to) != null) {
            Session target = session(to);
            if (target != null && target.available) {
                target.send(m);
                return;
            }
        }
        List<Session> targets = best(user);
        if (!targets.isEmpty()) {
            for (Session t : targets) {
                t.send(m);
            }
            return;
        }
        boolean chatStateOnly = m.child("body") == null && m.child("subject") == null
                && m.child("x") == null && m.children().size() <= 2
                && m.children().stream().allMatch(k -> "http://jabber.org/protocol/chatstates".equals(k.ns)
                || k.name.equals("thread"));
        if ((type == null || type.equals("chat") || type.equals("normal")) && !chatStateOnly) {
            store.offline.computeIfAbsent(user, k -> new ArrayList<>())
                    .add(new Store.Stamped(System.currentTimeMillis(), m.toString()));
        }
    }

    private void deliverOffline(Session s) {
        List<Store.Stamped> list = store.offline.remove(s.user);
        if (list == null) {
            return;
        }
        for (Store.Stamped st : list) {
            El m = El.parse(st.xml, "jabber:client");
            if (m.name.equals("message")) {
                m.sub("delay", "urn:xmpp:delay").attr("from", domain).attr("stamp", Instant.ofEpochMilli(st.time).toString());
            }
            s.send(m);
        }
    }

    // ---------------------------------------------------------------------------------------
    // IQs

    private void iq(Session s, El iq) {
        String to = iq.attr("to");
        String type = iq.attr("type");
        El q = iq.first();
        if (to != null && muc.serves(to)) {
            muc.iq(s, iq, q);
            return;
        }
        if (to != null && pubsub.serves(to)) {
            pubsub.iq(s, iq, q);
            return;
        }
        boolean toServer = to == null || to.equalsIgnoreCase(domain) || bare(to).equalsIgnoreCase(s.bareJid())
                && resource(to) == null;
        if (!toServer) {
            userIq(s, iq, q);
            return;
        }
        if ("result".equals(type) || "error".equals(type) || q == null) {
            return;
        }
        String ns = q.ns == null ? "" : q.ns;
        if (services != null && services.handles(ns)) {
            services.iq(s, iq, q);
            return;
        }
        switch (ns) {
            case ROSTER:
                roster(s, iq, q);
                return;
            case "jabber:iq:register":
                register(s, iq, q);
                return;
            case "urn:ietf:params:xml:ns:xmpp-session":
            case "urn:xmpp:ping":
                s.send(result(iq));
                return;
            case "jabber:iq:last": {
                El r = result(iq);
                r.sub("query", "jabber:iq:last").attr("seconds", (System.currentTimeMillis() - started) / 1000);
                s.send(r);
                return;
            }
            case "http://jabber.org/protocol/disco#info": {
                El r = result(iq);
                El rq = r.sub("query", ns);
                rq.sub("identity").attr("category", "server").attr("type", "im").attr("name", "stand-in");
                for (String f : new String[] {"http://jabber.org/protocol/disco#info",
                        "http://jabber.org/protocol/disco#items", "jabber:iq:register", ROSTER, "jabber:iq:last",
                        "urn:xmpp:ping", "urn:xmpp:blocking", "msgoffline"}) {
                    rq.sub("feature").attr("var", f);
                }
                s.send(r);
                return;
            }
            case "http://jabber.org/protocol/disco#items": {
                El r = result(iq);
                El rq = r.sub("query", ns);
                rq.sub("item").attr("jid", muc.service).attr("name", "Rooms");
                rq.sub("item").attr("jid", pubsub.service).attr("name", "Nodes");
                s.send(r);
                return;
            }
            case "urn:xmpp:blocking":
                blocking(s, iq, q);
                return;
            default:
                break;
        }
        if (ns.startsWith(NS_IQ)) {
            appIq(s, iq, q, ns.substring(NS_IQ.length()));
        } else {
            reply(s, iq, 503, "cancel", "service-unavailable");
        }
    }

    /** An IQ to another user: answered for it where the server knows, else routed to it. */
    private void userIq(Session s, El iq, El q) {
        String to = iq.attr("to");
        String type = iq.attr("type");
        if (!isUser(to) || blocks(local(to), s.bareJid())) {
            reply(s, iq, 503, "cancel", "service-unavailable");
            return;
        }
        String ns = q == null ? "" : q.ns;
        if (resource(to) == null && ("get".equals(type) || "set".equals(type))) {
            if ("jabber:iq:last".equals(ns)) {
                long seconds = sessionsOf(local(to)).isEmpty() && store.lastSeen.containsKey(local(to))
                        ? (System.currentTimeMillis() - store.lastSeen.get(local(to))) / 1000 : 0;
                El r = result(iq);
                r.sub("query", ns).attr("seconds", seconds);
                s.send(r);
                return;
            }
            if ("http://jabber.org/protocol/disco#info".equals(ns)) {
                El r = result(iq);
                r.sub("query", ns).sub("identity").attr("category", "account").attr("type", "registered");
                s.send(r);
                return;
            }
        }
        Session target = resource(to) != null ? session(to) : null;
        if (target == null && resource(to) == null) {
            List<Session> best = best(local(to));
            target = best.isEmpty() ? null : best.get(0);
        }
        if (target == null) {
            reply(s, iq, 503, "cancel", "service-unavailable");
        } else {
            target.send(iq);
        }
    }

    private void blocking(Session s, El iq, El q) {
        Set<String> list = store.blocked.computeIfAbsent(s.user, k -> new java.util.TreeSet<>());
        if (q.name.equals("blocklist")) {
            El r = result(iq);
            El rq = r.sub("blocklist", "urn:xmpp:blocking");
            for (String jid : list) {
                rq.sub("item").attr("jid", jid);
            }
            s.send(r);
            return;
        }
        List<El> items = q.children("item");
        if (q.name.equals("block")) {
            for (El item : items) {
                list.add(bare(item.attr("jid")));
            }
        } else if (items.isEmpty()) {
            list.clear();
        } else {
            for (El item : items) {
                list.remove(bare(item.attr("jid")));
            }
        }
        s.send(result(iq));
    }

    // ---------------------------------------------------------------------------------------
    // The app's own account IQs (quarivik:jeeoplus:iq:*)

    /** The user named by a request item: its username or jid attribute, or its text. */
    private static String named(El q) {
        for (El item : q.children()) {
            String v = item.attr("username") != null ? item.attr("username") : item.attr("jid");
            if (v == null && !item.text().trim().isEmpty()) {
                v = item.text().trim();
            }
            if (v != null) {
                return v.trim();
            }
        }
        return "";
    }

    private void appIq(Session s, El iq, El q, String kind) {
        El r = result(iq);
        El rq = r.sub("query", q.ns);
        switch (kind) {
            case "userdata": {
                String user = local(toBare(named(q)));
                Store.Account a = store.accounts.get(user);
                El item = rq.sub("item");
                item.attr("region", a == null ? "" : a.get("region")).attr("phone", a == null ? "" : a.get("phoneno"))
                        .attr("username", a == null ? "" : user)
                        .attr("profilename", a == null ? "" : a.get("displayname"))
                        .attr("status", a == null ? "" : a.get("statusmessage"))
                        .attr("image", a == null ? "" : a.get("profileimage"))
                        .attr("profilevideourl", a == null ? "" : a.get("profilevideourl"));
                break;
            }
            case "userdata:registeredphone": {
                String user = named(q).isEmpty() ? s.user : local(toBare(named(q)));
                Store.Account a = store.accounts.get(user);
                rq.sub("item").attr("region", a == null ? "" : a.get("region"))
                        .attr("phone", a == null ? "" : a.get("phoneno")).attr("username", a == null ? "" : user);
                break;
            }
            case "registereduser":
                for (El item : q.children("item")) {
                    Store.Account a = store.byPhone(item.attr("region") == null ? "" : item.attr("region"),
                            item.attr("phone") == null ? "" : item.attr("phone"));
                    if (a != null) {
                        rq.sub("item").attr("region", a.get("region")).attr("phone", a.get("phoneno"))
                                .attr("username", a.get("username"));
                    }
                }
                break;
            case "updateprofile": {
                Store.Account a = store.accounts.get(s.user);
                for (El item : q.children()) {
                    Map<String, String> values = new TreeMap<>();
                    if (item.attr("name") != null && item.attr("value") != null) {
                        values.put(item.attr("name"), item.attr("value"));
                    } else if (item.attrs.size() > (item.attrs.containsKey("xmlns") ? 1 : 0)) {
                        values.putAll(item.attrs);
                    } else {
                        values.put(item.name, item.text().trim());
                    }
                    for (Map.Entry<String, String> e : values.entrySet()) {
                        if (PROFILE_FIELDS.contains(e.getKey())) {
                            a.fields.put(e.getKey(), e.getValue());
                        }
                    }
                }
                s.send(r);
                profileChanged(s.user);
                return;
            }
            case "version":
                rq.sub("item").attr("version", appVersion.get("version")).attr("description", appVersion.get("description"));
                break;
            case "rewards": {
                Store.Account a = store.accounts.get(s.user);
                for (El item : q.children("item")) {
                    String id = item.attr("id");
                    if ("invitecode".equals(id)) {
                        if (a.inviteCode == null) {
                            a.inviteCode = inviteCode();
                        }
                        rq.sub("item").attr("id", id).attr("value", a.inviteCode);
                    } else if ("referredbycode".equals(id)) {
                        if (item.attr("value") != null) {
                            a.fields.put("referredbycode", item.attr("value"));
                        }
                        rq.sub("item").attr("id", id).attr("value", a.get("referredbycode"));
                    }
                }
                break;
            }
            default:
                if (!kind.startsWith("metrics:")) {
                    reply(s, iq, 503, "cancel", "service-unavailable");
                    return;
                }
                record("metrics.log", s.jid + " " + q);
                rq.kids.clear();
                break;
        }
        s.send(r);
    }

    private String inviteCode() {
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        java.util.Random random = new java.util.Random();
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                sb.append(chars.charAt(random.nextInt(chars.length())));
            }
            boolean used = false;
            for (Store.Account a : store.accounts.values()) {
                used |= sb.toString().equals(a.inviteCode);
            }
            if (!used) {
                return sb.toString();
            }
        }
    }

    /** Contacts that see this user get its new roster item. */
    private void profileChanged(String user) {
        for (Iterator<Map.Entry<String, Map<String, Store.Item>>> it = store.rosters.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Map<String, Store.Item>> e = it.next();
            Store.Item item = e.getValue().get(jidOf(user));
            if (item != null) {
                rosterPush(e.getKey(), item);
            }
        }
    }

    /** Appends a line to a log file in the data folder (metrics, SMS, crash reports). */
    void record(String file, String line) {
        try {
            Files.write(dataDir.resolve(file), (Instant.now() + " " + line.replace('\n', ' ') + "\n")
                    .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            Main.log("cannot write " + file + ": " + e);
        }
    }
}
