/*
 * Wraps one child view so its size can be animated as a fraction of a fixed base width and height,
 * and its alpha read and set, through get/set pairs named the way a property animator looks them
 * up.
 */
package quarivik.jeeoplus.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Used for container view group animation such as resizing it
 */
public class AnimatedObjectDelegator {

    private View mChildCtl;
    private int mWidth;
    private int mHeight;
    private float mCenterSizePct = 1.0f; // 0-1.0

    public AnimatedObjectDelegator(View childCtl, int width,
                                   int height) {
        mChildCtl = childCtl;
        mWidth = width;
        mHeight = height;
    }

    public void setAnimationCenterSizePct(float centerSizePct) {
        mCenterSizePct = centerSizePct;
        // Scales the base size and truncates toward zero, e.g. base 400x300 at 0.5 gives 200x150;
        // values above 1.0 grow it past the base.
        int width = (int) (((float) mWidth) * mCenterSizePct);
        int height = (int) (((float) mHeight) * mCenterSizePct);
        ViewGroup.LayoutParams layoutParams = mChildCtl.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = width;
            layoutParams.height = height;
        } else {
            layoutParams = new ViewGroup.LayoutParams(width, height);
        }
        mChildCtl.setLayoutParams(layoutParams);
    }

    public float getAnimationCenterSizePct() {
        return mCenterSizePct;
    }

    @SuppressWarnings("unused")
    public void setAlpha(float alpha) {
        mChildCtl.setAlpha(alpha);
    }

    @SuppressWarnings("unused")
    public float getAlpha() {
        return mChildCtl.getAlpha();
    }
}
