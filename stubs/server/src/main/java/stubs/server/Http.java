/*
 * Accepts each connection on a new thread and parses a single request, taking params from the
 * query string and from a url-encoded or multipart body. It routes the request by its lower-cased
 * path, falling back to seed and stored files for GET and HEAD, then writes one answer before the
 * socket closes. Every use of x.store here happens while holding the Xmpp object's monitor.
 */
package stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;

/**
 * Stand-in server: the HTTP services the app reaches by host name (through a hosts file) and the
 * DotCabs pages it reaches by address: JeeODrive uploads and downloads, the story CDN and feed
 * catalogue, stats, moments, rewards, backgrounds, shopping's main page, the SMS API (recorded in
 * sms.log), crash reports (kept in crashreports/) and taxi bookings. Plain files are served from
 * the seed folder data/www/&lt;host&gt;/. One request per connection; every answer has a
 * Content-Length, and uploads answer with the file's URL as the reason phrase.
 */
final class Http {
    private final Xmpp x;
    private final Path www;
    private final Path files;
    private final Path cdn;
    private final Path reports;
    private final Map<String, String> cabs;

    static final class Request {
        String method;
        String path;
        String host;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Part> parts = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String param(String name) {
            Part p = parts.get(name);
            String v = p != null && p.filename == null ? new String(p.data, StandardCharsets.UTF_8) : params.get(name);
            return v == null ? "" : v.trim();
        }
    }

    static final class Part {
        String filename;
        byte[] data;
    }

    static final class Response {
        int code = 200;
        String reason = "OK";
        String type = "text/plain; charset=utf-8";
        byte[] body = new byte[0];

        /**
         * Only 200, 400, 403 and 404 get their usual reason phrase. Any other code goes out with
         * the phrase Error, such as the 500 that serve sends after a handler throws, where HTTP
         * would normally use Internal Server Error.
         */
        static Response text(int code, String text) {
            Response r = new Response();
            r.code = code;
            r.reason = code == 200 ? "OK" : code == 404 ? "Not Found" : code == 400 ? "Bad Request"
                    : code == 403 ? "Forbidden" : "Error";
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }
    }

    Http(Xmpp x, Path data, Path state, Map<String, String> cabs) throws IOException {
        this.x = x;
        this.www = data.resolve("www");
        this.files = Files.createDirectories(state.resolve("files"));
        this.cdn = Files.createDirectories(state.resolve("cdn"));
        this.reports = Files.createDirectories(state.resolve("crashreports"));
        this.cabs = cabs;
    }

