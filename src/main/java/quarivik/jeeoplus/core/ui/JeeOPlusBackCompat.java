package quarivik.jeeoplus.core.ui;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Static helpers that pick an API call based on the running SDK level.
 */
public abstract class JeeOPlusBackCompat {
    /**
     * Set the background to a given Drawable. This
     * will automatically pick between {@link View#setBackgroundDrawable(Drawable)}
     * and {@link View#setBackground(Drawable)} on newer devices.
     *
     * @param view  the view to set the background for
     * @param background The Drawable to use as the background
     */
    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable background) {
        // Below API 23 the deprecated call is used; from API 23 on, setBackground is used. Both
        // set the same background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            view.setBackgroundDrawable(background);
        } else {
            view.setBackground(background);
        }
    }

    /**
     * Remove a previously registered global layout listener. This will automatically pick between {@link ViewTreeObserver#removeGlobalOnLayoutListener(ViewTreeObserver.OnGlobalLayoutListener)}
     * and {@link ViewTreeObserver#removeOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener)}
     * on newer devices.
     *
     * @param victim The view tree observer to remove the listener from.
     * @param victimListener The {@link android.view.ViewTreeObserver.OnGlobalLayoutListener} to remove
     */
    @SuppressWarnings("deprecation")
    public static void removeOnGlobalLayoutListener(ViewTreeObserver victim, ViewTreeObserver.OnGlobalLayoutListener victimListener) {
        // Below API 23 the deprecated name is used. Both remove the same listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            victim.removeGlobalOnLayoutListener(victimListener);
        } else {
            victim.removeOnGlobalLayoutListener(victimListener);
        }
    }

    /**
     * Create a {@link VectorDrawableCompat}.
     *
     * @param res the resources to load the drawable from
     * @param resource the resource id of the drawable
     * @return a {@link VectorDrawableCompat}.
     */
    public static Drawable getVectorDrawable(Resources res, int resource) {
        // The theme is null, so theme attributes inside the vector are not resolved.
        return VectorDrawableCompat.create(res, resource, null);
    }
}
