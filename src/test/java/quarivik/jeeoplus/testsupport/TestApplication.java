package quarivik.jeeoplus.testsupport;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;

/**
 * The app's application class as each test starts it: in a fresh process. Robolectric keeps the
 * app's classes loaded from one test to the next, so the singletons the app keeps in static fields
 * (connection, stores, current user, the open screens) would carry the last test's state, files
 * and server connection into the next one. This drops them (closing the last connection) before
 * JeeOPlusApplication sets its stores up again. Named in src/test/resources/robolectric.properties.
 */
public class TestApplication extends JeeOPlusApplication {

    /** The static fields that hold singletons or screens, found once per test JVM. */
    private static List<Field> sProcessFields;

    @Override
    public void onCreate() {
        // -Dtestsupport.log=true: the app's log (and what ACRA catches) on the console
        if (Boolean.getBoolean("testsupport.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        endLastProcess();
        super.onCreate();
        // A crash on an app thread would have the app's crash reporter end the JVM, and every test
        // after it with it: it is printed and fails the test it happens in (Wait throws it).
        sCrash = null;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("App crash in thread " + thread.getName() + ":");
            e.printStackTrace();
            if (sCrash == null) {
                sCrash = e;
            }
        });
    }

    /** The crash of an app thread in this test, if any. */
    static volatile Throwable sCrash;

    private static void endLastProcess() {
        // the last connections closed (Smack's disconnect can wait for a reader stuck on a dead
        // socket: not for long here), the app's reconnection stopped
        final org.jivesoftware.smack.XMPPConnection last = JeeOPlusConnection.isNull() ? null
                : JeeOPlusConnection.getInstance().getConnection();
        Thread closing = new Thread(() -> {
            try {
                if (last != null) {
                    last.disconnect();
                }
            } catch (Exception e) {
                // already closed
            }
            Peer.closeAll();
        });
        closing.setDaemon(true);
        closing.start();
        try {
            closing.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            if (!JeeOPlusConnection.isNull() && JeeOPlusConnection.getInstance().getJeeOPlusNetworkManager() != null) {
                JeeOPlusConnection.getInstance().getJeeOPlusNetworkManager().reset();
            }
        } catch (Exception e) {
            // a half-built connection
        }
        letLastThreadsEnd();
        // a fresh process has an empty AsyncTask queue: the last test's task that was ended above
        // may have left the old one waiting for it, holding back every later task
        try {
            java.lang.reflect.Constructor<?> serial = Class.forName("android.os.AsyncTask$SerialExecutor").getDeclaredConstructor();
            serial.setAccessible(true);
            android.os.AsyncTask.setDefaultExecutor((java.util.concurrent.Executor) serial.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        PhoneBook.clear();
        Services.clear();
        for (Field field : processFields()) {
            try {
                Object value = field.get(null);
                if (value instanceof java.util.Map) {
                    ((java.util.Map<?, ?>) value).clear();
                } else if (value instanceof java.util.Collection) {
                    ((java.util.Collection<?>) value).clear();
                } else {
                    field.set(null, null);
                }
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The last test's app threads (loading lists, sending, logging in) may still be at work and
     * post to the main looper: they are given a moment to end, their posts run while the last
     * process's state still stands.
     */
    @SuppressWarnings({"deprecation", "removal"})
    private static void letLastThreadsEnd() {
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && !appThreads().isEmpty()) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // Those still waiting (say, a login waiting for a roster that the closed connection will
        // never bring, holding the app's login lock) end as they would with their process.
        for (Thread thread : appThreads()) {
            // quietly: not a crash for the app's crash reporter to end the JVM over
            thread.setUncaughtExceptionHandler((t, e) -> { });
            thread.stop();
        }
    }

    private static List<Thread> appThreads() {
        List<Thread> threads = new ArrayList<>();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().startsWith("quarivik.jeeoplus.")
                        && !frame.getClassName().startsWith("quarivik.jeeoplus.testsupport.")) {
                    threads.add(e.getKey());
                    break;
                }
            }
        }
        return threads;
    }

    private static synchronized List<Field> processFields() {
        if (sProcessFields == null) {
            sProcessFields = new ArrayList<>();
            ClassLoader loader = TestApplication.class.getClassLoader();
            URL app = loader.getResource("quarivik/jeeoplus/JeeOPlusApplication.class");
            Path root = Paths.get(app.getPath()).getParent().getParent().getParent();
            try (Stream<Path> files = Files.walk(root.resolve("quarivik"))) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = root.relativize(file).toString().replace(File.separatorChar, '/');
                    if (name.endsWith(".class")) {
                        addProcessFields(loader, name.substring(0, name.length() - 6), file);
                    }
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            try {
                // the support library's local broadcasts: else the last process's receivers hear this one's
                Field localBroadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
                localBroadcasts.setAccessible(true);
                sProcessFields.add(localBroadcasts);
            } catch (NoSuchFieldException e) {
                throw new AssertionError(e);
            }
        }
        return sProcessFields;
    }

    private static void addProcessFields(ClassLoader loader, String internalName, Path file) throws IOException {
        // only classes naming a field or method of their own type, or any activity, fragment or context
        String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
        if (!bytes.contains("L" + internalName + ";") && !bytes.contains("Activity;") && !bytes.contains("Fragment;")
                && !bytes.contains("Ljava/util/HashMap;") && !bytes.contains("Ljava/util/HashSet;")) {
            return;
        }
        Class<?> type;
        try {
            type = Class.forName(internalName.replace('/', '.'), false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return;
        }
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            Class<?> fieldType = field.getType();
            // singletons, screens and contexts are dropped; the per-user lists kept in static
            // HashMap/HashSet fields (story nodes, presence requests) are emptied
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && (fieldType == type
                    || fieldType == java.util.HashMap.class || fieldType == java.util.HashSet.class
                    || Activity.class.isAssignableFrom(fieldType) || Context.class.isAssignableFrom(fieldType)
                    || android.app.Fragment.class.isAssignableFrom(fieldType)
                    || android.support.v4.app.Fragment.class.isAssignableFrom(fieldType))) {
                field.setAccessible(true);
                sProcessFields.add(field);
            } else if (Modifier.isStatic(modifiers) && (java.util.Map.class.isAssignableFrom(fieldType)
                    || java.util.Collection.class.isAssignableFrom(fieldType))
                    && field.getGenericType().getTypeName().contains(type.getName() + ">")) {
                // a registry of the class's own instances (e.g. one per node name): emptied
                field.setAccessible(true);
                sProcessFields.add(field);
            }
        }
    }
}
