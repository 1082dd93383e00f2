/*
 * Robolectric tests of the my-profile screen for a logged-in Asha whose contact Ravi is online.
 * myProfile must run first in each test that uses it, because it sets the ravi and asha fields
 * that onStandIn and notified read. It also waits until each side sees the other as available
 * before opening the screen from the main menu. onStandIn polls Asha's account record from StandIn
 * until a field matches, and notified takes the next profile-update IQ that Ravi receives. One
 * test runs its own HTTP server to check downloadFile on a body sent without a length.
 */
package quarivik.jeeoplus.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import quarivik.jeeoplus.MyProfileActivity;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.contacts.RosterContacts;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.StandIn;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/** My profile: name, status, photo and video changed; the server keeps them and contacts are told. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    /**
     * The namespace of the IQ that tells a contact a profile changed; notified reads Ravi's next
     * request of this kind.
     */
    private static final String NOTIFY = "quarivik:jeeoplus:iq:notifyprofileupdated";

    private Peer ravi;
    private TestAccount asha;

    /** Asha logged in, with Ravi (online) among her contacts; her profile screen opened from the main screen. */
    private MyProfileActivity myProfile() {
        ravi = Peer.register("Ravi");
        asha = TestAccount.create("Asha").registerInApp();
        ravi.addToPhoneBook(asha);
        MainScreenActivity main = App.startLoggedIn(asha);
        ravi.waitForPresence(asha, Presence.Type.available);
        // Ravi seeing Asha online is not enough: Asha's roster must also list Ravi as available
        // before the profile is opened.
        Wait.until("Ravi online for Asha", () -> {
            RosterContacts.RosterInfo info = JeeOPlusHelper.getRosterInfo(ravi.account.jid());
            return info != null && info.mPresenceType == Presence.Type.available;
        });
        main.findViewById(R.id.common_toolbar_option_menu_id).performClick();
        Screen.clickInDialog(main.getString(R.string.action_myprofile));
        return Wait.follow(main, MyProfileActivity.class);
    }

    private JSONObject onStandIn(String field, String value) {
        return Wait.forValue(field + " " + value + " on the stand-in", () -> {
            JSONObject account = StandIn.account(asha.userName);
            // The value is a regular expression matched against the whole field, which is why dots
            // in URLs are escaped. Null is returned until the field matches, and the matching
            // record is returned for further checks.
            return account != null && account.getString(field).matches(value) ? account : null;
        });
    }

    private void notified() {
        IQ iq = ravi.nextRequest(NOTIFY);
        // Only Asha's JID in a jid attribute is checked, not the rest of the IQ.
        assertTrue(iq.getChildElementXML(), iq.getChildElementXML().contains("jid=\"" + asha.jid() + "\""));
    }

    @Test
    public void nameAndStatusChangesReachServerAndContacts() {
        MyProfileActivity profile = myProfile();

        ((EditText) profile.findViewById(R.id.profilename_id)).setText("Asha Rao");
        ((EditText) profile.findViewById(R.id.status_id)).setText("Busy today");
        profile.onBackPressed();

        // The record holds each space as %20, so "Asha Rao" is matched as Asha%20Rao.
        onStandIn("displayname", "Asha%20Rao");
        onStandIn("statusmessage", "Busy%20today");
        notified();
    }

    /** A profile photo served without a Content-Length (a chunked body) is downloaded whole. */
    @Test
    public void photoWithoutContentLengthDownloads() throws Exception {
        byte[] photo = "photo bytes".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(System.getProperty("jeeoplus.host"), 0), 0);
        server.createContext("/photo.jpg", exchange -> {
            // A length of 0 makes com.sun.net.httpserver send the body chunked, with no
            // Content-Length; port 0 above lets the system pick a free port, which getAddress
            // reads back.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            exchange.getResponseBody().write(photo);
            exchange.close();
        });
        server.start();
        try {
            File file = File.createTempFile("photo", ".jpg");
            String url = "http://" + System.getProperty("jeeoplus.host") + ":" + server.getAddress().getPort() + "/photo.jpg";
            assertTrue(JeeOPlusHttpRequestService.downloadFile(url, file.getPath(), null));
            assertArrayEquals(photo, Files.readAllBytes(file.toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void blankNameIsNotStored() {
        MyProfileActivity profile = myProfile();

        ((EditText) profile.findViewById(R.id.profilename_id)).setText("   ");
        ((EditText) profile.findViewById(R.id.status_id)).setText("Still here");
        profile.onBackPressed();

        // Waiting for the status first shows that the save has reached the record, so the name
        // check after it cannot pass early; the name stays "Asha", the one the account was created
        // with.
        JSONObject account = onStandIn("statusmessage", "Still%20here");
        assertEquals("Asha", account.optString("displayname"));
    }

    @Test
    public void photoAndVideoAreUploadedAndContactsTold() throws Exception {
        MyProfileActivity profile = myProfile();

        // a photo from the gallery
        profile.findViewById(R.id.profilephoto_icon_id).performClick();
        App.acceptPermissions(profile);
        Screen.clickInDialog(profile.getString(R.string.gallery));
        Intent pick = Wait.nextStarted(profile);
        File photo = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The gallery result is delivered by hand; the uploaded name must be Asha's user name, an
        // underscore, anything, then .jpg.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        onStandIn("profileimage", "https://files\\.example/drive/" + asha.userName + "_.*\\.jpg");
        notified();

        // a video recorded with the camera
        profile.findViewById(R.id.profilevideo_icon_id).performClick();
        App.acceptPermissions(profile);
        Screen.clickInDialog(profile.getString(R.string.camera));
        Intent record = Wait.nextStarted(profile);
        // The camera intent's output extra names the file to record into; the test writes a few
        // bytes there and returns the path as outputFileName.
        File video = new File(record.getStringExtra("output"));
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        shadowOf(profile).receiveResult(record, Activity.RESULT_OK, new Intent().putExtra("outputFileName", video.getPath()));
        onStandIn("profilevideourl", "https://files\\.example/drive/" + asha.userName + "_.*\\.mp4");
        notified();
    }

    @Test
    public void emoticonBackspaceDeletesASelectionMadeBackwards() {
        MyProfileActivity profile = myProfile();
        EditText name = (EditText) profile.findViewById(R.id.profilename_id);
        name.setText("Asha Rao");
        // selected from the end back to the space
        name.setSelection(8, 4);

        profile.findViewById(R.id.displayname_emotion_id).performClick();
        View backspace = profile.findViewById(R.id.chat_tools_backspace_id);
        // A down touch followed by an up touch on the emoticon panel's backspace acts as a tap.
        backspace.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        backspace.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        assertEquals("Asha", name.getText().toString());
    }
}
