package quarivik.jeeoplus.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Waits on a condition while the app runs: the main looper is idled between checks, so what the
 * app's threads post to the UI runs, and the app's threads and the server round trips go on.
 */
public final class Wait {

    /** Time enough for a few XMPP/HTTP round trips to the local server stand-in. */
    public static final long TIMEOUT = 10000;

    public interface Condition {
        boolean met() throws Exception;
    }

    public interface Value<T> {
        /** The value once it is there, else null. */
        T get() throws Exception;
    }

    private Wait() {
    }

    public static void until(String what, Condition condition) {
        until(what, TIMEOUT, condition);
    }

    public static void until(final String what, long timeoutMillis, final Condition condition) {
        forValue(what, timeoutMillis, () -> condition.met() ? Boolean.TRUE : null);
    }

    public static <T> T forValue(String what, Value<T> value) {
        return forValue(what, TIMEOUT, value);
    }

    public static <T> T forValue(String what, long timeoutMillis, Value<T> value) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper.idleMainLooper();
            try {
                T t = value.get();
                if (t != null) {
                    return t;
                }
            } catch (Exception e) {
                throw new AssertionError("while waiting for " + what, e);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Lets the main looper and the app's threads run for a while (no condition to wait on). */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    /** The next activity the given one starts, as the intent it was started with. */
    public static Intent nextStarted(final Activity from) {
        return forValue("an activity started by " + from.getClass().getSimpleName(),
                () -> shadowOf(from).getNextStartedActivity());
    }

    /**
     * Waits until {@code from} starts an activity, checks it is of the given class and brings that
     * activity up (created, started, resumed, visible) with the intent it was started with.
     */
    public static <T extends Activity> T follow(Activity from, Class<T> activityClass) {
        Intent intent = nextStarted(from);
        if (intent.getComponent() == null || !activityClass.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError(from.getClass().getSimpleName() + " started " + intent + ", not " + activityClass.getSimpleName());
        }
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AssertionError("interrupted", e);
        }
    }
}
