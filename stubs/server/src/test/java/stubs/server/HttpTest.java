package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

import quarivik.jeeoplus.pubsubstory.JeeOPlusStory;

/** Checks the HTTP side with requests shaped as the app sends them. */
public class HttpTest {
    static Xmpp server;
    static Path state;

    @BeforeClass
    public static void start() throws Exception {
        state = Files.createTempDirectory("stand-in-http");
        server = Main.start(Paths.get("data"), state, InetAddress.getByName("127.0.0.1"), 0, 0, 0);
        synchronized (server) {
            Store.Account a = new Store.Account();
            a.fields.put("username", "919000000001");
            a.fields.put("region", "91");
            a.fields.put("phoneno", "9000000001");
            server.store.accounts.put("919000000001", a);
        }
    }

    /** status line, a blank line, then the body */
    static String http(String method, String host, String path, String type, byte[] body) throws Exception {
        try (Socket s = new Socket("127.0.0.1", server.httpPort)) {
            OutputStream out = s.getOutputStream();
            out.write((method + " " + path + " HTTP/1.1\r\nHost: " + host + "\r\n"
                    + (type == null ? "" : "Content-Type: " + type + "\r\n")
                    + (body == null ? "" : "Content-Length: " + body.length + "\r\n") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (body != null) {
                out.write(body);
            }
            InputStream in = s.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            in.transferTo(all);
            String text = all.toString(StandardCharsets.UTF_8);
            return text.substring(0, text.indexOf("\r\n")) + "\n\n" + text.substring(text.indexOf("\r\n\r\n") + 4);
        }
    }

    static byte[] multipart(String... partsAndFile) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < partsAndFile.length; i += 2) {
            sb.append("--*****\r\nContent-Disposition: form-data; name=\"").append(partsAndFile[i]).append('"');
            if (partsAndFile[i].equals("uploaded_file")) {
                sb.append(";filename=\"").append(partsAndFile[i + 1].split("=", -1)[0]).append("\"\r\n\r\n").append(partsAndFile[i + 1].split("=", -1)[1]);
            } else {
                sb.append("\r\n\r\n").append(partsAndFile[i + 1]);
            }
            sb.append("\r\n");
        }
        return sb.append("--*****--").toString().getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void driveUploadDownloadAndDelete() throws Exception {
        String up = http("POST", "files.example", "/storage/upload.php", "multipart/form-data;boundary=*****",
                multipart("uploaded_file", "919000000001_1700000000000.jpg=JPEGDATA"));
        assertTrue(up, up.startsWith("HTTP/1.1 200 https://files.example/drive/919000000001_1700000000000.jpg\n"));
        String form = "downloadfile=" + URLEncoder.encode("https://files.example/drive/919000000001_1700000000000.jpg", "UTF-8") + "&count=2";
        for (int i = 0; i < 2; i++) {
            String got = http("POST", "files.example", "/storage/download.php", "application/x-www-form-urlencoded", form.getBytes());
            assertEquals("HTTP/1.1 200 OK\n\nJPEGDATA", got);
        }
        assertTrue(http("POST", "files.example", "/storage/download.php", "application/x-www-form-urlencoded", form.getBytes())
                .startsWith("HTTP/1.1 404"));
        http("POST", "files.example", "/storage/uploadprofilemedia.php", "multipart/form-data;boundary=*****",
                multipart("uploaded_file", "919000000001_profile.jpg=PIC"));
        assertEquals("HTTP/1.1 200 OK\n\nPIC", http("GET", "files.example", "/drive/919000000001_profile.jpg", null, null));
        http("POST", "files.example", "/storage/deleteaccount.php", "multipart/form-data;boundary=*****",
                multipart("uploaded_file", "919000000001="));
        assertTrue(http("GET", "files.example", "/drive/919000000001_profile.jpg", null, null).startsWith("HTTP/1.1 404"));
    }

    @Test
    public void storyPostBecomesANodeItem() throws Exception {
        String post = http("POST", "cdn.example", "/storage/feeds/in/post/php/userfeedpost.php", "multipart/form-data;boundary=*****",
                multipart("postusername", "919000000001@chat.example", "nodename", "story_in_community", "messageid", "1700000000123",
                        "isvideo", "0", "storymessage", "Hello from the park", "textbackgroundcolorid", "2", "textsizeid", "1",
                        "texttypefaceid", "0", "imagetype", "1", "subtype", "1", "uploaded_file", "1700000000123.jpg=IMG"));
        assertTrue(post, post.startsWith("HTTP/1.1 200 https://cdn.example/files/1700000000123.jpg\n"));
        synchronized (server) {
            Store.PItem item = server.store.nodes.get("story_in_community").items.get(1);
            assertEquals("storystate1700000000123", item.id);
            String b64 = item.payload.replaceAll("</?storystate>", "");
            JeeOPlusStory.HeadlineData story = JeeOPlusStory.HeadlineData.parseFrom(Base64.getDecoder().decode(b64));
            assertEquals("Hello from the park", story.getMessageText());
            assertEquals("https://cdn.example/files/1700000000123.jpg", story.getImageUrl());
            assertEquals(91, story.getRegion());
            assertTrue(server.store.nodes.get("pubsub_jeeoplusteam").items.stream().anyMatch(i -> i.id.equals("welcome")));
        }
        assertTrue(http("POST", "cdn.example", "/storage/feeds/in/post/php/userfeedpost.php", "multipart/form-data;boundary=*****",
                multipart("postusername", "919000000001@chat.example", "nodename", "story_in_news", "messageid", "1",
                        "storymessage", "x")).startsWith("HTTP/1.1 403"));
        http("POST", "storage.example", "/files/feeds/in/setstats.php", "application/x-www-form-urlencoded",
                "nodename=story_in_community&timestamp=1700000000123&stattype=likecount".getBytes());
        assertEquals("HTTP/1.1 200 OK\n\n{\"likecount\":\"1\",\"sharecount\":\"0\"}", http("POST", "storage.example",
                "/files/feeds/in/getstats.php", "application/x-www-form-urlencoded", "nodename=story_in_community&timestamp=1700000000123".getBytes()));
    }

    @Test
    public void cabsSmsAndReports() throws Exception {
        String when = new java.text.SimpleDateFormat("dd-MMM-yyyy HH:mm", java.util.Locale.US)
                .format(new java.util.Date(System.currentTimeMillis() + 10 * 60000L));
        String id = http("GET", "127.0.0.1", "/MAPP/Default.aspx?Name=A&MobileNo=9000000001&PickupDatetime=" + URLEncoder.encode(when, "UTF-8")
                + "&FlatNo=NA&Street=NA&LandMark=NA&ZoneId=Z-HYD-W&PickUpLat=17.44&PickupLOng=78.38&Tariff=TAR-32&DzoneId=Z-HYD-W&pSuburb=x&Vehicle=VHT-38",
                null, null).split("\n\n")[1].split("\r")[0];
        assertTrue(id, id.matches("\\d+"));
        assertEquals("HTTP/1.1 200 OK\n\nAlloted", http("GET", "127.0.0.1", "/MApp/SRet.aspx?sbkno=" + id, null, null));
        assertTrue(http("GET", "127.0.0.1", "/MApp/Ret.aspx?bkno=" + id, null, null).endsWith(";VHT-38"));
        assertEquals("HTTP/1.1 200 OK\n\n100", http("GET", "127.0.0.1", "/MAPP/Cancel.aspx?bookno=" + id + "&Creason=NA", null, null));
        assertEquals("HTTP/1.1 200 OK\n\nCancelled", http("GET", "127.0.0.1", "/MApp/SRet.aspx?sbkno=" + id, null, null));
        http("GET", "control.msg91.com", "/api/sendotp.php?authkey=k&mobile=919000000001&message=Code%20482913&sender=ConnectApp&otp=482913&otp_length=6", null, null);
        assertTrue(Files.readString(state.resolve("sms.log")).contains("sendotp mobile=919000000001 otp=482913"));
        assertEquals("HTTP/1.1 200 OK\n\nOK", http("POST", "crashreports.example", "/reports/report.php",
                "application/x-www-form-urlencoded", "REPORT_ID=r1&STACK_TRACE=boom".getBytes()));
        assertTrue(Files.exists(state.resolve("crashreports/r1.txt")));
    }
}
