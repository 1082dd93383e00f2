package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the app's own server (which can't be had): XMPP on port 5222, and HTTP on 80 and
 * HTTPS on 443 for the services the app reaches by host name, all on one address.
 * Arguments: the seed data folder (stubs/server/data) and the state folder (accounts, rooms,
 * uploads, logs). System property "bind" gives the address (default 127.0.0.1). Once it listens
 * it writes, in the state folder, "hosts" (the host names the app uses, for -Djdk.net.hosts.file),
 * "truststore.p12" (its certificate, for -Djavax.net.ssl.trustStore) and "ready".
 */
public final class Main {
    /** Every host name the app's code names, each answered here. */
    static final List<String> HOSTS = Arrays.asList("files.example", "cdn.example", "storage.example",
            "cdn.media-host.example", "shopping.example", "appserver.example", "crashreports.example", "app.example",
            "links.app.example", "applink.example", "www.company.example", "drive.chat.example", "cdn.chat.example",
            "mail.example", "chat.example", "conference.chat.example", "pubsub.chat.example", "control.msg91.com",
            "api.uber.com", "book.olacabs.com", "secure.booking.com", "www.booking.com", "www.zomato.com",
            "maps.google.com");

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "data").toAbsolutePath();
        Path state = Paths.get(args.length > 1 ? args[1] : "var").toAbsolutePath();
        Files.createDirectories(state);
        Files.deleteIfExists(state.resolve("ready"));
        InetAddress bind = InetAddress.getByName(System.getProperty("bind", "127.0.0.1"));
        Xmpp xmpp = start(data, state, bind, 5222, 80, 443);
        // the machine's own name too, so that lookups of the local host still work with this file
        Files.write(state.resolve("hosts"), (bind.getHostAddress() + " localhost " + InetAddress.getLocalHost().getHostName()
                + " " + String.join(" ", HOSTS) + "\n").getBytes(StandardCharsets.UTF_8));
        Files.write(state.resolve("ready"), new byte[0]);
        log("listening on " + bind.getHostAddress() + ", domain " + xmpp.domain);
        Thread.currentThread().join();
    }

    /** Starts everything; ports 0 take any free port (see Xmpp.port, httpPort, httpsPort); HTTP -1: none. */
    static Xmpp start(Path data, Path state, InetAddress bind, int xmppPort, int httpPort, int httpsPort) throws Exception {
        Properties settings = load(data.resolve("server.properties"));
        Map<String, String> appVersion = new TreeMap<>();
        appVersion.put("version", settings.getProperty("app.version"));
        appVersion.put("description", settings.getProperty("app.version.description"));
        Map<String, String> cabs = new TreeMap<>();
        load(data.resolve("dotcabs.properties")).forEach((k, v) -> cabs.put((String) k, (String) v));
        Store store = Store.load(state);
        Xmpp xmpp = new Xmpp(settings.getProperty("domain"), store, state, appVersion);
        synchronized (xmpp) {
            xmpp.feeds = new Feeds(xmpp, data);
            xmpp.services = new Services(xmpp, data, cabs);
        }
        if (httpPort >= 0) {
            Http http = new Http(xmpp, data, state, cabs);
            xmpp.httpPort = http.listen(bind, httpPort, null);
            xmpp.httpsPort = http.listen(bind, httpsPort, Tls.make(state, bind.getHostAddress(), HOSTS));
        }
        xmpp.port = xmpp.listen(bind, xmppPort);
        return xmpp;
    }

    private static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return p;
    }

    static synchronized void log(String line) {
        System.out.println(LocalTime.now() + " " + line);
    }

    private Main() {
    }
}
