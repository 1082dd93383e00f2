/*
 * Runs the conference host's multi-user chat: Xmpp passes it the presences, messages and iqs sent
 * there, and it keeps who is in each room in memory while Store.Room holds the lasting state
 * (config, affiliations, subject, history and the time each member last left). A join creates a
 * missing room, exchanges presences with the occupants, then sends missed history and the subject.
 * Leaving, session end and losing membership all go through leave, which drops an empty room that
 * is not persistent.
 */
package stubs.server;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in server: multi-user chat (XEP-0045) on conference.&lt;domain&gt; as the app uses it. Rooms
 * are created by the first join (status 201), configured with the owner form, keep their subject
 * (sent on every join), their affiliations (changed in the admin or the owner namespace) and the
 * messages of the last days, which a member gets on joining for the time it was away.
 */
final class Muc {
    static final String MUC = "http://jabber.org/protocol/muc";
    static final String USER = MUC + "#user";
    static final String ADMIN = MUC + "#admin";
    static final String OWNER = MUC + "#owner";
    static final String CONFIG = "muc#roomconfig_";
    private static final String[] BOOLEANS = {"changesubject", "allowinvites", "publicroom", "persistentroom",
        "moderatedroom", "membersonly"};
    private static final int HISTORY = 200;

    final Xmpp x;
    final String service;
    /** room JID -> nick -> occupant */
    private final Map<String, Map<String, Occupant>> present = new TreeMap<>();

    static final class Occupant {
        String nick;
        Xmpp.Session s;
        El presence;
    }

    Muc(Xmpp x) {
        this.x = x;
        this.service = "conference." + x.domain;
    }

    boolean serves(String jid) {
        return Xmpp.host(jid).equals(service);
    }

    private static String roomOf(String jid) {
        return Xmpp.bare(jid).toLowerCase(Locale.ROOT);
    }

    private boolean on(Store.Room r, String key) {
        return "1".equals(r.config.get(CONFIG + key));
    }

    String affiliation(Store.Room r, String bareJid) {
        String a = r.affiliations.get(bareJid);
        return a == null ? "none" : a;
    }

    private String role(Store.Room r, String affiliation) {
        return affiliation.equals("owner") || affiliation.equals("admin") ? "moderator"
                : affiliation.equals("member") || !on(r, "moderatedroom") ? "participant" : "visitor";
    }

    private Map<String, Occupant> occupants(String room) {
        return present.computeIfAbsent(room, k -> new LinkedHashMap<>());
    }

    private Occupant occupant(String room, Xmpp.Session s) {
        for (Occupant o : occupants(room).values()) {
            if (o.s == s) {
                return o;
            }
        }
        return null;
    }

    /** The presence of occupant o as the room sends it to `to`. */
    private El presenceOf(Store.Room r, Occupant o, String to, String type) {
        El p = new El("presence").attr("from", r.jid + "/" + o.nick).attr("to", to).attr("type", type);
        if (type == null) {
            for (El kid : o.presence.children()) {
                if (kid.ns == null || !kid.ns.startsWith(MUC)) {
                    p.add(kid.copy());
                }
            }
        }
        String aff = affiliation(r, Xmpp.bare(o.s.jid));
        p.sub("x", USER).sub("item").attr("affiliation", aff).attr("role", type == null ? role(r, aff) : "none")
                .attr("jid", o.s.jid);
        return p;
    }

    private void broadcast(Store.Room r, El stanza) {
        for (Occupant o : occupants(r.jid).values()) {
            o.s.send(stanza.copy().attr("to", o.s.jid));
        }
    }

    // ---------------------------------------------------------------------------------------

