package quarivik.jeeoplus.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/**
 * Waits on a condition while the app runs: between checks the main looper runs what is due, and
 * its clock moves on as real time passes (so delayed posts and timers run), while the app's
 * threads and the server round trips go on.
 */
public final class Wait {

    /** Time enough for a few XMPP/HTTP round trips to the local server stand-in. */
    public static final long TIMEOUT = 30000;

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
            runMainLooper();
            if (TestApplication.sCrash != null) {
                throw new AssertionError("the app crashed while waiting for " + what, TestApplication.sCrash);
            }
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
            runMainLooper();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        runMainLooper();
    }

    /** Moves the main looper's clock on (a timer's minute in no time), running what falls due. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private static long sLastRun;

    /** Runs what is due on the main looper, its clock moved on by the real time since the last run. */
    private static void runMainLooper() {
        long now = System.currentTimeMillis();
        long elapsed = sLastRun == 0 ? 0 : Math.min(Math.max(now - sLastRun, 0), 1000);
        sLastRun = now;
        shadowOf(Looper.getMainLooper()).idleFor(elapsed, TimeUnit.MILLISECONDS);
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
        T activity = Robolectric.buildActivity(activityClass, delivered(intent)).setup().get();
        runMainLooper();
        return activity;
    }

    /**
     * The intent as the started activity gets it from the system: a copy made through a parcel, so
     * its extras (a list handed over, say) are not the starting activity's own objects.
     */
    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** Waits until the activity has finished and hands its result to the one that started it for a result. */
    public static void result(Activity finished, Activity caller) {
        until(finished.getClass().getSimpleName() + " to finish", finished::isFinishing);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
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
