/*
 * Stand-in for the app's native library (libjeeoplusgif), loaded by
 * quarivik.jeeoplus.ui.gif.LibraryLoader: the root check of
 * quarivik.jeeoplus.utils.JeeOPlusJniUtils, answering "not rooted" (0; 1 would mean rooted).
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_quarivik_jeeoplus_utils_JeeOPlusJniUtils_isDeviceRooted(JNIEnv *env, jclass clazz)
{
    return 0;
}