    void presence(Xmpp.Session s, El p) {
        String room = roomOf(p.attr("to"));
        String nick = Xmpp.resource(p.attr("to"));
        String type = p.attr("type");
        Store.Room r = x.store.rooms.get(room);
        Occupant me = r == null ? null : occupant(room, s);
        if ("unavailable".equals(type)) {
            if (me != null) {
                leave(r, me, null);
            }
            return;
        }
        if (type != null) {
            return;
        }
        if (nick == null || nick.isEmpty()) {
            x.reply(s, p, 400, "modify", "jid-malformed");
            return;
        }
        // An occupant who sends presence under a new nick is refused with 406 here, whereas
        // XEP-0045 treats that presence as a change of nickname.
        if (me != null) {
            if (!me.nick.equals(nick)) {
                x.reply(s, p, 406, "modify", "not-acceptable");
                return;
            }
            me.presence = p.copy();
            for (Occupant o : occupants(room).values()) {
                o.s.send(presenceOf(r, me, o.s.jid, null));
            }
            return;
        }
        // A new room can be used at once, before the owner sends any configuration, whereas
        // XEP-0045 keeps a newly created room locked until the owner configures it or accepts it
        // as an instant room.
        boolean created = false;
        if (r == null) {
            r = new Store.Room();
            r.jid = room;
            r.affiliations.put(s.bareJid(), "owner");
            r.config.put(CONFIG + "roomname", Xmpp.local(room));
            r.config.put(CONFIG + "roomdesc", "");
            for (String b : BOOLEANS) {
                r.config.put(CONFIG + b, b.equals("changesubject") || b.equals("allowinvites") || b.equals("publicroom")
                        ? "1" : "0");
            }
            x.store.rooms.put(room, r);
            created = true;
        }
        String aff = affiliation(r, s.bareJid());
        Occupant holder = occupants(room).get(nick);
        if (on(r, "membersonly") && aff.equals("none")) {
            x.reply(s, p, 407, "auth", "registration-required");
            return;
        }
        if (holder != null && !Xmpp.bare(holder.s.jid).equals(s.bareJid())) {
            x.reply(s, p, 409, "cancel", "conflict");
            return;
        }
        if (holder != null) {
            occupants(room).remove(nick);
        }
        me = new Occupant();
        me.nick = nick;
        me.s = s;
        me.presence = p.copy();
        for (Occupant o : occupants(room).values()) {
            s.send(presenceOf(r, o, s.jid, null));
            o.s.send(presenceOf(r, me, o.s.jid, null));
        }
        occupants(room).put(nick, me);
        El self = presenceOf(r, me, s.jid, null);
        El ux = self.child("x", USER);
        ux.sub("status").attr("code", 110);
        if (created) {
            // Smack keeps the last status code: 201 must come last
            ux.sub("status").attr("code", 201);
        }
        s.send(self);
        // History is replayed only for the time since this bare JID last left, or since it was
        // made a member, and nothing on a first join. Any history element in the join presence is
        // ignored, unlike XEP-0045, where the room sends discussion history within the limits the
        // client asks for.
        Long since = r.left.remove(s.bareJid());
        if (since != null) {
            for (Store.Stamped h : r.history) {
                if (h.time > since) {
                    El m = El.parse(h.xml, "jabber:client").attr("to", s.jid);
                    m.sub("delay", "urn:xmpp:delay").attr("from", r.jid).attr("stamp", Instant.ofEpochMilli(h.time).toString());
                    s.send(m);
                }
            }
        }
        El subject = new El("message").attr("type", "groupchat")
                .attr("from", r.subjectFrom == null ? r.jid : r.jid + "/" + r.subjectFrom).attr("to", s.jid);
        subject.sub("subject").text(r.subject == null ? "" : r.subject);
        s.send(subject);
    }

    /** Takes an occupant out, with an extra status code (321: membership removed) if given. */
    private void leave(Store.Room r, Occupant me, Integer status) {
        for (Occupant o : occupants(r.jid).values()) {
            El p = presenceOf(r, me, o.s.jid, "unavailable");
            if (o == me) {
                p.child("x", USER).sub("status").attr("code", 110);
            }
            if (status != null) {
                // Smack keeps the last status code: the reason (321) must come after 110
                p.child("x", USER).sub("status").attr("code", status);
            }
            o.s.send(p);
        }
        occupants(r.jid).remove(me.nick);
        r.left.put(Xmpp.bare(me.s.jid), System.currentTimeMillis());
        if (occupants(r.jid).isEmpty() && !on(r, "persistentroom")) {
            present.remove(r.jid);
            x.store.rooms.remove(r.jid);
        }
    }

    void sessionEnded(Xmpp.Session s) {
        for (String room : new ArrayList<>(present.keySet())) {
            Occupant o = occupant(room, s);
            Store.Room r = x.store.rooms.get(room);
            if (o != null && r != null) {
                leave(r, o, null);
            }
        }
    }

    void accountRemoved(String bareJid) {
        for (Store.Room r : x.store.rooms.values()) {
            r.affiliations.remove(bareJid);
            r.left.remove(bareJid);
        }
    }

    // ---------------------------------------------------------------------------------------

