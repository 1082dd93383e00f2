package quarivik.jeeoplus.utils;

import android.view.MotionEvent;

public abstract class JeeOPlusGestureHelper {

    /**
     * Distance in pixels between the first two pointers of a multi-touch event. The caller makes
     * sure the event has at least two pointers.
     */
    public static double getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }
}
