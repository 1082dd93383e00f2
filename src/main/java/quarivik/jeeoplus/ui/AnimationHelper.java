/*
 * Plays a view animation loaded from a resource with a chosen duration, and on hiding marks the
 * view GONE once it ends; startCenterAnimation picks the center-out or center-in resource and slow
 * or fast timing, then hands off to startAnimation. An optional runnable runs after the animation
 * ends.
 */
package quarivik.jeeoplus.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import quarivik.jeeoplus.R;

public abstract class AnimationHelper {

    public static final int FAST_DURATION = 250;
    public static final int MEDIUM_DURATION = 400;
    public static final int SLOW_DURATION = 600;
    public static final int DURATION_1SEC = 1000;
    public static final int DURATION_2SEC = 2 * DURATION_1SEC;
    public static final int DURATION_3SEC = 3 * DURATION_1SEC;

    public static void startCenterAnimation(final View viewCtl, Context context, final boolean bShow, final Runnable runnable) {

        // Showing takes 600 ms and hiding 250 ms.
        int duration = bShow ? SLOW_DURATION : FAST_DURATION;
        int animResId = bShow ? R.anim.anim_center_out : R.anim.anim_center_in;

        startAnimation(viewCtl, context, bShow, duration, animResId, runnable);
    }

    public static void startAnimation(final View viewCtl, Context context, final boolean bShow, int duration, int animResId, final Runnable runnable) {
        Animation animation = AnimationUtils.loadAnimation(context, animResId);
        // The duration set here replaces whatever duration the resource declares.
        animation.setDuration(duration);

        // Hiding always gets a listener, so the view ends GONE even without a runnable; it stays
        // drawn until the animation finishes.
        if (!bShow) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    viewCtl.setVisibility(View.GONE);
                    if (runnable != null) {
                        runnable.run();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            // When showing, visibility is only set, at the end, if a runnable was passed; without
            // one the caller must make the view visible itself.
            if (runnable != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        viewCtl.setVisibility(View.VISIBLE);
                        runnable.run();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }

        viewCtl.startAnimation(animation);
    }
}