    /** Serves a port, with TLS if a context is given; returns the port. */
    int listen(InetAddress bind, int port, SSLContext tls) throws IOException {
        ServerSocket server = tls == null ? new ServerSocket(port, 50, bind)
                : tls.getServerSocketFactory().createServerSocket(port, 50, bind);
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), "http-" + port).start();
                } catch (IOException e) {
                    Main.log("http accept: " + e);
                }
            }
        }, "http-accept-" + port);
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(120000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            Request r = read(in);
            if (r == null) {
                return;
            }
            Response resp;
            try {
                resp = handle(r);
            } catch (Exception e) {
                Main.log("http " + r.method + " " + r.host + r.path + ": " + e);
                resp = Response.text(500, "internal error");
            }
            Main.log("http " + r.method + " " + r.host + r.path + " " + resp.code);
            OutputStream out = s.getOutputStream();
            String head = "HTTP/1.1 " + resp.code + " " + resp.reason + "\r\nContent-Type: " + resp.type
                    + "\r\nContent-Length: " + resp.body.length + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            if (!r.method.equals("HEAD")) {
                out.write(resp.body);
            }
            out.flush();
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    private static Request read(InputStream in) throws IOException {
        String first = line(in);
        if (first == null || first.isEmpty()) {
            return null;
        }
        String[] words = first.split(" ");
        Request r = new Request();
        r.method = words[0];
        String target = words[1];
        String h;
        while ((h = line(in)) != null && !h.isEmpty()) {
            int colon = h.indexOf(':');
            if (colon > 0) {
                // A header name that appears more than once keeps only its last value here, where
                // HTTP would let the values be combined. The map ignores case, so Content-length
                // and Content-Length share one entry.
                r.headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
            }
        }
        String host = r.headers.getOrDefault("Host", "");
        r.host = (host.contains(":") ? host.substring(0, host.indexOf(':')) : host).toLowerCase(Locale.ROOT);
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) {
            form(target.substring(q + 1), r.params);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A Content-Length body on GET, HEAD or DELETE is also left unread. Each connection
        // carries one request and then closes, so those bytes are never taken for a next request.
        boolean hasBody = !r.method.equals("GET") && !r.method.equals("HEAD") && !r.method.equals("DELETE");
        // the app's GETs may announce a chunked body they never send
        if (hasBody && "chunked".equalsIgnoreCase(r.headers.get("Transfer-Encoding"))) {
            while (true) {
                String size = line(in);
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    while ((h = line(in)) != null && !h.isEmpty()) {
                        // trailers
                    }
                    break;
                }
                body.write(in.readNBytes(n));
                line(in);
            }
        } else if (hasBody && r.headers.containsKey("Content-Length")) {
            body.write(in.readNBytes(Integer.parseInt(r.headers.get("Content-Length"))));
        }
        r.body = body.toByteArray();
        String type = r.headers.getOrDefault("Content-Type", "");
        if (type.startsWith("multipart/form-data") && type.contains("boundary=")) {
            multipart(r, type.substring(type.indexOf("boundary=") + 9).trim());
        } else if (r.body.length > 0 && !type.contains("json")) {
            form(new String(r.body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    private static void form(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Parts between "--boundary" lines; each: headers, a blank line, data, CRLF. */
    private static void multipart(Request r, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(r.body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            int next = indexOf(r.body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(r.body, blank, start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(r.body, start, headEnd - start, StandardCharsets.UTF_8);
                int dataEnd = next;
                if (dataEnd >= 2 && r.body[dataEnd - 2] == '\r' && r.body[dataEnd - 1] == '\n') {
                    dataEnd -= 2;
                }
                Part p = new Part();
                p.data = java.util.Arrays.copyOfRange(r.body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
                String name = null;
                for (String piece : head.split(";")) {
                    piece = piece.trim();
                    if (piece.startsWith("name=")) {
                        name = piece.substring(5).replace("\"", "");
                    } else if (piece.startsWith("filename=")) {
                        p.filename = piece.substring(9).replace("\"", "").trim();
                    }
                }
                if (name != null) {
                    r.parts.put(name, p);
                }
            }
            at = next;
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".gif") ? "image/gif" : n.endsWith(".mp4") ? "video/mp4"
                : n.endsWith(".json") ? "application/json; charset=utf-8" : n.endsWith(".txt") ? "text/plain; charset=utf-8"
                : n.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
    }

    private static Response file(Path p) throws IOException {
        if (p == null || !Files.isRegularFile(p)) {
            return Response.text(404, "not found");
        }
        Response r = new Response();
        r.type = contentType(p.getFileName().toString());
        r.body = Files.readAllBytes(p);
        return r;
    }

    /** A plain file name (no folders), or null. */
    private static String safeName(String name) {
        if (name == null) {
            return null;
        }
        name = name.substring(name.lastIndexOf('/') + 1).trim();
        return name.isEmpty() || name.startsWith(".") || name.contains("\\") ? null : name;
    }

    /** The stored or seed file a URL names. */
    Path fileFor(String url) {
        URI u;
        try {
            u = URI.create(url.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
        String path = u.getPath() == null ? "" : u.getPath();
        if (path.contains("..")) {
            return null;
        }
        if (host.equals("files.example") && path.startsWith("/drive/") && path.indexOf('/', 7) < 0) {
            Path p = files.resolve(path.substring(7));
            if (Files.isRegularFile(p)) {
                return p;
            }
        }
        if (host.equals("cdn.example") && path.startsWith("/files/") && path.indexOf('/', 7) < 0) {
            Path p = cdn.resolve(path.substring(7));
            if (Files.isRegularFile(p)) {
                return p;
            }
        }
        Path p = www.resolve(host).resolve(path.substring(1));
        return p.normalize().startsWith(www) ? p : null;
    }

    // ---------------------------------------------------------------------------------------

    Response handle(Request r) throws Exception {
        String path = r.path.toLowerCase(Locale.ROOT);
        if (path.endsWith(".aspx")) {
            return cabs(r, path.substring(path.lastIndexOf('/') + 1));
        }
        switch (path) {
            case "/storage/upload.php":
            case "/storage/uploadprofilemedia.php":
                return upload(r);
            case "/storage/download.php":
            case "/storage/downloadprofilemedia.php":
                return download(r);
            case "/storage/deleteaccount.php":
                return deleteFolder(r);
            case "/storage/feeds/in/post/php/userfeedpost.php":
                synchronized (x) {
                    return x.feeds.post(r, this);
                }
            case "/files/feeds/in/setstats.php":
            case "/files/feeds/in/getstats.php":
                return stats(r, path.endsWith("setstats.php"));
            case "/drive/moments/mymoments.php":
                return moments(r);
            case "/drive/rewards/getpointsdata.php":
            case "/drive/rewards/updateinvitedata.php":
                return rewards(r, path.endsWith("getpointsdata.php"));
            case "/reports/report.php":
            case "/reportsdebug/report.php":
                String id = safeName(r.params.getOrDefault("REPORT_ID", "report-" + System.currentTimeMillis()));
                Files.write(reports.resolve(id + ".txt"), r.body);
                return Response.text(200, "OK");
            case "/control/drop":
                // for tests: the stand-in drops a user's XMPP connections
                synchronized (x) {
                    return Response.text(200, Integer.toString(x.drop(Xmpp.local(x.toBare(r.param("user"))))));
                }
            case "/api/sendotp.php":
            case "/api/sendhttp.php":
                return sms(r, path.endsWith("sendotp.php"));
            default:
                break;
        }
        if (r.method.equals("GET") || r.method.equals("HEAD")) {
            return file(fileFor("https://" + r.host + r.path));
        }
        return Response.text(404, "not found");
    }

    /** Stores an uploaded file under its given name; the reason phrase is its URL. */
    private Response upload(Request r) throws IOException {
        Part p = r.parts.get("uploaded_file");
        String name = p == null ? null : safeName(p.filename);
        if (name == null) {
            return Response.text(400, "no file");
        }
        Files.write(files.resolve(name), p.data);
        synchronized (x) {
            x.store.downloadsLeft.remove(name);
            x.store.save();
        }
        Response resp = Response.text(200, "OK");
        resp.reason = "https://files.example/drive/" + name;
        return resp;
    }

    /** The file a URL names; count &gt; 0 removes an uploaded file after that many downloads. */
    private Response download(Request r) throws IOException {
        String url = r.params.containsKey("downloadfile") ? r.param("downloadfile") : r.param("n");
        Path p = fileFor(url);
        Response resp = file(p);
        int count;
        try {
            count = Integer.parseInt(r.param("count"));
        } catch (NumberFormatException e) {
            count = 0;
        }
        if (resp.code == 200 && count > 0 && p.getParent().equals(files)) {
            synchronized (x) {
                String name = p.getFileName().toString();
                int left = x.store.downloadsLeft.getOrDefault(name, count) - 1;
                if (left <= 0) {
                    x.store.downloadsLeft.remove(name);
                    Files.deleteIfExists(p);
                } else {
                    x.store.downloadsLeft.put(name, left);
                }
                x.store.save();
            }
        }
        return resp;
    }

    /** Removes every file stored for a user or group (names "&lt;owner&gt;_..."). */
    private Response deleteFolder(Request r) throws IOException {
        Part p = r.parts.get("uploaded_file");
        String owner = p == null ? null : safeName(p.filename);
        if (owner == null) {
            return Response.text(400, "no owner");
        }
        try (var list = Files.list(files)) {
            for (Path f : (Iterable<Path>) list::iterator) {
                if (f.getFileName().toString().startsWith(owner + "_")) {
                    Files.delete(f);
                }
            }
        }
        return Response.text(200, "OK");
    }

    /** A story media file from a post, kept on the CDN; returns its URL. */
    String storeStoryMedia(Part p) throws IOException {
        String name = safeName(p.filename);
        Files.write(cdn.resolve(name), p.data);
        return "https://cdn.example/files/" + name;
    }

    private Response stats(Request r, boolean set) {
        String key = r.param("nodename") + ":" + r.param("timestamp");
        synchronized (x) {
            Map<String, Integer> counts = x.store.stats.computeIfAbsent(key, k -> new TreeMap<>());
            if (set) {
                String type = r.param("stattype");
                if (type.equals("likecount") || type.equals("sharecount")) {
                    counts.merge(type, 1, Integer::sum);
                } else if (type.equals("unlikecount")) {
                    counts.put("likecount", Math.max(0, counts.getOrDefault("likecount", 0) - 1));
                } else {
                    return Response.text(400, "unknown stattype");
                }
                x.store.save();
                return Response.text(200, "OK");
            }
            Response resp = Response.text(200, "{\"likecount\":\"" + counts.getOrDefault("likecount", 0)
                    + "\",\"sharecount\":\"" + counts.getOrDefault("sharecount", 0) + "\"}");
            resp.type = "application/json";
            return resp;
        }
    }

    /** The picture for a user's first moment: its profile picture, else the common one. */
    private Response moments(Request r) {
        synchronized (x) {
            Store.Account a = x.store.accounts.get(Xmpp.local(x.toBare(r.param("username"))));
            String image = a == null ? "" : a.get("profileimage");
            return Response.text(200, image.isEmpty() ? "https://files.example/drive/uploads/moments/mymoments.caix.jpg" : image);
        }
    }

    /** Invitations: a joined friend (updateinvitedata) earns its inviter points (getpointsdata). */
    private Response rewards(Request r, boolean points) {
        synchronized (x) {
            if (points) {
                String user = Xmpp.local(x.toBare(r.param("jid")));
                int joined = 0;
                for (Store.Account a : x.store.accounts.values()) {
                    String by = a.get("referredby");
                    joined += by.equals(user) ? 1 : 0;
                }
                return Response.text(200, "Friends joined: " + joined + "\nPoints: " + joined * 10);
            }
            String referrer = Xmpp.local(x.toBare(r.param("referraljid")));
            Store.Account a = x.store.byPhone(r.param("region"), r.param("phoneno"));
            if (a == null || !x.store.accounts.containsKey(referrer) || referrer.equals(a.get("username"))) {
                return Response.text(400, "unknown user");
            }
            a.fields.put("referredby", referrer);
            x.store.save();
            return Response.text(200, "OK");
        }
    }

    private Response sms(Request r, boolean otp) {
        x.record("sms.log", (otp ? "sendotp mobile=" + r.param("mobile") + " otp=" + r.param("otp")
                : "sendhttp mobiles=" + r.param("mobiles")) + " sender=" + r.param("sender") + " message="
                + r.param("message"));
        Response resp = Response.text(200, otp ? "{\"message\":\"" + Long.toHexString(System.nanoTime())
                + "\",\"type\":\"success\"}" : Long.toHexString(System.nanoTime()));
        resp.type = otp ? "application/json" : resp.type;
        return resp;
    }

    // ---------------------------------------------------------------------------------------
    // DotCabs: a booking's state follows its pickup time

    private static long pickup(String when) {
        for (String f : new String[] {"dd-MMM-yyyy HH:mm", "yyyy-MMM-dd hh:mm a"}) {
            try {
                return new SimpleDateFormat(f, Locale.US).parse(when).getTime();
            } catch (ParseException e) {
                // next form
            }
        }
        return -1;
    }

    private String cabState(Store.Booking b) {
        if (b.state != null) {
            return b.state;
        }
        long at = pickup(b.request.get("PickupDatetime"));
        long now = System.currentTimeMillis();
        // With no stored state, a booking's state comes only from the clock. For a pickup at 18:00
        // it reads pending until 17:30, allotted until 18:00, on duty until 19:00 and closed after
        // that.
        return now < at - 30 * 60000L ? cabs.get("pending") : now < at ? cabs.get("dotcabs_alloted")
                : now < at + 60 * 60000L ? cabs.get("dotcabs_onduty") : cabs.get("dotcabs_closed");
    }

    private Response cabs(Request r, String page) {
        synchronized (x) {
            switch (page) {
                case "default.aspx": {
                    for (String k : new String[] {"Name", "MobileNo", "PickupDatetime", "ZoneId", "Tariff", "Vehicle"}) {
                        if (r.param(k).isEmpty()) {
                            return Response.text(200, "Missing " + k);
                        }
                    }
                    if (pickup(r.param("PickupDatetime")) < 0) {
                        return Response.text(200, "Invalid PickupDatetime");
                    }
                    Store.Booking b = new Store.Booking();
                    b.id = Long.toString(100000 + x.store.nextId++);
                    b.created = System.currentTimeMillis();
                    for (Map.Entry<String, String> e : r.params.entrySet()) {
                        b.request.put(e.getKey(), e.getValue());
                    }
                    x.store.bookings.put(b.id, b);
                    x.store.save();
                    return Response.text(200, b.id + "\r\n");
                }
                case "sret.aspx": {
                    Store.Booking b = x.store.bookings.get(r.param("sbkno"));
                    return Response.text(200, b == null ? cabs.get("unknown") : cabState(b));
                }
                case "ret.aspx": {
                    Store.Booking b = x.store.bookings.get(r.param("bkno"));
                    if (b == null || !(cabState(b).equals(cabs.get("dotcabs_alloted"))
                            || cabState(b).equals(cabs.get("dotcabs_onduty")))) {
                        return Response.text(200, cabs.get("nodriver"));
                    }
                    List<String> drivers = new ArrayList<>();
                    for (Map.Entry<String, String> e : cabs.entrySet()) {
                        if (e.getKey().startsWith("driver.")) {
                            drivers.add(e.getValue());
                        }
                    }
                    // The driver is not a live assignment. The index is the booking number modulo
                    // the count of driver.* entries, so booking 100003 with two drivers takes
                    // index 1.
                    String[] d = drivers.get((int) (Long.parseLong(b.id) % drivers.size())).split(",");
                    return Response.text(200, d[0] + ";" + d[1] + ";" + d[2] + ";" + b.request.get("Vehicle"));
                }
                case "cancel.aspx": {
                    Store.Booking b = x.store.bookings.get(r.param("bookno"));
                    if (b == null || cabState(b).equals(cabs.get("dotcabs_closed"))
                            || cabState(b).equals(cabs.get("dotcabs_canceled"))) {
                        return Response.text(200, cabs.get("notcancelled"));
                    }
                    b.state = cabs.get("dotcabs_canceled");
                    b.request.put("Creason", r.param("Creason"));
                    x.store.save();
                    return Response.text(200, "100");
                }
                default:
                    return Response.text(404, "not found");
            }
        }
    }
}
