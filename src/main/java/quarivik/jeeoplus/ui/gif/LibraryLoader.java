package quarivik.jeeoplus.ui.gif;

import android.content.Context;

/**
 * Loads the app's native library (gif package), which also holds the JNI functions of
 * quarivik.jeeoplus.utils.JeeOPlusJniUtils. The library is found on java.library.path, so the
 * context may be null.
 */
public class LibraryLoader {

    private static final String LIBRARY_NAME = "jeeoplusgif";

    public static void loadLibrary(Context context) {
        System.loadLibrary(LIBRARY_NAME);
    }
}
