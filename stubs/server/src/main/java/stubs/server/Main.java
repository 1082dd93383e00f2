package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the app's own server (which can't be had): XMPP on port 5222 and, for the HTTP
 * services the app reaches by host name, HTTP on 80 and HTTPS on 443, all on one address.
 * Arguments: the seed data folder (stubs/server/data) and the state folder (accounts, rooms,
 * uploads, logs); system property "bind" gives the address (default 127.0.0.1).
 */
public final class Main {

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "data").toAbsolutePath();
        Path state = Paths.get(args.length > 1 ? args[1] : "var").toAbsolutePath();
        Files.createDirectories(state);
        InetAddress bind = InetAddress.getByName(System.getProperty("bind", "127.0.0.1"));
        Xmpp xmpp = start(data, state, bind, Integer.parseInt(System.getProperty("xmpp.port", "5222")));
        log("listening on " + bind.getHostAddress() + ", domain " + xmpp.domain);
        Thread.currentThread().join();
    }

    /** Starts the XMPP side on a port (0: any free one, see xmppPort). */
    static Xmpp start(Path data, Path state, InetAddress bind, int port) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(data.resolve("server.properties"))) {
            settings.load(in);
        }
        Map<String, String> appVersion = new TreeMap<>();
        appVersion.put("version", settings.getProperty("app.version"));
        appVersion.put("description", settings.getProperty("app.version.description"));
        Store store = Store.load(state);
        Xmpp xmpp = new Xmpp(settings.getProperty("domain"), store, state, appVersion);
        xmpp.port = xmpp.listen(bind, port);
        return xmpp;
    }

    static synchronized void log(String line) {
        System.out.println(LocalTime.now() + " " + line);
    }

    private Main() {
    }
}
