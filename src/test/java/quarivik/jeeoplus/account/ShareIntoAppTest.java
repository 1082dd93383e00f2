/*
 * Robolectric tests that start the splash screen with an ACTION_SEND intent, as another app would,
 * and check where the share ends up. Text and links go to the forward screen and on to Ravi.
 * Shared files are read from a fresh temp folder outside the app's data, and the intent that
 * starts MessageForwardActivity carries the type and the path of a copy made in a media folder. A
 * file inside the app's own data dir is not shared: the app opens its main screen with no data.
 */
package quarivik.jeeoplus.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.SplashScreenActivity;
import quarivik.jeeoplus.chat.MessageForwardActivity;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Wait;

/** Another app shares text, an image, a video or a file into the app: it lands on the forward screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppTest {

    private static SplashScreenActivity share(Intent send) {
        // setup takes the activity through create, start and resume, so the splash screen handles
        // the share intent at once.
        return Robolectric.buildActivity(SplashScreenActivity.class, send).setup().get();
    }

    private static Intent send(String type, File file) {
        // The file goes in as a file Uri under EXTRA_STREAM, the same way for every type.
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    /** A file of the other app, outside this app's data. */
    private static File otherAppsFile(String name, byte[] content) throws Exception {
        // A new temp directory for each file keeps names apart and keeps the file outside the
        // app's data dir.
        File dir = Files.createTempDirectory("sdcard").toFile();
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void sharedTextIsForwardedToAFriend() {
        Peer ravi = Peer.register("Ravi");
        TestAccount asha = TestAccount.create("Asha").registerInApp();
        ravi.addToPhoneBook(asha);
        App.startLoggedIn(asha);

        // the main screen runs: the share goes straight to the forward screen
        SplashScreenActivity splash = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this"));
        MessageForwardActivity forward = Wait.follow(splash, MessageForwardActivity.class);
        Screen.click(forward, "Ravi");
        forward.findViewById(R.id.send_id).performClick();

        // Ravi's next text from Asha must be the shared text, unchanged.
        assertEquals("Look at this", ravi.nextText(asha));
    }

    @Test
    public void sharedLinkWithoutTextIsForwardedAsIs() {
        Peer ravi = Peer.register("Ravi");
        TestAccount asha = TestAccount.create("Asha").registerInApp();
        ravi.addToPhoneBook(asha);
        App.startLoggedIn(asha);

        SplashScreenActivity splash = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra("com.google.android.apps.plus.CONTENT_URL", "https://news.example/a"));
        MessageForwardActivity forward = Wait.follow(splash, MessageForwardActivity.class);
        Screen.click(forward, "Ravi");
        forward.findViewById(R.id.send_id).performClick();

        assertEquals("https://news.example/a", ravi.nextText(asha));
    }

    @Test
    public void sharedImageIsCopiedAndOfferedAfterTheLogin() throws Exception {
        TestAccount asha = TestAccount.create("Asha").registerInApp();
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1, 2, 3, 4};
        File photo = otherAppsFile("holiday.jpg", jpeg);

        // the app is not running: the share waits for the login into the main screen
        MainScreenActivity main = Wait.follow(share(send("image/jpeg", photo)), MainScreenActivity.class);
        // The forward screen is started by the main screen after the login, not by the splash
        // screen.
        Intent forward = Wait.nextStarted(main);

        assertEquals(MessageForwardActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("image/jpeg", forward.getStringExtra("type"));
        File copy = new File(forward.getStringExtra("data"));
        // The copy sits in the folder that getOutputMediaFolderPath(1) names and has the same
        // bytes as the shared file.
        assertEquals(JeeOPlusMediaHelper.getOutputMediaFolderPath(1), copy.getParent());
        assertArrayEquals(jpeg, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void sharedVideoAndFileAreCopiedToTheirFolders() throws Exception {
        TestAccount asha = TestAccount.create("Asha").registerInApp();
        App.startLoggedIn(asha);
        File video = otherAppsFile("clip.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        File document = otherAppsFile("notes.pdf", "%PDF-1.4 notes".getBytes("UTF-8"));

        // Both shares are made while logged in, so the forward intent is the next one each splash
        // screen starts.
        Intent videoForward = Wait.nextStarted(share(send("video/mp4", video)));
        Intent fileForward = Wait.nextStarted(share(send("application/pdf", document)));

        assertEquals(JeeOPlusMediaHelper.getOutputMediaFolderPath(2), new File(videoForward.getStringExtra("data")).getParent());
        File copy = new File(fileForward.getStringExtra("data"));
        // The document keeps its own name in its folder; for the video only the folder is checked.
        assertEquals(new File(JeeOPlusMediaHelper.getOutputMediaFolderPath(8), "notes.pdf"), copy);
        assertArrayEquals(Files.readAllBytes(document.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void fileFromTheAppsOwnDataIsNotTaken() throws Exception {
        TestAccount asha = TestAccount.create("Asha").registerInApp();
        App.startLoggedIn(asha);
        // The app's own database file, under its dataDir.
        File own = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "databases/jeeoplus.db");

        SplashScreenActivity splash = share(send("application/octet-stream", own));

        // no share: the app just opens (the main screen)
        Intent next = Wait.nextStarted(splash);
        assertEquals(MainScreenActivity.class.getName(), next.getComponent().getClassName());
        // No data extra shows that nothing was copied or offered.
        assertNull(next.getStringExtra("data"));
    }
}
