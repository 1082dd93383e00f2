/*
 * Wraps the native isDeviceRooted call as a boolean, after the static block runs LibraryLoader
 * when the class first loads.
 */
package quarivik.jeeoplus.utils;

import quarivik.jeeoplus.ui.gif.LibraryLoader;

public abstract class JeeOPlusJniUtils {

    public native static int isDeviceRooted();

    public static boolean checkIsDeviceRooted() {
        // Only a native result of exactly 1 yields true; any other value yields false.
        return JeeOPlusJniUtils.isDeviceRooted() == 1;
    }

    static {
        LibraryLoader.loadLibrary(null);
    }
}
