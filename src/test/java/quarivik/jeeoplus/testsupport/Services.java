package quarivik.jeeoplus.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's services as the system runs them. Robolectric only records startService; this runs
 * the started intents of a service class (an IntentService handles each on its worker thread).
 */
public final class Services {

    private static final Set<Intent> sRun = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The one instance of a service the app binds to, as on a device (see bindable). */
    private static final Map<Class<?>, IntentService> sBound = new ConcurrentHashMap<>();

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
            IntentService bound = sBound.get(serviceClass);
            if (bound != null) {
                bound.onStartCommand(intent, 0, count + 1);
            } else {
                Robolectric.buildIntentService(serviceClass, intent).create().startCommand(0, 1);
            }
            count++;
        }
        return count;
    }

    /**
     * Makes the intent service one the app can bind to, as on a device: one instance, created
     * now, whose binder the app's bindService connections get, and which also handles the intents
     * the service is started with (run), so the listeners the app adds through the binder hear
     * about them.
     */
    public static <T extends IntentService> T bindable(Class<T> serviceClass) {
        T service = Robolectric.buildIntentService(serviceClass).create().get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), serviceClass);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), serviceClass), service.onBind(intent));
        sBound.put(serviceClass, service);
        return service;
    }

    static void clear() {
        synchronized (sRun) {
            sRun.clear();
        }
        sBound.clear();
    }
}
