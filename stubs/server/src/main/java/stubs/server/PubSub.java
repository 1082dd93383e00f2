package stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: publish-subscribe (XEP-0060) on pubsub.&lt;domain&gt;: leaf nodes created with a
 * configuration, items kept up to the node's max_items (oldest first), subscriptions, headline
 * event notifications for publish, purge and delete, and node discovery. The server publishes
 * items of its own through publish(...).
 */
final class PubSub {
    static final String NS = "http://jabber.org/protocol/pubsub";
    static final String OWNER = NS + "#owner";
    static final String EVENT = NS + "#event";
    static final String CONFIG = "pubsub#";
    private static final int DEFAULT_MAX_ITEMS = 10;

    final Xmpp x;
    final String service;

    PubSub(Xmpp x) {
        this.x = x;
        this.service = "pubsub." + x.domain;
    }

    boolean serves(String jid) {
        return Xmpp.host(jid).equals(service);
    }

    private int maxItems(Store.Node n) {
        try {
            return Integer.parseInt(n.config.get(CONFIG + "max_items"));
        } catch (RuntimeException e) {
            return DEFAULT_MAX_ITEMS;
        }
    }

    /** Creates a node owned by `owner` (a bare JID, or the domain for the server's own nodes). */
    Store.Node create(String id, String owner, Map<String, String> config) {
        Store.Node n = new Store.Node();
        n.id = id;
        n.owner = owner;
        n.config.put(CONFIG + "access_model", "open");
        n.config.put(CONFIG + "publish_model", "publishers");
        n.config.put(CONFIG + "max_items", Integer.toString(DEFAULT_MAX_ITEMS));
        n.config.put(CONFIG + "persist_items", "1");
        n.config.putAll(config);
        x.store.nodes.put(id, n);
        return n;
    }

    /** Stores an item (replacing one with the same id), trims the node and notifies subscribers. */
    void publish(Store.Node n, String itemId, String payloadXml) {
        n.items.removeIf(i -> i.id.equals(itemId));
        Store.PItem item = new Store.PItem();
        item.id = itemId;
        item.payload = payloadXml;
        item.time = System.currentTimeMillis();
        n.items.add(item);
        while (n.items.size() > Math.max(1, maxItems(n))) {
            n.items.remove(0);
        }
        El ev = new El("event", EVENT);
        El items = ev.sub("items").attr("node", n.id);
        El it = items.sub("item").attr("id", itemId);
        if (!"0".equals(n.config.get(CONFIG + "deliver_payloads")) && payloadXml != null) {
            it.add(new El.Raw(payloadXml));
        }
        notifySubscribers(n, ev);
    }

    private void notifySubscribers(Store.Node n, El event) {
        for (Store.Sub sub : n.subs) {
            El m = new El("message").attr("from", service).attr("to", sub.jid).attr("type", "headline")
                    .attr("id", x.store.newId("ev"));
            m.add(event.copy());
            x.sendTo(sub.jid, m);
        }
    }

    void accountRemoved(String bareJid) {
        for (Store.Node n : x.store.nodes.values()) {
            n.subs.removeIf(sub -> Xmpp.bare(sub.jid).equals(bareJid));
        }
    }