    void message(Xmpp.Session s, El m) {
        String room = roomOf(m.attr("to"));
        Store.Room r = x.store.rooms.get(room);
        if (r == null) {
            x.reply(s, m, 404, "cancel", "item-not-found");
            return;
        }
        Occupant me = occupant(room, s);
        El ux = m.child("x", USER);
        if (ux != null && !ux.children("invite").isEmpty()) {
            for (El inv : ux.children("invite")) {
                invite(r, s, m, inv);
            }
            return;
        }
        if (me == null) {
            x.reply(s, m, 406, "modify", "not-acceptable");
            return;
        }
        String nick = Xmpp.resource(m.attr("to"));
        El out = m.copy().attr("from", r.jid + "/" + me.nick);
        if ("groupchat".equals(m.attr("type"))) {
            El subject = m.child("subject");
            String aff = affiliation(r, s.bareJid());
            if (subject != null && !on(r, "changesubject") && !role(r, aff).equals("moderator")) {
                x.reply(s, m, 403, "auth", "forbidden");
                return;
            }
            if (subject != null) {
                r.subject = subject.text();
                r.subjectFrom = me.nick;
            }
            out.attrs.remove("to");
            if (m.child("body") != null) {
                r.history.add(new Store.Stamped(System.currentTimeMillis(), out.toString()));
                while (r.history.size() > HISTORY) {
                    r.history.remove(0);
                }
            }
            broadcast(r, out);
        } else if (nick != null) {
            Occupant target = occupants(room).get(nick);
            if (target == null) {
                x.reply(s, m, 404, "cancel", "item-not-found");
            } else {
                target.s.send(out.attr("to", target.s.jid));
            }
        }
    }

    private void invite(Store.Room r, Xmpp.Session s, El m, El inv) {
        String to = inv.attr("to");
        if (to == null || !x.isUser(to)) {
            return;
        }
        El msg = new El("message").attr("from", r.jid).attr("to", Xmpp.bare(to)).attr("id", m.attr("id"));
        El i = msg.sub("x", USER).sub("invite").attr("from", s.bareJid());
        if (inv.child("reason") != null) {
            i.add(inv.child("reason").copy());
        }
        x.deliver(Xmpp.local(to), Xmpp.bare(to), msg);
    }

    // ---------------------------------------------------------------------------------------

    void iq(Xmpp.Session s, El iq, El q) {
        String type = iq.attr("type");
        if (q == null || "result".equals(type) || "error".equals(type)) {
            return;
        }
        String to = iq.attr("to");
        String ns = q.ns == null ? "" : q.ns;
        El result = x.result(iq);
        if (!to.contains("@")) {
            El rq = result.sub("query", ns);
            if (ns.endsWith("disco#info")) {
                rq.sub("identity").attr("category", "conference").attr("type", "text").attr("name", "Rooms");
                rq.sub("feature").attr("var", MUC);
            } else if (ns.endsWith("disco#items")) {
                for (Store.Room r : x.store.rooms.values()) {
                    if (on(r, "publicroom")) {
                        rq.sub("item").attr("jid", r.jid).attr("name", r.config.get(CONFIG + "roomname"));
                    }
                }
            } else {
                x.reply(s, iq, 503, "cancel", "service-unavailable");
                return;
            }
            s.send(result);
            return;
        }
        Store.Room r = x.store.rooms.get(roomOf(to));
        if (r == null || Xmpp.resource(to) != null) {
            x.reply(s, iq, r == null ? 404 : 503, "cancel", r == null ? "item-not-found" : "service-unavailable");
            return;
        }
        String aff = affiliation(r, s.bareJid());
        boolean manager = aff.equals("owner") || aff.equals("admin");
        if (ns.endsWith("disco#info")) {
            roomInfo(r, result.sub("query", ns));
            s.send(result);
            return;
        }
        if (ns.endsWith("disco#items")) {
            El rq = result.sub("query", ns);
            for (Occupant o : occupants(r.jid).values()) {
                rq.sub("item").attr("jid", r.jid + "/" + o.nick).attr("name", o.nick);
            }
            s.send(result);
            return;
        }
        if (!ns.equals(OWNER) && !ns.equals(ADMIN)) {
            x.reply(s, iq, 503, "cancel", "service-unavailable");
            return;
        }
        if (!manager && !(ns.equals(ADMIN) && "get".equals(type) && !aff.equals("none"))) {
            x.reply(s, iq, 403, "auth", "forbidden");
            return;
        }
        El rq = result.sub("query", ns);
        if ("get".equals(type)) {
            El want = q.child("item");
            if (want == null) {
                configForm(r, rq);
            } else {
                for (Map.Entry<String, String> e : r.affiliations.entrySet()) {
                    if (e.getValue().equals(want.attr("affiliation"))) {
                        rq.sub("item").attr("affiliation", e.getValue()).attr("jid", e.getKey());
                    }
                }
                for (Occupant o : occupants(r.jid).values()) {
                    String oaff = affiliation(r, Xmpp.bare(o.s.jid));
                    if (want.attr("affiliation") == null && role(r, oaff).equals(want.attr("role"))) {
                        rq.sub("item").attr("affiliation", oaff).attr("role", want.attr("role"))
                                .attr("jid", o.s.jid).attr("nick", o.nick);
                    }
                }
            }
            s.send(result);
            return;
        }
        El destroy = q.child("destroy");
        El form = q.child("x", "jabber:x:data");
        if (destroy != null) {
            for (Occupant o : new ArrayList<>(occupants(r.jid).values())) {
                El p = new El("presence").attr("type", "unavailable").attr("from", r.jid + "/" + o.nick).attr("to", o.s.jid);
                El ux = p.sub("x", USER);
                ux.sub("item").attr("affiliation", "none").attr("role", "none");
                ux.add(destroy.copy());
                o.s.send(p);
            }
            present.remove(r.jid);
            x.store.rooms.remove(r.jid);
        } else if (form != null) {
            if ("submit".equals(form.attr("type"))) {
                for (El field : form.children("field")) {
                    String var = field.attr("var");
                    String value = field.childText("value");
                    if (var != null && var.startsWith(CONFIG)) {
                        boolean bool = java.util.Arrays.asList(BOOLEANS).contains(var.substring(CONFIG.length()));
                        r.config.put(var, bool ? ("1".equals(value) || "true".equals(value) ? "1" : "0")
                                : value == null ? "" : value);
                    }
                }
            }
        } else {
            for (El item : q.children("item")) {
                if (item.attr("affiliation") != null && item.attr("jid") != null) {
                    setAffiliation(r, x.toBare(item.attr("jid")), item.attr("affiliation"));
                }
            }
        }
        rq.kids.clear();
        s.send(result);
    }

