package quarivik.jeeoplus.testsupport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/** What the server stand-in keeps in its state folder (the one named by the test JVM's hosts file). */
public final class StandIn {

    private StandIn() {
    }

    public static Path stateDir() {
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts == null) {
            throw new AssertionError("no server stand-in: run the tests through mvn test");
        }
        return Paths.get(hosts).getParent();
    }

    /** The lines of a log the stand-in writes (sms.log: the texts the SMS API was asked to send). */
    public static List<String> log(String name) {
        Path file = stateDir().resolve(name);
        try {
            return Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : Collections.<String>emptyList();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The account's fields as the stand-in keeps them (username, displayname, statusmessage,
     * profileimage, ... as registered or updated), or null when there is no such account.
     */
    public static org.json.JSONObject account(String userName) {
        Path file = stateDir().resolve("state.json");
        try {
            org.json.JSONObject accounts = new org.json.JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                    .optJSONObject("accounts");
            org.json.JSONObject account = accounts == null ? null : accounts.optJSONObject(userName);
            return account == null ? null : account.getJSONObject("fields");
        } catch (IOException | org.json.JSONException e) {
            // being rewritten: read again
            return null;
        }
    }

    /** The last line of the log that holds the text, or null. */
    public static String lastLogLine(String name, String text) {
        List<String> lines = log(name);
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).contains(text)) {
                return lines.get(i);
            }
        }
        return null;
    }
}