    void iq(Xmpp.Session s, El iq, El q) {
        String type = iq.attr("type");
        if (q == null || "result".equals(type) || "error".equals(type)) {
            return;
        }
        String ns = q.ns == null ? "" : q.ns;
        El r = x.result(iq);
        if (ns.endsWith("disco#info") || ns.endsWith("disco#items")) {
            disco(s, iq, q, r);
            return;
        }
        if (!ns.equals(NS) && !ns.equals(OWNER)) {
            x.reply(s, iq, 503, "cancel", "service-unavailable");
            return;
        }
        El op = q.first();
        if (op == null) {
            x.reply(s, iq, 400, "modify", "bad-request");
            return;
        }
        String nodeId = op.attr("node");
        Store.Node n = nodeId == null ? null : x.store.nodes.get(nodeId);
        boolean owner = n != null && (n.owner.equals(s.bareJid()));
        if (op.name.equals("create")) {
            // Without a node id this answers conflict; an XEP-0060 service instead either creates
            // an instant node with a generated id or replies not-acceptable with nodeid-required.
            if (nodeId == null || n != null) {
                x.reply(s, iq, 409, "cancel", "conflict");
                return;
            }
            Map<String, String> config = new java.util.TreeMap<>();
            El configure = q.child("configure");
            El form = configure == null ? null : configure.child("x", "jabber:x:data");
            if (form != null) {
                readForm(form, config);
            }
            create(nodeId, s.bareJid(), config);
            s.send(r);
            return;
        }
        if (n == null && !op.name.equals("subscriptions")) {
            x.reply(s, iq, 404, "cancel", "item-not-found");
            return;
        }
        El rp = r.sub("pubsub", ns);
        switch (op.name) {
            case "publish": {
                boolean subscriber = n.subs.stream().anyMatch(sub -> Xmpp.bare(sub.jid).equals(s.bareJid()));
                String model = n.config.get(CONFIG + "publish_model");
                if (!owner && !"open".equals(model) && !("subscribers".equals(model) && subscriber)) {
                    x.reply(s, iq, 403, "auth", "forbidden");
                    return;
                }
                El pubItem = rp.sub("publish").attr("node", n.id);
                for (El item : op.children("item")) {
                    String id = item.attr("id") != null ? item.attr("id") : x.store.newId("item");
                    El payload = item.first();
                    publish(n, id, payload == null ? null : payload.toString());
                    pubItem.sub("item").attr("id", id);
                }
                break;
            }
            // The node's access_model is never checked here or in subscribe, so every requester
            // gets the items and can subscribe whatever the configuration says; an XEP-0060
            // service enforces the access model, for example presence or whitelist.
            case "items": {
                El items = rp.sub("items").attr("node", n.id);
                List<El> wanted = op.children("item");
                List<Store.PItem> list = n.items;
                if (op.attr("max_items") != null) {
                    // the last k, newest first (the app reverses them to handle the oldest first)
                    int k = Integer.parseInt(op.attr("max_items"));
                    list = new ArrayList<>(list.subList(Math.max(0, list.size() - k), list.size()));
                    Collections.reverse(list);
                }
                for (Store.PItem item : list) {
                    boolean want = wanted.isEmpty() || wanted.stream().anyMatch(w -> item.id.equals(w.attr("id")));
                    if (want) {
                        El it = items.sub("item").attr("id", item.id);
                        if (item.payload != null) {
                            it.add(new El.Raw(item.payload));
                        }
                    }
                }
                break;
            }
            // The requested jid is taken as given, with no check that its bare JID matches the
            // requester's; an XEP-0060 service rejects a subscription made for another JID with a
            // bad-request error.
            case "subscribe": {
                String jid = op.attr("jid") == null ? s.jid : op.attr("jid");
                Store.Sub sub = new Store.Sub();
                sub.jid = jid;
                sub.subid = x.store.newId("sub");
                n.subs.add(sub);
                rp.sub("subscription").attr("node", n.id).attr("jid", jid).attr("subid", sub.subid)
                        .attr("subscription", "subscribed");
                break;
            }
            case "unsubscribe": {
                String jid = op.attr("jid") == null ? s.jid : op.attr("jid");
                String subid = op.attr("subid");
                boolean removed = n.subs.removeIf(sub -> sub.jid.equals(jid) && (subid == null || subid.equals(sub.subid)));
                if (!removed) {
                    x.reply(s, iq, 400, "modify", "unexpected-request");
                    return;
                }
                rp.kids.clear();
                r.kids.clear();
                break;
            }
            case "subscriptions": {
                El subs = rp.sub("subscriptions").attr("node", nodeId);
                for (Store.Node node : x.store.nodes.values()) {
                    if (nodeId != null && !node.id.equals(nodeId)) {
                        continue;
                    }
                    for (Store.Sub sub : node.subs) {
                        if (ns.equals(OWNER) ? owner : Xmpp.bare(sub.jid).equals(s.bareJid())) {
                            subs.sub("subscription").attr("node", node.id).attr("jid", sub.jid).attr("subid", sub.subid)
                                    .attr("subscription", "subscribed");
                        }
                    }
                }
                break;
            }
            case "configure": {
                if (!owner) {
                    x.reply(s, iq, 403, "auth", "forbidden");
                    return;
                }
                El form = op.child("x", "jabber:x:data");
                if ("set".equals(type) && form != null) {
                    readForm(form, n.config);
                    r.kids.clear();
                } else {
                    El f = rp.sub("configure").attr("node", n.id).sub("x", "jabber:x:data").attr("type", "form");
                    f.sub("field").attr("var", "FORM_TYPE").attr("type", "hidden").sub("value").text(NS + "#node_config");
                    for (Map.Entry<String, String> e : n.config.entrySet()) {
                        f.sub("field").attr("var", e.getKey()).sub("value").text(e.getValue());
                    }
                }
                break;
            }
            case "purge":
            case "delete": {
                if (!owner) {
                    x.reply(s, iq, 403, "auth", "forbidden");
                    return;
                }
                El ev = new El("event", EVENT);
                ev.sub(op.name).attr("node", n.id);
                if (op.name.equals("purge")) {
                    n.items.clear();
                    notifySubscribers(n, ev);
                } else {
                    notifySubscribers(n, ev);
                    x.store.nodes.remove(n.id);
                }
                r.kids.clear();
                break;
            }
            default:
                x.reply(s, iq, 501, "cancel", "feature-not-implemented");
                return;
        }
        s.send(r);
    }

    private static void readForm(El form, Map<String, String> config) {
        for (El field : form.children("field")) {
            String var = field.attr("var");
            if (var != null && var.startsWith(CONFIG)) {
                String value = field.childText("value");
                config.put(var, "true".equals(value) ? "1" : "false".equals(value) ? "0" : value == null ? "" : value);
            }
        }
    }

    private void disco(Xmpp.Session s, El iq, El q, El r) {
        String nodeId = q.attr("node");
        El rq = r.sub("query", q.ns).attr("node", nodeId);
        if (q.ns.endsWith("disco#info")) {
            if (nodeId == null) {
                rq.sub("identity").attr("category", "pubsub").attr("type", "service").attr("name", "Nodes");
                rq.sub("feature").attr("var", NS);
            } else {
                Store.Node n = x.store.nodes.get(nodeId);
                if (n == null) {
                    x.reply(s, iq, 404, "cancel", "item-not-found");
                    return;
                }
                rq.sub("identity").attr("category", "pubsub").attr("type", "leaf");
                rq.sub("feature").attr("var", NS);
            }
        } else if (nodeId == null) {
            for (Store.Node n : x.store.nodes.values()) {
                rq.sub("item").attr("jid", service).attr("node", n.id);
            }
        } else {
            Store.Node n = x.store.nodes.get(nodeId);
            if (n == null) {
                x.reply(s, iq, 404, "cancel", "item-not-found");
                return;
            }
            for (Iterator<Store.PItem> it = n.items.iterator(); it.hasNext(); ) {
                rq.sub("item").attr("jid", service).attr("name", it.next().id);
            }
        }
        s.send(r);
    }
}