    private void setAffiliation(Store.Room r, String jid, String aff) {
        if (aff.equals("none")) {
            r.affiliations.remove(jid);
        } else {
            r.affiliations.put(jid, aff);
        }
        boolean here = false;
        for (Occupant o : new ArrayList<>(occupants(r.jid).values())) {
            if (Xmpp.bare(o.s.jid).equals(jid)) {
                here = true;
                if (aff.equals("none") && on(r, "membersonly")) {
                    leave(r, o, 321);
                } else {
                    for (Occupant other : occupants(r.jid).values()) {
                        other.s.send(presenceOf(r, o, other.s.jid, null));
                    }
                }
            }
        }
        if (!here && !aff.equals("none") && !r.left.containsKey(jid)) {
            // a new member gets the messages sent from now on when it first joins
            r.left.put(jid, System.currentTimeMillis());
        }
    }

    private void configForm(Store.Room r, El q) {
        El form = q.sub("x", "jabber:x:data").attr("type", "form");
        form.sub("title").text("Room configuration");
        form.sub("field").attr("var", "FORM_TYPE").attr("type", "hidden").sub("value").text(MUC + "#roomconfig");
        form.sub("field").attr("var", CONFIG + "roomname").attr("type", "text-single").attr("label", "Name")
                .sub("value").text(r.config.get(CONFIG + "roomname"));
        form.sub("field").attr("var", CONFIG + "roomdesc").attr("type", "text-single").attr("label", "Description")
                .sub("value").text(r.config.get(CONFIG + "roomdesc"));
        for (String b : BOOLEANS) {
            form.sub("field").attr("var", CONFIG + b).attr("type", "boolean").attr("label", b)
                    .sub("value").text(r.config.get(CONFIG + b));
        }
    }

    private void roomInfo(Store.Room r, El q) {
        q.sub("identity").attr("category", "conference").attr("type", "text").attr("name", r.config.get(CONFIG + "roomname"));
        q.sub("feature").attr("var", MUC);
        q.sub("feature").attr("var", on(r, "membersonly") ? "muc_membersonly" : "muc_open");
        q.sub("feature").attr("var", on(r, "moderatedroom") ? "muc_moderated" : "muc_unmoderated");
        q.sub("feature").attr("var", on(r, "persistentroom") ? "muc_persistent" : "muc_temporary");
        q.sub("feature").attr("var", on(r, "publicroom") ? "muc_public" : "muc_hidden");
        q.sub("feature").attr("var", "muc_nonanonymous");
        q.sub("feature").attr("var", "muc_unsecured");
        El form = q.sub("x", "jabber:x:data").attr("type", "result");
        form.sub("field").attr("var", "FORM_TYPE").attr("type", "hidden").sub("value").text(MUC + "#roominfo");
        form.sub("field").attr("var", "muc#roominfo_description").attr("label", "Description")
                .sub("value").text(r.config.get(CONFIG + "roomdesc"));
        form.sub("field").attr("var", "muc#roominfo_subject").attr("label", "Subject")
                .sub("value").text(r.subject == null ? "" : r.subject);
        form.sub("field").attr("var", "muc#roominfo_occupants").attr("label", "Occupants")
                .sub("value").text(Integer.toString(occupants(r.jid).size()));
    }
}
