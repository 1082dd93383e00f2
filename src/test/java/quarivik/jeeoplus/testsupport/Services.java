package quarivik.jeeoplus.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The app's services as the system runs them. Robolectric only records startService; this runs
 * the started intents of a service class (an IntentService handles each on its worker thread).
 */
public final class Services {

    private static final Set<Intent> sRun = Collections.newSetFromMap(new IdentityHashMap<>());

    private Services() {
    }

    /** The intents the app started the service with (run or not). */
    public static List<Intent> started(Class<? extends Service> serviceClass) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent() != null && serviceClass.getName().equals(intent.getComponent().getClassName())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /** Runs the intent service for each intent it was started with and not run yet; returns how many. */
    public static int run(Class<? extends IntentService> serviceClass) {
        int count = 0;
        for (Intent intent : started(serviceClass)) {
            synchronized (sRun) {
                if (!sRun.add(intent)) {
                    continue;
                }
            }
            Robolectric.buildIntentService(serviceClass, intent).create().startCommand(0, 1);
            count++;
        }
        return count;
    }

    static void clear() {
        synchronized (sRun) {
            sRun.clear();
        }
    }
}
