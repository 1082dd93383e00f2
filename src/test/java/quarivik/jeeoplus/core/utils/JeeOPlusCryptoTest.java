/*
 * Tests the JeeOPlusCrypto singleton. Text and raw bytes must round-trip through encrypt and
 * decrypt, even across a reset followed by a fresh initialize. Using the cipher before initialize,
 * or initializing it twice, must throw.
 */
package quarivik.jeeoplus.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import quarivik.jeeoplus.core.exception.AlreadyInitializedException;
import quarivik.jeeoplus.core.exception.NotInitializedException;

/** Every chat message body, media URL and story item goes through this cipher. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JeeOPlusCryptoTest {

    /**
     * Resetting both before and after each test keeps one test's initialized singleton from
     * leaking into the next.
     */
    @Before
    @After
    public void reset() {
        JeeOPlusCrypto.reset();
    }

    @Test
    public void messageBodyRoundTripsThroughAnotherInstance() throws Exception {
        JeeOPlusCrypto.getInstance().initialize();
        // Punctuation, an accented letter and a surrogate-pair emoji check that characters beyond
        // plain ASCII survive the round trip.
        String text = "Hi! It's 5 o'clock & 20% off: caf\u00e9 \uD83D\uDE00";
        String body = JeeOPlusCrypto.getInstance().encrypt(text);

        // the receiving app has its own instance
        JeeOPlusCrypto.reset();
        // After the reset, a new instance must decrypt the body, so nothing the decryption needs
        // may live only in the dropped instance.
        JeeOPlusCrypto.getInstance().initialize();
        assertEquals(text, JeeOPlusCrypto.getInstance().decrypt(body));

        byte[] image = new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
        // The byte variants return and take a String, and both calls pass the same false flag.
        String plain = JeeOPlusCrypto.getInstance().encryptAsBytes(image, false);
        assertArrayEquals(image, JeeOPlusCrypto.getInstance().decryptAsBytes(plain, false));
    }

    @Test
    public void usedBeforeOrInitializedTwiceIsRefused() throws Exception {
        try {
            // Any call before initialize must throw NotInitializedException.
            JeeOPlusCrypto.getInstance().decrypt("x");
            fail();
        } catch (NotInitializedException expected) {
        }
        JeeOPlusCrypto.getInstance().initialize();
        try {
            // A second initialize on the same instance must throw AlreadyInitializedException.
            JeeOPlusCrypto.getInstance().initialize();
            fail();
        } catch (AlreadyInitializedException expected) {
        }
    }
}
