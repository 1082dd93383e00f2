package quarivik.jeeoplus.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The phone's network as the app sees it, and the server stand-in dropping connections. */
public final class Network {

    private Network() {
    }

    /** The phone loses (false) or gets back (true) its network; the system tells the apps. */
    public static void set(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The stand-in cuts the account's XMPP connections, as a server going away or a lost network
     * does (no end of stream); returns how many it cut.
     */
    public static int dropConnections(TestAccount account) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL("http://chat.example/control/drop?user=" + account.userName).openConnection();
            try (InputStream in = http.getInputStream()) {
                return Integer.parseInt(new String(in.readAllBytes(), "UTF-8").trim());
            }
        } catch (Exception e) {
            throw new AssertionError("the stand-in did not drop " + account, e);
        }
    }
}
