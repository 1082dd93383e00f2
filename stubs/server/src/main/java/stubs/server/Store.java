/*
 * load reads state.json from the given folder with Gson, or starts an empty Store when the file is
 * absent, and records the path in the transient file field, which Gson neither writes nor reads,
 * so save works only on a Store obtained from load. save writes the whole object to a sibling
 * temporary file and then moves it over state.json in one atomic step.
 */
package stubs.server;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Stand-in server: everything it keeps between runs (accounts, rosters, offline stanzas, rooms,
 * nodes, bookings, ...), saved as one JSON file in the data folder after each change.
 */
final class Store {

    static final class Account {
        /** The registration fields as sent (username, password, region, phoneno, email, ...). */
        Map<String, String> fields = new TreeMap<>();
        String inviteCode;
        long created;

        String get(String key) {
            String v = fields.get(key);
            return v == null ? "" : v;
        }
    }

    static final class Item {
        String jid;
        String name;
        String subscription = "none";
        String ask;
        List<String> groups = new ArrayList<>();
    }

    static final class Room {
        String jid;
        Map<String, String> config = new TreeMap<>();
        String subject;
        String subjectFrom;
        /** bare JID -> owner | admin | member */
        Map<String, String> affiliations = new TreeMap<>();
        /** bare JID -> when its last stay in the room ended (history after it is sent on join) */
        Map<String, Long> left = new TreeMap<>();
        List<Stamped> history = new ArrayList<>();
    }

    static final class Stamped {
        long time;
        String xml;

        Stamped(long time, String xml) {
            this.time = time;
            this.xml = xml;
        }
    }

    static final class Node {
        String id;
        String owner;
        Map<String, String> config = new TreeMap<>();
        /** oldest first */
        List<PItem> items = new ArrayList<>();
        List<Sub> subs = new ArrayList<>();
    }

    static final class PItem {
        String id;
        String payload;
        long time;
    }

    static final class Sub {
        String jid;
        String subid;
    }

    static final class Booking {
        String id;
        Map<String, String> request = new TreeMap<>();
        long created;
        String state;
    }

    Map<String, Account> accounts = new TreeMap<>();
    Map<String, Map<String, Item>> rosters = new TreeMap<>();
    Map<String, List<Stamped>> offline = new TreeMap<>();
    Map<String, TreeSet<String>> blocked = new TreeMap<>();
    Map<String, Long> lastSeen = new TreeMap<>();
    Map<String, Room> rooms = new TreeMap<>();
    Map<String, Node> nodes = new TreeMap<>();
    Map<String, Booking> bookings = new TreeMap<>();
    /** node name + ":" + story time -> stat name -> count */
    Map<String, Map<String, Integer>> stats = new TreeMap<>();
    /** uploaded file name -> downloads left (absent: no limit) */
    Map<String, Integer> downloadsLeft = new LinkedHashMap<>();
    long nextId = 1;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private transient Path file;

    static Store load(Path dir) throws IOException {
        Path file = dir.resolve("state.json");
        Store s;
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                s = GSON.fromJson(r, Store.class);
            }
        } else {
            s = new Store();
        }
        s.file = file;
        return s;
    }

    void save() {
        Path tmp = file.resolveSibling("state.json.tmp");
        try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            GSON.toJson(this, w);
        } catch (IOException e) {
            throw new IllegalStateException("cannot save " + file, e);
        }
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("cannot save " + file, e);
        }
    }

    String newId(String prefix) {
        return prefix + (nextId++);
    }

    Map<String, Item> roster(String user) {
        return rosters.computeIfAbsent(user, k -> new TreeMap<>());
    }

    Account byPhone(String region, String phone) {
        for (Account a : accounts.values()) {
            if (a.get("region").equals(region) && a.get("phoneno").equals(phone)) {
                return a;
            }
        }
        return null;
    }

    /** The account registered with the e-mail that the user name is made from (the app's JID node escaping). */
    Account byEmail(String userName) {
        for (Account a : accounts.values()) {
            if (StringUtils.escapeNode(a.get("email").toLowerCase(Locale.US)).equals(userName)) {
                return a;
            }
        }
        return null;
    }
}
